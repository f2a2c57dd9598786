package com.mivorio.dev702818.app762183;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a playlist: an asset bundled under the playlist folder, a remote audio file, or a
 * live stream.
 */
public class AudioItem implements Parcelable {

    /**
     * The kinds of track named in the track type arrays ("asset", "file", "stream").
     */
    public enum TrackType {
        ASSET, FILE, STREAM;

        public boolean isLiveStream() {
            return this == STREAM;
        }

        /** An unknown name gives null. */
        static TrackType fromName(String name) {
            for (TrackType type : values()) {
                if (type.name().equalsIgnoreCase(name)) {
                    return type;
                }
            }
            return null;
        }
    }

    private static final AudioItem EMPTY = new AudioItem("", "", "", TrackType.ASSET);

    public String uri;
    public String title;
    public String description;
    public String artist;
    public String album;
    public String year;
    public TrackType type;

    public AudioItem(String uri, String title, String description, TrackType type) {
        this.uri = uri;
        this.title = title;
        this.description = description;
        this.type = type;
    }

    /** The shared item that stands for no item. */
    public static AudioItem empty() {
        return EMPTY;
    }

    /** Null-safe: two nulls are the same, and items are the same when their uris are. */
    public static boolean isSame(AudioItem a, AudioItem b) {
        return a == null ? b == null : a.isSameAs(b);
    }

    public boolean isSameAs(AudioItem other) {
        return other != null && (other == this || (uri != null && uri.equals(other.uri)));
    }

    public boolean isAsset() {
        return type == TrackType.ASSET;
    }

    public boolean isWebLink() {
        return type != TrackType.ASSET;
    }

    /** Remote files can be downloaded to the cache; assets and live streams cannot. */
    public boolean isDownloadable() {
        return type == TrackType.FILE;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(uri);
        dest.writeString(title);
        dest.writeString(description);
        dest.writeString(artist);
        dest.writeString(album);
        dest.writeString(year);
        dest.writeString(type.name());
    }

    public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            AudioItem item = new AudioItem(in.readString(), in.readString(), in.readString(), null);
            item.artist = in.readString();
            item.album = in.readString();
            item.year = in.readString();
            item.type = TrackType.valueOf(in.readString());
            return item;
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
