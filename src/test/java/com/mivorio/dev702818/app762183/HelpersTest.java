/*
 * Checks two helpers under Robolectric: AudioFocusHandler turns each platform focus change into a
 * call on its FocusListener and reports whether AudioManager granted a focus request, and
 * AnalyticsTracker records events in FlurryAgent only while a session is open. FlurryAgent.events
 * is a static list that every test reads and shares, so the analytics test clears it and ends any
 * open session before it starts.
 */
package com.mivorio.dev702818.app762183;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.media.AudioManager;

import com.flurry.android.FlurryAgent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class HelpersTest {

    @Test
    public void audioFocusHandlerForwardsChangesAndRequestResult() {
        // Callbacks are recorded in arrival order so that the assertion checks both their sequence
        // and their arguments.
        final List<String> calls = new ArrayList<String>();
        Context context = RuntimeEnvironment.getApplication();
        AudioFocusHandler handler = new AudioFocusHandler(context, new FocusListener() {
            @Override
            public void onFocusGained() {
                calls.add("gained");
            }

            @Override
            public void onFocusLost(boolean canDuck) {
                calls.add("lost " + canDuck);
            }
        });
        handler.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        handler.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS);
        // A transient loss is expected to report canDuck false, just like a full loss; only the
        // CAN_DUCK variant reports true.
        handler.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
        handler.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK);
        assertEquals(Arrays.asList("gained", "lost false", "lost false", "lost true"), calls);

        // The shadow AudioManager grants the first request; the next line makes only the following
        // request fail, so the same call then returns false.
        assertTrue(handler.requestAudioFocus(AudioManager.AUDIOFOCUS_GAIN));
        Shadows.shadowOf((AudioManager) context.getSystemService(Context.AUDIO_SERVICE))
                .setNextFocusRequestResponse(AudioManager.AUDIOFOCUS_REQUEST_FAILED);
        assertFalse(handler.requestAudioFocus(AudioManager.AUDIOFOCUS_GAIN));
    }

    @Test
    public void analyticsLogsOnlyWhileSessionRuns() {
        FlurryAgent.events.clear();
        FlurryAgent.onEndSession();
        AnalyticsTracker.logPageView("Audio");
        assertTrue(FlurryAgent.events.isEmpty());

        // Opening a session with AppLaunchCallback is expected to record a bare package_name entry
        // and then an app_launch event before any page view.
        FlurryAgent.onStartSession(new AppLaunchCallback());
        AnalyticsTracker.logPageView("Audio");
        // An empty activity type is expected to produce a page_view that carries only
        // package_name, with no activity_type key.
        AnalyticsTracker.logPageView("");
        AnalyticsTracker.logBannerAd();
        // After endSession the second banner ad is dropped, so the list ends with one banner_ad
        // and tracking reports itself disabled.
        AnalyticsTracker.endSession();
        AnalyticsTracker.logBannerAd();
        assertEquals(Arrays.asList(
                "package_name=com.mivorio.dev702818.app762183",
                "app_launch{package_name=com.mivorio.dev702818.app762183}",
                "page_view{activity_type=Audio, package_name=com.mivorio.dev702818.app762183}",
                "page_view{package_name=com.mivorio.dev702818.app762183}",
                "banner_ad{package_name=com.mivorio.dev702818.app762183}"), FlurryAgent.events);
        assertFalse(AnalyticsTracker.isAnalyticsEnabled());
    }
}
