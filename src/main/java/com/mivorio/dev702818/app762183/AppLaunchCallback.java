package com.mivorio.dev702818.app762183;

import com.flurry.android.a;
import com.flurry.android.b;

import java.util.HashMap;
import java.util.Map;

/**
 * Callback that records the package name and logs an app launch event.
 */
final class AppLaunchCallback implements b {
    @Override
    public void a() {
        // The package name is sent twice: in this call and again inside the app_launch parameters.
        a.a("package_name", "com.mivorio.dev702818.app762183");
        Map<String, String> params = new HashMap<String, String>();
        params.put("package_name", "com.mivorio.dev702818.app762183");
        a.a("app_launch", params);
    }
}
