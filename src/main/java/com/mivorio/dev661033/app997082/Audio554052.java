/*
 * Lists an audio playlist in a RecyclerView under a bar of transport controls and drives playback
 * through a bound AudioService, whose local broadcasts AudioServiceReceiver turns into seek bar,
 * time, title and play/pause updates. The playlist is either built at once from resource arrays
 * or, when those arrays call for expansion, loaded, expanded and saved by
 * Audio554052_PlaylistManager, whose broadcasts PlaylistManagerReceiver answers by swapping in the
 * manager's current playlist and handing it to the service. onStart binds the service and
 * registers three local receivers and onStop undoes both, so audioService, the receivers and the
 * cached views are only dependable between those two calls. Shuffle and repeat modes live in
 * shared preferences, and row context menus lead to track info dialogs, sharing, cache actions and
 * a settings-then-storage permission path for setting ringtone, notification or alarm sounds.
 */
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
import android.support.v4.content.ContextCompat;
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
 * Acts as the click listener for the control buttons and as the adapter's row click and row
 * context menu listener, so each handler here receives either a view id or a playlist index, never
 * a row view.
 */
public class Audio554052 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ContextMenuListener, PlaylistAdapter.ItemClickListener {
    /**
     * A single AdConfig shared by every instance of this activity; isAdEnabled asks it with the
     * key "none".
     */
    private static AdConfig activityHelper = new AdConfig();
    /**
     * -1 means not yet resolved; onCreate fills it with the app name resource id, which both share
     * actions fall back to when a track yields no share text.
     */
    int defaultTitleRes = -1;

    /**
     * Ids for the managed dialogs built in onCreateDialog and filled in onPrepareDialog; the
     * progress dialog for fetching track info is shown first, and onTrackInfoLoaded removes it and
     * shows the details dialog.
     */
    private static final int DIALOG_TRACK_DETAILS = 2;
    private static final int DIALOG_GET_TRACK_INFO = 3;

    @Override
    protected final boolean isAdEnabled() {
        return activityHelper.isEnabled(this, "none");
    }

    @Override
    public final String[] getActivityClasses() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected final String getActivityTitle() {
        return getString(R.string.Audio554052_activity_title);
    }

    @Override
    protected final void setContentLayout() {
        setContentView(R.layout.audio_main);
    }

    private static boolean debugFlag = true;

    /**
     * Each receiver is non-null only between onStart and onStop; the null checks in onStart keep a
     * receiver from being registered twice with the LocalBroadcastManager, and onStop nulls them
     * after unregistering.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;

    private LocalBroadcastManager broadcastManager;
    /**
     * Cancelled and cleared in onStop; its onPostExecute checks isCancelled, so a cancelled sync
     * does not redraw the list.
     */
    private CacheSyncTask syncTask;

    /**
     * True when the track arrays describe a playlist that the playlist manager must build; it
     * decides whether onRestart reloads and onStop saves, and it is kept across recreation through
     * the saved state.
     */
    private boolean playlistExpandable;
    protected LinearLayoutManager layoutManager;
    protected RecyclerView recyclerView;
    private Playlist playlist;
    /**
     * When true and no index is pending, track 0 is started as soon as both the service and the
     * playlist are available; onServiceConnected and refreshList clear it after acting on it.
     */
    private boolean autoPlayPending;
    /**
     * Set when the activity is about to be recreated for a configuration change and cleared again
     * in every onPause.
     */
    private boolean retainedForConfigChange;
    /**
     * Whether the refresh menu item is kept in onCreateOptionsMenu; it follows playlistExpandable
     * and is restored from the saved state.
     */
    private boolean needRefresh;
    private MenuItem refreshMenuItem;
    /**
     * Records that the refresh animation was asked for while no refresh menu item existed yet;
     * onCreateOptionsMenu starts it once the item is found, and stopRefreshing clears it.
     */
    private boolean progressStartPending;
    /**
     * Uri that isNewHtml compares against before a live stream's metadata is fetched; a live item
     * whose uri equals it gets an empty result without starting a task. It survives recreation
     * through the saved state.
     */
    volatile String lastBadHtml;
    private PlaylistLoadTask trackInfoTask;
    /**
     * Track index from the "AutoPlayTrack" extra of a fresh launch, or -1; it is consumed and
     * reset to -1 once both the service and the playlist exist, by whichever of onServiceConnected
     * and refreshList gets there with both.
     */
    private int pendingAutoPlayIndex = -1;
    boolean showingTrackInfo;
    /**
     * Sound type (1 ringtone, 2 notification, 3 alarm) and playlist index of a sound-setting
     * request that is waiting on a permission dialog, the system settings screen or a runtime
     * permission result; -1 in either field means nothing is pending.
     */
    private int pendingPermRequest = -1;
    private int pendingPermLevel = -1;
    /**
     * Read from PodcastPreferences on every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * A single toast reused by showToast, so tapping the shuffle or repeat indicator several times
     * in a row replaces the message instead of queueing one toast per tap.
     */
    private Toast toast = null;
    /**
     * Tints for the controls: primaryColor for the buttons, time and title text and for an active
     * shuffle or repeat indicator, accentColor for inactive indicators; applyThemeColors replaces
     * these starting values.
     */
    private int primaryColor = 0xDFFFFFFF;
    private int accentColor = 0xDFFFFFFF;
    /**
     * serviceBound is set when the connection reports in; serviceBinding is set as soon as
     * bindService is called. onStart binds only when both are false, and onStop unbinds when
     * either is true, which also covers a bind that has not connected yet.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    /**
     * Feature switches read while a row's context menu is built; with these values only the share
     * entry and, for an existing item, the track info entry are added.
     */
    private boolean ringtoneEnabled = false;
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;
    private boolean shareEnabled = true;
    /**
     * Decides in onCreateOptionsMenu whether the share action is pinned to the toolbar or removed
     * from the menu.
     */
    private boolean shareOptionEnabled = true;
    /**
     * Set and cleared by cacheServiceConnection.
     */
    private boolean cacheBound;

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Both references come from the binder's serviceReference and stay null until the matching
     * connection reports in, so most callers check them for null first.
     */
    private AudioService audioService;
    private AudioCacheService audioCacheService;

    /**
     * ServiceConnection callbacks run on the main thread, so this one can update views and swap
     * the playlist directly.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
            // Marked before updateControls runs, since updateControls reads audioService through
            // isPlayingPlaylist right away.
            serviceBound = true;
            updateControls();
            // A service already paused on this same playlist, as after the activity was stopped
            // and started again, gets the blinking time display at once, the same reaction a
            // Paused broadcast would trigger.
            if (audioService != null && isPlayingPlaylist() &&
                    audioService.getState() == AudioService.PlaybackState.Paused) {
                if (blinker != null) {
                    blinker.start();
                }
            }
            // Playlist handover: a service with no playlist or an empty one receives this
            // activity's playlist; a service already holding the same playlist keeps its own
            // instance, which the activity and adapter adopt so the current index and player state
            // match the service. A service busy with a different playlist is left as it is.
            if (playlist != null && audioService != null) {
                Playlist playlist = audioService.getPlaylist();
                if (playlist == null || playlist.size() == 0) {
                    audioService.setPlaylist(Audio554052.this.playlist);
                    audioService.resumePosition = 0;
                    audioService.setAutoResume(false);
                } else if (Audio554052.this.playlist.isSamePlaylist(playlist)) {
                    Audio554052.this.playlist = playlist;
                    audioService.resumePosition = 0;
                    audioService.setAutoResume(false);
                    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(playlist);
                    }
                }
                // Autoplay runs only after the handover, so playTrack works on the playlist just
                // agreed with the service; an explicit index wins over the plain autoplay flag,
                // and both are cleared so a later reconnect does not start the track again.
                if (pendingAutoPlayIndex >= 0) {
                    playTrack(pendingAutoPlayIndex);
                    pendingAutoPlayIndex = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }
            // Refreshed here because the playlist adopted from the service may carry modes that
            // differ from the ones shown.
            updateShuffleIcon(getShuffleMode());
            updateRepeatIcon(getRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared; audioService keeps its last reference until onDestroy sets
            // it to null.
            serviceBound = false;
        }
    };

    /**
     * On connection the cache service is pointed at audio_cache.dat, after which this activity's
     * own cache file name is passed to mergeCache.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
            cacheBound = true;
            audioCacheService.setCurrentCache("audio_cache.dat");
            audioCacheService.mergeCache("Audio554052_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            // trackInfoTask is cleared together with the flag.
            trackInfoTask = null;
        }
    };
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Each tick flips the current-time label between visible and invisible, which makes a paused
     * position blink; blinker.start is called on Paused, and resetBlink stops it and leaves the
     * label visible.
     */
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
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
    /**
     * Starts false, so the first tick after start hides the label and the second shows it again.
     */
    private boolean blinkState = false;
    /**
     * Created while the activity is constructed on the main thread, so runnables that the track
     * info callbacks post through it run on that thread and may touch dialogs.
     */
    private final Handler mainHandler = new Handler();

    /**
     * Contents of the track details dialog: onTrackInfoLoaded fills them, onPrepareDialog shows
     * them, and onSaveInstanceState keeps them so the dialog can be filled again after recreation.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Content view of the details dialog, kept so onPrepareDialog can fill it and
     * onSaveInstanceState can read its scroll offset.
     */
    private View trackInfoView;
    /**
     * Item whose info is being fetched; a non-null value restored in onCreate means a fetch was
     * running when the activity went away.
     */
    AudioItem pendingItem;
    /**
     * Running info task; cancelling the progress dialog or destroying the activity cancels it.
     */
    TrackInfoTask metadataTask;
    /**
     * Display rotation captured in onCreate; stays -1 if no default display was returned.
     */
    private int rotation = -1;
    /**
     * Last text given to setTrackTitle; it is saved and restored, and compared with the no_track
     * string to tell a real title from the idle text.
     */
    private String statusText;

    /**
     * Polls the service once a second while it plays: the seek bar and current time follow
     * getPosition, and a position of -1 shows "0:00". It reposts itself only while isPlaying is
     * true, so it stops after a pause or stop until updateControls posts it again.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null && seekBar != null) {
                int position = audioService.getPosition();
                if (position != -1) {
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormatter.format(position));
                } else {
                    seekBar.setProgress(position);
                    setCurrentTime("0:00");
                }
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            }
        }
    };
    /**
     * Last toolbar background that was not -1; it is also painted behind the controls bar.
     */
    private int toolbarColor;

    /**
     * The order matters: the controls stub must be inflated before the buttons are looked up, the
     * RecyclerView and its layout manager must exist before refreshList or a playlist broadcast
     * can fill them, and the restored flags must be read before the playlist branch consults
     * showingTrackInfo and gettingInfo.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        broadcastManager = LocalBroadcastManager.getInstance(this);
        setActivityTitle(R.string.Audio554052_activity_title);

        // With View.NO_ID the inflated controls keep the ids from their
        // layout. The findViewById calls below rely on those ids.
        ViewStub controlsStub = (ViewStub) findViewById(R.id.music_controls);
        if (controlsStub != null) {
            controlsStub.setLayoutResource(R.layout.music_controls);
            controlsStub.setInflatedId(View.NO_ID);
            View inflated = controlsStub.inflate();
            if (inflated == null) {
                controlsStub.setVisibility(View.GONE);
            }
        }
        // Buttons are cached in fields so setPlayPauseVisible can toggle them later; it repeats
        // the lookup if they were not found here.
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

        // The remaining control buttons share this activity as listener and are told apart by view
        // id in onClick; a button missing from the layout is simply not wired.
        ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }
        ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }

        ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            shuffleIndicator.setOnClickListener(this);
        }
        ImageButton repeatIndicator = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            repeatIndicator.setOnClickListener(this);
        }

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // Row changes do not alter the RecyclerView's own size, so adapter updates need no
        // relayout of the list itself.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Resolved only once; a value other than -1 set before onCreate is kept.
        if (defaultTitleRes == -1) {
            defaultTitleRes = AppInfo.getAppNameResId(this);
        }
        // if we are restoring state
        boolean gettingInfo = false;
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean(STATE_SHOWING_TRACK_INFO);
            lastBadHtml = savedInstanceState.getString(STATE_LAST_BAD_HTML);
            pendingItem = (AudioItem) savedInstanceState.getParcelable(STATE_GETTING_TRACK_INFO);
            // A restored pendingItem means a fetch was running; gettingInfo then forces the zero
            // max age below so the playlist is loaded fresh.
            if (pendingItem != null) {
                gettingInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString(STATE_TRACK_INFO_TITLE);
            trackInfoAlbum = savedInstanceState.getString(STATE_TRACK_INFO_ALBUM);
            trackInfoArtist = savedInstanceState.getString(STATE_TRACK_INFO_ARTIST);
            trackInfoYear = savedInstanceState.getString(STATE_TRACK_INFO_YEAR);
            trackInfoShoutcast = savedInstanceState.getString(STATE_TRACK_INFO_SHOUTCAST);
            trackInfoDescription = savedInstanceState.getString(STATE_TRACK_INFO_DESCRIPTION);
            // Defaults to 0 when the dialog was not showing, because onSaveInstanceState writes
            // the scroll offset only while it shows.
            trackInfoScrollY = savedInstanceState.getInt(STATE_TRACK_INFO_SCROLL_Y, 0);
            statusText = savedInstanceState.getString(STATE_STATUS_TEXT);
            // The restored text is put back in the title view before the service connects, so the
            // title does not flash to empty.
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            progressStartPending = savedInstanceState.getBoolean(STATE_START_PROGRESS_PENDING);
            needRefresh = savedInstanceState.getBoolean(STATE_NEED_REFRESH);
            playlistExpandable = savedInstanceState.getBoolean(STATE_PLAYLIST_IS_EXPANDABLE);
        }

        // check intent for extra to autoplay a track
        Intent intent = getIntent();
        // Read only on a fresh launch, so a recreated activity does not start the same track
        // again.
        if (intent != null && savedInstanceState == null) {
            pendingAutoPlayIndex = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        autoPlayPending = false;

        // With the manager idle the playlist is built now; while it is already loading or
        // expanding, the activity waits for that job's broadcast instead of starting a second one.
        if (!Audio554052_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio554052_track_types, R.array.Audio554052_track_files);
            if (playlistExpandable) {
                needRefresh = true;
                // load the saved playlist; it is reloaded if older than the max age
                long maxAge;
                // While a track info dialog is showing or being fetched the max age is 0;
                // otherwise it is 86400000 ms, that is 24 × 60 × 60 × 1000, one day.
                if (showingTrackInfo || gettingInfo) {
                    maxAge = 0;
                } else {
                    maxAge = 86400000l;
                }
                loadPlaylist(maxAge);
            } else {
                // A playlist that needs no expansion is built synchronously from the four resource
                // arrays, with the same folder, source, modes and id that expandPlaylist uses, and
                // shown at once.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.folder = "Audio554052/playlist_4";
                Playlist.PlaylistBuilder resourceBuilder = builder.addTracks(this,
                        R.array.Audio554052_track_files,
                        R.array.Audio554052_track_titles,
                        R.array.Audio554052_track_descriptions,
                        R.array.Audio554052_track_types);
                resourceBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
                resourceBuilder.shuffleMode = getShuffleMode();
                resourceBuilder.repeatMode = getRepeatMode();
                // The class name is the playlist id, the same id expandPlaylist sets, so both
                // build paths produce playlists with one identity.
                resourceBuilder.id = getClass().getName();
                playlist = resourceBuilder.build();
                // show track list
                refreshList();
            }
        } else {
            // On recreation these flags came from the saved state, so only a fresh launch
            // recomputes them here.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio554052_track_types, R.array.Audio554052_track_files);
                needRefresh = playlistExpandable;
            }
            // restart the refresh animation if the playlist is still being expanded
            if (Audio554052_PlaylistManager.isExpanding(this)) {
                startRefreshing();
            }
        }

        // Volume keys adjust the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdHelper.loadAd(this,
                (LinearLayout) findViewById(R.id.contentAdLayout));
        Display defaultDisplay = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (defaultDisplay != null) {
            rotation = defaultDisplay.getRotation();
        }
        // -1 asks applyThemeColors to derive the colours from the toolbar theme.
        applyThemeColors(-1);
    }

    /**
     * Takes primaryColor from color, or from the toolbar theme's text colour when color is -1,
     * derives accentColor from that text colour with primaryColor as fallback, then tints the
     * controls. With color -1 and no toolbar theme, primaryColor keeps its previous value and
     * accentColor equals it.
     */
    private void applyThemeColors(int color) {
        if (color == -1) {
            int toolbarTheme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                int textColor = ThemeUtils.getTextColor(this, toolbarTheme);
                primaryColor = ThemeUtils.getControlColor(textColor);
            }
        } else {
            primaryColor = color;
        }
        // Accent starts equal to primary so it still has a value when the theme lookup below finds
        // no toolbar theme.
        accentColor = primaryColor;
        int toolbarTheme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            int textColor = ThemeUtils.getTextColor(this, toolbarTheme);
            int fallbackColor = primaryColor;
            accentColor = ThemeUtils.getSecondaryColor(textColor, fallbackColor);
        }

        // Transport buttons and text use primaryColor and the shuffle and repeat indicators
        // accentColor; updateShuffleIcon and updateRepeatIcon later retint the indicators by mode.
        ImageView playButton = (ImageView) findViewById(R.id.play);
        if (playButton != null) {
            playButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseButton = (ImageView) findViewById(R.id.pause);
        if (pauseButton != null) {
            pauseButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        TextView trackTitle = (TextView) findViewById(R.id.track_title);
        if (trackTitle != null) {
            trackTitle.setTextColor(primaryColor);
        }
        TextView timeCurrent = (TextView) findViewById(R.id.time_current);
        if (timeCurrent != null) {
            timeCurrent.setTextColor(primaryColor);
        }
        ImageView prevButton = (ImageView) findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView nextButton = (ImageView) findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView shuffleIndicator = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            shuffleIndicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            repeatIndicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        TextView timeTotal = (TextView) findViewById(R.id.time_total);
        if (timeTotal != null) {
            timeTotal.setTextColor(primaryColor);
        }
    }

    /**
     * A background of -1 leaves the controls bar as it was, and a text colour of -1 makes
     * applyThemeColors fall back to the theme colours.
     */
    @Override
    protected final void onToolbarColorsChanged(int backgroundColor, int textColor) {
        if (backgroundColor != -1) {
            toolbarColor = backgroundColor;
            LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(toolbarColor);
            }
        }
        applyThemeColors(textColor);
    }

    /**
     * Returns "audio_event".
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Binds with the START action, player type 0 and BIND_AUTO_CREATE, so the service is created
     * if needed; the connection completes later in audioServiceConnection, and the serviceBinding
     * flag covers the gap.
     */
    @Override
    public void onStart() {
        super.onStart();
        playerType = PodcastPreferences.getPlayerType(this);
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            Intent intent = new Intent(
                    "com.mivorio.dev661033.app997082.audio.action.START",
                    null,
                    this,
                    AudioService.class);
            intent.putExtra("com.mivorio.dev661033.app997082.extra.PLAYER_TYPE", 0);
            bindService(intent, audioServiceConnection,
                    Context.BIND_AUTO_CREATE);
        }
        if (audioServiceReceiver == null) {
            // register to receive state change broadcasts from audio service
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev661033.app997082.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.mivorio.dev661033.app997082.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.mivorio.dev661033.app997082.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.mivorio.dev661033.app997082.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.mivorio.dev661033.app997082.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
            }
        }

        if (ringtoneReceiver == null) {
            // register to receive events about setting ringtones
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev661033.app997082.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.mivorio.dev661033.app997082.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, intentFilter);
            }
        }

        if (playlistReceiver == null) {
            // register to receive events about expanding and loading playlist
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev661033.app997082.Audio554052.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.mivorio.dev661033.app997082.Audio554052.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.mivorio.dev661033.app997082.Audio554052.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.mivorio.dev661033.app997082.Audio554052.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.mivorio.dev661033.app997082.Audio554052.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, intentFilter);
            }
        }

        // update our GUI in case we missed a broadcast while we were stopped
        updateControls();
    }

    /**
     * On returning from the stopped state ads are refreshed, and for an expandable playlist the
     * manager's status decides the next step: EXPANDED runs the expansion again, SAVED loads the
     * file with a one-day max age, and any other status does nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdHelper.refresh();
            PlaylistStatus status = Audio554052_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000l);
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

    /**
     * Scroll position, player state and current track are written on every pause, so
     * restoreListPosition can later return the list to the same row.
     */
    @Override
    public void onPause() {
        super.onPause();
        saveListState();
        retainedForConfigChange = false;
    }

    @Override
    public final void reloadAds() {
        super.reloadAds();
        AdHelper.loadAd(this,
                (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    public void onStop() {
        super.onStop();
        // Skipped while the manager reports it is saving or expanding.
        if (playlistExpandable && !Audio554052_PlaylistManager.isSavingOrExpanding(this)) {
            // save playlist state in case we changed the shuffle or repeat mode
            savePlaylist();
        }
        if (syncTask != null) {
            syncTask.cancel(true);
            syncTask = null;
        }

        if (serviceBound || serviceBinding) {
            // detach our existing connection
            unbindService(audioServiceConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        if (audioServiceReceiver != null) {
            // unregister from AudioService broadcasts
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (ringtoneReceiver != null) {
            // unregister from SetRingtoneService broadcasts
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            // unregister from PlaylistManager broadcasts
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        // Dropping the cached title view and seek bar makes updateControls and setTrackTitle look
        // them up again after the next start.
        trackTitleView = null;
        seekBar = null;
        resetBlink();
        stopRefreshing();
    }

    @Override
    public void onDestroy() {
        // The info task is cancelled before the activity goes away, and the pendingItem and
        // audioService references are dropped; the service connection itself was already released
        // in onStop.
        if (metadataTask != null) {
            metadataTask.cancel(true);
            metadataTask = null;
        }
        pendingItem = null;
        audioService = null;
        super.onDestroy();
    }

    /**
     * Flags the coming recreation; the superclass value is returned unchanged.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // retaining data for the soon to be recreated activity
        retainedForConfigChange = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * pendingItem is written only when non-null, and the scroll offset only while the details
     * dialog is showing, so a restore without the key falls back to 0 in onCreate.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (pendingItem != null) {
            outState.putParcelable(STATE_GETTING_TRACK_INFO, pendingItem);
        }
        outState.putString(STATE_LAST_BAD_HTML, lastBadHtml);
        outState.putBoolean(STATE_SHOWING_TRACK_INFO, showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt(STATE_TRACK_INFO_SCROLL_Y, trackInfoScrollY);
            }
        }
        outState.putString(STATE_TRACK_INFO_TITLE, trackInfoTitle);
        outState.putString(STATE_TRACK_INFO_ALBUM, trackInfoAlbum);
        outState.putString(STATE_TRACK_INFO_ARTIST, trackInfoArtist);
        outState.putString(STATE_TRACK_INFO_YEAR, trackInfoYear);
        outState.putString(STATE_TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
        outState.putString(STATE_TRACK_INFO_DESCRIPTION, trackInfoDescription);
        outState.putBoolean(STATE_START_PROGRESS_PENDING, progressStartPending);
        outState.putBoolean(STATE_NEED_REFRESH, needRefresh);
        outState.putBoolean(STATE_PLAYLIST_IS_EXPANDABLE, playlistExpandable);
        outState.putString(STATE_STATUS_TEXT, statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Starts the manager's EXPAND job. The manager's current playlist is first set to one built
     * with no tracks but with folder, source, modes and id; the track data go in the intent as the
     * resource ids for files, titles, descriptions and types, with the file name and a flag asking
     * the manager to save after expanding. PLAYLIST_EXPANDED or an ERROR with ERROR_EXPANDING
     * later stops the refresh animation started here.
     */
    private void expandPlaylist() {
        Intent expandIntent = new Intent("com.mivorio.dev661033.app997082.Audio554052.PlaylistManager.action.EXPAND", null, this.getApplicationContext(), Audio554052_PlaylistManager.class);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.folder = "Audio554052/playlist_4";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.id = getClass().getName();
        Audio554052_PlaylistManager.setCurrentPlaylist(builder.build());
        expandIntent.putExtra("com.mivorio.dev661033.app997082.PlaylistManager.extra.FILES_RES_ID", R.array.Audio554052_track_files);
        expandIntent.putExtra("com.mivorio.dev661033.app997082.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio554052_track_titles);
        expandIntent.putExtra("com.mivorio.dev661033.app997082.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio554052_track_descriptions);
        expandIntent.putExtra("com.mivorio.dev661033.app997082.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio554052_track_types);
        expandIntent.putExtra("com.mivorio.dev661033.app997082.PlaylistManager.extra.FILENAME", "Audio554052_playlist.json");
        expandIntent.putExtra("com.mivorio.dev661033.app997082.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(expandIntent);
        startRefreshing();
    }

    /**
     * The adapter is created on the first call and afterwards only handed the new playlist; the
     * saved scroll position is then restored. Pending autoplay is handled here too, but only when
     * the service is already bound, otherwise onServiceConnected handles it.
     */
    private void refreshList() {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio554052));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        restoreListPosition();
        if (playlist != null && audioService != null) {
            if (pendingAutoPlayIndex >= 0) {
                // play the requested track if the service is idle, or paused on another playlist
                boolean isPlayingCurrent = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() ||
                        (audioService.isPaused() && !isPlayingCurrent))
                    playTrack(pendingAutoPlayIndex);
                // now reset the state
                pendingAutoPlayIndex = -1;
                autoPlayPending = false;
            } else if (autoPlayPending) {
                boolean isPlayingCurrent = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() ||
                        (audioService.isPaused() && !isPlayingCurrent)) {
                    playTrack(0);
                }
                autoPlayPending = false;
            }
        }
    }

    /**
     * Negative positions, such as RecyclerView.NO_POSITION, are ignored.
     */
    @Override
    public final void onItemClick(int position) {
        if (position < 0) {
            return;
        }
        playTrack(position);

        Audio554052.this.getEventName();
        Audio554052.this.getString(R.string.Audio554052_activity_title);
    }

    /**
     * plays the track at the given position
     */
    private void playTrack(int position) {
        // The selection moves in the activity's playlist even without a service; the play request
        // goes out only when the adapter yields an item and the service is bound. The service then
        // receives this playlist, a zero resume position and autoResume false before the play
        // intent with TRACK_INDEX, and trackTitleView is nulled so updateControls replaces the
        // title with the service's now-playing text.
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = adapter != null ? adapter.getItem(position) : null;
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.resumePosition = 0;
            audioService.setAutoResume(false);
            Intent startIntent = new Intent
                    (audioService.getPlayAction(),
                            null, this, audioService.getClass());
            startIntent.putExtra("com.mivorio.dev661033.app997082.extra.TRACK_INDEX", position);
            startService(startIntent);

            trackTitleView = null;

            // make sure our controls are bound
            if (!serviceBound) {
                serviceBinding = true;
                bindService(startIntent, audioServiceConnection,
                        Context.BIND_AUTO_CREATE);
            } else {
                updateControls();
            }
        }
    }

    /**
     * Named preferences file holding the shuffle and repeat modes; the list position uses
     * getPreferences instead, a file private to this activity class.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.mivorio.dev661033.app997082.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * sets the repeat mode, updates the UI, and saves the mode to preferences
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastMessage) {
        // Applied to the service, the playlist, the indicator and the preferences in that order;
        // commit writes synchronously, so a mode read right afterwards sees the new value. A null
        // or empty message shows no toast.
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        updateRepeatIcon(repeatMode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * sets the shuffle mode, updates the UI, and saves the mode to preferences
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffle, String toastMessage) {
        // The activity's playlist is reshuffled on every switch to SHUFFLE. The service's playlist
        // gets the same mode and is shuffled only when hasSameOrder says it does not already match
        // the activity's, so a service holding the very same instance, as after
        // onServiceConnected, is not shuffled a second time.
        if (playlist != null) {
            playlist.shuffleMode = shuffle;
            if (shuffle == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist servicePlaylist = audioService != null ?
                audioService.getPlaylist() : null;
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffle;
            if (shuffle == Playlist.ShuffleMode.SHUFFLE) {
                boolean sameAsMine = this.playlist != null &&
                        servicePlaylist.hasSameOrder(this.playlist);
                if (!sameAsMine) {
                    servicePlaylist.shuffle();
                }
            }
        }
        updateShuffleIcon(shuffle);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffle.name());
                editor.commit();
            }
        }
        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * getSavedRepeatMode returns the OFF default whenever preferences exist, so the playlist and
     * service fallbacks apply only when getPrefs yields null; with neither, OFF is used.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = getSavedRepeatMode();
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
     * Same fallback chain as getRepeatMode, ending in SEQUENTIAL.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = getSavedShuffleMode();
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
     * valueOf throws IllegalArgumentException if the stored name no longer matches a RepeatMode
     * constant.
     */
    private Playlist.RepeatMode getSavedRepeatMode() {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences readPrefs = getPrefs();
        if (readPrefs != null) {
            String modeName = readPrefs.getString(
                    "REPEAT_MODE",
                    Playlist.RepeatMode.OFF.name());
            repeatMode = Playlist.RepeatMode.valueOf(modeName);
        }
        return repeatMode;
    }

    /**
     * valueOf throws IllegalArgumentException if the stored name no longer matches a ShuffleMode
     * constant.
     */
    private Playlist.ShuffleMode getSavedShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences readPrefs = getPrefs();
        if (readPrefs != null) {
            String modeName = readPrefs.getString(
                    "PLAYLIST_MODE",
                    Playlist.ShuffleMode.SEQUENTIAL.name());
            shuffleMode = Playlist.ShuffleMode.valueOf(modeName);
        }
        return shuffleMode;
    }

    /**
     * scrolls the list to the saved list position
     */
    private void restoreListPosition() {
        // Reads the "listIndex" value written by saveListState, 0 when absent, and scrolls there;
        // refreshList calls it after every playlist swap.
        SharedPreferences readPrefs = getPreferences(Context.MODE_PRIVATE);
        if (readPrefs != null) {
            int position = readPrefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(position);
            }
        }
    }

    /**
     * saves the scroll position, player state and current track
     */
    private void saveListState() {
        // Stores the first fully visible row; NO_POSITION, as with an empty list or no row fully
        // visible, becomes 0. When a playlist exists its player state name and current index are
        // saved as well.
        if (layoutManager != null) {
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == RecyclerView.NO_POSITION) {
                listIndex = 0;
            }
            SharedPreferences writePrefs = getPreferences(Context.MODE_PRIVATE);
            if (writePrefs != null) {
                SharedPreferences.Editor editor = writePrefs.edit();
                if (editor != null) {
                    // save scroll position
                    editor.putInt("listIndex", listIndex);
                    if (playlist != null) {
                        editor.putString("playerState",
                                playlist.playerState.name());
                        editor.putInt("currentTrack", playlist
                                .getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * Share is pinned to the toolbar when enabled; the refresh item is kept only while needRefresh
     * is set, and its reference is stored for startRefreshing and stopRefreshing. The result comes
     * from the superclass's createOptionsMenu.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if (shareOptionEnabled) {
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
        if (needRefresh) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            // start the refresh animation requested before the menu was ready
            if (progressStartPending) {
                startRefreshing();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.createOptionsMenu(inflater, menu);
    }

    /**
     * Runs each time the menu is about to show and checks the submenu entries matching the current
     * modes; a repeat mode outside the three known values checks "off".
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem submenuItem = menu.findItem(R.id.shuffle_mode);
        if (submenuItem != null) {
            SubMenu shuffleMenu = submenuItem.getSubMenu();
            if (shuffleMenu != null) {
                int itemId = getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ?
                        R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                submenuItem = shuffleMenu.findItem(itemId);
                if (submenuItem != null) {
                    submenuItem.setChecked(true);
                }
            }
        }
        submenuItem = menu.findItem(R.id.repeat_mode);
        if (submenuItem != null) {
            SubMenu repeatMenu = submenuItem.getSubMenu();
            if (repeatMenu != null) {
                int itemId;
                switch (getRepeatMode()) {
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
                submenuItem = repeatMenu.findItem(itemId);
                if (submenuItem != null) {
                    submenuItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * handled records whether this method consumed the item; the shuffle choices leave it false,
     * so they also reach super.onOptionsItemSelected, and the repeat choices count as handled only
     * when a playlist exists.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
            // Scrolls to the current track; without a playlist, or with a current index of -1, a
            // toast explains instead.
            case R.id.goto_current_track:
                handled = true;
                if (playlist != null && playlist.getCurrentIndex() != -1) {
                    layoutManager.scrollToPosition(playlist.getCurrentIndex());
                } else {
                    Toast.makeText(Audio554052.this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                }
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
            // Stopping goes through the service's stop action; without a bound service the item
            // does nothing.
            case R.id.stop:
                handled = true;
                if (audioService != null) {
                    Intent startIntent = new Intent
                            (audioService.getStopAction(),
                                    null, this, audioService.getClass());
                    startService(startIntent);
                }
                break;
            case R.id.refresh:
                handled = true;
                // remember scroll position before the playlist is expanded again
                saveListState();
                expandPlaylist();

                Audio554052.this.getEventName();
                Audio554052.this.getString(R.string.Audio554052_activity_title);
                break;
            // Share text comes first from the service's now-playing text, unless it equals
            // no_track, plus the uri of a remote current item; failing that from buildShareText
            // for the playlist's current item. For example, now-playing text "Song" and a remote
            // current item with uri "u" give the listening_to text for "Song" followed by " u".
            case R.id.share:
                handled = true;
                String text = "";
                if (audioService != null && audioService.hasCurrentTrack()) {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0
                            && !title.equals(
                            getString(R.string.no_track))) {
                        text = getString(R.string.listening_to, title);
                    }
                    AudioItem current = audioService.getCurrentItem();
                    if (current != null) {
                        if (current.isRemote()) {
                            if (text.length() > 0)
                                text += " ";
                            text += current.uri;
                        }
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    text = buildShareText(playlist.getCurrentItem());
                }
                // if no text, use the app name
                if (text.length() == 0) {
                    text = getString(R.string.listening_to,
                            AppInfo.getAppName(this, defaultTitleRes));
                }
                Intent sendIntent = new Intent(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, text);
                startActivity(sendIntent);
                break;
        }
        if (!handled) {
            handled = super.onOptionsItemSelected(item);
        }
        return handled;
    }

    /**
     * True only when both exist and isSamePlaylist matches them; it gates seeking, the service
     * path of prev and next, and every AudioServiceReceiver update.
     */
    private boolean isPlayingPlaylist() {
        return audioService != null && playlist != null &&
                playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Group id encodes the action and item id the playlist index, which onContextItemSelected
     * reads back: 6 track info, 1 ringtone, 2 notification, 3 alarm, 4 share. An invalid index
     * leaves the menu empty.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int index) {
        if (playlist == null || !playlist.isValidIndex(index)) {
            return;
        }

        AudioItem item = playlist.getItem(index);
        if (item != null) {
            menu.setHeaderTitle(item.title);
            menu.add(6, index, 0,
                    R.string.audio_context_menu_track_info);
        } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }

        // The ringtone entry is offered only when isPhone reports telephony.
        if (ringtoneEnabled && isPhone()) {
            menu.add(1, index, 0,
                    R.string.audio_context_menu_ringtone);
        }
        if (notificationEnabled) {
            menu.add(2, index, 0,
                    R.string.audio_context_menu_notification_sound);
        }
        if (alarmEnabled) {
            menu.add(3, index, 0,
                    R.string.audio_context_menu_alarm_sound);
        }

        if (shareEnabled) {
            menu.add(4, index, 0,
                    R.string.audio_context_menu_share);
        }
    }

    /**
     * The item id carries the playlist index, and -1 is left to the superclass; groups 11 to 19
     * are handled here as well, for download, cache and playback actions keyed the same way.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int index = item.getItemId();
        if (index == -1) {
            return super.onContextItemSelected(item);
        }
        switch (item.getGroupId()) {
            // Stores the item and opens the progress dialog; onPrepareDialog for that dialog
            // starts the actual fetch from pendingItem.
            case 6:
                // track info
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null) {
                        pendingItem = audioItem;
                        showDialog(DIALOG_GET_TRACK_INFO);
                    }
                }
                break;
            case 1:
                // ringtone
                if (ringtoneEnabled) {
                    // Writing a system sound needs the write-settings permission first and storage
                    // second; without the former the settings dialog opens and onActivityResult
                    // continues with the storage step.
                    if (canWriteSettings()) {
                        requestStoragePermission(1, index);
                    } else {
                        requestSettingsPermission(1, index);
                    }
                }
                break;
            case 2:
                // notification
                if (notificationEnabled) {
                    if (canWriteSettings()) {
                        requestStoragePermission(2, index);
                    } else {
                        requestSettingsPermission(2, index);
                    }
                }
                break;
            case 3:
                // alarm
                if (alarmEnabled) {
                    if (canWriteSettings()) {
                        requestStoragePermission(3, index);
                    } else {
                        requestSettingsPermission(3, index);
                    }
                }
                break;
            case 4:
                if (shareEnabled) {
                    Intent sendIntent = null;
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null) {
                            String text = buildShareText(audioItem);
                            if (text.length() == 0) {
                                text = getString(R.string.listening_to,
                                        AppInfo.getAppName(this, defaultTitleRes));
                            }
                            sendIntent = new Intent(Intent.ACTION_SEND);
                            sendIntent.setType("text/plain");
                            sendIntent.putExtra(Intent.EXTRA_TEXT, text);
                        } else {
                            Toast.makeText(this,
                                    R.string.error_could_not_get_selected_item,
                                    Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this,
                                R.string.error_no_playlist,
                                Toast.LENGTH_LONG).show();
                    }
                    if (sendIntent != null) {
                        startActivity(sendIntent);
                    }
                }
                break;
            // Download with autoplay: builds a play intent for the service with index, player type
            // 0, playlist id, manager prefix, title and a PendingIntent that reloads the playlist
            // file, wraps it in a service PendingIntent, and gives that to the cache service,
            // directly when bound or through a DOWNLOAD intent otherwise. Local items and live
            // streams are skipped.
            case 11:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(index);
                    // only download if not streaming
                    if (audioItem != null && audioItem.isRemote() && !audioItem.type.isLiveStream()) {
                        // Fresh request codes from IdGenerator keep these PendingIntents apart;
                        // Android treats PendingIntents with equal intents and the same request
                        // code as one and would return an earlier one.
                        int requestCode = IdGenerator.next();
                        Playlist currentPlaylist = playlist;
                        String title = audioItem.title;
                        Intent playIntent = new Intent
                                ("com.mivorio.dev661033.app997082.audio.action.PLAY",
                                        null, this, AudioService.class);
                        playIntent.putExtra("com.mivorio.dev661033.app997082.extra.TRACK_INDEX", index);
                        playIntent.putExtra("com.mivorio.dev661033.app997082.extra.PLAYER_TYPE", 0);
                        if (currentPlaylist != null) {
                            playIntent.putExtra("com.mivorio.dev661033.app997082.extra.PLAYLIST_ID",
                                    currentPlaylist.id);
                        }
                        playIntent.putExtra("com.mivorio.dev661033.app997082.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio554052_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty()) {
                            playIntent.putExtra("com.mivorio.dev661033.app997082.extra.TITLE", title);
                        }
                        Intent loadIntent =
                                Audio554052_PlaylistManager.createLoadIntent(this, "Audio554052_playlist.json");
                        playIntent.putExtra("com.mivorio.dev661033.app997082.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                        PendingIntent appendIntent = PendingIntent.getService(this,
                                requestCode, playIntent, 0);
                        if (appendIntent != null) {
                            if (audioCacheService != null) {
                                audioCacheService.startDownload(audioItem.uri, false, true,
                                        appendIntent);
                            } else {
                                Intent downloadIntent = new Intent("com.mivorio.dev661033.app997082.AudioCache.action.DOWNLOAD", null,
                                        getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.mivorio.dev661033.app997082.extra.FROM_URI",
                                        audioItem.uri);
                                downloadIntent.putExtra("com.mivorio.dev661033.app997082.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("com.mivorio.dev661033.app997082.extra.AUTOPLAY_INTENT",
                                        appendIntent);
                                startService(downloadIntent);
                            }

                            Audio554052.this.getEventName();
                            Audio554052.this.getString(R.string.Audio554052_activity_title);
                        } else {
                            Toast.makeText(this,
                                    R.string.error_unable_to_start_audio_service,
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            // Plain download without autoplay, through the bound cache service or a DOWNLOAD
            // intent with AUTOPLAY false.
            case 12:
                // only download if not streaming
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null && audioItem.isRemote() && !audioItem.type.isLiveStream()) {
                        if (audioCacheService != null) {
                            audioCacheService.download(audioItem.uri);
                        } else {
                            Intent downloadIntent = new Intent("com.mivorio.dev661033.app997082.AudioCache.action.DOWNLOAD", null,
                                    getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.mivorio.dev661033.app997082.extra.FROM_URI",
                                    audioItem.uri);
                            downloadIntent.putExtra("com.mivorio.dev661033.app997082.extra.AUTOPLAY", false);
                            startService(downloadIntent);
                        }
                    }
                }
                break;
            // Cancelling needs the bound cache service; otherwise nothing happens.
            case 13:
                if (playlist != null && audioCacheService != null) {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null) {
                        audioCacheService.cancelDownload(audioItem.uri);
                    }
                }
                break;
            case 14:
            case 15:
                playTrack(index);

                Audio554052.this.getEventName();
                Audio554052.this.getString(R.string.Audio554052_activity_title);
                break;
            // Pauses only when the row is the current track of the playlist the service holds;
            // other rows are ignored.
            case 16:
                if (audioService != null && playlist != null) {
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                        audioService.resumePosition = 0;
                        audioService.setAutoResume(false);
                        Intent pauseIntent = new Intent(audioService.getPauseAction(),
                                null, this, audioService.getClass());
                        startService(pauseIntent);
                    }
                }
                break;
            // Stops only when the row is the current track of the playlist the service holds.
            case 17:
                if (audioService != null && playlist != null) {
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                        audioService.resumePosition = 0;
                        audioService.setAutoResume(false);
                        Intent stopIntent = new Intent(audioService.getStopAction(),
                                null, this, audioService.getClass());
                        startService(stopIntent);
                    }
                }
                break;
            // Resets a track's progress to 0: the current track is also sought to the start, and
            // the cache service's stored progress is cleared when bound. The list is redrawn only
            // if one of those happened.
            case 18:
                if (audioService != null && playlist != null) {
                    boolean fastLocal = false;
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                        audioService.resumePosition = 0;
                        audioService.setAutoResume(false);
                        audioService.seekTo(0);
                        if (audioCacheService != null) {
                            audioCacheService.setItemProgress(playlist.getUri(index), 0);
                        }
                        fastLocal = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setItemProgress(playlist.getUri(index), 0);
                        fastLocal = true;
                    }
                    if (fastLocal) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            // Removes the cached file for the item, through the bound cache service or a DELETE
            // intent otherwise.
            case 19:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null) {
                        if (audioCacheService != null) {
                            audioCacheService.deleteCacheFile(audioItem.uri);
                        } else {
                            Intent deleteIntent = new Intent("com.mivorio.dev661033.app997082.AudioCache.action.DELETE", null,
                                    getApplicationContext(), AudioCacheService.class);
                            deleteIntent.putExtra("com.mivorio.dev661033.app997082.extra.FROM_URI",
                                    audioItem.uri);
                            startService(deleteIntent);
                        }
                    }
                }
                break;
            default:
                return super.onContextItemSelected(item);
        }
        return true;
    }

    /**
     * The sound type doubles as the runtime permission request code, 1 to 3, so
     * onRequestPermissionsResult can map the answer back to a type, while the index waits in
     * pendingPermLevel. If storage is already granted, the sound is set at once and the pending
     * state cleared.
     */
    private void requestStoragePermission(int type, int index) {
        pendingPermRequest = type;
        pendingPermLevel = index;

        int permissionCheck = ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showPermissionDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // Uses pendingPermRequest as request code, which still
                                        // holds the type set above because only the negative
                                        // button and cancel clear it.
                                        ActivityCompat.requestPermissions(Audio554052.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingPermRequest);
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
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        type);
            }
        } else {
            switch (type) {
                case 1:
                    setAsRingtone(index, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setAsRingtone(index, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setAsRingtone(index, RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingPermRequest = -1;
            pendingPermLevel = -1;
        }
    }

    /**
     * Both buttons share the click listener, which tells them apart by the which argument; back or
     * a tap outside goes to the cancel listener.
     */
    private void showPermissionDialog(String message,
                                      DialogInterface.OnClickListener clickListener,
                                      DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, clickListener)
                .setNegativeButton(android.R.string.cancel, clickListener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * requestCode equals the sound type from requestStoragePermission, and a grant sets that sound
     * for the remembered index. Pending state is cleared afterwards for every request code,
     * including those passed to the superclass.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions,
                                           int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingPermLevel, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingPermLevel, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingPermLevel, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode,
                        permissions,
                        grantResults);
                break;
        }

        pendingPermRequest = -1;
        pendingPermLevel = -1;
    }

    /**
     * Request code for the system write-settings screen, checked in onActivityResult.
     */
    private static final int SETTINGS_PERMISSION_REQUEST_CODE = 50;

    /**
     * Explains the need, then opens the system write-settings screen for this package; on return
     * onActivityResult rechecks canWriteSettings and continues with the storage step. The negative
     * button or cancelling clears the pending request.
     */
    private void requestSettingsPermission(int type, int index) {
        pendingPermRequest = type;
        pendingPermLevel = index;
        showPermissionDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.mivorio.dev661033.app997082"));
                                startActivityForResult(intent, SETTINGS_PERMISSION_REQUEST_CODE);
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

    /**
     * Before Android 6.0 (M) write-settings access is granted at install time, so the check
     * returns true there.
     */
    private boolean canWriteSettings() {
        boolean result;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            result = Settings.System.canWrite(this);
        } else {
            result = true;
        }
        return result;
    }

    /**
     * May be reached from a task callback off the main thread, so it clears the task state and
     * posts the dialog work to mainHandler. With metadata the title joins the item title and song
     * title with a blank line, e.g. "Radio" and "Tune" give "Radio", an empty line, then "Tune".
     */
    void onTrackInfoLoaded(AudioItem item, ShoutcastInfo info) {
        metadataTask = null;
        pendingItem = null;
        if (mainHandler != null) {
            final AudioItem infoItem = item;
            final ShoutcastInfo meta = info;
            Runnable task = new Runnable() {
                @Override
                public void run() {
                    removeDialog(DIALOG_GET_TRACK_INFO);
                    String message;
                    String nl = System.getProperty("line.separator");
                    // The ShoutcastInfo.empty() object counts as no metadata, leaving only the
                    // item title and an empty stream section.
                    if (meta != null && meta != ShoutcastInfo.empty()) {
                        if (meta.getSongTitle().length() > 0)
                            trackInfoTitle = infoItem.title + nl + nl + meta.getSongTitle();
                        else
                            trackInfoTitle = infoItem.title;
                        // A non-zero status shows the online text; the listener counts, peak,
                        // maximum and bitrate follow, each on its own line.
                        message = getString(meta.status != 0 ?
                                R.string.metadata_status_online :
                                R.string.metadata_status_offline) +
                                nl + getString(R.string.metadata_current_listeners,
                                meta.currentListeners, meta.uniqueListeners);
                        message += nl + getString(R.string.metadata_peak_listeners,
                                meta.peakListeners);
                        message += nl + getString(R.string.metadata_max_listeners,
                                meta.maxListeners);
                        message += nl + getString(R.string.metadata_bitrate,
                                meta.bitrate);
                        trackInfoShoutcast = message;
                    } else {
                        trackInfoTitle = infoItem.title;
                        trackInfoShoutcast = "";
                    }
                    // Artist, album and year are emptied so onPrepareDialog hides those sections;
                    // the description comes from the item.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = infoItem.description;
                    // A new result starts at the top of the dialog's scroll view.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_DETAILS);
                    isNewHtml(infoItem.uri);
                }
            };
            mainHandler.post(task);
        }
    }

    /**
     * True for a non-null uri that differs from lastBadHtml; a null uri gives false, so such a
     * live item goes straight to the empty result.
     */
    private boolean isNewHtml(String html) {
        boolean isNew = html != null && !html.equals(lastBadHtml);
        return isNew;
    }

    /**
     * Managed dialogs are created once per id and reused until removeDialog, while onPrepareDialog
     * runs on every showDialog.
     */
    @Override
    protected Dialog onCreateDialog(int code) {
        Dialog dialog = null;
        switch (code) {
            case DIALOG_TRACK_DETAILS:
                LayoutInflater inflater = LayoutInflater.from(this);
                // Inflated without a parent and kept in trackInfoView for onPrepareDialog and
                // onSaveInstanceState.
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // OK and cancel both clear showingTrackInfo, which
                                // onSaveInstanceState writes and onCreate reads when choosing the
                                // playlist max age.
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
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Cancelling the progress dialog stops the running task and removes the
                        // dialog, so the next request builds a new one; with no task running
                        // nothing is cleared.
                        if (metadataTask != null) {
                            metadataTask.cancel(true);
                            metadataTask = null;
                            pendingItem = null;
                            removeDialog(DIALOG_GET_TRACK_INFO);
                        }
                    }
                });
                break;
            default:
                dialog = super.onCreateDialog(code);
                break;
        }
        return dialog;
    }

    /**
     * For the details dialog each section is shown only when its text is non-empty, and the title
     * falls back to track_has_no_title; for the progress dialog the fetch of pendingItem's info
     * starts here.
     */
    @Override
    protected void onPrepareDialog(int code, Dialog dialog) {
        super.onPrepareDialog(code, dialog);
        if (code == DIALOG_TRACK_DETAILS) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView titleTextView = (TextView) trackInfoView.findViewById(
                        R.id.title_text);
                if (titleTextView != null) {
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                        titleTextView.setText(trackInfoTitle);
                    } else {
                        titleTextView.setText(
                                getString(R.string.track_has_no_title));
                    }
                }
                View artistHeading = trackInfoView.findViewById(
                        R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(
                        R.id.artist_line);
                TextView artistTextView = (TextView) trackInfoView
                        .findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (artistHeading != null)
                        artistHeading.setVisibility(View.VISIBLE);
                    if (artistLine != null)
                        artistLine.setVisibility(View.VISIBLE);
                    if (artistTextView != null) {
                        artistTextView.setText(trackInfoArtist);
                        artistTextView
                                .setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeading != null)
                        artistHeading
                                .setVisibility(View.GONE);
                    if (artistLine != null)
                        artistLine
                                .setVisibility(View.GONE);
                    if (artistTextView != null)
                        artistTextView
                                .setVisibility(View.GONE);
                }

                View albumHeading = trackInfoView.findViewById(
                        R.id.album_heading);
                View albumLine = trackInfoView.findViewById(
                        R.id.album_line);
                TextView albumTextView = (TextView) trackInfoView
                        .findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (albumHeading != null)
                        albumHeading
                                .setVisibility(View.VISIBLE);
                    if (albumLine != null)
                        albumLine
                                .setVisibility(View.VISIBLE);
                    if (albumTextView != null) {
                        albumTextView.setText(trackInfoAlbum);
                        albumTextView
                                .setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeading != null)
                        albumHeading
                                .setVisibility(View.GONE);
                    if (albumLine != null)
                        albumLine
                                .setVisibility(View.GONE);
                    if (albumTextView != null)
                        albumTextView
                                .setVisibility(View.GONE);
                }

                View yearHeading = trackInfoView.findViewById(
                        R.id.year_heading);
                View yearLine = trackInfoView.findViewById(
                        R.id.year_line);
                TextView yearTextView = (TextView) trackInfoView
                        .findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (yearHeading != null)
                        yearHeading
                                .setVisibility(View.VISIBLE);
                    if (yearLine != null)
                        yearLine
                                .setVisibility(View.VISIBLE);
                    if (yearTextView != null) {
                        yearTextView.setText(trackInfoYear);
                        yearTextView
                                .setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeading != null)
                        yearHeading
                                .setVisibility(View.GONE);
                    if (yearLine != null)
                        yearLine
                                .setVisibility(View.GONE);
                    if (yearTextView != null)
                        yearTextView
                                .setVisibility(View.GONE);
                }

                View shoutcastHeading = trackInfoView.findViewById(
                        R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(
                        R.id.shoutcast_line);
                TextView shoutcastTextView = (TextView) trackInfoView
                        .findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeading != null)
                        shoutcastHeading
                                .setVisibility(View.VISIBLE);
                    if (shoutcastLine != null)
                        shoutcastLine
                                .setVisibility(View.VISIBLE);
                    if (shoutcastTextView != null) {
                        shoutcastTextView.setText(trackInfoShoutcast);
                        shoutcastTextView
                                .setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeading != null)
                        shoutcastHeading
                                .setVisibility(View.GONE);
                    if (shoutcastLine != null)
                        shoutcastLine
                                .setVisibility(View.GONE);
                    if (shoutcastTextView != null)
                        shoutcastTextView
                                .setVisibility(View.GONE);
                }

                View descriptionHeading = trackInfoView.findViewById(
                        R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(
                        R.id.description_line);
                TextView descriptionTextView = (TextView) trackInfoView
                        .findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (descriptionHeading != null)
                        descriptionHeading
                                .setVisibility(View.VISIBLE);
                    if (descriptionLine != null)
                        descriptionLine
                                .setVisibility(View.VISIBLE);
                    if (descriptionTextView != null) {
                        descriptionTextView.setText(trackInfoDescription);
                        descriptionTextView
                                .setVisibility(View.VISIBLE);
                        // The scroll is posted so it runs after the dialog content has been laid
                        // out and the saved offset fits within it.
                        final ScrollView scrollView = (ScrollView) trackInfoView
                                .findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (descriptionHeading != null)
                        descriptionHeading
                                .setVisibility(View.GONE);
                    if (descriptionLine != null)
                        descriptionLine
                                .setVisibility(View.GONE);
                    if (descriptionTextView != null)
                        descriptionTextView
                                .setVisibility(View.GONE);
                }
            }
        } else if (code == DIALOG_GET_TRACK_INFO) {
            final AudioItem item = pendingItem;
            if (item != null) {
                // Live streams start a metadata task only for a uri other than lastBadHtml;
                // otherwise an empty result arrives at once and the dialog shows just the item
                // title.
                if (item.type.isLiveStream()) {
                    if (isNewHtml(item.uri)) {
                        pendingItem = item;
                        MetadataTask task = new MetadataTask(new PlaylistLoadCallback(this, item));
                        metadataTask = task;
                        task.execute(item.uri);
                    } else {
                        onTrackInfoLoaded(item, ShoutcastInfo.empty());
                    }
                } else {
                    pendingItem = item;
                    try {
                        TrackInfoCallback callback = new TrackInfoLoadedCallback(this, item);
                        // Asset items open from the assets as folder + "/" + uri, e.g. folder
                        // "Audio554052/playlist_4" and uri "a.mp3" give
                        // "Audio554052/playlist_4/a.mp3"; an empty or null folder leaves the uri
                        // as it is.
                        if (item.isAsset()) {
                            AssetInfoTask task = new AssetInfoTask(callback);
                            metadataTask = task;
                            String assetFile = item.uri;
                            String folder = playlist != null ? playlist.folder : "Audio554052/playlist_4";
                            if (folder != null && !"".equals(folder)) {
                                assetFile = folder + "/" +
                                        assetFile;
                            }
                            AssetFileDescriptor afd = getAssets().openFd(assetFile);
                            task.execute(afd);
                        } else {
                            FileInfoTask task = new FileInfoTask(callback);
                            metadataTask = task;
                            task.execute(item.uri);
                        }
                    } catch (IOException e) {
                        e.printStackTrace();
                        metadataTask = null;
                        pendingItem = null;
                        if (mainHandler != null) {
                            mainHandler.post(new TrackInfoFallback(this, item));
                        }
                    }
                }
            } else if (mainHandler != null) {
                mainHandler.post(new TrackInfoErrorTask(this));
            }
        }
    }

    /**
     * Back from the write-settings screen: if access was granted and a request is pending, the
     * storage step follows for the remembered type and index; a refusal clears the pending
     * request.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == SETTINGS_PERMISSION_REQUEST_CODE) {
            boolean granted = canWriteSettings();
            if (granted) {
                if (pendingPermRequest != -1 && pendingPermLevel != -1) {
                    requestStoragePermission(pendingPermRequest, pendingPermLevel);
                }
            } else {
                pendingPermRequest = -1;
                pendingPermLevel = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * A missing TelephonyManager counts as a phone; otherwise any phone type other than
     * PHONE_TYPE_NONE does.
     */
    private boolean isPhone() {
        boolean isPhone = false;
        TelephonyManager manager =
                (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        if (manager != null ? manager.getPhoneType() !=
                TelephonyManager.PHONE_TYPE_NONE : true) {
            isPhone = true;
        }
        return isPhone;
    }

    /**
     * Checks in order mounted storage, a playlist, a valid index, a non-live item and, for
     * ringtones, a phone, with a toast for each failure. SetRingtoneService receives the item, the
     * playlist folder and the type, and answers with broadcasts that SetRingtoneReceiver listens
     * for.
     */
    private void setAsRingtone(int index, int type) {
        if (isStorageMounted()) {
            if (playlist != null) {
                AudioItem itemToSet = playlist.isValidIndex(index) ? playlist.getItem(index) : null;
                if (itemToSet != null) {
                    if (itemToSet.type.isLiveStream()) {
                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream, getTypeName(type)),
                                Toast.LENGTH_LONG).show();
                    } else {
                        if (isPhone() || type != RingtoneManager.TYPE_RINGTONE) {
                            Intent serviceIntent = new Intent(this, SetRingtoneService.class);
                            serviceIntent.putExtra("com.mivorio.dev661033.app997082.SetRingtoneService.AUDIO_ITEM", itemToSet);
                            serviceIntent.putExtra("com.mivorio.dev661033.app997082.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            serviceIntent.putExtra("com.mivorio.dev661033.app997082.SetRingtoneService.RINGTONE_TYPE", type);
                            startService(serviceIntent);
                        } else {
                            Toast.makeText(this,
                                    R.string.unable_to_set_ringtone_on_wifi,
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                } else {
                    Toast.makeText(this,
                            R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this,
                        R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage, getTypeName(type)),
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Only the three RingtoneManager types are accepted, and every caller here passes one of them.
     */
    private String getTypeName(int type) {
        String typeName;
        switch (type) {
            case RingtoneManager.TYPE_ALARM:
                typeName = getString(R.string.alarm_sound);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                typeName = getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_RINGTONE:
                typeName = getString(R.string.ringtone);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return typeName;
    }

    /**
     * @return True if the external storage is available. False otherwise.
     */
    private static boolean isStorageMounted() {
        // Only MEDIA_MOUNTED counts; a read-only mount returns false.
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            return true;
        }
        return false;
    }

    /**
     * Returns "" when the item is null or has neither title nor uri, otherwise the listening_to
     * text. A remote item also gets its uri: title "Song", year "1999" and uri "u" give "Song
     * (1999) u" before wrapping; with no title the uri alone is wrapped.
     */
    private String buildShareText(AudioItem item) {
        String text = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                // use title if available, adding artist, album and year,
                // and append the uri if it is shown
                text = title;
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                // The details in brackets are joined by commas in artist, album, year order. For
                // example, title "Song", artist "A" and album "B" give "Song (A, B)". A non-empty
                // result is wrapped in the listening_to string.
                if (hasArtist || hasAlbum || hasYear) {
                    text += " (";
                    if (hasArtist) {
                        text += artist;
                        if (hasAlbum) {
                            text += ", " + album;
                        }
                        if (hasYear) {
                            text += ", " + year;
                        }
                    } else if (hasAlbum) {
                        text += album;
                        if (hasYear) {
                            text += ", " + year;
                        }
                    } else if (hasYear) {
                        text += year;
                    }
                    text += ")";
                }
                if (item.isRemote()) {
                    if (text.length() > 0) {
                        text += " ";
                    }
                    text += item.uri;
                }
            } else {
                String uri = item.uri;
                if (uri != null && uri.length() > 0) {
                    text = item.uri;
                }
            }
        }
        text = (text.length() == 0) ? "" : getString(R.string.listening_to, text);
        return text;
    }

    /**
     * Dispatches on the view id of the buttons wired in onCreate.
     */
    @Override
    public void onClick(View v) {
        if (v != null) {
            int resourceId = v.getId();
            // Play hands the service this playlist and its current index, 0 without a playlist,
            // with player type 0; resumePosition is reset, but unlike playTrack autoResume is left
            // as it is.
            if (resourceId == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.resumePosition = 0;
                    Intent startIntent = new Intent
                            (audioService.getPlayAction(),
                                    null, this, audioService.getClass());
                    int index = playlist != null ? playlist.getCurrentIndex() : 0;
                    startIntent.putExtra("com.mivorio.dev661033.app997082.extra.TRACK_INDEX", index);
                    startIntent.putExtra("com.mivorio.dev661033.app997082.extra.PLAYER_TYPE", 0);
                    startService(startIntent);

                    Audio554052.this.getEventName();
                    Audio554052.this.getString(R.string.Audio554052_activity_title);
                }
            } else if (resourceId == R.id.pause) {
                if (audioService != null) {
                    Intent pauseIntent = new Intent(audioService.getPauseAction(),
                            null, this, audioService.getClass());
                    startService(pauseIntent);
                }
            } else if (resourceId == R.id.stop) {
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(),
                            null, this, audioService.getClass());
                    startService(stopIntent);
                }
            } else if (resourceId == R.id.prev) {
                // While the service plays this playlist, prev and next go to the service;
                // otherwise only the local selection moves and the list is redrawn, without
                // starting playback.
                if (isPlayingPlaylist()) {
                    Intent prevIntent = new Intent(audioService.getPreviousAction(),
                            null, this, audioService.getClass());
                    startService(prevIntent);
                } else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(Audio554052.this,
                            R.string.error_no_playlist,
                            Toast.LENGTH_LONG).show();
                }
            } else if (resourceId == R.id.next) {
                if (isPlayingPlaylist()) {
                    Intent nextIntent = new Intent(audioService.getNextAction(),
                            null, this, audioService.getClass());
                    startService(nextIntent);
                } else if (playlist != null) {
                    playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(Audio554052.this,
                            R.string.error_no_playlist,
                            Toast.LENGTH_LONG).show();
                }
            } else if (resourceId == R.id.indicator_shuffle) {
                // Toggles between SEQUENTIAL and SHUFFLE and announces the new mode with a toast.
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
                            getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
                            getString(R.string.audio_shuffle_is_off));
                }
            } else if (resourceId == R.id.indicator_repeat) {
                // Each tap moves the repeat mode one step through OFF, ONE_TRACK, ALL_TRACKS and
                // back to OFF.
                switch (getRepeatMode()) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                                getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                                getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF,
                                getString(R.string.repeat_is_off));
                        break;
                    default:
                        break;
                }
            }
        }
    }

    /**
     * Expanding the refresh item's action view shows its progress layout in the toolbar.
     */
    private void startRefreshing() {
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            progressStartPending = false;
        } else {
            // menu is not ready; remember to display the
            // progress spinner when the menu is created
            progressStartPending = true;
        }
    }

    /**
     * The pending flag is cleared as well, so a menu created later does not start the animation.
     */
    private void stopRefreshing() {
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        progressStartPending = false;
    }

    /**
     * updates the seek bar, times, track title and play/pause buttons from the audio service
     */
    private void updateControls() {
        // The seek bar is looked up on every call because onStop drops the cached one. When the
        // service plays this playlist the controls are filled from it; otherwise the seek bar is
        // disabled and zeroed, times read "0:00", the title shows no_track, blinking stops and the
        // list is redrawn.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlayingPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.hasCurrentTrack()) {
                    seekBar.setMax(audioService.getDuration());
                    // The title is replaced only when no title view is cached or the status is
                    // empty or no_track, so text set by a broadcast, such as an error message,
                    // stays while the view is cached.
                    if (trackTitleView == null || statusText == null
                            || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                    int duration = audioService.getDuration();
                    if (duration != -1) {
                        setTotalTime(TimeFormatter.format(duration));
                    } else {
                        setTotalTime("0:00");
                    }
                    // A playing track starts the once-a-second progress updater.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                // The listener is replaced on each call; only user drags act, a seek reaches the
                // service only while it plays this playlist, and the time label follows the drag
                // either way.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
                        if (fromUser && audioService != null) {
                            if (isPlayingPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTime(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar bar) {
                    }

                    @Override
                    public final void onStopTrackingTouch(SeekBar bar) {
                    }
                });
                // Returns early so the idle reset below does not undo the filled controls.
                setPlayPauseVisible(audioService.isPlaying());
                return;
            }
            seekBar.setEnabled(false);
            seekBar.setProgress(0);
            setPlayPauseVisible(false);
            setCurrentTime("0:00");
            setTotalTime("0:00");
            setTrackTitle(getString(R.string.no_track));
            resetBlink();
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * For each playlist item, reconciles the cache service's record with the files on disk and,
     * when the audio service is bound, with playback state, returning whether anything changed so
     * onPostExecute can redraw the list. The activity field must be set before execute, and
     * doInBackground reads the activity's fields off the main thread.
     */
    final class CacheSyncTask extends AsyncTask<Object, Integer, Boolean> {
        Audio554052 activity;

        @Override
        final protected Boolean doInBackground(Object... objects) {
            boolean changed = false;
            if (activity.playlist != null && activity.audioCacheService != null) {
                boolean cacheEnabled = CacheSettings.isCacheEnabled();
                boolean downloadEnabled = CacheSettings.isAutoDownloadEnabled();
                if (activity.audioService != null) {
                    boolean playlistInUse = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    AudioItem item = playlistInUse ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int size = activity.playlist.size();
                    // The loop stops early once the task is cancelled.
                    for (int i = 0; i < size && !isCancelled(); i++) {
                        AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem != null) {
                            String uri = audioItem.uri;
                            boolean isCurrentTrack = audioItem.matches(item);
                            if (activity.audioCacheService.containsItem(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
                                // A cached flag is cleared when caching is off or the file no
                                // longer exists.
                                if (cacheItem.cached) {
                                    if (!cacheEnabled || !isCachedFile(activity, cacheItem.fileName)) {
                                        activity.audioCacheService.setItemFlag(uri, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (cacheEnabled && isCachedFile(activity, cacheItem.fileName)) {
                                        activity.audioCacheService.setItemFlag(uri, true);
                                    } else {
                                        activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                CacheItem.CacheState status = cacheItem.state;
                                // Queued remote items that are not live streams are downloaded
                                // when auto download is on.
                                if (downloadEnabled && status == CacheItem.CacheState.QUEUED) {
                                    if (audioItem.isRemote()) {
                                        if (!audioItem.type.isLiveStream()) {
                                            activity.audioCacheService.download(audioItem.uri);
                                        }
                                    }
                                } else if (status == CacheItem.CacheState.PLAYING ||
                                        status == CacheItem.CacheState.STREAMING) {
                                    if (!playlistInUse || !isCurrentTrack) {
                                        activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
                                        changed = true;
                                    }
                                }
                            }
                            // The current track's state mirrors the service: STREAMING or PLAYING
                            // while it plays, PAUSED while it is paused.
                            if (playlistInUse && isCurrentTrack) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.STREAMING);
                                    } else {
                                        activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.PLAYING);
                                    }
                                    changed = true;
                                } else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a bound audio service only the flag and file checks run, and
                    // playback states are left alone.
                    int size = activity.playlist.size();
                    for (int i = 0; i < size && !isCancelled(); i++) {
                        AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem != null) {
                            String uri = audioItem.uri;
                            if (activity.audioCacheService.containsItem(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
                                if (cacheItem.cached) {
                                    if (!cacheEnabled || !isCachedFile(activity, cacheItem.fileName)) {
                                        activity.audioCacheService.setItemFlag(uri, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (cacheEnabled && isCachedFile(activity, cacheItem.fileName)) {
                                        activity.audioCacheService.setItemFlag(uri, true);
                                    } else {
                                        activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService audioCacheService = activity.audioCacheService;
            }
            return changed;
        }

        @Override
        final protected void onPostExecute(Boolean changed) {
            // The list is redrawn only when the task was not cancelled and something changed.
            if (!isCancelled() && changed) {
                if (activity.recyclerView != null) {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }

        @Override
        protected void onCancelled() {
        }
    }

    /**
     * Asks the manager to load the playlist file no older than maxAge; it answers with
     * PLAYLIST_LOADED, or PLAYLIST_NOT_LOADED, on which the receiver runs expandPlaylist.
     */
    private void loadPlaylist(long maxAge) {
        Intent intent = new Intent("com.mivorio.dev661033.app997082.Audio554052.PlaylistManager.action.LOAD", null,
                this, Audio554052_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev661033.app997082.PlaylistManager.extra.FILENAME",
                "Audio554052_playlist.json");
        intent.putExtra("com.mivorio.dev661033.app997082.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    /**
     * The intent carries only the file name; the playlist itself goes through the manager's static
     * current playlist, which must be set before the service starts.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.mivorio.dev661033.app997082.Audio554052.PlaylistManager.action.SAVE", null,
                this, Audio554052_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev661033.app997082.PlaylistManager.extra.FILENAME",
                "Audio554052_playlist.json");
        Audio554052_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Pause is visible only when playing is true and the service plays this playlist, play
     * otherwise, so once both buttons are found exactly one of them shows.
     */
    private void setPlayPauseVisible(boolean playing) {
        boolean showPause = playing && isPlayingPlaylist();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (showPause) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (showPause) {
                pauseButton.setVisibility(
                        View.VISIBLE);
            } else {
                pauseButton.setVisibility(
                        View.GONE);
            }
        }
    }

    /**
     * updates shuffle UI in case the mode has changed
     */
    private void updateShuffleIcon(Playlist.ShuffleMode shuffle) {
        // SHUFFLE keeps the current drawable and tints it primary; SEQUENTIAL and any other value
        // reset the shuffle drawable and tint it accent.
        ImageButton shuffleIndicator =
                (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            switch (shuffle) {
                case SHUFFLE:
                    shuffleIndicator.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SEQUENTIAL:
                default:
                    shuffleIndicator.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_shuffle_black_24dp));
                    shuffleIndicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * updates repeat UI, in case the mode has changed
     */
    private void updateRepeatIcon(Playlist.RepeatMode repeat) {
        // ONE_TRACK switches to the repeat-one drawable and ALL_TRACKS uses the plain repeat
        // drawable, both in primary; OFF and any other value show the plain drawable in accent.
        ImageView repeatIndicator = (ImageView) findViewById(
                R.id.indicator_repeat);
        if (repeatIndicator != null) {
            switch (repeat) {
                case OFF:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(
                            ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                    repeatIndicator.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    repeatIndicator.setImageDrawable(getResources()
                            .getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatIndicator.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * shows a message in a reused short toast
     *
     * @param message The string that will appear in the toast pop-up window
     */
    private void showToast(String message) {
        // The toast is created once with empty text and then reused with each new message.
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
     * update the total time from track duration
     *
     * @param time Formatted string showing the duration of the current track
     */
    private void setTotalTime(String time) {
        // The view is looked up until found and cached afterwards.
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(time);
        }
    }

    /**
     * update our GUI with the new position index
     *
     * @param time Formatted string showing the current track seek position
     */
    private void setCurrentTime(String time) {
        // The view is looked up until found and cached afterwards; the blink runnable and
        // resetBlink rely on this cache.
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(time);
        }
    }

    /**
     * stores the status text and shows it as the track title
     */
    private void setTrackTitle(String message) {
        // statusText is updated even when no title view exists yet, so the text is still saved and
        // restored.
        statusText = message;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(message);
        }
    }

    /**
     * stops the blinking of the current time and makes it visible
     */
    private void resetBlink() {
        // Only acts once setCurrentTime has cached the current-time view.
        if (blinker != null && currentTimeView != null) {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * syncs the service playlist's current track and state into the given playlist
     * and hands it to the audio service
     */
    private void updatePlaylist(Playlist newPlaylist) {
        // Brings a newly loaded playlist in line with the service before handing it over. If the
        // service holds another playlist, nothing is handed over. If it holds the same playlist as
        // a different instance, its index carries over unless it no longer points at the service's
        // current item; then that item is looked up in newPlaylist, by item then by uri, e.g.
        // index 3 pointing elsewhere while the item sits at 5 gives 5. The service's state is
        // copied over.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                if (!servicePlaylist.isEqualTo(playlist)) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.same(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem current = audioService.getCurrentItem();
                        if (current != null) {
                            index = newPlaylist.indexOf(current);
                            if (index == -1) {
                                index = newPlaylist.indexOf(current.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                newPlaylist.playerState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.resumePosition = 0;
        }
    }

    /**
     * receives playback broadcasts from AudioService and updates the controls
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        /**
         * Broadcasts are ignored unless the service plays this playlist. For STATE_CHANGED,
         * valueOf throws if the state extra is missing or names no PlaybackState.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isPlayingPlaylist()) {
                // the service is not playing this playlist
                return;
            }
            if ("com.mivorio.dev661033.app997082.broadcast.STATE_CHANGED".equals(action)) {
                String playbackState = intent.getStringExtra("com.mivorio.dev661033.app997082.extra.STATE");
                intent.getIntExtra("com.mivorio.dev661033.app997082.extra.PLAYER_TYPE", 0);
                switch (AudioService.PlaybackState.valueOf(playbackState)) {
                    // Stopped zeroes the seek bar and time, shows play, stops blinking and blanks
                    // the title unless it already shows no_track.
                    case Stopped:
                        // reset seekbar
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime(
                                "0:00");
                        setPlayPauseVisible(false);
                        resetBlink();
                        if (statusText != null && !statusText.
                                equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    // Playing refreshes all controls, shows pause and stops the blinking.
                    case Playing:
                        updateControls();
                        setPlayPauseVisible(true);
                        resetBlink();
                        break;
                    // Paused shows play and starts the blinking time display.
                    case Paused:
                        setPlayPauseVisible(false);
                        if (blinker != null) {
                            blinker.start();
                        }
                        break;
                    // Preparing shows the new track title and pause, and restarts the seek bar and
                    // time from zero.
                    case Preparing:
                        // show track title
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        setPlayPauseVisible(true);
                        resetBlink();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;
                    default:
                        break;
                }
                // update the UI
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev661033.app997082.broadcast.POSITION_CHANGED".equals(action)) {
                // update the progress bar
                if (seekBar != null) {
                    // A missing extra gives position 0; nothing changes while no seek bar is
                    // cached.
                    int seekPosition = intent.getIntExtra("com.mivorio.dev661033.app997082.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    setCurrentTime(TimeFormatter.format(seekPosition));
                }
            } else if ("com.mivorio.dev661033.app997082.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String message = intent.getStringExtra("com.mivorio.dev661033.app997082.extra.NOW_PLAYING_TEXT");
                // Empty text becomes no_track; while the service is stopped and a real title is
                // shown, the title is blanked instead of updated.
                if (message == null || message.length() == 0) {
                    message = getString(R.string.no_track);
                } else if (audioService != null &&
                        audioService.getState() ==
                                AudioService.PlaybackState.Stopped &&
                        statusText != null && !statusText.
                        equals(getString(R.string.no_track))) {
                    message = "";
                }
                setTrackTitle(message);

            } else if ("com.mivorio.dev661033.app997082.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.mivorio.dev661033.app997082.broadcast.ERROR".equals(action)) {
                // An error message replaces the title; a missing message leaves it as it is.
                String message = intent.getStringExtra("com.mivorio.dev661033.app997082.extra.ERROR_MESSAGE");
                if (message != null) {
                    setTrackTitle(message);
                }
            }
        }
    }

    /**
     * receives playlist load, expand, save and error broadcasts from the playlist manager
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev661033.app997082.Audio554052.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the playlist is swapped: true when the service holds no playlist
                // or the same playlist as the old one, false when there is no service.
                boolean isPlayingCurrent = !(audioService == null ||
                        (audioService.getPlaylist() != null &&
                                !audioService.getPlaylist().isSamePlaylist(Audio554052.this.playlist)));
                // Modes are read before the swap, so the saved user modes override those stored in
                // the loaded file.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffle = getShuffleMode();
                Playlist loadedPlaylist = Audio554052_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffle;
                    updatePlaylist(playlist);
                    refreshList();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    // The loaded playlist is saved back at once, now carrying the current modes.
                    savePlaylist();
                    if (isPlayingCurrent) {
                        audioService.setPlaylist(Audio554052.this.playlist);
                        audioService.resumePosition = 0;
                    }
                    updateControls();
                    if (audioService != null && isPlayingPlaylist() &&
                            audioService.getState() == AudioService.PlaybackState.Paused) {
                        if (blinker != null) {
                            blinker.start();
                        }
                    }
                }
            } else if ("com.mivorio.dev661033.app997082.Audio554052.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(
                    action)) {
                // A missing or too old saved playlist triggers a fresh expansion.
                expandPlaylist();
            } else if ("com.mivorio.dev661033.app997082.Audio554052.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(
                    action)) {
                // Same handling as a load, except that nothing is saved here, since the expand
                // intent already asked the manager to save, and the refresh animation stops.
                boolean isPlayingCurrent = !(audioService == null ||
                        (audioService.getPlaylist() != null &&
                                !audioService.getPlaylist().isSamePlaylist(playlist)));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffle = getShuffleMode();
                Playlist loadedPlaylist = Audio554052_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffle;
                    updatePlaylist(playlist);
                    refreshList();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    if (isPlayingCurrent) {
                        audioService.setPlaylist(Audio554052.this.playlist);
                        audioService.resumePosition = 0;
                    }
                }
                stopRefreshing();
            } else if ("com.mivorio.dev661033.app997082.Audio554052.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(
                    action)) {
            } else if ("com.mivorio.dev661033.app997082.Audio554052.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusName = intent.getStringExtra(
                        "com.mivorio.dev661033.app997082.PlaylistManager.extra.STATUS");
                // Only ERROR_EXPANDING stops the refresh animation; loading and saving errors
                // return without changing the UI. valueOf throws on a status name it does not
                // know.
                if (statusName != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);
                    switch (status) {
                        case ERROR_SAVING:
                            return;
                        case ERROR_LOADING:
                            return;
                        case ERROR_EXPANDING:
                            stopRefreshing();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * receiver for AudioCacheService broadcasts
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * receiver for SetRingtoneService broadcasts
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev661033.app997082.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.mivorio.dev661033.app997082.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * @return true if the cache service has an existing file for the given name
     */
    static boolean isCachedFile(Audio554052 audio, String fileName) {
        // False unless the cache service is bound, the name is non-empty and the path from
        // getItemPath exists. CacheSyncTask calls it from its background thread, so the file check
        // runs off the main thread there.
        boolean isFile = audio.audioCacheService != null &&
                fileName != null &&
                fileName.length() > 0 &&
                new File(audio.audioCacheService.getItemPath(fileName)).exists();

        return isFile;
    }

    @Override
    protected final String getActivityType() {
        return "Audio";
    }

    /**
     * Keys for the saved-state bundle; onSaveInstanceState and onCreate must use the same constant
     * for each value or the value is lost on recreation.
     */
    private static final String STATE_LAST_BAD_HTML = "LastBad7Html";
    private static final String STATE_SHOWING_TRACK_INFO = "ShowingTrackInfo";
    private static final String STATE_GETTING_TRACK_INFO = "GettingTrackInfo";
    private static final String STATE_TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
    private static final String STATE_TRACK_INFO_TITLE = "TrackInfoTitle";
    private static final String STATE_TRACK_INFO_ALBUM = "TrackInfoAlbum";
    private static final String STATE_TRACK_INFO_ARTIST = "TrackInfoArtist";
    private static final String STATE_TRACK_INFO_YEAR = "TrackInfoYear";
    private static final String STATE_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    private static final String STATE_TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
    private static final String STATE_START_PROGRESS_PENDING = "StartProgressWhenActionReady";
    private static final String STATE_NEED_REFRESH = "NeedRefreshAction";
    private static final String STATE_PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";

    private static final String STATE_STATUS_TEXT = "StatusText";

}
