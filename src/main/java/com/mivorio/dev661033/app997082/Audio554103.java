/*
 * Runs the audio player screen. It shows a playlist in a RecyclerView, drives playback by sending
 * intents to a bound AudioService, and mirrors that service's state into the seek bar, time
 * labels, title and play/pause buttons through local broadcasts. The playlist is built from
 * resource arrays or, when expandable, comes from a playlist manager service that loads, expands
 * and saves it and reports back through PLAYLIST_* broadcasts. Binding and receivers are set up in
 * onStart and torn down in onStop, so service fields can be null between those calls and most uses
 * check them. Per-track context menus set sounds after permission checks, share tracks, show track
 * info dialogs or control caching.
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
import android.graphics.Color;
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
 * Serves as click listener for its own control buttons and as the adapter's item-click and
 * context-menu listener, so PlaylistAdapter calls back into onItemClick and
 * onCreateItemContextMenu with row positions.
 */
public class Audio554103 extends MivorioActivity
    implements View.OnClickListener, PlaylistAdapter.ContextMenuListener, PlaylistAdapter.ItemClickListener {

    private static boolean firstLaunch = true;

    /**
     * Static, so every instance of this screen shares one ad config; isAdEnabled queries it with
     * this activity and the key "none".
     */
    private static MivorioActivity.AdConfig interstitialHelper = new MivorioActivity.AdConfig();

    /**
     * Last non-white toolbar background applied to the music controls bar; a white background
     * leaves it unchanged.
     */
    private int controlsBackgroundColor;

    // GUI
    private LocalBroadcastManager localBroadcastManager;

    /**
     * Text last passed to setStatusText. It is kept even while titleView is null, so it can be
     * saved in onSaveInstanceState and compared against the no_track string in updateSeekBar and
     * the service receiver.
     */
    private String statusText;

    // Audio service
    private AudioService audioService;

    /**
     * -1 means not yet resolved; onCreate fills it once from AppInfo, and the share paths use it
     * for the fallback text when nothing is playing.
     */
    int appNameResId = -1;

    /**
     * Non-null only between onStart and onStop; the null check in onStart keeps the receiver from
     * being registered twice.
     */
    private AudioServiceReceiver audioServiceReceiver;

    // Cache service
    private AudioCacheService audioCacheService;

    private boolean cacheServiceBound;

    /**
     * Cancelled and dropped in onStop so its background pass over the playlist ends with the
     * visible screen.
     */
    private CacheSyncTask cacheSyncTask;

    @Override
    protected final boolean isAdEnabled() {
        return interstitialHelper.isEnabled(this, "none");
    }

    private SetRingtoneReceiver setRingtoneReceiver;

    private PlaylistManagerReceiver playlistManagerReceiver;

    /**
     * Content view of the track info dialog, inflated in onCreateDialog for id 2 and read by
     * onPrepareDialog and onSaveInstanceState; null until that dialog has been built.
     */
    private View trackInfoView;

    /**
     * Vertical scroll offset of the track info dialog. It is saved only while the dialog shows,
     * reset to 0 for each new track info, and applied by a posted scrollTo once the description is
     * set.
     */
    int trackInfoScrollY;

    /**
     * Texts shown in the track info dialog; a null or empty field hides its heading, line and text
     * views in onPrepareDialog. All of them survive recreation through the saved instance state.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    /**
     * Track whose info is being fetched while the progress dialog (id 3) shows. A non-null value
     * restored in onCreate makes the screen treat the track info as on screen.
     */
    AudioItem gettingTrackInfoItem;

    /**
     * The running metadata, asset or file info task; it is cancelled when the progress dialog is
     * cancelled or the activity is destroyed, and cleared when a result arrives.
     */
    TrackInfoTask trackInfoTask;

    /**
     * URL of the last live stream whose metadata load reported error code -3 or -1; isNewStatus
     * returns false for that URL, so the fetch is skipped and empty info is shown. Declared
     * volatile because the metadata task callback writes it.
     */
    volatile String lastBadHtml;

    /**
     * True when the resource track list has to go through the playlist manager; onCreate,
     * onRestart and onStop use it to decide whether the manager loads, expands or saves the
     * playlist.
     */
    private boolean playlistExpandable;

    /**
     * When true, the first track starts once both the playlist and the service are available;
     * onCreate resets it to false and each place that acts on it clears it again.
     */
    private boolean expandOnLoad;

    private boolean retainingInstance;

    protected RecyclerView trackList;

    protected LinearLayoutManager layoutManager;

    /**
     * Refresh action from the options menu, kept so its progress view can be expanded and
     * collapsed; null before the menu exists or when the refresh item was removed.
     */
    private MenuItem refreshItem;

    /**
     * Remembers a startRefreshProgress call made before refreshItem existed, so
     * onCreateOptionsMenu can start the progress once the menu is built; it is saved across
     * recreation.
     */
    private boolean startProgressWhenReady;

    /**
     * Whether the options menu keeps the refresh item; it is set for expandable playlists and
     * saved across recreation.
     */
    private boolean needRefreshAction;

    /**
     * True from the moment the track info dialog is shown until it is closed with OK or cancelled;
     * it guards onPrepareDialog and decides whether the scroll offset is saved.
     */
    boolean showingTrackInfo;

    // Playlist
    private Playlist playlist;

    private PlaylistLoadTask pendingRequest;

    private SeekBar seekBar;

    private TextView currentTimeView;

    private TextView totalTimeView;

    private TextView titleView;

    private ImageButton playButton;

    private ImageButton pauseButton;

    /**
     * Sound request waiting on a permission (1 ringtone, 2 notification, 3 alarm, as mapped in
     * ensureStoragePermission), or -1 when none; it is always set and cleared together with
     * pendingTrackIndex.
     */
    private int pendingRequestCode = -1;

    private int pendingTrackIndex = -1;

    /**
     * Refreshed from PodcastPreferences at each onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * One toast reused by showToast, so each new shuffle or repeat message replaces the text of
     * the same toast.
     */
    private Toast toast = null;

    /**
     * Tint for play, pause, prev, next, the title and time texts, and for active shuffle and
     * repeat indicators; updateToolbarColors replaces this starting value.
     */
    private int accentColor = 0xDFFFFFFF;

    /**
     * Tint for inactive shuffle and repeat indicators; derived from the toolbar text color and
     * accentColor when a toolbar theme resolves, otherwise equal to accentColor.
     */
    private int secondaryColor = 0xDFFFFFFF;

    // Service
    private boolean serviceBound = false;

    /**
     * Set as soon as bindService is called, before onServiceConnected runs. Checked together with
     * serviceBound, it keeps onStart from binding twice and lets onStop unbind a binding that has
     * not connected yet.
     */
    private boolean bindStarted = false;

    // Options
    private boolean ringtoneAllowed = false;

    /**
     * Together with ringtoneAllowed and shareAllowed, these flags decide which sound and share
     * entries onCreateItemContextMenu adds and which ones onContextItemSelected acts on.
     */
    private boolean notificationAllowed = false;

    private boolean alarmAllowed = false;

    private boolean shareAllowed = true;

    /**
     * When true, the share item is forced to an always-visible action with a share icon; when
     * false, onCreateOptionsMenu removes it.
     */
    private boolean shareOptionShown = true;

    /**
     * Phase of the time label blink: each tick shows the label when true, hides it when false,
     * then flips the value.
     */
    private boolean titleBlinkOn = false;

    /**
     * Created while the activity is constructed on the main thread; the track info callbacks post
     * through it so dialog and field changes run there.
     */
    private final Handler handler = new Handler();

    /**
     * Display rotation read in onCreate; stays -1 if no display is returned.
     */
    private int rotation = -1;

    // Intent extra
    private int autoPlayTrack = -1;

    // Service connection
    private ServiceConnection serviceConnection = new ServiceConnection() {
        // Takes the service from the binder, then syncs playlists. If the service already holds a
        // non-empty playlist that isSamePlaylist as ours, ours is replaced by the service's object
        // so both work on one list; if it holds none, ours is handed over. A different non-empty
        // service playlist is left alone unless a pending autoplay below hands ours over through
        // playTrackAt.
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            // The reference can yield null, which is why audioService is checked again before each
            // use below.
            audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
            serviceBound = true;
            // Runs before the playlist sync, so the seek bar, buttons and title show the service's
            // state as soon as the connection exists.
            updateSeekBar();

            // Start title blink if paused
            if (audioService != null && isPlayingCurrentPlaylist()
                    && audioService.getState() == AudioService.PlaybackState.Paused) {
                if (titleBlinker != null) {
                    titleBlinker.start();
                }
            }

            // Load playlist in audio service if possible
            if (playlist != null && audioService != null) {
                // Check if audio service has a playlist
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (playlist.isSamePlaylist(servicePlaylist)) {
                        // Audio service has the same list, use its version
                        playlist = servicePlaylist;

                        // Using the service copy clears any saved resume position and turns auto
                        // resume off, the same as when our playlist is handed over below.
                        audioService.resumePosition = 0;
                        audioService.setAutoResume(false);

                        // Update list UI
                        PlaylistAdapter adapter = (PlaylistAdapter) trackList.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    // Connect playlist to service if service did not already have one
                    audioService.setPlaylist(playlist);
                    audioService.resumePosition = 0;
                    audioService.setAutoResume(false);
                }
                // An AutoPlayTrack extra wins over expandOnLoad; each is consumed here so a later
                // reconnection does not start playback again.
                if (autoPlayTrack >= 0) {
                    playTrackAt(autoPlayTrack);
                    autoPlayTrack = -1;
                    expandOnLoad = false;
                } else if (expandOnLoad) {
                    playTrackAt(0);
                    expandOnLoad = false;
                }
            }

            // The indicators are redrawn now because they may have been drawn before any service
            // or playlist existed.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            // Only the flag is cleared; audioService keeps its reference until onDestroy.
            serviceBound = false;
        }
    };

    // Cache service connection
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            // Same binder pattern as the audio service connection, but the result is used without
            // a null check.
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
            cacheServiceBound = true;

            // The current cache file is selected first, and this screen's own cache file is merged
            // into it afterwards.
            audioCacheService.setCurrentCache("audio_cache.dat");
            audioCacheService.mergeCache("Audio554103_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            cacheServiceBound = false;
            // Losing the cache service also drops any pending playlist request.
            pendingRequest = null;
        }
    };

    /**
     * Toggles the current time label on each tick; it is started while the service plays this
     * playlist in the paused state and stopped through stopBlinking.
     */
    private BlinkTimer titleBlinker = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            // Does nothing until setCurrentTimeText has looked up currentTimeView.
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
     * Polls the service position once per second while playing: each run writes the position into
     * the seek bar and time label, then reposts itself 1000 ms later only if the service still
     * reports playing. Pausing therefore ends the loop, and updateSeekBar restarts it.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            // After onStop clears seekBar, or with no service, a queued run does nothing and does
            // not repost, which ends the loop.
            if (audioService != null) {
                // Update time
                if (seekBar != null) {
                    // -1 means the service reports no position; the label then shows 0:00.
                    int pos = audioService.getPosition();
                    if (pos != -1) {
                        seekBar.setProgress(pos);
                        setCurrentTimeText(TimeFormatter.format(pos));
                    } else {
                        seekBar.setProgress(pos);
                        setCurrentTimeText("0:00");
                    }

                    // Loop
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    @Override
    public final String[] getActivityClasses() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected final String getActivityTitle() {
        return getString(R.string.Audio554103_activity_title);
    }

    @Override
    protected final void setContentLayout() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Builds the UI, restores saved dialog and refresh state, then picks the playlist source. If
     * the playlist manager is idle, an expandable list is requested through loadPlaylist and any
     * other list is built directly from the resource arrays. If the manager is busy, only the
     * expandable flag and the refresh progress are restored, and the result arrives later through
     * PlaylistManagerReceiver.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setActivityTitle(R.string.Audio554103_activity_title);

        // Fill in the controls
        ViewStub musicControlsStub = (ViewStub) findViewById(R.id.music_controls);
        // The controls layout is inflated into the stub; setInflatedId(View.NO_ID) keeps the
        // inflated root's own id, and the stub is hidden if inflation gives nothing back.
        if (musicControlsStub != null) {
            musicControlsStub.setLayoutResource(R.layout.music_controls);
            musicControlsStub.setInflatedId(View.NO_ID);
            View musicControlsRoot = musicControlsStub.inflate();
            if (musicControlsRoot == null) {
                musicControlsStub.setVisibility(View.GONE);
            }
        }

        // Play and pause are cached in fields because updatePlayPauseButtons toggles their
        // visibility on every state change; the other buttons are only wired to onClick.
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
        ImageButton indicatorShuffle = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (indicatorShuffle != null) {
            indicatorShuffle.setOnClickListener(this);
        }

        ImageButton indicatorRepeat = (ImageButton) findViewById(R.id.indicator_repeat);
        if (indicatorRepeat != null) {
            indicatorRepeat.setOnClickListener(this);
        }

        trackList = (RecyclerView) findViewById(R.id.recycler);
        // Fixed size tells RecyclerView that adapter changes do not alter its own size, so it can
        // skip relaying itself out.
        trackList.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        trackList.setLayoutManager(layoutManager);

        if (appNameResId == -1) {
            appNameResId = AppInfo.getAppNameResId(this);
        }

        // Restore state
        boolean restoreShowingTrackInfo;
        // Restore mirrors onSaveInstanceState key by key. A saved in-progress track info fetch
        // counts as showing, which makes the playlist load below pass a maximum age of 0.
        if (savedInstanceState != null) {
            restoreShowingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = restoreShowingTrackInfo;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            gettingTrackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (gettingTrackInfoItem != null) {
                restoreShowingTrackInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // The saved title is pushed into the title view immediately rather than waiting for
            // the service.
            if (statusText != null) {
                setStatusText(statusText);
            }

            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            restoreShowingTrackInfo = false;
        }

        // Grab intent extra if present
        Intent i = getIntent();
        // Intent extras are read only on a fresh start, so recreation does not replay
        // AutoPlayTrack; -1 means no autoplay.
        if (i != null && savedInstanceState == null) {
            autoPlayTrack = i.getIntExtra("AutoPlayTrack", -1);
            i.getBooleanExtra("fromNotification", false);
        }

        expandOnLoad = false;

        if (!Audio554103_PlaylistManager.isLoadingOrExpanding(this)) {
            // Handle expandable playlist
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio554103_track_types,
                    R.array.Audio554103_track_files);

            // Example: with no track info dialog, the load asks for a maximum age of 24*3600*1000
            // = 86,400,000 ms, one day; with a dialog shown or being restored, 0 is passed.
            if (playlistExpandable) {
                needRefreshAction = true;
                loadPlaylist(!showingTrackInfo && !restoreShowingTrackInfo ? 24 * 3600 * 1000L : 0L);
            } else {
                // Build the playlist from resources
                Playlist.PlaylistBuilder builder =
                        new Playlist.PlaylistBuilder(this);
                // The resource-built playlist gets the fixed folder, the AUTOMATIC source, the
                // saved shuffle and repeat modes and the class name as id; expandPlaylist sets the
                // same fields on its builder.
                builder.folder = "Audio554103/playlist_32";
                Playlist.PlaylistBuilder trackBuilder = builder.addTracks(this,
                        R.array.Audio554103_track_files,
                        R.array.Audio554103_track_titles,
                        R.array.Audio554103_track_descriptions,
                        R.array.Audio554103_track_types);
                trackBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
                trackBuilder.shuffleMode = getShuffleMode();
                trackBuilder.repeatMode = getRepeatMode();
                trackBuilder.id = getClass().getName();
                playlist = trackBuilder.build();
                refreshPlaylistView();
            }
        } else {
            // While the manager is busy, the expandable flag is recomputed only on a fresh start;
            // after recreation it already came from the saved state.
            if (savedInstanceState == null) {
                playlistExpandable =
                        Playlist.isExpandable(this, R.array.Audio554103_track_types,
                                R.array.Audio554103_track_files);
                needRefreshAction = playlistExpandable;
            }

            // Is playlist in process of expanding?
            if (Audio554103_PlaylistManager.isExpanding(this)) {
                // Shows the refresh progress now if the menu exists, or records the request for
                // onCreateOptionsMenu.
                startRefreshProgress();
            }
        }

        // Hardware volume keys then adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Set up ads
        AdHelper.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE))
                .getDefaultDisplay();
        if (display != null) {
            rotation = display.getRotation();
        }

        // Passing Color.WHITE makes updateToolbarColors take the accent from the toolbar theme.
        updateToolbarColors(Color.WHITE);
    }

    /**
     * Computes accentColor from the argument, or from the toolbar theme when the argument is
     * white, then secondaryColor from the theme text color and the accent, and tints the controls:
     * play, pause, prev, next and the title and time texts get the accent, shuffle and repeat the
     * secondary color. If the argument is white and no theme resolves, accentColor keeps its
     * previous value.
     */
    private void updateToolbarColors(int color) {
        // -1 (white) means: take the color from the toolbar theme
        int themeId;
        if (color == Color.WHITE) {
            themeId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (themeId != 0) {
                accentColor =
                        ThemeUtils.getControlColor(ThemeUtils.getTextColor(this, themeId));
            }
        } else {
            accentColor = color;
        }
        // secondaryColor falls back to the accent whenever no toolbar theme resolves below.
        secondaryColor = accentColor;

        themeId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (themeId != 0) {
            secondaryColor = ThemeUtils.getSecondaryColor(ThemeUtils.getTextColor(this, themeId), accentColor);
        }

        // Apply to controls
        ImageView playButton = (ImageView) findViewById(R.id.play);
        if (playButton != null) {
            playButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseButton = (ImageView) findViewById(R.id.pause);
        if (pauseButton != null) {
            pauseButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        TextView trackTitle = (TextView) findViewById(R.id.track_title);
        if (trackTitle != null) {
            trackTitle.setTextColor(accentColor);
        }
        TextView timeCurrent = (TextView) findViewById(R.id.time_current);
        if (timeCurrent != null) {
            timeCurrent.setTextColor(accentColor);
        }
        ImageView prevButton = (ImageView) findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView nextButton = (ImageView) findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView indicatorShuffle = (ImageView) findViewById(R.id.indicator_shuffle);
        if (indicatorShuffle != null) {
            indicatorShuffle.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView indicatorRepeat = (ImageView) findViewById(R.id.indicator_repeat);
        if (indicatorRepeat != null) {
            indicatorRepeat.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }

        TextView timeTotal = (TextView) findViewById(R.id.time_total);
        if (timeTotal != null) {
            timeTotal.setTextColor(accentColor);
        }
    }

    @Override
    protected final void onToolbarColorsChanged(int backgroundColor,
            int textColor) {
        // A white background is skipped so the controls bar keeps its previous color; any other
        // background is stored and applied. The text color always goes through
        // updateToolbarColors, where white again means use the theme.
        if (backgroundColor != Color.WHITE) {
            this.controlsBackgroundColor = backgroundColor;
            LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(this.controlsBackgroundColor);
            }
        }

        updateToolbarColors(textColor);
    }

    /**
     * Lower-cases the prefix and appends the suffix, giving "audio_event".
     */
    private static String buildEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    @Override
    public void onStart() {
        // Binds to the audio service unless already bound or binding, registers the audio,
        // ringtone and playlist manager receivers if they are absent, and refreshes the seek bar.
        // BIND_AUTO_CREATE creates the service if it is not running, and the START intent carries
        // player type 0.
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        // Bind to service
        if (!serviceBound && !bindStarted) {
            bindStarted = true;
            Intent intent = new Intent("com.mivorio.dev661033.app997082.audio.action.START", null,
                    this, AudioService.class);
            intent.putExtra("com.mivorio.dev661033.app997082.extra.PLAYER_TYPE", 0);
            bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
        }

        // Connect to audio service
        if (audioServiceReceiver == null) {
            IntentFilter audioServiceFilter =
                    new IntentFilter("com.mivorio.dev661033.app997082.broadcast.STATE_CHANGED");
            audioServiceFilter.addAction("com.mivorio.dev661033.app997082.broadcast.NOW_PLAYING_TEXT_CHANGED");
            audioServiceFilter.addAction("com.mivorio.dev661033.app997082.broadcast.POSITION_CHANGED");
            audioServiceFilter.addAction("com.mivorio.dev661033.app997082.broadcast.TRACK_CHANGED");
            audioServiceFilter.addAction("com.mivorio.dev661033.app997082.broadcast.ERROR");
            audioServiceFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver,
                        audioServiceFilter);
            }
        }

        // Connect to ringtone service
        if (setRingtoneReceiver == null) {
            IntentFilter setRingtoneFilter =
                    new IntentFilter("com.mivorio.dev661033.app997082.SetRingtoneService.RINGTONE_SET");
            setRingtoneFilter.addAction("com.mivorio.dev661033.app997082.SetRingtoneService.ERROR");
            setRingtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver,
                        setRingtoneFilter);
            }
        }

        // Connect to playlist manager
        if (playlistManagerReceiver == null) {
            IntentFilter playlistManagerFilter =
                    new IntentFilter("com.mivorio.dev661033.app997082.Audio554103.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistManagerFilter.addAction("com.mivorio.dev661033.app997082.Audio554103.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistManagerFilter.addAction("com.mivorio.dev661033.app997082.Audio554103.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistManagerFilter.addAction("com.mivorio.dev661033.app997082.Audio554103.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistManagerFilter.addAction("com.mivorio.dev661033.app997082.Audio554103.PlaylistManager.broadcast.ERROR");
            playlistManagerFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver,
                        playlistManagerFilter);
            }
        }

        // Runs before the service connects on a fresh start; with audioService still null it shows
        // the stopped look.
        updateSeekBar();
    }

    @Override
    protected void onRestart() {
        // Applies only to expandable playlists: a manager status of EXPANDED starts a new
        // expansion, SAVED reloads the saved list with a one-day maximum age, and any other status
        // leaves the playlist as it is.
        super.onRestart();
        // Is the playlist expandable?
        if (playlistExpandable) {
            AdHelper.refresh();

            // Act on what happened with the expansions
            PlaylistStatus playlistStatus = Audio554103_PlaylistManager
                    .getStatus(this);
            if (playlistStatus == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (playlistStatus == PlaylistStatus.SAVED) {
                loadPlaylist(24 * 3600 * 1000L);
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
        // The list position, the playlist's player state and its current index are written to
        // preferences on every pause.
        super.onPause();
        saveListPosition();
        retainingInstance = false;
    }

    @Override
    public final void reloadAds() {
        super.reloadAds();
        AdHelper.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    public void onStop() {
        // Tears down in order: save an expandable playlist unless the manager is already saving or
        // expanding, cancel the cache sync, unbind (also when the bind has not connected yet),
        // unregister the receivers, forget titleView and seekBar, and collapse the refresh
        // progress.
        super.onStop();

        if (playlistExpandable && !Audio554103_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        // Cancel cache sync task
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        if (serviceBound || bindStarted) {
            unbindService(serviceConnection);
            serviceBound = false;
            bindStarted = false;
        }

        // Disconnect from audio service
        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        // Disconnect from ringtone service
        if (setRingtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        // Disconnect from playlist manager
        if (playlistManagerReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // Clearing seekBar also ends a running progressUpdater loop, and the next onStart looks
        // both views up again through updateSeekBar.
        titleView = null;
        seekBar = null;

        stopRefreshProgress();
    }

    @Override
    public void onDestroy() {
        // Cancel track info task
        if (trackInfoTask != null) {
            // Cancels any running track info task and forgets its item before the screen goes
            // away; the time blink is stopped and the service reference dropped before the
            // superclass teardown.
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        gettingTrackInfoItem = null;

        stopBlinking();

        audioService = null;

        super.onDestroy();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Every key written here is read back in onCreate. The scroll offset is captured only
        // while the track info dialog shows; otherwise TrackInfoScrollY is not written and
        // onCreate restores 0.
        super.onSaveInstanceState(outState);

        if (gettingTrackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", gettingTrackInfoItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);

        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View sv = trackInfoView.findViewById(R.id.scrollview);
            if (sv != null) {
                trackInfoScrollY = sv.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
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

    private void expandPlaylist() {
        // Asks the playlist manager to expand the resource track arrays into a playlist and save
        // it as Audio554103_playlist.json. A builder result with this screen's folder, source,
        // modes and id is placed in the manager's static current playlist before the service is
        // started; the outcome arrives as a PLAYLIST_EXPANDED or ERROR broadcast, while the
        // refresh progress spins.
        Intent intent = new Intent("com.mivorio.dev661033.app997082.Audio554103.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio554103_PlaylistManager.class);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.folder = "Audio554103/playlist_32";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode =
                getShuffleMode();
        builder.repeatMode =
                getRepeatMode();
        builder.id = getClass().getName();
        Audio554103_PlaylistManager.setCurrentPlaylist(builder.build());
        intent.putExtra("com.mivorio.dev661033.app997082.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio554103_track_files);
        intent.putExtra("com.mivorio.dev661033.app997082.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio554103_track_titles);
        intent.putExtra("com.mivorio.dev661033.app997082.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio554103_track_descriptions);
        intent.putExtra("com.mivorio.dev661033.app997082.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio554103_track_types);

        // Tell playlist manager to save the expanded result
        intent.putExtra("com.mivorio.dev661033.app997082.PlaylistManager.extra.FILENAME", "Audio554103_playlist.json");
        intent.putExtra("com.mivorio.dev661033.app997082.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);
        startRefreshProgress();
    }

    private void refreshPlaylistView() {
        // Creates the adapter the first time and afterwards only swaps its playlist, then scrolls
        // to the saved position. With the service present, a pending autoplay track, or track 0
        // when expandOnLoad is set, starts only if the service is stopped, or paused on a
        // different playlist; a paused session of this same playlist is left to resume.
        if (trackList == null) {
            return;
        }

        // Set up list view for interaction
        if (trackList.getAdapter() == null) {
            trackList.setAdapter(new PlaylistAdapter(this, this, this,
                    playlist, R.layout.audio_list_row_audio554103));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) trackList.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        restoreListPosition();

        // Play track if autoplay specified
        if (playlist != null && audioService != null) {
            // Respect autoplay request first
            if (autoPlayTrack >= 0) {
                boolean currentPlaylistIsBeingPlayed =
                        playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped()
                        || (audioService.isPaused()
                        && !currentPlaylistIsBeingPlayed)) {
                    // Autoplay request overrides a resume only if a different list is playing
                    playTrackAt(autoPlayTrack);
                }
                // The autoplay request is consumed even when the condition above kept it from
                // playing.
                autoPlayTrack = -1;
            } else if (expandOnLoad) {
                boolean currentPlaylistIsBeingPlayed =
                        playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped()
                        || (audioService.isPaused()
                        && !currentPlaylistIsBeingPlayed)) {
                    playTrackAt(0);
                }
            }
            expandOnLoad = false;
        }
    }

    // Playlist events
    @Override
    public final void onItemClick(int position) {
        // Negative positions, such as RecyclerView's NO_POSITION of -1, are ignored.
        if (position < 0) {
            return;
        }

        playTrackAt(position);

        buildEventName();
        getString(R.string.Audio554103_activity_title);
    }

    private void playTrackAt(int track) {
        // Sets the current index, then, only when the adapter has an item at that index and the
        // service exists, hands the playlist to the service, clears its resume state and sends its
        // play action with TRACK_INDEX. startService delivers the command; the same intent is also
        // used to bind when not yet bound, otherwise the seek bar is refreshed.
        if (playlist != null) {
            playlist.setCurrentIndex(track);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) trackList.getAdapter();
        AudioItem item = (adapter != null) ? (AudioItem) adapter.getItem(track) : null;
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.resumePosition = 0;
            audioService.setAutoResume(false);
            Intent intent = new Intent(audioService.getPlayAction(), null,
                    this, audioService.getClass());
            intent.putExtra("com.mivorio.dev661033.app997082.extra.TRACK_INDEX", track);
            startService(intent);

            // titleView is cleared so setStatusText looks it up again and updateSeekBar treats the
            // title as stale and takes the service's now-playing text.
            titleView = null;

            if (!serviceBound) {
                bindStarted = true;
                bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
            } else {
                updateSeekBar();
            }
        }
    }

    private SharedPreferences getPlayerPrefs() {
        // Shuffle and repeat modes are stored in this private preferences file, separate from the
        // activity preferences used for the list position.
        return this.getSharedPreferences(
                "com.mivorio.dev661033.app997082.AudioActivity", Context.MODE_PRIVATE);
    }

    private void setRepeatMode(Playlist.RepeatMode mode, String toastMessage) {
        // Tell audio service
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        // Tell playlist
        if (playlist != null) {
            playlist.repeatMode = mode;
        }

        updateRepeatIndicator(mode);

        SharedPreferences playerPrefs = getPlayerPrefs();
        if (playerPrefs != null) {
            SharedPreferences.Editor ed = playerPrefs.edit();
            if (ed != null) {
                ed.putString("REPEAT_MODE", mode.name());
                ed.commit();
            }
        }

        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    private void setShuffleMode(Playlist.ShuffleMode mode, String toastMessage) {
        // Switching to SHUFFLE reshuffles the local playlist, and reshuffles the service's
        // playlist only when hasSameOrder reports a different order from the local one or there is
        // no local playlist. Switching to SEQUENTIAL only sets the mode fields. The new mode is
        // then shown, stored under PLAYLIST_MODE and optionally toasted.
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
                // Reshuffle the service copy unless it already has our order
                boolean needsShuffle;
                if (playlist != null) {
                    needsShuffle = !servicePlaylist.hasSameOrder(playlist);
                } else {
                    needsShuffle = true;
                }
                if (needsShuffle) {
                    servicePlaylist.shuffle();
                }
            }
        }

        updateShuffleIndicator(mode);

        SharedPreferences playerPrefs = getPlayerPrefs();
        if (playerPrefs != null) {
            SharedPreferences.Editor ed = playerPrefs.edit();
            if (ed != null) {
                ed.putString("PLAYLIST_MODE", mode.name());
                ed.commit();
            }
        }

        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    private Playlist.RepeatMode getRepeatMode() {
        // Get repeat behavior from settings
        Playlist.RepeatMode repeatMode = getSavedRepeatMode();
        // If not available, default to playlist or audio service.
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

    private Playlist.ShuffleMode getShuffleMode() {
        // Get shuffle behavior from settings
        Playlist.ShuffleMode shuffleMode = getSavedShuffleMode();

        // If shuffle mode not available, check playlist or service.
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
        SharedPreferences playerPrefs = getPlayerPrefs();
        // valueOf throws IllegalArgumentException if the stored text is not a constant name;
        // setRepeatMode stores only mode.name(), which always parses back.
        return playerPrefs != null ?
                Playlist.RepeatMode.valueOf(playerPrefs.getString("REPEAT_MODE",
                        Playlist.RepeatMode.OFF.name())) : null;
    }

    private Playlist.ShuffleMode getSavedShuffleMode() {
        SharedPreferences playerPrefs = getPlayerPrefs();
        // Same parsing rule as the repeat mode, for the PLAYLIST_MODE key written by
        // setShuffleMode.
        return playerPrefs != null ?
                Playlist.ShuffleMode.valueOf(playerPrefs.getString("PLAYLIST_MODE",
                        Playlist.ShuffleMode.SEQUENTIAL.name())) : null;
    }

    private void restoreListPosition() {
        // Reads the listIndex written by saveListPosition from the activity's own preferences, or
        // 0 when nothing was saved.
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    private void saveListPosition() {
        if (layoutManager != null) {
            // findFirstCompletelyVisibleItemPosition returns -1 when no row is fully visible, for
            // example with an empty list, and that case is stored as 0.
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == -1) {
                listIndex = 0;
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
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

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shareOptionShown) {
            MenuItem shareMenuItem = menu.findItem(R.id.share);
            if (shareMenuItem != null) {
                shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareMenuItem != null) {
                    shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // Action Items
        if (needRefreshAction) {
            refreshItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                startRefreshProgress();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.createOptionsMenu(inflater, menu);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Modify Shuffle selection
        MenuItem shuffleModeItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleModeItem != null) {
            SubMenu shuffleModeSubmenu = shuffleModeItem.getSubMenu();
            if (shuffleModeSubmenu != null) {
                MenuItem selectedShuffleModeItem =
                        shuffleModeSubmenu.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ?
                                R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (selectedShuffleModeItem != null) {
                    selectedShuffleModeItem.setChecked(true);
                }
            }
        }
        // Modify Repeat selection
        MenuItem repeatModeItem = menu.findItem(R.id.repeat_mode);
        if (repeatModeItem != null) {
            SubMenu repeatModeSubmenu = repeatModeItem.getSubMenu();
            if (repeatModeSubmenu != null) {
                int selectedItemId;
                Playlist.RepeatMode repeatMode = getRepeatMode();
                switch (repeatMode) {
                    case ALL_TRACKS:
                        selectedItemId = R.id.repeat_mode_all;
                        break;
                    case ONE_TRACK:
                        selectedItemId = R.id.repeat_mode_single;
                        break;
                    case OFF:
                    default:
                        selectedItemId = R.id.repeat_mode_off;
                        break;
                }
                MenuItem selectedRepeatModeItem = repeatModeSubmenu.findItem(
                        selectedItemId);
                if (selectedRepeatModeItem != null) {
                    selectedRepeatModeItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handled items return true. The shuffle cases change the mode but leave handled false, so
        // those items also reach the superclass; repeat items do nothing when there is no
        // playlist.
        boolean handled = false;

        switch (item.getItemId()) {
            case R.id.goto_current_track: {
                // -1 means the playlist has no current track.
                if (playlist != null && playlist.getCurrentIndex() != -1) {
                    layoutManager.scrollToPosition(playlist.getCurrentIndex());
                } else {
                    Toast.makeText(this, R.string.no_current_track,
                            Toast.LENGTH_LONG).show();
                }
                handled = true;
                break;
            }
            case R.id.share: {
                // With a current service track the share text comes from the service: listening_to
                // with its now-playing text, unless that is the no_track text, followed by the URI
                // for remote items. Without one it uses the playlist's current item, and as a last
                // resort listening_to with the app name.
                String nowPlaying = "";
                if (audioService != null && audioService.hasCurrentTrack()) {
                    // Grab now playing text from service
                    String nowPlayingText = audioService.getNowPlayingText();
                    if (nowPlayingText != null && nowPlayingText.length() > 0
                            && !nowPlayingText.equals(getString(R.string.no_track))) {
                        nowPlaying = getString(R.string.listening_to, nowPlayingText);
                    }

                    // Grab playlist item from service
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isRemote()) {
                        if (nowPlaying.length() > 0) {
                            nowPlaying += " ";
                        }
                        nowPlaying += currentItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    // Grab information from playlist
                    nowPlaying = buildNowPlayingText(playlist.getCurrentItem());
                }

                if (nowPlaying.length() == 0) {
                    nowPlaying =
                            getString(R.string.listening_to, AppInfo.getAppName(this, appNameResId));
                }

                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
                startActivity(shareIntent);

                handled = true;
                break;
            }
            case R.id.shuffle_mode_off: {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            }
            case R.id.shuffle_mode_on: {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            }
            case R.id.repeat_mode_off: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            }
            case R.id.repeat_mode_single: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            }
            case R.id.repeat_mode_all: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            }
            case R.id.refresh: {
                saveListPosition();
                expandPlaylist();

                buildEventName();
                getString(R.string.Audio554103_activity_title);
                handled = true;
                break;
            }
            case R.id.stop: {
                // Sends the service's stop action whatever playlist the service is playing.
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null,
                            this, audioService.getClass());
                    startService(intent);
                }
                handled = true;
                break;
            }
        }

        if (!handled) {
            return super.onOptionsItemSelected(item);
        } else {
            return true;
        }
    }

    private boolean isPlayingCurrentPlaylist() {
        // True only when both exist and the service holds the same playlist as this screen; most
        // control updates and all service broadcasts handled here are gated on it.
        return (audioService != null && playlist != null
                && playlist.isSamePlaylist(audioService.getPlaylist()));
    }

    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position) {
        if (playlist == null || !playlist.isValidIndex(position)) {
            return;
        }

        // Title
        AudioItem audioItem = playlist.getItem(position);
        if (audioItem != null) {
            menu.setHeaderTitle(audioItem.title);
            menu.add(6, position, 0,
                    R.string.audio_context_menu_track_info);
        } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }

        // Ringtone
        if (ringtoneAllowed && hasTelephony()) {
            menu.add(1, position, 0,
                    R.string.audio_context_menu_ringtone);
        }
        // Notifications Sound
        if (notificationAllowed) {
            menu.add(2, position, 0,
                    R.string.audio_context_menu_notification_sound);
        }
        // Alarm Sound
        if (alarmAllowed) {
            menu.add(3, position, 0,
                    R.string.audio_context_menu_alarm_sound);
        }
        // Share
        if (shareAllowed) {
            menu.add(4, position, 0,
                    R.string.audio_context_menu_share);
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int selectedTrack = item.getItemId();
        if (selectedTrack == -1) {
            return super.onContextItemSelected(item);
        }
        AudioItem audioItem;

        switch (item.getGroupId()) {
            case 6: {
                // Track info
                if (playlist != null) {
                    audioItem = playlist.getItem(selectedTrack);
                    if (audioItem != null) {
                        gettingTrackInfoItem = audioItem;
                        // Opens the progress dialog; onPrepareDialog for id 3 then starts the
                        // fetch for gettingTrackInfoItem.
                        showDialog(3);
                    }
                }
                break;
            }
            case 1: {
                if (ringtoneAllowed) {
                    // Write settings access is checked before storage: without it the user is sent
                    // to the system screen, and onActivityResult continues with the storage check.
                    if (canWriteSettings()) {
                        ensureStoragePermission(1, selectedTrack);
                    } else {
                        ensureWriteSettingsPermission(1, selectedTrack);
                    }
                }
                break;
            }
            case 2: {
                if (notificationAllowed) {
                    if (canWriteSettings()) {
                        ensureStoragePermission(2, selectedTrack);
                    } else {
                        ensureWriteSettingsPermission(2, selectedTrack);
                    }
                }
                break;
            }
            case 3: {
                if (alarmAllowed) {
                    if (canWriteSettings()) {
                        ensureStoragePermission(3, selectedTrack);
                    } else {
                        ensureWriteSettingsPermission(3, selectedTrack);
                    }
                }
                break;
            }
            case 4: {
                if (shareAllowed) {
                    Intent intent = null;

                    if (playlist != null) {
                        AudioItem sharedItem = playlist.getItem(selectedTrack);
                        if (sharedItem != null) {
                            String nowPlayingText = buildNowPlayingText(sharedItem);

                            if (nowPlayingText.length() == 0) {
                                nowPlayingText = getString(R.string.listening_to,
                                        AppInfo.getAppName(this, appNameResId));
                            }

                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                    Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist,
                                Toast.LENGTH_LONG).show();
                    }
                    if (intent != null) {
                        startActivity(intent);
                    }
                }
                break;
            }
            case 11: {
                // Download the track and play it when ready
                if (playlist != null) {
                    audioItem = playlist.getItem(selectedTrack);
                    if (audioItem != null
                            && audioItem.isRemote()
                            && !audioItem.type.isLiveStream()) {
                        // A fresh request code gives this PendingIntent its own identity, so it
                        // does not match an earlier one built from an equal intent and lose these
                        // extras.
                        int requestCode = IdGenerator.next();
                        Playlist autoDownloadPlaylist = playlist;
                        String itemTitle = audioItem.title;

                        Intent intent = new Intent("com.mivorio.dev661033.app997082.audio.action.PLAY", null,
                                this, AudioService.class);
                        intent.putExtra("com.mivorio.dev661033.app997082.extra.TRACK_INDEX", selectedTrack);
                        intent.putExtra("com.mivorio.dev661033.app997082.extra.PLAYER_TYPE", 0);
                        // Tag audio service with playlist Id
                        if (autoDownloadPlaylist != null) {
                            intent.putExtra("com.mivorio.dev661033.app997082.extra.PLAYLIST_ID",
                                    autoDownloadPlaylist.id);
                        }

                        intent.putExtra("com.mivorio.dev661033.app997082.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio554103_PlaylistManager.getActionPrefix());

                        // Tag with title if available
                        if (itemTitle != null && !itemTitle.isEmpty()) {
                            intent.putExtra("com.mivorio.dev661033.app997082.extra.TITLE", itemTitle);
                        }

                        // Let the service reload its copy of the playlist
                        Intent playlistLoadIntent = Audio554103_PlaylistManager.createLoadIntent(this,
                                "Audio554103_playlist.json");
                        intent.putExtra("com.mivorio.dev661033.app997082.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, IdGenerator.next(),
                                        playlistLoadIntent, 0));

                        PendingIntent pendingAction = PendingIntent.getService(this,
                                requestCode, intent, 0);
                        if (pendingAction != null) {
                            if (audioCacheService != null) {
                                audioCacheService.startDownload(audioItem.uri, false, true,
                                        pendingAction);
                            } else {
                                // Cache and play item directly
                                Intent mediaServiceIntent = new Intent("com.mivorio.dev661033.app997082.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                mediaServiceIntent.putExtra("com.mivorio.dev661033.app997082.extra.FROM_URI", audioItem.uri);
                                mediaServiceIntent.putExtra("com.mivorio.dev661033.app997082.extra.AUTOPLAY",
                                        true);
                                mediaServiceIntent.putExtra("com.mivorio.dev661033.app997082.extra.AUTOPLAY_INTENT",
                                        pendingAction);
                                startService(mediaServiceIntent);
                            }

                            buildEventName();
                            getString(R.string.Audio554103_activity_title);
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            }
            case 12: {
                // Download the track
                if (playlist != null) {
                    audioItem = playlist.getItem(selectedTrack);
                    if (audioItem != null
                            && audioItem.isRemote()
                            && !audioItem.type.isLiveStream()) {
                        if (audioCacheService == null) {
                            Intent intent = new Intent("com.mivorio.dev661033.app997082.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev661033.app997082.extra.FROM_URI", audioItem.uri);
                            intent.putExtra("com.mivorio.dev661033.app997082.extra.AUTOPLAY",
                                    false);
                            startService(intent);
                        } else {
                            audioCacheService.download(audioItem.uri);
                        }
                    }
                }
                break;
            }
            case 13: {
                // Cancelling a download needs the bound cache service; without it nothing happens.
                if (playlist != null && audioCacheService != null) {
                    audioItem = playlist.getItem(selectedTrack);
                    if (audioItem != null) {
                        audioCacheService.cancelDownload(audioItem.uri);
                    }
                }
                break;
            }
            case 14: {
                // Groups 14 and 15 both start the selected track through playTrackAt.
                playTrackAt(selectedTrack);
                buildEventName();
                getString(R.string.Audio554103_activity_title);
                break;
            }
            case 15: {
                playTrackAt(selectedTrack);
                buildEventName();
                getString(R.string.Audio554103_activity_title);
                break;
            }
            case 16: {
                // Pause
                if (audioService != null && playlist != null) {
                    boolean currentPlaylistIsBeingPlayed =
                            playlist.isSamePlaylist(audioService.getPlaylist()) &&
                                    playlist.isCurrentIndex(selectedTrack);
                    if (currentPlaylistIsBeingPlayed) {
                        audioService.resumePosition = 0;
                        audioService.setAutoResume(false);
                        Intent intent = new Intent(audioService.getPauseAction(),
                                null, this, audioService.getClass());
                        startService(intent);
                    }
                }
                break;
            }
            case 17: {
                // Stop
                if (audioService != null && playlist != null) {
                    boolean currentPlaylistIsBeingPlayed =
                            playlist.isSamePlaylist(audioService.getPlaylist()) &&
                                    playlist.isCurrentIndex(selectedTrack);
                    if (currentPlaylistIsBeingPlayed) {
                        audioService.resumePosition = 0;
                        audioService.setAutoResume(false);
                        Intent intent = new Intent(audioService.getStopAction(),
                                null, this, audioService.getClass());
                        startService(intent);
                    }
                }
                break;
            }
            case 18: {
                // Restart from the beginning
                if (audioService != null && playlist != null) {
                    // Current track in playlist being played?
                    boolean currentPlaylistIsBeingPlayed =
                            playlist.isSamePlaylist(audioService.getPlaylist()) &&
                                    playlist.isCurrentIndex(selectedTrack);
                    boolean cacheChanged = false;
                    if (currentPlaylistIsBeingPlayed) {
                        audioService.resumePosition = 0;
                        audioService.setAutoResume(false);
                        audioService.seekTo(0);
                        // Update cache state
                        if (audioCacheService != null) {
                            audioCacheService.setItemProgress(
                                    playlist.getUri(selectedTrack), 0);
                            cacheChanged = true;
                        }
                    } else {
                        // Update cache state
                        if (audioCacheService != null) {
                            audioCacheService.setItemProgress(
                                    playlist.getUri(selectedTrack), 0);
                            cacheChanged = true;
                        }
                    }
                    // Refresh all
                    if (cacheChanged) {
                        RecyclerView.Adapter adapter = trackList.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            }
            case 19: {
                // Delete the cached file
                if (playlist != null) {
                    audioItem = playlist.getItem(selectedTrack);
                    if (audioItem != null) {
                        if (audioCacheService == null) {
                            Intent intent = new Intent("com.mivorio.dev661033.app997082.AudioCache.action.DELETE",
                                    null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev661033.app997082.extra.FROM_URI", audioItem.uri);
                            startService(intent);
                        } else {
                            audioCacheService.deleteCacheFile(audioItem.uri);
                        }
                    }
                }
                break;
            }
            default: {
                return super.onContextItemSelected(item);
            }
        }

        return true;
    }

    private void ensureStoragePermission(int requestCode, int trackIndex) {
        // The request is stored first so the permission callbacks can finish it. With storage
        // write already granted, the sound is set at once and the pending pair cleared; otherwise
        // a rationale dialog, when the system asks for one, or the system prompt requests
        // WRITE_EXTERNAL_STORAGE with the sound type as request code, and
        // onRequestPermissionsResult completes it.
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
            switch (requestCode) {
                case 1:
                    setAsSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setAsSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setAsSound(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        } else {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                String message = getString(R.string.file_save_permission_request);
                showPermissionRationale(message,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // User wants to grant them so we request permissions
                                        ActivityCompat.requestPermissions(Audio554103.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingRequestCode
                                        );
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        // User doesn't want to grant them so we clear pending stuff
                                        pendingRequestCode = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                            }
                        });
            } else {
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);
            }
        }
    }

    private void showPermissionRationale(String message,
            DialogInterface.OnClickListener onClickListener,
            DialogInterface.OnCancelListener onCancelListener) {
        // OK and Cancel share one click listener, which tells them apart by the which argument;
        // dismissing with back goes to the cancel listener.
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, onClickListener)
                .setNegativeButton(android.R.string.cancel, onClickListener)
                .setOnCancelListener(onCancelListener)
                .create().show();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
            int[] grantResults) {
        // Request codes 1, 2 and 3 map to ringtone, notification and alarm, as in
        // ensureStoragePermission. The sound is set only when the first result is a grant, so an
        // empty result array sets nothing. The pending pair is cleared in every case, including
        // codes handed to the superclass.
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    private void ensureWriteSettingsPermission(int requestCode, int trackIndex) {
        // Always explains first; OK opens the system write settings screen for this package with
        // request code 50, which onActivityResult uses to continue with the storage check. Cancel
        // or dismissal drops the pending request.
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;
        String message = getString(R.string.write_settings_permission_request);
        showPermissionRationale(message,
                new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // Open the system screen for the write settings permission
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(
                                        Uri.parse("package:com.mivorio.dev661033.app997082"));
                                startActivityForResult(intent, 50);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                // User doesn't want to grant them so we clear pending stuff
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                });
    }

    private boolean canWriteSettings() {
        // Before Android M (API 23) writing system settings needs no runtime grant, so the check
        // returns true there.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ?
                Settings.System.canWrite(this) : true;
    }

    void showTrackInfo(final AudioItem item, final ShoutcastInfo shoutcastInfo) {
        // Finishes a live stream info fetch: the task state is cleared at once, then on the
        // handler's thread the progress dialog is removed, the track info fields are filled and
        // dialog 2 is shown. With real Shoutcast info the song title follows the item title after
        // a blank line and the Shoutcast section lists status, listeners, peak, maximum and
        // bitrate.
        trackInfoTask = null;
        gettingTrackInfoItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                // Build MetaData
                @Override
                public final void run() {
                    // Removing rather than dismissing makes the next track info request build a
                    // new progress dialog.
                    removeDialog(3);

                    String lineSeparator = System.getProperty("line.separator");

                    // Title
                    if (shoutcastInfo != null && shoutcastInfo != ShoutcastInfo.empty()) {
                        if (shoutcastInfo.getSongTitle().length() > 0) {
                            trackInfoTitle = item.title + lineSeparator + lineSeparator
                                    + shoutcastInfo.getSongTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }

                        // A status of 0 reads as offline, any other value as online.
                        trackInfoShoutcast = getString(shoutcastInfo.status != 0 ?
                                R.string.metadata_status_online : R.string.metadata_status_offline)
                                + lineSeparator
                                + getString(R.string.metadata_current_listeners,
                                shoutcastInfo.currentListeners, shoutcastInfo.uniqueListeners)
                                + lineSeparator
                                + getString(R.string.metadata_peak_listeners, shoutcastInfo.peakListeners)
                                + lineSeparator
                                + getString(R.string.metadata_max_listeners, shoutcastInfo.maxListeners)
                                + lineSeparator
                                + getString(R.string.metadata_bitrate, shoutcastInfo.bitrate);
                    } else {
                        // No Shoutcast
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }

                    // Artist, album and year are cleared, which hides their sections in the
                    // dialog.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";

                    // Description
                    trackInfoDescription = item.description;

                    trackInfoScrollY = 0;

                    showingTrackInfo = true;
                    // showDialog(2) leads to onPrepareDialog, which copies these fields into the
                    // dialog view.
                    showDialog(2);

                    isNewStatus(item.uri);
                }
            });
        }
    }

    private boolean isNewStatus(String html) {
        // Returns false for null and for the URL recorded in lastBadHtml, true otherwise;
        // onPrepareDialog uses it to skip refetching metadata for a stream that failed last time.
        if (html == null) {
            return false;
        }

        return !html.equals(lastBadHtml);
    }

    @Override
    protected Dialog onCreateDialog(int dialogType) {
        Dialog dialog;
        switch (dialogType) {
            case 2: {
                trackInfoView =
                        LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

                dialog = new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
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
            }
            case 3: {
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            gettingTrackInfoItem = null;
                            removeDialog(3);
                        }
                    }
                });
                break;
            }
            default: {
                dialog = super.onCreateDialog(dialogType);
                break;
            }
        }
        return dialog;
    }

    @Override
    protected void onPrepareDialog(int dialogType, Dialog dialog) {
        super.onPrepareDialog(dialogType, dialog);
        switch (dialogType) {
            case 2: {
                if (!showingTrackInfo || trackInfoView == null) {
                    return;
                }

                TextView titleTextView = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleTextView != null) {
                    // An empty title shows the track_has_no_title text instead of hiding the
                    // section.
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                        titleTextView.setText(trackInfoTitle);
                    } else {
                        titleTextView.setText(getString(R.string.track_has_no_title));
                    }
                }

                View artistHeadingView = trackInfoView.findViewById(R.id.artist_heading);
                View artistLineView = trackInfoView.findViewById(R.id.artist_line);
                TextView artistTextView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (artistHeadingView != null) {
                        artistHeadingView.setVisibility(View.VISIBLE);
                    }
                    if (artistLineView != null) {
                        artistLineView.setVisibility(View.VISIBLE);
                    }
                    if (artistTextView != null) {
                        artistTextView.setText(trackInfoArtist);
                        artistTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeadingView != null) {
                        artistHeadingView.setVisibility(View.GONE);
                    }
                    if (artistLineView != null) {
                        artistLineView.setVisibility(View.GONE);
                    }
                    if (artistTextView != null) {
                        artistTextView.setVisibility(View.GONE);
                    }
                }

                View albumHeadingView = trackInfoView.findViewById(R.id.album_heading);
                View albumLineView = trackInfoView.findViewById(R.id.album_line);
                TextView albumTextView = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (albumHeadingView != null) {
                        albumHeadingView.setVisibility(View.VISIBLE);
                    }
                    if (albumLineView != null) {
                        albumLineView.setVisibility(View.VISIBLE);
                    }
                    if (albumTextView != null) {
                        albumTextView.setText(trackInfoAlbum);
                        albumTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeadingView != null) {
                        albumHeadingView.setVisibility(View.GONE);
                    }
                    if (albumLineView != null) {
                        albumLineView.setVisibility(View.GONE);
                    }
                    if (albumTextView != null) {
                        albumTextView.setVisibility(View.GONE);
                    }
                }

                View yearHeadingView = trackInfoView.findViewById(R.id.year_heading);
                View yearLineView = trackInfoView.findViewById(R.id.year_line);
                TextView yearTextView = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (yearHeadingView != null) {
                        yearHeadingView.setVisibility(View.VISIBLE);
                    }
                    if (yearLineView != null) {
                        yearLineView.setVisibility(View.VISIBLE);
                    }
                    if (yearTextView != null) {
                        yearTextView.setText(trackInfoYear);
                        yearTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeadingView != null) {
                        yearHeadingView.setVisibility(View.GONE);
                    }
                    if (yearLineView != null) {
                        yearLineView.setVisibility(View.GONE);
                    }
                    if (yearTextView != null) {
                        yearTextView.setVisibility(View.GONE);
                    }
                }

                View shoutcastHeadingView = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLineView = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastTextView = (TextView) trackInfoView
                        .findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeadingView != null) {
                        shoutcastHeadingView.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLineView != null) {
                        shoutcastLineView.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastTextView != null) {
                        shoutcastTextView.setText(trackInfoShoutcast);
                        shoutcastTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeadingView != null) {
                        shoutcastHeadingView.setVisibility(View.GONE);
                    }
                    if (shoutcastLineView != null) {
                        shoutcastLineView.setVisibility(View.GONE);
                    }
                    if (shoutcastTextView != null) {
                        shoutcastTextView.setVisibility(View.GONE);
                    }
                }

                View descriptionHeadingView = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLineView = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionTextView = (TextView) trackInfoView
                        .findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (descriptionHeadingView != null) {
                        descriptionHeadingView.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLineView != null) {
                        descriptionLineView.setVisibility(View.VISIBLE);
                    }
                    if (descriptionTextView != null) {
                        descriptionTextView.setText(trackInfoDescription);
                        descriptionTextView.setVisibility(View.VISIBLE);
                        // The scroll is posted so it runs after the new description has been laid
                        // out; scrolling earlier could be limited by the old content height.
                        final ScrollView scrollView = (ScrollView) trackInfoView
                                .findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                @Override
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
                    if (descriptionLineView != null) {
                        descriptionLineView.setVisibility(View.GONE);
                    }
                    if (descriptionTextView != null) {
                        descriptionTextView.setVisibility(View.GONE);
                    }
                }

                break;
            }
            case 3: {
                // Live streams get Shoutcast metadata unless their URL failed last time, in which
                // case empty info is shown at once. Other tracks read tags from an asset
                // descriptor or from the file URI. Each path ends in showTrackInfo or the
                // TrackInfoCallback, both of which remove dialog 3 and show dialog 2.
                final AudioItem item = gettingTrackInfoItem;
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        if (isNewStatus(item.uri)) {
                            gettingTrackInfoItem = item;
                            MetadataTask metadataTask = new MetadataTask(new MetadataTask
                                    .LoadCallback() {
                                @Override
                                public void onError(String url, int code) {
                                    // Remember metadata that could not be parsed so it is not fetched again
                                    if (code == -3 || code == -1) {
                                        lastBadHtml = url;
                                    }
                                }

                                @Override
                                public void onLoaded(ShoutcastInfo shoutcastInfo) {
                                    showTrackInfo(item, shoutcastInfo);
                                }
                            });
                            // Stored so cancelling the progress dialog can cancel this task.
                            trackInfoTask =
                                    metadataTask;
                            metadataTask.execute(new String[]{item.uri});
                        } else {
                            showTrackInfo(item, ShoutcastInfo.empty());
                        }
                    } else {
                        gettingTrackInfoItem = item;
                        TrackInfoCallback processor = new
                                TrackInfoCallback() {
                            @Override
                            public void onTrackInfo(final TrackInfo trackInfo) {
                                // Runs when the tag reader finishes; the work is posted to the
                                // handler so dialog and field changes happen on its thread. A null
                                // trackInfo leaves the item's own title and empty artist, album
                                // and year.
                                trackInfoTask = null;
                                gettingTrackInfoItem = null;
                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public final void run() {
                                            removeDialog(3);

                                            // Title
                                            String title = trackInfo != null ? trackInfo.title : null;
                                            if (title != null && title.length() > 0) {
                                                trackInfoTitle = title;
                                            } else {
                                                trackInfoTitle = item.title;
                                            }
                                            trackInfoArtist = trackInfo != null ? trackInfo.artist : "";
                                            trackInfoAlbum = trackInfo != null ? trackInfo.album : "";
                                            trackInfoYear = trackInfo != null ? trackInfo.year : "";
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
                            AssetInfoTask assetTask = new AssetInfoTask(processor);
                            trackInfoTask = assetTask;
                            try {
                                // Asset paths are relative to the playlist folder, or the default
                                // folder without a playlist; for example uri "a.mp3" with folder
                                // "Audio554103/playlist_32" opens "Audio554103/playlist_32/a.mp3".
                                // A null or empty folder leaves the uri unchanged.
                                String realUrl = item.uri;
                                String folder = playlist != null ? playlist.folder : "Audio554103/playlist_32";
                                if (folder != null && !"".equals(folder)) {
                                    realUrl = folder + "/" + realUrl;
                                }
                                assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(realUrl)});
                            } catch (IOException e) {
                                // If the asset cannot be opened, the progress dialog still closes
                                // into a track info view built from the item's own title and
                                // description.
                                e.printStackTrace();
                                trackInfoTask = null;
                                gettingTrackInfoItem = null;
                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public final void run() {
                                            showTrackInfo(item, ShoutcastInfo.empty());
                                        }
                                    });
                                }
                            }
                        } else {
                            FileInfoTask fileTask = new FileInfoTask(processor);
                            trackInfoTask = fileTask;
                            fileTask.execute(new String[]{item.uri});
                        }
                    }
                } else {
                    // With no item to fetch, the progress dialog is removed through a posted task
                    // rather than while it is still being prepared.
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
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Continues after the write settings screen (request 50): if access is now granted and a
        // request is pending, the storage permission step runs; if not, the pending request is
        // dropped. The superclass receives every result as well.
        switch (requestCode) {
            case 50:
                if (canWriteSettings()) {
                    if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
                        ensureStoragePermission(pendingRequestCode, pendingTrackIndex);
                    }
                } else {
                    pendingRequestCode = -1;
                    pendingTrackIndex = -1;
                }
                break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    private boolean hasTelephony() {
        // A missing TelephonyManager counts as having telephony; only PHONE_TYPE_NONE returns
        // false.
        TelephonyManager telephonyManager =
                (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return (telephonyManager == null || telephonyManager.getPhoneType() !=
                TelephonyManager.PHONE_TYPE_NONE);
    }

    private void setAsSound(int selectedTrack, int type) {
        // Can we write to storage?
        if (isStorageMounted()) {
            AudioItem audioItem = null;
            if (playlist != null) {
                if (playlist.isValidIndex(selectedTrack)) {
                    audioItem = playlist.getItem(selectedTrack);
                }
            }
            if (audioItem != null) {
                // Live streams can't be used as sounds
                if (audioItem.type.isLiveStream()) {
                    String ringtoneType = ringtoneTypeName(type);
                    Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
                            ringtoneType), Toast.LENGTH_LONG).show();
                } else if (hasTelephony() || type != RingtoneManager.TYPE_RINGTONE) {
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.mivorio.dev661033.app997082.SetRingtoneService.AUDIO_ITEM", audioItem);
                    intent.putExtra("com.mivorio.dev661033.app997082.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("com.mivorio.dev661033.app997082.SetRingtoneService.RINGTONE_TYPE", type);
                    startService(intent);
                } else {
                    Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                            Toast.LENGTH_LONG).show();
                }

            } else {
                if (playlist == null) {
                    Toast.makeText(this, R.string.error_no_playlist,
                            Toast.LENGTH_LONG).show();
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            }
        } else {
            String ringtoneType = ringtoneTypeName(type);
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage, ringtoneType),
                    Toast.LENGTH_LONG).show();
        }
    }

    private String ringtoneTypeName(int type) {
        // Maps a RingtoneManager type to its display name; any other type throws
        // IllegalArgumentException, so callers pass only the ringtone, notification and alarm
        // types.
        String ringtoneType;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                ringtoneType = getString(R.string.ringtone);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                ringtoneType = getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_ALARM:
                ringtoneType = getString(R.string.alarm_sound);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return ringtoneType;
    }

    private static boolean isStorageMounted() {
        // True only for the MEDIA_MOUNTED state; a read-only mount reports a different state and
        // counts as unavailable.
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    private String buildNowPlayingText(AudioItem item) {
        // Examples with title "T", album "A", artist "R" and year "Y": all three give "T (A, R,
        // Y)"; without the album, "T (R, Y)"; year only, "T (Y)". A shareable URL follows after a
        // space. An empty title uses the URL alone with no extras, and with neither the text is
        // empty. A non-empty result goes through the listening_to format.
        String nowPlaying = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String album = item.album;
                String artist = item.artist;
                String year = item.year;

                boolean haveAlbum = (album != null && album.length() > 0);
                boolean haveArtist = (artist != null && artist.length() > 0);
                boolean haveYear = (year != null && year.length() > 0);

                if (haveAlbum || haveArtist || haveYear) {
                    title += " (";
                }
                if (haveAlbum) {
                    title += album;
                    if (haveArtist) {
                        title += ", " + artist;
                    }
                    if (haveYear) {
                        title += ", " + year;
                    }
                } else if (haveArtist) {
                    title += artist;
                    if (haveYear) {
                        title += ", " + year;
                    }
                } else if (haveYear) {
                    title += year;
                }
                if (haveAlbum || haveArtist || haveYear) {
                    title += ")";
                }
                // Remote tracks append their URI so the shared text carries a link; the title is
                // non-empty on this branch, so the separating space is always added.
                if (item.isRemote()) {
                    if (title.length() > 0) {
                        title += " ";
                    }
                    title += item.uri;
                }
            } else {
                String fromUri = item.uri;
                if (fromUri != null && fromUri.length() > 0) {
                    title = item.uri;
                }
            }
            nowPlaying = title;
        }

        // A null title with no URI leaves nowPlaying null, so it is turned into an empty string
        // before the format step.
        if (nowPlaying == null) {
            nowPlaying = "";
        }
        nowPlaying = nowPlaying.length() > 0 ? getString(R.string.listening_to, nowPlaying) : nowPlaying;
        return nowPlaying;
    }

    @Override
    public void onClick(View v) {
        // Ignore if no view
        if (v == null) {
            return;
        }

        int viewId = v.getId();

        if (viewId == R.id.play) {
            if (audioService != null) {
                // Unlike playTrackAt, this path leaves auto resume as it is and does not bind when
                // the service is unbound.
                audioService.setPlaylist(playlist);
                audioService.resumePosition = 0;
                Intent intent = new Intent(audioService.getPlayAction(),
                        null, this, audioService.getClass());
                intent.putExtra("com.mivorio.dev661033.app997082.extra.TRACK_INDEX",
                        playlist != null ? playlist.getCurrentIndex() : 0);
                intent.putExtra("com.mivorio.dev661033.app997082.extra.PLAYER_TYPE", 0);
                startService(intent);

                buildEventName();
                getString(R.string.Audio554103_activity_title);
            }
        } else if (viewId == R.id.pause) {
            // Pause the service
            if (audioService != null) {
                Intent intent = new Intent(audioService.getPauseAction(),
                        null, this, audioService.getClass());
                startService(intent);
            }
        } else if (viewId == R.id.stop) {
            // Stop the service
            if (audioService != null) {
                Intent intent = new Intent(audioService.getStopAction(),
                        null, this, audioService.getClass());
                startService(intent);
            }
        } else if (viewId == R.id.prev) {
            // Prev track in the service if it plays this playlist
            if (isPlayingCurrentPlaylist()) {
                Intent intent = new Intent(audioService.getPreviousAction(),
                        null, this, audioService.getClass());
                startService(intent);
            } else if (playlist != null) {
                // Go to previous track in playlist
                playlist.previous();

                // Update the list
                RecyclerView.Adapter adapter = trackList.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (viewId == R.id.next) {
            // Next track in the service if it plays this playlist
            if (isPlayingCurrentPlaylist()) {
                Intent intent = new Intent(audioService.getNextAction(),
                        null, this, audioService.getClass());
                startService(intent);
            } else if (playlist != null) {
                // Go to next track in playlist
                playlist.next(Playlist.AdvanceReason.MANUAL);

                // Update the list
                RecyclerView.Adapter adapter = trackList.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (viewId == R.id.indicator_shuffle) {
            if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
                        getString(R.string.audio_shuffle_is_on));
            } else {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
                        getString(R.string.audio_shuffle_is_off));
            }
        } else if (viewId == R.id.indicator_repeat) {
            Playlist.RepeatMode repeatMode = getRepeatMode();
            switch (repeatMode) {
                case OFF:
                    // Go to one-song repeat
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                            getString(R.string.repeating_current_song));
                    break;
                case ONE_TRACK:
                    // Go to all-songs repeat
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                            getString(R.string.repeating_all_songs));
                    break;
                case ALL_TRACKS:
                    // Go to no repeat
                    setRepeatMode(Playlist.RepeatMode.OFF,
                            getString(R.string.repeat_is_off));
                    break;
            }
        }
    }

    private void startRefreshProgress() {
        // Expands the refresh item's action view if the menu exists; otherwise records the request
        // so onCreateOptionsMenu can start it.
        if (refreshItem != null) {
            MenuItemCompat.expandActionView(refreshItem);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    private void stopRefreshProgress() {
        // Collapses the action view if present and always drops a pending start request.
        if (refreshItem != null) {
            MenuItemCompat.collapseActionView(refreshItem);
        }
        startProgressWhenReady = false;
    }

    private void updateSeekBar() {
        // Looks the seek bar up again and syncs it with the service. When the service plays this
        // playlist: with no current track progress goes to 0; otherwise max becomes the duration,
        // a stale title is refreshed, position and total time are shown (0:00 for -1), and the
        // one-second loop restarts while playing. A seek listener is installed and the buttons
        // follow isPlaying. Otherwise everything shows the stopped look with the no_track title
        // and the list is redrawn.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlayingCurrentPlaylist()) {
                seekBar.setEnabled(true);
                if (!audioService.hasCurrentTrack()) {
                    seekBar.setProgress(0);
                } else {
                    seekBar.setMax(audioService.getDuration());
                    // Keep existing status text
                    if (titleView == null || statusText == null ||
                            statusText.equals(getString(R.string.no_track))) {
                        setStatusText(audioService.getNowPlayingText());
                    }
                    int pos = audioService.getPosition();
                    if (pos != -1) {
                        seekBar.setProgress(pos);
                        setCurrentTimeText(TimeFormatter.format(pos));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }

                    pos = audioService.getDuration();
                    if (pos != -1) {
                        setTotalTimeText(TimeFormatter.format(pos));
                    } else {
                        setTotalTimeText("0:00");
                    }

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        // Only user drags act: the service seeks only when it plays this playlist,
                        // while the time label follows the thumb in either case.
                        if (fromUser && audioService != null) {
                            if (isPlayingCurrentPlaylist()) {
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

                boolean playing = audioService.isPlaying();
                updatePlayPauseButtons(playing);
            } else {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);

                updatePlayPauseButtons(false);

                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setStatusText(getString(R.string.no_track));

                // Stop the blinking time display
                stopBlinking();

                RecyclerView.Adapter adapter = trackList.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    private void loadPlaylist(long maxAgeMillis) {
        // Sends LOAD with the playlist file name and the maximum age in milliseconds.
        // PlaylistManagerReceiver handles the replies: PLAYLIST_LOADED installs the list and
        // PLAYLIST_NOT_LOADED starts an expansion.
        Intent intent = new Intent("com.mivorio.dev661033.app997082.Audio554103.PlaylistManager.action.LOAD", null,
                this, Audio554103_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev661033.app997082.PlaylistManager.extra.FILENAME", "Audio554103_playlist.json");
        intent.putExtra("com.mivorio.dev661033.app997082.PlaylistManager.extra.MAX_AGE_MILLISECS",
                maxAgeMillis);
        startService(intent);
    }

    private void savePlaylist() {
        Intent intent = new Intent("com.mivorio.dev661033.app997082.Audio554103.PlaylistManager.action.SAVE", null,
                this, Audio554103_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev661033.app997082.PlaylistManager.extra.FILENAME", "Audio554103_playlist.json");
        // The playlist reaches the manager through its static current playlist, set before the
        // SAVE intent is started.
        Audio554103_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    private void updatePlayPauseButtons(boolean isPlaying) {

        // Pause shows only while playing and the service plays this playlist, play otherwise; when
        // both buttons exist, exactly one is visible after each call.
        boolean broadcastValid = isPlaying && isPlayingCurrentPlaylist();

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (broadcastValid) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (broadcastValid) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
        // SHUFFLE only switches the tint to the accent color; SEQUENTIAL and any other mode reset
        // the icon and use the secondary color.
        ImageButton indicatorShuffle = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (indicatorShuffle != null) {
            switch (mode) {
                case SEQUENTIAL:
                    indicatorShuffle.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_shuffle_black_24dp));
                    indicatorShuffle.setColorFilter(secondaryColor,
                            PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    indicatorShuffle.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    indicatorShuffle.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_shuffle_black_24dp));
                    indicatorShuffle.setColorFilter(secondaryColor,
                            PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        // ONE_TRACK switches to the repeat-one icon; ONE_TRACK and ALL_TRACKS end with the accent
        // tint, OFF and any other mode with the secondary tint.
        ImageView indicatorRepeat = (ImageView) findViewById(R.id.indicator_repeat);
        if (indicatorRepeat != null) {
            switch (mode) {
                case OFF:
                    indicatorRepeat.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_repeat_black_24dp));
                    indicatorRepeat.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    indicatorRepeat.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_repeat_one_black_24dp));
                    indicatorRepeat.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    indicatorRepeat.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_repeat_black_24dp));
                    indicatorRepeat.setColorFilter(
                            ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                    indicatorRepeat.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    indicatorRepeat.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_repeat_black_24dp));
                    indicatorRepeat.setColorFilter(secondaryColor,
                            PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    private void showToast(String toastMessage) {
        // Null or empty messages are ignored; otherwise the shared toast gets the new text and is
        // shown again.
        if (toastMessage != null && toastMessage.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(toastMessage);
                toast.show();
            }
        }
    }

    private void setTotalTimeText(String timeText) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(timeText);
        }
    }

    private void setCurrentTimeText(String timeText) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(timeText);
        }
    }

    private void setStatusText(String title) {
        // The text is stored even when no title view is found, so it can still be saved and
        // compared later.
        statusText = title;
        if (titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(title);
        }
    }

    private void stopBlinking() {
        // Also forces the time label visible, since the blinker can stop in its hidden phase. Does
        // nothing until currentTimeView has been looked up.
        if (titleBlinker != null && currentTimeView != null) {
            titleBlinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    private boolean cachedFileExists(String fileName) {
        // True only with a bound cache service and a non-empty file name whose path from the cache
        // service exists on disk.
        return audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(audioCacheService.getItemPath(fileName)).exists();
    }

    // Hands the given playlist to the audio service, keeping the service's current track
    private void replacePlaylist(Playlist newPlaylist) {
        // If the service playlist is not isEqualTo the screen's playlist, the new one must be the
        // same playlist or the method returns with nothing changed. The service's index is then
        // kept if it still holds the item the service plays, otherwise that item is searched in
        // the new list, first as an item and then by URI. Example: index 4 holds a different item
        // than getCurrentItem; if that item sits at 2 in the new list, index 2 becomes current.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                if (!servicePlaylist.isEqualTo(playlist)) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    int track = servicePlaylist.getCurrentIndex();
                    if (track == -1 || !AudioItem.same(servicePlaylist.getItem(track),
                            audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            track = newPlaylist.indexOf(currentItem);
                            if (track == -1) {
                                track = newPlaylist.indexOf(currentItem.uri);
                            }
                        } else {
                            track = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(track)) {
                        newPlaylist.setCurrentIndex(track);
                    }
                }
                // The new playlist takes over the service's playback state whenever the service
                // already had a playlist, even when the index search above found nothing.
                newPlaylist.playerState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.resumePosition = 0;
        }
    }

    @Override
    protected final String getActivityType() {
        return "Audio";
    }

    @Override
    protected void onUserLeaveHint() {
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

    public class PlaylistManagerReceiver extends BroadcastReceiver {
        /**
         * Applies playlist manager results, delivered on the main thread by the local broadcast
         * manager. A loaded or expanded playlist from the manager's static slot replaces the
         * screen playlist, keeps the current shuffle and repeat modes, goes to the service and is
         * redrawn; a loaded one is also saved again. NOT_LOADED starts an expansion, and an
         * ERROR_EXPANDING status stops the refresh progress.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // willPlay, computed first, compares the service playlist with the screen playlist
            // from before the swap below; a service without a playlist also counts.
            if ("com.mivorio.dev661033.app997082.Audio554103.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Replace the service playlist if the service has none or the same one
                boolean willPlay = (audioService != null && ((audioService.getPlaylist() == null) ||
                        audioService.getPlaylist().isSamePlaylist(playlist)));

                // Modes are read before the swap, so the new playlist inherits the saved shuffle
                // and repeat settings rather than whatever it carried.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist expandedPlaylist = Audio554103_PlaylistManager.getCurrentPlaylist();
                if (expandedPlaylist != null) {
                    // Configure playlist
                    playlist = expandedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    replacePlaylist(playlist);

                    refreshPlaylistView();

                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    // Only the LOADED path saves again; the expansion request itself asked the
                    // manager to save after expanding.
                    savePlaylist();

                    // Replace service playlist
                    if (willPlay) {
                        audioService.setPlaylist(playlist);
                        audioService.resumePosition = 0;
                    }

                    updateSeekBar();

                    // Start title blink if paused
                    if (audioService != null && isPlayingCurrentPlaylist()
                            && audioService.getState() == AudioService.PlaybackState.Paused) {
                        if (titleBlinker != null) {
                            titleBlinker.start();
                        }
                    }
                }
            } else if ("com.mivorio.dev661033.app997082.Audio554103.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
            } else if ("com.mivorio.dev661033.app997082.Audio554103.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean willPlay = (audioService != null && ((audioService.getPlaylist() == null) ||
                        audioService.getPlaylist().isSamePlaylist(playlist)));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist expandedPlaylist = Audio554103_PlaylistManager.getCurrentPlaylist();
                if (expandedPlaylist != null) {
                    // Configure playlist
                    playlist = expandedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    replacePlaylist(playlist);

                    refreshPlaylistView();

                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    // Replace service playlist
                    if (willPlay) {
                        audioService.setPlaylist(playlist);
                        audioService.resumePosition = 0;
                    }
                }
                stopRefreshProgress();
            } else if ("com.mivorio.dev661033.app997082.Audio554103.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusText = intent.getStringExtra(
                        "com.mivorio.dev661033.app997082.PlaylistManager.extra.STATUS");
                if (statusText != null) {
                    // valueOf throws IllegalArgumentException for a status string that is not a
                    // constant name.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusText);
                    switch (status) {
                        case ERROR_EXPANDING:
                            stopRefreshProgress();
                            break;
                        case ERROR_LOADING:
                        case ERROR_SAVING:
                        default:
                            break;
                    }
                }
            }
        }
    }

    public class AudioServiceReceiver extends BroadcastReceiver {
        /**
         * Reflects service broadcasts in the controls: state changes switch buttons, blink and
         * seek bar; position broadcasts move the seek bar; text broadcasts set the title; errors
         * replace it. Every broadcast is ignored while the service plays another playlist or is
         * not connected.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Only handle broadcasts while the service plays this playlist
            if (!isPlayingCurrentPlaylist()) {
                return;
            }

            if ("com.mivorio.dev661033.app997082.broadcast.STATE_CHANGED".equals(action)) {
                String playerStateString = intent.getStringExtra("com.mivorio.dev661033.app997082.extra.STATE");
                intent.getIntExtra("com.mivorio.dev661033.app997082.extra.PLAYER_TYPE", 0);
                // A missing STATE extra makes valueOf throw NullPointerException, and an unknown
                // name IllegalArgumentException.
                AudioService.PlaybackState playerState =
                        AudioService.PlaybackState.valueOf(playerStateString);
                switch (playerState) {
                    // Preparing is shown like playing: pause visible, blink stopped, progress and
                    // time reset to 0:00.
                    case Preparing: {
                        // Show current title
                        if (audioService != null) {
                            setStatusText(audioService.getNowPlayingText());
                        }

                        updatePlayPauseButtons(true);

                        stopBlinking();

                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    }
                    case Stopped: {
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);

                        stopBlinking();

                        // On stop the title is blanked unless it already is the no_track text.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setStatusText("");
                        }
                        break;
                    }
                    case Playing: {
                        // Update seekbar
                        updateSeekBar();

                        updatePlayPauseButtons(true);

                        stopBlinking();
                        break;
                    }
                    case Paused: {
                        // Paused blinks the time label until a later Preparing, Playing or Stopped
                        // state stops it.
                        updatePlayPauseButtons(false);

                        // Blink the time display
                        if (titleBlinker != null) {
                            titleBlinker.start();
                        }
                        break;
                    }
                }
                // Refresh all
                RecyclerView.Adapter adapter = trackList.getAdapter();
                // Every state change redraws the whole list.
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev661033.app997082.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.mivorio.dev661033.app997082.extra.SEEK_POSITION", 0);

                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                }
            } else if ("com.mivorio.dev661033.app997082.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String title = intent.getStringExtra(
                        "com.mivorio.dev661033.app997082.extra.NOW_PLAYING_TEXT");
                // Empty text becomes no_track; non-empty text is blanked while the service is
                // stopped, unless the title already is no_track.
                if (title == null || title.length() == 0) {
                    title = getString(R.string.no_track);
                } else {
                    // Clear the text while the service is stopped
                    if (audioService != null
                            && audioService.getState() == AudioService.PlaybackState.Stopped) {
                        if (statusText != null &&
                                !statusText.equals(getString(R.string.no_track))) {
                            title = "";
                        }
                    }
                }

                setStatusText(title);
            } else if ("com.mivorio.dev661033.app997082.broadcast.ERROR".equals(action)) {
                // Display error in title bar
                String errorMessage = intent.getStringExtra(
                        "com.mivorio.dev661033.app997082.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setStatusText(errorMessage);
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
     * Background pass that brings cache entries in line with the files on disk and with the
     * player, then redraws the list on completion if anything changed. It reaches the playlist and
     * both services through its activity field.
     */
    final class CacheSyncTask extends AsyncTask {

        Audio554103 activity;

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            // The redraw happens only when the task was not cancelled and doInBackground returned
            // true.
            Boolean refresh = (Boolean) result;
            if (!isCancelled() && refresh && activity.trackList != null) {
                // Refresh all
                RecyclerView.Adapter adapter = activity.trackList.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        // Brings the cache states of the playlist items in line with the files and the player
        @Override
        protected final Object doInBackground(Object[] params) {
            Playlist playlist = activity.playlist;
            boolean mustRefresh = false;

            // Nothing is checked without a playlist and a bound cache service, and the result is
            // then false.
            if (playlist != null && activity.audioCacheService != null) {
                boolean enabled = CacheSettings.isCacheEnabled();
                boolean batchDownload = CacheSettings.isAutoDownloadEnabled();
                // With the service known, each entry is checked against the disk, queued entries
                // may start downloading, stale PLAYING or STREAMING marks become STOPPED, and the
                // current item mirrors the player. Without the service only the disk check runs.
                if (activity.audioService != null) {
                    boolean playlistIsPlaying = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    // When the service plays another playlist, the item to match is
                    // AudioItem.empty().
                    AudioItem currentItem = playlistIsPlaying
                            ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int trackCount = activity.playlist.size();
                    for (int i = 0; i < trackCount && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item == null) {
                            continue;
                        }
                        String url = item.uri;
                        boolean isCurrentItem = item.matches(currentItem);

                        if (activity.audioCacheService.containsItem(url)) {
                            CacheItem cacheItem = activity.audioCacheService.getCacheItem(url);
                            // Example: an entry flagged cached whose file is gone, or any cached
                            // entry while caching is disabled, loses its flag; a DOWNLOADED entry
                            // without the flag gains it when caching is enabled and its file
                            // exists, otherwise it drops to NONE.
                            if (cacheItem.cached) {
                                // Local file does not exist
                                if (!(enabled && activity.cachedFileExists(cacheItem.fileName))) {
                                    activity.audioCacheService.setItemFlag(url, false);
                                    mustRefresh = true;
                                }
                            } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                if (enabled && activity.cachedFileExists(cacheItem.fileName)) {
                                    // Mark as available locally
                                    activity.audioCacheService.setItemFlag(url, true);
                                } else {
                                    // Mark as neither downloaded nor working
                                    activity.audioCacheService.setItemStatus(url,
                                            CacheItem.CacheState.NONE);
                                }
                                mustRefresh = true;
                            }
                            // cacheState is read from the cacheItem fetched before the updates
                            // above.
                            CacheItem.CacheState cacheState = cacheItem.state;
                            // Queued entries are downloaded only with auto download enabled and
                            // only for remote, non-live tracks.
                            if (batchDownload && cacheState == CacheItem.CacheState.QUEUED) {
                                // Start download as necessary
                                if (item.isRemote() && !item.type.isLiveStream()) {
                                    activity.audioCacheService.download(item.uri);
                                }
                            } else if ((cacheState == CacheItem.CacheState.PLAYING
                                    || cacheState == CacheItem.CacheState.STREAMING)
                                    && (!playlistIsPlaying || !isCurrentItem)) {
                                activity.audioCacheService.setItemStatus(url,
                                        CacheItem.CacheState.STOPPED);
                                mustRefresh = true;
                            }
                        }

                        // Mirror the player state on the current item
                        if (playlistIsPlaying && isCurrentItem) {
                            // Playing maps to STREAMING or PLAYING by isStreaming, paused to
                            // PAUSED; any other player state skips the item without asking for a
                            // refresh.
                            if (activity.audioService.isPlaying()) {
                                if (activity.audioService.isStreaming()) {
                                    activity.audioCacheService.setItemStatus(url,
                                            CacheItem.CacheState.STREAMING);
                                } else {
                                    activity.audioCacheService.setItemStatus(url,
                                            CacheItem.CacheState.PLAYING);
                                }
                            } else {
                                if (!activity.audioService.isPaused()) {
                                    continue;
                                }
                                activity.audioCacheService.setItemStatus(url,
                                        CacheItem.CacheState.PAUSED);
                            }
                            mustRefresh = true;
                        }
                    }
                } else {
                    // Without the service only the cached flag and the DOWNLOADED state are
                    // reconciled with the disk, by the same rules as above.
                    int trackCount = activity.playlist.size();
                    for (int i = 0; i < trackCount && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item == null) {
                            continue;
                        }
                        String url = item.uri;

                        if (activity.audioCacheService.containsItem(url)) {
                            CacheItem cacheItem = activity.audioCacheService.getCacheItem(url);
                            if (cacheItem.cached) {
                                if (enabled && activity.cachedFileExists(cacheItem.fileName)) {
                                    continue;
                                }
                                activity.audioCacheService.setItemFlag(url, false);
                            } else {
                                if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                    continue;
                                }
                                if (enabled && activity.cachedFileExists(cacheItem.fileName)) {
                                    activity.audioCacheService.setItemFlag(url, true);
                                } else {
                                    activity.audioCacheService.setItemStatus(url,
                                            CacheItem.CacheState.NONE);
                                }
                            }
                            mustRefresh = true;
                        }
                    }
                }
            }

            return mustRefresh;
        }
    }
}
