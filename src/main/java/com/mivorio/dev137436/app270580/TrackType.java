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
}
