/*
 * Runs the ringtone service on a bundled track for each ringtone type and checks the last
 * broadcast, then the media store row and the copied bytes behind the new default sound for that
 * type.
 */
package com.mivorio.dev702818.app762183;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.media.RingtoneManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.InputStream;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SetRingtoneServiceTest {
    static final String X = "com.mivorio.dev702818.app762183.SetRingtoneService.";
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Builds the intent as the app sends it, handles it on the test thread and returns the last
     * broadcast, which is the service's reply.
     */
    private Intent set(String uri, int type) {
        Intent intent = new Intent(app, SetRingtoneService.class)
                .putExtra(X + "AUDIO_ITEM", new AudioItem(uri, "Morning Theme", "", AudioItem.TrackType.ASSET))
                .putExtra(X + "AUDIO_FOLDER", "Audio277459")
                .putExtra(X + "RINGTONE_TYPE", type);
        Robolectric.buildIntentService(SetRingtoneService.class, intent).create().handleIntent();
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        return sent.get(sent.size() - 1);
    }

    @Test
    public void eachTypeCopiesTheTrackAndBecomesTheDefault() throws Exception {
        // Each row holds the ringtone type as text, the directory the copy must be filed under,
        // and the media column that must be set to 1 for that type.
        String[][] cases = {{"" + RingtoneManager.TYPE_RINGTONE, Environment.DIRECTORY_RINGTONES, MediaStore.Audio.AudioColumns.IS_RINGTONE},
                {"" + RingtoneManager.TYPE_NOTIFICATION, Environment.DIRECTORY_NOTIFICATIONS, MediaStore.Audio.AudioColumns.IS_NOTIFICATION},
                {"" + RingtoneManager.TYPE_ALARM, Environment.DIRECTORY_ALARMS, MediaStore.Audio.AudioColumns.IS_ALARM}};
        for (String[] c : cases) {
            int type = Integer.parseInt(c[0]);
            assertEquals(X + "RINGTONE_SET", set("track_1.wav", type).getAction());
            Uri sound = RingtoneManager.getActualDefaultRingtoneUri(app, type);
            assertNotNull(sound);
            // The default sound URI must point at a media store row the test can query.
            Cursor row = app.getContentResolver().query(sound, null, null, null, null);
            assertTrue(row.moveToFirst());
            assertEquals(c[1], row.getString(row.getColumnIndexOrThrow(MediaStore.MediaColumns.RELATIVE_PATH)));
            assertEquals(1, row.getInt(row.getColumnIndexOrThrow(c[2])));
            row.close();
            InputStream copy = app.getContentResolver().openInputStream(sound);
            // Reads the copy one byte at a time; the whole copy must come to exactly 844 bytes.
            int length = 0;
            while (copy.read() != -1) {
                length++;
            }
            assertEquals(844, length);
            copy.close();
        }
    }

    @Test
    public void missingAssetIsAnError() {
        // An asset that does not exist gives an ERROR reply whose message names the track title.
        Intent reply = set("missing.wav", RingtoneManager.TYPE_ALARM);
        assertEquals(X + "ERROR", reply.getAction());
        assertEquals("Unable to set Morning Theme as a sound",
                reply.getStringExtra("com.mivorio.dev702818.app762183.extra.ERROR_MESSAGE"));
    }
}
