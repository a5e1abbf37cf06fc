/*
 * Shared tests for every section screen, run once for each concrete subclass. A subclass names its
 * activity class, its button on MainActivity, its playlist id, its track titles and its first
 * description. open() clicks the button, checks the started intent targets the section and builds
 * that activity from the same intent. It then runs the started services through Host, which binds
 * every screen to the one AudioService. Most tests then act on a row, button or menu item and call
 * host.runServices so the service handles the command before the assertions read its state and the
 * screen.
 */
package com.zalmerex.walispesialramdhan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.media.RingtoneManager;
import android.os.Environment;
import android.os.Process;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.View;
import android.widget.PopupMenu;
import android.widget.SeekBar;
import android.widget.TextView;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.concurrent.Callable;

/**
 * The jobs of a section screen, opened from MainActivity as the app joins them. Each section's
 * test names its own screen and data.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class SectionTest {
    /**
     * Made fresh in setUp, before any screen opens, so the binding is in place when open() runs.
     */
    protected Host host;
    protected AndromoActivity activity;

    protected abstract Class<? extends AndromoActivity> section();

    /** The section's button on MainActivity. */
    protected abstract int button();

    /** The section's playlist id, which the screen and the service compare. */
    protected abstract String playlistId();

    protected abstract String[] titles();

    protected abstract String firstDescription();

    /**
     * Makes the screen show this playlist of its own id: the service already plays it, and the
     * screen takes it over when it binds.
     */
    protected void offer(final Playlist playlist) throws IOException {
        // Must be called before open(), so the screen finds the playlist already on the service
        // when it binds.
        host.audioService.setPlaylist(playlist);
    }

    @Before
    public void setUp() {
        host = new Host();
    }

    protected void open() {
        final MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(button()).performClick();
        // The intent is taken off the queue, and the class-name check proves the button leads to
        // this section.
        final Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(section().getName(), intent.getComponent().getClassName());
        // Building from the started intent keeps whatever extras MainActivity put on it.
        activity = Robolectric.buildActivity(section(), intent).setup().get();
        // Services the screen started while being set up only run here.
        host.runServices();
    }

    protected View row(final int position) {
        final RecyclerView recycler = (RecyclerView) activity.findViewById(R.id.recycler);
        // findViewHolderForAdapterPosition returns null for rows not laid out, so a position
        // outside them makes this throw.
        return recycler.findViewHolderForAdapterPosition(position).itemView;
    }

    protected String text(final View parent, final int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    private void click(final int id) {
        activity.findViewById(id).performClick();
        host.runServices();
    }

    private String modePreference(final String key) {
        // Mode 0 is MODE_PRIVATE; the tests expect the screens to store PLAYLIST_MODE and
        // REPEAT_MODE in this file.
        final SharedPreferences preferences = activity.getSharedPreferences("com.zalmerex.walispesialramdhan.AudioActivity", 0);
        return preferences.getString(key, null);
    }

    private String sharedText() {
        // Each share starts an ACTION_SEND activity; taking it off the queue lets the next call
        // read the next share.
        final Intent share = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        return share.getStringExtra(Intent.EXTRA_TEXT);
    }

    private View awaitTrackInfo() throws Exception {
        // The track info dialog appears only after background work, so this polls until the latest
        // dialog is the support AlertDialog, since the context menu before it is a platform
        // AlertDialog.
        Host.await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return ShadowDialog.getLatestDialog() instanceof AlertDialog;
            }
        });
        final Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        // The info fields are looked up under the dialog's scroll view.
        return dialog.findViewById(R.id.scrollview);
    }

    @Test
    public void opensFromTheStartAndListsItsTracks() {
        open();
        assertEquals(activity.getString(getTitleRes()), activity.getSupportActionBar().getTitle());
        for (int i = 0; i < titles().length; i++) {
            assertEquals(titles()[i], text(row(i), R.id.title));
        }
    }

    private int getTitleRes() {
        // Finds the title string by name, the activity's simple class name plus "_activity_title";
        // a missing name gives 0, which getString rejects.
        return activity.getResources().getIdentifier(section().getSimpleName() + "_activity_title", "string", activity.getPackageName());
    }

    @Test
    public void aTappedTrackPlaysAndTheControlsFollowTheService() {
        open();
        // A row click only sends commands to AudioService, which take effect after runServices.
        row(1).performClick();
        host.runServices();
        final AudioService service = host.audioService;
        assertTrue(service.isPlaying());
        assertEquals(titles()[1], service.getCurrentItem().title);
        assertEquals(titles()[1], text(activity.getWindow().getDecorView(), R.id.track_title));
        // A 1000 ms track shows a total time of 0:01, and the seek bar's maximum is the duration
        // in milliseconds.
        assertEquals("0:01", text(activity.getWindow().getDecorView(), R.id.time_total));
        assertEquals(1000, ((SeekBar) activity.findViewById(R.id.seekbar)).getMax());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.pause).getVisibility());
        // The activated row marks the track being played.
        assertTrue(row(1).isActivated());

        click(R.id.pause);
        assertTrue(service.isPaused());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.play).getVisibility());
        click(R.id.play);
        assertTrue(service.isPlaying());
        assertEquals(titles()[1], service.getCurrentItem().title);

        // From the second track, prev goes to the first and next comes back; both the service and
        // the title on screen follow.
        click(R.id.prev);
        assertEquals(titles()[0], service.getCurrentItem().title);
        assertEquals(titles()[0], text(activity.getWindow().getDecorView(), R.id.track_title));
        click(R.id.next);
        assertEquals(titles()[1], service.getCurrentItem().title);

        final SeekBar seekBar = (SeekBar) activity.findViewById(R.id.seekbar);
        // Calls the listener directly with fromUser true, as a drag would; 500 lands halfway
        // through the one-second track.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 500, true);
        Host.idle();
        assertEquals(500, service.getPosition());

        // clickMenuItem returns true only when the activity handled the item.
        assertTrue(shadowOf(activity).clickMenuItem(R.id.stop));
        host.runServices();
        assertTrue(service.isStopped());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.play).getVisibility());
    }

    @Test
    public void shuffleAndRepeatFromTheirButtonsAndTheMenu() {
        open();
        row(1).performClick();
        host.runServices();
        // A one-element array lets the anonymous observer set a flag the test can read.
        final boolean[] changed = {false};
        ((RecyclerView) activity.findViewById(R.id.recycler)).getAdapter().registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
            @Override
            public void onChanged() {
                changed[0] = true;
            }
        });
        click(R.id.indicator_shuffle);
        assertEquals(activity.getString(R.string.audio_shuffle_is_on), ShadowToast.getTextOfLatestToast());
        // One click turns shuffle on and stores SHUFFLE; the repeat button's first click then
        // gives ONE_TRACK.
        assertEquals("SHUFFLE", modePreference("PLAYLIST_MODE"));
        // The rows follow the reordered playlist at once.
        assertTrue(changed[0]);
        for (int i = 0; i < titles().length; i++) {
            // After shuffling, row titles are compared with the service's reordered playlist, not
            // with titles().
            assertEquals(host.audioService.getPlaylist().getItem(i).title, text(row(i), R.id.title));
        }
        click(R.id.indicator_repeat);
        assertEquals(activity.getString(R.string.repeating_current_song), ShadowToast.getTextOfLatestToast());
        assertEquals("ONE_TRACK", modePreference("REPEAT_MODE"));
        assertEquals(Playlist.RepeatMode.ONE_TRACK, host.audioService.getRepeatMode());

        assertTrue(shadowOf(activity).clickMenuItem(R.id.repeat_mode_all));
        shadowOf(activity).clickMenuItem(R.id.shuffle_mode_off);
        assertEquals("ALL_TRACKS", modePreference("REPEAT_MODE"));
        assertEquals("SEQUENTIAL", modePreference("PLAYLIST_MODE"));
        // A PopupMenu supplies a fresh Menu that the activity inflates and prepares, so the
        // checked states can be read back.
        final Menu menu = new PopupMenu(activity, row(0)).getMenu();
        activity.onCreateOptionsMenu(menu);
        activity.onPrepareOptionsMenu(menu);
        assertTrue(menu.findItem(R.id.repeat_mode_all).isChecked());
        assertTrue(menu.findItem(R.id.shuffle_mode_off).isChecked());

        assertTrue(shadowOf(activity).clickMenuItem(R.id.goto_current_track));
        assertEquals(activity.getString(R.string.no_current_track), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void sharesFromTheMenuAndFromATracksContextMenu() {
        open();
        assertTrue(shadowOf(activity).clickMenuItem(R.id.share));
        // Before anything plays, the shared text names the app.
        assertEquals(activity.getString(R.string.listening_to, activity.getString(R.string.app_name)), sharedText());

        Host.contextMenu(row(0), activity.getString(R.string.audio_context_menu_share));
        // A row's context menu shares that row's title.
        assertEquals(activity.getString(R.string.listening_to, titles()[0]), sharedText());

        row(1).performClick();
        host.runServices();
        shadowOf(activity).clickMenuItem(R.id.share);
        // Once track 1 plays, the menu share names it.
        assertEquals(activity.getString(R.string.listening_to, titles()[1]), sharedText());
    }

    @Test
    public void trackInfoShowsAnAssetsTitleAndDescription() throws Exception {
        open();
        Host.contextMenu(row(0), activity.getString(R.string.audio_context_menu_track_info));
        final View info = awaitTrackInfo();
        assertEquals(titles()[0], text(info, R.id.title_text));
        assertEquals(firstDescription(), text(info, R.id.description_text));
        // An asset track has no stream section, so the shoutcast heading is gone.
        assertEquals(View.GONE, info.findViewById(R.id.shoutcast_heading).getVisibility());
    }

    @Test
    public void trackInfoShowsALiveStreamsStatusPage() throws Exception {
        final HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/7.html", new HttpHandler() {
            @Override
            public void handle(final HttpExchange exchange) throws IOException {
                // The assertions below expect 12 and 9 from this body as listener figures and its
                // last field as the end of the shown title.
                final byte[] body = "<body>12,1,30,100,9,128,Evening news</body>".getBytes("UTF-8");
                exchange.sendResponseHeaders(200, body.length);
                final OutputStream out = exchange.getResponseBody();
                out.write(body);
                out.close();
            }
        });
        server.start();
        try {
            // Uses the section's own playlist id so the screen takes over the offered playlist;
            // the second argument is null.
            final Playlist live = new Playlist.PlaylistExpander(playlistId(), null).expand(
                    new String[]{"http://127.0.0.1:" + server.getAddress().getPort() + "/live"},
                    new String[]{"Radio"}, new String[]{"A live stream"}, new String[]{"stream"}).getPlaylist();
            // The track URL is /live, while the server answers only /7.html, so the title can only
            // end in "Evening news" if the info is fetched from that page on the same host.
            offer(live);
            open();
            Host.contextMenu(row(0), activity.getString(R.string.audio_context_menu_track_info));
            final View info = awaitTrackInfo();
            assertTrue(text(info, R.id.title_text).endsWith("Evening news"));
            assertTrue(text(info, R.id.shoutcast_text).contains(activity.getString(R.string.metadata_current_listeners, 12, 9)));
            assertTrue(text(info, R.id.shoutcast_text).contains(activity.getString(R.string.metadata_status_online)));
        } finally {
            // Stopping in finally frees the port even when an assertion fails.
            server.stop(0);
        }
    }

    @Test
    public void setsARingtoneThroughTheSettingsAndStoragePermissions() {
        final AppOpsManager appOps = (AppOpsManager) host.app.getSystemService(Activity.APP_OPS_SERVICE);
        // With WRITE_SETTINGS errored, the screen must first send the user to the system settings
        // page.
        shadowOf(appOps).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), host.app.getPackageName(), AppOpsManager.MODE_ERRORED);
        // Reports external storage as mounted for the ringtone file.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        open();
        Host.contextMenu(row(0), activity.getString(R.string.audio_context_menu_ringtone));
        final AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Host.idle();
        final ShadowActivity.IntentForResult settings = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.intent.getAction());

        shadowOf(appOps).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), host.app.getPackageName(), AppOpsManager.MODE_ALLOWED);
        // Write-settings access is allowed before the settings page returns RESULT_OK, so the
        // screen moves on to request storage permission.
        shadowOf(activity).receiveResult(settings.intent, Activity.RESULT_OK, null);
        final ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, request.requestedPermissions[0]);
        shadowOf(host.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // The grant is recorded in the shadow app first, so any check made while handling the
        // result also sees it.
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[]{PackageManager.PERMISSION_GRANTED});
        host.runServices();
        // runServices runs SetRingtoneService, which must leave a default ringtone set.
        assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(activity, RingtoneManager.TYPE_RINGTONE));

        // With both permissions held, the other sounds are set at once.
        Host.contextMenu(row(1), activity.getString(R.string.audio_context_menu_notification_sound));
        Host.contextMenu(row(1), activity.getString(R.string.audio_context_menu_alarm_sound));
        host.runServices();
        assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(activity, RingtoneManager.TYPE_NOTIFICATION));
        assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(activity, RingtoneManager.TYPE_ALARM));
        boolean set = false;
        // At least one RINGTONE_SET broadcast must have been sent during the test.
        for (Intent sent : shadowOf(host.app).getBroadcastIntents()) {
            set |= "com.zalmerex.walispesialramdhan.SetRingtoneService.RINGTONE_SET".equals(sent.getAction());
        }
        assertTrue(set);
    }

    @Test
    public void upReturnsToTheStart() {
        open();
        // android.R.id.home is the Up item in the action bar.
        assertTrue(shadowOf(activity).clickMenuItem(android.R.id.home));
        assertEquals(MainActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertTrue(activity.isFinishing());
        // A freshly built MainActivity does not finish itself, unlike the section screen after Up.
        assertFalse(((MainActivity) Robolectric.buildActivity(MainActivity.class).setup().get()).isFinishing());
    }
}
