/*
 * Reads the tags on a background thread with MediaMetadataRetriever and hands the result to a
 * MetadataCallback on the main thread. Cancelling drops the callback, so a cancelled read delivers
 * nothing.
 */
package com.mivorio.dev702818.app762183;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

import java.io.IOException;
import java.util.HashMap;

/**
 * Reads the tags of a remote audio file from its address. A file that cannot be read gives
 * TrackInfo.empty().
 */
public final class StreamInfoTask extends AsyncTask<String, Void, TrackInfo> implements Loadable {

    private MetadataCallback listener;

    public StreamInfoTask(MetadataCallback listener) {
        this.listener = listener;
    }

    @Override
    protected TrackInfo doInBackground(String... params) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // The address goes in with an empty header map; a source that cannot be opened throws
            // here and falls to the catch.
            retriever.setDataSource(params[0], new HashMap<String, String>());
            String artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
            return new TrackInfo.Builder()
                    .setTitle(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE))
                    .setArtist(artist != null ? artist : retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUMARTIST))
                    .setAlbum(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM))
                    .setYear(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR))
                    .setDuration(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION))
                    .setGenre(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_GENRE))
                    .build();
        } catch (RuntimeException e) {
            return TrackInfo.empty();
        } finally {
            try {
                // Runs after both a read and a failure, so the retriever is freed either way.
                retriever.release();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    protected void onPostExecute(TrackInfo track) {
        // Checked again here because cancellation can arrive after the background work has already
        // finished.
        if (!isCancelled() && listener != null) {
            listener.onMetadataLoaded(track);
        }
    }

    @Override
    protected void onCancelled() {
        listener = null;
    }
}
