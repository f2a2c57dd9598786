/*
 * Listens to a metadata fetch. A loaded track is passed together with the stored audio item to the
 * owner's showTrackInfo. An error changes nothing except, for two codes, the owner's lastBadHtml.
 */
package com.mivorio.dev702818.app762183;

final class TrackLoadCallback implements MetadataFetchTask.LoadListener {
    final Audio277462 owner;
    final AudioItem item;

    TrackLoadCallback(Audio277462 callbackOwner, AudioItem audioItem) {
        owner = callbackOwner;
        item = audioItem;
    }

    @Override
    public final void onTrackInfoLoaded(LoadedTrack track) {
        owner.showTrackInfo(item, track);
    }

    @Override
    public final void onError(String url, int error) {
        // Only codes -3 and -1 record the url in owner.lastBadHtml; all other codes are ignored.
        switch (error) {
        case -3:
        case -1:
            owner.lastBadHtml = url;
            break;
        default:
            break;
        }
    }
}
