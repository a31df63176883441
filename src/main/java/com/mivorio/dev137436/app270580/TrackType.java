package com.mivorio.dev137436.app270580;

/**
 * The kinds of entry in the *_track_types resource arrays (each entry holds one constant name).
 * FEED and STATION_PLAYLIST entries are expanded by Playlist.PlaylistBuilder.addTracks: a podcast
 * feed (RSS with enclosures) into one item per episode, a station playlist (.pls or .m3u) into its
 * stream URLs.
 */
public enum TrackType {
    /** An audio file on a server: streamed or downloaded. */
    REMOTE_FILE,
    /** A live stream (a station): played as it comes, never downloaded. */
    LIVE_STREAM,
    /** An audio file bundled in the app's assets, under the playlist's folder. */
    ASSET,
    /** A podcast feed: expands into its episodes. */
    FEED,
    /** A station playlist (.pls or .m3u): expands into its streams. */
    STATION_PLAYLIST;

    public boolean isLiveStream() {
        return this == LIVE_STREAM;
    }

    public boolean isExpandable() {
        return this == FEED || this == STATION_PLAYLIST;
    }

    /**
     * The type named by a track-types entry; a missing or unknown name is guessed from the file:
     * a remote file for an http(s) URL, an asset otherwise.
     */
    public static TrackType parse(String name, String file) {
        if (name != null) {
            try {
                return valueOf(name.trim().toUpperCase(java.util.Locale.US));
            } catch (IllegalArgumentException unknown) {
                // guessed below
            }
        }
        return file != null && (file.startsWith("http://") || file.startsWith("https://")) ? REMOTE_FILE : ASSET;
    }
}
