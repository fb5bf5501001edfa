package com.mivorio.dev804224.app974047;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Locale;

/**
 * One track of a playlist. The uri is an asset name (relative to the playlist's folder), a file
 * path, or an http(s) URL, as its track type says.
 */
public class AudioItem implements Parcelable {
    /**
     * Parsed from resource arrays by parse() and restored by name in createFromParcel, so a
     * renamed constant changes what both of them accept.
     */
    public enum TrackType {
        ASSET, FILE, REMOTE_FILE, LIVE_STREAM, PODCAST_FEED;

        public boolean isLiveStream() {
            return this == LIVE_STREAM;
        }

        /**
         * Reads a type name from the resource arrays; an unknown name is taken as a file.
         */
        static TrackType parse(String name) {
            try {
                // A null name fails at trim() and an unknown one in valueOf; both throw
                // RuntimeExceptions, so both come back as FILE.
                return valueOf(name.trim().toUpperCase(Locale.US));
            } catch (RuntimeException e) {
                return FILE;
            }
        }
    }

    /**
     * One shared instance for every caller of empty(). Its fields are public, so a change to it is
     * seen by all of them.
     */
    private static final AudioItem EMPTY = new AudioItem(null, null, null, TrackType.FILE);

    public String uri;
    public String title;
    public String description;
    public String artist;
    public String album;
    public String year;
    public TrackType trackType;

    public AudioItem(String uri, String title, String description, TrackType trackType) {
        this.uri = uri;
        this.title = title;
        this.description = description;
        this.trackType = trackType;
    }

    public static AudioItem empty() {
        return EMPTY;
    }

    public boolean isAsset() {
        return trackType == TrackType.ASSET;
    }

    public boolean isShareableUri() {
        return uri != null && (uri.startsWith("http://") || uri.startsWith("https://"));
    }

    public boolean isDownloadable() {
        return trackType == TrackType.REMOTE_FILE && isShareableUri();
    }

    /**
     * Two items are the same track when their uris and types match; the empty item matches none.
     */
    public boolean isSameAs(AudioItem other) {
        // A null uri never matches, so the empty item is not the same as anything, not even
        // itself.
        return other != null && uri != null && uri.equals(other.uri) && trackType == other.trackType;
    }

    public static boolean areSame(AudioItem a, AudioItem b) {
        return a != null && a.isSameAs(b);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        // The read order in createFromParcel must match this write order field for field. A null
        // trackType fails here at name().
        out.writeString(uri);
        out.writeString(title);
        out.writeString(description);
        out.writeString(artist);
        out.writeString(album);
        out.writeString(year);
        out.writeString(trackType.name());
    }

    public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            AudioItem item = new AudioItem(in.readString(), in.readString(), in.readString(), null);
            item.artist = in.readString();
            item.album = in.readString();
            item.year = in.readString();
            // This uses the exact constant name from writeToParcel, not the lenient parse().
            item.trackType = TrackType.valueOf(in.readString());
            return item;
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
