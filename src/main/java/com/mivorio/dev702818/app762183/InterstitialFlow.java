package com.mivorio.dev702818.app762183;

/**
 * Ends the interstitial flow once its pending action has run or the ad has gone. Safe to call
 * more than once.
 */
final class InterstitialFlow {
    private InterstitialFlow() {
    }

    static void onFinished() {
        InterstitialHelperBase.adPending = false;
    }
}
