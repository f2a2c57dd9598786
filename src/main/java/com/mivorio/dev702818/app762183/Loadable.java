package com.mivorio.dev702818.app762183;

/**
 * A metadata task a page holds while it runs, so it can cancel it.
 */
public interface Loadable {
    boolean cancel(boolean mayInterruptIfRunning);
}
