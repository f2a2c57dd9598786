/*
 * Relays a finished track fetch for one audio item to the outer activity and records the URL of
 * certain failed fetches.
 */
package com.mivorio.dev702818.app762183;

final class Audio277464_TrackLoadCallback
    implements MetadataFetchTask.LoadListener
{

    @Override
    public final void onTrackInfoLoaded(LoadedTrack track)
    {
        outer.showTrackInfo(item, track);
    }

    @Override
    public final void onError(String url, int errorType)
    {
        switch(errorType)
        {
        // Codes -1 and -3 store the failing URL in lastBadHtml; every other error code is ignored.
        case -1:
        case -3: 
            outer.lastBadHtml = url;
            return;

        default:
            return;
        }
    }

    final Audio277464 outer;
    final AudioItem item;

    Audio277464_TrackLoadCallback(Audio277464 audio, AudioItem audioItem)
    {
        super();
        this.outer = audio;
        this.item = audioItem;
    }
}
