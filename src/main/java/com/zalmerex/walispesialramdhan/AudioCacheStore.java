/*
 * Maps a uri string to its CacheItem: download flag, progress, status and cache path. It also
 * builds new cache paths and reports status changes to one StatusListener.
 */
package com.zalmerex.walispesialramdhan;

/**
 * The uri to CacheItem store, kept by AudioCacheMap and passed through by AudioCacheService.
 */
public interface AudioCacheStore {
    String getCacheDirectory();

    /**
     * In AudioCacheMap, an unknown uri yields CacheItem.empty() and is not added.
     */
    CacheItem getItem(String uri);

    boolean containsItem(String uri);

    boolean isCached(String uri);

    void setDownloaded(String uri, boolean isDownloaded);

    void setProgress(String uri, int progress);

    CacheItem.Status getStatus(String uri);

    /**
     * In AudioCacheMap, this is the only setter that calls the listener.
     */
    void setStatus(String uri, CacheItem.Status status);

    void setStatusWithProgress(String uri, int progress, CacheItem.Status status);

    void setPath(String uri, String cachePath);

    String getCachePath(String uri);

    String getTempPath(String uri);

    /**
     * A new path under getCacheDirectory() for the uri; it is not recorded until setPath.
     */
    String createCachePath(String uri);

    void setListener(StatusListener listener);
}
