/*
 * Runnable for a failed lookup: it closes the progress dialog on the outer screen and shows a long
 * toast, and it changes no track info field or flag.
 */
package com.mivorio.dev702818.app762183;

import android.widget.Toast;

final class Audio277464_TrackInfoErrorTask
    implements Runnable
{

    @Override
    public final void run()
    {
        outer.removeDialog(Audio277464.DIALOG_GETTING_TRACK_INFO);
        // Dialog 3 is removed before the long failure toast is shown.
        Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

    final Audio277464 outer;

    Audio277464_TrackInfoErrorTask(Audio277464 audio)
    {
        super();
        this.outer = audio;
    }
}
