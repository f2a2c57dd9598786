package com.mivorio.dev702818.app762183;

/**
 * Fallback that shows the info dialog with only the item's title and description.
 */
final class Audio277464$18
    implements Runnable
{

    @Override
    public final void run()
    {
        outer.removeDialog(3);
        outer.clearTrackInfoRequest();
        outer.trackInfoTitle = item.title;
        outer.trackInfoArtist = "";
        outer.trackInfoAlbum = "";
        outer.trackInfoYear = "";
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        outer.updateTrackInfoDialog();
        outer.showingTrackInfo = true;
        outer.showDialog(2);
    }

    final Audio277464 outer;
    final AudioItem item;

    Audio277464$18(Audio277464 audio277464, AudioItem audioitem)
    {
        super();
        this.outer = audio277464;
        this.item = audioitem;
    }
}
