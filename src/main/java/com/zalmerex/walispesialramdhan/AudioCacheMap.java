/*
 * Holds one CacheItem per uri, keyed by the uri string, and moves as a Parcelable to and from
 * AudioCacheSaver and AudioCacheLoader. Writes go through obtain, which inserts a fresh item for
 * an unknown uri. Reads go through getItem, which returns CacheItem.empty() without inserting. A
 * status change is stored under the lock and then reported to the one StatusListener outside it.
 * writeToParcel and CREATOR must keep the same field order, because the saved file is nothing but
 * that parcel.
 */
package com.zalmerex.walispesialramdhan;

import android.os.Environment;
import android.os.Parcel;
import android.os.Parcelable;

import java.io.File;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The in-memory audio cache. Setters on an unknown uri create its item, so a download can start
 * from nothing. Methods are synchronized because the cache tasks read it off the main thread.
 */
public class AudioCacheMap implements AudioCacheStore, Parcelable {

    /**
     * A shared sentinel, compared by identity; it never gets a listener.
     */
    public static final AudioCacheMap DEFAULT = new AudioCacheMap();

    /**
     * LinkedHashMap keeps insertion order, so writeToParcel writes items in the order their uris
     * were first set and a reload rebuilds that same order.
     */
    private final Map<String, CacheItem> items = new LinkedHashMap<String, CacheItem>();
    /**
     * A map read from a parcel keeps the directory it was saved with.
     */
    private final String cacheDirectory;
    // Not parcelled: the receiver of a map attaches its own.
    private StatusListener listener;

    public AudioCacheMap() {
        // The path is built from the external storage directory at construction time, so DEFAULT
        // fixes it when the class loads.
        this(new File(Environment.getExternalStorageDirectory(),
                "Android/data/com.zalmerex.walispesialramdhan/cache").getPath());
    }

    /**
     * Only CREATOR uses this constructor, to restore the saved directory.
     */
    private AudioCacheMap(final String cacheDirectory) {
        this.cacheDirectory = cacheDirectory;
    }

    /**
     * obtain is not synchronized itself. Its callers hold the lock, except CREATOR, which works on
     * a map no other thread has yet.
     */
    private CacheItem obtain(final String uri) {
        CacheItem item = items.get(uri);
        if (item == null) {
            item = new CacheItem();
            items.put(uri, item);
        }
        return item;
    }

    @Override
    public String getCacheDirectory() {
        return cacheDirectory;
    }

    @Override
    public synchronized CacheItem getItem(final String uri) {
        final CacheItem item = items.get(uri);
        // A missing uri is not inserted, so reads never grow the map. For example, getItem("x") on
        // an empty map followed by containsItem("x") still gives false.
        return item != null ? item : CacheItem.empty();
    }

    @Override
    public synchronized boolean containsItem(final String uri) {
        return items.containsKey(uri);
    }

    @Override
    public synchronized boolean isCached(final String uri) {
        // An unknown uri reads the empty item's flag.
        return getItem(uri).downloaded;
    }

    @Override
    public synchronized void setDownloaded(final String uri, final boolean isDownloaded) {
        obtain(uri).downloaded = isDownloaded;
    }

    @Override
    public synchronized void setProgress(final String uri, final int progress) {
        obtain(uri).progress = progress;
    }

    @Override
    public synchronized CacheItem.Status getStatus(final String uri) {
        return getItem(uri).status;
    }

    @Override
    public void setStatus(final String uri, final CacheItem.Status status) {
        synchronized (this) {
            obtain(uri).status = status;
        }
        // Outside the lock: the listener broadcasts and may call back into the map.
        if (listener != null) {
            listener.onStatusChanged(uri, status);
        }
    }

    @Override
    public void setStatusWithProgress(final String uri, final int progress, final CacheItem.Status status) {
        // Progress is stored before the status, so the listener that setStatus calls already finds
        // the new progress.
        setProgress(uri, progress);
        setStatus(uri, status);
    }

    @Override
    public synchronized void setPath(final String uri, final String cachePath) {
        obtain(uri).path = cachePath;
    }

    @Override
    public synchronized String getCachePath(final String uri) {
        return getItem(uri).path;
    }

    @Override
    public synchronized String getTempPath(final String uri) {
        final String path = getCachePath(uri);
        // For example, a cache path "/c/ab_song.mp3" gives "/c/ab_song.mp3.tmp". An empty cache
        // path gives an empty temp path rather than ".tmp".
        return path.length() > 0 ? path + ".tmp" : "";
    }

    @Override
    public String createCachePath(final String uri) {
        // The hash keeps two uris with the same last segment apart.
        final String name = uri.substring(uri.lastIndexOf('/') + 1).replaceAll("[^A-Za-z0-9._-]", "_");
        return new File(cacheDirectory, Integer.toHexString(uri.hashCode()) + "_" + name).getPath();
    }

    @Override
    public void setListener(final StatusListener listener) {
        // A single listener is kept. Each call replaces the previous one, and null removes it.
        this.listener = listener;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * The layout is: directory, item count, then for each item its uri, path, downloaded as 1 or
     * 0, progress and status name. CREATOR reads it back in exactly this order.
     */
    @Override
    public synchronized void writeToParcel(final Parcel out, final int flags) {
        out.writeString(cacheDirectory);
        out.writeInt(items.size());
        for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
            final CacheItem item = entry.getValue();
            out.writeString(entry.getKey());
            out.writeString(item.path);
            out.writeInt(item.downloaded ? 1 : 0);
            out.writeInt(item.progress);
            // The status is stored by its constant name, so a saved file only reads back while
            // that name still exists in CacheItem.Status.
            out.writeString(item.status.name());
        }
    }

    public static final Creator<AudioCacheMap> CREATOR = new Creator<AudioCacheMap>() {
        @Override
        public AudioCacheMap createFromParcel(final Parcel in) {
            // The saved directory is restored, not the current external storage path.
            final AudioCacheMap map = new AudioCacheMap(in.readString());
            // The count is read first and the loop counts down from it. A count of 0 restores no
            // items.
            for (int i = in.readInt(); i > 0; i--) {
                final CacheItem item = map.obtain(in.readString());
                item.path = in.readString();
                item.downloaded = in.readInt() == 1;
                item.progress = in.readInt();
                // valueOf throws IllegalArgumentException for a name that is not a Status
                // constant, and AudioCacheLoader turns that into ERROR.
                item.status = CacheItem.Status.valueOf(in.readString());
            }
            return map;
        }

        @Override
        public AudioCacheMap[] newArray(final int size) {
            return new AudioCacheMap[size];
        }
    };
}
