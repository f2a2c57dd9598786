// Stand-in for the Flurry analytics SDK's session listener (obfuscated name), written from the app's callers.
package com.flurry.android;

public interface b {
    /** Called when a session starts. */
    void a();
}
