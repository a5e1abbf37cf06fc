/*
 * Deletes the file at the first given path on a background thread and passes the result of
 * File.delete to the callback on the main thread.
 */
package com.zalmerex.walispesialramdhan;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes a file in the background and reports on the main thread.
 */
public class FileDeleteTask extends AsyncTask<String, Void, Boolean> {

    public interface DeleteCallback {
        void onFinished(boolean success);
    }

    private final DeleteCallback callback;

    public FileDeleteTask(final DeleteCallback callback) {
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(final String... paths) {
        // Only the first path is used; false covers a missing file as well as a failed delete.
        return new File(paths[0]).delete();
    }

    @Override
    protected void onPostExecute(final Boolean success) {
        callback.onFinished(success);
    }
}
