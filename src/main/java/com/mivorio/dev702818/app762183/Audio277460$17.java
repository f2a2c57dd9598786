package com.mivorio.dev702818.app762183;

final class Audio277460$17
  implements MetadataCallback
{
  final Audio277460 this$0;
  final AudioItem val$item;

  Audio277460$17(Audio277460 paramAudio277460, AudioItem paramAudioItem)
  {
    this.this$0 = paramAudio277460;
    this.val$item = paramAudioItem;
  }

  @Override
  public final void onMetadataLoaded(TrackInfo paramTrackMetadata)
  {
    // Dialog 3 is removed first so it is gone before dialog 2 opens.
    this.this$0.removeDialog(3);
    this.this$0.clearTrackInfoRequest();
    this.this$0.trackInfoTitle = this.val$item.title;
    // With no metadata, artist, album and year are blanked so values from an earlier track never
    // show.
    if (paramTrackMetadata != null)
    {
      this.this$0.trackInfoArtist = paramTrackMetadata.artist;
      this.this$0.trackInfoAlbum = paramTrackMetadata.album;
      this.this$0.trackInfoYear = paramTrackMetadata.year;
    }
    else
    {
      this.this$0.trackInfoArtist = "";
      this.this$0.trackInfoAlbum = "";
      this.this$0.trackInfoYear = "";
    }
    this.this$0.trackInfoShoutcast = "";
    this.this$0.trackInfoDescription = this.val$item.description;
    this.this$0.updateTrackInfoDialog();
    this.this$0.showingTrackInfo = true;
    // All trackInfo fields are set above because dialog 2 is shown only after they are filled in.
    this.this$0.showDialog(2);
  }
}
