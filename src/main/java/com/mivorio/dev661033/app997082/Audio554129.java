/*
 * Presents a fixed audio playlist built from resource arrays, lets the user play, pause, skip,
 * shuffle, repeat and seek through a bound playback service, and offers per-track info, sharing,
 * caching and sound-setting actions. The playlist is either built in onCreate or obtained from the
 * playlist manager service, which loads, expands and saves a JSON copy and answers through local
 * broadcasts that PlaylistManagerReceiver applies. onStart binds to the playback service and
 * registers three receivers, and onStop undoes all of it; on connection the service's playlist is
 * adopted or replaced, and most controls act only while the service holds this playlist. Shuffle
 * and repeat modes are stored in preferences and pushed to both the local and the service's
 * playlist. Track details are fetched by background tasks whose callbacks post to the main-thread
 * handler, and setting a sound passes a write-settings step and a storage permission step before
 * SetRingtoneService runs.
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
 * Hosts the playlist screen and is the listener for its own transport buttons and for the
 * adapter's row clicks and row context menus, which is why refreshPlaylistView passes this
 * activity three times when it builds the PlaylistAdapter.
 */
public class Audio554129 extends MivorioActivity
        implements View.OnClickListener, PlaylistAdapter.ContextMenuListener, PlaylistAdapter.ItemClickListener {

    /**
     * Playlist shown in the list. It may be replaced by the service's own instance when both
     * describe the same playlist (onServiceConnected), or by the instance the playlist manager
     * hands back after loading or expanding, so no code should hold on to an older reference to
     * it.
     */
    private Playlist playlist;
    /**
     * Asks for track 0 to start once both a playlist and a bound service exist; onServiceConnected
     * or refreshPlaylistView, whichever sees both first, consumes and clears it. autoPlayTrack
     * takes priority when both are set.
     */
    private boolean startPlaybackPending;
    /**
     * Raised while the activity hands over a non-configuration instance and lowered again in
     * onPause.
     */
    private boolean configRetained;
    /**
     * Background cache reconciliation task; onStop cancels it and drops the reference, so its
     * loops stop at their next isCancelled check.
     */
    private PlaylistLoadTask loadTask;
    private com.mivorio.dev661033.app997082.PlaylistLoadTask metadataTask;
    /**
     * Playback service taken from the binder in onServiceConnected and cleared in onDestroy.
     * Binding is asynchronous, so this is null for the first part of each start, and nearly every
     * method checks it before use.
     */
    private AudioService audioService;
    private AudioCacheService cacheService;
    /**
     * Both flags guard binding: bindPending is raised before bindService so a second onStart
     * before the connection arrives does not bind again, and onStop unbinds when either flag is
     * set, covering a bind whose callback has not come yet.
     */
    private boolean serviceBound;
    /**
     * Set and cleared only by cacheConnection's callbacks.
     */
    private boolean cacheServiceBound;
    private boolean bindPending;
    /**
     * Each receiver is created and registered in onStart only while its field is null, and
     * unregistered and nulled in onStop, so each start registers each receiver at most once.
     */
    private SetRingtoneReceiver ringtoneReceiver;
    /**
     * The list and its layout manager are set up in onCreate; layoutManager is also used to save
     * and restore the first visible row.
     */
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * True when the track arrays call for the playlist manager service to build the list instead
     * of building it directly in onCreate; saved across recreation.
     */
    private boolean playlistExpandable;
    /**
     * Records a request to show refresh progress made while the refresh menu item did not exist
     * yet; onCreateOptionsMenu replays it. Saved across recreation.
     */
    private boolean startProgressWhenReady;
    /**
     * Keeps the refresh action in the options menu; set whenever the playlist is expandable.
     */
    private boolean needRefreshAction;
    /**
     * Refresh menu item whose action view serves as the progress indicator; null while the menu is
     * not built or the refresh action was removed.
     */
    private MenuItem refreshItem;
    /**
     * Static, so a single checker is shared by every instance of this activity for the life of the
     * process; isAdEnabled asks it with the key "none".
     */
    private static MivorioActivity.AdConfig startupChecker = new MivorioActivity.AdConfig();
    private static boolean firstLaunch = true;
    /**
     * -1 means not yet resolved; onCreate fills it from AppInfo, and the share fallback text
     * passes it to AppInfo.getAppName.
     */
    int themeId = -1;
    /**
     * These four flags gate context-menu entries and their handlers: ringtone, notification sound
     * and alarm sound start false and sharing starts true in the constructor. shareActionEnabled
     * decides whether the share action stays in the options menu.
     */
    private boolean ringtoneEnabled;
    private boolean notificationEnabled;
    private boolean alarmEnabled;
    private boolean shareEnabled;
    private boolean shareActionEnabled;
    private Toast toast;
    /**
     * Default only; onStart replaces it with the stored player type.
     */
    private PlayerType playerType = PlayerType.STREAM;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * Polls the service once a second while it is playing; built in the constructor.
     */
    private Runnable progressUpdater;
    private TextView trackTitleView;
    private SeekBar seekBar;
    /**
     * Display rotation read in onCreate; -1 until then.
     */
    private int displayRotation;
    /**
     * Track index from the launching intent's AutoPlayTrack extra, or -1 for none. It stays set
     * until a bound service and a playlist are both present, and is then consumed once.
     */
    private int autoPlayTrack;
    /**
     * Kept in fields so the very ServiceConnection object passed to bindService can later be
     * passed to unbindService, which needs the same object.
     */
    private ServiceConnection audioConnection;
    private ServiceConnection cacheConnection;
    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * primaryColor tints the main controls and active mode indicators, secondaryColor the inactive
     * indicators; applyThemeColors recomputes both. controlsColor becomes the background of the
     * controls strip.
     */
    private int primaryColor;
    private int secondaryColor;
    private int controlsColor;
    /**
     * Timer that toggles the elapsed-time view while playback is paused; titleBlinkOn holds the
     * visibility the next tick applies.
     */
    private BlinkTimer titleBlinker;
    private boolean titleBlinkOn;
    /**
     * Created together with the activity on the main thread, so runnables posted from task
     * callbacks run on the UI thread, where dialogs may be changed.
     */
    private final Handler handler = new Handler();
    /**
     * Root of the track info dialog's layout, kept so onPrepareDialog can fill it and
     * onSaveInstanceState can read its scroll offset.
     */
    private View trackInfoView;
    /**
     * True while the track info dialog is on screen; its OK button and its cancel listener reset
     * it. It is saved and restored, and in onCreate it makes the playlist reload ignore the cache
     * age.
     */
    boolean showingTrackInfo;
    /**
     * Item whose details are being fetched. It is saved as a parcel under STATE_GETTING_TRACK_INFO
     * only while non-null, which is how onCreate tells that a fetch was under way.
     */
    AudioItem trackInfoItem;
    /**
     * Background task fetching track details; cancelled from the progress dialog's cancel listener
     * and in onDestroy.
     */
    TrackInfoTask trackInfoTask;
    /**
     * URL of the last live stream whose metadata load reported error code -3 or -1. It is written
     * from the metadata callback and read on the UI thread; volatile makes the write visible
     * across threads.
     */
    volatile String lastBadHtml;
    /**
     * Dialog contents are kept in fields and saved to the bundle, so a recreated track info dialog
     * shows the same text and scroll offset without fetching again.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Ids of the two managed dialogs created in onCreateDialog and filled in onPrepareDialog.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_GETTING_TRACK_INFO = 3;
    /**
     * Bundle keys for the state written in onSaveInstanceState and read back in onCreate.
     */
    private static final String STATE_GETTING_TRACK_INFO = "GettingTrackInfo";
    private static final String STATE_SHOWING_TRACK_INFO = "ShowingTrackInfo";
    private static final String STATE_LAST_BAD_HTML = "LastBad7Html";
    private static final String STATE_TRACK_INFO_TITLE = "TrackInfoTitle";
    private static final String STATE_TRACK_INFO_ALBUM = "TrackInfoAlbum";
    private static final String STATE_TRACK_INFO_ARTIST = "TrackInfoArtist";
    private static final String STATE_TRACK_INFO_YEAR = "TrackInfoYear";
    private static final String STATE_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    private static final String STATE_TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
    private static final String STATE_TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
    private static final String STATE_START_PROGRESS_WHEN_READY = "StartProgressWhenActionReady";
    private static final String STATE_NEED_REFRESH_ACTION = "NeedRefreshAction";
    private static final String STATE_PLAYLIST_EXPANDABLE = "PlaylistIsExpandable";
    private static final String STATE_STATUS_TEXT = "StatusText";
    /**
     * Extras read from the launching intent, on a fresh start only.
     */
    private static final String EXTRA_AUTO_PLAY_TRACK = "AutoPlayTrack";
    private static final String EXTRA_NOTIFICATION = "fromNotification";
    private String statusText;
    /**
     * Sound request code and track index waiting on a permission decision; -1 means nothing is
     * pending. Each outcome path (grant, refusal, cancel, dialog dismissal) resets both.
     */
    private int pendingRequestCode;
    private int pendingRequestValue;
    /**
     * Codes 1 to 3 serve both as permission request codes and as the selector of the
     * RingtoneManager type in requestStoragePermission and onRequestPermissionsResult.
     */
    private static final int REQUEST_RINGTONE = 1;
    private static final int REQUEST_NOTIFICATION_SOUND = 2;
    private static final int REQUEST_ALARM_SOUND = 3;
    /**
     * Request code for coming back from the system write-settings screen, checked in
     * onActivityResult.
     */
    private static final int REQUEST_WRITE_SETTINGS = 50;
    /**
     * Process-local broadcast manager used to register and unregister the three receivers;
     * broadcasts sent through it stay inside the app.
     */
    private LocalBroadcastManager broadcastManager;

    /**
     * Reads the class list from the activity_000_classes array resource.
     */
    @Override
    public final String[] getActivityClasses() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected final String getActivityTitle() {
        return getString(R.string.Audio554129_activity_title);
    }

    @Override
    protected final String getActivityType() {
        return "Audio";
    }

    @Override
    protected void onUserLeaveHint() {}

    /**
     * Asks the shared static checker, so every instance of this activity gets the same answer for
     * the same state.
     */
    @Override
    protected final boolean isAdEnabled() {
        return startupChecker.isEnabled(this, "none");
    }

    @Override
    protected final void setContentLayout() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Sets defaults and builds the connection, blink and progress callbacks once per instance, so
     * the objects registered in onStart are the same ones released in onStop.
     */
    public Audio554129() {
        // No permission request is pending until a context-menu action stores one.
        pendingRequestCode = -1;
        pendingRequestValue = -1;
        toast = null;
        // Starting tint, kept until applyThemeColors finds a toolbar theme to derive the colors
        // from.
        primaryColor = -536870913;
        secondaryColor = -536870913;
        serviceBound = false;
        bindPending = false;
        ringtoneEnabled = false;
        notificationEnabled = false;
        alarmEnabled = false;
        shareEnabled = true;
        shareActionEnabled = true;
        titleBlinkOn = false;
        displayRotation = -1;
        autoPlayTrack = -1;
        // Connection for the playback service: once bound it adopts or hands over the playlist,
        // replays any pending auto-play request and redraws the mode indicators.
        audioConnection = new ServiceConnection() {
            @Override
            public final void onServiceConnected(ComponentName name, IBinder binder) {
                // The binder exposes the service through a reference whose get() may return null,
                // which is why the following steps test audioService again.
                audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
                serviceBound = true;
                // Runs before the playlist hand-over, so the controls first reflect whatever the
                // service held at connection time; later broadcasts refine them.
                updateControls();

                // Blink the elapsed time while this playlist is paused.
                if (audioService != null && isCurrentPlaylistPlaying()) {
                    AudioService.PlaybackState state = audioService.getState();
                    if (state == AudioService.PlaybackState.Paused) {
                        if (titleBlinker != null) {
                            titleBlinker.start();
                        }
                    }
                }

                // Three cases: the service has no playlist or an empty one, so it takes ours; it
                // holds the same playlist, so this screen adopts its instance to share current
                // index and state and points the adapter at it; or it plays another playlist,
                // which is left untouched.
                if (playlist != null && audioService != null) {
                    Playlist audioPlaylist = audioService.getPlaylist();
                    if (audioPlaylist == null || audioPlaylist.size() == 0) {
                        audioService.setPlaylist(playlist);
                        // Playback starts from the beginning of a track rather than from a
                        // remembered offset.
                        audioService.resumePosition = 0;
                        audioService.setAutoResume(false);
                    }
                    else if (playlist.isSamePlaylist(audioPlaylist)) {
                        playlist = audioPlaylist;
                        audioService.resumePosition = 0;
                        audioService.setAutoResume(false);

                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(audioPlaylist);
                        }
                    }

                    // autoPlayTrack wins over startPlaybackPending; both are cleared so
                    // refreshPlaylistView does not start playback a second time. If the playlist
                    // is still loading, both stay set for refreshPlaylistView.
                    if (autoPlayTrack >= 0) {
                        playTrack(autoPlayTrack);
                        autoPlayTrack = -1;
                        startPlaybackPending = false;
                    }
                    else if (startPlaybackPending) {
                        playTrack(0);
                        startPlaybackPending = false;
                    }
                }

                // Indicators are redrawn after binding because getShuffleMode and getRepeatMode
                // may fall back to the service's values.
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                updateShuffleIndicator(shuffleMode);
                Playlist.RepeatMode repeatMode = getRepeatMode();
                updateRepeatIndicator(repeatMode);
            }

            @Override
            public final void onServiceDisconnected(ComponentName name) {
                // Only the flag is cleared; audioService keeps its last value until onDestroy.
                serviceBound = false;
            }
        };
        // Connection for the cache service; once connected it selects the shared cache file and
        // merges this screen's own cache file into it.
        cacheConnection = new ServiceConnection() {
            @Override
            public final void onServiceConnected(ComponentName name, IBinder binder) {
                cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
                cacheServiceBound = true;
                cacheService.setCurrentCache("audio_cache.dat");
                cacheService.mergeCache("Audio554129_cache.dat");
            }

            @Override
            public final void onServiceDisconnected(ComponentName name) {
                // Losing the connection also drops the metadata task reference.
                cacheServiceBound = false;
                metadataTask = null;
            }
        };
        // Toggles the elapsed time display on each tick.
        titleBlinker = new BlinkTimer(new Runnable() {
            @Override
            public final void run() {
                if (currentTimeView != null) {
                    if (titleBlinkOn) {
                        currentTimeView.setVisibility(View.VISIBLE);
                    }
                    else {
                        currentTimeView.setVisibility(View.INVISIBLE);
                    }
                    // The flag flips after every tick, so visibility alternates; since it starts
                    // false, the first tick hides the time.
                    titleBlinkOn = !titleBlinkOn;
                }
            }
        });
        // Self-rescheduling refresh of the seek bar and elapsed time. It posts itself again after
        // 1000 ms only while the service reports playing, so a pause or stop ends the loop; a null
        // seekBar, as after onStop, ends it too.
        progressUpdater = new Runnable() {
            @Override
            public final void run() {
                if (audioService == null) {
                    return;
                }

                if (seekBar != null) {
                    int pos = audioService.getPosition();
                    // -1 means the service has no position, so the time text is reset to 0:00.
                    if (pos != -1) {
                        seekBar.setProgress(pos);
                        String currentTime = TimeFormatter.format(pos);
                        setCurrentTime(currentTime);
                    }
                    else {
                        seekBar.setProgress(pos);
                        setCurrentTime("0:00");
                    }

                    boolean isPlaying = audioService.isPlaying();
                    if (isPlaying) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        };
    }

    /**
     * Builds the controls and the list, restores saved track-info and status state, then gets the
     * playlist either directly from resource arrays or through the playlist manager service.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        broadcastManager = LocalBroadcastManager.getInstance(this);

        setActivityTitle(R.string.Audio554129_activity_title);

        ViewStub controlsStub = (ViewStub) findViewById(R.id.music_controls);
        if (controlsStub != null) {
            controlsStub.setLayoutResource(R.layout.music_controls);
            // View.NO_ID keeps the inflated root's own id, which onThemeColorsChanged looks
            // up as R.id.music_controls.
            controlsStub.setInflatedId(View.NO_ID);
            // When inflation yields no view, the stub is hidden.
            if (controlsStub.inflate() == null) {
                controlsStub.setVisibility(View.GONE);
            }
        }

        // The buttons are cached here and reused by setPlayButtonsVisible, which looks them up
        // itself while still null.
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
        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }
        ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }

        // Assumes the layout contains R.id.recycler, as the next line uses it without a null
        // check.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Only the -1 default is replaced; a value already set is kept.
        if (themeId == -1) {
            themeId = AppInfo.getAppNameResId(this);
        }

        // True when the bundle held a track info item, meaning a fetch was under way when state
        // was saved.
        boolean showingTrackInfoState = false;
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean(STATE_SHOWING_TRACK_INFO);
            lastBadHtml = savedInstanceState.getString(STATE_LAST_BAD_HTML);
            trackInfoItem = (AudioItem) savedInstanceState.getParcelable(STATE_GETTING_TRACK_INFO);
            if (trackInfoItem != null) {
                showingTrackInfoState = true;
            }
            trackInfoTitle = savedInstanceState.getString(STATE_TRACK_INFO_TITLE);
            trackInfoAlbum = savedInstanceState.getString(STATE_TRACK_INFO_ALBUM);
            trackInfoArtist = savedInstanceState.getString(STATE_TRACK_INFO_ARTIST);
            trackInfoYear = savedInstanceState.getString(STATE_TRACK_INFO_YEAR);
            trackInfoShoutcast = savedInstanceState.getString(STATE_TRACK_INFO_SHOUTCAST);
            trackInfoDescription = savedInstanceState.getString(STATE_TRACK_INFO_DESCRIPTION);
            trackInfoScrollY = savedInstanceState.getInt(STATE_TRACK_INFO_SCROLL_Y, 0);
            statusText = savedInstanceState.getString(STATE_STATUS_TEXT);
            // Restores the status line so the last title shows at once, before the service
            // rebinds.
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            startProgressWhenReady = savedInstanceState.getBoolean(STATE_START_PROGRESS_WHEN_READY);
            needRefreshAction = savedInstanceState.getBoolean(STATE_NEED_REFRESH_ACTION);
            playlistExpandable = savedInstanceState.getBoolean(STATE_PLAYLIST_EXPANDABLE);
        }

        Intent intent = getIntent();
        // Read only when not recreating from a bundle, so a rotation does not replay the auto-play
        // request.
        if (intent != null && savedInstanceState == null) {
            autoPlayTrack = intent.getIntExtra(EXTRA_AUTO_PLAY_TRACK, -1);
            intent.getBooleanExtra(EXTRA_NOTIFICATION, false);
        }

        startPlaybackPending = false;
        // When the manager is idle, the playlist is either requested from it (expandable case) or
        // built on the spot; when it is busy, this instance waits for its broadcast rather than
        // starting a second request.
        if (!Audio554129_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio554129_track_types,
                    R.array.Audio554129_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // 86400000 ms is 24 hours, the greatest age of the saved playlist file the manager
                // is asked to accept; 0 is used while a track info dialog is showing or being
                // fetched.
                long maxAgeMilliSecs = 86400000L;
                if (showingTrackInfo || showingTrackInfoState) {
                    maxAgeMilliSecs = 0L;
                }

                loadPlaylist(maxAgeMilliSecs);
            }
            else {
                // Builds the playlist straight from the four parallel arrays of files, titles,
                // descriptions and types. The folder is the assets sub-folder prefix later used to
                // open asset tracks, and the id is the class name, so every instance builds a
                // playlist with the same id.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.folder = "Audio554129/playlist_55";
                Playlist.PlaylistBuilder tracksBuilder = builder.addTracks(this, R.array.Audio554129_track_files,
                        R.array.Audio554129_track_titles,
                        R.array.Audio554129_track_descriptions,
                        R.array.Audio554129_track_types);
                tracksBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
                tracksBuilder.shuffleMode = getShuffleMode();
                tracksBuilder.repeatMode = getRepeatMode();
                tracksBuilder.id = getClass().getName();
                playlist = tracksBuilder.build();

                // Attaches the adapter and, if the service is already bound, handles any pending
                // auto-play request.
                refreshPlaylistView();
            }
        }
        else {
            // Expandability is recomputed only on a fresh start; after recreation the restored
            // value is kept.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio554129_track_types,
                        R.array.Audio554129_track_files);
                needRefreshAction = playlistExpandable;
            }
            // If the manager is expanding, progress is shown now; with no menu built yet the
            // request is recorded and replayed in onCreateOptionsMenu.
            if (Audio554129_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        // Hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdHelper.loadAd(this, adLayout);

        // Rotation is recorded only when a default display is available.
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // -1 asks applyThemeColors to derive the tint from the toolbar theme.
        applyThemeColors(-1);
    }

    /**
     * Computes primaryColor (given, or derived from the toolbar theme's text color when
     * primaryDark is -1) and secondaryColor (derived from that text color and primaryColor, or
     * equal to primaryColor without a toolbar theme), then tints each control found in the layout;
     * missing views are skipped.
     */
    private void applyThemeColors(int primaryDark) {
        if (primaryDark == -1) {
            int toolbarTheme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                primaryColor = ThemeUtils.getControlColor(ThemeUtils.getTextColor(this, toolbarTheme));
            }
        }
        else {
            primaryColor = primaryDark;
        }
        // Default secondary tint, kept when no toolbar theme is found.
        secondaryColor = primaryColor;

        int toolbarTheme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            secondaryColor = ThemeUtils.getSecondaryColor(ThemeUtils.getTextColor(this, toolbarTheme), primaryColor);
        }

        // Transport buttons, title and times use primaryColor; shuffle and repeat start in
        // secondaryColor and are re-tinted per mode by the indicator methods.
        ImageView playImage = (ImageView) findViewById(R.id.play);
        if (playImage != null) {
            playImage.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseImage = (ImageView) findViewById(R.id.pause);
        if (pauseImage != null) {
            pauseImage.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        TextView titleView = (TextView) findViewById(R.id.track_title);
        if (titleView != null) {
            titleView.setTextColor(primaryColor);
        }
        TextView timeView = (TextView) findViewById(R.id.time_current);
        if (timeView != null) {
            timeView.setTextColor(primaryColor);
        }
        ImageView prevImage = (ImageView) findViewById(R.id.prev);
        if (prevImage != null) {
            prevImage.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView nextImage = (ImageView) findViewById(R.id.next);
        if (nextImage != null) {
            nextImage.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView shuffleImage = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleImage != null) {
            shuffleImage.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeatImage = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatImage != null) {
            repeatImage.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        // Local variable that hides the field of the same name, so the cached field is not set
        // here.
        TextView totalTimeView = (TextView) findViewById(R.id.time_total);
        if (totalTimeView != null) {
            totalTimeView.setTextColor(primaryColor);
        }
    }

    /**
     * localTheme, unless -1, becomes the background of the controls strip; globalTheme goes to
     * applyThemeColors, where -1 means derive from the toolbar theme.
     */
    @Override
    protected final void onToolbarColorsChanged(int localTheme, int globalTheme) {
        if (localTheme != -1) {
            controlsColor = localTheme;

            LinearLayout controlsLayout = (LinearLayout) findViewById(R.id.music_controls);
            if (controlsLayout != null) {
                controlsLayout.setBackgroundColor(controlsColor);
            }
        }

        applyThemeColors(globalTheme);
    }

    /**
     * Lower-cases the type name and adds a suffix, giving "audio_event".
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Binds to the playback service, registers the three local receivers and refreshes the
     * controls; onStop undoes each of these steps.
     */
    @Override
    public void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);
        // Skipped while bound or while a bind is in flight; bindPending is raised first so the
        // flags already show the request.
        if (!serviceBound && !bindPending) {
            bindPending = true;
            Intent intent = new Intent("com.mivorio.dev661033.app997082.audio.action.START", null,
                    this, AudioService.class);
            // Player type 0 is sent on every bind, whatever playerType was just read.
            intent.putExtra("com.mivorio.dev661033.app997082.extra.PLAYER_TYPE", 0);
            // BIND_AUTO_CREATE creates the service if it is not running; the result arrives later
            // in audioConnection.
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }

        // Listens for state, now-playing text, position, track change and error broadcasts from
        // the playback service.
        if (audioServiceReceiver == null) {
            IntentFilter iFilter = new IntentFilter("com.mivorio.dev661033.app997082.broadcast.STATE_CHANGED");
            iFilter.addAction("com.mivorio.dev661033.app997082.broadcast.NOW_PLAYING_TEXT_CHANGED");
            iFilter.addAction("com.mivorio.dev661033.app997082.broadcast.POSITION_CHANGED");
            iFilter.addAction("com.mivorio.dev661033.app997082.broadcast.TRACK_CHANGED");
            iFilter.addAction("com.mivorio.dev661033.app997082.broadcast.ERROR");
            iFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, iFilter);
            }
        }

        // Listens for the set-ringtone service's success and error broadcasts.
        if (ringtoneReceiver == null) {
            IntentFilter iFilter = new IntentFilter("com.mivorio.dev661033.app997082.SetRingtoneService.RINGTONE_SET");
            iFilter.addAction("com.mivorio.dev661033.app997082.SetRingtoneService.ERROR");
            iFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, iFilter);
            }
        }

        // Listens for the playlist manager's loaded, not-loaded, saved, expanded and error
        // broadcasts.
        if (playlistManagerReceiver == null) {
            IntentFilter iFilter = new IntentFilter(
                    "com.mivorio.dev661033.app997082.Audio554129.PlaylistManager.broadcast.PLAYLIST_LOADED");
            iFilter.addAction("com.mivorio.dev661033.app997082.Audio554129.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            iFilter.addAction("com.mivorio.dev661033.app997082.Audio554129.PlaylistManager.broadcast.PLAYLIST_SAVED");
            iFilter.addAction("com.mivorio.dev661033.app997082.Audio554129.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            iFilter.addAction("com.mivorio.dev661033.app997082.Audio554129.PlaylistManager.broadcast.ERROR");
            iFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                broadcastManager.registerReceiver(playlistManagerReceiver, iFilter);
            }
        }

        // On a normal start this runs before the service is bound, so the controls first show the
        // idle, no-track state.
        updateControls();
    }

    /**
     * Only expandable playlists are refreshed when coming back from a stop: an expanded manager
     * state starts another expansion, and a saved state reloads the file if it is at most 24 hours
     * old.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdHelper.refresh();

            PlaylistStatus playlistStatus = Audio554129_PlaylistManager.getStatus(this);
            if (playlistStatus == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            }
            else if (playlistStatus == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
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
     * Persists the list position and player state on every pause, so restoreListPosition can
     * scroll back later.
     */
    @Override
    public void onPause() {
        super.onPause();
        saveListState();
        configRetained = false;
    }

    @Override
    public final void reloadAds() {
        super.reloadAds();
        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdHelper.loadAd(this, adLayout);
    }

    /**
     * Saves the playlist, cancels the cache task, unbinds, unregisters the receivers and drops
     * view references. The save is skipped while the manager is already saving or expanding, so
     * two requests do not overlap.
     */
    @Override
    public void onStop() {
        super.onStop();

        if (playlistExpandable && !Audio554129_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        if (loadTask != null) {
            loadTask.cancel(true);
            loadTask = null;
        }

        // Unbinding also when only bindPending is set covers a bind whose connection callback has
        // not arrived yet.
        if (serviceBound || bindPending) {
            unbindService(audioConnection);
            serviceBound = false;
            bindPending = false;
        }

        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistManagerReceiver != null) {
            broadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // Dropped so the next start looks the views up again; a null seekBar also keeps
        // progressUpdater from rescheduling.
        trackTitleView = null;
        seekBar = null;

        stopTitleBlink();
        stopRefreshAnimation();
    }

    /**
     * Cancels an unfinished track info fetch and drops the item and service references before the
     * base class tears down.
     */
    @Override
    public void onDestroy() {
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        trackInfoItem = null;
        audioService = null;
        super.onDestroy();
    }

    /**
     * Marks that a non-configuration instance is being retained, then defers to the base class.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        configRetained = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves the track-info dialog state and the status flags that onCreate reads back. The scroll
     * offset is saved only while the dialog is showing; otherwise onCreate reads the default 0.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Written only when non-null; its presence on restore signals a fetch in progress.
        if (trackInfoItem != null) {
            outState.putParcelable(STATE_GETTING_TRACK_INFO, trackInfoItem);
        }
        outState.putString(STATE_LAST_BAD_HTML, lastBadHtml);
        outState.putBoolean(STATE_SHOWING_TRACK_INFO, showingTrackInfo);

        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = this.trackInfoView.findViewById(R.id.scrollview);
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

        outState.putBoolean(STATE_START_PROGRESS_WHEN_READY, startProgressWhenReady);
        outState.putBoolean(STATE_NEED_REFRESH_ACTION, needRefreshAction);
        outState.putBoolean(STATE_PLAYLIST_EXPANDABLE, playlistExpandable);
        outState.putString(STATE_STATUS_TEXT, statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Asks the playlist manager service to rebuild the playlist from the resource arrays and save
     * it to the JSON file when done. The shell playlist carrying folder, modes and id is stored as
     * the manager's current playlist before the service starts, so it is in place when the request
     * runs; completion arrives as PLAYLIST_EXPANDED or ERROR.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.mivorio.dev661033.app997082.Audio554129.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio554129_PlaylistManager.class);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.folder = "Audio554129/playlist_55";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.id = getClass().getName();
        Audio554129_PlaylistManager.setCurrentPlaylist(builder.build());
        intent.putExtra("com.mivorio.dev661033.app997082.PlaylistManager.extra.FILES_RES_ID",
            R.array.Audio554129_track_files);
        intent.putExtra("com.mivorio.dev661033.app997082.PlaylistManager.extra.TITLES_RES_ID",
            R.array.Audio554129_track_titles);
        intent.putExtra("com.mivorio.dev661033.app997082.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
            R.array.Audio554129_track_descriptions);
        intent.putExtra("com.mivorio.dev661033.app997082.PlaylistManager.extra.TRACK_TYPES_RES_ID",
            R.array.Audio554129_track_types);
        intent.putExtra("com.mivorio.dev661033.app997082.PlaylistManager.extra.FILENAME",
            "Audio554129_playlist.json");
        intent.putExtra("com.mivorio.dev661033.app997082.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        // Progress shows until the receiver stops it on PLAYLIST_EXPANDED or an expansion error.
        startRefreshAnimation();
    }

    /**
     * Points the list at the current playlist, restores the scroll position and, with a bound
     * service, consumes any pending auto-play request.
     */
    private void refreshPlaylistView() {
        RecyclerView recyclerView = this.recyclerView;
        if (recyclerView == null) {
            return;
        }

        // The adapter is created once; later calls swap its playlist, so the list keeps its layout
        // manager and scroll state.
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this,
                playlist, R.layout.audio_list_row_audio554129));
        }
        else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        restoreListPosition();

        // Without a playlist or a bound service the pending requests stay set for
        // onServiceConnected.
        if (playlist == null || audioService == null) {
            return;
        }

        // Start playback when the player is stopped, or paused on another playlist.
        if (autoPlayTrack >= 0) {
            boolean playlistSame = playlist.isSamePlaylist(audioService.getPlaylist());
            if (audioService.isStopped() || (audioService.isPaused() && !playlistSame)) {
                playTrack(autoPlayTrack);
            }
            // Cleared even when nothing was started. Example: autoPlayTrack 3 while the service is
            // paused on this same playlist plays nothing, so the paused track is left alone, yet
            // the request is consumed.
            autoPlayTrack = -1;
            startPlaybackPending = false;
        }
        else if (startPlaybackPending) {
            boolean playlistSame = playlist.isSamePlaylist(audioService.getPlaylist());
            if (audioService.isStopped() || (audioService.isPaused() && !playlistSame)) {
                playTrack(0);
            }
            startPlaybackPending = false;
        }
    }

    /**
     * Plays the tapped row; negative indexes, such as a row with no adapter position, are ignored.
     */
    @Override
    public final void onItemClick(int index) {
        if (index < 0) {
            return;
        }

        playTrack(index);

        final String eventType = getEventName();
        final String eventName = getString(R.string.Audio554129_activity_title);
    }

    /**
     * Marks the index as current, looks the item up through the adapter and, only when both the
     * item and the service exist, hands the playlist to the service and asks it to play that
     * index. If the service is not bound yet, a bind is started with the same play intent.
     */
    private void playTrack(int index) {
        if (playlist != null) {
            // Set even when the service is missing, so the selection holds until the next play.
            playlist.setCurrentIndex(index);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem audioItem = adapter != null ? (AudioItem) adapter.getItem(index) : null;
        if (audioItem != null && audioService != null) {
            // The service receives this activity's playlist instance, so both share the current
            // index and modes.
            audioService.setPlaylist(playlist);
            audioService.resumePosition = 0;
            audioService.setAutoResume(false);

            Intent intent = new Intent(audioService.getPlayAction(), null,
                    this, audioService.getClass());
            intent.putExtra("com.mivorio.dev661033.app997082.extra.TRACK_INDEX", index);
            startService(intent);

            // Forces setTrackTitle to look the title view up again.
            trackTitleView = null;

            // The play request already went out through startService; binding here only lets the
            // activity follow the service.
            if (!serviceBound) {
                bindPending = true;
                bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
            }
            else {
                updateControls();
            }
        }
    }

    /**
     * Named preferences file holding REPEAT_MODE and PLAYLIST_MODE; separate from getPreferences,
     * which holds this activity's list position.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.mivorio.dev661033.app997082.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Applies the repeat mode to the service and the local playlist, redraws the indicator,
     * persists the mode name and shows message when it is non-empty. commit writes synchronously,
     * so the stored mode is current when getRepeatMode next reads it.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }

        if (playlist != null) {
            playlist.repeatMode = mode;
        }

        updateRepeatIndicator(mode);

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
     * Applies the shuffle mode to the local playlist and to the service's playlist, then redraws
     * the indicator, persists the mode and shows message when it is non-empty.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
            // Switching to SHUFFLE reorders the local list at once; switching back only changes
            // the mode field here.
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        Playlist audioPlaylist = audioService != null ? audioService.getPlaylist() : null;
        if (audioPlaylist != null) {
            audioPlaylist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                // Avoids shuffling a second time when the service's playlist already has the local
                // order, as when both fields refer to one instance. With no local playlist the
                // service's list is not reordered.
                boolean playlistSame = playlist != null ? audioPlaylist.hasSameOrder(playlist) : true;
                if (!playlistSame) {
                    audioPlaylist.shuffle();
                }
            }
        }

        updateShuffleIndicator(mode);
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
     * Reads the stored mode first; only if that yields null does it fall back to the local
     * playlist, then the service, then OFF.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode mode = loadRepeatModePref();
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.repeatMode;
            }
            else if (audioService != null) {
                mode = audioService.getRepeatMode();
            }
            else {
                mode = Playlist.RepeatMode.OFF;
            }
        }

        return mode;
    }

    /**
     * Same fallback chain as getRepeatMode, ending in SEQUENTIAL.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode mode = loadShuffleModePref();
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.shuffleMode;
            }
            else if (audioService != null) {
                mode = audioService.getShuffleMode();
            }
            else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return mode;
    }

    /**
     * Returns OFF when the key is missing. The stored text is a constant name written by
     * setRepeatMode, so valueOf maps it back; a string naming no constant would make valueOf throw
     * IllegalArgumentException.
     */
    private Playlist.RepeatMode loadRepeatModePref() {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            repeatMode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE",
                        Playlist.RepeatMode.OFF.name()));
        }
        return repeatMode;
    }

    /**
     * Same as loadRepeatModePref, using the PLAYLIST_MODE key and SEQUENTIAL as default.
     */
    private Playlist.ShuffleMode loadShuffleModePref() {
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            shuffleMode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE",
                        Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        return shuffleMode;
    }

    /**
     * Scrolls to the row saved by saveListState, or to row 0 when none was saved.
     */
    private void restoreListPosition() {
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            int index = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }
    }

    /**
     * Saves the first fully visible row plus the local playlist's player state name and current
     * index. When no row is fully visible, findFirstCompletelyVisibleItemPosition gives -1 and row
     * 0 is stored instead.
     */
    private void saveListState() {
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
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * Keeps or removes the share and refresh actions according to the flags, then hands the
     * inflated menu to the base class.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if (shareActionEnabled) {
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

        // The refresh item is remembered so startRefreshAnimation and stopRefreshAnimation can
        // expand and collapse its action view; a request made before the menu existed is replayed
        // here.
        if (needRefreshAction) {
            refreshItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                startRefreshAnimation();
            }
        }
        else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.createOptionsMenu(inflater, menu);
    }

    /**
     * Checks the submenu radio items that match the current modes each time the menu opens. Any
     * shuffle mode other than SEQUENTIAL checks the shuffle-on item, and repeat OFF falls to the
     * default branch.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Check the item matching the current shuffle mode
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null) {
            SubMenu subMenu = shuffleItem.getSubMenu();
            if (subMenu != null) {
                Playlist.ShuffleMode mode = getShuffleMode();
                MenuItem item = subMenu.findItem(
                        mode == Playlist.ShuffleMode.SEQUENTIAL ?
                            R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        // Check the item matching the current repeat mode
        MenuItem item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode mode = getRepeatMode();
                int itemId;
                switch (mode) {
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

                MenuItem radioItem = subMenu.findItem(itemId);
                if (radioItem != null) {
                    radioItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Handles refresh, jump to the current track, shuffle and repeat choices, stop and share;
     * anything left unhandled goes to the base class.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;

        switch (item.getItemId()) {
            case R.id.refresh:
                // Saves the scroll position first, since the rebuilt list is later restored to it.
                saveListState();
                expandPlaylist();

                final String eventType = getEventName();
                final String eventName = getString(R.string.Audio554129_activity_title);

                handled = true;
                break;
            case R.id.goto_current_track:
                // -1 means the playlist has no current track.
                if (playlist != null && playlist.getCurrentIndex() != -1) {
                    layoutManager.scrollToPosition(playlist.getCurrentIndex());
                } else {
                    Toast.makeText(this, R.string.no_current_track,
                        Toast.LENGTH_LONG).show();
                }

                handled = true;
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.repeat_mode_off:
                // Repeat changes apply only when a playlist exists; without one the item goes on
                // to the base class.
                handled = playlist != null;
                if (handled) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                }
                break;
            case R.id.repeat_mode_single:
                handled = playlist != null;
                if (handled) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                }
                break;
            case R.id.repeat_mode_all:
                handled = playlist != null;
                if (handled) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                }
                break;
            // Sends the stop action to the bound service; nothing is sent while unbound.
            case R.id.stop:
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(),
                            null, this, audioService.getClass());
                    startService(intent);
                }
                handled = true;
                break;
            case R.id.share:
                // Share text comes from the service's now-playing text when it has a current
                // track, otherwise from the local current item, and lastly from the app name.
                String shareText = "";
                boolean isActive = audioService != null && audioService.hasCurrentTrack();
                if (isActive) {
                    String track = audioService.getNowPlayingText();
                    // The no_track placeholder is never shared. Example: now-playing text "Song A"
                    // gives listening_to formatted with "Song A", and a remote item then has a
                    // space and its uri appended after that formatted text.
                    if (track != null && track.length() > 0 &&
                            !track.equals(getString(R.string.no_track))) {
                        shareText = getString(R.string.listening_to, track);
                    }

                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isRemote()) {
                        if (shareText.length() > 0) {
                            shareText += " ";
                        }
                        shareText += currentItem.uri;
                    }
                }
                else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    // buildShareText already wraps its result in listening_to.
                    shareText = buildShareText(playlist.getCurrentItem());
                }

                // Fall back to the app name when there is no track text
                if (shareText.length() == 0) {
                    shareText = getString(R.string.listening_to,
                        AppInfo.getAppName(this, themeId));
                }

                // A plain-text ACTION_SEND lets the user pick any app that accepts shared text.
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                startActivity(shareIntent);

                handled = true;
                break;
        }

        if (!handled) {
            handled = super.onOptionsItemSelected(item);
        }

        return handled;
    }

    /**
     * Despite its name, returns true whenever the bound service holds the same playlist as this
     * screen, whether it is playing, paused or stopped; false when either side is missing.
     */
    private boolean isCurrentPlaylistPlaying() {
        if (audioService == null || playlist == null) {
            return false;
        }

        Playlist audioPlaylist = audioService.getPlaylist();
        return playlist.isSamePlaylist(audioPlaylist);
    }

    /**
     * Each entry carries the row position as its item id and its action as its group id, which
     * onContextItemSelected decodes. An invalid position adds no entries.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position) {
        if (playlist == null || !playlist.isValidIndex(position)) {
            return;
        }
        AudioItem item = playlist.getItem(position);
        if (item != null) {
            menu.setHeaderTitle(item.title);

            // Group 6 opens the track info dialog and is offered only when the row has an item.
            menu.add(6, position, 0, R.string.audio_context_menu_track_info);
        }
        else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }

        // The ringtone entry also needs telephony; the notification and alarm entries depend only
        // on their flags.
        if (ringtoneEnabled && hasTelephony()) {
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

    /**
     * Reads the row position from the item id and dispatches on the group id. Every group handled
     * in the switch returns true; only the -1 id and groups not listed reach the base class.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int position = item.getItemId();
        if (position == -1) {
            return super.onContextItemSelected(item);
        }

        boolean handled;
        AudioItem audioItem;
        switch (item.getGroupId()) {
            // Groups 1 to 3 set a sound: write-settings access is secured first and storage
            // permission second, each of which may finish asynchronously before continuing to
            // setRingtone.
            case 1:
                if (ringtoneEnabled) {
                    if (!canWriteSettings()) {
                        requestWriteSettingsPermission(REQUEST_RINGTONE, position);
                    }
                    else {
                        requestStoragePermission(REQUEST_RINGTONE, position);
                    }
                }
                break;
            case 2:
                if (notificationEnabled) {
                    if (!canWriteSettings()) {
                        requestWriteSettingsPermission(REQUEST_NOTIFICATION_SOUND, position);
                    }
                    else {
                        requestStoragePermission(REQUEST_NOTIFICATION_SOUND, position);
                    }
                }
                break;
            case 3:
                if (alarmEnabled) {
                    if (!canWriteSettings()) {
                        requestWriteSettingsPermission(REQUEST_ALARM_SOUND, position);
                    }
                    else {
                        requestStoragePermission(REQUEST_ALARM_SOUND, position);
                    }
                }
                break;
            // Group 4 shares one row's text, falling back to the app name, with toasts when the
            // playlist or item is missing.
            case 4:
                if (shareEnabled) {
                    handled = playlist != null;
                    Intent shareIntent = null;
                    if (handled) {
                        audioItem = playlist.getItem(position);
                        handled = audioItem != null;
                        if (handled) {
                            String shareText = buildShareText(audioItem);
                            // Fall back to the app name when there is no track text
                            if (shareText.length() == 0) {
                                shareText = getString(R.string.listening_to,
                                    AppInfo.getAppName(this, themeId));
                            }

                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                        }
                        else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                Toast.LENGTH_LONG).show();
                        }
                    }
                    else {
                        Toast.makeText(this, R.string.error_no_playlist,
                            Toast.LENGTH_LONG).show();
                    }

                    if (shareIntent != null) {
                        startActivity(shareIntent);
                    }
                }
                break;
            // Group 6 stores the item and shows the progress dialog; onPrepareDialog starts the
            // actual fetch.
            case 6:
                handled = playlist != null;
                if (handled) {
                    audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        trackInfoItem = audioItem;
                        showDialog(DIALOG_GETTING_TRACK_INFO);
                    }
                }
                break;
            // Group 11 downloads a remote, non-live item and plays it when done. The play request
            // is wrapped in a PendingIntent handed to the cache service, together with a
            // PendingIntent that reloads the playlist file.
            case 11:
                handled = playlist != null;
                if (handled) {
                    audioItem = playlist.getItem(position);
                    handled = (audioItem != null && audioItem.isRemote()) && !audioItem.type.isLiveStream();
                    if (handled) {
                        // A fresh request code per PendingIntent keeps them distinct; with equal
                        // intents and the same request code the system would match them to one
                        // another and reuse one.
                        int requestCode = IdGenerator.next();
                        Playlist audioPlaylist = playlist;
                        String audioFileTitle = audioItem.title;
                        Intent serviceIntent = new Intent("com.mivorio.dev661033.app997082.audio.action.PLAY",
                            null, this, AudioService.class);
                        serviceIntent.putExtra("com.mivorio.dev661033.app997082.extra.TRACK_INDEX", position);
                        serviceIntent.putExtra("com.mivorio.dev661033.app997082.extra.PLAYER_TYPE", 0);
                        if (audioPlaylist != null) {
                            serviceIntent.putExtra("com.mivorio.dev661033.app997082.extra.PLAYLIST_ID",
                                audioPlaylist.id);
                        }
                        serviceIntent.putExtra("com.mivorio.dev661033.app997082.extra.PLAYLIST_MANAGER_PREFIX",
                            Audio554129_PlaylistManager.getActionPrefix());
                        if (audioFileTitle != null && !audioFileTitle.isEmpty()) {
                            serviceIntent.putExtra("com.mivorio.dev661033.app997082.extra.TITLE", audioFileTitle);
                        }
                        Intent loadIntent = Audio554129_PlaylistManager.createLoadIntent(this,
                            "Audio554129_playlist.json");
                        serviceIntent.putExtra("com.mivorio.dev661033.app997082.extra.PLAYLIST_LOAD_INTENT",
                            PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                        PendingIntent playPlaylistOnLoadIntent = PendingIntent.getService(this,
                            requestCode, serviceIntent, 0);
                        if (playPlaylistOnLoadIntent != null) {
                            // With the cache service bound the download starts directly; otherwise
                            // the same request goes out as a DOWNLOAD intent to that service.
                            if (cacheService != null) {
                                cacheService.startDownload(audioItem.uri, false, true, playPlaylistOnLoadIntent);
                            }
                            else {
                                Intent downloadIntent = new Intent(
                                        "com.mivorio.dev661033.app997082.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.mivorio.dev661033.app997082.extra.FROM_URI", audioItem.uri);
                                downloadIntent.putExtra("com.mivorio.dev661033.app997082.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("com.mivorio.dev661033.app997082.extra.AUTOPLAY_INTENT",
                                    playPlaylistOnLoadIntent);
                                startService(downloadIntent);
                            }

                            final String eventType = getEventName();
                            final String eventName = getString(R.string.Audio554129_activity_title);
                        }
                        else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                                Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            // Group 12 downloads a remote, non-live item without playing it.
            case 12:
                handled = playlist != null;
                if (handled) {
                    audioItem = playlist.getItem(position);
                    handled = (audioItem != null && audioItem.isRemote()) && !audioItem.type.isLiveStream();
                    if (handled) {
                        if (cacheService != null) {
                            cacheService.download(audioItem.uri);
                        }
                        else {
                            Intent downloadIntent = new Intent(
                                    "com.mivorio.dev661033.app997082.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.mivorio.dev661033.app997082.extra.FROM_URI", audioItem.uri);
                            downloadIntent.putExtra("com.mivorio.dev661033.app997082.extra.AUTOPLAY", false);
                            startService(downloadIntent);
                        }
                    }
                }
                break;
            // Group 13 cancels a download, which needs a bound cache service.
            case 13:
                handled = playlist != null;
                if (handled) {
                    handled = cacheService != null;
                    if (handled) {
                        audioItem = playlist.getItem(position);
                        handled = audioItem != null;
                        if (handled) {
                            cacheService.cancelDownload(audioItem.uri);
                        }
                    }
                }
                break;
            // Groups 14 and 15 both play the row.
            case 14:
                playTrack(position);

                final String eventType = getEventName();
                final String eventName = getString(R.string.Audio554129_activity_title);
                break;
            case 15:
                playTrack(position);

                final String eventType2 = getEventName();
                final String eventName2 = getString(R.string.Audio554129_activity_title);
                break;
            // Groups 16 and 17 pause or stop, but only when the service holds this playlist and
            // the row is its current track.
            case 16:
                handled = audioService != null && playlist != null;
                if (handled) {
                    Playlist audioPlaylist = audioService.getPlaylist();
                    handled = playlist.isSamePlaylist(audioPlaylist);
                    if (handled) {
                        handled = playlist.isCurrentIndex(position);
                    }
                    if (handled) {
                        audioService.resumePosition = 0;
                        audioService.setAutoResume(false);
                        Intent serviceIntent = new Intent(audioService.getPauseAction(), null,
                                this, audioService.getClass());
                        startService(serviceIntent);
                    }
                }
                break;
            case 17:
                handled = audioService != null && playlist != null;
                if (handled) {
                    Playlist audioPlaylist = audioService.getPlaylist();
                    handled = playlist.isSamePlaylist(audioPlaylist);
                    if (handled) {
                        handled = playlist.isCurrentIndex(position);
                    }
                    if (handled) {
                        audioService.resumePosition = 0;
                        audioService.setAutoResume(false);
                        Intent serviceIntent = new Intent(audioService.getStopAction(), null,
                                this, audioService.getClass());
                        startService(serviceIntent);
                    }
                }
                break;
            // Group 18 rewinds: for the current track it seeks to 0 and clears the cached
            // progress; for another row it clears only the cached progress, which needs the cache
            // service. The list is redrawn afterwards.
            case 18:
                handled = audioService != null && playlist != null;
                if (handled) {
                    Playlist audioPlaylist = audioService.getPlaylist();
                    handled = playlist.isSamePlaylist(audioPlaylist);
                    if (handled) {
                        handled = playlist.isCurrentIndex(position);
                    }

                    if (handled) {
                        audioService.resumePosition = 0;
                        audioService.setAutoResume(false);
                        audioService.seekTo(0);
                        if (cacheService != null) {
                            cacheService.setItemProgress(playlist.getUri(position), 0);
                        }
                    }
                    else if (cacheService != null) {
                        cacheService.setItemProgress(playlist.getUri(position), 0);
                        handled = true;
                    }

                    if (handled) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            // Group 19 deletes the cached file, directly through the bound service or through a
            // DELETE intent.
            case 19:
                handled = playlist != null;
                if (handled) {
                    audioItem = playlist.getItem(position);
                    handled = audioItem != null;
                    if (handled) {
                        if (cacheService != null) {
                            cacheService.deleteCacheFile(audioItem.uri);
                        }
                        else {
                            Intent deleteIntent = new Intent(
                                    "com.mivorio.dev661033.app997082.AudioCache.action.DELETE",
                                    null, getApplicationContext(), AudioCacheService.class);
                            deleteIntent.putExtra("com.mivorio.dev661033.app997082.extra.FROM_URI", audioItem.uri);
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
     * Stores the request before anything asynchronous, so later callbacks know the sound type and
     * row. With storage permission already granted, the sound is set at once; otherwise a
     * rationale dialog or the system prompt follows, and onRequestPermissionsResult continues.
     */
    private void requestStoragePermission(int requestCode, int value) {
        pendingRequestCode = requestCode;
        pendingRequestValue = value;

        int permissionCheck = ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                        Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                String message = getString(R.string.file_save_permission_request);
                DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Audio554129.this,
                                        new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingRequestCode);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRequestCode = -1;
                                pendingRequestValue = -1;
                                break;
                        }
                    }
                };
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingRequestValue = -1;
                    }
                };
                showPermissionDialog(message, listener, cancelListener);
            }
            else {
                ActivityCompat.requestPermissions(this, new String[]
                        {Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
            }
        }
        else {
            // Maps request code to RingtoneManager type: 1 ringtone, 2 notification, 3 alarm.
            switch (requestCode) {
                case REQUEST_RINGTONE:
                    setRingtone(value, RingtoneManager.TYPE_RINGTONE);
                    break;
                case REQUEST_NOTIFICATION_SOUND:
                    setRingtone(value, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case REQUEST_ALARM_SOUND:
                    setRingtone(value, RingtoneManager.TYPE_ALARM);
                    break;
            }

            pendingRequestCode = -1;
            pendingRequestValue = -1;
        }
    }

    /**
     * Both buttons share one listener, which tells them apart by its which argument; a back press
     * or outside tap goes to cancelListener.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener listener,
            DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this).setMessage(message)
            .setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Only the first result is checked, since each request asks for the single storage permission.
     * Example: code 2 with a granted result sets the pending row as notification sound. The
     * pending pair is cleared afterwards whatever the outcome.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
            String permissions[], int[] grantResults) {
        switch (requestCode) {
            case REQUEST_RINGTONE:
                if (grantResults.length > 0 &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingRequestValue, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case REQUEST_NOTIFICATION_SOUND:
                if (grantResults.length > 0 &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingRequestValue, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case REQUEST_ALARM_SOUND:
                if (grantResults.length > 0 &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingRequestValue, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }

        pendingRequestCode = -1;
        pendingRequestValue = -1;
    }

    /**
     * Explains the need for write-settings access and, on OK, opens the system screen for this
     * package; the answer comes back through onActivityResult with code 50.
     */
    private void requestWriteSettingsPermission(int requestCode, int value) {
        pendingRequestCode = requestCode;
        pendingRequestValue = value;

        String message = getString(R.string.write_settings_permission_request);
        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:" + "com.mivorio.dev661033.app997082"));
                        startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingRequestCode = -1;
                        pendingRequestValue = -1;
                        break;
                }
            }
        };
        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
                pendingRequestCode = -1;
                pendingRequestValue = -1;
            }
        };
        showPermissionDialog(message, listener, cancelListener);
    }

    /**
     * Before API level 23 the permission is granted at install time, so only newer releases need
     * the runtime check.
     */
    private boolean canWriteSettings() {
        boolean canWrite = true;
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canWrite = Settings.System.canWrite(this);
        }
        return canWrite;
    }

    /**
     * Clears the task references, then on the UI thread replaces the progress dialog with the
     * track info dialog filled from the item and the optional stream info.
     */
    private void showTrackInfo(final AudioItem item, final ShoutcastInfo info) {
        trackInfoTask = null;
        trackInfoItem = null;

        if (handler == null) {
            return;
        }
        handler.post(new Runnable() {
            @Override
            public final void run() {
                removeDialog(DIALOG_GETTING_TRACK_INFO);
                // Null, or an object identical to ShoutcastInfo.empty(), takes the plain branch.
                if (info != null && info != ShoutcastInfo.empty()) {
                    final String lineSeparator = System.getProperty("line.separator");

                    // Example: item title "Station" and song title "Tune" give "Station", two line
                    // breaks, then "Tune".
                    if (info.getSongTitle().length() > 0) {
                        String title = item.title;
                        trackInfoTitle = title + lineSeparator + lineSeparator + info.getSongTitle();
                    }
                    else {
                        trackInfoTitle = item.title;
                    }

                    // Builds one line each for online status, current and unique listeners, peak,
                    // maximum and bitrate, joined by the platform line separator.
                    StringBuilder shoutcastBuilder = new StringBuilder();
                    shoutcastBuilder.append(getString(info.status != 0 ?
                        R.string.metadata_status_online : R.string.metadata_status_offline));
                    shoutcastBuilder.append(lineSeparator);
                    shoutcastBuilder.append(getString(R.string.metadata_current_listeners,
                        info.currentListeners, info.uniqueListeners));
                    shoutcastBuilder.append(lineSeparator);
                    shoutcastBuilder.append(getString(R.string.metadata_peak_listeners,
                        info.peakListeners));
                    shoutcastBuilder.append(lineSeparator);
                    shoutcastBuilder.append(getString(R.string.metadata_max_listeners,
                        info.maxListeners));
                    shoutcastBuilder.append(lineSeparator);
                    shoutcastBuilder.append(getString(R.string.metadata_bitrate,
                        info.bitrate));
                    trackInfoShoutcast = shoutcastBuilder.toString();
                }
                else {
                    trackInfoTitle = item.title;
                    trackInfoShoutcast = "";
                }
                // Live streams carry no tag fields here, so artist, album and year are emptied and
                // their sections hidden.
                trackInfoArtist = "";
                trackInfoAlbum = "";
                trackInfoYear = "";
                trackInfoDescription = item.description;
                trackInfoScrollY = 0;
                showingTrackInfo = true;
                showDialog(DIALOG_TRACK_INFO);

                hasNewBadHtml(item.uri);
            }
        });
    }

    /**
     * True when the URL is non-null and not the last one recorded as failing; false for null,
     * which makes onPrepareDialog show the item without stream info.
     */
    private boolean hasNewBadHtml(String publicUrl) {
        return publicUrl != null && !publicUrl.equals(lastBadHtml);
    }

    /**
     * Creates the two managed dialogs. A managed dialog is created once per id and reused until
     * removeDialog, while onPrepareDialog runs before every showing.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case DIALOG_GETTING_TRACK_INFO:
                ProgressDialog progress = null;
                dialog = progress = new ProgressDialog(this);
                progress.setMessage(getString(R.string.getting_track_info));
                progress.setIndeterminate(true);
                // Cancelling the progress dialog cancels the running fetch; with no task running,
                // nothing else is done here.
                progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            trackInfoItem = null;
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                });
                break;
            case DIALOG_TRACK_INFO:
                // The inflated view is stored so onPrepareDialog can fill it and
                // onSaveInstanceState can read its scroll offset.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this)
                    .setTitle(R.string.track_info_dialog_title).setView(this.trackInfoView)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public final void onClick(DialogInterface dialog, int which) {
                            // Leaving the dialog clears the flag so it is not reopened after
                            // recreation.
                            showingTrackInfo = false;
                        }
                    })
                    .setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public final void onCancel(DialogInterface dialog) {
                            showingTrackInfo = false;
                        }
                    }).create();
                break;
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    /**
     * For the progress dialog, starts the fetch suited to the item; for the info dialog, fills the
     * saved strings into the view.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        int visibility;

        switch (id) {
            case DIALOG_GETTING_TRACK_INFO:
                final AudioItem item = trackInfoItem;
                if (item != null) {
                    // Live streams query stream metadata unless their URL already failed; other
                    // items read tags from an asset or a file.
                    if (item.type.isLiveStream()) {
                        if (hasNewBadHtml(item.uri)) {
                            trackInfoItem = item;
                            MetadataTask.LoadCallback callback = new MetadataTask.LoadCallback() {
                                @Override
                                public final void onLoaded(ShoutcastInfo info) {
                                    showTrackInfo(item, info);
                                }

                                @Override
                                public void onError(String url, int code) {
                                    // Codes -3 and -1 record the URL, so the next request for this
                                    // stream skips the network and shows the item without stream
                                    // info.
                                    if (code == -3 || code == -1) {
                                        lastBadHtml = url;
                                    }
                                }
                            };
                            MetadataTask metaTask = new MetadataTask(callback);
                            trackInfoTask = metaTask;
                            metaTask.execute(new String[] { item.uri });
                        }
                        else {
                            showTrackInfo(item, ShoutcastInfo.empty());
                        }
                    }
                    else {
                        trackInfoItem = item;
                        final AudioItem testItem = item;
                        TrackInfoCallback callback = new TrackInfoCallback() {
                            @Override
                            public final void onTrackInfo(final TrackInfo info) {
                                // References are cleared before posting, so a rotation after this
                                // point does not start the fetch again.
                                trackInfoTask = null;
                                trackInfoItem = null;

                                if (handler == null) {
                                    return;
                                }
                                handler.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        removeDialog(DIALOG_GETTING_TRACK_INFO);
                                        if (info != null) {
                                            // Empty tag fields fall back to the item title for the
                                            // title and to empty strings otherwise, which hides
                                            // their sections.
                                            trackInfoTitle = info.title.length() > 0 ? info.title : testItem.title;
                                            trackInfoAlbum = info.album.length() > 0 ? info.album : "";
                                            trackInfoArtist = info.artist.length() > 0 ? info.artist : "";
                                            trackInfoYear = info.year.length() > 0 ? info.year : "";
                                            trackInfoShoutcast = "";
                                            trackInfoDescription = testItem.description;
                                            trackInfoScrollY = 0;
                                        }
                                        else {
                                            trackInfoTitle = testItem.title;
                                            trackInfoAlbum =
                                            trackInfoArtist =
                                            trackInfoYear =
                                            trackInfoShoutcast = "";
                                            trackInfoDescription = testItem.description;
                                        }
                                        removeDialog(DIALOG_GETTING_TRACK_INFO);
                                        showingTrackInfo = true;
                                        showDialog(DIALOG_TRACK_INFO);
                                    }
                                });
                            }
                        };
                        // Asset tracks are opened relative to the playlist folder. Example: folder
                        // Audio554129/playlist_55 and uri a.mp3 give
                        // Audio554129/playlist_55/a.mp3; an empty folder leaves the uri as it is.
                        if (item.isAsset()) {
                            AssetInfoTask assetTask = new AssetInfoTask(callback);
                            trackInfoTask = assetTask;

                            try {
                                String filename = item.uri;
                                String folder = playlist != null ? playlist.folder : "Audio554129/playlist_55";
                                if (folder != null && !"".equals(folder)) {
                                    filename = folder + "/" + filename;
                                }
                                AssetFileDescriptor assetFileDescriptor = getAssets().openFd(filename);
                                assetTask.execute(new AssetFileDescriptor[] { assetFileDescriptor });
                                // Leaves the switch once the task is running, skipping the error
                                // path.
                                break;
                            }
                            catch (IOException e) {
                                // If the asset cannot be opened, the fetch is abandoned and the
                                // progress dialog is removed after this method returns.
                                e.printStackTrace();

                                trackInfoTask = null;
                                trackInfoItem = null;
                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public final void run() {
                                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                                        }
                                    });
                                }
                            }
                        }
                        else {
                            FileInfoTask fileTask = new FileInfoTask(callback);
                            trackInfoTask = fileTask;
                            fileTask.execute(new String[] { item.uri });
                        }
                    }
                }
                else if (handler != null) {
                    // With no item to fetch, the dialog is removed through a posted runnable,
                    // after its own preparation has finished.
                    handler.post(new Runnable() {
                        @Override
                        public final void run() {
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    });
                }
                break;
            case DIALOG_TRACK_INFO:
                // Fills the info view only while the flag is set. Each optional section shows its
                // heading, divider and text only when its string is non-empty, and is GONE
                // otherwise.
                if (showingTrackInfo && trackInfoView != null) {
                    TextView titleView = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (titleView != null) {
                        // A missing or empty title shows the track_has_no_title text.
                        if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                            titleView.setText(trackInfoTitle);
                        }
                        else {
                            titleView.setText(getString(R.string.track_has_no_title));
                        }
                    }

                    View headingView = trackInfoView.findViewById(R.id.artist_heading);
                    View lineView = trackInfoView.findViewById(R.id.artist_line);
                    TextView textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        visibility = View.VISIBLE;
                        if (headingView != null) {
                            headingView.setVisibility(visibility);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(visibility);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoArtist);
                            textView.setVisibility(visibility);
                        }
                    }
                    else {
                        visibility = View.GONE;
                        if (headingView != null) {
                            headingView.setVisibility(visibility);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(visibility);
                        }
                        if (textView != null) {
                            textView.setVisibility(visibility);
                        }
                    }

                    headingView = trackInfoView.findViewById(R.id.album_heading);
                    lineView = trackInfoView.findViewById(R.id.album_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        visibility = View.VISIBLE;
                        if (headingView != null) {
                            headingView.setVisibility(visibility);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(visibility);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoAlbum);
                            textView.setVisibility(visibility);
                        }
                    }
                    else {
                        visibility = View.GONE;
                        if (headingView != null) {
                            headingView.setVisibility(visibility);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(visibility);
                        }
                        if (textView != null) {
                            textView.setVisibility(visibility);
                        }
                    }

                    headingView = trackInfoView.findViewById(R.id.year_heading);
                    lineView = trackInfoView.findViewById(R.id.year_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        visibility = View.VISIBLE;
                        if (headingView != null) {
                            headingView.setVisibility(visibility);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(visibility);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoYear);
                            textView.setVisibility(visibility);
                        }
                    }
                    else {
                        visibility = View.GONE;
                        if (headingView != null) {
                            headingView.setVisibility(visibility);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(visibility);
                        }
                        if (textView != null) {
                            textView.setVisibility(visibility);
                        }
                    }

                    headingView = trackInfoView.findViewById(R.id.shoutcast_heading);
                    lineView = trackInfoView.findViewById(R.id.shoutcast_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        visibility = View.VISIBLE;
                        if (headingView != null) {
                            headingView.setVisibility(visibility);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(visibility);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoShoutcast);
                            textView.setVisibility(visibility);
                        }
                    }
                    else {
                        visibility = View.GONE;
                        if (headingView != null) {
                            headingView.setVisibility(visibility);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(visibility);
                        }
                        if (textView != null) {
                            textView.setVisibility(visibility);
                        }
                    }

                    headingView = trackInfoView.findViewById(R.id.description_heading);
                    lineView = trackInfoView.findViewById(R.id.description_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        visibility = View.VISIBLE;
                        if (headingView != null) {
                            headingView.setVisibility(visibility);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(visibility);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoDescription);
                            textView.setVisibility(visibility);
                            // The scroll is posted to run after layout, when the content height is
                            // known, so the saved offset can apply. This restore happens only when
                            // a description is shown.
                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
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
                        visibility = View.GONE;
                        if (headingView != null) {
                            headingView.setVisibility(visibility);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(visibility);
                        }
                        if (textView != null) {
                            textView.setVisibility(visibility);
                        }
                    }
                }
                break;
        }
    }

    /**
     * Coming back from the write-settings screen continues to the storage permission step when
     * access is now granted and a request is pending; otherwise the pending request is dropped.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_WRITE_SETTINGS) {
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingRequestValue != -1) {
                    requestStoragePermission(pendingRequestCode, pendingRequestValue);
                }
            }
            else {
                pendingRequestCode = -1;
                pendingRequestValue = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Treats a missing TelephonyManager as telephony being present; only PHONE_TYPE_NONE, as on
     * devices without a radio, counts as absent.
     */
    private boolean hasTelephony() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Checks, in order, that external storage is mounted, a playlist exists, the index is valid,
     * the item is not a live stream and, for ringtones only, that telephony exists; then asks
     * SetRingtoneService to install the item with the playlist folder and type. Each failed check
     * shows a toast instead.
     */
    private void setRingtone(int index, int type) {
        if (!isExternalStorageMounted()) {
            String errMsg = getString(R.string.unable_to_set_no_external_storage,
                    getRingtoneTypeName(type));
            Toast.makeText(this, errMsg, Toast.LENGTH_LONG).show();
            return;
        }

        boolean handled = playlist != null;
        AudioItem audioItem = null;
        if (handled) {
            if (playlist.isValidIndex(index)) {
                audioItem = playlist.getItem(index);
            }

            handled = audioItem != null;
            if (handled) {
                if (audioItem.type.isLiveStream()) {
                    String errorMsg = getString(R.string.unable_to_set_live_stream,
                            getRingtoneTypeName(type));
                    Toast.makeText(this, errorMsg, Toast.LENGTH_LONG).show();
                    return;
                }

                boolean phoneAvailable = hasTelephony();
                if (!phoneAvailable && type == RingtoneManager.TYPE_RINGTONE) {
                    Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                        Toast.LENGTH_LONG).show();
                    return;
                }

                Intent intent = new Intent(this, SetRingtoneService.class);
                intent.putExtra("com.mivorio.dev661033.app997082.SetRingtoneService.AUDIO_ITEM", audioItem);
                intent.putExtra("com.mivorio.dev661033.app997082.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                intent.putExtra("com.mivorio.dev661033.app997082.SetRingtoneService.RINGTONE_TYPE", type);
                startService(intent);
            }
            else {
                Toast.makeText(this, R.string.error_could_not_get_selected_item,
                    Toast.LENGTH_LONG).show();
            }
        }
        else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Throws IllegalArgumentException for any type but the three RingtoneManager constants the
     * callers here pass.
     */
    private String getRingtoneTypeName(int type) {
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

    /**
     * Only a writable mount counts; a read-only mount reports a different state string.
     */
    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Builds one item's share text: the title with album, artist and year in parentheses when any
     * is present, then a space and the uri for remote items, or the uri alone when there is no
     * title. Example: title Song, no album, artist Band, year 1999 gives "Song (Band, 1999)", then
     * wrapped in listening_to.
     */
    private String buildShareText(AudioItem item) {
        String shareText = "";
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
                    StringBuilder sb = new StringBuilder();
                    sb.append(title);
                    sb.append(" (");
                    // Fields are comma-joined in album, artist, year order, skipping empty ones.
                    if (hasAlbum) {
                        sb.append(album);
                        if (hasArtist) {
                            sb.append(", ");
                            sb.append(artist);
                        }
                        if (hasYear) {
                            sb.append(", ");
                            sb.append(year);
                        }
                    }
                    else if (hasArtist) {
                        sb.append(artist);
                        if (hasYear) {
                            sb.append(", ");
                            sb.append(year);
                        }
                    }
                    else if (hasYear) {
                        sb.append(year);
                    }
                    sb.append(")");
                    title = sb.toString();
                }

                if (item.isRemote()) {
                    if (title.length() > 0) {
                        title += " ";
                    }
                    title += item.uri;
                }
                shareText = title;
            }
            else {
                // Untitled items fall back to their uri, or to nothing when it is empty.
                String publicUrl = item.uri;
                if (publicUrl != null && publicUrl.length() > 0) {
                    shareText = item.uri;
                }
            }
        }

        // Returns the listening_to text, or an empty string when the item is null or has no
        // title or uri.
        return shareText.length() > 0 ? getString(R.string.listening_to, shareText) : "";
    }

    /**
     * Handles the transport buttons and the two mode indicators. Play goes to the service with
     * this playlist; prev and next drive the service only when it holds this playlist, and
     * otherwise just move the local selection.
     */
    @Override
    public void onClick(View v) {
        if (v == null) {
            return;
        }

        int viewId = v.getId();
        Intent intent = null;
        String eventType;
        String eventName;
        if (viewId == R.id.play) {
            if (audioService != null) {
                // The service receives this screen's playlist before the play intent, so pressing
                // play after another playlist was playing switches to this one.
                audioService.setPlaylist(playlist);
                audioService.resumePosition = 0;

                intent = new Intent(audioService.getPlayAction(), null,
                        Audio554129.this, audioService.getClass());

                // Plays the current index, or 0 when no playlist exists.
                int index = playlist != null ? playlist.getCurrentIndex() : 0;
                intent.putExtra("com.mivorio.dev661033.app997082.extra.TRACK_INDEX", index);

                intent.putExtra("com.mivorio.dev661033.app997082.extra.PLAYER_TYPE", 0);

                startService(intent);
                eventType = getEventName();
                eventName = getString(R.string.Audio554129_activity_title);
            }
        }
        else if (viewId == R.id.pause) {
            if (audioService != null) {
                intent = new Intent(audioService.getPauseAction(), null,
                        Audio554129.this, audioService.getClass());
                startService(intent);
            }
        }
        else if (viewId == R.id.stop) {
            if (audioService != null) {
                intent = new Intent(audioService.getStopAction(), null,
                        Audio554129.this, audioService.getClass());
                startService(intent);
            }
        }
        else if (viewId == R.id.prev) {
            if (isCurrentPlaylistPlaying()) {
                intent = new Intent(audioService.getPreviousAction(), null,
                        Audio554129.this, audioService.getClass());
                startService(intent);
            }
            else {
                // Not playing this list: the highlighted track moves locally without starting
                // playback.
                if (playlist != null) {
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
        }
        else if (viewId == R.id.next) {
            if (isCurrentPlaylistPlaying()) {
                intent = new Intent(audioService.getNextAction(), null,
                        Audio554129.this, audioService.getClass());
                startService(intent);
            }
            else {
                if (playlist != null) {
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
        }
        else if (viewId == R.id.indicator_shuffle) {
            // Toggles between SEQUENTIAL and SHUFFLE with a confirming toast.
            Playlist.ShuffleMode mode = getShuffleMode();
            if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
                        getString(R.string.audio_shuffle_is_on));
            }
            else {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
                        getString(R.string.audio_shuffle_is_off));
            }
        }
        else if (viewId == R.id.indicator_repeat) {
            // Cycles OFF, ONE_TRACK, ALL_TRACKS, then back to OFF, with a toast for each step.
            Playlist.RepeatMode mode = getRepeatMode();
            String toastMessage = null;
            switch (mode) {
                case OFF:
                    mode = Playlist.RepeatMode.ONE_TRACK;
                    toastMessage = getString(R.string.repeating_current_song);
                    setRepeatMode(mode, toastMessage);
                    break;
                case ONE_TRACK:
                    mode = Playlist.RepeatMode.ALL_TRACKS;
                    toastMessage = getString(R.string.repeating_all_songs);
                    setRepeatMode(mode, toastMessage);
                    break;
                case ALL_TRACKS:
                    mode = Playlist.RepeatMode.OFF;
                    toastMessage = getString(R.string.repeat_is_off);
                    setRepeatMode(mode, toastMessage);
                    break;
            }
        }
    }

    /**
     * True when a bound cache service resolves a non-empty name to a path that exists on disk.
     */
    private boolean cachedFileExists(String fileName) {
        return cacheService != null && fileName != null && fileName.length() > 0
                && new File(cacheService.getItemPath(fileName)).exists();
    }

    /**
     * Mirrors playback service broadcasts on the controls, ignoring all of them while the service
     * holds another playlist, so playback started elsewhere does not change this screen.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (!isCurrentPlaylistPlaying()) {
                return;
            }

            if ("com.mivorio.dev661033.app997082.broadcast.STATE_CHANGED".equals(action)) {
                String stateValue = intent.getStringExtra("com.mivorio.dev661033.app997082.extra.STATE");
                intent.getIntExtra("com.mivorio.dev661033.app997082.extra.PLAYER_TYPE", 0);
                // Playing and Preparing stop the blink, Paused starts it, and Stopped resets the
                // position and clears a real title.
                switch (AudioService.PlaybackState.valueOf(stateValue)) {
                    case Playing:
                        updateControls();
                        // Passing true shows pause, since the service holds this playlist as
                        // checked above.
                        setPlayButtonsVisible(true);
                        stopTitleBlink();
                        break;
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        setPlayButtonsVisible(true);
                        stopTitleBlink();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;
                    case Paused:
                        setPlayButtonsVisible(false);
                        if (titleBlinker != null) {
                            titleBlinker.start();
                        }
                        break;
                    case Stopped:
                        if (seekBar == null) {
                            // onStop nulls seekBar, so it is looked up again here.
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        setPlayButtonsVisible(false);
                        stopTitleBlink();
                        // A title other than the no_track placeholder is cleared when playback
                        // stops.
                        if (statusText != null &&
                                !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                }

                // The list is redrawn after each state change so row indicators follow the
                // service.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.mivorio.dev661033.app997082.broadcast.POSITION_CHANGED".equals(action)) {
                // Position updates are skipped while the seek bar reference is null.
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.mivorio.dev661033.app997082.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);

                    String currentTime = TimeFormatter.format(position);
                    setCurrentTime(currentTime);
                }
            }
            else if ("com.mivorio.dev661033.app997082.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlayingTitle = intent.getStringExtra("com.mivorio.dev661033.app997082.extra.NOW_PLAYING_TEXT");
                // Empty text becomes the no_track placeholder. A non-empty text arriving while the
                // service is stopped and the title is not the placeholder blanks the title
                // instead.
                if (nowPlayingTitle == null || nowPlayingTitle.length() == 0) {
                    nowPlayingTitle = getString(R.string.no_track);
                }
                else if (audioService != null &&
                        audioService.getState() == AudioService.PlaybackState.Stopped &&
                        statusText != null && !statusText.equals(getString(R.string.no_track))) {
                    nowPlayingTitle = "";
                }
                setTrackTitle(nowPlayingTitle);
            }
            else if ("com.mivorio.dev661033.app997082.broadcast.TRACK_CHANGED".equals(action)) {
            }
            else if ("com.mivorio.dev661033.app997082.broadcast.ERROR".equals(action)) {
                // Service errors replace the title text.
                String errorMessage = intent.getStringExtra("com.mivorio.dev661033.app997082.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    /**
     * Registered in onStart for the set-ringtone service's success and error actions.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev661033.app997082.SetRingtoneService.RINGTONE_SET".equals(action)) {
            }
            else if ("com.mivorio.dev661033.app997082.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Applies playlist manager results: a loaded or expanded playlist replaces the local one and
     * is synced to the service, a missing file starts an expansion, and an expansion error stops
     * the progress indicator.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev661033.app997082.Audio554129.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the local playlist is replaced, so it compares the service with
                // the old playlist: true when the service has none or the same one.
                boolean serviceHasPlaylist = audioService != null && (audioService.getPlaylist() == null ||
                    audioService.getPlaylist().isSamePlaylist(playlist));

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Audio554129_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    // The stored modes override whatever the loaded file carried.
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncPlaylist(playlist);
                    refreshPlaylistView();

                    Playlist.ShuffleMode currentShuffleMode = getShuffleMode();
                    updateShuffleIndicator(currentShuffleMode);
                    Playlist.RepeatMode currentRepeatMode = getRepeatMode();
                    updateRepeatIndicator(currentRepeatMode);

                    // The synced playlist is handed back to the manager to be saved.
                    savePlaylist();

                    if (serviceHasPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.resumePosition = 0;
                    }

                    updateControls();

                    if (audioService != null && isCurrentPlaylistPlaying()) {
                        AudioService.PlaybackState state = audioService.getState();
                        if (state == AudioService.PlaybackState.Paused) {
                            if (titleBlinker != null) {
                                titleBlinker.start();
                            }
                        }
                    }
                }
            }
            else if ("com.mivorio.dev661033.app997082.Audio554129.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No usable saved file, so the playlist is built from the resource arrays instead.
                expandPlaylist();
            }
            else if ("com.mivorio.dev661033.app997082.Audio554129.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean serviceHasPlaylist = audioService != null && (audioService.getPlaylist() == null ||
                    audioService.getPlaylist().isSamePlaylist(playlist));

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist loadedPlaylist = Audio554129_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncPlaylist(playlist);
                    refreshPlaylistView();

                    Playlist.ShuffleMode currentShuffleMode = getShuffleMode();
                    updateShuffleIndicator(currentShuffleMode);
                    Playlist.RepeatMode currentRepeatMode = getRepeatMode();
                    updateRepeatIndicator(currentRepeatMode);

                    if (serviceHasPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.resumePosition = 0;
                    }
                }

                // Progress stops even when no playlist came back.
                stopRefreshAnimation();
            }
            else if ("com.mivorio.dev661033.app997082.Audio554129.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            }
            else if ("com.mivorio.dev661033.app997082.Audio554129.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusName = intent.getStringExtra("com.mivorio.dev661033.app997082.PlaylistManager.extra.STATUS");
                if (statusName == null) {
                    return;
                }
                PlaylistStatus status = PlaylistStatus.valueOf(statusName);

                switch (status) {
                    case ERROR_SAVING:
                        break;
                    case ERROR_EXPANDING:
                        stopRefreshAnimation();
                        break;
                    case ERROR_LOADING:
                        break;
                }
            }
        }

        /**
         * Copies the service's current position and state into target when both describe the same
         * playlist, then makes target the service's playlist. A service holding a different
         * playlist is left alone.
         */
        private void syncPlaylist(Playlist target) {
            if (audioService == null || target == null) {
                return;
            }

            Playlist audioPlaylist = audioService.getPlaylist();
            if (audioPlaylist != null) {
                // An equal playlist needs no index repair; only the player state is copied.
                if (!audioPlaylist.isEqualTo(playlist)) {
                    if (!audioPlaylist.isSamePlaylist(target)) {
                        return;
                    }

                    // Keeps the service's index when its item there is the current item; otherwise
                    // searches target for the current item, by item and then by uri. Example:
                    // service index 4 but its current item sits at 2 in target, so target's index
                    // becomes 2; a result of -1 is not applied.
                    int targetIndex = audioPlaylist.getCurrentIndex();
                    if (targetIndex == -1 ||
                            !AudioItem.same(audioPlaylist.getItem(targetIndex), audioService.getCurrentItem())) {
                        AudioItem audioItem = audioService.getCurrentItem();
                        if (audioItem != null) {
                            targetIndex = target.indexOf(audioItem);
                            if (targetIndex == -1) {
                                targetIndex = target.indexOf(audioItem.uri);
                            }
                        }
                        else {
                            targetIndex = -1;
                        }
                    }

                    if (target.isValidIndex(targetIndex)) {
                        target.setCurrentIndex(targetIndex);
                    }
                }
                // The player state is copied whenever the service had a playlist.
                target.playerState = audioService.getState();
            }
            audioService.setPlaylist(target);
            audioService.resumePosition = 0;
        }
    }

    /**
     * Reconciles the cache service's records for each playlist item with the cache settings and
     * the files on disk in the background, and redraws the list on the UI thread when any record
     * changed. It reads the activity's fields from its worker thread.
     */
    final class PlaylistLoadTask extends AsyncTask<Object, Void, Boolean> {
        Audio554129 activity;

        @Override
        protected final Boolean doInBackground(Object... params) {
            boolean changed = false;

            // Needs both a playlist and a bound cache service; otherwise nothing changes.
            boolean needsCaching = activity.playlist != null && activity.cacheService != null;
            if (needsCaching) {
                boolean cacheFiles = CacheSettings.isCacheEnabled();
                boolean autoDownload = CacheSettings.isAutoDownloadEnabled();
                if (activity.audioService != null) {
                    AudioItem playingItem = null;
                    // When the service holds another playlist, playingItem is AudioItem.empty()
                    // and the playing-state updates below are skipped because playingThisPlaylist
                    // is false.
                    boolean playingThisPlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    if (playingThisPlaylist) {
                        playingItem = activity.audioService.getCurrentItem();
                    }
                    else {
                        playingItem = AudioItem.empty();
                    }

                    int count = activity.playlist.size();
                    // The loop checks isCancelled at each step, so cancelling in onStop ends it
                    // early.
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem != null) {
                            String uri = audioItem.uri;
                            boolean isPlayingItem = audioItem.matches(playingItem);

                            boolean isCached = activity.cacheService.containsItem(uri);
                            if (isCached) {
                                CacheItem item = activity.cacheService.getCacheItem(uri);

                                // A cached flag is cleared when caching is off or its file is
                                // gone; a DOWNLOADED entry gets the flag when caching is on and
                                // its file exists, and is reset to NONE otherwise.
                                if (item.cached) {
                                    boolean shouldBeCached = cacheFiles && activity.cachedFileExists(item.fileName);
                                    if (!shouldBeCached) {
                                        activity.cacheService.setItemFlag(uri, false);
                                        changed = true;
                                    }
                                }
                                else if (item.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean shouldBeCached = cacheFiles && activity.cachedFileExists(item.fileName);
                                    if (shouldBeCached) {
                                        activity.cacheService.setItemFlag(uri, true);
                                    }
                                    else {
                                        activity.cacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }

                                CacheItem.CacheState state = item.state;
                                // With auto download on, queued remote non-live items start
                                // downloading; a PLAYING or STREAMING mark on an item that is not
                                // the one now playing from this playlist becomes STOPPED.
                                if (autoDownload && state == CacheItem.CacheState.QUEUED) {
                                    if (audioItem.isRemote() && !audioItem.type.isLiveStream()) {
                                        activity.cacheService.download(audioItem.uri);
                                    }
                                }
                                else if (state == CacheItem.CacheState.PLAYING ||
                                        state == CacheItem.CacheState.STREAMING) {
                                    if (!playingThisPlaylist || !isPlayingItem) {
                                        activity.cacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
                                        changed = true;
                                    }
                                }
                            }

                            // The item now playing from this playlist is marked STREAMING, PLAYING
                            // or PAUSED from the service's live state.
                            if (playingThisPlaylist && isPlayingItem) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.cacheService.setItemStatus(uri, CacheItem.CacheState.STREAMING);
                                    }
                                    else {
                                        activity.cacheService.setItemStatus(uri, CacheItem.CacheState.PLAYING);
                                    }
                                    changed = true;
                                }
                                else if (activity.audioService.isPaused()) {
                                    activity.cacheService.setItemStatus(uri, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                }
                else {
                    // Without the playback service, only the cached-flag checks run.
                    int count = activity.playlist.size();
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem audioItem = activity.playlist.getItem(i);

                        if (audioItem != null) {
                            String uri = audioItem.uri;
                            boolean isCached = activity.cacheService.containsItem(uri);
                            if (isCached) {
                                CacheItem item = activity.cacheService.getCacheItem(uri);
                                if (item.cached) {
                                    boolean shouldBeCached = cacheFiles && activity.cachedFileExists(item.fileName);
                                    if (!shouldBeCached) {
                                        activity.cacheService.setItemFlag(uri, false);
                                        changed = true;
                                    }
                                }
                                else if (item.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean shouldBeCached = cacheFiles && activity.cachedFileExists(item.fileName);
                                    if (shouldBeCached) {
                                        activity.cacheService.setItemFlag(uri, true);
                                    }
                                    else {
                                        activity.cacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                            }
                        }
                    }
                }
            }
            else if (activity.playlist != null) {
                AudioCacheService service = activity.cacheService;
            }

            return changed;
        }

        /**
         * Redraws the list only when the task finished uncancelled, something changed and the list
         * still exists.
         */
        @Override
        protected final void onPostExecute(Boolean changed) {
            if (isCancelled() || !changed ||
                    activity.recyclerView == null) {
                return;
            }

            RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }

        @Override
        protected final void onCancelled() {
        }
    }

    /**
     * Expands the refresh item's action view as the progress indicator, or records the request in
     * startProgressWhenReady while the menu is not built.
     */
    private void startRefreshAnimation() {
        if (refreshItem != null) {
            MenuItemCompat.expandActionView(refreshItem);

            startProgressWhenReady = false;
        }
        else {
            startProgressWhenReady = true;
        }
    }

    /**
     * Collapses the indicator if present and drops any pending start request, so a later menu
     * build does not show it again.
     */
    private void stopRefreshAnimation() {
        if (refreshItem != null) {
            MenuItemCompat.collapseActionView(refreshItem);
        }

        startProgressWhenReady = false;
    }

    /**
     * Brings seek bar, times, title and play/pause buttons in line with the service. With no
     * service, or another playlist in the service, everything is reset to the idle, no-track state
     * and the list redrawn.
     */
    private void updateControls() {
        // Looked up on every call, which also restores the reference nulled in onStop.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar == null) {
            return;
        }

        if (audioService == null || !isCurrentPlaylistPlaying()) {
            seekBar.setEnabled(false);
            seekBar.setProgress(0);
            setPlayButtonsVisible(false);
            setCurrentTime("0:00");
            setTotalTime("0:00");
            setTrackTitle(getString(R.string.no_track));
            stopTitleBlink();

            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
            return;
        }
        else {
            seekBar.setEnabled(true);
        }

        boolean isActive = audioService.hasCurrentTrack();
        if (!isActive) {
            seekBar.setProgress(0);
        }
        else {
            int duration = audioService.getDuration();
            // The bar's maximum is the track duration, so progress values share the units of
            // getPosition.
            seekBar.setMax(duration);

            // The title is taken from the service only when none is shown yet or it shows the
            // placeholder, so an error message or other text is kept.
            if (trackTitleView == null || statusText == null ||
                    statusText.equals(getString(R.string.no_track))) {
                setTrackTitle(audioService.getNowPlayingText());
            }

            int pos = audioService.getPosition();
            if (pos != -1) {
                seekBar.setProgress(pos);
                String currentTime = TimeFormatter.format(pos);
                setCurrentTime(currentTime);
            }
            else {
                seekBar.setProgress(0);
                setCurrentTime("0:00");
            }

            pos = audioService.getDuration();
            if (pos != -1) {
                String totalTime = TimeFormatter.format(pos);
                setTotalTime(totalTime);
            }
            else {
                setTotalTime("0:00");
            }

            boolean playing = audioService.isPlaying();
            if (playing) {
                // Starts the once-a-second progress loop while playing.
                seekBar.postDelayed(progressUpdater, 1000);
            }
        }

        // Only user drags seek, and only when the service holds this playlist; the elapsed time
        // follows the thumb either way.
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if (audioService == null || !fromUser) {
                    return;
                }

                if (isCurrentPlaylistPlaying()) {
                    audioService.seekTo(progress);
                }
                setCurrentTime(TimeFormatter.format(progress));
            }

            @Override
            public final void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public final void onStopTrackingTouch(SeekBar seekBar) {
            }
        });

        boolean servicePlaying = audioService.isPlaying();
        setPlayButtonsVisible(servicePlaying);
    }


    /**
     * Asks the playlist manager to load the saved JSON file if it is no older than
     * maxAgeMilliSecs; the answer arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, and the
     * latter starts an expansion.
     */
    private void loadPlaylist(long maxAgeMilliSecs) {
        Intent intent = new Intent("com.mivorio.dev661033.app997082.Audio554129.PlaylistManager.action.LOAD", null,
            this, Audio554129_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev661033.app997082.PlaylistManager.extra.FILENAME", "Audio554129_playlist.json");
        intent.putExtra("com.mivorio.dev661033.app997082.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliSecs);
        startService(intent);
    }

    /**
     * Hands the local playlist to the manager through its static current playlist, then starts the
     * SAVE request for the JSON file; the playlist is set first so it is in place before the
     * service starts.
     */
    private void savePlaylist() {
        Intent savePlaylistIntent = new Intent("com.mivorio.dev661033.app997082.Audio554129.PlaylistManager.action.SAVE",
            null, this, Audio554129_PlaylistManager.class);
        savePlaylistIntent.putExtra("com.mivorio.dev661033.app997082.PlaylistManager.extra.FILENAME",
            "Audio554129_playlist.json");
        Audio554129_PlaylistManager.setCurrentPlaylist(playlist);
        startService(savePlaylistIntent);
    }

    /**
     * Shows pause when the caller reports playing and the service holds this playlist, and play
     * otherwise; exactly one of the two is visible.
     */
    private void setPlayButtonsVisible(boolean isPlaying) {
        boolean playing = isPlaying && isCurrentPlaylistPlaying();

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (playing) {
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
            if (playing) {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * SHUFFLE keeps the current icon and tints it primaryColor; SEQUENTIAL and any other mode
     * reset the icon and use secondaryColor.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
        ImageButton button = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (button == null){
            return;
        }

        switch (mode) {
            case SEQUENTIAL:
                button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                button.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                break;
            case SHUFFLE:
                button.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                break;
            default:
                button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                button.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                break;
        }
    }

    /**
     * ONE_TRACK shows the repeat-one icon and ALL_TRACKS the repeat icon, both ending in
     * primaryColor; OFF and any other mode show the repeat icon in secondaryColor.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        ImageView repeatImage = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatImage == null){
            return;
        }

        switch (mode) {
            case OFF:
                repeatImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                repeatImage.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                break;
            case ONE_TRACK:
                repeatImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                repeatImage.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                break;
            case ALL_TRACKS:
                repeatImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));

                int defaultColor = ThemeUtils.getAttrColor(this, R.attr.colorPrimary);
                repeatImage.setColorFilter(defaultColor);

                repeatImage.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                break;
            default:
                repeatImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                repeatImage.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                break;
        }
    }

    /**
     * Reuses one Toast, so quick successive messages replace its text instead of queueing several
     * toasts.
     */
    private void showToast(String toastText) {
        if (toastText == null || toastText.length() <= 0) {
            return;
        }

        if (toast == null) {
            toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
        }
        if (toast == null) {
            return;
        }

        toast.setText(toastText);
        toast.show();
    }

    /**
     * Looks the view up lazily and caches it; a missing view is ignored.
     */
    private void setTotalTime(String timeText) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }

        if (totalTimeView != null) {
            totalTimeView.setText(timeText);
        }
    }

    private void setCurrentTime(String timeText) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }

        if (currentTimeView != null) {
            currentTimeView.setText(timeText);
        }
    }

    /**
     * Records the text in statusText even when the view is missing, so saved state and later title
     * checks see it.
     */
    private void setTrackTitle(String trackTitle) {
        statusText = trackTitle;

        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }

        if (trackTitleView != null) {
            trackTitleView.setText(trackTitle);
        }
    }

    /**
     * Stops the blink and leaves the elapsed time visible, so stopping mid-blink does not leave it
     * hidden. Nothing happens while the time view has not been looked up.
     */
    private void stopTitleBlink() {
        if (titleBlinker == null || currentTimeView == null) {
            return;
        }

        titleBlinker.stop();
        currentTimeView.setVisibility(View.VISIBLE);
    }
}
