/*
 * Runs the shared SectionTest checks for a section that stores its playlist in the app's files. It
 * adds a test of the playlist manager's broadcast sequence across two opens and a refresh.
 * managerAnswers reads and clears the recorded broadcasts, so each call sees only those sent since
 * the last one.
 */
package com.zalmerex.walispesialramdhan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;

import org.junit.Test;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class Audio308777Test extends SectionTest {
    @Override
    protected Class<? extends AndromoActivity> section() {
        return Audio308777.class;
    }

    @Override
    protected int button() {
        return R.id.open_audio308777;
    }

    @Override
    protected String playlistId() {
        return "Audio308777/playlist_791692_245788_308777";
    }

    @Override
    protected String[] titles() {
        return new String[]{"Tone C", "Tone D"};
    }

    @Override
    protected String firstDescription() {
        return "A one second tone from the section's playlist file.";
    }

    /** This section loads its saved playlist when it opens. */
    @Override
    protected void offer(final Playlist playlist) throws IOException {
        // Writes the playlist into the files directory under the name this section loads from.
        new Playlist.PlaylistFile(playlist).write(host.app, "Audio308777_playlist.json");
    }

    /**
     * Keeps only this section's manager broadcasts, reduced to the last dot-separated part. For
     * example, "...broadcast.PLAYLIST_SAVED" becomes "PLAYLIST_SAVED".
     */
    private List<String> managerAnswers() {
        final List<String> answers = new ArrayList<String>();
        for (Intent sent : shadowOf(host.app).getBroadcastIntents()) {
            final String action = sent.getAction();
            if (action.startsWith("com.zalmerex.walispesialramdhan.Audio308777.PlaylistManager.broadcast.")) {
                answers.add(action.substring(action.lastIndexOf('.') + 1));
            }
        }
        // Clearing means a later call returns only broadcasts sent after this one.
        shadowOf(host.app).clearBroadcastIntents();
        return answers;
    }

    @Test
    public void theFirstOpenExpandsAndSavesALaterOpenLoadsAndRefreshExpandsAgain() {
        open();
        // With no saved file, the manager reports not loaded, then expands the playlist, then
        // saves it, in that order.
        assertEquals(List.of("PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), managerAnswers());
        assertTrue(new File(host.app.getFilesDir(), "Audio308777_playlist.json").exists());
        assertEquals("Tone D", text(row(1), R.id.title));

        open();
        // The second open finds the file written above, so loading succeeds first.
        assertEquals("PLAYLIST_LOADED", managerAnswers().get(0));
        assertEquals("Tone C", text(row(0), R.id.title));

        final Toolbar bar = (Toolbar) activity.findViewById(android.support.v7.appcompat.R.id.action_bar);
        final MenuItem refresh = bar.getMenu().findItem(R.id.refresh);
        assertTrue(shadowOf(activity).clickMenuItem(R.id.refresh));
        // The refresh item's action view stays expanded while the refresh runs. Running the
        // pending services ends the refresh and collapses it again.
        assertTrue(refresh.isActionViewExpanded());
        host.runServices();
        assertFalse(refresh.isActionViewExpanded());
        assertTrue(managerAnswers().contains("PLAYLIST_EXPANDED"));
    }
}
