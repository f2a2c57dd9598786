package com.mivorio.dev702818.app762183;

/**
 * Load callbacks for one track. Success goes to the activity with the item captured at creation.
 * Errors show nothing to the user and only record the message.
 */
final class Audio277459$16
implements MetadataFetchTask.LoadListener
{
    final Audio277459 audio;
    final AudioItem item;

    Audio277459$16(Audio277459 audio2, AudioItem audioItem) {
        this.audio = audio2;
        this.item = audioItem;
    }

    @Override
    public final void onTrackInfoLoaded(LoadedTrack trackInfo) {
        this.audio.showTrackInfo(this.item, trackInfo);
    }

    @Override
    public final void onError(String errMessage, int errType) {
        // Only these error types keep the message
        switch (errType) {
            case -3:
            case -1:
                this.audio.lastBad7Html = errMessage;
                break;
            default:
                break;
        }
    }
}
