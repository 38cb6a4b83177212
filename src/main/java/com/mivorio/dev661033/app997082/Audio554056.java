/*
 * Shows a playlist of audio tracks in a RecyclerView with transport controls, a seek bar, time
 * labels and shuffle and repeat indicators, and drives playback by sending start intents to a
 * bound AudioService. onStart binds the audio service and registers three LocalBroadcastManager
 * receivers, and onStop saves, unbinds and unregisters them, so service and broadcast state
 * reaches the screen only while it is started. The playlist is either built directly from resource
 * arrays or, when expandable, loaded, expanded and saved by Audio554056_PlaylistManager, whose
 * results come back as broadcasts that swap in a new Playlist and reconcile it with the service's
 * copy. Row context menus lead to track info dialogs, sharing and setting a track as a ringtone,
 * notification or alarm sound after permission checks, and context item handling also covers
 * playback and cache actions. Shuffle and repeat modes persist in a named preferences file and the
 * scroll position in the activity's own preferences.
 */
package com.mivorio.dev661033.app997082;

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
import android.content.pm.PackageManager;
import android.content.SharedPreferences;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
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
 * The three interfaces let this activity receive taps on the control buttons and the row tap and
 * row context menu callbacks that carry a track position.
 */
public class Audio554056 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ContextMenuListener, PlaylistAdapter.ItemClickListener {

    private static boolean debugFlag = true;
    /**
     * Static, so one AdConfig is shared by every instance of this activity; isAdEnabled asks it
     * with the key "none".
     */
    private static MivorioActivity.AdConfig activityHelper = new MivorioActivity.AdConfig();
    private boolean retainedForConfigChange;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * The activity's current Playlist. onServiceConnected may replace it with the service's own
     * object when both describe the same playlist, and the playlist-manager broadcasts replace it
     * with a loaded or expanded one, so code must not hold on to an older reference to it.
     */
    private Playlist playlist;
    /**
     * Created once in the constructor around a runnable that toggles the current time label; it is
     * started when the service reports a paused state for this playlist and stopped through
     * resetBlink.
     */
    private BlinkTimer blinker;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    /**
     * The visibility the blink runnable applies on its next tick: true shows the current time
     * label, false hides it, and each tick flips it.
     */
    private boolean blinkState;
    /**
     * Captured in onCreateOptionsMenu only while needRefresh is true, otherwise null.
     * startProgress and stopProgress expand or collapse its action view, and a null value makes
     * startProgress defer through progressStartPending.
     */
    private MenuItem refreshMenuItem;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * The last text passed to setTrackTitle, kept even when the title view is missing. It is saved
     * across recreation and compared with the no_track string to decide whether the title is
     * refreshed or cleared.
     */
    private String statusText;
    private TextView trackTitleView;
    /**
     * Whether the refresh menu entry is kept; the paths that set it make it true exactly when the
     * playlist is expandable, and it is saved across recreation.
     */
    private boolean needRefresh;
    /**
     * Set when startProgress runs before the refresh menu item exists; onCreateOptionsMenu then
     * calls startProgress again once the item is found.
     */
    private boolean progressStartPending;
    private boolean shareEnabled;
    private boolean showShareAction;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private LocalBroadcastManager broadcastManager;
    /**
     * Bound in onStart and in playTrackAt, unbound in onStop; its callbacks reconcile the playlist
     * with the service and run any pending auto-play.
     */
    private ServiceConnection audioServiceConnection;
    private ServiceConnection cacheServiceConnection;
    /**
     * Self-rescheduling poller that refreshes the seek bar and current time once per second while
     * the service is playing.
     */
    private Runnable progressUpdater;
    private Toast toast;
    private boolean ringtoneEnabled;
    private boolean notificationEnabled;
    private boolean alarmEnabled;
    /**
     * serviceBound is true from onServiceConnected until onServiceDisconnected or onStop.
     * serviceBinding is set before each bindService call so onStart does not bind a second time
     * while a connection is pending. onStop is the only place that clears serviceBinding.
     */
    private boolean serviceBound;
    private boolean serviceBinding;
    private AudioService audioService;
    private AudioCacheService audioCacheService;
    private boolean cacheBound;
    /**
     * Cancelled with interruption and cleared in onStop.
     */
    private CacheSyncTask syncTask;
    private int toolbarColor;
    private int primaryColor;
    private int accentColor;
    private PlaylistLoadTask trackInfoTask;
    private View trackInfoView;
    /**
     * Created in the constructor, so it posts to the thread that constructed the activity;
     * showTrackInfo and onPrepareDialog use it to run dialog work and result callbacks later on
     * that thread.
     */
    private final Handler mainHandler;
    private int rotation;
    /**
     * Track index from the launching intent's "AutoPlayTrack" extra, -1 when none. It is consumed
     * once, either when the service connects or when refreshPlaylistView runs with a service
     * present, and then reset to -1.
     */
    private int pendingAutoPlayIndex;
    /**
     * State of the track info dialog: whether it is showing, its text sections and its scroll
     * offset. Each of these is written to the saved state bundle so the dialog can be rebuilt
     * after recreation.
     */
    boolean showingTrackInfo;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    int trackInfoScrollY;
    /**
     * String resource id of the app name, resolved once in onCreate and used for the share
     * fallback text; -1 means not yet resolved.
     */
    int defaultTitleRes;
    /**
     * The context menu group (1 to 3) and the track index of a sound request that is waiting for a
     * permission; -1 in both means nothing is pending.
     */
    private int pendingPermRequest;
    private int pendingPermLevel;
    private PlayerType playerType;
    /**
     * The item whose track info is being fetched. It is parcelled under "GettingTrackInfo" so a
     * recreated activity starts the fetch again when dialog 3 is prepared.
     */
    AudioItem pendingItem;
    /**
     * The running info fetch, kept so a cancelled progress dialog or onDestroy can cancel it.
     */
    TrackInfoTask metadataTask;
    /**
     * Compared with an item URI by isNewBadHtml; a live stream whose URI equals it skips the
     * metadata fetch and shows the dialog with empty stream info.
     */
    volatile String lastBadHtml;
    /**
     * Whether the playlist comes through the playlist manager rather than straight from the
     * resource arrays; it decides loading in onCreate, reloading in onRestart and saving in
     * onStop.
     */
    private boolean playlistExpandable;
    /**
     * When true and no pending index exists, the first track (index 0) is played once the service
     * is available; onCreate sets it to false.
     */
    private boolean autoPlayPending;
    /**
     * The bound cache service is pointed at STREAM_CACHE_FILENAME as its current cache and then
     * asked to merge CACHE_FILENAME.
     */
    private static final String STREAM_CACHE_FILENAME = "audio_cache.dat";
    private static final String CACHE_FILENAME = "Audio554056_cache.dat";

    /**
     * -1 is the "not set" value for the title resource, the pending permission group and track,
     * the display rotation and the auto-play index. The two service connections, the blink
     * runnable and the progress poller are built here so they exist before onCreate and onStart
     * use them.
     */
    public Audio554056() {
        defaultTitleRes = -1;
        pendingPermRequest = -1;
        pendingPermLevel = -1;
        playerType = PlayerType.STREAM;
        toast = null;
        primaryColor = ((-536870913));
        accentColor = ((-536870913));
        shareEnabled = true;
        showShareAction = true;
        serviceBound = false;
        serviceBinding = false;
        ringtoneEnabled = false;
        notificationEnabled = false;
        alarmEnabled = false;
        blinkState = false;
        mainHandler = new Handler();
        rotation = -1;
        pendingAutoPlayIndex = -1;
        // Takes the AudioService from the binder's serviceReference, marks the service bound and
        // refreshes the controls before reconciling playlists, so the UI reflects the service even
        // when no playlist is loaded yet.
        audioServiceConnection = new ServiceConnection() {
            @Override
            public final void onServiceConnected(ComponentName name,
                                                 IBinder binder) {
                Audio554056.this.audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
                Audio554056.this.serviceBound = true;
                Audio554056.this.updatePlaybackUi();
                // A service already paused on this playlist restarts the blinking time label, just
                // as a Paused state broadcast would.
                if ((Audio554056.this.audioService != null) && (Audio554056.this.isPlayingPlaylist()) &&
                        (Audio554056.this.audioService.getState() == AudioService.PlaybackState.Paused) &&
                        (Audio554056.this.blinker != null)) {
                    Audio554056.this.blinker.start();
                }
                // If the service already holds a non-empty playlist describing the same playlist,
                // the activity adopts the service's object so both share one current index and
                // order; if the service holds no tracks it receives the activity's playlist. A
                // non-empty service playlist of another kind is left untouched. In the first two
                // cases the resume position is set to 0 and auto-resume is turned off.
                if ((Audio554056.this.playlist != null) && (Audio554056.this.audioService != null)) {
                    Playlist servicePlaylist = Audio554056.this.audioService.getPlaylist();
                    if ((servicePlaylist != null) && (servicePlaylist.size() != 0)) {
                        if (Audio554056.this.playlist.isSamePlaylist(servicePlaylist)) {
                            Audio554056.this.playlist = servicePlaylist;
                            Audio554056.this.audioService.resumePosition = 0;
                            Audio554056.this.audioService.setAutoResume(false);
                            PlaylistAdapter localPlaylistAdapter = (PlaylistAdapter) Audio554056.this.recyclerView.getAdapter();
                            if (localPlaylistAdapter != null)
                                localPlaylistAdapter.setPlaylist(servicePlaylist);
                        }
                    } else {
                        Audio554056.this.audioService.setPlaylist(Audio554056.this.playlist);
                        Audio554056.this.audioService.resumePosition = 0;
                        Audio554056.this.audioService.setAutoResume(false);
                    }
                    // The launch-intent index wins over autoPlayPending, and both are cleared
                    // after use so auto-play happens once per request. This runs only when a
                    // playlist exists, so a connection without one leaves them for
                    // refreshPlaylistView.
                    if (Audio554056.this.pendingAutoPlayIndex >= 0) {
                        Audio554056.this.playTrackAt(Audio554056.this.pendingAutoPlayIndex);
                        Audio554056.this.pendingAutoPlayIndex = -1;
                        Audio554056.this.autoPlayPending = false;
                    } else if (Audio554056.this.autoPlayPending) {
                        Audio554056.this.playTrackAt(0);
                        Audio554056.this.autoPlayPending = false;
                    }
                }
                // Re-applies the shuffle and repeat icons after the playlist may have been swapped
                // for the service's copy.
                Audio554056.this.updateShuffleIcon(Audio554056.this.getShuffleMode());
                Audio554056.this.updateRepeatIcon(Audio554056.this.getRepeatMode());
            }

            @Override
            public final void onServiceDisconnected(ComponentName name) {
                // Only the flag is cleared; the audioService reference stays set until onDestroy,
                // so methods that check it for null still reach the old service object.
                Audio554056.this.serviceBound = false;
            }
        };
        // The cache service is kept and its current cache file is chosen before the merge call; on
        // disconnect the bound flag and trackInfoTask are cleared.
        cacheServiceConnection = new ServiceConnection() {
            @Override
            public final void onServiceConnected(ComponentName name,
                                                 IBinder binder) {
                Audio554056.this.audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
                Audio554056.this.cacheBound = true;
                Audio554056.this.audioCacheService.setCurrentCache(STREAM_CACHE_FILENAME);
                Audio554056.this.audioCacheService.mergeCache(CACHE_FILENAME);
            }

            @Override
            public final void onServiceDisconnected(ComponentName name) {
                Audio554056.this.cacheBound = false;
                Audio554056.this.trackInfoTask = null;
            }
        };
        // The time view switches between VISIBLE and INVISIBLE, not GONE, so it keeps its
        // space and the controls row does not shift.
        blinker = new BlinkTimer(new Runnable() {
            @Override
            public final void run() {
                // Until setTimeCurrent has looked the label up, a tick does nothing and blinkState
                // does not change.
                if (currentTimeView != null) {
                    if (blinkState)
                        currentTimeView.setVisibility(View.VISIBLE);
                    else
                        currentTimeView.setVisibility(View.INVISIBLE);
                    blinkState = (!Audio554056.this.blinkState);
                }
            }
        });
        // Each run reads the service position; -1 means no position and is shown as "0:00".
        // Positions go straight to the seek bar, whose maximum updatePlaybackUi sets to the track
        // duration, and are formatted by TimeFormatter.
        progressUpdater = new Runnable() {
            @Override
            public void run() {
                if (Audio554056.this.audioService == null)
                    return;
                if (Audio554056.this.seekBar != null) {
                    int i = Audio554056.this.audioService.getPosition();
                    if (i != -1) {
                        Audio554056.this.seekBar.setProgress(i);
                        Audio554056.this.setTimeCurrent(TimeFormatter.format(i));
                    } else {
                        Audio554056.this.seekBar.setProgress(i);
                        Audio554056.this.setTimeCurrent("0:00");
                    }
                    // The next run is scheduled only while the service reports playing, so the
                    // chain ends by itself after a pause or stop and a new one starts from
                    // updatePlaybackUi. A null seekBar, as after onStop, also ends it.
                    if (Audio554056.this.audioService.isPlaying())
                        Audio554056.this.seekBar.postDelayed(Audio554056.this.progressUpdater, 1000L);
                }
            }
        };
    }

    @Override
    public final String[] getActivityClasses() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected final boolean isAdEnabled() {
        // Ads are enabled according to the shared AdConfig queried with the key "none".
        return activityHelper.isEnabled(this, "none");
    }

    @Override
    protected final String getActivityType() {
        return "Audio";
    }

    @Override
    protected final String getActivityTitle() {
        return getString(R.string.Audio554056_activity_title);
    }

    @Override
    protected final void setContentLayout() {
        setContentView(R.layout.audio_main);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        broadcastManager = LocalBroadcastManager.getInstance(this);
        setActivityTitle(R.string.Audio554056_activity_title);
        // The music controls are inflated from a ViewStub when the layout has one; the
        // findViewById calls below run either way.
        ViewStub localViewStub = (ViewStub) findViewById(R.id.music_controls);
        if (localViewStub != null) {
            localViewStub.setLayoutResource(R.layout.music_controls);
            // View.NO_ID leaves the inflated layout's root with its own id instead of the stub's.
            localViewStub.setInflatedId(View.NO_ID);
            // If inflation yields no view the stub is hidden so it takes no space.
            if (localViewStub.inflate() == null)
                localViewStub.setVisibility(View.GONE);
        }
        // Play and pause are kept in fields because setPlayPauseVisible swaps them often; prev,
        // next, shuffle and repeat are only looked up here to attach this activity as their click
        // listener.
        if (this.playButton == null)
            this.playButton = ((ImageButton) findViewById(R.id.play));
        if (this.playButton != null)
            this.playButton.setOnClickListener(this);
        if (this.pauseButton == null)
            this.pauseButton = ((ImageButton) findViewById(R.id.pause));
        if (this.pauseButton != null)
            this.pauseButton.setOnClickListener(this);
        ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (prevButton != null)
            prevButton.setOnClickListener(this);
        ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null)
            nextButton.setOnClickListener(this);
        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null)
            shuffleButton.setOnClickListener(this);
        ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatButton != null)
            repeatButton.setOnClickListener(this);
        this.recyclerView = ((RecyclerView) findViewById(R.id.recycler));
        // setHasFixedSize(true) tells the RecyclerView that adapter changes do not alter its own
        // size, so it can skip relayout of itself when the rows change.
        this.recyclerView.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);
        this.recyclerView.setLayoutManager(this.layoutManager);
        if (this.defaultTitleRes == -1)
            this.defaultTitleRes = AppInfo.getAppNameResId(this);
        boolean restoringTrackInfo;
        // After recreation the dialog and playlist flags, the last status text and all track info
        // fields come back from the bundle. restoringTrackInfo becomes true when the dialog was
        // showing or an info fetch was under way, which later forces a maximum age of 0 for the
        // playlist load.
        if (savedInstanceState != null) {
            restoringTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            this.showingTrackInfo = restoringTrackInfo;
            this.lastBadHtml = savedInstanceState.getString("LastBad7Html");
            this.pendingItem = ((AudioItem) savedInstanceState.getParcelable("GettingTrackInfo"));
            if (this.pendingItem != null)
                restoringTrackInfo = true;
            this.trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            this.trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            this.trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            this.trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            this.trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            this.trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            this.statusText = savedInstanceState.getString("StatusText");
            // A restored status text goes back into the title label at once, before the service
            // reconnects.
            if (this.statusText != null)
                setTrackTitle(this.statusText);
            this.progressStartPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            this.needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            restoringTrackInfo = false;
        }
        Intent localIntent = getIntent();
        // The auto-play extra is read only on a fresh start, so a recreated activity does not
        // auto-play the same track again.
        if ((localIntent != null) && (savedInstanceState == null)) {
            this.pendingAutoPlayIndex = localIntent.getIntExtra("AutoPlayTrack", -1);
            localIntent.getBooleanExtra("fromNotification", false);
        }
        this.autoPlayPending = false;
        // When the playlist manager is already loading or expanding, no new request is sent. On a
        // fresh start the expandable flag is still computed so the refresh item appears, and the
        // refresh progress is shown, deferred until the menu exists if needed.
        if (Audio554056_PlaylistManager.isLoadingOrExpanding(this)) {
            if (savedInstanceState == null) {
                this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio554056_track_types,
                        R.array.Audio554056_track_files);
                this.needRefresh = this.playlistExpandable;
            }
            if (Audio554056_PlaylistManager.isLoadingOrExpanding(this))
                startProgress();
        } else {
            // Otherwise an expandable playlist is loaded through the manager, and a plain one is
            // built here from the four resource arrays in the folder "Audio554056/playlist_6".
            this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio554056_track_types,
                    R.array.Audio554056_track_files);
            if (this.playlistExpandable) {
                this.needRefresh = true;
                // One day in milliseconds: 1000 * 60 * 60 * 24 = 86,400,000. While the track info
                // dialog is being restored, 0 is passed instead.
                long maxAge = 1000 * 60 * 60 * 24;
                if ((this.showingTrackInfo) || (restoringTrackInfo))
                    maxAge = 0L;
                loadPlaylist(maxAge);
            } else {
                Playlist.PlaylistBuilder localBuilder = new Playlist.PlaylistBuilder(this);
                localBuilder.folder = "Audio554056/playlist_6";
                Playlist.PlaylistBuilder localTrackBuilder = localBuilder.addTracks(this,
                        R.array.Audio554056_track_files, R.array.Audio554056_track_titles,
                        R.array.Audio554056_track_descriptions, R.array.Audio554056_track_types);
                // The modes come from getShuffleMode and getRepeatMode, so saved preferences
                // decide them, and the id is this class's name, the same id expandPlaylist gives
                // the manager's playlist.
                localTrackBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
                localTrackBuilder.shuffleMode = getShuffleMode();
                localTrackBuilder.repeatMode = getRepeatMode();
                localTrackBuilder.id = getClass().getName();
                this.playlist = localTrackBuilder.build();
                // The adapter is created or updated right away because this playlist is available
                // at once, unlike the manager path, which waits for a broadcast.
                refreshPlaylistView();
            }
        }
        // The volume keys change media volume while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdHelper.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        // "window" is the WINDOW_SERVICE name; the rotation is recorded only when a default
        // display is returned.
        WindowManager localWindowManager = (WindowManager) getSystemService("window");
        Display localDisplay = localWindowManager.getDefaultDisplay();
        if (localDisplay != null)
            this.rotation = localDisplay.getRotation();
        // -1 asks applyThemeColors to derive the colours from the toolbar theme.
        applyThemeColors(-1);
    }

    /**
     * A color of -1 means read the toolbar theme's text colour; if the theme attribute resolves to
     * 0, primaryColor keeps its previous value. The accent starts equal to the primary and, when
     * the theme is found, becomes a secondary colour derived from the theme's text colour and the
     * primary.
     */
    private void applyThemeColors(int color) {
        if (color == -1) {
            int i = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (i != 0) {
                this.primaryColor = ThemeUtils.getControlColor(ThemeUtils.getTextColor(this, i));
            }
        } else {
            this.primaryColor = color;
        }
        this.accentColor = this.primaryColor;
        int j = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (j != 0) {
            this.accentColor = ThemeUtils.getSecondaryColor(ThemeUtils.getTextColor(this, j), this.primaryColor);
        }
        // Transport buttons, title and time labels get primaryColor with SRC_IN, which colours
        // only the icon shapes; the shuffle and repeat indicators get accentColor, and
        // updateShuffleIcon and updateRepeatIcon switch them to primaryColor when a mode is
        // active.
        ImageButton localImageButton = (ImageButton) findViewById(R.id.play);
        if (localImageButton != null)
            localImageButton.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        localImageButton = (ImageButton) findViewById(R.id.pause);
        if (localImageButton != null)
            localImageButton.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        TextView localTextView = (TextView) findViewById(R.id.track_title);
        if (localTextView != null)
            localTextView.setTextColor(this.primaryColor);
        localTextView = (TextView) findViewById(R.id.time_current);
        if (localTextView != null)
            localTextView.setTextColor(this.primaryColor);
        localImageButton = (ImageButton) findViewById(R.id.prev);
        if (localImageButton != null)
            localImageButton.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        localImageButton = (ImageButton) findViewById(R.id.next);
        if (localImageButton != null)
            localImageButton.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        localImageButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (localImageButton != null)
            localImageButton.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        localImageButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (localImageButton != null)
            localImageButton.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        localTextView = (TextView) findViewById(R.id.time_total);
        if (localTextView != null)
            localTextView.setTextColor(this.primaryColor);
    }

    @Override
    protected final void onToolbarColorsChanged(int color, int textColor) {
        // A toolbar color of -1 leaves the controls background as it is, while the text colour is
        // always reapplied, with -1 again meaning the theme colour.
        if (color != -1) {
            this.toolbarColor = color;
            LinearLayout localLinearLayout = (LinearLayout) findViewById(R.id.music_controls);
            if (localLinearLayout != null)
                localLinearLayout.setBackgroundColor(this.toolbarColor);
        }
        applyThemeColors(textColor);
    }

    private static String getEventName() {
        // Gives "audio_event": the activity type in lower case followed by "_event".
        return "Audio".toLowerCase() + "_event";
    }

    @Override
    public void onStart() {
        super.onStart();
        // The player type preference is read again on each start so a change made elsewhere takes
        // effect on return.
        this.playerType = PodcastPreferences.getPlayerType(this);
        // Binding happens only when no connection exists or is pending; the START intent with
        // BIND_AUTO_CREATE is used, and onServiceConnected finishes the setup.
        if ((!this.serviceBound) && (!this.serviceBinding)) {
            this.serviceBinding = true;
            Intent localIntent = new Intent("com.mivorio.dev661033.app997082.audio.action.START", null, this,
                    AudioService.class);
            localIntent.putExtra("com.mivorio.dev661033.app997082.extra.PLAYER_TYPE", 0);
            // BIND_AUTO_CREATE creates the service if it is not running.
            bindService(localIntent, this.audioServiceConnection, Context.BIND_AUTO_CREATE);
        }
        // Each receiver is created and registered only when its field is null; onStop unregisters
        // it and clears the field, so every start after a stop registers a fresh receiver and none
        // is registered twice.
        if (this.audioServiceReceiver == null) {
            IntentFilter serviceFilter = new IntentFilter("com.mivorio.dev661033.app997082.broadcast.STATE_CHANGED");
            serviceFilter.addAction("com.mivorio.dev661033.app997082.broadcast.NOW_PLAYING_TEXT_CHANGED");
            serviceFilter.addAction("com.mivorio.dev661033.app997082.broadcast.POSITION_CHANGED");
            serviceFilter.addAction("com.mivorio.dev661033.app997082.broadcast.TRACK_CHANGED");
            serviceFilter.addAction("com.mivorio.dev661033.app997082.broadcast.ERROR");
            serviceFilter.addCategory("android.intent.category.DEFAULT");
            this.audioServiceReceiver = new AudioServiceReceiver();
            if (this.audioServiceReceiver != null)
                this.broadcastManager.registerReceiver(this.audioServiceReceiver, serviceFilter);
        }
        if (this.ringtoneReceiver == null) {
            IntentFilter ringtoneFilter = new IntentFilter(
                    "com.mivorio.dev661033.app997082.SetRingtoneService.RINGTONE_SET");
            ringtoneFilter.addAction("com.mivorio.dev661033.app997082.SetRingtoneService.ERROR");
            ringtoneFilter.addCategory("android.intent.category.DEFAULT");
            this.ringtoneReceiver = new SetRingtoneReceiver();
            if (this.ringtoneReceiver != null)
                this.broadcastManager.registerReceiver(this.ringtoneReceiver, ringtoneFilter);
        }
        if (this.playlistReceiver == null) {
            IntentFilter playlistFilter = new IntentFilter(
                    "com.mivorio.dev661033.app997082.Audio554056.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistFilter.addAction(
                    "com.mivorio.dev661033.app997082.Audio554056.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistFilter.addAction(
                    "com.mivorio.dev661033.app997082.Audio554056.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistFilter.addAction(
                    "com.mivorio.dev661033.app997082.Audio554056.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistFilter.addAction(
                    "com.mivorio.dev661033.app997082.Audio554056.PlaylistManager.broadcast.ERROR");
            playlistFilter.addCategory("android.intent.category.DEFAULT");
            this.playlistReceiver = new PlaylistManagerReceiver();
            if (this.playlistReceiver != null)
                this.broadcastManager.registerReceiver(this.playlistReceiver, playlistFilter);
        }
        // Refreshes the controls right away; with no service yet this shows the idle state until
        // onServiceConnected calls it again.
        updatePlaybackUi();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Only an expandable playlist is refreshed on return: if the manager's status is EXPANDED
        // the expansion runs again, and if it is SAVED the playlist is reloaded with a one-day
        // maximum age. Other statuses leave it alone.
        if (this.playlistExpandable) {
            AdHelper.refresh();
            PlaylistStatus localPlaylistStatus = Audio554056_PlaylistManager.getStatus(this);
            if (localPlaylistStatus == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (localPlaylistStatus == PlaylistStatus.SAVED)
                loadPlaylist(1000 * 60 * 60 * 24);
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
        super.onPause();
        // The scroll position, current track and player state are saved each time the screen
        // leaves the foreground.
        saveListState();
        this.retainedForConfigChange = false;
    }

    @Override
    public final void reloadAds() {
        super.reloadAds();
        AdHelper.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    public void onStop() {
        super.onStop();
        // An expandable playlist is saved unless the manager is already saving or expanding, so a
        // save does not overlap a running request.
        if ((this.playlistExpandable) && (!Audio554056_PlaylistManager.isSavingOrExpanding(this)))
            savePlaylist();
        if (this.syncTask != null) {
            this.syncTask.cancel(true);
            this.syncTask = null;
        }
        // Unbinds when bound or still binding, so a connection requested but not yet delivered is
        // released too.
        if ((this.serviceBound) || (this.serviceBinding)) {
            unbindService(this.audioServiceConnection);
            this.serviceBound = false;
            this.serviceBinding = false;
        }
        if (this.audioServiceReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.audioServiceReceiver);
            this.audioServiceReceiver = null;
        }
        if (this.ringtoneReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.ringtoneReceiver);
            this.ringtoneReceiver = null;
        }
        if (this.playlistReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.playlistReceiver);
            this.playlistReceiver = null;
        }
        // The cached title view and seek bar are dropped so the next updatePlaybackUi or
        // setTrackTitle looks them up again; then blinking stops with the label left visible and
        // the refresh progress collapses.
        this.trackTitleView = null;
        this.seekBar = null;
        resetBlink();
        stopProgress();
    }

    @Override
    public void onDestroy() {
        // Any running info fetch is cancelled and the pending item cleared before the activity
        // goes away; the service reference is dropped too.
        if (this.metadataTask != null) {
            this.metadataTask.cancel(true);
            this.metadataTask = null;
        }
        this.pendingItem = null;
        this.audioService = null;
        super.onDestroy();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that the activity is being retained for a configuration change before deferring to
        // the base class.
        this.retainedForConfigChange = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Every key written here is read back in onCreate under the same name, including
        // "LastBad7Html"; changing one side alone loses that value after recreation.
        if (this.pendingItem != null)
            outState.putParcelable("GettingTrackInfo", this.pendingItem);
        outState.putString("LastBad7Html", this.lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        // The scroll offset is measured only while the info dialog is showing and its view exists;
        // otherwise no offset is written and onCreate falls back to 0.
        if ((this.showingTrackInfo) && (this.trackInfoView != null)) {
            View localView = this.trackInfoView.findViewById(R.id.scrollview);
            if (localView != null) {
                this.trackInfoScrollY = localView.getScrollY();
                outState.putInt("TrackInfoScrollY", this.trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", this.trackInfoTitle);
        outState.putString("TrackInfoAlbum", this.trackInfoAlbum);
        outState.putString("TrackInfoArtist", this.trackInfoArtist);
        outState.putString("TrackInfoYear", this.trackInfoYear);
        outState.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
        outState.putString("TrackInfoDescription", this.trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", this.progressStartPending);
        outState.putBoolean("NeedRefreshAction", this.needRefresh);
        outState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
        outState.putString("StatusText", this.statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    private void expandPlaylist() {
        // Asks the playlist manager to expand the playlist from the four resource arrays. A
        // playlist carrying only folder, source, modes and id is placed in the manager's slot
        // first, with the same id as the playlist built in onCreate. The extras pass the resource
        // ids, the file name "Audio554056_playlist.json" and a save-after-expanding flag, and
        // PlaylistManagerReceiver handles the PLAYLIST_EXPANDED broadcast.
        Intent localIntent = new Intent("com.mivorio.dev661033.app997082.Audio554056.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio554056_PlaylistManager.class);
        Playlist.PlaylistBuilder localBuilder = new Playlist.PlaylistBuilder(this);
        localBuilder.folder = "Audio554056/playlist_6";
        localBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
        localBuilder.shuffleMode = getShuffleMode();
        localBuilder.repeatMode = getRepeatMode();
        localBuilder.id = getClass().getName();
        Audio554056_PlaylistManager.setCurrentPlaylist(localBuilder.build());
        localIntent.putExtra(
                "com.mivorio.dev661033.app997082.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio554056_track_files);
        localIntent.putExtra(
                "com.mivorio.dev661033.app997082.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio554056_track_titles);
        localIntent.putExtra(
                "com.mivorio.dev661033.app997082.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio554056_track_descriptions);
        localIntent.putExtra(
                "com.mivorio.dev661033.app997082.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio554056_track_types);
        localIntent.putExtra(
                "com.mivorio.dev661033.app997082.PlaylistManager.extra.FILENAME", "Audio554056_playlist.json");
        localIntent.putExtra(
                "com.mivorio.dev661033.app997082.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(localIntent);
        // The refresh item shows progress until stopProgress runs on an expanded, loaded or error
        // broadcast.
        startProgress();
    }

    private void refreshPlaylistView() {
        // Without a RecyclerView there is nothing to show and no auto-play is attempted.
        if (this.recyclerView == null)
            return;
        // The adapter is created the first time and afterwards only given the new playlist, so the
        // list keeps one adapter across playlist swaps.
        if (this.recyclerView.getAdapter() == null) {
            PlaylistAdapter localPlaylistAdapter = new PlaylistAdapter(this, this, this,
                    this.playlist, R.layout.audio_list_row_audio554056);
            this.recyclerView.setAdapter(localPlaylistAdapter);
        } else {
            PlaylistAdapter localPlaylistAdapter = (PlaylistAdapter) this.recyclerView.getAdapter();
            if (localPlaylistAdapter != null)
                localPlaylistAdapter.setPlaylist(this.playlist);
        }
        // The saved scroll position is applied after the data is set, so the stored index refers
        // to rows that exist.
        restoreListIndex();
        // Auto-play needs both a playlist and a service; otherwise the pending index and flag stay
        // for onServiceConnected.
        if ((this.playlist == null) || (this.audioService == null))
            return;
        // A pending index plays only when the service is stopped, or paused on a different
        // playlist, so playback already running on this playlist is not interrupted. The index is
        // cleared either way, and autoPlayPending follows the same rule with track 0.
        if (this.pendingAutoPlayIndex >= 0) {
            boolean samePlaylist = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
            if ((this.audioService.isStopped()) || ((this.audioService.isPaused()) && (!samePlaylist)))
                playTrackAt(this.pendingAutoPlayIndex);
            this.pendingAutoPlayIndex = -1;
        } else {
            if (!this.autoPlayPending)
                return;
            boolean samePlaylist = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
            if ((this.audioService.isStopped()) || ((this.audioService.isPaused()) && (!samePlaylist)))
                playTrackAt(0);
        }
        // Reached from both branches, so the flag is cleared after any attempt.
        this.autoPlayPending = false;
    }

    @Override
    public final void onItemClick(int position) {
        // Negative positions are ignored.
        if (position < 0)
            return;
        playTrackAt(position);
        getEventName();
        getString(R.string.Audio554056_activity_title);
    }

    private void playTrackAt(int trackIndex) {
        // The playlist's current index moves first, so the choice is recorded even when the
        // service is not available and the method returns early.
        if (this.playlist != null)
            this.playlist.setCurrentIndex(trackIndex);
        PlaylistAdapter localPlaylistAdapter = (PlaylistAdapter) this.recyclerView.getAdapter();
        AudioItem localAudioItem = localPlaylistAdapter != null ? localPlaylistAdapter
                .getItem(trackIndex) : null;
        // An index the adapter cannot resolve, or a missing service, ends the method after only
        // the index change.
        if ((localAudioItem == null) || (this.audioService == null))
            return;
        // The service gets this playlist with resume position 0 and auto-resume off before the
        // play action is sent with the track index.
        this.audioService.setPlaylist(this.playlist);
        this.audioService.resumePosition = 0;
        this.audioService.setAutoResume(false);
        Intent localIntent = new Intent(this.audioService.getPlayAction(), null, this,
                this.audioService.getClass());
        localIntent.putExtra(
                "com.mivorio.dev661033.app997082.extra.TRACK_INDEX", trackIndex);
        startService(localIntent);
        // Clearing the cached title view makes updatePlaybackUi rewrite the title from the
        // service's now-playing text.
        this.trackTitleView = null;
        // When the service is not bound, the same play intent is used to bind; onServiceConnected
        // then refreshes the controls.
        if (!this.serviceBound) {
            this.serviceBinding = true;
            bindService(localIntent, this.audioServiceConnection, Context.BIND_AUTO_CREATE);
        } else {
            updatePlaybackUi();
        }
    }

    /**
     * This named file holds the shuffle and repeat modes. The list position goes to
     * getPreferences(MODE_PRIVATE), the activity's own file.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.mivorio.dev661033.app997082.AudioActivity", MODE_PRIVATE);
    }

    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        // The mode goes to the service, the activity's playlist and the icon, then is stored under
        // "REPEAT_MODE" as the enum name with commit, which writes synchronously. The menu passes
        // null for message, so only the indicator button shows a toast.
        if (this.audioService != null)
            this.audioService.setRepeatMode(mode);
        if (this.playlist != null)
            this.playlist.repeatMode = mode;
        updateRepeatIcon(mode);
        SharedPreferences localSharedPreferences = getPrefs();
        if (localSharedPreferences != null) {
            SharedPreferences.Editor localEditor = localSharedPreferences.edit();
            if (localEditor != null) {
                localEditor.putString("REPEAT_MODE", mode.name());
                localEditor.commit();
            }
        }
        if ((message != null) && (message.length() > 0))
            showToast(message);
    }

    private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
        // Choosing SHUFFLE reshuffles the activity's playlist; SEQUENTIAL only changes the mode
        // field and does not reorder here.
        if (this.playlist != null) {
            this.playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE)
                this.playlist.shuffle();
        }
        // The service's playlist is shuffled only when it does not already have the same order as
        // the activity's, so a service that shares the freshly shuffled order is not shuffled a
        // second time. With no activity playlist it is shuffled whenever SHUFFLE is chosen.
        Playlist localPlaylist = this.audioService != null ? this.audioService.getPlaylist() : null;
        if (localPlaylist != null) {
            localPlaylist.shuffleMode = mode;
            if ((mode == Playlist.ShuffleMode.SHUFFLE) && ((this.playlist == null) || (!localPlaylist
                            .hasSameOrder(this.playlist))))
                localPlaylist.shuffle();
        }
        updateShuffleIcon(mode);
        // The mode name is stored under "PLAYLIST_MODE", the key getSavedShuffleMode reads back.
        SharedPreferences localSharedPreferences = getPrefs();
        if (localSharedPreferences != null) {
            SharedPreferences.Editor localEditor = localSharedPreferences.edit();
            if (localEditor != null) {
                localEditor.putString("PLAYLIST_MODE", mode.name());
                localEditor.commit();
            }
        }
        if ((message != null) && (message.length() > 0))
            showToast(message);
    }

    private Playlist.RepeatMode getRepeatMode() {
        // The saved preference wins. getSavedRepeatMode falls back to OFF when the key is missing,
        // so the playlist, service and OFF fallbacks below apply only when no preferences object
        // is returned.
        Playlist.RepeatMode localRepeatMode = getSavedRepeatMode();
        if (localRepeatMode == null)
            if (this.playlist != null)
                localRepeatMode = this.playlist.repeatMode;
            else if (this.audioService != null)
                localRepeatMode = this.audioService.getRepeatMode();
            else
                localRepeatMode = Playlist.RepeatMode.OFF;
        return localRepeatMode;
    }

    private Playlist.ShuffleMode getShuffleMode() {
        // Same order for shuffle: saved preference (SEQUENTIAL when unset), then playlist, then
        // service, then SEQUENTIAL.
        Playlist.ShuffleMode localShuffleMode = getSavedShuffleMode();
        if (localShuffleMode == null)
            if (this.playlist != null)
                localShuffleMode = this.playlist.shuffleMode;
            else if (this.audioService != null)
                localShuffleMode = this.audioService.getShuffleMode();
            else
                localShuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        return localShuffleMode;
    }

    private Playlist.RepeatMode getSavedRepeatMode() {
        Playlist.RepeatMode localRepeatMode = null;
        SharedPreferences localSharedPreferences = getPrefs();
        // valueOf throws IllegalArgumentException if the stored text is not the name of a
        // RepeatMode constant.
        if (localSharedPreferences != null)
            localRepeatMode = Playlist.RepeatMode.valueOf(
                    localSharedPreferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        return localRepeatMode;
    }

    private Playlist.ShuffleMode getSavedShuffleMode() {
        Playlist.ShuffleMode localShuffleMode = null;
        SharedPreferences localSharedPreferences = getPrefs();
        // valueOf throws IllegalArgumentException if the stored text is not the name of a
        // ShuffleMode constant.
        if (localSharedPreferences != null)
            localShuffleMode = Playlist.ShuffleMode.valueOf(
                    localSharedPreferences.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        return localShuffleMode;
    }

    private void restoreListIndex() {
        // Reads "listIndex" from the activity's own preferences, 0 when absent, and scrolls so
        // that row is in view.
        SharedPreferences localSharedPreferences = getPreferences(MODE_PRIVATE);
        if (localSharedPreferences != null) {
            int i = localSharedPreferences.getInt("listIndex", 0);
            if (this.layoutManager != null)
                this.layoutManager.scrollToPosition(i);
        }
    }

    private void saveListState() {
        if (this.layoutManager != null) {
            // RecyclerView.NO_POSITION means no row is fully visible, and it is stored as 0.
            int i = this.layoutManager.findFirstCompletelyVisibleItemPosition();
            if (i == RecyclerView.NO_POSITION)
                i = 0;
            SharedPreferences localSharedPreferences = getPreferences(MODE_PRIVATE);
            if (localSharedPreferences != null) {
                SharedPreferences.Editor localEditor = localSharedPreferences.edit();
                if (localEditor != null) {
                    localEditor.putInt("listIndex", i);
                    // The player state name and current track index are stored only when a
                    // playlist exists; the scroll index is stored in every case.
                    if (this.playlist != null) {
                        localEditor.putString("playerState", this.playlist.playerState.name());
                        localEditor.putInt("currentTrack", this.playlist.getCurrentIndex());
                    }
                    localEditor.commit();
                }
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater localMenuInflater = getMenuInflater();
        localMenuInflater.inflate(R.menu.audio_list_options_menu, menu);
        // The share item is forced into the action bar with a share icon when showShareAction is
        // set, and removed from the menu otherwise.
        if (this.showShareAction) {
            MenuItem localMenuItem = menu.findItem(R.id.share);
            if (localMenuItem != null) {
                localMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (localMenuItem != null) {
                    localMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    localMenuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        // The refresh item is kept only when needRefresh is set. Capturing it here lets a
        // startProgress call that arrived before the menu existed take effect now.
        if (this.needRefresh) {
            this.refreshMenuItem = menu.findItem(R.id.refresh);
            if (this.progressStartPending)
                startProgress();
        } else {
            this.refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        // Finishes with the base class's createOptionsMenu, passing the same inflater and menu.
        return super.createOptionsMenu(localMenuInflater, menu);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Checks the submenu entries matching the current modes each time the menu opens: any
        // shuffle mode other than SEQUENTIAL checks "on", and repeat modes other than ONE_TRACK
        // and ALL_TRACKS check "off".
        MenuItem shuffleMenuItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleMenuItem != null) {
            SubMenu shuffleSubMenu = shuffleMenuItem.getSubMenu();
            if (shuffleSubMenu != null) {
                Playlist.ShuffleMode localShuffleMode = getShuffleMode();
                int i;
                if (localShuffleMode == Playlist.ShuffleMode.SEQUENTIAL)
                    i = R.id.shuffle_mode_off;
                else
                    i = R.id.shuffle_mode_on;
                MenuItem shuffleItem = shuffleSubMenu.findItem(i);
                if (shuffleItem != null)
                    shuffleItem.setChecked(true);
            }
        }
        MenuItem repeatMenuItem = menu.findItem(R.id.repeat_mode);
        if (repeatMenuItem != null) {
            SubMenu repeatSubMenu = repeatMenuItem.getSubMenu();
            if (repeatSubMenu != null) {
                Playlist.RepeatMode localRepeatMode = getRepeatMode();
                int j = R.id.repeat_mode_off;
                switch (localRepeatMode) {
                    case ONE_TRACK:
                        j = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        j = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                MenuItem repeatItem = repeatSubMenu.findItem(j);
                if (repeatItem != null)
                    repeatItem.setChecked(true);
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
            case R.id.share:
                // When the service has a current track, its now-playing text is wrapped in
                // listening_to unless it equals the no_track string, and a remote item's URI is
                // appended after a space. Without a service track, the playlist's current item is
                // formatted by getNowPlayingText. Any empty result falls back to listening_to with
                // the app name.
                String localText = "";
                if ((this.audioService != null) && (this.audioService.hasCurrentTrack())) {
                    String str = this.audioService.getNowPlayingText();
                    if ((str != null) && (str.length() > 0) && (!str
                            .equals(getString(R.string.no_track))))
                        localText = getString(R.string.listening_to, str);
                    AudioItem localAudioItem = this.audioService.getCurrentItem();
                    if ((localAudioItem != null) && (localAudioItem.isRemote())) {
                        if (localText.length() > 0)
                            localText = localText + " ";
                        localText = localText + localAudioItem.uri;
                    }
                } else if ((this.playlist != null) && (this.playlist.getCurrentIndex() != -1)) {
                    localText = getNowPlayingText(this.playlist.getCurrentItem());
                }
                if (localText.length() == 0) {
                    localText = getString(R.string.listening_to, AppInfo
                            .getAppName(this, this.defaultTitleRes));
                }
                // Sent as a plain-text ACTION_SEND with the text in EXTRA_TEXT.
                Intent localIntent = new Intent("android.intent.action.SEND");
                localIntent.setType("text/plain");
                localIntent.putExtra("android.intent.extra.TEXT", localText);
                startActivity(localIntent);
                handled = true;
                break;
            case R.id.repeat_mode_single:
                // The repeat entries count as handled only when a playlist exists; otherwise they
                // also reach the base class.
                if (this.playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (this.playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_off:
                if (this.playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            case R.id.shuffle_mode_off:
                // The shuffle entries leave handled false, so super.onOptionsItemSelected still sees
                // them.
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            // Scrolls to the current track, or shows a long toast when there is none.
            case R.id.goto_current_track:
                if (this.playlist != null && this.playlist.getCurrentIndex() != -1) {
                    this.layoutManager.scrollToPosition(this.playlist.getCurrentIndex());
                } else {
                    Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                }
                handled = true;
                break;
            // The scroll state is saved before the expansion so the position survives the list
            // being refreshed.
            case R.id.refresh:
                saveListState();
                expandPlaylist();
                getEventName();
                getString(R.string.Audio554056_activity_title);
                handled = true;
                break;
            // Stop is sent to the service as its stop action intent when a service exists.
            case R.id.stop:
                if (this.audioService != null)
                    startService(new Intent(this.audioService.getStopAction(), null,
                            this, this.audioService.getClass()));
                handled = true;
                break;
        }
        // The base class sees the item only when no case above handled it.
        handled = (handled) || (super.onOptionsItemSelected(item));
        return handled;
    }

    private boolean isPlayingPlaylist() {
        // True only when a service exists and its playlist describes the same playlist as the
        // activity's; the receivers and controls use it to ignore state that belongs to another
        // playlist.
        return (this.audioService != null) && (this.playlist != null) &&
                (this.playlist.isSamePlaylist(this.audioService.getPlaylist()));
    }

    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position) {
        // Each entry's item id is the row position, which onContextItemSelected reads back as the
        // track index, while the group id selects the action. An invalid index leaves the menu
        // empty.
        if (this.playlist == null)
            return;
        if (this.playlist.isValidIndex(position)) {
            AudioItem localAudioItem = this.playlist.getItem(position);
            if (localAudioItem != null) {
                menu.setHeaderTitle(localAudioItem.title);
                // The track info entry (group 6) is offered only when the row has an item, and the
                // header shows that item's title.
                menu.add(6,
                        position, 0,  R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone entry (group 1) also needs a telephony radio; notification (2), alarm
            // (3) and share (4) only need their flags.
            if ((this.ringtoneEnabled) && (hasPhone())) {
                menu.add(1,
                        position, 0,  R.string.audio_context_menu_ringtone);
            }
            if (this.notificationEnabled) {
                menu.add(2,
                        position, 0,  R.string.audio_context_menu_notification_sound);
            }
            if (this.alarmEnabled) {
                menu.add(3,
                        position, 0,  R.string.audio_context_menu_alarm_sound);
            }
            if (this.shareEnabled) {
                menu.add(4,
                        position, 0,  R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // An item id of -1 carries no track index, so it goes to the base class.
        int i = item.getItemId();
        if (i == -1)
            return super.onContextItemSelected(item);
        Intent localIntent;
        // Groups 11 to 19 cover playback and cache actions on the selected track, and groups 1 to
        // 6 the entries built in onCreateItemContextMenu. Handled groups return true even when
        // their checks lead to no action; unknown groups go to the base class.
        switch (item.getGroupId()) {
            // Groups 15 and 14 both play the selected track.
            case 15:
                playTrackAt(i);
                getEventName();
                getString(R.string.Audio554056_activity_title);
                break;
            case 14:
                playTrackAt(i);
                getEventName();
                getString(R.string.Audio554056_activity_title);
                break;
            // Resets the stored progress of a track to 0. If it is the service's current track of
            // this playlist, the service also seeks to 0 and auto-resume is turned off; otherwise
            // only the cache service's record is reset. The rows redraw only when something was
            // reset.
            case 18:
                if ((this.audioService != null) && (this.playlist != null)) {
                    boolean progressReset = false;
                    if ((this.playlist.isSamePlaylist(this.audioService.getPlaylist())) && (this.playlist.isCurrentIndex(i))) {
                        progressReset = true;
                        this.audioService.resumePosition = 0;
                        this.audioService.setAutoResume(false);
                        this.audioService.seekTo(0);
                        if (this.audioCacheService != null)
                            this.audioCacheService.setItemProgress(this.playlist.getUri(i), 0);
                    } else if (this.audioCacheService != null) {
                        progressReset = true;
                        this.audioCacheService.setItemProgress(this.playlist.getUri(i), 0);
                    }
                    if (progressReset) {
                        RecyclerView.Adapter localAdapter = this.recyclerView.getAdapter();
                        if (localAdapter != null)
                            localAdapter.notifyDataSetChanged();
                    }
                }
                break;
            // Pause (16) and stop (17) act only when the selected row is the current track of the
            // playlist the service is playing.
            case 16:
                if ((this.audioService != null) && (this.playlist != null)) {
                    if ((this.playlist.isSamePlaylist(this.audioService.getPlaylist())) && (this.playlist.isCurrentIndex(i))) {
                        this.audioService.resumePosition = 0;
                        this.audioService.setAutoResume(false);
                        startService(new Intent(this.audioService.getPauseAction(), null,
                                this, this.audioService.getClass()));
                    }
                }
                break;
            case 17:
                if ((this.audioService != null) && (this.playlist != null)) {
                    if ((this.playlist.isSamePlaylist(this.audioService.getPlaylist())) && (this.playlist.isCurrentIndex(i))) {
                        this.audioService.resumePosition = 0;
                        this.audioService.setAutoResume(false);
                        startService(new Intent(this.audioService.getStopAction(), null,
                                this, this.audioService.getClass()));
                    }
                }
                break;
            // Downloads only remote tracks that are not live streams, through the bound cache
            // service when available, or else by starting it with a DOWNLOAD intent whose AUTOPLAY
            // extra is false.
            case 12:
                if (this.playlist != null) {
                    AudioItem localAudioItem = this.playlist.getItem(i);
                    if ((localAudioItem != null) && (localAudioItem.isRemote()) && (!localAudioItem.type.isLiveStream())) {
                        if (this.audioCacheService != null) {
                            this.audioCacheService.download(localAudioItem.uri);
                        } else {
                            Intent downloadIntent = new Intent(
                                    "com.mivorio.dev661033.app997082.AudioCache.action.DOWNLOAD", null, getApplicationContext(),
                                    AudioCacheService.class);
                            downloadIntent.putExtra("com.mivorio.dev661033.app997082.extra.FROM_URI", localAudioItem.uri);
                            downloadIntent.putExtra("com.mivorio.dev661033.app997082.extra.AUTOPLAY", false);
                            startService(downloadIntent);
                        }
                    }
                }
                break;
            case 19:
                if (this.playlist != null) {
                    AudioItem localAudioItem = this.playlist.getItem(i);
                    if (localAudioItem != null) {
                        if (this.audioCacheService != null) {
                            this.audioCacheService.deleteCacheFile(localAudioItem.uri);
                        } else {
                            Intent deleteIntent = new Intent(
                                    "com.mivorio.dev661033.app997082.AudioCache.action.DELETE", null, getApplicationContext(),
                                    AudioCacheService.class);
                            deleteIntent.putExtra("com.mivorio.dev661033.app997082.extra.FROM_URI", localAudioItem.uri);
                            startService(deleteIntent);
                        }
                    }
                }
                break;
            case 13:
                if ((this.playlist != null) && (this.audioCacheService != null)) {
                    AudioItem localAudioItem = this.playlist.getItem(i);
                    if (localAudioItem != null)
                        this.audioCacheService.cancelDownload(localAudioItem.uri);
                }
                break;
            // Download and play: builds a PendingIntent that will later play track i in this
            // playlist, carrying the playlist id, the manager's action prefix, the title when
            // non-empty and a nested PendingIntent that reloads "Audio554056_playlist.json", and
            // hands it to the cache download with auto-play on.
            case 11:
                if (this.playlist != null) {
                    AudioItem localAudioItem = this.playlist.getItem(i);
                    if ((localAudioItem != null) && (localAudioItem.isRemote()) &&
                            (!localAudioItem.type.isLiveStream())) {
                        // Each PendingIntent gets its own request code from IdGenerator.next();
                        // PendingIntents that differ only in extras match each other, so distinct
                        // request codes keep one download's play intent apart from another's.
                        int j = IdGenerator.next();
                        Playlist localPlaylist = this.playlist;
                        String str = localAudioItem.title;
                        Intent playIntent = new Intent("com.mivorio.dev661033.app997082.audio.action.PLAY",
                                null, this, AudioService.class);
                        playIntent.putExtra("com.mivorio.dev661033.app997082.extra.TRACK_INDEX", i);
                        playIntent.putExtra("com.mivorio.dev661033.app997082.extra.PLAYER_TYPE", 0);
                        if (localPlaylist != null)
                            playIntent.putExtra("com.mivorio.dev661033.app997082.extra.PLAYLIST_ID",
                                    localPlaylist.id);
                        playIntent.putExtra("com.mivorio.dev661033.app997082.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio554056_PlaylistManager.getActionPrefix());
                        if ((str != null) && (!str.isEmpty()))
                            playIntent.putExtra("com.mivorio.dev661033.app997082.extra.TITLE", str);
                        Intent loadIntent = Audio554056_PlaylistManager.createLoadIntent(this, "Audio554056_playlist.json");
                        playIntent.putExtra("com.mivorio.dev661033.app997082.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                        PendingIntent localPendingIntent = PendingIntent.getService(this, j, playIntent, 0);
                        // A null PendingIntent is reported with a toast and no download starts.
                        if (localPendingIntent == null) {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        } else {
                            if (this.audioCacheService != null) {
                                this.audioCacheService.startDownload(localAudioItem.uri, false, true, localPendingIntent);
                            } else {
                                Intent downloadIntent = new Intent(
                                        "com.mivorio.dev661033.app997082.AudioCache.action.DOWNLOAD", null, getApplicationContext(),
                                        AudioCacheService.class);
                                downloadIntent.putExtra("com.mivorio.dev661033.app997082.extra.FROM_URI", localAudioItem.uri);
                                downloadIntent.putExtra("com.mivorio.dev661033.app997082.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("com.mivorio.dev661033.app997082.extra.AUTOPLAY_INTENT", localPendingIntent);
                                startService(downloadIntent);
                            }
                            getEventName();
                            getString(R.string.Audio554056_activity_title);
                        }
                    }
                }
                break;
            // Sound groups first check write-settings access, whose request leads to the settings
            // screen and onActivityResult; with access held they go straight to the storage
            // permission step in requestSoundPermission.
            case 1:
                if (this.ringtoneEnabled) {
                    if (!canWriteSettings()) {
                        requestWriteSettingsPermission(1, i);
                    } else {
                        requestSoundPermission(1, i);
                    }
                }
                break;
            case 2:
                if (this.notificationEnabled) {
                    if (!canWriteSettings()) {
                        requestWriteSettingsPermission(2, i);
                    } else {
                        requestSoundPermission(2, i);
                    }
                }
                break;
            case 3:
                if (this.alarmEnabled) {
                    if (!canWriteSettings()) {
                        requestWriteSettingsPermission(3, i);
                    } else {
                        requestSoundPermission(3, i);
                    }
                }
                break;
            // Stores the item and shows dialog 3; its onPrepareDialog starts the fetch that ends
            // in showTrackInfo.
            case 6:
                if (this.playlist != null) {
                    AudioItem localAudioItem = this.playlist.getItem(i);
                    if (localAudioItem != null) {
                        this.pendingItem = localAudioItem;
                        showDialog(3);
                    }
                }
                break;
            // Shares the row's formatted text, or the app-name fallback, as plain text; a missing
            // item or playlist gives an error toast instead.
            case 4:
                if (this.shareEnabled) {
                    localIntent = null;
                    if (this.playlist != null) {
                        AudioItem localAudioItem = this.playlist.getItem(i);
                        if (localAudioItem != null) {
                            String str = getNowPlayingText(localAudioItem);
                            if (str.length() == 0) {
                                str = getString(R.string.listening_to, AppInfo
                                        .getAppName(this, this.defaultTitleRes));
                            }
                            localIntent = new Intent("android.intent.action.SEND");
                            localIntent.setType("text/plain");
                            localIntent.putExtra("android.intent.extra.TEXT", str);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (localIntent != null)
                        startActivity(localIntent);
                }
                break;
            default:
                return super.onContextItemSelected(item);
        }
        return true;
    }

    /**
     * menuGroup is 1 to 3. The menu group and the track index are stored first
     * so the dialog listeners and onRequestPermissionsResult can finish the request later.
     */
    private void requestSoundPermission(int menuGroup, int trackIndex) {
        this.pendingPermRequest = menuGroup;
        this.pendingPermLevel = trackIndex;
        if (ContextCompat.checkSelfPermission(this,
                "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
            // When a rationale should be shown, the request waits behind a confirmation. The
            // positive button asks for the permission, and every other outcome clears the
            // pending state.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    "android.permission.WRITE_EXTERNAL_STORAGE")) {
                String message = getString(R.string.file_save_permission_request);
                DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog,
                                              int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_NEGATIVE:
                                Audio554056.this.pendingPermRequest = -1;
                                Audio554056.this.pendingPermLevel = -1;
                                return;
                            case DialogInterface.BUTTON_POSITIVE:
                                // The pending group is the request code here, the same value
                                // passed in as menuGroup, so onRequestPermissionsResult can pick
                                // the sound type.
                                ActivityCompat.requestPermissions(Audio554056.this,
                                        new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"},
                                        Audio554056.this.pendingPermRequest);
                                return;
                            default:
                                Audio554056.this.pendingPermRequest = -1;
                                Audio554056.this.pendingPermLevel = -1;
                        }
                    }
                };
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        Audio554056.this.pendingPermRequest = -1;
                        Audio554056.this.pendingPermLevel = -1;
                    }
                };
                showConfirmDialog(message, clickListener, cancelListener);
                return;
            }
            // Without a rationale to show, the system request is made at once with menuGroup as
            // its request code.
            ActivityCompat.requestPermissions(this,
                    new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, menuGroup);
            return;
        }
        // Menu groups map to sound types: 1 to 1 (ringtone), 2 to 2 (notification sound), 3 to 4
        // (alarm sound), the values getSoundTypeName accepts.
        switch (menuGroup) {
            case 1:
                setSound(trackIndex, 1);
                break;
            case 2:
                setSound(trackIndex, 2);
                break;
            case 3:
                setSound(trackIndex, 4);
                break;
        }
        // With the permission already held the request is complete, so the pending state is
        // cleared.
        this.pendingPermRequest = -1;
        this.pendingPermLevel = -1;
    }

    private void showConfirmDialog(String message,
                                   DialogInterface.OnClickListener clickListener,
                                   DialogInterface.OnCancelListener cancelListener) {
        // One listener serves both buttons and tells them apart by the which argument; a back
        // press or outside tap reaches the cancel listener instead.
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok,
                clickListener).setNegativeButton(android.R.string.cancel, clickListener).setOnCancelListener(
                cancelListener).create().show();
    }

    /**
     * The grant array is empty when the request is interrupted, hence the length check.
     * The pending state is cleared for every request code, including the ones
     * passed on to super.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults) {
        switch (requestCode) {
            case 1:
                // On a grant, the track index stored in pendingPermLevel goes to setSound with the
                // type mapped from the request code (3 becomes 4). A denial does nothing further.
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
                    setSound(this.pendingPermLevel, 1);
                break;
            case 2:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
                    setSound(this.pendingPermLevel, 2);
                break;
            case 3:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
                    setSound(this.pendingPermLevel, 4);
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
        this.pendingPermRequest = -1;
        this.pendingPermLevel = -1;
    }

    /**
     * Shows a confirmation first. The positive button opens the MANAGE_WRITE_SETTINGS screen
     * for this package. The negative button, any other button and cancel all drop the pending
     * request.
     */
    private void requestWriteSettingsPermission(int menuGroup, int trackIndex) {
        this.pendingPermRequest = menuGroup;
        this.pendingPermLevel = trackIndex;
        String message = getString(R.string.write_settings_permission_request);
        DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog,
                                      int which) {
                switch (which) {
                    case DialogInterface.BUTTON_NEGATIVE:
                        Audio554056.this.pendingPermRequest = -1;
                        Audio554056.this.pendingPermLevel = -1;
                        return;
                    case DialogInterface.BUTTON_POSITIVE:
                        // Opens the system screen for this package's write-settings access;
                        // request code 50 is the one onActivityResult checks to continue.
                        Intent localIntent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        localIntent.setData(Uri.parse("package:com.mivorio.dev661033.app997082"));
                        Audio554056.this.startActivityForResult(localIntent, 50);
                        return;
                    default:
                        Audio554056.this.pendingPermRequest = -1;
                        Audio554056.this.pendingPermLevel = -1;
                }
            }
        };
        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
                Audio554056.this.pendingPermRequest = -1;
                Audio554056.this.pendingPermLevel = -1;
            }
        };
        showConfirmDialog(message, clickListener, cancelListener);
    }

    private boolean canWriteSettings() {
        // Before API 23 there is no separate write-settings grant, so the method reports true.
        boolean writeAllowed = true;
        if (Build.VERSION.SDK_INT >= 23)
            writeAllowed = Settings.System.canWrite(this);
        return writeAllowed;
    }

    void showTrackInfo(final AudioItem item, final ShoutcastInfo info) {
        // Clears the running task and pending item at once, then posts the dialog work to
        // mainHandler so dialog changes run on the handler's thread whichever thread calls this.
        this.metadataTask = null;
        this.pendingItem = null;
        if (this.mainHandler != null)
            this.mainHandler.post(new Runnable() {
                @Override
                public final void run() {
                    // The progress dialog (3) is removed before the info dialog (2) is shown.
                    Audio554056.this.removeDialog(3);
                    String lineSeparator;
                    String shoutcastText;
                    // Stream info that is null or the same object as ShoutcastInfo.empty() gives
                    // the item title alone and an empty stream section.
                    if ((info == null) || (info == ShoutcastInfo.empty())) {
                        Audio554056.this.trackInfoTitle = item.title;
                        Audio554056.this.trackInfoShoutcast = "";
                    } else {
                            lineSeparator = System.getProperty("line.separator");
                            // A song title goes after a blank line: item title "Radio", song
                            // "Tune" and separator "\n" give "Radio\n\nTune".
                            if (info.getSongTitle().length() > 0) {
                                Audio554056.this.trackInfoTitle = (item.title + lineSeparator + lineSeparator + info.getSongTitle());
                            } else {
                                Audio554056.this.trackInfoTitle = item.title;
                            }
                            // The stream section is built line by line: online for a non-zero
                            // status or offline, then current and unique listeners, peak, maximum
                            // and bitrate, each from a formatted string resource.
                            shoutcastText = Audio554056.this.getString(info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline);
                            shoutcastText = shoutcastText + lineSeparator + Audio554056.this.getString(R.string.metadata_current_listeners, new Object[]{Integer.valueOf(info.currentListeners), Integer.valueOf(info.uniqueListeners)});
                            shoutcastText = shoutcastText + lineSeparator + Audio554056.this.getString(R.string.metadata_peak_listeners, new Object[]{Integer.valueOf(info.peakListeners)});
                            shoutcastText = shoutcastText + lineSeparator + Audio554056.this.getString(R.string.metadata_max_listeners, new Object[]{Integer.valueOf(info.maxListeners)});
                            shoutcastText = shoutcastText + lineSeparator + Audio554056.this.getString(R.string.metadata_bitrate, new Object[]{Integer.valueOf(info.bitrate)});
                            Audio554056.this.trackInfoShoutcast = shoutcastText;
                    }
                    // Artist, album and year are always blank here, so onPrepareDialog hides those
                    // sections; the description comes from the item and the scroll starts at the
                    // top.
                    Audio554056.this.trackInfoArtist = "";
                    Audio554056.this.trackInfoAlbum = "";
                    Audio554056.this.trackInfoYear = "";
                    Audio554056.this.trackInfoDescription = item.description;
                    Audio554056.this.trackInfoScrollY = 0;
                    Audio554056.this.showingTrackInfo = true;
                    Audio554056.this.showDialog(2);
                    Audio554056.this.isNewBadHtml(item.uri);
                }
            });
    }

    private boolean isNewBadHtml(String uri) {
        boolean isNew;
        // True only for a non-null URI that differs from lastBadHtml.
        if ((uri == null) || (uri.equals(this.lastBadHtml)))
            isNew = false;
        else
            isNew = true;
        return isNew;
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case 2:
                // The inflated view is kept in trackInfoView because onPrepareDialog fills it and
                // onSaveInstanceState reads its scroll offset.
                this.trackInfoView = LayoutInflater.from(this).inflate(
                        R.layout.audio_track_info,
                        null);
                dialog = new AlertDialog.Builder(this).setTitle(
                        R.string.track_info_dialog_title).setView(
                        this.trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialogInterface,
                                              int which) {
                        // Both OK and cancel mark the info dialog as closed so it is not restored
                        // after recreation.
                        Audio554056.this.showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        Audio554056.this.showingTrackInfo = false;
                    }
                }).create();
                break;
            case 3:
                // An indeterminate progress dialog shown while the info fetch runs.
                ProgressDialog localProgressDialog = new ProgressDialog(this);
                dialog = localProgressDialog;
                localProgressDialog.setMessage(getString(R.string.getting_track_info));
                localProgressDialog.setIndeterminate(true);
                localProgressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        // Cancelling aborts the fetch and removes the dialog so a later
                        // showDialog(3) builds a fresh one; with no task running the cancel has no
                        // further effect.
                        if (Audio554056.this.metadataTask != null) {
                            Audio554056.this.metadataTask.cancel(true);
                            Audio554056.this.metadataTask = null;
                            Audio554056.this.pendingItem = null;
                            Audio554056.this.removeDialog(3);
                        }
                    }
                });
                break;
            default:
                dialog = super.onCreateDialog(id);
        }
        return dialog;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        // Runs each time a managed dialog is shown, including after recreation, which is why the
        // fetch for dialog 3 starts here rather than in onCreateDialog.
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            // Each section hides its heading, divider line and text (GONE) when its value is
            // null or empty, and shows them (VISIBLE) otherwise.
            if ((this.showingTrackInfo) && (this.trackInfoView != null)) {
                TextView localTextView = (TextView) this.trackInfoView.findViewById(R.id.title_text);
                // An empty or missing title shows the track_has_no_title text instead.
                if (localTextView != null)
                    if ((this.trackInfoTitle != null) && (this.trackInfoTitle.length() > 0))
                        localTextView.setText(this.trackInfoTitle);
                    else
                        localTextView.setText(getString(R.string.track_has_no_title));
                View artistHeading = this.trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = this.trackInfoView.findViewById(R.id.artist_line);
                localTextView = (TextView) this.trackInfoView.findViewById(R.id.artist_text);
                if ((this.trackInfoArtist == null) || (this.trackInfoArtist.length() <= 0)) {
                    if (artistHeading != null)
                        artistHeading.setVisibility(View.GONE);
                    if (artistLine != null)
                        artistLine.setVisibility(View.GONE);
                    if (localTextView != null)
                        localTextView.setVisibility(View.GONE);
                } else {
                    if (artistHeading != null)
                        artistHeading.setVisibility(View.VISIBLE);
                    if (artistLine != null)
                        artistLine.setVisibility(View.VISIBLE);
                    if (localTextView != null) {
                        localTextView.setText(this.trackInfoArtist);
                        localTextView.setVisibility(View.VISIBLE);
                    }
                }
                View albumHeading = this.trackInfoView.findViewById(R.id.album_heading);
                View albumLine = this.trackInfoView.findViewById(R.id.album_line);
                localTextView = (TextView) this.trackInfoView.findViewById(R.id.album_text);
                if ((this.trackInfoAlbum == null) || (this.trackInfoAlbum.length() <= 0)) {
                    if (albumHeading != null)
                        albumHeading.setVisibility(View.GONE);
                    if (albumLine != null)
                        albumLine.setVisibility(View.GONE);
                    if (localTextView != null)
                        localTextView.setVisibility(View.GONE);
                } else {
                    if (albumHeading != null)
                        albumHeading.setVisibility(View.VISIBLE);
                    if (albumLine != null)
                        albumLine.setVisibility(View.VISIBLE);
                    if (localTextView != null) {
                        localTextView.setText(this.trackInfoAlbum);
                        localTextView.setVisibility(View.VISIBLE);
                    }
                }
                View yearHeading = this.trackInfoView.findViewById(R.id.year_heading);
                View yearLine = this.trackInfoView.findViewById(R.id.year_line);
                localTextView = (TextView) this.trackInfoView.findViewById(R.id.year_text);
                if ((this.trackInfoYear == null) || (this.trackInfoYear.length() <= 0)) {
                    if (yearHeading != null)
                        yearHeading.setVisibility(View.GONE);
                    if (yearLine != null)
                        yearLine.setVisibility(View.GONE);
                    if (localTextView != null)
                        localTextView.setVisibility(View.GONE);
                } else {
                    if (yearHeading != null)
                        yearHeading.setVisibility(View.VISIBLE);
                    if (yearLine != null)
                        yearLine.setVisibility(View.VISIBLE);
                    if (localTextView != null) {
                        localTextView.setText(this.trackInfoYear);
                        localTextView.setVisibility(View.VISIBLE);
                    }
                }
                View shoutcastHeading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = this.trackInfoView.findViewById(R.id.shoutcast_line);
                localTextView = (TextView) this.trackInfoView.findViewById(R.id.shoutcast_text);
                if ((this.trackInfoShoutcast == null) || (this.trackInfoShoutcast.length() <= 0)) {
                    if (shoutcastHeading != null)
                        shoutcastHeading.setVisibility(View.GONE);
                    if (shoutcastLine != null)
                        shoutcastLine.setVisibility(View.GONE);
                    if (localTextView != null)
                        localTextView.setVisibility(View.GONE);
                } else {
                    if (shoutcastHeading != null)
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    if (shoutcastLine != null)
                        shoutcastLine.setVisibility(View.VISIBLE);
                    if (localTextView != null) {
                        localTextView.setText(this.trackInfoShoutcast);
                        localTextView.setVisibility(View.VISIBLE);
                    }
                }
                View descriptionHeading = this.trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = this.trackInfoView.findViewById(R.id.description_line);
                localTextView = (TextView) this.trackInfoView.findViewById(R.id.description_text);
                if ((this.trackInfoDescription == null) || (this.trackInfoDescription.length() <= 0)) {
                    if (descriptionHeading != null)
                        descriptionHeading.setVisibility(View.GONE);
                    if (descriptionLine != null)
                        descriptionLine.setVisibility(View.GONE);
                    if (localTextView != null)
                        localTextView.setVisibility(View.GONE);
                    return;
                }
                if (descriptionHeading != null)
                    descriptionHeading.setVisibility(View.VISIBLE);
                if (descriptionLine != null)
                    descriptionLine.setVisibility(View.VISIBLE);
                if (localTextView == null)
                    return;
                localTextView.setText(this.trackInfoDescription);
                localTextView.setVisibility(View.VISIBLE);
                // The saved scroll offset is applied in a posted runnable so it runs after the
                // dialog content has been laid out.
                final ScrollView localScrollView = (ScrollView) this.trackInfoView.findViewById(
                        R.id.scrollview);
                if (localScrollView == null)
                    return;
                localScrollView.post(new Runnable() {
                    @Override
                    public final void run() {
                        localScrollView.scrollTo(0, Audio554056.this.trackInfoScrollY);
                    }
                });
                return;
            }
        } else if (id == 3)
            if (this.pendingItem != null) {
                // Live streams fetch stream metadata by URI unless isNewBadHtml says the URI
                // matches lastBadHtml. Other tracks read file information, from an asset or from a
                // path.
                AudioItem localAudioItem = this.pendingItem;
                if (localAudioItem.type.isLiveStream()) {
                    if (isNewBadHtml(localAudioItem.uri)) {
                        this.pendingItem = localAudioItem;
                        TrackInfoLoadCallback localTrackInfoLoadCallback = new TrackInfoLoadCallback(
                                this, localAudioItem);
                        MetadataTask localMetadataTask = new MetadataTask(localTrackInfoLoadCallback);
                        this.metadataTask = localMetadataTask;
                        localMetadataTask.execute(new String[]{localAudioItem.uri});
                    } else {
                        // A URI equal to lastBadHtml shows the dialog at once with empty stream
                        // info.
                        showTrackInfo(localAudioItem, ShoutcastInfo.empty());
                    }
                } else {
                    // Asset items are opened as an AssetFileDescriptor for AssetInfoTask, other
                    // items are passed by URI string to FileInfoTask; both report through a
                    // LocalFileInfoCallback.
                    this.pendingItem = localAudioItem;
                    LocalFileInfoCallback localLocalFileInfoCallback = new LocalFileInfoCallback(
                            this, localAudioItem);
                    if (localAudioItem.isAsset()) {
                        AssetInfoTask localAssetInfoTask = new AssetInfoTask(
                                localLocalFileInfoCallback);
                        this.metadataTask = localAssetInfoTask;
                        try {
                            String str = localAudioItem.uri;
                            // Asset paths are relative to the playlist's folder, or to
                            // "Audio554056/playlist_6" without a playlist: URI "a.mp3" opens
                            // "Audio554056/playlist_6/a.mp3". A null or empty folder leaves the
                            // URI as it is.
                            String folder = this.playlist != null ? this.playlist.folder : "Audio554056/playlist_6";
                            if ((folder != null) && (!"".equals(folder)))
                                str = folder + "/" + str;
                            AssetFileDescriptor localAssetFileDescriptor = getAssets().openFd(str);
                            localAssetInfoTask.execute(new AssetFileDescriptor[]{localAssetFileDescriptor});
                        } catch (IOException e) {
                            e.printStackTrace();
                            this.metadataTask = null;
                            this.pendingItem = null;
                            if (this.mainHandler != null)
                                this.mainHandler.post(new FileNotFoundCallback(this, localAudioItem));
                        }
                    } else {
                        FileInfoTask localFileInfoTask = new FileInfoTask(
                                localLocalFileInfoCallback);
                        this.metadataTask = localFileInfoTask;
                        localFileInfoTask.execute(new String[]{localAudioItem.uri});
                    }
                }
            } else if (this.mainHandler != null) {
                // With no pending item, NoPendingItemCallback is posted instead of starting a
                // fetch.
                this.mainHandler.post(new NoPendingItemCallback(this));
            }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode,
                                 Intent data) {
        // Request code 50 returns from the write-settings screen. If access is now granted and a
        // request is pending, the flow continues with the storage permission; without access the
        // pending request is dropped.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if ((this.pendingPermRequest != -1) && (this.pendingPermLevel != -1)) {
                    requestSoundPermission(this.pendingPermRequest, this.pendingPermLevel);
                }
            } else {
                this.pendingPermRequest = -1;
                this.pendingPermLevel = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Returns true when no TelephonyManager is available. It returns false only for phone type
     * PHONE_TYPE_NONE.
     */
    private boolean hasPhone() {
        // "phone" is the TELEPHONY_SERVICE name.
        TelephonyManager localTelephonyManager = (TelephonyManager) getSystemService("phone");
        boolean phonePresent = true;
        if (localTelephonyManager != null) {
            if (localTelephonyManager.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE)
                phonePresent = false;
        }
        return phonePresent;
    }

    /**
     * soundType is 1, 2 or 4. The checks run in
     * this order: external storage mounted, playlist present, index valid, not a live stream, and
     * a telephony radio for ringtones. Each failure shows its own toast.
     */
    private void setSound(int trackIndex, int soundType) {
        if (!isExternalStorageMounted()) {
            String message = getString(R.string.unable_to_set_no_external_storage, new Object[]{getSoundTypeName(soundType)});
            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
            return;
        }
        if (this.playlist != null) {
            AudioItem audioItem = null;
            if (this.playlist.isValidIndex(trackIndex))
                audioItem = this.playlist.getItem(trackIndex);
            if (audioItem != null) {
                if (!audioItem.type.isLiveStream()) {
                    // Only the ringtone type needs a telephony radio; notification and alarm
                    // sounds are allowed without one.
                    if ((!hasPhone()) && (soundType == 1)) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG)
                                .show();
                        return;
                    }
                    // The item, the playlist folder and the sound type go to SetRingtoneService,
                    // whose RINGTONE_SET and ERROR broadcasts are the actions SetRingtoneReceiver
                    // is registered for.
                    Intent ringtoneIntent = new Intent(this, SetRingtoneService.class);
                    ringtoneIntent.putExtra(
                            "com.mivorio.dev661033.app997082.SetRingtoneService.AUDIO_ITEM", audioItem);
                    ringtoneIntent.putExtra(
                            "com.mivorio.dev661033.app997082.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
                    ringtoneIntent.putExtra(
                            "com.mivorio.dev661033.app997082.SetRingtoneService.RINGTONE_TYPE", soundType);
                    startService(ringtoneIntent);
                    return;
                }
                String message = getString(R.string.unable_to_set_live_stream, new Object[]{getSoundTypeName(soundType)});
                Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                return;
            }
            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            return;
        }
        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
    }

    private String getSoundTypeName(int soundType) {
        String name = null;
        // Maps a sound type to its display name for the toasts; any value other than 1, 2 or 4
        // throws IllegalArgumentException.
        switch (soundType) {
            case 1:
                name = getString(R.string.ringtone);
                break;
            case 2:
                name = getString(R.string.notification_sound);
                break;
            case 4:
                name = getString(R.string.alarm_sound);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + soundType);
        }
        return name;
    }

    private static boolean isExternalStorageMounted() {
        // "mounted" is the value of Environment.MEDIA_MOUNTED.
        return "mounted".equals(Environment.getExternalStorageState());
    }

    private String getNowPlayingText(AudioItem item) {
        // With a title, the non-empty parts among artist, album and year follow in brackets,
        // comma-separated in that order: title "Song", artist "A", no album, year "1999" gives
        // "Song (A, 1999)". A remote item then gets a space and its URI.
        String text = "";
        if (item != null) {
            String title = item.title;
            if ((title != null) && (title.length() > 0)) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                int i;
                if ((artist != null) && (artist.length() > 0))
                    i = 1;
                else
                    i = 0;
                int j;
                if ((album != null) && (album.length() > 0))
                    j = 1;
                else
                    j = 0;
                int k;
                if ((year != null) && (year.length() > 0))
                    k = 1;
                else
                    k = 0;
                if ((i != 0) || (j != 0) || (k != 0)) {
                    title = title + " (";
                    if (i != 0) {
                        title = title + artist;
                        if (j != 0)
                            title = title + ", " + album;
                        if (k != 0)
                            title = title + ", " + year;
                    } else if (j != 0) {
                        title = title + album;
                        if (k != 0)
                            title = title + ", " + year;
                    } else if (k != 0) {
                        title = title + year;
                    }
                    title = title + ")";
                }
                text = title;
                if (item.isRemote()) {
                    if (text.length() > 0)
                        text = text + " ";
                    text = text + item.uri;
                }
            } else {
                // Without a title, the URI alone is used when present.
                String uri = item.uri;
                if ((uri != null) && (uri.length() > 0))
                    text = item.uri;
            }
        }
        // A non-empty result is wrapped in listening_to. A null item, or one with no title and
        // no URI, gives an empty string.
        text = (text.length() == 0) ? "" : getString(R.string.listening_to, text);
        return text;
    }

    @Override
    public void onClick(View v) {
        // Each control is matched by its view id; most actions need a service and do nothing
        // without one.
        if (v == null)
            return;
        int i = v.getId();
        // Play pushes this playlist to the service, resets the resume position and sends the play
        // action with the playlist's current index, or 0 without a playlist.
        if (i == R.id.play) {
            if (this.audioService != null) {
                this.audioService.setPlaylist(this.playlist);
                this.audioService.resumePosition = 0;
                Intent localIntent = new Intent(this.audioService.getPlayAction(), null, this,
                        this.audioService.getClass());
                // getCurrentIndex may return -1 when no track is selected, and that value is sent
                // as it is.
                int j = 0;
                if (this.playlist != null)
                    j = this.playlist.getCurrentIndex();
                localIntent.putExtra("com.mivorio.dev661033.app997082.extra.TRACK_INDEX", j);
                localIntent.putExtra(
                        "com.mivorio.dev661033.app997082.extra.PLAYER_TYPE", 0);
                startService(localIntent);
                getEventName();
                getString(R.string.Audio554056_activity_title);
            }
        } else if (i == R.id.pause) {
            if (this.audioService != null)
                startService(new Intent(this.audioService.getPauseAction(), null,
                        this, this.audioService.getClass()));
        } else if (i == R.id.stop) {
            if (this.audioService != null)
                startService(new Intent(this.audioService.getStopAction(), null,
                        this, this.audioService.getClass()));
        } else if (i == R.id.prev) {
            // Previous and next go to the service while it plays this playlist; otherwise they
            // only move the local playlist's index and redraw the rows, and without a playlist a
            // toast reports it.
            if (isPlayingPlaylist())
                startService(new Intent(this.audioService.getPreviousAction(), null,
                        this, this.audioService.getClass()));
            else if (this.playlist != null) {
                this.playlist.previous();
                RecyclerView.Adapter localAdapter = this.recyclerView.getAdapter();
                if (localAdapter != null)
                    localAdapter.notifyDataSetChanged();
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (i == R.id.next) {
            if (isPlayingPlaylist())
                startService(new Intent(this.audioService.getNextAction(), null,
                        this, this.audioService.getClass()));
            else if (this.playlist != null) {
                this.playlist.next(Playlist.AdvanceReason.MANUAL);
                RecyclerView.Adapter localAdapter = this.recyclerView.getAdapter();
                if (localAdapter != null)
                    localAdapter.notifyDataSetChanged();
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (i == R.id.indicator_shuffle) {
            // The shuffle button toggles between SEQUENTIAL and SHUFFLE, showing a short toast for
            // each.
            if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            } else {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        } else if (i == R.id.indicator_repeat) {
            // The repeat button cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, each step
            // with its own toast.
            Playlist.RepeatMode localRepeatMode = getRepeatMode();
            switch (localRepeatMode) {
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

    private void startProgress() {
        // Progress is shown by expanding the refresh item's action view. Without the item yet, the
        // request is remembered and onCreateOptionsMenu retries it.
        if (this.refreshMenuItem != null) {
            MenuItemCompat.expandActionView(this.refreshMenuItem);
            this.progressStartPending = false;
        } else {
            this.progressStartPending = true;
        }
    }

    private void stopProgress() {
        // Also clears a deferred request so a later menu creation does not show progress.
        if (this.refreshMenuItem != null)
            MenuItemCompat.collapseActionView(this.refreshMenuItem);
        this.progressStartPending = false;
    }

    private void updatePlaybackUi() {
        // The seek bar is looked up on every call because onStop clears the field; without it the
        // method does nothing.
        this.seekBar = ((SeekBar) findViewById(R.id.seekbar));
        if (this.seekBar == null)
            return;
        // The controls are live only when the service plays this playlist; every other case,
        // including no service, takes the idle branch below.
        if ((this.audioService != null) && (isPlayingPlaylist())) {
            this.seekBar.setEnabled(true);
            if (this.audioService.hasCurrentTrack()) {
                this.seekBar.setMax(this.audioService.getDuration());
                // The title is rewritten from the service when the title view was dropped, no
                // status is known, or the status still reads no_track, so a status or error text
                // set by a broadcast is otherwise kept.
                if ((this.trackTitleView == null) || (this.statusText == null) || (this.statusText
                                .equals(getString(R.string.no_track))))
                    setTrackTitle(this.audioService.getNowPlayingText());
                // Position and duration of -1 show "0:00"; the duration is also the seek bar
                // maximum.
                int i = this.audioService.getPosition();
                if (i != -1) {
                    this.seekBar.setProgress(i);
                    setTimeCurrent(TimeFormatter.format(i));
                } else {
                    this.seekBar.setProgress(0);
                    setTimeCurrent("0:00");
                }
                int j = this.audioService.getDuration();
                if (j != -1)
                    setTimeTotal(TimeFormatter.format(j));
                else
                    setTimeTotal("0:00");
                // Starts the once-a-second poller while the service plays.
                if (this.audioService.isPlaying())
                    this.seekBar.postDelayed(this.progressUpdater, 1000L);
            } else {
                this.seekBar.setProgress(0);
            }
            // Only user drags seek, and only while the service still plays this playlist; progress
            // set by the poller and broadcasts has fromUser false and does not seek.
            this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public final void onProgressChanged(SeekBar bar, int progress,
                                                    boolean fromUser) {
                    if (fromUser) {
                        if (Audio554056.this.audioService == null)
                            return;
                        if (Audio554056.this.isPlayingPlaylist())
                            Audio554056.this.audioService.seekTo(progress);
                        Audio554056.this.setTimeCurrent(TimeFormatter.format(progress));
                    }
                }

                @Override
                public final void onStartTrackingTouch(SeekBar bar) {
                }

                @Override
                public final void onStopTrackingTouch(SeekBar bar) {
                }
            });
            setPlayPauseVisible(this.audioService.isPlaying());
        } else {
            // Idle state: seek bar disabled at 0, play button shown, both times "0:00", title
            // no_track, blinking stopped and rows redrawn.
            this.seekBar.setEnabled(false);
            this.seekBar.setProgress(0);
            setPlayPauseVisible(false);
            setTimeCurrent("0:00");
            setTimeTotal("0:00");
            setTrackTitle(getString(R.string.no_track));
            resetBlink();
            RecyclerView.Adapter localAdapter = this.recyclerView.getAdapter();
            if (localAdapter != null)
                localAdapter.notifyDataSetChanged();
        }
    }

    private void loadPlaylist(long maxAgeMillis) {
        // Asks the playlist manager to load "Audio554056_playlist.json", passing maxAgeMillis
        // through unchanged. PlaylistManagerReceiver handles the PLAYLIST_LOADED and
        // PLAYLIST_NOT_LOADED broadcasts, expanding the playlist on the second.
        Intent localIntent = new Intent("com.mivorio.dev661033.app997082.Audio554056.PlaylistManager.action.LOAD", null,
                this, Audio554056_PlaylistManager.class);
        localIntent.putExtra(
                "com.mivorio.dev661033.app997082.PlaylistManager.extra.FILENAME", "Audio554056_playlist.json");
        localIntent.putExtra(
                "com.mivorio.dev661033.app997082.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(localIntent);
    }

    private void savePlaylist() {
        Intent localIntent = new Intent("com.mivorio.dev661033.app997082.Audio554056.PlaylistManager.action.SAVE", null,
                this, Audio554056_PlaylistManager.class);
        localIntent.putExtra(
                "com.mivorio.dev661033.app997082.PlaylistManager.extra.FILENAME", "Audio554056_playlist.json");
        // The playlist is placed in the manager's current-playlist slot before the SAVE intent is
        // started.
        Audio554056_PlaylistManager.setCurrentPlaylist(this.playlist);
        startService(localIntent);
    }

    private void setPlayPauseVisible(boolean playing) {
        // Pause shows only when playing is true and the service plays this playlist; in every
        // other case play shows. The buttons swap with GONE so only one takes space.
        int i = 1;
        if ((!playing) || (!isPlayingPlaylist()))
            i = 0;
        if (this.playButton == null)
            this.playButton = ((ImageButton) findViewById(R.id.play));
        if (this.playButton != null)
            if (i != 0)
                this.playButton.setVisibility(View.GONE);
            else
                this.playButton.setVisibility(View.VISIBLE);
        if (this.pauseButton == null)
            this.pauseButton = ((ImageButton) findViewById(R.id.pause));
        if (this.pauseButton != null)
            if (i != 0)
                this.pauseButton.setVisibility(View.VISIBLE);
            else
                this.pauseButton.setVisibility(View.GONE);
    }

    private void updateShuffleIcon(Playlist.ShuffleMode mode) {
        ImageButton localImageButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (localImageButton == null)
            return;
        // An active shuffle keeps the current drawable and switches its tint to primaryColor;
        // SEQUENTIAL and any other mode restore the default shuffle drawable with the accent tint.
        switch (mode) {
            case SHUFFLE:
                localImageButton.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
                break;
            case SEQUENTIAL:
                localImageButton.setImageDrawable(
                        getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                localImageButton.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
                break;
            default:
                localImageButton.setImageDrawable(
                        getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                localImageButton.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }
    }

    private void updateRepeatIcon(Playlist.RepeatMode mode) {
        ImageView localImageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (localImageView == null)
            return;
        // ONE_TRACK uses the repeat-one drawable and ALL_TRACKS the plain repeat drawable, both
        // finishing with the primary SRC_IN tint; OFF and any other mode use the plain drawable
        // with the accent tint.
        switch (mode) {
            case ONE_TRACK:
                localImageView.setImageDrawable(
                        getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                localImageView.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
                break;
            case ALL_TRACKS:
                localImageView.setImageDrawable(
                        getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                localImageView.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                localImageView.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
                break;
            case OFF:
                localImageView.setImageDrawable(
                        getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                localImageView.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
                break;
            default:
                localImageView.setImageDrawable(
                        getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                localImageView.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
                break;
        }
    }

    private void showToast(String message) {
        if ((message == null) || (message.length() <= 0))
            return;
        // One Toast is created lazily and reused, its text replaced on each call; a null or empty
        // message shows nothing.
        if (this.toast == null)
            this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
        if (this.toast != null) {
            this.toast.setText(message);
            this.toast.show();
        }
    }

    private void setTimeTotal(String time) {
        // The time and title views are looked up lazily and cached in fields; setTrackTitle
        // records statusText even when the view is not found.
        if (this.totalTimeView == null)
            this.totalTimeView = ((TextView) findViewById(R.id.time_total));
        if (this.totalTimeView != null)
            this.totalTimeView.setText(time);
    }

    private void setTimeCurrent(String time) {
        if (this.currentTimeView == null)
            this.currentTimeView = ((TextView) findViewById(R.id.time_current));
        if (this.currentTimeView != null)
            this.currentTimeView.setText(time);
    }

    private void setTrackTitle(String title) {
        this.statusText = title;
        if (this.trackTitleView == null)
            this.trackTitleView = ((TextView) findViewById(R.id.track_title));
        if (this.trackTitleView != null)
            this.trackTitleView.setText(title);
    }

    private void resetBlink() {
        // Does nothing until the current time view has been looked up; otherwise it stops the
        // blinker and leaves the label visible so it is not left hidden mid-blink.
        if ((this.blinker != null) && (this.currentTimeView != null)) {
            this.blinker.stop();
            this.currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * A loaded or expanded playlist replaces the activity's, keeps the user's saved modes, is
     * reconciled with the service and shown; a failed load triggers an expansion, and an expansion
     * error ends the progress indicator.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        public PlaylistManagerReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            boolean isPlaying;
            if ("com.mivorio.dev661033.app997082.Audio554056.PlaylistManager.broadcast.PLAYLIST_LOADED"
                    .equals(action)) {
                // Computed before the swap: the new playlist goes to the service only when a
                // service exists and its playlist is null or the same playlist as the current one.
                isPlaying = true;
                if ((audioService == null) || ((audioService.getPlaylist() != null) &&
                        (!audioService.getPlaylist().isSamePlaylist(playlist))))
                    isPlaying = false;

                // The modes are read before the swap; getRepeatMode and getShuffleMode prefer
                // saved preferences, so the new playlist gets the user's stored choices.
                Playlist.RepeatMode localRepeatMode = Audio554056.this.getRepeatMode();
                Playlist.ShuffleMode oldShuffleMode = Audio554056.this.getShuffleMode();
                Playlist newPlaylist = Audio554056_PlaylistManager.getCurrentPlaylist();
                // With nothing in the manager's slot, the current playlist and view stay as they
                // are and only the progress stops.
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = localRepeatMode;
                    playlist.shuffleMode = oldShuffleMode;
                    syncPlaylists(playlist);
                    refreshPlaylistView();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    // A loaded playlist is saved again here; the expanded branch below makes no
                    // save call.
                    savePlaylist();
                    if (isPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.resumePosition = 0;
                    }
                    updatePlaybackUi();
                    // A service already paused on the new playlist starts the blinking time label.
                    if ((audioService != null) && (isPlayingPlaylist()) &&
                            (audioService.getState() == AudioService.PlaybackState.Paused) &&
                            (blinker != null))
                        blinker.start();
                }
                // The progress indicator stops whether or not a playlist arrived.
                stopProgress();
            } else if ("com.mivorio.dev661033.app997082.Audio554056.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                    .equals(action)) {
                // A playlist that could not be loaded is expanded from the resource arrays.
                expandPlaylist();
            } else if ("com.mivorio.dev661033.app997082.Audio554056.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                    .equals(action)) {
                // Same steps as for a loaded playlist, except that no save call is made and the
                // playback controls are not refreshed.
                isPlaying = true;
                if ((audioService == null) || ((audioService.getPlaylist() != null) &&
                        (!audioService.getPlaylist().isSamePlaylist(playlist))))
                    isPlaying = false;
                Playlist.RepeatMode localRepeatMode = Audio554056.this.getRepeatMode();
                Playlist.ShuffleMode oldShuffleMode = Audio554056.this.getShuffleMode();
                Playlist newPlaylist = Audio554056_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = localRepeatMode;
                    playlist.shuffleMode = oldShuffleMode;
                    syncPlaylists(playlist);
                    refreshPlaylistView();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    if (isPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.resumePosition = 0;
                    }
                }
                stopProgress();
            } else if ("com.mivorio.dev661033.app997082.Audio554056.PlaylistManager.broadcast.PLAYLIST_SAVED"
                    .equals(action)) {
                // do nothing
            } else if ("com.mivorio.dev661033.app997082.Audio554056.PlaylistManager.broadcast.ERROR"
                    .equals(action)) {
                String status = intent
                        .getStringExtra("com.mivorio.dev661033.app997082.PlaylistManager.extra.STATUS");
                // The status extra must be a PlaylistStatus name or valueOf throws. Only
                // ERROR_EXPANDING stops the progress; save and load errors return with no change.
                if (status != null)
                    switch (PlaylistStatus.valueOf(status)) {
                        case ERROR_SAVING:
                            return;
                        case ERROR_LOADING:
                            return;
                        case ERROR_EXPANDING:
                            stopProgress();
                            break;
                        default:
                            break;
                    }
            }
        }

        /**
         * Carries the service's position over into newPlaylist before giving it to the service,
         * and returns at once without a service or playlist.
         */
        private void syncPlaylists(Playlist newPlaylist) {
            if ((audioService == null) || (newPlaylist == null))
                return;
            int oldTrackIndex = -1;
            Playlist localPlaylist = audioService.getPlaylist();
            if (localPlaylist != null) {
                // By this point the activity's playlist field already holds newPlaylist. If the
                // service's playlist is equal to it, the index in newPlaylist is kept as it is;
                // otherwise a service playlist of another kind is left in place by returning
                // early.
                if (!localPlaylist.isEqualTo(playlist)) {
                    if (!localPlaylist.isSamePlaylist(newPlaylist))
                        return;
                    // The service playlist's index is reused when it still points at the service's
                    // current item; otherwise that item is searched in newPlaylist, first as an
                    // item and then by URI. A service playing the item now at index 5 gives index
                    // 5, and an index not valid in newPlaylist leaves its current index unchanged.
                    oldTrackIndex = localPlaylist.getCurrentIndex();
                    if ((oldTrackIndex == -1) ||
                            (!AudioItem.same(localPlaylist.getItem(oldTrackIndex),
                                    audioService.getCurrentItem()))) {
                        AudioItem localAudioItem = audioService.getCurrentItem();
                        if (localAudioItem != null) {
                            oldTrackIndex = newPlaylist.indexOf(localAudioItem);
                            if (oldTrackIndex == -1)
                                oldTrackIndex = newPlaylist.indexOf(localAudioItem.uri);
                        } else {
                            oldTrackIndex = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(oldTrackIndex))
                        newPlaylist.setCurrentIndex(oldTrackIndex);
                }
                // The service's playback state is copied to the playlist whenever the service had
                // a playlist.
                newPlaylist.playerState = audioService.getState();
            }
            // Also reached when the service had no playlist, which then simply receives
            // newPlaylist; either way the resume position is reset to 0.
            audioService.setPlaylist(newPlaylist);
            audioService.resumePosition = 0;
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        public AudioCacheServiceReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Updates the controls from AudioService broadcasts, but only while the service plays this
     * playlist; broadcasts for another playlist are ignored.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        public AudioServiceReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isPlayingPlaylist())
                return;
            if ("com.mivorio.dev661033.app997082.broadcast.STATE_CHANGED".equals(action)) {
                String str = intent
                        .getStringExtra("com.mivorio.dev661033.app997082.extra.STATE");
                intent.getIntExtra(
                        "com.mivorio.dev661033.app997082.extra.PLAYER_TYPE", 0);
                // The STATE extra must name a PlaybackState constant.
                AudioService.PlaybackState localState = AudioService.PlaybackState.valueOf(str);
                switch (localState) {
                    // Preparing shows the service's now-playing text, the pause button and a
                    // zeroed position.
                    case Preparing:
                        if (audioService != null)
                            setTrackTitle(audioService.getNowPlayingText());
                        setPlayPauseVisible(true);
                        resetBlink();
                        if (seekBar != null)
                            seekBar.setProgress(0);
                        setTimeCurrent("0:00");
                        break;
                    // Stopped re-finds the seek bar if needed, zeroes it, shows play and clears
                    // the title to an empty string unless it already reads no_track.
                    case Stopped:
                        if (seekBar == null)
                            seekBar = ((SeekBar) Audio554056.this
                                    .findViewById(R.id.seekbar));
                        if (seekBar != null)
                            seekBar.setProgress(0);
                        setTimeCurrent("0:00");
                        setPlayPauseVisible(false);
                        resetBlink();
                        if ((statusText != null) && (!statusText
                                .equals(Audio554056.this.getString(R.string.no_track))))
                            setTrackTitle("");
                        break;
                    // Playing performs a full refresh, which also restarts the progress poller;
                    // Paused shows play and starts the blinking time label.
                    case Playing:
                        updatePlaybackUi();
                        setPlayPauseVisible(true);
                        resetBlink();
                        break;
                    case Paused:
                        setPlayPauseVisible(false);
                        if (blinker != null)
                            blinker.start();
                        break;
                    default:
                        break;
                }
                // After any state change the rows redraw so they can reflect the new state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            } else if ("com.mivorio.dev661033.app997082.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int i = intent
                            .getIntExtra("com.mivorio.dev661033.app997082.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(i);
                    setTimeCurrent(TimeFormatter.format(i));
                }
            } else {
                if ("com.mivorio.dev661033.app997082.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    String str = intent
                            .getStringExtra("com.mivorio.dev661033.app997082.extra.NOW_PLAYING_TEXT");
                    // An empty text becomes no_track. While the service is stopped and the title
                    // holds real text, the new text is replaced by an empty string so a stopped
                    // player shows no track name.
                    if ((str == null) || (str.length() == 0))
                        str = Audio554056.this.getString(R.string.no_track);
                    else if ((audioService != null) &&
                            (audioService.getState() == AudioService.PlaybackState.Stopped) &&
                            (statusText != null) &&
                            (!statusText
                                    .equals(Audio554056.this.getString(R.string.no_track))))
                        str = "";
                    setTrackTitle(str);
                    return;
                }
                if ("com.mivorio.dev661033.app997082.broadcast.TRACK_CHANGED".equals(action)) {
                    return;
                }
                // A non-null error message replaces the title.
                if ("com.mivorio.dev661033.app997082.broadcast.ERROR".equals(action)) {
                    String message = intent
                            .getStringExtra("com.mivorio.dev661033.app997082.extra.ERROR_MESSAGE");
                    if (message != null)
                        setTrackTitle(message);
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        public SetRingtoneReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev661033.app997082.SetRingtoneService.RINGTONE_SET"
                    .equals(action)) {
                return;
            }
            "com.mivorio.dev661033.app997082.SetRingtoneService.ERROR".equals(action);
        }
    }

    /**
     * Background pass that reconciles the cache service's records for each playlist item with the
     * files on disk and, when a service exists, with the current playback. It returns whether any
     * record changed, and onPostExecute redraws the list only then; the loops stop early once the
     * task is cancelled.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio554056 activity;

        private CacheSyncTask(Audio554056 activity) {
            this.activity = activity;
        }

        @Override
        protected final Object doInBackground(Object[] params) {
            boolean changed = false;
            // Without a playlist or a bound cache service there is nothing to check, and the
            // result is false.
            if ((this.activity.playlist == null) || (this.activity.audioCacheService == null)) {
                return Boolean.valueOf(changed);
            }
            boolean cacheEnabled = CacheSettings.isCacheEnabled();
            boolean autoDownload = CacheSettings.isAutoDownloadEnabled();
            if (this.activity.audioService != null) {
                // isPlaying means the service's playlist is this playlist; otherwise each item is
                // compared against the AudioItem.empty() placeholder.
                boolean isPlaying = this.activity.playlist.isSamePlaylist(this.activity.audioService.getPlaylist());
                AudioItem playingItem = isPlaying ? this.activity.audioService.getCurrentItem() : AudioItem.empty();
                int k = this.activity.playlist.size();
                for (int index = 0; (index < k) && (!isCancelled()); index++) {
                    AudioItem item = this.activity.playlist.getItem(index);
                    if (item != null) {
                        String uri = item.uri;
                        boolean isCurrent = item.matches(playingItem);
                        if (this.activity.audioCacheService.containsItem(uri)) {
                            CacheItem cacheItem = this.activity.audioCacheService.getCacheItem(uri);
                            // A record marked cached keeps its flag only if caching is enabled and
                            // its named file exists; otherwise the flag is cleared, so with
                            // caching disabled every cached flag is cleared.
                            if (cacheItem.cached) {
                                boolean fileExists = false;
                                if (cacheEnabled) {
                                    if ((this.activity.audioCacheService != null) && (cacheItem.fileName != null) && (cacheItem.fileName.length() > 0)) {
                                        File cacheFile = new File(this.activity.audioCacheService.getItemPath(cacheItem.fileName));
                                        if (cacheFile.exists())
                                            fileExists = true;
                                    }
                                }
                                if (!fileExists) {
                                    this.activity.audioCacheService.setItemFlag(uri, false);
                                    changed = true;
                                }
                            } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                boolean fileExists = false;
                                if (cacheEnabled) {
                                    if ((this.activity.audioCacheService != null) && (cacheItem.fileName != null) && (cacheItem.fileName.length() > 0)) {
                                        File cacheFile = new File(this.activity.audioCacheService.getItemPath(cacheItem.fileName));
                                        if (cacheFile.exists())
                                            fileExists = true;
                                    }
                                }
                                if (fileExists) {
                                    this.activity.audioCacheService.setItemFlag(uri, true);
                                } else {
                                    this.activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                }
                                changed = true;
                            }
                            // The state is read from the record fetched above. With auto-download
                            // on, queued remote non-live items are downloaded; items still PLAYING
                            // or STREAMING that are not the current item of this playlist become
                            // STOPPED.
                            CacheItem.CacheState cacheState = cacheItem.state;
                            if ((autoDownload) && (cacheState == CacheItem.CacheState.QUEUED)) {
                                if ((item.isRemote()) && (!item.type.isLiveStream()))
                                    this.activity.audioCacheService.download(item.uri);
                            } else if (((cacheState == CacheItem.CacheState.PLAYING) || (cacheState == CacheItem.CacheState.STREAMING))
                                    && ((!isPlaying) || (!isCurrent))) {
                                this.activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
                                changed = true;
                            }
                        }
                        // The current item becomes STREAMING or PLAYING while the service plays,
                        // or PAUSED while paused; in any other state continue skips it without
                        // counting a change.
                        if ((isPlaying) && (isCurrent)) {
                            if (this.activity.audioService.isPlaying()) {
                                if (this.activity.audioService.isStreaming())
                                    this.activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.STREAMING);
                                else
                                    this.activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.PLAYING);
                            } else if (this.activity.audioService.isPaused())
                                this.activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.PAUSED);
                            else
                                continue;
                            changed = true;
                        }
                    }
                }
            } else {
                // Without a service only the file checks run and no playback states are touched.
                int k = this.activity.playlist.size();
                for (int index = 0; (index < k) && (!isCancelled()); index++) {
                    AudioItem item = this.activity.playlist.getItem(index);
                    if (item != null) {
                        String uri = item.uri;
                        if (this.activity.audioCacheService.containsItem(uri)) {
                            CacheItem cacheItem = this.activity.audioCacheService.getCacheItem(uri);
                            if (cacheItem.cached) {
                                boolean fileExists = false;
                                if (cacheEnabled) {
                                    if ((this.activity.audioCacheService != null) && (cacheItem.fileName != null) && (cacheItem.fileName.length() > 0)) {
                                        File cacheFile = new File(this.activity.audioCacheService.getItemPath(cacheItem.fileName));
                                        if (cacheFile.exists())
                                            fileExists = true;
                                    }
                                }
                                if (!fileExists) {
                                    this.activity.audioCacheService.setItemFlag(uri, false);
                                    changed = true;
                                }

                            } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                boolean fileExists = false;
                                if (cacheEnabled) {
                                    if ((this.activity.audioCacheService != null) && (cacheItem.fileName != null) && (cacheItem.fileName.length() > 0)) {
                                        File cacheFile = new File(this.activity.audioCacheService.getItemPath(cacheItem.fileName));
                                        if (cacheFile.exists())
                                            fileExists = true;
                                    }
                                }
                                if (fileExists) {
                                    this.activity.audioCacheService.setItemFlag(uri, true);
                                } else {
                                    this.activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                }
                                changed = true;
                            }
                        }
                    }
                }
            }
            return Boolean.valueOf(changed);
        }

        @Override
        protected final void onPostExecute(Object result) {
            Boolean changed = (Boolean) result;
            // Cancelled runs and runs with no change leave the list alone.
            if ((isCancelled()) || (!changed) ||
                    (this.activity.recyclerView == null))
                return;
            RecyclerView.Adapter localAdapter = this.activity.recyclerView.getAdapter();
            if (localAdapter != null)
                localAdapter.notifyDataSetChanged();
        }

        @Override
        protected final void onCancelled() {
        }
    }
}
