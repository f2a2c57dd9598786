// Stand-in for the Flurry analytics SDK (obfuscated name): records sessions and events in memory only.
package com.flurry.android;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class a {
    /** Every event logged, as "name" followed by its parameters; session properties as "name=value". */
    public static final List<String> events = new ArrayList<String>();
    private static boolean sessionActive;

    /** Starts a session and tells the listener. */
    public static void a(b listener) {
        sessionActive = true;
        if (listener != null) {
            listener.a();
        }
    }

    /** Whether a session is running. */
    public static boolean a() {
        return sessionActive;
    }

    /** Ends the session. */
    public static void b() {
        sessionActive = false;
    }

    public static void a(String event, Map<String, String> params) {
        events.add(event + new TreeMap<String, String>(params));
    }

    public static void a(String name, String value) {
        events.add(name + "=" + value);
    }
}
