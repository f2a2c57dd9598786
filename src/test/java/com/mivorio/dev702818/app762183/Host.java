package com.mivorio.dev702818.app762183;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/**
 * Does the Android host's part for the app under Robolectric: its media player plays every track
 * for ten seconds, the playback service is bound to whoever asks, and each service the app starts
 * is run.
 */
final class Host {
    final Application app = RuntimeEnvironment.getApplication();
    final AudioService audio;

    Host() {
        ShadowMediaPlayer.setMediaInfoProvider((DataSource source) -> new ShadowMediaPlayer.MediaInfo(10000, 0));
        audio = Robolectric.buildService(AudioService.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class),
                audio.onBind(new Intent(app, AudioService.class)));
    }

    /** Runs the services the app has started and the main thread's work until both are done. */
    @SuppressWarnings("unchecked")
    void settle() throws Exception {
        shadowOf(Looper.getMainLooper()).idle();
        Intent started;
        while ((started = shadowOf(app).getNextStartedService()) != null) {
            Class<?> type = Class.forName(started.getComponent().getClassName());
            if (type == AudioService.class) {
                audio.onStartCommand(started, 0, 1);
            } else if (IntentService.class.isAssignableFrom(type)) {
                Robolectric.buildIntentService((Class<? extends IntentService>) type, started).create().handleIntent();
            } else {
                Robolectric.buildService((Class<? extends Service>) type, started).create().startCommand(0, 1);
            }
            shadowOf(Looper.getMainLooper()).idle();
        }
    }
}
