/*
 * Reads an asset's metadata from the byte range its descriptor describes, on a background thread.
 * The result, or null on a runtime failure, goes to the callback on the main thread.
 */
package com.zalmerex.walispesialramdhan;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads the metadata of an asset track; the task closes the descriptor it is given.
 */
public class LocalFileInfoTask extends TrackInfoTask<AssetFileDescriptor, TrackData> {
    private final TrackDataCallback callback;

    public LocalFileInfoTask(final TrackDataCallback callback) {
        this.callback = callback;
    }

    @Override
    protected TrackData doInBackground(final AssetFileDescriptor... fds) {
        final MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // The offset and length select the asset inside the packed file that the descriptor
            // points into.
            retriever.setDataSource(fds[0].getFileDescriptor(), fds[0].getStartOffset(), fds[0].getLength());
            return readMetadata(retriever);
        } catch (RuntimeException e) {
            return null;
        } finally {
            // The retriever is released before the descriptor is closed, on every path.
            release(retriever);
            try {
                fds[0].close();
            } catch (IOException e) {
                // Nothing more to release.
            }
        }
    }

    @Override
    protected void onPostExecute(final TrackData data) {
        callback.onTrackData(data);
    }
}
