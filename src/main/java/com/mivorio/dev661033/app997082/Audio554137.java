/*
 * Runs an audio playlist screen: it builds or loads a Playlist, shows it in a RecyclerView, and
 * binds to AudioService so that playback follows the rows the user picks. Commands reach the
 * service as intents passed to startService, and playback state comes back as local broadcasts
 * that AudioServiceReceiver turns into seek bar, time, title and play/pause updates. Expandable
 * playlists are loaded, expanded and saved by Audio554137_PlaylistManager, which returns its
 * result through its static current playlist plus a broadcast. onStart binds the service and
 * registers the receivers, and onStop saves the list, unbinds and unregisters them. Shuffle and
 * repeat modes persist in SharedPreferences and win over the playlist and service values. The row
 * context menu also shows track info dialogs filled by background tasks, and sets sounds after a
 * write-settings and storage permission chain.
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

import com.mivorio.dev661033.app997082.Playlist.RepeatMode;
import com.mivorio.dev661033.app997082.Playlist.ShuffleMode;

import java.io.File;
import java.io.IOException;

/**
 * The activity is its own click listener for the control buttons and its own item-click and
 * context-menu listener for the playlist adapter, so each of those events arrives in a method of
 * this class.
 */
public class Audio554137 extends MivorioActivity
        implements View.OnClickListener, PlaylistAdapter.ContextMenuListener, PlaylistAdapter.ItemClickListener
{
    /**
     * Request code for the system write-settings screen. onActivityResult matches it to resume a
     * pending sound request. It stays apart from codes 1 to 3, which the storage permission
     * request uses because it reuses the sound type as its request code.
     */
    private static final int PERMISSIONS_REQUEST_WRITE_RINGTONE_SETTINGS = 50;
    /**
     * Ids of the two managed dialogs built in onCreateDialog and filled in onPrepareDialog.
     * DIALOG_GETTING_TRACK_INFO shows a spinner while a fetch runs, and is then removed so that
     * DIALOG_TRACK_INFO can show the result.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_GETTING_TRACK_INFO = 3;

    private static boolean sInitialized = true;
    private static MivorioActivity.AdConfig sAdsHelper = new MivorioActivity.AdConfig();

    /**
     * Last background color passed to onToolbarColorsChanged. It is only replaced when the caller
     * passes a value other than -1.
     */
    private int controlsBackgroundColor;
    /**
     * Copy of the text last given to the title view, written only by setTrackTitle. It is saved
     * across recreation and compared with the no_track string to decide whether the title may be
     * replaced.
     */
    private String statusText;

    // ==================================================================
    // Audio Service Controls
    // ==================================================================
    private AudioService audioService;
    /**
     * Created and registered in onStart, then unregistered and set to null in onStop. A null field
     * therefore means no registration is active.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private boolean cacheServiceBound;
    /**
     * Set when cacheConnection connects. While it is null, the download and delete actions start
     * AudioCacheService with an intent instead of calling it directly.
     */
    private AudioCacheService cacheService;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Cancelled with interruption and cleared in onStop.
     */
    private CacheSyncTask cacheSyncTask;

    /**
     * Layout of the track info dialog, inflated in onCreateDialog. onPrepareDialog fills its
     * views, and onSaveInstanceState reads its scroll position while the dialog shows.
     */
    private View trackInfoView;
    /**
     * The dialog contents are kept in fields so that they survive recreation through the saved
     * bundle and can be applied again by onPrepareDialog on every showDialog.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info is being fetched. It is saved as a parcelable so that a recreated activity
     * knows a fetch was under way, and it is cleared when a fetch finishes, fails or is cancelled.
     */
    AudioItem pendingTrackItem;
    TrackInfoTask trackInfoTask;
    /**
     * Uri of the last live stream whose metadata fetch failed with code -3 or -1. A stream with
     * this uri skips the fetch and shows its info without stream metadata.
     */
    volatile String lastBadHtml;

    /**
     * True when the track resource arrays describe a playlist that the playlist manager must load
     * and expand. It picks the manager path in onCreate, onRestart and onStop instead of a list
     * built in place.
     */
    private boolean playlistExpandable;
    /**
     * When true, track 0 starts once the service connects or refreshPlaylistView runs with the
     * service present. It is cleared after use so the start happens only once.
     */
    private boolean autoPlayPending;
    /**
     * Set while a configuration-change instance is being retained, and cleared in onPause.
     */
    private boolean retainingInstance;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Null until onCreateOptionsMenu finds a refresh item. While it is null, startRefreshAnimation
     * records a request in startProgressWhenReady instead of animating.
     */
    private MenuItem refreshMenuItem;
    /**
     * Records a refresh animation asked for before the menu item existed. onCreateOptionsMenu
     * starts the animation and startRefreshAnimation clears the flag. It is saved across
     * recreation.
     */
    private boolean startProgressWhenReady;
    /**
     * Keeps the refresh item in the options menu. It is set only when the playlist is expandable.
     */
    private boolean needRefreshAction;
    boolean showingTrackInfo;
    /**
     * Playlist shown on this screen. It can be replaced by the service's own object when both are
     * the same playlist, or by the manager's playlist after a load or expansion.
     */
    private Playlist playlist;
    private PlaylistLoadTask playlistLoader;
    /**
     * Looked up again by each updateControls call and set to null in onStop. A null seek bar makes
     * progressUpdater stop reposting itself.
     */
    private SeekBar seekBar;

    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * -1 means not yet resolved. onCreate fills it from AppInfo, and the share actions use it to
     * get the app name for the fallback text.
     */
    int themeId = -1;
    /**
     * Sound type (1 ringtone, 2 notification, 3 alarm) and playlist row of a request waiting for a
     * permission. -1 means none. Each path that ends a request, whether it was granted or
     * declined, puts both back to -1.
     */
    private int pendingPermissionType = -1;
    private int pendingPermissionItem = -1;

    /**
     * Refreshed in onStart from PodcastPreferences.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * A single toast is reused for every mode message, so a new message replaces the one on screen
     * instead of queueing behind it.
     */
    private Toast statusToast = null;

    /**
     * Control colors, replaced by updateToolbarColors. Primary is used for buttons, texts and
     * active mode indicators; secondary is used for inactive indicators.
     */
    private int primaryColor = 0xdfffffff;
    private int secondaryColor = 0xdfffffff;

    private boolean serviceBound = false;
    /**
     * Only onStop clears this flag, after unbinding a bound or still-connecting service.
     */
    private boolean bindingInProgress = false;

    /**
     * Feature switches for the row context menu. Ringtone, notification and alarm start off and
     * share starts on; onCreateItemContextMenu and onContextItemSelected both check them.
     */
    private boolean ringtoneEnabled = false;
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;
    private boolean contextShareEnabled = true;
    private boolean shareEnabled = true;

    /**
     * Phase of the current-time blink, flipped on every blinker tick.
     */
    private boolean titleBlinkOn = false;
    /**
     * A Handler created without a looper uses the looper of the thread that creates the activity,
     * normally the main thread, so runnables posted to it can touch views.
     */
    private final Handler handler = new Handler();
    private int rotation = -1;
    /**
     * Row index from the launching intent's AutoPlayTrack extra, or -1 for none. Whichever runs
     * first with a playlist and a service, the service connection or refreshPlaylistView, uses it
     * once and resets it.
     */
    private int autoPlayTrackIndex = -1;

    /**
     * Connection to AudioService. onStart and playTrackAt bind it, and onStop unbinds it.
     */
    private ServiceConnection audioConnection = new ServiceConnection()
    {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service)
        {
            // The binder carries the service through serviceReference. The result is checked for
            // null below before playlists are exchanged.
            audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
            serviceBound = true;

            // Activate Play and Pause controls
            updateControls();
            traceAfterControlsUpdate();

            // A service paused on this screen's playlist makes the current-time label blink.
            if (audioService != null && isCurrentPlaylistPlaying()
                    && audioService.getState() == AudioService.PlaybackState.Paused) {
                startTitleBlink();
            }

            // When the service holds a non-empty playlist that isSamePlaylist matches, the screen
            // adopts the service's object, so the current index and state are shared. When the
            // service holds nothing, the screen's playlist is pushed to it. A non-empty service
            // playlist for a different playlist is left in place.
            if (playlist != null && audioService != null) {
                Playlist localPlaylist = audioService.getPlaylist();
                if (localPlaylist != null && localPlaylist.size() != 0) {
                    // The service already holds this playlist, so use its copy.
                    if (playlist.isSamePlaylist(localPlaylist)) {
                        playlist = localPlaylist;
                        // The resume position is set to 0, and auto-resume is set to the value of
                        // traceCacheState, which is false.
                        audioService.resumePosition = 0;
                        audioService.setAutoResume(traceCacheState());
                        traceCacheState();

                        // The adapter is switched to the adopted object, so its rows follow the
                        // service's current index.
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(localPlaylist);
                        }
                    }
                }
                else {
                    //
                    // There is no saved playlist on the service so set the currently
                    // loaded playlist.
                    //
                    audioService.setPlaylist(playlist);
                    audioService.resumePosition = 0;
                    audioService.setAutoResume(traceCacheState());
                }
                traceCacheState();

                // Pending auto-play is consumed here now that the playlist is in place. An
                // explicit index wins over autoPlayPending, which starts track 0. Both are reset
                // so that refreshPlaylistView does not start the track a second time.
                if (autoPlayTrackIndex >= 0) {
                    playTrackAt(autoPlayTrackIndex);
                    autoPlayTrackIndex = -1;
                    autoPlayPending = false;
                }
                else if (autoPlayPending) {
                    playTrackAt(0);
                    autoPlayPending = false;
                }
            }

            // The indicators use getShuffleMode and getRepeatMode, which read the saved
            // preferences first.
            updateModeIndicators();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name)
        {
            // Only the flag is cleared; audioService keeps its last reference until onDestroy sets
            // it to null.
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection()
    {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service)
        {
            cacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
            cacheServiceBound = true;

            cacheService.setCurrentCache("audio_cache.dat");
            cacheService.mergeCache("Audio554137_cache.dat");
            traceCacheState();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name)
        {
            // Clears the bound flag and the loader reference. cacheService itself keeps its last
            // value.
            cacheServiceBound = false;
            playlistLoader = null;
            traceCacheState();
        }
    };

    // Blinks the current time while playback is paused.
    private BlinkTimer titleBlinker = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            if (currentTimeView != null) {
                // Each tick flips the label: titleBlinkOn true shows it, false hides it, and the
                // flag is then inverted, so the label alternates on every tick of the blinker.
                if (titleBlinkOn) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                titleBlinkOn = !titleBlinkOn;
            }
        }
    });

    // ==================================================================
    // Progress Updater
    // ==================================================================
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            // Reads the service position into the bar and the current-time label, then reposts
            // itself while playback continues.
            if (audioService != null) {
                if (seekBar != null) {
                    int currentPosition = audioService.getPosition();
                    // -1 means the service has no position. The bar still receives -1, which
                    // ProgressBar clamps to its minimum, and the label shows 0:00.
                    if (currentPosition != -1) {
                        seekBar.setProgress(currentPosition);
                        setCurrentTime(formatTime(currentPosition));
                    }
                    else {
                        seekBar.setProgress(currentPosition);
                        setCurrentTime("0:00");
                    }
                    // Reposts itself after 1000 ms only while playing. A pause or a stop ends the
                    // loop until updateControls posts it again.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                    // The return skips the trace call, which is reached only when the seek bar is
                    // gone. That case also ends the loop, because no repost happens.
                    return;
                }
                traceAfterControlsUpdate();
            }
        }
    };

    @Override
    protected final boolean isAdEnabled()
    {
        return sAdsHelper.isEnabled(this, "none");
    }

    @Override
    public final String[] getActivityClasses()
    {
        String[] classes = getResources().getStringArray(R.array.activity_000_classes);
        return classes;
    }

    @Override
    protected final String getActivityTitle()
    {
        String title = getString(R.string.Audio554137_activity_title);
        return title;
    }

    @Override
    protected final void setContentLayout()
    {
        setContentView(R.layout.audio_main);
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // The receivers registered in onStart go through this in-process manager, so they receive
        // only broadcasts sent through LocalBroadcastManager inside this app.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setActivityTitle(R.string.Audio554137_activity_title);

        //
        // Setup Audio player views
        //
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);
            View inflated = stub.inflate();
            if (inflated == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // Play and pause are looked up once and cached in fields. setPlayButtonsVisible repeats
        // the lookup while they are still null.
        if (playButton == null) playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null) playButton.setOnClickListener(this);

        if (pauseButton == null) pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null) pauseButton.setOnClickListener(this);

        ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (prevButton != null) prevButton.setOnClickListener(this);

        ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null) nextButton.setOnClickListener(this);

        ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) shuffleIndicator.setOnClickListener(this);

        ImageButton repeatIndicator = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) repeatIndicator.setOnClickListener(this);

        //Locate the RecyclerView
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (themeId == -1) {
            themeId = AppInfo.getAppNameResId(this);
        }

        // Tells whether an info fetch was running when the activity was destroyed. Together with
        // showingTrackInfo it changes the age sent to loadPlaylist below.
        boolean haveSavedTrackInfo = false;
        if (savedInstanceState != null) {
            // These keys match the ones onSaveInstanceState writes. Keys that were never written
            // read back as null, false or 0.
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");

            pendingTrackItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrackItem != null) {
                haveSavedTrackInfo = true;
            }

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");

            // Restoring the title here keeps the last status on screen until the service
            // reconnects and updateControls runs.
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }
        }

        //
        // Determine what action we need to perform based on our intent.
        //
        Intent intent = getIntent();
        // Extras are read only when there is no saved state, so a recreated activity does not
        // auto-play the intent's track again.
        if (intent != null && savedInstanceState == null) {
            this.autoPlayTrackIndex = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        // Resets auto-play on every creation. Only the intent's index above can request a start at
        // this point.
        autoPlayPending = false;

        //
        // Establish initial playlist
        //

        if (!Audio554137_PlaylistManager.isLoadingOrExpanding(this)) {
            //
            // Check if this theme uses an expandable playlist
            //
            playlistExpandable = Playlist.isExpandable(
                    this,
                    R.array.Audio554137_track_types,
                    R.array.Audio554137_track_files);
            // An expandable list always needs the refresh action, and it gets its content from the
            // manager's saved file or from an expansion.
            if (playlistExpandable) {
                needRefreshAction = true;
                long maxAgeMill;
                // 86400000 ms is 24 hours, sent as the MAX_AGE_MILLISECS extra. When track info
                // was showing or being fetched, 0 is sent instead.
                if ( !showingTrackInfo && !haveSavedTrackInfo ) {
                    maxAgeMill = 86400000L;
                }
                else {
                    maxAgeMill = 0;
                }
                loadPlaylist(maxAgeMill);
            }
            else {
                //
                // Playlist is not expandable, so just set it.
                //
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.folder = "Audio554137/playlist_63";
                Playlist.PlaylistBuilder trackBuilder = builder.addTracks(this,
                        R.array.Audio554137_track_files,
                        R.array.Audio554137_track_titles,
                        R.array.Audio554137_track_descriptions,
                        R.array.Audio554137_track_types);
                trackBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
                trackBuilder.shuffleMode = getShuffleMode();
                trackBuilder.repeatMode = getRepeatMode();
                trackBuilder.id = getClass().getName();
                playlist = trackBuilder.build();
                refreshPlaylistView();
            }
        }
        else {
            // After recreation the saved flags already hold these values, so they are recomputed
            // only on a fresh start.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(
                        this,
                        R.array.Audio554137_track_types,
                        R.array.Audio554137_track_files);
                needRefreshAction = playlistExpandable;
            }

            if (Audio554137_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        // While this screen is in front, the hardware volume keys adjust the music stream.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout contentAdLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdHelper.loadAd(this, contentAdLayout);

        // Screen rotation at creation, read from the default display when one is available.
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            rotation = display.getRotation();
        }

        // -1 takes every color from the toolbar theme.
        updateToolbarColors(-1);
    }

    // A toolbarColor of -1 takes the color from the toolbar theme.
    private void updateToolbarColors(int toolbarColor)
    {
        // Without an explicit color, primary comes from the control color of the theme's text
        // color. A theme id of 0 leaves primary as it was.
        if (toolbarColor == -1) {
            int toolbarThemeId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (toolbarThemeId != 0) {
                int defaultTextColor = ThemeUtils.getTextColor(this, toolbarThemeId);
                primaryColor = ThemeUtils.getControlColor(defaultTextColor);
            }
        }
        else {
            primaryColor = toolbarColor;
        }

        // Secondary starts equal to primary and is derived from the theme text color and primary
        // whenever a toolbar theme exists.
        secondaryColor = primaryColor;
        int toolbarThemeId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (toolbarThemeId != 0) {
            int defaultTextColor = ThemeUtils.getTextColor(this, toolbarThemeId);
            secondaryColor = ThemeUtils.getSecondaryColor(defaultTextColor, primaryColor);
        }

        // Play, pause, previous and next, the title and both time texts take primary. The shuffle
        // and repeat indicators take secondary here, and the indicator updaters later switch an
        // active mode back to primary.
        ImageView iv;
        iv = (ImageView) findViewById(R.id.play);
        if (iv != null) {
            iv.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        iv = (ImageView) findViewById(R.id.pause);
        if (iv != null) {
            iv.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        TextView tv = (TextView) findViewById(R.id.track_title);
        if (tv != null) {
            tv.setTextColor(primaryColor);
        }
        tv = (TextView) findViewById(R.id.time_current);
        if (tv != null) {
            tv.setTextColor(primaryColor);
        }
        iv = (ImageView) findViewById(R.id.prev);
        if (iv != null) {
            iv.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        iv = (ImageView) findViewById(R.id.next);
        if (iv != null) {
            iv.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        iv = (ImageView) findViewById(R.id.indicator_shuffle);
        if (iv != null) {
            iv.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        iv = (ImageView) findViewById(R.id.indicator_repeat);
        if (iv != null) {
            iv.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }

        tv = (TextView) findViewById(R.id.time_total);
        if (tv != null) {
            tv.setTextColor(primaryColor);
        }
    }

    @Override
    protected final void onToolbarColorsChanged(int controlsColor, int toolbarColor)
    {
        // -1 leaves the controls background unchanged. toolbarColor is passed on, where -1 again
        // means the theme colors.
        if (controlsColor != -1) {
            controlsBackgroundColor = controlsColor;
            LinearLayout linearLayout = (LinearLayout) findViewById(R.id.music_controls);
            if (linearLayout != null) {
                linearLayout.setBackgroundColor(controlsBackgroundColor);
            }
        }

        updateToolbarColors(toolbarColor);
    }

    private static String getEventAction()
    {
        // Lower-casing the concatenation "Audio_event" gives "audio_event".
        String defaultEvent = "Audio" + "_event";
        String eventAction = defaultEvent.toLowerCase();
        return eventAction;
    }

    @Override
    public void onStart()
    {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        // Prepare to play audio
        if (!serviceBound && !bindingInProgress) {
            bindingInProgress = true;
            Intent playIntent = new Intent("com.mivorio.dev661033.app997082.audio.action.START", null, this,
                    AudioService.class);
            // Set player type
            playIntent.putExtra("com.mivorio.dev661033.app997082.extra.PLAYER_TYPE", 0);
            bindService(playIntent, audioConnection, BIND_AUTO_CREATE);
        }

        //
        // Setup audio broadcast receiver
        //
        if (audioServiceReceiver == null) {
            IntentFilter stateFilter = new IntentFilter("com.mivorio.dev661033.app997082.broadcast.STATE_CHANGED");
            stateFilter.addAction("com.mivorio.dev661033.app997082.broadcast.NOW_PLAYING_TEXT_CHANGED");
            stateFilter.addAction("com.mivorio.dev661033.app997082.broadcast.POSITION_CHANGED");
            stateFilter.addAction("com.mivorio.dev661033.app997082.broadcast.TRACK_CHANGED");
            stateFilter.addAction("com.mivorio.dev661033.app997082.broadcast.ERROR");
            stateFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) localBroadcastManager.registerReceiver(audioServiceReceiver, stateFilter);
        }

        //
        // Setup set ringtone broadcast receiver
        //
        if (setRingtoneReceiver == null) {
            IntentFilter stateFilter = new IntentFilter("com.mivorio.dev661033.app997082.SetRingtoneService.RINGTONE_SET");
            stateFilter.addAction("com.mivorio.dev661033.app997082.SetRingtoneService.ERROR");
            stateFilter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) localBroadcastManager.registerReceiver(setRingtoneReceiver, stateFilter);
        }

        //
        // Setup playlist manager broadcast receiver
        //
        if (playlistManagerReceiver == null) {
            IntentFilter stateFilter = new IntentFilter(
                    "com.mivorio.dev661033.app997082.Audio554137.PlaylistManager.broadcast.PLAYLIST_LOADED");
            stateFilter.addAction("com.mivorio.dev661033.app997082.Audio554137.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            stateFilter.addAction("com.mivorio.dev661033.app997082.Audio554137.PlaylistManager.broadcast.PLAYLIST_SAVED");
            stateFilter.addAction("com.mivorio.dev661033.app997082.Audio554137.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            stateFilter.addAction("com.mivorio.dev661033.app997082.Audio554137.PlaylistManager.broadcast.ERROR");
            stateFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) localBroadcastManager.registerReceiver(playlistManagerReceiver, stateFilter);
        }

        // Draws the controls from whatever service is bound. Before the connection arrives,
        // audioService is null, which disables them and shows no_track.
        updateControls();
    }

    @Override
    protected void onRestart()
    {
        super.onRestart();

        // On return from the stopped state, an expandable list is refreshed: an EXPANDED status
        // runs the expansion again and a SAVED status reloads the file with the 24-hour age. Any
        // other status leaves the list as it is.
        if (playlistExpandable) {
            AdHelper.refresh();
            PlaylistStatus playlistStatus = Audio554137_PlaylistManager.getStatus(this);
            if (playlistStatus == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            }
            else if (playlistStatus == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }

    @Override
    public void onResume()
    {
        super.onResume();
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    @Override
    public void onPause()
    {
        super.onPause();
        // Stores the first visible row so that refreshPlaylistView can scroll back to it after the
        // list is replaced or the activity is recreated.
        saveListState();
        retainingInstance = false;
    }

    @Override
    public final void reloadAds()
    {
        super.reloadAds();
        LinearLayout contentAdLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdHelper.loadAd(this, contentAdLayout);
    }

    @Override
    public void onStop()
    {
        super.onStop();

        // Save playlist
        if (playlistExpandable) {
            if ( !Audio554137_PlaylistManager.isSavingOrExpanding(this) ) {
                savePlaylist();
            }
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // unbindService also runs when only a bind is pending, because bindService registers the
        // connection as soon as it is called.
        if (serviceBound || bindingInProgress) {
            unbindService(audioConnection);
            serviceBound = false;
            bindingInProgress = false;
        }

        //
        // Teardown audio broadcast receiver
        //
        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        //
        // Teardown set ringtone broadcast receiver
        //
        if (setRingtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        //
        // Teardown playlist manager broadcast receiver
        //
        if (playlistManagerReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // Dropping the seek bar ends the progressUpdater loop. trackTitleView is looked up again
        // by the next setTrackTitle, and the blink and refresh animation are stopped as well.
        trackTitleView = null;
        seekBar = null;
        resetTitleBlink();
        stopRefreshAnimation();
    }

    @Override
    public void onDestroy()
    {
        // The running info fetch is cancelled and the pending item dropped before the activity
        // goes away.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackItem = null;

        audioService = null;
        super.onDestroy();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle bundle)
    {
        super.onSaveInstanceState(bundle);

        // The item is written only while a fetch is running. onCreate treats its presence as a
        // fetch in progress.
        if (pendingTrackItem != null) {
            bundle.putParcelable("GettingTrackInfo", pendingTrackItem);
        }
        bundle.putString("LastBad7Html", lastBadHtml);
        bundle.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll position is read from the live dialog only while it shows. Otherwise the key
        // is not written and onCreate falls back to 0.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                bundle.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        bundle.putString("TrackInfoTitle", trackInfoTitle);
        bundle.putString("TrackInfoAlbum", trackInfoAlbum);
        bundle.putString("TrackInfoArtist", trackInfoArtist);
        bundle.putString("TrackInfoYear", trackInfoYear);
        bundle.putString("TrackInfoShoutcast", trackInfoShoutcast);
        bundle.putString("TrackInfoDescription", trackInfoDescription);

        bundle.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        bundle.putBoolean("NeedRefreshAction", needRefreshAction);
        bundle.putBoolean("PlaylistIsExpandable", playlistExpandable);

        bundle.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }

    // ==================================================================
    // Playlist methods
    // ==================================================================
    private void expandPlaylist()
    {
        Intent expandPlaylistIntent = new Intent(
                "com.mivorio.dev661033.app997082.Audio554137.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio554137_PlaylistManager.class);

        // An empty list with this screen's folder, modes and id is published as the manager's
        // current playlist before the intent is sent, so it is in place when the service handles
        // the intent.
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.folder = "Audio554137/playlist_63";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.id = getClass().getName();
        Playlist expandingPlaylist = builder.build();

        Audio554137_PlaylistManager.setCurrentPlaylist(expandingPlaylist);

        // Set resource IDs
        expandPlaylistIntent.putExtra("com.mivorio.dev661033.app997082.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio554137_track_files);
        expandPlaylistIntent.putExtra("com.mivorio.dev661033.app997082.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio554137_track_titles);
        expandPlaylistIntent.putExtra("com.mivorio.dev661033.app997082.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio554137_track_descriptions);
        expandPlaylistIntent.putExtra("com.mivorio.dev661033.app997082.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio554137_track_types);
        expandPlaylistIntent.putExtra("com.mivorio.dev661033.app997082.PlaylistManager.extra.FILENAME",
                "Audio554137_playlist.json");
        expandPlaylistIntent.putExtra("com.mivorio.dev661033.app997082.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(expandPlaylistIntent);
        startRefreshAnimation();
    }

    private void refreshPlaylistView()
    {
        // Does nothing before onCreate has found the RecyclerView.
        if (recyclerView == null) return;

        // The adapter is created once with this activity as its menu and click listener. Later
        // calls only give it the new playlist, so the adapter and its listeners stay attached.
        if (recyclerView.getAdapter() == null) {
            PlaylistAdapter myPlaylistAdapter = new PlaylistAdapter(this,   // context
                    this,   // context menu listener
                    this,   // item click listener
                    playlist, R.layout.audio_list_row_audio554137);

            recyclerView.setAdapter(myPlaylistAdapter);
        }
        else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        // After each refresh, the scroll returns to the row saved by saveListState.
        restoreListPosition();

        // Auto-play here starts a track only when the service is stopped, or paused on another
        // playlist; playback in any other state is left alone. The index is reset either way, so
        // it fires at most once. Without any auto-play request the method returns early.
        if (playlist != null && audioService != null) {
            if (autoPlayTrackIndex >= 0) {
                boolean isCurrentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !isCurrentPlaylist)) {
                    playTrackAt(autoPlayTrackIndex);
                }
                autoPlayTrackIndex = -1;
            }
            else if (autoPlayPending) {
                boolean isCurrentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !isCurrentPlaylist)) {
                    playTrackAt(0);
                }
            }
            else {
                return;
            }

            autoPlayPending = false;
        }
    }

    @Override
    public final void onItemClick(int index) {
        // Negative indexes are ignored. Any other index plays that row.
        if (index >= 0) {
            playTrackAt(index);

            getEventAction();
            getString(R.string.Audio554137_activity_title);
        }
    }

    private void playTrackAt(int index)
    {
        // The playlist index moves first. When the adapter has no item at that position or the
        // service is not connected, nothing is sent to the service, but the index has still moved.
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = adapter != null ? adapter.getItem(index) : null;

        if (item != null && audioService != null) {
            // The service gets this screen's playlist before the intent, so the TRACK_INDEX extra
            // refers to that list.
            audioService.setPlaylist(playlist);
            audioService.resumePosition = 0;
            audioService.setAutoResume(false);

            // Ask the service to start the currently selected track
            Intent playAudioIntent = new Intent(audioService.getPlayAction(), null, this,
                    audioService.getClass());
            playAudioIntent.putExtra("com.mivorio.dev661033.app997082.extra.TRACK_INDEX", index);
            startService(playAudioIntent);

            // Clearing the cached title view makes updateControls treat the title as stale and set
            // it from the service.
            trackTitleView = null;

            // A bind is started again when the connection was lost after onServiceDisconnected.
            // With the service bound, the controls update at once.
            if (!serviceBound) {
                bindingInProgress = true;
                bindService(playAudioIntent, audioConnection, BIND_AUTO_CREATE);
            }
            else {
                updateControls();
            }
        }
    }

    private SharedPreferences getPrefs()
    {
        // The mode preferences use a named file, kept apart from the activity's own getPreferences
        // file that holds the list position.
        return getSharedPreferences("com.mivorio.dev661033.app997082.AudioActivity", Context.MODE_PRIVATE);
    }

    private void setRepeatMode(RepeatMode repeatMode, String savedText)
    {
        // The mode goes to the service, the playlist and the indicator, then is persisted. Because
        // getRepeatMode reads the preference first, the stored value is what later reads return.
        // commit() writes synchronously.
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }

        updateRepeatIndicator(repeatMode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        if (savedText != null && savedText.length() > 0) {
            showToast(savedText);
        }
    }

    private void setShuffleMode(ShuffleMode shuffleMode, String toastText)
    {
        // The screen's playlist is shuffled first, so the service's copy is shuffled again only if
        // hasSameOrder shows it differs, for example not when the service holds this very object.
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        Playlist svcPlaylist = audioService != null ? audioService.getPlaylist() : null;
        if (svcPlaylist != null) {
            svcPlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == ShuffleMode.SHUFFLE) {
                if (playlist == null || !svcPlaylist.hasSameOrder(playlist)) {
                    svcPlaylist.shuffle();
                }
            }
        }

        // The indicator and the preference change even when neither playlist exists. The saved
        // value then decides what getShuffleMode returns.
        updateShuffleIndicator(shuffleMode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }

        if (toastText != null && toastText.length() > 0) {
            showToast(toastText);
        }
    }

    private RepeatMode getRepeatMode()
    {
        // The saved preference comes first, then the playlist, then the service, then OFF.
        // getSavedRepeatMode returns null only when getPrefs does, so with a preferences file the
        // stored value, OFF by default, decides.
        RepeatMode repeatMode = getSavedRepeatMode();
        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            }
            else if (audioService != null) {
                repeatMode = audioService.getRepeatMode();
            }
            else {
                repeatMode = RepeatMode.OFF;
            }
        }
        return repeatMode;
    }

    private ShuffleMode getShuffleMode()
    {
        // The same order as getRepeatMode: the saved preference, then the playlist, then the
        // service, then SEQUENTIAL.
        ShuffleMode shuffleMode = getSavedShuffleMode();
        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            }
            else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            }
            else {
                shuffleMode = ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    private RepeatMode getSavedRepeatMode()
    {
        RepeatMode repeatMode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            // valueOf throws IllegalArgumentException when the stored name is not a RepeatMode
            // constant.
            repeatMode = RepeatMode.valueOf(prefs.getString("REPEAT_MODE", RepeatMode.OFF.name()));
        }
        return repeatMode;
    }

    private ShuffleMode getSavedShuffleMode()
    {
        ShuffleMode shuffleMode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            // valueOf throws IllegalArgumentException when the stored name is not a ShuffleMode
            // constant.
            shuffleMode = ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", ShuffleMode.SEQUENTIAL.name()));
        }
        return shuffleMode;
    }

    private void restoreListPosition()
    {
        SharedPreferences settings = getPreferences(Context.MODE_PRIVATE);
        if (settings != null) {
            // Row 0 is used when nothing has been saved yet.
            int index = settings.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }
    }

    private void saveListState()
    {
        if (layoutManager != null) {
            // Takes the first fully visible row. When none is fully visible, the call returns -1,
            // which is saved as 0.
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == -1) {
                index = 0;
            }

            SharedPreferences settings = getPreferences(Context.MODE_PRIVATE);
            if (settings != null) {
                SharedPreferences.Editor editor = settings.edit();
                if (editor != null) {
                    // Save the index
                    editor.putInt("listIndex", index);
                    // The player state name and the current index are stored as well whenever a
                    // playlist exists.
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    // ==================================================================
    // Options menu methods
    // ==================================================================
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // With sharing on, the share item is pinned to the app bar with the share icon; otherwise
        // it is removed from the menu.
        if (shareEnabled) {
            MenuItem shareMenuItem = menu.findItem(R.id.share);
            if (shareMenuItem != null) {
                shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareMenuItem != null) {
                    shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else {
            menu.removeItem(R.id.share);
        }

        //
        // Initialize the refresh action menu item if present in this menu.
        //
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                startRefreshAnimation();
            }
        }
        else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        boolean hasMenu = super.createOptionsMenu(inflater, menu);
        return hasMenu;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        // Set either OFF or ON shuffle mode as checked
        MenuItem item;
        // Each time the menu opens, the submenu item for the current mode is checked. Any value
        // other than SEQUENTIAL checks the shuffle-on item.
        MenuItem shuffleModeItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleModeItem != null) {
            SubMenu shuffleSubMenu = shuffleModeItem.getSubMenu();
            if (shuffleSubMenu != null) {
                int id;
                ShuffleMode shuffleMode = getShuffleMode();
                if (shuffleMode == ShuffleMode.SEQUENTIAL) {
                    id = R.id.shuffle_mode_off;
                }
                else {
                    id = R.id.shuffle_mode_on;
                }
                item = shuffleSubMenu.findItem(id);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        // Set either OFF, SINGLE or ALL as checked for repeat mode
        item = null;
        MenuItem repeatModeItem = menu.findItem(R.id.repeat_mode);
        if (repeatModeItem != null) {
            SubMenu repeatSubMenu = repeatModeItem.getSubMenu();
            if (repeatSubMenu != null) {
                int id;
                RepeatMode repeatMode = getRepeatMode();
                // ONE_TRACK checks single and ALL_TRACKS checks all. OFF and any other value check
                // off.
                switch (repeatMode) {
                    case ONE_TRACK:
                        id = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        id = R.id.repeat_mode_all;
                        break;
                    case OFF:
                    default:
                        id = R.id.repeat_mode_off;
                        break;
                }
                item = repeatSubMenu.findItem(id);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }
        boolean handled = super.onPrepareOptionsMenu(menu);
        return handled;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // retVal is the answer to the caller. handled decides whether the base class also gets the
        // item.
        boolean retVal = false;
        boolean handled = false;
        int menuItem = item.getItemId();
        switch (menuItem) {
            case R.id.goto_current_track:
                // -1 means there is no current track, which shows a toast instead of scrolling.
                if (playlist != null && playlist.getCurrentIndex() != -1) {
                    layoutManager.scrollToPosition(playlist.getCurrentIndex());
                } else {
                    Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                }
                retVal = true;
                handled = true;
                break;
            case R.id.refresh:
                // The scroll position is saved first, so the expanded list reopens at the same
                // row.
                saveListState();
                expandPlaylist();

                getEventAction();
                getString(R.string.Audio554137_activity_title);
                retVal = true;
                handled = true;
                break;
            case R.id.repeat_mode_all:
                // Repeat changes need a playlist. Without one, handled stays false and the item
                // goes to the base class.
                if (playlist != null) {
                    setRepeatMode(RepeatMode.ALL_TRACKS, null);
                    retVal = true;
                    handled = true;
                }
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(RepeatMode.OFF, null);
                    retVal = true;
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(RepeatMode.ONE_TRACK, null);
                    retVal = true;
                    handled = true;
                }
                break;
            case R.id.share: {
                String shareText = "";
                // The share text prefers the service's now-playing text, skipping the no_track
                // placeholder, followed by the uri of a remote item. For example, "Song" playing
                // from remote uri U gives listening_to("Song") + " " + U. Without a current track,
                // the playlist's current item goes through buildShareText. If both give nothing,
                // the app name is shared.
                if (audioService != null && audioService.hasCurrentTrack()) {
                    // Share current track
                    String displayTitle = audioService.getNowPlayingText();
                    if (displayTitle != null && displayTitle.length() > 0
                            && !displayTitle.equals(getString(R.string.no_track))) {
                        shareText = getString(R.string.listening_to, displayTitle);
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
                    shareText = buildShareText(playlist.getCurrentItem());
                }
                if (shareText.length() == 0) {
                    shareText = getString(R.string.listening_to, AppInfo.getAppName(this, themeId));
                }

                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                startActivity(shareIntent);
                retVal = true;
                handled = true;
                break;
            }
            // The shuffle items leave handled false, so the base class also receives them after
            // the mode has changed.
            case R.id.shuffle_mode_off:
                setShuffleMode(ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(ShuffleMode.SHUFFLE, null);
                break;
            case R.id.stop:
                // The stop request goes to the service as an intent; without a connected service
                // nothing is sent, but the item still counts as handled.
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null,
                            this, audioService.getClass());
                    startService(stopIntent);
                }
                retVal = true;
                handled = true;
                break;
        }

        if (!handled) {
            retVal = super.onOptionsItemSelected(item);
        }
        return retVal;
    }

    private boolean isCurrentPlaylistPlaying()
    {
        // True whenever the service holds a playlist that matches this screen's, in any playback
        // state, stopped and paused included.
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    // ==================================================================
    // Context Menu methods
    // ==================================================================
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int itemPosition)
    {
        // Each entry carries the row index as item id and its action as group id: 6 info, 1
        // ringtone, 2 notification, 3 alarm, 4 share. onContextItemSelected reads both back.
        // Invalid rows get no menu entries.
        if ( playlist != null && playlist.isValidIndex(itemPosition) ) {
            AudioItem item = playlist.getItem(itemPosition);

            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, itemPosition, 0, R.string.audio_context_menu_track_info);
            }
            else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // A ringtone also needs a telephony radio, as reported by isPhone.
            if (ringtoneEnabled && isPhone()) {
                menu.add(1, itemPosition, 0, R.string.audio_context_menu_ringtone);
            }

            if (notificationEnabled) {
                menu.add(2, itemPosition, 0, R.string.audio_context_menu_notification_sound);
            }

            if (alarmEnabled) {
                menu.add(3, itemPosition, 0, R.string.audio_context_menu_alarm_sound);
            }

            if (contextShareEnabled) {
                menu.add(4, itemPosition, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        // The item id is the row index. -1 goes to the base class.
        int itemPosition = item.getItemId();
        if (itemPosition != -1) {
            int group = item.getGroupId();
            switch (group) {
                // Showing the progress dialog is what starts the fetch: onPrepareDialog reads
                // pendingTrackItem and launches the matching task.
                case 6:
                    // Show track info
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(itemPosition);
                        if (audioItem != null) {
                            pendingTrackItem = audioItem;
                            showDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                    break;

                // The write-settings permission is checked first and the storage permission after
                // it. The group number doubles as sound type and as permission request code.
                case 1:
                    if (ringtoneEnabled) {
                        if (canWriteSettings()) {
                            requestStorageAndSetRingtone(1, itemPosition);
                        }
                        else {
                            requestWriteSettings(1, itemPosition);
                        }
                    }
                    break;

                case 2:
                    if (notificationEnabled) {
                        if (canWriteSettings()) {
                            requestStorageAndSetRingtone(2, itemPosition);
                        }
                        else {
                            requestWriteSettings(2, itemPosition);
                        }
                    }
                    break;

                case 3:
                    if (alarmEnabled) {
                        if (canWriteSettings()) {
                            requestStorageAndSetRingtone(3, itemPosition);
                        }
                        else {
                            requestWriteSettings(3, itemPosition);
                        }
                    }
                    break;

                case 4:
                    if (contextShareEnabled) {
                        Intent shareIntent = null;
                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(itemPosition);
                            if (audioItem != null) {
                                String shareText = buildShareText(audioItem);
                                if (shareText.length() == 0) {
                                    shareText = getString(R.string.listening_to, AppInfo.getAppName(this, themeId));
                                }

                                shareIntent = new Intent(Intent.ACTION_SEND);
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                            }
                            else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        }
                        else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (shareIntent != null) {
                            startActivity(shareIntent);
                        }
                    }
                    break;

                // Builds a PLAY intent for this row, wraps it in a PendingIntent and has the cache
                // fire it once the download finishes. The intent also carries a PendingIntent that
                // reloads the saved playlist file. Request codes come from IdGenerator, because
                // PendingIntents with equal request codes and equal intents would be matched and
                // reused. Live streams and local items are skipped.
                case 11:
                    // Download the track and play it when the download is done
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(itemPosition);
                        if (audioItem != null && audioItem.isRemote() && !audioItem.type.isLiveStream()) {
                            int requestCode = IdGenerator.next();
                            Playlist currentPlaylist = playlist;
                            String title = audioItem.title;
                            Intent playIntent = new Intent("com.mivorio.dev661033.app997082.audio.action.PLAY",
                                    null, this, AudioService.class);
                            playIntent.putExtra("com.mivorio.dev661033.app997082.extra.TRACK_INDEX", itemPosition);
                            playIntent.putExtra("com.mivorio.dev661033.app997082.extra.PLAYER_TYPE", 0);
                            if (currentPlaylist != null) {
                                playIntent.putExtra("com.mivorio.dev661033.app997082.extra.PLAYLIST_ID", currentPlaylist.id);
                            }
                            playIntent.putExtra("com.mivorio.dev661033.app997082.extra.PLAYLIST_MANAGER_PREFIX",
                                    Audio554137_PlaylistManager.getActionPrefix());
                            if (title != null && !title.isEmpty()) {
                                playIntent.putExtra("com.mivorio.dev661033.app997082.extra.TITLE", title);
                            }
                            Intent loadIntent = Audio554137_PlaylistManager.createLoadIntent(this,
                                    "Audio554137_playlist.json");
                            playIntent.putExtra("com.mivorio.dev661033.app997082.extra.PLAYLIST_LOAD_INTENT",
                                    PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                            PendingIntent autoplayIntent = PendingIntent.getService(this, requestCode, playIntent, 0);

                            if (autoplayIntent != null) {
                                // With the cache service bound, the download starts directly.
                                // Otherwise an intent to AudioCacheService carries the same uri
                                // and the autoplay PendingIntent.
                                if (cacheService != null) {
                                    cacheService.startDownload(audioItem.uri, false, true, autoplayIntent);
                                }
                                else {
                                    Intent downloadIntent = new Intent(
                                            "com.mivorio.dev661033.app997082.AudioCache.action.DOWNLOAD",
                                            null, getApplicationContext(), AudioCacheService.class);
                                    downloadIntent.putExtra("com.mivorio.dev661033.app997082.extra.FROM_URI", audioItem.uri);
                                    downloadIntent.putExtra("com.mivorio.dev661033.app997082.extra.AUTOPLAY", true);
                                    downloadIntent.putExtra("com.mivorio.dev661033.app997082.extra.AUTOPLAY_INTENT",
                                            autoplayIntent);
                                    startService(downloadIntent);
                                }

                                getEventAction();
                                getString(R.string.Audio554137_activity_title);
                            }
                            else {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                    break;

                // Downloads without playing, for remote items that are not live streams, with the
                // same direct call or intent fallback.
                case 12:
                    // Download the track
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(itemPosition);
                        if (audioItem != null && audioItem.isRemote() && !audioItem.type.isLiveStream()) {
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

                // Cancelling needs the bound cache service; there is no intent fallback here.
                case 13:
                    // Stop the download
                    if (playlist != null && cacheService != null) {
                        AudioItem audioItem = playlist.getItem(itemPosition);
                        if (audioItem != null) {
                            cacheService.cancelDownload(audioItem.uri);
                        }
                    }
                    break;

                // Groups 14 and 15 both play the row.
                case 14:
                case 15:
                    playTrackAt(itemPosition);

                    getEventAction();
                    getString(R.string.Audio554137_activity_title);
                    break;

                // Pause and stop act only when the row is the current track of the playlist the
                // service holds. The resume position is reset and auto-resume turned off before
                // the intent is sent.
                case 16:
                    // Pause the current track
                    if (audioService != null && playlist != null
                            && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemPosition)) {
                        audioService.resumePosition = 0;
                        audioService.setAutoResume(false);
                        Intent pauseIntent = new Intent(audioService.getPauseAction(), null,
                                this, audioService.getClass());
                        startService(pauseIntent);
                    }
                    break;

                case 17:
                    // Stop the current track
                    if (audioService != null && playlist != null
                            && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemPosition)) {
                        audioService.resumePosition = 0;
                        audioService.setAutoResume(false);
                        Intent stopIntent = new Intent(audioService.getStopAction(), null,
                                this, audioService.getClass());
                        startService(stopIntent);
                    }
                    break;

                // For the row that is playing, this seeks to 0 and clears its stored progress. For
                // any other row only the stored progress is cleared, which needs the cache
                // service. The list is redrawn only when one of the two paths ran.
                case 18:
                    // Reset the track to its start
                    if (audioService != null && playlist != null) {
                        boolean handled = false;
                        boolean isCurrentStationOrEpisode = playlist.isSamePlaylist(audioService.getPlaylist())
                                && playlist.isCurrentIndex(itemPosition);
                        if (isCurrentStationOrEpisode) {
                            audioService.resumePosition = 0;
                            audioService.setAutoResume(false);
                            audioService.seekTo(0);
                            if (cacheService != null) {
                                String trackUri = playlist.getUri(itemPosition);
                                cacheService.setItemProgress(trackUri, 0);
                            }
                            handled = true;
                        }
                        else if (cacheService != null) {
                            // Reset media file cached position
                            String trackUri = playlist.getUri(itemPosition);
                            cacheService.setItemProgress(trackUri, 0);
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

                // Deletes the cached file for the row's uri, directly or through a DELETE intent
                // when the cache service is not bound.
                case 19:
                    // Delete the downloaded track
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(itemPosition);
                        if (audioItem != null) {
                            if (cacheService != null) {
                                cacheService.deleteCacheFile(audioItem.uri);
                            }
                            else {
                                Intent removeIntent = new Intent(
                                        "com.mivorio.dev661033.app997082.AudioCache.action.DELETE",
                                        null, getApplicationContext(), AudioCacheService.class);
                                removeIntent.putExtra("com.mivorio.dev661033.app997082.extra.FROM_URI", audioItem.uri);
                                startService(removeIntent);
                            }
                        }
                    }
                    break;

                // Unknown groups go to the base class. Every handled group returns true, even when
                // its conditions let nothing happen.
                default:
                    return super.onContextItemSelected(item);
            }
            return true;
        }

        return super.onContextItemSelected(item);
    }

    private void requestStorageAndSetRingtone(int type, int position)
    {
        // The request is stored first, because the permission result arrives later in
        // onRequestPermissionsResult, which only carries the request code.
        pendingPermissionType = type;
        pendingPermissionItem = position;

        // When a rationale is due, a dialog explains before asking, and declining or cancelling
        // clears the pending request. The type doubles as request code, so 1, 2 or 3 comes back
        // with the result.
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showPermissionDialog(
                        getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dlg, int button) {
                                switch (button) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Audio554137.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingPermissionType);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        pendingPermissionType = -1;
                                        pendingPermissionItem = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dlg) {
                                pendingPermissionType = -1;
                                pendingPermissionItem = -1;
                            }
                        });
            }
            else {
                ActivityCompat.requestPermissions(this,
                        new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, pendingPermissionType);
            }
        }
        else {
            // With the permission already held, the sound is set at once. For example, type 2 maps
            // to TYPE_NOTIFICATION. A type outside 1 to 3 sets nothing, and the pending state is
            // cleared either way.
            switch (type) {
                case 1:
                    setRingtone(position, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setRingtone(position, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setRingtone(position, RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingPermissionType = -1;
            pendingPermissionItem = -1;
        }
    }

    private void showPermissionDialog(String rationale,
                                      DialogInterface.OnClickListener listener,
                                      DialogInterface.OnCancelListener cancelListener)
    {
        // One listener serves both buttons and tells them apart by the button constant. Dismissing
        // the dialog without a button reaches cancelListener instead.
        new AlertDialog.Builder(this)
                .setMessage(rationale)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    @Override
    public void onRequestPermissionsResult(
            int requestCode, String permissions[], int[] grantResults )
    {
        // Codes 1 to 3 are sound types. Only the first result is checked, because each request
        // asks for one permission. The pending request is cleared in every case, including codes
        // passed to the base class.
        switch (requestCode) {
            case 1:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setRingtone(pendingPermissionItem, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setRingtone(pendingPermissionItem, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setRingtone(pendingPermissionItem, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingPermissionType = -1;
        pendingPermissionItem = -1;
    }

    private void requestWriteSettings(final int type, final int position)
    {
        pendingPermissionType = type;
        pendingPermissionItem = position;
        showPermissionDialog(
                getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dlg, int button) {
                        switch (button) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // Opens the system screen where the user allows this package to
                                // modify system settings. The outcome returns through
                                // onActivityResult with request code 50.
                                Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                                intent.setData(Uri.parse("package:com.mivorio.dev661033.app997082"));
                                startActivityForResult(intent, PERMISSIONS_REQUEST_WRITE_RINGTONE_SETTINGS);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingPermissionType = -1;
                                pendingPermissionItem = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dlg) {
                        pendingPermissionType = -1;
                        pendingPermissionItem = -1;
                    }
                });
    }

    private boolean canWriteSettings() {
        // Before Android 6.0 (API 23) there is no runtime check for writing settings, so writing
        // counts as allowed.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        else return true;
    }

    // ==================================================================
    // Track info methods
    // ==================================================================
    private void showStreamInfo(final AudioItem item, final ShoutcastInfo metadata)
    {
        // Clears the running task and the pending item, then, through the handler, swaps the
        // progress dialog for the info dialog. Posting runs the dialog work on the handler's
        // thread whichever thread calls this.
        trackInfoTask = null;
        pendingTrackItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                    setTrackInfo(item, metadata);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    differsFromLastBadHtml(item.uri);
                }
            });
        }
    }

    private boolean differsFromLastBadHtml(String uri)
    {
        // False for a null uri and for the uri recorded after a failed metadata fetch.
        return uri != null && !uri.equals(lastBadHtml);
    }

    @Override
    protected Dialog onCreateDialog(int id)
    {
        Dialog dialog;
        switch (id) {
            case DIALOG_TRACK_INFO:
                // The layout is kept in trackInfoView so onPrepareDialog can fill it on every
                // showDialog. The OK button and cancelling both clear showingTrackInfo, so
                // onSaveInstanceState stops recording the dialog as shown.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dlg, int button) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dlg) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;
            case DIALOG_GETTING_TRACK_INFO: {
                // Cancelling the spinner stops the fetch only when one is running. removeDialog
                // drops the cached dialog, so the next showDialog creates a new one.
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dlg) {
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
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);
        // Fills the info dialog from the fields. Each optional part shows its heading, line and
        // text only when the value is non-empty, and hides all three otherwise. An empty title
        // shows track_has_no_title.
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
                    if (artistHeading != null) artistHeading.setVisibility(View.VISIBLE);
                    if (artistLine != null) artistLine.setVisibility(View.VISIBLE);
                    if (artistText != null) {
                        artistText.setText(trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (artistHeading != null) artistHeading.setVisibility(View.GONE);
                    if (artistLine != null) artistLine.setVisibility(View.GONE);
                    if (artistText != null) artistText.setVisibility(View.GONE);
                }

                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (albumHeading != null) albumHeading.setVisibility(View.VISIBLE);
                    if (albumLine != null) albumLine.setVisibility(View.VISIBLE);
                    if (albumText != null) {
                        albumText.setText(trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (albumHeading != null) albumHeading.setVisibility(View.GONE);
                    if (albumLine != null) albumLine.setVisibility(View.GONE);
                    if (albumText != null) albumText.setVisibility(View.GONE);
                }

                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (yearHeading != null) yearHeading.setVisibility(View.VISIBLE);
                    if (yearLine != null) yearLine.setVisibility(View.VISIBLE);
                    if (yearText != null) {
                        yearText.setText(trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (yearHeading != null) yearHeading.setVisibility(View.GONE);
                    if (yearLine != null) yearLine.setVisibility(View.GONE);
                    if (yearText != null) yearText.setVisibility(View.GONE);
                }

                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeading != null) shoutcastHeading.setVisibility(View.VISIBLE);
                    if (shoutcastLine != null) shoutcastLine.setVisibility(View.VISIBLE);
                    if (shoutcastText != null) {
                        shoutcastText.setText(trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (shoutcastHeading != null) shoutcastHeading.setVisibility(View.GONE);
                    if (shoutcastLine != null) shoutcastLine.setVisibility(View.GONE);
                    if (shoutcastText != null) shoutcastText.setVisibility(View.GONE);
                }

                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (descriptionHeading != null) descriptionHeading.setVisibility(View.VISIBLE);
                    if (descriptionLine != null) descriptionLine.setVisibility(View.VISIBLE);
                    if (descriptionText != null) {
                        descriptionText.setText(trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);
                        // Restore the scroll position of the description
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
                    if (descriptionHeading != null) descriptionHeading.setVisibility(View.GONE);
                    if (descriptionLine != null) descriptionLine.setVisibility(View.GONE);
                    if (descriptionText != null) descriptionText.setVisibility(View.GONE);
                }
            }
        }
        else if (id == DIALOG_GETTING_TRACK_INFO) {
            // Preparing the spinner starts the matching fetch. Live streams ask for stream
            // metadata unless their uri failed before, assets are read through the asset manager,
            // and other items by uri. Each path ends in the info dialog or, with no item, in
            // removing the spinner.
            final AudioItem audioItem = pendingTrackItem;
            if (audioItem != null) {
                if (audioItem.type.isLiveStream()) {
                    if (differsFromLastBadHtml(audioItem.uri)) {
                        pendingTrackItem = audioItem;
                        MetadataTask shoutcastTask = new MetadataTask(new MetadataTask.LoadCallback() {
                            @Override
                            public void onLoaded(ShoutcastInfo metadata) {
                                showStreamInfo(audioItem, metadata);
                            }

                            @Override
                            public void onError(String url, int code) {
                                // Codes -3 and -1 record the uri as bad, so the next request for
                                // it skips the fetch. Other codes leave lastBadHtml unchanged.
                                if (code == -3 || code == -1) {
                                    lastBadHtml = url;
                                }
                            }
                        });
                        trackInfoTask = shoutcastTask;
                        shoutcastTask.execute(new String[]{audioItem.uri});
                        return;
                    }
                    // A stream whose uri failed before shows its title and description without
                    // stream metadata.
                    showStreamInfo(audioItem, ShoutcastInfo.empty());
                    return;
                }

                pendingTrackItem = audioItem;
                TrackInfoCallback mediaListener = new TrackInfoCallback() {
                    @Override
                    public void onTrackInfo(TrackInfo trackInfo) {
                        // A null result leaves title, album, artist and year empty. An empty or
                        // null title falls back to the item's own title, and the description
                        // always comes from the item.
                        String title = trackInfo != null ? trackInfo.title : "";
                        String album = trackInfo != null ? trackInfo.album : "";
                        String artist = trackInfo != null ? trackInfo.artist : "";
                        String year = trackInfo != null ? trackInfo.year : "";
                        trackInfoTask = null;
                        pendingTrackItem = null;
                        removeDialog(DIALOG_GETTING_TRACK_INFO);
                        trackInfoTitle = title != null && title.length() > 0 ? title : audioItem.title;
                        trackInfoAlbum = album;
                        trackInfoArtist = artist;
                        trackInfoYear = year;
                        trackInfoShoutcast = "";
                        trackInfoDescription = audioItem.description;
                        trackInfoScrollY = 0;
                        showingTrackInfo = true;
                        showDialog(DIALOG_TRACK_INFO);
                    }
                };
                if (audioItem.isAsset()) {
                    AssetInfoTask assetTask = new AssetInfoTask(mediaListener);
                    trackInfoTask = assetTask;
                    try {
                        String uri = audioItem.uri;
                        String folder = playlist != null ? playlist.folder : "Audio554137/playlist_63";
                        // A null or empty folder uses the uri alone. For example, folder "music"
                        // and uri "a.mp3" open the asset "music/a.mp3". A playlist still loading
                        // after recreation is null here, and then the screen's own folder is used.
                        String path = folder != null && !"".equals(folder) ? folder + "/" + uri : uri;
                        assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                        return;
                    }
                    catch (IOException e) {
                        e.printStackTrace();
                        trackInfoTask = null;
                        pendingTrackItem = null;
                        if (handler != null) {
                            handler.post(new Runnable() {
                                @Override
                                public final void run() {
                                    showStreamInfo(audioItem, ShoutcastInfo.empty());
                                }
                            });
                        }
                        return;
                    }
                }
                FileInfoTask mediaTask = new FileInfoTask(mediaListener);
                trackInfoTask = mediaTask;
                mediaTask.execute(new String[]{audioItem.uri});
                return;
            }
            // With no pending item, as after a cancelled fetch, the spinner is removed through a
            // posted runnable instead of during preparation.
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

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // Back from the write-settings screen: if writing is now allowed and a request is pending,
        // the storage permission step follows. Otherwise the request is dropped.
        if (requestCode == PERMISSIONS_REQUEST_WRITE_RINGTONE_SETTINGS) {
            if (canWriteSettings()) {
                if (pendingPermissionType != -1 && pendingPermissionItem != -1) {
                    requestStorageAndSetRingtone(pendingPermissionType, pendingPermissionItem);
                }
            }
            else {
                pendingPermissionType = -1;
                pendingPermissionItem = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    private boolean isPhone()
    {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // A missing TelephonyManager counts as a phone. Only PHONE_TYPE_NONE, a device without a
        // telephony radio, counts as not a phone.
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    private void setRingtone(int position, int ringtoneType)
    {
        // The checks run in order: storage mounted, playlist present, valid row, not a live
        // stream, and a phone for the ringtone type. Each failure shows its own toast.
        // SetRingtoneService receives the item, the playlist folder and the type, and
        // SetRingtoneReceiver listens for its RINGTONE_SET and ERROR actions.
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                AudioItem item = playlist.isValidIndex(position) ? playlist.getItem(position) : null;
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)),
                                Toast.LENGTH_LONG).show();
                        return;
                    }
                    if (!isPhone() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.mivorio.dev661033.app997082.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("com.mivorio.dev661033.app997082.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("com.mivorio.dev661033.app997082.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                    startService(intent);
                    return;
                }
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                return;
            }
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }
        Toast.makeText(this,
                getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)),
                Toast.LENGTH_LONG).show();
    }

    private String getRingtoneTypeName(int ringtoneType)
    {
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                return getString(R.string.ringtone);
            case RingtoneManager.TYPE_NOTIFICATION:
                return getString(R.string.notification_sound);
            case RingtoneManager.TYPE_ALARM:
                return getString(R.string.alarm_sound);
            default:
                // Only the three RingtoneManager types have names. Any other value throws,
                // including from the toast paths of setRingtone.
                throw new IllegalArgumentException("Invalid type: ".concat(String.valueOf(ringtoneType)));
        }
    }

    private static boolean isExternalStorageMounted()
    {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Builds "title (artist, album, year)" from whichever parts are non-empty. For example, title
     * "Song", artist "Band" and album "Live" give "Song (Band, Live)". A link appends a space and
     * the uri. Without a title the uri alone is used. A non-empty result is wrapped in the
     * listening_to string.
     */
    private String buildShareText(AudioItem item)
    {
        String shareText = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                if (hasArtist || hasAlbum || hasYear) {
                    String details = title + " (";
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
                    title = details + ")";
                }
                // Remote items get the uri after a space, so title "Song" with uri U gives "Song
                // U" before it is wrapped in listening_to.
                shareText = item.isRemote() ? (title.length() > 0 ? title + " " : title) + item.uri : title;
            }
            else {
                String uri = item.uri;
                if (uri != null && uri.length() > 0) {
                    shareText = item.uri;
                }
            }
        }
        return shareText.length() > 0 ? getString(R.string.listening_to, shareText) : shareText;
    }

    @Override
    public void onClick(View view)
    {
        if (view != null) {
            int id = view.getId();
            // Play sends this screen's playlist and its current index. With no playlist, index 0
            // is sent; a playlist without a current track sends -1, the value getCurrentIndex uses
            // for none.
            if (id == R.id.play) {
                // Resume playback
                if (audioService != null) {
                    Playlist localPlaylist = playlist;

                    audioService.setPlaylist(localPlaylist);
                    audioService.resumePosition = 0;

                    // Ask the service to start the currently selected track
                    Intent playIntent = new Intent(audioService.getPlayAction(), null, this,
                            audioService.getClass());

                    int position = localPlaylist != null ? localPlaylist.getCurrentIndex() : 0;
                    playIntent.putExtra("com.mivorio.dev661033.app997082.extra.TRACK_INDEX", position);
                    playIntent.putExtra("com.mivorio.dev661033.app997082.extra.PLAYER_TYPE", 0);
                    startService(playIntent);

                    getEventAction();
                    getString(R.string.Audio554137_activity_title);
                }
            }
            else if (id == R.id.pause) {
                // Pause playback
                if (audioService != null) {
                    Intent pauseIntent = new Intent(audioService.getPauseAction(), null,
                            this, audioService.getClass());
                    startService(pauseIntent);
                }
            }
            else if (id == R.id.stop) {
                // Stop playback
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null,
                            this, audioService.getClass());
                    startService(stopIntent);
                }
            }
            else if (id == R.id.prev) {
                // Skip to previous track
                if (isCurrentPlaylistPlaying()) {
                    Intent prev = new Intent(audioService.getPreviousAction(), null,
                            this, audioService.getClass());
                    startService(prev);
                }
                else {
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
            else if (id == R.id.next) {
                // Skip to next track
                if (isCurrentPlaylistPlaying()) {
                    Intent next = new Intent(audioService.getNextAction(), null,
                            this, audioService.getClass());
                    startService(next);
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
            else if (id == R.id.indicator_shuffle) {
                // Toggles between SEQUENTIAL and SHUFFLE starting from the saved mode, and shows
                // the matching toast.
                ShuffleMode newShuffleMode = null;
                String toastText = null;
                ShuffleMode shuffleMode = getShuffleMode();
                if (shuffleMode == ShuffleMode.SEQUENTIAL) {
                    newShuffleMode = ShuffleMode.SHUFFLE;
                    toastText = getString(R.string.audio_shuffle_is_on);
                }
                else {
                    newShuffleMode = ShuffleMode.SEQUENTIAL;
                    toastText = getString(R.string.audio_shuffle_is_off);
                }
                setShuffleMode(newShuffleMode, toastText);
            }
            else if (id == R.id.indicator_repeat) {
                RepeatMode newRepeatMode = null;
                String toastText = null;

                RepeatMode repeatMode = getRepeatMode();
                // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, each with its own toast.
                // Unlike the menu items, this needs no playlist.
                switch (repeatMode) {
                    case OFF:
                        newRepeatMode = RepeatMode.ONE_TRACK;
                        toastText = getString(R.string.repeating_current_song);
                        break;
                    case ONE_TRACK:
                        newRepeatMode = RepeatMode.ALL_TRACKS;
                        toastText = getString(R.string.repeating_all_songs);
                        break;
                    case ALL_TRACKS:
                        newRepeatMode = RepeatMode.OFF;
                        toastText = getString(R.string.repeat_is_off);
                        break;
                    default:
                        break;
                }

                if (newRepeatMode != null) {
                    setRepeatMode(newRepeatMode, toastText);
                }
            }
        }
    }

    private void startRefreshAnimation()
    {
        // Expanding the refresh item's action view shows progress. Without the item yet, the
        // request is recorded for onCreateOptionsMenu.
        if ( refreshMenuItem != null ) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            startProgressWhenReady = false;
        }
        else {
            startProgressWhenReady = true;
        }
    }

    private void stopRefreshAnimation()
    {
        if ( refreshMenuItem != null ) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        startProgressWhenReady = false;
    }

    private void updateControls()
    {
        // Rebuilds the controls from the service. When the service holds this playlist, the bar is
        // enabled, its maximum set to the duration and the progress loop started while playing.
        // Otherwise every control resets to idle with the no_track title and the list redraws.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isCurrentPlaylistPlaying()) {
                seekBar.setEnabled(true);
                // Set seekbar and total time text
                if (audioService.hasCurrentTrack()) {
                    seekBar.setMax(audioService.getDuration());

                    // The title is replaced only when it looks stale: no cached view, no status
                    // yet, or the no_track placeholder. A message such as an error text stays in
                    // place.
                    if (trackTitleView == null || statusText == null
                            || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    // Set seekbar and current time text
                    int currentPosition = audioService.getPosition();
                    // -1 means the service has no position, so the bar goes to 0 and the label
                    // shows 0:00.
                    if (currentPosition != -1) {
                        seekBar.setProgress(currentPosition);
                        setCurrentTime(TimeFormatter.format(currentPosition));
                    }
                    else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }

                    int totalPosition = audioService.getDuration();
                    // -1 means the duration is unknown, which shows 0:00.
                    if (totalPosition != -1) {
                        setTotalTime(TimeFormatter.format(totalPosition));
                    }
                    else {
                        setTotalTime("0:00");
                    }

                    // Starts the one-second progress loop while the service plays.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                }
                else {
                    seekBar.setProgress(0);
                }

                // A drag seeks the service only when it holds this playlist; the label follows the
                // drag either way. setProgress calls from code arrive with fromUser false and are
                // ignored.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser && audioService != null) {
                            if (isCurrentPlaylistPlaying()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTime(formatTime(progress));
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public final void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });

                // Play or pause is shown from the service's playing state.
                setPlayButtonsVisible(audioService.isPlaying());
            }
            else {
                // audio is not being used, disable controls
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                setPlayButtonsVisible(false);
                setCurrentTime("0:00");
                setTotalTime("0:00");
                setTrackTitle(getString(R.string.no_track));
                resetTitleBlink();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    private void loadPlaylist(long maxAgeMillis)
    {
        // The result comes back to PlaylistManagerReceiver as PLAYLIST_LOADED, PLAYLIST_NOT_LOADED
        // or ERROR.
        Intent loadIntent = new Intent("com.mivorio.dev661033.app997082.Audio554137.PlaylistManager.action.LOAD", null,
                this, Audio554137_PlaylistManager.class);
        loadIntent.putExtra("com.mivorio.dev661033.app997082.PlaylistManager.extra.FILENAME", "Audio554137_playlist.json");
        loadIntent.putExtra("com.mivorio.dev661033.app997082.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(loadIntent);
    }

    private void savePlaylist()
    {
        Intent saveIntent = new Intent("com.mivorio.dev661033.app997082.Audio554137.PlaylistManager.action.SAVE", null,
                this, Audio554137_PlaylistManager.class);
        saveIntent.putExtra("com.mivorio.dev661033.app997082.PlaylistManager.extra.FILENAME", "Audio554137_playlist.json");
        // The playlist is published to the manager before the SAVE intent is sent, the same
        // handover expandPlaylist uses.
        Audio554137_PlaylistManager.setCurrentPlaylist(playlist);
        startService(saveIntent);
    }

    private void setPlayButtonsVisible(boolean isPlaying)
    {
        // Exactly one of the two buttons is visible: pause only when playing and the service holds
        // this playlist, play in every other case.
        boolean localIsCurrent = (isPlaying && isCurrentPlaylistPlaying());
        if (playButton == null) playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null) {
            if (localIsCurrent) {
                playButton.setVisibility(View.GONE);
            }
            else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null) {
            if (localIsCurrent) {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    private void updateShuffleIndicator(ShuffleMode shuffleMode)
    {
        ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            // SHUFFLE only recolors with primary and keeps the current image. The other modes
            // reset the image and use secondary.
            switch (shuffleMode) {
                case SEQUENTIAL:
                    shuffleIndicator.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIndicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    shuffleIndicator.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    shuffleIndicator.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIndicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    private void updateRepeatIndicator(RepeatMode repeatMode)
    {
        ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            switch (repeatMode) {
                case OFF:
                    repeatIndicator.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                // ONE_TRACK switches to the repeat-one icon. ALL_TRACKS keeps the plain repeat
                // icon in primary, so it differs from OFF only by color.
                case ONE_TRACK:
                    repeatIndicator.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatIndicator.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    repeatIndicator.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    int colorPrimary = ThemeUtils.getAttrColor(this, R.attr.colorPrimary);
                    repeatIndicator.setColorFilter(colorPrimary);
                    // The filter set last, primaryColor with SRC_IN, is the one in effect.
                    repeatIndicator.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    repeatIndicator.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    private void showToast(String message)
    {
        if (message != null && message.length() > 0) {
            // The toast is created once with empty text and is afterwards only given new text.
            if (statusToast == null) {
                statusToast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (statusToast != null) {
                statusToast.setText(message);
                statusToast.show();
            }
        }
    }

    private void setTotalTime(String totalTime) {
        // The view is looked up once and cached. A missing view makes the call do nothing.
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(totalTime);
        }
    }

    private void setCurrentTime(String currentTime)
    {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(currentTime);
        }
    }

    private void setTrackTitle(String trackName)
    {
        // statusText is updated even when the view is missing, so it is still saved and compared
        // later.
        statusText = trackName;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(trackName);
        }
    }

    private void resetTitleBlink()
    {
        // Leaves the label visible after stopping, whichever phase the blink was in. It needs
        // currentTimeView to have been looked up already.
        if (titleBlinker != null && currentTimeView != null) {
            titleBlinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    private boolean isCacheFileExisting(String fileName)
    {
        // Null or empty names and an unbound cache service count as a missing file. Otherwise the
        // cache service maps the name to a path that is checked on disk.
        return cacheService != null && fileName != null && fileName.length() > 0
                && new File(cacheService.getItemPath(fileName)).exists();
    }

    private void setTrackInfo(AudioItem item, ShoutcastInfo metadata)
    {
        // Metadata is compared with ShoutcastInfo.empty() by reference, not by content.
        if (metadata != null && metadata != ShoutcastInfo.empty()) {
            String newline = System.getProperty("line.separator");
            // A non-empty song title goes two line breaks below the item title: "Radio", an empty
            // line, then "Song".
            if (metadata.getSongTitle().length() > 0) {
                trackInfoTitle = item.title + newline + newline + metadata.getSongTitle();
            }
            else {
                trackInfoTitle = item.title;
            }
            // Builds the stream status block, one entry per line: online when status is non-zero
            // and offline otherwise, then current and unique listeners, peak, maximum and bitrate.
            trackInfoShoutcast = new StringBuilder()
                    .append(getString(metadata.status != 0 ? R.string.metadata_status_online
                            : R.string.metadata_status_offline)).append(newline)
                    .append(getString(R.string.metadata_current_listeners,
                            Integer.valueOf(metadata.currentListeners), Integer.valueOf(metadata.uniqueListeners)))
                    .append(newline)
                    .append(getString(R.string.metadata_peak_listeners,
                            Integer.valueOf(metadata.peakListeners))).append(newline)
                    .append(getString(R.string.metadata_max_listeners,
                            Integer.valueOf(metadata.maxListeners))).append(newline)
                    .append(getString(R.string.metadata_bitrate,
                            Integer.valueOf(metadata.bitrate))).toString();
        }
        else {
            trackInfoTitle = item.title;
            trackInfoShoutcast = "";
        }
        // Stream info has no artist, album or year, so onPrepareDialog hides those rows. The
        // description always comes from the item.
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    private static String formatTime(int millis)
    {
        return TimeFormatter.format(millis);
    }

    private void resetSeekBar()
    {
        // The bar is looked up when onStop or nothing else has set it, and the label goes back to
        // 0:00.
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTime("0:00");
    }

    private void startTitleBlink()
    {
        if (titleBlinker != null) {
            titleBlinker.start();
        }
    }

    // Hands the loaded playlist to the service, keeping the track that is playing.
    private void setPlaylistOnService(Playlist newPlaylist)
    {
        // When the service holds a different list that is not the same playlist as the new one,
        // nothing changes. Otherwise the index is carried over: the service's index if it still
        // holds the service's current item, else that item's position in the new list, found by
        // item and then by uri. For example, service index 3 holding the current item gives 3.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                if (!servicePlaylist.isEqualTo(playlist)) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.same(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1) {
                                index = newPlaylist.indexOf(currentItem.uri);
                            }
                        }
                        else {
                            index = -1;
                        }
                    }
                    // An index that is not valid in the new list, -1 included, leaves its current
                    // index unchanged.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The new list takes the service's playback state before it is set on the service.
                newPlaylist.playerState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.resumePosition = 0;
        }
    }

    private void updateModeIndicators()
    {
        updateShuffleIndicator(getShuffleMode());
        updateRepeatIndicator(getRepeatMode());
    }

    private static boolean traceBeforeControlsUpdate()
    {
        return true;
    }

    private static boolean traceAfterControlsUpdate()
    {
        return false;
    }

    private static boolean traceNowPlayingText()
    {
        return true;
    }

    /**
     * Returns false; the service connection passes this value to setAutoResume.
     */
    private static boolean traceCacheState()
    {
        return false;
    }

    @Override
    protected final String getActivityType()
    {
        return "Audio";
    }

    @Override
    protected void onUserLeaveHint() {}

    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev661033.app997082.SetRingtoneService.RINGTONE_SET".equals(action)) {
            }
            else if ("com.mivorio.dev661033.app997082.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    // ==================================================================
    // Playlist Manager Receiver
    // ==================================================================
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            // LOADED and EXPANDED both take the manager's current playlist, apply the modes in
            // effect, hand it to the service and refresh the list. LOADED also saves it and
            // updates the controls, while EXPANDED ends the refresh animation. NOT_LOADED starts
            // an expansion.
            String action = intent.getAction();
            if ("com.mivorio.dev661033.app997082.Audio554137.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // restartPlayer is decided before the field changes: it is true when the service
                // has no playlist or holds the one being replaced.
                boolean restartPlayer = false;
                if (audioService != null) {
                    Playlist current = audioService.getPlaylist();
                    if (current == null || current.isSamePlaylist(playlist)) {
                        restartPlayer = true;
                    }
                }

                // The modes are read before the field changes, so the loaded list gets the modes
                // in effect now.
                RepeatMode repeatMode = getRepeatMode();
                ShuffleMode shuffleMode = getShuffleMode();

                Playlist loadedPlaylist = Audio554137_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    setPlaylistOnService(playlist);
                    refreshPlaylistView();
                    updateModeIndicators();

                    // The list is saved right after loading, with the modes just applied.
                    savePlaylist();

                    // After setPlaylistOnService, the list is set on the service again and the
                    // resume position reset when the service had no list or held the replaced one.
                    if (restartPlayer) {
                        audioService.setPlaylist(playlist);
                        audioService.resumePosition = 0;
                    }
                    traceBeforeControlsUpdate();
                    updateControls();
                    traceAfterControlsUpdate();

                    // A service paused on this list makes the current-time label blink, as after a
                    // service connection.
                    if (audioService != null && isCurrentPlaylistPlaying()
                            && audioService.getState() == AudioService.PlaybackState.Paused) {
                        startTitleBlink();
                    }
                    traceCacheState();
                }
            }
            else if ("com.mivorio.dev661033.app997082.Audio554137.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                    .equals(action)) {
                // With no saved list, an expansion from the resource arrays follows.
                expandPlaylist();
            }
            else if ("com.mivorio.dev661033.app997082.Audio554137.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                    .equals(action)) {
                boolean restartPlayer = false;
                if (audioService != null) {
                    Playlist current = audioService.getPlaylist();
                    if (current == null || current.isSamePlaylist(playlist)) {
                        restartPlayer = true;
                    }
                }

                RepeatMode repeatMode = getRepeatMode();
                ShuffleMode shuffleMode = getShuffleMode();

                Playlist loadedPlaylist = Audio554137_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    setPlaylistOnService(playlist);
                    refreshPlaylistView();
                    updateModeIndicators();

                    if (restartPlayer) {
                        audioService.setPlaylist(playlist);
                        audioService.resumePosition = 0;
                    }
                    traceCacheState();
                }

                // The animation stops even when the manager has no playlist to hand over.
                stopRefreshAnimation();
            }
            else if ("com.mivorio.dev661033.app997082.Audio554137.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusName = intent.getStringExtra("com.mivorio.dev661033.app997082.PlaylistManager.extra.STATUS");
                if (statusName != null) {
                    // valueOf throws for a status name that is not a PlaylistStatus constant. Only
                    // ERROR_EXPANDING has an effect: it stops the refresh animation.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);
                    switch (status) {
                        case ERROR_SAVING:
                            break;
                        case ERROR_LOADING:
                            break;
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

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            traceCacheState();
        }
    }

    // ==================================================================
    // Audio Service Receiver
    // ==================================================================
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            // Broadcasts are ignored unless the service holds this screen's playlist, so playback
            // of another playlist leaves these controls alone.
            if (!isCurrentPlaylistPlaying()) {
                return;
            }

            if ("com.mivorio.dev661033.app997082.broadcast.STATE_CHANGED".equals(action)) {
                // Set play/pause to reflect player state
                String stateName = intent.getStringExtra("com.mivorio.dev661033.app997082.extra.STATE");
                intent.getIntExtra("com.mivorio.dev661033.app997082.extra.PLAYER_TYPE", 0);
                // valueOf throws when the state extra is missing or names no PlaybackState.
                AudioService.PlaybackState playerState = AudioService.PlaybackState.valueOf(stateName);

                switch (playerState) {
                    // Preparing takes the service's now-playing text, shows pause and resets the
                    // position to 0:00.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        setPlayButtonsVisible(true);
                        resetTitleBlink();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;
                    // Stopped resets the bar, shows play, stops the blink and empties the title
                    // unless it already shows no_track.
                    case Stopped:
                        resetSeekBar();
                        setPlayButtonsVisible(false);
                        resetTitleBlink();

                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    // Playing runs updateControls, which reads duration and position again and
                    // restarts the progress loop.
                    case Playing:
                        traceBeforeControlsUpdate();
                        updateControls();
                        // Set play and pause buttons
                        setPlayButtonsVisible(true);
                        resetTitleBlink();
                        break;
                    // Paused shows play and starts the blinking current time.
                    case Paused:
                        // Set play and pause buttons
                        setPlayButtonsVisible(false);
                        startTitleBlink();
                        break;
                    default:
                        break;
                }

                // The rows are redrawn after every state change so that they reflect the new
                // state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.mivorio.dev661033.app997082.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // The SEEK_POSITION extra, 0 when missing, moves the bar and the label
                    // together.
                    int seekPosition = intent.getIntExtra("com.mivorio.dev661033.app997082.extra.SEEK_POSITION", 0);

                    seekBar.setProgress(seekPosition);
                    setCurrentTime(formatTime(seekPosition));
                }
                else {
                    traceAfterControlsUpdate();
                }
            }
            else if ("com.mivorio.dev661033.app997082.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                traceNowPlayingText();
                String playingText = intent.getStringExtra("com.mivorio.dev661033.app997082.extra.NOW_PLAYING_TEXT");
                // An empty or missing text becomes no_track. A non-empty text is replaced by an
                // empty one when the service is stopped and the title is not already no_track.
                if (playingText == null || playingText.length() == 0) {
                    playingText = getString(R.string.no_track);
                }
                else if (audioService != null) {
                    if (audioService.getState() == AudioService.PlaybackState.Stopped) {
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            playingText = "";
                        }
                    }
                }
                setTrackTitle(playingText);
            }
            else if ("com.mivorio.dev661033.app997082.broadcast.ERROR".equals(action)) {
                // Error messages replace the title; a null message is ignored.
                String message = intent.getStringExtra("com.mivorio.dev661033.app997082.extra.ERROR_MESSAGE");
                if (message != null) {
                    setTrackTitle(message);
                }
            }
        }
    }

    // Brings the cache state of the playlist items in line with the files and the player.
    final class CacheSyncTask extends AsyncTask<Void, Void, Boolean> {
        /**
         * Must be set before execute, because doInBackground dereferences it on every access.
         */
        Audio554137 activity;

        @Override
        protected final void onPostExecute(Boolean viewChanged) {
            // Redraws only when the pass was not cancelled and changed at least one entry.
            if (!isCancelled() && viewChanged && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected final Boolean doInBackground(Void... params) {
            boolean viewChanged = false;

            // Needs a playlist and a bound cache service. For each item, a cached flag whose file
            // is gone, or with caching disabled, is cleared. A DOWNLOADED entry becomes cached
            // when its file exists, and NONE otherwise.
            if (activity.playlist != null && activity.cacheService != null) {
                boolean cacheEnabled = CacheSettings.isCacheEnabled();
                boolean autoDownloadEnabled = CacheSettings.isAutoDownloadEnabled();

                if ( activity.audioService != null ) {
                    boolean isCurrentPlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    // When the service holds another playlist, matches compares each row against
                    // AudioItem.empty() instead of a real current item.
                    AudioItem currentItem = isCurrentPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();

                    int itemCount = activity.playlist.size();
                    // The loop also checks isCancelled, so cancelling from onStop ends the pass
                    // between items.
                    for (int i = 0; i < itemCount && !isCancelled(); ++i) {
                        AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem != null) {
                            String itemUri = audioItem.uri;
                            boolean isCurrentMedia = audioItem.matches(currentItem);
                            if (activity.cacheService.containsItem(itemUri)) {
                                CacheItem item = activity.cacheService.getCacheItem(itemUri);
                                if (item.cached) {
                                    boolean cacheFileExists = cacheEnabled
                                            && activity.isCacheFileExisting(item.fileName);
                                    if (!cacheFileExists) {
                                        activity.cacheService.setItemFlag(itemUri, false);
                                        viewChanged = true;
                                    }
                                } else if (item.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean cacheFileExists = cacheEnabled
                                            && activity.isCacheFileExisting(item.fileName);
                                    if (cacheFileExists) {
                                        activity.cacheService.setItemFlag(itemUri, true);
                                    } else {
                                        activity.cacheService.setItemStatus(itemUri, CacheItem.CacheState.NONE);
                                    }
                                    viewChanged = true;
                                }

                                CacheItem.CacheState state = item.state;
                                // With auto-download on, QUEUED remote items that are not live
                                // streams start downloading. PLAYING or STREAMING entries that are
                                // not the current media of the current playlist fall back to
                                // STOPPED.
                                if (autoDownloadEnabled && state == CacheItem.CacheState.QUEUED) {
                                    if (audioItem.isRemote() && !audioItem.type.isLiveStream()) {
                                        activity.cacheService.download(audioItem.uri);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING
                                        || state == CacheItem.CacheState.STREAMING)
                                        && (!isCurrentPlaylist || !isCurrentMedia)) {
                                    activity.cacheService.setItemStatus(itemUri, CacheItem.CacheState.STOPPED);
                                    viewChanged = true;
                                }
                            }

                            // The current item gets STREAMING or PLAYING while the service plays,
                            // PAUSED while paused, and keeps its state when stopped.
                            if (isCurrentPlaylist && isCurrentMedia) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.cacheService.setItemStatus(itemUri, CacheItem.CacheState.STREAMING);
                                    } else {
                                        activity.cacheService.setItemStatus(itemUri, CacheItem.CacheState.PLAYING);
                                    }
                                    viewChanged = true;
                                } else if (activity.audioService.isPaused()) {
                                    activity.cacheService.setItemStatus(itemUri, CacheItem.CacheState.PAUSED);
                                    viewChanged = true;
                                }
                            }
                        }
                    }
                }
                else {
                    //
                    // Audio Service is not running, only check the downloaded files
                    //
                    int itemCount = activity.playlist.size();
                    // The same file checks as above, without any playback state changes or
                    // downloads.
                    for (int i = 0; i < itemCount && !isCancelled(); ++i) {
                        AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem != null) {
                            String itemUri = audioItem.uri;
                            if (activity.cacheService.containsItem(itemUri)) {
                                CacheItem item = activity.cacheService.getCacheItem(itemUri);
                                if (item.cached) {
                                    boolean cacheFileExists = cacheEnabled
                                            && activity.isCacheFileExisting(item.fileName);
                                    if (!cacheFileExists) {
                                        activity.cacheService.setItemFlag(itemUri, false);
                                        viewChanged = true;
                                    }
                                } else if (item.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean cacheFileExists = cacheEnabled
                                            && activity.isCacheFileExisting(item.fileName);
                                    if (cacheFileExists) {
                                        activity.cacheService.setItemFlag(itemUri, true);
                                    } else {
                                        activity.cacheService.setItemStatus(itemUri, CacheItem.CacheState.NONE);
                                    }
                                    viewChanged = true;
                                }
                            }
                        }
                    }
                }
            }
            else if (activity.playlist != null) {
                AudioCacheService localCacheSvc = activity.cacheService;
            }

            return viewChanged;
        }

        @Override
        protected final void onCancelled() {
        }
    }
}
