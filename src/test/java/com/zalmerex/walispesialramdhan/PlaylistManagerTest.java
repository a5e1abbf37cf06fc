/*
 * Drives the playlist manager services by calling onHandleIntent directly and taking the last
 * broadcast Robolectric recorded as the answer. Actions carry the section name, while extras share
 * one prefix. Each manager class holds its current playlist as static state, so tests set it
 * before EXPAND or SAVE and clear it to null before checking what LOAD puts back. Files go to the
 * app's files directory, and the third test shows that one manager can load a file another manager
 * saved.
 */
package com.zalmerex.walispesialramdhan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
    private static final String P = "com.zalmerex.walispesialramdhan.";
    /**
     * Extras use this prefix for every manager, while action names carry the section.
     */
    private static final String EXTRA = P + "PlaylistManager.extra.";
    private final Application app = RuntimeEnvironment.getApplication();

    private Intent handle(final Intent intent) {
        // A fresh manager for each intent; only the static current playlist and the saved files
        // carry state between calls.
        final Audio308777_PlaylistManager manager = Robolectric.buildService(Audio308777_PlaylistManager.class, intent).create().get();
        manager.onHandleIntent(intent);
        final List<Intent> sent = shadowOf(app).getBroadcastIntents();
        // The newest broadcast is read as the manager's reply; this throws if nothing was ever
        // sent.
        return sent.get(sent.size() - 1);
    }

    private static Intent action(final String name) {
        return new Intent(P + "Audio308777.PlaylistManager.action." + name);
    }

    private Intent load(final String filename, final long maxAge) {
        // MAX_AGE_MILLISECS sets how old a saved file may be and still load as FRESH.
        return handle(action("LOAD").putExtra(EXTRA + "FILENAME", filename).putExtra(EXTRA + "MAX_AGE_MILLISECS", maxAge));
    }

    @Test
    public void expandsTheM3uSavesItAndLoadsItWhileFresh() throws Exception {
        final Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(app);
        builder.filename = "Audio308777/playlist_791692_245788_308777";
        // EXPAND works on the current playlist, so one carrying the section's filename is set
        // first.
        Audio308777_PlaylistManager.setCurrentPlaylist(builder.build());
        final Intent expand = action("EXPAND")
                .putExtra(EXTRA + "FILES_RES_ID", R.array.Audio308777_track_files)
                .putExtra(EXTRA + "TITLES_RES_ID", R.array.Audio308777_track_titles)
                .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.Audio308777_track_descriptions)
                .putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.Audio308777_track_types)
                .putExtra(EXTRA + "FILENAME", "Audio308777_playlist.json")
                .putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
        // With SAVE_AFTER_EXPANDING the final reply is PLAYLIST_SAVED, and the file is written to
        // the files directory.
        assertEquals(P + "Audio308777.PlaylistManager.broadcast.PLAYLIST_SAVED", handle(expand).getAction());
        final Playlist expanded = Audio308777_PlaylistManager.getCurrentPlaylist();
        assertEquals(2, expanded.size());
        assertEquals("Tone C", expanded.getItem(0).title);
        assertEquals("tone_d.wav", expanded.getUri(1));
        assertTrue(expanded.getItem(1).isAsset());
        assertEquals("Audio308777", expanded.assetsFolder);
        assertTrue(new File(app.getFilesDir(), "Audio308777_playlist.json").exists());

        // Clearing the playlist first proves that the one checked next came from the file.
        Audio308777_PlaylistManager.setCurrentPlaylist(null);
        assertEquals(P + "Audio308777.PlaylistManager.broadcast.PLAYLIST_LOADED", load("Audio308777_playlist.json", 60000).getAction());
        assertEquals(PlaylistStatus.FRESH, Audio308777_PlaylistManager.getStatus(app));
        final Playlist loaded = Audio308777_PlaylistManager.getCurrentPlaylist();
        // The loaded playlist must pass both isSameAs and hasSameTracks against the expanded one.
        assertTrue(loaded.isSameAs(expanded));
        assertTrue(loaded.hasSameTracks(expanded));
        assertEquals("Tone D", loaded.getItem(1).title);

        // Waiting 20 ms makes the file older than the 1 ms limit below, so it is refused as STALE.
        Thread.sleep(20);
        final Intent stale = load("Audio308777_playlist.json", 1);
        assertEquals(P + "Audio308777.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED", stale.getAction());
        assertEquals("STALE", stale.getStringExtra(EXTRA + "STATUS"));
    }

    @Test
    public void loadAndSaveReportWhatIsMissing() {
        final Intent missing = load("none.json", 60000);
        assertEquals(P + "Audio308777.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED", missing.getAction());
        assertEquals("NOT_FOUND", missing.getStringExtra(EXTRA + "STATUS"));

        // An empty filename is reported as ERROR_LOADING, not as NOT_FOUND.
        final Intent unnamed = load("", 60000);
        assertEquals(P + "Audio308777.PlaylistManager.broadcast.ERROR", unnamed.getAction());
        assertEquals("ERROR_LOADING", unnamed.getStringExtra(EXTRA + "STATUS"));

        Audio308777_PlaylistManager.setCurrentPlaylist(null);
        // SAVE with no current playlist reports ERROR_SAVING both in the broadcast and through
        // getStatus.
        final Intent save = handle(action("SAVE").putExtra(EXTRA + "FILENAME", "x.json"));
        assertEquals(P + "Audio308777.PlaylistManager.broadcast.ERROR", save.getAction());
        assertEquals("ERROR_SAVING", save.getStringExtra(EXTRA + "STATUS"));
        assertEquals(PlaylistStatus.ERROR_SAVING, Audio308777_PlaylistManager.getStatus(app));
    }

    @Test
    public void theOtherManagersExpandSaveAndLoadTheirSections() {
        final Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(app);
        builder.filename = "Audio308770/playlist";
        Audio308770_PlaylistManager.setCurrentPlaylist(builder.build());
        final Intent expand = new Intent(P + "Audio308770.PlaylistManager.action.EXPAND")
                .putExtra(EXTRA + "FILES_RES_ID", R.array.Audio308770_track_files)
                .putExtra(EXTRA + "TITLES_RES_ID", R.array.Audio308770_track_titles)
                .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.Audio308770_track_descriptions)
                .putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.Audio308770_track_types)
                .putExtra(EXTRA + "FILENAME", "shared.json")
                .putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
        // The service is built without an intent; onHandleIntent receives it directly.
        Robolectric.buildService(Audio308770_PlaylistManager.class).create().get().onHandleIntent(expand);
        assertEquals(PlaylistStatus.SAVED, Audio308770_PlaylistManager.getStatus(app));
        assertEquals(2, Audio308770_PlaylistManager.getCurrentPlaylist().size());

        // Loads the file the Audio308770 manager just wrote; with no MAX_AGE extra given, it still
        // loads as FRESH.
        final Intent load = new Intent(P + "Audio308789.PlaylistManager.action.LOAD").putExtra(EXTRA + "FILENAME", "shared.json");
        Robolectric.buildService(Audio308789_PlaylistManager.class).create().get().onHandleIntent(load);
        assertEquals(PlaylistStatus.FRESH, Audio308789_PlaylistManager.readStatus(app));
        assertEquals("Tone B", Audio308789_PlaylistManager.getCurrentPlaylist().getItem(1).title);
    }

    @Test
    public void cancelWinsOverALoadedPlaylist() {
        final Audio308777_PlaylistManager manager = Robolectric.buildService(Audio308777_PlaylistManager.class).create().get();
        Audio308777_PlaylistManager.setCurrentPlaylist(new Playlist.PlaylistExpander(app).build());
        manager.onHandleIntent(action("SAVE").putExtra(EXTRA + "FILENAME", "c.json"));
        // CANCEL arrives through onStartCommand rather than onHandleIntent, and the LOAD handled
        // after it ends as CANCELLED_LOADING even though c.json was just saved.
        manager.onStartCommand(action("CANCEL"), 0, 1);
        manager.onHandleIntent(action("LOAD").putExtra(EXTRA + "FILENAME", "c.json"));
        assertEquals(PlaylistStatus.CANCELLED_LOADING, Audio308777_PlaylistManager.getStatus(app));
    }
}
