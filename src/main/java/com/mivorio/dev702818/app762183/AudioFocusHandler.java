/*
 * Requests audio focus for the music stream with this object as the change listener, then turns
 * each focus change into a FocusListener call. The boolean passed to onFocusLost marks whether the
 * loss allows ducking.
 */
package com.mivorio.dev702818.app762183;

import android.content.Context;
import android.media.AudioManager;

/**
 * Middleman for handling audio focus. Requests focus for the music stream and forwards
 * focus changes to a FocusListener.
 */
public final class AudioFocusHandler implements AudioManager.OnAudioFocusChangeListener {
    AudioManager audioManager;
    FocusListener listener;

    public AudioFocusHandler(Context context, FocusListener listener) {
        audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        this.listener = listener;
    }

    public boolean requestAudioFocus(int durationHint) {
        // Returns true only when the AudioManager reports the request granted; any other result
        // gives false.
        return AudioManager.AUDIOFOCUS_REQUEST_GRANTED == audioManager.requestAudioFocus(this, AudioManager.STREAM_MUSIC, durationHint);
    }

    @Override
    public void onAudioFocusChange(int focusChange) {
        // With a null listener, every focus change is ignored.
        if (listener != null) {
            switch (focusChange) {
                case AudioManager.AUDIOFOCUS_GAIN:
                    listener.onFocusGained();
                    break;
                // Permanent and transient loss both pass false. Only the duck-able loss passes
                // true.
                case AudioManager.AUDIOFOCUS_LOSS:
                case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
                    listener.onFocusLost(false);
                    break;
                // This case falls into default, which only breaks. Focus codes not listed are
                // ignored.
                case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
                    listener.onFocusLost(true);
                default:
                    break;
            }
        }
    }
}
