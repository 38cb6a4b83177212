/*
 * Runs an audio playlist screen that lists tracks in a RecyclerView and forwards play, pause,
 * seek, next, previous, shuffle and repeat requests to a bound AudioService through start-service
 * intents. The playlist is either built directly from resource arrays or, when expandable,
 * requested from a playlist-manager service; that service answers with local broadcasts and hands
 * back its shared current playlist. onStart binds the player service and registers the local
 * receivers, and onStop saves, unbinds and unregisters them. The playlist field, the service's
 * playlist and the list adapter are kept in step, and the field may be swapped for the service's
 * copy when both describe the same playlist. Context-menu actions cover caching, downloads, a
 * track-info dialog, sharing, and setting a track as ringtone, notification or alarm sound after a
 * chain of permission checks.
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

public class Audio554112 extends MivorioActivity implements
        View.OnClickListener,
        PlaylistAdapter.ContextMenuListener,
        PlaylistAdapter.ItemClickListener
{
    private static boolean firstLaunch = true;
    /**
     * Static, so one ad configuration is shared by every instance of this screen; isAdEnabled
     * queries it with the placement name "none".
     */
    private static MivorioActivity.AdConfig adHelper = new MivorioActivity.AdConfig();

    @Override
    protected final String getActivityType() {
        // Returned to the base activity as this screen's type label; getEventName builds its own
        // "audio_event" string from the same word.
        return "Audio";
    }

    // Menu constants
    private static final int MENU_GROUP_RINGTONE = 1;
    /**
     * Group ids tag each context-menu entry with an action, while the entry's item id carries the
     * playlist index, so onContextItemSelected switches on getGroupId and reads the track position
     * from getItemId.
     */
    private static final int MENU_GROUP_NOTIFICATION_SOUND = 2;
    private static final int MENU_GROUP_ALARM_SOUND = 3;
    private static final int MENU_GROUP_SHARE = 4;
    private static final int MENU_GROUP_DOWNLOAD_PLAY = 11;
    private static final int MENU_GROUP_DOWNLOAD = 12;
    private static final int MENU_GROUP_CANCEL_DOWNLOAD = 13;
    private static final int MENU_GROUP_PLAY = 14;
    private static final int MENU_GROUP_QUEUE = 15;
    private static final int MENU_GROUP_PAUSE = 16;
    private static final int MENU_GROUP_STOP = 17;
    private static final int MENU_GROUP_PLAY_FROM_BEGINNING = 18;
    private static final int MENU_GROUP_DELETE = 19;
    private static final int MENU_GROUP_TRACK_INFO = 6;
    /**
     * Dialog ids passed to showDialog and removeDialog and resolved in onCreateDialog and
     * onPrepareDialog; they live in a separate id space from the menu groups, so sharing the value
     * 2 with a menu group does not clash.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_GETTING_TRACK_INFO = 3;

    // Option fields
    int appNameResId = -1;

    /**
     * Toolbar background colour pushed in by onToolbarColorsChanged and applied to the
     * music-controls bar; it keeps its default until a colour other than -1 arrives.
     */
    private int layoutBackgroundColor;

    /**
     * Starting values only; applyThemeColors replaces the active colour when a toolbar theme or
     * explicit colour is present, and derives the inactive colour from it on every call.
     */
    private int activeColor = -536870913;
    private int inactiveColor = -536870913;
    /**
     * These flags gate which context-menu entries onCreateItemContextMenu adds and which actions
     * onContextItemSelected will honour; nothing in this class changes them, so with these values
     * only track info (for a resolvable item) and share are ever offered.
     */
    private boolean ringtoneEnabled = false;
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;
    private boolean shareEnabled = true;

    /**
     * Decides in onCreateOptionsMenu whether the toolbar share action is kept and pinned to the
     * bar or removed from the menu.
     */
    private boolean shareMenuEnabled = true;

    /**
     * The playlist item whose details are being fetched for the track-info dialog; it is non-null
     * only while a lookup is pending, and is saved under "GettingTrackInfo" so a restart can
     * resume the lookup.
     */
    AudioItem pendingItem;

    // Playlist fields
    private boolean playlistExpandable;

    // Service fields
    private AudioService audioService;
    /**
     * Refreshed from PodcastPreferences on every onStart; the intents built in this class put a
     * literal 0 in their PLAYER_TYPE extra rather than this value.
     */
    private PlayerType playerType = PlayerType.STREAM;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    /**
     * Mirrors the last text handed to setTrackTitle, even when the title view was not found, so
     * later checks can compare it with the no_track string and a restart can restore it.
     */
    private String statusText;
    /**
     * serviceBound becomes true in onServiceConnected; serviceBinding is set just before each
     * bindService call and stays true until onStop clears both, so onStart never issues a second
     * bind while one is pending or active.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    /**
     * Flag for the cache-service connection; cacheConnection's callbacks are the only code here
     * that change it.
     */
    private boolean cacheServiceBound;

    // Cache cleanup fields
    private CacheUpdateTask cacheTask;

    // Controls fields
    private View trackInfoView;

    private ImageButton playButton;
    private ImageButton pauseButton;

    // Device state
    private int displayRotation = -1;

    // Playlist fields
    private Playlist playlist;
    /**
     * Cleared when the cache service disconnects; no other method in this class assigns it.
     */
    private PlaylistLoadTask playlistLoadTask;
    /**
     * autoPlayIndex holds the track position requested by the launching intent's "AutoPlayTrack"
     * extra, -1 meaning none; pendingAutoPlay asks for track 0 instead. Each request is consumed
     * once, by whichever of onServiceConnected or refreshPlaylistView sees both a playlist and a
     * service first.
     */
    private boolean pendingAutoPlay;
    private int autoPlayIndex = -1;

    // List fields
    protected LinearLayoutManager layoutManager;
    /**
     * The playlist list; most methods reach the PlaylistAdapter through recyclerView.getAdapter()
     * instead of keeping their own reference.
     */
    protected RecyclerView recyclerView;

    /**
     * Captured in onCreateOptionsMenu only when the refresh action is kept; it is null before the
     * menu exists or when refresh was removed, which is why startRefreshSpinner may have to defer.
     */
    private MenuItem refreshMenuItem;
    /**
     * Records a spinner request that arrived before the menu existed, so onCreateOptionsMenu can
     * start the spinner once refreshMenuItem is available; needRefreshAction decides whether the
     * refresh action is kept at all.
     */
    private boolean startProgressWhenReady;
    private boolean needRefreshAction;

    // Ringtone fields
    private int pendingSetType = -1;
    /**
     * pendingSetType is 1 for ringtone, 2 for notification sound and 3 for alarm sound, and
     * pendingItemId is the playlist index; both are -1 when nothing is waiting. They carry the
     * request across the write-settings and storage-permission round trips.
     */
    private int pendingItemId = -1;

    /**
     * Set when cacheConnection connects; every use in this class checks it for null and falls back
     * to sending intents to AudioCacheService instead.
     */
    private AudioCacheService audioCacheService;

    // Broadcast receivers
    private AudioServiceReceiver audioServiceReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    /**
     * Created in onCreate before onStart registers the receivers; all three receivers listen on
     * this in-process bus only.
     */
    private LocalBroadcastManager localBroadcastManager;

    // Onscreen signal
    private boolean blinkVisible = false;

    /**
     * Created on the thread running onCreate, so runnables posted by showTrackInfo and
     * onPrepareDialog run on the UI thread even when the posting callback does not.
     */
    private final Handler handler = new Handler();

    /**
     * Set in onRetainCustomNonConfigurationInstance and cleared in onPause; no other code in this
     * class reads it.
     */
    private boolean retainingInstance;

    /**
     * Player-service connection; on connect it reconciles this screen's playlist with whatever the
     * service already holds and then applies any pending auto-play request.
     */
    private android.content.ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            ServiceBinder sb = (ServiceBinder)service;
            // The binder holds a reference whose get() may yield null, which is why later code in
            // this callback checks audioService before use.
            audioService = (AudioService) sb.serviceReference.get();
            serviceBound = true;

            // Refreshes the seek bar, times and title first, so the controls reflect the service's
            // current state before playlists are exchanged.
            updatePlaybackUi();

            // A service that is already paused on this playlist sends no new state broadcast on
            // reconnect, so the paused-state blink is restarted here directly.
            if (audioService != null && isPlayingThisPlaylist()) {
                if (audioService.getState() == AudioService.PlaybackState.Paused) {
                    if (blinkTimer != null) {
                        blinkTimer.start();
                    }
                }
            }

            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                // An empty or missing service playlist is replaced by ours; if the service already
                // holds the same playlist, this screen adopts the service's object instead, so
                // current index and player state are shared rather than copied.
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.resumePosition = 0;
                    audioService.setAutoResume(false);
                } else if (playlist.isSamePlaylist(servicePlaylist)) {
                    playlist = servicePlaylist;
                    audioService.resumePosition = 0;
                    audioService.setAutoResume(false);
                    // The adapter must see the adopted object too, or rows would keep drawing the
                    // superseded instance.
                    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(servicePlaylist);
                    }
                }

                // An explicit index from the launch intent wins over the generic pending request;
                // for example "AutoPlayTrack" = 4 plays track 4 and clears both requests.
                if (autoPlayIndex >= 0) {
                    playTrackAt(autoPlayIndex);
                    autoPlayIndex = -1;
                    pendingAutoPlay = false;
                } else if (pendingAutoPlay) {
                    playTrackAt(0);
                    pendingAutoPlay = false;
                }
            }

            // Icons are synced last, after any playlist swap above, because getShuffleMode and
            // getRepeatMode fall back to the playlist or service when no saved preference exists.
            updateShuffleIcon(getShuffleMode());
            updateRepeatIcon(getRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            // Only the flag is cleared; audioService keeps its last reference until onDestroy
            // nulls it.
            serviceBound = false;
        }
    };

    /**
     * Cache-service connection; when connected it selects the cache file to use and then merges in
     * the entries stored under this screen's own file name.
     */
    private android.content.ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName componentName, IBinder service) {
            ServiceBinder sb = (ServiceBinder)service;
            audioCacheService = (AudioCacheService)sb.serviceReference.get();
            cacheServiceBound = true;
            // Order matters: the current cache must be selected before mergeCache folds the
            // per-screen cache file into it.
            audioCacheService.setCurrentCache("audio_cache.dat");
            audioCacheService.mergeCache("Audio554112_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName componentName) {
            cacheServiceBound = false;
            // A disconnect also drops the playlist-load task reference along with the bound flag.
            playlistLoadTask = null;
        }
    };

    @Override
    protected final boolean isAdEnabled() {
        // Ads are shown only if the shared configuration enables them for the "none" placement.
        return adHelper.isEnabled(this, "none");
    }

    @Override
    public final String[] getActivityClasses() {
        // Resource-defined list of activity class names, handed to the base activity.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected final String getActivityTitle() {
        return getString(R.string.Audio554112_activity_title);
    }

    // ---------- Activity overrides ----------

    @Override
    protected final void setContentLayout() {
        // Called by the base activity to inflate this screen's layout, which must contain the
        // recycler, the music-controls stub and the ad container looked up in onCreate.
        setContentView(R.layout.audio_main);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The base class is expected to call setContentLayout, so the views looked up below
        // already exist once this returns.
        super.onCreate(savedInstanceState);

        // Must be obtained before onStart, which registers all receivers on it.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setActivityTitle(R.string.Audio554112_activity_title);

        // The controls are inflated from a ViewStub; NO_ID keeps the inflated root's own id
        // instead of replacing it with the stub's, and a failed inflate hides the stub.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(ViewStub.NO_ID);
            View view = stub.inflate();
            if (view == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // Play and pause buttons are cached in fields because setPlayPauseVisible toggles them
        // often; the remaining controls are only wired to onClick.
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

        // Set up RecyclerView
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // Fixed size tells RecyclerView that adapter changes do not alter the list's own
        // dimensions, so it can skip a full relayout on updates.
        recyclerView.setHasFixedSize(true);

        // Create a vertical linear layout manager as list
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Resolved once per instance; the share actions use it to build the fallback "listening to
        // <app name>" text.
        if (appNameResId == -1) {
            appNameResId = AppInfo.getAppNameResId(this);
        }

        // True when a track-info lookup was in flight before a restart; it forces a zero max age
        // for the playlist load below.
        boolean trackInfoLaunch = false;
        // Restores the state written by onSaveInstanceState using the same keys; absent keys yield
        // null, false or the given default.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");

            pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null) {
                trackInfoLaunch = true;
            }

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");
            // Puts the restored now-playing text back into the title view; updatePlaybackUi later
            // overwrites it only if it is null or equal to the no_track text.
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        // Read only on a fresh launch, so a rotation or other recreation does not replay the
        // auto-play request; -1 means no track was requested.
        if (intent != null && savedInstanceState == null) {
            autoPlayIndex = intent.getIntExtra("AutoPlayTrack", -1);

            intent.getBooleanExtra("fromNotification", false);
        }

        pendingAutoPlay = false;

        // While the playlist manager is already loading or expanding, no new load is started; its
        // PLAYLIST_LOADED or PLAYLIST_EXPANDED broadcast will supply the playlist.
        if (Audio554112_PlaylistManager.isLoadingOrExpanding(this)) {
            if (savedInstanceState == null) {
                // PlaylistManager is handling the playlist
                playlistExpandable = Playlist.isExpandable(
                        this,
                        R.array.Audio554112_track_types,
                        R.array.Audio554112_track_files);
                // On a restart the saved flags are kept instead; only a fresh launch recomputes
                // them.
                needRefreshAction = playlistExpandable;
            }

            // Only expansion shows the refresh spinner; a plain load does not.
            if (Audio554112_PlaylistManager.isExpanding(this)) {
                startRefreshSpinner();
            }
        } else {
            // Load the playlist directly
            playlistExpandable = Playlist.isExpandable(
                    this,
                    R.array.Audio554112_track_types,
                    R.array.Audio554112_track_files);

            // Expandable playlists are loaded through the manager with a 24-hour maximum age (24 ×
            // 60 × 60 × 1000 = 86,400,000 ms), or 0 when the track-info dialog is open or being
            // fetched.
            if (playlistExpandable) {
                needRefreshAction = true;

                long maxAge = 86400000L; // 24 hours
                if (showingTrackInfo || trackInfoLaunch) {
                    maxAge = 0;
                }

                loadPlaylistWithMaxAge(maxAge);
            } else {
                // A non-expandable playlist is built synchronously from the resource arrays; its
                // id is the class name, the same id startPlaylistExpand gives the template it
                // hands to the manager.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.folder = "Audio554112/playlist_40";
                Playlist.PlaylistBuilder itemsBuilder = builder.addTracks(
                        this,
                        R.array.Audio554112_track_files,
                        R.array.Audio554112_track_titles,
                        R.array.Audio554112_track_descriptions,
                        R.array.Audio554112_track_types);
                itemsBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
                itemsBuilder.shuffleMode = getShuffleMode();
                itemsBuilder.repeatMode = getRepeatMode();
                itemsBuilder.id = getClass().getName();
                playlist = itemsBuilder.build();

                // Installs or updates the adapter and applies any pending auto-play if the service
                // is already bound.
                refreshPlaylistView();
            }
        }


        // Volume keys control the music stream
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Load the ad banner
        LinearLayout adLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
        // The banner goes into the content ad container; reloadAds repeats this same call.
        AdHelper.loadAd(this, adLayout);

        // Get initial screen orientation
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // -1 selects the theme-derived colours for the play controls.
        applyThemeColors(-1);
    }

    /**
     * A color of -1 means "use the theme". An opaque white colour is the int -1 as ARGB, so it is
     * read as that sentinel too. The inactive colour falls back to the active one when no toolbar
     * theme is set.
     */
    private void applyThemeColors(int color) {
        if (color == -1) {
            int themeId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (themeId != 0) {
               // Without a toolbar theme, activeColor keeps its previous value, which on the first
               // call is the field's initial value.
               activeColor = ThemeUtils.getControlColor(ThemeUtils.getTextColor(this, themeId));
            }
        } else {
            activeColor = color;
        }

        // The inactive colour starts as the active one and is replaced by a theme-derived
        // secondary colour when a toolbar theme exists.
        inactiveColor = activeColor;
        int themeId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (themeId != 0) {
            inactiveColor = ThemeUtils.getSecondaryColor(ThemeUtils.getTextColor(this, themeId), activeColor);
        }

        // Play and pause icons use the active color
        ImageView playIcon = (ImageView)findViewById(R.id.play);
        if (playIcon != null) {
            playIcon.setColorFilter(activeColor, android.graphics.PorterDuff.Mode.SRC_IN);
        }

        ImageView pauseIcon = (ImageView)findViewById(R.id.pause);
        if (pauseIcon != null) {
            pauseIcon.setColorFilter(activeColor, android.graphics.PorterDuff.Mode.SRC_IN);
        }

        TextView titleView = (TextView)findViewById(R.id.track_title);
        if (titleView != null) {
            titleView.setTextColor(activeColor);
        }

        TextView timeView = (TextView)findViewById(R.id.time_current);
        if (timeView != null) {
            timeView.setTextColor(activeColor);
        }

        ImageView prevIcon = (ImageView)findViewById(R.id.prev);
        if (prevIcon != null) {
            prevIcon.setColorFilter(activeColor, android.graphics.PorterDuff.Mode.SRC_IN);
        }

        ImageView nextIcon = (ImageView)findViewById(R.id.next);
        if (nextIcon != null) {
            nextIcon.setColorFilter(activeColor, android.graphics.PorterDuff.Mode.SRC_IN);
        }

        // Shuffle and repeat start in the inactive colour; updateShuffleIcon and updateRepeatIcon
        // recolour them according to the current mode.
        ImageView shuffleIcon = (ImageView)findViewById(R.id.indicator_shuffle);
        if (shuffleIcon != null) {
            shuffleIcon.setColorFilter(inactiveColor, android.graphics.PorterDuff.Mode.SRC_IN);
        }

        ImageView repeatIcon = (ImageView)findViewById(R.id.indicator_repeat);
        if (repeatIcon != null) {
            repeatIcon.setColorFilter(inactiveColor, android.graphics.PorterDuff.Mode.SRC_IN);
        }

        TextView totalTime = (TextView)findViewById(R.id.time_total);
        if (totalTime != null) {
            totalTime.setTextColor(activeColor);
        }
    }

    @Override
    protected final void onToolbarColorsChanged(int backgroundColor, int textColor) {
        // -1 means the background is left unchanged; the text colour is always passed on to
        // applyThemeColors, where -1 again means use the theme.
        if (backgroundColor != -1) {
            layoutBackgroundColor = backgroundColor;
            LinearLayout controls = (LinearLayout)findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(layoutBackgroundColor);
            }
        }

        applyThemeColors(textColor);
    }

    private static String getEventName() {
        // Produces "audio_event".
        return "Audio".toLowerCase() + "_event";
    }

    @Override
    public void onStart() {
        super.onStart();

        // Re-read on every start so a preference change takes effect the next time the screen
        // becomes visible.
        playerType = PodcastPreferences.getPlayerType(this);

        // The guard stops onStart from binding twice when a bind is already pending or active;
        // onStop resets both flags after unbinding.
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;

            // Initialize and bind the service
            Intent i = new Intent("com.mivorio.dev661033.app997082.audio.action.START", null, Audio554112.this, AudioService.class);
            i.putExtra("com.mivorio.dev661033.app997082.extra.PLAYER_TYPE", 0);
            bindService(i, playerConnection, Context.BIND_AUTO_CREATE);
        }

        // Each receiver is registered only while its field is null; onStop unregisters and nulls
        // all three, so every start registers them exactly once.
        if (audioServiceReceiver == null) {
            // Playback broadcasts: state, now-playing text, position, track changes and errors;
            // AudioServiceReceiver drops any that arrive while the service is not playing this
            // playlist.
            IntentFilter audioServiceFilter = new IntentFilter("com.mivorio.dev661033.app997082.broadcast.STATE_CHANGED");
            audioServiceFilter.addAction("com.mivorio.dev661033.app997082.broadcast.NOW_PLAYING_TEXT_CHANGED");
            audioServiceFilter.addAction("com.mivorio.dev661033.app997082.broadcast.POSITION_CHANGED");
            audioServiceFilter.addAction("com.mivorio.dev661033.app997082.broadcast.TRACK_CHANGED");
            audioServiceFilter.addAction("com.mivorio.dev661033.app997082.broadcast.ERROR");
            audioServiceFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, audioServiceFilter);
            }
        }

        if (setRingtoneReceiver == null) {
            IntentFilter ringtoneFilter = new IntentFilter("com.mivorio.dev661033.app997082.SetRingtoneService.RINGTONE_SET");
            ringtoneFilter.addAction("com.mivorio.dev661033.app997082.SetRingtoneService.ERROR");
            ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, ringtoneFilter);
            }
        }

        if (playlistManagerReceiver == null) {
            // Playlist-manager broadcasts for load, missing playlist, save, expansion and error;
            // actions carry this screen's own prefix so other screens' managers are not heard.
            IntentFilter pmFilter = new IntentFilter("com.mivorio.dev661033.app997082.Audio554112.PlaylistManager.broadcast.PLAYLIST_LOADED");
            pmFilter.addAction("com.mivorio.dev661033.app997082.Audio554112.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            pmFilter.addAction("com.mivorio.dev661033.app997082.Audio554112.PlaylistManager.broadcast.PLAYLIST_SAVED");
            pmFilter.addAction("com.mivorio.dev661033.app997082.Audio554112.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            pmFilter.addAction("com.mivorio.dev661033.app997082.Audio554112.PlaylistManager.broadcast.ERROR");
            pmFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, pmFilter);
            }
        }

        // Refreshes the controls immediately, using the service reference left over from an
        // earlier binding if one exists.
        updatePlaybackUi();
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // Returning from the background re-syncs an expandable playlist: an EXPANDED status
        // triggers a new expansion, a SAVED status a reload with a 24-hour maximum age.
        if (playlistExpandable) {
            // Resume ads if applicable
            AdHelper.refresh();

            PlaylistStatus status = Audio554112_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                startPlaylistExpand();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylistWithMaxAge(86400000L);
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

        // The list scroll position and playback index are written on every pause, so
        // restoreListPosition can scroll back after a recreation.
        saveListPosition();

        retainingInstance = false;
    }

    @Override
    public final void reloadAds() {
        super.reloadAds();
        LinearLayout adLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
        AdHelper.loadAd(this, adLayout);
    }

    @Override
    public void onStop() {
        super.onStop();

        // Skipped while the manager is already saving or expanding, so a second save does not race
        // the one in progress.
        if (playlistExpandable && !Audio554112_PlaylistManager.isSavingOrExpanding(this)) {
            // Save current playlist
            savePlaylist();
        }

        // Any running cache reconciliation is cancelled; its onPostExecute checks isCancelled
        // before touching the list.
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // Unbinds when bound or merely binding, because bindService was already called in both
        // cases; both flags are then cleared so onStart binds again.
        if (serviceBound || serviceBinding) {
            unbindService(playerConnection);
            serviceBound = false;
            serviceBinding = false;
        }

        // Stops the paused blink and leaves the time label visible.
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

        // Dropping the cached title view and seek bar makes the next start look them up again;
        // with seekBar null the progress runnable stops reposting itself.
        trackTitleView = null;

        seekBar = null;

        // Collapses the refresh action and clears any deferred spinner request.
        stopRefreshSpinner();
    }

    @Override
    public void onDestroy() {

        // Cancels an in-flight track-info lookup so its callback does not run against a destroyed
        // activity.
        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }

        pendingItem = null;

        audioService = null;

        super.onDestroy();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Flags that the activity is being recreated for a configuration change; onPause clears
        // the flag again.
        retainingInstance = true;

        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // The pending item is saved only while a lookup is in flight; onCreate treats its presence
        // as a request to resume the track-info dialog.
        if (pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }

        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        // The dialog's scroll offset can be read only while its view exists, so otherwise the last
        // stored value in trackInfoScrollY is kept.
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
        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    private void startPlaylistExpand() {
        // Starts a manager-side expansion: a template playlist with folder, modes and id is
        // published through setCurrentPlaylist, and the resource array ids travel as extras for
        // the manager to read.
        Intent i = new Intent(
                "com.mivorio.dev661033.app997082.Audio554112.PlaylistManager.action.EXPAND",
                null,
                getApplicationContext(),
                Audio554112_PlaylistManager.class);

        // Hand the playlist settings to the playlist manager
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.folder = "Audio554112/playlist_40";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.id = getClass().getName();
        // Must be published before startService so the manager finds the template when it handles
        // the EXPAND action.
        Audio554112_PlaylistManager.setCurrentPlaylist(builder.build());

        i.putExtra(
                "com.mivorio.dev661033.app997082.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio554112_track_files);
        i.putExtra(
                "com.mivorio.dev661033.app997082.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio554112_track_titles);
        i.putExtra(
                "com.mivorio.dev661033.app997082.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio554112_track_descriptions);
        i.putExtra(
                "com.mivorio.dev661033.app997082.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio554112_track_types);
        i.putExtra("com.mivorio.dev661033.app997082.PlaylistManager.extra.FILENAME", "Audio554112_playlist.json");
        // SAVE_AFTER_EXPANDING asks the manager to write the expanded list itself, which is why
        // the PLAYLIST_EXPANDED handler does not call savePlaylist.
        i.putExtra("com.mivorio.dev661033.app997082.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(i);

        // The spinner keeps running until PLAYLIST_EXPANDED or an ERROR_EXPANDING status stops it.
        startRefreshSpinner();
    }

    private void refreshPlaylistView() {
        // Called from onCreate and from the manager receiver; it does nothing before the recycler
        // exists.
        if (recyclerView == null) {
            return;
        }

        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter == null) {
            // The first call installs the adapter with this activity as context, item-click
            // listener and context-menu listener; later calls only swap the playlist.
            recyclerView.setAdapter(new PlaylistAdapter(
                    this,
                    this,
                    this,
                    playlist,
                    R.layout.audio_list_row_audio554112));
        } else {
            PlaylistAdapter playlistAdapter = (PlaylistAdapter)adapter;
            if (playlistAdapter != null) {
                playlistAdapter.setPlaylist(playlist);
            }
        }

        // Scrolls back to the first fully visible row stored by saveListPosition.
        restoreListPosition();

        // Auto-play runs only if the service is stopped, or paused on a different playlist; for
        // example a service paused on this same playlist keeps its track and the request is simply
        // dropped.
        if (playlist != null && audioService != null) {
            if (autoPlayIndex >= 0) {
                boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
                    playTrackAt(autoPlayIndex);
                }
                autoPlayIndex = -1;
                pendingAutoPlay = false;
            } else if (pendingAutoPlay) {
                boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
                    playTrackAt(0);
                }
                pendingAutoPlay = false;
            }
        }
    }

    /**
     * Plays the track at position: it marks it current in our playlist, hands the playlist to the
     * service, and sends a play intent carrying TRACK_INDEX.
     */
    private void playTrackAt(int position) {
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }

        // The item is looked up through the adapter, so nothing is played before
        // refreshPlaylistView has installed one or when the position has no item.
        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        AudioItem itemAt = (adapter != null ? (AudioItem) adapter.getItem(position) : null);
        if (itemAt != null && audioService != null) {
            // Do not automatically play the current item on user actions.
            audioService.setPlaylist(playlist);
            audioService.resumePosition = 0;
            audioService.setAutoResume(false);

            // The action string and the target class both come from the bound service, so the
            // intent reaches that same service.
            Intent i = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            i.putExtra("com.mivorio.dev661033.app997082.extra.TRACK_INDEX", position);
            startService(i);

            // Forces the next updatePlaybackUi to fetch the new now-playing text instead of
            // keeping the old title.
            trackTitleView = null;

            // If the connection is not up yet, it binds with the same intent and
            // onServiceConnected refreshes the UI; otherwise the UI is refreshed at once.
            if (!serviceBound) {
                serviceBinding = true;
                bindService(i, playerConnection, Context.BIND_AUTO_CREATE);
            } else {
                updatePlaybackUi();
            }
        }
    }

    @Override
    public final void onItemClick(int position) {
        // Negative positions, such as a click on a row being removed, are ignored.
        if (position < 0) {
            return;
        }

        playTrackAt(position);

        getEventName();
        getString(R.string.Audio554112_activity_title);
    }

    private SharedPreferences getPrefs() {
        // A named preference file shared by any activity using this name; it holds the shuffle and
        // repeat modes, while list position uses this activity's own getPreferences file.
        return getSharedPreferences("com.mivorio.dev661033.app997082.AudioActivity", MODE_PRIVATE);
    }

    /**
     * Applies a repeat mode everywhere it lives: the service, our playlist, the icon and the
     * stored preference. commit writes synchronously so a following getRepeatMode reads the new
     * value.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String modeText) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }

        if (playlist != null) {
            playlist.repeatMode = mode;
        }

        updateRepeatIcon(mode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        // Toasts only when a message is given; the options menu passes null, the repeat button
        // passes a text.
        if (modeText != null && modeText.length() > 0) {
            showToast(modeText);
        }
    }

    private void setShuffleMode(Playlist.ShuffleMode mode, String modeText) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
            // Switching to SHUFFLE reshuffles our playlist; switching back to SEQUENTIAL only
            // changes the mode field here.
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        Playlist servicePlaylist = (audioService != null ? audioService.getPlaylist() : null);
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                // The service's playlist is reshuffled only when its order differs from ours, so a
                // service already holding a playlist in our order is not shuffled a second time.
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

        if (modeText != null && modeText.length() > 0) {
            showToast(modeText);
        }
    }

    /**
     * The saved preference wins. Because getSavedRepeatMode falls back to "OFF" whenever the
     * preferences exist, the playlist, service and OFF fallbacks are reached only when getPrefs
     * returns null.
     */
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

    /**
     * Same precedence as getRepeatMode: saved preference first, defaulting to SEQUENTIAL whenever
     * the preferences exist.
     */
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
        Playlist.RepeatMode result = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            String repeatKey = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            // valueOf throws IllegalArgumentException if the stored text is not a RepeatMode
            // constant name.
            result = Playlist.RepeatMode.valueOf(repeatKey);
        }
        return result;
    }

    private Playlist.ShuffleMode getSavedShuffleMode() {
        Playlist.ShuffleMode result = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            String shuffleKey = prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
            // valueOf throws IllegalArgumentException if the stored text is not a ShuffleMode
            // constant name.
            result = Playlist.ShuffleMode.valueOf(shuffleKey);
        }
        return result;
    }

    private void restoreListPosition() {
        // Reads from this activity's private preferences; with nothing saved it scrolls to row 0.
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            int listPosition = prefs.getInt("listIndex", 0);

            if (layoutManager != null) {
                layoutManager.scrollToPosition(listPosition);
            }
        }
    }

    private void saveListPosition() {
        if (layoutManager != null) {
            // Save the first visible element in the list
            int listPosition = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listPosition == RecyclerView.NO_POSITION) {
                listPosition = 0;
            }

            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", listPosition);

                    if (playlist != null) {
                        // Playback state and current track index are written alongside the scroll
                        // position; no code in this class reads them back.
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }

                    // commit writes synchronously, so the values are on disk before onPause
                    // returns.
                    editor.commit();
                }
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // When enabled, the share action is pinned to the toolbar with the share icon; otherwise
        // it is removed from the menu.
        if (shareMenuEnabled) {
            MenuItem share = menu.findItem(R.id.share);
            if (share != null) {
                share.setShowAsAction(
                        MenuItem.SHOW_AS_ACTION_ALWAYS);

                if (share != null) {
                    share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    share.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // The refresh item is kept only for expandable playlists; a spinner requested before the
        // menu existed is started now that the item is available.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                startRefreshSpinner();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        // Delegates to the base activity's own menu setup, which receives the same inflater and
        // menu.
        return super.createOptionsMenu(inflater, menu);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Update toggle item state
        MenuItem item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            SubMenu shuffle = item.getSubMenu();
            if (shuffle != null) {
                // SEQUENTIAL checks the "off" entry; any other shuffle mode checks "on".
                int itemId = (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ?
                        R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                item = shuffle.findItem(itemId);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        // Update toggle item state
        item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            SubMenu repeat = item.getSubMenu();
            if (repeat != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int itemId = R.id.repeat_mode_off;
                // Maps each repeat mode onto its radio entry; the initial value keeps "off"
                // checked for any unlisted mode.
                switch (repeatMode) {
                    case OFF:
                        itemId = R.id.repeat_mode_off;
                        break;

                    case ONE_TRACK:
                        itemId = R.id.repeat_mode_single;
                        break;

                    case ALL_TRACKS:
                        itemId = R.id.repeat_mode_all;
                        break;
                }

                item = repeat.findItem(itemId);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
            case R.id.goto_current_track:
                // A current index of -1 means no track is selected, so the user gets a toast
                // instead of a scroll.
                if (playlist != null && playlist.getCurrentIndex() != -1) {
                    layoutManager.scrollToPosition(playlist.getCurrentIndex());
                } else {
                    Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                }
                handled = true;
                break;

            case R.id.refresh:
                // The scroll position is saved first so the list can return to it after the
                // expanded playlist replaces the adapter contents.
                saveListPosition();
                startPlaylistExpand();
                getEventName();
                getString(R.string.Audio554112_activity_title);
                handled = true;
                break;

            case R.id.shuffle_mode_off:
                // The shuffle cases leave handled false, so the item is also passed on to the base
                // class after the mode changes.
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;

            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;

            case R.id.repeat_mode_off:
                // Repeat entries count as handled only when a playlist exists; otherwise the item
                // goes on to the base class.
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

            case R.id.stop:
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, Audio554112.this, audioService.getClass());
                    startService(intent);
                }
                handled = true;
                break;

            case R.id.share: {
                String text = "";

                // The share text prefers the service's current track, then our playlist's current
                // item, then the app name; a remote track appends its URI, so now-playing "Song"
                // with URI u gives the listening_to text for "Song" followed by " u".
                if (audioService != null && audioService.hasCurrentTrack()) {
                    String trackTitle = audioService.getNowPlayingText();
                    // The no_track placeholder is never shared as a title.
                    if (trackTitle != null && trackTitle.length() > 0 && !trackTitle.equals(getString(R.string.no_track))) {
                        text = getString(R.string.listening_to, trackTitle);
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
                    text = buildNowPlayingText(currentItem);
                }

                // An empty text at this point falls back to "listening to" plus the app name.
                if (text.length() == 0) {
                    text = getString(R.string.listening_to, AppInfo.getAppName(this, appNameResId));
                }

                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, text);
                startActivity(intent);

                handled = true;
                break;
            }
        }

        if (handled) {
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    private boolean isPlayingThisPlaylist() {
        // True only when both a service and a playlist exist and the service holds the same
        // playlist as this screen; most playback controls and broadcasts depend on this test.
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int index) {
        // The row index must be valid in the current playlist, otherwise no entries are added and
        // no menu is built.
        if (playlist == null || !playlist.isValidIndex(index)) {
            return;
        }

        AudioItem item = playlist.getItem(index);
        if (item != null) {
            menu.setHeaderTitle(item.title);
            // The entry's item id is the row index, which onContextItemSelected reads back through
            // getItemId.
            menu.add(MENU_GROUP_TRACK_INFO, index, Menu.NONE, R.string.audio_context_menu_track_info);
        } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }

        // The ringtone entry also needs a telephony radio, since a device without one cannot use a
        // ringtone.
        if (ringtoneEnabled && hasPhoneService()) {
            menu.add(MENU_GROUP_RINGTONE, index, Menu.NONE, R.string.audio_context_menu_ringtone);
        }

        if (notificationEnabled) {
            menu.add(MENU_GROUP_NOTIFICATION_SOUND, index, Menu.NONE, R.string.audio_context_menu_notification_sound);
        }

        if (alarmEnabled) {
            menu.add(MENU_GROUP_ALARM_SOUND, index, Menu.NONE, R.string.audio_context_menu_alarm_sound);
        }

        if (shareEnabled) {
            menu.add(MENU_GROUP_SHARE, index, Menu.NONE, R.string.audio_context_menu_share);
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // Starts as handled and only the default branch clears it, so unknown groups go on to the
        // base class.
        boolean handled = true;

        int index = item.getItemId();
        // An item id of -1 carries no row index, so it goes straight to the base class.
        if (index == -1) {
            return super.onContextItemSelected(item);
        }

        int itemGroupId = item.getGroupId();

        Intent intent = null;

        switch (itemGroupId) {
            // Both the PLAY and QUEUE groups start the selected track immediately through
            // playTrackAt.
            case MENU_GROUP_PLAY:
                playTrackAt(index);
                getEventName();
                getString(R.string.Audio554112_activity_title);
                break;

            case MENU_GROUP_QUEUE:
                playTrackAt(index);
                getEventName();
                getString(R.string.Audio554112_activity_title);
                break;

            case MENU_GROUP_PAUSE:
                // Pause and stop act only when the chosen row is the current track of the playlist
                // the service is playing; any other row is ignored.
                if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                    audioService.resumePosition = 0;
                    audioService.setAutoResume(false);

                    Intent i = new Intent(audioService.getPauseAction(), null, Audio554112.this, audioService.getClass());
                    startService(i);
                }
                break;

            case MENU_GROUP_STOP:
                if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                    audioService.resumePosition = 0;
                    audioService.setAutoResume(false);

                    Intent i = new Intent(audioService.getStopAction(), null, Audio554112.this, audioService.getClass());
                    startService(i);
                }
                break;

            case MENU_GROUP_PLAY_FROM_BEGINNING:
                // If the row is the playing track, the service seeks to 0 and its cached progress
                // is reset; for any other row only the cache progress is reset, which requires a
                // bound cache service. The list is redrawn only if something changed.
                if (audioService != null && playlist != null) {
                    boolean changed = false;
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                        audioService.resumePosition = 0;
                        audioService.setAutoResume(false);
                        audioService.seekTo(0);
                        if (audioCacheService != null) {
                            audioCacheService.setItemProgress(playlist.getUri(index), 0);
                        }
                        changed = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setItemProgress(playlist.getUri(index), 0);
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

            case MENU_GROUP_DELETE:
                if (playlist != null) {
                    AudioItem itemAt = playlist.getItem(index);
                    if (itemAt != null) {
                        // A bound cache service deletes the file directly; otherwise a DELETE
                        // intent asks AudioCacheService to do it.
                        if (audioCacheService != null) {
                            audioCacheService.deleteCacheFile(itemAt.uri);
                        } else {
                            Intent i = new Intent("com.mivorio.dev661033.app997082.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            i.putExtra("com.mivorio.dev661033.app997082.extra.FROM_URI", itemAt.uri);
                            startService(i);
                        }
                    }
                }
                break;

            case MENU_GROUP_DOWNLOAD:
                if (playlist != null) {
                    AudioItem itemAt = playlist.getItem(index);
                    // Downloads apply only to remote items that are not live streams.
                    if (itemAt != null && itemAt.isRemote() && !itemAt.type.isLiveStream()) {
                        if (audioCacheService != null) {
                            audioCacheService.download(itemAt.uri);
                        } else {
                            Intent i = new Intent("com.mivorio.dev661033.app997082.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            i.putExtra("com.mivorio.dev661033.app997082.extra.FROM_URI", itemAt.uri);
                            i.putExtra("com.mivorio.dev661033.app997082.extra.AUTOPLAY", false);
                            startService(i);
                        }
                    }
                }
                break;

            case MENU_GROUP_DOWNLOAD_PLAY:
                if (playlist != null) {
                    AudioItem itemAt = playlist.getItem(index);
                    if (itemAt != null && itemAt.isRemote() && !itemAt.type.isLiveStream()) {
                        // Each pending intent gets a fresh request code, so a new
                        // download-and-play request does not match and reuse an earlier
                        // PendingIntent.
                        int autoPlayIntentId = IdGenerator.next();
                        Playlist pl = playlist;
                        String itemTitle = itemAt.title;
                        // The play intent is wrapped in a PendingIntent for the cache service to
                        // fire once the download finishes; it carries the track index, playlist
                        // id, manager prefix, title and a further pending intent that reloads the
                        // saved playlist.
                        Intent autoPlayIntent = new Intent("com.mivorio.dev661033.app997082.audio.action.PLAY", null, Audio554112.this, AudioService.class);
                        autoPlayIntent.putExtra("com.mivorio.dev661033.app997082.extra.TRACK_INDEX", index);
                        autoPlayIntent.putExtra("com.mivorio.dev661033.app997082.extra.PLAYER_TYPE", 0);
                        if (pl != null) {
                            autoPlayIntent.putExtra("com.mivorio.dev661033.app997082.extra.PLAYLIST_ID", pl.id);
                        }

                        autoPlayIntent.putExtra(
                                "com.mivorio.dev661033.app997082.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio554112_PlaylistManager.getActionPrefix());
                        if (itemTitle != null && !itemTitle.isEmpty()) {
                            autoPlayIntent.putExtra("com.mivorio.dev661033.app997082.extra.TITLE", itemTitle);
                        }

                        // Create an intent to load the current playlist
                        intent = Audio554112_PlaylistManager.createLoadIntent(this, "Audio554112_playlist.json");
                        int loadIntentId = IdGenerator.next();
                        PendingIntent loadPendingIntent = PendingIntent.getService(Audio554112.this, loadIntentId, intent, 0);
                        autoPlayIntent.putExtra("com.mivorio.dev661033.app997082.extra.PLAYLIST_LOAD_INTENT", loadPendingIntent);

                        PendingIntent autoPlayPendingIntent = PendingIntent.getService(Audio554112.this, autoPlayIntentId, autoPlayIntent, 0);
                        // If no PendingIntent is returned, the user is told the audio service
                        // cannot be started and no download begins.
                        if (autoPlayPendingIntent != null) {
                            if (audioCacheService != null) {
                                audioCacheService.startDownload(itemAt.uri, false, true, autoPlayPendingIntent);
                            } else {
                                Intent i = new Intent("com.mivorio.dev661033.app997082.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                i.putExtra("com.mivorio.dev661033.app997082.extra.FROM_URI", itemAt.uri);
                                i.putExtra("com.mivorio.dev661033.app997082.extra.AUTOPLAY", true);
                                i.putExtra("com.mivorio.dev661033.app997082.extra.AUTOPLAY_INTENT", autoPlayPendingIntent);
                                startService(i);
                            }

                            getEventName();
                            getString(R.string.Audio554112_activity_title);
                        } else {
                            Toast.makeText(Audio554112.this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;

            case MENU_GROUP_CANCEL_DOWNLOAD:
                if (playlist != null && audioCacheService != null) {
                    AudioItem itemAt = playlist.getItem(index);
                    if (itemAt != null) {
                        audioCacheService.cancelDownload(itemAt.uri);
                    }
                }
                break;

            case MENU_GROUP_RINGTONE:
                // Write-settings access is checked first; when it is present the storage
                // permission is checked next, otherwise the settings screen is offered and
                // onActivityResult resumes the chain.
                if (ringtoneEnabled) {
                    if (canWriteSettings()) {
                        ensureStoragePermission(1, index);
                    } else {
                        ensureWriteSettingsPermission(1, index);
                    }
                }
                break;

            case MENU_GROUP_NOTIFICATION_SOUND:
                if (notificationEnabled) {
                    if (canWriteSettings()) {
                        ensureStoragePermission(2, index);
                    } else {
                        ensureWriteSettingsPermission(2, index);
                    }
                }
                break;

            case MENU_GROUP_ALARM_SOUND:
                if (alarmEnabled) {
                    if (canWriteSettings()) {
                        ensureStoragePermission(3, index);
                    } else {
                        ensureWriteSettingsPermission(3, index);
                    }
                }
                break;

            case MENU_GROUP_SHARE:
                // The share text is built from the chosen row; toasts report a missing item or
                // playlist, and an activity is started only when an intent was built.
                if (shareEnabled) {
                    if (playlist != null) {
                        AudioItem shareItem = playlist.getItem(index);
                        if (shareItem != null) {
                            String text = buildNowPlayingText(shareItem);
                            if (text.length() == 0) {
                                text = getString(R.string.listening_to, AppInfo.getAppName(this, appNameResId));
                            }

                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, text);
                        } else {
                            Toast.makeText(Audio554112.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(Audio554112.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }

                    if (intent != null) {
                        startActivity(intent);
                    }
                }
                break;

            case MENU_GROUP_TRACK_INFO:
                if (playlist != null) {
                    AudioItem infoItem = playlist.getItem(index);
                    if (infoItem != null) {
                        // The item is parked in pendingItem and the progress dialog shown;
                        // onPrepareDialog then starts the actual lookup.
                        pendingItem = infoItem;
                        showDialog(DIALOG_GETTING_TRACK_INFO);
                    }
                }
                break;

            default:
                handled = false;
        }

        if (handled) {
            return true;
        }

        return super.onContextItemSelected(item);
    }

    @Override
    public void onClick(View v) {
        if (v != null) {
            int id = v.getId();

            // Play hands our playlist to the service and starts the current index, or 0 when there
            // is no playlist.
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.resumePosition = 0;

                    Intent intent = new Intent(audioService.getPlayAction(), null, Audio554112.this, audioService.getClass());
                    int position = (playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.mivorio.dev661033.app997082.extra.TRACK_INDEX", position);
                    intent.putExtra("com.mivorio.dev661033.app997082.extra.PLAYER_TYPE", 0);
                    startService(intent);

                    getEventName();
                    getString(R.string.Audio554112_activity_title);
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(), null, Audio554112.this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, Audio554112.this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.prev) {
                // When the service is playing this playlist, previous and next are sent to it;
                // otherwise only our playlist's current index moves and the list is redrawn.
                if (isPlayingThisPlaylist()) {
                    Intent intent = new Intent(audioService.getPreviousAction(), null, Audio554112.this, audioService.getClass());
                    startService(intent);
                } else {
                    if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(Audio554112.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.next) {
                if (isPlayingThisPlaylist()) {
                    Intent intent = new Intent(audioService.getNextAction(), null, Audio554112.this, audioService.getClass());
                    startService(intent);
                } else {
                    if (playlist != null) {
                        playlist.next(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(Audio554112.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.indicator_shuffle) {
                // The shuffle button toggles between SEQUENTIAL and SHUFFLE and toasts the new
                // state.
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                // The repeat button cycles OFF → ONE_TRACK → ALL_TRACKS → OFF.
                switch (repeatMode) {
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;

                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;

                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                }
            }
        }
    }

    private void startRefreshSpinner() {
        // With the refresh item available the spinner starts at once; otherwise the request is
        // remembered for onCreateOptionsMenu.
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    private void stopRefreshSpinner() {
        // Collapses the spinner if present and always clears any deferred request.
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }

        startProgressWhenReady = false;
    }

    private void updatePlaybackUi() {
        // Re-fetched on every call because onStop nulls the field; without a seek bar in the
        // layout nothing below runs.
        seekBar = (SeekBar) findViewById(R.id.seekbar);

        if (seekBar != null) {
            // The controls go live only when the service is playing this playlist; otherwise
            // everything is reset to the no-track state.
            if (audioService != null && isPlayingThisPlaylist()) {
                seekBar.setEnabled(true);

                if (audioService.hasCurrentTrack()) {
                    seekBar.setMax(audioService.getDuration());

                    // The title is replaced only when no title view is cached, no text is stored,
                    // or the stored text is the no_track placeholder, so a title or error message
                    // already shown is kept.
                    if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    int position = audioService.getPosition();
                    // -1 from the service means no position is known, and the display falls back
                    // to 0:00.
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.format(position));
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

                    // While playing, the progress runnable is scheduled one second out and reposts
                    // itself from there.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }

                // Only user drags seek; programmatic setProgress calls report fromUser false and
                // are ignored.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser) {
                            if (audioService != null) {
                                // Seeking goes to the service only for this playlist, while the
                                // time label still follows the thumb.
                                if (isPlayingThisPlaylist()) {
                                    audioService.seekTo(progress);
                                }
                                setCurrentTime(TimeFormatter.format(progress));
                            }
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });

                setPlayPauseVisible(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);

                setPlayPauseVisible(false);
                setCurrentTime("0:00");
                setTotalTime("0:00");
                setTrackTitle(getString(R.string.no_track));

                stopBlinking();

                // The list is redrawn so rows drop any playing markers.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    private SeekBar seekBar;

    /**
     * Ticks once a second: it copies the service position into the seek bar and time label, and
     * reposts only while the service reports playing and the seek bar is still set.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {

                if (seekBar != null) {
                    int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTime("0:00");
                    }

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    /**
     * Asks the manager to load the saved playlist file; the max age is passed through as
     * MAX_AGE_MILLISECS and the result arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED
     * broadcast.
     */
    private void loadPlaylistWithMaxAge(long maxAge) {
        Intent loadPlaylistIntent = new Intent(
                "com.mivorio.dev661033.app997082.Audio554112.PlaylistManager.action.LOAD",
                null,
                this,
                Audio554112_PlaylistManager.class);
        loadPlaylistIntent.putExtra("com.mivorio.dev661033.app997082.PlaylistManager.extra.FILENAME", "Audio554112_playlist.json");
        loadPlaylistIntent.putExtra("com.mivorio.dev661033.app997082.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(loadPlaylistIntent);
    }

    private void savePlaylist() {
        Intent i = new Intent(
                "com.mivorio.dev661033.app997082.Audio554112.PlaylistManager.action.SAVE",
                null,
                this,
                Audio554112_PlaylistManager.class);
        i.putExtra("com.mivorio.dev661033.app997082.PlaylistManager.extra.FILENAME", "Audio554112_playlist.json");
        // The manager reads the playlist to save from this shared slot, so it must be set before
        // startService.
        Audio554112_PlaylistManager.setCurrentPlaylist(playlist);
        startService(i);
    }

    private void setPlayPauseVisible(boolean visible) {
        // Pause is shown only when asked for and the service is playing this playlist; every other
        // case shows play. Missing buttons are looked up lazily.
        if (visible && isPlayingThisPlaylist()) {
            if (playButton == null) {
                playButton = (ImageButton) findViewById(R.id.play);
            }
            if (playButton != null) {
                playButton.setVisibility(View.GONE);
            }

            if (pauseButton == null) {
                pauseButton = (ImageButton) findViewById(R.id.pause);
            }
            if (pauseButton != null) {
                pauseButton.setVisibility(View.VISIBLE);
            }
        } else {
            if (playButton == null) {
                playButton = (ImageButton) findViewById(R.id.play);
            }
            if (playButton != null) {
                playButton.setVisibility(View.VISIBLE);
            }

            if (pauseButton == null) {
                pauseButton = (ImageButton) findViewById(R.id.pause);
            }
            if (pauseButton != null) {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    private void updateShuffleIcon(Playlist.ShuffleMode mode) {
        ImageButton button = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (button != null) {
            switch (mode) {
                case SEQUENTIAL:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(inactiveColor, android.graphics.PorterDuff.Mode.SRC_IN);
                    break;

                // SHUFFLE keeps the current drawable and only switches to the active colour.
                case SHUFFLE:
                    button.setColorFilter(activeColor, android.graphics.PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(inactiveColor, android.graphics.PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    private void updateRepeatIcon(Playlist.RepeatMode mode) {
        ImageView view = (ImageView) findViewById(R.id.indicator_repeat);
        if (view != null) {
            switch (mode) {
                case OFF:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(inactiveColor, android.graphics.PorterDuff.Mode.SRC_IN);
                    break;

                // ONE_TRACK swaps in the repeat-one drawable; OFF and ALL_TRACKS use the plain
                // repeat drawable and differ only in colour.
                case ONE_TRACK:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    view.setColorFilter(activeColor, android.graphics.PorterDuff.Mode.SRC_IN);
                    break;

                case ALL_TRACKS:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                    view.setColorFilter(activeColor, android.graphics.PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(inactiveColor, android.graphics.PorterDuff.Mode.SRC_IN);
            }
        }
    }

    /**
     * A single toast is reused, so quick toggles replace the shown text instead of queuing several
     * toasts.
     */
    private Toast toast = null;

    private void showToast(String text) {
        if (text != null && text.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }

            if (toast != null) {
                toast.setText(text);
                toast.show();
            }
        }
    }

    private void setTotalTime(String time) {
        // Looked up lazily and cached, so a call before the controls exist tries again next time.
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
        // The text is recorded even when the view is missing, so later comparisons with no_track
        // still see it.
        statusText = title;

        if (trackTitleView == null) {
            trackTitleView = (TextView)findViewById(R.id.track_title);
        }

        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    /**
     * Each tick flips the current-time label between visible and invisible; the timer is started
     * on a Paused state and stopped by stopBlinking.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            if (currentTimeView != null) {
                if (blinkVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkVisible = !blinkVisible;
            }
        }
    });

    private void stopBlinking() {
        // Acts only when the label exists, and leaves it visible so blinking never ends in the
        // hidden phase.
        if (blinkTimer != null && currentTimeView != null) {
            blinkTimer.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    private boolean cacheFileExists(String path) {
        // True only with a bound cache service, a non-empty path, and a file at the path the
        // service maps it to.
        return audioCacheService != null && path != null && path.length() > 0
                && new File(audioCacheService.getItemPath(path)).exists();
    }

    /**
     * Receives playback broadcasts from AudioService and updates the controls, but only while the
     * service is playing this screen's playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String intentAction = intent.getAction();

            if (!isPlayingThisPlaylist()) {
                // Ignore updates about other playlists
                return;
            }

            if ("com.mivorio.dev661033.app997082.broadcast.STATE_CHANGED".equals(intentAction)) {
                // The STATE extra must name a PlaybackState constant, because valueOf rejects any
                // other text.
                String stateName = intent.getStringExtra("com.mivorio.dev661033.app997082.extra.STATE");
                intent.getIntExtra("com.mivorio.dev661033.app997082.extra.PLAYER_TYPE", 0);

                switch (AudioService.PlaybackState.valueOf(stateName)) {
                    // Stopped resets progress and time, shows play, stops blinking, and blanks the
                    // title unless it already shows no_track.
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");

                        setPlayPauseVisible(false);
                        stopBlinking();

                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;

                    // Preparing already shows pause and takes the new now-playing text, before any
                    // position is known.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }

                        setPlayPauseVisible(true);
                        stopBlinking();

                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;

                    case Playing:
                        // Playing reruns the full refresh, which also restarts the one-second
                        // progress updates.
                        updatePlaybackUi();
                        setPlayPauseVisible(true);
                        stopBlinking();
                        break;

                    case Paused:
                        // Paused shows play and starts the blinking time label.
                        setPlayPauseVisible(false);
                        if (blinkTimer != null) {
                            blinkTimer.start();
                        }
                        break;
                }

                // Every state change redraws the rows so their playback markers follow.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev661033.app997082.broadcast.POSITION_CHANGED".equals(intentAction)) {
                // Position updates apply only if the seek bar has already been found.
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.mivorio.dev661033.app997082.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormatter.format(position));
                }
            } else if ("com.mivorio.dev661033.app997082.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(intentAction)) {
                String nowPlayingText = intent.getStringExtra("com.mivorio.dev661033.app997082.extra.NOW_PLAYING_TEXT");
                // An empty text becomes no_track; a non-empty text arriving while the service is
                // stopped and a title is shown is blanked instead.
                if (nowPlayingText == null || nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.no_track);
                } else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped &&
                    statusText != null && !statusText.equals(getString(R.string.no_track))) {
                    nowPlayingText = "";
                }

                setTrackTitle(nowPlayingText);
            } else if ("com.mivorio.dev661033.app997082.broadcast.ERROR".equals(intentAction)) {
                String errorText = intent.getStringExtra("com.mivorio.dev661033.app997082.extra.ERROR_MESSAGE");
                // Errors replace the title text; a missing message leaves the title unchanged.
                if (errorText != null) {
                    setTrackTitle(errorText);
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
     * Applies the playlist-manager results: a loaded or expanded playlist replaces the screen's
     * list, a missing one triggers an expansion, and an expansion error stops the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String intentAction = intent.getAction();

            if ("com.mivorio.dev661033.app997082.Audio554112.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(intentAction)) {
                // Computed against the old playlist before it is replaced; a service with no
                // playlist counts as the same.
                boolean samePlaylist = false;
                if (audioService != null) {
                    if (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist)) {
                        samePlaylist = true;
                    }
                }

                // The modes are read before the swap and written onto the new playlist, so the
                // user's shuffle and repeat settings survive the reload.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist pl = Audio554112_PlaylistManager.getCurrentPlaylist();
                if (pl != null) {
                    playlist = pl;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // The service is synced first, the view refreshed, and the loaded playlist
                    // written back to the manager's file.
                    applyPlaylistToService(playlist);
                    refreshPlaylistView();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    savePlaylist();
                    if (samePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.resumePosition = 0;
                    }

                    updatePlaybackUi();

                    if (audioService != null && isPlayingThisPlaylist()) {
                        if (audioService.getState() == AudioService.PlaybackState.Paused) {
                            if (blinkTimer != null) {
                                blinkTimer.start();
                            }
                        }
                    }
                }
            } else if ("com.mivorio.dev661033.app997082.Audio554112.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(intentAction)) {
                // No saved playlist was available, so it is rebuilt by expansion.
                startPlaylistExpand();
            } else if ("com.mivorio.dev661033.app997082.Audio554112.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(intentAction)) {
                // Same handling as a load, except no save here, since the expansion was requested
                // with SAVE_AFTER_EXPANDING, and the spinner is stopped whether or not a playlist
                // arrived.
                boolean samePlaylist = false;
                if (audioService != null) {
                    if (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist)) {
                        samePlaylist = true;
                    }
                }

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist pl = Audio554112_PlaylistManager.getCurrentPlaylist();
                if (pl != null) {
                    playlist = pl;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    applyPlaylistToService(playlist);
                    refreshPlaylistView();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    if (samePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.resumePosition = 0;
                    }
                }

                stopRefreshSpinner();
            } else if ("com.mivorio.dev661033.app997082.Audio554112.PlaylistManager.broadcast.ERROR".equals(intentAction)) {
                String statusString = intent.getStringExtra("com.mivorio.dev661033.app997082.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    // The STATUS extra must name a PlaylistStatus constant; only an expansion
                    // error has a visible effect, stopping the spinner.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                    switch (status) {
                        case ERROR_LOADING:
                            break;

                        case ERROR_SAVING:
                            break;

                        case ERROR_EXPANDING:
                            stopRefreshSpinner();
                            break;
                    }
                }
            }
        }
    }

    /**
     * Hands pl to the service while keeping its current track, and returns early without handing
     * anything over when the service holds a different playlist.
     */
    private void applyPlaylistToService(Playlist pl) {
        if (audioService != null && pl != null) {
            Playlist current = audioService.getPlaylist();
            if (current != null) {

                // Both callers pass the playlist field, so this comparison is with pl itself; an
                // equal playlist skips the index search.
                if (!current.isEqualTo(playlist)) {
                    if (!current.isSamePlaylist(pl)) {
                        return;
                    }

                    // Try to find the last track index
                    int newIndex = -1;

                    int currentIndex = current.getCurrentIndex();

                    // The index is found by item, then by URI; for example, if the service is
                    // playing item X and X sits at row 5 of the new list, row 5 becomes current.
                    if (currentIndex == -1 || !AudioItem.same(current.getItem(currentIndex), audioService.getCurrentItem())) {
                        // Try to find the current audio item in the new playlist
                        AudioItem runningItem = audioService.getCurrentItem();
                        if (runningItem != null) {
                            newIndex = pl.indexOf(runningItem);
                            if (newIndex == -1) {
                                // Try to find the current url in the new playlist
                                newIndex = pl.indexOf(runningItem.uri);
                            }
                        }
                    } else {
                        newIndex = currentIndex;
                    }

                    // An index of -1 (item not found) is invalid, so the new playlist's own
                    // current index is kept.
                    if (pl.isValidIndex(newIndex)) {
                        pl.setCurrentIndex(newIndex);
                    }
                }

                // The service's playback state is copied so rows draw the right play or pause
                // marker.
                pl.playerState = audioService.getState();
            }

            // With no service playlist yet, pl is handed over unchanged.
            audioService.setPlaylist(pl);
            audioService.resumePosition = 0;
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String intentAction = intent.getAction();

            if ("com.mivorio.dev661033.app997082.SetRingtoneService.RINGTONE_SET".equals(intentAction)) {
            } else if ("com.mivorio.dev661033.app997082.SetRingtoneService.ERROR".equals(intentAction)) {
            }
        }
    }

    /**
     * The task currently fetching track info; it is cleared on completion or cancellation and
     * cancelled in onDestroy.
     */
    TrackInfoTask infoTask;

    /**
     * Texts shown by the track-info dialog; they are saved and restored so the dialog can be
     * rebuilt after recreation.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    int trackInfoScrollY;

    /**
     * The URI of the last stream whose metadata fetch failed with one of the codes checked in
     * onError, so the next lookup of that URI skips the fetch; volatile makes a write from the
     * metadata callback visible to other threads.
     */
    volatile String lastBadHtml;

    /**
     * Set when the info dialog opens and cleared by its OK and cancel handlers; a restart reopens
     * it while true.
     */
    boolean showingTrackInfo;

    void showTrackInfo(final AudioItem item, final ShoutcastInfo info) {
        // The lookup is finished, so its task and pending item are released before the dialog work
        // is posted.
        infoTask = null;
        pendingItem = null;

        if (handler != null) {
            // Dialog work is posted to the UI-thread handler because this method is reached from
            // task callbacks.
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                    String separator = System.getProperty("line.separator");
                    if (info != null && info != ShoutcastInfo.empty()) {
                        if (info.getSongTitle().length() > 0) {
                            // With a song title the dialog title becomes the item title, a blank
                            // line, then the song title, e.g. "A", "", "B" on three lines.
                            trackInfoTitle = item.title + separator + separator + info.getSongTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }
                        // A non-zero status reads as online; the listener counts and bitrate are
                        // filled into one line each.
                        trackInfoShoutcast =
                                ((info.status != 0) ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline))
                                        + separator
                                        + getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners)
                                        + separator
                                        + getString(R.string.metadata_peak_listeners, info.peakListeners)
                                        + separator
                                        + getString(R.string.metadata_max_listeners, info.maxListeners)
                                        + separator
                                        + getString(R.string.metadata_bitrate, info.bitrate);
                    } else {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }

                    // Artist, album and year are blanked, so onPrepareDialog hides those sections.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;

                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    // Its result is not used by this caller.
                    hasNewHtml(item.uri);
                }
            });
        }
    }

    private boolean hasNewHtml(String html) {
        // True for any non-null URI except the last one whose metadata fetch failed.
        return (html != null && !html.equals(lastBadHtml));
    }

    /**
     * Background reconciliation of the cache service's records with files on disk and, when a
     * player is bound, with playback state; onPostExecute redraws the list if anything changed.
     * owner must be set before execute.
     */
    final class CacheUpdateTask extends AsyncTask {
        Audio554112 owner;

        @Override
        protected final Object doInBackground(Object[] params) {
            boolean refresh = false;

            // Without a cache service there is nothing to reconcile and the result is false.
            if (owner.playlist != null && owner.audioCacheService != null) {
                boolean allowCacheCleanup = CacheSettings.isCacheEnabled();
                boolean allowQueuedResume = CacheSettings.isAutoDownloadEnabled();

                if (owner.audioService != null) {
                    // Update the statuses of all items based on the
                    // current playlist and player state
                    boolean samePlaylist = owner.playlist.isSamePlaylist(owner.audioService.getPlaylist());

                    // Get the playlist item currently playing
                    AudioItem currentItem = (samePlaylist ? owner.audioService.getCurrentItem() : AudioItem.empty());

                    int itemCount = owner.playlist.size();
                    // Each pass checks isCancelled, so onStop's cancel ends the loop early.
                    for (int i = 0; i < itemCount && !isCancelled(); i++) {
                        AudioItem item = owner.playlist.getItem(i);
                        if (item == null) {
                            continue;
                        }

                        String itemUrl = item.uri;
                        boolean isCurrentItem = item.matches(currentItem);

                        // Update previously-cached items
                        if (owner.audioCacheService.containsItem(itemUrl)) {
                            CacheItem cacheItem = owner.audioCacheService.getCacheItem(itemUrl);

                            if (cacheItem.cached) {
                                // A flagged item loses its flag when cache cleanup is disabled or
                                // its file is gone.
                                if (!(allowCacheCleanup && owner.cacheFileExists(cacheItem.fileName))) {
                                    owner.audioCacheService.setItemFlag(itemUrl, false);

                                    // Cache file is missing; update layout state
                                    refresh = true;
                                }
                            } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                // A downloaded item whose file exists (with cleanup enabled) gets
                                // flagged as cached; otherwise its state falls back to NONE.
                                if (allowCacheCleanup && owner.cacheFileExists(cacheItem.fileName)) {
                                    owner.audioCacheService.setItemFlag(itemUrl, true);
                                } else {
                                    owner.audioCacheService.setItemStatus(itemUrl, CacheItem.CacheState.NONE);
                                }

                                // Update layout for cache state change
                                refresh = true;
                            }

                            CacheItem.CacheState state = cacheItem.state;
                            // With auto-download enabled, queued remote non-live items are sent to
                            // download again.
                            if (allowQueuedResume && state == CacheItem.CacheState.QUEUED) {
                                if (item.isRemote() && !item.type.isLiveStream()) {
                                    owner.audioCacheService.download(item.uri);
                                }
                            } else {
                                // A row still marked playing or streaming that is not the
                                // service's current track is reset to STOPPED.
                                if (state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) {
                                    if (!samePlaylist || !isCurrentItem) {
                                        owner.audioCacheService.setItemStatus(itemUrl, CacheItem.CacheState.STOPPED);

                                        // Update layout to show playback state
                                        refresh = true;
                                    }
                                }
                            }
                        }

                        // Update the current playback status of the current track
                        if (samePlaylist && isCurrentItem) {
                            if (owner.audioService.isPlaying()) {
                                if (owner.audioService.isStreaming()) {
                                    owner.audioCacheService.setItemStatus(itemUrl, CacheItem.CacheState.STREAMING);
                                } else {
                                    owner.audioCacheService.setItemStatus(itemUrl, CacheItem.CacheState.PLAYING);
                                }

                                // Update layout to show playback state
                                refresh = true;
                            } else if (owner.audioService.isPaused()) {
                                owner.audioCacheService.setItemStatus(itemUrl, CacheItem.CacheState.PAUSED);

                                // Update layout to show playback state
                                refresh = true;
                            }
                        }
                    }
                } else {
                    // Without a player only the cache-file checks run; flagged items with an
                    // existing file and items not DOWNLOADED are skipped.
                    int itemCount = owner.playlist.size();
                    for (int i = 0; i < itemCount && !isCancelled(); i++) {
                        AudioItem item = owner.playlist.getItem(i);
                        if (item == null) {
                            continue;
                        }

                        String itemUrl = item.uri;

                        // Update previously-cached items
                        if (owner.audioCacheService.containsItem(itemUrl)) {
                            CacheItem cacheItem = owner.audioCacheService.getCacheItem(itemUrl);

                            if (cacheItem.cached) {
                                if (allowCacheCleanup && owner.cacheFileExists(cacheItem.fileName)) {
                                    // Cache item is flagged and its file is on the device
                                    continue;
                                }

                                owner.audioCacheService.setItemFlag(itemUrl, false);
                            } else {
                                // Only downloaded items need to be checked
                                if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                    continue;
                                }

                                if (allowCacheCleanup && owner.cacheFileExists(cacheItem.fileName)) {
                                    owner.audioCacheService.setItemFlag(itemUrl, true);
                                } else {
                                    // Cache file is missing
                                    owner.audioCacheService.setItemStatus(itemUrl, CacheItem.CacheState.NONE);
                                }
                            }

                            // Update layout to show cache state
                            refresh = true;
                        }
                    }
                }
            } else if (owner.playlist != null) {
                AudioCacheService service = owner.audioCacheService;
            }

            // Boxed into a Boolean, which onPostExecute unboxes.
            return refresh;
        }

        @Override
        protected final void onPostExecute(Object refreshed) {
            // The list is redrawn only for an uncancelled run that reported a change.
            if (!isCancelled() && ((Boolean)refreshed).booleanValue() && owner.recyclerView != null) {
                RecyclerView.Adapter pla = owner.recyclerView.getAdapter();
                if (pla != null) {
                    pla.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected final void onCancelled() {
        }
    }

    @Override
    protected Dialog onCreateDialog(int dialogId) {
        Dialog dialog;

        switch (dialogId) {
            case DIALOG_TRACK_INFO:
                // The inflated view is kept in a field so onPrepareDialog can fill it and
                // onSaveInstanceState can read its scroll offset.
                trackInfoView = LayoutInflater.from(Audio554112.this).inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(Audio554112.this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int id) {
                                // OK and cancel both clear the flag, so a closed dialog is not
                                // reopened after recreation.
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

            case DIALOG_GETTING_TRACK_INFO:
                ProgressDialog progressDialog = new ProgressDialog(Audio554112.this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dlgInterface) {
                        // Cancelling the progress dialog cancels the lookup, clears the pending
                        // item and removes the dialog.
                        if (infoTask != null) {
                            infoTask.cancel(true);
                            infoTask = null;
                            pendingItem = null;
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                });
                break;

            default:
                dialog = super.onCreateDialog(dialogId);
                break;
        }

        return dialog;
    }

    @Override
    protected void onPrepareDialog(int dialogId, Dialog dialog) {
        super.onPrepareDialog(dialogId, dialog);

        if (dialogId == DIALOG_TRACK_INFO) {
            // Each info section shows its heading, divider and text only when its value is
            // non-empty, and is hidden otherwise.
            if (showingTrackInfo && trackInfoView != null) {
                TextView textView = (TextView)trackInfoView.findViewById(R.id.title_text);
                if (textView != null) {

                    if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                        textView.setText(trackInfoTitle);
                    } else {
                        textView.setText(getString(R.string.track_has_no_title));
                    }
                }

                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                textView = (TextView)trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoArtist);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                textView = (TextView)trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoAlbum);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.GONE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                textView = (TextView)trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoYear);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.GONE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                textView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoShoutcast);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.GONE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                textView = (TextView)trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoDescription);
                        textView.setVisibility(View.VISIBLE);

                        // Restore the saved scroll position
                        final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // Posted so the scroll runs after the dialog has laid out its text.
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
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
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
            }
        } else if (dialogId == DIALOG_GETTING_TRACK_INFO) {
            // Starts the lookup for the pending item: live streams fetch stream metadata, unless
            // that URI failed last time; assets and files use their own info tasks.
            final AudioItem item = pendingItem;
            if (item != null) {
                if (item.type.isLiveStream()) {
                    // Show progress while downloading shoutcast data
                    if (hasNewHtml(item.uri)) {
                        pendingItem = item;
                        MetadataTask shoutcastTask = new MetadataTask(new MetadataTask.LoadCallback() {
                            @Override
                            public void onLoaded(ShoutcastInfo info) {
                                showTrackInfo(item, info);
                            }

                            @Override
                            public void onError(String url, int code) {
                                // Only these failure codes record the URI as bad.
                                if (code == -3 || code == -1) {
                                    lastBadHtml = url;
                                }
                            }
                        });
                        infoTask = shoutcastTask;
                        shoutcastTask.execute(new String[]{item.uri});
                    } else {
                        // A URI that failed last time skips the fetch and opens the dialog without
                        // stream metadata.
                        showTrackInfo(item, ShoutcastInfo.empty());
                    }
                } else {
                    pendingItem = item;
                    TrackInfoCallback listener = new Audio554112TrackInfoCallback(this, item);

                    if (item.isAsset()) {
                        AssetInfoTask assetTask = new AssetInfoTask(listener);
                        infoTask = assetTask;
                        try {
                            String path = item.uri;
                            // Asset paths are prefixed with the playlist folder, e.g. folder
                            // "Audio554112/playlist_40" and uri "t.mp3" give
                            // "Audio554112/playlist_40/t.mp3".
                            String folderPath = (playlist != null ? playlist.folder : "Audio554112/playlist_40");
                            if (folderPath != null && !"".equals(folderPath)) {
                                path = folderPath + "/" + path;
                            }

                            assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                        } catch (IOException e) {
                            e.printStackTrace();
                            infoTask = null;
                            pendingItem = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        removeDialog(DIALOG_GETTING_TRACK_INFO);
                                        showTrackInfo(item, ShoutcastInfo.empty());
                                    }
                                });
                            }
                        }
                    } else {
                        FileInfoTask fileTask = new FileInfoTask(listener);
                        infoTask = fileTask;
                        fileTask.execute(new String[]{item.uri});
                    }
                }
            } else if (handler != null) {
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
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request code 50 comes from the write-settings screen; when access is now granted the
        // chain continues with the storage check, and otherwise the pending request is dropped.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingSetType != -1 && pendingItemId != -1) {
                    // The user granted permission to write settings
                    ensureStoragePermission(pendingSetType, pendingItemId);
                }
            } else {
                pendingSetType = -1;
                pendingItemId = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    private boolean hasPhoneService() {
        boolean phoneService = false;
        TelephonyManager manager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        if (manager != null) {
            // Any phone type other than NONE counts as having telephony.
            int phoneType = manager.getPhoneType();
            phoneService = (phoneType != TelephonyManager.PHONE_TYPE_NONE);
        } else {
            // Without a telephony manager, assume a phone service exists
            phoneService = true;
        }
        return phoneService;
    }

    private void setAsSystemSound(int pendingItemId, int type) {
        // Setting a sound needs mounted external storage, a valid row, a non-live track, and
        // telephony for ringtones; each failure shows its own toast.
        if (isStorageMounted()) {
            if (playlist != null) {
                AudioItem item = null;
                if (playlist.isValidIndex(pendingItemId)) {
                    item = playlist.getItem(pendingItemId);
                }
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(Audio554112.this,
                                getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)),
                                Toast.LENGTH_LONG).show();
                    } else {
                        // Notification and alarm sounds work without telephony; only a ringtone
                        // needs it.
                        if (hasPhoneService() || type != RingtoneManager.TYPE_RINGTONE) {
                            Intent i = new Intent(this, SetRingtoneService.class);
                            // SetRingtoneService receives the item, its folder and the
                            // RingtoneManager type, and reports back through the RINGTONE_SET or
                            // ERROR broadcasts.
                            i.putExtra("com.mivorio.dev661033.app997082.SetRingtoneService.AUDIO_ITEM", item);
                            i.putExtra("com.mivorio.dev661033.app997082.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            i.putExtra("com.mivorio.dev661033.app997082.SetRingtoneService.RINGTONE_TYPE", type);
                            startService(i);
                        } else {
                            Toast.makeText(Audio554112.this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        }
                    }
                } else {
                    Toast.makeText(Audio554112.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(Audio554112.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(Audio554112.this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
        }
    }

    private String getSoundTypeName(int type) {
        String result = null;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                result = getString(R.string.ringtone);
                break;

            case RingtoneManager.TYPE_NOTIFICATION:
                result = getString(R.string.notification_sound);
                break;

            case RingtoneManager.TYPE_ALARM:
                result = getString(R.string.alarm_sound);
                break;

            // Only the three RingtoneManager types are accepted; any other type throws.
            default:
                throw new java.lang.IllegalArgumentException("Invalid type: " + String.valueOf(type));
        }

        return result;
    }

    private static boolean isStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Records the request, then either sets the sound at once when storage permission is granted,
     * or asks for it; the type (1, 2 or 3) doubles as the permission request code.
     */
    private void ensureStoragePermission(int type, int index) {
        pendingSetType = type;
        pendingItemId = index;

        if (ContextCompat.checkSelfPermission(Audio554112.this,
                android.Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            // If a rationale should be shown, the dialog explains first; choosing cancel or
            // dismissing it drops the pending request.
            if (ActivityCompat.shouldShowRequestPermissionRationale(
                    Audio554112.this,
                    android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showPermissionDialog(
                        getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(
                                                Audio554112.this,
                                                new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingSetType);
                                        break;

                                    default:
                                        pendingSetType = -1;
                                        pendingItemId = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingSetType = -1;
                                pendingItemId = -1;
                            }
                        });
            } else {
                ActivityCompat.requestPermissions(
                        Audio554112.this,
                        new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        type);
            }
        } else {
            switch (type) {
                case 1:
                    setAsSystemSound(index, RingtoneManager.TYPE_RINGTONE);
                    break;

                case 2:
                    setAsSystemSound(index, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case 3:
                    setAsSystemSound(index, RingtoneManager.TYPE_ALARM);
                    break;
            }

            // A request completed here is cleared right away.
            pendingSetType = -1;
            pendingItemId = -1;
        }
    }

    private void showPermissionDialog(String text,
                                       DialogInterface.OnClickListener clickListener,
                                       DialogInterface.OnCancelListener cancelListener) {
        // One listener serves both buttons; its which argument tells them apart.
        AlertDialog dialog = new AlertDialog.Builder(Audio554112.this)
                .setMessage(text)
                .setPositiveButton(android.R.string.ok, clickListener)
                .setNegativeButton(android.R.string.cancel, clickListener)
                .setOnCancelListener(cancelListener)
                .create();
        dialog.show();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grants) {
        switch (requestCode) {
            case 1:
                // An empty grants array (an interrupted request) counts as denied.
                if (grants.length > 0 && grants[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSystemSound(pendingItemId, RingtoneManager.TYPE_RINGTONE);
                }
                break;

            case 2:
                if (grants.length > 0 && grants[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSystemSound(pendingItemId, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case 3:
                if (grants.length > 0 && grants[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSystemSound(pendingItemId, RingtoneManager.TYPE_ALARM);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grants);
                break;
        }

        // The pending request is cleared after any result, granted or not.
        pendingSetType = -1;
        pendingItemId = -1;
    }

    /**
     * Records the request and offers the system write-settings screen for this package;
     * onActivityResult with code 50 picks the chain up again.
     */
    private void ensureWriteSettingsPermission(int type, int index) {
        pendingSetType = type;
        pendingItemId = index;

        showPermissionDialog(
                getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.mivorio.dev661033.app997082"));
                                Audio554112.this.startActivityForResult(intent, 50);
                                break;

                            default:
                                pendingSetType = -1;
                                pendingItemId = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingSetType = -1;
                        pendingItemId = -1;
                    }
                });

    }

    private boolean canWriteSettings() {
        boolean result = true;
        // Before API 23 there is no runtime write-settings permission, so access counts as
        // granted.
        if (Build.VERSION.SDK_INT >= 23) {
            result = Settings.System.canWrite(this);
        }
        return result;
    }

    /**
     * Builds "title (album, artist, year)" and leaves out empty parts. For example, title T,
     * artist A and year Y give "T (A, Y)". With no title only the url is used. A non-empty result
     * is wrapped in the listening_to string.
     */
    private String buildNowPlayingText(AudioItem item) {
        String result = "";

        String title = "";
        String album = "";
        String artist = "";
        String year = "";

        if (item != null) {
            title = item.title;
            if (title != null && title.length() > 0) {
                album = item.album;
                artist = item.artist;
                year = item.year;

                boolean hasAlbum = (album != null && album.length() > 0);
                boolean hasArtist = (artist != null && artist.length() > 0);
                boolean hasYear = (year != null && year.length() > 0);

                if (hasAlbum || hasArtist || hasYear) {
                    result = title + " (";

                    if (hasAlbum) {
                        result += album;
                        if (hasArtist) {
                            result += ", " + artist;
                        }
                        if (hasYear) {
                            result += ", " + year;
                        }
                    } else if (hasArtist) {
                        result += artist;
                        if (hasYear) {
                            result += ", " + year;
                        }
                    } else if (hasYear) {
                        result += year;
                    }

                    result += ")";
                } else {
                    result = title;
                }

                // Remote items append their URI after the title part.
                if (item.isRemote()) {
                    if (result.length() > 0) {
                        result += " ";
                    }
                    result += item.uri;
                }
            } else {
                // Without a title only the URI is used, and an item with neither gives an empty
                // result.
                String url = item.uri;
                if (url != null && url.length() > 0) {
                    result = item.uri;
                }
            }
        }

        // An empty result is returned unwrapped, which callers use to detect the need for a
        // fallback text.
        return result.length() > 0 ? getString(R.string.listening_to, result) : result;
    }

    @Override
    protected void onUserLeaveHint() {
    }
}
