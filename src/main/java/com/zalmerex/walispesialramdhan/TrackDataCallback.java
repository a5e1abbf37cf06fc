/*
 * Result sink for metadata reads that produce a TrackData.
 */
package com.zalmerex.walispesialramdhan;

public interface TrackDataCallback {
    /** On the main thread; null when no metadata was read. */
    void onTrackData(TrackData trackData);
}
