package com.mivorio.dev702818.app762183;

import com.flurry.android.FlurryAgent;
import com.flurry.android.FlurryAgentListener;

import java.util.HashMap;
import java.util.Map;

/**
 * Callback that records the package name and logs an app launch event.
 */
final class AppLaunchCallback implements FlurryAgentListener {
    @Override
    public void onSessionStarted() {
        // The package name is sent twice: in this call and again inside the app_launch parameters.
        FlurryAgent.addSessionProperty("package_name", "com.mivorio.dev702818.app762183");
        Map<String, String> params = new HashMap<String, String>();
        params.put("package_name", "com.mivorio.dev702818.app762183");
        FlurryAgent.logEvent("app_launch", params);
    }
}
