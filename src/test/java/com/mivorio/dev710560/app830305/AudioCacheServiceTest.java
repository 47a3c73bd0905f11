/*
 * Tests AudioCacheService on its own, without any screen. A loopback server on a thread pool
 * serves a good track, a 404, an HTML reply, and a 5 MiB body that stalls after 3 MiB until the
 * test releases it. A receiver records every cache broadcast. runUntil moves the app forward by
 * idling the main looper and handing each started service its intent. Tests send DOWNLOAD, DELETE
 * and SAVE_CACHE intents or call the service directly, then check entry states, files on disk and
 * the recorded broadcasts.
 */
package com.mivorio.dev710560.app830305;

import android.app.Application;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    /**
     * This is the package prefix of the app's action, extra and class names, which the test builds
     * by concatenation.
     */
    private static final String X = "com.mivorio.dev710560.app830305.";
    /**
     * Filled with 7 in setUp, so a file of the right length but all zeros would fail the byte
     * comparison.
     */
    private static final byte[] AUDIO = new byte[3000];
    /**
     * 5 << 20 is 5 MiB, 5242880 bytes, the length that /slow.mp3 announces.
     */
    private static final int SLOW_SIZE = 5 << 20;

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Holds the /slow.mp3 handler after its first 3 MiB. The cancel test or tearDown releases it.
     */
    private final CountDownLatch slowRelease = new CountDownLatch(1);
    /**
     * Holds one controller per service class name. Each is created the first time runUntil sees an
     * intent for that class and is destroyed in tearDown.
     */
    private final Map<String, ServiceController<? extends Service>> workers = new HashMap<>();
    private final List<Intent> broadcasts = new ArrayList<>();
    /**
     * Collects started-service intents for components outside the cache and downloader classes,
     * such as the target of the autoplay PendingIntent.
     */
    private final List<Intent> others = new ArrayList<>();
    private final BroadcastReceiver recorder = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            broadcasts.add(intent);
        }
    };
    private HttpServer server;
    private String base;
    private ServiceController<AudioCacheService> cacheController;
    private AudioCacheService cache;

    @Before
    public void setUp() throws IOException {
        Arrays.fill(AUDIO, (byte) 7);
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        // A thread pool keeps a stalled /slow.mp3 handler from holding up requests to the other
        // paths.
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext("/track.mp3", exchange -> answer(exchange, 200, "audio/mpeg", AUDIO));
        server.createContext("/missing.mp3", exchange -> answer(exchange, 404, "text/plain", new byte[1]));
        // Serves the same bytes as /track.mp3, so only the text/html type sets this case apart.
        server.createContext("/page.mp3", exchange -> answer(exchange, 200, "text/html; charset=utf-8", AUDIO));
        // Sends 3 MiB of 5, then waits for the test before sending the rest.
        server.createContext("/slow.mp3", exchange -> {
            exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
            // The full 5 MiB is announced up front. 3 << 20 is 3145728 bytes, which leaves 2097152
            // to send after the release.
            exchange.sendResponseHeaders(200, SLOW_SIZE);
            try (OutputStream body = exchange.getResponseBody()) {
                body.write(new byte[3 << 20]);
                body.flush();
                // Waits at most 20 s, so the handler ends even when nothing releases it.
                slowRelease.await(20, TimeUnit.SECONDS);
                body.write(new byte[SLOW_SIZE - (3 << 20)]);
            } catch (IOException | InterruptedException stopped) {
                // the client went away
            }
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();

        IntentFilter filter = new IntentFilter();
        for (String action : new String[]{"STATUS_CHANGE", "DOWNLOADED", "ERROR", "DELETED", "SAVED", "LOADED"})
            filter.addAction(X + "AudioCache.broadcast." + action);
        // IntentFilter requires every category of an intent to be in the filter. Adding DEFAULT
        // lets the cache's broadcasts match whether or not they carry it.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(recorder, filter);
        startCache();
    }

    @After
    public void tearDown() {
        // Releasing first lets a stalled /slow.mp3 handler return before the server stops.
        slowRelease.countDown();
        server.stop(0);
        for (ServiceController<? extends Service> worker : workers.values())
            worker.destroy();
        // LocalBroadcastManager is a singleton that outlives the test, and so are the index
        // registry and the receivers registered with it.
        cacheController.destroy();
        LocalBroadcastManager.getInstance(app).unregisterReceiver(recorder);
        AudioCacheService.registerCache("audio_cache.dat", null);
        AudioCacheService.registerCache("Audio364570_cache.dat", null);
    }

    private static void answer(HttpExchange exchange, int code, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(code, body.length);
        exchange.getResponseBody().write(body);
        exchange.close();
    }

    private void startCache() {
        cacheController = Robolectric.buildService(AudioCacheService.class).create();
        cache = cacheController.get();
    }

    /**
     * Plays the system's part until done holds: delivers the local broadcasts and runs each
     * service the app starts in its own instance (an IntentService on its worker thread).
     * Intents for other components are kept in others.
     */
    private void runUntil(BooleanSupplier done) throws InterruptedException {
        // A 20 s deadline is checked at the start of each round, so a wait that never holds fails
        // as "timed out".
        long end = System.currentTimeMillis() + 20000;
        while (!done.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            // Idling the main looper delivers pending local broadcasts to recorder and runs any
            // posted work.
            shadowOf(Looper.getMainLooper()).idle();
            // Started services are taken one at a time. When none is waiting, the loop sleeps 5 ms
            // so the worker and server threads can progress.
            Intent next = shadowOf(app).getNextStartedService();
            if (next == null) {
                Thread.sleep(5);
                continue;
            }
            String name = next.getComponent().getClassName();
            if (name.equals(AudioCacheService.class.getName())) {
                // Cache intents go to the same instance the test inspects, not to a new one.
                cache.onStartCommand(next, 0, 1);
            } else if (name.startsWith(X + "FileDownloader") || name.startsWith(X + "AudioCache")) {
                // Each downloader or AudioCache service class is built once and then reused, so
                // later intents reach the same instance and its worker thread.
                workers.computeIfAbsent(name, n -> {
                    try {
                        return Robolectric.buildService(Class.forName(n).asSubclass(Service.class)).create();
                    } catch (ClassNotFoundException e) {
                        throw new AssertionError(e);
                    }
                }).get().onStartCommand(next, 0, 1);
            } else {
                // These intents are left unhandled. The autoplay test checks that the play intent
                // lands here.
                others.add(next);
            }
        }
    }

    private String download(String path, PendingIntent play) {
        String url = base + path;
        // An explicit intent to AudioCacheService with no data; the URL travels in FROM_URI.
        Intent intent = new Intent(X + "AudioCache.action.DOWNLOAD", null, app, AudioCacheService.class);
        intent.putExtra(X + "extra.FROM_URI", url);
        // When play is null, AUTOPLAY is false and no AUTOPLAY_INTENT is added.
        intent.putExtra(X + "extra.AUTOPLAY", play != null);
        if (play != null)
            intent.putExtra(X + "extra.AUTOPLAY_INTENT", play);
        app.startService(intent);
        return url;
    }

    private boolean sent(String action, String extra, String value) {
        // A broadcast counts only when both the action and the named string extra match, so each
        // URL or file name is checked on its own.
        for (Intent intent : broadcasts)
            if (intent.getAction().equals(X + "AudioCache.broadcast." + action) && value.equals(intent.getStringExtra(X + "extra." + extra)))
                return true;
        return false;
    }

    private CacheItem.CacheState state(String url) {
        return cache.getCacheItem(url).state;
    }

    @Test
    public void downloadStoresTheFileAndMarksTheEntry() throws Exception {
        String url = download("/track.mp3", null);
        // Waits for the DOWNLOADED broadcast for this URL. The file then sits under
        // files/audio_cache and holds AUDIO's bytes.
        runUntil(() -> sent("DOWNLOADED", "FROM_URI", url));

        CacheItem item = cache.getCacheItem(url);
        assertEquals(CacheItem.CacheState.DOWNLOADED, item.state);
        assertTrue(item.downloaded);
        assertTrue(cache.isInCache(url));
        File file = new File(item.fileName);
        assertEquals(new File(app.getFilesDir(), "audio_cache"), file.getParentFile());
        assertArrayEquals(AUDIO, Files.readAllBytes(file.toPath()));
        assertTrue(sent("STATUS_CHANGE", "STATUS", "DOWNLOADED"));

        // Asking again for a URL already in the cache ends in READY, with the service out of the
        // foreground.
        download("/track.mp3", null);
        runUntil(() -> state(url) == CacheItem.CacheState.READY);
        assertTrue(shadowOf(cache).isForegroundStopped());
    }

    @Test
    public void notFoundAndUnacceptableTypeLeaveErrorAndNoFile() throws Exception {
        for (String path : new String[]{"/missing.mp3", "/page.mp3"}) {
            String url = download(path, null);
            // A 404 and a text/html reply both end in ERROR. getCachedPath still names a path, but
            // no file exists there.
            runUntil(() -> state(url) == CacheItem.CacheState.ERROR);
            assertFalse(path, new File(cache.getCachedPath(url)).exists());
            assertFalse(path, cache.isInCache(url));
        }
        assertTrue(sent("STATUS_CHANGE", "STATUS", "ERROR"));
    }

    @Test
    public void cancelStopsTheDownloadAndLeavesNoFile() throws Exception {
        String url = download("/slow.mp3", null);
        // DOWNLOADING means the transfer has begun, and the server is now held after 3 MiB.
        runUntil(() -> state(url) == CacheItem.CacheState.DOWNLOADING);
        Service downloader = workers.get(FileDownloader.class.getName()).get();
        // Reads the downloader's worker looper by reflection so the test can run its queue and
        // join its thread.
        Looper downloaderLooper = ReflectionHelpers.getField(downloader, "mServiceLooper");

        // Cancelling marks the entry CANCELLED and makes the downloader call stopSelf.
        cache.cancelDownload(url);
        runUntil(() -> state(url) == CacheItem.CacheState.CANCELLED);
        // The downloader stopped itself; its worker ends the transfer and runs what is queued
        // before the system destroys it.
        assertTrue(shadowOf(downloader).isStoppedBySelf());
        // The server is released, the worker's queue is run, and the service is destroyed, which
        // quits its looper. Joining the thread ensures nothing from the worker runs after the
        // asserts.
        slowRelease.countDown();
        shadowOf(downloaderLooper).idle();
        workers.remove(FileDownloader.class.getName()).destroy();
        downloaderLooper.getThread().join(20000);
        // Delivers any broadcast the worker posted while it was ending.
        shadowOf(Looper.getMainLooper()).idle();

        // Even once the server has sent the rest, the entry stays CANCELLED, with no file and no
        // DOWNLOADED broadcast.
        assertEquals(CacheItem.CacheState.CANCELLED, state(url));
        assertFalse(new File(cache.getCachedPath(url)).exists());
        assertFalse(sent("DOWNLOADED", "FROM_URI", url));
    }

    @Test
    public void downloadThenPlayFiresThePlayIntentOnceTheFileIsThere() throws Exception {
        // The target "Player" is not one of the app's classes, so when the PendingIntent fires,
        // runUntil puts its intent in others.
        Intent play = new Intent("PLAY").setComponent(new ComponentName(app, "Player"));
        String url = download("/track.mp3", PendingIntent.getService(app, 1, play, PendingIntent.FLAG_IMMUTABLE));
        runUntil(() -> !others.isEmpty());
        // The file is already complete when the play intent arrives.
        assertArrayEquals(AUDIO, Files.readAllBytes(new File(cache.getCachedPath(url)).toPath()));
        runUntil(() -> sent("DOWNLOADED", "FROM_URI", url));
        // The play intent is fired exactly once for the download.
        assertEquals(1, others.size());
        assertEquals("PLAY", others.get(0).getAction());
    }

    @Test
    public void deleteRemovesTheFileFromTheCache() throws Exception {
        String url = download("/track.mp3", null);
        runUntil(() -> sent("DOWNLOADED", "FROM_URI", url));
        File file = new File(cache.getCachedPath(url));

        // DELETE names the URL in FROM_URI, just as DOWNLOAD does.
        Intent delete = new Intent(X + "AudioCache.action.DELETE", null, app, AudioCacheService.class);
        delete.putExtra(X + "extra.FROM_URI", url);
        app.startService(delete);
        runUntil(() -> sent("DELETED", "FROM_URI", url));

        assertFalse(file.exists());
        assertFalse(cache.isInCache(url));
        // After deletion the entry goes back to READY instead of being removed.
        assertEquals(CacheItem.CacheState.READY, state(url));
    }

    @Test
    public void indexIsSavedLoadedAndMergedWithAScreensIndex() throws Exception {
        // A screen's own index holding another track.
        String other = base + "/other.mp3";
        // A STOPPED entry is saved into a screen's own index file, Audio364570_cache.dat.
        cache.setStatus(other, CacheItem.CacheState.STOPPED);
        Intent save = new Intent(X + "AudioCache.action.SAVE_CACHE", null, app, AudioCacheService.class);
        save.putExtra(X + "extra.FILENAME", "Audio364570_cache.dat");
        app.startService(save);
        runUntil(() -> sent("SAVED", "FILENAME", "Audio364570_cache.dat"));

        // The shared index, saved once the download is done.
        cache.setCurrent("audio_cache.dat");
        String url = download("/track.mp3", null);
        runUntil(() -> sent("SAVED", "FILENAME", "audio_cache.dat"));
        String path = cache.getCachedPath(url);

        // As after a restart: a new service, and no index in memory.
        AudioCacheService.registerCache("audio_cache.dat", null);
        AudioCacheService.registerCache("Audio364570_cache.dat", null);
        cacheController.destroy();
        startCache();
        assertFalse(cache.hasItem(url));
        File screenIndex = app.getFileStreamPath("Audio364570_cache.dat");
        cache.setCurrent("audio_cache.dat");
        // Loading the screen's index while the shared one is current merges its entries in. The
        // wait ends when the other track is known and the screen's index file has been deleted.
        cache.loadCache("Audio364570_cache.dat");
        runUntil(() -> cache.hasItem(other) && !screenIndex.exists());

        // The reloaded shared index keeps the download's state, flag and file path, and the merged
        // track keeps STOPPED.
        CacheItem item = cache.getCacheItem(url);
        assertEquals(CacheItem.CacheState.DOWNLOADED, item.state);
        assertTrue(item.downloaded);
        assertEquals(path, item.fileName);
        assertEquals(CacheItem.CacheState.STOPPED, state(other));
    }
}
