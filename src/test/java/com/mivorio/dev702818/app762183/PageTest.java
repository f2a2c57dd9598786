/*
 * Runs the same user-level checks against each of five page activities; each page is named by a
 * parameter and loaded by reflection from this package. Every test builds a fresh Host, which
 * binds AudioService and plays each track for ten seconds, and then launches the page. After each
 * click, menu pick or row tap the helpers settle the host, so that started services and
 * main-thread work finish before anything is asserted. The assertions read back views, the bound
 * service's playlist and state, broadcasts, preferences, toasts and dialogs.
 */
package com.mivorio.dev702818.app762183;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.os.Environment;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.sun.net.httpserver.HttpServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.time.Duration;
import java.util.Arrays;
import java.util.List;

/** The jobs every page offers, each run from the page's launch. */
@RunWith(ParameterizedRobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h891dp")
public class PageTest {

    /**
     * The {0} pattern labels each run with its page name.
     */
    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static List<Object[]> pages() {
        return Arrays.asList(new Object[][]{{"Audio277458"}, {"Audio277459"}, {"Audio277460"}, {"Audio277462"}, {"Audio277464"}});
    }

    private final String page;
    private Host host;
    private ActivityController<? extends Activity> controller;
    private Activity activity;

    public PageTest(String page) {
        this.page = page;
    }

    @Before
    public void launch() throws Exception {
        // The Host is created before launch so that the page's bind request resolves to the
        // prepared AudioService; external storage is marked as mounted.
        host = new Host();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        open();
    }

    private void open() throws Exception {
        // The class name is the package name, a dot and the page, for example
        // com.mivorio.dev702818.app762183.Audio277459; setup takes the activity through create,
        // start and resume.
        controller = Robolectric.buildActivity(Class.forName(getClass().getPackage().getName() + "." + page)
                .asSubclass(Activity.class)).setup();
        activity = controller.get();
        host.settle();
    }

    private RecyclerView list() {
        return (RecyclerView) activity.findViewById(R.id.recycler);
    }

    private View row(int position) {
        // A holder exists only for a row that is currently laid out; the tests reach rows up to
        // position 3.
        return list().findViewHolderForAdapterPosition(position).itemView;
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private boolean visible(int id) {
        return activity.findViewById(id).getVisibility() == View.VISIBLE;
    }

    private void click(int id) throws Exception {
        activity.findViewById(id).performClick();
        host.settle();
    }

    private void menu(int id) throws Exception {
        shadowOf(activity).clickMenuItem(id);
        host.settle();
    }

    /**
     * Inflates the row's context menu into a ContextMenuBuilder and passes the first item of the
     * given group to the activity. The tests use groups 1 to 3 for sounds, 4 for share and 6 for
     * track info. If no item matches, it fails.
     */
    private void contextMenu(int position, int group) throws Exception {
        ContextMenuBuilder menu = new ContextMenuBuilder(activity);
        row(position).createContextMenu(menu);
        for (int i = 0; i < menu.size(); i++) {
            MenuItem item = menu.getItem(i);
            if (item.getGroupId() == group) {
                activity.onContextItemSelected(item);
                host.settle();
                return;
            }
        }
        throw new AssertionError("no item of group " + group);
    }

    private void play(int position) throws Exception {
        row(position).performClick();
        host.settle();
    }

    private Playlist playlist() {
        return host.audio.getPlaylist();
    }

    private List<Intent> broadcasts() {
        return shadowOf(activity.getApplication()).getBroadcastIntents();
    }

    /**
     * Counts the broadcasts whose action is X plus the page name plus
     * ".PlaylistManager.broadcast." plus the name, for example
     * ...Audio277459.PlaylistManager.broadcast.PLAYLIST_EXPANDED.
     */
    private int count(String broadcast) {
        int count = 0;
        for (Intent intent : broadcasts()) {
            if ((X + page + ".PlaylistManager.broadcast." + broadcast).equals(intent.getAction())) {
                count++;
            }
        }
        return count;
    }

    static final String X = "com.mivorio.dev702818.app762183.";

    @Test
    public void opensAndListsItsTracks() throws Exception {
        assertEquals(1, count("PLAYLIST_EXPANDED"));
        assertEquals(4, list().getAdapter().getItemCount());
        assertEquals("Morning Theme", ((TextView) row(0).findViewById(R.id.row_title)).getText().toString());
        assertTrue(activity.getFileStreamPath(page + "_playlist.json").exists());
        assertTrue(com.flurry.android.FlurryAgent.events.contains("page_view{activity_type=Audio, package_name=" + activity.getPackageName() + "}"));

        // The broadcast log is kept across the reopen, so one PLAYLIST_LOADED with
        // PLAYLIST_EXPANDED still at 1 means the saved playlist file was loaded and the playlist
        // was not expanded again.
        controller.pause().stop().destroy();
        open();
        assertEquals(1, count("PLAYLIST_LOADED"));
        assertEquals(1, count("PLAYLIST_EXPANDED"));
        assertEquals("Live Radio", ((TextView) row(3).findViewById(R.id.row_title)).getText().toString());
    }

    @Test
    public void tappingARowPlaysIt() throws Exception {
        play(0);
        play(1);
        assertTrue(host.audio.isPlaying());
        assertEquals("Evening Theme", text(R.id.track_title));
        assertTrue(visible(R.id.pause));
        assertTrue(!visible(R.id.play));
        assertTrue(row(1).isActivated());
        SeekBar seekBar = (SeekBar) activity.findViewById(R.id.seekbar);
        assertEquals(10000, seekBar.getMax());
        // Advancing the clock 2100 ms moves the seek bar past 2000. The ten-second length that
        // Host gives each track shows as 0:10.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2100));
        assertTrue(seekBar.getProgress() >= 2000);
        assertEquals("0:10", text(R.id.time_total));
    }

    @Test
    public void aTrackThatCannotBeOpenedSaysSo() throws Exception {
        // Pointing the first item at an asset that does not exist makes playback fail, so the
        // service is expected to end stopped with an error title.
        playlist().getItem(0).uri = "missing.wav";
        play(0);
        assertTrue(host.audio.isStopped());
        assertEquals("Unable to play Morning Theme", text(R.id.track_title));
    }

    @Test
    public void controlsPauseResumeSkipAndStop() throws Exception {
        play(0);
        click(R.id.pause);
        assertTrue(host.audio.isPaused());
        assertTrue(visible(R.id.play));
        click(R.id.play);
        assertTrue(host.audio.isPlaying());
        click(R.id.next);
        assertEquals(1, playlist().getCurrentIndex());
        assertEquals("Evening Theme", text(R.id.track_title));
        click(R.id.prev);
        assertEquals(0, playlist().getCurrentIndex());
        menu(R.id.stop);
        assertTrue(host.audio.isStopped());
        assertEquals("No track selected", text(R.id.track_title));
        assertEquals("0:00", text(R.id.time_current));
    }

    @Test
    public void seekingMovesPlayback() throws Exception {
        play(0);
        SeekBar seekBar = (SeekBar) activity.findViewById(R.id.seekbar);
        // Calling the listener with fromUser true does what a user drag would do; 5000 ms is
        // expected to read 0:05.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 5000, true);
        host.settle();
        assertEquals(5000, host.audio.getPosition());
        assertEquals("0:05", text(R.id.time_current));
    }

    @Test
    public void shuffleAndRepeatAreKept() throws Exception {
        play(0);
        // The mode preferences live in one file named X plus "AudioActivity", whichever page is
        // under test.
        SharedPreferences modes = activity.getSharedPreferences(X + "AudioActivity", 0);
        click(R.id.indicator_shuffle);
        assertEquals("SHUFFLE", modes.getString("PLAYLIST_MODE", null));
        assertEquals(Playlist.ShuffleMode.SHUFFLE, host.audio.getShuffleMode());
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
        // The repeat indicator is expected to step from its starting mode to ONE_TRACK on the
        // first click and to ALL_TRACKS on the second.
        click(R.id.indicator_repeat);
        assertEquals(Playlist.RepeatMode.ONE_TRACK, host.audio.getRepeatMode());
        click(R.id.indicator_repeat);
        assertEquals("ALL_TRACKS", modes.getString("REPEAT_MODE", null));
        menu(R.id.repeat_mode_off);
        assertEquals(Playlist.RepeatMode.OFF, host.audio.getRepeatMode());
        menu(R.id.shuffle_mode_off);
        assertEquals("SEQUENTIAL", modes.getString("PLAYLIST_MODE", null));
        // The last pick, single-track repeat, must survive a destroy and a fresh launch of the
        // page.
        menu(R.id.repeat_mode_single);
        controller.pause().stop().destroy();
        open();
        assertEquals(Playlist.RepeatMode.ONE_TRACK, host.audio.getRepeatMode());
    }

    @Test
    public void refreshExpandsThePlaylistAgain() throws Exception {
        menu(R.id.refresh);
        assertEquals(2, count("PLAYLIST_EXPANDED"));
        assertEquals(4, list().getAdapter().getItemCount());
    }

    @Test
    public void sharesWhatIsPlayingAndATrack() throws Exception {
        play(0);
        menu(R.id.share);
        Intent share = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("Listening to Morning Theme", share.getStringExtra(Intent.EXTRA_TEXT));
        // Group 4 shares the row's own track, with that track's URI added after its title.
        contextMenu(2, 4);
        share = shadowOf(activity).getNextStartedActivity();
        assertEquals("Listening to Episode Three " + playlist().getItemUri(2), share.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void trackInfoShowsAnAssetsTags() throws Exception {
        // The transform keys asset descriptors as "asset@" plus the start offset, so metadata can
        // be registered for an asset by its offset alone.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
        long offset = activity.getAssets().openFd(page + "/track_1.wav").getStartOffset();
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource("asset@" + offset),
                MediaMetadataRetriever.METADATA_KEY_ARTIST, "The Band");
        contextMenu(0, 6);
        Dialog dialog = awaitInfoDialog();
        assertEquals("Morning Theme", ((TextView) dialog.findViewById(R.id.title_text)).getText().toString());
        assertEquals("The Band", ((TextView) dialog.findViewById(R.id.artist_text)).getText().toString());
        assertEquals("Opening theme of the collection", ((TextView) dialog.findViewById(R.id.description_text)).getText().toString());
        assertEquals(View.GONE, dialog.findViewById(R.id.shoutcast_text).getVisibility());
    }

    /**
     * Polls up to 200 times, 10 ms apart, settling the host each time, until the latest dialog is
     * a showing support AlertDialog. If that never happens, it returns whatever dialog came last.
     */
    private Dialog awaitInfoDialog() throws Exception {
        Dialog dialog = ShadowDialog.getLatestDialog();
        for (int i = 0; i < 200 && !(dialog instanceof android.support.v7.app.AlertDialog && dialog.isShowing()); i++) {
            Thread.sleep(10);
            host.settle();
            dialog = ShadowDialog.getLatestDialog();
        }
        return dialog;
    }

    private String dialogText(Dialog dialog, int id) {
        View view = dialog.findViewById(id);
        // A hidden view reads as an empty string, so a missing stream status shows up as nothing
        // after the bar.
        return view.getVisibility() == View.VISIBLE ? ((TextView) view).getText().toString() : "";
    }

    /** Closes the info dialog; the host prepares a managed dialog only when it creates it. */
    private void closeInfoDialog() {
        activity.removeDialog(2);
    }

    /**
     * Points the last row at the given URI, opens its info and returns the title and the stream
     * status joined by a bar. It then removes the dialog so that the next call builds a new one.
     */
    private String streamInfo(String uri) throws Exception {
        playlist().getItem(3).uri = uri;
        contextMenu(3, 6);
        Dialog dialog = awaitInfoDialog();
        String shown = dialogText(dialog, R.id.title_text) + "|" + dialogText(dialog, R.id.shoutcast_text);
        activity.removeDialog(2);  // the host prepares a managed dialog only when it creates it
        return shown;
    }

    @Test
    public void trackInfoShowsALiveStreamsStatusAndRemembersABadOne() throws Exception {
        HttpServer[] first = new HttpServer[1];
        HttpServer[] second = new HttpServer[1];
        // The first server reads answer[0] on each request, so replacing that element changes what
        // the same URL returns.
        String[] answer = {"<html><body>Bad gateway</body></html>"};
        String good = "<html><body>12,1,30,100,9,128,Artist - Song</body></html>";
        String stream = MetadataTasksTest.serve(first, answer);
        String other = MetadataTasksTest.serve(second, new String[]{good});
        try {
            assertEquals("Live Radio|", streamInfo(stream));
            answer[0] = good;
            // Even once its page is good, the URL that failed first still shows no status. A
            // second URL that serves the same good page does show one.
            assertEquals("Live Radio|", streamInfo(stream));
            String shown = streamInfo(other);
            assertTrue(shown, shown.startsWith("Live Radio") && shown.contains("Artist - Song|Stream is online"));
            assertTrue(shown, shown.contains("Listeners: 12 (9 unique)"));
        } finally {
            first[0].stop(0);
            second[0].stop(0);
        }
    }

    @Test
    public void trackInfoWithoutATrackGivesUp() throws Exception {
        // Dialog 3 is asked for with no track chosen; only the pages Audio277458 and Audio277462
        // are expected to show a toast.
        activity.showDialog(3);
        host.settle();
        boolean toasts = page.equals("Audio277458") || page.equals("Audio277462");
        assertEquals(toasts ? "Unable to get the track info" : null, ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void contextMenuSetsSounds() throws Exception {
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Each pair holds a context-menu group and the RingtoneManager type that group is expected
        // to set.
        int[][] kinds = {{1, RingtoneManager.TYPE_RINGTONE}, {2, RingtoneManager.TYPE_NOTIFICATION}, {3, RingtoneManager.TYPE_ALARM}};
        for (int[] kind : kinds) {
            contextMenu(1, kind[0]);
            assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(activity, kind[1]));
        }
        Intent last = null;
        // Keeps the last SetRingtoneService broadcast, which must report RINGTONE_SET after all
        // three sounds are set.
        for (Intent intent : broadcasts()) {
            if (intent.getAction() != null && intent.getAction().startsWith(X + "SetRingtoneService.")) {
                last = intent;
            }
        }
        assertEquals(X + "SetRingtoneService.RINGTONE_SET", last.getAction());
    }

    @Test
    public void aLostPlayerIsUnboundOnStopAndBoundAgainOnStart() throws Exception {
        ShadowApplication app = shadowOf(activity.getApplication());
        // Simulates losing the service; stopping must leave no bound connection, and starting
        // again must bind exactly one, which playback then uses.
        app.getBoundServiceConnections().get(0).onServiceDisconnected(new ComponentName(activity, AudioService.class));
        controller.stop();
        assertTrue(app.getBoundServiceConnections().isEmpty());
        controller.start();
        host.settle();
        assertEquals(1, app.getBoundServiceConnections().size());
        play(0);
        assertTrue(host.audio.isPlaying());
    }

    @Test
    public void goToCurrentTrackSaysThereIsNone() throws Exception {
        menu(R.id.goto_current_track);
        assertEquals("There is no current track", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void stateIsKeptAcrossRecreation() throws Exception {
        play(2);
        // recreate builds a new activity instance, so the field is reassigned before the restored
        // title, controls and highlighted row are checked.
        controller.recreate();
        activity = controller.get();
        host.settle();
        assertEquals("Episode Three", text(R.id.track_title));
        assertTrue(visible(R.id.pause));
        assertEquals(4, list().getAdapter().getItemCount());
        assertTrue(row(2).isActivated());
    }
}
