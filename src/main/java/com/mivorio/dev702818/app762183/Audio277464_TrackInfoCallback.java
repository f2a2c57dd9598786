/*
 * Receives track metadata for one audio item and fills the outer activity's track info fields from
 * it, taking the title and description from the item itself, then swaps the progress dialog for
 * the track info dialog.
 */
package com.mivorio.dev702818.app762183;

final class Audio277464_TrackInfoCallback
    implements MetadataCallback
{

    @Override
    public final void onMetadataLoaded(TrackInfo trackInfo)
    {
        // Dialog 3 is removed and the finished lookup forgotten before dialog 2 is shown with the
        // new fields.
        outer.removeDialog(Audio277464.DIALOG_GETTING_TRACK_INFO);
        outer.clearTrackInfoRequest();
        outer.trackInfoTitle = item.title;
        // A null result blanks artist, album and year so values from a previous track are not
        // shown; the shoutcast field is cleared in every case.
        if (trackInfo != null)
        {
            outer.trackInfoArtist = trackInfo.artist;
            outer.trackInfoAlbum = trackInfo.album;
            outer.trackInfoYear = trackInfo.year;
        } else
        {
            outer.trackInfoArtist = "";
            outer.trackInfoAlbum = "";
            outer.trackInfoYear = "";
        }
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        outer.updateTrackInfoDialog();
        outer.showingTrackInfo = true;
        outer.showDialog(Audio277464.DIALOG_TRACK_INFO);
    }

    final Audio277464 outer;
    final AudioItem item;

    Audio277464_TrackInfoCallback(Audio277464 audio, AudioItem audioItem)
    {
        super();
        this.outer = audio;
        this.item = audioItem;
    }
}
