/*
 * Shows a list of audio tracks with playback controls, drives playback through a bound
 * AudioService and reacts to its local broadcasts. The playlist is either built from resource
 * arrays in onCreate or, when Playlist.isExpandable says so, requested from
 * Audio554059_PlaylistManager. The manager's load, expand and save replies reach
 * PlaylistManagerReceiver, which adopts the manager's static current playlist. Binding and the
 * three receivers are set up in onStart and removed in onStop. Setting a track as a system sound
 * runs a permission chain that parks the choice in pendingRequestCode and pendingTrackIndex, and
 * track details are fetched behind managed dialogs 2 and 3.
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
 * Acts as the click listener for the control buttons and as the adapter's item-click and
 * context-menu listener, so taps on rows and on buttons all arrive in this class.
 */
public class Audio554059 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ContextMenuListener, PlaylistAdapter.ItemClickListener {
    private static boolean firstRun = true;
    /**
     * Static, so every instance of this activity shares one AdConfig; isAdEnabled queries it.
     */
    private static MivorioActivity.AdConfig mivorioHelper = new MivorioActivity.AdConfig();
    private int controlsColor;
    /**
     * Last text passed to setTrackTitle, kept even when the view is missing. It is saved under
     * StatusText and compared against the no_track string to decide whether a new now-playing text
     * may replace it.
     */
    private String statusText;
    /**
     * Set from the binder in onServiceConnected and cleared in onDestroy. It is null until the
     * first connection, so callers test it before use.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    private boolean cacheBound;
    /**
     * Set and cleared by cacheConnection. The context-menu download, cancel and delete actions
     * call it directly when it is present; otherwise download and delete fall back to starting
     * AudioCacheService by intent.
     */
    private AudioCacheService audioCacheService;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Cancelled and dropped in onStop; the task's loops check isCancelled, so the cancel ends them
     * between items.
     */
    private CacheSyncTask cacheTask;
    /**
     * Root view of track-info dialog 2. It is inflated once in onCreateDialog and reused by
     * onPrepareDialog and by onSaveInstanceState, which reads its scroll position.
     */
    private View trackInfoView;
    /**
     * Details shown by dialog 2. fillTrackInfo writes them, onSaveInstanceState and onCreate carry
     * them across recreation, and onPrepareDialog hides any section whose string is null or empty.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose details are being fetched; it is non-null during a fetch. onSaveInstanceState
     * stores it, so onCreate can see that a fetch was under way and request the playlist with a
     * zero max age.
     */
    AudioItem pendingItem;
    /**
     * Task fetching details for pendingItem; it is cancelled when progress dialog 3 is cancelled
     * or the activity is destroyed.
     */
    TrackInfoTask pendingInfoTask;
    /**
     * Uri of the last stream whose metadata fetch failed with code -1 or -3. It is written from
     * MetadataTask's error callback, hence volatile, and isNewStatus compares against it so that
     * stream is not fetched again.
     */
    volatile String lastBadHtml;
    /**
     * True when the track list goes through the playlist manager rather than being built directly.
     * It also decides whether onStop saves the list and whether onRestart reloads it.
     */
    private boolean playlistExpandable;
    /**
     * When true, track 0 starts once both the playlist and the service are present; autoPlayIndex
     * takes precedence over it.
     */
    private boolean startPlaybackPending;
    private boolean configChanging;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Refresh action, kept only when needRefresh is set; its expanded action view serves as the
     * busy indicator.
     */
    private MenuItem refreshMenuItem;
    /**
     * Records a startRefresh request made before the options menu existed; onCreateOptionsMenu
     * replays it.
     */
    private boolean progressStartPending;
    private boolean needRefresh;
    /**
     * True while dialog 2 is meant to be visible. OK or cancel clears it, and it is saved so
     * onPrepareDialog can refill the dialog after recreation.
     */
    boolean showingTrackInfo;
    /**
     * Playlist shown in the list. After onServiceConnected adopts the service's copy it is the
     * same object the service holds, so changes to its index or modes reach both.
     */
    private Playlist currentPlaylist;
    private PlaylistLoadTask pendingLoadTask;
    /**
     * These view references are looked up lazily. onStop nulls seekBar and trackTitleView, so the
     * next start finds them again.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * -1 means unset. onCreate fills it from AppInfo.getAppNameResId, and both share paths pass it
     * to AppInfo.getAppName for their fallback text.
     */
    int accentColor = -1;
    /**
     * Context-menu action (request code 1, 2 or 3) and row that wait on a permission or on the
     * system settings screen; -1 in both means nothing is pending. They survive the dialogs and
     * the round trip through onActivityResult.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * One Toast is reused, so a new message replaces the one showing instead of queueing behind
     * it.
     */
    private Toast toast = null;
    /**
     * Initial tint only; applyColorTheme computes the active and inactive colours from the toolbar
     * theme.
     */
    private int activeColor = -536870913;
    private int inactiveColor = -536870913;
    /**
     * bindingRequested is set as soon as bindService is called, before onServiceConnected sets
     * serviceBound, so onStart does not bind twice. onStop unbinds if either flag is set and
     * clears both.
     */
    private boolean serviceBound = false;
    private boolean bindingRequested = false;
    /**
     * These flags gate both the context-menu entries and their handlers. With these values,
     * onCreateItemContextMenu adds the share entry but not the ringtone, notification or alarm
     * entries.
     */
    private boolean ringtoneEnabled = false;
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;
    private boolean shareEnabled = true;
    /**
     * When false, onCreateOptionsMenu removes the share item.
     */
    private boolean shareMenuEnabled = true;
    /**
     * Next visibility the blinker applies to the current-time view: true shows it, false hides it.
     */
    private boolean blinkState = false;
    /**
     * Created on the main thread with the activity; the detail-task callbacks post their dialog
     * changes through it.
     */
    private final Handler handler = new Handler();
    private int rotation = -1;
    /**
     * Track index from the AutoPlayTrack extra of the launching intent, -1 for none.
     * onServiceConnected or updatePlaylistView consumes it, whichever first has both a playlist
     * and a service, and resets it to -1, so it plays at most once.
     */
    private int autoPlayIndex = -1;

    /**
     * Request codes 1 to 3 equal the context-menu group ids for ringtone, notification and alarm,
     * so onContextItemSelected passes the group id straight through as the request code.
     */
    private static final int REQUEST_PERMISSION_TO_SET_RINGTONE = 1;
    private static final int REQUEST_PERMISSION_TO_SET_NOTIFICATION_SOUND = 2;
    private static final int REQUEST_PERMISSION_TO_SET_ALARM_SOUND = 3;
    /**
     * Used for the return from the system write-settings screen, which onActivityResult checks.
     */
    private static final int REQUEST_PERMISSIONS_FOR_SETTINGS = 50;

    /**
     * Named preferences file holding the repeat and shuffle modes; the list position and playback
     * state go to getPreferences instead.
     */
    private static final String PREF_FILE_NAME = "com.mivorio.dev661033.app997082.AudioActivity";
    private static final String PREF_REPEAT_MODE = "REPEAT_MODE";
    private static final String PREF_PLAYLIST_MODE = "PLAYLIST_MODE";

    /**
     * Connection to AudioService. On connect it stores the service, refreshes the controls and
     * reconciles playlists: the service's non-empty copy of the same playlist is adopted, an empty
     * or absent one is replaced by ours, and a different non-empty one is left alone.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            // Assumes the service returns a ServiceBinder; any other binder type throws
            // ClassCastException at this cast.
            audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
            serviceBound = true;
            updatePlaybackUi();
            isDebugSeek();
            // A paused track on our playlist is signalled by a blinking current time. The blink is
            // started again here because onStop stopped it.
            if ((audioService != null) && isPlayingOurPlaylist() && (audioService.getState() == AudioService.PlaybackState.Paused)) {
                startBlinking();
            }

            if ((currentPlaylist != null) && (audioService != null)) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if ((servicePlaylist != null) && (servicePlaylist.size() != 0)) {
                    // Adopting the service's object keeps the track index and state the service
                    // advanced while this activity was away. Later shuffle and repeat changes then
                    // apply to one shared object.
                    if (currentPlaylist.isSamePlaylist(servicePlaylist)) {
                        currentPlaylist = servicePlaylist;
                        audioService.resumePosition = 0;
                        // isCacheEnabled returns false, so auto-resume is switched off here.
                        audioService.setAutoResume(isCacheEnabled());
                        isCacheEnabled();
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    audioService.setPlaylist(currentPlaylist);
                    audioService.resumePosition = 0;
                    audioService.setAutoResume(isCacheEnabled());
                }
                isCacheEnabled();
                // autoPlayIndex wins over startPlaybackPending. Both are cleared after use, so a
                // later reconnect does not restart playback.
                if (autoPlayIndex >= 0) {
                    playTrack(autoPlayIndex);
                    autoPlayIndex = -1;
                    startPlaybackPending = false;
                } else if (startPlaybackPending) {
                    playTrack(0);
                    startPlaybackPending = false;
                }
            }

            // The shuffle and repeat indicators are redrawn from the stored modes once the service
            // is known.
            updateModeIndicators();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            serviceBound = false;
        }
    };

    /**
     * Connection to AudioCacheService. On connect it selects audio_cache.dat as the current cache
     * before calling mergeCache with this activity's own cache file name; on disconnect it drops
     * the binding flag and the pending load task.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
            cacheBound = true;
            audioCacheService.setCurrentCache("audio_cache.dat");
            audioCacheService.mergeCache("Audio554059_cache.dat");
            isCacheEnabled();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            pendingLoadTask = null;
            isCacheEnabled();
        }
    };

    /**
     * Each tick flips the current-time view. Starting with blinkState false, tick one hides the
     * view and sets the flag true, and tick two shows it and sets it false. This repeats until
     * stopBlinking.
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
     * Copies the service position to the seek bar and time label, then reposts itself after 1000
     * ms while the service reports playing. The loop therefore ends by itself once playback pauses
     * or stops. A position of -1 shows as 0:00.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int pos = audioService.getPosition();
                    if (pos != -1) {
                        seekBar.setProgress(pos);
                        setCurrentTime(formatTime(pos));
                    } else {
                        seekBar.setProgress(pos);
                        setCurrentTime("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                    return;
                }
                isDebugSeek();
            }
        }
    };

    @Override
    protected final boolean isAdEnabled() {
        return mivorioHelper.isEnabled(this, "none");
    }

    @Override
    public final String[] getActivityClasses() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected final String getActivityTitle() {
        return getString(R.string.Audio554059_activity_title);
    }

    @Override
    protected final void setContentLayout() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Builds the UI and chooses how the playlist arrives. The controls are inflated and wired
     * first. Saved state is restored next, because the playlist decision reads startAfterRotate
     * and showingTrackInfo. Only then is the playlist built or requested.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setActivityTitle(R.string.Audio554059_activity_title);

        {
            // The control bar is inflated from a stub; if inflation yields nothing, the stub is
            // hidden.
            ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
            if (stub != null) {
                stub.setLayoutResource(R.layout.music_controls);
                // With View.NO_ID the inflated root keeps the id from its own layout. The
                // later lookup of R.id.music_controls as a LinearLayout relies on that.
                stub.setInflatedId(View.NO_ID);
                final View inflated = stub.inflate();
                if (inflated == null) {
                    stub.setVisibility(View.GONE);
                }
            }
        }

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

        // Each listener is attached only when the layout has that button, so a layout without some
        // of the controls still works.
        ImageButton prevSurfaceButton = (ImageButton) findViewById(R.id.prev);
        if (prevSurfaceButton != null) {
            prevSurfaceButton.setOnClickListener(this);
        }

        ImageButton nextSurfaceButton = (ImageButton) findViewById(R.id.next);
        if (nextSurfaceButton != null) {
            nextSurfaceButton.setOnClickListener(this);
        }

        ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            shuffleIndicator.setOnClickListener(this);
        }

        ImageButton repeatIndicator = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            repeatIndicator.setOnClickListener(this);
        }

        // The recycler is used without a null check, so the layout must contain R.id.recycler.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (accentColor == -1) {
            accentColor = AppInfo.getAppNameResId(this);
        }

        // Set when a detail fetch was running at recreation; it forces the zero max age chosen
        // below.
        boolean startAfterRotate = false;
        if (savedInstanceState != null) {
            // The keys read here must match those written in onSaveInstanceState, including the
            // LastBad7Html spelling.
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");

            pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null) {
                startAfterRotate = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // The saved title is shown at once, so the bar is not blank before the service
            // connects.
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            progressStartPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        final Intent startingIntent = getIntent();
        // Launch extras are read only on a fresh start, so a rotation does not auto-play the track
        // again.
        if (startingIntent != null && savedInstanceState == null) {
            autoPlayIndex = startingIntent.getIntExtra("AutoPlayTrack", -1);
            startingIntent.getBooleanExtra("fromNotification", false);
        }

        startPlaybackPending = false;
        // If the manager is not already loading or expanding, the code chooses now between the
        // manager path and a local build. Otherwise it waits for the manager's broadcast.
        if (!Audio554059_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio554059_track_types, R.array.Audio554059_track_files);

            if (playlistExpandable) {
                needRefresh = true;

                // A running detail fetch or an open details dialog means the activity was
                // recreated, and maxAge is 0. Otherwise it is 86400000 ms, which is 24 h.
                long maxAge = (startAfterRotate || showingTrackInfo) ? 0L : 86400000L;
                loadPlaylist(maxAge);

            } else {
                // A non-expandable list is built synchronously from the four resource arrays. Its
                // id is the class name, the same id expandPlaylist uses, so playlists from either
                // path carry one id.
                final Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.folder = "Audio554059/playlist_9";
                final Playlist.PlaylistBuilder trackBuilder = builder.addTracks(this, R.array.Audio554059_track_files, R.array.Audio554059_track_titles, R.array.Audio554059_track_descriptions, R.array.Audio554059_track_types);
                trackBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
                trackBuilder.shuffleMode = getShuffleMode();
                trackBuilder.repeatMode = getRepeatMode();
                trackBuilder.id = getClass().getName();

                currentPlaylist = trackBuilder.build();
                updatePlaylistView();
            }
        } else {
            // The manager is busy. On a fresh start the flags are derived here, since no bundle
            // supplied them; after recreation they came from the bundle. An expansion in progress
            // shows the busy indicator.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio554059_track_types, R.array.Audio554059_track_files);
                needRefresh = playlistExpandable;
            }
            if (Audio554059_PlaylistManager.isExpanding(this)) {
                startRefresh();
            }
        }

        // The hardware volume keys then adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdHelper.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            rotation = display.getRotation();
        }

        // -1 asks applyColorTheme to derive the tint from the toolbar theme.
        applyColorTheme(-1);
    }

    /**
     * Tints the controls. -1 means activeColor is derived from the toolbar theme's text colour;
     * any other value is used as given. inactiveColor starts equal to activeColor and becomes a
     * secondary colour when the theme exists. Buttons, title and times take activeColor. The
     * shuffle and repeat indicators take inactiveColor until their update methods recolour them
     * for the current mode.
     */
    private void applyColorTheme(int controlsColor) {
        if (controlsColor == -1) {
            int themeId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            // With no toolbar theme, activeColor keeps its previous value.
            if (themeId != 0) {
                activeColor = ThemeUtils.getControlColor(ThemeUtils.getTextColor(this, themeId));
            }
        } else {
            activeColor = controlsColor;
        }
        inactiveColor = activeColor;
        int themeId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (themeId != 0) {
            inactiveColor = ThemeUtils.getSecondaryColor(ThemeUtils.getTextColor(this, themeId), activeColor);
        }

        ImageView playImage = (ImageView) findViewById(R.id.play);
        if (playImage != null) {
            playImage.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pauseImage = (ImageView) findViewById(R.id.pause);
        if (pauseImage != null) {
            pauseImage.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        TextView titleTextView = (TextView) findViewById(R.id.track_title);
        if (titleTextView != null) {
            titleTextView.setTextColor(activeColor);
        }

        TextView timeTextView = (TextView) findViewById(R.id.time_current);
        if (timeTextView != null) {
            timeTextView.setTextColor(activeColor);
        }

        ImageView prevImage = (ImageView) findViewById(R.id.prev);
        if (prevImage != null) {
            prevImage.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView nextImage = (ImageView) findViewById(R.id.next);
        if (nextImage != null) {
            nextImage.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView shuffleImage = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleImage != null) {
            shuffleImage.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView repeatImage = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatImage != null) {
            repeatImage.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        TextView totalTimeTextView = (TextView) findViewById(R.id.time_total);
        if (totalTimeTextView != null) {
            totalTimeTextView.setTextColor(activeColor);
        }
    }

    /**
     * A controls colour of -1 leaves the bar background and the stored controlsColor untouched.
     * colorPrimary is passed on, so -1 there again means a theme-derived tint.
     */
    @Override
    protected final void onToolbarColorsChanged(int controlsColor, int colorPrimary) {
        if (controlsColor != -1) {
            this.controlsColor = controlsColor;
            LinearLayout musicControlsLayout = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControlsLayout != null) {
                musicControlsLayout.setBackgroundColor(this.controlsColor);
            }
        }

        applyColorTheme(colorPrimary);
    }

    /**
     * Yields audio_event: Audio lower-cased, followed by the _event suffix.
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Binds to AudioService, registers the three local receivers and paints the controls. Each
     * receiver is created only when its field is null, and onStop nulls the field after
     * unregistering, so a start/stop cycle does not register a receiver twice.
     */
    @Override
    public void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        if (!serviceBound && !bindingRequested) {
            bindingRequested = true;
            final Intent startIntent = new Intent("com.mivorio.dev661033.app997082.audio.action.START", null, this, AudioService.class);
            startIntent.putExtra("com.mivorio.dev661033.app997082.extra.PLAYER_TYPE", 0); // 0 = directly accessed player
            bindService(startIntent, playerConnection, BIND_AUTO_CREATE);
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
                localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }

        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev661033.app997082.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev661033.app997082.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }

        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev661033.app997082.Audio554059.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev661033.app997082.Audio554059.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev661033.app997082.Audio554059.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev661033.app997082.Audio554059.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev661033.app997082.Audio554059.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }

        // If no service reference is held yet this paints the idle state; onServiceConnected
        // paints again once the service arrives.
        updatePlaybackUi();
    }

    /**
     * On return from the stopped state, an expandable playlist is refreshed according to the
     * manager's status. EXPANDED triggers a new expansion and SAVED a load with a one-day max age;
     * any other status changes nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdHelper.refresh();

            final PlaylistStatus status = Audio554059_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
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
     * The list position and playlist state are committed to preferences on every pause.
     */
    @Override
    public void onPause() {
        super.onPause();

        savePlaybackState();

        configChanging = false;
    }

    @Override
    public final void reloadAds() {
        super.reloadAds();

        AdHelper.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Undoes onStart: it saves an expandable playlist, cancels the cache task, unbinds, stops
     * blinking, unregisters the receivers and collapses the busy indicator.
     */
    @Override
    public void onStop() {
        super.onStop();

        // No save is queued while the manager reports that it is already saving or expanding.
        if (playlistExpandable && !Audio554059_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // Unbinding when only bindingRequested is set covers a bind whose connection has not
        // arrived yet.
        if (serviceBound || bindingRequested) {
            unbindService(playerConnection);
            serviceBound = false;
            bindingRequested = false;
        }

        // onServiceConnected starts the blink again after the next bind if playback is still paused.
        stopBlinking();

        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (setRingtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        if (playlistManagerReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // Nulling these makes the next updatePlaybackUi and setTrackTitle look the views up again.
        // A null trackTitleView also lets updatePlaybackUi replace the title with the service's
        // now-playing text.
        trackTitleView = null;
        seekBar = null;

        // Besides collapsing the indicator, this clears progressStartPending, so the indicator is
        // not shown again when the menu is rebuilt.
        stopRefresh();
    }

    @Override
    public void onDestroy() {
        // A running detail task is cancelled before the activity goes, and the service reference
        // is dropped.
        if (pendingInfoTask != null) {
            pendingInfoTask.cancel(true);
            pendingInfoTask = null;
        }
        pendingItem = null;
        audioService = null;

        super.onDestroy();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        configChanging = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Writes the keys that onCreate restores. The details dialog's scroll offset is written only
     * while that dialog is showing.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // A non-null pendingItem tells the next onCreate that a detail fetch was interrupted.
        if (pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }

        outState.putString("LastBad7Html", lastBadHtml);

        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        if (showingTrackInfo && (trackInfoView != null)) {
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

        outState.putBoolean("StartProgressWhenActionReady", progressStartPending);
        outState.putBoolean("NeedRefreshAction", needRefresh);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Publishes a playlist with folder, modes and id but no tracks added as the manager's current
     * playlist. It then asks the manager to fill it from the resource arrays. PLAYLIST_EXPANDED
     * later hands the filled list to PlaylistManagerReceiver, and the busy indicator is shown
     * meanwhile.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.mivorio.dev661033.app997082.Audio554059.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio554059_PlaylistManager.class);

        final Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.folder = "Audio554059/playlist_9";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.id = getClass().getName();

        Audio554059_PlaylistManager.setCurrentPlaylist(builder.build());

        intent.putExtra("com.mivorio.dev661033.app997082.PlaylistManager.extra.FILES_RES_ID", R.array.Audio554059_track_files);
        intent.putExtra("com.mivorio.dev661033.app997082.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio554059_track_titles);
        intent.putExtra("com.mivorio.dev661033.app997082.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio554059_track_descriptions);
        intent.putExtra("com.mivorio.dev661033.app997082.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio554059_track_types);
        intent.putExtra("com.mivorio.dev661033.app997082.PlaylistManager.extra.FILENAME", "Audio554059_playlist.json");
        // The expansion is asked to save afterwards; the PLAYLIST_EXPANDED handler does not call
        // savePlaylist itself.
        intent.putExtra("com.mivorio.dev661033.app997082.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);
        startRefresh();
    }

    /**
     * Shows currentPlaylist in the list and may start playback. The adapter is created once and
     * later given each new playlist, and the saved scroll position is applied each time.
     */
    private void updatePlaylistView() {
        if (recyclerView == null) {
            return;
        }

        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, currentPlaylist, R.layout.audio_list_row_audio554059));
        } else {
            PlaylistAdapter currentAdapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (currentAdapter != null) {
                currentAdapter.setPlaylist(currentPlaylist);
            }
        }

        restoreListPosition();

        // Auto-play starts only if the service is stopped, or paused on another playlist, so a
        // playing service or a pause on this same playlist is not interrupted. The request is
        // consumed either way. For example, with autoPlayIndex 2 and the service paused on this
        // playlist, nothing plays and autoPlayIndex becomes -1.
        if ((currentPlaylist != null) && (audioService != null)) {
            if (autoPlayIndex >= 0) {
                boolean playlistsMatch = currentPlaylist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() ||
                        ((audioService.isPaused()) && !playlistsMatch)) {
                    playTrack(autoPlayIndex);
                }
                autoPlayIndex = -1;
                startPlaybackPending = false;
            } else if (startPlaybackPending) {
                boolean playlistsMatch = currentPlaylist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() ||
                        ((audioService.isPaused()) && !playlistsMatch)) {
                    playTrack(0);
                }
                startPlaybackPending = false;
            }
        }
    }

    /**
     * Called when the user taps an item in the list.
     * @param position the position of the item that was tapped or clicked.
     */
    @Override
    public final void onItemClick(int position) {
        // Negative positions, such as RecyclerView.NO_POSITION (-1), are ignored.
        if (position < 0) {
            return;
        }

        playTrack(position);
        getEventName();
        getString(R.string.Audio554059_activity_title);
    }

    /**
     * Starts the track at position through the service. The playlist index moves first, but the
     * item is read from the adapter. Without an adapter, an item or a service nothing is sent, yet
     * the index has already changed.
     */
    private void playTrack(final int position) {
        if (currentPlaylist != null) {
            currentPlaylist.setCurrentIndex(position);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem audioItem = (adapter != null) ? adapter.getItem(position) : null;

        if ((audioItem != null) && (audioService != null)) {
            // The service receives our playlist with resume position 0 and auto-resume off before
            // the play intent goes out.
            audioService.setPlaylist(currentPlaylist);
            audioService.resumePosition = 0;
            audioService.setAutoResume(false);

            final Intent startIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            startIntent.putExtra("com.mivorio.dev661033.app997082.extra.TRACK_INDEX", position);
            startService(startIntent);
            // Nulling the cached title view lets the next updatePlaybackUi take the service's
            // now-playing text as the title.
            trackTitleView = null;

            // If the service is not bound, the same intent also binds it and onServiceConnected
            // repaints; otherwise the controls repaint now.
            if (!serviceBound) {
                bindingRequested = true;
                bindService(startIntent, playerConnection, BIND_AUTO_CREATE);
            } else {
                updatePlaybackUi();
            }
        }
    }

    private SharedPreferences getPrefs() {
        return getSharedPreferences(PREF_FILE_NAME, MODE_PRIVATE);
    }

    /**
     * Applies the mode to the service, the playlist and the indicator, then stores its name with
     * commit, which writes synchronously. info is shown as a toast only when it is non-empty; the
     * menu path passes null.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String info) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }

        if (currentPlaylist != null) {
            currentPlaylist.repeatMode = mode;
        }

        updateRepeatIndicator(mode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(PREF_REPEAT_MODE, mode.name());
                editor.commit();
            }
        }

        if ((info != null) && (info.length() > 0)) {
            showToast(info);
        }
    }

    /**
     * Our playlist is reshuffled whenever SHUFFLE is chosen. The service's playlist gets the new
     * mode and is shuffled only if its order differs from ours. So when onServiceConnected has
     * made both the same object, it is not shuffled a second time. Choosing SEQUENTIAL only sets
     * the mode and reorders nothing.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String info) {
        if (currentPlaylist != null) {
            currentPlaylist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                currentPlaylist.shuffle();
            }
        }
        if (audioService != null) {
            Playlist svcPlaylist = audioService.getPlaylist();
            boolean needToShuffle = false;
            if (svcPlaylist != null) {
                svcPlaylist.shuffleMode = mode;
                if (mode == Playlist.ShuffleMode.SHUFFLE) {
                    if (currentPlaylist != null) {
                        needToShuffle = !svcPlaylist.hasSameOrder(currentPlaylist);
                    } else {
                        needToShuffle = true;
                    }
                }
                if (needToShuffle) {
                    svcPlaylist.shuffle();
                }
            }
        }

        updateShuffleIndicator(mode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(PREF_PLAYLIST_MODE, mode.name());
                editor.commit();
            }
        }

        if ((info != null) && (info.length() > 0)) {
            showToast(info);
        }
    }

    /**
     * The stored name defaults to OFF, so loadRepeatPref yields a mode whenever getPrefs returns
     * preferences. The playlist, service and OFF fallbacks apply only if it returns null.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = loadRepeatPref();

        if (repeatMode == null) {
            if (currentPlaylist != null) {
                repeatMode = currentPlaylist.repeatMode;
            } else if (audioService != null) {
                repeatMode = audioService.getRepeatMode();
            } else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }
        return repeatMode;
    }

    /**
     * Same order as getRepeatMode, with SEQUENTIAL as both the stored default and the last
     * fallback.
     */
    private Playlist.ShuffleMode getShuffleMode() {

        Playlist.ShuffleMode playlistMode = loadShufflePref();

        if (playlistMode == null) {
            if (currentPlaylist != null) {
                playlistMode = currentPlaylist.shuffleMode;
            } else if (audioService != null) {
                playlistMode = audioService.getShuffleMode();
            } else {
                playlistMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return playlistMode;
    }

    /**
     * With nothing stored this yields OFF. Enum.valueOf throws IllegalArgumentException for a
     * stored name that matches no RepeatMode constant.
     */
    private Playlist.RepeatMode loadRepeatPref() {
        Playlist.RepeatMode result = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            String mode = prefs.getString(PREF_REPEAT_MODE, Playlist.RepeatMode.OFF.name());
            result = Playlist.RepeatMode.valueOf(mode);
        }
        return result;
    }

    /**
     * With nothing stored this yields SEQUENTIAL; an unknown stored name makes valueOf throw
     * IllegalArgumentException.
     */
    private Playlist.ShuffleMode loadShufflePref() {
        Playlist.ShuffleMode result = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            String mode = prefs.getString(PREF_PLAYLIST_MODE, Playlist.ShuffleMode.SEQUENTIAL.name());
            result = Playlist.ShuffleMode.valueOf(mode);
        }
        return result;
    }

    /**
     * Reads the row index that savePlaybackState stored in this activity's own getPreferences
     * file, 0 if none, and scrolls there.
     */
    private void restoreListPosition() {
        SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
        if (preferences != null) {
            int pos = preferences.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(pos);
            }
        }
    }

    /**
     * findFirstCompletelyVisibleItemPosition returns -1 when no row is fully visible, for example
     * on an empty list, and that is stored as 0. The player state and current track are added only
     * when a playlist exists.
     */
    private void savePlaybackState() {
        if (layoutManager != null) {
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == -1) {
                index = 0;
            }

            SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", index);
                    if (currentPlaylist != null) {
                        editor.putString("playerState", currentPlaylist.playerState.name());
                        editor.putInt("currentTrack", currentPlaylist.getCurrentIndex());
                    }

                    editor.commit();
                }
            }
        }
    }

    /**
     * Share is shown as an action when there is room. The refresh item stays only when needRefresh
     * is set, and its reference lets startRefresh expand it. A request recorded earlier in
     * progressStartPending is replayed now.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shareMenuEnabled) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);

                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        if (needRefresh) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressStartPending) {
                startRefresh();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.createOptionsMenu(inflater, menu);
    }

    /**
     * Ticks the radio item that matches the current modes. For example, ONE_TRACK checks
     * repeat_mode_single, and any mode other than ONE_TRACK or ALL_TRACKS leaves repeat_mode_off.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null) {
            SubMenu shuffleMenu = shuffleItem.getSubMenu();
            if (shuffleMenu != null) {
                MenuItem modeMenuItem = shuffleMenu.findItem((getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
                        ? R.id.shuffle_mode_off
                        : R.id.shuffle_mode_on);
                if (modeMenuItem != null) {
                    modeMenuItem.setChecked(true);
                }
            }
        }

        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            SubMenu repeatMenu = repeatItem.getSubMenu();
            if (repeatMenu != null) {

                Playlist.RepeatMode mode = getRepeatMode();
                int menuItemResId = R.id.repeat_mode_off;
                switch (mode) {
                    case ONE_TRACK: menuItemResId = R.id.repeat_mode_single; break;
                    case ALL_TRACKS: menuItemResId = R.id.repeat_mode_all; break;
                    default: break;
                }

                MenuItem modeMenuItem = repeatMenu.findItem(menuItemResId);
                if (modeMenuItem != null) {
                    modeMenuItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Handles menu actions; when handled is false the item is passed to the base class as well.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = true;
        int id = item.getItemId();

        switch (id) {
            case R.id.goto_current_track:
                // -1 means there is no current track, and a toast says so instead of scrolling.
                if (currentPlaylist != null && currentPlaylist.getCurrentIndex() != -1) {
                    layoutManager.scrollToPosition(currentPlaylist.getCurrentIndex());
                } else {
                    Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                }
                break;

            case R.id.refresh:
                // The list position is saved before the rebuild, so updatePlaylistView can restore
                // it when the expansion arrives.
                savePlaybackState();
                expandPlaylist();
                getEventName();
                getString(R.string.Audio554059_activity_title);
                break;

            case R.id.repeat_mode_all:
                if (currentPlaylist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                } else {
                    handled = false;
                }
                break;

            case R.id.repeat_mode_off:
                if (currentPlaylist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                } else {
                    handled = false;
                }
                break;

            case R.id.repeat_mode_single:
                if (currentPlaylist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                } else {
                    handled = false;
                }
                break;

            // When the service has a track, the share text is built from it: its now-playing text
            // goes through listening_to unless it is empty or no_track, and a remote item adds a
            // space and its uri. Otherwise describeTrack of the playlist's current item is used.
            // If both are empty, the app name goes through listening_to. Example: now-playing X on
            // remote uri u gives listening_to(X), a space, then u.
            case R.id.share: {
                String fullText = "";
                if ((audioService != null) && audioService.hasCurrentTrack()) {
                    String nowPlayingTitle = audioService.getNowPlayingText();
                    if ((nowPlayingTitle != null) && (nowPlayingTitle.length() > 0) &&
                            !nowPlayingTitle.equals(getString(R.string.no_track))) {
                        fullText = getString(R.string.listening_to, nowPlayingTitle);
                    }
                    AudioItem audioItem = audioService.getCurrentItem();
                    if ((audioItem != null) && audioItem.isRemote()) {
                        if (fullText.length() > 0) {
                            fullText += " ";
                        }
                        fullText += audioItem.uri;
                    }
                } else if ((currentPlaylist != null) && (currentPlaylist.getCurrentIndex() != -1)) { // Not starting playback or playing
                    fullText = describeTrack(currentPlaylist.getCurrentItem());
                }
                if (fullText.length() == 0) {
                    fullText = getString(R.string.listening_to, AppInfo.getAppName(this, accentColor));
                }
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, fullText);
                startActivity(intent);
            }
            break;

            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;

            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;

            // Stop is sent to the service as an intent; before the service connects nothing
            // happens.
            case R.id.stop:
                if (audioService != null) {
                    final Intent startIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(startIntent);
                }
                break;

            default:
                handled = false;
        }

        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * True only when the service holds a playlist that isSamePlaylist accepts as ours. The
     * receivers, seeking and prev/next use it to ignore playback of other playlists.
     */
    private boolean isPlayingOurPlaylist() {
        return ((audioService != null) && (currentPlaylist != null) && currentPlaylist.isSamePlaylist(audioService.getPlaylist()));
    }

    /**
     * Each menu item's id is the row position, so onContextItemSelected can recover the row. The
     * group id picks the action: 6 details, 1 ringtone, 2 notification, 3 alarm, 4 share. The
     * ringtone entry also requires a phone radio.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position) {
        if ((currentPlaylist != null) && currentPlaylist.isValidIndex(position)) {
            AudioItem audioItem = currentPlaylist.getItem(position);
            if (audioItem != null) {
                menu.setHeaderTitle(audioItem.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneEnabled && isPhoneDevice()) {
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
     * Dispatches on the group id set by onCreateItemContextMenu, with the row position as item id.
     * Handled groups return true even when a guard skipped the action.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        final int position = item.getItemId();
        // An item id of -1 carries no row, so the item goes to the base class.
        if (position == -1) {
            return super.onContextItemSelected(item);
        }

        switch (item.getGroupId()) {
            // Groups 1 to 3 double as request codes. If WRITE_SETTINGS is already allowed, the
            // storage permission is requested next. Otherwise the user is first sent to the system
            // settings screen, and onActivityResult resumes the chain.
            case 1:
                if (ringtoneEnabled) {
                    if (canWriteSettings()) {
                        requestWriteAndSetAs(1, position);
                    } else {
                        requestSettingsAndSetAs(1, position);
                    }
                }
                break;

            case 2:
                if (notificationEnabled) {
                    if (canWriteSettings()) {
                        requestWriteAndSetAs(2, position);
                    } else {
                        requestSettingsAndSetAs(2, position);
                    }
                }
                break;

            case 3:
                if (alarmEnabled) {
                    if (canWriteSettings()) {
                        requestWriteAndSetAs(3, position);
                    } else {
                        requestSettingsAndSetAs(3, position);
                    }
                }
                break;

            case 4:
                if (shareEnabled) {
                    Intent intent = null;
                    if (currentPlaylist != null) {
                        AudioItem audioItem = currentPlaylist.getItem(position);
                        if (audioItem != null) {
                            String fullText = describeTrack(audioItem);
                            if (fullText.length() == 0) {
                                fullText = getString(R.string.listening_to, AppInfo.getAppName(this, accentColor));
                            }
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, fullText);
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

            // Stores the item and opens progress dialog 3; that dialog's onPrepareDialog starts
            // the matching detail task.
            case 6:
                if (currentPlaylist != null) {
                    AudioItem audioItem = currentPlaylist.getItem(position);
                    if (audioItem != null) {
                        pendingItem = audioItem;
                        showDialog(3);
                    }
                }
                break;

            // Downloads a remote, non-live track and plays it afterwards. The cache service
            // receives a PendingIntent for a PLAY intent that carries the track index, playlist
            // id, manager prefix and title. It also carries a nested PendingIntent that reloads
            // the saved playlist file. Fresh IdGenerator request codes keep these PendingIntents
            // from matching, and so overwriting, earlier ones built from equal intents.
            case 11:
                if (currentPlaylist != null) {
                    AudioItem downloadItem = currentPlaylist.getItem(position);
                    if ((downloadItem != null) && downloadItem.isRemote() && !downloadItem.type.isLiveStream()) {
                        int requestCode = IdGenerator.next();
                        Playlist playlist = currentPlaylist;
                        String trackTitle = downloadItem.title;

                        Intent startIntent = new Intent("com.mivorio.dev661033.app997082.audio.action.PLAY", null, this, AudioService.class);
                        startIntent.putExtra("com.mivorio.dev661033.app997082.extra.TRACK_INDEX", position);
                        startIntent.putExtra("com.mivorio.dev661033.app997082.extra.PLAYER_TYPE", 0); // 0 = Directly accessed player

                        if (playlist != null) {
                            startIntent.putExtra("com.mivorio.dev661033.app997082.extra.PLAYLIST_ID", playlist.id);
                        }
                        startIntent.putExtra("com.mivorio.dev661033.app997082.extra.PLAYLIST_MANAGER_PREFIX", Audio554059_PlaylistManager.getActionPrefix());

                        if (trackTitle != null && !trackTitle.isEmpty()) {
                            startIntent.putExtra("com.mivorio.dev661033.app997082.extra.TITLE", trackTitle);
                        }

                        Intent loadIntent = Audio554059_PlaylistManager.createLoadIntent(this, "Audio554059_playlist.json");
                        startIntent.putExtra("com.mivorio.dev661033.app997082.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));

                        PendingIntent pendingIntent = PendingIntent.getService(this, requestCode, startIntent, 0);
                        if (pendingIntent != null) {

                            // A bound cache service is called directly; otherwise the same request
                            // goes to AudioCacheService as a DOWNLOAD intent with autoplay on.
                            if (audioCacheService != null) {
                                audioCacheService.startDownload(downloadItem.uri, false, true, pendingIntent);
                            } else {
                                Intent intent = new Intent("com.mivorio.dev661033.app997082.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev661033.app997082.extra.FROM_URI", downloadItem.uri);
                                intent.putExtra("com.mivorio.dev661033.app997082.extra.AUTOPLAY", true);
                                intent.putExtra("com.mivorio.dev661033.app997082.extra.AUTOPLAY_INTENT", pendingIntent);
                                startService(intent);
                            }

                            getEventName();
                            getString(R.string.Audio554059_activity_title);
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;

            // The same download without autoplay, through the bound cache service or a DOWNLOAD
            // intent.
            case 12:
                if (currentPlaylist != null) {
                    AudioItem audioItem = currentPlaylist.getItem(position);
                    if ((audioItem != null) && audioItem.isRemote() && !audioItem.type.isLiveStream()) {
                        if (audioCacheService != null) {
                            audioCacheService.download(audioItem.uri);
                        } else {
                            Intent downloadIntent = new Intent("com.mivorio.dev661033.app997082.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.mivorio.dev661033.app997082.extra.FROM_URI", audioItem.uri);
                            downloadIntent.putExtra("com.mivorio.dev661033.app997082.extra.AUTOPLAY", false);
                            startService(downloadIntent);
                        }
                    }
                }
                break;

            // Cancelling needs a bound cache service; without one the request is ignored.
            case 13: {
                if ((currentPlaylist != null) && (audioCacheService != null)) {
                    AudioItem audioItem = currentPlaylist.getItem(position);
                    if (audioItem != null) {
                        audioCacheService.cancelDownload(audioItem.uri);
                    }
                }
            } break;

            case 14:
                playTrack(position);
                getEventName();
                getString(R.string.Audio554059_activity_title);
                break;

            case 15:
                playTrack(position);
                getEventName();
                getString(R.string.Audio554059_activity_title);
                break;

            // Pause (16) and stop (17) act only when the row is the current track of our playlist
            // on the service; auto-resume is switched off first.
            case 16: {
                if ((audioService != null) && (currentPlaylist != null)) {
                    boolean isCurrentTrack = (currentPlaylist.isSamePlaylist(audioService.getPlaylist())) && currentPlaylist.isCurrentIndex(position);

                    if (isCurrentTrack) {
                        audioService.resumePosition = 0;
                        audioService.setAutoResume(false);

                        Intent intentPause = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(intentPause);
                    }
                }
            } break;

            case 17: {
                if ((audioService != null) && (currentPlaylist != null)) {
                    boolean isCurrentTrack = (currentPlaylist.isSamePlaylist(audioService.getPlaylist())) && currentPlaylist.isCurrentIndex(position);

                    if (isCurrentTrack) {
                        audioService.resumePosition = 0;
                        audioService.setAutoResume(false);

                        Intent intentStop = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(intentStop);
                    }
                }
            } break;

            // Restarts a track from zero. For the current track the service seeks to 0 and the
            // stored progress is reset; for any other track only the stored progress is reset,
            // which needs the cache service. The list is redrawn when something changed.
            case 18: {
                if ((audioService != null) && (currentPlaylist != null)) {
                    boolean isCurrentTrack = (currentPlaylist.isSamePlaylist(audioService.getPlaylist())) && currentPlaylist.isCurrentIndex(position);

                    boolean needToUpdateList = false;
                    if (isCurrentTrack) {
                        audioService.resumePosition = 0;
                        audioService.setAutoResume(false);
                        audioService.seekTo(0);
                        if (audioCacheService != null) {
                            audioCacheService.setItemProgress(currentPlaylist.getUri(position), 0);
                        }
                        needToUpdateList = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setItemProgress(currentPlaylist.getUri(position), 0);
                        needToUpdateList = true;
                    }

                    if (needToUpdateList) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {adapter.notifyDataSetChanged();}
                    }
                }
            } break;

            // Deletes the cached file, either directly through the bound cache service or with a
            // DELETE intent.
            case 19: {
                if (currentPlaylist != null) {
                    AudioItem audioItem = currentPlaylist.getItem(position);
                    if (audioItem != null) {
                        if (audioCacheService != null) {
                            audioCacheService.deleteCacheFile(audioItem.uri);
                        } else {
                            Intent deleteIntent = new Intent("com.mivorio.dev661033.app997082.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            deleteIntent.putExtra("com.mivorio.dev661033.app997082.extra.FROM_URI", audioItem.uri);
                            startService(deleteIntent);
                        }
                    }
                }
            } break;

            default:
                return super.onContextItemSelected(item);
        }

        return true;
    }

    /**
     * Sets the track as ringtone, notification or alarm sound once WRITE_EXTERNAL_STORAGE is held.
     * If the permission is missing, the pending pair is kept and a rationale dialog or the system
     * request follows, with the result arriving in onRequestPermissionsResult. If it is granted,
     * the request code is mapped to a RingtoneManager type and the pair is cleared.
     */
    private void requestWriteAndSetAs(int requestCode, int trackIndex) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;

        final String permission = Manifest.permission.WRITE_EXTERNAL_STORAGE;
        int permissionState = ContextCompat.checkSelfPermission(this, permission);

        if (permissionState != PackageManager.PERMISSION_GRANTED) {
            boolean rationaleNeeded = ActivityCompat.shouldShowRequestPermissionRationale(this, permission);
            if (rationaleNeeded) {

                DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // Reads the field rather than the parameter, so the request code
                                // still pending when the user taps OK is sent.
                                ActivityCompat.requestPermissions(Audio554059.this, new String[]{permission}, pendingRequestCode);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                };

                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                };

                showPermissionDialog(getString(R.string.file_save_permission_request),
                        listener, cancelListener);
            } else {
                ActivityCompat.requestPermissions(this, new String[]{permission}, pendingRequestCode);
            }
            return;
        }

        // Request code 1, 2 or 3 maps to TYPE_RINGTONE, TYPE_NOTIFICATION or TYPE_ALARM; any other
        // code does nothing.
        switch (requestCode) {
            case REQUEST_PERMISSION_TO_SET_RINGTONE:
                setMediaAs(trackIndex, RingtoneManager.TYPE_RINGTONE);
                break;

            case REQUEST_PERMISSION_TO_SET_NOTIFICATION_SOUND:
                setMediaAs(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;

            case REQUEST_PERMISSION_TO_SET_ALARM_SOUND:
                setMediaAs(trackIndex, RingtoneManager.TYPE_ALARM);
                break;

            default:
                break;
        }

        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Both buttons share one click listener, which tells them apart by its which argument;
     * dismissing the dialog with back goes to the cancel listener.
     */
    private void showPermissionDialog(String msg,
                                      DialogInterface.OnClickListener clickListener,
                                      DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this)
                .setMessage(msg)
                .setPositiveButton(android.R.string.ok, clickListener)
                .setNegativeButton(android.R.string.cancel, clickListener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * Only the first grant result is checked, since a single permission was requested. The pending
     * pair is cleared on every path, including a denial and codes handed to the base class.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
            case REQUEST_PERMISSION_TO_SET_RINGTONE: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setMediaAs(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
            } break;

            case REQUEST_PERMISSION_TO_SET_NOTIFICATION_SOUND: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setMediaAs(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
            } break;

            case REQUEST_PERMISSION_TO_SET_ALARM_SOUND: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setMediaAs(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
            } break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Asks the user to open the system write-settings screen for this package. The choice stays in
     * the pending pair until onActivityResult sees code 50 and continues; the negative button or
     * back clears it.
     */
    private void requestSettingsAndSetAs(int requestCode, int trackIndex) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;

        final DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.mivorio.dev661033.app997082"));
                        startActivityForResult(intent, REQUEST_PERMISSIONS_FOR_SETTINGS);
                        break;

                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                        break;
                }
            }
        };

        final DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        };

        showPermissionDialog(getString(R.string.write_settings_permission_request),
                clickListener, cancelListener);
    }

    /**
     * Before API 23 (Build.VERSION_CODES.M), WRITE_SETTINGS needs no runtime grant, so it counts
     * as allowed.
     */
    private boolean canWriteSettings() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
    }

    /**
     * Called when a detail fetch succeeds. The pending fields are cleared at once. The UI work is
     * posted to the handler, which removes progress dialog 3, fills the fields, resets the scroll
     * and shows dialog 2.
     */
    void showTrackInfo(final AudioItem audioItem, final ShoutcastInfo shoutcastInfo) {
        pendingInfoTask = null;
        pendingItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(3);
                    fillTrackInfo(audioItem, shoutcastInfo);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isNewStatus(audioItem.uri);
                }
            });
        }
    }

    /**
     * True for a non-null location other than the last stream whose metadata fetch failed. With
     * lastBadHtml u, isNewStatus(u) is false, and onPrepareDialog shows empty metadata without
     * fetching.
     */
    private boolean isNewStatus(String location) {
        return (location != null) && !location.equals(lastBadHtml);
    }

    /**
     * These are managed dialogs: onCreateDialog runs once per id until removeDialog, so
     * trackInfoView stays valid across repeated showDialog(2) calls. Dialog 2 shows details and
     * clears showingTrackInfo on OK or cancel. Dialog 3 is an indeterminate progress dialog.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;

        switch (id) {
            case 2:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this)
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
                        }).create();
                break;

            case 3:
                ProgressDialog pd = new ProgressDialog(this);
                dialog = pd;
                pd.setMessage(getString(R.string.getting_track_info));
                pd.setIndeterminate(true);
                // Cancelling the progress dialog stops a running task and removes the dialog, so
                // the next request creates a fresh one.
                pd.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (pendingInfoTask != null) {
                            pendingInfoTask.cancel(true);
                            pendingInfoTask = null;
                            pendingItem = null;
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
     * Runs on every showDialog, including the automatic re-show after recreation. Dialog 2 is
     * refilled from the trackInfo fields, and dialog 3 starts the fetch for pendingItem.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case 2:
                // Each section's heading, divider and text are shown only when its string is
                // non-empty and are set to GONE otherwise. A missing title shows
                // track_has_no_title instead of being hidden.
                if (showingTrackInfo && (trackInfoView != null)) {
                    TextView tv;

                    tv = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (tv != null) {
                        if ((trackInfoTitle != null) && (trackInfoTitle.length() > 0)) {
                            tv.setText(trackInfoTitle);
                        } else {
                            tv.setText(getString(R.string.track_has_no_title));
                        }
                    }

                    View headerView = trackInfoView.findViewById(R.id.artist_heading);
                    View lineView = trackInfoView.findViewById(R.id.artist_line);
                    tv = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
                        if (headerView != null) {
                            headerView.setVisibility(View.VISIBLE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.VISIBLE);
                        }
                        if (tv != null) {
                            tv.setText(trackInfoArtist);
                            tv.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (headerView != null) {
                            headerView.setVisibility(View.GONE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.GONE);
                        }
                        if (tv != null) {
                            tv.setVisibility(View.GONE);
                        }
                    }

                    headerView = trackInfoView.findViewById(R.id.album_heading);
                    lineView = trackInfoView.findViewById(R.id.album_line);
                    tv = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
                        if (headerView != null) {
                            headerView.setVisibility(View.VISIBLE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.VISIBLE);
                        }
                        if (tv != null) {
                            tv.setText(trackInfoAlbum);
                            tv.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (headerView != null) {
                            headerView.setVisibility(View.GONE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.GONE);
                        }
                        if (tv != null) {
                            tv.setVisibility(View.GONE);
                        }
                    }

                    headerView = trackInfoView.findViewById(R.id.year_heading);
                    lineView = trackInfoView.findViewById(R.id.year_line);
                    tv = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
                        if (headerView != null) {
                            headerView.setVisibility(View.VISIBLE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.VISIBLE);
                        }
                        if (tv != null) {
                            tv.setText(trackInfoYear);
                            tv.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (headerView != null) {
                            headerView.setVisibility(View.GONE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.GONE);
                        }
                        if (tv != null) {
                            tv.setVisibility(View.GONE);
                        }
                    }

                    headerView = trackInfoView.findViewById(R.id.shoutcast_heading);
                    lineView = trackInfoView.findViewById(R.id.shoutcast_line);
                    tv = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
                        if (headerView != null) {
                            headerView.setVisibility(View.VISIBLE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.VISIBLE);
                        }
                        if (tv != null) {
                            tv.setText(trackInfoShoutcast);
                            tv.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (headerView != null) {
                            headerView.setVisibility(View.GONE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.GONE);
                        }
                        if (tv != null) {
                            tv.setVisibility(View.GONE);
                        }
                    }

                    headerView = trackInfoView.findViewById(R.id.description_heading);
                    lineView = trackInfoView.findViewById(R.id.description_line);
                    tv = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
                        if (headerView != null) {
                            headerView.setVisibility(View.VISIBLE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.VISIBLE);
                        }
                        if (tv != null) {
                            tv.setText(trackInfoDescription);
                            tv.setVisibility(View.VISIBLE);
                            final ScrollView scroller = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scroller != null) {
                                // The scroll is posted so that it runs after the new text has been
                                // laid out.
                                scroller.post(new Runnable() {
                                    @Override public void run() {
                                        scroller.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (headerView != null) {
                            headerView.setVisibility(View.GONE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.GONE);
                        }
                        if (tv != null) {
                            tv.setVisibility(View.GONE);
                        }
                    }
                }
                break;

            case 3: {
                final AudioItem infoItem = pendingItem;
                if (infoItem != null) {
                    // For a live stream, metadata is fetched from the stream by MetadataTask. If
                    // the uri is the last one that failed, empty metadata is shown at once
                    // instead. Errors -3 and -1 record the uri in lastBadHtml.
                    if (infoItem.type.isLiveStream()) {
                        if (isNewStatus(infoItem.uri)) {
                            pendingItem = infoItem;
                            MetadataTask metadataTask = new MetadataTask(new MetadataTask.LoadCallback() {
                                @Override
                                public void onLoaded(ShoutcastInfo shoutcastInfo) {
                                    showTrackInfo(infoItem, shoutcastInfo);
                                }

                                @Override
                                public void onError(String url, int code) {
                                    if (code == -3 || code == -1) {
                                        lastBadHtml = url;
                                    }
                                }
                            });
                            pendingInfoTask = metadataTask;
                            metadataTask.execute(new String[]{infoItem.uri});
                        } else {
                            showTrackInfo(infoItem, ShoutcastInfo.empty());
                        }
                    } else {
                        pendingItem = infoItem;
                        // Other tracks use a TrackInfoCallback: assets are read through a file
                        // descriptor, and other uris through FileInfoTask.
                        TrackInfoCallback loadCallback = new Audio554059TrackInfoCallback(this, infoItem);
                        if (infoItem.isAsset()) {
                            AssetInfoTask assetTask = new AssetInfoTask(loadCallback);
                            pendingInfoTask = assetTask;
                            try {
                                String assetName = infoItem.uri;
                                // An asset path is prefixed with the playlist folder when the
                                // folder is non-empty. Folder Audio554059/playlist_9 and uri t.mp3
                                // give Audio554059/playlist_9/t.mp3.
                                String folder = currentPlaylist != null ? currentPlaylist.folder : "Audio554059/playlist_9";
                                if ((folder != null) && !"".equals(folder)) {
                                    assetName = (folder + "/" + assetName);
                                }
                                assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(assetName)});
                            } catch (IOException ioe) {
                                ioe.printStackTrace();
                                pendingInfoTask = null;
                                pendingItem = null;
                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        @Override public void run() {
                                            removeDialog(3);
                                            fillTrackInfo(infoItem, null);
                                            trackInfoScrollY = 0;
                                            showingTrackInfo = true;
                                            showDialog(2);
                                        }
                                    });
                                }
                            }
                        } else {
                            FileInfoTask fit = new FileInfoTask(loadCallback);
                            pendingInfoTask = fit;
                            fit.execute(new String[]{infoItem.uri});
                        }
                    }
                } else {
                    // With no pending item there is nothing to fetch, so the progress dialog is
                    // removed in a posted step after this prepare call returns.
                    if (handler != null) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                removeDialog(3);
                            }
                        });
                    }
                }
            }
            break;

            default:
                break;
        }
    }

    /**
     * On return from the write-settings screen, the permission is checked directly and resultCode
     * is not used. If it is granted and an action is pending, the chain continues with the storage
     * permission; otherwise the pending pair is cleared.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_PERMISSIONS_FOR_SETTINGS) {
            if (canWriteSettings()) {
                if ((pendingRequestCode != -1) && (pendingTrackIndex != -1)) {
                    requestWriteAndSetAs(pendingRequestCode, pendingTrackIndex);
                }
            } else {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * A device without a TelephonyManager counts as a phone; PHONE_TYPE_NONE, as on devices
     * without a phone radio, does not.
     */
    private boolean isPhoneDevice() {
        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return (tm == null) || (tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    /**
     * Final step of the set-as chain. It needs mounted external storage, a valid row and a
     * non-live track, and a ringtone also needs a phone. It then starts SetRingtoneService with
     * the item, folder and type, and the outcome comes back as a broadcast for
     * SetRingtoneReceiver. Each failed check shows a toast.
     */
    private void setMediaAs(final int position, final int ringtoneType) {
        if (!isExternalStorageMounted()) {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
            return;
        }

        if (currentPlaylist != null) {
            AudioItem audioItem = (currentPlaylist.isValidIndex(position)) ? currentPlaylist.getItem(position) : null;
            if (audioItem != null) {
                if (audioItem.type.isLiveStream()) {
                    Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                } else {
                    if (!isPhoneDevice() && (ringtoneType == RingtoneManager.TYPE_RINGTONE)) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    } else {
                        final Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.mivorio.dev661033.app997082.SetRingtoneService.AUDIO_ITEM", audioItem);
                        intent.putExtra("com.mivorio.dev661033.app997082.SetRingtoneService.AUDIO_FOLDER", currentPlaylist.folder);
                        intent.putExtra("com.mivorio.dev661033.app997082.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                        startService(intent);
                    }
                }
            } else {
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * 1, 2 and 4 are the values of RingtoneManager.TYPE_RINGTONE, TYPE_NOTIFICATION and
     * TYPE_ALARM. These are the only types setMediaAs receives from its callers; any other value
     * throws.
     */
    private String getRingtoneTypeName(int ringtoneType) {
        String typeName;
        switch (ringtoneType) {
            case 1: typeName = getString(R.string.ringtone); break;
            case 2: typeName = getString(R.string.notification_sound); break;
            case 4: typeName = getString(R.string.alarm_sound); break;
            default: throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return typeName;
    }

    private static boolean isExternalStorageMounted() {
        return (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()));
    }

    /**
     * Builds the share text: the title, then artist, album and year in brackets, then the uri for
     * remote items, passed through listening_to unless empty. Title "Song", artist "A" and year "1999" on a
     * local item give "Song (A, 1999)" inside listening_to. Without a title the uri is used alone.
     */
    private String describeTrack(AudioItem audioItem) {
        String description = "";
        if (audioItem != null) {
            String title = audioItem.title;
            if ((title != null) && (title.length() > 0)) {
                String artist = audioItem.artist;
                String album = audioItem.album;
                String year = audioItem.year;

                boolean artistAvailable = (artist != null) && (artist.length() > 0);
                boolean albumAvailable = (album != null) && (album.length() > 0);
                boolean yearAvailable = (year != null) && (year.length() > 0);

                // Only the parts present go into the brackets, separated by a comma and a space.
                // Album B with year 2001 and no artist gives Song (B, 2001).
                if (artistAvailable || albumAvailable || yearAvailable) {
                    title += " (";
                    if (artistAvailable) {
                        title += artist;
                        if (albumAvailable) {
                            title += (", " + album);
                        }
                        if (yearAvailable) {
                            title += (", " + year);
                        }
                    } else if (albumAvailable) {
                        title += album;
                        if (yearAvailable) {
                            title += (", " + year);
                        }
                    } else if (yearAvailable) {
                        title += year;
                    }
                    title += ")";
                }
                description = title;

                if (audioItem.isRemote()) {
                    if (description.length() > 0) {
                        description += " ";
                    }
                    description += audioItem.uri;
                }
            } else {
                String uri = audioItem.uri;
                if ((uri != null) && (uri.length() > 0)) {
                    description = audioItem.uri;
                }
            }
        }

        // An empty description stays empty, so callers can detect it and use their own fallback.
        description = (description.length() == 0) ? "" : getString(R.string.listening_to, description);
        return description;
    }

    /**
     * Dispatches the control-bar buttons by view id.
     */
    @Override
    public void onClick(View view) {
        if (view == null) {
            return;
        }

        final int id = view.getId();

        // Play hands our playlist to the service and plays its current index, or 0 when there is
        // no playlist.
        if (id == R.id.play) {
            if (audioService != null) {
                audioService.setPlaylist(currentPlaylist);
                audioService.resumePosition = 0;

                Intent startIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                int trackIndex = (currentPlaylist != null) ? currentPlaylist.getCurrentIndex() : 0;
                startIntent.putExtra("com.mivorio.dev661033.app997082.extra.TRACK_INDEX", trackIndex);
                startIntent.putExtra("com.mivorio.dev661033.app997082.extra.PLAYER_TYPE", 0); // 0 = directly accessed player
                startService(startIntent);

                getEventName();
                getString(R.string.Audio554059_activity_title);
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
            // Previous and next go to the service only when it plays our playlist. Otherwise only
            // the list's current index moves, and the list is redrawn to mark it without starting
            // playback.
            if (isPlayingOurPlaylist()) {
                Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                startService(intent);
            } else {
                if (currentPlaylist != null) {
                    currentPlaylist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {adapter.notifyDataSetChanged();}
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        } else if (id == R.id.next) {
            if (isPlayingOurPlaylist()) {
                Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                startService(intent);
            } else {
                if (currentPlaylist != null) {
                    currentPlaylist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {adapter.notifyDataSetChanged();}
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        } else if (id == R.id.indicator_shuffle) {
            // The shuffle button toggles between SEQUENTIAL and SHUFFLE and shows a toast naming
            // the new state.
            if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            } else {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        } else if (id == R.id.indicator_repeat) {
            // The repeat button cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, with a toast
            // for each step.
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

                default:
                    break;
            }
        }
    }

    /**
     * Shows the busy indicator by expanding the refresh item's action view. Before the menu
     * exists, the request is remembered for onCreateOptionsMenu.
     */
    private void startRefresh() {
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            progressStartPending = false;
        } else {
            progressStartPending = true;
        }
    }

    /**
     * Collapses the indicator if present and forgets any remembered request.
     */
    private void stopRefresh() {
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        progressStartPending = false;
    }

    /**
     * Repaints the controls from the service. The seek bar is looked up on each call because
     * onStop nulls it, and without it nothing is painted. The controls are active only while the
     * service is on our playlist; otherwise they show the idle state with no_track and the list is
     * redrawn.
     */
    private void updatePlaybackUi() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if ((audioService != null) && isPlayingOurPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.hasCurrentTrack()) {
                    // The duration becomes the maximum, so getPosition values map directly onto
                    // the bar.
                    seekBar.setMax(audioService.getDuration());

                    // The title is taken from the service only when no title view is cached or the
                    // current text is null or no_track, so a title already shown stays.
                    if ((trackTitleView == null) ||
                            (statusText == null) ||
                            statusText.equals(getString(R.string.no_track))) {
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

                    int total = audioService.getDuration();
                    if (total != -1) {
                        setTotalTime(TimeFormatter.format(total));
                    } else {
                        setTotalTime("0:00");
                    }

                    // The progress loop is started only while playing, and it stops itself once
                    // playback ends.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                } else {
                    seekBar.setProgress(0);
                }

                // Only user drags seek, and only while the service is on our playlist; the time
                // label follows the thumb either way.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
                        if (fromUser && (audioService != null)) {
                            if (isPlayingOurPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTime(formatTime(progress));
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar bar) {}

                    @Override
                    public void onStopTrackingTouch(SeekBar bar) {}
                });

                updatePlayPauseButtons(audioService.isPlaying());
                return;
            }

            seekBar.setEnabled(false);
            seekBar.setProgress(0);

            updatePlayPauseButtons(false);
            setCurrentTime("0:00");
            setTotalTime("0:00");
            setTrackTitle(getString(R.string.no_track));
            stopBlinking();

            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {adapter.notifyDataSetChanged();}
        }
    }

    /**
     * Asks the manager to load Audio554059_playlist.json, passing maxAge as the MAX_AGE_MILLISECS
     * extra. The answer arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
     */
    private void loadPlaylist(long maxAge) {
        Intent intent = new Intent("com.mivorio.dev661033.app997082.Audio554059.PlaylistManager.action.LOAD", null, Audio554059.this, Audio554059_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev661033.app997082.PlaylistManager.extra.FILENAME", "Audio554059_playlist.json");
        intent.putExtra("com.mivorio.dev661033.app997082.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    /**
     * The playlist is published to the manager before the SAVE intent is sent.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.mivorio.dev661033.app997082.Audio554059.PlaylistManager.action.SAVE", null, Audio554059.this, Audio554059_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev661033.app997082.PlaylistManager.extra.FILENAME", "Audio554059_playlist.json");
        Audio554059_PlaylistManager.setCurrentPlaylist(currentPlaylist);
        startService(intent);
    }

    /**
     * Exactly one of play and pause is visible: pause only when playing is true and the service is
     * on our playlist. For example, a service playing another playlist leaves play visible.
     */
    private void updatePlayPauseButtons(boolean playing) {
        boolean isPlaying = playing && isPlayingOurPlaylist();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (isPlaying) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (isPlaying) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * SHUFFLE keeps the current drawable and tints it active; any other mode resets the shuffle
     * icon and tints it inactive.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
        ImageButton imageButton = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (imageButton != null) {
            switch (mode) {
                case SEQUENTIAL:
                    imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    imageButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;

                case SHUFFLE:
                    imageButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    imageButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * ONE_TRACK switches to the repeat-one icon. ONE_TRACK and ALL_TRACKS end with the active
     * tint, and OFF with the inactive one.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        ImageView imageView = (ImageView)findViewById(R.id.indicator_repeat);
        if (imageView != null) {

            switch (mode) {
                case OFF:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;

                case ONE_TRACK:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;

                case ALL_TRACKS:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                    imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Null or empty messages show nothing.
     */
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

    private void setTotalTime(String str) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(str);
        }
    }

    private void setCurrentTime(String str) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(str);
        }
    }

    /**
     * statusText is updated even without a view, so the title still reaches onSaveInstanceState.
     */
    private void setTrackTitle(String title) {
        statusText = title;

        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    /**
     * Acts only once the current-time view has been looked up. It leaves the view visible, so
     * stopping mid-blink does not hide the time.
     */
    private void stopBlinking() {
        if ((blinker != null) && (currentTimeView != null)) {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Needs a bound cache service and a non-empty name; the file is checked on disk at the path
     * the cache service reports.
     */
    private boolean isCacheFilePresent(String fileName) {
        return (audioCacheService != null) && (fileName != null) && (fileName.length() > 0)
                && new File(audioCacheService.getItemPath(fileName)).exists();
    }

    /**
     * Fills the dialog fields. With metadata, the title becomes the item title, two line
     * separators and the stream's song title, so Radio and Tune give Radio, a blank line, Tune. A
     * status block lists online state, listeners, peak, maximum and bitrate, one per line. With
     * null, or the object ShoutcastInfo.empty() returns, only the item title is used. Artist,
     * album and year are always cleared, and the description comes from the item.
     */
    private void fillTrackInfo(AudioItem audioItem, ShoutcastInfo shoutcastInfo) {
        if ((shoutcastInfo != null) && (shoutcastInfo != ShoutcastInfo.empty())) {
            String line = System.getProperty("line.separator");
            if (shoutcastInfo.getSongTitle().length() > 0) {
                trackInfoTitle = audioItem.title + line + line + shoutcastInfo.getSongTitle();
            } else {
                trackInfoTitle = audioItem.title;
            }
            // A status other than 0 selects metadata_status_online.
            trackInfoShoutcast = getString(shoutcastInfo.status != 0 ?
                            R.string.metadata_status_online :
                            R.string.metadata_status_offline)
                    + line +
                    getString(R.string.metadata_current_listeners, shoutcastInfo.currentListeners, shoutcastInfo.uniqueListeners)
                    + line +
                    getString(R.string.metadata_peak_listeners, shoutcastInfo.peakListeners)
                    + line +
                    getString(R.string.metadata_max_listeners, shoutcastInfo.maxListeners)
                    + line +
                    getString(R.string.metadata_bitrate, shoutcastInfo.bitrate);
        } else {
            trackInfoTitle = audioItem.title;
            trackInfoShoutcast = "";
        }
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = audioItem.description;
    }

    private static String formatTime(int millis) {
        return TimeFormatter.format(millis);
    }

    /**
     * Resets the seek bar and time label to 0:00, looking up the seek bar if onStop nulled it.
     */
    private void resetSeekBar() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTime("0:00");
    }

    private void startBlinking() {
        if (blinker != null) {
            blinker.start();
        }
    }

    // Hands the loaded playlist to the service, keeping the track the service is currently on.
    private void syncServicePlaylist(Playlist playlist) {
        if ((audioService != null) && (playlist != null)) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                // Reindexing happens only when the service's playlist differs from currentPlaylist
                // but is the same playlist. A different playlist returns without handing anything
                // to the service.
                if (!servicePlaylist.isEqualTo(currentPlaylist)) {
                    if (!servicePlaylist.isSamePlaylist(playlist)) {
                        return;
                    }
                    // The service's index is kept if it still points at the service's current
                    // item. Otherwise the item is searched for in the new list, first as an item
                    // and then by uri. Example: the service is at index 3 but its track sits at 5
                    // in the new list, so index becomes 5. An index that isValidIndex rejects
                    // leaves the new list's index unchanged.
                    int index = servicePlaylist.getCurrentIndex();
                    if ((index == -1) || !AudioItem.same(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem nowPlaying = audioService.getCurrentItem();
                        if (nowPlaying != null) {
                            index = playlist.indexOf(nowPlaying);
                            if (index == -1) {
                                index = playlist.indexOf(nowPlaying.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    if (playlist.isValidIndex(index)) {
                        playlist.setCurrentIndex(index);
                    }
                }
                // The service's playback state is copied so the list can show it.
                playlist.playerState = audioService.getState();
            }
            // When the service has no playlist, the new one is handed over without reindexing.
            audioService.setPlaylist(playlist);
            audioService.resumePosition = 0;
        }
    }

    private void updateModeIndicators() {
        updateShuffleIndicator(getShuffleMode());
        updateRepeatIndicator(getRepeatMode());
    }

    private static boolean isDebugState() {
        return true;
    }

    private static boolean isDebugSeek() {
        return false;
    }

    private static boolean isDebugText() {
        return true;
    }

    /**
     * Returns false, so every setAutoResume(isCacheEnabled()) call in this class passes false.
     */
    private static boolean isCacheEnabled() {
        return false;
    }

    @Override
    protected final String getActivityType() {
        return "Audio";
    }

    @Override
    protected void onUserLeaveHint() {}

    /**
     * Registered in onStart for the ringtone service's RINGTONE_SET and ERROR broadcasts.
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
     * Applies the manager's replies. LOADED and EXPANDED adopt the manager's static current
     * playlist, NOT_LOADED starts an expansion, and an ERROR carrying ERROR_EXPANDING hides the
     * busy indicator.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev661033.app997082.Audio554059.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // attachToService is decided against the previous currentPlaylist, before it is
                // replaced. It is true when the service exists and holds either no playlist or the
                // same one.
                boolean attachToService = true;
                if ((audioService == null)
                        || ((audioService.getPlaylist() != null) && !audioService.getPlaylist().isSamePlaylist(currentPlaylist))) {
                    attachToService = false;
                }
                // The modes are read before the playlist is replaced, because their fallbacks look
                // at currentPlaylist. They are then forced onto the loaded list, so the stored
                // settings take precedence over the file.
                Playlist.RepeatMode repeat = getRepeatMode();
                Playlist.ShuffleMode shuffle = getShuffleMode();
                Playlist playlist = Audio554059_PlaylistManager.getCurrentPlaylist();
                if (playlist != null) {
                    currentPlaylist = playlist;
                    currentPlaylist.repeatMode = repeat;
                    currentPlaylist.shuffleMode = shuffle;
                    syncServicePlaylist(currentPlaylist);
                    updatePlaylistView();
                    updateModeIndicators();
                    // A loaded list is saved again. The expanded case below does not save, because
                    // its intent already asked for saving after expansion.
                    savePlaylist();
                    if (attachToService) {
                        audioService.setPlaylist(currentPlaylist);
                        audioService.resumePosition = 0;
                    }
                    isDebugState();
                    updatePlaybackUi();
                    isDebugSeek();
                    if ((audioService != null) && isPlayingOurPlaylist()
                            && (audioService.getState() == AudioService.PlaybackState.Paused)) {
                        startBlinking();
                    }
                    isCacheEnabled();
                }
                return;
            }
            // Without a loaded list, the playlist is built by expansion instead.
            if ("com.mivorio.dev661033.app997082.Audio554059.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
                return;
            }
            if ("com.mivorio.dev661033.app997082.Audio554059.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean attachToService = true;
                if ((audioService == null)
                        || ((audioService.getPlaylist() != null) && !audioService.getPlaylist().isSamePlaylist(currentPlaylist))) {
                    attachToService = false;
                }
                Playlist.RepeatMode repeat = getRepeatMode();
                Playlist.ShuffleMode shuffle = getShuffleMode();
                Playlist playlist = Audio554059_PlaylistManager.getCurrentPlaylist();
                if (playlist != null) {
                    currentPlaylist = playlist;
                    currentPlaylist.repeatMode = repeat;
                    currentPlaylist.shuffleMode = shuffle;
                    syncServicePlaylist(currentPlaylist);
                    updatePlaylistView();
                    updateModeIndicators();
                    if (attachToService) {
                        audioService.setPlaylist(currentPlaylist);
                        audioService.resumePosition = 0;
                    }
                    isCacheEnabled();
                }
                // The busy indicator shown by expandPlaylist is hidden once the expansion arrives.
                stopRefresh();
                return;
            }
            if (!"com.mivorio.dev661033.app997082.Audio554059.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.mivorio.dev661033.app997082.Audio554059.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusExtra = intent.getStringExtra("com.mivorio.dev661033.app997082.PlaylistManager.extra.STATUS");
                if (statusExtra != null) {
                    // Enum.valueOf throws for an unknown status name. Only ERROR_EXPANDING needs
                    // action here: it hides the busy indicator started by expandPlaylist.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusExtra);
                    switch (status) {
                        case ERROR_SAVING:
                            return;
                        case ERROR_LOADING:
                            return;
                        case ERROR_EXPANDING:
                            stopRefresh();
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
            isCacheEnabled();
        }
    }

    /**
     * Mirrors AudioService broadcasts onto the controls, ignoring all of them while the service is
     * not on our playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            if (!isPlayingOurPlaylist()) {
                return;
            }

            if ("com.mivorio.dev661033.app997082.broadcast.STATE_CHANGED".equals(action)) {
                String stateString = intent.getStringExtra("com.mivorio.dev661033.app997082.extra.STATE");
                intent.getIntExtra("com.mivorio.dev661033.app997082.extra.PLAYER_TYPE", 0);

                // Preparing shows the pause button and resets the time. Stopped resets the bar and
                // clears a real title. Playing repaints everything. Paused shows play and starts
                // the time blinking.
                switch (AudioService.PlaybackState.valueOf(stateString)) {
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;

                    case Stopped:
                        resetSeekBar();
                        updatePlayPauseButtons(false);
                        stopBlinking();
                        if ((statusText != null) && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;

                    case Playing:
                        isDebugState();
                        updatePlaybackUi();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;

                    case Paused:
                        updatePlayPauseButtons(false);
                        startBlinking();
                        break;

                    default:
                        break;
                }

                // After any state change the list is redrawn, so the rows can reflect the new
                // state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {adapter.notifyDataSetChanged();}

            } else if ("com.mivorio.dev661033.app997082.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int pos = intent.getIntExtra("com.mivorio.dev661033.app997082.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(pos);
                    setCurrentTime(formatTime(pos));
                    return;
                }
                isDebugSeek();
            } else if ("com.mivorio.dev661033.app997082.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                isDebugText();
                String text = intent.getStringExtra("com.mivorio.dev661033.app997082.extra.NOW_PLAYING_TEXT");
                // An empty text shows no_track. A non-empty text that arrives while the service is
                // stopped and a real title is shown blanks the title instead.
                if ((text == null) || (text.length() == 0)) {
                    text = getString(R.string.no_track);
                } else {
                    if ((audioService != null) && (audioService.getState() == AudioService.PlaybackState.Stopped) &&
                        (statusText != null) && !statusText.equals(getString(R.string.no_track))) {
                        text = "";
                    }
                }
                setTrackTitle(text);
            } else if (!"com.mivorio.dev661033.app997082.broadcast.TRACK_CHANGED".equals(action)
                    && "com.mivorio.dev661033.app997082.broadcast.ERROR".equals(action)) {
                // An error replaces the title with the service's message when one is given.
                String message = intent.getStringExtra("com.mivorio.dev661033.app997082.extra.ERROR_MESSAGE");
                if (message != null) {
                    setTrackTitle(message);
                }
            }
        }
    }

    /**
     * Reconciles, in the background, the cache service's records for each playlist item with the
     * files on disk and with the service's playback. activity must be set before execute, because
     * doInBackground dereferences it. onPostExecute redraws the list only if something changed and
     * the task was not cancelled.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio554059 activity;

        @Override
        protected final void onPostExecute(Object result) {
            Boolean cacheChanged = (Boolean) result;
            if (!isCancelled() && cacheChanged && (activity.recyclerView != null)) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected final Object doInBackground(Object[] none) {
            Playlist playlist = activity.currentPlaylist;
            boolean cacheChanged = false;
            if ((playlist != null) && (activity.audioCacheService != null)) {
                boolean useCacheFiles = CacheSettings.isCacheEnabled();
                boolean downloadQueued = CacheSettings.isAutoDownloadEnabled();
                // With a service, the task also downloads queued items, marks stale PLAYING or
                // STREAMING records as STOPPED, and sets the now-playing item to STREAMING,
                // PLAYING or PAUSED, besides fixing the cached flags.
                if (activity.audioService != null) {
                    boolean playlistTrackStillPlaying = activity.currentPlaylist.isSamePlaylist(activity.audioService.getPlaylist());
                    // When the service is on another playlist, nowPlaying is AudioItem.empty(),
                    // and playlistTrackStillPlaying being false keeps every row out of the
                    // now-playing branch.
                    AudioItem nowPlaying = playlistTrackStillPlaying ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int playlistLength = activity.currentPlaylist.size();
                    cacheChanged = false;
                    // isCancelled is checked for each item, so the cancel from onStop ends the
                    // loop early.
                    for (int i = 0; (i < playlistLength) && !isCancelled(); i++) {
                        AudioItem audioItem = activity.currentPlaylist.getItem(i);
                        if (audioItem != null) {
                            String uri = audioItem.uri;
                            boolean isNowPlaying = audioItem.matches(nowPlaying);
                            if (activity.audioCacheService.containsItem(uri)) {
                                CacheItem ci = activity.audioCacheService.getCacheItem(uri);
                                // A cached flag is cleared when caching is off or the file is
                                // gone. A DOWNLOADED record without the flag gets it if the file
                                // exists, and otherwise falls back to NONE.
                                if (ci.cached) {
                                    if (!(useCacheFiles && activity.isCacheFilePresent(ci.fileName))) {
                                        activity.audioCacheService.setItemFlag(uri, false);
                                        cacheChanged = true;
                                    }
                                } else if (ci.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (useCacheFiles && activity.isCacheFilePresent(ci.fileName)) {
                                        activity.audioCacheService.setItemFlag(uri, true);
                                    } else {
                                        activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    cacheChanged = true;
                                }
                                CacheItem.CacheState state = ci.state;
                                // A queued item is downloaded when auto-download is on and the
                                // track is remote and not live. Otherwise, PLAYING or STREAMING
                                // records on any row that is not the current track become STOPPED.
                                if (downloadQueued && (state == CacheItem.CacheState.QUEUED)) {
                                    if (audioItem.isRemote() && !audioItem.type.isLiveStream()) {
                                        activity.audioCacheService.download(audioItem.uri);
                                    }
                                } else if (((state == CacheItem.CacheState.PLAYING) || (state == CacheItem.CacheState.STREAMING))
                                        && (!playlistTrackStillPlaying || !isNowPlaying)) {
                                    activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
                                    cacheChanged = true;
                                }
                            }

                            if (playlistTrackStillPlaying && isNowPlaying) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.STREAMING);
                                    } else {
                                        activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.PLAYING);
                                    }
                                } else {
                                    // If the service is neither playing nor paused, the row's
                                    // status is left as it is.
                                    if (!activity.audioService.isPaused()) {
                                        continue;
                                    }
                                    activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.PAUSED);
                                }
                                cacheChanged = true;
                            }
                        }
                    }
                } else {
                    // Without a service, only the cached flags and DOWNLOADED records are
                    // reconciled, with the same rules as above.
                    int playlistLength = activity.currentPlaylist.size();
                    cacheChanged = false;
                    for (int i = 0; (i < playlistLength) && !isCancelled(); i++) {
                        AudioItem audioItem = activity.currentPlaylist.getItem(i);
                        if (audioItem != null) {
                            String uri = audioItem.uri;
                            if (activity.audioCacheService.containsItem(uri)) {
                                CacheItem ci = activity.audioCacheService.getCacheItem(uri);
                                if (ci.cached) {
                                    if (useCacheFiles && activity.isCacheFilePresent(ci.fileName)) {
                                        continue;
                                    }
                                    activity.audioCacheService.setItemFlag(uri, false);
                                } else {
                                    if (ci.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (useCacheFiles && activity.isCacheFilePresent(ci.fileName)) {
                                        activity.audioCacheService.setItemFlag(uri, true);
                                    } else {
                                        activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                }
                                cacheChanged = true;
                            }
                        }
                    }
                }
            } else if (activity.currentPlaylist != null) {
                AudioCacheService audioCacheService = activity.audioCacheService;
            }
            return cacheChanged;
        }

        @Override
        protected final void onCancelled() {
        }
    }
}
