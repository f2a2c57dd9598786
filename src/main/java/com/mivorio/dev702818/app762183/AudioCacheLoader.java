package com.mivorio.dev702818.app762183;

import android.app.IntentService;
import android.content.Intent;

import org.json.JSONException;

import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads the cache map from the named file in the app's storage and replies LOADED with it, or
 * ERROR. A file that does not exist yet loads as an empty map, so later saves go to it.
 */
public class AudioCacheLoader extends IntentService {

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra(AudioCacheSaver.EXTRA_FILENAME);
        Intent reply = new Intent().addCategory(Intent.CATEGORY_DEFAULT).setPackage(getPackageName())
                .putExtra(AudioCacheSaver.EXTRA_FILENAME, filename);
        String result = "LOADED";
        try {
            AudioCacheMap cache;
            try {
                InputStream in = openFileInput(filename);
                ByteArrayOutputStream content = new ByteArrayOutputStream();
                try {
                    byte[] buffer = new byte[8192];
                    int read;
                    while ((read = in.read(buffer)) != -1) {
                        content.write(buffer, 0, read);
                    }
                } finally {
                    in.close();
                }
                cache = AudioCacheMap.fromJson(content.toString("UTF-8"));
            } catch (FileNotFoundException e) {
                cache = new AudioCacheMap();
            }
            reply.putExtra("com.mivorio.dev702818.app762183.extra.AUDIO_CACHE", cache);
        } catch (IOException | JSONException e) {
            e.printStackTrace();
            result = "ERROR";
        }
        sendBroadcast(reply.setAction("com.mivorio.dev702818.app762183.AudioCacheLoader.broadcast." + result));
    }
}
