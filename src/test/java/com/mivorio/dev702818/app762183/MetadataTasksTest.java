/*
 * Runs AssetMetadataTask, StreamInfoTask and MetadataFetchTask against Robolectric's metadata
 * retriever shadow and a local HTTP server, collecting whatever their callbacks report into one
 * results list in arrival order. finish blocks until a task's background work ends, then drains
 * the main looper so that callbacks posted back to it have run before the asserts. serve is static
 * because PageTest also uses it to stand up live-stream status pages.
 */
package com.mivorio.dev702818.app762183;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;
import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MetadataTasksTest {
    /**
     * Holds TrackInfo, LoadedTrack or "url errorType" strings; the tests read entries by position,
     * so the order of callbacks matters.
     */
    private final List<Object> results = new ArrayList<Object>();
    private HttpServer server;

    private final MetadataCallback tags = new MetadataCallback() {
        @Override
        public void onMetadataLoaded(TrackInfo trackInfo) {
            results.add(trackInfo);
        }
    };

    private final MetadataFetchTask.LoadListener status = new MetadataFetchTask.LoadListener() {
        @Override
        public void onTrackInfoLoaded(LoadedTrack track) {
            results.add(track);
        }

        @Override
        public void onError(String url, int errorType) {
            // Errors are recorded as the URL, a space and the type, so a test can compare against,
            // for example, bad + " -3".
            results.add(url + " " + errorType);
        }
    };

    /** Serves body[0], as it is when asked, as every page under 127.0.0.1 and returns the server's address. */
    static String serve(HttpServer[] holder, final String[] body) throws Exception {
        // Port 0 lets the system pick a free port; the port actually bound is read back when the
        // address is built.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            // body[0] is read on every request, so a caller can change the page a live server
            // returns by replacing that array element.
            byte[] bytes = body[0].getBytes("UTF-8");
            exchange.sendResponseHeaders(200, bytes.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        });
        server.start();
        holder[0] = server;
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    @After
    public void tearDown() {
        // Tests that stop their own server set this field to null, so tearDown only stops a server
        // that is still running.
        if (server != null) {
            server.stop(0);
        }
    }

    private void finish(AsyncTask<?, ?, ?> task) throws Exception {
        try {
            // get waits for the background work to finish; a cancelled task throws
            // CancellationException instead, and that exception is dropped so the looper is still
            // drained.
            task.get();
        } catch (java.util.concurrent.CancellationException ignored) {
            // a cancelled task has no result
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void assetTagsReachTheCallback() throws Exception {
        AssetFileDescriptor afd = RuntimeEnvironment.getApplication().getAssets().openFd("Audio277459/track_1.wav");
        // The DataSource is built from the same descriptor, offset and length as the asset, so
        // that the shadow returns these tags when the task reads this asset.
        DataSource source = DataSource.toDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_TITLE, "Morning");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ALBUMARTIST, "The Band");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Themes");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, "2024");
        finish(new AssetMetadataTask(tags).execute(afd));
        TrackInfo info = (TrackInfo) results.get(0);
        assertEquals("Morning", info.title);
        // The ALBUMARTIST key is expected to appear as the artist field.
        assertEquals("The Band", info.artist);
        assertEquals("Themes", info.album);
        assertEquals("2024", info.year);

        AssetFileDescriptor broken = RuntimeEnvironment.getApplication().getAssets().openFd("Audio277459/track_2.wav");
        // Making the retriever throw for the second asset makes the task report the shared
        // TrackInfo.empty() instance, which is why the check uses assertSame.
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(broken.getFileDescriptor(),
                broken.getStartOffset(), broken.getLength()), new IllegalArgumentException("unreadable"));
        finish(new AssetMetadataTask(tags).execute(broken));
        assertSame(TrackInfo.empty(), results.get(1));
    }

    @Test
    public void webLinkTagsReachTheCallback() throws Exception {
        // No server listens on port 9; the shadow answers from the metadata registered for this
        // URL with an empty header map.
        String url = "http://127.0.0.1:9/episode_3.mp3";
        DataSource source = DataSource.toDataSource(url, new HashMap<String, String>());
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Host");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Episodes");
        finish(new StreamInfoTask(tags).execute(url));
        assertEquals("Host", ((TrackInfo) results.get(0)).artist);
        assertEquals("Episodes", ((TrackInfo) results.get(0)).album);
    }

    @Test
    public void liveStreamStatusLineIsParsedAndBadPagesTakeTheErrorPath() throws Exception {
        HttpServer[] holder = new HttpServer[1];
        // The assertions map the comma-separated fields as follows: the first is current listeners
        // (12), the third is peak (30), the fourth is max (100), the fifth is unique (9) and the
        // sixth is bitrate (128). Everything after that, commas included, is the song title.
        String stream = serve(holder, new String[]{"<html><body>12,1,30,100,9,128,Artist - Song, live</body></html>"});
        server = holder[0];
        finish(new MetadataFetchTask(status).execute(stream));
        LoadedTrack track = (LoadedTrack) results.get(0);
        assertEquals(12, track.currentListeners);
        assertEquals(9, track.uniqueListeners);
        assertEquals(30, track.peakListeners);
        assertEquals(100, track.maxListeners);
        assertEquals(128, track.bitrate);
        assertTrue(track.streamStatus != 0);
        assertEquals("Artist - Song, live", track.getSongTitle());
        server.stop(0);

        // A page without a status line yields error -3 followed by LoadedTrack.empty(), in that
        // order.
        String bad = serve(holder, new String[]{"<html><body>Not a status page</body></html>"});
        server = holder[0];
        results.clear();
        finish(new MetadataFetchTask(status).execute(bad));
        assertEquals(bad + " -3", results.get(0));
        assertSame(LoadedTrack.empty(), results.get(1));
        server.stop(0);
        server = null;

        results.clear();
        // The server behind bad is stopped now, so the same URL cannot connect and is expected to
        // report error -1 instead.
        finish(new MetadataFetchTask(status).execute(bad));
        assertEquals(bad + " -1", results.get(0));
    }

    @Test
    public void cancelledTaskReportsNothing() throws Exception {
        AssetFileDescriptor afd = RuntimeEnvironment.getApplication().getAssets().openFd("Audio277459/track_1.wav");
        AssetMetadataTask task = new AssetMetadataTask(tags);
        // Both tasks are cancelled before they start, so neither callback may add anything to
        // results.
        task.cancel(true);
        finish(task.execute(afd));
        MetadataFetchTask fetch = new MetadataFetchTask(status);
        fetch.cancel(true);
        finish(fetch.execute("http://127.0.0.1:9"));
        assertTrue(results.isEmpty());
    }
}
