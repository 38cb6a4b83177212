/*
 * Shows a list of audio tracks and plays, pauses, skips and seeks them through a bound
 * AudioService, with per-track actions for track info, sharing, downloads and setting a track as
 * ringtone, notification or alarm sound. onStart binds the service and registers three local
 * broadcast receivers, and onStop unbinds and unregisters each of them, so service and
 * playlist-manager updates reach the screen only between those calls. A fixed playlist is built
 * from string-array resources in onCreate; an expandable one is requested from
 * Audio554120_PlaylistManager through intents, and its LOADED, NOT_LOADED and EXPANDED broadcasts
 * swap the playlist in and hand it to the service through syncServicePlaylist. Shuffle and repeat
 * modes live in shared preferences and are copied into both the activity's and the service's
 * playlist. Dialog and track-info state is written in onSaveInstanceState and read back in
 * onCreate under matching keys.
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
import android.text.format.DateUtils;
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
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

public class Audio554120 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ContextMenuListener, PlaylistAdapter.ItemClickListener {
	/**
	 * Background pass that reconciles cache records with the playlist; onStop cancels it and drops
	 * the reference.
	 */
	private Audio554120.CacheSyncTask cacheTask;
    /**
     * Content view of the track-info dialog, inflated in onCreateDialog, filled in
     * onPrepareDialog, and read by onSaveInstanceState for its scroll offset.
     */
    private View trackInfoView;
	/**
	 * Vertical scroll of the info dialog's scroll view; saved across recreation and applied again
	 * in onPrepareDialog once the text is laid out.
	 */
	int trackInfoScrollY;
	/**
	 * Section texts for the track-info dialog; onPrepareDialog hides a section's heading, rule and
	 * text view when its value is null or empty.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Track whose info is being fetched; a non-null value restored from the bundle makes onCreate
	 * treat a dialog as open, and it is cleared when the info arrives, loading fails or is
	 * cancelled, or the activity is destroyed.
	 */
	AudioItem pendingItem;
	/**
	 * Task fetching info for pendingItem; cancelled when the progress dialog is cancelled or in
	 * onDestroy.
	 */
	TrackInfoTask pendingTask;
	/**
	 * URL whose metadata request last ended with error code -1 or -3; isNewStatus returns false
	 * for it, so the info dialog for that stream opens with empty metadata instead of asking
	 * again.
	 */
	volatile String lastBadHtml;

    /**
     * True when the playlist is produced by Audio554120_PlaylistManager instead of directly from
     * resources; it decides whether onRestart reloads and onStop saves through the manager.
     */
    private boolean playlistExpandable;
	/**
	 * When true, the next call of updateList or onServiceConnected with a bound service plays
	 * track 0; both reset it afterwards so it fires at most once.
	 */
	private boolean startPlaybackOnLoad;
	/**
	 * Set in onRetainCustomNonConfigurationInstance and cleared again in onPause.
	 */
	private boolean configChanging;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	/**
	 * Refresh item whose action view is expanded while the manager works; null before the menu
	 * exists or when the menu has no refresh item.
	 */
	private MenuItem refreshMenuItem;
	/**
	 * Remembers a refresh animation requested while refreshMenuItem was null, so
	 * onCreateOptionsMenu can start it once the item exists; saved in the instance state.
	 */
	private boolean startProgressWhenReady;
	/**
	 * Whether the options menu keeps the refresh item; set only for expandable playlists and saved
	 * in the instance state.
	 */
	private boolean needRefresh;
	/**
	 * True while the info dialog is open; both ways of closing it clear the flag, and when
	 * restored true onCreate loads the playlist with a max age of 0.
	 */
	boolean showingTrackInfo;
    private Playlist playlist;
	private PlaylistLoadTask trackInfoLoader;
    private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
	private static boolean defaultEnabled = true;
	/**
	 * Static, so every instance of this screen shares the same ad configuration; isAdEnabled
	 * queries it with the key "none".
	 */
	private static MivorioActivity.AdConfig adConfig = new MivorioActivity.AdConfig();
	private int controlsBackground;
	/**
	 * Last text passed to setTrackTitle, kept even when the title view is absent; compared with
	 * the no_track string to decide whether the title may be replaced or blanked.
	 */
	private String statusText;

	/**
	 * Context-menu group (ringtone, notification or alarm) of a permission flow in progress; -1
	 * means none. pendingRingtoneType holds the track position that goes with it, and every
	 * outcome of the flow resets both to -1.
	 */
	private int pendingRequestCode = -1;
	private int pendingRingtoneType = -1;

    /**
     * Read from PodcastPreferences in each onStart.
     */
    private PlayerType streamType = PlayerType.STREAM;
    /**
     * Single Toast reused by showToast: its text is replaced before each show rather than a new
     * toast being made.
     */
    private Toast toast = null;

    /**
     * Tint for play, pause, prev, next, the title and time texts, and the active shuffle or repeat
     * indicator; the constant is only the value used before applyThemeColors runs.
     */
    private int primaryTint = 0xdfffffff;
    /**
     * Tint for inactive shuffle and repeat indicators; applyThemeColors derives it from the
     * toolbar text color and primaryTint.
     */
    private int secondaryTint = 0xdfffffff;

    /**
     * Service instance taken from the binder in onServiceConnected and cleared in onDestroy; null
     * until the first connection.
     */
    private AudioService audioService;
    private AudioCacheService audioCacheService;
    /**
     * serviceBinding is set when bindService is called and serviceBound when the connection
     * arrives; onStart binds only when both are false, and onStop unbinds when either is true and
     * then clears both.
     */
    private boolean serviceBound = false;
	private boolean serviceBinding = false;
	private boolean cacheBound;
	private LocalBroadcastManager broadcastManager;
	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	/**
	 * Feature switches for the per-track context menu; the ringtone, notification and alarm flags
	 * also gate the matching handling in onContextItemSelected, and share gates both menu entry
	 * and action.
	 */
	private boolean ringtoneEnabled = false;
	private boolean notificationEnabled = false;
	private boolean alarmEnabled = false;
	private boolean shareEnabled = true;
	private boolean shareMenuEnabled = true;
	/**
	 * Toggled on every blinker tick so the elapsed time alternates between visible and invisible.
	 */
	private boolean blinkVisible = false;
	/**
	 * Created with the activity, on its thread; task callbacks post dialog changes through it so
	 * they run on that thread.
	 */
	private final Handler handler = new Handler();

	/**
	 * Display rotation recorded in onCreate; stays -1 when no default display is returned.
	 */
	private int displayRotation = -1;
	/**
	 * Track index from the launching intent's AutoPlayTrack extra, -1 for none; updateList or
	 * onServiceConnected consumes it once and resets it to -1.
	 */
	private int autoPlayTrack = -1;
	/**
	 * Resource id of the app name, looked up once in onCreate and used for the fallback share
	 * text.
	 */
	int appNameId = -1;

	/**
	 * Managed-dialog ids handled by onCreateDialog and onPrepareDialog: the track-info view and
	 * the progress dialog shown while info is fetched.
	 */
	private static final int DIALOG_ID_TRACK_INFO = 2;
	private static final int DIALOG_ID_GET_TRACK_INFO = 3;

	@Override
	protected final boolean isAdEnabled() {
		return adConfig.isEnabled(this, "none");
	}

	@Override
	public final String[] getActivityClasses() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected final String getActivityTitle() {
		return getString(R.string.Audio554120_activity_title);
	}

	@Override
	protected final void setContentLayout() {
		setContentView(R.layout.audio_main);
	}

	@Override
	public void onCreate(Bundle bundle) {
		super.onCreate(bundle);
		broadcastManager = LocalBroadcastManager.getInstance(this);
		setActivityTitle(R.string.Audio554120_activity_title);

		// The stub is optional; layouts without it simply have no music controls, and the later
		// lookups of each button check for null.
		ViewStub musicControlsStub = (ViewStub) findViewById(R.id.music_controls);
		if (musicControlsStub != null) {
			// With View.NO_ID the inflated root keeps the id from its own
			// layout.
			musicControlsStub.setLayoutResource(R.layout.music_controls);

			//noinspection ResourceType
			musicControlsStub.setInflatedId(View.NO_ID);
			View musicControls = musicControlsStub.inflate();
			// If inflation returns nothing the stub is hidden so it takes no space.
			if (musicControls == null)
				musicControlsStub.setVisibility(View.GONE);
		}

		playButton = (ImageButton) findViewById(R.id.play);
		if (playButton != null)
			playButton.setOnClickListener(this);
		pauseButton = (ImageButton) findViewById(R.id.pause);
		if (pauseButton != null)
			pauseButton.setOnClickListener(this);

		ImageButton button = (ImageButton) findViewById(R.id.prev);
		if (button != null)
			button.setOnClickListener(this);

		button = (ImageButton) findViewById(R.id.next);
		if (button != null)
			button.setOnClickListener(this);

		button = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (button != null)
			button.setOnClickListener(this);

		button = (ImageButton) findViewById(R.id.indicator_repeat);
		if (button != null)
			button.setOnClickListener(this);

		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		// setHasFixedSize lets RecyclerView skip measuring itself again when only the items
		// change.
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		// Only looked up once per instance; a later onCreate on the same object would keep the
		// first id.
		if (appNameId == -1)
			appNameId = AppInfo.getAppNameResId(this);

		// Becomes true when a track-info fetch was pending at save time; with showingTrackInfo it
		// makes the playlist load below use a max age of 0.
		boolean showDialog = false;
		if (bundle != null) {
			showingTrackInfo = bundle.getBoolean("ShowingTrackInfo");
			// Every key read here must match the one written in onSaveInstanceState, including the
			// spelling "LastBad7Html".
			lastBadHtml = bundle.getString("LastBad7Html");
			pendingItem = bundle.getParcelable("GettingTrackInfo");
			if (pendingItem != null)
				showDialog = true;
			trackInfoTitle = bundle.getString("TrackInfoTitle");
			trackInfoAlbum = bundle.getString("TrackInfoAlbum");
			trackInfoArtist = bundle.getString("TrackInfoArtist");
			trackInfoYear = bundle.getString("TrackInfoYear");
			trackInfoShoutcast = bundle.getString("TrackInfoShoutcast");
			trackInfoDescription = bundle.getString("TrackInfoDescription");
			trackInfoScrollY = bundle.getInt("TrackInfoScrollY", 0);
			statusText = bundle.getString("StatusText");
			// Restores the title text; setTrackTitle also stores it back into statusText.
			if (statusText != null)
				setTrackTitle(statusText);
			startProgressWhenReady = bundle.getBoolean("StartProgressWhenActionReady");
			needRefresh = bundle.getBoolean("NeedRefreshAction");
			playlistExpandable = bundle.getBoolean("PlaylistIsExpandable");
		}

		final Intent intent = getIntent();
		// Extras are read only on a fresh start (bundle is null), so recreating the activity does
		// not autoplay the same track again.
		if (intent != null && bundle == null) {
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			boolean fromNotification = intent.getBooleanExtra("fromNotification", false);
		}
		startPlaybackOnLoad = false;

		// Manager idle: decide here whether the playlist comes from the manager or straight from
		// resources.
		if (!Audio554120_PlaylistManager.isLoadingOrExpanding(this)) {
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio554120_track_types, R.array.Audio554120_track_files);
			if (playlistExpandable) {
				needRefresh = true;
				// The value goes out as MAX_AGE_MILLISECS; 24 * HOUR_IN_MILLIS is 86,400,000 ms,
				// and a dialog that must reopen forces 0 instead.
				loadPlaylist(showDialog || showingTrackInfo ? 0 : 24 * DateUtils.HOUR_IN_MILLIS);
			}
			else {
				// Fixed playlist: files, titles, descriptions and types come from four parallel
				// string arrays, and the saved shuffle and repeat modes are applied before build.
				Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
				builder.folder = "Audio554120/playlist_46";
				Playlist.PlaylistBuilder tracksBuilder = builder.addTracks(this, R.array.Audio554120_track_files, R.array.Audio554120_track_titles, R.array.Audio554120_track_descriptions, R.array.Audio554120_track_types);
				tracksBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
				tracksBuilder.shuffleMode = getShuffleMode();
				tracksBuilder.repeatMode = getRepeatMode();
				// The class name serves as the playlist id; expandPlaylist uses the same id for
				// the expandable case.
				tracksBuilder.id = getClass().getName();

				playlist = tracksBuilder.build();
                updateList();
			}
		}
		else {
			// Manager busy: a restored bundle already carries the expandable flag, so it is
			// recomputed only on a fresh start.
			if (bundle == null)
				needRefresh = playlistExpandable = Playlist.isExpandable(this, R.array.Audio554120_track_types, R.array.Audio554120_track_files);
			if (Audio554120_PlaylistManager.isLoadingOrExpanding(this))
				startRefreshAnimation();
		}

		// Makes the hardware volume keys adjust the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdHelper.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));

		// Save the current rotation.
		WindowManager wm = (WindowManager) getSystemService(WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();
		if (display != null)
			displayRotation = display.getRotation();

		// -1 asks applyThemeColors to take the tint from the toolbar theme.
		applyThemeColors(-1);
    }

	// A tint of -1 takes the colors from the toolbar theme.
	private void applyThemeColors(int requestedTint) {
		if (requestedTint == -1) {
			int theme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
			if (theme != 0)
				primaryTint = ThemeUtils.getControlColor(ThemeUtils.getTextColor(this, theme));
		}
		else
			primaryTint = requestedTint;

		secondaryTint = primaryTint;
		int theme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
		if (theme != 0)
			secondaryTint = ThemeUtils.getSecondaryColor(ThemeUtils.getTextColor(this, theme), primaryTint);

		ImageView imageView = (ImageView) findViewById(R.id.play);
		if (imageView != null)
			imageView.setColorFilter(primaryTint, PorterDuff.Mode.SRC_IN);
		imageView = (ImageView) findViewById(R.id.pause);
		if (imageView != null)
			imageView.setColorFilter(primaryTint, PorterDuff.Mode.SRC_IN);

		TextView textView = (TextView) findViewById(R.id.track_title);
		if (textView != null)
			textView.setTextColor(primaryTint);

		textView = (TextView) findViewById(R.id.time_current);
		if (textView != null)
			textView.setTextColor(primaryTint);

		imageView = (ImageView) findViewById(R.id.prev);
		if (imageView != null)
			imageView.setColorFilter(primaryTint, PorterDuff.Mode.SRC_IN);

		imageView = (ImageView) findViewById(R.id.next);
		if (imageView != null)
			imageView.setColorFilter(primaryTint, PorterDuff.Mode.SRC_IN);

		imageView = (ImageView) findViewById(R.id.indicator_shuffle);
		if (imageView != null)
			imageView.setColorFilter(secondaryTint, PorterDuff.Mode.SRC_IN);

		imageView = (ImageView) findViewById(R.id.indicator_repeat);
		if (imageView != null)
			imageView.setColorFilter(secondaryTint, PorterDuff.Mode.SRC_IN);

		textView = (TextView) findViewById(R.id.time_total);
		if (textView != null)
			textView.setTextColor(primaryTint);
	}

	@Override
	protected final void onToolbarColorsChanged(int backgroundColor, int tintColor) {
		// A background of -1 leaves the control panel color unchanged; the tint is passed through,
		// so a tint of -1 makes applyThemeColors read the theme again.
		if (backgroundColor != -1) {
			controlsBackground = backgroundColor;
			LinearLayout controlsPanel = (LinearLayout) findViewById(R.id.music_controls);
			if (controlsPanel != null)
				controlsPanel.setBackgroundColor(controlsBackground);
		}
		applyThemeColors(tintColor);
	}

	private static String getEventTag() {
		// Yields "audio_event".
		return "Audio".toLowerCase() + "_event";
	}

	@Override
	public void onStart() {
		super.onStart();

		streamType = PodcastPreferences.getPlayerType(this);
		// Skipped while a bind is already done or in progress, so repeated starts do not bind a
		// second time.
		if (!serviceBound && !serviceBinding) {
			serviceBinding = true;
			Intent service = new Intent("com.mivorio.dev661033.app997082.audio.action.START", null, this, AudioService.class);
			service.putExtra("com.mivorio.dev661033.app997082.extra.PLAYER_TYPE", 0);
			bindService(service, audioConnection, Context.BIND_AUTO_CREATE);
		}

		if (audioServiceReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev661033.app997082.broadcast.STATE_CHANGED");
			filter.addAction("com.mivorio.dev661033.app997082.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.mivorio.dev661033.app997082.broadcast.POSITION_CHANGED");
			filter.addAction("com.mivorio.dev661033.app997082.broadcast.TRACK_CHANGED");
			filter.addAction("com.mivorio.dev661033.app997082.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null)
				broadcastManager.registerReceiver(audioServiceReceiver, filter);
		}

		if (ringtoneReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev661033.app997082.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.mivorio.dev661033.app997082.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null)
				broadcastManager.registerReceiver(ringtoneReceiver, filter);
		}

		if (playlistManagerReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev661033.app997082.Audio554120.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.mivorio.dev661033.app997082.Audio554120.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.mivorio.dev661033.app997082.Audio554120.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.mivorio.dev661033.app997082.Audio554120.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.mivorio.dev661033.app997082.Audio554120.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null)
				broadcastManager.registerReceiver(playlistManagerReceiver, filter);
		}

		// audioService can still be null here, in which case updateControls shows the idle state
		// until onServiceConnected calls it again.
		updateControls();
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		if (playlistExpandable) {
			AdHelper.refresh();
			PlaylistStatus status = Audio554120_PlaylistManager.getStatus(this);
			if (status == PlaylistStatus.EXPANDED)
				expandPlaylist();
			else if (status == PlaylistStatus.SAVED)
				loadPlaylist(24 * DateUtils.HOUR_IN_MILLIS);
		}
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}

	@Override
	public void onPause() {
		// Stores the list scroll position and playlist state so restoreListPosition can return to
		// it.
		super.onPause();
		saveListState();
		configChanging = false;
	}

	@Override
	public final void reloadAds() {
		super.reloadAds();
		AdHelper.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
	}

	@Override
	public void onStop() {
		super.onStop();

		if (playlistExpandable && !Audio554120_PlaylistManager.isSavingOrExpanding(this))
			savePlaylist();

		if (cacheTask != null) {
			cacheTask.cancel(true);
			cacheTask = null;
		}

		if (serviceBound || serviceBinding) {
			unbindService(audioConnection);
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

		if (playlistManagerReceiver != null) {
			broadcastManager.unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}

		// Cleared so the next updateControls looks the views up again and, with trackTitleView
		// null, takes the title from the service.
		trackTitleView = null;
        seekBar = null;

		// The blinker is restarted by onServiceConnected after the next bind if still paused.
		if (blinker != null)
			blinker.stop();

		stopRefreshAnimation();
	}

	// Perform any final cleanup before an activity is destroyed.
	@Override
	public void onDestroy() {
		// A fetch still running is cancelled so its callback does not touch this destroyed
		// activity's dialogs.
		if (pendingTask != null) {
			pendingTask.cancel(true);
			pendingTask = null;
		}
		pendingItem = null;

		audioService = null;

		super.onDestroy();
	}

    /** Callback for when the activity configuration is changed by the system. */
	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		// Marks a configuration change; onPause clears the flag.
		configChanging = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

    /** Callback for when the activity state is saved. */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        // pendingItem is written only when set, so onCreate reads null when no fetch was pending.
        super.onSaveInstanceState(outState);
		if (pendingItem != null)
			outState.putParcelable("GettingTrackInfo", pendingItem);
		outState.putString("LastBad7Html", lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The scroll offset is taken from the live view only while the dialog is open; otherwise
		// the field is not updated and no offset is written.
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
		outState.putBoolean("NeedRefreshAction", needRefresh);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}

    /** Callback for when the activity state is restored. */
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

	private void expandPlaylist() {
		// Publishes a playlist carrying only folder, modes and id through the manager's static
		// setCurrentPlaylist, then starts EXPAND with the resource ids of the four track arrays
		// and the file name. SAVE_AFTER_EXPANDING asks the manager to save the result, and the
		// result comes back as a PLAYLIST_EXPANDED broadcast.
		Intent service = new Intent("com.mivorio.dev661033.app997082.Audio554120.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio554120_PlaylistManager.class);

		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
		builder.folder = "Audio554120/playlist_46";
		builder.source = Playlist.PlaylistSource.AUTOMATIC;
		builder.shuffleMode = getShuffleMode();
		builder.repeatMode = getRepeatMode();
		builder.id = getClass().getName();

		Audio554120_PlaylistManager.setCurrentPlaylist(builder.build());

		service.putExtra("com.mivorio.dev661033.app997082.PlaylistManager.extra.FILES_RES_ID", R.array.Audio554120_track_files);
		service.putExtra("com.mivorio.dev661033.app997082.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio554120_track_titles);
		service.putExtra("com.mivorio.dev661033.app997082.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio554120_track_descriptions);
		service.putExtra("com.mivorio.dev661033.app997082.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio554120_track_types);
		service.putExtra("com.mivorio.dev661033.app997082.PlaylistManager.extra.FILENAME", "Audio554120_playlist.json");
		service.putExtra("com.mivorio.dev661033.app997082.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(service);
		startRefreshAnimation();
	}

	/**
	 * Creates the adapter on first use and afterwards only swaps its playlist, then scrolls to the
	 * saved position. Playback starts only with a playlist and a bound service: a pending
	 * autoPlayTrack is played, or track 0 when startPlaybackOnLoad is set, in both cases only when
	 * the service is stopped, or paused on another playlist.
	 */
	private void updateList() {
		if (recyclerView == null)
			return;
		if (recyclerView.getAdapter() == null)
			recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio554120));
		else {
			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
			if (adapter != null)
				adapter.setPlaylist(playlist);
		}
		restoreListPosition();

		if (playlist == null || audioService == null)
			return;

		if (autoPlayTrack >= 0) {
			boolean isCurrentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
			// && binds tighter than ||: stopped always plays, paused plays only on a different
			// playlist, and playing never does. Example: paused on this same playlist leaves
			// playback alone.
			if (audioService.isStopped() || audioService.isPaused() && !isCurrentPlaylist)
				playTrackAt(autoPlayTrack);
			// Reset even when nothing was played, so the intent's track is tried only once.
			autoPlayTrack = -1;
		}
		else if (!startPlaybackOnLoad)
			return;
		else {
			boolean isCurrentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
			if (audioService.isStopped() || audioService.isPaused() && !isCurrentPlaylist)
				playTrackAt(0);
		}
		startPlaybackOnLoad = false;
	}

	@Override
	public final void onItemClick(int position) {
		// Negative positions, such as RecyclerView.NO_POSITION (-1), are ignored.
		if (position < 0)
			return;

		playTrackAt(position);

		final String tag = getEventTag();
		final String label = getString(R.string.Audio554120_activity_title);
	}

	/**
	 * Marks the position current, hands the playlist to the service with resume position 0 and
	 * auto-resume off, and sends the play action with the track index. With no adapter item at the
	 * position or no service, only the playlist's current index changes.
	 */
	private void playTrackAt(int position) {
		if (playlist != null)
			playlist.setCurrentIndex(position);

		final PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		AudioItem item = adapter != null ? (AudioItem) adapter.getItem(position) : null;
		if (item == null || audioService == null)
			return;

		audioService.setPlaylist(playlist);
		audioService.resumePosition = 0;

		audioService.setAutoResume(false);

		Intent service = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
		service.putExtra("com.mivorio.dev661033.app997082.extra.TRACK_INDEX", position);
		startService(service);

		// Forces updateControls to fetch the title view again and so replace the title with the
		// service's now-playing text.
		trackTitleView = null;
		// Binding with the play intent is a fallback when the connection is not yet marked; the
		// connection callback then refreshes the controls.
		if (!serviceBound) {
			serviceBinding = true;
			bindService(service, audioConnection, Context.BIND_AUTO_CREATE);
		}
		else
			updateControls();
	}

	private SharedPreferences getPrefs() {
		// Shuffle and repeat modes live in this named file; the list position uses the activity's
		// own getPreferences file instead.
		return getSharedPreferences("com.mivorio.dev661033.app997082.AudioActivity", Context.MODE_PRIVATE);
	}

	/**
	 * Applies the mode to the service and the activity's playlist, updates the indicator, and
	 * commits it under REPEAT_MODE, where loadRepeatMode reads it; msg is shown only when
	 * non-empty.
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String msg) {
		if (audioService != null)
			audioService.setRepeatMode(mode);
		if (playlist != null)
			playlist.repeatMode = mode;
		updateRepeatIndicator(mode);

		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", mode.name());
				editor.commit();
			}
		}

		if (msg != null && msg.length() > 0)
			showToast(msg);
	}

	/**
	 * Sets the mode on both the activity's and the service's playlist and stores it under
	 * PLAYLIST_MODE. Switching to SHUFFLE reshuffles the activity's playlist, and the service's
	 * one too unless hasSameOrder reports it already matches the activity's, such as when both
	 * fields hold one object that was just shuffled.
	 */
	private void setShuffleMode(Playlist.ShuffleMode mode, String msg) {
		if (playlist != null) {
			playlist.shuffleMode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE)
				playlist.shuffle();
		}

		Playlist audioServicePlaylist = audioService != null ? audioService.getPlaylist() : null;
		if (audioServicePlaylist != null) {
			audioServicePlaylist.shuffleMode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE && (playlist != null ? !audioServicePlaylist.hasSameOrder(playlist) : true))
				audioServicePlaylist.shuffle();
		}
		updateShuffleIndicator(mode);

		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", mode.name());
				editor.commit();
			}
		}

		if (msg != null && msg.length() > 0)
			showToast(msg);
	}

	private Playlist.RepeatMode getRepeatMode() {
		// The fallbacks run only when loadRepeatMode returns null, which happens only if getPrefs
		// returns null; otherwise the stored name, or the OFF default, is used.
		Playlist.RepeatMode mode = loadRepeatMode();
		if (mode == null) {
			if (playlist != null)
				mode = playlist.repeatMode;
			else if (audioService != null)
				mode = audioService.getRepeatMode();
			else
				mode = Playlist.RepeatMode.OFF;
		}
		return mode;
	}

	private Playlist.ShuffleMode getShuffleMode() {
		// Same scheme as getRepeatMode: stored value first, SEQUENTIAL as the stored default, and
		// the playlist or service mode only when getPrefs returns null.
		Playlist.ShuffleMode mode = loadShuffleMode();
		if (mode == null) {
			if (playlist != null)
				mode = playlist.shuffleMode;
			else if (audioService != null)
				mode = audioService.getShuffleMode();
			else
				mode = Playlist.ShuffleMode.SEQUENTIAL;
		}
		return mode;
	}

	private Playlist.RepeatMode loadRepeatMode() {
		SharedPreferences prefs = getPrefs();
		// valueOf throws IllegalArgumentException if the stored text is not an exact RepeatMode
		// constant name.
		return prefs != null ? Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name())) : null;
	}

	private Playlist.ShuffleMode loadShuffleMode() {
		SharedPreferences prefs = getPrefs();
		// valueOf throws IllegalArgumentException if the stored text is not an exact ShuffleMode
		// constant name.
		return prefs != null ? Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name())) : null;
	}

	private void restoreListPosition() {
		// Reads listIndex from the activity's own preferences, where saveListState writes it; with
		// nothing saved the list scrolls to position 0.
		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		if (prefs != null) {
			int currentIndex = prefs.getInt("listIndex", 0);
			if (layoutManager != null)
				layoutManager.scrollToPosition(currentIndex);
		}
	}

	private void saveListState() {
		if (layoutManager == null)
			return;
		// Returns -1 when no row is completely visible, for example on an empty list, and that is
		// stored as 0.
		int currentIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
		if (currentIndex == -1)
			currentIndex = 0;

		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putInt("listIndex", currentIndex);
				// Also records the playlist's player state name and current track index next to
				// the scroll position.
				if (playlist != null) {
					editor.putString("playerState", playlist.playerState.name());
					editor.putInt("currentTrack", playlist.getCurrentIndex());
				}
				editor.commit();
			}
		}
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);

		if (shareMenuEnabled) {
			MenuItem item = menu.findItem(R.id.share);
			if (item != null) {
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				// Repeats the outer null check; the share icon is set only on this inner path.
				if (item != null) {
					item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					item.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else
			menu.removeItem(R.id.share);

		if (needRefresh) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (startProgressWhenReady)
				startRefreshAnimation();
		}
		else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.createOptionsMenu(inflater, menu);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem menuItem = menu.findItem(R.id.shuffle_mode);
		if (menuItem != null) {
			SubMenu subMenu = menuItem.getSubMenu();
			if (subMenu != null) {
				MenuItem subMenuItem = subMenu.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
				if (subMenuItem != null)
					subMenuItem.setChecked(true);
			}
		}
		menuItem = menu.findItem(R.id.repeat_mode);
		if (menuItem != null) {
			SubMenu subMenu = menuItem.getSubMenu();
			if (subMenu != null) {
				Playlist.RepeatMode mode = getRepeatMode();
				int menuId = R.id.repeat_mode_off;
				switch (mode) {
					case ONE_TRACK:
						menuId = R.id.repeat_mode_single;
						break;
					case ALL_TRACKS:
						menuId = R.id.repeat_mode_all;
						break;
					default:
						break;
				}
				MenuItem subMenuItem = subMenu.findItem(menuId);
				if (subMenuItem != null)
					subMenuItem.setChecked(true);
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Repeat items with no playlist and both shuffle items leave handled false, so they also
		// reach the superclass's handler.
		boolean handled = false;
		switch (item.getItemId()) {
			case R.id.goto_current_track:
				if (playlist != null && playlist.getCurrentIndex() != -1) {
					// Scrolls to the playing track or toasts no_current_track when the playlist
					// has no current index.
					layoutManager.scrollToPosition(playlist.getCurrentIndex());
				} else {
					Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				}
				handled = true;
				break;
			case R.id.refresh:
				// Saves the scroll position before expanding so updateList can return to it when
				// the new playlist arrives.
				saveListState();
				expandPlaylist();
				handled = true;
				final String tag = getEventTag();
				final String label = getString(R.string.Audio554120_activity_title);
				break;
			case R.id.share:
			{
				// Share text is taken in order from the service's now-playing text (ignored when
				// it equals no_track) plus the URI of a remote current item, then the activity
				// playlist's current item, then a line naming the app.
				String listeningTo = "";
				if (audioService != null && audioService.hasCurrentTrack()) {
					String text = audioService.getNowPlayingText();
					if (text != null && text.length() > 0 && !text.equals(getString(R.string.no_track)))
						listeningTo = getString(R.string.listening_to, text);
					AudioItem currentItem = audioService.getCurrentItem();
					if (currentItem != null && currentItem.isRemote()) {
						if (listeningTo.length() > 0)
							listeningTo += " ";
						listeningTo += currentItem.uri;
					}
				}
				else if (playlist != null && playlist.getCurrentIndex() != -1)
					listeningTo = getListeningText(playlist.getCurrentItem());
				if (listeningTo.length() == 0)
					listeningTo = getString(R.string.listening_to, AppInfo.getAppName(this, appNameId));

				Intent intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(Intent.EXTRA_TEXT, listeningTo);
				startActivity(intent);
				handled = true;
				break;
			}
			case R.id.stop:
				// The stop action is routed through the service's own class, so it only goes out
				// once the service is bound.
				if (audioService != null)
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				handled = true;
				break;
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
			case R.id.shuffle_mode_off:
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				break;
			case R.id.shuffle_mode_on:
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				break;
		}

		return handled || super.onOptionsItemSelected(item);
	}

	private boolean isCurrentPlaylistPlaying() {
		// True when the activity's playlist and the service's are the same playlist per
		// isSamePlaylist, whether or not anything is playing; false when either is missing.
		boolean isCurrent = true;

		if (audioService == null || playlist == null)
			isCurrent = false;
		else {
			Playlist servicePlaylist = audioService.getPlaylist();
			isCurrent = playlist.isSamePlaylist(servicePlaylist);
		}

		return isCurrent;
	}

	/**
	 * Group ids for context-menu entries; the ringtone, notification and alarm values also serve
	 * as permission request codes, which onRequestPermissionsResult matches back to the sound
	 * type.
	 */
	private static final int CONTEXT_MENU_GROUP_RINGTONE = 1;
	private static final int CONTEXT_MENU_GROUP_NOTIFICATION = 2;
	private static final int CONTEXT_MENU_GROUP_ALARM = 3;
	private static final int CONTEXT_MENU_GROUP_SHARE = 4;
	private static final int CONTEXT_MENU_GROUP_TRACK_INFO = 6;
	private static final int CONTEXT_MENU_GROUP_DOWNLOAD_AND_PLAY = 11;
	private static final int CONTEXT_MENU_GROUP_DOWNLOAD = 12;
	private static final int CONTEXT_MENU_GROUP_CANCEL_DOWNLOAD = 13;
	private static final int CONTEXT_MENU_GROUP_PLAY = 14;
	private static final int CONTEXT_MENU_GROUP_PLAY_TRACK = 15;
	private static final int CONTEXT_MENU_GROUP_PAUSE = 16;
	private static final int CONTEXT_MENU_GROUP_STOP = 17;
	private static final int CONTEXT_MENU_GROUP_RESET_PROGRESS = 18;
	private static final int CONTEXT_MENU_GROUP_DELETE_FILE = 19;

	@Override
	public final void onCreateItemContextMenu(ContextMenu menu, int position) {
		if (playlist == null || !playlist.isValidIndex(position))
			return;

		AudioItem item = playlist.getItem(position);
		if (item != null) {
			menu.setHeaderTitle(item.title);
			menu.add(CONTEXT_MENU_GROUP_TRACK_INFO, position, 0, R.string.audio_context_menu_track_info);
		}
		else
			menu.setHeaderTitle(R.string.audio_context_menu_title);
	
		if (ringtoneEnabled && hasTelephony())
			menu.add(CONTEXT_MENU_GROUP_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
		
		if (notificationEnabled)
			menu.add(CONTEXT_MENU_GROUP_NOTIFICATION, position, 0, R.string.audio_context_menu_notification_sound);
		
		if (alarmEnabled)
			menu.add(CONTEXT_MENU_GROUP_ALARM, position, 0, R.string.audio_context_menu_alarm_sound);
	
		if (shareEnabled)
			menu.add(CONTEXT_MENU_GROUP_SHARE, position, 0, R.string.audio_context_menu_share);
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// The menu item id carries the row position; INVALID_POSITION (-1) means the item did not
		// come from this list's menu.
		final int pos = item.getItemId();
		if (pos == ListView.INVALID_POSITION)
			return super.onContextItemSelected(item);

		switch (item.getGroupId()) {
			case CONTEXT_MENU_GROUP_TRACK_INFO:
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(pos);
					if (audioItem != null) {
						// onPrepareDialog of the progress dialog reads pendingItem and starts the
						// fetch.
						pendingItem = audioItem;
						showDialog(DIALOG_ID_GET_TRACK_INFO);
					}
				}
				break;
			case CONTEXT_MENU_GROUP_RINGTONE:
				// Write-settings access is checked first; storage permission follows either
				// directly or after the settings screen returns in onActivityResult.
				if (ringtoneEnabled) {
					if (canWriteSettings())
						requestStoragePermission(CONTEXT_MENU_GROUP_RINGTONE, pos);
					else
						requestWriteSettings(CONTEXT_MENU_GROUP_RINGTONE, pos);
				}
				break;
			case CONTEXT_MENU_GROUP_NOTIFICATION:
				if (notificationEnabled) {
					if (canWriteSettings())
						requestStoragePermission(CONTEXT_MENU_GROUP_NOTIFICATION, pos);
					else
						requestWriteSettings(CONTEXT_MENU_GROUP_NOTIFICATION, pos);
				}
				break;
			case CONTEXT_MENU_GROUP_ALARM:
				if (alarmEnabled) {
					if (canWriteSettings())
						requestStoragePermission(CONTEXT_MENU_GROUP_ALARM, pos);
					else
						requestWriteSettings(CONTEXT_MENU_GROUP_ALARM, pos);
				}
				break;
			case CONTEXT_MENU_GROUP_SHARE:
				if (shareEnabled) {
					Intent shareIntent = null;
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(pos);
						if (audioItem != null) {
							String listeningText = getListeningText(audioItem);
							if (listeningText.length() == 0)
								listeningText = getString(R.string.listening_to, AppInfo.getAppName(this, appNameId));
							shareIntent = new Intent(Intent.ACTION_SEND);
							shareIntent.setType("text/plain");
							shareIntent.putExtra(Intent.EXTRA_TEXT, listeningText);
						}
						else
							Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
					}
					else
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					if (shareIntent != null)
						startActivity(shareIntent);
				}
				break;
			// Wraps a PLAY intent for AudioService, carrying the track index, playlist id, manager
			// prefix, title and a second PendingIntent that loads the saved playlist file, into a
			// PendingIntent given to the cache service with the download. Each PendingIntent gets
			// its own IdGenerator request code so the system does not merge it with an earlier one
			// for the same intent.
			case CONTEXT_MENU_GROUP_DOWNLOAD_AND_PLAY:
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(pos);
					if (audioItem != null && audioItem.isRemote() && !audioItem.type.isLiveStream()) {
						int uniqueId = IdGenerator.next();

						Playlist currentPlaylist = playlist;
						String title = audioItem.title;
						Intent downloadSuccess = new Intent("com.mivorio.dev661033.app997082.audio.action.PLAY", null, this, AudioService.class);
						downloadSuccess.putExtra("com.mivorio.dev661033.app997082.extra.TRACK_INDEX", pos);
						downloadSuccess.putExtra("com.mivorio.dev661033.app997082.extra.PLAYER_TYPE", 0);
						if (currentPlaylist != null)
							downloadSuccess.putExtra("com.mivorio.dev661033.app997082.extra.PLAYLIST_ID", currentPlaylist.id);
						downloadSuccess.putExtra("com.mivorio.dev661033.app997082.extra.PLAYLIST_MANAGER_PREFIX", Audio554120_PlaylistManager.getActionPrefix());
						if (title != null && !title.isEmpty())
							downloadSuccess.putExtra("com.mivorio.dev661033.app997082.extra.TITLE", title);

						Intent loadLatestPlaylist = Audio554120_PlaylistManager.createLoadIntent(this, "Audio554120_playlist.json");
						downloadSuccess.putExtra("com.mivorio.dev661033.app997082.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), loadLatestPlaylist, 0));
						PendingIntent playIntent = PendingIntent.getService(this, uniqueId, downloadSuccess, 0);

						// With the cache service bound the download starts directly; otherwise a
						// DOWNLOAD intent carries the same uri, autoplay flag and play intent.
						if (playIntent != null) {
							if (audioCacheService != null)
								audioCacheService.startDownload(audioItem.uri, false, true, playIntent);
							else {
								Intent download = new Intent("com.mivorio.dev661033.app997082.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
								download.putExtra("com.mivorio.dev661033.app997082.extra.FROM_URI", audioItem.uri);
								download.putExtra("com.mivorio.dev661033.app997082.extra.AUTOPLAY", true);
								download.putExtra("com.mivorio.dev661033.app997082.extra.AUTOPLAY_INTENT", playIntent);
								startService(download);
							}

							final String tag = getEventTag();
							final String label = getString(R.string.Audio554120_activity_title);
						}
						else
							Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
					}
				}
				break;
			case CONTEXT_MENU_GROUP_DOWNLOAD:
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(pos);
					// Only remote files that are not live streams can be downloaded.
					if (audioItem != null && audioItem.isRemote() && !audioItem.type.isLiveStream()) {
						if (audioCacheService != null)
							audioCacheService.download(audioItem.uri);
						else {
							Intent download = new Intent("com.mivorio.dev661033.app997082.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
							download.putExtra("com.mivorio.dev661033.app997082.extra.FROM_URI", audioItem.uri);
							download.putExtra("com.mivorio.dev661033.app997082.extra.AUTOPLAY", false);
							startService(download);
						}
					}
				}
				break;
			case CONTEXT_MENU_GROUP_CANCEL_DOWNLOAD:
				// Cancelling needs the bound cache service; without it the choice is dropped.
				if (playlist != null && audioCacheService != null) {
					AudioItem audioItem = playlist.getItem(pos);
					if (audioItem != null)
						audioCacheService.cancelDownload(audioItem.uri);
				}
				break;
			case CONTEXT_MENU_GROUP_PLAY:
				playTrackAt(pos);
				final String tag = getEventTag();
				final String label = getString(R.string.Audio554120_activity_title);
				break;
			case CONTEXT_MENU_GROUP_PLAY_TRACK:
				playTrackAt(pos);
				final String tag1 = getEventTag();
				final String label1 = getString(R.string.Audio554120_activity_title);
				break;
			case CONTEXT_MENU_GROUP_PAUSE:
				// Acts only when the row is the current track of the playlist the service holds.
				if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(pos)) {
					audioService.resumePosition = 0;
					audioService.setAutoResume(false);
					startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
				}
				break;
			case CONTEXT_MENU_GROUP_STOP:
				if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(pos)) {
					audioService.resumePosition = 0;
					audioService.setAutoResume(false);
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				}
				break;
			case CONTEXT_MENU_GROUP_RESET_PROGRESS:
				// For the service's current track the service also seeks to 0 and the cache
				// progress is reset when the cache service is bound; other rows need the cache
				// service. The list redraws only when something was reset.
				if (audioService != null && playlist != null) {
					boolean refresh = false;
					if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(pos)) {
						audioService.resumePosition = 0;
						audioService.setAutoResume(false);
						audioService.seekTo(0);
						if (audioCacheService != null)
							audioCacheService.setItemProgress(playlist.getUri(pos), 0);
						refresh = true;
					}
					else if (audioCacheService != null) {
						audioCacheService.setItemProgress(playlist.getUri(pos), 0);
						refresh = true;
					}

					if (refresh) {
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null)
							adapter.notifyDataSetChanged();
					}
				}
				break;
			case CONTEXT_MENU_GROUP_DELETE_FILE:
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(pos);
					if (audioItem != null) {
						// With the cache service bound the cached file is deleted directly;
						// otherwise a DELETE intent starts the service with the uri.
						if (audioCacheService != null)
							audioCacheService.deleteCacheFile(audioItem.uri);
						else {
							Intent delete = new Intent("com.mivorio.dev661033.app997082.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
							delete.putExtra("com.mivorio.dev661033.app997082.extra.FROM_URI", audioItem.uri);
							startService(delete);
						}
					}
				}
				break;
			default:
				return super.onContextItemSelected(item);
		}

		return true;
	}

	private void requestStoragePermission(int contextItem, int prevTrackIndex) {
		// Remembers the group and track position, then applies the sound at once when storage
		// write permission is held, shows a rationale dialog first when the system suggests one,
		// or requests the permission with the group as request code. The pending fields are reset
		// right away only on the immediate path.
		pendingRequestCode = contextItem;
		pendingRingtoneType = prevTrackIndex;
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				showPermissionDialog(getString(R.string.file_save_permission_request),
					new DialogInterface.OnClickListener() {
						@Override
						public final void onClick(DialogInterface dialog, int which) {
							switch (which) {
								case DialogInterface.BUTTON_NEGATIVE:
									pendingRequestCode = -1;
									pendingRingtoneType = -1;
									break;
								case DialogInterface.BUTTON_POSITIVE:
									// The stored group is the request code, so
									// onRequestPermissionsResult knows which sound type to set.
									ActivityCompat.requestPermissions(Audio554120.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestCode);
									break;
								default:
									pendingRequestCode = -1;
									pendingRingtoneType = -1;
									break;
							}
						}
					}, new DialogInterface.OnCancelListener() {
						@Override
						public void onCancel(DialogInterface dialog) {
							pendingRequestCode = -1;
							pendingRingtoneType = -1;
						}
					});
			} else {
				// The result arrives in onRequestPermissionsResult.
				ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, contextItem);
			}
		}
		else {
			switch (contextItem) {
				case CONTEXT_MENU_GROUP_RINGTONE:
					setAsRingtone(prevTrackIndex, RingtoneManager.TYPE_RINGTONE);
					break;
				case CONTEXT_MENU_GROUP_NOTIFICATION:
					setAsRingtone(prevTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
					break;
				case CONTEXT_MENU_GROUP_ALARM:
					setAsRingtone(prevTrackIndex, RingtoneManager.TYPE_ALARM);
					break;
				default:
					break;
			}
			pendingRequestCode = -1;
			pendingRingtoneType = -1;
		}
	}

	private void showPermissionDialog(String prompt, DialogInterface.OnClickListener clickListener,
		DialogInterface.OnCancelListener cancelListener) {
		new AlertDialog.Builder(this)
			.setMessage(prompt)
			.setPositiveButton(android.R.string.ok, clickListener)
			.setNegativeButton(android.R.string.cancel, clickListener)
			.setOnCancelListener(cancelListener)
			.create()
			.show();
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		switch (requestCode) {
			case CONTEXT_MENU_GROUP_RINGTONE:
				if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
					setAsRingtone(pendingRingtoneType, RingtoneManager.TYPE_RINGTONE);
				break;
			case CONTEXT_MENU_GROUP_NOTIFICATION:
				if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
					setAsRingtone(pendingRingtoneType, RingtoneManager.TYPE_NOTIFICATION);
				break;
			case CONTEXT_MENU_GROUP_ALARM:
				if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
					setAsRingtone(pendingRingtoneType, RingtoneManager.TYPE_ALARM);
				break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}
		pendingRequestCode = -1;
		pendingRingtoneType = -1;
	}

	/**
	 * Keeps the pending group and position for the return trip; OK opens the system write-settings
	 * screen with request code 50, which onActivityResult checks.
	 */
	private void requestWriteSettings(int contextItem, int prevTrackIndex) {

		pendingRequestCode = contextItem;
		pendingRingtoneType = prevTrackIndex;
		showPermissionDialog(getString(R.string.write_settings_permission_request),
				new DialogInterface.OnClickListener() {
					@Override
					public final void onClick(DialogInterface dialog, int which) {
						switch (which) {
							case DialogInterface.BUTTON_NEGATIVE:
								pendingRequestCode = -1;
								pendingRingtoneType = -1;
								break;
							case DialogInterface.BUTTON_POSITIVE:
								Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
								intent.setData(Uri.parse("package:com.mivorio.dev661033.app997082"));
								startActivityForResult(intent, 50);
								break;
							default:
								pendingRequestCode = -1;
								pendingRingtoneType = -1;
								break;
						}
					}
				}, new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						pendingRequestCode = -1;
						pendingRingtoneType = -1;
					}
				});
	}

	private boolean canWriteSettings() {
		// Settings.System.canWrite exists only from API 23; earlier versions are treated as
		// allowed.
		boolean canWrite = true;
		if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
			canWrite = Settings.System.canWrite(this);
		return canWrite;
	}

	/**
	 * Called by fetch callbacks; the dialog work is posted to the handler so it runs on the
	 * handler's thread. Non-empty Shoutcast info adds the song title and a status block to the
	 * dialog text; this path leaves artist, album and year empty, so only title, Shoutcast and
	 * description sections can show.
	 */
	void showTrackInfo(final AudioItem item, final ShoutcastInfo shoutcastInfo) {
		pendingTask = null;
		pendingItem = null;

		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					removeDialog(DIALOG_ID_GET_TRACK_INFO);
					if (shoutcastInfo != null && shoutcastInfo != ShoutcastInfo.empty()) {
						String newLine = System.getProperty("line.separator");
						// Example: item title "Station" and song "Tune" give "Station", two line
						// separators, then "Tune".
						if (shoutcastInfo.getSongTitle().length() > 0)
							trackInfoTitle = item.title + newLine + newLine + shoutcastInfo.getSongTitle();
						else
							trackInfoTitle = item.title;
						// A non-zero status reads as online; the lines list current and unique
						// listeners, the peak, the maximum and the bitrate, separated by line
						// separators.
						trackInfoShoutcast = getString(shoutcastInfo.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + newLine
								+ getString(R.string.metadata_current_listeners, shoutcastInfo.currentListeners, shoutcastInfo.uniqueListeners) + newLine
								+ getString(R.string.metadata_peak_listeners, shoutcastInfo.peakListeners) + newLine
								+ getString(R.string.metadata_max_listeners, shoutcastInfo.maxListeners) + newLine
								+ getString(R.string.metadata_bitrate, shoutcastInfo.bitrate);
					} else {
						trackInfoTitle = item.title;
						trackInfoShoutcast = "";
					}
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = item.description;
					trackInfoScrollY = 0;

					showingTrackInfo = true;
					showDialog(DIALOG_ID_TRACK_INFO);
					isNewStatus(item.uri);
				}
			});
		}
	}

	private boolean isNewStatus(String url) {
		// False for a null URL and for the URL that last failed, so that stream's metadata is not
		// requested again until a different URL fails.
		return url != null && !url.equals(lastBadHtml);
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		switch (id) {
			case DIALOG_ID_TRACK_INFO:
				LayoutInflater inflater = LayoutInflater.from(this);
				trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
				dialog = new AlertDialog.Builder(this)
					.setTitle(R.string.track_info_dialog_title)
					.setView(trackInfoView)
					.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
						@Override
						public final void onClick(DialogInterface dialog, int which) {
							// Both the OK button and cancelling clear the flag, so a recreated
							// activity does not reopen the dialog.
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
				break;
			case DIALOG_ID_GET_TRACK_INFO:
				ProgressDialog progressDlg;
				progressDlg = new ProgressDialog(this);
				dialog = progressDlg;
				progressDlg.setMessage(getString(R.string.getting_track_info));
				progressDlg.setIndeterminate(true);
				progressDlg.setOnCancelListener(new DialogInterface.OnCancelListener() {
					// Cancelling aborts the running fetch and drops the dialog; without a task
					// nothing is cleared.
					@Override
					public final void onCancel(DialogInterface dialog) {
						if (pendingTask != null) {
							pendingTask.cancel(true);
							pendingTask = null;
							pendingItem = null;
							removeDialog(DIALOG_ID_GET_TRACK_INFO);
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
	protected void onPrepareDialog(int id, final Dialog dialog) {
		super.onPrepareDialog(id, dialog);

		TextView textView;
		if (id == DIALOG_ID_TRACK_INFO) {
			if (showingTrackInfo && trackInfoView != null) {
				textView = (TextView) trackInfoView.findViewById(R.id.title_text);
				if (textView != null) {
					if (trackInfoTitle != null && trackInfoTitle.length() > 0)
						textView.setText(trackInfoTitle);
					else
						textView.setText(getString(R.string.track_has_no_title));
				}

				final View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
				final View artistLine = trackInfoView.findViewById(R.id.artist_line);
				textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
				if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
					if (artistHeading != null)
						artistHeading.setVisibility(View.VISIBLE);
					if (artistLine != null)
						artistLine.setVisibility(View.VISIBLE);
					if (textView != null) {
						textView.setText(trackInfoArtist);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (artistHeading != null)
						artistHeading.setVisibility(View.GONE);
					if (artistLine != null)
						artistLine.setVisibility(View.GONE);
					if (textView != null)
						textView.setVisibility(View.GONE);
				}

				final View albumHeading = trackInfoView.findViewById(R.id.album_heading);
				final View albumLine = trackInfoView.findViewById(R.id.album_line);
				textView = (TextView) trackInfoView.findViewById(R.id.album_text);
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
					if (albumHeading != null)
						albumHeading.setVisibility(View.VISIBLE);
					if (albumLine != null)
						albumLine.setVisibility(View.VISIBLE);
					if (textView != null) {
						textView.setText(trackInfoAlbum);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (albumHeading != null)
						albumHeading.setVisibility(View.GONE);
					if (albumLine != null)
						albumLine.setVisibility(View.GONE);
					if (textView != null)
						textView.setVisibility(View.GONE);
				}

				final View yearHeading = trackInfoView.findViewById(R.id.year_heading);
				final View yearLine = trackInfoView.findViewById(R.id.year_line);
				textView = (TextView) trackInfoView.findViewById(R.id.year_text);
				if (trackInfoYear != null && trackInfoYear.length() > 0) {
					if (yearHeading != null)
						yearHeading.setVisibility(View.VISIBLE);
					if (yearLine != null)
						yearLine.setVisibility(View.VISIBLE);
					if (textView != null) {
						textView.setText(trackInfoYear);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (yearHeading != null)
						yearHeading.setVisibility(View.GONE);
					if (yearLine != null)
						yearLine.setVisibility(View.GONE);
					if (textView != null)
						textView.setVisibility(View.GONE);
				}

				final View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
				final View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
				textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
					if (shoutcastHeading != null)
						shoutcastHeading.setVisibility(View.VISIBLE);
					if (shoutcastLine != null)
						shoutcastLine.setVisibility(View.VISIBLE);
					if (textView != null) {
						textView.setText(trackInfoShoutcast);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (shoutcastHeading != null)
						shoutcastHeading.setVisibility(View.GONE);
					if (shoutcastLine != null)
						shoutcastLine.setVisibility(View.GONE);
					if (textView != null)
						textView.setVisibility(View.GONE);
				}

				final View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
				final View descriptionLine = trackInfoView.findViewById(R.id.description_line);
				textView = (TextView) trackInfoView.findViewById(R.id.description_text);
				if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
					if (descriptionHeading != null)
						descriptionHeading.setVisibility(View.VISIBLE);
					if (descriptionLine != null)
						descriptionLine.setVisibility(View.VISIBLE);
					if (textView != null) {
						textView.setText(trackInfoDescription);
						textView.setVisibility(View.VISIBLE);

						final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null) {
							// Posted so the scroll runs after the new text has been laid out;
							// ScrollView clamps scrollTo to the content height, so scrolling
							// earlier could stop short.
							scrollView.post(new Runnable() {
								@Override
								public final void run() {
									scrollView.scrollTo(0, trackInfoScrollY);
								}
							});
						}
					}
				} else {
					if (descriptionHeading != null)
						descriptionHeading.setVisibility(View.GONE);
					if (descriptionLine != null)
						descriptionLine.setVisibility(View.GONE);
					if (textView != null)
						textView.setVisibility(View.GONE);
				}
			}
		}
		else if (id == DIALOG_ID_GET_TRACK_INFO) {
			// Live streams fetch stream metadata unless their URL failed last time, in which case
			// empty info is shown at once; asset items are opened from the playlist folder; other
			// items are read from their uri.
			final AudioItem item = pendingItem;
			if (item != null) {
				if (item.type.isLiveStream()) {
					if (isNewStatus(item.uri)) {
						pendingItem = item;
						MetadataTask.LoadCallback callback = new MetadataTask.LoadCallback() {
							@Override
							public void onLoaded(ShoutcastInfo info) {
								showTrackInfo(item, info);
							}

							@Override
							public void onError(String url, int code) {
								// Only codes -1 and -3 mark the URL as bad; other failures still
								// let the next request for it go out.
								if (code == -3 || code == -1) {
									lastBadHtml = url;
								}
							}
						};
						MetadataTask metadataTask = new MetadataTask(callback);
						pendingTask = metadataTask;
						metadataTask.execute(new String[]{item.uri});
					} else
						showTrackInfo(item, ShoutcastInfo.empty());
				} else {
					String filename;
					pendingItem = item;
					TrackInfoCallback callback = new Audio554120TrackInfoCallback(this, item);
					if (item.isAsset()) {
						AssetInfoTask assetInfoTask = new AssetInfoTask(callback);
						pendingTask = assetInfoTask;
						try {
							filename = item.uri;
							// Example: uri "a.mp3" in folder "Audio554120/playlist_46" opens
							// "Audio554120/playlist_46/a.mp3"; a null or empty folder leaves the
							// bare uri.
							String audioFolder = playlist != null ? playlist.folder : "Audio554120/playlist_46";
							if (audioFolder != null && !"".equals(audioFolder))
								filename = audioFolder + "/" + filename;
							AssetFileDescriptor assetFileDescriptor = getAssets().openFd(filename);
							assetInfoTask.execute(new AssetFileDescriptor[]{assetFileDescriptor});
						} catch (IOException e) {
							e.printStackTrace();
							pendingTask = null;
							pendingItem = null;
							if (handler != null) {
								handler.post(new Runnable() {
									@Override
									public void run() {
										removeDialog(DIALOG_ID_GET_TRACK_INFO);
										trackInfoTitle = item.title;
										trackInfoArtist = "";
										trackInfoAlbum = "";
										trackInfoYear = "";
										trackInfoDescription = item.description;
										trackInfoScrollY = 0;

										showingTrackInfo = true;
										showDialog(DIALOG_ID_TRACK_INFO);
									}
								});
							}
						}
					} else {
						FileInfoTask fileInfoTask = new FileInfoTask(callback);
						pendingTask = fileInfoTask;
						fileInfoTask.execute(new String[]{item.uri});
					}
				}
			} else {
				// No item to fetch: the progress dialog is removed in a posted step, since it is
				// still being prepared for showing at this point.
				if (handler != null) {
					handler.post(new Runnable() {
						@Override
						public void run() {
							removeDialog(DIALOG_ID_GET_TRACK_INFO);
						}
					});
				}
			}
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// 50 is the request code used by requestWriteSettings. If writing is now allowed and a
		// request is still pending, the storage step continues; otherwise the pending request is
		// dropped.
		if (requestCode == 50) {
			if (canWriteSettings()) {
				if (pendingRequestCode != -1 && pendingRingtoneType != -1)
					requestStoragePermission(pendingRequestCode, pendingRingtoneType);
			}
			else {
				pendingRequestCode = -1;
				pendingRingtoneType = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	private boolean hasTelephony() {
    	TelephonyManager telManager;

    	telManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
    	// A null TelephonyManager counts as having telephony; only PHONE_TYPE_NONE means no phone
    	// radio.
    	return telManager == null || telManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	/**
	 * Checks in order that external storage is mounted, a playlist exists, the position holds an
	 * item, the item is not a live stream and, for ringtones, that the device has a phone radio;
	 * each failure shows its own toast. SetRingtoneService then gets the item, folder and type,
	 * and reports back by broadcast.
	 */
	private void setAsRingtone(int pos, int ringtoneType) {
		if (isExternalStorageMounted()) {
			if (playlist != null) {
				AudioItem item = playlist.isValidIndex(pos) ? playlist.getItem(pos) : null;
				if (item != null) {
					if (item.type.isLiveStream()) {
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
						return;
					}
					if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						return;
					}

					Intent ringtoneIntent = new Intent(this, SetRingtoneService.class);
					ringtoneIntent.putExtra("com.mivorio.dev661033.app997082.SetRingtoneService.AUDIO_ITEM", item);
					ringtoneIntent.putExtra("com.mivorio.dev661033.app997082.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
					ringtoneIntent.putExtra("com.mivorio.dev661033.app997082.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
					startService(ringtoneIntent);
				}
				else
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
			}
			else
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
		}
		else
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
	}

	/**
	 * Throws IllegalArgumentException for any type other than the three RingtoneManager types the
	 * menu uses.
	 */
	private String getTypeName(int ringtoneType) {
		String name;
		switch (ringtoneType) {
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
				throw new IllegalArgumentException("Invalid type: " + String.valueOf(ringtoneType));
		}
		return name;
	}

	private static boolean isExternalStorageMounted() {
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	// Builds the "listening to" share text for a track.
	private String getListeningText(AudioItem item) {
		String listeningText = "";
		if (item != null) {
			String title = item.title;
			if (title != null && title.length() > 0) {
				String album = item.album;
				String artist = item.artist, year = item.year;
				boolean haveNextLevel = false;
				if (album != null && album.length() > 0)
					haveNextLevel = true;
				boolean haveArtist = false;
				if (artist != null && artist.length() > 0)
					haveArtist = true;
				boolean haveYear = false;
				if (year != null && year.length() > 0)
					haveYear = true;
				// Parentheses are added only when at least one of album, artist or year is
				// present, joined by ", " in that order.
				if (haveNextLevel || haveArtist || haveYear) {
					title = title + " (";
					if (haveNextLevel) {
						title = title + album;
						if (haveArtist) {
							title = title + ", " + artist;
							if (haveYear)
								title = title + ", " + year;
						} else if (haveYear)
							title = title + ", " + year;
					} else if (haveArtist) {
						title = title + artist;
						if (haveYear)
							title = title + ", " + year;
					} else {
						if (haveYear)
							title = title + year;
					}
					title = title + ")";
				}
				listeningText = title;
				if (item.isRemote())
					listeningText += (listeningText.length() > 0 ? " " : "") + item.uri;
			} else {
				// With no title the uri alone is used. With neither, the text stays empty.
				String path = item.uri;
				if (path != null && path.length() > 0)
					listeningText = item.uri;
			}
		}
		if (listeningText.length() > 0)
			listeningText = getString(R.string.listening_to, listeningText);
		return listeningText;
	}

	@Override
	public void onClick(View v) {
		if (v == null)
			return;

		final int id = v.getId();

		if (id == R.id.play) {
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.resumePosition = 0;

				Intent service = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				// Plays the playlist's current index, or 0 when there is no playlist.
				service.putExtra("com.mivorio.dev661033.app997082.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
				service.putExtra("com.mivorio.dev661033.app997082.extra.PLAYER_TYPE", 0);
				startService(service);
				final String tag = getEventTag();
				final String label = getString(R.string.Audio554120_activity_title);
			}
		}
		else if (id == R.id.pause) {
			if (audioService != null)
				startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
		}
		else if (id == R.id.stop) {
			if (audioService != null)
				startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
		}
		else if (id == R.id.prev) {
			// With the service on this playlist the service steps back; otherwise only the list's
			// current index moves and the rows redraw.
			if (isCurrentPlaylistPlaying())
				startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
			else if (playlist != null) {
				playlist.previous();
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			}
			else
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
		}
		else if (id == R.id.next) {
			if (isCurrentPlaylistPlaying())
				startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
			else if (playlist != null) {
				playlist.next(Playlist.AdvanceReason.MANUAL);
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			}
			else
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
		}
		else if (id == R.id.indicator_shuffle) {
			// Toggles between SEQUENTIAL and SHUFFLE and confirms the change with a toast.
			if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
			else
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
		}
		else if (id == R.id.indicator_repeat) {
			// Cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, with a toast for each step.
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

	/**
	 * Expanding the refresh item's action view shows the progress; without the item the request is
	 * remembered in startProgressWhenReady and replayed by onCreateOptionsMenu.
	 */
	private void startRefreshAnimation() {
		if (refreshMenuItem != null) {
			MenuItemCompat.expandActionView(refreshMenuItem);
			startProgressWhenReady = false;
		}
		else
			startProgressWhenReady = true;
	}

	private void stopRefreshAnimation() {
		// Also clears any remembered request, so a menu created later does not start the
		// animation.
		if (refreshMenuItem != null)
			MenuItemCompat.collapseActionView(refreshMenuItem);
		startProgressWhenReady = false;
	}

	/**
	 * Looks the seek bar up on each call. When the service is missing or holds another playlist,
	 * the controls reset to an idle state. Otherwise the seek bar's max becomes the duration, a
	 * position or duration of -1 shows 0:00, and while playing a one-second progress poll is
	 * scheduled.
	 */
	private void updateControls() {
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar == null)
			return;

		if (audioService == null || !isCurrentPlaylistPlaying()) {
            seekBar.setEnabled(false);
            seekBar.setProgress(0);
			updatePlayPause(false);
			setCurrentTime("0:00");
			setTotalTime("0:00");
			setTrackTitle(getString(R.string.no_track));
			showCurrentTime();
			RecyclerView.Adapter adapter = recyclerView.getAdapter();
			if (adapter != null)
				adapter.notifyDataSetChanged();
            return;
        }

        seekBar.setEnabled(true);

        if (audioService.hasCurrentTrack()) {
            seekBar.setMax(audioService.getDuration());
            // The title is replaced only when the view was cleared, no status is set or the status
            // is no_track, so a text set by a broadcast, such as an error message, stays.
            if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track)))
            	setTrackTitle(audioService.getNowPlayingText());
            int currentPosition = audioService.getPosition();
			if (currentPosition != -1) {
				seekBar.setProgress(currentPosition);
				setCurrentTime(TimeFormatter.format(currentPosition));
			} else {
				seekBar.setProgress(0);
				setCurrentTime("0:00");
			}
			int totalDuration = audioService.getDuration();
			if (totalDuration != -1)
				setTotalTime(TimeFormatter.format(totalDuration));
			else
				setTotalTime("0:00");
            if (audioService.isPlaying())
            	seekBar.postDelayed(progressUpdater, 1000);
        }
        else
        	seekBar.setProgress(0);
        // Dragging always updates the time text, but seeks the service only while it holds this
        // playlist.
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if (fromUser && audioService != null) {
                    if (isCurrentPlaylistPlaying())
                    	audioService.seekTo(progress);
                    setCurrentTime(TimeFormatter.format(progress));
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) { }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) { }
        });
        updatePlayPause(audioService.isPlaying());
	}

	/**
	 * The argument goes out as the max age in milliseconds; the manager answers with
	 * PLAYLIST_LOADED, or PLAYLIST_NOT_LOADED, on which the receiver expands the playlist instead.
	 */
	private void loadPlaylist(long minTime) {
		Intent service = new Intent("com.mivorio.dev661033.app997082.Audio554120.PlaylistManager.action.LOAD", null, this, Audio554120_PlaylistManager.class);
		service.putExtra("com.mivorio.dev661033.app997082.PlaylistManager.extra.FILENAME", "Audio554120_playlist.json");
		service.putExtra("com.mivorio.dev661033.app997082.PlaylistManager.extra.MAX_AGE_MILLISECS", minTime);
		startService(service);
	}

	/**
	 * The intent carries only the file name, so the playlist is handed over through the manager's
	 * static slot before the SAVE service starts.
	 */
	private void savePlaylist() {
		Intent service = new Intent("com.mivorio.dev661033.app997082.Audio554120.PlaylistManager.action.SAVE", null, this, Audio554120_PlaylistManager.class);
		service.putExtra("com.mivorio.dev661033.app997082.PlaylistManager.extra.FILENAME", "Audio554120_playlist.json");

		Audio554120_PlaylistManager.setCurrentPlaylist(playlist);

		startService(service);
	}

	private void updatePlayPause(boolean started) {
		// Pause is shown only when started is true and the service holds this playlist; in every
		// other case play is shown.
		boolean isPlaying = started && isCurrentPlaylistPlaying();

		if (playButton == null)
			playButton = (ImageButton) findViewById(R.id.play);
		if (playButton != null)
			playButton.setVisibility(isPlaying ? View.GONE: View.VISIBLE);

		if (pauseButton == null)
			pauseButton = (ImageButton) findViewById(R.id.pause);
		if (pauseButton != null)
			pauseButton.setVisibility(isPlaying ? View.VISIBLE : View.GONE);
	}

	/**
	 * SHUFFLE only changes the tint to primary and keeps the current drawable; every other mode
	 * restores the shuffle icon in the secondary tint.
	 */
	private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
		ImageButton shuffle = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (shuffle != null) {
			switch (mode) {
			case SEQUENTIAL:
				shuffle.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
				shuffle.setColorFilter(secondaryTint, PorterDuff.Mode.SRC_IN);
				break;
			case SHUFFLE:
				shuffle.setColorFilter(primaryTint, PorterDuff.Mode.SRC_IN);
				break;
			default:
				shuffle.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
				shuffle.setColorFilter(secondaryTint, PorterDuff.Mode.SRC_IN);
				break;
			}
		}
	}

	/**
	 * ONE_TRACK uses its own icon; ONE_TRACK and ALL_TRACKS use the primary tint, OFF and other
	 * modes the secondary.
	 */
	private void updateRepeatIndicator(Playlist.RepeatMode mode) {
		ImageView repeat = (ImageView) findViewById(R.id.indicator_repeat);
		if (repeat != null) {
			switch (mode) {
			case OFF:
				repeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				repeat.setColorFilter(secondaryTint, PorterDuff.Mode.SRC_IN);
				break;
			case ONE_TRACK:
				repeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
			    repeat.setColorFilter(primaryTint, PorterDuff.Mode.SRC_IN);
				break;
			case ALL_TRACKS:
				repeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				// The next setColorFilter replaces this one, so ALL_TRACKS ends up in primaryTint.
				repeat.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
				repeat.setColorFilter(primaryTint, PorterDuff.Mode.SRC_IN);
				break;
			default:
				repeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				repeat.setColorFilter(secondaryTint, PorterDuff.Mode.SRC_IN);
				break;
			}
		}
	}
	
	/**
	 * Empty or null messages show nothing.
	 */
	private void showToast(String msg) {
		if (msg != null && msg.length() > 0) {
			if (toast == null)
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			if (toast != null) {
				toast.setText(msg);
				toast.show();
			}
		}
	}

	/**
	 * The view is looked up once and cached; onStop does not clear this field.
	 */
	private void setTotalTime(String time) {
		if (totalTimeView == null)
			totalTimeView = (TextView) findViewById(R.id.time_total);
		if (totalTimeView != null)
			totalTimeView.setText(time);
	}

	/**
	 * The view is looked up once and cached; the blinker and showCurrentTime use the same cached
	 * view.
	 */
	private void setCurrentTime(String time) {
		if (currentTimeView == null)
			currentTimeView = (TextView) findViewById(R.id.time_current);
		if (currentTimeView != null)
			currentTimeView.setText(time);
	}

	/**
	 * statusText is updated even when no title view exists, so a later updateControls can still
	 * compare against it.
	 */
	private void setTrackTitle(String title) {
		statusText = title;
	    if (trackTitleView == null)
			trackTitleView = (TextView) findViewById(R.id.track_title);
	    if (trackTitleView != null)
	        trackTitleView.setText(title);
	}

	/**
	 * Stops blinking and leaves the time visible, whatever state the last tick left it in.
	 */
	private void showCurrentTime() {
		if (blinker != null && currentTimeView != null) {
			blinker.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	// Hands the new playlist to the service, keeping the track it is currently on.
	private void syncServicePlaylist(Playlist newPlaylist) {
		if (audioService != null && newPlaylist != null) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				if (!servicePlaylist.isEqualTo(playlist)) {
					if (!servicePlaylist.isSamePlaylist(newPlaylist))
						return;
					int newTrackIndex = servicePlaylist.getCurrentIndex();
					if (newTrackIndex == -1 || !AudioItem.same(servicePlaylist.getItem(newTrackIndex), audioService.getCurrentItem())) {
						AudioItem currentItem = audioService.getCurrentItem();
						if (currentItem != null) {
							newTrackIndex = newPlaylist.indexOf(currentItem);
							if (newTrackIndex == -1)
								newTrackIndex = newPlaylist.indexOf(currentItem.uri);
						} else
							newTrackIndex = -1;
					}
					if (newPlaylist.isValidIndex(newTrackIndex))
						newPlaylist.setCurrentIndex(newTrackIndex);
				}
				// Copies the service's playback state, so the list shows the right state for the
				// current row.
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

	// Periodically update the progress bar and update the state of elapsed time
    private Runnable progressUpdater = new Runnable() {
        public void run() {
			AudioService serviceForUpdate = audioService;
			if (serviceForUpdate == null)
				return;
			if (seekBar == null)
				return;
			int currentPosition = serviceForUpdate.getPosition();
			if (currentPosition != -1) {
				seekBar.setProgress(currentPosition);
				setCurrentTime(TimeFormatter.format(currentPosition));
			} else {
				seekBar.setProgress(currentPosition);
				setCurrentTime("0:00");
			}
			if (serviceForUpdate.isPlaying())
				seekBar.postDelayed(progressUpdater,1000);
        }
    };

	// Allows an activity to monitor the state of the service
	private ServiceConnection audioConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName className, IBinder binder) {
			ServiceBinder serviceBinder = (ServiceBinder) binder;
			audioService = (AudioService) serviceBinder.serviceReference.get();
			serviceBound = true;

			updateControls();

			if (audioService != null && isCurrentPlaylistPlaying() && audioService.getState() == AudioService.PlaybackState.Paused) {
				if (blinker != null)
					blinker.start();
			}

			if (playlist != null && audioService != null) {
				Playlist servicePlaylist = audioService.getPlaylist();
				if (servicePlaylist == null || servicePlaylist.size() == 0) {
					audioService.setPlaylist(playlist);
					audioService.resumePosition = 0;
					audioService.setAutoResume(false);
				}
				else if (playlist.isSamePlaylist(servicePlaylist)) {
					// After this both fields hold the same object, so changes to one are seen by
					// the other.
					playlist = servicePlaylist;
					audioService.resumePosition = 0;
					audioService.setAutoResume(false);

					final PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
					if (adapter != null)
						adapter.setPlaylist(servicePlaylist);
				}

				if (autoPlayTrack >= 0) {
					playTrackAt(autoPlayTrack);
					autoPlayTrack = -1;
					startPlaybackOnLoad = false;
				}
				else if (startPlaybackOnLoad) {
					playTrackAt(0);
					startPlaybackOnLoad = false;
				}
			}

			updateShuffleIndicator(getShuffleMode());
			updateRepeatIndicator(getRepeatMode());
		}

		@Override
		public final void onServiceDisconnected(ComponentName className) {
			// Only clears the bound flag; audioService keeps its last value.
			serviceBound = false;
		}
	};

	// Allows an activity to monitor the state of the service
	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName className, IBinder binder) {
			ServiceBinder serviceBinder = (ServiceBinder) binder;
			audioCacheService = (AudioCacheService) serviceBinder.serviceReference.get();
			cacheBound = true;

			audioCacheService.setCurrentCache("audio_cache.dat");
			audioCacheService.mergeCache("Audio554120_cache.dat");
		}

		@Override
		public final void onServiceDisconnected(ComponentName className) {
			cacheBound = false;
			trackInfoLoader = null;
		}
	};

	/**
	 * Timer that flashes the elapsed time while playback is paused.
	 */
	private BlinkTimer blinker = new BlinkTimer(new Runnable() {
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
	 * Ignores every broadcast unless the service holds this activity's playlist. STATE_CHANGED
	 * drives the buttons, time and blinker, POSITION_CHANGED moves the seek bar,
	 * NOW_PLAYING_TEXT_CHANGED sets the title, and ERROR shows its message as the title.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			if (!isCurrentPlaylistPlaying())
				return;

			if ("com.mivorio.dev661033.app997082.broadcast.STATE_CHANGED".equals(action)) {
				String sStatus = intent.getStringExtra("com.mivorio.dev661033.app997082.extra.STATE");
				int playerType = intent.getIntExtra("com.mivorio.dev661033.app997082.extra.PLAYER_TYPE", 0);
				// The STATE extra must be a PlaybackState constant name; valueOf throws otherwise.
				switch (AudioService.PlaybackState.valueOf(sStatus)) {
					case Preparing:
						final AudioService serviceForUpdate = audioService;
						if (serviceForUpdate != null)
							setTrackTitle(serviceForUpdate.getNowPlayingText());
						updatePlayPause(true);
						showCurrentTime();
						if (seekBar != null)
							seekBar.setProgress(0);
						setCurrentTime("0:00");
						break;
					case Playing:
						updateControls();
						updatePlayPause(true);
						showCurrentTime();
						break;
					case Paused:
						updatePlayPause(false);
						if (blinker != null)
							blinker.start();
						break;
					case Stopped:
						if (seekBar == null)
							seekBar = (SeekBar) findViewById(R.id.seekbar);
						if (seekBar != null)
							seekBar.setProgress(0);
						setCurrentTime("0:00");
						updatePlayPause(false);
						showCurrentTime();
						// On stop the title is blanked unless it already shows no_track.
						if (statusText != null && !statusText.equals(getString(R.string.no_track)))
							setTrackTitle("");
						break;
					default:
						break;
				}
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
				return;
			}
			if ("com.mivorio.dev661033.app997082.broadcast.POSITION_CHANGED".equals(action)) {
				if (seekBar != null) {
					final int position = intent.getIntExtra("com.mivorio.dev661033.app997082.extra.SEEK_POSITION", 0);
					seekBar.setProgress(position);
					setCurrentTime(TimeFormatter.format(position));
				}
				return;
			}
			if ("com.mivorio.dev661033.app997082.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String nowPlayingText = intent.getStringExtra("com.mivorio.dev661033.app997082.extra.NOW_PLAYING_TEXT");
				// An empty text becomes no_track; while stopped, a non-default title is blanked
				// instead of showing the text.
				if (nowPlayingText == null || nowPlayingText.length() == 0)
					nowPlayingText = getString(R.string.no_track);
				else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped) {
					if (statusText != null && !statusText.equals(getString(R.string.no_track)))
						nowPlayingText = "";
				}
				setTrackTitle(nowPlayingText);
				return;
			}
			// The condition reduces to the ERROR action; TRACK_CHANGED has no effect in this
			// receiver.
			if (!"com.mivorio.dev661033.app997082.broadcast.TRACK_CHANGED".equals(action)
					&& "com.mivorio.dev661033.app997082.broadcast.ERROR".equals(action)) {
				String errorText = intent.getStringExtra("com.mivorio.dev661033.app997082.extra.ERROR_MESSAGE");
				if (errorText != null)
					setTrackTitle(errorText);
            }
		}

    }

	public class SetRingtoneReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			if ("com.mivorio.dev661033.app997082.SetRingtoneService.RINGTONE_SET".equals(action)) {
			}
			else if ("com.mivorio.dev661033.app997082.SetRingtoneService.ERROR".equals(action)) {
			}
		}
	}

	/**
	 * LOADED decides, before swapping, whether the service should adopt the new playlist, applies
	 * the stored modes, syncs, refreshes list and indicators, saves and stops the animation.
	 * NOT_LOADED falls back to expansion. EXPANDED does the same as LOADED without the save, since
	 * expandPlaylist already asked the manager to save after expanding.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();

			if ("com.mivorio.dev661033.app997082.Audio554120.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				boolean changeCurrentPlaylist = true;
				// && binds tighter than ||: no service gives false, and a service with no playlist
				// or the same playlist gives true. Example: service on another playlist leaves
				// changeCurrentPlaylist false, so its playback is not replaced.
				if (audioService == null || audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist))
					changeCurrentPlaylist = false;
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist loadedPlaylist = Audio554120_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);
					updateList();
					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());
					savePlaylist();
					if (changeCurrentPlaylist) {
						// changeCurrentPlaylist is true only with a non-null service, so this call
						// cannot reach a null service.
						audioService.setPlaylist(playlist);
						audioService.resumePosition = 0;
					}
					updateControls();
					if (audioService != null && isCurrentPlaylistPlaying() && audioService.getState() == AudioService.PlaybackState.Paused) {
						if (blinker != null)
							blinker.start();
					}
				}
				stopRefreshAnimation();
			}
			else if ("com.mivorio.dev661033.app997082.Audio554120.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
				expandPlaylist();
			else if ("com.mivorio.dev661033.app997082.Audio554120.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				boolean changeCurrentPlaylist = true;
				if (audioService == null || audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist))
					changeCurrentPlaylist = false;
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist expandedPlaylist = Audio554120_PlaylistManager.getCurrentPlaylist();
				if (expandedPlaylist != null) {
					playlist = expandedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);
					updateList();
					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());
					if (changeCurrentPlaylist) {
						audioService.setPlaylist(playlist);
						audioService.resumePosition = 0;
					}
				}

				stopRefreshAnimation();
			}
			else if ("com.mivorio.dev661033.app997082.Audio554120.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
			}
			else if ("com.mivorio.dev661033.app997082.Audio554120.PlaylistManager.broadcast.ERROR".equals(action)) {
				// Loading and expanding errors stop the refresh animation; a saving error changes
				// nothing on screen.
				String sStatus = intent.getStringExtra("com.mivorio.dev661033.app997082.PlaylistManager.extra.STATUS");
				if (sStatus != null) {
					PlaylistStatus status = PlaylistStatus.valueOf(sStatus);
					switch (status) {
						case ERROR_SAVING:
							break;
						case ERROR_LOADING:
							stopRefreshAnimation();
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

	public class AudioCacheServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
		}

	}

	/**
	 * Walks the owner's playlist in the background and corrects each item's cache record: cached
	 * items whose file cannot be confirmed lose the flag, and DOWNLOADED items become cached or
	 * fall back to NONE. With a service it also downloads queued remote non-live items when
	 * auto-download is on, turns stale PLAYING or STREAMING marks into STOPPED, and marks the
	 * current item. owner must be set before execute; onPostExecute redraws the list only when
	 * something changed.
	 */
	final class CacheSyncTask extends AsyncTask {
		Audio554120 owner;

		@Override
		protected final void onPostExecute(Object result) {
			boolean changed = (Boolean) result;
			if (isCancelled())
				return;
			if (changed) {
				if (owner.recyclerView != null) {
					RecyclerView.Adapter adapter = owner.recyclerView.getAdapter();
					if (adapter != null)
						adapter.notifyDataSetChanged();
				}
			}
		}

		@Override
		protected final void onCancelled() {
		}

		@Override
		protected final Object doInBackground(Object[] params) {
			boolean changed = false;
			if (owner.playlist != null && owner.audioCacheService != null) {
				boolean protectFiles = CacheSettings.isCacheEnabled();
				boolean autoDownload = CacheSettings.isAutoDownloadEnabled();
				if (owner.audioService != null) {
					boolean isCurrentPlaylist = owner.playlist.isSamePlaylist(owner.audioService.getPlaylist());
					AudioItem currentItem = isCurrentPlaylist ? owner.audioService.getCurrentItem() : AudioItem.empty();

					int itemCount = owner.playlist.size();
					String fileName;
					AudioItem item;
					for (int index = 0; index < itemCount; ++index) {
						// Checked per item so the cancel in onStop ends the walk early.
						if (isCancelled())
							break;
						item = owner.playlist.getItem(index);
						if (item == null)
							continue;
						fileName = item.uri;

						boolean isCurrentItem = item.matches(currentItem);
						if (owner.audioCacheService.containsItem(fileName)) {
							CacheItem cacheItem = owner.audioCacheService.getCacheItem(fileName);
							if (cacheItem.cached) {
								// When protectFiles is false, fileExists is false whatever is on
								// disk, so the cached flag is cleared.
								boolean fileExists = protectFiles &&
										owner.audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 &&
										(new File(owner.audioCacheService.getItemPath(cacheItem.fileName))).exists();
								if (!fileExists) {
									owner.audioCacheService.setItemFlag(fileName, false);
									changed = true;
								}
							} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
								boolean fileExists = protectFiles &&
										owner.audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 &&
										(new File(owner.audioCacheService.getItemPath(cacheItem.fileName))).exists();
								if (fileExists)
									owner.audioCacheService.setItemFlag(fileName, true);
								else
									owner.audioCacheService.setItemStatus(fileName, CacheItem.CacheState.NONE);
								changed = true;
							}

							CacheItem.CacheState status = cacheItem.state;
							if (autoDownload && status == CacheItem.CacheState.QUEUED) {
								if (item.isRemote() && !item.type.isLiveStream())
									owner.audioCacheService.download(item.uri);
							} else if (status == CacheItem.CacheState.PLAYING || status == CacheItem.CacheState.STREAMING) {
								// Only the service's current item on the current playlist may keep
								// a PLAYING or STREAMING mark.
								if (!isCurrentPlaylist || !isCurrentItem) {
									owner.audioCacheService.setItemStatus(fileName, CacheItem.CacheState.STOPPED);
									changed = true;
								}
							}
						}
						// The current item gets STREAMING or PLAYING while playing and PAUSED
						// while paused; when stopped its record is left as is.
						if (isCurrentPlaylist && isCurrentItem) {
							if (owner.audioService.isPlaying()) {
								if (owner.audioService.isStreaming())
									owner.audioCacheService.setItemStatus(fileName, CacheItem.CacheState.STREAMING);
								else
									owner.audioCacheService.setItemStatus(fileName, CacheItem.CacheState.PLAYING);
								changed = true;
							} else if (owner.audioService.isPaused()) {
								owner.audioCacheService.setItemStatus(fileName, CacheItem.CacheState.PAUSED);
								changed = true;
							}
						}
					}
				} else {
					// Without a service only the file checks run; play marks are left untouched.
					int itemCount = owner.playlist.size();
					String fileName;
					AudioItem item;
					for (int index = 0; index < itemCount; ++index) {
						if (isCancelled())
							break;
						item = owner.playlist.getItem(index);
						if (item == null)
							continue;
						fileName = item.uri;

						if (owner.audioCacheService.containsItem(fileName)) {
							CacheItem cacheItem = owner.audioCacheService.getCacheItem(fileName);
							if (cacheItem.cached) {
								boolean fileExists = protectFiles &&
										owner.audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 &&
										(new File(owner.audioCacheService.getItemPath(cacheItem.fileName))).exists();
								if (!fileExists) {
									owner.audioCacheService.setItemFlag(fileName, false);
									changed = true;
								}
							} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
								boolean fileExists = protectFiles &&
										owner.audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 &&
										(new File(owner.audioCacheService.getItemPath(cacheItem.fileName))).exists();
								if (fileExists)
									owner.audioCacheService.setItemFlag(fileName, true);
								else
									owner.audioCacheService.setItemStatus(fileName, CacheItem.CacheState.NONE);
								changed = true;
							}
						}
					}
				}
			} else {
				if (owner.playlist != null) {
					AudioCacheService cacheService = owner.audioCacheService;
				}
			}
			return changed;
		}
	}
}
