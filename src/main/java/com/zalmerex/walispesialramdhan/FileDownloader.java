/*
 * Runs download requests on one worker thread in arrival order, while cancel requests go straight
 * into a shared set that the copy loop polls. A download writes to a .tmp sibling and renames it
 * over the target only after a full copy, so a partial file never takes the target's name. Status
 * broadcasts carry back the request's uri, path and autoplay flag. A count of queued requests,
 * touched only on the main thread, stops the service when the last one finishes.
 */
package com.zalmerex.walispesialramdhan;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Downloads one uri to a path per request, one at a time, and reports DOWNLOADING, then
 * DOWNLOADED, CANCELLED or ERROR. CANCEL is handled in onStartCommand, so it reaches the download
 * that is running instead of waiting behind it.
 */
public class FileDownloader extends Service {

    private static final String PREFIX = "com.zalmerex.walispesialramdhan.";

    /**
     * One thread, so requests run strictly one after another and never share the temp file at
     * once.
     */
    private final ExecutorService worker = Executors.newSingleThreadExecutor();
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Written by onStartCommand on the main thread and read by the worker, hence the synchronized
     * set.
     */
    private final Set<String> cancelled = Collections.synchronizedSet(new HashSet<String>());
    /**
     * Requests queued or running; changed only on the main thread, so it needs no lock.
     */
    private int pending;

    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        final String uri = intent.getStringExtra(PREFIX + "extra.FROM_URI");
        if ((PREFIX + "FileDownloader.action.CANCEL").equals(intent.getAction())) {
            cancelled.add(uri);
        } else {
            pending++;
            worker.execute(new Runnable() {
                @Override
                public void run() {
                    download(intent, uri);
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            // The decrement is posted rather than done on the worker, so that it
                            // and stopSelf run on the thread that increments the count.
                            if (--pending == 0) {
                                stopSelf();
                            }
                        }
                    });
                }
            });
        }
        return START_NOT_STICKY;
    }

    private void download(final Intent request, final String uri) {
        final String toPath = request.getStringExtra(PREFIX + "extra.TO_PATH");
        final Intent reply = new Intent();
        reply.addCategory(Intent.CATEGORY_DEFAULT);
        reply.putExtra(PREFIX + "extra.FROM_URI", uri);
        reply.putExtra(PREFIX + "extra.TO_PATH", toPath);
        reply.putExtra(PREFIX + "extra.AUTOPLAY", request.getBooleanExtra(PREFIX + "extra.AUTOPLAY", false));
        final File file = new File(toPath);
        final File temp = new File(toPath + ".tmp");
        String result = "DOWNLOADED";
        try {
            // An existing file is reported DOWNLOADED with no DOWNLOADING broadcast unless
            // OVERWRITE is set.
            if (!file.exists() || request.getBooleanExtra(PREFIX + "extra.OVERWRITE", false)) {
                final HttpURLConnection connection = (HttpURLConnection) new URL(uri).openConnection();
                try {
                    final String accept = request.getStringExtra(PREFIX + "extra.ACCEPT_HEADER");
                    if (accept != null) {
                        connection.setRequestProperty("Accept", accept);
                    }
                    // Any 4xx or 5xx status ends in ERROR before the DOWNLOADING broadcast.
                    if (connection.getResponseCode() >= 400) {
                        throw new IOException("HTTP " + connection.getResponseCode() + " for " + uri);
                    }
                    final String type = connection.getContentType();
                    final ArrayList<String> refused = request.getStringArrayListExtra(PREFIX + "extra.UNACCEPTABLE_MIME_TYPES");
                    // Compares the bare, lower-cased media type: a Content-Type of audio/mpeg;
                    // charset=x is checked as audio/mpeg, so refused entries must be lower case.
                    if (type != null && refused != null && refused.contains(type.split(";")[0].trim().toLowerCase())) {
                        throw new IOException("Refused " + type + " for " + uri);
                    }
                    send(new Intent(reply).setAction(PREFIX + "FileDownloader.broadcast.DOWNLOADING"));
                    if (!copy(connection.getInputStream(), temp, uri)) {
                        result = "CANCELLED";
                    } else if (!temp.renameTo(file)) {
                        throw new IOException("Unable to write " + toPath);
                    }
                } finally {
                    connection.disconnect();
                }
            }
        } catch (IOException e) {
            result = "ERROR";
            reply.putExtra(PREFIX + "extra.ERROR_MESSAGE", e.getMessage());
        } finally {
            // Runs on every outcome; after a successful rename the temp file is already gone.
            // Clearing the uri lets a later request for it download again.
            temp.delete();
            cancelled.remove(uri);
        }
        // Exactly one final broadcast per request, posted to the same handler after the
        // DOWNLOADING one, so receivers see them in that order.
        send(reply.setAction(PREFIX + "FileDownloader.broadcast." + result));
    }

    /**
     * Returns false when a CANCEL for the uri arrived during the copy.
     */
    private boolean copy(final InputStream in, final File to, final String uri) throws IOException {
        final OutputStream out = new FileOutputStream(to);
        try {
            final byte[] buffer = new byte[8192];
            for (int n = in.read(buffer); n != -1; n = in.read(buffer)) {
                // Checked after each read, so a cancel takes effect within one 8 KiB chunk; the
                // partial temp file is then deleted by download's finally.
                if (cancelled.contains(uri)) {
                    return false;
                }
                out.write(buffer, 0, n);
            }
            return true;
        } finally {
            out.close();
            in.close();
        }
    }

    private void send(final Intent intent) {
        // Broadcasts leave from the main thread, like those of AudioCacheService.
        handler.post(new Runnable() {
            @Override
            public void run() {
                sendBroadcast(intent);
            }
        });
    }

    @Override
    public void onDestroy() {
        worker.shutdownNow();
    }

    @Override
    public IBinder onBind(final Intent intent) {
        return null;
    }
}
