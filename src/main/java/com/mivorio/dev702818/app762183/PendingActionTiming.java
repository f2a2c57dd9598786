package com.mivorio.dev702818.app762183;

/**
 * When an interstitial runs the action it was handed: before or after showing, or when the ad is
 * stopped, or stopped or closed.
 */
final class PendingActionTiming {
    static final int BEFORE_SHOW = 0;
    static final int AFTER_SHOW = 1;
    static final int ON_STOP = 2;
    static final int ON_STOP_OR_CLOSE = 3;

    private PendingActionTiming() {
    }
}
