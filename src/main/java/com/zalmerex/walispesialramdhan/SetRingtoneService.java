/*
 * Runs on the IntentService worker thread, one request at a time. It reads the item, assets folder
 * and sound type from extras, then picks the public folder and inserts a MediaStore audio row
 * flagged for that type. It streams the bytes into that row and makes the new URI the default
 * sound. Every request ends with a broadcast of PREFIX plus RINGTONE_SET or ERROR, so the screen
 * always hears back.
 */
package com.zalmerex.walispesialramdhan;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

/**
 * Copies a track (an asset or a URL) into the public Ringtones, Notifications or Alarms folder,
 * registers it with MediaStore and makes it the default sound of its type. The screen has
 * checked storage, the write-settings permission and that the track is not live.
 */
public class SetRingtoneService extends IntentService {

    /**
     * Namespace for both the extra keys and the reply actions; senders and receivers must build
     * the same strings.
     */
    private static final String PREFIX = "com.zalmerex.walispesialramdhan.SetRingtoneService.";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(final Intent intent) {
        final AudioItem item = intent.getParcelableExtra(PREFIX + "AUDIO_ITEM");
        final String folder = intent.getStringExtra(PREFIX + "AUDIO_FOLDER");
        // A missing type defaults to ringtone. Values other than alarm and notification also land
        // in Ringtones.
        final int soundType = intent.getIntExtra(PREFIX + "RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);
        // Stays ERROR unless every step below succeeds, including the default-sound call.
        String result = "ERROR";
        try {
            final String directory = soundType == RingtoneManager.TYPE_ALARM ? Environment.DIRECTORY_ALARMS
                    : soundType == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS : Environment.DIRECTORY_RINGTONES;
            // The file name is the URL's last segment: "sounds/tone.mp3" gives "tone.mp3". A URL
            // with no slash is used whole, because lastIndexOf gives -1 and the substring starts
            // at 0.
            final String name = item.url.substring(item.url.lastIndexOf('/') + 1);
            // "tone.mp3" yields the extension mp3 and its MIME type. An unknown extension yields
            // null, and the row then gets audio/mpeg.
            final String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(MimeTypeMap.getFileExtensionFromUrl(item.url));
            final ContentValues values = new ContentValues();
            values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
            values.put(MediaStore.MediaColumns.TITLE, item.title != null ? item.title : name);
            values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType != null ? mimeType : "audio/mpeg");
            values.put(MediaStore.Audio.Media.IS_RINGTONE, soundType == RingtoneManager.TYPE_RINGTONE);
            values.put(MediaStore.Audio.Media.IS_NOTIFICATION, soundType == RingtoneManager.TYPE_NOTIFICATION);
            values.put(MediaStore.Audio.Media.IS_ALARM, soundType == RingtoneManager.TYPE_ALARM);
            final File file = new File(Environment.getExternalStoragePublicDirectory(directory), name);
            if (Build.VERSION.SDK_INT >= 29) {
                // Scoped storage: MediaStore places the file in the folder itself.
                values.put(MediaStore.MediaColumns.RELATIVE_PATH, directory);
            } else {
                // The public folder may not exist yet. The mkdirs result is ignored; if the folder
                // is still missing, opening the file throws an IOException, which becomes ERROR.
                file.getParentFile().mkdirs();
                values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
            }
            final Uri uri = getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
            // Assets are read under the section's folder: folder "Audio" with url "tone.mp3" opens
            // "Audio/tone.mp3". A null or empty folder opens the url as given. Any other item is
            // downloaded from its URL.
            final InputStream in = item.isAsset()
                    ? getAssets().open(folder != null && folder.length() > 0 ? folder + "/" + item.url : item.url)
                    : new URL(item.url).openStream();
            // Writes where the row was placed above: through the content URI on API 29 and later,
            // or straight to the file path before that.
            final OutputStream out = Build.VERSION.SDK_INT >= 29 ? getContentResolver().openOutputStream(uri) : new FileOutputStream(file);
            try {
                final byte[] buffer = new byte[8192];
                for (int n = in.read(buffer); n != -1; n = in.read(buffer)) {
                    out.write(buffer, 0, n);
                }
            } finally {
                // Both streams are closed even when the copy fails; the exception still reaches
                // the catch below.
                out.close();
                in.close();
            }
            // Only reached after a complete copy, so the default never points at a partly written
            // file.
            RingtoneManager.setActualDefaultRingtoneUri(this, soundType, uri);
            result = "RINGTONE_SET";
        } catch (IOException | RuntimeException e) {
            // Reported as ERROR below.
        }
        final Intent reply = new Intent(PREFIX + result);
        // A receiver's filter must also list this category, because every category on an intent
        // has to appear in the filter for it to match.
        reply.addCategory(Intent.CATEGORY_DEFAULT);
        sendBroadcast(reply);
    }
}
