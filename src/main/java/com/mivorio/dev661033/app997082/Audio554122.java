/*
 * Shows a list of audio tracks with a control bar and drives playback through a bound
 * AudioService, which it commands with action intents. The playlist is either built in memory from
 * resource arrays, or, when expandable, loaded, expanded and saved by Audio554122_PlaylistManager,
 * which answers with local broadcasts caught by PlaylistManagerReceiver. onStart binds the service
 * and registers the receivers, and onStop undoes both, so the two must stay paired. State
 * broadcasts from the service drive the seek bar, the time labels, the title and the play/pause
 * buttons. Shuffle and repeat modes are kept in shared preferences and copied into both the local
 * and the service playlist.
 */
package com.mivorio.dev661033.app997082;

import android.Manifest;
import android.annotation.SuppressLint;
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
 * The activity is its own click listener for the control bar and its own row-click and
 * context-menu listener for PlaylistAdapter, so all user input arrives at onClick, onItemClick,
 * onCreateItemContextMenu and onContextItemSelected.
 */
public class Audio554122 extends MivorioActivity implements
        View.OnClickListener,
        PlaylistAdapter.ContextMenuListener,
        PlaylistAdapter.ItemClickListener
{
    private static boolean firstRun = true;
    /**
     * The empty body does not call super, so whatever the superclass does in onUserLeaveHint does
     * not run for this screen.
     */
    @Override
    protected void onUserLeaveHint() {
    }
    /**
     * Static, so every instance of this activity shares one AdConfig and whatever state it holds.
     */
    private static MivorioActivity.AdConfig adGate = new MivorioActivity.AdConfig();
    @Override
    protected final boolean isAdEnabled()
    {
        // Delegates to the shared AdConfig with the key "none"; the answer depends on that object
        // and this context.
        return adGate.isEnabled(this, "none");
    }
    /**
     * Set only when onToolbarColorsChanged gets a background other than white; until then it keeps
     * its default of 0.
     */
    private int controlsBackgroundColor;
    /**
     * Mirrors the last text passed to setTrackTitle, even when no title view was found. It is
     * saved in the instance state and compared with the no_track string to decide when the title
     * should be cleared or refreshed.
     */
    private String statusText;
    /**
     * Reloaded from PodcastPreferences on every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    private LocalBroadcastManager broadcastManager;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView titleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private Toast toast = null;
    /**
     * -1 means not yet resolved; onCreate fills it from AppInfo.getAppNameResId, and the share
     * fallbacks use it to get the app name.
     */
    int themeResId = -1;

    /**
     * Together with pendingTrackIndex this carries a pending "set as sound" request across the
     * permission dialog and the system settings screen. The codes are 1 ringtone, 2 notification
     * and 3 alarm, and -1 in both fields means nothing is pending.
     */
    private int permissionRequest = -1;
    private int pendingTrackIndex = -1;

    private int primaryColor = -536870913;
    private int secondaryColor = -536870913;

    /**
     * serviceBound becomes true only in onServiceConnected. bindingRequested is set as soon as
     * bindService is called, so a second onStart before the connection arrives does not bind
     * again, and onStop unbinds when either flag is set.
     */
    private boolean serviceBound = false;
    private boolean bindingRequested = false;
    /**
     * These flags decide which sound and share entries onCreateItemContextMenu adds;
     * onContextItemSelected checks them again before acting.
     */
    private boolean ringtoneEnabled = false;
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;
    private boolean shareEnabled = true;
    private boolean shareMenuEnabled = true;
    private boolean cacheServiceBound;

    @Override
    public final String[] getActivityClasses()
    {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected final String getActivityTitle()
    {
        return getString(R.string.Audio554122_activity_title);
    }

    @Override
    protected final String getActivityType()
    {
        return "Audio";
    }

    @Override
    protected final void setContentLayout()
    {
        setContentView(R.layout.audio_main);
    }

    /**
     * Builds the screen, restores saved state and chooses how the playlist is obtained. When an
     * expandable playlist is not already being handled by the manager, a load is requested
     * asynchronously. A plain playlist is built and shown right away. If the manager is already
     * loading or expanding, the screen waits for its broadcast. The service is not bound here;
     * onStart does that.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);
        setActivityTitle(R.string.Audio554122_activity_title);

        // The control bar lives in a ViewStub. With NO_ID as the inflated id, the inflated root
        // keeps whatever id its own layout gives it rather than taking a new one.
        ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
        if (stub != null)
        {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(ViewStub.NO_ID);
            View inflated = stub.inflate();
            if (inflated == null)
            {
                stub.setVisibility(View.GONE);
            }
        }

        // The buttons are looked up lazily and cached; updatePlayButtons uses the same lookup, so
        // it still works if onCreate found nothing.
        if (playButton == null)
        {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null)
        {
            playButton.setOnClickListener(this);
        }

        if (pauseButton == null)
        {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null)
        {
            pauseButton.setOnClickListener(this);
        }

        // Prev, next, shuffle and repeat all report to onClick, which tells them apart by view id;
        // a missing view just means no listener is set.
        ImageButton button = (ImageButton)findViewById(R.id.prev);
        if (button != null)
        {
            button.setOnClickListener(this);
        }

        button = (ImageButton)findViewById(R.id.next);
        if (button != null)
        {
            button.setOnClickListener(this);
        }

        button = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (button != null)
        {
            button.setOnClickListener(this);
        }

        button = (ImageButton)findViewById(R.id.indicator_repeat);
        if (button != null)
        {
            button.setOnClickListener(this);
        }

        // recyclerView is used without a null check here and in several later methods, so the
        // layout must contain R.id.recycler.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Only resolved when still -1, so a value set before onCreate is kept.
        if (themeResId == -1)
        {
            themeResId = AppInfo.getAppNameResId(this);
        }

        // True when the track info dialog was open or a track info load was in progress before
        // recreation. It forces a fresh playlist load (maxAge 0) further down.
        boolean restoringTrackInfo;
        if (savedInstanceState != null)
        {
            restoringTrackInfo = savedInstanceState.getBoolean(BUNDLE_KEY_SHOWING_TRACK_INFO);
            showingTrackInfo = restoringTrackInfo;
            lastHtml = savedInstanceState.getString(BUNDLE_KEY_LAST_HTML);
            // A restored pendingItem makes the recreated progress dialog restart the metadata load
            // in onPrepareDialog.
            pendingItem = (AudioItem) savedInstanceState.getParcelable(BUNDLE_KEY_GETTING_TRACK_INFO);
            if (pendingItem != null)
            {
                restoringTrackInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString(BUNDLE_KEY_TRACK_INFO_TITLE);
            trackInfoAlbum = savedInstanceState.getString(BUNDLE_KEY_TRACK_INFO_ALBUM);
            trackInfoArtist = savedInstanceState.getString(BUNDLE_KEY_TRACK_INFO_ARTIST);
            trackInfoYear = savedInstanceState.getString(BUNDLE_KEY_TRACK_INFO_YEAR);
            trackInfoShoutcast = savedInstanceState.getString(BUNDLE_KEY_TRACK_INFO_SHOUTCAST);
            trackInfoDescription = savedInstanceState.getString(BUNDLE_KEY_TRACK_INFO_DESCRIPTION);
            trackInfoScrollY = savedInstanceState.getInt(BUNDLE_KEY_TRACK_INFO_SCROLLY, 0);

            // The saved title is pushed back into the title view so the control bar does not fall
            // back to an empty title before the service reconnects.
            statusText = savedInstanceState.getString(BUNDLE_KEY_STATUS_TEXT);
            if (statusText != null)
            {
                setTrackTitle(statusText);
            }
            // These flags are restored so that an in-progress refresh indicator and the refresh
            // menu entry survive recreation.
            startProgressWhenReady = savedInstanceState.getBoolean(BUNDLE_KEY_START_PROGRESS_WHEN_READY);
            needRefreshAction = savedInstanceState.getBoolean(BUNDLE_KEY_NEED_REFRESH_ACTION);
            playlistExpandable = savedInstanceState.getBoolean(BUNDLE_KEY_PLAYLIST_EXPANDABLE);
        }
        else
        {
            restoringTrackInfo = false;
        }

        Intent intent = this.getIntent();
        // Launch extras are read only on a fresh start, so a recreated activity does not replay
        // the same auto-play request. AutoPlayTrack defaults to -1, meaning no track.
        if (intent != null && savedInstanceState == null)
        {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        autoPlayOnConnect = false;

        // When the manager is idle, the code decides from the resource arrays whether the playlist
        // needs expanding. If it does, the result arrives later through PLAYLIST_LOADED or
        // PLAYLIST_NOT_LOADED.
        if (!Audio554122_PlaylistManager.isLoadingOrExpanding(this))
        {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio554122_track_types, R.array.Audio554122_track_files);
            if (playlistExpandable)
            {
                needRefreshAction = true;

                // The default age limit is 1000 × 60 × 60 × 24 = 86,400,000 ms, that is one day,
                // and it is sent to the manager as MAX_AGE_MILLISECS.
                long maxAge = 1000 * 60 * 60 * 24;
                // A restored track info view asks for age 0 instead of one day.
                if (showingTrackInfo || restoringTrackInfo)
                {
                    maxAge = 0;
                }
                loadPlaylist(maxAge);
            }
            else
            {
                // Not expandable, just create an up-to-date in-memory playlist
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);

                // The same asset folder string is used in expandPlaylist and as the fallback base
                // folder for asset lookups in onPrepareDialog.
                String folder = "Audio554122/playlist_48";
                String pathTemplate = folder;
                builder.folder = pathTemplate;

                // The four resource arrays supply file, title, description and type for each
                // track; addTracks returns the builder used from here on.
                builder = builder.addTracks(
                        this,
                        R.array.Audio554122_track_files,
                        R.array.Audio554122_track_titles,
                        R.array.Audio554122_track_descriptions,
                        R.array.Audio554122_track_types);
                builder.source = Playlist.PlaylistSource.AUTOMATIC;
                // The modes come from getShuffleMode and getRepeatMode, which prefer the values
                // saved in shared preferences.
                builder.shuffleMode = getShuffleMode();
                builder.repeatMode = getRepeatMode();
                // The id is the activity's class name, the same id expandPlaylist gives its
                // playlist, so both paths produce playlists with one id.
                builder.id = getClass().getName();
                playlist = builder.build();

                // Creates or updates the adapter. The service is not connected yet at this point,
                // so auto-play is left for onServiceConnected.
                refreshPlaylistView();
            }
        }
        else
        {
            // The manager is busy. Only a fresh start recomputes the flags, because a recreated
            // instance already restored them from the bundle.
            if (savedInstanceState == null)
            {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio554122_track_types, R.array.Audio554122_track_files);
                needRefreshAction = playlistExpandable;
            }
            // While an expansion runs, the refresh indicator is shown; if the menu does not exist
            // yet, startRefreshing only remembers the request.
            if (Audio554122_PlaylistManager.isExpanding(this))
            {
                startRefreshing();
            }
        }

        // Hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout layout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdHelper.loadAd(this, layout);

        // Stores the display rotation from creation time in lastRotation.
        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null)
        {
            lastRotation = display.getRotation();
        }

        // White is the sentinel that tells applyThemeColors to take its colours from the toolbar
        // theme.
        applyThemeColors(Color.WHITE);
    }

    /**
     * Passing Color.WHITE means the primary colour is taken from the toolbar theme's text colour,
     * if that theme attribute is set; any other value is used as is. The secondary colour is then
     * derived from the toolbar text colour and the primary colour, or equals the primary colour
     * when no toolbar theme is found.
     */
    private void applyThemeColors(int themePrimaryColor)
    {
        if (themePrimaryColor == Color.WHITE)
        {
            int toolbarThemeId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (toolbarThemeId != 0)
            {
                primaryColor = ThemeUtils.getControlColor(ThemeUtils.getTextColor(this, toolbarThemeId));
            }
        }
        else
        {
            primaryColor = themePrimaryColor;
        }

        // Without a toolbar theme, shuffle and repeat indicators are tinted the same as the main
        // controls.
        secondaryColor = primaryColor;
        int toolbarThemeId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (toolbarThemeId != 0)
        {
            secondaryColor = ThemeUtils.getSecondaryColor(ThemeUtils.getTextColor(this, toolbarThemeId), primaryColor);
        }

        // Each view is tinted only if present. Transport buttons and text get the primary colour;
        // shuffle and repeat get the secondary colour here, and updateShuffleIcon and
        // updateRepeatIcon change their tint again when a mode changes.
        ImageView view = (ImageView)findViewById(R.id.play);
        if (view != null)
        {
            view.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        view = (ImageView)findViewById(R.id.pause);
        if (view != null)
        {
            view.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        TextView titleText = (TextView)findViewById(R.id.track_title);
        if (titleText != null)
        {
            titleText.setTextColor(primaryColor);
        }
        TextView current = (TextView)findViewById(R.id.time_current);
        if (current != null)
        {
            current.setTextColor(primaryColor);
        }
        view = (ImageView)findViewById(R.id.prev);
        if (view != null)
        {
            view.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        view = (ImageView)findViewById(R.id.next);
        if (view != null)
        {
            view.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        view = (ImageView)findViewById(R.id.indicator_shuffle);
        if (view != null)
        {
            view.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        view = (ImageView)findViewById(R.id.indicator_repeat);
        if (view != null)
        {
            view.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }

        TextView total = (TextView)findViewById(R.id.time_total);
        if (total != null)
        {
            total.setTextColor(primaryColor);
        }
    }

    /**
     * Called with the toolbar's colours. A white background is ignored, so the control bar keeps
     * its previous background; the primary colour is always re-applied.
     */
    @Override
    protected final void onToolbarColorsChanged(int themeBackgroundColor, int themePrimaryColor)
    {
        int backgroundColor = themeBackgroundColor;
        // If R.id.music_controls does not resolve to a LinearLayout, only the stored colour
        // changes.
        if (backgroundColor != Color.WHITE)
        {
            controlsBackgroundColor = backgroundColor;
            LinearLayout controlsLayout = (LinearLayout) findViewById(R.id.music_controls);
            if (controlsLayout != null)
            {
                controlsLayout.setBackgroundColor(controlsBackgroundColor);
            }
        }

        applyThemeColors(themePrimaryColor);
    }

    /**
     * Lower-cases "Audio" and appends "_event", giving "audio_event".
     */
    private static String getEventPrefix()
    {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Binds AudioService and registers the three local receivers; each step is guarded so a
     * repeated onStart does not double-register. onStop releases everything done here.
     */
    @Override
    public void onStart()
    {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        // The START action intent with PLAYER_TYPE 0 is used for binding; BIND_AUTO_CREATE creates
        // the service if it is not running.
        if (!serviceBound && !bindingRequested)
        {
            bindingRequested = true;
            // The START action intent carries PLAYER_TYPE 0.
            Intent intent = new Intent("com.mivorio.dev661033.app997082.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.mivorio.dev661033.app997082.extra.PLAYER_TYPE", 0);
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }
        // Receivers go through LocalBroadcastManager, so only broadcasts sent inside this process
        // through the same manager reach them.
        if (audioServiceReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.mivorio.dev661033.app997082.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev661033.app997082.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev661033.app997082.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev661033.app997082.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev661033.app997082.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null)
            {
                broadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }
        // Listens for the ringtone service's RINGTONE_SET and ERROR results.
        if (ringtoneReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.mivorio.dev661033.app997082.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev661033.app997082.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null)
            {
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }
        // Listens for the five playlist manager outcomes; loaded and expanded results replace the
        // screen's playlist.
        if (playlistReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.mivorio.dev661033.app997082.Audio554122.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev661033.app997082.Audio554122.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev661033.app997082.Audio554122.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev661033.app997082.Audio554122.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev661033.app997082.Audio554122.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null)
            {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }

        // The service is usually not connected yet, so this first pass shows the "no track" state;
        // onServiceConnected calls updateControls again with real data.
        updateControls();
    }

    /**
     * Only expandable playlists are re-checked. If the manager last reported EXPANDED, a new
     * expansion is started. If it reported SAVED, the saved file is reloaded with the one-day age
     * limit. Any other status leaves the list as it is.
     */
    @Override
    protected void onRestart()
    {
        super.onRestart();

        if (playlistExpandable)
        {
            AdHelper.refresh();
            // The status is read from the manager's stored state, not from a broadcast, because
            // the receivers were unregistered while the activity was stopped.
            PlaylistStatus status = Audio554122_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED)
            {
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED)
            {
                loadPlaylist(1000 * 60 * 60 * 24);
            }
        }
    }

    /**
     * Remembers that the refresh progress should start once the refresh menu item exists;
     * onCreateOptionsMenu starts it and startRefreshing clears it.
     */
    private boolean startProgressWhenReady;
    /**
     * Decides whether the refresh entry stays in the options menu; it is set for expandable
     * playlists.
     */
    private boolean needRefreshAction;
    boolean showingTrackInfo;
    /**
     * Bundle keys shared by onSaveInstanceState and onCreate; changing a key on one side only
     * makes that value come back as its default.
     */
    private final static String BUNDLE_KEY_GETTING_TRACK_INFO = "GettingTrackInfo";
    private final static String BUNDLE_KEY_LAST_HTML = "LastBad7Html";
    private final static String BUNDLE_KEY_SHOWING_TRACK_INFO = "ShowingTrackInfo";
    private final static String BUNDLE_KEY_TRACK_INFO_TITLE = "TrackInfoTitle";
    private final static String BUNDLE_KEY_TRACK_INFO_ALBUM = "TrackInfoAlbum";
    private final static String BUNDLE_KEY_TRACK_INFO_ARTIST = "TrackInfoArtist";
    private final static String BUNDLE_KEY_TRACK_INFO_YEAR = "TrackInfoYear";
    private final static String BUNDLE_KEY_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    private final static String BUNDLE_KEY_TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
    private final static String BUNDLE_KEY_TRACK_INFO_SCROLLY = "TrackInfoScrollY";
    private final static String BUNDLE_KEY_STATUS_TEXT = "StatusText";
    private final static String BUNDLE_KEY_START_PROGRESS_WHEN_READY = "StartProgressWhenActionReady";
    private final static String BUNDLE_KEY_NEED_REFRESH_ACTION = "NeedRefreshAction";
    private final static String BUNDLE_KEY_PLAYLIST_EXPANDABLE = "PlaylistIsExpandable";

    @Override
    public void onResume()
    {
        super.onResume();
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    /**
     * Set true in onRetainCustomNonConfigurationInstance and reset in onPause.
     */
    private boolean retainingInstance;

    /**
     * The list scroll position and playlist cursor are saved on every pause, so a later
     * restoreListPosition can scroll back.
     */
    @Override
    public void onPause()
    {
        super.onPause();

        saveListPosition();
        retainingInstance = false;
    }

    @Override
    public final void reloadAds()
    {
        super.reloadAds();

        LinearLayout layout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdHelper.loadAd(this, layout);
    }

    /**
     * Saves the playlist, cancels background work, unbinds the service and unregisters the
     * receivers. The order keeps the save ahead of unbinding, and each step is guarded so a second
     * onStop is harmless.
     */
    @Override
    public void onStop()
    {
        super.onStop();

        // Skipped while the manager is already saving or expanding, so a save request is not
        // queued on top of one in progress.
        if (playlistExpandable && !Audio554122_PlaylistManager.isSavingOrExpanding(this))
        {
            savePlaylist();
        }

        // cancel(true) also interrupts the background thread; doInBackground checks isCancelled in
        // its loops.
        if (cacheTask != null)
        {
            cacheTask.cancel(true);
            cacheTask = null;
        }
        // Unbinding a connection that was never bound throws IllegalArgumentException, hence the
        // flag check. Both flags are reset so onStart binds afresh.
        if (serviceBound || bindingRequested)
        {
            unbindService(audioConnection);
            serviceBound = false;
            bindingRequested = false;
        }
        stopBlink();
        // Each receiver is unregistered and nulled, which is what lets onStart register a new one.
        if (audioServiceReceiver != null)
        {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (ringtoneReceiver != null)
        {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null)
        {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        // Dropping these references forces setTrackTitle and updateControls to look the views up
        // again. A pending progressUpdater sees a null seekBar, returns without reposting, and so
        // ends its one-second loop.
        titleView = null;

        seekBar = null;

        // Collapses the refresh indicator if one is showing.
        stopRefreshing();
    }

    /**
     * Inflated in onCreateDialog; onSaveInstanceState reads the scroll offset from it while the
     * dialog is open.
     */
    private View trackInfoView;

    /**
     * Cancels a running metadata task before the activity goes away and drops the pending item and
     * the service reference.
     */
    @Override
    public void onDestroy()
    {
        if (infoTask != null)
        {
            infoTask.cancel(true);
            infoTask = null;
        }
        pendingItem = null;
        audioService = null;
        super.onDestroy();
    }

    /**
     * Marks that the activity is being recreated for a configuration change; the retained object
     * itself comes from the superclass.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Texts for the track info dialog. onTrackInfoLoaded fills them, onPrepareDialog shows each
     * non-empty one, and they are saved and restored with the instance state.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    /**
     * Writes every value onCreate reads back. The pending item is written only when present, so
     * its absence after restore means no load was in progress.
     */
    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);

        AudioItem item = pendingItem;
        if (item != null)
        {
            outState.putParcelable(BUNDLE_KEY_GETTING_TRACK_INFO, item);
        }
        outState.putString(BUNDLE_KEY_LAST_HTML, lastHtml);
        outState.putBoolean(BUNDLE_KEY_SHOWING_TRACK_INFO, showingTrackInfo);
        // The scroll offset is written only while the dialog is open with an inflated view;
        // otherwise the key is absent and onCreate restores 0.
        if (showingTrackInfo && trackInfoView != null)
        {
            View view = trackInfoView.findViewById(R.id.scrollview);
            if (view != null)
            {
                trackInfoScrollY = view.getScrollY();
                outState.putInt(BUNDLE_KEY_TRACK_INFO_SCROLLY, trackInfoScrollY);
            }
        }
        outState.putString(BUNDLE_KEY_TRACK_INFO_TITLE, trackInfoTitle);
        outState.putString(BUNDLE_KEY_TRACK_INFO_ALBUM, trackInfoAlbum);
        outState.putString(BUNDLE_KEY_TRACK_INFO_ARTIST, trackInfoArtist);
        outState.putString(BUNDLE_KEY_TRACK_INFO_YEAR, trackInfoYear);
        outState.putString(BUNDLE_KEY_TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
        outState.putString(BUNDLE_KEY_TRACK_INFO_DESCRIPTION, trackInfoDescription);
        outState.putBoolean(BUNDLE_KEY_START_PROGRESS_WHEN_READY, startProgressWhenReady);
        outState.putBoolean(BUNDLE_KEY_NEED_REFRESH_ACTION, needRefreshAction);
        outState.putBoolean(BUNDLE_KEY_PLAYLIST_EXPANDABLE, playlistExpandable);
        outState.putString(BUNDLE_KEY_STATUS_TEXT, statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        // Always call the superclass so it can restore the view hierarchy
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Starts an asynchronous expansion. It builds a playlist without tracks that only carries
     * folder, source, modes and id, hands it to the manager through a static setter, and sends the
     * resource ids of the track arrays. The manager answers with PLAYLIST_EXPANDED or ERROR, and
     * the file is saved afterwards because SAVE_AFTER_EXPANDING is true.
     */
    private void expandPlaylist()
    {
        Intent expandIntent = new Intent(
                "com.mivorio.dev661033.app997082.Audio554122.PlaylistManager.action.EXPAND",
                null,
                this.getApplicationContext(),
                Audio554122_PlaylistManager.class);

        // No tracks are added here; the track data is passed to the manager as resource array ids
        // further down.
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);

        String folder = "Audio554122/playlist_48";
        String pathTemplate = folder;
        builder.folder = pathTemplate;

        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.id = this.getClass().getName();

        // The playlist is set before startService, so it is already in place when the intent is
        // delivered.
        Audio554122_PlaylistManager.setCurrentPlaylist(builder.build());

        // These four arrays are the same ones onCreate uses for a non-expandable playlist; the
        // file name matches loadPlaylist and savePlaylist.
        expandIntent.putExtra("com.mivorio.dev661033.app997082.PlaylistManager.extra.FILES_RES_ID", R.array.Audio554122_track_files);
        expandIntent.putExtra("com.mivorio.dev661033.app997082.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio554122_track_titles);
        expandIntent.putExtra("com.mivorio.dev661033.app997082.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio554122_track_descriptions);
        expandIntent.putExtra("com.mivorio.dev661033.app997082.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio554122_track_types);
        expandIntent.putExtra("com.mivorio.dev661033.app997082.PlaylistManager.extra.FILENAME", "Audio554122_playlist.json");
        expandIntent.putExtra("com.mivorio.dev661033.app997082.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        // The intent targets the application context, so the expansion is not tied to this
        // activity instance.
        startService(expandIntent);

        startRefreshing();
    }

    /**
     * Puts the current playlist into the list and may start an auto-play. The adapter is created
     * once and fed a new playlist on later calls. The auto-play only runs when the service is
     * connected.
     */
    private void refreshPlaylistView()
    {
        if (recyclerView == null)
        {
            return;
        }

        // The activity is passed three times: as context and as both listener interfaces it
        // implements.
        if (recyclerView.getAdapter() == null)
        {
            recyclerView.setAdapter(new PlaylistAdapter(
                    this,
                    this,
                    this,
                    playlist,
                    R.layout.audio_list_row_audio554122));
        }
        else
        {
            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (adapter != null)
            {
                adapter.setPlaylist(playlist);
            }
        }

        // Scrolls back to the saved first-visible row on every refresh.
        restoreListPosition();

        // An explicit AutoPlayTrack index wins over autoPlayOnConnect. A track starts only if the
        // service is stopped, or paused on a different playlist. For example, with AutoPlayTrack 3
        // and the service paused on this same playlist, nothing plays, yet the request is still
        // consumed.
        if (playlist != null && audioService != null)
        {
            if (autoPlayTrack >= 0)
            {
                boolean isPlayingThisPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());

                // Play the requested track unless the service is already busy with this playlist
                if (audioService.isStopped() || (audioService.isPaused() && !isPlayingThisPlaylist))
                {
                    playTrack(autoPlayTrack);
                }
                // Cleared whether or not it played, so the request fires at most once.
                autoPlayTrack = -1;
            }
            else if (autoPlayOnConnect)
            {
                boolean isPlayingThisPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());

                // Start the first track unless the service is already busy with this playlist
                if (audioService.isStopped() || (audioService.isPaused() && !isPlayingThisPlaylist))
                {
                    playTrack(0);
                }
            }
            // Cleared after the check even when nothing played; without a service neither flag is
            // touched and onServiceConnected handles them.
            autoPlayOnConnect = false;
        }
    }

    /**
     * Reads "listIndex" from this activity's private preferences, defaulting to row 0, and scrolls
     * there.
     */
    private void restoreListPosition()
    {
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null)
        {
            int viewPosition = prefs.getInt("listIndex", 0);
            if (layoutManager != null)
            {
                layoutManager.scrollToPosition(viewPosition);
            }
        }
    }

    /**
     * Stores the first fully visible row plus the playlist's player state and current index in
     * this activity's private preferences; restoreListPosition reads the row back.
     */
    private void saveListPosition()
    {
        if (layoutManager != null)
        {
            int viewPosition = layoutManager.findFirstCompletelyVisibleItemPosition();
            // findFirstCompletelyVisibleItemPosition returns -1 before layout or when no row fits
            // fully, so 0 is stored instead.
            if (viewPosition == -1)
            {
                // Not visible yet, use beginning
                viewPosition = 0;
            }

            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null)
            {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null)
                {
                    editor.putInt("listIndex", viewPosition);
                    // The player state is stored by enum name, so renaming a constant changes what
                    // is written.
                    if (playlist != null)
                    {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    // commit writes synchronously on the calling thread.
                    editor.commit();
                }
            }
        }
    }

    /**
     * Applies a repeat mode everywhere it is held: the service, the local playlist, the indicator
     * icon and the "REPEAT_MODE" preference. The menu passes null and gets no toast; the indicator
     * button passes a message.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String toastMessage)
    {
        if (audioService != null)
        {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null)
        {
            playlist.repeatMode = mode;
        }
        // The icon is updated even when neither playlist nor service exists, so the indicator
        // still reflects the stored choice.
        updateRepeatIcon(mode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        // showToast would ignore an empty message too; the check here just avoids the call.
        if (toastMessage != null && toastMessage.length() > 0)
        {
            showToast(toastMessage);
        }
    }

    /**
     * Applies a shuffle mode to the local playlist, to the service's playlist, to the icon and to
     * the "PLAYLIST_MODE" preference. Choosing SHUFFLE reorders the lists; for SEQUENTIAL only the
     * mode field is set here and no reorder call is made.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String toastMessage)
    {
        if (playlist != null)
        {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE)
            {
                playlist.shuffle();
            }
        }
        // The service's playlist can be a different object from the local one, so it gets the mode
        // separately.
        Playlist servicePlaylist = null;
        if (audioService != null)
        {
            servicePlaylist = audioService.getPlaylist();
        }
        // On SHUFFLE the service's list is reshuffled only when its order differs from the local
        // list's; without a local list it is always reshuffled.
        if (servicePlaylist != null)
        {
            servicePlaylist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE)
            {
                if (playlist != null)
                {
                    if (!servicePlaylist.hasSameOrder(playlist))
                    {
                        servicePlaylist.shuffle();
                    }
                }
                else
                {
                    servicePlaylist.shuffle();
                }
            }
        }
        updateShuffleIcon(mode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }
        if (toastMessage != null && toastMessage.length() > 0)
        {
            showToast(toastMessage);
        }
    }

    /**
     * Flipped on every blink tick to alternate the current-time label between visible and
     * invisible.
     */
    private boolean titleBlinkVisible = false;
    /**
     * Refreshes the seek bar and time label once a second while the service plays. It reposts
     * itself on the seek bar only while isPlaying is true, and stops once the service is gone or
     * onStop has nulled seekBar.
     */
    private Runnable progressUpdater = new Runnable()
    {
        @Override
        public void run()
        {
            if (audioService == null)
            {
                return;
            }

            if (seekBar != null)
            {
                int pos = audioService.getPosition();
                // A position of -1 is passed on unchanged; ProgressBar clamps it to its minimum,
                // and the label shows "0:00".
                if (pos != -1)
                {
                    seekBar.setProgress(pos);
                    setCurrentTime(TimeFormatter.format(pos));
                }
                else
                {
                    seekBar.setProgress(pos);
                    setCurrentTime("0:00");
                }

                // Each updateControls call while playing also posts this runnable.
                if (audioService.isPlaying())
                {
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            }
        }
    };
    /**
     * Each tick toggles the current-time label so it flashes while playback is paused. The Paused
     * state starts the timer and stopBlink stops it.
     */
    private BlinkTimer blinker = new BlinkTimer(new Runnable()
    {
        @Override
        public void run()
        {
            // Blink for pause indicator
            if (currentTimeView != null)
            {
                if (titleBlinkVisible)
                {
                    currentTimeView.setVisibility(View.VISIBLE);
                }
                else
                {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                titleBlinkVisible = !titleBlinkVisible;
            }
        }
    });

    /**
     * Created on the thread that builds the activity, the main thread, so runnables posted to it
     * can touch views.
     */
    private final Handler handler = new Handler();

    /**
     * Returns the stored preference first. Because loadRepeatMode substitutes OFF when nothing is
     * stored, the playlist, service and OFF fallbacks are reached only when getPrefs returns null.
     */
    private Playlist.RepeatMode getRepeatMode()
    {
        Playlist.RepeatMode result = loadRepeatMode();
        if (result == null)
        {
            if (playlist != null)
            {
                result = playlist.repeatMode;
            }
            else if (audioService != null)
            {
                result = audioService.getRepeatMode();
            }
            else
            {
                result = Playlist.RepeatMode.OFF;
            }
        }
        return result;
    }

    /**
     * Same order as getRepeatMode: stored preference, then the local playlist, then the service,
     * then SEQUENTIAL.
     */
    private Playlist.ShuffleMode getShuffleMode()
    {
        Playlist.ShuffleMode result = loadShuffleMode();
        if (result == null)
        {
            if (playlist != null)
            {
                result = playlist.shuffleMode;
            }
            else if (audioService != null)
            {
                result = audioService.getShuffleMode();
            }
            else
            {
                result = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return result;
    }

    /**
     * valueOf throws IllegalArgumentException if the stored text is not a RepeatMode constant
     * name, so values must be written with name(), as setRepeatMode does.
     */
    private Playlist.RepeatMode loadRepeatMode()
    {
        SharedPreferences prefs = getPrefs();
        if (prefs != null)
        {
            return Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }
        return null;
    }

    private Playlist.ShuffleMode loadShuffleMode()
    {
        SharedPreferences prefs = getPrefs();
        if (prefs != null)
        {
            return Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        return null;
    }

    /**
     * A named preferences file, separate from the activity-private file that holds the list
     * position.
     */
    private SharedPreferences getPrefs()
    {
        return getSharedPreferences("com.mivorio.dev661033.app997082.AudioActivity", MODE_PRIVATE);
    }

    /**
     * SHUFFLE keeps the current drawable and tints it with the primary colour. SEQUENTIAL and
     * anything else reset the drawable and use the secondary colour, so an active mode shows
     * brighter.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode value)
    {
        ImageButton view = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (view != null)
        {
            switch (value)
            {
                case SHUFFLE:
                    view.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SEQUENTIAL:
                default:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    view.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * ONE_TRACK gets its own drawable; ALL_TRACKS and OFF share the plain repeat drawable and
     * differ only by tint, primary for ALL_TRACKS and secondary for OFF.
     */
    private void updateRepeatIcon(Playlist.RepeatMode value)
    {
        ImageView view = (ImageView)findViewById(R.id.indicator_repeat);
        if (view != null)
        {
            switch (value)
            {
                case ONE_TRACK:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    view.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                    view.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                case OFF:
                default:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Asks refreshPlaylistView or onServiceConnected to start track 0 once the service is
     * available; onCreate sets it false.
     */
    private boolean autoPlayOnConnect;
    /**
     * A track index to start once the service is available; -1 means none. It is consumed by
     * whichever of refreshPlaylistView or onServiceConnected acts first.
     */
    private int autoPlayTrack = -1;

    /**
     * Negative positions such as RecyclerView.NO_POSITION (-1) are ignored; any other row starts
     * playing at once.
     */
    @Override
    public final void onItemClick(int position)
    {
        if (position < 0)
        {
            return;
        }

        playTrack(position);

        getEventPrefix();
        getString(R.string.Audio554122_activity_title);
    }

    /**
     * Moves the local cursor first, then looks the item up through the adapter, so the adapter
     * must show the same playlist. Without an item or a connected service nothing is sent,
     * although the local cursor has already moved.
     */
    private void playTrack(int pos)
    {
        PlaylistAdapter adapter;
        AudioItem item;

        if (playlist != null)
        {
            playlist.setCurrentIndex(pos);
        }

        // The adapter is cast to PlaylistAdapter, which refreshPlaylistView installs.
        adapter = (PlaylistAdapter) recyclerView.getAdapter();
        item = adapter != null ? (AudioItem) adapter.getItem(pos) : null;
        if (item != null)
        {
            if (audioService != null)
            {
                // The service gets the local playlist. A resume position of 0 and auto-resume off
                // make it start the track from the beginning. The track index travels as
                // TRACK_INDEX.
                audioService.setPlaylist(playlist);
                audioService.resumePosition = 0;
                audioService.setAutoResume(false);
                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("com.mivorio.dev661033.app997082.extra.TRACK_INDEX", pos);
                startService(intent);

                // Forces setTrackTitle to look the title view up again on its next call.
                titleView = null;

                // If the connection dropped, the play intent doubles as the bind intent; otherwise
                // the controls are refreshed now.
                if (!serviceBound)
                {
                    bindingRequested = true;
                    bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
                }
                else
                {
                    updateControls();
                }
            }
        }
    }

    /**
     * The share entry becomes an always-visible action with its icon, or is removed. The refresh
     * entry is kept only for expandable playlists, and its reference feeds startRefreshing and
     * stopRefreshing.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shareMenuEnabled)
        {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null)
            {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null)
                {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else
        {
            menu.removeItem(R.id.share);
        }

        // A refresh requested before the menu existed starts its progress display here;
        // startRefreshing then clears the pending flag.
        if (needRefreshAction)
        {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady)
            {
                startRefreshing();
            }
        }
        else
        {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.createOptionsMenu(menuInflater, menu);
    }

    /**
     * Checks the submenu entries that match the current modes each time the menu opens, so they
     * follow changes made with the indicator buttons.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        SubMenu sub;
        MenuItem item = menu.findItem(R.id.shuffle_mode);
        if (item != null)
        {
            sub = item.getSubMenu();
            if (sub != null)
            {
                Playlist.ShuffleMode currentShuffleMode = getShuffleMode();
                // Any shuffle mode other than SEQUENTIAL checks the "on" entry.
                int id = currentShuffleMode == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                MenuItem modeItem = sub.findItem(id);
                if (modeItem != null)
                {
                    modeItem.setChecked(true);
                }
            }
        }
        item = menu.findItem(R.id.repeat_mode);
        if (item != null)
        {
            sub = item.getSubMenu();
            if (sub != null)
            {
                // OFF and any unlisted mode leave the "off" entry checked.
                int id = R.id.repeat_mode_off;
                Playlist.RepeatMode currentRepeatMode = getRepeatMode();
                switch (currentRepeatMode)
                {
                    case ONE_TRACK:
                        id = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        id = R.id.repeat_mode_all;
                        break;
                    case OFF:
                    default:
                        break;
                }
                MenuItem modeItem = sub.findItem(id);
                if (modeItem != null)
                {
                    modeItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Handles refresh, modes, jump-to-current, stop and share. Anything left unhandled goes to the
     * superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // Handle item selection
        boolean handled = true;

        switch (item.getItemId())
        {
            // The scroll position is saved before expanding, so the reloaded list can scroll back
            // to it.
            case R.id.refresh:
                saveListPosition();
                expandPlaylist();

                getEventPrefix();
                getString(R.string.Audio554122_activity_title);
                break;
            // handled stays false, so after the mode changes the item is still passed to the
            // superclass.
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;
            case R.id.goto_current_track:
                if (playlist != null && playlist.getCurrentIndex() != -1)
                {
                    layoutManager.scrollToPosition(playlist.getCurrentIndex());
                }
                else
                {
                    Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                }
                break;
            // Without a playlist, repeat items change nothing and fall through to the superclass.
            case R.id.repeat_mode_all:
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                }
                else
                {
                    handled = false;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                }
                else
                {
                    handled = false;
                }
                break;
            case R.id.repeat_mode_off:
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                }
                else
                {
                    handled = false;
                }
                break;
            case R.id.stop:
                if (audioService != null)
                {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                break;
            // The share text prefers the service's now-playing text, then the local current item,
            // then a generic "listening to" line with the app name.
            case R.id.share:
            {
                // Example: the now-playing text "Song A" on a remote item with uri U becomes
                // listening_to("Song A") + " " + U. A title equal to the no_track string is
                // skipped, so only U is shared.
                String nowPlaying = "";
                if (audioService != null && audioService.hasCurrentTrack())
                {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 && ! title.equals(getString(R.string.no_track)))
                    {
                        nowPlaying = getString(R.string.listening_to, title);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isRemote())
                    {
                        if (nowPlaying.length() > 0)
                        {
                            nowPlaying += " ";
                        }
                        nowPlaying += currentItem.uri;
                    }
                }
                else if (playlist != null && playlist.getCurrentIndex() != -1)
                {
                    // Reached when the service has no current track; buildNowPlayingText already
                    // wraps its text in listening_to.
                    nowPlaying = buildNowPlayingText(playlist.getCurrentItem());
                }

                // An empty result, from no track or no usable title and uri, falls back to the app
                // name.
                if (nowPlaying.length() == 0)
                {
                    nowPlaying = getString(R.string.listening_to, AppInfo.getAppName(this, themeResId));
                }

                Intent sendIntent = new Intent(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
                startActivity(sendIntent);
                break;
            }
            default:
                handled = false;
                break;
        }

        // The superclass sees the item only when this method did not handle it.
        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * True only when the service is connected, a local playlist exists and Playlist.isSamePlaylist
     * matches it with the service's list; it gates the control updates and the per-track commands.
     */
    private boolean isPlayingThisPlaylist()
    {
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Encodes the action in the menu group id (1 ringtone, 2 notification, 3 alarm, 4 share, 6
     * info) and the track index in the item id, which onContextItemSelected decodes. Nothing is
     * added for an invalid index.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int itemIndex)
    {
        if (playlist != null && playlist.isValidIndex(itemIndex))
        {
            AudioItem item = playlist.getItem(itemIndex);
            if (item != null)
            {
                menu.setHeaderTitle(item.title);
                // The info entry is added only when the item exists.
                menu.add(6, itemIndex, 0, R.string.audio_context_menu_track_info);
            }
            else
            {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // The ringtone entry also needs a phone radio, checked by isPhone.
            if (ringtoneEnabled && isPhone())
            {
                menu.add(1, itemIndex, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled)
            {
                menu.add(2, itemIndex, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled)
            {
                menu.add(3, itemIndex, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled)
            {
                menu.add(4, itemIndex, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Reads the track index from the item id and dispatches on the group id. Groups 1 to 3 go
     * through the write-settings and storage permission chain before setAsSound. The other groups
     * act immediately.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        // NO_POSITION (-1) means the menu was not built for a row, so the superclass handles it.
        int itemIndex = item.getItemId();
        if (itemIndex == RecyclerView.NO_POSITION)
        {
            return super.onContextItemSelected(item);
        }

        int groupId = item.getGroupId();
        switch (groupId)
        {
            // For the sound groups the system write-settings permission is secured first; once it
            // is granted, requestStoragePermission continues with the storage permission.
            case 1: // RINGTONE
                if (ringtoneEnabled)
                {
                    if (canWriteSettings())
                    {
                        requestStoragePermission(1, itemIndex);
                    }
                    else
                    {
                        requestWriteSettings(1, itemIndex);
                    }
                }
                break;
            case 2: // NOTIFICATION
                if (notificationEnabled)
                {
                    if (canWriteSettings())
                    {
                        requestStoragePermission(2, itemIndex);
                    }
                    else
                    {
                        requestWriteSettings(2, itemIndex);
                    }
                }
                break;
            case 3: // ALARM
                if (alarmEnabled)
                {
                    if (canWriteSettings())
                    {
                        requestStoragePermission(3, itemIndex);
                    }
                    else
                    {
                        requestWriteSettings(3, itemIndex);
                    }
                }
                break;
            // Shares the chosen row, not the playing track, with the same app-name fallback as the
            // options menu share.
            case 4: // SHARE
                if (shareEnabled)
                {
                    Intent sendIntent = null;
                    if (playlist != null)
                    {
                        AudioItem audioItem = playlist.getItem(itemIndex);
                        if (audioItem != null)
                        {
                            String nowPlaying = buildNowPlayingText(audioItem);
                            if (nowPlaying.length() == 0)
                            {
                                nowPlaying = getString(R.string.listening_to, AppInfo.getAppName(this, themeResId));
                            }

                            sendIntent = new Intent(Intent.ACTION_SEND);
                            sendIntent.setType("text/plain");
                            sendIntent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
                        }
                        else
                        {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    }
                    else
                    {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (sendIntent != null)
                    {
                        startActivity(sendIntent);
                    }
                }
                break;
            // Only records the item and opens the progress dialog; onPrepareDialog starts the
            // actual metadata load.
            case 6: // INFO
                if (playlist != null)
                {
                    AudioItem audioItem = playlist.getItem(itemIndex);
                    if (audioItem != null)
                    {
                        pendingItem = audioItem;
                        showDialog(DIALOG_GETTING_TRACK_INFO);
                    }
                }
                break;
            // Applies only to remote items that are not live streams. The download request carries
            // a PendingIntent that starts AudioService playing this row.
            case 11: // START_DOWNLOAD
                if (playlist != null)
                {
                    AudioItem audioItem = playlist.getItem(itemIndex);
                    if (audioItem != null && audioItem.isRemote() && ! audioItem.type.isLiveStream())
                    {
                        // Each PendingIntent gets a fresh IdGenerator request code, because
                        // PendingIntents built from equal intents with the same request code would
                        // be merged into one.
                        int autoplayRequestCode = IdGenerator.next();

                        Playlist cachePlaylist = playlist;
                        String title = audioItem.title;
                        Intent playIntent = new Intent("com.mivorio.dev661033.app997082.audio.action.PLAY", null, this, AudioService.class);
                        playIntent.putExtra("com.mivorio.dev661033.app997082.extra.TRACK_INDEX", itemIndex);
                        playIntent.putExtra("com.mivorio.dev661033.app997082.extra.PLAYER_TYPE", 0);

                        if (cachePlaylist != null)
                        {
                            playIntent.putExtra("com.mivorio.dev661033.app997082.extra.PLAYLIST_ID", cachePlaylist.id);
                        }
                        playIntent.putExtra("com.mivorio.dev661033.app997082.extra.PLAYLIST_MANAGER_PREFIX", Audio554122_PlaylistManager.getActionPrefix());
                        if (title != null && ! title.isEmpty())
                        {
                            playIntent.putExtra("com.mivorio.dev661033.app997082.extra.TITLE", title);
                        }
                        // The nested PendingIntent reloads the saved playlist file through the
                        // manager and rides along with the play intent.
                        Intent playlistIntent = Audio554122_PlaylistManager.createLoadIntent(this, "Audio554122_playlist.json");
                        playIntent.putExtra("com.mivorio.dev661033.app997082.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), playlistIntent, 0));
                        // Flags 0: no update or cancel of an existing matching PendingIntent is
                        // requested.
                        PendingIntent autoplayPendingIntent = PendingIntent.getService(this, autoplayRequestCode, playIntent, 0);

                        if (autoplayPendingIntent != null)
                        {
                            // A bound cache service is called directly; otherwise the same request
                            // goes out as a DOWNLOAD intent with AUTOPLAY true and the
                            // PendingIntent attached.
                            if (cacheService != null)
                            {
                                cacheService.startDownload(audioItem.uri, false, true, autoplayPendingIntent);
                            }
                            else
                            {
                                Intent downloadIntent = new Intent("com.mivorio.dev661033.app997082.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.mivorio.dev661033.app997082.extra.FROM_URI", audioItem.uri);
                                downloadIntent.putExtra("com.mivorio.dev661033.app997082.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("com.mivorio.dev661033.app997082.extra.AUTOPLAY_INTENT", autoplayPendingIntent);
                                startService(downloadIntent);
                            }

                            getEventPrefix();
                            getString(R.string.Audio554122_activity_title);
                        }
                        else
                        {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            // Same preconditions as a started download, but without autoplay data.
            case 12: // MARK_FOR_DOWNLOAD
                if (playlist != null)
                {
                    AudioItem audioItem = playlist.getItem(itemIndex);
                    if (audioItem != null && audioItem.isRemote() && ! audioItem.type.isLiveStream())
                    {
                        if (cacheService != null)
                        {
                            cacheService.download(audioItem.uri);
                        }
                        else
                        {
                            Intent downloadIntent = new Intent("com.mivorio.dev661033.app997082.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.mivorio.dev661033.app997082.extra.FROM_URI", audioItem.uri);
                            downloadIntent.putExtra("com.mivorio.dev661033.app997082.extra.AUTOPLAY", false);
                            startService(downloadIntent);
                        }
                    }
                }
                break;
            // Needs the bound cache service; there is no intent fallback for stopping.
            case 13: // STOP_DOWNLOAD
                if (playlist != null && cacheService != null)
                {
                    AudioItem audioItem = playlist.getItem(itemIndex);
                    if (audioItem != null)
                    {
                        cacheService.cancelDownload(audioItem.uri);
                    }
                }
                break;
            // Groups 14 and 15 both start the track.
            case 14: // TRACK
            case 15:
                playTrack(itemIndex);

                getEventPrefix();
                getString(R.string.Audio554122_activity_title);
                break;
            // Acts only when the service plays this playlist and the row is its current track;
            // other rows are ignored.
            case 16: // PAUSE
                if (audioService != null && playlist != null)
                {
                    boolean isPlayingThisPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                    if (isPlayingThisPlaylist && playlist.isCurrentIndex(itemIndex))
                    {
                        audioService.resumePosition = 0;
                        audioService.setAutoResume(false);
                        Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                }
                break;
            case 17: // STOP
                if (audioService != null && playlist != null)
                {
                    boolean isPlayingThisPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                    if (isPlayingThisPlaylist && playlist.isCurrentIndex(itemIndex))
                    {
                        audioService.resumePosition = 0;
                        audioService.setAutoResume(false);
                        Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                }
                break;
            // For the playing row the service seeks to 0 and the cached progress is reset. For any
            // other row only the cached progress is reset, which needs the cache service.
            case 18: // REWIND
                if (audioService != null && playlist != null)
                {
                    boolean changed = false;
                    boolean isPlayingThisPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                    if (isPlayingThisPlaylist && playlist.isCurrentIndex(itemIndex))
                    {
                        audioService.resumePosition = 0;
                        audioService.setAutoResume(false);
                        audioService.seekTo(0);

                        if (cacheService != null)
                        {
                            cacheService.setItemProgress(playlist.getUri(itemIndex), 0);
                        }
                        changed = true;
                    }
                    else if (cacheService != null)
                    {
                        cacheService.setItemProgress(playlist.getUri(itemIndex), 0);
                        changed = true;
                    }

                    // The rows are redrawn only when a change was actually made.
                    if (changed)
                    {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                        {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            // Deletes the item's cached file, directly through the bound cache service or with a
            // DELETE intent.
            case 19: // DELETE
                if (playlist != null)
                {
                    AudioItem audioItem = playlist.getItem(itemIndex);
                    if (audioItem != null)
                    {
                        if (cacheService != null)
                        {
                            cacheService.deleteCacheFile(audioItem.uri);
                        }
                        else
                        {
                            Intent deleteIntent = new Intent("com.mivorio.dev661033.app997082.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
                            deleteIntent.putExtra("com.mivorio.dev661033.app997082.extra.FROM_URI", audioItem.uri);
                            startService(deleteIntent);
                        }
                    }
                }
                break;
            default:
                return super.onContextItemSelected(item);
        }

        // Every listed group reports the event as consumed, even when its preconditions stopped it
        // from acting.
        return true;
    }

    /**
     * Stores the request, then acts directly when WRITE_EXTERNAL_STORAGE is already granted.
     * Otherwise it asks, first showing a rationale if the platform says so, and the answer arrives
     * in onRequestPermissionsResult with requestCode 1, 2 or 3.
     */
    private void requestStoragePermission(int requestCode, int trackIndex)
    {
        permissionRequest = requestCode;
        pendingTrackIndex = trackIndex;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
        {
            // The rationale dialog uses one listener for both buttons; only the positive button
            // goes on to the system request, while negative or cancel clear the pending request.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick(DialogInterface dialog, int which)
                            {
                                switch (which)
                                {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Audio554122.this, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, permissionRequest);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        permissionRequest = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener()
                        {
                            @Override
                            public void onCancel(DialogInterface dialog)
                            {
                                permissionRequest = -1;
                                pendingTrackIndex = -1;
                            }
                        });
            }
            else
            {
                ActivityCompat.requestPermissions(this, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
            }
        }
        else
        {
            // Permission already held: the request code maps straight to a RingtoneManager type,
            // and the pending state is cleared because no callback will follow.
            switch (requestCode)
            {
                case 1: // RINGTONE
                    setAsSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;

                case 2: // NOTIFICATION
                    setAsSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case 3: // ALARM
                    setAsSound(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;

                default:
                    break;
            }
            permissionRequest = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * The same listener is attached to OK and Cancel, so callers must switch on the button code
     * they receive.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener positiveListener, DialogInterface.OnCancelListener cancelListener)
    {
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, positiveListener)
                .setNegativeButton(android.R.string.cancel, positiveListener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * Codes 1 to 3 run setAsSound with the stored track index when the first result is granted; a
     * denial does nothing but clear. Other codes go to the superclass.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults)
    {
        switch (requestCode)
        {
            case 1: // RINGTONE
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;

            case 2: // NOTIFICATION
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case 3: // ALARM
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        // Cleared after every result, including codes forwarded to the superclass.
        permissionRequest = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Explains the need, then opens the system "modify system settings" screen for this package;
     * the return lands in onActivityResult with WRITE_SETTINGS_REQUEST_CODE.
     */
    private void requestWriteSettings(int requestCode, int trackIndex)
    {
        permissionRequest = requestCode;
        pendingTrackIndex = trackIndex;

        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which)
                        {
                            case DialogInterface.BUTTON_POSITIVE:
                            {
                                // The package URI is hard-coded and has to match the application's
                                // package for the settings screen to show this app.
                                Intent setIntent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                setIntent.setData(Uri.parse("package:com.mivorio.dev661033.app997082"));
                                startActivityForResult(setIntent, WRITE_SETTINGS_REQUEST_CODE);
                                break;
                            }

                            case DialogInterface.BUTTON_NEGATIVE:
                                permissionRequest = -1;
                                pendingTrackIndex = -1;
                                break;

                            default:
                                permissionRequest = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        permissionRequest = -1;
                        pendingTrackIndex = -1;
                    }
                });
    }

    /**
     * Before API 23 the permission is granted at install time, so true is returned without asking.
     */
    @SuppressLint("NewApi")
    private boolean canWriteSettings()
    {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    /**
     * The item whose info is being fetched; non-null means a load is wanted or running, and it is
     * saved across recreation.
     */
    AudioItem pendingItem;
    /**
     * The running metadata task, kept so it can be cancelled from the dialog or onDestroy.
     */
    TrackInfoTask infoTask;
    /**
     * Uri of a stream whose metadata load failed with code -3 or -1. It is written from the task
     * callback, hence volatile, and makes isNewHtml return false for that uri.
     */
    volatile String lastHtml;

    /**
     * Clears the task state at once on the caller's thread, then builds the dialog texts on the
     * main thread and shows the info dialog.
     */
    private void onTrackInfoLoaded(final AudioItem item, final ShoutcastInfo info)
    {
        infoTask = null;
        pendingItem = null;

        // When the info is loaded, run on the UI thread
        if (handler != null)
        {
            handler.post(new Runnable()
            {
                @Override
                public void run()
                {
                    // Dismiss the progress bar
                    Audio554122.this.removeDialog(DIALOG_GETTING_TRACK_INFO);

                    // A null result, or the very instance returned by ShoutcastInfo.empty() (compared
                    // by reference), takes the fallback: item title only, with no stream status
                    // block.
                    if (info != null && info != ShoutcastInfo.empty())
                    {
                        // Example: item title "Radio X" and song title "Track Y" become "Radio X",
                        // two line separators, then "Track Y"; an empty song title leaves just
                        // "Radio X".
                        String title = info.getSongTitle();
                        String newline = System.getProperty("line.separator");

                        if (title.length() > 0)
                        {
                            Audio554122.this.trackInfoTitle = item.title + newline + newline + info.getSongTitle();
                        }
                        else
                        {
                            Audio554122.this.trackInfoTitle = item.title;
                        }
                        // A non-zero status picks the online text, zero the offline text. Listener
                        // counts and bitrate follow, each on its own line.
                        Audio554122.this.trackInfoShoutcast =
                                getString(info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + newline +
                                getString(R.string.metadata_current_listeners,
                                        info.currentListeners,
                                        info.uniqueListeners) + newline +
                                getString(R.string.metadata_peak_listeners,
                                        info.peakListeners) + newline +
                                getString(R.string.metadata_max_listeners,
                                        info.maxListeners) + newline +
                                getString(R.string.metadata_bitrate,
                                        info.bitrate);
                    }
                    else
                    {
                        Audio554122.this.trackInfoTitle = item.title;
                        Audio554122.this.trackInfoShoutcast = "";
                    }
                    // Artist, album and year are cleared, so onPrepareDialog hides those sections
                    // for every result built here.
                    Audio554122.this.trackInfoArtist = "";
                    Audio554122.this.trackInfoAlbum = "";
                    Audio554122.this.trackInfoYear = "";
                    Audio554122.this.trackInfoDescription = item.description;
                    Audio554122.this.trackInfoScrollY = 0;
                    // The flag must be set before showDialog, because onPrepareDialog fills the
                    // views only while it is true.
                    Audio554122.this.showingTrackInfo = true;
                    Audio554122.this.showDialog(DIALOG_TRACK_INFO);
                    Audio554122.this.isNewHtml(item.uri);
                }
            });
        }
    }

    /**
     * A null uri returns false. Example: lastHtml is U, so a request for U returns false and the
     * dialog opens without a new fetch.
     */
    private boolean isNewHtml(String html)
    {
        return html != null && !html.equals(lastHtml);
    }

    /**
     * Managed dialogs are built once per id and reused; onPrepareDialog refreshes them on every
     * showDialog.
     */
    @Override
    protected Dialog onCreateDialog(int id)
    {
        Dialog dialog = null;
        AlertDialog.Builder builder;

        switch (id)
        {
            // OK and cancel both clear showingTrackInfo, so a later recreation does not reopen the
            // dialog.
            case DIALOG_TRACK_INFO:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                builder = new AlertDialog.Builder(this);
                dialog = builder
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick(DialogInterface dialog, int which)
                            {
                                Audio554122.this.showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener()
                        {
                            @Override
                            public void onCancel(DialogInterface dialog)
                            {
                                // User cancelled the dialog
                                Audio554122.this.showingTrackInfo = false;
                            }
                        })
                        .create();
                break;

            // Cancelling stops the task and removes the dialog so a fresh one is built next time;
            // without a task, cancelling only closes it.
            case DIALOG_GETTING_TRACK_INFO:
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);

                // Allow cancel
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        // User cancelled the dialog
                        if (infoTask != null)
                        {
                            infoTask.cancel(true);
                            infoTask = null;
                            pendingItem = null;
                            Audio554122.this.removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                });
                break;

            default:
                dialog = super.onCreateDialog(id);
                break;
        }

        return  dialog;
    }

    /**
     * Runs on every showDialog, including after recreation. It fills the info dialog or starts the
     * metadata load for the progress dialog.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        TextView label;
        View heading;
        View line;

        super.onPrepareDialog(id, dialog);

        switch (id)
        {
            case DIALOG_TRACK_INFO:
                // Skipped when the flag is false, so a reused dialog keeps its previous texts.
                if (this.showingTrackInfo)
                {
                    if (trackInfoView != null)
                    {
                        label = (TextView)trackInfoView.findViewById(R.id.title_text);
                        if (label != null)
                        {
                            if (trackInfoTitle != null && trackInfoTitle.length() > 0)
                            {
                                label.setText(trackInfoTitle);
                            }
                            else
                            {
                                label.setText(getString(R.string.track_has_no_title));
                            }
                        }

                        // The pattern repeats for each section: heading, divider and text are
                        // shown together when the text is non-empty and hidden together otherwise.
                        heading = trackInfoView.findViewById(R.id.artist_heading);
                        line = trackInfoView.findViewById(R.id.artist_line);
                        label = (TextView)trackInfoView.findViewById(R.id.artist_text);
                        if (trackInfoArtist != null && trackInfoArtist.length() > 0)
                        {
                            if (heading != null) { heading.setVisibility(View.VISIBLE); }
                            if (line != null) { line.setVisibility(View.VISIBLE); }
                            if (label != null)
                            {
                                label.setText(trackInfoArtist);
                                label.setVisibility(View.VISIBLE);
                            }
                        }
                        else
                        {
                            if (heading != null) { heading.setVisibility(View.GONE); }
                            if (line != null) { line.setVisibility(View.GONE); }
                            if (label != null) { label.setVisibility(View.GONE); }
                        }

                        heading = trackInfoView.findViewById(R.id.album_heading);
                        line = trackInfoView.findViewById(R.id.album_line);
                        label = (TextView)trackInfoView.findViewById(R.id.album_text);
                        if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
                        {
                            if (heading != null) { heading.setVisibility(View.VISIBLE); }
                            if (line != null) { line.setVisibility(View.VISIBLE); }
                            if (label != null)
                            {
                                label.setText(trackInfoAlbum);
                                label.setVisibility(View.VISIBLE);
                            }
                        }
                        else
                        {
                            if (heading != null) { heading.setVisibility(View.GONE); }
                            if (line != null) { line.setVisibility(View.GONE); }
                            if (label != null) { label.setVisibility(View.GONE); }
                        }

                        heading = trackInfoView.findViewById(R.id.year_heading);
                        line = trackInfoView.findViewById(R.id.year_line);
                        label = (TextView)trackInfoView.findViewById(R.id.year_text);
                        if (trackInfoYear != null && trackInfoYear.length() > 0)
                        {
                            if (heading != null) { heading.setVisibility(View.VISIBLE); }
                            if (line != null) { line.setVisibility(View.VISIBLE); }
                            if (label != null)
                            {
                                label.setText(trackInfoYear);
                                label.setVisibility(View.VISIBLE);
                            }
                        }
                        else
                        {
                            if (heading != null) { heading.setVisibility(View.GONE); }
                            if (line != null) { line.setVisibility(View.GONE); }
                            if (label != null) { label.setVisibility(View.GONE); }
                        }

                        heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                        line = trackInfoView.findViewById(R.id.shoutcast_line);
                        label = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                        if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
                        {
                            if (heading != null) { heading.setVisibility(View.VISIBLE); }
                            if (line != null) { line.setVisibility(View.VISIBLE); }
                            if (label != null)
                            {
                                label.setText(trackInfoShoutcast);
                                label.setVisibility(View.VISIBLE);
                            }
                        }
                        else
                        {
                            if (heading != null) { heading.setVisibility(View.GONE); }
                            if (line != null) { line.setVisibility(View.GONE); }
                            if (label != null) { label.setVisibility(View.GONE); }
                        }

                        heading = trackInfoView.findViewById(R.id.description_heading);
                        line = trackInfoView.findViewById(R.id.description_line);
                        label = (TextView)trackInfoView.findViewById(R.id.description_text);
                        if (trackInfoDescription != null && trackInfoDescription.length() > 0)
                        {
                            if (heading != null) { heading.setVisibility(View.VISIBLE); }
                            if (line != null) { line.setVisibility(View.VISIBLE); }
                            if (label != null)
                            {
                                label.setText(trackInfoDescription);
                                label.setVisibility(View.VISIBLE);

                                // The scroll is queued on the view so it runs after the new text
                                // is laid out. It only happens inside the description branch, so
                                // without a description the saved offset is not applied.
                                final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                                if (scrollView != null)
                                {
                                    scrollView.post(new Runnable()
                                    {
                                        @Override
                                        public void run()
                                        {
                                            scrollView.scrollTo(0, trackInfoScrollY);
                                        }
                                    });
                                }
                            }
                        }
                        else
                        {
                            if (heading != null) { heading.setVisibility(View.GONE); }
                            if (line != null) { line.setVisibility(View.GONE); }
                            if (label != null) { label.setVisibility(View.GONE); }
                        }
                    }
                }
                break;

            // Starts the load for pendingItem. Live streams use MetadataTask. Other items use
            // AssetInfoTask for assets or FileInfoTask for files, both reporting through
            // Audio554122TrackInfoCallback. With nothing pending, the dialog is removed.
            case DIALOG_GETTING_TRACK_INFO:
                final AudioItem item = pendingItem;
                if (item != null)
                {
                    // For a stream whose uri equals lastHtml, no new fetch runs;
                    // ShoutcastInfo.empty() produces the title-only view.
                    if (item.type.isLiveStream())
                    {
                        boolean needsRefresh = isNewHtml(item.uri);
                        if (needsRefresh)
                        {
                            pendingItem = item;
                            // Stream metadata
                            MetadataTask.LoadCallback listener = new MetadataTask.LoadCallback()
                            {
                                @Override
                                public void onLoaded(ShoutcastInfo result)
                                {
                                    Audio554122.this.onTrackInfoLoaded(item, result);
                                }

                                @Override
                                public void onError(String url, int code)
                                {
                                    // Only codes -3 and -1 record the uri; other errors leave
                                    // lastHtml unchanged.
                                    if (code == -3 || code == -1)
                                        lastHtml = url;
                                }
                            };
                            MetadataTask task = new MetadataTask(listener);
                            infoTask = task;
                            task.execute(new String[] { item.uri });
                        }
                        else
                        {
                            // Don't needlessly refresh... just show the track info
                            onTrackInfoLoaded(item, ShoutcastInfo.empty());
                        }
                    }
                    else
                    {
                        pendingItem = item;

                        TrackInfoCallback listener = new Audio554122TrackInfoCallback(this, item);

                        // Asset paths are resolved against the playlist's folder, or the default
                        // folder when there is no playlist, joined with "/"; an empty folder uses
                        // the uri alone.
                        if (item.isAsset())
                        {
                            AssetInfoTask task = new AssetInfoTask(listener);
                            infoTask = task;
                            try
                            {
                                String path = item.uri;
                                String baseFolder = playlist != null ? playlist.folder : "Audio554122/playlist_48";
                                String filename;
                                if (baseFolder != null && !"".equals(baseFolder))
                                {
                                    filename = baseFolder + "/" + path;
                                }
                                else
                                {
                                    filename = path;
                                }
                                // AssetManager.openFd throws an IOException when the asset is
                                // missing and also for assets stored compressed.
                                task.execute(new AssetFileDescriptor[] { getAssets().openFd(filename) });
                            }
                            catch (IOException ex)
                            {
                                // On failure the state is cleared and an empty result is posted,
                                // so the dialog closes and shows the title only.
                                ex.printStackTrace();
                                infoTask = null;
                                pendingItem = null;
                                if (handler != null)
                                {
                                    handler.post(new Runnable()
                                    {
                                        @Override
                                        public void run()
                                        {
                                            Audio554122.this.onTrackInfoLoaded(item, ShoutcastInfo.empty());
                                        }
                                    });
                                }
                            }
                        }
                        else
                        {
                            // Non-asset items are read by FileInfoTask from their uri.
                            FileInfoTask task = new FileInfoTask(listener);
                            infoTask = task;
                            task.execute(new String[] { item.uri });
                        }
                    }
                }
                else
                {
                    // Removal is posted instead of done here, so it runs after the current show
                    // completes.
                    if (handler != null)
                    {
                        handler.post(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                // Dismiss the progress bar
                                Audio554122.this.removeDialog(DIALOG_GETTING_TRACK_INFO);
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
     * Only the write-settings return is handled here. If the permission is now granted and a
     * request is still pending, it continues to the storage permission step; otherwise the pending
     * request is dropped.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        if (requestCode == WRITE_SETTINGS_REQUEST_CODE)
        {
            if (canWriteSettings())
            {
                if (permissionRequest != -1 && pendingTrackIndex != -1)
                {
                    requestStoragePermission(permissionRequest, pendingTrackIndex);
                }
            }
            else
            {
                permissionRequest = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * A missing TelephonyManager counts as a phone; PHONE_TYPE_NONE, such as a device with no
     * radio, does not.
     */
    private boolean isPhone()
    {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Checks, in order, that external storage is mounted, that a playlist exists, that the index
     * is valid, that the item is not a live stream, and that a ringtone has a phone radio. Each
     * failure shows its own toast. The work is handed to SetRingtoneService with the item, folder
     * and type.
     */
    private void setAsSound(int trackIndex, int soundType)
    {
        if (!isExternalStorageMounted())
        {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
            return;
        }

        if (playlist == null)
        {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }

        AudioItem item = null;
        if (playlist.isValidIndex(trackIndex))
        {
            item = playlist.getItem(trackIndex);
        }
        if (item == null)
        {
            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            return;
        }

        // Live streams are rejected because they have no fixed file to use as a sound.
        if (item.type.isLiveStream())
        {
            Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
            return;
        }
        if (!isPhone() && soundType == RingtoneManager.TYPE_RINGTONE)
        {
            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
            return;
        }

        // The result arrives as RINGTONE_SET or ERROR broadcasts on the receiver registered in
        // onStart.
        Intent intent = new Intent(this, SetRingtoneService.class);
        intent.putExtra("com.mivorio.dev661033.app997082.SetRingtoneService.AUDIO_ITEM", item);
        intent.putExtra("com.mivorio.dev661033.app997082.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
        intent.putExtra("com.mivorio.dev661033.app997082.SetRingtoneService.RINGTONE_TYPE", soundType);
        startService(intent);
    }

    /**
     * Only the three RingtoneManager types used by this screen have names; any other value throws
     * IllegalArgumentException.
     */
    private String getSoundTypeName(int soundType)
    {
        switch (soundType)
        {
            case RingtoneManager.TYPE_ALARM:
                return getString(R.string.alarm_sound);
            case RingtoneManager.TYPE_RINGTONE:
                return getString(R.string.ringtone);
            case RingtoneManager.TYPE_NOTIFICATION:
                return getString(R.string.notification_sound);
            default:
                throw new IllegalArgumentException("Invalid type: ".concat(String.valueOf(soundType)));
        }
    }

    /**
     * Only MEDIA_MOUNTED counts; a read-only mount returns false.
     */
    private static boolean isExternalStorageMounted()
    {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Formats a share line: the title, with non-empty artist, album and year in parentheses joined
     * by ", ". A remote item's uri is appended after a space. Without a title the uri alone is
     * used.
     */
    private String buildNowPlayingText(AudioItem item)
    {
        String nowPlaying = "";
        if (item != null)
        {
            String title = item.title;
            if (title != null && title.length() > 0)
            {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;

                // Example: title "T", artist "A", no album, year "Y" gives "T (A, Y)"; title "T"
                // with only album "B" gives "T (B)".
                if (hasArtist || hasAlbum || hasYear)
                {
                    String details = title + " (";
                    if (hasArtist)
                    {
                        details += artist;
                        if (hasAlbum)
                        {
                            details += ", " + album;
                        }
                        if (hasYear)
                        {
                            details += ", " + year;
                        }
                    }
                    else if (hasAlbum)
                    {
                        details += album;
                        if (hasYear)
                        {
                            details += ", " + year;
                        }
                    }
                    else if (hasYear)
                    {
                        details += year;
                    }
                    title = details + ")";
                }

                // Example: "T (A, Y)" for a remote item with uri U becomes "T (A, Y) U"; local
                // items never include their uri.
                if (item.isRemote())
                {
                    nowPlaying = (title.length() > 0 ? title + " " : title) + item.uri;
                }
                else
                {
                    nowPlaying = title;
                }
            }
            else
            {
                // With no title, a non-empty uri is used on its own; otherwise the result stays
                // empty.
                String uri = item.uri;
                if (uri != null && uri.length() > 0)
                {
                    nowPlaying = item.uri;
                }
            }
        }
        // A non-empty result is wrapped in the listening_to string; an empty one is returned as
        // is.
        return nowPlaying.length() > 0 ? getString(R.string.listening_to, nowPlaying) : nowPlaying;
    }

    /**
     * Dispatches control-bar taps by view id. Play, pause and stop need a connected service. Prev
     * and next fall back to moving the local cursor when the service plays something else.
     */
    @Override
    public void onClick(View view)
    {
        if (view == null)
        {
            return;
        }

        int id = view.getId();
        // Play hands the local playlist to the service and starts its current index, or index 0
        // when there is no playlist.
        if (id == R.id.play)
        {
            if (audioService != null)
            {
                audioService.setPlaylist(playlist);
                audioService.resumePosition = 0;
                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("com.mivorio.dev661033.app997082.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                intent.putExtra("com.mivorio.dev661033.app997082.extra.PLAYER_TYPE", 0);
                startService(intent);

                getEventPrefix();
                getString(R.string.Audio554122_activity_title);
            }
        }
        else if (id == R.id.pause)
        {
            if (audioService != null)
            {
                startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
            }
        }
        else if (id == R.id.stop)
        {
            if (audioService != null)
            {
                startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
            }
        }
        else if (id == R.id.prev)
        {
            // Only when the service plays this playlist does it get a PREVIOUS command; otherwise
            // just the local cursor moves and rows are redrawn, with no playback.
            if (isPlayingThisPlaylist())
            {
                startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
            }
            else if (playlist != null)
            {
                playlist.previous();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
            else
            {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else if (id == R.id.next)
        {
            // Same split as prev: a service command for the playing list, otherwise a MANUAL
            // advance of the local cursor only.
            if (isPlayingThisPlaylist())
            {
                startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
            }
            else if (playlist != null)
            {
                playlist.next(Playlist.AdvanceReason.MANUAL);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
            else
            {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else if (id == R.id.indicator_shuffle)
        {
            // Toggles between SEQUENTIAL and SHUFFLE, with a toast naming the new state.
            if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
            {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            }
            else
            {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        }
        else if (id == R.id.indicator_repeat)
        {
            // Cycles OFF → ONE_TRACK → ALL_TRACKS → OFF, with a toast for each step.
            switch (getRepeatMode())
            {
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
     * False without a cache service or with an empty name; otherwise checks that the file at the
     * cache service's path for that name exists.
     */
    private boolean isCachedFilePresent(String fileName)
    {
        return cacheService != null && fileName != null && fileName.length() > 0 && new File(cacheService.getItemPath(fileName)).exists();
    }

    // Hands the given playlist to the service, keeping the service's current track where possible
    private void syncServicePlaylist(Playlist newPlaylist)
    {
        if (audioService != null && newPlaylist != null)
        {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null)
            {
                // Clears Playlist's matching state before the isSameAs and matches calls below, so
                // they compare fresh.
                // Runs only when the service holds a playlist other than this screen's. If that
                // playlist does not match the new one, the method returns without handing anything
                // over, so the service keeps playing its own list untouched.
                if (!servicePlaylist.isEqualTo(playlist))
                {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist))
                    {
                        return;
                    }
                    // The service's own cursor is kept only if it still points at the item the
                    // service reports as current. Otherwise the current item is searched in the
                    // new list, first as an item and then by its uri.
                    int matchingTrack = servicePlaylist.getCurrentIndex();
                    if (matchingTrack == -1 || !AudioItem.same(servicePlaylist.getItem(matchingTrack), audioService.getCurrentItem()))
                    {
                        AudioItem audioItem = audioService.getCurrentItem();
                        if (audioItem != null)
                        {
                            matchingTrack = newPlaylist.indexOf(audioItem);
                            if (matchingTrack == -1)
                            {
                                matchingTrack = newPlaylist.indexOf(audioItem.uri);
                            }
                        }
                        else
                        {
                            matchingTrack = -1;
                        }
                    }
                    // An index of -1 or out of range leaves the new list's cursor where it was.
                    if (newPlaylist.isValidIndex(matchingTrack))
                    {
                        newPlaylist.setCurrentIndex(matchingTrack);
                    }
                }
                // The service's playback state is copied onto the new list before it is handed
                // over.
                newPlaylist.playerState = audioService.getState();
            }
            // Reached whenever no early return happened, including when the service had no
            // playlist yet; the resume position is reset to 0.
            audioService.setPlaylist(newPlaylist);
            audioService.resumePosition = 0;
        }
    }

    /**
     * Updates the control bar from service broadcasts. Everything is ignored while the service
     * plays a different playlist, so another screen's playback never changes this one.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            // The check runs first, so even ERROR and text broadcasts for another playlist are
            // dropped.
            if (!isPlayingThisPlaylist())
            {
                return;
            }

            if ("com.mivorio.dev661033.app997082.broadcast.STATE_CHANGED".equals(action))
            {
                String stateName = intent.getStringExtra("com.mivorio.dev661033.app997082.extra.STATE");
                intent.getIntExtra("com.mivorio.dev661033.app997082.extra.PLAYER_TYPE", 0);

                // The STATE extra must be the name of an AudioService.PlaybackState constant;
                // valueOf throws for a missing or unknown name.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);

                switch (state)
                {
                    // updateControls reloads duration, title and position and restarts the
                    // progress updater.
                    case Playing:
                    {
                        // Update the music controls
                        updateControls();

                        // No blink
                        updatePlayButtons(true);
                        stopBlink();
                        break;
                    }

                    // The paused state shows the play button and starts the blinking time label.
                    case Paused:
                        updatePlayButtons(false);

                        // Blink while paused
                        if (blinker != null)
                        {
                            blinker.start();
                        }
                        break;

                    // The title is refreshed because it changes when seeking to the start;
                    // progress and time reset to zero.
                    case Preparing:
                        // Track title changes when we seek to start, so update it
                        if (audioService != null)
                        {
                            setTrackTitle(audioService.getNowPlayingText());
                        }

                        // No blink
                        updatePlayButtons(true);
                        stopBlink();

                        if (seekBar != null)
                        {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;

                    // seekBar may have been nulled in onStop, so it is looked up again before
                    // being reset.
                    case Stopped:
                        if (seekBar == null)
                        {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null)
                        {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");

                        // No blink
                        updatePlayButtons(false);
                        stopBlink();

                        // The title is cleared unless it already shows the no_track text.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                        {
                            // Reset title
                            setTrackTitle("");
                        }
                        break;

                    default:
                        break;
                }

                // Rows are redrawn after every state change so their per-track indicators follow
                // playback.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }

                return;
            }

            // Uses the SEEK_POSITION extra, 0 when missing; nothing happens once seekBar is null.
            if ("com.mivorio.dev661033.app997082.broadcast.POSITION_CHANGED".equals(action))
            {
                if (seekBar != null)
                {
                    int pos = intent.getIntExtra("com.mivorio.dev661033.app997082.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(pos);
                    setCurrentTime(TimeFormatter.format(pos));
                }
                return;
            }

            // An empty or missing text shows the no_track string. While the service is stopped, a
            // title other than no_track is replaced by an empty one.
            if ("com.mivorio.dev661033.app997082.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
                String nowPlaying = intent.getStringExtra("com.mivorio.dev661033.app997082.extra.NOW_PLAYING_TEXT");
                if ((nowPlaying == null) || (nowPlaying.length() == 0))
                {
                    nowPlaying = getString(R.string.no_track);
                }
                else
                {
                    if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped)
                    {
                        if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                        {
                            // Reset title
                            nowPlaying = "";
                        }
                    }
                }
                setTrackTitle(nowPlaying);
                return;
            }

            if ("com.mivorio.dev661033.app997082.broadcast.TRACK_CHANGED".equals(action))
            {
                return;
            }

            // An error message replaces the track title; a broadcast without a message changes
            // nothing.
            if ("com.mivorio.dev661033.app997082.broadcast.ERROR".equals(action))
            {
                String errorMessage = intent.getStringExtra("com.mivorio.dev661033.app997082.extra.ERROR_MESSAGE");
                if (errorMessage != null)
                {
                    setTrackTitle(errorMessage);
                }
                return;
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if ("com.mivorio.dev661033.app997082.SetRingtoneService.RINGTONE_SET".equals(action))
            {
                return;
            }

            if ("com.mivorio.dev661033.app997082.SetRingtoneService.ERROR".equals(action))
            {
                return;
            }
        }
    }

    /**
     * Reacts to the manager's results. Loaded and expanded playlists replace the local one and are
     * handed to the service. A missing file starts an expansion. An expansion error stops the
     * refresh indicator.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            PlaylistStatus status;

            // PLAYLIST_LOADED replaces the list and saves it back through savePlaylist.
            if ("com.mivorio.dev661033.app997082.Audio554122.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                // Computed against the old playlist before it is replaced; a service without any
                // playlist also counts as playing this one.
                boolean isPlayingThisPlaylist = audioService != null &&
                        (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));

                // The modes are read before the replacement, so they come from preferences or the
                // old playlist and are then imposed on the new one.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist newPlaylist = Audio554122_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null)
                {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // syncServicePlaylist may already hand the new list to the service; the later
                    // setPlaylist only runs when the old list was the service's.
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    // Writes the loaded list back through the manager.
                    savePlaylist();

                    // Uses the flag computed before the replacement.
                    if (isPlayingThisPlaylist)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.resumePosition = 0;
                    }
                    updateControls();

                    // Restarts the blinking when the new list is the one paused in the service.
                    if (audioService != null && isPlayingThisPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused)
                    {
                        // Blink while paused
                        if (blinker != null)
                        {
                            blinker.start();
                        }
                    }
                }
                return;
            }

            // A missing or outdated saved playlist starts an expansion, which answers with
            // PLAYLIST_EXPANDED.
            if ("com.mivorio.dev661033.app997082.Audio554122.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                expandPlaylist();
                return;
            }

            // Same replacement as a load, without the save call, because the expand request asked
            // the manager to save.
            if ("com.mivorio.dev661033.app997082.Audio554122.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                boolean isPlayingThisPlaylist = audioService != null &&
                        (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist newPlaylist = Audio554122_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null)
                {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());

                    if (isPlayingThisPlaylist)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.resumePosition = 0;
                    }
                }
                // The indicator stops even when the manager had no playlist to return.
                stopRefreshing();
                return;
            }

            if ("com.mivorio.dev661033.app997082.Audio554122.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
            {
                return;
            }

            // The STATUS extra, when present, must name a PlaylistStatus constant. Only
            // ERROR_EXPANDING changes the UI, by stopping the refresh indicator.
            if ("com.mivorio.dev661033.app997082.Audio554122.PlaylistManager.broadcast.ERROR".equals(action))
            {
                status = null;
                String statusName = intent.getStringExtra("com.mivorio.dev661033.app997082.PlaylistManager.extra.STATUS");
                if (statusName != null)
                {
                    status = PlaylistStatus.valueOf(statusName);
                }

                if (status != null)
                {
                    switch (status)
                    {
                        case ERROR_LOADING:
                            break;

                        case ERROR_SAVING:
                            break;

                        case ERROR_EXPANDING:
                            stopRefreshing();
                            break;

                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Expands the refresh item's action view when the menu exists; otherwise it records the
     * request for onCreateOptionsMenu.
     */
    private void startRefreshing()
    {
        if (refreshMenuItem != null)
        {
            MenuItemCompat.expandActionView(refreshMenuItem);
            startProgressWhenReady = false;
        }
        else
        {
            startProgressWhenReady = true;
        }
    }

    /**
     * Collapses the indicator if the menu item exists and always clears the pending request.
     */
    private void stopRefreshing()
    {
        if (refreshMenuItem != null)
        {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        startProgressWhenReady = false;
    }

    /**
     * Rebuilds the control bar. With the service playing this playlist it shows live duration,
     * position and title and enables seeking. Otherwise it shows a disabled "no track" state and
     * redraws the rows.
     */
    private void updateControls()
    {
        // Looked up on every call, which also restores the reference that onStop nulled.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null)
        {
            if (audioService != null && isPlayingThisPlaylist())
            {
                seekBar.setEnabled(true);
                if (audioService.hasCurrentTrack())
                {
                    seekBar.setMax(audioService.getDuration());
                    // The title is taken from the service only when none is shown yet or it shows
                    // no_track, so an error message or reset title is not overwritten.
                    if (titleView == null || statusText == null || statusText.equals(getString(R.string.no_track)))
                    {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int pos = audioService.getPosition();
                    if (pos != -1)
                    {
                        seekBar.setProgress(pos);
                        setCurrentTime(TimeFormatter.format(pos));
                    }
                    else
                    {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }

                    int duration = audioService.getDuration();
                    if (duration != -1)
                    {
                        setTotalTime(TimeFormatter.format(duration));
                    }
                    else
                    {
                        setTotalTime("0:00");
                    }

                    // Starts the one-second progress loop.
                    if (audioService.isPlaying())
                    {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
                else
                {
                    seekBar.setProgress(0);
                }
                // A new listener is set on each call. Seeking by the user is forwarded only while
                // the service plays this playlist, but the time label follows the thumb in either
                // case.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
                {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
                    {
                        if (fromUser && audioService != null)
                        {
                            if (isPlayingThisPlaylist())
                            {
                                audioService.seekTo(progress);
                            }

                            setCurrentTime(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar)
                    {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar)
                    {
                    }
                });
                updatePlayButtons(audioService.isPlaying());
            }
            else
            {
                // Shows the stopped look: everything is zeroed, the title is no_track and blinking
                // is stopped.
                seekBar.setEnabled(false);
                seekBar.setProgress(0);

                updatePlayButtons(false);
                setCurrentTime("0:00");
                setTotalTime("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopBlink();

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * The manager answers with PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
     */
    private void loadPlaylist(long maxAgeMilliseconds)
    {
        Intent intent = new Intent("com.mivorio.dev661033.app997082.Audio554122.PlaylistManager.action.LOAD", null, this, Audio554122_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev661033.app997082.PlaylistManager.extra.FILENAME", "Audio554122_playlist.json");
        intent.putExtra("com.mivorio.dev661033.app997082.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliseconds);
        startService(intent);
    }

    /**
     * Publishes the current playlist through the static setter before the SAVE request, so it is
     * already in place when the intent is delivered.
     */
    private void savePlaylist()
    {
        Intent intent = new Intent("com.mivorio.dev661033.app997082.Audio554122.PlaylistManager.action.SAVE", null, this, Audio554122_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev661033.app997082.PlaylistManager.extra.FILENAME", "Audio554122_playlist.json");
        Audio554122_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * The pause button shows only when isPlaying is true and the service plays this playlist;
     * every other case shows play. Buttons are looked up lazily.
     */
    private void updatePlayButtons(boolean isPlaying)
    {
        if (isPlaying && isPlayingThisPlaylist())
        {
            if (playButton == null)
            {
                playButton = (ImageButton) findViewById(R.id.play);
            }
            if (playButton != null)
            {
                playButton.setVisibility(View.GONE);
            }

            if (pauseButton == null)
            {
                pauseButton = (ImageButton) findViewById(R.id.pause);
            }
            if (pauseButton != null)
            {
                pauseButton.setVisibility(View.VISIBLE);
            }
        }
        else
        {
            if (playButton == null)
            {
                playButton = (ImageButton) findViewById(R.id.play);
            }
            if (playButton != null)
            {
                playButton.setVisibility(View.VISIBLE);
            }

            if (pauseButton == null)
            {
                pauseButton = (ImageButton) findViewById(R.id.pause);
            }
            if (pauseButton != null)
            {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Reuses one Toast, so quick repeated taps replace its text instead of queuing toasts; null or
     * empty messages are dropped.
     */
    private void showToast(String message)
    {
        if (message == null || message.length() <= 0)
        {
            return;
        }

        if (toast == null)
        {
            toast = Toast.makeText(Audio554122.this, "", Toast.LENGTH_SHORT);
        }
        if (toast != null)
        {
            toast.setText(message);
            toast.show();
        }
    }

    private void setTotalTime(String total)
    {
        if (totalTimeView == null)
        {
            totalTimeView  = (TextView)findViewById(R.id.time_total);
        }
        if (totalTimeView != null)
        {
            totalTimeView.setText(total);
        }
    }

    private void setCurrentTime(String current)
    {
        if (currentTimeView == null)
        {
            currentTimeView  = (TextView)findViewById(R.id.time_current);
        }
        if (currentTimeView != null)
        {
            currentTimeView.setText(current);
        }
    }

    /**
     * statusText is updated even when no title view exists, so the saved state and the no_track
     * comparisons still see the latest title.
     */
    private void setTrackTitle(String title)
    {
        statusText = title;
        if (titleView == null)
        {
            titleView = (TextView) findViewById(R.id.track_title);
        }
        if (titleView != null)
        {
            titleView.setText(title);
        }
    }

    /**
     * Does nothing until the time label has been looked up. It forces the label visible so a stop
     * mid-blink does not leave it hidden.
     */
    private void stopBlink()
    {
        if (blinker != null && currentTimeView != null)
        {
            blinker.stop();

            // Stop blink
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Dialog ids for showDialog. 50 identifies the settings screen result in onActivityResult and
     * is separate from the permission codes 1 to 3.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_GETTING_TRACK_INFO = 3;
    private static final int WRITE_SETTINGS_REQUEST_CODE = 50;

    /**
     * On connection the service's state is shown and the playlists are reconciled. An empty
     * service list gets the local one, and a matching one replaces the local object so both share
     * state. Any other service list is left alone. Pending auto-play runs last.
     */
    private ServiceConnection audioConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder)
        {
            // The binder is expected to be a ServiceBinder; serviceReference.get() can yield null,
            // which the later checks allow for.
            audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
            serviceBound = true;
            updateControls();

            if (audioService != null && isPlayingThisPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused)
            {
                // Blink while paused
                if (blinker != null)
                {
                    blinker.start();
                }
            }

            if (playlist != null && audioService != null)
            {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist == null || servicePlaylist.size() == 0)
                {
                    audioService.setPlaylist(playlist);
                    audioService.resumePosition = 0;
                    audioService.setAutoResume(false);
                }
                else if (playlist.isSamePlaylist(servicePlaylist))
                {
                    // From here on the screen and the service share one Playlist object, so cursor
                    // and mode changes on either side are seen by both.
                    playlist = servicePlaylist;
                    audioService.resumePosition = 0;
                    audioService.setAutoResume(false);

                    PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                    if (adapter != null)
                    {
                        adapter.setPlaylist(servicePlaylist);
                    }
                }

                // Unlike refreshPlaylistView, this path plays without checking whether the service
                // is busy.
                if (autoPlayTrack >= 0)
                {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayOnConnect = false;
                }
                else if (autoPlayOnConnect)
                {
                    playTrack(0);
                    autoPlayOnConnect = false;
                }
            }

            updateShuffleIcon(getShuffleMode());
            updateRepeatIcon(getRepeatMode());
        }

        // Only the flag changes; audioService keeps its last reference.
        @Override
        public void onServiceDisconnected(ComponentName className)
        {
            serviceBound = false;
        }
    };

    // Service connection
    private ServiceConnection cacheConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder)
        {
            // Selects "audio_cache.dat" as the current cache and then merges
            // "Audio554122_cache.dat" into it, in that order.
            cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
            cacheServiceBound = true;

            cacheService.setCurrentCache("audio_cache.dat");
            cacheService.mergeCache("Audio554122_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName className)
        {
            cacheServiceBound = false;
            loadTask = null;
        }
    };

    protected LinearLayoutManager layoutManager;
    protected RecyclerView recyclerView;
    /**
     * Null until the menu is created, or when the refresh entry was removed; startRefreshing and
     * stopRefreshing check for that.
     */
    private MenuItem refreshMenuItem;
    /**
     * Chosen in onCreate, or restored from the bundle. It selects the manager-backed load, save
     * and expand path.
     */
    private boolean playlistExpandable;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private PlaylistLoadTask loadTask;
    /**
     * The screen's list. It is built in onCreate, replaced by manager results, or swapped for the
     * service's object in onServiceConnected.
     */
    private Playlist playlist;
    private AudioService audioService;
    private int lastRotation = -1;

    private RefreshCacheTask cacheTask;

    /**
     * Reconciles cache entries with files on disk and with the current playback, off the main
     * thread. It returns whether anything changed so onPostExecute redraws the rows.
     */
    final class RefreshCacheTask extends AsyncTask<Object, Object, Boolean>
    {
        /**
         * Must be set before execute; doInBackground dereferences it and reads the activity's
         * fields from the background thread.
         */
        Audio554122 activity;

        @Override
        protected Boolean doInBackground(Object[] params)
        {
            boolean needsUpdate = false;

            if (activity.playlist != null && activity.cacheService != null)
            {
                boolean keepFiles = CacheSettings.isCacheEnabled();
                boolean autoDownload = CacheSettings.isAutoDownloadEnabled();

                if (activity.audioService != null)
                {
                    boolean isPlayingPlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    // When the service plays another list, AudioItem.empty() stands in as the
                    // current item, so matches compares each row against it.
                    AudioItem current = isPlayingPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();

                    // The loop checks isCancelled on every step, so cancel(true) in onStop ends it
                    // early.
                    for (int i = 0, count = activity.playlist.size(); i < count && !isCancelled(); ++i)
                    {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null)
                        {
                            String uri = item.uri;
                            boolean itemIsCurrent = item.matches(current);

                            if (activity.cacheService.containsItem(uri))
                            {
                                CacheItem cacheItem = activity.cacheService.getCacheItem(uri);
                                // A cached entry loses its flag when caching is off or its file is
                                // gone; with keepFiles false, present is always false.
                                if (cacheItem.cached)
                                {
                                    boolean present = keepFiles && activity.isCachedFilePresent(cacheItem.fileName);
                                    if (!present)
                                    {
                                        activity.cacheService.setItemFlag(uri, false);
                                        needsUpdate = true;
                                    }
                                }
                                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                                {
                                    // A DOWNLOADED entry without the flag gets the flag back when
                                    // the file exists, or falls back to NONE; either way the rows
                                    // need redrawing.
                                    boolean present = keepFiles && activity.isCachedFilePresent(cacheItem.fileName);
                                    if (present)
                                    {
                                        activity.cacheService.setItemFlag(uri, true);
                                    }
                                    else
                                    {
                                        activity.cacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    needsUpdate = true;
                                }

                                // With auto-download on, QUEUED remote non-stream items are
                                // downloaded. A PLAYING or STREAMING mark on anything but the
                                // current item of the playing list becomes STOPPED.
                                CacheItem.CacheState status = cacheItem.state;
                                if (autoDownload && status == CacheItem.CacheState.QUEUED)
                                {
                                    if (item.isRemote() && ! item.type.isLiveStream())
                                    {
                                        activity.cacheService.download(item.uri);
                                    }
                                }
                                else if ((status == CacheItem.CacheState.PLAYING || status == CacheItem.CacheState.STREAMING)
                                        && (!isPlayingPlaylist || !itemIsCurrent))
                                {
                                    activity.cacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
                                    needsUpdate = true;
                                }
                            }

                            // The current item mirrors the service: STREAMING or PLAYING while
                            // playing, PAUSED while paused, unchanged when stopped.
                            if (isPlayingPlaylist && itemIsCurrent)
                            {
                                if (activity.audioService.isPlaying())
                                {
                                    if (activity.audioService.isStreaming())
                                    {
                                        activity.cacheService.setItemStatus(uri, CacheItem.CacheState.STREAMING);
                                    }
                                    else
                                    {
                                        activity.cacheService.setItemStatus(uri, CacheItem.CacheState.PLAYING);
                                    }
                                    needsUpdate = true;
                                }
                                else if (activity.audioService.isPaused())
                                {
                                    activity.cacheService.setItemStatus(uri, CacheItem.CacheState.PAUSED);
                                    needsUpdate = true;
                                }
                            }
                        }
                    }
                }
                else
                {
                    // Without a service only the file checks run; playback marks are left as they
                    // are.
                    for (int i = 0, count = activity.playlist.size(); i < count && !isCancelled(); ++i)
                    {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null)
                        {
                            String uri = item.uri;

                            if (activity.cacheService.containsItem(uri))
                            {
                                CacheItem cacheItem = activity.cacheService.getCacheItem(uri);
                                if (cacheItem.cached)
                                {
                                    boolean present = keepFiles && activity.isCachedFilePresent(cacheItem.fileName);
                                    if (!present)
                                    {
                                        activity.cacheService.setItemFlag(uri, false);
                                        needsUpdate = true;
                                    }
                                }
                                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                                {
                                    boolean present = keepFiles && activity.isCachedFilePresent(cacheItem.fileName);
                                    if (present)
                                    {
                                        activity.cacheService.setItemFlag(uri, true);
                                    }
                                    else
                                    {
                                        activity.cacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    needsUpdate = true;
                                }
                            }
                        }
                    }
                }
            }

            return needsUpdate;
        }

        @Override
        protected void onPostExecute(Boolean shouldRefresh)
        {
            // Rows are redrawn only for a finished run that changed something and while the list
            // still exists.
            if (! isCancelled() && shouldRefresh && activity.recyclerView != null)
            {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected void onCancelled()
        {
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
        }
    }

    private AudioServiceReceiver audioServiceReceiver;
    private AudioCacheService cacheService;
}
