/*
 * Checks that InterstitialHelperBase runs a pending action exactly once at the moment its timing
 * value selects, and that its static broadcast receiver keeps the current item from the first
 * Paused state change only. The Ad subclass fixes the timing and whether showing succeeds, and it
 * writes "show" into the same log that the action writes "action" to. The order of those entries
 * is what each assertion compares.
 */
package com.mivorio.dev702818.app762183;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class InterstitialHelperBaseTest {
    /**
     * This log is shared by every Ad and by the action, so every scenario clears it before
     * running.
     */
    private final List<String> log = new ArrayList<String>();

    /**
     * getState returns the timing under test, and canShow, isLoaded and tryShow all answer with
     * the same shows flag; load does nothing.
     */
    private class Ad extends InterstitialHelperBase {
        private final int timing;
        private final boolean shows;

        Ad(int timing, boolean shows) {
            this.timing = timing;
            this.shows = shows;
        }

        @Override
        protected int getState() {
            return timing;
        }

        @Override
        protected boolean canShow(Activity activity) {
            return shows;
        }

        @Override
        protected boolean tryShow(Activity activity) {
            log.add("show");
            return shows;
        }

        @Override
        protected void load() {
        }

        @Override
        protected boolean isLoaded() {
            return shows;
        }

        /**
         * stop and close expose the protected stopAds and closeAds so that a test can fire each
         * trigger on its own.
         */
        void stop() {
            stopAds();
        }

        void close() {
            closeAds();
        }
    }

    private final Runnable action = new Runnable() {
        @Override
        public void run() {
            log.add("action");
        }
    };

    /**
     * The helper shows the ad, then stops it and then closes it, so every timing's trigger has
     * fired once. It returns a copy because the next call clears the shared log.
     */
    private List<String> show(Ad ad) {
        log.clear();
        ad.show(null, action);
        ad.stop();
        ad.close();
        return new ArrayList<String>(log);
    }

    @Test
    public void pendingActionRunsOnceAtItsTiming() {
        assertEquals(Arrays.asList("action", "show"), show(new Ad(PendingActionTiming.BEFORE_SHOW, true)));
        assertEquals(Arrays.asList("show", "action"), show(new Ad(PendingActionTiming.AFTER_SHOW, true)));
        assertEquals(Arrays.asList("show", "action"), show(new Ad(PendingActionTiming.ON_STOP, true)));
        // With ON_STOP the action still runs after a failed show attempt, because stop fires it
        // whether or not the ad appeared.
        assertEquals(Arrays.asList("show", "action"), show(new Ad(PendingActionTiming.ON_STOP, false)));

        // With ON_STOP_OR_CLOSE, close runs the action and the later stop does not run it again,
        // so the log holds one action.
        Ad onClose = new Ad(PendingActionTiming.ON_STOP_OR_CLOSE, true);
        log.clear();
        assertTrue(onClose.show(null, action));
        assertEquals(Arrays.asList("show"), log);
        onClose.close();
        onClose.stop();
        assertEquals(Arrays.asList("show", "action"), log);

        // With ON_STOP alone, closing is not a trigger, so the action is still pending when the
        // check runs.
        Ad onStopOnly = new Ad(PendingActionTiming.ON_STOP, true);
        log.clear();
        onStopOnly.show(null, action);
        onStopOnly.close();
        assertEquals(Arrays.asList("show"), log);
    }

    @Test
    public void receiverKeepsTheItemOfTheFirstPause() {
        Application app = RuntimeEnvironment.getApplication();
        InterstitialHelperBase.registerReceiver(app);
        // With awaitingItem set, the receiver takes the item from the first Paused broadcast and
        // clears the flag, so the second broadcast's item is ignored.
        InterstitialHelperBase.awaitingItem = true;
        for (String uri : new String[]{"first.wav", "second.wav"}) {
            app.sendBroadcast(new Intent("com.mivorio.dev702818.app762183.broadcast.STATE_CHANGED")
                    .addCategory(Intent.CATEGORY_DEFAULT)
                    .putExtra("com.mivorio.dev702818.app762183.extra.STATE", "Paused")
                    .putExtra("com.mivorio.dev702818.app762183.extra.CURRENT_ITEM",
                            new AudioItem(uri, uri, "", AudioItem.TrackType.ASSET)));
            // Idling the main looper delivers each broadcast before the next one is sent, which
            // keeps "first.wav" ahead of "second.wav".
            Shadows.shadowOf(Looper.getMainLooper()).idle();
        }
        InterstitialHelperBase.unregisterReceiver(app);
        assertFalse(InterstitialHelperBase.awaitingItem);
        assertEquals("first.wav", InterstitialHelperBase.currentItem.uri);
    }
}
