package com.mivorio.dev702818.app762183;

import android.widget.Toast;

final class Audio277464$19
    implements Runnable
{

    @Override
    public final void run()
    {
        outer.removeDialog(3);
        // Dialog 3 is removed before the long failure toast is shown.
        Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

    final Audio277464 outer;

    Audio277464$19(Audio277464 audio277464)
    {
        super();
        this.outer = audio277464;
    }
}
