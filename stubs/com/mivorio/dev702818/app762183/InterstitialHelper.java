// Stand-in for the interstitial ad network's wrapper: no ad is ever loaded, so a show fails and
// its pending action runs at once.
package com.mivorio.dev702818.app762183;

import android.app.Activity;

public class InterstitialHelper extends InterstitialHelperBase {
    @Override
    protected int getState() {
        return PendingActionTiming.AFTER_SHOW;
    }

    @Override
    protected boolean canShow(Activity activity) {
        return isLoaded();
    }

    @Override
    protected boolean tryShow(Activity activity) {
        return canShow(activity);
    }

    @Override
    protected void load() {
    }

    @Override
    protected boolean isLoaded() {
        return false;
    }
}
