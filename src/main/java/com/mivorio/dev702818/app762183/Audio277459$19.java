package com.mivorio.dev702818.app762183;

import android.widget.Toast;

/**
 * Gives up on track info: closes dialog 3 and shows a long toast.
 */
final class Audio277459$19
implements Runnable
{
    final Audio277459 audio;

    Audio277459$19(Audio277459 audio2) {
        this.audio = audio2;
    }

    @Override
    public final void run() {
        this.audio.removeDialog(3);
        Toast.makeText(this.audio, R.string.unable_to_get_track_info, 1).show();
    }
}
