/*
 * Runs as an IntentService, so saves are handled one at a time on a worker thread. onHandleIntent
 * takes the map and file name from the intent, writes the map into a Parcel, and stores the
 * marshalled bytes in the app's private files dir. It then broadcasts SAVED or ERROR with
 * CATEGORY_DEFAULT. AudioCacheLoader reads the same bytes back, so the two must agree on the
 * parcel layout.
 */
package com.zalmerex.walispesialramdhan;

import android.app.IntentService;
import android.content.Intent;
import android.os.Parcel;

import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Writes an AudioCacheMap to a file in the app's files dir. Every request gets exactly one SAVED
 * or ERROR reply with its FILENAME, which AudioCacheService waits for before the next switch.
 */
public class AudioCacheSaver extends IntentService {

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    protected void onHandleIntent(final Intent intent) {
        final String fileName = intent.getStringExtra("com.zalmerex.walispesialramdhan.extra.FILENAME");
        final AudioCacheMap cache = intent.getParcelableExtra("com.zalmerex.walispesialramdhan.extra.AUDIO_CACHE");
        String result = "ERROR";
        // A missing map, or a null or empty file name, skips the write entirely and replies ERROR.
        if (cache != null && fileName != null && fileName.length() > 0) {
            final Parcel parcel = Parcel.obtain();
            try {
                // writeToParcel is synchronized on the map, so no writer can change it while it is
                // being flattened.
                cache.writeToParcel(parcel, 0);
                // MODE_PRIVATE replaces any earlier file of the same name instead of appending to
                // it.
                final FileOutputStream out = openFileOutput(fileName, MODE_PRIVATE);
                try {
                    out.write(parcel.marshall());
                } finally {
                    out.close();
                }
                // SAVED is set only after the write and close have both succeeded.
                result = "SAVED";
            } catch (IOException e) {
                // Reported as ERROR below.
            } finally {
                parcel.recycle();
            }
        }
        final Intent reply = new Intent("com.zalmerex.walispesialramdhan.AudioCacheSaver.broadcast." + result);
        reply.addCategory(Intent.CATEGORY_DEFAULT);
        // The name is echoed back even when it is null or empty, so the waiting side can match
        // this reply to its request.
        reply.putExtra("com.zalmerex.walispesialramdhan.extra.FILENAME", fileName);
        sendBroadcast(reply);
    }
}
