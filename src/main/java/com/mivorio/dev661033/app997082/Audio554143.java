/*
 * Runs an audio playlist screen. It builds a playlist or asks Audio554143_PlaylistManager for one,
 * shows it in a RecyclerView, and sends play, pause, stop, skip and seek requests to a bound
 * AudioService as service intents. Local broadcasts from the service and from the manager then
 * update the control bar and the list. onStart binds the service and registers three receivers,
 * and onStop saves the playlist, unbinds and unregisters them, so the receivers only run between
 * those two calls. The shared fields playlist and audioService are matched up in
 * onServiceConnected, syncServicePlaylist and the receivers, which take the service's playlist
 * when both hold the same tracks. Context-menu groups lead to ringtone setting behind two
 * permission flows, sharing, cache actions and a track-info dialog.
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
 * Serves as the click listener for every control-bar button and as both PlaylistAdapter listeners.
 * updatePlaylistView passes this activity to the adapter three times, so row clicks come back to
 * onItemClick and row context menus to onCreateItemContextMenu. The inner receivers and
 * PlaylistLoaderTask read and write this activity's fields directly, so those fields are shared
 * state for all of them.
 */
@SuppressWarnings({"UnusedDeclaration"})
public class Audio554143 extends MivorioActivity implements View.OnClickListener,
        PlaylistAdapter.ContextMenuListener, PlaylistAdapter.ItemClickListener {

    private static boolean debugFlag = true;

    // Static, so a single AdConfig is shared by every instance of the activity; isAdEnabled asks
    // it with the key none.
    private static MivorioActivity.AdConfig adConfig = new MivorioActivity.AdConfig();

    private ImageButton playButton;
    private ImageButton pauseButton;

    // These views are found lazily by setTrackTitle, setCurrentTime and setTotalTime. onStop nulls
    // trackTitleView and seekBar. updateAudioControls treats a null trackTitleView as a reason to
    // rewrite the title from the service, and re-finds seekBar on every call.
    private TextView trackTitleView;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private SeekBar seekBar;

    // Kept so showToast can reuse one Toast. Repeated shuffle or repeat taps replace its text
    // instead of queueing a new toast each time.
    private Toast toast = null;

    // toolbarColor changes only when onToolbarColorsChanged gets a value other than -1.
    // primaryColor and accentColor keep their starting value until applyColors finds a toolbar
    // theme or is handed a colour; applyColors runs at the end of onCreate.
    private int toolbarColor;
    private int primaryColor = -536870913;
    private int accentColor = -536870913;

    // serviceBinding is set before bindService so a second onStart does not bind again while the
    // first connection is still pending. onStop unbinds when either flag is set, which also
    // releases a bind that never reached onServiceConnected.
    private boolean serviceBound = false;
    private boolean serviceBinding = false;

    // Feature switches read by the context menu and onContextItemSelected. With ringtone,
    // notification and alarm off, menu groups 1 to 3 are never added, and the handlers check the
    // same flag again before acting. shareOptionEnabled separately controls the share action in
    // the options menu.
    private boolean ringtoneEnabled = false;
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;
    private boolean shareEnabled = true;
    private boolean shareOptionEnabled = true;

    /**
     * When we get a "paused" indication, blink the current time until we receive another
     * indication.
     */
    private boolean blinkState = false;
    // Each tick flips currentTimeView between visible and invisible and then inverts blinkState,
    // so the time label flashes. The blinker is started when the service reports Paused.
    // resetBlinker stops it and forces the label visible, so the time is not left hidden when
    // playback resumes or stops.
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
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

    // A Handler built with no argument uses the looper of the thread that creates it. An activity
    // is constructed on the main thread, so runnables posted here by the metadata callbacks touch
    // dialogs and fields on the UI thread.
    private final Handler mainHandler = new Handler();
    // Filled from the default display's rotation in onCreate; stays -1 if getDefaultDisplay
    // returns null.
    private int rotation = -1;

    /**
     * Pass any track index here that we should start playing, once the service is up. Usually -1.
     */
    private int pendingAutoPlayIndex = -1;
    // When true and no explicit index is pending, onServiceConnected and updatePlaylistView start
    // track 0. onCreate forces it false, so within the shown flow only pendingAutoPlayIndex can
    // trigger autoplay.
    private boolean autoPlayPending;
    // Set true when the framework asks for a non-configuration instance during a configuration
    // change, and set back to false in onPause.
    private boolean retainedForConfigChange;

    /**
     * Variables that preserve state during config changes.
     */
    private boolean needRefresh;
    // progressStartPending records a request to show the refresh spinner made before the options
    // menu existed. onCreateOptionsMenu replays it, and onSaveInstanceState carries it across
    // recreation. playlistExpandable says whether the track resources need expansion by the
    // manager, which gates the save in onStop and the reload in onRestart.
    private boolean progressStartPending;
    private boolean playlistExpandable;
    // -1 means no pending request. pendingPermRequest holds the context-menu group 1, 2 or 3, and
    // pendingPermissionPosition holds the list position.
    private int pendingPermRequest = -1;
    private int pendingPermissionPosition = -1;

    // Broadcast Receivers
    private LocalBroadcastManager broadcastManager;
    // Each receiver field is non-null exactly while that receiver is registered. onStart creates
    // and registers it only when the field is null, and onStop unregisters it and sets the field
    // back to null.
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;

    // Services
    private AudioService audioService;
    // On connect, the controls are refreshed, the service's playlist and ours are reconciled, any
    // pending autoplay is carried out, and the shuffle and repeat indicators are redrawn. Autoplay
    // waits for this callback because playTrack needs audioService to send its intent.
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            // The binder is cast to ServiceBinder and its serviceReference read; every later use
            // in this method first checks audioService for null, so a null result does not throw
            // here.
            audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
            serviceBound = true;

            // The controls are refreshed against the playlist field before any reconciliation. If
            // the service is paused on this playlist, the blinker starts at once, so a paused
            // track flashes as soon as the screen reconnects.
            updateAudioControls();
            if (audioService != null) {
                if (isCurrentPlaylistPlaying() && (audioService.getState() == AudioService.PlaybackState.Paused)) {
                    if (blinker != null) {
                        blinker.start();
                    }
                }
            }

            if (playlist != null) {
                if (audioService != null) {
                    Playlist servicePlaylist = audioService.getPlaylist();
                    // A service with no playlist or an empty one is given ours. resumePosition is
                    // set to 0 and auto-resume is turned off, so the new list does not pick up an
                    // old saved position.
                    if ((servicePlaylist == null) || (servicePlaylist.size() == 0)) {
                        audioService.setPlaylist(playlist);
                        audioService.resumePosition = 0;
                        audioService.setAutoResume(false);
                    } else {
                        // We will only update to the service's playlist if it has
                        // the same tracks in the same order as the adapter's.
                        if (playlist.isSamePlaylist(servicePlaylist)) {
                            // Update the adapter to use the active playlist
                            playlist = servicePlaylist;
                            // Taking the service's own instance means later index changes made by
                            // the service, such as advancing to the next track, show up in the
                            // adapter without another hand-off.
                            audioService.resumePosition = 0;
                            audioService.setAutoResume(false);

                            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.setPlaylist(servicePlaylist);
                            }
                        }
                    }

                    // Begin play now?
                    if (pendingAutoPlayIndex >= 0) {
                        // The index comes from the AutoPlayTrack intent extra on a fresh launch
                        // and takes priority over autoPlayPending. Both are cleared once used, so
                        // a later reconnect does not start the track again.
                        playTrack(pendingAutoPlayIndex);
                        pendingAutoPlayIndex = -1;
                        autoPlayPending = false;
                    } else if (autoPlayPending) {
                        playTrack(0);
                        autoPlayPending = false;
                    }
                }
            }

            // getShuffleMode and getRepeatMode prefer the saved preference, so the indicators show
            // the stored modes whatever the service currently holds.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            serviceBound = false;
        }
    };

    private boolean cacheBound;
    private AudioCacheService audioCacheService;
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
            cacheBound = true;

            // Configure the Cache Service
            audioCacheService.setCurrentCache("audio_cache.dat");
            audioCacheService.mergeCache("Audio554143_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            // trackInfoTask is cleared together with the cache connection when the cache service
            // drops.
            trackInfoTask = null;
        }
    };

    // syncTask is cancelled and dropped in onStop, and its loops check isCancelled between items.
    private PlaylistLoaderTask syncTask;
    private PlaylistLoadTask trackInfoTask;

    // Data for track-info dialog 2, filled by setStreamInfo or by the TrackInfoCallback in
    // onPrepareDialog and read when dialog 2 is prepared. All of it is saved in
    // onSaveInstanceState and restored in onCreate, so the dialog can be redrawn after recreation.
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    private View trackInfoView;
    boolean showingTrackInfo;
    // Holds the last stream URL whose metadata fetch failed with code -3 or -1. isNewHtml then
    // returns false for that URL, so asking for its info again shows empty stream info without a
    // new fetch. It is volatile because MetadataTask's error callback writes it while the UI
    // thread reads it.
    volatile String lastBadHtml;
    // pendingItem is the item whose info is being fetched. The context menu sets it before
    // showDialog(3), onPrepareDialog reads it to choose the fetch, and it is saved under
    // GettingTrackInfo. metadataTask is the running fetch and is cancelled when the progress
    // dialog is cancelled or in onDestroy.
    AudioItem pendingItem;
    TrackInfoTask metadataTask;
    // Mirrors the text last passed to setTrackTitle. Several places compare it with
    // R.string.no_track to decide whether the title may be overwritten.
    private String statusText;

    // Reads the service position and reschedules itself every 1000 ms only while the service is
    // playing, so the chain ends by itself on pause or stop. A position of -1 sets the bar to -1
    // and shows 0:00. A null seekBar, as after onStop, also ends the chain.
    private Runnable progressUpdater = new Runnable() {
        public void run() {
            if (audioService == null) {
                return;
            }
            if (seekBar == null) {
                return;
            }

            int position = audioService.getPosition();
            if (position != -1) {
                seekBar.setProgress(position);
                setCurrentTime(TimeFormatter.format(position));
            } else {
                seekBar.setProgress(position);
                setCurrentTime("0:00");
            }

            if (audioService.isPlaying()) {
                seekBar.postDelayed(this, 1000);
            }
        }
    };

    // The playlist the adapter shows. It may be replaced by the service's instance in
    // onServiceConnected or by the manager's result in PlaylistManagerReceiver.
    private Playlist playlist;
    // Starts as STREAM and is refreshed from PodcastPreferences on every onStart.
    private PlayerType playerType = PlayerType.STREAM;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private MenuItem refreshMenuItem;
    // -1 until onCreate stores the app name resource, which the share actions use as the fallback
    // text.
    int defaultTitleRes = -1;

    @Override
    protected final boolean isAdEnabled() {
        return adConfig.isEnabled(this, "none");
    }

    @Override
    public final String[] getActivityClasses() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected final String getActivityTitle() {
        return getString(R.string.Audio554143_activity_title);
    }

    @Override
    protected final void setContentLayout() {
        setContentView(R.layout.audio_main);
    }

    // Builds the screen and restores saved dialog and refresh state. It then either asks the
    // manager for a playlist, builds a fixed playlist from resources, or, when the manager is
    // already busy, only recovers the expandable flag and spinner. The service is not bound until
    // onStart, so work that needs audioService is carried by pendingAutoPlayIndex and
    // autoPlayPending to onServiceConnected.
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        setActivityTitle(R.string.Audio554143_activity_title);

        // Inflate the music control bar
        ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // With View.NO_ID the inflated root keeps the id from its own layout instead of
            // taking a new one.
            stub.setInflatedId(View.NO_ID);
            View view = stub.inflate();
            // A stub that yields no view is hidden, so a missing control bar takes no space.
            if (view == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // Initialize controls
        if (playButton == null) {
            this.playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            this.pauseButton = (ImageButton)findViewById(R.id.pause);
        }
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
            shuffleButton.setOnClickListener(this);
        }
        ImageButton repeatButton = (ImageButton)findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }

        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        // Tells the RecyclerView that its own size does not change with adapter contents, so
        // data-set changes need no new layout of the list's bounds.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // The guard keeps an app-name resource that is already set; on a fresh instance the field
        // is -1.
        if (defaultTitleRes == -1) {
            defaultTitleRes = AppInfo.getAppNameResId(this);
        }

        // True when dialog 2 was showing or an info fetch was in progress at save time. It selects
        // a playlist max age of 0 below.
        boolean showNodeInfo = false;

        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showNodeInfo = showingTrackInfo;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");

            // A non-null restored item means a fetch was interrupted; showNodeInfo is raised for
            // it.
            pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null) {
                showNodeInfo = true;
            }

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");
            // The saved title is shown at once, before the service connects and
            // updateAudioControls can supply one.
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            progressStartPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        // The autoplay extra is read only on a fresh launch. After a recreation, such as a
        // rotation, the track is not started again.
        if (intent != null && savedInstanceState == null) {
            pendingAutoPlayIndex = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        autoPlayPending = false;

        // When the manager is idle, the activity decides here whether the playlist must be
        // expanded. Otherwise the load or expansion already running will report through
        // PlaylistManagerReceiver.
        if (!Audio554143_PlaylistManager.isLoadingOrExpanding(this)) {

            playlistExpandable = Playlist.isExpandable(this, R.array.Audio554143_track_types,
                    R.array.Audio554143_track_files);

            if (playlistExpandable) {
                needRefresh = true;

                // Reload the saved playlist if it is no older than a day, unless track info is showing
                long maxAgeMillis = !showingTrackInfo && !showNodeInfo ? 24 * 60 * 60 * 1000L : 0L;
                // 24 * 60 * 60 * 1000L is 86,400,000 ms. The L suffix makes the product a long,
                // which is the type the manager's MAX_AGE_MILLISECS extra is built from.
                loadPlaylist(maxAgeMillis);
            } else {
                // Without expansion the playlist is built synchronously from four parallel
                // resource arrays. It uses the same folder, source, modes and class-name id as
                // expandPlaylist, so both paths produce playlists with the same identity fields.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.folder = "Audio554143/playlist_67";
                Playlist.PlaylistBuilder tracksBuilder = builder.addTracks(this, R.array.Audio554143_track_files,
                        R.array.Audio554143_track_titles,
                        R.array.Audio554143_track_descriptions, R.array.Audio554143_track_types);
                tracksBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
                tracksBuilder.shuffleMode = getShuffleMode();
                tracksBuilder.repeatMode = getRepeatMode();
                tracksBuilder.id = getClass().getName();
                playlist = tracksBuilder.build();
                updatePlaylistView();
            }
        } else {
            // After a recreation the saved expandable and refresh flags are kept; only a fresh
            // launch recomputes them.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio554143_track_types,
                        R.array.Audio554143_track_files);
                needRefresh = playlistExpandable;
            }

            if (Audio554143_PlaylistManager.isExpanding(this)) {
                // refreshMenuItem is still null during onCreate, so this only sets
                // progressStartPending; onCreateOptionsMenu later expands the spinner.
                startRefreshProgress();
            }
        }

        // Change volume control stream to play from
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // The ad loads into the content layout; reloadAds repeats this same call.
        LinearLayout layout = (LinearLayout)findViewById(R.id.contentAdLayout);
        AdHelper.loadAd(this, layout);

        WindowManager wm = (WindowManager)getSystemService(WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (display != null) {
            rotation = display.getRotation();
        }
        // The value -1 asks applyColors to take its colours from the toolbar theme.
        applyColors(-1);
    }

    // A color of -1 means derive primaryColor from the toolbar theme's text colour, and any other
    // value is used as is. accentColor starts equal to primaryColor and becomes a secondary colour
    // when a toolbar theme exists. Play, pause, skip and time views get primaryColor. Shuffle and
    // repeat get accentColor as their idle tint, and the indicator methods switch them to
    // primaryColor when the mode is active.
    private void applyColors(int color) {
        if (color == -1) {
            int toolbarThemeId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (toolbarThemeId != 0) {
                primaryColor = ThemeUtils.getControlColor(ThemeUtils.getTextColor(this, toolbarThemeId));
            }
        } else {
            primaryColor = color;
        }
        accentColor = primaryColor;

        // Apply Toolbar colors
        int toolbarThemeId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (toolbarThemeId != 0) {
            accentColor = ThemeUtils.getSecondaryColor(
                    ThemeUtils.getTextColor(this, toolbarThemeId), primaryColor);
        }

        ImageView playView = (ImageView)findViewById(R.id.play);
        if (playView != null) {
            playView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pauseView = (ImageView)findViewById(R.id.pause);
        if (pauseView != null) {
            pauseView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        TextView titleView = (TextView)findViewById(R.id.track_title);
        if (titleView != null) {
            titleView.setTextColor(primaryColor);
        }

        TextView timeCurrentView = (TextView)findViewById(R.id.time_current);
        if (timeCurrentView != null) {
            timeCurrentView.setTextColor(primaryColor);
        }

        ImageView prevView = (ImageView)findViewById(R.id.prev);
        if (prevView != null) {
            prevView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView nextView = (ImageView)findViewById(R.id.next);
        if (nextView != null) {
            nextView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView shuffleView = (ImageView)findViewById(R.id.indicator_shuffle);
        if (shuffleView != null) {
            shuffleView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView repeatView = (ImageView)findViewById(R.id.indicator_repeat);
        if (repeatView != null) {
            repeatView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        TextView timeTotalView = (TextView)findViewById(R.id.time_total);
        if (timeTotalView != null) {
            timeTotalView.setTextColor(primaryColor);
        }
    }

    @Override
    protected final void onToolbarColorsChanged(int toolbarColor, int contentColor) {
        // A toolbar colour of -1 leaves the control bar's background alone; the content colour is
        // always passed on, and -1 there also means derive it from the theme.
        if (toolbarColor != -1) {
            this.toolbarColor = toolbarColor;
            LinearLayout layout = (LinearLayout)findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(this.toolbarColor);
            }
        }
        applyColors(contentColor);
    }

    // Lower-cases the fixed prefix, giving audio_event.
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    // Binds the audio service, registers the three receivers, then refreshes the controls.
    // BIND_AUTO_CREATE creates the service if it is not running. Until onServiceConnected fires,
    // updateAudioControls finds no service and shows the no-track state.
    @Override
    public void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        // Connect to audio playback service
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            Intent seekBarIntent = new Intent("com.mivorio.dev661033.app997082.audio.action.START", null, this,
                    AudioService.class);
            seekBarIntent.putExtra("com.mivorio.dev661033.app997082.extra.PLAYER_TYPE", 0);
            bindService(seekBarIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }

        // Register intent filters
        if (audioServiceReceiver == null) {
            // Registered through LocalBroadcastManager, so only broadcasts sent in-process through
            // the same manager reach these receivers.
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
            IntentFilter filter = new IntentFilter("com.mivorio.dev661033.app997082.Audio554143.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev661033.app997082.Audio554143.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev661033.app997082.Audio554143.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev661033.app997082.Audio554143.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev661033.app997082.Audio554143.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }

        updateAudioControls();
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // Only an expandable playlist is refreshed on restart. Status EXPANDED runs the expansion
        // again, SAVED reloads the file with the one-day limit, and any other status does nothing.
        if (playlistExpandable) {
            AdHelper.refresh();
            PlaylistStatus status = Audio554143_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(24 * 60 * 60 * 1000L);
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

        // The first fully visible row is saved here; the next updatePlaylistView scrolls back to
        // it through restoreListPosition.
        saveListPosition();

        retainedForConfigChange = false;
    }

    @Override
    public final void reloadAds() {
        super.reloadAds();
        LinearLayout layout = (LinearLayout)findViewById(R.id.contentAdLayout);
        AdHelper.loadAd(this, layout);
    }

    @Override
    public void onStop() {
        super.onStop();

        // Be sure saved playlist is updated.
        if (playlistExpandable) {
            // The save is skipped while the manager reports a save or expansion in progress.
            if (!Audio554143_PlaylistManager.isSavingOrExpanding(this)) {
                savePlaylistFile();
            }
        }

        if (syncTask != null) {
            syncTask.cancel(true);
            syncTask = null;
        }

        // Both flags are checked, so a bind still in progress is also released. The flags are
        // reset so the next onStart binds again.
        if (serviceBound || serviceBinding) {
            unbindService(audioServiceConnection);
            serviceBound = false;
            serviceBinding = false;
        }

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

        // The views are dropped so later broadcasts and the progress updater stop touching them
        // until updateAudioControls finds them again. resetBlinker still works because
        // currentTimeView is kept.
        trackTitleView = null;
        seekBar = null;
        resetBlinker();
        stopRefreshProgress();
    }

    @Override
    public void onDestroy() {
        // Cancelling the fetch and dropping pendingItem stops a late result from opening a dialog
        // on this instance. audioService is cleared here, while unbinding already happened in
        // onStop.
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
        retainedForConfigChange = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    // Writes the same keys onCreate reads. The info dialog's scroll offset is read live from its
    // scroll view only while the dialog shows; otherwise no TrackInfoScrollY is written and
    // onCreate falls back to 0.
    @Override
    public void onSaveInstanceState(Bundle outState) {
        Bundle savedInstanceState = outState;
        super.onSaveInstanceState(outState);

        if (pendingItem != null) {
            savedInstanceState.putParcelable("GettingTrackInfo", pendingItem);
        }
        savedInstanceState.putString("LastBad7Html", lastBadHtml);
        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && (trackInfoView != null)) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);
        savedInstanceState.putBoolean("StartProgressWhenActionReady", progressStartPending);
        savedInstanceState.putBoolean("NeedRefreshAction", needRefresh);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        savedInstanceState.putString("StatusText", statusText);

    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    // The manager gets a playlist made by the builder with no tracks added, carrying folder,
    // source, modes and id, through its static setCurrentPlaylist. Resource ids for the four
    // arrays, the file name and a save-after-expanding flag go as extras. The result comes back as
    // PLAYLIST_EXPANDED, and PlaylistManagerReceiver then reads getCurrentPlaylist.
    private void expandPlaylist() {
        Intent intent = new Intent("com.mivorio.dev661033.app997082.Audio554143.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio554143_PlaylistManager.class);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.folder = "Audio554143/playlist_67";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.id = getClass().getName();
        Audio554143_PlaylistManager.setCurrentPlaylist(builder.build());
        intent.putExtra("com.mivorio.dev661033.app997082.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio554143_track_files);
        intent.putExtra("com.mivorio.dev661033.app997082.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio554143_track_titles);
        intent.putExtra("com.mivorio.dev661033.app997082.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio554143_track_descriptions);
        intent.putExtra("com.mivorio.dev661033.app997082.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio554143_track_types);
        intent.putExtra("com.mivorio.dev661033.app997082.PlaylistManager.extra.FILENAME", "Audio554143_playlist.json");
        intent.putExtra("com.mivorio.dev661033.app997082.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshProgress();
    }

    // Creates the adapter once and later only swaps its playlist, then restores the saved scroll.
    // Autoplay runs if the service is stopped, or if it is paused and isSamePlaylist is false.
    // playlistChanged holds that isSamePlaylist result. With the service playing, nothing starts,
    // and the request is still cleared. Example: index 3 pending and service paused on another
    // list, so playTrack(3) runs.
    private void updatePlaylistView() {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio554143));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        restoreListPosition();

        if ((playlist == null) || (audioService == null)) {
            return;
        }
        if (pendingAutoPlayIndex >= 0) {
            // overrules autoPlayPending
            boolean playlistChanged = playlist.isSamePlaylist(audioService.getPlaylist());

            if (audioService.isStopped()) {
                playTrack(pendingAutoPlayIndex);
            } else if (audioService.isPaused() && !playlistChanged) {
                playTrack(pendingAutoPlayIndex);
            }
            pendingAutoPlayIndex = -1;
            autoPlayPending = false;
        } else if (autoPlayPending) {
            int position = 0;
            boolean playlistChanged = playlist.isSamePlaylist(audioService.getPlaylist());
            if (audioService.isStopped()) {
                playTrack(position);
            } else if (audioService.isPaused() && !playlistChanged) {
                playTrack(position);
            }
            autoPlayPending = false;
        }
    }

    @Override
    public final void onItemClick(int position) {
        // Negative positions, such as RecyclerView.NO_POSITION, are ignored.
        if (position < 0) {
            return;
        }
        playTrack(position);
        getEventName();
        getString(R.string.Audio554143_activity_title);
    }

    // The local index is set first, so the service receives a playlist already pointing at the
    // track. Nothing is sent when the adapter has no item at that position or the service is
    // unbound. The play intent goes through startService, keeping the service running beyond the
    // binding. trackTitleView is nulled so the next updateAudioControls rewrites the title from
    // the service.
    private void playTrack(int position) {
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }
        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        AudioItem item = null;
        if (adapter != null) {
            item = adapter.getItem(position);
        }

        // Tell the audio service to do this
        if (item != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.resumePosition = 0;
                audioService.setAutoResume(false);
                Intent service = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                service.putExtra("com.mivorio.dev661033.app997082.extra.TRACK_INDEX", position);
                startService(service);
                trackTitleView = null;
                if (!serviceBound) {
                    serviceBinding = true;
                    bindService(service, audioServiceConnection, Context.BIND_AUTO_CREATE);
                } else {
                    updateAudioControls();
                }
            }
        }
    }

    private SharedPreferences getPrefs() {
        // This named file holds the repeat and shuffle modes. The list
        // position uses getPreferences, a separate per-activity file.
        return getSharedPreferences("com.mivorio.dev661033.app997082.AudioActivity", MODE_PRIVATE);
    }

    // Pushes the mode to the service, the playlist, the indicator and the REPEAT_MODE preference,
    // in that order. commit writes synchronously. Menu callers pass a null message, so only the
    // control-bar button shows a toast.
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        updateRepeatIndicator(repeatMode);

        SharedPreferences preferences = getPrefs();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    // Our playlist is shuffled first. The service's playlist is shuffled only when its order
    // differs from ours according to hasSameOrder, so a service list that already matches is left
    // as is. Choosing SEQUENTIAL only sets the mode here and reorders neither list.
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                if ((playlist == null) || !servicePlaylist.hasSameOrder(playlist)) {
                    servicePlaylist.shuffle();
                }
            }
        }
        updateShuffleIndicator(shuffleMode);

        SharedPreferences preferences = getPrefs();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    // The preference wins. getSavedRepeatMode passes OFF as the default, so a missing key gives
    // OFF and the fallback chain runs only when getPrefs returns null.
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

    // Same scheme as getRepeatMode: a missing PLAYLIST_MODE key yields SEQUENTIAL, so the playlist
    // and service fallbacks run only without preferences.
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

    private Playlist.RepeatMode getSavedRepeatMode() {
        SharedPreferences preferences = getPrefs();
        Playlist.RepeatMode repeatMode = null;
        if (preferences != null) {
            String stringValue = preferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            // A stored name that is not a RepeatMode constant makes valueOf throw
            // IllegalArgumentException.
            repeatMode = Playlist.RepeatMode.valueOf(stringValue);
        }
        return repeatMode;
    }

    private Playlist.ShuffleMode getSavedShuffleMode() {
        SharedPreferences preferences = getPrefs();
        Playlist.ShuffleMode shuffleMode = null;
        if (preferences != null) {
            String stringValue = preferences.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
            shuffleMode = Playlist.ShuffleMode.valueOf(stringValue);
        }
        return shuffleMode;
    }

    // getPreferences(0) opens this activity's private preference file. A missing listIndex gives
    // 0, which scrolls to the top.
    private void restoreListPosition() {
        int index = 0;
        SharedPreferences preferences = getPreferences(0);
        if (preferences != null) {
            index = preferences.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }
    }

    // findFirstCompletelyVisibleItemPosition returns NO_POSITION when no row is fully visible, and
    // 0 is stored instead. The player state and current index are stored next to the scroll index
    // when a playlist exists.
    private void saveListPosition() {
        if (layoutManager != null) {
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == RecyclerView.NO_POSITION) {
                index = 0;
            }

            SharedPreferences preferences = getPreferences(0);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", index);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }

                    editor.commit();
                }
            }
        }
    }

    // Share is forced into the action bar when enabled and removed otherwise. The refresh item is
    // kept only when needRefresh is set, and it is captured so startRefreshProgress can expand it.
    // A spinner request made before the menu existed is replayed here.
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
            if (progressStartPending) {
                startRefreshProgress();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.createOptionsMenu(inflater, menu);
    }

    // Checks the submenu item that matches the current mode on each menu opening. Any shuffle mode
    // other than SEQUENTIAL checks the on item, and a repeat mode outside ONE_TRACK and ALL_TRACKS
    // checks off.
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null) {
            SubMenu subMenu = shuffleItem.getSubMenu();
            if (subMenu != null) {
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                int shuffleMenuId;
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    shuffleMenuId = R.id.shuffle_mode_off;
                } else {
                    shuffleMenuId = R.id.shuffle_mode_on;
                }
                MenuItem subItem = subMenu.findItem(shuffleMenuId);
                if (subItem != null) {
                    subItem.setChecked(true);
                }
            }
        }

        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            SubMenu subMenu = repeatItem.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();

                int repeatMenuId;
                switch (repeatMode) {
                    case ONE_TRACK:
                        repeatMenuId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        repeatMenuId = R.id.repeat_mode_all;
                        break;
                    default:
                        repeatMenuId = R.id.repeat_mode_off;
                        break;
                }
                MenuItem subItem = subMenu.findItem(repeatMenuId);
                if (subItem != null) {
                    subItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
            case R.id.refresh:
                // The scroll position is saved before expansion so the rebuilt list returns to the
                // same row.
                saveListPosition();
                expandPlaylist();
                getEventName();
                getString(R.string.Audio554143_activity_title);
                handled = true;
                break;
            case R.id.goto_current_track:
                // A current index of -1 means nothing is selected, which shows a toast instead of
                // scrolling.
                if (playlist != null && playlist.getCurrentIndex() != -1) {
                    layoutManager.scrollToPosition(playlist.getCurrentIndex());
                } else {
                    Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                }
                handled = true;
                break;
            case R.id.stop:
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                handled = true;
                break;
            case R.id.share:
                String nowPlaying = "";
                // Starts from the service's now-playing text, skipping the no_track placeholder,
                // then appends a space and the URI for a remote item. Example: text Song with a
                // remote item gives the listening_to format of Song, a space, then the URI.
                // Without a service track the current playlist item goes through getShareText, and
                // an empty result falls back to the app name.
                if ((audioService != null) && audioService.hasCurrentTrack()) {
                    String trackTitle = audioService.getNowPlayingText();
                    if ((trackTitle != null) && (trackTitle.length() > 0) &&
                            !trackTitle.equals(getString(R.string.no_track))) {

                        nowPlaying = getString(R.string.listening_to, trackTitle);
                    }
                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null && audioItem.isRemote()) {
                        if (nowPlaying.length() > 0) {
                            nowPlaying += " ";
                        }
                        nowPlaying += audioItem.uri;
                    }
                } else if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
                    nowPlaying = getShareText(playlist.getCurrentItem());
                }
                if (nowPlaying.length() == 0) {
                    nowPlaying = getString(R.string.listening_to, AppInfo.getAppName(this, defaultTitleRes));
                }

                Intent sendIntent = new Intent(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
                startActivity(sendIntent);
                handled = true;
                break;
            case R.id.repeat_mode_off:
                // The repeat items count as handled only when a playlist exists; otherwise the
                // item goes on to super.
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
            case R.id.shuffle_mode_off:
                // The shuffle cases change the mode but leave handled false, so the item is also
                // passed to super.
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
        }
        return handled || super.onOptionsItemSelected(item);
    }

    // True whenever the bound service holds a playlist that isSamePlaylist matches, whether or not
    // audio is actually playing. Receivers, skip buttons and seek handling use it to decide
    // whether service events belong to this screen.
    private boolean isCurrentPlaylistPlaying() {
        return (audioService != null) && (playlist != null) && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int pos) {
        if ((playlist == null) || !playlist.isValidIndex(pos)) {
            return;
        }

        AudioItem item = playlist.getItem(pos);
        if (item != null) {
            menu.setHeaderTitle(item.title);

            menu.add(6, pos, 0, R.string.audio_context_menu_track_info);

        } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }
        if (ringtoneEnabled && isPhoneDevice()) {
            menu.add(1, pos, 0, R.string.audio_context_menu_ringtone);
        }
        if (notificationEnabled) {
            menu.add(2, pos, 0, R.string.audio_context_menu_notification_sound);
        }
        if (alarmEnabled) {
            menu.add(3, pos, 0, R.string.audio_context_menu_alarm_sound);
        }
        if (shareEnabled) {
            menu.add(4, pos, 0, R.string.audio_context_menu_share);
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // Item id -1 carries no list position and goes straight to super.
        int index = item.getItemId();
        if (index == -1) {
            return super.onContextItemSelected(item);
        }

        switch (item.getGroupId()) {
            // Groups 1 to 3 first need the write-settings grant and then, inside
            // setSoundWithPermission, storage permission. Each rechecks its feature flag, so a
            // disabled action does nothing even if its entry is present.
            case 1: {
                if (ringtoneEnabled) {
                    if (canWriteSettings()) {
                        setSoundWithPermission(1, index);
                    } else {
                        requestWriteSettings(1, index);
                    }
                }
                break;
            }
            case 2: {
                if (notificationEnabled) {
                    if (canWriteSettings()) {
                        setSoundWithPermission(2, index);
                    } else {
                        requestWriteSettings(2, index);
                    }
                }
                break;
            }
            case 3: {
                if (alarmEnabled) {
                    if (canWriteSettings()) {
                        setSoundWithPermission(3, index);
                    } else {
                        requestWriteSettings(3, index);
                    }
                }
                break;
            }
            case 4: {
                if (shareEnabled) {
                    // The share intent is sent only when an item was found; a missing playlist or
                    // item gives an error toast instead.
                    Intent sendIntent = null;
                    AudioItem audioItem = null;
                    if (playlist != null) {
                        audioItem = playlist.getItem(index);
                        if (audioItem != null) {
                            String shareText = getShareText(audioItem);
                            if (shareText.length() == 0) {
                                // If share text is empty, default to the app name only
                                shareText = getString(R.string.listening_to, AppInfo.getAppName(this, defaultTitleRes));
                            }
                            sendIntent = new Intent(Intent.ACTION_SEND);
                            sendIntent.setType("text/plain");
                            sendIntent.putExtra(Intent.EXTRA_TEXT, shareText);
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
            }
            case 6: {
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null) {
                        // pendingItem must be set before showDialog(3), because onPrepareDialog
                        // reads it to choose the fetch.
                        pendingItem = audioItem;
                        showDialog(3);
                    }
                }
                break;
            }
            case 11: {
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(index);

                    // Live streams cannot be cached
                    if (audioItem != null && audioItem.isRemote() && !audioItem.type.isLiveStream()) {
                        // Each getService call gets a fresh IdGenerator.next() request code. With
                        // flags 0, an equal PendingIntent would be reused with its old extras, so
                        // distinct codes keep this play request's track index, playlist id and
                        // title. The cache service fires the wrapped play intent after
                        // downloading.
                        int id = IdGenerator.next();
                        Playlist currentPlaylist = playlist;

                        // Start the audio service
                        String title = audioItem.title;
                        Intent playIntent = new Intent("com.mivorio.dev661033.app997082.audio.action.PLAY", null,
                                this, AudioService.class);
                        playIntent.putExtra("com.mivorio.dev661033.app997082.extra.TRACK_INDEX", index);
                        playIntent.putExtra("com.mivorio.dev661033.app997082.extra.PLAYER_TYPE", 0);
                        if (currentPlaylist != null) {
                            playIntent.putExtra("com.mivorio.dev661033.app997082.extra.PLAYLIST_ID", currentPlaylist.id);
                        }
                        playIntent.putExtra("com.mivorio.dev661033.app997082.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio554143_PlaylistManager.getActionPrefix());
                        if ((title != null) && !title.isEmpty()) {
                            playIntent.putExtra("com.mivorio.dev661033.app997082.extra.TITLE", title);
                        }
                        Intent loadIntent = Audio554143_PlaylistManager.createLoadIntent(this, "Audio554143_playlist.json");
                        playIntent.putExtra("com.mivorio.dev661033.app997082.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                        PendingIntent intent = PendingIntent.getService(this, id, playIntent, 0);
                        if (intent != null) {
                            // With the cache service bound, the download starts directly.
                            // Otherwise the same URI, autoplay flag and play intent go to
                            // AudioCacheService as DOWNLOAD extras.
                            if (audioCacheService != null) {
                                audioCacheService.startDownload(audioItem.uri,
                                        false /*streaming*/,
                                        true /*autoplay*/,
                                        intent);
                            } else {
                                Intent queryCacheIntent = new Intent("com.mivorio.dev661033.app997082.AudioCache.action.DOWNLOAD",
                                        null /*no uri*/,
                                        getApplicationContext(),
                                        AudioCacheService.class);
                                queryCacheIntent.putExtra("com.mivorio.dev661033.app997082.extra.FROM_URI", audioItem.uri);
                                queryCacheIntent.putExtra("com.mivorio.dev661033.app997082.extra.AUTOPLAY", true);
                                queryCacheIntent.putExtra("com.mivorio.dev661033.app997082.extra.AUTOPLAY_INTENT", intent);
                                startService(queryCacheIntent);
                            }

                            getEventName();
                            getString(R.string.Audio554143_activity_title);
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            }
            case 12: {
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(index);

                    // Refuse to download live streams
                    if (audioItem != null && audioItem.isRemote() && !audioItem.type.isLiveStream()) {
                        // A download without autoplay, through the bound service or a DOWNLOAD
                        // intent carrying only the URI and AUTOPLAY false.
                        if (audioCacheService != null) {
                            audioCacheService.download(audioItem.uri);
                        } else {
                            Intent queryCacheIntent = new Intent("com.mivorio.dev661033.app997082.AudioCache.action.DOWNLOAD",
                                    null /*no uri*/,
                                    getApplicationContext(),
                                    AudioCacheService.class);
                            queryCacheIntent.putExtra("com.mivorio.dev661033.app997082.extra.FROM_URI", audioItem.uri);
                            queryCacheIntent.putExtra("com.mivorio.dev661033.app997082.extra.AUTOPLAY", false);
                            startService(queryCacheIntent);
                        }
                    }
                }
                break;
            }
            case 13: {
                if (playlist != null) {
                    // Cancelling works only with the cache service bound; there is no intent
                    // fallback here.
                    if (audioCacheService != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null) {
                            audioCacheService.cancelDownload(audioItem.uri);
                        }
                    }
                }
                break;
            }
            case 14: {
                // Groups 14 and 15 both play the chosen row through playTrack.
                playTrack(index);

                getEventName();
                getString(R.string.Audio554143_activity_title);
                break;
            }
            case 15: {
                playTrack(index);

                getEventName();
                getString(R.string.Audio554143_activity_title);
                break;
            }
            case 16: {
                // Pauses only when the row is the current track of the service's playlist.
                // resumePosition and auto-resume are reset first.
                if (audioService != null) {
                    boolean mightIncludeCurrentTrack = playlist != null;
                    if (mightIncludeCurrentTrack) {
                        Playlist servicePlaylist = audioService.getPlaylist();
                        mightIncludeCurrentTrack = playlist.isSamePlaylist(servicePlaylist) &&
                                playlist.isCurrentIndex(index);
                    }
                    if (mightIncludeCurrentTrack) {
                        audioService.resumePosition = 0;
                        audioService.setAutoResume(false);

                        Intent service = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(service);
                    }
                }
                break;
            }
            case 17: {
                // Stops under the same condition as group 16: the row must be the service's
                // current track on this playlist.
                if (audioService != null) {
                    boolean mightIncludeCurrentTrack = playlist != null;
                    if (mightIncludeCurrentTrack) {
                        Playlist servicePlaylist = audioService.getPlaylist();
                        mightIncludeCurrentTrack = playlist.isSamePlaylist(servicePlaylist) &&
                                playlist.isCurrentIndex(index);
                    }
                    if (mightIncludeCurrentTrack) {
                        audioService.resumePosition = 0;
                        audioService.setAutoResume(false);

                        Intent service = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(service);
                    }
                }
                break;
            }
            case 18: {
                // Resets a track's progress. For the service's current track it seeks to 0 and,
                // with the cache bound, sets cached progress to 0. Any other row only resets
                // cached progress, which needs the cache bound. The list is redrawn only when
                // something changed.
                if (audioService != null && playlist != null) {
                    boolean updateUi = false;
                    Playlist servicePlaylist = audioService.getPlaylist();
                    boolean mightIncludeCurrentTrack = playlist.isSamePlaylist(servicePlaylist) &&
                            playlist.isCurrentIndex(index);
                    if (mightIncludeCurrentTrack) {
                        audioService.resumePosition = 0;
                        audioService.setAutoResume(false);
                        audioService.seekTo(0);
                        if (audioCacheService != null) {
                            audioCacheService.setItemProgress(playlist.getUri(index), 0);
                        }
                        updateUi = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setItemProgress(playlist.getUri(index), 0);
                        updateUi = true;
                    }
                    if (updateUi) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            }
            case 19: {
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null) {
                        // Deletes the cached file through the bound service, or sends a DELETE
                        // intent with the URI when unbound.
                        if (audioCacheService != null) {
                            audioCacheService.deleteCacheFile(audioItem.uri);
                        } else {
                            Intent queryCacheIntent = new Intent("com.mivorio.dev661033.app997082.AudioCache.action.DELETE",
                                    null /*no uri*/,
                                    getApplicationContext(),
                                    AudioCacheService.class);
                            queryCacheIntent.putExtra("com.mivorio.dev661033.app997082.extra.FROM_URI", audioItem.uri);
                            startService(queryCacheIntent);
                        }
                    }
                }
                break;
            }
            default:
                return super.onContextItemSelected(item);
        }
        // Every listed group reports the item as handled, even when its feature flag blocked the
        // action.
        return true;
    }

    private void requestWriteSettings(final int settingsAction, final int position) {
        // The group and position are kept so onActivityResult can resume after the system settings
        // screen. OK opens the write-settings screen for a package: URI with request code 50.
        // Cancel or dismissing clears both fields. One listener serves both buttons because
        // showConfirmDialog attaches it to each.
        pendingPermRequest = settingsAction;
        pendingPermissionPosition = position;
        DialogInterface.OnClickListener positiveListener = new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case Dialog.BUTTON_NEGATIVE:
                        pendingPermRequest = -1;
                        pendingPermissionPosition = -1;
                        break;
                    case Dialog.BUTTON_POSITIVE: {
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.mivorio.dev661033.app997082"));
                        startActivityForResult(intent, 50);
                        break;
                    }
                    default:
                        pendingPermRequest = -1;
                        pendingPermissionPosition = -1;
                        break;
                }
            }
        };
        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            public void onCancel(DialogInterface dialog) {
                pendingPermRequest = -1;
                pendingPermissionPosition = -1;
            }
        };
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                positiveListener, cancelListener);
    }

    // position is the list position, since callers pass the context-menu index.
    // It is kept in pendingPermissionPosition and later handed to setSound as its position. permRequestCode
    // is the menu group 1, 2 or 3.
    private void setSoundWithPermission(int permRequestCode, int position) {
        // With storage permission already granted, setSound runs at once and the pending fields
        // are cleared. Otherwise a rationale dialog is shown when the platform asks for one, and
        // the request is made directly when not. The request code is the menu group, so
        // onRequestPermissionsResult can map 1, 2 or 3 back to a ringtone type.
        pendingPermRequest = permRequestCode;
        pendingPermissionPosition = position;
        String permission = Manifest.permission.WRITE_EXTERNAL_STORAGE;
        int savePerm = ContextCompat.checkSelfPermission(this, permission);
        if (savePerm == PackageManager.PERMISSION_GRANTED) {
            switch (permRequestCode) {
                case 1:
                    setSound(position, android.media.RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setSound(position, android.media.RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setSound(position, android.media.RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingPermRequest = -1;
            pendingPermissionPosition = -1;
            return;
        }

        final String[] permissions = new String[] { permission };
        if (ActivityCompat.shouldShowRequestPermissionRationale(this, permission)) {
            DialogInterface.OnClickListener positiveListener = new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    switch (which) {
                        case Dialog.BUTTON_NEGATIVE:
                            pendingPermRequest = -1;
                            pendingPermissionPosition = -1;
                            break;
                        case Dialog.BUTTON_POSITIVE:
                            // pendingPermRequest still equals permRequestCode here unless another
                            // request replaced it while the dialog was open.
                            ActivityCompat.requestPermissions(Audio554143.this, permissions, pendingPermRequest);
                            break;
                        default:
                            pendingPermRequest = -1;
                            pendingPermissionPosition = -1;
                            break;
                    }
                }
            };
            DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                public void onCancel(DialogInterface dialog) {
                    pendingPermRequest = -1;
                    pendingPermissionPosition = -1;
                }
            };
            String message = getString(R.string.file_save_permission_request);
            showConfirmDialog(message, positiveListener, cancelListener);
            return;
        }

        ActivityCompat.requestPermissions(this, permissions, permRequestCode);
    }

    // The same listener is attached to both buttons and tells them apart by the which argument.
    // Dismissing with back or outside the dialog runs the cancel listener instead.
    private void showConfirmDialog(String message, DialogInterface.OnClickListener positiveListener,
                                   DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, positiveListener)
                .setNegativeButton(android.R.string.cancel, positiveListener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults) {
        switch (requestCode) {
            case 1: {
                // If request is cancelled, the result arrays are empty.
                if ((grantResults.length > 0) &&
                        (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    // The position comes from pendingPermissionPosition, which is not part of the saved
                    // instance state. At -1, setSound finds no valid index and shows the
                    // could-not-get-item toast.
                    setSound(pendingPermissionPosition, android.media.RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case 2: {
                // If request is cancelled, the result arrays are empty.
                if ((grantResults.length > 0) &&
                        (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setSound(pendingPermissionPosition, android.media.RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case 3: {
                // If request is cancelled, the result arrays are empty.
                if ((grantResults.length > 0) &&
                        (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setSound(pendingPermissionPosition, android.media.RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }
        // Runs after every request code, including those passed to super, so a finished or refused
        // request leaves no stale position.
        pendingPermRequest = -1;
        pendingPermissionPosition = -1;
    }

    // The WRITE_SETTINGS check exists from API 23. Earlier releases report true.
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= 23) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    // The task and pending item are cleared on the callback's thread. The dialog work is posted to
    // the main thread: the progress dialog 3 is removed, the fields are filled, the scroll is
    // reset, and info dialog 2 is shown.
    private void showStreamInfo(final AudioItem item, final ShoutcastInfo info) {
        metadataTask = null;
        pendingItem = null;
        if (mainHandler != null) {
            mainHandler.post(new Runnable() {
                public void run() {
                    removeDialog(3);
                    setStreamInfo(item, info);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isNewHtml(item.uri);
                }
            });
        }
    }

    // False for a null URL or the last URL that failed. Example: after a fetch for U fails with
    // -1, isNewHtml(U) is false, and onPrepareDialog shows empty stream info without fetching
    // again.
    private boolean isNewHtml(String url) {
        return url != null && !url.equals(lastBadHtml);
    }

    // Dialogs shown through showDialog are created once per id and kept until removeDialog. That
    // is why dialog 3 is removed after each fetch and trackInfoView is inflated only when dialog 2
    // is created. The progress dialog's cancel handler acts only while a fetch is running.
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case 2: {
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;
            }
            case 3: {
                ProgressDialog dlg = new ProgressDialog(this);
                dialog = dlg;

                dlg.setMessage(getString(R.string.getting_track_info));
                dlg.setIndeterminate(true);

                dlg.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface dialog) {
                        if (metadataTask != null) {
                            metadataTask.cancel(true);
                            metadataTask = null;
                            pendingItem = null;
                            removeDialog(3);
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
        switch (id) {
            case 2: {
                // Prepare the dialog
                if (!showingTrackInfo) {
                    return;
                }
                View infoView = trackInfoView;
                if (infoView == null) {
                    return;
                }
                TextView titleText = (TextView)infoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    if ((trackInfoTitle != null) && (trackInfoTitle.length() > 0)) {
                        titleText.setText(trackInfoTitle);
                    } else {
                        // An empty or null title shows the track_has_no_title text instead.
                        titleText.setText(getString(R.string.track_has_no_title));
                    }
                }

                View artistHeading = infoView.findViewById(R.id.artist_heading);
                View artistLine = infoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView)infoView.findViewById(R.id.artist_text);
                if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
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

                View albumHeading = infoView.findViewById(R.id.album_heading);
                View albumLine = infoView.findViewById(R.id.album_line);
                TextView albumText = (TextView)infoView.findViewById(R.id.album_text);
                if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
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

                View yearHeading = infoView.findViewById(R.id.year_heading);
                View yearLine = infoView.findViewById(R.id.year_line);
                TextView yearText = (TextView)infoView.findViewById(R.id.year_text);
                if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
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

                View shoutcastHeading = infoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = infoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView)infoView.findViewById(R.id.shoutcast_text);
                if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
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

                View descriptionHeading = infoView.findViewById(R.id.description_heading);
                View descriptionLine = infoView.findViewById(R.id.description_line);
                TextView descriptionText = (TextView)infoView.findViewById(R.id.description_text);
                if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setText(trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);

                        // readjust scroll value
                        final ScrollView scrollView = (ScrollView)infoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // Wait for the rest of the UI to finish changing before scrolling
                            scrollView.post(new Runnable() {
                                                 public void run() {
                                                     scrollView.scrollTo(0, trackInfoScrollY);
                                                 }
                                             }
                            );
                        }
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
                break;
            }
            case 3: {
                final AudioItem item = pendingItem;
                // Without an item there is nothing to fetch; the progress dialog's removal is
                // posted so it runs after this prepare call returns.
                if (item == null) {
                    if (mainHandler != null) {
                        mainHandler.post(new Runnable() {
                            public void run() {
                                removeDialog(3);
                            }
                        });
                    }
                    break;
                }
                // Live streams get SHOUTcast status instead of file tags. A URL that failed before
                // skips the fetch. Error codes -3 and -1 record the URL in lastBadHtml; other
                // codes leave it eligible for another try.
                if (item.type.isLiveStream()) {
                    // get SHOUTcast info if needed
                    if (isNewHtml(item.uri)) {
                        pendingItem = item;
                        MetadataTask streamTask = new MetadataTask(new MetadataTask.LoadCallback() {
                            @Override
                            public void onLoaded(ShoutcastInfo info) {
                                showStreamInfo(item, info);
                            }

                            @Override
                            public void onError(String url, int code) {
                                if (code == -3 || code == -1) {
                                    lastBadHtml = url;
                                }
                            }
                        });
                        metadataTask = streamTask;
                        streamTask.execute(new String[]{item.uri});
                    } else {
                        showStreamInfo(item, ShoutcastInfo.empty());
                    }
                    break;
                }

                // Fetch the tag info of the audio file
                pendingItem = item;
                TrackInfoCallback infoListener = new TrackInfoCallback() {
                    @Override
                    public void onTrackInfo(TrackInfo trackInfo) {
                        // A null trackInfo yields empty strings. The values are captured as finals
                        // before posting to the main thread. An empty or null tag title falls back
                        // to the item's own title, and the description always comes from the item.
                        final String title = trackInfo != null ? trackInfo.title : "";
                        final String artist = trackInfo != null ? trackInfo.artist : "";
                        final String album = trackInfo != null ? trackInfo.album : "";
                        final String year = trackInfo != null ? trackInfo.year : "";
                        metadataTask = null;
                        pendingItem = null;
                        if (mainHandler != null) {
                            mainHandler.post(new Runnable() {
                                public void run() {
                                    removeDialog(3);
                                    trackInfoTitle = (title != null && title.length() > 0) ? title : item.title;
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
                if (item.isAsset()) {
                    AssetInfoTask assetTask = new AssetInfoTask(infoListener);
                    metadataTask = assetTask;
                    try {
                        String path = item.uri;
                        // The asset path is the playlist folder, a slash and the item URI, or the
                        // URI alone when the folder is null or empty. Example: folder
                        // Audio554143/playlist_67 and URI a.mp3 give
                        // Audio554143/playlist_67/a.mp3. An IOException from openFd drops the task
                        // and removes the progress dialog.
                        String folder = playlist != null ? playlist.folder : "Audio554143/playlist_67";
                        String assetPath = (folder != null) && !"".equals(folder) ? folder + "/" + path : path;
                        assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(assetPath)});
                    } catch (IOException e) {
                        e.printStackTrace();
                        metadataTask = null;
                        pendingItem = null;
                        if (mainHandler != null) {
                            mainHandler.post(new Runnable() {
                                public void run() {
                                    removeDialog(3);
                                }
                            });
                        }
                    }
                    break;
                }
                // Items that are neither live streams nor assets are read through FileInfoTask
                // using their URI.
                FileInfoTask fileTask = new FileInfoTask(infoListener);
                metadataTask = fileTask;
                fileTask.execute(new String[]{item.uri});
                break;
            }
            default: {
                break;
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent resultData) {
        // Request 50 comes from requestWriteSettings. The result code is not used;
        // canWriteSettings is asked again. When the grant is present and both pending values are
        // set, setSoundWithPermission resumes with the storage check, and a refusal clears the
        // pending values.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                int requestedAction = this.pendingPermRequest;
                int position = this.pendingPermissionPosition;
                if ((requestedAction != -1) && (position != -1)) {
                    setSoundWithPermission(requestedAction, position);
                }
            } else {
                pendingPermRequest = -1;
                pendingPermissionPosition = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, resultData);
    }

    // A missing TelephonyManager counts as a phone; only a device reporting PHONE_TYPE_NONE does
    // not.
    private boolean isPhoneDevice() {
        TelephonyManager manager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        return (manager == null) ||
                (manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    // Checks in order: external storage mounted, a playlist, a valid index, a non-live item, and a
    // phone radio for ringtones. Each failure shows its own toast. On success SetRingtoneService
    // gets the item, folder and type, and its result and error broadcasts reach
    // SetRingtoneReceiver.
    private void setSound(int position, int type) {
        if (isStorageMounted()) {
            AudioItem item = null;
            if (playlist != null) {
                if (playlist.isValidIndex(position)) {
                    item = playlist.getItem(position);
                }
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        String errorMessage = getString(R.string.unable_to_set_live_stream, getTypeLabel(type));
                        Toast.makeText(this, errorMessage, Toast.LENGTH_LONG).show();
                    } else if (!isPhoneDevice() && (type == android.media.RingtoneManager.TYPE_RINGTONE)) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    } else {
                        Intent serviceIntent = new Intent(this, SetRingtoneService.class);
                        serviceIntent.putExtra("com.mivorio.dev661033.app997082.SetRingtoneService.AUDIO_ITEM", item);
                        serviceIntent.putExtra("com.mivorio.dev661033.app997082.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        serviceIntent.putExtra("com.mivorio.dev661033.app997082.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(serviceIntent);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            String message = getString(R.string.unable_to_set_no_external_storage, getTypeLabel(type));
            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
        }
    }

    // Only the three RingtoneManager types used by setSound have labels; any other value throws
    // IllegalArgumentException.
    private String getTypeLabel(int type) {
        String label = "";
        switch (type) {
            case android.media.RingtoneManager.TYPE_RINGTONE:
                label = getString(R.string.ringtone);
                break;
            case android.media.RingtoneManager.TYPE_NOTIFICATION:
                label = getString(R.string.notification_sound);
                break;
            case android.media.RingtoneManager.TYPE_ALARM:
                label = getString(R.string.alarm_sound);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return label;
    }

    // Only MEDIA_MOUNTED counts, so read-only or removed storage blocks setting a sound.
    private static boolean isStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    // Example: title Song, artist Band, no album and year 1999 give "Song (Band, 1999)". A remote
    // item then gets a space and its URL. Without a title, only the URL is used. A non-empty
    // result is formatted through R.string.listening_to.
    private String getShareText(AudioItem item) {
        String nowPlaying = "";
        if (item != null) {
            String displayText = item.title;
            if ((displayText != null) && (displayText.length() > 0)) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = (artist != null) && (artist.length() > 0);
                boolean hasAlbum = (album != null) && (album.length() > 0);
                boolean hasYear = (year != null) && (year.length() > 0);

                // Artist, album and year are joined with a comma and a space inside one pair of
                // parentheses, keeping only the non-empty ones. Example: title Song and album Best
                // alone give Song (Best). With none of the three, no parentheses are added.
                if (hasArtist || hasAlbum || hasYear) {
                    displayText += " (";
                    if (hasArtist) {
                        displayText += artist;
                        if (hasAlbum) {
                            displayText += ", " + album;
                        }
                        if (hasYear) {
                            displayText += ", " + year;
                        }
                    } else if (hasAlbum) {
                        displayText += album;
                        if (hasYear) {
                            displayText += ", " + year;
                        }
                    } else if (hasYear) {
                        displayText += year;
                    }
                    displayText += ")";
                }

                if (item.isRemote()) {
                    if (displayText.length() > 0) {
                        displayText += " ";
                    }
                    displayText += item.uri;
                }
                nowPlaying = displayText;
            } else {
                String url = item.uri;
                if ((url != null) && (url.length() > 0)) {
                    nowPlaying = item.uri;
                }
            }
        }
        // An empty result stays empty instead of being formatted, so callers can tell it apart and
        // fall back to the app name.
        return nowPlaying.length() > 0 ? getString(R.string.listening_to, nowPlaying) : nowPlaying;
    }

    @Override
    public void onClick(View v) {

        if (v==null) {
            return;
        }
        int id = v.getId();

        if (id == R.id.play){
            // Play sends the playlist's current index, or 0 with no playlist. Unlike playTrack it
            // leaves the auto-resume setting as it is.
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.resumePosition = 0;

                Intent service = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                service.putExtra("com.mivorio.dev661033.app997082.extra.TRACK_INDEX", playlist == null ? 0 : playlist.getCurrentIndex());
                service.putExtra("com.mivorio.dev661033.app997082.extra.PLAYER_TYPE", 0);
                startService(service);
                getEventName();
                getString(R.string.Audio554143_activity_title);
            }
        } else if (id == R.id.pause){
            if (audioService != null) {
                Intent service = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                startService(service);
            }
        } else if (id == R.id.stop){
            if (audioService != null) {
                Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(intent);
            }
        } else if (id == R.id.prev){
            // When the service is not on this playlist, prev and next only move the local index
            // and redraw the list. Otherwise the service does the skip, and
            // isCurrentPlaylistPlaying being true already guarantees audioService is non-null.
            if (!isCurrentPlaylistPlaying()) {
                if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                return;
            }
            Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
            startService(intent);
        } else if (id == R.id.next){
            if (!isCurrentPlaylistPlaying()) {
                if (playlist != null) {
                    playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                return;
            }
            Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
            startService(intent);
        } else if (id == R.id.indicator_shuffle) {
            Playlist.ShuffleMode shuffleMode = getShuffleMode();
            if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            } else {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        } else if (id == R.id.indicator_repeat) {
            // Each tap moves to the next mode in the cycle OFF, ONE_TRACK, ALL_TRACKS, then OFF
            // again, with a toast naming the new mode.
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
            }
        }
    }

    // The refresh item's action view is expanded to show progress. Before the menu exists only
    // progressStartPending is set, which onCreateOptionsMenu replays and onSaveInstanceState
    // keeps.
    private void startRefreshProgress() {
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            progressStartPending = false;
        } else {
            progressStartPending = true;
        }
    }

    // The pending flag is cleared even when there is no menu item, so a stopped refresh is not
    // replayed later.
    private void stopRefreshProgress() {
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        progressStartPending = false;
    }

    // False while the cache service is unbound or the name is null or empty. Otherwise it checks
    // whether the file at the cache service's item path exists.
    private boolean cacheFileExists(String fileName) {
        return audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(audioCacheService.getItemPath(fileName)).exists();
    }

    // A real info object gives a title made of the item title, two line separators and the current
    // song title, or the item title alone when the song title is empty. The SHOUTcast text has
    // five lines: online when status is non-zero, then current and unique listeners, peak,
    // maximum, and bitrate. Artist, album and year are always blanked.
    private void setStreamInfo(AudioItem item, ShoutcastInfo info) {
        if (info != null && info != ShoutcastInfo.empty()) {
            String separator = System.getProperty("line.separator");
            if (info.getSongTitle().length() > 0) {
                trackInfoTitle = item.title + separator + separator + info.getSongTitle();
            } else {
                trackInfoTitle = item.title;
            }
            trackInfoShoutcast = new StringBuilder()
                    .append(getString(info.status != 0 ? R.string.metadata_status_online
                            : R.string.metadata_status_offline)).append(separator)
                    .append(getString(R.string.metadata_current_listeners,
                            Integer.valueOf(info.currentListeners), Integer.valueOf(info.uniqueListeners))).append(separator)
                    .append(getString(R.string.metadata_peak_listeners,
                            Integer.valueOf(info.peakListeners))).append(separator)
                    .append(getString(R.string.metadata_max_listeners,
                            Integer.valueOf(info.maxListeners))).append(separator)
                    .append(getString(R.string.metadata_bitrate,
                            Integer.valueOf(info.bitrate))).toString();
        } else {
            trackInfoTitle = item.title;
            trackInfoShoutcast = "";
        }
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * Hands the given playlist to the audio service, keeping the service's current track
     * selected when both playlists hold the same tracks.
     */
    private void syncServicePlaylist(Playlist currentPlaylist) {
        // When both are equal by isEqualTo, only the player state is copied. When the service's
        // list holds different tracks, the method returns and the service keeps its own list.
        // Otherwise the index is recovered: example, the service plays an item at its index 4 that
        // sits at 2 in ours, so indexOf by item, then by URI, gives 2.
        if ((audioService != null) && (currentPlaylist != null)) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                if (!servicePlaylist.isEqualTo(playlist)) {
                    if (!servicePlaylist.isSamePlaylist(currentPlaylist)) {
                        return;
                    }
                    int servicePlaylistIndex = servicePlaylist.getCurrentIndex();
                    if ((servicePlaylistIndex == -1) || !AudioItem.same(
                            servicePlaylist.getItem(servicePlaylistIndex), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            servicePlaylistIndex = currentPlaylist.indexOf(currentItem);
                            if (servicePlaylistIndex == -1) {
                                servicePlaylistIndex = currentPlaylist.indexOf(currentItem.uri);
                            }
                        } else {
                            servicePlaylistIndex = -1;
                        }
                    }
                    if (currentPlaylist.isValidIndex(servicePlaylistIndex)) {
                        currentPlaylist.setCurrentIndex(servicePlaylistIndex);
                    }
                }
                currentPlaylist.playerState = audioService.getState();
            }
            // Without a service playlist nothing is reconciled and the given playlist is simply
            // handed over.
            audioService.setPlaylist(currentPlaylist);
            audioService.resumePosition = 0;
        }
    }

    // Runs off the UI thread and brings the cache service's per-item flags and states in line with
    // the files on disk and the service's playback. doInBackground dereferences the activity
    // field, so it must be assigned before execute. It returns whether anything changed, so the
    // list is redrawn only when needed.
    final class PlaylistLoaderTask extends AsyncTask<Void, Void, Boolean> {

        Audio554143 activity;

        // This runs in a background thread.
        @Override
        protected Boolean doInBackground(Void... nothing) {
            Playlist listModel = activity.playlist;
            boolean notify = false;
            if ((listModel != null) && (activity.audioCacheService != null)) {
                boolean storageAvailable = CacheSettings.isCacheEnabled();
                boolean downloadQueued = CacheSettings.isAutoDownloadEnabled();
                int count;

                if (activity.audioService != null) {
                    // For items the cache knows: a cached flag whose file is missing, or with
                    // caching disabled, is cleared. DOWNLOADED without the flag is flagged when
                    // the file exists and reset to NONE when it does not. Queued remote non-live
                    // items are downloaded when auto-download is on. PLAYING or STREAMING left on
                    // a non-current item becomes STOPPED.
                    boolean currentPlaylistSelected =
                            activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    // When another playlist is active, the current item is AudioItem.empty(), so
                    // no row is treated as current.
                    AudioItem currentItem = currentPlaylistSelected ?
                            activity.audioService.getCurrentItem() : AudioItem.empty();

                    count = activity.playlist.size();
                    for (int i = 0; i < count; ++i) {
                        if (isCancelled()) {
                            break;
                        }
                        AudioItem item = activity.playlist.getItem(i);
                        if (item == null) {
                            continue;
                        }

                        String url = item.uri;
                        boolean isCurrent = item.matches(currentItem);

                        if (activity.audioCacheService.containsItem(url)) {
                            CacheItem cacheItem = activity.audioCacheService.getCacheItem(url);
                            if (cacheItem.cached) {
                                if (!(storageAvailable && activity.cacheFileExists(cacheItem.fileName))) {
                                    activity.audioCacheService.setItemFlag(url, false);
                                    notify = true;
                                }
                            } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                if (storageAvailable && activity.cacheFileExists(cacheItem.fileName)) {
                                    activity.audioCacheService.setItemFlag(url, true);
                                } else {
                                    activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.NONE);
                                }
                                notify = true;
                            }

                            CacheItem.CacheState cacheState = cacheItem.state;
                            if (downloadQueued && (cacheState == CacheItem.CacheState.QUEUED)) {
                                // Live streams should never go on the download queue.
                                if (item.isRemote() && !item.type.isLiveStream()) {
                                    activity.audioCacheService.download(item.uri);
                                }
                            } else if ((cacheState == CacheItem.CacheState.PLAYING) ||
                                    (cacheState == CacheItem.CacheState.STREAMING)) {
                                // Remove any stuck states
                                if (!currentPlaylistSelected || !isCurrent) {
                                    activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.STOPPED);
                                    notify = true;
                                }
                            }
                        }

                        // The current item's state follows the service: STREAMING or PLAYING while
                        // playing, depending on isStreaming, and PAUSED while paused.
                        if (currentPlaylistSelected && isCurrent) {
                            if (activity.audioService.isPlaying()) {
                                boolean isStreaming = activity.audioService.isStreaming();
                                if (isStreaming) {
                                    activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.STREAMING);
                                } else {
                                    activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.PLAYING);
                                }
                                notify = true;
                            } else if (activity.audioService.isPaused()) {
                                activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.PAUSED);
                                notify = true;
                            }
                        }
                    }
                } else {
                    // Without a service only the flag and file checks run; items whose cached file
                    // is present, and uncached items not in DOWNLOADED, are skipped without
                    // marking a change.
                    count = activity.playlist.size();
                    for (int i = 0; i < count; ++i) {
                        if (isCancelled()) {
                            break;
                        }
                        AudioItem item = activity.playlist.getItem(i);
                        if (item == null) {
                            continue;
                        }

                        String url = item.uri;
                        if (activity.audioCacheService.containsItem(url)) {
                            CacheItem cacheItem = activity.audioCacheService.getCacheItem(url);
                            if (cacheItem.cached) {
                                if (storageAvailable && activity.cacheFileExists(cacheItem.fileName)) {
                                    continue;
                                }
                                activity.audioCacheService.setItemFlag(url, false);
                            } else if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                continue;
                            } else {
                                if (storageAvailable && activity.cacheFileExists(cacheItem.fileName)) {
                                    activity.audioCacheService.setItemFlag(url, true);
                                } else {
                                    activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.NONE);
                                }
                            }
                            notify = true;
                        }
                    }
                }
            }
            return notify;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            // A cancelled task or one that changed nothing leaves the list as it is.
            if (!isCancelled() && result &&
                    (activity.recyclerView != null)) {

                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected void onCancelled() {
        }
    }

    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Broadcasts are ignored unless the service's playlist is this screen's, so events for
            // another list do not change these controls.
            if (!isCurrentPlaylistPlaying()) {
                return;
            }
            if ("com.mivorio.dev661033.app997082.broadcast.STATE_CHANGED".equals(action)) {
                String newState = intent.getStringExtra("com.mivorio.dev661033.app997082.extra.STATE");
                intent.getIntExtra("com.mivorio.dev661033.app997082.extra.PLAYER_TYPE", 0);
                // The state name is parsed with valueOf, so a missing extra throws
                // NullPointerException and an unknown name throws IllegalArgumentException.
                AudioService.PlaybackState playbackState = AudioService.PlaybackState.valueOf(newState);
                switch (playbackState) {
                    case Stopped:
                        // On Stopped the bar and time reset, the play button shows, and the
                        // blinker stops. The title is blanked unless it already shows the no_track
                        // text.
                        if (seekBar == null) {
                            seekBar = (SeekBar)findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        setPlayButtonsVisible(false);
                        resetBlinker();
                        if ((statusText != null) &&
                                !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        setPlayButtonsVisible(true);
                        resetBlinker();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;
                    case Playing: {
                        updateAudioControls();
                        setPlayButtonsVisible(true);
                        resetBlinker();
                        break;
                    }
                    case Paused:
                        setPlayButtonsVisible(false);
                        if (blinker != null) {
                            blinker.start();
                        }
                        break;
                    default:
                        break;
                }
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev661033.app997082.broadcast.POSITION_CHANGED".equals(action)) {
                // Position updates are dropped while seekBar is null, as after onStop until
                // updateAudioControls finds the bar again.
                if (seekBar != null) {
                    int seekPosition = intent.getIntExtra("com.mivorio.dev661033.app997082.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    setCurrentTime(TimeFormatter.format(seekPosition));
                }
            } else if ("com.mivorio.dev661033.app997082.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String trackTitle = intent.getStringExtra("com.mivorio.dev661033.app997082.extra.NOW_PLAYING_TEXT");
                // An empty or missing title shows the no_track text. While the service is stopped,
                // a title arriving when the bar shows something other than no_track is replaced
                // with an empty string.
                if ((trackTitle == null) || (trackTitle.length() == 0)) {
                    trackTitle = getString(R.string.no_track);
                } else {
                    if ((audioService != null) &&
                            (audioService.getState() == AudioService.PlaybackState.Stopped) &&
                            (statusText != null)) {

                        if (!statusText.equals(getString(R.string.no_track))) {
                            trackTitle = "";
                        }
                    }
                }
                setTrackTitle(trackTitle);
            } else if ("com.mivorio.dev661033.app997082.broadcast.TRACK_CHANGED".equals(action)) {
                // Nothing to update
            } else if ("com.mivorio.dev661033.app997082.broadcast.ERROR".equals(action)) {
                String error = intent.getStringExtra("com.mivorio.dev661033.app997082.extra.ERROR_MESSAGE");
                if (error != null) {
                    setTrackTitle(error);
                }
            }
        }

    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    // Registered in onStart for the ringtone service's result and error actions; onReceive takes
    // no action on either.
    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
        }

    }

    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev661033.app997082.Audio554143.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {

                // Before the playlist is replaced, this decides whether the service should be
                // switched to the new one. That is true when the service has no playlist or holds
                // one matching the old list, and false with no service.
                boolean interruptCurrentTrack = audioService != null;
                if (audioService != null) {
                    Playlist servicePlaylist = audioService.getPlaylist();
                    if (servicePlaylist != null) {
                        interruptCurrentTrack = servicePlaylist.isSamePlaylist(playlist);
                    }
                }

                // The modes are read before the new playlist replaces the old one and are copied
                // onto it, so the saved or current modes survive a reload.
                Playlist.RepeatMode currentRepeatMode = getRepeatMode();
                Playlist.ShuffleMode currentShuffleMode = getShuffleMode();
                Playlist newPlaylist = Audio554143_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = currentRepeatMode;
                    playlist.shuffleMode = currentShuffleMode;

                    syncServicePlaylist(playlist);
                    updatePlaylistView();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    // A loaded playlist is saved again at once; after an expansion the manager was
                    // already told to save through SAVE_AFTER_EXPANDING.
                    savePlaylistFile();

                    if (interruptCurrentTrack) {
                        audioService.setPlaylist(playlist);
                        audioService.resumePosition = 0;
                    }

                    updateAudioControls();
                    if (audioService != null) {
                        if (isCurrentPlaylistPlaying() && (audioService.getState() == AudioService.PlaybackState.Paused)) {
                            if (blinker != null) {
                                blinker.start();
                            }
                        }
                    }
                }
            } else if ("com.mivorio.dev661033.app997082.Audio554143.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {

                // Now create a new playlist
                expandPlaylist();
            } else if ("com.mivorio.dev661033.app997082.Audio554143.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean interruptCurrentTrack = audioService != null;
                if (audioService != null) {
                    Playlist servicePlaylist = audioService.getPlaylist();
                    if (servicePlaylist != null) {
                        interruptCurrentTrack = servicePlaylist.isSamePlaylist(playlist);
                    }
                }

                Playlist.RepeatMode currentRepeatMode = getRepeatMode();
                Playlist.ShuffleMode currentShuffleMode = getShuffleMode();
                Playlist newPlaylist = Audio554143_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = currentRepeatMode;
                    playlist.shuffleMode = currentShuffleMode;

                    syncServicePlaylist(playlist);
                    updatePlaylistView();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    if (interruptCurrentTrack) {
                        audioService.setPlaylist(playlist);
                        audioService.resumePosition = 0;
                    }
                }
                // The spinner stops whether or not the manager produced a playlist.
                stopRefreshProgress();
            } else if ("com.mivorio.dev661033.app997082.Audio554143.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // Nothing to update
            } else if ("com.mivorio.dev661033.app997082.Audio554143.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusName = intent.getStringExtra("com.mivorio.dev661033.app997082.PlaylistManager.extra.STATUS");
                if (statusName != null) {
                    // Only an expansion error stops the spinner; load and save errors change
                    // nothing. valueOf throws on a status name that is not a PlaylistStatus
                    // constant.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);
                    switch (status) {
                        case ERROR_LOADING:
                            break;
                        case ERROR_EXPANDING:
                            stopRefreshProgress();
                            break;

                        case ERROR_SAVING:
                            break;
                    }
                }
            }
        }

    }

    // Asks the manager to read the saved playlist file and accept it only within the given age.
    // The answer arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, and the second starts an
    // expansion.
    private void loadPlaylist(long millisecondsValid) {
        Intent intent = new Intent("com.mivorio.dev661033.app997082.Audio554143.PlaylistManager.action.LOAD", null,
                this, Audio554143_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev661033.app997082.PlaylistManager.extra.FILENAME", "Audio554143_playlist.json");
        intent.putExtra("com.mivorio.dev661033.app997082.PlaylistManager.extra.MAX_AGE_MILLISECS", millisecondsValid);
        startService(intent);
    }

    // The playlist is handed over through the manager's static setCurrentPlaylist rather than the
    // intent; only the file name goes as an extra.
    private void savePlaylistFile() {
        Intent intent = new Intent("com.mivorio.dev661033.app997082.Audio554143.PlaylistManager.action.SAVE", null,
                this, Audio554143_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev661033.app997082.PlaylistManager.extra.FILENAME", "Audio554143_playlist.json");
        Audio554143_PlaylistManager.setCurrentPlaylist(playlist);

        startService(intent);
    }

    // seekBar is found again on every call because onStop nulls it. When the service's playlist is
    // ours and it has a track, the bar's max is the duration, the title is rewritten if unset or
    // showing no_track, and -1 positions or durations show 0:00. Progress updates start after 1000
    // ms while playing. Otherwise every control resets to the no-track state.
    private void updateAudioControls() {
        seekBar = (SeekBar)findViewById(R.id.seekbar);
        if (seekBar != null) {
            if ((audioService != null) && isCurrentPlaylistPlaying()) {
                seekBar.setEnabled(true);
                if (audioService.hasCurrentTrack()) {
                    seekBar.setMax(audioService.getDuration());
                    if ((trackTitleView == null) ||
                            (statusText == null) ||
                            (statusText.equals(getString(R.string.no_track)))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int seekPosition = audioService.getPosition();
                    if (seekPosition != -1) {
                        seekBar.setProgress(seekPosition);
                        setCurrentTime(TimeFormatter.format(seekPosition));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                    int totalDuration = audioService.getDuration();
                    if (totalDuration != -1) {
                        setTotalTime(TimeFormatter.format(totalDuration));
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

                    public void onStartTrackingTouch(SeekBar seekBar) {}

                    // Only drags by the user seek, and only when this playlist is the service's;
                    // the time label follows the thumb in both cases.
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser && (audioService != null)) {
                            if (isCurrentPlaylistPlaying()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTime(TimeFormatter.format(progress));
                        }
                    }

                    public void onStopTrackingTouch(SeekBar seekBar) {}
                });
                setPlayButtonsVisible(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                setPlayButtonsVisible(false);
                setCurrentTime("0:00");
                setTotalTime("0:00");
                setTrackTitle(getString(R.string.no_track));
                resetBlinker();

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    // Exactly one of the two buttons is visible. Pause shows only when asked and the service's
    // playlist is ours, and play shows otherwise.
    private void setPlayButtonsVisible(boolean showPause) {
        boolean showPauseButton = showPause && isCurrentPlaylistPlaying();
        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            if (showPauseButton) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (showPauseButton) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        Playlist.ShuffleMode playlistMode = shuffleMode;
        ImageButton imageButton = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (imageButton != null) {
            // SHUFFLE keeps the current drawable and tints it primaryColor. Every other mode sets
            // the shuffle icon with the idle accentColor tint.
            switch (playlistMode) {
                case SEQUENTIAL:
                    imageButton.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_shuffle_black_24dp));
                    imageButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    imageButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    imageButton.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_shuffle_black_24dp));
                    imageButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        ImageView imageView = (ImageView)findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            // ONE_TRACK uses the repeat-one icon and ALL_TRACKS the plain repeat icon, both tinted
            // primaryColor. OFF and any other mode show the plain icon in accentColor.
            switch (repeatMode) {
                case OFF:
                    imageView.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    imageView.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_repeat_one_black_24dp));
                    imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    imageView.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                    imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    imageView.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    // Empty or null messages are skipped. The single LENGTH_SHORT toast is created on first use
    // and then reused with new text.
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

    private void setTotalTime(String string) {
        if (totalTimeView == null) {
            totalTimeView = (TextView)findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(string);
        }
    }

    private void setCurrentTime(String string) {
        if (currentTimeView == null) {
            currentTimeView = (TextView)findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(string);
        }
    }

    private void setTrackTitle(String string) {
        // statusText is updated even when the view cannot be found, so onSaveInstanceState and the
        // no_track checks still see the latest title.
        statusText = string;
        if (trackTitleView == null) {
            trackTitleView = (TextView)findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(string);
        }
    }

    private void resetBlinker() {
        // When currentTimeView has not been looked up yet, the blinker is left as it is.
        if ((blinker != null) && (currentTimeView != null)) {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    protected final String getActivityType() {
        return "Audio";
    }
}
