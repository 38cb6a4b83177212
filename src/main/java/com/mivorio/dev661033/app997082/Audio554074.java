/*
 * Runs an audio playlist screen that builds or loads a playlist from resource arrays, shows it in
 * a RecyclerView, and drives playback by sending intents that carry a track index to a bound
 * AudioService. onStart binds the service and registers local broadcast receivers for player,
 * ringtone and playlist-manager events, and onStop saves the playlist, unbinds and unregisters
 * them, so the two must stay paired. Expandable playlists are loaded or expanded by
 * Audio554074_PlaylistManager, which hands its result back through a static current playlist and a
 * broadcast. Shuffle and repeat modes persist in a private preferences file and are applied to
 * both the local and the service playlist.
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

public class Audio554074 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ContextMenuListener, PlaylistAdapter.ItemClickListener {

    /**
     * Static, so every instance of this activity shares one helper; isAdEnabled asks it with the
     * key "none" each time the base class checks.
     */
    private static MivorioActivity.AdConfig stateHelper = new MivorioActivity.AdConfig();
    private static boolean enabled = true;

    /**
     * Stays -1 until onCreate resolves it through AppInfo; the share actions pass it to
     * AppInfo.getAppName for their fallback "listening to" text.
     */
    int appNameId = -1;
    private int rotation = -1;
    /**
     * Track index taken from the launching intent's "AutoPlayTrack" extra, with -1 meaning none.
     * Whichever of onServiceConnected or refreshPlaylistAdapter first sees both a playlist and a
     * service consumes it and resets it to -1, so it plays at most once per creation.
     */
    private int autoPlayTrack = -1;
    protected LinearLayoutManager layoutManager;
    protected RecyclerView recyclerView;
    /**
     * Sound type of a set-as-sound request in flight: 1 ringtone, 2 notification, 3 alarm, -1 for
     * none. It doubles as the runtime permission request code, and together with pendingItemIndex
     * it carries the request across the permission and settings screens until it is cleared.
     */
    private int pendingPermissionType = -1;
    private int pendingItemIndex = -1;
    /**
     * The playlist shown in the list. onServiceConnected may swap it for the service's own
     * instance, and playlist manager broadcasts replace it wholesale, so other code must not keep
     * a copy of the reference.
     */
    private Playlist playlist;
    private PlayerType playbackMode = PlayerType.STREAM;
    private PlaylistLoadTask playlistLoader;
    private CacheSyncTask cacheSyncTask;
    private LocalBroadcastManager broadcastManager;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private Toast toast = null;
    /**
     * Placeholder only: applyThemeColors overwrites both colors from onCreate before any control
     * is tinted, and secondaryColor always starts as a copy of primaryColor there.
     */
    private int primaryColor = -536870913;
    private int secondaryColor = -536870913;
    /**
     * Together with serviceBound this keeps onStart from binding twice while a bind is pending,
     * and tells onStop whether unbindService is needed; both flags are reset there.
     */
    private boolean bindingInProgress = false;
    private boolean serviceBound = false;
    private AudioService audioService;
    private AudioCacheService cacheService;
    private boolean cacheBound;
    private boolean ringtoneEnabled = false;
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;
    private boolean shareEnabled = true;
    private MenuItem refreshItem;
    /**
     * Set when showRefreshAction runs before the options menu exists, so onCreateOptionsMenu can
     * expand the refresh item once it is built. It is saved in the instance state, so a running
     * expansion keeps its indicator after recreation.
     */
    private boolean progressWhenReady;
    /**
     * Whether the options menu keeps its refresh item; onCreateOptionsMenu removes the item when
     * this is false.
     */
    private boolean needRefreshAction;
    /**
     * True when the resource arrays describe a playlist that needs the playlist manager to expand
     * it. That decides whether onStop saves, onRestart reloads, and the refresh action exists at
     * all.
     */
    private boolean playlistExpandable;
    private SeekBar seekBar;
    private TextView totalTimeView;
    private TextView currentTimeView;
    private TextView titleView;
    private String statusText;
    private int controlsBackgroundColor;
    private boolean titleBlinkVisible = false;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private boolean shareOptionEnabled = true;
    /**
     * True from onRetainCustomNonConfigurationInstance until the next onPause resets it.
     */
    private boolean retainingInstance;
    // Toggles the visibility of the current time text while playback is paused.
    private BlinkTimer titleBlinker = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            // Does nothing until setCurrentTimeText has looked the view up. The flag flips after
            // every tick, so successive ticks alternate between visible and invisible.
            if (currentTimeView != null) {
                if (titleBlinkVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                titleBlinkVisible = !titleBlinkVisible;
            }
        }
    });
    /**
     * Created with the activity on the main thread, so runnables posted from the track info tasks'
     * callbacks do their dialog and toast work on that thread.
     */
    private final Handler handler = new Handler();


    /**
     * Track info dialog state: the flag says dialog 2 is open, and the strings are what
     * onPrepareDialog shows in it. All of them go through onSaveInstanceState and back through
     * onCreate, so the dialog can be rebuilt with the same text after recreation.
     */
    boolean showingTrackInfo;
    String trackInfoTitle;
    String trackInfoArtist;
    String trackInfoAlbum;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    int trackInfoScrollY;
    /**
     * The item whose info is being fetched, which onPrepareDialog reads when dialog 3 is shown; it
     * must be set before showDialog(3). It is saved as the "GettingTrackInfo" parcelable, and a
     * non-null value counts as pending track info in onCreate.
     */
    AudioItem pendingTrack;
    /**
     * Url of the last live stream whose metadata lookup failed with code -1 or -3. A later info
     * request for the same url skips the lookup and shows empty stream info; it survives
     * recreation through the "LastBad7Html" key.
     */
    volatile String lastBadHtml;
    /**
     * When true, the next point that has both a playlist and a service starts track 0 and clears
     * it. onCreate always resets it to false.
     */
    private boolean startPlaybackPending;

    /**
     * The running info task, if any. It is cancelled when the progress dialog is cancelled or the
     * activity is destroyed, and the task callbacks null it once they finish.
     */
    TrackInfoTask pendingTask;
    private View trackInfoView;

    @Override
    protected final boolean isAdEnabled() {
        // Delegates to the shared static helper, passing this activity and the key "none".
        return stateHelper.isEnabled(this, "none");
    }

    @Override
    public final String[] getActivityClasses() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected final String getActivityTitle() {
        return getString(R.string.Audio554074_activity_title);
    }

    @Override
    protected final void setContentLayout() {
        setContentView(R.layout.audio_main);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Kept for the whole activity lifetime; onStart registers receivers with it and onStop
        // unregisters them with the same instance.
        broadcastManager = LocalBroadcastManager.getInstance(this);

        setActivityTitle(R.string.Audio554074_activity_title);

        // Setting the inflated id to NO_ID lets the inflated layout keep the ids from its own
        // root. If inflation yields nothing, the stub is hidden rather than left as a placeholder.
        ViewStub musicControls = (ViewStub)findViewById(R.id.music_controls);
        if (musicControls != null) {
            musicControls.setLayoutResource(R.layout.music_controls);
            musicControls.setInflatedId(View.NO_ID);
            View inflated = musicControls.inflate();
            if (inflated == null) {
                musicControls.setVisibility(View.GONE);
            }
        }
        // The buttons are cached in fields and may be absent from the layout, so each is
        // null-checked before this activity becomes its click listener; onClick tells them apart
        // by view id.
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
        // Unlike the controls, the recycler view is not null-checked, so the audio_main layout
        // must contain R.id.recycler.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Looked up once; a value carried over from earlier in the same instance is not replaced.
        if (appNameId == -1) {
            appNameId = AppInfo.getAppNameResId(this);
        }
        boolean trackInfoPending;
        // Restores everything onSaveInstanceState wrote. The keys here must match those used there
        // exactly, including "LastBad7Html".
        if (savedInstanceState != null) {
            trackInfoPending = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = trackInfoPending;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrack = savedInstanceState.getParcelable("GettingTrackInfo");
            // A fetch that was interrupted by recreation counts as pending info. For an expandable
            // playlist that turns the load below into one with a maximum age of 0 instead of one
            // day.
            if (pendingTrack != null) {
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
            // Puts the last shown title back right away, before the service is bound.
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            trackInfoPending = false;
        }

        Intent intent = getIntent();
        // Only a fresh start reads the extras, so a rotation does not replay the auto-play
        // request. The result of the fromNotification lookup is not kept.
        if (intent != null && savedInstanceState == null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        startPlaybackPending = false;

        // When the manager is idle, either start a load of the saved playlist (expandable case) or
        // build the playlist synchronously from the resource arrays. When it is already loading or
        // expanding, wait for its broadcast instead.
        if (!Audio554074_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio554074_track_types,
                    R.array.Audio554074_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // A fresh start accepts a saved playlist up to a day old; otherwise reload it.
                loadPlaylist(!showingTrackInfo && !trackInfoPending ? 86400000L : 0L);
            } else {
                // Uses the same folder, source, modes and id as requestExpandPlaylist, so a built
                // list and an expanded one identify themselves the same way to the service.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.folder = "Audio554074/playlist_17";
                Playlist.PlaylistBuilder resourceBuilder = builder.addTracks(this, R.array.Audio554074_track_files,
                        R.array.Audio554074_track_titles,
                        R.array.Audio554074_track_descriptions,
                        R.array.Audio554074_track_types);
                resourceBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
                // The playlist field is still null here, so these resolvers use the stored
                // preference, or OFF and SEQUENTIAL when none is stored.
                resourceBuilder.shuffleMode = resolveShuffleMode();
                resourceBuilder.repeatMode = resolveRepeatMode();
                resourceBuilder.id = getClass().getName();
                playlist = resourceBuilder.build();
                refreshPlaylistAdapter();
            }
        } else {
            // Only a fresh start recomputes the flags here; after recreation the saved
            // NeedRefreshAction and PlaylistIsExpandable values are kept. The refresh indicator is
            // shown only while an expansion, not a plain load, is running.
            if (savedInstanceState == null) {
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this, R.array.Audio554074_track_types,
                        R.array.Audio554074_track_files);
            }
            if (Audio554074_PlaylistManager.isExpanding(this)) {
                showRefreshAction();
            }
        }

        // Makes the hardware volume keys adjust the music stream while this screen is in front,
        // whether or not anything is playing.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);


        LinearLayout contentAdLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdHelper.loadAd(this, contentAdLayout);
        // Try to get the rotation from the display.
        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            // Stays -1 when no default display is available.
            rotation = display.getRotation();
        }

        // Passing -1 makes the colors come from the toolbar theme.
        applyThemeColors(-1);
    }

    /**
     * With -1 the primary color comes from the toolbar theme's text color, and it stays unchanged
     * if the theme attribute is missing; any other value is used as given. The secondary color
     * copies the primary unless the theme provides one. Shuffle and repeat indicators get the
     * secondary tint, and every other control gets the primary.
     */
    private void applyThemeColors(int defaultColor) {
        // Colors depend on what theme we are using.
        if (defaultColor == -1) {
            int themeResId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (themeResId != 0) {
                primaryColor = ThemeUtils.getControlColor(ThemeUtils.getTextColor(this, themeResId));
            }
        } else {
            primaryColor = defaultColor;
        }
        secondaryColor = primaryColor;
        // The theme is looked up again, so the secondary color also follows the theme when an
        // explicit primary color was passed.
        int overrideTheme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (overrideTheme != 0) {
            secondaryColor = ThemeUtils.getSecondaryColor(ThemeUtils.getTextColor(this, overrideTheme), primaryColor);
        }

        ImageView playButton = (ImageView) findViewById(R.id.play);
        if (playButton != null) {
            playButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseButton = (ImageView) findViewById(R.id.pause);
        if (pauseButton != null) {
            pauseButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        TextView titleText = (TextView) findViewById(R.id.track_title);
        if (titleText != null) {
            titleText.setTextColor(primaryColor);
        }
        TextView currentTimeText = (TextView) findViewById(R.id.time_current);
        if (currentTimeText != null) {
            currentTimeText.setTextColor(primaryColor);
        }
        ImageView prevButton = (ImageView) findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView nextButton = (ImageView) findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView shuffleButton = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeatButton = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        TextView totalTimeText = (TextView) findViewById(R.id.time_total);
        if (totalTimeText != null) {
            totalTimeText.setTextColor(primaryColor);
        }
    }

    @Override
    protected final void onToolbarColorsChanged(int themeBackgroundColor, int themeColor) {
        // A background of -1 leaves the controls background alone; the foreground colors are
        // reapplied in every case.
        if (themeBackgroundColor != -1) {
            controlsBackgroundColor = themeBackgroundColor;
            LinearLayout controlsLayout = (LinearLayout) findViewById(R.id.music_controls);
            if (controlsLayout != null) {
                controlsLayout.setBackgroundColor(controlsBackgroundColor);
            }
        }
        applyThemeColors(themeColor);
    }

    private static String eventName() {
        // Yields "audio_event".
        return ("Audio".toLowerCase() + "_event");
    }

    @Override
    public void onStart() {
        super.onStart();

        // Re-read on every start, so a player type changed in the preferences takes effect when
        // the screen returns.
        playbackMode = PodcastPreferences.getPlayerType(this);

        if (!serviceBound && !bindingInProgress) {
            bindingInProgress = true;
            // Start and/or bind the audio service (will be created if not already running).
            Intent intent = new Intent("com.mivorio.dev661033.app997082.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.mivorio.dev661033.app997082.extra.PLAYER_TYPE", 0);
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }

        // Each receiver is created and registered only if the field is null. onStop unregisters
        // and nulls all three, so every start registers them again exactly once.
        if (audioServiceReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev661033.app997082.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.mivorio.dev661033.app997082.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.mivorio.dev661033.app997082.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.mivorio.dev661033.app997082.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.mivorio.dev661033.app997082.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
            }
        }
        if (ringtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev661033.app997082.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.mivorio.dev661033.app997082.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, intentFilter);
            }
        }
        if (playlistReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev661033.app997082.Audio554074.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.mivorio.dev661033.app997082.Audio554074.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.mivorio.dev661033.app997082.Audio554074.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.mivorio.dev661033.app997082.Audio554074.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.mivorio.dev661033.app997082.Audio554074.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, intentFilter);
            }
        }

        // Runs before the bind completes as well. With no service yet, the controls show the
        // disabled "no track" state until onServiceConnected refreshes them.
        updateMediaControls();
    }

    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            // The service is reached through the binder's serviceReference, and the result of
            // get() is null-checked before use below.
            audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
            serviceBound = true;
            // After binding, or re-binding, get the current state and update the UI accordingly.
            updateMediaControls();
            // A service already paused on this playlist restarts the blinking time display that
            // onStop stopped.
            if (audioService != null && isPlayingThisPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
                startTitleBlink();
            }
            if (playlist != null && audioService != null) {
                Playlist listFromService = audioService.getPlaylist();
                if (listFromService != null && listFromService.size() != 0) {
                    // If the service already holds this playlist, its instance is adopted so the
                    // list shows the service's current index and state. If it holds a different
                    // non-empty playlist, neither side is changed. If it holds none, it is given
                    // this one.
                    if (playlist.isSamePlaylist(listFromService)) {
                        playlist = listFromService;
                        // Zero resume position with auto-resume off, so the service does not pick
                        // up an old position on its own.
                        audioService.resumePosition = 0;
                        audioService.setAutoResume(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(listFromService);
                        }
                    }
                } else {
                    // The service doesn't have a valid playlist, so apply the one we have to the service.
                    audioService.setPlaylist(playlist);
                    audioService.resumePosition = 0;
                    audioService.setAutoResume(false);
                }
                // jump directly to track if asked to
                if (autoPlayTrack >= 0) {
                    playTrackAt(autoPlayTrack);
                    autoPlayTrack = -1;
                    startPlaybackPending = false;
                } else if (startPlaybackPending) {
                    playTrackAt(0);
                    startPlaybackPending = false;
                }
            }
            // Refreshes the shuffle and repeat indicators even when no playlist exists yet.
            updateModeButtons();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared; audioService keeps its last reference until onDestroy.
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            // Same binder pattern as the audio service connection, except the result of get() is
            // used without a null check.
            cacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
            cacheBound = true;
            // The current cache file is set before the per-screen cache file is merged into it.
            cacheService.setCurrentCache("audio_cache.dat");
            cacheService.mergeCache("Audio554074_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Dropping the loader reference goes together with losing the cache service.
            cacheBound = false;
            playlistLoader = null;
        }
    };

    @Override
    protected void onRestart() {
        super.onRestart();

        // Only expandable playlists depend on the manager's saved state. EXPANDED asks for a fresh
        // expansion, SAVED reloads a saved copy no older than one day, and any other status leaves
        // the playlist as it is.
        if (playlistExpandable) {
            AdHelper.refresh();
            PlaylistStatus status = Audio554074_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                requestExpandPlaylist();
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

    @Override
    public void onPause() {
        super.onPause();
        // Stores the scroll position and current track in the activity's own preferences each time
        // the screen is paused.
        saveListState();
        retainingInstance = false;
    }

    @Override
    public final void reloadAds() {
        super.reloadAds();
        LinearLayout contentAdLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdHelper.loadAd(this, contentAdLayout);
    }

    @Override
    public void onStop() {

        super.onStop();

        // A save is started only when the manager is not already saving or expanding, so two
        // writes of the playlist file are not started together.
        if (playlistExpandable && !Audio554074_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        // cancel(true) may interrupt the background pass; the task's onPostExecute is skipped for
        // a cancelled task.
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        // The flags are reset only when a binding was requested.
        if (serviceBound || bindingInProgress) {
            // Unbinds even when only a bind request is pending, which is why both flags are
            // checked and both are reset.
            unbindService(audioConnection);
            serviceBound = false;
            bindingInProgress = false;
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

        // Nulling the cached views makes the next updateMediaControls look them up again and
        // refresh the title from the service.
        titleView = null;
        seekBar = null;
        // The blink is stopped while currentTimeView is still cached, since stopTitleBlink needs
        // it to make the time visible again. The refresh indicator is collapsed too.
        stopTitleBlink();
        hideRefreshAction();
    }

    @Override
    public void onDestroy() {
        // Cancelling the info task first keeps its callbacks from posting dialog work after the
        // activity is gone.
        if (pendingTask != null) {
            pendingTask.cancel(true);
            pendingTask = null;
        }
        pendingTrack = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that the activity is being kept across a configuration change; onPause clears the
        // mark.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Written only while a fetch is pending; its presence is what onCreate uses to detect the
        // interrupted fetch.
        if (pendingTrack != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrack);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read only while the info dialog is open and its scroll view exists;
        // otherwise the last stored trackInfoScrollY is not rewritten.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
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
        outState.putBoolean("StartProgressWhenActionReady", progressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    private void requestExpandPlaylist() {
        // Hands the manager a template playlist through its static setter before the service
        // starts, then passes the resource array ids, the target file name and a request to save
        // after expanding.
        Intent expandIntent = new Intent("com.mivorio.dev661033.app997082.Audio554074.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio554074_PlaylistManager.class);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.folder = "Audio554074/playlist_17";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = resolveShuffleMode();
        builder.repeatMode = resolveRepeatMode();
        builder.id = getClass().getName();
        Audio554074_PlaylistManager.setCurrentPlaylist(builder.build());
        expandIntent.putExtra("com.mivorio.dev661033.app997082.PlaylistManager.extra.FILES_RES_ID", R.array.Audio554074_track_files);
        expandIntent.putExtra("com.mivorio.dev661033.app997082.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio554074_track_titles);
        expandIntent.putExtra("com.mivorio.dev661033.app997082.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio554074_track_descriptions);
        expandIntent.putExtra("com.mivorio.dev661033.app997082.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio554074_track_types);
        expandIntent.putExtra("com.mivorio.dev661033.app997082.PlaylistManager.extra.FILENAME", "Audio554074_playlist.json");
        expandIntent.putExtra("com.mivorio.dev661033.app997082.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(expandIntent);
        // The indicator stays up until a PLAYLIST_EXPANDED broadcast, or an ERROR broadcast with
        // ERROR_EXPANDING, hides it.
        showRefreshAction();
    }

    private void refreshPlaylistAdapter() {
        // Without a recycler view nothing is attached and any pending auto-play is left for
        // onServiceConnected.
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio554074));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        // Scrolls back to the position that saveListState stored on the last pause, or to the top
        // when none was stored.
        restoreListIndex();

        if (playlist != null && audioService != null) {
            // jump directly to track if asked to
            if (autoPlayTrack >= 0) {
                boolean alreadyPlayingThisPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                // Starts only when the service is stopped, or paused on a different playlist. If
                // it is paused on this same playlist, the index is dropped without playing so the
                // paused track keeps its place.
                if (audioService.isStopped() || (audioService.isPaused() && !alreadyPlayingThisPlaylist)) {
                    playTrackAt(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else {
                // This early return leaves startPlaybackPending untouched, unlike the other paths,
                // which clear it below.
                if (!startPlaybackPending) {
                    return;
                }
                boolean alreadyPlayingThisPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !alreadyPlayingThisPlaylist)) {
                    playTrackAt(0);
                }
            }
            startPlaybackPending = false;
        }
    }

    @Override
    public final void onItemClick(int position) {
        // Negative positions such as RecyclerView.NO_POSITION (-1) are ignored.
        if (position < 0)
            return;

        playTrackAt(position);

        eventName();
        getString(R.string.Audio554074_activity_title);
    }

    private void playTrackAt(int position) {
        // The local index moves even without a service, so the list can mark the chosen row.
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }
        // The adapter, not the playlist, supplies the item; with no adapter or no item at that
        // position nothing is sent to the service.
        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        AudioItem track = null;
        if (adapter != null) {
            track = (AudioItem)adapter.getItem(position);
        }

        if (track != null && audioService != null) {
            // The service always receives this playlist before the play intent, so the index in
            // the intent refers to the right list.
            audioService.setPlaylist(playlist);
            audioService.resumePosition = 0;
            audioService.setAutoResume(false);

            // Start/bind the audio service.
            Intent serviceIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            serviceIntent.putExtra("com.mivorio.dev661033.app997082.extra.TRACK_INDEX", position);
            // startService keeps the service running after the activity unbinds in onStop; the
            // bind below only re-establishes the connection if it was lost.
            startService(serviceIntent);

            // Clearing the cached title view makes the next updateMediaControls show the new
            // track's title.
            titleView = null;
            if (!serviceBound) {
                bindingInProgress = true;
                bindService(serviceIntent, audioConnection, Context.BIND_AUTO_CREATE);
            } else {
                updateMediaControls();
            }
        }
    }

    /**
     * A file of its own for the shuffle and repeat modes, separate from the getPreferences file
     * that saveListState writes.
     */
    private SharedPreferences getAudioPrefs() {
        // This is where we store item-specific settings.
        return getSharedPreferences("com.mivorio.dev661033.app997082.AudioActivity", Context.MODE_PRIVATE);
    }

    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        // The mode goes to the service, the local playlist, the indicator and the preferences.
        // commit() writes synchronously, and the enum name is stored, so renaming a RepeatMode
        // constant makes loadRepeatMode's valueOf throw on older stored values.
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        updateRepeatButton(mode);
        // getSharedPreferences returns a non-null instance, so the null checks here only guard the
        // pattern.
        SharedPreferences prefs = getAudioPrefs();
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

    private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
        // The local playlist is reshuffled on each switch to SHUFFLE, including when it is already
        // in shuffle mode.
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist serviceList = null;
        if (audioService != null) {
            serviceList = audioService.getPlaylist();
        }
        // After onServiceConnected the service may hold the same instance as the local playlist.
        // It is shuffled only when hasSameOrder reports a different order, or when there is no
        // local playlist to compare with.
        if (serviceList != null) {
            serviceList.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                if (playlist != null ? !serviceList.hasSameOrder(playlist) : true) {
                    serviceList.shuffle();
                }
            }
        }
        updateShuffleButton(mode);
        SharedPreferences prefs = getAudioPrefs();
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

    private Playlist.RepeatMode resolveRepeatMode() {
        // loadRepeatMode returns OFF when the key is absent, so the playlist, service and OFF
        // fallbacks below apply only when it returns null.
        Playlist.RepeatMode result = loadRepeatMode();
        if (result == null) {
            // Has not been set before...
            if (playlist != null) {
                result = playlist.repeatMode;
            } else if (audioService != null) {
                result = audioService.getRepeatMode();
            } else {
                result = Playlist.RepeatMode.OFF;
            }
        }
        return result;
    }

    private Playlist.ShuffleMode resolveShuffleMode() {
        Playlist.ShuffleMode result = loadShuffleMode();
        if (result == null) {
            if (playlist != null) {
                result = playlist.shuffleMode;
            } else if (audioService != null) {
                result = audioService.getShuffleMode();
            } else {
                result = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return result;
    }

    private Playlist.RepeatMode loadRepeatMode() {
        Playlist.RepeatMode result = null;
        SharedPreferences prefs = getAudioPrefs();
        if (prefs != null) {
            // valueOf throws IllegalArgumentException for a stored name that is not a RepeatMode
            // constant; the default used when the key is absent is OFF.
            String modeName = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            result = Playlist.RepeatMode.valueOf(modeName);
        }
        return result;
    }

    private Playlist.ShuffleMode loadShuffleMode() {
        Playlist.ShuffleMode result = null;
        SharedPreferences prefs = getAudioPrefs();
        if (prefs != null) {
            String modeName = prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
            result = Playlist.ShuffleMode.valueOf(modeName);
        }
        return result;
    }

    private void restoreListIndex() {
        // A missing "listIndex" scrolls to the top.
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            final int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    private void saveListState() {
        if (layoutManager != null) {
            // findFirstCompletelyVisibleItemPosition returns NO_POSITION (-1) when no row is fully
            // visible, for example with an empty list, and that is stored as 0.
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == RecyclerView.NO_POSITION) {
                listIndex = 0;
            }
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", listIndex);
                    if (playlist != null) {
                        // The player state name and current index are written alongside the scroll
                        // position, but only when a playlist exists.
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

        // A share item that exists is forced into the toolbar with the share icon; when sharing is
        // off it is removed from the menu.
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
        // A refresh request made before the menu existed is honoured now through
        // progressWhenReady. Without the refresh action the item is removed and refreshItem is
        // nulled, so showRefreshAction only records the request.
        if (needRefreshAction) {
            refreshItem = menu.findItem(R.id.refresh);
            if (progressWhenReady) {
                showRefreshAction();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        // Finishes through the base class's createOptionsMenu rather than
        // super.onCreateOptionsMenu.
        return super.createOptionsMenu(inflater, menu);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Runs each time the menu opens, so the checked radio items always reflect the persisted
        // modes.
        MenuItem shuffleModeMenu = menu.findItem(R.id.shuffle_mode);
        if (shuffleModeMenu != null) {
            SubMenu subMenu = shuffleModeMenu.getSubMenu();
            if (subMenu != null) {
                Playlist.ShuffleMode mode = resolveShuffleMode();
                // Any mode other than SEQUENTIAL checks the "on" item.
                int id = (mode == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                MenuItem checkable = subMenu.findItem(id);
                if (checkable != null) {
                    checkable.setChecked(true);
                }
            }
        }
        MenuItem repeatModeMenu = menu.findItem(R.id.repeat_mode);
        if (repeatModeMenu != null) {
            SubMenu subMenu = repeatModeMenu.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode repeatMode = resolveRepeatMode();
                int id;
                switch(repeatMode) {
                    case ALL_TRACKS:
                        id = R.id.repeat_mode_all;
                        break;
                    case ONE_TRACK:
                        id = R.id.repeat_mode_single;
                        break;
                    default:
                        id = R.id.repeat_mode_off;
                        break;
                }
                MenuItem checkable = subMenu.findItem(id);
                if (checkable != null) {
                    checkable.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // found marks the item as handled here. The shuffle cases leave it false, so after
        // changing the mode the item also goes to the superclass; the repeat cases count as
        // handled only when a playlist exists.
        boolean found = false;
        switch (item.getItemId()) {
            case R.id.goto_current_track:
                found = true;
                // An index of -1 means no current track, and a toast says so instead of scrolling.
                if (playlist != null && playlist.getCurrentIndex() != -1) {
                    layoutManager.scrollToPosition(playlist.getCurrentIndex());
                } else {
                    Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                }
                break;
            case R.id.refresh:
                found = true;
                // The scroll position is saved first, so it can be restored once the expanded
                // playlist replaces the current one.
                saveListState();

                requestExpandPlaylist();

                eventName();
                getString(R.string.Audio554074_activity_title);
                break;
            case R.id.stop:
                found = true;
                if (audioService != null) {
                    // The stop is sent as an intent to the service class rather than called
                    // directly, so it goes through the service's own command handling.
                    Intent serviceIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(serviceIntent);
                }
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    found = true;
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    found = true;
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    found = true;
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                }
                break;
            case R.id.share:
                found = true;

                // With a current track, "Song" gives listening_to("Song"), unless the text equals
                // the no-track string; a remote item then adds a space and its uri. Without one,
                // the local current item goes through buildShareText, and an empty result falls
                // back to the app name.
                String message = "";
                if (audioService != null && audioService.hasCurrentTrack()) {
                    String trackTitle = audioService.getNowPlayingText();
                    if (trackTitle != null && trackTitle.length() > 0) {
                        if (!trackTitle.equals(getString(R.string.no_track))) {
                            message = getString(R.string.listening_to, trackTitle);
                        }
                    }
                    AudioItem playingTrack = audioService.getCurrentItem();
                    if (playingTrack != null) {
                        if (playingTrack.isRemote()) {
                            if (message.length() > 0) {
                                message += " ";
                            }
                            message += playingTrack.uri;
                        }
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != RecyclerView.NO_POSITION) {
                    message = buildShareText(playlist.getCurrentItem());
                }

                if (message.length() == 0) {
                    message = getString(R.string.listening_to, AppInfo.getAppName(this, appNameId));
                }
                Intent sendIntent = new Intent(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, message);

                startActivity(sendIntent);
                break;
        }
        return found || super.onOptionsItemSelected(item);
    }

    private boolean isPlayingThisPlaylist() {
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    @Override
    public final void onCreateItemContextMenu(ContextMenu contextMenu, int index) {
        // Each entry's item id is the playlist index and its group id picks the action: 6 for
        // track info, and Menu.FIRST (1) to Menu.FIRST + 3 for ringtone, notification sound, alarm
        // sound and share. Nothing is added for an invalid index.
        if (playlist != null && playlist.isValidIndex(index)) {
            AudioItem track = playlist.getItem(index);
            if (track != null) {
                contextMenu.setHeaderTitle(track.title);
                contextMenu.add(6, index, 0, R.string.audio_context_menu_track_info);
            } else {
                contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone entry also requires a telephony-capable device, since setSystemSound
            // refuses ringtones otherwise.
            if (ringtoneEnabled) {
                if (isMobileDevice()) {
                    contextMenu.add(Menu.FIRST, index, 0, R.string.audio_context_menu_ringtone);
                }
            }
            if (notificationEnabled) {
                contextMenu.add(Menu.FIRST + 1, index, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                contextMenu.add(Menu.FIRST + 2, index, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                contextMenu.add(Menu.FIRST + 3, index, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The item id is the playlist index set when the menu was built; -1 is passed to the
        // superclass unhandled.
        final int index = item.getItemId();
        if (index != -1) {
            int groupID = item.getGroupId();
            switch (groupID) {
                case Menu.FIRST:
                    if (ringtoneEnabled) {
                        // The system write-settings grant is needed first. When it is missing,
                        // requestWriteSettings keeps the request and onActivityResult continues
                        // it; otherwise checkPermissionAndSet handles the storage permission. The
                        // codes 1, 2 and 3 are sound types, not request codes of this menu.
                        if (canWriteSettings()) {
                            checkPermissionAndSet(1, index);
                        } else {
                            requestWriteSettings(1, index);
                        }
                    }
                    break;
                case Menu.FIRST + 1:
                    if (notificationEnabled) {
                        if (canWriteSettings()) {
                            checkPermissionAndSet(2, index);
                        } else {
                            requestWriteSettings(2, index);
                        }
                    }
                    break;
                case Menu.FIRST + 2:
                    if (alarmEnabled) {
                        if (canWriteSettings()) {
                            checkPermissionAndSet(3, index);
                        } else {
                            requestWriteSettings(3, index);
                        }
                    }
                    break;
                case Menu.FIRST + 3:
                    if (shareEnabled) {
                        Intent sendIntent = null;
                        if (playlist != null) {
                            AudioItem selectedItem = playlist.getItem(index);
                            if (selectedItem != null) {
                                String message = buildShareText(selectedItem);
                                if (message.length() == 0) {
                                    message = getString(R.string.listening_to, AppInfo.getAppName(this, appNameId));
                                }
                                sendIntent = new Intent(Intent.ACTION_SEND);
                                sendIntent.setType("text/plain");
                                sendIntent.putExtra(Intent.EXTRA_TEXT, message);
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
                case 6:
                    if (playlist != null) {
                        AudioItem track = playlist.getItem(index);
                        if (track != null) {
                            // pendingTrack must be set before showDialog(3), because
                            // onPrepareDialog reads it to start the fetch.
                            pendingTrack = track;
                            showDialog(3);
                        }
                    }
                    break;
                case 11:
                    if (playlist != null) {
                        AudioItem track = playlist.getItem(index);
                        // Only remote items that are not live streams can be downloaded.
                        if (track != null && track.isRemote() && !track.type.isLiveStream()) {
                            // The PLAY intent is wrapped in a PendingIntent with a fresh request
                            // code, so earlier wrappers are not replaced; the cache service fires
                            // it once the download finishes.
                            int requestCode = IdGenerator.next();
                            Playlist currentPlaylist = playlist;
                            String title = track.title;
                            Intent service = new Intent("com.mivorio.dev661033.app997082.audio.action.PLAY", null, this, AudioService.class);
                            service.putExtra("com.mivorio.dev661033.app997082.extra.TRACK_INDEX", index);
                            service.putExtra("com.mivorio.dev661033.app997082.extra.PLAYER_TYPE", 0);
                            if (currentPlaylist != null) {
                                service.putExtra("com.mivorio.dev661033.app997082.extra.PLAYLIST_ID", currentPlaylist.id);
                            }
                            service.putExtra("com.mivorio.dev661033.app997082.extra.PLAYLIST_MANAGER_PREFIX", Audio554074_PlaylistManager.getActionPrefix());
                            if (title != null && !title.isEmpty()) {
                                service.putExtra("com.mivorio.dev661033.app997082.extra.TITLE", title);
                            }
                            // A second PendingIntent with its own request code lets the service
                            // reload the saved playlist file before playing.
                            Intent loadIntent = Audio554074_PlaylistManager.createLoadIntent(this, "Audio554074_playlist.json");
                            service.putExtra("com.mivorio.dev661033.app997082.extra.PLAYLIST_LOAD_INTENT",
                                    PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));

                            // Flags 0 means the PendingIntent is looked up or created with default
                            // behaviour; getService can return null, which is reported with a
                            // toast.
                            PendingIntent serviceIntent = PendingIntent.getService(this, requestCode, service, 0);
                            if (serviceIntent != null) {
                                // A bound cache service starts the download directly; otherwise a
                                // DOWNLOAD intent starts the cache service with the uri and the
                                // autoplay intent.
                                if (cacheService != null) {
                                    cacheService.startDownload(track.uri, false, true, serviceIntent);
                                } else {
                                    Intent downloadIntent = new Intent("com.mivorio.dev661033.app997082.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                    downloadIntent.putExtra("com.mivorio.dev661033.app997082.extra.FROM_URI", track.uri);
                                    downloadIntent.putExtra("com.mivorio.dev661033.app997082.extra.AUTOPLAY", true);
                                    downloadIntent.putExtra("com.mivorio.dev661033.app997082.extra.AUTOPLAY_INTENT", serviceIntent);
                                    startService(downloadIntent);
                                }

                                eventName();
                                getString(R.string.Audio554074_activity_title);
                            } else {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                    break;
                case 12:
                    if (playlist != null) {
                        AudioItem track = playlist.getItem(index);
                        // Same download path as the autoplay case, but with AUTOPLAY false and no
                        // intent to fire afterwards.
                        if (track != null && track.isRemote() && !track.type.isLiveStream()) {
                            if (cacheService != null) {
                                cacheService.download(track.uri);
                            } else {
                                Intent downloadIntent = new Intent("com.mivorio.dev661033.app997082.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.mivorio.dev661033.app997082.extra.FROM_URI", track.uri);
                                downloadIntent.putExtra("com.mivorio.dev661033.app997082.extra.AUTOPLAY", false);
                                startService(downloadIntent);
                            }
                        }
                    }
                    break;
                case 13:
                    // Cancelling needs a bound cache service; without one the choice does nothing.
                    if (playlist != null && cacheService != null) {
                        AudioItem track = playlist.getItem(index);
                        if (track != null) {
                            cacheService.cancelDownload(track.uri);
                        }
                    }
                    break;
                case 14:
                    // Groups 14 and 15 both start the chosen track, exactly like a row click.
                    playTrackAt(index);

                    eventName();
                    getString(R.string.Audio554074_activity_title);
                    break;
                case 15:
                    playTrackAt(index);

                    eventName();
                    getString(R.string.Audio554074_activity_title);
                    break;
                case 16: {
                    // Pausing applies only when the service holds this playlist and the index is
                    // its current track; otherwise nothing is sent.
                    boolean isOnCurrentTrack = audioService != null && playlist != null && (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index));
                    if (isOnCurrentTrack) {
                        audioService.resumePosition = 0;
                        audioService.setAutoResume(false);
                        Intent serviceIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(serviceIntent);
                    }
                    break;
                }
                case 17: {
                    boolean isOnCurrentTrack = audioService != null && playlist != null && (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index));
                    if (isOnCurrentTrack) {
                        audioService.resumePosition = 0;
                        audioService.setAutoResume(false);
                        Intent serviceIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(serviceIntent);
                    }
                    break;
                }
                case 18: {
                    boolean isOnCurrentTrack;
                    boolean progressSet = false;
                    // For the current track the player seeks to 0 and the stored progress is
                    // reset. For another track only the stored progress is reset, which needs the
                    // cache service. The list is redrawn only when something was reset.
                    if (audioService != null && playlist != null) {
                        isOnCurrentTrack = (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index));
                        if (isOnCurrentTrack) {
                            audioService.resumePosition = 0;
                            audioService.setAutoResume(false);
                            audioService.seekTo(0);
                            if (cacheService != null) {
                                cacheService.setItemProgress(playlist.getUri(index), 0);
                            }
                            progressSet = true;
                        } else if (cacheService != null) {
                            cacheService.setItemProgress(playlist.getUri(index), 0);
                            progressSet = true;
                        }
                        if (progressSet) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                }
                case 19:
                    if (playlist != null) {
                        // Deletion goes to the bound cache service, or else to the cache service
                        // through a DELETE intent carrying the item's uri.
                        AudioItem track = playlist.getItem(index);
                        if (track != null) {
                            if (cacheService != null) {
                                cacheService.deleteCacheFile(track.uri);
                            } else {
                                Intent deleteIntent = new Intent("com.mivorio.dev661033.app997082.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                deleteIntent.putExtra("com.mivorio.dev661033.app997082.extra.FROM_URI", track.uri);
                                startService(deleteIntent);
                            }
                        }
                    }
                    break;
                default:
                    // Group ids not handled here go to the superclass; all handled groups return
                    // true below.
                    return super.onContextItemSelected(item);
            }
            return true;
        }
        return super.onContextItemSelected(item);
    }

    private void checkPermissionAndSet(int permissionType, int index) {
        // The pending pair is stored first, because the dialog callbacks and
        // onRequestPermissionsResult read it rather than these arguments.
        pendingPermissionType = permissionType;
        pendingItemIndex = index;
        // A denied storage permission is requested with permissionType as the request code, so 1,
        // 2 or 3 comes back to onRequestPermissionsResult and maps to the same sound type.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // Permission has not been granted, request it...
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // Explain why the permission is needed before asking again.
                showPermissionDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch(which) {
                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingPermissionType = -1;
                                pendingItemIndex = -1;
                                break;
                            case DialogInterface.BUTTON_POSITIVE:
                                // The request code comes from the field, which still holds the
                                // value stored when the dialog was shown.
                                ActivityCompat.requestPermissions(Audio554074.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingPermissionType);
                                break;
                            default:
                                pendingPermissionType = -1;
                                pendingItemIndex = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        pendingPermissionType = -1;
                        pendingItemIndex = -1;
                    }
                });
            } else {
                // No rationale is needed, so the system prompt is shown at once.
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, permissionType);
            }
        } else {
            // Permission has been granted, the sound can be set now.
            switch(permissionType) {
                case 1:
                    setSystemSound(index, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setSystemSound(index, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setSystemSound(index, RingtoneManager.TYPE_ALARM);
                    break;
            }
            // The request is finished here, so the pending pair is cleared for the next one.
            pendingPermissionType = -1;
            pendingItemIndex = -1;
        }
    }

    private void showPermissionDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        // Both buttons share one listener, which tells them apart by the which argument. The
        // cancel listener covers dismissal by back or an outside touch, so every way out of the
        // dialog reaches the code that clears the pending pair.
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create().show();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Codes 1 to 3 are the sound types used as request codes. An empty grantResults, as in an
        // interrupted request, counts as a denial.
        switch(requestCode) {
            case 1:
                // The item index comes from pendingItemIndex, which was stored before the
                // permission request.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setSystemSound(pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setSystemSound(pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setSystemSound(pendingItemIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        // The pair is cleared whatever the outcome, including for request codes passed on to the
        // superclass.
        pendingPermissionType = -1;
        pendingItemIndex = -1;
    }

    private void requestWriteSettings(final int permissionType, final int index) {
        // Stored so onActivityResult can resume the same request after the user returns from the
        // system settings screen.
        pendingPermissionType = permissionType;
        pendingItemIndex = index;
        showPermissionDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
                switch(which) {
                    case DialogInterface.BUTTON_NEGATIVE:
                        pendingPermissionType = -1;
                        pendingItemIndex = -1;
                        break;
                    case DialogInterface.BUTTON_POSITIVE:
                        // The user has to grant the write settings permission in the system settings screen.
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.mivorio.dev661033.app997082"));
                        // Request code 50 is the value onActivityResult checks to resume the
                        // pending request.
                        startActivityForResult(intent, 50);
                        break;
                    default:
                        pendingPermissionType = -1;
                        pendingItemIndex = -1;
                        break;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
                pendingPermissionType = -1;
                pendingItemIndex = -1;
            }
        });
    }

    private boolean canWriteSettings() {
        boolean result = true;
        // Below API 23 the write-settings permission is granted at install, so this always reports
        // true there.
        if (Build.VERSION.SDK_INT >= 23) {
            result = Settings.System.canWrite(this);
        }
        return result;
    }

    void showTrackInfo(final AudioItem item, final ShoutcastInfo shoutcastInfo) {
        // The callbacks may call this from a background thread, so all dialog work is posted to
        // the handler. The progress dialog is removed before the info dialog is shown with its
        // scroll reset to the top.
        pendingTask = null;
        pendingTrack = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(3);
                    setTrackInfo(item, shoutcastInfo);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isDifferentFromLastHtml(item.uri);
                }
            });
        }
    }

    private void setTrackInfo(AudioItem item, ShoutcastInfo shoutcastInfo) {
        // The comparison is by reference with ShoutcastInfo.empty(), so only that exact instance
        // counts as no stream info.
        if (shoutcastInfo != null && shoutcastInfo != ShoutcastInfo.empty()) {
            String eol = System.getProperty("line.separator");
            // With song title "Live Set" the title becomes the item title, two line separators,
            // then "Live Set"; with an empty song title it is just the item title.
            if (shoutcastInfo.getSongTitle().length() > 0) {
                trackInfoTitle = item.title + eol + eol + shoutcastInfo.getSongTitle();
            } else {
                trackInfoTitle = item.title;
            }
            // A status of 0 shows offline and anything else online, followed by lines for current
            // and unique listeners, peak, maximum and bitrate.
            trackInfoShoutcast = getString(shoutcastInfo.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + eol +
                    getString(R.string.metadata_current_listeners,
                            shoutcastInfo.currentListeners,
                            shoutcastInfo.uniqueListeners) + eol +
                    getString(R.string.metadata_peak_listeners,
                            shoutcastInfo.peakListeners) + eol +
                    getString(R.string.metadata_max_listeners,
                            shoutcastInfo.maxListeners) + eol +
                    getString(R.string.metadata_bitrate,
                            shoutcastInfo.bitrate);
        } else {
            trackInfoTitle = item.title;
            trackInfoShoutcast = "";
        }
        // Stream info carries no tag data, so artist, album and year are cleared and their
        // sections are hidden in the dialog.
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    private boolean isDifferentFromLastHtml(String url) {
        // A null url returns false, so a live stream without a uri skips the metadata lookup and
        // shows empty stream info.
        return url != null && !url.equals(lastBadHtml);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        // Id 2 is the track info dialog and id 3 the indeterminate progress shown while info is
        // fetched. Other ids go to the superclass.
        Dialog dialog = null;

        switch (id) {
            case 2:
                // Custom dialog for displaying the track info.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                // Closing the dialog in either way clears the flag, so it is
                                // neither saved nor reshown after recreation.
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
            case 3:
                // Each fetch ends with removeDialog(3), so the next request builds this dialog
                // anew.
                final ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface canceledDialog) {
                        // Cancelling stops the running task and drops pendingTrack, so the fetch
                        // is not restored after recreation. With no task running, the dialog is
                        // only dismissed.
                        if (pendingTask != null) {
                            pendingTask.cancel(true);
                            pendingTask = null;
                            pendingTrack = null;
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
        // Filled only while showingTrackInfo is set. Each optional section, artist, album, year,
        // stream info and description, shows its heading, divider and text only when its text is
        // non-empty, and hides all three otherwise.
        if (id == 2) {
            // If we are showing track info at the time, populate the view.
            if (showingTrackInfo && trackInfoView != null) {
                // A null or empty title shows the track_has_no_title text instead.
                TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                        titleText.setText(trackInfoTitle);
                    } else {
                        titleText.setText(getString(R.string.track_has_no_title));
                    }
                }
                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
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
                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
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
                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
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
                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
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
                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                final TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setText(trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);
                        // The description is the last section, so the saved scroll offset is
                        // restored only when it is present.
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // Posting defers the scroll until the new text has been laid out, so
                            // the restored offset is applied to the full content height.
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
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
            }
        } else if (id == 3) {
            // The fetch method depends on the item: a live stream uses MetadataTask unless its url
            // failed before, an asset uses AssetInfoTask on a file descriptor, and anything else
            // uses FileInfoTask on the uri. A null pendingTrack just removes the dialog.
            final AudioItem item = pendingTrack;
            if (item != null) {
                if (item.type.isLiveStream()) {
                    // A url that failed earlier skips the network lookup and goes straight to the
                    // info dialog with empty stream info.
                    if (isDifferentFromLastHtml(item.uri)) {
                        pendingTrack = item;
                        MetadataTask metadataTask = new MetadataTask(new MetadataTask.LoadCallback() {
                            @Override
                            public void onLoaded(ShoutcastInfo info) {
                                showTrackInfo(item, info);
                            }

                            @Override
                            public void onError(String url, int code) {
                                // The failing url is kept in lastBadHtml, which
                                // onSaveInstanceState also saves, so it survives recreation.
                                if (code == -3 || code == -1) {
                                    // Only codes -3 and -1 record the url; any other code leaves
                                    // it eligible for another lookup.
                                    lastBadHtml = url;
                                }
                            }
                        });
                        pendingTask = metadataTask;
                        metadataTask.execute(new String[]{item.uri});
                    } else {
                        showTrackInfo(item, ShoutcastInfo.empty());
                    }
                } else {
                    pendingTrack = item;
                    // Get the info in a background thread - may take a while to get...
                    final TrackInfoCallback listener = new TrackInfoCallback() {
                        // Clears the pending fetch state right away, and posts the dialog removal
                        // and the error toast to the main thread.
                        void onError() {
                            pendingTask = null;
                            pendingTrack = null;

                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        removeDialog(3);
                                        Toast.makeText(Audio554074.this, R.string.error_could_not_get_track_info, Toast.LENGTH_LONG).show();
                                    }
                                });
                            }
                        }

                        @Override
                        public void onTrackInfo(final TrackInfo audioInfo) {
                            // A null result is handled like a failure, with a toast and no info
                            // dialog.
                            if (audioInfo == null) {
                                onError();
                                return;
                            }
                            final AudioItem track = item;
                            // The field state is cleared in the callback itself, while every view
                            // and dialog change is posted to the handler below.
                            pendingTask = null;
                            pendingTrack = null;

                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        removeDialog(3);
                                        // Unlike stream info, file info supplies album, artist and
                                        // year, so those sections can appear in the dialog.
                                        showingTrackInfo = true;
                                        trackInfoTitle = track.title;
                                        trackInfoAlbum = audioInfo.album;
                                        trackInfoArtist = audioInfo.artist;
                                        trackInfoYear = audioInfo.year;
                                        trackInfoShoutcast = "";
                                        trackInfoDescription = track.description;
                                        trackInfoScrollY = 0;

                                        showDialog(2);
                                    }
                                });
                            }
                        }
                    };
                    // The task is stored in pendingTask before it starts, so cancelling the
                    // progress dialog can stop it.
                    if (item.isAsset()) {
                        AssetInfoTask assetTask = new AssetInfoTask(listener);
                        pendingTask = assetTask;
                        try {
                            String file = item.uri;
                            // With folder "Audio554074/playlist_17" and uri "a.mp3" the asset path
                            // is "Audio554074/playlist_17/a.mp3". A null or empty folder uses the
                            // uri alone, and without a playlist the default folder is used.
                            String folder = playlist != null ? playlist.folder : "Audio554074/playlist_17";
                            String path = folder != null && !"".equals(folder) ? folder + "/" + file : file;
                            // openFd throws IOException for a missing asset, and also for one
                            // stored compressed in the package; the catch then clears the fetch
                            // and reports the error.
                            assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                        } catch(IOException ex) {
                            ex.printStackTrace();
                            pendingTask = null;
                            pendingTrack = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        removeDialog(3);
                                        Toast.makeText(Audio554074.this, R.string.error_could_not_get_track_info, Toast.LENGTH_LONG).show();
                                    }
                                });
                            }
                        }
                    } else {
                        // Non-asset items go to FileInfoTask with their uri, which is stored in
                        // pendingTask the same way.
                        FileInfoTask fileTask = new FileInfoTask(listener);
                        pendingTask = fileTask;
                        fileTask.execute(new String[]{item.uri});
                    }
                }
            } else {
                // Without a pending track there is nothing to fetch, so the progress dialog is
                // removed on the next main thread pass.
                if (handler != null) {
                    handler.post(new Runnable() {
                        @Override
                        public final void run() {
                            removeDialog(3);
                        }
                    });
                }
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Returns from the settings screen opened by requestWriteSettings. If the grant is now
        // present, a complete pending pair continues into the storage permission step; otherwise
        // the request is dropped.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                // Both values must still be set; a cancelled dialog leaves them at -1 and nothing
                // continues.
                if (pendingPermissionType != -1 && pendingItemIndex != -1) {
                    checkPermissionAndSet(pendingPermissionType, pendingItemIndex);
                }
            } else {
                pendingPermissionType = -1;
                pendingItemIndex = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    private boolean isMobileDevice() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        // A missing TelephonyManager counts as a phone; only PHONE_TYPE_NONE counts as a device
        // without telephony.
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    private void setSystemSound(int index, int soundType) {
        // Checks run in order, external storage mounted, playlist present, valid index, not a live
        // stream, telephony for ringtones, and the first failure shows its toast and returns.
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                AudioItem track;
                if (playlist.isValidIndex(index)) {
                    track = playlist.getItem(index);
                } else {
                    track = null;
                }
                if (track != null) {
                    if (track.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, soundTypeName(soundType)), Toast.LENGTH_LONG).show();
                        return;
                    }
                    // Ringtones are refused on devices without telephony, while notification and
                    // alarm sounds are still allowed there.
                    if (!isMobileDevice() && soundType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }
                    // The item, its playlist folder and the RingtoneManager type go to
                    // SetRingtoneService, which reports back through the broadcasts
                    // SetRingtoneReceiver listens for.
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.mivorio.dev661033.app997082.SetRingtoneService.AUDIO_ITEM", track);
                    intent.putExtra("com.mivorio.dev661033.app997082.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("com.mivorio.dev661033.app997082.SetRingtoneService.RINGTONE_TYPE", soundType);
                    startService(intent);
                    return;
                }
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                return;
            }
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }
        Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, soundTypeName(soundType)), Toast.LENGTH_LONG).show();
    }

    private String soundTypeName(int soundType) {
        // TYPE_ALARM is handled before the switch. Any type other than ringtone, notification or
        // alarm throws IllegalArgumentException, and setSystemSound only passes those three.
        if (soundType != RingtoneManager.TYPE_ALARM) {
            switch (soundType) {
                case RingtoneManager.TYPE_RINGTONE:
                    return getString(R.string.ringtone);
                case RingtoneManager.TYPE_NOTIFICATION:
                    return getString(R.string.notification_sound);
                default:
                    throw new IllegalArgumentException("Invalid type: ".concat(String.valueOf(soundType)));
            }
        }
        return getString(R.string.alarm_sound);
    }

    private static boolean isExternalStorageMounted() {
        // Compares with MEDIA_MOUNTED exactly, so read-only and unmounted states both count as
        // unavailable.
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    // Builds "title (artist, album, year)" followed by the link when it may be shared.
    private String buildShareText(AudioItem track) {
        String text = "";
        if (track != null) {
            String title = track.title;
            if (title != null && title.length() > 0) {
                String artist = track.artist;
                String album = track.album;
                String year = track.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                // With title "Song", no artist, album "LP" and year "1999" this yields "Song (LP,
                // 1999)"; with none of the three the title stays bare.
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
                    } else if (hasAlbum) {
                        details = details + album;
                        if (hasYear) {
                            details = details + ", " + year;
                        }
                    } else if (hasYear) {
                        details = details + year;
                    }
                    title = details + ")";
                }
                // Remote items append a space and the uri, and local items share only the title
                // text.
                text = track.isRemote() ? (title.length() > 0 ? title + " " : title) + track.uri : title;
            } else {
                String uri = track.uri;
                if (uri != null && uri.length() > 0) {
                    text = track.uri;
                }
            }
        }
        // Every non-empty result is wrapped in the listening_to string.
        return text.length() > 0 ? getString(R.string.listening_to, text) : text;
    }

    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            // Play hands the service this playlist and sends its current index, or 0 without a
            // playlist. Pause and stop are forwarded as intents only when a service reference
            // exists.
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.resumePosition = 0;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    // Without a playlist, index 0 is sent.
                    intent.putExtra("com.mivorio.dev661033.app997082.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.mivorio.dev661033.app997082.extra.PLAYER_TYPE", 0);
                    startService(intent);
                    eventName();
                    getString(R.string.Audio554074_activity_title);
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
                // When the service plays this playlist, previous and next go to the service.
                // Otherwise only the local index moves and the list is redrawn, without starting
                // playback.
                if (isPlayingThisPlaylist()) {
                    startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
                } else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                if (isPlayingThisPlaylist()) {
                    startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                } else if (playlist != null) {
                    playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                // Toggles between SEQUENTIAL and SHUFFLE from the persisted mode, with a toast
                // naming the new state.
                if (resolveShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                // Cycle: off -> one track -> all tracks -> off.
                switch (resolveRepeatMode()) {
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
     * Receives the ringtone service's RINGTONE_SET and ERROR broadcasts while registered between
     * onStart and onStop; neither action changes any activity state.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev661033.app997082.SetRingtoneService.RINGTONE_SET".equals(action)) {

            } else if ("com.mivorio.dev661033.app997082.SetRingtoneService.ERROR".equals(action)) {

            }
        }
    }

    /**
     * Handles the playlist manager's results. Loaded and expanded playlists replace the local one,
     * get the persisted modes, are synced with the service and redraw the list. NOT_LOADED
     * triggers an expansion, and errors may hide the refresh indicator.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev661033.app997082.Audio554074.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Decided before the playlist field is replaced, since it compares the service's
                // playlist with the old local one.
                boolean syncService = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
                // Preserve the repeat/shuffle modes, and apply them to the loaded playlist.
                Playlist.RepeatMode repeatMode = resolveRepeatMode();
                Playlist.ShuffleMode shuffleMode = resolveShuffleMode();
                // The manager hands the playlist over through its static getter; a null there
                // leaves the current playlist and the service untouched.
                Playlist loadedPlaylist = Audio554074_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // Syncing runs before the adapter refresh, so any auto-play check in
                    // refreshPlaylistAdapter sees the service already holding the new list.
                    syncServicePlaylist(playlist);
                    refreshPlaylistAdapter();
                    updateModeButtons();
                    // Save it for later use (in case we have to reconnect).
                    savePlaylist();
                    // Reassigning the playlist here also resets the resume position when the
                    // service had none or had the same playlist.
                    if (syncService) {
                        audioService.setPlaylist(playlist);
                        audioService.resumePosition = 0;
                    }
                    updateMediaControls();

                    if (audioService != null && isPlayingThisPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
                        startTitleBlink();
                    }
                }
            } else if ("com.mivorio.dev661033.app997082.Audio554074.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No playlist could be loaded, so expand it from the resources.
                requestExpandPlaylist();
            } else if ("com.mivorio.dev661033.app997082.Audio554074.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean syncService = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
                // The playlist properties are not set when a playlist is expanded,
                // so apply them again after expanding...
                Playlist.RepeatMode repeatMode = resolveRepeatMode();
                Playlist.ShuffleMode shuffleMode = resolveShuffleMode();
                Playlist loadedPlaylist = Audio554074_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshPlaylistAdapter();
                    updateModeButtons();
                    if (syncService) {
                        audioService.setPlaylist(playlist);
                        audioService.resumePosition = 0;
                    }
                }
                // Hidden whether or not a playlist came back, so a finished expansion never leaves
                // the indicator spinning.
                hideRefreshAction();
            } else if ("com.mivorio.dev661033.app997082.Audio554074.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {

            } else if ("com.mivorio.dev661033.app997082.Audio554074.PlaylistManager.broadcast.ERROR".equals(action)) {
                String status = intent.getStringExtra("com.mivorio.dev661033.app997082.PlaylistManager.extra.STATUS");
                if (status != null) {
                    // valueOf throws for a status string that is not a PlaylistStatus constant.
                    // Only ERROR_EXPANDING changes the UI, by hiding the refresh indicator.
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
                    switch (playlistStatus) {
                        case ERROR_SAVING:
                            return;
                        case ERROR_LOADING:
                            return;
                        case ERROR_EXPANDING:
                            hideRefreshAction();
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
        }
    }

    // Keeps the position and state of the service's current track in a newly loaded playlist.
    private void syncServicePlaylist(Playlist loadedPlaylist) {
        // Needs both a service and a playlist; otherwise the service is left alone.
        if (audioService != null && loadedPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                // isEqualTo compares with the playlist field, which the receiver has already set
                // to the loaded list. The index is carried over only when the service's list has
                // the same identity as the loaded one, and a different list returns without
                // touching the service.
                if (!servicePlaylist.isEqualTo(playlist)) {
                    if (!servicePlaylist.isSamePlaylist(loadedPlaylist)) {
                        return;
                    }
                    int currentIndex = servicePlaylist.getCurrentIndex();
                    // The service's index is trusted only if it points at the item actually
                    // playing. Otherwise the playing item is searched in the loaded list, first as
                    // an item and then by uri, giving -1 when absent or when nothing is playing.
                    if (currentIndex == -1 || !AudioItem.same(servicePlaylist.getItem(currentIndex), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            currentIndex = loadedPlaylist.indexOf(currentItem);
                            if (currentIndex == -1) {
                                currentIndex = loadedPlaylist.indexOf(currentItem.uri);
                            }
                        } else {
                            currentIndex = -1;
                        }
                    }
                    // An index that is invalid, -1 included, leaves the loaded list's own current
                    // index as it is.
                    if (loadedPlaylist.isValidIndex(currentIndex)) {
                        loadedPlaylist.setCurrentIndex(currentIndex);
                    }
                }
                // The service's playback state is copied even when the index was not, so the rows
                // can show whether the current track plays or is paused.
                loadedPlaylist.playerState = audioService.getState();
            }
            audioService.setPlaylist(loadedPlaylist);
            audioService.resumePosition = 0;
        }
    }

    private void updateModeButtons() {
        updateShuffleButton(resolveShuffleMode());
        updateRepeatButton(resolveRepeatMode());
    }

    /**
     * True only with a bound cache service, a non-empty name, and a file existing at the path the
     * service gives for it.
     */
    private boolean hasCacheFile(String fileName) {
        return cacheService != null && fileName != null && fileName.length() > 0 && new File(cacheService.getItemPath(fileName)).exists();
    }

    private void showRefreshAction() {
        // Expanding the refresh item's action view shows the progress; without a menu yet, the
        // request is remembered for onCreateOptionsMenu.
        if (refreshItem != null) {
            MenuItemCompat.expandActionView(refreshItem);
            progressWhenReady = false;
        } else {
            progressWhenReady = true;
        }
    }

    private void hideRefreshAction() {
        // Always clears the remembered request, so a later menu build does not show a stale
        // indicator.
        if (refreshItem != null) {
            MenuItemCompat.collapseActionView(refreshItem);
        }
        progressWhenReady = false;
    }

    private void updateMediaControls() {
        // The seek bar is looked up on every call, because onStop nulls the field.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            // The controls are live only while the service plays this playlist; otherwise
            // everything is reset to the "no track" state and the list is redrawn.
            if (audioService != null && isPlayingThisPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.hasCurrentTrack()) {
                    seekBar.setMax(audioService.getDuration());
                    // The title is refreshed only when the cached view was cleared, nothing was
                    // shown yet, or the no-track text is showing; an error message already set
                    // stays.
                    if (titleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    final int progress = audioService.getPosition();
                    // A position of -1 means none is available and shows as 0:00; the same rule
                    // applies to the duration below.
                    if (progress != -1) {
                        seekBar.setProgress(progress);
                        setCurrentTimeText(TimeFormatter.format(progress));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                    final int totalDuration = audioService.getDuration();
                    if (totalDuration != -1) {
                        setTotalTimeText(TimeFormatter.format(totalDuration));
                    } else {
                        setTotalTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        // Starts the one-second progress loop only while playing; progressUpdater
                        // reschedules itself from then on.
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                // A fresh listener is set each time; only user drags seek the service, so
                // programmatic setProgress calls do not trigger seeks.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        // When the service holds another playlist, dragging still updates the time
                        // text but sends no seek.
                        if (fromUser && audioService != null) {
                            if (isPlayingThisPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTimeText(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public final void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });

                // The play and pause buttons follow the service's state, refined in
                // updatePlayPauseButtons by whether this playlist is the one playing.
                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                // With no service, or another playlist playing, the bar is disabled and any blink
                // stops.
                seekBar.setEnabled(false);
                seekBar.setProgress(0);

                updatePlayPauseButtons(false);

                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");

                setTrackTitle(getString(R.string.no_track));
                stopTitleBlink();

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Redraws the position once per second and reposts itself only while the service is playing,
     * so the loop ends after a pause or stop. It also stops once onStop has nulled the seek bar.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    final int progress = audioService.getPosition();
                    if (progress != -1) {
                        seekBar.setProgress(progress);
                        setCurrentTimeText(TimeFormatter.format(progress));
                    } else {
                        seekBar.setProgress(progress);
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        // Each run schedules exactly one successor, so a single chain keeps going
                        // while playback lasts.
                        seekBar.postDelayed(this, 1000L);
                    }
                }
            }
        }
    };

    private void loadPlaylist(long maxAllowedAgeInMillis) {
        // The manager answers with a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast, which
        // PlaylistManagerReceiver handles.
        Intent loadIntent = new Intent("com.mivorio.dev661033.app997082.Audio554074.PlaylistManager.action.LOAD", null, Audio554074.this, Audio554074_PlaylistManager.class);
        loadIntent.putExtra("com.mivorio.dev661033.app997082.PlaylistManager.extra.FILENAME", "Audio554074_playlist.json");
        // 86400000 ms is one day, as 24 × 60 × 60 × 1000; callers also pass 0.
        loadIntent.putExtra("com.mivorio.dev661033.app997082.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAllowedAgeInMillis);
        startService(loadIntent);
    }

    private void savePlaylist() {
        // The playlist is handed over through the manager's static setter before the service is
        // started, so the service finds it when it runs.
        Intent saveIntent = new Intent("com.mivorio.dev661033.app997082.Audio554074.PlaylistManager.action.SAVE", null, Audio554074.this, Audio554074_PlaylistManager.class);
        saveIntent.putExtra("com.mivorio.dev661033.app997082.PlaylistManager.extra.FILENAME", "Audio554074_playlist.json");
        // This must come before startService, because the service saves whatever the static field
        // holds.
        Audio554074_PlaylistManager.setCurrentPlaylist(playlist);
        // This will start the service.
        startService(saveIntent);
    }

    private void updatePlayPauseButtons(boolean isPlaying) {
        // A playing state counts only when this playlist is the one playing; otherwise the play
        // button shows.
        if (isPlaying) {
            isPlaying = isPlayingThisPlaylist();
        }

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

    private void updateShuffleButton(Playlist.ShuffleMode mode) {
        // SHUFFLE keeps the current drawable and applies the primary tint; any other mode resets
        // the drawable and uses the secondary tint.
        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            switch (mode) {
                // Uses the enum switch, so a null mode would throw NullPointerException before any
                // branch.
                case SHUFFLE:
                    shuffleButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    private void updateRepeatButton(Playlist.RepeatMode mode) {
        ImageView repeatButton = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            switch (mode) {
                // OFF and unknown modes get the plain repeat icon with the secondary tint,
                // ONE_TRACK the single-repeat icon and ALL_TRACKS the plain icon, both with the
                // primary tint.
                case OFF:
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatButton.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    // The single-repeat drawable tells ONE_TRACK apart from ALL_TRACKS, since both
                    // use the primary tint.
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    int attrVal = ThemeUtils.getAttrColor(this, R.attr.colorPrimary);
                    repeatButton.setColorFilter(attrVal);
                    repeatButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatButton.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            // One Toast is created lazily and reused, so rapid taps replace the text shown instead
            // of queueing new toasts.
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    private void setTotalTimeText(String text) {
        // Each view setter caches its view on first use and quietly skips the text when the layout
        // lacks it.
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    private void setCurrentTimeText(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    private void setTrackTitle(String text) {
        // statusText is recorded even when no title view exists; it is saved in the instance state
        // and drives the title refresh checks.
        statusText = text;
        if (titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(text);
        }
    }

    private void resetSeekBar() {
        // Resets the bar and the time text together, finding the bar lazily if onStop cleared it.
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTimeText("0:00");
    }

    private void startTitleBlink() {
        // Started on entering the paused state; the blinker toggles currentTimeView visibility on
        // each tick.
        if (titleBlinker != null) {
            titleBlinker.start();
        }
    }

    private void stopTitleBlink() {
        // Forces the time back to visible so a blink stopped mid-cycle never leaves it hidden.
        // Nothing happens before currentTimeView is looked up.
        if (titleBlinker != null && currentTimeView != null) {
            titleBlinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    protected final String getActivityType() {
        return "Audio";
    }

    @Override
    protected void onUserLeaveHint() {

    }

    // Brings the cache state of every playlist item in line with the files and the player.
    final class CacheSyncTask extends AsyncTask {
        /**
         * Must be set before execute, because the background pass reads the activity's playlist
         * and both services through it.
         */
        Audio554074 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            // Without a playlist or a bound cache service the pass does nothing and returns false.
            Playlist currentPlaylist = activity.playlist;
            boolean updated = false;
            if (currentPlaylist != null && activity.cacheService != null) {
                boolean cachingEnabled = CacheSettings.isCacheEnabled();
                boolean autoDownloadEnabled = CacheSettings.isAutoDownloadEnabled();
                // With a player, the items' playback states are reconciled as well; without one,
                // only the cached flags are checked against the files.
                if (activity.audioService != null) {
                    boolean hasCurrent = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    // When the service plays another playlist, AudioItem.empty() stands in as the
                    // current item, so no item counts as current.
                    final AudioItem currentItem = (hasCurrent ? activity.audioService.getCurrentItem() : AudioItem.empty());
                    final int length = activity.playlist.size();
                    updated = false;
                    for (int i = 0; i < length && !isCancelled(); ++i) {
                        final AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            final String fileURI = item.uri;
                            final boolean isCurrent = item.matches(currentItem);
                            if (activity.cacheService.containsItem(fileURI)) {
                                final CacheItem cacheItem = activity.cacheService.getCacheItem(fileURI);
                                // A cached flag is cleared when caching is off or its file is
                                // gone. A DOWNLOADED item without the flag gets it when its file
                                // exists and otherwise goes back to NONE.
                                if (cacheItem.cached) {
                                    if (!(cachingEnabled && activity.hasCacheFile(cacheItem.fileName))) {
                                        activity.cacheService.setItemFlag(fileURI, false);
                                        updated = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (cachingEnabled && activity.hasCacheFile(cacheItem.fileName)) {
                                        activity.cacheService.setItemFlag(fileURI, true);
                                    } else {
                                        // The cached file is gone, reset the item.
                                        activity.cacheService.setItemStatus(fileURI, CacheItem.CacheState.NONE);
                                    }
                                    updated = true;
                                }
                                final CacheItem.CacheState status = cacheItem.state;
                                // A QUEUED item starts downloading when auto-download is on, but
                                // only for remote items that are not live streams.
                                if (autoDownloadEnabled && status == CacheItem.CacheState.QUEUED) {
                                    if (item.isRemote() && !item.type.isLiveStream()) {
                                        activity.cacheService.download(item.uri);
                                    }
                                } else if ((status == CacheItem.CacheState.PLAYING || status == CacheItem.CacheState.STREAMING) && (!hasCurrent || !isCurrent)) {
                                    activity.cacheService.setItemStatus(fileURI, CacheItem.CacheState.STOPPED);
                                    updated = true;
                                }
                            }

                            // The current item mirrors the player: STREAMING or PLAYING while
                            // playing, PAUSED while paused. In any other state it is skipped and
                            // left unchanged.
                            if (hasCurrent && isCurrent) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.cacheService.setItemStatus(fileURI, CacheItem.CacheState.STREAMING);
                                    } else {
                                        activity.cacheService.setItemStatus(fileURI, CacheItem.CacheState.PLAYING);
                                    }
                                } else {
                                    // A stopped player skips the item without marking the list for
                                    // a redraw.
                                    if (!activity.audioService.isPaused()) {
                                        continue;
                                    }
                                    activity.cacheService.setItemStatus(fileURI, CacheItem.CacheState.PAUSED);
                                }
                                updated = true;
                            }
                        }
                    }
                } else {
                    // Same file reconciliation as above, with no playback states touched.
                    final int length = activity.playlist.size();
                    updated = false;
                    for (int i = 0; i < length && !isCancelled(); ++i) {
                        final AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            final String fileURI = item.uri;
                            if (activity.cacheService.containsItem(fileURI)) {
                                final CacheItem cacheItem = activity.cacheService.getCacheItem(fileURI);
                                // A cached item whose file still exists with caching on needs no
                                // change and is skipped; otherwise the flag is cleared.
                                if (cacheItem.cached) {
                                    if (cachingEnabled && activity.hasCacheFile(cacheItem.fileName)) {
                                        continue;
                                    }
                                    activity.cacheService.setItemFlag(fileURI, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (cachingEnabled && activity.hasCacheFile(cacheItem.fileName)) {
                                        activity.cacheService.setItemFlag(fileURI, true);
                                    } else {
                                        activity.cacheService.setItemStatus(fileURI, CacheItem.CacheState.NONE);
                                    }
                                }
                                updated = true;
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService service = activity.cacheService;
            }
            return updated;
        }

        @Override
        protected final void onPostExecute(Object result) {
            // The result is the Boolean from doInBackground, and the list is redrawn only when the
            // pass changed something and was not cancelled.
            Boolean updated = (Boolean) result;
            if (!isCancelled() && updated && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected final void onCancelled() {
        }
    }

    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Only react to the service while it plays this playlist.
            if (!isPlayingThisPlaylist()) {
                return;
            }
            // The STATE extra must hold the name of a PlaybackState constant, because valueOf is
            // applied to it directly.
            if ("com.mivorio.dev661033.app997082.broadcast.STATE_CHANGED".equals(action)) {
                String playbackState = intent.getStringExtra("com.mivorio.dev661033.app997082.extra.STATE");
                intent.getIntExtra("com.mivorio.dev661033.app997082.extra.PLAYER_TYPE", 0);
                // The PLAYER_TYPE extra is read but its value is not kept.
                switch(AudioService.PlaybackState.valueOf(playbackState)) {
                    // While preparing, the new title is shown, the pause button appears, the blink
                    // stops, and progress resets to 0:00.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopTitleBlink();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    // The paused state starts the time blink; any other state stops it.
                    case Paused:
                        updatePlayPauseButtons(false);
                        startTitleBlink();
                        break;
                    case Playing:
                        updateMediaControls();
                        updatePlayPauseButtons(true);
                        stopTitleBlink();
                        break;
                    // Stopping resets progress and clears the title, unless the no-track text is
                    // already showing.
                    case Stopped:
                        resetSeekBar();
                        updatePlayPauseButtons(false);
                        stopTitleBlink();
                        // The no-track text is kept, while any other title is replaced with an
                        // empty string.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    default:
                        break;
                }
                // After every state change the list is redrawn, so each row shows the track's
                // current playback state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev661033.app997082.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // Missing extras count as position 0.
                    final int pos = intent.getIntExtra("com.mivorio.dev661033.app997082.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(pos);
                    setCurrentTimeText(TimeFormatter.format(pos));
                }
            } else if ("com.mivorio.dev661033.app997082.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlayingText = intent.getStringExtra("com.mivorio.dev661033.app997082.extra.NOW_PLAYING_TEXT");
                // An empty text shows the no-track string. When the service is stopped and a title
                // is showing, the text is blanked rather than shown, as in the Stopped handling.
                if (nowPlayingText == null || nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.no_track);
                } else if (audioService != null
                        && audioService.getState() == AudioService.PlaybackState.Stopped
                        && statusText != null
                        && !statusText.equals(getString(R.string.no_track))) {
                    nowPlayingText = "";
                }
                setTrackTitle(nowPlayingText);
            } else if ("com.mivorio.dev661033.app997082.broadcast.TRACK_CHANGED".equals(action)) {

            } else if ("com.mivorio.dev661033.app997082.broadcast.ERROR".equals(action)) {
                // The error message replaces the title and is kept in statusText, so it survives
                // recreation.
                String errorMsg = intent.getStringExtra("com.mivorio.dev661033.app997082.extra.ERROR_MESSAGE");
                if (errorMsg != null) {
                    setTrackTitle(errorMsg);
                }
            }
        }
    }
}
