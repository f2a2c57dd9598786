/*
 * Handles loaded metadata by dismissing the progress dialog and clearing the pending request. It
 * then fills the owner's fields from the item's title and description and from the track info's
 * artist, album and year, and refreshes and shows the track-info dialog.
 */
package com.mivorio.dev702818.app762183;

final class TrackInfoCallback implements MetadataCallback {
    final Audio277462 owner;
    final AudioItem item;

    TrackInfoCallback(Audio277462 callbackOwner, AudioItem audioItem) {
        owner = callbackOwner;
        item = audioItem;
    }

    @Override
    public final void onMetadataLoaded(TrackInfo trackInfo) {
        owner.removeDialog(Audio277462.DIALOG_GET_TRACK_INFO);

        owner.clearTrackInfoRequest();
        owner.trackInfoTitle = item.title;
        // A null TrackInfo still opens the dialog, with empty artist, album and year.
        if (trackInfo != null) {
            owner.trackInfoArtist = trackInfo.artist;
            owner.trackInfoAlbum = trackInfo.album;
            owner.trackInfoYear = trackInfo.year;
        }
        else {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.updateTrackInfoDialog();
        owner.showingTrackInfo = true;
        owner.showDialog(Audio277462.DIALOG_TRACK_INFO);
    }
}
