package com.mivorio.dev702818.app762183;

final class Audio277464$17
    implements MetadataCallback
{

    @Override
    public final void onMetadataLoaded(TrackInfo trackinfo)
    {
        // Dialog 3 is removed and the finished lookup forgotten before dialog 2 is shown with the
        // new fields.
        outer.removeDialog(3);
        outer.clearTrackInfoRequest();
        outer.trackInfoTitle = item.title;
        // Null metadata still shows the dialog, with empty artist, album and year.
        if (trackinfo != null)
        {
            outer.trackInfoArtist = trackinfo.artist;
            outer.trackInfoAlbum = trackinfo.album;
            outer.trackInfoYear = trackinfo.year;
        } else
        {
            outer.trackInfoArtist = "";
            outer.trackInfoAlbum = "";
            outer.trackInfoYear = "";
        }
        // Always empty on this path.
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        outer.updateTrackInfoDialog();
        outer.showingTrackInfo = true;
        outer.showDialog(2);
    }

    final Audio277464 outer;
    final AudioItem item;

    Audio277464$17(Audio277464 audio277464, AudioItem audioitem)
    {
        super();
        this.outer = audio277464;
        this.item = audioitem;
    }
}
