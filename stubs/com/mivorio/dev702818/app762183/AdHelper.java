// Stand-in for the ad network's banner helper: no ad is shown, so the ad container stays hidden.
package com.mivorio.dev702818.app762183;

import android.app.Activity;
import android.view.View;
import android.widget.LinearLayout;

final class AdHelper {
    private AdHelper() {
    }

    static void setupAds(Activity activity, LinearLayout container) {
        if (container != null) {
            container.setVisibility(View.GONE);
        }
    }

    static void refresh() {
    }
}
