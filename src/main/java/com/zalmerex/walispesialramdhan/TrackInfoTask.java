/*
 * An abstract AsyncTask base that fixes no progress type. readMetadata reads three
 * MediaMetadataRetriever keys into a TrackData, and release frees a retriever without throwing.
 */
package com.zalmerex.walispesialramdhan;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

import java.io.IOException;

/**
 * A track-info fetch; the screens keep it under this type to cancel it. A cancelled task calls
 * back nothing, and every other one calls back on the main thread.
 */
public abstract class TrackInfoTask<P, R> extends AsyncTask<P, Void, R> {

    /** The artist, album and year the retriever reads from its source, or null for none. */
    static TrackData readMetadata(final MediaMetadataRetriever retriever) {
        final TrackData data = new TrackData();
        data.artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
        data.album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
        data.year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
        // A single key found still returns the object, with the other fields left null. Null is
        // returned only when all three are missing.
        return data.artist == null && data.album == null && data.year == null ? null : data;
    }

    /**
     * release is declared to throw IOException; it is swallowed, so a caller's cleanup after a
     * read never fails.
     */
    static void release(final MediaMetadataRetriever retriever) {
        try {
            retriever.release();
        } catch (IOException e) {
            // Nothing more to release.
        }
    }
}
