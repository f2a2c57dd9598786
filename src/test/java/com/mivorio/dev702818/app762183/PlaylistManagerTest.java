/*
 * Tests each page's playlist manager service by building intents the way that page sends them,
 * handling them in Robolectric and checking the broadcasts left in the shadow application. The
 * runner makes one instance per page name, and the constructor resolves that page's manager class
 * by reflection. The manager's static methods, such as getting and setting the current playlist,
 * are reached through call(), so a test sets that playlist before handling an intent. Broadcasts
 * pile up across intents within a test, so each check reads the last one, or the second-to-last
 * when one intent sends two.
 */
package com.mivorio.dev702818.app762183;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.FileOutputStream;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.List;

/** Each manager driven by intents as its page sends them. */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class PlaylistManagerTest {
    /**
     * Prefix for every extra key; the helpers append the key name, for example "FILENAME" or
     * "STATUS".
     */
    static final String EXTRA = "com.mivorio.dev702818.app762183.PlaylistManager.extra.";

    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static List<Object[]> pages() {
        // Each row becomes one test instance, and "{0}" puts the page name into the reported test
        // name.
        return Arrays.asList(new Object[][]{{"Audio277458"}, {"Audio277459"}, {"Audio277460"}, {"Audio277462"}, {"Audio277464"}});
    }

    private final String page;
    private final Class<? extends IntentService> manager;
    private final Application app = RuntimeEnvironment.getApplication();

    @SuppressWarnings("unchecked")
    public PlaylistManagerTest(String page) throws ClassNotFoundException {
        this.page = page;
        // For page "Audio277459" this loads Audio277459_PlaylistManager from the test's own
        // package, and a missing class fails construction before any test runs.
        manager = (Class<? extends IntentService>) Class.forName(getClass().getPackage().getName() + "." + page + "_PlaylistManager");
    }

    /**
     * Matches by name only and invokes the first declared method with that name against a null
     * receiver, so only static methods can be reached this way.
     */
    private Object call(String method, Object... args) throws Exception {
        for (Method m : manager.getDeclaredMethods()) {
            if (m.getName().equals(method)) {
                m.setAccessible(true);
                return m.invoke(null, args);
            }
        }
        throw new NoSuchMethodException(method);
    }

    /**
     * Looks up arrays named like "Audio277459_track_files"; getIdentifier returns 0 when no such
     * resource exists.
     */
    private int array(String name) {
        return app.getResources().getIdentifier(page + "_track_" + name, "array", app.getPackageName());
    }

    private Intent intent(String action, String filename) {
        return new Intent("com.mivorio.dev702818.app762183." + page + ".PlaylistManager.action." + action, null, app, manager)
                .putExtra(EXTRA + "FILENAME", filename);
    }

    /**
     * Supplies the resource ids of the four track arrays the expansion reads, and asks for a save
     * afterwards, so a successful expand ends with a saved broadcast.
     */
    private Intent expandIntent(String filename) {
        return intent("EXPAND", filename).putExtra(EXTRA + "FILES_RES_ID", array("files"))
                .putExtra(EXTRA + "TITLES_RES_ID", array("titles"))
                .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", array("descriptions"))
                .putExtra(EXTRA + "TRACK_TYPES_RES_ID", array("types"))
                .putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
    }

    private void run(Intent intent) {
        // handleIntent runs the service's intent handling on the test thread, so its broadcasts
        // are recorded by the time this returns.
        Robolectric.buildIntentService(manager, intent).create().handleIntent();
    }

    private Intent lastBroadcast() {
        // Throws if nothing has been broadcast yet, so a check after a silent run fails here.
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        return sent.get(sent.size() - 1);
    }

    private String broadcast(String name) {
        return "com.mivorio.dev702818.app762183." + page + ".PlaylistManager.broadcast." + name;
    }

    /**
     * A playlist with only its name set and no tracks, which an expand intent fills from the track
     * arrays.
     */
    private Playlist skeleton() {
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(app);
        expander.name = page + "/playlist";
        return expander.build();
    }

    @Test
    public void expandSavesAndLoadReadsTheSamePlaylist() throws Exception {
        call("setCurrentPlaylist", skeleton());
        run(expandIntent(page + "_playlist.json"));
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        // Expanding is reported second to last because the save asked for in the intent broadcasts
        // after it.
        assertEquals(broadcast("PLAYLIST_EXPANDED"), sent.get(sent.size() - 2).getAction());
        assertEquals(page + "/playlist", sent.get(sent.size() - 2).getStringExtra(EXTRA + "PLAYLIST_ID"));
        assertEquals(broadcast("PLAYLIST_SAVED"), lastBroadcast().getAction());
        Playlist expanded = (Playlist) call("getCurrentPlaylist");
        assertEquals(4, expanded.size());
        assertEquals("track_1.wav", expanded.getItemUri(0));
        assertEquals(AudioItem.TrackType.STREAM, expanded.getItem(3).type);

        // Clearing the current playlist makes the later checks depend on what the load reads back
        // from the file.
        call("setCurrentPlaylist", (Playlist) null);
        // 86400000 ms is one day, so a file written moments ago is well inside the allowed age.
        run(intent("LOAD", page + "_playlist.json").putExtra(EXTRA + "MAX_AGE_MILLISECS", 86400000L));
        assertEquals(broadcast("PLAYLIST_LOADED"), lastBroadcast().getAction());
        Playlist loaded = (Playlist) call("getCurrentPlaylist");
        assertTrue(loaded.matches(expanded));
        // The substring drops the five letters "Audio", so for "Audio277458" this rebuilds
        // "Audio277458", the page name itself.
        assertEquals("Audio" + page.substring(5), loaded.folder);
        assertEquals(expanded.getItem(2).description, loaded.getItem(2).description);
    }

    @Test
    public void loadAndExpandFailuresAreReported() throws Exception {
        // A file that was never written is reported as not loaded with status NOT_FOUND.
        run(intent("LOAD", "missing.json"));
        assertEquals(broadcast("PLAYLIST_NOT_LOADED"), lastBroadcast().getAction());
        assertEquals("NOT_FOUND", lastBroadcast().getStringExtra(EXTRA + "STATUS"));

        // Writes text that is not a playlist, so the load finds the file but fails to read it.
        try (FileOutputStream out = app.openFileOutput("broken.json", 0)) {
            out.write("not a playlist".getBytes("UTF-8"));
        }
        run(intent("LOAD", "broken.json"));
        assertEquals(broadcast("PLAYLIST_NOT_LOADED"), lastBroadcast().getAction());
        assertEquals("ERROR_LOADING", lastBroadcast().getStringExtra(EXTRA + "STATUS"));

        // An empty file name is reported through the general ERROR broadcast rather than
        // PLAYLIST_NOT_LOADED.
        run(intent("LOAD", ""));
        assertEquals(broadcast("ERROR"), lastBroadcast().getAction());
        assertEquals("ERROR_LOADING", lastBroadcast().getStringExtra(EXTRA + "STATUS"));

        // With no current playlist, an expand has nothing to fill and reports ERROR_EXPANDING.
        call("setCurrentPlaylist", (Playlist) null);
        run(expandIntent("x.json"));
        assertEquals(broadcast("ERROR"), lastBroadcast().getAction());
        assertEquals("ERROR_EXPANDING", lastBroadcast().getStringExtra(EXTRA + "STATUS"));
    }

    @Test
    public void staleFileIsNotLoaded() throws Exception {
        call("setCurrentPlaylist", skeleton());
        run(intent("SAVE", "old.json"));
        assertEquals(broadcast("PLAYLIST_SAVED"), lastBroadcast().getAction());
        // Waiting 30 ms makes the saved file older than the 10 ms limit passed on the load.
        Thread.sleep(30);
        run(intent("LOAD", "old.json").putExtra(EXTRA + "MAX_AGE_MILLISECS", 10L));
        assertEquals(broadcast("PLAYLIST_NOT_LOADED"), lastBroadcast().getAction());
        assertEquals("STALE", lastBroadcast().getStringExtra(EXTRA + "STATUS"));
    }

    @Test
    public void cancelStopsLoadAndExpansion() throws Exception {
        call("setCurrentPlaylist", skeleton());
        run(intent("SAVE", "saved.json"));
        // The service is created without handling an intent, so CANCEL can go through
        // onStartCommand first while LOAD and EXPAND are then passed straight to onHandleIntent,
        // and both see the cancel.
        IntentService service = Robolectric.buildIntentService(manager).create().get();
        service.onStartCommand(intent("CANCEL", null), 0, 1);
        Method handle = IntentService.class.getDeclaredMethod("onHandleIntent", Intent.class);
        handle.setAccessible(true);
        handle.invoke(service, intent("LOAD", "saved.json"));
        assertEquals(broadcast("ERROR"), lastBroadcast().getAction());
        assertEquals("CANCELLED_LOADING", lastBroadcast().getStringExtra(EXTRA + "STATUS"));
        // Counting the broadcasts first isolates the expand's own, and exactly one means no save
        // broadcast follows a cancelled expansion.
        int before = shadowOf(app).getBroadcastIntents().size();
        handle.invoke(service, expandIntent("saved.json"));
        List<Intent> after = shadowOf(app).getBroadcastIntents().subList(before, shadowOf(app).getBroadcastIntents().size());
        assertEquals(1, after.size());
        assertEquals(broadcast("ERROR"), after.get(0).getAction());
        assertEquals("CANCELLED_EXPANDING", after.get(0).getStringExtra(EXTRA + "STATUS"));
    }
}
