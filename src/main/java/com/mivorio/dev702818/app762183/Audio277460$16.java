package com.mivorio.dev702818.app762183;

/**
 * Forwards loaded track info for one item to its Audio277460.
 */
final class Audio277460$16
  implements MetadataFetchTask.LoadListener
{
  final Audio277460 this$0;
  final AudioItem val$item;

  Audio277460$16(Audio277460 paramAudio277460, AudioItem paramAudioItem)
  {
    this.this$0 = paramAudio277460;
    this.val$item = paramAudioItem;
  }

  @Override
  public final void onTrackInfoLoaded(LoadedTrack paramTrackInfo)
  {
    this.this$0.showTrackInfo(this.val$item, paramTrackInfo);
  }

  @Override
  public final void onError(String paramString, int paramInt)
  {
    // Only codes -1 and -3 keep the text in lastBadHtml. Code -2 and all other codes are ignored.
    switch (paramInt)
    {
    case -2:
    default:
      return;
    case -1:
    case -3:
    }
    this.this$0.lastBadHtml = paramString;
  }
}
