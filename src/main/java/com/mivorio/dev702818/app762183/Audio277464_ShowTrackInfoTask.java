/*
 * Runnable that closes the progress dialog, drops the pending lookup and fills the outer screen's
 * track info fields from the item alone, then opens the info dialog.
 */
package com.mivorio.dev702818.app762183;

/**
 * Fallback that shows the info dialog with only the item's title and description.
 */
final class Audio277464_ShowTrackInfoTask
    implements Runnable
{

    @Override
    public final void run()
    {
        outer.removeDialog(Audio277464.DIALOG_GETTING_TRACK_INFO);
        outer.clearTrackInfoRequest();
        outer.trackInfoTitle = item.title;
        // Artist, album, year and shoutcast are blanked, so nothing from an earlier track remains
        // in these fields.
        outer.trackInfoArtist = "";
        outer.trackInfoAlbum = "";
        outer.trackInfoYear = "";
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        outer.updateTrackInfoDialog();
        outer.showingTrackInfo = true;
        outer.showDialog(Audio277464.DIALOG_TRACK_INFO);
    }

    final Audio277464 outer;
    final AudioItem item;

    Audio277464_ShowTrackInfoTask(Audio277464 audio, AudioItem audioItem)
    {
        super();
        this.outer = audio;
        this.item = audioItem;
    }
}
