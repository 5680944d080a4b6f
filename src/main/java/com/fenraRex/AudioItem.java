package com.fenraRex;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import java.util.Locale;

/**
 * One track of a playlist: where it is (uri), what it is called, and what kind of source it is.
 * Parcelable, so Bundles and intent extras can carry it.
 */
public class AudioItem implements Parcelable {

    /**
     * The kind of source a track comes from. The words in the screens' *_track_types arrays are
     * the lower-case constant names ("asset", "remote", "stream", "playlist").
     */
    public enum TrackType {
        /** a file in the playlist's asset folder */
        ASSET,
        /** a file on a web server, which may be downloaded */
        REMOTE,
        /** a live stream, never downloaded */
        STREAM,
        /** a remote playlist file (M3U) whose entries become tracks when it is expanded */
        PLAYLIST;

        public boolean isLiveStream() {
            return this == STREAM;
        }

        /** The type for a word of a *_track_types array; an unknown word counts as REMOTE. */
        public static TrackType fromWord(String word) {
            if (word != null) {
                String name = word.trim().toUpperCase(Locale.US);
                for (TrackType type : values()) {
                    if (type.name().equals(name)) {
                        return type;
                    }
                }
            }
            return REMOTE;
        }
    }

    private static final AudioItem EMPTY = new AudioItem("", "", "", TrackType.REMOTE);

    public String title;
    public String description;
    public String uri;
    public String artist;
    public String album;
    public String year;
    public TrackType type;

    public AudioItem(String uri, String title, String description, TrackType type) {
        this.uri = uri;
        this.title = title;
        this.description = description;
        this.type = type != null ? type : TrackType.REMOTE;
    }

    protected AudioItem(Parcel in) {
        title = in.readString();
        description = in.readString();
        uri = in.readString();
        artist = in.readString();
        album = in.readString();
        year = in.readString();
        type = TrackType.valueOf(in.readString());
    }

    /** The shared item that stands for "no item". */
    public static AudioItem empty() {
        return EMPTY;
    }

    public boolean isAsset() {
        return type == TrackType.ASSET;
    }

    /** A remote file, not a live stream: it may be cached. */
    public boolean isDownloadable() {
        return type == TrackType.REMOTE;
    }

    /** The uri is a web address that may be appended to share text. */
    public boolean isUrlShareable() {
        return type == TrackType.REMOTE || type == TrackType.STREAM;
    }

    /** Same location and kind of source. */
    public boolean isSameTrack(AudioItem other) {
        return other != null && type == other.type && TextUtils.equals(uri, other.uri);
    }

    /** Null-safe isSameTrack: two nulls are the same, a null and an item are not. */
    public static boolean isSameItem(AudioItem a, AudioItem b) {
        if (a == null || b == null) {
            return a == b;
        }
        return a.isSameTrack(b);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(title);
        dest.writeString(description);
        dest.writeString(uri);
        dest.writeString(artist);
        dest.writeString(album);
        dest.writeString(year);
        dest.writeString(type.name());
    }

    public static final Creator<AudioItem> CREATOR = new Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            return new AudioItem(in);
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
