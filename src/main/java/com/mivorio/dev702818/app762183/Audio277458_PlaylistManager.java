/*
 * Runs playlist jobs as an IntentService: LOAD, EXPAND and SAVE intents are handled one at a time
 * on the worker thread in onHandleIntent, and every outcome is reported as a broadcast. The static
 * currentPlaylist links the steps. A successful LOAD or EXPAND replaces it, and EXPAND and SAVE
 * read it, so EXPAND needs a playlist already loaded or set. Each status change is kept in the
 * `status` field and also written to private SharedPreferences, so other components can poll it
 * through readStatus and the is… helpers. CANCEL is handled in onStartCommand on the main thread,
 * which sets `cancelled` and stops the live loader or expander that the worker thread is using.
 */
package com.mivorio.dev702818.app762183;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio277458_PlaylistManager
extends IntentService
{
    /**
     * Shared by every instance and by callers of the static accessors, so it outlives the service
     * between jobs.
     */
    private static Playlist currentPlaylist = null;
    /**
     * Written on the main thread by onStartCommand and read on the worker thread, hence volatile;
     * once set it stays true for the rest of this instance's life.
     */
    private volatile boolean cancelled;
    /**
     * Holds the expander in use so that CANCEL or onDestroy can call cancel() on it from the main
     * thread.
     */
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Holds whichever PlaylistFile last loaded or saved, so that cancellation and onDestroy can
     * mark it CANCELLED.
     */
    private volatile Playlist.PlaylistFile loader;
    private volatile PlaylistStatus status;

    public Audio277458_PlaylistManager() {
        super("Audio277458_PlaylistManager");
        // UNKNOWN is only set in memory here; the preferences keep their previous value until the
        // first setStatus call.
        this.status = PlaylistStatus.UNKNOWN;
    }

    /**
     * Returns a playlist only if the load finished without being cancelled or failing and the
     * saved copy is young enough. Otherwise it returns null and the status says why, unless the
     * loader fails without throwing, in which case the caller's LOADING stays. For example, with
     * maxAge 86400000 and a copy saved two hours earlier, age is 7200000, which gives FRESH. A
     * timestamp later than `now` gives a negative age, which means STALE.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
        Playlist playlistObj = null;
        // Stored in the field before loading starts, so a CANCEL arriving mid-load can reach this
        // loader.
        this.loader = new Playlist.PlaylistFile();
        if (this.loader != null) {
            try {
                // Taken before the load, so the age is measured from the moment loading began.
                long now = System.currentTimeMillis();
                this.loader.load(this, filename);
                if (!this.loader.isCancelled() && !this.loader.isFailed()) {
                    long age = now - this.loader.timestamp;
                    // A non-positive maximum age accepts a saved copy of any age
                    if (maxAgeMillisecs <= 0 || age >= 0 && age <= maxAgeMillisecs) {
                        playlistObj = this.loader.readPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                    } else {
                        // A stale copy is not read; the null result makes the caller broadcast
                        // PLAYLIST_NOT_LOADED with STALE.
                        setStatus(PlaylistStatus.STALE);
                    }
                }
            }
            catch (FileNotFoundException e) {
                // FileNotFoundException is a subclass of IOException, so this handler has to come
                // before the general one; a missing file produces no stack trace.
                setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlistObj;
    }

    /**
     * On success the status becomes SAVED and PLAYLIST_SAVED is broadcast with the filename. A
     * null playlist, a null or empty filename, or an IOException all fall through to ERROR_SAVING
     * plus an ERROR broadcast.
     */
    private void savePlaylist(Playlist playlistObj, String filename) {
        if (playlistObj != null && filename != null && !"".equals(filename)) {
            this.setStatus(PlaylistStatus.SAVING);
            // While this save runs the status is SAVING, which onDestroy checks so it does not
            // mark this loader cancelled.
            this.loader = new Playlist.PlaylistFile(playlistObj);
            if (this.loader != null) {
                try {
                    this.loader.save(this, filename);
                    this.setStatus(PlaylistStatus.SAVED);
                    Intent intent = new Intent();
                    intent.setAction("com.mivorio.dev702818.app762183.Audio277458.PlaylistManager.broadcast.PLAYLIST_SAVED");
                    intent.addCategory("android.intent.category.DEFAULT");
                    intent.putExtra("com.mivorio.dev702818.app762183.PlaylistManager.extra.FILENAME", filename);
                    this.sendBroadcast(intent);
                    // Leaving here keeps the success path from reaching the error tail below.
                    return;
                }
                catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        this.setStatus(PlaylistStatus.ERROR_SAVING);
        this.broadcastError(filename, null);
    }

    /**
     * Updates memory and preferences together; commit() writes synchronously, so a readStatus
     * called right after returning already sees the new value.
     */
    private void setStatus(PlaylistStatus playlistStatus) {
        this.status = playlistStatus;
        SharedPreferences prefs = this.getSharedPreferences("com.mivorio.dev702818.app762183.Audio277458.PlaylistManager", MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor sharedPrefsEdit = prefs.edit();
            if (sharedPrefsEdit != null) {
                sharedPrefsEdit.putString("STATUS", playlistStatus.name());
                sharedPrefsEdit.commit();
            }
        }
    }

    /**
     * The STATUS extra is read from the field, so callers set the error status first; the filename
     * and id extras are added only when non-null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev702818.app762183.Audio277458.PlaylistManager.broadcast.ERROR");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.mivorio.dev702818.app762183.PlaylistManager.extra.STATUS", this.status.name());
        if (filename != null) {
            intent.putExtra("com.mivorio.dev702818.app762183.PlaylistManager.extra.FILENAME", filename);
        }
        if (playlistId != null) {
            intent.putExtra("com.mivorio.dev702818.app762183.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        this.sendBroadcast(intent);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist playlistObj) {
        currentPlaylist = playlistObj;
    }

    /**
     * Yields UNKNOWN when nothing has been stored. A stored name that matches no constant makes
     * valueOf throw IllegalArgumentException.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences("com.mivorio.dev702818.app762183.Audio277458.PlaylistManager", MODE_PRIVATE);
        if (prefs != null && prefs.contains("STATUS")) {
            status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    /**
     * These helpers all read the persisted status, so they work from any component, not only from
     * this service instance.
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = Audio277458_PlaylistManager.readStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = Audio277458_PlaylistManager.readStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isExpanding(ContextWrapper context) {
        PlaylistStatus status = Audio277458_PlaylistManager.readStatus(context);
        return status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        // A running save is left alone, so a save is not marked cancelled when the service is
        // destroyed.
        if (this.status != PlaylistStatus.SAVING && this.loader != null && (this.loader.isPending() || this.loader.isRunning())) {
            this.loader.state = Playlist.PlaylistFile.LoadState.CANCELLED;
        }
        if (this.expander != null && (this.expander.isPending() || this.expander.isRunning())) {
            this.expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        boolean saveAfterExpanding;
        Playlist expandedPlaylist;
        if (intent == null) {
            return;
        }
        String action = intent.getAction();
        if ("com.mivorio.dev702818.app762183.Audio277458.PlaylistManager.action.LOAD".equals(action)) {
            // Persisted first so that pollers see LOADING for the whole load, including the
            // empty-filename early exit.
            this.setStatus(PlaylistStatus.LOADING);
            String filename = intent.getStringExtra("com.mivorio.dev702818.app762183.PlaylistManager.extra.FILENAME");
            // The default maximum age is 86400000 ms, which is 24 hours.
            long maxAgeMillisecs = intent.getLongExtra("com.mivorio.dev702818.app762183.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
            if (filename == null || "".equals(filename)) {
                this.setStatus(PlaylistStatus.ERROR_LOADING);
                this.broadcastError(filename, null);
                return;
            }
            Playlist loadedPlaylist = this.loadPlaylist(filename, maxAgeMillisecs);
            // Cancellation wins even if a playlist was read, and the result is then discarded with
            // CANCELLED_LOADING.
            if (this.cancelled || this.loader != null && this.loader.isCancelled() || this.expander != null && this.expander.isCancelled()) {
                this.setStatus(PlaylistStatus.CANCELLED_LOADING);
                this.broadcastError(filename, null);
                return;
            }
            if (loadedPlaylist != null) {
                if (loadedPlaylist != null) {
                    Intent intentLoaded = new Intent();
                    intentLoaded.setAction("com.mivorio.dev702818.app762183.Audio277458.PlaylistManager.broadcast.PLAYLIST_LOADED");
                    intentLoaded.addCategory("android.intent.category.DEFAULT");
                    // Replaced before the broadcast is sent, so receivers calling
                    // getCurrentPlaylist get the new playlist; the status stays FRESH from
                    // loadPlaylist.
                    currentPlaylist = loadedPlaylist;
                    intentLoaded.putExtra("com.mivorio.dev702818.app762183.PlaylistManager.extra.FILENAME", filename);
                    this.sendBroadcast(intentLoaded);
                }
            } else {
                Intent intentNotLoaded = new Intent();
                intentNotLoaded.setAction("com.mivorio.dev702818.app762183.Audio277458.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                intentNotLoaded.addCategory("android.intent.category.DEFAULT");
                // The status explains the failure: STALE, NOT_FOUND, ERROR_LOADING, or LOADING
                // when the loader failed without an exception.
                intentNotLoaded.putExtra("com.mivorio.dev702818.app762183.PlaylistManager.extra.STATUS", this.status.name());
                intentNotLoaded.putExtra("com.mivorio.dev702818.app762183.PlaylistManager.extra.FILENAME", filename);
                this.sendBroadcast(intentNotLoaded);
            }
        } else if ("com.mivorio.dev702818.app762183.Audio277458.PlaylistManager.action.EXPAND".equals(action)) {
            this.setStatus(PlaylistStatus.EXPANDING);
            expandedPlaylist = null;
            Playlist toExpand = currentPlaylist;
            if (toExpand == null) {
                this.setStatus(PlaylistStatus.ERROR_EXPANDING);
                this.broadcastError(null, null);
                return;
            }
            // The source id is captured up front so later error broadcasts still name the playlist
            // being expanded.
            String sourceId = toExpand.id;
            // The resource ids default to 0, and getStringArray throws Resources.NotFoundException
            // for an id that doesn't exist.
            int srcFilesResId = intent.getIntExtra("com.mivorio.dev702818.app762183.PlaylistManager.extra.FILES_RES_ID", 0);
            int srcTitlesResId = intent.getIntExtra("com.mivorio.dev702818.app762183.PlaylistManager.extra.TITLES_RES_ID", 0);
            int srcDescriptionsResId = intent.getIntExtra("com.mivorio.dev702818.app762183.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
            int srcTrackTypesResId = intent.getIntExtra("com.mivorio.dev702818.app762183.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
            String filename = intent.getStringExtra("com.mivorio.dev702818.app762183.PlaylistManager.extra.FILENAME");
            // An empty filename turns saving off. A null filename passes this test because
            // "".equals(null) is false, and savePlaylist then rejects it with ERROR_SAVING.
            saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra("com.mivorio.dev702818.app762183.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
            if (this.cancelled) {
                this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                this.broadcastError(null, toExpand.id);
                return;
            } else if (toExpand != null) {
                Resources res = this.getResources();
                if (res != null) {
                    // Stored in the field before expand() runs, so a CANCEL can stop it through
                    // cancel().
                    this.expander = new Playlist.PlaylistExpander(toExpand.id, toExpand.title);
                    if (this.expander != null) {
                        String[] fileIds = res.getStringArray(srcFilesResId);
                        String[] titles = res.getStringArray(srcTitlesResId);
                        String[] descriptions = res.getStringArray(srcDescriptionsResId);
                        String[] trackTypes = res.getStringArray(srcTrackTypesResId);
                        // The expanded playlist takes author, image, description and link from the
                        // source; id and title go through the constructor.
                        Playlist.PlaylistExpander playlistExpander = this.expander;
                        playlistExpander.author = toExpand.author;
                        playlistExpander.imageUrl = toExpand.imageUrl;
                        playlistExpander.description = toExpand.description;
                        playlistExpander.link = toExpand.link;
                        expandedPlaylist = playlistExpander.expand(fileIds, titles, descriptions, trackTypes).build();
                    }
                }
            }
            // A cancel during expansion overrides any built result.
            if (this.expander != null && this.expander.isCancelled()) {
                this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                this.broadcastError(null, sourceId);
                return;
            }
            if (expandedPlaylist != null) {
                this.setStatus(PlaylistStatus.EXPANDED);
                if (expandedPlaylist != null) {
                    Intent broadcast = new Intent();
                    broadcast.setAction("com.mivorio.dev702818.app762183.Audio277458.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                    broadcast.addCategory("android.intent.category.DEFAULT");
                    // currentPlaylist is swapped before the broadcast, and the optional save then
                    // moves the status on from EXPANDED to SAVING and then SAVED or ERROR_SAVING.
                    currentPlaylist = expandedPlaylist;
                    broadcast.putExtra("com.mivorio.dev702818.app762183.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
                    this.sendBroadcast(broadcast);
                }
                if (saveAfterExpanding) {
                    this.savePlaylist(expandedPlaylist, filename);
                }
            } else {
                this.setStatus(PlaylistStatus.ERROR_EXPANDING);
                this.broadcastError(null, sourceId);
            }
        } else if ("com.mivorio.dev702818.app762183.Audio277458.PlaylistManager.action.SAVE".equals(action)) {
            this.setStatus(PlaylistStatus.SAVING);
            // Saves whatever playlist is current; if there is none, savePlaylist reports
            // ERROR_SAVING.
            expandedPlaylist = currentPlaylist;
            String filename = intent.getStringExtra("com.mivorio.dev702818.app762183.PlaylistManager.extra.FILENAME");
            this.savePlaylist(expandedPlaylist, filename);
        } else {
            "com.mivorio.dev702818.app762183.Audio277458.PlaylistManager.action.CANCEL".equals(action);
        }
    }

    /**
     * Runs on the main thread as soon as the intent arrives, so CANCEL takes effect while the
     * worker thread is still busy. The intent is still passed to super and queued, but
     * onHandleIntent does nothing for it.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && "com.mivorio.dev702818.app762183.Audio277458.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
            this.cancelled = true;
            if (this.loader != null) {
                this.loader.state = Playlist.PlaylistFile.LoadState.CANCELLED;
            }
            if (this.expander != null) {
                this.expander.cancel();
            }
            // Stopping leads to onDestroy, which cancels again anything still pending or running.
            this.stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
