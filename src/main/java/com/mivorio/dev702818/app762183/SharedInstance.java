/*
 * Holds one instance, created when InstanceHolder is first loaded.
 */
package com.mivorio.dev702818.app762183;

public final class SharedInstance {

    private SharedInstance() { }

    static final class InstanceHolder {
        public static final SharedInstance INSTANCE = new SharedInstance();
    }
}
