package com.mivorio.dev702818.app762183;

import android.Manifest;
import android.annotation.TargetApi;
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
import android.text.format.DateUtils;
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

public class Audio277462 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemListener, PlaylistAdapter.MenuListener {

	/**
	 * Dialog id for the result dialog that onPrepareDialog fills from the trackInfo fields once a
	 * lookup has finished.
	 */
	static final int DIALOG_TRACK_INFO = 2;
	/**
	 * Dialog id for the progress dialog shown while track metadata loads; preparing it starts the
	 * loader task.
	 */
	static final int DIALOG_GET_TRACK_INFO = 3;

	private static boolean firstRun = true;

	// Used by isParentReachable
	static private MivorioActivity.ThemeHelper themeHelper = new MivorioActivity.ThemeHelper();

	private int toolbarColor;
	private String statusText;
	/**
	 * Set only in playbackConnection.onServiceConnected and cleared in onDestroy, so it stays null
	 * until the first bind completes and every use must check it.
	 */
	private AudioService audioService;
	private AudioServiceReceiver audioServiceReceiver;
	/**
	 * cacheService and cacheBound are set only by cacheConnection. Where cacheService is null, the
	 * context menu actions fall back to starting AudioCacheService with an intent.
	 */
	private boolean cacheBound;
	private AudioCacheService cacheService;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	/**
	 * Cancelled and cleared in onStop so that a background pass does not outlive the visible
	 * activity.
	 */
	private CacheStateTask cacheTask;

	private View trackInfoView;
	/**
	 * Restored in onCreate and written in onSaveInstanceState, so the open info dialog reopens at
	 * the same scroll offset after recreation.
	 */
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * The track whose info is being fetched. It is non-null only while a lookup is pending, and a
	 * saved non-null value makes onCreate treat the dialog as needed again.
	 */
	AudioItem trackInfoItem;
	/**
	 * The running metadata loader. onDestroy and the progress dialog's cancel listener cancel it,
	 * and showTrackInfo and clearTrackInfoRequest drop it.
	 */
	Loadable trackInfoTask;
	/**
	 * A live-stream uri equal to this value skips the metadata fetch in onPrepareDialog. Declared
	 * volatile, so reads see the latest write from any thread.
	 */
	volatile String lastBadHtml;

	/**
	 * True when the playlist is owned by the playlist manager service. It decides whether onStop
	 * saves the playlist and whether onRestart reloads or re-expands it.
	 */
	private boolean playlistExpandable;
	/**
	 * When true, the next service connection or adapter refresh starts playback at track 0 and
	 * then clears the flag.
	 */
	private boolean refreshPending;
	private boolean retaining;

	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	private MenuItem refreshMenuItem;
	/**
	 * Remembers a request to show the refresh progress that came before the menu item existed;
	 * onCreateOptionsMenu applies it later.
	 */
	private boolean startProgressWhenReady;
	/**
	 * Whether the refresh action stays in the options menu. It is saved and restored with the
	 * instance state.
	 */
	private boolean needRefreshAction;
	boolean showingTrackInfo;

	private Playlist playlist;
	private CacheStore cacheHandle;

	private SeekBar seekBar;
	private TextView currentTimeView, totalTimeView, trackTitleView;
	private ImageButton playButton;
	private ImageButton pauseButton;

	/**
	 * A value of -1 means not yet resolved; onCreate replaces it with the theme's default color.
	 */
	int accentColor = -1;
	/**
	 * The pending sound request: the type (1 ringtone, 2 notification, 3 alarm) and the row index.
	 * Both are kept across permission dialogs and reset to -1 when nothing is pending.
	 */
	private int pendingPermissionType = -1;
	private int pendingTrackIndex = -1;
	private PlayerType playerType = PlayerType.STREAM;
	private Toast toast = null;

	/**
	 * Semi-transparent white until applyThemeColors replaces both values with colors taken from
	 * the toolbar theme.
	 */
	private int activeColor = 0xDFFFFFFF;
	private int inactiveColor = 0xDFFFFFFF;

	/**
	 * serviceBound becomes true on connection. serviceBindRequested is true from the bindService
	 * call onward, and it stops onStart from binding twice and tells onStop whether to unbind.
	 */
	private boolean serviceBound = false;
	private boolean serviceBindRequested = false;

	/**
	 * Switches for the context menu and share action. Each one is checked both when the menu is
	 * built and when an item is chosen.
	 */
	private boolean ringtoneMenuEnabled = true;
	private boolean notificationMenuEnabled = true;
	private boolean alarmMenuEnabled = true;
	private boolean shareMenuEnabled = true;
	private boolean shareOptionEnabled = true;

	/**
	 * Flipped by the blink runnable on each tick. It holds the visibility the next tick will
	 * apply.
	 */
	private boolean blinkVisible = false;
	private final Handler handler = new Handler();
	private int lastRotation = -1;

	/**
	 * On connection it keeps the service, refreshes the seek bar and starts blinking if playback
	 * is paused, then reconciles playlists. A service with an empty playlist takes this one; a
	 * service holding the same playlist makes the activity and adapter use the service's copy, so
	 * both share one object and one current index.
	 */
	private ServiceConnection playbackConnection = new ServiceConnection() {

			@Override
			public void onServiceConnected(ComponentName name, IBinder service) {
				audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
				serviceBound = true;
				updateSeekBar();

				if (audioService.getState() == AudioService.PlaybackState.Paused) {
					startBlinking();
				}

				if (playlist != null && audioService != null) {

					Playlist servicePlaylist = audioService.getPlaylist();

					// A service with no tracks gets this playlist and is told not to start by
					// itself.
					if (servicePlaylist == null || servicePlaylist.size() == 0) {
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
						audioService.setPlayWhenReady(false);
					} else {
						// When isSame reports the same playlist, the activity drops its own copy
						// so the current track and playback state come from the service.
						boolean updateServicePlaylist = playlist.isSame(servicePlaylist);
						if (updateServicePlaylist) {
							playlist = servicePlaylist;
							audioService.startPosition = 0;
							audioService.setPlayWhenReady(false);

							// Adopt the service's copy of this playlist
							PlaylistAdapter listAdapter = (PlaylistAdapter)recyclerView.getAdapter();
							if (listAdapter != null) {
								listAdapter.setPlaylist(servicePlaylist);
							}
						}
					}

					// A refresh that was waiting for the service starts track 0 now and is then
					// consumed.
					if (refreshPending) {
						playTrackAt(0);
						refreshPending = false;
					}
				}

				updateModeIcons();
			}

			@Override
			public void onServiceDisconnected(ComponentName name) {
				serviceBound = false;
			}
	};

	/**
	 * On connection it keeps the cache service and queues a save under a fixed file name. On
	 * disconnection it drops both the service flag and cacheHandle.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {

		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			cacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
			cacheBound = true;
			cacheService.queueSave("Audio277462_cache.dat");
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			cacheBound = false;
			cacheHandle = null;
		}
	};

	// Toggles the visibility of the current time while paused
	private BlinkHelper blinkTimer = new BlinkHelper(
			new Runnable() {
			@Override
			public void run() {
				if (Audio277462.this.currentTimeView != null) {
					// Each tick applies the stored visibility and then flips it. Starting from
					// false, the first tick hides the time, the second shows it, and so on.
					if (blinkVisible) {
						Audio277462.this.currentTimeView.setVisibility(View.VISIBLE);
					} else {
						Audio277462.this.currentTimeView.setVisibility(View.INVISIBLE);
					}
					blinkVisible = ! blinkVisible;
				}
			}
		});

	/**
	 * Refreshes the seek bar and the elapsed time. It re-posts itself every 1000 ms only while the
	 * service reports playing, so the loop ends on its own when playback stops or the seek bar is
	 * gone.
	 */
	private Runnable progressRunnable =
			new Runnable() {
				@Override
				public void run() {
					if (audioService != null) {
						if (seekBar != null) {
							int pos = audioService.getPosition();

							// A position of -1 means no position is known, and the label then
							// shows "0:00".
							if (pos != -1) {
								seekBar.setProgress(pos);
								setCurrentTimeText(TimeFormat.format(pos));
							} else {
								seekBar.setProgress(pos);
								setCurrentTimeText("0:00");
							}
							if (audioService.isPlaying()) {
								seekBar.postDelayed(progressRunnable, 1000);
							}
						}
					}
				}
			};

	/**
	 * "Audio" lower-cased gives "audio", so this returns "audio_event".
	 */
	static String eventName() {
		return "Audio" . toLowerCase() + "_event";
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	protected boolean isParentReachable() {
		return themeHelper.isParentReachable(this, "material");
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	/**
	 * The share item becomes an always-visible action with its own icon, or is removed when
	 * sharing is off. The refresh item is kept only when needRefreshAction is set, and it is
	 * stored so showRefreshMenuItem can swap in a progress view.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater mi = getMenuInflater();

		mi.inflate(R.menu.audio_list_options_menu, menu);

		if (shareOptionEnabled) {
			MenuItem shareMenuItem = menu.findItem(R.id.share);
			if (shareMenuItem != null) {
				shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (shareMenuItem != null) {
					shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}

		if (needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			// A progress request made before the menu existed is applied now that refreshMenuItem
			// is set.
			if (startProgressWhenReady) {
				showRefreshMenuItem();
			}
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(mi, menu, false);
	}

	/**
	 * Each time the menu opens, the shuffle and repeat radio items are checked to match the modes
	 * stored in preferences.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem shuffleMenu = menu.findItem(R.id.shuffle_mode);
		if (shuffleMenu != null) {
			SubMenu shuffleSubMenu = shuffleMenu.getSubMenu();
			if (shuffleSubMenu != null) {
				MenuItem shuffleMode;
				// SEQUENTIAL checks "off"; any other shuffle mode checks "on".
				if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
					shuffleMode = shuffleSubMenu.findItem(R.id.shuffle_mode_off);
				} else {
					shuffleMode = shuffleSubMenu.findItem(R.id.shuffle_mode_on);
				}
				if (shuffleMode != null) {
					shuffleMode.setChecked(true);
				}
			}
		}

		MenuItem repeatMenu = menu.findItem(R.id.repeat_mode);
		if (repeatMenu != null) {
			SubMenu repeatSubMenu = repeatMenu.getSubMenu();
			if (repeatSubMenu != null) {
				Playlist.RepeatMode repeatMode = getRepeatMode();
				int menuItemId;
				switch (repeatMode) {
					// ONE_TRACK maps to the "single" item and ALL_TRACKS to "all"; unknown modes
					// fall back to "off".
					case OFF:
						menuItemId = R.id.repeat_mode_off;
						break;
					case ONE_TRACK:
						menuItemId = R.id.repeat_mode_single;
						break;
					case ALL_TRACKS:
						menuItemId = R.id.repeat_mode_all;
						break;
					default:
						menuItemId = R.id.repeat_mode_off;
						break;
				}
				MenuItem repeatModeItem = repeatSubMenu.findItem(menuItemId);
				if (repeatModeItem != null) {
					repeatModeItem.setChecked(true);
				}
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Returns true for items it fully handles. The shuffle items return false so the superclass
	 * also sees them, and the repeat items return false only when there is no playlist.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int	id = item.getItemId();

		boolean handled = true;
		switch (id) {
			case R.id.goto_current_track:
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				break;
			// Stores the list's scroll position before starting a fresh expansion of the playlist
			// from the resource arrays.
			case R.id.refresh:
				savePlaylistPosition();
				expandPlaylist();
				eventName();
				getActivityTitleForAnalytics();
				break;
			case R.id.stop:
				// Notify service
				if (audioService != null) {
					Intent serviceIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(serviceIntent);
				}
				break;
			case R.id.shuffle_mode_off:
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				handled = false;
				break;
			case R.id.shuffle_mode_on:
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				handled = false;
				break;
			case R.id.repeat_mode_off:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.OFF, null);
				} else {
					handled = false;
				}
				break;
			case R.id.repeat_mode_single:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
				} else {
					handled = false;
				}
				break;
			case R.id.repeat_mode_all:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
				} else {
					handled = false;
				}
				break;
			// Builds the share text from the service's now-playing title, unless that title is the
			// no_track text. A web link's uri is then appended. For example, title "Song" with a
			// web link gives listening_to("Song") followed by a space and the uri.
			case R.id.share:
				String nowPlayingText = "";
				if (audioService != null && audioService.hasTrack()) {
					String title = audioService.getNowPlayingText();
					if ( title != null &&
							title.length() > 0 &&
							! title.equals(getString(R.string.no_track))) {
						nowPlayingText = getString(R.string.listening_to, title);
					}

					AudioItem current = audioService.getCurrentItem();
					if (current != null && current.isWebLink()) {
						if (nowPlayingText.length() > 0) {
							nowPlayingText += " ";
						}
						nowPlayingText += current.uri;
					}
				} else {
					// Without a service track, the activity's own current item is described
					// through nowPlayingText.
					if (playlist != null && playlist.getCurrentIndex() != -1) {
						nowPlayingText = nowPlayingText(playlist.getCurrentItem());
					}
				}

				// When nothing could be described, the text falls back to listening_to with the
				// app name.
				if (nowPlayingText.length() == 0) {
					nowPlayingText = getString(R.string.listening_to,
							AppUtils.getAppName(this, accentColor));
				}
				Intent intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
				startActivity(intent);
				break;
			default:
				handled = false;
				break;
		}

		return handled || super.onOptionsItemSelected(item);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Builds the controls and the list, restores saved state, and then either builds the
		// playlist at once or hands the work to the playlist manager service.
		super.onCreate(savedInstanceState);

		setToolbarTitle(R.string.Audio277462_activity_title);

		ViewStub controlsStub = (ViewStub)findViewById(R.id.music_controls);
		if (controlsStub != null) {
			// The inflated controls keep the id from their own layout, because NO_ID tells
			// ViewStub not to override it; onToolbarSwatchReady later finds them by
			// R.id.music_controls.
			controlsStub.setLayoutResource(R.layout.music_controls);
			controlsStub.setInflatedId(ViewStub.NO_ID);
			if (controlsStub.inflate() == null) {
				controlsStub.setVisibility(View.GONE);
			}
		}

		// Each control button sends its click to onClick, which tells them apart by view id.
		if (playButton == null) {
			playButton = (ImageButton)findViewById(R.id.play);
		}
		if (playButton != null) {
			playButton.setOnClickListener(this);
		}

		if (pauseButton == null) {
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			pauseButton.setOnClickListener(this);
		}

		ImageButton button = (ImageButton)findViewById(R.id.prev);
		if (button != null)
			button.setOnClickListener(this);

		button = (ImageButton)findViewById(R.id.next);
		if (button != null)
			button.setOnClickListener(this);

		button = (ImageButton)findViewById(R.id.indicator_shuffle);
		if (button != null) {
			button.setOnClickListener(this);
		}

		button = (ImageButton)findViewById(R.id.indicator_repeat);
		if (button != null) {
			button.setOnClickListener(this);
		}

		recyclerView = (RecyclerView) findViewById(R.id.recycler);

		// Use this setting to improve performance if you know that changes
		// in content do not change the layout size of the RecyclerView
		recyclerView.setHasFixedSize(true);

		// use a linear layout manager
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		// Resolved only when the field still holds the -1 "unset" value.
		if (accentColor == - 1) {
			accentColor = AppUtils.getDefaultThemeColor(this);
		}

		// Becomes true when the saved state holds a pending lookup item. Together with
		// showingTrackInfo it makes the playlist load accept a saved file of any age.
		boolean showTrackInfo = false;
		if (savedInstanceState != null) {
			// Every key read here is written by onSaveInstanceState under the same name, including
			// the "LastBad7Html" spelling.
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			lastBadHtml = savedInstanceState.getString("LastBad7Html");

			trackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
			if (trackInfoItem != null) {
				showTrackInfo = true;
			}
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

			statusText = savedInstanceState.getString("StatusText");
			// A restored status line is shown at once, before any service broadcast arrives.
			if (statusText != null) {
				setTrackTitle(statusText);
			}

			startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		refreshPending = false;

		// With no load in progress, an expandable playlist is loaded from its saved file,
		// accepting a file up to DAY_IN_MILLIS (86,400,000 ms) old, or of age 0 when a track info
		// dialog is showing or pending. Otherwise the playlist is built here from the four track
		// arrays.
		if (!Audio277462_PlaylistManager.isLoading(this)) {
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio277462_track_types, R.array.Audio277462_track_files);
			if (playlistExpandable) {
				needRefreshAction = true;
				loadPlaylistFile(showingTrackInfo || showTrackInfo ? 0 : DateUtils.DAY_IN_MILLIS);
			} else {
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.name = "Audio277462/playlist_762183_702818_277462";
				Playlist.PlaylistExpander tracks = expander.addTracks(
						this,
						R.array.Audio277462_track_files,
						R.array.Audio277462_track_titles,
						R.array.Audio277462_track_descriptions,
						R.array.Audio277462_track_types
				);
				// The built playlist carries the stored modes and this class name as owner, then
				// goes to the adapter.
				tracks.source = Playlist.PlaylistSource.AUTOMATIC;
				tracks.shuffleMode = getShuffleMode();
				tracks.repeatMode = getRepeatMode();
				tracks.ownerClassName = this.getClass().getName();
				playlist = tracks.build();
				refreshAdapter();
			}
		} else {
			// A load started earlier is still running, and its result arrives through
			// PlaylistManagerReceiver. On a fresh start the refresh action depends only on whether
			// the playlist can expand.
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this, R.array.Audio277462_track_types, R.array.Audio277462_track_files);
				needRefreshAction = playlistExpandable;
			}

			// An expansion in progress shows the refresh spinner again.
			if (Audio277462_PlaylistManager.isExpanding(this)) {
				showRefreshMenuItem();
			}
		}

		// The hardware volume keys change the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdHelper.setupAds(this, adLayout);

		Display d = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (d != null) {
			lastRotation = d.getRotation();
		}

		// Passing -1 makes applyThemeColors read its colors from the toolbar theme.
		applyThemeColors(-1);
	}

	/**
	 * Saves the track info dialog state and the UI flags. The dialog's scroll offset is read from
	 * its live scroll view only while the dialog is showing.
	 */
	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);
		if (trackInfoItem != null) {
			savedInstanceState.putParcelable("GettingTrackInfo", trackInfoItem);
		}
		savedInstanceState.putString("LastBad7Html", lastBadHtml);
		savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if (showingTrackInfo && trackInfoView != null) {
			View v = trackInfoView.findViewById(R.id.scrollview);
			if (v != null) {
				trackInfoScrollY = v.getScrollY();
				savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
		savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
		savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
		savedInstanceState.putString("TrackInfoYear", trackInfoYear);
		savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);
		savedInstanceState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
		savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
		savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		savedInstanceState.putString("StatusText", statusText);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		// Marks that the activity is being kept across a configuration change; onPause resets it.
		retaining = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	protected void onUserLeaveHint() {}

	@Override
	protected void onPause() {
		super.onPause();
		// Saves the list position and playback state each time the activity leaves the foreground.
		savePlaylistPosition();
		retaining = false;
	}

	/**
	 * Stores the first fully visible row, using 0 when none is fully visible or the list is empty.
	 * It also stores the playlist's playback state name and current index. refreshAdapter scrolls
	 * back to the stored "listIndex".
	 */
	private void savePlaylistPosition() {
		if (layoutManager != null) {
			int topItem = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (topItem == -1) {
				topItem = 0;
			}
			SharedPreferences p = getPreferences(MODE_PRIVATE);
			if (p != null) {
				SharedPreferences.Editor prefsEditor = p.edit();
				if (prefsEditor != null) {
					prefsEditor.putInt("listIndex", topItem);
					if (playlist != null) {
						prefsEditor.putString("playerState", playlist.playbackState.name());
						prefsEditor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					// commit writes synchronously, so the values are stored before onPause
					// returns.
					prefsEditor.commit();
				}
			}
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		// Only a manager-owned playlist is refreshed here. An EXPANDED status triggers a new
		// expansion, a SAVED status reloads the file with a one-day age limit, and any other
		// status does nothing.
		if (playlistExpandable) {
			AdHelper.refresh();

			PlaylistStatus status = Audio277462_PlaylistManager.getStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (status == PlaylistStatus.SAVED) {
				loadPlaylistFile(1000 * 60 * 60 * 24); // 1 day in milliseconds
			}
		}
	}

	@Override
	protected void onStart() {
		super.onStart();

		// Reads the player type from preferences on every start.
		playerType = PodcastPreferences.getPlayerType(this);

		// Try to connect to service if just starting new activity
		if (!serviceBound && !serviceBindRequested) {
			serviceBindRequested = true;
			final Intent startIntent = new Intent("com.mivorio.dev702818.app762183.audio.action.START",
					null, this, AudioService.class);
			startIntent.putExtra("com.mivorio.dev702818.app762183.extra.PLAYER_TYPE", 0);
			bindService(startIntent, playbackConnection, Context.BIND_AUTO_CREATE);
		}

		// Each receiver is registered only when its field is null. onStop unregisters it and nulls
		// the field, so the registrations stay balanced.
		if (this.audioServiceReceiver == null) {
			final IntentFilter filter = new IntentFilter("com.mivorio.dev702818.app762183.broadcast.STATE_CHANGED");
			filter.addAction("com.mivorio.dev702818.app762183.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.mivorio.dev702818.app762183.broadcast.POSITION_CHANGED");
			filter.addAction("com.mivorio.dev702818.app762183.broadcast.TRACK_CHANGED");
			filter.addAction("com.mivorio.dev702818.app762183.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			this.audioServiceReceiver = new AudioServiceReceiver();
			if (this.audioServiceReceiver != null) {
				registerReceiver(this.audioServiceReceiver, filter);
			}
		}

		if (this.ringtoneReceiver == null) {
			final IntentFilter filter = new IntentFilter("com.mivorio.dev702818.app762183.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.mivorio.dev702818.app762183.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			this.ringtoneReceiver = new SetRingtoneReceiver();
			if (this.ringtoneReceiver != null) {
				registerReceiver(this.ringtoneReceiver, filter);
			}
		}

		if (this.playlistReceiver == null) {
			// These playlist manager broadcasts are handled by PlaylistManagerReceiver.
			final IntentFilter filter = new IntentFilter("com.mivorio.dev702818.app762183.Audio277462.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.mivorio.dev702818.app762183.Audio277462.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.mivorio.dev702818.app762183.Audio277462.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.mivorio.dev702818.app762183.Audio277462.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.mivorio.dev702818.app762183.Audio277462.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			this.playlistReceiver = new PlaylistManagerReceiver();
			if (this.playlistReceiver != null) {
				registerReceiver(this.playlistReceiver, filter);
			}
		}

		updateSeekBar();
	}

	/**
	 * A textColor of -1 means the color is taken from the toolbar theme. Otherwise the given color
	 * is used. If the theme id resolves to 0, the previous active color stays and the inactive
	 * color equals it.
	 */
	private void applyThemeColors(int textColor) {
		if (textColor == -1) {
			final int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
			if (toolbarTheme != 0) {
				this.activeColor = ThemeUtils.getActiveColor(ThemeUtils.getThemedContext(this, toolbarTheme));
			}
		} else {
			activeColor = textColor;
		}
		inactiveColor = activeColor;

		final int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
		if (toolbarTheme != 0) {
			inactiveColor = ThemeUtils.getInactiveColor(
					ThemeUtils.getThemedContext(this, toolbarTheme),
					activeColor);
		}

		// Play, pause, previous, next and the time and title texts use the active color; the
		// shuffle and repeat indicators start with the inactive color until updateModeIcons
		// recolors them by mode.
		final int color = activeColor;

		ImageView imageView = (ImageView)findViewById(R.id.play);
		if (imageView != null)
			imageView.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		imageView = (ImageView)findViewById(R.id.pause);
		if (imageView != null)
			imageView.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		TextView textView = (TextView)findViewById(R.id.track_title);
		if (textView != null)
			textView.setTextColor(color);
		textView = (TextView)findViewById(R.id.time_current);
		if (textView != null)
			textView.setTextColor(color);
		imageView = (ImageView)findViewById(R.id.prev);
		if (imageView != null)
			imageView.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		imageView = (ImageView)findViewById(R.id.next);
		if (imageView != null)
			imageView.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		imageView = (ImageView)findViewById(R.id.indicator_shuffle);
		if (imageView != null)
			imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		imageView = (ImageView)findViewById(R.id.indicator_repeat);
		if (imageView != null)
			imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		textView = (TextView)findViewById(R.id.time_total);
		if (textView != null)
			textView.setTextColor(color);
	}

	/**
	 * Saves an expandable playlist unless a save is already running, cancels the cache pass,
	 * unbinds, and unregisters the three receivers registered in onStart.
	 */
	@Override
	protected void onStop() {
		super.onStop();

		if (playlistExpandable && ! Audio277462_PlaylistManager.isSaving(this)) {
			savePlaylist();
		}

		if (cacheTask != null) {
			cacheTask.cancel(true);
			cacheTask = null;
		}

		// Unbinds even when the bind is only requested, because bindService registers the
		// connection at once.
		if (serviceBound || serviceBindRequested) {
			unbindService(playbackConnection);
			serviceBound = false;
			serviceBindRequested = false;
		}

		if (this.audioServiceReceiver != null) {
			unregisterReceiver(this.audioServiceReceiver);
			this.audioServiceReceiver = null;
		}

		if (this.ringtoneReceiver != null) {
			unregisterReceiver(this.ringtoneReceiver);
			this.ringtoneReceiver = null;
		}

		if (this.playlistReceiver != null) {
			unregisterReceiver(this.playlistReceiver);
			this.playlistReceiver = null;
		}

		// Nulling trackTitleView makes the next updateSeekBar fetch the title again from the
		// service.
		trackTitleView = null;
		seekBar = null;
		hideRefreshMenuItem();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Stops a metadata lookup that would otherwise report back to a destroyed activity.
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		trackInfoItem = null;
		this.audioService = null;
	}

	private String nowPlayingText(AudioItem item) {
		String text;
		// Builds "title (artist, album, year)" and leaves out empty parts. For example, "Song"
		// with artist "A" and year "1999" gives "Song (A, 1999)". With no title it falls back to
		// the uri, and a null item gives an empty name. A non-empty result is wrapped in listening_to.
		if (item != null) {
			String strippedTitle = "";
			if (item.title != null && item.title.length() > 0) {
				String artist = item.artist;
				String album = item.album;
				String year = item.year;

				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasYear = year != null && year.length() > 0;

				if (hasArtist || hasAlbum || hasYear) {
					strippedTitle = item.title + " (";
					if (hasArtist) {
						strippedTitle += artist;
						if (hasAlbum) {
							strippedTitle += ", " + album;
						}
						if (hasYear) {
							strippedTitle += ", " + year;
						}
					} else if (hasAlbum) {
						strippedTitle += album;
						if (hasYear) {
							strippedTitle += ", " + year;
						}
					} else if (hasYear) {
						strippedTitle += year;
					}
					strippedTitle += ")";
				} else {
					strippedTitle = item.title;
				}

				// For a web link the uri is appended after a space; for example "Song (A)" becomes
				// "Song (A)" followed by a space and the uri.
				if (item.isWebLink()) {
					if (strippedTitle.length() > 0) {
						strippedTitle += " ";
					}
					strippedTitle += item.uri;
				}
			} else {
				if (item.uri != null && item.uri.length() > 0) {
					strippedTitle = item.uri;
				}
			}

			text = strippedTitle;
		} else {
			text = "";
		}

		return text.length() == 0 ? "" : getString(R.string.listening_to, text);
	}

	/**
	 * Matches the ringtone service's two result actions but takes no step for either.
	 */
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
	 * Applies playlist manager results. A loaded or expanded playlist replaces the activity's
	 * playlist, takes the stored modes and is pushed to the service and the adapter. NOT_LOADED
	 * starts an expansion instead. An ERROR whose status is ERROR_EXPANDING hides the refresh
	 * spinner.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			if ("com.mivorio.dev702818.app762183.Audio277462.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Computed before the playlist field is replaced, so it compares the service's
				// playlist with the old one. It is false without a service and true when the
				// service has no playlist.
				boolean updateServicePlaylist =
						audioService == null ?
								false :
								audioService.getPlaylist() == null ?
										true :
										audioService.getPlaylist().isSame(playlist);
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist expandedPlaylist = Audio277462_PlaylistManager.getCurrentPlaylist();
				if (expandedPlaylist != null) {
					playlist = expandedPlaylist;

					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					// syncServicePlaylist moves the service's current track into the new playlist
					// before the adapter redraws.
					syncServicePlaylist(playlist);
					refreshAdapter();
					updateModeIcons();
					// A freshly loaded playlist is saved back, so the stored file matches the
					// modes just applied.
					savePlaylist();

					// This flag can only be true when audioService was non-null, so the calls
					// below have a service.
					if (updateServicePlaylist) {
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
					}

					updateSeekBar();

					// A paused service that holds this playlist starts the time blinking, as the
					// bind callback does.
					if (audioService != null &&
							isPlaylistPlaying() &&
							audioService.getState() == AudioService.PlaybackState.Paused) {
						startBlinking();
					}
				}
			} else if ("com.mivorio.dev702818.app762183.Audio277462.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				expandPlaylist();
			} else if ("com.mivorio.dev702818.app762183.Audio277462.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				boolean updateServicePlaylist =
						audioService == null ?
								false :
								audioService.getPlaylist() == null ?
										true :
										audioService.getPlaylist().isSame(playlist);
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist expandedPlaylist = Audio277462_PlaylistManager.getCurrentPlaylist();
				if (expandedPlaylist != null) {
					playlist = expandedPlaylist;

					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					syncServicePlaylist(playlist);
					refreshAdapter();
					updateModeIcons();

					if (updateServicePlaylist) {
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
					}
				}
				// The spinner is hidden after an expansion whether or not a playlist came back.
				hideRefreshMenuItem();
			} else if ("com.mivorio.dev702818.app762183.Audio277462.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
				// No message required at this time
			} else if ("com.mivorio.dev702818.app762183.Audio277462.PlaylistManager.broadcast.ERROR".equals(action)) {
				String statusTag = intent.getStringExtra("com.mivorio.dev702818.app762183.PlaylistManager.extra.STATUS");
				if (statusTag != null) {
					// valueOf throws IllegalArgumentException for a name that is not a
					// PlaylistStatus constant.
					PlaylistStatus status = PlaylistStatus.valueOf(statusTag);
					switch (status) {
						case ERROR_EXPANDING:
							hideRefreshMenuItem();
							break;
						default:
							break;
					}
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
	 * Handles player broadcasts only while the service holds this playlist, so events for another
	 * playlist leave this screen unchanged.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			if (isPlaylistPlaying()) {
				if ("com.mivorio.dev702818.app762183.broadcast.STATE_CHANGED".equals(action)) {
					final String stateName = intent.getStringExtra("com.mivorio.dev702818.app762183.extra.STATE");
					// The STATE extra must name a PlaybackState constant, since valueOf throws for
					// any other value.
					final AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
					switch (state) {
						// Preparing shows the new track's title and the pause button, stops
						// blinking and resets the time to 0:00.
						case Preparing:
							if (audioService != null) {
								setTrackTitle(audioService.getNowPlayingText());
							}
							updatePlayPauseVisibility(true);
							stopBlinking();
							if (seekBar != null) {
								seekBar.setProgress(0);
							}
							setCurrentTimeText("0:00");
							break;
						case Stopped:
							resetSeekBar();
							updatePlayPauseVisibility(false);
							stopBlinking();
							// On stop the title is cleared unless it already reads as the no_track
							// text.
							if (statusText != null && ! statusText.equals(
									getString(R.string.no_track))) {
								setTrackTitle("");
							}
							break;
						case Playing:
							updateSeekBar();
							updatePlayPauseVisibility(true);
							stopBlinking();
							break;
						case Paused:
							updatePlayPauseVisibility(false);
							startBlinking();
							break;
						default:
							break;
					}

					// Every state change redraws the rows so their playing markers follow the
					// service.
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else if ("com.mivorio.dev702818.app762183.broadcast.POSITION_CHANGED".equals(action)) {
					if (seekBar != null) {
						int pos = intent.getIntExtra("com.mivorio.dev702818.app762183.extra.SEEK_POSITION", 0);
						seekBar.setProgress(pos);
						setCurrentTimeText(TimeFormat.format(pos));
					}
				} else if ("com.mivorio.dev702818.app762183.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
					String nowPlayingText = intent.getStringExtra("com.mivorio.dev702818.app762183.extra.NOW_PLAYING_TEXT");
					if (nowPlayingText == null || nowPlayingText.length() == 0) {
						nowPlayingText = getString(R.string.no_track);
					} else {
						// A title arriving after playback has stopped is blanked, unless the
						// current text is the no_track text.
						if (audioService != null &&
								audioService.getState() == AudioService.PlaybackState.Stopped &&
								statusText != null && ! statusText.equals(
								getString(R.string.no_track))) {
							nowPlayingText = "";
						}
					}
					setTrackTitle(nowPlayingText);
				} else if ("com.mivorio.dev702818.app762183.broadcast.TRACK_CHANGED".equals(action)) {
					// Track changes are shown once the new track is preparing
				} else if ("com.mivorio.dev702818.app762183.broadcast.ERROR".equals(action)) {
					String message = intent.getStringExtra("com.mivorio.dev702818.app762183.extra.ERROR_MESSAGE");
					if (message != null) {
						setTrackTitle(message);
					}
				}
			}
		}
	}

	// Brings the cache states of the playlist items in line with the files and the player
	final class CacheStateTask extends AsyncTask {
		/**
		 * Must be set before the task runs, because doInBackground reads the playlist, services
		 * and files through it.
		 */
		Audio277462 activity;

		/**
		 * Returns TRUE when any cache entry changed. With a service it clears downloaded flags for
		 * missing files, starts queued downloads when auto-download is on, and stops PLAYING or
		 * STREAMING marks on rows that are not the current track. It then marks the current row as
		 * STREAMING, PLAYING or PAUSED.
		 */
		@Override
		protected final Object doInBackground(Object[] params) {
			boolean changed;
			if (activity.playlist != null && activity.cacheService != null) {
				boolean cachingEnabled = ConnectivityUtils.isConnected();
				boolean autoDownload = CacheSettings.isAutoDownloadEnabled();
				if (activity.audioService != null) {
					boolean playingPlaylist = activity.playlist.isSame(activity.audioService.getPlaylist());
					// When another playlist is playing, AudioItem.empty() is used as the
					// comparison item.
					AudioItem currentItem = playingPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
					int count = activity.playlist.size();
					changed = false;
					// isCancelled is checked on every row, so cancelling in onStop ends the loop
					// early.
					for (int i = 0; i < count && !isCancelled(); i++) {
						AudioItem item = activity.playlist.getItem(i);
						if (item != null) {
							String uri = item.uri;
							boolean isCurrent = item.isSameAs(currentItem);
							if (activity.cacheService.contains(uri)) {
								CacheItem cacheItem = activity.cacheService.getItem(uri);
								// A downloaded entry is unmarked when there is no connection or
								// its cached file no longer exists.
								if (cacheItem.downloaded && !(cachingEnabled && activity.isCachedFileAvailable(uri))) {
									activity.cacheService.putBoolean(uri, false);
									changed = true;
								}
								CacheItem.CacheItemType state = cacheItem.type;
								if (autoDownload && state == CacheItem.CacheItemType.QUEUED) {
									// Only downloadable items that are not live streams are queued
									// for auto-download.
									if (item.isDownloadable() && !item.type.isLiveStream()) {
										activity.cacheService.download(item.uri, false, false);
									}
								} else if ((state == CacheItem.CacheItemType.PLAYING || state == CacheItem.CacheItemType.STREAMING)
										&& (!playingPlaylist || !isCurrent)) {
									activity.cacheService.putType(uri, CacheItem.CacheItemType.STOPPED);
									changed = true;
								}
							}
							// Example: if row 2 is the service's current track and the service is
							// streaming, row 2 becomes STREAMING; a stale PLAYING mark on row 4
							// was set to STOPPED above.
							if (playingPlaylist && isCurrent) {
								if (activity.audioService.isPlaying()) {
									if (activity.audioService.isStreaming()) {
										activity.cacheService.putType(uri, CacheItem.CacheItemType.STREAMING);
										changed = true;
									} else {
										activity.cacheService.putType(uri, CacheItem.CacheItemType.PLAYING);
										changed = true;
									}
								} else if (activity.audioService.isPaused()) {
									activity.cacheService.putType(uri, CacheItem.CacheItemType.PAUSED);
									changed = true;
								}
							}
						}
					}
				} else {
					// Without a player, only the downloaded flags are checked against the files on
					// disk.
					int count = activity.playlist.size();
					changed = false;
					for (int i = 0; i < count && !isCancelled(); i++) {
						AudioItem item = activity.playlist.getItem(i);
						if (item != null) {
							String uri = item.uri;
							if (activity.cacheService.contains(uri) && activity.cacheService.getItem(uri).downloaded
									&& !(cachingEnabled && activity.isCachedFileAvailable(uri))) {
								activity.cacheService.putBoolean(uri, false);
								changed = true;
							}
						}
					}
				}
			} else {
				changed = false;
			}
			return Boolean.valueOf(changed);
		}

		@Override
		protected final void onCancelled() {}

		@Override
		protected final void onPostExecute(Object result) {
			Boolean changed = (Boolean) result;
			// The list is redrawn only for an uncancelled pass that changed something.
			if (!isCancelled() && changed && activity.recyclerView != null) {
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

	/**
	 * False for a null or empty uri or with no cache service; otherwise true when the cache
	 * service's file path exists on disk.
	 */
	private boolean isCachedFileAvailable(String uri) {
		return cacheService != null && uri != null && uri.length() > 0 && new File(cacheService.getFilePath(uri)).exists();
	}

	/**
	 * Encodes the action in the group id and the row index in the item id; onContextItemSelected
	 * reads both back. The menu stays empty for an invalid index.
	 */
	@Override
	public void onCreateContextMenu(
			ContextMenu menu,
			int trackIndex) {
		if (playlist != null && playlist.isValidIndex(trackIndex)) {
			AudioItem item = playlist.getItem(trackIndex);
			if (item != null) {
				menu.setHeaderTitle(item.title);
				menu.add(6, trackIndex, 0, R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			// The ringtone entry appears only on devices with a voice service.
			if (ringtoneMenuEnabled && hasVoiceService()) {
				menu.add(1, trackIndex, 0, R.string.audio_context_menu_ringtone);
			}
			if (notificationMenuEnabled) {
				menu.add(2, trackIndex, 0, R.string.audio_context_menu_notification_sound);
			}
			if (alarmMenuEnabled) {
				menu.add(3, trackIndex, 0, R.string.audio_context_menu_alarm_sound);
			}
			if (shareMenuEnabled) {
				menu.add(4, trackIndex, 0, R.string.audio_context_menu_share);
			}
		}
	}

	/**
	 * A missing TelephonyManager counts as having a voice service; only PHONE_TYPE_NONE counts as
	 * none.
	 */
	private boolean hasVoiceService() {
		TelephonyManager tm = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
		return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	/**
	 * Decodes the row index from the item id and the action from the group id. An id of -1 and
	 * unknown groups go to the superclass.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		boolean handled = true;
		int	trackIndex = item.getItemId();

		if (trackIndex != -1) {
			switch (item.getGroupId()) {
				case 1: {
					if (ringtoneMenuEnabled) {
						// Before Android M, or once settings may be written, the storage step runs
						// directly; otherwise the user is first sent to the write-settings screen.
						if(Build.VERSION.SDK_INT < Build.VERSION_CODES.M || canWriteSettings()) {
							requestSoundSetting(1, trackIndex);
						} else {
							requestWriteSettingsPermission(1, trackIndex);
						}
					}
					break;
				}
				case 2: {
					if (notificationMenuEnabled) {
						if(Build.VERSION.SDK_INT < Build.VERSION_CODES.M || canWriteSettings()) {
							requestSoundSetting(2, trackIndex);
						} else {
							requestWriteSettingsPermission(2, trackIndex);
						}
					}
					break;
				}
				case 3: {
					if (alarmMenuEnabled) {
						if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M || canWriteSettings()) {
							requestSoundSetting(3, trackIndex);
						} else {
							requestWriteSettingsPermission(3, trackIndex);
						}
					}
					break;
				}
				case 4: {
					if (shareMenuEnabled) {
						Intent intent = null;
						if (playlist != null) {
							AudioItem audioItem = playlist.getItem(trackIndex);
							if (audioItem != null) {
								// Shares the track's description, or the app name text when the
								// description is empty.
								String text = nowPlayingText(audioItem);
								if (text.length() == 0) {
									text = getString(R.string.listening_to,
											AppUtils.getAppName(this, accentColor));
								}

								intent = new Intent(Intent.ACTION_SEND);
								intent.setType("text/plain");
								intent.putExtra(Intent.EXTRA_TEXT, text);
							} else {
								Toast.makeText(this,
										R.string.error_could_not_get_selected_item,
										Toast.LENGTH_LONG).show();
							}
						} else {
							Toast.makeText(this,
									R.string.error_no_playlist, Toast.LENGTH_LONG).show();
						}

						if (intent != null) {
							startActivity(intent);
						}
					}
					break;
				}
				case 6: {
					AudioItem trackItem = null;
					if (playlist != null) {
						trackItem = playlist.getItem(trackIndex);
					}
					if (trackItem != null) {
						// Keeps the item so onPrepareDialog knows which track to load and
						// onSaveInstanceState can keep the request.
						trackInfoItem = trackItem;
						showDialog(DIALOG_GET_TRACK_INFO);
					}
					break;
				}
				// Group 11 downloads a downloadable, non-live track, through the bound cache
				// service or through a DOWNLOAD intent with AUTOPLAY true.
				case 11: {
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(trackIndex);
						if (audioItem != null && audioItem.isDownloadable() && ! audioItem.type.isLiveStream()) {
							if (cacheService != null) {
								cacheService.download(audioItem.uri, false, true);
							} else {
								Intent intent = new Intent("com.mivorio.dev702818.app762183.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.mivorio.dev702818.app762183.extra.FROM_URI", audioItem.uri);
								intent.putExtra("com.mivorio.dev702818.app762183.extra.AUTOPLAY", true);
								startService(intent);
							}
							eventName();
							getActivityTitleForAnalytics();
						}
					}
					break;
				}
				// Group 12 is the same download with AUTOPLAY false.
				case 12: {
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(trackIndex);
						if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
							if (cacheService != null) {
								cacheService.download(audioItem.uri, false, false);
							} else {
								Intent intent = new Intent(
										"com.mivorio.dev702818.app762183.AudioCache.action.DOWNLOAD",
										null,
										getApplicationContext(),
										AudioCacheService.class);
								intent.putExtra(
										"com.mivorio.dev702818.app762183.extra.FROM_URI",
										audioItem.uri);
								intent.putExtra(
										"com.mivorio.dev702818.app762183.extra.AUTOPLAY",
										false);
								startService(intent);
							}
						}
					}
					break;
				}
				// Group 13 cancels a download, and only through a bound cache service.
				case 13: {
					if (playlist != null && cacheService != null) {
						AudioItem audioItem = playlist.getItem(trackIndex);
						if (audioItem != null) {
							cacheService.cancelDownload(audioItem.uri);
						}
					}
					break;
				}
				// Groups 14 and 15 both start playback of the chosen row.
				case 14: {
					playTrackAt(trackIndex);
					eventName();
					getActivityTitleForAnalytics();
					break;
				}
				case 15: {
					playTrackAt(trackIndex);
					eventName();
					getActivityTitleForAnalytics();
					break;
				}
				// Pauses only when this playlist is the service's and the row is its current track.
				case 16: {
					if (audioService != null) {
						if (playlist != null) {
							boolean playingPlaylist = playlist.isSame(audioService.getPlaylist());
							boolean itemChanged = playingPlaylist && playlist.isCurrentTrack(trackIndex);
							if (itemChanged) {
								audioService.startPosition = 0;
								audioService.setPlayWhenReady(false);
								Intent serviceIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
								startService(serviceIntent);
							}
						}
					}
					break;
				}
				// Stops only when this playlist is the service's and the row is its current track.
				case 17: {
					if (audioService != null) {
						if (playlist != null) {
							boolean playingPlaylist = playlist.isSame(audioService.getPlaylist());
							boolean itemChanged = playingPlaylist && playlist.isCurrentTrack(trackIndex);
							if (itemChanged) {
								audioService.startPosition = 0;
								audioService.setPlayWhenReady(false);
								Intent serviceIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
								startService(serviceIntent);
							}
						}
					}
					break;
				}
				// Resets the saved position of the track to 0, keyed by its url. The player also
				// seeks to 0 when the track is the current one of the playing playlist.
				case 18: {
					if (audioService != null) {
						if (playlist != null) {
							boolean updateDisplay;
							boolean playingPlaylist = playlist.isSame(audioService.getPlaylist());
							if (playingPlaylist && playlist.isCurrentTrack(trackIndex)) {
								audioService.startPosition = 0;
								audioService.setPlayWhenReady(false);
								audioService.seekTo(0);
								if (cacheService != null) {
									cacheService.putInt(playlist.getItemUri(trackIndex), 0);
								}
								updateDisplay = true;
							} else if (cacheService != null) {
								cacheService.putInt(playlist.getItemUri(trackIndex), 0);
								updateDisplay = true;
							} else {
								updateDisplay = false;
							}
							if (updateDisplay) {
								RecyclerView.Adapter adapter = recyclerView.getAdapter();
								if (adapter != null) {
									adapter.notifyDataSetChanged();
								}
							}
						}
					}
					break;
				}
				// Group 19 deletes the cached item, through the bound service or a DELETE intent.
				case 19: {
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(trackIndex);
						if (audioItem != null) {
							if (cacheService != null) {
								cacheService.deleteItem(audioItem.uri);
							} else {
								Intent intent = new Intent("com.mivorio.dev702818.app762183.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.mivorio.dev702818.app762183.extra.FROM_URI", audioItem.uri);
								startService(intent);
							}
						}
					}
					break;
				}
				default:
					handled = super.onContextItemSelected(item);
					break;
			}
		} else {
			handled = super.onContextItemSelected(item);
		}

		return handled;
	}

	/**
	 * Stores the request as pending. Without storage permission it shows a rationale dialog or
	 * asks straight away, using the type (1 to 3) as the request code so
	 * onRequestPermissionsResult can map it back. With permission it sets the sound and clears the
	 * pending request.
	 */
	private void requestSoundSetting(int type, int trackIndex) {
		pendingPermissionType = type;
		pendingTrackIndex = trackIndex;
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				showPermissionPrompt(getString(R.string.file_save_permission_request),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int whichButton) {
								switch (whichButton) {
									case DialogInterface.BUTTON_POSITIVE:
										// pendingPermissionType still equals type here, so the
										// request code maps to the same sound type.
										ActivityCompat.requestPermissions(Audio277462.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingPermissionType);
										break;
									case DialogInterface.BUTTON_NEGATIVE:
										pendingPermissionType = -1;
										pendingTrackIndex = -1;
										break;
									default:
										pendingPermissionType = -1;
										pendingTrackIndex = -1;
										break;
								}
							}
						},
						new DialogInterface.OnCancelListener() {
							public void onCancel(DialogInterface dialog) {
								pendingPermissionType = -1;
								pendingTrackIndex = -1;
							}
						}
				);
			} else {
				ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, type);
			}
		} else {
			// Types 1, 2 and 3 map to the ringtone, notification and alarm sound types; other
			// values do nothing.
			switch (type) {
				case 1:
					setSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
					break;
				case 2:
					setSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
					break;
				case 3:
					setSound(trackIndex, RingtoneManager.TYPE_ALARM);
					break;
				default:
					break;
			}

			pendingPermissionType = -1;
			pendingTrackIndex = -1;
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		// Request codes 1 to 3 match the types passed to requestSoundSetting, and the stored row
		// index names the track.
		switch (requestCode) {
			case 1: {
				// If request is cancelled, the result arrays are empty.
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			}
			case 2: {
				// If request is cancelled, the result arrays are empty.
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			}
			case 3: {
				// If request is cancelled, the result arrays are empty.
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
				}
				break;
			}
			default: {
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
			}

		}

		// The pending request is cleared whether the permission was granted or not.
		pendingPermissionType = -1;
		pendingTrackIndex = -1;
	}

	/**
	 * For the progress dialog it starts the matching loader. For the result dialog it fills each
	 * section from the trackInfo fields.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);

		switch (id) {
			case DIALOG_GET_TRACK_INFO:
				if (trackInfoItem != null) {
					// A live stream uses MetadataFetchTask, an asset uses AssetMetadataTask, and
					// anything else uses StreamInfoTask. Every path reports back through a
					// callback.
					if (trackInfoItem.type.isLiveStream()) {
						// A live item is fetched again only when its uri differs from lastBadHtml.
						// Otherwise it is shown with LoadedTrack.empty(), which leaves the
						// listener section blank.
						if (isDifferentHtml(trackInfoItem.uri)) {
							AudioItem item = trackInfoItem;
							trackInfoItem = item;
							TrackLoadCallback callback = new TrackLoadCallback(this, item);
							MetadataFetchTask metadataTask = new MetadataFetchTask(callback);
							trackInfoTask = metadataTask;
							metadataTask.execute(new String[]{item.uri});
						} else {
							showTrackInfo(trackInfoItem, LoadedTrack.empty());
						}
					} else {
						AudioItem item = trackInfoItem;
						trackInfoItem = item;
						TrackInfoCallback callback = new TrackInfoCallback(this, item);
						if (item.isAsset()) {
							AssetMetadataTask metadataLoader = new AssetMetadataTask(callback);
							trackInfoTask = metadataLoader;
							try {
								String cacheFileName = item.uri;
								// An asset path is prefixed with the playlist folder when one is
								// set; for example, folder "audio" and uri "a.mp3" open
								// "audio/a.mp3".
								String parentPath = playlist.folder;
								if (parentPath != null && ! "".equals(parentPath)) {
										cacheFileName = parentPath + "/" + cacheFileName;
								}
								metadataLoader.execute(new AssetFileDescriptor[]{getAssets().openFd(cacheFileName)});
							} catch (IOException e) {
								e.printStackTrace();
								trackInfoTask = null;
								trackInfoItem = null;
								if (handler != null) {
									handler.post(new ShowTrackInfoTask(this, item));
								}
							}
						} else {
							StreamInfoTask streamInfoTask = new StreamInfoTask(callback);
							trackInfoTask = streamInfoTask;
							streamInfoTask.execute(new String[]{item.uri});
						}
					}
				} else {
					// With no item to look up, TrackInfoErrorTask is posted.
					if (handler != null) {
						handler.post(new TrackInfoErrorTask(this));
					}
				}
				break;
			case DIALOG_TRACK_INFO:
				// Fills the dialog only while it is meant to be showing. Each empty or null field
				// hides its heading, divider line and text, and an empty title shows
				// track_has_no_title instead.
				if (showingTrackInfo) {
					if (trackInfoView != null) {
						TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);
						if (textView != null) {
							if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
								textView.setText(trackInfoTitle);
							} else {
								textView.setText(getString(R.string.track_has_no_title));
							}
						}

						View heading = trackInfoView.findViewById(R.id.artist_heading);
						View line = trackInfoView.findViewById(R.id.artist_line);
						textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
						if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
							if (heading != null) {
								heading.setVisibility(View.VISIBLE);
							}
							if (line != null) {
								line.setVisibility(View.VISIBLE);
							}
							if (textView != null) {
								textView.setText(trackInfoArtist);
								textView.setVisibility(View.VISIBLE);
							}
						} else {
							if (heading != null) {
								heading.setVisibility(View.GONE);
							}
							if (line != null) {
								line.setVisibility(View.GONE);
							}
							if (textView != null) {
								textView.setVisibility(View.GONE);
							}
						}

						heading = trackInfoView.findViewById(R.id.album_heading);
						line = trackInfoView.findViewById(R.id.album_line);
						textView = (TextView) trackInfoView.findViewById(R.id.album_text);
						if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
							if (heading != null) {
								heading.setVisibility(View.VISIBLE);
							}
							if (line != null) {
								line.setVisibility(View.VISIBLE);
							}
							if (textView != null) {
								textView.setText(trackInfoAlbum);
								textView.setVisibility(View.VISIBLE);
							}
						} else {
							if (heading != null) {
								heading.setVisibility(View.GONE);
							}
							if (line != null) {
								line.setVisibility(View.GONE);
							}
							if (textView != null) {
								textView.setVisibility(View.GONE);
							}
						}

						heading = trackInfoView.findViewById(R.id.year_heading);
						line = trackInfoView.findViewById(R.id.year_line);
						textView = (TextView) trackInfoView.findViewById(R.id.year_text);
						if (trackInfoYear != null && trackInfoYear.length() > 0) {
							if (heading != null) {
								heading.setVisibility(View.VISIBLE);
							}
							if (line != null) {
								line.setVisibility(View.VISIBLE);
							}
							if (textView != null) {
								textView.setText(trackInfoYear);
								textView.setVisibility(View.VISIBLE);
							}
						} else {
							if (heading != null) {
								heading.setVisibility(View.GONE);
							}
							if (line != null) {
								line.setVisibility(View.GONE);
							}
							if (textView != null) {
								textView.setVisibility(View.GONE);
							}
						}

						heading = trackInfoView.findViewById(R.id.shoutcast_heading);
						line = trackInfoView.findViewById(R.id.shoutcast_line);
						textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
						if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
							if (heading != null) {
								heading.setVisibility(View.VISIBLE);
							}
							if (line != null) {
								line.setVisibility(View.VISIBLE);
							}
							if (textView != null) {
								textView.setText(trackInfoShoutcast);
								textView.setVisibility(View.VISIBLE);
							}
						} else {
							if (heading != null) {
								heading.setVisibility(View.GONE);
							}
							if (line != null) {
								line.setVisibility(View.GONE);
							}
							if (textView != null) {
								textView.setVisibility(View.GONE);
							}
						}

						heading = trackInfoView.findViewById(R.id.description_heading);
						line = trackInfoView.findViewById(R.id.description_line);
						textView = (TextView) trackInfoView.findViewById(R.id.description_text);
						if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
							if (heading != null) {
								heading.setVisibility(View.VISIBLE);
							}
							if (line != null) {
								line.setVisibility(View.VISIBLE);
							}
							if (textView != null) {
								textView.setText(trackInfoDescription);
								textView.setVisibility(View.VISIBLE);
								final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
								if (scrollView != null) {
									// Posted so that the scroll runs after the view has laid out
									// the new text.
									scrollView.post(new Runnable() {
										public void run() {
											scrollView.scrollTo(0, trackInfoScrollY);
										}
									});
								}
							}
						} else {
							if (heading != null) {
								heading.setVisibility(View.GONE);
							}
							if (line != null) {
								line.setVisibility(View.GONE);
							}
							if (textView != null) {
								textView.setVisibility(View.GONE);
							}
						}
					}
				}
				break;
			default:
				break;
		}
	}

	/**
	 * Built once per id and reused by showDialog until removeDialog. The result dialog's view is
	 * kept in trackInfoView for onPrepareDialog, and closing it clears showingTrackInfo so it is
	 * not reopened after recreation.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog result = null;
		switch (id) {
			case DIALOG_TRACK_INFO:
				LayoutInflater inflater = LayoutInflater.from(this);
				trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
				result = new android.support.v7.app.AlertDialog.Builder(this)
						.setCancelable(true)
						.setView(trackInfoView)
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
								   @Override
								   public void onClick(DialogInterface di,
													   int whichButton) {
									   showingTrackInfo = false;
								   }
							})
						.setOnCancelListener(new DialogInterface.OnCancelListener() {
								   @Override
								   public void onCancel(DialogInterface dialog) {
									   showingTrackInfo = false;
								   }
							})
						.create();
				break;
			case DIALOG_GET_TRACK_INFO:
				ProgressDialog progressDialog = new ProgressDialog(this);
				result = progressDialog;

				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				progressDialog.setOnCancelListener(
						new DialogInterface.OnCancelListener() {
						   @Override
						   public void onCancel(DialogInterface dialog) {
							   // Cancelling acts only while a loader exists. It removes the dialog
							   // so that the next request builds a fresh one.
							   if (trackInfoTask != null) {
								   trackInfoTask.cancel(true);
								   trackInfoTask = null;
								   trackInfoItem = null;
								   removeDialog(DIALOG_GET_TRACK_INFO);
							   }
						   }
					   });
				break;
			default:
				result = super.onCreateDialog(id);
				break;
		}
		return result;
	}

	/**
	 * Forgets the finished lookup, so a later onSaveInstanceState stores no pending fetch.
	 */
	void clearTrackInfoRequest() {
		trackInfoTask = null;
		trackInfoItem = null;
	}

	/**
	 * Resets only the stored scroll offset, so the next fill starts at the top.
	 */
	void updateTrackInfoDialog() {
		trackInfoScrollY = 0;
	}

	/**
	 * Clears the request fields at once, then posts to the main thread: it removes the progress
	 * dialog, builds the title and the listener summary from the loaded data, clears artist, album
	 * and year, takes the item's description, and opens the result dialog.
	 */
	void showTrackInfo(final AudioItem trackInfoItem, final LoadedTrack trackInfo) {
		this . trackInfoTask = null;
		this . trackInfoItem = null;
		if(handler != null) {
			handler.post(new Runnable() {
				public void run() {
					removeDialog(DIALOG_GET_TRACK_INFO);
					String lineSeparator = System.getProperty("line.separator");

					// Compared by reference with LoadedTrack.empty(). With the empty result only
					// the item title is shown and the summary is blank.
					if (trackInfo != null && trackInfo != LoadedTrack.empty()) {
						if (trackInfo . getSongTitle().length() > 0) {
							// A non-empty song title follows the item title after two line breaks.
							trackInfoTitle = trackInfoItem . title + lineSeparator + lineSeparator + trackInfo . getSongTitle();
						} else {
							trackInfoTitle = trackInfoItem . title;
						}
						// streamStatus 0 reads as offline; any other value reads as online.
						trackInfoShoutcast = (trackInfo . streamStatus == 0 ? getString(R.string.metadata_status_offline) : getString(R.string.metadata_status_online)) + lineSeparator +
								getString(R.string.metadata_current_listeners, trackInfo . currentListeners, trackInfo . uniqueListeners) + lineSeparator +
								getString(R.string.metadata_peak_listeners, trackInfo . peakListeners) + lineSeparator +
								getString(R.string.metadata_max_listeners, trackInfo . maxListeners) + lineSeparator +
								getString(R.string.metadata_bitrate, trackInfo . bitrate);
					} else {
						trackInfoTitle = trackInfoItem . title;
						trackInfoShoutcast = "";
					}

					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = trackInfoItem . description;
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(DIALOG_TRACK_INFO);
				}
			});
		}
	}

	/**
	 * False for a null uri, so such a live item is shown with empty data.
	 */
	private boolean isDifferentHtml(String html) {
		return html != null && ! html . equals(lastBadHtml);
	}

	// Hands the new playlist to the service, keeping the track the service is on
	private void syncServicePlaylist(Playlist newPlaylist) {
		// When the service has a playlist that does not match, the new playlist is used only if
		// isSame says it is the same one. Its current index is then taken from the service, or,
		// when that index is missing or stale, found from the service's current item by item and
		// then by uri. The service's playback state is always copied when it has a playlist.
		if (audioService != null && newPlaylist != null) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				Playlist.logState();
				// In both shown callers the playlist field is already the new playlist, so this
				// test compares against the new one.
				if (!servicePlaylist.matches(playlist)) {
					if (!servicePlaylist.isSame(newPlaylist)) {
						return;
					}
					int index = servicePlaylist.getCurrentIndex();
					if (index == -1 || !AudioItem.isSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
						AudioItem current = audioService.getCurrentItem();
						if (current != null) {
							index = newPlaylist.indexOf(current);
							if (index == -1) {
								index = newPlaylist.indexOfUri(current.uri);
							}
						} else {
							index = -1;
						}
					}
					if (newPlaylist.isValidIndex(index)) {
						newPlaylist.setCurrentIndex(index);
					}
				}
				newPlaylist.playbackState = audioService.getState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.startPosition = 0;
		}
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio277462_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	/**
	 * A background of -1 leaves the control bar as it is; any other value paints it. The text
	 * color always goes to applyThemeColors.
	 */
	@Override
	protected void onToolbarSwatchReady(int backgroundColor, int textColor) {
		if (backgroundColor != - 1) {
			toolbarColor = backgroundColor;

			LinearLayout musicControlsContainer = (LinearLayout) findViewById(R.id.music_controls);
			if (musicControlsContainer != null) {
				musicControlsContainer.setBackgroundColor(toolbarColor);
			}
		}

		applyThemeColors(textColor);
	}

	@Override
	public void onItemClick(int position) {
		// Negative positions are ignored.
		if (position >= 0) {
			playTrackAt(position);
			eventName();
			getActivityTitleForAnalytics();
		}
	}

	/**
	 * Sets the current index, then, given an adapter item and a service, gives the playlist to the
	 * service and sends a play intent with the index. If the service is not bound yet, it binds
	 * with the same intent, and the bind callback finishes the UI update.
	 */
	private void playTrackAt(int position) {
		if (playlist != null) {
			playlist.setCurrentIndex(position);
		}
		AudioItem item = null;
		RecyclerView.Adapter adapter = recyclerView.getAdapter();
		if (adapter != null) {
			PlaylistAdapter playlistAdapter = (PlaylistAdapter)adapter;
			item = (AudioItem) playlistAdapter.getItem(position);
		}

		if (item != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.startPosition = 0;
			audioService.setPlayWhenReady(false);
			Intent serviceIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			serviceIntent.putExtra("com.mivorio.dev702818.app762183.extra.TRACK_INDEX", position);
			startService(serviceIntent);
			// Nulling the cached title view makes updateSeekBar show the new title.
			trackTitleView = null;
			if (serviceBound) {
				updateSeekBar();
			} else {
				serviceBindRequested = true;
				bindService(serviceIntent, playbackConnection, Context.BIND_AUTO_CREATE);
			}
		}
	}

	@Override
	public void onClick(View view) {
		if (view != null) {
			int	id = view.getId();
			if (id == R.id.play) {
				if (audioService != null) {
					audioService.setPlaylist(playlist);
					audioService.startPosition = 0;
					Intent serviceIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					// Plays the playlist's current index, or 0 when there is no playlist.
					int currentIndex = playlist != null ? playlist.getCurrentIndex() : 0;
					serviceIntent.putExtra("com.mivorio.dev702818.app762183.extra.TRACK_INDEX", currentIndex);
					serviceIntent.putExtra("com.mivorio.dev702818.app762183.extra.PLAYER_TYPE", 0);
					startService(serviceIntent);
					eventName();
					getActivityTitleForAnalytics();
				}
			} else if (id == R.id.pause) {
				// Notify service
				if (audioService != null) {
					Intent serviceIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(serviceIntent);
				}
			} else if (id == R.id.stop) {
				// Notify service
				if (audioService != null) {
					Intent serviceIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(serviceIntent);
				}
			} else if (id == R.id.prev) {
				// When the service holds this playlist, previous and next go to the service;
				// otherwise only the playlist's current index moves and the list is redrawn.
				if (isPlaylistPlaying()) {
					Intent serviceIntent = new Intent(audioService.getRewindAction(), null, this, audioService.getClass());
					startService(serviceIntent);
				} else {
					if (playlist != null) {
						playlist.previous();
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					} else {
						Toast.makeText(Audio277462.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
			} else if (id == R.id.next) {
				if (isPlaylistPlaying()) {
					Intent serviceIntent = new Intent(audioService.getSkipAction(), null, this, audioService.getClass());
					startService(serviceIntent);
				} else {
					if (playlist != null) {
						playlist.next(Playlist.AdvanceReason.MANUAL);

						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					} else {
						Toast.makeText(Audio277462.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
			} else if (id == R.id.indicator_shuffle) {
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
					setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				} else {
					setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}
			} else if (id == R.id.indicator_repeat) {
				// Each tap cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast for
				// each step.
				Playlist.RepeatMode repeatMode = getRepeatMode();
				switch (repeatMode) {
					case OFF:
						repeatMode = Playlist.RepeatMode.ONE_TRACK;
						setRepeatMode(repeatMode, getString(R.string.repeating_current_song));
						break;
					case ONE_TRACK:
						repeatMode = Playlist.RepeatMode.ALL_TRACKS;
						setRepeatMode(repeatMode, getString(R.string.repeating_all_songs));
						break;
					case ALL_TRACKS:
						repeatMode = Playlist.RepeatMode.OFF;
						setRepeatMode(repeatMode, getString(R.string.repeat_is_off));
						break;
					default:
						break;
				}
			}
		}
	}

	/**
	 * Reads the mode stored under PLAYLIST_MODE, defaulting to SEQUENTIAL. The playlist, the
	 * service and SEQUENTIAL are used only when preferences are null. valueOf throws if the stored
	 * name is not a mode.
	 */
	private Playlist.ShuffleMode getShuffleMode() {
		Playlist.ShuffleMode shuffleMode = null;

		SharedPreferences preferences = getSharedPreferences("com.mivorio.dev702818.app762183.AudioActivity", Context.MODE_PRIVATE);

		if (preferences != null) {
			shuffleMode = Playlist.ShuffleMode.valueOf(preferences.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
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

	/**
	 * Same scheme for REPEAT_MODE, defaulting to OFF.
	 */
	private Playlist.RepeatMode getRepeatMode() {
		Playlist.RepeatMode repeatMode = null;

		SharedPreferences preferences = getSharedPreferences("com.mivorio.dev702818.app762183.AudioActivity", Context.MODE_PRIVATE);
		if (preferences != null) {
			repeatMode = Playlist.RepeatMode.valueOf(preferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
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
	 * statusText also goes into the saved instance state, so the title survives recreation.
	 */
	private void setTrackTitle(String text) {
		statusText = text;
		if (trackTitleView == null) {
			trackTitleView = (TextView)findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView . setText(text);
		}
	}

	private void setCurrentTimeText(String text) {
		if (currentTimeView == null) {
			currentTimeView = (TextView)findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView . setText(text);
		}
	}

	private void setTotalTimeText(String text) {
		if (totalTimeView == null) {
			totalTimeView = (TextView)findViewById(R.id.time_total);
		}
		if (totalTimeView != null) {
			totalTimeView . setText(text);
		}
	}

	/**
	 * Reuses one Toast, so quick repeated mode changes replace the text instead of queueing
	 * toasts; empty or null messages are skipped.
	 */
	private void showToast(String message) {
		if (message != null && message.length() > 0) {
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null) {
				toast.setText(message);
				toast.show();
			}
		}
	}

	/**
	 * The playlist is handed over through the static setCurrentPlaylist before the service starts,
	 * so the SAVE action has it to write.
	 */
	private void savePlaylist() {
		Intent intent = new Intent("com.mivorio.dev702818.app762183.Audio277462.PlaylistManager.action.SAVE", null,
				this, Audio277462_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev702818.app762183.PlaylistManager.extra.FILENAME", "Audio277462_playlist.json");

		Audio277462_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	/**
	 * ageLimit is the largest file age in milliseconds the manager should accept. A failed load
	 * comes back as PLAYLIST_NOT_LOADED and leads to an expansion.
	 */
	private void loadPlaylistFile(long ageLimit) {
		Intent intent = new Intent("com.mivorio.dev702818.app762183.Audio277462.PlaylistManager.action.LOAD", null,
				this, Audio277462_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev702818.app762183.PlaylistManager.extra.FILENAME", "Audio277462_playlist.json");
		intent.putExtra("com.mivorio.dev702818.app762183.PlaylistManager.extra.MAX_AGE_MILLISECS", ageLimit);

		startService(intent);
	}

	/**
	 * Sets an expander playlist with the stored modes and owner as the manager's current playlist,
	 * then asks the service to fill it from the four track arrays and save it. The result arrives
	 * as PLAYLIST_EXPANDED, and the spinner shows until then.
	 */
	private void expandPlaylist() {
		Intent intent = new Intent("com.mivorio.dev702818.app762183.Audio277462.PlaylistManager.action.EXPAND", null,
				getApplicationContext(), Audio277462_PlaylistManager.class);

		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.name = "Audio277462/playlist_762183_702818_277462";
		expander.source = Playlist.PlaylistSource.AUTOMATIC;
		expander.shuffleMode = getShuffleMode();
		expander.repeatMode = getRepeatMode();
		expander.ownerClassName = this.getClass().getName();

		Audio277462_PlaylistManager.setCurrentPlaylist(expander.build());

		intent.putExtra("com.mivorio.dev702818.app762183.PlaylistManager.extra.FILES_RES_ID", R.array.Audio277462_track_files);
		intent.putExtra("com.mivorio.dev702818.app762183.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio277462_track_titles);
		intent.putExtra("com.mivorio.dev702818.app762183.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio277462_track_descriptions);
		intent.putExtra("com.mivorio.dev702818.app762183.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio277462_track_types);
		intent.putExtra("com.mivorio.dev702818.app762183.PlaylistManager.extra.FILENAME", "Audio277462_playlist.json");
		intent.putExtra("com.mivorio.dev702818.app762183.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

		startService(intent);

		showRefreshMenuItem();
	}

	/**
	 * Creates the adapter on first use and later swaps in the new playlist, then scrolls to the
	 * row saved by savePlaylistPosition.
	 */
	private void refreshAdapter() {
		if (recyclerView != null) {
			if (recyclerView.getAdapter() == null) {
				recyclerView.setAdapter(
						new PlaylistAdapter(
								this, this, this,
								playlist,
								R.layout.audio_list_row_audio277462));
			} else {
				PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
				if (adapter != null) {
					adapter.setPlaylist(playlist);
				}
			}

			SharedPreferences p = getPreferences(MODE_PRIVATE);
			if (p != null) {
				int listIndex = p.getInt("listIndex", 0);
				if (layoutManager != null) {
					layoutManager.scrollToPosition(listIndex);
				}
			}

			if (refreshPending && playlist != null && audioService != null) {
				boolean playlistIsServicePlaylist = playlist.isSame(audioService.getPlaylist());
				// Restarts when the service is stopped, or when it is paused on another playlist;
				// && binds before ||.
				boolean reStartAudio =
						audioService.isStopped() ||
								audioService.isPaused() && ! playlistIsServicePlaylist;
				if (reStartAudio) {
					playTrackAt(0);
				}
				refreshPending = false;
			}
		}
	}

	private void updateModeIcons() {
		updateShuffleIcon(getShuffleMode());
		updateRepeatIcon(getRepeatMode());
	}

	/**
	 * SHUFFLE only recolors the current drawable; any other mode restores the shuffle drawable in
	 * the inactive color.
	 */
	private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode) {
		ImageButton button = (ImageButton)findViewById(R.id.indicator_shuffle);
		if (button != null) {
			switch (shuffleMode) {
				case SHUFFLE:
					button.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
					break;
				default:
					button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					button.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	/**
	 * Repeat-one shows its own drawable in the active color, repeat-all shows the normal drawable
	 * in the active color, and off shows it in the inactive color.
	 */
	private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
		ImageView imageView = (ImageView)findViewById(R.id.indicator_repeat);
		if (imageView != null) {
			switch (repeatMode) {
				case ONE_TRACK:
					imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
					break;
				case ALL_TRACKS:
					imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					imageView.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
					// This second color filter replaces the one set on the line above.
					imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
					break;
				case OFF:
				default:
					imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toastMessage) {
		// SHUFFLE reshuffles the activity's playlist. The service's playlist is reshuffled only
		// when hasSameOrder says it differs from the activity's.
		if (playlist != null) {
			playlist.shuffleMode = shuffleMode;
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
		}

		Playlist servicePlaylist;

		if (audioService != null) {
			servicePlaylist = audioService.getPlaylist();
		} else {
			servicePlaylist = null;
		}

		if (servicePlaylist != null) {
			servicePlaylist.shuffleMode = shuffleMode;
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
				boolean isDifferent ;
				if (playlist != null) {
					isDifferent = ! servicePlaylist.hasSameOrder(playlist);
				} else {
					isDifferent = true;
				}
				if (isDifferent) {
					servicePlaylist.shuffle();
				}
			}
		}

		// The stored PLAYLIST_MODE is what getShuffleMode returns later, so the change survives
		// restarts.
		updateShuffleIcon(shuffleMode);
		SharedPreferences preferences = getSharedPreferences("com.mivorio.dev702818.app762183.AudioActivity", Context.MODE_PRIVATE);
		if (preferences != null) {
			SharedPreferences.Editor prefsEditor = preferences.edit();
			if (prefsEditor != null) {
				prefsEditor.putString("PLAYLIST_MODE", shuffleMode.name());
				prefsEditor.commit();
			}
		}
		if (toastMessage != null && toastMessage.length() > 0) {
			showToast(toastMessage);
		}
	}

	/**
	 * Updates the service, the playlist, the icon and the stored REPEAT_MODE, in that order, and
	 * shows the toast when one is given.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastMessage) {
		if (audioService != null) {
			audioService.setRepeatMode(repeatMode);
		}
		if (playlist != null) {
			playlist.repeatMode = repeatMode;
		}

		updateRepeatIcon(repeatMode);
		SharedPreferences preferences = getSharedPreferences("com.mivorio.dev702818.app762183.AudioActivity", Context.MODE_PRIVATE);
		if (preferences != null) {
			SharedPreferences.Editor prefsEditor = preferences.edit();
			if (prefsEditor != null) {
				prefsEditor.putString("REPEAT_MODE", repeatMode.name());
				prefsEditor.commit();
			}
		}
		if (toastMessage != null && toastMessage.length() > 0) {
			showToast(toastMessage);
		}
	}

	/**
	 * With the menu built, the refresh item shows a progress view; without it, the request is
	 * remembered for onCreateOptionsMenu.
	 */
	private void showRefreshMenuItem() {
		if (refreshMenuItem != null) {
			refreshMenuItem.setActionView(R.layout.refresh_progress);
			startProgressWhenReady = false;
		} else {
			startProgressWhenReady = true;
		}
	}

	private void hideRefreshMenuItem() {
		if (refreshMenuItem != null) {
			refreshMenuItem.setActionView(null);
		}
		startProgressWhenReady = false;
	}

	// Keeps the current time visible
	private void stopBlinking() {
		// Stops the timer only when the time view is already cached, and then leaves the time
		// visible.
		if (blinkTimer != null && currentTimeView != null) {
			blinkTimer.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	// Blinks the current time while playback is paused
	private void startBlinking() {
		if (blinkTimer != null) {
			blinkTimer.start();
		}
	}

	/**
	 * Clears the bar and shows "0:00"; used when playback stops.
	 */
	private void resetSeekBar() {
		if (seekBar == null) {
			seekBar = (SeekBar)findViewById(R.id.seekbar);
		}
		if (seekBar != null) {
			seekBar.setProgress(0);
		}
		setCurrentTimeText("0:00");
	}

	/**
	 * Looks the bar up again on each call. It stays disabled unless the service holds this
	 * playlist. Otherwise it sets the maximum to the duration, shows the position and total time,
	 * starts the 1000 ms progress loop while playing and installs the drag listener. A duration of
	 * -1 shows "0:00" as the total.
	 */
	private void updateSeekBar() {
		seekBar = (SeekBar)findViewById(R.id.seekbar);

		if (seekBar != null) {
			if (audioService == null || ! isPlaylistPlaying()) {
				seekBar.setEnabled(false);
			} else {
				seekBar.setEnabled(true);
				if (audioService . hasTrack()) {
					int duration = audioService . getDuration();
					seekBar.setMax(duration);
					if (trackTitleView == null) {
						setTrackTitle(audioService . getNowPlayingText());
					}
					int position = audioService . getPosition();
					if (position != -1) {
						seekBar.setProgress(position);
						setCurrentTimeText(TimeFormat.format(position));
					} else {
						seekBar.setProgress(0);
						setCurrentTimeText("0:00");
					}
					duration = audioService . getDuration();
					if (duration != -1) {
						setTotalTimeText(TimeFormat.format(duration));
					} else {
						setTotalTimeText("0:00");
					}
					if (audioService . isPlaying()) {
						seekBar.postDelayed(progressRunnable, 1000);
					}
				} else {
					seekBar.setProgress(0);
				}
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					@Override
					public void onStartTrackingTouch(SeekBar seekBar) {
					}

					@Override
					public void onStopTrackingTouch(SeekBar seekBar) {
					}

					@Override
					public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
						// Only user drags seek, and only while the service holds this playlist;
						// the time label follows the drag either way.
						if (fromUser && audioService != null) {
							if (isPlaylistPlaying()) {
								audioService.seekTo(progress);
							}
							setCurrentTimeText(TimeFormat.format(progress));
						}
					}
				});
				final boolean playing = audioService != null && audioService.isPlaying();
				updatePlayPauseVisibility(playing);
			}
		}
	}

	/**
	 * True when the service holds this playlist, whether or not audio is sounding.
	 */
	private boolean isPlaylistPlaying() {
		return audioService != null && playlist != null && playlist.isSame(audioService.getPlaylist());
	}

	private void updatePlayPauseVisibility(boolean isPlaying) {
		// The pause button shows only when playing and the service holds this playlist; in every
		// other case the play button shows.
		final boolean shouldHidePlay = isPlaying && isPlaylistPlaying();
		if (playButton == null) {
			playButton = (ImageButton)findViewById(R.id.play);
		}
		if (playButton != null) {
			if (shouldHidePlay) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (shouldHidePlay) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Names the sound type for error messages; any type other than the three throws
	 * IllegalArgumentException.
	 */
	private String getSoundTypeName(int soundType) {
		switch (soundType) {
			case RingtoneManager.TYPE_RINGTONE:
				return getString(R.string.ringtone);
			case RingtoneManager.TYPE_NOTIFICATION:
				return getString(R.string.notification_sound);
			case RingtoneManager.TYPE_ALARM:
				return getString(R.string.alarm_sound);
			default:
				throw new IllegalArgumentException("Invalid type: " + soundType);
		}
	}

	/**
	 * Needs mounted external storage, a valid row, a non-live track, and a voice service for
	 * ringtones; each failure shows its own toast. Otherwise SetRingtoneService gets the item, the
	 * playlist folder and the type.
	 */
	private void setSound(int trackIndex, int soundType) {
		String extStorageState = Environment.getExternalStorageState();
		if (! Environment.MEDIA_MOUNTED . equals(extStorageState)) {
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
		} else {
			if (playlist != null) {
				AudioItem autoRingtoneItem = null;
				if (playlist.isValidIndex(trackIndex)) {
					autoRingtoneItem = playlist.getItem(trackIndex);
				}
				if (autoRingtoneItem != null) {
					if (autoRingtoneItem . type.isLiveStream()) {
						Toast.makeText(this,
								getString(R.string.unable_to_set_live_stream, getSoundTypeName(soundType)),
								Toast.LENGTH_LONG).show();
					} else if (! hasVoiceService() && soundType == RingtoneManager.TYPE_RINGTONE) {
						Toast.makeText(this,
								R.string.unable_to_set_ringtone_on_wifi,
								Toast.LENGTH_LONG).show();
					} else {
						Intent appIntent = new Intent(this, SetRingtoneService.class);
						appIntent.putExtra("com.mivorio.dev702818.app762183.SetRingtoneService.AUDIO_ITEM", autoRingtoneItem);
						appIntent.putExtra("com.mivorio.dev702818.app762183.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
						appIntent.putExtra("com.mivorio.dev702818.app762183.SetRingtoneService.RINGTONE_TYPE", soundType);
						startService(appIntent);
					}
				} else {
					Toast.makeText(this,
							R.string.error_could_not_get_selected_item,
							Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this,
						R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		}
	}

	/**
	 * Stores the request and asks the user to open the write-settings screen for this package.
	 * Request code 50 brings the result back to onActivityResult.
	 */
	private void requestWriteSettingsPermission(int soundType, int trackIndex) {
		pendingPermissionType = soundType;
		pendingTrackIndex = trackIndex;
		showPermissionPrompt(getString(R.string.write_settings_permission_request),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						switch (whichButton) {
							case DialogInterface.BUTTON_POSITIVE:
								Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
								intent.setData(Uri.parse("package:com.mivorio.dev702818.app762183"));
								startActivityForResult(intent, 50);
								break;
							case DialogInterface.BUTTON_NEGATIVE:
								pendingPermissionType = -1;
								pendingTrackIndex = -1;
								break;
							default:
								pendingPermissionType = -1;
								pendingTrackIndex = -1;
								break;
						}
					}
				},
				new DialogInterface.OnCancelListener() {
					public void onCancel(DialogInterface dialog) {
						pendingPermissionType = -1;
						pendingTrackIndex = -1;
					}
				}
		);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
			case 50:
				// Once writing is allowed and a request is still pending, it goes on to the
				// storage permission step; otherwise the pending request is dropped.
				if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M || canWriteSettings()) {
					if (pendingPermissionType != -1 && pendingTrackIndex != -1) {
						requestSoundSetting(pendingPermissionType, pendingTrackIndex);
					}
				} else {
					pendingPermissionType = -1;
					pendingTrackIndex = -1;
				}
				break;
			default:
				break;
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * OK and Cancel share one listener, which tells them apart by the button value; dismissing the
	 * dialog calls the cancel listener.
	 */
	private void showPermissionPrompt(String message, DialogInterface.OnClickListener okListener, DialogInterface.OnCancelListener cancelListener) {
		new android.support.v7.app.AlertDialog.Builder(this)
				.setMessage(message)
				.setPositiveButton(android.R.string.ok, okListener)
				.setNegativeButton(android.R.string.cancel, okListener)
				.setOnCancelListener(cancelListener)
				.create().show();
	}

	@TargetApi(Build.VERSION_CODES.M)
	private boolean canWriteSettings() {
		// Always true before Android M, where no special write-settings grant exists.
		return Build.VERSION.SDK_INT < Build.VERSION_CODES.M || Settings.System.canWrite(this);
	}
}
