/*
 * Tests the track-info path against local HTTP servers and bundled assets: IcyFetchTask reading a
 * stream's status page, LocalFileInfoTask delivering on the main thread, and SetRingtoneService
 * copying a track and making it the default ringtone. Listener callbacks append to the shared
 * calls list, and await polls that list while draining the main looper, where the tasks deliver
 * their results. Each test must start its task before it awaits, and it reads calls in arrival
 * order.
 */
package com.zalmerex.walispesialramdhan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.provider.MediaStore;
import android.os.Looper;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest {
    /**
     * Package prefix for the service's extra keys and broadcast action, which are full strings
     * built from it.
     */
    private static final String P = "com.zalmerex.walispesialramdhan.";
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Records every callback in order: TrackInfo objects as they are, failures as text-and-code
     * strings, so one list checks both kinds and their order.
     */
    private final List<Object> calls = new ArrayList<Object>();

    private final IcyFetchTask.Listener listener = new IcyFetchTask.Listener() {
        @Override
        public void onTrackInfo(final TrackInfo trackInfo) {
            calls.add(trackInfo);
        }

        @Override
        public void onFailure(final String html, final int statusCode) {
            // Joins the two arguments with a space; the failure test shows the first argument is
            // the requested URL, giving for example the URL followed by " -1".
            calls.add(html + " " + statusCode);
        }
    };

    /**
     * Polls up to 500 times with 10 ms sleeps, about 5 seconds, and returns early once count
     * callbacks have arrived; it never fails by itself, so a timeout shows up in a later get or
     * size assertion.
     */
    private void await(final int count) throws InterruptedException {
        for (int i = 0; i < 500 && calls.size() < count; i++) {
            Thread.sleep(10);
            // Runs whatever has been posted to the main looper so far, so callbacks queued by the
            // background work are delivered inside this loop.
            ShadowLooper.idleMainLooper();
        }
    }

    private static HttpServer server(final String statusPage) throws IOException {
        // Port 0 lets the system pick a free port, which the tests read back from getAddress().
        final HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // With null no context is registered, so every path gets the server's 404 response.
        if (statusPage != null) {
            // Only /7.html is served, yet the first test requests /stream and expects this page's
            // data, so the task must build this path from the stream URL.
            server.createContext("/7.html", new HttpHandler() {
                @Override
                public void handle(final HttpExchange exchange) throws IOException {
                    final byte[] body = statusPage.getBytes("UTF-8");
                    // The length is the byte count, not the character count, so the Content-Length
                    // matches the UTF-8 body.
                    exchange.sendResponseHeaders(200, body.length);
                    final OutputStream out = exchange.getResponseBody();
                    out.write(body);
                    out.close();
                }
            });
        }
        // start() serves on the server's own threads, so it answers while the test thread waits in
        // await.
        server.start();
        return server;
    }

    @Test
    public void icyFetchReadsTheStreamsStatusPage() throws Exception {
        // Seven comma-separated fields: the first six map to the numeric fields checked below, and
        // the rest, comma included, to the description, as the asserts show.
        final HttpServer server = server("<html><body>12,1,30,100,9,128,Artist - Song, live</body></html>");
        try {
            new IcyFetchTask(listener).execute("http://127.0.0.1:" + server.getAddress().getPort() + "/stream");
            await(1);
        } finally {
            // Stopped in finally so the port is freed even when the wait or fetch throws; stop(0)
            // does not wait for open exchanges.
            server.stop(0);
        }
        // If a failure string had arrived first, this cast would throw ClassCastException.
        final TrackInfo info = (TrackInfo) calls.get(0);
        assertEquals(12, info.currentListeners);
        assertEquals(1, info.status);
        assertEquals(30, info.peakListeners);
        assertEquals(100, info.maxListeners);
        assertEquals(9, info.uniqueListeners);
        assertEquals(128, info.bitrate);
        assertEquals("Artist - Song, live", info.description());
    }

    @Test
    public void icyFetchFailuresNameTheStreamThenEndWithEmptyInfo() throws Exception {
        final HttpServer missing = server(null);
        final HttpServer notStatus = server("<html>hello</html>");
        final String missingUrl = "http://127.0.0.1:" + missing.getAddress().getPort() + "/live";
        final String notStatusUrl = "http://127.0.0.1:" + notStatus.getAddress().getPort() + "/live";
        try {
            new IcyFetchTask(listener).execute(missingUrl);
            // Each failed fetch gives two callbacks, onFailure and then onTrackInfo with the
            // shared empty info, so the expected count steps by two: 2 after the first task, 4
            // after the second.
            await(2);
            new IcyFetchTask(listener).execute(notStatusUrl);
            await(4);
        } finally {
            missing.stop(0);
            notStatus.stop(0);
        }
        // The codes differ by failure kind, -1 for the missing page and -3 for a page without
        // status data; the HTTP codes 404 and 200 are not passed on.
        assertEquals(missingUrl + " -1", calls.get(0));
        // assertSame requires empty() to return one shared instance, not an equal copy.
        assertSame(TrackInfo.empty(), calls.get(1));
        assertEquals(notStatusUrl + " -3", calls.get(2));
        assertSame(TrackInfo.empty(), calls.get(3));
    }

    @Test
    public void localFileInfoDeliversOnTheMainThread() throws Exception {
        new LocalFileInfoTask(new TrackDataCallback() {
            @Override
            public void onTrackData(final TrackData trackData) {
                // Stores the data only on the main looper and a marker string otherwise, so the
                // null assertion below also checks the thread.
                calls.add(Looper.myLooper() == Looper.getMainLooper() ? trackData : "off the main thread");
            }
        }).execute(app.getAssets().openFd("Audio308770/tone_a.wav"));
        await(1);
        assertEquals(1, calls.size());
        // The test expects null data for this asset, so it checks delivery and thread, not
        // parsing.
        assertNull(calls.get(0));
    }

    @Test
    public void setRingtoneCopiesTheTrackAndMakesItTheDefault() throws IOException {
        final Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(app);
        builder.filename = "Audio308770/playlist";
        final Playlist playlist = builder.setTracks(app, R.array.Audio308770_track_files, R.array.Audio308770_track_titles,
                R.array.Audio308770_track_descriptions, R.array.Audio308770_track_types).build();
        final Intent intent = new Intent(app, SetRingtoneService.class)
                .putExtra(P + "SetRingtoneService.AUDIO_ITEM", playlist.getItem(0))
                .putExtra(P + "SetRingtoneService.AUDIO_FOLDER", playlist.assetsFolder)
                .putExtra(P + "SetRingtoneService.RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);
        // onHandleIntent is called directly on the test thread instead of through startService, so
        // the copy and the broadcast finish before the next line.
        Robolectric.buildService(SetRingtoneService.class, intent).create().get().onHandleIntent(intent);

        final List<Intent> sent = shadowOf(app).getBroadcastIntents();
        // Only the last broadcast is checked, so any earlier ones from the service do not matter.
        assertEquals(P + "SetRingtoneService.RINGTONE_SET", sent.get(sent.size() - 1).getAction());
        final Uri ringtone = RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE);
        // The default must point into MediaStore's external audio table, so the service must have
        // inserted a media row.
        assertTrue(ringtone.toString().startsWith(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI.toString()));
        final InputStream copy = app.getContentResolver().openInputStream(ringtone);
        // Counts the copied bytes one read() at a time; 8044 is the expected size, so a truncated
        // or padded copy fails.
        int length = 0;
        while (copy.read() != -1) {
            length++;
        }
        copy.close();
        assertEquals(8044, length);
    }
}
