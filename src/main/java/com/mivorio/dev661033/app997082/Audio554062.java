/*
 * Shows a list of audio tracks described by parallel resource arrays and plays them through a
 * bound AudioService, with a control bar, a seek bar and per-track context actions. The playlist
 * is either built directly in onCreate or, when expandable, loaded or expanded by
 * Audio554062_PlaylistManager, which returns it through its static current playlist and a local
 * broadcast. onStart binds the service and registers three local receivers, and onStop undoes
 * both, so service-driven UI updates run only between those calls. Shuffle and repeat modes are
 * kept in shared preferences and pushed to both the activity's and the service's playlist.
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
 * The activity itself is handed to the PlaylistAdapter constructor in three argument positions,
 * and the adapter calls back into onItemClick and onCreateItemContextMenu, which is how taps and
 * long presses on rows reach this class.
 */
public class Audio554062 extends MivorioActivity implements View.OnClickListener,
        PlaylistAdapter.ContextMenuListener, PlaylistAdapter.ItemClickListener {
    private static boolean firstLaunch = true;
    /**
     * Static, so every instance of this screen shares one ad configuration; isAdEnabled queries it
     * with the key "none".
     */
    private static MivorioActivity.AdConfig helper = new MivorioActivity.AdConfig();
    /**
     * Resource id for the app name, -1 until onCreate resolves it from AppInfo. Both share actions
     * pass it to AppInfo.getAppName to build the fallback listening_to text when no track text is
     * available.
     */
    int themeId = -1;
    /**
     * Parked ringtone request: requestCode holds the type (1 ringtone, 2 notification sound, 3
     * alarm, matching the context-menu group ids) and requestArg the track position. Both are -1
     * when nothing is parked. They outlive the write-settings screen and the storage permission
     * prompt so onActivityResult or onRequestPermissionsResult can finish the request, and every
     * decline or cancel path resets them to -1.
     */
    private int requestCode = -1;
    private int requestArg = -1;
    /**
     * Background color given by the toolbar, also painted onto the music controls row.
     */
    private int controlsColor;
    /**
     * Text last passed to setTrackTitle. It is saved across recreation, and updateControls and the
     * service receiver compare it with the no_track string to decide whether to replace or blank
     * the title.
     */
    private String statusText;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Read from PodcastPreferences on each onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    private LocalBroadcastManager broadcastManager;
    /**
     * One toast reused by showToast, so a new message replaces the text of the one on screen
     * instead of queuing another toast behind it.
     */
    private Toast toast = null;
    /**
     * Tint for the playback buttons and time texts until applyThemeColors derives one from the
     * toolbar theme; accentColor, used for the shuffle and repeat indicators, starts equal and may
     * become a secondary shade of it.
     */
    private int primaryColor = 0xDFFFFFFF;
    private int accentColor = 0xDFFFFFFF;

    private TextView titleView;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private SeekBar seekBar;
    /**
     * True between onRetainCustomNonConfigurationInstance and the next onPause.
     */
    private boolean retainingInstance = false;

    /**
     * Playlist shown by the adapter. A manager broadcast may replace it, and onServiceConnected
     * may replace it with the service's own instance, after which both sides share one object and
     * therefore one current index.
     */
    private Playlist playlist;
    /**
     * Cleared when the cache service disconnects.
     */
    private PlaylistLoadTask cacheObserver;

    /**
     * Created on the thread that constructs the activity, which is the main thread, so posting to
     * it moves info-task results onto the UI thread before they touch dialogs.
     */
    private final Handler handler = new Handler();
    /**
     * Contents of the track-info dialog (id 2). They are filled by onTrackInfoLoaded or by the
     * file and asset callback, read by onPrepareDialog, and written to and restored from the saved
     * state so the dialog shows the same text after recreation; trackInfoScrollY restores its
     * scroll offset.
     */
    boolean showingTrackInfo = false;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    int trackInfoScrollY;
    /**
     * Info task in flight, kept so cancelling the progress dialog or destroying the activity can
     * cancel it.
     */
    TrackInfoTask runningTask;
    /**
     * Track whose info is being fetched. A value restored from saved state marks a fetch that was
     * under way when the activity was recreated, which onCreate counts as active work.
     */
    AudioItem pendingItem;
    /**
     * Stream URL whose metadata request last failed with code -3 or -1. isNewHtml returns false
     * for that URL, so asking for its info again shows empty stream details rather than repeating
     * the request.
     */
    volatile String lastHtml;
    /**
     * Root of the track-info dialog layout, inflated in onCreateDialog and searched by
     * onPrepareDialog and onSaveInstanceState.
     */
    private View trackInfoView;
    protected LinearLayoutManager layoutManager;
    protected RecyclerView recyclerView;

    /**
     * Refresh menu item, non-null only while the options menu exists and refreshNeeded is true;
     * expanding its action view is how refresh progress is shown.
     */
    private MenuItem refreshItem;

    /**
     * Set when showRefreshItem runs before the menu exists; onCreateOptionsMenu sees it and
     * expands the refresh item once it has been found.
     */
    private boolean progressWhenReady = false;
    /**
     * Whether the options menu keeps its refresh item; set for expandable playlists and saved
     * across recreation.
     */
    private boolean refreshNeeded = false;

    /**
     * Whether the track list is produced by the playlist manager rather than built locally; it
     * chooses onCreate's path and gates the reload in onRestart and the save in onStop.
     */
    private boolean playlistExpandable = false;

    /**
     * Switches for the per-track context-menu entries; with these values only the share entry is
     * added. shareMenuEnabled separately controls the share item of the options menu.
     */
    private boolean ringtoneEnabled = false;
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;
    private boolean shareEnabled = true;
    private boolean shareMenuEnabled = true;

    /**
     * serviceBinding is true from bindService until onStop, serviceBound from onServiceConnected
     * until onStop or a disconnect. Checking both stops onStart from binding twice while a
     * connection is still pending, and lets onStop unbind a bind that has not connected yet.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    private AudioService audioService;
    private AudioCacheService audioCacheService;
    private boolean cacheBound;

    /**
     * Visibility the next blink tick applies to the current-time text; flipped on each tick.
     */
    private boolean blinkVisible = false;

    private CacheSyncTask cacheTask;
    /**
     * Track index from the AutoPlayTrack intent extra, -1 when absent. It is acted on once, when
     * both the playlist and the service are available, by setupAdapter or onServiceConnected, and
     * then reset to -1. autoPlayPending asks for track 0 in the same way and is cleared in
     * onCreate.
     */
    private int autoPlayTrack = -1;
    private boolean autoPlayPending = false;

    /**
     * Each receiver is non-null exactly while it is registered with the local broadcast manager,
     * between onStart and onStop.
     */
    private SetRingtoneReceiver ringtoneReceiver;
    private AudioServiceReceiver audioReceiver;
    private PlaylistManagerReceiver playlistReceiver;

    private int displayRotation = -1; // set to the actual value in onCreate

    @Override
    protected final boolean isAdEnabled() {
        return helper.isEnabled(this, "none");
    }

    @Override
    public final String[] getActivityClasses() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected final String getActivityType() {
        return "Audio";
    }

    @Override
    protected final String getActivityTitle() {
        return getString(R.string.Audio554062_activity_title);
    }

    @Override
    protected final void setContentLayout() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Builds the screen in a fixed order: controls and click wiring, the list, restored state, the
     * playlist, then ad, rotation and colors. Restored values must be read before the playlist
     * branch because showingTrackInfo, pendingItem and playlistExpandable steer which path it
     * takes.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        // Set the action bar title
        setActivityTitle(R.string.Audio554062_activity_title);

        // The controls sit in a ViewStub; setInflatedId(View.NO_ID) lets the inflated root keep
        // the id from its own layout. When there is no stub nothing is inflated here, and the
        // buttons below are looked up in whatever layout is present.
        ViewStub stub = findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);
            View controls = stub.inflate();
            if (controls == null) {
                stub.setVisibility(View.GONE);
            }
        }
        // Each button lookup tolerates a missing view, so a layout lacking some controls still
        // works; every button that is found routes its clicks to onClick.
        if (playButton == null) {
            playButton = findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        ImageButton prevBtn = findViewById(R.id.prev);
        if (prevBtn != null) {
            prevBtn.setOnClickListener(this);
        }
        ImageButton nextBtn = findViewById(R.id.next);
        if (nextBtn != null) {
            nextBtn.setOnClickListener(this);
        }
        ImageButton playlistBtn = findViewById(R.id.indicator_shuffle);
        if (playlistBtn != null) {
            playlistBtn.setOnClickListener(this);
        }
        ImageButton repeatBtn = findViewById(R.id.indicator_repeat);
        if (repeatBtn != null) {
            repeatBtn.setOnClickListener(this);
        }

        // The list view is required: it is used without a null check here and in several later
        // methods. Fixed size tells RecyclerView that adapter content changes do not change its
        // own size.
        recyclerView = findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Resolved only once per instance.
        if (themeId == -1) {
            themeId = AppInfo.getAppNameResId(this);
        }

        // True when a track-info fetch was interrupted by recreation; like an open info dialog, it
        // makes the saved-playlist load below use a maximum age of 0.
        boolean taskActive = false;
        // Reads back the keys written by onSaveInstanceState; a missing key reads as false, null
        // or 0, the last stated explicitly for the scroll offset.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null) {
                taskActive = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // A saved title is shown at once, before the service has connected.
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        if (intent != null) {
            // -1 when the extra is absent, which means no autoplay.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        autoPlayPending = false;

        // While the manager is idle the playlist source is decided now; while it is loading or
        // expanding, its pending broadcast will deliver the playlist, so only the flags are set
        // and refresh progress is requested.
        if (!Audio554062_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio554062_track_types, R.array.Audio554062_track_files);
            if (playlistExpandable) {
                refreshNeeded = true;

                // A saved playlist up to a day old is reused unless track info is being shown or fetched.
                boolean refreshPending = !showingTrackInfo && !taskActive;
                // 60 * 60 * 24 * 1000L is 86,400,000 milliseconds, one day; the value becomes 0
                // when the info dialog is showing or a fetch is being resumed.
                long maxAgeMillis = refreshPending ? (60 * 60 * 24 * 1000L) : 0L;
                loadPlaylist(maxAgeMillis);
            } else {
                // A non-expandable list is built synchronously from four parallel arrays of files,
                // titles, descriptions and types, under the same folder and class-name id that
                // expandPlaylist uses; shuffle and repeat come from getShuffleMode and
                // getRepeatMode, which read the saved preferences.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.folder = "Audio554062/playlist_11";
                Playlist.PlaylistBuilder resourceBuilder = builder.addTracks(this, R.array.Audio554062_track_files,
                        R.array.Audio554062_track_titles,
                        R.array.Audio554062_track_descriptions,
                        R.array.Audio554062_track_types);
                resourceBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
                resourceBuilder.shuffleMode = getShuffleMode();
                resourceBuilder.repeatMode = getRepeatMode();
                resourceBuilder.id = getClass().getName();
                playlist = resourceBuilder.build();

                // The service may not be bound yet, in which case setupAdapter skips autoplay and
                // onServiceConnected repeats that step later.
                setupAdapter();
            }
        } else {
            // Only a fresh start computes the flags here; after recreation the restored values
            // stand.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio554062_track_types, R.array.Audio554062_track_files);
                refreshNeeded = playlistExpandable;
            }

            // The menu does not exist yet, so showRefreshItem only records progressWhenReady for
            // onCreateOptionsMenu to apply.
            if (Audio554062_PlaylistManager.isExpanding(this)) {
                showRefreshItem();
            }
        }

        // Makes the hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout layout = findViewById(R.id.contentAdLayout);
        AdHelper.loadAd(this, layout);

        // Remember the display rotation
        WindowManager windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }
        // -1 asks applyThemeColors to derive the tint from the toolbar theme.
        applyThemeColors(-1);
    }

    /**
     * A foreground of -1 means derive the color from the toolbar theme; since -1 is also the int
     * value of opaque white (0xFFFFFFFF), that color takes the theme path too. When the theme
     * attribute resolves to 0, primaryColor keeps its previous value.
     */
    private void applyThemeColors(int foreground) {
        // Without an explicit color, derive one from the toolbar theme.
        if (foreground == -1) {
            int toolbarThemeId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (toolbarThemeId != 0) {
                primaryColor = ThemeUtils.getControlColor(ThemeUtils.getTextColor(this, toolbarThemeId));
            }
        } else {
            primaryColor = foreground;
        }

        // The accent starts as the primary color and becomes a secondary shade, derived from the
        // toolbar text color and the primary one, when the theme attribute resolves.
        accentColor = primaryColor;
        int accentThemeId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (accentThemeId != 0) {
            accentColor = ThemeUtils.getSecondaryColor(ThemeUtils.getTextColor(this, accentThemeId), primaryColor);
        }

        // Playback buttons and time texts take the primary color, the shuffle and repeat
        // indicators the accent; updateRepeatIcon and updateShuffleIcon later recolor the
        // indicators by mode.
        ImageView img = findViewById(R.id.play);
        if (img != null) {
            img.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        img = findViewById(R.id.pause);
        if (img != null) {
            img.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        TextView txt = findViewById(R.id.track_title);
        if (txt != null) {
            txt.setTextColor(primaryColor);
        }
        txt = findViewById(R.id.time_current);
        if (txt != null) {
            txt.setTextColor(primaryColor);
        }
        img = findViewById(R.id.prev);
        if (img != null) {
            img.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        img = findViewById(R.id.next);
        if (img != null) {
            img.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        img = findViewById(R.id.indicator_shuffle);
        if (img != null) {
            img.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        img = findViewById(R.id.indicator_repeat);
        if (img != null) {
            img.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        txt = findViewById(R.id.time_total);
        if (txt != null) {
            txt.setTextColor(primaryColor);
        }
    }

    /**
     * A background of -1 leaves the controls row unchanged; the foreground goes to
     * applyThemeColors, where -1 again means derive from the theme.
     */
    @Override
    protected final void onToolbarColorsChanged(int background, int foreground) {
        if (background != -1) {
            controlsColor = background;
            LinearLayout controls = findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(controlsColor);
            }
        }
        applyThemeColors(foreground);
    }

    /**
     * Returns "audio_event", the lowercase of "Audio" + "_event".
     */
    private static String getEventName() {
        String eventName = "Audio" + "_event";
        return eventName.toLowerCase();
    }

    /**
     * Binds the service, registers each local receiver once, then updates the controls. That
     * update usually runs before the service has connected, so it shows the stopped state until
     * onServiceConnected refreshes the controls.
     */
    @Override
    public void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        // serviceBinding is set before bindService so a second onStart while the connection is
        // pending does not bind again.
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            Intent intent = new Intent("com.mivorio.dev661033.app997082.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.mivorio.dev661033.app997082.extra.PLAYER_TYPE", 0);
            bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
        }

        if (audioReceiver == null) {
            // These actions come from the playback service through the local broadcast manager,
            // which delivers only within this process; AudioServiceReceiver reacts to them.
            IntentFilter filter = new IntentFilter("com.mivorio.dev661033.app997082.broadcast.STATE_CHANGED");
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
            // Outcome broadcasts of SetRingtoneService, which setAsRingtone starts.
            IntentFilter filter = new IntentFilter("com.mivorio.dev661033.app997082.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev661033.app997082.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }
        if (playlistReceiver == null) {
            // Results of the load, save and expand requests sent to Audio554062_PlaylistManager;
            // PlaylistManagerReceiver swaps in the new playlist.
            IntentFilter filter = new IntentFilter("com.mivorio.dev661033.app997082.Audio554062.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev661033.app997082.Audio554062.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev661033.app997082.Audio554062.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev661033.app997082.Audio554062.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev661033.app997082.Audio554062.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }
        updateControls();
    }

    /**
     * On return from the background, an expandable list is refreshed according to the manager's
     * last status: EXPANDED runs the expansion again, SAVED reloads the saved file with a maximum
     * age of 60 * 60 * 24 * 1000 = 86,400,000 ms. That product is computed in int and stays below
     * Integer.MAX_VALUE (2,147,483,647) before widening to long.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdHelper.refresh();

            PlaylistStatus savedFlag = Audio554062_PlaylistManager.getStatus(this);
            if (savedFlag == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (savedFlag == PlaylistStatus.SAVED) {
                loadPlaylist(60 * 60 * 24 * 1000);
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
     * Stores the list scroll position and player state each time the screen leaves the foreground,
     * so restoreListPosition can return to the same row.
     */
    @Override
    public void onPause() {
        super.onPause();
        saveListPosition();
        retainingInstance = false;
    }

    @Override
    public final void reloadAds() {
        super.reloadAds();
        // Refresh the content ad
        LinearLayout layout = findViewById(R.id.contentAdLayout);
        AdHelper.loadAd(this, layout);
    }

    /**
     * Undoes onStart. An expandable playlist is saved unless the manager is already saving or
     * expanding, as an expansion saves its own result. unbindService does not trigger
     * onServiceDisconnected, so both service flags are reset here, letting the next onStart bind
     * again; nulling the receivers lets onStart register them anew.
     */
    @Override
    public void onStop() {
        super.onStop();

        if (playlistExpandable && !Audio554062_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        if (serviceBound || serviceBinding) {
            unbindService(serviceConnection);
            serviceBound = false;
            serviceBinding = false;
        }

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

        // The title view and seek bar are looked up again on next use; the blink timer stops with
        // the time text left visible, and refresh progress is collapsed.
        titleView = null;
        seekBar = null;
        resetBlink();
        hideRefreshItem();
    }

    /**
     * Cancels an unfinished info fetch before the activity goes away. Any onSaveInstanceState call
     * has already happened by now, so a saved pendingItem still reaches the next instance.
     */
    @Override
    public void onDestroy() {
        if (runningTask != null) {
            runningTask.cancel(true);
            runningTask = null;
        }
        pendingItem = null;

        audioService = null;
        super.onDestroy();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Writes the keys onCreate reads. The info dialog's scroll offset is taken from its scroll
     * view only while the dialog is showing; otherwise the key is not written and restores as 0.
     */
    @Override
    public void onSaveInstanceState(Bundle state) {
        super.onSaveInstanceState(state);

        if (pendingItem != null) {
            state.putParcelable("GettingTrackInfo", pendingItem);
        }

        state.putString("LastBad7Html", lastHtml);

        state.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            final View v = trackInfoView.findViewById(R.id.scrollview);
            if (v != null) {
                trackInfoScrollY = v.getScrollY();
                state.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        state.putString("TrackInfoTitle", trackInfoTitle);
        state.putString("TrackInfoAlbum", trackInfoAlbum);
        state.putString("TrackInfoArtist", trackInfoArtist);
        state.putString("TrackInfoYear", trackInfoYear);
        state.putString("TrackInfoShoutcast", trackInfoShoutcast);
        state.putString("TrackInfoDescription", trackInfoDescription);

        state.putBoolean("StartProgressWhenActionReady", progressWhenReady);
        state.putBoolean("NeedRefreshAction", refreshNeeded);
        state.putBoolean("PlaylistIsExpandable", playlistExpandable);

        state.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle state) {
        super.onRestoreInstanceState(state);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Asks the playlist manager to build the full list from the four resource arrays. The
     * manager's current playlist is first set to an empty one carrying the folder, source, modes
     * and class-name id. SAVE_AFTER_EXPANDING makes the manager write the result to
     * Audio554062_playlist.json, and completion arrives as PLAYLIST_EXPANDED or ERROR, until which
     * refresh progress shows.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.mivorio.dev661033.app997082.Audio554062.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio554062_PlaylistManager.class);

        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.folder = "Audio554062/playlist_11";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.id = this.getClass().getName();
        Audio554062_PlaylistManager.setCurrentPlaylist(builder.build());

        intent.putExtra("com.mivorio.dev661033.app997082.PlaylistManager.extra.FILES_RES_ID", R.array.Audio554062_track_files);
        intent.putExtra("com.mivorio.dev661033.app997082.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio554062_track_titles);
        intent.putExtra("com.mivorio.dev661033.app997082.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio554062_track_descriptions);
        intent.putExtra("com.mivorio.dev661033.app997082.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio554062_track_types);

        intent.putExtra("com.mivorio.dev661033.app997082.PlaylistManager.extra.FILENAME", "Audio554062_playlist.json");
        intent.putExtra("com.mivorio.dev661033.app997082.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);

        showRefreshItem();
    }

    /**
     * Attaches the playlist to the list, creating the adapter the first time and swapping its
     * playlist later, then restores the scroll position. Autoplay needs both a playlist and the
     * service. A requested track starts only when the service is stopped, or paused on another
     * playlist: AutoPlayTrack 3 with a stopped service plays track 3, while a service paused on
     * this playlist keeps its track. The request is cleared either way, so it runs once.
     */
    private void setupAdapter() {
        if (recyclerView == null) {
            return;
        }

        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio554062));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        restoreListPosition();

        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean isSamePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                boolean isStopped = audioService.isStopped();
                if (isStopped || (audioService.isPaused() && !isSamePlaylist)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else {
                if (!autoPlayPending) {
                    return;
                }
                boolean isSamePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                boolean isStopped = audioService.isStopped();
                if (isStopped || (audioService.isPaused() && !isSamePlaylist)) {
                    playTrack(0);
                }
            }
            autoPlayPending = false;
        }
    }

    /**
     * Negative positions, such as RecyclerView.NO_POSITION (-1), are ignored.
     */
    @Override
    public final void onItemClick(final int position) {
        if (position < 0) {
            return;
        }
        playTrack(position);
        getEventName();
        getString(R.string.Audio554062_activity_title);
    }

    /**
     * Each entry's group id names the action and its item id carries the track position, which
     * onContextItemSelected decodes: group 6 info, 1 ringtone, 2 notification sound, 3 alarm, 4
     * share. Nothing is added for an index the playlist rejects, and the ringtone entry also needs
     * a device with telephony.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneEnabled && isPhone()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Decodes the group id as the action and the item id as the track position. Groups handled
     * here return true even when their feature switch is off; unknown groups and item id -1 go to
     * the base class.
     */
    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        int position = menuItem.getItemId();
        if (position == -1) {
            return super.onContextItemSelected(menuItem);
        }

        int groupId = menuItem.getGroupId();
        // Info is fetched by showing progress dialog 3, whose onPrepareDialog starts the task for
        // pendingItem.
        if (groupId == 6) {
            if (playlist != null) {
                AudioItem item = playlist.getItem(position);
                if (item != null) {
                    pendingItem = item;
                    showDialog(3);
                }
            }
            return true;
        }

        switch (groupId) {
            // For groups 1 to 3 the group id doubles as the request type, so requestRingtone and
            // both permission callbacks can map 1, 2 and 3 to the ringtone, notification and alarm
            // types. Without write-settings access the request is parked and the user is sent to
            // grant that first.
            case 1:
                if (ringtoneEnabled) {
                    if (canWriteSettings()) {
                        requestRingtone(1, position);
                    } else {
                        requestWriteSettings(1, position);
                    }
                }
                break;
            case 2:
                if (notificationEnabled) {
                    if (canWriteSettings()) {
                        requestRingtone(2, position);
                    } else {
                        requestWriteSettings(2, position);
                    }
                }
                break;
            case 3:
                if (alarmEnabled) {
                    if (canWriteSettings()) {
                        requestRingtone(3, position);
                    } else {
                        requestWriteSettings(3, position);
                    }
                }
                break;
            // Shares text from getNowPlayingText, or the listening_to text with the app name when
            // that is empty; a missing playlist or item only shows a toast.
            case 4:
                if (shareEnabled) {
                    Intent sendIntent = null;
                    if (playlist != null) {
                        AudioItem item = playlist.getItem(position);
                        if (item != null) {
                            String text = getNowPlayingText(item);
                            if (text.length() == 0) {
                                text = getString(R.string.listening_to, AppInfo.getAppName(this, themeId));
                            }
                            sendIntent = new Intent(Intent.ACTION_SEND);
                            sendIntent.setType("text/plain");
                            sendIntent.putExtra(Intent.EXTRA_TEXT, text);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (sendIntent != null) {
                        startActivity(sendIntent);
                    }
                }
                break;
            case 11:
                // Download the track and play it once it is cached.
                if (playlist != null) {
                    AudioItem item = playlist.getItem(position);
                    if (item != null && item.isRemote() && !item.type.isLiveStream()) {
                        // Only remote items that are not live streams get here. Two pending
                        // intents are built, one reloading the saved playlist file and one playing
                        // this track index in AudioService; each gets its own request code from
                        // IdGenerator because PendingIntents whose intents differ only in extras
                        // would otherwise match one another.
                        int playRequestCode = IdGenerator.next();
                        String title = item.title;
                        Intent playIntent = new Intent("com.mivorio.dev661033.app997082.audio.action.PLAY", null, this, AudioService.class);
                        playIntent.putExtra("com.mivorio.dev661033.app997082.extra.TRACK_INDEX", position);
                        playIntent.putExtra("com.mivorio.dev661033.app997082.extra.PLAYER_TYPE", 0);
                        if (playlist != null) {
                            playIntent.putExtra("com.mivorio.dev661033.app997082.extra.PLAYLIST_ID", playlist.id);
                        }
                        playIntent.putExtra("com.mivorio.dev661033.app997082.extra.PLAYLIST_MANAGER_PREFIX", Audio554062_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty()) {
                            playIntent.putExtra("com.mivorio.dev661033.app997082.extra.TITLE", title);
                        }
                        Intent loadIntent = Audio554062_PlaylistManager.createLoadIntent(this, "Audio554062_playlist.json");
                        playIntent.putExtra("com.mivorio.dev661033.app997082.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                        PendingIntent autoplayIntent = PendingIntent.getService(this, playRequestCode, playIntent, 0);
                        if (autoplayIntent != null) {
                            // A bound cache service is called directly; otherwise the same request
                            // goes to AudioCacheService as a DOWNLOAD intent built on the
                            // application context.
                            if (audioCacheService != null) {
                                audioCacheService.startDownload(item.uri, false, true, autoplayIntent);
                            } else {
                                Intent downloadIntent = new Intent("com.mivorio.dev661033.app997082.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.mivorio.dev661033.app997082.extra.FROM_URI", item.uri);
                                downloadIntent.putExtra("com.mivorio.dev661033.app997082.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("com.mivorio.dev661033.app997082.extra.AUTOPLAY_INTENT", autoplayIntent);
                                startService(downloadIntent);
                            }
                            getEventName();
                            getString(R.string.Audio554062_activity_title);
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            // Same remote, non-live rule as group 11, but the download does not start playback.
            case 12:
                if (playlist != null) {
                    AudioItem item = playlist.getItem(position);
                    if (item != null && item.isRemote() && !item.type.isLiveStream()) {
                        if (audioCacheService != null) {
                            audioCacheService.download(item.uri);
                        } else {
                            Intent downloadIntent = new Intent("com.mivorio.dev661033.app997082.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.mivorio.dev661033.app997082.extra.FROM_URI", item.uri);
                            downloadIntent.putExtra("com.mivorio.dev661033.app997082.extra.AUTOPLAY", false);
                            startService(downloadIntent);
                        }
                    }
                }
                break;
            // Cancelling needs the bound cache service; without it nothing happens.
            case 13:
                if (playlist != null && audioCacheService != null) {
                    AudioItem item = playlist.getItem(position);
                    if (item != null) {
                        audioCacheService.cancelDownload(item.uri);
                    }
                }
                break;
            case 14:
            case 15:
                playTrack(position);
                getEventName();
                getString(R.string.Audio554062_activity_title);
                break;
            // Pause (16) and stop (17) act only when the service holds this playlist and the
            // position is its current track, so choosing them from another row's menu does
            // nothing.
            case 16:
                if (audioService != null && playlist != null
                        && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                    audioService.resumePosition = 0;
                    audioService.setAutoResume(false);
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
                break;
            case 17:
                if (audioService != null && playlist != null
                        && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                    audioService.resumePosition = 0;
                    audioService.setAutoResume(false);
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                break;
            // For the service's current track the player seeks to 0 and the cached progress is
            // zeroed; for any other track only the cached progress is zeroed, which needs the
            // cache service. The list is redrawn when either happened.
            case 18:
                // Rewind the track to its beginning.
                if (audioService != null && playlist != null) {
                    boolean changed = false;
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                        audioService.resumePosition = 0;
                        audioService.setAutoResume(false);
                        audioService.seekTo(0);
                        if (audioCacheService != null) {
                            audioCacheService.setItemProgress(playlist.getUri(position), 0);
                        }
                        changed = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setItemProgress(playlist.getUri(position), 0);
                        changed = true;
                    }
                    if (changed) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            // Deletes the item's cached file, through a bound cache service or with a DELETE
            // intent otherwise.
            case 19:
                if (playlist != null) {
                    AudioItem item = playlist.getItem(position);
                    if (item != null) {
                        if (audioCacheService != null) {
                            audioCacheService.deleteCacheFile(item.uri);
                        } else {
                            Intent deleteIntent = new Intent("com.mivorio.dev661033.app997082.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            deleteIntent.putExtra("com.mivorio.dev661033.app997082.extra.FROM_URI", item.uri);
                            startService(deleteIntent);
                        }
                    }
                }
                break;
            default:
                return super.onContextItemSelected(menuItem);
        }
        return true;
    }

    @SuppressWarnings("BooleanMethodIsAlwaysInverted")
    private boolean isPlayingThisPlaylist() {
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * The manager answers with PLAYLIST_LOADED, or with PLAYLIST_NOT_LOADED, which makes the
     * receiver start an expansion instead.
     */
    private void loadPlaylist(long maxAge) {
        Intent intent = new Intent("com.mivorio.dev661033.app997082.Audio554062.PlaylistManager.action.LOAD", null, this, Audio554062_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev661033.app997082.PlaylistManager.extra.FILENAME", "Audio554062_playlist.json");
        intent.putExtra("com.mivorio.dev661033.app997082.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    /**
     * The playlist travels through the manager's static current playlist, so it is set before the
     * SAVE intent is sent.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.mivorio.dev661033.app997082.Audio554062.PlaylistManager.action.SAVE", null, this, Audio554062_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev661033.app997082.PlaylistManager.extra.FILENAME", "Audio554062_playlist.json");
        Audio554062_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Posted on the seek bar so it runs on the UI thread. Each run shows the service position and
     * posts itself again 1000 ms later while the service reports playing; once playback stops, the
     * chain ends until updateControls posts it again. A position of -1 shows 0:00.
     */
    private final Runnable progressUpdater = new Runnable() {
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
     * Exactly one of play and pause is visible: pause only when playback is active and the service
     * holds this playlist, so playback started from another screen shows play here.
     */
    private void setPlayingState(boolean isPlaying) {
        boolean showPause = isPlaying && isPlayingThisPlaylist();

        if (playButton == null) {
            playButton = findViewById(R.id.play);
        }
        if (playButton != null) {
            if (showPause) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (showPause) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * The seek bar is looked up on every call because onStop clears it. Without the service, or
     * with another playlist in it, everything resets to zero and the no_track title. Otherwise the
     * seek range is the track duration, the title is replaced only when unset or still the
     * no_track placeholder, and the progress chain starts if playing. User drags seek the service
     * only while it holds this playlist, though the time text follows the drag either way.
     */
    private void updateControls() {
        seekBar = findViewById(R.id.seekbar);
        if (seekBar == null) return;

        if (audioService == null || !isPlayingThisPlaylist()) {
            seekBar.setEnabled(false);
            seekBar.setProgress(0);
            setPlayingState(false);
            setCurrentTime("0:00");
            setTotalTime("0:00");
            setTrackTitle(getString(R.string.no_track));
            resetBlink();
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
            return;
        }

        seekBar.setEnabled(true);

        if (audioService.hasCurrentTrack()) {
            seekBar.setMax(audioService.getDuration());

            if (titleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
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

            if (audioService.isPlaying()) {
                // Starts the once-a-second progress chain.
                seekBar.postDelayed(progressUpdater, 1000);
            }
        } else {
            seekBar.setProgress(0);
        }
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromTouch) {
                if (fromTouch && audioService != null) {
                    if (isPlayingThisPlaylist()) {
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

        setPlayingState(audioService.isPlaying());
    }

    /**
     * The binder is a ServiceBinder holding a reference to the service; the reference may yield
     * null, which the later checks allow. After the controls update, a paused service holding this
     * playlist starts the blink.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder binder) {
            ServiceBinder extendedBinder = (ServiceBinder) binder;
            audioService = (AudioService) extendedBinder.serviceReference.get();
            serviceBound = true;

            updateControls();
            if (audioService != null && isPlayingThisPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
                if (blinkTimer != null) {
                    blinkTimer.start();
                }
            }

            // A non-empty service playlist that matches ours is adopted below; an empty or missing
            // one is replaced by ours; one from another playlist is left alone. Autoplay then
            // follows the same rules as setupAdapter, and the icons are redrawn from the saved
            // modes.
            if (playlist != null && audioService != null) {
                Playlist serviceList = audioService.getPlaylist();
                if (serviceList != null && serviceList.size() != 0) {
                    if (playlist.isSamePlaylist(serviceList)) {
                        // The service already holds this playlist; use its instance.
                        playlist = serviceList;
                        audioService.resumePosition = 0;
                        audioService.setAutoResume(false);

                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(serviceList);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.resumePosition = 0;
                    audioService.setAutoResume(false);
                }

                if (autoPlayTrack >= 0) {
                    boolean isSamePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                    if (audioService.isStopped() || (audioService.isPaused() && !isSamePlaylist)) {
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }

            updateShuffleIcon(getShuffleMode());
            updateRepeatIcon(getRepeatMode());
        }

        // Called when the service process is lost, not on unbindService; audioService is left as
        // it is.
        @Override
        public final void onServiceDisconnected(ComponentName name) {
            serviceBound = false;
        }
    };

    /**
     * On connection it makes audio_cache.dat the current cache and calls mergeCache with this
     * screen's cache file; a disconnect clears cacheBound and cacheObserver.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder binder) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
            cacheBound = true;
            audioCacheService.setCurrentCache("audio_cache.dat");
            audioCacheService.mergeCache("Audio554062_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            cacheObserver = null;
        }
    };

    /**
     * Each tick flips the current-time text between visible and invisible, which blinks it while
     * playback is paused. It does nothing until setCurrentTime has found the text view.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            if (currentTimeView != null) {
                if (blinkVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Stops blinking and leaves the time text visible; does nothing while the view is still
     * unknown.
     */
    private void resetBlink() {
        if (blinkTimer != null && currentTimeView != null) {
            blinkTimer.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Play hands this playlist to the service and starts its current index. Previous and next go
     * through the service when it holds this playlist; otherwise they only move the playlist's
     * selection and redraw the list, without starting playback.
     */
    @Override
    public final void onClick(View source) {
        if (source == null) {
            return;
        }

        int id = source.getId();

        if (id == R.id.play) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.resumePosition = 0;
                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                // Without a playlist the track index defaults to 0.
                intent.putExtra("com.mivorio.dev661033.app997082.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                intent.putExtra("com.mivorio.dev661033.app997082.extra.PLAYER_TYPE", 0);
                startService(intent);
                getEventName();
                getString(R.string.Audio554062_activity_title);
            }
        } else if (id == R.id.pause) {
            if (audioService != null) {
                startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
            }
        } else if (id == R.id.stop) {
            if (audioService != null) {
                startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
            }
        } else if (id == R.id.prev) {
            if (isPlayingThisPlaylist()) {
                startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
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
            if (isPlayingThisPlaylist()) {
                startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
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
            // Shuffle toggles between SEQUENTIAL and SHUFFLE; repeat cycles OFF, ONE_TRACK,
            // ALL_TRACKS and back to OFF. Both pass a message, so a toast confirms the new mode.
            if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            } else {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        } else if (id == R.id.indicator_repeat) {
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
            }
        }
    }

    /**
     * Records the text even when no title view exists yet, so it can still be saved and compared
     * later.
     */
    private void setTrackTitle(String value) {
        statusText = value;
        if (titleView == null) {
            titleView = findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(value);
        }
    }

    private void setCurrentTime(String value) {
        if (currentTimeView == null) {
            currentTimeView = findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(value);
        }
    }

    private void setTotalTime(String value) {
        if (totalTimeView == null) {
            totalTimeView = findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(value);
        }
    }

    /**
     * Null or empty messages are ignored.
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
     * ONE_TRACK gets its own drawable; ONE_TRACK and ALL_TRACKS end up tinted with the primary
     * color and OFF with the accent, so the tint tells an active mode from off.
     */
    private void updateRepeatIcon(Playlist.RepeatMode mode) {
        ImageView indicatorRepeat = findViewById(R.id.indicator_repeat);
        if (indicatorRepeat != null) {
            switch (mode) {
                case OFF:
                    indicatorRepeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicatorRepeat.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    indicatorRepeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    indicatorRepeat.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    indicatorRepeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicatorRepeat.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                    indicatorRepeat.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    indicatorRepeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicatorRepeat.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * SHUFFLE keeps whichever drawable is present and only switches to the primary tint;
     * SEQUENTIAL and any other value reset the drawable and use the accent.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode mode) {
        ImageButton indicatorShuffle = findViewById(R.id.indicator_shuffle);
        if (indicatorShuffle != null) {
            switch (mode) {
                case SEQUENTIAL:
                    indicatorShuffle.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    indicatorShuffle.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    indicatorShuffle.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    indicatorShuffle.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    indicatorShuffle.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * If the menu exists, the refresh item's action view is expanded now; otherwise the request is
     * remembered for onCreateOptionsMenu.
     */
    private void showRefreshItem() {
        if (refreshItem != null) {
            MenuItemCompat.expandActionView(refreshItem);
            progressWhenReady = false;
        } else {
            progressWhenReady = true;
        }
    }

    /**
     * Collapses the item if present and drops any remembered request.
     */
    private void hideRefreshItem() {
        if (refreshItem != null) {
            MenuItemCompat.collapseActionView(refreshItem);
        }
        progressWhenReady = false;
    }

    /**
     * The share item is shown in the bar when room allows, or removed. The refresh item stays only
     * when refreshNeeded; keeping a reference to it lets showRefreshItem expand it later, and a
     * request made before the menu existed is applied now.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shareMenuEnabled) {
            MenuItem share = menu.findItem(R.id.share);
            if (share != null) {
                share.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
                if (share != null) {
                    share.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
                    share.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        if (refreshNeeded) {
            refreshItem = menu.findItem(R.id.refresh);
            if (progressWhenReady) {
                showRefreshItem();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        // Returns through the base class's createOptionsMenu, which also receives the inflater.
        return super.createOptionsMenu(inflater, menu);
    }

    /**
     * Each time the menu opens, the submenu entries matching the current modes are checked; any
     * repeat mode other than ONE_TRACK or ALL_TRACKS checks the off entry.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null) {
            SubMenu shuffleMenu = shuffleItem.getSubMenu();
            if (shuffleMenu != null) {
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                int whichItem = (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                MenuItem item = shuffleMenu.findItem(whichItem);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            SubMenu repeatMenu = repeatItem.getSubMenu();
            if (repeatMenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int whichItem;
                switch (repeatMode) {
                    case ONE_TRACK:
                        whichItem = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        whichItem = R.id.repeat_mode_all;
                        break;
                    default:
                        whichItem = R.id.repeat_mode_off;
                        break;
                }
                MenuItem item = repeatMenu.findItem(whichItem);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
            // Scrolls the list to the current index; -1 means no current track and shows a toast
            // instead.
            case R.id.goto_current_track: {
                if (playlist != null && playlist.getCurrentIndex() != -1) {
                    layoutManager.scrollToPosition(playlist.getCurrentIndex());
                } else {
                    Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                }
                handled = true;
                break;
            }
            // Saves the scroll position before rebuilding, since setupAdapter restores it when the
            // expanded playlist arrives.
            case R.id.refresh: {
                saveListPosition();
                expandPlaylist();
                getEventName();
                getString(R.string.Audio554062_activity_title);
                handled = true;
                break;
            }
            // Repeat choices need a playlist; without one they are not marked handled and go on to
            // the base class.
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
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                handled = true;
                break;
            // Share text prefers the service's current track: listening_to with its now-playing
            // text, then a space and the item's URI when it is remote, so title "Song" on a remote
            // item gives the listening_to text for "Song", a space and the URI. Without a service
            // track it uses this playlist's current item, and with neither the app name.
            case R.id.share: {
                String text = "";
                if (audioService != null && audioService.hasCurrentTrack()) {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                        text = getString(R.string.listening_to, title);
                    }
                    AudioItem shoutcastItem = audioService.getCurrentItem();
                    if (shoutcastItem != null && shoutcastItem.isRemote()) {
                        if (text.length() > 0) {
                            text += " ";
                        }
                        text += shoutcastItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    text = getNowPlayingText(playlist.getCurrentItem());
                }
                if (text.length() == 0) {
                    text = getString(R.string.listening_to, AppInfo.getAppName(this, themeId));
                }

                Intent sendIntent = new Intent(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, text);
                startActivity(sendIntent);
                handled = true;
                break;
            }
        }
        if (handled) {
            return handled;
        } else {
            return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Builds listening_to text for an item: the title, the non-empty parts of album, artist and
     * year in brackets, then the URI for remote items. Title "Song", album "Alb" and artist "Art"
     * with no year give "Song (Alb, Art)" before wrapping. A null item, or one with neither title
     * nor URI, returns the empty string, which callers replace with the app-name text.
     */
    private String getNowPlayingText(AudioItem item) {
        String track = "";

        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String album = item.album;
                String artist = item.artist;
                String year = item.year;

                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasYear = year != null && year.length() > 0;

                if (hasAlbum || hasArtist || hasYear) {
                    title += " (";
                    if (hasAlbum) {
                        title += album;
                        if (hasArtist) {
                            title += ", " + artist;
                        }
                        if (hasYear) {
                            title += ", " + year;
                        }
                    } else if (hasArtist) {
                        title += artist;
                        if (hasYear) {
                            title += ", " + year;
                        }
                    } else if (hasYear) {
                        title += year;
                    }
                    title += ")";
                }

                track = title;
                if (item.isRemote()) {
                    if (track.length() > 0) {
                        track += " ";
                    }
                    track += item.uri;
                }
            } else {
                // With no title, the source alone is used. A non-empty result is wrapped in the
                // listening_to string.
                String url = item.uri;
                if (url != null && url.length() > 0) {
                    track = item.uri;
                }
            }
        }

        return (track.length() == 0) ? "" : getString(R.string.listening_to, track);
    }

    /**
     * The index is set on the playlist before any check, so the selection moves even when the
     * service is missing. The item comes from the adapter, and a missing item or service ends
     * here. titleView is cleared so the next title update looks it up again. If the service is not
     * marked bound, the same PLAY intent is used to bind again, and onServiceConnected refreshes
     * the controls.
     */
    private void playTrack(int which) {
        if (playlist != null) {
            playlist.setCurrentIndex(which);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = (adapter != null ? adapter.getItem(which) : null);

        if (item == null || audioService == null) {
            return;
        }

        audioService.setPlaylist(playlist);
        audioService.resumePosition = 0;
        audioService.setAutoResume(false);
        Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
        intent.putExtra("com.mivorio.dev661033.app997082.extra.TRACK_INDEX", which);
        startService(intent);
        titleView = null;
        if (!serviceBound) {
            serviceBinding = true;
            bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
        } else {
            updateControls();
        }
    }

    /**
     * A named preferences file for the shuffle and repeat modes, separate from the
     * activity-private preferences that hold the list position.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.mivorio.dev661033.app997082.AudioActivity", MODE_PRIVATE);
    }

    /**
     * Applies a repeat mode to the service, the playlist and the icon, then saves it with commit,
     * which writes synchronously. Menu choices pass a null message and so show no toast.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        updateRepeatIcon(mode);
        // Write the mode to settings
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * The playlist is reshuffled whenever SHUFFLE is chosen. The service's playlist is shuffled
     * only if its order differs from ours, so when both fields point to one object, as after
     * onServiceConnected adopts the service's instance, it is not shuffled twice.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist servicePlaylist = (audioService != null) ? audioService.getPlaylist() : null;
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                if (playlist == null || !servicePlaylist.hasSameOrder(playlist)) {
                    servicePlaylist.shuffle();
                }
            }
        }
        updateShuffleIcon(mode);
        // Write the mode to settings
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * The saved mode comes first. Because the preference read supplies OFF as its default, the
     * playlist and service fallbacks apply only when no preferences object is returned;
     * getShuffleMode works the same way with SEQUENTIAL.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode mode = getSavedRepeatMode();
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.repeatMode;
            } else if (audioService != null) {
                mode = audioService.getRepeatMode();
            } else {
                mode = Playlist.RepeatMode.OFF;
            }
        }
        return mode;
    }

    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode mode = getSavedShuffleMode();
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.shuffleMode;
            } else if (audioService != null) {
                mode = audioService.getShuffleMode();
            } else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return mode;
    }

    /**
     * Enum.valueOf throws IllegalArgumentException when the stored name matches no RepeatMode
     * constant.
     */
    private Playlist.RepeatMode getSavedRepeatMode() {
        Playlist.RepeatMode mode = null;
        // Read the mode from settings
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            mode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }
        return mode;
    }

    /**
     * As with the repeat mode, a stored name matching no ShuffleMode constant makes valueOf throw.
     */
    private Playlist.ShuffleMode getSavedShuffleMode() {
        Playlist.ShuffleMode mode = null;
        // Read the mode from settings
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            mode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        return mode;
    }

    /**
     * Defaults to row 0, the top of the list.
     */
    private void restoreListPosition() {
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int position = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(position);
            }
        }
    }

    /**
     * Stores the first fully visible row; RecyclerView.NO_POSITION (-1), returned when no row is
     * fully visible, is stored as 0. The playlist's player state and current index go into the
     * same preferences file.
     */
    private void saveListPosition() {
        if (layoutManager != null) {
            int position = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (position == RecyclerView.NO_POSITION) {
                position = 0;
            }

            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", position);

                    if (playlist != null) {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }

                    editor.commit();
                }
            }
        }
    }

    /**
     * Before API 23 (Android M) write-settings access needs no runtime grant, so this returns true
     * there.
     */
    private boolean canWriteSettings() {
        boolean granted = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            granted = Settings.System.canWrite(this);
        }
        return granted;
    }

    /**
     * Parks the request and asks the user to open the system write-settings screen for this
     * package. OK launches it with request code 50, handled in onActivityResult; the other button
     * or cancelling clears the parked request.
     */
    private void requestWriteSettings(int type, int which) {
        requestCode = type;
        requestArg = which;
        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE: {
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.mivorio.dev661033.app997082"));
                        startActivityForResult(intent, 50);
                        break;
                    }
                    default:
                        requestCode = -1;
                        requestArg = -1;
                        break;
                }
            }
        };

        DialogInterface.OnCancelListener onCancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                requestCode = -1;
                requestArg = -1;
            }
        };

        showPermissionDialog(getString(R.string.write_settings_permission_request), listener, onCancelListener);
    }

    /**
     * On return from the settings screen, a granted permission resumes the parked request through
     * requestRingtone; a refusal clears it.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case 50:
                if (canWriteSettings()) {
                    if (this.requestCode != -1 && requestArg != -1) {
                        requestRingtone(this.requestCode, requestArg);
                    }
                } else {
                    this.requestCode = -1;
                    this.requestArg = -1;
                }
                break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * A device with no TelephonyManager counts as a phone; one reporting PHONE_TYPE_NONE does not.
     */
    private boolean isPhone() {
        TelephonyManager manager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return manager == null || (manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    /**
     * Needs WRITE_EXTERNAL_STORAGE. Without it the request stays parked and the permission is
     * asked for with the type as request code, either at once or after an explanation dialog when
     * Android suggests one, and onRequestPermissionsResult finishes it. With it, type 1, 2 or 3
     * maps to the matching RingtoneManager constant and the parked request is cleared.
     */
    private void requestRingtone(final int requestCode, final int which) {
        this.requestCode = requestCode;
        this.requestArg = which;

        // Check for the external storage permission
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // The parked type is the request code, so the result maps back to
                                // ringtone, notification or alarm.
                                ActivityCompat.requestPermissions(Audio554062.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, Audio554062.this.requestCode);
                                break;
                            default:
                                Audio554062.this.requestCode = -1;
                                Audio554062.this.requestArg = -1;
                                break;
                        }
                    }
                };

                DialogInterface.OnCancelListener onCancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        Audio554062.this.requestCode = -1;
                        Audio554062.this.requestArg = -1;
                    }
                };

                showPermissionDialog(getString(R.string.file_save_permission_request), listener, onCancelListener);
                return;
            }

            // No explanation needed, we can request the permission.
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
            return;
        }

        switch (requestCode) {
            case 1:
                setAsRingtone(which, RingtoneManager.TYPE_RINGTONE);
                break;
            case 2:
                setAsRingtone(which, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case 3:
                setAsRingtone(which, RingtoneManager.TYPE_ALARM);
                break;
        }
        this.requestCode = -1;
        this.requestArg = -1;
    }

    /**
     * Both buttons share one listener, which tells them apart by the which argument; cancelling
     * goes to the separate cancel listener.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener onCancelListener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(onCancelListener);

        Dialog d = builder.create();
        d.show();
    }

    /**
     * Request codes 1 to 3 are the ringtone types passed to requestPermissions, and a grant
     * applies the parked track position. The parked request is cleared in every case, including
     * denial and unrelated codes.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(requestArg, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(requestArg, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(requestArg, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        this.requestCode = -1;
        this.requestArg = -1;
    }

    /**
     * Checks run in order: external storage mounted, a playlist, a valid index, not a live stream,
     * and telephony for the ringtone type. When all pass, the item, its folder and the type go to
     * SetRingtoneService, whose outcome is broadcast to SetRingtoneReceiver; each failed check
     * shows a toast instead.
     */
    private void setAsRingtone(int which, int type) {
        if (isStorageMounted()) {
            if (playlist != null) {
                AudioItem item = playlist.isValidIndex(which) ? playlist.getItem(which) : null;
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getTypeName(type)), Toast.LENGTH_LONG).show();
                    } else if (!isPhone() && (type == RingtoneManager.TYPE_RINGTONE)) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    } else {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.mivorio.dev661033.app997082.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.mivorio.dev661033.app997082.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.mivorio.dev661033.app997082.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(intent);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getTypeName(type)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Only the three RingtoneManager types are accepted; any other value throws
     * IllegalArgumentException.
     */
    private String getTypeName(int type) {
        String typeName;

        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                typeName = getString(R.string.ringtone);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                typeName = getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_ALARM:
                typeName = getString(R.string.alarm_sound);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }

        return typeName;
    }

    private static boolean isStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Clears the task state at once, then posts the rest to the main-thread handler because
     * dialogs are changed there. Null info, or the ShoutcastInfo.empty() instance compared by
     * reference, shows only the item title. Otherwise a song title follows two line separators, so
     * title "Radio" and song "Tune" give "Radio\n\nTune" where the separator is "\n", and the
     * stream block lists status, listeners, peak, maximum and bitrate, one per line.
     */
    void onTrackInfoLoaded(final AudioItem item, final ShoutcastInfo info) {
        runningTask = null;
        pendingItem = null;

        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(3);

                    if (info == null || info == ShoutcastInfo.empty()) {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    } else {
                        String s = System.getProperty("line.separator");
                        if (info.getSongTitle().length() > 0) {
                            trackInfoTitle = item.title + s + s + info.getSongTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }
                        // A non-zero status reads as online, 0 as offline.
                        trackInfoShoutcast = getString(info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + s
                                + getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + s
                                + getString(R.string.metadata_peak_listeners, info.peakListeners) + s
                                + getString(R.string.metadata_max_listeners, info.maxListeners) + s
                                + getString(R.string.metadata_bitrate, info.bitrate);
                    }
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;

                    showDialog(2);

                    isNewHtml(item.uri);
                }
            });
        }
    }

    /**
     * True for a non-null URL other than the one that last failed.
     */
    private boolean isNewHtml(String html) {
        return html != null && !html.equals(lastHtml);
    }

    /**
     * Managed dialogs: showDialog creates each id once and onPrepareDialog runs before every show,
     * while removeDialog discards a dialog so the next show creates it again. Dialog 2 keeps its
     * inflated view in trackInfoView, and OK or cancelling clears showingTrackInfo so it is not
     * restored. Dialog 3 is an indeterminate progress dialog whose cancel also cancels the running
     * task.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case 2: {
                LayoutInflater inflater = LayoutInflater.from(this);
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                AlertDialog.Builder builder = new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        });
                dialog = builder.create();
                break;
            }
            case 3: {
                ProgressDialog pd = new ProgressDialog(this);
                dialog = pd;
                pd.setMessage(getString(R.string.getting_track_info));
                pd.setIndeterminate(true);
                pd.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (runningTask != null) {
                            runningTask.cancel(true);
                            runningTask = null;
                            pendingItem = null;
                            removeDialog(3);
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

    /**
     * Dialog 2 is refilled from the trackInfo fields every time it is shown. Each optional
     * section, artist, album, year, stream details and description, appears with its heading and
     * rule only when its text is non-empty.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        TextView t;
        switch (id) {
            case 2:
                if (showingTrackInfo && trackInfoView != null) {
                    t = trackInfoView.findViewById(R.id.title_text);
                    if (t != null) {
                        if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                            t.setText(trackInfoTitle);
                        } else {
                            t.setText(getString(R.string.track_has_no_title));
                        }
                    }

                    View heading = trackInfoView.findViewById(R.id.artist_heading);
                    View hrule = trackInfoView.findViewById(R.id.artist_line);
                    t = trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (hrule != null) {
                            hrule.setVisibility(View.VISIBLE);
                        }
                        if (t != null) {
                            t.setText(trackInfoArtist);
                            t.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (hrule != null) {
                            hrule.setVisibility(View.GONE);
                        }
                        if (t != null) {
                            t.setVisibility(View.GONE);
                        }
                    }

                    heading = trackInfoView.findViewById(R.id.album_heading);
                    hrule = trackInfoView.findViewById(R.id.album_line);
                    t = trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (hrule != null) {
                            hrule.setVisibility(View.VISIBLE);
                        }
                        if (t != null) {
                            t.setText(trackInfoAlbum);
                            t.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (hrule != null) {
                            hrule.setVisibility(View.GONE);
                        }
                        if (t != null) {
                            t.setVisibility(View.GONE);
                        }
                    }

                    heading = trackInfoView.findViewById(R.id.year_heading);
                    hrule = trackInfoView.findViewById(R.id.year_line);
                    t = trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (hrule != null) {
                            hrule.setVisibility(View.VISIBLE);
                        }
                        if (t != null) {
                            t.setText(trackInfoYear);
                            t.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (hrule != null) {
                            hrule.setVisibility(View.GONE);
                        }
                        if (t != null) {
                            t.setVisibility(View.GONE);
                        }
                    }

                    heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    hrule = trackInfoView.findViewById(R.id.shoutcast_line);
                    t = trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (hrule != null) {
                            hrule.setVisibility(View.VISIBLE);
                        }
                        if (t != null) {
                            t.setText(trackInfoShoutcast);
                            t.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (hrule != null) {
                            hrule.setVisibility(View.GONE);
                        }
                        if (t != null) {
                            t.setVisibility(View.GONE);
                        }
                    }

                    heading = trackInfoView.findViewById(R.id.description_heading);
                    hrule = trackInfoView.findViewById(R.id.description_line);
                    t = trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (hrule != null) {
                            hrule.setVisibility(View.VISIBLE);
                        }
                        if (t != null) {
                            t.setText(trackInfoDescription);
                            t.setVisibility(View.VISIBLE);
                            // The scroll is posted so it runs after the scroll view has laid out
                            // the new text; the offset is applied only when a description is
                            // shown.
                            final ScrollView sv = trackInfoView.findViewById(R.id.scrollview);
                            if (sv != null) {
                                sv.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        sv.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (hrule != null) {
                            hrule.setVisibility(View.GONE);
                        }
                        if (t != null) {
                            t.setVisibility(View.GONE);
                        }
                    }
                }
                break;
            // Showing dialog 3 starts the fetch for pendingItem. Live streams query stream
            // metadata unless the URL is the last failed one, which shows empty stream info
            // straight away; other items read their tags with an asset or file task.
            case 3:
                final AudioItem item = pendingItem;
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        if (isNewHtml(item.uri)) {
                            pendingItem = item;
                            MetadataTask.LoadCallback callback = new MetadataTask.LoadCallback() {
                                @Override
                                public void onLoaded(ShoutcastInfo info) {
                                    onTrackInfoLoaded(item, info);
                                }

                                @Override
                                public void onError(String url, int code) {
                                    // Codes -3 and -1 record the URL so the next request for it
                                    // skips the network; other codes record nothing.
                                    if (code == -3 || code == -1) {
                                        lastHtml = url;
                                    }
                                }
                            };
                            MetadataTask task = new MetadataTask(callback);
                            runningTask = task;
                            // The task receives the stream URL, and its callbacks report either
                            // the info or an error code.
                            task.execute(item.uri);
                        } else {
                            onTrackInfoLoaded(item, ShoutcastInfo.empty());
                        }
                    } else {
                        pendingItem = item;
                        // Performs the same steps as onTrackInfoLoaded but keeps album, artist and
                        // year. A null TrackInfo gives empty strings, and an empty or null title
                        // falls back to the item's own title.
                        TrackInfoCallback callback = new TrackInfoCallback() {
                            @Override
                            public void onTrackInfo(TrackInfo trackInfo) {
                                String title = trackInfo != null ? trackInfo.title : "";
                                String album = trackInfo != null ? trackInfo.album : "";
                                String artist = trackInfo != null ? trackInfo.artist : "";
                                String year = trackInfo != null ? trackInfo.year : "";
                                runningTask = null;
                                pendingItem = null;
                                removeDialog(3);
                                trackInfoTitle = title != null && title.length() > 0 ? title : item.title;
                                trackInfoAlbum = album;
                                trackInfoArtist = artist;
                                trackInfoYear = year;
                                trackInfoShoutcast = "";
                                trackInfoDescription = item.description;
                                trackInfoScrollY = 0;
                                showingTrackInfo = true;
                                showDialog(2);
                            }
                        };
                        // Asset items are opened relative to the playlist folder, or the default
                        // folder without a playlist: folder "Audio554062/playlist_11" and URI
                        // "a.mp3" open "Audio554062/playlist_11/a.mp3". A null or empty folder
                        // leaves the URI as is. If opening fails, the state is cleared and the
                        // progress dialog is removed by a posted runnable, after the current show
                        // finishes.
                        if (item.isAsset()) {
                            AssetInfoTask task = new AssetInfoTask(callback);
                            runningTask = task;
                            try {
                                String filename = item.uri;
                                String folder = playlist != null ? playlist.folder : "Audio554062/playlist_11";
                                if (folder != null && !"".equals(folder)) {
                                    filename = folder + "/" + filename;
                                }
                                AssetFileDescriptor afd = getAssets().openFd(filename);
                                task.execute(afd);
                            } catch (IOException e) {
                                e.printStackTrace();
                                runningTask = null;
                                pendingItem = null;
                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            removeDialog(3);
                                        }
                                    });
                                }
                            }
                        } else {
                            FileInfoTask task = new FileInfoTask(callback);
                            runningTask = task;
                            task.execute(item.uri);
                        }
                    }
                } else if (handler != null) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            removeDialog(3);
                        }
                    });
                }
                break;
        }
    }

    // Hands a new playlist to the service, keeping the position of the track it is playing.
    private void syncServicePlaylist(Playlist newPlaylist) {
        // When the service holds a playlist equal to ours, the index work is skipped. When it
        // holds another playlist that does not match the new one, nothing is handed over.
        // Otherwise the index follows the playing item: the service's index is kept if it still
        // points at the service's current item, else that item, then its URI, is searched in the
        // new list, so an item at index 4 found at 6 makes 6 current.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                if (!servicePlaylist.isEqualTo(playlist)) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    int currentTrack = servicePlaylist.getCurrentIndex();
                    if (currentTrack == -1 || !AudioItem.same(servicePlaylist.getItem(currentTrack), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            currentTrack = newPlaylist.indexOf(currentItem);
                            if (currentTrack == -1) {
                                currentTrack = newPlaylist.indexOf(currentItem.uri);
                            }
                        } else {
                            currentTrack = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(currentTrack)) {
                        newPlaylist.setCurrentIndex(currentTrack);
                    }
                }
                // The service's playback state is copied onto the new playlist whenever the
                // service holds a playlist.
                newPlaylist.playerState = audioService.getState();
            }
            // Without a service playlist the new one is handed over unchanged.
            audioService.setPlaylist(newPlaylist);
            audioService.resumePosition = 0;
        }
    }

    /**
     * Acts only while the service holds this playlist, so broadcasts about other playback leave
     * this screen alone.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Is our playlist playing?
            if (!isPlayingThisPlaylist()) {
                return;
            }

            // Preparing shows pause and resets progress, Stopped resets progress and blanks a real
            // title, Playing refreshes all controls, and Paused starts the blink. The list is
            // redrawn afterwards so its rows reflect the new state.
            if ("com.mivorio.dev661033.app997082.broadcast.STATE_CHANGED".equals(action)) {
                String status = intent.getStringExtra("com.mivorio.dev661033.app997082.extra.STATE");
                intent.getIntExtra("com.mivorio.dev661033.app997082.extra.PLAYER_TYPE", 0);

                // The state extra is parsed with valueOf, so it must be a PlaybackState name.
                switch (AudioService.PlaybackState.valueOf(status)) {
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        setPlayingState(true);
                        resetBlink();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        setPlayingState(false);
                        resetBlink();
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    case Playing:
                        updateControls();
                        setPlayingState(true);
                        resetBlink();
                        break;
                    case Paused:
                        setPlayingState(false);
                        if (blinkTimer != null) {
                            blinkTimer.start();
                        }
                        break;
                }
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev661033.app997082.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.mivorio.dev661033.app997082.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormatter.format(position));
                }
            } else if ("com.mivorio.dev661033.app997082.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // An empty text shows no_track; while the service is stopped, a real title already
                // on screen is blanked rather than replaced.
                String nowPlaying = intent.getStringExtra("com.mivorio.dev661033.app997082.extra.NOW_PLAYING_TEXT");
                if (nowPlaying == null || nowPlaying.length() == 0) {
                    nowPlaying = getString(R.string.no_track);
                } else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped) {
                    if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        nowPlaying = "";
                    }
                }
                setTrackTitle(nowPlaying);
            } else if ("com.mivorio.dev661033.app997082.broadcast.TRACK_CHANGED".equals(action)) {
                // Nothing to do on a track change.
            } else if ("com.mivorio.dev661033.app997082.broadcast.ERROR".equals(action)) {
                // An error message takes the title's place.
                String errorMessage = intent.getStringExtra("com.mivorio.dev661033.app997082.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    /**
     * Registered between onStart and onStop; both results reach it and cause no further action
     * here.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.mivorio.dev661033.app997082.SetRingtoneService.RINGTONE_SET".equals(action)) {
                // Ignore
            } else if ("com.mivorio.dev661033.app997082.SetRingtoneService.ERROR".equals(action)) {
                // Ignore
            }
        }
    }

    /**
     * Applies load, expand and error results from Audio554062_PlaylistManager to the list and,
     * where it holds this playlist or none, to the service.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev661033.app997082.Audio554062.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Only hand the new playlist to the service if it is not playing another playlist.
                boolean syncService = audioService != null
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));

                // Keep the activity's shuffle & repeat modes rather than the loaded ones.
                Playlist.RepeatMode oldRepeat = getRepeatMode();
                // The modes and the sync decision are read before the playlist field changes,
                // because getShuffleMode, getRepeatMode and isSamePlaylist may consult the old
                // playlist.
                Playlist.ShuffleMode oldShuffle = getShuffleMode();

                Playlist loaded = Audio554062_PlaylistManager.getCurrentPlaylist();
                if (loaded != null) {
                    playlist = loaded;
                    playlist.repeatMode = oldRepeat;
                    playlist.shuffleMode = oldShuffle;

                    // The loaded playlist is aligned with the service's playing position, shown,
                    // and saved again with the restored modes; a service that held this playlist
                    // or none is then given it.
                    syncServicePlaylist(playlist);
                    setupAdapter();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    savePlaylist();

                    if (syncService) {
                        audioService.setPlaylist(playlist);
                        audioService.resumePosition = 0;
                    }

                    updateControls();
                    if (audioService != null && isPlayingThisPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
                        if (blinkTimer != null) {
                            blinkTimer.start();
                        }
                    }
                }
            } else if ("com.mivorio.dev661033.app997082.Audio554062.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // Nothing usable was saved, so the full list is built by expansion.
                expandPlaylist();
            } else if ("com.mivorio.dev661033.app997082.Audio554062.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Only hand the new playlist to the service if it is not playing another playlist.
                boolean syncService = audioService != null
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));

                // Keep the activity's shuffle & repeat modes rather than the expanded ones.
                Playlist.RepeatMode oldRepeat = getRepeatMode();
                Playlist.ShuffleMode oldShuffle = getShuffleMode();

                Playlist loaded = Audio554062_PlaylistManager.getCurrentPlaylist();
                if (loaded != null) {
                    playlist = loaded;
                    playlist.repeatMode = oldRepeat;
                    playlist.shuffleMode = oldShuffle;

                    // Same steps as a load except the save, since the expansion request asked the
                    // manager to save the result itself; refresh progress ends either way.
                    syncServicePlaylist(playlist);
                    setupAdapter();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());

                    if (syncService) {
                        audioService.setPlaylist(playlist);
                        audioService.resumePosition = 0;
                    }
                }
                hideRefreshItem();
            } else if ("com.mivorio.dev661033.app997082.Audio554062.PlaylistManager.broadcast.ERROR".equals(action)) {
                // Only an expansion failure changes the UI, by ending refresh progress; save and
                // load failures cause no change here.
                String errorStatus = intent.getStringExtra("com.mivorio.dev661033.app997082.PlaylistManager.extra.STATUS");
                if (errorStatus != null) {
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(errorStatus);
                    switch (playlistStatus) {
                        case ERROR_SAVING:
                            break;
                        case ERROR_LOADING:
                            break;
                        case ERROR_EXPANDING:
                            hideRefreshItem();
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
     * Reconciles the cache service's per-item flags and states with the files on disk and the
     * player, off the UI thread, and returns true when anything changed so onPostExecute redraws
     * the list. It reaches the playlist and both services through its activity field.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio554062 activity;

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            // A cancelled task never redraws.
            boolean updateRecycler = ((Boolean) result);
            if (!isCancelled() && updateRecycler && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected final Object doInBackground(Object[] params) {
            boolean updateRecycler = false;

            // Brings the cache state of every playlist item in line with the files and the player.
            if (activity.playlist == null || activity.audioCacheService == null) {
                if (activity.playlist != null) {
                    AudioCacheService service = activity.audioCacheService;
                }
            } else {
                // clearOfflineSongs comes from isCacheEnabled and decides whether existing cache
                // files are honored; clearQueue comes from isAutoDownloadEnabled and decides
                // whether queued items start downloading.
                boolean clearOfflineSongs = CacheSettings.isCacheEnabled();
                boolean clearQueue = CacheSettings.isAutoDownloadEnabled();

                if (activity.audioService != null) {
                    // When another playlist is in the service, an empty item stands in as the
                    // current one to compare against.
                    boolean playlistIsCurrent = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    AudioItem currentItem;
                    if (playlistIsCurrent) {
                        currentItem = activity.audioService.getCurrentItem();
                    } else {
                        currentItem = AudioItem.empty();
                    }
                    int numSongs = activity.playlist.size();
                    for (int i = 0; i < numSongs; i++) {
                        if (isCancelled()) {
                            break;
                        }
                        AudioItem item = activity.playlist.getItem(i);
                        if (item == null) {
                            continue;
                        }
                        String src = item.uri;

                        boolean itemIsCurrent = item.matches(currentItem);

                        // A flagged item stays flagged only when caching is on and its file
                        // exists; otherwise the flag is cleared. An unflagged DOWNLOADED item
                        // gains the flag under the same test, or falls back to NONE.
                        if (activity.audioCacheService.containsItem(src)) {
                            CacheItem cached = activity.audioCacheService.getCacheItem(src);
                            if (cached.cached) {
                                boolean skip = false;
                                if (clearOfflineSongs && activity.audioCacheService != null) {
                                    String path = cached.fileName;
                                    if (path != null && path.length() > 0) {
                                        File f = new File(activity.audioCacheService.getItemPath(path));
                                        if (f.exists()) {
                                            skip = true;
                                        }
                                    }
                                }
                                if (!skip) {
                                    activity.audioCacheService.setItemFlag(src, false);
                                    updateRecycler = true;
                                }
                            } else if (cached.state == CacheItem.CacheState.DOWNLOADED) {
                                boolean skip = false;
                                if (clearOfflineSongs && activity.audioCacheService != null) {
                                    String path = cached.fileName;
                                    if (path != null && path.length() > 0) {
                                        File f = new File(activity.audioCacheService.getItemPath(path));
                                        if (f.exists()) {
                                            skip = true;
                                        }
                                    }
                                }
                                if (skip) {
                                    activity.audioCacheService.setItemFlag(src, true);
                                } else {
                                    activity.audioCacheService.setItemStatus(src, CacheItem.CacheState.NONE);
                                }
                                updateRecycler = true;
                            }
                            // The state was read before the updates above. Queued remote, non-live
                            // items start downloading when auto-download is on; PLAYING or
                            // STREAMING marks on anything but the service's current item become
                            // STOPPED.
                            CacheItem.CacheState state = cached.state;
                            if (clearQueue && state == CacheItem.CacheState.QUEUED) {
                                if (item.isRemote() && !item.type.isLiveStream()) {
                                    activity.audioCacheService.download(item.uri);
                                }
                            } else if (state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) {
                                if (!playlistIsCurrent || !itemIsCurrent) {
                                    activity.audioCacheService.setItemStatus(src, CacheItem.CacheState.STOPPED);
                                    updateRecycler = true;
                                }
                            }
                        }

                        // If this item is the one in the player, mirror the player's state.
                        if (playlistIsCurrent && itemIsCurrent) {
                            // Streaming playback maps to STREAMING, other playback to PLAYING and
                            // a pause to PAUSED; a stopped player leaves the state unchanged.
                            if (activity.audioService.isPlaying()) {
                                if (activity.audioService.isStreaming()) {
                                    activity.audioCacheService.setItemStatus(src, CacheItem.CacheState.STREAMING);
                                    updateRecycler = true;
                                } else {
                                    activity.audioCacheService.setItemStatus(src, CacheItem.CacheState.PLAYING);
                                    updateRecycler = true;
                                }
                            } else if (activity.audioService.isPaused()) {
                                activity.audioCacheService.setItemStatus(src, CacheItem.CacheState.PAUSED);
                                updateRecycler = true;
                            }
                        }
                    }
                } else {
                    // No service, so nothing can be playing.
                    int numSongs = activity.playlist.size();
                    // Only the cached flag and the DOWNLOADED state are reconciled here; queued
                    // and playing states are untouched, and items skipped by continue do not count
                    // as a change.
                    for (int i = 0; i < numSongs; i++) {
                        if (isCancelled()) {
                            break;
                        }
                        AudioItem item = activity.playlist.getItem(i);
                        if (item == null) {
                            continue;
                        }
                        String src = item.uri;

                        if (activity.audioCacheService.containsItem(src)) {
                            CacheItem cached = activity.audioCacheService.getCacheItem(src);
                            if (cached.cached) {
                                boolean skip = false;
                                if (clearOfflineSongs && activity.audioCacheService != null) {
                                    String path = cached.fileName;
                                    if (path != null && path.length() > 0) {
                                        File f = new File(activity.audioCacheService.getItemPath(path));
                                        if (f.exists()) {
                                            skip = true;
                                        }
                                    }
                                }
                                if (!skip) {
                                    activity.audioCacheService.setItemFlag(src, false);
                                } else {
                                    continue;
                                }
                            } else if (cached.state == CacheItem.CacheState.DOWNLOADED) {
                                boolean skip = false;
                                if (clearOfflineSongs && activity.audioCacheService != null) {
                                    String path = cached.fileName;
                                    if (path != null && path.length() > 0) {
                                        File f = new File(activity.audioCacheService.getItemPath(path));
                                        if (f.exists()) {
                                            skip = true;
                                        }
                                    }
                                }
                                if (skip) {
                                    activity.audioCacheService.setItemFlag(src, true);
                                } else {
                                    activity.audioCacheService.setItemStatus(src, CacheItem.CacheState.NONE);
                                }
                            } else {
                                continue;
                            }
                            updateRecycler = true;
                        }
                    }
                }
            }
            return updateRecycler;
        }
    }
}
