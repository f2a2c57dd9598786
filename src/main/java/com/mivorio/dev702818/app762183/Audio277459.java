/*
 * An Android activity that lists a playlist's tracks in a RecyclerView and drives a separately
 * bound playback service with play, pause, stop, skip, seek, shuffle and repeat controls. The
 * playlist is either built at once from resource arrays or, when expandable, requested from a
 * playlist manager service whose LOAD, EXPAND and SAVE results come back as broadcasts; each
 * accepted result replaces the playlist field and is handed to the playback service through
 * syncServicePlaylist. State, position, now-playing text and error broadcasts from the playback
 * service update the seek bar, time labels, title and play/pause buttons. The playback binding and
 * all three receivers are set up in onStart and released in onStop. Context menu actions set
 * ringtones after write-settings and storage permission steps, share text, manage cached downloads
 * and fetch track details into a dialog.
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

public class Audio277459 extends MivorioActivity implements
        View.OnClickListener,
        PlaylistAdapter.ItemListener,
        PlaylistAdapter.MenuListener {

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Turns playback-service broadcasts into UI updates. Every broadcast is ignored unless the
     * service currently holds the same playlist this screen shows, so playback started from a
     * different playlist never moves this seek bar or title. onStart registers it for
     * STATE_CHANGED, NOW_PLAYING_TEXT_CHANGED, POSITION_CHANGED, TRACK_CHANGED and ERROR;
     * TRACK_CHANGED matches none of the branches below and so has no effect.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String intentAction = intent.getAction();
            if (isPlayingCurrentPlaylist()) {
                if ("com.mivorio.dev702818.app762183.broadcast.STATE_CHANGED".equals(intentAction)) {// player state has changed
                    String state = intent.getStringExtra("com.mivorio.dev702818.app762183.extra.STATE");
                    // Enum.valueOf throws if the extra holds a name that is not a PlaybackState
                    // constant, and a missing extra also throws, so the service must always send
                    // this extra with a valid name.
                    AudioService.PlaybackState playbackState = AudioService.PlaybackState.valueOf(state);
                    switch (playbackState) {
                        // A new track is loading: the title is refreshed from the service, the
                        // buttons switch to pause, the paused-state blinking ends and position and
                        // time restart at zero.
                        case Preparing:
                            if (audioService != null) {
                                setTrackTitle(audioService.getNowPlayingText());
                            }
                            updatePlayPauseButtons(true);
                            // Stopping the blinker can leave the label in its hidden phase, so
                            // visibility is forced back on afterwards; the same pair appears in
                            // the Playing and Stopped cases.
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
                            // updateSeekBar re-reads duration and position from the service and,
                            // because the service is now playing, restarts the once-a-second
                            // progressUpdater chain.
                            updateSeekBar();
                            updatePlayPauseButtons(true);
                            if ((blinkHelper != null) && (currentTimeView != null)) {
                                blinkHelper.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                            break;
                        case Paused:
                            // Paused keeps the seek bar where it is and only starts the blinker,
                            // which toggles the current time label until a Preparing, Playing or
                            // Stopped state arrives.
                            updatePlayPauseButtons(false);
                            if (blinkHelper != null) {
                                blinkHelper.start();
                            }
                            break;
                        case Stopped:
                            // onStop clears the seekBar field, so after a restart the reference
                            // may be missing and is looked up again before the reset.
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
                            // The title is cleared only when something other than the no-track
                            // message is showing, so that message survives a stop while a real
                            // track title is removed.
                            if ((statusText != null) && (!statusText.equals(getString(R.string.no_track)))) {
                                setTrackTitle("");
                            }
                            break;
                        default:
                            break;
                    }
                    // Rows are redrawn on every state change so per-track indicators follow the
                    // service; recyclerView is assigned in onCreate, before onStart registers this
                    // receiver.
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else if ("com.mivorio.dev702818.app762183.broadcast.POSITION_CHANGED".equals(intentAction)) {// player position has changed
                    if (seekBar != null) {
                        // A missing extra gives 0, which puts the bar at the start; the same value
                        // feeds TimeFormat.format, so it shares the units of getDuration, which
                        // sets the bar's maximum.
                        int position = intent.getIntExtra("com.mivorio.dev702818.app762183.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormat.format(position));
                    }
                } else if ("com.mivorio.dev702818.app762183.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(intentAction)) {// now playing text has changed
                    String text = intent.getStringExtra("com.mivorio.dev702818.app762183.extra.NOW_PLAYING_TEXT");
                    // A null or empty text shows the no-track message. Otherwise, if the service
                    // is already stopped and a real title is on screen, the text becomes empty,
                    // matching what the Stopped case does, so a late text broadcast cannot bring
                    // back a stale title.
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
                    // A null message leaves the current title unchanged; a non-null one replaces
                    // it and is also recorded as statusText.
                    if (errorMsg != null) {
                        setTrackTitle(errorMsg);
                    }
                }
            }
        }
    }

    /**
     * Handles results of the LOAD, EXPAND and SAVE requests sent to the playlist manager.
     * PLAYLIST_SAVED is registered in onStart but matches no branch here. A failed load falls back
     * to expansion, and an expansion ending in success or in ERROR_EXPANDING stops the refresh
     * spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String intentAction = intent.getAction();
            if ("com.mivorio.dev702818.app762183.Audio277459.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(intentAction)) {
                // userHasSelected stays true only when the service is bound and holds either no
                // playlist or one that isSame as the current field, checked before the field is
                // replaced; when the service is playing some other playlist it is left untouched
                // below.
                boolean userHasSelected = true;
                if (audioService == null) {
                    userHasSelected = false;
                } else {
                    Playlist servicePlaylist = audioService.getPlaylist();
                    if ((servicePlaylist != null) && (!servicePlaylist.isSame(playlist))) {
                        userHasSelected = false;
                    }
                }
                // Modes are read before the field is replaced, so the loaded playlist carries the
                // saved preference values rather than whatever modes it arrived with.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                // The manager hands over its result through a static getter, not through the
                // intent; a null result skips every step below, leaving the current playlist in
                // place.
                Playlist expandedPlaylist = Audio277459_PlaylistManager.getCurrentPlaylist();
                if (expandedPlaylist != null) {
                    playlist = expandedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // syncServicePlaylist moves the service's current track and state onto the new
                    // object before the list is rebuilt; the later setPlaylist for userHasSelected
                    // also resets startPosition to 0.
                    syncServicePlaylist(playlist);
                    refreshList();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    // savePlaylistFile stores this playlist as the manager's current one and
                    // requests a SAVE to PLAYLIST_FILE_NAME.
                    savePlaylistFile();
                    if (userHasSelected) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                    updateSeekBar();
                    // Neither refreshList nor updateSeekBar starts the blinker, so a service that
                    // is already paused on this playlist needs it started here after a load.
                    if ((audioService != null) && (isPlayingCurrentPlaylist())) {
                        if (audioService.getState() == AudioService.PlaybackState.Paused) {
                            if (blinkHelper != null) {
                                blinkHelper.start();
                            }
                        }
                    }
                }
            } else if ("com.mivorio.dev702818.app762183.Audio277459.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(intentAction)) {
                // When the saved playlist cannot be loaded, the list is rebuilt from the resource
                // arrays instead; expandPlaylist also starts the refresh spinner, which the
                // EXPANDED or ERROR branch later stops.
                expandPlaylist();
            } else if ("com.mivorio.dev702818.app762183.Audio277459.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(intentAction)) {
                // Same replacement steps as a load, except that nothing is saved here because the
                // expand request already asked the manager to save after expanding, and the
                // spinner is stopped even when no playlist comes back.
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
                Playlist expandedPlaylist = Audio277459_PlaylistManager.getCurrentPlaylist();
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
                stopRefreshAnimation();
            } else if ("com.mivorio.dev702818.app762183.Audio277459.PlaylistManager.broadcast.ERROR".equals(intentAction)) {
                // Only ERROR_EXPANDING stops the spinner; other statuses are ignored. valueOf
                // throws if the extra is not a PlaylistStatus name, while a missing extra skips
                // the switch.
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

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String intentAction = intent.getAction();
            // Neither broadcast needs handling here
            if (!"com.mivorio.dev702818.app762183.SetRingtoneService.RINGTONE_SET".equals(intentAction)) {
                "com.mivorio.dev702818.app762183.SetRingtoneService.ERROR".equals(intentAction);
            }
        }
    }

    /**
     * Background pass that reconciles cache-service entries with the playlist and the playback
     * service, returning whether any entry was rewritten so onPostExecute can redraw the list. The
     * activity field must be assigned before execute, since doInBackground dereferences it without
     * a check. onStop cancels the task and drops the reference.
     */
    final class CacheUpdateTask extends AsyncTask {
        Audio277459 activity;

        @Override
        protected final Object doInBackground(Object[] objects) {
            boolean changed = false;
            if ((activity.playlist != null) && (activity.audioCacheService != null)) {
                // wifiOK gates the file check below: only when isConnected() is true is the disk
                // consulted; otherwise fileExists stays false and the downloaded flag of each
                // downloaded entry is cleared.
                boolean wifiOK = ConnectivityUtils.isConnected();
                boolean mobileOK = CacheSettings.isAutoDownloadEnabled();
                if (activity.audioService != null) {
                    // playlistLoaded tells whether the service holds this playlist; when it does
                    // not, AudioItem.empty() is compared instead of the service's item, so an item
                    // from another playlist is never taken as current.
                    boolean playlistLoaded = activity.playlist.isSame(activity.audioService.getPlaylist());
                    AudioItem currentItem = playlistLoaded ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = activity.playlist.size();
                    // isCancelled is checked on each step, so cancel(true) from onStop ends the
                    // pass between items instead of after the whole list.
                    for (int i = 0; (i < count) && (!isCancelled()); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            boolean itemIsCurrent = item.isSameAs(currentItem);
                            if (activity.audioCacheService.contains(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(uri);
                                if (cacheItem.downloaded) {
                                    boolean fileExists = false;
                                    if (wifiOK) {
                                        fileExists = activity.isCachedFileAvailable(uri);
                                    }
                                    if (!fileExists) {
                                        // putBoolean(uri, false) marks the entry as no longer
                                        // downloaded when its file was not found, and the redraw
                                        // flag is raised.
                                        activity.audioCacheService.putBoolean(uri, false);
                                        changed = true;
                                    }
                                }
                                CacheItem.CacheItemType status = cacheItem.type;

                                // Queued items are downloaded only when isAutoDownloadEnabled()
                                // permits it. Items that are not downloadable, and live streams,
                                // are never started.
                                if (mobileOK && (status == CacheItem.CacheItemType.QUEUED)) {
                                    if (item.isDownloadable()) {
                                        if (!item.type.isLiveStream()) {
                                            activity.audioCacheService.download(item.uri, false, false);
                                        }
                                    }
                                } else if (status == CacheItem.CacheItemType.PLAYING || status == CacheItem.CacheItemType.STREAMING) {
                                    // An entry still marked PLAYING or STREAMING that is no longer
                                    // the service's current item is reset to STOPPED, for example
                                    // after the service moved to the next track.
                                    if (!playlistLoaded || !itemIsCurrent) {
                                        activity.audioCacheService.putType(uri, CacheItem.CacheItemType.STOPPED);
                                        changed = true;
                                    }
                                }
                            }
                            // Runs even for uris the cache did not contain. It comes after the
                            // reset above, so for the current item the live state wins: STREAMING
                            // or PLAYING while playing, PAUSED while paused, and a stopped current
                            // item keeps whatever type it already had.
                            if (playlistLoaded && itemIsCurrent) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService.putType(uri, CacheItem.CacheItemType.STREAMING);
                                        changed = true;
                                    } else {
                                        activity.audioCacheService.putType(uri, CacheItem.CacheItemType.PLAYING);
                                        changed = true;
                                    }
                                } else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.putType(uri, CacheItem.CacheItemType.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a bound playback service there is no current item, so only the
                    // downloaded-flag check runs and the playing types are left as they are.
                    int count = activity.playlist.size();
                    for (int i = 0; (i < count) && (!isCancelled()); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            if (activity.audioCacheService.contains(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(uri);
                                if (cacheItem.downloaded) {
                                    boolean fileExists = false;
                                    if (wifiOK) {
                                        fileExists = activity.isCachedFileAvailable(uri);
                                    }
                                    if (!fileExists) {
                                        activity.audioCacheService.putBoolean(uri, false);
                                        changed = true;
                                    }
                                }
                            }
                        }
                    }
                }
            }
            return new Boolean(changed);
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            // The boxed result is unboxed in the if; no redraw happens after cancellation, since
            // onStop may already have torn down the screen's bindings.
            Boolean changed = (Boolean) result;
            if (!isCancelled()) {
                if (changed) {
                    if (activity.recyclerView != null) {
                        RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
            }
        }
    }

    private static String getEventName() {
        // Lowercases the literal, giving "audio_event"; every caller discards the value.
        return "Audio".toLowerCase() + "_event";
    }

    private static boolean initialized = true;

    /**
     * Shared across instances and only consulted by isParentReachable.
     */
    private static MivorioActivity.ThemeHelper themeHelper = new MivorioActivity.ThemeHelper();

    /**
     * -1 means no accent color yet; onCreate replaces it with the theme default, and it is passed
     * to AppUtils.getAppName when share text falls back to the app name.
     */
    int accentColor = -1;
    /**
     * Last text passed to setTrackTitle, kept even when the title view is missing, saved under
     * "StatusText" and compared against the no-track message by the state and text handlers.
     */
    private String statusText;
    private int toolbarColor;

    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    private boolean cacheServiceBound;
    private AudioCacheService audioCacheService;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private CacheUpdateTask cacheUpdateTask;
    /**
     * Refreshed from PodcastPreferences in each onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * Display rotation captured in onCreate; -1 until then.
     */
    private int lastRotation = -1;

    /**
     * Maps a RingtoneManager type to its label for toasts. Any other value throws
     * IllegalArgumentException, so setRingtone must only be given TYPE_RINGTONE, TYPE_NOTIFICATION
     * or TYPE_ALARM, which are the only values its callers pass.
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
     * Managed-dialog id for the details dialog; the trackInfo strings below are its content,
     * filled by showTrackInfo, written out in onSaveInstanceState and restored in onCreate so the
     * dialog can be rebuilt after recreation.
     */
    static final int TRACK_INFO_DIALOG_ID = 2;
    private View trackInfoView;
    /**
     * Vertical scroll of the details dialog, captured from its scroll view in onSaveInstanceState
     * and applied again in onPrepareDialog.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    /**
     * Managed-dialog id for the indeterminate progress dialog shown while details are fetched;
     * preparing it starts the fetch.
     */
    static final int GETTING_TRACK_INFO_DIALOG_ID = 3;
    /**
     * Item whose details are being fetched; non-null while a lookup is in flight. It is saved as a
     * parcelable so onCreate knows a lookup was pending and loads the playlist with a max age of
     * 0.
     */
    AudioItem trackInfoItem;
    /**
     * The running fetch; cancelled when the progress dialog is cancelled and in onDestroy, and
     * cleared when showTrackInfo or clearTrackInfoRequest ends the request.
     */
    Loadable metadataTask;
    /**
     * Compared with a live stream's uri by isNewHtml; a match skips the network fetch and shows
     * the item's own details. Saved and restored under "LastBad7Html".
     */
    volatile String lastBadHtml;

    /**
     * True when the track list comes from the playlist manager service rather than being built in
     * place; it gates the save in onStop and the reload in onRestart, and is kept across
     * recreation.
     */
    private boolean playlistExpandable;
    /**
     * When set, the first track is played once both the playlist and the service are ready;
     * refreshList and onServiceConnected each consume and clear it, and onCreate starts it as
     * false.
     */
    private boolean pendingScrollToTrack;
    /**
     * Set when a non-configuration instance is retained and cleared again in onPause.
     */
    private boolean retainingInstance;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Refresh item from the options menu, null until onCreateOptionsMenu runs or when the refresh
     * action is removed.
     */
    private MenuItem refreshMenuItem;
    /**
     * Remembers a spinner request made before the refresh item existed; onCreateOptionsMenu starts
     * the spinner when this is set, and stopRefreshAnimation clears it.
     */
    private boolean startProgressWhenReady;
    /**
     * Whether the options menu keeps the refresh item; set from playlistExpandable in onCreate and
     * kept across recreation.
     */
    private boolean needRefreshAction;
    /**
     * True while the details dialog should be visible; cleared by its OK button or by cancelling,
     * and saved so onPrepareDialog can refill the dialog after recreation.
     */
    boolean showingTrackInfo;

    /**
     * Ends a details lookup and shows its result. The in-flight markers are cleared at once so a
     * later cancel or onDestroy does not act on a finished task; the dialog work is posted to the
     * handler so it runs on the main thread. A null or empty track shows just the item title with
     * no stream section; otherwise the song title is appended after two line separators, e.g.
     * "Radio" and "Song" become "Radio", a blank line, then "Song", and five stream statistics
     * lines are built.
     */
    void showTrackInfo(final AudioItem item, final LoadedTrack track) {
        metadataTask = null;
        trackInfoItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(GETTING_TRACK_INFO_DIALOG_ID);
                    if ((track == null) || (track == LoadedTrack.empty())) {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    } else {
                        String lineSep = System.getProperty("line.separator");
                        String songTitle = track.getSongTitle();
                        if (songTitle.length() > 0) {
                            trackInfoTitle = item.title + lineSep + lineSep + track.getSongTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }
                        trackInfoShoutcast =
                                (track.streamStatus != 0 ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline)) + lineSep +
                                        getString(R.string.metadata_current_listeners, track.currentListeners, track.uniqueListeners) + lineSep +
                                        getString(R.string.metadata_peak_listeners, track.peakListeners) + lineSep +
                                        getString(R.string.metadata_max_listeners, track.maxListeners) + lineSep +
                                        getString(R.string.metadata_bitrate, track.bitrate);
                    }
                    // Artist, album and year are always emptied on this path, so onPrepareDialog
                    // hides those three sections for every lookup shown through showTrackInfo.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(TRACK_INFO_DIALOG_ID);
                }
            });
        }
    }

    /**
     * Forgets the finished lookup, so a later cancel or onDestroy does not act on it.
     */
    void clearTrackInfoRequest() {
        metadataTask = null;
        trackInfoItem = null;
    }

    void updateTrackInfoDialog() {
        // Only resets the stored scroll offset, so the next onPrepareDialog scrolls the
        // description back to the top.
        trackInfoScrollY = 0;
    }

    /**
     * Returns true for any non-null value that differs from lastBadHtml. Null always gives false,
     * and while lastBadHtml is null every non-null value counts as new.
     */
    private boolean isNewHtml(String html) {
        boolean result = false;
        if ((html != null) && (!html.equals(lastBadHtml))) {
            result = true;
        }
        return result;
    }

    private boolean isCachedFileAvailable(String uri) {
        // Short-circuits to false without touching the disk when there is no cache service or the
        // uri is null or empty; otherwise reports whether a file exists at the cache service's
        // path for that uri.
        return (audioCacheService != null) && (uri != null) && (uri.length() > 0)
                && new File(audioCacheService.getFilePath(uri)).exists();
    }

    private boolean isCellCapable() {
        // Assumes cellular capability unless a TelephonyManager exists and reports
        // PHONE_TYPE_NONE; the result hides the ringtone menu entry and blocks setting a ringtone.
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
     * These three codes double as the pending action type and as the request codes checked in
     * onRequestPermissionsResult, each mapping to one RingtoneManager type.
     */
    private static final int PERMISSION_REQUEST_CODE_WRITE_EXTERNAL_STORAGE = 1;
    private static final int PERMISSION_REQUEST_CODE_WRITE_EXTERNAL_STORAGE_FOR_NOTIFICATION_SOUND = 2;
    private static final int PERMISSION_REQUEST_CODE_WRITE_EXTERNAL_STORAGE_FOR_ALARM_SOUND = 3;
    /**
     * Request code for the system write-settings screen, handled in onActivityResult.
     */
    private static final int WRITE_SETTINGS_PERMISSION_REQUEST_CODE = 50;
    /**
     * The ringtone action waiting on a permission step and the list position it targets; -1 in
     * both means nothing is pending. They survive the round trip to the settings screen but are
     * not saved in instance state.
     */
    private int pendingType = -1;
    private int pendingItemIndex = -1;

    /**
     * Sets a ringtone now if storage permission is held, otherwise asks for it. The pending fields
     * are written first so the dialog listeners and onRequestPermissionsResult can read them. When
     * a rationale should be shown, a confirm dialog precedes the request; otherwise the system
     * request goes out directly. A request code other than the three known ones does nothing but
     * clear the pending state.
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
                            // pendingType is passed as the request code, so
                            // onRequestPermissionsResult maps the answer back to the right
                            // ringtone type.
                            ActivityCompat.requestPermissions(Audio277459.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingType);
                            break;
                        // showConfirmDialog attaches the same listener to both buttons, so Cancel
                        // arrives here and drops the pending action.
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
     * One file name serves load, save and expand requests, so all three operate on the same stored
     * playlist.
     */
    private static final String PLAYLIST_FILE_NAME = "Audio277459_playlist.json";
    // One day
    private static final long PLAYLIST_MAX_AGE_MILLISECS = 86400000L;
    /**
     * The list shown on screen and handed to the service; replaced by manager broadcasts, and
     * onServiceConnected may swap in the service's own instance when it isSame.
     */
    private Playlist playlist;
    private CacheStore cacheStore;

    /**
     * Asks the manager to LOAD the saved playlist no older than the given age; the answer arrives
     * as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED in PlaylistManagerReceiver.
     */
    private void loadPlaylist(long maxAgeInMilliseconds) {
        Intent intent = new Intent("com.mivorio.dev702818.app762183.Audio277459.PlaylistManager.action.LOAD", null, this, Audio277459_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev702818.app762183.PlaylistManager.extra.FILENAME", PLAYLIST_FILE_NAME);
        intent.putExtra("com.mivorio.dev702818.app762183.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeInMilliseconds);
        startService(intent);
    }

    /**
     * The view references are looked up lazily on first use; onStop clears seekBar and
     * trackTitleView, and playTrack clears trackTitleView, so those are found again later.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;

    private void setTrackTitle(String title) {
        // statusText is updated even when the view cannot be found, so the title is still saved in
        // instance state.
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

    private void updatePlayPauseButtons(boolean playing) {
        // Pause shows only when playing and the service holds this playlist; for example, while
        // the service plays another playlist this screen keeps the play button visible.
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
     * Private preferences file holding the shuffle and repeat mode names; the list scroll position
     * lives separately in getPreferences.
     */
    private static final String ACTIVITY_PREFERENCES = "com.mivorio.dev702818.app762183.AudioActivity";
    private static final String PLAYLIST_MODE = "PLAYLIST_MODE";
    private static final String REPEAT_MODE = "REPEAT_MODE";

    private boolean isPlayingCurrentPlaylist() {
        // False while the service is unbound or no playlist exists; otherwise whether the
        // service's playlist isSame as this one.
        boolean result = false;
        if ((audioService != null) && (playlist != null)) {
            if (playlist.isSame(audioService.getPlaylist())) {
                result = true;
            }
        }
        return result;
    }

    // Hands the given playlist to the service, carrying over the service's current track and state
    private void syncServicePlaylist(Playlist newPlaylist) {
        if ((audioService != null) && (newPlaylist != null)) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.logState();
                // When the service's list no longer matches the old field, the service may have
                // moved on: if it is not even the same playlist as the new one, the service is
                // left untouched; otherwise the service's current track is located in the new
                // list.
                if (!servicePlaylist.matches(playlist)) {
                    if (!servicePlaylist.isSame(newPlaylist)) {
                        return;
                    }
                    int index = servicePlaylist.getCurrentIndex();
                    // The service's own index is trusted only when it points at the item the
                    // service reports as current; otherwise the item is searched in the new list,
                    // first by item and then by uri, and -1 results when there is no current item
                    // or no match.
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
                    // An index that is not valid, such as -1, leaves the new list's existing
                    // current index untouched.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The state is copied whenever the service has a playlist, including when the
                // service's list already matches the old field and no index is carried over.
                newPlaylist.playbackState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.startPosition = 0;
        }
    }

    private Playlist.RepeatMode getRepeatMode() {
        // The stored name wins; because the lookup has a default of OFF, the playlist, service and
        // OFF fallbacks apply only when no preferences object is returned. valueOf throws if the
        // stored name is not a RepeatMode constant.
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

    private Playlist.ShuffleMode getShuffleMode() {
        // Same lookup for shuffle with SEQUENTIAL as default; the playlist and service fallbacks
        // apply only without a preferences object.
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
     * Applies shuffle to the local list and to the service's list. The service's list is shuffled
     * only when there is no local playlist or hasSameOrder(playlist) is false, so when both fields
     * hold the same object it is not reordered a second time. The mode is stored with commit,
     * which writes synchronously, and a toast appears only for a non-empty message; the options
     * menu passes null.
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

    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        // The service is updated through setRepeatMode and the local field directly; the mode name
        // is stored under REPEAT_MODE so getRepeatMode returns it on the next read.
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
     * One click listener serves both OK and Cancel, so each caller's listener switches on which
     * button was pressed; the cancel listener covers back-press and outside touches.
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
     * Records the pending ringtone action, then asks for confirmation; OK opens the system
     * write-settings screen for this package, and on return onActivityResult resumes through
     * checkStoragePermission when the permission was granted.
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
     * Starting tints only; applyToolbarColor, called at the end of onCreate and whenever the
     * toolbar swatch arrives, overwrites both.
     */
    private int activeColor = -536870913;
    private int inactiveColor = -536870913;

    private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode) {
        // SHUFFLE only retints the existing drawable with the active color; SEQUENTIAL and any
        // other mode restore the shuffle drawable in the inactive color.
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

    private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
        // ONE_TRACK switches to the repeat-one drawable and ALL_TRACKS keeps the plain repeat
        // drawable, both tinted with the active color; OFF and any other mode use the plain
        // drawable in the inactive color.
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
     * Requests expansion of the track resource arrays into a playlist. A playlist carrying the
     * name, source, saved modes and owner class, with no tracks added here, is set as the
     * manager's current one before the EXPAND request, which passes the four array ids and asks
     * for a save afterwards. The result comes back as PLAYLIST_EXPANDED or ERROR, both of which
     * stop the spinner started here.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.mivorio.dev702818.app762183.Audio277459.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio277459_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.name = "Audio277459/playlist_762183_702818_277459";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.ownerClassName = getClass().getName();
        Audio277459_PlaylistManager.setCurrentPlaylist(expander.build());
        intent.putExtra("com.mivorio.dev702818.app762183.PlaylistManager.extra.FILES_RES_ID", R.array.Audio277459_track_files);
        intent.putExtra("com.mivorio.dev702818.app762183.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio277459_track_titles);
        intent.putExtra("com.mivorio.dev702818.app762183.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio277459_track_descriptions);
        intent.putExtra("com.mivorio.dev702818.app762183.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio277459_track_types);
        intent.putExtra("com.mivorio.dev702818.app762183.PlaylistManager.extra.FILENAME", PLAYLIST_FILE_NAME);
        intent.putExtra("com.mivorio.dev702818.app762183.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshAnimation();
    }

    private void savePlaylistFile() {
        Intent intent = new Intent("com.mivorio.dev702818.app762183.Audio277459.PlaylistManager.action.SAVE", null, this, Audio277459_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev702818.app762183.PlaylistManager.extra.FILENAME", PLAYLIST_FILE_NAME);
        // The intent carries only the file name, so the playlist to save must be placed in the
        // manager's static slot before the request is started.
        Audio277459_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * bindRequested is set when bindService is called and serviceBound when the connection
     * arrives; onStop unbinds when either is set, so a bind still in progress is also undone, then
     * clears both.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;

    /**
     * Receives the playback service through the binder's serviceRef. A service with no or an empty
     * playlist gets this one without starting playback; a service already holding the same
     * playlist has its instance adopted here, so the activity and service share one object; a
     * service on another playlist is left alone. Icons are refreshed at the end whether or not a
     * playlist exists yet.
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
                        // setPlayWhenReady(false) with startPosition 0 hands the list over without
                        // starting playback.
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                        audioService.setPlayWhenReady(false);
                    } else {
                        if (playlist.isSame(servicePlaylist)) {
                            // From here on the field and the adapter use the service's object, so
                            // index changes made by the service appear in the list without
                            // copying.
                            playlist = servicePlaylist;
                            audioService.startPosition = 0;
                            audioService.setPlayWhenReady(false);
                            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.setPlaylist(servicePlaylist);
                            }
                        }
                    }
                    if (pendingScrollToTrack) {
                        playTrack(0);
                        pendingScrollToTrack = false;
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

    private ServiceConnection cacheConnection = new ServiceConnection() {
        // Keeps the cache service from its binder and queues a save under "Audio277459_cache.dat";
        // disconnection clears the bound flag and cacheStore.
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            audioCacheService = (AudioCacheService) binder.serviceRef.get();
            cacheServiceBound = true;
            audioCacheService.queueSave("Audio277459_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            cacheServiceBound = false;
            cacheStore = null;
        }
    };

    // Toggles the current time label to make it blink while paused
    private BlinkHelper blinkHelper = new BlinkHelper(new Runnable() {
        // blinkOn starts false, so after a reset the first tick hides the label and the next shows
        // it again; the flag flips only when the label exists.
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
     * Plays the track at a list position. The index is set locally first, then the item comes from
     * the adapter; nothing is sent without an item and a service. The playlist is pushed to the
     * service, then the play action is started with TRACK_INDEX. Clearing trackTitleView makes the
     * next updateSeekBar fetch the now-playing text again. If the connection is down, the same
     * intent is used to bind again.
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
                // Playlist is now synchronized. Let the service start playing the track.
                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("com.mivorio.dev702818.app762183.extra.TRACK_INDEX", position);
                startService(intent);
                trackTitleView = null;
                if (!serviceBound) {
                    bindRequested = true;
                    bindService(intent, playbackConnection, BIND_AUTO_CREATE);
                } else {
                    updateSeekBar();
                }
            }
        }
    }

    private void refreshList() {
        if (recyclerView != null) {
            if (recyclerView.getAdapter() == null) {
                // The adapter is created once, with this activity as both click and menu listener;
                // later calls only give it the new playlist, keeping its scroll state.
                recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio277459));
            } else {
                PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                }
            }
            // Restores the first fully visible row written by savePreferences; 0 when nothing was
            // stored.
            SharedPreferences preferences = getPreferences(MODE_PRIVATE);
            if (preferences != null) {
                int listIndex = preferences.getInt(LIST_INDEX, 0);
                if (layoutManager != null) {
                    layoutManager.scrollToPosition(listIndex);
                }
            }
            // A pending start plays the first track only when the service is stopped, or paused on
            // another playlist, so a track the user paused in this playlist is not replaced. The
            // flag is cleared either way, so this happens at most once.
            if (pendingScrollToTrack && (playlist != null) && (audioService != null)) {
                boolean samePlaylist = playlist.isSame(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
                    playTrack(0);
                }
                pendingScrollToTrack = false;
            }
        }
    }

    private boolean blinkOn = false;

    /**
     * Reads the service's position into the seek bar and label; -1 means no position and shows
     * "0:00". It reposts itself only while the service is playing, so the chain ends on pause or
     * stop and updateSeekBar starts it again.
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
                        seekBar.postDelayed(progressUpdater, 1000); // Send progress updates once a second
                    }
                }
            }
        }
    };

    /**
     * Created while the activity is constructed on the main thread, so posted runnables run on
     * that thread.
     */
    private final Handler handler = new Handler();

    /**
     * One Toast is reused, so quick successive messages such as mode toggles replace the text
     * instead of queueing separate toasts.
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
     * Context-menu group ids select the action in onContextItemSelected, while each menu item's id
     * carries the list position; onCreateContextMenu adds the info, ringtone, notification, alarm
     * and share groups.
     */
    private static final int MENU_GROUP_RINGTONE = 1;
    private static final int MENU_GROUP_NOTIFICATION = 2;
    private static final int MENU_GROUP_ALARM = 3;
    private static final int MENU_GROUP_SHARE = 4;
    private static final int MENU_GROUP_TRACK_INFO = 6;
    private static final int MENU_GROUP_TRACK_OPTIONS = 11;
    private static final int MENU_GROUP_TRACK_DOWNLOAD = 12;
    private static final int MENU_GROUP_TRACK_CANCEL_DOWNLOAD = 13;
    private static final int MENU_GROUP_TRACK_PLAY = 14;
    private static final int MENU_GROUP_PLAY = 15;
    private static final int MENU_GROUP_PAUSE = 16;
    private static final int MENU_GROUP_STOP = 17;
    private static final int MENU_GROUP_RESTART = 18;
    private static final int MENU_GROUP_TRACK_DELETE = 19;

    /**
     * These flags gate both adding the context entries and acting on them; all start true.
     */
    private boolean allowRingtone = true;
    private boolean allowNotification = true;
    private boolean allowAlarm = true;
    private boolean allowShare = true;
    private boolean showShareAction = true;

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // After the write-settings screen the permission is re-checked with canWriteSettings
        // rather than trusting resultCode; if granted and an action is still pending it continues
        // with the storage check, otherwise the pending action is dropped.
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
        // Negative positions, such as RecyclerView.NO_POSITION, are ignored.
        if (adapterPosition >= 0) {
            playTrack(adapterPosition);
            // Analytics hooks; the results are not used here
            getEventName();
            getActivityTitleForAnalytics();
        }
    }

    @Override
    public final void onCreateContextMenu(ContextMenu menu, int adapterPosition) {
        // Each entry's item id is the list position. An invalid position yields an empty menu; a
        // null item gets a generic title and no info entry but still gets the other allowed
        // entries, and the ringtone entry also needs a cellular-capable device.
        if (playlist != null) {
            if (playlist.isValidIndex(adapterPosition)) {
                AudioItem item = playlist.getItem(adapterPosition);
                if (item != null) {
                    menu.setHeaderTitle(item.title);
                    menu.add(MENU_GROUP_TRACK_INFO, adapterPosition, Menu.NONE, R.string.audio_context_menu_track_info);
                } else {
                    menu.setHeaderTitle(R.string.audio_context_menu_title);
                }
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
        return getString(R.string.Audio277459_activity_title);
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
        return themeHelper.isParentReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Play pushes the playlist to the service and starts the play action at the current index, or
     * 0 without a playlist. Prev and next use the service's rewind or skip only when it holds this
     * playlist; otherwise they move the local index and redraw, so the next play starts from
     * there. Shuffle toggles between SEQUENTIAL and SHUFFLE, and repeat cycles OFF to ONE_TRACK to
     * ALL_TRACKS and back to OFF.
     */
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
                    // Analytics hooks; the results are not used here
                    getEventName();
                    getActivityTitleForAnalytics();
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
                // isPlayingCurrentPlaylist is true only with a bound service, so audioService is
                // not null inside this branch.
                if (isPlayingCurrentPlaylist()) {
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
        // The item id carries the list position; -1 marks an item not created by
        // onCreateContextMenu, which is passed to the superclass.
        boolean result = true;
        int pos = item.getItemId();
        if (pos != -1) {
            switch (item.getGroupId()) {
                case MENU_GROUP_RINGTONE:
                    if (allowRingtone) {
                        // The ringtone, notification and alarm actions need write-settings first:
                        // with it the storage check runs at once; without it the settings screen
                        // is offered and the flow resumes in onActivityResult.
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
                                String nowPlaying = formatNowPlaying(audioItem);
                                // formatNowPlaying returns an empty string when the item has
                                // neither title nor uri, and the share text then falls back to the
                                // app name.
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
                            // trackInfoItem must be set before showDialog, because onPrepareDialog
                            // for the progress dialog reads it to start the fetch.
                            trackInfoItem = trackItem;
                            showDialog(GETTING_TRACK_INFO_DIALOG_ID);
                        }
                    }
                    break;
                case MENU_GROUP_TRACK_OPTIONS:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(pos);
                        if (audioItem != null) {
                            // Live streams and items that are not downloadable are skipped. The
                            // third download argument is true here and false for
                            // MENU_GROUP_TRACK_DOWNLOAD, mirroring the AUTOPLAY extra used when
                            // the cache service is not bound.
                            if (audioItem.isDownloadable()) {
                                if (!audioItem.type.isLiveStream()) {
                                    if (audioCacheService != null) {
                                        audioCacheService.download(audioItem.uri, false, true);
                                    } else {
                                        Intent downloadIntent = new Intent("com.mivorio.dev702818.app762183.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                        downloadIntent.putExtra("com.mivorio.dev702818.app762183.extra.FROM_URI", audioItem.uri);
                                        downloadIntent.putExtra("com.mivorio.dev702818.app762183.extra.AUTOPLAY", true);
                                        startService(downloadIntent);
                                    }
                                    // Analytics hooks; the results are not used here
                                    getEventName();
                                    getActivityTitleForAnalytics();
                                }
                            }
                        }
                    }
                    break;
                case MENU_GROUP_TRACK_DOWNLOAD:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(pos);
                        if (audioItem != null) {
                            if (audioItem.isDownloadable()) {
                                if (!audioItem.type.isLiveStream()) {
                                    if (audioCacheService != null) {
                                        audioCacheService.download(audioItem.uri, false, false);
                                    } else {
                                        Intent downloadIntent = new Intent("com.mivorio.dev702818.app762183.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                        downloadIntent.putExtra("com.mivorio.dev702818.app762183.extra.FROM_URI", audioItem.uri);
                                        downloadIntent.putExtra("com.mivorio.dev702818.app762183.extra.AUTOPLAY", false);
                                        startService(downloadIntent);
                                    }
                                }
                            }
                        }
                    }
                    break;
                case MENU_GROUP_TRACK_CANCEL_DOWNLOAD:
                    if (playlist != null) {
                        if (audioCacheService != null) {
                            AudioItem audioItem = playlist.getItem(pos);
                            if (audioItem != null) {
                                audioCacheService.cancelDownload(audioItem.uri);
                            }
                        }
                    }
                    break;
                case MENU_GROUP_TRACK_PLAY:
                    playTrack(pos);
                    // Analytics hooks; the results are not used here
                    getEventName();
                    getActivityTitleForAnalytics();
                    break;
                case MENU_GROUP_PLAY:
                    playTrack(pos);
                    // Analytics hooks; the results are not used here
                    getEventName();
                    getActivityTitleForAnalytics();
                    break;
                case MENU_GROUP_PAUSE:
                    if ((audioService != null) && (playlist != null)) {
                        // Pause and stop act only when the selected row is the current track of
                        // the playlist the service holds; any other row is ignored.
                        boolean activeTrackSelected = playlist.isSame(audioService.getPlaylist()) && playlist.isCurrentTrack(pos);
                        if (activeTrackSelected) {
                            audioService.startPosition = 0;
                            audioService.setPlayWhenReady(false);
                            Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                            startService(intent);
                        }
                    }
                    break;
                case MENU_GROUP_STOP:
                    if ((audioService != null) && (playlist != null)) {
                        boolean activeTrackSelected = playlist.isSame(audioService.getPlaylist()) && playlist.isCurrentTrack(pos);
                        if (activeTrackSelected) {
                            audioService.startPosition = 0;
                            audioService.setPlayWhenReady(false);
                            Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                            startService(intent);
                        }
                    }
                    break;
                case MENU_GROUP_RESTART:
                    if ((audioService != null) && (playlist != null)) {
                        // For the active track the service seeks to 0 and the cache entry's int
                        // value for its uri is set to 0; for any other row only the cache entry is
                        // reset, which needs the cache service.
                        boolean activeTrackSelected = playlist.isSame(audioService.getPlaylist()) && playlist.isCurrentTrack(pos);
                        boolean playlistChanged = false;
                        if (activeTrackSelected) {
                            audioService.startPosition = 0;
                            audioService.setPlayWhenReady(false);
                            audioService.seekTo(0);
                            if (audioCacheService != null) {
                                String uri = playlist.getItemUri(pos);
                                audioCacheService.putInt(uri, 0);
                            }
                            playlistChanged = true;
                        } else {
                            if (audioCacheService != null) {
                                String uri = playlist.getItemUri(pos);
                                audioCacheService.putInt(uri, 0);
                                playlistChanged = true;
                            }
                        }
                        if (playlistChanged) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                case MENU_GROUP_TRACK_DELETE:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(pos);
                        if (audioItem != null) {
                            if (audioCacheService != null) {
                                // Deletion goes directly through the bound cache service, or
                                // otherwise as a DELETE intent naming the uri.
                                audioCacheService.deleteItem(audioItem.uri);
                            } else {
                                Intent deleteIntent = new Intent("com.mivorio.dev702818.app762183.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                deleteIntent.putExtra("com.mivorio.dev702818.app762183.extra.FROM_URI", audioItem.uri);
                                startService(deleteIntent);
                            }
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

    /**
     * Builds the screen, restores saved state, then chooses where the playlist comes from.
     * Restored flags must be read before the playlist decision, because a pending or visible
     * track-info dialog forces a fresh load. The toolbar colors are applied last, once the control
     * views exist.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setToolbarTitle(R.string.Audio277459_activity_title);
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // With NO_ID the inflated root keeps the id from its own layout; a null result hides
            // the stub.
            stub.setInflatedId(View.NO_ID);
            View inflated = stub.inflate();
            if (inflated == null) {
                stub.setVisibility(View.GONE);
            }
        }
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
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        if (accentColor == -1) {
            accentColor = AppUtils.getDefaultThemeColor(this);
        }
        boolean gettingTrackInfo = false;
        // The bundle keys must match those written in onSaveInstanceState; a restored
        // trackInfoItem means a details lookup was interrupted.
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
        pendingScrollToTrack = false;
        // If the manager is idle the decision is made now; if it is still loading or expanding,
        // its broadcast will deliver the playlist later, so only the flags and spinner are
        // restored.
        if (!Audio277459_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio277459_track_types, R.array.Audio277459_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                long maxAgeInMilliseconds = PLAYLIST_MAX_AGE_MILLISECS;
                // A max age of 0 is passed instead of one day when details were showing or being
                // fetched before recreation.
                if (showingTrackInfo || gettingTrackInfo) {
                    maxAgeInMilliseconds = 0;
                }
                loadPlaylist(maxAgeInMilliseconds);
            } else {
                // A non-expandable list is built synchronously from the four resource arrays and
                // shown at once, with no manager broadcast involved.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.name = "Audio277459/playlist_762183_702818_277459";
                Playlist.PlaylistExpander resourceExpander = expander.addTracks(this, R.array.Audio277459_track_files, R.array.Audio277459_track_titles,
                        R.array.Audio277459_track_descriptions, R.array.Audio277459_track_types);
                resourceExpander.source = Playlist.PlaylistSource.AUTOMATIC;
                resourceExpander.shuffleMode = getShuffleMode();
                resourceExpander.repeatMode = getRepeatMode();
                resourceExpander.ownerClassName = getClass().getName();
                playlist = resourceExpander.build();
                refreshList();
            }
        } else {
            // Only a fresh start recomputes these flags; a restored instance already read them
            // from the bundle.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio277459_track_types, R.array.Audio277459_track_files);
                needRefreshAction = playlistExpandable;
            }
            if (Audio277459_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }
        // Hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdHelper.setupAds(this, adLayout);
        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }
        applyToolbarColor(-1);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        // The details view is inflated when the dialog is first created and filled later in
        // onPrepareDialog. Cancelling the progress dialog cancels the fetch and removes the dialog
        // only while a task exists.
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
        // The share item is always shown as an action with the share icon when showShareAction is
        // set; otherwise it is removed.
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
        // The refresh item is kept only when needRefreshAction is set, and a spinner requested
        // before the menu existed is started now that the item is available.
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
        // A fetch still running is cancelled, and audioService is cleared so later callbacks on
        // this instance find no service.
        super.onDestroy();
        if (metadataTask != null) {
            metadataTask.cancel(true);
            metadataTask = null;
        }
        trackInfoItem = null;
        audioService = null;
    }

    /**
     * Builds share text for an item. A title with album "A" and artist "B" becomes "Song (A, B)";
     * a year alone gives "Song (Y)". Web links get the uri appended after a space. With no title
     * the uri alone is used, and with neither the result is empty. A non-empty result is wrapped
     * in the listening_to string.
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
        // An empty title stays empty, so that callers fall back to the app name.
        return title.length() == 0 ? "" : getString(R.string.listening_to, title);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Refresh saves the list position before re-expanding. The shuffle entries leave result
        // false, so the superclass also sees them; the repeat entries are handled only with a
        // playlist. Share prefers the service's now-playing text plus any web-link uri, then the
        // local current item, then the app name.
        boolean result = false;
        int id = item.getItemId();
        if (id == R.id.refresh) {
            savePreferences();
            expandPlaylist();
            // Analytics hooks; the results are not used here
            getEventName();
            getActivityTitleForAnalytics();
            result = true;
        } else if (id == R.id.goto_current_track) {
            // This entry always reports that there is no current track.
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
        // The list position and playlist state are saved on every pause, so refreshList can
        // restore the scroll position.
        super.onPause();
        savePreferences();
        retainingInstance = false;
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
                    View heading = trackInfoView.findViewById(R.id.artist_heading);
                    View line = trackInfoView.findViewById(R.id.artist_line);
                    TextView infoText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if ((trackInfoArtist == null) || (trackInfoArtist.length() == 0)) {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (infoText != null) {
                            infoText.setVisibility(View.GONE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (infoText != null) {
                            infoText.setText(trackInfoArtist);
                            infoText.setVisibility(View.VISIBLE);
                        }
                    }
                    heading = trackInfoView.findViewById(R.id.album_heading);
                    line = trackInfoView.findViewById(R.id.album_line);
                    infoText = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if ((trackInfoAlbum == null) || (trackInfoAlbum.length() == 0)) {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (infoText != null) {
                            infoText.setVisibility(View.GONE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (infoText != null) {
                            infoText.setText(trackInfoAlbum);
                            infoText.setVisibility(View.VISIBLE);
                        }
                    }
                    heading = trackInfoView.findViewById(R.id.year_heading);
                    line = trackInfoView.findViewById(R.id.year_line);
                    infoText = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if ((trackInfoYear == null) || (trackInfoYear.length() == 0)) {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (infoText != null) {
                            infoText.setVisibility(View.GONE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (infoText != null) {
                            infoText.setText(trackInfoYear);
                            infoText.setVisibility(View.VISIBLE);
                        }
                    }
                    heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    line = trackInfoView.findViewById(R.id.shoutcast_line);
                    infoText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if ((trackInfoShoutcast == null) || (trackInfoShoutcast.length() == 0)) {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (infoText != null) {
                            infoText.setVisibility(View.GONE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (infoText != null) {
                            infoText.setText(trackInfoShoutcast);
                            infoText.setVisibility(View.VISIBLE);
                        }
                    }
                    heading = trackInfoView.findViewById(R.id.description_heading);
                    line = trackInfoView.findViewById(R.id.description_line);
                    infoText = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if ((trackInfoDescription == null) || (trackInfoDescription.length() == 0)) {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (infoText != null) {
                            infoText.setVisibility(View.GONE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (infoText != null) {
                            infoText.setText(trackInfoDescription);
                            infoText.setVisibility(View.VISIBLE);
                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                // The scroll is posted so it runs after layout; because it sits
                                // inside the description branch, the offset is restored only when
                                // a description is shown.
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
            }
        } else if (id == GETTING_TRACK_INFO_DIALOG_ID) {
            final AudioItem item = trackInfoItem;
            if (item != null) {
                // For a live stream, a uri equal to lastBadHtml skips the network fetch and shows
                // the item's own details; any other uri starts a MetadataFetchTask.
                if (item.type.isLiveStream()) {
                    if (isNewHtml(item.uri)) {
                        trackInfoItem = item;
                        MetadataFetchTask.LoadListener listener = new Audio277459_TrackLoadCallback(this, item);
                        MetadataFetchTask fetchTask = new MetadataFetchTask(listener);
                        metadataTask = fetchTask;
                        fetchTask.execute(new String[]{item.uri});
                    } else {
                        showTrackInfo(item, LoadedTrack.empty());
                    }
                } else {
                    trackInfoItem = item;
                    MetadataCallback listener = new Audio277459_TrackInfoCallback(this, item);
                    // Asset tracks are opened under the playlist folder when one is set, e.g.
                    // folder "music" and uri "a.mp3" open "music/a.mp3"; other tracks use
                    // StreamInfoTask.
                    if (item.isAsset()) {
                        AssetMetadataTask assetTask = new AssetMetadataTask(listener);
                        metadataTask = assetTask;
                        try {
                            String playlistFolder = playlist.folder;
                            String assetPath = ((playlistFolder != null) && (!"".equals(playlistFolder)))
                                    ? playlistFolder + "/" + item.uri
                                    : item.uri;
                            assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(assetPath)});
                        } catch (IOException ioe) {
                            ioe.printStackTrace();
                            metadataTask = null;
                            trackInfoItem = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        removeDialog(GETTING_TRACK_INFO_DIALOG_ID);
                                        showTrackInfo(item, LoadedTrack.empty());
                                    }
                                });
                            }
                        }
                    } else {
                        StreamInfoTask downloadTask = new StreamInfoTask(listener);
                        metadataTask = downloadTask;
                        downloadTask.execute(new String[]{item.uri});
                    }
                }
            } else {
                // With no item to fetch, such as after recreation, the progress dialog is removed
                // on the next main-thread pass.
                if (handler != null) {
                    handler.post(new Runnable() {
                        @Override
                        public final void run() {
                            removeDialog(GETTING_TRACK_INFO_DIALOG_ID);
                        }
                    });
                }
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Checks the submenu entries that match the stored modes; the repeat choice defaults to
        // the off entry when the switch matches nothing.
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
        // A granted result sets the ringtone type for the stored position; a denial does nothing.
        // The pending action is cleared afterwards for every request code, including ones passed
        // to the superclass.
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
        // Only expandable playlists are refreshed on restart: an EXPANDED status triggers a new
        // expansion, a SAVED status a load no older than one day, and other statuses do nothing.
        if (playlistExpandable) {
            AdHelper.refresh();
            PlaylistStatus playlistStatus = Audio277459_PlaylistManager.readStatus(this);
            if (playlistStatus == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (playlistStatus == PlaylistStatus.SAVED) {
                loadPlaylist(PLAYLIST_MAX_AGE_MILLISECS);
            }
        }
    }

    private void setRingtone(int position, int rtType) {
        // Checks run in order: mounted external storage, a playlist, a valid position, not a live
        // stream, and cellular capability for the ringtone type; each failure shows its own toast.
        // Otherwise SetRingtoneService receives the item, the playlist folder and the type.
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

    private boolean canWriteSettings() {
        boolean result = true;
        // Before Android M write-settings is granted at install, so the check applies only from
        // API 23 on.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            result = Settings.System.canWrite(this);
        }
        return result;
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
        // Marks that a configuration change is retaining this instance; onPause clears the flag.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // The scroll offset is captured only while the details dialog is showing; otherwise the
        // last stored value is written. Every key must match what onCreate reads.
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
        // Binds only when neither bound nor already binding, and registers each receiver only when
        // its field is null, pairing with onStop, which unregisters and nulls them. updateSeekBar
        // runs before the connection arrives, so the bar stays disabled until onServiceConnected
        // calls it again.
        playerType = PodcastPreferences.getPlayerType(this);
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
        if (setRingtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev702818.app762183.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.mivorio.dev702818.app762183.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                registerReceiver(setRingtoneReceiver, intentFilter);
            }
        }
        if (playlistManagerReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev702818.app762183.Audio277459.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.mivorio.dev702818.app762183.Audio277459.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.mivorio.dev702818.app762183.Audio277459.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.mivorio.dev702818.app762183.Audio277459.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.mivorio.dev702818.app762183.Audio277459.PlaylistManager.broadcast.ERROR");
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
        // The playlist is saved on stop unless the manager is already saving or expanding it.
        if (playlistExpandable && (!Audio277459_PlaylistManager.isSavingOrExpanding(this))) {
            savePlaylistFile();
        }
        if (cacheUpdateTask != null) {
            cacheUpdateTask.cancel(true);
            cacheUpdateTask = null;
        }
        // Unbinding also covers a bind still in progress; both flags are cleared so the next
        // onStart binds again.
        if (serviceBound || bindRequested) {
            unbindService(playbackConnection);
            serviceBound = false;
            bindRequested = false;
        }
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
        // Views are dropped so the next start looks them up again; the spinner stop also cancels
        // any deferred start.
        trackTitleView = null;
        seekBar = null;
        stopRefreshAnimation();
    }

    // Starts the refresh progress now, or once the menu item exists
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
        // Clearing the action view restores the plain refresh icon, and clearing
        // startProgressWhenReady cancels a spinner that was waiting for the menu.
        if (refreshMenuItem != null) {
            refreshMenuItem.setActionView(null);
        }
        startProgressWhenReady = false;
    }

    private static final String LIST_INDEX = "listIndex";
    private static final String PLAYER_STATE = "playerState";
    private static final String CURRENT_TRACK_INDEX = "currentTrack";

    private void savePreferences() {
        if (layoutManager != null) {
            // Stores the first fully visible row, or 0 when none is fully visible, plus the
            // playlist's playback state and current index when a playlist exists.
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
     * Re-finds the seek bar on each call and enables it only when the service holds this playlist.
     * The maximum is the service's duration; a position or duration of -1 shows "0:00". The title
     * is fetched only when trackTitleView is null, as after onStop or playTrack. A user drag seeks
     * the service only for this playlist and always updates the label.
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
                        // The one-second progress chain starts only while playing, and
                        // progressUpdater reposts itself from there.
                        seekBar.postDelayed(progressUpdater, 1000); // Send progress updates once a second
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
                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
            }
        }
    }

    @Override
    protected void onToolbarSwatchReady(int toolbarColor, int vibrantColor) {
        // -1 means no toolbar color was found, leaving the controls background unchanged; the
        // vibrant color is applied in both cases.
        if (toolbarColor != -1) {
            this.toolbarColor = toolbarColor;
            LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(this.toolbarColor);
            }
        }
        applyToolbarColor(vibrantColor);
    }

    @Override
    protected void onUserLeaveHint() {

    }

    private void applyToolbarColor(int vibrantColor) {
        // With no vibrant color, the active color comes from the toolbar theme when that attribute
        // resolves; otherwise the vibrant color is used. The inactive color is derived from the
        // active one through the theme, or equals it when no theme is found. Transport buttons and
        // time labels take the active color, while shuffle and repeat start inactive until their
        // update methods run.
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
        setContentView(R.layout.audio_main);
    }

}
