package com.mivorio.dev702818.app762183;

/**
 * Track callback bound to one Audio277464 and the AudioItem whose info is shown.
 */
final class Audio277464$16
    implements MetadataFetchTask.LoadListener
{

    @Override
    public final void onTrackInfoLoaded(LoadedTrack loadedtrack)
    {
        outer.showTrackInfo(item, loadedtrack);
    }

    @Override
    public final void onError(String s, int i)
    {
        // Error codes -1 and -3 keep the message in lastBadHtml; all other codes are ignored.
        switch(i)
        {
        case -1:
        case -3: 
            outer.lastBadHtml = s;
            return;

        default:
            return;
        }
    }

    final Audio277464 outer;
    final AudioItem item;

    Audio277464$16(Audio277464 audio277464, AudioItem audioitem)
    {
        super();
        this.outer = audio277464;
        this.item = audioitem;
    }
}
