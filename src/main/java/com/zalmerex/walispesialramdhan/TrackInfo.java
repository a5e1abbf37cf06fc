/*
 * An immutable set of stream figures and a title. One shared EMPTY instance, all zeros with an
 * empty title, marks that there is no information. Its zero status therefore means offline.
 */
package com.zalmerex.walispesialramdhan;

/**
 * A live stream's status, read from its Shoutcast status page by IcyFetchTask.
 */
public class TrackInfo {
    private static final TrackInfo EMPTY = new TrackInfo(0, 0, 0, 0, 0, 0, "");

    /** Non-zero when the stream is online. */
    public final int status;
    public final int currentListeners;
    public final int peakListeners;
    public final int maxListeners;
    public final int uniqueListeners;
    public final int bitrate;
    private final String songTitle;

    /**
     * Argument order differs from field order: currentListeners comes before status, so callers
     * must pass them in that order.
     */
    TrackInfo(final int currentListeners, final int status, final int peakListeners, final int maxListeners,
              final int uniqueListeners, final int bitrate, final String songTitle) {
        this.currentListeners = currentListeners;
        this.status = status;
        this.peakListeners = peakListeners;
        this.maxListeners = maxListeners;
        this.uniqueListeners = uniqueListeners;
        this.bitrate = bitrate;
        this.songTitle = songTitle;
    }

    /** "No stream information"; callers compare it by identity. */
    public static TrackInfo empty() {
        return EMPTY;
    }

    /** The song title or stream text; never null. */
    public String description() {
        return songTitle;
    }
}
