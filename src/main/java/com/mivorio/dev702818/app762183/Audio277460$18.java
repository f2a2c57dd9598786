package com.mivorio.dev702818.app762183;

final class Audio277460$18
  implements Runnable
{
  final Audio277460 this$0;
  final AudioItem val$item;

  Audio277460$18(Audio277460 paramAudio277460, AudioItem paramAudioItem)
  {
    this.this$0 = paramAudio277460;
    this.val$item = paramAudioItem;
  }

  @Override
  public final void run()
  {
    // This is the same display as the metadata callback, but artist, album and year are always
    // blank.
    this.this$0.removeDialog(3);
    this.this$0.clearTrackInfoRequest();
    this.this$0.trackInfoTitle = this.val$item.title;
    this.this$0.trackInfoArtist = "";
    this.this$0.trackInfoAlbum = "";
    this.this$0.trackInfoYear = "";
    this.this$0.trackInfoShoutcast = "";
    this.this$0.trackInfoDescription = this.val$item.description;
    this.this$0.updateTrackInfoDialog();
    this.this$0.showingTrackInfo = true;
    // Dialog 2 opens only after every trackInfo field has been reset for this item.
    this.this$0.showDialog(2);
  }
}
