/*
 * Sends Flurry analytics events tagged with the app's package name and can end the Flurry session.
 * Every method first asks FlurryAgent whether a session is active, and does nothing if it is not.
 */
package com.mivorio.dev702818.app762183;

import com.flurry.android.FlurryAgent;

import java.util.HashMap;
import java.util.Map;

/**
 * Very simple wrapper around Flurry analytics functions.
 */
public final class AnalyticsTracker {

    /**
     * Logs a page_view event. activityType is added as activity_type only when it is non-null and
     * non-empty, so null or "" gives an event carrying package_name alone.
     */
    public static void logPageView(String activityType) {
        if (isAnalyticsEnabled()) {
            Map<String, String> params = new HashMap<String, String>();
            params.put("package_name", "com.mivorio.dev702818.app762183");
            if (activityType != null && !activityType.equals("")) {
                params.put("activity_type", activityType);
            }
            FlurryAgent.logEvent("page_view", params);
        }
    }

    /**
     * The gate used by every other method here.
     */
    public static boolean isAnalyticsEnabled() {
        return FlurryAgent.isSessionActive();
    }

    /**
     * Skipping the call when no session is active keeps end calls from reaching Flurry without a
     * live session.
     */
    public static void endSession() {
        if (isAnalyticsEnabled()) {
            FlurryAgent.onEndSession();
        }
    }

    public static void logBannerAd() {
        if (isAnalyticsEnabled()) {
            Map<String, String> params = new HashMap<String, String>();
            params.put("package_name", "com.mivorio.dev702818.app762183");
            FlurryAgent.logEvent("banner_ad", params);
        }
    }
}
