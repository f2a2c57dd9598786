/*
 * A sound-effect playback service built on AudioService. Intents arriving in onStartCommand are
 * matched against action strings and passed to the matching play, pause, skip, stop, rewind, URL
 * or conditional pause/play method. Playing a sound that is already playing seeks back to zero
 * before delegating. onPrepared marks playback as playing and refreshes the notification with the
 * track name. The six onPlayback and onTrack callbacks are empty.
 */
package com.mivorio.dev702818.app762183;

import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.IBinder;

public class SoundboardService extends AudioService
{
    /**
     * Numeric codes this service reports for the paused state (1) and the playing state (2).
     */
    @Override
    final int getPausedState() { return 1; }
    @Override
    final int getPlayingState() { return 2; }

    @Override
    final void stopIfFinished() {
        // Focus is requested only when it is not already held and a handler exists. A
        // transient-may-duck request lets the previous focus owner keep playing at lower volume
        // during a short sound. The state becomes ACTIVE only if the request is granted.
        if ((audioFocus != AudioFocus.ACTIVE) && (audioFocusHandler != null)) {
            if (audioFocusHandler.requestAudioFocus(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK)) {
                audioFocus = AudioFocus.ACTIVE;
            }
        }
    }

    // A sound that is already playing restarts from the beginning
    @Override
    final void play(Intent intent) {
        // The restart happens only when the state is Playing and the player can seek; otherwise
        // the base play runs unchanged. For example, triggering a playing sound again jumps back
        // to position 0 before play continues.
        if (playbackState == PlaybackState.Playing) {
            if ((player != null) && (player.hasCapability(AudioPlayer.Capability.SEEK_TO))) {
                player.seekTo(0);
            }
        }
        super.play(intent);
    }

    @Override
    protected final void onPlaybackCompleted() {

    }

    @Override
    protected final void onPlaybackStarted() {}

    @Override
    protected final void onPlaybackPaused() {}

    @Override
    protected final void onPlaybackStopped() {

    }

    @Override
    protected final void onTrackChanged(String newTrackPath, long index) {
    }

    @Override
    protected final void onTrackError(String message) {

    }

    @Override
    public void onPrepared(MediaPlayer mediaPlayer) {
        // The state switches to Playing before the notification is rebuilt. The text becomes the
        // track name followed by the localized playing label in parentheses.
        setPlaybackState(PlaybackState.Playing);

        setNotificationText(getTrackName() + " (" + getString(R.string.audio_notification_playing) + ")");

        updateNotification();
    }


    /**
     * Senders must use these exact action strings, because onStartCommand compares incoming
     * intents against them with equals.
     */
    @Override
    public final String getPlayAction() { return "com.mivorio.dev702818.app762183.soundboard.action.PLAY"; }

    @Override
    public final String getPauseAction() { return "com.mivorio.dev702818.app762183.soundboard.action.PAUSE"; }

    @Override
    public final String getStopAction() {
        return "com.mivorio.dev702818.app762183.soundboard.action.STOP";
    }

    @Override
    public final String getSkipAction() {
        return "com.mivorio.dev702818.app762183.soundboard.action.SKIP";
    }

    @Override
    public final String getRewindAction() {
        return "com.mivorio.dev702818.app762183.soundboard.action.REWIND";
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind returns a new binder wrapping this service, giving clients direct access to
        // it.
        return new ServiceBinder<>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent carries no action and is ignored.
        if (intent != null) {
            final String action = intent.getAction();

            // Each action matches at most one branch, and an unknown action falls through with no
            // effect. The URL, PAUSE_IF_PLAYING and PLAY_IF_PAUSED actions are compared as literal
            // strings, not through getter methods.
            if (getPlayAction().equals(action)) {
                play(intent);
            } else if (getPauseAction().equals(action)) {
                pause(true);
            } else if (getSkipAction().equals(action)) {
                skip();
            } else if (getStopAction().equals(action)) {
                stop();
            } else if (getRewindAction().equals(action)) {
                rewind();
            } else if ("com.mivorio.dev702818.app762183.soundboard.action.URL".equals(action)) {
                handleUrl(intent);
            } else if ("com.mivorio.dev702818.app762183.soundboard.action.PAUSE_IF_PLAYING".equals(action)) {
                pauseIfPlaying();
            } else if ("com.mivorio.dev702818.app762183.soundboard.action.PLAY_IF_PAUSED".equals(action)) {
                playIfPaused(intent);
            }
        }

        // If the process is killed, the system does not recreate the service unless new start
        // intents are pending.
        return START_NOT_STICKY;
    }

}
