/*
 * Handles each intent on the IntentService's worker thread. It reads the track, folder and sound
 * type from extras, opens the track from the app's assets or from its web address, and streams it
 * into a new shared audio entry. From Android Q the media store creates the entry and then hands
 * out its output stream. Before Q the file is written in the public folder and registered by its
 * path.
 */
package com.mivorio.dev702818.app762183;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

/**
 * Sets a track as the ringtone, notification sound or alarm sound: copies it to the shared
 * folder for that kind of sound, registers the copy with the media store and makes it the
 * default of that type. Broadcasts RINGTONE_SET, or ERROR with a message.
 */
public class SetRingtoneService extends IntentService {
    /**
     * Prefix of the extra keys and of both reply actions.
     */
    private static final String PREFIX = "com.mivorio.dev702818.app762183.SetRingtoneService.";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        AudioItem item = intent.getParcelableExtra(PREFIX + "AUDIO_ITEM");
        String folder = intent.getStringExtra(PREFIX + "AUDIO_FOLDER");
        // A missing type extra means ringtone.
        int type = intent.getIntExtra(PREFIX + "RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);
        Intent reply = new Intent().addCategory(Intent.CATEGORY_DEFAULT).setPackage(getPackageName());
        try {
            // Any type other than alarm or notification goes to the ringtones folder.
            String directory = type == RingtoneManager.TYPE_ALARM ? Environment.DIRECTORY_ALARMS
                    : type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS : Environment.DIRECTORY_RINGTONES;
            String extension = item.uri.lastIndexOf('.') > item.uri.lastIndexOf('/') ? item.uri.substring(item.uri.lastIndexOf('.')) : ".mp3";
            // Each character outside letters, digits, space, dot, underscore and hyphen becomes an
            // underscore: "Rock & Roll!" becomes "Rock _ Roll_".
            String name = item.title.replaceAll("[^A-Za-z0-9 ._-]", "_") + extension;
            InputStream in = item.isAsset()
                    ? getAssets().open(folder != null && folder.length() > 0 ? folder + "/" + item.uri : item.uri)
                    : new URL(item.uri).openStream();
            ContentValues values = new ContentValues();
            values.put(MediaStore.MediaColumns.TITLE, item.title);
            // Exactly one of the three sound flags is true, and the copy is not listed as music.
            values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
            values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
            values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
            values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);
            Uri sound;
            OutputStream out;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                // The media store owns shared files: it creates the entry, then takes the bytes.
                values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
                values.put(MediaStore.MediaColumns.RELATIVE_PATH, directory);
                sound = getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
                out = sound != null ? getContentResolver().openOutputStream(sound) : null;
            } else {
                File dir = Environment.getExternalStoragePublicDirectory(directory);
                dir.mkdirs();
                File file = new File(dir, name);
                values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
                out = new FileOutputStream(file);
                sound = getContentResolver().insert(MediaStore.Audio.Media.getContentUriForPath(file.getAbsolutePath()), values);
            }
            try {
                // Either media-store step can give null; the copy then fails as an IOException and
                // is reported like any read or write error.
                if (sound == null || out == null) {
                    throw new IOException("The media store refused " + name);
                }
                byte[] buffer = new byte[8192];
                int read;
                while ((read = in.read(buffer)) != -1) {
                    out.write(buffer, 0, read);
                }
            } finally {
                // Both streams are closed whether or not the copy succeeded, and before the
                // default sound is changed.
                in.close();
                if (out != null) {
                    out.close();
                }
            }
            RingtoneManager.setActualDefaultRingtoneUri(this, type, sound);
            reply.setAction(PREFIX + "RINGTONE_SET");
        } catch (IOException | RuntimeException e) {
            reply.setAction(PREFIX + "ERROR").putExtra("com.mivorio.dev702818.app762183.extra.ERROR_MESSAGE",
                    getString(R.string.unable_to_set_sound, item != null ? item.title : ""));
        }
        // Sent after success and failure alike, only to this app's package as set when the reply
        // was created.
        sendBroadcast(reply);
    }
}
