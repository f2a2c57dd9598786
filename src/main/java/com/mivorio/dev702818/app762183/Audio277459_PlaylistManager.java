/*
 * Runs playlist jobs (load from a file, expand from string-array resources, save to a file) one at
 * a time on the IntentService worker thread, and reports each outcome as a broadcast.
 * onHandleIntent dispatches on the intent action. LOAD and EXPAND both replace the static current
 * playlist. EXPAND and SAVE read that playlist, so one of them only has something to work on after
 * a load, an earlier expand or setCurrentPlaylist. Every status change is written to shared
 * preferences, so other components can poll it through the static helpers. A CANCEL intent is
 * caught in onStartCommand on the main thread, which sets flags that the running job checks.
 */
package com.mivorio.dev702818.app762183;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Audio277459_PlaylistManager extends IntentService {
	/**
	 * Preferences file that holds the persisted status under STATUS_KEY.
	 */
	static final String PREFS_NAME = "com.mivorio.dev702818.app762183.Audio277459.PlaylistManager";

	static final String STATUS_KEY = "STATUS";

	/**
	 * Static, so it is shared by every instance of the service and by the static accessors, and it
	 * outlives a single service run.
	 */
	private static Playlist currentPlaylist;

	/**
	 * Written on the main thread by onStartCommand and read on the worker thread in
	 * onHandleIntent, hence volatile.
	 */
	private volatile boolean cancelled;
	/**
	 * In-memory copy of the last status passed to setStatus; broadcastError and the not-loaded
	 * broadcast send its name.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/**
	 * Kept as fields rather than locals so that onStartCommand and onDestroy can mark the job
	 * currently in progress as cancelled.
	 */
	private volatile Playlist.PlaylistFile playlistFile;
	private volatile Playlist.PlaylistExpander playlistExpander;
	
	public Audio277459_PlaylistManager() {
		super("Audio277459_PlaylistManager");
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * Returns null unless the file opens and is young enough. Status becomes FRESH, STALE,
	 * NOT_FOUND or ERROR_LOADING, or stays LOADING if the open was cancelled. Example:
	 * with maxAge 86400000 (24 h), a file saved 25 h ago is STALE.
	 */
	private Playlist loadPlaylist(String filename, long maxAge) {
		Playlist playlist = null;
		playlistFile = new Playlist.PlaylistFile();
		if (playlistFile != null) {
			try {
				// The time is read before load, so the time spent loading is not counted toward
				// the file's age.
				long now = System.currentTimeMillis();
				playlistFile.load(this,
						filename);

				// On a cancelled or failed load no status is set here, so it keeps whatever the
				// caller set, which is LOADING for the LOAD action.
				if (!playlistFile.isCancelled() && !playlistFile.isFailed()) {
					// A negative age, meaning the timestamp is later than now, is STALE unless
					// maxAge is non-positive; for example, maxAge 86400000 with age -1000 gives
					// STALE.
					long age = now - playlistFile.timestamp;
					// A non-positive maxAge accepts a saved playlist of any age.
					if (maxAge <= 0 || (age >= 0 && age <= maxAge)) {
						playlist = playlistFile
								.readPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
					} else {
						setStatus(PlaylistStatus.STALE);
					}
				}
			} catch (FileNotFoundException e) {
				// FileNotFoundException is a subclass of IOException, so it must be caught first
				// to get NOT_FOUND rather than ERROR_LOADING.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	/**
	 * Gives UNKNOWN when nothing has been stored yet. Stored values come only from setStatus as
	 * enum names, so valueOf maps them back to constants.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if (settings != null && settings.contains(STATUS_KEY)) {
			status = PlaylistStatus.valueOf(settings.getString(STATUS_KEY,
					PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * A null playlist or a null or empty filename skips the save and goes straight to ERROR_SAVING
	 * with an error broadcast. An IOException ends up on the same path.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			playlistFile = new Playlist.PlaylistFile(playlist);
			if (playlistFile == null) {
				return;
			}
			try {
				playlistFile.save(this,
						filename);
				setStatus(PlaylistStatus.SAVED);
				Intent bi = new Intent();
				bi.setAction("com.mivorio.dev702818.app762183.Audio277459.PlaylistManager.broadcast.PLAYLIST_SAVED");
				bi.addCategory(Intent.CATEGORY_DEFAULT);
				bi.putExtra("com.mivorio.dev702818.app762183.PlaylistManager.extra.FILENAME", filename);
				sendBroadcast(bi);

				// Returning here keeps a successful save from reaching the error status and error
				// broadcast below.
				return;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	/**
	 * commit() writes synchronously, so a readStatus call made after this returns sees the new
	 * value.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		SharedPreferences settings = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if (settings != null) {
			SharedPreferences.Editor editor = settings.edit();
			if (editor != null) {
				editor.putString(STATUS_KEY, status.name());
				editor.commit();
			}
		}
	}

	/**
	 * Sends the current status field, so callers set the failure status first and then call this.
	 */
	private void broadcastError(String filename, String playlistId) {
		// Send error broadcast
		Intent bi = new Intent();
		bi.setAction("com.mivorio.dev702818.app762183.Audio277459.PlaylistManager.broadcast.ERROR");
		bi.addCategory(Intent.CATEGORY_DEFAULT);
		bi.putExtra("com.mivorio.dev702818.app762183.PlaylistManager.extra.STATUS", status.name());
		if (filename != null) {
			bi.putExtra("com.mivorio.dev702818.app762183.PlaylistManager.extra.FILENAME", filename);
		}
		if (playlistId != null) {
			bi.putExtra("com.mivorio.dev702818.app762183.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		}
		sendBroadcast(bi);
	}

	/**
	 * These helpers read the persisted status, so any component with a context can use them
	 * without access to the service instance.
	 */
	static boolean isExpanding(ContextWrapper context) {
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.LOADING
				|| status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.SAVING
				|| status == PlaylistStatus.EXPANDING;
	}

	@Override
	public void onCreate() {
		super.onCreate();
	}

	@Override
	public void onDestroy() {
		// A file load that is pending or running is marked cancelled, but a file created for
		// saving is left alone, so a save in progress is not interrupted.
		if (status != PlaylistStatus.SAVING && playlistFile != null
				&& (playlistFile.isPending() || playlistFile.isRunning())) {
			playlistFile.state = Playlist.PlaylistFile.LoadState.CANCELLED;
		}
		if (playlistExpander != null
				&& (playlistExpander.isPending() || playlistExpander.isRunning())) {
			playlistExpander.cancel();
		}

		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if ("com.mivorio.dev702818.app762183.Audio277459.PlaylistManager.action.LOAD".equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				String filename = intent
						.getStringExtra("com.mivorio.dev702818.app762183.PlaylistManager.extra.FILENAME");
				long maxAge = intent.getLongExtra(
						"com.mivorio.dev702818.app762183.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				} else {
					Playlist playlist = loadPlaylist(filename, maxAge);
					// Cancellation is checked before the playlist, so a cancel that arrives after
					// a successful read still reports CANCELLED_LOADING and does not replace the
					// current playlist.
					if (cancelled
							|| (playlistFile != null && playlistFile
									.isCancelled())
							|| (playlistExpander != null && playlistExpander
									.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else if (playlist != null) {
						if (playlist != null) {
							Intent bi = new Intent();
							bi.setAction("com.mivorio.dev702818.app762183.Audio277459.PlaylistManager.broadcast.PLAYLIST_LOADED");
							bi.addCategory(Intent.CATEGORY_DEFAULT);
							// The current playlist is set before the broadcast is sent, so
							// receivers can fetch it with getCurrentPlaylist.
							setCurrentPlaylist(playlist);
							bi.putExtra("com.mivorio.dev702818.app762183.PlaylistManager.extra.FILENAME", filename);
							sendBroadcast(bi);
						}
					} else {
						// A null result here means the status left by loadPlaylist, such as STALE,
						// NOT_FOUND, ERROR_LOADING or LOADING, explains why nothing was loaded.
						Intent bi = new Intent();
						bi.setAction("com.mivorio.dev702818.app762183.Audio277459.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
						bi.addCategory(Intent.CATEGORY_DEFAULT);
						bi.putExtra("com.mivorio.dev702818.app762183.PlaylistManager.extra.STATUS", status.name());
						bi.putExtra("com.mivorio.dev702818.app762183.PlaylistManager.extra.FILENAME", filename);
						sendBroadcast(bi);
					}
				}
			} else if ("com.mivorio.dev702818.app762183.Audio277459.PlaylistManager.action.EXPAND".equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				Playlist currentPlaylist = getCurrentPlaylist();
				if (currentPlaylist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				} else {
					String playlistId = currentPlaylist.id;
					Playlist playlist = null;
					// These four IDs, which default to 0, name string-array resources that are
					// read and handed to the expander.
					final int filesResId = intent.getIntExtra(
							"com.mivorio.dev702818.app762183.PlaylistManager.extra.FILES_RES_ID", 0);
					final int titlesResId = intent.getIntExtra(
							"com.mivorio.dev702818.app762183.PlaylistManager.extra.TITLES_RES_ID", 0);
					final int descriptionsResId = intent.getIntExtra(
							"com.mivorio.dev702818.app762183.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					final int trackTypesResId = intent.getIntExtra(
							"com.mivorio.dev702818.app762183.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					boolean savePlaylist = false;
					final String filename = intent
							.getStringExtra("com.mivorio.dev702818.app762183.PlaylistManager.extra.FILENAME");
					// A save is only requested when the filename is not empty. A null filename
					// passes this test and is then rejected by savePlaylist with ERROR_SAVING.
					if (!"".equals(filename)) {
						savePlaylist = intent.getBooleanExtra(
								"com.mivorio.dev702818.app762183.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
					}
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, currentPlaylist.id);
						return;
					} else if (currentPlaylist != null) {
						final Resources resources = getResources();
						if (resources != null) {
							// The expander takes the id and title, and the assignments below add
							// author, image URL, link and description, so the expanded playlist
							// keeps the current playlist's metadata.
							playlistExpander = new Playlist.PlaylistExpander(
									currentPlaylist.id,
									currentPlaylist.title);
							if (playlistExpander != null) {
								final String[] files = resources
										.getStringArray(filesResId);
								final String[] titles = resources
										.getStringArray(titlesResId);
								final String[] descriptions = resources
										.getStringArray(descriptionsResId);
								final String[] trackTypes = resources
										.getStringArray(trackTypesResId);
								playlistExpander.author = currentPlaylist.author;
								playlistExpander.imageUrl = currentPlaylist.imageUrl;
								playlistExpander.link = currentPlaylist.link;
								playlistExpander.description = currentPlaylist.description;
								playlist = playlistExpander.expand(files,
										titles, descriptions, trackTypes)
										.build();
							}
						}
					}
					// A CANCEL that arrives while expand is running shows up here through the
					// cancelled flag on the expander.
					if (playlistExpander != null && playlistExpander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else if (playlist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						if (playlist != null) {
							Intent bi = new Intent();
							bi.setAction("com.mivorio.dev702818.app762183.Audio277459.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
							bi.addCategory(Intent.CATEGORY_DEFAULT);
							setCurrentPlaylist(playlist);
							bi.putExtra("com.mivorio.dev702818.app762183.PlaylistManager.extra.PLAYLIST_ID",
									playlist.id);
							sendBroadcast(bi);
						}
						// The save runs on the same worker thread after the expanded broadcast, so
						// the status moves from EXPANDED to SAVING and then to SAVED or
						// ERROR_SAVING.
						if (savePlaylist) {
							savePlaylist(playlist, filename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				}
			} else if ("com.mivorio.dev702818.app762183.Audio277459.PlaylistManager.action.SAVE".equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				String filename = intent
						.getStringExtra("com.mivorio.dev702818.app762183.PlaylistManager.extra.FILENAME");
				// Saves whatever playlist is current, whether it came from an earlier load or an
				// earlier expand.
				savePlaylist(getCurrentPlaylist(), filename);
			} else if ("com.mivorio.dev702818.app762183.Audio277459.PlaylistManager.action.CANCEL".equals(action)) {
				// Cancellation is handled in onStartCommand.
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null
				&& "com.mivorio.dev702818.app762183.Audio277459.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
			cancelled = true;
			if (playlistFile != null) {
				playlistFile.state = Playlist.PlaylistFile.LoadState.CANCELLED;
			}
			if (playlistExpander != null) {
				playlistExpander.cancel();
			}
			stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}
}
