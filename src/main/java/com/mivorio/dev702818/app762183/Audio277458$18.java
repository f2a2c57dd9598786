package com.mivorio.dev702818.app762183;

/**
 * Used when no metadata is available: only title and description remain, taken from the item. Here
 * access$5300 runs before the fields are set.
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
        Audio277458.access$5100(this.audio);
        Audio277458.access$5300(this.audio);
        this.audio.trackInfoTitle = this.item.title;
        this.audio.trackInfoArtist = "";
        this.audio.trackInfoAlbum = "";
        this.audio.trackInfoYear = "";
        this.audio.trackInfoShoutcast = "";
        this.audio.trackInfoDescription = this.item.description;
        Audio277458.access$4900(this.audio);
        this.audio.showingTrackInfo = true;
        this.audio.showDialog(2);
    }
}
