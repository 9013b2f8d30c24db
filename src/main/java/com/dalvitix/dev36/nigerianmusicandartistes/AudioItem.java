package com.dalvitix.dev36.nigerianmusicandartistes;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import java.util.Locale;

/**
 * One track of a playlist. The uri is an asset path relative to the playlist's folder or a URL,
 * as its type says.
 */
public class AudioItem implements Parcelable {

    /** The values of the AudioNNNNNN_track_types arrays, in lower case. */
    public enum TrackType {
        /** a file under assets/&lt;playlist.folder&gt;/ */
        ASSET,
        /** a downloadable audio file URL */
        REMOTE,
        /** a live stream */
        STREAM,
        /** an RSS feed whose items become REMOTE tracks when the playlist is expanded */
        PODCAST;

        public boolean isLiveStream() {
            return this == STREAM;
        }

        static TrackType parse(String type) {
            return valueOf(type.trim().toUpperCase(Locale.US));
        }
    }

    public String title;
    public String description;
    public String album;
    public String artist;
    public String year;
    public String uri;
    public TrackType type;

    AudioItem(String uri, String title, String description, TrackType type) {
        this.uri = uri;
        this.title = title;
        this.description = description;
        this.type = type;
    }

    /** The sentinel that stands for "no track": it is the same as no real track. */
    public static AudioItem empty() {
        return new AudioItem(null, null, null, TrackType.ASSET);
    }

    public boolean isAsset() {
        return type == TrackType.ASSET;
    }

    /** A remote file that may be downloaded and cached. */
    public boolean isDownloadable() {
        return type == TrackType.REMOTE;
    }

    /** The uri is a URL that others can open, so sharing adds it to the text. */
    public boolean hasShareableUri() {
        return type != TrackType.ASSET && !TextUtils.isEmpty(uri);
    }

    /** The same track: same location and type (the items may come from two playlist objects). */
    public boolean isSameAs(AudioItem item) {
        return (item != null) && (uri != null) && uri.equals(item.uri) && (type == item.type);
    }

    public static boolean areSame(AudioItem a, AudioItem b) {
        return (a != null) && a.isSameAs(b);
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
        out.writeString(type.name());
        out.writeString(album);
        out.writeString(artist);
        out.writeString(year);
    }

    public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            AudioItem item = new AudioItem(in.readString(), in.readString(), in.readString(), TrackType.valueOf(in.readString()));
            item.album = in.readString();
            item.artist = in.readString();
            item.year = in.readString();
            return item;
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
