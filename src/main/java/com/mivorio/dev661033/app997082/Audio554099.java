/*
 * Runs a music player screen. It builds a playlist from resource arrays, or, when the list is
 * expandable, gets it from Audio554099_PlaylistManager through started intents and answering
 * broadcasts. Playback commands go to a bound AudioService as started intents. Service broadcasts
 * come back through AudioServiceReceiver into updateControls, the seek bar, the time labels, the
 * title, the play/pause buttons and the RecyclerView rows. Shuffle and repeat modes live in shared
 * preferences and are pushed to both the activity's playlist and the service's. A track-info flow
 * shows a progress dialog; preparing that dialog starts a metadata task, and the result fills a
 * details dialog from fields that the saved instance state carries across recreation. onStart sets
 * up the service binding and both receivers, and onStop tears them down again.
 */
package com.mivorio.dev661033.app997082;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.IOException;

/**
 * Player screen of playlist 28. Its track-info dialog runs through its own helpers
 * (Audio554099LoadCallback, Audio554099TrackInfoCallback, Audio554099ResetTrackInfoRunnable
 * and Audio554099UnableToGetTrackInfoRunnable), which call the static dialog members below.
 */
public class Audio554099 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ContextMenuListener, PlaylistAdapter.ItemClickListener {
    /**
     * One AdConfig shared by every instance of this activity. In the shown code only isAdEnabled
     * reads it.
     */
    private static AdConfig activityHelper = new AdConfig();
    /**
     * -1 marks the app-name resource id as not yet resolved. onCreate fills it once, and the share
     * action uses it to build its fallback text when no track text is available.
     */
    int defaultTitleRes = -1;

    /**
     * Ids for the managed dialogs created in onCreateDialog and filled in onPrepareDialog.
     * DIALOG_GET_TRACK_INFO is the indeterminate progress dialog shown during a lookup, and
     * DIALOG_TRACK_DETAILS shows the result.
     */
    private static final int DIALOG_TRACK_DETAILS = 2;
    private static final int DIALOG_GET_TRACK_INFO = 3;

    @Override
    protected final boolean isAdEnabled() {
        return activityHelper.isEnabled(this, "none");
    }

    @Override
    public final String[] getActivityClasses() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected final String getActivityTitle() {
        return getString(R.string.Audio554099_activity_title);
    }

    @Override
    protected final void setContentLayout() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected final String getActivityType() {
        return "Audio";
    }

    /**
     * Each receiver field is non-null only while that receiver is registered. onStart registers a
     * receiver only when its field is null, and onStop unregisters it and nulls the field, so a
     * receiver is never registered twice.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private PlaylistManagerReceiver playlistReceiver;

    private LocalBroadcastManager broadcastManager;

    /**
     * True when the playlist must come from the playlist manager, by loading or expanding, instead
     * of being built in place from resource arrays. It is decided by Playlist.isExpandable and
     * carried in the saved instance state.
     */
    private boolean playlistExpandable;
    protected LinearLayoutManager layoutManager;
    protected RecyclerView recyclerView;
    /**
     * Starts null for expandable lists and is filled by the manager's broadcast.
     * onServiceConnected may replace it with the service's own instance when both describe the
     * same playlist.
     */
    private Playlist playlist;
    private boolean autoPlayPending;
    /**
     * Decides whether the options menu keeps its refresh item. onCreate sets it for expandable
     * playlists, and it is saved with the instance state.
     */
    private boolean needRefresh;
    private MenuItem refreshMenuItem;
    /**
     * Records a refresh animation that was asked for before the refresh menu item existed.
     * onCreateOptionsMenu starts the animation once the item is found.
     */
    private boolean progressStartPending;
    /**
     * The stream URL whose 7.html lookup failed for good; volatile because the metadata callback
     * that sets it may run off the main thread.
     */
    volatile String lastBadHtml;
    /**
     * Track index from the launching intent's "AutoPlayTrack" extra, or -1 for none. It is
     * consumed once, by onServiceConnected or refreshList, whichever first runs with both a
     * playlist and a service.
     */
    private int pendingAutoPlayIndex = -1;
    /**
     * True while the details dialog holds a finished result. The dialog's OK and cancel handlers
     * clear it. onCreate passes a max age of 0 to loadPlaylist when it was saved as true.
     */
    boolean trackInfoReady;
    /**
     * Created lazily by showToast and then reused, so a new message replaces the text of the toast
     * that is showing.
     */
    private Toast toast = null;
    /**
     * Placeholders until applyThemeColors runs in onCreate. The shuffle and repeat indicators
     * switch between these two colors to show whether a mode is on.
     */
    private int primaryColor = 0xDFFFFFFF;
    private int accentColor = 0xDFFFFFFF;
    /**
     * serviceBound is set by the connection callback. serviceBinding covers the gap between
     * bindService and that callback, so onStop unbinds in either state.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;

    /**
     * Taken from the binder's reference in onServiceConnected and nulled in onDestroy. It stays
     * null until the first connection.
     */
    private AudioService audioService;

    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            // The binder's reference may already be cleared, so audioService can still be null
            // after this cast. Every later use in this callback checks it.
            audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
            serviceBound = true;
            serviceBinding = false;
            // Runs before the playlist is adopted below. isPlayingPlaylist decides whether the
            // controls show the service's track or the idle state.
            updateControls();
            if (audioService != null && isPlayingPlaylist() &&
                    audioService.getState() == AudioService.PlaybackState.Paused) {
                // A service that is paused on this playlist when the activity connects gets the
                // blinking time at once, without waiting for a state broadcast.
                blinker.start();
            }
            if (playlist != null && audioService != null) {
                Playlist playlist = audioService.getPlaylist();
                // An idle service with no playlist, or an empty one, gets this activity's
                // playlist. If the service already holds this playlist, its instance is adopted
                // here instead, so the list shows the service's current index and state.
                if (playlist == null || playlist.size() == 0) {
                    audioService.setPlaylist(Audio554099.this.playlist);
                    audioService.resumePosition = 0;
                    audioService.setAutoResume(false);
                } else if (Audio554099.this.playlist.isSamePlaylist(playlist)) {
                    Audio554099.this.playlist = playlist;
                    audioService.resumePosition = 0;
                    audioService.setAutoResume(false);
                    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(playlist);
                    }
                }
                // An explicit track index from the launching intent wins over the generic
                // auto-play flag. Both are cleared once used.
                if (pendingAutoPlayIndex >= 0) {
                    playTrack(pendingAutoPlayIndex);
                    pendingAutoPlayIndex = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }
            // The icons follow the stored preferences, not the service playlist's modes, so the
            // screen matches the menu check marks built in onPrepareOptionsMenu.
            updateShuffleIcon(getShuffleMode());
            updateRepeatIcon(getRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Only the bound flag is cleared. The audioService reference stays set until
            // onDestroy.
            serviceBound = false;
        }
    };

    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Each tick flips the current time's visibility while the track is paused.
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
                // Toggling here makes ticks alternate. Stopping the blinker through resetBlink
                // makes the time visible again.
                blinkState = !blinkState;
            }
        }
    });
    /**
     * Starts false, so the first tick hides the current time and the second shows it again.
     */
    private boolean blinkState = false;
    /**
     * A Handler built without a looper uses the constructing thread's looper, which is the main
     * thread for an activity. The track-info code posts its UI work through it.
     */
    private final Handler mainHandler = new Handler();

    /**
     * The details dialog's contents are kept as fields rather than only in views. This lets
     * onSaveInstanceState store them and onPrepareDialog refill a recreated dialog.
     */
    int trackInfoScrollY;
    String infoTitle;
    String infoAlbum;
    String infoArtist;
    String infoYear;
    String infoComment;
    String infoDescription;
    /**
     * The inflated details layout. It is null until onCreateDialog first builds
     * DIALOG_TRACK_DETAILS, which is why refreshTrackInfoViews returns early without it.
     */
    private View trackInfoView;
    /**
     * The item whose details are being fetched. It is set by the context menu and cleared by
     * resetTrackInfoState. If it is non-null in the saved state, the lookup runs again after
     * recreation.
     */
    AudioItem pendingItem;
    /**
     * The lookup task that is running, kept so that onDestroy or the progress dialog's cancel can
     * cancel it.
     */
    TrackInfoTask metadataTask;
    /**
     * The last text shown as the track title. updateControls compares it with the "no track"
     * placeholder to decide whether to reread the service's title.
     */
    private String statusText;

    /**
     * Reposts itself every 1000 ms only while the service is playing.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null && seekBar != null) {
                // A position of -1 from the service means there is no position, so the bar and the
                // label fall back to zero.
                int position = audioService.getPosition();
                if (position != -1) {
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormatter.format(position));
                } else {
                    seekBar.setProgress(0);
                    setCurrentTime("0:00");
                }
                if (audioService.isPlaying()) {
                    // Posting on the seek bar ties the loop to that view. Once onStop has nulled
                    // seekBar, the next run fails the check above and the loop ends.
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Local broadcasts are registered and unregistered through this instance in onStart and
        // onStop.
        broadcastManager = LocalBroadcastManager.getInstance(this);
        setActivityTitle(R.string.Audio554099_activity_title);

        // With View.NO_ID the inflated controls keep the ids from their
        // layout.
        ViewStub controlsStub = (ViewStub) findViewById(R.id.music_controls);
        if (controlsStub != null) {
            controlsStub.setLayoutResource(R.layout.music_controls);
            controlsStub.setInflatedId(View.NO_ID);
            controlsStub.inflate();
        }
        // Play and pause are kept as fields because setPlayPauseVisible toggles them. The other
        // controls only need this activity as their click listener.
        playButton = (ImageButton) findViewById(R.id.play);
        playButton.setOnClickListener(this);
        pauseButton = (ImageButton) findViewById(R.id.pause);
        pauseButton.setOnClickListener(this);
        findViewById(R.id.prev).setOnClickListener(this);
        findViewById(R.id.next).setOnClickListener(this);
        findViewById(R.id.indicator_shuffle).setOnClickListener(this);
        findViewById(R.id.indicator_repeat).setOnClickListener(this);

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // setHasFixedSize tells the RecyclerView that adapter changes do not change its own size,
        // so notifyDataSetChanged calls need no full re-measure.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (defaultTitleRes == -1) {
            defaultTitleRes = AppInfo.getAppNameResId(this);
        }
        // A pendingItem means a track-info lookup was running when the state was saved.
        boolean gettingInfo = false;
        if (savedInstanceState != null) {
            // The restored values below bring back the dialog contents, the title text and the
            // refresh-animation flags. A saved pendingItem means the lookup will be started again
            // when the progress dialog is re-prepared.
            trackInfoReady = savedInstanceState.getBoolean(STATE_SHOWING_TRACK_INFO);
            lastBadHtml = savedInstanceState.getString(STATE_LAST_BAD_HTML);
            pendingItem = (AudioItem) savedInstanceState.getParcelable(STATE_GETTING_TRACK_INFO);
            if (pendingItem != null) {
                gettingInfo = true;
            }
            infoTitle = savedInstanceState.getString(STATE_TRACK_INFO_TITLE);
            infoAlbum = savedInstanceState.getString(STATE_TRACK_INFO_ALBUM);
            infoArtist = savedInstanceState.getString(STATE_TRACK_INFO_ARTIST);
            infoYear = savedInstanceState.getString(STATE_TRACK_INFO_YEAR);
            infoComment = savedInstanceState.getString(STATE_TRACK_INFO_SHOUTCAST);
            infoDescription = savedInstanceState.getString(STATE_TRACK_INFO_DESCRIPTION);
            trackInfoScrollY = savedInstanceState.getInt(STATE_TRACK_INFO_SCROLL_Y, 0);
            statusText = savedInstanceState.getString(STATE_STATUS_TEXT);
            if (statusText != null) {
                // Showing the saved title right away avoids a blank title until the service
                // connects.
                setTrackTitle(statusText);
            }
            progressStartPending = savedInstanceState.getBoolean(STATE_START_PROGRESS_PENDING);
            needRefresh = savedInstanceState.getBoolean(STATE_NEED_REFRESH);
            playlistExpandable = savedInstanceState.getBoolean(STATE_PLAYLIST_IS_EXPANDABLE);
        }

        // check intent for extra to autoplay a track
        Intent intent = getIntent();
        // The autoplay extra is read only on a fresh create, so recreating the activity after a
        // rotation does not start the track again.
        if (intent != null && savedInstanceState == null) {
            pendingAutoPlayIndex = intent.getIntExtra("AutoPlayTrack", -1);
        }
        autoPlayPending = false;

        // When the manager is not already busy with this playlist, the list is fetched now. When
        // it is busy, its broadcast will deliver the list instead.
        if (!Audio554099_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio554099_track_types, R.array.Audio554099_track_files);
            if (playlistExpandable) {
                needRefresh = true;
                long maxAge;
                // With a track-info dialog to restore, the load passes a max age of 0. Otherwise
                // it accepts a saved list up to one day old.
                if (trackInfoReady || gettingInfo) {
                    maxAge = 0;
                } else {
                    // 86400000 ms is one day.
                    maxAge = 86400000l;
                }
                loadPlaylist(maxAge);
            } else {
                // A plain playlist is built in place from four parallel resource arrays. The
                // folder set here is the one onPrepareDialog uses as the asset path prefix.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.folder = "Audio554099/playlist_28";
                builder.addTracks(this,
                        R.array.Audio554099_track_files,
                        R.array.Audio554099_track_titles,
                        R.array.Audio554099_track_descriptions,
                        R.array.Audio554099_track_types);
                builder.source = Playlist.PlaylistSource.AUTOMATIC;
                builder.shuffleMode = getShuffleMode();
                builder.repeatMode = getRepeatMode();
                // The id is the activity's class name, the same value expandPlaylist uses, so both
                // paths produce lists with the same id.
                builder.id = getClass().getName();
                playlist = builder.build();
                // show track list
                refreshList();
            }
        } else {
            // On a fresh create the flags are worked out again. After recreation the saved flags
            // stand. Either way the playlist stays null until the manager broadcasts.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio554099_track_types, R.array.Audio554099_track_files);
                needRefresh = playlistExpandable;
            }
            // restart the refresh animation if the playlist is still being expanded
            if (Audio554099_PlaylistManager.isExpanding(this)) {
                startRefreshing();
            }
        }

        // The hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        // -1 makes applyThemeColors read the primary color from the toolbar theme.
        applyThemeColors(-1);
    }

    /**
     * A color of -1 reads the primary color from the toolbar theme attribute. Any other value is
     * used as the color directly. The accent falls back to the primary color when the style gives
     * none.
     */
    private void applyThemeColors(int color) {
        if (color == -1) {
            int toolbarTheme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                int textColor = ThemeUtils.getTextColor(this, toolbarTheme);
                primaryColor = ThemeUtils.getControlColor(textColor);
            }
        } else {
            primaryColor = color;
        }
        // The accent starts equal to the primary color and changes only when the toolbar theme
        // gives a text color from which a secondary color can be derived.
        accentColor = primaryColor;
        int toolbarTheme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            int textColor = ThemeUtils.getTextColor(this, toolbarTheme);
            accentColor = ThemeUtils.getSecondaryColor(textColor, primaryColor);
        }
        // The transport buttons get the primary color. The shuffle and repeat indicators get the
        // accent here, and updateShuffleIcon and updateRepeatIcon later pick per mode.
        int[] controls = {R.id.play, R.id.pause, R.id.prev, R.id.next};
        for (int id : controls) {
            ((ImageView) findViewById(id)).setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        ((ImageView) findViewById(R.id.indicator_shuffle)).setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        ((ImageView) findViewById(R.id.indicator_repeat)).setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        ((TextView) findViewById(R.id.track_title)).setTextColor(primaryColor);
        ((TextView) findViewById(R.id.time_current)).setTextColor(primaryColor);
        ((TextView) findViewById(R.id.time_total)).setTextColor(primaryColor);
    }

    @Override
    protected final void onToolbarColorsChanged(int backgroundColor, int textColor) {
        // A background of -1 leaves the controls' background unchanged. The text color is passed
        // on to applyThemeColors either way.
        if (backgroundColor != -1) {
            LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(backgroundColor);
            }
        }
        applyThemeColors(textColor);
    }

    @Override
    public void onStart() {
        super.onStart();
        // serviceBinding blocks a second bind while one is waiting for its connection callback.
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            // The START action, with player type 0, is sent as the bind intent. BIND_AUTO_CREATE
            // creates the service if it is not running.
            Intent intent = new Intent(
                    "com.mivorio.dev661033.app997082.audio.action.START",
                    null,
                    this,
                    AudioService.class);
            intent.putExtra("com.mivorio.dev661033.app997082.extra.PLAYER_TYPE", 0);
            bindService(intent, audioServiceConnection,
                    Context.BIND_AUTO_CREATE);
        }
        // The five service actions all go to one receiver. AudioServiceReceiver ignores them
        // unless the service is playing this playlist.
        if (audioServiceReceiver == null) {
            // register to receive state change broadcasts from audio service
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev661033.app997082.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.mivorio.dev661033.app997082.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.mivorio.dev661033.app997082.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.mivorio.dev661033.app997082.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.mivorio.dev661033.app997082.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            broadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
        }
        // The manager's load, not-loaded, saved, expanded and error broadcasts drive the playlist
        // swap and the refresh animation.
        if (playlistReceiver == null) {
            // register to receive events about expanding and loading playlist
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev661033.app997082.Audio554099.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.mivorio.dev661033.app997082.Audio554099.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.mivorio.dev661033.app997082.Audio554099.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.mivorio.dev661033.app997082.Audio554099.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.mivorio.dev661033.app997082.Audio554099.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            broadcastManager.registerReceiver(playlistReceiver, intentFilter);
        }

        // update our GUI in case we missed a broadcast while we were stopped
        updateControls();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // After the screen returns from the background, an expandable list is fetched again based
        // on the manager's status. EXPANDED re-expands from resources, and SAVED reloads a list up
        // to one day old. Any other status leaves things as they are.
        if (playlistExpandable) {
            PlaylistStatus status = Audio554099_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000l);
            }
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Saving in onPause keeps the scroll position even if the activity is killed before
        // onStop.
        saveListState();
    }

    @Override
    public void onStop() {
        super.onStop();
        // The save is skipped while the manager is already saving or expanding, since that work
        // produces its own result.
        if (playlistExpandable && !Audio554099_PlaylistManager.isSavingOrExpanding(this)) {
            // save playlist state in case we changed the shuffle or repeat mode
            savePlaylist();
        }
        // Unbinding covers a bind that is still pending. Both flags are cleared so the next
        // onStart binds again.
        if (serviceBound || serviceBinding) {
            // detach our existing connection
            unbindService(audioServiceConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        // A null trackTitleView makes updateControls reread the title from the service.
        trackTitleView = null;
        // Nulling seekBar ends the progress loop on its next run. updateControls finds the view
        // again on the next start.
        seekBar = null;
        // The blinker and the refresh animation are stopped while the screen is hidden. Broadcasts
        // and onServiceConnected restart them later.
        blinker.stop();
        stopRefreshing();
    }

    @Override
    public void onDestroy() {
        // A lookup still running is cancelled with interruption, and the fields are cleared so no
        // callback touches a destroyed activity through them.
        if (metadataTask != null) {
            metadataTask.cancel(true);
            metadataTask = null;
        }
        pendingItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The pending item goes in only when a lookup is running. Its presence on restore is what
        // marks the lookup as in progress.
        if (pendingItem != null) {
            outState.putParcelable(STATE_GETTING_TRACK_INFO, pendingItem);
        }
        // The failed stream uri is kept, so a recreated activity still skips the lookup that
        // already failed for it.
        outState.putString(STATE_LAST_BAD_HTML, lastBadHtml);
        outState.putBoolean(STATE_SHOWING_TRACK_INFO, trackInfoReady);
        // The scroll offset is read from the live dialog only while it is shown.
        if (trackInfoReady && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt(STATE_TRACK_INFO_SCROLL_Y, trackInfoScrollY);
            }
        }
        // The dialog text fields are saved even when no dialog shows, so they may be null.
        // onCreate reads them back with getString.
        outState.putString(STATE_TRACK_INFO_TITLE, infoTitle);
        outState.putString(STATE_TRACK_INFO_ALBUM, infoAlbum);
        outState.putString(STATE_TRACK_INFO_ARTIST, infoArtist);
        outState.putString(STATE_TRACK_INFO_YEAR, infoYear);
        outState.putString(STATE_TRACK_INFO_SHOUTCAST, infoComment);
        outState.putString(STATE_TRACK_INFO_DESCRIPTION, infoDescription);
        outState.putBoolean(STATE_START_PROGRESS_PENDING, progressStartPending);
        outState.putBoolean(STATE_NEED_REFRESH, needRefresh);
        outState.putBoolean(STATE_PLAYLIST_IS_EXPANDABLE, playlistExpandable);
        outState.putString(STATE_STATUS_TEXT, statusText);
    }

    private void expandPlaylist() {
        // The application context keeps this intent from referring to the activity, and the
        // manager does the expansion as a started service.
        Intent expandIntent = new Intent("com.mivorio.dev661033.app997082.Audio554099.PlaylistManager.action.EXPAND", null, this.getApplicationContext(), Audio554099_PlaylistManager.class);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.folder = "Audio554099/playlist_28";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.id = getClass().getName();
        // The empty shell goes to the manager first, so the expanded list gets the current
        // shuffle and repeat modes and the same id.
        Audio554099_PlaylistManager.setCurrentPlaylist(builder.build());
        // The manager receives resource ids, not the resolved strings. These are the same four
        // arrays the non-expandable branch in onCreate passes to addTracks.
        expandIntent.putExtra("com.mivorio.dev661033.app997082.PlaylistManager.extra.FILES_RES_ID", R.array.Audio554099_track_files);
        expandIntent.putExtra("com.mivorio.dev661033.app997082.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio554099_track_titles);
        expandIntent.putExtra("com.mivorio.dev661033.app997082.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio554099_track_descriptions);
        expandIntent.putExtra("com.mivorio.dev661033.app997082.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio554099_track_types);
        // The same file name is used by loadPlaylist and savePlaylist, so the expanded list is
        // later read back from this file.
        expandIntent.putExtra("com.mivorio.dev661033.app997082.PlaylistManager.extra.FILENAME", "Audio554099_playlist.json");
        expandIntent.putExtra("com.mivorio.dev661033.app997082.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(expandIntent);
        // The refresh spinner runs until PlaylistManagerReceiver gets an EXPANDED, ERROR_EXPANDING
        // or CANCELLED_EXPANDING result.
        startRefreshing();
    }

    private void refreshList() {
        // The adapter is created once and then only given new playlists, which keeps its listeners
        // and row layout.
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio554099));
        } else {
            ((PlaylistAdapter) recyclerView.getAdapter()).setPlaylist(playlist);
        }
        // The saved scroll index is applied after the data changes, so the list reopens where the
        // user left it.
        restoreListPosition();
        if (playlist != null && audioService != null) {
            // For example, a pendingAutoPlayIndex of 3 plays track 3. With no index and
            // autoPlayPending set, track 0 plays. With neither, the index is -1 and nothing plays.
            int index = pendingAutoPlayIndex >= 0 ? pendingAutoPlayIndex : (autoPlayPending ? 0 : -1);
            if (index >= 0) {
                boolean isPlayingCurrent = playlist.isSamePlaylist(audioService.getPlaylist());
                // A service that is playing, or paused on this same playlist, keeps its track.
                // Autoplay only starts when the service is stopped or paused on another list.
                if (audioService.isStopped() ||
                        (audioService.isPaused() && !isPlayingCurrent)) {
                    playTrack(index);
                }
                // Both autoplay requests are cleared whether or not a track started, so they are
                // used at most once.
                pendingAutoPlayIndex = -1;
                autoPlayPending = false;
            }
        }
    }

    @Override
    public final void onItemClick(int position) {
        // A negative position, such as the list's no-position value, is ignored.
        if (position < 0) {
            return;
        }
        playTrack(position);
    }

    /**
     * plays the track at the given position
     */
    private void playTrack(int position) {
        if (playlist != null) {
            // The activity's index moves even when no service is connected, so the rows can mark
            // the chosen track.
            playlist.setCurrentIndex(position);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = adapter != null ? adapter.getItem(position) : null;
        if (item != null && audioService != null) {
            // The service is given this playlist and told not to resume a saved position, so the
            // tap starts the chosen track from the beginning.
            audioService.setPlaylist(playlist);
            audioService.resumePosition = 0;
            audioService.setAutoResume(false);
            Intent startIntent = new Intent
                    (audioService.getPlayAction(),
                            null, this, audioService.getClass());
            startIntent.putExtra("com.mivorio.dev661033.app997082.extra.TRACK_INDEX", position);
            startService(startIntent);

            // Clearing the cached title view makes updateControls take the new track's now-playing
            // text instead of keeping the old status.
            trackTitleView = null;
            updateControls();
        }
    }

    /**
     * These mode preferences live in a named file shared by all player screens. List state uses
     * getPreferences, which is per activity.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.mivorio.dev661033.app997082.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * sets the repeat mode, updates the UI, and saves the mode to preferences
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastMessage) {
        // The mode is written in three places: the service, the activity's playlist and the
        // preferences. Later screens and menus read the preferences.
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        updateRepeatIcon(repeatMode);
        // commit writes the preference synchronously, so the menu check marks read the new mode
        // right after.
        getPrefs().edit().putString("REPEAT_MODE", repeatMode.name()).commit();
        // Menu choices pass null and get no toast. The indicator buttons pass a message.
        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * sets the shuffle mode, updates the UI, and saves the mode to preferences
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffle, String toastMessage) {
        if (playlist != null) {
            playlist.shuffleMode = shuffle;
            // Choosing SHUFFLE reshuffles the activity's list at once. SEQUENTIAL only changes the
            // mode field.
            if (shuffle == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist servicePlaylist = audioService != null ?
                audioService.getPlaylist() : null;
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffle;
            if (shuffle == Playlist.ShuffleMode.SHUFFLE) {
                // The service's list is not shuffled a second time when it is this one.
                if (this.playlist == null || !servicePlaylist.hasSameOrder(this.playlist)) {
                    servicePlaylist.shuffle();
                }
            }
        }
        updateShuffleIcon(shuffle);
        getPrefs().edit().putString("PLAYLIST_MODE", shuffle.name()).commit();
        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * The stored name is turned back into a constant with valueOf, and OFF is the default when
     * nothing is stored. A stored name that matches no constant makes valueOf throw
     * IllegalArgumentException.
     */
    private Playlist.RepeatMode getRepeatMode() {
        return Playlist.RepeatMode.valueOf(getPrefs().getString(
                "REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
    }

    /**
     * Same pattern as getRepeatMode, with SEQUENTIAL as the default.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        return Playlist.ShuffleMode.valueOf(getPrefs().getString(
                "PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
    }

    /**
     * scrolls the list to the saved list position
     */
    private void restoreListPosition() {
        // The index comes from this activity's own preferences, and 0 means the top when none was
        // saved.
        int position = getPreferences(Context.MODE_PRIVATE).getInt("listIndex", 0);
        layoutManager.scrollToPosition(position);
    }

    /**
     * saves the scroll position, player state and current track
     */
    private void saveListState() {
        // The first fully visible row is saved. NO_POSITION, returned for an empty list or when no
        // row is fully visible, is stored as 0.
        int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
        if (listIndex == RecyclerView.NO_POSITION) {
            listIndex = 0;
        }
        SharedPreferences.Editor editor = getPreferences(Context.MODE_PRIVATE).edit();
        editor.putInt("listIndex", listIndex);
        if (playlist != null) {
            // The player state and current index are stored next to the scroll index, but only
            // when a playlist exists.
            editor.putString("playerState", playlist.playerState.name());
            editor.putInt("currentTrack", playlist.getCurrentIndex());
        }
        editor.commit();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        // Only expandable playlists keep the refresh item. If a refresh was asked for before the
        // menu existed, its animation starts here.
        if (needRefresh) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressStartPending) {
                startRefreshing();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.createOptionsMenu(inflater, menu);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem submenuItem = menu.findItem(R.id.shuffle_mode);
        if (submenuItem != null) {
            SubMenu shuffleMenu = submenuItem.getSubMenu();
            // The check marks come from the preferences, so they agree with the indicator colors
            // set by updateShuffleIcon and updateRepeatIcon.
            int itemId = getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ?
                    R.id.shuffle_mode_off : R.id.shuffle_mode_on;
            shuffleMenu.findItem(itemId).setChecked(true);
        }
        submenuItem = menu.findItem(R.id.repeat_mode);
        if (submenuItem != null) {
            SubMenu repeatMenu = submenuItem.getSubMenu();
            int itemId;
            // Any mode other than ONE_TRACK and ALL_TRACKS checks the "off" item.
            switch (getRepeatMode()) {
                case ONE_TRACK:
                    itemId = R.id.repeat_mode_single;
                    break;
                case ALL_TRACKS:
                    itemId = R.id.repeat_mode_all;
                    break;
                default:
                    itemId = R.id.repeat_mode_off;
                    break;
            }
            repeatMenu.findItem(itemId).setChecked(true);
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Every case below handles its item except default, which defers to the superclass and
        // returns its answer.
        boolean handled = true;
        switch (item.getItemId()) {
            case R.id.goto_current_track:
                // Scrolls the list to the current track; without one the toast says so.
                if (playlist != null && playlist.getCurrentIndex() != -1) {
                    // An offset of 0 puts the current row at the top of the list, not just
                    // somewhere on screen.
                    layoutManager.scrollToPositionWithOffset(playlist.getCurrentIndex(), 0);
                } else {
                    Toast.makeText(Audio554099.this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                }
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.repeat_mode_off:
                setRepeatMode(Playlist.RepeatMode.OFF, null);
                break;
            case R.id.repeat_mode_single:
                setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                break;
            case R.id.repeat_mode_all:
                setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                break;
            case R.id.stop:
                if (audioService != null) {
                    // Stop is sent as a started intent with the service's stop action, like the
                    // other transport commands.
                    startService(new Intent(audioService.getStopAction(),
                            null, this, audioService.getClass()));
                }
                break;
            case R.id.refresh:
                // remember scroll position before the playlist is expanded again
                saveListState();
                expandPlaylist();
                break;
            case R.id.share:
                // Starts empty so the later length checks can tell whether any source supplied
                // text.
                String text = "";
                // The share text prefers the service's track, but not its "no track" placeholder,
                // and adds the uri of a remote track.
                if (audioService != null && audioService.hasCurrentTrack()) {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0
                            && !title.equals(getString(R.string.no_track))) {
                        text = getString(R.string.listening_to, title);
                    }
                    AudioItem current = audioService.getCurrentItem();
                    if (current != null && current.isRemote()) {
                        if (text.length() > 0)
                            text += " ";
                        text += current.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    // Without a service track, the share text is built from the activity
                    // playlist's current item.
                    text = buildShareText(playlist.getCurrentItem());
                }
                // if no text, use the app name
                if (text.length() == 0) {
                    text = getString(R.string.listening_to,
                            AppInfo.getAppName(this, defaultTitleRes));
                }
                // The text is shared as plain text through the system chooser for ACTION_SEND.
                startActivity(createShareIntent(text));
                break;
            default:
                handled = super.onOptionsItemSelected(item);
                break;
        }
        return handled;
    }

    private Intent createShareIntent(String text) {
        // A plain-text ACTION_SEND intent carrying the text as EXTRA_TEXT.
        Intent sendIntent = new Intent(Intent.ACTION_SEND);
        sendIntent.setType("text/plain");
        sendIntent.putExtra(Intent.EXTRA_TEXT, text);
        return sendIntent;
    }

    private boolean isPlayingPlaylist() {
        // True only when both objects exist and the service's playlist counts as this one
        // according to isSamePlaylist. Most controls and broadcasts depend on this test.
        return audioService != null && playlist != null &&
                playlist.isSamePlaylist(audioService.getPlaylist());
    }

    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int index) {
        // Invalid indexes and a missing playlist produce no menu at all.
        if (playlist == null || !playlist.isValidIndex(index)) {
            return;
        }
        AudioItem item = playlist.getItem(index);
        // The track title becomes the menu header. The items below carry the index as their item
        // id.
        menu.setHeaderTitle(item.title);
        // Group ids encode the action: 6 info, 4 share. onContextItemSelected uses the same numbers.
        menu.add(6, index, 0,
                R.string.audio_context_menu_track_info);
        menu.add(4, index, 0,
                R.string.audio_context_menu_share);
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // Context menu items carry the playlist index as the item id and the action as the group
        // id.
        int index = item.getItemId();
        // The same index is looked up again, so an item that has left the playlist in the meantime
        // gives null and is handled per action.
        AudioItem audioItem = playlist != null ? playlist.getItem(index) : null;
        switch (item.getGroupId()) {
            case 6:
                // track info
                if (audioItem != null) {
                    // Showing the progress dialog is what starts the lookup, because
                    // onPrepareDialog reads pendingItem.
                    pendingItem = audioItem;
                    showDialog(DIALOG_GET_TRACK_INFO);
                }
                break;
            case 4:
                if (audioItem != null) {
                    startActivity(createShareIntent(buildShareText(audioItem)));
                } else {
                    Toast.makeText(this,
                            R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
                break;
            default:
                // Items from other menus are passed to the superclass, which decides whether they
                // are handled.
                return super.onContextItemSelected(item);
        }
        return true;
    }

    /**
     * The stream lookup's result: the title with the song playing and the station's figures, or
     * the title and description only for no info (null or ShoutcastInfo.empty()). It may be
     * reached from a task callback, so the dialog work is posted to the main thread.
     */
    static void showTrackInfo(final Audio554099 activity, final AudioItem item, final ShoutcastInfo info) {
        // State is reset before the post, so a cancel that arrives before the posted runnable
        // finds no task to cancel.
        resetTrackInfoState(activity);
        activity.mainHandler.post(new Runnable() {
            @Override
            public void run() {
                // Removing the progress dialog, instead of only dismissing it, makes the next
                // lookup create a fresh one.
                activity.removeDialog(DIALOG_GET_TRACK_INFO);
                prepareTrackInfoDialog(activity);
                String nl = System.getProperty("line.separator");
                // For example, an item title "Radio" with song title "Song" gives "Radio", two
                // line separators, then "Song". An empty song title leaves just "Radio".
                if (info != null && info != ShoutcastInfo.empty()) {
                    if (info.getSongTitle().length() > 0)
                        activity.infoTitle = item.title + nl + nl + info.getSongTitle();
                    else
                        activity.infoTitle = item.title;
                    // A nonzero status selects the online text. The lines that follow add the
                    // listener counts, the peak, the maximum and the bitrate, each on its own
                    // line.
                    String message = activity.getString(info.status != 0 ?
                            R.string.metadata_status_online :
                            R.string.metadata_status_offline) +
                            nl + activity.getString(R.string.metadata_current_listeners,
                            info.currentListeners, info.uniqueListeners);
                    message += nl + activity.getString(R.string.metadata_peak_listeners,
                            info.peakListeners);
                    message += nl + activity.getString(R.string.metadata_max_listeners,
                            info.maxListeners);
                    message += nl + activity.getString(R.string.metadata_bitrate,
                            info.bitrate);
                    activity.infoComment = message;
                } else {
                    activity.infoTitle = item.title;
                    activity.infoComment = "";
                }
                // Stream results have no artist, album or year, so those sections are emptied and
                // showSection hides them.
                activity.infoArtist = "";
                activity.infoAlbum = "";
                activity.infoYear = "";
                activity.infoDescription = item.description;
                // The views are filled here if the dialog already exists. Because trackInfoReady
                // is set next, onPrepareDialog fills them again when showDialog runs.
                refreshTrackInfoViews(activity);
                activity.trackInfoReady = true;
                activity.showDialog(DIALOG_TRACK_DETAILS);
            }
        });
    }

    /**
     * Ends the lookup: the task and the item it was for are cleared, so a cancel that arrives
     * later finds nothing to cancel.
     */
    static void resetTrackInfoState(Audio554099 activity) {
        activity.metadataTask = null;
        activity.pendingItem = null;
    }

    /**
     * A new track's details open scrolled to the top.
     */
    static void prepareTrackInfoDialog(Audio554099 activity) {
        activity.trackInfoScrollY = 0;
    }

    /**
     * Fills the details dialog's views from the trackInfo fields; each section is hidden when
     * its text is empty. Nothing to fill before the dialog was first created.
     */
    static void refreshTrackInfoViews(Audio554099 activity) {
        View view = activity.trackInfoView;
        if (view == null) {
            return;
        }
        // A null or empty title shows the track_has_no_title text, so the title line is never left
        // blank.
        String title = activity.infoTitle;
        ((TextView) view.findViewById(R.id.title_text)).setText(title != null && title.length() > 0 ?
                title : activity.getString(R.string.track_has_no_title));
        showSection(view, R.id.artist_heading, R.id.artist_line, R.id.artist_text, activity.infoArtist);
        showSection(view, R.id.album_heading, R.id.album_line, R.id.album_text, activity.infoAlbum);
        showSection(view, R.id.year_heading, R.id.year_line, R.id.year_text, activity.infoYear);
        showSection(view, R.id.shoutcast_heading, R.id.shoutcast_line, R.id.shoutcast_text, activity.infoComment);
        showSection(view, R.id.description_heading, R.id.description_line, R.id.description_text, activity.infoDescription);
        // The scroll is posted, not done at once, so it runs after the new text has been laid out.
        // Otherwise the saved offset could exceed the old content's height.
        final ScrollView scrollView = (ScrollView) view.findViewById(R.id.scrollview);
        final int scrollY = activity.trackInfoScrollY;
        scrollView.post(new Runnable() {
            @Override
            public void run() {
                scrollView.scrollTo(0, scrollY);
            }
        });
    }

    private static void showSection(View view, int headingId, int lineId, int textId, String text) {
        // A null or empty text hides the heading, the separator line and the text together.
        int visibility = text != null && text.length() > 0 ? View.VISIBLE : View.GONE;
        view.findViewById(headingId).setVisibility(visibility);
        view.findViewById(lineId).setVisibility(visibility);
        TextView textView = (TextView) view.findViewById(textId);
        textView.setText(text);
        textView.setVisibility(visibility);
    }

    /**
     * A null uri is never new. Any other uri is new unless its lookup failed for good before.
     */
    private boolean isNewHtml(String html) {
        return html != null && !html.equals(lastBadHtml);
    }

    @Override
    protected Dialog onCreateDialog(int code) {
        Dialog dialog;
        switch (code) {
            case DIALOG_TRACK_DETAILS:
                // The view is kept so refreshTrackInfoViews can fill it and onSaveInstanceState can
                // read its scroll offset.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                trackInfoReady = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                trackInfoReady = false;
                            }
                        })
                        .create();
                break;
            case DIALOG_GET_TRACK_INFO:
                // The progress dialog is indeterminate because the tasks report no progress.
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Only a running task is cancelled. The dialog is then removed, so a later
                        // lookup starts with a new progress dialog.
                        if (metadataTask != null) {
                            metadataTask.cancel(true);
                            resetTrackInfoState(Audio554099.this);
                            removeDialog(DIALOG_GET_TRACK_INFO);
                        }
                    }
                });
                break;
            default:
                dialog = super.onCreateDialog(code);
                break;
        }
        return dialog;
    }

    @Override
    protected void onPrepareDialog(int code, Dialog dialog) {
        // The base class prepares the dialog first. The code below only handles this activity's
        // two ids.
        super.onPrepareDialog(code, dialog);
        if (code == DIALOG_TRACK_DETAILS) {
            // The details are refilled only when a result is ready. A recreated details dialog
            // with no result keeps its freshly inflated empty views.
            if (trackInfoReady) {
                refreshTrackInfoViews(this);
            }
        } else if (code == DIALOG_GET_TRACK_INFO) {
            // Preparing this dialog is what starts the lookup, also when a recreated activity
            // shows it again.
            final AudioItem item = pendingItem;
            if (item != null) {
                // Live streams go to the network metadata task. Other items have their file or
                // asset metadata read.
                if (item.type.isLiveStream()) {
                    // A stream whose lookup failed for good is not asked again. The dialog gets
                    // empty info instead, which shows the title and description only.
                    if (isNewHtml(item.uri)) {
                        // The task is stored before it runs, so the cancel listener and onDestroy
                        // can reach it.
                        MetadataTask task = new MetadataTask(new Audio554099LoadCallback(this, item));
                        metadataTask = task;
                        task.execute(item.uri);
                    } else {
                        showTrackInfo(this, item, ShoutcastInfo.empty());
                    }
                } else {
                    // The callback is built before the try block, so the asset and file paths
                    // share it.
                    TrackInfoCallback callback = new Audio554099TrackInfoCallback(this, item);
                    try {
                        // Assets are opened from the playlist's folder when one is set.
                        if (item.isAsset()) {
                            String assetFile = item.uri;
                            // The folder falls back to the same value the builder uses. For
                            // example, uri "a.mp3" becomes "Audio554099/playlist_28/a.mp3".
                            String folder = playlist != null ? playlist.folder : "Audio554099/playlist_28";
                            if (folder != null && !"".equals(folder)) {
                                assetFile = folder + "/" + assetFile;
                            }
                            // openFd throws IOException when the asset cannot be opened as a
                            // descriptor (a compressed asset); the fallback then shows the
                            // title and description.
                            AssetFileDescriptor afd = getAssets().openFd(assetFile);
                            // The asset task gets the already opened descriptor. The file task
                            // gets the item's uri.
                            AssetInfoTask task = new AssetInfoTask(callback);
                            metadataTask = task;
                            task.execute(afd);
                        } else {
                            FileInfoTask task = new FileInfoTask(callback);
                            metadataTask = task;
                            task.execute(item.uri);
                        }
                    } catch (IOException e) {
                        // The lookup state is cleared before the fallback is posted, matching the
                        // order used in showTrackInfo.
                        resetTrackInfoState(this);
                        mainHandler.post(new Audio554099ResetTrackInfoRunnable(this, item));
                    }
                }
            } else {
                // A null pendingItem, for example one that was not saved before recreation, posts
                // the error toast instead of leaving the progress dialog open.
                mainHandler.post(new Audio554099UnableToGetTrackInfoRunnable(this));
            }
        }
    }

    private String buildShareText(AudioItem item) {
        // Starts empty and stays empty when the item has neither a title nor a uri.
        String text = "";
        String title = item.title;
        if (title != null && title.length() > 0) {
            // The title with artist, album and year in brackets, joined by commas, and the uri
            // of a remote track. For example, title "Song", artist "A" and album "B" give
            // "Song (A, B)".
            text = title;
            StringBuilder details = new StringBuilder();
            // Details are added in the order artist, album, year, and null or empty ones are
            // skipped. With none present, no brackets are added.
            for (String detail : new String[]{item.artist, item.album, item.year}) {
                if (detail != null && detail.length() > 0) {
                    details.append(details.length() > 0 ? ", " : "").append(detail);
                }
            }
            if (details.length() > 0) {
                text += " (" + details + ")";
            }
            // Only remote items add their uri, since a local or asset path means nothing to the
            // receiver of the share.
            if (item.isRemote()) {
                text += " " + item.uri;
            }
        } else if (item.uri != null) {
            // Without a title, the uri alone stands in.
            text = item.uri;
        }
        // Non-empty text is wrapped in the listening_to string. An empty result is returned as it
        // is, which the caller can detect.
        return text.length() > 0 ? getString(R.string.listening_to, text) : text;
    }

    @Override
    public void onClick(View v) {
        int resourceId = v.getId();
        // Play hands the service this playlist, asks for no saved resume position and starts the
        // current track.
        if (resourceId == R.id.play) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.resumePosition = 0;
                Intent startIntent = new Intent
                        (audioService.getPlayAction(),
                                null, this, audioService.getClass());
                // Without a current track the service is told to play the first one.
                int index = playlist != null ? Math.max(playlist.getCurrentIndex(), 0) : 0;
                startIntent.putExtra("com.mivorio.dev661033.app997082.extra.TRACK_INDEX", index);
                // The same player type is sent as on the bind intent in onStart.
                startIntent.putExtra("com.mivorio.dev661033.app997082.extra.PLAYER_TYPE", 0);
                startService(startIntent);
            }
        } else if (resourceId == R.id.pause) {
            if (audioService != null) {
                // Pause is sent without checking whether the service plays this playlist.
                startService(new Intent(audioService.getPauseAction(),
                        null, this, audioService.getClass()));
            }
        } else if (resourceId == R.id.prev || resourceId == R.id.next) {
            // When the service is playing this playlist, it moves to the track itself. Otherwise
            // only the activity playlist's index moves and the rows are redrawn, with no playback
            // started.
            if (isPlayingPlaylist()) {
                String action = resourceId == R.id.prev ?
                        audioService.getPreviousAction() : audioService.getNextAction();
                startService(new Intent(action, null, this, audioService.getClass()));
            } else if (playlist != null) {
                if (resourceId == R.id.prev) {
                    playlist.previous();
                } else {
                    playlist.next(Playlist.AdvanceReason.MANUAL);
                }
                recyclerView.getAdapter().notifyDataSetChanged();
            } else {
                Toast.makeText(Audio554099.this,
                        R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
            }
        } else if (resourceId == R.id.indicator_shuffle) {
            // The shuffle button toggles between SEQUENTIAL and SHUFFLE according to the stored
            // mode.
            if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
                        getString(R.string.audio_shuffle_is_on));
            } else {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
                        getString(R.string.audio_shuffle_is_off));
            }
        } else if (resourceId == R.id.indicator_repeat) {
            // The repeat button cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF. Any
            // unexpected mode goes to OFF.
            switch (getRepeatMode()) {
                case OFF:
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                            getString(R.string.repeating_current_song));
                    break;
                case ONE_TRACK:
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                            getString(R.string.repeating_all_songs));
                    break;
                default:
                    setRepeatMode(Playlist.RepeatMode.OFF,
                            getString(R.string.repeat_is_off));
                    break;
            }
        }
    }

    private void startRefreshing() {
        // Without the menu item, the request is remembered and onCreateOptionsMenu starts the
        // animation later.
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            progressStartPending = false;
        } else {
            progressStartPending = true;
        }
    }

    private void stopRefreshing() {
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        // The pending flag is cleared too, so a stopped refresh does not start again when the menu
        // is rebuilt.
        progressStartPending = false;
    }

    /**
     * updates the seek bar, times, track title and play/pause buttons from the audio service
     */
    private void updateControls() {
        // The seek bar is looked up on each call because onStop nulls the field.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (audioService != null && isPlayingPlaylist()) {
            seekBar.setEnabled(true);
            if (audioService.hasCurrentTrack()) {
                // The bar's maximum is the duration, so progress and seeking use the same units as
                // getPosition and seekTo.
                seekBar.setMax(audioService.getDuration());
                // The title is reread only when the cached view was reset, no status exists, or
                // the placeholder is showing. A status such as an error message is kept otherwise.
                if (trackTitleView == null || statusText == null
                        || statusText.equals(getString(R.string.no_track))) {
                    setTrackTitle(audioService.getNowPlayingText());
                }
                int position = audioService.getPosition();
                // A position of -1 is clamped to 0 for the bar.
                seekBar.setProgress(Math.max(position, 0));
                setCurrentTime(TimeFormatter.format(position));
                setTotalTime(TimeFormatter.format(audioService.getDuration()));
                // The progress updater reposts itself every second until playback stops.
                if (audioService.isPlaying()) {
                    // The pending update is removed first, so repeated calls keep a single update
                    // loop instead of stacking them.
                    seekBar.removeCallbacks(progressUpdater);
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            } else {
                seekBar.setProgress(0);
            }
            // The listener is replaced on every call. Only user drags seek, and only while the
            // service is playing this playlist.
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public final void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
                    if (fromUser && isPlayingPlaylist()) {
                        audioService.seekTo(progress);
                        setCurrentTime(TimeFormatter.format(progress));
                    }
                }

                @Override
                public final void onStartTrackingTouch(SeekBar bar) {
                }

                @Override
                public final void onStopTrackingTouch(SeekBar bar) {
                }
            });
            // Play or pause shows according to whether the service is playing.
            setPlayPauseVisible(audioService.isPlaying());
            return;
        }
        // The idle state is reached whenever the service is missing or plays another playlist. The
        // controls are zeroed and the title shows the placeholder.
        seekBar.setEnabled(false);
        seekBar.setProgress(0);
        setPlayPauseVisible(false);
        setCurrentTime("0:00");
        setTotalTime("0:00");
        setTrackTitle(getString(R.string.no_track));
        resetBlink();
        // The adapter can still be missing before the first refreshList, so the redraw is guarded.
        if (recyclerView.getAdapter() != null) {
            recyclerView.getAdapter().notifyDataSetChanged();
        }
    }

    private void loadPlaylist(long maxAge) {
        // The result comes back as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast, which
        // PlaylistManagerReceiver handles.
        Intent intent = new Intent("com.mivorio.dev661033.app997082.Audio554099.PlaylistManager.action.LOAD", null,
                this, Audio554099_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev661033.app997082.PlaylistManager.extra.FILENAME",
                "Audio554099_playlist.json");
        intent.putExtra("com.mivorio.dev661033.app997082.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    private void savePlaylist() {
        Intent intent = new Intent("com.mivorio.dev661033.app997082.Audio554099.PlaylistManager.action.SAVE", null,
                this, Audio554099_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev661033.app997082.PlaylistManager.extra.FILENAME",
                "Audio554099_playlist.json");
        // The save intent carries only the file name, so the list is handed over through
        // setCurrentPlaylist before the service starts.
        Audio554099_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    private void setPlayPauseVisible(boolean playing) {
        // Exactly one of the two buttons is visible. Pause appears only while this playlist is the
        // one playing.
        boolean showPause = playing && isPlayingPlaylist();
        playButton.setVisibility(showPause ? View.GONE : View.VISIBLE);
        pauseButton.setVisibility(showPause ? View.VISIBLE : View.GONE);
    }

    /**
     * updates shuffle UI in case the mode has changed
     */
    private void updateShuffleIcon(Playlist.ShuffleMode shuffle) {
        ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
        // An active shuffle uses the primary color and sequential order uses the accent.
        shuffleIndicator.setColorFilter(shuffle == Playlist.ShuffleMode.SHUFFLE ? primaryColor : accentColor,
                PorterDuff.Mode.SRC_IN);
    }

    /**
     * updates repeat UI, in case the mode has changed
     */
    private void updateRepeatIcon(Playlist.RepeatMode repeat) {
        ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
        // Only ONE_TRACK uses the repeat-one icon. OFF is shown by the accent color rather than by
        // a separate icon.
        repeatIndicator.setImageResource(repeat == Playlist.RepeatMode.ONE_TRACK ?
                R.drawable.ic_repeat_one_black_24dp : R.drawable.ic_repeat_black_24dp);
        repeatIndicator.setColorFilter(repeat == Playlist.RepeatMode.OFF ? accentColor : primaryColor,
                PorterDuff.Mode.SRC_IN);
    }

    /**
     * shows a message in a reused short toast, so quick taps replace its text
     */
    private void showToast(String message) {
        if (toast == null) {
            toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
        }
        toast.setText(message);
        toast.show();
    }

    private void setTotalTime(String time) {
        // The label is looked up once and cached. onStop does not clear this cache.
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        totalTimeView.setText(time);
    }

    private void setCurrentTime(String time) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        currentTimeView.setText(time);
    }

    /**
     * stores the status text and shows it as the track title
     */
    private void setTrackTitle(String message) {
        // statusText is kept in the instance state and restored in onCreate.
        statusText = message;
        // The cache is refilled after playTrack or onStop clears it.
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        trackTitleView.setText(message);
    }

    /**
     * stops the blinking of the current time and makes it visible
     */
    private void resetBlink() {
        blinker.stop();
        if (currentTimeView != null) {
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * syncs the service playlist's current track and state into the given playlist
     * and hands it to the audio service
     */
    private void updatePlaylist(Playlist newPlaylist) {
        // Nothing happens without a service or a new list, so the service keeps whatever it holds.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                // If the service plays a playlist other than this activity's current one and also
                // not the incoming one, the service keeps its own playlist untouched.
                if (!servicePlaylist.isEqualTo(playlist)) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // The service's own index is trusted only while it still points at the item
                    // the service is playing. Otherwise the playing item is looked up in the new
                    // playlist, first by item and then by uri.
                    int index = servicePlaylist.getCurrentIndex();
                    AudioItem current = audioService.getCurrentItem();
                    if (index == -1 || !AudioItem.same(servicePlaylist.getItem(index), current)) {
                        index = -1;
                        if (current != null) {
                            // For example, if the service's index is 5 but item 5 is no longer the
                            // playing item, the item is searched in the new list, then its uri. If
                            // neither matches, the index is left unset.
                            index = newPlaylist.indexOf(current);
                            if (index == -1) {
                                index = newPlaylist.indexOf(current.uri);
                            }
                        }
                    }
                    // Only a valid index is applied, so a failed search leaves the new list's own
                    // current index.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The playback state is copied so the rows reflect whether the service is
                // playing, paused or stopped.
                newPlaylist.playerState = audioService.getState();
            }
            // When the service was playing this activity's list, no index is synced, but the state
            // is still copied and the new list is still handed over.
            audioService.setPlaylist(newPlaylist);
            audioService.resumePosition = 0;
        }
    }

    /**
     * receives playback broadcasts from AudioService and updates the controls
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Broadcasts about some other playlist are ignored.
            if (!isPlayingPlaylist()) {
                return;
            }
            if ("com.mivorio.dev661033.app997082.broadcast.STATE_CHANGED".equals(action)) {
                // The state arrives as an enum name and is turned back into a constant with
                // valueOf.
                String playbackState = intent.getStringExtra("com.mivorio.dev661033.app997082.extra.STATE");
                switch (AudioService.PlaybackState.valueOf(playbackState)) {
                    case Stopped:
                        // Stopped resets the bar, the time and the buttons. The title is cleared
                        // unless it already shows the placeholder.
                        seekBar = (SeekBar) findViewById(R.id.seekbar);
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                        setPlayPauseVisible(false);
                        resetBlink();
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    // Playing refreshes everything through updateControls, which also restarts the
                    // progress loop.
                    case Playing:
                        resetBlink();
                        updateControls();
                        break;
                    // A paused track is shown by blinking the current time.
                    case Paused:
                        setPlayPauseVisible(false);
                        blinker.start();
                        break;
                    // Preparing shows the now-playing text and the pause button before playback
                    // begins, and the time starts from zero.
                    case Preparing:
                        setTrackTitle(audioService.getNowPlayingText());
                        setPlayPauseVisible(true);
                        resetBlink();
                        seekBar = (SeekBar) findViewById(R.id.seekbar);
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                        break;
                    default:
                        break;
                }
                // Every handled state change redraws the rows, so the playing marker follows the
                // service.
                recyclerView.getAdapter().notifyDataSetChanged();
            } else if ("com.mivorio.dev661033.app997082.broadcast.POSITION_CHANGED".equals(action)) {
                // A missing position defaults to 0. The bar and the label are updated directly,
                // without asking the service.
                int seekPosition = intent.getIntExtra("com.mivorio.dev661033.app997082.extra.SEEK_POSITION", 0);
                ((SeekBar) findViewById(R.id.seekbar)).setProgress(seekPosition);
                setCurrentTime(TimeFormatter.format(seekPosition));
            } else if ("com.mivorio.dev661033.app997082.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String message = intent.getStringExtra("com.mivorio.dev661033.app997082.extra.NOW_PLAYING_TEXT");
                // An empty now-playing text falls back to the "no track" placeholder.
                if (message == null || message.length() == 0) {
                    message = getString(R.string.no_track);
                }
                setTrackTitle(message);
            } else if ("com.mivorio.dev661033.app997082.broadcast.TRACK_CHANGED".equals(action)) {
                // A track change only redraws the rows. The title arrives in its own now-playing
                // broadcast.
                recyclerView.getAdapter().notifyDataSetChanged();
            } else if ("com.mivorio.dev661033.app997082.broadcast.ERROR".equals(action)) {
                // Error text replaces the title. A broadcast without a message changes nothing.
                String message = intent.getStringExtra("com.mivorio.dev661033.app997082.extra.ERROR_MESSAGE");
                if (message != null) {
                    setTrackTitle(message);
                }
            }
        }
    }

    /**
     * receives playlist load, expand, save and error broadcasts from the playlist manager
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev661033.app997082.Audio554099.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)
                    || "com.mivorio.dev661033.app997082.Audio554099.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // The user's last modes win over what was saved with the list.
                Playlist p = Audio554099_PlaylistManager.getCurrentPlaylist();
                if (p != null) {
                    // The delivered list becomes the activity's list. The stored modes are applied
                    // before the list is passed to the service and the adapter.
                    playlist = p;
                    playlist.repeatMode = getRepeatMode();
                    playlist.shuffleMode = getShuffleMode();
                    // The service is synced first, so refreshList's autoplay check sees the
                    // service's current state.
                    updatePlaylist(playlist);
                    refreshList();
                    updateShuffleIcon(playlist.shuffleMode);
                    updateRepeatIcon(playlist.repeatMode);
                    // Loaded lists are saved again with the current modes. Expanded lists were
                    // already saved by the manager, since the expand intent asked for that.
                    if (action.endsWith("PLAYLIST_LOADED")) {
                        savePlaylist();
                    }
                    updateControls();
                    if (isPlayingPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
                        blinker.start();
                    }
                }
                // The spinner stops after an expansion even when no list was delivered.
                if (action.endsWith("PLAYLIST_EXPANDED")) {
                    stopRefreshing();
                }
            } else if ("com.mivorio.dev661033.app997082.Audio554099.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // A list that could not be loaded is rebuilt by expanding from the resource
                // arrays.
                expandPlaylist();
            } else if ("com.mivorio.dev661033.app997082.Audio554099.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusName = intent.getStringExtra(
                        "com.mivorio.dev661033.app997082.PlaylistManager.extra.STATUS");
                // Only expansion errors or cancellation stop the spinner. Other error statuses
                // leave it running.
                if (PlaylistStatus.ERROR_EXPANDING.name().equals(statusName)
                        || PlaylistStatus.CANCELLED_EXPANDING.name().equals(statusName)) {
                    stopRefreshing();
                }
            }
        }
    }

    /**
     * Keys for the instance-state bundle. onSaveInstanceState writes them and onCreate reads them,
     * so both sides must use the same constants.
     */
    private static final String STATE_LAST_BAD_HTML = "LastBad7Html";
    private static final String STATE_SHOWING_TRACK_INFO = "ShowingTrackInfo";
    private static final String STATE_GETTING_TRACK_INFO = "GettingTrackInfo";
    private static final String STATE_TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
    private static final String STATE_TRACK_INFO_TITLE = "TrackInfoTitle";
    private static final String STATE_TRACK_INFO_ALBUM = "TrackInfoAlbum";
    private static final String STATE_TRACK_INFO_ARTIST = "TrackInfoArtist";
    private static final String STATE_TRACK_INFO_YEAR = "TrackInfoYear";
    private static final String STATE_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    private static final String STATE_TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
    private static final String STATE_START_PROGRESS_PENDING = "StartProgressWhenActionReady";
    private static final String STATE_NEED_REFRESH = "NeedRefreshAction";
    private static final String STATE_PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";
    private static final String STATE_STATUS_TEXT = "StatusText";

}
