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
import android.graphics.Bitmap;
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
 * Screen class that acts as the click listener for the player buttons and as the row-click and
 * long-press listener for PlaylistAdapter; refreshPlaylistView passes this object to the adapter
 * three times for those roles.
 */
public class Audio554104 extends MivorioActivity
        implements View.OnClickListener, PlaylistAdapter.ContextMenuListener, PlaylistAdapter.ItemClickListener {
    /**
     * Resource id of the app name used in share text when nothing else is available; -1 means not
     * yet resolved, and onCreate fills it once through AppInfo.getAppNameResId.
     */
    int appNameResId = -1;
    /**
     * Sound type waiting on a permission answer: 1 ringtone, 2 notification, 3 alarm, the same
     * numbers as the context-menu groups and permission request codes; -1 means nothing is
     * pending. The grant, refusal and cancel paths reset it to -1.
     */
    private int pendingPermissionType = -1;
    /**
     * Playlist row that goes with pendingPermissionType; onRequestPermissionsResult and
     * onActivityResult read it after the permission round-trip, so it must stay set until then.
     */
    private int pendingTrackIndex = -1;

    // AudioService binding
    private AudioService audioService;
    /**
     * Receivers are created and registered with the LocalBroadcastManager in onStart and
     * unregistered and set to null in onStop; the null checks in onStart keep a receiver from
     * being registered twice.
     */
    private AudioServiceReceiver audioReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private SetRingtoneReceiver ringtoneReceiver;

    // AudioCacheService binding
    private AudioCacheService cacheService;
    /**
     * Set when cacheConnection reports AudioCacheService connected and cleared when it
     * disconnects.
     */
    private boolean cacheBound;
    /**
     * Background cache reconciliation task; onStop cancels it with interruption and drops the
     * reference.
     */
    private CacheSyncTask cacheTask;

    // Track info dialog state
    int trackInfoScrollY;
    /**
     * Text shown by the track-info dialog (id 2). These fields are filled on the main thread
     * before showDialog(2) and read by onPrepareDialog. They are written to and read back from the
     * instance-state bundle, so the dialog keeps its content across recreation.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Non-null only while the progress dialog (id 3) is fetching. It is saved in the bundle, and a
     * restored non-null value counts as an open info dialog when onCreate picks the playlist load
     * age.
     */
    AudioItem gettingTrackItem; // Stores the item we're trying to load track info for
    /**
     * Running metadata task (MetadataTask, FileInfoTask or AssetInfoTask). It is kept so the
     * progress dialog's cancel listener and onDestroy can cancel it, and it is cleared as soon as
     * a result callback fires.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Last live-stream URI whose metadata fetch failed with code -3 or -1. hasNewBadHtml refuses a
     * new fetch for that same URI, and an empty info is shown instead. The field is written from
     * the task's error callback, hence volatile, and is kept in the bundle under the key
     * "LastBad7Html".
     */
    volatile String lastBadHtml;

    // Track info dialog state
    private View trackInfoView;
    /**
     * True while the info dialog is meant to be visible. It is set just before showDialog(2),
     * cleared by the dialog's OK button or by cancel, and checked by onPrepareDialog before it
     * fills any view.
     */
    boolean showingTrackInfo;
    /**
     * In-process broadcast manager used by all three receivers; onCreate obtains it before onStart
     * first registers with it.
     */
    private LocalBroadcastManager broadcastManager;
    // Player configuration
    private PlayerType playerType = PlayerType.STREAM;

    private Toast toast = null; // Single toast instance, reused for every message
    /**
     * Last background colour passed to onToolbarColorsChanged other than -1; it is applied to the
     * music controls bar.
     */
    private int toolbarColor;
    /**
     * Tint for play, pause, prev, next, the title and time texts, and for an active shuffle or
     * repeat indicator. applyToolbarColors overwrites both this field and secondaryColor.
     */
    private int primaryColor = -536870913;
    /**
     * Tint for the shuffle and repeat indicators when their mode is off; it equals primaryColor
     * unless the toolbar theme supplies a separate secondary colour.
     */
    private int secondaryColor = -536870913;
    /**
     * True from onServiceConnected until onServiceDisconnected or onStop; while it is true,
     * playTrack refreshes the UI instead of binding again.
     */
    private boolean serviceBound = false;
    /**
     * True from the bindService call until onStop unbinds. It keeps onStart from binding twice
     * while a connection is still on its way, and it lets onStop unbind even if onServiceConnected
     * never ran.
     */
    private boolean serviceBindRequested = false;
    /**
     * Flags that decide which long-press entries appear and which of them onContextItemSelected
     * acts on; ringtone, notification and alarm start disabled, sharing starts enabled.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    private boolean shareAllowed = true;
    /**
     * When true, the share action is pinned to the app bar with its icon; when false,
     * onCreateOptionsMenu removes it.
     */
    private boolean shareMenuAllowed = true;
    /**
     * When true, track 0 is played once both a playlist and the service are present;
     * refreshPlaylistView and onServiceConnected clear it after use, and onCreate sets it to
     * false.
     */
    private boolean autoStartPending;
    /**
     * Refresh animation asked for before the refresh menu item existed; onCreateOptionsMenu starts
     * the animation once the item appears. Saved in the bundle.
     */
    private boolean refreshPending;
    /**
     * Whether the refresh menu item is kept; onCreate sets it from playlistExpandable.
     */
    private boolean needRefresh;
    /**
     * Whether the playlist comes from Audio554104_PlaylistManager (load, expand, save) rather than
     * from the static builder; onRestart and onStop only talk to the manager when it is true.
     */
    private boolean playlistExpandable;

    // UI elements
    protected RecyclerView playlistView;
    /**
     * Used to read the first fully visible row on pause, and later to scroll back to it or to the
     * current track.
     */
    protected LinearLayoutManager layoutManager;
    /**
     * Looked up again on every refreshPlaybackUi call and cleared in onStop; progressUpdater and
     * the position broadcast skip their work while it is null.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    /**
     * Cached title view. onStop and playTrack set it to null, so that refreshPlaybackUi treats the
     * title as stale and reloads the now-playing text.
     */
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Last text passed to setTrackTitle, kept even when the view is missing so it can be saved and
     * restored. Code compares it with the no_track string to tell whether a real title is showing.
     */
    private String statusText;
    /**
     * Refresh menu item, or null when the menu is not built yet or the item was removed; while it
     * is null, startRefreshing falls back to refreshPending.
     */
    private MenuItem refreshItem;

    /**
     * Playlist shown by this screen. It is replaced when the manager broadcasts a loaded or
     * expanded playlist, and when the bound service already holds the same playlist.
     */
    private Playlist playlist;
    private PlaylistLoadTask trackInfoLoader;
    private int autoPlayIndex = -1; // Track index from the AutoPlayTrack extra
    /**
     * Rotation of the default display, read in onCreate; it stays -1 when no display is returned.
     */
    private int displayRotation = -1;
    /**
     * Set to true when onRetainCustomNonConfigurationInstance is called and reset to false in
     * onPause.
     */
    private boolean configChanging;
    /**
     * The handler is created on the thread that constructs the activity, which is the main thread.
     * Runnables posted from task callbacks therefore run where dialogs may be shown.
     */
    private final Handler mainHandler = new Handler();

    /**
     * Overridden with an empty body, so no extra work runs when the user leaves through Home.
     */
    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Static, so every instance of this screen shares one ad rule checker.
     */
    private static MivorioActivity.AdConfig ruleChecker = new MivorioActivity.AdConfig();

    @Override
    protected final boolean isAdEnabled() {
        // The checker decides for this activity, using the rule key "none".
        return ruleChecker.isEnabled(this, "none");
    }

    @Override
    public final String[] getActivityClasses() {
        // Activity class names are read from a string-array resource.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected final String getActivityTitle() {
        return getString(R.string.Audio554104_activity_title);
    }

    @Override
    protected final void setContentLayout() {
        // audio_main must contain the music_controls stub, the recycler and the contentAdLayout
        // that onCreate looks up.
        setContentView(R.layout.audio_main);
    }

    private static boolean initialized = true;

    /**
     * Sets up the screen in a fixed order: controls and listeners, the RecyclerView, restored
     * state, the intent's auto-play index, then the playlist. The playlist is either requested
     * from the playlist manager or built from resources at once. Playback itself waits until
     * onStart binds the service.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must be obtained here, before onStart registers receivers on it.
        broadcastManager = LocalBroadcastManager.getInstance(this);
        setActivityTitle(R.string.Audio554104_activity_title);

        // Inflate the playback controls view stub
        final ViewStub stub = findViewById(R.id.music_controls);
        // When no stub is found, the controls are used as they already stand in the layout.
        if (stub != null) {
            // The stub must know which layout to inflate before inflate() is called.
            stub.setLayoutResource(R.layout.music_controls);
            // Leave the inflated view without an id
            stub.setInflatedId(View.NO_ID);

            // This returns a View with everything inside the linked layout:
            View controlsView = stub.inflate();
            // The stub is hidden when inflation yields no view.
            if (controlsView == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // Setup play button click listener
        if (playButton == null) {
            // Looked up only once here; setPlayButtonsVisible uses the same lazy lookup when the
            // field is still null.
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }

        // Setup pause button click listener
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        // Previous, next, shuffle and repeat buttons all share onClick, which tells them apart by
        // view id; any that the layout lacks are skipped.
        final ImageButton prevButton = findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }
        final ImageButton nextButton = findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }
        final ImageButton shuffleButton = findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }
        final ImageButton repeatButton = findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }

        // Used without a null check here and in several handlers, so audio_main must provide a
        // view with id recycler.
        playlistView = findViewById(R.id.recycler);
        // RecyclerView optimization
        playlistView.setHasFixedSize(true);

        // Vertical linear list; saveListState and restoreListPosition read and move this manager.
        layoutManager = new LinearLayoutManager(this);
        playlistView.setLayoutManager(layoutManager);

        // Resolved only while the field is still -1.
        if (appNameResId == -1) {
            appNameResId = AppInfo.getAppNameResId(this);
        }

        // Restore saved instance state
        boolean showingTrackInfo = false;
        // Restores the fields that onSaveInstanceState writes, under the same keys.
        if (savedInstanceState != null) {
            // The bundle value goes both to the field and to a local copy. The local copy also
            // becomes true when a metadata fetch was in progress, and it is used below only to
            // pick the playlist load age.
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            this.showingTrackInfo = showingTrackInfo;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            gettingTrackItem = savedInstanceState.getParcelable("GettingTrackInfo");
            // A restored pending item means the info dialog was about to show, so it counts as
            // showing.
            if (gettingTrackItem != null) {
                showingTrackInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            // A missing scroll key restores 0, the top of the dialog.
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // Putting the saved title back on screen also refills statusText through
            // setTrackTitle.
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            // Stored under a longer key name; it means a refresh animation was requested before
            // the menu existed.
            refreshPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        // Handle intent extras
        final Intent intent = getIntent();
        // Extras are read only on a fresh start. On recreation the bundle is used instead, so an
        // auto-play request is not replayed after rotation.
        if (intent != null && savedInstanceState == null) {
            // Row to play as soon as the service and playlist are ready, or -1 for none.
            autoPlayIndex = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        // Auto-start of track 0 is off on every creation; from here only autoPlayIndex can start
        // playback.
        autoStartPending = false;

        // When the manager is neither loading nor expanding, this screen starts the work.
        // Otherwise it only mirrors the manager's progress and waits for its broadcast.
        if (!Audio554104_PlaylistManager.isLoadingOrExpanding(this)) {
            // Decided from the track type and track file resource arrays.
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio554104_track_types, R.array.Audio554104_track_files);
            if (playlistExpandable) {
                // Load the saved playlist if the playlist is expandable
                needRefresh = true;
                // Asks the manager to load the saved JSON playlist. With no info dialog showing or
                // loading, a saved copy younger than 86400000 ms (24 hours) is accepted; otherwise
                // the maximum age passed is 0. The answer comes back as PLAYLIST_LOADED or
                // PLAYLIST_NOT_LOADED in PlaylistManagerReceiver.
                requestPlaylistLoad(!this.showingTrackInfo && !showingTrackInfo ? 86400000L : 0L);
            } else {
                // No playlist refresh needed, so show playlist using simple static definition
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                // Asset folder that asset tracks are opened from; the info dialog and
                // SetRingtoneService read it from the playlist.
                builder.folder = "Audio554104/playlist_33";
                // File, title, description and type come from four parallel string-array
                // resources.
                builder = builder.addTracks(this, R.array.Audio554104_track_files,
                        R.array.Audio554104_track_titles, R.array.Audio554104_track_descriptions,
                        R.array.Audio554104_track_types);
                builder.source = Playlist.PlaylistSource.AUTOMATIC;
                // Shuffle and repeat come from the saved preferences through resolveShuffleMode
                // and resolveRepeatMode.
                builder.shuffleMode = resolveShuffleMode();
                builder.repeatMode = resolveRepeatMode();
                // requestPlaylistExpand gives the playlist it hands to the manager the same id.
                builder.id = getClass().getName(); // Use class name as playlist ID
                playlist = builder.build();
                // Attaches the adapter and restores the scroll position; auto-play waits while the
                // service is not yet bound.
                refreshPlaylistView();
            }
        } else {
            // Set up initial status/refresh items
            if (savedInstanceState == null) {
                // Only on a fresh start; after recreation both flags came from the bundle.
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio554104_track_types, R.array.Audio554104_track_files);
                needRefresh = playlistExpandable;
            }
            if (Audio554104_PlaylistManager.isExpanding(this)) {
                // The manager is expanding, so the refresh animation is shown, or queued through
                // refreshPending until the menu exists.
                startRefreshing();
            }
        }

        // Set hardware volume keys to control music stream
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        // Show ads
        AdHelper.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        // Get initial display rotation
        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        // getDefaultDisplay may return null, in which case displayRotation stays -1.
        if (display != null) {
            displayRotation = display.getRotation();
        }
        // Color.WHITE tells applyToolbarColors to take the control colour from the toolbar theme.
        applyToolbarColors(Color.WHITE);
    }

    /**
     * Colours the player controls. A color of WHITE selects the toolbar theme's colour; any
     * other value is used directly. The shuffle and repeat indicators use secondaryColor, and
     * every other control uses primaryColor.
     */
    private void applyToolbarColors(int color) {
        // A theme lookup that returns 0 leaves primaryColor at its previous value, which on the
        // first call is the field's initial value.
        if (color == Color.WHITE) {
            final int toolbarTheme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                primaryColor = ThemeUtils.getControlColor(ThemeUtils.getTextColor(this, toolbarTheme));
            }
        } else {
            primaryColor = color;
        }
        // secondaryColor starts equal to primaryColor and changes only when the toolbar theme is
        // found. The theme is looked up again here because the first lookup ran only in the WHITE
        // branch.
        secondaryColor = primaryColor;
        final int toolbarTheme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            secondaryColor = ThemeUtils.getSecondaryColor(ThemeUtils.getTextColor(this, toolbarTheme), primaryColor);
        }
        // Each control is looked up by id on every call and skipped when the layout lacks it.
        ImageView imageView = findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        TextView textView = findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(primaryColor);
        }
        textView = findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(primaryColor);
        }
        imageView = findViewById(R.id.prev);
        if (imageView != null) {
            imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = findViewById(R.id.next);
        if (imageView != null) {
            imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        // This tint for the off state is replaced by updateShuffleButton or updateRepeatButton,
        // which use primaryColor while the mode is on.
        imageView = findViewById(R.id.indicator_shuffle);
        if (imageView != null) {
            imageView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            imageView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        textView = findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(primaryColor);
        }
    }

    @Override
    protected final void onToolbarColorsChanged(int backgroundColor, int textColor) {
        // A value of -1 leaves the background as it is; only the text colour is applied again.
        if (backgroundColor != -1) {
            toolbarColor = backgroundColor;
            final LinearLayout llView = (LinearLayout) findViewById(R.id.music_controls);
            if (llView != null) {
                llView.setBackgroundColor(toolbarColor);
            }
        }
        // The toolbar text colour is passed on; a white text colour switches back to the
        // theme-derived colour.
        applyToolbarColors(textColor);
    }

    private static String getEventName() {
        // Yields "audio_event".
        return "Audio".toLowerCase() + "_event";
    }

    @Override
    protected final String getActivityType() {
        return "Audio";
    }

    /**
     * Binds the playback service and registers the three local receivers each time the screen
     * becomes visible. onStop undoes both, so no broadcast reaches this screen while it is
     * stopped.
     */
    @Override
    public void onStart() {
        super.onStart();

        // Update player configuration in case it was changed
        playerType = PodcastPreferences.getPlayerType(this);
        // Binding is skipped when the screen is already bound or a bind is still pending.
        if (!serviceBound && !serviceBindRequested) {
            serviceBindRequested = true;
            // The intent carries the START action and player type 0. BIND_AUTO_CREATE creates the
            // service if it is not running, and the service reference arrives later in
            // playerConnection.onServiceConnected.
            final Intent serviceIntent = new Intent("com.mivorio.dev661033.app997082.audio.action.START", null, this, AudioService.class);
            serviceIntent.putExtra("com.mivorio.dev661033.app997082.extra.PLAYER_TYPE", 0);
            bindService(serviceIntent, playerConnection, Context.BIND_AUTO_CREATE);
        }

        if (audioReceiver == null) {
            // Playback state, now-playing text, position, track-change and error broadcasts from
            // the service, all handled by AudioServiceReceiver.
            final IntentFilter filter = new IntentFilter("com.mivorio.dev661033.app997082.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev661033.app997082.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev661033.app997082.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev661033.app997082.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev661033.app997082.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                broadcastManager.registerReceiver(audioReceiver, filter);
            }
        }
        if (ringtoneReceiver == null) {
            // Results of SetRingtoneService.
            final IntentFilter filter = new IntentFilter("com.mivorio.dev661033.app997082.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev661033.app997082.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }
        if (playlistReceiver == null) {
            // Answers to the playlist manager's load, save and expand requests, plus its errors.
            final IntentFilter filter = new IntentFilter("com.mivorio.dev661033.app997082.Audio554104.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev661033.app997082.Audio554104.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev661033.app997082.Audio554104.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev661033.app997082.Audio554104.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev661033.app997082.Audio554104.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }
        // On a fresh bind this runs before the service is connected, so it usually shows the idle
        // state; onServiceConnected refreshes again.
        refreshPlaybackUi();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Only for manager-backed playlists. An EXPANDED status requests the expansion again, and
        // a SAVED status loads the saved file if it is younger than 86400000 ms.
        if (playlistExpandable) {
            // Ads are refreshed only on this path.
            AdHelper.refresh();
            final PlaylistStatus playlistStatus = Audio554104_PlaylistManager.getStatus(this);
            if (playlistStatus == PlaylistStatus.EXPANDED) {
                requestPlaylistExpand();
            } else if (playlistStatus == PlaylistStatus.SAVED) {
                requestPlaylistLoad(86400000L);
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
        super.onPause();
        // Scroll position and playlist state are saved on every pause.
        saveListState();
        // Clears the flag set by onRetainCustomNonConfigurationInstance.
        configChanging = false;
    }

    @Override
    public final void reloadAds() {
        super.reloadAds();
        // Loads the ad into the same container that onCreate used.
        AdHelper.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    public void onStop() {
        super.onStop();

        // Persist changes to the playlist before stopping
        if ((playlistExpandable)) {
            // No save is requested while the manager is already saving or expanding;
            // requestPlaylistSave also hands the current playlist to the manager.
            if (!Audio554104_PlaylistManager.isSavingOrExpanding(this)) {
                requestPlaylistSave();
            }
        }

        if (cacheTask != null) {
            // cancel(true) makes the loop checks in the task end its pass early and skip the
            // redraw in onPostExecute.
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // Unbind from player service if bound or a bind is pending
        if (serviceBound || serviceBindRequested) {
            // Unbinds even when the bind is still pending, which drops that pending connection
            // too. Both flags are reset so the next onStart binds again.
            unbindService(playerConnection);
            serviceBound = false;
            serviceBindRequested = false;
        }
        // Leaves the time text visible.
        stopTimeBlink();
        if (audioReceiver != null) {
            broadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }
        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        // Dropped so the next start looks these views up again and refreshPlaybackUi reloads the
        // title.
        trackTitleView = null;
        seekBar = null;
        // Collapses the animation and clears refreshPending.
        stopRefreshing();
    }

    @Override
    public void onDestroy() {
        // An unfinished info task is cancelled with interruption and dropped.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        gettingTrackItem = null;
        // Only the reference is dropped; onStop has already released the binding.
        audioService = null;
        super.onDestroy();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Records that a configuration change is under way; the next onPause resets it.
        configChanging = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The pending item is written only when present; it goes in as a Parcelable.
        if (gettingTrackItem != null) {
            outState.putParcelable("GettingTrackInfo", gettingTrackItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read from the dialog's ScrollView only while the dialog is showing;
        // otherwise no offset is stored and onCreate restores 0.
        if (showingTrackInfo && trackInfoView != null) {
            final View scrollView = trackInfoView.findViewById(R.id.scrollview);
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
        // The keys here must match the ones that onCreate reads.
        outState.putBoolean("StartProgressWhenActionReady", refreshPending);
        outState.putBoolean("NeedRefreshAction", needRefresh);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }


    /**
     * Request the background service to expand the playlist from the current source.
     */
    private void requestPlaylistExpand() {
        // The intent passes the four track resource ids, the JSON file name and
        // SAVE_AFTER_EXPANDING. The expanded playlist comes back through
        // Audio554104_PlaylistManager.getCurrentPlaylist when PLAYLIST_EXPANDED arrives.
        Intent intent = new Intent("com.mivorio.dev661033.app997082.Audio554104.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio554104_PlaylistManager.class);

        // A playlist with folder, modes and id but no tracks is placed in the manager's static
        // slot before the service starts. The manager's current playlist therefore carries this
        // screen's settings when the request begins.
        final Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.folder = "Audio554104/playlist_33";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = resolveShuffleMode();
        builder.repeatMode = resolveRepeatMode();
        builder.id = getClass().getName(); // Use class name as playlist ID
        Audio554104_PlaylistManager.setCurrentPlaylist(builder.build());
        intent.putExtra("com.mivorio.dev661033.app997082.PlaylistManager.extra.FILES_RES_ID", R.array.Audio554104_track_files);
        intent.putExtra("com.mivorio.dev661033.app997082.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio554104_track_titles);
        intent.putExtra("com.mivorio.dev661033.app997082.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio554104_track_descriptions);
        intent.putExtra("com.mivorio.dev661033.app997082.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio554104_track_types);

        intent.putExtra("com.mivorio.dev661033.app997082.PlaylistManager.extra.FILENAME", "Audio554104_playlist.json");
        intent.putExtra("com.mivorio.dev661033.app997082.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        // The animation is stopped by PLAYLIST_EXPANDED or by an ERROR_EXPANDING broadcast.
        startRefreshing();
    }

    /**
     * Initialize or refresh the playlist view with the current effective playlist.
     */
    private void refreshPlaylistView() {
        // Nothing happens before onCreate has found the list.
        if (playlistView == null) {
            return;
        }
        // The adapter is created once, with this screen as its three listeners; afterwards only
        // its playlist is swapped.
        if (playlistView.getAdapter() == null) {
            playlistView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio554104));
        } else {
            final PlaylistAdapter adapter = (PlaylistAdapter) playlistView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        // Scrolls to the row that saveListState stored on the last pause.
        restoreListPosition();
        // Auto-play needs both a playlist and a bound service; without them, autoPlayIndex and
        // autoStartPending wait for onServiceConnected.
        if (playlist != null && audioService != null) {
            if (autoPlayIndex >= 0) {
                final boolean isSamePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                // By operator precedence this reads isStopped() || (isPaused() &&
                // !isSamePlaylist). A stopped service always starts the row, a paused one only
                // when it holds a different playlist, and a playing one is left alone. Example:
                // the service is paused on this same playlist with autoPlayIndex 3, so nothing
                // plays and the index is still cleared.
                if (audioService.isStopped() || audioService.isPaused() && !isSamePlaylist) {
                    playTrack(autoPlayIndex);
                }
                // The request is used up whether or not it started playback.
                autoPlayIndex = -1;
            } else if (autoStartPending) {
                final boolean isSamePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !isSamePlaylist) {
                    // Same rule as above, with the first row.
                    playTrack(0);
                }
            } else {
                // No request is pending, so the flag reset below is skipped.
                return;
            }
            autoStartPending = false;
        }
    }

    @Override
    public final void onItemClick(int position) {
        // Positions below 0, such as RecyclerView.NO_POSITION, are ignored.
        if (position < 0) return;
        // Plays the tapped row.
        playTrack(position);
        getEventName();
        getString(R.string.Audio554104_activity_title);
    }

    private void playTrack(int position) {
        // Plays one row: it marks the row current in the local playlist, hands the playlist to the
        // service and sends a play intent with the index. Nothing is sent when the adapter has no
        // item at that position or the service is not bound yet.
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }
        final PlaylistAdapter adapter = (PlaylistAdapter) playlistView.getAdapter();
        // The track is read from the adapter, so the row must exist in what the list shows.
        AudioItem track = adapter != null ? (AudioItem) adapter.getItem(position) : null;
        if (track != null && audioService != null) {
            // Handing the service this playlist first makes isPlayingThisPlaylist true for the UI
            // updates that follow.
            audioService.setPlaylist(playlist);
            // Resume position 0 with auto-resume off means the track starts from the beginning
            // rather than from a stored position.
            audioService.resumePosition = 0;
            audioService.setAutoResume(false);
            final Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            playIntent.putExtra("com.mivorio.dev661033.app997082.extra.TRACK_INDEX", position);
            // startService delivers the play command; the service's STATE_CHANGED broadcasts then
            // drive the controls.
            startService(playIntent);
            // Forces the next refreshPlaybackUi to reload the now-playing title.
            trackTitleView = null;
            // If the binding was lost, the same play intent is used to bind again, and the UI
            // refresh happens in onServiceConnected.
            if (!serviceBound) {
                serviceBindRequested = true;
                bindService(playIntent, playerConnection, Context.BIND_AUTO_CREATE);
            } else {
                refreshPlaybackUi();
            }
        }
    }

    private SharedPreferences getPlayerPrefs() {
        // Private preferences file that holds REPEAT_MODE and PLAYLIST_MODE; setRepeatMode and
        // setShuffleMode write it, and loadSavedRepeatMode and loadSavedShuffleMode read it.
        return getSharedPreferences("com.mivorio.dev661033.app997082.AudioActivity", Context.MODE_PRIVATE);
    }

    private void setRepeatMode(Playlist.RepeatMode repeat, String toastText) {
        // Applies a repeat mode to the service, the local playlist, the indicator and the
        // preferences, so that resolveRepeatMode reads it back on the next screen start.
        if (audioService != null) {
            audioService.setRepeatMode(repeat);
        }
        if (playlist != null) {
            playlist.repeatMode = repeat;
        }
        updateRepeatButton(repeat);
        final SharedPreferences prefs = getPlayerPrefs();
        if (prefs != null) {
            final SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeat.name());
                // commit writes synchronously, so the saved mode is in place before the toast
                // appears.
                editor.commit();
            }
        }
        // Menu selections pass null and stay silent; indicator clicks pass a message.
        if (toastText != null && toastText.length() > 0) {
            showToast(toastText);
        }
    }

    private void setShuffleMode(Playlist.ShuffleMode shuffle, String toastText) {
        // The local playlist is reshuffled when SHUFFLE is chosen. Choosing SEQUENTIAL only
        // changes the mode field here; it does not restore any order.
        if (playlist != null) {
            playlist.shuffleMode = shuffle;
            if (shuffle == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist audioPlaylist = audioService != null ? audioService.getPlaylist() : null;
        if (audioPlaylist != null) {
            audioPlaylist.shuffleMode = shuffle;
            // The service's playlist is reshuffled only when there is no local playlist, or when
            // hasSameOrder reports that its order differs from the local one that was just
            // shuffled.
            if (shuffle == Playlist.ShuffleMode.SHUFFLE && (playlist != null ? !audioPlaylist.hasSameOrder(playlist) : true)) {
                audioPlaylist.shuffle();
            }
        }
        // The indicator and the saved preference follow even when neither playlist exists.
        updateShuffleButton(shuffle);
        final SharedPreferences prefs = getPlayerPrefs();
        if (prefs != null) {
            final SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffle.name());
                editor.commit();
            }
        }
        if (toastText != null && toastText.length() > 0) {
            showToast(toastText);
        }
    }

    private Playlist.RepeatMode resolveRepeatMode() {
        // Priority is the saved preference, then the local playlist, then the service, then OFF.
        // loadSavedRepeatMode returns the stored name or "OFF" whenever preferences exist, so the
        // later fallbacks apply only when getPlayerPrefs returns null.
        Playlist.RepeatMode repeat = loadSavedRepeatMode();
        if (repeat == null) {
            if (playlist != null) {
                repeat = playlist.repeatMode;
            } else if (audioService != null) {
                repeat = audioService.getRepeatMode();
            } else {
                repeat = Playlist.RepeatMode.OFF;
            }
        }
        return repeat;
    }

    private Playlist.ShuffleMode resolveShuffleMode() {
        // Same priority as resolveRepeatMode, with SEQUENTIAL as the last default; in practice the
        // saved preference decides.
        Playlist.ShuffleMode shuffle = loadSavedShuffleMode();
        if (shuffle == null) {
            if (playlist != null) {
                shuffle = playlist.shuffleMode;
            } else if (audioService != null) {
                shuffle = audioService.getShuffleMode();
            } else {
                shuffle = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffle;
    }

    private Playlist.RepeatMode loadSavedRepeatMode() {
        final SharedPreferences prefs = getPlayerPrefs();
        // With nothing stored, the default name "OFF" is parsed. A stored name that is not a
        // RepeatMode constant makes valueOf throw IllegalArgumentException.
        return prefs != null ? Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name())) : null;
    }

    private Playlist.ShuffleMode loadSavedShuffleMode() {
        final SharedPreferences prefs = getPlayerPrefs();
        // Stored under PLAYLIST_MODE with "SEQUENTIAL" as the default; an unknown stored name
        // makes valueOf throw.
        return prefs != null ? Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name())) : null;
    }

    private void restoreListPosition() {
        // Activity-private preferences, separate from getPlayerPrefs; the key listIndex defaults
        // to 0, the top row.
        final SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
        if (preferences != null) {
            final int scrollPos = preferences.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(scrollPos);
            }
        }
    }

    private void saveListState() {
        // Skipped until onCreate has created the layout manager.
        if (layoutManager != null) {
            // Never save out partially visible items
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            // With no fully visible row, for example an empty list or a row taller than the
            // screen, the top row is saved.
            if (index == RecyclerView.NO_POSITION) {
                index = 0;
            }
            final SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", index);
                    // The player state name and current index are stored next to the scroll row
                    // when a playlist exists.
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        // When sharing is allowed, the share item is always shown in the app bar with the share
        // icon; otherwise it is removed.
        if (shareMenuAllowed) {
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
        // The refresh item stays only when needRefresh is set. A refresh queued while the menu was
        // missing starts now that the item exists.
        if (needRefresh) {
            refreshItem = menu.findItem(R.id.refresh);
            if (refreshPending) {
                startRefreshing();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        // The superclass's createOptionsMenu receives the same inflater and menu, for its own
        // entries.
        return super.createOptionsMenu(inflater, menu);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Checks the submenu entry that matches the current shuffle mode: SEQUENTIAL checks off,
        // any other mode checks on.
        MenuItem playlistModeMenuItem = menu.findItem(R.id.shuffle_mode);
        if (playlistModeMenuItem != null) {
            final SubMenu subMenu = playlistModeMenuItem.getSubMenu();
            if (subMenu != null) {
                Playlist.ShuffleMode shuffle = resolveShuffleMode();
                int menuId = (shuffle == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                final MenuItem menuItem = subMenu.findItem(menuId);
                if (menuItem != null) {
                    menuItem.setChecked(true);
                }
            }
        }
        MenuItem repeatModeMenuItem = menu.findItem(R.id.repeat_mode);
        if (repeatModeMenuItem != null) {
            final SubMenu subMenu = repeatModeMenuItem.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode repeat = resolveRepeatMode();
                int menuId;
                // An unknown repeat mode checks the off entry, as OFF does.
                switch (repeat) {
                    case ONE_TRACK:
                        menuId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        menuId = R.id.repeat_mode_all;
                        break;
                    case OFF:
                    default:
                        menuId = R.id.repeat_mode_off;
                        break;
                }
                MenuItem menuItem = subMenu.findItem(menuId);
                if (menuItem != null) {
                    menuItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // retVal says whether this screen consumed the item; when it is false, the item is passed
        // to the superclass.
        boolean retVal = false;
        switch (item.getItemId()) {
            // The shuffle entries leave retVal false, so after the mode changes the item also goes
            // to the superclass.
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.repeat_mode_off:
                // Repeat entries act only when a playlist exists; otherwise the item goes to the
                // superclass.
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    retVal = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    retVal = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    retVal = true;
                }
                break;
            case R.id.stop:
                retVal = true;
                // Stop is sent only while bound, but the item counts as handled either way.
                if (audioService != null) {
                    final Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                break;
            case R.id.share: {
                retVal = true;
                // Share text is built in this order: the service's now-playing title unless it is
                // the no_track text, plus a remote track's URI; else the local current row through
                // buildNowPlayingText; else a message with the app name. Example: title "News" on
                // a remote stream gives the listening_to text for "News", a space, then the stream
                // URI.
                String listeningTo = "";
                if (audioService != null && audioService.hasCurrentTrack()) {
                    final String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                        listeningTo = getString(R.string.listening_to, title);
                    }
                    final AudioItem track = audioService.getCurrentItem();
                    if (track != null && track.isRemote()) {
                        if (listeningTo.length() > 0) {
                            listeningTo += " ";
                        }
                        listeningTo += track.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    // Used when the service has no current track but the local playlist has a
                    // current row.
                    listeningTo = buildNowPlayingText(playlist.getCurrentItem());
                }
                if (listeningTo.length() == 0) {
                    listeningTo = getString(R.string.listening_to, AppInfo.getAppName(this, appNameResId));
                }
                final Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, listeningTo);
                startActivity(shareIntent);
            }
            break;
            case R.id.goto_current_track: {
                retVal = true;
                // Scrolls to the current row, or shows a toast when there is none.
                if (playlist != null && playlist.getCurrentIndex() != -1) {
                    layoutManager.scrollToPosition(playlist.getCurrentIndex());
                } else {
                    Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                }
            }
            break;
            case R.id.refresh: {
                retVal = true;
                // The scroll row is saved before expanding so the refreshed list can return to it.
                saveListState();
                requestPlaylistExpand();
                getEventName();
                getString(R.string.Audio554104_activity_title);
            }
            break;
        }

        if (!retVal) {
            return super.onOptionsItemSelected(item);
        }
        return retVal;
    }

    private boolean isPlayingThisPlaylist() {
        // True only when the service is bound, a playlist exists and isSamePlaylist matches the
        // service's playlist. The controls and broadcasts follow playback only in that case.
        return (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()));
    }

    // Context menu (long-press) for a playlist row
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int index) {
        // Builds the long-press menu for one row. Each entry carries the row index as its item id
        // and the action as its group id (6 info, 1 ringtone, 2 notification, 3 alarm, 4 share),
        // which onContextItemSelected reads back. An invalid row gets no header and no entries.
        if (playlist == null || !playlist.isValidIndex(index)) {
            return;
        }
        final AudioItem item = playlist.getItem(index);
        // A null item still gets a menu with a generic header, but no info entry.
        if (item != null) {
            menu.setHeaderTitle(item.title);
            menu.add(6, index, Menu.NONE, R.string.audio_context_menu_track_info);
        } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }

        // Set as ringtone (phones only)
        if (ringtoneAllowed && isPhone()) {
            // The ringtone entry appears only on devices that isPhone reports as phones.
            menu.add(1, index, Menu.NONE, R.string.audio_context_menu_ringtone);
        }
        if (notificationAllowed) {
            // Set As Notification Sound
            menu.add(2, index, Menu.NONE, R.string.audio_context_menu_notification_sound);
        }
        if (alarmAllowed) {
            // Set As Alarm Sound
            menu.add(3, index, Menu.NONE, R.string.audio_context_menu_alarm_sound);
        }
        // Share track URL
        if (shareAllowed) {
            menu.add(4, index, Menu.NONE, R.string.audio_context_menu_share);
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The item id is the playlist row set in onCreateItemContextMenu; -1 is left to the
        // superclass.
        final int index = item.getItemId();
        if (index == -1) {
            return super.onContextItemSelected(item);
        }

        // The group id picks the action. Every handled group returns true, and unknown groups go
        // to the superclass.
        switch (item.getGroupId()) {
            // Show track info
            case 6:
                if (playlist != null) {
                    final AudioItem trackItem = playlist.getItem(index);
                    if (trackItem != null) {
                        // Stores the row and opens the progress dialog; onPrepareDialog for id 3
                        // then starts the fetch for this item.
                        gettingTrackItem = trackItem;
                        showDialog(3);
                    }
                }
                break;
            case 1:
                if (ringtoneAllowed) {
                    // Sound entries first need WRITE_SETTINGS. With it, the storage permission
                    // check follows; without it, the system settings screen is offered, and
                    // onActivityResult continues with the pending values.
                    if (canWriteSettings()) {
                        checkWritePermissionThenSet(1, index);
                    } else {
                        ensureWriteSettings(1, index);
                    }
                }
                break;
            case 2:
                if (notificationAllowed) {
                    if (canWriteSettings()) {
                        checkWritePermissionThenSet(2, index);
                    } else {
                        ensureWriteSettings(2, index);
                    }
                }
                break;
            case 3:
                if (alarmAllowed) {
                    if (canWriteSettings()) {
                        checkWritePermissionThenSet(3, index);
                    } else {
                        ensureWriteSettings(3, index);
                    }
                }
                break;
            case 4: {
                Intent shareIntent = null;
                if (shareAllowed) {
                    if (playlist != null) {
                        final AudioItem shareItem = playlist.getItem(index);
                        if (shareItem != null) {
                            // Builds the text for this row; an empty result falls back to the
                            // app-name message.
                            String listeningTo = buildNowPlayingText(shareItem);
                            if (listeningTo.length() == 0) {
                                listeningTo = getString(R.string.listening_to, AppInfo.getAppName(this, appNameResId));
                            }
                            shareIntent = new Intent(android.content.Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, listeningTo);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    // The chooser starts only when an intent was built; each failure has already
                    // shown its toast.
                    if (shareIntent != null) {
                        startActivity(shareIntent);
                    }
                }
            }
            break;
            case 11:
                // Group 11: for a remote, non-live track, starts a cache download that plays the
                // track when it finishes. The play intent carries the row, player type, playlist
                // id, manager action prefix and title, plus a PendingIntent for the manager's load
                // of Audio554104_playlist.json.
                if (playlist != null) {
                    final AudioItem trackItem = playlist.getItem(index);
                    if (trackItem != null && trackItem.isRemote() && !trackItem.type.isLiveStream()) {
                        // Separate request codes from IdGenerator keep the two PendingIntents
                        // distinct.
                        final int pendingId = IdGenerator.next();
                        final Playlist pl = playlist;
                        final String title = trackItem.title;
                        final Intent intent = new Intent("com.mivorio.dev661033.app997082.audio.action.PLAY", null, this, AudioService.class);
                        intent.putExtra("com.mivorio.dev661033.app997082.extra.TRACK_INDEX", index);
                        intent.putExtra("com.mivorio.dev661033.app997082.extra.PLAYER_TYPE", 0);
                        if (pl != null) intent.putExtra("com.mivorio.dev661033.app997082.extra.PLAYLIST_ID", pl.id);
                        intent.putExtra("com.mivorio.dev661033.app997082.extra.PLAYLIST_MANAGER_PREFIX", Audio554104_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty()) {
                            intent.putExtra("com.mivorio.dev661033.app997082.extra.TITLE", title);
                        }
                        final Intent loadIntent = Audio554104_PlaylistManager.createLoadIntent(this, "Audio554104_playlist.json");
                        intent.putExtra("com.mivorio.dev661033.app997082.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                        final PendingIntent pendingActivity = PendingIntent.getService(this, pendingId, intent, 0);
                        if (pendingActivity != null) {
                            // With the cache service bound it is called directly; otherwise the
                            // same download is requested through a DOWNLOAD intent carrying the
                            // URI, autoplay true and the play PendingIntent.
                            if (cacheService != null) {
                                cacheService.startDownload(trackItem.uri, false, true, pendingActivity);
                            } else {
                                Intent downloadIntent = new Intent("com.mivorio.dev661033.app997082.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.mivorio.dev661033.app997082.extra.FROM_URI", trackItem.uri);
                                downloadIntent.putExtra("com.mivorio.dev661033.app997082.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("com.mivorio.dev661033.app997082.extra.AUTOPLAY_INTENT", pendingActivity);
                                startService(downloadIntent);
                            }
                            getEventName();
                            getString(R.string.Audio554104_activity_title);
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            case 12:
                // Group 12: downloads a remote, non-live track without playing it, either directly
                // or through a DOWNLOAD intent with autoplay false.
                if (playlist != null) {
                    final AudioItem trackItem = playlist.getItem(index);
                    if (trackItem != null && trackItem.isRemote() && !trackItem.type.isLiveStream()) {
                        if (cacheService != null) {
                            cacheService.download(trackItem.uri);
                        } else {
                            Intent downloadIntent = new Intent("com.mivorio.dev661033.app997082.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.mivorio.dev661033.app997082.extra.FROM_URI", trackItem.uri);
                            downloadIntent.putExtra("com.mivorio.dev661033.app997082.extra.AUTOPLAY", false);
                            startService(downloadIntent);
                        }
                    }
                }
                break;
            case 13:
                // Group 13: cancels a download; this works only while the cache service is bound.
                if (playlist != null && cacheService != null) {
                    final AudioItem trackItem = playlist.getItem(index);
                    if (trackItem != null) {
                        cacheService.cancelDownload(trackItem.uri);
                    }
                }
                break;
            case 19:
                // Group 19: deletes the track's cache file, either directly or through a DELETE
                // intent.
                if (playlist != null) {
                    final AudioItem trackItem = playlist.getItem(index);
                    if (trackItem != null) {
                        if (cacheService != null) {
                            cacheService.deleteCacheFile(trackItem.uri);
                        } else {
                            Intent deleteIntent = new Intent("com.mivorio.dev661033.app997082.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            deleteIntent.putExtra("com.mivorio.dev661033.app997082.extra.FROM_URI", trackItem.uri);
                            startService(deleteIntent);
                        }
                    }
                }
                break;
            case 18: {
                // Group 18: resets stored progress to 0. For the row the service is playing from
                // this playlist, it also seeks to 0. For other rows only the cache service's
                // progress is reset, which needs the cache service bound. The list is redrawn only
                // when something changed.
                if (audioService != null && playlist != null) {
                    boolean updateView = false;
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                        audioService.resumePosition = 0;
                        audioService.setAutoResume(false);
                        audioService.seekTo(0);
                        if (cacheService != null) {
                            cacheService.setItemProgress(playlist.getUri(index), 0);
                        }
                        updateView = true;
                    } else if (cacheService != null) {
                        cacheService.setItemProgress(playlist.getUri(index), 0);
                        updateView = true;
                    }
                    if (updateView) {
                        final RecyclerView.Adapter adapter = playlistView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
            }
            break;
            case 16: {
                // Groups 16 and 17 pause or stop, but only when the row is the service's current
                // track in this playlist; other rows are ignored.
                if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                    audioService.resumePosition = 0;
                    audioService.setAutoResume(false);
                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            }
            break;
            case 17: {
                if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                    audioService.resumePosition = 0;
                    audioService.setAutoResume(false);
                    final Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            }
            break;
            case 14:
                // Groups 14 and 15 both play the row through playTrack.
                playTrack(index);
                getEventName();
                getString(R.string.Audio554104_activity_title);
                break;
            case 15:
                playTrack(index);
                getEventName();
                getString(R.string.Audio554104_activity_title);
                break;
            default:
                return super.onContextItemSelected(item);
        }
        return true;
    }

    /**
     * Ensures we have storage permission before proceeding to set sounds.
     */
    private void checkWritePermissionThenSet(int soundType, int index) {
        // The pending values are stored first, because the permission callbacks and dialog
        // listeners only get the request code, which equals soundType (1, 2 or 3).
        pendingPermissionType = soundType;
        pendingTrackIndex = index;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // When the system asks for a rationale, a dialog explains it first. OK requests the
            // permission with pendingPermissionType as the request code; Cancel or dismissing
            // clears the pending values.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // Explain why we need storage access, then request permission.
                String msg = getString(R.string.file_save_permission_request);
                showPermissionDialog(msg, (dialogInterface, which) -> {
                    switch (which) {
                        case DialogInterface.BUTTON_POSITIVE:
                            // Request storage access
                            ActivityCompat.requestPermissions(Audio554104.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingPermissionType);
                            break;
                        case DialogInterface.BUTTON_NEGATIVE:
                        default:
                            // User declined; clear pending request
                            pendingPermissionType = -1;
                            pendingTrackIndex = -1;
                            break;
                    }
                }, dialogInterface -> {
                    // User canceled dialog; clear pending request
                    pendingPermissionType = -1;
                    pendingTrackIndex = -1;
                });
            } else {
                // Directly request storage access.
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, soundType);
            }
        } else {
            // Storage access already granted.
            switch (soundType) {
                // Permission is already held, so the sound is set at once and the pending values
                // are cleared; a soundType outside 1 to 3 sets nothing.
                case 1:
                    setTrackAsSound(index, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setTrackAsSound(index, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setTrackAsSound(index, RingtoneManager.TYPE_ALARM);
                    break;
            }
            // Reset pending request.
            pendingPermissionType = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Both buttons share one listener, which tells them apart by its which argument; dismissing
     * without a button goes to the cancel listener.
     */
    private void showPermissionDialog(String msg, DialogInterface.OnClickListener onButtonClicked, DialogInterface.OnCancelListener onCancel) {
        // Build and show a dialog explaining the required permission to the user.
        new AlertDialog.Builder(this).setMessage(msg).setPositiveButton(android.R.string.ok, onButtonClicked).setNegativeButton(android.R.string.cancel, onButtonClicked).setOnCancelListener(onCancel).create().show();
    }

    /**
     * Handles the result after a permission request is fulfilled or denied.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        // Request codes 1, 2 and 3 come from checkWritePermissionThenSet and name the sound type;
        // the row comes from pendingTrackIndex. An empty grantResults array counts as denied.
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // Permission granted, proceed to set the track as ringtone.
                    setTrackAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // Permission granted, proceed to set the track as notification sound.
                    setTrackAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // Permission granted, proceed to set the track as alarm sound.
                    setTrackAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        // Reset pending request after handling the result.
        pendingPermissionType = -1;
        // The pending values are cleared after every result, including codes handed to the
        // superclass.
        pendingTrackIndex = -1;
    }

    /**
     * Asks for the WRITE_SETTINGS permission.
     * Shows a dialog explaining the reason and directs the user to the system settings page.
     */
    private void ensureWriteSettings(int soundType, int index) {
        // Stores the pending values so onActivityResult can continue after the user returns from
        // the system settings screen.
        pendingPermissionType = soundType;
        pendingTrackIndex = index;
        // Inform the user why WRITE_SETTINGS permission is needed
        String msg = getString(R.string.write_settings_permission_request);
        showPermissionDialog(msg, (dialogInterface, which) -> {
            switch (which) {
                case DialogInterface.BUTTON_POSITIVE:
                    // Open system settings for this app to grant WRITE_SETTINGS
                    Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                    // The package: URI opens the WRITE_SETTINGS page for this application package.
                    intent.setData(Uri.parse("package:com.mivorio.dev661033.app997082"));
                    // Request code 50 is matched in onActivityResult.
                    startActivityForResult(intent, 50);
                    break;
                case DialogInterface.BUTTON_NEGATIVE:
                default:
                    pendingPermissionType = -1;
                    pendingTrackIndex = -1;
                    break;
            }
        }, dialogInterface -> {
            // User canceled dialog; clear pending request
            pendingPermissionType = -1;
            pendingTrackIndex = -1;
        });
    }

    /**
     * Checks if the app has WRITE_SETTINGS permission to modify system settings.
     */
    private boolean canWriteSettings() {
        // Settings.System.canWrite exists from API 23 (M) on, so it is only called there.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        return true; // Permission is not required before Marshmallow
    }

    /**
     * Callback executed when track info is loaded.
     * Shows the track info dialog on the main thread.
     */
    void showTrackInfo(final AudioItem item, final ShoutcastInfo info) {
        // Finishes a live-stream info request; onPrepareDialog also calls it directly with
        // ShoutcastInfo.empty(). The task and pending item are cleared at once, and the dialog
        // work is posted to the main thread.
        trackInfoTask = null;
        gettingTrackItem = null;
        if (mainHandler != null) {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    // Remove the "loading track info" dialog
                    removeDialog(3);

                    // Populate track info fields
                    if (info != null && info != ShoutcastInfo.empty()) {
                        // The check above compares by reference with the object
                        // ShoutcastInfo.empty() returns. With a non-empty song title, the title
                        // reads the item title, two line breaks, then the song title.
                        String separator = System.getProperty("line.separator");
                        if (info.getSongTitle().length() > 0) {
                            trackInfoTitle = item.title + separator + separator + info.getSongTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }
                        // A status of 0 shows offline and any other value online; listener counts
                        // and bitrate follow, one per line.
                        trackInfoShoutcast = getString(info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + separator
                                + getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + separator
                                + getString(R.string.metadata_peak_listeners, info.peakListeners) + separator
                                + getString(R.string.metadata_max_listeners, info.maxListeners) + separator
                                + getString(R.string.metadata_bitrate, info.bitrate);
                    } else {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }

                    // Stream info has no artist, album or year, so onPrepareDialog hides those
                    // sections.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    // A new dialog starts scrolled to the top.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);

                    hasNewBadHtml(item.uri);
                }
            });
        }
    }

    private boolean hasNewBadHtml(final String uri) {
        // A null URI is never fetched; when lastBadHtml is null, every non-null URI counts as new.
        return uri != null && !uri.equals(lastBadHtml);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        // Creates the managed dialogs: id 2 is track info and id 3 is the progress dialog.
        // onPrepareDialog fills them each time they are shown.
        Dialog dialog;
        switch (id) {
            case 2:
                // Create the Track Info dialog programmatically
                final LayoutInflater inflater = LayoutInflater.from(this);
                // The inflated view is kept in trackInfoView so onPrepareDialog and
                // onSaveInstanceState can reach its fields and its ScrollView.
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

                final Dialog trackInfoDialog = new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Closing with OK clears the flag, so the dialog is not reopened
                                // on recreation.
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

                dialog = trackInfoDialog;
                break;

            case 3:
                // Create a progress dialog while track info is loading
                final ProgressDialog gettingInfoDialog = new ProgressDialog(this);
                gettingInfoDialog.setMessage(getString(R.string.getting_track_info));
                gettingInfoDialog.setIndeterminate(true);
                // Cancelling the progress dialog cancels the running fetch; with no task running,
                // the dialog just closes.
                gettingInfoDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Cancel the task if dialog is dismissed
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            gettingTrackItem = null;
                            removeDialog(3);
                        }
                    }
                });

                dialog = gettingInfoDialog;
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

        // Update Track Info dialog content
        if (id == 2 && showingTrackInfo && trackInfoView != null) {
            // Artist, album, year, Shoutcast and description each have a heading, a divider and a
            // text. All three are shown when the text is non-empty and set to GONE otherwise. The
            // title is always shown, falling back to a no-title message.
            TextView textView;

            // Title
            textView = (TextView) trackInfoView.findViewById(R.id.title_text);
            if (textView != null) {
                if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                    textView.setText(trackInfoTitle);
                } else {
                    textView.setText(getString(R.string.track_has_no_title));
                }
            }

            // Artist
            View heading = trackInfoView.findViewById(R.id.artist_heading);
            View line = trackInfoView.findViewById(R.id.artist_line);
            textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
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

            // Album
            heading = trackInfoView.findViewById(R.id.album_heading);
            line = trackInfoView.findViewById(R.id.album_line);
            textView = (TextView) trackInfoView.findViewById(R.id.album_text);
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

            // Year
            heading = trackInfoView.findViewById(R.id.year_heading);
            line = trackInfoView.findViewById(R.id.year_line);
            textView = (TextView) trackInfoView.findViewById(R.id.year_text);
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

            // Shoutcast
            heading = trackInfoView.findViewById(R.id.shoutcast_heading);
            line = trackInfoView.findViewById(R.id.shoutcast_line);
            textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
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

            // Description
            heading = trackInfoView.findViewById(R.id.description_heading);
            line = trackInfoView.findViewById(R.id.description_line);
            textView = (TextView) trackInfoView.findViewById(R.id.description_text);
            if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                if (heading != null) heading.setVisibility(View.VISIBLE);
                if (line != null) line.setVisibility(View.VISIBLE);
                if (textView != null) {
                    textView.setText(trackInfoDescription);
                    textView.setVisibility(View.VISIBLE);

                    // Restore scroll position
                    final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                    // The scroll is posted so it runs after the view has laid out the new text; it
                    // is restored only when there is a description.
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
                if (heading != null) heading.setVisibility(View.GONE);
                if (line != null) line.setVisibility(View.GONE);
                if (textView != null) textView.setVisibility(View.GONE);
            }

        } else if (id == 3) {
            // Fetch track info from server or local file based on track type
            final AudioItem item = gettingTrackItem;
            // Id 3 starts the fetch for the pending item each time the progress dialog is shown;
            // with no item, the dialog is removed on the next main-loop pass.
            if (item != null) {
                // A live stream is queried for stream metadata unless its URI failed last time; in
                // that case an empty info is shown at once.
                if (item.type.isLiveStream()) {
                    // Fetch live streaming info
                    if (hasNewBadHtml(item.uri)) {
                        gettingTrackItem = item;
                        final MetadataTask.LoadCallback listener = new MetadataTask.LoadCallback() {
                            @Override
                            public void onLoaded(final ShoutcastInfo info) {
                                showTrackInfo(item, info);
                            }

                            @Override
                            public void onError(String url, int code) {
                                // Codes -3 and -1 record the URL as failed so the next request
                                // skips it; other codes leave it open to another try.
                                if (code == -3 || code == -1) {
                                    lastBadHtml = url;
                                }
                            }
                        };
                        final MetadataTask metadataTask = new MetadataTask(listener);
                        trackInfoTask = metadataTask;
                        // The stream URI is the task's only argument.
                        metadataTask.execute(item.uri);
                    } else {
                        showTrackInfo(item, ShoutcastInfo.empty());
                    }
                } else {
                    // Fetch metadata for file (local file or asset)
                    gettingTrackItem = item;
                    // Shared callback for file and asset metadata. A null TrackInfo, like a
                    // failure, shows only the title and description. Otherwise a non-empty
                    // metadata title replaces the item title, and artist, album and year are shown
                    // as given.
                    final TrackInfoCallback infoListener =
                            new TrackInfoCallback() {
                                void onFileInfoFailure() {
                                    trackInfoTask = null;
                                    gettingTrackItem = null;
                                    if (mainHandler != null) {
                                        mainHandler.post(new Runnable() {
                                            @Override
                                            public void run() {
                                                removeDialog(3);

                                                // On failure, show title only
                                                trackInfoTitle = item.title;
                                                trackInfoArtist = "";
                                                trackInfoAlbum = "";
                                                trackInfoYear = "";
                                                trackInfoShoutcast = "";
                                                trackInfoDescription = item.description;

                                                trackInfoScrollY = 0;
                                                showingTrackInfo = true;
                                                showDialog(2);
                                            }
                                        });
                                    }
                                }

                                @Override
                                public void onTrackInfo(final TrackInfo trackInfo) {
                                    if (trackInfo == null) {
                                        onFileInfoFailure();
                                        return;
                                    }
                                    final String title = trackInfo.title;
                                    final String album = trackInfo.album;
                                    final String artist = trackInfo.artist;
                                    final String year = trackInfo.year;
                                    // Cleared before posting, so a new request can begin even
                                    // before the posted update runs.
                                    trackInfoTask = null;
                                    gettingTrackItem = null;
                                    if (mainHandler != null) {
                                        mainHandler.post(new Runnable() {
                                            @Override
                                            public void run() {
                                                removeDialog(3);

                                                // Populate track info fields from metadata
                                                if (title != null && title.length() > 0) {
                                                    trackInfoTitle = title;
                                                } else {
                                                    trackInfoTitle = item.title;
                                                }
                                                trackInfoArtist = artist;
                                                trackInfoAlbum = album;
                                                trackInfoYear = year;
                                                trackInfoShoutcast = "";
                                                trackInfoDescription = item.description;

                                                trackInfoScrollY = 0;
                                                showingTrackInfo = true;
                                                showDialog(2);
                                            }
                                        });
                                    }
                                }
                            };

                    // Assets are opened through the AssetManager as a file descriptor under the
                    // playlist folder.
                    if (item.isAsset()) {
                        // Fetch metadata from bundled asset
                        final AssetInfoTask assetInfoTask = new AssetInfoTask(infoListener);
                        trackInfoTask = assetInfoTask;
                        try {
                            final String uri = item.uri;
                            // Folder "audio" with uri "intro.mp3" opens "audio/intro.mp3"; an
                            // empty or null folder opens the uri as is. With no playlist yet, the
                            // screen's own folder is used.
                            final String folder = (playlist != null ? playlist.folder : "Audio554104/playlist_33");
                            final String path = (folder != null && !"".equals(folder) ? (folder + "/" + uri) : uri);
                            assetInfoTask.execute(getAssets().openFd(path));
                        } catch (IOException e) {
                            // A missing asset shows the title-only dialog, in the same way as a
                            // failed metadata read.
                            e.printStackTrace();
                            trackInfoTask = null;
                            gettingTrackItem = null;
                            if (mainHandler != null) {
                                mainHandler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        removeDialog(3);

                                        // On failure, show title only
                                        trackInfoTitle = item.title;
                                        trackInfoArtist = "";
                                        trackInfoAlbum = "";
                                        trackInfoYear = "";
                                        trackInfoShoutcast = "";
                                        trackInfoDescription = item.description;

                                        trackInfoScrollY = 0;
                                        showingTrackInfo = true;
                                        showDialog(2);
                                    }
                                });
                            }
                        }
                    } else {
                        // Fetch metadata from local file
                        final FileInfoTask fileInfoTask = new FileInfoTask(infoListener);
                        // Other items pass their URI to FileInfoTask.
                        trackInfoTask = fileInfoTask;
                        fileInfoTask.execute(item.uri);
                    }
                }
            } else {
                if (mainHandler != null) {
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            removeDialog(3);
                        }
                    });
                }
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request 50 returns from the WRITE_SETTINGS screen. If the permission is now held and a
        // request is pending, the flow continues with the storage check; otherwise the pending
        // values are dropped.
        switch (requestCode) {
            case 50:
                if (canWriteSettings()) {
                    if (pendingPermissionType != -1 && pendingTrackIndex != -1) {
                        checkWritePermissionThenSet(pendingPermissionType, pendingTrackIndex);
                    }
                } else {
                    pendingPermissionType = -1;
                    pendingTrackIndex = -1;
                }
                break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    private boolean isPhone() {
        final TelephonyManager telephonyMgr = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // A missing TelephonyManager counts as a phone; otherwise any phone type other than NONE
        // does.
        return (telephonyMgr == null || telephonyMgr.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    /**
     * Sets the selected track as a system sound (ringtone, notification, or alarm).
     * Requires external storage availability and valid permissions.
     */
    private void setTrackAsSound(int index, int ringtoneType) {
        // Checks run in order: storage mounted, playlist present, valid row, not a live stream,
        // and for ringtones a phone device. Each failed check shows a toast, naming the sound type
        // where that applies.
        if (!isStorageMounted()) {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
            return;
        }
        if (playlist != null) {
            final AudioItem item = playlist.isValidIndex(index) ? playlist.getItem(index) : null;
            if (item != null) {
                // Live streams cannot be set as system sounds
                if (item.type.isLiveStream()) {
                    Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                    return;
                }
                // Ringtones can only be set on phone devices
                if (!isPhone() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                    Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                } else {
                    // Launch the SetRingtoneService to handle setting the sound
                    final Intent intent = new Intent(this, SetRingtoneService.class);
                    // SetRingtoneService receives the item, the playlist folder for asset paths
                    // and the RingtoneManager type; its result comes back to SetRingtoneReceiver.
                    intent.putExtra("com.mivorio.dev661033.app997082.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("com.mivorio.dev661033.app997082.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("com.mivorio.dev661033.app997082.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                    startService(intent);
                }
            } else {
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
    }

    private String getSoundTypeName(int ringtoneType) {
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                return getString(R.string.ringtone);
            case RingtoneManager.TYPE_NOTIFICATION:
                return getString(R.string.notification_sound);
            case RingtoneManager.TYPE_ALARM:
                return getString(R.string.alarm_sound);
        }
        // Only the three RingtoneManager types used here have names; any other value throws.
        throw new IllegalArgumentException("Invalid type: " + ringtoneType);
    }

    private static boolean isStorageMounted() {
        // MEDIA_MOUNTED means external storage is mounted for reading and writing.
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Builds a user-friendly "now playing" string for sharing:
     * title, then album/artist/year in parentheses, then the URI of shareable items.
     */
    private String buildNowPlayingText(final AudioItem item) {
        String nowPlayingText = "";

        if (item != null) {
            // Title
            final String title = item.title;
            // Without a title, the URI alone is used, still wrapped in the listening-to message.
            // An item with neither gives an empty string, which callers replace with the app-name
            // message.
            if (title == null || title.length() <= 0) {
                final String uri = item.uri;
                if (uri != null && uri.length() > 0) {
                    nowPlayingText = item.uri;
                }
            } else {
                final String album = item.album;
                final String artist = item.artist;
                final String year = item.year;

                final boolean hasAlbum = (album != null && album.length() > 0);
                final boolean hasArtist = (artist != null && artist.length() > 0);
                final boolean hasYear = (year != null && year.length() > 0);

                String text = title;

                // Append album/artist/year metadata if available
                if (hasAlbum || hasArtist || hasYear) {
                    // Parts inside the brackets are joined with ", " in the order album, artist,
                    // year, and missing parts are skipped. Example: title "Intro" with album
                    // "Live" and artist "Band" gives "Intro (Live, Band)"; a title alone gives
                    // "Intro".
                    text = text + " (";
                    if (hasAlbum) {
                        text += album;
                        if (hasArtist) {
                            text += ", " + artist;
                        }
                        if (hasYear) {
                            text += ", " + year;
                        }
                    } else {
                        if (hasArtist) {
                            text += artist;
                            if (hasYear) {
                                text += ", " + year;
                            }
                        } else if (hasYear) {
                            text += year;
                        }
                    }
                    text += ")";
                }

                // Append URI for shareable items
                if (item.isRemote()) {
                    // Remote items also get their URI after a space.
                    if (text.length() > 0) text += " ";
                    text += item.uri;
                }

                nowPlayingText = text;
            }
        }
        // Wrap a non-empty text with the "listening to" message
        return nowPlayingText.length() > 0 ? getString(R.string.listening_to, nowPlayingText) : nowPlayingText;
    }

    // Handle button clicks
    @Override
    public void onClick(View v) {
        if (v != null) {
            final int id = v.getId();
            if (id == R.id.play) {
                // Start playback for the current playlist
                if (audioService != null) {
                    // Play hands this screen's playlist to the service and starts the local
                    // current row, or row 0 without a playlist, from the beginning of the track.
                    audioService.setPlaylist(playlist);
                    audioService.resumePosition = 0;
                    final Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    intent.putExtra("com.mivorio.dev661033.app997082.extra.TRACK_INDEX", (playlist != null ? playlist.getCurrentIndex() : 0));
                    intent.putExtra("com.mivorio.dev661033.app997082.extra.PLAYER_TYPE", 0);

                    startService(intent);
                    getEventName();
                    getString(R.string.Audio554104_activity_title);
                }
            } else if (id == R.id.pause) {
                // Pause playback
                if (audioService != null) {
                    // Pause and stop go to the service only while it is bound.
                    final Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.stop) {
                // Stop playback
                if (audioService != null) {
                    final Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.prev) {
                // Go to previous track
                if (isPlayingThisPlaylist()) {
                    // When the service is playing this playlist, prev and next are sent to it;
                    // otherwise only the local current row moves, and the list is redrawn to show
                    // it.
                    final Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    playlist.previous();
                    final RecyclerView.Adapter adapter = playlistView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                // Go to next track
                if (isPlayingThisPlaylist()) {
                    Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    playlist.next(Playlist.AdvanceReason.MANUAL);
                    final RecyclerView.Adapter adapter = playlistView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                // Toggle shuffle mode
                Playlist.ShuffleMode shuffle = resolveShuffleMode();
                // The shuffle indicator toggles between SEQUENTIAL and SHUFFLE and shows a toast.
                if (shuffle == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                // Cycle repeat modes
                Playlist.RepeatMode repeat = resolveRepeatMode();
                // The repeat indicator cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, with a
                // toast for each step.
                switch (repeat) {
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
     * Starts the refreshing animation on the menu item if available,
     * otherwise remembers to start it once the menu exists.
     */
    private void startRefreshing() {
        if (refreshItem != null) {
            // Expanding the action view puts the refresh item into its busy state; refreshPending
            // is cleared because the request has been carried out.
            MenuItemCompat.expandActionView(refreshItem);
            refreshPending = false;
        } else {
            refreshPending = true;
        }
    }

    /**
     * Stops the refreshing animation on the menu item if available.
     */
    private void stopRefreshing() {
        if (refreshItem != null) {
            MenuItemCompat.collapseActionView(refreshItem);
        }
        // Cleared even without a menu item, so a queued start is dropped too.
        refreshPending = false;
    }

    // Refresh playback UI elements
    private void refreshPlaybackUi() {
        // Redraws the controls from the service's state; it is called on start, after connecting,
        // after playTrack and on Playing broadcasts. Without a seek bar in the layout it does
        // nothing.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar == null) {
            return;
        }

        // UI is disabled if we have no valid playback state or we don't own the current playlist
        if (audioService == null || !isPlayingThisPlaylist()) {
            // Idle state, used when the service is not bound or plays another playlist: the seek
            // bar is disabled at 0, play shows, both times read 0:00 and the title shows no_track.
            seekBar.setEnabled(false);
            seekBar.setProgress(0);
            setPlayButtonsVisible(false);
            setCurrentTime("0:00");
            setTotalTime("0:00");
            setTrackTitle(getString(R.string.no_track));
            stopTimeBlink();
            final RecyclerView.Adapter adapter = playlistView.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
            return;
        }

        // Valid playback state
        seekBar.setEnabled(true);

        if (audioService.hasCurrentTrack()) {
            // Duration and position are in whatever unit the service gives; -1 from either means
            // unknown and is shown as 0:00.
            seekBar.setMax(audioService.getDuration());
            // The title is reloaded only when the view was dropped or no real title is showing, so
            // a title set by a broadcast is kept.
            if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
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
            final int duration = audioService.getDuration();
            if (duration != -1) {
                setTotalTime(TimeFormatter.format(duration));
            } else {
                setTotalTime("0:00");
            }
            // While playing, progressUpdater is posted on the seek bar to advance it after 1000
            // ms.
            if (audioService.isPlaying()) {
                // Keep updating the position while playing
                seekBar.postDelayed(progressUpdater, 1000);
            }
        } else {
            seekBar.setProgress(0);
        }

        // Setup seek bar listener on the call to refresh the UI
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Only drags by the user act; progress set by code also fires this listener but is
                // ignored.
                if (fromUser && audioService != null) {
                    // Update the current position as we make changes
                    if (isPlayingThisPlaylist()) {
                        audioService.seekTo(progress);
                    }
                    // The time text follows the thumb, and the seek happens only when this
                    // playlist is the one playing.
                    setCurrentTime(TimeFormatter.format(progress));
                }
            }
        });

        // Show pause when playing, play when not
        setPlayButtonsVisible(audioService.isPlaying());
    }

    private void requestPlaylistLoad(long maxAgeMillis) {
        // Asks the manager to load Audio554104_playlist.json, accepting it only if it is newer
        // than maxAgeMillis; the answer is PLAYLIST_LOADED, PLAYLIST_NOT_LOADED or ERROR.
        Intent intent = new Intent("com.mivorio.dev661033.app997082.Audio554104.PlaylistManager.action.LOAD", null, this, Audio554104_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev661033.app997082.PlaylistManager.extra.FILENAME", "Audio554104_playlist.json");
        intent.putExtra("com.mivorio.dev661033.app997082.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    private void requestPlaylistSave() {
        Intent intent = new Intent("com.mivorio.dev661033.app997082.Audio554104.PlaylistManager.action.SAVE", null, this, Audio554104_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev661033.app997082.PlaylistManager.extra.FILENAME", "Audio554104_playlist.json");
        // The playlist to save is handed over through the manager's static slot before the service
        // starts.
        Audio554104_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Show or hide the play/pause controls based on playing state
     *
     * @param isPlaying Whether to show the pause button (playing) instead of play.
     */
    private void setPlayButtonsVisible(boolean isPlaying) {
        // Pause shows only when playing and this playlist is the service's; otherwise play shows.
        // Example: the service is playing another playlist, so a true isPlaying still shows play
        // here.
        boolean visible = (isPlaying && isPlayingThisPlaylist());
        // Look up button references lazily
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (visible) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (visible) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    private void updateShuffleButton(Playlist.ShuffleMode shuffle) {
        final ImageButton button = findViewById(R.id.indicator_shuffle);
        if (button != null) {
            // SHUFFLE keeps the current icon and tints it primaryColor. SEQUENTIAL, and through
            // the default label any other value, sets the shuffle icon with secondaryColor.
            switch (shuffle) {
                case SHUFFLE: {
                    button.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                }
                break;
                default:
                case SEQUENTIAL: {
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                }
                break;
            }
        }
    }

    private void updateRepeatButton(Playlist.RepeatMode repeat) {
        final ImageView imageView = findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            // ONE_TRACK shows the repeat-one icon and ALL_TRACKS the repeat icon, both in
            // primaryColor; OFF and any other value show the repeat icon in secondaryColor.
            switch (repeat) {
                case ONE_TRACK: {
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                }
                break;
                case ALL_TRACKS: {
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                    // This call replaces the filter set on the line above, so primaryColor is the
                    // tint that shows.
                    imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                }
                break;
                default:
                case OFF: {
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                }
                break;
            }
        }
    }

    private void updateModeButtons() {
        // Brings both indicators in line with the resolved modes after a new playlist arrives.
        updateShuffleButton(resolveShuffleMode());
        updateRepeatButton(resolveRepeatMode());
    }

    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            // One Toast is created lazily and its text replaced each time, so quick messages
            // replace each other instead of queueing.
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    private void setTotalTime(String timeString) {
        // The view is looked up lazily and cached; text is dropped while the layout has no such
        // view.
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(timeString);
        }
    }

    private void setCurrentTime(String timeString) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(timeString);
        }
    }

    private void setTrackTitle(String trackTitle) {
        // statusText is set first, so the text is kept for the bundle even when the view is
        // missing.
        this.statusText = trackTitle;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(trackTitle);
        }
    }

    private void stopTimeBlink() {
        // Stopping the blink also makes the time visible again, since a blink can stop while the
        // view is invisible.
        if (blinker != null && currentTimeView != null) {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Checks whether the cached file with the given name exists on disk.
     */
    private boolean isCachedFileAvailable(String fileName) {
        // False when the cache service is not bound or the name is null or empty; otherwise it
        // checks for the file at the path the service gives for that name.
        return cacheService != null && fileName != null && fileName.length() > 0
                && new File(cacheService.getItemPath(fileName)).exists();
    }

    /**
     * Hands the given playlist to the service, keeping the service's current track selected in it.
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Callers assign newPlaylist to the playlist field first, so the isEqualTo check compares
        // the service's playlist with the new one.
        if (audioService != null && newPlaylist != null) {
            final Playlist currentPlaylist = audioService.getPlaylist();
            if (currentPlaylist != null) {
                if (!currentPlaylist.isEqualTo((Object) playlist)) {
                    // A playlist that isSamePlaylist does not match is not handed over. For a
                    // matching one, the service's current track is located: its own index if that
                    // row still holds the service's current item, else by item, else by URI.
                    if (!currentPlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    int currentIndex = currentPlaylist.getCurrentIndex();
                    if (currentIndex == -1 || !AudioItem.same(currentPlaylist.getItem(currentIndex), audioService.getCurrentItem())) {
                        final AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            currentIndex = newPlaylist.indexOf(currentItem);
                            if (currentIndex == -1) {
                                currentIndex = newPlaylist.indexOf(currentItem.uri);
                            }
                        } else {
                            currentIndex = -1;
                        }
                    }
                    // An index of -1 or one out of range leaves the new playlist's current row
                    // unchanged.
                    if (newPlaylist.isValidIndex(currentIndex)) {
                        newPlaylist.setCurrentIndex(currentIndex);
                    }
                }
                // The new playlist takes the service's player state.
                newPlaylist.playerState = audioService.getState();
            }
            // Reached when the service had no playlist, or the two are equal or related; the
            // resume position is reset to 0.
            audioService.setPlaylist(newPlaylist);
            audioService.resumePosition = 0;
        }
    }

    /**
     * Background pass that brings cache flags and states in line with the files on disk and with
     * the service's playback, then redraws the list if anything changed. It reads and writes
     * through its activity field.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio554104 activity;

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            Boolean dirty = (Boolean) result;
            // A cancelled task skips the redraw.
            if (isCancelled()) return;
            if (dirty) {
                if (activity.playlistView != null) {
                    final RecyclerView.Adapter adapter = activity.playlistView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }

        @Override
        protected final Object doInBackground(Object[] params) {
            boolean dirty = false;
            final Playlist pl = activity.playlist;
            // We must have a valid playlist and cache service to do anything
            if (pl != null && activity.cacheService != null) {
                // A cached flag is kept only when caching is enabled and the file exists. A
                // DOWNLOADED item without the flag gets it back when the file is there; otherwise
                // it is reset to NONE.
                final boolean hasCacheLimit = CacheSettings.isCacheEnabled();
                final boolean useQueue = CacheSettings.isAutoDownloadEnabled();
                int i, n;
                if (activity.audioService != null) {
                    final boolean isInPlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    // When the service plays another playlist, a placeholder from
                    // AudioItem.empty() is matched instead of a real current item.
                    final AudioItem currentItem = (isInPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty());
                    // The loop checks isCancelled on each row, so a cancel from onStop ends it
                    // early.
                    for (n = activity.playlist.size(), i = 0; i < n && !isCancelled(); i++) {
                        final AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            final String uri = item.uri;
                            final boolean isCurrent = item.matches(currentItem);
                            if (activity.cacheService.containsItem(uri)) {
                                CacheItem cacheInfo = activity.cacheService.getCacheItem(uri);
                                if (cacheInfo.cached) {
                                    if (!(hasCacheLimit && activity.isCachedFileAvailable(cacheInfo.fileName))) {
                                        activity.cacheService.setItemFlag(uri, false);
                                        dirty = true;
                                    }
                                } else {
                                    if (cacheInfo.state == CacheItem.CacheState.DOWNLOADED) {
                                        if (hasCacheLimit && activity.isCachedFileAvailable(cacheInfo.fileName)) {
                                            activity.cacheService.setItemFlag(uri, true);
                                        } else {
                                            // Reset
                                            activity.cacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                        }
                                        dirty = true;
                                    }
                                }
                                final CacheItem.CacheState state = cacheInfo.state;
                                // Restart queued downloads or stop items that are no longer current
                                if (useQueue && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isRemote() && !item.type.isLiveStream()) {
                                        activity.cacheService.download(item.uri);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) &&
                                        (!isInPlaylist || !isCurrent)) {
                                    // The item is no longer the current track, so mark it stopped
                                    activity.cacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
                                    dirty = true;
                                }
                            }
                            // The current track gets STREAMING, PLAYING or PAUSED from the
                            // service. In any other service state the row is left as it is and not
                            // counted as a change.
                            if (isInPlaylist && isCurrent) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.cacheService.setItemStatus(uri, CacheItem.CacheState.STREAMING);
                                    } else {
                                        activity.cacheService.setItemStatus(uri, CacheItem.CacheState.PLAYING);
                                    }
                                } else if (activity.audioService.isPaused()) {
                                    activity.cacheService.setItemStatus(uri, CacheItem.CacheState.PAUSED);
                                } else {
                                    continue;
                                }
                                dirty = true;
                            }
                        }
                    }
                } else {
                    // Without the service, only the cached flags are reconciled and playback
                    // states are left untouched.
                    for (n = activity.playlist.size(), i = 0; i < n && !isCancelled(); i++) {
                        final AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            final String uri = item.uri;
                            if (activity.cacheService.containsItem(uri)) {
                                final CacheItem cacheInfo = activity.cacheService.getCacheItem(uri);
                                if (cacheInfo.cached) {
                                    if (!(hasCacheLimit && activity.isCachedFileAvailable(cacheInfo.fileName))) {
                                        activity.cacheService.setItemFlag(uri, false);
                                        dirty = true;
                                    }
                                } else {
                                    if (cacheInfo.state == CacheItem.CacheState.DOWNLOADED) {
                                        if (hasCacheLimit && activity.isCachedFileAvailable(cacheInfo.fileName)) {
                                            activity.cacheService.setItemFlag(uri, true);
                                        } else {
                                            // Reset
                                            activity.cacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                        }
                                        dirty = true;
                                    }
                                }
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                final AudioCacheService service = activity.cacheService;
            }
            return dirty;
        }
    }

    /**
     * Receiver for playlist manager broadcasts. Receives broadcasts from Audio554104_PlaylistManager
     * and processes playlist state changes to update the UI and playback accordingly.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Handles the manager's answers: a loaded or expanded playlist replaces the local one,
            // a failed load triggers an expansion, and an expansion error stops the refresh
            // animation.
            String action = intent.getAction();
            if ("com.mivorio.dev661033.app997082.Audio554104.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the playlist is replaced, so it tells whether the service had no
                // playlist or held the old one; only then is the new playlist given to the service
                // below.
                final boolean trackIsPlaying = (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist)));
                // Modes are read before the new playlist takes over, and written onto it, so the
                // manager's copy does not change the user's shuffle and repeat choice.
                final Playlist.RepeatMode repeat = resolveRepeatMode();
                final Playlist.ShuffleMode shuffle = resolveShuffleMode();
                final Playlist pl = Audio554104_PlaylistManager.getCurrentPlaylist();
                if (pl != null) {
                    playlist = pl;
                    playlist.repeatMode = repeat;
                    playlist.shuffleMode = shuffle;
                    // Carries the service's current track and state into the new playlist before
                    // the list is redrawn.
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    updateModeButtons();
                    // A loaded playlist is saved back at once through the manager.
                    requestPlaylistSave();

                    if (trackIsPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.resumePosition = 0;
                    }
                    refreshPlaybackUi();
                    // Paused playback of this playlist makes the time text blink.
                    if (audioService != null && isPlayingThisPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
                        if (blinker != null) {
                            blinker.start();
                        }
                    }
                }
            } else if ("com.mivorio.dev661033.app997082.Audio554104.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // If not loaded, request expansion
                requestPlaylistExpand();
            } else if ("com.mivorio.dev661033.app997082.Audio554104.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same steps as for a loaded playlist, but with no save, since the expansion
                // request asked for one, and no playback UI refresh.
                final boolean trackIsPlaying = (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist)));
                final Playlist.RepeatMode repeat = resolveRepeatMode();
                final Playlist.ShuffleMode shuffle = resolveShuffleMode();
                final Playlist pl = Audio554104_PlaylistManager.getCurrentPlaylist();
                if (pl != null) {
                    playlist = pl;
                    playlist.repeatMode = repeat;
                    playlist.shuffleMode = shuffle;
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    updateModeButtons();

                    if (trackIsPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.resumePosition = 0;
                    }
                }
                // Runs even when the manager returned no playlist.
                stopRefreshing();
            } else if ("com.mivorio.dev661033.app997082.Audio554104.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // Nothing to do
            } else if ("com.mivorio.dev661033.app997082.Audio554104.PlaylistManager.broadcast.ERROR".equals(action)) {
                // Handle errors
                final String status = intent.getStringExtra("com.mivorio.dev661033.app997082.PlaylistManager.extra.STATUS");
                if (status != null) {
                    // The status extra must be a PlaylistStatus name, or valueOf throws.
                    // ERROR_EXPANDING stops the refresh animation and falls through to return; the
                    // other errors are ignored.
                    final PlaylistStatus statusValue = PlaylistStatus.valueOf(status);
                    switch (statusValue) {
                        case ERROR_EXPANDING:
                            stopRefreshing();
                        case ERROR_SAVING:
                            return;
                        case ERROR_LOADING:
                            return;
                        default:
                            return;
                    }
                }
                return;
            }
        }
    }

    /**
     * Receiver for SetRingtoneService broadcasts.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Both results are received and ignored; no toast or update follows.
            String action = intent.getAction();
            if ("com.mivorio.dev661033.app997082.SetRingtoneService.RINGTONE_SET".equals(action)) {
                return;
            } else if ("com.mivorio.dev661033.app997082.SetRingtoneService.ERROR".equals(action)) {
                return;
            }
        }
    }

    /**
     * ServiceConnection for binding to the AudioService.
     * Handles service binding lifecycle and synchronizes playlist state with the service.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // Cast the IBinder to ServiceBinder and get the service reference
            audioService = (AudioService) (((ServiceBinder) service).serviceReference.get());
            // Binding counts as done here; serviceBindRequested stays true until onStop.
            serviceBound = true;
            // First refresh with the service present, so the controls show the real playback
            // state.
            refreshPlaybackUi();

            // If already playing and paused, start UI pulse
            if (audioService != null && isPlayingThisPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
                // Coming back to a screen whose playlist is paused restarts the time blink.
                if (blinker != null) {
                    blinker.start();
                }
            }

            // Synchronize playlist and playback position with service
            if (playlist != null && audioService != null) {
                // An empty service takes this screen's playlist from the start. A service holding
                // the same playlist keeps its own copy, and the screen adopts it so the current
                // track and order match.
                Playlist pl = audioService.getPlaylist();
                if (pl == null || pl.size() == 0) {
                    // If service has no playlist, set it to our playlist and start from the beginning
                    audioService.setPlaylist(playlist);
                    audioService.resumePosition = 0;
                    audioService.setAutoResume(false);
                } else if (playlist.isSamePlaylist(pl)) {
                    // Use the playlist loaded in the service
                    playlist = pl;
                    // Don't override the service's current track
                    audioService.resumePosition = 0;
                    audioService.setAutoResume(false);
                    // Update the adapter with the correct playlist
                    final PlaylistAdapter adapter = (PlaylistAdapter) playlistView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(pl);
                    }
                }

                // Start playback for any queued track
                if (autoPlayIndex >= 0) {
                    // Pending auto-play runs now that the service is here; both requests are used
                    // up.
                    playTrack(autoPlayIndex);
                    autoPlayIndex = -1;
                    autoStartPending = false;
                } else if (autoStartPending) {
                    playTrack(0);
                    autoStartPending = false;
                }
            }

            // Update shuffle and repeat indicators
            updateShuffleButton(resolveShuffleMode());
            // The indicators are drawn after connecting, when the service's modes can serve as a
            // fallback.
            updateRepeatButton(resolveRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // Only the flag is cleared; audioService keeps its last reference.
            serviceBound = false;
        }
    };

    /**
     * ServiceConnection for binding to the AudioCacheService.
     * Sets the current cache file and merges this activity's cache file into it.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className,
                                       android.os.IBinder service) {
            // Cast the IBinder to ServiceBinder and get the service reference
            cacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
            cacheBound = true;
            // The shared cache file is selected before this screen's own cache file is merged into
            // it.
            cacheService.setCurrentCache("audio_cache.dat");
            cacheService.mergeCache("Audio554104_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            cacheBound = false;
            trackInfoLoader = null;
        }
    };

    /**
     * Receiver for audio service broadcasts. Updates the SeekBar and playback UI based on service state.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Broadcasts are dropped unless the service is playing this screen's playlist.
            final boolean isCurrentTrack = isPlayingThisPlaylist();
            if (!isCurrentTrack) {
                // Do not process broadcasts for other playlists
                return;
            }
            if ("com.mivorio.dev661033.app997082.broadcast.STATE_CHANGED".equals(action)) {
                // Update UI based on playback state
                String stateValue = intent.getStringExtra("com.mivorio.dev661033.app997082.extra.STATE");
                intent.getIntExtra("com.mivorio.dev661033.app997082.extra.PLAYER_TYPE", 0);
                // The STATE extra must name a PlaybackState, or valueOf throws.
                final AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateValue);
                switch (state) {
                    // Stopped: the seek bar and time reset, play shows and the blink stops; a real
                    // title is blanked, while the no_track text stays.
                    case Stopped:
                        // Reset UI when stopped
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        setPlayButtonsVisible(false);
                        stopTimeBlink();
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    // Preparing: the title is loaded from the service and pause shows, because
                    // this playlist was already checked to be the service's.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        setPlayButtonsVisible(true);
                        stopTimeBlink();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;
                    // Playing: a full refresh, which also restarts the one-second progress
                    // updates.
                    case Playing:
                        refreshPlaybackUi();
                        setPlayButtonsVisible(true);
                        stopTimeBlink();
                        break;
                    // Paused: play shows and the time text starts blinking.
                    case Paused:
                        setPlayButtonsVisible(false);
                        if (blinker != null) {
                            blinker.start();
                        }
                        break;
                    default:
                        break;
                }
                // Every state change redraws the list so that the row states follow.
                final RecyclerView.Adapter adapter = playlistView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }
            if ("com.mivorio.dev661033.app997082.broadcast.POSITION_CHANGED".equals(action)) {
                // Update SeekBar position based on playback progress
                if (seekBar != null) {
                    // Position updates go straight to the seek bar and time text; nothing happens
                    // while the seek bar is null.
                    int pos = intent.getIntExtra("com.mivorio.dev661033.app997082.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(pos);
                    setCurrentTime(TimeFormatter.format(pos));
                }
                return;
            }
            // Handle Now Playing text changes
            if ("com.mivorio.dev661033.app997082.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlaying = intent.getStringExtra("com.mivorio.dev661033.app997082.extra.NOW_PLAYING_TEXT");
                // Empty text shows no_track; text that arrives while the service is stopped blanks
                // a title that was showing.
                if (nowPlaying == null || nowPlaying.length() == 0) {
                    nowPlaying = getString(R.string.no_track);
                } else {
                    if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped &&
                            statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        nowPlaying = "";
                    }
                }
                setTrackTitle(nowPlaying);
                return;
            }
            if ("com.mivorio.dev661033.app997082.broadcast.TRACK_CHANGED".equals(action)) {
                return;
            }
            if ("com.mivorio.dev661033.app997082.broadcast.ERROR".equals(action)) {
                // Display service errors
                String errorMessage = intent.getStringExtra("com.mivorio.dev661033.app997082.extra.ERROR_MESSAGE");
                // An error message replaces the title.
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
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
     * Reads the current position from the service and updates the seek bar
     * and the current time display.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            // Each run reads the position and posts itself again after 1000 ms while the service
            // plays, so updates stop once playback stops or the seek bar is dropped.
            if (audioService != null) {
                if (seekBar != null) {
                    // Get current playback position from the service
                    int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.format(position));
                    } else {
                        // A position of -1 is passed to setProgress, which clamps it to its
                        // minimum, and the text shows 0:00.
                        seekBar.setProgress(position);
                        setCurrentTime("0:00");
                    }
                    if (audioService.isPlaying()) {
                        // Update after 1 second
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    /**
     * Timer whose task flips the current-time text between visible and invisible on each tick; it
     * is started on pause and stopped through stopTimeBlink.
     */
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                if (blinkOn) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                // The phase flips only while the view exists, so ticks without a view leave it
                // unchanged.
                blinkOn = !blinkOn;
            }
        }
    });
    /**
     * Blink phase; true means the next tick shows the text.
     */
    private boolean blinkOn = false;

}
