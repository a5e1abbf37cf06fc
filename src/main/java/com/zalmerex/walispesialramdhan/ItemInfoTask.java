/*
 * Opens the uri with MediaMetadataRetriever on a background thread and hands the retriever to the
 * inherited readMetadata. The result, or null when the source cannot be opened or read, goes to
 * the callback on the main thread.
 */
package com.zalmerex.walispesialramdhan;

import android.media.MediaMetadataRetriever;

import java.util.HashMap;

/**
 * Reads the metadata of a remote or local track file from its address.
 */
public class ItemInfoTask extends TrackInfoTask<String, TrackData> {
    private final TrackDataCallback callback;

    public ItemInfoTask(final TrackDataCallback callback) {
        this.callback = callback;
    }

    @Override
    protected TrackData doInBackground(final String... uris) {
        final MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(uris[0], new HashMap<String, String>());
            return readMetadata(retriever);
        } catch (RuntimeException e) {
            return null;
        } finally {
            // Released on success and failure alike.
            release(retriever);
        }
    }

    @Override
    protected void onPostExecute(final TrackData data) {
        callback.onTrackData(data);
    }
}
