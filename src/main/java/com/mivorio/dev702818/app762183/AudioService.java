/*
 * Bound or started service that holds at most one AudioPlayer at a time and moves through Stopped,
 * Preparing, Playing and Paused. Commands come as start intents or as direct calls from bound
 * pages. startTrack releases the old player, announces the new track and begins asynchronous
 * preparation. The MediaPlayer callbacks onPrepared, onCompletion and onError then start playback,
 * go on to the next track or stop. setPlaybackState is the one place that changes playbackState,
 * starting the player and broadcasting each change, and the focus callbacks lower the volume,
 * pause or resume using playWhenReady.
 */
package com.mivorio.dev702818.app762183;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;

import java.io.IOException;
import java.util.Collections;

/**
 * Plays a playlist. Pages bind it to hand over their playlist and start it with the play, pause,
 * stop, skip and rewind actions; it reports through broadcasts and a notification.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener, FocusListener {

    public enum PlaybackState { Preparing, Playing, Paused, Stopped }

    /** Whether the service holds audio focus. */
    enum AudioFocus { INACTIVE, ACTIVE }

    static final String ACTION_PREFIX = "com.mivorio.dev702818.app762183.audio.action.";
    static final String EXTRA_PREFIX = "com.mivorio.dev702818.app762183.extra.";
    static final String BROADCAST_PREFIX = "com.mivorio.dev702818.app762183.broadcast.";
    private static final String CHANNEL_ID = "playback";
    private static final int NOTIFICATION_ID = 1;

    PlaybackState playbackState = PlaybackState.Stopped;
    AudioFocus audioFocus = AudioFocus.INACTIVE;
    AudioFocusHandler audioFocusHandler;
    AudioPlayer player;
    /** Where in the track the next play starts, in milliseconds. */
    int startPosition;

    private Playlist playlist;
    /**
     * Set by every pause and read by onFocusGained: a focus-loss pause sets it true and a user
     * pause sets it false.
     */
    private boolean playWhenReady;
    /**
     * Taken from the PLAYER_TYPE extra of the last bind or start intent, kept when that extra is
     * absent, and sent in every state broadcast.
     */
    private int playerType;
    private String notificationText = "";

    @Override
    public void onCreate() {
        super.onCreate();
        audioFocusHandler = new AudioFocusHandler(this, this);
    }

    @Override
    public void onDestroy() {
        releasePlayer();
        ((NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE)).cancel(NOTIFICATION_ID);
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        playerType = intent.getIntExtra(EXTRA_PREFIX + "PLAYER_TYPE", playerType);
        return new ServiceBinder<>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            playerType = intent.getIntExtra(EXTRA_PREFIX + "PLAYER_TYPE", playerType);
            if (getPlayAction().equals(action)) {
                play(intent);
            } else if (getPauseAction().equals(action)) {
                pause(true);
            } else if (getStopAction().equals(action)) {
                stop();
            } else if (getSkipAction().equals(action)) {
                skip();
            } else if (getRewindAction().equals(action)) {
                rewind();
            } else if ((ACTION_PREFIX + "URL").equals(action)) {
                handleUrl(intent);
            } else if ((ACTION_PREFIX + "PAUSE_IF_PLAYING").equals(action)) {
                pauseIfPlaying();
            } else if ((ACTION_PREFIX + "PLAY_IF_PAUSED").equals(action)) {
                playIfPaused(intent);
            }
        }
        // With START_NOT_STICKY the system does not recreate the service after killing it unless
        // new start intents are pending.
        return START_NOT_STICKY;
    }

    public String getPlayAction() {
        return ACTION_PREFIX + "PLAY";
    }

    public String getPauseAction() {
        return ACTION_PREFIX + "PAUSE";
    }

    public String getStopAction() {
        return ACTION_PREFIX + "STOP";
    }

    /** Moves to the next track. */
    public String getSkipAction() {
        return ACTION_PREFIX + "SKIP";
    }

    /** Moves to the previous track. */
    public String getRewindAction() {
        return ACTION_PREFIX + "REWIND";
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
    }

    /** Whether a pause caused by losing audio focus ends when focus comes back. */
    public void setPlayWhenReady(boolean playWhenReady) {
        this.playWhenReady = playWhenReady;
    }

    public PlaybackState getState() {
        return playbackState;
    }

    public AudioItem getCurrentItem() {
        return playlist != null ? playlist.getCurrentItem() : null;
    }

    /** A track is prepared, so its duration and position mean something. */
    public boolean hasTrack() {
        return player != null && (playbackState == PlaybackState.Playing || playbackState == PlaybackState.Paused);
    }

    public boolean isPlaying() {
        return playbackState == PlaybackState.Playing;
    }

    public boolean isPaused() {
        return playbackState == PlaybackState.Paused;
    }

    public boolean isStopped() {
        return playbackState == PlaybackState.Stopped;
    }

    /** Playing from the network rather than from the app's own files. */
    public boolean isStreaming() {
        AudioItem item = getCurrentItem();
        return isPlaying() && item != null && item.isWebLink();
    }

    public String getNowPlayingText() {
        return notificationText;
    }

    public int getDuration() {
        return hasTrack() ? player.getDuration() : -1;
    }

    public int getPosition() {
        return hasTrack() ? player.getPosition() : -1;
    }

    public void seekTo(int position) {
        if (hasTrack() && player.hasCapability(AudioPlayer.Capability.SEEK_TO)) {
            player.seekTo(position);
            broadcast(new Intent(BROADCAST_PREFIX + "POSITION_CHANGED").putExtra(EXTRA_PREFIX + "SEEK_POSITION", position));
        }
    }

    public Playlist.RepeatMode getRepeatMode() {
        return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    public void setRepeatMode(Playlist.RepeatMode mode) {
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
    }

    public Playlist.ShuffleMode getShuffleMode() {
        return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    /**
     * Plays the track at TRACK_INDEX (the playlist's current one when absent). When the player
     * already holds that very item, it resumes if paused and is left playing if playing.
     */
    void play(Intent intent) {
        if (playlist == null || playlist.size() == 0) {
            return;
        }
        int index = intent.getIntExtra(EXTRA_PREFIX + "TRACK_INDEX", playlist.getCurrentIndex());
        // Compares by reference, not isSameAs, so an item with an equal uri from a new playlist
        // restarts the track. A Preparing player also returns here untouched, because only Paused
        // resumes.
        if (player != null && player.item == playlist.getItem(index) && !isStopped()) {
            if (isPaused()) {
                setPlaybackState(PlaybackState.Playing);
                updateNotification();
            }
            return;
        }
        // A TRACK_INDEX out of range falls back to the first track: for example, index 7 in a
        // 5-track list plays index 0.
        playlist.setCurrentIndex(playlist.isValidIndex(index) ? index : 0);
        startTrack();
    }

    /** A pause by the user stays; a pause for lost focus ends when focus comes back. */
    void pause(boolean byUser) {
        if (isPlaying()) {
            player.pause();
            // This overwrites any value from setPlayWhenReady, and it is what onFocusGained checks
            // later.
            playWhenReady = !byUser;
            setPlaybackState(PlaybackState.Paused);
            updateNotification();
        }
    }

    void pauseIfPlaying() {
        pause(true);
    }

    /**
     * Resumes only from Paused. play then finds the same item and only restarts the player, unless
     * TRACK_INDEX names another track.
     */
    void playIfPaused(Intent intent) {
        if (isPaused()) {
            play(intent);
        }
    }

    void stop() {
        // With the player released, getDuration and getPosition return -1 from here on.
        releasePlayer();
        setPlaybackState(PlaybackState.Stopped);
        setNotificationText("");
        ((NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE)).cancel(NOTIFICATION_ID);
    }

    void skip() {
        // A track starts only when next reports a move. Otherwise current playback is left as it
        // is.
        if (playlist != null && playlist.next(Playlist.AdvanceReason.MANUAL)) {
            startTrack();
        }
    }

    void rewind() {
        if (playlist != null && playlist.previous()) {
            startTrack();
        }
    }

    /** Plays the web address given as the intent's data on its own. */
    void handleUrl(Intent intent) {
        String url = intent.getDataString();
        if (url != null) {
            // Replaces any current playlist with a one-item list titled by the URL itself. The
            // item is a FILE, not a live stream, so seeking stays enabled.
            playlist = new Playlist(url, url, Collections.singletonList(new AudioItem(url, url, "", AudioItem.TrackType.FILE)));
            playlist.setCurrentIndex(0);
            startTrack();
        }
    }

    /** Called when the playlist has no track to go on to. */
    void stopIfFinished() {
        stop();
    }

    /**
     * Numeric codes sent as PLAYER_STATE. Any other state is sent as 0.
     */
    int getPausedState() {
        return 2;
    }

    int getPlayingState() {
        return 3;
    }

    /**
     * Empty hooks called from the state and track changes below, for subclasses to override.
     */
    protected void onPlaybackCompleted() {
    }

    protected void onPlaybackStarted() {
    }

    protected void onPlaybackPaused() {
    }

    protected void onPlaybackStopped() {
    }

    protected void onTrackChanged(String newTrackPath, long index) {
    }

    protected void onTrackError(String message) {
    }

    private void startTrack() {
        // Releasing first keeps at most one MediaPlayer alive.
        releasePlayer();
        AudioItem item = playlist.getCurrentItem();
        onTrackChanged(item.uri, playlist.getCurrentIndex());
        broadcast(new Intent(BROADCAST_PREFIX + "TRACK_CHANGED"));
        setNotificationText(item.title);
        // player is null at this point, so this Preparing change cannot start anything. It only
        // broadcasts.
        setPlaybackState(PlaybackState.Preparing);
        try {
            player = new AudioPlayer(this, item, playlist.folder, this);
        } catch (IOException e) {
            // A failed data source, such as a bad asset path, goes straight to trackError, which
            // stops playback and broadcasts ERROR. No onPrepared follows.
            trackError(item);
        }
    }

    private void trackError(AudioItem item) {
        // Falls back to an empty title when onError fires with no current item.
        String message = getString(R.string.audio_error_playing, item != null ? item.title : "");
        onTrackError(message);
        stop();
        broadcast(new Intent(BROADCAST_PREFIX + "ERROR").putExtra(EXTRA_PREFIX + "ERROR_MESSAGE", message));
    }

    private void releasePlayer() {
        if (player != null) {
            player.release();
            player = null;
        }
    }

    @Override
    public void onPrepared(MediaPlayer mediaPlayer) {
        // startPosition is applied on each preparation while it stays above zero, and skipped for
        // live streams.
        if (startPosition > 0 && player.hasCapability(AudioPlayer.Capability.SEEK_TO)) {
            player.seekTo(startPosition);
        }
        // setPlaybackState starts the player. The POSITION_CHANGED broadcast after it reports
        // where the seek landed.
        setPlaybackState(PlaybackState.Playing);
        broadcast(new Intent(BROADCAST_PREFIX + "POSITION_CHANGED").putExtra(EXTRA_PREFIX + "SEEK_POSITION", getPosition()));
        setNotificationText(getTrackName());
        updateNotification();
    }

    @Override
    public void onCompletion(MediaPlayer mediaPlayer) {
        onPlaybackCompleted();
        // When next reports no track to go on to, playback stops and the notification is
        // cancelled.
        if (playlist != null && playlist.next(Playlist.AdvanceReason.TRACK_COMPLETED)) {
            startTrack();
        } else {
            stopIfFinished();
        }
    }

    @Override
    public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
        trackError(getCurrentItem());
        // Returning true marks the error as handled, so MediaPlayer does not also call
        // onCompletion.
        return true;
    }

    @Override
    public void onFocusGained() {
        audioFocus = AudioFocus.ACTIVE;
        if (player != null) {
            // Restores full volume after a duck.
            player.setVolume(1f);
        }
        // Resumes only when the pause came from focus loss, and setPlaybackState also restarts the
        // player.
        if (playWhenReady && isPaused()) {
            playWhenReady = false;
            setPlaybackState(PlaybackState.Playing);
            updateNotification();
        }
    }

    @Override
    public void onFocusLost(boolean canDuck) {
        if (canDuck) {
            if (player != null) {
                // Ducks to 20% volume and keeps playing, and audioFocus stays ACTIVE.
                player.setVolume(0.2f);
            }
        } else {
            audioFocus = AudioFocus.INACTIVE;
            // pause(false) sets playWhenReady, so the matching onFocusGained resumes.
            pause(false);
        }
    }

    /**
     * Playing starts the prepared player, asking for audio focus first. Every change is
     * broadcast with the current item and the player's state code.
     */
    void setPlaybackState(PlaybackState state) {
        if (state == PlaybackState.Playing && player != null) {
            // Focus is requested only when not already held. A refused request still starts
            // playback and leaves audioFocus INACTIVE.
            if (audioFocus != AudioFocus.ACTIVE && audioFocusHandler.requestAudioFocus(AudioManager.AUDIOFOCUS_GAIN)) {
                audioFocus = AudioFocus.ACTIVE;
            }
            player.start();
        }
        playbackState = state;
        // For example, Playing sends 3, Paused sends 2, and Preparing and Stopped send 0.
        int stateCode = state == PlaybackState.Playing ? getPlayingState() : state == PlaybackState.Paused ? getPausedState() : 0;
        broadcast(new Intent(BROADCAST_PREFIX + "STATE_CHANGED")
                .putExtra(EXTRA_PREFIX + "STATE", state.name())
                .putExtra(EXTRA_PREFIX + "PLAYER_TYPE", playerType)
                .putExtra(EXTRA_PREFIX + "PLAYER_STATE", stateCode)
                .putExtra(EXTRA_PREFIX + "CURRENT_ITEM", getCurrentItem()));
        if (state == PlaybackState.Playing) {
            onPlaybackStarted();
        } else if (state == PlaybackState.Paused) {
            onPlaybackPaused();
        } else if (state == PlaybackState.Stopped) {
            onPlaybackStopped();
        }
    }

    void setNotificationText(String text) {
        // Null becomes empty, so getNowPlayingText never returns null.
        notificationText = text != null ? text : "";
        broadcast(new Intent(BROADCAST_PREFIX + "NOW_PLAYING_TEXT_CHANGED").putExtra(EXTRA_PREFIX + "NOW_PLAYING_TEXT", notificationText));
    }

    String getTrackName() {
        AudioItem item = getCurrentItem();
        // Uses the title when it is non-empty and the uri otherwise; a handleUrl item, titled with
        // its URL, shows the URL.
        return item == null ? "" : item.title != null && item.title.length() > 0 ? item.title : item.uri;
    }

    void updateNotification() {
        NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // Channels exist only from Android O, and creating a channel that already exists leaves it
        // unchanged, so this runs on every update.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID,
                    getString(R.string.audio_notification_channel), NotificationManager.IMPORTANCE_LOW));
        }
        // The notification is ongoing only while playing, so a paused one can be swiped away.
        manager.notify(NOTIFICATION_ID, new NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(isPlaying() ? android.R.drawable.ic_media_play : android.R.drawable.ic_media_pause)
                .setContentTitle(getString(R.string.app_name))
                .setContentText(notificationText)
                .setOngoing(isPlaying())
                .build());
    }

    private void broadcast(Intent intent) {
        // setPackage limits delivery to this app's own receivers.
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.setPackage(getPackageName());
        sendBroadcast(intent);
    }
}
