/*
 * Runs an Android playlist screen: it builds or loads a list of tracks, shows it in a
 * RecyclerView, and sends play, pause, seek, skip, shuffle and repeat requests to a bound
 * AudioService as start intents. onStart binds that service and registers local broadcast
 * receivers, and onStop undoes both. Between those calls, state flows back through the connection
 * callback and the receivers into the seek bar, times, title and buttons. Expandable playlists are
 * loaded, expanded and saved by Audio554125_PlaylistManager, which returns results through a
 * static current playlist plus a broadcast. Context menu actions set sounds, share, manage cached
 * downloads or show track info.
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
import android.content.res.Resources;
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
 * Acts as the adapter's click and context-menu listener and as the click listener for the control
 * buttons, so list taps, list context menus and button presses arrive in onItemClick,
 * onCreateItemContextMenu, onContextItemSelected and onClick.
 */
public class Audio554125 extends MivorioActivity
    implements View.OnClickListener, PlaylistAdapter.ContextMenuListener, PlaylistAdapter.ItemClickListener {

    /**
     * Ids for the managed dialogs. Showing DIALOG_TRACK_INFO_PROGRESS makes onPrepareDialog start
     * a metadata task. Its result reaches showTrackInfo, which removes the progress dialog and
     * shows DIALOG_TRACK_INFO.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_TRACK_INFO_PROGRESS = 3;

    private int toolbarColor;
    /**
     * Tint for the play, pause, previous and next buttons and for the title and time texts.
     * applyColors recomputes it, and this initial value stays when no toolbar theme attribute
     * resolves.
     */
    private int primaryColor = 0xdfffffff;
    /**
     * Tint for the shuffle and repeat buttons in their off state. applyColors first makes it equal
     * to primaryColor, then derives it from the toolbar theme's text color when that theme exists.
     */
    private int accentColor = 0xdfffffff;

    private AudioService audioService;
    /**
     * serviceBinding is raised before bindService, and serviceBound once the connection arrives.
     * onStart binds only when both are false, and onStop unbinds when either is true, so each bind
     * is matched by one unbind even if the activity stops before the service connects.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    private LocalBroadcastManager broadcastManager;
    /**
     * The three receivers are created and registered in onStart only while null, then unregistered
     * and nulled in onStop. This keeps each one registered at most once per start.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * Set from the cache service connection. Context actions call it directly when present and
     * fall back to start intents for AudioCacheService when it is null.
     */
    private AudioCacheService audioCacheService;
    private boolean cacheBound;
    private PlaylistLoadTask cacheClient;
    /**
     * Cancelled and cleared in onStop. Its background loop checks isCancelled before each track,
     * so cancellation ends the walk early.
     */
    private Audio554125.CacheUpdateTask syncTask;

    /**
     * Inflated by onCreateDialog for the info dialog, then looked up again by onPrepareDialog and
     * onSaveInstanceState. trackInfoScrollY is the offset restored into its scroll view.
     */
    private View trackInfoView;
    int trackInfoScrollY;

    /**
     * Texts the info dialog shows. showTrackInfo fills them, and they are saved in the instance
     * state so a recreated activity can rebuild the dialog. A null or empty value hides that
     * section.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Track whose info is being fetched. It is saved in the instance state, and a restored
     * non-null value can make onCreate request the playlist with a max age of zero.
     */
    AudioItem pendingItem;
    /**
     * Running fetch for pendingItem. onDestroy and a cancelled progress dialog cancel it, and
     * showTrackInfo clears it when a result arrives.
     */
    TrackInfoTask metadataTask;
    /**
     * URI compared by isNewHtml. A live stream whose URI equals it skips the network fetch and
     * gets the empty info. The value survives recreation through the saved state.
     */
    volatile String lastBadHtml;
    /**
     * True when the track resources need Audio554125_PlaylistManager. It decides whether onCreate
     * loads the playlist, whether onStop saves it, and whether onRestart reloads or expands it.
     */
    private boolean playlistExpandable;
    /**
     * Asks for track 0 to play once both the service and the playlist are available. onCreate
     * clears it, and onServiceConnected and updateAdapter consume it only after checking
     * pendingAutoPlayIndex.
     */
    private boolean autoPlayPending;
    private boolean retainedForConfigChange;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    private MenuItem refreshMenuItem;
    /**
     * startProgress sets progressStartPending when the refresh item does not exist yet, and
     * onCreateOptionsMenu starts the spinner once it does. needRefresh decides whether the refresh
     * item stays in the menu at all.
     */
    private boolean progressStartPending;
    private boolean needRefresh;
    /**
     * True while the info dialog is meant to be visible. It is saved with the state, checked by
     * onPrepareDialog, and cleared by the dialog's OK button or by cancelling.
     */
    boolean showingTrackInfo;

    private Playlist playlist;
    /**
     * Read from PodcastPreferences on each onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;

    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * -1 means not resolved yet. onCreate fills it with the app name resource, which is the
     * fallback text when sharing.
     */
    int defaultTitleRes = -1;

    /**
     * One toast is reused, so a new mode message replaces the text of the toast on screen instead
     * of queueing another.
     */
    private Toast toast = null;

    /**
     * These flags gate the context menu entries and their handlers. Ringtone, notification and
     * alarm start false; sharing starts true.
     */
    private boolean ringtoneEnabled = false;
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;
    private boolean shareEnabled = true;
    /**
     * Controls whether the options menu keeps the share action or removes it.
     */
    private boolean shareMenuEnabled = true;

    /**
     * Flipped on each blinker tick so the current time text alternates between visible and
     * invisible.
     */
    private boolean blinkState = false;

    /**
     * Created when the activity is constructed, so posted work runs on that thread. showTrackInfo
     * and onPrepareDialog post their UI work through it.
     */
    private final Handler mainHandler = new Handler();

    /**
     * Display rotation captured in onCreate. It is -1 until then, or when no display is found.
     */
    private int rotation = -1;

    /**
     * Action code (1 ringtone, 2 notification, 3 alarm) and track position. Both are kept across
     * the permission dialog, the system settings screen and the permission callback; -1 in either
     * means nothing is pending.
     */
    private int pendingPermRequest = -1;
    private int pendingPermLevel = -1;

    private static boolean debugFlag = true;
    private static MivorioActivity.AdConfig activityHelper = new MivorioActivity.AdConfig();

    /**
     * Track index from the launching intent's AutoPlayTrack extra, read only on a fresh creation.
     * onServiceConnected or updateAdapter uses it once and resets it to -1.
     */
    private int pendingAutoPlayIndex = -1;
    /**
     * Last text given to setTitleText. It is saved in the instance state and compared with the
     * no_track string to decide whether a title may be replaced.
     */
    private String statusText;

    /**
     * Connection to AudioService. Its connect callback syncs the UI and hands over or adopts the
     * playlist, and only after that carries out a pending autoplay.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {

        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            // serviceReference.get() may yield null here, and each use below checks audioService
            // first.
            audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
            serviceBound = true;

            // Repaints the seek bar, times, title and buttons from the newly available service
            // before the playlist is reconciled.
            refreshPlayerState();
            // A service paused on this playlist makes the current time blink, matching what the
            // Paused broadcast does.
            if (audioService != null && isPlaylistPlaying()
                    && audioService.getState() == AudioService.PlaybackState.Paused) {
                startBlink();
            }

            if (playlist != null && audioService != null) {
                Playlist audioPlaylist = audioService.getPlaylist();
                // An empty service receives this activity's playlist, with its resume position and
                // auto-resume reset.
                if (audioPlaylist == null || audioPlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.resumePosition = 0;
                    audioService.setAutoResume(false);
                }
                else if (playlist.isSamePlaylist(audioPlaylist)) {
                    // When the service already plays the same playlist, its instance replaces the
                    // local one so index and state changes are shared. The adapter is then pointed
                    // at that instance.
                    playlist = audioPlaylist;
                    audioService.resumePosition = 0;
                    audioService.setAutoResume(false);

                    PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(audioPlaylist);
                    }
                }

                // An explicit index from the intent takes precedence over autoPlayPending. Both
                // flags are cleared after one play, so a later reconnect does not replay.
                if (pendingAutoPlayIndex >= 0) {
                    playTrack(pendingAutoPlayIndex);
                    pendingAutoPlayIndex = -1;
                    autoPlayPending = false;
                }
                else if (autoPlayPending) {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }
            // Indicators are refreshed even without a playlist, using whatever getShuffleMode and
            // getRepeatMode return.
            updateIndicatorsFromModes();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared; audioService keeps its last reference until onDestroy.
            serviceBound = false;
        }
    };

    /**
     * Connection to AudioCacheService. On connect it selects audio_cache.dat as the current cache
     * and passes this screen's own cache file name to mergeCache.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
            cacheBound = true;

            audioCacheService.setCurrentCache("audio_cache.dat");
            audioCacheService.mergeCache("Audio554125_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // cacheClient is dropped together with the connection.
            cacheBound = false;
            cacheClient = null;
        }
    };

    /**
     * Each tick toggles the current time text between visible and invisible. stopBlink leaves it
     * visible.
     */
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            if (currentTimeView != null) {
                if (blinkState) {
                    currentTimeView.setVisibility(View.VISIBLE);
                }
                else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkState = !blinkState;
            }
        }
    });

    /**
     * Refreshes the seek bar and current time from the service, then re-posts itself every 1000 ms
     * while isPlaying is true. The loop therefore ends by itself when playback stops or the seek
     * bar is gone.
     */
    private Runnable progressUpdater = new Runnable() {
        public final void run() {
            if (audioService == null) {
                return;
            }

            if (seekBar != null) {
                int position = audioService.getPosition();
                // -1 stands for no known position. The bar receives that value and the text falls
                // back to 0:00.
                if (position != -1) {
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                }
                else {
                    seekBar.setProgress(position);
                    setCurrentTimeText("0:00");
                }

                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000L);
                }
            }
        }
    };

    @Override
    protected final boolean isAdEnabled() {
        // Delegates to the shared static AdConfig, passing the key "none".
        return activityHelper.isEnabled(this, "none");
    }

    /**
     * Returns whether this app may modify the system settings.
     * Before runtime permissions this is always true.
     *
     * @return true if the system settings can be written
     */
    private boolean canWriteSettings() {
        // The result chooses between going straight to the storage permission step and first
        // sending the user to the write-settings screen.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    @Override
    public final String[] getActivityClasses() {
        // Class names come from the activity_000_classes string array resource.
        Resources res = getResources();
        String[] classes = res.getStringArray(R.array.activity_000_classes);
        return classes;
    }

    @Override
    protected final String getActivityType() {
        return "Audio";
    }

    @Override
    protected final String getActivityTitle() {
        return getString(R.string.Audio554125_activity_title);
    }

    @Override
    protected final void setContentLayout() {
        // Its layout holds the music_controls stub that onCreate inflates.
        setContentView(R.layout.audio_main);
    }

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Local broadcast manager used for all three receivers, so they only hear broadcasts sent
        // inside this app's process.
        broadcastManager = LocalBroadcastManager.getInstance(this);

        setActivityTitle(R.string.Audio554125_activity_title);

        // The controls layout is inflated into the stub. NO_ID leaves the inflated root with the
        // id its own layout gives it.
        ViewStub controlsStub = (ViewStub)findViewById(R.id.music_controls);
        if (controlsStub != null) {
            controlsStub.setLayoutResource(R.layout.music_controls);
            controlsStub.setInflatedId(ViewStub.NO_ID);
            View controlsStubView = controlsStub.inflate();
            // A null inflation result hides the stub.
            if (controlsStubView == null) {
                controlsStub.setVisibility(View.GONE);
            }
        }

        // Buttons are looked up only when not cached, and they route clicks to onClick.
        // updatePlayButtons uses the same lazy lookup.
        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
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
        // Fixed size tells the list that adapter content changes do not alter its own size, which
        // saves relayouts.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Resolved once; any value other than -1 is kept.
        if (defaultTitleRes == -1) {
            defaultTitleRes = AppInfo.getAppNameResId(this);
        }

        boolean showTrackInfo = false;

        // Restores the dialog texts, flags and title written by onSaveInstanceState. A non-null
        // pendingItem marks a track info fetch that was under way.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
            showTrackInfo = (pendingItem != null);
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                // The saved title is shown again before any service state arrives.
                setTitleText(statusText);
            }
            progressStartPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent originatingIntent = getIntent();
        // Intent extras are read only on a fresh start, so recreation after rotation does not
        // replay the autoplay.
        if (originatingIntent != null && savedInstanceState == null) {
            pendingAutoPlayIndex = originatingIntent.getIntExtra("AutoPlayTrack", -1);
            originatingIntent.getBooleanExtra("fromNotification", false);
        }
        autoPlayPending = false;

        // When the manager is not already loading or expanding, the playlist is either requested
        // from it or built here from resources.
        if (!Audio554125_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio554125_track_types, R.array.Audio554125_track_files);
            if (playlistExpandable) {
                needRefresh = true;
                // A max age of 24 * 60 * 60 * 1000 = 86,400,000 ms is sent normally. 0 is sent
                // while a track info dialog is shown or pending.
                long maxAge = 0;
                if (!showingTrackInfo && !showTrackInfo) {
                    maxAge = 24 * 60 * 60 * 1000;
                }
                requestPlaylistLoad(maxAge);
            }
            else {
                // Non-expandable playlists are built synchronously from the four parallel resource
                // arrays in the asset folder, with the saved modes and the class name as id, and
                // then shown.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.folder = "Audio554125/playlist_51";
                Playlist.PlaylistBuilder resourceBuilder = builder.addTracks(this,
                        R.array.Audio554125_track_files,
                        R.array.Audio554125_track_titles, R.array.Audio554125_track_descriptions,
                        R.array.Audio554125_track_types);
                resourceBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
                resourceBuilder.shuffleMode = getShuffleMode();
                resourceBuilder.repeatMode = getRepeatMode();
                resourceBuilder.id = this.getClass().getName();
                playlist = resourceBuilder.build();
                updateAdapter();
            }
        }
        else {
            // While the manager is busy, the playlist stays null until its broadcast arrives.
            // Expandability is computed only on a fresh start, because a restored value already
            // came from the saved state. The refresh spinner is then started, or deferred until
            // the menu exists.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio554125_track_types, R.array.Audio554125_track_files);
                needRefresh = playlistExpandable;
            }
            if (Audio554125_PlaylistManager.isLoadingOrExpanding(this)) {
                startProgress();
            }
        }

        // Volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdHelper.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));

        // Records the current display rotation.
        Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            rotation = display.getRotation();
        }

        // 0xffffffff tells applyColors to derive the colors from the toolbar theme.
        applyColors(0xffffffff);
    }

    /**
     * Sets primaryColor and accentColor and tints the controls. The value 0xffffffff means use the
     * toolbar theme: its text color becomes a control color, and if no theme resolves,
     * primaryColor keeps its previous value. Any other value is used directly. accentColor is then
     * derived from the theme text color and primaryColor, or equals primaryColor when there is no
     * theme.
     */
    private void applyColors(int primary) {
        if (primary == 0xffffffff) {
            int toolbarThemeId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (toolbarThemeId != 0) {
                primaryColor = ThemeUtils.getControlColor(ThemeUtils.getTextColor(this, toolbarThemeId));
            }
        }
        else {
            primaryColor = primary;
        }
        accentColor = primaryColor;

        int toolbarThemeId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (toolbarThemeId != 0) {
            accentColor = ThemeUtils.getSecondaryColor(ThemeUtils.getTextColor(this, toolbarThemeId), primaryColor);
        }
        // Play, pause, previous, next and the title and time texts take primaryColor. Shuffle and
        // repeat take accentColor until an indicator update applies their mode color.
        ImageView playImage = (ImageView)findViewById(R.id.play);
        if (playImage != null) {
            playImage.setColorFilter(primaryColor, android.graphics.PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseImage = (ImageView)findViewById(R.id.pause);
        if (pauseImage != null) {
            pauseImage.setColorFilter(primaryColor, android.graphics.PorterDuff.Mode.SRC_IN);
        }

        TextView titleView = (TextView)findViewById(R.id.track_title);
        if (titleView != null) {
            titleView.setTextColor(primaryColor);
        }

        TextView timeText = (TextView)findViewById(R.id.time_current);
        if (timeText != null) {
            timeText.setTextColor(primaryColor);
        }

        ImageView prevImage = (ImageView)findViewById(R.id.prev);
        if (prevImage != null) {
            prevImage.setColorFilter(primaryColor, android.graphics.PorterDuff.Mode.SRC_IN);
        }
        ImageView nextImage = (ImageView)findViewById(R.id.next);
        if (nextImage != null) {
            nextImage.setColorFilter(primaryColor, android.graphics.PorterDuff.Mode.SRC_IN);
        }
        ImageView shuffleImage = (ImageView)findViewById(R.id.indicator_shuffle);
        if (shuffleImage != null) {
            shuffleImage.setColorFilter(accentColor, android.graphics.PorterDuff.Mode.SRC_IN);
        }
        ImageView repeatImage = (ImageView)findViewById(R.id.indicator_repeat);
        if (repeatImage != null) {
            repeatImage.setColorFilter(accentColor, android.graphics.PorterDuff.Mode.SRC_IN);
        }

        TextView totalTimeText = (TextView)findViewById(R.id.time_total);
        if (totalTimeText != null) {
            totalTimeText.setTextColor(primaryColor);
        }
    }

    /**
     * A toolbar color of 0xffffffff leaves the controls background unchanged. The text color
     * always goes to applyColors, where 0xffffffff again means derive from the theme.
     */
    @Override
    protected final void onToolbarColorsChanged(int toolbarColor, int textColor) {
        if (toolbarColor != 0xffffffff) {
            this.toolbarColor = toolbarColor;
            LinearLayout controlsLayout = (LinearLayout)findViewById(R.id.music_controls);
            if (controlsLayout != null) {
                controlsLayout.setBackgroundColor(this.toolbarColor);
            }
        }
        applyColors(textColor);
    }

    /**
     * Returns "audio_event", built by lowercasing the activity type and adding a suffix.
     */
    private static String eventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Binds the service with a START intent carrying player type 0, then registers the three local
     * receivers. refreshPlayerState then paints whatever audioService currently holds; while it is
     * still null, that gives the disabled no-track state.
     */
    public void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        if (!serviceBound && !serviceBinding) {
            // Raised before bindService, so a second onStart before the connection arrives does
            // not bind again.
            serviceBinding = true;
            Intent serviceStartIntent = new Intent("com.mivorio.dev661033.app997082.audio.action.START",
                null, this, AudioService.class);
            serviceStartIntent.putExtra("com.mivorio.dev661033.app997082.extra.PLAYER_TYPE", 0);
            bindService(serviceStartIntent, audioServiceConnection, BIND_AUTO_CREATE);
        }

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
            IntentFilter filter = new IntentFilter("com.mivorio.dev661033.app997082.Audio554125.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev661033.app997082.Audio554125.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev661033.app997082.Audio554125.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev661033.app997082.Audio554125.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev661033.app997082.Audio554125.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }

        refreshPlayerState();
    }

    /**
     * Applies only to expandable playlists. A manager status of EXPANDED starts a fresh expand,
     * and SAVED requests a load with a one-day max age of 86,400,000 ms. Other statuses do
     * nothing.
     */
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdHelper.refresh();
            PlaylistStatus status = Audio554125_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED) {
                requestPlaylistLoad(86400000L);
            }
        }
    }

    public void onResume() {
        super.onResume();
    }

    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Each pause stores the list scroll position, player state and current index.
     * retainedForConfigChange is reset here and set again by
     * onRetainCustomNonConfigurationInstance, which the platform calls later during a
     * configuration change.
     */
    public void onPause() {
        super.onPause();

        savePlaybackState();
        retainedForConfigChange = false;
    }

    @Override
    public final void reloadAds() {
        super.reloadAds();
        AdHelper.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }

    /**
     * Saves an expandable playlist unless the manager is expanding it, cancels the cache task,
     * unbinds the service and unregisters the receivers. Clearing trackTitleView and seekBar makes
     * the next refresh look them up again. The spinner and the blinking are stopped last.
     */
    public void onStop() {
        super.onStop();

        if (playlistExpandable) {
            if (!Audio554125_PlaylistManager.isExpanding(this)) {
                savePlaylist();
            }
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

        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver= null;
        }
        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        
        trackTitleView = null;
        seekBar = null;
        stopProgress();
        stopBlink();
    }

    public void onDestroy() {
        // Cancels a running metadata fetch, then drops the references to the pending item and the
        // service before the base class tears down.
        if (metadataTask != null) {
            metadataTask.cancel(true);
            metadataTask = null;
        }
        pendingItem = null;
        audioService = null;

        super.onDestroy();
    }

    /**
     * Marks that the instance is being kept across a configuration change; onPause resets the
     * flag.
     */
    public Object onRetainCustomNonConfigurationInstance() {
        retainedForConfigChange = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Writes the state that onCreate reads back. The scroll offset is read live from the dialog
     * only while it is showing. Otherwise the key is omitted, and onCreate's default of 0 applies.
     */
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View scrollViewView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollViewView != null) {
                trackInfoScrollY = scrollViewView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", progressStartPending);
        outState.putBoolean("NeedRefreshAction", needRefresh);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Asks Audio554125_PlaylistManager to expand the playlist from the four resource arrays and
     * save the result to Audio554125_playlist.json. A playlist built without adding tracks,
     * carrying folder, source, modes and id, is published through setCurrentPlaylist before the
     * service starts so the manager can read it. The result comes back as PLAYLIST_EXPANDED or
     * ERROR, and the spinner runs until then.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.mivorio.dev661033.app997082.Audio554125.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio554125_PlaylistManager.class);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.folder = "Audio554125/playlist_51";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.id = this.getClass().getName();
        Audio554125_PlaylistManager.setCurrentPlaylist(builder.build());
        intent.putExtra("com.mivorio.dev661033.app997082.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio554125_track_files);
        intent.putExtra("com.mivorio.dev661033.app997082.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio554125_track_titles);
        intent.putExtra("com.mivorio.dev661033.app997082.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio554125_track_descriptions);
        intent.putExtra("com.mivorio.dev661033.app997082.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio554125_track_types);
        intent.putExtra("com.mivorio.dev661033.app997082.PlaylistManager.extra.FILENAME", "Audio554125_playlist.json");
        intent.putExtra("com.mivorio.dev661033.app997082.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startProgress();
    }

    /**
     * Creates the adapter on first use, later only swaps its playlist, and then restores the saved
     * scroll position. A pending autoplay starts only when the service is stopped, or paused on a
     * different playlist. The pending flags are cleared in either case. Example: the service is
     * paused on this same playlist with pendingAutoPlayIndex 3; playback stays paused and the
     * index resets to -1.
     */
    private void updateAdapter() {
        if (recyclerView == null) {
            return;
        }

        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, this.playlist,
                    R.layout.audio_list_row_audio554125));
        }
        else {
            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(this.playlist);
            }
        }
        restoreListPosition();

        if (playlist != null && audioService != null) {
            if (pendingAutoPlayIndex >= 0) {
                Playlist audioPlaylist = audioService.getPlaylist();
                boolean isSamePlaylist = playlist.isSamePlaylist(audioPlaylist);
                if (audioService.isStopped() || (audioService.isPaused() && !isSamePlaylist)) {
                    playTrack(pendingAutoPlayIndex);
                }
                pendingAutoPlayIndex = -1;
                autoPlayPending = false;
            }
            else if (autoPlayPending) {
                Playlist audioPlaylist = audioService.getPlaylist();
                boolean isSamePlaylist = playlist.isSamePlaylist(audioPlaylist);
                if (audioService.isStopped() || (audioService.isPaused() && !isSamePlaylist)) {
                    playTrack(0);
                }
                autoPlayPending = false;
            }
        }
    }

    @Override
    public final void onItemClick(int index) {
        // Negative indexes, such as RecyclerView.NO_POSITION (-1), are ignored.
        if (index >= 0) {
            playTrack(index);
            eventName();
            getString(R.string.Audio554125_activity_title);
        }
    }

    /**
     * Moves the playlist to index. If the adapter has an item there and the service exists, it
     * hands the playlist to the service and sends a play intent with TRACK_INDEX. Without a
     * service, only the local index changes.
     */
    private void playTrack(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        AudioItem item = adapter != null ? (AudioItem)adapter.getItem(index) : null;
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.resumePosition = 0;
            audioService.setAutoResume(false);
            Intent serviceStartIntent = new Intent(audioService.getPlayAction(), null,
                    this, audioService.getClass());
            serviceStartIntent.putExtra("com.mivorio.dev661033.app997082.extra.TRACK_INDEX", index);
            startService(serviceStartIntent);

            // Clearing the cached title view makes refreshPlayerState replace the title with the
            // service's now playing text.
            trackTitleView = null;

            // If the service is not bound yet, the same play intent is used to bind it; otherwise
            // the UI refreshes now.
            if (!serviceBound) {
                serviceBinding = true;
                bindService(serviceStartIntent, audioServiceConnection, BIND_AUTO_CREATE);
            }
            else {
                refreshPlayerState();
            }
        }
    }

    /**
     * Named preferences holding REPEAT_MODE and PLAYLIST_MODE. The list position and player state
     * use the activity's getPreferences file instead.
     */
    private SharedPreferences getPrefs() {
        return this.getSharedPreferences(
                "com.mivorio.dev661033.app997082.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Applies the mode to the service and the local playlist, updates the indicator, and stores
     * the enum name under REPEAT_MODE with a synchronous commit. The message is shown only when
     * non-empty; a null message shows nothing.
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
     * Updates the local playlist, reshuffling it when switching to SHUFFLE, and then the service's
     * playlist. The service's copy is reshuffled only when there is no local playlist or
     * hasSameOrder reports a different order. When both are the same object, the first shuffle is
     * not repeated as long as hasSameOrder sees an identical order. The mode is stored under
     * PLAYLIST_MODE.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist audioPlaylist = audioService != null ? audioService.getPlaylist() : null;
        if (audioPlaylist != null) {
            audioPlaylist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE &&
                    (playlist != null ? !audioPlaylist.hasSameOrder(playlist) : true)) {
                audioPlaylist.shuffle();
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
     * savedRepeatMode falls back to OFF when nothing is stored, so the playlist, service and OFF
     * fallbacks below run only if it returns null. An unknown stored name makes valueOf throw
     * IllegalArgumentException.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode mode = savedRepeatMode();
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
     * Uses the same order of sources as getRepeatMode, with SEQUENTIAL as both the stored default
     * and the last fallback.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode mode = savedShuffleMode();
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
     * Reads back the enum name that setRepeatMode wrote.
     */
    private Playlist.RepeatMode savedRepeatMode() {
        Playlist.RepeatMode mode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            String modeName = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            mode = Playlist.RepeatMode.valueOf(modeName);
        }
        return mode;
    }

    private Playlist.ShuffleMode savedShuffleMode() {
        Playlist.ShuffleMode mode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            String modeName = prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
            mode = Playlist.ShuffleMode.valueOf(modeName);
        }
        return mode;
    }

    /**
     * Scrolls to the first fully visible row recorded by savePlaybackState, or to row 0 when
     * nothing was saved.
     */
    private void restoreListPosition() {
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    /**
     * Stores the first completely visible row, with NO_POSITION (-1) replaced by 0. When a
     * playlist exists, it also stores the player state name and current index. Nothing is written
     * without a layout manager.
     */
    private void savePlaybackState() {
        int listIndex = 0;
        if (layoutManager != null) {
            listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == RecyclerView.NO_POSITION) {
                listIndex = 0;
            }
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", listIndex);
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
     * Inflates the options menu. The share item is forced into the action bar with its icon. The
     * refresh item is kept only when needRefresh is set, and in that case a spinner deferred by
     * startProgress starts now that the item exists.
     */
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shareMenuEnabled) {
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

        if (needRefresh) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressStartPending) {
                startProgress();
            }
        }
        else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.createOptionsMenu(inflater, menu);
    }

    /**
     * Checks the shuffle and repeat submenu entries that match the current modes. Any shuffle mode
     * other than SEQUENTIAL checks the on entry, and an unlisted repeat mode falls to the off
     * entry.
     */
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null) {
            SubMenu shuffleSubMenu = shuffleItem.getSubMenu();
            if (shuffleSubMenu != null) {
                int itemId = getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ?
                        R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                MenuItem shuffleModeItem = shuffleSubMenu.findItem(itemId);
                if (shuffleModeItem != null) {
                    shuffleModeItem.setChecked(true);
                }
            }
        }
        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            SubMenu repeatSubMenu = repeatItem.getSubMenu();
            if (repeatSubMenu != null) {
                Playlist.RepeatMode mode = getRepeatMode();
                int itemId;
                switch (mode) {
                    case OFF:
                    default:
                        itemId = R.id.repeat_mode_off;
                        break;
                    case ALL_TRACKS:
                        itemId = R.id.repeat_mode_all;
                        break;
                    case ONE_TRACK:
                        itemId = R.id.repeat_mode_single;
                        break;
                }
                MenuItem modeItem = repeatSubMenu.findItem(itemId);
                if (modeItem != null) {
                    modeItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Handles stop, shuffle, repeat, refresh, go-to-current and share. The shuffle entries leave
     * handled false, so after the mode changes the item is still passed to the base class. The
     * repeat entries act, and count as handled, only when a playlist exists.
     */
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null,
                            this, audioService.getClass()));
                }
                handled = true;
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            // Refresh saves the scroll position and player state, then re-expands the playlist
            // from resources.
            case R.id.refresh:
                savePlaybackState();
                expandPlaylist();
                eventName();
                getString(R.string.Audio554125_activity_title);
                handled = true;
                break;
            case R.id.goto_current_track:
                // Scrolls to the current track, or shows a long toast when none is set (-1).
                if (playlist != null && playlist.getCurrentIndex() != -1) {
                    layoutManager.scrollToPosition(playlist.getCurrentIndex());
                } else {
                    Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                }
                handled = true;
                break;
            // Builds the share text. With a current service track it is listening_to(now playing
            // text), plus the URI for remote items. Otherwise the local current track goes through
            // describeTrack. Example: now playing "Song A" on a remote item gives the formatted
            // string, a space, then the item's URI.
            case R.id.share:
                String message = "";
                if (audioService != null && audioService.hasCurrentTrack()) {
                    String trackName = audioService.getNowPlayingText();
                    // The no_track placeholder is never shared as a title.
                    if (trackName != null && trackName.length() > 0 && !trackName.equals(getString(R.string.no_track))) {
                        message = getString(R.string.listening_to, trackName);
                    }
                    AudioItem current = audioService.getCurrentItem();
                    if (current != null && current.isRemote()) {
                        if (message.length() > 0) {
                            message += " ";
                        }
                        message = message + current.uri;
                    }
                }
                else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    AudioItem toShare = playlist.getCurrentItem();
                    message = describeTrack(toShare);
                }
                // An empty text falls back to listening_to with the app name from defaultTitleRes.
                if (message.length() == 0) {
                    message = getString(R.string.listening_to, AppInfo.getAppName(this, defaultTitleRes));
                }
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, message);
                startActivity(intent);
                handled = true;
                break;
            default:
                break;
        }
        if (handled) {
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * True when the service holds this playlist according to isSamePlaylist, whatever its playback
     * state. The receivers, seek handling and skip buttons are gated on it.
     */
    private boolean isPlaylistPlaying() {
        return audioService != null && playlist != null &&
                playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Builds the per-track context menu. The group id encodes the action and the item id the track
     * position, so onContextItemSelected can read both back. The info entry (group 6) appears only
     * for a non-null track, and the ringtone entry (group 1) also needs a phone.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem track = playlist.getItem(position);
            if (track != null) {
                menu.setHeaderTitle(track.title);
                menu.add(6, position, Menu.NONE, R.string.audio_context_menu_track_info);
            }
            else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneEnabled && hasPhone()) {
                menu.add(1, position, Menu.NONE, R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled) {
                menu.add(2, position, Menu.NONE, R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                menu.add(3, position, Menu.NONE, R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                menu.add(4, position, Menu.NONE, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Routes a context action by group id, using the item id as the track position. For the sound
     * actions, write-settings permission is obtained first and storage permission second. The
     * enable flags are checked again here.
     */
    public boolean onContextItemSelected(MenuItem item) {
        int trackIndex = item.getItemId();
        // An item id of NO_POSITION (-1) is not a track action and goes to the base class.
        if (trackIndex == RecyclerView.NO_POSITION) {
            return super.onContextItemSelected(item);
        }

        switch (item.getGroupId()) {
            case 1:
                if (ringtoneEnabled) {
                    if (canWriteSettings()) {
                        requestStoragePermission(1, trackIndex);
                    }
                    else {
                        requestSettingsPermission(1, trackIndex);
                    }
                }
                break;
            case 2:
                if (notificationEnabled) {
                    if (canWriteSettings()) {
                        requestStoragePermission(2, trackIndex);
                    }
                    else {
                        requestSettingsPermission(2, trackIndex);
                    }
                }
                break;
            case 3:
                if (alarmEnabled) {
                    if (canWriteSettings()) {
                        requestStoragePermission(3, trackIndex);
                    }
                    else {
                        requestSettingsPermission(3, trackIndex);
                    }
                }
                break;
            // Shares describeTrack's text for the chosen track, falling back to listening_to(app
            // name). A missing item or playlist shows a long error toast instead of sharing.
            case 4:
                if (shareEnabled) {
                    Intent intent = null;
                    if (playlist != null) {
                        AudioItem searchItem = playlist.getItem(trackIndex);
                        if (searchItem != null) {
                            String message = describeTrack(searchItem);
                            if (message.length() == 0) {
                                message = getString(R.string.listening_to, AppInfo.getAppName(this, defaultTitleRes));
                            }
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, message);
                        }
                        else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                    else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (intent != null) {
                        startActivity(intent);
                    }
                }
                break;
            // Downloads the track, then plays it. A PLAY intent for AudioService carries index,
            // player type 0, playlist id, manager action prefix and title. It is wrapped in a
            // PendingIntent, along with a PendingIntent that loads Audio554125_playlist.json. The
            // pair goes to the cache service directly when bound, or through a DOWNLOAD start
            // intent with AUTOPLAY true. Live streams and local items are skipped.
            case 11:
                if (playlist != null) {
                    AudioItem downloadItem = playlist.getItem(trackIndex);
                    if (downloadItem != null && downloadItem.isRemote() && !downloadItem.type.isLiveStream()) {
                        // Each PendingIntent gets its own IdGenerator request code. With flags 0,
                        // a request matching an existing PendingIntent would return that one with
                        // its old extras.
                        int playbackRequestCode = IdGenerator.next();

                        Playlist playlistCopy = playlist;
                        String savedTitle = downloadItem.title;

                        Intent startIntent = new Intent("com.mivorio.dev661033.app997082.audio.action.PLAY", null,
                                this, AudioService.class);
                        startIntent.putExtra("com.mivorio.dev661033.app997082.extra.TRACK_INDEX", trackIndex);
                        startIntent.putExtra("com.mivorio.dev661033.app997082.extra.PLAYER_TYPE", 0);
                        if (playlistCopy != null) {
                            startIntent.putExtra("com.mivorio.dev661033.app997082.extra.PLAYLIST_ID",
                                    playlistCopy.id);
                        }
                        startIntent.putExtra("com.mivorio.dev661033.app997082.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio554125_PlaylistManager.getActionPrefix());
                        // A null or empty title is left out of the intent.
                        if (savedTitle != null && !savedTitle.isEmpty()) {
                            startIntent.putExtra("com.mivorio.dev661033.app997082.extra.TITLE", savedTitle);
                        }
                        Intent expandPlaylistIntent =
                                Audio554125_PlaylistManager.createLoadIntent(this, "Audio554125_playlist.json");
                        PendingIntent expandPlaylistPending = PendingIntent.getService(this,
                                IdGenerator.next(), expandPlaylistIntent, 0);
                        startIntent.putExtra("com.mivorio.dev661033.app997082.extra.PLAYLIST_LOAD_INTENT",
                                expandPlaylistPending);

                        PendingIntent startPending = PendingIntent.getService(this,
                                playbackRequestCode, startIntent, 0);
                        if (startPending != null) {
                            if (audioCacheService != null) {
                                audioCacheService.startDownload(downloadItem.uri, false, true, startPending);
                            }
                            else {
                                Intent intent = new Intent("com.mivorio.dev661033.app997082.AudioCache.action.DOWNLOAD", null,
                                        getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev661033.app997082.extra.FROM_URI", downloadItem.uri);
                                intent.putExtra("com.mivorio.dev661033.app997082.extra.AUTOPLAY", true);
                                intent.putExtra("com.mivorio.dev661033.app997082.extra.AUTOPLAY_INTENT", startPending);
                                startService(intent);
                            }
                            eventName();
                            getString(R.string.Audio554125_activity_title);
                        }
                        else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            // Download only: the cache service is called directly when bound, otherwise a DOWNLOAD
            // start intent with AUTOPLAY false is sent. Only remote, non-live tracks qualify.
            case 12:
                if (playlist != null) {
                    AudioItem cacheItem = playlist.getItem(trackIndex);
                    if (cacheItem != null && cacheItem.isRemote() && !cacheItem.type.isLiveStream()) {
                        if (audioCacheService != null) {
                            audioCacheService.download(cacheItem.uri);
                        }
                        else {
                            Intent intent = new Intent("com.mivorio.dev661033.app997082.AudioCache.action.DOWNLOAD", null,
                                    getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev661033.app997082.extra.FROM_URI", cacheItem.uri);
                            intent.putExtra("com.mivorio.dev661033.app997082.extra.AUTOPLAY", false);
                            startService(intent);
                        }
                    }
                }
                break;
            // Cancelling a download needs the bound cache service; without it, nothing happens.
            case 13:
                if (playlist != null && audioCacheService != null) {
                    AudioItem cancelItem = playlist.getItem(trackIndex);
                    if (cancelItem != null) {
                        audioCacheService.cancelDownload(cancelItem.uri);
                    }
                }
                break;
            // Both groups play the chosen track.
            case 14:
                playTrack(trackIndex);
                eventName();
                getString(R.string.Audio554125_activity_title);
                break;
            case 15:
                playTrack(trackIndex);
                eventName();
                getString(R.string.Audio554125_activity_title);
                break;
            // Pause and stop act only when the service plays this playlist and the chosen row is
            // its current track. The resume position is reset first.
            case 16:
                boolean isEnabledPause = audioService != null && playlist != null &&
                        playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex);
                if (isEnabledPause) {
                    audioService.resumePosition = 0;
                    audioService.setAutoResume(false);
                    Intent pauseIntent = new Intent(audioService.getPauseAction(), null,
                            this, audioService.getClass());
                    startService(pauseIntent);
                }
                break;
            case 17:
                boolean isEnabledStop = audioService != null && playlist != null &&
                        playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex);
                if (isEnabledStop) {
                    audioService.resumePosition = 0;
                    audioService.setAutoResume(false);
                    Intent stopIntent = new Intent(audioService.getStopAction(), null,
                            this, audioService.getClass());
                    startService(stopIntent);
                }
                break;
            // Restarts a track's progress. For the current track of the playing playlist, the
            // service seeks to 0 and the cached progress resets. For any other track, only the
            // cache progress resets, which needs the bound cache service. The list is redrawn only
            // when something changed.
            case 18:
                boolean changed = false;
                if (audioService != null && playlist != null) {
                    boolean isEnabledReset = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex);
                    if (isEnabledReset) {
                        audioService.resumePosition = 0;
                        audioService.setAutoResume(false);
                        audioService.seekTo(0);
                        changed = true;
                        if (audioCacheService != null) {
                            audioCacheService.setItemProgress(playlist.getUri(trackIndex), 0);
                        }
                    }
                    else if (audioCacheService != null) {
                        audioCacheService.setItemProgress(playlist.getUri(trackIndex), 0);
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
            // Deletes the track's cached file, either directly or through a DELETE start intent
            // when the cache service is not bound.
            case 19:
                if (playlist != null) {
                    AudioItem deleteItem = playlist.getItem(trackIndex);
                    if (deleteItem != null) {
                        if (audioCacheService != null) {
                            audioCacheService.deleteCacheFile(deleteItem.uri);
                        }
                        else {
                            Intent intent = new Intent("com.mivorio.dev661033.app997082.AudioCache.action.DELETE", null,
                                    getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev661033.app997082.extra.FROM_URI", deleteItem.uri);
                            startService(intent);
                        }
                    }
                }
                break;
            // Track info: the item is remembered and the progress dialog is shown; that dialog's
            // onPrepareDialog starts the fetch.
            case 6:
                if (playlist != null) {
                    AudioItem trackInfoSelectedItem = playlist.getItem(trackIndex);
                    if (trackInfoSelectedItem != null) {
                        pendingItem = trackInfoSelectedItem;
                        showDialog(DIALOG_TRACK_INFO_PROGRESS);
                    }
                }
                break;
            default:
                return super.onContextItemSelected(item);
        }
        return true;
    }

    /**
     * Remembers the action and position. If storage write permission is already held, it acts at
     * once; otherwise it asks, first explaining in a confirm dialog when the platform recommends
     * that. The request code equals the action, so onRequestPermissionsResult can map 1, 2 and 3
     * back to ringtone, notification and alarm. Declining or cancelling clears the pending values.
     */
    private void requestStoragePermission(int action, int position) {
        pendingPermRequest = action;
        pendingPermLevel = position;

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
                PackageManager.PERMISSION_GRANTED) {
            // No permission, request it
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Audio554125.this,
                                        new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingPermRequest);
                                break;
                            default:
                                pendingPermRequest = -1;
                                pendingPermLevel = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    public final void onCancel(DialogInterface dialog) {
                        pendingPermRequest = -1;
                        pendingPermLevel = -1;
                    }
                });
            }
            else {
                // Request the permission
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        action);
            }
        }
        else {
            // Permission is already held, so the sound is set now and the pending request is
            // cleared.
            switch (action) {
                case 1:
                    setAsSound(position, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setAsSound(position, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setAsSound(position, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            pendingPermRequest = -1;
            pendingPermLevel = -1;
        }
    }

    /**
     * Both buttons share buttonHandler, which tells them apart by its which argument. Back or an
     * outside touch goes to cancelHandler.
     */
    private void showConfirmDialog(String message,
                                   DialogInterface.OnClickListener buttonHandler,
                                   DialogInterface.OnCancelListener cancelHandler) {
        (new AlertDialog.Builder(this))
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, buttonHandler)
                .setNegativeButton(android.R.string.cancel, buttonHandler)
                .setOnCancelListener(cancelHandler)
                .create()
                .show();
    }

    /**
     * Maps request codes 1 to 3 to the three sound types and uses pendingPermLevel as the track
     * position; a denial or an empty result does nothing. Other codes go to the base class. The
     * pending values are cleared for every code.
     */
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingPermLevel, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingPermLevel, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingPermLevel, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingPermRequest = -1;
        pendingPermLevel = -1;
    }

    /**
     * Remembers the action and position, then asks before opening the system write-settings screen
     * for this package. That screen's result arrives in onActivityResult with request code 50,
     * which continues with the storage step when writing was allowed.
     */
    private void requestSettingsPermission(final int action, final int position) {
        pendingPermRequest = action;
        pendingPermLevel = position;
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.mivorio.dev661033.app997082"));
                                startActivityForResult(intent, 50);
                                break;
                            default:
                                pendingPermRequest = -1;
                                pendingPermLevel = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    public final void onCancel(DialogInterface dialog) {
                        pendingPermRequest = -1;
                        pendingPermLevel = -1;
                    }
                });
    }

    /**
     * Accepts fetched info from any thread, because the dialog work is posted to mainHandler. The
     * task and pending item are cleared at once. Then, on the handler's thread, the progress
     * dialog is removed, title and statistics are built, artist, album and year are blanked, the
     * description is taken from the item, and the info dialog opens at scroll 0. Example: title
     * "Intro" with song title "Live set" gives "Intro", two line separators, then "Live set".
     */
    void showTrackInfo(final AudioItem item, final ShoutcastInfo info) {
        metadataTask = null;
        pendingItem = null;
        if (mainHandler != null) {
            mainHandler.post(new Runnable() {
                public final void run() {
                    removeDialog(DIALOG_TRACK_INFO_PROGRESS);
                    String title;
                    // The empty result is compared by identity with ShoutcastInfo.empty(). In that
                    // case, and for null, only the item's title is shown and the stream section
                    // stays blank.
                    if (info != null && info != ShoutcastInfo.empty()) {
                        String lineSeparator = System.getProperty("line.separator");
                        if (info.getSongTitle().length() > 0) {
                            title = item.title + lineSeparator + lineSeparator + info.getSongTitle();
                        }
                        else {
                            title = item.title;
                        }
                        // The statistics text is a status line (online for a non-zero status,
                        // offline for 0) followed by current and unique listeners, peak, maximum
                        // and bitrate, each on its own line.
                        String shoutcast = getString(info.status != 0 ?
                                R.string.metadata_status_online : R.string.metadata_status_offline) +
                                lineSeparator +
                                getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) +
                                lineSeparator +
                                getString(R.string.metadata_peak_listeners, info.peakListeners) +
                                lineSeparator +
                                getString(R.string.metadata_max_listeners, info.maxListeners) +
                                lineSeparator +
                                getString(R.string.metadata_bitrate, info.bitrate);
                        trackInfoTitle = title;
                        trackInfoShoutcast = shoutcast;
                    }
                    else {
                        title = item.title;
                        trackInfoTitle = title;
                        trackInfoShoutcast = "";
                    }
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    isNewHtml(item.uri);
                }
            });
        }
    }

    /**
     * True for a non-null URI that differs from lastBadHtml. A null URI gives false, which sends a
     * live stream down the empty-info path.
     */
    private boolean isNewHtml(String uri) {
        return (uri != null && !uri.equals(lastBadHtml));
    }

    /**
     * Creates the managed dialogs. The info dialog inflates trackInfoView for onPrepareDialog to
     * fill, and its OK button and cancel both clear showingTrackInfo. The progress dialog is
     * indeterminate. Cancelling it while a fetch runs cancels the fetch, clears the pending item
     * and removes the dialog, so it is built anew next time.
     */
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case DIALOG_TRACK_INFO:
                LayoutInflater inflater = LayoutInflater.from(this);
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            public final void onClick(DialogInterface dialog, int which) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            public final void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        }).create();
                break;
            case DIALOG_TRACK_INFO_PROGRESS:
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                String message = getString(R.string.getting_track_info);
                progressDialog.setMessage(message);
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    public final void onCancel(DialogInterface dialog) {
                        if (metadataTask != null) {
                            metadataTask.cancel(true);
                            metadataTask = null;
                            pendingItem = null;
                            removeDialog(DIALOG_TRACK_INFO_PROGRESS);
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
     * Runs on each showDialog. For the info dialog it fills each section and hides that section's
     * heading, divider and text when the value is empty. For the progress dialog it starts the
     * fetch for pendingItem.
     */
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        switch (id) {
            case DIALOG_TRACK_INFO:
                // Sections are filled only while the dialog should be showing; otherwise the views
                // keep their previous content.
                if (showingTrackInfo && trackInfoView != null) {
                    TextView tv = (TextView)trackInfoView.findViewById(R.id.title_text);
                    if (tv != null) {
                        if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                            tv.setText(trackInfoTitle);
                        }
                        else {
                            tv.setText(getString(R.string.track_has_no_title));
                        }
                    }
                    View artistHeadingView = trackInfoView.findViewById(R.id.artist_heading);
                    View artistLine = trackInfoView.findViewById(R.id.artist_line);
                    TextView artistView = (TextView)trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (artistHeadingView != null) {
                            artistHeadingView.setVisibility(View.VISIBLE);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility(View.VISIBLE);
                        }
                        if (artistView != null) {
                            artistView.setText(trackInfoArtist);
                            artistView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (artistHeadingView != null) {
                            artistHeadingView.setVisibility(View.GONE);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility(View.GONE);
                        }
                        if (artistView != null) {
                            artistView.setVisibility(View.GONE);
                        }
                    }
                    View albumHeadingView = trackInfoView.findViewById(R.id.album_heading);
                    View albumLine = trackInfoView.findViewById(R.id.album_line);
                    TextView albumView = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (albumHeadingView != null) {
                            albumHeadingView.setVisibility(View.VISIBLE);
                        }
                        if (albumLine != null) {
                            albumLine.setVisibility(View.VISIBLE);
                        }
                        if (albumView != null) {
                            albumView.setText(trackInfoAlbum);
                            albumView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (albumHeadingView != null) {
                            albumHeadingView.setVisibility(View.GONE);
                        }
                        if (albumLine != null) {
                            albumLine.setVisibility(View.GONE);
                        }
                        if (albumView != null) {
                            albumView.setVisibility(View.GONE);
                        }
                    }
                    View yearHeadingView = trackInfoView.findViewById(R.id.year_heading);
                    View yearLine = trackInfoView.findViewById(R.id.year_line);
                    TextView yearView = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (yearHeadingView != null) {
                            yearHeadingView.setVisibility(View.VISIBLE);
                        }
                        if (yearLine != null) {
                            yearLine.setVisibility(View.VISIBLE);
                        }
                        if (yearView != null) {
                            yearView.setText(trackInfoYear);
                            yearView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (yearHeadingView != null) {
                            yearHeadingView.setVisibility(View.GONE);
                        }
                        if (yearLine != null) {
                            yearLine.setVisibility(View.GONE);
                        }
                        if (yearView != null) {
                            yearView.setVisibility(View.GONE);
                        }
                    }
                    View shoutcastHeadingView = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView shoutcastView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (shoutcastHeadingView != null) {
                            shoutcastHeadingView.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastView != null) {
                            shoutcastView.setText(trackInfoShoutcast);
                            shoutcastView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (shoutcastHeadingView != null) {
                            shoutcastHeadingView.setVisibility(View.GONE);
                        }
                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.GONE);
                        }
                        if (shoutcastView != null) {
                            shoutcastView.setVisibility(View.GONE);
                        }
                    }
                    View descriptionHeadingView = trackInfoView.findViewById(R.id.description_heading);
                    View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                    TextView descriptionView = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (descriptionHeadingView != null) {
                            descriptionHeadingView.setVisibility(View.VISIBLE);
                        }
                        if (descriptionLine != null) {
                            descriptionLine.setVisibility(View.VISIBLE);
                        }
                        if (descriptionView != null) {
                            descriptionView.setText(trackInfoDescription);
                            descriptionView.setVisibility(View.VISIBLE);
                            final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                // The scroll is posted so it runs after the new description text
                                // has been laid out. ScrollView clamps scrollTo to the current
                                // content height.
                                scrollView.post(new Runnable() {
                                    public final void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (descriptionHeadingView != null) {
                            descriptionHeadingView.setVisibility(View.GONE);
                        }
                        if (descriptionLine != null) {
                            descriptionLine.setVisibility(View.GONE);
                        }
                        if (descriptionView != null) {
                            descriptionView.setVisibility(View.GONE);
                        }
                    }
                }
                break;
            case DIALOG_TRACK_INFO_PROGRESS:
                // A live stream fetches metadata from its URI unless the URI equals lastBadHtml,
                // in which case the empty info is shown at once. Assets are opened from the
                // playlist folder, or from Audio554125/playlist_51 when there is no playlist;
                // other items are read by a file task. A null pendingItem posts the error runnable
                // instead.
                if (pendingItem != null) {

                    final AudioItem item = pendingItem;
                    if (item.type.isLiveStream()) {
                        if (isNewHtml(item.uri)) {
                            pendingItem = item;
                            AudioDownloadListener listener = new AudioDownloadListener(this, item);
                            MetadataTask task = new MetadataTask(listener);
                            metadataTask = task;
                            task.execute(new String[]{item.uri});
                        }
                        else {
                            showTrackInfo(item, ShoutcastInfo.empty());
                        }
                    }
                    else {
                        pendingItem = item;
                        AudioInfoCallback listener = new AudioInfoCallback(this, item);
                        if (item.isAsset()) {
                            AssetInfoTask task = new AssetInfoTask(listener);
                            metadataTask = task;
                            try {
                                String filename = item.uri;
                                // Example: folder Audio554125/playlist_51 and uri track1.mp3 open
                                // the asset Audio554125/playlist_51/track1.mp3. An empty or null
                                // folder uses the uri alone.
                                String folderPath = playlist != null ? playlist.folder : "Audio554125/playlist_51";
                                if (folderPath != null && !"".equals(folderPath)) {
                                    filename = folderPath + "/" + filename;
                                }
                                AssetFileDescriptor afd = getAssets().openFd(filename);
                                task.execute(new AssetFileDescriptor[]{afd});
                            }
                            catch (IOException ex) {
                                // When the asset cannot be opened, the fetch state is cleared and
                                // AudioInfoRunnable for the item is posted in place of the task's
                                // callback.
                                ex.printStackTrace();
                                metadataTask = null;
                                pendingItem = null;
                                if (mainHandler != null) {
                                    mainHandler.post(new AudioInfoRunnable(this, item));
                                }
                            }

                        }
                        else {
                            FileInfoTask task = new FileInfoTask(listener);
                            metadataTask = task;
                            task.execute(new String[]{item.uri});
                        }
                    }
                }
                else {
                    if (mainHandler != null) {
                        mainHandler.post(new AudioErrorRunnable(this));
                    }
                }
                break;
            default:
                break;
        }
    }

    /**
     * Request code 50 is the write-settings screen opened by requestSettingsPermission. If writing
     * is now allowed and a request is pending, the storage step follows; otherwise the pending
     * values are dropped.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch(requestCode) {
            case 50:
                if (canWriteSettings()) {
                    if (pendingPermRequest != -1 && pendingPermLevel != -1) {
                        requestStoragePermission(pendingPermRequest, pendingPermLevel);
                    }
                }
                else {
                    pendingPermRequest = -1;
                    pendingPermLevel = -1;
                }
                break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    protected void onUserLeaveHint() {
    }

    /**
     * A missing TelephonyManager counts as having a phone; only PHONE_TYPE_NONE means no phone.
     */
    private boolean hasPhone() {
        TelephonyManager telephonyManager =
            (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        return (telephonyManager == null || (telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE));
    }

    /**
     * Checks, in order: external storage is mounted, a playlist exists, the position is valid, the
     * item is not a live stream, and for ringtones the device has a phone. The first failed check
     * shows a long toast. On success, SetRingtoneService receives the item, the playlist folder
     * and the type.
     */
    private void setAsSound(int position, int type) {
        if (isStorageMounted()) {
            AudioItem item = null;
            if (playlist != null) {
                if (playlist.isValidIndex(position)) {
                    item = playlist.getItem(position);
                }
                if (item != null) {
                    if (!item.type.isLiveStream()) {
                        if (hasPhone() || type != RingtoneManager.TYPE_RINGTONE) {
                            Intent intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra("com.mivorio.dev661033.app997082.SetRingtoneService.AUDIO_ITEM", item);
                            intent.putExtra("com.mivorio.dev661033.app997082.SetRingtoneService.AUDIO_FOLDER",
                                    playlist.folder);
                            intent.putExtra("com.mivorio.dev661033.app997082.SetRingtoneService.RINGTONE_TYPE", type);
                            startService(intent);
                        }
                        else {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                        }
                    }
                    else {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
                            typeName(type)), Toast.LENGTH_LONG).show();
                    }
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
        else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, typeName(type)),
                Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Only the three RingtoneManager types have names; any other value throws
     * IllegalArgumentException.
     */
    private String typeName(int ringtoneType) {
        switch(ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                return getString(R.string.ringtone);
            case RingtoneManager.TYPE_NOTIFICATION:
                return getString(R.string.notification_sound);
            case RingtoneManager.TYPE_ALARM:
                return getString(R.string.alarm_sound);
            default:
                throw new IllegalArgumentException("Invalid type: " + String.valueOf(ringtoneType));
        }
    }

    private static boolean isStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Builds the share text: the title, with any of artist, album and year in parentheses joined
     * by ", ", then a space and the URI for remote items. Without a title, the URI alone is used.
     * Example: title "Song", artist "Band", album "Live" on a local item gives "Song (Band,
     * Live)", which is then wrapped by listening_to. A null item, or no title and no URI, gives an
     * empty string.
     */
    private String describeTrack(AudioItem toShare) {
        String message = "";
        if (toShare != null) {
            String trackName = toShare.title;
            if (trackName != null && trackName.length() > 0) {
                String artist = toShare.artist;
                String album = toShare.album;
                String year = toShare.year;
                boolean hasArtist = (artist != null && artist.length() > 0);
                boolean hasAlbum = (album != null && album.length() > 0);
                boolean hasYear = (year != null && year.length() > 0);
                if (hasArtist || hasAlbum || hasYear) {
                    message = trackName + " (";
                    if (hasArtist) {
                        message = message + artist;
                        if (hasAlbum) {
                            message = message + ", " + album;
                        }
                        if (hasYear) {
                            message = message + ", " + year;
                        }
                    }
                    else if (hasAlbum) {
                        message = message + album;
                        if (hasYear) {
                            message = message + ", " + year;
                        }
                    }
                    else if (hasYear) {
                        message = message + year;
                    }
                    message = message + ")";
                }
                else {
                    message = trackName;
                }
                if (toShare.isRemote()) {
                    if (message.length() > 0) {
                        message += " ";
                    }
                    message = message + toShare.uri;
                }
            }
            else {
                final String uri = toShare.uri;
                if (uri != null && uri.length() > 0) {
                    message = toShare.uri;
                }
            }
        }
        // The listening_to format is applied only to a non-empty message.
        message = message.length() > 0 ? getString(R.string.listening_to, message) : message;
        return message;
    }

    /**
     * Dispatches the control buttons. Play hands the playlist to the service and plays its current
     * index, or 0 without a playlist; pause and stop send the matching service action. Previous
     * and next go through the service while it plays this playlist. Otherwise they only move the
     * local index and redraw the list, or show an error toast when there is no playlist.
     */
    public void onClick(View view) {
        if (view == null) {
            return;
        }
        int id = view.getId();
        if (id == R.id.play) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.resumePosition = 0;
                Intent serviceStartIntent = new Intent(audioService.getPlayAction(), null,
                        this, audioService.getClass());
                serviceStartIntent.putExtra("com.mivorio.dev661033.app997082.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                serviceStartIntent.putExtra("com.mivorio.dev661033.app997082.extra.PLAYER_TYPE", 0);
                startService(serviceStartIntent);
                eventName();
                getString(R.string.Audio554125_activity_title);
            }
        }
        else if (id == R.id.pause) {
            if (audioService != null) {
                Intent pauseIntent = new Intent(audioService.getPauseAction(), null,
                        this, audioService.getClass());
                startService(pauseIntent);
            }
        }
        else if (id == R.id.stop) {
            if (audioService != null) {
                Intent stopIntent = new Intent(audioService.getStopAction(), null,
                        this, audioService.getClass());
                startService(stopIntent);
            }
        }
        else if (id == R.id.prev) {
            if (isPlaylistPlaying()) {
                Intent prevIntent = new Intent(audioService.getPreviousAction(), null,
                        this, audioService.getClass());
                startService(prevIntent);
            }
            else if (playlist != null) {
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
        else if (id == R.id.next) {
            if (isPlaylistPlaying()) {
                Intent nextIntent = new Intent(audioService.getNextAction(), null,
                        this, audioService.getClass());
                startService(nextIntent);
            }
            else if (playlist != null) {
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
        else if (id == R.id.indicator_shuffle) {
            // Shuffle toggles between SEQUENTIAL and SHUFFLE and toasts the new state.
            if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            }
            else {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        }
        else if (id == R.id.indicator_repeat) {
            // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, toasting each step.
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
     * Expands the refresh item's action view as a spinner, or defers through progressStartPending
     * until onCreateOptionsMenu provides the item.
     */
    private void startProgress() {
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            progressStartPending = false;
        } else {
            progressStartPending = true;
        }
    }

    /**
     * Collapses the spinner if it is shown and drops any deferred start.
     */
    private void stopProgress() {
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        progressStartPending = false;
    }

    /**
     * Re-finds the seek bar and repaints the controls. When the service plays this playlist, the
     * bar is enabled, its maximum set to the duration, the times and title filled, the drag
     * listener attached, and the progress loop started while playing. Otherwise the bar is
     * disabled, the times reset to 0:00, the title becomes no_track, blinking stops and the list
     * is redrawn.
     */
    private void refreshPlayerState() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlaylistPlaying()) {
                seekBar.setEnabled(true);
                if (audioService.hasCurrentTrack()) {
                    seekBar.setMax(audioService.getDuration());

                    // The service's title replaces the current one only when the title view has
                    // not been looked up yet, no title was recorded, or the no_track placeholder
                    // is shown. This keeps a text set by a broadcast.
                    if (trackTitleView == null || statusText == null ||
                            statusText.equals(getString(R.string.no_track))) {
                        setTitleText(audioService.getNowPlayingText());
                    }

                    int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    }
                    else {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }

                    // A duration of -1 shows 0:00 as the total.
                    int duration = audioService.getDuration();
                    if (duration != -1) {
                        setTotalTimeText(TimeFormatter.format(duration));
                    }
                    else {
                        setTotalTimeText("0:00");
                    }

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
                else {
                    seekBar.setProgress(0);
                }
                // A new listener is set on each refresh, replacing the previous one.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    // Only user drags seek, and only while this playlist is in the service; the
                    // time text follows the drag either way.
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser && audioService != null) {
                            if (isPlaylistPlaying()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTimeText(TimeFormatter.format(progress));
                        }
                    }

                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });
                updatePlayButtons(audioService.isPlaying());
            }
            else {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayButtons(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTitleText(getString(R.string.no_track));
                stopBlink();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Asks the manager to load Audio554125_playlist.json, passing maxAge through as
     * MAX_AGE_MILLISECS. The outcome returns as PLAYLIST_LOADED, PLAYLIST_NOT_LOADED or ERROR.
     */
    private void requestPlaylistLoad(long maxAge) {
        Intent intent = new Intent("com.mivorio.dev661033.app997082.Audio554125.PlaylistManager.action.LOAD", null,
                this, Audio554125_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev661033.app997082.PlaylistManager.extra.FILENAME", "Audio554125_playlist.json");
        intent.putExtra("com.mivorio.dev661033.app997082.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    /**
     * The playlist is published through setCurrentPlaylist before the SAVE intent starts the
     * service, so the manager finds it when handling the request.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.mivorio.dev661033.app997082.Audio554125.PlaylistManager.action.SAVE", null,
                this, Audio554125_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev661033.app997082.PlaylistManager.extra.FILENAME", "Audio554125_playlist.json");
        Audio554125_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Pause shows and play hides only when playing is true and the service holds this playlist.
     * Otherwise play shows and pause hides.
     */
    private void updatePlayButtons(boolean playing) {
        boolean playlistIsPlaying = playing && isPlaylistPlaying();

        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            if (playlistIsPlaying) {
                playButton.setVisibility(View.GONE);
            }
            else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (playlistIsPlaying) {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * SHUFFLE tints the button with primaryColor. SEQUENTIAL, and any other mode, restore the
     * shuffle icon tinted with accentColor.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
        ImageButton imageButton = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (imageButton != null) {
            switch(mode) {
                case SEQUENTIAL:
                    imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    imageButton.setColorFilter(accentColor, android.graphics.PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    imageButton.setColorFilter(primaryColor, android.graphics.PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    imageButton.setColorFilter(accentColor, android.graphics.PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * OFF shows the repeat icon in accentColor, ONE_TRACK shows the repeat-one icon in
     * primaryColor, and ALL_TRACKS shows the repeat icon ending in primaryColor.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        ImageView imageView = (ImageView)findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            switch(mode) {
                case OFF:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(accentColor, android.graphics.PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    imageView.setColorFilter(primaryColor, android.graphics.PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                    imageView.setColorFilter(primaryColor, android.graphics.PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(accentColor, android.graphics.PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Ignores null or empty text. The toast is created once; after that only its text changes
     * before it is shown again.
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
     * Both time setters look up their view on first use and reuse it afterwards. A missing view
     * turns the call into a no-op.
     */
    private void setTotalTimeText(String total) {
        if (totalTimeView == null) {
            totalTimeView = (TextView)findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(total);
        }
    }

    private void setCurrentTimeText(String current) {
        if (currentTimeView == null) {
            currentTimeView = (TextView)findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(current);
        }
    }

    /**
     * statusText is updated even when no title view exists, so the saved state and later
     * comparisons see the latest title.
     */
    private void setTitleText(String title) {
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView = (TextView)findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    /**
     * Starting is a no-op without a blinker. Stopping needs the time view to have been found, and
     * it leaves that view visible.
     */
    private void startBlink() {
        if (blinker != null) {
            blinker.start();
        }
    }

    private void stopBlink() {
        if (blinker != null && currentTimeView != null) {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    // Checks that the cached file for the given path exists on disk
    private boolean isCached(String path) {
        // getItemPath maps the cache file name to a path. A null or empty name, or an unbound
        // cache service, counts as not cached.
        return audioCacheService != null && path != null && path.length() > 0
                && new File(audioCacheService.getItemPath(path)).exists();
    }

    /**
     * Applies AudioService broadcasts to the controls, ignoring each broadcast while the service
     * holds a different playlist or none. STATE_CHANGED sets buttons, blinking, bar and title for
     * the new state and redraws the list. POSITION_CHANGED moves the bar and time.
     * NOW_PLAYING_TEXT_CHANGED and ERROR set the title.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (!isPlaylistPlaying()) {
                return;
            }
            
            if ("com.mivorio.dev661033.app997082.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.mivorio.dev661033.app997082.extra.STATE");
                intent.getIntExtra("com.mivorio.dev661033.app997082.extra.PLAYER_TYPE", 0);
                switch (AudioService.PlaybackState.valueOf(state)) {
                case Playing:
                    refreshPlayerState();
                    updatePlayButtons(true);
                    stopBlink();
                    break;
                case Preparing:
                    if (audioService != null) {
                        setTitleText(audioService.getNowPlayingText());
                    }
                    updatePlayButtons(true);
                    stopBlink();
                    if (seekBar != null) {
                        seekBar.setProgress(0);
                    }
                    setCurrentTimeText("0:00");
                    break;
                // Paused keeps the position shown and makes the time blink.
                case Paused:
                    updatePlayButtons(false);
                    startBlink();
                    break;
                // Stopped resets the bar, re-finding it if onStop dropped it, and blanks the title
                // unless it already shows no_track.
                case Stopped:
                    if (seekBar == null) {
                        seekBar = (SeekBar) findViewById(R.id.seekbar);
                    }
                    if (seekBar != null) {
                        seekBar.setProgress(0);
                    }
                    setCurrentTimeText("0:00");
                    updatePlayButtons(false);
                    stopBlink();
                    if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        setTitleText("");
                    }
                    break;
                default:
                    break;
                }

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.mivorio.dev661033.app997082.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // A missing SEEK_POSITION extra moves the bar to 0.
                    int seekPosition = intent.getIntExtra("com.mivorio.dev661033.app997082.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    setCurrentTimeText(TimeFormatter.format(seekPosition));
                }
            }
            else if ("com.mivorio.dev661033.app997082.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String trackTitle = intent.getStringExtra("com.mivorio.dev661033.app997082.extra.NOW_PLAYING_TEXT");
                // An empty text shows no_track. A real text received while the service is stopped,
                // with a real title already shown, blanks the title instead.
                if (trackTitle == null || trackTitle.length() == 0) {
                    trackTitle = getString(R.string.no_track);
                }
                else if (audioService != null &&
                        audioService.getState() == AudioService.PlaybackState.Stopped &&
                        statusText != null && !statusText.equals(getString(R.string.no_track))) {
                    trackTitle = "";
                }
                setTitleText(trackTitle);
            }
            else if ("com.mivorio.dev661033.app997082.broadcast.TRACK_CHANGED".equals(action)) {
                // Do nothing
            }
            else if ("com.mivorio.dev661033.app997082.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("com.mivorio.dev661033.app997082.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTitleText(errorMessage);
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev661033.app997082.SetRingtoneService.RINGTONE_SET".equals(action)) {
                // No feedback is shown
            }
            else if ("com.mivorio.dev661033.app997082.SetRingtoneService.ERROR".equals(action)) {
                // No feedback is shown
            }
        }
    }

    /**
     * Receives the playlist manager's results. LOADED and EXPANDED replace the local playlist with
     * the manager's current one, keep the current shuffle and repeat modes, sync the service and
     * rebuild the list. LOADED also saves the playlist again and repaints the controls. NOT_LOADED
     * falls back to expanding from resources. An ERROR status stops the spinner only for
     * ERROR_EXPANDING.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev661033.app997082.Audio554125.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed against the previous playlist before it is replaced. It is true when
                // the service holds nothing or the same playlist, and in that case the service
                // receives the new one.
                boolean playlistWasPlaying = audioService != null &&
                        (audioService.getPlaylist() == null ||
                        audioService.getPlaylist().isSamePlaylist(playlist));
                // Modes are read before the swap, so the stored or current modes carry over to the
                // loaded playlist.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist loadedPlaylist = Audio554125_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    updateFromPlaylist(playlist);
                    updateAdapter();
                    updateIndicatorsFromModes();
                    // Writes the playlist back with the carried-over modes.
                    savePlaylist();

                    if (playlistWasPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.resumePosition = 0;
                    }

                    refreshPlayerState();
                    // Resumes blinking when the service is paused on the new playlist.
                    if (audioService != null && isPlaylistPlaying()
                            && audioService.getState() == AudioService.PlaybackState.Paused) {
                        startBlink();
                    }
                }
                stopProgress();
            }
            else if ("com.mivorio.dev661033.app997082.Audio554125.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
            }
            else if ("com.mivorio.dev661033.app997082.Audio554125.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean playlistWasPlaying = audioService != null &&
                        (audioService.getPlaylist() == null ||
                        audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                // No save follows here, since expandPlaylist, which sends the EXPAND request,
                // already sets SAVE_AFTER_EXPANDING.
                Playlist loadedPlaylist = Audio554125_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    updateFromPlaylist(playlist);
                    updateAdapter();
                    updateIndicatorsFromModes();
                    if (playlistWasPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.resumePosition = 0;
                    }
                }
                stopProgress();
            }
            else if ("com.mivorio.dev661033.app997082.Audio554125.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            }
            else if ("com.mivorio.dev661033.app997082.Audio554125.PlaylistManager.broadcast.ERROR".equals(action)) {
                String playlistStatus = intent.getStringExtra("com.mivorio.dev661033.app997082.PlaylistManager.extra.STATUS");
                if (playlistStatus != null) {
                    // valueOf throws IllegalArgumentException for an unknown status name.
                    PlaylistStatus status = PlaylistStatus.valueOf(playlistStatus);
                    switch (status) {
                        case ERROR_LOADING:
                            break;
                        case ERROR_EXPANDING:
                            stopProgress();
                            break;
                        case ERROR_SAVING:
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Its onReceive is empty, so any broadcast delivered to it has no effect.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Carries the service's position into a newly loaded playlist before giving it to the service.
     * Callers have already assigned it to playlist, so isEqualTo compares the service's playlist
     * with the new one. If the service holds a different playlist, nothing changes. Otherwise the
     * current track is found by the service's saved index when its item still matches, else by
     * item and then by URI, and the player state is copied. Example: a track moved from index 4 to
     * 6 gets index 6.
     */
    private void updateFromPlaylist(Playlist toPlaylist) {
        if (audioService != null && toPlaylist != null) {
            Playlist audioServicePlaylist = audioService.getPlaylist();
            if (audioServicePlaylist != null) {

                // Existing Playlist already in use, so try to continue with current track and state
                if (!audioServicePlaylist.isEqualTo(playlist)) {
                    if (audioServicePlaylist.isSamePlaylist(toPlaylist)) {
                        int matchingIndex = -1;

                        int savedPlaylistIndex = audioServicePlaylist.getCurrentIndex();
                        if (savedPlaylistIndex == -1 ||
                                !AudioItem.same(audioServicePlaylist.getItem(savedPlaylistIndex),
                                        audioService.getCurrentItem())) {
                            // Track not at the saved index, so look it up in the new list instead
                            AudioItem servicePlaylistItem = audioService.getCurrentItem();
                            if (servicePlaylistItem != null) {
                                matchingIndex = toPlaylist.indexOf(servicePlaylistItem);
                                if (matchingIndex == -1) {
                                    matchingIndex = toPlaylist.indexOf(servicePlaylistItem.uri);
                                }
                            }
                        }
                        else {
                            matchingIndex = savedPlaylistIndex;
                        }

                        if (toPlaylist.isValidIndex(matchingIndex)) {
                            toPlaylist.setCurrentIndex(matchingIndex);
                        }
                    }
                    else {
                        return;
                    }
                }
                // Reached for an equal playlist or after realigning the index; the new playlist
                // takes over the service's playback state.
                toPlaylist.playerState = audioService.getState();
            }
            // Also reached when the service had no playlist, so that service gets the new one.
            audioService.setPlaylist(toPlaylist);
            audioService.resumePosition = 0;
        }
    }

    /**
     * Repaints both indicators from the stored or current modes.
     */
    private void updateIndicatorsFromModes() {
        updateShuffleIndicator(getShuffleMode());
        updateRepeatIndicator(getRepeatMode());
    }

    /**
     * Background pass that reconciles the cache records of this playlist's tracks with the files
     * on disk and with the service's playback. It returns a Boolean changed so that onPostExecute
     * can redraw the list. It reads the activity through owner, which has to be set before
     * execute.
     */
    final class CacheUpdateTask extends AsyncTask {
        Audio554125 owner;

        protected final void onPostExecute(Object result) {
            Boolean changed = (Boolean)result;
            // Skipped when cancelled, so onStop's cancel also prevents the redraw.
            if (!isCancelled() && changed) {
                if (owner.recyclerView != null) {
                    RecyclerView.Adapter adapter = owner.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }

        protected final Object doInBackground(Object... params) {
            boolean changed = false;
            if (owner.playlist != null && owner.audioCacheService != null) {
                // With keepFiles false, every cached record counts as missing: cached flags are
                // cleared and DOWNLOADED records are reset to NONE.
                boolean keepFiles = CacheSettings.isCacheEnabled();
                boolean autoDownload = CacheSettings.isAutoDownloadEnabled();
                if (owner.audioService != null) {
                    boolean isCurrentPlaylist = owner.playlist.isSamePlaylist(owner.audioService.getPlaylist());
                    // Outside the service's playlist, the comparison target is AudioItem.empty(),
                    // and the current-track checks below also require isCurrentPlaylist.
                    final AudioItem current = isCurrentPlaylist ? owner.audioService.getCurrentItem() : AudioItem.empty();
                    final int count = owner.playlist.size();
                    for (int i = 0; i < count; i++) {
                        if (isCancelled()) {
                            return changed;
                        }
                        AudioItem item = owner.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            boolean isCurrentTrack = item.matches(current);
                            if (owner.audioCacheService.containsItem(uri)) {
                                CacheItem cacheItem = owner.audioCacheService.getCacheItem(uri);
                                if (cacheItem.cached) {
                                    // Check if file has been deleted
                                    boolean exists = keepFiles && owner.isCached(cacheItem.fileName);
                                    if (!exists) {
                                        owner.audioCacheService.setItemFlag(uri, false);
                                        changed = true;
                                    }
                                }
                                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    // Check if file has been deleted
                                    boolean exists = keepFiles && owner.isCached(cacheItem.fileName);
                                    if (exists) {
                                        owner.audioCacheService.setItemFlag(uri, true);
                                    } else {
                                        owner.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }

                                CacheItem.CacheState past = cacheItem.state;
                                // A QUEUED remote, non-live track is downloaded when auto download
                                // is on.
                                if (autoDownload && past == CacheItem.CacheState.QUEUED) {
                                    if (item.isRemote() && !item.type.isLiveStream()) {
                                        owner.audioCacheService.download(item.uri);
                                    }
                                } else if (past == CacheItem.CacheState.PLAYING ||
                                        past == CacheItem.CacheState.STREAMING) {
                                    if (!isCurrentPlaylist || !isCurrentTrack) {
                                        // Track is no longer current, but the cache still marks it as playing or streaming
                                        owner.audioCacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
                                        changed = true;
                                    }
                                }
                            }
                            // The service's current track in this playlist is marked STREAMING or
                            // PLAYING while playing, and PAUSED while paused. Each such mark
                            // counts as a change, so the list is redrawn.
                            if (isCurrentPlaylist && isCurrentTrack) {
                                if (owner.audioService.isPlaying()) {
                                    changed = true;
                                    if (owner.audioService.isStreaming()) {
                                        owner.audioCacheService.setItemStatus(uri, CacheItem.CacheState.STREAMING);
                                    }
                                    else {
                                        owner.audioCacheService.setItemStatus(uri, CacheItem.CacheState.PLAYING);
                                    }
                                }
                                else if (owner.audioService.isPaused()) {
                                    changed = true;
                                    owner.audioCacheService.setItemStatus(uri, CacheItem.CacheState.PAUSED);
                                }
                            }
                        }
                    }
                }
                else {
                    // No AudioService
                    int count = owner.playlist.size();
                    for (int i = 0; i < count; i++) {
                        if (isCancelled()) {
                            return changed;
                        }
                        AudioItem item = owner.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            if (owner.audioCacheService.containsItem(uri)) {
                                CacheItem cacheItem = owner.audioCacheService.getCacheItem(uri);
                                if (cacheItem.cached) {
                                    // Check if file has been deleted
                                    boolean exists = keepFiles && owner.isCached(cacheItem.fileName);
                                    if (!exists) {
                                        owner.audioCacheService.setItemFlag(uri, false);
                                        changed = true;
                                    }
                                }
                                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean exists = keepFiles && owner.isCached(cacheItem.fileName);
                                    if (exists) {
                                        owner.audioCacheService.setItemFlag(uri, true);
                                    } else {
                                        owner.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                            }
                        }
                    }
                }
            }
            else if (owner.playlist != null) {
                AudioCacheService audioCacheService = owner.audioCacheService;
            }
            return changed;
        }

        protected final void onCancelled() {
        }
    }
}
