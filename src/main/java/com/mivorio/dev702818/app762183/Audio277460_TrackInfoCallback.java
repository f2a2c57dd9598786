/*
 * Metadata callback that swaps the getting-track-info dialog for the track-info dialog, taking the
 * title and description from the item and artist, album and year from the loaded tags.
 */
package com.mivorio.dev702818.app762183;

final class Audio277460_TrackInfoCallback
  implements MetadataCallback
{
  final Audio277460 audio;
  final AudioItem item;

  Audio277460_TrackInfoCallback(Audio277460 audio, AudioItem audioItem)
  {
    this.audio = audio;
    this.item = audioItem;
  }

  @Override
  public final void onMetadataLoaded(TrackInfo trackInfo)
  {
    this.audio.removeDialog(Audio277460.DIALOG_GETTING_TRACK_INFO);
    this.audio.clearTrackInfoRequest();
    this.audio.trackInfoTitle = this.item.title;
    // A null result still opens the dialog, with those three fields blank rather than left holding
    // the previous item's values.
    if (trackInfo != null)
    {
      this.audio.trackInfoArtist = trackInfo.artist;
      this.audio.trackInfoAlbum = trackInfo.album;
      this.audio.trackInfoYear = trackInfo.year;
    }
    else
    {
      this.audio.trackInfoArtist = "";
      this.audio.trackInfoAlbum = "";
      this.audio.trackInfoYear = "";
    }
    this.audio.trackInfoShoutcast = "";
    this.audio.trackInfoDescription = this.item.description;
    this.audio.updateTrackInfoDialog();
    this.audio.showingTrackInfo = true;
    this.audio.showDialog(Audio277460.DIALOG_TRACK_INFO);
  }
}
