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
import android.content.res.TypedArray;
import android.graphics.Color;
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

public class Audio277460
		extends MivorioActivity
		implements View.OnClickListener, PlaylistAdapter.ItemListener, PlaylistAdapter.MenuListener {
	private static boolean enabled = true;
	/**
	 * Shared by every instance of this screen; isParentReachable asks it about the "material"
	 * parent.
	 */
	private static MivorioActivity.ThemeHelper parentChecker = new MivorioActivity.ThemeHelper();

	// Menu stuff
	private static final int GROUP_RINGTONE = 1;
	/**
	 * Group ids tell context-menu entries apart, while the item id of each entry carries the
	 * playlist position, so onContextItemSelected switches on the group and uses the item id as
	 * the track index.
	 */
	private static final int GROUP_NOTIFICATION = 2;
	private static final int GROUP_ALARM = 3;
	private static final int GROUP_SHARE = 4;
	private static final int GROUP_TRACK_INFO = 6;
	private static final int GROUP_DOWNLOAD_AND_PLAY = 11;
	private static final int GROUP_DOWNLOAD = 12;
	private static final int GROUP_CACHE_OPTIONS = 13;
	private static final int GROUP_PLAY = 14;
	private static final int GROUP_RESUME = 15;
	private static final int GROUP_PAUSE = 16;
	private static final int GROUP_STOP = 17;
	private static final int GROUP_RESTART = 18;
	private static final int GROUP_DELETE_CACHE = 19;

	/**
	 * These values serve as the pending ringtone type and as the runtime permission request code,
	 * so onRequestPermissionsResult can map the code straight back to a RingtoneManager type.
	 */
	private static final int REQUEST_PERMISSION_RINGTONE = 1;
	private static final int REQUEST_PERMISSION_NOTIFICATION = 2;
	private static final int REQUEST_PERMISSION_ALARM = 3;
	/**
	 * Request code for the system write-settings screen; it is kept apart from 1 to 3 so
	 * onActivityResult can tell it from the permission codes.
	 */
	private static final int REQUEST_PERMISSION_WRITE_SETTINGS = 50;

	// Dialog Ids
	static final int DIALOG_TRACK_INFO = 2;
	/**
	 * Progress dialog shown while track metadata loads; onPrepareDialog starts the fetch for
	 * pendingTrackItem whenever this dialog is shown.
	 */
	static final int DIALOG_GETTING_TRACK_INFO = 3;

	// Reference to a toolbar color
	private int toolbarColor;

	// AudioService interface
	private AudioService audioService;
	/**
	 * Set in onServiceConnected and cleared on disconnect or in onStop; playTrackAt binds again
	 * whenever this is false.
	 */
	private boolean serviceBound = false;
	/**
	 * Set when bindService is called and cleared only in onStop, so onStart does not bind twice
	 * before onServiceConnected arrives, and onStop still unbinds a connection that has not
	 * reported back yet.
	 */
	private boolean bindPending = false;

	// AudioCacheService interface
	private AudioCacheService cacheService;
	private boolean cacheBound;
	/**
	 * Dropped when the cache service disconnects.
	 */
	private CacheStore pendingCache;

	// Receivers
	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	/**
	 * Cancelled and cleared in onStop so a background pass cannot report into a stopped screen.
	 */
	private CacheUpdateTask cacheUpdateTask;

	// Views
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView trackTitleView;
	private ImageButton playButton, pauseButton;

	/**
	 * Last text passed to setTrackTitle, even when the title view is missing; it is saved with the
	 * instance state and compared with the no_track string to decide whether a stop blanks the
	 * title.
	 */
	private String statusText;

	// Track Info
	private View trackInfoView;
	/**
	 * Vertical scroll of the track info dialog; onSaveInstanceState reads it from the live view,
	 * onPrepareDialog reapplies it after layout, and new info resets it to 0.
	 */
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Item whose info is being fetched; set from the context menu, read by onPrepareDialog, and
	 * parceled as "GettingTrackInfo" so a recreated activity fetches again.
	 */
	AudioItem pendingTrackItem;
	/**
	 * Running metadata fetch; the progress dialog's cancel listener and onDestroy cancel it.
	 */
	Loadable trackInfoTask;
	/**
	 * isDifferentFromLastBad compares a live stream's uri with this value; when they are equal the
	 * fetch is skipped and empty metadata is shown.
	 */
	volatile String lastBadHtml; // Volatile just to be safe

	/**
	 * True from onRetainCustomNonConfigurationInstance until the next onPause.
	 */
	private boolean retainingInstance;

	/**
	 * -1 means not yet read; onCreate fills it once and the share fallbacks pass it to
	 * AppUtils.getAppName.
	 */
	private int defaultTitleId = -1;

	/**
	 * Holds the ringtone type and position We have to remember these while waiting for the user to grant permission
	 */
	private int pendingRingtoneType = -1;
	/**
	 * Together with pendingRingtoneType this remembers which track and sound type wait for a
	 * permission answer; -1 in both means nothing is pending.
	 */
	private int pendingTrackPosition = -1;

	// The currently selected playlist
	private Playlist playlist;

	// Player type
	private PlayerType playerType = PlayerType.STREAM;

	// Toast object used by the showToast method
	private Toast toast = null;

	// Theme colors
	// NOTE: The default is transparent white in case we haven't made enough progress to
	//	read them
	private int activeColor = 0xdfffffff;
	private int inactiveColor = 0xdfffffff;

	// Blinks the current time for paused tracks
	private BlinkHelper blinker = new BlinkHelper(new Runnable() {
		@Override
		public final void run() {
			// Each run flips visibility: blinkVisible starts false, so the first run hides the
			// time, the next shows it, and so on; blinker.stop() callers force VISIBLE afterwards
			// so the time never stays hidden.
			if (currentTimeView != null) {
				if (blinkVisible) {
					currentTimeView.setVisibility(View.VISIBLE);
				}
				else {
					currentTimeView.setVisibility(View.INVISIBLE);
				}
				blinkVisible = !blinkVisible;
			}
		}
	});

	/**
	 * Return the current playlist mode
	 * 
	 * @return playlist mode
	 */
	private Playlist.ShuffleMode getShuffleMode() {
		// Reads "PLAYLIST_MODE" from the shared activity preferences with SEQUENTIAL as the
		// default; the stored text is parsed by valueOf, which throws IllegalArgumentException for
		// a name that is not a ShuffleMode constant. The null branch below falls back to the local
		// playlist, then the service, then SEQUENTIAL.
		Playlist.ShuffleMode ret = null;
		SharedPreferences prefs = getSharedPreferences("com.mivorio.dev702818.app762183.AudioActivity", Context.MODE_PRIVATE);
		if (prefs != null) {
			ret = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
		}

		if (ret == null) {
			if (playlist != null) {
				ret = playlist.shuffleMode;
			}
			else if (audioService != null) {
				ret = audioService.getShuffleMode();
			}
			else {
				ret = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}

		return ret;
	}

	/**
	 * Gets the repeat mode
	 * 
	 * @return The current repeat mode
	 */
	private Playlist.RepeatMode getRepeatMode() {
		// Same scheme as getShuffleMode but for "REPEAT_MODE" with OFF as the default;
		// setRepeatMode writes the name back so the three-way cycle in onClick survives restarts.
		Playlist.RepeatMode ret = null;
		SharedPreferences prefs = getSharedPreferences("com.mivorio.dev702818.app762183.AudioActivity", Context.MODE_PRIVATE);
		if (prefs != null) {
			ret = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
		}

		if (ret == null) {
			if (playlist != null) {
				ret = playlist.repeatMode;
			}
			else if (audioService != null) {
				ret = audioService.getRepeatMode();
			}
			else {
				ret = Playlist.RepeatMode.OFF;
			}
		}

		return ret;
	}

	/**
	 * Plays the track that was clicked in the list
	 * 
	 * @param position Position of the clicked track
	 */
	@Override
	public final void onItemClick(int position) {
		// Negative positions are ignored; playTrackAt moves the playlist cursor and asks the
		// service to play.
		if (position >= 0) {
			playTrackAt(position);
			getEventKey();
			getActivityTitleForAnalytics();
		}
	}

	/**
	 * Show a list view-like context menu for a recycler view item
	 * 
	 * @see com.mivorio.dev702818.app762183.PlaylistAdapter.MenuListener#onCreateContextMenu(android.view.ContextMenu, int)
	 */
	@Override
	public final void onCreateContextMenu(ContextMenu menu, int position) {
		// Each entry is added with the track position as its item id so onContextItemSelected can
		// find the track again; the track-info entry appears only for a non-null item, and the
		// ringtone entry also requires a device with a phone radio.
		if (playlist != null && playlist.isValidIndex(position)) {
			AudioItem selectedItem = playlist.getItem(position);
			if (selectedItem != null) {
				menu.setHeaderTitle(selectedItem.title);
				menu.add(GROUP_TRACK_INFO, position, 0, R.string.audio_context_menu_track_info);
			}
			else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}

			if (showRingtoneOption && isCellularPhone()) {
				menu.add(GROUP_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
			}
			if (showNotificationOption) {
				menu.add(GROUP_NOTIFICATION, position, 0, R.string.audio_context_menu_notification_sound);
			}
			if (showAlarmOption) {
				menu.add(GROUP_ALARM, position, 0, R.string.audio_context_menu_alarm_sound);
			}
			if (showShareOption) {
				menu.add(GROUP_SHARE, position, 0, R.string.audio_context_menu_share);
			}
		}
	}

	private static String getEventKey() {
		// Builds "audio_event" by lower-casing "Audio" and appending "_event".
		return "Audio".toLowerCase() + "_event";
	}

	/**
	 * Connection to the AudioService
	 */
	private ServiceConnection playerConnection = new ServiceConnection() {
		// Runs once the bind from onStart or playTrackAt connects; the service instance is taken
		// from ServiceBinder.serviceRef, then the seek bar, blink state, playlist hand-over and
		// indicators are brought up to date.
		@Override
		public final void onServiceConnected(ComponentName className, IBinder service) {
			// Bound to the service, get the service instance from the binder
			audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
			serviceBound = true;

			// Make sure we have the latest position
			updateSeekBar();

			// A paused service means the current time should blink right away, not only after the
			// next state broadcast.
			if (audioService.getState() == AudioService.PlaybackState.Paused) {
				if (blinker != null) {
					blinker.start();
				}
			}

			// If we have a playlist object
			if (playlist != null) {
				// If the service has no playlist or an empty one it takes ours without starting
				// playback; if it holds the same list, the screen adopts the service's copy so its
				// cursor and state match what is playing and the adapter is rebound; a different
				// non-empty list is left playing.
				if (audioService != null) {
					// Get the service's current playlist to see
					// if we're replacing it
					Playlist newPlaylist = audioService.getPlaylist();

					// If the service has no playlist or an empty one, give it ours
					if (newPlaylist == null || newPlaylist.size() == 0) {
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
						audioService.setPlayWhenReady(false);
					}
					// Replacing an existing playlist
					else {
						// If it's the same playlist, use the service's copy
						if (playlist.isSame(newPlaylist)) {
							playlist = newPlaylist;
							audioService.startPosition = 0;
							audioService.setPlayWhenReady(false);
							PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
							if (adapter != null) {
								adapter.setPlaylist(newPlaylist);
							}
						}
					}
					// A pending refresh starts the first track once the service is available, then
					// clears itself so it runs only once.
					if (pendingRefresh) {
						playTrackAt(0);
						pendingRefresh = false;
					}
				}
			}

			// Indicators are redrawn from the stored modes now that the service may supply them.
			updateShuffleIndicator(getShuffleMode());
			updateRepeatIndicator(getRepeatMode());
		}

		@Override
		public final void onServiceDisconnected(ComponentName name) {
			// Only the flag changes; audioService keeps its last reference, and the next
			// playTrackAt binds again because serviceBound is false.
			serviceBound = false;
		}
	};

	/**
	 * Connection to the AudioCacheService
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName className, IBinder service) {
			// Bound to the service, get the service instance from the binder
			cacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
			cacheBound = true;
			// Asks the cache service to save its state under this screen's cache file name as soon
			// as it connects.
			cacheService.queueSave("Audio277460_cache.dat");
		}

		@Override
		public final void onServiceDisconnected(ComponentName name) {
			cacheBound = false;
			// Clears the cache that waited for a connection so it is not applied to a lost
			// service.
			pendingCache = null;
		}
	};

	/**
	 * Builds the share text for an audio item
	 * 
	 * @param item The item to share
	 * @return The text to share
	 */
	private String getShareText(AudioItem item) {
		// Builds "title (artist, album, year)" with only the non-empty parts: title "Song", artist
		// "Band" and year "1999" give "Song (Band, 1999)", and album "LP" alone gives "Song (LP)".
		// A web-link item gets " " plus its uri appended; an item without a title falls back to
		// its uri; when nothing is left the result is "" instead of being wrapped in the
		// listening_to string.
		String text;
		if (item != null) {
			text = item.title;
			if (text != null && text.length() > 0) {
				String artist = item.artist;
				String album = item.album;
				String year = item.year;
				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasYear = year != null && year.length() > 0;
				if (hasArtist || hasAlbum || hasYear) {
					String details = text + " (";
					if (hasArtist) {
						details = details + artist;
						if (hasAlbum) {
							details = details + ", " + album;
						}
						if (hasYear) {
							details = details + ", " + year;
						}
					}
					else if (hasAlbum) {
						details = details + album;
						if (hasYear) {
							details = details + ", " + year;
						}
					}
					else if (hasYear) {
						details = details + year;
					}
					text = details + ")";
				}
				if (item.isWebLink()) {
					if (text.length() > 0) {
						text = text + " ";
					}
					text = text + item.uri;
				}
			}
			else {
				String uri = item.uri;
				if (uri != null && uri.length() > 0) {
					text = item.uri;
				}
				else {
					text = "";
				}
			}
		}
		else {
			text = "";
		}
		return text.length() == 0 ? "" : getString(R.string.listening_to, text);
	}

	/**
	 * Fills in the track info fields from an item and its stream metadata
	 * 
	 * @param item The item
	 * @param metadata The stream metadata, may be null or empty
	 */
	private void fillTrackInfo(AudioItem item, LoadedTrack metadata) {
		// Metadata counts as present only when it is not the shared LoadedTrack.empty() instance
		// (compared by reference). A stream title is appended after two line separators, e.g.
		// "Radio\n\nSong", and the shoutcast text becomes five lines: online or offline from a
		// nonzero streamStatus, current and unique listeners, peak, max and bitrate.
		if (metadata != null && metadata != LoadedTrack.empty()) {
			String property = System.getProperty("line.separator");
			if (metadata.getSongTitle().length() > 0) {
				trackInfoTitle = item.title + property + property + metadata.getSongTitle();
			}
			else {
				trackInfoTitle = item.title;
			}
			trackInfoShoutcast = new StringBuilder()
					.append(metadata.streamStatus != 0
							? getString(R.string.metadata_status_online)
							: getString(R.string.metadata_status_offline))
					.append(property)
					.append(getString(R.string.metadata_current_listeners,
							Integer.valueOf(metadata.currentListeners), Integer.valueOf(metadata.uniqueListeners)))
					.append(property)
					.append(getString(R.string.metadata_peak_listeners, Integer.valueOf(metadata.peakListeners)))
					.append(property)
					.append(getString(R.string.metadata_max_listeners, Integer.valueOf(metadata.maxListeners)))
					.append(property)
					.append(getString(R.string.metadata_bitrate, Integer.valueOf(metadata.bitrate)))
					.toString();
		}
		else {
			trackInfoTitle = item.title;
			trackInfoShoutcast = "";
		}
		// Artist, album and year are always blanked, so onPrepareDialog hides those three
		// sections.
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoDescription = item.description;
	}

	/**
	 * Forgets the finished lookup, so a later cancel or onDestroy does not act on it.
	 */
	void clearTrackInfoRequest() {
		// Unlike the progress dialog's cancel listener, this clears the request without cancelling
		// anything.
		trackInfoTask = null;
		pendingTrackItem = null;
	}

	/**
	 * New info always starts scrolled to the top.
	 */
	void updateTrackInfoDialog() {
		trackInfoScrollY = 0;
	}

	/**
	 * Shows the track info dialog for an item
	 * 
	 * @param item The item
	 * @param metadata The stream metadata, may be empty
	 */
	void showTrackInfo(final AudioItem item, final LoadedTrack metadata) {
		// The request fields are cleared at once on the calling thread, while the dialog work is
		// posted to the handler so it runs on the thread that created the activity; the progress
		// dialog goes before the info is filled, and fill comes before showDialog because
		// onPrepareDialog reads those fields.
		trackInfoTask = null;
		pendingTrackItem = null;
		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public final void run() {
					removeDialog(DIALOG_GETTING_TRACK_INFO);
					fillTrackInfo(item, metadata);
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(DIALOG_TRACK_INFO);
				}
			});
		}
	}

	/**
	 * Updates the button UI
	 * 
	 * @param playing True if the current track is playing, otherwise false
	 */
	private void updatePlayPauseButtons(boolean playing) {
		// Pause is shown only when the service is playing and its playlist is the one on screen;
		// otherwise play is shown, so a track from another screen never shows pause here. Buttons
		// are looked up lazily and skipped when absent.
		boolean showPlaying = playing && isPlayingCurrentPlaylist();

		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}

		if (playButton != null) {
			if (showPlaying) {
				playButton.setVisibility(View.GONE);
			}
			else {
				playButton.setVisibility(View.VISIBLE);
			}
		}

		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}

		if (pauseButton != null) {
			if (showPlaying) {
				pauseButton.setVisibility(View.VISIBLE);
			}
			else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Looks the indicator up on every call; SHUFFLE keeps the current drawable and only tints it
	 * active, while SEQUENTIAL and any other mode restore the shuffle icon tinted inactive. The
	 * mode must not be null because the switch reads it.
	 */
	private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
		ImageButton shuffleIndicator = null;
		shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (shuffleIndicator != null) {
			switch (mode) {
				case SEQUENTIAL:
					shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					shuffleIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					break;
				case SHUFFLE:
					shuffleIndicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
					break;
				default:
					shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					shuffleIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	/**
	 * OFF shows the plain repeat icon dimmed, ONE_TRACK the repeat-one icon active, and ALL_TRACKS
	 * the plain icon active; the last SRC_IN filter set is the one that takes effect.
	 */
	private void updateRepeatIndicator(Playlist.RepeatMode mode) {
		ImageView repeatIndicator = null;
		repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
		if (repeatIndicator != null) {
			switch (mode) {
				case OFF:
					repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					break;
				case ONE_TRACK:
					repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					repeatIndicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
					break;
				case ALL_TRACKS:
					repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatIndicator.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
					repeatIndicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
					break;
				default:
					repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	/**
	 * Sets the repeat mode for the activity and the service
	 * 
	 * @param mode The new repeat mode
	 * @param optionalText An optional text string to toast
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String optionalText) {
		// Applies the mode to the service, the local playlist and the indicator, then stores its
		// name with commit, which writes synchronously, so getRepeatMode reads the new value right
		// away; the toast is skipped for null or empty text, which the options menu uses.
		if (audioService != null) {
			audioService.setRepeatMode(mode);
		}
		if (playlist != null) {
			playlist.repeatMode = mode;
		}
		updateRepeatIndicator(mode);

		SharedPreferences prefs = getSharedPreferences("com.mivorio.dev702818.app762183.AudioActivity", Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor edit = prefs.edit();
			if (edit != null) {
				edit.putString("REPEAT_MODE", mode.name());
				edit.commit();
			}
		}
		if (optionalText != null && optionalText.length() > 0) {
			showToast(optionalText);
		}
	}

	/**
	 * Sets the shuffle mode on the activity and the service
	 * 
	 * @param mode The new mode
	 * @param optionalText An optional text string to toast
	 */
	private void setShuffleMode(Playlist.ShuffleMode mode, String optionalText) {
		// The local playlist is reshuffled every time SHUFFLE is applied, even if it was already
		// shuffling; SEQUENTIAL only changes the mode field and leaves the order as it is.
		if (playlist != null) {
			playlist.shuffleMode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
		}

		Playlist servicePlaylist = null;
		if (audioService != null) {
			servicePlaylist = audioService.getPlaylist();
		}

		if (servicePlaylist != null) {
			servicePlaylist.shuffleMode = mode;
			// Don't shuffle the service's playlist again if it is identical to ours
			if (mode == Playlist.ShuffleMode.SHUFFLE && (playlist != null ? !servicePlaylist.hasSameOrder(playlist) : true)) {
				servicePlaylist.shuffle();
			}
		}

		updateShuffleIndicator(mode);

		SharedPreferences prefs = getSharedPreferences("com.mivorio.dev702818.app762183.AudioActivity", Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor edit = prefs.edit();
			if (edit != null) {
				edit.putString("PLAYLIST_MODE", mode.name());
				edit.commit();
			}
		}

		if (optionalText != null && optionalText.length() > 0) {
			showToast(optionalText);
		}
	}

	/**
	 * A null uri gives false, so a live stream without a uri goes straight to empty metadata
	 * instead of a fetch.
	 */
	private boolean isDifferentFromLastBad(String newBadHtmlString) {
		return (newBadHtmlString != null && !newBadHtmlString.equals(lastBadHtml));
	}

	/**
	 * Play the track at position
	 * 
	 * @param trackPosition Position of the track to play
	 */
	private void playTrackAt(int trackPosition) {
		// The cursor is set on the local playlist first, but the track is read from the adapter,
		// so recyclerView must exist; without a connected service only the cursor moves. With one,
		// the playlist is handed over and a play intent carrying TRACK_INDEX is sent through
		// startService.
		if (playlist != null) {
			playlist.setCurrentIndex(trackPosition);
		}

		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		AudioItem trackToPlay = null;
		if (adapter != null) {
			trackToPlay = (AudioItem) adapter.getItem(trackPosition);
		}

		// Track to play ok
		if (trackToPlay != null) {
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.startPosition = 0;

				// Force start from the beginning
				audioService.setPlayWhenReady(false);

				// Intent that will ask the service to play the desired track
				Intent st = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());

				st.putExtra("com.mivorio.dev702818.app762183.extra.TRACK_INDEX", trackPosition);
				startService(st);

				// force the seekbar to be rebound in case user hits play while
				// the service remains bound but we haven't completed any
				// callbacks
				trackTitleView = null;
				// Binds if the connection is down, letting onServiceConnected refresh the seek
				// bar; otherwise refreshes now, and because trackTitleView was just cleared
				// updateSeekBar also re-reads the now-playing title.
				if (!serviceBound) {
					bindPending = true;
					bindService(st, playerConnection, Context.BIND_AUTO_CREATE);
				}
				else {
					updateSeekBar();
				}
			}
		}
	}

	/**
	 * Set the current time text
	 * 
	 * @param text The text to display
	 */
	private void setCurrentTimeText(String text) {
		// The view is looked up lazily and cached; onStop does not clear it, unlike trackTitleView
		// and seekBar.
		if (currentTimeView == null) {
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}

		if (currentTimeView != null) {
			currentTimeView.setText(text);
		}
	}

	/**
	 * Set the total time text
	 * 
	 * @param text The text to display
	 * 
	 */
	private void setTotalTimeText(String text) {
		if (totalTimeView == null) {
			totalTimeView = (TextView) findViewById(R.id.time_total);
		}

		if (totalTimeView != null) {
			totalTimeView.setText(text);
		}
	}

	/**
	 * Update the track title
	 * 
	 * @param title The title of the track
	 */
	private void setTrackTitle(String title) {
		// statusText is stored before the view lookup so it is saved with the instance state even
		// when the title view is missing.
		statusText = title;

		if (trackTitleView == null) {
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}

		if (trackTitleView != null) {
			trackTitleView.setText(title);
		}
	}

	/**
	 * These flags gate which context-menu entries and action-bar items are offered;
	 * onContextItemSelected checks the ringtone, notification, alarm and share flags again before
	 * acting.
	 */
	private boolean showRingtoneOption = true;
	private boolean showNotificationOption = true;
	private boolean showAlarmOption = true;
	private boolean showShareOption = true;
	private boolean showShareAction = true;

	private boolean blinkVisible = false;

	/**
	 * Created while the activity is constructed, so posted runnables run on that thread; track
	 * info code uses it to show and remove dialogs.
	 */
	private final Handler handler = new Handler();

	/**
	 * Display rotation read in onCreate; -1 means it could not be read.
	 */
	private int lastRotation = -1;

	/**
	 * Maps the three RingtoneManager types to their display strings for the failure toasts; any
	 * other type throws IllegalArgumentException, and every caller here passes one of the three.
	 */
	private String getRingtoneTypeName(int type) {
		String ret;
		switch (type) {
			case RingtoneManager.TYPE_ALARM:
				ret = getString(R.string.alarm_sound);
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				ret = getString(R.string.notification_sound);
				break;
			case RingtoneManager.TYPE_RINGTONE:
				ret = getString(R.string.ringtone);
				break;
			default:
				throw new IllegalArgumentException("Invalid type: " + type);
		}
		return ret;
	}

	/**
	 * Set an audio item as the ringtone
	 * 
	 * @param position Position of the track to set
	 * @param type The RingtoneManager type
	 */
	private void startSetRingtoneService(int position, int type) {
		// Checks in order: external storage mounted, a playlist present, a valid index, not a live
		// stream, and a phone radio for TYPE_RINGTONE only; each failure shows its own long toast.
		// On success SetRingtoneService gets the item, the playlist folder and the type as extras.
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			if (playlist != null) {
				AudioItem selectedItem = null;

				if (playlist.isValidIndex(position)) {
					selectedItem = playlist.getItem(position);
				}

				if (selectedItem != null) {
					// Streams can't be set as ringtones
					if (selectedItem.type.isLiveStream()) {
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type)), Toast.LENGTH_LONG)
							.show();
					}
					// Ringtones can only be set on devices with a phone
					else if (!isCellularPhone() && type == RingtoneManager.TYPE_RINGTONE) {
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
					}
					else {
						// Good to go
						Intent intent = new Intent(this, SetRingtoneService.class);
						intent.putExtra("com.mivorio.dev702818.app762183.SetRingtoneService.AUDIO_ITEM", selectedItem);
						intent.putExtra("com.mivorio.dev702818.app762183.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
						intent.putExtra("com.mivorio.dev702818.app762183.SetRingtoneService.RINGTONE_TYPE", type);
						startService(intent);
					}
				}
				else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			}
			else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		}
		else {
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Called from the context menu when the user clicks Ringtone, Notification Sound or Alarm Sound
	 * 
	 * @param type The type
	 * @param position The position of the item in the list
	 */
	private void checkStoragePermission(int type, int position) {
		// The type and position are stored first because the permission answer arrives later in
		// onRequestPermissionsResult, which passes the request code, here equal to the type, back.
		// When a rationale is due the user confirms first; cancel or negative clears the pending
		// pair.
		pendingRingtoneType = type;
		pendingTrackPosition = position;
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
					@Override
					public final void onClick(DialogInterface dialog, int which) {
						switch (which) {
							case DialogInterface.BUTTON_POSITIVE: {
								// Uses the stored type instead of the parameter because the dialog
								// answers later; at that point they hold the same value.
								ActivityCompat
										.requestPermissions(Audio277460.this, new String[] {
												Manifest.permission.WRITE_EXTERNAL_STORAGE }, pendingRingtoneType);

								break;
							}
							case DialogInterface.BUTTON_NEGATIVE:
							default: {
								pendingRingtoneType = -1;
								pendingTrackPosition = -1;
							}
						}
					}

				}, new DialogInterface.OnCancelListener() {

					@Override
					public final void onCancel(DialogInterface dialog) {
						pendingRingtoneType = -1;
						pendingTrackPosition = -1;
					}
				});
			}
			else {
				ActivityCompat
						.requestPermissions(this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, type);
			}
		}
		// Good to go
		else {
			// Permission already held: 1, 2 and 3 map to ringtone, notification and alarm types,
			// and the pending pair is cleared since no answer will arrive.
			switch (type) {
				case REQUEST_PERMISSION_RINGTONE:
					startSetRingtoneService(position, RingtoneManager.TYPE_RINGTONE);
					break;
				case REQUEST_PERMISSION_NOTIFICATION:
					startSetRingtoneService(position, RingtoneManager.TYPE_NOTIFICATION);
					break;
				case REQUEST_PERMISSION_ALARM:
					startSetRingtoneService(position, RingtoneManager.TYPE_ALARM);
					break;
			}
			pendingRingtoneType = -1;
			pendingTrackPosition = -1;
		}
	}

	/**
	 * Shows a confirmation dialog
	 * 
	 * @param message Message to display in body
	 * @param listener onClickListener
	 * @param cancelListener
	 */
	private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
		// The same listener serves both buttons, so callers tell them apart by the which argument;
		// dismissing the dialog goes to the cancel listener instead.
		android.support.v7.app.AlertDialog.Builder b = new android.support.v7.app.AlertDialog.Builder(this);
		b.setMessage(message);
		b.setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener);
		b.create().show();
	}

	/**
	 * Opens the system screen where the user can let this package write settings; the answer comes
	 * back in onActivityResult with code 50, which then continues to the storage check with the
	 * stored pair.
	 */
	private void requestWriteSettingsPermission(int type, int position) {
		pendingRingtoneType = type;
		pendingTrackPosition = position;
		showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
			@Override
			public final void onClick(DialogInterface dialog, int which) {
				switch (which) {
					case DialogInterface.BUTTON_POSITIVE: {
						Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						intent.setData(Uri.parse("package:com.mivorio.dev702818.app762183"));
						startActivityForResult(intent, REQUEST_PERMISSION_WRITE_SETTINGS);
						break;
					}
					case DialogInterface.BUTTON_NEGATIVE:
					default: {
						pendingRingtoneType = -1;
						pendingTrackPosition = -1;
					}
				}
			}

		}, new DialogInterface.OnCancelListener() {

			@Override
			public final void onCancel(DialogInterface dialog) {
				pendingRingtoneType = -1;
				pendingTrackPosition = -1;
			}
		});
	}

	/**
	 * Called when the list is loaded/expanded to try and resynch playback
	 * 
	 * @param newPlaylist The new playlist
	 */
	private void syncPlaylistPosition(Playlist newPlaylist) {
		// The playlists count as in sync when the service's list matches the field playlist, and
		// then only the playback state and hand-over happen; a changed list that is not the same
		// as the new one returns early without a hand-over. Otherwise the new list's cursor is
		// moved to the track the service plays: the service index is kept when it points at the
		// service's current item, else the item is searched by identity, then by uri. Example:
		// service index -1, current item at position 5 of the new list, so the cursor becomes 5.
		if (audioService != null && newPlaylist != null) {
			boolean playlistChanged = false;
			Playlist audioServicePlaylist = audioService.getPlaylist();
			if (audioServicePlaylist != null) {
				Playlist.logState();
				playlistChanged = !audioServicePlaylist.matches(playlist);

				// If we have a NEW playlist then we need to synch tracks, otherwise we
				// can presume they're already synched
				if (playlistChanged) {
					if (!audioServicePlaylist.isSame(newPlaylist)) {
						return;
					}

					AudioItem item;
					int index = -1;

					// First try the service's item
					index = audioServicePlaylist.getCurrentIndex();
					if (index == -1 || !AudioItem.isSame(audioServicePlaylist.getItem(index), audioService.getCurrentItem())) {
						item = audioService.getCurrentItem();
						if (item != null) {
							index = newPlaylist.indexOf(item);
							if (index == -1) {
								index = newPlaylist.indexOfUri(item.uri);
							}
						}
						else {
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

	/**
	 * Apply the current theme/colors
	 */
	private void applyToolbarTheme(int color) {
		// White means "use the theme": the active color then comes from the toolbar_theme style,
		// and stays as it was when that style is missing, so a foreground of exactly white is
		// never used directly. The inactive color is derived from the active one through the same
		// style; controls and times get the active tint, shuffle and repeat the inactive tint
		// until their indicators are redrawn.
		if (color == Color.WHITE) {
			int toolBarThemeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
			if (toolBarThemeId != 0) {
				Context a = ThemeUtils.getThemedContext(this, toolBarThemeId);
				activeColor = ThemeUtils.getActiveColor(a);
			}
		}
		else {
			activeColor = color;
		}

		inactiveColor = activeColor;
		int toolBarThemeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
		if (toolBarThemeId != 0) {
			Context a = ThemeUtils.getThemedContext(this, toolBarThemeId);
			inactiveColor = ThemeUtils.getInactiveColor(a, activeColor);
		}

		// Treat tinted ImageView drawables as "dimmed" or "active"
		ImageView play = (ImageView) findViewById(R.id.play);
		if (play != null) {
			play.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}

		ImageView pause = (ImageView) findViewById(R.id.pause);
		if (pause != null) {
			pause.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}

		// Title and time text are meant to be visible and we base that on the
		// colors we get from the toolbar_theme style
		TextView trackTitle = (TextView) findViewById(R.id.track_title);
		if (trackTitle != null) {
			trackTitle.setTextColor(activeColor);
		}
		TextView curTime = (TextView) findViewById(R.id.time_current);
		if (curTime != null) {
			curTime.setTextColor(activeColor);
		}

		// Treat tinted Imageview drawables as "dimmed" or "active"
		ImageView prev = (ImageView) findViewById(R.id.prev);
		if (prev != null) {
			prev.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}

		ImageView next = (ImageView) findViewById(R.id.next);
		if (next != null) {
			next.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}

		// Treat tinted Imageview drawables as "dimmed" or "active"
		ImageView shuffle = (ImageView) findViewById(R.id.indicator_shuffle);
		if (shuffle != null) {
			shuffle.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		}

		ImageView repeat = (ImageView) findViewById(R.id.indicator_repeat);
		if (repeat != null) {
			repeat.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		}

		TextView totalTime = (TextView) findViewById(R.id.time_total);
		if (totalTime != null) {
			totalTime.setTextColor(activeColor);
		}
	}

	/**
	 * Updates the cache states of the playlist items in the background
	 */
	final class CacheUpdateTask extends AsyncTask {
		/**
		 * Must be set before execute; doInBackground reads this activity's playlist and services
		 * from the background thread.
		 */
		Audio277460 audio;

		/**
		 * Walks the playlist and fixes the cache service's record of each track, returning whether
		 * anything changed so onPostExecute can redraw the list. The loop checks isCancelled on
		 * every step, so onStop's cancel ends it between tracks.
		 */
		@Override
		protected final Object doInBackground(Object[] params) {
			boolean changed = false;

			if (audio.playlist != null && audio.cacheService != null) {
				// When not connected the file check below is skipped, fileExists stays false, and
				// every downloaded entry in the list has its downloaded flag cleared.
				boolean clean = ConnectivityUtils.isConnected(); // cached files can be checked
				boolean autoDownload = CacheSettings.isAutoDownloadEnabled(); // autoDownload is on
				if (audio.audioService != null) {
					// For a different playlist, the empty item stands in for the current one, so
					// isCurrentItem is false for every track and the state-marking step below does
					// nothing.
					boolean currentPlaylist = audio.playlist.isSame(audio.audioService.getPlaylist());
					AudioItem audioServiceCurrentItem = null;
					int position;
					if (currentPlaylist) {
						audioServiceCurrentItem = audio.audioService.getCurrentItem();
					}
					else {
						audioServiceCurrentItem = AudioItem.empty();
					}

					int n = audio.playlist.size();

					for (position = 0; position < n && !isCancelled(); ++position) {
						AudioItem item = audio.playlist.getItem(position);
						if (item != null) {
							String key = item.uri;
							boolean isCurrentItem = item.isSameAs(audioServiceCurrentItem);

							// Clean as Needed Logic
							// If this item is cached, removable and (clean mode is off or
							// its file doesn't exist) then remove it immediately
							if (audio.cacheService.contains(key)) {
								CacheItem cacheItem = audio.cacheService.getItem(key);
								if (cacheItem.downloaded) {
									boolean fileExists = false;
									if (clean && audio.cacheService != null && key != null && key.length() > 0) {
										String fileName = audio.cacheService.getFilePath(key);
										fileExists = (new File(fileName)).exists();
									}

									if (!fileExists) {
										audio.cacheService.putBoolean(key, false);
										changed = true;
									}
								}

								CacheItem.CacheItemType cacheItemStatus = cacheItem.type;

								// Do we need to auto-download?
								if (autoDownload && cacheItemStatus == CacheItem.CacheItemType.QUEUED) {
									if (item.isDownloadable()) {
										if (!item.type.isLiveStream()) {
											audio.cacheService.download(item.uri, false, false);
										}
									}
								}
								// If we have something playing/streaming in the cache store
								// that isn't the current track in the current playlist
								// then knock it down to stopped
								else if (cacheItemStatus == CacheItem.CacheItemType.PLAYING || cacheItemStatus == CacheItem.CacheItemType.STREAMING) {
									if (!currentPlaylist || !isCurrentItem) {
										audio.cacheService.putType(key, CacheItem.CacheItemType.STOPPED);
										changed = true;
									}
								}
							}

							// Handle the current cache item in the Current playlist
							if (currentPlaylist && isCurrentItem) {
								if (audio.audioService.isPlaying()) {
									if (audio.audioService.isStreaming()) {
										audio.cacheService.putType(key, CacheItem.CacheItemType.STREAMING);
										changed = true;
									}
									else {
										audio.cacheService.putType(key, CacheItem.CacheItemType.PLAYING);
										changed = true;
									}
								}
								else if (audio.audioService.isPaused()) {
									audio.cacheService.putType(key, CacheItem.CacheItemType.PAUSED);
									changed = true;
								}
							}
						}
					}
				}
				else {
					// Without a player service only the clean pass runs; no state marks or
					// auto-downloads are changed.
					int n = audio.playlist.size();

					for (int position = 0; position < n && !isCancelled(); ++position) {
						AudioItem item = audio.playlist.getItem(position);
						if (item != null) {
							String key = item.uri;

							// Clean as Needed Logic
							if (audio.cacheService.contains(key)) {
								CacheItem cacheItem = audio.cacheService.getItem(key);
								if (cacheItem.downloaded) {
									boolean fileExists = false;
									if (clean && audio.cacheService != null && key != null && key.length() > 0) {
										String fileName = audio.cacheService.getFilePath(key);
										fileExists = (new File(fileName)).exists();
									}

									if (!fileExists) {
										audio.cacheService.putBoolean(key, false);
										changed = true;
									}
								}
							}
						}
					}
				}
			}
			else {
				if (audio.playlist != null) {
					AudioCacheService service = audio.cacheService;
				}
			}

			// Boxed because the raw AsyncTask passes results as Object; onPostExecute unboxes it.
			return new Boolean(changed);
		}

		@Override
		protected final void onCancelled() {
		}

		@Override
		protected final void onPostExecute(Object changedObject) {
			// Runs on the main thread; the whole adapter is redrawn only when the task was not
			// cancelled and some entry changed.
			boolean changed = ((Boolean) changedObject);
			if (!isCancelled()) {
				if (changed) {
					if (audio.recyclerView != null) {
						RecyclerView.Adapter adapter = audio.recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}
			}
		}
	}

	/**
	 * Show the refresh action
	 */
	private void showRefreshAction() {
		// Before onCreateOptionsMenu has found the refresh item the request is remembered in
		// startProgressWhenReady and applied there.
		if (refreshMenuItem != null) {
			refreshMenuItem.setActionView(R.layout.refresh_progress);
			startProgressWhenReady = false;
		}
		else {
			startProgressWhenReady = true;
		}
	}

	/**
	 * Hide the refresh action
	 */
	private void hideRefreshAction() {
		// Always clears the deferred request too, so a later menu creation does not show a stale
		// spinner.
		if (refreshMenuItem != null) {
			refreshMenuItem.setActionView(null);
		}
		startProgressWhenReady = false;
	}

	private MenuItem refreshMenuItem;

	private boolean startProgressWhenReady;

	private boolean needRefreshAction;

	/**
	 * Returns true if we're currently playing the current playlist, otherwise false
	 * 
	 * @return True if we're currently playing the current playlist, otherwise false
	 */
	private boolean isPlayingCurrentPlaylist() {
		// Uses Playlist.isSame, not object identity, so a reloaded copy of the same list still
		// counts as current; without a service the answer is false.
		if (audioService != null) {
			return (playlist != null && playlist.isSame(audioService.getPlaylist()));
		}
		return false;
	}

	/**
	 * Update the seek bar and play/pause button
	 */
	private void updateSeekBar() {
		// Looks the seek bar up on each call and enables it only when the service is playing this
		// screen's playlist. With a track the maximum is the duration, a position or duration of
		// -1 shows "0:00", and while playing progressUpdater is scheduled one second later. The
		// listener seeks only for user drags and only while this playlist is the service's.
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null) {
			if (audioService != null && isPlayingCurrentPlaylist()) {
				seekBar.setEnabled(true);

				if (audioService.hasTrack()) {
					seekBar.setMax(audioService.getDuration());

					if (trackTitleView == null) {
						setTrackTitle(audioService.getNowPlayingText());
					}

					int curProgress = audioService.getPosition();
					if (curProgress != -1) {
						seekBar.setProgress(curProgress);
						setCurrentTimeText(TimeFormat.format(curProgress));
					}
					else {
						seekBar.setProgress(0);
						setCurrentTimeText("0:00");
					}

					int duration = audioService.getDuration();
					if (duration != -1) {
						setTotalTimeText(TimeFormat.format(duration));
					}
					else {
						setTotalTimeText("0:00"); // We tried, but oops
					}

					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000);
					}
				}
				else {
					seekBar.setProgress(0);
				}

				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					@Override
					public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
						if (fromUser) {
							if (audioService != null) {
								// Don't fidget with the dials!
								if (isPlayingCurrentPlaylist()) {
									audioService.seekTo(progress);
								}
								setCurrentTimeText(TimeFormat.format(progress));
							}
						}
					}

					@Override
					public final void onStartTrackingTouch(SeekBar seekBar) {
					}

					@Override
					public final void onStopTrackingTouch(SeekBar seekBar) {
					}
				});

				updatePlayPauseButtons(audioService.isPlaying());
			}
			else {
				seekBar.setEnabled(false);
			}
		}
	}

	/**
	 * Re-posts itself every 1000 ms while the service reports playing, so the loop ends on its own
	 * after a pause or stop; a position of -1 shows "0:00".
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public final void run() {
			int position;
			if (audioService != null) {

				if (seekBar != null) {
					position = audioService.getPosition();
					if (position != -1) {
						seekBar.setProgress(position);
						setCurrentTimeText(TimeFormat.format(position));
					}
					else {
						seekBar.setProgress(position);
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
	 * Shows a toast, reusing the same Toast object
	 * 
	 * @param text The text to show
	 */
	private void showToast(String text) {
		// NOTE: Make sure we don't show a toast with no text
		if (text != null && text.length() > 0) {
			// One Toast is reused, so a quick second message replaces the text of the first
			// instead of queueing behind it.
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}

			if (toast != null) {
				toast.setText(text);
				toast.show();
			}
		}
	}

	/**
	 * Stores the first fully visible row, with -1 for an empty or partly scrolled list stored as
	 * 0, which refreshList reads back as "listIndex", plus the playlist's state and cursor in this
	 * activity's own preferences.
	 */
	private void savePosition() {
		if (layoutManager != null) {
			int index = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (index == -1) {
				index = 0;
			}

			SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					editor.putInt("listIndex", index);

					if (playlist != null) {
						editor.putString("playerState", playlist.playbackState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}

					editor.commit();
				}
			}
		}
	}

	/**
	 * The intent carries only the file name; the playlist itself goes through the manager's static
	 * slot, which must be set before startService.
	 */
	private void savePlaylist() {
		Intent intent = new Intent("com.mivorio.dev702818.app762183.Audio277460.PlaylistManager.action.SAVE", null, this, Audio277460_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev702818.app762183.PlaylistManager.extra.FILENAME", "Audio277460_playlist.json");
		Audio277460_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	/**
	 * maxAge is in milliseconds and is passed to the manager; the answer comes back as
	 * PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, and the latter triggers expandPlaylist.
	 */
	private void loadPlaylist(long maxAge) {
		Intent intent = new Intent("com.mivorio.dev702818.app762183.Audio277460.PlaylistManager.action.LOAD", null, this, Audio277460_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev702818.app762183.PlaylistManager.extra.FILENAME", "Audio277460_playlist.json");
		intent.putExtra("com.mivorio.dev702818.app762183.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
		startService(intent);
	}

	/**
	 * Expand the playlist
	 */
	private void expandPlaylist() {
		// The manager gets a built playlist carrying the name, modes and owner class through its
		// static slot, plus the resource ids of the track arrays; SAVE_AFTER_EXPANDING asks it to
		// write the result to the same JSON file. The refresh spinner stays up until
		// PLAYLIST_EXPANDED or an ERROR_EXPANDING status.
		Intent intent = new Intent("com.mivorio.dev702818.app762183.Audio277460.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio277460_PlaylistManager.class);

		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.name = "Audio277460/playlist_762183_702818_277460";
		expander.source = Playlist.PlaylistSource.AUTOMATIC;
		expander.shuffleMode = getShuffleMode();
		expander.repeatMode = getRepeatMode();
		expander.ownerClassName = getClass().getName();

		Audio277460_PlaylistManager.setCurrentPlaylist(expander.build());

		intent.putExtra("com.mivorio.dev702818.app762183.PlaylistManager.extra.FILES_RES_ID", R.array.Audio277460_track_files);
		intent.putExtra("com.mivorio.dev702818.app762183.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio277460_track_titles);
		intent.putExtra("com.mivorio.dev702818.app762183.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio277460_track_descriptions);
		intent.putExtra("com.mivorio.dev702818.app762183.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio277460_track_types);

		intent.putExtra("com.mivorio.dev702818.app762183.PlaylistManager.extra.FILENAME", "Audio277460_playlist.json");
		intent.putExtra("com.mivorio.dev702818.app762183.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);

		showRefreshAction();
	}

	/**
	 * Shows the current playlist in the list
	 */
	private void refreshList() {
		// NOTE: This gets called from a BroadcastReceiver, so the views may be gone
		if (recyclerView != null) {
			// If the recycler is not yet set up then set it up
			if (recyclerView.getAdapter() == null) {
				// The first call creates the adapter with this activity as item and menu listener;
				// later calls only swap in the new playlist, then the row saved by savePosition is
				// scrolled back into view.
				recyclerView
						.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio277460));
			}
			// Otherwise change the dataset
			else {
				PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
				if (adapter != null) {
					adapter.setPlaylist(playlist);
				}
			}

			// Restore saved position
			SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
			if (prefs != null) {
				int index = prefs.getInt("listIndex", 0);
				if (layoutManager != null) {
					layoutManager.scrollToPosition(index);
				}
			}

			// A pending refresh starts track 0 only when the service is stopped or paused on a
			// different list, and it stays pending while either the playlist or the service is
			// missing.
			if (pendingRefresh) {
				if (playlist != null && audioService != null) {
					boolean isCurrent = playlist.isSame(audioService.getPlaylist());
					if (audioService.isStopped() || (audioService.isPaused() && !isCurrent)) {
						playTrackAt(0);
					}
					pendingRefresh = false;
				}
			}
		}
	}

	/**
	 * Handles broadcasts from the audio cache service
	 */
	public class AudioCacheServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}

	/**
	 * Handles broadcasts from the set-ringtone service
	 */
	public class SetRingtoneReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			// Ringtone set
			if ("com.mivorio.dev702818.app762183.SetRingtoneService.RINGTONE_SET".equals(action)) {
			}
			else if ("com.mivorio.dev702818.app762183.SetRingtoneService.ERROR".equals(action)) {
			}
		}
	}

	/**
	 * True from showTrackInfo until the info dialog is dismissed or cancelled; saved with the
	 * instance state, and onCreate then skips the day-old saved-playlist allowance.
	 */
	boolean showingTrackInfo;
	/**
	 * Whether the track arrays need expansion by the playlist manager; it decides between loading
	 * or expanding in onCreate and saving in onStop and onRestart.
	 */
	private boolean playlistExpandable;

	/**
	 * Handles broadcasts from the audio service
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		/**
		 * Every broadcast is ignored unless the service is playing this screen's playlist, so
		 * another screen's playback never moves these controls.
		 */
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if (isPlayingCurrentPlaylist()) {
				// The media player state changed
				if ("com.mivorio.dev702818.app762183.broadcast.STATE_CHANGED".equals(action)) {
					String stateName = intent.getStringExtra("com.mivorio.dev702818.app762183.extra.STATE");

					// The state travels as the enum name; valueOf throws for a missing or unknown
					// name.
					AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);

					switch (state) {
						case Playing: {
							updateSeekBar();
							updatePlayPauseButtons(true);
							if (blinker != null) {
								if (currentTimeView != null) {
									blinker.stop();
									currentTimeView.setVisibility(View.VISIBLE);
								}
							}
							break;
						}
						// Pausing keeps the current time visible only every other second through
						// the blinker.
						case Paused: {
							updatePlayPauseButtons(false);
							if (blinker != null) {
								blinker.start();
							}
							break;
						}
						case Preparing: {
							if (audioService != null) {
								setTrackTitle(audioService.getNowPlayingText());
							}

							updatePlayPauseButtons(true);
							if (blinker != null) {
								if (currentTimeView != null) {
									blinker.stop();
									currentTimeView.setVisibility(View.VISIBLE);
								}
							}

							if (seekBar != null) {
								seekBar.setProgress(0);
							}
							setCurrentTimeText("0:00");
							break;
						}

						// Stop resets the bar and time, shows play and ends the blink; the title
						// is blanked when it holds anything other than the no_track message.
						case Stopped: {
							if (seekBar == null) {
								seekBar = (SeekBar) findViewById(R.id.seekbar);
							}

							if (seekBar != null) {
								seekBar.setProgress(0);
							}
							setCurrentTimeText("0:00");
							updatePlayPauseButtons(false);

							if (blinker != null) {
								if (currentTimeView != null) {
									blinker.stop();
									currentTimeView.setVisibility(View.VISIBLE);
								}
							}
							// Don't overwrite the status message unless it is a default no_track message
							if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
								setTrackTitle("");
							}
							break;
						}
						default:
							break;
					}
					// State changes redraw every row so the per-track state shown by the adapter
					// follows the service.
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
				// Broadcast from the service letting us know that the seekbar's position changed
				// (happens when the track position changes OR when the duration is initially set)
				else if ("com.mivorio.dev702818.app762183.broadcast.POSITION_CHANGED".equals(action)) {
					if (seekBar != null) {
						// The position extra defaults to 0, so a broadcast without it rewinds the
						// bar display.
						int progress = intent.getIntExtra("com.mivorio.dev702818.app762183.extra.SEEK_POSITION", 0);
						seekBar.setProgress(progress);
						setCurrentTimeText(TimeFormat.format(progress));
					}
				}
				else if ("com.mivorio.dev702818.app762183.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
					// Empty text becomes the no_track message; while the service is stopped, text
					// is blanked when the current title is something other than no_track.
					String output = intent.getStringExtra("com.mivorio.dev702818.app762183.extra.NOW_PLAYING_TEXT");

					if (output == null || output.length() == 0) {
						output = getString(R.string.no_track);
					}
					// Don't overwrite the status message unless it is a default no_track message
					else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped) {
						if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
							output = "";
						}
					}

					setTrackTitle(output);
				}

				else if ("com.mivorio.dev702818.app762183.broadcast.TRACK_CHANGED".equals(action)) {
				}
				else if ("com.mivorio.dev702818.app762183.broadcast.ERROR".equals(action)) {
					// Errors replace the track title; a broadcast without a message leaves it
					// alone.
					String errorMessage = intent.getStringExtra("com.mivorio.dev702818.app762183.extra.ERROR_MESSAGE");
					if (errorMessage != null) {
						setTrackTitle(errorMessage);
					}
				} // ERROR
			}
		} // onReceive
	}

	/**
	 * Called when the service has sent us a new Playlist
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {

		/**
		 * Both the loaded and expanded branches decide sameList before replacing the field,
		 * comparing the service's list with the old local one; a service without a list also
		 * counts. The new list then takes the stored modes, is synced with the service, shown and
		 * redrawn, and is handed to the service again when sameList holds. sameList stays false
		 * without a service, so the hand-over is never reached with a null service.
		 */
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			boolean sameList = false;
			if ("com.mivorio.dev702818.app762183.Audio277460.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				if (audioService != null) {
					sameList =
							audioService.getPlaylist() == null || audioService.getPlaylist().isSame(playlist);
				}

				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();

				Playlist newPlaylist = Audio277460_PlaylistManager.getCurrentPlaylist();

				if (newPlaylist != null) {
					playlist = newPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncPlaylistPosition(playlist);

					refreshList();
					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());

					// Only the loaded branch saves again; the expand intent already asked the
					// manager to save after expanding.
					savePlaylist();

					if (sameList) {
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
					}

					updateSeekBar();

					// Make sure the current time blinks if paused
					if (audioService != null && isPlayingCurrentPlaylist()) {
						if (audioService.getState() == AudioService.PlaybackState.Paused) {
							if (blinker != null) {
								blinker.start();
							}
						}
					}
				}
			}
			else if ("com.mivorio.dev702818.app762183.Audio277460.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// No saved playlist was usable, so the list is built from the track arrays
				// instead.
				expandPlaylist();
			}
			else if ("com.mivorio.dev702818.app762183.Audio277460.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				if (audioService != null) {
					sameList = audioService.getPlaylist() == null || audioService.getPlaylist().isSame(playlist);
				}

				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();

				Playlist newPlaylist = Audio277460_PlaylistManager.getCurrentPlaylist();

				if (newPlaylist != null) {
					playlist = newPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncPlaylistPosition(playlist);
					refreshList();

					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());

					if (sameList) {
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
					}
				}

				// The spinner is hidden even when the manager returned no playlist.
				hideRefreshAction();
			}
			else if ("com.mivorio.dev702818.app762183.Audio277460.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
			}
			else if ("com.mivorio.dev702818.app762183.Audio277460.PlaylistManager.broadcast.ERROR".equals(action)) {
				String statusString = intent.getStringExtra("com.mivorio.dev702818.app762183.PlaylistManager.extra.STATUS");
				if (statusString != null) {
					// The status is parsed by enum name; only ERROR_EXPANDING hides the spinner,
					// other errors leave it up.
					PlaylistStatus status = PlaylistStatus.valueOf(statusString);
					switch (status) {
						case ERROR_EXPANDING:
							hideRefreshAction();
							break;
						default:
							break;
					}
				}
			}
		}
	}

	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	/**
	 * Set to false in onCreate; when true, the next refreshList or service connection starts the
	 * first track and clears it.
	 */
	private boolean pendingRefresh;

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio277460_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	public String[] getParentClassNamesArray() {
		// Parent activity class names come from a string array resource.
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected boolean isParentReachable() {
		return parentChecker.isParentReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Returning from the write-settings screen: if writing is now allowed and a track is still
		// pending, the flow continues to the storage permission check; otherwise the pending pair
		// is dropped. Other request codes only reach super.
		if (requestCode == REQUEST_PERMISSION_WRITE_SETTINGS) {
			if (canWriteSettings()) {
				if (pendingRingtoneType != -1 && pendingTrackPosition != -1) {
					checkStoragePermission(pendingRingtoneType, pendingTrackPosition);
				}
			}
			else {
				pendingRingtoneType = -1;
				pendingTrackPosition = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	public void onClick(View view) {
		// Play hands the playlist to the service and requests its cursor, or 0 without a playlist,
		// which also sends track 0. Prev and next are sent to the service when it plays this list;
		// otherwise only the local cursor moves and the rows are redrawn. Shuffle toggles
		// SEQUENTIAL and SHUFFLE, and repeat cycles OFF, ONE_TRACK, ALL_TRACKS, back to OFF.
		if (view != null) {
			int id = view.getId();
			if (id == R.id.play) {
				if (audioService != null) {
					audioService.setPlaylist(playlist);
					audioService.startPosition = 0;
					Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					intent.putExtra("com.mivorio.dev702818.app762183.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
					intent.putExtra("com.mivorio.dev702818.app762183.extra.PLAYER_TYPE", 0);
					startService(intent);
					getEventKey();
					getActivityTitleForAnalytics();
				}
			}
			else if (id == R.id.pause) {
				if (audioService != null) {
					startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
				}
			}
			else if (id == R.id.stop) {
				if (audioService != null) {
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				}
			}
			else if (id == R.id.prev) {
				if (isPlayingCurrentPlaylist()) {
					startService(new Intent(audioService.getRewindAction(), null, this, audioService.getClass()));
				}
				else if (playlist != null) {
					playlist.previous();
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
				else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
			else if (id == R.id.next) {
				if (isPlayingCurrentPlaylist()) {
					startService(new Intent(audioService.getSkipAction(), null, this, audioService.getClass()));
				}
				else if (playlist != null) {
					playlist.next(Playlist.AdvanceReason.MANUAL);
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
				else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
			else if (id == R.id.indicator_shuffle) {
				if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
					setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				}
				else {
					setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}
			}
			else if (id == R.id.indicator_repeat) {
				Playlist.RepeatMode mode = getRepeatMode();
				switch (mode) {
					case OFF:
						setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
						break;
					case ONE_TRACK:
						setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
						break;
					case ALL_TRACKS:
						setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
						break;
					default:
						break;
				}
			}
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// An item id of -1 carries no position and goes to super; any known group returns true,
		// even when its action was skipped.
		int itemId = item.getItemId();
		boolean handled;
		if (itemId != -1) {
			switch (item.getGroupId()) {
				case GROUP_RINGTONE:
					if (showRingtoneOption) {
						// With write-settings access the flow goes straight to the storage
						// permission check, and the inner break skips the request; without it the
						// user is sent to the system screen first. The notification and alarm
						// cases below follow the same pattern.
						if (canWriteSettings()) {
							checkStoragePermission(REQUEST_PERMISSION_RINGTONE, itemId);
							break;
						}
						requestWriteSettingsPermission(REQUEST_PERMISSION_RINGTONE, itemId);
					}
					break;
				case GROUP_NOTIFICATION:
					if (showNotificationOption) {
						if (canWriteSettings()) {
							checkStoragePermission(REQUEST_PERMISSION_NOTIFICATION, itemId);
							break;
						}
						requestWriteSettingsPermission(REQUEST_PERMISSION_NOTIFICATION, itemId);
					}
					break;
				case GROUP_ALARM:
					if (showAlarmOption) {
						if (canWriteSettings()) {
							checkStoragePermission(REQUEST_PERMISSION_ALARM, itemId);
							break;
						}
						requestWriteSettingsPermission(REQUEST_PERMISSION_ALARM, itemId);
					}
					break;
				case GROUP_SHARE:
					if (showShareOption) {
						Intent intent;
						if (playlist != null) {
							AudioItem selectedItem = playlist.getItem(itemId);
							if (selectedItem != null) {
								String text = getShareText(selectedItem);
								// An item with no title or uri yields empty share text, so the app
								// name is shared instead.
								String shareText = text.length() == 0
										? getString(R.string.listening_to, AppUtils.getAppName(this, defaultTitleId)) : text;
								intent = new Intent(Intent.ACTION_SEND);
								intent.setType("text/plain");
								intent.putExtra(Intent.EXTRA_TEXT, shareText);
							}
							else {
								Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
								intent = null;
							}
						}
						else {
							Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
							intent = null;
						}
						if (intent != null) {
							startActivity(intent);
						}
					}
					break;
				case GROUP_TRACK_INFO:
					if (playlist != null) {
						AudioItem selectedItem = playlist.getItem(itemId);
						if (selectedItem != null) {
							// Storing the item before showDialog matters: onPrepareDialog reads it
							// to start the fetch.
							pendingTrackItem = selectedItem;
							showDialog(DIALOG_GETTING_TRACK_INFO);
						}
					}
					break;
				case GROUP_DOWNLOAD_AND_PLAY:
					if (playlist != null) {
						AudioItem selectedItem = playlist.getItem(itemId);
						if (selectedItem != null && selectedItem.isDownloadable() && !selectedItem.type.isLiveStream()) {
							// With a cache connection the download starts directly; otherwise an
							// intent asks AudioCacheService to download with AUTOPLAY true. The
							// plain download case below does the same with autoplay off.
							if (cacheService != null) {
								cacheService.download(selectedItem.uri, false, true);
							}
							else {
								Intent intent = new Intent("com.mivorio.dev702818.app762183.AudioCache.action.DOWNLOAD",
										null, getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.mivorio.dev702818.app762183.extra.FROM_URI", selectedItem.uri);
								intent.putExtra("com.mivorio.dev702818.app762183.extra.AUTOPLAY", true);
								startService(intent);
							}
							getEventKey();
							getActivityTitleForAnalytics();
						}
					}
					break;
				case GROUP_DOWNLOAD:
					if (playlist != null) {
						AudioItem selectedItem = playlist.getItem(itemId);
						if (selectedItem != null && selectedItem.isDownloadable() && !selectedItem.type.isLiveStream()) {
							if (cacheService != null) {
								cacheService.download(selectedItem.uri, false, false);
								break;
							}
							Intent intent = new Intent("com.mivorio.dev702818.app762183.AudioCache.action.DOWNLOAD",
									null, getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.mivorio.dev702818.app762183.extra.FROM_URI", selectedItem.uri);
							intent.putExtra("com.mivorio.dev702818.app762183.extra.AUTOPLAY", false);
							startService(intent);
						}
					}
					break;
				case GROUP_CACHE_OPTIONS:
					if (playlist != null && cacheService != null) {
						AudioItem selectedItem = playlist.getItem(itemId);
						if (selectedItem != null) {
							// Cancelling needs a connected cache service; without one this entry
							// does nothing.
							cacheService.cancelDownload(selectedItem.uri);
						}
					}
					break;
				case GROUP_PLAY: {
					playTrackAt(itemId);
					getEventKey();
					getActivityTitleForAnalytics();
					break;
				}
				case GROUP_RESUME: {
					playTrackAt(itemId);
					getEventKey();
					getActivityTitleForAnalytics();
					break;
				}
				case GROUP_PAUSE:
					if (audioService != null && playlist != null
							&& playlist.isSame(audioService.getPlaylist()) && playlist.isCurrentTrack(itemId)) {
						audioService.startPosition = 0;
						audioService.setPlayWhenReady(false);
						startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
					}
					break;
				case GROUP_STOP:
					if (audioService != null && playlist != null
							&& playlist.isSame(audioService.getPlaylist()) && playlist.isCurrentTrack(itemId)) {
						audioService.startPosition = 0;
						audioService.setPlayWhenReady(false);
						startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
					}
					break;
				case GROUP_RESTART:
					if (audioService != null && playlist != null) {
						boolean changed;
						// For the track playing now, the service seeks to 0 and the cache's stored
						// position for its uri is reset; for any other track only the stored
						// position is reset, which needs the cache connection. Rows are redrawn
						// only if something changed.
						if (playlist.isSame(audioService.getPlaylist()) && playlist.isCurrentTrack(itemId)) {
							audioService.startPosition = 0;
							audioService.setPlayWhenReady(false);
							audioService.seekTo(0);
							if (cacheService != null) {
								cacheService.putInt(playlist.getItemUri(itemId), 0);
							}
							changed = true;
						}
						else if (cacheService != null) {
							cacheService.putInt(playlist.getItemUri(itemId), 0);
							changed = true;
						}
						else {
							changed = false;
						}
						if (changed) {
							RecyclerView.Adapter adapter = recyclerView.getAdapter();
							if (adapter != null) {
								adapter.notifyDataSetChanged();
							}
						}
					}
					break;
				case GROUP_DELETE_CACHE:
					if (playlist != null) {
						AudioItem selectedItem = playlist.getItem(itemId);
						if (selectedItem != null) {
							if (cacheService != null) {
								cacheService.deleteItem(selectedItem.uri);
								break;
							}
							Intent intent = new Intent("com.mivorio.dev702818.app762183.AudioCache.action.DELETE", null,
									getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.mivorio.dev702818.app762183.extra.FROM_URI", selectedItem.uri);
							startService(intent);
						}
					}
					break;
				default:
					return super.onContextItemSelected(item);
			}
			handled = true;
		}
		else {
			handled = super.onContextItemSelected(item);
		}
		return handled;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Inflates the control bar from its stub, wires the buttons, and sets up the list, which
		// must exist because it is used without a null check. Saved state restores track-info and
		// refresh flags, then the playlist source is chosen; volume keys are tied to the music
		// stream, ads are set up, the rotation is read, and the theme colors are applied last.
		super.onCreate(savedInstanceState);
		setToolbarTitle(R.string.Audio277460_activity_title);

		ViewStub viewStub = (ViewStub) this.findViewById(R.id.music_controls);
		if (viewStub != null) {
			viewStub.setLayoutResource(R.layout.music_controls);
			// NO_ID keeps the inflated layout's own id, so later lookups of R.id.music_controls
			// still find it.
			viewStub.setInflatedId(View.NO_ID);
			if (viewStub.inflate() == null) {
				viewStub.setVisibility(View.GONE);
			}
		}

		// Media controls
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			playButton.setOnClickListener(this);
		}

		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			pauseButton.setOnClickListener(this);
		}

		ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
		if (prevButton != null) {
			prevButton.setOnClickListener(this);
		}

		ImageButton nextButton = (ImageButton) findViewById(R.id.next);
		if (nextButton != null) {
			nextButton.setOnClickListener(this);
		}

		ImageButton iButton = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (iButton != null) {
			iButton.setOnClickListener(this);
		}

		iButton = (ImageButton) findViewById(R.id.indicator_repeat);
		if (iButton != null) {
			iButton.setOnClickListener(this);
		}

		this.recyclerView = (RecyclerView) findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		if (defaultTitleId == -1) {
			defaultTitleId = AppUtils.getDefaultThemeColor(this);
		}

		boolean isGettingTrackInfo = false;

		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");

			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			pendingTrackItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
			if (pendingTrackItem != null) {
				isGettingTrackInfo = true;
			}
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null) {
				setTrackTitle(statusText);
			}

			startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		pendingRefresh = false;
		// While the manager is not already loading, an expandable playlist is loaded from its
		// saved file, and a fixed one is built straight from the track arrays and shown. If it is
		// loading, only the flags are restored and the spinner shown, because its broadcast will
		// arrive later.
		if (!Audio277460_PlaylistManager.isLoading(this)) {
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio277460_track_types, R.array.Audio277460_track_files);
			if (playlistExpandable) {
				needRefreshAction = true;

				// Accept a day-old saved playlist unless track info is showing or being fetched
				long maxAge = 0;
				if (!(showingTrackInfo || isGettingTrackInfo)) {
					// 86,400,000 ms is 24 hours; 0 is passed while track info is involved.
					maxAge = 86400000;
				}

				loadPlaylist(maxAge);
			}
			else {
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.name = "Audio277460/playlist_762183_702818_277460";
				Playlist.PlaylistExpander tracks = expander.addTracks(this, R.array.Audio277460_track_files,
						R.array.Audio277460_track_titles, R.array.Audio277460_track_descriptions,
						R.array.Audio277460_track_types);
				tracks.source = Playlist.PlaylistSource.AUTOMATIC;
				tracks.shuffleMode = getShuffleMode();
				tracks.repeatMode = getRepeatMode();
				tracks.ownerClassName = getClass().getName();

				playlist = tracks.build();
				refreshList();
			}
		}
		else {
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this, R.array.Audio277460_track_types, R.array.Audio277460_track_files);
				needRefreshAction = playlistExpandable;
			}
			if (Audio277460_PlaylistManager.isExpanding(this)) {
				showRefreshAction();
			}
		}

		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		LinearLayout contentAdLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdHelper.setupAds(this, contentAdLayout);

		// Get the last rotation
		WindowManager wm = (WindowManager) getSystemService(WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();
		if (display != null) {
			lastRotation = display.getRotation();
		}

		applyToolbarTheme(Color.WHITE);
	}

	/**
	 * Creates the menu
	 * 
	 * @param menu Menu object to augment
	 * @return True if menu is valid
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Share is pinned as an action when enabled and removed otherwise; the refresh item is
		// kept only when needed, and a spinner requested before the menu existed is shown now.
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);

		// Add the share action
		if (showShareAction) {
			MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null) {
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (shareItem != null) {
					shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else {
			menu.removeItem(R.id.share);
		}

		// Determine if we have a Refresh action
		if (needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);

			if (startProgressWhenReady) {
				showRefreshAction();
			}
		}
		else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	/**
	 * Checks to see if the device can write settings. This check only applies to devices running Android 6.0 or later
	 * 
	 * @return True if the app has WRITE_SETTINGS permission or the device is running an earlier version.
	 */
	private boolean canWriteSettings() {
		// Below API 23 the check does not exist and the answer is always true.
		boolean ret = true;

		if (Build.VERSION.SDK_INT >= 23) {
			ret = Settings.System.canWrite(this);
		}

		return ret;
	}

	/**
	 * 
	 * @return True if the device is currently intended for phone use, otherwise false
	 */
	private boolean isCellularPhone() {
		// Without a TelephonyManager the device is assumed to be a phone; otherwise any phone type
		// other than NONE counts.
		boolean ret = true;
		TelephonyManager manager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		if (manager != null) {
			ret = manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
		}
		return ret;
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
		// Codes 1 to 3 map to the three sound types and act only on a granted first result; an
		// empty result array means the request was cancelled. The pending pair is cleared
		// afterwards for any code, including codes passed to super.
		switch (requestCode) {
			case REQUEST_PERMISSION_RINGTONE: {
				// If request is cancelled, the result arrays are empty.
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					startSetRingtoneService(pendingTrackPosition, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			}
			case REQUEST_PERMISSION_NOTIFICATION: {
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					startSetRingtoneService(pendingTrackPosition, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			}
			case REQUEST_PERMISSION_ALARM: {
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					startSetRingtoneService(pendingTrackPosition, RingtoneManager.TYPE_ALARM);
				}
				break;
			}
			default: {
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
			}
		}

		pendingRingtoneType = -1;
		pendingTrackPosition = -1;
	}

	@Override
	protected void onDestroy() {
		// Cancels a running metadata fetch and drops the item and service references held by this
		// instance.
		super.onDestroy();
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		pendingTrackItem = null;
		audioService = null;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled;
		// Goto-current-track only shows the no_current_track toast. Refresh saves the scroll
		// position before re-expanding, and the repeat items need a playlist. Share prefers the
		// service's now-playing text, plus the uri for web links, and falls back to the local
		// current item, then the app name. Shuffle items return false, so super also sees them.
		switch (item.getItemId()) {
			case R.id.goto_current_track:
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				handled = true;
				break;
			case R.id.refresh: {
				savePosition();
				expandPlaylist();
				getEventKey();
				getActivityTitleForAnalytics();
				handled = true;
				break;
			}
			case R.id.repeat_mode_all:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					handled = true;
					break;
				}
				handled = false;
				break;
			case R.id.repeat_mode_off:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					handled = true;
					break;
				}
				handled = false;
				break;
			case R.id.repeat_mode_single:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					handled = true;
					break;
				}
				handled = false;
				break;
			case R.id.share: {
				String text = "";
				if (audioService != null && audioService.hasTrack()) {
					String nowPlaying = audioService.getNowPlayingText();
					if (nowPlaying != null && nowPlaying.length() > 0
							&& !nowPlaying.equals(getString(R.string.no_track))) {
						text = getString(R.string.listening_to, nowPlaying);
					}
					AudioItem currentItem = audioService.getCurrentItem();
					if (currentItem != null && currentItem.isWebLink()) {
						if (text.length() > 0) {
							text = text + " ";
						}
						text = text + currentItem.uri;
					}
				}
				else if (playlist != null && playlist.getCurrentIndex() != -1) {
					text = getShareText(playlist.getCurrentItem());
				}
				String shareText = text.length() == 0
						? getString(R.string.listening_to, AppUtils.getAppName(this, defaultTitleId)) : text;
				Intent intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(Intent.EXTRA_TEXT, shareText);
				startActivity(intent);
				handled = true;
				break;
			}
			case R.id.shuffle_mode_off:
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				handled = false;
				break;
			case R.id.shuffle_mode_on:
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				handled = false;
				break;
			case R.id.stop:
				if (audioService != null) {
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				}
				handled = true;
				break;
			default:
				handled = false;
				break;
		}
		return handled || super.onOptionsItemSelected(item);
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Saving the scroll position here means the row is kept even if the activity is killed
		// later.
		savePosition();
		retainingInstance = false;
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		// The legacy dialog API creates each id once and reuses it, so onPrepareDialog refreshes
		// the content on every show. The info dialog clears showingTrackInfo on OK or cancel; the
		// progress dialog's cancel stops a running fetch and drops the dialog.
		Dialog dialog;
		switch (id) {
			case DIALOG_TRACK_INFO:
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
				android.support.v7.app.AlertDialog.Builder b = new android.support.v7.app.AlertDialog.Builder(this).setCancelable(true);
				b.setView(trackInfoView);
				b.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public final void onClick(DialogInterface dialog, int which) {
						showingTrackInfo = false;
					}
				}).setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dialog) {
						showingTrackInfo = false;
					}
				});
				dialog = b.create();
				break;
			case DIALOG_GETTING_TRACK_INFO: {
				ProgressDialog progress = new ProgressDialog(this);
				dialog = progress;
				progress.setMessage(getString(R.string.getting_track_info));
				progress.setIndeterminate(true);
				progress.setOnCancelListener(new DialogInterface.OnCancelListener() {

					@Override
					public final void onCancel(DialogInterface dialog) {
						if (trackInfoTask != null) {
							trackInfoTask.cancel(true);
							trackInfoTask = null;
							pendingTrackItem = null;
							removeDialog(DIALOG_GETTING_TRACK_INFO);
						}
					}
				});

				break;
			}

			default:
				dialog = super.onCreateDialog(id);
				break;
		}
		return dialog;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		// For the info dialog each section is shown only when its text is non-empty and hidden
		// otherwise, and the description scroll is restored in a posted runnable after layout. For
		// the progress dialog the fetch is chosen by item kind: live streams use MetadataFetchTask
		// unless the uri equals lastBadHtml, assets are read through a file descriptor, and other
		// items use StreamInfoTask.
		super.onPrepareDialog(id, dialog);
		if (id == DIALOG_TRACK_INFO) {
			if (showingTrackInfo && trackInfoView != null) {
				TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
				if (titleText != null) {
					if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
						titleText.setText(trackInfoTitle);
					}
					else {
						titleText.setText(getString(R.string.track_has_no_title));
					}
				}

				View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
				View artistLine = trackInfoView.findViewById(R.id.artist_line);
				TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
				if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
					if (artistHeading != null) {
						artistHeading.setVisibility(View.VISIBLE);
					}
					if (artistLine != null) {
						artistLine.setVisibility(View.VISIBLE);
					}
					if (artistText != null) {
						artistText.setText(trackInfoArtist);
						artistText.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (artistHeading != null) {
						artistHeading.setVisibility(View.GONE);
					}
					if (artistLine != null) {
						artistLine.setVisibility(View.GONE);
					}
					if (artistText != null) {
						artistText.setVisibility(View.GONE);
					}
				}

				View albumHeading = trackInfoView.findViewById(R.id.album_heading);
				View albumLine = trackInfoView.findViewById(R.id.album_line);
				TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
					if (albumHeading != null) {
						albumHeading.setVisibility(View.VISIBLE);
					}
					if (albumLine != null) {
						albumLine.setVisibility(View.VISIBLE);
					}
					if (albumText != null) {
						albumText.setText(trackInfoAlbum);
						albumText.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (albumHeading != null) {
						albumHeading.setVisibility(View.GONE);
					}
					if (albumLine != null) {
						albumLine.setVisibility(View.GONE);
					}
					if (albumText != null) {
						albumText.setVisibility(View.GONE);
					}
				}

				View yearHeading = trackInfoView.findViewById(R.id.year_heading);
				View yearLine = trackInfoView.findViewById(R.id.year_line);
				TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
				if (trackInfoYear != null && trackInfoYear.length() > 0) {
					if (yearHeading != null) {
						yearHeading.setVisibility(View.VISIBLE);
					}
					if (yearLine != null) {
						yearLine.setVisibility(View.VISIBLE);
					}
					if (yearText != null) {
						yearText.setText(trackInfoYear);
						yearText.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (yearHeading != null) {
						yearHeading.setVisibility(View.GONE);
					}
					if (yearLine != null) {
						yearLine.setVisibility(View.GONE);
					}
					if (yearText != null) {
						yearText.setVisibility(View.GONE);
					}
				}

				View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
				View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
				TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
					if (shoutcastHeading != null) {
						shoutcastHeading.setVisibility(View.VISIBLE);
					}
					if (shoutcastLine != null) {
						shoutcastLine.setVisibility(View.VISIBLE);
					}
					if (shoutcastText != null) {
						shoutcastText.setText(trackInfoShoutcast);
						shoutcastText.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (shoutcastHeading != null) {
						shoutcastHeading.setVisibility(View.GONE);
					}
					if (shoutcastLine != null) {
						shoutcastLine.setVisibility(View.GONE);
					}
					if (shoutcastText != null) {
						shoutcastText.setVisibility(View.GONE);
					}
				}

				View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
				View descriptionLine = trackInfoView.findViewById(R.id.description_line);
				TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
				if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
					if (descriptionHeading != null) {
						descriptionHeading.setVisibility(View.VISIBLE);
					}
					if (descriptionLine != null) {
						descriptionLine.setVisibility(View.VISIBLE);
					}
					if (descriptionText != null) {
						descriptionText.setText(trackInfoDescription);
						descriptionText.setVisibility(View.VISIBLE);
						final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null) {
							// Restore the scroll position once the layout is done
							scrollView.post(new Runnable() {
								@Override
								public final void run() {
									scrollView.scrollTo(0, trackInfoScrollY);
								}
							});
						}
					}
				}
				else {
					if (descriptionHeading != null) {
						descriptionHeading.setVisibility(View.GONE);
					}
					if (descriptionLine != null) {
						descriptionLine.setVisibility(View.GONE);
					}
					if (descriptionText != null) {
						descriptionText.setVisibility(View.GONE);
					}
				}
			}
		}
		else if (id == DIALOG_GETTING_TRACK_INFO) {
			final AudioItem item = this.pendingTrackItem;
			if (item != null) {
				if (item.type.isLiveStream()) {
					if (isDifferentFromLastBad(item.uri)) {
						this.pendingTrackItem = item;
						// The callback gets this activity and the item so its result can come back
						// through showTrackInfo.
						MetadataFetchTask.LoadListener listener = new Audio277460_TrackLoadCallback(this, item);
						MetadataFetchTask task = new MetadataFetchTask(listener);
						trackInfoTask = task;
						task.execute(new String[] { item.uri });
					}
					else {
						showTrackInfo(item, LoadedTrack.empty());
					}
				}
				else {
					this.pendingTrackItem = item;
					MetadataCallback listener = new Audio277460_TrackInfoCallback(this, item);
					if (item.isAsset()) {
						AssetMetadataTask task = new AssetMetadataTask(listener);
						trackInfoTask = task;
						try {
							String fileName = item.uri;
							String folder = playlist.folder;
							// An asset path is the playlist folder plus "/" plus the item uri when
							// the folder is non-empty, e.g. folder "audio" and "a.mp3" give
							// "audio/a.mp3"; otherwise the uri alone.
							String path = folder != null && !"".equals(folder) ? folder + "/" + fileName : fileName;
							task.execute(new AssetFileDescriptor[] { getAssets().openFd(path) });
						}
						catch (IOException e) {
							e.printStackTrace();
							// A failed open still ends with a dialog: empty metadata is shown
							// through a posted call.
							trackInfoTask = null;
							this.pendingTrackItem = null;
							if (handler != null) {
								handler.post(new Runnable() {
									@Override
									public final void run() {
										showTrackInfo(item, LoadedTrack.empty());
									}
								});
							}
						}
					}
					else {
						StreamInfoTask task = new StreamInfoTask(listener);
						trackInfoTask = task;
						task.execute(new String[] { item.uri });
					}
				}
			}
			else if (handler != null) {
				// Nothing to fetch, for example after a restore without a pending item, so the
				// progress dialog is removed on a later turn of the loop.
				handler.post(new Runnable() {
					@Override
					public final void run() {
						removeDialog(DIALOG_GETTING_TRACK_INFO);
					}
				});
			}
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Checks the radio entry that matches the stored shuffle and repeat modes each time the
		// menu is shown; an unknown repeat mode checks "off".
		MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
		if (shuffleItem != null) {
			SubMenu subMenu = shuffleItem.getSubMenu();
			if (subMenu != null) {
				MenuItem modeItem = subMenu.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL
						? R.id.shuffle_mode_off
						: R.id.shuffle_mode_on);
				if (modeItem != null) {
					modeItem.setChecked(true);
				}
			}
		}
		MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
		if (repeatItem != null) {
			SubMenu subMenu = repeatItem.getSubMenu();
			if (subMenu != null) {
				Playlist.RepeatMode mode = getRepeatMode();
				int itemId;
				switch (mode) {
					case OFF:
						itemId = R.id.repeat_mode_off;
						break;
					case ONE_TRACK:
						itemId = R.id.repeat_mode_single;
						break;
					case ALL_TRACKS:
						itemId = R.id.repeat_mode_all;
						break;
					default:
						itemId = R.id.repeat_mode_off;
						break;
				}
				MenuItem modeItem = subMenu.findItem(itemId);
				if (modeItem != null) {
					modeItem.setChecked(true);
				}
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		// Only expandable playlists are refreshed: an EXPANDED manager status triggers a new
		// expansion, and SAVED reloads the file if it is under 24 hours old.
		if (playlistExpandable) {
			AdHelper.refresh();
			PlaylistStatus status = Audio277460_PlaylistManager.getStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			}
			else if (status == PlaylistStatus.SAVED) {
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
		// Marks that the instance is being kept across a configuration change; onPause resets it.
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		// The pending item is parceled only when a fetch is running, and the scroll offset is read
		// from the live dialog only while it is showing, otherwise the last stored value is kept.
		super.onSaveInstanceState(outState);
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
		// The player type is read from preferences each time the screen starts.
		playerType = PodcastPreferences.getPlayerType(this);
		// Binds once per start; the bind intent carries the START action and player type 0, and
		// the receivers are registered only when onStop has cleared them, so they are never
		// registered twice.
		if (!serviceBound && !bindPending) {
			bindPending = true;
			Intent intent = new Intent("com.mivorio.dev702818.app762183.audio.action.START", null, this,
					AudioService.class);
			intent.putExtra("com.mivorio.dev702818.app762183.extra.PLAYER_TYPE", 0);
			bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
		}
		if (audioServiceReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev702818.app762183.broadcast.STATE_CHANGED");
			filter.addAction("com.mivorio.dev702818.app762183.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.mivorio.dev702818.app762183.broadcast.POSITION_CHANGED");
			filter.addAction("com.mivorio.dev702818.app762183.broadcast.TRACK_CHANGED");
			filter.addAction("com.mivorio.dev702818.app762183.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				registerReceiver(audioServiceReceiver, filter);
			}
		}
		if (ringtoneReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev702818.app762183.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.mivorio.dev702818.app762183.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null) {
				registerReceiver(ringtoneReceiver, filter);
			}
		}
		if (playlistReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev702818.app762183.Audio277460.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.mivorio.dev702818.app762183.Audio277460.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.mivorio.dev702818.app762183.Audio277460.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.mivorio.dev702818.app762183.Audio277460.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.mivorio.dev702818.app762183.Audio277460.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null) {
				registerReceiver(playlistReceiver, filter);
			}
		}
		// The service may already be connected from before, so the bar is refreshed right away.
		updateSeekBar();
	}

	@Override
	protected void onStop() {
		super.onStop();
		// Expandable playlists are saved unless the manager is already saving. Unbinding also
		// covers a bind still pending, and the cached title and seek bar views are dropped so
		// later updates look them up again.
		if (playlistExpandable && !Audio277460_PlaylistManager.isSaving(this)) {
			savePlaylist();
		}
		if (cacheUpdateTask != null) {
			cacheUpdateTask.cancel(true);
			cacheUpdateTask = null;
		}
		if (serviceBound || bindPending) {
			unbindService(playerConnection);
			serviceBound = false;
			bindPending = false;
		}
		if (audioServiceReceiver != null) {
			unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		if (ringtoneReceiver != null) {
			unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}
		if (playlistReceiver != null) {
			unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}
		trackTitleView = null;
		seekBar = null;
		hideRefreshAction();
	}

	@Override
	protected void onToolbarSwatchReady(int backgroundColor, int foregroundColor) {
		// -1 means no background color was found, and then only the foreground tint is applied.
		if (backgroundColor != -1) {
			toolbarColor = backgroundColor;
			LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
			if (musicControls != null) {
				musicControls.setBackgroundColor(toolbarColor);
			}
		}
		applyToolbarTheme(foregroundColor);
	}

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	protected void setContentView() {
		// Provides this screen's layout.
		setContentView(R.layout.audio_main);
	}
}
