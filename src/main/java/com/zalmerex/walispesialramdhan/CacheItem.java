/*
 * Holds the state of one cached uri: a download flag, a lifecycle Status, the saved playback
 * position and the file path, with one shared empty instance.
 */
package com.zalmerex.walispesialramdhan;

/**
 * One entry of the audio cache: where the file of a uri is kept and how far it has got.
 */
public class CacheItem {

    public enum Status {
        NONE, READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, PLAYING, STREAMING, STOPPED, PAUSED
    }

    private static final CacheItem EMPTY = new CacheItem();

    public boolean downloaded;
    public Status status = Status.NONE;
    /**
     * The saved playback position in milliseconds; 0 restarts the track.
     */
    public int progress;
    /**
     * Starts empty rather than null.
     */
    public String path = "";

    /**
     * The neutral item returned for an unknown uri; callers never change it.
     */
    public static CacheItem empty() {
        return EMPTY;
    }
}
