package com.mivorio.dev702818.app762183;

import android.widget.Toast;

final class Audio277460$19
  implements Runnable
{
  final Audio277460 this$0;

  Audio277460$19(Audio277460 paramAudio277460)
  {
    this.this$0 = paramAudio277460;
  }

  @Override
  public final void run()
  {
    // Dialog 3 is dismissed, then a toast is shown. No trackInfo field changes and dialog 2 is not
    // shown.
    this.this$0.removeDialog(3);
    Toast.makeText(this.this$0, R.string.unable_to_get_track_info, 1).show();
  }
}
