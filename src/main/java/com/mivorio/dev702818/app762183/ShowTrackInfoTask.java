/*
 * Shows the track-info dialog for an audio item using only its title and description. It dismisses
 * the progress dialog, clears the pending request, blanks artist, album, year and shoutcast, then
 * refreshes and shows the dialog.
 */
package com.mivorio.dev702818.app762183;

final class ShowTrackInfoTask implements Runnable {
    final Audio277462 owner;
    final AudioItem item;

    ShowTrackInfoTask(Audio277462 callbackOwner, AudioItem audioItem) {
        owner = callbackOwner;
        item = audioItem;
    }

    @Override
    public final void run() {
        owner.removeDialog(Audio277462.DIALOG_GET_TRACK_INFO);

        owner.clearTrackInfoRequest();
        owner.trackInfoTitle = item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.updateTrackInfoDialog();

        owner.showingTrackInfo = true;
        owner.showDialog(Audio277462.DIALOG_TRACK_INFO);
    }

}
