/*
 * IntentService that turns the parceled cache map into UTF-8 JSON in a private app file named by
 * the intent, then broadcasts the outcome to this app's package only. The loader service reads the
 * same file and uses the same filename and cache extra keys.
 */
package com.mivorio.dev702818.app762183;

import android.app.IntentService;
import android.content.Intent;

import org.json.JSONException;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Writes the cache map it is handed to the named file in the app's storage and replies SAVED or
 * ERROR with the file name.
 */
public class AudioCacheSaver extends IntentService {
    static final String EXTRA_FILENAME = "com.mivorio.dev702818.app762183.extra.FILENAME";

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra(EXTRA_FILENAME);
        AudioCacheMap cache = intent.getParcelableExtra("com.mivorio.dev702818.app762183.extra.AUDIO_CACHE");
        // Stays ERROR when the intent carries no cache or when opening, writing or closing throws.
        // Only a completed write and close sets SAVED.
        String result = "ERROR";
        if (cache != null) {
            try {
                // MODE_PRIVATE replaces any earlier contents, so the file holds only this map's
                // JSON.
                OutputStream out = openFileOutput(filename, MODE_PRIVATE);
                try {
                    out.write(cache.toJson().getBytes("UTF-8"));
                } finally {
                    out.close();
                }
                result = "SAVED";
            } catch (IOException | JSONException e) {
                e.printStackTrace();
            }
        }
        sendBroadcast(new Intent("com.mivorio.dev702818.app762183.AudioCacheSaver.broadcast." + result)
                .addCategory(Intent.CATEGORY_DEFAULT).setPackage(getPackageName()).putExtra(EXTRA_FILENAME, filename));
    }
}
