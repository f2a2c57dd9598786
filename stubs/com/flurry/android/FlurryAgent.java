// Stand-in for the Flurry analytics SDK's FlurryAgent: records sessions and events in memory only.
package com.flurry.android;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class FlurryAgent {
    /** Every event logged, as "name" followed by its parameters; session properties as "name=value". */
    public static final List<String> events = new ArrayList<String>();
    private static boolean sessionActive;

    /** Starts a session and tells the listener. */
    public static void onStartSession(FlurryAgentListener listener) {
        sessionActive = true;
        if (listener != null) {
            listener.onSessionStarted();
        }
    }

    public static boolean isSessionActive() {
        return sessionActive;
    }

    public static void onEndSession() {
        sessionActive = false;
    }

    public static void logEvent(String event, Map<String, String> params) {
        events.add(event + new TreeMap<String, String>(params));
    }

    public static void addSessionProperty(String name, String value) {
        events.add(name + "=" + value);
    }
}
