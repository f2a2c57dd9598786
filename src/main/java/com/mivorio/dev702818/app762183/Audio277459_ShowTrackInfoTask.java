/*
 * Runs as a task that removes the getting-track-info dialog, drops the pending request, fills the
 * activity's track info fields from the item alone with the others emptied, refreshes the dialog
 * and then shows it.
 */
package com.mivorio.dev702818.app762183;

/**
 * Used when no metadata is available: only title and description remain, both from the item.
 */
final class Audio277459_ShowTrackInfoTask
implements Runnable
{
    final Audio277459 audio;
    final AudioItem item;

    Audio277459_ShowTrackInfoTask(Audio277459 audio, AudioItem audioItem) {
        this.audio = audio;
        this.item = audioItem;
    }

    @Override
    public final void run() {
        this.audio.removeDialog(Audio277459.GETTING_TRACK_INFO_DIALOG_ID);
        this.audio.clearTrackInfoRequest();
        this.audio.trackInfoTitle = this.item.title;
        this.audio.trackInfoArtist = "";
        this.audio.trackInfoAlbum = "";
        this.audio.trackInfoYear = "";
        this.audio.trackInfoShoutcast = "";
        this.audio.trackInfoDescription = this.item.description;
        this.audio.updateTrackInfoDialog();
        // The flag is raised only after the fields are set and the dialog is refreshed, just
        // before it opens.
        this.audio.showingTrackInfo = true;
        this.audio.showDialog(Audio277459.TRACK_INFO_DIALOG_ID);
    }
}
