/*
 * Shows one audio playlist built from resource arrays, plays it through a bound AudioService, and
 * lets the user share a track, view its metadata or set it as a ringtone, notification or alarm
 * sound. When Playlist.isExpandable is false the playlist is built here from the arrays; otherwise
 * Audio277458_PlaylistManager loads, expands and saves it, passing the result back through its
 * static getCurrentPlaylist and a broadcast. The service binding and both receivers are set up in
 * onStart and released in onStop, and audioService stays null until onServiceConnected, so most
 * paths test it first. Shuffle and repeat modes are kept in a named preferences file and copied
 * into both the local playlist and the service's playlist. Setting a ringtone passes through a
 * write-settings step and a storage-permission step, and pendingType and pendingItemIndex carry
 * the request across those dialogs and callbacks.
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
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.IOException;

/**
 * The activity is its own click listener for the transport buttons, and its own item and menu
 * listener for PlaylistAdapter rows. The adapter reports rows by adapter position, and that
 * position is used directly as a playlist index throughout.
 */
public class Audio277458 extends MivorioActivity implements
        View.OnClickListener,
        PlaylistAdapter.ItemListener,
        PlaylistAdapter.MenuListener {

    /**
     * Receives the playback service's broadcasts and mirrors them into the controls. Everything is
     * skipped unless isPlayingCurrentPlaylist is true, so broadcasts about a playlist other than
     * this screen's leave the UI alone. TRACK_CHANGED is in the filter registered in onStart, but
     * no branch here handles it.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String intentAction = intent.getAction();
            if (isPlayingCurrentPlaylist()) {
                if ("com.mivorio.dev702818.app762183.broadcast.STATE_CHANGED".equals(intentAction)) {// player state has changed
                    String state = intent.getStringExtra("com.mivorio.dev702818.app762183.extra.STATE");
                    // Enum.valueOf throws IllegalArgumentException when the extra names no
                    // PlaybackState constant, and NullPointerException when the extra is missing.
                    AudioService.PlaybackState playbackState = AudioService.PlaybackState.valueOf(state);
                    switch (playbackState) {
                        // A new track is starting. The title is taken from the service, the time
                        // is reset to 0:00, and any pause blink is stopped with the time label
                        // forced visible, because the last blink tick may have left it hidden.
                        case Preparing:
                            if (audioService != null) {
                                setTrackTitle(audioService.getNowPlayingText());
                            }
                            // Passing true shows the pause button, because updatePlayPauseButtons
                            // treats "playing and on this playlist" as the case where play is
                            // hidden.
                            updatePlayPauseButtons(true);
                            if ((blinkHelper != null) && (currentTimeView != null)) {
                                blinkHelper.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTime("0:00");
                            break;
                        case Playing:
                            // updateSeekBar re-reads the duration and position and posts
                            // progressUpdater, so the time label advances while playing.
                            updateSeekBar();
                            updatePlayPauseButtons(true);
                            if ((blinkHelper != null) && (currentTimeView != null)) {
                                blinkHelper.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                            break;
                        case Paused:
                            updatePlayPauseButtons(false);
                            // While paused, the current-time label blinks. blinkHelper runs the
                            // runnable that flips its visibility through blinkOn.
                            if (blinkHelper != null) {
                                blinkHelper.start();
                            }
                            break;
                        case Stopped:
                            // onStop nulls seekBar, so a Stopped broadcast that arrives after a
                            // restart looks the view up again before resetting it.
                            if (seekBar == null) {
                                seekBar = (SeekBar) findViewById(R.id.seekbar);
                            }
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTime("0:00");
                            updatePlayPauseButtons(false);
                            if ((blinkHelper != null) && (currentTimeView != null)) {
                                blinkHelper.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                            // The title is cleared on stop, except when it already shows the
                            // no-track text, which is left in place.
                            if ((statusText != null) && (!statusText.equals(getString(R.string.no_track)))) {
                                setTrackTitle("");
                            }
                            break;
                        default:
                            break;
                    }
                    // Every state change redraws the whole list, so rows can reflect the new
                    // state. This uses recyclerView without a null check and relies on onCreate
                    // having found it.
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else if ("com.mivorio.dev702818.app762183.broadcast.POSITION_CHANGED".equals(intentAction)) {// player position has changed
                    // Position updates are dropped while seekBar is null, that is after onStop and
                    // before updateSeekBar finds it again.
                    if (seekBar != null) {
                        int position = intent.getIntExtra("com.mivorio.dev702818.app762183.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormat.format(position));
                    }
                } else if ("com.mivorio.dev702818.app762183.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(intentAction)) {// now playing text has changed
                    String text = intent.getStringExtra("com.mivorio.dev702818.app762183.extra.NOW_PLAYING_TEXT");
                    // A missing or empty text becomes the no-track string. A real text is replaced
                    // by an empty one when the service has already stopped and the label is not
                    // the no-track string, so a finished track's name does not reappear after a
                    // stop.
                    if ((text == null) || (text.length() == 0)) {
                        text = getString(R.string.no_track);
                    } else if (audioService != null) {
                        if ((audioService.getState() == AudioService.PlaybackState.Stopped) && (statusText != null) && (!statusText.equals(getString(R.string.no_track)))) {
                            text = "";
                        }
                    }
                    setTrackTitle(text);
                } else if ("com.mivorio.dev702818.app762183.broadcast.ERROR".equals(intentAction)) {// something went wrong
                    String errorMsg = intent.getStringExtra("com.mivorio.dev702818.app762183.extra.ERROR_MESSAGE");
                    // A null error message leaves the current title unchanged.
                    if (errorMsg != null) {
                        setTrackTitle(errorMsg);
                    }
                }
            }
        }
    }

    /**
     * Handles the results of Audio277458_PlaylistManager requests. The broadcasts carry no
     * playlist; the result is read from the manager's static getCurrentPlaylist, which
     * expandPlaylist and savePlaylistFile also write before starting the service.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String intentAction = intent.getAction();
            if ("com.mivorio.dev702818.app762183.Audio277458.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(intentAction)) {
                // userHasSelected must be computed before the playlist field is replaced below,
                // because it compares the service's playlist with the old local one. It is false
                // when no service is bound, or when the service holds a different playlist.
                // Example: the service is playing another screen's playlist, so the new list is
                // shown locally without being forced onto the service here.
                boolean userHasSelected = true;
                if (audioService == null) {
                    userHasSelected = false;
                } else {
                    Playlist servicePlaylist = audioService.getPlaylist();
                    if ((servicePlaylist != null) && (!servicePlaylist.isSame(playlist))) {
                        userHasSelected = false;
                    }
                }
                // The modes are read before replacing playlist. Their preference values override
                // whatever modes the manager's playlist carries, so the user's last choice
                // survives a reload.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist expandedPlaylist = Audio277458_PlaylistManager.getCurrentPlaylist();
                if (expandedPlaylist != null) {
                    playlist = expandedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // At this point the playlist field and the argument are the same object.
                    // syncServicePlaylist updates the service only when it has no playlist, or
                    // when its playlist matches or is the same as this one.
                    syncServicePlaylist(playlist);
                    refreshList();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    // Only the LOADED branch writes the file back, recording the mode changes. The
                    // EXPANDED branch skips this because expandPlaylist asks the manager to save
                    // after expanding.
                    savePlaylistFile();
                    if (userHasSelected) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                    updateSeekBar();
                    // The list was just rebuilt. If the service is already paused on this
                    // playlist, the time label is set blinking again to match.
                    if ((audioService != null) && (isPlayingCurrentPlaylist())) {
                        if (audioService.getState() == AudioService.PlaybackState.Paused) {
                            if (blinkHelper != null) {
                                blinkHelper.start();
                            }
                        }
                    }
                }
            } else if ("com.mivorio.dev702818.app762183.Audio277458.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(intentAction)) {
                // The manager found nothing to load, so the playlist is rebuilt from the resource
                // arrays through the manager instead.
                expandPlaylist();
            } else if ("com.mivorio.dev702818.app762183.Audio277458.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(intentAction)) {
                boolean userHasSelected = true;
                if (audioService == null) {
                    userHasSelected = false;
                } else {
                    Playlist servicePlaylist = audioService.getPlaylist();
                    if ((servicePlaylist != null) && (!servicePlaylist.isSame(playlist))) {
                        userHasSelected = false;
                    }
                }
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist expandedPlaylist = Audio277458_PlaylistManager.getCurrentPlaylist();
                if (expandedPlaylist != null) {
                    playlist = expandedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshList();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    if (userHasSelected) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }
                // The refresh spinner stops whether or not the manager returned a playlist.
                stopRefreshAnimation();
            } else if ("com.mivorio.dev702818.app762183.Audio277458.PlaylistManager.broadcast.ERROR".equals(intentAction)) {
                // Among manager errors, only ERROR_EXPANDING has an effect here: it stops the
                // spinner. A status string that names no PlaylistStatus constant makes valueOf
                // throw.
                String statusString = intent.getStringExtra("com.mivorio.dev702818.app762183.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                    switch (status) {
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Static, so one helper is shared by every instance of this activity.
     */
    private static MivorioActivity.ThemeHelper themeHelper = new MivorioActivity.ThemeHelper();

    /**
     * -1 means no accent colour has been chosen yet. onCreate fills it from the theme, and it is
     * passed to AppUtils.getAppName when building share text.
     */
    int accentColor = -1;
    /**
     * Last text given to setTrackTitle, kept even when the view is missing. It is compared with
     * the no-track string by the receiver and carried across recreation under "StatusText".
     */
    private String statusText;
    private int toolbarColor;

    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;

    /**
     * Names a RingtoneManager type for error toasts. Only the ringtone, notification and alarm
     * types are accepted; any other value throws IllegalArgumentException. setRingtone receives
     * only these three from its callers.
     */
    private String getRingtoneTypeName(int type) {
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                return getString(R.string.ringtone);
            case RingtoneManager.TYPE_NOTIFICATION:
                return getString(R.string.notification_sound);
            case RingtoneManager.TYPE_ALARM:
                return getString(R.string.alarm_sound);
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
    }

    /**
     * IDs for the managed dialogs of showDialog, onCreateDialog and onPrepareDialog. This one
     * shows the collected track details.
     */
    static final int TRACK_INFO_DIALOG_ID = 2;
    private View trackInfoView;
    /**
     * The trackInfo fields hold the text of the info dialog. They are filled by showTrackInfo,
     * read by onPrepareDialog, and saved in onSaveInstanceState, so a recreated activity can show
     * the same dialog content again.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    /**
     * Showing this progress dialog is what starts a metadata fetch, because onPrepareDialog
     * launches the task for trackInfoItem.
     */
    static final int GETTING_TRACK_INFO_DIALOG_ID = 3;
    /**
     * Item whose metadata is being fetched. Non-null means a fetch is pending. It is saved as a
     * Parcelable, and in onCreate it makes the playlist load with a zero max age.
     */
    AudioItem trackInfoItem;
    /**
     * Running fetch task, kept so that cancelling the progress dialog or destroying the activity
     * can cancel it.
     */
    Loadable metadataTask;
    /**
     * A live-stream URI equal to this value skips the fetch and shows the empty result (see
     * isNewHtml). volatile makes a write from another thread visible here. This class itself only
     * restores it from, and saves it to, instance state.
     */
    volatile String lastBadHtml;

    /**
     * True when the playlist comes through the manager (load, expand, save) rather than being
     * built in onCreate. It decides whether onStop saves the file and whether onRestart reloads.
     */
    private boolean playlistExpandable;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Null until onCreateOptionsMenu keeps the refresh item. startRefreshAnimation falls back to
     * the startProgressWhenReady flag while it is null.
     */
    private MenuItem refreshMenuItem;
    /**
     * Set when a spinner was requested before the menu existed. onCreateOptionsMenu then starts
     * it, and the flag is saved across recreation.
     */
    private boolean startProgressWhenReady;
    /**
     * Whether the options menu keeps the refresh item. It is set only for expandable playlists.
     */
    private boolean needRefreshAction;
    /**
     * True while the info dialog is meant to be visible. The dialog's OK and cancel handlers clear
     * it, and onPrepareDialog fills the dialog only while it is set.
     */
    boolean showingTrackInfo;

    /**
     * Called with a fetch result, possibly off the main thread. The request state is cleared at
     * once, and the fields are filled and the dialog shown from handler, which posts to the thread
     * that created the activity. A null or empty track yields just the item title. Otherwise the
     * song title is appended after a blank line, for example item "Radio" and song "Tune" give
     * "Radio", an empty line, then "Tune". The result also includes five listener and bitrate
     * lines.
     */
    void showTrackInfo(final AudioItem item, final LoadedTrack track) {
        metadataTask = null;
        trackInfoItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    // The progress dialog is removed, not only dismissed, so the next request
                    // builds and prepares a fresh one.
                    removeDialog(GETTING_TRACK_INFO_DIALOG_ID);
                    if ((track == null) || (track == LoadedTrack.empty())) {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    } else {
                        String lineSep = System.getProperty("line.separator");
                        String songTitle = track.getSongTitle();
                        // An empty song title leaves only the item title, so no dangling blank
                        // lines appear.
                        if (songTitle.length() > 0) {
                            trackInfoTitle = item.title + lineSep + lineSep + track.getSongTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }
                        // A non-zero streamStatus reads as online. The other four lines format the
                        // listener counts and the bitrate through string resources.
                        trackInfoShoutcast =
                                (track.streamStatus != 0 ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline)) + lineSep +
                                        getString(R.string.metadata_current_listeners, track.currentListeners, track.uniqueListeners) + lineSep +
                                        getString(R.string.metadata_peak_listeners, track.peakListeners) + lineSep +
                                        getString(R.string.metadata_max_listeners, track.maxListeners) + lineSep +
                                        getString(R.string.metadata_bitrate, track.bitrate);
                    }
                    // Artist, album and year are blanked, so showSection hides those sections. The
                    // description comes from the playlist item itself.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    // Resetting the scroll makes a newly opened dialog start at the top.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(TRACK_INFO_DIALOG_ID);
                }
            });
        }
    }

    /**
     * Forgets the pending request without cancelling the task, so a late result from it still
     * reaches showTrackInfo.
     */
    void clearTrackInfoRequest() {
        metadataTask = null;
        trackInfoItem = null;
    }

    /**
     * Only the stored scroll offset is reset. The next onPrepareDialog then scrolls the
     * description to the top.
     */
    void updateTrackInfoDialog() {
        trackInfoScrollY = 0;
    }

    /**
     * Returns true for a non-null value that differs from lastBadHtml. A null URI returns false,
     * which sends a live stream straight to the empty info dialog.
     */
    private boolean isNewHtml(String html) {
        boolean result = false;
        if ((html != null) && (!html.equals(lastBadHtml))) {
            result = true;
        }
        return result;
    }

    /**
     * Assumes a phone when no TelephonyManager is available. It returns false only for
     * PHONE_TYPE_NONE, which hides the ringtone menu entry and blocks setting a ringtone.
     */
    private boolean isCellCapable() {
        boolean result = true;
        TelephonyManager tm = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        if (tm != null) {
            if (tm.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
                result = false;
            }
        }
        return result;
    }

    /**
     * These codes serve both as pendingType values and as permission request codes, and
     * onRequestPermissionsResult maps each back to its RingtoneManager type. The write-settings
     * code is a separate activity-result code, handled in onActivityResult.
     */
    private static final int PERMISSION_REQUEST_CODE_WRITE_EXTERNAL_STORAGE = 1;
    private static final int PERMISSION_REQUEST_CODE_WRITE_EXTERNAL_STORAGE_FOR_NOTIFICATION_SOUND = 2;
    private static final int PERMISSION_REQUEST_CODE_WRITE_EXTERNAL_STORAGE_FOR_ALARM_SOUND = 3;
    private static final int WRITE_SETTINGS_PERMISSION_REQUEST_CODE = 50;
    /**
     * The ringtone request waiting on a dialog or callback. -1 means none. Every outcome path
     * (grant, deny, cancel, negative button) resets both fields to -1.
     */
    private int pendingType = -1;
    private int pendingItemIndex = -1;

    /**
     * Records the request first, because the rationale dialog and onRequestPermissionsResult read
     * it later. If the permission is already granted, the sound is set at once. If a rationale is
     * due, a confirm dialog asks first, and OK requests the permission. Otherwise the system
     * prompt is requested directly. Either way, the outcome arrives in onRequestPermissionsResult.
     */
    private void checkStoragePermission(int requestCode, int position) {
        pendingType = requestCode;
        pendingItemIndex = position;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
            switch (requestCode) {
                case PERMISSION_REQUEST_CODE_WRITE_EXTERNAL_STORAGE:
                    setRingtone(position, RingtoneManager.TYPE_RINGTONE);
                    break;
                case PERMISSION_REQUEST_CODE_WRITE_EXTERNAL_STORAGE_FOR_NOTIFICATION_SOUND:
                    setRingtone(position, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case PERMISSION_REQUEST_CODE_WRITE_EXTERNAL_STORAGE_FOR_ALARM_SOUND:
                    setRingtone(position, RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingType = -1;
            pendingItemIndex = -1;
        } else
        if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            DialogInterface.OnClickListener okClickListener = new DialogInterface.OnClickListener() {
                @Override
                public final void onClick(DialogInterface dialogInterface, int which) {
                    switch (which) {
                        case DialogInterface.BUTTON_POSITIVE:
                            // pendingType holds the same value as requestCode, so the result
                            // switch maps it back to the right ringtone type.
                            ActivityCompat.requestPermissions(Audio277458.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingType);
                            break;
                        case DialogInterface.BUTTON_NEGATIVE:
                        default:
                            pendingType = -1;
                            pendingItemIndex = -1;
                            break;
                    }
                }
            };
            DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                @Override
                public final void onCancel(DialogInterface dialog) {
                    pendingType = -1;
                    pendingItemIndex = -1;
                }
            };
            showConfirmDialog(getString(R.string.file_save_permission_request), okClickListener, cancelListener);
        } else {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
        }
    }

    /**
     * File name the manager loads from and saves to. The same name goes with load, expand and save
     * requests.
     */
    private static final String PLAYLIST_FILE_NAME = "Audio277458_playlist.json";
    /**
     * 86,400,000 ms is 24 hours. It is passed as the maximum age of the saved playlist file when
     * loading.
     */
    private static final long PLAYLIST_MAX_AGE_MILLISECS = 86400000L;
    private Playlist playlist;

    /**
     * Asks the manager service to load the saved file. No result is returned here; it arrives
     * later as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast handled by
     * PlaylistManagerReceiver.
     */
    private void loadPlaylist(long maxAgeInMilliseconds) {
        Intent intent = new Intent("com.mivorio.dev702818.app762183.Audio277458.PlaylistManager.action.LOAD", null, this, Audio277458_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev702818.app762183.PlaylistManager.extra.FILENAME", PLAYLIST_FILE_NAME);
        intent.putExtra("com.mivorio.dev702818.app762183.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeInMilliseconds);
        startService(intent);
    }

    /**
     * These views are found lazily by the setter helpers. onStop nulls seekBar and trackTitleView
     * so they are looked up again after a restart, and playTrack nulls trackTitleView so
     * updateSeekBar refreshes the title.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * statusText is updated even when the view cannot be found, so saved state and the receiver's
     * comparisons still see the latest title.
     */
    private void setTrackTitle(String title) {
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    private void setTotalTime(String totalTime) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(totalTime);
        }
    }

    private void setCurrentTime(String currentTime) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(currentTime);
        }
    }

    /**
     * Pause is shown only when playing is true and the service is on this playlist; otherwise play
     * is shown. Example: playing=true while the service plays another playlist gives the play
     * button, because this screen is not the one playing.
     */
    private void updatePlayPauseButtons(boolean playing) {
        boolean displayPlay = (playing && isPlayingCurrentPlaylist());
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (displayPlay) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (displayPlay) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * This named preferences file holds the shuffle and repeat modes. The list position and track
     * index go to the activity's own getPreferences file instead.
     */
    private static final String ACTIVITY_PREFERENCES = "com.mivorio.dev702818.app762183.AudioActivity";
    private static final String PLAYLIST_MODE = "PLAYLIST_MODE";
    private static final String REPEAT_MODE = "REPEAT_MODE";

    /**
     * True only when a service is bound, a local playlist exists, and Playlist.isSame matches it
     * to the service's playlist. Most UI syncing is gated on this.
     */
    private boolean isPlayingCurrentPlaylist() {
        boolean result = false;
        if ((audioService != null) && (playlist != null)) {
            if (playlist.isSame(audioService.getPlaylist())) {
                result = true;
            }
        }
        return result;
    }

    /**
     * Hands a new local playlist to the service without losing its place. The comparison uses the
     * playlist field, which callers have already set to newPlaylist. A service playlist that
     * matches needs only its playback state copied. One that differs and is not the same playlist
     * is left alone, and the method returns. When the service has no playlist, newPlaylist is
     * installed directly.
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        if ((audioService != null) && (newPlaylist != null)) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.logState();
                if (!servicePlaylist.matches(playlist)) {
                    if (!servicePlaylist.isSame(newPlaylist)) {
                        return;
                    }
                    // The service's index is kept if it still points at the service's current
                    // item. Otherwise that item is searched for in the new list, first as an item
                    // and then by URI. Example: the service is at index 3 playing item X, and X
                    // sits at 5 in the new list, so the new list's current index becomes 5.
                    int index = servicePlaylist.getCurrentIndex();
                    if ((index == -1) || (!AudioItem.isSame(servicePlaylist.getItem(index), audioService.getCurrentItem()))) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    // An index of -1 or one out of range leaves the new list's current index
                    // untouched.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The playback state is copied, so the new instance reports what the service is
                // actually doing.
                newPlaylist.playbackState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.startPosition = 0;
        }
    }

    /**
     * The preference default is OFF, and valueOf never returns null, so the fallbacks run only
     * when getSharedPreferences returns null. A stored string that names no RepeatMode makes
     * valueOf throw.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode playQueueRepeatMode = null;
        SharedPreferences preferences = getSharedPreferences(ACTIVITY_PREFERENCES, MODE_PRIVATE);
        if (preferences != null) {
            String savedMode = preferences.getString(REPEAT_MODE, Playlist.RepeatMode.OFF.name());
            playQueueRepeatMode = Playlist.RepeatMode.valueOf(savedMode);
        }
        if (playQueueRepeatMode == null) {
            if (playlist != null) {
                playQueueRepeatMode = playlist.repeatMode;
            } else if (audioService != null) {
                playQueueRepeatMode = audioService.getRepeatMode();
            } else {
                playQueueRepeatMode = Playlist.RepeatMode.OFF;
            }
        }
        return playQueueRepeatMode;
    }

    /**
     * Same scheme as getRepeatMode, with SEQUENTIAL as the default. The fallbacks are reached only
     * when no preferences object is returned.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode playQueueShuffleMode = null;
        SharedPreferences preferences = getSharedPreferences(ACTIVITY_PREFERENCES, MODE_PRIVATE);
        if (preferences != null) {
            String savedMode = preferences.getString(PLAYLIST_MODE, Playlist.ShuffleMode.SEQUENTIAL.name());
            playQueueShuffleMode = Playlist.ShuffleMode.valueOf(savedMode);
        }
        if (playQueueShuffleMode == null) {
            if (playlist != null) {
                playQueueShuffleMode = playlist.shuffleMode;
            } else if (audioService != null) {
                playQueueShuffleMode = audioService.getShuffleMode();
            } else {
                playQueueShuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return playQueueShuffleMode;
    }

    /**
     * Applies the mode to the local playlist, shuffling it for SHUFFLE, then to the service's
     * playlist. The service list is shuffled only when there is no local list or hasSameOrder
     * reports a different order, so a list that already follows the local order is not reshuffled.
     * The mode is persisted with commit, which writes synchronously. Menu callers pass a null
     * message, so no toast appears.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        if (audioService != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                servicePlaylist.shuffleMode = shuffleMode;
                if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                    if ((playlist == null) || (!servicePlaylist.hasSameOrder(playlist))) {
                        servicePlaylist.shuffle();
                    }
                }
            }
        }
        updateShuffleIcon(shuffleMode);
        SharedPreferences preferences = getSharedPreferences(ACTIVITY_PREFERENCES, MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString(PLAYLIST_MODE, shuffleMode.name());
                editor.commit();
            }
        }
        if ((message != null) && (message.length() > 0)) {
            showToast(message);
        }
    }

    /**
     * The service gets the mode through setRepeatMode, and the local playlist gets it directly.
     * The preference write makes getRepeatMode return it from now on.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        updateRepeatIcon(repeatMode);
        SharedPreferences preferences = getSharedPreferences(ACTIVITY_PREFERENCES, MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString(REPEAT_MODE, repeatMode.name());
                editor.commit();
            }
        }
        if ((message != null) && (message.length() > 0)) {
            showToast(message);
        }
    }

    /**
     * One click listener serves both buttons and tells them apart by its which argument. Back or
     * touch-outside goes to cancelListener instead.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener) {
        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
        android.support.v7.app.AlertDialog dlg = builder.setMessage(message)
                .setPositiveButton(android.R.string.ok, clickListener)
                .setNegativeButton(android.R.string.cancel, clickListener)
                .setOnCancelListener(cancelListener)
                .create();
        dlg.show();
    }

    /**
     * Stores the request, then asks the user before opening the system write-settings screen for
     * this package. The answer comes back in onActivityResult, which continues to the
     * storage-permission check with the stored values. Declining or cancelling clears them.
     */
    private void requestWriteSettingsPermission(int requestCode, int itemIndex) {
        pendingType = requestCode;
        pendingItemIndex = itemIndex;
        DialogInterface.OnClickListener okClickListener = new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialogInterface, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        // The package in this URI is written out in full and must match the
                        // application's package for the settings screen to target it.
                        intent.setData(Uri.parse("package:com.mivorio.dev702818.app762183"));
                        startActivityForResult(intent, WRITE_SETTINGS_PERMISSION_REQUEST_CODE);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingType = -1;
                        pendingItemIndex = -1;
                        break;
                }
            }
        };
        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
                pendingType = -1;
                pendingItemIndex = -1;
            }
        };
        showConfirmDialog(getString(R.string.write_settings_permission_request), okClickListener, cancelListener);
    }

    /**
     * Tints for the controls. These starting values are replaced when applyToolbarColor runs in
     * onCreate, and again when a toolbar swatch arrives.
     */
    private int activeColor = -536870913;
    private int inactiveColor = -536870913;

    /**
     * SEQUENTIAL and unknown values restore the shuffle drawable with the inactive tint. SHUFFLE
     * only changes the tint to active and keeps the current drawable.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode) {
        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            switch (shuffleMode) {
                case SEQUENTIAL:
                    shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    shuffleButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * ONE_TRACK swaps in the repeat-one drawable. OFF and ALL_TRACKS share the plain repeat
     * drawable and differ only in tint.
     */
    private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
        ImageView repeatButton = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            switch (repeatMode) {
                case OFF:
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatButton.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    repeatButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Puts a playlist carrying the name, modes and owner, built without adding tracks, into the
     * manager's static slot before starting it. The intent passes the resource IDs of the four
     * parallel track arrays and asks the manager to save after expanding. The result comes back as
     * PLAYLIST_EXPANDED or ERROR. The spinner starts now, or is deferred until the menu exists.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.mivorio.dev702818.app762183.Audio277458.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio277458_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.name = "Audio277458/playlist_762183_702818_277458";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.ownerClassName = getClass().getName();
        Audio277458_PlaylistManager.setCurrentPlaylist(expander.build());
        intent.putExtra("com.mivorio.dev702818.app762183.PlaylistManager.extra.FILES_RES_ID", R.array.Audio277458_track_files);
        intent.putExtra("com.mivorio.dev702818.app762183.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio277458_track_titles);
        intent.putExtra("com.mivorio.dev702818.app762183.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio277458_track_descriptions);
        intent.putExtra("com.mivorio.dev702818.app762183.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio277458_track_types);
        intent.putExtra("com.mivorio.dev702818.app762183.PlaylistManager.extra.FILENAME", PLAYLIST_FILE_NAME);
        intent.putExtra("com.mivorio.dev702818.app762183.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshAnimation();
    }

    /**
     * The playlist travels through the manager's static setter, not the intent, so it must be set
     * before the service starts.
     */
    private void savePlaylistFile() {
        Intent intent = new Intent("com.mivorio.dev702818.app762183.Audio277458.PlaylistManager.action.SAVE", null, this, Audio277458_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev702818.app762183.PlaylistManager.extra.FILENAME", PLAYLIST_FILE_NAME);
        Audio277458_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * serviceBound is set once the connection arrives. bindRequested is set from the bindService
     * call until onStop. onStart binds only when both are false, and onStop unbinds when either is
     * true, so a pending bind is also released.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;

    /**
     * On connect, the service instance is taken from the binder's serviceRef and the controls are
     * refreshed. An empty service receives the local playlist without auto-play. A service already
     * holding the same playlist is adopted, so the activity and service share one instance. A
     * service holding a different playlist is left alone. The icons are then redrawn from the
     * stored modes.
     */
    private ServiceConnection playbackConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            audioService = (AudioService) binder.serviceRef.get();
            serviceBound = true;
            updateSeekBar();
            if (audioService.getState() == AudioService.PlaybackState.Paused) {
                if (blinkHelper != null) {
                    blinkHelper.start();
                }
            }
            if (playlist != null) {
                if (audioService != null) {
                    Playlist servicePlaylist = audioService.getPlaylist();
                    if ((servicePlaylist == null) || (servicePlaylist.size() == 0)) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                        audioService.setPlayWhenReady(false);
                    } else {
                        if (playlist.isSame(servicePlaylist)) {
                            // From here on, changes to playlist such as setCurrentIndex or shuffle
                            // act on the very object the service plays. The adapter is switched to
                            // it as well.
                            playlist = servicePlaylist;
                            audioService.startPosition = 0;
                            audioService.setPlayWhenReady(false);
                            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.setPlaylist(servicePlaylist);
                            }
                        }
                    }
                }
            }
            updateShuffleIcon(getShuffleMode());
            updateRepeatIcon(getRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            serviceBound = false;
        }
    };

    /**
     * Each tick flips the current-time label between visible and invisible. Callers that stop the
     * blink set the label visible themselves, because the final tick may have hidden it.
     */
    private BlinkHelper blinkHelper = new BlinkHelper(new Runnable() {
        @Override
        public final void run() {
            if (currentTimeView != null) {
                if (blinkOn) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkOn = !blinkOn;
            }
        }
    });

    /**
     * Moves the local cursor, then plays only when the adapter yields an item and a service is
     * bound. The whole playlist is sent with the index in the play intent. If no service is bound,
     * only the local index changes.
     */
    private void playTrack(int position) {
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = null;
        if (adapter != null) {
            item = (AudioItem) adapter.getItem(position);
        }
        if (item != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.startPosition = 0;
                audioService.setPlayWhenReady(false);
                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("com.mivorio.dev702818.app762183.extra.TRACK_INDEX", position);
                startService(intent);
                // Clearing the cached title view makes updateSeekBar fetch the title from the
                // service again, since it sets the title only when this cache is null.
                trackTitleView = null;
                if (!serviceBound) {
                    bindRequested = true;
                    // If not yet bound, the same play intent is used to bind, and
                    // onServiceConnected refreshes the controls. Otherwise they are refreshed at
                    // once.
                    bindService(intent, playbackConnection, BIND_AUTO_CREATE);
                } else {
                    updateSeekBar();
                }
            }
        }
    }

    /**
     * The adapter is created once and afterwards only given the new playlist. The scroll position
     * saved by savePreferences is then restored, and it defaults to the top.
     */
    private void refreshList() {
        if (recyclerView != null) {
            if (recyclerView.getAdapter() == null) {
                recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio277458));
            } else {
                PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                }
            }
            SharedPreferences preferences = getPreferences(MODE_PRIVATE);
            if (preferences != null) {
                int listIndex = preferences.getInt(LIST_INDEX, 0);
                if (layoutManager != null) {
                    layoutManager.scrollToPosition(listIndex);
                }
            }
        }
    }

    private boolean blinkOn = false;

    /**
     * Polls the service once a second while it reports playing, by re-posting itself on the seek
     * bar. It stops rescheduling once playback stops or the service or seek bar is gone. A
     * position of -1 shows 0:00.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormat.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTime("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    /**
     * A Handler created with no Looper argument uses the creating thread's Looper, which is the
     * main thread here, so showTrackInfo and the fetch fallbacks post UI work to it.
     */
    private final Handler handler = new Handler();

    /**
     * A single Toast is reused, so a quick series of messages replaces the visible text instead of
     * queuing several toasts.
     */
    private void showToast(String message) {
        if ((message != null) && (message.length() > 0)) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    private Toast toast = null;

    /**
     * Context-menu group IDs select the action, while the item ID carries the adapter position.
     * Groups not handled in onContextItemSelected fall through to the superclass.
     */
    private static final int MENU_GROUP_RINGTONE = 1;
    private static final int MENU_GROUP_NOTIFICATION = 2;
    private static final int MENU_GROUP_ALARM = 3;
    private static final int MENU_GROUP_SHARE = 4;
    private static final int MENU_GROUP_TRACK_INFO = 6;
    private static final int MENU_GROUP_TRACK_OPTIONS = 11;
    private static final int MENU_GROUP_TRACK_DOWNLOAD = 12;
    private static final int MENU_GROUP_TRACK_CANCEL_DOWNLOAD = 13;
    private static final int MENU_GROUP_PAUSE = 16;
    private static final int MENU_GROUP_STOP = 17;
    private static final int MENU_GROUP_RESTART = 18;
    private static final int MENU_GROUP_TRACK_DELETE = 19;

    /**
     * These flags gate both adding the context-menu entries and acting on them. Sharing from the
     * options menu depends on showShareAction instead.
     */
    private boolean allowRingtone = true;
    private boolean allowNotification = true;
    private boolean allowAlarm = true;
    private boolean allowShare = true;
    private boolean showShareAction = true;

    /**
     * Only the write-settings round trip is handled here. The actual permission is re-checked
     * rather than trusting resultCode. If it was granted with a request pending, the flow
     * continues to the storage check; otherwise the request is dropped. super is called for every
     * code.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case WRITE_SETTINGS_PERMISSION_REQUEST_CODE:
                if (canWriteSettings()) {
                    if ((pendingType != -1) && (pendingItemIndex != -1)) {
                        checkStoragePermission(pendingType, pendingItemIndex);
                    }
                } else {
                    pendingType = -1;
                    pendingItemIndex = -1;
                }
                break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public final void onItemClick(int adapterPosition) {
        if (adapterPosition >= 0) {
            playTrack(adapterPosition);
        }
    }

    @Override
    public final void onCreateContextMenu(ContextMenu menu, int adapterPosition) {
        if (playlist != null) {
            if (playlist.isValidIndex(adapterPosition)) {
                AudioItem item = playlist.getItem(adapterPosition);
                if (item != null) {
                    menu.setHeaderTitle(item.title);
                    menu.add(MENU_GROUP_TRACK_INFO, adapterPosition, Menu.NONE, R.string.audio_context_menu_track_info);
                } else {
                    menu.setHeaderTitle(R.string.audio_context_menu_title);
                }
                // The ringtone entry is offered only on devices with telephony, matching the check
                // setRingtone repeats.
                if (allowRingtone && isCellCapable()) {
                    menu.add(MENU_GROUP_RINGTONE, adapterPosition, Menu.NONE, R.string.audio_context_menu_ringtone);
                }
                if (allowNotification) {
                    menu.add(MENU_GROUP_NOTIFICATION, adapterPosition, Menu.NONE, R.string.audio_context_menu_notification_sound);
                }
                if (allowAlarm) {
                    menu.add(MENU_GROUP_ALARM, adapterPosition, Menu.NONE, R.string.audio_context_menu_alarm_sound);
                }
                if (allowShare) {
                    menu.add(MENU_GROUP_SHARE, adapterPosition, Menu.NONE, R.string.audio_context_menu_share);
                }
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio277458_activity_title);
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
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        // Delegates to the shared ThemeHelper with the "material" key.
        return themeHelper.isParentReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    intent.putExtra("com.mivorio.dev702818.app762183.extra.TRACK_INDEX", (playlist != null ? playlist.getCurrentIndex() : 0));
                    intent.putExtra("com.mivorio.dev702818.app762183.extra.PLAYER_TYPE", 0);
                    startService(intent);
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.prev) {
                if (isPlayingCurrentPlaylist()) {
                    // isPlayingCurrentPlaylist has already confirmed audioService is non-null, so
                    // it can be dereferenced here.
                    Intent intent = new Intent(audioService.getRewindAction(), null, this, audioService.getClass());
                    startService(intent);
                } else {
                    if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.next) {
                if (isPlayingCurrentPlaylist()) {
                    Intent intent = new Intent(audioService.getSkipAction(), null, this, audioService.getClass());
                    startService(intent);
                } else {
                    if (playlist != null) {
                        // MANUAL tells the playlist this advance came from the user rather than a
                        // track ending.
                        playlist.next(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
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
                Playlist.RepeatMode repeatMode = getRepeatMode();
                switch (repeatMode) {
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
        boolean result = true;
        int pos = item.getItemId();
        if (pos != -1) {
            switch (item.getGroupId()) {
                case MENU_GROUP_RINGTONE:
                    if (allowRingtone) {
                        if (canWriteSettings()) {
                            checkStoragePermission(PERMISSION_REQUEST_CODE_WRITE_EXTERNAL_STORAGE, pos);
                        } else {
                            requestWriteSettingsPermission(PERMISSION_REQUEST_CODE_WRITE_EXTERNAL_STORAGE, pos);
                        }
                    }
                    break;
                case MENU_GROUP_NOTIFICATION:
                    if (allowNotification) {
                        if (canWriteSettings()) {
                            checkStoragePermission(PERMISSION_REQUEST_CODE_WRITE_EXTERNAL_STORAGE_FOR_NOTIFICATION_SOUND, pos);
                        } else {
                            requestWriteSettingsPermission(PERMISSION_REQUEST_CODE_WRITE_EXTERNAL_STORAGE_FOR_NOTIFICATION_SOUND, pos);
                        }
                    }
                    break;
                case MENU_GROUP_ALARM:
                    if (allowAlarm) {
                        if (canWriteSettings()) {
                            checkStoragePermission(PERMISSION_REQUEST_CODE_WRITE_EXTERNAL_STORAGE_FOR_ALARM_SOUND, pos);
                        } else {
                            requestWriteSettingsPermission(PERMISSION_REQUEST_CODE_WRITE_EXTERNAL_STORAGE_FOR_ALARM_SOUND, pos);
                        }
                    }
                    break;
                case MENU_GROUP_SHARE:
                    if (allowShare) {
                        Intent intent = null;
                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(pos);
                            if (audioItem != null) {
                                // An item with no usable title or URI gives empty text, so the
                                // share falls back to "listening to" plus the app name.
                                String nowPlaying = formatNowPlaying(audioItem);
                                if (nowPlaying.length() == 0) {
                                    nowPlaying = getString(R.string.listening_to, AppUtils.getAppName(this, accentColor));
                                }
                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (intent != null) {
                            startActivity(intent);
                        }
                    }
                    break;
                case MENU_GROUP_TRACK_INFO:
                    if (playlist != null) {
                        AudioItem trackItem = playlist.getItem(pos);
                        if (trackItem != null) {
                            // Only the request is recorded here. Showing the progress dialog
                            // triggers onPrepareDialog, which starts the fetch for trackInfoItem.
                            trackInfoItem = trackItem;
                            showDialog(GETTING_TRACK_INFO_DIALOG_ID);
                        }
                    }
                    break;
                default:
                    result = super.onContextItemSelected(item);
                    break;
            }
        } else {
            result = super.onContextItemSelected(item);
        }
        return result;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // super.onCreate runs first so the base class can set up the layout and toolbar before
        // views are looked up.
        super.onCreate(savedInstanceState);
        setToolbarTitle(R.string.Audio277458_activity_title);
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // NO_ID leaves the inflated root with the ID from its own layout, which
            // onToolbarSwatchReady later looks up to colour the controls.
            stub.setInflatedId(View.NO_ID);
            View inflated = stub.inflate();
            if (inflated == null) {
                stub.setVisibility(View.GONE);
            }
        }
        // The play and pause buttons are cached for updatePlayPauseButtons. Prev, next, shuffle
        // and repeat are only wired to onClick.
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
        ImageButton imageButton = (ImageButton) findViewById(R.id.prev);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }
        imageButton = (ImageButton) findViewById(R.id.next);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }
        imageButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }
        imageButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }
        // recyclerView is assumed present. The receivers, playTrack and onServiceConnected call
        // getAdapter on it without a null check.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        // The theme accent is used only while the value is still unset.
        if (accentColor == -1) {
            accentColor = AppUtils.getDefaultThemeColor(this);
        }
        boolean gettingTrackInfo = false;
        // These keys must match those written in onSaveInstanceState, including the "LastBad7Html"
        // spelling. A saved trackInfoItem marks a fetch that was in progress when the activity was
        // destroyed.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            trackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (trackInfoItem != null) {
                gettingTrackInfo = true;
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
        // Starts a new load only when the manager is idle. An expandable playlist is loaded from
        // the saved file, with a zero max age when the info dialog or a fetch is being restored. A
        // non-expandable one is built here from the four resource arrays, with the stored modes,
        // and shown at once.
        if (!Audio277458_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio277458_track_types, R.array.Audio277458_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                long maxAgeInMilliseconds = PLAYLIST_MAX_AGE_MILLISECS;
                if (showingTrackInfo || gettingTrackInfo) {
                    maxAgeInMilliseconds = 0;
                }
                loadPlaylist(maxAgeInMilliseconds);
            } else {
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.name = "Audio277458/playlist_762183_702818_277458";
                Playlist.PlaylistExpander resourceExpander = expander.addTracks(this, R.array.Audio277458_track_files, R.array.Audio277458_track_titles,
                        R.array.Audio277458_track_descriptions, R.array.Audio277458_track_types);
                resourceExpander.source = Playlist.PlaylistSource.AUTOMATIC;
                resourceExpander.shuffleMode = getShuffleMode();
                resourceExpander.repeatMode = getRepeatMode();
                resourceExpander.ownerClassName = getClass().getName();
                playlist = resourceExpander.build();
                refreshList();
            }
        } else {
            // When the manager is already busy, no new request is sent, and the playlist arrives
            // through PlaylistManagerReceiver. On a fresh start the flags are recomputed; a
            // restored state already carries them. The spinner resumes only for an expansion.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio277458_track_types, R.array.Audio277458_track_files);
                needRefreshAction = playlistExpandable;
            }
            if (Audio277458_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }
        // Hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdHelper.setupAds(this, adLayout);
        // -1 asks applyToolbarColor to take colours from the toolbar theme until
        // onToolbarSwatchReady supplies a vibrant colour.
        applyToolbarColor(-1);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case TRACK_INFO_DIALOG_ID:
                LayoutInflater inflater = LayoutInflater.from(this);
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
                dialog = builder.setCancelable(true)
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
            case GETTING_TRACK_INFO_DIALOG_ID:
                // Cancelling cancels the running task and removes the dialog. If no task is set,
                // cancelling does nothing beyond closing the dialog.
                dialog = new ProgressDialog(this);
                ((ProgressDialog) dialog).setMessage(getString(R.string.getting_track_info));
                ((ProgressDialog) dialog).setIndeterminate(true);
                ((ProgressDialog) dialog).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        if (metadataTask != null) {
                            metadataTask.cancel(true);
                            metadataTask = null;
                            trackInfoItem = null;
                            removeDialog(GETTING_TRACK_INFO_DIALOG_ID);
                        }
                    }
                });
                break;
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if (showShareAction) {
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
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                startRefreshAnimation();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (metadataTask != null) {
            metadataTask.cancel(true);
            metadataTask = null;
        }
        trackInfoItem = null;
        audioService = null;
    }

    /**
     * Builds "title (album, year, artist)" from whichever of those parts are non-empty, and
     * appends the URI for web links. An item without a title uses its URI alone. Example: title
     * "Song", no album, year "1999", artist "Band" gives "Song (1999, Band)" inside the
     * listening_to string. A null item, or an empty result, returns "".
     */
    private String formatNowPlaying(AudioItem item) {
        String title = "";
        if (item != null) {
            title = item.title;
            if ((title != null) && (title.length() > 0)) {
                String album = item.album;
                String year = item.year;
                String artist = item.artist;
                boolean hasAlbum = ((album != null) && (album.length() > 0));
                boolean hasYear = ((year != null) && (year.length() > 0));
                boolean hasArtist = ((artist != null) && (artist.length() > 0));
                if (hasAlbum || hasYear || hasArtist) {
                    title += " (";
                    if (hasAlbum) {
                        title += album;
                        if (hasYear) {
                            title += ", " + year;
                        }
                        if (hasArtist) {
                            title += ", " + artist;
                        }
                    } else if (hasYear) {
                        title += year;
                        if (hasArtist) {
                            title += ", " + artist;
                        }
                    } else if (hasArtist) {
                        title += artist;
                    }
                    title += ")";
                }
                if (item.isWebLink()) {
                    if (title.length() > 0) {
                        title += " ";
                    }
                    title += item.uri;
                }
            } else {
                String websiteAddress = item.uri;
                if ((websiteAddress != null) && (websiteAddress.length() > 0)) {
                    title = item.uri;
                } else {
                    title = "";
                }
            }
        }
        return title.length() == 0 ? "" : getString(R.string.listening_to, title);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = false;
        int id = item.getItemId();
        if (id == R.id.refresh) {
            savePreferences();
            expandPlaylist();
            result = true;
        } else if (id == R.id.goto_current_track) {
            // This item always shows the no-current-track toast and does not scroll the list.
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            result = true;
        } else if (id == R.id.shuffle_mode_on) {
            setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
        } else if (id == R.id.shuffle_mode_off) {
            setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
        } else if (id == R.id.repeat_mode_off) {
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.OFF, null);
                result = true;
            }
        } else if (id == R.id.repeat_mode_single) {
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                result = true;
            }
        } else if (id == R.id.repeat_mode_all) {
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                result = true;
            }
        } else if (id == R.id.stop) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(intent);
            }
            result = true;
        } else if (id == R.id.share) {
            // Prefers the service's now-playing text when it has a track, and appends the URI for
            // web links. Without a service track, the local current item is formatted instead. If
            // both give nothing, the text falls back to "listening to" plus the app name.
            String title = "";
            if ((audioService != null) && (audioService.hasTrack())) {
                String nowPlaying = audioService.getNowPlayingText();
                if ((nowPlaying != null) && (nowPlaying.length() > 0) && (!nowPlaying.equals(getString(R.string.no_track)))) {
                    title = getString(R.string.listening_to, nowPlaying);
                }
                AudioItem audioItem = audioService.getCurrentItem();
                if (audioItem != null) {
                    if (audioItem.isWebLink()) {
                        if (title.length() > 0) {
                            title += " ";
                        }
                        title += audioItem.uri;
                    }
                }
            } else if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
                title = formatNowPlaying(playlist.getCurrentItem());
            }
            if (title.length() == 0) {
                title = getString(R.string.listening_to, AppUtils.getAppName(this, accentColor));
            }
            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.setType("text/plain");
            intent.putExtra(Intent.EXTRA_TEXT, title);
            startActivity(intent);
            result = true;
        }
        return result || super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause() {
        super.onPause();
        savePreferences();
    }

    /**
     * Shows a section of the info dialog with its value, or hides its heading, divider and text
     * when the value is null or empty. Returns whether it is shown.
     */
    private boolean showSection(int headingId, int lineId, int textId, String value) {
        boolean shown = (value != null) && (value.length() > 0);
        int visibility = shown ? View.VISIBLE : View.GONE;
        View heading = trackInfoView.findViewById(headingId);
        if (heading != null) {
            heading.setVisibility(visibility);
        }
        View line = trackInfoView.findViewById(lineId);
        if (line != null) {
            line.setVisibility(visibility);
        }
        TextView infoText = (TextView) trackInfoView.findViewById(textId);
        if (infoText != null) {
            if (shown) {
                infoText.setText(value);
            }
            infoText.setVisibility(visibility);
        }
        // Returns false when the text view is missing even if there is a value, so the caller does
        // not schedule a scroll for absent text.
        return shown && (infoText != null);
    }

    @Override
    protected void onPrepareDialog(int id, final Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == TRACK_INFO_DIALOG_ID) {
            if (showingTrackInfo) {
                if (trackInfoView != null) {
                    TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (titleText != null) {
                        if ((trackInfoTitle == null) || (trackInfoTitle.length() == 0)) {
                            titleText.setText(getString(R.string.track_has_no_title));
                        } else {
                            titleText.setText(trackInfoTitle);
                        }
                    }
                    showSection(R.id.artist_heading, R.id.artist_line, R.id.artist_text, trackInfoArtist);
                    showSection(R.id.album_heading, R.id.album_line, R.id.album_text, trackInfoAlbum);
                    showSection(R.id.year_heading, R.id.year_line, R.id.year_text, trackInfoYear);
                    showSection(R.id.shoutcast_heading, R.id.shoutcast_line, R.id.shoutcast_text, trackInfoShoutcast);
                    if (showSection(R.id.description_heading, R.id.description_line, R.id.description_text, trackInfoDescription)) {
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // The scroll is posted so it runs after the dialog has laid out its
                            // content; before layout, scrollTo has nothing to scroll.
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                }
            }
        } else if (id == GETTING_TRACK_INFO_DIALOG_ID) {
            final AudioItem item = trackInfoItem;
            if (item != null) {
                // Live streams use MetadataFetchTask unless their URI equals lastBadHtml, in which
                // case an empty result is shown at once. Packaged assets read metadata from an
                // asset file descriptor, and anything else goes through StreamInfoTask.
                if (item.type.isLiveStream()) {
                    if (isNewHtml(item.uri)) {
                        trackInfoItem = item;
                        MetadataFetchTask.LoadListener listener = new Audio277458_TrackLoadCallback(this, item);
                        MetadataFetchTask fetchTask = new MetadataFetchTask(listener);
                        metadataTask = fetchTask;
                        fetchTask.execute(new String[]{item.uri});
                    } else {
                        showTrackInfo(item, LoadedTrack.empty());
                    }
                } else {
                    trackInfoItem = item;
                    MetadataCallback listener = new Audio277458_TrackInfoCallback(this, item);
                    if (item.isAsset()) {
                        AssetMetadataTask assetTask = new AssetMetadataTask(listener);
                        metadataTask = assetTask;
                        try {
                            String playlistFolder = playlist.folder;
                            // The asset path is the playlist folder joined with the URI. Example:
                            // folder "music" and URI "a.mp3" give "music/a.mp3", and a null or
                            // empty folder leaves "a.mp3". playlist is dereferenced without a null
                            // check.
                            String assetPath = ((playlistFolder != null) && (!"".equals(playlistFolder)))
                                    ? playlistFolder + "/" + item.uri
                                    : item.uri;
                            assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(assetPath)});
                        } catch (IOException ioe) {
                            ioe.printStackTrace();
                            if (handler != null) {
                                handler.post(new Audio277458_ShowTrackInfoTask(this, item));
                            }
                        }
                    } else {
                        StreamInfoTask downloadTask = new StreamInfoTask(listener);
                        metadataTask = downloadTask;
                        downloadTask.execute(new String[]{item.uri});
                    }
                }
            } else if (handler != null) {
                handler.post(new Audio277458_TrackInfoErrorTask(this));
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            SubMenu submenu = item.getSubMenu();
            if (submenu != null) {
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                int checkedItemId = (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL)
                        ? R.id.shuffle_mode_off
                        : R.id.shuffle_mode_on;
                MenuItem menuItem = submenu.findItem(checkedItemId);
                if (menuItem != null) {
                    menuItem.setChecked(true);
                }
            }
        }
        item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            SubMenu submenu = item.getSubMenu();
            if (submenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int checkedItemId = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case OFF:
                        checkedItemId = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        checkedItemId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        checkedItemId = R.id.repeat_mode_all;
                        break;
                }
                MenuItem menuItem = submenu.findItem(checkedItemId);
                if (menuItem != null) {
                    menuItem.setChecked(true);
                }
            }
        }
        boolean result = super.onPrepareOptionsMenu(menu);
        return result;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case PERMISSION_REQUEST_CODE_WRITE_EXTERNAL_STORAGE:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setRingtone(pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case PERMISSION_REQUEST_CODE_WRITE_EXTERNAL_STORAGE_FOR_NOTIFICATION_SOUND:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setRingtone(pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case PERMISSION_REQUEST_CODE_WRITE_EXTERNAL_STORAGE_FOR_ALARM_SOUND:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setRingtone(pendingItemIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
        pendingType = -1;
        pendingItemIndex = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdHelper.refresh();
            PlaylistStatus playlistStatus = Audio277458_PlaylistManager.readStatus(this);
            if (playlistStatus == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (playlistStatus == PlaylistStatus.SAVED) {
                loadPlaylist(PLAYLIST_MAX_AGE_MILLISECS);
            }
        }
    }

    /**
     * The checks run in order: external storage mounted, playlist present, valid index, not a live
     * stream, and for ringtones a phone-capable device. Each failure shows its own toast. Example:
     * a position of -1 fails isValidIndex and gives the could-not-get-item toast. On success the
     * item, the playlist folder and the type are sent to SetRingtoneService.
     */
    private void setRingtone(int position, int rtType) {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                AudioItem audio = null;
                boolean hasAudio = playlist.isValidIndex(position);
                if (hasAudio) {
                    audio = playlist.getItem(position);
                }
                if (audio != null) {
                    if (audio.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(rtType)), Toast.LENGTH_LONG).show();
                    } else if (!isCellCapable() && (rtType == RingtoneManager.TYPE_RINGTONE)) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    } else {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.mivorio.dev702818.app762183.SetRingtoneService.AUDIO_ITEM", audio);
                        intent.putExtra("com.mivorio.dev702818.app762183.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.mivorio.dev702818.app762183.SetRingtoneService.RINGTONE_TYPE", rtType);
                        startService(intent);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(rtType)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Before API 23 (M), settings access is granted at install time, so the method returns true;
     * from M on it asks Settings.System.canWrite.
     */
    private boolean canWriteSettings() {
        boolean result = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            result = Settings.System.canWrite(this);
        }
        return result;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (trackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", trackInfoItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo) {
            if (trackInfoView != null) {
                View view = trackInfoView.findViewById(R.id.scrollview);
                if (view != null) {
                    trackInfoScrollY = view.getScrollY();
                    outState.putInt("TrackInfoScrollY", trackInfoScrollY);
                }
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
        if ((!serviceBound) && (!bindRequested)) {
            bindRequested = true;
            Intent intent = new Intent("com.mivorio.dev702818.app762183.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.mivorio.dev702818.app762183.extra.PLAYER_TYPE", 0);
            bindService(intent, playbackConnection, BIND_AUTO_CREATE);
        }
        if (audioServiceReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev702818.app762183.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.mivorio.dev702818.app762183.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.mivorio.dev702818.app762183.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.mivorio.dev702818.app762183.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.mivorio.dev702818.app762183.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                registerReceiver(audioServiceReceiver, intentFilter);
            }
        }
        if (playlistManagerReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev702818.app762183.Audio277458.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.mivorio.dev702818.app762183.Audio277458.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.mivorio.dev702818.app762183.Audio277458.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.mivorio.dev702818.app762183.Audio277458.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.mivorio.dev702818.app762183.Audio277458.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                registerReceiver(playlistManagerReceiver, intentFilter);
            }
        }
        updateSeekBar();
    }

    @Override
    protected void onStop() {
        super.onStop();
        if (playlistExpandable && (!Audio277458_PlaylistManager.isSavingOrExpanding(this))) {
            savePlaylistFile();
        }
        if (serviceBound || bindRequested) {
            unbindService(playbackConnection);
            serviceBound = false;
            bindRequested = false;
        }
        if (audioServiceReceiver != null) {
            unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (playlistManagerReceiver != null) {
            unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }
        trackTitleView = null;
        seekBar = null;
        stopRefreshAnimation();
    }

    /**
     * With the menu item present, its action view becomes the progress layout. Otherwise the
     * request is remembered in startProgressWhenReady, which onCreateOptionsMenu checks.
     */
    private void startRefreshAnimation() {
        boolean animationStarted = false;
        if (refreshMenuItem != null) {
            refreshMenuItem.setActionView(R.layout.refresh_progress);
            animationStarted = true;
            startProgressWhenReady = false;
        }
        if (!animationStarted) {
            startProgressWhenReady = true;
        }
    }

    private void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            refreshMenuItem.setActionView(null);
        }
        startProgressWhenReady = false;
    }

    private static final String LIST_INDEX = "listIndex";
    private static final String PLAYER_STATE = "playerState";
    private static final String CURRENT_TRACK_INDEX = "currentTrack";

    /**
     * Stores the first fully visible row, or 0 when none is fully visible, which refreshList
     * scrolls back to. When a playlist exists, its playback state and current index are stored
     * too. commit writes synchronously.
     */
    private void savePreferences() {
        if (layoutManager != null) {
            int firstVisiblePosition = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisiblePosition == RecyclerView.NO_POSITION) {
                firstVisiblePosition = 0;
            }
            SharedPreferences preferences = getPreferences(MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt(LIST_INDEX, firstVisiblePosition);
                    if (playlist != null) {
                        editor.putString(PLAYER_STATE, playlist.playbackState.name());
                        editor.putInt(CURRENT_TRACK_INDEX, playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * The seek bar is looked up on every call and enabled only while the service plays this
     * playlist. With a track loaded, the max is set to the duration, the title is refreshed if its
     * cache was cleared, and position and total time are shown, -1 showing 0:00. Polling starts if
     * playing. The listener sends user drags to seekTo only while this playlist plays, though the
     * time label follows the thumb either way.
     */
    private void updateSeekBar() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if ((audioService != null) && isPlayingCurrentPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());
                    if (trackTitleView == null) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int progress = audioService.getPosition();
                    if (progress != -1) {
                        seekBar.setProgress(progress);
                        setCurrentTime(TimeFormat.format(progress));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                    int duration = audioService.getDuration();
                    if (duration != -1) {
                        String totalTime = TimeFormat.format(duration);
                        setTotalTime(totalTime);
                    } else {
                        setTotalTime("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser) {
                            if (audioService != null) {
                                if (isPlayingCurrentPlaylist()) {
                                    audioService.seekTo(progress);
                                }
                                setCurrentTime(TimeFormat.format(progress));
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
                // audioService is known non-null in this branch, so the buttons follow its
                // isPlaying state.
                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
            }
        }
    }

    @Override
    protected void onToolbarSwatchReady(int toolbarColor, int vibrantColor) {
        if (toolbarColor != -1) {
            this.toolbarColor = toolbarColor;
            LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(this.toolbarColor);
            }
        }
        applyToolbarColor(vibrantColor);
    }

    /**
     * activeColor is the vibrant colour, or the toolbar theme's active colour when vibrantColor is
     * -1. inactiveColor is derived from the theme with activeColor as its base, or equals
     * activeColor when there is no toolbar_theme attribute. Transport buttons and text get the
     * active tint. Shuffle and repeat start inactive until their update methods re-tint them.
     */
    private void applyToolbarColor(int vibrantColor) {
        int baseId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (vibrantColor == -1) {
            if (baseId != 0) {
                activeColor = ThemeUtils.getActiveColor(ThemeUtils.getThemedContext(this, baseId));
            }
        } else {
            activeColor = vibrantColor;
        }
        inactiveColor = activeColor;
        if (baseId != 0) {
            inactiveColor = ThemeUtils.getInactiveColor(ThemeUtils.getThemedContext(this, baseId), activeColor);
        }
        ImageView imageView = (ImageView) findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(activeColor);
        }
        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(activeColor);
        }
        imageView = (ImageView) findViewById(R.id.prev);
        if (imageView != null) {
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.next);
        if (imageView != null) {
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (imageView != null) {
            imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        textView = (TextView) findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(activeColor);
        }
    }

    @Override
    protected void setContentView() {
        // Supplies audio_main as this activity's layout.
        setContentView(R.layout.audio_main);
    }

}
