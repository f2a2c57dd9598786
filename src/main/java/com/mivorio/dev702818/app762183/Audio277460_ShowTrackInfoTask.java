/*
 * Runnable that replaces the getting-track-info dialog with the track-info dialog for one item,
 * using only the item's title and description and blanking artist, album, year and the shoutcast
 * field.
 */
package com.mivorio.dev702818.app762183;

final class Audio277460_ShowTrackInfoTask
  implements Runnable
{
  final Audio277460 audio;
  final AudioItem item;

  Audio277460_ShowTrackInfoTask(Audio277460 audio, AudioItem audioItem)
  {
    this.audio = audio;
    this.item = audioItem;
  }

  @Override
  public final void run()
  {
    this.audio.removeDialog(Audio277460.DIALOG_GETTING_TRACK_INFO);
    this.audio.clearTrackInfoRequest();
    this.audio.trackInfoTitle = this.item.title;
    // The blanks overwrite the page's shared fields, so no tags from an earlier item carry over.
    this.audio.trackInfoArtist = "";
    this.audio.trackInfoAlbum = "";
    this.audio.trackInfoYear = "";
    this.audio.trackInfoShoutcast = "";
    this.audio.trackInfoDescription = this.item.description;
    this.audio.updateTrackInfoDialog();
    this.audio.showingTrackInfo = true;
    this.audio.showDialog(Audio277460.DIALOG_TRACK_INFO);
  }
}
