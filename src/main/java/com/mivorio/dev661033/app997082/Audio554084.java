/*
 * An Android activity that lists the tracks of one playlist in a RecyclerView and drives their
 * playback through a bound AudioService, with play, pause, previous, next, shuffle and repeat
 * controls. The playlist is built straight from resource arrays, or, when Playlist.isExpandable
 * says so, is loaded, expanded and saved by Audio554084_PlaylistManager. That manager receives the
 * playlist through its static setCurrentPlaylist/getCurrentPlaylist pair and reports back through
 * local broadcasts that PlaylistManagerReceiver handles. The service reports playback state
 * through AudioServiceReceiver broadcasts and the progressUpdater loop, and these update the seek
 * bar, time labels, title and buttons. onStart binds the service and registers the receivers, and
 * onStop undoes both. Context menu actions (track info, ringtones, downloads, sharing) pass
 * through managed dialogs and a chain of permission requests that shares the
 * pendingType/pendingIndex fields.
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
 * Implements the click listener for the player buttons and PlaylistAdapter's two listener
 * interfaces, so the adapter hands row clicks and context menu creation back to this activity,
 * which is passed to it three times in refreshPlaylistView.
 */
public class Audio554084 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ContextMenuListener, PlaylistAdapter.ItemClickListener {

    private static boolean enabled = true;

    // Cached app icon id
    int appNameId = -1;

    /**
     * The layout manager is kept in a field because saveListPosition, restoreListPosition and the
     * goto_current_track menu item all use it to read or set the scroll position by row index.
     */
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * Root view of the track info dialog. onCreateDialog case 2 inflates it, onPrepareDialog fills
     * its sections, and onSaveInstanceState reads the scroll offset of its ScrollView.
     */
    private View trackInfoView;
    /**
     * The trackInfo strings hold the contents of the track info dialog. showTrackInfo or the
     * TrackInfoCallback fills them, onSaveInstanceState writes them out and onCreate reads them
     * back, so a dialog open during recreation shows the same text afterwards.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Vertical scroll offset of the dialog's description. It is captured in onSaveInstanceState
     * and applied through a posted scrollTo in onPrepareDialog, and it is reset to 0 whenever new
     * track info arrives.
     */
    int trackInfoScrollY;
    /**
     * Item whose info is being fetched. A non-null value restored in onCreate counts as a pending
     * track info request, and that makes loadPlaylist use a max age of 0 instead of a day.
     */
    AudioItem trackInfoItem;
    /**
     * Task fetching the current track info. Cancelling the progress dialog or destroying the
     * activity cancels it, and the success paths set it back to null.
     */
    TrackInfoTask trackInfoTask;
    /**
     * URI of the last stream whose metadata fetch failed with code -3 or -1. hasNewBadHtml
     * compares against it, so asking again for that stream skips the network task and shows the
     * dialog with ShoutcastInfo.empty(). It is saved across recreation under "LastBad7Html".
     */
    volatile String lastBadHtml;
    /**
     * True while the track info dialog should be shown. The OK button and cancel clear it, and
     * onPrepareDialog fills the dialog only when it is set.
     */
    boolean showingTrackInfo;

    /**
     * Last text passed to setTrackTitle, saved across recreation. Several places compare it with
     * the no_track string to decide whether the title shown is a real track title or the
     * placeholder.
     */
    private String statusText;

    /**
     * Registered with broadcastManager in onStart and unregistered and set to null in onStop, so
     * the null check there keeps registration to once per start.
     */
    private SetRingtoneReceiver ringtoneReceiver;
    /**
     * These three flags decide whether the ringtone, notification sound and alarm entries (groups
     * 1, 2 and 3) are added to a row's context menu and acted on when chosen. With the values they
     * start with here, those entries are not added.
     */
    private boolean ringtoneEnabled = false;
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;

    /**
     * Adds the share entry (group 4) to each row's context menu and lets onContextItemSelected act
     * on it.
     */
    private boolean shareEnabled = true;

    /**
     * When true, the share menu item is forced onto the toolbar with its own icon, and when false
     * it is removed from the options menu.
     */
    private boolean shareActionEnabled = true;

    /**
     * True when the resource track list needs expanding by the playlist manager. It chooses
     * between the manager path and the direct build in onCreate, makes onStop save the playlist,
     * and makes onRestart reload or re-expand. It is saved across recreation.
     */
    private boolean playlistExpandable;

    /**
     * Keeps the refresh menu item in the options menu. onCreateOptionsMenu removes the item when
     * this is false.
     */
    private boolean needRefresh;
    /**
     * Set when startRefreshing runs before the options menu exists, so onCreateOptionsMenu can
     * start the progress view once refreshItem is available. It is saved across recreation.
     */
    private boolean startProgressWhenReady;
    /**
     * Refresh menu item whose action view is expanded to show progress and collapsed to hide it.
     * It is null when the menu has not been created or the item was removed.
     */
    private MenuItem refreshItem;

    /**
     * Local broadcast manager on which all three receivers are registered. It only delivers
     * broadcasts sent within this process through LocalBroadcastManager.
     */
    private LocalBroadcastManager broadcastManager;
    private PlaylistManagerReceiver playlistReceiver;
    private PlaylistLoadTask playlistLoadTask;
    /**
     * Set in onRetainCustomNonConfigurationInstance when the activity is being recreated for a
     * configuration change, and reset in onPause.
     */
    private boolean configChanging;

    // Track to play when the activity was launched for a specific track
    private int autoPlayTrack = -1;
    /**
     * Request to start track 0 once both the service and the playlist are available.
     * onServiceConnected and refreshPlaylistView consume it, and onCreate starts it as false.
     */
    private boolean autoPlayPending;

    /**
     * Display rotation read in onCreate, -1 until then.
     */
    private int displayRotation = -1;

    /**
     * Playlist shown in the list. It can be replaced by the service's own instance when both
     * describe the same playlist, or by the manager's loaded or expanded result.
     */
    private Playlist playlist;
    /**
     * Obtained through the binder's serviceReference and possibly null. onServiceDisconnected only
     * clears serviceBound, so this can still refer to the old service until onDestroy clears it.
     */
    private AudioService audioService;
    private AudioServiceReceiver serviceStateReceiver;
    /**
     * serviceBinding is set before bindService so onStart does not bind twice while a connection
     * is pending. onStop unbinds when either flag is set and then clears both.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    /**
     * Visibility state toggled on each blinker tick. When true, the next tick shows the current
     * time view.
     */
    private boolean blinkOn = false;

    /**
     * Created as a field on the main thread, so runnables posted to it run on the UI thread. Track
     * info results are handed back through it.
     */
    private final Handler handler = new Handler();

    /**
     * State for the audio cache service connection and the task that reconciles cache states.
     * onStop cancels cacheTask.
     */
    private boolean cacheBound;
    private PlaylistCacheTask cacheTask;
    private AudioCacheService cacheService;

    /**
     * Player type read from PodcastPreferences on each start.
     */
    private PlayerType playerType = PlayerType.STREAM;

    /* Media player UI */
    private SeekBar seekBar;
    /**
     * Views cached on first lookup by the setters below. titleView and seekBar are set to null in
     * places to force a fresh lookup or to stop progress updates.
     */
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView titleView;
    private ImageButton playButton, pauseButton;
    /**
     * One Toast reused by showToast, so a new message replaces the text of the visible one instead
     * of queueing another toast.
     */
    private Toast toast = null;

    /**
     * Background colour last applied to the music controls from onToolbarColorsChanged.
     */
    private int controlsBackgroundColor;
    /**
     * Tint colours for the controls. applyColors replaces these starting values with colours from
     * the theme or the toolbar, primary for the main controls and secondary for the inactive
     * shuffle and repeat indicators.
     */
    private int primaryColor = -536870913;
    private int secondaryColor = -536870913;

    /**
     * Context menu group (1 ringtone, 2 notification, 3 alarm) and row position waiting on a
     * permission, with -1 meaning nothing is pending. They carry the request across the rationale
     * dialog, the write settings screen and the permission result callback.
     */
    private int pendingType = -1;
    private int pendingIndex = -1;

    /**
     * Shared ad configuration. isAdEnabled asks it with the "none" key.
     */
    static private MivorioActivity.AdConfig settingsHelper = new MivorioActivity.AdConfig();

    /**
     * The load and save file names have the same value, so loadPlaylist reads the file that
     * savePlaylist and expandPlaylist write.
     */
    private static final String PLAYLIST_FILENAME = "Audio554084_playlist.json";
    private static final String SAVED_FILENAME = "Audio554084_playlist.json";
    /**
     * Folder stored on every playlist this activity builds. The track info code also uses it as
     * the asset path prefix when the playlist is null.
     */
    private static final String PLAYLIST_CACHE_KEY = "Audio554084/playlist_21";

    /**
     * Connection to AudioService. On connect it reconciles this activity's playlist with the one
     * the service holds and carries out any pending auto-play.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {

        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            // The binder is cast to ServiceBinder and its reference dereferenced, and the result
            // can be null, so every use below checks audioService again.
            audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
            serviceBound = true;
            updatePlayerUi();

            // If the service is paused on this playlist, blink the time
            if (audioService != null && isPlayingThisList() && audioService.getState() == AudioService.PlaybackState.Paused) {
                // A service already paused on this playlist makes the current time blink to show
                // the pause.
                startBlink();
            }

            // The service's playlist wins when it is the same playlist. Otherwise, when the
            // service has none or an empty one, it is given ours. A service playing a different,
            // non-empty playlist is left alone.
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    // Adopting the service's instance means the list and the service share one
                    // current index and player state. The resume position is cleared and
                    // auto-resume turned off so the service does not jump back into an earlier
                    // position.
                    if (playlist.isSamePlaylist(servicePlaylist)) {
                        // Use the service's copy of the same playlist
                        playlist = servicePlaylist;
                        audioService.resumePosition = 0;
                        audioService.setAutoResume(false);

                        // The adapter has to be pointed at the adopted instance, or the rows would
                        // keep showing the old playlist's current track.
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    // The service receives our playlist but does not start playing, because no
                    // play action is sent here.
                    audioService.setPlaylist(playlist);
                    audioService.resumePosition = 0;
                    audioService.setAutoResume(false);
                }

                // The AutoPlayTrack index from the launch intent is used once and then reset, so a
                // later reconnect does not restart that track.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }

            // Shuffle and repeat icons are refreshed last, after the playlist that getPlayOrder
            // and getRepeatMode may fall back on has been settled.
            updateModeButtons();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Only the bound flag is cleared. audioService keeps its reference, and onStop unbinds
            // when serviceBinding is still set.
            serviceBound = false;
        }

    };

    /**
     * Connection to AudioCacheService. On connect it selects the cache file to use and merges this
     * activity's cache file into it.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {

        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            cacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
            cacheBound = true;

            // Set the cache to use for audio files
            cacheService.setCurrentCache("audio_cache.dat");
            // Merges this activity's own cache file into the current cache chosen on the line
            // above, so the order of these two calls matters.
            cacheService.mergeCache("Audio554084_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Clearing cacheBound while cacheService keeps its reference means later code still
            // calls the old object if it is not null.
            cacheBound = false;
            playlistLoadTask = null;
        }

    };

    /**
     * Each tick flips the current time view between visible and invisible, which shows the
     * playback as paused. The tick timing is up to BlinkTimer, and stopBlink leaves the view
     * visible.
     */
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            if (currentTimeView != null) {
                if (blinkOn) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }

                // The flag flips after the view is updated, so the first tick hides the view and
                // the next one shows it again.
                blinkOn = !blinkOn;
            }
        }
    });

    // Updates the seek bar and current time while playing
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            // Reschedules itself every 1000 ms only while the service reports playing. onStop sets
            // seekBar to null, so the next pending tick returns without posting again and the loop
            // ends.
            if (audioService != null) {
                if (seekBar != null) {
                    int pos = audioService.getPosition();
                    // A position of -1 means the service has no position, so the bar is reset and
                    // the label shows 0:00.
                    if (pos != -1) {
                        seekBar.setProgress(pos);
                        setCurrentTime(TimeFormatter.format(pos));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }

                    if (audioService.isPlaying()) {
                        // One second between updates, which is enough for the m:ss style that
                        // TimeFormatter output is shown in.
                        final int delay = 1 * 1000;
                        seekBar.postDelayed(progressUpdater, delay);
                    }
                }
            }
        }
    };

    /**
     * Ads are enabled according to the static AdConfig and its "none" key.
     */
    @Override
    protected final boolean isAdEnabled() {
        return settingsHelper.isEnabled(this, "none");
    }

    @Override
    public final String[] getActivityClasses() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /***********************************************************************************************
     *
     * BEGIN: Activity's overrides
     *
     **********************************************************************************************/
    @Override
    protected final String getActivityTitle() {
        return getString(R.string.Audio554084_activity_title);
    }

    @Override
    protected final void setContentLayout() {
        // Called by the base class to set the content view before the views below are looked up.
        setContentView(R.layout.audio_main);
    }

    /**
     * onCreate sets up the controls and the list, restores the saved state, and then either asks
     * the playlist manager for the playlist or builds it straight from resources. Binding the
     * service is left to onStart.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Must be set before onStart registers the receivers on it.
        broadcastManager = LocalBroadcastManager.getInstance(this);

        setActivityTitle(R.string.Audio554084_activity_title);

        // Inflate the player controls
        ViewStub viewStub = (ViewStub) findViewById(R.id.music_controls);
        // The stub only exists until it is inflated. NO_ID as the inflated id leaves the inflated
        // root with the id from its own layout, which onToolbarColorsChanged later looks up as
        // R.id.music_controls.
        if (viewStub != null) {
            viewStub.setLayoutResource(R.layout.music_controls);
            viewStub.setInflatedId(View.NO_ID);

            View view = viewStub.inflate();
            if (view == null) {
                viewStub.setVisibility(View.GONE);
            }
        }

        // Set up player controls
        if (playButton == null) {
            // Play and pause are kept in fields because updatePlayButtons switches which of the
            // two is visible.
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

        // Previous, next, shuffle and repeat are all routed to onClick, which tells them apart by
        // view id.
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

        // Set up the list
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // Fixed size lets the RecyclerView skip re-measuring itself when the adapter content
        // changes.
        recyclerView.setHasFixedSize(true);
        // use a linear layout manager
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // The app name resource id is looked up once and later used for the share text fallback.
        if (appNameId == -1) {
            appNameId = AppInfo.getAppNameResId(this);
        }

        // Check for a restart
        boolean trackInfoPending;
        // The dialog counts as pending when it was showing or when a fetch was under way
        // (trackInfoItem restored). Either case makes the playlist load below ignore the saved
        // file's age limit.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            trackInfoPending = showingTrackInfo;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            trackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (trackInfoItem != null) {
                trackInfoPending = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // A restored status text is shown right away, before the service connects and
            // updatePlayerUi runs.
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            trackInfoPending = false;
        }

        Intent intent = getIntent();
        // The auto-play extra is read only on a fresh launch, so a recreated activity does not
        // start the track again.
        if (intent != null && savedInstanceState == null) {
            // See if this intent wants us to play a specific track
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        autoPlayPending = false;

        // When the manager is idle, this activity decides how to get its playlist. When it is
        // busy, its broadcast will deliver the result.
        if (!Audio554084_PlaylistManager.isLoadingOrExpanding(this)) {
            // Expandability is decided from the track types and files arrays. An expandable list
            // also turns on the refresh menu item.
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio554084_track_types, R.array.Audio554084_track_files);
            if (playlistExpandable) {
                // 86400000 ms is 24 hours, so a saved playlist up to a day old is accepted. When
                // track info is being restored the max age is 0.
                needRefresh = true;
                // Load the saved playlist, allowing it to be up to a day old unless restoring track info
                loadPlaylist(!showingTrackInfo && !trackInfoPending ? 86400000L : 0L);
            } else {
                // Build the playlist directly from the resources
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                // The folder is stored on the playlist and later passed to SetRingtoneService and
                // used as the prefix for asset paths.
                builder.folder = PLAYLIST_CACHE_KEY;
                Playlist.PlaylistBuilder trackBuilder = builder.addTracks(this, R.array.Audio554084_track_files, R.array.Audio554084_track_titles, R.array.Audio554084_track_descriptions, R.array.Audio554084_track_types);
                trackBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
                trackBuilder.shuffleMode = getPlayOrder();   // use any custom play order if set
                trackBuilder.repeatMode = getRepeatMode(); // use any custom repeat mode if set
                trackBuilder.id = getClass().getName();
                // Shuffle and repeat come from the saved preferences when present.
                // refreshPlaylistView then attaches or updates the adapter and restores the scroll
                // position.
                playlist = trackBuilder.build();

                // Setup the adapter (will reuse if possible)
                refreshPlaylistView();
            }
        } else {
            // Only check for expansion if this is a fresh activity (not a restore)
            if (savedInstanceState == null) {
                // The chained assignment sets needRefresh and playlistExpandable to the same
                // result. On a restore both keep their saved values.
                needRefresh = playlistExpandable = Playlist.isExpandable(this, R.array.Audio554084_track_types, R.array.Audio554084_track_files);
            }
            // The manager is still loading or expanding, so progress is shown, or deferred until
            // the menu exists.
            if (Audio554084_PlaylistManager.isLoadingOrExpanding(this)) {
                startRefreshing();
            }
        }

        // The hardware volume keys then control the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Set up banner ad
        LinearLayout layout = (LinearLayout) findViewById(R.id.contentAdLayout);
        // The banner goes into contentAdLayout. reloadAds repeats this call.
        AdHelper.loadAd(this, layout);

        // The rotation is read from the default display at creation time.
        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // -1 means the primary colour is taken from the toolbar theme.
        applyColors(-1);
    }

    /**
     * apply colors to various UI elements
     * @param color primary color, or -1 to resolve it from the toolbar theme
     */
    private void applyColors(int color) {
        // A colour argument of -1 always means "take it from the theme". When the theme attribute
        // resolves to 0, primaryColor keeps its earlier value.
        if (color == -1) {
            int themeRes = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (themeRes != 0) {
                primaryColor = ThemeUtils.getControlColor(ThemeUtils.getTextColor(this, themeRes));
            }
        } else {
            primaryColor = color;
        }

        // Default secondary color is primary color
        secondaryColor = primaryColor;

        // Check for toolbar theme
        int themeRes = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (themeRes != 0) {
            secondaryColor = ThemeUtils.getSecondaryColor(ThemeUtils.getTextColor(this, themeRes), primaryColor);
        }

        // Play, pause, previous, next, the title and both time labels use the primary colour. The
        // shuffle and repeat indicators start with the secondary one, and updateShuffleButton and
        // updateRepeatButton switch them to primary when active.
        ImageView button = (ImageView) findViewById(R.id.play);
        if (button != null) {
            button.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        button = (ImageView) findViewById(R.id.pause);
        if (button != null) {
            button.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(primaryColor);
        }

        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(primaryColor);
        }

        button = (ImageView) findViewById(R.id.prev);
        if (button != null) {
            button.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        button = (ImageView) findViewById(R.id.next);
        if (button != null) {
            button.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        button = (ImageView) findViewById(R.id.indicator_shuffle);
        if (button != null) {
            button.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }

        button = (ImageView) findViewById(R.id.indicator_repeat);
        if (button != null) {
            button.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }

        textView = (TextView) findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(primaryColor);
        }
    }

    /**
     * Called when the toolbar colours change. The background goes to the controls bar and the text
     * colour becomes the tint.
     */
    @Override
    protected final void onToolbarColorsChanged(int backgroundColor, int textColor) {
        // A background color of -1 leaves the controls background as it is.
        if (backgroundColor != -1) {
            controlsBackgroundColor = backgroundColor;

            LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(controlsBackgroundColor);
            }
        }

        // The text color becomes the tint for the controls drawn on the toolbar background.
        applyColors(textColor);
    }

    /** Event name for this activity type */
    private static String getEventName() {
        // The result is always "audio_event".
        return ("Audio".toLowerCase() + "_event");
    }

    /**
     * onStart reads the player type, binds the audio service unless already bound or binding, and
     * registers the three local receivers, each only if not already registered.
     */
    @Override
    public void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            Intent intent = new Intent("com.mivorio.dev661033.app997082.audio.action.START", null, this, AudioService.class);
            // The player type extra is always 0 here, whatever playerType holds.
            intent.putExtra("com.mivorio.dev661033.app997082.extra.PLAYER_TYPE", 0);
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }

        // Set up broadcast receiver
        if (serviceStateReceiver == null) {
            // The filters list every action the matching receiver tests for. Any action left out
            // of a filter would never reach its receiver.
            IntentFilter filter = new IntentFilter("com.mivorio.dev661033.app997082.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev661033.app997082.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev661033.app997082.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev661033.app997082.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev661033.app997082.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            serviceStateReceiver = new AudioServiceReceiver();
            if (serviceStateReceiver != null) {
                broadcastManager.registerReceiver(serviceStateReceiver, filter);
            }
        }

        // Set up ringtone broadcast receiver
        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev661033.app997082.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev661033.app997082.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }

        // Register a broadcast receiver for playlist manager
        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev661033.app997082.Audio554084.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev661033.app997082.Audio554084.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev661033.app997082.Audio554084.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev661033.app997082.Audio554084.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev661033.app997082.Audio554084.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }

        // Runs with whatever service state is known. onServiceConnected calls this again once the
        // service arrives.
        updatePlayerUi();
    }

    /**
     * On return from the stopped state, an expandable playlist is expanded again or reloaded,
     * depending on the manager's last status. The ad is refreshed as well.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdHelper.refresh();

            // Either expand the playlist again or load the saved one
            PlaylistStatus status = Audio554084_PlaylistManager.getStatus(this);
            // EXPANDED re-runs the expansion. SAVED reloads the file with the one-day age limit,
            // and any other status does nothing here.
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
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
     * The scroll position, player state and current index are saved on every pause, so
     * restoreListPosition has a recent value.
     */
    @Override
    public void onPause() {
        super.onPause();

        saveListPosition();
        configChanging = false;
    }

    @Override
    public final void reloadAds() {
        super.reloadAds();

        LinearLayout layout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdHelper.loadAd(this, layout);
    }

    /**
     * onStop saves an expandable playlist, cancels cache reconciliation, unbinds the service and
     * unregisters the receivers. It then drops the seek bar reference, which ends the
     * progressUpdater loop.
     */
    @Override
    public void onStop() {
        super.onStop();

        // The save is skipped while the manager is already saving or expanding. Expansion saves
        // its own result because expandPlaylist sets SAVE_AFTER_EXPANDING.
        if (playlistExpandable && !Audio554084_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // A bind still in progress is unbound too. Without this the pending connection would leak.
        if (serviceBound || serviceBinding) {
            unbindService(playerConnection);
            serviceBound = false;
            serviceBinding = false;
        }

        if (serviceStateReceiver != null) {
            broadcastManager.unregisterReceiver(serviceStateReceiver);
            serviceStateReceiver = null;
        }

        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // Clear refs to views
        titleView = null;
        // With seekBar null, progressUpdater stops posting itself, and updatePlayerUi looks the
        // view up again on the next start.
        seekBar = null;

        // stopBlink needs currentTimeView, which is still set here, so the time label is left
        // visible.
        stopBlink();
        stopRefreshing();
    }

    /**
     * The track info task is cancelled before the activity goes away, so its callback posts no
     * dialog for a destroyed activity. The service reference is dropped as well.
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
     * Marks the upcoming recreation as a configuration change before the base class returns its
     * retained object.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Set a flag so we know we are restarting for a configuration change
        configChanging = true;

        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * onSaveInstanceState writes the track info dialog state, the refresh flags and the status
     * text under the keys that onCreate reads back.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);

        // Capture the item we are getting track info for
        if (trackInfoItem != null) {
            savedInstanceState.putParcelable("GettingTrackInfo", trackInfoItem);
        }

        savedInstanceState.putString("LastBad7Html", lastBadHtml);

        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read from the live dialog only while it is showing. Otherwise the
        // last stored trackInfoScrollY is not written.
        if (showingTrackInfo && trackInfoView != null) {
            View view = trackInfoView.findViewById(R.id.scrollview);
            if (view != null) {
                trackInfoScrollY = view.getScrollY();
                savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);

        // The refresh flags are saved so a recreated activity keeps the refresh item and a
        // progress view that was still pending.
        savedInstanceState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        savedInstanceState.putBoolean("NeedRefreshAction", needRefresh);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        // Save status so we can restore it
        savedInstanceState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected final String getActivityType() {
        // The same activity type string as used for the event name prefix.
        return "Audio";
    }

    /***********************************************************************************************
     *
     * END: Activity's overrides
     *
     **********************************************************************************************/

    private SharedPreferences getAudioPrefs() {
        // A named preferences file, as opposed to getPreferences in restoreListPosition. It stores
        // the REPEAT_MODE and PLAYLIST_MODE values.
        return getSharedPreferences("com.mivorio.dev661033.app997082.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Set the repeat mode to use
     * @param mode repeat mode to set
     * @param message message if set
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        // The new mode goes to the service, the local playlist, the indicator icon and the
        // preferences in that order. The toast is shown only for a non-empty message, so the
        // options menu passes null to stay silent.
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }

        if (playlist != null) {
            playlist.repeatMode = mode;
        }

        updateRepeatButton(mode);

        SharedPreferences prefs = getAudioPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                // commit writes synchronously, so getSavedRepeatMode sees the new value
                // immediately afterwards.
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Set the playlist mode (sequential or shuffle) when playing through tracks
     * @param order playlist mode to set
     * @param message message if set
     */
    private void setPlayOrder(Playlist.ShuffleMode order, String message) {
        // The local playlist is reshuffled each time SHUFFLE is chosen, even when it was already
        // shuffling.
        if (playlist != null) {
            playlist.shuffleMode = order;
            if (order == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        // This local shadows the field and holds the service's playlist.
        Playlist playlist = null;
        if (this.audioService != null) {
            playlist = this.audioService.getPlaylist();
        }

        // Set mode in audio service if it is running
        if (playlist != null) {
            playlist.shuffleMode = order;
            if (order == Playlist.ShuffleMode.SHUFFLE) {
                // Shuffle the service's playlist unless it already has the same tracks as ours
                final Playlist currentPlaylist = this.playlist;
                // The service's list is shuffled only when hasSameOrder says it does not match
                // ours. This matters when the service holds our own instance adopted in
                // onServiceConnected, which has just been shuffled above.
                if (currentPlaylist == null || !playlist.hasSameOrder(currentPlaylist)) {
                    playlist.shuffle();
                }
            }
        }

        updateShuffleButton(order);

        SharedPreferences prefs = getAudioPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", order.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     *
     * @return repeat mode to use
     */
    private Playlist.RepeatMode getRepeatMode() {
        // getSavedRepeatMode falls back to the OFF name when nothing is stored, so the result is
        // null only when getAudioPrefs returns null. The playlist, service and OFF fallbacks apply
        // only in that case.
        Playlist.RepeatMode mode = getSavedRepeatMode();

        if (mode == null) {
            final Playlist playlist = this.playlist;
            if (playlist != null) {
                mode = playlist.repeatMode;
            } else if (audioService != null) {
                mode = audioService.getRepeatMode();
            } else {
                // Turn off by default
                mode = Playlist.RepeatMode.OFF;
            }
        }

        return mode;
    }

    /**
     *
     * @return play order to use
     */
    private Playlist.ShuffleMode getPlayOrder() {
        // As with repeat, the saved value defaults to SEQUENTIAL, so the playlist and service
        // fallbacks are reached only when the preferences object is null.
        Playlist.ShuffleMode mode = getSavedPlayOrder();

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
     *
     * @return repeat mode saved in preferences (could be null)
     */
    private Playlist.RepeatMode getSavedRepeatMode() {
        SharedPreferences prefs = getAudioPrefs();
        // valueOf throws IllegalArgumentException if the stored string is not the name of a
        // RepeatMode constant.
        return prefs != null ? Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name())) : null;
    }

    /**
     *
     * @return play order saved in preferences (could be null)
     */
    private Playlist.ShuffleMode getSavedPlayOrder() {
        SharedPreferences prefs = getAudioPrefs();
        // A missing PLAYLIST_MODE key gives SEQUENTIAL. A stored name that is not a ShuffleMode
        // constant makes valueOf throw.
        return prefs != null ? Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name())) : null;
    }

    /**
     * Restore the last known list position
     */
    private void restoreListPosition() {
        // These prefs belong to this activity alone.
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            // listIndex comes from saveListPosition. Without it, position 0 scrolls the list to
            // the top.
            int pos = prefs.getInt("listIndex", 0);

            if (layoutManager != null) {
                layoutManager.scrollToPosition(pos);
            }
        }
    }

    /**
     * Save the list position and the playlist state
     */
    private void saveListPosition() {
        // The first fully visible row is saved. NO_POSITION (an empty list, or no row fully
        // visible) is stored as 0.
        if (layoutManager != null) {
            int pos = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (pos == RecyclerView.NO_POSITION) {
                pos = 0;
            }

            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", pos);

                    if (playlist != null) {
                        // The player state name and current index are stored in the same commit as
                        // the scroll position.
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * Creates option menu for audio list
     * @param menu menu to add options to
     * @return true if menu created
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The menu is inflated, then the share and refresh items are adjusted, then the base class
        // adds its own items through createOptionsMenu.
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // The item is looked up and, when present, pinned to the toolbar with the share icon.
        if (shareActionEnabled) {
            MenuItem menuItem = menu.findItem(R.id.share);
            if (menuItem != null) {
                menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (menuItem != null) {
                    menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    menuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // refreshItem is captured for startRefreshing. When progress was requested before the menu
        // existed, it starts now.
        if (needRefresh) {
            refreshItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                startRefreshing();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.createOptionsMenu(inflater, menu);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Check play order
        MenuItem item = menu.findItem(R.id.shuffle_mode);
        // The checked entries of the shuffle and repeat submenus are refreshed before every
        // display, so they match the current modes.
        if (item != null) {
            SubMenu sub = item.getSubMenu();
            if (sub != null) {
                Playlist.ShuffleMode order = getPlayOrder();
                // SEQUENTIAL checks "off", and any other order checks "on".
                int resId = order == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                item = sub.findItem(resId);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            SubMenu sub = item.getSubMenu();
            if (sub != null) {
                // Starts at "off", so a mode outside the three cases still checks the off entry.
                int resId = R.id.repeat_mode_off;
                Playlist.RepeatMode repeatMode = getRepeatMode();
                switch (repeatMode) {
                    case OFF:
                        resId = R.id.repeat_mode_off;
                        break;

                    case ONE_TRACK:
                        resId = R.id.repeat_mode_single;
                        break;

                    case ALL_TRACKS:
                        resId = R.id.repeat_mode_all;
                        break;
                }
                item = sub.findItem(resId);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Called whenever an options menu item is selected
     * @param item menu item selected
     * @return true if the selection was handled
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // handled tells whether this method dealt with the item. When it is false, the base class
        // gets the item.
        boolean handled = false;

        switch (item.getItemId()) {
            // Refresh saves the scroll position, then starts a fresh expansion with progress
            // showing. The result arrives as PLAYLIST_EXPANDED or ERROR.
            case R.id.refresh: {
                // Save the current position
                saveListPosition();

                expandPlaylist();

                String eventName = getEventName();
                String what = getString(R.string.Audio554084_activity_title);
                handled = true;
                break;
            }
            // The repeat entries act only with a playlist. Without one, handled stays false and
            // the base class receives the item.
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

            // The shuffle entries change the order without setting handled, so the item is also
            // passed to the base class.
            case R.id.shuffle_mode_on:
                setPlayOrder(Playlist.ShuffleMode.SHUFFLE, null);
                break;

            case R.id.shuffle_mode_off:
                setPlayOrder(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;

            // Stop is sent as a start command carrying the service's own stop action, and is
            // handled even when no service is bound.
            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                handled = true;
                break;

            // -1 means no current track, so a toast is shown instead of scrolling.
            case R.id.goto_current_track:
                if (playlist != null && playlist.getCurrentIndex() != -1) {
                    layoutManager.scrollToPosition(playlist.getCurrentIndex());
                } else {
                    Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                }
                handled = true;
                break;

            // The share text describes the service's current track when it has one, and otherwise
            // the list's current item. If both give nothing, it falls back to "listening to" plus
            // the app name.
            case R.id.share: {
                String text = "";

                // Share the current track if the player has one, otherwise the selected list item
                if (audioService != null && audioService.hasCurrentTrack()) {
                    String title = audioService.getNowPlayingText();
                    // The no_track placeholder is never shared as a title. For example,
                    // now-playing text "Song" becomes listening_to("Song"), and a remote item then
                    // gets " " and its uri appended.
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                        text = getString(R.string.listening_to, title);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isRemote()) {
                        if (text.length() > 0) {
                            text += " ";
                        }
                        text += currentItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    AudioItem currentItem = playlist.getCurrentItem();
                    text = getListeningText(currentItem);
                }

                // An empty text at this point means neither source had a title or a URI.
                if (text.length() == 0) {
                    String appName = AppInfo.getAppName(this, appNameId);
                    text = getString(R.string.listening_to, appName);
                }

                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, text);

                startActivity(intent);

                handled = true;
                break;
            }
        }

        // The base class is consulted only for items not handled above.
        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * Determine if audio service is running and current list is the same one running
     * @return true if service running an playing from current list
     */
    private boolean isPlayingThisList() {
        // True only with a bound service and a local playlist that isSamePlaylist matches against
        // the service's list. Null on either side gives false.
        boolean isRunning = false;

        final AudioService audioService = this.audioService;
        final Playlist playlist = this.playlist;
        if (audioService != null && playlist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            isRunning = playlist.isSamePlaylist(servicePlaylist);
        }

        return isRunning;
    }

    /**
     * Each context menu entry uses its group id for the action and its item id for the row
     * position, and onContextItemSelected decodes both. The entries are 6 track info, 1 ringtone,
     * 2 notification, 3 alarm and 4 share. Invalid positions get no entries.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            // Set title based on current track selection
            final AudioItem item = playlist.getItem(position);
            // Rows without an item get a generic header and no track info entry.
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // Only add if enabled and this is a phone
            if (ringtoneEnabled && isPhone()) {
                // The ringtone entry needs a device with telephony, as isPhone checks. setRingtone
                // checks this again for the ringtone type.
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
     * The item id carries the row position and the group id the action. Unknown groups and the
     * position -1 go to the base class, and everything handled returns true.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int position = item.getItemId();
        if (position != -1) {
            Intent intent = null;
            boolean started = false;

            switch (item.getGroupId()) {

                // Storing trackInfoItem before showDialog(3) matters, because onPrepareDialog for
                // the progress dialog reads it to start the fetch.
                case 6:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            trackInfoItem = audioItem;
                            showDialog(3);
                        }
                    }
                    break;

                // The write settings permission is checked first. Once it is granted,
                // onActivityResult continues to the storage permission, and that step finally
                // calls setRingtone.
                case 1:
                    if (ringtoneEnabled) {
                        if (!canWriteSettings()) {
                            requestSettingsPermission(1, position);
                        } else {
                            requestStoragePermission(1, position);
                        }
                    }
                    break;

                case 2:
                    if (notificationEnabled) {
                        if (!canWriteSettings()) {
                            requestSettingsPermission(2, position);
                        } else {
                            requestStoragePermission(2, position);
                        }
                    }
                    break;

                case 3:
                    if (alarmEnabled) {
                        if (!canWriteSettings()) {
                            requestSettingsPermission(3, position);
                        } else {
                            requestStoragePermission(3, position);
                        }
                    }
                    break;

                case 4:
                    if (shareEnabled) {
                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(position);
                            if (audioItem != null) {
                                String text = getListeningText(audioItem);
                                if (text.length() == 0) {
                                    String appName = AppInfo.getAppName(this, appNameId);
                                    text = getString(R.string.listening_to, appName);
                                }

                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, text);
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

                // Group 11 downloads a remote, non-live track and asks the cache service to fire a
                // pending intent when the download ends. That intent plays the track by index in
                // the playlist with the given id.
                case 11:
                    // Download the track and play it when done
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null && audioItem.isRemote() && !audioItem.type.isLiveStream()) {
                            // The request code comes from IdGenerator.next(). A second id is used
                            // for the load intent below.
                            int requestId = IdGenerator.next();
                            Playlist currentPlaylist = playlist;
                            String title = audioItem.title;
                            Intent playIntent = new Intent("com.mivorio.dev661033.app997082.audio.action.PLAY", null, this, AudioService.class);
                            playIntent.putExtra("com.mivorio.dev661033.app997082.extra.TRACK_INDEX", position);
                            playIntent.putExtra("com.mivorio.dev661033.app997082.extra.PLAYER_TYPE", 0);
                            if (currentPlaylist != null) {
                                playIntent.putExtra("com.mivorio.dev661033.app997082.extra.PLAYLIST_ID", currentPlaylist.id);
                            }
                            playIntent.putExtra("com.mivorio.dev661033.app997082.extra.PLAYLIST_MANAGER_PREFIX", Audio554084_PlaylistManager.getActionPrefix());
                            if (title != null && !title.isEmpty()) {
                                playIntent.putExtra("com.mivorio.dev661033.app997082.extra.TITLE", title);
                            }

                            // Set up auto-load of the saved playlist
                            Intent loadIntent = Audio554084_PlaylistManager.createLoadIntent(this, PLAYLIST_FILENAME);
                            // The service gets a pending intent that reloads the saved playlist
                            // file through the manager, so it can restore the list the index
                            // refers to.
                            playIntent.putExtra("com.mivorio.dev661033.app997082.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));

                            PendingIntent autoplayIntent = PendingIntent.getService(this, requestId, playIntent, 0);
                            if (autoplayIntent != null) {
                                // The bound cache service is called directly. Without it, a
                                // DOWNLOAD intent to AudioCacheService carries the same URI and
                                // the autoplay pending intent.
                                if (cacheService != null) {
                                    cacheService.startDownload(audioItem.uri, false, true, autoplayIntent);
                                } else {
                                    Intent serviceIntent = new Intent("com.mivorio.dev661033.app997082.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                    serviceIntent.putExtra("com.mivorio.dev661033.app997082.extra.FROM_URI", audioItem.uri);
                                    serviceIntent.putExtra("com.mivorio.dev661033.app997082.extra.AUTOPLAY", true);           // Automatically fire an intent when complete
                                    serviceIntent.putExtra("com.mivorio.dev661033.app997082.extra.AUTOPLAY_INTENT", autoplayIntent);
                                    startService(serviceIntent);
                                }

                                String eventName = getEventName();
                                String what = getString(R.string.Audio554084_activity_title);
                            } else {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                    break;

                // Group 12 downloads without playing. Local and live-stream items are ignored.
                case 12:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null && audioItem.isRemote() && !audioItem.type.isLiveStream()) {
                            if (cacheService != null) {
                                cacheService.download(audioItem.uri);
                            } else {
                                Intent serviceIntent = new Intent("com.mivorio.dev661033.app997082.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                serviceIntent.putExtra("com.mivorio.dev661033.app997082.extra.FROM_URI", audioItem.uri);
                                serviceIntent.putExtra("com.mivorio.dev661033.app997082.extra.AUTOPLAY", false);
                                startService(serviceIntent);
                            }
                        }
                    }
                    break;

                // Group 13 cancels a download and needs a bound cache service. Nothing happens
                // without one.
                case 13:
                    // Cancel the download of this item
                    if (playlist != null && cacheService != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            cacheService.cancelDownload(audioItem.uri);
                        }
                    }
                    break;

                // Groups 14 and 15 both play the chosen row through playTrack.
                case 14: {
                    playTrack(position);

                    String eventName = getEventName();
                    String what = getString(R.string.Audio554084_activity_title);
                    break;
                }

                case 15: {
                    playTrack(position);

                    String eventName = getEventName();
                    String what = getString(R.string.Audio554084_activity_title);
                    break;
                }

                // Pause is sent only when the chosen row is the service's current track on this
                // same playlist. The resume position is cleared and auto-resume turned off first.
                case 16:
                {
                    // Pause current item
                    if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                        audioService.resumePosition = 0;
                        audioService.setAutoResume(false);
                        startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                    }
                    break;
                }
                // Stop has the same guard as pause but sends the service's stop action.
                case 17:
                {
                    // Stop playing current item
                    if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                        audioService.resumePosition = 0;
                        audioService.setAutoResume(false);
                        startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                    }
                    break;
                }

                // Group 18 restarts a track. The service seeks to 0 if this row is the current
                // track of this list, and the cache service resets the row's stored progress. The
                // rows are redrawn only if either of these happened.
                case 18:
                    // Restart this track from the beginning
                    if (audioService != null && playlist != null) {
                        boolean sameList = playlist.isSamePlaylist(audioService.getPlaylist());

                        if (sameList && playlist.isCurrentIndex(position)) {
                            audioService.resumePosition = 0;
                            audioService.setAutoResume(false);
                            audioService.seekTo(0);
                            started = true;
                        }

                        if (cacheService != null) {
                            started = true;
                            final String uri = playlist.getUri(position);
                            cacheService.setItemProgress(uri, 0);
                        }

                        if (started) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;

                // Group 19 deletes the cached file, directly through the bound service or through
                // a DELETE intent to AudioCacheService.
                case 19:
                    // Delete the cached file of this item
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            if (cacheService != null) {
                                cacheService.deleteCacheFile(audioItem.uri);
                            } else {
                                Intent serviceIntent = new Intent("com.mivorio.dev661033.app997082.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                serviceIntent.putExtra("com.mivorio.dev661033.app997082.extra.FROM_URI", audioItem.uri);
                                startService(serviceIntent);
                            }
                        }
                    }
                    break;

                default:
                    return super.onContextItemSelected(item);
            }
        } else {
            return super.onContextItemSelected(item);
        }

        return true;
    }

    /**
     * Records the request, then calls setRingtone right away if storage write is granted.
     * Otherwise it asks for it with the type as request code, so onRequestPermissionsResult maps
     * codes 1 to 3 back to ringtone, notification and alarm.
     */
    private void requestStoragePermission(int type, int index) {
        pendingType = type;
        pendingIndex = index;

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // Show dialog so user knows what this permission is for
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // A rationale is shown first when Android asks for one. Only the positive button
                // goes on to the system request, and every other outcome clears the pending
                // request.
                String message = getString(R.string.file_save_permission_request);
                DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialogInterface, int i) {
                        switch (i) {
                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingType = -1;
                                pendingIndex = -1;
                                break;

                            case DialogInterface.BUTTON_POSITIVE:
                                // pendingType still holds the type saved above, so it serves as
                                // the request code.
                                ActivityCompat.requestPermissions(Audio554084.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingType);
                                break;

                            default:
                                pendingType = -1;
                                pendingIndex = -1;
                                break;
                        }
                    }
                };
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        pendingType = -1;
                        pendingIndex = -1;
                    }
                };
                showPermissionDialog(message, listener, cancelListener);
            } else {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, type);
            }
        } else {
            // Types other than 1, 2 and 3 do nothing. The pending request is cleared either way.
            switch (type) {
                case 1:
                    setRingtone(index, RingtoneManager.TYPE_RINGTONE);
                    break;

                case 2:
                    setRingtone(index, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case 3:
                    setRingtone(index, RingtoneManager.TYPE_ALARM);
                    break;
            }

            pendingType = -1;
            pendingIndex = -1;
        }
    }

    /**
     * Both buttons share one listener, which tells them apart by the button constant it receives.
     * A back press or outside touch goes to the cancel listener instead.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * The request code is the ringtone type. A grant calls setRingtone with the saved position,
     * and a refusal or an empty result array does nothing. The pending request is cleared after
     * every result, including codes passed to the base class.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }

            case 2: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }

            case 3: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }

            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }

        pendingType = -1;
        pendingIndex = -1;
    }

    /**
     * The dialog always appears. Its positive button opens the system write settings screen for
     * this package with request code 50, and onActivityResult picks the chain up again from there.
     */
    private void requestSettingsPermission(int type, int index) {
        pendingType = type;
        pendingIndex = index;

        // Show dialog so user knows what this permission is for
        String message = getString(R.string.write_settings_permission_request);
        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialogInterface, int i) {
                switch (i) {
                    case DialogInterface.BUTTON_NEGATIVE:
                        pendingType = -1;
                        pendingIndex = -1;
                        break;

                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.mivorio.dev661033.app997082"));
                        Audio554084.this.startActivityForResult(intent, 50);
                        break;

                    default:
                        pendingType = -1;
                        pendingIndex = -1;
                        break;
                }
            }
        };
        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialogInterface) {
                pendingType = -1;
                pendingIndex = -1;
            }
        };
        showPermissionDialog(message, listener, cancelListener);
    }

    /**
     * Before API 23 the permission is granted at install time, so this returns true. From 23 on it
     * asks Settings.System.canWrite.
     */
    private boolean canWriteSettings() {
        return (Build.VERSION.SDK_INT >= 23) ? Settings.System.canWrite(this) : true;
    }

    /**
     * Called from the MetadataTask callback, or directly with ShoutcastInfo.empty() for a stream
     * known to fail. It clears the task references and then builds and shows the dialog on the UI
     * thread through the handler.
     */
    void showTrackInfo(final AudioItem item, final ShoutcastInfo info) {
        trackInfoTask = null;
        trackInfoItem = null;

        if (handler != null) {
            // Show the track in formatted dialog in UI thread
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    // Removes the progress dialog so the next showDialog(3) creates it again and
                    // runs onPrepareDialog.
                    removeDialog(3);

                    // Compared by identity against the shared empty instance. Any other non-null
                    // info is formatted.
                    if (info != null && info != ShoutcastInfo.empty()) {
                        String newLine = System.getProperty("line.separator");

                        if (info.getSongTitle().length() > 0) {
                            // With item title "Radio" and song title "Tune" the title becomes
                            // "Radio", two line separators, then "Tune". An empty song title
                            // leaves just "Radio".
                            trackInfoTitle = item.title + newLine + newLine + info.getSongTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }

                        // A non-zero status shows online, 0 offline. Listener counts and bitrate
                        // follow, one per line, with no separator after the last.
                        String status = getString(info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline);
                        StringBuilder sb = new StringBuilder();
                        sb.append(status);
                        sb.append(newLine);

                        sb.append(getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners));
                        sb.append(newLine);

                        sb.append(getString(R.string.metadata_peak_listeners, info.peakListeners));
                        sb.append(newLine);

                        sb.append(getString(R.string.metadata_max_listeners, info.maxListeners));
                        sb.append(newLine);

                        sb.append(getString(R.string.metadata_bitrate, info.bitrate));

                        trackInfoShoutcast = sb.toString();
                    } else {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    // Stream info has no artist, album or year, so those sections are hidden. The
                    // description comes from the playlist item.
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;

                    showingTrackInfo = true;
                    // showDialog(2) makes onPrepareDialog fill the sections from the fields set
                    // above.
                    showDialog(2);

                    hasNewBadHtml(item.uri);
                }
            });
        }
    }

    /**
     * True when the URL is non-null and differs from the last URL whose fetch failed. For example,
     * with lastBadHtml equal to url the result is false and no network fetch is started. A null
     * url gives false.
     */
    private boolean hasNewBadHtml(String url) {
        boolean newHtml = false;

        if (url != null && !url.equals(lastBadHtml)) {
            newHtml = true;
        }
        return newHtml;
    }

    /**
     * Managed dialogs: 2 is the track info view and 3 the indeterminate progress dialog shown
     * while info is fetched. Other ids go to the base class.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;

        switch (id) {
            // The inflated view is kept in trackInfoView because onPrepareDialog fills it each
            // time the dialog is shown.
            case 2:
                // Dialog to display track info
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

                dialog = new AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialogInterface, int i) {
                                // Closing by OK or cancel clears the flag, so a later recreation
                                // does not restore the dialog.
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialogInterface) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;

            // Cancelling stops the fetch task and removes the dialog, but only when a task exists.
            // Removing it makes the next request create a fresh dialog.
            case 3:
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        // Cancel pending task and remove reference
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            trackInfoItem = null;
                            removeDialog(3);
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

    /**
     * Runs before each display of a managed dialog. For 2 it fills the sections from the fields.
     * For 3 it starts the fetch, so every showDialog(3) starts a new task.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        // Set text
        switch (id) {
            case 2:
            {
                // Only filled while showingTrackInfo is true and the view exists. Otherwise the
                // dialog keeps its earlier contents.
                if (showingTrackInfo && trackInfoView != null) {
                    TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (titleText != null) {
                        // An empty or null title shows the track_has_no_title string.
                        if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                            titleText.setText(trackInfoTitle);
                        } else {
                            titleText.setText(getString(R.string.track_has_no_title));
                        }
                    }

                    View headerView = trackInfoView.findViewById(R.id.artist_heading);
                    View lineView = trackInfoView.findViewById(R.id.artist_line);
                    TextView headingText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    // Artist, album, year, stream info and description each have a heading, a
                    // divider and a text view. All three become visible when the value is
                    // non-empty and GONE otherwise.
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (headerView != null) {
                            headerView.setVisibility(View.VISIBLE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.VISIBLE);
                        }
                        if (headingText != null) {
                            headingText.setText(trackInfoArtist);
                            headingText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (headerView != null) {
                            headerView.setVisibility(View.GONE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.GONE);
                        }
                        if (headingText != null) {
                            headingText.setVisibility(View.GONE);
                        }
                    }

                    headerView = trackInfoView.findViewById(R.id.album_heading);
                    lineView = trackInfoView.findViewById(R.id.album_line);
                    headingText = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (headerView != null) {
                            headerView.setVisibility(View.VISIBLE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.VISIBLE);
                        }
                        if (headingText != null) {
                            headingText.setText(trackInfoAlbum);
                            headingText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (headerView != null) {
                            headerView.setVisibility(View.GONE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.GONE);
                        }
                        if (headingText != null) {
                            headingText.setVisibility(View.GONE);
                        }
                    }

                    headerView = trackInfoView.findViewById(R.id.year_heading);
                    lineView = trackInfoView.findViewById(R.id.year_line);
                    headingText = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (headerView != null) {
                            headerView.setVisibility(View.VISIBLE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.VISIBLE);
                        }
                        if (headingText != null) {
                            headingText.setText(trackInfoYear);
                            headingText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (headerView != null) {
                            headerView.setVisibility(View.GONE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.GONE);
                        }
                        if (headingText != null) {
                            headingText.setVisibility(View.GONE);
                        }
                    }

                    headerView = trackInfoView.findViewById(R.id.shoutcast_heading);
                    lineView = trackInfoView.findViewById(R.id.shoutcast_line);
                    headingText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (headerView != null) {
                            headerView.setVisibility(View.VISIBLE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.VISIBLE);
                        }
                        if (headingText != null) {
                            headingText.setText(trackInfoShoutcast);
                            headingText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (headerView != null) {
                            headerView.setVisibility(View.GONE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.GONE);
                        }
                        if (headingText != null) {
                            headingText.setVisibility(View.GONE);
                        }
                    }

                    headerView = trackInfoView.findViewById(R.id.description_heading);
                    lineView = trackInfoView.findViewById(R.id.description_line);
                    headingText = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (headerView != null) {
                            headerView.setVisibility(View.VISIBLE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.VISIBLE);
                        }
                        if (headingText != null) {
                            headingText.setText(trackInfoDescription);
                            headingText.setVisibility(View.VISIBLE);
                        } else {
                            // Without a description text view the method returns here and the
                            // scroll position is not restored.
                            return;
                        }
                    } else {
                        if (headerView != null) {
                            headerView.setVisibility(View.GONE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.GONE);
                        }
                        if (headingText != null) {
                            headingText.setVisibility(View.GONE);
                        }
                        // With no description there is nothing to scroll to, so the method returns
                        // before the scroll restore.
                        return;
                    }

                    // Restore the scroll position of the description
                    final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                    if (scrollView != null) {
                        // Posted so the scroll happens after the dialog's layout pass. Scrolling
                        // straight away would use a not yet measured view.
                        scrollView.post(new Runnable() {
                            @Override
                            public final void run() {
                                scrollView.scrollTo(0, trackInfoScrollY);
                            }
                        });
                    }
                }
                break;
            }
            case 3:
            {
                // Start getting the track info for the pending item
                final AudioItem item = trackInfoItem;
                // No pending item means nothing to look up, so an error dialog replaces the
                // progress dialog.
                if (item != null) {
                    // Live streams ask the stream server for metadata unless the same URL failed
                    // before. In that case the dialog opens at once with empty stream info.
                    if (item.type.isLiveStream()) {
                        if (hasNewBadHtml(item.uri)) {
                            trackInfoItem = item;
                            MetadataTask task = new MetadataTask(new MetadataTask.LoadCallback() {
                                @Override
                                public void onLoaded(ShoutcastInfo info) {
                                    showTrackInfo(item, info);
                                }

                                @Override
                                public void onError(String url, int code) {
                                    // Only error codes -3 and -1 record the URL, so other errors
                                    // are tried again on the next request.
                                    if (code == -3 || code == -1) {
                                        lastBadHtml = url;
                                    }
                                }
                            });
                            trackInfoTask = task;
                            // The task gets the stream URI as its only argument and reports
                            // through the callback above.
                            task.execute(new String[]{item.uri});
                        } else {
                            showTrackInfo(item, ShoutcastInfo.empty());
                        }
                    } else {
                        // Other tracks read their tags through a TrackInfoCallback, with
                        // AssetInfoTask for assets and FileInfoTask otherwise.
                        trackInfoItem = item;
                        TrackInfoCallback callback = new TrackInfoCallback() {
                            @Override
                            public void onTrackInfo(final TrackInfo info) {
                                // The callback may run off the UI thread. It clears the task
                                // references first and posts the dialog work to the handler.
                                trackInfoTask = null;
                                trackInfoItem = null;

                                if (handler != null) {
                                    // Show the information in formatted dialog in UI thread
                                    handler.post(new Runnable() {
                                        @Override
                                        public final void run() {
                                            removeDialog(3);

                                            // When no tag info comes back, the item title is used
                                            // and the artist, album and year sections stay hidden.
                                            if (info != null) {
                                                trackInfoTitle = info.title;
                                                trackInfoArtist = info.artist;
                                                trackInfoAlbum = info.album;
                                                trackInfoYear = info.year;
                                            } else {
                                                trackInfoTitle = item.title;
                                                trackInfoArtist = "";
                                                trackInfoAlbum = "";
                                                trackInfoYear = "";
                                            }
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
                        // Assets are opened as file descriptors under the playlist folder. Other
                        // items pass their URI straight to FileInfoTask.
                        if (item.isAsset()) {
                            AssetInfoTask task = new AssetInfoTask(callback);
                            trackInfoTask = task;
                            try {
                                String uri = item.uri;
                                String folder = playlist != null ? playlist.folder : PLAYLIST_CACHE_KEY;
                                // With folder "Audio554084/playlist_21" and uri "a.mp3" the path
                                // is "Audio554084/playlist_21/a.mp3". A null or empty folder uses
                                // the uri alone.
                                String path = folder != null && !"".equals(folder) ? folder + "/" + uri : uri;

                                task.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                            } catch (IOException e) {
                                // When the asset cannot be opened, the references are cleared and
                                // the progress dialog is swapped for an error naming the URI.
                                e.printStackTrace();
                                trackInfoTask = null;
                                trackInfoItem = null;
                                if (handler != null) {
                                    // Show error message in UI thread
                                    handler.post(new Runnable() {
                                        @Override
                                        public final void run() {
                                            removeDialog(3);
                                            new AlertDialog.Builder(Audio554084.this).setMessage(getString(R.string.error_unable_to_get_asset_info, item.uri)).create().show();
                                        }
                                    });
                                }
                            }
                        } else {
                            FileInfoTask task = new FileInfoTask(callback);
                            trackInfoTask = task;
                            task.execute(new String[]{item.uri});
                        }
                    }
                } else {
                    if (handler != null) {
                        // Show error message in UI thread
                        handler.post(new Runnable() {
                            @Override
                            public final void run() {
                                removeDialog(3);
                                new AlertDialog.Builder(Audio554084.this).setMessage(getString(R.string.error_unable_to_get_track_url)).create().show();
                            }
                        });
                    }
                }
                break;
            }
        }
    }

    /**
     * Code 50 is the return from the write settings screen. If writing is now allowed and a
     * request is pending, the chain moves on to the storage permission. Otherwise the pending
     * request is dropped.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingType != -1 && pendingIndex != -1) {
                    requestStoragePermission(pendingType, pendingIndex);
                }
            } else {
                pendingType = -1;
                pendingIndex = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     *
     * @return true if device has a phone (phone type is != None)
     */
    private boolean isPhone() {
        // A device counts as a phone unless the TelephonyManager reports PHONE_TYPE_NONE, so a
        // missing manager also counts as a phone.
        boolean phone = true;

        TelephonyManager telManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if (telManager != null && telManager.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
            phone = false;
        }

        return phone;
    }

    /**
     * Checks in turn: external storage mounted, a playlist, a valid index, not a live stream, and
     * telephony for the ringtone type. Each failed check shows its own toast. On success
     * SetRingtoneService receives the item, the playlist folder and the RingtoneManager type.
     */
    private void setRingtone(int position, int ringtoneType) {
        // Can only set ringtone if external storage is mounted
        if (isStorageMounted()) {
            if (playlist != null) {
                AudioItem item = null;
                if (playlist.isValidIndex(position)) {
                    item = playlist.getItem(position);
                }

                if (item != null) {
                    if (!item.type.isLiveStream()) {
                        if (!isPhone() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        } else {
                            Intent intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra("com.mivorio.dev661033.app997082.SetRingtoneService.AUDIO_ITEM", item);
                            intent.putExtra("com.mivorio.dev661033.app997082.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            intent.putExtra("com.mivorio.dev661033.app997082.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                            startService(intent);
                        }
                    } else {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Maps the three RingtoneManager types to display names and throws IllegalArgumentException
     * for any other value. Callers in this activity pass only those three.
     */
    private String getRingtoneTypeName(int ringtoneType) {
        String name;
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                name = getString(R.string.ringtone);
                break;

            case RingtoneManager.TYPE_NOTIFICATION:
                name = getString(R.string.notification_sound);
                break;

            case RingtoneManager.TYPE_ALARM:
                name = getString(R.string.alarm_sound);
                break;

            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return name;
    }

    /**
     * Only MEDIA_MOUNTED counts. A read-only mount does not.
     */
    private static boolean isStorageMounted() {
        String state = Environment.getExternalStorageState();
        return Environment.MEDIA_MOUNTED.equals(state);
    }

    /**
     * Builds the title, then the non-empty attributes in brackets, then the URL for URL items. For
     * example, title "Song", artist "A", empty album and year "3" give "Song (A, 3)". With no
     * title the URI is used.
     */
    private String getListeningText(AudioItem item) {
        // The attributes are joined with ", " in the order artist, album, year, skipping empty
        // ones. For example, artist "A" and album "B" give "Song (A, B)". An item with neither
        // title nor uri, or a null item, returns "".
        String text = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                text = title;
                String artist = item.artist;
                String album = item.album;
                String year = item.year;

                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;

                // Are any attributes set?
                if (hasArtist || hasAlbum || hasYear) {
                    // Format is title (artist, album, year)
                    text += " (";
                    // The nested branches place ", " only between attributes that are present, so
                    // no leading or trailing separator appears.
                    if (hasArtist) {
                        text += artist;
                        if (hasAlbum) {
                            text += ", " + album;

                            if (hasYear) {
                                text += ", " + year;
                            }
                        } else if (hasYear) {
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

                // The URI is appended only to a titled remote item. Untitled items use the URI
                // alone above.
                if (item.isRemote()) {
                    if (text.length() > 0) {
                        text += " ";
                    }
                    text += item.uri;
                }
            } else if (item.uri != null && item.uri.length() > 0) {
                // If there is no title then use the uri instead
                text = item.uri;
            }
        }

        // A non-empty result is wrapped in the listening_to string.
        return (text.length() == 0) ? "" : getString(R.string.listening_to, text);
    }

    /***********************************************************************************************
     *
     * BEGIN: Audio controls on ui
     *
     **********************************************************************************************/
    /**
     * Event handler for any audio control buttons
     * @param view clicked view
     */
    @Override
    public void onClick(View view) {
        // Dispatches on the clicked view's id. Play, pause and stop need a bound service. Previous
        // and next fall back to moving the local selection. Shuffle and repeat change modes and
        // show a toast.
        if (view != null) {
            int id = view.getId();

            if (id == R.id.play) {
                // The service gets our playlist first, so the play action's TRACK_INDEX refers to
                // this list. Without a playlist the index is 0.
                if (audioService != null) {
                    // This will update the audio service's playlist and change track to whatever the current index is
                    audioService.setPlaylist(playlist);
                    audioService.resumePosition = 0;

                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    intent.putExtra("com.mivorio.dev661033.app997082.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.mivorio.dev661033.app997082.extra.PLAYER_TYPE", 0);
                    startService(intent);

                    String eventName = getEventName();
                    String what = getString(R.string.Audio554084_activity_title);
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
                // When the service plays this list, the service moves to the previous track.
                // Otherwise only the list's current index moves, and the rows are redrawn to show
                // the new selection without playing it.
                if (isPlayingThisList()) {
                    Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    // Move to previous track in the list but don't start it
                    playlist.previous();

                    // Update playlist UI since selected track has changed
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                // The same split as previous: the service advances when it plays this list,
                // otherwise the local selection moves with reason MANUAL.
                if (isPlayingThisList()) {
                    Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    // Advance to next track in the list but don't start it
                    playlist.next(Playlist.AdvanceReason.MANUAL);

                    // Update playlist UI since selected track has changed
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                // The two orders toggle. Any order other than SEQUENTIAL switches back to
                // sequential.
                if (getPlayOrder() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setPlayOrder(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setPlayOrder(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                // The repeat button cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF,
                // with a toast for each step.
                switch (getRepeatMode()) {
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
    }

    /**
     * Start showing progress indicator
     */
    private void startRefreshing() {
        // Expanding the refresh item's action view shows progress. Without the item, the request
        // is remembered and onCreateOptionsMenu carries it out.
        if (refreshItem != null) {
            MenuItemCompat.expandActionView(refreshItem);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    /**
     * Stop showing progress indicator
     */
    private void stopRefreshing() {
        // Also cancels any deferred request, so a menu created later does not start progress.
        if (refreshItem != null) {
            MenuItemCompat.collapseActionView(refreshItem);
        }
        startProgressWhenReady = false;
    }

    /**
     * Updates the UI for the audio service
     */
    private void updatePlayerUi() {
        // The seek bar is looked up fresh each time because onStop clears it. The controls are
        // live only when the service plays this list. Otherwise everything is reset to "no track".
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlayingThisList()) {
                seekBar.setEnabled(true);

                if (audioService.hasCurrentTrack()) {
                    seekBar.setMax(audioService.getDuration());
                    // The service title replaces the shown one only when no title view is cached,
                    // no status exists, or the status is the no_track placeholder. playTrack
                    // clears titleView to force this.
                    if (titleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    int pos = audioService.getPosition();
                    if (pos != -1) {
                        seekBar.setProgress(pos);
                        setCurrentTime(TimeFormatter.format(pos));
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

                    // Starts the one-second progress loop. The loop stops on its own once the
                    // service is no longer playing.
                    if (audioService.isPlaying()) {
                        int delay = 1 * 1000;
                        seekBar.postDelayed(progressUpdater, delay);
                    }
                } else {
                    seekBar.setProgress(0);
                }

                // A new listener is installed on each call. Seeking reaches the service only for
                // user drags while this list is the one playing.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

                    @Override
                    public final void onProgressChanged(SeekBar bar, int newPos, boolean fromUser) {
                        // Update UI to move to new spot
                        if (fromUser && audioService != null) {
                            final boolean isPlayingThisList = isPlayingThisList();
                            if (isPlayingThisList) {
                                audioService.seekTo(newPos);
                            }
                            // Update displayed time
                            setCurrentTime(TimeFormatter.format(newPos));
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar bar) {
                    }

                    @Override
                    public final void onStopTrackingTouch(SeekBar bar) {
                    }
                });

                updatePlayButtons(audioService.isPlaying());
            } else {
                // Without the service or with another list playing, the bar is disabled and reset,
                // and the blink stops. The rows are redrawn to drop any playing marks.
                seekBar.setEnabled(false);
                seekBar.setProgress(0);

                updatePlayButtons(false);

                setCurrentTime("0:00");
                setTotalTime("0:00");

                setTrackTitle(getString(R.string.no_track));

                stopBlink();

                // Now update list display
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * The list's current index is set even when playback cannot start. Playing needs an adapter
     * row at that index and a bound service.
     */
    private void playTrack(final int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }

        // First check if the adapter has the track matching the index
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = adapter != null ? (AudioItem) adapter.getItem(index) : null;
        if (item != null && audioService != null) {
            // This will update the audio service's playlist and change track to whatever the current index is
            audioService.setPlaylist(playlist);
            audioService.resumePosition = 0;
            audioService.setAutoResume(false);

            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            // The index refers to the playlist given to the service just above, so the order of
            // these steps matters.
            intent.putExtra("com.mivorio.dev661033.app997082.extra.TRACK_INDEX", index);
            startService(intent);

            // Set this so we clear the title next update
            titleView = null;

            // The same intent is used to bind when not yet bound, and onServiceConnected refreshes
            // the UI then. Otherwise the UI is refreshed right away.
            if (!serviceBound) {
                serviceBinding = true;
                bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
            } else {
                updatePlayerUi();
            }
        }
    }

    /**
     * Exactly one of play and pause is visible. Pause shows only when playing and the service
     * plays this list.
     */
    private void updatePlayButtons(boolean playing) {
        final boolean showPause = playing && isPlayingThisList();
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
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * SHUFFLE keeps the current drawable and switches to the primary tint. Sequential and any
     * other mode reset the drawable and use the secondary tint.
     */
    private void updateShuffleButton(Playlist.ShuffleMode mode) {
        ImageButton image = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (image != null) {
            switch (mode) {
                case SEQUENTIAL:
                    image.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    image.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;

                case SHUFFLE:
                    image.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    image.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    image.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * ONE_TRACK uses the repeat-one icon. ALL_TRACKS ends with the primary tint from the second
     * setColorFilter call. OFF and unknown modes use the plain icon with the secondary tint.
     */
    private void updateRepeatButton(Playlist.RepeatMode mode) {
        ImageView image = (ImageView) findViewById(R.id.indicator_repeat);
        if (image != null) {
            switch (mode) {
                case OFF:
                    image.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    image.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;

                case ONE_TRACK:
                    image.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    image.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;

                case ALL_TRACKS:
                    image.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    image.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                    image.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    image.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    image.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Brings both indicators in line with the modes that getPlayOrder and getRepeatMode return.
     */
    private void updateModeButtons() {
        updateShuffleButton(getPlayOrder());
        updateRepeatButton(getRepeatMode());
    }

    /**
     * Null or empty messages are ignored. Others replace the text of the single shared toast.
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
     * The view is looked up once and then reused. A missing view makes the call a no-op.
     */
    private void setTotalTime(String text) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    private void setCurrentTime(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    /**
     * statusText is updated even when the title view is missing, so saved state and later
     * comparisons still see the latest text.
     */
    private void setTrackTitle(final String text) {
        statusText = text;
        if (titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(text);
        }
    }

    /**
     * Resets the bar and the label without touching the total time.
     */
    private void resetProgress() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTime("0:00");
    }

    private void startBlink() {
        if (blinker != null) {
            blinker.start();
        }
    }

    /**
     * Stops the blinker and leaves the time visible, but only when the time view has been looked
     * up.
     */
    private void stopBlink() {
        if (blinker != null) {
            if (currentTimeView != null) {
                blinker.stop();
                currentTimeView.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * False without a bound cache service or with an empty file name. Otherwise it checks that the
     * file at the service's item path exists.
     */
    private boolean isCachedFileExists(String fileName) {
        return cacheService != null && fileName != null && fileName.length() > 0 && new File(cacheService.getItemPath(fileName)).exists();
    }

    /**
     * Hand the given playlist to the audio service, keeping the service's current track selected
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        // The early return applies only when the service's list differs from this.playlist and is
        // not the same playlist as newPlaylist. A service playing another playlist is then left
        // alone.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                if (!servicePlaylist.isEqualTo(playlist)) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // The service's own index is kept if it still points at the service's current
                    // item. Otherwise the current item is looked up in the new list, first as an
                    // item and then by URI. For example, current item at index 3 in both lists
                    // selects 3.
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
                // The player state is copied from the service even when the lists were equal. The
                // service then receives the new list even when it had none before.
                newPlaylist.playerState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.resumePosition = 0;
        }
    }

    /**
     * The manager gets the file name and the maximum age. Its answer comes back as
     * PLAYLIST_LOADED, or as PLAYLIST_NOT_LOADED, which starts an expansion.
     */
    private void loadPlaylist(long maxAgeMilliSecs) {
        Intent intent = new Intent("com.mivorio.dev661033.app997082.Audio554084.PlaylistManager.action.LOAD", null, this, Audio554084_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev661033.app997082.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        intent.putExtra("com.mivorio.dev661033.app997082.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliSecs);
        startService(intent);
    }

    /**
     * Save the playlist to the playlist json file
     */
    private void savePlaylist() {
        // The playlist is handed over through the manager's static field before startService,
        // because the manager reads it from there.
        Intent mgrIntent = new Intent("com.mivorio.dev661033.app997082.Audio554084.PlaylistManager.action.SAVE", null, this, Audio554084_PlaylistManager.class);
        mgrIntent.putExtra("com.mivorio.dev661033.app997082.PlaylistManager.extra.FILENAME", SAVED_FILENAME);
        Audio554084_PlaylistManager.setCurrentPlaylist(playlist);
        startService(mgrIntent);
    }

    /**
     * Expand any playlist items that need expansion
     */
    private void expandPlaylist() {
        Intent mgrIntent = new Intent("com.mivorio.dev661033.app997082.Audio554084.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio554084_PlaylistManager.class);

        // An empty playlist carries the folder, source, modes and id. The manager fills it from
        // the four resource arrays named below and then saves it to the file.
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.folder = PLAYLIST_CACHE_KEY;
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getPlayOrder();   // use any custom play order if set
        builder.repeatMode = getRepeatMode(); // use any custom repeat mode if set
        builder.id = getClass().getName();
        Audio554084_PlaylistManager.setCurrentPlaylist(builder.build());

        // Tell the manager which resources to expand
        mgrIntent.putExtra("com.mivorio.dev661033.app997082.PlaylistManager.extra.FILES_RES_ID", R.array.Audio554084_track_files);
        mgrIntent.putExtra("com.mivorio.dev661033.app997082.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio554084_track_titles);
        mgrIntent.putExtra("com.mivorio.dev661033.app997082.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio554084_track_descriptions);
        mgrIntent.putExtra("com.mivorio.dev661033.app997082.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio554084_track_types);
        mgrIntent.putExtra("com.mivorio.dev661033.app997082.PlaylistManager.extra.FILENAME", SAVED_FILENAME);
        mgrIntent.putExtra("com.mivorio.dev661033.app997082.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(mgrIntent);

        // The progress indicator stays on until PLAYLIST_EXPANDED or an ERROR_EXPANDING status
        // stops it.
        startRefreshing();
    }

    /**
     * Creates the adapter on first use and otherwise swaps the playlist into it. Then it restores
     * the scroll position and handles a pending auto-play.
     */
    private void refreshPlaylistView() {
        if (recyclerView == null) {
            return;
        }

        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio554084));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        // Restore current position
        restoreListPosition();

        // See if we are auto playing a track
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                final Playlist audioPlaylist = audioService.getPlaylist();
                final boolean isSamePlaylist = playlist.isSamePlaylist(audioPlaylist);

                // Auto-play starts only when the service is stopped, or paused on a different
                // playlist, so a track of this list that is playing or paused is not restarted.
                if (audioService.isStopped() || (audioService.isPaused() && !isSamePlaylist)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
                autoPlayPending = false;
            } else if (autoPlayPending) {
                final Playlist audioPlaylist = audioService.getPlaylist();
                final boolean isSamePlaylist = playlist.isSamePlaylist(audioPlaylist);

                if (audioService.isStopped() || (audioService.isPaused() && !isSamePlaylist)) {
                    playTrack(0);
                }
                autoPlayPending = false;
            }
        }
    }

    @Override
    public final void onItemClick(int position) {
        // Negative positions are ignored. Any other row switches playback to that track.
        if (position >= 0) {
            // Switch to playing this track
            playTrack(position);

            String eventName = getEventName();
            String what = getString(R.string.Audio554084_activity_title);
        }
    }

    /**
     * Receives the RINGTONE_SET and ERROR results of SetRingtoneService while the activity is
     * started.
     */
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
     * Handles the manager's results. LOADED and EXPANDED adopt the manager's playlist with the
     * current modes, NOT_LOADED starts an expansion, and ERROR with status ERROR_EXPANDING stops
     * the progress indicator.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            boolean updateService = true;
            if ("com.mivorio.dev661033.app997082.Audio554084.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Because && binds tighter than ||, this reads as: no service, or the service
                // holds a playlist other than the current one. In either case the service is not
                // given the new list directly below.
                if (audioService == null || audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist)) {
                    updateService = false;
                }
                // The modes are read before the playlist is replaced, so when no preferences exist
                // they fall back on the old playlist's values.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode playOrder = getPlayOrder();
                Playlist loaded = Audio554084_PlaylistManager.getCurrentPlaylist();
                if (loaded != null) {
                    playlist = loaded;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = playOrder;
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    updateModeButtons();
                    // The loaded playlist is saved again right away, with the current modes set on
                    // it.
                    savePlaylist();
                    if (updateService) {
                        audioService.setPlaylist(playlist);
                        audioService.resumePosition = 0;
                    }
                    updatePlayerUi();
                    if (audioService != null && isPlayingThisList() && audioService.getState() == AudioService.PlaybackState.Paused) {
                        startBlink();
                    }
                }
                stopRefreshing();
                return;
            }
            if ("com.mivorio.dev661033.app997082.Audio554084.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
                return;
            }
            // Same steps as LOADED, apart from the save, which the manager already did
            // (SAVE_AFTER_EXPANDING), and the player UI refresh.
            if ("com.mivorio.dev661033.app997082.Audio554084.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                if (audioService == null || audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist)) {
                    updateService = false;
                }
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode playOrder = getPlayOrder();
                Playlist expanded = Audio554084_PlaylistManager.getCurrentPlaylist();
                if (expanded != null) {
                    playlist = expanded;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = playOrder;
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    updateModeButtons();
                    if (updateService) {
                        audioService.setPlaylist(playlist);
                        audioService.resumePosition = 0;
                    }
                }
                stopRefreshing();
                return;
            }
            // The condition reduces to the action being ERROR. PlaylistStatus.valueOf throws on a
            // status name that is not a constant.
            if (!"com.mivorio.dev661033.app997082.Audio554084.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.mivorio.dev661033.app997082.Audio554084.PlaylistManager.broadcast.ERROR".equals(action)) {
                String status = intent.getStringExtra("com.mivorio.dev661033.app997082.PlaylistManager.extra.STATUS");
                if (status != null) {
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
                    if (playlistStatus == PlaylistStatus.ERROR_EXPANDING) {
                        stopRefreshing();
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
     * Broadcasts are ignored unless the service plays this list. The remaining branches update the
     * title, buttons, seek bar and blink to match.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isPlayingThisList()) {
                return;
            }
            if ("com.mivorio.dev661033.app997082.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.mivorio.dev661033.app997082.extra.STATE");
                intent.getIntExtra("com.mivorio.dev661033.app997082.extra.PLAYER_TYPE", 0);
                // PlaybackState.valueOf throws if the STATE extra is missing or not a constant
                // name.
                switch (AudioService.PlaybackState.valueOf(state)) {
                    // Preparing shows the pause button and the new title and resets the position
                    // to 0:00.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayButtons(true);
                        stopBlink();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;
                    // Stopped resets the progress and clears a real track title. The no_track
                    // placeholder is left in place.
                    case Stopped:
                        resetProgress();
                        updatePlayButtons(false);
                        stopBlink();
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    case Playing:
                        updatePlayerUi();
                        updatePlayButtons(true);
                        stopBlink();
                        break;
                    // Paused shows the play button and starts blinking the current time.
                    case Paused:
                        updatePlayButtons(false);
                        startBlink();
                        break;
                    default:
                        break;
                }
                // Every state change redraws the rows so their playing and paused marks follow the
                // service.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }
            if ("com.mivorio.dev661033.app997082.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.mivorio.dev661033.app997082.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormatter.format(position));
                }
                return;
            }
            // An empty text shows the no_track placeholder. A real title is blanked while the
            // service is stopped and a real title is already shown.
            if ("com.mivorio.dev661033.app997082.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = intent.getStringExtra("com.mivorio.dev661033.app997082.extra.NOW_PLAYING_TEXT");
                if (text != null && text.length() != 0) {
                    if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped
                            && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        text = "";
                    }
                } else {
                    text = getString(R.string.no_track);
                }
                setTrackTitle(text);
                return;
            }
            // The condition reduces to the action being ERROR. The message replaces the title only
            // when the extra is present.
            if (!"com.mivorio.dev661033.app997082.broadcast.TRACK_CHANGED".equals(action)
                    && "com.mivorio.dev661033.app997082.broadcast.ERROR".equals(action)) {
                String message = intent.getStringExtra("com.mivorio.dev661033.app997082.extra.ERROR_MESSAGE");
                if (message != null) {
                    setTrackTitle(message);
                }
            }
        }
    }

    /**
     * Brings the cache states of the playlist items in line with the cached files and the player state
     */
    final class PlaylistCacheTask extends AsyncTask<Void, Void, Boolean> {
        /**
         * doInBackground and onPostExecute dereference activity, so it must be assigned before
         * execute.
         */
        Audio554084 activity;

        @Override
        protected final void onPostExecute(Boolean changed) {
            // Rows are redrawn only when the task finished uncancelled and reported a change.
            if (!isCancelled() && changed && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected final Boolean doInBackground(Void... params) {
            Playlist playlist = activity.playlist;
            boolean changed = false;
            if (playlist != null && activity.cacheService != null) {
                boolean storageAvailable = CacheSettings.isCacheEnabled();
                boolean canDownload = CacheSettings.isAutoDownloadEnabled();
                // With a service bound, each row's cache state is reconciled with the cached file
                // and the player state. Without one, only the cached flags are.
                if (activity.audioService != null) {
                    boolean sameList = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    // The current item counts only when the service plays this list. Otherwise
                    // AudioItem.empty() stands in for it.
                    AudioItem current = sameList ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = activity.playlist.size();
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem != null) {
                            String uri = audioItem.uri;
                            boolean isCurrent = audioItem.matches(current);
                            if (activity.cacheService.containsItem(uri)) {
                                CacheItem cacheItem = activity.cacheService.getCacheItem(uri);
                                // A cached flag whose file is missing, or whose storage is
                                // unavailable, is cleared.
                                if (cacheItem.cached) {
                                    if (!(storageAvailable && activity.isCachedFileExists(cacheItem.fileName))) {
                                        activity.cacheService.setItemFlag(uri, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (storageAvailable && activity.isCachedFileExists(cacheItem.fileName)) {
                                        activity.cacheService.setItemFlag(uri, true);
                                    } else {
                                        activity.cacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                CacheItem.CacheState state = cacheItem.state;
                                // Queued remote, non-live items start downloading when
                                // auto-download is enabled.
                                if (canDownload && state == CacheItem.CacheState.QUEUED) {
                                    if (audioItem.isRemote() && !audioItem.type.isLiveStream()) {
                                        activity.cacheService.download(audioItem.uri);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) && (!sameList || !isCurrent)) {
                                    activity.cacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // The current row takes the service's state: STREAMING or PLAYING
                            // while playing, PAUSED while paused. Any other state leaves the row
                            // unchanged.
                            if (sameList && isCurrent) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.cacheService.setItemStatus(uri, CacheItem.CacheState.STREAMING);
                                    } else {
                                        activity.cacheService.setItemStatus(uri, CacheItem.CacheState.PLAYING);
                                    }
                                } else {
                                    if (!activity.audioService.isPaused()) {
                                        continue;
                                    }
                                    activity.cacheService.setItemStatus(uri, CacheItem.CacheState.PAUSED);
                                }
                                changed = true;
                            }
                        }
                    }
                } else {
                    // Without a service, only cached flags are fixed against the files on storage.
                    // Rows that already match are skipped with continue, so they do not count as
                    // changed.
                    int count = activity.playlist.size();
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem != null) {
                            String uri = audioItem.uri;
                            if (activity.cacheService.containsItem(uri)) {
                                CacheItem cacheItem = activity.cacheService.getCacheItem(uri);
                                if (cacheItem.cached) {
                                    if (storageAvailable && activity.isCachedFileExists(cacheItem.fileName)) {
                                        continue;
                                    }
                                    activity.cacheService.setItemFlag(uri, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (storageAvailable && activity.isCachedFileExists(cacheItem.fileName)) {
                                        activity.cacheService.setItemFlag(uri, true);
                                    } else {
                                        activity.cacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                }
                                changed = true;
                            }
                        }
                    }
                }
            }
            // The flag tells onPostExecute whether the rows need redrawing.
            return changed;
        }

        @Override
        protected final void onCancelled() {
        }
    }

}
