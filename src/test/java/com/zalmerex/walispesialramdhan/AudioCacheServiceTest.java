/*
 * Exercises AudioCacheService against a local HTTP server that answers /a.mp3 with eight audio
 * bytes and /page.mp3 with an HTML page, so one test sees a good download and another a refused
 * one. Each test starts an action through onStartCommand or a direct call. It then plays the
 * host's part with runNextService, which runs the worker service the cache service started.
 * Finally it polls with awaitBroadcast for the broadcasts that worker sends. A started worker must
 * be run before its broadcasts can arrive, and setUp starts the server before any test asks for a
 * download.
 */
package com.zalmerex.walispesialramdhan;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    /**
     * Package prefix shared by every action, broadcast and extra name the tests build.
     */
    private static final String P = "com.zalmerex.walispesialramdhan.";
    /**
     * Body served for /a.mp3; downloaded files are compared with it byte for byte.
     */
    private static final byte[] AUDIO = {1, 2, 3, 4, 5, 6, 7, 8};

    private HttpServer server;
    private Application app;
    private AudioCacheService service;

    @Before
    public void setUp() throws IOException {
        app = RuntimeEnvironment.getApplication();
        // Port 0 asks the system for any free port, which is why url() reads the real port back
        // from the server; backlog 0 takes the system default.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/a.mp3", new Serve("audio/mpeg", AUDIO));
        server.createContext("/page.mp3", new Serve("text/html; charset=utf-8", "<html></html>".getBytes()));
        server.start();
        // create() runs the service's onCreate before any test drives it.
        service = Robolectric.buildService(AudioCacheService.class).create().get();
    }

    @After
    public void tearDown() {
        // Stopping with no delay frees the port at once for the next test's server.
        server.stop(0);
    }

    private String url(final String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    /** Does the host's part for the service AudioCacheService started last. */
    private void runNextService() {
        // getNextStartedService removes the intent from Robolectric's queue, so successive calls
        // run successive services; the assertion fails the test when nothing was started.
        final Intent intent = shadowOf(app).getNextStartedService();
        assertNotNull(intent);
        final String name = intent.getComponent().getClassName();
        if (name.equals(FileDownloader.class.getName())) {
            // FileDownloader is driven through startCommand with flags 0 and start id 1, whereas
            // the saver and loader are run by calling onHandleIntent on the built instance.
            Robolectric.buildService(FileDownloader.class, intent).create().startCommand(0, 1);
        } else if (name.equals(AudioCacheSaver.class.getName())) {
            Robolectric.buildService(AudioCacheSaver.class, intent).create().get().onHandleIntent(intent);
        } else {
            // Any class not matched above is taken to be AudioCacheLoader.
            Robolectric.buildService(AudioCacheLoader.class, intent).create().get().onHandleIntent(intent);
        }
    }

    /** Delivers posts and broadcasts until one with the action has been sent. */
    private Intent awaitBroadcast(final String action) throws InterruptedException {
        // Up to 500 rounds of 10 ms, about five seconds, give the download thread time to post its
        // results.
        for (int i = 0; i < 500; i++) {
            // Broadcasts posted from the worker land in the recorded list only after the main
            // looper runs its queue.
            ShadowLooper.idleMainLooper();
            // Every broadcast since the test began is scanned, not only new ones, so a broadcast
            // matched once will match again on a later call.
            for (Intent sent : shadowOf(app).getBroadcastIntents()) {
                if (action.equals(sent.getAction())) {
                    return sent;
                }
            }
            Thread.sleep(10);
        }
        throw new AssertionError("no broadcast " + action);
    }

    private void start(final String action, final String uri) {
        // Every command uses start id 1 and carries the URI in the FROM_URI extra.
        service.onStartCommand(new Intent(P + "AudioCache.action." + action).putExtra(P + "extra.FROM_URI", uri), 0, 1);
    }

    @Test
    public void downloadWritesTheServedBytesThenFindsThemInTheCache() throws Exception {
        final String uri = url("/a.mp3");
        start("DOWNLOAD", uri);
        // Until the worker has run, the URI is only queued.
        assertEquals(CacheItem.Status.QUEUED, service.getStatus(uri));
        runNextService();
        awaitBroadcast(P + "AudioCache.broadcast.DOWNLOADING");
        final Intent done = awaitBroadcast(P + "AudioCache.broadcast.DOWNLOADED");
        final String path = done.getStringExtra(P + "extra.TO_PATH");
        // The file the worker wrote must sit exactly where getCachePath says the URI is cached.
        assertEquals(service.getCachePath(uri), path);
        assertArrayEquals(AUDIO, Files.readAllBytes(new File(path).toPath()));
        assertTrue(service.isCached(uri));
        assertEquals(CacheItem.Status.DOWNLOADED, service.getStatus(uri));

        // No worker is run for this second request, yet an ALREADY_IN_CACHE broadcast with the
        // same path is expected, and the status moves from DOWNLOADED to READY.
        assertTrue(service.download(uri, false, true));
        assertEquals(path, awaitBroadcast(P + "AudioCache.broadcast.ALREADY_IN_CACHE").getStringExtra(P + "extra.TO_PATH"));
        assertEquals(CacheItem.Status.READY, service.getStatus(uri));
    }

    @Test
    public void anHtmlAnswerIsRefused() throws Exception {
        final String uri = url("/page.mp3");
        start("DOWNLOAD", uri);
        runNextService();
        final Intent error = awaitBroadcast(P + "AudioCache.broadcast.ERROR");
        // The error message is expected to name the refused content type.
        assertTrue(error.getStringExtra(P + "extra.ERROR_MESSAGE").contains("text/html"));
        assertEquals(uri, error.getStringExtra(P + "extra.FILE"));
        assertEquals(CacheItem.Status.ERROR, service.getStatus(uri));
        assertFalse(service.isCached(uri));
        // A refused answer leaves no file at the cache path.
        assertFalse(new File(service.getCachePath(uri)).exists());
    }

    @Test
    public void deleteRemovesTheCachedFile() throws Exception {
        final String uri = url("/a.mp3");
        service.download(uri, false, false);
        runNextService();
        final String path = awaitBroadcast(P + "AudioCache.broadcast.DOWNLOADED").getStringExtra(P + "extra.TO_PATH");
        start("DELETE", uri);
        assertEquals(path, awaitBroadcast(P + "AudioCache.broadcast.DELETED").getStringExtra(P + "extra.TO_PATH"));
        assertFalse(new File(path).exists());
        assertFalse(service.isCached(uri));
        // After a delete the status is READY, the same as after ALREADY_IN_CACHE.
        assertEquals(CacheItem.Status.READY, service.getStatus(uri));
    }

    @Test
    public void selectingAnotherFileSavesTheLoadedOneThenLoadsTheNext() throws Exception {
        // The first selection has nothing to save, so the service it starts is the loader for
        // a.dat.
        service.selectCacheFile("a.dat");
        runNextService();
        awaitBroadcast(P + "AudioCache.broadcast.LOADED");
        // These two entries give a.dat something to save: one URI with a CANCELLED status and one
        // marked as downloaded.
        service.setStatus("http://x/1.mp3", CacheItem.Status.CANCELLED);
        service.setDownloaded("http://x/2.mp3", true);

        service.selectCacheFile("b.dat");
        // peek leaves the intent queued, so runNextService below still runs it.
        final Intent save = shadowOf(app).peekNextStartedService();
        assertEquals(AudioCacheSaver.class.getName(), save.getComponent().getClassName());
        assertEquals("a.dat", save.getStringExtra(P + "extra.FILENAME"));
        runNextService();
        assertEquals("a.dat", awaitBroadcast(P + "AudioCache.broadcast.SAVED").getStringExtra(P + "extra.FILENAME"));
        assertTrue(new File(app.getFilesDir(), "a.dat").exists());
        // Once the saver for a.dat has run, the next queued service is the loader for b.dat.
        final Intent load = shadowOf(app).peekNextStartedService();
        assertEquals("b.dat", load.getStringExtra(P + "extra.FILENAME"));
        runNextService();
        ShadowLooper.idleMainLooper();
        // Loading b.dat replaces the items, so the URI added while a.dat was selected is gone.
        assertFalse(service.containsItem("http://x/1.mp3"));

        // LOAD_CACHE reads a.dat back at once, with the items and statuses it was saved with.
        service.onStartCommand(new Intent(P + "AudioCache.action.LOAD_CACHE").putExtra(P + "extra.FILENAME", "a.dat"), 0, 2);
        runNextService();
        ShadowLooper.idleMainLooper();
        assertEquals(CacheItem.Status.CANCELLED, service.getStatus("http://x/1.mp3"));
        assertTrue(service.isCached("http://x/2.mp3"));
        // A URI that was never added reports NONE.
        assertEquals(CacheItem.Status.NONE, service.getStatus("http://x/3.mp3"));
    }

    /**
     * Minimal handler that answers every request with a fixed content type and body.
     */
    private static final class Serve implements HttpHandler {
        private final String type;
        private final byte[] body;

        Serve(final String type, final byte[] body) {
            this.type = type;
            this.body = body;
        }

        @Override
        public void handle(final HttpExchange exchange) throws IOException {
            exchange.getResponseHeaders().set("Content-Type", type);
            // Passing the exact length sends a Content-Length header instead of chunked encoding.
            exchange.sendResponseHeaders(200, body.length);
            final OutputStream out = exchange.getResponseBody();
            out.write(body);
            // Closing the body stream completes the exchange.
            out.close();
        }
    }
}
