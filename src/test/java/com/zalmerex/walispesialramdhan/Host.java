/*
 * Stands in for the Android host in the section-screen tests. It builds one AudioService and
 * registers its binder for any bindService aimed at that component, so every screen and the test
 * share the same instance. Robolectric records started services without running them. runServices
 * therefore takes each started intent in turn, dispatches it by class name and idles the main
 * looper in between so posted work and broadcasts settle. await and contextMenu are static helpers
 * for polling background work and for picking an item from a long-press menu.
 */
package com.zalmerex.walispesialramdhan;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListAdapter;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;

/**
 * Does the host's part for the tests of the section screens: binds the screens to one
 * AudioService and runs the services they start.
 */
final class Host {
    final Application app = RuntimeEnvironment.getApplication();
    final AudioService audioService;

    Host() {
        // Every track plays one second.
        ShadowMediaPlayer.setMediaInfoProvider(new ShadowMediaPlayer.MediaInfoProvider() {
            @Override
            public ShadowMediaPlayer.MediaInfo get(final org.robolectric.shadows.util.DataSource source) {
                // Every source gets a 1000 ms duration with no preparation delay.
                return new ShadowMediaPlayer.MediaInfo(1000, 0);
            }
        });
        audioService = Robolectric.buildService(AudioService.class).create().get();
        // Binding through the shadow hands out this service's binder instead of creating a second
        // service.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class),
                audioService.onBind(null));
    }

    /** Runs every service the app has started, and delivers what they post and send. */
    void runServices() {
        idle();
        // A service run here may start another, which the loop then picks up, until the queue is
        // empty.
        for (Intent intent = shadowOf(app).getNextStartedService(); intent != null; intent = shadowOf(app).getNextStartedService()) {
            final String name = intent.getComponent().getClassName();
            if (name.equals(AudioService.class.getName())) {
                // AudioService is reused so its playback state carries across calls, while the
                // other services are built fresh for each intent.
                audioService.onStartCommand(intent, 0, 1);
            } else if (name.equals(SetRingtoneService.class.getName())) {
                Robolectric.buildService(SetRingtoneService.class, intent).create().get().onHandleIntent(intent);
            } else if (name.equals(Audio308770_PlaylistManager.class.getName())) {
                Robolectric.buildService(Audio308770_PlaylistManager.class, intent).create().get().onHandleIntent(intent);
            } else if (name.equals(Audio308777_PlaylistManager.class.getName())) {
                Robolectric.buildService(Audio308777_PlaylistManager.class, intent).create().get().onHandleIntent(intent);
            } else if (name.equals(Audio308789_PlaylistManager.class.getName())) {
                Robolectric.buildService(Audio308789_PlaylistManager.class, intent).create().get().onHandleIntent(intent);
            } else {
                // Any started service not listed above fails the test, so a new one must be added
                // here.
                fail("unexpected service " + name);
            }
            idle();
        }
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Waits for background tasks until the condition holds. */
    static void await(final java.util.concurrent.Callable<Boolean> condition) throws Exception {
        // Up to 500 tries, 10 ms apart; when time runs out it returns without failing, leaving the
        // caller's own assertions to report it.
        for (int i = 0; i < 500 && !condition.call(); i++) {
            Thread.sleep(10);
            idle();
        }
    }

    /** Long-presses a view and picks the context menu item with the given title. */
    static void contextMenu(final View view, final CharSequence title) {
        view.performLongClick();
        idle();
        // Robolectric shows the context menu as a platform AlertDialog whose list items are
        // MenuItems.
        final AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
        assertNotNull(menu);
        final ListAdapter items = menu.getListView().getAdapter();
        for (int i = 0; i < items.getCount(); i++) {
            // Titles are matched with equals, so the given title must match the menu text exactly.
            if (title.equals(((MenuItem) items.getItem(i)).getTitle())) {
                shadowOf(menu).clickOnItem(i);
                idle();
                return;
            }
        }
        fail("no context menu item " + title);
    }
}
