/*
 * When metadata arrives for one item, fills the owning Audio277459's track-info fields and
 * replaces the "getting track info" dialog with the track info dialog. Title and description
 * always come from the item. Artist, album and year come from the metadata, or are blanked when it
 * is null, and the shoutcast field is always cleared.
 */
package com.mivorio.dev702818.app762183;

final class Audio277459_TrackInfoCallback
implements MetadataCallback
{
    final Audio277459 audio;
    final AudioItem item;

    Audio277459_TrackInfoCallback(Audio277459 audio, AudioItem audioItem) {
        this.audio = audio;
        this.item = audioItem;
    }

    @Override
    public final void onMetadataLoaded(TrackInfo trackMetadata) {
        this.audio.removeDialog(Audio277459.GETTING_TRACK_INFO_DIALOG_ID);
        this.audio.clearTrackInfoRequest();
        this.audio.trackInfoTitle = this.item.title;
        // Without metadata the fields are set to empty strings, so the dialog never shows values
        // from an earlier track.
        if (trackMetadata != null) {
            this.audio.trackInfoArtist = trackMetadata.artist;
            this.audio.trackInfoAlbum = trackMetadata.album;
            this.audio.trackInfoYear = trackMetadata.year;
        } else {
            this.audio.trackInfoYear = "";
            this.audio.trackInfoAlbum = "";
            this.audio.trackInfoArtist = "";
        }
        this.audio.trackInfoShoutcast = "";
        this.audio.trackInfoDescription = this.item.description;
        // The dialog contents are refreshed before showDialog, so it opens with this item's
        // values.
        this.audio.updateTrackInfoDialog();
        this.audio.showingTrackInfo = true;
        this.audio.showDialog(Audio277459.TRACK_INFO_DIALOG_ID);
    }
}
