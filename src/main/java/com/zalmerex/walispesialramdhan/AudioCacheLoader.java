/*
 * Runs as an IntentService, so each request is handled on a worker thread, one at a time.
 * onHandleIntent takes the FILENAME extra and calls read, which copies the file from the app's
 * private files dir into memory and unmarshalls it through AudioCacheMap.CREATOR. The outcome
 * picks the broadcast action, and the map rides along as AUDIO_CACHE only when there is one. The
 * reply carries CATEGORY_DEFAULT like the other broadcasts of the app.
 */
package com.zalmerex.walispesialramdhan;

import android.app.IntentService;
import android.content.Intent;
import android.os.Parcel;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads an AudioCacheMap written by AudioCacheSaver. A file that does not exist yet loads as an
 * empty map, so a first run still gets a map that later saves go to. Every request gets exactly
 * one LOADED or ERROR reply with its FILENAME.
 */
public class AudioCacheLoader extends IntentService {

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(final Intent intent) {
        final String fileName = intent.getStringExtra("com.zalmerex.walispesialramdhan.extra.FILENAME");
        // The map stays null only when the read failed for a reason other than a missing file, and
        // that null selects ERROR.
        AudioCacheMap cache = null;
        try {
            // RuntimeExceptions end up as ERROR too. One example is the IllegalArgumentException
            // from an unknown status name in AudioCacheMap.CREATOR.
            cache = read(fileName);
        } catch (FileNotFoundException e) {
            cache = new AudioCacheMap();
        } catch (IOException | RuntimeException e) {
            // A damaged file: reported as ERROR below.
        }
        final Intent reply = new Intent("com.zalmerex.walispesialramdhan.AudioCacheLoader.broadcast."
                + (cache != null ? "LOADED" : "ERROR"));
        reply.addCategory(Intent.CATEGORY_DEFAULT);
        reply.putExtra("com.zalmerex.walispesialramdhan.extra.FILENAME", fileName);
        if (cache != null) {
            reply.putExtra("com.zalmerex.walispesialramdhan.extra.AUDIO_CACHE", cache);
        }
        sendBroadcast(reply);
    }

    private AudioCacheMap read(final String fileName) throws IOException {
        final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        final FileInputStream in = openFileInput(fileName);
        try {
            // The whole file is gathered in 8 KB chunks because Parcel.unmarshall needs all of the
            // bytes as one array.
            final byte[] buffer = new byte[8192];
            for (int n = in.read(buffer); n != -1; n = in.read(buffer)) {
                bytes.write(buffer, 0, n);
            }
        } finally {
            // The stream is closed even when a read throws.
            in.close();
        }
        final Parcel parcel = Parcel.obtain();
        try {
            parcel.unmarshall(bytes.toByteArray(), 0, bytes.size());
            // The position is moved back to the start after unmarshall. Without it, CREATOR would
            // read from the end and get no data.
            parcel.setDataPosition(0);
            return AudioCacheMap.CREATOR.createFromParcel(parcel);
        } finally {
            // The parcel is recycled only after CREATOR has copied every value out of it.
            parcel.recycle();
        }
    }
}
