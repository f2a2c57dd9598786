/*
 * Shows a playlist of audio tracks with transport controls, and drives playback through a bound
 * AudioService, downloads through AudioCacheService, and playlist loading, expanding and saving
 * through Audio277464_PlaylistManager. onCreate either builds the playlist straight from resource
 * arrays or asks the manager to load or expand it. The manager answers with broadcasts to
 * PlaylistManagerReceiver, which installs the playlist and reconciles it with the service's.
 * onStart binds and registers receivers; AudioServiceReceiver mirrors playback state into the
 * controls; onStop saves, unbinds and unregisters. Binding is asynchronous, so the playlist and
 * audioService fields are null-checked nearly everywhere, and shuffle and repeat modes are read
 * back from SharedPreferences.
 */
package com.mivorio.dev702818.app762183;

import android.Manifest;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * The activity is its own click listener for the transport buttons and its own item and menu
 * listener for PlaylistAdapter, which refreshList passes as `this` when it first creates the
 * adapter.
 */
public class Audio277464 extends MivorioActivity
		implements View.OnClickListener, PlaylistAdapter.ItemListener, PlaylistAdapter.MenuListener {
	/**
	 * Dialog ids for showDialog; onCreateDialog builds each dialog once, and onPrepareDialog fills
	 * it in or, for the progress dialog, starts the metadata lookup every time it is shown.
	 */
	static final int DIALOG_TRACK_INFO = 2;
	static final int DIALOG_GETTING_TRACK_INFO = 3;
	/**
	 * Request code for the system write-settings screen; onActivityResult matches it to resume the
	 * pending sound assignment.
	 */
	private static final int REQUEST_CODE_MODIFY_SETTINGS = 50;
	/**
	 * Preferences file holding PLAYLIST_MODE and REPEAT_MODE. The list scroll position and player
	 * state go through getPreferences(0) instead, which is a separate per-activity file.
	 */
	private static final String PREFS_FILENAME = "com.mivorio.dev702818.app762183.AudioActivity";
	/**
	 * The one file name sent to the playlist manager for load, expand and save, so all three
	 * operate on the same stored playlist.
	 */
	private static final String PLAYLIST_FILENAME = "Audio277464_playlist.json";

	// Context menu groups
	private static final int MENU_GROUP_RINGTONE = 1;
	/**
	 * onCreateContextMenu here adds the track-info, ringtone, notification, alarm and share
	 * groups; onContextItemSelected also switches on the playback and cache groups below, with the
	 * menu item id carrying the playlist position.
	 */
	private static final int MENU_GROUP_NOTIFICATION_SOUND = 2;
	private static final int MENU_GROUP_ALARM_SOUND = 3;
	private static final int MENU_GROUP_SHARE = 4;
	private static final int MENU_GROUP_TRACK_INFO = 6;
	private static final int MENU_GROUP_DOWNLOAD_AND_PLAY = 11;
	private static final int MENU_GROUP_DOWNLOAD = 12;
	private static final int MENU_GROUP_CANCEL_DOWNLOAD = 13;
	private static final int MENU_GROUP_PLAY = 14;
	private static final int MENU_GROUP_RESUME = 15;
	private static final int MENU_GROUP_PAUSE = 16;
	private static final int MENU_GROUP_STOP_PLAYBACK = 17;
	private static final int MENU_GROUP_RESET = 18;
	private static final int MENU_GROUP_DELETE = 19;

	/**
	 * -1 means not yet chosen; onCreate replaces it with the app's default theme color, and it is
	 * later passed to AppUtils.getAppName for the share fallback text.
	 */
	int themeColor = -1;

	private static boolean initialized = true;
	/**
	 * Static, so one helper is shared by every instance of this activity; used only by
	 * isParentReachable.
	 */
	private static MivorioActivity.ThemeHelper themeHelper = new MivorioActivity.ThemeHelper();
	private int toolbarColor;
	private boolean shareEnabled = true;
	private boolean shareMenuEnabled = true;
	/**
	 * Set as soon as bindService is called, before onServiceConnected sets serviceBound, so
	 * onStart and playTrack do not bind a second time while a bind is in flight; onStop unbinds if
	 * either flag is set.
	 */
	private boolean serviceBindRequested = false;
	private boolean ringtoneEnabled = true;
	private boolean notificationSoundEnabled = true;
	private boolean alarmSoundEnabled = true;
	private AudioService audioService;
	private AudioServiceReceiver audioServiceReceiver;
	private AudioCacheService audioCacheService;
	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	/**
	 * Item whose metadata lookup is in progress. onSaveInstanceState stores it under
	 * "GettingTrackInfo" so a recreated activity can restart the lookup; it is cleared when the
	 * result arrives, on cancel and in onDestroy.
	 */
	AudioItem pendingTrackItem;
	/**
	 * Running lookup task, kept so the progress dialog's cancel and onDestroy can call
	 * cancel(true) on it.
	 */
	Loadable pendingInfoTask;
	private boolean serviceBound = false;
	private boolean cacheServiceBound = false;
	/**
	 * True when the track resources must be expanded by the playlist manager. It decides whether
	 * onCreate loads or builds the playlist, whether onStop saves it, and whether onRestart
	 * resyncs with the manager.
	 */
	private boolean playlistExpandable;
	/**
	 * When true, the next refreshList or player service connection starts track 0; onCreate resets
	 * it to false.
	 */
	private boolean needsRefresh;
	/**
	 * Last text put in the track title, kept even when the view is missing so onSaveInstanceState
	 * can store it and the Stopped handling can compare it with the no_track string.
	 */
	private String statusText;
	private boolean retainingInstance;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	private SeekBar seekBar;
	private TextView trackTitleView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private View trackInfoView;
	boolean showingTrackInfo;
	private CacheStatusTask cacheStatusTask;
	private Playlist playlist;
	private CacheStore cacheStore;
	/**
	 * 1, 2 or 3 for ringtone, notification or alarm while a permission request is pending, -1 when
	 * none; pendingResultCode holds the playlist position to apply it to.
	 */
	private int pendingRequestCode = -1;
	private int pendingResultCode = -1;
	/**
	 * A URI compared by hasNewHtml: a live-stream lookup for a URI equal to this value is skipped
	 * and an empty result is shown. It is saved and restored under the key "LastBad7Html".
	 */
	volatile String lastBadHtml;
	/**
	 * Refreshed from PodcastPreferences on every onStart.
	 */
	private PlayerType playerType = PlayerType.STREAM;
	/**
	 * Whether the options menu keeps its refresh item; saved across recreation.
	 */
	private boolean needRefreshAction;
	/**
	 * Scroll offset of the track info dialog's text, captured in onSaveInstanceState and reapplied
	 * by onPrepareDialog.
	 */
	int trackInfoScrollY;
	/**
	 * The trackInfo strings are what onPrepareDialog shows; an empty or null value hides that
	 * section with its heading and divider.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoDescription;
	String trackInfoShoutcast;
	private MenuItem refreshMenuItem;
	/**
	 * Set when showRefreshAction runs before the options menu exists; onCreateOptionsMenu then
	 * shows the spinner once the refresh item is available.
	 */
	private boolean startProgressWhenReady;
	/**
	 * Created during construction on the activity's thread, so runnables posted here run on the UI
	 * thread, which dialog calls need.
	 */
	private final Handler handler = new Handler();
	/**
	 * Display rotation recorded in onCreate; -1 until then.
	 */
	private int displayRotation = -1;
	
	/**
	 * One Toast reused by showToast, so a new message replaces the one on screen instead of
	 * queueing behind it.
	 */
	private Toast toast = null;
	/**
	 * Initial tint values; applyThemeColors overwrites both from the theme or the toolbar swatch.
	 */
	private int primaryColor = -536870913;
	private int secondaryColor = -536870913;

	/**
	 * Builds the share text for an item. Title "Song" with artist "A", no album and year "2001"
	 * gives "Song (A, 2001)". An empty title falls back to the bare URI with no extras. A null
	 * item, or one with no title and no URI, yields "" so callers can substitute their own
	 * fallback.
	 */
	private String buildNowPlayingText(AudioItem item) {
		String s = "";
		if (item != null) {
			s = item.title;
			if (s == null || s.length() == 0) {
				if (item.uri == null || item.uri.length() == 0) {
					s = "";
				} else {
					s = item.uri;
				}
			} else {
				// Do we have any extra info to append?
				final String artist = item.artist;
				final String album = item.album;
				final String year = item.year;
				// An extra counts only when it is non-null and non-empty.
				boolean artistValid = (artist == null || artist.length() == 0)
						? false
						: true;
				boolean albumValid = (album == null || album.length() == 0)
						? false
						: true;
				boolean yearValid = (year == null || year.length() == 0)
						? false
						: true;
				
				// The first valid extra opens the parenthesis without a comma and later ones add
				// ", ", so album plus year alone gives " (Album, 2001)".
				if (artistValid || albumValid || yearValid) {
					s += " (";
					if (artistValid) {
						s += artist;
						if (albumValid) s += ", " + album;
						if (yearValid) s += ", " + year;
					} else if (albumValid) {
						s += album;
						if (yearValid) s += ", " + year;
					} else if (yearValid) {
						s += year;	
					}
					s += ")";
				}
				
				// Web links also carry the URI after the title, separated by one space.
				if (item.isWebLink()) {
					if (s.length() > 0) s += " ";
					s += item.uri;
				}
			}
		}
		// An empty result is returned as "" instead of being formatted into the listening_to
		// string.
		return s.length() == 0 ? "" : getString(R.string.listening_to, s);
	}
	
	
	/**
	 * The service instance is taken from the ServiceBinder's serviceRef. On connect the seek bar
	 * is refreshed, the time text starts blinking if playback is paused, and the two playlists are
	 * reconciled.
	 */
	private ServiceConnection playerServiceConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName className, IBinder binder) {
			audioService = (AudioService)((ServiceBinder)binder).serviceRef.get();
			serviceBound = true;
			
			updateSeekBar();
			if (audioService.getState() == AudioService.PlaybackState.Paused) {
				if (blinkTimer != null) blinkTimer.start();
			}

			// Let the service know about our playlist if we have one
			if (playlist != null && audioService != null) {
				// If the service already has the same playlist, show that instead.
				Playlist trackInfoPlaylist = audioService.getPlaylist();
				// The service has nothing loaded, so it gets our playlist, but startPosition 0 and
				// setPlayWhenReady(false) keep it from starting playback on its own.
				if (trackInfoPlaylist == null || trackInfoPlaylist.size() == 0) {
					audioService.setPlaylist(playlist);
					audioService.startPosition = 0;
					audioService.setPlayWhenReady(false);
				} else {
					// Adopting the service's instance means the list shows the indices and state
					// of what is actually playing. When the playlists differ, both sides keep
					// their own.
					if (playlist.isSame(trackInfoPlaylist)) {
						playlist = trackInfoPlaylist;
						audioService.startPosition = 0;
						audioService.setPlayWhenReady(false);
						PlaylistAdapter pla = (PlaylistAdapter)recyclerView
								.getAdapter();
						if (pla != null) {
							pla.setPlaylist(trackInfoPlaylist);
						}
					}
				}
				
				// A refresh requested before the service was bound is carried out now that
				// playTrack can reach the service.
				if (needsRefresh) {
					playTrack(0);
					needsRefresh = false;
				}
			}
			
			// Indicators are redrawn from the stored preferences, which now take precedence over
			// whatever the service held.
			updateShuffleIndicator(getShuffleMode());
			updateRepeatIndicator(getRepeatMode());
		}
		
		@Override
		public final void onServiceDisconnected(ComponentName className) {
			// Only the flag is cleared; audioService keeps its reference until onDestroy sets it
			// to null.
			serviceBound = false;
		}
	};
	
	/**
	 * On connect it keeps the cache service instance and queues a save of the cache to
	 * "Audio277464_cache.dat"; on disconnect it also drops cacheStore.
	 */
	private ServiceConnection cacheServiceConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName className, IBinder binder) {
			audioCacheService = (AudioCacheService)((ServiceBinder)binder).serviceRef.get();
			cacheServiceBound = true;
			audioCacheService.queueSave("Audio277464_cache.dat");
		}
		
		@Override
		public final void onServiceDisconnected(ComponentName className) {
			cacheServiceBound = false;
			cacheStore = null;
		}
	};
	
	/**
	 * Each tick swaps the current-time text between visible and invisible. It is started while
	 * paused and stopped on Preparing, Playing and Stopped, and those handlers set the view
	 * visible again so it never stays hidden.
	 */
	private BlinkHelper blinkTimer = new BlinkHelper(new Runnable() {
		@Override
		public final void run() {
			if (currentTimeView != null) {
				if (blinkOn) {
					currentTimeView.setVisibility(View.VISIBLE);
				} else {
					currentTimeView.setVisibility(View.INVISIBLE);
				}
				// blinkOn starts false, so the first tick hides the text and the second shows it.
				blinkOn = !blinkOn ? true : false;
			}
		}
	});
	private boolean blinkOn = false;
	/**
	 * Self-rescheduling tick: while the service reports playing it posts itself again after 1000
	 * ms, and once playback stops it stops rescheduling, so updateSeekBar and the state receiver
	 * must restart it.
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public final void run() {
			if (audioService != null) {
				if (seekBar != null) {
					int pos = audioService.getPosition();
					// -1 is the service's "no position" value; the text then reads "0:00".
					if (pos != -1) {
						seekBar.setProgress(pos);
						setCurrentTimeText(TimeFormat.format(pos));
					} else {
						seekBar.setProgress(pos);
						setCurrentTimeText("0:00");
					}
					
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000);
					}
				}
			}
		}
	};
	
	/**
	 * Second step of assigning a sound, after write-settings access. With WRITE_EXTERNAL_STORAGE
	 * already granted it applies the sound at once; otherwise it asks, with a rationale dialog
	 * first when the platform recommends one, and onRequestPermissionsResult finishes the job
	 * using the pending codes stored here.
	 */
	private void requestSoundPermission(int requestCode, int resultCode) {
		pendingRequestCode = requestCode;
		pendingResultCode = resultCode;
		final int permVal = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
		if (permVal != PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				showConfirmDialog(getString(R.string.file_save_permission_request),
						new DialogInterface.OnClickListener() {
							@Override
							public final void onClick(DialogInterface dialog, int which) {
								switch (which) {
									case DialogInterface.BUTTON_POSITIVE: {
										// The request code is taken from the field, which holds
										// the same value as requestCode unless something reset it
										// while the dialog was open.
										ActivityCompat.requestPermissions(Audio277464.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestCode);
										break;
									}
									case DialogInterface.BUTTON_NEGATIVE: {
										pendingRequestCode = -1;
										pendingResultCode = -1;

										break;
									}
									default: {
										pendingRequestCode = -1;
										pendingResultCode = -1;
									}
								}
							}
						},
						new DialogInterface.OnCancelListener() {
							@Override
							public final void onCancel(DialogInterface dialog) {
								pendingRequestCode = -1;
								pendingResultCode = -1;
							}
						});
			} else {
				// Codes 1 to 3 are the same ones onRequestPermissionsResult switches on.
				ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
			}
		} else {
			// Permission already held: for example requestCode 2 and position 5 calls
			// setAsSound(5, TYPE_NOTIFICATION).
			switch (requestCode) {
				case 1: {
					setAsSound(pendingResultCode, RingtoneManager.TYPE_RINGTONE);
					break;
				}
				case 2: {
					setAsSound(pendingResultCode, RingtoneManager.TYPE_NOTIFICATION);
					break;
				}
				case 3: {
					setAsSound(pendingResultCode, RingtoneManager.TYPE_ALARM);
					break;
				}
			}
			// Cleared so a later permission result or activity result cannot replay this request.
			pendingRequestCode = -1;
			pendingResultCode = -1;
		}
	}

	/**
	 * Asks the playlist manager service to load the saved playlist file if it is no older than
	 * maxAge milliseconds. The answer arrives asynchronously as PLAYLIST_LOADED or
	 * PLAYLIST_NOT_LOADED, and the latter makes the receiver expand the playlist from resources.
	 */
	private void loadPlaylist(long maxAge) {
		Intent intent = new Intent("com.mivorio.dev702818.app762183.Audio277464.PlaylistManager.action.LOAD",
				null,
				this,
				Audio277464_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev702818.app762183.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
		intent.putExtra("com.mivorio.dev702818.app762183.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
		startService(intent);
	}

	/**
	 * Forgets the finished lookup, so a later cancel or onDestroy does not act on it.
	 */
	void clearTrackInfoRequest() {
		pendingInfoTask = null;
		pendingTrackItem = null;
	}

	/**
	 * Resets the stored scroll offset so the next prepared track info dialog starts at the top.
	 */
	void updateTrackInfoDialog() {
		trackInfoScrollY = 0;
	}

	/**
	 * Receives a lookup result. The pending fields are cleared first so a later cancel or
	 * onDestroy does not cancel a finished task, and the dialog work is posted to the UI-thread
	 * handler.
	 */
	void showTrackInfo(final AudioItem item, final LoadedTrack lt) {
		pendingInfoTask = null;
		pendingTrackItem = null;

		if (this.handler != null) {
			this.handler.post(new Runnable() {
				@Override
				public final void run() {
					removeDialog(DIALOG_GETTING_TRACK_INFO);
					// No metadata: only the item title is shown and the listener section is
					// blanked, which hides it in onPrepareDialog.
					if (lt == null || lt == LoadedTrack.empty()) {
						trackInfoTitle = item.title;
						trackInfoShoutcast = "";
					} else {
						String newLine = System.getProperty("line.separator");
						// A non-empty song title is placed two line breaks below the item title.
						if (lt.getSongTitle().length() > 0) {
							trackInfoTitle = item.title + newLine + newLine + lt.getSongTitle();
						} else {
							trackInfoTitle = item.title;
						}
						// A non-zero streamStatus picks the online string; the remaining lines
						// report listener counts and bitrate, one per line.
						trackInfoShoutcast = (lt.streamStatus != 0
								? getString(R.string.metadata_status_online)
								: getString(R.string.metadata_status_offline))
								+ newLine + getString(R.string.metadata_current_listeners, lt.currentListeners, lt.uniqueListeners)
								+ newLine + getString(R.string.metadata_peak_listeners, lt.peakListeners)
								+ newLine + getString(R.string.metadata_max_listeners, lt.maxListeners)
								+ newLine + getString(R.string.metadata_bitrate, lt.bitrate);
					}

					// Artist, album and year are reset to empty so stale values from an earlier
					// item are hidden.
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";

					trackInfoDescription = item.description;
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(DIALOG_TRACK_INFO);
				}
			});
		}
	}
	
	/**
	 * True for a non-null URI that differs from lastBadHtml; while lastBadHtml is null, every
	 * non-null URI counts as new.
	 */
	private boolean hasNewHtml(String dataUrl) {
		return dataUrl != null && !dataUrl.equals(lastBadHtml);
	}

	/**
	 * First step of assigning a sound when the app cannot write system settings. OK opens the
	 * system write-settings screen for this package, and onActivityResult resumes with
	 * requestSoundPermission if access was granted; Cancel or dismissal clears the pending codes.
	 */
	private void requestWriteSettingsPermission(int ringtoneType, int resultCode) {
		pendingRequestCode = ringtoneType;
		pendingResultCode = resultCode;
		showConfirmDialog(getString(R.string.write_settings_permission_request),
				new DialogInterface.OnClickListener() {
					@Override
					public final void onClick(DialogInterface dialog, int which) {
						switch (which) {
							case DialogInterface.BUTTON_POSITIVE: {
								Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
								intent.setData(Uri.parse("package:com.mivorio.dev702818.app762183"));
								startActivityForResult(intent, REQUEST_CODE_MODIFY_SETTINGS);
								break;
							}
							case DialogInterface.BUTTON_NEGATIVE: {
								pendingRequestCode = -1;
								pendingResultCode = -1;
								break;
							}
							default: {
								pendingRequestCode = -1;
								pendingResultCode = -1;
							}
						}
					}
				},
				new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dialog) {
						pendingRequestCode = -1;
						pendingResultCode = -1;
					}
				});
	}

	/**
	 * Hands newPlaylist to the service while keeping the track it is on. If the service holds a
	 * playlist that neither matches the current one nor is the same as the new one, the service is
	 * left alone; a null service or null newPlaylist also does nothing.
	 */
	private void syncServicePlaylist(Playlist newPlaylist) {
		if (audioService != null && newPlaylist != null) {
			Playlist servicePL = audioService.getPlaylist();
			if (servicePL != null) {
				Playlist.logState();
				if (!servicePL.matches(playlist)) {
					if (!servicePL.isSame(newPlaylist)) {
						return;
					}
					// Keep the track the service is currently on
					int i = servicePL.getCurrentIndex();
					if (i == -1
							|| !AudioItem.isSame(servicePL.getItem(i),
									audioService.getCurrentItem())) {
						final AudioItem item = audioService.getCurrentItem();
						if (item != null) {
							i = newPlaylist.indexOf(item);
							if (i == -1) i = newPlaylist.indexOfUri(item.uri);
						} else {
							i = -1;
						}
					}
					
					// An index not found, -1, leaves the new playlist's current index unchanged.
					if (newPlaylist.isValidIndex(i))
						newPlaylist.setCurrentIndex(i);
				}
				// The new playlist inherits the service's playback state, which saveListPosition
				// later stores.
				newPlaylist.playbackState = audioService.getState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.startPosition = 0;
		}
	}

	/**
	 * Null or empty messages are ignored.
	 */
	private void showToast(String message) {
		if (message != null && message.length() > 0) {
			if (this.toast == null) {
				this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (this.toast != null) {
				this.toast.setText(message);
				this.toast.show();
			}
		}
	}

	@SuppressWarnings("deprecation")
	private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
		ImageButton shuffleIndicator = (ImageButton)findViewById(R.id.indicator_shuffle);
		if (shuffleIndicator != null) {
			switch (shuffleMode) {
				case SEQUENTIAL: {
					shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					shuffleIndicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
					break;
				}
				case SHUFFLE: {
					shuffleIndicator.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
					break;
				}
				default: {
					shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					shuffleIndicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
					break;
				}
			}
		}
	}

	/**
	 * Applies the mode to both the local playlist and the service's. The local one is reshuffled,
	 * and the service's only if hasSameOrder reports its order differs from the freshly shuffled
	 * local one or there is no local playlist. The mode is then committed to PLAYLIST_MODE, which
	 * getShuffleMode reads back.
	 */
	private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toastMessage) {
		if (playlist != null) {
			playlist.shuffleMode = shuffleMode;
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
		}

		Playlist servicePlaylist = (audioService != null ? audioService.getPlaylist() : null);
		if (servicePlaylist != null) {
			servicePlaylist.shuffleMode = shuffleMode;
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
				if (playlist == null ? true : !servicePlaylist.hasSameOrder(playlist)) servicePlaylist.shuffle();
			}
		}

		updateShuffleIndicator(shuffleMode);
		SharedPreferences prefs = getSharedPreferences(PREFS_FILENAME, Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor ed = prefs.edit();
			if (ed != null) {
				ed.putString("PLAYLIST_MODE", shuffleMode.name());
				// commit writes synchronously, so getShuffleMode sees the new value immediately
				// afterwards.
				ed.commit();
			}
		}
		if (toastMessage != null && toastMessage.length() > 0) showToast(toastMessage);
	}

	@SuppressWarnings("deprecation")
	private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
		ImageView view = (ImageView)findViewById(R.id.indicator_repeat);

		if (view != null) {
			switch (repeatMode) {
				case OFF: {
					view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					view.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
					break;
				}
				case ONE_TRACK: {
					view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					view.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
					break;
				}
				case ALL_TRACKS: {
					view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					view.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
					// This setColorFilter replaces the one set on the line before, so ALL_TRACKS
					// ends up tinted with primaryColor.
					view.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
					break;
				}
				default: {
					view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					view.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
					break;
				}
			}
		}
	}

	/**
	 * The service is updated first so playback honours the mode at once; the local playlist,
	 * indicator and REPEAT_MODE preference follow.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastMessage) {
		if (audioService != null) {
			audioService.setRepeatMode(repeatMode);
		}
		if (playlist != null) {
			playlist.repeatMode = repeatMode;
		}
		updateRepeatIndicator(repeatMode);
		SharedPreferences prefs = getSharedPreferences(PREFS_FILENAME, Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor ed = prefs.edit();
			if (ed != null) {
				ed.putString("REPEAT_MODE", repeatMode.name());
				ed.commit();
			}
		}
		if (toastMessage != null && toastMessage.length() > 0) showToast(toastMessage);
	}


	/**
	 * The same click listener serves OK and Cancel, so callers switch on `which`; back or touching
	 * outside goes to the cancel listener instead.
	 */
	private void showConfirmDialog(String message, DialogInterface.OnClickListener onClickListener,
								   DialogInterface.OnCancelListener onCancelListener) {
		new android.support.v7.app.AlertDialog.Builder(this)
				.setMessage(message)
				.setPositiveButton(android.R.string.ok, onClickListener)
				.setNegativeButton(android.R.string.cancel, onClickListener)
				.setOnCancelListener(onCancelListener)
				.create()
				.show();
	}

	/**
	 * The pause button shows only when the service is playing our own playlist; playing another
	 * playlist, or being idle, shows the play button.
	 */
	private void updatePlayPauseButtons(boolean isPlaying) {
		boolean isPlayingCurrentPlaylist = isPlaying ? isPlayingCurrentPlaylist() : false;
		
		if (playButton == null) playButton = (ImageButton)findViewById(R.id.play);
		if (playButton != null) {
			if (isPlayingCurrentPlaylist) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		
		if (pauseButton == null) pauseButton = (ImageButton)findViewById(R.id.pause);
		if (pauseButton != null) {
			if (isPlayingCurrentPlaylist) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);	
			}
		}
	}

	/**
	 * Checks in order that external storage is mounted, a playlist exists, the position is valid,
	 * the item is not a live stream and, for ringtones, the device has telephony. Each failure
	 * shows a long toast; success hands the item, folder and type to SetRingtoneService.
	 */
	private void setAsSound(int position, int ringtoneType) {
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			if (playlist != null) {
				AudioItem item = playlist.isValidIndex(position) ? playlist.getItem(position) : null;
				if (item != null) {
					if (item.type.isLiveStream()) {
						Toast.makeText(this,
								getString(R.string.unable_to_set_live_stream, getSoundTypeName(ringtoneType)),
								Toast.LENGTH_LONG).show();
					} else if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
					} else {
						Intent intent = new Intent(this, SetRingtoneService.class);
						intent.putExtra("com.mivorio.dev702818.app762183.SetRingtoneService.AUDIO_ITEM", item);
						intent.putExtra("com.mivorio.dev702818.app762183.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
						intent.putExtra("com.mivorio.dev702818.app762183.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
						startService(intent);
					}
				} else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(this,
					getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(ringtoneType)),
					Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * The local index moves even when nothing else happens. Playback starts only when the adapter
	 * has an item at the position and the service is bound: the service gets the whole playlist
	 * plus the track index in the play intent.
	 */
	private void playTrack(int position) {
		if (playlist != null) {
			playlist.setCurrentIndex(position);
		}
		PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
		if ((adapter != null ? (AudioItem)adapter.getItem(position) : null) != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.startPosition = 0;
			audioService.setPlayWhenReady(false);
			Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			intent.putExtra("com.mivorio.dev702818.app762183.extra.TRACK_INDEX", position);
			startService(intent);
			// Nulling the cached title view makes the next updateSeekBar refresh the title from
			// the service's now-playing text.
			trackTitleView = null;
			// The bind uses the play intent; serviceBindRequested stops onStart from binding
			// again.
			if (!serviceBound) {
				serviceBindRequested = true;
				bindService(intent, playerServiceConnection, BIND_AUTO_CREATE);
			} else {
				updateSeekBar();
			}
		}
	}

	private static String getEventName() {
		// Returns "audio_event".
		return "Audio".toLowerCase() + "_event";
	}

	/**
	 * Maps a RingtoneManager type to its localized name; any other value throws
	 * IllegalArgumentException, and the callers here pass only the three types.
	 */
	private String getSoundTypeName(int ringtoneType) {
		String name;
		switch (ringtoneType) {
			case RingtoneManager.TYPE_RINGTONE:
				name = getString(R.string.ringtone);
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				name = getString(R.string.notification_sound);
				break;
			case RingtoneManager.TYPE_ALARM:
				name = getString(R.string.alarm_sound);
				break;
			default:
				throw new IllegalArgumentException("Invalid type: " + ringtoneType);
		}
		return name;
	}

	/**
	 * statusText is updated even if the view cannot be found, so the text survives recreation.
	 */
	private void setTrackTitle(String trackTitle) {
		statusText = trackTitle;
		if (trackTitleView == null) trackTitleView = (TextView)findViewById(R.id.track_title);
		if (trackTitleView != null) trackTitleView.setText(trackTitle);
	}

	private void setCurrentTimeText(String currentTime) {
		// Views are looked up lazily and cached; onStop drops the title view and seek bar but
		// keeps these two.
		if (currentTimeView == null) currentTimeView = (TextView)findViewById(R.id.time_current);
		if (currentTimeView != null) currentTimeView.setText(currentTime);
	}

	private void setTotalTimeText(String totalTime) {
		if (totalTimeView == null) totalTimeView = (TextView)findViewById(R.id.time_total);
		if (totalTimeView != null) totalTimeView.setText(totalTime);
	}

	/**
	 * Publishes a fresh playlist skeleton carrying the current modes and owner class as the
	 * manager's current playlist, then asks the manager to fill it from the four resource arrays
	 * and save it. The refresh spinner shows until PLAYLIST_EXPANDED or an ERROR_EXPANDING status
	 * hides it.
	 */
	private void expandPlaylist() {
		Intent intent = new Intent("com.mivorio.dev702818.app762183.Audio277464.PlaylistManager.action.EXPAND",
				null,
				getApplicationContext(),
				Audio277464_PlaylistManager.class);
		Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
		builder.name = "Audio277464/playlist_762183_702818_277464";
		builder.source = Playlist.PlaylistSource.AUTOMATIC;
		builder.shuffleMode = getShuffleMode();
		builder.repeatMode = getRepeatMode();
		builder.ownerClassName = getClass().getName();
		Audio277464_PlaylistManager.setCurrentPlaylist(builder.build());
		intent.putExtra("com.mivorio.dev702818.app762183.PlaylistManager.extra.FILES_RES_ID",
				R.array.Audio277464_track_files);
		intent.putExtra("com.mivorio.dev702818.app762183.PlaylistManager.extra.TITLES_RES_ID",
				R.array.Audio277464_track_titles);
		intent.putExtra("com.mivorio.dev702818.app762183.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
				R.array.Audio277464_track_descriptions);
		intent.putExtra("com.mivorio.dev702818.app762183.PlaylistManager.extra.TRACK_TYPES_RES_ID",
				R.array.Audio277464_track_types);
		intent.putExtra("com.mivorio.dev702818.app762183.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
		intent.putExtra("com.mivorio.dev702818.app762183.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		showRefreshAction();
	}

	/**
	 * The first call creates the adapter with this activity as its listeners; later calls only
	 * swap the playlist. The list then scrolls to the "listIndex" saved by saveListPosition, 0 if
	 * none.
	 */
	private void refreshList() {
		if (recyclerView != null) {
			if (recyclerView.getAdapter() == null) {
				recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist,
						R.layout.audio_list_row_audio277464));
			} else {
				PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
				if (adapter != null) {
					adapter.setPlaylist(playlist);
				}
			}
			SharedPreferences prefs = getPreferences(0);
			if (prefs != null) {
				int listIndex = prefs.getInt("listIndex", 0);
				if (layoutManager != null) {
					layoutManager.scrollToPosition(listIndex);
				}
			}
			if (needsRefresh && playlist != null && audioService != null) {
				boolean currentPlaylist = playlist.isSame(audioService.getPlaylist());
				// Reads as isStopped() || (isPaused() && !currentPlaylist): a stopped service
				// always restarts at track 0, a paused one only when it holds a different
				// playlist.
				if (audioService.isStopped() || audioService.isPaused() && !currentPlaylist) {
					playTrack(0);
				}
				needsRefresh = false;
			}
		}
	}

	/**
	 * The stored name wins and defaults to OFF when the key is missing, so the playlist and
	 * service fallbacks run only if the preferences object is null. A stored name that is not a
	 * RepeatMode makes valueOf throw IllegalArgumentException.
	 */
	private Playlist.RepeatMode getRepeatMode() {
		Playlist.RepeatMode repeatMode = null;
		SharedPreferences prefs = getSharedPreferences(PREFS_FILENAME, Context.MODE_PRIVATE);
		if (prefs != null) {
			repeatMode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
		}
		if (repeatMode == null) {
			if (playlist != null) {
				repeatMode = playlist.repeatMode;
			} else if (audioService != null) {
				repeatMode = audioService.getRepeatMode();
			} else {
				repeatMode = Playlist.RepeatMode.OFF;
			}
		}
		return repeatMode;
	}

	/**
	 * Same order as getRepeatMode: stored PLAYLIST_MODE, defaulting to SEQUENTIAL, with the other
	 * fallbacks only when no preferences are available.
	 */
	private Playlist.ShuffleMode getShuffleMode() {
		Playlist.ShuffleMode shuffleMode = null;
		SharedPreferences prefs = getSharedPreferences(PREFS_FILENAME, Context.MODE_PRIVATE);
		if (prefs != null) {
			shuffleMode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
		}
		if (shuffleMode == null) {
			if (playlist != null) {
				shuffleMode = playlist.shuffleMode;
			} else if (audioService != null) {
				shuffleMode = audioService.getShuffleMode();
			} else {
				shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		return shuffleMode;
	}

	private void saveListPosition() {
		if (layoutManager != null) {
			// -1 means no row is fully visible and is stored as 0 so refreshList scrolls to the
			// top.
			int firstVisible = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (firstVisible == -1) {
				firstVisible = 0;
			}
			SharedPreferences prefs = getPreferences(0);
			if (prefs != null) {
				SharedPreferences.Editor ed = prefs.edit();
				if (ed != null) {
					ed.putInt("listIndex", firstVisible);
					if (playlist != null) {
						// With a playlist, its playback state name and current index are stored
						// beside the scroll position.
						ed.putString("playerState", playlist.playbackState.name());
						ed.putInt("currentTrack", playlist.getCurrentIndex());
					}
					ed.commit();
				}
			}
		}
	}

	/**
	 * True when the service holds a playlist isSame to ours, whether or not it is playing; false
	 * while unbound or without a playlist.
	 */
	private boolean isPlayingCurrentPlaylist() {
		return audioService != null && playlist != null && playlist.isSame(audioService.getPlaylist());
	}

	private boolean canWriteSettings() {
		// Below Android M the method returns true without asking Settings.System.canWrite.
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
	}

	private boolean hasTelephony() {
		TelephonyManager tm = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
		// Only a phone type of NONE counts as no telephony; a missing TelephonyManager is treated
		// as present. This gates the ringtone menu entry and setAsSound.
		return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	/**
	 * Swaps the refresh item for the progress layout, or, when onCreateOptionsMenu has not run
	 * yet, leaves a flag so it shows the spinner once the item exists.
	 */
	private void showRefreshAction() {
		if (refreshMenuItem != null) {
			refreshMenuItem.setActionView(R.layout.refresh_progress);
			startProgressWhenReady = false;
		} else {
			startProgressWhenReady = true;
		}
	}

	private void hideRefreshAction() {
		if (refreshMenuItem != null) {
			refreshMenuItem.setActionView(null);
		}
		startProgressWhenReady = false;
	}

	/**
	 * The playlist is handed over through the manager's static current-playlist slot, the same
	 * slot expandPlaylist writes and load results are read from, then SAVE is started.
	 */
	private void savePlaylist() {
		Intent intent = new Intent("com.mivorio.dev702818.app762183.Audio277464.PlaylistManager.action.SAVE",
				null,
				this,
				Audio277464_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev702818.app762183.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
		Audio277464_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}
	
	/**
	 * Looks the seek bar up again on every call. It is enabled only when the service holds our
	 * playlist: max is the duration, a -1 position or duration shows "0:00", and the progress tick
	 * is started while playing. The change listener seeks only for user drags.
	 */
	private void updateSeekBar() {
		seekBar = (SeekBar)findViewById(R.id.seekbar);
		if (seekBar != null) {
			if (audioService != null && isPlayingCurrentPlaylist()) {
				seekBar.setEnabled(true);
				if (audioService.hasTrack()) {
					seekBar.setMax(audioService.getDuration());
					if (trackTitleView == null) setTrackTitle(audioService.getNowPlayingText());
					int pos = audioService.getPosition();
					if (pos != -1) {
						seekBar.setProgress(pos);
						setCurrentTimeText(TimeFormat.format(pos));
					} else {
						seekBar.setProgress(0);
						setCurrentTimeText("0:00");
					}

					int duration = audioService.getDuration();
					if (duration != -1) {
						setTotalTimeText(TimeFormat.format(duration));
					} else {
						setTotalTimeText("0:00");
					}

					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000);
					}
				} else {
					seekBar.setProgress(0);
				}

				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					@Override
					public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromTouch) {
						if (fromTouch && audioService != null) {
							// The time text follows the drag even if the service switched
							// playlists, but seeking is skipped then.
							if (isPlayingCurrentPlaylist()) audioService.seekTo(progress);
							setCurrentTimeText(TimeFormat.format(progress));
						}
					}

					@Override
					public final void onStartTrackingTouch(SeekBar seekBar) {}

					@Override
					public final void onStopTrackingTouch(SeekBar seekBar) {}
				});
				
				updatePlayPauseButtons(audioService.isPlaying());
			} else {
				seekBar.setEnabled(false);
			}
		}
	}

	/**
	 * Background pass that reconciles cache entries with files on disk and with playback state,
	 * returning whether any entry changed. `activity` must be set before execute, since
	 * doInBackground reads the activity's fields from the worker thread.
	 */
	final class CacheStatusTask extends AsyncTask {
		Audio277464 activity;
		
		@Override
		protected final Object doInBackground(Object... ignored) {
			boolean needRefresh;
			if (activity.playlist != null && activity.audioCacheService != null) {
				// Connectivity feeds the file-existence check below; auto-download settings decide
				// whether queued items start downloading.
				boolean available = ConnectivityUtils.isConnected();
				boolean unmetered = CacheSettings.isAutoDownloadEnabled();
				
				if (activity.audioService != null) {
					boolean currentPlaylist = activity.playlist.isSame(activity.audioService.getPlaylist());

					// Get the currently playing item
					AudioItem playingItem = currentPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();

					// Run through all playlist items and see if their cache entry is in a bad state
					int count = activity.playlist.size();
					needRefresh = false;
					for (int i = 0; i < count && !isCancelled(); ++i) {
						AudioItem item = activity.playlist.getItem(i);
						if (item != null) {
							final String uriStr = item.uri;

							// Compared against AudioItem.empty() when the service holds another
							// playlist, so isCurrentItem is normally false then.
							boolean isCurrentItem = item.isSameAs(playingItem);

							// Do we have such a cache entry?
							if (activity.audioCacheService.contains(uriStr)) {
								CacheItem cacheItem = activity.audioCacheService.getItem(uriStr);
								
								if (cacheItem.downloaded) {
									// Does the cache file exist?
									boolean exists = available && activity.audioCacheService != null
											&& uriStr != null
											&& uriStr.length() > 0
											&& new File(activity.audioCacheService.getStringValue(uriStr)).exists();
											
									// If not, remove the cached state
									if (!exists) {
										activity.audioCacheService.putBoolean(uriStr, false);
										needRefresh = true;
									}
								}
								
								CacheItem.CacheItemType cacheItemType = cacheItem.type;

								// With auto-download on, entries marked QUEUED start downloading,
								// skipping items that are not downloadable or are live streams.
								if (unmetered && cacheItemType == CacheItem.CacheItemType.QUEUED) {
									// If we have unmetered network, start downloading anything marked as QUEUED
									if (item.isDownloadable() && !item.type.isLiveStream()) activity.audioCacheService.download(item.uri, false, false);
								} else {
									if (cacheItemType == CacheItem.CacheItemType.PLAYING
											|| cacheItemType == CacheItem.CacheItemType.STREAMING) {
										// A PLAYING or STREAMING mark on anything other than the
										// service's current item of this playlist is reset to
										// STOPPED.
										if (!currentPlaylist || !isCurrentItem) {
											activity.audioCacheService.putType(uriStr, CacheItem.CacheItemType.STOPPED);
											needRefresh = true;
										}
									}
								}
							}

							// Finally, if this is the current item, do we have the correct status?
							if (currentPlaylist && isCurrentItem) {
								if (activity.audioService.isPlaying()) {
									if (activity.audioService.isStreaming()) {
										activity.audioCacheService.putType(uriStr, CacheItem.CacheItemType.STREAMING);
										needRefresh = true;
									} else {
										activity.audioCacheService.putType(uriStr, CacheItem.CacheItemType.PLAYING);
										needRefresh = true;
									}
								} else if (activity.audioService.isPaused()) {
									activity.audioCacheService.putType(uriStr, CacheItem.CacheItemType.PAUSED);
									needRefresh = true;
								}
							}
						}
					}
				} else {
					// Run through all playlist items and see if they're cached
					int count = activity.playlist.size();
					needRefresh = false;
					for (int i = 0; i < count && !isCancelled(); ++i) {
						AudioItem item = activity.playlist.getItem(i);
						if (item != null) {
							final String uriStr = item.uri;

							// Do we have such a cache entry?
							if (activity.audioCacheService.contains(uriStr)) {
								CacheItem cacheItem = activity.audioCacheService.getItem(uriStr);
								
								if (cacheItem.downloaded) {
									// Does the cache file exist?
									boolean exists = available && activity.audioCacheService != null
											&& uriStr != null
											&& uriStr.length() > 0
											&& new File(activity.audioCacheService.getStringValue(uriStr)).exists();
											
									// If not, remove the cached state
									if (!exists) {
										activity.audioCacheService.putBoolean(uriStr, false);
										needRefresh = true;
									}
								}
							}
						}
					}
				}
			} else {
				if (activity.playlist != null) {
					AudioCacheService service = activity.audioCacheService;
				}
				// Without a playlist or cache service there is nothing to reconcile, so no
				// refresh.
				needRefresh = false;
			}
			
			return new Boolean(needRefresh);
		}
		
		@Override
		protected final void onCancelled() {}

		@Override
		protected final void onPostExecute(Object refreshObj) {
			Boolean refresh = (Boolean)refreshObj;
			// A cancelled task leaves the list alone even if entries changed.
			if (!isCancelled()) {
				if (refresh && activity.recyclerView != null) {
					RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
					if (adapter != null) adapter.notifyDataSetChanged();
				}
			}
		}
	}
	
	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}
	
	/**
	 * Ignores every broadcast while the service holds a different playlist, so another screen's
	 * playback does not touch these controls.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (isPlayingCurrentPlaylist()) {
				if ("com.mivorio.dev702818.app762183.broadcast.STATE_CHANGED".equals(action)) {
					final String stateName = intent.getStringExtra("com.mivorio.dev702818.app762183.extra.STATE");
					// valueOf throws if the state extra is missing or names no PlaybackState.
					switch (AudioService.PlaybackState.valueOf(stateName)) {
						case Preparing: {
							if (audioService != null) {
								setTrackTitle(audioService.getNowPlayingText());
							}
							updatePlayPauseButtons(true);
							if (blinkTimer != null && currentTimeView != null) {
								blinkTimer.stop();
								currentTimeView.setVisibility(View.VISIBLE);
							}
							// A new track starts from zero before the service reports a position.
							if (seekBar != null) seekBar.setProgress(0);
							setCurrentTimeText("0:00");
							break;
						}
						case Playing: {
							updateSeekBar();
							updatePlayPauseButtons(true);
							if (blinkTimer != null && currentTimeView != null) {
								blinkTimer.stop();
								currentTimeView.setVisibility(View.VISIBLE);
							}
							break;
						}
						// The pause button hides and the time text starts blinking; blinking stops
						// when any other state arrives.
						case Paused: {
							updatePlayPauseButtons(false);
							if (blinkTimer != null) blinkTimer.start();
							break;
						}
						case Stopped: {
							if (seekBar == null) seekBar = (SeekBar)findViewById(R.id.seekbar);
							if (seekBar != null) seekBar.setProgress(0);
							setCurrentTimeText("0:00");
							updatePlayPauseButtons(false);
							if (blinkTimer != null && currentTimeView != null) {
								blinkTimer.stop();
								currentTimeView.setVisibility(View.VISIBLE);
							}
							// A Stopped broadcast blanks the title unless it is null or already
							// the no_track string.
							if (statusText == null || statusText.equals(getString(R.string.no_track))) {
								// Leave track title alone
							} else {
								setTrackTitle("");
							}
							break;
						}
						default: {
							
						}
					}
					
					// Rows show per-track state, so the whole list is redrawn after each state
					// change.
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) adapter.notifyDataSetChanged();
				} else if ("com.mivorio.dev702818.app762183.broadcast.POSITION_CHANGED".equals(action)) {
					if (seekBar != null) {
						int pos = intent.getIntExtra("com.mivorio.dev702818.app762183.extra.SEEK_POSITION", 0);
						seekBar.setProgress(pos);
						setCurrentTimeText(TimeFormat.format(pos));
					}
				} else if ("com.mivorio.dev702818.app762183.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
					String text = intent.getStringExtra("com.mivorio.dev702818.app762183.extra.NOW_PLAYING_TEXT");
					// Empty text becomes the no_track string; with the service stopped, non-empty
					// text is blanked unless statusText is null or already no_track.
					if (text == null || text.length() == 0) {
						text = getString(R.string.no_track);
					} else {
						if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped) {
							// When stopped, clear the text unless the status is already "no track"
							if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
								text = "";
							}
						}
					}
					
					setTrackTitle(text);
				} else if (!"com.mivorio.dev702818.app762183.broadcast.TRACK_CHANGED".equals(action)
						&& "com.mivorio.dev702818.app762183.broadcast.ERROR".equals(action)) {
					final String errorMessage = intent.getStringExtra("com.mivorio.dev702818.app762183.extra.ERROR_MESSAGE");
					if (errorMessage != null) setTrackTitle(errorMessage);
				}
			}
		}
	}
	
	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			if ("com.mivorio.dev702818.app762183.SetRingtoneService.RINGTONE_SET".equals(action)) {

			} else if ("com.mivorio.dev702818.app762183.SetRingtoneService.ERROR".equals(action)) {

			}
		}
	}

	/**
	 * Handles playlist manager results. shouldReloadServicePlaylist is computed against the
	 * previous playlist before it is replaced, and it is false whenever audioService is null, so
	 * the later audioService calls run only when it is bound.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			boolean shouldReloadServicePlaylist = true;

			final String action = intent.getAction();
			if ("com.mivorio.dev702818.app762183.Audio277464.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// The service keeps a different playlist of its own
				if (audioService == null
						|| audioService.getPlaylist() != null && !audioService.getPlaylist().isSame(playlist)) {
					shouldReloadServicePlaylist = false;
				}

				// Retain the old repeat and shuffle modes
				Playlist.RepeatMode oldRepeatMode = getRepeatMode();
				Playlist.ShuffleMode oldShuffleMode = getShuffleMode();

				// The loaded playlist is read from the manager's static slot, not from the intent.
				Playlist loadedPlaylist = Audio277464_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;
					playlist.repeatMode = oldRepeatMode;
					playlist.shuffleMode = oldShuffleMode;
					syncServicePlaylist(playlist);
					refreshList();
					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());
					// The loaded playlist, now carrying the stored modes, is saved back through
					// the manager.
					savePlaylist();
					if (shouldReloadServicePlaylist) {
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
					}

					updateSeekBar();
					if (audioService != null && isPlayingCurrentPlaylist()) {
						AudioService.PlaybackState state = audioService.getState();
						if (state == AudioService.PlaybackState.Paused) {
							if (blinkTimer != null) blinkTimer.start();
						}
					}
				}
			} else if ("com.mivorio.dev702818.app762183.Audio277464.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// No usable saved playlist, so it is rebuilt from the resource arrays.
				expandPlaylist();
			} else if ("com.mivorio.dev702818.app762183.Audio277464.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				if (audioService == null
						|| audioService.getPlaylist() != null && !audioService.getPlaylist().isSame(playlist)) {
					shouldReloadServicePlaylist = false;
				}

				// Expansion follows the loaded path, minus the save, since the expand request
				// already asked for saving after expanding; the spinner is hidden in either case.
				Playlist.RepeatMode prm = getRepeatMode();
				Playlist.ShuffleMode psm = getShuffleMode();
				Playlist expandedPlaylist = Audio277464_PlaylistManager.getCurrentPlaylist();
				if (expandedPlaylist != null) {
					playlist = expandedPlaylist;
					playlist.repeatMode = prm;
					playlist.shuffleMode = psm;
					syncServicePlaylist(playlist);
					refreshList();
					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());
					if (shouldReloadServicePlaylist) {
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
					}
				}

				hideRefreshAction();
			} else if (!"com.mivorio.dev702818.app762183.Audio277464.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
					&& "com.mivorio.dev702818.app762183.Audio277464.PlaylistManager.broadcast.ERROR".equals(action)) {
				// Only ERROR_EXPANDING reacts, by hiding the spinner; a status name that is not a
				// PlaylistStatus makes valueOf throw.
				String statusName = intent.getStringExtra("com.mivorio.dev702818.app762183.PlaylistManager.extra.STATUS");
				if (statusName != null) {
					switch (PlaylistStatus.valueOf(statusName)) {
						case ERROR_EXPANDING: {
							hideRefreshAction();
							break;
						}

						default: {
							break;
						}
					}
				}
			}
		}
	}

	@Override
	public final void onItemClick(int position) {
		// Negative positions from the adapter are ignored.
		if (position >= 0) {
			playTrack(position);
			getEventName();
			getActivityTitleForAnalytics();
		}
	}

	@Override
	public final void onCreateContextMenu(ContextMenu menu, int position) {
		// An invalid position adds no entries. Each entry uses the position as its item id, which
		// onContextItemSelected reads back, and the ringtone entry also needs telephony.
		if (playlist != null && playlist.isValidIndex(position)) {
			AudioItem item = playlist.getItem(position);
			if (item != null) {
				menu.setHeaderTitle(item.title);
				menu.add(MENU_GROUP_TRACK_INFO, position, 0, R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			if (ringtoneEnabled && hasTelephony()) {
				menu.add(MENU_GROUP_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
			}
			if (notificationSoundEnabled) {
				menu.add(MENU_GROUP_NOTIFICATION_SOUND, position, 0, R.string.audio_context_menu_notification_sound);
			}
			if (alarmSoundEnabled) {
				menu.add(MENU_GROUP_ALARM_SOUND, position, 0, R.string.audio_context_menu_alarm_sound);
			}
			if (shareEnabled) {
				menu.add(MENU_GROUP_SHARE, position, 0, R.string.audio_context_menu_share);
			}
		}
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio"; //$NON-NLS-1$
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio277464_activity_title);
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	protected boolean isParentReachable() {
		// Delegates to the shared static ThemeHelper with the "material" style name.
		return themeHelper.isParentReachable(this, "material");
	}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	/**
	 * -1 derives the primary color from the toolbar_theme attribute's themed context; any other
	 * value is used as given. If toolbar_theme resolves to 0, the primary color is left as it was
	 * and the secondary color copies it; otherwise the secondary is the theme's inactive color.
	 */
	private void applyThemeColors(int toolbarColor) {
		if (toolbarColor == -1) {
			int themeId = ThemeUtils.resolveResourceId(Audio277464.this, R.attr.toolbar_theme);
			if (themeId != 0) {
				primaryColor = ThemeUtils.getActiveColor(ThemeUtils.getThemedContext(Audio277464.this, themeId));
			}
		} else {
			primaryColor = toolbarColor;
		}
		
		secondaryColor = primaryColor;
		int themeId = ThemeUtils.resolveResourceId(Audio277464.this, R.attr.toolbar_theme);
		if (themeId != 0) {
			secondaryColor = ThemeUtils.getInactiveColor(ThemeUtils.getThemedContext(Audio277464.this, themeId), primaryColor);
		}
		
		// Transport buttons and time texts take the primary color; the shuffle and repeat
		// indicators take the secondary one until their modes retint them.
		ImageView playView = (ImageView)findViewById(R.id.play);
		if (playView != null)
			playView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		playView = (ImageView)findViewById(R.id.pause);
		if (playView != null)
			playView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		TextView text = (TextView)findViewById(R.id.track_title);
		if (text != null) text.setTextColor(primaryColor);
		text = (TextView)findViewById(R.id.time_current);
		if (text != null) text.setTextColor(primaryColor);
		playView = (ImageView)findViewById(R.id.prev);
		if (playView != null)
			playView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		playView = (ImageView)findViewById(R.id.next);
		if (playView != null)
			playView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		playView = (ImageView)findViewById(R.id.indicator_shuffle);
		if (playView != null)
			playView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
		playView = (ImageView)findViewById(R.id.indicator_repeat);
		if (playView != null)
			playView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
		text = (TextView)findViewById(R.id.time_total);
		if (text != null) text.setTextColor(primaryColor);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setToolbarTitle(R.string.Audio277464_activity_title);

		// NO_ID leaves the inflated root with the id from its own layout; if inflation yields
		// nothing, the stub is hidden.
		ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
		if (stub != null) {
			stub.setLayoutResource(R.layout.music_controls);
			stub.setInflatedId(View.NO_ID);
			View view = stub.inflate();
			if (view == null) stub.setVisibility(View.GONE);
		}

		if (playButton == null) playButton = (ImageButton)findViewById(R.id.play);
		if (playButton != null) {
			playButton.setOnClickListener(this);
		}

		if (pauseButton == null) pauseButton = (ImageButton)findViewById(R.id.pause);
		if (pauseButton != null) {
			pauseButton.setOnClickListener(this);
		}
		
		ImageButton prevButton = (ImageButton)findViewById(R.id.prev);
		if (prevButton != null) {
			prevButton.setOnClickListener(this);
		}
		
		ImageButton nextButton = (ImageButton)findViewById(R.id.next);
		if (nextButton != null) {
			nextButton.setOnClickListener(this);
		}

		ImageButton shuffleButton = (ImageButton)findViewById(R.id.indicator_shuffle);
		if (shuffleButton != null) {
			// Tinted according to the shuffle mode
			shuffleButton.setOnClickListener(this);
		}

		ImageButton repeatButton = (ImageButton)findViewById(R.id.indicator_repeat);
		if (repeatButton != null) {
			// Tinted according to the repeat mode
			repeatButton.setOnClickListener(this);
		}

		// The recycler view is used without a null check, so the layout must contain
		// R.id.recycler.
		recyclerView = (RecyclerView)findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		if (themeColor == -1) {
			themeColor = AppUtils.getDefaultThemeColor(this);
		}
		
		boolean startTrackInfoTask = false;
		if (savedInstanceState != null) {
			// Get whether the track info dialog is showing
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			// A lookup that was in flight, or a dialog that was showing, means track info must be
			// restored, which affects the load's max age below.
			startTrackInfoTask = (pendingTrackItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo"))
					!= null;
			if (!startTrackInfoTask) startTrackInfoTask = showingTrackInfo;
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null) setTrackTitle(statusText);
			
			startProgressWhenReady = savedInstanceState
					.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}
		
		// Any refresh request from before recreation is dropped.
		needsRefresh = false;
		// When the manager is idle: an expandable playlist is loaded, accepting a saved copy up to
		// 86400000 ms, 24 hours, old, or with max age 0 while track info is being restored; a
		// fixed playlist is built here from the resource arrays and shown immediately.
		if (!Audio277464_PlaylistManager.isLoadingOrExpanding(this)) {
			playlistExpandable =
					Playlist.isExpandable(this, R.array.Audio277464_track_types, R.array.Audio277464_track_files);
			if (playlistExpandable) {
				needRefreshAction = true;
				loadPlaylist(!showingTrackInfo && !startTrackInfoTask
						? 86400000L
						: 0L);
			} else {
				Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
				builder.name = "Audio277464/playlist_762183_702818_277464";
				Playlist.PlaylistExpander tracksBuilder = builder.addTracks(this, R.array.Audio277464_track_files,
						R.array.Audio277464_track_titles, R.array.Audio277464_track_descriptions,
						R.array.Audio277464_track_types);
				tracksBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
				tracksBuilder.shuffleMode = getShuffleMode();
				tracksBuilder.repeatMode = getRepeatMode();
				tracksBuilder.ownerClassName = getClass().getName();
				playlist = tracksBuilder.build();
				refreshList();
			}
		} else {
			// Do we just need a refresh action?
			if (savedInstanceState == null) {
				// The manager is busy, so the playlist arrives later by broadcast; on a fresh
				// start, expandability is recomputed for the refresh action.
				needRefreshAction = playlistExpandable =
						Playlist.isExpandable(this, R.array.Audio277464_track_types,
								R.array.Audio277464_track_files);
			}

			if (Audio277464_PlaylistManager.isExpanding(this)) {
				showRefreshAction();
			}
		}

		// Volume keys on this screen adjust the music stream.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		LinearLayout adView = (LinearLayout)findViewById(R.id.contentAdLayout);
		AdHelper.setupAds(this, adView);

		// Keep track of original rotation
		Display d = ((WindowManager)getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
		if (d != null) displayRotation = d.getRotation();

		// Initial colors come from the theme; onToolbarSwatchReady may later retint.
		applyThemeColors(-1);
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		// The track info dialog's view is kept in trackInfoView so onPrepareDialog and
		// onSaveInstanceState can reach its fields; closing it by OK or cancel clears
		// showingTrackInfo.
		Dialog dialog = null;
		switch (id) {
			case DIALOG_TRACK_INFO: {
				trackInfoView = LayoutInflater.from(this)
						.inflate(R.layout.audio_track_info, null);
				dialog = new android.support.v7.app.AlertDialog.Builder(this)
						.setCancelable(true)
						.setView(trackInfoView)
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
							@Override
							public final void onClick(DialogInterface dialog, int which) {
								showingTrackInfo = false;
							}
						})
						.setOnCancelListener(new DialogInterface.OnCancelListener() {
							@Override
							public final void onCancel(DialogInterface dialog) {
								showingTrackInfo = false;
							}
						})
						.create();
				break;
			}
			case DIALOG_GETTING_TRACK_INFO: {
				ProgressDialog pd = new ProgressDialog(this);
				dialog = pd;
				pd.setMessage(getString(R.string.getting_track_info));
				pd.setIndeterminate(true);
				// Cancelling the progress dialog cancels the running lookup and removes the
				// dialog, so it is rebuilt fresh next time.
				pd.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dialog) {
						if (pendingInfoTask != null) {
							pendingInfoTask.cancel(true);
							pendingInfoTask = null;
							pendingTrackItem = null;
							removeDialog(DIALOG_GETTING_TRACK_INFO);
						}
					}
				});
				break;
			}
			default: {
				dialog = super.onCreateDialog(id);
				break;
			}
		}

		return dialog;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		if (id == DIALOG_TRACK_INFO) {
			if (showingTrackInfo && trackInfoView != null) {
				TextView textView = (TextView)trackInfoView.findViewById(R.id.title_text);
				if (textView != null) {
					if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
						textView.setText(trackInfoTitle);
					} else {
						textView.setText(getString(R.string.track_has_no_title));
					}
				}

				View heading = trackInfoView.findViewById(R.id.artist_heading);
				View line = trackInfoView.findViewById(R.id.artist_line);
				textView = (TextView)trackInfoView.findViewById(R.id.artist_text);
				if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
					if (heading != null) heading.setVisibility(View.VISIBLE);
					if (line != null) line.setVisibility(View.VISIBLE);
					if (textView != null) {
						textView.setText(trackInfoArtist);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (heading != null) heading.setVisibility(View.GONE);
					if (line != null) line.setVisibility(View.GONE);
					if (textView != null) textView.setVisibility(View.GONE);
				}

				heading = trackInfoView.findViewById(R.id.album_heading);
				line = trackInfoView.findViewById(R.id.album_line);
				textView = (TextView)trackInfoView.findViewById(R.id.album_text);
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
					if (heading != null) heading.setVisibility(View.VISIBLE);
					if (line != null) line.setVisibility(View.VISIBLE);
					if (textView != null) {
						textView.setText(trackInfoAlbum);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (heading != null) heading.setVisibility(View.GONE);
					if (line != null) line.setVisibility(View.GONE);
					if (textView != null) textView.setVisibility(View.GONE);
				}

				heading = trackInfoView.findViewById(R.id.year_heading);
				line = trackInfoView.findViewById(R.id.year_line);
				textView = (TextView)trackInfoView.findViewById(R.id.year_text);
				if (trackInfoYear != null && trackInfoYear.length() > 0) {
					if (heading != null) heading.setVisibility(View.VISIBLE);
					if (line != null) line.setVisibility(View.VISIBLE);
					if (textView != null) {
						textView.setText(trackInfoYear);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (heading != null) heading.setVisibility(View.GONE);
					if (line != null) line.setVisibility(View.GONE);
					if (textView != null) textView.setVisibility(View.GONE);
				}

				heading = trackInfoView.findViewById(R.id.shoutcast_heading);
				line = trackInfoView.findViewById(R.id.shoutcast_line);
				textView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
					if (heading != null) heading.setVisibility(View.VISIBLE);
					if (line != null) line.setVisibility(View.VISIBLE);
					if (textView != null) {
						textView.setText(trackInfoShoutcast);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (heading != null) heading.setVisibility(View.GONE);
					if (line != null) line.setVisibility(View.GONE);
					if (textView != null) textView.setVisibility(View.GONE);
				}

				heading = trackInfoView.findViewById(R.id.description_heading);
				line = trackInfoView.findViewById(R.id.description_line);
				textView = (TextView)trackInfoView.findViewById(R.id.description_text);
				if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
					if (heading != null) heading.setVisibility(View.VISIBLE);
					if (line != null) line.setVisibility(View.VISIBLE);
					if (textView != null) {
						textView.setText(trackInfoDescription);
						textView.setVisibility(View.VISIBLE);
						final ScrollView scrollView = (ScrollView)trackInfoView
								.findViewById(R.id.scrollview);
						if (scrollView != null) {
							// Posted so the scroll happens after the text is laid out.
							scrollView.post(new Runnable() {
								@Override
								public final void run() {
									// Scroll back to where we were last time
									scrollView.scrollTo(0, trackInfoScrollY);
								}
							});
						}
					}
				} else {
					if (heading != null) heading.setVisibility(View.GONE);
					if (line != null) line.setVisibility(View.GONE);
					if (textView != null) textView.setVisibility(View.GONE);
				}
			}
		} else if (id == DIALOG_GETTING_TRACK_INFO) {
			final AudioItem item = pendingTrackItem;
			if (item != null) {
				// Live streams query their URI with MetadataFetchTask unless it equals
				// lastBadHtml, in which case an empty result is shown straight away.
				if (item.type.isLiveStream()) {
					// Stream item: query the server's status page
					if (hasNewHtml(item.uri)) {
						pendingTrackItem = item;
						MetadataFetchTask.LoadListener callback = new Audio277464_TrackLoadCallback(this, item);
						MetadataFetchTask task = new MetadataFetchTask(callback);
						pendingInfoTask = task;
						task.execute(new String[]{item.uri});
					} else {
						showTrackInfo(item, LoadedTrack.empty());
					}
				} else {
					pendingTrackItem = item;
					MetadataCallback callback = new Audio277464_TrackInfoCallback(this, item);
					// Assets are opened from the APK's assets, prefixed with the playlist folder
					// when it is non-empty: folder "audio" and URI "a.mp3" open "audio/a.mp3".
					// Other items go to StreamInfoTask.
					if (item.isAsset()) {
						AssetMetadataTask loader = new AssetMetadataTask(callback);
						pendingInfoTask = loader;
						try {
							String assetName = item.uri;
							String folder = playlist.folder;
							if (folder != null && !"".equals(folder)) {
								assetName = folder + "/" + assetName;
							}
							loader.execute(new AssetFileDescriptor[]{getAssets().openFd(assetName)});
						} catch (IOException e) {
							e.printStackTrace();
							pendingInfoTask = null;
							pendingTrackItem = null;
							if (Audio277464.this.handler != null) {
								Audio277464.this.handler.post(new Runnable() {
									@Override
									public final void run() {
										showTrackInfo(item, LoadedTrack.empty());
									}
								});
							}
						}
					} else {
						StreamInfoTask task = new StreamInfoTask(callback);
						pendingInfoTask = task;
						task.execute(new String[]{item.uri});
					}
				}
			} else {
				// No pending item: the progress dialog is removed from a posted runnable, which
				// runs after this prepare call returns.
				if (Audio277464.this.handler != null) {
					Audio277464.this.handler.post(new Runnable() {
						@Override
						public final void run() {
							removeDialog(DIALOG_GETTING_TRACK_INFO);
						}
					});
				}
			}
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Back from the write-settings screen: with access granted, a pending request continues to
		// the storage permission step; otherwise it is dropped. super still runs for every result.
		if (requestCode == REQUEST_CODE_MODIFY_SETTINGS) {
			if (canWriteSettings()) {
				if (pendingRequestCode != -1 && pendingResultCode != -1) {
					requestSoundPermission(pendingRequestCode, pendingResultCode);
				}
			} else {
				pendingRequestCode = -1;
				pendingResultCode = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	public void onClick(View v) {
		if (v != null) {
			int id = v.getId();
			// Play gives the service the whole playlist and starts at its current index, 0 without
			// a playlist, with player type 0.
			if (id == R.id.play) {
				if (audioService != null) {
					audioService.setPlaylist(playlist);
					audioService.startPosition = 0;
					Intent serviceIntent = new Intent(audioService.getPlayAction(),
							null,
							this,
							audioService.getClass());
					serviceIntent.putExtra("com.mivorio.dev702818.app762183.extra.TRACK_INDEX",
							playlist != null ? playlist.getCurrentIndex() : 0);
					serviceIntent.putExtra("com.mivorio.dev702818.app762183.extra.PLAYER_TYPE", 0);
					startService(serviceIntent);
					getEventName();
					getActivityTitleForAnalytics();
				}
			} else if (id == R.id.pause) {
				if (audioService != null) {
					Intent serviceIntent = new Intent(audioService.getPauseAction(),
							null,
							this,
							audioService.getClass());
					startService(serviceIntent);
				}
			} else if (id == R.id.stop) {
				if (audioService != null) {
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				}
			} else if (id == R.id.prev) {
				// While the service plays our playlist, prev and next are sent to it; otherwise
				// only the local cursor moves and the list is redrawn.
				if (isPlayingCurrentPlaylist()) {
					startService(new Intent(audioService.getRewindAction(), null, this, audioService.getClass()));
				} else {
					if (playlist != null) {
						playlist.previous();
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) adapter.notifyDataSetChanged();
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
			} else if (id == R.id.next) {
				if (isPlayingCurrentPlaylist()) {
					startService(new Intent(audioService.getSkipAction(), null, this, audioService.getClass()));
				} else {
					if (playlist != null) {
						playlist.next(Playlist.AdvanceReason.MANUAL);
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) adapter.notifyDataSetChanged();
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
			} else if (id == R.id.indicator_shuffle) {
				// Current mode?
				Playlist.ShuffleMode currentShuffleMode = getShuffleMode();
				// Shuffle toggles between its two modes, and repeat cycles OFF, ONE_TRACK,
				// ALL_TRACKS and back to OFF, each with a toast.
				if (currentShuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
					setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				} else {
					setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
							getString(R.string.audio_shuffle_is_off));
				}
			} else if (id == R.id.indicator_repeat) {
				// Current mode?
				Playlist.RepeatMode currentRepeatMode = getRepeatMode();
				switch (currentRepeatMode) {
					case OFF: {
						setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
								getString(R.string.repeating_current_song));
						break;
					}
					case ONE_TRACK: {
						setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
								getString(R.string.repeating_all_songs));
						break;
					}
					case ALL_TRACKS: {
						setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
						break;
					}
				}
			}
		}
	}

	/**
	 * The menu item id is the playlist position set in onCreateContextMenu, and the group id
	 * selects the action. An id of -1 is left to super.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem menuItem) {
		int position = menuItem.getItemId();
		boolean handled = position != -1 ? true : false;
		if (!handled) return super.onContextItemSelected(menuItem);

		switch (menuItem.getGroupId()) {
			// Sound groups map to codes 1, 2 and 3; write-settings access is requested first if
			// missing, then the storage permission, with the position carried along.
			case MENU_GROUP_RINGTONE: {
				if (ringtoneEnabled) {
					if (canWriteSettings()) {
						requestSoundPermission(1, position);
					} else {
						requestWriteSettingsPermission(1, position);
					}
				}
				break;
			}
			case MENU_GROUP_NOTIFICATION_SOUND: {
				if (notificationSoundEnabled) {
					if (canWriteSettings()) {
						requestSoundPermission(2, position);
					} else {
						requestWriteSettingsPermission(2, position);
					}
				}
				break;
			}
			case MENU_GROUP_ALARM_SOUND: {
				if (alarmSoundEnabled) {
					if (canWriteSettings()) {
						requestSoundPermission(3, position);
					} else {
						requestWriteSettingsPermission(3, position);
					}
				}
				break;
			}
			case MENU_GROUP_SHARE: {
				if (shareEnabled) {
					Intent shareIntent = null;
					if (playlist != null) {
						AudioItem item = playlist.getItem(position);
						if (item != null) {
							// An item that yields no text falls back to the listening_to string
							// with the app name.
							String shareMessage = buildNowPlayingText(item);
							if (shareMessage.length() == 0) {
								shareMessage = getString(R.string.listening_to,
										AppUtils.getAppName(this,
												themeColor));
							}
							shareIntent = new Intent(Intent.ACTION_SEND);
							shareIntent.setType("text/plain");
							shareIntent.putExtra(Intent.EXTRA_TEXT, shareMessage);
						} else {
							Toast.makeText(this, R.string.error_could_not_get_selected_item,
									Toast.LENGTH_LONG).show();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
					if (shareIntent != null) {
						startActivity(shareIntent);
					}
				}
				break;
			}
			case MENU_GROUP_TRACK_INFO: {
				if (playlist != null) {
					AudioItem item = playlist.getItem(position);
					if (item != null) {
						// Showing the progress dialog makes onPrepareDialog start the lookup for
						// this item.
						pendingTrackItem = item;
						showDialog(DIALOG_GETTING_TRACK_INFO);
					}
				}
				break;
			}
			case MENU_GROUP_PLAY:
			case MENU_GROUP_RESUME: {
				playTrack(position);
				getEventName();
				getActivityTitleForAnalytics();
				break;
			}
			case MENU_GROUP_DOWNLOAD: {
				if (playlist != null) {
					AudioItem item = playlist.getItem(position);
					if (item != null && item.isDownloadable() && !item.type.isLiveStream()) {
						// A bound cache service is called directly; otherwise a DOWNLOAD intent
						// starts it, with AUTOPLAY false here and true for download-and-play.
						if (audioCacheService != null) {
							audioCacheService.download(item.uri, false, false);
						} else {
							Intent intent = new Intent("com.mivorio.dev702818.app762183.AudioCache.action.DOWNLOAD",
									null,
									getApplicationContext(),
									AudioCacheService.class);
							intent.putExtra("com.mivorio.dev702818.app762183.extra.FROM_URI", item.uri);
							intent.putExtra("com.mivorio.dev702818.app762183.extra.AUTOPLAY", false);
							startService(intent);
						}
					}
				}
				break;
			}
			case MENU_GROUP_DOWNLOAD_AND_PLAY: {
				if (playlist != null) {
					AudioItem item = playlist.getItem(position);
					if (item != null && item.isDownloadable() && !item.type.isLiveStream()) {
						if (audioCacheService != null) {
							audioCacheService.download(item.uri, false, true);
						} else {
							Intent intent = new Intent("com.mivorio.dev702818.app762183.AudioCache.action.DOWNLOAD",
									null,
									getApplicationContext(),
									AudioCacheService.class);
							intent.putExtra("com.mivorio.dev702818.app762183.extra.FROM_URI", item.uri);
							intent.putExtra("com.mivorio.dev702818.app762183.extra.AUTOPLAY", true);
							startService(intent);
						}

						getEventName();
						getActivityTitleForAnalytics();
					}
				}
				break;
			}
			case MENU_GROUP_CANCEL_DOWNLOAD: {
				if (playlist != null && audioCacheService != null) {
					AudioItem item = playlist.getItem(position);
					if (item != null) {
						audioCacheService.cancelDownload(item.uri);
					}
				}
				break;
			}
			case MENU_GROUP_PAUSE: {
				// Pause and stop act only when the position is the service's current track of this
				// very playlist.
				if (audioService != null && playlist != null
						&& playlist.isSame(audioService.getPlaylist()) && playlist.isCurrentTrack(position)) {
					audioService.startPosition = 0;
					audioService.setPlayWhenReady(false);
					startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
				}
				break;
			}
			case MENU_GROUP_STOP_PLAYBACK: {
				if (audioService != null && playlist != null
						&& playlist.isSame(audioService.getPlaylist()) && playlist.isCurrentTrack(position)) {
					audioService.startPosition = 0;
					audioService.setPlayWhenReady(false);
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				}
				break;
			}
			case MENU_GROUP_RESET: {
				if (audioService != null && playlist != null) {
					boolean notifyDataSetChanged;
					// For the current track, rewind the player as well
					if (playlist.isSame(audioService.getPlaylist()) && playlist.isCurrentTrack(position)) {
						audioService.startPosition = 0;
						audioService.setPlayWhenReady(false);
						audioService.seekTo(0);

						if (audioCacheService != null) {
							audioCacheService.putInt(playlist.getItemUri(position), 0);
						}
						notifyDataSetChanged = true;
					} else if (audioCacheService != null) {
						audioCacheService.putInt(playlist.getItemUri(position), 0);
						notifyDataSetChanged = true;
					} else {
						notifyDataSetChanged = false;
					}
					if (notifyDataSetChanged) {
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) adapter.notifyDataSetChanged();
					}
				}
				break;
			}
			case MENU_GROUP_DELETE: {
				if (playlist != null) {
					AudioItem item = playlist.getItem(position);
					if (item != null) {
						// Deletion also works unbound, through a DELETE intent that starts the
						// cache service.
						if (audioCacheService != null) {
							audioCacheService.deleteItem(item.uri);
						} else {
							Intent intent = new Intent("com.mivorio.dev702818.app762183.AudioCache.action.DELETE",
									null,
									getApplicationContext(),
									AudioCacheService.class);
							intent.putExtra("com.mivorio.dev702818.app762183.extra.FROM_URI", item.uri);
							startService(intent);
						}
					}
				}
				break;
			}
			default: {
				return super.onContextItemSelected(menuItem);
			}
		}
		
		return true;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);

		// The share item is pinned to the toolbar with its icon, or removed when the share menu is
		// disabled.
		if (shareMenuEnabled) {
			MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null) {
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

				if (shareItem != null) {
					shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}

		// The refresh item is kept only when a refresh action is needed; a spinner requested
		// before the menu existed is shown now.
		if (needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (startProgressWhenReady) showRefreshAction();
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	@Override
	protected void onDestroy() {
		// Cancels an unfinished lookup so its result does not reach a destroyed activity;
		// unbinding already happened in onStop.
		super.onDestroy();
		if (pendingInfoTask != null) {
			pendingInfoTask.cancel(true);
			pendingInfoTask = null;
		}
		pendingTrackItem = null;

		audioService = null;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;
		switch (item.getItemId()) {
			case R.id.goto_current_track: {
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				handled = true;
				break;
			}
			case R.id.stop: {
				if (audioService != null) {
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				}
				handled = true;
				break;
			}
			case R.id.share: {
				String shareMessage = "";
				// The share text prefers the service's now-playing text, ignoring the no_track
				// string, plus a web link's URI; without a service track it uses the local current
				// item, and finally the app name.
				if (audioService != null && audioService.hasTrack()) {
					String trackTitle = audioService.getNowPlayingText();
					if (trackTitle != null && trackTitle.length() > 0
							&& !trackTitle.equals(getString(R.string.no_track))) {
						shareMessage = getString(R.string.listening_to, trackTitle);
					}
					AudioItem currentItem = audioService.getCurrentItem();
					if (currentItem != null && currentItem.isWebLink()) {
						if (shareMessage.length() > 0) shareMessage += " ";
						shareMessage += currentItem.uri;
					}
				} else if (playlist != null && playlist.getCurrentIndex() != -1) {
					AudioItem currentItem = playlist.getCurrentItem();
					shareMessage = buildNowPlayingText(currentItem);
				}

				if (shareMessage.length() == 0) {
					shareMessage = getString(R.string.listening_to, AppUtils.getAppName(this,
							themeColor));
				}
				Intent shareIntent = new Intent(Intent.ACTION_SEND);
				shareIntent.setType("text/plain");
				shareIntent.putExtra(Intent.EXTRA_TEXT, shareMessage);

				startActivity(shareIntent);
				handled = true;
				break;
			}
			case R.id.shuffle_mode_on: {
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				break;
			}
			case R.id.shuffle_mode_off: {
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				break;
			}
			case R.id.repeat_mode_off: {
				// Repeat menu items are acted on only when a playlist exists; otherwise they pass
				// to super.
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					handled = true;
				}
				break;
			}
			case R.id.repeat_mode_single: {
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					handled = true;
				}
				break;
			}
			case R.id.repeat_mode_all: {
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					handled = true;
				}
				break;
			}
			case R.id.refresh: {
				// The scroll position is saved before expanding so refreshList can return to it
				// once the new playlist arrives.
				saveListPosition();
				expandPlaylist();
				getEventName();
				getActivityTitleForAnalytics();
				handled = true;
				break;
			}
		}

		if (!handled) return super.onOptionsItemSelected(item);
		return true;
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Saving here keeps the scroll position and player state even if the activity is then
		// destroyed.
		saveListPosition();
		retainingInstance = false;
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem shuffleMenuItem = menu.findItem(R.id.shuffle_mode);
		if (shuffleMenuItem != null) {
			SubMenu submenu = shuffleMenuItem.getSubMenu();
			if (submenu != null) {
				// The checked submenu items reflect the stored modes, not the service's.
				MenuItem item = submenu.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL
						? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
				if (item != null) item.setChecked(true);
			}
		}

		MenuItem repeatMenuItem = menu.findItem(R.id.repeat_mode);
		if (repeatMenuItem != null) {
			SubMenu submenu = repeatMenuItem.getSubMenu();
			if (submenu != null) {
				Playlist.RepeatMode playerRepeatMode = getRepeatMode();
				int menuItemId;
				switch (playerRepeatMode) {
					case OFF: {
						menuItemId = R.id.repeat_mode_off;
						break;
					}
					case ONE_TRACK: {
						menuItemId = R.id.repeat_mode_single;
						break;
					}
					case ALL_TRACKS: {
						menuItemId = R.id.repeat_mode_all;
						break;
					}
					default: {
						menuItemId = R.id.repeat_mode_off;
						break;
					}
				}

				MenuItem item = submenu.findItem(menuItemId);
				if (item != null) item.setChecked(true);
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode,
										   String permissions[], int[] grantResults) {
		// Codes 1 to 3 come from requestSoundPermission; on grant, the stored position receives
		// the sound, and on denial nothing happens. The pending codes are cleared for every code,
		// including ones passed to super.
		switch (requestCode) {
			case 1: {
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsSound(pendingResultCode, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			}
			case 2: {
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsSound(pendingResultCode, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			}
			case 3: {
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsSound(pendingResultCode, RingtoneManager.TYPE_ALARM);
				}
				break;
			}
			default: {
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
			}
		}
		pendingRequestCode = -1;
		pendingResultCode = -1;
	}

	@Override
	protected void onRestart() {
		super.onRestart();

		// For expandable playlists it resyncs with the manager: EXPANDED triggers another
		// expansion, SAVED a load accepting a copy up to 24 hours old.
		if (playlistExpandable) {
			AdHelper.refresh();
			PlaylistStatus status = Audio277464_PlaylistManager.getStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (status == PlaylistStatus.SAVED) {
				loadPlaylist(86400000L);
			}
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		// Marks that the instance is being retained; onPause resets it to false.
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Keys must match those read back in onCreate. The dialog's scroll offset is read from the
		// live view only while it is showing, otherwise the last stored value is kept.
		if (pendingTrackItem != null) {
			outState.putParcelable("GettingTrackInfo", pendingTrackItem);
		}
		outState.putString("LastBad7Html", lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if (showingTrackInfo && trackInfoView != null) {
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
				trackInfoScrollY = scrollView.getScrollY();
				outState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		outState.putString("TrackInfoTitle", trackInfoTitle);
		outState.putString("TrackInfoAlbum", trackInfoAlbum);
		outState.putString("TrackInfoArtist", trackInfoArtist);
		outState.putString("TrackInfoYear", trackInfoYear);
		outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outState.putString("TrackInfoDescription", trackInfoDescription);
		outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

		outState.putString("StatusText", statusText);
	}

	@Override
	protected void onStart() {
		super.onStart();
		// Binds with a START action and player type 0 unless already bound or binding. Each
		// receiver is registered once and paired with unregistering in onStop, and updateSeekBar
		// leaves the bar disabled until the service connects.
		playerType = PodcastPreferences.getPlayerType(this);

		// If we're not already bound to player service, bind now.
		if (!serviceBound && !serviceBindRequested) {
			serviceBindRequested = true;
			Intent intent = new Intent("com.mivorio.dev702818.app762183.audio.action.START",
					null,
					this,
					AudioService.class);
			intent.putExtra("com.mivorio.dev702818.app762183.extra.PLAYER_TYPE", 0);
			bindService(intent, playerServiceConnection, BIND_AUTO_CREATE);
		}

		// Now register service intent receivers
		if (audioServiceReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev702818.app762183.broadcast.STATE_CHANGED");
			filter.addAction("com.mivorio.dev702818.app762183.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.mivorio.dev702818.app762183.broadcast.POSITION_CHANGED");
			filter.addAction("com.mivorio.dev702818.app762183.broadcast.TRACK_CHANGED");
			filter.addAction("com.mivorio.dev702818.app762183.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) registerReceiver(audioServiceReceiver, filter);
		}

		// Set ringtone receiver
		if (setRingtoneReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev702818.app762183.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.mivorio.dev702818.app762183.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null) registerReceiver(setRingtoneReceiver, filter);
		}

		// Playlist manager receiver
		if (playlistManagerReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev702818.app762183.Audio277464.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.mivorio.dev702818.app762183.Audio277464.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.mivorio.dev702818.app762183.Audio277464.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.mivorio.dev702818.app762183.Audio277464.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.mivorio.dev702818.app762183.Audio277464.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null) registerReceiver(playlistManagerReceiver, filter);
		}

		updateSeekBar();
	}

	@Override
	protected void onStop() {
		super.onStop();
		// A fixed playlist counts as saved. An expandable one is saved here unless the manager
		// is saving or expanding it, since expanding saves on its own.
		boolean manSaved = !playlistExpandable ? true : Audio277464_PlaylistManager.isSavingOrExpanding(this);
		if (!manSaved) savePlaylist();
		// Any running cache status pass is cancelled so it does not post results after the
		// activity stops.
		if (cacheStatusTask != null) {
			cacheStatusTask.cancel(true);
			cacheStatusTask = null;
		}
		
		// If we're bound to player service, unbind.
		if (serviceBound || serviceBindRequested) {
			// Unbinds even if only a bind was requested, so a connection still in progress is
			// released.
			unbindService(playerServiceConnection);
			serviceBound = false;
			serviceBindRequested = false;
		}

		// Unregister service intent receivers
		if (audioServiceReceiver != null) {
			unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}

		if (setRingtoneReceiver != null) {
			unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}

		if (playlistManagerReceiver != null) {
			unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}
		
		// Dropped view references are looked up again on the next start; the spinner is hidden
		// because the menu may be rebuilt.
		trackTitleView = null;
		seekBar = null;
		hideRefreshAction();
	}

	@Override
	protected void onToolbarSwatchReady(int backgroundColor, int toolbarColor) {
		if (backgroundColor != -1) {
			this.toolbarColor = backgroundColor;
			LinearLayout bar = (LinearLayout)findViewById(R.id.music_controls);
			if (bar != null) {
				bar.setBackgroundColor(this.toolbarColor);
			}
		}
		applyThemeColors(toolbarColor);
	}

	@Override
	protected void onUserLeaveHint() {}
}
