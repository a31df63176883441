package com.mivorio.dev137436.app270580;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a Playlist: an episode, a station stream, a remote file or a bundled asset.
 */
public class AudioItem implements Parcelable {

    private static final AudioItem EMPTY = new AudioItem();

    public String title;
    public String artist;
    public String album;
    /** Publication date as the feed gives it (RFC 822), or a year; may be null. */
    public String dateText;
    public String description;
    /** URL, asset name or file path; also the key of the track in the audio cache. */
    public String uri;
    public int durationSeconds;
    public TrackType type;

    public AudioItem() {
    }

    AudioItem(String uri, String title, String description, TrackType type) {
        this.uri = uri;
        this.title = title;
        this.description = description;
        this.type = type;
    }

    /** A placeholder that is the same as no real item. */
    public static AudioItem empty() {
        return EMPTY;
    }

    /** Null-tolerant: false when either item is null; the placeholder (no uri) matches no item. */
    public static boolean isSame(AudioItem a, AudioItem b) {
        if (a == null || b == null) {
            return false;
        }
        return a == b || (a.uri != null && a.uri.equals(b.uri) && a.type == b.type);
    }

    public boolean isSameAs(AudioItem other) {
        return isSame(this, other);
    }

    public boolean isRemote() {
        return uri != null && (uri.startsWith("http://") || uri.startsWith("https://"));
    }

    /** An asset or a file on the device. */
    public boolean isLocal() {
        return !isBroken() && !isRemote();
    }

    public boolean isAsset() {
        return type == TrackType.ASSET;
    }

    public boolean isBroken() {
        return uri == null || uri.length() == 0;
    }

    public boolean isDownloadable() {
        return type == TrackType.REMOTE_FILE && isRemote();
    }

    public boolean isStreamOnly() {
        return type.isLiveStream();
    }

    public boolean hasShareableUrl() {
        return isRemote();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(title);
        out.writeString(artist);
        out.writeString(album);
        out.writeString(dateText);
        out.writeString(description);
        out.writeString(uri);
        out.writeInt(durationSeconds);
        out.writeString(type.name());
    }

    public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            AudioItem item = new AudioItem();
            item.title = in.readString();
            item.artist = in.readString();
            item.album = in.readString();
            item.dateText = in.readString();
            item.description = in.readString();
            item.uri = in.readString();
            item.durationSeconds = in.readInt();
            item.type = TrackType.valueOf(in.readString());
            return item;
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
