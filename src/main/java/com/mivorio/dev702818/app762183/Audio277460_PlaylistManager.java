/*
 * Runs playlist load, expand and save requests as an IntentService, handling queued intents one at
 * a time on a worker thread and reporting each outcome as a broadcast. onHandleIntent dispatches
 * on the intent action. Loading goes through loadPlaylist, which checks the file's age. Expanding
 * builds a new playlist from four string-array resources and can then chain into savePlaylist.
 * Every step records a PlaylistStatus through setStatus, which keeps it in the instance field and
 * in SharedPreferences so other components can poll it with getStatus and the is* helpers. A
 * cancel intent is caught in onStartCommand on the main thread and flags the loader and expander
 * that the worker thread is using.
 */
package com.mivorio.dev702818.app762183;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio277460_PlaylistManager extends IntentService {
    /**
     * Static, so the playlist outlives any one service instance; it is replaced only after a load
     * or expand that was not cancelled, or through setCurrentPlaylist.
     */
    private static Playlist            currentPlaylist;
    /**
     * Holds the file helper for the latest load or save; volatile because onStartCommand and
     * onDestroy read it on the main thread while the worker thread replaces it.
     */
    private volatile Playlist.PlaylistFile   loader;
    /**
     * Set only by an expand request and kept so a cancel intent or onDestroy can stop an expansion
     * that is still running.
     */
    private volatile Playlist.PlaylistExpander    expander;
    /**
     * Mirrors the value last passed to setStatus; broadcastError and the NOT_LOADED broadcast take
     * their status extra from here.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set by a cancel intent; while true, a load ends with CANCELLED_LOADING and an expand with
     * CANCELLED_EXPANDING instead of a result broadcast.
     */
    private volatile boolean cancelled;

    public Audio277460_PlaylistManager() {
        super("Audio277460_PlaylistManager");
    }

    /**
     * Get the currently loaded playlist. May be null.
     */
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Set the current playlist. Does not save it to a file.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Check the last known status of the PlaylistManager Service.
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
        PlaylistStatus theStatus = PlaylistStatus.UNKNOWN;
        // Same preferences file and key that setStatus writes, so with nothing stored yet the
        // result stays UNKNOWN; valueOf throws IllegalArgumentException if the stored text names
        // no PlaylistStatus constant.
        SharedPreferences prefs = context.getSharedPreferences("com.mivorio.dev702818.app762183.Audio277460.PlaylistManager", MODE_PRIVATE);
        if (prefs != null && prefs.contains(STATUS_KEY))
            theStatus = PlaylistStatus.valueOf(prefs.getString(STATUS_KEY, PlaylistStatus.UNKNOWN.name()));
        return theStatus;
    }

    /**
     * Check whether the PlaylistManager is currently loading a playlist.
     */
    static boolean isLoading(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        // EXPANDING also satisfies isSaving, so while an expand runs both checks return true.
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * Check whether the PlaylistManager is currently saving the playlist.
     */
    static boolean isSaving(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * Check whether the PlaylistManager is currently expanding the playlist.
     */
    static boolean isExpanding(ContextWrapper context) {
        return getStatus(context) == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        // A load that is pending or running is marked cancelled unless the status is SAVING, and
        // any unfinished expansion is cancelled as well.
        if (status != PlaylistStatus.SAVING && loader != null) {
            if (loader.isPending() || loader.isRunning()) {
                loader.state = Playlist.PlaylistFile.LoadState.CANCELLED;
            }
        }
        if (expander != null) {
            if (expander.isPending() || expander.isRunning())
                expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread before the intent is queued, so a cancel takes effect while
        // onHandleIntent is still busy with an earlier request.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            // set the cancelled flag so that no results are broadcast
            cancelled = true;
            // cancel any playlist loading/saving actions
            if (loader != null) {
                loader.state = Playlist.PlaylistFile.LoadState.CANCELLED;
            }
            // cancel any playlist expanding actions
            if (expander != null) {
                expander.cancel();
            }
            stopSelf();
        }
        // Every intent, the cancel one included, is still passed on to be queued; onHandleIntent
        // does nothing for the cancel action.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // A missing max-age extra defaults to 86400000 ms, that is 24 hours; zero or a
                // negative value turns the age check off in loadPlaylist.
                long max_age = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L /*24 hours*/);
                // A null or empty filename skips loading and reports ERROR_LOADING; a null name
                // adds no filename extra to the error broadcast.
                if (filename != null && !"".equals(filename)) {
                    // A null result sends PLAYLIST_NOT_LOADED with the status loadPlaylist left
                    // behind, such as NOT_FOUND, STALE or ERROR_LOADING.
                    Playlist playlist = loadPlaylist(filename, max_age);
                    // Don't broadcast the result of the operation if it was cancelled
                    if (!cancelled && (loader == null || !loader.isCancelled()) && (expander == null || !expander.isCancelled())) {
                        if (playlist != null) {
                            if (playlist != null) {
                                // playlist loaded successfully
                                Intent broadcast = new Intent();
                                broadcast.setAction(ACTION_PLAYLIST_LOADED);
                                broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                                setCurrentPlaylist(playlist);
                                broadcast.putExtra(EXTRA_FILENAME, filename);
                                sendBroadcast(broadcast);
                            }
                        }
                        else {
                            // couldn't load the playlist
                            Intent broadcast = new Intent();
                            broadcast.setAction(ACTION_PLAYLIST_NOT_LOADED);
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            broadcast.putExtra(EXTRA_STATUS, status.name());
                            broadcast.putExtra(EXTRA_FILENAME, filename);
                            sendBroadcast(broadcast);
                        }
                    }
                    else {
                        // Cancellation by the flag, the loader or the expander wins even when a
                        // playlist was read, so a cancelled load never replaces the current
                        // playlist.
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                }
                else {
                    // Bad filename
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            }
            else if (ACTION_EXPAND.equals(action)) {
                // Expand the playlist
                setStatus(PlaylistStatus.EXPANDING);
                final Playlist playlist = getCurrentPlaylist();
                final String playlistId;
                Playlist expandedPlaylist = null;
                if (playlist != null) {
                    playlistId = playlist.id;
                    // Each extra names a string-array resource id and defaults to 0, so callers
                    // must supply all four for getStringArray to find the arrays.
                    final int filesRes = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesRes = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descsRes = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesRes = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // Example: with no filename extra, !"".equals(null) is true, so save follows
                    // the flag alone, and savePlaylist then rejects the null name with
                    // ERROR_SAVING.
                    final boolean save = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    // Don't broadcast the result of the operation if it was cancelled or there was an unknown source playlist
                    if (!cancelled) {
                        if (playlist != null) {
                            Resources resources = getResources();
                            if (resources != null) {
                                // Stored in the field before expanding so a cancel on the main
                                // thread can reach it; it starts from the source playlist's id and
                                // title, and the lines below copy description, link, image and
                                // author.
                                expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
                                if (expander != null) {
                                    String[] files = resources.getStringArray(filesRes);
                                    String[] titles = resources.getStringArray(titlesRes);
                                    String[] descs = resources.getStringArray(descsRes);
                                    String[] types = resources.getStringArray(trackTypesRes);
                                    expander.description = playlist.description;
                                    expander.link = playlist.link;
                                    expander.imageUrl = playlist.imageUrl;
                                    expander.author = playlist.author;
                                    // Expansion runs on this worker thread; the built playlist
                                    // replaces the current one only if the checks below find no
                                    // cancel.
                                    expandedPlaylist = expander.expand(files, titles, descs, types).build();
                                }
                            }
                        }
                    }
                    else {
                        // Returning here keeps a cancel raised before expansion from producing any
                        // EXPANDED or save outcome.
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                        return;
                    }
                    // A cancel that arrives during expand() is checked first, so a built playlist
                    // is dropped and the current one is kept.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                    else if (expandedPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        if (expandedPlaylist != null) {
                            // playlist expanded successfully
                            Intent broadcast = new Intent();
                            broadcast.setAction(ACTION_PLAYLIST_EXPANDED);
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            setCurrentPlaylist(expandedPlaylist);
                            broadcast.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                            sendBroadcast(broadcast);
                        }
                        // The save runs after the EXPANDED broadcast, so listeners get
                        // PLAYLIST_EXPANDED first and then PLAYLIST_SAVED or an error.
                        if (save) {
                            savePlaylist(expandedPlaylist, filename);
                        }
                    }
                    else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                }
                else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            }
            else if (ACTION_SAVE.equals(action)) {
                // Save the playlist
                setStatus(PlaylistStatus.SAVING);
                // A null current playlist or a bad filename makes savePlaylist report
                // ERROR_SAVING.
                savePlaylist(getCurrentPlaylist(), intent.getStringExtra(EXTRA_FILENAME));
            }
            else if (ACTION_CANCEL.equals(action)) {
                // cancellation is handled in onStartCommand
            }
        }
    }

    //----------------------------< helper methods >------------------------------------------------

    private Playlist loadPlaylist(String fileName, long max_age) {
        Playlist playlist = null;
        loader = new Playlist.PlaylistFile();
        if (loader != null) {
            try {
                // Reading the clock before load means the time spent loading does not count toward
                // the file's age.
                final long now = System.currentTimeMillis();
                // If the load is cancelled or fails without throwing, the block below is skipped,
                // the status stays LOADING and null is returned.
                loader.load(Audio277460_PlaylistManager.this, fileName);
                // Only read the playlist if the operation was neither cancelled nor failed
                if (!loader.isCancelled() && !loader.isFailed()) {
                    // Example: with the default max_age of 86400000, a timestamp 25 hours old
                    // gives an age of 90000000, so the file is STALE and null is returned; a
                    // timestamp in the future gives a negative age and is also STALE.
                    long age = now - loader.timestamp;
                    if (max_age <= 0 || (age >= 0 && age <= max_age)) {
                        playlist = loader.readPlaylist(Audio277460_PlaylistManager.this);
                        setStatus(PlaylistStatus.FRESH);
                    }
                    else {
                        setStatus(PlaylistStatus.STALE);
                    }
                }
            }
            catch (FileNotFoundException ex) {
                // FileNotFoundException is a subclass of IOException, so it has to be caught first
                // for NOT_FOUND to be reported instead of ERROR_LOADING.
                setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (IOException ex) {
                ex.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    private void savePlaylist(Playlist playlist, String filename) {
        // A null playlist, a null or empty filename, or an IOException from save all fall through
        // to the ERROR_SAVING broadcast at the end; only success returns early.
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            // Replacing the loader field means a later cancel or onDestroy sees this save rather
            // than any earlier load.
            loader = new Playlist.PlaylistFile(playlist);
            if (loader != null) {
                try {
                    loader.save(Audio277460_PlaylistManager.this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    Intent broadcast = new Intent();
                    broadcast.setAction(ACTION_PLAYLIST_SAVED);
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcast.putExtra(EXTRA_FILENAME, filename);
                    sendBroadcast(broadcast);
                    return;
                }
                catch (IOException ex) {
                    ex.printStackTrace();
                }
            }
        }

        // Bad filename or playlist or some kind of file/directory write error
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    // Keep track of the PlaylistManager status, so other components can query the last known status of the service.
    private void setStatus(PlaylistStatus status) {
        // The field is set first so broadcastError, which reads it, always reports the status just
        // set.
        this.status = status;
        SharedPreferences prefs = getSharedPreferences("com.mivorio.dev702818.app762183.Audio277460.PlaylistManager", MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(STATUS_KEY, status.name());
                // commit writes synchronously, so getStatus already sees the new value before any
                // broadcast that follows.
                editor.commit();
            }
        }
    }

    private void broadcastError(final String filename, final String playlistId) {
        Intent    broadcast = new Intent();
        broadcast.setAction(ACTION_ERROR);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        // Callers set the status before calling, so this extra carries values such as ERROR_SAVING
        // or CANCELLED_EXPANDING.
        broadcast.putExtra(EXTRA_STATUS, status.name());
        if (filename != null)
            broadcast.putExtra(EXTRA_FILENAME, filename);
        if (playlistId != null)
            broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        sendBroadcast(broadcast);
    }

    //----------------------------< action & extra definitions >-------------------------------------

    /**
     * Intent Actions
     */
    private static final String      ACTION_CANCEL          = "com.mivorio.dev702818.app762183.Audio277460.PlaylistManager.action.CANCEL";
    private static final String      ACTION_LOAD            = "com.mivorio.dev702818.app762183.Audio277460.PlaylistManager.action.LOAD";
    private static final String      ACTION_SAVE            = "com.mivorio.dev702818.app762183.Audio277460.PlaylistManager.action.SAVE";
    private static final String      ACTION_EXPAND          = "com.mivorio.dev702818.app762183.Audio277460.PlaylistManager.action.EXPAND";

    /**
     * Broadcast Actions
     */
    private static final String ACTION_ERROR               = "com.mivorio.dev702818.app762183.Audio277460.PlaylistManager.broadcast.ERROR";
    static final String      ACTION_PLAYLIST_LOADED        = "com.mivorio.dev702818.app762183.Audio277460.PlaylistManager.broadcast.PLAYLIST_LOADED";
    static final String      ACTION_PLAYLIST_EXPANDED      = "com.mivorio.dev702818.app762183.Audio277460.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    static final String      ACTION_PLAYLIST_SAVED         = "com.mivorio.dev702818.app762183.Audio277460.PlaylistManager.broadcast.PLAYLIST_SAVED";
    /** Broadcast when the playlist could not be loaded */
    static final String      ACTION_PLAYLIST_NOT_LOADED    = "com.mivorio.dev702818.app762183.Audio277460.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    /** SharedPreferences Key */
    static final String      STATUS_KEY                    = "STATUS";

    /**
     * Intent Extras
     */
    private static final String      EXTRA_FILENAME                    = "com.mivorio.dev702818.app762183.PlaylistManager.extra.FILENAME";
    private static final String      EXTRA_PLAYLIST_ID                 = "com.mivorio.dev702818.app762183.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_FILES_RES_ID                     = "com.mivorio.dev702818.app762183.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID                    = "com.mivorio.dev702818.app762183.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID              = "com.mivorio.dev702818.app762183.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID               = "com.mivorio.dev702818.app762183.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    static final String      EXTRA_SAVE_AFTER_EXPANDING    = "com.mivorio.dev702818.app762183.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    /**
     * Read with getLongExtra, so callers must put a long; an int value is not returned and the
     * 24-hour default is used.
     */
    static final String      EXTRA_MAX_AGE_MILLISECS       = "com.mivorio.dev702818.app762183.PlaylistManager.extra.MAX_AGE_MILLISECS";
    static final String      EXTRA_STATUS                  = "com.mivorio.dev702818.app762183.PlaylistManager.extra.STATUS";
}
