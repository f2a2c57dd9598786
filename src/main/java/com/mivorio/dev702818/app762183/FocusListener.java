package com.mivorio.dev702818.app762183;

/**
 * Receives the audio focus changes that AudioFocusHandler forwards.
 */
interface FocusListener {
    void onFocusGained();

    void onFocusLost(boolean canDuck);
}
