// Stand-in for the Flurry analytics SDK's session listener, written from the app's callers.
package com.flurry.android;

public interface FlurryAgentListener {
    /** Called when a session starts. */
    void onSessionStarted();
}
