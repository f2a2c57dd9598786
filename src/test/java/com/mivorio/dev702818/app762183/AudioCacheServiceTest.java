/*
 * Tests AudioCacheService under Robolectric against a local HTTP server, with the test doing the
 * host's part by hand. After each request it takes the next service the cache service asked to
 * start and runs it: FileDownloader on one kept instance, and AudioCacheSaver and AudioCacheLoader
 * as intent services. Background work is awaited by polling with the main looper idled. Results
 * are read from the last broadcast of each kind and from the service's item state.
 */
package com.mivorio.dev702818.app762183;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.concurrent.Callable;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    static final String X = "com.mivorio.dev702818.app762183.";
    private final Application app = RuntimeEnvironment.getApplication();
    private HttpServer server;
    private String base;
    private FileDownloader downloader;

    @Before
    public void serve() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Port 0 lets the system pick a free port; base is built from the port actually bound.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            // Addresses ending in .html are served as a web page, which the tests expect to be
            // refused with the content type in the error.
            boolean html = path.endsWith(".html");
            exchange.getResponseHeaders().add("Content-Type", html ? "text/html; charset=utf-8" : "audio/mpeg");
            // Addresses containing "slow" send 200 chunks of 1 KB with 20 ms pauses, about 4 s,
            // long enough to cancel mid-download; the others send 4 chunks, 4096 bytes.
            int chunks = path.contains("slow") ? 200 : 4;
            exchange.sendResponseHeaders(200, chunks * 1024L);
            try (OutputStream out = exchange.getResponseBody()) {
                for (int i = 0; i < chunks; i++) {
                    out.write(new byte[1024]);
                    out.flush();
                    if (path.contains("slow")) {
                        Thread.sleep(20);
                    }
                }
            } catch (Exception closedByCancel) {
                // the client went away
            }
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
    }

    @After
    public void stop() {
        server.stop(0);
    }

    private AudioCacheService start(String action, String uri) {
        AudioCacheService service = Robolectric.buildService(AudioCacheService.class).create().get();
        if (action != null) {
            send(service, action, uri);
        }
        return service;
    }

    private void send(Service service, String action, String uri) {
        // Every command sent this way uses startId 1.
        service.onStartCommand(new Intent(X + "AudioCache.action." + action).putExtra(X + "extra.FROM_URI", uri), 0, 1);
    }

    /** Does the host's part: starts the worker service the cache service asked for. */
    private void runStartedService() {
        // Each call consumes one pending start request, so each request that starts a worker needs
        // its own call.
        Intent started = shadowOf(app).getNextStartedService();
        if (started.getComponent().getClassName().equals(FileDownloader.class.getName())) {
            // One downloader is kept for the whole test so that a later cancel reaches the
            // instance that is downloading.
            if (downloader == null) {
                downloader = Robolectric.buildService(FileDownloader.class).create().get();
            }
            downloader.onStartCommand(started, 0, 1);
        } else if (started.getComponent().getClassName().equals(AudioCacheSaver.class.getName())) {
            // handleIntent runs the intent service's work synchronously on the test thread.
            Robolectric.buildIntentService(AudioCacheSaver.class, started).create().handleIntent();
        } else {
            Robolectric.buildIntentService(AudioCacheLoader.class, started).create().handleIntent();
        }
    }

    static void await(Callable<Boolean> condition) throws Exception {
        // Up to 500 checks 10 ms apart, about 5 s, idling the main looper each time so broadcasts
        // and callbacks posted there run; the final assert fails the test on time-out.
        for (int i = 0; i < 500 && !condition.call(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertTrue(condition.call());
    }

    /**
     * Returns the most recent broadcast with that action, or null when none was sent.
     */
    private Intent last(String broadcast) {
        Intent found = null;
        for (Intent intent : shadowOf(app).getBroadcastIntents()) {
            if ((X + "AudioCache.broadcast." + broadcast).equals(intent.getAction())) {
                found = intent;
            }
        }
        return found;
    }

    @Test
    public void downloadStoresTheFileAndASecondDownloadFindsIt() throws Exception {
        final String uri = base + "/episode.mp3";
        final AudioCacheService service = start("DOWNLOAD", uri);
        runStartedService();
        await(() -> last("DOWNLOADED") != null);
        File file = new File(last("DOWNLOADED").getStringExtra(X + "extra.TO_PATH"));
        // 4 chunks of 1024 bytes.
        assertEquals(4096, file.length());
        assertTrue(service.getItem(uri).downloaded);
        assertEquals(CacheItem.CacheItemType.DOWNLOADED, service.getType(uri));

        // A second request for a downloaded address starts no worker and is answered at once with
        // ALREADY_IN_CACHE.
        send(service, "DOWNLOAD", uri);
        assertEquals(uri, last("ALREADY_IN_CACHE").getStringExtra(X + "extra.FROM_URI"));
        assertEquals(CacheItem.CacheItemType.READY, service.getType(uri));
    }

    @Test
    public void refusedOrFailedDownloadsAndCancelAreReported() throws Exception {
        final AudioCacheService service = start("DOWNLOAD", base + "/page.html");
        runStartedService();
        await(() -> service.getType(base + "/page.html") == CacheItem.CacheItemType.ERROR);
        assertTrue(last("ERROR").getStringExtra(X + "extra.FILE").contains("text/html"));

        // Port 9 on the local host serves as an address the download cannot reach.
        final String unreachable = "http://127.0.0.1:9/episode.mp3";
        send(service, "DOWNLOAD", unreachable);
        runStartedService();
        await(() -> service.getType(unreachable) == CacheItem.CacheItemType.ERROR);

        final String slow = base + "/slow.mp3";
        send(service, "DOWNLOAD", slow);
        runStartedService();
        // Cancelling is tried only once the slow download is under way.
        await(() -> service.getType(slow) == CacheItem.CacheItemType.DOWNLOADING);
        service.cancelDownload(slow);
        // Cancelling asks for a service start of its own, which has to be run for the cancel to
        // take effect.
        runStartedService();
        await(() -> service.getType(slow) == CacheItem.CacheItemType.CANCELLED);
        // Cancelling also removes the partial file at the item's path.
        assertFalse(new File(service.getStringValue(slow)).exists());
    }

    @Test
    public void deleteRemovesTheDownloadedFile() throws Exception {
        final String uri = base + "/episode.mp3";
        final AudioCacheService service = start("DOWNLOAD", uri);
        runStartedService();
        await(() -> service.getItem(uri).downloaded);
        final File file = new File(service.getFilePath(uri));
        send(service, "DELETE", uri);
        await(() -> last("DELETED") != null);
        assertFalse(file.exists());
        assertFalse(service.getItem(uri).downloaded);

        final String other = base + "/other.mp3";
        send(service, "DOWNLOAD", other);
        runStartedService();
        await(() -> service.getItem(other).downloaded);
        final File otherFile = new File(service.getFilePath(other));
        send(service, "DELETE", other);
        // Destroying the service right after the request checks that a pending delete still
        // completes and is broadcast.
        service.onDestroy();
        await(() -> other.equals(last("DELETED").getStringExtra(X + "extra.FROM_URI")));
        assertFalse(otherFile.exists());
    }

    @Test
    public void savedCacheLoadsInANewService() throws Exception {
        final String uri = base + "/episode.mp3";
        AudioCacheService first = start("DOWNLOAD", uri);
        runStartedService();
        await(() -> first.getItem(uri).downloaded);
        // startId 2, following the DOWNLOAD command sent with 1.
        first.onStartCommand(new Intent(X + "AudioCache.action.SAVE_CACHE").putExtra(X + "extra.FILENAME", "test_cache.dat"), 0, 2);
        runStartedService();
        await(() -> last("SAVED") != null);

        // A fresh service with nothing downloaded, so whatever it knows after LOAD_CACHE came from
        // the saved file.
        AudioCacheService second = start(null, null);
        assertFalse(second.contains(uri));
        second.onStartCommand(new Intent(X + "AudioCache.action.LOAD_CACHE").putExtra(X + "extra.FILENAME", "test_cache.dat"), 0, 1);
        runStartedService();
        await(() -> last("LOADED") != null);
        assertTrue(second.contains(uri));
        assertTrue(second.getItem(uri).downloaded);
        assertEquals(first.getFilePath(uri), second.getFilePath(uri));
    }

    @Test
    public void withoutStorageDownloadAndDeleteAreRefused() throws Exception {
        final String uri = base + "/episode.mp3";
        AudioCacheService service = start("DOWNLOAD", uri);
        runStartedService();
        await(() -> service.getItem(uri).downloaded);
        // Unmounted after a successful download: both calls must return false, start no worker and
        // leave the existing file in place.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
        assertFalse(service.download(base + "/other.mp3", false, false));
        assertFalse(service.deleteItem(uri));
        assertNull(shadowOf(app).getNextStartedService());
        assertTrue(new File(service.getFilePath(uri)).exists());
    }
}
