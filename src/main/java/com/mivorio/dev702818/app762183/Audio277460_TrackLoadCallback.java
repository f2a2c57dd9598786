/*
 * Stream-status listener that hands each status, with its item, to showTrackInfo, including the
 * empty status the fetch task sends after an error.
 */
package com.mivorio.dev702818.app762183;

final class Audio277460_TrackLoadCallback
  implements MetadataFetchTask.LoadListener
{
  final Audio277460 audio;
  final AudioItem item;

  Audio277460_TrackLoadCallback(Audio277460 audio, AudioItem audioItem)
  {
    this.audio = audio;
    this.item = audioItem;
  }

  @Override
  public final void onTrackInfoLoaded(LoadedTrack track)
  {
    this.audio.showTrackInfo(this.item, track);
  }

  @Override
  public final void onError(String url, int errorType)
  {
    // Unreadable (-1) and bad-status (-3) errors record the url in lastBadHtml; HTTP errors (-2)
    // and any other code return without recording it.
    switch (errorType)
    {
    case -2:
    default:
      return;
    case -1:
    case -3:
    }
    this.audio.lastBadHtml = url;
  }
}
