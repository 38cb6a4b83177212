package com.mivorio.dev661033.app997082;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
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
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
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
 * Implements the adapter's item-click and context-menu listener interfaces and
 * View.OnClickListener, so row taps, row long-presses and the control buttons call back into this
 * one instance; onClick tells the buttons apart by view id, and the context menu uses the menu
 * item id to carry the row index.
 */
public class Audio554117 extends MivorioActivity implements PlaylistAdapter.ContextMenuListener, PlaylistAdapter.ItemClickListener, View.OnClickListener {
    /**
     * Intent extra holding a playlist index to start playing once the service is bound; onCreate
     * reads it only when there is no saved state, with -1 meaning no auto-play.
     */
    private static final String AUTOPLAY_TRACK = "AutoPlayTrack";
    /**
     * Keys from here down to PLAYLIST_IS_EXPANDABLE name entries in the instance-state Bundle;
     * onSaveInstanceState writes them and onCreate reads them back, so the info dialog state, its
     * scroll offset, the title text and the refresh state survive recreation.
     */
    private static final String SHOWING_TRACK_INFO = "ShowingTrackInfo";
    private static final String LAST_BAD_HTML = "LastBad7Html";
    private static final String GETTING_TRACK_INFO = "GettingTrackInfo";
    private static final String TRACK_INFO_TITLE = "TrackInfoTitle";
    private static final String TRACK_INFO_ALBUM = "TrackInfoAlbum";
    private static final String TRACK_INFO_ARTIST = "TrackInfoArtist";
    private static final String TRACK_INFO_YEAR = "TrackInfoYear";
    private static final String TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    private static final String TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
    private static final String TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
    private static final String STATUS_TEXT = "StatusText";
    private static final String START_PROGRESS_WHEN_ACTION_READY = "StartProgressWhenActionReady";
    private static final String NEED_REFRESH_ACTION = "NeedRefreshAction";
    private static final String PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";
    private static final String FROM_NOTIFICATION = "fromNotification";
    /**
     * CURRENT_TRACK and PLAYER_STATE, like LIST_INDEX below, are written by saveListPosition into
     * the activity's own preferences from getPreferences, not into the PREFS file.
     */
    private static final String CURRENT_TRACK = "currentTrack";
    private static final String PLAYER_STATE = "playerState";
    /**
     * Extra attached to play intents sent to AudioService, naming the playlist index to start;
     * playTrack, the play button and the download-and-play pending intent all set it.
     */
    private static final String TRACK_INDEX = "com.mivorio.dev661033.app997082.extra.TRACK_INDEX";
    /**
     * Name of the shared preferences file that stores the repeat and shuffle mode names under
     * REPEAT_MODE and PLAYLIST_MODE; these values outlive the activity and take precedence in
     * resolveRepeatMode and resolveShuffleMode.
     */
    private static final String PREFS = "com.mivorio.dev661033.app997082.AudioActivity";
    private static final String REPEAT_MODE = "REPEAT_MODE";
    private static final String PLAYLIST_MODE = "PLAYLIST_MODE";
    /**
     * Option codes double as context menu group ids and, for the three sound options, as
     * permission request codes: RINGTONE_OPTION 1, NOTIFICATION_OPTION 2 and ALARM_OPTION 3 equal
     * the three WRITE_*_PERMISSION_REQUEST_CODE values, which is how onRequestPermissionsResult
     * maps a grant back to the right sound type.
     */
    private static final int RINGTONE_OPTION = 1;
    private static final int ALARM_OPTION = 3;
    private static final int SHARE_OPTION = 4;
    private static final int NOTIFICATION_OPTION = 2;
    private static final int TRACK_INFO_OPTION = 6;
    /**
     * Codes 11 to 19 are group ids that onContextItemSelected dispatches on for download,
     * playback, reset and delete actions; changing a value changes which branch a menu item with
     * that group reaches.
     */
    private static final int DOWNLOAD_AND_PLAY_OPTION = 11;
    private static final int DOWNLOAD_OPTION = 12;
    private static final int CANCEL_DOWNLOAD_OPTION = 13;
    private static final int PLAY_OPTION = 14;
    private static final int STREAM_OPTION = 15;
    private static final int PAUSE_OPTION = 16;
    private static final int STOP_OPTION = 17;
    private static final int CLEAR_OPTION = 18;
    private static final int DELETE_OPTION = 19;
    /**
     * Milliseconds between progressUpdater runs; the updater reposts itself at this interval only
     * while the service reports that it is playing.
     */
    private static final int PROGRESS_UPDATE_DELAY = 1000;
    private static final String LIST_INDEX = "listIndex";
    /**
     * These must stay equal to RINGTONE_OPTION, NOTIFICATION_OPTION and ALARM_OPTION respectively,
     * because setSoundWithPermission passes the option code as the request code; for example a
     * notification request goes out with code 2 and comes back into the
     * WRITE_NOTIFICATION_FILE_PERMISSION_REQUEST_CODE case.
     */
    private static final int WRITE_FILE_PERMISSION_REQUEST_CODE = 1;
    private static final int WRITE_NOTIFICATION_FILE_PERMISSION_REQUEST_CODE = 2;
    private static final int WRITE_ALARM_FILE_PERMISSION_REQUEST_CODE = 3;
    /**
     * Ids for the managed dialogs shown with showDialog; onCreateDialog builds each on first show,
     * and onPrepareDialog fills the info dialog, or starts the fetch behind the progress dialog,
     * every time one is shown.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_GETTING_TRACK_INFO = 3;
    /**
     * Request code for the system write-settings screen started from requestSettingsPermission;
     * onActivityResult matches on it to resume the pending sound request.
     */
    private static final int REQUEST_WRITE_SETTINGS = 50;
    private static boolean debugFlag = true;
    /**
     * Static, so every instance of this activity queries the same ad configuration from
     * isAdEnabled.
     */
    private static MivorioActivity.AdConfig adConfig = new MivorioActivity.AdConfig();
    /**
     * True from the moment the info dialog is shown until its OK button or a cancel clears it;
     * onPrepareDialog fills the dialog only while it is set, and onCreate loads the playlist with
     * a zero maximum age when it was set at save time.
     */
    boolean showingTrackInfo;
    /**
     * Vertical scroll offset of the info dialog's text, captured in onSaveInstanceState and
     * reapplied by onPrepareDialog after layout; showTrackInfo resets it to 0 for a newly shown
     * track.
     */
    int trackInfoScrollY;
    /**
     * Track info texts written by applyTrackInfo and read by onPrepareDialog; a null or empty
     * value hides that section's heading, divider and text.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Row item whose details are being fetched: set by the track-info context option, consumed by
     * onPrepareDialog to start the fetch, and cleared by showTrackInfo, a cancelled progress
     * dialog or a failed asset open. Its presence at save time is restored by onCreate and makes
     * it load the playlist with a zero maximum age.
     */
    AudioItem pendingItem;
    /**
     * The running info fetch, kept so the progress dialog's cancel handler and onDestroy can
     * cancel it.
     */
    TrackInfoTask metadataTask;
    /**
     * URI of the live stream whose last metadata fetch failed with code -3 or -1; onPrepareDialog
     * shows empty info for that URI instead of fetching again. volatile makes a write from the
     * task's error callback visible to later reads on the main thread.
     */
    volatile String lastBadHtml;
    private Toast toast = null;
    /**
     * Display rotation captured at the end of onCreate; -1 until then.
     */
    private int rotation = -1;
    /**
     * String resource id used for the app name in share texts; resolved from AppInfo once in
     * onCreate, -1 until then.
     */
    int defaultTitleRes = -1;
    private int toolbarColor;
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * Tint colors for the controls; applyColors replaces these defaults from the toolbar theme or
     * the toolbar text color, and the shuffle and repeat indicators switch between the two to show
     * whether a mode is on.
     */
    private int primaryColor = 0xdfffffff;
    private int accentColor = 0xdfffffff;
    /**
     * Last text given to setTrackTitle, whether or not a title view existed; it is saved across
     * recreation and compared with the no_track string to decide whether service updates may
     * overwrite the title.
     */
    private String statusText;
    /**
     * serviceBinding is raised before bindService so onStart does not bind a second time while a
     * bind is still pending; onStop unbinds when either flag is set and clears both.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    private AudioService audioService;
    private boolean cacheBound;
    private AudioCacheService audioCacheService;
    /**
     * Feature switches for the context menu: onCreateItemContextMenu adds an entry only when its
     * switch is on, and onContextItemSelected checks the same switch again before acting on it.
     */
    private boolean ringtoneEnabled = false;
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;
    private boolean shareEnabled = true;
    /**
     * When true the share action is shown in the toolbar as an icon; when false
     * onCreateOptionsMenu removes it.
     */
    private boolean shareMenuEnabled = true;
    /**
     * Background cache reconciliation task; onStop cancels it and drops the reference.
     */
    private CacheSyncTask syncTask;
    /**
     * Visibility phase for the blinking current-time label, flipped on each blinker tick that
     * finds the label.
     */
    private boolean blinkState = false;
    private View trackInfoView;
    /**
     * True when the playlist is produced by the playlist manager service, loaded from its JSON
     * file or expanded from the resource arrays, rather than built in onCreate; it gates the save
     * in onStop and the reload in onRestart.
     */
    private boolean playlistExpandable;
    /**
     * Raised in onRetainCustomNonConfigurationInstance and lowered again in onPause.
     */
    private boolean retainedForConfigChange;
    /**
     * When set, row 0 is played once the service is connected or the adapter is set up, unless a
     * specific pendingAutoPlayIndex is waiting; onCreate starts it as false.
     */
    private boolean autoPlayPending;
    /**
     * Created with the no-argument constructor while the activity is constructed on the main
     * thread, so it posts to the main looper; showTrackInfo and onPrepareDialog use it to run
     * dialog work there.
     */
    private final Handler mainHandler = new Handler();
    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }
    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (!"com.mivorio.dev661033.app997082.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.mivorio.dev661033.app997082.SetRingtoneService.ERROR".equals(action);
            }
        }
    }
    /**
     * Handles the playlist manager service's replies: a loaded or expanded playlist replaces the
     * local one and is handed to the service, a missing saved playlist triggers an expansion, and
     * an expansion error stops the refresh spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.mivorio.dev661033.app997082.Audio554117.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Decided against the old playlist before the field is replaced; it is also true
                // when the service holds no playlist at all, so a fresh service receives the new
                // list as well.
                boolean isPlaylistActive = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
                // The modes are resolved before the swap because the resolve methods can fall back
                // to the current playlist's fields, and they are then copied onto the new playlist
                // so a reload keeps the user's choice.
                Playlist.RepeatMode repeatMode = resolveRepeatMode();
                Playlist.ShuffleMode shuffleMode = resolveShuffleMode();
                // The manager exposes its result through a static accessor; a null result leaves
                // the current playlist and controls as they were.
                Playlist tempPlaylist = Audio554117_PlaylistManager.getCurrentPlaylist();
                if (tempPlaylist != null) {
                    playlist = tempPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // syncServicePlaylist first carries the service's current track index over to
                    // the new list; the setPlaylist call below then hands the list over again for
                    // a session that was already on this playlist and resets the resume position.
                    syncServicePlaylist(playlist);
                    setupPlaylistAdapter();
                    updateShuffleButton(resolveShuffleMode());
                    updateRepeatButton(resolveRepeatMode());
                    // Writes the just-loaded list back through the manager, which also makes it
                    // the manager's current playlist.
                    savePlaylist();
                    if (isPlaylistActive) {
                        audioService.setPlaylist(playlist);
                        audioService.resumePosition = 0;
                    }
                    updateControls();
                    // Restarts the paused-time blink, which stopBlinking or onStop may have
                    // stopped, when the service is paused on this playlist.
                    if (audioService != null && isPlaylistActive() && audioService.getState() == AudioService.PlaybackState.Paused) {
                        if (blinker != null) {
                            blinker.start();
                        }
                    }
                }
            } else if ("com.mivorio.dev661033.app997082.Audio554117.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No usable saved playlist, so the manager is asked to build one from the resource
                // arrays; the reply comes back as PLAYLIST_EXPANDED or ERROR.
                expandPlaylist();
            } else if ("com.mivorio.dev661033.app997082.Audio554117.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same hand-over as for a loaded playlist minus the save, since expandPlaylist
                // already asks the manager to save after expanding; the refresh spinner stops even
                // when the manager returned no playlist.
                boolean isPlaylistActive = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode repeatMode = resolveRepeatMode();
                Playlist.ShuffleMode shuffleMode = resolveShuffleMode();
                Playlist tempPlaylist = Audio554117_PlaylistManager.getCurrentPlaylist();
                if (tempPlaylist != null) {
                    playlist = tempPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    setupPlaylistAdapter();
                    updateShuffleButton(resolveShuffleMode());
                    updateRepeatButton(resolveRepeatMode());
                    if (isPlaylistActive) {
                        audioService.setPlaylist(playlist);
                        audioService.resumePosition = 0;
                    }
                }
                stopRefreshAnimation();
            } else if ("com.mivorio.dev661033.app997082.Audio554117.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {

            } else if ("com.mivorio.dev661033.app997082.Audio554117.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The status extra carries a PlaylistStatus constant name; valueOf throws
                // IllegalArgumentException for a name that is not one of its constants. Only
                // ERROR_EXPANDING has a visible effect here, stopping the spinner started by
                // expandPlaylist.
                String status = intent.getStringExtra("com.mivorio.dev661033.app997082.PlaylistManager.extra.STATUS");

                if (status != null) {
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);

                    switch (playlistStatus) {
                        case ERROR_SAVING:
                            break;
                        case ERROR_LOADING:
                            break;
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;
                    }
                }
            }
        }
    }
    /**
     * Mirrors AudioService broadcasts into the controls. All of them are ignored unless the
     * service is playing this activity's playlist, so another screen's session does not change
     * this screen's seek bar or title.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (!isPlaylistActive()) {
                return;
            }

            if ("com.mivorio.dev661033.app997082.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.mivorio.dev661033.app997082.extra.STATE");

                intent.getIntExtra("com.mivorio.dev661033.app997082.extra.PLAYER_TYPE", 0);
                // The state extra must hold a PlaybackState constant name: Enum.valueOf throws
                // NullPointerException for a missing extra and IllegalArgumentException for an
                // unknown name.
                switch (AudioService.PlaybackState.valueOf(stateName)) {
                    // Paused keeps the play button visible and starts the blinker so the current
                    // time flashes.
                    case Paused:
                        setPlayPauseVisibility(false);
                        if (blinker != null) {
                            blinker.start();
                        }
                        break;
                    case Playing:
                        updateControls();
                        setPlayPauseVisibility(true);
                        stopBlinking();
                        break;
                    // A new track is starting: show its text, show the pause button and rewind the
                    // seek bar and time label to zero.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        setPlayPauseVisibility(true);
                        stopBlinking();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;
                    case Stopped:
                        // onStop clears the cached seek bar, so it is looked up again before being
                        // reset.
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        setPlayPauseVisibility(false);
                        stopBlinking();
                        // Clears the title unless it already shows the no_track text, which then
                        // stays in place.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                }
                // Rebinds every row after a state change so the rows can reflect the new playback
                // state.
                RecyclerView.Adapter adapter = Audio554117.this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev661033.app997082.broadcast.POSITION_CHANGED".equals(action)) {
                // The position extra defaults to 0 when absent; the label is formatted by
                // TimeFormatter from the same value the seek bar shows.
                if (seekBar != null) {
                    int seekPosition = intent.getIntExtra("com.mivorio.dev661033.app997082.extra.SEEK_POSITION", 0);

                    seekBar.setProgress(seekPosition);
                    setCurrentTime(TimeFormatter.format(seekPosition));
                }
            } else if ("com.mivorio.dev661033.app997082.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlayingText = intent.getStringExtra("com.mivorio.dev661033.app997082.extra.NOW_PLAYING_TEXT");

                // An empty text becomes the no_track placeholder; a non-empty text arriving while
                // the service is stopped blanks the title, unless the title already shows the
                // placeholder.
                if (nowPlayingText == null || nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.no_track);
                } else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                    nowPlayingText = "";
                }
                setTrackTitle(nowPlayingText);
            } else if ("com.mivorio.dev661033.app997082.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("com.mivorio.dev661033.app997082.extra.ERROR_MESSAGE");

                // The error text replaces the title and, through setTrackTitle, also becomes
                // statusText, so updateControls leaves it in place while the title view is still
                // cached.
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }
    /**
     * Connection for AudioService; on connect it reconciles the activity's playlist with the one
     * the service holds and performs any pending auto-play.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // The binder holds a reference to the service; its get() result is checked for null
            // below before use.
            ServiceBinder binder = (ServiceBinder) service;

            audioService = (AudioService) binder.serviceReference.get();
            serviceBound = true;
            updateControls();
            if (audioService != null && isPlaylistActive()) {
                if (audioService.getState() == AudioService.PlaybackState.Paused) {
                    if (blinker != null) {
                        blinker.start();
                    }
                }
            }
            // If the service already holds a non-empty version of this playlist, the activity
            // adopts the service's instance so both share the current index and state; if the
            // service holds no playlist or an empty one, it gets the activity's; a different
            // non-empty playlist in the service is left alone.
            if (playlist != null && audioService != null) {
                Playlist livePlaylist = audioService.getPlaylist();

                if (livePlaylist != null && livePlaylist.size() != 0) {
                    if (playlist.isSamePlaylist(livePlaylist)) {
                        playlist = livePlaylist;
                        // Resume position and auto-resume are turned off whenever the activity
                        // adopts or supplies the playlist, so the service does not pick up an old
                        // position on its own.
                        audioService.resumePosition = 0;
                        audioService.setAutoResume(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) Audio554117.this.recyclerView.getAdapter();

                        if (adapter != null) {
                            adapter.setPlaylist(livePlaylist);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.resumePosition = 0;
                    audioService.setAutoResume(false);
                }
                // An index from the launching intent wins over autoPlayPending, and both are
                // cleared after one play so a later reconnect does not start playback again.
                // Example: launched with AutoPlayTrack 2, the first connect plays row 2 and sets
                // the index back to -1.
                if (pendingAutoPlayIndex >= 0) {
                    playTrack(pendingAutoPlayIndex);
                    pendingAutoPlayIndex = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }
            // The indicators are refreshed here because the resolve methods can fall back to
            // playlist or service values that are only now available.
            updateShuffleButton(resolveShuffleMode());
            updateRepeatButton(resolveRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // Only the flag is cleared; audioService keeps its last reference, and the null checks
            // elsewhere test that field, not this flag.
            serviceBound = false;
        }
    };
    /**
     * Connection for AudioCacheService, used by the context options and the cache sync task when
     * present; without it those options fall back to start intents.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;

            audioCacheService = (AudioCacheService) binder.serviceReference.get();
            cacheBound = true;
            // Selects the cache data file first and then merges this activity's own cache file
            // into it, so the merge lands in the selected cache.
            audioCacheService.setCurrentCache("audio_cache.dat");
            audioCacheService.mergeCache("Audio554117_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            cacheBound = false;
            // Drops the playlist load task reference along with the binding flag.
            trackInfoTask = null;
        }
    };
    /**
     * Playlist index from the launch intent that is still waiting to play; -1 means none.
     */
    private int pendingAutoPlayIndex = -1;
    /**
     * The sound option (ringtone, notification or alarm) and the row index of a sound request that
     * is waiting on a permission; both are -1 when nothing is pending.
     */
    private int pendingPermRequest = -1;
    private int pendingPermLevel = -1;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private LocalBroadcastManager broadcastManager;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * Blink callback for the current-time label while paused: each tick flips the label between
     * visible and invisible, and a tick with no label found is skipped without changing
     * blinkState.
     */
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {

        @Override
        public void run() {
            if (currentTimeView != null) {
                if (blinkState) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkState = !blinkState;
            }
        }
    });
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Refresh menu item, kept to expand or collapse its action view; null when the menu is not
     * built yet or the item was removed because needRefresh is false.
     */
    private MenuItem refreshMenuItem;
    /**
     * Records a spinner start requested before the menu existed, so onCreateOptionsMenu can carry
     * it out.
     */
    private boolean progressStartPending;
    /**
     * Controls whether the refresh item stays in the options menu; set when the playlist is
     * expandable.
     */
    private boolean needRefresh;
    private Playlist playlist;
    private PlaylistLoadTask trackInfoTask;
    /**
     * Polls the service position once per PROGRESS_UPDATE_DELAY and reposts itself only while
     * playing, so the loop ends by itself on pause or stop. A -1 position is passed to
     * setProgress, which ProgressBar clamps to its minimum, and the label shows 0:00.
     */
    private Runnable progressUpdater = new Runnable() {

        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int currentPosition = audioService.getPosition();

                    if (currentPosition != -1) {
                        seekBar.setProgress(currentPosition);
                        setCurrentTime(TimeFormatter.format(currentPosition));
                    } else {
                        seekBar.setProgress(currentPosition);
                        setCurrentTime("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, PROGRESS_UPDATE_DELAY);
                    }
                }
            }
        }
    };

    @Override
    protected final boolean isAdEnabled() {
        // Asks the shared ad configuration with the key none.
        return adConfig.isEnabled(this, "none");
    }

    @Override
    public final String[] getActivityClasses() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected final String getActivityTitle() {
        return getString(R.string.Audio554117_activity_title);
    }

    @Override
    protected final void setContentLayout() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Builds the screen in a fixed order: inflate the controls stub before looking up the buttons,
     * wire the listeners, restore saved state, then pick the playlist source. The playlist comes
     * either straight from resource arrays or, for expandable lists, from the manager service,
     * whose reply arrives later through PlaylistManagerReceiver.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        broadcastManager = LocalBroadcastManager.getInstance(this);
        setActivityTitle(R.string.Audio554117_activity_title);
        ViewStub musicViewStub = (ViewStub) findViewById(R.id.music_controls);

        if (musicViewStub != null) {
            // With NO_ID as the inflated id, the inflated view keeps the id given in its own
            // layout instead of taking the stub's id.
            musicViewStub.setLayoutResource(R.layout.music_controls);
            int inflatedId = View.NO_ID;
            musicViewStub.setInflatedId(inflatedId);
            View musicView = musicViewStub.inflate();

            // If inflation yields no view, the stub is hidden.
            if (musicView == null) {
                musicViewStub.setVisibility(View.GONE);
            }
        }
        // Play and pause are cached in fields because setPlayPauseVisibility toggles them often;
        // each button that is found is routed to onClick.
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
        ImageButton button = (ImageButton) findViewById(R.id.prev);

        if (button != null) {
            button.setOnClickListener(this);
        }
        button = (ImageButton) findViewById(R.id.next);
        if (button != null) {
            button.setOnClickListener(this);
        }
        button = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (button != null) {
            button.setOnClickListener(this);
        }
        button = (ImageButton) findViewById(R.id.indicator_repeat);
        if (button != null) {
            button.setOnClickListener(this);
        }

        // The layout is expected to contain the recycler; it is used here without a null check.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Resolved once per instance; -1 marks it as unset.
        if (defaultTitleRes == -1) {
            defaultTitleRes = AppInfo.getAppNameResId(this);
        }

        // Set when a track info fetch was pending at save time; together with showingTrackInfo it
        // picks a zero maximum age for the playlist load below.
        boolean playlistLive = false;

        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean(SHOWING_TRACK_INFO);
            lastBadHtml = savedInstanceState.getString(LAST_BAD_HTML);
            pendingItem = savedInstanceState.getParcelable(GETTING_TRACK_INFO);
            if (pendingItem != null) {
                playlistLive = true;
            }
            trackInfoTitle = savedInstanceState.getString(TRACK_INFO_TITLE);
            trackInfoAlbum = savedInstanceState.getString(TRACK_INFO_ALBUM);
            trackInfoArtist = savedInstanceState.getString(TRACK_INFO_ARTIST);
            trackInfoYear = savedInstanceState.getString(TRACK_INFO_YEAR);
            trackInfoShoutcast = savedInstanceState.getString(TRACK_INFO_SHOUTCAST);
            trackInfoDescription = savedInstanceState.getString(TRACK_INFO_DESCRIPTION);
            trackInfoScrollY = savedInstanceState.getInt(TRACK_INFO_SCROLL_Y, 0);
            statusText = savedInstanceState.getString(STATUS_TEXT);
            // Puts the saved title text back before any service update can arrive.
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            progressStartPending = savedInstanceState.getBoolean(START_PROGRESS_WHEN_ACTION_READY);
            needRefresh = savedInstanceState.getBoolean(NEED_REFRESH_ACTION);
            playlistExpandable = savedInstanceState.getBoolean(PLAYLIST_IS_EXPANDABLE);
        }

        Intent intent = getIntent();

        if (intent != null) {
            // The auto-play index is taken only on a fresh start; after recreation it is -1, so a
            // rotation does not restart the track.
            pendingAutoPlayIndex = savedInstanceState == null ? intent.getIntExtra(AUTOPLAY_TRACK, -1) : -1;
            intent.getBooleanExtra(FROM_NOTIFICATION, false);
        }
        autoPlayPending = false;
        // With the manager idle, an expandable playlist is loaded from its saved JSON with a
        // maximum age of 24 × 60 × 60 × 1000 = 86,400,000 ms, or 0 when the info dialog or a fetch
        // was active; needRefresh makes the refresh item appear. A non-expandable playlist is
        // built right here instead.
        if (!Audio554117_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio554117_track_types, R.array.Audio554117_track_files);
            if (playlistExpandable) {
                needRefresh = true;
                loadPlaylist(playlistLive || showingTrackInfo ? 0L : 24L * 60L * 60L * 1000L);
            } else {
                Playlist.PlaylistBuilder playlistBuilder = new Playlist.PlaylistBuilder(this);
                // Folder and id match those set in expandPlaylist, so a directly built playlist
                // and an expanded one carry the same id and asset folder.
                playlistBuilder.folder = "Audio554117/playlist_44";
                playlistBuilder = playlistBuilder.addTracks(this, R.array.Audio554117_track_files, R.array.Audio554117_track_titles, R.array.Audio554117_track_descriptions, R.array.Audio554117_track_types);
                playlistBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
                playlistBuilder.shuffleMode = resolveShuffleMode();
                playlistBuilder.repeatMode = resolveRepeatMode();
                playlistBuilder.id = getClass().getName();
                playlist = playlistBuilder.build();
                setupPlaylistAdapter();
            }
        } else {
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio554117_track_types, R.array.Audio554117_track_files);
                needRefresh = playlistExpandable;
            }
            if (Audio554117_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        // Routes the hardware volume keys to the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdHelper.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();

        if (display != null) {
            rotation = display.getRotation();
        }
        // Opaque white is the sentinel that makes applyColors take the primary color from the
        // toolbar theme.
        applyColors(0xffffffff);
    }

    /**
     * Derives the control tints and applies them: primary to play, pause, previous, next, the
     * title and both time labels, accent to the shuffle and repeat indicators. Passing 0xffffffff
     * means take the primary color from the toolbar theme's text color; any other value is used as
     * given.
     */
    private void applyColors(int primary) {
        if (primary == 0xffffffff) {
            int toolbarTheme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            // With no toolbar theme, primaryColor keeps its previous value, 0xdfffffff on first
            // use.
            if (toolbarTheme != 0) {
                primaryColor = ThemeUtils.getControlColor(ThemeUtils.getTextColor(this, toolbarTheme));
            }
        } else {
            primaryColor = primary;
        }
        // Accent falls back to the primary color when there is no toolbar theme.
        int accent = primaryColor;
        int toolbarTheme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            accent = ThemeUtils.getSecondaryColor(ThemeUtils.getTextColor(this, toolbarTheme), primaryColor);
        }
        accentColor = accent;

        ImageView imageView = (ImageView) findViewById(R.id.play);

        if (imageView != null) {
            imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(primaryColor);
        }
        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(primaryColor);
        }
        imageView = (ImageView) findViewById(R.id.prev);
        if (imageView != null) {
            imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.next);
        if (imageView != null) {
            imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        // These starting tints are later replaced by updateShuffleButton and updateRepeatButton,
        // which use primary for an active mode and accent for an inactive one.
        imageView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (imageView != null) {
            imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        textView = (TextView) findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(primaryColor);
        }
    }

    /**
     * Opaque white means no toolbar color, so the controls background keeps its color; the text
     * color is passed on to applyColors, where the same white sentinel falls back to the theme.
     */
    @Override
    protected final void onToolbarColorsChanged(int color, int textColor) {
        if (color != 0xffffffff) {
            toolbarColor = color;
            LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);

            if (layout != null) {
                layout.setBackgroundColor(toolbarColor);
            }
        }
        applyColors(textColor);
    }

    private static String eventName() {
        // Yields audio_event.
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Each start reads the player type, binds to AudioService unless already bound or binding,
     * registers the three local receivers that onStop removed, and refreshes the controls from
     * whatever the service reports.
     */
    @Override
    public void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;

            // BIND_AUTO_CREATE creates the service if it is not running; the action and the player
            // type extra 0 ride along on the bind intent.
            Intent intent = new Intent("com.mivorio.dev661033.app997082.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.mivorio.dev661033.app997082.extra.PLAYER_TYPE", 0);
            bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }

        // The receiver fields double as registration markers: onStop unregisters and nulls them,
        // so each start registers fresh instances exactly once.
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev661033.app997082.broadcast.STATE_CHANGED");

            filter.addAction("com.mivorio.dev661033.app997082.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev661033.app997082.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev661033.app997082.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev661033.app997082.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }
        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev661033.app997082.SetRingtoneService.RINGTONE_SET");

            filter.addAction("com.mivorio.dev661033.app997082.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }
        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev661033.app997082.Audio554117.PlaylistManager.broadcast.PLAYLIST_LOADED");

            filter.addAction("com.mivorio.dev661033.app997082.Audio554117.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev661033.app997082.Audio554117.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev661033.app997082.Audio554117.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev661033.app997082.Audio554117.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }

        // When no service reference is held yet, this shows the no_track state until
        // onServiceConnected calls it again.
        updateControls();
    }

    /**
     * Coming back from the background, an expandable playlist is refreshed by the manager's last
     * status: EXPANDED starts a new expansion, SAVED reloads the JSON if it is under 86,400,000 ms
     * old, and any other status does nothing here.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdHelper.refresh();
            PlaylistStatus expandStatus = Audio554117_PlaylistManager.getStatus(this);

            if (expandStatus == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (expandStatus == PlaylistStatus.SAVED) {
                loadPlaylist(24L * 60L * 60L * 1000L);
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onPause() {
        // Stores the list scroll position and current track before the screen may be stopped or
        // destroyed.
        super.onPause();
        saveListPosition();
        retainedForConfigChange = false;
    }

    @Override
    public final void reloadAds() {
        super.reloadAds();
        AdHelper.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Undoes onStart: saves an expandable playlist unless the manager is already saving or
     * expanding, cancels the sync task, unbinds, stops blinking and unregisters the receivers. The
     * cached seek bar and title view are dropped so the next updateControls or setTrackTitle looks
     * them up again, and the spinner collapses.
     */
    @Override
    public void onStop() {
        super.onStop();

        if (playlistExpandable && !Audio554117_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        if (syncTask != null) {
            syncTask.cancel(true);
            syncTask = null;
        }
        if (serviceBound || serviceBinding) {
            unbindService(audioServiceConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        stopBlinking();
        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        // A null trackTitleView is one of the conditions under which updateControls rewrites the
        // title from the service, so the title is refreshed on the next start.
        trackTitleView = null;
        seekBar = null;
        stopRefreshAnimation();
    }

    @Override
    public void onDestroy() {
        // The info fetch is cancelled before super.onDestroy, and the pending item and service
        // reference are dropped along with the activity.
        if (metadataTask != null) {
            metadataTask.cancel(true);
            metadataTask = null;
        }
        pendingItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that the instance is being retained across a configuration change; onPause clears
        // the mark.
        retainedForConfigChange = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves the info dialog state, the title text and the refresh flags so onCreate can rebuild
     * the screen after recreation.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Stored only when set, so otherwise onCreate's getParcelable returns null and no fetch is
        // resumed.
        if (pendingItem != null) {
            outState.putParcelable(GETTING_TRACK_INFO, pendingItem);
        }
        outState.putString(LAST_BAD_HTML, lastBadHtml);
        outState.putBoolean(SHOWING_TRACK_INFO, showingTrackInfo);
        // The scroll offset is read live from the dialog's scroll view while it is showing, so it
        // matches what the user sees at save time; otherwise nothing is stored and onCreate reads
        // 0.
        if (showingTrackInfo && trackInfoView != null) {
            View trackInfoScrollView = trackInfoView.findViewById(R.id.scrollview);

            if (trackInfoScrollView != null) {
                trackInfoScrollY = trackInfoScrollView.getScrollY();
                outState.putInt(TRACK_INFO_SCROLL_Y, trackInfoScrollY);
            }
        }
        outState.putString(TRACK_INFO_TITLE, trackInfoTitle);
        outState.putString(TRACK_INFO_ALBUM, trackInfoAlbum);
        outState.putString(TRACK_INFO_ARTIST, trackInfoArtist);
        outState.putString(TRACK_INFO_YEAR, trackInfoYear);
        outState.putString(TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
        outState.putString(TRACK_INFO_DESCRIPTION, trackInfoDescription);
        outState.putBoolean(START_PROGRESS_WHEN_ACTION_READY, progressStartPending);
        outState.putBoolean(NEED_REFRESH_ACTION, needRefresh);
        outState.putBoolean(PLAYLIST_IS_EXPANDABLE, playlistExpandable);
        outState.putString(STATUS_TEXT, statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Starts a rebuild of the playlist by the manager service: it seeds the manager's current
     * playlist with one built without tracks but with the folder, modes and id, passes the four
     * resource array ids, and asks for the result to be saved to the JSON file. The reply comes as
     * PLAYLIST_EXPANDED or ERROR, and the spinner runs until then.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.mivorio.dev661033.app997082.Audio554117.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio554117_PlaylistManager.class);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);

        builder.folder = "Audio554117/playlist_44";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = resolveShuffleMode();
        builder.repeatMode = resolveRepeatMode();
        builder.id = getClass().getName();
        Audio554117_PlaylistManager.setCurrentPlaylist(builder.build());
        intent.putExtra("com.mivorio.dev661033.app997082.PlaylistManager.extra.FILES_RES_ID", R.array.Audio554117_track_files);
        intent.putExtra("com.mivorio.dev661033.app997082.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio554117_track_titles);
        intent.putExtra("com.mivorio.dev661033.app997082.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio554117_track_descriptions);
        intent.putExtra("com.mivorio.dev661033.app997082.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio554117_track_types);
        intent.putExtra("com.mivorio.dev661033.app997082.PlaylistManager.extra.FILENAME", "Audio554117_playlist.json");
        intent.putExtra("com.mivorio.dev661033.app997082.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshAnimation();
    }

    /**
     * Creates the adapter on first use and afterwards swaps its playlist, then restores the saved
     * scroll position. With a playlist and a service, a pending auto-play starts only when the
     * service is stopped, or paused on another playlist, so a track already playing here is not
     * restarted; the pending request is cleared either way.
     */
    private void setupPlaylistAdapter() {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio554117));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) Audio554117.this.recyclerView.getAdapter();

            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        restoreListPosition();
        if (playlist == null || audioService == null) {
            return;
        }
        // Example: pendingAutoPlayIndex 3 while the service is paused on another screen's list
        // plays row 3; the same index while the service plays this list starts nothing, yet the
        // index still drops to -1.
        if (pendingAutoPlayIndex >= 0) {
            boolean isPlaylistActive = playlist.isSamePlaylist(audioService.getPlaylist());
            if (audioService.isStopped() || (audioService.isPaused() && !isPlaylistActive)) {
                playTrack(pendingAutoPlayIndex);
            }
            pendingAutoPlayIndex = -1;
        } else if (autoPlayPending) {
            boolean isPlaylistActive = playlist.isSamePlaylist(audioService.getPlaylist());
            if (audioService.isStopped() || (audioService.isPaused() && !isPlaylistActive)) {
                playTrack(0);
            }
        } else {
            return;
        }
        autoPlayPending = false;
    }

    @Override
    public final void onItemClick(int position) {
        // Negative positions, such as RecyclerView.NO_POSITION (-1), are ignored.
        if (position < 0) {
            return;
        }
        playTrack(position);
        eventName();
        getString(R.string.Audio554117_activity_title);
    }

    /**
     * Selects the row in the local playlist first, then, only if the adapter has that item and the
     * service is known, hands the playlist to the service and sends a play intent carrying the
     * index. Auto-resume is switched off so the chosen track starts rather than an earlier
     * position. Dropping trackTitleView lets updateControls rewrite the title; when not bound,
     * binding again makes onServiceConnected refresh the controls.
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
        if (item == null || audioService == null) {
            return;
        }

        audioService.setPlaylist(playlist);
        audioService.resumePosition = 0;
        audioService.setAutoResume(false);
        Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
        intent.putExtra(TRACK_INDEX, position);
        startService(intent);
        trackTitleView = null;
        if (!serviceBound) {
            serviceBinding = true;
            bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        } else {
            updateControls();
        }
    }

    private SharedPreferences getPrefs() {
        return getSharedPreferences(PREFS, MODE_PRIVATE);
    }

    /**
     * Applies a repeat mode everywhere it lives: the service, the local playlist, the indicator
     * and the PREFS file, where commit writes synchronously. A null or empty toast text shows
     * nothing.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastText) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        updateRepeatButton(repeatMode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();

            if (editor != null) {
                editor.putString(REPEAT_MODE, repeatMode.name());
                editor.commit();
            }
        }
        if (toastText != null && toastText.length() > 0) {
            showToast(toastText);
        }
    }

    /**
     * Switches shuffle on the local playlist and on the service's playlist, shuffling the local
     * one when turning shuffle on. The service's list is shuffled as well only when hasSameOrder
     * reports that it does not already match the local order. The mode is then shown on the
     * indicator and stored in PREFS.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toastText) {
        Playlist livePlaylist = null;

        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        if (audioService != null) {
            livePlaylist = audioService.getPlaylist();
        }
        if (livePlaylist != null) {
            livePlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE && (playlist == null || !livePlaylist.hasSameOrder(playlist))) {
                livePlaylist.shuffle();
            }
        }
        updateShuffleButton(shuffleMode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();

            if (editor != null) {
                editor.putString(PLAYLIST_MODE, shuffleMode.name());
                editor.commit();
            }
        }
        if (toastText != null && toastText.length() > 0) {
            showToast(toastText);
        }
    }

    /**
     * Preference first, then the local playlist, then the service, then OFF. Because
     * savedRepeatMode reads with an OFF default, the fallbacks are reached only when getPrefs
     * returns null; a stored name that is not a RepeatMode constant makes valueOf throw
     * IllegalArgumentException.
     */
    private Playlist.RepeatMode resolveRepeatMode() {
        Playlist.RepeatMode repeatMode = savedRepeatMode();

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
     * Same chain as resolveRepeatMode, ending in SEQUENTIAL; the SEQUENTIAL default in
     * savedShuffleMode means the stored preference decides whenever preferences are available.
     */
    private Playlist.ShuffleMode resolveShuffleMode() {
        Playlist.ShuffleMode shuffleMode = savedShuffleMode();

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

    private Playlist.RepeatMode savedRepeatMode() {
        SharedPreferences prefs = getPrefs();

        if (prefs != null) {
            String repeatModeName = prefs.getString(REPEAT_MODE, Playlist.RepeatMode.OFF.name());

            return Playlist.RepeatMode.valueOf(repeatModeName);
        } else {
            return null;
        }
    }

    private Playlist.ShuffleMode savedShuffleMode() {
        SharedPreferences prefs = getPrefs();

        if (prefs != null) {
            String shuffleModeName = prefs.getString(PLAYLIST_MODE, Playlist.ShuffleMode.SEQUENTIAL.name());

            return Playlist.ShuffleMode.valueOf(shuffleModeName);
        } else {
            return null;
        }
    }

    /**
     * Scrolls to the first row saved by saveListPosition in the activity's own preferences, or to
     * row 0 if none was saved.
     */
    private void restoreListPosition() {
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);

        if (prefs != null) {
            int firstIndex = prefs.getInt(LIST_INDEX, 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(firstIndex);
            }
        }
    }

    private void saveListPosition() {
        if (layoutManager != null) {
            // The first completely visible row is stored, and NO_POSITION (-1) becomes 0 when no
            // row is fully visible. Example: with row 7 cut off at the top and row 8 fully shown,
            // 8 is saved.
            int firstIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstIndex == RecyclerView.NO_POSITION) {
                firstIndex = 0;
            }
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);

            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();

                if (editor != null) {
                    editor.putInt(LIST_INDEX, firstIndex);
                    // The player state name and current index are stored alongside when a playlist
                    // exists.
                    if (playlist != null) {
                        editor.putString(PLAYER_STATE, playlist.playerState.name());
                        editor.putInt(CURRENT_TRACK, playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * Inflates the menu, shows share as an icon action or removes it, and keeps the refresh item
     * only when needRefresh is set; a spinner start requested before the menu existed is carried
     * out now.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();

        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if (shareMenuEnabled) {
            MenuItem item = menu.findItem(R.id.share);

            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        if (needRefresh) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressStartPending) {
                startRefreshAnimation();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.createOptionsMenu(inflater, menu);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Checks the submenu entry matching the effective shuffle and repeat modes each time the
        // menu opens; an unlisted mode falls through the default label to the off entry.
        MenuItem menuItem = menu.findItem(R.id.shuffle_mode);

        if (menuItem != null) {
            SubMenu shuffleSubMenu = menuItem.getSubMenu();

            if (shuffleSubMenu != null) {
                Playlist.ShuffleMode shuffleMode = resolveShuffleMode();
                MenuItem selectedItem = null;

                switch (shuffleMode) {
                    default:
                    case SEQUENTIAL:
                        selectedItem = shuffleSubMenu.findItem(R.id.shuffle_mode_off);
                        break;
                    case SHUFFLE:
                        selectedItem = shuffleSubMenu.findItem(R.id.shuffle_mode_on);
                        break;
                }
                if (selectedItem != null) {
                    selectedItem.setChecked(true);
                }
            }
        }
        menuItem = menu.findItem(R.id.repeat_mode);
        if (menuItem != null) {
            SubMenu repeatSubMenu = menuItem.getSubMenu();

            if (repeatSubMenu != null) {
                Playlist.RepeatMode repeatMode = resolveRepeatMode();
                MenuItem selectedItem = null;

                switch (repeatMode) {
                    default:
                    case OFF:
                        selectedItem = repeatSubMenu.findItem(R.id.repeat_mode_off);
                        break;
                    case ONE_TRACK:
                        selectedItem = repeatSubMenu.findItem(R.id.repeat_mode_single);
                        break;
                    case ALL_TRACKS:
                        selectedItem = repeatSubMenu.findItem(R.id.repeat_mode_all);
                        break;
                }
                if (selectedItem != null) {
                    selectedItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;

        // handled decides whether the base class also sees the item; the shuffle entries, and the
        // repeat entries when there is no playlist, leave it false and so reach
        // super.onOptionsItemSelected.
        switch (item.getItemId()) {
            case R.id.goto_current_track:
                // A current index of -1 means no current track, answered with a toast.
                if (playlist != null && playlist.getCurrentIndex() != -1) {
                    layoutManager.scrollToPosition(playlist.getCurrentIndex());
                } else {
                    Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                }
                handled = true;
                break;
            case R.id.refresh:
                // Saves the scroll position before the expansion replaces the adapter's playlist,
                // so setupPlaylistAdapter can restore it afterwards.
                saveListPosition();
                expandPlaylist();
                eventName();
                getString(R.string.Audio554117_activity_title);
                handled = true;
                break;
            case R.id.share:
                // Share text, in order of preference: the service's now-playing text wrapped in
                // listening_to, plus the URI of a remote current item; otherwise the local current
                // item via describeItem; otherwise listening_to with the app name. Example: text
                // Song on a remote item gives the listening_to text for Song, a space, then the
                // URI.
                String message = "";

                if (audioService != null && audioService.hasCurrentTrack()) {
                    String trackTitle = audioService.getNowPlayingText();

                    if (trackTitle != null && trackTitle.length() > 0 && !trackTitle.equals(getString(R.string.no_track))) {
                        message = getString(R.string.listening_to, trackTitle);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isRemote()) {
                        if (message.length() > 0) {
                            message = message + " ";
                        }
                        message = message + currentItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    message = describeItem(playlist.getCurrentItem());
                }
                if (message.length() == 0) {
                    message = getString(R.string.listening_to, AppInfo.getAppName(this, defaultTitleRes));
                }

                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, message);
                startActivity(shareIntent);
                handled = true;
                break;
            case R.id.stop:
                // Stop goes to the service as a start intent with its stop action; with no service
                // nothing is sent, but the item still counts as handled.
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                handled = true;
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
        }
        if (handled) {
            return handled;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * True only when a service and a playlist exist and isSamePlaylist reports that the service
     * holds this playlist; the receivers and controls use it to ignore other sessions.
     */
    private boolean isPlaylistActive() {
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Builds a row's long-press menu: the group id is the option code and the item id is the row
     * index, which onContextItemSelected reads back. An invalid index produces no entries at all.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int listIndex) {
        if (playlist == null || !playlist.isValidIndex(listIndex)) {
            return;
        }
        AudioItem item = playlist.getItem(listIndex);

        if (item != null) {
            menu.setHeaderTitle(item.title);
            // Track info is offered only when the row has an item; otherwise the header falls back
            // to the generic menu title.
            menu.add(TRACK_INFO_OPTION, listIndex, 0, R.string.audio_context_menu_track_info);
        } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }
        // The ringtone entry also needs a device that isPhoneDevice judges to have telephony.
        if (ringtoneEnabled && isPhoneDevice()) {
            menu.add(RINGTONE_OPTION, listIndex, 0, R.string.audio_context_menu_ringtone);
        }
        if (notificationEnabled) {
            menu.add(NOTIFICATION_OPTION, listIndex, 0, R.string.audio_context_menu_notification_sound);
        }
        if (alarmEnabled) {
            menu.add(ALARM_OPTION, listIndex, 0, R.string.audio_context_menu_alarm_sound);
        }
        if (shareEnabled) {
            menu.add(SHARE_OPTION, listIndex, 0, R.string.audio_context_menu_share);
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The item id carries the row index set in onCreateItemContextMenu; -1 and unknown groups
        // go to the base class, while every group handled here returns true.
        int listIndex = item.getItemId();

        if (listIndex != -1) {
            switch (item.getGroupId()) {
                case TRACK_INFO_OPTION:
                    if (playlist != null) {
                        AudioItem trackItem = playlist.getItem(listIndex);

                        if (trackItem != null) {
                            // Showing the progress dialog runs onPrepareDialog, which starts the
                            // fetch for pendingItem.
                            pendingItem = trackItem;
                            showDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                    break;
                case DOWNLOAD_OPTION:
                    if (playlist != null) {
                        AudioItem trackItem = playlist.getItem(listIndex);

                        // Only remote, non-live items are downloaded, directly through the bound
                        // cache service when present, otherwise by starting the cache service with
                        // a download intent that does not auto-play.
                        if (trackItem != null && trackItem.isRemote()) {
                            if (!trackItem.type.isLiveStream()) {
                                if (audioCacheService != null) {
                                    audioCacheService.download(trackItem.uri);
                                } else {
                                    Intent downloadIntent = new Intent("com.mivorio.dev661033.app997082.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);

                                    downloadIntent.putExtra("com.mivorio.dev661033.app997082.extra.FROM_URI", trackItem.uri);
                                    downloadIntent.putExtra("com.mivorio.dev661033.app997082.extra.AUTOPLAY", false);
                                    startService(downloadIntent);
                                }
                            }
                        }
                    }
                    break;
                case CANCEL_DOWNLOAD_OPTION:
                    // Cancelling needs the bound cache service; without it the option does
                    // nothing.
                    if (playlist != null && audioCacheService != null) {
                        AudioItem trackItem = playlist.getItem(listIndex);

                        if (trackItem != null) {
                            audioCacheService.cancelDownload(trackItem.uri);
                        }
                    }
                    break;
                // Downloads a remote, non-live item and lets the cache service start playback
                // afterwards: a play intent for AudioService carrying the index, playlist id,
                // manager action prefix, optional title and a pending reload of the saved playlist
                // is wrapped in a PendingIntent. Fresh request codes from IdGenerator keep these
                // PendingIntents distinct, since the system returns an existing PendingIntent for
                // an equal intent and request code.
                case DOWNLOAD_AND_PLAY_OPTION:
                    if (playlist != null) {
                        AudioItem trackItem = playlist.getItem(listIndex);

                        if (trackItem != null && trackItem.isRemote()) {
                            if (!trackItem.type.isLiveStream()) {
                                int pendingDownloadId = IdGenerator.next();
                                Playlist livePlaylist = playlist;
                                String trackTitle = trackItem.title;
                                Intent playIntent = new Intent("com.mivorio.dev661033.app997082.audio.action.PLAY", null, this, AudioService.class);

                                playIntent.putExtra(TRACK_INDEX, listIndex);
                                playIntent.putExtra("com.mivorio.dev661033.app997082.extra.PLAYER_TYPE", 0);
                                if (livePlaylist != null) {
                                    playIntent.putExtra("com.mivorio.dev661033.app997082.extra.PLAYLIST_ID", livePlaylist.id);
                                }
                                playIntent.putExtra("com.mivorio.dev661033.app997082.extra.PLAYLIST_MANAGER_PREFIX", Audio554117_PlaylistManager.getActionPrefix());
                                if (trackTitle != null && !trackTitle.isEmpty()) {
                                    playIntent.putExtra("com.mivorio.dev661033.app997082.extra.TITLE", trackTitle);
                                }
                                Intent loadIntent = Audio554117_PlaylistManager.createLoadIntent(this, "Audio554117_playlist.json");
                                playIntent.putExtra("com.mivorio.dev661033.app997082.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                                PendingIntent onPlaybackIntent = PendingIntent.getService(this, pendingDownloadId, playIntent, 0);
                                // A null PendingIntent means there is no play request to hand to
                                // the cache service, so the user gets an error toast instead of a
                                // download.
                                if (onPlaybackIntent != null) {
                                    if (audioCacheService != null) {
                                        audioCacheService.startDownload(trackItem.uri, false, true, onPlaybackIntent);
                                    } else {
                                        Intent downloadIntent = new Intent("com.mivorio.dev661033.app997082.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);

                                        downloadIntent.putExtra("com.mivorio.dev661033.app997082.extra.FROM_URI", trackItem.uri);
                                        downloadIntent.putExtra("com.mivorio.dev661033.app997082.extra.AUTOPLAY", true);
                                        downloadIntent.putExtra("com.mivorio.dev661033.app997082.extra.AUTOPLAY_INTENT", onPlaybackIntent);
                                        startService(downloadIntent);
                                    }
                                    eventName();
                                    getString(R.string.Audio554117_activity_title);
                                } else {
                                    Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                                }
                            }
                        }
                    }
                    break;
                case RINGTONE_OPTION:
                    // Each sound option first needs permission to write system settings; without
                    // it the user is sent to the settings screen, and onActivityResult resumes the
                    // request from there.
                    if (ringtoneEnabled) {
                        if (canWriteSettings()) {
                            setSoundWithPermission(RINGTONE_OPTION, listIndex);
                        } else {
                            requestSettingsPermission(RINGTONE_OPTION, listIndex);
                        }
                    }
                    break;
                case NOTIFICATION_OPTION:
                    if (notificationEnabled) {
                        if (canWriteSettings()) {
                            setSoundWithPermission(NOTIFICATION_OPTION, listIndex);
                        } else {
                            requestSettingsPermission(NOTIFICATION_OPTION, listIndex);
                        }
                    }
                    break;
                case ALARM_OPTION:
                    if (alarmEnabled) {
                        if (canWriteSettings()) {
                            setSoundWithPermission(ALARM_OPTION, listIndex);
                        } else {
                            requestSettingsPermission(ALARM_OPTION, listIndex);
                        }
                    }
                    break;
                case STOP_OPTION:
                    if (audioService != null && playlist != null) {
                        // Acts only when the long-pressed row is the current track of the playlist
                        // the service is playing; other rows are ignored.
                        boolean isSelectedIndex = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(listIndex);

                        if (isSelectedIndex) {
                            audioService.resumePosition = 0;
                            audioService.setAutoResume(false);
                            Intent stopIntent = new Intent(audioService.getStopAction(), null, this,
                                    audioService.getClass());
                            startService(stopIntent);
                        }
                    }
                    break;
                case CLEAR_OPTION:
                    if (audioService != null && playlist != null) {
                        // Resets the row's saved listening progress to 0: for the current track of
                        // the active playlist the service also seeks to 0, and the cache record is
                        // reset when the cache service is bound. Rows are rebound only if
                        // something was reset.
                        boolean doReset = false;

                        if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(listIndex)) {
                            audioService.resumePosition = 0;
                            audioService.setAutoResume(false);
                            audioService.seekTo(0);
                            if (audioCacheService != null) {
                                audioCacheService.setItemProgress(playlist.getUri(listIndex), 0);
                            }
                            doReset = true;
                        } else if (audioCacheService != null) {
                            audioCacheService.setItemProgress(playlist.getUri(listIndex), 0);
                            doReset = true;
                        }
                        if (doReset) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();

                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                case PAUSE_OPTION:
                    if (audioService != null && playlist != null) {
                        boolean isSelectedIndex = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(listIndex);

                        if (isSelectedIndex) {
                            audioService.resumePosition = 0;
                            audioService.setAutoResume(false);
                            Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());

                            startService(pauseIntent);
                        }
                    }
                    break;
                case PLAY_OPTION:
                    // Play and stream both go through playTrack; they differ only in the menu
                    // entry that leads here.
                    playTrack(listIndex);
                    eventName();
                    getString(R.string.Audio554117_activity_title);
                    break;
                case STREAM_OPTION:
                    playTrack(listIndex);
                    eventName();
                    getString(R.string.Audio554117_activity_title);
                    break;
                case DELETE_OPTION:
                    if (playlist != null) {
                        AudioItem trackItem = playlist.getItem(listIndex);

                        if (trackItem != null) {
                            // Deletes the cached file directly through the bound service,
                            // otherwise through a delete intent to the cache service.
                            if (audioCacheService != null) {
                                audioCacheService.deleteCacheFile(trackItem.uri);
                            } else {
                                Intent deleteIntent = new Intent("com.mivorio.dev661033.app997082.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);

                                deleteIntent.putExtra("com.mivorio.dev661033.app997082.extra.FROM_URI", trackItem.uri);
                                startService(deleteIntent);
                            }
                        }
                    }
                    break;
                case SHARE_OPTION:
                    if (shareEnabled) {
                        // describeItem returns an empty string only for an item with neither title
                        // nor URI, which then falls back to the app name.
                        Intent shareIntent = null;

                        if (playlist != null) {
                            AudioItem trackItem = playlist.getItem(listIndex);

                            if (trackItem != null) {
                                // describeItem already wraps a non-empty text in listening_to.
                                String desc = describeItem(trackItem);
                                if (desc.length() == 0) {
                                    desc = getString(R.string.listening_to, AppInfo.getAppName(this, defaultTitleRes));
                                }
                                shareIntent = new Intent(Intent.ACTION_SEND);
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra(Intent.EXTRA_TEXT, desc);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }

                        if (shareIntent != null) {
                            startActivity(shareIntent);
                        }
                    }
                    break;
                default:
                    return super.onContextItemSelected(item);
            }
            return true;
        } else {
            return super.onContextItemSelected(item);
        }
    }

    /**
     * Storage counts as available only in the MEDIA_MOUNTED state, so a read-only mount does not
     * count.
     */
    private static boolean isStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * A device counts as a phone when its phone type is anything but PHONE_TYPE_NONE, and also
     * when no TelephonyManager is available.
     */
    private boolean isPhoneDevice() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);

        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Remembers the option and row, then asks the user to open the system write-settings page for
     * this package; the result returns to onActivityResult with REQUEST_WRITE_SETTINGS. Declining
     * or cancelling the dialog clears the pending request.
     */
    private void requestSettingsPermission(final int type, final int listIndex) {
        pendingPermRequest = type;
        pendingPermLevel = listIndex;
        showPermissionDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
                                         @Override
                                         public void onClick(DialogInterface dialog, int which) {
                                             switch (which) {
                                                 case DialogInterface.BUTTON_POSITIVE:
                                                     Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                                     intent.setData(Uri.parse("package:com.mivorio.dev661033.app997082"));
                                                     startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
                                                     break;
                                                 case DialogInterface.BUTTON_NEGATIVE:
                                                 default:
                                                     pendingPermRequest = -1;
                                                     pendingPermLevel = -1;
                                                     break;
                                             }
                                         }
                                     },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingPermRequest = -1;
                        pendingPermLevel = -1;
                    }
                });
    }

    private boolean canWriteSettings() {
        // Below API 23 the check passes without asking; from API 23 on Settings.System.canWrite
        // decides.
        return !(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) || Settings.System.canWrite(this);
    }

    /**
     * Second permission step, since writing the sound needs external storage access. If already
     * granted, setSound runs at once and the pending request is cleared; otherwise the request
     * code is the option code, which onRequestPermissionsResult maps back. Example: notification
     * on row 5 requests with code 2, and a grant calls setSound(5, NOTIFICATION_TYPE).
     */
    private void setSoundWithPermission(final int type, final int listIndex) {
        pendingPermRequest = type;
        pendingPermLevel = listIndex;
        if (android.support.v4.content.ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // When the platform says an explanation is due, the dialog comes first and its OK
            // button issues the request with pendingPermRequest, which holds the same option code.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showPermissionDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Audio554117.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingPermRequest);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingPermRequest = -1;
                                pendingPermLevel = -1;
                                break;
                        }
                    }
                },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingPermRequest = -1;
                                pendingPermLevel = -1;
                            }
                        });
            } else {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, type);
            }
        } else {
            switch (type) {
                case RINGTONE_OPTION:
                    setSound(listIndex, RINGTONE_TYPE);
                    break;
                case NOTIFICATION_OPTION:
                    setSound(listIndex, NOTIFICATION_TYPE);
                    break;
                case ALARM_OPTION:
                    setSound(listIndex, ALARM_TYPE);
                    break;
            }
            pendingPermRequest = -1;
            pendingPermLevel = -1;
        }
    }

    /**
     * Both buttons share one listener, which tells them apart by the which argument; dismissing
     * the dialog goes to the cancel listener instead.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * Request codes 1, 2 and 3 are the option codes RINGTONE_OPTION, NOTIFICATION_OPTION and
     * ALARM_OPTION; a grant sets the sound for the row held in pendingPermLevel. The pending
     * request is cleared afterwards for every code, granted or not, including codes passed to the
     * base class.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case WRITE_FILE_PERMISSION_REQUEST_CODE: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setSound(pendingPermLevel, RINGTONE_TYPE);
                }
                break;
            }
            case WRITE_NOTIFICATION_FILE_PERMISSION_REQUEST_CODE: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setSound(pendingPermLevel, NOTIFICATION_TYPE);
                }
                break;
            }
            case WRITE_ALARM_FILE_PERMISSION_REQUEST_CODE: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setSound(pendingPermLevel, ALARM_TYPE);
                }
                break;
            }
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            }
        }
        pendingPermRequest = -1;
        pendingPermLevel = -1;
    }

    /**
     * Clears the fetch state at once, then posts the dialog work to the main thread, since it may
     * be called from a task callback: the progress dialog is removed, the fields are filled, the
     * scroll offset is reset and the info dialog is shown.
     */
    void showTrackInfo(final AudioItem item, final ShoutcastInfo metadata) {
        metadataTask = null;
        pendingItem = null;
        if (mainHandler != null) {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                    applyTrackInfo(item, metadata);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    isNotLastBadHtml(item.uri);
                }
            });
        }
    }

    /**
     * False for a null URI or for the URI whose last fetch failed; true otherwise.
     */
    private boolean isNotLastBadHtml(String uri) {
        return uri != null && !uri.equals(lastBadHtml);
    }

    /**
     * Creates the managed dialogs. The info dialog's view is kept in trackInfoView so
     * onPrepareDialog can fill it and onSaveInstanceState can read its scroll offset; OK and
     * cancel both clear showingTrackInfo.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;

        switch (id) {
            case DIALOG_TRACK_INFO:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int which) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialogInterface) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;
            case DIALOG_GETTING_TRACK_INFO:
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling the progress dialog cancels a running fetch and removes the dialog,
                // so the next showDialog builds it afresh; with no fetch running, cancel just
                // dismisses it.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        if (metadataTask != null) {
                            metadataTask.cancel(true);
                            metadataTask = null;
                            pendingItem = null;
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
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
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == DIALOG_TRACK_INFO) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView titleView = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleView != null) {
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                        titleView.setText(trackInfoTitle);
                    } else {
                        // A null or empty title shows the track_has_no_title text instead.
                        titleView.setText(getString(R.string.track_has_no_title));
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
                } else {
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
                } else {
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
                } else {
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
                } else {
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
                            // Posted so the scroll happens after the dialog's views have been laid
                            // out, restoring the offset saved before recreation.
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                        return;
                    }
                } else {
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
                return;
            }
        } else if (id == DIALOG_GETTING_TRACK_INFO) {
            // Live streams get their info from MetadataTask unless their URI is the last one that
            // failed, in which case empty info is shown without a network call. Error codes -3 and
            // -1 record the URI as failed for the next request.
            final AudioItem item = pendingItem;

            if (item != null) {
                if (item.type.isLiveStream()) {
                    if (isNotLastBadHtml(item.uri)) {
                        pendingItem = item;
                        MetadataTask streamInfoTask = new MetadataTask(new MetadataTask.LoadCallback() {
                            @Override
                            public void onLoaded(ShoutcastInfo metadata) {
                                showTrackInfo(item, metadata);
                            }

                            @Override
                            public void onError(String url, int code) {
                                if (code == -3 || code == -1) {
                                    lastBadHtml = url;
                                }
                            }
                        });
                        metadataTask = streamInfoTask;
                        streamInfoTask.execute(new String[]{item.uri});
                        return;
                    }
                    showTrackInfo(item, ShoutcastInfo.empty());
                    return;
                }
                pendingItem = item;
                // Other items go through Audio554117TrackInfoCallback; assets are read through an
                // asset file descriptor, anything else by URI with FileInfoTask.
                TrackInfoCallback listener = new Audio554117TrackInfoCallback(this, item);
                if (item.isAsset()) {
                    AssetInfoTask assetInfoTask = new AssetInfoTask(listener);
                    metadataTask = assetInfoTask;
                    try {
                        String fileName = item.uri;
                        // The asset path is the playlist folder plus the item URI, or the URI
                        // alone when the folder is null or empty. Example: folder
                        // Audio554117/playlist_44 and URI a.mp3 give
                        // Audio554117/playlist_44/a.mp3.
                        String folder = playlist != null ? playlist.folder : "Audio554117/playlist_44";
                        String assetPath = folder != null && !"".equals(folder) ? folder + "/" + fileName : fileName;
                        assetInfoTask.execute(new AssetFileDescriptor[]{getAssets().openFd(assetPath)});
                        return;
                    } catch (IOException e) {
                        e.printStackTrace();
                        metadataTask = null;
                        pendingItem = null;
                        if (mainHandler != null) {
                            mainHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    showTrackInfo(item, ShoutcastInfo.empty());
                                }
                            });
                        }
                        return;
                    }
                }
                FileInfoTask uriInfoTask = new FileInfoTask(listener);
                metadataTask = uriInfoTask;
                uriInfoTask.execute(new String[]{item.uri});
                return;
            }
            // With nothing pending, for example after recreation without a stored item, the
            // progress dialog is removed through a post so the removal runs after showDialog has
            // finished.
            if (mainHandler != null) {
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        removeDialog(DIALOG_GETTING_TRACK_INFO);
                    }
                });
            }
        }
    }

    /**
     * Returning from the write-settings screen: when the permission is now held and a request is
     * pending, the storage step continues through setSoundWithPermission; otherwise the pending
     * request is dropped.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_WRITE_SETTINGS) {
            if (canWriteSettings()) {
                if (pendingPermRequest != -1 && pendingPermLevel != -1) {
                    setSoundWithPermission(pendingPermRequest, pendingPermLevel);
                }
            } else {
                pendingPermRequest = -1;
                pendingPermLevel = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Aliases of the RingtoneManager type constants, usable as switch labels in typeLabel;
     * setSound receives one of these three.
     */
    private static final int RINGTONE_TYPE = RingtoneManager.TYPE_RINGTONE;
    private static final int NOTIFICATION_TYPE = RingtoneManager.TYPE_NOTIFICATION;
    private static final int ALARM_TYPE = RingtoneManager.TYPE_ALARM;

    /**
     * Checks in order: external storage mounted, a playlist, a valid row with an item, not a live
     * stream, and for ringtones a phone device; the first failed check shows its toast. When all
     * pass, SetRingtoneService gets the item, the playlist folder and the type.
     */
    private void setSound(int listIndex, int type) {
        if (isStorageMounted()) {
            if (playlist != null) {
                AudioItem trackItem = null;

                if (playlist.isValidIndex(listIndex)) {
                    trackItem = playlist.getItem(listIndex);
                }
                if (trackItem != null) {
                    if (!trackItem.type.isLiveStream()) {
                        if (isPhoneDevice() || type != RingtoneManager.TYPE_RINGTONE) {
                            Intent intent = new Intent(this, SetRingtoneService.class);

                            intent.putExtra("com.mivorio.dev661033.app997082.SetRingtoneService.AUDIO_ITEM", trackItem);
                            intent.putExtra("com.mivorio.dev661033.app997082.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            intent.putExtra("com.mivorio.dev661033.app997082.SetRingtoneService.RINGTONE_TYPE", type);
                            startService(intent);
                        } else {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, typeLabel(type)), Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, typeLabel(type)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Maps the three sound types to their display names for the toasts; any other value throws
     * IllegalArgumentException.
     */
    private String typeLabel(int type) {
        switch (type) {
            case RINGTONE_TYPE:
                return getString(R.string.ringtone);
            case NOTIFICATION_TYPE:
                return getString(R.string.notification_sound);
            case ALARM_TYPE:
                return getString(R.string.alarm_sound);
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
    }

    /**
     * Title "Song", album "Album", artist "Band" gives "Song (Album, Band)", and a remote item
     * then gets a space plus its URI. An item without a title falls back to its URI alone, without
     * the details. A non-empty result goes through listening_to; with neither it stays empty.
     */
    private String describeItem(AudioItem item) {
        String itemDescription = "";
        if (item != null) {
            itemDescription = item.title;
            if (itemDescription == null || itemDescription.length() <= 0) {
                itemDescription = item.uri;
                if (itemDescription == null || itemDescription.length() <= 0) {
                    itemDescription = "";
                } else {
                    itemDescription = item.uri;
                }
            } else {
                boolean isAudio = itemDescription != null && itemDescription.length() > 0;
                String album = item.album;
                boolean isAlbum = album != null && album.length() > 0;
                String artist = item.artist;
                boolean isArtist = artist != null && artist.length() > 0;
                String year = item.year;
                boolean isYear = year != null && year.length() > 0;
                // Details appear in the order album, artist, year, comma-separated, and only those
                // that are non-empty. Example: artist Band and year 1999 without an album give
                // Song (Band, 1999); a year alone gives Song (1999).
                if (isAudio && (isAlbum || isArtist || isYear)) {
                    itemDescription = itemDescription + " (";
                    if (isAlbum) {
                        itemDescription = itemDescription + album;
                        if (isArtist) {
                            itemDescription = itemDescription + ", " + artist;
                        }
                        if (isYear) {
                            itemDescription = itemDescription + ", " + year;
                        }
                    } else if (isArtist) {
                        itemDescription = itemDescription + artist;
                        if (isYear) {
                            itemDescription = itemDescription + ", " + year;
                        }
                    } else if (isYear) {
                        itemDescription = itemDescription + year;
                    }
                    itemDescription = itemDescription + ")";
                }
                if (item.isRemote()) {
                    if (itemDescription.length() > 0) {
                        itemDescription = itemDescription + " ";
                    }
                    itemDescription = itemDescription + item.uri;
                }
            }
        }
        return itemDescription.length() > 0 ? getString(R.string.listening_to, itemDescription) : itemDescription;
    }

    /**
     * Dispatches the control buttons by view id. Play hands the local playlist to the service and
     * starts it at the playlist's current index, or 0 without a playlist, leaving auto-resume as
     * it is; pause and stop only forward the service's action.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            int viewId = view.getId();

            if (viewId == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.resumePosition = 0;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    intent.putExtra(TRACK_INDEX, playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.mivorio.dev661033.app997082.extra.PLAYER_TYPE", 0);
                    startService(intent);
                    eventName();
                    getString(R.string.Audio554117_activity_title);
                }
            } else if (viewId == R.id.pause) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());

                    startService(intent);
                }
            } else if (viewId == R.id.stop) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (viewId == R.id.prev) {
                // With the service on this playlist, previous and next are left to the service;
                // otherwise only the local current index moves and the rows are rebound, without
                // starting playback.
                if (isPlaylistActive()) {
                    Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();

                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (viewId == R.id.next) {
                if (isPlaylistActive()) {
                    Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();

                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (viewId == R.id.indicator_shuffle) {
                // Shuffle toggles between SEQUENTIAL and SHUFFLE, with a toast naming the new
                // state.
                Playlist.ShuffleMode shuffleMode = resolveShuffleMode();

                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (viewId == R.id.indicator_repeat) {
                // Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, one step per tap,
                // each with a toast.
                Playlist.RepeatMode repeatMode = resolveRepeatMode();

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

    /**
     * Expands the refresh item's action view; before the menu exists the request is recorded in
     * progressStartPending and picked up by onCreateOptionsMenu.
     */
    private void startRefreshAnimation() {
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            progressStartPending = false;
        } else {
            progressStartPending = true;
        }
    }

    /**
     * Collapses the action view if the item exists and clears any deferred start, so a later menu
     * build does not start the spinner.
     */
    private void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        progressStartPending = false;
    }

    /**
     * Re-reads the controls from the service. On this playlist the seek bar is enabled with the
     * track duration as maximum and the current position, the time labels are set, the updater is
     * scheduled if playing and a fresh seek listener is installed; otherwise everything resets to
     * zero and no_track. Without a seek bar in the layout nothing changes.
     */
    private void updateControls() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);

        if (seekBar != null) {
            if (audioService != null && isPlaylistActive()) {
                seekBar.setEnabled(true);
                if (audioService.hasCurrentTrack()) {
                    seekBar.setMax(audioService.getDuration());
                    // The title is rewritten from the service only when the title view was
                    // dropped, no status text exists or it shows no_track, so an error message set
                    // by a broadcast stays while the view is cached.
                    if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int currentPosition = audioService.getPosition();

                    if (currentPosition != -1) {
                        seekBar.setProgress(currentPosition);
                        setCurrentTime(TimeFormatter.format(currentPosition));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                    // A duration of -1 shows 0:00 for the total.
                    int totalTime = audioService.getDuration();

                    if (totalTime != -1) {
                        setTotalTime(TimeFormatter.format(totalTime));
                    } else {
                        setTotalTime("0:00");
                    }
                    // Schedules the first progress update; progressUpdater keeps itself going
                    // while playback continues.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, PROGRESS_UPDATE_DELAY);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        // Only user drags seek, and only on this playlist; the time label follows
                        // the drag either way.
                        if (fromUser && audioService != null) {
                            if (isPlaylistActive()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTime(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });
                setPlayPauseVisibility(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                setPlayPauseVisibility(false);
                setCurrentTime("0:00");
                setTotalTime("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopBlinking();

                RecyclerView.Adapter adapter = Audio554117.this.recyclerView.getAdapter();

                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Asks the manager service to load the saved JSON playlist if it is no older than
     * maxAgeMillis; the answer arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED in
     * PlaylistManagerReceiver.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent intent = new Intent("com.mivorio.dev661033.app997082.Audio554117.PlaylistManager.action.LOAD", null, this, Audio554117_PlaylistManager.class);

        intent.putExtra("com.mivorio.dev661033.app997082.PlaylistManager.extra.FILENAME", "Audio554117_playlist.json");
        intent.putExtra("com.mivorio.dev661033.app997082.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * Hands the current playlist to the manager through its static setter before starting the
     * save, so the service saves this list; the reply is PLAYLIST_SAVED or ERROR.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.mivorio.dev661033.app997082.Audio554117.PlaylistManager.action.SAVE", null, this, Audio554117_PlaylistManager.class);

        intent.putExtra("com.mivorio.dev661033.app997082.PlaylistManager.extra.FILENAME", "Audio554117_playlist.json");
        Audio554117_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Shows one of play and pause and hides the other: pause only when playing and the service is
     * on this playlist. Example: playing, but on another screen's list, keeps play visible.
     */
    private void setPlayPauseVisibility(boolean isPlaying) {
        int visibility = View.VISIBLE;

        if (isPlaying && isPlaylistActive()) {
            visibility = View.GONE;
        }
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (visibility == View.GONE) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (visibility == View.GONE) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * SEQUENTIAL restores the plain icon with the accent tint; SHUFFLE keeps the icon and tints it
     * with the primary color to mark it active.
     */
    private void updateShuffleButton(Playlist.ShuffleMode shuffleMode) {
        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);

        if (shuffleButton != null) {
            switch (shuffleMode) {
                default:
                case SEQUENTIAL:
                    shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    shuffleButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * ONE_TRACK swaps in the repeat-one icon; OFF and ALL_TRACKS share the plain icon and differ
     * only by tint, accent for OFF and primary for ALL_TRACKS.
     */
    private void updateRepeatButton(Playlist.RepeatMode repeatMode) {
        ImageView repeatButton = (ImageView) findViewById(R.id.indicator_repeat);

        if (repeatButton != null) {
            switch (repeatMode) {
                default:
                case OFF:
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatButton.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                    repeatButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Reuses one Toast, created on first use, so a second message replaces the first instead of
     * queuing; null or empty messages show nothing.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(Audio554117.this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    private void setTotalTime(String time) {
        // The time views are looked up once and cached; in a layout without them these calls have
        // no effect.
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(time);
        }
    }

    private void setCurrentTime(String time) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(time);
        }
    }

    private void setTrackTitle(String title) {
        // statusText is updated before the view lookup, so it holds the latest text even when no
        // title view exists.
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    private void stopBlinking() {
        // Stops the blinker and leaves the label visible, since a tick may have left it hidden;
        // does nothing until the current-time view has been looked up.
        if (blinker != null && currentTimeView != null) {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    private void applyTrackInfo(AudioItem item, ShoutcastInfo metadata) {
        // Metadata that is not, by reference, the ShoutcastInfo.empty() object adds the song title
        // after a blank line and a five-line section: online or offline by a non-zero status,
        // current and unique listeners, peak, maximum and bitrate. Example: title Radio with song
        // Tune gives Radio, an empty line, then Tune.
        if (metadata != null && metadata != ShoutcastInfo.empty()) {
            String separator = System.getProperty("line.separator");
            if (metadata.getSongTitle().length() > 0) {
                trackInfoTitle = item.title + separator + separator + metadata.getSongTitle();
            } else {
                trackInfoTitle = item.title;
            }
            trackInfoShoutcast = new StringBuilder()
                    .append(getString(metadata.status != 0 ? R.string.metadata_status_online
                            : R.string.metadata_status_offline)).append(separator)
                    .append(getString(R.string.metadata_current_listeners,
                            Integer.valueOf(metadata.currentListeners), Integer.valueOf(metadata.uniqueListeners))).append(separator)
                    .append(getString(R.string.metadata_peak_listeners,
                            Integer.valueOf(metadata.peakListeners))).append(separator)
                    .append(getString(R.string.metadata_max_listeners,
                            Integer.valueOf(metadata.maxListeners))).append(separator)
                    .append(getString(R.string.metadata_bitrate,
                            Integer.valueOf(metadata.bitrate))).toString();
        } else {
            trackInfoTitle = item.title;
            trackInfoShoutcast = "";
        }
        // Artist, album and year are emptied, so onPrepareDialog hides those sections; the
        // description comes from the item.
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    // Hands the freshly loaded playlist to the service, keeping the track the service is on.
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Does nothing without a service or a new playlist. A service with no playlist simply
        // receives the new one. If the service's list isEqualTo the playlist field, which at both
        // call sites already is the new list, the index sync is skipped. If it is a different
        // playlist altogether, the method returns and the service keeps its list; otherwise its
        // current track is located in the new list.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                if (!servicePlaylist.isEqualTo(playlist)) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // The service's own index is reused when the item there still matches the
                    // service's current item; otherwise the current item is searched in the new
                    // list, first as an item and then by URI. Example: service index -1 with its
                    // current item at row 7 of the new list gives 7; not found gives -1 and the
                    // index stays unchanged.
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.same(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1) {
                                index = newPlaylist.indexOf(currentItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The service's playback state is copied onto the new list before it is handed
                // over.
                newPlaylist.playerState = audioService.getState();
            }
            // resumePosition is reset with every hand-over.
            audioService.setPlaylist(newPlaylist);
            audioService.resumePosition = 0;
        }
    }

    @Override
    protected final String getActivityType() {
        return "Audio";
    }

    /**
     * Background pass that brings the cache records of each playlist item in line with the files
     * on disk and with what the service is playing, returning true when it changed something so
     * onPostExecute can rebind the rows. The activity field must be set before execute, since
     * doInBackground dereferences it without a check.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio554117 activity;

        @Override
        protected final Object doInBackground(Object[] args) {
            // Without a playlist or a bound cache service there is nothing to reconcile, and false
            // means no rebind.
            if (activity.playlist == null || activity.audioCacheService == null) {
                if (activity.playlist != null) {
                    AudioCacheService localCache = activity.audioCacheService;
                }
                return false;
            }

            // When isCacheEnabled is false, cacheIsAvailable below is false for every item, so
            // cached flags are cleared and DOWNLOADED records fall back to NONE.
            boolean clearCaches = CacheSettings.isCacheEnabled();
            boolean syncData = false;
            boolean queueEnabled = CacheSettings.isAutoDownloadEnabled();

            if (activity.audioService != null) {
                boolean isPlaylistActive = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                // Items are compared with the service's current item only when the service is on
                // this playlist; otherwise with AudioItem.empty().
                AudioItem currentItem = isPlaylistActive ? activity.audioService.getCurrentItem() : AudioItem.empty();
                int itemCount = activity.playlist.size();

                // The loop checks isCancelled on each step, so onStop's cancel ends it between
                // items.
                for (int i = 0; i < itemCount && !isCancelled(); i++) {
                    AudioItem item = activity.playlist.getItem(i);

                    if (item != null) {
                        String itemKey = item.uri;
                        boolean itemIsCurrent = item.matches(currentItem);

                        if (activity.audioCacheService.containsItem(itemKey)) {
                            CacheItem cacheItem = activity.audioCacheService.getCacheItem(itemKey);

                            // A cached flag survives only if caching is enabled and the recorded
                            // file exists on disk.
                            if (cacheItem.cached) {
                                boolean cacheIsAvailable = clearCaches && activity.audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0;

                                if (cacheIsAvailable) {
                                    File cacheFile = new File(activity.audioCacheService.getItemPath(cacheItem.fileName));

                                    cacheIsAvailable = cacheFile.exists();
                                }
                                if (!cacheIsAvailable) {
                                    // cache file was cleared out but the flag was still set
                                    activity.audioCacheService.setItemFlag(itemKey, false);
                                    syncData = true;
                                }
                            } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                boolean cacheIsAvailable = clearCaches && activity.audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0;

                                if (cacheIsAvailable) {
                                    File cacheFile = new File(activity.audioCacheService.getItemPath(cacheItem.fileName));

                                    cacheIsAvailable = cacheFile.exists();
                                }
                                if (cacheIsAvailable) {
                                    // Cache file is still valid but the flag needs to be set
                                    activity.audioCacheService.setItemFlag(itemKey, true);
                                } else {
                                    // cache file was cleared out but the status still showed downloaded
                                    activity.audioCacheService.setItemStatus(itemKey, CacheItem.CacheState.NONE);
                                }
                                syncData = true;
                            }
                            CacheItem.CacheState itemState = cacheItem.state;

                            // Queued items are sent to download when auto-download is on, for
                            // remote non-live items only; items marked PLAYING or STREAMING that
                            // are not the service's current track on this playlist become STOPPED.
                            if (queueEnabled && itemState == CacheItem.CacheState.QUEUED) {
                                if (item.isRemote() && !item.type.isLiveStream()) {
                                    activity.audioCacheService.download(item.uri);
                                }
                            } else if (itemState == CacheItem.CacheState.PLAYING || itemState == CacheItem.CacheState.STREAMING) {
                                if (!isPlaylistActive || !itemIsCurrent) {
                                    // Something else is playing, so clear out the item
                                    activity.audioCacheService.setItemStatus(itemKey, CacheItem.CacheState.STOPPED);
                                    syncData = true;
                                }
                            }
                        }
                        // The current track of the active playlist is marked STREAMING or PLAYING
                        // while playing, by isStreaming, or PAUSED while paused; otherwise its
                        // record is left as it is.
                        if (isPlaylistActive && itemIsCurrent) {
                            if (activity.audioService.isPlaying()) {
                                if (activity.audioService.isStreaming()) {
                                    activity.audioCacheService.setItemStatus(itemKey, CacheItem.CacheState.STREAMING);
                                } else {
                                    activity.audioCacheService.setItemStatus(itemKey, CacheItem.CacheState.PLAYING);
                                }
                                syncData = true;
                            } else if (activity.audioService.isPaused()) {
                                activity.audioCacheService.setItemStatus(itemKey, CacheItem.CacheState.PAUSED);
                                syncData = true;
                            }
                        }
                    }
                }
            } else {
                // Without an AudioService only the file checks run, and playback states are left
                // untouched.
                int itemCount = activity.playlist.size();

                for (int i = 0; i < itemCount && !isCancelled(); i++) {
                    AudioItem item = activity.playlist.getItem(i);

                    if (item == null) {
                        continue;
                    }
                    String itemKey = item.uri;

                    if (activity.audioCacheService.containsItem(itemKey)) {
                        CacheItem cacheItem = activity.audioCacheService.getCacheItem(itemKey);

                        if (cacheItem.cached) {
                            boolean cacheIsAvailable = clearCaches && activity.audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0;

                            if (cacheIsAvailable) {
                                File cacheFile = new File(activity.audioCacheService.getItemPath(cacheItem.fileName));

                                cacheIsAvailable = cacheFile.exists();
                            }
                            if (!cacheIsAvailable) {
                                // cache file was cleared out but the flag was still set
                                activity.audioCacheService.setItemFlag(itemKey, false);
                                syncData = true;
                            }
                        } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                            boolean cacheIsAvailable = clearCaches && activity.audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0;

                            if (cacheIsAvailable) {
                                File cacheFile = new File(activity.audioCacheService.getItemPath(cacheItem.fileName));

                                cacheIsAvailable = cacheFile.exists();
                            }
                            if (cacheIsAvailable) {
                                // Cache file is still valid but the flag needs to be set
                                activity.audioCacheService.setItemFlag(itemKey, true);
                            } else {
                                // cache file was cleared out but the status still showed downloaded
                                activity.audioCacheService.setItemStatus(itemKey, CacheItem.CacheState.NONE);
                            }
                            syncData = true;
                        }
                    }
                }
            }
            return syncData;
        }

        @Override
        protected final void onPostExecute(Object boxedResult) {
            // The background result is the boxed syncData; rows are rebound only when something
            // changed and the task was not cancelled.
            Boolean result = (Boolean) boxedResult;

            if (isCancelled()) {
                return;
            }
            if (result && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();

                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected final void onCancelled() {
        }
    }

}
