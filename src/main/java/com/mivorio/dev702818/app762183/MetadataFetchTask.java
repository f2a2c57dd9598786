package com.mivorio.dev702818.app762183;

import android.os.AsyncTask;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Reads a live stream's status from its server's status page (the stream address followed by
 * "/7.html"), whose body is one line: current listeners, stream status, peak listeners, max
 * listeners, unique listeners, bitrate and song title.
 */
public final class MetadataFetchTask extends AsyncTask<String, Void, LoadedTrack> implements Loadable {

    /** The page could not be reached or read. */
    static final int ERROR_UNREADABLE = -1;
    /** The server answered with an HTTP error. */
    static final int ERROR_HTTP = -2;
    /** The page is not a status line. */
    static final int ERROR_BAD_STATUS = -3;

    /**
     * Receives the status, or an error with the stream address followed by the empty status.
     */
    public interface LoadListener {
        void onTrackInfoLoaded(LoadedTrack track);

        void onError(String url, int errorType);
    }

    private LoadListener listener;
    private String url;
    private int error;

    public MetadataFetchTask(LoadListener listener) {
        this.listener = listener;
    }

    @Override
    protected LoadedTrack doInBackground(String... params) {
        url = params[0];
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(url.endsWith("/") ? url + "7.html" : url + "/7.html").openConnection();
            // Status pages answer browsers only.
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            try {
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    error = ERROR_HTTP;
                    return null;
                }
                InputStream in = connection.getInputStream();
                ByteArrayOutputStream body = new ByteArrayOutputStream();
                byte[] buffer = new byte[1024];
                int read;
                while ((read = in.read(buffer)) != -1) {
                    body.write(buffer, 0, read);
                }
                String[] fields = body.toString("UTF-8").replaceAll("<[^>]*>", "").trim().split(",", 7);
                if (fields.length < 7) {
                    error = ERROR_BAD_STATUS;
                    return null;
                }
                return new LoadedTrack(Integer.parseInt(fields[0].trim()), Integer.parseInt(fields[1].trim()),
                        Integer.parseInt(fields[2].trim()), Integer.parseInt(fields[3].trim()),
                        Integer.parseInt(fields[4].trim()), Integer.parseInt(fields[5].trim()), fields[6].trim());
            } finally {
                connection.disconnect();
            }
        } catch (NumberFormatException e) {
            error = ERROR_BAD_STATUS;
        } catch (IOException e) {
            error = ERROR_UNREADABLE;
        }
        return null;
    }

    @Override
    protected void onPostExecute(LoadedTrack track) {
        if (!isCancelled() && listener != null) {
            if (track == null) {
                listener.onError(url, error);
                track = LoadedTrack.empty();
            }
            listener.onTrackInfoLoaded(track);
        }
    }

    @Override
    protected void onCancelled() {
        listener = null;
    }
}
