package com.mivorio.dev702818.app762183;

/**
 * Fills the track info fields from the item and the fetched metadata, then replaces dialog 3 with
 * dialog 2.
 */
final class Audio277459$17
implements TrackInfoListener
{
    final Audio277459 audio;
    final AudioItem item;

    Audio277459$17(Audio277459 audio2, AudioItem audioItem) {
        this.audio = audio2;
        this.item = audioItem;
    }

    @Override
    public final void onTrackMetadata(TrackMetadata trackMetadata) {
        this.audio.removeDialog(3);
        Audio277459.access$5100(this.audio);
        this.audio.trackInfoTitle = this.item.title;
        // Without metadata, artist, album and year are blanked so an earlier track's values do not
        // linger. Title and description always come from the item.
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
        Audio277459.access$4900(this.audio);
        this.audio.showingTrackInfo = true;
        Audio277459.access$5300(this.audio);
        this.audio.showDialog(2);
    }
}
