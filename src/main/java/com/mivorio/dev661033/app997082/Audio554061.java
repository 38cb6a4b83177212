/*
 * Shows one fixed playlist of audio tracks in a RecyclerView and drives playback through a bound
 * AudioService, with play, pause, previous, next, shuffle, repeat and a seek bar. The playlist
 * either comes straight from resource arrays or, when it is expandable, is loaded, expanded and
 * saved by Audio554061_PlaylistManager, which reports back through local broadcasts. Service,
 * playlist-manager and ringtone broadcasts are received between onStart and onStop and update the
 * shared fields playlist, audioService, statusText and the cached views. Row context menus open
 * track info dialogs, share text, or set a track as a ringtone after the write-settings and
 * storage permission checks. The shuffle and repeat choices persist in SharedPreferences, and the
 * list scroll position persists in the activity's own preferences.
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
 * The activity is its own click, row-click and row-context-menu listener, so the control buttons
 * go to onClick, row taps go to onItemClick and long presses go to onCreateItemContextMenu.
 */
public class Audio554061 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ContextMenuListener, PlaylistAdapter.ItemClickListener {

	private static boolean startupFlag = true;

	/**
	 * Static, so every instance of this activity shares one AdConfig, and it outlives any single
	 * instance.
	 */
	private static AdConfig activityHelper = new AdConfig();

	@Override
	protected final boolean isAdEnabled() {
		// Whether ads show is whatever the shared AdConfig answers for this activity with the
		// fixed key "none".
		return activityHelper.isEnabled(this, "none");
	}

	@Override
	public final String[] getActivityClasses() {
		// The list of activity classes comes from a string-array resource, so changing it needs no
		// code change.
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected final String getActivityTitle() {
		return getString(R.string.Audio554061_activity_title);
	}

	@Override
	protected final void setContentLayout() {
		setContentView(R.layout.audio_main);
	}

    @Override
    protected final String getActivityType() {
        // The base class receives the fixed type string "Audio"; getEventPrefix is built from the
        // same word.
        return "Audio";
    }

    /**
     * Set only when onToolbarColorsChanged gets a background other than -1. It is then applied
     * straight to the music controls layout.
     */
    private int controlsBackgroundColor;

	/**
	 * Builds the UI and picks the playlist source. Inflates the controls, wires the buttons,
	 * restores any saved dialog and status state, then either waits on the playlist manager, asks
	 * it to load, or builds the playlist directly. Ads, the first screen rotation and the theme
	 * colors come last, because applyThemeColors needs the inflated control views.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

        // Register for broadcasts within app
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setActivityTitle(R.string.Audio554061_activity_title);

        // Inflate music controls
        ViewStub viewStub = (ViewStub) findViewById(R.id.music_controls);
        // The stub exists only before its first inflation. With NO_ID as the inflated id, the
        // inflated layout keeps the ids it declares, so the buttons below can be found by their
        // own ids.
        if (viewStub != null) {
            viewStub.setLayoutResource(R.layout.music_controls);
            viewStub.setInflatedId(ViewStub.NO_ID);
            View inflated = viewStub.inflate();
            if (inflated == null)
                viewStub.setVisibility(View.GONE);
        }
        // The play and pause buttons are cached in fields because updatePlayPauseButtons toggles
        // them often. The other buttons are looked up once here and only get the click listener.
        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null)
            playButton.setOnClickListener(this);
        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null)
            pauseButton.setOnClickListener(this);
        // A missing button is skipped, so a control layout without one of these ids still works.
        // The same local variable is reused for each lookup.
        ImageButton imageButton = (ImageButton) findViewById(R.id.prev);
        if (imageButton != null)
            imageButton.setOnClickListener(this);
        imageButton = (ImageButton) findViewById(R.id.next);
        if (imageButton != null)
            imageButton.setOnClickListener(this);
        imageButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (imageButton != null)
            imageButton.setOnClickListener(this);
        imageButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (imageButton != null)
            imageButton.setOnClickListener(this);

        // Configure list
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // Fixed size tells the RecyclerView that adapter changes do not resize the view itself,
        // which lets notifyDataSetChanged skip a full relayout of the parent.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // -1 means the app name resource id has not been looked up yet. It is later passed to
        // AppInfo.getAppName when share text falls back to the app name.
        if (appIconIndex == -1)
            appIconIndex = AppInfo.getAppNameResId(this);

        // Set when the track info dialog was showing or about to be shown
        boolean restoringTrackInfo;
        // Only a recreated activity gets a bundle. Every key read here was written in
        // onSaveInstanceState under the same constant.
        if (savedInstanceState != null) {
            restoringTrackInfo = savedInstanceState.getBoolean(SHOWING_TRACK_INFO_KEY);
            showingTrackInfo = restoringTrackInfo;
            lastMetadataUrl = savedInstanceState.getString(LATEST_METADATA_URL_KEY);
            pendingItem = (AudioItem) savedInstanceState.getParcelable(PENDING_ITEM_KEY);
            // A saved pendingItem means a track info lookup was under way when the activity went
            // away. It counts as restoring track info, which changes the playlist max age chosen
            // below.
            if (pendingItem != null)
                restoringTrackInfo = true;
            trackInfoTitle = savedInstanceState.getString(TRACK_INFO_TITLE_KEY);
            trackInfoAlbum = savedInstanceState.getString(TRACK_INFO_ALBUM_KEY);
            trackInfoArtist = savedInstanceState.getString(TRACK_INFO_ARTIST_KEY);
            trackInfoYear = savedInstanceState.getString(TRACK_INFO_YEAR_KEY);
            trackInfoShoutcast = savedInstanceState.getString(TRACK_INFO_SHOUTCAST_KEY);
            trackInfoDescription = savedInstanceState.getString(TRACK_INFO_DESCRIPTION_KEY);
            // Default 0 covers a bundle saved while no dialog was showing, because the scroll key
            // is written only in that case.
            trackInfoScrollY = savedInstanceState.getInt(TRACK_INFO_SCROLL_KEY, 0);
            statusText = savedInstanceState.getString(STATUS_TEXT_KEY);
            // The saved text is put back into the title view at once. setTrackTitle also resets
            // statusText to the same value.
            if (statusText != null)
                setTrackTitle(statusText);
            // progressWhenReady carries a refresh animation request that arrived before the
            // options menu existed.
            progressWhenReady = savedInstanceState.getBoolean(PROGRESS_WHEN_READY_KEY);
            refreshNeeded = savedInstanceState.getBoolean(NEED_REFRESH_KEY);
            playlistExpandable = savedInstanceState.getBoolean(PLAYLIST_EXPANDABLE_KEY);
        } else
            restoringTrackInfo = false;

        // Process optional incoming intent request to auto-play a specific track
        Intent intent = getIntent();
        // An "AutoPlayTrack" extra of -1, or no extra, means no auto-play. Any other index is
        // played once the service connects or the playlist view refreshes, and is then reset to
        // -1.
        if (intent != null) {
            autoPlayTrackIndex = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        autoPlayPending = false;

        // If the manager is already loading or expanding, no new request is sent; its broadcast
        // will deliver the playlist. On a fresh start the expandable flag is still computed, so
        // refreshNeeded and playlistExpandable both get that result.
        if (Audio554061_PlaylistManager.isLoadingOrExpanding(this)) {
            if ((savedInstanceState == null))
                refreshNeeded = playlistExpandable = Playlist.isExpandable(this, R.array.Audio554061_track_types, R.array.Audio554061_track_files);
            // The menu does not exist yet during onCreate, so startRefreshAnimation usually only
            // sets progressWhenReady, and onCreateOptionsMenu starts the animation later.
            if (Audio554061_PlaylistManager.isExpanding(this))
                startRefreshAnimation();
        }
        else {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio554061_track_types, R.array.Audio554061_track_files);
            if (playlistExpandable) {
                // An expandable playlist keeps the refresh menu item, because refreshNeeded
                // decides in onCreateOptionsMenu whether R.id.refresh stays.
                refreshNeeded = true;
                boolean load = !showingTrackInfo && !restoringTrackInfo;
                // 86400000 ms is 24 hours, so a saved playlist older than a day is not reused.
                // When the track info dialog is showing or being restored, 0 is sent instead; how
                // each age is applied is up to the manager.
                long maxAge = load ? 86400000L : 0L;   // Maximum age of retained playlist before reloading
                loadPlaylist(maxAge);
            }
            else {
                // A playlist that is not expandable is built at once from the four resource
                // arrays, with the asset folder "Audio554061/playlist_10". No manager round trip
                // is made, so the list shows straight away.
                Playlist.PlaylistBuilder playlistExpander = new Playlist.PlaylistBuilder(this);
                playlistExpander.folder = "Audio554061/playlist_10";
                Playlist.PlaylistBuilder trackExpander = playlistExpander.addTracks(this,
                        R.array.Audio554061_track_files, R.array.Audio554061_track_titles,
                        R.array.Audio554061_track_descriptions,
                        R.array.Audio554061_track_types);
                trackExpander.source = Playlist.PlaylistSource.AUTOMATIC;
                trackExpander.shuffleMode = getShuffleMode();
                trackExpander.repeatMode = getRepeatMode();
                // The id is the activity class name, the same id expandPlaylist gives its builder,
                // so both ways of making the playlist produce lists with one shared id.
                trackExpander.id = getClass().getName();
                playlist = trackExpander.build();
                refreshPlaylistView();
            }
        }

		// The hardware volume keys adjust the music stream while this activity is in front, even
		// when nothing is playing.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Attach ads to content if available
        LinearLayout contentAdLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdHelper.loadAd(this, contentAdLayout);

		// Remember the initial screen rotation
		Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		// initialRotation stays -1 when no display is returned.
		if (display != null)
			initialRotation = display.getRotation();

        // -1 asks applyThemeColors to take the foreground color from the toolbar theme instead of
        // an explicit color.
        applyThemeColors(-1);
	}

    @Override
    protected final void onToolbarColorsChanged(int toolBarBackgroundColor, int toolBarForegroundColor) {
        // -1 means no background color was given. Note that -1 is also opaque white as an ARGB
        // int, so white cannot be passed through this way.
        if (toolBarBackgroundColor != -1) {
            controlsBackgroundColor = toolBarBackgroundColor;
            LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
            if (controls != null)
                controls.setBackgroundColor(controlsBackgroundColor);
        }
        // The foreground is forwarded as is; applyThemeColors treats -1 as "use the theme".
        applyThemeColors(toolBarForegroundColor);
    }

    /**
     * Works out activeColor and inactiveColor and applies them. activeColor comes from the
     * argument, or from the theme when the argument is -1. inactiveColor is a secondary color
     * derived from the theme text color and activeColor, and equals activeColor when no toolbar
     * theme resolves. Playback icons and time texts get activeColor, while shuffle and repeat
     * start with inactiveColor until their update methods recolor them.
     */
    private void applyThemeColors(int toolBarForegroundColor) {
        // With -1 and no toolbar theme attribute, activeColor keeps its previous value rather than
        // being reset.
        if (toolBarForegroundColor == -1) {
            int themeAttr = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (themeAttr != 0) {
                int defaultColor = ThemeUtils.getControlColor(ThemeUtils.getTextColor(this, themeAttr));
                activeColor = defaultColor;
            }
        } else
            activeColor = toolBarForegroundColor;
        // This default matters only when the theme lookup below returns 0. Otherwise it is
        // overwritten straight away.
        inactiveColor = activeColor;

        // Derive the inactive color from the toolbar theme
        int themeAttr = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (themeAttr != 0) {
            int baseColor = ThemeUtils.getSecondaryColor(ThemeUtils.getTextColor(this, themeAttr), activeColor);
            inactiveColor = baseColor;
        }

        // Apply the foreground icon color to internal icons
        ImageView imageView = (ImageView) findViewById(R.id.play);
        if (imageView != null)
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        imageView = (ImageView) findViewById(R.id.pause);
        if (imageView != null)
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        TextView trackTitle = (TextView) findViewById(R.id.track_title);
        if (trackTitle != null)
            trackTitle.setTextColor(activeColor);
        TextView currentTime = (TextView) findViewById(R.id.time_current);
        if (currentTime != null)
            currentTime.setTextColor(activeColor);
        imageView = (ImageView) findViewById(R.id.prev);
        if (imageView != null)
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        imageView = (ImageView) findViewById(R.id.next);
        if (imageView != null)
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        // Shuffle and repeat start out with the inactive color. updateShuffleIcon and
        // updateRepeatIcon switch them to activeColor when their mode is on.
        imageView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (imageView != null)
            imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView != null)
            imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        TextView trackTotal = (TextView) findViewById(R.id.time_total);
        if (trackTotal != null)
            trackTotal.setTextColor(activeColor);
    }

    /**
     * Both colors start with the same value and are overwritten by applyThemeColors during
     * onCreate once the toolbar theme resolves.
     */
    private int activeColor = -536870913;
    private int inactiveColor = -536870913;

    /**
     * Builds the prefix by lowercasing "Audio" + "_event", so it always returns "audio_event".
     */
    private static String getEventPrefix() {
        String prefix = "Audio" + "_event";
        return prefix.toLowerCase();
    }

	/**
	 * Binds AudioService unless a bind is already bound or pending, registers the three local
	 * receivers when they are not registered, and syncs the controls with updateUi. onStop undoes
	 * each step, so every start registers fresh receivers.
	 */
	@Override
	public void onStart() {
		super.onStart();

        // playerType is read again on each start, so a preference change made elsewhere applies
        // when the activity comes back.
        playerType = PodcastPreferences.getPlayerType(this);

        // Bind to the audio service
        if (!serviceBound && !bindingRequested) {
            // bindingRequested is set before bindService, so onStop also unbinds a bind that was
            // asked for but not yet connected.
            bindingRequested = true;
            Intent service = new Intent("com.mivorio.dev661033.app997082.audio.action.START", null, this, AudioService.class);
            // The bind intent carries player type 0, as do the play intents sent from onClick and
            // the download-and-play menu item.
            service.putExtra("com.mivorio.dev661033.app997082.extra.PLAYER_TYPE", 0);
            bindService(service, playerConnection, Context.BIND_AUTO_CREATE);
        }

        // The null checks pair with onStop, which unregisters each receiver and sets it back to
        // null, so a receiver is never registered twice.
        if (audioServiceReceiver == null) {
            IntentFilter audioFilter = new IntentFilter("com.mivorio.dev661033.app997082.broadcast.STATE_CHANGED");
            audioFilter.addAction("com.mivorio.dev661033.app997082.broadcast.NOW_PLAYING_TEXT_CHANGED");
            audioFilter.addAction("com.mivorio.dev661033.app997082.broadcast.POSITION_CHANGED");
            audioFilter.addAction("com.mivorio.dev661033.app997082.broadcast.TRACK_CHANGED");
            audioFilter.addAction("com.mivorio.dev661033.app997082.broadcast.ERROR");
            audioFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null)
                localBroadcastManager.registerReceiver(audioServiceReceiver, audioFilter);
        }

        if (ringtoneReceiver == null) {
            IntentFilter setRingtoneFilter = new IntentFilter("com.mivorio.dev661033.app997082.SetRingtoneService.RINGTONE_SET");
            setRingtoneFilter.addAction("com.mivorio.dev661033.app997082.SetRingtoneService.ERROR");
            setRingtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null)
                localBroadcastManager.registerReceiver(ringtoneReceiver, setRingtoneFilter);
        }

        if (playlistManagerReceiver == null) {
            IntentFilter playlistManagerFilter = new IntentFilter("com.mivorio.dev661033.app997082.Audio554061.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistManagerFilter.addAction("com.mivorio.dev661033.app997082.Audio554061.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistManagerFilter.addAction("com.mivorio.dev661033.app997082.Audio554061.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistManagerFilter.addAction("com.mivorio.dev661033.app997082.Audio554061.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistManagerFilter.addAction("com.mivorio.dev661033.app997082.Audio554061.PlaylistManager.broadcast.ERROR");
            playlistManagerFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null)
                localBroadcastManager.registerReceiver(playlistManagerReceiver, playlistManagerFilter);
        }

        // Called here as well as on connect, so the controls show the no-track state until the
        // service binds.
        updateUi();
	}

    /**
     * Runs only when returning from the stopped state. For an expandable playlist the ads refresh,
     * and the manager status decides the next step: EXPANDED expands again, SAVED reloads with the
     * 24-hour age (86400000 ms). Any other status changes nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdHelper.refresh();

            PlaylistStatus playlistStatus = Audio554061_PlaylistManager.getStatus(this);
            if (playlistStatus == PlaylistStatus.EXPANDED)
                expandPlaylist();
            else if (playlistStatus == PlaylistStatus.SAVED) {
                long maxAge = 86400000L;   // Maximum age of retained playlist before reloading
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
     * The scroll position is written on every pause, so restoreListScroll can return to it even if
     * the process is killed later. retainingInstance is reset here after
     * onRetainCustomNonConfigurationInstance set it.
     */
    @Override
    public void onPause() {
        super.onPause();
        saveListState();
        retainingInstance = false;
    }

    @Override
    public final void reloadAds() {
        super.reloadAds();

        // Add ads to main page
        LinearLayout contentAdLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdHelper.loadAd(this, contentAdLayout);
    }

    /**
     * Undoes onStart in the same order of concerns. It saves an expandable playlist unless the
     * manager is already saving or expanding, cancels the cache task, unbinds, and unregisters all
     * three receivers. The cached title view and seek bar are dropped so they are looked up again
     * after restart.
     */
    @Override
	public void onStop() {
		super.onStop();

        // Skipping the save while the manager is busy avoids sending a second request on top of
        // its running save or expand.
        if (playlistExpandable && !Audio554061_PlaylistManager.isSavingOrExpanding(this))
            savePlaylist();

        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // Unbinding is needed in both cases, because bindService was called whether or not the
        // connection completed. Both flags are cleared so the next onStart binds again.
        if (serviceBound || bindingRequested) {
            unbindService(playerConnection);
            serviceBound = false;
            bindingRequested = false;
        }

        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (ringtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistManagerReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // Only these two cached views are cleared. currentTimeView and totalTimeView stay cached
        // across stop and start.
        trackTitleView = null;
        seekBar = null;
        stopTitleBlink();
        stopRefreshAnimation();

	}

	/**
	 * Cancels any running track info task and drops the pending item and service reference before
	 * the base class tears down. A late callback then finds infoTask and pendingItem already null.
	 */
	@Override
	public void onDestroy() {
        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }
        pendingItem = null;
        audioService = null;
		super.onDestroy();
	}

    /**
	 * Save any state required before the activity is recreated - for example during a configuration change
	 */
	@Override
	public Object onRetainCustomNonConfigurationInstance() {

		retainingInstance = true;

		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * Writes the state onCreate restores. pendingItem is written only when non-null, and the
	 * dialog scroll offset is read live from the showing dialog's scroll view. The track info
	 * strings and flags are always written, even when null or false.
	 */
	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {

		super.onSaveInstanceState(savedInstanceState);

		// Save UI state changes to the savedInstanceState.
		// This bundle will be passed to onCreate if the process is
		// killed and restarted.
        if (pendingItem != null)
            savedInstanceState.putParcelable(PENDING_ITEM_KEY, pendingItem);
        savedInstanceState.putString(LATEST_METADATA_URL_KEY, lastMetadataUrl);
		savedInstanceState.putBoolean(SHOWING_TRACK_INFO_KEY, showingTrackInfo);
        // The scroll key is written only while the dialog shows and its view exists. Otherwise
        // onCreate falls back to 0.
        if (showingTrackInfo) {
            if (trackInfoView != null) {
                View scrollView = trackInfoView.findViewById(R.id.scrollview);
                if (scrollView != null) {
                    trackInfoScrollY = scrollView.getScrollY();
                    savedInstanceState.putInt(TRACK_INFO_SCROLL_KEY, trackInfoScrollY);
                }
            }
        }
        savedInstanceState.putString(TRACK_INFO_TITLE_KEY, trackInfoTitle);
        savedInstanceState.putString(TRACK_INFO_ALBUM_KEY, trackInfoAlbum);
        savedInstanceState.putString(TRACK_INFO_ARTIST_KEY, trackInfoArtist);
        savedInstanceState.putString(TRACK_INFO_YEAR_KEY, trackInfoYear);
        savedInstanceState.putString(TRACK_INFO_SHOUTCAST_KEY, trackInfoShoutcast);
        savedInstanceState.putString(TRACK_INFO_DESCRIPTION_KEY, trackInfoDescription);
        savedInstanceState.putBoolean(PROGRESS_WHEN_READY_KEY, progressWhenReady);
        savedInstanceState.putBoolean(NEED_REFRESH_KEY, refreshNeeded);
        savedInstanceState.putBoolean(PLAYLIST_EXPANDABLE_KEY, playlistExpandable);
        savedInstanceState.putString(STATUS_TEXT_KEY, statusText);
    }

	/**
	 * Nothing beyond the view hierarchy is restored here; this activity reads its own keys back in
	 * onCreate.
	 */
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {

		// Always call the superclass so it can restore the view hierarchy
		super.onRestoreInstanceState(savedInstanceState);

    }

    /// Save state between configuration changes - activity may be killed
    static private final String LATEST_METADATA_URL_KEY = "LastBad7Html";
    /**
     * These bundle keys are the stored strings. Changing a value loses state saved under the old
     * value, and each value must stay unique among the keys.
     */
    static private final String PENDING_ITEM_KEY = "GettingTrackInfo";
    static private final String SHOWING_TRACK_INFO_KEY = "ShowingTrackInfo";
    static private final String PROGRESS_WHEN_READY_KEY = "StartProgressWhenActionReady";
    static private final String NEED_REFRESH_KEY = "NeedRefreshAction";
    static private final String PLAYLIST_EXPANDABLE_KEY = "PlaylistIsExpandable";
    static private final String STATUS_TEXT_KEY = "StatusText";
	final static private String TRACK_INFO_TITLE_KEY = "TrackInfoTitle";
	final static private String TRACK_INFO_ALBUM_KEY = "TrackInfoAlbum";
	final static private String TRACK_INFO_ARTIST_KEY = "TrackInfoArtist";
	final static private String TRACK_INFO_YEAR_KEY = "TrackInfoYear";
	final static private String TRACK_INFO_SHOUTCAST_KEY = "TrackInfoShoutcast";
	final static private String TRACK_INFO_DESCRIPTION_KEY = "TrackInfoDescription";
	final static private String TRACK_INFO_SCROLL_KEY = "TrackInfoScrollY";

    /**
     * Ids for the managed dialogs built by onCreateDialog and filled by onPrepareDialog. They must
     * differ from each other and from any id the base class handles.
     */
    private static final int TRACK_INFO_DIALOG_ID = 2;
    private static final int PROGRESS_DIALOG_ID = 3;

    /**
     * Created in onCreate. Several receivers and the context menu call recyclerView.getAdapter()
     * without a null check, so this must be set before any of them run.
     */
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Connection for AudioService. It shares the playlist with the service and starts any pending
     * auto-play once the service is known.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // The binder hands out a reference object, and its get() can give null, which is why
            // audioService is checked before use below.
            audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
            serviceBound = true;

            updateUi();
            // A paused service on this same playlist makes the current-time view blink, as it does
            // after a Paused broadcast.
            if (audioService != null && isPlayingThisPlaylist()) {
                if (audioService.getState() == AudioService.PlaybackState.Paused)
                    startTitleBlink();
            }

            if (playlist != null && audioService != null) {
                Playlist playingPlaylist = audioService.getPlaylist();
                // When the service has no list or an empty one, it gets this activity's list, with
                // no resume position and no auto-resume.
                if (playingPlaylist == null || playingPlaylist.size() == 0) {
                    // None is playing so target this list
                    audioService.setPlaylist(playlist);
                    audioService.resumePosition = 0;
                    audioService.setAutoResume(false);
                } else if (playlist.isSamePlaylist(playingPlaylist)) {
                    // Use the service's copy in case the data has changed
                    playlist = playingPlaylist;
                    audioService.resumePosition = 0;
                    audioService.setAutoResume(false);

                    // Update the recycler to the latest copy
                    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.setPlaylist(playingPlaylist);
                }
                // The requested track plays only if the service is stopped, or paused on a
                // different playlist. Example: paused on this playlist, so nothing plays and the
                // index is still reset to -1. `isStopped() || isPaused() && !playingThis` groups
                // as stopped OR (paused AND other list).
                if (autoPlayTrackIndex >= 0) {
                    boolean playingThis = playlist.isSamePlaylist(audioService.getPlaylist());
                    if (audioService.isStopped() || audioService.isPaused() && !playingThis)
                        playTrackAt(autoPlayTrackIndex);
                    autoPlayTrackIndex = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    playTrackAt(0);
                    autoPlayPending = false;
                }
            }
            // The icons are redrawn here because getShuffleMode and getRepeatMode may fall back to
            // the service's modes, and those are only readable now that it is connected.
            updateShuffleIcon(getShuffleMode());
            updateRepeatIcon(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the bound flag is cleared. audioService keeps its last reference until
            // onDestroy clears it.
            serviceBound = false;
        }
    };
    /**
     * Connection for the audio cache service. On connect it selects AUDIO_CACHE as the current
     * cache and merges CACHE_FILE into it.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {

            cacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
            cacheServiceBound = true;

            // Ensure there's a cache
            cacheService.setCurrentCache(AUDIO_CACHE);
            cacheService.mergeCache(CACHE_FILE);
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheServiceBound = false;
            // The load helper is dropped along with the connection, so it is not used against a
            // service that is gone.
            cacheHelper = null;
        }
    };

    /**
     * True only when both the service and a local playlist exist and the service's list passes
     * isSamePlaylist against ours. Receivers, buttons and the seek bar use this to ignore activity
     * on other playlists.
     */
    private boolean isPlayingThisPlaylist() {
        boolean playing = false;
        if (audioService != null && playlist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (playlist.isSamePlaylist(servicePlaylist))
                playing = true;
        }
        return playing;
    }

    /**
     * Background pass that brings the cache records of every playlist item in line with the files
     * on disk and with what the service is playing. It returns whether any record changed, so
     * onPostExecute can refresh the list. The activity field must be set before execute, because
     * doInBackground reads the activity's playlist and services directly.
     */
    final class PlaylistCacheTask extends AsyncTask {
        Audio554061 activity;

        @Override
        protected Object doInBackground(Object[] playlists) {
            boolean changed = false;
            // Without a playlist or a cache service nothing is reconciled, and the result is
            // false.
            if (activity.playlist != null && activity.cacheService != null) {
                boolean enableCache = CacheSettings.isCacheEnabled();
                boolean enableAutoDownload = CacheSettings.isAutoDownloadEnabled();
                if (activity.audioService != null) {
                    String url;
                    boolean playingThis = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    // When another playlist is playing, the empty item is used, so matchesSelected
                    // stays false for every row here.
                    AudioItem selectedItem = playingThis ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    boolean matchesSelected;
                    int size = activity.playlist.size();
                    // The loop checks for cancellation before each item. Changes already made to
                    // the cache service stay in place.
                    for (int i = 0; i < size && !isCancelled(); i++) {
                        AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem == null)
                            continue;
                        url = audioItem.uri;

                        matchesSelected = audioItem.matches(selectedItem);

                        if (activity.cacheService.containsItem(url)) {
                            // Clear the flag of an item if caching is off or the file no longer exists
                            CacheItem item = activity.cacheService.getCacheItem(url);
                            // A record flagged as cached loses the flag when caching is off, it
                            // has no file name, or its file is missing. Example: the file was
                            // deleted by hand, so the flag is cleared and changed becomes true.
                            if (item.cached) {
                                boolean cached = false;
                                if (enableCache && activity.cacheService != null && item.fileName != null && item.fileName.length() > 0) {
                                    File file = new File(activity.cacheService.getItemPath(item.fileName));
                                    if (file.exists())
                                        cached = true;
                                }
                                if (!cached) {
                                    activity.cacheService.setItemFlag(url, false);
                                    changed = true;
                                }
                            } else {
                                // A DOWNLOADED record without the cached flag is repaired: it is
                                // flagged if its file exists, and set back to NONE if not. Both
                                // cases count as a change.
                                if (item.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean cached = false;
                                    if (enableCache && activity.cacheService != null && item.fileName != null && item.fileName.length() > 0) {
                                        File file = new File(activity.cacheService.getItemPath(item.fileName));
                                        if (file.exists())
                                            cached = true;
                                    }
                                    if (cached)
                                        activity.cacheService.setItemFlag(url, true);
                                    else
                                        activity.cacheService.setItemStatus(url, CacheItem.CacheState.NONE);
                                    changed = true;
                                }
                            }

                            CacheItem.CacheState state = item.state;
                            // QUEUED items are downloaded only when auto-download is on, and only
                            // for remote tracks that are not live streams, since a live stream has
                            // no finished file to store.
                            if (enableAutoDownload && state == CacheItem.CacheState.QUEUED) {
                                if (audioItem.isRemote() && !audioItem.type.isLiveStream())
                                    activity.cacheService.download(audioItem.uri);
                            } else if ((state == CacheItem.CacheState.PLAYING) || (state == CacheItem.CacheState.STREAMING)) {
                                // Not playing this track any more
                                if (!playingThis || !matchesSelected) {
                                    // A record still marked PLAYING or STREAMING but no longer the
                                    // selected track of this playlist is set to STOPPED, so the
                                    // row stops showing a playback badge.
                                    changed = true;
                                    activity.cacheService.setItemStatus(url, CacheItem.CacheState.STOPPED);
                                }
                            }
                        }

                        // Set the playing/paused/streaming state if this track is selected
                        if (playingThis && matchesSelected) {
                            // The selected track's record follows the service. Streaming while
                            // playing gives STREAMING, local playback gives PLAYING, and paused
                            // gives PAUSED. A stopped service leaves the record untouched.
                            if (activity.audioService.isPlaying()) {
                                if (activity.audioService.isStreaming())
                                    activity.cacheService.setItemStatus(url, CacheItem.CacheState.STREAMING);
                                else
                                    activity.cacheService.setItemStatus(url, CacheItem.CacheState.PLAYING);
                                changed = true;
                            } else if (activity.audioService.isPaused()) {
                                activity.cacheService.setItemStatus(url, CacheItem.CacheState.PAUSED);
                                changed = true;
                            }
                        }
                    }

                } else {

                    // Clear cache flags
                    String url;
                    // Without a bound audio service only the cached flags are reconciled; playback
                    // states are left as they are.
                    int size = activity.playlist.size();
                    for (int i = 0; i < size && !isCancelled(); i++) {
                        AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem == null)
                            continue;
                        url = audioItem.uri;

                        if (activity.cacheService.containsItem(url)) {
                            // Clear the flag of an item if caching is off or the file no longer exists
                            CacheItem item = activity.cacheService.getCacheItem(url);
                            if (item.cached) {
                                boolean cached = false;
                                if (enableCache && activity.cacheService != null && item.fileName != null && item.fileName.length() > 0) {
                                    File file = new File(activity.cacheService.getItemPath(item.fileName));
                                    if (file.exists())
                                        cached = true;
                                }
                                if (!cached) {
                                    activity.cacheService.setItemFlag(url, false);
                                    changed = true;
                                }
                            } else if (item.state == CacheItem.CacheState.DOWNLOADED) {
                                boolean cached = false;
                                if (enableCache && activity.cacheService != null && item.fileName != null && item.fileName.length() > 0) {
                                    File file = new File(activity.cacheService.getItemPath(item.fileName));
                                    if (file.exists())
                                        cached = true;
                                }
                                if (cached)
                                    activity.cacheService.setItemFlag(url, true);
                                else
                                    activity.cacheService.setItemStatus(url, CacheItem.CacheState.NONE);
                                changed = true;
                            }
                        }
                    }
                }

            } else if (activity.playlist != null) {
                AudioCacheService service = activity.cacheService;
            }
            return changed;
        }

        @Override
        protected void onCancelled() {
        }

        /**
         * Runs on the UI thread after doInBackground. The whole list is redrawn only when the pass
         * changed something and was not cancelled.
         */
        @Override
        protected void onPostExecute(Object o) {

            // The Boolean from doInBackground is never null, because that method always returns
            // its changed flag.
            boolean changed = ((Boolean) o).booleanValue();

            if (!isCancelled() && changed) {
                if (activity.recyclerView != null) {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                }
            }
        }
    }
    /**
     * Held so onStop can cancel the pass if it is still running, and then cleared.
     */
    private PlaylistCacheTask cacheTask;
    /**
     * Cleared when the cache service disconnects.
     */
    private PlaylistLoadTask cacheHelper;
    // Save state between configuration changes - activity may be killed
    private boolean serviceBound = false;
    /**
     * Set as soon as bindService is called, before the connection completes. It is checked
     * together with serviceBound so a bind is neither repeated nor left open.
     */
    private boolean bindingRequested = false;
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private LocalBroadcastManager localBroadcastManager;
    private Playlist playlist;
    private boolean playlistExpandable;
    /**
     * -1 means no auto-play request. Any other value is the index from the launching intent and is
     * reset to -1 once it has been acted on.
     */
    private int autoPlayTrackIndex = -1;
    /**
     * When true, track 0 plays once both the playlist and the service are ready, under the same
     * stopped-or-paused-elsewhere rule as autoPlayTrackIndex.
     */
    private boolean autoPlayPending;
    private AudioCacheService cacheService;
    private boolean cacheServiceBound;
	/**
	 * Decides whether onCreateOptionsMenu keeps the refresh item. It is set for expandable
	 * playlists and saved across recreation.
	 */
	private boolean refreshNeeded;
	/**
	 * Remembers a refresh animation request made while refreshMenuItem was still null, so the menu
	 * can start the animation when it is created.
	 */
	private boolean progressWhenReady;
	/**
	 * Null whenever the menu has not been created or has no refresh item. The animation methods
	 * check for that.
	 */
	private MenuItem refreshMenuItem;
	/**
	 * Set when the instance is retained across a configuration change and reset in onPause.
	 */
	private boolean retainingInstance;

    /**
     * Reads "REPEAT_MODE" and defaults to OFF. A stored string that is not a RepeatMode constant
     * name makes valueOf throw IllegalArgumentException. Null is returned only when getPrefs gives
     * null.
     */
    private Playlist.RepeatMode loadRepeatMode() {
        SharedPreferences prefs = getPrefs();
        return (prefs == null) ? null :
                Playlist.RepeatMode.valueOf(
                        prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
    }
    /**
     * Same as loadRepeatMode but with "PLAYLIST_MODE" and a SEQUENTIAL default.
     */
    private Playlist.ShuffleMode loadShuffleMode() {
        SharedPreferences prefs = getPrefs();
        return (prefs == null) ? null :
                Playlist.ShuffleMode.valueOf(
                        prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
    }

    /**
     * A named preferences file, separate from the getPreferences file that holds the list scroll
     * position. It holds the shuffle and repeat choices.
     */
    private SharedPreferences getPrefs() {
        final String name = "com.mivorio.dev661033.app997082.AudioActivity";
        return getSharedPreferences(name, Context.MODE_PRIVATE);
    }
    /**
     * -1 until onCreate stores the app name resource id.
     */
    int appIconIndex = -1;

    // Persist state across configuration changes
    private int pendingRequestCode = -1;
    /**
     * Together with pendingRequestCode, this holds a ringtone-type request (codes 1 to 3) while
     * the write-settings or storage permission is being obtained. -1 in both means nothing is
     * pending, and every denial, cancel or completion path sets them back to -1.
     */
    private int pendingTrackIndex = -1;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * The item whose track info is being fetched. It is saved across recreation, and
     * onPrepareDialog reads it to start the fetch.
     */
    AudioItem pendingItem;
    /**
     * Starts as STREAM and is replaced by the stored preference in onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    private SeekBar seekBar;
    private TextView trackTitleView;
    private TextView currentTimeView;
    private TextView totalTimeView;
    /**
     * One Toast is kept and its text replaced, so quick taps on shuffle or repeat update the same
     * toast rather than queuing several.
     */
    private Toast statusToast = null;

    /**
     * AUDIO_CACHE is the cache the cache service is switched to, and CACHE_FILE is merged into it
     * on connect.
     */
    final private static String AUDIO_CACHE = "audio_cache.dat";
    final private static String CACHE_FILE = "Audio554061_cache.dat";
    /**
     * Feature switches for the row context menu and the share action. onContextItemSelected checks
     * them again, so a stale menu entry does nothing once its switch is off.
     */
    private boolean ringtoneEnabled = false;
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;
    private boolean shareEnabled = true;
    private boolean shareMenuVisible = true;

    /**
     * Dispatches the control buttons by view id. Play, pause and stop go to the service as start
     * intents. Previous and next go to the service only when it plays this playlist; otherwise
     * they move the local selection. Shuffle toggles and repeat cycles, and both persist the
     * choice.
     */
    @Override
	public void onClick(View v) {

		// A null view has no id to dispatch on, so it is ignored.
		if (v == null)
			return;

        final int id = v.getId();
        // Play hands this playlist to the service first, so playing resumes this list even if the
        // service held another one. The index sent is the list's current index, or 0 with no list.
        if (id == R.id.play) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.resumePosition = 0;
                Intent service = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                service.putExtra("com.mivorio.dev661033.app997082.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                service.putExtra("com.mivorio.dev661033.app997082.extra.PLAYER_TYPE", 0);
                startService(service);
                getEventPrefix();
                getString(R.string.Audio554061_activity_title);
            }
        } else if (id == R.id.pause) {
            if (audioService != null) {
                Intent service = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                startService(service);
            }
        } else if (id == R.id.stop) {
            if (audioService != null) {
                Intent service = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(service);
            }
        } else if (id == R.id.prev) {
            // When this playlist is not the one playing, previous only moves the local current
            // index, and the whole list is redrawn to show the new selection.
            if (isPlayingThisPlaylist()) {
                Intent service = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                startService(service);
            } else if (playlist != null) {
                playlist.previous();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            } else
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        } else if (id == R.id.next) {
            if (isPlayingThisPlaylist()) {
                Intent service = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                startService(service);
            } else if (playlist != null) {
                // MANUAL is passed as the reason, so the playlist can tell a user skip from an
                // automatic advance.
                playlist.next(Playlist.AdvanceReason.MANUAL);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            } else
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        } else if (id == R.id.indicator_shuffle) {
            // Shuffle toggles between SEQUENTIAL and SHUFFLE only. Any other stored mode counts as
            // not sequential and is switched to SEQUENTIAL.
            if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            else
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
        } else if (id == R.id.indicator_repeat) {
            // Repeat cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF. Example: from
            // ONE_TRACK one tap gives ALL_TRACKS and shows the repeating_all_songs toast.
            Playlist.RepeatMode repeatMode = getRepeatMode();
            switch (repeatMode) {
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
    // Setup a thread handler
    private final Handler handler = new Handler();
    /**
     * -1 means no display was available in onCreate to read the rotation from.
     */
    private int initialRotation = -1;
    /**
     * Despite its name, each tick flips the visibility of the current-time view, not the title,
     * and does nothing while that view is not cached. stopTitleBlink forces the view visible
     * again.
     */
    private BlinkTimer titleBlinker = new BlinkTimer(new Runnable() {

        @Override
        public void run() {
            if (currentTimeView != null) {
                if (blinkVisible)
                    currentTimeView.setVisibility(View.VISIBLE);
                else
                    currentTimeView.setVisibility(View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Mirrors the text last given to setTrackTitle. It is saved across recreation and compared
     * with the no_track string to decide whether incoming titles should replace it.
     */
    private String statusText;
    /**
     * Holds the visibility to apply on the next blink tick.
     */
    private boolean blinkVisible = false;
    /**
     * True while the track info dialog should be showing. It is cleared by the dialog's OK and
     * cancel handlers and checked in onPrepareDialog before filling the view.
     */
    boolean showingTrackInfo;
    private View trackInfoView;
	/**
	 * Vertical scroll of the track info dialog. It is read from the live view when state is saved
	 * and applied again by a posted scrollTo.
	 */
	int trackInfoScrollY;
    String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
    /**
     * The last stream url whose metadata could not be read, so it is not fetched again. Volatile
     * because the metadata callbacks that write it may not run on the UI thread.
     */
    volatile String lastMetadataUrl;
    /**
     * Polls the service position into the seek bar and current time. It reposts itself every 1000
     * ms only while the service is playing, so the loop ends on its own after pause or stop.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int progress = audioService.getPosition();
                    // -1 means the position is unknown. The time shows "0:00", and setProgress(-1)
                    // is clamped by the progress bar to its minimum.
                    if (progress != -1) {
                        seekBar.setProgress(progress);
                        setCurrentTime(TimeFormatter.format(progress));
                    } else {
                        seekBar.setProgress(progress);
                        setCurrentTime("0:00");
                    }
                    if (audioService.isPlaying())
                        seekBar.postDelayed(progressUpdater, 1000);
                }
            }
        }
    };

    /**
     * The running track info task, if any. It is cleared when the dialog result is shown, when the
     * progress dialog is cancelled and in onDestroy.
     */
    TrackInfoTask infoTask;

    /**
     * Request code for the system write-settings screen. It is kept apart from codes 1 to 3, which
     * are used for the storage permission requests.
     */
    private static final int REQUEST_CAN_WRITE_SETTINGS = 50;

    /**
     * Asks the playlist manager to rebuild the playlist from the resource arrays. The manager
     * first gets an empty playlist carrying this activity's folder, modes and id, then the EXPAND
     * intent carries the array ids and file name. The result arrives as a PLAYLIST_EXPANDED
     * broadcast.
     */
    private void expandPlaylist() {
        // Start the IntentService that expands the playlist
        Intent intent = new Intent("com.mivorio.dev661033.app997082.Audio554061.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio554061_PlaylistManager.class);

        Playlist.PlaylistBuilder playlistExpander = new Playlist.PlaylistBuilder(this);
        playlistExpander.folder = "Audio554061/playlist_10";
        playlistExpander.source = Playlist.PlaylistSource.AUTOMATIC;
        playlistExpander.shuffleMode = getShuffleMode();
        playlistExpander.repeatMode = getRepeatMode();
        playlistExpander.id = getClass().getName();
        // The empty playlist is placed in the manager before the service starts, so the expansion
        // fills a list that already has the right id and modes.
        Audio554061_PlaylistManager.setCurrentPlaylist(playlistExpander.build());

        intent.putExtra("com.mivorio.dev661033.app997082.PlaylistManager.extra.FILES_RES_ID", R.array.Audio554061_track_files);
        intent.putExtra("com.mivorio.dev661033.app997082.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio554061_track_titles);
        intent.putExtra("com.mivorio.dev661033.app997082.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio554061_track_descriptions);
        intent.putExtra("com.mivorio.dev661033.app997082.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio554061_track_types);
        intent.putExtra("com.mivorio.dev661033.app997082.PlaylistManager.extra.FILENAME", "Audio554061_playlist.json");
        // The manager is asked to save after expanding, which is why the PLAYLIST_EXPANDED branch
        // of the receiver does not call savePlaylist.
        intent.putExtra("com.mivorio.dev661033.app997082.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        // The refresh animation starts now and is stopped by the PLAYLIST_EXPANDED or
        // ERROR_EXPANDING broadcast.
        startService(intent);
        startRefreshAnimation();
    }

    /** Show the playlist in the list and start any pending auto-play */
    private void refreshPlaylistView() {
        // The adapter is created on the first call and only given the new playlist afterwards, so
        // its row listeners stay in place. The saved scroll is applied afterwards, then any
        // pending auto-play runs.
        if (recyclerView == null)
            return;
        if (recyclerView.getAdapter() == null)
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio554061));
        else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null)
                adapter.setPlaylist(playlist);
        }
        restoreListScroll();
        if (playlist != null && audioService != null) {
            // A requested index wins over autoPlayPending. Both auto-play paths play only if the
            // service is stopped, or paused on another playlist.
            if (autoPlayTrackIndex >= 0) {
                boolean playingThis = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !playingThis)
                    playTrackAt(autoPlayTrackIndex);
                autoPlayTrackIndex = -1;
            } else {
                // With no pending auto-play the method ends here, leaving autoPlayPending as it
                // is.
                if (!autoPlayPending)
                    return;
                boolean playingThis = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !playingThis)
                    playTrackAt(0);
            }
            autoPlayPending = false;
        }
    }

    /** Hand the new playlist to the audio service, keeping the service's current track selected */
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Hands the new playlist to the service while keeping the service's current track
        // selected. Nothing is done without a service or a new playlist.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                // Callers set playlist to newPlaylist before calling, so this compares the
                // service's list with the new one. A different playlist identity makes the method
                // return without touching the service.
                if (!servicePlaylist.isEqualTo(playlist)) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist))
                        return;
                    int currentIndex = servicePlaylist.getCurrentIndex();
                    // The service list's index is trusted only if it still points at the service's
                    // current item. Otherwise the item is looked up in the new list, first as an
                    // item and then by uri. Example: index 3 now holds another track and the
                    // playing one sits at 5, so 5 is chosen.
                    if (currentIndex == -1 || !AudioItem.same(servicePlaylist.getItem(currentIndex), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            currentIndex = newPlaylist.indexOf(currentItem);
                            if (currentIndex == -1)
                                currentIndex = newPlaylist.indexOf(currentItem.uri);
                        } else
                            currentIndex = -1;
                    }
                    // An index not found (-1) or out of range leaves the new list's own current
                    // index unchanged.
                    if (newPlaylist.isValidIndex(currentIndex))
                        newPlaylist.setCurrentIndex(currentIndex);
                }
                // The new list takes over the service's playback state before it replaces the
                // service's list.
                newPlaylist.playerState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.resumePosition = 0;
        }
    }

    /**
     * Handles the playlist manager's broadcasts. Loaded and expanded playlists replace the
     * displayed one and are synced to the service. NOT_LOADED starts an expansion, and an
     * ERROR_EXPANDING status stops the refresh animation.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev661033.app997082.Audio554061.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Worked out before playlist is replaced, so it checks whether the service was
                // idle or playing the list on screen before the swap.
                boolean shouldSyncService = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                // Replace the displayed playlist with the current one from the manager
                Playlist newPlaylist = Audio554061_PlaylistManager.getCurrentPlaylist();
                // A null playlist from the manager leaves the displayed list, the service and the
                // UI as they were.
                if (newPlaylist != null) {
                    playlist = newPlaylist;

                    // The user's stored shuffle and repeat modes override whatever the loaded list
                    // carried.
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // syncServicePlaylist runs even when shouldSyncService is false; it returns
                    // early by itself when the service plays a different playlist.
                    syncServicePlaylist(playlist);

                    refreshPlaylistView();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    // The loaded list is written back through the manager, which also sets it as
                    // the manager's current playlist.
                    savePlaylist();

                    // If this playlist was playing on the audio service, reapply it
                    if (shouldSyncService) {
                        // When the service was idle or on this list, it is given the new object
                        // again with no resume position, even if syncServicePlaylist already
                        // handed it over.
                        audioService.setPlaylist(playlist);
                        audioService.resumePosition = 0;
                    }

                    updateUi();
                    if (audioService != null && isPlayingThisPlaylist()) {
                        if (audioService.getState() == AudioService.PlaybackState.Paused)
                            startTitleBlink();
                    }
                }

            } else if ("com.mivorio.dev661033.app997082.Audio554061.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // When no saved playlist can be loaded, it is rebuilt by expanding, which also
                // saves the result.
                expandPlaylist();
            } else if ("com.mivorio.dev661033.app997082.Audio554061.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same replacement as the LOADED branch, without the save; expandPlaylist asked
                // the manager to save after expanding.
                boolean shouldSyncService = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                // Replace the displayed playlist with the current one from the manager
                Playlist newPlaylist = Audio554061_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;

                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    refreshPlaylistView();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());

                    // If this playlist was playing on the audio service, reapply it
                    if (shouldSyncService) {
                        audioService.setPlaylist(playlist);
                        audioService.resumePosition = 0;
                    }

                }

                // The animation stops even when the manager has no playlist to deliver.
                stopRefreshAnimation();

            } else if ("com.mivorio.dev661033.app997082.Audio554061.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.mivorio.dev661033.app997082.Audio554061.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The status extra must name a PlaylistStatus constant, because valueOf throws
                // IllegalArgumentException for any other string.
                String statusString = intent.getStringExtra("com.mivorio.dev661033.app997082.PlaylistManager.extra.STATUS");
                if (statusString != null) {

                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                    switch (status) {
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                        case ERROR_LOADING:
                        case ERROR_SAVING:
                        default:
                            break;
                    }
                }
            }
        }
    }

    /** This service receiver is set up during onStart to receive broadcasts */
    public class AudioServiceReceiver extends BroadcastReceiver {
        /**
         * Broadcasts are ignored unless the service is playing this playlist, so another
         * playlist's events do not change these controls. State changes reset or update the seek
         * bar, times, buttons, title and blink, then redraw the list.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isPlayingThisPlaylist())
                return;
            if ("com.mivorio.dev661033.app997082.broadcast.STATE_CHANGED".equals(action)) {
                // Retrieve the state and update the controls
                String stateString = intent.getStringExtra("com.mivorio.dev661033.app997082.extra.STATE");
                intent.getIntExtra("com.mivorio.dev661033.app997082.extra.PLAYER_TYPE", 0);
                // The state string must be a PlaybackState constant name, because valueOf throws
                // for any other value.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateString);
                switch (state) {
                    // Preparing shows the pause button at once and resets progress to 0, before
                    // the new track's duration is known.
                    case Preparing:
	                    if (audioService != null)
                            setTrackTitle(audioService.getNowPlayingText());
                        updatePlayPauseButtons(true);
                        stopTitleBlink();
                        if (seekBar != null)
                            seekBar.setProgress(0);
						setCurrentTime("0:00");
                        break;
                    // Playing runs the full updateUi, which covers playback that was started from
                    // outside this activity.
                    case Playing:
                        // Update UI if service was started externally
                        updateUi();
                        updatePlayPauseButtons(true);
                        stopTitleBlink();
                        break;
                    // Paused shows the play button and starts the current-time blink.
                    case Paused:
                        updatePlayPauseButtons(false);
                        startTitleBlink();
                        break;
                    case Stopped:
                        // onStop drops the cached seek bar, so a Stopped event after restart looks
                        // it up again before resetting it.
                        if (seekBar == null)
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        if (seekBar != null)
                            seekBar.setProgress(0);
						setCurrentTime("0:00");
                        updatePlayPauseButtons(false);
                        stopTitleBlink();
						// On stop the title is cleared unless it is already the no_track text.
						if (statusText != null && !statusText.equals(getString(R.string.no_track)))
							setTrackTitle("");
                        break;
                    default:
                        break;
                }
                // Every state change redraws the list so the rows can show the playing state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            } else if ("com.mivorio.dev661033.app997082.broadcast.POSITION_CHANGED".equals(action)) {
                // Seek positions are applied only while a seek bar is cached.
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.mivorio.dev661033.app997082.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormatter.format(position));
                }
            } else if ("com.mivorio.dev661033.app997082.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String trackTitle = intent.getStringExtra("com.mivorio.dev661033.app997082.extra.NOW_PLAYING_TEXT");
                // An empty or missing title becomes the no_track text. While the service is
                // stopped, a real title is shown only if the status text was the no_track text;
                // otherwise the title is blanked.
                if (trackTitle != null && trackTitle.length() != 0) {
                    if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped) {
                        if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                            trackTitle = "";
                    }
                } else
                    trackTitle = getString(R.string.no_track);
				setTrackTitle(trackTitle);
            } else if ("com.mivorio.dev661033.app997082.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.mivorio.dev661033.app997082.broadcast.ERROR".equals(action)) {
                // Service errors replace the title text, which also stores the message in
                // statusText.
                String errorMessage = intent.getStringExtra("com.mivorio.dev661033.app997082.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

	/** This set ringtone receiver is set up during onStart to receive broadcasts */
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
     * statusText is stored even when the title view cannot be found, so the text still survives
     * recreation through onSaveInstanceState.
     */
    private void setTrackTitle(String text) {
		statusText = text;
		if (trackTitleView == null)
			trackTitleView = (TextView) findViewById(R.id.track_title);
		if (trackTitleView != null)
			trackTitleView.setText(text);
    }

    /**
     * Builds the two managed dialogs. The track info dialog keeps its inflated view in
     * trackInfoView so onPrepareDialog can fill it and onSaveInstanceState can read its scroll.
     * The progress dialog cancels the running info task when dismissed by the user.
     */
    @Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		switch (id) {
			case TRACK_INFO_DIALOG_ID:
                // The view is inflated once per dialog creation, and each later show reuses it
                // through onPrepareDialog.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                AlertDialog.Builder builder = new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
                            // Both OK and cancel clear showingTrackInfo, so the dialog is not
                            // filled again after the activity is recreated.
                            showingTrackInfo = false;
							}
						})
						.setOnCancelListener(new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialog) {
                            showingTrackInfo = false;
							}
						});
                dialog = builder.create();
				break;
			case PROGRESS_DIALOG_ID: {
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
                // Cancelling stops the lookup and clears pendingItem. removeDialog discards the
                // managed dialog, so the next showDialog builds a fresh one.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
						@Override
						public void onCancel(DialogInterface dialog) {

                        if (infoTask != null) {
                            infoTask.cancel(true);
                            infoTask = null;
                            pendingItem = null;
                            removeDialog(PROGRESS_DIALOG_ID);
						}
					}
				});
                dialog = progressDialog;
			}
				break;
			default:
				dialog = super.onCreateDialog(id);
				break;
		}
		return dialog;
	}

	/**
	 * Fills a managed dialog just before each show. For track info, every optional section is
	 * hidden when its text is empty or null. For progress, the lookup for pendingItem is started,
	 * using stream metadata for live streams, asset or file tag readers otherwise.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {

		super.onPrepareDialog(id, dialog);

		switch (id) {
			case TRACK_INFO_DIALOG_ID:
				// Nothing is filled if the dialog is no longer meant to show or its view has not
				// been inflated.
				if (!showingTrackInfo || trackInfoView == null)
					return;
				TextView tv = (TextView) trackInfoView.findViewById(R.id.title_text);
				if (tv != null) {
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0)
                        tv.setText(trackInfoTitle);
					else
                        tv.setText(getString(R.string.track_has_no_title));
				}
                // Heading, separator line and text are shown or hidden as a group, so an empty
                // artist leaves no empty heading behind.
                View heading = trackInfoView.findViewById(R.id.artist_heading);
                View line = trackInfoView.findViewById(R.id.artist_line);
                tv = (TextView) trackInfoView.findViewById(R.id.artist_text);
				if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (heading != null)
                    	heading.setVisibility(View.VISIBLE);
                    if (line != null)
                    	line.setVisibility(View.VISIBLE);
                    if (tv != null) {
                        tv.setText(trackInfoArtist);
                        tv.setVisibility(View.VISIBLE);
                    }
				} else {
                    if (heading != null)
                    	heading.setVisibility(View.GONE);
                    if (line != null)
                    	line.setVisibility(View.GONE);
                    if (tv != null)
                    	tv.setVisibility(View.GONE);
				}
                heading = trackInfoView.findViewById(R.id.album_heading);
                line = trackInfoView.findViewById(R.id.album_line);
                tv = (TextView) trackInfoView.findViewById(R.id.album_text);
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
					if (heading != null)
						heading.setVisibility(View.VISIBLE);
					if (line != null)
						line.setVisibility(View.VISIBLE);
					if (tv != null) {
                        tv.setText(trackInfoAlbum);
						tv.setVisibility(View.VISIBLE);
                    }
				} else {
					if (heading != null)
						heading.setVisibility(View.GONE);
					if (line != null)
						line.setVisibility(View.GONE);
					if (tv != null)
						tv.setVisibility(View.GONE);
				}
                heading = trackInfoView.findViewById(R.id.year_heading);
                line = trackInfoView.findViewById(R.id.year_line);
                tv = (TextView) trackInfoView.findViewById(R.id.year_text);
				if (trackInfoYear != null && trackInfoYear.length() > 0) {
					if (heading != null)
						heading.setVisibility(View.VISIBLE);
					if (line != null)
						line.setVisibility(View.VISIBLE);
					if (tv != null) {
                        tv.setText(trackInfoYear);
						tv.setVisibility(View.VISIBLE);
                    }
				} else {
					if (heading != null)
						heading.setVisibility(View.GONE);
					if (line != null)
						line.setVisibility(View.GONE);
					if (tv != null)
						tv.setVisibility(View.GONE);
				}
                heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                line = trackInfoView.findViewById(R.id.shoutcast_line);
                tv = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
					if (heading != null)
						heading.setVisibility(View.VISIBLE);
					if (line != null)
						line.setVisibility(View.VISIBLE);
					if (tv != null) {
                        tv.setText(trackInfoShoutcast);
						tv.setVisibility(View.VISIBLE);
                    }
				} else {
					if (heading != null)
						heading.setVisibility(View.GONE);
					if (line != null)
						line.setVisibility(View.GONE);
					if (tv != null)
						tv.setVisibility(View.GONE);
				}
                heading = trackInfoView.findViewById(R.id.description_heading);
                line = trackInfoView.findViewById(R.id.description_line);
                tv = (TextView) trackInfoView.findViewById(R.id.description_text);
				if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
					if (heading != null)
						heading.setVisibility(View.VISIBLE);
					if (line != null)
						line.setVisibility(View.VISIBLE);
					if (tv != null) {
                        tv.setText(trackInfoDescription);
						tv.setVisibility(View.VISIBLE);
                        // The scroll is posted because the scroll view has not been laid out yet
                        // during prepare. Running after layout lets scrollTo reach the saved
                        // offset.
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null)
							scrollView.post(new Runnable() {
								@Override
								public void run() {
									scrollView.scrollTo(0, trackInfoScrollY);
								}
							});
					}
				} else {
					if (heading != null)
						heading.setVisibility(View.GONE);
					if (line != null)
						line.setVisibility(View.GONE);
					if (tv != null)
						tv.setVisibility(View.GONE);
				}
				break;
			case PROGRESS_DIALOG_ID:
				// Read into a final local because the callbacks below capture it after pendingItem
				// may have been cleared.
				final AudioItem item = pendingItem;
				// With nothing to look up the dialog is removed. The removal is posted, so it runs
				// after the current showDialog call has finished.
				if (item == null) {
                    if (handler != null) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                removeDialog(PROGRESS_DIALOG_ID);
                            }
                        });
                    }
					return;
                }
                if (item.type.isLiveStream()) {
                    // A stream whose url last failed is not fetched again. The dialog then shows
                    // with empty metadata at once.
                    if (isNewMetadataUrl(item.uri)) {
                        pendingItem = item;
                        final MetadataTask.LoadCallback result = new MetadataTask.LoadCallback() {
                            @Override
                            public void onError(String url, int code) {
                                // Only error codes -3 and -1 record the url as failing. Other
                                // codes leave it free to be fetched again.
                                if (code == -3 || code == -1)
                                    lastMetadataUrl = url;
                            }

                            // A successful call that brings no info also records the url, so the
                            // next request skips the fetch.
                            @Override
                            public void onLoaded(ShoutcastInfo info) {
                                // Remember a url whose metadata could not be read
                                if (info == null)
                                    lastMetadataUrl = item.uri;
                                showTrackInfo(item, info);
                            }
                        };
                        MetadataTask task = new MetadataTask(result);
                        infoTask = task;
                        task.execute(new String[]{item.uri});
				} else {
                        // Reached when the url is the one that failed last time, so the dialog
                        // opens without waiting for the network.
                        showTrackInfo(item, ShoutcastInfo.empty());
                    }
				} else {
                    pendingItem = item;

                    // Tag results fill the dialog fields. A missing or empty title falls back to
                    // the playlist title, stream metadata is cleared and scroll starts at the top.
                    final TrackInfoCallback receiver = new TrackInfoCallback() {
                        @Override
                        public void onTrackInfo(TrackInfo trackInfo) {
                            String title = trackInfo != null ? trackInfo.title : "";
                            String album = trackInfo != null ? trackInfo.album : "";
                            String artist = trackInfo != null ? trackInfo.artist : "";
                            String year = trackInfo != null ? trackInfo.year : "";
                            // The task and pending item are cleared before the dialog switch, so a
                            // recreation in between does not start the lookup again.
                            infoTask = null;
                            pendingItem = null;
                            trackInfoTitle = title != null && title.length() > 0 ? title : item.title;
                            trackInfoAlbum = album;
                            trackInfoArtist = artist;
                            trackInfoYear = year;
                            trackInfoShoutcast = "";
                            trackInfoDescription = item.description;
                            trackInfoScrollY = 0;
                            // The swap from progress to info dialog goes through the handler, so
                            // it runs on the handler's thread.
                            if (handler != null) {
								handler.post(new Runnable() {
									@Override
									public void run() {
										removeDialog(PROGRESS_DIALOG_ID);
                                        showingTrackInfo = true;
                                        showDialog(TRACK_INFO_DIALOG_ID);
									}
								});
							}
                        }
                    };

                    if (item.isAsset()) {
                        AssetInfoTask task = new AssetInfoTask(receiver);
                        infoTask = task;
                        try {
                            // Asset tracks are opened from the playlist folder. Example: folder
                            // "Audio554061/playlist_10" and uri "a.mp3" give
                            // "Audio554061/playlist_10/a.mp3". A null or empty folder uses the uri
                            // alone, and with no playlist the fixed folder is used.
                            String url = item.uri;
                            String folder = playlist != null ? playlist.folder : "Audio554061/playlist_10";
                            String filePath = (folder != null) && !"".equals(folder) ? folder + "/" + url : url;
                            AssetFileDescriptor afd = getAssets().openFd(filePath);
                            task.execute(new AssetFileDescriptor[]{afd});
                        } catch (IOException e) {
                            // An asset that cannot be opened ends the lookup with no info dialog.
                            // The progress dialog is removed through the handler.
                            e.printStackTrace();
                            infoTask = null;
                            pendingItem = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        removeDialog(PROGRESS_DIALOG_ID);
                                    }
                                });
                            }
                        }
                    } else {
                        // Non-asset tracks pass their uri to the file tag reader, which reports
                        // through the same callback.
                        FileInfoTask task = new FileInfoTask(receiver);
                        infoTask = task;
                        task.execute(new String[]{item.uri});
                    }
                }
                break;
        }
    }

    /**
     * @param url	the url to check
     * @return	true if non-null and different from the last url whose metadata could not be read
     */
    private boolean isNewMetadataUrl(String url) {
        if (url == null) return false;
        return !url.equals(lastMetadataUrl);
    }

    /**
     * Ends a stream metadata lookup. Task state is cleared at once, while the dialog swap and
     * field fill are posted through the handler. An info that is the very object returned by
     * ShoutcastInfo.empty() counts as no info.
     */
    void showTrackInfo(final AudioItem item, final ShoutcastInfo info) {
        infoTask = null;
        pendingItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(PROGRESS_DIALOG_ID);
                    if (info != null && info != ShoutcastInfo.empty()) {
                        String newline = System.getProperty("line.separator");
                        // A known song title is added below the track title after a blank line.
                        // Example: "Radio", line break, line break, "Song".
                        if (info.getSongTitle().length() > 0)
                            trackInfoTitle = item.title + newline + newline + info.getSongTitle();
                        else
                            trackInfoTitle = item.title;
                        // Builds a multi-line summary from string resources. Status is online when
                        // info.status is non-zero, followed by current and unique listeners, peak,
                        // maximum and bitrate.
                        trackInfoShoutcast = getString(info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + newline
                                + getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + newline
                                + getString(R.string.metadata_peak_listeners, info.peakListeners) + newline
                                + getString(R.string.metadata_max_listeners, info.maxListeners) + newline
                                + getString(R.string.metadata_bitrate, info.bitrate);
                    } else {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }
                    // Stream metadata has no artist, album or year, so those sections are hidden
                    // by onPrepareDialog.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(TRACK_INFO_DIALOG_ID);

                    isNewMetadataUrl(item.uri);
                }
            });
        }
    }

    /**
     * Continues a ringtone-type request after the system write-settings screen. If writing is now
     * allowed, the storage permission step runs; otherwise the pending request is dropped.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_CAN_WRITE_SETTINGS) {
            // The result code is not used; canWriteSettings is checked directly, because the
            // settings screen reports no permission result.
            if (canWriteSettings()) {
                // Now check that we can write to external storage.
                if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
                    ensureStoragePermission(pendingRequestCode, pendingTrackIndex);
                }
            } else {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        }
        // The base class still sees every result, including this request code.
        super.onActivityResult(requestCode, resultCode, data);
    }

    private boolean isPhone() {
        TelephonyManager manager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // A device with no telephony manager is treated as a phone. Only PHONE_TYPE_NONE counts as
        // non-phone.
        return (manager == null || manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    /** Set the specified playlist item as a ringtone, notification or alarm sound */
	private void setAsRingtone(int itemIndex, int ringtoneType) {
        // Every early exit explains itself with a toast naming the ringtone type, so
        // getRingtoneTypeName must get one of the three RingtoneManager types.
        if (!isStorageMounted()) {
            String typeName = getRingtoneTypeName(ringtoneType);
            String message = getString(R.string.unable_to_set_no_external_storage, typeName);
            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
            return;
        }
        if (playlist != null) {
            // An invalid index gives a null item and the could-not-get-item toast, not an
            // exception.
            AudioItem item = playlist.isValidIndex(itemIndex) ? playlist.getItem(itemIndex) : null;
            if (item != null) {
                if (item.type.isLiveStream()) {
                    String typeName = getRingtoneTypeName(ringtoneType);
                    String message = getString(R.string.unable_to_set_live_stream, typeName);
                    Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                } else {
                    // Only the ringtone type needs a phone; notification and alarm sounds are
                    // allowed on devices without telephony.
                    if (!isPhone() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }

                    // The work runs in SetRingtoneService with the item, its folder and the type,
                    // and the service answers through local broadcasts.
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.mivorio.dev661033.app997082.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("com.mivorio.dev661033.app997082.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("com.mivorio.dev661033.app997082.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                    startService(intent);
                }
            } else
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
        } else
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();

    }

    /**
     * Turns a RingtoneManager type into its display name. Any other value throws
     * IllegalArgumentException.
     */
    private String getRingtoneTypeName(int ringtoneType) {
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                return getString(R.string.ringtone);
            case RingtoneManager.TYPE_NOTIFICATION:
                return getString(R.string.notification_sound);
            case RingtoneManager.TYPE_ALARM:
                return getString(R.string.alarm_sound);
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
    }

    /**
     * Builds the row menu with the group id naming the action and the item id holding the row
     * position. Track info is group 6, ringtone 1, notification 2, alarm 3 and share 4.
     * onContextItemSelected reads both back.
     */
    @Override
	public final void onCreateItemContextMenu(ContextMenu menu, int position) {

		// A missing playlist or a position outside it adds nothing, not even a header.
		if (playlist == null || !playlist.isValidIndex(position))
			return;

        AudioItem item = playlist.getItem(position);
        if (item != null) {
            menu.setHeaderTitle(item.title);
            menu.add(6, position, Menu.NONE, R.string.audio_context_menu_track_info);
		} else
			menu.setHeaderTitle(R.string.audio_context_menu_title);

        // The ringtone entry needs the feature switch and telephony. The other sound entries need
        // only their switch.
        if (ringtoneEnabled && isPhone())
            menu.add(1, position, Menu.NONE, R.string.audio_context_menu_ringtone);
        if (notificationEnabled)
            menu.add(2, position, Menu.NONE, R.string.audio_context_menu_notification_sound);
        if (alarmEnabled)
            menu.add(3, position, Menu.NONE, R.string.audio_context_menu_alarm_sound);
        if (shareEnabled)
            menu.add(4, position, Menu.NONE, R.string.audio_context_menu_share);
	}

	/**
	 * Dispatches a row menu choice by group id, with the item id as the playlist index. Handled
	 * groups return true even when their guard skips the action. Unknown groups and an id of -1 go
	 * to the base class.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		int index = item.getItemId();
		// Item id -1 is not a valid row position, so the choice is left to the base class.
		if (index == -1) {
			return super.onContextItemSelected(item);
		}

		Intent intent = null;
		int groupId = item.getGroupId();
		switch (groupId) {
			case 6:
                if (playlist != null) {
                    AudioItem selectedItem = playlist.getItem(index);
                    if (selectedItem != null) {
                        // Setting pendingItem before showDialog is what makes onPrepareDialog
                        // start the lookup for this row.
                        pendingItem = selectedItem;
                        showDialog(PROGRESS_DIALOG_ID);
                    }
                }
                break;

			// The ringtone path checks write-settings permission before storage. The ensure
			// methods store the request code and index so the flow can resume after each system
			// prompt.
			case 1:
                if (ringtoneEnabled) {
                    // Process request if possible (may do nothing if user is prompted to fix settings)
                    if (canWriteSettings())
                        ensureStoragePermission(1, index);
                    else
                        ensureWriteSettingsPermission(1, index);
                }
                break;

			case 2:
                if (notificationEnabled) {
                    // Process request if possible (may do nothing if user is prompted to fix settings)
                    if (canWriteSettings())
                        ensureStoragePermission(2, index);
                    else
                        ensureWriteSettingsPermission(2, index);
                }
                break;

			case 3:
                if (alarmEnabled) {
                    // Process request if possible (may do nothing if user is prompted to fix settings)
                    if (canWriteSettings())
                        ensureStoragePermission(3, index);
                    else
                        ensureWriteSettingsPermission(3, index);
                }
                break;

			case 4:
                if (shareEnabled) {
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null) {
                            // An empty text means the item has neither a title nor a uri, so the
                            // app name is shared instead.
                            String text = buildListeningText(audioItem);

                            // Put a specific app name if no text was available
                            if (text.length() == 0)
                                text = getString(R.string.listening_to, AppInfo.getAppName(this, appIconIndex));

                            // Share the song
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, text);
                        } else
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                    } else
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();

                    if (intent != null)
                        startActivity(intent);
                }
                break;

			case 11:
                if (playlist != null) {
                    AudioItem selectedItem = playlist.getItem(index);
                    // Download-then-play applies only to remote tracks that are not live streams.
                    if (selectedItem != null && selectedItem.isRemote() && !selectedItem.type.isLiveStream()) {
                        // Get a unique id for this call
                        int serviceId = IdGenerator.next();

                        // Build an intent to play this file
                        Playlist currentPlaylist = playlist;
                        String title = selectedItem.title;
                        // The play intent names the track index, player type 0, playlist id and
                        // manager prefix, so the service can find this playlist after the download
                        // finishes.
                        Intent playIntent = new Intent("com.mivorio.dev661033.app997082.audio.action.PLAY", null, this, AudioService.class);
                        playIntent.putExtra("com.mivorio.dev661033.app997082.extra.TRACK_INDEX", index);
                        playIntent.putExtra("com.mivorio.dev661033.app997082.extra.PLAYER_TYPE", 0);
                        if (currentPlaylist != null)
                            playIntent.putExtra("com.mivorio.dev661033.app997082.extra.PLAYLIST_ID", currentPlaylist.id);
                        playIntent.putExtra("com.mivorio.dev661033.app997082.extra.PLAYLIST_MANAGER_PREFIX", Audio554061_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty())
                            playIntent.putExtra("com.mivorio.dev661033.app997082.extra.TITLE", title);

                        // Add an intent to load the playlist when download finishes
                        Intent loadIntent = Audio554061_PlaylistManager.createLoadIntent(this, "Audio554061_playlist.json");
                        // Each PendingIntent gets its own IdGenerator request code. PendingIntents
                        // whose intents differ only in extras are otherwise matched as the same
                        // one and would share extras.
                        playIntent.putExtra("com.mivorio.dev661033.app997082.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));

                        // Create an intent to start playback when the download is completed
                        PendingIntent pendingIntent = PendingIntent.getService(this, serviceId, playIntent, 0);
                        // When no PendingIntent is returned, a toast reports it and no download
                        // starts.
                        if (pendingIntent != null) {
                            // A bound cache service is called directly. Otherwise a DOWNLOAD
                            // intent with autoplay and the play PendingIntent starts it.
                            if (cacheService != null) {
                                cacheService.startDownload(selectedItem.uri, false, true, pendingIntent);
                            } else {
                                intent = new Intent("com.mivorio.dev661033.app997082.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev661033.app997082.extra.FROM_URI", selectedItem.uri);
                                intent.putExtra("com.mivorio.dev661033.app997082.extra.AUTOPLAY", true);
                                intent.putExtra("com.mivorio.dev661033.app997082.extra.AUTOPLAY_INTENT", pendingIntent);
                                startService(intent);
                            }

                            getEventPrefix();
                            getString(R.string.Audio554061_activity_title);

                        } else
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                    }
                }
                break;

			case 12:
                if (playlist != null) {
                    AudioItem selectedItem = playlist.getItem(index);
                    // Download-only uses the same remote, non-live rule as group 11, with autoplay
                    // off.
                    if (selectedItem != null && selectedItem.isRemote() && !selectedItem.type.isLiveStream()) {
                        if (cacheService != null)
                            cacheService.download(selectedItem.uri);
                        else {
                            intent = new Intent("com.mivorio.dev661033.app997082.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev661033.app997082.extra.FROM_URI", selectedItem.uri);
                            intent.putExtra("com.mivorio.dev661033.app997082.extra.AUTOPLAY", false);
                            startService(intent);
                        }
                    }
                }
                break;

			case 13:
                // Cancelling needs the bound cache service; no intent fallback is sent.
                if (playlist != null && cacheService != null) {
                    AudioItem selectedItem = playlist.getItem(index);
                    if (selectedItem != null)
                        cacheService.cancelDownload(selectedItem.uri);
                }
                break;

			// Groups 14 and 15 both play the selected row.
			case 14:
			case 15:
                playTrackAt(index);
                getEventPrefix();
                getString(R.string.Audio554061_activity_title);
                break;

			case 16:
                if (audioService != null && playlist != null) {
                    // Pause acts only when the service plays this playlist and the row is its
                    // current track, so pausing a row that is not playing does nothing.
                    boolean hasTrack = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index);
                    if (hasTrack) {
                        audioService.resumePosition = 0;
                        audioService.setAutoResume(false);
                        Intent service = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(service);
                    }
                }
                break;

			case 17:
                if (audioService != null && playlist != null) {
                    boolean hasTrack = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index);
                    if (hasTrack) {
                        audioService.resumePosition = 0;
                        audioService.setAutoResume(false);
                        Intent service = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(service);
                    }
                }
                break;

			case 18:
                if (audioService != null && playlist != null) {
                    boolean changed = false;
                    // Resetting progress seeks the playing track back to 0 when this row is
                    // current. Otherwise only the cached progress is cleared.
                    boolean hasTrack = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index);
                    if (hasTrack) {
                        // Reset the track index to force a complete reload and progress reset
                        audioService.resumePosition = 0;
                        audioService.setAutoResume(false);
                        audioService.seekTo(0);
                        if (cacheService != null)
                            cacheService.setItemProgress(playlist.getUri(index), 0);
                        changed = true;
                    } else if (cacheService != null) {
                        cacheService.setItemProgress(playlist.getUri(index), 0);
                        changed = true;
                    }
                    if (changed) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.notifyDataSetChanged();
                    }
                }
                break;

			// A bound cache service deletes the cached file itself; otherwise a DELETE intent
			// starts the cache service to do it.
			case 19:
                if (playlist != null) {
                    AudioItem selectedItem = playlist.getItem(index);
                    if (selectedItem != null) {
                        if (cacheService != null) {
                            cacheService.deleteCacheFile(selectedItem.uri);
                        } else {
                            intent = new Intent("com.mivorio.dev661033.app997082.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev661033.app997082.extra.FROM_URI", selectedItem.uri);
                            startService(intent);
                        }
                    }
                }
                break;

			default:
                return super.onContextItemSelected(item);
		}

		// All handled groups reach here, including those whose checks skipped the action.
		return true;
	}

    /**
     * Stores the request and asks the user to grant write-settings access. OK opens the system
     * screen with request code 50, which onActivityResult picks up. Cancel, any other button or
     * dismissal clears the pending request.
     */
    private void ensureWriteSettingsPermission(int requestCode, int index) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = index;
        DialogInterface.OnClickListener listener =
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int button) {
                        switch (button) {
                            case DialogInterface.BUTTON_NEGATIVE:
                                // Allow the pending request to be garbage collected
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                // The package uri makes the system screen open on this app's
                                // entry.
                                intent.setData(Uri.parse("package:com.mivorio.dev661033.app997082"));
                                startActivityForResult(intent, REQUEST_CAN_WRITE_SETTINGS);
                                break;
                            default:
                                // Allow the pending request to be garbage collected
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                };
        showPermissionDialog(getString(R.string.write_settings_permission_request), listener,
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Allow the pending request to be garbage collected
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
        });
    }

    /**
     * Before API 23 there is no separate write-settings grant, so writing is assumed allowed.
     */
    private boolean canWriteSettings() {
        boolean canWrite = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canWrite = Settings.System.canWrite(this);
        }
        return canWrite;
    }

    /**
     * Stores the request, then acts at once if storage writing is granted. Otherwise it shows a
     * rationale or asks directly, and onRequestPermissionsResult finishes with the same request
     * code. Codes 1, 2 and 3 map to ringtone, notification and alarm; other codes set nothing.
     */
    private void ensureStoragePermission(final int requestCode, int index) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = index;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            // The rationale dialog appears only when the platform says so. OK asks again, other
            // buttons and cancel clear the pending request.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                DialogInterface.OnClickListener listener =
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int button) {
                                switch (button) {
                                    case DialogInterface.BUTTON_NEGATIVE:
                                        // Allow the pending request to be garbage collected
                                        pendingRequestCode = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // pendingRequestCode is read when OK is tapped, which is
                                        // still the code stored on entry unless another request
                                        // replaced it.
                                        ActivityCompat.requestPermissions(Audio554061.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingRequestCode);
                                        break;
                                    default:
                                        // Allow the pending request to be garbage collected
                                        pendingRequestCode = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                }
                            }
                        };
                showPermissionDialog(getString(R.string.file_save_permission_request), listener,
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                // Allow the pending request to be garbage collected
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                            }
                });
            } else {
                // No need for rationale - just ask for it
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
            }
        } else {
            switch (requestCode) {
                case 1:
                    setAsRingtone(index, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setAsRingtone(index, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setAsRingtone(index, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            // The pending request is cleared after acting at once, because no permission result
            // will come back for it.
            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * One listener serves both buttons and tells them apart by the button constant. The cancel
     * listener handles back and outside taps.
     */
    private void showPermissionDialog(String explanation, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this)
                .setMessage(explanation)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * Finishes a storage permission request. When the first result is granted, codes 1 to 3 set
     * the pending index as the matching sound type. The pending request is cleared for every code,
     * including those passed to the base class.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                // An empty result array means the request was interrupted, and it is treated like
                // a denial.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Only the MEDIA_MOUNTED state counts; read-only or removed storage stops setAsRingtone.
     */
    private static boolean isStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Builds the share text from title, album, artist and year, plus the url when the item shows
     * it. With title "Song", album "Album" and artist "Band" the text is "Song (Album, Band)".
     * Without a title only the url is used, and a non-empty result is wrapped in the listening_to
     * string.
     */
    private String buildListeningText(AudioItem audioItem) {

        // Put together the selected song and url, if any
        String text = "";
        if (audioItem != null) {
            String songTitle = audioItem.title;
            if (songTitle != null && songTitle.length() > 0) {
                String album = audioItem.album;
                String artist = audioItem.artist;
                String year = audioItem.year;
                boolean addAlbum = album != null && album.length() > 0;
                boolean addArtist = artist != null && artist.length() > 0;
                boolean addYear = year != null && year.length() > 0;
                // Extras go in parentheses in the order album, artist, year, with commas between
                // them. Example: year "1999" only gives "Song (1999)".
                if (addAlbum || addArtist || addYear) {
                    songTitle += " (";
                    if (addAlbum) {
                        songTitle += album;
                        if (addArtist)
                            songTitle += ", " + artist;
                        if (addYear)
                            songTitle += ", " + year;
                    } else if (addArtist) {
                        songTitle += artist;
                        if (addYear)
                            songTitle += ", " + year;
                    } else if (addYear)
                        songTitle += year;
                    songTitle += ")";
                }
                // Remote items add their uri after a space so the link is shared too; local files
                // share the text only.
                if (audioItem.isRemote()) {
                    if (songTitle.length() > 0)
                        songTitle += " ";
                    songTitle += audioItem.uri;
                }
                text = songTitle;
            } else {
                // Without a title the uri alone is used, and an empty uri leaves the text empty.
                String url = audioItem.uri;
                if (url != null && url.length() > 0)
                    text = audioItem.uri;
            }
        }
        // Callers treat an empty result as no text, because only a non-empty text is wrapped in
        // the listening_to string.
        return (text.length() == 0) ? "" : getString(R.string.listening_to, text);
    }

    /** Button and UI handlers */

    private void updateUi() {

        // The seek bar is looked up again on each call because onStop drops the cached one.
        // Without it the method does nothing.
        seekBar = (SeekBar)findViewById(R.id.seekbar);
        if (seekBar == null)
            return;

        // When the service is missing or plays another list, the controls go to the idle state:
        // seek bar disabled at 0, play button, "0:00" times, no_track title, no blink. The list is
        // redrawn too.
        if (audioService == null || !isPlayingThisPlaylist()) {
            seekBar.setEnabled(false);
            seekBar.setProgress(0);
            updatePlayPauseButtons(false);
            setCurrentTime("0:00");
			setTotalTime("0:00");
			setTrackTitle(getString(R.string.no_track));
            stopTitleBlink();

            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null)
                adapter.notifyDataSetChanged();
            return;
        }

        seekBar.setEnabled(true);
        // With no current track the seek bar stays enabled at 0, and the listener and buttons
        // below are still set up.
        if (audioService.hasCurrentTrack()) {
            seekBar.setMax(audioService.getDuration());

            // Set the title if currently empty or the no-track string
            if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track)))
                setTrackTitle(audioService.getNowPlayingText());

            // -1 from the service means the position is unknown, so the bar and time show 0.
            int progress = audioService.getPosition();
            if (progress != -1) {
                seekBar.setProgress(progress);
                setCurrentTime(TimeFormatter.format(progress));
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
            // The progress poll starts only while playing and stops itself when playback stops.
            if (audioService.isPlaying())
                seekBar.postDelayed(progressUpdater, 1000);
        } else
            seekBar.setProgress(0);
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Only user drags seek, and only when this playlist is playing. The time label
                // follows the drag either way.
                if (fromUser && audioService != null) {
                    if (isPlayingThisPlaylist())
                        audioService.seekTo(progress);
                    setCurrentTime(TimeFormatter.format(progress));
                }
            }

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
            }

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });

        updatePlayPauseButtons(audioService.isPlaying());
    }

    /**
     * Asks the manager to load the saved playlist file if it is no older than the given age in
     * milliseconds. The answer comes back as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
     */
    private void loadPlaylist(long expiryTimeMilliseconds) {
        Intent intent = new Intent("com.mivorio.dev661033.app997082.Audio554061.PlaylistManager.action.LOAD", null, this, Audio554061_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev661033.app997082.PlaylistManager.extra.FILENAME", "Audio554061_playlist.json");
        intent.putExtra("com.mivorio.dev661033.app997082.PlaylistManager.extra.MAX_AGE_MILLISECS", expiryTimeMilliseconds);
        startService(intent);
    }

    /**
     * The manager's current playlist is set before the intent goes out, because the SAVE intent
     * carries only the file name.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.mivorio.dev661033.app997082.Audio554061.PlaylistManager.action.SAVE", null, this, Audio554061_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev661033.app997082.PlaylistManager.extra.FILENAME", "Audio554061_playlist.json");
        Audio554061_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

	private void updatePlayPauseButtons(boolean playing) {

		// A playing flag from another playlist's service counts as not playing, so exactly one of
		// play and pause is visible, matching this list.
		playing = playing && isPlayingThisPlaylist();

        if (playButton == null)
            playButton = (ImageButton)findViewById(R.id.play);
        if (playButton != null) {
            if (playing)
                playButton.setVisibility(View.GONE);
            else
                playButton.setVisibility(View.VISIBLE);
        }
        if (pauseButton == null)
            pauseButton = (ImageButton)findViewById(R.id.pause);
        if (pauseButton != null) {
            if (playing)
                pauseButton.setVisibility(View.VISIBLE);
            else
                pauseButton.setVisibility(View.GONE);
        }
    }

	/**
	 * SEQUENTIAL and any unlisted mode show the shuffle drawable in the inactive color. SHUFFLE
	 * keeps the current drawable and switches to the active color.
	 */
	private void updateShuffleIcon(Playlist.ShuffleMode playlistMode) {
		ImageButton image = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (image != null) {
			switch (playlistMode) {
				case SEQUENTIAL:
					image.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					image.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					break;
				case SHUFFLE:
					image.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
					break;
                default:
                    image.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    image.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * OFF and ALL_TRACKS share the repeat drawable and differ by color, while ONE_TRACK has its
     * own drawable. The last color filter set is the one that shows.
     */
    private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
        ImageView image = (ImageView) findViewById(R.id.indicator_repeat);
        if (image != null) {
            switch (repeatMode) {
                case OFF:
                    image.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    image.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    image.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    image.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    image.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    image.setColorFilter(ThemeUtils.getAttrColor(Audio554061.this, R.attr.colorPrimary));
                    image.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    image.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    image.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Null or empty messages show nothing. The single toast is created on first use and reused
     * after that.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (statusToast == null)
                statusToast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            if (statusToast != null) {
                statusToast.setText(message);
                statusToast.show();
            }
        }
    }

    /**
     * The stored preference wins. The playlist, the service and then OFF are fallbacks used only
     * when getPrefs returns null.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = loadRepeatMode();
        if (repeatMode == null) {
            if (playlist != null)
                repeatMode = playlist.repeatMode;
            else if (audioService != null)
                repeatMode = audioService.getRepeatMode();
            else
                repeatMode = Playlist.RepeatMode.OFF;
        }
        return repeatMode;
    }

    /**
     * Same order as getRepeatMode, with SEQUENTIAL as the last fallback.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = loadShuffleMode();
        if (shuffleMode == null) {
            if (playlist != null)
                shuffleMode = playlist.shuffleMode;
            else if (audioService != null)
                shuffleMode = audioService.getShuffleMode();
            else
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        }
        return shuffleMode;
    }

    /**
     * Applies a shuffle mode to the local and service playlists, updates the icon, stores the mode
     * and shows the message if there is one. The local list is shuffled when shuffle is turned on,
     * and turning it off only changes the mode field.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String statusMessage) {
        // If the local playlist is shuffled, go ahead and shuffle it now
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
                playlist.shuffle();
        }
        // The service list is shuffled only when its order differs from the local list, or there
        // is no local list. When the service holds the very object adopted in onServiceConnected,
        // it was just shuffled above and is not shuffled twice.
        Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                if (playlist == null || !servicePlaylist.hasSameOrder(playlist))
                    servicePlaylist.shuffle();
            }
        }
        updateShuffleIcon(shuffleMode);
        // commit writes at once and on this thread, so the mode is stored before any later read of
        // the preference.
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }
        // Show the current status
        if (statusMessage != null && statusMessage.length() > 0)
            showToast(statusMessage);
    }

    /**
     * The scroll position comes from the activity's own preferences, default 0, the file
     * saveListState writes on pause.
     */
    private void restoreListScroll() {
        SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
        if (preferences != null) {
			int listIndex = preferences.getInt("listIndex", 0);
			if (layoutManager != null)
				layoutManager.scrollToPosition(listIndex);
        }
    }

    private void saveListState() {
        if (layoutManager != null) {
            // The first fully visible row is stored. NO_POSITION, such as an empty list, is stored
            // as 0.
            int itemPosition = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (itemPosition == RecyclerView.NO_POSITION)
                itemPosition = 0;
            SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", itemPosition);
                    if (playlist != null) {
                        // Player state and current index are stored only when a playlist exists.
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * Sets repeat on the service and local playlist, updates the icon, stores the mode and shows
     * the message if there is one. Unlike shuffle, the service gets the mode through its own
     * setter.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String statusMessage) {
        if (audioService != null)
            audioService.setRepeatMode(repeatMode);

        if (playlist != null)
            playlist.repeatMode = repeatMode;

        updateRepeatIcon(repeatMode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        // Show the current status
        if (statusMessage != null && statusMessage.length() > 0)
            showToast(statusMessage);
    }

    /**
     * Both time setters find their view lazily and keep it. A missing view makes the call do
     * nothing.
     */
    private void setTotalTime(String time) {
        if (totalTimeView == null)
            totalTimeView = (TextView) findViewById(R.id.time_total);
		if (totalTimeView != null)
			totalTimeView.setText(time);
	}

    private void setCurrentTime(String time) {
        if (currentTimeView == null)
            currentTimeView = (TextView) findViewById(R.id.time_current);
		if (currentTimeView != null)
			currentTimeView.setText(time);
	}

    /**
     * BlinkTimer sets the interval. The tick does nothing until currentTimeView is cached.
     */
    private void startTitleBlink() {
        if (titleBlinker != null)
            titleBlinker.start();
    }

    /**
     * The timer is stopped only when the time view is cached, and the view is then forced visible
     * so a blink never leaves it hidden.
     */
    private void stopTitleBlink() {
        if (titleBlinker != null) {
            if (currentTimeView != null) {
                titleBlinker.stop();
                currentTimeView.setVisibility(View.VISIBLE);
            }
        }
    }

    /** Implementation of the track selection callback */
    @Override
    public final void onItemClick(int position) {
        // Negative positions, such as RecyclerView.NO_POSITION, are ignored.
        if (position < 0)
            return;
        playTrackAt(position);
        getEventPrefix();
        getString(R.string.Audio554061_activity_title);
    }

    /** Initiate playback of the specified track in the current playlist */
    private void playTrackAt(int index) {

        // Set current index
        if (playlist != null)
            playlist.setCurrentIndex(index);

        // The item comes from the adapter. With no adapter or no service only the local current
        // index moves, and nothing plays.
        AudioItem item = null;
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        if (adapter != null)
            item = adapter.getItem(index);

        // The service gets this playlist and a play intent for the index, with no resume position
        // or auto-resume, so the track starts from the beginning.
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.resumePosition = 0;
            audioService.setAutoResume(false);
            Intent service = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            service.putExtra("com.mivorio.dev661033.app997082.extra.TRACK_INDEX", index);
            startService(service);
            // The title view is dropped so it is looked up again when the title is next set.
            trackTitleView = null;

            // If the service is not yet bound, the play intent also binds it, and
            // onServiceConnected then runs updateUi. Otherwise updateUi runs at once.
            if (!serviceBound) {
                bindingRequested = true;
                bindService(service, playerConnection, Context.BIND_AUTO_CREATE);
            } else
                updateUi();
        }
    }

	/**
	 * Without a menu item the request is remembered in progressWhenReady, and onCreateOptionsMenu
	 * starts the animation once the refresh item exists.
	 */
	private void startRefreshAnimation() {
		if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            progressWhenReady = false;
		} else
			progressWhenReady = true;
	}

	/**
	 * Also clears any remembered request, so a menu created later does not start an animation that
	 * has already ended.
	 */
	private void stopRefreshAnimation() {
		if (refreshMenuItem != null)
            MenuItemCompat.collapseActionView(refreshMenuItem);
		progressWhenReady = false;
	}

	/**
	 * Inflates the options menu, then keeps or removes the share and refresh items by their flags.
	 * The refresh item is kept in refreshMenuItem so the animation methods can expand and collapse
	 * it.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {

		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shareMenuVisible) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                item.setIcon(R.drawable.ic_share_black_24dp);
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // Keep the refresh item and start the animation if it was requested before the menu existed
        if (refreshNeeded) {
            // An animation requested before the menu existed starts now that the refresh item is
            // available.
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressWhenReady)
                startRefreshAnimation();
		} else {
			refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
		}
		return super.createOptionsMenu(inflater, menu);
	}

    @Override
	public boolean onPrepareOptionsMenu(Menu menu) {

		// Check if a shuffle submenu item should be checked
		MenuItem item = menu.findItem(R.id.shuffle_mode);
		if (item != null) {
			SubMenu submenu = item.getSubMenu();
			if (submenu != null) {
				// Only one submenu item is checked each time, chosen from the current mode. The
				// radio grouping is left to the menu resource.
				int index = getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
				item = submenu.findItem(index);
				if (item != null) {
					item.setChecked(true);
				}
			}
		}

		// Set the repeat submenu value if available
		item = menu.findItem(R.id.repeat_mode);
		if (item != null) {
			SubMenu submenu = item.getSubMenu();
			if (submenu != null) {
				Playlist.RepeatMode repeatMode = getRepeatMode();
				int index = R.id.repeat_mode_off;
				switch (repeatMode) {
					case ALL_TRACKS:
						index = R.id.repeat_mode_all;
						break;
					case ONE_TRACK:
						index = R.id.repeat_mode_single;
						break;
					default:
						break;
				}
				item = submenu.findItem(index);
				if (item != null) {
					item.setChecked(true);
				}
			}
		}

		return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Handles share, go to current track, repeat and shuffle choices, refresh and stop. Unhandled
     * items go to the base class.
     */
    @Override
	public boolean onOptionsItemSelected(MenuItem item) {

		boolean handled = false;
		switch (item.getItemId()) {
			case R.id.share:
                String text = "";
                // Share prefers the service's now-playing text, adding the uri for remote tracks.
                // Otherwise it uses the local current item, then the app name.
                if (audioService != null && audioService.hasCurrentTrack()) {
                    String songTitle = audioService.getNowPlayingText();
                    if (songTitle != null && songTitle.length() > 0 && !songTitle.equals(getString(R.string.no_track)))
                        text = getString(R.string.listening_to, songTitle);
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null) {
                        if (currentItem.isRemote()) {
                            if (text.length() > 0)
                                text += " ";
                            text += currentItem.uri;
                        }
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    text = buildListeningText(playlist.getCurrentItem());
                }
                // An empty text, such as the no_track title with a local file, falls back to the
                // app name.
                if (text.length() == 0)
                    text = getString(R.string.listening_to, AppInfo.getAppName(this, appIconIndex));

                // Share the song
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, text);
                startActivity(intent);
                handled = true;
                break;

			case R.id.goto_current_track:

                // Scrolls to the current index, or shows the no_current_track toast when there is
                // none.
                if (playlist != null && playlist.getCurrentIndex() != -1) {
                    layoutManager.scrollToPosition(playlist.getCurrentIndex());
                } else {
                    Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                }
			    handled = true;
			    break;
			// Repeat choices count as handled only when a playlist exists.
			case R.id.repeat_mode_off:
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

            // handled stays false for the shuffle items, so super.onOptionsItemSelected is also
            // called for them after the mode changes.
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.refresh:
			{

                // Save the list position
                saveListState();

                // The list position is saved first, so refreshPlaylistView can scroll back to it
                // when the expanded playlist arrives.
                expandPlaylist();

                getEventPrefix();

                getString(R.string.Audio554061_activity_title);
                handled = true;
            }
                break;
            // Stop is sent only when a service is bound, but the item counts as handled either
            // way.
            case R.id.stop:
                if (audioService != null) {
                    Intent service = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(service);
                }
                handled = true;
                break;
            default:
                break;
        }
        return handled || super.onOptionsItemSelected(item);
    }

    @Override
    protected void onUserLeaveHint () {
    }
}
