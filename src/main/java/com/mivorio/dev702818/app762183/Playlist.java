package com.mivorio.dev702818.app762183;

import android.content.Context;
import android.content.res.Resources;
import android.util.Log;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * An ordered list of tracks with a current index, a repeat mode and a shuffle order. Its id is
 * the name the page gives it, such as "Audio277459/playlist_762183_702818_277459"; the part
 * before the last '/' is the asset folder of its asset tracks.
 */
public class Playlist {

    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

    public enum PlaylistSource { AUTOMATIC }

    /** Why the playlist moves on: a user's skip, or the end of the current track. */
    public enum AdvanceReason { MANUAL, TRACK_COMPLETED }

    private static final String[] DETAILS = {"author", "imageUrl", "description", "link", "category", "language",
            "created", "updated", "count"};

    String id;
    String title;
    String folder;
    String author, imageUrl, description, link, category, language, created, updated, count;
    RepeatMode repeatMode = RepeatMode.OFF;
    ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    AudioService.PlaybackState playbackState = AudioService.PlaybackState.Stopped;

    private final List<AudioItem> items;
    private final List<Integer> shuffleOrder = new ArrayList<Integer>();
    private int currentIndex = -1;

    Playlist(String id, String title, List<AudioItem> items) {
        this.id = id;
        this.title = title;
        this.items = new ArrayList<AudioItem>(items);
        int slash = id == null ? -1 : id.lastIndexOf('/');
        folder = slash < 0 ? "" : id.substring(0, slash);
        for (int i = 0; i < this.items.size(); i++) {
            shuffleOrder.add(i);
        }
    }

    /** Logs the playlist handling step that is about to run. */
    static void logState() {
        Log.d("Playlist", "Comparing the service's playlist with the page's");
    }

    /**
     * A playlist is expanded by its manager when one of its tracks is not a bundled asset; an
     * asset-only playlist is built at once. The arrays are read in parallel.
     */
    static boolean isExpandable(Context context, int typesArrayId, int filesArrayId) {
        Resources resources = context.getResources();
        String[] types = resources.getStringArray(typesArrayId);
        String[] files = resources.getStringArray(filesArrayId);
        for (int i = 0; i < types.length && i < files.length; i++) {
            if (AudioItem.TrackType.fromName(types[i]) != AudioItem.TrackType.ASSET) {
                return true;
            }
        }
        return false;
    }

    public int size() {
        return items.size();
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < items.size();
    }

    /** Null for an index outside the playlist. */
    public AudioItem getItem(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    public String getItemUri(int index) {
        AudioItem item = getItem(index);
        return item != null ? item.uri : null;
    }

    public int getCurrentIndex() {
        return currentIndex;
    }

    public void setCurrentIndex(int index) {
        currentIndex = index;
    }

    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    public boolean isCurrentTrack(int index) {
        return index != -1 && index == currentIndex;
    }

    public int indexOf(AudioItem item) {
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).isSameAs(item)) {
                return i;
            }
        }
        return -1;
    }

    public int indexOfUri(String uri) {
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).uri.equals(uri)) {
                return i;
            }
        }
        return -1;
    }

    /** The same playlist: the same id, whatever its tracks and order. Null is never the same. */
    public boolean isSame(Playlist other) {
        return other == this || (other != null && id != null && id.equals(other.id));
    }

    /** The same playlist with the same tracks, at the same current track. */
    public boolean matches(Object other) {
        return other instanceof Playlist && isSame((Playlist) other) && sameUris((Playlist) other, false)
                && ((Playlist) other).currentIndex == currentIndex;
    }

    /** The same tracks in the same play order. */
    public boolean hasSameOrder(Playlist other) {
        return other == this || (other != null && sameUris(other, true));
    }

    private boolean sameUris(Playlist other, boolean inPlayOrder) {
        if (other.size() != size()) {
            return false;
        }
        for (int position = 0; position < size(); position++) {
            int index = inPlayOrder ? indexAt(position) : position;
            int otherIndex = inPlayOrder ? other.indexAt(position) : position;
            if (!getItemUri(index).equals(other.getItemUri(otherIndex))) {
                return false;
            }
        }
        return true;
    }

    /** A new random play order that starts with the current track. */
    public void shuffle() {
        Collections.shuffle(shuffleOrder);
        if (currentIndex != -1 && shuffleOrder.remove((Integer) currentIndex)) {
            shuffleOrder.add(0, currentIndex);
        }
    }

    private int indexAt(int position) {
        return shuffleMode == ShuffleMode.SHUFFLE ? shuffleOrder.get(position) : position;
    }

    private int positionOf(int index) {
        return shuffleMode == ShuffleMode.SHUFFLE ? shuffleOrder.indexOf(index) : index;
    }

    /**
     * Moves to the next track in play order. At the end of a track ONE_TRACK stays on it; past
     * the last track only ALL_TRACKS wraps around. Returns false when there is nothing to move to.
     */
    public boolean next(AdvanceReason reason) {
        if (items.isEmpty()) {
            return false;
        }
        if (reason == AdvanceReason.TRACK_COMPLETED && repeatMode == RepeatMode.ONE_TRACK && isValidIndex(currentIndex)) {
            return true;
        }
        int position = isValidIndex(currentIndex) ? positionOf(currentIndex) + 1 : 0;
        if (position >= items.size()) {
            if (repeatMode != RepeatMode.ALL_TRACKS) {
                return false;
            }
            position = 0;
        }
        currentIndex = indexAt(position);
        return true;
    }

    /** Moves to the previous track in play order; before the first only ALL_TRACKS wraps around. */
    public boolean previous() {
        if (items.isEmpty()) {
            return false;
        }
        int position = isValidIndex(currentIndex) ? positionOf(currentIndex) - 1 : 0;
        if (position < 0) {
            if (repeatMode != RepeatMode.ALL_TRACKS) {
                return false;
            }
            position = items.size() - 1;
        }
        currentIndex = indexAt(position);
        return true;
    }

    private String[] details() {
        return new String[]{author, imageUrl, description, link, category, language, created, updated, count};
    }

    private void setDetails(String[] values) {
        author = values[0];
        imageUrl = values[1];
        description = values[2];
        link = values[3];
        category = values[4];
        language = values[5];
        created = values[6];
        updated = values[7];
        count = values[8];
    }

    /**
     * Builds a playlist from the parallel track arrays (files, titles, descriptions, types). A row
     * whose type is not a TrackType name is left out. Expansion may be cancelled from another thread.
     */
    static class PlaylistExpander {
        private enum ExpandState { PENDING, RUNNING, DONE, CANCELLED }

        String name;
        String title;
        String author, imageUrl, description, link, category, language, created, updated, count;
        PlaylistSource source;
        ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        RepeatMode repeatMode = RepeatMode.OFF;
        String ownerClassName;

        private final List<AudioItem> tracks = new ArrayList<AudioItem>();
        private ExpandState state = ExpandState.PENDING;

        /** For a page: the page names the playlist before building it. */
        PlaylistExpander(Context context) {
        }

        /** For a manager: the playlist keeps the id and title of the one being expanded. */
        PlaylistExpander(String id, String title) {
            this.name = id;
            this.title = title;
        }

        PlaylistExpander addTracks(Context context, int filesArrayId, int titlesArrayId, int descriptionsArrayId, int typesArrayId) {
            Resources resources = context.getResources();
            return expand(resources.getStringArray(filesArrayId), resources.getStringArray(titlesArrayId),
                    resources.getStringArray(descriptionsArrayId), resources.getStringArray(typesArrayId));
        }

        PlaylistExpander expand(String[] files, String[] titles, String[] descriptions, String[] types) {
            if (!moveState(ExpandState.PENDING, ExpandState.RUNNING)) {
                return this;
            }
            int count = Math.min(Math.min(files.length, titles.length), Math.min(descriptions.length, types.length));
            for (int i = 0; i < count && !isCancelled(); i++) {
                AudioItem.TrackType type = AudioItem.TrackType.fromName(types[i]);
                if (type != null) {
                    tracks.add(new AudioItem(files[i], titles[i], descriptions[i], type));
                }
            }
            moveState(ExpandState.RUNNING, ExpandState.DONE);
            return this;
        }

        Playlist build() {
            Playlist playlist = new Playlist(name, title != null ? title : name, tracks);
            playlist.setDetails(new String[]{author, imageUrl, description, link, category, language, created, updated, count});
            playlist.repeatMode = repeatMode;
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
            return playlist;
        }

        private synchronized boolean moveState(ExpandState from, ExpandState to) {
            if (state != from) {
                return false;
            }
            state = to;
            return true;
        }

        synchronized boolean isPending() {
            return state == ExpandState.PENDING;
        }

        synchronized boolean isRunning() {
            return state == ExpandState.RUNNING;
        }

        synchronized boolean isCancelled() {
            return state == ExpandState.CANCELLED;
        }

        synchronized void cancel() {
            if (state != ExpandState.DONE) {
                state = ExpandState.CANCELLED;
            }
        }
    }

    /**
     * A playlist saved as JSON in the app's files, with the time it was saved. Loading may be
     * cancelled from another thread by setting state to CANCELLED.
     */
    static class PlaylistFile {
        enum LoadState { PENDING, RUNNING, DONE, FAILED, CANCELLED }

        volatile LoadState state = LoadState.PENDING;
        /** When the file was saved, in milliseconds since the epoch. */
        long timestamp;

        private Playlist playlist;
        private JSONObject json;

        PlaylistFile() {
        }

        PlaylistFile(Playlist playlist) {
            this.playlist = playlist;
        }

        boolean isPending() {
            return state == LoadState.PENDING;
        }

        boolean isRunning() {
            return state == LoadState.RUNNING;
        }

        boolean isCancelled() {
            return state == LoadState.CANCELLED;
        }

        boolean isFailed() {
            return state == LoadState.FAILED;
        }

        private synchronized boolean start() {
            if (state == LoadState.CANCELLED) {
                return false;
            }
            state = LoadState.RUNNING;
            return true;
        }

        private synchronized void finish(LoadState result) {
            if (state == LoadState.RUNNING) {
                state = result;
            }
        }

        /** Reads the file; a missing file throws FileNotFoundException, unreadable content marks it failed and throws. */
        void load(Context context, String filename) throws IOException {
            if (!start()) {
                return;
            }
            InputStream in = context.openFileInput(filename);
            ByteArrayOutputStream content = new ByteArrayOutputStream();
            try {
                byte[] buffer = new byte[8192];
                int read;
                while (!isCancelled() && (read = in.read(buffer)) != -1) {
                    content.write(buffer, 0, read);
                }
            } finally {
                in.close();
            }
            try {
                json = new JSONObject(content.toString("UTF-8"));
                timestamp = json.getLong("timestamp");
                finish(LoadState.DONE);
            } catch (JSONException e) {
                finish(LoadState.FAILED);
                throw new IOException("Unreadable playlist file", e);
            }
        }

        Playlist readPlaylist(Context context) throws IOException {
            try {
                JSONArray array = json.getJSONArray("items");
                List<AudioItem> items = new ArrayList<AudioItem>();
                for (int i = 0; i < array.length(); i++) {
                    JSONObject item = array.getJSONObject(i);
                    AudioItem audioItem = new AudioItem(item.getString("uri"), item.optString("title", null),
                            item.optString("description", null), AudioItem.TrackType.valueOf(item.getString("type")));
                    audioItem.artist = item.optString("artist", null);
                    audioItem.album = item.optString("album", null);
                    audioItem.year = item.optString("year", null);
                    items.add(audioItem);
                }
                Playlist result = new Playlist(json.optString("id", null), json.optString("title", null), items);
                String[] details = new String[DETAILS.length];
                for (int i = 0; i < DETAILS.length; i++) {
                    details[i] = json.optString(DETAILS[i], null);
                }
                result.setDetails(details);
                return result;
            } catch (JSONException | IllegalArgumentException e) {
                throw new IOException("Unreadable playlist file", e);
            }
        }

        void save(Context context, String filename) throws IOException {
            start();
            try {
                JSONObject out = new JSONObject();
                timestamp = System.currentTimeMillis();
                out.put("timestamp", timestamp).put("id", playlist.id).put("title", playlist.title);
                String[] details = playlist.details();
                for (int i = 0; i < DETAILS.length; i++) {
                    out.put(DETAILS[i], details[i]);
                }
                JSONArray array = new JSONArray();
                for (AudioItem item : playlist.items) {
                    array.put(new JSONObject().put("uri", item.uri).put("title", item.title)
                            .put("description", item.description).put("type", item.type.name())
                            .put("artist", item.artist).put("album", item.album).put("year", item.year));
                }
                out.put("items", array);
                OutputStream stream = context.openFileOutput(filename, Context.MODE_PRIVATE);
                try {
                    stream.write(out.toString().getBytes("UTF-8"));
                } finally {
                    stream.close();
                }
                finish(LoadState.DONE);
            } catch (JSONException e) {
                finish(LoadState.FAILED);
                throw new IOException("Unwritable playlist", e);
            }
        }
    }
}
