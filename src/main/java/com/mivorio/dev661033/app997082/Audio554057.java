/*
 * Shows one playlist of audio tracks in a RecyclerView, with play, pause, previous, next, shuffle
 * and repeat controls that drive a bound AudioService. The playlist is either built directly from
 * resource arrays or, when the arrays mark it expandable, loaded or expanded by the
 * Audio554057_PlaylistManager service. That service reports back through local broadcasts to
 * PlaylistManagerReceiver. The playlist field and the audioService reference are shared by nearly
 * every method and either may be null at any time, so most code checks both first. onStart binds
 * the service and registers the receivers, and onStop undoes both. The service connection then
 * reconciles the activity's playlist with the service's one and runs any pending auto-play.
 * Context-menu actions cover track info dialogs, system sounds behind permission checks, sharing,
 * and cache downloads.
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
 * Serves as the click listener for every control button and as the adapter's item-click and
 * context-menu listener, so all user input from the list and the controls arrives at methods of
 * this one class.
 */
public class Audio554057 extends MivorioActivity implements View.OnClickListener,
        PlaylistAdapter.ContextMenuListener, PlaylistAdapter.ItemClickListener {
    private static boolean firstLaunch = true;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Static, so every instance of this activity shares one AdConfig; isAdEnabled asks it with the
     * key "none".
     */
    private static MivorioActivity.AdConfig helper = new MivorioActivity.AdConfig();
    private Toast toast;
    private MenuItem refreshMenuItem;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * True when the options menu should keep its refresh item; set for expandable playlists and
     * kept across recreation through the saved instance state.
     */
    private boolean needRefreshAction;
    /**
     * Records a request to start the refresh animation made before the refresh menu item exists;
     * onCreateOptionsMenu replays it once the item has been found, and startRefreshAnimation
     * clears it after expanding the item.
     */
    private boolean startProgressWhenReady;

    private Playlist playlist;
    private PlaylistLoadTask pendingLoadTask;

    /**
     * Holds the last text passed to setTrackTitle, even when the title view was not found, so it
     * survives recreation and can be compared against the no_track string to decide whether to
     * overwrite the title.
     */
    private String statusText;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView titleView;
    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * Set by audioServiceConnection when binding completes; it stays non-null after an unexpected
     * disconnect and is only cleared in onDestroy, so callers check it and not serviceBound.
     */
    private AudioService audioService;
    private boolean serviceBound;
    /**
     * True from the moment bindService is called until onStop; together with serviceBound it keeps
     * onStart from binding twice and tells onStop that unbindService is needed.
     */
    private boolean serviceBinding;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;

    /**
     * Remembers which sound request (1 ringtone, 2 notification, 3 alarm) is waiting for a
     * permission dialog or the write-settings screen; -1 means nothing is pending.
     */
    private int permissionRequestCode = -1;
    /**
     * Despite the name, this holds the list position of the chosen track, not a sound type; it is
     * reset to -1 together with permissionRequestCode whenever the request finishes or is
     * cancelled.
     */
    private int pendingRingtoneType = -1;

    /**
     * These flags are set only in the constructor and decide which entries onCreateItemContextMenu
     * offers and which groups onContextItemSelected acts on.
     */
    private boolean ringtoneEnabled;
    private boolean notificationEnabled;
    private boolean alarmEnabled;
    private boolean shareContextEnabled;
    private boolean shareEnabled;

    /**
     * Self-rescheduling runnable that moves the seek bar once per second while the service reports
     * that it is playing.
     */
    private Runnable progressUpdater;
    /**
     * Drives the paused-state blink of the current-time text; titleBlinkOn is the phase that flips
     * on every tick.
     */
    private BlinkTimer blinker;
    private boolean titleBlinkOn;
    /**
     * Created while the activity is constructed, so it is tied to that thread's looper; background
     * callbacks post their UI work through it.
     */
    private final Handler handler = new Handler();

    /**
     * The trackInfo* fields hold the text for the track info dialog (id 2). They are written just
     * before showDialog(2) and saved in onSaveInstanceState, so the dialog can be rebuilt after
     * recreation.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Non-null while a track info request is in progress, that is between showDialog(3) and the
     * result being shown; it is saved so that a recreated activity knows a request was in
     * progress.
     */
    AudioItem trackInfoItem;
    TrackInfoTask trackInfoTask;
    /**
     * Uri of the last live stream whose metadata request failed with code -3 or -1; hasNewHtml
     * compares against it to skip a second request. It is volatile, so a write from any thread is
     * visible to the others.
     */
    volatile String lastLoadedHtml;
    private View trackInfoView;
    boolean showingTrackInfo;

    private Audio554057.CacheSyncTask cacheSyncTask;
    private PlayerType playerType;
    private boolean cacheServiceBound;
    private AudioCacheService cacheService;
    private ServiceConnection cacheServiceConnection;

    /**
     * True when the track resource arrays describe a playlist that the manager service must expand
     * or load, rather than one built directly from the arrays.
     */
    private boolean playlistExpandable;
    /**
     * autoPlayPending asks for the first track to start once both playlist and service are ready;
     * autoPlayTrackIndex does the same for a specific index, with -1 meaning none. The index comes
     * from the "AutoPlayTrack" intent extra.
     */
    private boolean autoPlayPending;
    private int autoPlayTrackIndex;

    /**
     * True between onRetainCustomNonConfigurationInstance and the next onPause, so it marks a
     * configuration change in progress.
     */
    private boolean retainingInstance;

    private int controlsBackgroundColor;
    int themeId;
    private int accentColor;
    private int secondaryColor;
    /**
     * Rotation of the default display when onCreate ran; -1 until then.
     */
    private int displayRotation;

    @Override
    protected final boolean isAdEnabled() {
        // Asks the shared AdConfig whether ads are on for this activity, passing this activity and
        // the key "none".
        return helper.isEnabled(this, "none");
    }

    @Override
    public final String[] getActivityClasses() {
        // Names of the activity classes, read from the activity_000_classes string array resource.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected final String getActivityTitle() {
        return getString(R.string.Audio554057_activity_title);
    }

    @Override
    protected final String getActivityType() {
        return "Audio";
    }

    @Override
    protected final void setContentLayout() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Runs before onCreate, so it only sets defaults and builds the runnables and service
     * connections; none of them touch views until the activity calls them later.
     */
    public Audio554057() {
        themeId = -1;
        playerType = PlayerType.STREAM;
        statusText = null;
        audioService = null;
        serviceBound = false;
        serviceBinding = false;
        ringtoneEnabled = false;
        notificationEnabled = false;
        alarmEnabled = false;
        shareContextEnabled = true;
        shareEnabled = true;
        startProgressWhenReady = false;
        trackInfoItem = null;
        lastLoadedHtml = null;
        showingTrackInfo = false;
        cacheServiceBound = false;
        playlistExpandable = false;
        autoPlayPending = false;
        autoPlayTrackIndex = -1;
        displayRotation = -1;
        retainingInstance = false;
        accentColor = -536870913;
        // The secondary color starts equal to the accent color; applyThemeColors replaces both
        // once a toolbar theme is known.
        secondaryColor = accentColor;

        titleBlinkOn = false;
        // Each tick flips the current-time text between visible and invisible, so a paused track
        // blinks. The tick does nothing until currentTimeView has been looked up.
        blinker = new BlinkTimer(new Runnable() {

            @Override
            public void run() {
                if (currentTimeView != null) {
                    if (titleBlinkOn) {
                        currentTimeView.setVisibility(View.VISIBLE);
                    }
                    else {
                        currentTimeView.setVisibility(View.INVISIBLE);
                    }
                    titleBlinkOn = !titleBlinkOn;
                }
            }
        });
        // Reads the service position in milliseconds and mirrors it on the seek bar and the
        // current-time text, showing 0:00 when the service reports -1. The runnable reposts itself
        // only while the service is playing, so a pause or stop ends the loop on its next tick.
        progressUpdater = new Runnable() {
            @Override
            public void run() {
                if (audioService != null) {
                    if (seekBar != null) {
                        int position = audioService.getPosition();
                        if (position != -1) {
                            seekBar.setProgress(position);
                            setCurrentTime(TimeFormatter.format(position));
                        }
                        else {
                            seekBar.setProgress(position);
                            setCurrentTime("0:00");
                        }
                        if (audioService.isPlaying()) {
                            // 1 second interval
                            seekBar.postDelayed(progressUpdater, 1000);
                        }
                    }
                }
            }
        };
        cacheServiceConnection = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {
                // The binder carries a reference to the service; get() returns the running
                // AudioCacheService instance.
                ServiceBinder binder = (ServiceBinder)service;
                cacheService = (AudioCacheService)binder.serviceReference.get();
                cacheServiceBound = true;
                // Selects the shared cache file first and then merges this activity's own cache
                // file into it; the merge relies on the current cache already being set.
                cacheService.setCurrentCache("audio_cache.dat");
                cacheService.mergeCache("Audio554057_cache.dat");
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
                cacheServiceBound = false;
                // Clears any pending load task, because it would rely on the cache service that
                // has just gone away.
                pendingLoadTask = null;
            }
        };
        // Runs once binding completes. It first refreshes the controls, then reconciles the
        // playlists, then starts any auto-play that was waiting for the service, and finally syncs
        // the shuffle and repeat indicators.
        audioServiceConnection = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {
                ServiceBinder binder = (ServiceBinder)service;
                audioService = (AudioService)binder.serviceReference.get();
                serviceBound = true;
                updatePlaybackUi();
                // A service that is already paused on this playlist makes the time text blink
                // straight away, just as a Paused broadcast would.
                if (audioService != null && isCurrentPlaylistPlaying()) {
                    if (audioService.getState() == AudioService.PlaybackState.Paused) {
                        startTitleBlink();
                    }
                }
                if (playlist != null && audioService != null) {
                    Playlist servicePlaylist = audioService.getPlaylist();
                    // If the service has no tracks yet, it takes this activity's playlist with the
                    // resume position at 0 and auto-resume off.
                    if (servicePlaylist == null || servicePlaylist.size() == 0) {
                        audioService.setPlaylist(playlist);
                        audioService.resumePosition = 0;
                        audioService.setAutoResume(false);
                    }
                    else if (playlist.isSamePlaylist(servicePlaylist)) {
                        playlist = servicePlaylist;
                        audioService.resumePosition = 0;
                        audioService.setAutoResume(false);
                        PlaylistAdapter playlistAdapter = (PlaylistAdapter)recyclerView.getAdapter();
                        if (playlistAdapter != null) {
                            playlistAdapter.setPlaylist(playlist);
                        }
                    }
                    // An explicit track index wins over the generic auto-play flag; both are
                    // cleared after use so that a later reconnect does not start playback again.
                    if (autoPlayTrackIndex >= 0) {
                        playTrack(autoPlayTrackIndex);
                        autoPlayTrackIndex = -1;
                        autoPlayPending = false;
                    }
                    else if (autoPlayPending) {
                        playTrack(0);
                        autoPlayPending = false;
                    }
                }
                updateShuffleIndicator(getShuffleMode());
                updateRepeatIndicator(getRepeatMode());
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
                // Only the flag is cleared; audioService keeps its old reference until onDestroy.
                serviceBound = false;
            }
        };
    }

    private ServiceConnection audioServiceConnection;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setActivityTitle(R.string.Audio554057_activity_title);

        boolean wasShowingTrackInfo = false;

        // Inflates the music controls layout into the stub. With NO_ID the inflated root keeps the
        // id from its own layout, which onToolbarColorsChanged later finds as R.id.music_controls.
        ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // With View.NO_ID the inflated view keeps the id from its own layout.
            stub.setInflatedId(View.NO_ID);
            View inflated = stub.inflate();
            if (inflated == null) {
                stub.setVisibility(View.GONE);
            }
        }
        // The buttons may already have been cached by setPlayPauseVisible, so they are looked up
        // only when still null.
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
        ImageButton imageButton = (ImageButton)findViewById(R.id.prev);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }
        imageButton = (ImageButton)findViewById(R.id.next);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }
        imageButton = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }
        imageButton = (ImageButton)findViewById(R.id.indicator_repeat);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }

        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        // Fixed size lets the RecyclerView skip a relayout of itself when adapter contents change.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Resolved once per instance; the app name resource id is later passed to
        // AppInfo.getAppName for share text.
        if (themeId == -1) {
            themeId = AppInfo.getAppNameResId(this);
        }

        if (savedInstanceState != null) {
            // A restored pending info request (trackInfoItem) counts as showing info too, which
            // changes the playlist age limit chosen below.
            wasShowingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = wasShowingTrackInfo;
            // Restores the uri of the last failed metadata request, so a live stream that failed
            // before is not requested again after rotation.
            lastLoadedHtml = savedInstanceState.getString("LastBad7Html");
            trackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (trackInfoItem != null) {
                wasShowingTrackInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // Puts the last known title back at once, before the service connects and
            // updatePlaybackUi decides what to show.
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        Intent startIntent = getIntent();
        // Auto-play from the launching intent applies only on a fresh start; after recreation the
        // track is already playing or was chosen before.
        if (startIntent != null && savedInstanceState == null) {
            autoPlayTrackIndex = startIntent.getIntExtra("AutoPlayTrack", -1);
            startIntent.getBooleanExtra("fromNotification", false);
        }
        autoPlayPending = false;
    	// If the manager service is already loading or expanding, no new request is sent; a fresh
    	// start only works out whether the playlist is expandable, and the refresh animation is
    	// shown while the work is still running.
    	if (Audio554057_PlaylistManager.isLoadingOrExpanding(this)) {
    		if (savedInstanceState == null) {
    			playlistExpandable = Playlist.isExpandable(this, R.array.Audio554057_track_types,
                        R.array.Audio554057_track_files);
                needRefreshAction = playlistExpandable;
    		}
            if (Audio554057_PlaylistManager.isLoadingOrExpanding(this)) {
                startRefreshAnimation();
            }
        }
        else {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio554057_track_types,
                    R.array.Audio554057_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // The saved playlist may be up to one day old: 24 * 60 * 60 * 1000 = 86,400,000
                // ms. When the info dialog is showing or pending the age limit is 0 instead.
                long maxAgeMs = showingTrackInfo || wasShowingTrackInfo ? 0 : 24 * 60 * 60 * 1000;
                loadPlaylist(maxAgeMs);
            }
            else {
                // A playlist that needs no expanding is built straight from the four resource
                // arrays, tagged with the class name as its id, and shown at once.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.folder = "Audio554057/playlist_7";
                Playlist.PlaylistBuilder tracksBuilder = builder.addTracks(this,
                        R.array.Audio554057_track_files,
                        R.array.Audio554057_track_titles,
                        R.array.Audio554057_track_descriptions,
                        R.array.Audio554057_track_types);
                tracksBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
                tracksBuilder.shuffleMode = getShuffleMode();
                tracksBuilder.repeatMode = getRepeatMode();
                // The class name is the playlist id; isSamePlaylist comparisons between the
                // activity and the service rely on it matching across restarts.
                tracksBuilder.id = getClass().getName();
                playlist = tracksBuilder.build();
                refreshPlaylistView();
            }
        }

        // Hardware volume keys adjust the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout contentAdLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
        AdHelper.loadAd(this, contentAdLayout);
        WindowManager windowManager = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // Passing -1 makes applyThemeColors derive the colors from the toolbar theme.
        applyThemeColors(-1);
    }

    /**
     * A textColor of -1 means "derive from the toolbar theme": the accent becomes the theme's text
     * color turned into a control color. Any other value is used as the accent as is. The
     * secondary color is always recomputed from the toolbar text color and the accent, or equals
     * the accent when there is no toolbar theme.
     */
    private void applyThemeColors(int textColor) {
        if (textColor == -1) {
            int toolbarId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (toolbarId != 0) {
                accentColor = ThemeUtils.getControlColor(ThemeUtils.getTextColor(this, toolbarId));
            }
        }
        else {
            accentColor = textColor;
        }

        secondaryColor = accentColor;
        int toolbarId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (toolbarId != 0) {
            secondaryColor = ThemeUtils.getSecondaryColor(ThemeUtils.getTextColor(this, toolbarId), accentColor);
        }
        ImageView drawable = (ImageView)findViewById(R.id.play);
        if (drawable != null) {
            drawable.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        drawable = (ImageView)findViewById(R.id.pause);
        if (drawable != null) {
            drawable.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        TextView textView = (TextView)findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(accentColor);
        }
        textView = (TextView)findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(accentColor);
        }
        drawable = (ImageView)findViewById(R.id.prev);
        if (drawable != null) {
            drawable.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        drawable = (ImageView)findViewById(R.id.next);
        if (drawable != null) {
            drawable.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        // Shuffle and repeat start in the secondary color; updateShuffleIndicator and
        // updateRepeatIndicator switch them to the accent color when a mode is active.
        drawable = (ImageView)findViewById(R.id.indicator_shuffle);
        if (drawable != null) {
            drawable.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        drawable = (ImageView)findViewById(R.id.indicator_repeat);
        if (drawable != null) {
            drawable.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        textView = (TextView)findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(accentColor);
        }
    }

    @Override
    protected final void onToolbarColorsChanged(int controlsColor, int textColor) {
        // -1 means no background color was given, so the controls background keeps its current
        // color while the text colors are still updated.
        if (controlsColor != -1) {
            controlsBackgroundColor = controlsColor;
            LinearLayout musicControlsLayout = (LinearLayout)findViewById(R.id.music_controls);
            if (musicControlsLayout != null) {
                musicControlsLayout.setBackgroundColor(controlsBackgroundColor);
            }
        }

        applyThemeColors(textColor);
    }

    /**
     * Lowercases "Audio" and appends "_event", returning "audio_event".
     */
    private static final String getEventName() {
        String name = "Audio";
        return name.toLowerCase() + "_event";
    }

    @Override
    public void onStart() {
        super.onStart();

        // The player type is re-read on every start, so a preference change takes effect after
        // leaving and returning.
        playerType = PodcastPreferences.getPlayerType(this);

        // Binds only when neither bound nor binding; BIND_AUTO_CREATE creates the service if
        // needed. The START action and player type 0 travel in the bind intent.
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            Intent intent = new Intent("com.mivorio.dev661033.app997082.audio.action.START",
                    null, this, AudioService.class);
            intent.putExtra("com.mivorio.dev661033.app997082.extra.PLAYER_TYPE", 0);
            bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }
        // Each receiver is registered once per start and set to null when onStop unregisters it,
        // so the null check prevents a double registration.
        if (audioServiceReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev661033.app997082.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.mivorio.dev661033.app997082.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.mivorio.dev661033.app997082.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.mivorio.dev661033.app997082.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.mivorio.dev661033.app997082.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver,
                        intentFilter);
            }
        }

        if (setRingtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev661033.app997082.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.mivorio.dev661033.app997082.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver,
                        intentFilter);
            }
        }

        if (playlistManagerReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev661033.app997082.Audio554057.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.mivorio.dev661033.app997082.Audio554057.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.mivorio.dev661033.app997082.Audio554057.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.mivorio.dev661033.app997082.Audio554057.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.mivorio.dev661033.app997082.Audio554057.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver,
                        intentFilter);
            }
        }

        // Refreshes the controls from whatever service state is known now; it runs again when the
        // connection completes.
        updatePlaybackUi();
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // Only after a stop and restart: an already expanded playlist is expanded again, and a
        // saved one is reloaded with the one-day age limit.
        if (playlistExpandable) {
            AdHelper.refresh();
            PlaylistStatus status = Audio554057_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                startPlaylistExpand();
            }
            else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(24 * 60 * 60 * 1000);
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

        // Stores the scroll position, player state and current track in the activity's preferences
        // so restoreListPosition can return to them.
        saveListState();
        retainingInstance = false;
    }

    @Override
    public final void reloadAds() {
        super.reloadAds();

        LinearLayout contentAdLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
        AdHelper.loadAd(this, contentAdLayout);
    }

    @Override
    public void onStop() {
        super.onStop();

        // Saves the expandable playlist unless the manager service is already saving or expanding,
        // since that work writes the file itself.
        if (playlistExpandable) {
            if (!Audio554057_PlaylistManager.isSavingOrExpanding(this)) {
                savePlaylist();
            }
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        // unbindService is needed whether the bind finished or is still pending; both flags are
        // then cleared so onStart binds again.
        if (serviceBound || serviceBinding) {
            unbindService(audioServiceConnection);
            serviceBound = false;
            serviceBinding = false;
        }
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

        // Dropping the cached views makes the next updatePlaybackUi look them up again, and a null
        // titleView also forces it to re-read the now-playing title.
        titleView = null;
        seekBar = null;

        resetTitleBlink();
        stopRefreshAnimation();
    }

    @Override
    public void onDestroy() {
        // Cancels an in-flight track info fetch so its callback cannot show a dialog on a
        // destroyed activity.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        trackInfoItem = null;
        audioService = null;

        super.onDestroy();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that the activity is being recreated for a configuration change; onPause clears
        // the flag.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Only a pending request is saved; onCreate treats its presence as "info dialog showing".
        if (trackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", trackInfoItem);
        }
        outState.putString("LastBad7Html", lastLoadedHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll position is read from the dialog only while it is visible; otherwise the last
        // stored value is written, if any.
        if (showingTrackInfo) {
            if (trackInfoView != null) {
                View scrollView = trackInfoView.findViewById(R.id.scrollview);
                if (scrollView != null) {
                    trackInfoScrollY = scrollView.getScrollY();
                    outState.putInt("TrackInfoScrollY", trackInfoScrollY);
                }
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Asks the manager service to build the playlist from the resource arrays. The empty template
     * carrying folder, modes and id is handed over through the manager's static current playlist
     * before the service starts. The service saves the JSON file after expanding and reports
     * PLAYLIST_EXPANDED or ERROR.
     */
    private void startPlaylistExpand() {
    	Intent serviceIntent = new Intent("com.mivorio.dev661033.app997082.Audio554057.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Audio554057_PlaylistManager.class);

    	Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.folder = "Audio554057/playlist_7";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.id = getClass().getName();
    	Audio554057_PlaylistManager.setCurrentPlaylist(builder.build());
    	serviceIntent.putExtra("com.mivorio.dev661033.app997082.PlaylistManager.extra.FILES_RES_ID", R.array.Audio554057_track_files);
        serviceIntent.putExtra("com.mivorio.dev661033.app997082.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio554057_track_titles);
        serviceIntent.putExtra("com.mivorio.dev661033.app997082.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio554057_track_descriptions);
        serviceIntent.putExtra("com.mivorio.dev661033.app997082.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio554057_track_types);
    	serviceIntent.putExtra("com.mivorio.dev661033.app997082.PlaylistManager.extra.FILENAME", "Audio554057_playlist.json");
    	serviceIntent.putExtra("com.mivorio.dev661033.app997082.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                true);
    	startService(serviceIntent);
    	startRefreshAnimation();
    }

    /**
     * Creates the adapter on first use and afterwards only swaps its playlist, then scrolls back
     * to the saved position. Pending auto-play runs only when the service is stopped, or paused on
     * a different playlist, so an active session is not interrupted; either way the request is
     * consumed.
     */
    private void refreshPlaylistView() {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            PlaylistAdapter playlistAdapter = new PlaylistAdapter(
                    this, this, this, playlist,
                    R.layout.audio_list_row_audio554057);
            recyclerView.setAdapter(playlistAdapter);
        }
        else {
            PlaylistAdapter playlistAdapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (playlistAdapter != null) {
                playlistAdapter.setPlaylist(playlist);
            }
        }

        restoreListPosition();
        if (playlist != null && audioService != null) {
            if (autoPlayTrackIndex >= 0) {
                boolean isSamePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() ||
                        (audioService.isPaused() && !isSamePlaylist)) {
                    playTrack(autoPlayTrackIndex);
                }
                autoPlayTrackIndex = -1;
                autoPlayPending = false;
            }
            else if (autoPlayPending) {
                boolean isSamePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() ||
                        (audioService.isPaused() && !isSamePlaylist)) {
                    playTrack(0);
                }
                autoPlayPending = false;
            }
        }
    }

    @Override
    public final void onItemClick(int position) {
        // Negative positions (for example RecyclerView's NO_POSITION) are ignored.
        if (position < 0) {
            return;
        }
        playTrack(position);
        getEventName();
        getString(R.string.Audio554057_activity_title);
    }

    /**
     * Sets the playlist's current index first, then takes the item from the adapter; nothing is
     * sent unless both the item and the service exist. The service receives this playlist, resume
     * position 0 and auto-resume off, then a play intent carrying the index. If the binding was
     * lost, the same intent is used to bind again.
     */
    private void playTrack(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }

        AudioItem item = null;
        PlaylistAdapter playlistAdapter = (PlaylistAdapter) recyclerView.getAdapter();
        if (playlistAdapter != null) {
            item = playlistAdapter.getItem(index);
        }

        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.resumePosition = 0;
            audioService.setAutoResume(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.mivorio.dev661033.app997082.extra.TRACK_INDEX", index);
            startService(intent);
            // Clearing the cached title view makes updatePlaybackUi replace the title with the new
            // track's now-playing text.
            titleView = null;
            if (!serviceBound) {
                serviceBinding = true;
                bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
            }
            else {
                updatePlaybackUi();
            }
        }
    }

    private SharedPreferences getPrefs() {
        // Shared preferences file holding the REPEAT_MODE and PLAYLIST_MODE names; it is separate
        // from the per-activity preferences used for list position.
        return getSharedPreferences("com.mivorio.dev661033.app997082.AudioActivity", MODE_PRIVATE);
    }
    
    /**
     * Applies the mode to the service and the local playlist, updates the indicator, and stores
     * the enum name with a synchronous commit. The toast is shown only for a non-empty message, so
     * the menu paths that pass null stay silent.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastMessage) {
    	if (audioService != null) {
    		audioService.setRepeatMode(repeatMode);
    	}
    	if (playlist != null) {
    		playlist.repeatMode = repeatMode;
    	}
        updateRepeatIndicator(repeatMode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor edit = prefs.edit();
            if (edit != null) {
                edit.putString("REPEAT_MODE", repeatMode.name());
                edit.commit();
            }
        }
        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }
    
    /**
     * Shuffles the local playlist when switching to SHUFFLE, then updates the service's playlist.
     * When both are the same instance, as after the service connection adopts the service's
     * playlist, its order already matches and it is not shuffled a second time.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toastMessage) {
    	if (playlist != null) {
    		playlist.shuffleMode = shuffleMode;
    		if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
    		    playlist.shuffle();
            }
    	}

        Playlist serviceList = null;
    	if (audioService != null) {
            serviceList = audioService.getPlaylist();
        }

        if (serviceList != null) {
            serviceList.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                if (playlist == null || !serviceList.hasSameOrder(playlist)) {
                    serviceList.shuffle();
                }
            }
        }

        updateShuffleIndicator(shuffleMode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor edit = prefs.edit();
            if (edit != null) {
                edit.putString("PLAYLIST_MODE", shuffleMode.name());
                edit.commit();
            }
        }
        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }
    
    /**
     * Because the stored mode falls back to OFF whenever preferences exist, the playlist, service
     * and default fallbacks are used only when the preferences object is null.
     */
    private Playlist.RepeatMode getRepeatMode() {
    	Playlist.RepeatMode repeatMode = getStoredRepeatMode();
    	if (repeatMode == null) {
    		if (playlist != null) {
    			repeatMode = playlist.repeatMode;
    		}
    		else if (audioService != null) {
    			repeatMode = audioService.getRepeatMode();
    		}
    		else {
    			// give a default if all else fails
    			repeatMode = Playlist.RepeatMode.OFF;
    		}
    	}
    	return repeatMode;
    }
    
    private Playlist.ShuffleMode getShuffleMode() {
    	Playlist.ShuffleMode shuffleMode = getStoredShuffleMode();
    	if (shuffleMode == null) {
            if (playlist != null) {
    			shuffleMode = playlist.shuffleMode;
    		}
    		else if (audioService != null) {
    			shuffleMode = audioService.getShuffleMode();
    		}
    		else {
    			// give a default if all else fails
    			shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
    		}
    	}
    	return shuffleMode;
    }

    /**
     * Enum.valueOf throws IllegalArgumentException for a stored name that is not a RepeatMode
     * constant; a missing key yields OFF.
     */
    private Playlist.RepeatMode getStoredRepeatMode() {
    	Playlist.RepeatMode repeatMode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            repeatMode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }
        return repeatMode;
    }

    /**
     * A missing key yields SEQUENTIAL; an unknown stored name makes Enum.valueOf throw.
     */
    private Playlist.ShuffleMode getStoredShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            shuffleMode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        return shuffleMode;
    }
    
    private void restoreListPosition() {
        // Reads the activity's own preferences (getPreferences), not the shared file from
        // getPrefs; position 0 is used when nothing was saved.
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    private void saveListState() {
        if (layoutManager != null) {
            // -1 means no row is fully visible, for example in an empty list, and is stored as 0.
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == -1) {
                listIndex = 0;
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor edit = prefs.edit();
                if (edit != null) {
                    edit.putInt("listIndex", listIndex);
                    if (playlist != null) {
                        edit.putString("playerState", playlist.playerState.name());
                        edit.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    edit.commit();
                }
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // Share is forced into the action bar with its own icon; when sharing is off the item is
        // removed from the inflated menu.
        if (shareEnabled) {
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

        // keep a reference to the refresh item so the refresh progress can be shown on it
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

        return super.createOptionsMenu(inflater, menu);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
    	MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
    	if (shuffleItem != null) {
    		SubMenu subMenu = shuffleItem.getSubMenu();
    		if (subMenu != null) {
    			// Radio-style submenus are re-checked each time the menu opens, so they always
    			// match the current modes, including changes made with the indicator buttons.
    			MenuItem thisItem = subMenu.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL
                        ? R.id.shuffle_mode_off
                        : R.id.shuffle_mode_on);
    			if (thisItem != null) {
    				thisItem.setChecked(true);
    			}
    		}
    	}
    	MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
    	if (repeatItem != null) {
    		SubMenu subMenu = repeatItem.getSubMenu();
    		if (subMenu != null) {
    			MenuItem thisItem = null;
    			Playlist.RepeatMode repeatMode = getRepeatMode();
    			switch (repeatMode) {
    			case ONE_TRACK:
    				thisItem = subMenu.findItem(R.id.repeat_mode_single);
    				break;
    			case ALL_TRACKS:
    				thisItem = subMenu.findItem(R.id.repeat_mode_all);
    				break;
    			default:
    				thisItem = subMenu.findItem(R.id.repeat_mode_off);
    				break;
    			}
    			if (thisItem != null) {
    				thisItem.setChecked(true);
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
            {
                // The list position is saved before expanding, so refreshPlaylistView can scroll
                // back once PLAYLIST_EXPANDED arrives.
                saveListState();
                startPlaylistExpand();
                getEventName();
                getString(R.string.Audio554057_activity_title);
                handled = true;
            }
                break;
            // handled stays false for both shuffle items, so super.onOptionsItemSelected also
            // receives them.
            case R.id.shuffle_mode_off:
            {
            	String message = null;
            	setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, message);
            }
            	break;
            case R.id.shuffle_mode_on:
            {
            	String message = null;
            	setShuffleMode(Playlist.ShuffleMode.SHUFFLE, message);
            }
            	break;
            // Repeat changes apply only when a playlist exists; otherwise the item falls through
            // to the superclass.
            case R.id.repeat_mode_all:
            	if (playlist != null) {
                	String message = null;
            		setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, message);
                    handled = true;
            	}
            	break;
            case R.id.repeat_mode_off:
            	if (playlist != null) {
                	String message = null;
            		setRepeatMode(Playlist.RepeatMode.OFF, message);
                    handled = true;
            	}
            	break;
            case R.id.repeat_mode_single:
            	if (playlist != null) {
                	String message = null;
            		setRepeatMode(Playlist.RepeatMode.ONE_TRACK, message);
                    handled = true;
            	}
            	break;
            case R.id.stop:
            {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(),
                            null, this, audioService.getClass());
                    startService(intent);
                }
                handled = true;
            }
            	break;
            case R.id.goto_current_track:
                // Scrolls to the current track when the playlist has one; an index of -1 shows a
                // no_current_track toast.
                if (playlist != null && playlist.getCurrentIndex() != -1) {
                    layoutManager.scrollToPosition(playlist.getCurrentIndex());
                } else {
                    Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                }
            	handled = true;
            	break;
            case R.id.share:
            {
                // Share text precedence: the service's now-playing text, plus the uri for remote
                // items. Otherwise the local current item is formatted by getNowPlayingText. If
                // both are empty, "listening to" uses the app name. A no_track title is not
                // shared.
                String text = "";
                if (audioService != null && audioService.hasCurrentTrack()) {
                    String title = audioService.getNowPlayingText();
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
                }
                else if (playlist != null) {
                    if (playlist.getCurrentIndex() != -1) {
                        text = getNowPlayingText(playlist.getCurrentItem());
                    }
                }
                if (text.length() == 0) {
                    text = getString(R.string.listening_to, AppInfo.getAppName(this, themeId));
                }
                final Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra("android.intent.extra.TEXT", text);
                startActivity(shareIntent);
            }
            	handled = true;
            	break;
            default:
            	break;
        }
        return (handled || super.onOptionsItemSelected(item));
    }
    
    /**
     * Returns true whenever the service holds the same playlist as this activity, whatever its
     * playback state, so paused and stopped sessions count too.
     */
    private boolean isCurrentPlaylistPlaying() {
    	boolean isPlaying = false;
    	if (audioService != null && playlist != null) {
        	Playlist servicePlaylist = audioService.getPlaylist();
    		if (playlist.isSamePlaylist(servicePlaylist)) {
    			isPlaying = true;
    		}
    	}
    	return isPlaying;
    }

    /**
     * Each entry's group id encodes the action (1 ringtone, 2 notification, 3 alarm, 4 share, 6
     * info) and its item id carries the list position; onContextItemSelected decodes both.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position) {
        if (playlist != null) {
            if (playlist.isValidIndex(position)) {
                AudioItem item = playlist.getItem(position);
                if (item != null) {
                    menu.setHeaderTitle(item.title);
                    menu.add(6, position, 0, R.string.audio_context_menu_track_info);
                }
                else {
                    menu.setHeaderTitle(R.string.audio_context_menu_title);
                }
                if (ringtoneEnabled) {
                    // The ringtone entry is offered only on devices that report telephony.
                    if (isPhone()) {
                        menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
                    }
                }
                if (notificationEnabled) {
                    menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
                }
                if (alarmEnabled) {
                    menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
                }
                if (shareContextEnabled) {
                    menu.add(4, position, 0, R.string.audio_context_menu_share);
                }
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The item id is the list position stored when the menu was built; -1 means no position
        // and goes to the superclass.
        int position = item.getItemId();
        if (position != -1) {
            boolean handled = false;
            int type = item.getGroupId();
            switch (type) {
                case 1:
                    if (ringtoneEnabled) {
                        // Setting a system sound needs write-settings access first; without it the
                        // user is sent to the settings screen, and the request resumes in
                        // onActivityResult.
                        if (canWriteSettings()) {
                            setSoundWithPermission(1, position);
                        }
                        else {
                            requestWriteSettings(1, position);
                        }
                    }
                    break;
                case 2:
                    if (notificationEnabled) {
                        if (canWriteSettings()) {
                            setSoundWithPermission(2, position);
                        }
                        else {
                            requestWriteSettings(2, position);
                        }
                    }
                    break;
                case 3:
                    if (alarmEnabled) {
                        if (canWriteSettings()) {
                            setSoundWithPermission(3, position);
                        }
                        else {
                            requestWriteSettings(3, position);
                        }
                    }
                    break;
                case 4:
                    if (shareContextEnabled) {
                        Intent shareIntent = null;
                        // Shares one specific item, formatted like the menu share; the app name is
                        // the fallback text when the item gives nothing.
                        if (playlist != null) {
                            AudioItem shareItem = playlist.getItem(position);
                            if (shareItem != null) {
                                String nowPlaying = getNowPlayingText(shareItem);
                                String intentText = nowPlaying;
                                if (intentText.length() == 0) {
                                    intentText = getString(R.string.listening_to, AppInfo.getAppName(this, themeId));
                                }
                                shareIntent = new Intent(Intent.ACTION_SEND);
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra("android.intent.extra.TEXT", intentText);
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
                // Stores the item and shows the progress dialog; onPrepareDialog for id 3 starts
                // the actual fetch.
                case 6:
                    if (playlist != null) {
                        AudioItem infoItem = playlist.getItem(position);
                        if (infoItem != null) {
                            trackInfoItem = infoItem;
                            showDialog(3);
                        }
                    }
                    break;
                // Downloads a remote, non-live track and plays it afterwards. The play intent is
                // wrapped in a PendingIntent that the cache service fires once the download is
                // done. The playlist load intent travels with it, so the service can load this
                // playlist by itself.
                case 11:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            if (audioItem.isRemote()) {
                                if (!audioItem.type.isLiveStream()) {
                                    // Separate request codes from IdGenerator keep this
                                    // PendingIntent and the load PendingIntent from matching each
                                    // other or earlier ones.
                                    int requestCode = IdGenerator.next();
                                    Playlist servicePlaylist = playlist;
                                    String titleString = audioItem.title;
                                    Intent serviceIntent = new Intent("com.mivorio.dev661033.app997082.audio.action.PLAY",
                                            null, this, AudioService.class);
                                    serviceIntent.putExtra("com.mivorio.dev661033.app997082.extra.TRACK_INDEX", position);
                                    serviceIntent.putExtra("com.mivorio.dev661033.app997082.extra.PLAYER_TYPE", 0);
                                    if (servicePlaylist != null) {
                                        serviceIntent.putExtra("com.mivorio.dev661033.app997082.extra.PLAYLIST_ID", servicePlaylist.id);
                                    }
                                    serviceIntent.putExtra("com.mivorio.dev661033.app997082.extra.PLAYLIST_MANAGER_PREFIX", Audio554057_PlaylistManager.getActionPrefix());
                                    if (titleString != null && !titleString.isEmpty()) {
                                        serviceIntent.putExtra("com.mivorio.dev661033.app997082.extra.TITLE", titleString);
                                    }

                                    Intent autoPlayIntent = Audio554057_PlaylistManager.createLoadIntent(this, "Audio554057_playlist.json");
                                    PendingIntent autoPlayPendingIntent = PendingIntent.getService(this, IdGenerator.next(), autoPlayIntent, 0);
                                    serviceIntent.putExtra("com.mivorio.dev661033.app997082.extra.PLAYLIST_LOAD_INTENT", autoPlayPendingIntent);

                                    PendingIntent pendingIntent = PendingIntent.getService(this, requestCode, serviceIntent, 0);
                                    if (pendingIntent != null) {
                                        // With the cache service bound it is called directly;
                                        // otherwise the same request is sent as a DOWNLOAD intent,
                                        // which starts the service.
                                        if (cacheService != null) {
                                            cacheService.startDownload(audioItem.uri, false, true, pendingIntent);
                                        }
                                        else {
                                            Intent intent = new Intent("com.mivorio.dev661033.app997082.AudioCache.action.DOWNLOAD", null,
                                                    getApplicationContext(), AudioCacheService.class);
                                            intent.putExtra("com.mivorio.dev661033.app997082.extra.FROM_URI", audioItem.uri);
                                            intent.putExtra("com.mivorio.dev661033.app997082.extra.AUTOPLAY", true);
                                            intent.putExtra("com.mivorio.dev661033.app997082.extra.AUTOPLAY_INTENT", pendingIntent);
                                            startService(intent);
                                        }

                                        getEventName();
                                        getString(R.string.Audio554057_activity_title);
                                    }
                                    else {
                                        Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                                    }
                                }
                            }
                        }
                    }
                    break;
                // Queues a download without auto-play; live streams and local items are skipped.
                case 12:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            if (audioItem.isRemote()) {
                                if (!audioItem.type.isLiveStream()) {
                                    if (cacheService != null) {
                                        cacheService.download(audioItem.uri);
                                    }
                                    else {
                                        Intent intent = new Intent("com.mivorio.dev661033.app997082.AudioCache.action.DOWNLOAD", null,
                                                getApplicationContext(), AudioCacheService.class);
                                        intent.putExtra("com.mivorio.dev661033.app997082.extra.FROM_URI", audioItem.uri);
                                        intent.putExtra("com.mivorio.dev661033.app997082.extra.AUTOPLAY", false);
                                        startService(intent);
                                    }
                                }
                            }
                        }
                    }
                    break;
                // Cancelling needs the bound cache service; without it the request is dropped.
                case 13:
                    if (playlist != null) {
                        if (cacheService != null) {
                            AudioItem audioItem = playlist.getItem(position);
                            if (audioItem != null) {
                                cacheService.cancelDownload(audioItem.uri);
                            }
                        }
                    }
                    break;
                // Both groups simply play the chosen position.
                case 14:
                    playTrack(position);
                    getEventName();
                    getString(R.string.Audio554057_activity_title);
                    break;
                case 15:
                    playTrack(position);
                    getEventName();
                    getString(R.string.Audio554057_activity_title);
                    break;
                // Pauses only when the service holds this playlist and the position is its current
                // track, so a menu opened on another row cannot pause playback.
                case 16:
                    if (audioService != null) {
                        if (playlist != null) {
                            Playlist servicePlaylist = audioService.getPlaylist();
                            if (playlist.isSamePlaylist(servicePlaylist)) {
                                if (playlist.isCurrentIndex(position)) {
                                    audioService.resumePosition = 0;
                                    audioService.setAutoResume(false);
                                    Intent pauseIntent = new Intent(audioService.getPauseAction(), null,
                                            this, audioService.getClass());
                                    startService(pauseIntent);
                                }
                            }
                        }
                    }
                    break;
                case 17:
                    if (audioService != null) {
                        if (playlist != null) {
                            Playlist servicePlaylist = audioService.getPlaylist();
                            if (playlist.isSamePlaylist(servicePlaylist)) {
                                if (playlist.isCurrentIndex(position)) {
                                    audioService.resumePosition = 0;
                                    audioService.setAutoResume(false);
                                    Intent stopIntent = new Intent(audioService.getStopAction(), null,
                                            this, audioService.getClass());
                                    startService(stopIntent);
                                }
                            }
                        }
                    }
                    break;
                // For the playing track this seeks to 0 and clears the saved progress. For any
                // other track only the cache service's stored progress is reset, and that requires
                // the bound cache service.
                case 18:
                    // Rewind the track to the start
                    if (audioService != null) {
                        if (playlist != null) {
                            Playlist servicePlaylist = audioService.getPlaylist();
                            if (playlist.isSamePlaylist(servicePlaylist) && playlist.isCurrentIndex(position)) {
                                audioService.resumePosition = 0;
                                audioService.setAutoResume(false);
                                audioService.seekTo(0);
                                if (cacheService != null) {
                                    cacheService.setItemProgress(playlist.getUri(position), 0);
                                }
                                handled = true;
                            }
                            else if (cacheService != null) {
                                cacheService.setItemProgress(playlist.getUri(position), 0);
                                handled = true;
                            }
                            // Redraws the list so rows showing saved progress pick up the reset.
                            if (handled) {
                                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                                if (adapter != null) {
                                    adapter.notifyDataSetChanged();
                                }
                            }
                        }
                    }
                    break;
                // The bound cache service deletes the file directly; otherwise a DELETE intent
                // carries the uri.
                case 19:
                    // Delete the cached file
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            if (cacheService != null) {
                                cacheService.deleteCacheFile(audioItem.uri);
                            }
                            else {
                                Intent intent = new Intent("com.mivorio.dev661033.app997082.AudioCache.action.DELETE", null,
                                        getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev661033.app997082.extra.FROM_URI", audioItem.uri);
                                startService(intent);
                            }
                        }
                    }
                    break;
                default:
                    return super.onContextItemSelected(item);
            }
            // Every listed group reports the event as consumed, whether or not it acted.
            return true;
        }
        return super.onContextItemSelected(item);
    }

    /**
     * requestCode is the menu group (1, 2 or 3) and position the track. They are stored first so
     * the rationale dialog and onRequestPermissionsResult can resume the request. With storage
     * permission granted, groups 1, 2 and 3 map to RingtoneManager types 1, 2 and 4 and the
     * pending state is cleared at once.
     */
    private void setSoundWithPermission(int requestCode, int position) {
        permissionRequestCode = requestCode;
        pendingRingtoneType = position;

        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
            // If the user has denied before, an explanation dialog comes first; OK sends the
            // permission request with the stored code, while Cancel, other buttons and back clear
            // the pending request.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(
                                        Audio554057.this,
                                        new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"},
                                        permissionRequestCode);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                                // cancel
                                permissionRequestCode = -1;
                                pendingRingtoneType = -1;
                                break;
                            default:
                                // cancel
                                permissionRequestCode = -1;
                                pendingRingtoneType = -1;
                                break;
                        }
                    }
                };
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // cancel
                        permissionRequestCode = -1;
                        pendingRingtoneType = -1;
                    }
                };
                showPermissionDialog(getString(R.string.file_save_permission_request), listener, cancelListener);
            } else {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this,
                        new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"},
                        requestCode);
            }
        }
        else {
            switch (requestCode) {
                case 1:
                    setSystemSound(position, 1);
                    break;
                case 2:
                    setSystemSound(position, 2);
                    break;
                case 3:
                    setSystemSound(position, 4);
                    break;
            }
            permissionRequestCode = -1;
            pendingRingtoneType = -1;
        }
    }
    /**
     * One listener serves both buttons and tells them apart by the which argument; dismissing with
     * back goes to cancelListener instead.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        AlertDialog alertDialog = new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create();
        alertDialog.show();
    }

    /**
     * Request codes 1 to 3 are the sound groups; granting calls setSystemSound with the matching
     * RingtoneManager type, and an empty result array means the request was cancelled. The pending
     * state is cleared in every case, including unknown codes passed to the superclass.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setSystemSound(pendingRingtoneType, 1);
                }
                break;
            }
            case 2: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setSystemSound(pendingRingtoneType, 2);
                }
                break;
            }
            case 3: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setSystemSound(pendingRingtoneType, 4);
                }
                break;
            }
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }
        permissionRequestCode = -1;
        pendingRingtoneType = -1;
    }

    /**
     * Shows an explanation and, on OK, opens the system screen that grants this package
     * write-settings access with request code 50; onActivityResult then checks the result and
     * resumes the stored request.
     */
    private void requestWriteSettings(int requestCode, int position) {
        permissionRequestCode = requestCode;
        pendingRingtoneType = position;

        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE: {
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:" + "com.mivorio.dev661033.app997082"));
                        startActivityForResult(intent, 50);
                        break;
                    }
                    case DialogInterface.BUTTON_NEGATIVE:
                        // cancel
                        permissionRequestCode = -1;
                        pendingRingtoneType = -1;
                        break;
                    default:
                        // cancel
                        permissionRequestCode = -1;
                        pendingRingtoneType = -1;
                        break;
                }
            }
        };
        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                // cancel
                permissionRequestCode = -1;
                pendingRingtoneType = -1;
            }
        };
        showPermissionDialog(getString(R.string.write_settings_permission_request), listener, cancelListener);
    }

    private boolean canWriteSettings() {
        boolean canWrite = true;
        // Before Android M (API 23) write-settings access is granted at install time, so the check
        // always passes there.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canWrite = Settings.System.canWrite(this);
        }
        return canWrite;
    }

    /**
     * Called by the metadata and tag callbacks; it clears the pending request and posts the UI
     * work through handler so that dialogs are changed on the handler's thread. The progress
     * dialog is removed, the fields are filled, and the info dialog is shown.
     */
    void showTrackInfo(final AudioItem item, final ShoutcastInfo info) {
        trackInfoTask = null;
        trackInfoItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(3);
                    String newline = System.getProperty("line.separator");
                    // Info that is null or the empty() instance shows only the item title. With
                    // info, a title "Radio" and song "Tune" give "Radio", two line separators,
                    // then "Tune". A non-zero status selects the online text.
                    if (info != null && info != ShoutcastInfo.empty()) {
                        if (info.getSongTitle().length() > 0) {
                            trackInfoTitle = item.title + newline + newline + info.getSongTitle();
                        }
                        else {
                            trackInfoTitle = item.title;
                        }
                        trackInfoShoutcast = getString(info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) +
                                newline +
                                getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) +
                                newline +
                                getString(R.string.metadata_peak_listeners, info.peakListeners) +
                                newline +
                                getString(R.string.metadata_max_listeners, info.maxListeners) +
                                newline +
                                getString(R.string.metadata_bitrate, info.bitrate);
                    }
                    else {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }
                    // Stream info has no tags, so artist, album and year are blank and
                    // onPrepareDialog hides those sections.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    hasNewHtml(item.uri);
                }
            });
        }
    }

    /**
     * True for a non-null uri other than the last one whose metadata request failed.
     */
    private boolean hasNewHtml(String html) {
        return html != null && !html.equals(lastLoadedHtml);
    }

    /**
     * These are managed dialogs: onCreateDialog runs once per id and onPrepareDialog before every
     * show. removeDialog(3) discards the progress dialog, so each request gets a fresh one. Id 2
     * is the info dialog built around trackInfoView, id 3 is the indeterminate progress dialog.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        switch (id) {
            case 2: {
                LayoutInflater factory = LayoutInflater.from(this);
                trackInfoView = factory.inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // OK and back both mark the info dialog closed, so
                                // onSaveInstanceState stops saving its scroll position and
                                // recreation does not show it again.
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
            }
            break;
            case 3:
                ProgressDialog trackInfoDialog = new ProgressDialog(this);
                dialog = trackInfoDialog;
                trackInfoDialog.setMessage(getString(R.string.getting_track_info));
                trackInfoDialog.setIndeterminate(true);
                trackInfoDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Cancelling the progress dialog cancels the running task and clears the
                        // request; with no task running the dialog stays, as no removeDialog
                        // happens.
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

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case 2:
                // Each section (artist, album, year, stream info, description) is shown with its
                // heading and divider only when its text is non-empty and hidden otherwise; a
                // missing title uses the track_has_no_title string.
                if (showingTrackInfo) {
                    if (trackInfoView != null) {
                        TextView titleTextView = (TextView) trackInfoView.findViewById(R.id.title_text);
                        if (titleTextView != null) {
                            if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                                titleTextView.setText(trackInfoTitle);
                            }
                            else {
                                titleTextView.setText(getString(R.string.track_has_no_title));
                            }
                        }
                        View heading = trackInfoView.findViewById(R.id.artist_heading);
                        View line = trackInfoView.findViewById(R.id.artist_line);
                        TextView textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                        if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                            if (heading != null) {
                                heading.setVisibility(View.VISIBLE);
                            }
                            if (line != null) {
                                line.setVisibility(View.VISIBLE);
                            }
                            if (textView != null) {
                                textView.setText(trackInfoArtist);
                                textView.setVisibility(View.VISIBLE);
                            }
                        } else {
                            if (heading != null) {
                                heading.setVisibility(View.GONE);
                            }
                            if (line != null) {
                                line.setVisibility(View.GONE);
                            }
                            if (textView != null) {
                                textView.setVisibility(View.GONE);
                            }
                        }
                        heading = trackInfoView.findViewById(R.id.album_heading);
                        line = trackInfoView.findViewById(R.id.album_line);
                        textView = (TextView) trackInfoView.findViewById(R.id.album_text);
                        if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                            if (heading != null) {
                                heading.setVisibility(View.VISIBLE);
                            }
                            if (line != null) {
                                line.setVisibility(View.VISIBLE);
                            }
                            if (textView != null) {
                                textView.setText(trackInfoAlbum);
                                textView.setVisibility(View.VISIBLE);
                            }
                        } else {
                            if (heading != null) {
                                heading.setVisibility(View.GONE);
                            }
                            if (line != null) {
                                line.setVisibility(View.GONE);
                            }
                            if (textView != null) {
                                textView.setVisibility(View.GONE);
                            }
                        }
                        heading = trackInfoView.findViewById(R.id.year_heading);
                        line = trackInfoView.findViewById(R.id.year_line);
                        textView = (TextView) trackInfoView.findViewById(R.id.year_text);
                        if (trackInfoYear != null && trackInfoYear.length() > 0) {
                            if (heading != null) {
                                heading.setVisibility(View.VISIBLE);
                            }
                            if (line != null) {
                                line.setVisibility(View.VISIBLE);
                            }
                            if (textView != null) {
                                textView.setText(trackInfoYear);
                                textView.setVisibility(View.VISIBLE);
                            }
                        } else {
                            if (heading != null) {
                                heading.setVisibility(View.GONE);
                            }
                            if (line != null) {
                                line.setVisibility(View.GONE);
                            }
                            if (textView != null) {
                                textView.setVisibility(View.GONE);
                            }
                        }
                        heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                        line = trackInfoView.findViewById(R.id.shoutcast_line);
                        textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                        if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                            if (heading != null) {
                                heading.setVisibility(View.VISIBLE);
                            }
                            if (line != null) {
                                line.setVisibility(View.VISIBLE);
                            }
                            if (textView != null) {
                                textView.setText(trackInfoShoutcast);
                                textView.setVisibility(View.VISIBLE);
                            }
                        } else {
                            if (heading != null) {
                                heading.setVisibility(View.GONE);
                            }
                            if (line != null) {
                                line.setVisibility(View.GONE);
                            }
                            if (textView != null) {
                                textView.setVisibility(View.GONE);
                            }
                        }
                        heading = trackInfoView.findViewById(R.id.description_heading);
                        line = trackInfoView.findViewById(R.id.description_line);
                        textView = (TextView) trackInfoView.findViewById(R.id.description_text);
                        if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                            if (heading != null) {
                                heading.setVisibility(View.VISIBLE);
                            }
                            if (line != null) {
                                line.setVisibility(View.VISIBLE);
                            }
                            if (textView != null) {
                                textView.setText(trackInfoDescription);
                                textView.setVisibility(View.VISIBLE);
                                final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                                if (scrollView != null) {
                                    // The scroll is posted so it runs after the new description
                                    // has been laid out; scrolling earlier would be clamped to the
                                    // old content height.
                                    scrollView.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            scrollView.scrollTo(0, trackInfoScrollY);
                                        }
                                    });
                                }
                            }
                        } else {
                            if (heading != null) {
                                heading.setVisibility(View.GONE);
                            }
                            if (line != null) {
                                line.setVisibility(View.GONE);
                            }
                            if (textView != null) {
                                textView.setVisibility(View.GONE);
                            }
                        }
                    }
                }
                break;
            case 3:
                // Starts the fetch every time the progress dialog is shown. Live streams use
                // MetadataTask unless their uri failed before, in which case the item info is
                // shown at once. Other items read their tags through AssetInfoTask or
                // FileInfoTask.
                final AudioItem item = trackInfoItem;
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        if (hasNewHtml(item.uri)) {
                            trackInfoItem = item;
                            MetadataTask.LoadCallback metadataCallback = new MetadataTask.LoadCallback() {
                                @Override
                                public void onLoaded(ShoutcastInfo result) {
                                    showTrackInfo(item, result);
                                }

                                @Override
                                public void onError(String url, int code) {
                                    // Only these two error codes record the uri so later requests
                                    // skip it; on any error no dialog change is made here.
                                    if (code == -3 || code == -1) {
                                        lastLoadedHtml = url;
                                    }
                                }
                            };
                            MetadataTask metadataTask = new MetadataTask(metadataCallback);
                            trackInfoTask = metadataTask;
                            metadataTask.execute(new String[]{item.uri});
                        } else {
                            showTrackInfo(item, ShoutcastInfo.empty());
                        }
                    } else {
                        trackInfoItem = item;
                        TrackInfoCallback tagsCallback = new TrackInfoCallback() {
                            @Override
                            public void onTrackInfo(final TrackInfo result) {
                                // A null tag result falls back to the item's own title and
                                // description.
                                if (result == null) {
                                    showTrackInfo(item, ShoutcastInfo.empty());
                                    return;
                                }
                                trackInfoTask = null;
                                trackInfoItem = null;
                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            removeDialog(3);
                                            trackInfoTitle = result.title.length() > 0 ? result.title : item.title;
                                            trackInfoArtist = result.artist;
                                            trackInfoAlbum = result.album;
                                            trackInfoYear = result.year;
                                            trackInfoDescription = item.description;
                                            trackInfoShoutcast = "";
                                            trackInfoScrollY = 0;
                                            showingTrackInfo = true;
                                            showDialog(2);
                                        }
                                    });
                                }
                            }
                        };
                        if (item.isAsset()) {
                            AssetInfoTask assetInfoTask = new AssetInfoTask(tagsCallback);
                            trackInfoTask = assetInfoTask;
                            try {
                                String fileName = item.uri;
                                // Uses the playlist's folder, or the template folder while the
                                // playlist is not loaded yet.
                                String folder = playlist != null ? playlist.folder : "Audio554057/playlist_7";
                                // Example: folder "tracks" and file "a.mp3" give "tracks/a.mp3"; a
                                // null or empty folder leaves "a.mp3". This reads playlist.folder,
                                // or the template folder while the playlist is still loading.
                                String assetPath = folder != null && !"".equals(folder) ? folder + "/" + fileName : fileName;
                                // openFd throws IOException when the asset path cannot be opened
                                // as a file descriptor; the request is then cleared and an error
                                // toast replaces the progress dialog.
                                assetInfoTask.execute(new AssetFileDescriptor[]{getAssets().openFd(assetPath)});
                            } catch (IOException e) {
                                e.printStackTrace();
                                trackInfoTask = null;
                                trackInfoItem = null;
                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            removeDialog(3);
                                            Toast.makeText(Audio554057.this, R.string.error_cannot_get_info_for_this_track, Toast.LENGTH_LONG).show();
                                        }
                                    });
                                }
                            }
                        } else {
                            FileInfoTask fileInfoTask = new FileInfoTask(tagsCallback);
                            trackInfoTask = fileInfoTask;
                            fileInfoTask.execute(new String[]{item.uri});
                        }
                    }
                }
                else {
                    // No pending item: the progress dialog is dropped and an error toast is shown.
                    if (handler != null) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                removeDialog(3);
                                Toast.makeText(Audio554057.this, R.string.error_cannot_get_info_for_this_track, Toast.LENGTH_LONG).show();
                            }
                        });
                    }
                }
                break;
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case 50:
                // Code 50 comes back from the write-settings screen; if access was granted and a
                // request is still stored, it resumes through setSoundWithPermission, otherwise
                // the request is dropped.
                if (canWriteSettings()) {
                    if (permissionRequestCode != -1 && pendingRingtoneType != -1) {
                        setSoundWithPermission(permissionRequestCode, pendingRingtoneType);
                    }
                } else {
                    permissionRequestCode = -1;
                    pendingRingtoneType = -1;
                }
                break;
            default:
                break;
        }
        // The superclass always sees the result too, including code 50.
        super.onActivityResult(requestCode, resultCode, data);
    }

    private boolean isPhone() {
        TelephonyManager manager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        // a missing telephony service is treated as a phone
        return manager == null || manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * type is a RingtoneManager type (1 ringtone, 2 notification, 4 alarm). External storage must
     * be mounted and the item must exist and not be a live stream; a ringtone also needs a phone.
     * The item, folder and type go to SetRingtoneService, which reports through RINGTONE_SET or
     * ERROR broadcasts.
     */
    private void setSystemSound(int position, int type) {
        if (isExternalStorageMounted()) {
            AudioItem item = null;
            if (playlist != null) {
                if (playlist.isValidIndex(position)) {
                    item = playlist.getItem(position);
                }
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getTypeLabel(type)), Toast.LENGTH_LONG).show();
                    } else if (!isPhone() && type == 1) {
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
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getTypeLabel(type)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Maps the RingtoneManager types 1, 2 and 4 to display strings; any other value throws
     * IllegalArgumentException, so callers must only pass those three.
     */
    private String getTypeLabel(int type) {
        String typeString = "Invalid";
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                typeString = getString(R.string.ringtone);

                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                typeString = getString(R.string.notification_sound);

                break;
            case RingtoneManager.TYPE_ALARM:
                typeString = getString(R.string.alarm_sound);

                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return typeString;
    }

    private static boolean isExternalStorageMounted() {
        boolean isMounted = false;
        String state = Environment.getExternalStorageState();
        // Only MEDIA_MOUNTED counts; read-only and every other state return false.
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            isMounted = true;
        }
        return isMounted;
    }
    
    /**
     * Example: title "Song", artist "A", year "1999" and no album give "Song (A, 1999)"; a link
     * item then gets a space and its uri. Without a title the uri alone is used. The result is
     * wrapped in listening_to unless it is empty.
     */
    private String getNowPlayingText(AudioItem itemToShare) {
    	String nowPlaying = "";
        if (itemToShare != null) {
            String title = itemToShare.title;
            if (title != null && title.length() > 0) {
                String artist = itemToShare.artist;
                String album = itemToShare.album;
                String year = itemToShare.year;
                boolean haveArtist = (artist != null && artist.length() > 0) ? true : false;
                boolean haveAlbum  =(album != null && album.length() > 0) ? true : false;
                boolean haveYear = (year != null && year.length() > 0) ? true : false;
                // Only the present parts go in the parentheses, separated by ", "; for example
                // album "B" and year "2001" with no artist give "Song (B, 2001)".
                if (haveArtist || haveAlbum || haveYear) {
                    title = title + " (";

                    if (haveArtist) {
                        title = title + artist;
                        if (haveAlbum) {
                            title = title + ", " + album;
                            if (haveYear) {
                                title = title + ", " + year;
                            }
                        }
                        else if (haveYear) {
                            title = title + ", " + year;
                        }
                    }
                    else if (haveAlbum) {
                        title = title + album;
                        if (haveYear) {
                            title = title + ", " + year;
                        }
                    }
                    else if (haveYear) {
                        title = title + year;
                    }
                    
                    title = title + ")";
                }
                
                if (itemToShare.isRemote()) {
                    if (title.length() > 0) {
                        title += " ";
                    }
                    title += itemToShare.uri;
                }
                nowPlaying = title;
            }
            else {
                if (itemToShare.uri != null && itemToShare.uri.length() > 0) {
                    nowPlaying = itemToShare.uri;
                }
            }
        }
        // An empty result stays empty, so callers can substitute their own fallback text.
        nowPlaying = (nowPlaying.length() == 0) ? "" : getString(R.string.listening_to, nowPlaying);
        return nowPlaying;
    }

	@Override
	public void onClick(View v) {
		if (v != null) {
			int id = v.getId();
			if (id == R.id.play) {
				// Play hands the service this playlist with resume position 0 and requests the
				// playlist's current index, or 0 without a playlist; with no service the tap does
				// nothing.
				if (audioService != null) {
					audioService.setPlaylist(playlist);
					audioService.resumePosition = 0;
					Intent intent = new Intent(audioService.getPlayAction(),
                            null, this, audioService.getClass());
					intent.putExtra("com.mivorio.dev661033.app997082.extra.TRACK_INDEX", (playlist != null) ? playlist.getCurrentIndex() : 0);
					intent.putExtra("com.mivorio.dev661033.app997082.extra.PLAYER_TYPE", 0);
					startService(intent);
		            getEventName();
		            getString(R.string.Audio554057_activity_title);
				}
			}
			else if (id == R.id.pause) {
				if (audioService != null) {
					Intent intent = new Intent(audioService.getPauseAction(),
                            null, this, audioService.getClass());
					startService(intent);
				}
			}
			else if (id == R.id.stop) {
				if (audioService != null) {
					Intent intent = new Intent(audioService.getStopAction(),
                            null, this, audioService.getClass());
					startService(intent);
				}
			}
			else if (id == R.id.prev) {
				// While the service holds this playlist, previous and next go to the service.
				// Otherwise only the local current index moves and the list is redrawn to show it.
				if (isCurrentPlaylistPlaying()) {
					Intent intent = new Intent(audioService.getPreviousAction(),
                            null, this, audioService.getClass());
	                startService(intent);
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
				if (isCurrentPlaylistPlaying()) {
					Intent intent = new Intent(audioService.getNextAction(),
                            null, this, audioService.getClass());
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
			else if (id == R.id.indicator_shuffle) {
				String toastMessage = null;
				// Toggles between SEQUENTIAL and SHUFFLE and toasts the new state.
				if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    toastMessage = getString(R.string.audio_shuffle_is_on);
					setShuffleMode(Playlist.ShuffleMode.SHUFFLE, toastMessage);
				}
				else {
                    toastMessage = getString(R.string.audio_shuffle_is_off);
					setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, toastMessage);
				}
			}
			else if (id == R.id.indicator_repeat) {
				String toastMessage = null;
				Playlist.RepeatMode repeatMode = getRepeatMode();
				// Each tap advances the cycle OFF, then ONE_TRACK, then ALL_TRACKS, then back to
				// OFF, with a toast naming the new mode.
				switch (repeatMode) {
				case OFF:
                    toastMessage = getString(R.string.repeating_current_song);
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, toastMessage);
					break;
				case ONE_TRACK:
                    toastMessage = getString(R.string.repeating_all_songs);
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, toastMessage);
					break;
				case ALL_TRACKS:
                    toastMessage = getString(R.string.repeat_is_off);
					setRepeatMode(Playlist.RepeatMode.OFF, toastMessage);
					break;
				default:
					break;
				}
			}
		}
	}

    /**
     * Without the menu item the request is remembered in startProgressWhenReady, so
     * onCreateOptionsMenu can expand the item later.
     */
    private void startRefreshAnimation() {
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            startProgressWhenReady = false;
        }
        else {
            startProgressWhenReady = true;
        }
    }

    /**
     * The remembered request is always cleared, even when the menu item does not exist yet.
     */
    private void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        startProgressWhenReady = false;
    }
    
    /**
     * Looks the seek bar up again on every call, since onStop clears it. With no service or
     * another playlist in the service, the controls are reset to 0:00, a no_track title and a play
     * button. Otherwise the bar is enabled and sized to the track duration, positions and title
     * are refreshed, and a touch listener is attached.
     */
    private void updatePlaybackUi() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService == null || !isCurrentPlaylistPlaying()) {
            	seekBar.setEnabled(false);
                seekBar.setProgress(0);
                setPlayPauseVisible(false);
                setCurrentTime("0:00");
                setTotalTime("0:00");
                setTrackTitle(getString(R.string.no_track));
                resetTitleBlink();

                // tell list to redraw all items (for 'playing' icon)
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else {
            	seekBar.setEnabled(true);

                if (audioService.hasCurrentTrack()) {
                    int duration;
                    int position;

                    seekBar.setMax(audioService.getDuration());
                    // The title is replaced with the service's now-playing text only when the view
                    // was just dropped or nothing meaningful is shown; otherwise text such as an
                    // error message stays.
                    if (titleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                        String title = audioService.getNowPlayingText();
                        setTrackTitle(title);
                    }

                    position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }

                    duration = audioService.getDuration();
                    if (duration != -1) {
                        setTotalTime(TimeFormatter.format(duration));
                    } else {
                        setTotalTime("0:00");
                    }

                    if (audioService.isPlaying()) {
                        // Starts the one-second progress loop; progressUpdater keeps it going
                        // while playback lasts.
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }

                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onStartTrackingTouch(SeekBar bar) {
                        // nothing
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar bar) {
                        // nothing
                    }

                    @Override
                    public void onProgressChanged(SeekBar bar, int progress, boolean fromTouch) {
                        // Only drags by the user seek; programmatic setProgress calls also trigger
                        // this callback and must not move playback. Seeking also requires the
                        // service to hold this playlist.
                        if (fromTouch) {
                            if (audioService != null) {
                                if (isCurrentPlaylistPlaying()) {
                                    audioService.seekTo(progress);
                                }
                                setCurrentTime(TimeFormatter.format(progress));
                            }
                        }
                    }
                });

                setPlayPauseVisible(audioService.isPlaying());
            }
        }
    }

    /**
     * Asks the manager service to read the saved JSON file if it is no older than maxAgeMs; it
     * answers with PLAYLIST_LOADED, or PLAYLIST_NOT_LOADED, which leads to an expand.
     */
    private void loadPlaylist(long maxAgeMs) {
        Intent intent = new Intent("com.mivorio.dev661033.app997082.Audio554057.PlaylistManager.action.LOAD",
                null, this, Audio554057_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev661033.app997082.PlaylistManager.extra.FILENAME", "Audio554057_playlist.json");
        intent.putExtra("com.mivorio.dev661033.app997082.PlaylistManager.extra.MAX_AGE_MILLISECS",
                maxAgeMs);
        startService(intent);
    }

    private void savePlaylist() {
        Intent intent = new Intent("com.mivorio.dev661033.app997082.Audio554057.PlaylistManager.action.SAVE",
                null, this, Audio554057_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev661033.app997082.PlaylistManager.extra.FILENAME", "Audio554057_playlist.json");
        // The manager reads the playlist from its static current playlist, so it must be set
        // before the SAVE intent starts the service.
        Audio554057_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    private void setPlayPauseVisible(boolean visible) {
        // Pause is shown only while playing this activity's playlist; every other case shows play.
        // For example, a Playing state on another playlist still shows the play button.
        visible = visible && isCurrentPlaylistPlaying();
        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            if (visible) {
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
            if (visible) {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        ImageButton imageButton = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (imageButton != null) {
            // SHUFFLE keeps the existing drawable and only switches to the accent color; every
            // other mode shows the plain shuffle icon in the secondary color.
            switch (shuffleMode) {
                case SEQUENTIAL:
                    imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    imageButton.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    imageButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    imageButton.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        ImageView imageView = (ImageView)findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            // OFF uses the repeat icon in the secondary color, ONE_TRACK the repeat-one icon in
            // the accent color, and ALL_TRACKS the repeat icon with a final SRC_IN filter in the
            // accent color.
            switch (repeatMode) {
                case OFF:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                    imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            // One Toast is reused, so quick repeated taps replace the text instead of queueing
            // several toasts.
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }
    
    private void setTotalTime(String time) {
        if (totalTimeView == null) {
            totalTimeView = (TextView)findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(time);
        }
    }

    private void setCurrentTime(String time) {
        if (currentTimeView == null) {
            currentTimeView = (TextView)findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(time);
        }
    }

    private void setTrackTitle(String title) {
        // statusText is recorded before the view lookup, so the text survives even when the
        // controls are not inflated.
        statusText = title;
        if (titleView == null) {
            titleView = (TextView)findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(title);
        }
    }

    private void resetTitleBlink() {
        if (blinker != null) {
            // Stops the blink and leaves the time text visible; without a current-time view the
            // blinker is left running.
            if (currentTimeView != null) {
                blinker.stop();
                currentTimeView.setVisibility(View.VISIBLE);
            }
        }
    }

    private void startTitleBlink() {
        if (blinker != null) {
            blinker.start();
        }
    }

    /**
     * True only when the cache service is bound, the name is non-empty, and the file at the
     * service's path for it exists.
     */
    private boolean cacheFileExists(String fileName) {
        return cacheService != null && fileName != null && fileName.length() > 0
                && new File(cacheService.getItemPath(fileName)).exists();
    }

    /**
     * Hands a freshly loaded playlist to the service while keeping its current track. A service
     * playlist that is neither equal to the activity's old playlist nor the same playlist as the
     * loaded one is left alone. Otherwise the service's current index is kept if it still points
     * at the playing item, else the item is searched for in the loaded list by item, then by uri.
     * For example, a track moved from index 3 to 5 is found by indexOf and index 5 becomes
     * current.
     */
    private void mergeLoadedPlaylist(Playlist loadedPlaylist) {
        if (audioService != null && loadedPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                if (!servicePlaylist.isEqualTo(playlist)) {
                    if (!servicePlaylist.isSamePlaylist(loadedPlaylist)) {
                        return;
                    }
                    // keep the service's current track selected in the loaded playlist
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.same(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = loadedPlaylist.indexOf(currentItem);
                            if (index == -1) {
                                index = loadedPlaylist.indexOf(currentItem.uri);
                            }
                        }
                        else {
                            index = -1;
                        }
                    }
                    if (loadedPlaylist.isValidIndex(index)) {
                        loadedPlaylist.setCurrentIndex(index);
                    }
                }
                // The loaded playlist takes over the service's playback state before replacing the
                // service's playlist.
                loadedPlaylist.playerState = audioService.getState();
            }
            audioService.setPlaylist(loadedPlaylist);
            audioService.resumePosition = 0;
        }
    }

    /**
     * Background pass that reconciles the cache service's records with files on disk and with what
     * the service is playing. activity must be set before execute, as doInBackground uses it
     * without a check. It returns whether any record changed.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio554057 activity;

        @Override
        final protected Object doInBackground(Object[] params) {
            boolean changesFound = false;
            if (activity.playlist != null && activity.cacheService != null) {
                boolean cacheEnable = CacheSettings.isCacheEnabled();
                boolean cacheDownload = CacheSettings.isAutoDownloadEnabled();
                if (activity.audioService != null) {
                    boolean isSamePlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    AudioItem currentTrackItem;
                    if (isSamePlaylist) {
                        currentTrackItem = activity.audioService.getCurrentItem();
                    }
                    else {
                        currentTrackItem = AudioItem.empty();
                    }
                    int trackCount = activity.playlist.size();
                    for (int index = 0; index < trackCount && !isCancelled(); ++index) {
                        AudioItem trackItem = activity.playlist.getItem(index);
                        if (trackItem != null) {
                            String trackUrl = trackItem.uri;
                            // A track is current when it matches the service's current item; with
                            // another playlist in the service, the empty item matches nothing.
                            boolean isCurrentTrack = trackItem.matches(currentTrackItem);
                            if (activity.cacheService.containsItem(trackUrl)) {
                                CacheItem cacheItem = activity.cacheService.getCacheItem(trackUrl);
                                if (cacheItem.cached) {
                                    // A record flagged as cached loses the flag when caching is
                                    // off or its file is gone.
                                    if (!(cacheEnable && activity.cacheFileExists(cacheItem.fileName))) {
                                        activity.cacheService.setItemFlag(trackUrl, false);
                                        changesFound = true;
                                    }
                                }
                                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (cacheEnable && activity.cacheFileExists(cacheItem.fileName)) {
                                        activity.cacheService.setItemFlag(trackUrl, true);
                                    }
                                    else {
                                        activity.cacheService.setItemStatus(trackUrl, CacheItem.CacheState.NONE);
                                    }
                                    changesFound = true;
                                }
                                CacheItem.CacheState itemCacheState = cacheItem.state;
                                // With auto-download on, queued remote non-live tracks start
                                // downloading here.
                                if (cacheDownload && itemCacheState == CacheItem.CacheState.QUEUED) {
                                    if (trackItem.isRemote()) {
                                        if (!trackItem.type.isLiveStream()) {
                                            activity.cacheService.download(trackItem.uri);
                                        }
                                    }
                                }
                                else if (itemCacheState == CacheItem.CacheState.PLAYING || itemCacheState == CacheItem.CacheState.STREAMING) {
                                    if (!isSamePlaylist || !isCurrentTrack) {
                                        activity.cacheService.setItemStatus(trackUrl, CacheItem.CacheState.STOPPED);
                                        changesFound = true;
                                    }
                                }
                            }
                            // The current track's record follows the service: STREAMING or PLAYING
                            // while playing, PAUSED while paused.
                            if (isSamePlaylist && isCurrentTrack) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.cacheService.setItemStatus(trackUrl,
                                                CacheItem.CacheState.STREAMING);
                                    }
                                    else {
                                        activity.cacheService.setItemStatus(trackUrl,
                                                CacheItem.CacheState.PLAYING);
                                    }
                                    changesFound = true;
                                }
                                else if (activity.audioService.isPaused()) {
                                    activity.cacheService.setItemStatus(trackUrl, CacheItem.CacheState.PAUSED);
                                    changesFound = true;
                                }
                            }
                        }
                    }
                }
                else {
                    // Without a service only the cached flags and finished downloads are
                    // reconciled; playback states are left untouched.
                    int trackCount = activity.playlist.size();
                    for (int index = 0; index < trackCount && !isCancelled(); ++index) {
                        AudioItem trackItem = activity.playlist.getItem(index);
                        if (trackItem != null) {
                            String trackUrl = trackItem.uri;
                            if (activity.cacheService.containsItem(trackUrl)) {
                                CacheItem cacheItem = activity.cacheService.getCacheItem(trackUrl);
                                if (cacheItem.cached) {
                                    if (!(cacheEnable && activity.cacheFileExists(cacheItem.fileName))) {
                                        activity.cacheService.setItemFlag(trackUrl, false);
                                        changesFound = true;
                                    }
                                }
                                else /* not user cached */ {
                                    if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                        if (cacheEnable && activity.cacheFileExists(cacheItem.fileName)) {
                                            activity.cacheService.setItemFlag(trackUrl, true);
                                        }
                                        else {
                                            activity.cacheService.setItemStatus(trackUrl, CacheItem.CacheState.NONE);
                                        }
                                        changesFound = true;
                                    }
                                }
                            }
                        }
                    }
                }
            }
            else if (activity.playlist != null) {
                if (activity.cacheService != null) {
                }
            }
            return changesFound;
        }

        @Override
        protected final void onPostExecute(Object result) {
            boolean changesFound = (Boolean)result;
            // The list is redrawn only when something changed and the task was not cancelled, for
            // example by onStop.
            if (!isCancelled() && changesFound) {
                if (activity.recyclerView != null) {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }

        @Override
        final protected void onCancelled() {}
    }

    /**
     * Handles the manager service's results. A load or expand replaces the activity's playlist
     * while carrying over the stored shuffle and repeat modes. It also merges the result into the
     * service and refreshes the list and controls.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent receivedIntent) {
            String action = receivedIntent.getAction();
            if ("com.mivorio.dev661033.app997082.Audio554057.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Worked out before playlist is replaced, because it compares the service's
                // playlist with the old one; a service without a playlist counts as a match.
                boolean isSamePlaylist = audioService != null && (audioService.getPlaylist() == null ||
                        audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist newPlaylist = Audio554057_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    mergeLoadedPlaylist(playlist);
                    refreshPlaylistView();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    // The loaded playlist is saved again, so the file holds the merged state.
                    savePlaylist();
                    if (isSamePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.resumePosition = 0;
                    }
                    updatePlaybackUi();

                    if (audioService != null && isCurrentPlaylistPlaying()) {
                        if (audioService.getState() == AudioService.PlaybackState.Paused) {
                            startTitleBlink();
                        }
                    }
                }
                stopRefreshAnimation();
            }
            else if ("com.mivorio.dev661033.app997082.Audio554057.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No usable saved playlist, so it is built afresh from the resource arrays.
                startPlaylistExpand();
            }
            else if ("com.mivorio.dev661033.app997082.Audio554057.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean isSamePlaylist = audioService != null && (audioService.getPlaylist() == null ||
                        audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
            	Playlist newPlaylist = Audio554057_PlaylistManager.getCurrentPlaylist();
            	if (newPlaylist != null) {
            		playlist = newPlaylist;
            		playlist.repeatMode = repeatMode;
                	playlist.shuffleMode = shuffleMode;
                    mergeLoadedPlaylist(playlist);
                	refreshPlaylistView();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    if (isSamePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.resumePosition = 0;
                    }
            	}
            	stopRefreshAnimation();
            }
            else if ("com.mivorio.dev661033.app997082.Audio554057.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // nothing
            }
            else if ("com.mivorio.dev661033.app997082.Audio554057.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusString = receivedIntent.getStringExtra("com.mivorio.dev661033.app997082.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    // PlaylistStatus.valueOf throws for a status name that is not a constant; only
                    // an expand error stops the refresh animation.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);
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
     * Reflects service events in the controls, but only while the service holds this activity's
     * playlist; events for other playlists are dropped.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent receivedIntent) {
            String action = receivedIntent.getAction();

            if (!isCurrentPlaylistPlaying()) {
            	return;
            }
            
            if ("com.mivorio.dev661033.app997082.broadcast.STATE_CHANGED".equals(action)) {
                String stateString = receivedIntent.getStringExtra("com.mivorio.dev661033.app997082.extra.STATE");
                receivedIntent.getIntExtra("com.mivorio.dev661033.app997082.extra.PLAYER_TYPE", 0);

    			// Enum.valueOf throws NullPointerException if the STATE extra is missing, and
    			// IllegalArgumentException for an unknown name.
    			AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateString);
                switch (state) {
                    // Preparing shows the new title and the pause button and resets the time to
                    // 0:00 before playback starts.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        setPlayPauseVisible(true);
                        resetTitleBlink();

                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar)findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        setPlayPauseVisible(false);
                        resetTitleBlink();

                        // A stopped track clears any meaningful title to an empty string, but a
                        // no_track title is left in place.
                        if (statusText != null &&
                                !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    case Playing:
                        // Playing re-runs updatePlaybackUi to size the seek bar and start the
                        // progress loop, then stops any blink left from a pause.
                        updatePlaybackUi();

                        setPlayPauseVisible(true);
                        resetTitleBlink();

                        break;
                    // Paused shows the play button and starts blinking the time text.
                    case Paused:
                        setPlayPauseVisible(false);
                        startTitleBlink();
                        break;
                    default:
                        break;
                }

                // Every state change redraws the rows so the playing marker follows the service.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.mivorio.dev661033.app997082.broadcast.POSITION_CHANGED".equals(action)) {
                // Position updates carry milliseconds; they are ignored while the seek bar is not
                // looked up, for example after onStop.
                if (seekBar != null) {
                	int seekPosition = receivedIntent.getIntExtra("com.mivorio.dev661033.app997082.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    setCurrentTime(TimeFormatter.format(seekPosition));
                }
            }
            else if ("com.mivorio.dev661033.app997082.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String title = receivedIntent.getStringExtra("com.mivorio.dev661033.app997082.extra.NOW_PLAYING_TEXT");
                // An empty title shows no_track; while stopped a real title is replaced with an
                // empty one, matching the Stopped handling.
                if (title == null || title.length() == 0) {
                    title = getString(R.string.no_track);
                }
                else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped) {
                	if (statusText != null &&
                		!statusText.equals(getString(R.string.no_track))) {
                		title = "";
                	}
                }
                setTrackTitle(title);
            }
            else if ("com.mivorio.dev661033.app997082.broadcast.TRACK_CHANGED".equals(action)) {
                // nothing
            }
            else if ("com.mivorio.dev661033.app997082.broadcast.ERROR".equals(action)) {
                // A service error message replaces the title text; a missing message leaves the
                // title unchanged.
                String errorString = receivedIntent.getStringExtra("com.mivorio.dev661033.app997082.extra.ERROR_MESSAGE");
                if (errorString != null) {
                    setTrackTitle(errorString);
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent receivedIntent) {
        }
    }
}
