/*
 * Runs as a task that closes the getting-track-info dialog, clears the pending request, writes the
 * item's title and description into the activity's track info fields with the rest blanked, then
 * opens the track info dialog.
 */
package com.mivorio.dev702818.app762183;

/**
 * Used when no metadata is available: only title and description remain, taken from the item.
 */
final class Audio277458_ShowTrackInfoTask
implements Runnable
{
    final Audio277458 audio;
    final AudioItem item;

    Audio277458_ShowTrackInfoTask(Audio277458 audio, AudioItem audioItem) {
        this.audio = audio;
        this.item = audioItem;
    }

    @Override
    public final void run() {
        this.audio.removeDialog(Audio277458.GETTING_TRACK_INFO_DIALOG_ID);
        this.audio.clearTrackInfoRequest();
        this.audio.trackInfoTitle = this.item.title;
        this.audio.trackInfoArtist = "";
        this.audio.trackInfoAlbum = "";
        this.audio.trackInfoYear = "";
        this.audio.trackInfoShoutcast = "";
        this.audio.trackInfoDescription = this.item.description;
        // Every field is assigned before this refresh, so it sees none of an earlier track's
        // values.
        this.audio.updateTrackInfoDialog();
        this.audio.showingTrackInfo = true;
        this.audio.showDialog(Audio277458.TRACK_INFO_DIALOG_ID);
    }
}
