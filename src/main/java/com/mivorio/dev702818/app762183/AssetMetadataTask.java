/*
 * Reads tag metadata from an asset file descriptor on a background thread and hands the resulting
 * TrackInfo to a MetadataCallback on the UI thread. doInBackground builds the track and
 * onPostExecute delivers it. Cancellation clears the listener, so a cancelled task never reports.
 */
package com.mivorio.dev702818.app762183;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

import java.io.IOException;

/**
 * Asynchronous background task for loading the metadata from an AssetFileDescriptor
 * and creating a TrackInfo object from that metadata.
 */
public final class AssetMetadataTask extends AsyncTask<AssetFileDescriptor, Void, TrackInfo> implements Loadable {

    /**
     * Set to null by onCancelled, and onPostExecute checks for null before calling it.
     */
    private MetadataCallback listener;

    public AssetMetadataTask(MetadataCallback l) {
        this.listener = l;
    }

    @Override
    protected TrackInfo doInBackground(AssetFileDescriptor... params) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        // Only the first descriptor is read. A null one skips straight to the empty track.
        if (params[0] != null) {
            try {
                AssetFileDescriptor afd = params[0];
                // The offset and length limit reading to the asset's byte range inside the
                // underlying file.
                retriever.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
                // Artist falls back to the album artist when the artist tag is missing. Each value
                // is passed on as the raw string the retriever returns, which is null for an
                // absent tag.
                return new TrackInfo.Builder()
                        .setTitle(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE))
                        .setArtist(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST) != null ?
                            retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST) :
                            retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUMARTIST))
                        .setAlbum(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM))
                        .setYear(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR))
                        .setDuration(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION))
                        .setGenre(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_GENRE))
                        .build();
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
            } catch (RuntimeException e) {
                e.printStackTrace();
            } finally {
                // This runs before the try's value is returned, so the retriever is released on
                // success and on a caught failure alike.
                try {
                    retriever.release();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        // Reached when the descriptor is null or reading threw, so callers get an empty track
        // rather than null.
        return TrackInfo.empty();
    }

    @Override
    protected void onPostExecute(TrackInfo track) {
        // The cancellation check guards against delivery if the task was cancelled after the
        // background work finished.
        if (!isCancelled() && listener != null) {
            listener.onMetadataLoaded(track);
        }
    }

    @Override
    protected void onCancelled() {
        this.listener = null;
    }
}
