package com.mivorio.dev702818.app762183;

/**
 * Used when no metadata is available: only title and description remain, taken from the item.
 */
final class Audio277458$18
implements Runnable
{
    final Audio277458 audio;
    final AudioItem item;

    Audio277458$18(Audio277458 audio2, AudioItem audioItem) {
        this.audio = audio2;
        this.item = audioItem;
    }

    @Override
    public final void run() {
        this.audio.removeDialog(3);
        this.audio.clearTrackInfoRequest();
        this.audio.trackInfoTitle = this.item.title;
        this.audio.trackInfoArtist = "";
        this.audio.trackInfoAlbum = "";
        this.audio.trackInfoYear = "";
        this.audio.trackInfoShoutcast = "";
        this.audio.trackInfoDescription = this.item.description;
        this.audio.updateTrackInfoDialog();
        this.audio.showingTrackInfo = true;
        this.audio.showDialog(2);
    }
}
