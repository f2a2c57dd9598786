/*
 * Runnable that removes the getting-track-info dialog from its Audio277459 page and shows a long
 * toast that the track info could not be fetched.
 */
package com.mivorio.dev702818.app762183;

import android.widget.Toast;

final class Audio277459_TrackInfoErrorTask
implements Runnable
{
    final Audio277459 audio;

    Audio277459_TrackInfoErrorTask(Audio277459 audio) {
        this.audio = audio;
    }

    @Override
    public final void run() {
        this.audio.removeDialog(Audio277459.GETTING_TRACK_INFO_DIALOG_ID);
        Toast.makeText(this.audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
