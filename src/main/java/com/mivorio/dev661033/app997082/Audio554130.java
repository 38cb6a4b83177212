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
 * Audio player screen that lists the tracks of a playlist and controls the audio service.
 */
public class Audio554130 extends MivorioActivity
        implements View.OnClickListener, PlaylistAdapter.ContextMenuListener, PlaylistAdapter.ItemClickListener {
    private static boolean debugFlag = true;
    /**
     * Background colour for the music controls bar, taken from the toolbar primary colour whenever
     * onToolbarColorsChanged receives a value other than -1.
     */
    private int musicControlsColor;
    /**
     * Static, so every instance of this screen shares one ad configuration; isAdEnabled queries it
     * with the key "none".
     */
    private static MivorioActivity.AdConfig adConfig = new MivorioActivity.AdConfig();
    /**
     * -1 means not yet resolved; onCreate fills it from AppInfo.getAppNameResId, and it is later
     * passed to AppInfo.getAppName to build the fallback share text.
     */
    int themeIndex = -1;

    // Ringtone type and track position waiting for a permission.
    private int pendingRequestCode = -1;
    /**
     * Both pending fields are -1 when nothing is pending; onActivityResult resumes a request only
     * when both differ from -1, and every finish or cancel path resets both together.
     */
    private int pendingPermissionTarget = -1;

    /**
     * Refreshed from PodcastPreferences at each onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * One Toast object reused by showToast, so repeated shuffle or repeat messages change its text
     * instead of creating new toasts.
     */
    private Toast toast = null;
    /**
     * Starting tint until applyColors runs; it tints the transport buttons and time and title
     * texts, and marks the active state of the shuffle and repeat icons.
     */
    private int primaryColor = 0xdfffffff;

    /**
     * Tint for the shuffle and repeat icons in their inactive state; applyColors sets it equal to
     * primaryColor when no toolbar theme attribute is found.
     */
    private int accentColor = 0xdfffffff;
    /**
     * serviceBound becomes true in onServiceConnected. serviceBinding is set before bindService
     * and stays true until onStop, so onStart does not bind a second time while a connection is
     * pending.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;

    /**
     * Feature switches for the context menu: an entry is added in onCreateItemContextMenu, and
     * acted on in onContextItemSelected, only when its flag is set.
     */
    private boolean ringtoneEnabled = false;
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;
    private boolean shareEnabled = true;
    private boolean shareMenuEnabled = true;
    /**
     * Phase of the time-text blink, flipped each time the titleBlinker runnable runs.
     */
    private boolean titleBlinkOn = false;
    /**
     * Created with the activity, so it posts to the main thread; task callbacks use it to remove
     * and show dialogs on that thread.
     */
    private final Handler handler = new Handler();

    /**
     * Track requested by the AutoPlayTrack intent extra; it is consumed once both the playlist and
     * the service exist, in onServiceConnected or refreshAdapter, and then reset to -1.
     */
    private int autoPlayIndex = -1;
    private int displayRotation = -1;
    /**
     * Each receiver field is non-null exactly while that receiver is registered with
     * broadcastManager; onStart creates and registers, onStop unregisters and nulls.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private LocalBroadcastManager broadcastManager;

    private PlaylistLoadTask trackInfoTask;
    /**
     * Wires the activity to AudioService once bound: it stores the service, refreshes the
     * controls, reconciles the activity playlist with the service playlist and runs any pending
     * auto-play.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder rawBinder) {
            // The binder is expected to be a ServiceBinder; the service instance is read from its
            // serviceReference, and the steps below still check audioService for null.
            audioService = (AudioService) ((ServiceBinder) rawBinder).serviceReference.get();
            serviceBound = true;

            // Runs before the playlist reconciliation below, so the controls first reflect
            // whatever the service was already playing.
            updateControls();

            // A service paused on this same playlist makes the current-time text blink, matching
            // what AudioServiceReceiver does on a Paused broadcast.
            if (audioService != null && isPlayingPlaylist()
                    && audioService.getState() == AudioService.PlaybackState.Paused) {
                if (titleBlinker != null) {
                    titleBlinker.start();
                }
            }
            // Three cases: a service with no or an empty playlist receives ours; a service already
            // holding the same playlist has its instance adopted here, so both sides share one
            // current index and state; a service on a different playlist is left alone.
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.resumePosition = 0;
                    audioService.setAutoResume(false);
                } else if (playlist.isSamePlaylist(servicePlaylist)) {
                    // Adopting the service instance matters because later changes, such as
                    // setShuffleMode or playTrack, then act on the very object the service plays
                    // from; the adapter is pointed at it for the same reason.
                    playlist = servicePlaylist;
                    audioService.resumePosition = 0;
                    audioService.setAutoResume(false);
                    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(servicePlaylist);
                    }
                }
                // An explicit index wins over the generic pendingAutoPlay request, which starts at
                // track 0; both requests are cleared once used so a reconnect does not replay
                // them.
                if (autoPlayIndex >= 0) {
                    playTrack(autoPlayIndex);
                    autoPlayIndex = -1;
                    pendingAutoPlay = false;
                } else if (pendingAutoPlay) {
                    playTrack(0);
                    pendingAutoPlay = false;
                }
            }
            // Icons are updated after any playlist adoption so they show the modes in effect now.
            updateShuffleIcon(getShuffleMode());
            updateRepeatIcon(getRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            // Only the flag is cleared; audioService keeps its reference until onDestroy, so code
            // guarded by a null check alone can still reach a disconnected service.
            serviceBound = false;
        }
    };

    private AudioService audioService;
    private boolean cacheBound;
    private AudioCacheService audioCacheService;
    /**
     * Connection to AudioCacheService; once bound, the cache actions in the context menu and
     * AudioCacheSyncTask call it directly instead of sending intents.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder rawBinder) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) rawBinder).serviceReference.get();
            cacheBound = true;
            // The current cache file is chosen first, then this screen's own cache file is merged
            // into it, so the merge lands in the cache just selected.
            audioCacheService.setCurrentCache("audio_cache.dat");
            audioCacheService.mergeCache("Audio554130_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            cacheBound = false;
            // Dropping the task reference on disconnect keeps a later check from finding a task
            // tied to the lost cache service.
            trackInfoTask = null;
        }
    };

    /**
     * Last text passed to setTrackTitle; it is saved and restored with the instance state and
     * compared with the no_track string to decide whether a new title may replace it.
     */
    private String statusText;
    /**
     * Each run of this runnable toggles the current-time text between visible and invisible;
     * resetTitleBlink stops the timer and forces the text visible again.
     */
    private BlinkTimer titleBlinker = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            if (currentTimeView != null) {
                if (titleBlinkOn) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                titleBlinkOn = !titleBlinkOn;
            }
        }
    });
    /**
     * Progress ticker: reads the service position, moves the seek bar and time text, and
     * reschedules itself every 1000 ms only while the service is playing, so pausing or stopping
     * ends the chain until updateControls posts it again.
     */
    private Runnable progressRunnable = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int currentPosition = audioService.getPosition();
                    // A position of -1 means the service has none; the bar is still set to that
                    // value and the text shows 0:00.
                    if (currentPosition != -1) {
                        seekBar.setProgress(currentPosition);
                        setCurrentTime(TimeFormatter.format(currentPosition));
                    } else {
                        seekBar.setProgress(currentPosition);
                        setCurrentTime("0:00");
                    }

                    if (audioService.isPlaying()) {
                        // Posting on the seek bar ties the callback to that view; onStop nulls
                        // seekBar, so a later run does nothing and does not reschedule.
                        seekBar.postDelayed(progressRunnable, 1000L);
                    }
                }
            }
        }
    };

    /**
     * Lowercasing "Audio" gives "audio", so the result is "audio_event".
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Ads for this screen follow the shared static adConfig for the key "none".
     */
    @Override
    protected final boolean isAdEnabled() {
        return adConfig.isEnabled(this, "none");
    }

    /**
     * Activity class names come from the R.array.activity_000_classes resource.
     */
    @Override
    public final String[] getActivityClasses() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected final String getActivityTitle() {
        return getString(R.string.Audio554130_activity_title);
    }

    @Override
    protected final void setContentLayout() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Builds the screen: inflates the controls, wires buttons, sets up the list, restores saved
     * dialog and refresh state, and then either starts a playlist load or expansion or builds the
     * playlist directly from resources.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must be set before onStart, which registers all receivers through it.
        broadcastManager = LocalBroadcastManager.getInstance(this);

        setActivityTitle(R.string.Audio554130_activity_title);

        // Inflate the music controls into a layout defined in the main layout.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // With View.NO_ID the inflated root keeps the id from its own layout rather than
            // taking one from the stub.
            stub.setInflatedId(View.NO_ID);
            // If inflating the stub gives no view, the stub is hidden so it takes no space.
            if (stub.inflate() == null) {
                stub.setVisibility(View.GONE);
            }
        }
        // The button fields may already be set from an earlier lookup; the same lazy lookup is
        // repeated in updatePlayPauseButtons.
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

        // Every transport and mode button routes to onClick on this activity, which dispatches by
        // view id.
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

        // The layout manager is kept in a field because saveListPosition, restoreListPosition and
        // the go-to-current-track menu item use it.
        this.recyclerView = (RecyclerView) findViewById(R.id.recycler);
        this.recyclerView.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);
        this.recyclerView.setLayoutManager(layoutManager);

        // Resolved once per instance.
        if (themeIndex == -1) {
            themeIndex = AppInfo.getAppNameResId(this);
        }

        // Restore saved state if present.
        boolean gettingTrackInfo = false;
        // Keys read here must match the ones written in onSaveInstanceState; a key written under
        // another name would silently restore null or false.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            // A non-null saved item means a track-info fetch was in progress; onPrepareDialog for
            // the progress dialog starts that fetch again.
            pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null) {
                gettingTrackInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // Restores the visible track title before the service reconnects and refreshes it.
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            // These three flags restore the refresh action state and whether the playlist is
            // expandable, so a restarted instance keeps behaving like the first.
            progressStarted = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        // Process the intent if started with intent
        Intent intent = getIntent();
        // Intent extras are read only on a fresh launch, so a recreated activity does not replay
        // the auto-play request.
        if (intent != null && savedInstanceState == null) {
            autoPlayIndex = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        // Reset to false here; it is read by onServiceConnected and refreshAdapter.
        this.pendingAutoPlay = false;

        // While the manager is already loading or expanding, no new request is started; the
        // running one reports back through PlaylistManagerReceiver.
        boolean playlistPaused = Audio554130_PlaylistManager.isLoadingOrExpanding(this);
        if (!playlistPaused) {
            // Whether the playlist needs expanding is decided from the track type and file arrays;
            // an expandable playlist also keeps the refresh menu item.
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio554130_track_types,
                    R.array.Audio554130_track_files);
            if (playlistExpandable) {
                needRefresh = true;
                // maxAge is 24 * 60 * 60 * 1000 = 86,400,000 ms, one day, passed as the maximum
                // age of the saved playlist file; it is 0 when the track-info dialog was showing
                // or its fetch was in flight before the restart.
                long maxAge = (!showingTrackInfo && !gettingTrackInfo) ? 24 * 60 * 60 * 1000 : 0;
                loadPlaylist(maxAge);
            } else {
                // Non-expandable path: the playlist is built synchronously from the resource
                // arrays in the folder "Audio554130/playlist_56", with the same folder, source and
                // id as expandPlaylist uses, and shown at once.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.folder = "Audio554130/playlist_56";
                builder = builder.addTracks(this,
                        R.array.Audio554130_track_files,
                        R.array.Audio554130_track_titles,
                        R.array.Audio554130_track_descriptions,
                        R.array.Audio554130_track_types);
                builder.source = Playlist.PlaylistSource.AUTOMATIC;
                builder.shuffleMode = getShuffleMode();
                builder.repeatMode = getRepeatMode();
                // The class name serves as playlist id on both build paths.
                builder.id = this.getClass().getName();
                playlist = builder.build();
                refreshAdapter();
            }
        } else {
            if (savedInstanceState == null) {
                // No saved flags in a new instance, so compute them again.
                needRefresh = playlistExpandable
                        = Playlist.isExpandable(this,
                        R.array.Audio554130_track_types,
                        R.array.Audio554130_track_files);
            }
            // A running expansion shows the refresh action; if the menu does not exist yet,
            // expandRefreshAction records progressStarted and onCreateOptionsMenu applies it
            // later.
            if (Audio554130_PlaylistManager.isExpanding(this)) {
                expandRefreshAction();
            }
        }

        // Hardware volume keys on this screen adjust the music stream.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdHelper.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // The default display's rotation is stored when available.
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // -1 tells applyColors to take the colours from the toolbar theme.
        applyColors(-1);
    }

    /**
     * Picks primary and accent colours and tints the music controls. An override of -1, which as
     * an ARGB int is also opaque white, means derive the primary colour from the toolbar theme's
     * text colour; any other value is used as primary. The accent is derived from the toolbar text
     * colour and the primary via ThemeUtils.getSecondaryColor, or equals the primary when the
     * theme attribute resolves to 0.
     */
    private void applyColors(int accentOverride) {
        if (accentOverride == -1) {
            final int ABToolbar = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (ABToolbar != 0) {
                int colorPrimary = ThemeUtils.getTextColor(this, ABToolbar);
                primaryColor = ThemeUtils.getControlColor(colorPrimary);
            }
        } else {
            primaryColor = accentOverride;
        }

        accentColor = primaryColor;
        final int ABToolbar = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (ABToolbar != 0) {
            int colorPrimary = ThemeUtils.getTextColor(this, ABToolbar);
            accentColor = ThemeUtils.getSecondaryColor(colorPrimary, primaryColor);
        }

        // SRC_IN keeps each icon's shape and alpha but replaces its colour. Transport buttons and
        // texts get the primary colour, while the shuffle and repeat indicators get the accent
        // until updateShuffleIcon or updateRepeatIcon switches them.
        ImageView playButton = (ImageView) findViewById(R.id.play);
        if (playButton != null) {
            playButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseButton = (ImageView) findViewById(R.id.pause);
        if (pauseButton != null) {
            pauseButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        TextView trackTitle = (TextView) findViewById(R.id.track_title);
        if (trackTitle != null) {
            trackTitle.setTextColor(primaryColor);
        }
        TextView currentTime = (TextView) findViewById(R.id.time_current);
        if (currentTime != null) {
            currentTime.setTextColor(primaryColor);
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
            shuffleButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeatButton = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        TextView totalTime = (TextView) findViewById(R.id.time_total);
        if (totalTime != null) {
            totalTime.setTextColor(primaryColor);
        }
    }

    /**
     * A primary colour of -1 leaves the controls background as it was; the accent colour goes to
     * applyColors as its override, so -1 there means theme-derived colours.
     */
    @Override
    protected final void onToolbarColorsChanged(int primaryColor, int accentColor) {
        if (primaryColor != -1) {
            musicControlsColor = primaryColor;
            LinearLayout MusicControls = (LinearLayout)(findViewById(R.id.music_controls));
            if (MusicControls != null)
            { MusicControls.setBackgroundColor(musicControlsColor); }
        }
        applyColors(accentColor);
    }

    /**
     * Binds the audio service and registers the three local receivers; onStop undoes all of it, so
     * every broadcast and service call this screen handles happens between these two callbacks.
     */
    @Override
    public void onStart() {
        super.onStart();

        // Read anew on each start so a preference change made elsewhere takes effect when the user
        // returns.
        playerType = PodcastPreferences.getPlayerType(this);

        // The guard prevents a second bind when the activity restarts while a previous bind is
        // still pending.
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            Intent serviceIntent = new Intent("com.mivorio.dev661033.app997082.audio.action.START",
                    null, this, AudioService.class);
            serviceIntent.putExtra("com.mivorio.dev661033.app997082.extra.PLAYER_TYPE", 0);
            // BIND_AUTO_CREATE creates the service if it is not running; onServiceConnected is
            // called later, so nothing after this line can rely on audioService being set.
            bindService(serviceIntent, serviceConnection, Context.BIND_AUTO_CREATE);
        }

        // LocalBroadcastManager delivers only broadcasts sent within this app's process, which is
        // where AudioService posts its state, position, title and error updates.
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.mivorio.dev661033.app997082.broadcast.STATE_CHANGED");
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
            IntentFilter filter = new IntentFilter(
                    "com.mivorio.dev661033.app997082.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev661033.app997082.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }

        // Receives the results of the load, expand and save requests sent to
        // Audio554130_PlaylistManager.
        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.mivorio.dev661033.app997082.Audio554130.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev661033.app997082.Audio554130.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev661033.app997082.Audio554130.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev661033.app997082.Audio554130.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev661033.app997082.Audio554130.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }

        // Runs before the service connects, so it usually shows the stopped, no-track state until
        // onServiceConnected refreshes the controls again.
        updateControls();
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // Pick up a playlist that was expanded or saved while the activity was stopped.
        if (playlistExpandable) {
            AdHelper.refresh();
            // A manager status of EXPANDED starts expandPlaylist and returns; SAVED reloads the
            // saved file with a one-day maximum age. Non-expandable playlists skip both, since
            // they are built from resources in onCreate.
            PlaylistStatus status = Audio554130_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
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

    /**
     * The list scroll position and current track are stored on every pause, so restoreListPosition
     * can return there later.
     */
    @Override
    public void onPause() {
        super.onPause();
        saveListPosition();
        // Cleared here and set again by onRetainCustomNonConfigurationInstance.
        retainedInstance = false;
    }

    @Override
    public final void reloadAds() {
        super.reloadAds();
        AdHelper.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Mirrors onStart: saves the expandable playlist, cancels the cache sync task, unbinds the
     * service and unregisters every receiver.
     */
    @Override
    public void onStop() {
        super.onStop();

        // Saving is skipped while the manager is saving or expanding.
        if (playlistExpandable && !Audio554130_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        if (syncTask != null) {
            syncTask.cancel(true);
            syncTask = null;
        }

        // A bind that is still pending must be unbound as well, which is why serviceBinding is
        // part of the test.
        if (serviceBound || serviceBinding) {
            unbindService(serviceConnection);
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

        // Nulling the cached views makes the next setTrackTitle and updateControls look them up
        // again, and stops progressRunnable from rescheduling.
        titleView = null;
        seekBar = null;
        resetTitleBlink();
        // Also clears progressStarted, so a stopped activity does not reopen the refresh action on
        // its own.
        collapseRefreshAction();
    }

    /**
     * Cancels a track-info fetch still in flight and drops the references to the item and the
     * service.
     */
    @Override
    public void onDestroy() {
        if (pendingTask != null) {
            pendingTask.cancel(true);
            pendingTask = null;
        }
        pendingItem = null;

        audioService = null;

        super.onDestroy();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainedInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Writes the state onCreate reads back: the track-info dialog fields, the refresh flags and
     * the last track title.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Written only while a fetch is in flight, so a restored instance restarts the fetch only
        // in that case.
        if (pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }

        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll position is read from the live dialog view only while the dialog is showing;
        // otherwise no scroll value is written and onCreate restores 0.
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

        outState.putBoolean("StartProgressWhenActionReady", progressStarted);
        outState.putBoolean("NeedRefreshAction", needRefresh);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Asks Audio554130_PlaylistManager to build the full playlist from the resource arrays. It
     * publishes a playlist without tracks that carries the folder, modes and id, passes the track
     * arrays as resource ids, and asks for the result to be saved to Audio554130_playlist.json.
     * The outcome arrives as a PLAYLIST_EXPANDED or ERROR broadcast.
     */
    private void expandPlaylist() {
        Intent expandIntent = new Intent("com.mivorio.dev661033.app997082.Audio554130.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Audio554130_PlaylistManager.class);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.folder = "Audio554130/playlist_56";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.id = this.getClass().getName();
        // The manager is handed this playlist through a static slot; the intent carries only
        // resource ids and flags.
        Audio554130_PlaylistManager.setCurrentPlaylist(builder.build());
        expandIntent.putExtra("com.mivorio.dev661033.app997082.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio554130_track_files);
        expandIntent.putExtra("com.mivorio.dev661033.app997082.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio554130_track_titles);
        expandIntent.putExtra("com.mivorio.dev661033.app997082.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio554130_track_descriptions);
        expandIntent.putExtra("com.mivorio.dev661033.app997082.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio554130_track_types);
        expandIntent.putExtra("com.mivorio.dev661033.app997082.PlaylistManager.extra.FILENAME",
                "Audio554130_playlist.json");
        // With this flag the manager saves the expanded playlist itself, which is why the EXPANDED
        // branch of PlaylistManagerReceiver does not call savePlaylist.
        expandIntent.putExtra("com.mivorio.dev661033.app997082.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(expandIntent);
        // The refresh action stays expanded until PlaylistManagerReceiver collapses it on EXPANDED
        // or ERROR_EXPANDING.
        expandRefreshAction();
    }

    /**
     * Shows the current playlist in the list and, once both playlist and service exist, serves any
     * pending auto-play request. The adapter is created once, with this activity as context,
     * context-menu listener and click listener; later calls only swap its playlist.
     */
    private void refreshAdapter() {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(
                    new PlaylistAdapter(this, this, this, this.playlist,
                            R.layout.audio_list_row_audio554130));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        // Scrolls to the row index saved by saveListPosition, or to the top when none is stored.
        restoreListPosition();

        // Play the requested track once both the playlist and the service are available.
        if (playlist != null && audioService != null) {
            // Auto-play starts only when the service is stopped, or paused on another playlist.
            // For example, with autoPlayIndex 3 and the service playing a different playlist,
            // nothing starts and the index is still reset to -1.
            if (autoPlayIndex >= 0) {
                boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
                    playTrack(autoPlayIndex);
                }
                // Cleared even when playback was not started, so the request is not retried later.
                autoPlayIndex = -1;
            } else if (pendingAutoPlay) {
                boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
                    playTrack(0);
                }
            } else {
                return;
            }
            // Reached after either request branch; when neither request exists the method returned
            // above and the flag is left unchanged.
            pendingAutoPlay = false;
        }
    }

    /**
     * A track was selected in the list; play it.
     */
    @Override
    public final void onItemClick(int index) {
        // Negative positions, such as RecyclerView.NO_POSITION (-1), are ignored.
        if (index < 0) {
            return;
        }
        playTrack(index);
        getEventName();
        getString(R.string.Audio554130_activity_title);
    }

    /**
     * Set track to play and start AudioService.
     *
     * @param index Index of song to play among list of all songs.
     */
    private void playTrack(int index) {
        // Moves the playlist cursor first, so the adapter and the service both see the new current
        // index.
        if (this.playlist != null) {
            this.playlist.setCurrentIndex(index);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = (adapter != null) ? (AudioItem) adapter.getItem(index) : null;
        // Nothing is sent unless both the adapter row and the service exist; the cursor change
        // above still stays in place.
        if (item != null && audioService != null) {
            // The service is given this playlist, with its resume position reset and auto-resume
            // turned off, so the new track starts from the beginning.
            audioService.setPlaylist(this.playlist);

            // Started a different song so reset position to the beginning.
            audioService.resumePosition = 0;
            audioService.setAutoResume(false);

            Intent intent = new Intent(audioService.getPlayAction(),
                    null, this, audioService.getClass());
            intent.putExtra("com.mivorio.dev661033.app997082.extra.TRACK_INDEX", index);
            // Starting the service, not only binding to it, keeps playback going after onStop
            // unbinds.
            startService(intent);

            // Forces setTrackTitle to look up the title view again.
            titleView = null;

            // When the service is not bound, the same play intent is used to bind; updateControls
            // then runs from onServiceConnected instead of here.
            if (!serviceBound) {
                serviceBinding = true;
                bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            updateControls();
        }
    }

    //--------------------------------------------------------------------------------------------
    // Options
    //--------------------------------------------------------------------------------------------

    private SharedPreferences getPrefs() {
        // Private preferences that hold the REPEAT_MODE and PLAYLIST_MODE strings; the list
        // position uses getPreferences, which is a separate activity-private file.
        return getSharedPreferences("com.mivorio.dev661033.app997082.AudioActivity",
                Context.MODE_PRIVATE);
    }

    /**
     * Applies a repeat mode to the service, the activity playlist and the icon, then stores it;
     * because getRepeatMode reads the stored value first, storing it is what makes the change
     * last. A non-empty msg is also shown as a toast.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String msg) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        updateRepeatIcon(mode);
        // commit writes synchronously, so a getRepeatMode call right after already sees the new
        // value.
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if (msg != null && msg.length() > 0) {
            showToast(msg);
        }
    }

    /**
     * Applies a shuffle mode to both the activity playlist and the service playlist, reshuffling
     * each when the mode is SHUFFLE; switching back to SEQUENTIAL sets the mode but does not
     * reorder here.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String msg) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                // The service playlist is shuffled again only when hasSameOrder reports that its
                // order differs from the freshly shuffled activity playlist.
                if (playlist == null || !servicePlaylist.hasSameOrder(playlist)) {
                    servicePlaylist.shuffle();
                }
            }
        }
        updateShuffleIcon(mode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }
        if (msg != null && msg.length() > 0) {
            showToast(msg);
        }
    }

    /**
     * The stored preference wins; the fallbacks to the playlist, then the service, then OFF apply
     * only when getSavedRepeatMode returns null, which happens only when no preferences object is
     * available.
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

    /**
     * Same lookup order as getRepeatMode, ending at SEQUENTIAL.
     */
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
     * Defaults to OFF when nothing is stored. valueOf throws IllegalArgumentException for a string
     * that is not a RepeatMode constant; setRepeatMode stores mode.name(), so values written by
     * this class read back cleanly.
     */
    private Playlist.RepeatMode getSavedRepeatMode() {
        Playlist.RepeatMode mode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            String modeString = prefs.getString("REPEAT_MODE",
                    Playlist.RepeatMode.OFF.name());
            mode = Playlist.RepeatMode.valueOf(modeString);
        }
        return mode;
    }

    /**
     * Same as getSavedRepeatMode under the key PLAYLIST_MODE, defaulting to SEQUENTIAL.
     */
    private Playlist.ShuffleMode getSavedShuffleMode() {
        Playlist.ShuffleMode mode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            String modeString = prefs.getString("PLAYLIST_MODE",
                    Playlist.ShuffleMode.SEQUENTIAL.name());
            mode = Playlist.ShuffleMode.valueOf(modeString);
        }
        return mode;
    }

    /**
     * Reads listIndex from the activity preferences, defaulting to 0, and scrolls the list there.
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
     * Stores the first fully visible row plus the playlist's player state and current index; when
     * no row is fully visible, for example a single row taller than the screen, 0 is stored.
     */
    private void saveListPosition() {
        if (layoutManager != null) {
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();

            // Store the first item when no item is completely visible.
            if (index == RecyclerView.NO_POSITION) {
                index = 0;
            }

            // Save the list position in the preferences.
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", index);

                    // The player state and current track are written only when a playlist exists,
                    // under the keys playerState and currentTrack.
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }

                    editor.commit();
                }
            }
        }
    }

    //--------------------------------------------------------------------------------------------
    // Options menu
    //--------------------------------------------------------------------------------------------

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflates the options menu, then keeps or removes the share and refresh items according
        // to shareMenuEnabled and needRefresh.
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
        } else {
            menu.removeItem(R.id.share);
        }

        // The refresh item exists only for expandable playlists; its reference is kept so
        // expandRefreshAction and collapseRefreshAction can act on it later.
        if (needRefresh) {
            // Hold reference to the refresh action item for reuse.
            refreshMenuItem = menu.findItem(R.id.refresh);

            // Restore the expanded refresh action if it was requested before the menu existed.
            if (progressStarted) {
                expandRefreshAction();
            }
        } else {
            // Clearing the reference makes expandRefreshAction fall back to recording
            // progressStarted.
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.createOptionsMenu(inflater, menu);
    }

    /**
     * Checks the submenu entries that match the current modes each time the menu is shown.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Check the appropriate items
        SubMenu shuffleSubMenu;
        MenuItem shuffleMenuItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleMenuItem != null) {
            shuffleSubMenu = shuffleMenuItem.getSubMenu();
            if (shuffleSubMenu != null) {
                Playlist.ShuffleMode mode = getShuffleMode();
                // Any shuffle mode other than SEQUENTIAL checks the on entry.
                int itemId = (mode == Playlist.ShuffleMode.SEQUENTIAL) ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                MenuItem item = shuffleSubMenu.findItem(itemId);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        SubMenu repeatSubMenu;
        MenuItem repeatMenuItem = menu.findItem(R.id.repeat_mode);
        if (repeatMenuItem != null) {
            repeatSubMenu = repeatMenuItem.getSubMenu();
            if (repeatSubMenu != null) {
                Playlist.RepeatMode mode = getRepeatMode();
                // Starts at the off entry; ONE_TRACK and ALL_TRACKS switch to their own entries,
                // and any other mode keeps off checked.
                int itemId = R.id.repeat_mode_off;
                switch (mode) {
                    case ONE_TRACK:
                        itemId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        itemId = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                MenuItem item = repeatSubMenu.findItem(itemId);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Handles the options items; result records whether an item was consumed, and the shuffle
     * entries leave it false, so super.onOptionsItemSelected also sees them.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = false;
        int itemId = item.getItemId();
        switch (itemId) {
            // Scrolls to the current track, or shows a toast when there is no playlist or its
            // current index is -1.
            case R.id.goto_current_track:
                if (playlist != null && playlist.getCurrentIndex() != -1) {
                    layoutManager.scrollToPosition(playlist.getCurrentIndex());
                } else {
                    Toast.makeText(this, R.string.no_current_track,
                            Toast.LENGTH_LONG)
                            .show();
                }
                result = true;
                break;
            // Share text is built from the service's now-playing text when the service has a
            // current track, and from the activity playlist's current item otherwise.
            case R.id.share:
                String share = "";
                // For example, with now-playing text "Song A" and a remote current item at uri U,
                // the text becomes listening_to formatted with "Song A", then a space and U.
                if (audioService != null && audioService.hasCurrentTrack()) {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0
                            && !title.equals(getString(R.string.no_track))) {
                        share = getString(R.string.listening_to, title);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    // Only remote items add their uri, since a local path is of no use to the
                    // recipient.
                    if (currentItem != null && currentItem.isRemote()) {
                        if (share.length() > 0) {
                            share += " ";
                        }
                        share += currentItem.uri;
                    }
                } else {
                    if (playlist != null && playlist.getCurrentIndex() != -1) {
                        share = buildShareText(playlist.getCurrentItem());
                    }
                }
                // With nothing else available, the text names the app through listening_to and
                // AppInfo.getAppName.
                if (share.length() == 0) {
                    share = getString(R.string.listening_to,
                            AppInfo.getAppName(this, themeIndex));
                }
                Intent sharing = new Intent(Intent.ACTION_SEND);
                sharing.setType("text/plain");
                sharing.putExtra(android.content.Intent.EXTRA_TEXT, share);
                startActivity(sharing);
                result = true;
                break;
            // Stop goes to the service as a start intent carrying its stop action.
            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(),
                            null, this, audioService.getClass()));
                }
                result = true;
                break;
            // A manual refresh stores the list position before starting a fresh expansion, so the
            // list can return to it once PLAYLIST_EXPANDED is handled.
            case R.id.refresh:
                saveListPosition();
                expandPlaylist();
                getEventName();
                getString(R.string.Audio554130_activity_title);
                result = true;
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            // The repeat entries act only when a playlist exists; otherwise result stays false and
            // super handles the item.
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    result = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    result = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    result = true;
                }
                break;
            default:
                break;
        }
        // Items this method did not consume fall through to super, which decides the final return
        // value.
        if (result || super.onOptionsItemSelected(item)) {
            return true;
        }
        return false;
    }

    /**
     * True only when both the playlist and the service exist and the service's playlist is the
     * same as this screen's. It decides whether the seek bar is enabled, whether previous and next
     * go to the service, and whether AudioServiceReceiver reacts at all.
     */
    private boolean isPlayingPlaylist() {
        if (audioService != null && playlist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            return this.playlist.isSamePlaylist(servicePlaylist);
        } else {
            return false;
        }
    }

    //--------------------------------------------------------------------------------------------
    // Context menu
    //--------------------------------------------------------------------------------------------

    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position) {
        // Each entry uses its group id as the action code and the row position as its item id;
        // onContextItemSelected recovers the position from getItemId. Nothing is added for an
        // invalid position.
        if (this.playlist != null && playlist.isValidIndex(position)) {
            final AudioItem item = this.playlist.getItem(position);
            if (item != null) {
                // Track info is offered only when the row has an item, since the dialog needs it.
                menu.setHeaderTitle(item.title);
                menu.add(6, position,
                        0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // The ringtone entry also needs telephony; see hasTelephony.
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
    }

    /**
     * Dispatches on the group id set in onCreateItemContextMenu; the item id carries the row
     * position, and a position of -1 goes straight to super.
     */
    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        boolean result = false;
        final int position = menuItem.getItemId();
        if (position != -1) {
            switch (menuItem.getGroupId()) {
                // Track info: stores the item and shows the progress dialog, whose onPrepareDialog
                // starts the fetch that later replaces it with the details dialog.
                case 6:
                    // Show the track info dialog.
                    if (playlist != null) {
                        AudioItem item = playlist.getItem(position);
                        if (item != null) {
                            pendingItem = item;
                            showDialog(3);
                        }
                    }
                    result = true;
                    break;
                // Download and then play: only remote items that are not live streams qualify. A
                // play intent for AudioService is prepared with the position, playlist id, manager
                // prefix, title, and a pending intent that reloads the playlist file, and it is
                // handed to the cache service to fire when the download finishes.
                case 11:
                    // Download the track and play it when the download completes.
                    if (playlist != null) {
                        AudioItem item = playlist.getItem(position);
                        if (item != null && item.isRemote()
                                && !item.type.isLiveStream()) {
                            // A fresh request code from IdGenerator keeps this PendingIntent from
                            // matching an existing one, since request codes take part in
                            // PendingIntent matching.
                            int requestCode = IdGenerator.next();
                            Playlist currentPlaylist = this.playlist;
                            String title = item.title;
                            Intent playIntent = new Intent("com.mivorio.dev661033.app997082.audio.action.PLAY",
                                    null, this, AudioService.class);
                            playIntent.putExtra("com.mivorio.dev661033.app997082.extra.TRACK_INDEX", position);
                            playIntent.putExtra("com.mivorio.dev661033.app997082.extra.PLAYER_TYPE", 0);
                            if (currentPlaylist != null) {
                                playIntent.putExtra("com.mivorio.dev661033.app997082.extra.PLAYLIST_ID",
                                        currentPlaylist.id);
                            }
                            playIntent.putExtra("com.mivorio.dev661033.app997082.extra.PLAYLIST_MANAGER_PREFIX",
                                    Audio554130_PlaylistManager.getActionPrefix());

                            if (title != null && !title.isEmpty()) {
                                playIntent.putExtra("com.mivorio.dev661033.app997082.extra.TITLE", title);
                            }

                            Intent loadIntent = Audio554130_PlaylistManager.createLoadIntent(
                                    this,
                                    "Audio554130_playlist.json");
                            playIntent.putExtra("com.mivorio.dev661033.app997082.extra.PLAYLIST_LOAD_INTENT",
                                    PendingIntent.getService(this,
                                            IdGenerator.next(), loadIntent, 0));

                            PendingIntent playPending
                                    = PendingIntent.getService(this, requestCode, playIntent, 0);
                            if (playPending != null) {
                                // A bound cache service is called directly; otherwise the same
                                // request goes as a DOWNLOAD intent with AUTOPLAY set and the
                                // pending play intent attached.
                                if (audioCacheService != null) {
                                    audioCacheService.startDownload(item.uri, false,
                                            true, playPending);
                                } else {
                                    Intent downloadIntent
                                            = new Intent("com.mivorio.dev661033.app997082.AudioCache.action.DOWNLOAD",
                                            null, getApplicationContext(), AudioCacheService.class);
                                    downloadIntent.putExtra("com.mivorio.dev661033.app997082.extra.FROM_URI", item.uri);
                                    downloadIntent.putExtra("com.mivorio.dev661033.app997082.extra.AUTOPLAY", true);
                                    downloadIntent.putExtra("com.mivorio.dev661033.app997082.extra.AUTOPLAY_INTENT",
                                            playPending);
                                    startService(downloadIntent);
                                }
                                getEventName();
                                getString(R.string.Audio554130_activity_title);
                            } else {
                                Toast.makeText(this,
                                        R.string.error_unable_to_start_audio_service,
                                        Toast.LENGTH_LONG)
                                        .show();
                            }
                        }
                    }
                    result = true;
                    break;
                // Download only: same eligibility as above, with AUTOPLAY false on the intent
                // path.
                case 12:
                    // Download the track without playing it.
                    if (playlist != null) {
                        AudioItem item = playlist.getItem(position);
                        if (item != null && item.isRemote()
                                && !item.type.isLiveStream()) {
                            if (audioCacheService != null) {
                                audioCacheService.download(item.uri);
                            } else {
                                Intent downloadIntent = new Intent("com.mivorio.dev661033.app997082.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.mivorio.dev661033.app997082.extra.FROM_URI", item.uri);
                                downloadIntent.putExtra("com.mivorio.dev661033.app997082.extra.AUTOPLAY", false);
                                startService(downloadIntent);
                            }
                        }
                    }
                    result = true;
                    break;
                // Cancelling a download needs the bound cache service; there is no intent path
                // here.
                case 13:
                    if (playlist != null && audioCacheService != null) {
                        AudioItem item = playlist.getItem(position);
                        if (item != null) {
                            audioCacheService.cancelDownload(item.uri);
                        }
                    }
                    result = true;
                    break;
                // Deletes the cached file, directly or through a DELETE intent when the cache
                // service is not bound.
                case 19:
                    // Delete the cached file.
                    if (playlist != null) {
                        AudioItem item = playlist.getItem(position);
                        if (item != null) {
                            if (audioCacheService != null) {
                                audioCacheService.deleteCacheFile(item.uri);
                            } else {
                                Intent deleteIntent = new Intent("com.mivorio.dev661033.app997082.AudioCache.action.DELETE",
                                        null, getApplicationContext(), AudioCacheService.class);
                                deleteIntent.putExtra("com.mivorio.dev661033.app997082.extra.FROM_URI", item.uri);
                                startService(deleteIntent);
                            }
                        }
                    }
                    result = true;
                    break;
                // Groups 14 and 15 both start the chosen track through playTrack.
                case 14:
                    this.playTrack(position);
                    getEventName();
                    getString(R.string.Audio554130_activity_title);
                    result = true;
                    break;
                case 15:
                    this.playTrack(position);
                    getEventName();
                    getString(R.string.Audio554130_activity_title);
                    result = true;
                    break;
                // Pause and stop act only when this playlist is the service's and the row is its
                // current track; the resume position and auto-resume are reset first.
                case 16:
                    // Pause the track if it is the one playing.
                    if (audioService != null && this.playlist != null
                            && this.playlist.isSamePlaylist(audioService.getPlaylist())
                            && this.playlist.isCurrentIndex(position)) {
                        audioService.resumePosition = 0;
                        audioService.setAutoResume(false);
                        startService(new Intent(audioService.getPauseAction(),
                                null, this, audioService.getClass()));
                    }
                    result = true;
                    break;
                case 17:
                    // Stop the track if it is the one playing.
                    if (audioService != null && this.playlist != null
                            && this.playlist.isSamePlaylist(audioService.getPlaylist())
                            && this.playlist.isCurrentIndex(position)) {
                        audioService.resumePosition = 0;
                        audioService.setAutoResume(false);
                        startService(new Intent(audioService.getStopAction(),
                                null, this, audioService.getClass()));
                    }
                    result = true;
                    break;
                // Restart: for the service's current track it seeks to 0 and, when the cache
                // service is bound, resets the stored progress; for any other row it resets the
                // stored progress only, which needs the cache service.
                case 18:
                    // Restart the track from the beginning.
                    if (audioService != null && this.playlist != null) {
                        boolean restarted = false;
                        if (this.playlist.isSamePlaylist(audioService.getPlaylist())
                                && this.playlist.isCurrentIndex(position)) {
                            audioService.resumePosition = 0;
                            audioService.setAutoResume(false);
                            audioService.seekTo(0);
                            if (audioCacheService != null) {
                                audioCacheService.setItemProgress(this.playlist.getUri(position), 0);
                            }
                            restarted = true;
                        } else if (audioCacheService != null) {
                            audioCacheService.setItemProgress(this.playlist.getUri(position), 0);
                            restarted = true;
                        }
                        // The list is redrawn only when something was reset.
                        if (restarted) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    result = true;
                    break;
                // Shares one row's text from buildShareText, falling back to the app name; errors
                // about the item or the playlist are shown as toasts.
                case 4:
                    if (shareEnabled) {
                        Intent share = null;
                        if (playlist != null) {
                            AudioItem item = playlist.getItem(position);
                            if (item != null) {
                                String title = buildShareText(item);
                                if (title.length() == 0) {
                                    title = getString(R.string.listening_to,
                                            AppInfo.getAppName(this, themeIndex));
                                }
                                share = new Intent(Intent.ACTION_SEND);
                                share.setType("text/plain");
                                share.putExtra(android.content.Intent.EXTRA_TEXT, title);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                        Toast.LENGTH_LONG)
                                        .show();
                            }
                        } else {
                            Toast.makeText(this,
                                    R.string.error_no_playlist,
                                    Toast.LENGTH_LONG)
                                    .show();
                        }
                        if (share != null) {
                            startActivity(share);
                        }
                    }
                    result = true;
                    break;
                // Groups 1, 2 and 3 set a ringtone, notification or alarm sound. When the app
                // cannot write system settings, the write-settings request comes first, and the
                // storage step resumes from onActivityResult.
                case 1:
                    if (ringtoneEnabled) {
                        if (canWriteSettings()) {
                            requestStoragePermissionThenSet(1, position);
                        } else {
                            requestWriteSettings(1, position);
                        }
                    }
                    result = true;
                    break;
                case 2:
                    if (notificationEnabled) {
                        if (canWriteSettings()) {
                            requestStoragePermissionThenSet(2, position);
                        } else {
                            requestWriteSettings(2, position);
                        }
                    }
                    result = true;
                    break;
                case 3:
                    if (alarmEnabled) {
                        if (canWriteSettings()) {
                            requestStoragePermissionThenSet(3, position);
                        } else {
                            requestWriteSettings(3, position);
                        }
                    }
                    result = true;
                    break;
                // Unknown groups go straight to super without the result check below.
                default:
                    return super.onContextItemSelected(menuItem);
            }
        }
        if (result) {
            return true;
        }
        return super.onContextItemSelected(menuItem);
    }

    /**
     * Second step of setting a sound: the request is recorded, then storage permission is checked.
     * Without it the user may first see a rationale dialog, and the result arrives in
     * onRequestPermissionsResult with the media code as request code. With it the sound is set at
     * once.
     */
    private void requestStoragePermissionThenSet(int mediaType, int pos) {
        // Remember the request so it can be continued after the permission result.
        pendingRequestCode = mediaType;
        // The row position is stored so onRequestPermissionsResult and onActivityResult know which
        // track to use.
        pendingPermissionTarget = pos;

        // Any result other than PERMISSION_GRANTED leads to a request instead of setting the
        // sound.
        if (ContextCompat.checkSelfPermission(this,
                "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat
                    .shouldShowRequestPermissionRationale(
                            this,
                            "android.permission.WRITE_EXTERNAL_STORAGE")) {
                // Explain why the permission is needed before requesting it.
                showPermissionDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog,
                                                      int which) {
                                // One listener serves both buttons, told apart by which; only the
                                // positive button continues, and any other button clears the
                                // pending request.
                                switch (which) {
                                    case DialogInterface.BUTTON_NEGATIVE:
                                        pendingRequestCode = -1;
                                        pendingPermissionTarget = -1;
                                        return;
                                    // The stored code is used as request code, so
                                    // onRequestPermissionsResult receives 1, 2 or 3.
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat
                                                .requestPermissions(
                                                        Audio554130.this,
                                                        new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"},
                                                        pendingRequestCode);
                                        return;
                                    default:
                                        pendingRequestCode = -1;
                                        pendingPermissionTarget = -1;
                                        return;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                pendingRequestCode = -1;
                                pendingPermissionTarget = -1;
                            }
                        });
                return;
            }
            // No explanation needed, we can request the permission.
            ActivityCompat
                    .requestPermissions(
                            this,
                            new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"},
                            mediaType);
            // The sound is set later, from onRequestPermissionsResult.
            return;
        }
        // Menu codes map to sound types as 1 to 1, 2 to 2 and 3 to 4. For example, choosing the
        // alarm entry gives mediaType 3, so setAsSound receives 4 and getMediaTypeName(4) reads
        // alarm_sound.
        switch (mediaType) {
            case 1:
                setAsSound(pos, 1);
                break;
            case 2:
                setAsSound(pos, 2);
                break;
            case 3:
                setAsSound(pos, 4);
                break;
            default:
                break;
        }
        // The request is complete, so the pending fields are cleared.
        pendingRequestCode = -1;
        pendingPermissionTarget = -1;
    }

    /**
     * Both buttons share the same click listener, which reads which to tell them apart; the cancel
     * listener covers the back key and outside touches.
     */
    private void showPermissionDialog(String message,
                                      DialogInterface.OnClickListener listener,
                                      DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * Request codes 1 to 3 come from requestStoragePermissionThenSet and use the same mapping to
     * sound types 1, 2 and 4; other codes belong to the superclass.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults) {
        switch (requestCode) {
            case 1:
                // An empty grantResults array, which Android delivers when the request is
                // interrupted, counts as not granted.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingPermissionTarget, 1);
                }
                break;
            case 2:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingPermissionTarget, 2);
                }
                break;
            case 3:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingPermissionTarget, 4);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        // Cleared for every request code, including those passed to super.
        pendingRequestCode = -1;
        pendingPermissionTarget = -1;
    }

    /**
     * First step of setting a sound when system settings are not writable: after the explanation
     * dialog, the system write-settings screen for this package opens with request code 50, which
     * onActivityResult matches. The pending fields stay set across that round trip.
     */
    private void requestWriteSettings(int code, int target) {
        pendingRequestCode = code;
        pendingPermissionTarget = target;
        showPermissionDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog,
                                              int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingRequestCode = -1;
                                pendingPermissionTarget = -1;
                                return;
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                                intent.setData(Uri.parse("package:com.mivorio.dev661033.app997082"));
                                startActivityForResult(intent, 50);
                                return;
                            default:
                                pendingRequestCode = -1;
                                pendingPermissionTarget = -1;
                                return;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingPermissionTarget = -1;
                    }
                });
    }

    /**
     * Before API level 23 the settings permission is granted at install, so the check passes; the
     * || keeps Settings.System.canWrite, added in API level 23, from being called on older
     * versions.
     */
    private boolean canWriteSettings() {
        return Build.VERSION.SDK_INT < 23
                || Settings.System.canWrite(this);
    }

    /**
     * Result path for live streams: clears the fetch references, then on the main thread replaces
     * the progress dialog with the details dialog. Metadata fields that do not apply to streams
     * are emptied, which hides their sections.
     */
    void loadTrackInfo(final AudioItem item, final ShoutcastInfo info) {
        pendingTask = null;
        this.pendingItem = null;
        // Posted because the callback may not run on the main thread, and dialogs must be changed
        // there.
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(3);

                    final String lineSeparator = System.getProperty("line.separator");
                    // Null info, or the ShoutcastInfo.empty() instance, shows only the item title
                    // and no stream section.
                    if (info == null || info == ShoutcastInfo.empty()) {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    } else {
                        // A non-empty song title goes below the item title after a blank line; for
                        // example "Radio X" and "Tune" give "Radio X", an empty line, then "Tune".
                        if (info.getSongTitle().length() > 0) {
                            trackInfoTitle = item.title + lineSeparator + lineSeparator + info.getSongTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }
                        // The stream section lists, one per line: the status (online when status
                        // is non-zero), current and unique listeners, peak listeners, maximum
                        // listeners and bitrate.
                        trackInfoShoutcast = getString
                                ((info.status != 0) ?
                                        R.string.metadata_status_online :
                                        R.string.metadata_status_offline)
                                + lineSeparator
                                + getString(R.string.metadata_current_listeners,
                                info.currentListeners, info.uniqueListeners)
                                + lineSeparator
                                + getString(R.string.metadata_peak_listeners, info.peakListeners)
                                + lineSeparator
                                + getString(R.string.metadata_max_listeners, info.maxListeners)
                                + lineSeparator
                                + getString(R.string.metadata_bitrate, info.bitrate);
                    }
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    // A new info dialog always starts at the top.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    // onPrepareDialog reads the fields set above to fill the details dialog.
                    showDialog(2);
                    isNewText(item.uri);
                }
            });
        }
    }

    /**
     * Uri of the last stream whose metadata fetch failed with code -3 or -1; isNewText returns
     * false for it, so the next request for that stream skips fetching. volatile makes a write
     * from any thread visible to readers on others.
     */
    volatile String lastBadHtml;
    /**
     * True while the details dialog is open; it is saved with the instance state and guards
     * onPrepareDialog. The trackInfo fields below hold what that dialog shows and are saved and
     * restored too.
     */
    boolean showingTrackInfo;
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Inflated by onCreateDialog; onPrepareDialog fills it and onSaveInstanceState reads the
     * scroll offset from it.
     */
    private View trackInfoView;
    /**
     * Item whose info is being fetched; while non-null the progress dialog starts or restarts the
     * fetch.
     */
    AudioItem pendingItem;
    /**
     * Running fetch task; it is cancelled when the progress dialog is cancelled or the activity is
     * destroyed.
     */
    TrackInfoTask pendingTask;

    /**
     * Returns false for null and for the last failed uri; for example with lastBadHtml set to
     * "u1", "u1" gives false and "u2" gives true.
     */
    private boolean isNewText(String url) {
        return url != null && !url.equals(this.lastBadHtml);
    }

    /**
     * Managed dialogs: 2 is the track details dialog and 3 the progress dialog shown while info is
     * fetched.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case 2:
                trackInfoView = LayoutInflater.from(this).inflate(
                        R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog,
                                                      int which) {
                                // Clearing the flag when the dialog is confirmed or cancelled
                                // keeps it from being shown again after a restart.
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;
            // An indeterminate progress dialog; the fetch itself is started in onPrepareDialog,
            // not here.
            case 3:
                final ProgressDialog progDialog = new ProgressDialog(this);
                dialog = progDialog;
                progDialog.setMessage(getString(R.string.getting_track_info));
                progDialog.setIndeterminate(true);
                progDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        // Cancelling aborts the running task and removes the dialog, so the next
                        // showDialog(3) builds a fresh one.
                        if (pendingTask != null) {
                            pendingTask.cancel(true);
                            pendingTask = null;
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
     * Fills the managed dialogs each time they are shown: for 2 it copies the trackInfo fields
     * into the details view, and for 3 it starts the fetch for pendingItem.
     */
    @Override
    protected void onPrepareDialog(int id, final Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case 2:
                // Each section below has a heading, a divider line and a text; all three are shown
                // when the value is non-empty and set to GONE otherwise.
                if (showingTrackInfo && trackInfoView != null) {
                    TextView titleTextView, artistTextView, albumTextView, yearTextView,
                            shoutcastTextView, descriptionTextView;
                    // Set title if there is one; otherwise show a placeholder.
                    titleTextView = (TextView) trackInfoView.findViewById(R.id.title_text);
                    // An empty title shows the track_has_no_title placeholder.
                    if (titleTextView != null) {
                        if (trackInfoTitle != null
                                && trackInfoTitle.length() > 0) {
                            titleTextView.setText(trackInfoTitle);
                        } else {
                            titleTextView.setText(
                                    getString(R.string.track_has_no_title));
                        }
                    }
                    // Set artist if there is one; otherwise hide it.
                    View artistHeadingTextView = trackInfoView
                            .findViewById(R.id.artist_heading);
                    View artistLineTextView = trackInfoView
                            .findViewById(R.id.artist_line);
                    artistTextView = (TextView) trackInfoView
                            .findViewById(R.id.artist_text);
                    if (trackInfoArtist != null
                            && trackInfoArtist.length() > 0) {
                        if (artistHeadingTextView != null) {
                            artistHeadingTextView.setVisibility(View.VISIBLE);
                        }
                        if (artistLineTextView != null) {
                            artistLineTextView.setVisibility(View.VISIBLE);
                        }
                        if (artistTextView != null) {
                            artistTextView.setText(trackInfoArtist);
                            artistTextView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (artistHeadingTextView != null) {
                            artistHeadingTextView.setVisibility(View.GONE);
                        }
                        if (artistLineTextView != null) {
                            artistLineTextView.setVisibility(View.GONE);
                        }
                        if (artistTextView != null) {
                            artistTextView.setVisibility(View.GONE);
                        }
                    }
                    // Album
                    View albumHeadingTextView = trackInfoView
                            .findViewById(R.id.album_heading);
                    View albumLineTextView = trackInfoView
                            .findViewById(R.id.album_line);
                    albumTextView = (TextView) trackInfoView
                            .findViewById(R.id.album_text);
                    if (trackInfoAlbum != null
                            && trackInfoAlbum.length() > 0) {
                        if (albumHeadingTextView != null) {
                            albumHeadingTextView.setVisibility(View.VISIBLE);
                        }
                        if (albumLineTextView != null) {
                            albumLineTextView.setVisibility(View.VISIBLE);
                        }
                        if (albumTextView != null) {
                            albumTextView.setText(trackInfoAlbum);
                            albumTextView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (albumHeadingTextView != null) {
                            albumHeadingTextView.setVisibility(View.GONE);
                        }
                        if (albumLineTextView != null) {
                            albumLineTextView.setVisibility(View.GONE);
                        }
                        if (albumTextView != null) {
                            albumTextView.setVisibility(View.GONE);
                        }
                    }
                    // Year
                    View yearHeadingTextView = trackInfoView
                            .findViewById(R.id.year_heading);
                    View yearLineTextView = trackInfoView
                            .findViewById(R.id.year_line);
                    yearTextView = (TextView) trackInfoView
                            .findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (yearHeadingTextView != null) {
                            yearHeadingTextView.setVisibility(View.VISIBLE);
                        }
                        if (yearLineTextView != null) {
                            yearLineTextView.setVisibility(View.VISIBLE);
                        }
                        if (yearTextView != null) {
                            yearTextView.setText(trackInfoYear);
                            yearTextView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (yearHeadingTextView != null) {
                            yearHeadingTextView.setVisibility(View.GONE);
                        }
                        if (yearLineTextView != null) {
                            yearLineTextView.setVisibility(View.GONE);
                        }
                        if (yearTextView != null) {
                            yearTextView.setVisibility(View.GONE);
                        }
                    }
                    // Shoutcast metadata
                    View shoutcastHeadingTextView = trackInfoView
                            .findViewById(R.id.shoutcast_heading);
                    View shoutcastLineTextView = trackInfoView
                            .findViewById(R.id.shoutcast_line);
                    shoutcastTextView = (TextView) trackInfoView
                            .findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null
                            && trackInfoShoutcast.length() > 0) {
                        if (shoutcastHeadingTextView != null) {
                            shoutcastHeadingTextView
                                    .setVisibility(View.VISIBLE);
                        }
                        if (shoutcastLineTextView != null) {
                            shoutcastLineTextView.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastTextView != null) {
                            shoutcastTextView.setText(trackInfoShoutcast);
                            shoutcastTextView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (shoutcastHeadingTextView != null) {
                            shoutcastHeadingTextView.setVisibility(View.GONE);
                        }
                        if (shoutcastLineTextView != null) {
                            shoutcastLineTextView.setVisibility(View.GONE);
                        }
                        if (shoutcastTextView != null) {
                            shoutcastTextView.setVisibility(View.GONE);
                        }
                    }
                    // Description; restore the saved scroll position when it is shown.
                    View descriptionHeadingTextView = trackInfoView
                            .findViewById(R.id.description_heading);
                    View descriptionLineTextView = trackInfoView
                            .findViewById(R.id.description_line);
                    descriptionTextView = (TextView) trackInfoView
                            .findViewById(R.id.description_text);
                    // Only the description section restores the saved scroll offset.
                    if (trackInfoDescription != null
                            && trackInfoDescription.length() > 0) {
                        if (descriptionHeadingTextView != null) {
                            descriptionHeadingTextView
                                    .setVisibility(View.VISIBLE);
                        }
                        if (descriptionLineTextView != null) {
                            descriptionLineTextView.setVisibility(View.VISIBLE);
                        }
                        if (descriptionTextView != null) {
                            descriptionTextView.setText(trackInfoDescription);
                            descriptionTextView.setVisibility(View.VISIBLE);
                            final ScrollView scrollView = (ScrollView) trackInfoView
                                    .findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                // The scroll is posted so it runs after the new text has been laid
                                // out; scrolling earlier would be limited by the old content
                                // height.
                                scrollView.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        scrollView.scrollTo(0,
                                                trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (descriptionHeadingTextView != null) {
                            descriptionHeadingTextView.setVisibility(View.GONE);
                        }
                        if (descriptionLineTextView != null) {
                            descriptionLineTextView.setVisibility(View.GONE);
                        }
                        if (descriptionTextView != null) {
                            descriptionTextView.setVisibility(View.GONE);
                        }
                    }
                }
                break;

            // Starts fetching info for pendingItem: stream metadata for live streams, otherwise
            // tag info from an asset or a file. Each path ends by replacing this dialog with the
            // details dialog.
            case 3:
                if (pendingItem != null) {
                    final AudioItem item = pendingItem;
                    if (item.type.isLiveStream()) {
                        final String url = item.uri;
                        // A stream whose last fetch failed goes straight to loadTrackInfo with
                        // empty info, which shows the title without a stream section.
                        if (isNewText(url)) {
                            pendingItem = item;
                            MetadataTask.LoadCallback shoutcastListener = new MetadataTask.LoadCallback() {
                                @Override
                                public void onLoaded(ShoutcastInfo info) {
                                    loadTrackInfo(item, info);
                                }

                                @Override
                                public void onError(String url, int code) {
                                    // Codes -3 and -1 mark the uri as failed; other codes leave it
                                    // eligible for another fetch.
                                    if (code == -3 || code == -1) {
                                        lastBadHtml = url;
                                    }
                                }
                            };
                            MetadataTask shoutcastTask = new MetadataTask(shoutcastListener);
                            pendingTask = shoutcastTask;
                            shoutcastTask.execute(new String[]{url});
                        } else {
                            loadTrackInfo(item, ShoutcastInfo.empty());
                        }
                    } else {
                        pendingItem = item;
                        TrackInfoCallback listener
                                = new TrackInfoCallback() {
                            @Override
                            public void onTrackInfo(TrackInfo trackInfo) {
                                // A null trackInfo gives empty strings, and an empty tag title
                                // falls back to the item title.
                                String title = trackInfo != null ? trackInfo.title : "";
                                String artist = trackInfo != null ? trackInfo.artist : "";
                                String album = trackInfo != null ? trackInfo.album : "";
                                String year = trackInfo != null ? trackInfo.year : "";
                                pendingTask = null;
                                pendingItem = null;
                                trackInfoTitle = title != null && title.length() > 0 ? title : item.title;
                                trackInfoArtist = artist;
                                trackInfoAlbum = album;
                                trackInfoYear = year;
                                trackInfoShoutcast = "";
                                trackInfoDescription = item.description;
                                // Posted so the dialog change runs on the main thread.
                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public final void run() {
                                            removeDialog(3);
                                            trackInfoScrollY = 0;
                                            showingTrackInfo = true;
                                            showDialog(2);
                                        }
                                    });
                                }
                            }
                        };
                        // Assets are opened through an AssetFileDescriptor at folder/uri, with the
                        // folder taken from the playlist or the default "Audio554130/playlist_56";
                        // for example the uri "a.mp3" opens "Audio554130/playlist_56/a.mp3".
                        if (item.isAsset()) {
                            AssetInfoTask assetInfoTask = new AssetInfoTask(listener);
                            pendingTask = assetInfoTask;
                            try {
                                String fileUri = item.uri;
                                String folder = playlist != null ? playlist.folder : "Audio554130/playlist_56";
                                if (folder != null && !"".equals(folder)) {
                                    fileUri = folder + "/" + fileUri;
                                }
                                assetInfoTask.execute(new AssetFileDescriptor[]{getAssets().openFd(fileUri)});
                            } catch (IOException e) {
                                // A missing asset ends the fetch: the references are cleared, the
                                // progress dialog is removed and an error toast is shown.
                                e.printStackTrace();
                                pendingTask = null;
                                pendingItem = null;
                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public final void run() {
                                            removeDialog(3);
                                            Toast.makeText(Audio554130.this,
                                                    R.string.error_could_not_get_selected_item,
                                                    Toast.LENGTH_LONG)
                                                    .show();
                                        }
                                    });
                                }
                            }
                        } else {
                            // Any item that is neither a live stream nor an asset is read by
                            // FileInfoTask from its uri.
                            FileInfoTask fileInfoTask = new FileInfoTask(listener);
                            pendingTask = fileInfoTask;
                            fileInfoTask.execute(new String[]{item.uri});
                        }
                    }
                } else {
                    // With no item to fetch, for example after a restore where nothing was in
                    // flight, the progress dialog is removed through the handler rather than
                    // inside onPrepareDialog.
                    if (handler != null) {
                        handler.post(new Runnable() {
                            @Override
                            public final void run() {
                                removeDialog(3);
                            }
                        });
                    }
                }
                break;
            default:
                break;
        }
    }

    /**
     * Request code 50 is the write-settings screen opened by requestWriteSettings. That screen
     * returns no useful result code, so canWriteSettings is checked again, and the stored request
     * resumes with the storage step.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            // Re-run the process if the setting was granted.
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingPermissionTarget != -1) {
                    requestStoragePermissionThenSet(pendingRequestCode,
                            pendingPermissionTarget);
                }
            } else {
                pendingRequestCode = -1;
                pendingPermissionTarget = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * True when no TelephonyManager is available or the device reports any phone type other than
     * NONE; a device without telephony gets no ringtone entry and cannot set type 1.
     */
    private boolean hasTelephony() {
        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return (tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    /**
     * Checks, in order, mounted storage, a playlist, a valid item, a track that is not a live
     * stream, and telephony for ringtones, showing a toast for the first check that fails. When
     * all pass, SetRingtoneService receives the item, folder and type, and it reports back through
     * SetRingtoneReceiver.
     */
    private void setAsSound(int pos, int type) {
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                AudioItem item = (playlist.isValidIndex(pos)) ? playlist.getItem(pos) : null;
                if (item != null) {
                    if (!item.type.isLiveStream()) {
                        if (hasTelephony() || type != 1) {
                            Intent intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra("com.mivorio.dev661033.app997082.SetRingtoneService.AUDIO_ITEM", item);
                            intent.putExtra("com.mivorio.dev661033.app997082.SetRingtoneService.AUDIO_FOLDER",
                                    playlist.folder);
                            intent.putExtra("com.mivorio.dev661033.app997082.SetRingtoneService.RINGTONE_TYPE", type);
                            startService(intent);
                        } else {
                            Toast.makeText(this,
                                    R.string.unable_to_set_ringtone_on_wifi,
                                    Toast.LENGTH_LONG)
                                    .show();
                        }
                    } else {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
                                getMediaTypeName(type)),
                                Toast.LENGTH_LONG)
                                .show();
                    }
                } else {
                    Toast.makeText(this,
                            R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG)
                            .show();
                }
            } else {
                Toast.makeText(this,
                        R.string.error_no_playlist,
                        Toast.LENGTH_LONG)
                        .show();
            }

        } else {
            // No external storage, e.g. mounted as USB storage or the SD card was removed.
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
                    getMediaTypeName(type)),
                    Toast.LENGTH_LONG)
                    .show();
        }
    }

    /**
     * Callers in this class pass only 1, 2 or 4; any other value throws IllegalArgumentException.
     */
    private String getMediaTypeName(int type) {
        String mediaTypeName;
        switch (type) {
            case 1:
                mediaTypeName = getString(R.string.ringtone);
                break;
            case 2:
                mediaTypeName = getString(R.string.notification_sound);
                break;
            case 4:
                mediaTypeName = getString(R.string.alarm_sound);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + String.valueOf(type));

        }
        return mediaTypeName;
    }

    /**
     * MEDIA_MOUNTED means mounted read-write; a read-only mount reports another state and counts
     * as unavailable.
     */
    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Example: title "Intro", artist "Band" and album "Live" give "Intro (Band, Live)", followed
     * by the url when it is shareable. With no title the url alone is used. A non-empty result is
     * wrapped in the listening_to text.
     */
    private String buildShareText(AudioItem item) {
        String share = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean showArtist = (artist != null && artist.length() > 0);
                boolean showAlbum = (album != null && album.length() > 0);
                boolean showYear = (year != null && year.length() > 0);
                // Metadata goes in parentheses, separated by commas and in artist, album, year
                // order; for example title "Intro" with only album "Live" gives "Intro (Live)".
                if (showArtist || showAlbum || showYear) {
                    title = title + " (";
                    if (showArtist) {
                        title += artist;
                        if (showAlbum) {
                            title += ", " + album;
                        }
                        if (showYear) {
                            title += ", " + year;
                        }
                    } else if (showAlbum) {
                        title += album;
                        if (showYear) {
                            title += ", " + year;
                        }
                    } else if (showYear) {
                        title += year;
                    }
                    title += ")";
                }
                share = title;
                if (item.isRemote()) {
                    if (share.length() > 0) {
                        share = share + " ";
                    }
                    share = share + item.uri;
                }
            } else {
                // Without a title the uri alone is used, and an empty uri leaves the text empty.
                String url = item.uri;
                if (url != null && url.length() > 0) {
                    share = item.uri;
                }
            }
        }
        // An empty result stays empty, and callers fall back to the app name.
        String message = share.length() > 0 ? getString(R.string.listening_to, share) : share;
        return message;
    }

    /**
     * Dispatches the control buttons by view id; a null view is ignored.
     */
    @Override
    public void onClick(View view) {
        if (view == null) {
            return;
        }
        final int id = view.getId();
        // Play hands the activity playlist to the service with the resume position reset and asks
        // it to play the current index; -1 from getCurrentIndex is passed unchanged, and 0 is used
        // only when there is no playlist.
        if (id == R.id.play) {
            if (audioService != null) {
                audioService.setPlaylist(this.playlist);

                // Start with zero as the playback position.
                audioService.resumePosition = 0;
                Intent intent = new Intent(audioService.getPlayAction(),
                        null, this, audioService.getClass());
                int selection = playlist != null ? playlist.getCurrentIndex() : 0;
                intent.putExtra("com.mivorio.dev661033.app997082.extra.TRACK_INDEX", selection);
                intent.putExtra("com.mivorio.dev661033.app997082.extra.PLAYER_TYPE", 0);
                startService(intent);
                getEventName();
                getString(R.string.Audio554130_activity_title);
            }
        } else if (id == R.id.pause) {
            if (audioService != null) {
                startService(new Intent(audioService.getPauseAction(),
                        null, this, audioService.getClass()));
            }
        } else if (id == R.id.stop) {
            if (audioService != null) {
                startService(new Intent(audioService.getStopAction(),
                        null, this, audioService.getClass()));
            }
        } else if (id == R.id.prev) {
            // When the service is playing this playlist, previous and next go to it; otherwise
            // only the playlist cursor moves and the list redraws so the highlight follows,
            // without starting playback.
            if (isPlayingPlaylist()) {
                startService(new Intent(audioService.getPreviousAction(),
                        null, this, audioService.getClass()));
            } else if (playlist != null) {
                playlist.previous();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG)
                        .show();
            }
        } else if (id == R.id.next) {
            if (isPlayingPlaylist()) {
                startService(new Intent(audioService.getNextAction(),
                        null, this, audioService.getClass()));
            } else if (playlist != null) {
                playlist.next(Playlist.AdvanceReason.MANUAL);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG)
                        .show();
            }
        } else if (id == R.id.indicator_shuffle) {
            // The shuffle button toggles between SEQUENTIAL and SHUFFLE and shows a toast.
            Playlist.ShuffleMode mode = getShuffleMode();
            if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
                        getString(R.string.audio_shuffle_is_on));
            } else {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
                        getString(R.string.audio_shuffle_is_off));
            }
        } else if (id == R.id.indicator_repeat) {
            // The repeat button cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, with a toast
            // for each step.
            Playlist.RepeatMode mode = getRepeatMode();
            switch (mode) {
                case OFF:
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                            getString(R.string.repeating_current_song));
                    break;
                case ONE_TRACK:
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                            getString(R.string.repeating_all_songs));
                    break;
                case ALL_TRACKS:
                    setRepeatMode(Playlist.RepeatMode.OFF,
                            getString(R.string.repeat_is_off));
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * needRefresh keeps the refresh menu item (expandable playlists only); progressStarted records
     * an expand request made before the menu existed; refreshMenuItem is the item itself, or null
     * when removed.
     */
    private boolean needRefresh;
    private boolean progressStarted;
    private MenuItem refreshMenuItem;

    /**
     * Expands the refresh item's action view when the menu exists; otherwise it records the
     * request, which onCreateOptionsMenu applies and onSaveInstanceState keeps across restarts.
     */
    private void expandRefreshAction() {
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            progressStarted = false;
        } else {
            progressStarted = true;
        }
    }

    /**
     * Collapses the action view when present and always clears the pending request.
     */
    private void collapseRefreshAction() {
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        progressStarted = false;
    }

    /**
     * Rebuilds the control state from the service. When the service plays this playlist it sets
     * the seek range, title, current and total times, starts the progress ticker and attaches the
     * seek listener; otherwise the controls are disabled and reset to the no-track state.
     */
    private void updateControls() {
        // The seek bar is looked up again on every call because onStop nulls it.
        this.seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlayingPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.hasCurrentTrack()) {
                    seekBar.setMax(audioService.getDuration());
                    // Set the track's title.
                    if (titleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    // Set current and seek bar positions.
                    int currentPos = audioService.getPosition();
                    // Position and duration of -1 mean unknown and show as 0:00.
                    if (currentPos != -1) {
                        seekBar.setProgress(currentPos);
                        setCurrentTime(TimeFormatter.format(currentPos));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                    // Set total time.
                    int totalTime = audioService.getDuration();
                    if (totalTime != -1) {
                        setTotalTime(TimeFormatter.format(totalTime));
                    } else {
                        setTotalTime("0:00");
                    }
                    // Each call made while playing posts one more ticker run.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressRunnable, 1000L);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                // Set listener to detect when the seek bar is changed by the user.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        // Only user drags act, and they seek only while this playlist is the
                        // service's; the time text follows the thumb in either case.
                        if (fromUser && audioService != null) {
                            if (isPlayingPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTime(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public final void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });

                // Set buttons depending on Playing/Paused state.
                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                // Show the play button.
                updatePlayPauseButtons(false);
                setCurrentTime("0:00");
                setTotalTime("0:00");
                setTrackTitle(getString(R.string.no_track));
                resetTitleBlink();
                // The list is redrawn so row states drop any playing marker.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Asks the manager to load Audio554130_playlist.json when it is no older than maxAge
     * milliseconds; the answer is PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, and the latter starts an
     * expansion.
     */
    private void loadPlaylist(long maxAge) {
        Intent intent = new Intent("com.mivorio.dev661033.app997082.Audio554130.PlaylistManager.action.LOAD",
                null, this, Audio554130_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev661033.app997082.PlaylistManager.extra.FILENAME",
                "Audio554130_playlist.json");
        intent.putExtra("com.mivorio.dev661033.app997082.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    /**
     * Publishes the playlist through the manager's static slot before starting SAVE, since the
     * intent carries only the file name; reversing the order could save a stale playlist.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.mivorio.dev661033.app997082.Audio554130.PlaylistManager.action.SAVE",
                null, this, Audio554130_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev661033.app997082.PlaylistManager.extra.FILENAME",
                "Audio554130_playlist.json");
        Audio554130_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * Pause shows only when playing is true and the service is playing this playlist; play shows
     * in every other case, for example while the service plays a different playlist.
     */
    private void updatePlayPauseButtons(boolean playing) {
        boolean playingPlaylist = (playing && isPlayingPlaylist());

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (playingPlaylist) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (playingPlaylist) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * SHUFFLE tints the icon with the primary colour; SEQUENTIAL and any other value restore the
     * shuffle drawable with the accent colour.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode mode) {
        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            switch (mode) {
                case SEQUENTIAL:
                    shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    shuffleButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * OFF shows the repeat icon in the accent colour; ONE_TRACK shows the repeat-one icon and
     * ALL_TRACKS the repeat icon, both in the primary colour.
     */
    private void updateRepeatIcon(Playlist.RepeatMode mode) {
        ImageView repeatButton = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            switch (mode) {
                case OFF:
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatButton.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                    repeatButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Empty messages are ignored; the Toast is created once, with empty text, and later calls only
     * replace its text.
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
     * Looked up lazily on first use and then kept.
     */
    private TextView totalTimeView;

    private void setTotalTime(String time) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(time);
        }
    }

    /**
     * Also toggled by titleBlinker and restored by resetTitleBlink.
     */
    private TextView currentTimeView;

    private void setCurrentTime(String time) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(time);
        }
    }

    /**
     * titleView is nulled by onStop and playTrack so the next setTrackTitle looks it up again;
     * seekBar is reset in updateControls and nulled in onStop.
     */
    private TextView titleView;
    private SeekBar seekBar;

    /**
     * statusText is recorded even when no view is found, so saved state and later comparisons
     * still see the latest title.
     */
    private void setTrackTitle(String title) {
        statusText = title;
        if (titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(title);
        }
    }

    /**
     * Acts only when both the timer and the time view exist, so blinking that stopped in its
     * hidden phase still ends with the text visible.
     */
    private void resetTitleBlink() {
        if (titleBlinker != null && currentTimeView != null) {
            titleBlinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * True only with a bound cache service, a non-empty file name and an existing file at the
     * service's path for it; it touches the disk, and AudioCacheSyncTask calls it on its worker
     * thread.
     */
    private boolean isCachedFileAvailable(String fileName) {
        return audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(audioCacheService.getItemPath(fileName)).exists();
    }

    /**
     * Hands a newly loaded playlist to the service, keeping the service's current track selected.
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Callers assign the new playlist to the playlist field first, so the isEqualTo check
        // compares the service playlist with the new one. A service on an unrelated playlist is
        // left untouched; for the same playlist the service's current index is carried over when
        // it still points at the service's current item, and otherwise the item is searched in the
        // new list, first by item and then by uri.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                if (!servicePlaylist.isEqualTo(playlist)) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.same(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem item = audioService.getCurrentItem();
                        if (item != null) {
                            index = newPlaylist.indexOf(item);
                            if (index == -1) {
                                index = newPlaylist.indexOf(item.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    // An index of -1, or one outside the new list, leaves the new playlist's
                    // current index as it was.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The player state is copied whenever the service has a playlist, so the list rows
                // show it.
                newPlaylist.playerState = audioService.getState();
            }
            // With no playlist in the service, the new one is simply handed over.
            audioService.setPlaylist(newPlaylist);
            audioService.resumePosition = 0;
        }
    }

    @Override
    protected final String getActivityType() {
        return "Audio";
    }

    /**
     * pendingAutoPlay requests playing track 0 once the service and playlist are ready; playlist
     * is this screen's list and may be the same object as the service's after adoption in
     * onServiceConnected.
     */
    private boolean pendingAutoPlay;
    private boolean retainedInstance;
    private Playlist playlist;
    private AudioCacheSyncTask syncTask;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Restored from saved state; it decides between loading and building the playlist in onCreate
     * and whether onStop saves it.
     */
    private boolean playlistExpandable;

    /**
     * Handle broadcast from the service for state changes.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        /**
         * Ignores every broadcast, errors included, unless the service is playing this screen's
         * playlist. The STATE extra must hold a PlaybackState constant name, because valueOf
         * throws for anything else.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isPlayingPlaylist()) {
                return;
            }

            if ("com.mivorio.dev661033.app997082.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.mivorio.dev661033.app997082.extra.STATE");
                intent.getIntExtra("com.mivorio.dev661033.app997082.extra.PLAYER_TYPE", 0);
                switch (AudioService.PlaybackState.valueOf(state)) {
                    // Preparing shows the new title and the pause button, stops blinking and
                    // resets the progress.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        resetTitleBlink();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;

                    // Stopped resets the bar and time, shows the play button, stops blinking and
                    // blanks the title unless it already reads no_track.
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        updatePlayPauseButtons(false);
                        resetTitleBlink();
                        if (statusText != null && !statusText
                                .equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;

                    // Playing rebuilds the controls, which also restarts the progress ticker.
                    case Playing:
                        updateControls();
                        updatePlayPauseButtons(true);
                        resetTitleBlink();
                        break;

                    // Paused shows the play button and starts the time text blinking.
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (titleBlinker != null) {
                            titleBlinker.start();
                        }
                        break;

                    default:
                        break;
                }
                // Every state change redraws the list so row indicators follow.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev661033.app997082.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // A missing position extra counts as 0.
                    int currentPosition = intent.getIntExtra("com.mivorio.dev661033.app997082.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(currentPosition);
                    setCurrentTime(TimeFormatter.format(currentPosition));
                }
            } else if ("com.mivorio.dev661033.app997082.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String title = intent.getStringExtra("com.mivorio.dev661033.app997082.extra.NOW_PLAYING_TEXT");
                // An empty text becomes no_track; while the service is stopped, any other text is
                // blanked unless no_track is already showing.
                if (title == null || title.length() == 0) {
                    title = getString(R.string.no_track);
                } else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped) {
                    // While stopped, clear the title unless it already shows "no track".
                    if (statusText != null && !statusText
                            .equals(getString(R.string.no_track))) {
                        title = "";
                    }
                }
                setTrackTitle(title);

            } else if (!"com.mivorio.dev661033.app997082.broadcast.TRACK_CHANGED".equals(action)
                    && "com.mivorio.dev661033.app997082.broadcast.ERROR".equals(action)) {
                // TRACK_CHANGED causes no action; only ERROR reaches this branch, and its message
                // replaces the title.
                String msg = intent.getStringExtra("com.mivorio.dev661033.app997082.extra.ERROR_MESSAGE");
                if (msg != null) {
                    setTrackTitle(msg);
                }
            }
        }
    }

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
     * Applies manager results: a loaded or expanded playlist replaces the activity playlist and is
     * synced to the service, a missing file starts an expansion, and an expansion error collapses
     * the refresh action.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            boolean loaded = "com.mivorio.dev661033.app997082.Audio554130.PlaylistManager.broadcast.PLAYLIST_LOADED"
                    .equals(action);
            boolean updateService = true;
            // updateService stays true when the service holds no playlist or the same one; it
            // becomes false with no service at all, which is why the later setPlaylist calls need
            // no null check.
            if (loaded) {
                if (audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist)) {
                    updateService = false;
                }
                // The modes are read before the field is replaced, so the fallbacks, if reached,
                // still see the old playlist; they are then stamped onto the loaded one.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Audio554130_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshAdapter();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    // The loaded playlist, now with current modes and the synced index, is written
                    // back to the file.
                    savePlaylist();
                    if (updateService) {
                        audioService.setPlaylist(playlist);
                        audioService.resumePosition = 0;
                    }
                    updateControls();
                    // A paused service on this playlist resumes the blink, as in
                    // onServiceConnected.
                    if (audioService != null && isPlayingPlaylist()
                            && audioService.getState() == AudioService.PlaybackState.Paused) {
                        if (titleBlinker != null) {
                            titleBlinker.start();
                        }
                    }
                }
                return;
            }
            if ("com.mivorio.dev661033.app997082.Audio554130.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                    .equals(action)) {
                // When no usable saved file exists, the playlist is expanded from resources
                // instead.
                expandPlaylist();
                return;
            }
            // Same steps as the loaded case, except nothing is saved here, since the expand
            // request asked the manager to save; the refresh action collapses even when no
            // playlist arrived.
            if ("com.mivorio.dev661033.app997082.Audio554130.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                    .equals(action)) {
                if (audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist)) {
                    updateService = false;
                }
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist expandedPlaylist = Audio554130_PlaylistManager.getCurrentPlaylist();
                if (expandedPlaylist != null) {
                    playlist = expandedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshAdapter();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    if (updateService) {
                        audioService.setPlaylist(playlist);
                        audioService.resumePosition = 0;
                    }
                }
                collapseRefreshAction();
                return;
            }
            // Saved results need no action; for errors only ERROR_EXPANDING changes the screen, by
            // collapsing the refresh action. The STATUS extra must be a PlaylistStatus constant
            // name, or valueOf throws.
            if (!"com.mivorio.dev661033.app997082.Audio554130.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.mivorio.dev661033.app997082.Audio554130.PlaylistManager.broadcast.ERROR".equals(action)) {
                String status = intent.getStringExtra("com.mivorio.dev661033.app997082.PlaylistManager.extra.STATUS");
                if (status != null) {
                    switch (PlaylistStatus.valueOf(status)) {
                        case ERROR_SAVING:
                            return;
                        case ERROR_LOADING:
                            return;
                        case ERROR_EXPANDING:
                            collapseRefreshAction();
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

    /**
     * Brings the cache states of the playlist's tracks in line with the cached files and the service.
     */
    final class AudioCacheSyncTask extends AsyncTask {
        /**
         * Must be set before execute; every step dereferences it.
         */
        Audio554130 audio;

        /**
         * result is the Boolean from doInBackground; the list is redrawn only when something
         * changed and the task was not cancelled.
         */
        @Override
        protected final void onPostExecute(Object result) {
            Boolean updateUI = (Boolean) result;
            if (!isCancelled() && updateUI && audio.recyclerView != null) {
                RecyclerView.Adapter adapter = audio.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        /**
         * Runs on a worker thread and reads the activity's fields directly. For each playlist item
         * it brings the cache entry in line with the file on disk and, when the service is
         * available, with what the service is playing. The loops stop early once the task is
         * cancelled.
         */
        @Override
        protected final Object doInBackground(Object[] params) {
            Playlist currentPlaylist = audio.playlist;
            boolean update = false;
            if (currentPlaylist != null && audio.audioCacheService != null) {
                boolean storageAvailable = CacheSettings.isCacheEnabled();
                boolean downloadAllowed = CacheSettings.isAutoDownloadEnabled();

                if (audio.audioService != null) {
                    // When the service plays another playlist, AudioItem.empty() stands in for its
                    // current item, so no row of this playlist is treated as playing.
                    boolean samePlaylist = audio.playlist.isSamePlaylist(audio.audioService.getPlaylist());
                    AudioItem serviceItem = (samePlaylist) ?
                            audio.audioService.getCurrentItem() : AudioItem.empty();
                    int count = audio.playlist.size();
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = audio.playlist.getItem(i);
                        if (item != null) {
                            String localUrl = item.uri;
                            boolean isPlaying = item.matches(serviceItem);
                            if (audio.audioCacheService.containsItem(localUrl)) {
                                CacheItem cacheItem = audio.audioCacheService.getCacheItem(localUrl);
                                // A flagged item whose file is missing, or whose cache is
                                // disabled, loses its flag; an unflagged DOWNLOADED item gains the
                                // flag when its file exists, and otherwise falls back to NONE.
                                if (cacheItem.cached) {
                                    if (!(storageAvailable && audio.isCachedFileAvailable(cacheItem.fileName))) {
                                        audio.audioCacheService.setItemFlag(localUrl, false);
                                        update = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (storageAvailable && audio.isCachedFileAvailable(cacheItem.fileName)) {
                                        audio.audioCacheService.setItemFlag(localUrl, true);
                                    } else {
                                        audio.audioCacheService
                                                .setItemStatus(localUrl, CacheItem.CacheState.NONE);
                                    }
                                    update = true;
                                }

                                // The state is read from the cacheItem fetched at the start of
                                // this iteration.
                                CacheItem.CacheState state = cacheItem.state;
                                // With auto-download allowed, queued remote items that are not
                                // live streams start downloading.
                                if (downloadAllowed && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isRemote()
                                            && !item.type.isLiveStream()) {
                                        audio.audioCacheService.download(item.uri);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING
                                        || state == CacheItem.CacheState.STREAMING)
                                        && (!samePlaylist || !isPlaying)) {
                                    audio.audioCacheService
                                            .setItemStatus(localUrl, CacheItem.CacheState.STOPPED);
                                    update = true;
                                }
                            }
                            // The service's current item is marked STREAMING or PLAYING while it
                            // plays, and PAUSED while paused; when the service is neither, the
                            // item is skipped and the update flag stays as it was.
                            if (samePlaylist && isPlaying) {
                                if (audio.audioService.isPlaying()) {
                                    if (audio.audioService.isStreaming()) {
                                        audio.audioCacheService
                                                .setItemStatus(localUrl, CacheItem.CacheState.STREAMING);
                                    } else {
                                        audio.audioCacheService
                                                .setItemStatus(localUrl, CacheItem.CacheState.PLAYING);
                                    }
                                } else {
                                    if (!audio.audioService.isPaused()) {
                                        continue;
                                    }
                                    audio.audioCacheService
                                            .setItemStatus(localUrl, CacheItem.CacheState.PAUSED);
                                }
                                update = true;
                            }
                        }
                    }
                } else {
                    // The service is not bound.
                    int count = audio.playlist.size();
                    // Without the service only the cached flag and DOWNLOADED state are
                    // reconciled. For example, a flagged item with the cache enabled and its file
                    // present is skipped with no change, while a flagged item whose file is gone
                    // loses its flag and sets update.
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = audio.playlist.getItem(i);
                        if (item != null) {
                            String localUrl = item.uri;
                            if (audio.audioCacheService.containsItem(localUrl)) {
                                CacheItem cacheItem = audio.audioCacheService.getCacheItem(localUrl);
                                if (cacheItem.cached) {
                                    if (storageAvailable && audio.isCachedFileAvailable(cacheItem.fileName)) {
                                        continue;
                                    }
                                    audio.audioCacheService.setItemFlag(localUrl, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (storageAvailable && audio.isCachedFileAvailable(cacheItem.fileName)) {
                                        audio.audioCacheService.setItemFlag(localUrl, true);
                                    } else {
                                        audio.audioCacheService
                                                .setItemStatus(localUrl, CacheItem.CacheState.NONE);
                                    }
                                }
                                update = true;
                            }
                        }
                    }
                }
            } else if (audio.playlist != null) {
                AudioCacheService service = audio.audioCacheService;
            }
            return update;
        }

        @Override
        protected final void onCancelled() {
        }
    }
}
