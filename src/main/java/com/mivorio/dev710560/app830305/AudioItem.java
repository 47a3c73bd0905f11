package com.mivorio.dev710560.app830305;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a playlist. An asset track's uri is a path relative to the playlist's folder;
 * any other track is remote and its uri is a URL.
 */
public class AudioItem implements Parcelable {

    /** The words of the AudioNNNNNN_track_types arrays, in upper case. */
    public enum TrackType {
        ASSET, REMOTE, LIVE;

        /** A live stream has no end and is never cached. */
        public boolean isLive() {
            return this == LIVE;
        }
    }

    public final String uri;
    public final String title;
    public final String description;
    public final TrackType trackType;
    public String artist;
    public String album;
    public String year;

    AudioItem(String uri, String title, String description, TrackType trackType) {
        this.uri = uri;
        this.title = title;
        this.description = description;
        this.trackType = trackType;
    }

    /** An item with no uri: it is the same track as no other item. */
    public static AudioItem empty() {
        return new AudioItem(null, null, null, TrackType.ASSET);
    }

    public boolean isAsset() {
        return trackType == TrackType.ASSET;
    }

    /** Anything that is not an asset: a remote file or a live stream. */
    public boolean isRemote() {
        return !isAsset();
    }

    /** The same track: both have the same uri. */
    public boolean sameAs(AudioItem other) {
        return other != null && uri != null && uri.equals(other.uri);
    }

    public static boolean areSame(AudioItem a, AudioItem b) {
        return a != null && a.sameAs(b);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(uri);
        out.writeString(title);
        out.writeString(description);
        out.writeString(trackType.name());
        out.writeString(artist);
        out.writeString(album);
        out.writeString(year);
    }

    public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            AudioItem item = new AudioItem(in.readString(), in.readString(), in.readString(), TrackType.valueOf(in.readString()));
            item.artist = in.readString();
            item.album = in.readString();
            item.year = in.readString();
            return item;
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
