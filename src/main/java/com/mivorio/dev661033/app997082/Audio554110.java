/*
 * Runs a playlist screen: a RecyclerView of audio tracks with transport, shuffle and repeat
 * controls that drive a bound AudioService, plus track-info dialogs, sharing and ringtone
 * requests. The playlist is either built directly from resource arrays in onCreate or, when those
 * arrays are expandable, requested from Audio554110_PlaylistManager. That manager answers with
 * local broadcasts, and PlaylistManagerReceiver installs the delivered list, syncs it with the
 * service and redraws. onStart binds the service and registers the three receivers, and onStop
 * saves the playlist, unbinds and unregisters them. onStop also drops the cached seek bar and
 * title view so refreshPlayerUi and setTrackTitle look them up again after the next bind. Shuffle
 * and repeat modes are persisted in shared preferences and written to both the activity's playlist
 * and the service's playlist.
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
 * Serves as the click listener for its own transport buttons and as PlaylistAdapter's item-click
 * and context-menu listener. Row taps therefore arrive in onItemClick, and long-presses arrive in
 * onCreateItemContextMenu and then onContextItemSelected.
 */
public class Audio554110 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ContextMenuListener, PlaylistAdapter.ItemClickListener {

    private static boolean debugFlag = true;

    /**
     * Managed-dialog ids passed to showDialog and removeDialog; onCreateDialog and onPrepareDialog
     * switch on them, and any other id is forwarded to the superclass.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_GETTING_TRACK_INFO = 3;
    /**
     * Request code for the system write-settings screen; onActivityResult matches it to resume a
     * ringtone request that was waiting for that permission.
     */
    private static final int WRITE_SETTINGS_PERMISSION_REQUEST = 50;

    /**
     * Static, so every instance of this activity shares one ad configuration; isAdEnabled queries
     * it with the key "none".
     */
    private static MivorioActivity.AdConfig adGate = new MivorioActivity.AdConfig();

    /**
     * True when the track resource arrays need expanding by the playlist manager. In that case the
     * playlist arrives asynchronously through PLAYLIST_LOADED or PLAYLIST_EXPANDED broadcasts
     * instead of being built in onCreate. The value is saved across recreation under
     * PlaylistIsExpandable.
     */
    private boolean playlistExpandable;
    /**
     * The list this screen shows. It may be null until a manager broadcast delivers one, which is
     * why most handlers check it first. When the bound service already plays the same list,
     * onServiceConnected replaces this with the service's instance.
     */
    private Playlist playlist;
    private PlaylistLoadTask playbackController;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Registered in onStart and unregistered and nulled in onStop; null means no registration is
     * active. The same pattern applies to ringtoneReceiver and audioReceiver.
     */
    private PlaylistManagerReceiver playlistReceiver;

    /**
     * When set, track 0 is played once a playlist and a bound service are both present; onCreate
     * always clears it.
     */
    private boolean autoPlayPending;
    /**
     * Track index taken from the AutoPlayTrack extra on a fresh launch, or -1 for none. It is
     * consumed and reset to -1 the first time refreshPlaylistList or onServiceConnected sees both
     * a playlist and the service, so autoplay happens at most once per launch.
     */
    private int autoPlayIndex = -1;
    /**
     * Rotation of the default display captured in onCreate; stays -1 if no display was returned.
     */
    private int displayRotation = -1;

    /**
     * Flipped by each blink tick; when true, the next tick makes the current-time view visible, so
     * the time alternates between shown and hidden while playback is paused.
     */
    private boolean blinkState = false;
    /**
     * Toolbar background color last reported by onToolbarColorsChanged, also applied to the
     * music-controls bar.
     */
    private int accentColor;
    /**
     * Tint for enabled controls; applyThemeColors overwrites it from the toolbar theme or from an
     * explicit text color.
     */
    private int activeColor = -536870913;
    /**
     * Tint for shuffle and repeat when their mode is off. It starts equal to activeColor and is
     * replaced by a secondary color derived from the theme text color when a toolbar theme exists.
     */
    private int inactiveColor = -536870913;
    /**
     * Last text passed to setTrackTitle. It is saved in the bundle and compared with the no_track
     * string to decide whether a later update may overwrite the title.
     */
    private String statusText;
    /**
     * Set and cleared by cacheConnection as the cache service connects and disconnects.
     */
    private boolean cacheBound;

    /**
     * Cancelled with interruption and nulled in onStop, so no cache sweep outlives the visible
     * activity.
     */
    private CacheSyncTask cacheTask;
    /**
     * Re-found by refreshPlayerUi and nulled in onStop. progressUpdater only updates and reposts
     * itself while this is non-null, so nulling it ends the one-second progress loop.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    /**
     * Refresh menu item whose action view is expanded to show progress. It is null before the
     * options menu is built and whenever the refresh entry is removed.
     */
    private MenuItem refreshItem;
    /**
     * Keeps the refresh entry in the options menu; it is set for expandable playlists only and
     * saved across recreation.
     */
    private boolean needRefreshAction;
    private ImageButton playButton, pauseButton;
    private TextView trackTitleView;
    private TextView totalTimeView;
    /**
     * serviceBound is set once onServiceConnected runs. bindRequested covers the gap between
     * bindService and that callback, so onStart does not bind twice. onStop unbinds when either
     * flag is set, because a bind still pending must also be released.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;
    /**
     * Records a refresh started before the menu existed; onCreateOptionsMenu checks it and expands
     * the refresh action view at that point.
     */
    private boolean startProgressWhenReady;
    /**
     * Package-visible because the dialog listeners and FileLoadCallback set it. While true,
     * onPrepareDialog fills the info dialog and onSaveInstanceState stores its scroll offset.
     */
    boolean showingTrackInfo;
    /**
     * Set when the activity hands over a non-configuration instance and cleared again in onPause.
     */
    private boolean retainedInstance;
    private SetRingtoneReceiver ringtoneReceiver;
    private AudioServiceReceiver audioReceiver;
    private LocalBroadcastManager broadcastManager;
    /**
     * Gates the context-menu entries and their handlers. Only the share option starts true, so
     * while the other flags stay false, the ringtone, notification and alarm branches in
     * onContextItemSelected do nothing.
     */
    private boolean showRingtoneOption = false;
    private boolean showNotificationOption = false;
    private boolean showAlarmOption = false;
    private boolean showShareOption = true;
    /**
     * When true, the toolbar share item is shown as an action with an icon; when false, it is
     * removed from the menu.
     */
    private boolean showShareOptionDefault = true;

    /**
     * Item whose details are being fetched. It must be set before
     * showDialog(DIALOG_GETTING_TRACK_INFO) because onPrepareDialog reads it to start the fetch.
     * It is parcelled into the saved state so a recreated activity knows a fetch was in progress.
     */
    AudioItem gettingTrackInfo;
    /**
     * Ringtone request type (1 ringtone, 2 notification, 3 alarm) and the playlist index it
     * applies to. Both are remembered across the permission prompts, -1 means nothing is pending,
     * and both are reset after each result.
     */
    private int pendingRequestType = -1;
    private int pendingRequestItem = -1;

    /**
     * Obtained from the binder in onServiceConnected and nulled only in onDestroy; every caller
     * checks it for null first.
     */
    private AudioService audioService;
    private AudioCacheService cacheService;
    /**
     * Read from PodcastPreferences on each onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * Task currently fetching track details; it is cancelled when the progress dialog is cancelled
     * and in onDestroy.
     */
    TrackInfoTask trackInfoTaskRef;
    /**
     * URL of a stream whose metadata fetch failed with code -1 or -3; hasNewStatus returns false
     * for it so the fetch is not retried. It is written from MetadataCallback.onError, and
     * volatile makes that write visible to whichever thread reads it next.
     */
    volatile String lastBadHtml;
    /**
     * One reused Toast, so a new mode message replaces the text of the previous one instead of
     * queueing a second toast.
     */
    private Toast toast = null;
    /**
     * Content view of the track-info dialog. It is inflated in onCreateDialog and filled in
     * onPrepareDialog.
     */
    private View trackInfoView;
    /**
     * Contents of the track-info dialog. All of them are saved in the bundle so the dialog can be
     * rebuilt with the same text and scroll offset after recreation. A null or empty field hides
     * its section.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Resource id of the app name, resolved lazily in onCreate; -1 means not yet resolved. It
     * feeds the fallback share text.
     */
    int appNameResId = -1;

    @Override
    protected final String getActivityType() {
        return "Audio";
    }

    @Override
    protected final String getActivityTitle() {
        return getString(R.string.Audio554110_activity_title);
    }

    @Override
    protected final boolean isAdEnabled() {
        return adGate.isEnabled(this, "none");
    }

    @Override
    protected final void setContentLayout() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Lets the superclass reload its ads first, then reloads the ad inside this screen's
     * contentAdLayout.
     */
    @Override
    public final void reloadAds() {
        super.reloadAds();
        AdHelper.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    public final String[] getActivityClasses() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * A background of -1 leaves accentColor and the controls bar unchanged. The text color is
     * forwarded to applyThemeColors, where -1 means the colors are taken from the toolbar theme
     * instead.
     */
    @Override
    protected final void onToolbarColorsChanged(int backgroundColor, int textColor) {
        if (backgroundColor != -1) {
            accentColor = backgroundColor;
            LinearLayout musicControls = findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(accentColor);
            }
        }
        applyThemeColors(textColor);
    }

    /**
     * Builds the controls and list, restores dialog and refresh state from the bundle, then either
     * builds the playlist immediately or relies on the playlist manager to deliver it.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must be set here because onStart registers all three receivers with it.
        broadcastManager = LocalBroadcastManager.getInstance(this);

        setActivityTitle(R.string.Audio554110_activity_title);
        // The stub is inflated with NO_ID as its inflated id, so the inflated root keeps the id
        // from the music_controls layout. If inflation yields no view, the stub is hidden.
        ViewStub stub = findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);
            View shown = stub.inflate();
            if (shown == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // The null checks let an already-cached button reference be reused; setPlayPauseVisible
        // relies on the same two fields.
        if (playButton == null) {
            playButton = findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }

        if (pauseButton == null) {
            pauseButton = findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        ImageButton prevButton = findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }

        ImageButton nextButton = findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }

        ImageButton shuffleButton = findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }

        ImageButton repeatButton = findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }

        // setHasFixedSize tells RecyclerView that adapter changes do not alter its own size, so it
        // can skip a full relayout on notifyDataSetChanged.
        recyclerView = findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        // Resolved only once, even if onCreate runs again on the same instance.
        if (appNameResId == -1) {
            appNameResId = AppInfo.getAppNameResId(this);
        }

        // Becomes true if the info dialog was showing or a fetch was still running before
        // recreation. In that case the playlist is requested with a max age of 0 instead of 24
        // hours.
        boolean savedShowingTrackInfo = false;
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            savedShowingTrackInfo = showingTrackInfo;
            // The bundle keys here must match those written in onSaveInstanceState exactly,
            // including "LastBad7Html".
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            gettingTrackInfo = savedInstanceState.getParcelable("GettingTrackInfo");
            // A fetch that was still running counts as showing info for the max-age choice below.
            if (gettingTrackInfo != null) {
                savedShowingTrackInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            // Pushed to the title view immediately so the previous title survives rotation before
            // the service binds again.
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            // Restores the flags that onCreateOptionsMenu reads, so the refresh item and its
            // progress state survive recreation.
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        Intent intent = getIntent();
        // Extras are read only on a fresh launch; after recreation the bundle is non-null, so
        // rotating does not replay the autoplay request.
        if (intent != null && savedInstanceState == null) {
            autoPlayIndex = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        autoPlayPending = false;

        // When the manager is idle, this decides between requesting the playlist and building it
        // here. When the manager is busy, the result will arrive by broadcast and only the flags
        // are recovered.
        if (!Audio554110_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio554110_track_types,
                    R.array.Audio554110_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // 24 × 60 × 60 × 1000 = 86,400,000 ms, which is one day, passed as the manager's
                // maximum age.
                long maxAge = 24 * 60 * 60 * 1000;  // 24 hours
                if (showingTrackInfo || savedShowingTrackInfo) {
                    maxAge = 0;
                }
                loadPlaylist(maxAge);
            } else {
                // Non-expandable lists are built synchronously from the four resource arrays. The
                // folder prefixes asset paths (onPrepareDialog opens folder + "/" + uri), and the
                // id is the class name, which expandPlaylist also uses.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.folder = "Audio554110/playlist_39";
                builder = builder.addTracks(this,
                        R.array.Audio554110_track_files,
                        R.array.Audio554110_track_titles,
                        R.array.Audio554110_track_descriptions,
                        R.array.Audio554110_track_types);
                builder.source = Playlist.PlaylistSource.AUTOMATIC;   // not Saved or Loaded
                // Modes come from preferences first (see getShuffleMode), so a rebuilt list keeps
                // the user's last choice.
                builder.shuffleMode = getShuffleMode();
                builder.repeatMode = getRepeatMode();
                builder.id = getClass().getName();
                playlist = builder.build();
                // Attaches the adapter for the new list and runs any pending autoplay once the
                // service is bound.
                refreshPlaylistList();
            }
        } else {
            // On a fresh launch the expandable flag is recomputed from the arrays; after
            // recreation it already came from the bundle.
            if (savedInstanceState == null) {
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio554110_track_types,
                        R.array.Audio554110_track_files);
            }
            // If an expansion is already running, the spinner is shown again; PLAYLIST_EXPANDED or
            // ERROR_EXPANDING stops it.
            if (Audio554110_PlaylistManager.isExpanding(this)) {
                startRefresh();
            }
        }

        // volume keys control the music stream
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdHelper.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        // Captures the rotation of the default display, if the window manager returns one.
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }
        // Passing -1 makes applyThemeColors take the active color from the toolbar theme.
        applyThemeColors(-1);
    }

    /**
     * A color of -1 means the active tint is derived from the toolbar theme's text color; any
     * other value is used as is. The inactive tint is then derived from the theme text and the
     * active tint. Shuffle and repeat get the inactive tint here regardless of mode.
     * updateShuffleIcon and updateRepeatIcon apply the mode-specific tint, so they must run after
     * this call for an active mode to show.
     */
    private void applyThemeColors(int color) {
        if (color == -1) {
            int theme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (theme != 0) {
                activeColor = ThemeUtils.getControlColor(ThemeUtils.getTextColor(this, theme));
            }
        } else {
            activeColor = color;
        }
        // Start from the active color so the inactive tint still has a value when no toolbar theme
        // is found.
        inactiveColor = activeColor;
        int theme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (theme != 0) {
            inactiveColor = ThemeUtils.getSecondaryColor(ThemeUtils.getTextColor(this, theme), activeColor);
        }

        ImageView imageView = findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        TextView textView = findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(activeColor);
        }
        textView = findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(activeColor);
        }
        imageView = findViewById(R.id.prev);
        if (imageView != null) {
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = findViewById(R.id.next);
        if (imageView != null) {
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = findViewById(R.id.indicator_shuffle);
        if (imageView != null) {
            imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        textView = findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(activeColor);
        }
    }

    /**
     * False whenever the service or the local playlist is missing; otherwise defers to
     * isSamePlaylist. Prev/next, the service receiver, the seek bar and the play/pause toggle all
     * branch on this.
     */
    private boolean isPlayingThisPlaylist() {
        if (audioService != null && playlist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            return playlist.isSamePlaylist(servicePlaylist);
        }
        return false;
    }

    /**
     * Expanding the refresh action view shows progress. Without a menu item yet, the request is
     * remembered so onCreateOptionsMenu can start it later.
     */
    private void startRefresh() {
        if (refreshItem != null) {
            MenuItemCompat.expandActionView(refreshItem);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    /**
     * The flag is cleared even without a menu item, so a menu built later does not start a spinner
     * for work that has already ended.
     */
    private void stopRefresh() {
        if (refreshItem != null) {
            MenuItemCompat.collapseActionView(refreshItem);
        }
        startProgressWhenReady = false;
    }

    /**
     * Overridden with an empty body, so no superclass behaviour runs when the user leaves.
     */
    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Binds to AudioService, registers the three local receivers once each, and redraws the player
     * controls.
     */
    @Override
    public void onStart() {
        super.onStart();
        playerType = PodcastPreferences.getPlayerType(this);

        // bind to Service to display and control playback
        if (!serviceBound) {
            if (!bindRequested) {
                // Set before bindService so a second onStart before the connection callback does
                // not issue another bind.
                bindRequested = true;
                // BIND_AUTO_CREATE creates the service if it is not running; the intent carries
                // the START action and player type 0.
                Intent intent = new Intent("com.mivorio.dev661033.app997082.audio.action.START", null, this,
                        AudioService.class);
                intent.putExtra("com.mivorio.dev661033.app997082.extra.PLAYER_TYPE", 0);
                bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
            }
        }
        // Each receiver is registered only while its field is null; onStop nulls the fields, so
        // every start and stop pair registers and unregisters exactly once.
        if (audioReceiver == null) {
            // Register handler for events
            IntentFilter filter = new IntentFilter("com.mivorio.dev661033.app997082.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev661033.app997082.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev661033.app997082.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev661033.app997082.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev661033.app997082.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                broadcastManager.registerReceiver(audioReceiver, filter);
            }
        }
        if (ringtoneReceiver == null) {
            // Register handler for events
            IntentFilter filter = new IntentFilter("com.mivorio.dev661033.app997082.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev661033.app997082.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }
        if (playlistReceiver == null) {
            // Register handler for events
            IntentFilter filter = new IntentFilter("com.mivorio.dev661033.app997082.Audio554110.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev661033.app997082.Audio554110.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev661033.app997082.Audio554110.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev661033.app997082.Audio554110.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev661033.app997082.Audio554110.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }

        // Uses whatever audioService reference is held. On a first start it is still null, so the
        // controls show the empty "no track" state until onServiceConnected refreshes them.
        refreshPlayerUi();
    }

    /**
     * Expandable playlists are re-synced with the manager when returning from the background.
     * EXPANDED triggers a new expansion and returns early so no load is also queued. SAVED reloads
     * the saved file with a one-day max age.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdHelper.refresh();
            PlaylistStatus status = Audio554110_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
                long maxAge = 24 * 60 * 60 * 1000;  // 24 hours
                loadPlaylist(maxAge);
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
     * Saves the scroll position (and the playlist's state and index) each time the screen loses
     * focus.
     */
    @Override
    public void onPause() {
        super.onPause();
        // save list position
        saveListState();
        // Clears the flag set by onRetainCustomNonConfigurationInstance.
        retainedInstance = false;
    }

    /**
     * Undoes onStart: it saves the playlist, cancels the cache sweep, unbinds, stops blinking, and
     * unregisters every receiver.
     */
    @Override
    public void onStop() {
        super.onStop();

        if (playlistExpandable) {
            // A save is skipped while the manager is already saving or expanding, so a second
            // request is not queued behind the one in progress.
            if (!Audio554110_PlaylistManager.isSavingOrExpanding(this)) {
                savePlaylist();
            }
        }

        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }
        // Both flags are cleared so the next onStart binds afresh.
        if (serviceBound || bindRequested) {
            // Detach our existing connection.
            unbindService(serviceConnection);
            serviceBound = false;
            bindRequested = false;
        }

        // Stops the pause blink and leaves the current-time view visible.
        resetBlink();

        if (audioReceiver != null) {
            broadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }

        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        // Nulling the view makes the next setTrackTitle look it up again in the current layout.
        trackTitleView = null;
        seekBar = null; // needs to be restored when service is rebound
        // The action view is collapsed and the deferred-start flag cleared; refresh progress is
        // shown again only if a new expansion starts.
        stopRefresh();
    }

    /**
     * Cancels any running info fetch so its callback does not reach a destroyed activity, and
     * drops the service reference.
     */
    @Override
    public void onDestroy() {
        if (trackInfoTaskRef != null) {
            trackInfoTaskRef.cancel(true);
            trackInfoTaskRef = null;
        }
        gettingTrackInfo = null;

        audioService = null;
        super.onDestroy();
    }

    /**
     * Marks that the activity is being kept through a configuration change; onPause clears the
     * mark.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainedInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Writes every field onCreate reads back, under the same keys.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        if (gettingTrackInfo != null) {
            savedInstanceState.putParcelable("GettingTrackInfo", gettingTrackInfo);
        }
        savedInstanceState.putString("LastBad7Html", lastBadHtml);
        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The dialog's scroll offset is captured only while it is visible and inflated; otherwise
        // the last stored trackInfoScrollY is kept.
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
        savedInstanceState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        savedInstanceState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Lower-cases "Audio" and appends "_event", giving "audio_event".
     */
    private static String getEventPrefix() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Starts a fresh expansion of the resource arrays by the playlist manager. The result arrives
     * as PLAYLIST_EXPANDED, or as ERROR with ERROR_EXPANDING, in PlaylistManagerReceiver.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.mivorio.dev661033.app997082.Audio554110.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio554110_PlaylistManager.class);
        // The empty list is built with the same folder, id and modes as the one onCreate builds,
        // and is published through setCurrentPlaylist before the service is started.
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.folder = "Audio554110/playlist_39";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;   // not Saved or Loaded
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.id = getClass().getName();
        Audio554110_PlaylistManager.setCurrentPlaylist(builder.build());
        // Only resource ids are passed; the manager reads the arrays itself. SAVE_AFTER_EXPANDING
        // asks it to write Audio554110_playlist.json afterwards, which is why the EXPANDED handler
        // does not save again.
        intent.putExtra("com.mivorio.dev661033.app997082.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio554110_track_files);
        intent.putExtra("com.mivorio.dev661033.app997082.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio554110_track_titles);
        intent.putExtra("com.mivorio.dev661033.app997082.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio554110_track_descriptions);
        intent.putExtra("com.mivorio.dev661033.app997082.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio554110_track_types);
        intent.putExtra("com.mivorio.dev661033.app997082.PlaylistManager.extra.FILENAME", "Audio554110_playlist.json");
        intent.putExtra("com.mivorio.dev661033.app997082.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        // Shows the refresh spinner, or defers it until the menu exists.
        startRefresh();
    }

    /**
     * The first call creates the adapter and later calls swap in the current playlist. It then
     * restores the scroll position and runs any pending autoplay.
     */
    private void refreshPlaylistList() {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this,
                    this, this, playlist,
                    R.layout.audio_list_row_audio554110));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        restoreListPosition();
        // Autoplay starts a track only if the service is stopped, or is paused on a different
        // list, so it never interrupts playback or a paused track of this same list. For example,
        // with autoPlayIndex 3 and the service paused on this list, nothing plays and the index is
        // still reset to -1.
        if (playlist != null && audioService != null) {
            if (autoPlayIndex >= 0) {
                Playlist servicePlaylist = audioService.getPlaylist();
                boolean samePlaylist = playlist.isSamePlaylist(servicePlaylist);
                if (audioService.isStopped()
                        || (audioService.isPaused() && !samePlaylist)) {
                    playTrack(autoPlayIndex);
                }
                // reset this after autoplay
                autoPlayIndex = -1;
            } else if (autoPlayPending) {
                Playlist servicePlaylist = audioService.getPlaylist();
                boolean samePlaylist = playlist.isSamePlaylist(servicePlaylist);
                if (audioService.isStopped()
                        || (audioService.isPaused() && !samePlaylist)) {
                    playTrack(0);
                }
            } else {
                // Nothing pending; autoPlayPending is already false.
                return;
            }
            autoPlayPending = false;
        }
    }

    /**
     * Runs when the user returns from the system write-settings screen. If the permission is now
     * held and a request is pending, it continues through the storage-permission step; otherwise
     * the pending request is dropped.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == WRITE_SETTINGS_PERMISSION_REQUEST) {
            if (canWriteSettings()) {
                if (pendingRequestType != -1 && pendingRequestItem != -1) {
                    handleRingtonePermission(pendingRequestType, pendingRequestItem);
                }
            } else {
                pendingRequestType = -1;
                pendingRequestItem = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Transport buttons send intents to the bound service; prev and next move the local cursor
     * instead when the service is playing another list. Shuffle toggles and repeat cycles.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    // The service is handed this list and starts at position 0 of its current
                    // index, or of index 0 when there is no list.
                    audioService.setPlaylist(playlist);
                    audioService.resumePosition = 0;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    int index = 0;
                    if (playlist != null) {
                        index = playlist.getCurrentIndex();
                    }
                    intent.putExtra("com.mivorio.dev661033.app997082.extra.TRACK_INDEX", index);
                    intent.putExtra("com.mivorio.dev661033.app997082.extra.PLAYER_TYPE", 0);
                    startService(intent);
                    getEventPrefix();
                    getString(R.string.Audio554110_activity_title);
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
                // When the service plays this list it moves the track. Otherwise only the local
                // cursor moves, and the list is redrawn so the highlighted row follows.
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
                // Toggles between SEQUENTIAL and SHUFFLE and shows a toast naming the new state.
                Playlist.ShuffleMode shuffleModeLocal = getShuffleMode();
                if (shuffleModeLocal == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                // Cycles OFF → ONE_TRACK → ALL_TRACKS → OFF, with a toast at each step.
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
    }

    /**
     * Background sweep that reconciles each track's cache entry with the files on disk and with
     * the service's playback state. It returns Boolean true if any entry changed, and
     * onPostExecute then redraws the list. The activity field must be set before execute, because
     * doInBackground dereferences it immediately.
     */
    final class CacheSyncTask extends AsyncTask {

        Audio554110 activity;

        @Override
        protected Object doInBackground(Object[] objects) {
            // Set whenever an entry's flag or status is written, so the list is redrawn only when
            // something changed.
            boolean anyChanges = false;
            Playlist activityPlaylist = activity.playlist;
            // Requires both a playlist and a cache service; otherwise it returns false with
            // nothing changed.
            if (activityPlaylist != null && activity.cacheService != null) {
                boolean cachingEnabled = CacheSettings.isCacheEnabled();
                boolean downloadNow = CacheSettings.isAutoDownloadEnabled();
                if (activity.audioService != null) {
                    // When the service plays a different list, an empty item stands in for the
                    // current one, so no track here is treated as current.
                    boolean samePlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    AudioItem currentItem = samePlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int size = activity.playlist.size();
                    for (int i = 0; i < size; i++) {
                        // Checked on every iteration so cancel(true) from onStop ends the sweep
                        // part-way through the list.
                        if (isCancelled()) {
                            break;
                        }
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String fromUri = item.uri;
                            boolean isCurrent = item.matches(currentItem);
                            if (activity.cacheService.containsItem(fromUri)) {
                                CacheItem ci = activity.cacheService.getCacheItem(fromUri);
                                // A pinned entry is unpinned when caching is disabled or its file
                                // is gone, so the cache can later clean it.
                                if (ci.cached) {
                                    // item is pinned, check to see if file still exists
                                    boolean failed = (!cachingEnabled || !isCachedFile(activity, ci.fileName));
                                    if (failed) {
                                        // disable flag so cache can be cleaned if necessary
                                        activity.cacheService.setItemFlag(fromUri, false);
                                        anyChanges = true;
                                    }
                                } else {
                                    // item in cache but may not be set to downloaded
                                    boolean available = (ci.state == CacheItem.CacheState.DOWNLOADED);
                                    if (available) {
                                        // check to see if file still exists
                                        boolean failed = (!cachingEnabled || !isCachedFile(activity, ci.fileName));
                                        if (failed) {
                                            // file is missing, same as removing item
                                            activity.cacheService.setItemStatus(fromUri, CacheItem.CacheState.NONE);
                                        } else {
                                            activity.cacheService.setItemFlag(fromUri, true);
                                        }
                                        anyChanges = true;
                                    }
                                }
                                // QUEUED entries are downloaded only with auto-download on, and
                                // only for remote items that are not live streams. PLAYING or
                                // STREAMING marks on anything other than the service's current
                                // track of this list become STOPPED.
                                CacheItem.CacheState status = ci.state;
                                if (downloadNow && status == CacheItem.CacheState.QUEUED) {
                                    if (item.isRemote() && !item.type.isLiveStream()) {
                                        activity.cacheService.download(item.uri);
                                    }
                                } else if (status == CacheItem.CacheState.PLAYING
                                        || status == CacheItem.CacheState.STREAMING) {
                                    if (!samePlaylist || !isCurrent) {
                                        activity.cacheService.setItemStatus(fromUri, CacheItem.CacheState.STOPPED);
                                        anyChanges = true;
                                    }
                                }
                            }
                            // The current track's status mirrors the service: STREAMING or PLAYING
                            // while it plays, PAUSED while paused. This runs whether or not the
                            // track already had a cache entry.
                            if (samePlaylist && isCurrent) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.cacheService.setItemStatus(fromUri, CacheItem.CacheState.STREAMING);
                                    } else {
                                        activity.cacheService.setItemStatus(fromUri, CacheItem.CacheState.PLAYING);
                                    }
                                    anyChanges = true;
                                } else if (activity.audioService.isPaused()) {
                                    activity.cacheService.setItemStatus(fromUri, CacheItem.CacheState.PAUSED);
                                    anyChanges = true;
                                }
                            }
                        }
                    }
                } else {
                    // not playing anything
                    int size = activity.playlist.size();
                    // Without a bound service, only the pin and file checks run; no playback
                    // status is written.
                    for (int i = 0; i < size; i++) {
                        if (isCancelled()) {
                            break;
                        }
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String fromUri = item.uri;
                            if (activity.cacheService.containsItem(fromUri)) {
                                CacheItem ci = activity.cacheService.getCacheItem(fromUri);
                                if (ci.cached) {
                                    // item is pinned, check to see if file still exists
                                    boolean success = (cachingEnabled && isCachedFile(activity, ci.fileName));
                                    if (!success) {
                                        // disable flag so it can be deleted if necessary
                                        activity.cacheService.setItemFlag(fromUri, false);
                                        anyChanges = true;
                                    }
                                } else {
                                    // item not flagged to keep
                                    if (ci.state == CacheItem.CacheState.DOWNLOADED) {
                                        boolean available = (cachingEnabled && isCachedFile(activity, ci.fileName));
                                        if (available) {
                                            // set item to keep
                                            activity.cacheService.setItemFlag(fromUri, true);
                                        } else {
                                            // file is missing, same as removing item
                                            activity.cacheService.setItemStatus(fromUri, CacheItem.CacheState.NONE);
                                        }
                                        anyChanges = true;
                                    }
                                }
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService cacheService = activity.cacheService;
            }
            return anyChanges;
        }

        @Override
        protected void onCancelled() {
        }

        /**
         * Redraws only when the sweep was not cancelled and reported a change.
         */
        @Override
        protected void onPostExecute(Object result) {
            boolean changed = (Boolean) result;
            if (!isCancelled() && changed && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * True only if the cache service is available, the name is non-empty, and a file exists at the
     * path the cache service builds for it. A null or empty name gives false without touching the
     * file system.
     */
    static boolean isCachedFile(Audio554110 activity, String fileName) {
        return activity.cacheService != null && fileName != null && fileName.length() > 0
                && new File(activity.cacheService.getItemPath(fileName)).exists();
    }

    /**
     * The local cursor is moved first so the service receives the list already positioned. Nothing
     * is sent if the adapter returns no item for the index or the service is not yet bound.
     */
    private void playTrack(int trackIndex) {
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = null;
        if (adapter != null) {
            item = (AudioItem) adapter.getItem(trackIndex);
        }
        if (item != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.resumePosition = 0;
                // Auto-resume is turned off and the resume position is zeroed so the chosen track
                // starts from the beginning.
                audioService.setAutoResume(false);
                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("com.mivorio.dev661033.app997082.extra.TRACK_INDEX", trackIndex);
                startService(intent);
                // Forces setTrackTitle to look up the title view again for the new track.
                trackTitleView = null;

                // bind to the service even if service is already started
                if (!serviceBound) {
                    // Binding with the same play intent lets the UI attach even when the service
                    // was started without a connection; if already bound, the controls are simply
                    // redrawn.
                    bindRequested = true;
                    bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
                } else {
                    refreshPlayerUi();
                }
            }
        }
    }

    /**
     * A missing TelephonyManager counts as having phone service. Only a reported PHONE_TYPE_NONE,
     * as on a Wi-Fi-only device, returns false; setRingtone and the context menu use this to block
     * ringtone requests.
     */
    private boolean hasPhoneService() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Only MEDIA_MOUNTED counts, so read-only or absent external storage makes ringtone requests
     * fail with a toast.
     */
    private static boolean isStorageMounted() {
        boolean mounted;
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            // We can read and write the media
            mounted = true;
        } else {
            mounted = false;
        }
        return mounted;
    }

    /**
     * Request codes 1, 2 and 3 are the ringtone request types that handleRingtonePermission passed
     * as codes, each mapped to its RingtoneManager type. An empty result array, as from an
     * interrupted request, does nothing. The pending request is cleared for every code.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingRequestItem, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingRequestItem, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingRequestItem, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingRequestType = -1;
        pendingRequestItem = -1;
    }

    /**
     * Builds each managed dialog once; onPrepareDialog fills it before every showing.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case DIALOG_TRACK_INFO:
                // Inflated on every creation, so trackInfoView always points at the layout of the
                // current dialog.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            // Both OK and cancel clear the flag, so a later rotation does not
                            // bring the dialog back.
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialogInterface) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;
            case DIALOG_GETTING_TRACK_INFO:
                ProgressDialog prog = new ProgressDialog(this);
                dialog = prog;
                prog.setMessage(getString(R.string.getting_track_info));
                prog.setIndeterminate(true);
                // Cancelling the progress dialog cancels the fetch and removes the dialog, so the
                // next request recreates it and onPrepareDialog starts a new fetch.
                prog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        if (trackInfoTaskRef != null) {
                            trackInfoTaskRef.cancel(true);
                            trackInfoTaskRef = null;
                            gettingTrackInfo = null;
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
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
     * True for a non-null URL that differs from the last failed one. For example, with lastBadHtml
     * "u1", asking for "u1" returns false and the info dialog opens without a new fetch; a null
     * URL also returns false.
     */
    private boolean hasNewStatus(String url) {
        return (url != null && !url.equals(lastBadHtml));
    }

    /**
     * Runs before each showing of a managed dialog, including re-showing after recreation. For the
     * info dialog it fills the views from the trackInfo fields; for the progress dialog it starts
     * the fetch for gettingTrackInfo.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == DIALOG_TRACK_INFO) {
            if (showingTrackInfo && trackInfoView != null) {
                // An empty or missing title falls back to the track_has_no_title text.
                TextView title = trackInfoView.findViewById(R.id.title_text);
                if (title != null) {
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                        title.setText(trackInfoTitle);
                    } else {
                        title.setText(getString(R.string.track_has_no_title));
                    }
                }

                // Each optional section (artist, album, year, stream status, description) is shown
                // with its heading and divider only when its text is non-empty; otherwise all
                // three views are hidden.
                View headingView = trackInfoView.findViewById(R.id.artist_heading);
                View lineView = trackInfoView.findViewById(R.id.artist_line);
                TextView textView = trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (headingView != null) {
                        headingView.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoArtist);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (headingView != null) {
                        headingView.setVisibility(View.GONE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                headingView = trackInfoView.findViewById(R.id.album_heading);
                lineView = trackInfoView.findViewById(R.id.album_line);
                textView = trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (headingView != null) {
                        headingView.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoAlbum);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (headingView != null) {
                        headingView.setVisibility(View.GONE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                headingView = trackInfoView.findViewById(R.id.year_heading);
                lineView = trackInfoView.findViewById(R.id.year_line);
                textView = trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (headingView != null) {
                        headingView.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoYear);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (headingView != null) {
                        headingView.setVisibility(View.GONE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                headingView = trackInfoView.findViewById(R.id.shoutcast_heading);
                lineView = trackInfoView.findViewById(R.id.shoutcast_line);
                textView = trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (headingView != null) {
                        headingView.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoShoutcast);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (headingView != null) {
                        headingView.setVisibility(View.GONE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                headingView = trackInfoView.findViewById(R.id.description_heading);
                lineView = trackInfoView.findViewById(R.id.description_line);
                textView = trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (headingView != null) {
                        headingView.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoDescription);
                        textView.setVisibility(View.VISIBLE);
                        final ScrollView scrollView = trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // The restore is posted so it runs after the new text has been laid
                            // out; scrolling earlier could be limited by the previous content
                            // height.
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (headingView != null) {
                        headingView.setVisibility(View.GONE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == DIALOG_GETTING_TRACK_INFO) {
            // The item is read from the field set by the caller just before showDialog.
            final AudioItem item = gettingTrackInfo;
            if (item != null) {
                // Live streams fetch stream metadata unless their URL failed before, in which case
                // the dialog shows with empty stream info.
                if (item.type.isLiveStream()) {
                    boolean newStatus = hasNewStatus(item.uri);
                    if (newStatus) {
                        gettingTrackInfo = item;
                        MetadataTask.LoadCallback callback = new MetadataCallback(this, item);
                        MetadataTask task = new MetadataTask(callback);
                        trackInfoTaskRef = task;
                        task.execute(new String[]{item.uri});
                    } else {
                        showTrackInfo(item, ShoutcastInfo.empty());
                    }
                } else {
                    gettingTrackInfo = item;
                    FileLoadCallback callback = new FileLoadCallback(this, item);
                    // Asset tracks are opened from the playlist folder. For example, folder
                    // "Audio554110/playlist_39" and uri "a.mp3" give
                    // "Audio554110/playlist_39/a.mp3"; an empty folder leaves the uri unchanged.
                    if (item.isAsset()) {
                        AssetInfoTask task = new AssetInfoTask(callback);
                        trackInfoTaskRef = task;
                        try {
                            String uri = item.uri;
                            String folder = playlist != null ? playlist.folder : "Audio554110/playlist_39";
                            if (folder != null && !"".equals(folder)) {
                                uri = folder + "/" + uri;
                            }
                            AssetFileDescriptor afd = getAssets().openFd(uri);
                            task.execute(new AssetFileDescriptor[]{afd});
                        } catch (IOException e) {
                            // On failure the fetch state is cleared and an error toast is posted
                            // through the UI handler; the posted runnable also removes the
                            // progress dialog.
                            e.printStackTrace();
                            trackInfoTaskRef = null;
                            gettingTrackInfo = null;
                            if (uiHandler != null) {
                                uiHandler.post(new ItemErrorRunnable(this, item));
                            }
                        }
                    } else {
                        // Non-asset tracks are read by path or URI through FileInfoTask.
                        FileInfoTask task = new FileInfoTask(callback);
                        trackInfoTaskRef = task;
                        task.execute(new String[]{item.uri});
                    }
                }
            } else if (uiHandler != null) {
                // Without an item there is nothing to fetch, so dismissal of the progress dialog
                // is posted to run after this prepare call returns.
                uiHandler.post(new DismissProgressRunnable(this));
            }
        }
    }

    /**
     * Holds an explicit activity reference instead of being an inner class; it carries a stream's
     * metadata result back to the activity.
     */
    static final class MetadataCallback implements MetadataTask.LoadCallback {
        private final Audio554110 activity;
        private final AudioItem item;

        MetadataCallback(Audio554110 activity, AudioItem item) {
            this.activity = activity;
            this.item = item;
        }

        @Override
        public void onLoaded(ShoutcastInfo info) {
            activity.showTrackInfo(item, info);
        }

        @Override
        public void onError(String url, int code) {
            // Only codes -3 and -1 record the URL as failed; hasNewStatus then skips refetching
            // it.
            if (code == -3 || code == -1) {
                activity.lastBadHtml = url;
            }
        }
    }

    /**
     * Turns a file's tag data into the info-dialog fields and swaps the progress dialog for the
     * info dialog.
     */
    static final class FileLoadCallback implements TrackInfoCallback {
        private final Audio554110 activity;
        private final AudioItem item;

        FileLoadCallback(Audio554110 activity, AudioItem item) {
            this.activity = activity;
            this.item = item;
        }

        @Override
        public void onTrackInfo(TrackInfo trackInfo) {
            // A null result becomes empty strings, which hides those sections; the title falls
            // back to the playlist item's title when empty.
            String title = trackInfo != null ? trackInfo.title : "";
            String album = trackInfo != null ? trackInfo.album : "";
            String artist = trackInfo != null ? trackInfo.artist : "";
            String year = trackInfo != null ? trackInfo.year : "";
            activity.trackInfoTaskRef = null;
            activity.gettingTrackInfo = null;
            // The progress dialog is removed before the info dialog is shown, so the two are not
            // on screen together.
            activity.removeDialog(DIALOG_GETTING_TRACK_INFO);
            activity.trackInfoTitle = title != null && title.length() > 0 ? title : item.title;
            activity.trackInfoAlbum = album;
            activity.trackInfoArtist = artist;
            activity.trackInfoYear = year;
            activity.trackInfoShoutcast = "";
            activity.trackInfoDescription = item.description;
            activity.trackInfoScrollY = 0;
            activity.showingTrackInfo = true;
            activity.showDialog(DIALOG_TRACK_INFO);
        }
    }

    /**
     * Dismisses the progress dialog and reports the failure by title, or by URI when the title is
     * empty.
     */
    static class ItemErrorRunnable implements Runnable {
        private final Audio554110 activity;
        private final AudioItem item;

        ItemErrorRunnable(Audio554110 activity, AudioItem item) {
            this.activity = activity;
            this.item = item;
        }

        @Override
        public void run() {
            activity.removeDialog(DIALOG_GETTING_TRACK_INFO);
            String nameOrUrl;
            if (item.title == null || item.title.length() == 0) {
                nameOrUrl = item.uri;
            } else {
                nameOrUrl = item.title;
            }
            String text = activity.getString(R.string.unable_to_obtain_track_info, nameOrUrl);
            Toast.makeText(activity, text, Toast.LENGTH_LONG).show();
        }
    }

    static class DismissProgressRunnable implements Runnable {
        private final Audio554110 activity;

        DismissProgressRunnable(Audio554110 activity) {
            this.activity = activity;
        }

        @Override
        public void run() {
            activity.removeDialog(DIALOG_GETTING_TRACK_INFO);
        }
    }

    /**
     * From API 23 on, the system write-settings permission must be checked with
     * Settings.System.canWrite; earlier versions grant it implicitly.
     */
    private boolean canWriteSettings() {
        boolean hasPermission;
        if (Build.VERSION.SDK_INT >= 23) {
            if (Settings.System.canWrite(this)) {
                hasPermission = true;
            } else {
                hasPermission = false;
            }
        } else {
            hasPermission = true;
        }
        return hasPermission;
    }

    /**
     * Remembers the request, then explains why the permission is needed. OK opens the system
     * screen for this package with request code 50, and onActivityResult resumes from there;
     * Cancel or dismissing drops the request.
     */
    private void requestWriteSettings(final int requestType, int requestItem) {
        pendingRequestType = requestType;
        pendingRequestItem = requestItem;
        String rationale = getString(R.string.write_settings_permission_request);
        showPermissionDialog(rationale, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // One listener serves both buttons, so the button id decides the outcome.
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.mivorio.dev661033.app997082"));
                        startActivityForResult(intent, WRITE_SETTINGS_PERMISSION_REQUEST);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        // cancel request
                        pendingRequestType = -1;
                        pendingRequestItem = -1;
                        break;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                // cancel request
                pendingRequestType = -1;
                pendingRequestItem = -1;
            }
        });
    }

    /**
     * The same listener is attached to OK and Cancel and told which was pressed; back or outside
     * taps go to the cancel listener.
     */
    private void showPermissionDialog(String rationale, DialogInterface.OnClickListener onClickListener, DialogInterface.OnCancelListener onCancelListener) {
        new AlertDialog.Builder(this)
                .setMessage(rationale)
                .setPositiveButton(android.R.string.ok, onClickListener)
                .setNegativeButton(android.R.string.cancel, onClickListener)
                .setOnCancelListener(onCancelListener)
                .create()
                .show();
    }

    /**
     * Called from MetadataCallback, which may run off the main thread, so all dialog and field
     * work is posted through uiHandler. With no handler, nothing is shown.
     */
    void showTrackInfo(final AudioItem item, final ShoutcastInfo info) {
        trackInfoTaskRef = null;
        gettingTrackInfo = null;
        if (uiHandler != null) {
            uiHandler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                    // Compared by identity against the shared empty instance, which counts as no
                    // metadata.
                    if (info != null && info != ShoutcastInfo.empty()) {
                        String NL = System.getProperty("line.separator");
                        if (info.getSongTitle().length() > 0) {
                            // The song title is appended after a blank line. For example, "Radio
                            // X" with song "Tune" gives "Radio X", an empty line, then "Tune".
                            trackInfoTitle = item.title + NL + NL + info.getSongTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }
                        StringBuilder shoutcastText = new StringBuilder();
                        // Five lines: online or offline (non-zero status means online), current
                        // and unique listeners, peak listeners, maximum listeners, then bitrate.
                        shoutcastText.append(getString(info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)).append(NL);
                        shoutcastText.append(getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners)).append(NL);
                        shoutcastText.append(getString(R.string.metadata_peak_listeners, info.peakListeners)).append(NL);
                        shoutcastText.append(getString(R.string.metadata_max_listeners, info.maxListeners)).append(NL);
                        shoutcastText.append(getString(R.string.metadata_bitrate, info.bitrate));
                        trackInfoShoutcast = shoutcastText.toString();
                    } else {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }
                    // Streams have no artist, album or year, so those sections are hidden.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;

                    showDialog(DIALOG_TRACK_INFO);
                    hasNewStatus(item.uri);
                }
            });
        }
    }

    /**
     * Checks, in order, external storage, the playlist, a valid index, that the item is not a live
     * stream, and that a phone exists when a ringtone is requested. Only then is
     * SetRingtoneService started with the item, the folder and the ringtone type. Notification and
     * alarm sounds are allowed without phone service.
     */
    private void setRingtone(int itemIndex, int ringtoneType) {
        if (isStorageMounted()) {
            if (playlist != null) {
                AudioItem item = null;
                if (playlist.isValidIndex(itemIndex)) {
                    item = playlist.getItem(itemIndex);
                }
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        String typeName = getTypeName(ringtoneType);
                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream, typeName),
                                Toast.LENGTH_LONG).show();
                    } else if (!hasPhoneService() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this,
                                R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                    } else {
                        // The folder lets the service locate asset tracks; the outcome is
                        // broadcast as RINGTONE_SET or ERROR to SetRingtoneReceiver.
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.mivorio.dev661033.app997082.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.mivorio.dev661033.app997082.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.mivorio.dev661033.app997082.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                        startService(intent);
                    }
                } else {
                    Toast.makeText(this,
                            R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            String typeName = getTypeName(ringtoneType);
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage, typeName),
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Inflates the list menu, keeps or removes the share and refresh items, and replays a refresh
     * spinner that was requested before the menu existed.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (showShareOptionDefault) {
            MenuItem share = menu.findItem(R.id.share);
            if (share != null) {
                share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (share != null) {
                    share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    share.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        if (needRefreshAction) {
            // Keeping this reference is what lets startRefresh and stopRefresh expand and collapse
            // the action view.
            refreshItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                startRefresh();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.createOptionsMenu(inflater, menu);
    }

    /**
     * Runs each time the menu opens, checking the sub-menu entries that match the current shuffle
     * and repeat modes; an unknown repeat mode checks the off entry.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            SubMenu shuffleMenu = item.getSubMenu();
            if (shuffleMenu != null) {
                Playlist.ShuffleMode shuffleModeLocal = getShuffleMode();
                int id;
                if (shuffleModeLocal == Playlist.ShuffleMode.SEQUENTIAL) {
                    id = R.id.shuffle_mode_off;
                } else {
                    id = R.id.shuffle_mode_on;
                }
                item = shuffleMenu.findItem(id);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            SubMenu repeatMenu = item.getSubMenu();
            if (repeatMenu != null) {
                Playlist.RepeatMode mode = getRepeatMode();
                int id;
                switch (mode) {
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
                item = repeatMenu.findItem(id);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Handles toolbar actions. Refresh saves the scroll position and re-expands the playlist;
     * share sends plain text; the mode entries set modes without a toast. The shuffle entries
     * leave handled false, so after changing mode the item is also passed to the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
            case R.id.refresh:
                saveListState();
                expandPlaylist();
                getEventPrefix();
                getString(R.string.Audio554110_activity_title);
                handled = true;
                break;
            case R.id.share: {
                String text = "";
                // Prefers the service's now-playing text, skipping the no_track placeholder,
                // followed by the stream URI for remote items. Otherwise it uses the local current
                // item. For example, text "Song" with a remote uri u gives listening_to("Song") +
                // " " + u.
                if (audioService != null && audioService.hasCurrentTrack()) {
                    String currentSong = audioService.getNowPlayingText();
                    if (currentSong != null && currentSong.length() > 0 && !currentSong.equals(getString(R.string.no_track))) {
                        text = getString(R.string.listening_to, currentSong);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isRemote()) {
                        if (text.length() > 0) {
                            text = text + " ";
                        }
                        text = text + currentItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    AudioItem currentItem = playlist.getCurrentItem();
                    text = buildListeningText(currentItem);
                }
                // With nothing to describe, the share text names the app.
                if (text.length() == 0) {
                    text = getString(R.string.listening_to, AppInfo.getAppName(this, appNameResId));
                }
                Intent share = new Intent(Intent.ACTION_SEND);
                share.setType("text/plain");
                share.putExtra(Intent.EXTRA_TEXT, text);
                startActivity(share);
                handled = true;
                break;
            }
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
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
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            case R.id.goto_current_track:
                int message = R.string.no_current_track;
                if (playlist != null && playlist.getCurrentIndex() != -1) {
                    // Scrolls to the playlist's current index, or shows no_current_track when
                    // there is none.
                    layoutManager.scrollToPosition(playlist.getCurrentIndex());
                } else {
                    Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                }
                handled = true;
                break;
            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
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
     * Group ids encode the action (6 info, 1 ringtone, 2 notification, 3 alarm, 4 share), and the
     * item id carries the playlist position that onContextItemSelected acts on. An invalid
     * position yields an empty menu.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (showRingtoneOption) {
                // Ringtone is offered only on devices with phone service.
                if (hasPhoneService()) {
                    menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
                }
            }

            if (showNotificationOption) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }

            if (showAlarmOption) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }

            if (showShareOption) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * The group id selects the action and the item id is the playlist position; an item id of -1
     * and unknown groups go to the superclass.
     */
    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        int itemId = menuItem.getItemId();
        if (itemId == -1) {
            return super.onContextItemSelected(menuItem);
        }
        switch (menuItem.getGroupId()) {
            // Pauses only if the service is playing this list at this very index, resetting its
            // resume position first.
            case 16:
                // Pause
                if (audioService != null && playlist != null) {
                    boolean isSameItem = (playlist.isSamePlaylist(audioService.getPlaylist())
                            && playlist.isCurrentIndex(itemId));
                    if (isSameItem) {
                        audioService.resumePosition = 0;
                        audioService.setAutoResume(false);
                        startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                    }
                }
                break;
            case 17:
                // Stop
                if (audioService != null && playlist != null) {
                    boolean isSameItem = (playlist.isSamePlaylist(audioService.getPlaylist())
                            && playlist.isCurrentIndex(itemId));
                    if (isSameItem) {
                        audioService.resumePosition = 0;
                        audioService.setAutoResume(false);
                        startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                    }
                }
                break;
            // Groups 14 and 15 both play the track at this position through playTrack.
            case 14:
                // Listen Online
                playTrack(itemId);
                getEventPrefix();
                getString(R.string.Audio554110_activity_title);
                break;
            case 13:
                // Cancel Download
                if (playlist != null && cacheService != null) {
                    AudioItem item = playlist.getItem(itemId);
                    if (item != null) {
                        cacheService.cancelDownload(item.uri);
                    }
                }
                break;
            // Remote, non-live items are downloaded through the bound cache service, or otherwise
            // through a DOWNLOAD intent with AUTOPLAY false.
            case 12:
                // Download
                if (playlist != null) {
                    AudioItem item = playlist.getItem(itemId);
                    if (item != null && item.isRemote()
                            && !item.type.isLiveStream()) {
                        if (cacheService != null) {
                            cacheService.download(item.uri);
                        } else {
                            Intent intent = new Intent("com.mivorio.dev661033.app997082.AudioCache.action.DOWNLOAD", null,
                                    getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev661033.app997082.extra.FROM_URI", item.uri);
                            intent.putExtra("com.mivorio.dev661033.app997082.extra.AUTOPLAY", false);
                            startService(intent);
                        }
                    }
                }
                break;
            case 15:
                // Play Now
                playTrack(itemId);
                getEventPrefix();
                getString(R.string.Audio554110_activity_title);
                break;
            // Builds a PLAY intent for this track and wraps it in a PendingIntent that is handed
            // to the download request, so playback can be triggered from the cache side. It also
            // carries a PendingIntent that reloads the saved playlist file.
            case 11:
                // Download and Play
                if (playlist != null) {
                    AudioItem item = playlist.getItem(itemId);
                    if (item != null && item.isRemote()
                            && !item.type.isLiveStream()) {
                        // Fresh request codes from IdGenerator keep these PendingIntents from
                        // matching earlier ones, whose extras would otherwise be reused, because
                        // extras are not part of PendingIntent matching.
                        int requestCode = IdGenerator.next();
                        Playlist listToPlay = playlist;
                        String itemToPlayName = item.title;
                        Intent intent = new Intent("com.mivorio.dev661033.app997082.audio.action.PLAY", null,
                                this, AudioService.class);
                        intent.putExtra("com.mivorio.dev661033.app997082.extra.TRACK_INDEX", itemId);
                        intent.putExtra("com.mivorio.dev661033.app997082.extra.PLAYER_TYPE", 0);
                        if (listToPlay != null) {
                            intent.putExtra("com.mivorio.dev661033.app997082.extra.PLAYLIST_ID", listToPlay.id);
                        }
                        intent.putExtra("com.mivorio.dev661033.app997082.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio554110_PlaylistManager.getActionPrefix());
                        if (itemToPlayName != null && !itemToPlayName.isEmpty()) {
                            intent.putExtra("com.mivorio.dev661033.app997082.extra.TITLE", itemToPlayName);
                        }
                        Intent loadIntent = Audio554110_PlaylistManager.createLoadIntent(this, "Audio554110_playlist.json");
                        int loadRequestCode = IdGenerator.next();
                        PendingIntent pendingLoadIntent = PendingIntent.getService(this, loadRequestCode, loadIntent, 0);
                        intent.putExtra("com.mivorio.dev661033.app997082.extra.PLAYLIST_LOAD_INTENT", pendingLoadIntent);

                        PendingIntent pendingIntent = PendingIntent.getService(this, requestCode, intent, 0);
                        if (pendingIntent != null) {
                            if (cacheService != null) {
                                cacheService.startDownload(item.uri, false, true, pendingIntent);
                            } else {
                                Intent downloadIntent = new Intent("com.mivorio.dev661033.app997082.AudioCache.action.DOWNLOAD", null,
                                        getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.mivorio.dev661033.app997082.extra.FROM_URI", item.uri);
                                downloadIntent.putExtra("com.mivorio.dev661033.app997082.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("com.mivorio.dev661033.app997082.extra.AUTOPLAY_INTENT", pendingIntent);
                                startService(downloadIntent);
                            }
                            getEventPrefix();
                            getString(R.string.Audio554110_activity_title);
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            // For the service's current track, playback seeks to 0 and the saved progress is
            // cleared; for other tracks only the cached progress is cleared. The list is then
            // redrawn to show the reset.
            case 18:
                // Reset
                if (audioService != null && playlist != null) {
                    boolean shouldResetUi = false;
                    boolean isSameItem = (playlist.isSamePlaylist(audioService.getPlaylist())
                            && playlist.isCurrentIndex(itemId));
                    if (isSameItem) {
                        audioService.resumePosition = 0;
                        audioService.setAutoResume(false);
                        audioService.seekTo(0);
                        if (cacheService != null) {
                            cacheService.setItemProgress(playlist.getUri(itemId), 0);
                        }
                        shouldResetUi = true;
                    } else if (cacheService != null) {
                        cacheService.setItemProgress(playlist.getUri(itemId), 0);
                        shouldResetUi = true;
                    }
                    if (shouldResetUi) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            // Deletes the cached file, directly or through a DELETE intent when the cache service
            // is not bound.
            case 19:
                if (playlist != null) {
                    AudioItem item = playlist.getItem(itemId);
                    if (item != null) {
                        if (cacheService != null) {
                            cacheService.deleteCacheFile(item.uri);
                        } else {
                            Intent intent = new Intent("com.mivorio.dev661033.app997082.AudioCache.action.DELETE", null,
                                    getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev661033.app997082.extra.FROM_URI", item.uri);
                            startService(intent);
                        }
                    }
                }
                break;
            // Notification, alarm and ringtone (groups 2, 3 and 1) first need the write-settings
            // permission, then the storage permission in handleRingtonePermission.
            case 2:
                // Set notification
                if (showNotificationOption) {
                    if (canWriteSettings()) {
                        handleRingtonePermission(2, itemId);
                    } else {
                        requestWriteSettings(2, itemId);
                    }
                }
                break;
            case 3:
                // Set alarm
                if (showAlarmOption) {
                    if (canWriteSettings()) {
                        handleRingtonePermission(3, itemId);
                    } else {
                        requestWriteSettings(3, itemId);
                    }
                }
                break;
            // Sets the item before showDialog because onPrepareDialog reads it to start the fetch.
            case 6:
                if (playlist != null) {
                    AudioItem item = playlist.getItem(itemId);
                    if (item != null) {
                        gettingTrackInfo = item;
                        showDialog(DIALOG_GETTING_TRACK_INFO);
                    }
                }
                break;
            case 1:
                // Set ringtone
                if (showRingtoneOption) {
                    if (canWriteSettings()) {
                        handleRingtonePermission(1, itemId);
                    } else {
                        requestWriteSettings(1, itemId);
                    }
                }
                break;
            // Shares the item's title, details and URL, or names the app when the item has nothing
            // to describe.
            case 4:
                // Share
                if (showShareOption) {
                    Intent intent = null;
                    if (playlist != null) {
                        AudioItem theItem = playlist.getItem(itemId);
                        if (theItem != null) {
                            String message = buildListeningText(theItem);
                            if (message.length() == 0) {
                                message = getString(R.string.listening_to, AppInfo.getAppName(this, appNameResId));
                            }
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, message);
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
            default:
                return super.onContextItemSelected(menuItem);
        }
        return true;
    }

    /**
     * Records the request first so onRequestPermissionsResult can find the item. The request type
     * (1 to 3) doubles as the permission request code. Without storage permission it asks, showing
     * a rationale dialog when Android says one is due. With permission it dispatches at once and
     * clears the pending request.
     */
    private void handleRingtonePermission(int requestType, int itemId) {
        pendingRequestType = requestType;
        pendingRequestItem = itemId;

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                String permissionRationale = getString(R.string.file_save_permission_request);
                showPermissionDialog(permissionRationale, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Audio554110.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestType);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                // cancel request
                                pendingRequestType = -1;
                                pendingRequestItem = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // cancel request
                        pendingRequestType = -1;
                        pendingRequestItem = -1;
                    }
                });
                return;
            }
            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestType);
            return;
        }
        // has permission
        switch (requestType) {
            case 1:
                setRingtone(itemId, RingtoneManager.TYPE_RINGTONE);
                break;
            case 2:
                setRingtone(itemId, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case 3:
                setRingtone(itemId, RingtoneManager.TYPE_ALARM);
                break;
            default:
                break;
        }

        pendingRequestType = -1;
        pendingRequestItem = -1;
    }

    /**
     * Maps the three RingtoneManager types to their display names; any other type throws, and
     * setRingtone passes only these three.
     */
    private String getTypeName(int type) {
        String typeName = null;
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
                throw new IllegalArgumentException("Invalid type: " + String.valueOf(type));
        }
        return typeName;
    }

    /**
     * Builds the title, optional details in brackets, then the URL. Example: title "Song", artist
     * "Band", no album, year "1999" and URL u give "Song (Band, 1999) u". Without a title, only
     * the URL is used. A non-empty result is wrapped in the listening_to string.
     */
    private String buildListeningText(AudioItem item) {
        String text = "";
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
                if (item.isRemote()) {
                    // The title is non-empty here, so a space always separates it from the URL.
                    text = (title.length() > 0 ? title + " " : title) + item.uri;
                } else {
                    text = title;
                }
            } else {
                String url = item.uri;
                if (url != null && url.length() > 0) {
                    text = item.uri;
                }
            }
        }
        return text.length() > 0 ? getString(R.string.listening_to, text) : text;
    }

    /**
     * The preference read never yields null while getPrefs returns a file, because a missing key
     * defaults to OFF; the playlist and service fallbacks apply only when there are no
     * preferences.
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
     * Works like getRepeatMode, with a missing key read as SEQUENTIAL.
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
     * Applies the mode to the service and to the local list, updates the icon, persists the name
     * under REPEAT_MODE, and shows the message if one is given.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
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
                // commit writes synchronously, so the saved mode is in place before the next
                // getRepeatMode.
                editor.commit();
            }
        }
        showToast(message);
    }

    /**
     * Shuffling the local list also reshuffles the service's list only when its order differs from
     * the local one. After onServiceConnected both may be the same object, already shuffled above,
     * and hasSameOrder then prevents a second shuffle. Switching to SEQUENTIAL reorders neither
     * list here.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleModeLocal, String message) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleModeLocal;
            if (shuffleModeLocal == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist servicePlaylist = null;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleModeLocal;
            boolean shuffle = false;
            if (shuffleModeLocal == Playlist.ShuffleMode.SHUFFLE) {
                if (playlist != null) {
                    shuffle = !servicePlaylist.hasSameOrder(playlist);
                } else {
                    shuffle = true;
                }
            }
            if (shuffle) {
                servicePlaylist.shuffle();
            }
        }
        updateShuffleIcon(shuffleModeLocal);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleModeLocal.name());
                editor.commit();
            }
        }
        showToast(message);
    }

    /**
     * Returns null only without a preferences file. Enum.valueOf throws if the stored string names
     * no constant, so only names written by setRepeatMode belong under this key.
     */
    private Playlist.RepeatMode getSavedRepeatMode() {
        Playlist.RepeatMode mode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            String repeatModeStr = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            mode = Playlist.RepeatMode.valueOf(repeatModeStr);
        }
        return mode;
    }

    /**
     * Same as getSavedRepeatMode, for the PLAYLIST_MODE key written by setShuffleMode.
     */
    private Playlist.ShuffleMode getSavedShuffleMode() {
        Playlist.ShuffleMode shuffleModeLocal = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            String shuffleMode = prefs.getString("PLAYLIST_MODE",
                    Playlist.ShuffleMode.SEQUENTIAL.name());
            shuffleModeLocal = Playlist.ShuffleMode.valueOf(shuffleMode);
        }
        return shuffleModeLocal;
    }

    /**
     * Uses the activity's private preferences, a different file from getPrefs; with no saved value
     * it scrolls to 0.
     */
    private void restoreListPosition() {
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    /**
     * Stores the first fully visible row, or 0 when there is none (NO_POSITION). When a playlist
     * exists, it also stores the player state and current index.
     */
    private void saveListState() {
        if (layoutManager != null) {
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == RecyclerView.NO_POSITION) {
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

    /**
     * A null or empty message shows nothing, which is how the menu paths set modes without a
     * toast.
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
     * Named file holding REPEAT_MODE and PLAYLIST_MODE.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.mivorio.dev661033.app997082.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * OFF uses the repeat icon with the inactive tint. ONE_TRACK uses the repeat-one icon with the
     * active tint. ALL_TRACKS uses the repeat icon, and its last filter leaves it with the active
     * tint.
     */
    private void updateRepeatIcon(Playlist.RepeatMode mode) {
        ImageView imageView = findViewById(R.id.indicator_repeat);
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
     * SHUFFLE only changes the tint to active and keeps the current drawable; the other cases
     * reset to the shuffle icon with the inactive tint.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode shuffleModeLocal) {
        ImageButton imageButton = findViewById(R.id.indicator_shuffle);
        if (imageButton != null) {
            switch (shuffleModeLocal) {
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
     * Asks the manager to load Audio554110_playlist.json if it is no older than maxAge. The reply
     * is PLAYLIST_LOADED, or PLAYLIST_NOT_LOADED, which triggers expandPlaylist.
     */
    private void loadPlaylist(long maxAge) {
        Intent intent = new Intent("com.mivorio.dev661033.app997082.Audio554110.PlaylistManager.action.LOAD", null,
                this, Audio554110_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev661033.app997082.PlaylistManager.extra.FILENAME", "Audio554110_playlist.json");
        intent.putExtra("com.mivorio.dev661033.app997082.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    /**
     * The current list is published through setCurrentPlaylist before the service starts, and the
     * manager then writes it to the same file that loadPlaylist reads.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.mivorio.dev661033.app997082.Audio554110.PlaylistManager.action.SAVE", null,
                this, Audio554110_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev661033.app997082.PlaylistManager.extra.FILENAME", "Audio554110_playlist.json");
        Audio554110_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * When the service plays this list, it enables the seek bar, sets its range to the track
     * duration, fills the times and title, and starts the one-second updater while playing.
     * Otherwise it resets every control to the "no track" state and redraws the list.
     */
    private void refreshPlayerUi() {
        seekBar = findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlayingThisPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.hasCurrentTrack()) {
                    seekBar.setMax(audioService.getDuration());
                    // The title is taken from the service only when none is shown or it still
                    // reads no_track, so an error message set by a broadcast is not overwritten.
                    if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int position = audioService.getPosition();
                    // -1 from the service means no position, which is shown as 0:00.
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
                    if (audioService.isPlaying()) {
                        // Starts the updater, which reposts itself every second while playing.
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
                        // Only user drags seek; progress set by code also fires this callback with
                        // fromUser false and is ignored.
                        if (fromUser && audioService != null) {
                            if (isPlayingThisPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTime(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar bar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar bar) {
                    }
                });
                setPlayPauseVisible(audioService.isPlaying());
                return;
            }
            seekBar.setEnabled(false);
            seekBar.setProgress(0);
            setPlayPauseVisible(false);
            setCurrentTime("0:00");
            setTotalTime("0:00");
            setTrackTitle(getString(R.string.no_track));
            resetBlink();
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Exactly one of play and pause is visible; pause shows only while playing and only when the
     * service plays this list.
     */
    private void setPlayPauseVisible(boolean playing) {
        boolean showPause = playing && isPlayingThisPlaylist();
        if (playButton == null) {
            playButton = findViewById(R.id.play);
        }
        if (playButton != null) {
            if (showPause) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = findViewById(R.id.pause);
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
     * Looks up the view once, then reuses it.
     */
    private void setTotalTime(String text) {
        if (totalTimeView == null) {
            totalTimeView = findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    private void setCurrentTime(String text) {
        if (currentTimeView == null) {
            currentTimeView = findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    // Hands the loaded playlist to the service, keeping the service's current track when it plays the same list
    private void syncServicePlaylist(Playlist playlistFromBroadcast) {
        // If the service's list already equals the local one, index matching is skipped. If the
        // service holds an unrelated list, it returns without handing anything over. Otherwise the
        // new list's index is set to the track the service is actually playing, before the list is
        // given to the service along with its state.
        if (audioService != null && playlistFromBroadcast != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                if (!servicePlaylist.isEqualTo(playlist)) {
                    if (!servicePlaylist.isSamePlaylist(playlistFromBroadcast)) {
                        return;
                    }
                    int currentIndex = servicePlaylist.getCurrentIndex();
                    // The service's index is trusted only if it still points at the service's
                    // current item. Otherwise the item is looked up in the new list, first as an
                    // item and then by URI. For example, a service index of -1 while playing uri
                    // u, which sits at position 4 in the new list, gives 4.
                    if (currentIndex == -1 || !AudioItem.same(servicePlaylist.getItem(currentIndex), audioService.getCurrentItem())) {
                        // nothing playing OR not same as service
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            currentIndex = playlistFromBroadcast.indexOf(currentItem);
                            if (currentIndex == -1) {
                                currentIndex = playlistFromBroadcast.indexOf(currentItem.uri);
                            }
                        } else {
                            currentIndex = -1;
                        }
                    }
                    // An index of -1 or one out of range leaves the new list's own index
                    // unchanged.
                    if (playlistFromBroadcast.isValidIndex(currentIndex)) {
                        playlistFromBroadcast.setCurrentIndex(currentIndex);
                    }
                }
                playlistFromBroadcast.playerState = audioService.getState();
            }
            audioService.setPlaylist(playlistFromBroadcast);
            audioService.resumePosition = 0;
        }
    }

    /**
     * Installs the cache service from the binder, points it at audio_cache.dat, and merges this
     * screen's Audio554110_cache.dat into it.
     */
    private final ServiceConnection cacheConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            cacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
            cacheBound = true;

            cacheService.setCurrentCache("audio_cache.dat");
            cacheService.mergeCache("Audio554110_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            playbackController = null;
        }
    };

    /**
     * On connect, it redraws the controls, starts the blink if paused on this list, reconciles the
     * two playlist copies, runs pending autoplay, and updates the mode icons last.
     */
    private final ServiceConnection serviceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
            serviceBound = true;
            refreshPlayerUi();
            // A paused service starts the blinking timer.
            if (audioService != null && isPlayingThisPlaylist()
                    && audioService.getState() == AudioService.PlaybackState.Paused) {
                // default for blinkState is false
                if (blinkTimer != null) {
                    blinkTimer.start();
                }
            }
            // If the service already plays this list, the activity adopts the service's instance
            // so both share one object. If the service's list is missing or empty, the local list
            // is handed over. A different non-empty list is left alone.
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (playlist.isSamePlaylist(servicePlaylist)) {
                        // copy any changes
                        playlist = servicePlaylist;
                        audioService.resumePosition = 0;
                        audioService.setAutoResume(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.resumePosition = 0;
                    audioService.setAutoResume(false);
                }
                // Autoplay is consumed here when the playlist was ready before the bind;
                // refreshPlaylistList covers the opposite order.
                if (autoPlayIndex >= 0) {
                    playTrack(autoPlayIndex);
                    autoPlayIndex = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }
            // Icons are updated after the list swap so they reflect the modes now in effect.
            updateShuffleIcon(getShuffleMode());
            updateRepeatIcon(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared; audioService keeps its last reference until onDestroy.
            serviceBound = false;
        }
    };
    /**
     * Each tick toggles the current-time view, making the time blink while paused. It starts on
     * pause and stops in resetBlink; the tick interval is set by BlinkTimer.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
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
     * Created while the activity is constructed, on the main thread, so runnables posted from
     * background callbacks run on the UI thread.
     */
    private final Handler uiHandler = new Handler();
    /**
     * Updates the seek bar and current time, then reposts itself one second later while the
     * service is playing. It stops once playback stops or seekBar is nulled in onStop.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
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
                        // Re-run again in 1 second
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    /**
     * Stops the blink and forces the time visible so it is not left hidden mid-blink; this does
     * nothing until the time view has been looked up.
     */
    private void resetBlink() {
        if (blinkTimer != null) {
            if (currentTimeView != null) {
                blinkTimer.stop();
                currentTimeView.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * statusText is stored even when the view is missing, so the saved state still carries the
     * latest title.
     */
    private void setTrackTitle(String title) {
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView = findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    /**
     * Negative positions, such as RecyclerView.NO_POSITION, are ignored.
     */
    @Override
    public final void onItemClick(int position) {
        if (position < 0) {
            return;
        }
        playTrack(position);
        getEventPrefix();
        getString(R.string.Audio554110_activity_title);
    }

    /**
     * Registered for RINGTONE_SET and ERROR between onStart and onStop.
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
     * Applies playlist-manager results. A loaded or expanded list replaces the local one, takes
     * the saved modes, is synced with the service and redrawn. NOT_LOADED starts an expansion.
     * ERROR with ERROR_EXPANDING stops the spinner, and SAVED is ignored.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev661033.app997082.Audio554110.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the local list is replaced, so it compares against the list the
                // service was given earlier. It can only become true when audioService is
                // non-null, which protects the setPlaylist call below.
                boolean serviceIsSame = false;
                if (audioService != null) {
                    Playlist servicePlaylist = audioService.getPlaylist();
                    if (servicePlaylist == null || servicePlaylist.isSamePlaylist(playlist)) {
                        serviceIsSame = true;
                    }
                }
                // Modes are read before replacing the list so that the saved preferences, not the
                // loaded file, decide shuffle and repeat.
                Playlist.RepeatMode repeatModeLocal = getRepeatMode();
                Playlist.ShuffleMode shuffleModeLocal = getShuffleMode();
                Playlist playlistFromBroadcast = Audio554110_PlaylistManager.getCurrentPlaylist();
                if (playlistFromBroadcast != null) {
                    playlist = playlistFromBroadcast;
                    playlist.repeatMode = repeatModeLocal;
                    playlist.shuffleMode = shuffleModeLocal;
                    syncServicePlaylist(playlist);
                    refreshPlaylistList();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    // Writes the loaded list, with the modes just applied, back through the
                    // manager.
                    savePlaylist();
                    if (serviceIsSame) {
                        audioService.setPlaylist(playlist);
                        audioService.resumePosition = 0;
                    }
                    refreshPlayerUi();
                    // A service already paused on this list gets its blink restarted after the
                    // redraw.
                    if (audioService != null && isPlayingThisPlaylist()
                            && audioService.getState() == AudioService.PlaybackState.Paused) {
                        // default for blinkState is false
                        if (blinkTimer != null) {
                            blinkTimer.start();
                        }
                    }
                }
            } else if ("com.mivorio.dev661033.app997082.Audio554110.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
            } else if ("com.mivorio.dev661033.app997082.Audio554110.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same steps as for a loaded list, without saving, because expandPlaylist asked
                // the manager to save after expanding. The spinner is stopped afterwards in every
                // case.
                boolean serviceIsSame = false;
                if (audioService != null) {
                    Playlist servicePlaylist = audioService.getPlaylist();
                    if (servicePlaylist == null || servicePlaylist.isSamePlaylist(playlist)) {
                        serviceIsSame = true;
                    }
                }
                Playlist.RepeatMode repeatModeLocal = getRepeatMode();
                Playlist.ShuffleMode shuffleModeLocal = getShuffleMode();
                Playlist playlistFromBroadcast = Audio554110_PlaylistManager.getCurrentPlaylist();
                if (playlistFromBroadcast != null) {
                    playlist = playlistFromBroadcast;
                    playlist.repeatMode = repeatModeLocal;
                    playlist.shuffleMode = shuffleModeLocal;
                    syncServicePlaylist(playlist);
                    refreshPlaylistList();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    if (serviceIsSame) {
                        audioService.setPlaylist(playlist);
                        audioService.resumePosition = 0;
                    }
                }
                stopRefresh();
            } else if (!"com.mivorio.dev661033.app997082.Audio554110.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.mivorio.dev661033.app997082.Audio554110.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The status extra must name a PlaylistStatus constant, since valueOf throws
                // otherwise; only ERROR_EXPANDING changes the UI.
                String status = intent.getStringExtra("com.mivorio.dev661033.app997082.PlaylistManager.extra.STATUS");
                if (status != null) {
                    PlaylistStatus theStatus = PlaylistStatus.valueOf(status);
                    switch (theStatus) {
                        case ERROR_EXPANDING:
                            stopRefresh();
                            break;
                        case ERROR_LOADING:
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
     * Ignores every broadcast unless the service is playing this list; otherwise it mirrors state,
     * position, now-playing text and errors into the controls.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isPlayingThisPlaylist()) {
                return;
            }
            if ("com.mivorio.dev661033.app997082.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.mivorio.dev661033.app997082.extra.STATE");
                intent.getIntExtra("com.mivorio.dev661033.app997082.extra.PLAYER_TYPE", 0);
                // update play/pause button
                AudioService.PlaybackState playbackState = AudioService.PlaybackState.valueOf(state);
                // Stopped clears progress and blanks the title unless it already reads no_track.
                // Preparing shows the new title and the pause button. Playing redraws everything.
                // Paused shows play and starts the blink.
                switch (playbackState) {
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        setPlayPauseVisible(false);
                        resetBlink();
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        setPlayPauseVisible(true);
                        resetBlink();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;
                    case Playing:
                        refreshPlayerUi();
                        setPlayPauseVisible(true);
                        resetBlink();
                        break;
                    case Paused:
                        setPlayPauseVisible(false);
                        if (blinkTimer != null) {
                            blinkTimer.start();
                        }
                        break;
                    default:
                        break;
                }

                // Redrawn after every state change so row indicators follow the service.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev661033.app997082.broadcast.POSITION_CHANGED".equals(action)) {
                // The position extra defaults to 0 when absent.
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.mivorio.dev661033.app997082.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormatter.format(position));
                }
            } else if ("com.mivorio.dev661033.app997082.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // Empty text shows no_track. While stopped, a title other than no_track is blanked
                // instead of showing stale text.
                String text = intent.getStringExtra("com.mivorio.dev661033.app997082.extra.NOW_PLAYING_TEXT");
                if (text == null || text.length() == 0) {
                    text = getString(R.string.no_track);
                } else if (audioService != null) {
                    if (audioService.getState() == AudioService.PlaybackState.Stopped) {
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            text = "";
                        }
                    }
                }
                setTrackTitle(text);
            } else if (!"com.mivorio.dev661033.app997082.broadcast.TRACK_CHANGED".equals(action)
                    && "com.mivorio.dev661033.app997082.broadcast.ERROR".equals(action)) {
                // An error message replaces the title; TRACK_CHANGED broadcasts reach none of
                // these branches.
                String message = intent.getStringExtra("com.mivorio.dev661033.app997082.extra.ERROR_MESSAGE");
                if (message != null) {
                    setTrackTitle(message);
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }
}
