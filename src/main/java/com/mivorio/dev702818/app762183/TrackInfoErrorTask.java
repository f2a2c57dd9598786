/*
 * Dismisses the track-info progress dialog and shows the unable_to_get_track_info string in a long
 * toast.
 */
package com.mivorio.dev702818.app762183;

import android.widget.Toast;

final class TrackInfoErrorTask implements Runnable {
    final Audio277462 owner;

    TrackInfoErrorTask(Audio277462 callbackOwner) {
        owner = callbackOwner;
    }

    @Override
    public final void run() {
        owner.removeDialog(Audio277462.DIALOG_GET_TRACK_INFO);
        Toast.makeText(owner,
            R.string.unable_to_get_track_info,
            Toast.LENGTH_LONG).show();
    }
}
