/*
 * Runnable that removes the Audio277460 page's getting-track-info dialog and shows a long toast
 * that track info could not be fetched.
 */
package com.mivorio.dev702818.app762183;

import android.widget.Toast;

final class Audio277460_TrackInfoErrorTask
  implements Runnable
{
  final Audio277460 audio;

  Audio277460_TrackInfoErrorTask(Audio277460 audio)
  {
    this.audio = audio;
  }

  @Override
  public final void run()
  {
    this.audio.removeDialog(Audio277460.DIALOG_GETTING_TRACK_INFO);
    Toast.makeText(this.audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
