package com.mivorio.dev702818.app762183;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/*
This IntentService loads, saves and expands the playlist.
The static methods isExpanding(), isLoadingOrExpanding() and isSavingOrExpanding()
report what it is doing from the persisted status.
 */
public class Audio277464_PlaylistManager extends IntentService {
    /**
     * These fields are volatile because onStartCommand and onDestroy write them on the main thread
     * while onHandleIntent reads them on the worker thread.
     */
    private volatile boolean cancelled; // Was the user cancelled us
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN; // Status of current operation
    private volatile Playlist.PlaylistExpander expander; // Current playlist expander
    private volatile Playlist.PlaylistFile fileStore; // Current file store

    private static Playlist currentPlaylist; // The current playlist

    public Audio277464_PlaylistManager() {
        super("Audio277464_PlaylistManager");
    }

    // Get the current playlist, or null if nothing has been loaded yet
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    // Load a playlist from a file store, unless it is older than the given age
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        Playlist playlist = null;

        // Load the file store
        fileStore = new Playlist.PlaylistFile();
        if (fileStore != null) {
            try {
                // Get current time
                long now = System.currentTimeMillis();

                // Start loading the playlist
                fileStore.load(this, filename);

                if (!fileStore.isCancelled() && !fileStore.isFailed()) {
                    // See if the playlist is too old to use
                    long age = now - fileStore.timestamp;
                    // A maxAgeMillis of zero or less turns off the age check. A negative age
                    // (modified in the future) counts as stale. With the default 86,400,000 ms
                    // (one day), a file modified 90,000,000 ms ago is STALE.
                    if (maxAgeMillis > 0 && (age < 0 || age > maxAgeMillis)) {
                        // Playlist was out of date
                       setStatus(PlaylistStatus.STALE);
                   } else {
                        // Read the playlist from the file store
                        playlist = fileStore.readPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                    }
                }
            } catch (FileNotFoundException fnfe) {
                // File wasn't found, but that's OK
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException ioe) {
                ioe.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    // Get the current manager status
    static PlaylistStatus getStatus(ContextWrapper cw) {
        // If nothing has been stored yet, the status is UNKNOWN.
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences sp = cw.getSharedPreferences("com.mivorio.dev702818.app762183.Audio277464.PlaylistManager", MODE_PRIVATE);
        if (sp != null && sp.contains("STATUS")) {
            // valueOf throws if the stored text is not a PlaylistStatus name. Renaming an enum
            // constant therefore breaks reading a status persisted under the old name.
            status = PlaylistStatus.valueOf(sp.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    // Set the current playlist
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    // Save a playlist
    private void savePlaylist(Playlist playlist, String filename) {
        // A null playlist, or a null or empty filename, skips the write and ends in ERROR_SAVING
        // with an error broadcast.
        if ( playlist != null && filename != null && !"".equals(filename) ) {
            setStatus(PlaylistStatus.SAVING);

            fileStore = new Playlist.PlaylistFile(playlist);
            if (fileStore == null) {
                return;
            }
            try {
                fileStore.save(this, filename);
                setStatus(PlaylistStatus.SAVED);

                // Broadcast that the playlist was saved
                Intent nostep = new Intent();
                nostep.setAction("com.mivorio.dev702818.app762183.Audio277464.PlaylistManager.broadcast.PLAYLIST_SAVED");
                nostep.addCategory(Intent.CATEGORY_DEFAULT);
                nostep.putExtra("com.mivorio.dev702818.app762183.PlaylistManager.extra.FILENAME", filename);
                sendBroadcast(nostep);

                // Returning here keeps a successful save from falling through to the error status
                // below. Only an IOException reaches it.
                return; // All good
            } catch (IOException ioe) {
                ioe.printStackTrace();
            }
        }
         
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    // Helper method to set the status in memory and persist it
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        // The preference file name and the "STATUS" key must match getStatus. Otherwise the static
        // queries never see what is written here.
        SharedPreferences sp = getSharedPreferences("com.mivorio.dev702818.app762183.Audio277464.PlaylistManager", MODE_PRIVATE);
        if (sp != null) {
            SharedPreferences.Editor spe = sp.edit();
            if (spe != null) {
                spe.putString("STATUS", status.name());
                // commit() writes synchronously, so the new status is stored before the next step
                // or broadcast runs.
                spe.commit();
            }
        }
    }

    // Helper method to broadcast error conditions
    private void broadcastError(String filename, String playlistId) {
        Intent nostep = new Intent();
        nostep.setAction("com.mivorio.dev702818.app762183.Audio277464.PlaylistManager.broadcast.ERROR");
        nostep.addCategory(Intent.CATEGORY_DEFAULT);
        // This reads the status field, so callers must call setStatus before broadcastError for
        // the broadcast to carry the new status.
        nostep.putExtra("com.mivorio.dev702818.app762183.PlaylistManager.extra.STATUS", status.name());
        if (filename != null) {
            nostep.putExtra("com.mivorio.dev702818.app762183.PlaylistManager.extra.FILENAME", filename);
        }
        if (playlistId != null) {
            nostep.putExtra("com.mivorio.dev702818.app762183.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        sendBroadcast(nostep);
    }

    // Are we expanding the play list at the moment?
    static boolean isExpanding(ContextWrapper cw) {
        return getStatus(cw) == PlaylistStatus.EXPANDING;
    }

    // Are we loading or expanding the play list at the moment?
    static boolean isLoadingOrExpanding(ContextWrapper cw) {
        PlaylistStatus status = getStatus(cw);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    // Are we saving or expanding the play list at the moment?
    static boolean isSavingOrExpanding(ContextWrapper cw) {
        PlaylistStatus status = getStatus(cw);
        return status == PlaylistStatus.SAVING ||  status == PlaylistStatus.EXPANDING;
    }

    // OVERRIDES

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        // Cancel anything in progress
        if (status != PlaylistStatus.SAVING && fileStore != null
                && (fileStore.isPending() || fileStore.isRunning()))
        {
            fileStore.state = Playlist.PlaylistFile.LoadState.CANCELLED;
        }
        if (expander != null && (expander.isRunning() || expander.isPending())) {
            expander.cancel();
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // intent can be null if the service is restarted
        if (intent != null) {
            final String action = intent.getAction();

            if ("com.mivorio.dev702818.app762183.Audio277464.PlaylistManager.action.LOAD".equals(action)) {
                setStatus(PlaylistStatus.LOADING);

                // Start loading the playlist
                String filename = intent.getStringExtra("com.mivorio.dev702818.app762183.PlaylistManager.extra.FILENAME");
                long maxAgeMillis = intent.getLongExtra("com.mivorio.dev702818.app762183.PlaylistManager.extra.MAX_AGE_MILLISECS",
                        1 * 24 * 60 * 60 * 1000);
                if (filename != null && !"".equals(filename)) {

                    // Try and load the playlist from flash
                    Playlist playlist = loadPlaylist(filename, maxAgeMillis);
                    // A cancelled file store is reported as CANCELLED_LOADING, the same as a
                    // user cancel.
                    if (cancelled ||
                            (fileStore != null && fileStore.isCancelled()) ||
                            (expander != null && expander.isCancelled()))
                    {
                        // Loading was cancelled
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (playlist != null) {
                        // Playlist has loaded OK
                        if (playlist != null) {
                            // Tell the world that the playlist has loaded
                            Intent nostep = new Intent();
                            nostep.setAction("com.mivorio.dev702818.app762183.Audio277464.PlaylistManager.broadcast.PLAYLIST_LOADED");
                            nostep.addCategory(Intent.CATEGORY_DEFAULT);
                            // The static playlist is set before broadcasting, so receivers that
                            // call getCurrentPlaylist see the new one.
                            currentPlaylist = playlist;
                            nostep.putExtra("com.mivorio.dev702818.app762183.PlaylistManager.extra.FILENAME", filename);
                            sendBroadcast(nostep);
                        }
                    } else {
                        // Playlist could not be loaded; report the status
                        Intent nostep = new Intent();
                        nostep.setAction("com.mivorio.dev702818.app762183.Audio277464.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                        nostep.addCategory(Intent.CATEGORY_DEFAULT);
                        // STALE, NOT_FOUND or ERROR_LOADING tells receivers why no playlist was
                        // produced.
                        nostep.putExtra("com.mivorio.dev702818.app762183.PlaylistManager.extra.STATUS", status.name());
                        nostep.putExtra("com.mivorio.dev702818.app762183.PlaylistManager.extra.FILENAME", filename);
                        sendBroadcast(nostep);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if ("com.mivorio.dev702818.app762183.Audio277464.PlaylistManager.action.EXPAND".equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);

                // Get the current playlist
                Playlist playlist = null;
                Playlist currentPlaylist = getCurrentPlaylist();
                if (currentPlaylist != null)
                {
                    // Make we have a copy of the playlist id in case the
                    // current playlist changes
                    String playlistId = currentPlaylist.id;

                    // Get the parameters
                    int filesId = intent.getIntExtra(
                            "com.mivorio.dev702818.app762183.PlaylistManager.extra.FILES_RES_ID", 0);
                    int titlesId = intent.getIntExtra(
                            "com.mivorio.dev702818.app762183.PlaylistManager.extra.TITLES_RES_ID", 0);
                    int descriptionsId = intent.getIntExtra(
                            "com.mivorio.dev702818.app762183.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    int trackTypesId = intent.getIntExtra(
                            "com.mivorio.dev702818.app762183.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    String filename = intent.getStringExtra(
                            "com.mivorio.dev702818.app762183.PlaylistManager.extra.FILENAME");
                    // A null filename still lets save be true. savePlaylist then rejects it and
                    // reports ERROR_SAVING.
                    boolean save = !"".equals(filename) && intent.getBooleanExtra(
                            "com.mivorio.dev702818.app762183.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);

                    // See if we were cancelled before the expansion took place
                    if (cancelled) {
                        // Cancelled before we could load resources
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, currentPlaylist.id);
                        return;
                    } else if (currentPlaylist != null) {
                        // Need resources to do the expansion
                        Resources res = getResources();
                        if (res != null) {
                            // Prepare the expander
                            expander = new Playlist.PlaylistExpander(currentPlaylist.id, currentPlaylist.title);
                            if (expander != null) {
                                // Get Audio277464 resources
                                String[] files = res
                                        .getStringArray(filesId);
                                String[] titles = res
                                        .getStringArray(titlesId);
                                String[] descriptions = res
                                        .getStringArray(descriptionsId);
                                String[] trackTypes = res
                                        .getStringArray(trackTypesId);

                                // Preserve the historic playlist fields and build it
                                expander.created = currentPlaylist.created;
                                expander.updated = currentPlaylist.updated;
                                expander.count = currentPlaylist.count;
                                expander.name = currentPlaylist.id;
                                playlist = expander
                                        .expand(files, titles, descriptions, trackTypes)
                                        .build();
                            }
                        }
                    }

                    // See if were cancelled before the expansion finished
                    if (expander != null && expander.isCancelled()) {
                        // Operation was cancelled before it could execute
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        // playlistId is used instead of the static playlist, which may have been
                        // replaced during expansion.
                        broadcastError(null, playlistId);
                    } else if (playlist != null) {
                        setStatus(PlaylistStatus.EXPANDED);

                        // Broadcast that the playlist has been expanded
                        if (playlist != null) {
                            Intent nostep = new Intent();
                            nostep.setAction("com.mivorio.dev702818.app762183.Audio277464.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                            nostep.addCategory(Intent.CATEGORY_DEFAULT);
                            // The class name is needed to reach the static field, because the
                            // local variable shadows it.
                            Audio277464_PlaylistManager.currentPlaylist = playlist;
                            nostep.putExtra("com.mivorio.dev702818.app762183.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                            sendBroadcast(nostep);
                        }

                        if (save) {
                            savePlaylist(playlist, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if ("com.mivorio.dev702818.app762183.Audio277464.PlaylistManager.action.SAVE".equals(action)) {
                String filename = intent.getStringExtra("com.mivorio.dev702818.app762183.PlaylistManager.extra.FILENAME");
                // SAVING is set before the write starts, so onDestroy sees it and leaves the file
                // store alone.
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(getCurrentPlaylist(), filename);
            } else if ("com.mivorio.dev702818.app762183.Audio277464.PlaylistManager.action.CANCEL".equals(action)) {
                // Cancellation is handled in onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if ( intent != null ) {
            String action = intent.getAction();
            if ( "com.mivorio.dev702818.app762183.Audio277464.PlaylistManager.action.CANCEL".equals(action) ) {
                // Cancel is handled here, not in onHandleIntent, because this runs on the main
                // thread while onHandleIntent runs queued intents one at a time on the worker
                // thread. Setting the flags here lets a cancel reach a load or expand that is
                // already running.
                cancelled = true;
                if ( fileStore != null ) {
                    fileStore.state = Playlist.PlaylistFile.LoadState.CANCELLED;
                }
                if ( expander != null ) {
                    expander.cancel();
                }
                stopSelf();
            }
        }
        // The CANCEL intent is still passed on and queued, so it later reaches onHandleIntent,
        // which ignores it.
        return super.onStartCommand(intent, flags, startId);
    }
}
