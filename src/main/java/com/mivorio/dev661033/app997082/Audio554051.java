/*
 * Shows a playlist of audio tracks, drives a bound playback service from it, and offers per-track
 * actions such as track info, sharing, downloading and setting a ringtone. onCreate either builds
 * the playlist at once from resource arrays or asks the playlist manager service to load or expand
 * it. onStart binds the playback service and registers three local broadcast receivers. Broadcasts
 * from the service and the manager then update the list, title, seek bar and buttons, and onStop
 * saves, unbinds and unregisters. Most UI updates are gated on isCurrentPlaylistPlaying, so the
 * screen only mirrors the service while the service holds this activity's playlist. Shuffle and
 * repeat modes persist in shared preferences, and ringtone actions pass a write-settings step and
 * then a storage-permission step before SetRingtoneService is started.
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
 * The activity serves as click listener for the player buttons and as both the context-menu and
 * item-click listener of the PlaylistAdapter; refreshTrackList passes this instance to the adapter
 * for all three roles.
 */
public class Audio554051 extends MivorioActivity implements View.OnClickListener,
		PlaylistAdapter.ContextMenuListener, PlaylistAdapter.ItemClickListener {
	private static boolean enabledByDefault = true;

	/**
	 * Static, so one AdConfig is shared by every instance of this activity; isAdEnabled queries it
	 * with the key "none".
	 */
	private static MivorioActivity.AdConfig activityHelper = new MivorioActivity.AdConfig();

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
		return getString(R.string.Audio554051_activity_title);
	}

	@Override
	protected final void setContentLayout() {
		setContentView(R.layout.audio_main);
	}

	/**
	 * Created lazily by showToast and then reused, so a new message replaces the text of the shown
	 * toast instead of queuing another one.
	 */
	private Toast toast = null;
	/**
	 * Last toolbar color other than -1 passed to onToolbarColorsChanged, used as the background of
	 * the controls bar.
	 */
	private int controlsColor;
	/**
	 * ARGB value with alpha 0xDF, that is 223 of 255 or about 87 percent opaque; applyThemeColors
	 * replaces it when the toolbar theme supplies a text color. Used to tint the active controls.
	 */
	private int themeColor = 0xDFFFFFFF; // translucent white
	/**
	 * Tint for the shuffle and repeat indicators while their mode is off; applyThemeColors derives
	 * it from the toolbar text color and themeColor.
	 */
	private int inactiveColor = 0xDFFFFFFF; // translucent white

	/**
	 * Rotation of the default display read in onCreate; stays -1 when no display is returned.
	 */
	private int displayRotation = -1;

	/**
	 * Mirror of the title line, written by setTitleText and saved in instance state; several
	 * handlers compare it with the no_track string to decide whether a now-playing text may
	 * replace it.
	 */
	private String statusText;

	/**
	 * Used to store the reference to the music playback service.
	 */
	private AudioService playerService;
	/**
	 * Set to <code>true</code> if {@link #serviceConnection} is connected to the playback service.
	 */
	private boolean serviceBound = false;
	/**
	 * Set to <code>true</code> if binding to the {@link #playerService} service is in process.
	 */
	private boolean bindRequested = false;

	/**
	 * When true the share item is forced into the action bar with the share icon; when false
	 * onCreateOptionsMenu removes it.
	 */
	private boolean shareMenuEnabled = true;

	/**
	 * Set only through cacheConnection; while it is null the context actions fall back to sending
	 * intents to AudioCacheService.
	 */
	private AudioCacheService cacheService;
	private boolean cacheBound;
	/**
	 * The three receivers are created and registered in onStart and unregistered and nulled in
	 * onStop; the null checks keep one registration per start/stop cycle.
	 */
	private AudioServiceReceiver playbackReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	private LocalBroadcastManager broadcastManager;
	/**
	 * Background sync of cache flags; onStop cancels it so it does not outlive the visible
	 * activity.
	 */
	private CacheSyncTask cacheTask;
	private PlaylistLoadTask cacheMonitor;
	/**
	 * Re-read from PodcastPreferences on every onStart.
	 */
	private PlayerType playbackMode = PlayerType.STREAM;

	/**
	 * Set to <code>true</code> to enable the ringtone menu item in the context menu.
	 */
	private boolean ringtoneEnabled = false;
	/**
	 * Set to <code>true</code> to enable the notification sound menu item in the context menu.
	 */
	private boolean notificationEnabled = false;
	/**
	 * Set to <code>true</code> to enable the alarm sound menu item in the context menu.
	 */
	private boolean alarmEnabled = false;
	/**
	 * Gates the Share entry, group 4, both when the context menu is built and when it is handled.
	 */
	private boolean shareContextEnabled = true;

	protected LinearLayoutManager layoutManager;
	protected RecyclerView trackList;

	private TextView titleView;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private SeekBar seekBar;

	/**
	 * Resource id used to look up the app name for the fallback share text; -1 until onCreate
	 * fills it from AppInfo.
	 */
	int themeId = -1;

	/**
	 * Phase of the blinking time label; BlinkTimer runs the runnable below, which flips the label
	 * between visible and invisible on each tick while playback is paused.
	 */
	private boolean blinkState = false;
	private BlinkTimer blinker = new BlinkTimer(new Runnable() {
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
	 * Created with the activity, so it posts onto the thread that built the activity; the
	 * track-info paths use it to run dialog changes there.
	 */
	private final Handler handler = new Handler();

	/**
	 * Polls the service position once a second. It reposts itself only while the service reports
	 * playing, so the loop ends on pause or stop, and it does nothing once onStop has cleared
	 * seekBar.
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public void run() {
			if (playerService != null) {
				if (seekBar != null) {
					int seekPos = playerService.getPosition();
					// A position of -1 means the service has none; the label then shows 0:00.
					if (seekPos != -1) {
						seekBar.setProgress(seekPos);
						setCurrentTime(TimeFormatter.format(seekPos));
					} else {
						seekBar.setProgress(seekPos);
						setCurrentTime("0:00");
					}

					// check again periodically
					if (playerService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000L);
					}
				}
			}
		}
	};

	/**
	 * The refresh menu item, kept only while needRefreshAction is true so the spinner can be
	 * started or stopped on it.
	 */
	private MenuItem refreshItem;
	/**
	 * True when a spinner was requested before the options menu existed; onCreateOptionsMenu
	 * starts it and instance state carries it across recreation.
	 */
	private boolean startProgressPending;
	private boolean needRefreshAction;
	/**
	 * Requests playback of the first track once both playlist and service are present; every
	 * consumer resets it to false.
	 */
	private boolean startPlaybackPending;
	private boolean playlistExpandable;
	/**
	 * True between onRetainCustomNonConfigurationInstance and the next onPause.
	 */
	private boolean configRetained;

	/**
	 * Content of the track info dialog (id 2); it is saved in instance state so a recreated
	 * activity shows the same fields.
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
	 * Track whose info is being fetched behind the progress dialog (id 3); onPrepareDialog starts
	 * the fetch from it, and it is saved so the fetch can restart after recreation.
	 */
	AudioItem pendingItem;
	TrackInfoTask pendingTask;
	/**
	 * Stream URL whose metadata fetch last failed; dialog 3 shows basic info for that URL instead
	 * of fetching again. Declared volatile so a write made on one thread is seen by reads on
	 * another.
	 */
	volatile String lastBadHtml;
	/**
	 * Root view of dialog 2, inflated in onCreateDialog; onPrepareDialog fills it and
	 * onSaveInstanceState reads its scroll position.
	 */
	private View trackInfoView;

	/**
	 * The index of the track to auto-play.
	 */
	private int autoPlayTrack = -1;

	private Playlist playlist;

	/**
	 * The playback service connection.
	 */
	private ServiceConnection serviceConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName name, IBinder binder) {
			// The reference can yield null, so every later step re-checks playerService before
			// using it.
			playerService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
			serviceBound = true;
			// Refreshes seek bar, title and buttons from the service before the playlist is
			// reconciled below.
			updateControls();
			if (playerService != null && isCurrentPlaylistPlaying()
					&& playerService.getState() == AudioService.PlaybackState.Paused) {
				// Keep the time blinking while playback is paused
				startTimeBlink();
			}
			if (playlist != null && playerService != null) {
				Playlist serviceList = playerService.getPlaylist();
				// A non-empty service list that isSamePlaylist matches is adopted, so this
				// activity shows the instance that is actually playing, with its order and current
				// index. A service with no list receives ours. A service playing some other list
				// is left untouched.
				if (serviceList != null && serviceList.size() != 0) {
					if (playlist.isSamePlaylist(serviceList)) {
						playlist = serviceList;
						playerService.resumePosition = 0;
						playerService.setAutoResume(false);
						PlaylistAdapter arrayAdapter = (PlaylistAdapter) trackList.getAdapter();
						if (arrayAdapter != null) {
							arrayAdapter.setPlaylist(serviceList);
						}
					}
				} else {
					playerService.setPlaylist(playlist);
					playerService.resumePosition = 0;
					playerService.setAutoResume(false);
				}
				// An explicit track index from the intent wins over the generic start request,
				// which plays track 0; both are cleared so a later reconnect does not play again.
				if (autoPlayTrack >= 0) {
					playTrack(autoPlayTrack);
					autoPlayTrack = -1;
					startPlaybackPending = false;
				} else if (startPlaybackPending) {
					playTrack(0);
					startPlaybackPending = false;
				}
			}
			// Indicators are redrawn from the saved modes, which may differ from what the adopted
			// service list carried.
			updateModeButtons();
		}

		@Override
		public final void onServiceDisconnected(ComponentName name) {
			// Only the flag is cleared; the playerService reference stays until onDestroy nulls
			// it.
			serviceBound = false;
		}
	};

	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName name, IBinder binder) {
			// Selects audio_cache.dat as the current cache and then calls mergeCache with the
			// activity's own cache file name.
			cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
			cacheBound = true;
			cacheService.setCurrentCache("audio_cache.dat");
			cacheService.mergeCache("Audio554051_cache.dat");
		}

		@Override
		public final void onServiceDisconnected(ComponentName name) {
			cacheBound = false;
			// Dropping the monitor on disconnect means a later connection starts without one.
			cacheMonitor = null;
		}
	};

	/**
	 * Yields "audio_event": "Audio" lowercased is "audio", then "_event" is appended.
	 */
	private static String getEventCategory() {
		return "Audio".toLowerCase() + "_event";
	}

	/**
	 * Initializes the <code>Activity</code>.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Obtained here because onStart registers all three receivers with it.
		broadcastManager = LocalBroadcastManager.getInstance(this);

		setActivityTitle(R.string.Audio554051_activity_title);

		// The stub is inflated at most once; NO_ID leaves the inflated root with the id from its
		// own layout rather than one assigned by the stub. A null stub means it was already
		// inflated or is absent from this layout.
		ViewStub controlsStub = (ViewStub) findViewById(R.id.music_controls);
		if (controlsStub != null) {
			controlsStub.setLayoutResource(R.layout.music_controls);
			controlsStub.setInflatedId(View.NO_ID);
			View controls = controlsStub.inflate();
			if (controls == null) {
				controlsStub.setVisibility(View.GONE);
			}
		}

		// The button fields may still be null here; they are looked up after inflation, and every
		// click is routed to onClick.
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

		trackList = (RecyclerView) findViewById(R.id.recycler);
		// Fixed size lets RecyclerView skip re-measuring itself when the adapter contents change.
		trackList.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		trackList.setLayoutManager(layoutManager);

		if (themeId == -1) {
			themeId = AppInfo.getAppNameResId(this);
		}

		// True when the saved state shows the info dialog open or a fetch in progress; either case
		// requests a fresh playlist load (maximum age 0) instead of accepting a cached one.
		boolean gettingTrackInfo;
		if (savedInstanceState != null) {
			gettingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			showingTrackInfo = gettingTrackInfo;
			// Keys here must match those written in onSaveInstanceState, including the spelling
			// "LastBad7Html".
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			// A restored item marks a fetch in progress, so the progress dialog's onPrepareDialog
			// can restart it.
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
			if (statusText != null) {
				setTitleText(statusText);
			}
			startProgressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		} else {
			gettingTrackInfo = false;
		}

		// See if we need to auto-play a track
		Intent intent = getIntent();
		// Only on a fresh start, so a rotation or other recreation does not restart the track from
		// the launching intent.
		if (intent != null && savedInstanceState == null) {
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}

		startPlaybackPending = false;

		// While the manager is idle, an expandable playlist is loaded asynchronously and a fixed
		// one is built synchronously. The 86400000 ms maximum age is 24 × 60 × 60 × 1000, one day.
		if (!Audio554051_PlaylistManager.isLoadingOrExpanding(this)) {

			playlistExpandable = Playlist.isExpandable(
					this,
					R.array.Audio554051_track_types,
					R.array.Audio554051_track_files
			);
			if (playlistExpandable) {

				// Show the refresh action
				needRefreshAction = true;

				// Don't use a cached playlist if we're showing track info
				loadPlaylist(!showingTrackInfo && !gettingTrackInfo ? 86400000L : 0L);

			} else {

				// The folder is the asset sub-folder used to resolve track files, and the id is
				// this class's name, the same id that expandPlaylist gives its builder.
				Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
				builder.folder = "Audio554051/playlist_3";
				Playlist.PlaylistBuilder trackBuilder = builder.addTracks(this,
						R.array.Audio554051_track_files,
						R.array.Audio554051_track_titles,
						R.array.Audio554051_track_descriptions,
						R.array.Audio554051_track_types);
				trackBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
				trackBuilder.shuffleMode = getShuffleMode();
				trackBuilder.repeatMode = getRepeatMode();
				trackBuilder.id = getClass().getName();
				playlist = trackBuilder.build();

				// The playlist exists at once here, so the list is shown and any pending auto-play
				// is tried without waiting for a broadcast.
				refreshTrackList();
			}

		} else {

			// We might need to show a progress spinner if the playlist manager is currently expanding the list
			if (savedInstanceState == null) {
				// The manager is already loading or expanding, so no new request is sent; its
				// result arrives through PlaylistManagerReceiver once onStart registers it. Only a
				// fresh start recomputes the refresh flags, since recreation restored them.
				playlistExpandable = Playlist.isExpandable(
						this,
						R.array.Audio554051_track_types,
						R.array.Audio554051_track_files
				);
				needRefreshAction = playlistExpandable;
			}

			if (Audio554051_PlaylistManager.isExpanding(this)) {
				startRefreshing();
			}
		}

		// Set this activity to react to volume hardware buttons
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdHelper.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

		WindowManager windowMgr = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
		Display display = windowMgr.getDefaultDisplay();
		if (display != null) {
			displayRotation = display.getRotation();
		}

		// -1 asks applyThemeColors to derive the color from the toolbar theme.
		applyThemeColors(-1);
	}

	/**
	 * A themeColor of -1 derives the active color from the toolbar theme's text color. Because
	 * opaque white 0xFFFFFFFF is also -1 as an int, passing that color takes the derive branch.
	 * The active color tints play, pause, prev, next and the time and title text; the secondary
	 * color tints the shuffle and repeat indicators.
	 */
	private void applyThemeColors(int themeColor) {
		if (themeColor == -1) {
			int theme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
			if (theme != 0) {
				this.themeColor = ThemeUtils.getControlColor(ThemeUtils.getTextColor(this, theme));
			}
		} else {
			this.themeColor = themeColor;
		}
		// Starts equal to the active color so the indicators still get a tint when the theme
		// attribute resolves to 0.
		inactiveColor = this.themeColor;
		int theme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
		if (theme != 0) {
			inactiveColor = ThemeUtils.getSecondaryColor(ThemeUtils.getTextColor(this, theme), this.themeColor);
		}
		ImageView playButton = (ImageView) findViewById(R.id.play);
		if (playButton != null) {
			// SRC_IN keeps each icon's alpha shape and replaces its pixels with the given color.
			playButton.setColorFilter(this.themeColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView pauseButton = (ImageView) findViewById(R.id.pause);
		if (pauseButton != null) {
			pauseButton.setColorFilter(this.themeColor, PorterDuff.Mode.SRC_IN);
		}
		TextView titleView = (TextView) findViewById(R.id.track_title);
		if (titleView != null) {
			titleView.setTextColor(this.themeColor);
		}
		TextView currentView = (TextView) findViewById(R.id.time_current);
		if (currentView != null) {
			currentView.setTextColor(this.themeColor);
		}
		ImageView prevButton = (ImageView) findViewById(R.id.prev);
		if (prevButton != null) {
			prevButton.setColorFilter(this.themeColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView nextButton = (ImageView) findViewById(R.id.next);
		if (nextButton != null) {
			nextButton.setColorFilter(this.themeColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView shuffleButton = (ImageView) findViewById(R.id.indicator_shuffle);
		if (shuffleButton != null) {
			shuffleButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView repeatButton = (ImageView) findViewById(R.id.indicator_repeat);
		if (repeatButton != null) {
			repeatButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		}
		TextView totalLabel = (TextView) findViewById(R.id.time_total);
		if (totalLabel != null) {
			totalLabel.setTextColor(this.themeColor);
		}
	}

	/**
	 * Colors the player controls background and applies the accent color to the controls.
	 */
	@Override
	protected final void onToolbarColorsChanged(int themeColor, int textColor) {
		// A toolbar color of -1 leaves the controls background unchanged; the text color then goes
		// to applyThemeColors, where -1 again means derive from the theme.
		int color = themeColor;
		if (color != -1) {
			controlsColor = color;
			LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
			if (controls != null) {
				controls.setBackgroundColor(controlsColor);
			}
		}

		applyThemeColors(textColor);
	}

	@Override
	protected final String getActivityType() {
		return "Audio";
	}

	@Override
	public void onStart() {
		super.onStart();

		playbackMode = PodcastPreferences.getPlayerType(this);

		// bindRequested stops a second bindService while the first connection is still pending;
		// onStop clears both flags. The START action with player type 0 is also the intent the
		// service receives on bind.
		if (!serviceBound && !bindRequested) {
			bindRequested = true;
			Intent serviceIntent = new Intent("com.mivorio.dev661033.app997082.audio.action.START",
				null, this, AudioService.class);
			serviceIntent.putExtra("com.mivorio.dev661033.app997082.extra.PLAYER_TYPE", 0);
			bindService(serviceIntent, serviceConnection, Context.BIND_AUTO_CREATE);
		}

		// Create and register service broadcast receiver
		if (playbackReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev661033.app997082.broadcast.STATE_CHANGED");
			filter.addAction("com.mivorio.dev661033.app997082.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.mivorio.dev661033.app997082.broadcast.POSITION_CHANGED");
			filter.addAction("com.mivorio.dev661033.app997082.broadcast.TRACK_CHANGED");
			filter.addAction("com.mivorio.dev661033.app997082.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playbackReceiver = new AudioServiceReceiver();
			if (playbackReceiver != null) {
				broadcastManager.registerReceiver(playbackReceiver, filter);
			}
		}

		// Create and register ringtone service broadcast receiver
		if (ringtoneReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev661033.app997082.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.mivorio.dev661033.app997082.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null) {
				broadcastManager.registerReceiver(ringtoneReceiver, filter);
			}
		}

		// Create and register playlist manager broadcast receiver
		if (playlistReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev661033.app997082.Audio554051.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.mivorio.dev661033.app997082.Audio554051.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.mivorio.dev661033.app997082.Audio554051.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.mivorio.dev661033.app997082.Audio554051.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.mivorio.dev661033.app997082.Audio554051.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null) {
				broadcastManager.registerReceiver(playlistReceiver, filter);
			}
		}

		// Until the service connects this shows the empty state: disabled seek bar, 0:00 times and
		// the no_track title.
		updateControls();
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		if (playlistExpandable) {
			AdHelper.refresh();
			PlaylistStatus status = Audio554051_PlaylistManager.getStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (status == PlaylistStatus.SAVED) {
				loadPlaylist(86400000L);
			}
		}
	}

	/**
	 * Returns <code>true</code> if the current playlist is playing.
	 */
	private boolean isCurrentPlaylistPlaying() {
		// True when the service holds a playlist that isSamePlaylist matches with ours; the play
		// state is not checked, so a paused or stopped service also counts.
		boolean result = (playerService != null && playlist != null && playlist.isSamePlaylist(playerService.getPlaylist()));
		return result;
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

		// Scroll position and playlist state are written on every pause, so restoreListPosition
		// has them after any kind of exit.
		saveListState();

		configRetained = false;
	}

	@Override
	public final void reloadAds() {
		super.reloadAds();

		AdHelper.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}

	@Override
	public void onStop() {
		super.onStop();

		// Skipped while the manager is already saving or expanding, so no second save request is
		// issued during one in progress.
		if (playlistExpandable && !Audio554051_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylist();
		}

		if (cacheTask != null) {
			cacheTask.cancel(true);
			cacheTask = null;
		}
		// A pending bind has already registered the connection, so it must be unbound even before
		// onServiceConnected arrives.
		if (serviceBound || bindRequested) {
			unbindService(serviceConnection);
			serviceBound = false;
			bindRequested = false;
		}

		if (playbackReceiver != null) {
			broadcastManager.unregisterReceiver(playbackReceiver);
			playbackReceiver = null;
		}

		if (ringtoneReceiver != null) {
			broadcastManager.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}

		if (playlistReceiver != null) {
			broadcastManager.unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}

		// Cleared so they are looked up again after a restart; with seekBar null, progressUpdater
		// stops rescheduling itself.
		titleView = null;
		seekBar = null;

		stopTimeBlink();
		stopRefreshing();
	}

	@Override
	public void onDestroy() {
		// cancel(true) keeps the task from delivering its result to this instance after it is
		// destroyed.
		if (pendingTask != null) {
			pendingTask.cancel(true);
			pendingTask = null;
		}

		pendingItem = null;

		playerService = null;

		super.onDestroy();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		// Marks that this instance is being retained across a configuration change; onPause resets
		// the flag.
		configRetained = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * Saves state that must be available when this activity is restarted.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		// Save data about the task currently retrieving track info
		if (pendingItem != null) {
			// Writing the item lets onCreate recognize a fetch in progress and restart it from
			// onPrepareDialog.
			outState.putParcelable("GettingTrackInfo", pendingItem);
		}
		outState.putString("LastBad7Html", lastBadHtml);

		// Save the contents of the displayed Track Info dialog fields
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The scroll offset is read only from a dialog that is open; otherwise no offset is
		// written and onCreate restores 0.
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

		// Save data needed to properly restore the progress spinner for the refresh action
		outState.putBoolean("StartProgressWhenActionReady", startProgressPending);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	/**
	 * Asks the playlist manager to expand the playlist.
	 */
	private void expandPlaylist() {
		// Builds an empty playlist with folder, modes and id and hands it to the manager through
		// setCurrentPlaylist before starting the service. The extras carry the resource ids of the
		// track arrays and the JSON file name, and SAVE_AFTER_EXPANDING asks for the expanded list
		// to be saved too.
		Intent intent = new Intent("com.mivorio.dev661033.app997082.Audio554051.PlaylistManager.action.EXPAND",
				null, getApplicationContext(), Audio554051_PlaylistManager.class);

		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
		builder.folder = "Audio554051/playlist_3";
		builder.source = Playlist.PlaylistSource.AUTOMATIC;
		builder.shuffleMode = getShuffleMode();
		builder.repeatMode = getRepeatMode();
		builder.id = getClass().getName();

		Audio554051_PlaylistManager.setCurrentPlaylist(builder.build());

		intent.putExtra("com.mivorio.dev661033.app997082.PlaylistManager.extra.FILES_RES_ID",
				R.array.Audio554051_track_files);
		intent.putExtra("com.mivorio.dev661033.app997082.PlaylistManager.extra.TITLES_RES_ID",
				R.array.Audio554051_track_titles);
		intent.putExtra("com.mivorio.dev661033.app997082.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
				R.array.Audio554051_track_descriptions);
		intent.putExtra("com.mivorio.dev661033.app997082.PlaylistManager.extra.TRACK_TYPES_RES_ID",
				R.array.Audio554051_track_types);
		intent.putExtra("com.mivorio.dev661033.app997082.PlaylistManager.extra.FILENAME", "Audio554051_playlist.json");
		intent.putExtra("com.mivorio.dev661033.app997082.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);

		// The spinner stays on until PLAYLIST_EXPANDED or an ERROR_EXPANDING status arrives.
		startRefreshing();
	}

	/**
	 * Updates the track list adapter.
	 */
	private void refreshTrackList() {
		if (trackList == null) {
			return;
		}

		// The adapter is created once; later calls swap in the current playlist so the list keeps
		// its scroll position and listeners.
		if (trackList.getAdapter() == null) {
			trackList.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio554051));
		} else {
			PlaylistAdapter adapter = (PlaylistAdapter) trackList.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(this.playlist);
			}
		}

		restoreListPosition();

		// Should we start playing too?
		if (playlist != null && playerService != null) {
			// A pending request plays only when the service is stopped, or is paused on another
			// list. Example: autoPlayTrack 2 with the service paused on this same list plays
			// nothing, yet autoPlayTrack still becomes -1.
			if (autoPlayTrack >= 0) {
				// Start playing if the player isn't running or if it is running a different playlist.
				boolean sameList = playlist.isSamePlaylist(playerService.getPlaylist());
				if (playerService.isStopped() || (playerService.isPaused() && !sameList)) {
					playTrack(autoPlayTrack);
				}
				autoPlayTrack = -1;
			} else if (startPlaybackPending) {
				// Start playing if the player isn't running or if it is running a different playlist.
				boolean sameList = playlist.isSamePlaylist(playerService.getPlaylist());
				if (playerService.isStopped() || (playerService.isPaused() && !sameList)) {
					playTrack(0);
				}
			}
			startPlaybackPending = false;
		}
	}

	@Override
	public final void onItemClick(int trackPosition) {
		// Negative positions, as RecyclerView's NO_POSITION of -1, are ignored.
		if (trackPosition < 0) {
			return;
		}

		playTrack(trackPosition);

		getEventCategory();
		getString(R.string.Audio554051_activity_title);
	}

	/**
	 * Plays the track at the specified position.
	 *
	 * @param trackIndex The index of the track to play.
	 */
	private void playTrack(int trackIndex) {
		// The index is set on this activity's list first, so the service receives it already
		// positioned on the chosen track.
		if (playlist != null) {
			playlist.setCurrentIndex(trackIndex);
		}

		PlaylistAdapter arrayAdapter = (PlaylistAdapter) trackList.getAdapter();
		// An index the adapter has no item for ends here, with no intent sent.
		AudioItem playedItem = arrayAdapter != null ? arrayAdapter.getItem(trackIndex) : null;
		if (playedItem != null) {
			if (playerService != null) {
				playerService.setPlaylist(playlist);
				playerService.resumePosition = 0;
				playerService.setAutoResume(false);
				// startService keeps playback running independently of this binding; TRACK_INDEX
				// tells the service which entry to play.
				Intent intent = new Intent(playerService.getPlayAction(), null, this, playerService.getClass());
				intent.putExtra("com.mivorio.dev661033.app997082.extra.TRACK_INDEX", trackIndex);
				startService(intent);
				// Forces the title view to be looked up again on the next title update.
				titleView = null;
				// When not bound the same intent is used to bind, and onServiceConnected then
				// refreshes the controls.
				if (!serviceBound) {
					bindRequested = true;
					bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
				} else {
					updateControls();
				}
			}
		}
	}

	private SharedPreferences getPlayerPrefs() {
		// Shared by setRepeatMode, setShuffleMode and the getters; it holds the REPEAT_MODE and
		// PLAYLIST_MODE keys.
		return getSharedPreferences("com.mivorio.dev661033.app997082.AudioActivity", Context.MODE_PRIVATE);
	}

	/**
	 * Turns repeat mode on or off.
	 *
	 * @param repeatMode The new repeat mode.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
		// The mode is applied to the service, this playlist and the indicator, then stored with
		// commit, which writes synchronously. A null or empty message shows no toast.
		if (playerService != null) {
			playerService.setRepeatMode(repeatMode);
		}
		if (playlist != null) {
			playlist.repeatMode = repeatMode;
		}
		updateRepeatButton(repeatMode);
		SharedPreferences preferences = getPlayerPrefs();
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", repeatMode.name());
				editor.commit();
			}
		}
		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	/**
	 * Turns shuffle mode on or off.
	 *
	 * @param shuffleMode The new shuffle mode.
	 */
	private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
		// Turning shuffle on reshuffles this list. The service's list is reshuffled only when
		// hasSameOrder says its order differs from ours. Switching to SEQUENTIAL only stores the
		// mode here.
		if (playlist != null) {
			playlist.shuffleMode = shuffleMode;
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
		}
		Playlist serviceList = null;
		if (playerService != null) {
			serviceList = playerService.getPlaylist();
		}
		if (serviceList != null) {
			serviceList.shuffleMode = shuffleMode;
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
				if (playlist == null || !serviceList.hasSameOrder(playlist)) {
					serviceList.shuffle();
				}
			}
		}
		updateShuffleButton(shuffleMode);
		SharedPreferences preferences = getPlayerPrefs();
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", shuffleMode.name());
				editor.commit();
			}
		}
		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	/**
	 * The saved preference comes first. getSavedRepeatMode returns OFF when the key is absent, so
	 * the fallback chain of playlist, then service, then OFF is reached only when no preferences
	 * object is returned.
	 */
	private Playlist.RepeatMode getRepeatMode() {
		Playlist.RepeatMode repeatMode = getSavedRepeatMode();
		if (repeatMode == null) {
			if (playlist != null) {
				repeatMode = playlist.repeatMode;
			} else if (playerService != null) {
				repeatMode = playerService.getRepeatMode();
			} else {
				repeatMode = Playlist.RepeatMode.OFF;
			}
		}
		return repeatMode;
	}

	private Playlist.ShuffleMode getShuffleMode() {
		Playlist.ShuffleMode shuffleMode = getSavedShuffleMode();
		if (shuffleMode == null) {
			if (playlist != null) {
				shuffleMode = playlist.shuffleMode;
			} else if (playerService != null) {
				shuffleMode = playerService.getShuffleMode();
			} else {
				shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		return shuffleMode;
	}

	private Playlist.RepeatMode getSavedRepeatMode() {
		SharedPreferences preferences = getPlayerPrefs();
		// valueOf throws IllegalArgumentException if the stored text is not a RepeatMode name;
		// this class writes only name() values.
		return preferences != null ? Playlist.RepeatMode.valueOf(preferences.getString(
				"REPEAT_MODE", Playlist.RepeatMode.OFF.name())) : null;
	}

	private Playlist.ShuffleMode getSavedShuffleMode() {
		SharedPreferences preferences = getPlayerPrefs();
		// Same rule as the repeat mode: missing key gives SEQUENTIAL, and stored text must be a
		// ShuffleMode name.
		return preferences != null ? Playlist.ShuffleMode.valueOf(preferences.getString(
				"PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name())) : null;
	}

	private void restoreListPosition() {
		// getPreferences is the activity's own file keyed by its class name, separate from
		// getPlayerPrefs; with no stored index the list scrolls to 0.
		SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
		if (preferences != null) {
			int listIndex = preferences.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(listIndex);
			}
		}
	}

	private void saveListState() {
		if (layoutManager == null) {
			return;
		}

		// NO_POSITION (-1) is returned when no row is completely visible, such as an empty list,
		// and is stored as 0.
		int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
		if (listIndex == -1) {
			listIndex = 0;
		}

		SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putInt("listIndex", listIndex);
				if (playlist != null) {
					// The player state name and current index are stored along with the scroll
					// position.
					editor.putString("playerState", playlist.playerState.name());
					editor.putInt("currentTrack", playlist.getCurrentIndex());
				}
				editor.commit();
			}
		}
	}

	/**
	 * Inflates the menu used for the Options menu.
	 *
	 * @see android.app.Activity#onCreateOptionsMenu(android.view.Menu)
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);

		// When enabled, the share item is pinned to the action bar with the share icon.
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
			menu.removeItem(R.id.share);
		}

		// Initialize the progress spinner for the refresh menu item, if there is one
		if (needRefreshAction) {
			refreshItem = menu.findItem(R.id.refresh);
			if (startProgressPending) {
				startRefreshing();
			}
		} else {
			refreshItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.createOptionsMenu(inflater, menu);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// The shuffle submenu checks Off for SEQUENTIAL and On for any other mode; the repeat
		// submenu maps ONE_TRACK and ALL_TRACKS and checks Off for everything else.
		MenuItem item = menu.findItem(R.id.shuffle_mode);
		if (item != null) {
			SubMenu subMenu = item.getSubMenu();
			if (subMenu != null) {
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				int id = shuffleMode == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
				MenuItem menuItem = subMenu.findItem(id);
				if (menuItem != null) {
					menuItem.setChecked(true);
				}
			}
		}
		item = menu.findItem(R.id.repeat_mode);
		if (item != null) {
			SubMenu subMenu = item.getSubMenu();
			if (subMenu != null) {
				int id;

				Playlist.RepeatMode repeatMode = getRepeatMode();
				switch (repeatMode) {
					case ONE_TRACK:
						id = R.id.repeat_mode_single;
						break;
					case ALL_TRACKS:
						id = R.id.repeat_mode_all;
						break;
					default:
						id = R.id.repeat_mode_off;
						break;
				}
				MenuItem menuItem = subMenu.findItem(id);
				if (menuItem != null) {
					menuItem.setChecked(true);
				}
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Items left with success false go on to the superclass; this includes both shuffle items
		// and repeat items chosen while no playlist exists.
		boolean success = false;

		// Handle item selection
		switch (item.getItemId()) {
			case R.id.refresh:
				// Scroll position is saved before the expanded list replaces the adapter content.
				saveListState();
				expandPlaylist();
				getEventCategory();
				getString(R.string.Audio554051_activity_title);
				success = true;
				break;
			case R.id.goto_current_track:
				if (playlist != null && playlist.getCurrentIndex() != -1) {
					layoutManager.scrollToPosition(playlist.getCurrentIndex());
				} else {
					Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				}
				success = true;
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
					success = true;
				}
				break;
			case R.id.repeat_mode_all:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					success = true;
				}
				break;
			case R.id.repeat_mode_single:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					success = true;
				}
				break;
			case R.id.stop:
				if (playerService != null) {
					Intent stopIntent = new Intent(playerService.getStopAction(), null, this, playerService.getClass());
					startService(stopIntent);
				}
				success = true;
				break;
			case R.id.share:
				// Text from the service is used when it has a current track, wrapped in
				// listening_to unless it is the no_track string, with a remote item's URI appended
				// after a space. Otherwise this playlist's current item is formatted by
				// buildNowPlayingText. An empty result becomes listening_to with the app name.
				String nowPlayingText = "";
				if (playerService != null && playerService.hasCurrentTrack()) {
					String text = playerService.getNowPlayingText();
					if (text != null && text.length() > 0 && !text.equals(getString(R.string.no_track))) {
						nowPlayingText = getString(R.string.listening_to, text);
					}
					AudioItem currentItem = playerService.getCurrentItem();
					if (currentItem != null && currentItem.isRemote()) {
						nowPlayingText += (nowPlayingText.length() > 0 ? " " : "") + currentItem.uri;
					}
				} else if (playlist != null && playlist.getCurrentIndex() != -1) {
					nowPlayingText = buildNowPlayingText(playlist.getCurrentItem());
				}
				if (nowPlayingText.length() == 0) {
					nowPlayingText = getString(R.string.listening_to, AppInfo.getAppName(this, themeId));
				}

				Intent share = new Intent(Intent.ACTION_SEND);
				share.setType("text/plain");
				share.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
				startActivity(share);
				success = true;
				break;
		}

		if (!success) {
			success = super.onOptionsItemSelected(item);
		}

		return success;
	}

	@Override
	public final void onCreateItemContextMenu(ContextMenu menu, int trackIndex) {
		// If there is no track at this position, don't display a context menu at all
		if (playlist == null || !playlist.isValidIndex(trackIndex)) {
			return;
		}

		AudioItem item = playlist.getItem(trackIndex);
		if (item != null) {
			menu.setHeaderTitle(item.title);
			menu.add(6, trackIndex, 0, R.string.audio_context_menu_track_info);
		} else {
			menu.setHeaderTitle(R.string.audio_context_menu_title);
		}

		// The ringtone entry also requires telephony hardware; see hasPhoneService.
		if (ringtoneEnabled && hasPhoneService()) {
			menu.add(1, trackIndex, 0, R.string.audio_context_menu_ringtone);
		}

		if (notificationEnabled) {
			menu.add(2, trackIndex, 0, R.string.audio_context_menu_notification_sound);
		}

		if (alarmEnabled) {
			menu.add(3, trackIndex, 0, R.string.audio_context_menu_alarm_sound);
		}

		if (shareContextEnabled) {
			menu.add(4, trackIndex, 0, R.string.audio_context_menu_share);
		}
	}

	/**
	 * @param item Info on the item for which the context menu was invoked.
	 * @return Indicates if the action was handled.
	 *
	 * @see android.app.Activity#onContextItemSelected(android.view.MenuItem)
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// The item id is the track index and the group id is the action; an id of -1 goes straight
		// to the superclass.
		int trackIndex = item.getItemId();
		if (trackIndex != -1) {
			switch (item.getGroupId()) {
				// Groups 1 to 3 pass their number as the ringtone type code, which also serves as
				// the permission request code. Write-settings access is sought first, then
				// storage, then setAsRingtone runs.
				case 1: // Ringtone
					if (ringtoneEnabled) {
						if (canWriteSettings()) {
							requestStoragePermission(1, trackIndex);
						} else {
							requestWriteSettingsPermission(1, trackIndex);
						}
					}
					break;
				case 2: // Notification sound
					if (notificationEnabled) {
						if (canWriteSettings()) {
							requestStoragePermission(2, trackIndex);
						} else {
							requestWriteSettingsPermission(2, trackIndex);
						}
					}
					break;
				case 3: // Alarm sound
					if (alarmEnabled) {
						if (canWriteSettings()) {
							requestStoragePermission(3, trackIndex);
						} else {
							requestWriteSettingsPermission(3, trackIndex);
						}
					}
					break;
				case 4: // Share
					if (shareContextEnabled) {
						Intent intent = null;
						if (playlist != null) {
							AudioItem audioItem = playlist.getItem(trackIndex);
							if (audioItem != null) {
								String message = buildNowPlayingText(audioItem);
								if (message.length() == 0) {
									message = getString(R.string.listening_to, AppInfo.getAppName(this, themeId));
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
				// Remote, non-live tracks only. A PLAY intent for AudioService is wrapped in a
				// PendingIntent and passed along with the download, so playback starts once the
				// file is ready. A second PendingIntent lets the service reload the playlist file.
				case 11: // Download and play
					if (playlist != null) {
						AudioItem trackItem = playlist.getItem(trackIndex);
						if (trackItem != null && trackItem.isRemote() && !trackItem.type.isLiveStream()) {
							// Fresh request codes keep PendingIntents apart: two with equal
							// intents and the same code would be the same PendingIntent, and
							// extras do not count toward that equality.
							int requestId = IdGenerator.next();
							Playlist trackPlaylist = playlist;
							String trackName = trackItem.title;
							PendingIntent autoplayIntent;
							Intent intent = new Intent("com.mivorio.dev661033.app997082.audio.action.PLAY", null, this, AudioService.class);
							intent.putExtra("com.mivorio.dev661033.app997082.extra.TRACK_INDEX", trackIndex);
							intent.putExtra("com.mivorio.dev661033.app997082.extra.PLAYER_TYPE", 0);
							if (trackPlaylist != null) {
								intent.putExtra("com.mivorio.dev661033.app997082.extra.PLAYLIST_ID", trackPlaylist.id);
							}
							intent.putExtra("com.mivorio.dev661033.app997082.extra.PLAYLIST_MANAGER_PREFIX",
									Audio554051_PlaylistManager.getActionPrefix());
							if (trackName != null && !trackName.isEmpty()) {
								intent.putExtra("com.mivorio.dev661033.app997082.extra.TITLE", trackName);
							}
							Intent loadIntent = Audio554051_PlaylistManager.createLoadIntent(this, "Audio554051_playlist.json");
							intent.putExtra("com.mivorio.dev661033.app997082.extra.PLAYLIST_LOAD_INTENT",
									PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
							autoplayIntent = PendingIntent.getService(this, requestId, intent, 0);
							if (autoplayIntent != null) {
								// A bound cache service is called directly; otherwise a DOWNLOAD
								// intent with AUTOPLAY true is started.
								if (cacheService != null) {
									cacheService.startDownload(trackItem.uri, false, true, autoplayIntent);
								} else {
									Intent downloadIntent = new Intent("com.mivorio.dev661033.app997082.AudioCache.action.DOWNLOAD",
											null, getApplicationContext(), AudioCacheService.class);
									downloadIntent.putExtra("com.mivorio.dev661033.app997082.extra.FROM_URI", trackItem.uri);
									downloadIntent.putExtra("com.mivorio.dev661033.app997082.extra.AUTOPLAY", true);
									downloadIntent.putExtra("com.mivorio.dev661033.app997082.extra.AUTOPLAY_INTENT", autoplayIntent);
									startService(downloadIntent);
								}
								getEventCategory();
								getString(R.string.Audio554051_activity_title);
							} else {
								Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
							}
						}
					}
					break;
				case 12: // Download
					if (playlist != null) {
						AudioItem trackItem = playlist.getItem(trackIndex);
						if (trackItem != null && trackItem.isRemote() && !trackItem.type.isLiveStream()) {
							// Same routing as above, with AUTOPLAY false and no PendingIntent.
							if (cacheService != null) {
								cacheService.download(trackItem.uri);
							} else {
								Intent downloadIntent = new Intent("com.mivorio.dev661033.app997082.AudioCache.action.DOWNLOAD",
										null, getApplicationContext(), AudioCacheService.class);
								downloadIntent.putExtra("com.mivorio.dev661033.app997082.extra.FROM_URI", trackItem.uri);
								downloadIntent.putExtra("com.mivorio.dev661033.app997082.extra.AUTOPLAY", false);
								startService(downloadIntent);
							}
						}
					}
					break;
				case 13: // Cancel download
					// Cancelling needs the bound cache service; with no binding nothing is sent.
					if (playlist != null && cacheService != null) {
						AudioItem trackItem = playlist.getItem(trackIndex);
						if (trackItem != null) {
							cacheService.cancelDownload(trackItem.uri);
						}
					}
					break;
				case 14: // Play
					playTrack(trackIndex);
					getEventCategory();
					getString(R.string.Audio554051_activity_title);
					break;
				case 15: // Play
					playTrack(trackIndex);
					getEventCategory();
					getString(R.string.Audio554051_activity_title);
					break;
				case 16: // Pause
					if (playerService != null) {
						// Pause acts only when the service holds this list and the chosen row is
						// its current track; any other row is ignored.
						boolean same = playlist != null && playlist.isSamePlaylist(playerService.getPlaylist());
						if (same && playlist.isCurrentIndex(trackIndex)) {
							playerService.resumePosition = 0;
							playerService.setAutoResume(false);
							Intent pauseIntent = new Intent(playerService.getPauseAction(),
									null, this, playerService.getClass());
							startService(pauseIntent);
						}
					}
					break;
				case 17: // Stop
					if (playerService != null) {
						boolean same = playlist != null && playlist.isSamePlaylist(playerService.getPlaylist());
						if (same && playlist.isCurrentIndex(trackIndex)) {
							playerService.resumePosition = 0;
							playerService.setAutoResume(false);
							Intent stopIntent = new Intent(playerService.getStopAction(),
									null, this, playerService.getClass());
							startService(stopIntent);
						}
					}
					break;
				case 18: // Reset playback position
					if (playerService != null && playlist != null) {
						boolean same = playlist.isSamePlaylist(playerService.getPlaylist());
						boolean refresh = false;
						// For the current track the service also seeks to 0; for other tracks only
						// the stored progress is zeroed, and only with a bound cache service. The
						// list is redrawn when anything changed.
						if (same && playlist.isCurrentIndex(trackIndex)) {
							playerService.resumePosition = 0;
							playerService.setAutoResume(false);
							playerService.seekTo(0);
							if (cacheService != null) {
								cacheService.setItemProgress(playlist.getUri(trackIndex), 0);
							}
							refresh = true;
						} else if (cacheService != null) {
							cacheService.setItemProgress(playlist.getUri(trackIndex), 0);
							refresh = true;
						}
						if (refresh) {
							RecyclerView.Adapter adapter = trackList.getAdapter();
							if (adapter != null) {
								adapter.notifyDataSetChanged();
							}
						}
					}
					break;
				case 19: // Delete downloaded file
					if (playlist != null) {
						AudioItem trackItem = playlist.getItem(trackIndex);
						if (trackItem != null) {
							if (cacheService != null) {
								cacheService.deleteCacheFile(trackItem.uri);
							} else {
								Intent deleteIntent = new Intent("com.mivorio.dev661033.app997082.AudioCache.action.DELETE",
										null, getApplicationContext(), AudioCacheService.class);
								deleteIntent.putExtra("com.mivorio.dev661033.app997082.extra.FROM_URI", trackItem.uri);
								startService(deleteIntent);
							}
						}
					}
					break;
				// Opening dialog 3 makes onPrepareDialog start the info fetch for pendingItem.
				case 6: // Track info
					if (playlist != null) {
						AudioItem trackItem = playlist.getItem(trackIndex);
						if (trackItem != null) {
							pendingItem = trackItem;
							showDialog(3);
						}
					}
					break;
				default:
					return super.onContextItemSelected(item);
			}
			// Handled groups return true even when their enabling flag was off and nothing was
			// done.
			return true;
		}
		return super.onContextItemSelected(item);
	}

	/**
	 * Holds a ringtone request across permission dialogs and the system settings screen; -1 in
	 * both means nothing is pending.
	 */
	private int pendingRingtoneType = -1;
	private int pendingTrackId = -1;

	private void requestStoragePermission(int ringtoneType, int trackId) {
		pendingRingtoneType = ringtoneType;
		pendingTrackId = trackId;

		// Without storage permission a rationale dialog or a direct request follows, and
		// onRequestPermissionsResult finishes the job. With permission the type code 1, 2 or 3
		// maps to the RingtoneManager type and the pending request is cleared.
		if (ContextCompat.checkSelfPermission(
				this, Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
						PackageManager.PERMISSION_GRANTED) {

			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
					Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

				showPermissionDialog(
						getString(R.string.file_save_permission_request),
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								switch (which) {
									case Dialog.BUTTON_NEGATIVE:
										pendingRingtoneType = -1;
										pendingTrackId = -1;
										break;
									case Dialog.BUTTON_POSITIVE:
										// pendingRingtoneType is used as the request code, so
										// onRequestPermissionsResult can tell which sound type was
										// asked for.
										ActivityCompat.requestPermissions(Audio554051.this,
												new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
												pendingRingtoneType);
										break;
									default:
										pendingRingtoneType = -1;
										pendingTrackId = -1;
										break;
								}
							}
						},
						new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialog) {
								pendingRingtoneType = -1;
								pendingTrackId = -1;
							}
						});
			} else {
				ActivityCompat.requestPermissions(this,
						new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
						ringtoneType);
			}
		} else {
			switch (ringtoneType) {
				case 1:
					setAsRingtone(trackId, RingtoneManager.TYPE_RINGTONE);
					break;
				case 2:
					setAsRingtone(trackId, RingtoneManager.TYPE_NOTIFICATION);
					break;
				case 3:
					setAsRingtone(trackId, RingtoneManager.TYPE_ALARM);
					break;
			}
			pendingRingtoneType = -1;
			pendingTrackId = -1;
		}
	}

	private void showPermissionDialog(String message,
									  DialogInterface.OnClickListener clickListener,
									  DialogInterface.OnCancelListener cancelListener) {
		// Both buttons share one listener, which tells them apart by the which argument;
		// dismissing with back reaches only the cancel listener.
		new AlertDialog.Builder(this).setMessage(message).
				setPositiveButton(android.R.string.ok, clickListener).
				setNegativeButton(android.R.string.cancel, clickListener).
				setOnCancelListener(cancelListener).
				create().show();
	}

	@Override
	public void onRequestPermissionsResult(int requestCode,
										   String[] permissions,
										   int[] grantResults) {
		// An empty grantResults, as from an interrupted request, counts as denied. Example: code 2
		// granted sets the pending track as TYPE_NOTIFICATION. The pending request is cleared
		// afterwards whatever the outcome.
		switch (requestCode) {
			case 1:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsRingtone(pendingTrackId, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			case 2:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsRingtone(pendingTrackId, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			case 3:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsRingtone(pendingTrackId, RingtoneManager.TYPE_ALARM);
				}
				break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}
		pendingRingtoneType = -1;
		pendingTrackId = -1;
	}

	private void requestWriteSettingsPermission(int ringtoneType, int trackId) {
		pendingRingtoneType = ringtoneType;
		pendingTrackId = trackId;

		// The positive button opens the system write-settings screen for this package with request
		// code 50; onActivityResult checks the permission again on return.
		showPermissionDialog(getString(R.string.write_settings_permission_request),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
							case Dialog.BUTTON_NEGATIVE :
								pendingRingtoneType = -1;
								pendingTrackId = -1;
							break;
							case Dialog.BUTTON_POSITIVE :
								Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
								intent.setData(Uri.parse("package:com.mivorio.dev661033.app997082"));
								startActivityForResult(intent, 50);
							break;
							default:
								pendingRingtoneType = -1;
								pendingTrackId = -1;
								break;
						}
					}
				},
				new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						pendingRingtoneType = -1;
						pendingTrackId = -1;
					}
				});
	}

	private boolean canWriteSettings() {
		// Before API 23 writing system settings needs no runtime grant, so this returns true
		// there.
		return (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true);
	}

	void showTrackInfo(final AudioItem item, final ShoutcastInfo shoutcastInfo) {
		// Clearing the pending fields first means a later recreation does not restart the finished
		// fetch.
		pendingTask = null;
		pendingItem = null;
		if (handler != null) {
			// Posted to the handler so the dialog swap runs on the handler's thread: the progress
			// dialog is removed, the fields are filled, scroll is reset, and the info dialog is
			// shown.
			handler.post(new Runnable() {
				@Override
				public void run() {
					removeDialog(3);
					fillTrackInfo(item, shoutcastInfo);
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(2);
					isDifferentFromLastHtml(item.uri);
				}
			});
		}
	}

	private boolean isDifferentFromLastHtml(String html) {
		// A null URL returns false, so it is never treated as a new URL to fetch.
		return html != null && !html.equals(lastBadHtml);
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		// These are managed dialogs: 2 is the info dialog and 3 the progress dialog, and their
		// content is set in onPrepareDialog on each showing.
		switch (id) {
			case 2 :
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
				dialog = new AlertDialog.Builder(this).
						setTitle(R.string.track_info_dialog_title).
						setView(trackInfoView).
						setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								// Clearing the flag on OK or cancel keeps saved state from marking
								// the dialog as open.
								showingTrackInfo = false;
							}
						}).
						setOnCancelListener(new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialog) {
								showingTrackInfo = false;
							}
						}).create();
				break;
			case 3 :
				ProgressDialog progressDialog = new ProgressDialog(this);
				dialog = progressDialog;
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						// Cancelling the progress dialog stops the task, forgets the item and
						// removes the dialog so a later showing builds it anew. Nothing happens
						// when no task is running.
						if (pendingTask != null) {
							pendingTask.cancel(true);
							pendingTask = null;
							pendingItem = null;
							removeDialog(3);
						}
					}
				});
				break;
			default :
				dialog = super.onCreateDialog(id);
				break;
		}

		return dialog;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		switch (id) {
			case 2 :
				// Each optional section shows its heading, divider and text only when its field is
				// non-empty, and hides all three otherwise; an empty title shows
				// track_has_no_title instead.
				if (showingTrackInfo && trackInfoView != null) {
					TextView titleView = (TextView) trackInfoView.findViewById(R.id.title_text);
					if (titleView != null) {
						if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
							titleView.setText(trackInfoTitle);
						} else {
							titleView.setText(getString(R.string.track_has_no_title));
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
						if (yearText!= null) {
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
					TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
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
							// The saved scroll offset is restored only in this branch, when a
							// description is shown, and the scroll is posted so it runs after the
							// current layout pass.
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
				break;
			case 3 :
				final AudioItem item = pendingItem;
				if (item != null) {
					// Live streams get metadata from their URL unless that URL last failed, in
					// which case basic info is shown at once without a request.
					if (item.type.isLiveStream()) {
						if (isDifferentFromLastHtml(item.uri)) {
							pendingItem = item;
							MetadataTask.LoadCallback metadataCallback = new MetadataTask.LoadCallback() {
								@Override
								public void onError(String url, int code) {
									// Error codes -3 and -1 record the URL as failed; other codes
									// leave lastBadHtml unchanged.
									if (code == -3 || code == -1) {
										lastBadHtml = url;
									}
								}

								@Override
								public void onLoaded(ShoutcastInfo info) {
									// A null or empty result also marks the URL as failed, yet the
									// dialog still opens with whatever info is available.
									if (info == null || info == ShoutcastInfo.empty()) {
										lastBadHtml = item.uri;
									}
									showTrackInfo(item, info);
								}
							};
							MetadataTask metadataTask = new MetadataTask(metadataCallback);
							pendingTask = metadataTask;
							metadataTask.execute(new String[]{item.uri});
						} else {
							showTrackInfo(item, ShoutcastInfo.empty());
						}
					} else {
						pendingItem = item;
						TrackInfoCallback callback = new TrackInfoCallback() {
							@Override
							public void onTrackInfo(TrackInfo trackInfo) {
								// A null result yields empty fields, and an empty title falls back
								// to the playlist title; the description always comes from the
								// playlist item.
								String title = trackInfo != null ? trackInfo.title : "";
								String album = trackInfo != null ? trackInfo.album : "";
								String artist = trackInfo != null ? trackInfo.artist : "";
								String year = trackInfo != null ? trackInfo.year : "";
								pendingTask = null;
								pendingItem = null;
								removeDialog(3);
								trackInfoTitle = title != null && title.length() > 0 ? title : item.title;
								trackInfoAlbum = album;
								trackInfoArtist = artist;
								trackInfoYear = year;
								trackInfoShoutcast = "";
								trackInfoDescription = item.description;
								trackInfoScrollY = 0;
								showingTrackInfo = true;
								showDialog(2);
							}
						};
						if (item.isAsset()) {
							AssetInfoTask assetTask = new AssetInfoTask(callback);
							pendingTask = assetTask;
							try {
								String url = item.uri;
								String path;
								// Asset paths are the playlist folder joined to the item URI;
								// folder "Audio554051/playlist_3" and URI "a.mp3" give
								// "Audio554051/playlist_3/a.mp3". An empty or null folder uses the
								// URI alone.
								String subFolder = playlist != null ? playlist.folder : "Audio554051/playlist_3";
								if (subFolder == null || "".equals(subFolder)) {
									path = url;
								} else {
									path = subFolder + "/" + url;
								}
								assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
							} catch (IOException e) {
								e.printStackTrace();
								pendingTask = null;
								pendingItem = null;
								if (handler != null) {
									// Show the basic track info from the playlist instead
									handler.post(new Runnable() {
										@Override
										public void run() {
											removeDialog(3);
											fillTrackInfo(item, ShoutcastInfo.empty());
											trackInfoScrollY = 0;
											showingTrackInfo = true;
											showDialog(2);
										}
									});
								}
							}
						} else {
							// Items that are neither assets nor live streams are read from their
							// URI by FileInfoTask.
							FileInfoTask fileTask = new FileInfoTask(callback);
							pendingTask = fileTask;
							fileTask.execute(new String[]{item.uri});
						}
					}
				} else {
					// No selected track anymore
					if (handler != null) {
						handler.post(new Runnable() {
							@Override
							public void run() {
								removeDialog(3);
							}
						});
					}
				}
				break;
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Request code 50 is the write-settings screen. Once writing is allowed the pending
		// request continues to the storage step; otherwise it is dropped.
		if (requestCode == 50) {
			if (canWriteSettings()) {
				if (pendingRingtoneType != -1 && pendingTrackId != -1) {
					requestStoragePermission(pendingRingtoneType, pendingTrackId);
				}
			} else {
				pendingRingtoneType = -1;
				pendingTrackId = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	private boolean hasPhoneService() {
		TelephonyManager tm = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
		// A missing TelephonyManager counts as having phone service; only PHONE_TYPE_NONE returns
		// false.
		return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	private void setAsRingtone(int trackIndex, int ringtoneType) {
		// Checks run in order: storage mounted, playlist present, valid index, not a live stream,
		// and telephony for the ringtone type only. Each failure shows its own toast. On success
		// SetRingtoneService receives the item, the asset folder and the type.
		if (isStorageMounted()) {
			if (playlist != null) {
				AudioItem audioItem = null;
				if (playlist.isValidIndex(trackIndex)) {
					audioItem = playlist.getItem(trackIndex);
				}
				if (audioItem != null) {
					if (!audioItem.type.isLiveStream()) {
						if (hasPhoneService() || ringtoneType != RingtoneManager.TYPE_RINGTONE) {
							Intent intent = new Intent(this, SetRingtoneService.class);
							intent.putExtra("com.mivorio.dev661033.app997082.SetRingtoneService.AUDIO_ITEM", audioItem);
							intent.putExtra("com.mivorio.dev661033.app997082.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
							intent.putExtra("com.mivorio.dev661033.app997082.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
							startService(intent);
						} else {
							Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						}
					} else {
						Toast.makeText(this,
								getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)),
								Toast.LENGTH_LONG).show();
					}
				} else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(this,
					getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)),
					Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Callers pass only TYPE_ALARM, TYPE_RINGTONE or TYPE_NOTIFICATION; any other value throws
	 * IllegalArgumentException.
	 */
	private String getRingtoneTypeName(int ringtoneType) {
		switch (ringtoneType) {
			case RingtoneManager.TYPE_ALARM:
				return getString(R.string.alarm_sound);
			case RingtoneManager.TYPE_RINGTONE:
				return getString(R.string.ringtone);
			case RingtoneManager.TYPE_NOTIFICATION:
				return getString(R.string.notification_sound);
			default:
				throw new IllegalArgumentException("Invalid type: " + ringtoneType);
		}
	}

	private static boolean isStorageMounted() {
		// Only MEDIA_MOUNTED counts; read-only storage reports MEDIA_MOUNTED_READ_ONLY and fails
		// this check.
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	@Override
	protected void onUserLeaveHint() {
	}

	/**
	 * Every broadcast is ignored unless the service holds this activity's playlist, so playback of
	 * another list never changes this screen.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (!isCurrentPlaylistPlaying()) {
				return;
			}
			if ("com.mivorio.dev661033.app997082.broadcast.STATE_CHANGED".equals(action)) {
				String stateName = intent.getStringExtra("com.mivorio.dev661033.app997082.extra.STATE");
				intent.getIntExtra("com.mivorio.dev661033.app997082.extra.PLAYER_TYPE", 0);
				// valueOf throws IllegalArgumentException unless the STATE extra is exactly the
				// name of an AudioService.PlaybackState constant.
				AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
				switch (state) {
					// Preparing shows the pause button and zeroes the time; Stopped resets the
					// seek bar and blanks a title other than no_track; Playing refreshes all
					// controls, which restarts position polling; Paused starts the blinking time.
					// Afterwards the list is redrawn so rows can show the new state.
					case Preparing:
						if (playerService != null) {
							setTitleText(playerService.getNowPlayingText());
						}
						updatePlayPauseButtons(true);
						stopTimeBlink();
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTime("0:00");
						break;
					case Stopped:
						// Show the "Play" button instead of the "Pause" button
						resetSeekBar();
						updatePlayPauseButtons(false);
						stopTimeBlink();
						if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
							setTitleText("");
						}
						break;
					case Playing:
						updateControls();
						updatePlayPauseButtons(true);
						stopTimeBlink();
						break;
					case Paused:
						// Show the "Play" button instead of the "Pause" button
						updatePlayPauseButtons(false);
						// Keep the time blinking while playback is paused
						startTimeBlink();
						break;
					default:
						break;
				}
				RecyclerView.Adapter adapter = trackList.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else if ("com.mivorio.dev661033.app997082.broadcast.POSITION_CHANGED".equals(action)) {
				if (seekBar != null) {
					// A missing position extra counts as 0.
					int seekPos = intent.getIntExtra("com.mivorio.dev661033.app997082.extra.SEEK_POSITION", 0);
					seekBar.setProgress(seekPos);
					setCurrentTime(TimeFormatter.format(seekPos));
				}
			} else if ("com.mivorio.dev661033.app997082.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String statusText = intent.getStringExtra("com.mivorio.dev661033.app997082.extra.NOW_PLAYING_TEXT");
				// An empty text becomes no_track. A non-empty text is blanked while the service is
				// stopped and the title already shows something other than no_track; for example a
				// stopped service with title "Song" turns "Song" into "".
				if (statusText == null || statusText.length() == 0) {
					statusText = getString(R.string.no_track);
				} else {
					if (playerService != null && playerService.getState() == AudioService.PlaybackState.Stopped &&
							Audio554051.this.statusText != null &&
							!Audio554051.this.statusText.equals(getString(R.string.no_track))) {
						statusText = "";
					}
				}
				setTitleText(statusText);
			} else if ("com.mivorio.dev661033.app997082.broadcast.ERROR".equals(action)) {
				// The error message replaces the title; a broadcast without the extra changes
				// nothing.
				String statusText = intent.getStringExtra("com.mivorio.dev661033.app997082.extra.ERROR_MESSAGE");
				if (statusText != null) {
					setTitleText(statusText);
				}
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}

	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}

	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			// sameList is computed against the previous playlist before it is replaced: true when
			// the service has no list or the same one, false when there is no service. The modes
			// are read first so the saved choices carry over to the loaded list.
			if ("com.mivorio.dev661033.app997082.Audio554051.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {

				// Try to keep playing the same track if we were playing one before
				boolean sameList = playerService == null ? false
						: (playerService.getPlaylist() == null || playerService.getPlaylist().isSamePlaylist(playlist));
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist loaded = Audio554051_PlaylistManager.getCurrentPlaylist();
				if (loaded != null) {
					playlist = loaded;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					// setCurrentPlaylistBody hands the new list to the service, keeping its
					// current track when the service plays an equivalent list.
					setCurrentPlaylistBody(playlist);

					refreshTrackList();
					updateModeButtons();

					// The freshly loaded list is saved back through the manager.
					savePlaylist();

					if (sameList) {
						playerService.setPlaylist(playlist);
						playerService.resumePosition = 0;
					}

					updateControls();

					if (playerService != null && isCurrentPlaylistPlaying()
							&& playerService.getState() == AudioService.PlaybackState.Paused) {
						// Keep the time blinking while playback is paused
						startTimeBlink();
					}
				}

			} else if ("com.mivorio.dev661033.app997082.Audio554051.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {

				// When the manager reports no loaded playlist, the list is built by expansion from
				// the resource arrays instead.
				expandPlaylist();

			} else if ("com.mivorio.dev661033.app997082.Audio554051.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				// Same handover as PLAYLIST_LOADED, without saving, since expandPlaylist already
				// asked for a save after expanding. The spinner stops even when the manager has no
				// playlist to return.
				boolean sameList = playerService == null ? false
						: (playerService.getPlaylist() == null || playerService.getPlaylist().isSamePlaylist(playlist));
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist loaded = Audio554051_PlaylistManager.getCurrentPlaylist();
				if (loaded != null) {
					playlist = loaded;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					setCurrentPlaylistBody(playlist);

					refreshTrackList();
					updateModeButtons();

					if (sameList) {
						playerService.setPlaylist(playlist);
						playerService.resumePosition = 0;
					}
				}
				stopRefreshing();
			} else if ("com.mivorio.dev661033.app997082.Audio554051.PlaylistManager.broadcast.ERROR".equals(action)) {
				String statusText = intent.getStringExtra("com.mivorio.dev661033.app997082.PlaylistManager.extra.STATUS");
				if (statusText != null) {
					// valueOf throws IllegalArgumentException unless the STATUS extra names a
					// PlaylistStatus constant; only ERROR_EXPANDING acts, by stopping the spinner.
					PlaylistStatus status = PlaylistStatus.valueOf(statusText);
					switch (status) {
						case ERROR_EXPANDING:
							stopRefreshing();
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
	 * Updates the "Play" / "Pause" buttons to show the appropriate button if the player is playing.
	 *
	 * @param playing Set to <code>true</code> if the player is playing.
	 */
	private void updatePlayPauseButtons(boolean playing) {
		// Exactly one of play and pause is visible: pause only when playing is true and the
		// service holds this activity's list.
		boolean show = playing && isCurrentPlaylistPlaying();
		// Update the "Play" button's visibility.
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			if (show) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		// Update the "Pause" button's visibility.
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (show) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	private void setTotalTime(String timeText) {
		// The label is looked up lazily and cached; setCurrentTime works the same way.
		if (totalTimeView == null) {
			totalTimeView = (TextView) findViewById(R.id.time_total);
		}
		if (totalTimeView != null) {
			totalTimeView.setText(timeText);
		}
	}

	private void setCurrentTime(String timeText) {
		if (currentTimeView == null) {
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(timeText);
		}
	}

	private void setTitleText(String title) {
		// statusText is updated even when the title view cannot be found, so saved state and later
		// comparisons stay in step.
		statusText = title;
		if (titleView == null) {
			titleView = (TextView) findViewById(R.id.track_title);
		}
		if (titleView != null) {
			titleView.setText(title);
		}
	}

	private void stopTimeBlink() {
		// The time label is made visible again so blinking cannot leave it hidden.
		if (blinker != null && currentTimeView != null) {
			blinker.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	private void startTimeBlink() {
		if (blinker != null) {
			blinker.start();
		}
	}

	private void updateModeButtons() {
		updateShuffleButton(getShuffleMode());
		updateRepeatButton(getRepeatMode());
	}

	/**
	 * SHUFFLE tints the indicator with the active color; SEQUENTIAL and any other mode reset the
	 * icon and use the inactive color.
	 */
	private void updateShuffleButton(Playlist.ShuffleMode shuffleMode) {
		ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (shuffleButton != null) {
			switch (shuffleMode) {
				case SHUFFLE:
					shuffleButton.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
					break;
				case SEQUENTIAL:
				default:
					shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					shuffleButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	/**
	 * ONE_TRACK swaps in the repeat-one icon; ALL_TRACKS and ONE_TRACK use the active tint and OFF
	 * the inactive one. For ALL_TRACKS the second setColorFilter replaces the first, so the active
	 * color is what shows.
	 */
	private void updateRepeatButton(Playlist.RepeatMode repeatMode) {
		ImageView repeatButton = (ImageView) findViewById(R.id.indicator_repeat);
		if (repeatButton != null) {
			switch (repeatMode) {
				case OFF:
					repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					break;
				case ONE_TRACK:
					repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					repeatButton.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
					break;
				case ALL_TRACKS:
					repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatButton.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
					repeatButton.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
					break;
				default:
					repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	private void showToast(String toastText) {
		// Null or empty text shows nothing.
		if (toastText != null && toastText.length() > 0) {
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null) {
				toast.setText(toastText);
				toast.show();
			}
		}
	}

	private void savePlaylist() {
		Intent intent = new Intent("com.mivorio.dev661033.app997082.Audio554051.PlaylistManager.action.SAVE",
				null, Audio554051.this, Audio554051_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev661033.app997082.PlaylistManager.extra.FILENAME", "Audio554051_playlist.json");
		// The playlist is handed to the manager through its static slot before the SAVE intent is
		// sent, so the service finds it when the intent is handled.
		Audio554051_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	private void loadPlaylist(long maxAgeMillis) {
		// The manager answers with PLAYLIST_LOADED or PLAYLIST_NOT_LOADED; a maximum age of 0 asks
		// it not to accept a cached copy.
		Intent intent = new Intent("com.mivorio.dev661033.app997082.Audio554051.PlaylistManager.action.LOAD",
				null, Audio554051.this, Audio554051_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev661033.app997082.PlaylistManager.extra.FILENAME",
				"Audio554051_playlist.json");
		intent.putExtra("com.mivorio.dev661033.app997082.PlaylistManager.extra.MAX_AGE_MILLISECS",
				maxAgeMillis);
		startService(intent);
	}

	/**
	 * Fills the track info fields from the track item and, for live streams, the Shoutcast status.
	 */
	private void fillTrackInfo(AudioItem item, ShoutcastInfo shoutcastInfo) {
		// Without stream info the title is the playlist title and the stream section is empty.
		// With info, a song title is appended after two line separators, for example "Radio",
		// blank line, "Tune". The stream section has five lines: status (0 selects the offline
		// string), current and unique listeners, peak, maximum and bitrate.
		if (shoutcastInfo == null || shoutcastInfo == ShoutcastInfo.empty()) {
			trackInfoTitle = item.title;
			trackInfoShoutcast = "";
		} else {
			String newLine = System.getProperty("line.separator");
			if (shoutcastInfo.getSongTitle().length() > 0) {
				trackInfoTitle = item.title + newLine + newLine + shoutcastInfo.getSongTitle();
			} else {
				trackInfoTitle = item.title;
			}
			trackInfoShoutcast = getString(shoutcastInfo.status == 0 ?
					R.string.metadata_status_offline : R.string.metadata_status_online) + newLine +
					getString(R.string.metadata_current_listeners, shoutcastInfo.currentListeners,
							shoutcastInfo.uniqueListeners) + newLine +
					getString(R.string.metadata_peak_listeners, shoutcastInfo.peakListeners) + newLine +
					getString(R.string.metadata_max_listeners, shoutcastInfo.maxListeners) + newLine +
					getString(R.string.metadata_bitrate, shoutcastInfo.bitrate);
		}
		// These fields are always cleared here, since neither source supplies artist, album or
		// year.
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoDescription = item.description;
	}

	/**
	 * Returns <code>true</code> if the cached local file for the given path exists.
	 */
	private boolean cacheFileExists(String path) {
		// Null or empty paths return false; the cache service maps the stored file name to a local
		// path before the existence check.
		return cacheService != null && path != null && path.length() > 0
				&& new File(cacheService.getItemPath(path)).exists();
	}

	/**
	 * Builds share text. Example: title "Song", album "LP", artist "Band" gives "Song (LP, Band)".
	 * Artist alone gives "Song (Band)". A shareable URL is appended after a space. With no title,
	 * the URL alone is used. A non-empty result is wrapped in the listening_to string.
	 */
	private String buildNowPlayingText(AudioItem item) {
		// Year joins the same bracket: all three give "Song (LP, Band, 1999)", year alone gives
		// "Song (1999)". The URI is appended only for remote items, and a null item gives "".
		String nowPlayingText = "";
		if (item != null) {
			String text = item.title;
			if (text != null && text.length() > 0) {
				String album = item.album;
				String artist = item.artist;
				String year = item.year;
				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasYear = year != null && year.length() > 0;
				if (hasAlbum || hasArtist || hasYear) {
					text += " (";
					if (hasAlbum) {
						text += album;
						if (hasArtist) {
							text += ", " + artist;
						}
						if (hasYear) {
							text += ", " + year;
						}
					} else if (hasArtist) {
						text += artist;
						if (hasYear) {
							text += ", " + year;
						}
					} else if (hasYear) {
						text += year;
					}
					text += ")";
				}
				if (item.isRemote()) {
					nowPlayingText = (text.length() > 0 ? text + " " : "") + item.uri;
				} else {
					nowPlayingText = text;
				}
			} else {
				text = item.uri;
				if (text != null && text.length() > 0) {
					nowPlayingText = item.uri;
				}
			}
		}

		return (nowPlayingText.length() == 0) ? "" : getString(R.string.listening_to, nowPlayingText);
	}

	@Override
	public void onClick(View view) {
		if (view == null) {
			return;
		}

		int id = view.getId();
		if (id == R.id.play) {
			// Play hands this playlist to the service and plays its current index, or 0 when there
			// is no playlist.
			if (playerService != null) {
				playerService.setPlaylist(playlist);
				playerService.resumePosition = 0;
				final Intent intent = new Intent(playerService.getPlayAction(),
						null,
						Audio554051.this,
						playerService.getClass());
				intent.putExtra("com.mivorio.dev661033.app997082.extra.TRACK_INDEX",
						playlist != null ? playlist.getCurrentIndex() : 0);
				intent.putExtra("com.mivorio.dev661033.app997082.extra.PLAYER_TYPE", 0);
				startService(intent);
				getEventCategory();
				getString(R.string.Audio554051_activity_title);
			}
		} else if (id == R.id.pause) {
			if (playerService != null) {
				Intent intent = new Intent(playerService.getPauseAction(),
						null,
						Audio554051.this,
						playerService.getClass());
				startService(intent);
			}
		} else if (id == R.id.stop) {
			if (playerService != null) {
				Intent intent = new Intent(playerService.getStopAction(),
						null,
						Audio554051.this,
						playerService.getClass());
				startService(intent);
			}
		} else if (id == R.id.prev) {
			// While the service holds this list, prev and next go to the service; otherwise only
			// this playlist's current index moves and the list is redrawn, with no playback.
			if (isCurrentPlaylistPlaying()) {
				Intent intent = new Intent(playerService.getPreviousAction(),
						null,
						Audio554051.this,
						playerService.getClass());
				startService(intent);
			} else {
				if (playlist != null) {
					playlist.previous();
					RecyclerView.Adapter adapter = trackList.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
		} else if (id == R.id.next) {
			if (isCurrentPlaylistPlaying()) {
				Intent intent = new Intent(playerService.getNextAction(),
						null,
						Audio554051.this,
						playerService.getClass());
				startService(intent);
			} else {
				if (playlist != null) {
					playlist.next(Playlist.AdvanceReason.MANUAL);
					RecyclerView.Adapter adapter = trackList.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
		} else if (id == R.id.indicator_shuffle) {
			// The shuffle indicator toggles between the two modes with a toast; the repeat
			// indicator cycles OFF, ONE_TRACK, ALL_TRACKS, then back to OFF.
			if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
			} else {
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
			}
		} else if (id == R.id.indicator_repeat) {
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

	/**
	 * Brings the cache state of every playlist item in line with the local files and the player state.
	 */
	final class CacheSyncTask extends AsyncTask<Integer, Void, Boolean> {
		/**
		 * Must be set before execute, since doInBackground dereferences it straight away.
		 */
		Audio554051 activity;

		@Override
		protected void onCancelled() {
		}

		@Override
		protected void onPostExecute(Boolean refresh) {
			// Redraws only when not cancelled and at least one cache entry changed.
			if (!isCancelled() && refresh && activity.trackList != null) {
				RecyclerView.Adapter adapter = activity.trackList.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}

		@Override
		protected Boolean doInBackground(Integer... args) {
			// With a service, each item's cached flag is checked against the local file, queued
			// items start downloading when auto-download is on, stale PLAYING or STREAMING marks
			// become STOPPED, and the item being played gets STREAMING, PLAYING or PAUSED. Without
			// a service, only the file checks run.
			boolean refresh = false;
			if (activity.playlist != null && activity.cacheService != null) {
				boolean cachingEnabled = CacheSettings.isCacheEnabled();
				boolean autoDownload = CacheSettings.isAutoDownloadEnabled();
				if (activity.playerService != null) {
					boolean samePlaylist = activity.playlist.isSamePlaylist(activity.playerService.getPlaylist());
					// When the service plays another list, AudioItem.empty() is used for the
					// comparison, and isPlayingItem is further gated on samePlaylist below.
					AudioItem playingItem = samePlaylist ? activity.playerService.getCurrentItem() : AudioItem.empty();
					int size = activity.playlist.size();
					for (int i = 0; i < size && !isCancelled(); i++) {
						AudioItem item = activity.playlist.getItem(i);
						if (item == null) {
							continue;
						}
						String itemUrl = item.uri;
						boolean isPlayingItem = item.matches(playingItem);
						if (activity.cacheService.containsItem(itemUrl)) {
							CacheItem cacheItem = activity.cacheService.getCacheItem(itemUrl);
							// A cached flag is kept only while caching is enabled and the file
							// exists. A DOWNLOADED entry without the flag gets it when the file
							// exists, and otherwise drops back to NONE.
							if (cacheItem.cached) {
								// Make sure the local file still exists
								if (!(cachingEnabled && activity.cacheFileExists(cacheItem.fileName))) {
									activity.cacheService.setItemFlag(itemUrl, false);
									refresh = true;
								}
							} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
								if (cachingEnabled && activity.cacheFileExists(cacheItem.fileName)) {
									activity.cacheService.setItemFlag(itemUrl, true);
								} else {
									activity.cacheService.setItemStatus(itemUrl, CacheItem.CacheState.NONE);
								}
								refresh = true;
							}
							CacheItem.CacheState cacheItemState = cacheItem.state;
							if (autoDownload && cacheItemState == CacheItem.CacheState.QUEUED) {
								if (item.isRemote() && !item.type.isLiveStream()) {
									activity.cacheService.download(item.uri);
								}
							} else if ((cacheItemState == CacheItem.CacheState.PLAYING ||
									cacheItemState == CacheItem.CacheState.STREAMING) && (!samePlaylist || !isPlayingItem)) {
								activity.cacheService.setItemStatus(itemUrl, CacheItem.CacheState.STOPPED);
								refresh = true;
							}
						}
						if (samePlaylist && isPlayingItem) {
							if (activity.playerService.isPlaying()) {
								if (activity.playerService.isStreaming()) {
									activity.cacheService.setItemStatus(itemUrl, CacheItem.CacheState.STREAMING);
								} else {
									activity.cacheService.setItemStatus(itemUrl, CacheItem.CacheState.PLAYING);
								}
							} else {
								// A service that is neither playing nor paused leaves this item
								// unmarked and does not set refresh for it.
								if (!activity.playerService.isPaused()) {
									continue;
								}
								activity.cacheService.setItemStatus(itemUrl, CacheItem.CacheState.PAUSED);
							}
							refresh = true;
						}
					}
				} else {
					int size = activity.playlist.size();
					for (int i = 0; i < size && !isCancelled(); i++) {
						AudioItem item = activity.playlist.getItem(i);
						if (item == null) {
							continue;
						}
						String itemUrl = item.uri;
						if (activity.cacheService.containsItem(itemUrl)) {
							CacheItem cacheItem = activity.cacheService.getCacheItem(itemUrl);
							if (cacheItem.cached) {
								// Make sure the local file still exists
								if (cachingEnabled && activity.cacheFileExists(cacheItem.fileName)) {
									continue;
								}
								activity.cacheService.setItemFlag(itemUrl, false);
							} else {
								if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
									continue;
								}
								if (cachingEnabled && activity.cacheFileExists(cacheItem.fileName)) {
									activity.cacheService.setItemFlag(itemUrl, true);
								} else {
									activity.cacheService.setItemStatus(itemUrl, CacheItem.CacheState.NONE);
								}
							}
							refresh = true;
						}
					}
				}
			}
			return refresh;
		}
	}

	/**
	 * Hands the given playlist to the playback service, keeping the current track if the service
	 * is playing an equivalent playlist.
	 */
	private void setCurrentPlaylistBody(Playlist newPlaylist) {
		// Callers assign the new list to the playlist field first. If the service list differs
		// from it and is not the same playlist, the method returns without handing over. Otherwise
		// the service's current index is kept when it still matches the playing item; if not, the
		// item is searched in the new list, first as an item and then by URI. Example: index -1
		// with current URI "x" found at 2 makes 2 current.
		if (playerService != null && newPlaylist != null) {
			Playlist serviceList = playerService.getPlaylist();
			if (serviceList != null) {
				if (!serviceList.isEqualTo(playlist)) {
					if (!serviceList.isSamePlaylist(newPlaylist)) {
						return;
					}
					int index = serviceList.getCurrentIndex();
					if (index == -1 || !AudioItem.same(serviceList.getItem(index), playerService.getCurrentItem())) {
						AudioItem current = playerService.getCurrentItem();
						if (current != null) {
							index = newPlaylist.indexOf(current);
							if (index == -1) {
								index = newPlaylist.indexOf(current.uri);
							}
						} else {
							index = -1;
						}
					}
					if (newPlaylist.isValidIndex(index)) {
						newPlaylist.setCurrentIndex(index);
					}
				}
				// The player state is copied only when the service already had a list.
				newPlaylist.playerState = playerService.getState();
			}
			playerService.setPlaylist(newPlaylist);
			playerService.resumePosition = 0;
		}
	}

	/**
	 * Start the progress spinner if a "Refresh" item exists, or set a flag to start it as soon as the item is available.
	 */
	private void startRefreshing() {
		// With the menu item available the spinner starts at once; otherwise the pending flag
		// makes onCreateOptionsMenu start it later.
		if (refreshItem != null) {
			MenuItemCompat.expandActionView(refreshItem);
			startProgressPending = false;
			return;
		}
		startProgressPending = true;
	}

	/**
	 * Stop the progress spinner if a "Refresh" item exists, and clear the pending flag.
	 */
	private void stopRefreshing() {
		// The pending flag is cleared even without a menu item, so a spinner requested earlier
		// will not appear.
		if (refreshItem != null) {
			MenuItemCompat.collapseActionView(refreshItem);
		}
		startProgressPending = false;
	}

	/**
	 * Resets the seek bar and the current time.
	 */
	private void resetSeekBar() {
		if (seekBar == null) {
			// Found lazily because onStop clears the field.
			seekBar = (SeekBar) findViewById(R.id.seekbar);
		}
		if (seekBar != null) {
			seekBar.setProgress(0);
		}
		setCurrentTime("0:00");
	}

	private void updateControls() {
		// Looked up again on every call, since onStop clears the field.
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null) {
			// With no service, or a service holding another list, the controls show the empty
			// state and the list is redrawn.
			if (playerService == null || !isCurrentPlaylistPlaying()) {
				seekBar.setEnabled(false);
				seekBar.setProgress(0);
				updatePlayPauseButtons(false);
				setCurrentTime("0:00");
				setTotalTime("0:00");
				setTitleText(getString(R.string.no_track));
				stopTimeBlink();
				RecyclerView.Adapter adapter = trackList.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else {
				seekBar.setEnabled(true);
				if (playerService.hasCurrentTrack()) {
					// The seek bar range is the track duration, so progress values are positions
					// on the same scale as getPosition.
					seekBar.setMax(playerService.getDuration());
					// The title is replaced only when it is unknown or shows no_track, so a status
					// or error message already shown stays.
					if (titleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
						setTitleText(playerService.getNowPlayingText());
					}
					int seekPos = playerService.getPosition();
					if (seekPos != -1) {
						seekBar.setProgress(seekPos);
						setCurrentTime(TimeFormatter.format(seekPos));
					} else {
						seekBar.setProgress(0);
						setCurrentTime("0:00");
					}
					// A duration of -1 shows 0:00 as the total.
					int duration = playerService.getDuration();
					if (duration != -1) {
						setTotalTime(TimeFormatter.format(duration));
					} else {
						setTotalTime("0:00");
					}
					// check again periodically
					if (playerService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000L);
					}
				} else {
					seekBar.setProgress(0);
				}

				// A new listener is set on every call. User drags seek the service only while it
				// holds this list, and the time label follows the drag either way.
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					@Override
					public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
						if (fromUser && playerService != null) {
							if (isCurrentPlaylistPlaying()) {
								playerService.seekTo(progress);
							}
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

				// The final button state comes from the service's own playing flag.
				updatePlayPauseButtons(playerService.isPlaying());
			}
		}
	}
}
