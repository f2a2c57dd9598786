/*
 * Forwards a loaded track for one item to the owning Audio277458's showTrackInfo. On error it
 * saves the message in lastBadHtml only for error types -3 and -1, and drops every other error
 * silently.
 */
package com.mivorio.dev702818.app762183;

final class Audio277458_TrackLoadCallback
implements MetadataFetchTask.LoadListener
{
    final Audio277458 audio;
    final AudioItem item;

    Audio277458_TrackLoadCallback(Audio277458 audio, AudioItem audioItem) {
        this.audio = audio;
        this.item = audioItem;
    }

    @Override
    public final void onTrackInfoLoaded(LoadedTrack trackInfo) {
        // The item captured at construction is passed along, so the display matches the item that
        // started the request.
        this.audio.showTrackInfo(this.item, trackInfo);
    }

    @Override
    public final void onError(String errMessage, int errType) {
        // Only these error types keep the message
        switch (errType) {
            case -3:
            case -1:
                this.audio.lastBadHtml = errMessage;
                break;
            default:
                break;
        }
    }
}
