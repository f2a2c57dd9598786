/*
 * Tests AudioService and SoundboardService under Robolectric. Each test binds a fresh service,
 * takes the instance back through its ServiceBinder and gives it a three-track asset playlist
 * whose third entry cannot be played. Commands go through onStartCommand with the main looper
 * idled afterwards. Results are read from broadcasts, the notification with id 1, the playlist's
 * index and the service's getters. Track ends are reached by advancing the looper's clock past the
 * shadow player's reported length.
 */
package com.mivorio.dev702818.app762183;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {
    static final String X = "com.mivorio.dev702818.app762183.";
    private final Application app = RuntimeEnvironment.getApplication();

    /** The host's media player plays every source as a track of 10 s. */
    static void hostPlaysTenSecondTracks() {
        // The second value is a preparation delay of 0 ms, so preparing completes without waiting.
        ShadowMediaPlayer.setMediaInfoProvider((DataSource source) -> new ShadowMediaPlayer.MediaInfo(10000, 0));
    }

    @Before
    public void setUp() {
        hostPlaysTenSecondTracks();
    }

    static Playlist playlist(Context context, Playlist.RepeatMode repeat) {
        // Parallel arrays give one entry per track; the first two hold the addresses and the
        // titles the tests read back.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(context);
        expander.name = "Audio277459/playlist";
        expander.repeatMode = repeat;
        return expander.expand(new String[]{"track_1.wav", "track_2.wav", "missing.wav"},
                new String[]{"One", "Two", "Missing"}, new String[]{"", "", ""},
                new String[]{"asset", "asset", "asset"}).build();
    }

    private AudioService bound(Class<? extends AudioService> type, Playlist playlist) {
        AudioService service = Robolectric.buildService(type).create().get();
        // onBind returns a ServiceBinder, and the service is read back from its weak reference
        // while the local variable keeps it alive.
        ServiceBinder<?> binder = (ServiceBinder<?>) service.onBind(new Intent(X + "audio.action.START", null, app, type));
        AudioService same = (AudioService) binder.serviceRef.get();
        same.setPlaylist(playlist);
        return same;
    }

    /**
     * A negative index sends the command without a track index extra, as pause, skip, rewind and
     * stop are sent.
     */
    private void send(AudioService service, String action, int trackIndex) {
        Intent intent = new Intent(action, null, app, service.getClass());
        if (trackIndex >= 0) {
            intent.putExtra(X + "extra.TRACK_INDEX", trackIndex);
        }
        service.onStartCommand(intent, 0, 1);
        // Idling runs whatever the command posted to the main thread, such as preparation and
        // state broadcasts, before the test checks.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private List<String> states() {
        List<String> states = new ArrayList<String>();
        for (Intent intent : shadowOf(app).getBroadcastIntents()) {
            if ((X + "broadcast.STATE_CHANGED").equals(intent.getAction())) {
                states.add(intent.getStringExtra(X + "extra.STATE"));
            }
        }
        return states;
    }

    private Intent last(String broadcast) {
        Intent found = null;
        for (Intent intent : shadowOf(app).getBroadcastIntents()) {
            if ((X + "broadcast." + broadcast).equals(intent.getAction())) {
                found = intent;
            }
        }
        return found;
    }

    @Test
    public void playingATrackBroadcastsAndNotifies() {
        AudioService service = bound(AudioService.class, playlist(app, Playlist.RepeatMode.OFF));
        send(service, service.getPlayAction(), 1);
        // Index 1 is the track titled Two; playing it broadcasts Preparing, then Playing, and no
        // other state.
        assertEquals(java.util.Arrays.asList("Preparing", "Playing"), states());
        assertEquals("Two", service.getNowPlayingText());
        assertEquals("Two", last("NOW_PLAYING_TEXT_CHANGED").getStringExtra(X + "extra.NOW_PLAYING_TEXT"));
        assertEquals("track_2.wav", ((AudioItem) last("STATE_CHANGED").getParcelableExtra(X + "extra.CURRENT_ITEM")).uri);
        assertTrue(service.hasTrack());
        assertEquals(10000, service.getDuration());
        // The playing notification carries the track title as its text.
        Notification notification = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(1);
        assertEquals("Two", notification.extras.getString(Notification.EXTRA_TEXT));
    }

    @Test
    public void controlsMoveThroughThePlaylist() {
        Playlist playlist = playlist(app, Playlist.RepeatMode.OFF);
        AudioService service = bound(AudioService.class, playlist);
        send(service, service.getPlayAction(), 0);
        send(service, service.getPauseAction(), -1);
        assertTrue(service.isPaused());
        send(service, service.getPlayAction(), 0);
        assertTrue(service.isPlaying());
        // The looper is idled before reading the position and its broadcast.
        service.seekTo(4000);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(4000, service.getPosition());
        assertEquals(4000, last("POSITION_CHANGED").getIntExtra(X + "extra.SEEK_POSITION", 0));
        send(service, service.getSkipAction(), -1);
        assertEquals(1, playlist.getCurrentIndex());
        assertEquals("Two", service.getNowPlayingText());
        send(service, service.getRewindAction(), -1);
        assertEquals(0, playlist.getCurrentIndex());
        // Rewinding on the first track keeps index 0.
        send(service, service.getRewindAction(), -1);
        assertEquals(0, playlist.getCurrentIndex());
        send(service, service.getStopAction(), -1);
        assertTrue(service.isStopped());
        assertFalse(service.hasTrack());
        // Stopping removes both the notification and the current track.
        assertNull(shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(1));
    }

    @Test
    public void trackEndFollowsRepeatModeAndFailuresReportErrors() {
        Playlist playlist = playlist(app, Playlist.RepeatMode.ONE_TRACK);
        AudioService service = bound(AudioService.class, playlist);
        send(service, service.getPlayAction(), 0);
        // Eleven seconds passes the end of the ten-second track; ONE_TRACK replays index 0 rather
        // than advancing.
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(11));
        assertEquals(0, playlist.getCurrentIndex());
        assertTrue(service.isPlaying());

        service.setRepeatMode(Playlist.RepeatMode.OFF);
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(11));
        // With repeat off each track end advances one index: 0 to 1, then 1 to 2.
        assertEquals(1, playlist.getCurrentIndex());
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(11));
        assertEquals(2, playlist.getCurrentIndex());
        // Index 2 is the track that cannot be played, so the service stops and broadcasts an error
        // naming its title.
        assertTrue(service.isStopped());
        assertEquals("Unable to play Missing", last("ERROR").getStringExtra(X + "extra.ERROR_MESSAGE"));

        service.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
        playlist.setCurrentIndex(1);
        send(service, service.getPlayAction(), 1);
        // From index 1 the first skip reaches index 2 and the second wraps to index 0, since
        // ALL_TRACKS repeats the list.
        send(service, service.getSkipAction(), -1);
        send(service, service.getSkipAction(), -1);
        assertEquals(0, playlist.getCurrentIndex());
        assertTrue(service.isPlaying());
    }

    @Test
    public void soundboardRestartsAPlayingSoundAndIgnoresUnknownActions() {
        AudioService service = bound(SoundboardService.class, playlist(app, Playlist.RepeatMode.OFF));
        send(service, service.getPlayAction(), 0);
        assertTrue(service.isPlaying());
        // The soundboard's now-playing text adds "(playing)" to the title.
        assertEquals("One (playing)", service.getNowPlayingText());
        service.seekTo(5000);
        // Playing the sound that is already playing restarts it from position 0.
        send(service, service.getPlayAction(), 0);
        assertEquals(0, service.getPosition());
        assertTrue(service.isPlaying());

        int sent = shadowOf(app).getBroadcastIntents().size();
        // An unknown action, an intent with no action and a null intent each send no broadcast.
        service.onStartCommand(new Intent(X + "soundboard.action.UNKNOWN"), 0, 2);
        service.onStartCommand(new Intent(), 0, 3);
        service.onStartCommand(null, 0, 4);
        assertEquals(sent, shadowOf(app).getBroadcastIntents().size());
    }
}
