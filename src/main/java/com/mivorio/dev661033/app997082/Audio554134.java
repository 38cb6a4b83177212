/*
 * Shows a list of audio tracks and a playback control bar, and drives playback through a bound
 * AudioService. The playlist is either built at once from parallel string-array resources or, when
 * it is expandable, loaded, expanded and saved by the Audio554134_PlaylistManager service. That
 * service reports back through local broadcasts, which PlaylistManagerReceiver turns into a new
 * playlist for the list and the player. AudioServiceReceiver, updateControls and the
 * progressUpdater runnable keep the seek bar, time labels, title and play/pause buttons in step
 * with the service. A per-track context menu opens track-info dialogs filled by background
 * lookups, sets a track as ringtone, notification or alarm sound after permission checks, shares
 * it, and sends it to the audio cache. Shuffle and repeat modes are stored in shared preferences
 * and copied onto both the activity's playlist and the service; onStart binds and registers
 * receivers, and onStop undoes it.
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
 * The activity is the click listener for every control-bar button and also receives row clicks and
 * context-menu requests from PlaylistAdapter, so all list and control events end up in this one
 * class.
 */
public class Audio554134 extends MivorioActivity implements View.OnClickListener,
        PlaylistAdapter.ContextMenuListener, PlaylistAdapter.ItemClickListener {
    /**
     * Ids for the two managed dialogs, passed to showDialog and removeDialog and switched on in
     * onCreateDialog and onPrepareDialog; they must differ from each other for that dispatch to
     * work.
     */
    private static final int SHOW_TRACKINFO_DIALOG = 2;
    private static final int GETTING_TRACKINFO_DIALOG = 3;

    private static boolean flagEnabled = true;
    /**
     * Static, so every instance of this activity asks the same AdConfig whether ads are on.
     */
    private static MivorioActivity.AdConfig adConfig = new MivorioActivity.AdConfig();

    /**
     * Holds the GROUP_* action waiting for a permission answer, or -1 when none is waiting; it
     * doubles as the runtime permission request code, so onRequestPermissionsResult can tell which
     * sound type to set.
     */
    private int permissionRequestCode = -1;
    /**
     * Track index paired with permissionRequestCode while a permission prompt is open; both are
     * reset to -1 once the action runs or the user refuses.
     */
    private int pendingTrackId = -1;

    /**
     * Background colour of the control bar, taken from the toolbar's primary colour in
     * onToolbarColorsChanged.
     */
    private int controlsColor;
    /**
     * Starting tint for the main controls; applyThemeColors replaces it and keeps this value only
     * when no toolbar theme is found.
     */
    private int primaryColor = -536870913;
    /**
     * Tint for the shuffle and repeat indicators in their inactive state; applyThemeColors first
     * copies primaryColor into it and then derives it from the toolbar text colour when a theme
     * exists.
     */
    private int secondaryColor = -536870913;

    /**
     * Registered with LocalBroadcastManager in onStart for the RINGTONE_SET and ERROR actions and
     * unregistered in onStop; it only looks at the action and changes no state in the activity.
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

    @Override
    protected final boolean isAdEnabled() {
        // The decision is delegated to the shared static adConfig, with "none" as the key it is
        // asked about.
        return adConfig.isEnabled(this, "none");
    }

    @Override
    protected final String getActivityTitle() {
        return getString(R.string.Audio554134_activity_title);
    }

    @Override
    protected final void setContentLayout() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected final String getActivityType() {
        return "Audio";
    }

    @Override
    public final String[] getActivityClasses() {
        // The class list comes straight from the activity_000_classes string-array resource.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView titleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private SeekBar seekBar;
    /**
     * True when Playlist.isExpandable says the resource track list has to go through the playlist
     * manager; it decides whether onRestart reloads, onStop saves, and is kept in the saved
     * instance state so a recreated activity does not recompute it while a load is running.
     */
    private boolean playlistExpandable;
    /**
     * One LocalBroadcastManager is used for all three receivers, so the register calls in onStart
     * and the unregister calls in onStop must go through the same instance.
     */
    private LocalBroadcastManager broadcastManager;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private boolean startPlaybackPending;
    /**
     * Set true in onRetainCustomNonConfigurationInstance when the activity is being kept across a
     * configuration change, and put back to false in the next onPause.
     */
    private boolean retainingInstance;
    private MenuItem refreshItem;
    /**
     * Records that a refresh spinner was asked for before the options menu existed;
     * onCreateOptionsMenu starts the spinner when it sees this flag, and it is saved with the
     * instance state.
     */
    private boolean startProgressWhenReady;
    /**
     * Keeps the refresh item in the options menu; it is set for expandable playlists and otherwise
     * the item is removed.
     */
    private boolean needRefreshAction;
    /**
     * -1 means not yet set; onCreate fills it from AppInfo.getAppNameResId and it is later passed
     * to AppInfo.getAppName for the fallback share text.
     */
    int themeColor = -1;

    /**
     * Passing -1 asks for the colour to be derived from the toolbar theme; any other value is used
     * as the primary tint directly. Play, pause, previous, next, the title and both time labels
     * get the primary colour, while the shuffle and repeat indicators get the secondary colour;
     * every view is null-checked because the control bar stub may not have been inflated.
     */
    private void applyThemeColors(int primaryColor) {
        // When ThemeUtils.getThemeResId returns 0 there is no toolbar theme, so primaryColor keeps
        // whatever value it already had.
        if (primaryColor == -1) {
            int theme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (theme != 0) {
                this.primaryColor = ThemeUtils.getControlColor(ThemeUtils.getTextColor(this, theme));
            }
        } else {
            this.primaryColor = primaryColor;
        }

        // Defaults the secondary colour to the primary so it is set even when no toolbar theme
        // exists.
        this.secondaryColor = this.primaryColor;
        int theme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (theme != 0) {
            this.secondaryColor = ThemeUtils.getSecondaryColor(ThemeUtils.getTextColor(this, theme), this.primaryColor);
        }

        ImageView image;
        image = (ImageView) findViewById(R.id.play);
        if (image != null) image.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);

        image = (ImageView) findViewById(R.id.pause);
        if (image != null) image.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);

        TextView tx;
        tx = (TextView) findViewById(R.id.track_title);
        if (tx != null) tx.setTextColor(this.primaryColor);

        tx = (TextView) findViewById(R.id.time_current);
        if (tx != null) tx.setTextColor(this.primaryColor);

        image = (ImageView) findViewById(R.id.prev);
        if (image != null) image.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);

        image = (ImageView) findViewById(R.id.next);
        if (image != null) image.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);

        image = (ImageView) findViewById(R.id.indicator_shuffle);
        if (image != null) image.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);

        image = (ImageView) findViewById(R.id.indicator_repeat);
        if (image != null) image.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);

        tx = (TextView) findViewById(R.id.time_total);
        if (tx != null) tx.setTextColor(this.primaryColor);
    }

    @Override
    protected final void onToolbarColorsChanged(int primaryColor, int accentColor) {
        // A primary colour of -1 leaves the control bar background as it is; the accent colour,
        // not the primary one, is what tints the individual controls below.
        if (primaryColor != -1) {
            controlsColor = primaryColor;
            LinearLayout ll = (LinearLayout) findViewById(R.id.music_controls);
            if (ll != null) ll.setBackgroundColor(controlsColor);
        }

        // An accent colour of -1 falls through to the theme-derived colours in applyThemeColors.
        applyThemeColors(accentColor);
    }

    private static String eventPrefix() {
        // "Audio".toLowerCase() is "audio", so the value is always "audio_event".
        return "Audio".toLowerCase() + "_event";
    }

    @Override
    public void onCreate(Bundle icicle) {
        super.onCreate(icicle);

        // Obtained before anything registers receivers in onStart, which runs after onCreate.
        broadcastManager = LocalBroadcastManager.getInstance(this);
        setActivityTitle(R.string.Audio554134_activity_title);

        // The control bar lives in a ViewStub and is inflated here; setting the inflated id to
        // NO_ID lets the inflated root keep the id given in its own layout, and the stub is hidden
        // if inflation yields no view.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(ViewStub.NO_ID);
            View v = stub.inflate();
            if (v == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // The buttons are looked up only after the stub is inflated, because they live in the
        // inflated layout; all of them route to onClick, which switches on the view id.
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

        ImageButton btn = (ImageButton) findViewById(R.id.prev);
        if (btn != null) {
            btn.setOnClickListener(this);
        }

        btn = (ImageButton) findViewById(R.id.next);
        if (btn != null) {
            btn.setOnClickListener(this);
        }

        btn = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (btn != null) {
            btn.setOnClickListener(this);
        }

        btn = (ImageButton) findViewById(R.id.indicator_repeat);
        if (btn != null) {
            btn.setOnClickListener(this);
        }

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // Row changes do not resize the RecyclerView itself, which lets it skip relayout of its
        // own bounds on item updates.
        recyclerView.setHasFixedSize(true);

        // use a linear layout manager
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (themeColor == -1) {
            themeColor = AppInfo.getAppNameResId(this);
        }

        boolean trackInfoPending;
        // Restores what onSaveInstanceState wrote; trackInfoPending becomes true when the info
        // dialog was open or a lookup was under way, which is shown by a saved pendingItem.
        if (icicle != null) {
            trackInfoPending = icicle.getBoolean("ShowingTrackInfo");
            showingTrackInfo = trackInfoPending;
            lastBadHtml = icicle.getString("LastBad7Html");
            pendingItem = icicle.getParcelable("GettingTrackInfo");
            if (pendingItem != null) {
                trackInfoPending = true;    // doing lookup
            }
            trackInfoTitle = icicle.getString("TrackInfoTitle");
            trackInfoAlbum = icicle.getString("TrackInfoAlbum");
            trackInfoArtist = icicle.getString("TrackInfoArtist");
            trackInfoYear = icicle.getString("TrackInfoYear");
            trackInfoShoutcast = icicle.getString("TrackInfoShoutcast");
            trackInfoDescription = icicle.getString("TrackInfoDescription");
            trackInfoScrollY = icicle.getInt("TrackInfoScrollY", 0);
            // The saved status text is shown again at once so the title does not flash to an empty
            // value before the service reconnects.
            statusText = icicle.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            startProgressWhenReady = icicle.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = icicle.getBoolean("NeedRefreshAction");
            playlistExpandable = icicle.getBoolean("PlaylistIsExpandable");
        } else {
            trackInfoPending = false;
        }
        Intent intent = getIntent();
        // AutoPlayTrack is read only on a fresh launch; after recreation autoPlayTrack keeps its
        // default of -1, so a saved state never replays the track.
        if (intent != null && icicle == null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", AUTOPLAY_TRACK_DEFAULT);
            intent.getBooleanExtra("fromNotification", false);
        }
        startPlaybackPending = false;
        // When the manager is already loading or expanding, no new request is sent; the spinner is
        // started and the result arrives later as a PLAYLIST_LOADED or PLAYLIST_EXPANDED
        // broadcast.
        if (Audio554134_PlaylistManager.isLoadingOrExpanding(this)) {
            if (icicle == null) {
                // Expandability is only computed on a fresh start; after recreation the restored
                // PlaylistIsExpandable value is kept.
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio554134_track_types, R.array.Audio554134_track_files);
                needRefreshAction = playlistExpandable;
            }
            if (Audio554134_PlaylistManager.isLoadingOrExpanding(this)) {
                startRefreshAnimation();
            }

        } else {
            boolean isExpandable = playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio554134_track_types, R.array.Audio554134_track_files);
            // The expandable case fetches the playlist through the manager service and waits for
            // its broadcast, so playlist stays null until PlaylistManagerReceiver sets it.
            if (isExpandable) {
                // Load the playlist; a saved copy older than one day is not accepted
                needRefreshAction = true;
                // The normal maximum age is 24 * 60 * 60 * 1000 = 86,400,000 ms; while the
                // track-info dialog is showing or pending the request passes 0 instead.
                loadPlaylist((showingTrackInfo || trackInfoPending) ? 0 : (24 * 60 * 60 * 1000));

            } else {
                // The non-expandable case builds the playlist synchronously from four parallel
                // string arrays (files, titles, descriptions, types), so they must list tracks in
                // the same order; the id is the activity class name, the same id expandPlaylist
                // uses.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                // This folder is also the prefix used to open asset tracks in onPrepareDialog and
                // is passed to SetRingtoneService.
                builder.folder = "Audio554134/playlist_60";
                builder = builder.addTracks(this, R.array.Audio554134_track_files,
                        R.array.Audio554134_track_titles, R.array.Audio554134_track_descriptions,
                        R.array.Audio554134_track_types);
                builder.source = Playlist.PlaylistSource.AUTOMATIC;
                builder.shuffleMode = getShuffleMode();
                builder.repeatMode = getRepeatMode();
                builder.id = this.getClass().getName();
                playlist = builder.build();
                refreshPlaylistView();
            }
        }

        // Makes the hardware volume keys adjust the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdHelper.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // -1 makes the control tints come from the toolbar theme until onToolbarColorsChanged
        // supplies explicit colours.
        applyThemeColors(-1);
    }

    @Override
    public void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);
        // bindRequested stops a second bindService while the first connection is still pending;
        // both flags are cleared in onStop so the next onStart binds again.
        if (!serviceBound && !bindRequested) {
            bindRequested = true;
            Intent playerStart = new Intent("com.mivorio.dev661033.app997082.audio.action.START", null,
                    this, AudioService.class);
            int id = 0;
            // The start intent carries player type 0 and the START action; BIND_AUTO_CREATE
            // creates the service if it is not running.
            playerStart.putExtra("com.mivorio.dev661033.app997082.extra.PLAYER_TYPE", id);
            bindService(playerStart, playerConnection, BIND_AUTO_CREATE);
        }

        // Register UI to receive broadcasts from AudioService
        if (audioServiceReceiver == null) {
            // Each receiver is created only when its field is null, so repeated onStart calls do
            // not register twice; onStop unregisters it and nulls the field, which lets the next
            // onStart register again.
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

        // Register UI to receive broadcasts from SetRingtoneService
        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev661033.app997082.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev661033.app997082.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }

        // Register UI to receive broadcasts from PlaylistManager
        if (playlistReceiver == null) {
            // These five actions are all PlaylistManagerReceiver handles; broadcasts with other
            // actions from the manager are not delivered here.
            IntentFilter filter = new IntentFilter(
                    "com.mivorio.dev661033.app997082.Audio554134.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev661033.app997082.Audio554134.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev661033.app997082.Audio554134.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev661033.app997082.Audio554134.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev661033.app997082.Audio554134.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }

        // Usually runs before the service is connected, so it shows the idle no-track state;
        // onServiceConnected calls updateControls again once audioService is set.
        updateControls();
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // Only expandable playlists are refreshed when the user comes back; with status EXPANDED
        // the list is rebuilt from resources, with SAVED the saved copy is reloaded if it is at
        // most one day old, and any other status leaves the current list alone.
        if (playlistExpandable) {
            AdHelper.refresh();
            PlaylistStatus status = Audio554134_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                // Load the playlist; a saved copy older than one day is not accepted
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
        // Runs on every pause so the scroll position and player state in the activity preferences
        // are current if the process is killed.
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
        super.onStop();

        // Saves the playlist only when the manager is not already saving or expanding, so a second
        // write is not started over one in progress.
        if (playlistExpandable && !Audio554134_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        // A running cache sync is cancelled and dropped; its loop checks isCancelled between
        // tracks.
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // Unbinds when bound or when a bind is still pending, and clears both flags so onStart
        // binds afresh.
        if (serviceBound || bindRequested) {
            unbindService(playerConnection);
            serviceBound = false;
            bindRequested = false;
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

        // The cached views are dropped so setTrackTitle and updateControls look them up again
        // after the next start.
        titleView = null;
        seekBar = null;

        // The blink timer is restarted by onServiceConnected after the next bind if still paused.
        stopTimeBlink();

        stopRefreshAnimation();
    }

    @Override
    public void onDestroy() {
        // The pending lookup is cancelled and its item dropped so no callback shows a dialog on a
        // destroyed activity; the service reference is cleared as well.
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
        // Marks that the instance is being kept over a configuration change; onPause resets the
        // flag.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // The item whose info was being fetched is saved only when a lookup is running, so
        // onCreate can tell a pending lookup from an idle one.
        if (pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read from the live dialog only while it is showing; otherwise no
        // offset is written and onCreate falls back to 0.
        if (showingTrackInfo && (trackInfoView != null)) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        // These keys must match the ones onCreate reads; a renamed key silently restores null.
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

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Null until either the resource build in onCreate or a playlist-manager broadcast supplies
     * it; most handlers check it before use.
     */
    private Playlist playlist;
    /**
     * Values shown by the track-info dialog: onPrepareDialog hides any section whose string is
     * null or empty, and all of them are kept in the saved instance state.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The item whose info is being fetched; non-null means a lookup is running, and it is cleared
     * when the lookup ends or is cancelled.
     */
    AudioItem pendingItem;
    /**
     * The running metadata lookup, kept so the progress dialog's cancel handler and onDestroy can
     * cancel it.
     */
    TrackInfoTask infoTask;
    /**
     * Last stream URL whose metadata fetch reported error code -3 or -1; hasNewHtml skips another
     * fetch for that same URL. It is volatile because it is written from a task callback and read
     * on the UI thread.
     */
    volatile String lastBadHtml;
    /**
     * True while the info dialog should be showing; both dialog buttons clear it, and
     * onSaveInstanceState uses it to decide whether to store the scroll offset.
     */
    boolean showingTrackInfo;

    /**
     * Hands the manager an empty playlist shell with the folder, modes and id, then sends EXPAND
     * with the resource ids of the four track arrays; the manager reports through a
     * PLAYLIST_EXPANDED broadcast and, because SAVE_AFTER_EXPANDING is true, is asked to save the
     * result to the JSON file as well.
     */
    private void expandPlaylist() {
        Intent mgrIntent = new Intent("com.mivorio.dev661033.app997082.Audio554134.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio554134_PlaylistManager.class);

        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.folder = "Audio554134/playlist_60";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.id = this.getClass().getName();
        // The shell is stored before startService so it is in place when the manager handles the
        // EXPAND request.
        Audio554134_PlaylistManager.setCurrentPlaylist(builder.build());

        mgrIntent.putExtra("com.mivorio.dev661033.app997082.PlaylistManager.extra.FILES_RES_ID", R.array.Audio554134_track_files);
        mgrIntent.putExtra("com.mivorio.dev661033.app997082.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio554134_track_titles);
        mgrIntent.putExtra("com.mivorio.dev661033.app997082.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio554134_track_descriptions);
        mgrIntent.putExtra("com.mivorio.dev661033.app997082.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio554134_track_types);
        mgrIntent.putExtra("com.mivorio.dev661033.app997082.PlaylistManager.extra.FILENAME", "Audio554134_playlist.json");
        mgrIntent.putExtra("com.mivorio.dev661033.app997082.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(mgrIntent);
        // The spinner runs until the receiver gets EXPANDED, LOADED or an ERROR_EXPANDING error.
        startRefreshAnimation();
    }

    private void refreshPlaylistView() {
        // Does nothing before onCreate has found the RecyclerView.
        if (recyclerView == null) return;
        // The adapter is created once with this activity as context, click and context-menu
        // listener; later calls only swap its playlist.
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this,
                    playlist, R.layout.audio_list_row_audio554134));

        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        restoreListPosition();
        // Auto-play needs both a playlist and a connected service; otherwise the request stays
        // until onServiceConnected. A track plays only when the service is stopped, or paused on a
        // different playlist. Example: autoPlayTrack = 3 while the service is paused on this same
        // playlist does not play, but autoPlayTrack is still reset to -1, so the request is used
        // up once.
        if ((playlist != null) && (audioService != null)) {
            if (autoPlayTrack >= 0) {
                boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped()
                        || (audioService.isPaused() && !samePlaylist)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = AUTOPLAY_TRACK_DEFAULT;
            } else if (startPlaybackPending) {
                boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped()
                        || (audioService.isPaused() && !samePlaylist)) {
                    playTrack(0);
                }
            }
            startPlaybackPending = false;
        }
    }

    // Hands the newly loaded playlist to the service, carrying over the current track and player state
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Returns without touching the service when its playlist differs from the activity's old
        // playlist and is not the same playlist as the new one. If the service playlist equals the
        // old one, only the player state is copied. Otherwise the current index is kept when its
        // item still matches the service's current item; if not, the new playlist is searched for
        // that item, then for its uri, and the index is applied only when valid. With no service
        // playlist the new one is handed over directly.
        if ((audioService != null) && (newPlaylist != null)) {
            Playlist current = audioService.getPlaylist();
            if (current != null) {
                if (!current.isEqualTo(playlist)) {
                    if (!current.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    int index = current.getCurrentIndex();
                    if ((index == -1) || !AudioItem.same(current.getItem(index), audioService.getCurrentItem())) {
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
                newPlaylist.playerState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            // The resume position is reset whenever the service is given the new playlist.
            audioService.resumePosition = 0;
        }
    }

    /**
     * Reads the effective modes through getShuffleMode and getRepeatMode, so stored preferences
     * win over the playlist's own values.
     */
    private void updateIndicators() {
        updateShuffleIndicator(getShuffleMode());
        updateRepeatIndicator(getRepeatMode());
    }

    // Scrolling
    private void restoreListPosition() {
        // Reads the row index saveListPosition stored in this activity's private preferences,
        // defaulting to row 0.
        int index = 0;
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            index = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }
    }

    private void saveListPosition() {
        if (layoutManager != null) {
            // The first fully visible row is stored; -1 (no row fully visible, such as an empty
            // list) is saved as 0.
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == -1) index = 0;
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", index);
                    if (playlist != null) {
                        // Save player state for sake of process restart
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * The seek bar and current time are refreshed once per second while playing.
     */
    private static final int PROGRESS_UPDATE_INTERVAL_MILLISECS = 1000;
    /**
     * Created on the thread that builds the activity, the main thread, so runnables posted to it
     * run on the UI thread.
     */
    private final Handler handler = new Handler();
    /**
     * Shows the service position on the seek bar and time label, showing 0:00 when the position is
     * -1, and reposts itself after one interval only while the service is playing, so the chain
     * ends on pause or stop. It also stops when seekBar is null, for example after onStop.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int currentPosition = audioService.getPosition();
                    if (currentPosition != -1) {
                        seekBar.setProgress(currentPosition);
                        setCurrentTime(TimeFormatter.format(currentPosition));
                    } else {
                        seekBar.setProgress(currentPosition);
                        setCurrentTime("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, PROGRESS_UPDATE_INTERVAL_MILLISECS);
                    }
                    return;
                }
                seekLoggingEnabled();
            }
        }
    };

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // With sharing on, the share item is pinned to the action bar with its icon; otherwise it
        // is taken out of the menu.
        if (shareMenuEnabled) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            // Disable sharing
            menu.removeItem(R.id.share);
        }

        // The refresh item is kept only for expandable playlists; if a spinner was requested
        // before the menu existed, it starts now that refreshItem is known.
        if (needRefreshAction) {
            refreshItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                startRefreshAnimation();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.createOptionsMenu(inflater, menu);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Runs each time the menu is shown, so the checked radio items always match the current
        // modes. SEQUENTIAL checks "off", any other shuffle mode checks "on"; a repeat mode
        // outside the three cases stays on "off".
        MenuItem item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            SubMenu sub = item.getSubMenu();
            if (sub != null) {
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                item = sub.findItem((shuffleMode ==
                        Playlist.ShuffleMode.SEQUENTIAL) ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (item != null) item.setChecked(true);
            }
        }

        item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            SubMenu sub = item.getSubMenu();
            if (sub != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int id = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case ALL_TRACKS:
                        id = R.id.repeat_mode_all;
                        break;
                    case OFF:
                        id = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        id = R.id.repeat_mode_single;
                        break;
                }
                item = sub.findItem(id);
                if (item != null) item.setChecked(true);
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The shuffle cases leave result false, so those items are also passed on to the
        // superclass; the other handled cases return true.
        boolean result = false;

        switch (item.getItemId()) {
            case R.id.refresh:
                // Saves the scroll position first, then rebuilds the list from resources through
                // the manager.
                saveListPosition();
                expandPlaylist();
                eventPrefix();
                getString(R.string.Audio554134_activity_title);
                result = true;
                break;

            // The share text prefers the service's now-playing title, unless it is empty or the
            // no_track string, followed by the uri of a remote current item; without a service
            // track it uses the activity playlist's current item; if all of that is empty, the app
            // name is used. Example: title "Song" with a remote item gives the listening_to text
            // for "Song", then a space and the item's uri.
            case R.id.share: {
                // Title of what is being listened to
                String listeningTo = "";
                if ((audioService != null) && (audioService.hasCurrentTrack())) {
                    String title = audioService.getNowPlayingText();
                    if ((title != null) && (title.length() > 0) && !title.equals(getString(R.string.no_track))) {
                        listeningTo = getString(R.string.listening_to, title);
                    }

                    AudioItem currentItem = audioService.getCurrentItem();
                    if ((currentItem != null) && currentItem.isRemote()) {
                        if (listeningTo.length() > 0) listeningTo += " ";
                        listeningTo += currentItem.uri;
                    }
                } else if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
                    listeningTo = buildNowPlayingText(playlist.getCurrentItem());
                }
                if (listeningTo.length() == 0) {
                    listeningTo = getString(R.string.listening_to, AppInfo.getAppName(this, themeColor));
                }

                // Send sharing intent
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, listeningTo);
                startActivity(shareIntent);

                result = true;
                break;
            }

            // Scrolls only when a current track exists; index -1 means none and shows a toast.
            case R.id.goto_current_track:
                if (playlist != null && playlist.getCurrentIndex() != -1) {
                    layoutManager.scrollToPosition(playlist.getCurrentIndex());
                } else {
                    Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                }
                result = true;
                break;

            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;

            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;

            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    result = true;
                }
                break;

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    result = true;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    result = true;
                }
                break;

            // The stop action name and class come from the service itself, so the intent matches
            // whichever service class is bound.
            case R.id.stop:
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(),
                            null, this, audioService.getClass());
                    startService(stopIntent);
                }
                result = true;
                break;

        }

        return result || super.onOptionsItemSelected(item);
    }

    /**
     * True only when the service is connected, a playlist is loaded and the service is playing
     * that same playlist; it decides between sending commands to the service and moving the local
     * list cursor.
     */
    private boolean isPlaylistPlaying() {
        return (audioService != null) && (playlist != null) &&
                playlist.isSamePlaylist(audioService.getPlaylist());
    }

    // Playlist track click callback
    @Override
    public final void onItemClick(int position) {
        // Negative positions, such as RecyclerView.NO_POSITION (-1), are ignored.
        if (position < 0) return;

        playTrack(position);

        eventPrefix();
        getString(R.string.Audio554134_activity_title);
    }

    /**
     * The index is set on the activity's playlist first so the service receives a playlist that
     * already points at the chosen track. Nothing is sent when the adapter has no item at trackId
     * or the service is not connected, though the playlist index has already changed. After the
     * play intent is sent, the method binds if not yet bound, otherwise it refreshes the controls
     * at once.
     */
    private void playTrack(int trackId) {
        if (playlist != null) {
            playlist.setCurrentIndex(trackId);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = adapter != null ? adapter.getItem(trackId) : null;
        if (item != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.resumePosition = 0;
                audioService.setAutoResume(false);
                Intent playIntent = new Intent(audioService.getPlayAction(),
                        null, this, audioService.getClass());
                playIntent.putExtra("com.mivorio.dev661033.app997082.extra.TRACK_INDEX", trackId);
                startService(playIntent);
                // Cleared so updateControls replaces the old title with the new track's
                // now-playing text.
                titleView = null;
                if (!serviceBound) {
                    bindRequested = true;
                    bindService(playIntent, playerConnection, BIND_AUTO_CREATE);
                } else {
                    updateControls();
                }
            }
        }
    }

    // Context menu callback from the playlist adapter
    @Override
    public final void onCreateItemContextMenu(ContextMenu contextMenu, int trackId) {
        // Invalid indexes get no entries at all. Each entry's item id is the track index and its
        // group id is the action, which onContextItemSelected decodes. The ringtone entry also
        // needs a phone radio; with the field defaults only the share and track-info entries
        // appear.
        if ((playlist != null) && playlist.isValidIndex(trackId)) {
            AudioItem item = playlist.getItem(trackId);
            if (item != null) {
                contextMenu.setHeaderTitle(item.title);
                contextMenu.add(GROUP_TRACK_INFO, trackId, 0, R.string.audio_context_menu_track_info);
            } else {
                contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneEnabled) {
                if (hasTelephony()) {
                    contextMenu.add(GROUP_RINGTONE, trackId, 0, R.string.audio_context_menu_ringtone);
                }
            }
            if (notificationEnabled) {
                contextMenu.add(GROUP_NOTIFICATION, trackId, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                contextMenu.add(GROUP_ALARM, trackId, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                contextMenu.add(GROUP_SHARE, trackId, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean handled = true;
        // Item ids carry the track index; -1 means the item did not come from this menu, so it
        // goes to the superclass.
        int trackId = item.getItemId();
        if (trackId == -1) return super.onContextItemSelected(item);
        switch (item.getGroupId()) {
            // Each sound type needs two grants: the system write-settings access (checked first,
            // through a settings screen) and then the storage permission checked in
            // setAudioWithPermission.
            case GROUP_RINGTONE:
                if (ringtoneEnabled) {
                    if (canWriteSettings()) {
                        setAudioWithPermission(GROUP_RINGTONE, trackId);
                    } else {
                        requestWriteSettingsPermission(GROUP_RINGTONE, trackId);
                    }
                }
                break;

            case GROUP_NOTIFICATION:
                if (notificationEnabled) {
                    if (canWriteSettings()) {
                        setAudioWithPermission(GROUP_NOTIFICATION, trackId);
                    } else {
                        requestWriteSettingsPermission(GROUP_NOTIFICATION, trackId);
                    }
                }
                break;

            case GROUP_ALARM:
                if (alarmEnabled) {
                    if (canWriteSettings()) {
                        setAudioWithPermission(GROUP_ALARM, trackId);
                    } else {
                        requestWriteSettingsPermission(GROUP_ALARM, trackId);
                    }
                }
                break;

            // The text is built from the selected track rather than the one playing, and falls
            // back to the app name when the track gives no text.
            case GROUP_SHARE: {
                if (shareEnabled) {
                    Intent shareIntent = null;

                    if (playlist != null) {
                        AudioItem aItem = playlist.getItem(trackId);
                        if (aItem != null) {
                            String listeningTo = buildNowPlayingText(aItem);
                            if (listeningTo.length() == 0) {
                                listeningTo = getString(R.string.listening_to, AppInfo.getAppName(this, themeColor));
                            }

                            // Populate the share intent with the content and dispatch the share action
                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, listeningTo);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (shareIntent != null) {
                        startActivity(shareIntent);
                    }
                }

                break;
            }

            // Only records the item and opens the progress dialog; the lookup itself is started in
            // onPrepareDialog for that dialog.
            case GROUP_TRACK_INFO:
                if (playlist != null) {
                    final AudioItem aItem = playlist.getItem(trackId);
                    if (aItem != null) {
                        pendingItem = aItem;

                        showDialog(GETTING_TRACKINFO_DIALOG);
                    }
                }
                break;

            // Only remote tracks that are not live streams are downloaded. A play intent, carrying
            // the track index, playlist id, manager prefix, title and a nested PendingIntent that
            // loads the full playlist, is wrapped in a PendingIntent and handed to the cache
            // service, which fires it once the file is cached.
            case GROUP_DOWNLOAD_AND_PLAY:
                // Download the track to the cache and start playing it once the download is complete
                if (playlist != null) {
                    AudioItem itemToPlay = playlist.getItem(trackId);

                    if (itemToPlay != null && (itemToPlay.isRemote() && !itemToPlay.type.isLiveStream())) {
                        // Each PendingIntent gets a fresh request code from IdGenerator.next(),
                        // because PendingIntent.getService returns an existing one when the
                        // request code and intent match, and extras do not count in that match;
                        // with flags 0 the old extras would be reused.
                        int playRequestCode = IdGenerator.next();
                        Playlist currentPlaylist = playlist;
                        String title = itemToPlay.title;
                        Intent playIntent = new Intent("com.mivorio.dev661033.app997082.audio.action.PLAY", null,
                                this, AudioService.class);
                        playIntent.putExtra("com.mivorio.dev661033.app997082.extra.TRACK_INDEX", trackId);
                        playIntent.putExtra("com.mivorio.dev661033.app997082.extra.PLAYER_TYPE", 0);
                        if (currentPlaylist != null) {
                            playIntent.putExtra("com.mivorio.dev661033.app997082.extra.PLAYLIST_ID", currentPlaylist.id);
                        }
                        playIntent.putExtra("com.mivorio.dev661033.app997082.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio554134_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty()) {
                            playIntent.putExtra("com.mivorio.dev661033.app997082.extra.TITLE",
                                    title);
                        }

                        // Create intent to load the full playlist
                        Intent loadIntent = Audio554134_PlaylistManager.createLoadIntent(this,
                                "Audio554134_playlist.json");
                        playIntent.putExtra("com.mivorio.dev661033.app997082.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));

                        PendingIntent playPI = PendingIntent.getService(this,
                                playRequestCode, playIntent, 0);

                        if (playPI != null) {
                            // Start download with playPI intent to be triggered when download to cache complete
                            if (cacheService != null) {
                                cacheService.startDownload(itemToPlay.uri,
                                        false, true, playPI);
                            } else {
                                Intent downloadIntent = new Intent("com.mivorio.dev661033.app997082.AudioCache.action.DOWNLOAD",
                                        null, this.getApplicationContext(),
                                        AudioCacheService.class);
                                downloadIntent.putExtra("com.mivorio.dev661033.app997082.extra.FROM_URI", itemToPlay.uri);
                                downloadIntent.putExtra("com.mivorio.dev661033.app997082.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("com.mivorio.dev661033.app997082.extra.AUTOPLAY_INTENT", playPI);
                                startService(downloadIntent);
                            }

                            eventPrefix();
                            getString(R.string.Audio554134_activity_title);
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;

            case GROUP_DOWNLOAD:    // Download selected track to cache
                if (playlist != null) {
                    AudioItem aItem = playlist.getItem(trackId);
                    if (aItem != null) {
                        // Only remote, non-live tracks can be cached; the download has no
                        // autoplay.
                        if (aItem.isRemote() && !aItem.type.isLiveStream()) {
                            if (cacheService != null) {
                                cacheService.download(aItem.uri);
                            } else {
                                Intent downloadIntent = new Intent("com.mivorio.dev661033.app997082.AudioCache.action.DOWNLOAD", null,
                                        getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.mivorio.dev661033.app997082.extra.FROM_URI", aItem.uri);
                                downloadIntent.putExtra("com.mivorio.dev661033.app997082.extra.AUTOPLAY", false);
                                startService(downloadIntent);
                            }
                        }
                    }
                }
                break;

            case GROUP_CANCEL_DOWNLOAD_QUEUE:
                // Remove the selected track from the download cache queue
                if (playlist != null && cacheService != null) {
                    AudioItem aItem = playlist.getItem(trackId);
                    if (aItem != null) {
                        cacheService.cancelDownload(aItem.uri);
                    }
                }
                break;

            case GROUP_PLAY:
            case GROUP_RESUME:
                playTrack(trackId);
                eventPrefix();
                getString(R.string.Audio554134_activity_title);
                break;

            case GROUP_PAUSE:
                // Pause is sent only when the service is playing this playlist and the selected
                // row is its current track.
                if (audioService != null) {
                    if ((playlist != null) && playlist.isSamePlaylist(audioService.getPlaylist())) {
                        if (playlist.isCurrentIndex(trackId)) {
                            audioService.resumePosition = 0;
                            audioService.setAutoResume(false);
                            Intent pauseIntent = new Intent(audioService.getPauseAction(),
                                    null, this, audioService.getClass());
                            startService(pauseIntent);
                        }
                    }
                }
                break;

            case GROUP_STOP:
                // Stop has the same guard as pause: this playlist in the service and the selected
                // row current.
                if (audioService != null) {
                    if ((playlist != null) && playlist.isSamePlaylist(audioService.getPlaylist())) {
                        if (playlist.isCurrentIndex(trackId)) {
                            audioService.resumePosition = 0;
                            audioService.setAutoResume(false);
                            Intent stopIntent = new Intent(audioService.getStopAction(),
                                    null, this, audioService.getClass());
                            startService(stopIntent);
                        }
                    }
                }
                break;

            case GROUP_STOPPED:
                // Reset the saved playback position of the selected track
                if ((audioService != null) && (playlist != null)) {
                    // For the track the service is on, playback also seeks to 0 and the cache
                    // progress is cleared; for any other track only the stored cache progress is
                    // cleared, which needs the cache service. The list is redrawn only when
                    // something was reset.
                    boolean positionReset = false;
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(trackId)) {
                        audioService.resumePosition = 0;
                        audioService.setAutoResume(false);
                        audioService.seekTo(0);
                        if (cacheService != null) {
                            cacheService.setItemProgress(playlist.getUri(trackId), 0);
                        }
                        positionReset = true;
                    } else if (cacheService != null) {
                        cacheService.setItemProgress(playlist.getUri(trackId), 0);
                        positionReset = true;
                    }
                    if (positionReset) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;

            case GROUP_DELETE_FROM_CACHE:
                // Delete the selected track from the cache
                if (playlist != null) {
                    AudioItem aItem = playlist.getItem(trackId);
                    if (aItem != null) {
                        if (cacheService != null) {
                            // Uses the bound cache service when there is one, otherwise sends a
                            // DELETE intent with the track uri.
                            cacheService.deleteCacheFile(aItem.uri);
                        } else {
                            Intent deleteIntent = new Intent("com.mivorio.dev661033.app997082.AudioCache.action.DELETE", null,
                                    getApplicationContext(), AudioCacheService.class);
                            deleteIntent.putExtra("com.mivorio.dev661033.app997082.extra.FROM_URI", aItem.uri);
                            startService(deleteIntent);
                        }
                    }
                }
                break;

            default:
                handled = super.onContextItemSelected(item);
                break;
        }
        return handled;
    }

    /**
     * Stores the action and track, then checks storage permission. Without it, either a rationale
     * dialog is shown or the request is sent at once with the action value as request code, and
     * the method returns with the pending values kept so onRequestPermissionsResult can finish the
     * job. With the permission held, the sound is set now and the pending values are cleared.
     */
    private void setAudioWithPermission(int action, int trackId) {
        // Check for WRITE_EXTERNAL_STORAGE permission before continuing
        permissionRequestCode = action;
        pendingTrackId = trackId;
        if (ContextCompat.checkSelfPermission(this,
                android.Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // Show an explanation to the user *asynchronously* -- don't block
                // this thread waiting for the user's response! After the user
                // sees the explanation, try again to request the permission.
                showPermissionDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(final DialogInterface dialog, final int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // The request code is read from permissionRequestCode when
                                        // the user taps OK, so it is the action stored at the
                                        // start of this method.
                                        ActivityCompat.requestPermissions(Audio554134.this,
                                                new String[] {android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                permissionRequestCode);
                                        break;

                                    // Any answer other than OK drops the pending action.
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        permissionRequestCode = -1;
                                        pendingTrackId = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                permissionRequestCode = -1;
                                pendingTrackId = -1;
                            }
                        });

            } else {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this,
                        new String[] {android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        action);
            }
            // Must return here because we don't have permission
            return;
        }

        // If we get here, we have permission so let's do it!
        switch (action) {
            case GROUP_RINGTONE:
                setAsRingtone(trackId, RingtoneManager.TYPE_RINGTONE);
                break;

            case GROUP_NOTIFICATION:
                setAsRingtone(trackId, RingtoneManager.TYPE_NOTIFICATION);
                break;

            case GROUP_ALARM:
                setAsRingtone(trackId, RingtoneManager.TYPE_ALARM);
                break;
        }

        // Done with permission, clear variables
        permissionRequestCode = -1;
        pendingTrackId = -1;
    }

    private void showPermissionDialog(String message, DialogInterface.OnClickListener onClickListener,
                                      DialogInterface.OnCancelListener onCancelListener) {
        // The same click listener serves both buttons; it tells them apart by the which argument.
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, onClickListener)
                .setNegativeButton(android.R.string.cancel, onClickListener)
                .setOnCancelListener(onCancelListener)
                .create()
                .show();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
            case GROUP_RINGTONE:
                // If request is cancelled, the result arrays are empty.
                if ((grantResults.length > 0)
                        && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setAsRingtone(pendingTrackId, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case GROUP_NOTIFICATION:
                // If request is cancelled, the result arrays are empty.
                if ((grantResults.length > 0)
                        && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setAsRingtone(pendingTrackId, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case GROUP_ALARM:
                // If request is cancelled, the result arrays are empty.
                if ((grantResults.length > 0)
                        && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setAsRingtone(pendingTrackId, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }

        // Done with permission, clear vars
        permissionRequestCode = -1;
        pendingTrackId = -1;
    }

    // Ask for the system permission to set ringtones, notification and alarm sounds
    private void requestWriteSettingsPermission(int action, int trackId) {
        permissionRequestCode = action;
        pendingTrackId = trackId;
        showPermissionDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialogInterface, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.mivorio.dev661033.app997082"));
                                startActivityForResult(intent, 50);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                permissionRequestCode = -1;
                                pendingTrackId = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        permissionRequestCode = -1;
                        pendingTrackId = -1;
                    }
                });
    }

    private boolean canWriteSettings() {
        boolean result;
        // From API 23 changing system sounds needs the user-granted write-settings access; older
        // versions grant it at install, so true is returned.
        if (Build.VERSION.SDK_INT >= 23) {
            result = Settings.System.canWrite(this);
        } else {
            result = true;
        }
        return result;
    }

    /**
     * Clears the running task and pending item, then posts the UI work to the handler so it runs
     * on the main thread whatever thread the caller is on. Without stream info the dialog shows
     * only the item title; with it, the song title is added after two line breaks and the status,
     * listeners, peak, maximum and bitrate lines fill the stream section. Artist, album and year
     * are blanked, which hides those sections.
     */
    void showTrackInfo(AudioItem aItem, final ShoutcastInfo info) {
        infoTask = null;
        pendingItem = null;

        if (handler != null) {
            final AudioItem item = aItem;
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // The progress dialog is removed rather than dismissed, so a new one is
                    // created by the next lookup.
                    removeDialog(GETTING_TRACKINFO_DIALOG);

                    if ((info == null) || (info == ShoutcastInfo.empty())) {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    } else {
                        String lineSeparator = System.getProperty("line.separator");

                        if (info.getSongTitle().length() > 0) {
                            trackInfoTitle = item.title + lineSeparator + lineSeparator + info.getSongTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }

                        trackInfoShoutcast =
                                getString(info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + lineSeparator +
                                        getString(R.string.metadata_current_listeners,
                                                info.currentListeners, info.uniqueListeners) + lineSeparator +
                                        getString(R.string.metadata_peak_listeners, info.peakListeners) + lineSeparator +
                                        getString(R.string.metadata_max_listeners, info.maxListeners) + lineSeparator +
                                        getString(R.string.metadata_bitrate, info.bitrate);
                    }

                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(SHOW_TRACKINFO_DIALOG);

                    hasNewHtml(item.uri);
                }
            });
        }
    }

    /**
     * True when the url is non-null and is not the last url that failed; a null url gives false.
     * Example: with lastBadHtml equal to "u1", a call with "u1" returns false and the dialog is
     * shown without fetching stream metadata again.
     */
    private boolean hasNewHtml(String url) {
        if (url != null && !url.equals(lastBadHtml))
            return true;
        return false;
    }

    /**
     * Inflated in onCreateDialog, filled in onPrepareDialog and read for its scroll offset in
     * onSaveInstanceState.
     */
    private View trackInfoView;
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;

        switch (id) {
            case SHOW_TRACKINFO_DIALOG:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(final DialogInterface dialog, final int which) {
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

            case GETTING_TRACKINFO_DIALOG: {
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Cancelling the progress dialog stops the lookup only if one is running,
                        // and then removes the dialog so it is rebuilt next time.
                        if (infoTask != null) {
                            infoTask.cancel(true);
                            infoTask = null;
                            pendingItem = null;
                            removeDialog(GETTING_TRACKINFO_DIALOG);
                        }
                    }
                });
                break;
            }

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
            case SHOW_TRACKINFO_DIALOG:
                // Each section (artist, album, year, stream, description) has a heading, a divider
                // line and a text view; all three are shown when its string is non-empty and
                // hidden otherwise. An empty title shows the track_has_no_title text.
                if (showingTrackInfo && (trackInfoView != null)) {
                    TextView titleView = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (titleView != null) {
                        String title = trackInfoTitle;
                        if ((title != null) && (title.length() > 0)) {
                            titleView.setText(title);
                        } else {
                            titleView.setText(getString(R.string.track_has_no_title));
                        }
                    }

                    // artist
                    View artistHeadingView = trackInfoView.findViewById(R.id.artist_heading);
                    View artistLineView = trackInfoView.findViewById(R.id.artist_line);
                    View artistView = trackInfoView.findViewById(R.id.artist_text);
                    String tmp = trackInfoArtist;
                    if ((tmp != null) && (tmp.length() > 0)) {
                        if (artistHeadingView != null) artistHeadingView.setVisibility(View.VISIBLE);
                        if (artistLineView != null) artistLineView.setVisibility(View.VISIBLE);
                        if (artistView != null) {
                            ((TextView) artistView).setText(tmp);
                            artistView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (artistHeadingView != null) artistHeadingView.setVisibility(View.GONE);
                        if (artistLineView != null) artistLineView.setVisibility(View.GONE);
                        if (artistView != null) artistView.setVisibility(View.GONE);
                    }

                    // album
                    View albumHeadingView = trackInfoView.findViewById(R.id.album_heading);
                    View albumLineView = trackInfoView.findViewById(R.id.album_line);
                    View albumView = trackInfoView.findViewById(R.id.album_text);
                    tmp = trackInfoAlbum;
                    if ((tmp != null) && (tmp.length() > 0)) {
                        if (albumHeadingView != null) albumHeadingView.setVisibility(View.VISIBLE);
                        if (albumLineView != null) albumLineView.setVisibility(View.VISIBLE);
                        if (albumView != null) {
                            ((TextView) albumView).setText(tmp);
                            albumView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (albumHeadingView != null) albumHeadingView.setVisibility(View.GONE);
                        if (albumLineView != null) albumLineView.setVisibility(View.GONE);
                        if (albumView != null) albumView.setVisibility(View.GONE);
                    }

                    // year
                    View yearHeadingView = trackInfoView.findViewById(R.id.year_heading);
                    View yearLineView = trackInfoView.findViewById(R.id.year_line);
                    View yearView = trackInfoView.findViewById(R.id.year_text);
                    tmp = trackInfoYear;
                    if ((tmp != null) && (tmp.length() > 0)) {
                        if (yearHeadingView != null) yearHeadingView.setVisibility(View.VISIBLE);
                        if (yearLineView != null) yearLineView.setVisibility(View.VISIBLE);
                        if (yearView != null) {
                            ((TextView) yearView).setText(tmp);
                            yearView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (yearHeadingView != null) yearHeadingView.setVisibility(View.GONE);
                        if (yearLineView != null) yearLineView.setVisibility(View.GONE);
                        if (yearView != null) yearView.setVisibility(View.GONE);
                    }

                    // shoutcast
                    View shoutcastHeadingView = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastLineView = trackInfoView.findViewById(R.id.shoutcast_line);
                    View shoutcastView = trackInfoView.findViewById(R.id.shoutcast_text);
                    tmp = trackInfoShoutcast;
                    if ((tmp != null) && (tmp.length() > 0)) {
                        if (shoutcastHeadingView != null) shoutcastHeadingView.setVisibility(View.VISIBLE);
                        if (shoutcastLineView != null) shoutcastLineView.setVisibility(View.VISIBLE);
                        if (shoutcastView != null) {
                            ((TextView) shoutcastView).setText(tmp);
                            shoutcastView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (shoutcastHeadingView != null) shoutcastHeadingView.setVisibility(View.GONE);
                        if (shoutcastLineView != null) shoutcastLineView.setVisibility(View.GONE);
                        if (shoutcastView != null) shoutcastView.setVisibility(View.GONE);
                    }

                    // description
                    View descriptionHeadingView = trackInfoView.findViewById(R.id.description_heading);
                    View descriptionLineView = trackInfoView.findViewById(R.id.description_line);
                    View descriptionView = trackInfoView.findViewById(R.id.description_text);
                    tmp = trackInfoDescription;
                    if ((tmp != null) && (tmp.length() > 0)) {
                        if (descriptionHeadingView != null) descriptionHeadingView.setVisibility(View.VISIBLE);
                        if (descriptionLineView != null) descriptionLineView.setVisibility(View.VISIBLE);
                        if (descriptionView != null) {
                            ((TextView) descriptionView).setText(tmp);
                            descriptionView.setVisibility(View.VISIBLE);
                            // The saved scroll offset is applied in a posted runnable so it runs
                            // after the newly set text has been laid out.
                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                scrollView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (descriptionHeadingView != null) descriptionHeadingView.setVisibility(View.GONE);
                        if (descriptionLineView != null) descriptionLineView.setVisibility(View.GONE);
                        if (descriptionView != null) descriptionView.setVisibility(View.GONE);
                    }
                }
                break;

            case GETTING_TRACKINFO_DIALOG:
                final AudioItem aItem = pendingItem;
                if (aItem != null) {
                    final String nextUri = aItem.uri;
                    // Live streams get stream metadata from MetadataTask unless this url failed
                    // last time, in which case the dialog is shown with empty info at once.
                    if (aItem.type.isLiveStream()) {
                        if (hasNewHtml(nextUri)) {
                            // Fetch the stream metadata
                            pendingItem = aItem;
                            MetadataTask.LoadCallback callback = new MetadataTask.LoadCallback() {
                                @Override
                                public void onLoaded(ShoutcastInfo info) {
                                    showTrackInfo(aItem, info);
                                }

                                @Override
                                public void onError(String url, int code) {
                                    // Only error codes -3 and -1 mark the url as bad; other codes
                                    // leave lastBadHtml unchanged, so the next request tries the
                                    // url again.
                                    if (code == -3 || code == -1) {
                                        lastBadHtml = url;
                                    }
                                }
                            };
                            MetadataTask metadataTask = new MetadataTask(callback);
                            infoTask = metadataTask;
                            metadataTask.execute(new String[] {nextUri});

                        } else {
                            // Nothing new to fetch, show the info without stream metadata
                            showTrackInfo(aItem, ShoutcastInfo.empty());
                        }
                    } else {
                        // Read the track's own metadata
                        pendingItem = aItem;
                        TrackInfoCallback callback = new TrackInfoCallback() {
                            @Override
                            public void onTrackInfo(TrackInfo trackInfo) {
                                // The task is finished, so its references are cleared and the
                                // progress dialog removed before anything else.
                                infoTask = null;
                                pendingItem = null;
                                removeDialog(GETTING_TRACKINFO_DIALOG);

                                // No dialog is shown when the activity is finishing or the lookup
                                // gave no TrackInfo; the progress dialog is still removed.
                                if (!isFinishing() && (trackInfo != null)) {
                                    trackInfoTitle = trackInfo.title;
                                    trackInfoAlbum = trackInfo.album;
                                    trackInfoArtist = trackInfo.artist;
                                    // A year of 0 is an empty string (TrackInfo), which hides the
                                    // year section.
                                    trackInfoYear = trackInfo.year;
                                    trackInfoShoutcast = "";
                                    trackInfoScrollY = 0;
                                    trackInfoDescription = aItem.description;
                                    showingTrackInfo = true;
                                    showDialog(SHOW_TRACKINFO_DIALOG);
                                }
                            }
                        };
                        // Asset tracks are read through an AssetFileDescriptor, other tracks by
                        // their uri through FileInfoTask.
                        if (aItem.isAsset()) {
                            AssetInfoTask inputStreamCallback =
                                    new AssetInfoTask(callback);
                            infoTask = inputStreamCallback;
                            try {
                                // Asset paths are relative to the playlist's folder in the assets directory
                                String subdir = playlist != null ? playlist.folder : "Audio554134/playlist_60";
                                String assetUri = ((subdir != null) && !"".equals(subdir)) ? subdir + "/" + nextUri : nextUri;
                                inputStreamCallback.execute(new AssetFileDescriptor[] {getAssets().openFd(assetUri)});
                            } catch (IOException e) {
                                e.printStackTrace();
                                infoTask = null;
                                pendingItem = null;
                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            showTrackInfo(aItem, ShoutcastInfo.empty());
                                        }
                                    });
                                }
                            }
                        } else {
                            FileInfoTask localFileCallback =
                                    new FileInfoTask(callback);
                            infoTask = localFileCallback;
                            localFileCallback.execute(new String[] {nextUri});
                        }
                    }
                } else {
                    // With no pending item there is nothing to look up, so the progress dialog is
                    // removed in a posted runnable that runs after this prepare call returns.
                    if (handler != null) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                removeDialog(GETTING_TRACKINFO_DIALOG);
                            }
                        });
                    }
                }
                break;
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request code 50 is the write-settings screen opened by requestWriteSettingsPermission.
        // If the access is now granted and an action is pending, it goes on to the
        // storage-permission step; if not, the pending action is dropped.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if ((permissionRequestCode != -1) && (pendingTrackId != -1)) {
                    setAudioWithPermission(permissionRequestCode, pendingTrackId);
                }
            } else {
                // No permission, just clear the variables
                permissionRequestCode = -1;
                pendingTrackId = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    private boolean hasTelephony() {
        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // A missing TelephonyManager counts as having a phone; otherwise a phone type of NONE, as
        // on devices without a radio, gives false and hides the ringtone entry.
        return (tm == null) || (tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    /**
     * Needs mounted external storage and a valid track. Live streams are refused, and without a
     * phone radio only the ringtone type is refused while notification and alarm sounds are still
     * allowed. The actual work is done by SetRingtoneService, which receives the item, the
     * playlist folder and the RingtoneManager type.
     */
    private void setAsRingtone(int trackId, int type) {
        if (Audio554134.isStorageMounted()) {
            // The ringtone is set by SetRingtoneService
            if (playlist != null) {
                AudioItem aItem = null;
                if (playlist.isValidIndex(trackId)) {
                    aItem = playlist.getItem(trackId);
                }

                if (aItem != null) {
                    if (aItem.type.isLiveStream()) {
                        String message = getString(R.string.unable_to_set_live_stream,
                                getRingtoneTypeName(type));
                        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                        return;
                    }
                    if (!hasTelephony()) {
                        if (type == RingtoneManager.TYPE_RINGTONE) {
                            String message = getString(R.string.unable_to_set_ringtone_on_wifi);
                            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                            return;
                        }
                    }
                    Intent actionIntent = new Intent(this, SetRingtoneService.class);
                    actionIntent.putExtra("com.mivorio.dev661033.app997082.SetRingtoneService.AUDIO_ITEM", aItem);
                    actionIntent.putExtra("com.mivorio.dev661033.app997082.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    actionIntent.putExtra("com.mivorio.dev661033.app997082.SetRingtoneService.RINGTONE_TYPE", type);
                    startService(actionIntent);
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            String message = getString(R.string.unable_to_set_no_external_storage,
                    getRingtoneTypeName(type));
            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Only the three RingtoneManager types used by the context menu are accepted; any other value
     * throws IllegalArgumentException.
     */
    private String getRingtoneTypeName(int type) {
        String name;
        switch (type) {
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
                throw new IllegalArgumentException("Invalid type: " + String.valueOf(type));
        }
        return name;
    }

    private static boolean isStorageMounted() {
        String state = Environment.getExternalStorageState();
        return Environment.MEDIA_MOUNTED.equals(state);
    }

    /**
     * A title gets a bracket with whichever of artist, album and year are present, comma
     * separated; remote items then get a space and their uri. Example: title "Song", artist "A",
     * no album, year "1999" gives "Song (A, 1999)". Without a title the uri alone is used. The
     * result is wrapped in the listening_to string, but an empty result is returned as "" so
     * callers can choose a fallback.
     */
    private String buildNowPlayingText(AudioItem item) {
        String nowPlayingText = "";
        AudioItem aItem = item;
        if (aItem != null) {
            String songTitle = aItem.title;
            if ((songTitle != null) && (songTitle.length() > 0)) {
                // Add artist, album and year where available
                String title = songTitle;
                String artist = aItem.artist;
                String album = aItem.album;
                String year = aItem.year;
                boolean hasArtist = (artist != null) && (artist.length() > 0);
                boolean hasAlbum = (album != null) && (album.length() > 0);
                boolean hasYear = (year != null) && (year.length() > 0);
                if (hasArtist || hasAlbum || hasYear) {
                    String context = title + " (";
                    if (hasArtist) {
                        context += artist;
                        if (hasAlbum) {
                            context += ", " + album;
                        }
                        if (hasYear) {
                            context += ", " + year;
                        }
                    } else if (hasAlbum) {
                        context += album;
                        if (hasYear) {
                            context += ", " + year;
                        }
                    } else if (hasYear) {
                        context += year;
                    }
                    context += ")";
                    songTitle = context;
                }

                if (aItem.isRemote()) {
                    // Append the link
                    if (songTitle.length() > 0) {
                        songTitle += " ";
                    }
                    songTitle += aItem.uri;
                }

                nowPlayingText = songTitle;

            } else {
                // Use URI
                String url = aItem.uri;
                if ((url != null) && (url.length() > 0)) {
                    nowPlayingText = aItem.uri;
                }
            }
        }

        return nowPlayingText.length() > 0 ? getString(R.string.listening_to, nowPlayingText) : nowPlayingText;
    }

    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            if (id == R.id.play) {
                // Hands the activity's playlist to the service and plays its current index, or
                // index 0 when there is no playlist, with player type 0.
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.resumePosition = 0;
                    Intent playIntent = new Intent(audioService.getPlayAction(),
                            null, this, audioService.getClass());
                    playIntent.putExtra("com.mivorio.dev661033.app997082.extra.TRACK_INDEX",
                            playlist != null ? playlist.getCurrentIndex() : 0);
                    playIntent.putExtra("com.mivorio.dev661033.app997082.extra.PLAYER_TYPE", 0);
                    startService(playIntent);
                    eventPrefix();
                    getString(R.string.Audio554134_activity_title);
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
                // While the service plays this playlist, previous and next are service commands;
                // otherwise only the local playlist cursor moves and the rows are redrawn, with no
                // playback started.
                if (isPlaylistPlaying()) {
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
                if (isPlaylistPlaying()) {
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
                // The shuffle button toggles between SEQUENTIAL and SHUFFLE and shows a toast
                // naming the new state.
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                // The repeat button cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF.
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
                    default:
                        break;
                }
            }
        }
    }

    //
    // AudioService properties
    //
    private Toast toast = null;
    /**
     * Taken from the binder in onServiceConnected; it is not cleared in onServiceDisconnected, so
     * a non-null value does not mean the service is still bound; serviceBound tells that.
     */
    private AudioService audioService;
    private boolean serviceBound = false;
    private boolean bindRequested = false;
    /**
     * Set only by cacheConnection; while null, cache actions fall back to intents or do nothing.
     */
    private AudioCacheService cacheService;
    private boolean cacheBound;
    private CacheSyncTask cacheTask;
    private PlaylistLoadTask cacheListener;
    private String statusText;
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * Track to play once both playlist and service are ready; -1 (AUTOPLAY_TRACK_DEFAULT) means
     * none.
     */
    private int autoPlayTrack = -1;
    private int displayRotation = -1;
    /**
     * Feature switches for the context menu; only sharing is on by default.
     */
    private boolean ringtoneEnabled = false;
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;
    private boolean shareEnabled = true;
    private boolean shareMenuEnabled = true;

    static final int AUTOPLAY_TRACK_DEFAULT = -1;
    /**
     * Context-menu group ids; GROUP_RINGTONE, GROUP_NOTIFICATION and GROUP_ALARM are also used as
     * runtime permission request codes, so they must stay distinct from other request codes this
     * activity uses.
     */
    static final int GROUP_TRACK_INFO = 6;
    static final int GROUP_RINGTONE = 1;
    static final int GROUP_NOTIFICATION = 2;
    static final int GROUP_ALARM = 3;
    static final int GROUP_SHARE = 4;
    static final int GROUP_DOWNLOAD_AND_PLAY = 11;
    static final int GROUP_DOWNLOAD = 12;
    static final int GROUP_CANCEL_DOWNLOAD_QUEUE = 13;
    static final int GROUP_PLAY = 14;
    static final int GROUP_RESUME = 15;
    static final int GROUP_PAUSE = 16;
    static final int GROUP_STOP = 17;
    static final int GROUP_STOPPED = 18;
    static final int GROUP_DELETE_FROM_CACHE = 19;

    /**
     * Each tick flips the current time label between visible and invisible; blinkOn starts false,
     * so the first tick hides it. It is started when playback is paused and stopped by
     * stopTimeBlink, which also makes the label visible again.
     */
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            // Blink the current time display
            if (currentTimeView != null) {
                if (blinkOn) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkOn = !blinkOn;
            }
        }
    });

    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            // The service instance is read out of the binder's serviceReference; the controls are
            // refreshed at once and the time starts blinking if this playlist is paused.
            audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
            serviceBound = true;
            updateControls();
            seekLoggingEnabled();

            if (audioService != null) {
                if (isPlaylistPlaying()) {
                    if (audioService.getState() == AudioService.PlaybackState.Paused) {
                        if (blinker != null) blinker.start();
                    }
                }
            }

            // Sync with the playlist the AudioService may already have loaded
            if ((playlist != null) && (audioService != null)) {
                // If the service already holds a non-empty playlist that is the same playlist, the
                // activity adopts the service's instance so both work on one object; when the
                // service has no playlist or an empty one, it is given the activity's. A different
                // non-empty service playlist is left alone.
                Playlist mirror = audioService.getPlaylist();
                if ((mirror != null) && (mirror.size() != 0)) {
                    if (playlist.isSamePlaylist(mirror)) {
                        // Looks like a match
                        playlist = mirror;
                        audioService.resumePosition = 0;
                        audioService.setAutoResume(cacheSyncEnabled());
                        cacheSyncEnabled();
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(mirror);
                        }
                    }
                } else {
                    // The service has no playlist yet
                    audioService.setPlaylist(playlist);
                    audioService.resumePosition = 0;
                    audioService.setAutoResume(cacheSyncEnabled());
                }
                cacheSyncEnabled();

                // A pending auto-play request is carried out now that the service is connected,
                // and then cleared.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = AUTOPLAY_TRACK_DEFAULT;
                    startPlaybackPending = false;
                } else if (startPlaybackPending) {
                    playTrack(0);
                    startPlaybackPending = false;
                }
            }
            updateIndicators();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the bound flag is cleared; audioService keeps its last reference.
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            // On connect the cache service is told to use audio_cache.dat and to merge in this
            // activity's own cache file.
            cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
            cacheBound = true;
            cacheService.setCurrentCache("audio_cache.dat");
            cacheService.mergeCache("Audio554134_cache.dat");
            cacheSyncEnabled();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            cacheListener = null;
            cacheSyncEnabled();
        }
    };

    /**
     * True only with a bound cache service, a non-empty file name and an existing file at the path
     * the cache service gives for it.
     */
    private boolean isCachedFileAvailable(String localFile) {
        return (cacheService != null) && (localFile != null) && (localFile.length() > 0)
                && new File(cacheService.getItemPath(localFile)).exists();
    }

    private static boolean controlsRefreshEnabled() {
        return true;
    }

    private static boolean seekLoggingEnabled() {
        return false;
    }

    private static boolean nowPlayingLoggingEnabled() {
        return true;
    }

    private static boolean cacheSyncEnabled() {
        return false;
    }

    /**
     * Brings each track's cache entry in line with the cache settings, the files on disk and the
     * service's playback state, and returns whether any entry changed so onPostExecute can redraw
     * the list. The activity field has to be set before execute, because doInBackground uses it
     * without a null check.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio554134 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            boolean savedCacheFile = false;
            Playlist currentPlaylist = this.activity.playlist;
            if ((currentPlaylist != null) && (this.activity.cacheService != null)) {
                boolean cacheIsEnabled = CacheSettings.isCacheEnabled();
                boolean downloadQueueIsEnabled = CacheSettings.isAutoDownloadEnabled();
                if (this.activity.audioService != null) {
                    boolean samePlaylist = this.activity.playlist.isSamePlaylist(this.activity.audioService.getPlaylist());
                    // When the service plays another playlist, AudioItem.empty() stands in for the
                    // current item so no track here is treated as playing.
                    AudioItem currentAudioItem = samePlaylist ?
                            this.activity.audioService.getCurrentItem() : AudioItem.empty();
                    int trackCount = this.activity.playlist.size();

                    // The loop checks isCancelled on each track so a cancel from onStop ends it
                    // early.
                    for (int trackIndex = 0; (trackIndex < trackCount) && !isCancelled(); ++trackIndex) {
                        AudioItem item = this.activity.playlist.getItem(trackIndex);
                        if (item != null) {
                            String currentUri = item.uri;
                            boolean currentItemIsPlaying = item.matches(currentAudioItem);
                            if (this.activity.cacheService.containsItem(currentUri)) {
                                CacheItem cacheItem = this.activity.cacheService.getCacheItem(currentUri);
                                // A cached entry loses its flag when caching is off or its file is
                                // gone; a DOWNLOADED entry without the flag is flagged when the
                                // file exists, or reset to NONE otherwise.
                                if (cacheItem.cached) {
                                    if (!(cacheIsEnabled && this.activity.isCachedFileAvailable(cacheItem.fileName))) {
                                        this.activity.cacheService.setItemFlag(currentUri, false);
                                        savedCacheFile = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (cacheIsEnabled && this.activity.isCachedFileAvailable(cacheItem.fileName)) {
                                        this.activity.cacheService.setItemFlag(currentUri, true);
                                    } else {
                                        this.activity.cacheService.setItemStatus(currentUri, CacheItem.CacheState.NONE);
                                    }
                                    savedCacheFile = true;
                                }

                                CacheItem.CacheState state = cacheItem.state;
                                // With auto-download on, queued entries for remote, non-live
                                // tracks are started; otherwise PLAYING or STREAMING entries that
                                // are no longer the service's current track are set to STOPPED.
                                if (downloadQueueIsEnabled && (state == CacheItem.CacheState.QUEUED)) {
                                    if (item.isRemote() && !item.type.isLiveStream()) {
                                        this.activity.cacheService.download(item.uri);
                                    }
                                } else {
                                    if ((state == CacheItem.CacheState.PLAYING) || (state == CacheItem.CacheState.STREAMING)) {
                                        if (!samePlaylist || !currentItemIsPlaying) {
                                            // Set to stopped because it is no longer the current track
                                            this.activity.cacheService.setItemStatus(currentUri, CacheItem.CacheState.STOPPED);
                                            savedCacheFile = true;
                                        }
                                    }
                                }
                            }

                            // The service's current track gets STREAMING or PLAYING while playing
                            // and PAUSED while paused.
                            if (samePlaylist && currentItemIsPlaying) {
                                if (this.activity.audioService.isPlaying()) {
                                    if (this.activity.audioService.isStreaming()) {
                                        savedCacheFile = true;
                                        this.activity.cacheService.setItemStatus(currentUri, CacheItem.CacheState.STREAMING);
                                    } else {
                                        savedCacheFile = true;
                                        this.activity.cacheService.setItemStatus(currentUri, CacheItem.CacheState.PLAYING);
                                    }
                                } else if (this.activity.audioService.isPaused()) {
                                    savedCacheFile = true;
                                    this.activity.cacheService.setItemStatus(currentUri, CacheItem.CacheState.PAUSED);
                                }
                            }
                        }
                    }

                } else {
                    // Without a service, only the cached flag and file checks are done; entries
                    // that already agree with the settings are skipped with continue and do not
                    // count as changes.
                    int trackCount = this.activity.playlist.size();
                    for (int trackIndex = 0; (trackIndex < trackCount) && !isCancelled(); ++trackIndex) {
                        AudioItem item = this.activity.playlist.getItem(trackIndex);
                        if (item != null) {
                            String currentUri = item.uri;
                            if (this.activity.cacheService.containsItem(currentUri)) {
                                CacheItem cacheItem = this.activity.cacheService.getCacheItem(currentUri);
                                if (cacheItem.cached) {
                                    if (cacheIsEnabled && this.activity.isCachedFileAvailable(cacheItem.fileName)) {
                                        continue;
                                    } else {
                                        this.activity.cacheService.setItemFlag(currentUri, false);
                                    }
                                } else if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                    continue;
                                } else {
                                    if (cacheIsEnabled && this.activity.isCachedFileAvailable(cacheItem.fileName)) {
                                        this.activity.cacheService.setItemFlag(currentUri, true);
                                    } else {
                                        this.activity.cacheService.setItemStatus(currentUri, CacheItem.CacheState.NONE);
                                    }
                                }
                                savedCacheFile = true;
                            }
                        }
                    }
                }
            } else if (this.activity.playlist != null) {
                AudioCacheService cache = this.activity.cacheService;
            }
            return savedCacheFile;
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            // The background result is a Boolean; the list is redrawn only when an entry changed
            // and the task was not cancelled.
            boolean onPostExecuteResult = (Boolean) result;
            if ((!this.isCancelled()) && onPostExecuteResult && (this.activity.recyclerView != null)) {
                RecyclerView.Adapter adapter = this.activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    private void showToast(String text) {
        if ((text != null) && (text.length() > 0)) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(text);
                toast.show();
            }
        }
    }

    /**
     * The view is looked up lazily and kept; if it does not exist the text is dropped.
     */
    private void setTotalTime(String time) {
        if (totalTimeView == null)
            totalTimeView = (TextView) findViewById(R.id.time_total);
        if (totalTimeView != null) {
            totalTimeView.setText(time);
        }
    }

    private void setCurrentTime(String time) {
        if (currentTimeView == null)
            currentTimeView = (TextView) findViewById(R.id.time_current);
        if (currentTimeView != null) {
            currentTimeView.setText(time);
        }
    }

    private void setTrackTitle(String text) {
        // statusText is stored before the view lookup, so the text is saved in the instance state
        // even when the title view is missing.
        statusText = text;

        if (titleView == null)
            titleView = (TextView) findViewById(R.id.track_title);
        if (titleView != null) {
            titleView.setText(text);
        }
    }

    private boolean blinkOn = false;
    private void stopTimeBlink() {
        // Does nothing until the current time view has been found; afterwards it leaves the label
        // visible.
        if ((blinker != null) && (currentTimeView != null)) {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    private void startRefreshAnimation() {
        // Before the options menu exists refreshItem is null, so the request is stored in
        // startProgressWhenReady and onCreateOptionsMenu starts the spinner later.
        if (refreshItem != null) {
            MenuItemCompat.expandActionView(refreshItem);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    private void stopRefreshAnimation() {
        if (refreshItem != null) {
            MenuItemCompat.collapseActionView(refreshItem);
        }
        // Clears the deferred request too, so a menu created later does not start a spinner that
        // was already stopped.
        startProgressWhenReady = false;
    }

    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        ImageButton indicator = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (indicator != null) {
            // SEQUENTIAL and unknown modes show the plain icon in the secondary colour; SHUFFLE
            // keeps the current icon and uses the primary colour.
            switch (shuffleMode) {
                case SEQUENTIAL:
                    indicator.setImageDrawable(getResources().
                            getDrawable(R.drawable.ic_shuffle_black_24dp));
                    indicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;

                case SHUFFLE:
                    indicator.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    indicator.setImageDrawable(getResources().
                            getDrawable(R.drawable.ic_shuffle_black_24dp));
                    indicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        ImageView indicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (indicator != null) {
            // OFF uses the repeat icon in the secondary colour, ONE_TRACK the repeat-one icon in
            // the primary colour, and ALL_TRACKS the repeat icon in the primary colour.
            switch (repeatMode) {
                case OFF:
                    indicator.setImageDrawable(getResources().
                            getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;

                case ONE_TRACK:
                    indicator.setImageDrawable(getResources().
                            getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    indicator.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;

                case ALL_TRACKS:
                    indicator.setImageDrawable(getResources().
                            getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                    indicator.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    indicator.setImageDrawable(getResources().
                            getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    private SharedPreferences getPrefs() {
        // A named preferences file holding the REPEAT_MODE and PLAYLIST_MODE keys; the list
        // position goes to the activity's own getPreferences file instead.
        return getSharedPreferences("com.mivorio.dev661033.app997082.AudioActivity",
                Context.MODE_PRIVATE);
    }

    /**
     * The new mode goes to the service, the activity's playlist, the indicator and the stored
     * preference, in that order; a toast appears only for a non-empty message, so menu choices
     * pass null and stay silent.
     */
    private void setRepeatMode(Playlist.RepeatMode newMode, String msg) {
        if (audioService != null) {
            audioService.setRepeatMode(newMode);
        }
        if (playlist != null) {
            playlist.repeatMode = newMode;
        }
        updateRepeatIndicator(newMode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", newMode.name());
                editor.commit();
            }
        }
        if ((msg != null && (msg.length() > 0))) {
            showToast(msg);
        }
    }

    /**
     * Shuffles the activity's playlist, then gives the mode to the service's playlist and shuffles
     * it only when its order differs from the activity's, so a playlist shared by both is not
     * shuffled twice.
     */
    private void setShuffleMode(Playlist.ShuffleMode newMode, String msg) {
        if (playlist != null) {
            playlist.shuffleMode = newMode;
            if (newMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        Playlist tmpPlaylist = audioService != null ? audioService.getPlaylist() : null;
        if (tmpPlaylist != null) {
            tmpPlaylist.shuffleMode = newMode;
            if (newMode == Playlist.ShuffleMode.SHUFFLE) {
                if (playlist != null) {
                    if (!tmpPlaylist.hasSameOrder(playlist)) {
                        tmpPlaylist.shuffle();
                    }
                } else {
                    tmpPlaylist.shuffle();
                }
            }
        }
        updateShuffleIndicator(newMode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", newMode.name());
                editor.commit();
            }
        }
        if ((msg != null && (msg.length() > 0))) {
            showToast(msg);
        }
    }

    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode mode = null;
        // loadRepeatMode returns null only when no preferences are available, since a missing key
        // defaults to "OFF"; the playlist, service and OFF fallbacks apply only then.
        if ((mode = loadRepeatMode()) == null) {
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

    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode mode = null;
        // As with the repeat mode, the stored value wins; the fallbacks apply only when
        // loadShuffleMode returns null.
        if ((mode = loadShuffleMode()) == null) {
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

    private Playlist.RepeatMode loadRepeatMode() {
        Playlist.RepeatMode mode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            String modeName = prefs.getString("REPEAT_MODE",
                    Playlist.RepeatMode.OFF.name());
            // valueOf throws IllegalArgumentException if the stored name is not a RepeatMode
            // constant.
            mode = Playlist.RepeatMode.valueOf(modeName);
        }
        return mode;
    }

    private Playlist.ShuffleMode loadShuffleMode() {
        Playlist.ShuffleMode mode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            String modeName = prefs.getString("PLAYLIST_MODE",
                    Playlist.ShuffleMode.SEQUENTIAL.name());
            // valueOf throws IllegalArgumentException if the stored name is not a ShuffleMode
            // constant.
            mode = Playlist.ShuffleMode.valueOf(modeName);
        }
        return mode;
    }

    private void updatePlayPauseButtons(boolean playerIsActive) {
        // The pause button is shown only when the player is active and the service is on this
        // playlist; in every other case the play button shows, so exactly one of the two is
        // visible.
        boolean showPause = playerIsActive && isPlaylistPlaying();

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

    private void updateControls() {
        // The seek bar is looked up again on every call because onStop clears it.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            // With no service, or a service playing another playlist, everything returns to the
            // idle state: disabled seek bar, 0:00 times, the no_track title, no blinking, and
            // redrawn rows.
            if (audioService == null || !isPlaylistPlaying()) {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTime("0:00");
                setTotalTime("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopTimeBlink();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                seekBar.setEnabled(true);
                if (audioService.hasCurrentTrack()) {
                    seekBar.setMax(audioService.getDuration());
                    // The service title is used only when no title has been set or it still reads
                    // no_track, so a title set by a broadcast is not overwritten.
                    if ((titleView == null) || (statusText == null) || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int currentPosition = audioService.getPosition();
                    if (currentPosition != -1) {
                        seekBar.setProgress(currentPosition);
                        setCurrentTime(TimeFormatter.format(currentPosition));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                    // A duration of -1 is treated as unknown and shown as 0:00.
                    int duration = audioService.getDuration();
                    if (duration != -1) {
                        setTotalTime(TimeFormatter.format(duration));
                    } else {
                        setTotalTime("0:00");
                    }
                    // Starts the once-per-second progress updates while playing.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, PROGRESS_UPDATE_INTERVAL_MILLISECS);
                    }
                } else {
                    seekBar.setProgress(0);
                }

                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onStartTrackingTouch(SeekBar seekbar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekbar) {
                    }

                    @Override
                    public void onProgressChanged(SeekBar seekbar, int progress, boolean fromUser) {
                        // Only user drags count; the service is asked to seek only while it plays
                        // this playlist, but the time label always follows the thumb.
                        if (fromUser && (audioService != null)) {
                            if (isPlaylistPlaying()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTime(TimeFormatter.format(progress));
                        }
                    }
                });

                updatePlayPauseButtons(audioService.isPlaying());
            }
        }
    }


    // ---------------------------------------------------------------------------------
    // Playlist Manager Properties

    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev661033.app997082.Audio554134.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Worked out before the playlist field is replaced, because it compares the
                // service's playlist with the old activity playlist; a service with no playlist
                // counts as mirroring.
                boolean playlistMirrored = (audioService != null) &&
                        ((audioService.getPlaylist() == null) || audioService.getPlaylist().isSamePlaylist(playlist));

                // The stored repeat and shuffle modes replace the ones in the loaded file, so the
                // user's current choice wins.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist tmpPlaylist = Audio554134_PlaylistManager.getCurrentPlaylist();
                if (tmpPlaylist != null) {
                    playlist = tmpPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);

                    refreshPlaylistView();
                    updateIndicators();
                    // The loaded playlist, now carrying the current modes, is written back through
                    // the manager.
                    savePlaylist();

                    if (playlistMirrored) {
                        // Hand the freshly loaded playlist to the AudioService
                        audioService.setPlaylist(playlist);
                        audioService.resumePosition = 0;
                    }

                    controlsRefreshEnabled();
                    updateControls();
                    seekLoggingEnabled();
                    if (audioService != null) {
                        if (isPlaylistPlaying()) {
                            if (audioService.getState() == AudioService.PlaybackState.Paused) {
                                if (blinker != null) blinker.start();
                            }
                        }
                    }
                    cacheSyncEnabled();
                }
                stopRefreshAnimation();
            } else if ("com.mivorio.dev661033.app997082.Audio554134.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // A failed load is followed by a rebuild from resources, which arrives later as
                // PLAYLIST_EXPANDED.
                expandPlaylist();
            } else if ("com.mivorio.dev661033.app997082.Audio554134.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same steps as a load, without saving here, because expandPlaylist already asks
                // the manager to save after expanding.
                boolean playlistMirrored = (audioService != null) &&
                        ((audioService.getPlaylist() == null) || audioService.getPlaylist().isSamePlaylist(playlist));

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist tmpPlaylist = Audio554134_PlaylistManager.getCurrentPlaylist();
                if (tmpPlaylist != null) {
                    playlist = tmpPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);

                    refreshPlaylistView();
                    updateIndicators();

                    if (playlistMirrored) {
                        // Hand the freshly expanded playlist to the AudioService
                        audioService.setPlaylist(playlist);
                        audioService.resumePosition = 0;
                    }

                    cacheSyncEnabled();
                }
                stopRefreshAnimation();

            } else if ("com.mivorio.dev661033.app997082.Audio554134.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // No action needed
            } else if ("com.mivorio.dev661033.app997082.Audio554134.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusStr = intent.getStringExtra("com.mivorio.dev661033.app997082.PlaylistManager.extra.STATUS");
                if (statusStr != null) {
                    // valueOf throws IllegalArgumentException on an unknown status name; only
                    // ERROR_EXPANDING stops the spinner.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusStr);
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

    /**
     * Asks the manager to read the saved JSON playlist, passing the maximum age in milliseconds;
     * the answer comes back as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
     */
    private void loadPlaylist(long valid_interval_millisecs) {
        Intent intent = new Intent("com.mivorio.dev661033.app997082.Audio554134.PlaylistManager.action.LOAD", null,
                this, Audio554134_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev661033.app997082.PlaylistManager.extra.FILENAME", "Audio554134_playlist.json");
        intent.putExtra("com.mivorio.dev661033.app997082.PlaylistManager.extra.MAX_AGE_MILLISECS", valid_interval_millisecs);
        startService(intent);
    }

    private void savePlaylist() {
        Intent intent = new Intent("com.mivorio.dev661033.app997082.Audio554134.PlaylistManager.action.SAVE", null,
                this, Audio554134_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev661033.app997082.PlaylistManager.extra.FILENAME", "Audio554134_playlist.json");
        // The playlist goes to the manager through its static setter, since the SAVE intent
        // carries only the file name; it has to be set before startService.
        Audio554134_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    // ---------------------------------------------------------------------------------
    // AudioService Communications

    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Broadcasts are ignored unless the service is playing this activity's playlist.
            if (!isPlaylistPlaying()) {
                return;
            }
            if ("com.mivorio.dev661033.app997082.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.mivorio.dev661033.app997082.extra.STATE");
                intent.getIntExtra("com.mivorio.dev661033.app997082.extra.PLAYER_TYPE", 0);
                // The STATE extra must be present and name a PlaybackState constant; valueOf
                // throws otherwise.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);

                switch (state) {
                    // Preparing shows the new title and a reset position with the pause button,
                    // Playing refreshes all controls, Paused shows the play button and starts the
                    // time blink, and Stopped resets the position and blanks a real title while
                    // keeping no_track.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopTimeBlink();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;

                    case Playing:
                        controlsRefreshEnabled();
                        updateControls();
                        updatePlayPauseButtons(true);
                        stopTimeBlink();
                        break;

                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinker != null) blinker.start();
                        break;

                    case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        updatePlayPauseButtons(false);
                        stopTimeBlink();
                        if ((statusText != null) && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;

                    default:
                        break;
                }
                // The rows are redrawn after every state change so each row's play state follows
                // the service.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }

            } else if ("com.mivorio.dev661033.app997082.broadcast.POSITION_CHANGED".equals(action)) {
                // POSITION_CHANGED moves the seek bar and time label to the position in the
                // intent, with 0 when the extra is missing.
                if (seekBar != null) {
                    int seekPos = intent.getIntExtra("com.mivorio.dev661033.app997082.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPos);
                    setCurrentTime(TimeFormatter.format(seekPos));
                } else {
                    seekLoggingEnabled();
                }
            } else if ("com.mivorio.dev661033.app997082.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                nowPlayingLoggingEnabled();
                String nowPlayingText = intent.getStringExtra("com.mivorio.dev661033.app997082.extra.NOW_PLAYING_TEXT");
                // An empty text shows no_track; once the service is stopped, a new text blanks the
                // title instead, unless the title already reads no_track.
                if ((nowPlayingText == null) || (nowPlayingText.length() == 0)) {
                    nowPlayingText = getString(R.string.no_track);
                } else if ((audioService != null) && (audioService.getState() == AudioService.PlaybackState.Stopped)) {
                    if ((statusText != null) && !statusText.equals(getString(R.string.no_track))) {
                        nowPlayingText = "";
                    }
                }
                setTrackTitle(nowPlayingText);

            } else if ("com.mivorio.dev661033.app997082.broadcast.TRACK_CHANGED".equals(action)) {
                // Nothing to do

            } else if ("com.mivorio.dev661033.app997082.broadcast.ERROR".equals(action)) {
                // An error message from the service replaces the track title.
                String errorMessage = intent.getStringExtra("com.mivorio.dev661033.app997082.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    // ---------------------------------------------------------------------------------
    // AudioCacheService Communications

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            cacheSyncEnabled();
        }
    }

}
