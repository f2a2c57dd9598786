package com.mivorio.dev702818.app762183;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Network state for background tasks, read through the application context the first page sets.
 */
final class ConnectivityUtils {
    static Context context;

    private ConnectivityUtils() {
    }

    static boolean isConnected() {
        if (context == null) {
            return false;
        }
        NetworkInfo network = ((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
        return network != null && network.isConnected();
    }
}
