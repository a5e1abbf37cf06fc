/*
 * Holds one playlist track as plain public fields and moves it between components as a Parcelable.
 * Identity is decided by isSameAs, which compares address, title and type. The trackType decides
 * how AudioService opens the item and whether it may be cached. writeToParcel and CREATOR share
 * one field order, with the type written last.
 */
package com.zalmerex.walispesialramdhan;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a playlist.
 */
public class AudioItem implements Parcelable {

    /**
     * Because EMPTY has a null url, isSameAs never matches it, not even against itself.
     */
    private static final AudioItem EMPTY = new AudioItem(null, null, null, TrackType.URL);

    /** An asset-relative file name for an asset, else the remote address. */
    public String url;
    public String title;
    public String description;
    public String album;
    public String artist;
    public String year;
    public TrackType trackType;

    /**
     * Album, artist and year start as null and are set only directly or from a parcel.
     */
    AudioItem(final String url, final String title, final String description, final TrackType trackType) {
        this.url = url;
        this.title = title;
        this.description = description;
        this.trackType = trackType;
    }

    /**
     * Stands in where no item of a playlist may count as current; it is the same as no real item.
     */
    public static AudioItem empty() {
        return EMPTY;
    }

    public static boolean areSame(final AudioItem a, final AudioItem b) {
        // A null first item gives false, and so does any item whose url is null.
        return a != null && a.isSameAs(b);
    }

    /**
     * The same track: the same address, title and type. An item without an address matches none.
     */
    public boolean isSameAs(final AudioItem other) {
        // Description, album, artist and year are not compared. For example, two URL items at
        // "a.mp3" titled "X" with different descriptions are the same track, while the same
        // address as ASSET and as URL are not.
        return other != null && url != null && url.equals(other.url) && trackType == other.trackType
                && (title == null ? other.title == null : title.equals(other.title));
    }

    public boolean isRemote() {
        // URL and STREAM both count as remote, but only URL is cacheable.
        return trackType == TrackType.URL || trackType == TrackType.STREAM;
    }

    public boolean isAsset() {
        return trackType == TrackType.ASSET;
    }

    public boolean isCacheable() {
        return trackType == TrackType.URL;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(final Parcel out, final int flags) {
        out.writeString(url);
        out.writeString(title);
        out.writeString(description);
        out.writeString(album);
        out.writeString(artist);
        out.writeString(year);
        // The type is written last and by name. CREATOR relies on both.
        out.writeString(trackType.name());
    }

    public static final Creator<AudioItem> CREATOR = new Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(final Parcel in) {
            // The type is passed as null and filled in afterwards, because in the parcel it comes
            // after album, artist and year.
            final AudioItem item = new AudioItem(in.readString(), in.readString(), in.readString(), null);
            item.album = in.readString();
            item.artist = in.readString();
            item.year = in.readString();
            item.trackType = TrackType.valueOf(in.readString());
            return item;
        }

        @Override
        public AudioItem[] newArray(final int size) {
            return new AudioItem[size];
        }
    };
}
