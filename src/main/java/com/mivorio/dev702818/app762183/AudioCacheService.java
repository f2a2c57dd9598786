/*
 * Runs as an Android service that keeps an in-memory map of audio cache items keyed by URI and
 * hands downloads, file deletion, and saving and loading of that map to other services and a task.
 * It reports progress to the rest of the app through broadcasts limited to its own package.
 * Commands arrive either as intents in onStartCommand or as direct calls through the binder.
 * Results come back through three receivers that onCreate registers and onDestroy removes; they
 * update item types in the map and re-broadcast under this service's own actions. Switching cache
 * files runs in order: queueSave saves the current file, keeps the new name pending, and the saver
 * receiver starts the load once the save reports back.
 */
package com.mivorio.dev702818.app762183;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;

import java.io.File;
import java.util.ArrayList;

public class AudioCacheService extends Service implements CacheStore {
    /**
     * Actions of the broadcasts this service sends out; each is limited to the app's package
     * before sending.
     */
    private static final String BROADCAST_DELETED = "com.mivorio.dev702818.app762183.AudioCache.broadcast.DELETED";
    private static final String BROADCAST_ERROR = "com.mivorio.dev702818.app762183.AudioCache.broadcast.ERROR";
    private static final String BROADCAST_STATUS_CHANGE = "com.mivorio.dev702818.app762183.AudioCache.broadcast.STATUS_CHANGE";
    private static final String BROADCAST_ALREADY_IN_CACHE = "com.mivorio.dev702818.app762183.AudioCache.broadcast.ALREADY_IN_CACHE";
    private static final String BROADCAST_DOWNLOADING = "com.mivorio.dev702818.app762183.AudioCache.broadcast.DOWNLOADING";
    private static final String BROADCAST_DOWNLOADED = "com.mivorio.dev702818.app762183.AudioCache.broadcast.DOWNLOADED";
    private static final String BROADCAST_SAVED = "com.mivorio.dev702818.app762183.AudioCache.broadcast.SAVED";
    private static final String BROADCAST_LOADED = "com.mivorio.dev702818.app762183.AudioCache.broadcast.LOADED";
    private static final String BROADCAST_CANCELLED = "com.mivorio.dev702818.app762183.AudioCache.broadcast.CANCELLED";
    /**
     * Command actions handled by onStartCommand, followed by the extra keys shared with the helper
     * services and broadcast listeners.
     */
    private static final String ACTION_START = "com.mivorio.dev702818.app762183.AudioCache.action.START";
    private static final String ACTION_DOWNLOAD = "com.mivorio.dev702818.app762183.AudioCache.action.DOWNLOAD";
    private static final String ACTION_DELETE = "com.mivorio.dev702818.app762183.AudioCache.action.DELETE";
    private static final String EXTRA_OVERWRITE = "com.mivorio.dev702818.app762183.extra.OVERWRITE";
    private static final String EXTRA_AUTOPLAY = "com.mivorio.dev702818.app762183.extra.AUTOPLAY";
    private static final String ACTION_SAVE_CACHE = "com.mivorio.dev702818.app762183.AudioCache.action.SAVE_CACHE";
    private static final String ACTION_LOAD_CACHE = "com.mivorio.dev702818.app762183.AudioCache.action.LOAD_CACHE";
    private static final String ACTION_SET_ITEM = "com.mivorio.dev702818.app762183.AudioCache.action.SET_ITEM";
    private static final String EXTRA_FILENAME = "com.mivorio.dev702818.app762183.extra.FILENAME";
    private static final String EXTRA_AUDIO_CACHE = "com.mivorio.dev702818.app762183.extra.AUDIO_CACHE";
    private static final String EXTRA_FROM_URI = "com.mivorio.dev702818.app762183.extra.FROM_URI";
    private static final String EXTRA_TO_PATH = "com.mivorio.dev702818.app762183.extra.TO_PATH";
    private static final String EXTRA_ACCEPT_HEADER = "com.mivorio.dev702818.app762183.extra.ACCEPT_HEADER";
    private static final String EXTRA_UNACCEPTABLE_MIME_TYPES = "com.mivorio.dev702818.app762183.extra.UNACCEPTABLE_MIME_TYPES";
    private static final String EXTRA_STATUS = "com.mivorio.dev702818.app762183.extra.STATUS";
    private static final String EXTRA_FILE = "com.mivorio.dev702818.app762183.extra.FILE";
    private static final String EXTRA_ERROR_MESSAGE = "com.mivorio.dev702818.app762183.extra.ERROR_MESSAGE";
    /**
     * Actions this service listens for from its helper services; each receiver's filter in
     * onCreate lists exactly one group.
     */
    private static final String DOWNLOADER_BROADCAST_DOWNLOADED = "com.mivorio.dev702818.app762183.FileDownloader.broadcast.DOWNLOADED";
    private static final String DOWNLOADER_BROADCAST_DOWNLOADING = "com.mivorio.dev702818.app762183.FileDownloader.broadcast.DOWNLOADING";
    private static final String DOWNLOADER_BROADCAST_CANCELLED = "com.mivorio.dev702818.app762183.FileDownloader.broadcast.CANCELLED";
    private static final String DOWNLOADER_BROADCAST_ERROR = "com.mivorio.dev702818.app762183.FileDownloader.broadcast.ERROR";
    private static final String SAVER_BROADCAST_SAVED = "com.mivorio.dev702818.app762183.AudioCacheSaver.broadcast.SAVED";
    private static final String SAVER_BROADCAST_CANCELLED = "com.mivorio.dev702818.app762183.AudioCacheSaver.broadcast.CANCELLED";
    private static final String SAVER_BROADCAST_ERROR = "com.mivorio.dev702818.app762183.AudioCacheSaver.broadcast.ERROR";
    private static final String LOADER_BROADCAST_LOADED = "com.mivorio.dev702818.app762183.AudioCacheLoader.broadcast.LOADED";
    private static final String LOADER_BROADCAST_CANCELLED = "com.mivorio.dev702818.app762183.AudioCacheLoader.broadcast.CANCELLED";
    private static final String LOADER_BROADCAST_ERROR = "com.mivorio.dev702818.app762183.AudioCacheLoader.broadcast.ERROR";

    /**
     * Name of the file the current map was loaded from; it stays empty until a loader reply is
     * accepted, and queueSave and onDestroy save back to it.
     */
    private String loadedFileName;
    /**
     * File to load once the in-flight save finishes; an empty string means nothing is waiting.
     */
    private String pendingFileName;

    /**
     * Becomes null in onDestroy, which is why the delegating methods check it before each use.
     */
    private CacheStore cache;
    private final Handler handler;
    private boolean isLoading;
    private boolean isSaving;
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    /**
     * Name of the load or save in flight, or an empty string when idle. It drops a repeated
     * request for the same file and filters out helper replies that belong to another file.
     */
    private String loadingFileName;
    private String savingFileName;
    /**
     * Outside listener; it is called after the status broadcast for each item change.
     */
    private CacheStore.CacheListener listener;

    /**
     * Starts with a fresh map and empty file names. The no-argument Handler binds to the looper of
     * the thread that creates the service.
     */
    public AudioCacheService() {
        this.loadedFileName = "";
        this.pendingFileName = "";
        this.cache = new AudioCacheMap();
        this.handler = new Handler();
    }

    /**
     * Sends a generic error broadcast whose EXTRA_FILE is empty, so listeners cannot tell which
     * item failed.
     */
    final void broadcastError() {
        final Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILE, "");
        intent.setPackage(getPackageName());
        sendBroadcast(intent);
    }

    /**
     * Forwards one item change as a status broadcast. The type goes out by enum name, for example
     * READY becomes the string "READY".
     */
    final void broadcastStatus(final String filename, final CacheItem.CacheItemType type) {
        final Intent intent = new Intent();
        intent.setAction(BROADCAST_STATUS_CHANGE);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, type.name());
        intent.putExtra(EXTRA_FILE, filename);
        intent.setPackage(getPackageName());
        sendBroadcast(intent);
    }

    /**
     * On API 33 and above the receiver is registered as not exported, so broadcasts from other
     * apps do not reach it. Older releases have no such flag and use the plain overload.
     */
    private void registerAppReceiver(final BroadcastReceiver receiver, final IntentFilter filter) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
        }
        else {
            registerReceiver(receiver, filter);
        }
    }

    /**
     * Hands out a binder that wraps this instance, so bound clients call the public methods
     * directly.
     */
    @Override
    public IBinder onBind(final Intent intent) {
        return new ServiceBinder<>(this);
    }

    /**
     * Returning true asks the system to call onRebind when a new client binds after all clients
     * have unbound.
     */
    @Override
    public boolean onUnbind(final Intent intent) {
        return true;
    }

    /**
     * Makes sure a usable map exists and registers the three result receivers. The null checks
     * stop a second registration of the same receiver.
     */
    @Override
    public void onCreate() {
        // Replaces a missing map or the shared empty placeholder, so writes go to a map owned by
        // this instance.
        if (this.cache == null || this.cache == AudioCacheMap.EMPTY_CACHE) {
            this.cache = new AudioCacheMap();
        }
        // Each change in the map becomes a status broadcast and then a callback to the outside
        // listener. The loader receiver repeats this step because a loaded map replaces this one.
        this.cache.setListener(
                new CacheStore.CacheListener() {
                    @Override
                    public final void onItemChanged(final String s, final CacheItem.CacheItemType type) {
                        AudioCacheService.this.broadcastStatus(s, type);
                        if (AudioCacheService.this.listener != null) {
                            AudioCacheService.this.listener.onItemChanged(s, type);
                        }
                    }
                }
        );

        if (this.downloaderReceiver == null) {
            final IntentFilter intentFilter = new IntentFilter(DOWNLOADER_BROADCAST_DOWNLOADED);
            intentFilter.addAction(DOWNLOADER_BROADCAST_DOWNLOADING);
            intentFilter.addAction(DOWNLOADER_BROADCAST_CANCELLED);
            intentFilter.addAction(DOWNLOADER_BROADCAST_ERROR);
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            this.downloaderReceiver = new FileDownloaderReceiver();
            if (this.downloaderReceiver != null) {
                registerAppReceiver(this.downloaderReceiver, intentFilter);
            }
         }
        if (saverReceiver == null) {
            final IntentFilter intentFilter = new IntentFilter(SAVER_BROADCAST_SAVED);
            intentFilter.addAction(SAVER_BROADCAST_CANCELLED);
            intentFilter.addAction(SAVER_BROADCAST_ERROR);
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                registerAppReceiver(saverReceiver, intentFilter);
                // Resets the save tracking so the first save request is not mistaken for a repeat.
                isSaving = false;
                savingFileName = "";
            }
        }
        if (loaderReceiver == null) {
            final IntentFilter loaderFilter = new IntentFilter(LOADER_BROADCAST_LOADED);
            loaderFilter.addAction(LOADER_BROADCAST_CANCELLED);
            loaderFilter.addAction(LOADER_BROADCAST_ERROR);
            loaderFilter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                registerAppReceiver(loaderReceiver, loaderFilter);
                isLoading = false;
                loadingFileName = "";
            }
        }
    }

    /**
     * Unregisters the receivers and clears the in-flight tracking, then asks the saver to write
     * the map and detaches it.
     */
    @Override
    public void onDestroy() {
        if (downloaderReceiver != null) {
            unregisterReceiver(downloaderReceiver);
            this.downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            unregisterReceiver(saverReceiver);
            saverReceiver = null;
            isSaving = false;
            savingFileName = "";
        }
        if (loaderReceiver != null) {
            unregisterReceiver(loaderReceiver);
            this.loaderReceiver = null;
            isLoading = false;
            this.loadingFileName = "";
        }
        // Runs after the saver receiver is gone, so this instance does not handle the saver's
        // reply. startSave does nothing if no file has been loaded yet, because loadedFileName is
        // then empty.
        startSave(loadedFileName);
        if (cache != null) {
            cache.setListener(null);
        }
        // From here on, every delegating CacheStore method returns its neutral value.
        cache = null;
    }

    /**
     * Dispatches on the intent action; actions this method does not match are ignored.
     * START_NOT_STICKY means the system does not restart the service with a null intent after
     * killing it.
     */
    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        final String action = intent.getAction();
        if (action.equals(ACTION_DOWNLOAD)) {
            download(intent.getStringExtra(EXTRA_FROM_URI), intent.getBooleanExtra(EXTRA_OVERWRITE, false), intent.getBooleanExtra(EXTRA_AUTOPLAY, false));
        }
        else if (action.equals(ACTION_SET_ITEM)) {
            // Accepted, but nothing is done for this action.
        }
        else if (action.equals(ACTION_DELETE)) {
            deleteItem(intent.getStringExtra(EXTRA_FROM_URI));
        }
        else if (action.equals(ACTION_SAVE_CACHE)) {
            // An absent or empty filename falls back to one fixed default file, and the load
            // branch below uses the same default so both address the same file.
            String filename = intent.getStringExtra(EXTRA_FILENAME);
            if (filename == null || filename.length() == 0) {
                filename = "com.mivorio.dev702818.app762183_cache.dat";
            }
            startSave(filename);
        }
        else if (action.equals(ACTION_LOAD_CACHE)) {
            String filename = intent.getStringExtra(EXTRA_FILENAME);
            if (filename == null || filename.length() == 0) {
                filename = "com.mivorio.dev702818.app762183_cache.dat";
            }
            loadCache(filename);
        }
        else if (action.equals(ACTION_START)) {
            // Only starts the service.
        }
        return Service.START_NOT_STICKY;
    }

    /**
     * Each delegating CacheStore method checks the map for null and returns false, an empty item,
     * an empty string or NONE, or does nothing when the map is gone.
     */
    @Override
    public final boolean contains(final String uri) {
        return cache != null && cache.contains(uri);
    }

    @Override
    public final boolean isExpired(final String uri) {
        return cache != null && cache.isExpired(uri);
    }

    @Override
    public final CacheItem getItem(final String uri) {
        return (cache != null) ? cache.getItem(uri) : CacheItem.empty();
    }

    @Override
    public final String getCurrentKey() {
        return (cache != null) ? cache.getCurrentKey() : "";
    }

    @Override
    public final void setListener(final CacheStore.CacheListener listener) {
        this.listener = listener;
    }

    @Override
    public final CacheItem.CacheItemType getType(final String uri) {
        return (cache != null) ? cache.getType(uri) : CacheItem.CacheItemType.NONE;
    }

    @Override
    public final void putInt(final String uri, final int hash) {
        if (cache != null) {
            cache.putInt(uri, hash);
        }
    }

    @Override
    public final void putIntWithType(final String uri, final int hash, final CacheItem.CacheItemType type) {
        if (cache != null) {
            cache.putIntWithType(uri, hash, type);
        }
    }

    @Override
    public final void putType(final String uri, final CacheItem.CacheItemType type) {
        if (cache != null) {
            cache.putType(uri, type);
        }
    }

    @Override
    public final String getStringValue(final String uri) {
        return (cache != null) ? cache.getStringValue(uri) : "";
    }

    @Override
    public final void putString(final String uri, final String path) {
        if (cache != null) {
            cache.putString(uri, path);
        }
    }

    @Override
    public final void putBoolean(final String uri, final boolean hasAudio) {
        if (cache != null) {
            cache.putBoolean(uri, hasAudio);
        }
    }

    @Override
    public final String getFilePath(final String uri) {
        return (cache != null) ? cache.getFilePath(uri) : "";
    }

    @Override
    public final String getKeyName(final String uri) {
        return (cache != null) ? cache.getKeyName(uri) : "";
    }

    /**
     * Returns false when there is no map, the uri is null or empty, or storage is unavailable. It
     * returns true when it either reports an existing file or queues a download.
     */
    public final boolean download(final String uri, final boolean overwrite, final boolean autoplay) {
        if (cache == null || uri == null || uri.length() == 0) return false;
        final Intent intent;
        final ArrayList<String> unacceptableMimeTypes;
        // With overwrite off and isExpired true, the path stored for the uri is checked on disk.
        // If the file exists, the item is marked READY and ALREADY_IN_CACHE is sent with that path
        // and the autoplay flag, and no download starts. If it is missing, the code falls through
        // to a new download.
        if (!overwrite && cache.isExpired(uri)) {
            final String path = this.cache.getStringValue(uri);
            if (new File(path).exists()) {
                this.cache.putType(uri, CacheItem.CacheItemType.READY);
                final Intent broadcast = new Intent();
                broadcast.setAction(BROADCAST_ALREADY_IN_CACHE);
                broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                broadcast.putExtra(EXTRA_FROM_URI, uri);
                broadcast.putExtra(EXTRA_TO_PATH, path);
                broadcast.putExtra(EXTRA_AUTOPLAY, autoplay);
                broadcast.setPackage(getPackageName());
                sendBroadcast(broadcast);
                return true;
            }
        }
        // Checked only after the existing-file case, so a file already in the cache can still be
        // reported when storage is unavailable.
        if (!CacheSettings.isStorageAvailable()) {
            return false;
        }
        // The item is marked QUEUED before the download service starts. FileDownloaderReceiver
        // then raises it to DOWNLOADING or DOWNLOADED, but only for uris the map contains.
        this.cache.putType(uri, CacheItem.CacheItemType.QUEUED);
        // The map's current key is used as a directory path and created here so the downloader can
        // write into it.
        new File(this.cache.getCurrentKey()).mkdirs();
        // Stores the target path from getKeyName as the item's string value and reads it back as
        // TO_PATH. The later DOWNLOADED and ALREADY_IN_CACHE broadcasts report this same path.
        this.cache.putString(uri, this.cache.getKeyName(uri));
        (intent = new Intent(this, FileDownloader.class)).putExtra(EXTRA_FROM_URI, uri);
        intent.putExtra(EXTRA_TO_PATH, this.cache.getStringValue(uri));
        intent.putExtra(EXTRA_ACCEPT_HEADER, "audio/*");
        intent.putExtra(EXTRA_AUTOPLAY, autoplay);
        // The downloader always receives overwrite false, whatever this method was given; the
        // parameter only controls the existing-file case above.
        intent.putExtra(EXTRA_OVERWRITE, false);
        unacceptableMimeTypes = new ArrayList<String>();
        unacceptableMimeTypes.add("text/html");
        intent.putStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES, unacceptableMimeTypes);
        startService(intent);
        return true;
    }

    /**
     * Sends a CANCEL to FileDownloader only when the item is DOWNLOADING. A QUEUED item, an
     * unknown uri or any other state gets no request.
     */
    public final void cancelDownload(final String uri) {
        if (cache != null && uri != null && uri.length() > 0) {
            final CacheItem.CacheItemType type = this.cache.getType(uri);
            if (type != CacheItem.CacheItemType.QUEUED) {
                if (type == CacheItem.CacheItemType.DOWNLOADING) {
                    final Intent intent = new Intent("com.mivorio.dev702818.app762183.FileDownloader.action.CANCEL", null, this.getApplicationContext(), FileDownloader.class);
                    intent.putExtra(EXTRA_FROM_URI, uri);
                    this.startService(intent);
                }
            }
        }
    }

    /**
     * Acts only when the map exists, the uri is non-empty, storage is available and isExpired is
     * true. It then returns true even if the path is empty or the delete is still running; the
     * outcome arrives later as a DELETED or ERROR broadcast.
     */
    public final boolean deleteItem(final String uri) {
        if (cache != null && uri != null && uri.length() != 0 && CacheSettings.isStorageAvailable() && this.cache.isExpired(uri)) {
            final String path = this.cache.getStringValue(uri);
            if (path != null && path.length() != 0) {
                if (new File(path).exists()) {
                    // The file is deleted on DeleteTask with the path as its only argument. The
                    // callback goes through this service's own put methods, which check the map
                    // for null, so it is harmless if the map was dropped in the meantime.
                    new DeleteTask(
                            new DeleteTask.DeleteCallback() {
                                @Override
                                public final void onResult(final boolean result) {
                                    // On success the item keeps its entry, gets its boolean set
                                    // back to false and its type set to READY, and a DELETED
                                    // broadcast carries the uri and the old path.
                                    if (result) {
                                        AudioCacheService.this.putBoolean(uri, false);
                                        AudioCacheService.this.putType(uri, CacheItem.CacheItemType.READY);
                                        final Intent deleted = new Intent();
                                        deleted.setAction(BROADCAST_DELETED);
                                        deleted.addCategory(Intent.CATEGORY_DEFAULT);
                                        deleted.putExtra(EXTRA_FROM_URI, uri);
                                        deleted.putExtra(EXTRA_TO_PATH, path);
                                        deleted.setPackage(AudioCacheService.this.getPackageName());
                                        AudioCacheService.this.sendBroadcast(deleted);
                                    }
                                    else {
                                        // On failure the error broadcast carries a formatted
                                        // message that includes the path, and the uri in
                                        // EXTRA_FILE.
                                        final String message = AudioCacheService.this.getString(R.string.unable_to_delete_file, path);
                                        final Intent error = new Intent();
                                        error.setAction(BROADCAST_ERROR);
                                        error.addCategory(Intent.CATEGORY_DEFAULT);
                                        error.putExtra(EXTRA_ERROR_MESSAGE, message);
                                        error.putExtra(EXTRA_FILE, uri);
                                        error.setPackage(AudioCacheService.this.getPackageName());
                                        AudioCacheService.this.sendBroadcast(error);
                                    }
                                }
                            }
                    ).execute(new String[] { path });
                }
                else {
                    // A file already missing on disk gets the same state as a successful delete,
                    // set at once and without a DELETED broadcast.
                    this.cache.putBoolean(uri, false);
                    this.cache.putType(uri, CacheItem.CacheItemType.READY);
                }
            }
            return true;
        }
        return false;
    }

    /**
     * Hands the whole map to AudioCacheSaver as a parcelable extra, so the cast assumes the map is
     * an AudioCacheMap. A second request for the file already being saved is dropped until the
     * saver replies.
     */
    private void startSave(final String filename) {
        if (filename != null && filename.length() > 0 && cache != null) {
            if (!filename.equals(savingFileName)) {
                final Intent intent = new Intent(this, AudioCacheSaver.class);
                intent.putExtra(EXTRA_AUDIO_CACHE, (AudioCacheMap) this.cache);
                intent.putExtra(EXTRA_FILENAME, filename);
                this.isSaving = true;
                savingFileName = filename;
                startService(intent);
            }
        }
    }

    /**
     * Asks AudioCacheLoader to read the file. The map is swapped only when the loader's LOADED
     * reply names the same file; until then the current map stays in use.
     */
    final void loadCache(final String filename) {
        if (filename == null || filename.length() == 0 || cache == null) return;
            // A repeat request for the file already loading is dropped, just as startSave does for
            // saves.
            if (!filename.equals(this.loadingFileName)) {
                final Intent intent = new Intent(this, AudioCacheLoader.class);
                intent.putExtra(EXTRA_FILENAME, filename);
                this.isLoading = true;
                this.loadingFileName = filename;
                startService(intent);
                // Clears pendingFileName when it names the file being loaded, so the saver
                // receiver does not start the same load again.
                if (filename.equals(this.pendingFileName)) {
                    this.pendingFileName = "";
                }
            }
    }

    // Saves the currently loaded cache file first when switching to another one.
    public final void queueSave(final String filename) {
        // An empty filename does nothing. Example: with loadedFileName "a.dat", queueSave("b.dat")
        // sets pending to "b.dat" and saves "a.dat"; the saver's reply for "a.dat" then calls
        // loadCache("b.dat").
        if (filename.length() > 0) {
            // Nothing has been loaded yet, so there is nothing to save first and the load starts
            // right away.
            if (this.loadedFileName == null || this.loadedFileName.length() == 0) {
                loadCache(filename);
            }
            else if (!filename.equals(this.loadedFileName)) {
                this.pendingFileName = filename;
                startSave(this.loadedFileName);
            }
            else {
                // The requested file is already loaded, so any earlier pending switch is dropped.
                this.pendingFileName = "";
            }
        }
    }

    /**
     * Reports a cancelled save or load by filename; the saver and loader receivers share it.
     */
    final void broadcastCancelled(final String filename) {
        final Intent intent = new Intent();
        intent.setAction(BROADCAST_CANCELLED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.setPackage(getPackageName());
        sendBroadcast(intent);
    }

    /**
     * Turns FileDownloader replies into item types and this service's own broadcasts. Replies for
     * uris the map does not contain are ignored, for example after a load replaced the map.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            if (DOWNLOADER_BROADCAST_DOWNLOADING.equals(action)) {
                final String path = intent.getStringExtra(EXTRA_FROM_URI);
                if (path != null && path.length() != 0) {
                    if (AudioCacheService.this.cache.contains(path)) {
                        final String filename = intent.getStringExtra(EXTRA_TO_PATH);
                        AudioCacheService.this.cache.putType(path, CacheItem.CacheItemType.DOWNLOADING);
                        final Intent downloading = new Intent();
                        downloading.setAction(BROADCAST_DOWNLOADING);
                        downloading.addCategory(Intent.CATEGORY_DEFAULT);
                        downloading.putExtra(EXTRA_FROM_URI, path);
                        downloading.putExtra(EXTRA_TO_PATH, filename);
                        downloading.setPackage(AudioCacheService.this.getPackageName());
                        AudioCacheService.this.sendBroadcast(downloading);
                    }
                }
            }
            // A finished download sets the item's boolean to true and its type to DOWNLOADED, then
            // re-broadcasts the path and the autoplay flag taken from the downloader's reply.
            if (DOWNLOADER_BROADCAST_DOWNLOADED.equals(action)) {
                final String path = intent.getStringExtra(EXTRA_FROM_URI);
                if (path != null && path.length() != 0) {
                    if (AudioCacheService.this.cache.contains(path)) {
                        final String filename = intent.getStringExtra(EXTRA_TO_PATH);
                        AudioCacheService.this.cache.putBoolean(path, true);
                        AudioCacheService.this.cache.putType(path, CacheItem.CacheItemType.DOWNLOADED);
                        final boolean autoplay = intent.getBooleanExtra(EXTRA_AUTOPLAY, false);
                        final Intent downloaded = new Intent();
                        downloaded.setAction(BROADCAST_DOWNLOADED);
                        downloaded.addCategory(Intent.CATEGORY_DEFAULT);
                        downloaded.putExtra(EXTRA_FROM_URI, path);
                        downloaded.putExtra(EXTRA_TO_PATH, filename);
                        downloaded.putExtra(EXTRA_AUTOPLAY, autoplay);
                        downloaded.setPackage(AudioCacheService.this.getPackageName());
                        AudioCacheService.this.sendBroadcast(downloaded);
                    }
                }
            }
            else if (DOWNLOADER_BROADCAST_CANCELLED.equals(action)) {
                // A cancelled download changes only the item type; this receiver sends no
                // broadcast for it.
                final String path = intent.getStringExtra(EXTRA_FROM_URI);
                if (path != null && path.length() != 0) {
                    if (AudioCacheService.this.cache.contains(path)) {
                        AudioCacheService.this.cache.putType(path, CacheItem.CacheItemType.CANCELLED);
                    }
                }
            }
            else if (DOWNLOADER_BROADCAST_ERROR.equals(action)) {
                final String path = intent.getStringExtra(EXTRA_FROM_URI);
                if (path != null && path.length() != 0) {
                    if (AudioCacheService.this.cache.contains(path)) {
                        AudioCacheService.this.cache.putType(path, CacheItem.CacheItemType.ERROR);
                        // A non-empty message from the downloader is forwarded in the EXTRA_FILE
                        // extra of the service's error broadcast. Without one, broadcastError
                        // sends an empty EXTRA_FILE.
                        final String filename = intent.getStringExtra(EXTRA_ERROR_MESSAGE);
                        if (filename != null && filename.length() != 0) {
                            final Intent error = new Intent();
                            error.setAction(BROADCAST_ERROR);
                            error.addCategory(Intent.CATEGORY_DEFAULT);
                            error.putExtra(EXTRA_FILE, filename);
                            error.setPackage(AudioCacheService.this.getPackageName());
                            AudioCacheService.this.sendBroadcast(error);
                        }
                        else {
                            AudioCacheService.this.broadcastError();
                        }
                    }
                }
            }
        }
    }

    /**
     * Handles AudioCacheSaver replies whose filename matches the save in flight. Saved, cancelled
     * and error replies each end that save, and each one then starts any pending load.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            if (SAVER_BROADCAST_SAVED.equals(action)) {
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                if (filename != null) {
                    if (filename.equals(savingFileName)) {
                        final Intent saved = new Intent();
                        saved.setAction(BROADCAST_SAVED);
                        saved.addCategory(Intent.CATEGORY_DEFAULT);
                        saved.putExtra(EXTRA_FILENAME, filename);
                        saved.setPackage(AudioCacheService.this.getPackageName());
                        AudioCacheService.this.sendBroadcast(saved);
                        isSaving = false;
                        savingFileName = "";
                        // The pending load runs even when the save was cancelled or failed, so a
                        // queued switch of files always goes ahead once the saver replies.
                        if (pendingFileName != null && pendingFileName.length() > 0) {
                            loadCache(pendingFileName);
                            pendingFileName = "";
                        }
                    }
                }
            }
            else if (SAVER_BROADCAST_CANCELLED.equals(action)) {
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                if (filename != null) {
                    if (filename.equals(savingFileName)) {
                        broadcastCancelled(filename);
                        isSaving = false;
                        savingFileName = "";
                        if (pendingFileName != null && pendingFileName.length() > 0) {
                            loadCache(pendingFileName);
                            pendingFileName = "";
                        }
                    }
                }
            }
            else if (SAVER_BROADCAST_ERROR.equals(action)) {
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                if (filename != null) {
                    if (filename.equals(savingFileName)) {
                        broadcastError();
                        isSaving = false;
                        savingFileName = "";
                        if (pendingFileName != null && pendingFileName.length() > 0) {
                            loadCache(pendingFileName);
                            pendingFileName = "";
                        }
                    }
                }
            }
        }
    }

    /**
     * Handles AudioCacheLoader replies whose filename matches the load in flight; replies for
     * other names are ignored.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            if (LOADER_BROADCAST_LOADED.equals(action)) {
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                if (filename != null && filename.equals(loadingFileName)) {
                    loadedFileName = filename;
                    // The map received in the reply replaces the current one, and loadedFileName
                    // now names the file it came from, which later saves write back to.
                    cache = (AudioCacheMap) intent.getParcelableExtra(EXTRA_AUDIO_CACHE);
                    if (filename.equals(pendingFileName)) {
                        pendingFileName = "";
                    }
                    // The new map has no listener of its own, so the same status forwarding that
                    // onCreate sets up is attached again.
                    cache.setListener(
                            new CacheStore.CacheListener() {
                                @Override
                                public final void onItemChanged(final String s, final CacheItem.CacheItemType type) {
                                    AudioCacheService.this.broadcastStatus(s, type);
                                    if (AudioCacheService.this.listener != null) {
                                        AudioCacheService.this.listener.onItemChanged(s, type);
                                    }
                                }
                            }
                    );
                    final Intent loaded = new Intent();
                    loaded.setAction(BROADCAST_LOADED);
                    loaded.addCategory(Intent.CATEGORY_DEFAULT);
                    loaded.putExtra(EXTRA_FILENAME, filename);
                    loaded.setPackage(AudioCacheService.this.getPackageName());
                    AudioCacheService.this.sendBroadcast(loaded);
                    isLoading = false;
                    loadingFileName = "";
                }
            }
            else if (LOADER_BROADCAST_CANCELLED.equals(action)) {
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // On a cancelled or failed load, the previous map and loadedFileName stay in
                // place; only the load tracking is cleared.
                if (filename != null && filename.equals(loadingFileName)) {
                    broadcastCancelled(filename);
                    isLoading = false;
                    loadingFileName = "";
                }
            }
            else if (LOADER_BROADCAST_ERROR.equals(action)) {
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                if (filename != null && filename.equals(loadingFileName)) {
                    broadcastError();
                    isLoading = false;
                    loadingFileName = "";
                }
            }
        }
    }
}
