/*
 * Runs an audio playlist screen whose playback is delegated to a bound AudioService. onCreate
 * either builds the playlist from resource arrays or asks Audio554105_PlaylistManager to load or
 * expand it. onStart binds the service and registers three local broadcast receivers, and onStop
 * saves the playlist, unbinds and unregisters them. The playlist field, the audioService reference
 * and the auto-play fields are shared by the service connection, the receivers and
 * updatePlaylistView, and whichever of them first has both a playlist and a service consumes the
 * pending auto-play request. Service broadcasts drive the seek bar, title and play/pause buttons,
 * while the menus change modes, share tracks, control the cache, set system sounds after a
 * permission flow and fetch track details into managed dialogs.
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
 * Serves as the click listener for its own control buttons and as the item-click and context-menu
 * listener for PlaylistAdapter, so adapter callbacks arrive here carrying list positions.
 */
public class Audio554105 extends MivorioActivity implements View.OnClickListener,
		PlaylistAdapter.ContextMenuListener, PlaylistAdapter.ItemClickListener {
	private static boolean debugFlag = true;

	/**
	 * Static, so it is shared by every instance of the screen; isAdEnabled queries it with the key
	 * "none".
	 */
	private static MivorioActivity.AdConfig adConfig = new MivorioActivity.AdConfig();

	/**
	 * -1 means not yet resolved; onCreate resolves it once through AppInfo, and the share paths
	 * use it for the fallback "listening to" text that names the app.
	 */
	int appNameResId = -1;

	/**
	 * Hold which system sound (1 ringtone, 2 notification, 3 alarm) and which playlist position
	 * wait on a permission answer, across the rationale dialog, the settings screen and the
	 * runtime request; -1 in both means nothing is pending, and each exit of that flow resets
	 * them.
	 */
	private int pendingPermissionRequest = -1;
	private int pendingPermissionValue = -1;

	/**
	 * Reloaded from PodcastPreferences on every onStart.
	 */
	private PlayerType playerType = PlayerType.STREAM;

	private LocalBroadcastManager localBroadcastManager;

	/**
	 * A single Toast reused by showToast, so repeated mode toggles replace the visible text
	 * instead of queuing a new toast each time.
	 */
	private Toast toast = null;
	/**
	 * Replaced by applyThemeColors during onCreate; accentColor starts equal and is then derived
	 * from the toolbar theme when one exists.
	 */
	private int primaryColor = -536870913;
	private int accentColor = -536870913;
	private int toolbarColor;

	/**
	 * Each receiver field is null while unregistered; onStart creates and registers only the null
	 * ones and onStop unregisters and nulls them, so each receiver is registered at most once
	 * between the two.
	 */
	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;

	/**
	 * serviceBound turns true only in onServiceConnected, while bindRequested is set as soon as
	 * bindService is called; onStart checks both so a bind still waiting for its connection is not
	 * issued twice, and onDestroy uses bindRequested to release such a pending binding.
	 */
	private boolean serviceBound = false;
	private boolean bindRequested = false;
	private AudioService audioService;
	private ServiceConnection audioServiceConnection = new ServiceConnection() {

		// Reads the service out of the binder, refreshes the controls, then reconciles the
		// activity's playlist with whatever the service already holds; later steps check
		// audioService for null before using it.
		public void onServiceConnected(ComponentName className, IBinder service) {
			audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();

			serviceBound = true;

			refreshPlaybackState();

			// A paused service that holds this playlist restarts the blinking time display, which
			// onStop stopped.
			if (audioService != null && isCurrentPlaylistPlaying()) {
				AudioService.PlaybackState state = audioService.getState();
				if (state == AudioService.PlaybackState.Paused) {
					if (titleBlinkHandler != null) {
						titleBlinkHandler.start();
					}
				}
			}

			// A missing or empty service playlist receives ours with resume position 0 and
			// auto-resume off. If the service already holds the same playlist, its instance is
			// adopted instead, so the list shows the service's current index and order. A service
			// holding a different playlist is left alone.
			if (playlist != null && audioService != null) {
				Playlist servicePlaylist = audioService.getPlaylist();
				if (servicePlaylist == null || servicePlaylist.size() == 0) {
					audioService.setPlaylist(playlist);
					audioService.resumePosition = 0;
					audioService.setAutoResume(false);
				} else if (playlist.isSamePlaylist(servicePlaylist)) {
					playlist = servicePlaylist;
					audioService.resumePosition = 0;
					audioService.setAutoResume(false);

					PlaylistAdapter adapter = (PlaylistAdapter) playlistView
							.getAdapter();
					if (adapter != null) {
						adapter.setPlaylist(servicePlaylist);
					}
				}

				// The explicit "AutoPlayTrack" index from the launching intent wins over the
				// generic pending flag, which plays track 0; both are cleared so a later reconnect
				// does not restart playback. Without a playlist yet, the request stays for
				// updatePlaylistView.
				if (autoPlayTrackIndex >= 0) {
					playTrack(autoPlayTrackIndex);
					autoPlayTrackIndex = -1;
					autoPlayPending = false;
				} else if (autoPlayPending) {
					playTrack(0);
					autoPlayPending = false;
				}
			}

			// Refreshed after reconciliation because getPlaylistMode and getRepeatMode can read
			// the playlist or the service when no saved value exists.
			updateShuffleIndicator(getPlaylistMode());
			updateRepeatIndicator(getRepeatMode());
		}

		// Only serviceBound is cleared; audioService and bindRequested stay as they are, so
		// onDestroy still unbinds.
		public void onServiceDisconnected(ComponentName className) {
			serviceBound = false;
		}
	};

	private PlaylistCacheTask cacheTask;

	private boolean cacheBound;
	private AudioCacheService audioCacheService;
	private ServiceConnection cacheServiceConnection = new ServiceConnection() {

		// Points the cache service at the shared cache file first and then merges this screen's
		// own cache file into it; the two calls keep that order.
		public void onServiceConnected(ComponentName className, IBinder service) {
			audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();

			cacheBound = true;

			audioCacheService.setCurrentCache("audio_cache.dat");
			audioCacheService.mergeCache("Audio554105_cache.dat");
		}

		// Also drops playlistTask along with the bound flag.
		public void onServiceDisconnected(ComponentName className) {
			cacheBound = false;
			playlistTask = null;
		}
	};

	/**
	 * Each tick flips currentTimeView between visible and invisible; starting from
	 * titleBlinkVisible false, the first tick hides the time and the second shows it again. The
	 * blink is started when this playlist is paused, and startTitleBlink stops it.
	 */
	private BlinkTimer titleBlinkHandler = new BlinkTimer(new Runnable() {
		@Override
		public void run() {
			if (currentTimeView != null) {
				if (titleBlinkVisible) {
					currentTimeView.setVisibility(View.VISIBLE);
				} else {
					currentTimeView.setVisibility(View.INVISIBLE);
				}
				titleBlinkVisible = !titleBlinkVisible;
			}
		}
	});
	private boolean titleBlinkVisible = false;

	/**
	 * Polls the service position once a second and reposts itself only while the service reports
	 * playing, so pausing or stopping ends the loop. onStop nulls progressBar, which also ends it
	 * at the null check; a position of -1 means none and shows 0:00.
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public void run() {
			if (audioService == null) {
				return;
			}

			if (progressBar != null) {
				int currentElapsed = audioService.getPosition();
				if (currentElapsed != -1) {
					progressBar.setProgress(currentElapsed);
					setCurrentTimeText(TimeFormatter.format(currentElapsed));
				} else {
					progressBar.setProgress(currentElapsed);
					setCurrentTimeText("0:00");
				}
				if (audioService.isPlaying()) {
					progressBar.postDelayed(this, 1000);
				}
			}
		}
	};

	/**
	 * An auto-play request consumed by onServiceConnected or updatePlaylistView, whichever first
	 * has both a playlist and a service; autoPlayTrackIndex -1 means no explicit track was asked
	 * for.
	 */
	private boolean autoPlayPending;
	private int autoPlayTrackIndex = -1;

	/**
	 * Can be replaced by the service's own instance in onServiceConnected, or by the instance the
	 * playlist manager produces after a load or an expansion.
	 */
	private Playlist playlist;
	/**
	 * True when Playlist.isExpandable accepts the track resources; such playlists come from the
	 * playlist manager and are saved in onStop, while the other kind is built directly from
	 * resources in onCreate.
	 */
	private boolean playlistExpandable;
	/**
	 * Gate the share action and the context-menu entries; the ringtone, notification and alarm
	 * flags start false, and their entries are added only while the flag is true.
	 */
	private boolean shareAllowed = true;
	private boolean shareMenuAllowed = true;
	private boolean ringtoneAllowed = false;
	private boolean notificationSoundAllowed = false;
	private boolean alarmSoundAllowed = false;

	/**
	 * Keeps the refresh action in the options menu; set for expandable playlists and saved across
	 * recreation.
	 */
	private boolean needRefreshAction;
	/**
	 * Null until onCreateOptionsMenu finds the refresh item; while it is null,
	 * showRefreshIndicator only records the request in startProgressWhenReady.
	 */
	private MenuItem refreshMenuItem;
	/**
	 * Records a spinner request made before the menu existed; onCreateOptionsMenu replays it, and
	 * it is saved across recreation.
	 */
	private boolean startProgressWhenReady;
	/**
	 * True while the track info dialog (id 2) is showing; the dialog's OK and cancel listeners
	 * clear it.
	 */
	boolean showingTrackInfo;
	private PlaylistLoadTask playlistTask;

	/**
	 * Views are found lazily; trackTitleView and progressBar are nulled in onStop and
	 * trackTitleView also after a play request, so the next use looks them up again.
	 */
	private TextView trackTitleView;
	/**
	 * Last text passed to setTrackTitle, kept even when the view is missing; saved in instance
	 * state and compared against the no_track string.
	 */
	private String statusText;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private SeekBar progressBar;
	private TextView totalTimeView;
	private TextView currentTimeView;

	protected LinearLayoutManager playlistLayoutManager;
	protected RecyclerView playlistView;

	/**
	 * Created with the activity on the main thread, so fetch callbacks post their dialog and view
	 * work through it.
	 */
	private final Handler handler = new Handler();

	private int displayRotation = -1;

	/**
	 * Set true in onRetainCustomNonConfigurationInstance and cleared in onPause.
	 */
	private boolean configurationChanging;

	/**
	 * Content of the track info dialog, filled by showTrackInfo or the file info callback and
	 * saved in instance state so the dialog can be refilled after recreation; trackInfoScrollY
	 * restores the dialog's scroll offset.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	int trackInfoScrollY;
	/**
	 * Item whose details are being fetched while progress dialog 3 shows; saved as
	 * "GettingTrackInfo", and its presence makes onCreate treat track info as being restored.
	 */
	AudioItem pendingTrackInfoItem;

	/**
	 * The running detail fetch; cancelled when the progress dialog is cancelled or the activity is
	 * destroyed.
	 */
	TrackInfoTask trackInfoTask;

	/**
	 * URL of a live stream whose metadata fetch reported error -3 or -1; hasNewHtml returns false
	 * for it, so later requests show empty metadata without fetching again.
	 */
	volatile String lastBadHtml;

	/**
	 * Inflated body of dialog 2, searched by onPrepareDialog and onSaveInstanceState.
	 */
	private View trackInfoView;

	@Override
	protected final String getActivityType() {
		return "Audio";
	}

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
		return getString(R.string.Audio554105_activity_title);
	}

	@Override
	protected final void setContentLayout() {
		setContentView(R.layout.audio_main);
	}

	/**
	 * Wires the controls and the list before the playlist is chosen, because choosing it can call
	 * updatePlaylistView, which needs the RecyclerView and its layout manager.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		localBroadcastManager = LocalBroadcastManager.getInstance(this);

		setActivityTitle(R.string.Audio554105_activity_title);

		// Inflates the music controls in place of the stub; NO_ID lets the inflated layout keep
		// its own root id. If inflation yields nothing, the stub is hidden.
		ViewStub musicControlsStub = (ViewStub) findViewById(R.id.music_controls);
		if (musicControlsStub != null) {
			musicControlsStub.setLayoutResource(R.layout.music_controls);
			musicControlsStub.setInflatedId(View.NO_ID);
			if (musicControlsStub.inflate() == null) {
				musicControlsStub.setVisibility(View.GONE);
			}
		}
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

		ImageButton modeIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (modeIndicator != null) {
			modeIndicator.setOnClickListener(this);
		}

		ImageButton repeatIndicator = (ImageButton) findViewById(R.id.indicator_repeat);
		if (repeatIndicator != null) {
			repeatIndicator.setOnClickListener(this);
		}

		// Tells RecyclerView that content changes do not alter the list view's own size, which
		// spares it full layout passes.
		playlistView = (RecyclerView) findViewById(R.id.recycler);
		playlistView.setHasFixedSize(true);

		playlistLayoutManager = new LinearLayoutManager(this);
		playlistView.setLayoutManager(playlistLayoutManager);

		if (appNameResId == -1) {
			appNameResId = AppInfo.getAppNameResId(this);
		}

		// True when the track info dialog was showing or a fetch was pending, so the cached
		// playlist load below gets a maximum age of 0.
		boolean restoringTrackInfo = false;
		if (savedInstanceState != null) {
			restoringTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			showingTrackInfo = restoringTrackInfo;
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			pendingTrackInfoItem = (AudioItem) savedInstanceState
					.getParcelable("GettingTrackInfo");
			if (pendingTrackInfoItem != null) {
				restoringTrackInfo = true;
			}

			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState
					.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState
					.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

			// Re-applies the last title so the control bar does not come back blank after
			// recreation.
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null) {
				setTrackTitle(statusText);
			}

			startProgressWhenReady = savedInstanceState
					.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState
					.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState
					.getBoolean("PlaylistIsExpandable");
		}

		// Intent extras are read only on a fresh start, so a rotation does not replay the
		// auto-play request.
		Intent intent = getIntent();
		if (intent != null && savedInstanceState == null) {
			autoPlayTrackIndex = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}
		autoPlayPending = false;

		// A load or expansion still running from an earlier instance is not restarted; its
		// broadcast reaches the receivers registered in onStart. Expandability is recomputed only
		// on a fresh start, since otherwise the saved value was restored above.
		if (Audio554105_PlaylistManager.isLoadingOrExpanding(this)) {
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this, R.array.Audio554105_track_types, R.array.Audio554105_track_files);
				needRefreshAction = playlistExpandable;
			}
			if (Audio554105_PlaylistManager.isExpanding(this)) {
				showRefreshIndicator();
			}
		} else {
			// Expandable playlists load the saved JSON copy with a 24-hour maximum age (24 × 60 ×
			// 60 × 1000 = 86,400,000 ms); the answer arrives as a PLAYLIST_LOADED or
			// PLAYLIST_NOT_LOADED broadcast.
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio554105_track_types, R.array.Audio554105_track_files);
			if (playlistExpandable) {
				needRefreshAction = true;
				long maxAgeMillis = 24 * 60 * 60 * 1000;
				// a restored track info dialog must not wait for a stale cached playlist
				if (showingTrackInfo || restoringTrackInfo) {
					maxAgeMillis = 0;
				}
				loadPlaylist(maxAgeMillis);
			} else {
				// Fixed playlists are built synchronously from the parallel resource arrays, with
				// modes taken from the saved preferences and the class name as id.
				Playlist.PlaylistBuilder plb = new Playlist.PlaylistBuilder(this);
				plb.folder = "Audio554105/playlist_34";
				Playlist.PlaylistBuilder tracks = plb.addTracks(this, R.array.Audio554105_track_files, R.array.Audio554105_track_titles, R.array.Audio554105_track_descriptions, R.array.Audio554105_track_types);
				tracks.source = Playlist.PlaylistSource.AUTOMATIC;
				tracks.shuffleMode = getPlaylistMode();
				tracks.repeatMode = getRepeatMode();
				tracks.id = getClass().getName();
				playlist = tracks.build();

				updatePlaylistView();
			}
		}

		// Lets the hardware volume keys adjust music volume while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		final LinearLayout adHolder = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdHelper.loadAd(this, adHolder);

		WindowManager windowMgr = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
		Display display = windowMgr.getDefaultDisplay();
		if (display != null) {
			displayRotation = display.getRotation();
		}

		// -1 derives the colours from the toolbar theme; onToolbarColorsChanged later repaints
		// with the toolbar's text colour.
		applyThemeColors(-1);
	}

	// -1 derives the control colors from the toolbar theme
	private void applyThemeColors(int color) {
		if (color == -1) {
			int toolbarTheme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
			if (toolbarTheme != 0) {
				primaryColor = ThemeUtils.getControlColor(ThemeUtils.getTextColor(this, toolbarTheme));
			}
		} else {
			primaryColor = color;
		}

		// With no toolbar theme the accent stays equal to the primary colour, so the shuffle and
		// repeat indicators look the same whether their mode is on or off.
		accentColor = primaryColor;
		int toolbarTheme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
		if (toolbarTheme != 0) {
			accentColor = ThemeUtils.getSecondaryColor(ThemeUtils.getTextColor(this, toolbarTheme), primaryColor);
		}

		// SRC_IN keeps each icon's shape and alpha but replaces its colour with the given one.
		ImageView playView = (ImageView) findViewById(R.id.play);
		if (playView != null) {
			playView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}

		ImageView pauseView = (ImageView) findViewById(R.id.pause);
		if (pauseView != null) {
			pauseView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}

		TextView titleView = (TextView) findViewById(R.id.track_title);
		if (titleView != null) {
			titleView.setTextColor(primaryColor);
		}

		// A local lookup; the currentTimeView field is left for setCurrentTimeText to fill.
		TextView currentTimeView = (TextView) findViewById(R.id.time_current);
		if (currentTimeView != null) {
			currentTimeView.setTextColor(primaryColor);
		}

		ImageView prevView = (ImageView) findViewById(R.id.prev);
		if (prevView != null) {
			prevView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}

		ImageView nextView = (ImageView) findViewById(R.id.next);
		if (nextView != null) {
			nextView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}

		ImageView shuffleView = (ImageView) findViewById(R.id.indicator_shuffle);
		if (shuffleView != null) {
			shuffleView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}

		ImageView repeatView = (ImageView) findViewById(R.id.indicator_repeat);
		if (repeatView != null) {
			repeatView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}

		TextView totalTimeView = (TextView) findViewById(R.id.time_total);
		if (totalTimeView != null) {
			totalTimeView.setTextColor(primaryColor);
		}
	}

	@Override
	protected final void onToolbarColorsChanged(int backgroundColor, int textColor) {
		// -1 means no colour given. The controls' background follows backgroundColor, while
		// textColor drives applyThemeColors.
		if (backgroundColor != -1) {
			this.toolbarColor = backgroundColor;
			LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
			if (musicControls != null) {
				musicControls.setBackgroundColor(this.toolbarColor);
			}
		}
		applyThemeColors(textColor);
	}

	/**
	 * Produces "audio_event" from the lower-cased activity type followed by "_event".
	 */
	private static String getEventName() {
		StringBuilder sb = new StringBuilder();
		sb.append("Audio".toLowerCase()).append("_event");
		return sb.toString();
	}

	/**
	 * Binding happens here and unbinding in onStop, so the service connection lives only while the
	 * screen is visible.
	 */
	@Override
	public void onStart() {
		super.onStart();

		playerType = PodcastPreferences.getPlayerType(this);

		if (!serviceBound && !bindRequested) {
			bindRequested = true;

			// BIND_AUTO_CREATE creates the service when needed; the START action and player type 0
			// travel in the bind intent.
			Intent intent = new Intent("com.mivorio.dev661033.app997082.audio.action.START", null, Audio554105.this, AudioService.class);
			intent.putExtra("com.mivorio.dev661033.app997082.extra.PLAYER_TYPE", 0);

			bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
		}

		// Registered with LocalBroadcastManager, so these receivers only see broadcasts sent
		// within this app's process.
		if (audioServiceReceiver == null) {
			IntentFilter statusIntentFilter = new IntentFilter(
					"com.mivorio.dev661033.app997082.broadcast.STATE_CHANGED");
			statusIntentFilter
					.addAction("com.mivorio.dev661033.app997082.broadcast.NOW_PLAYING_TEXT_CHANGED");
			statusIntentFilter
					.addAction("com.mivorio.dev661033.app997082.broadcast.POSITION_CHANGED");
			statusIntentFilter.addAction("com.mivorio.dev661033.app997082.broadcast.TRACK_CHANGED");
			statusIntentFilter.addAction("com.mivorio.dev661033.app997082.broadcast.ERROR");
			statusIntentFilter
					.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				localBroadcastManager.registerReceiver(audioServiceReceiver, statusIntentFilter);
			}
		}

		if (setRingtoneReceiver == null) {
			IntentFilter statusIntentFilter = new IntentFilter(
					"com.mivorio.dev661033.app997082.SetRingtoneService.RINGTONE_SET");
			statusIntentFilter.addAction("com.mivorio.dev661033.app997082.SetRingtoneService.ERROR");
			statusIntentFilter
					.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new Audio554105.SetRingtoneReceiver();
			if (setRingtoneReceiver != null) {
				localBroadcastManager.registerReceiver(setRingtoneReceiver, statusIntentFilter);
			}
		}

		if (playlistManagerReceiver == null) {
			IntentFilter statusIntentFilter = new IntentFilter(
					"com.mivorio.dev661033.app997082.Audio554105.PlaylistManager.broadcast.PLAYLIST_LOADED");
			statusIntentFilter
					.addAction("com.mivorio.dev661033.app997082.Audio554105.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			statusIntentFilter
					.addAction("com.mivorio.dev661033.app997082.Audio554105.PlaylistManager.broadcast.PLAYLIST_SAVED");
			statusIntentFilter
					.addAction("com.mivorio.dev661033.app997082.Audio554105.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			statusIntentFilter.addAction("com.mivorio.dev661033.app997082.Audio554105.PlaylistManager.broadcast.ERROR");
			statusIntentFilter
					.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null) {
				localBroadcastManager.registerReceiver(playlistManagerReceiver,
						statusIntentFilter);
			}
		}

		// Runs before the connection completes, so the controls show the disabled "no track" state
		// until onServiceConnected refreshes them.
		refreshPlaybackState();
	}

	/**
	 * Only expandable playlists act here: an EXPANDED status re-runs the expansion, a SAVED status
	 * reloads the file with a one-day maximum age, and any other status does nothing.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();

		if (playlistExpandable) {
			AdHelper.refresh();

			PlaylistStatus status = Audio554105_PlaylistManager.getStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (status == PlaylistStatus.SAVED) {
				long oneDayInMillis = 24 * 60 * 60 * 1000;
				loadPlaylist(oneDayInMillis);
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

		// Saves scroll position, player state and current index every time the screen leaves the
		// foreground.
		saveListState();
		configurationChanging = false;
	}

	@Override
	public final void reloadAds() {
		super.reloadAds();

		final LinearLayout adHolder = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdHelper.loadAd(Audio554105.this, adHolder);
	}

	@Override
	public void onStop() {
		super.onStop();

		// Skipped while the manager is already saving or expanding, so a save is not stacked onto
		// one in progress.
		if (playlistExpandable) {
			if (!Audio554105_PlaylistManager.isSavingOrExpanding(this)) {
				savePlaylist();
			}
		}

		// Stops the background cache pass before the screen goes away.
		if (cacheTask != null) {
			cacheTask.cancel(true);
			cacheTask = null;
		}

		// serviceBound and bindRequested are reset together so the next onStart binds again.
		if (serviceBound) {
			unbindService(audioServiceConnection);
			serviceBound = false;
			bindRequested = false;
		}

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

		// Nulling these forces fresh lookups on restart and makes progressUpdater stop at its null
		// check.
		trackTitleView = null;
		progressBar = null;

		// The next connection in onStart starts the blink again when playback is paused.
		if (titleBlinkHandler != null) {
			titleBlinkHandler.stop();
		}

		hideRefreshIndicator();
	}

	@Override
	public void onDestroy() {
		// Cancels any running detail fetch and forgets its item before the service reference is
		// cleared.
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		pendingTrackInfoItem = null;

		// A binding still outstanding from an unconnected or disconnected bind is released here.
		if (bindRequested) {
			unbindService(audioServiceConnection);
			serviceBound = false;
			bindRequested = false;
		}

		// Cleared after unbinding so later callbacks find no service.
		audioService = null;

		super.onDestroy();
	}

	/**
	 * Marks that the activity is being recreated across a configuration change.
	 */
	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		configurationChanging = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * The keys written here mirror those read back in onCreate.
	 */
	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);

		if (pendingTrackInfoItem != null) {
			savedInstanceState.putParcelable("GettingTrackInfo",
					pendingTrackInfoItem);
		}
		savedInstanceState.putString("LastBad7Html", lastBadHtml);
		savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The scroll offset is read from the dialog only while it shows; otherwise no offset is
		// saved and onCreate restores 0.
		if (showingTrackInfo && trackInfoView != null) {
			View v = trackInfoView.findViewById(R.id.scrollview);
			if (v != null) {
				trackInfoScrollY = v.getScrollY();
				savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
		savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
		savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
		savedInstanceState.putString("TrackInfoYear", trackInfoYear);
		savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		savedInstanceState.putString("TrackInfoDescription",
				trackInfoDescription);

		savedInstanceState.putBoolean("StartProgressWhenActionReady",
				startProgressWhenReady);

		savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);

		savedInstanceState.putBoolean("PlaylistIsExpandable",
				playlistExpandable);

		savedInstanceState.putString("StatusText", statusText);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	/**
	 * Starts a background expansion in the playlist manager. The base playlist travels through the
	 * manager's static setCurrentPlaylist, set before startService, while the track resources go
	 * as resource ids and SAVE_AFTER_EXPANDING makes the manager save the result. The answer is a
	 * PLAYLIST_EXPANDED broadcast or an ERROR_EXPANDING error, and either one hides the spinner
	 * shown here.
	 */
	private void expandPlaylist() {
		Intent intent = new Intent("com.mivorio.dev661033.app997082.Audio554105.PlaylistManager.action.EXPAND", null,
				getApplicationContext(), Audio554105_PlaylistManager.class);

		// The builder gets folder, modes and id but no tracks; the tracks come from the resource
		// arrays passed as extras.
		Playlist.PlaylistBuilder plb = new Playlist.PlaylistBuilder(this);
		plb.folder = "Audio554105/playlist_34";
		plb.source = Playlist.PlaylistSource.AUTOMATIC;
		plb.shuffleMode = getPlaylistMode();
		plb.repeatMode = getRepeatMode();
		plb.id = getClass().getName();

		Audio554105_PlaylistManager.setCurrentPlaylist(plb.build());
		intent.putExtra("com.mivorio.dev661033.app997082.PlaylistManager.extra.FILES_RES_ID",
				R.array.Audio554105_track_files);
		intent.putExtra("com.mivorio.dev661033.app997082.PlaylistManager.extra.TITLES_RES_ID",
				R.array.Audio554105_track_titles);
		intent.putExtra("com.mivorio.dev661033.app997082.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
				R.array.Audio554105_track_descriptions);
		intent.putExtra("com.mivorio.dev661033.app997082.PlaylistManager.extra.TRACK_TYPES_RES_ID",
				R.array.Audio554105_track_types);
		intent.putExtra("com.mivorio.dev661033.app997082.PlaylistManager.extra.FILENAME",
				"Audio554105_playlist.json");
		intent.putExtra("com.mivorio.dev661033.app997082.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);

		showRefreshIndicator();
	}

	/**
	 * Creates the adapter on first use, with this activity as all three listeners, and afterwards
	 * only swaps its playlist, so the RecyclerView keeps one adapter.
	 */
	private void updatePlaylistView() {
		if (playlistView == null) {
			return;
		}

		if (playlistView.getAdapter() == null) {
			playlistView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio554105));
		} else {
			PlaylistAdapter adapter = (PlaylistAdapter) playlistView
					.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}

		// Scrolls to the row index saved by saveListState.
		restoreListPosition();

		// Consumes a pending auto-play request only when the service is stopped, or paused on
		// another playlist. For example, if the service is playing any playlist, nothing starts
		// but the request is still cleared.
		if (playlist != null && audioService != null) {
			if (autoPlayTrackIndex >= 0) {
				Playlist servicePlaylist = audioService.getPlaylist();
				boolean currentPlaylist = playlist.isSamePlaylist(servicePlaylist);
				if (audioService.isStopped() || (audioService.isPaused() && !currentPlaylist)) {
					playTrack(autoPlayTrackIndex);
				}
				autoPlayTrackIndex = -1;
				autoPlayPending = false;
			} else if (autoPlayPending) {
				Playlist servicePlaylist = audioService.getPlaylist();
				boolean currentPlaylist = playlist.isSamePlaylist(servicePlaylist);
				if (audioService.isStopped() || (audioService.isPaused() && !currentPlaylist)) {
					playTrack(0);
				}
				autoPlayPending = false;
			}
		}
	}

	/**
	 * Negative positions, such as an unresolved adapter position of -1, are ignored.
	 */
	@Override
	public final void onItemClick(int position) {
		if (position < 0) {
			return;
		}

		playTrack(position);

		getEventName();
		getString(R.string.Audio554105_activity_title);
	}

	/**
	 * Selects the track in the local playlist, then asks the service to play it by index. The
	 * adapter is asked for the item first, so a position it cannot resolve returns before the
	 * service is touched.
	 */
	private void playTrack(int position) {
		if (playlist != null) {
			playlist.setCurrentIndex(position);
		}

		PlaylistAdapter adapter = (PlaylistAdapter) playlistView.getAdapter();
		AudioItem audioItem = null;
		if (adapter != null) {
			audioItem = (AudioItem) adapter.getItem(position);
		}

		if (audioItem == null) {
			return;
		}

		// The service receives this playlist with resume position 0 and auto-resume off, then a
		// play action carrying the index through startService, which keeps the service running
		// apart from the binding.
		if (audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.resumePosition = 0;
			audioService.setAutoResume(false);
			Intent intent = new Intent(audioService.getPlayAction(), null,
					Audio554105.this, audioService.getClass());
			intent.putExtra("com.mivorio.dev661033.app997082.extra.TRACK_INDEX", position);
			startService(intent);

			// Clearing trackTitleView makes refreshPlaybackState take the title from the service's
			// now-playing text.
			trackTitleView = null;

			// When unbound, the play intent doubles as the bind intent; when bound, the controls
			// refresh at once.
			if (!serviceBound) {
				bindRequested = true;
				bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
			} else {
				refreshPlaybackState();
			}
		}
	}

	/**
	 * Holds the REPEAT_MODE and PLAYLIST_MODE names; list position lives separately in the
	 * activity's own getPreferences file.
	 */
	private SharedPreferences getAudioPreferences() {
		return getSharedPreferences(
				"com.mivorio.dev661033.app997082.AudioActivity",
				Context.MODE_PRIVATE);
	}

	/**
	 * Applies the mode to the service, the local playlist, the indicator and preferences in that
	 * order; commit writes synchronously. A null or empty toastText shows no toast, as with the
	 * menu selections.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastText) {
		if (audioService != null) {
			audioService.setRepeatMode(repeatMode);
		}

		if (playlist != null) {
			playlist.repeatMode = repeatMode;
		}

		updateRepeatIndicator(repeatMode);

		SharedPreferences prefs = getAudioPreferences();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", repeatMode.name());
				editor.commit();
			}
		}

		if (toastText != null && toastText.length() > 0) {
			showToast(toastText);
		}
	}

	/**
	 * SHUFFLE reshuffles the local playlist immediately; the service's playlist is shuffled as
	 * well unless hasSameOrder reports that it already matches the local order.
	 */
	private void setPlaylistMode(Playlist.ShuffleMode playOrder,
			String toastText) {
		if (playlist != null) {
			playlist.shuffleMode = playOrder;
			if (playOrder == Playlist.ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
		}

		Playlist servicePlaylist = null;
		if (audioService != null) {
			servicePlaylist = audioService.getPlaylist();
		}

		if (servicePlaylist != null) {
			servicePlaylist.shuffleMode = playOrder;
			if (playOrder == Playlist.ShuffleMode.SHUFFLE) {
				boolean sameOrder = false;
				if (playlist != null) {
					sameOrder = servicePlaylist.hasSameOrder(playlist);
				}

				if (!sameOrder) {
					servicePlaylist.shuffle();
				}
			}
		}

		updateShuffleIndicator(playOrder);

		SharedPreferences prefs = getAudioPreferences();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", playOrder.name());
				editor.commit();
			}
		}

		if (toastText != null && toastText.length() > 0) {
			showToast(toastText);
		}
	}

	/**
	 * The saved preference wins; getSavedRepeatMode returns null only when no preferences object
	 * exists, and then the playlist, the service and OFF are tried in turn. With nothing saved,
	 * the default string yields OFF.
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
	 * Same precedence as getRepeatMode, with SEQUENTIAL as both the stored default and the last
	 * fallback.
	 */
	private Playlist.ShuffleMode getPlaylistMode() {
		Playlist.ShuffleMode playlistMode = getSavedPlaylistMode();
		if (playlistMode == null) {
			if (playlist != null) {
				playlistMode = playlist.shuffleMode;
			} else if (audioService != null) {
				playlistMode = audioService.getShuffleMode();
			} else {
				playlistMode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		return playlistMode;
	}

	/**
	 * valueOf accepts the names that setRepeatMode writes through name(); a missing key yields
	 * OFF.
	 */
	private Playlist.RepeatMode getSavedRepeatMode() {
		SharedPreferences prefs = getAudioPreferences();
		if (prefs != null) {
			return Playlist.RepeatMode.valueOf(prefs.getString(
					"REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
		}
		return null;
	}

	private Playlist.ShuffleMode getSavedPlaylistMode() {
		SharedPreferences prefs = getAudioPreferences();
		if (prefs != null) {
			return Playlist.ShuffleMode.valueOf(
					prefs.getString("PLAYLIST_MODE",
							Playlist.ShuffleMode.SEQUENTIAL.name()));
		}
		return null;
	}

	/**
	 * Reads from the activity's private getPreferences file, defaulting to the top of the list.
	 */
	private void restoreListPosition() {
		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		if (prefs != null) {
			int listIndex = prefs.getInt("listIndex", 0);
			if (playlistLayoutManager != null) {
				playlistLayoutManager.scrollToPosition(listIndex);
			}
		}
	}

	/**
	 * Stores the first fully visible row; -1, returned when no row is fully visible, becomes 0.
	 * Player state and current index are stored only when a playlist exists.
	 */
	private void saveListState() {
		if (playlistLayoutManager != null) {
			int listIndex = playlistLayoutManager
					.findFirstCompletelyVisibleItemPosition();
			if (listIndex == -1) {
				listIndex = 0;
			}

			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					editor.putInt("listIndex", listIndex);
					if (playlist != null) {
						editor.putString("playerState",
								playlist.playerState
										.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}

	}

	/**
	 * The share item is pinned to the action bar or removed; the refresh item is kept only when
	 * needRefreshAction is set, and its reference lets showRefreshIndicator expand it later.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		final MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);

		if (shareMenuAllowed) {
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

		// Without needRefreshAction the refresh item is removed and refreshMenuItem nulled, so
		// spinner requests are only recorded.
		if (needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			// Replays a spinner request made before the menu existed.
			if (startProgressWhenReady) {
				showRefreshIndicator();
			}
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		// Hands the inflater and menu to the base class's createOptionsMenu.
		return super.createOptionsMenu(inflater, menu);
	}

	/**
	 * Re-checks the radio items each time the menu opens, so they follow changes made through the
	 * control buttons.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem shuffleMenuItem = menu.findItem(R.id.shuffle_mode);
		if (shuffleMenuItem != null) {
			SubMenu shuffleMenu = shuffleMenuItem.getSubMenu();
			if (shuffleMenu != null) {
				Playlist.ShuffleMode indicatorMode = getPlaylistMode();
				// Every mode other than SEQUENTIAL checks the "on" item.
				MenuItem shuffleItem = shuffleMenu
						.findItem((indicatorMode == Playlist.ShuffleMode.SEQUENTIAL) ? R.id.shuffle_mode_off
								: R.id.shuffle_mode_on);
				if (shuffleItem != null) {
					shuffleItem.setChecked(true);
				}
			}
		}

		MenuItem repeatMenuItem = menu.findItem(R.id.repeat_mode);
		if (repeatMenuItem != null) {
			SubMenu repeatMenu = repeatMenuItem.getSubMenu();
			if (repeatMenu != null) {
				Playlist.RepeatMode indicatorMode = getRepeatMode();
				int selectedId = R.id.repeat_mode_off;
				switch (indicatorMode) {
				case OFF:
					selectedId = R.id.repeat_mode_off;
					break;
				case ONE_TRACK:
					selectedId = R.id.repeat_mode_single;
					break;
				case ALL_TRACKS:
					selectedId = R.id.repeat_mode_all;
					break;
				}
				MenuItem repeatItem = repeatMenu.findItem(selectedId);
				if (repeatItem != null) {
					repeatItem.setChecked(true);
				}
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Repeat items act only once a playlist exists. The shuffle items change the mode but leave
	 * handled false, so the base class also sees them.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;
		switch (item.getItemId()) {
		case R.id.repeat_mode_off:
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.OFF, null);
				handled = true;
			}
			break;
		case R.id.shuffle_mode_off:
			setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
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
		case R.id.shuffle_mode_on:
			setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
			break;
		// Builds the share text: the service's now-playing text unless it is empty or equals
		// no_track, followed by the URI for a remote item; otherwise the local current item
		// through buildListeningText; and finally a listening_to text naming the app. For example,
		// a remote track with text "Song" gives listening_to("Song"), a space and its URI.
		case R.id.share: {
			String text = "";

			if (audioService != null && audioService.hasCurrentTrack()) {
				String desc = audioService.getNowPlayingText();
				if (desc != null && desc.length() > 0) {
					String noTrack = getString(R.string.no_track);
					if (!desc.equals(noTrack)) {
						text = getString(R.string.listening_to, desc);
					}
				}
				AudioItem currentItem = audioService.getCurrentItem();
				if (currentItem != null) {
					if (currentItem.isRemote()) {
						if (text.length() > 0) {
							text += " ";
						}
						text += currentItem.uri;
					}
				}
			} else if (playlist != null && playlist.getCurrentIndex() != -1) {
				// Without a service track, the local current item is described by
				// buildListeningText.
				AudioItem currentItem = playlist.getCurrentItem();
				text = buildListeningText(currentItem);
			}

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
		// Scrolls without playing; with no current track a toast explains why nothing moved.
		case R.id.goto_current_track:
			if (playlist != null && playlist.getCurrentIndex() != -1) {
				playlistLayoutManager.scrollToPosition(playlist.getCurrentIndex());
			} else {
				Toast.makeText(Audio554105.this, R.string.no_current_track, Toast.LENGTH_LONG).show();
			}
			handled = true;
			break;
		// Stop is sent to the service as an intent action.
		case R.id.stop:
			if (audioService != null) {
				Intent intent = new Intent(audioService.getStopAction(), null,
						Audio554105.this, audioService.getClass());
				startService(intent);
			}
			handled = true;
			break;
		// Saves the scroll position before the playlist is replaced, so updatePlaylistView can
		// restore it after expansion.
		case R.id.refresh:
			saveListState();
			expandPlaylist();
			handled = true;

			getEventName();
			getString(R.string.Audio554105_activity_title);
			break;
		}

		return handled ? handled : super.onOptionsItemSelected(item);
	}

	/**
	 * True whenever the service holds the same playlist as this screen, whether it is playing,
	 * paused or stopped; false when either side is missing.
	 */
	private boolean isCurrentPlaylistPlaying() {
		boolean isCurrentPlaylist = false;
		if (audioService != null && playlist != null) {
			isCurrentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
		}
		return isCurrentPlaylist;
	}

	/**
	 * Each entry encodes its action in the group id (6 track info, 1 ringtone, 2 notification, 3
	 * alarm, 4 share) and the playlist position in the item id, which onContextItemSelected reads
	 * back. An invalid position adds nothing.
	 */
	@Override
	public final void onCreateItemContextMenu(ContextMenu menu, int position) {
		if (playlist == null) {
			return;
		}
		if (!playlist.isValidIndex(position)) {
			return;
		}

		AudioItem audioItem = playlist.getItem(position);
		if (audioItem != null) {
			String title = audioItem.title;
			menu.setHeaderTitle(title);
			int groupId = 6;
			int itemId = position;
			int order = 0;
			int titleId = R.string.audio_context_menu_track_info;
			menu.add(groupId, itemId, order, titleId);
		} else {
			menu.setHeaderTitle(R.string.audio_context_menu_title);
		}
		// The ringtone entry also needs telephony, as reported by isPhone.
		if (ringtoneAllowed && isPhone()) {
			int groupId = 1;
			int itemId = position;
			int order = 0;
			int titleId = R.string.audio_context_menu_ringtone;
			menu.add(groupId, itemId, order, titleId);
		}
		if (notificationSoundAllowed) {
			int groupId = 2;
			int itemId = position;
			int order = 0;
			int titleId = R.string.audio_context_menu_notification_sound;
			menu.add(groupId, itemId, order, titleId);
		}
		if (alarmSoundAllowed) {
			int groupId = 3;
			int itemId = position;
			int order = 0;
			int titleId = R.string.audio_context_menu_alarm_sound;
			menu.add(groupId, itemId, order, titleId);
		}
		if (shareAllowed) {
			int groupId = 4;
			int itemId = position;
			int order = 0;
			int titleId = R.string.audio_context_menu_share;
			menu.add(groupId, itemId, order, titleId);
		}
	}

	/**
	 * The item id carries the playlist position; -1 goes to the base class. Handled groups return
	 * true and unknown groups go to super.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		int position = item.getItemId();
		if (position != -1) {
			switch (item.getGroupId()) {
			// Groups 1 to 3 go straight to the storage permission check when system settings are
			// writable, otherwise through the write-settings screen first; both keep the group as
			// request code and the position as value.
			case 1:
				if (ringtoneAllowed) {
					if (canWriteSettings() == true) {
						checkWritePermission(1, position);
					} else {
						requestWriteSettingsPermission(1, position);
					}
				}
				break;
			case 2:
				if (notificationSoundAllowed) {
					if (canWriteSettings() == true) {
						checkWritePermission(2, position);
					} else {
						requestWriteSettingsPermission(2, position);
					}
				}
				break;
			case 3:
				if (alarmSoundAllowed) {
					if (canWriteSettings() == true) {
						checkWritePermission(3, position);
					} else {
						requestWriteSettingsPermission(3, position);
					}
				}
				break;
			// Shares one item's listening text, falling back to the app name when the item gives
			// none; a missing item or playlist shows an error toast instead.
			case 4: {
				if (shareAllowed) {
					String text = "";

					Intent intent = null;

					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(position);
						if (audioItem != null) {
							text = buildListeningText(audioItem);
							if (text.length() == 0) {
								text = getString(R.string.listening_to,
										AppInfo.getAppName(this, appNameResId));
							}

							intent = new Intent(Intent.ACTION_SEND);
							intent.setType("text/plain");
							intent.putExtra(Intent.EXTRA_TEXT, text);
						} else {
							Toast.makeText(this,
									R.string.error_could_not_get_selected_item,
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
			// Downloads a remote, non-live track and plays it when done. The PLAY intent carries
			// the index, the playlist id, the manager's action prefix, the title and a pending
			// intent that reloads the saved playlist file.
			case 11: {
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(position);
					if (audioItem != null) {
						if (audioItem.isRemote()) {
							if (!audioItem.type.isLiveStream()) {
								AudioCacheService cache = audioCacheService;

								String uri = audioItem.uri;

								// IdGenerator supplies fresh request codes, so each PendingIntent
								// created here stays distinct rather than matching an earlier one
								// with the same code and intent.
								final int requestId = IdGenerator.next();

								Playlist currentList = playlist;

								String itemTitle = audioItem.title;

								Intent autoPlayIntent = new Intent(
										"com.mivorio.dev661033.app997082.audio.action.PLAY", null, this,
										AudioService.class);
								autoPlayIntent.putExtra(
										"com.mivorio.dev661033.app997082.extra.TRACK_INDEX", position);
								autoPlayIntent.putExtra(
										"com.mivorio.dev661033.app997082.extra.PLAYER_TYPE", 0);
								if (currentList != null) {
									autoPlayIntent
											.putExtra(
													"com.mivorio.dev661033.app997082.extra.PLAYLIST_ID",
													currentList.id);
								}
								autoPlayIntent
										.putExtra(
												"com.mivorio.dev661033.app997082.extra.PLAYLIST_MANAGER_PREFIX",
												Audio554105_PlaylistManager.getActionPrefix());
								if (itemTitle != null
										&& !itemTitle.isEmpty()) {
									autoPlayIntent.putExtra(
											"com.mivorio.dev661033.app997082.extra.TITLE", itemTitle);
								}
								String filename = "Audio554105_playlist.json";
								Intent loadIntent = Audio554105_PlaylistManager.createLoadIntent(
										this, filename);
								// The nested load intent gets its own fresh request code and
								// targets the saved playlist file through the manager.
								autoPlayIntent
										.putExtra(
												"com.mivorio.dev661033.app997082.extra.PLAYLIST_LOAD_INTENT",
												PendingIntent.getService(this,
														IdGenerator.next(),
														loadIntent, 0));

								int requestCode = requestId;
								int flags = 0;
								PendingIntent autoPlayPendingIntent = PendingIntent
										.getService(this, requestCode,
												autoPlayIntent, flags);
								// A bound cache service starts the download directly; otherwise a
								// DOWNLOAD intent carries the same auto-play pending intent to the
								// cache service through startService.
								if (autoPlayPendingIntent != null) {
									if (cache != null) {
										String fromUri = uri;
										boolean overwrite = false;
										boolean playImmediately = true;
										PendingIntent pendingPlayIntent = autoPlayPendingIntent;
										cache.startDownload(fromUri, overwrite,
												playImmediately, pendingPlayIntent);
									} else {
										boolean autoPlay = true;
										Intent downloadIntent = new Intent(
												"com.mivorio.dev661033.app997082.AudioCache.action.DOWNLOAD",
												null, getApplicationContext(),
												AudioCacheService.class);
										downloadIntent.putExtra(
												"com.mivorio.dev661033.app997082.extra.FROM_URI",
												uri);
										downloadIntent.putExtra(
												"com.mivorio.dev661033.app997082.extra.AUTOPLAY",
												autoPlay);
										downloadIntent
												.putExtra(
														"com.mivorio.dev661033.app997082.extra.AUTOPLAY_INTENT",
														autoPlayPendingIntent);
										startService(downloadIntent);
									}
									getEventName();
									getString(R.string.Audio554105_activity_title);
								} else {
									Toast.makeText(
											Audio554105.this,
											R.string.error_unable_to_start_audio_service,
											Toast.LENGTH_LONG).show();
								}
							}
						}
					}
				}
				break;
			}
			// Download only: the same remote, non-live check, with no auto-play.
			case 12: {
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(position);
					if (audioItem != null) {
						if (audioItem.isRemote()) {
							if (!audioItem.type.isLiveStream()) {
								AudioCacheService cache = audioCacheService;
								String uri = audioItem.uri;

								if (cache != null) {
									cache.download(uri);
								} else {
									boolean autoPlay = false;
									Intent intent = new Intent(
											"com.mivorio.dev661033.app997082.AudioCache.action.DOWNLOAD",
											null, getApplicationContext(),
											AudioCacheService.class);
									intent.putExtra(
											"com.mivorio.dev661033.app997082.extra.FROM_URI",
											uri);
									intent.putExtra(
											"com.mivorio.dev661033.app997082.extra.AUTOPLAY",
											autoPlay);
									startService(intent);
								}
							}
						}
					}
				}
				break;
			}
			// Cancelling needs the bound cache service; without it nothing happens.
			case 13: {
				if (playlist != null && audioCacheService != null) {
					AudioItem audioItem = playlist.getItem(position);
					if (audioItem != null) {
						AudioCacheService cache = audioCacheService;
						cache.cancelDownload(audioItem.uri);
					}
				}
				break;
			}
			// Groups 14 and 15 both play the track at the position.
			case 14: {
				playTrack(position);

				getEventName();
				getString(R.string.Audio554105_activity_title);
				break;
			}
			case 15: {
				playTrack(position);

				getEventName();
				getString(R.string.Audio554105_activity_title);
				break;
			}
			// Pauses only when the position is the current track of the playlist the service
			// holds; other positions are ignored.
			case 16: {
				if (audioService != null && playlist != null) {
					Playlist servicePlaylist = audioService.getPlaylist();
					boolean currentPlaylist = playlist.isSamePlaylist(servicePlaylist);
					boolean currentTrack = currentPlaylist
							&& playlist.isCurrentIndex(position);
					if (currentTrack) {
						audioService.resumePosition = 0;
						audioService.setAutoResume(false);
						Intent intent = new Intent(audioService.getPauseAction(), null,
								Audio554105.this, audioService.getClass()) ;
						startService(intent);
					}
				}
				break;
			}
			// Stops under the same current-track rule as group 16.
			case 17: {
				if (audioService != null && playlist != null) {
					Playlist servicePlaylist = audioService.getPlaylist();
					boolean currentPlaylist = playlist.isSamePlaylist(servicePlaylist);
					boolean currentTrack = currentPlaylist
							&& playlist.isCurrentIndex(position);

					if (currentTrack) {
						audioService.resumePosition = 0;
						audioService.setAutoResume(false);
						Intent intent = new Intent(audioService.getStopAction(), null,
								Audio554105.this, audioService.getClass());
						startService(intent);
					}
				}
				break;
			}
			// Restarts from the beginning: the current track is seeked to 0, and for any track the
			// cache's stored progress is reset when the cache service is bound. The list redraws
			// only when something changed.
			case 18: {
				if (audioService != null && playlist != null) {
					Playlist servicePlaylist = audioService.getPlaylist();
					boolean currentPlaylist = playlist.isSamePlaylist(servicePlaylist);
					boolean currentTrack = currentPlaylist
							&& playlist.isCurrentIndex(position);

					boolean update = false;
					if (currentTrack) {
						audioService.resumePosition = 0;
						audioService.setAutoResume(false);
						audioService.seekTo(0);
						update = true;
						if (audioCacheService != null) {
							audioCacheService.setItemProgress(playlist.getUri(position), 0);
						}
					} else {
						if (audioCacheService != null) {
							audioCacheService.setItemProgress(playlist.getUri(position), 0);
							update = true;
						}
					}

					if (update) {
						RecyclerView.Adapter adapter = playlistView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}
				break;
			}
			// Deletes the cached file, directly through the bound cache service or otherwise
			// through a DELETE intent.
			case 19: {
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(position);
					if (audioItem != null) {
						AudioCacheService cache = audioCacheService;

						String uri = audioItem.uri;

						if (cache != null) {
							cache.deleteCacheFile(uri);
						} else {
							Intent intent = new Intent(
									"com.mivorio.dev661033.app997082.AudioCache.action.DELETE", null,
									getApplicationContext(),
									AudioCacheService.class);
							intent.putExtra("com.mivorio.dev661033.app997082.extra.FROM_URI",
									uri);
							startService(intent);
						}
					}
				}
				break;
			}
			// Stores the item and shows progress dialog 3; onPrepareDialog starts the fetch for
			// it.
			case 6: {
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(position);
					if (audioItem != null) {
						pendingTrackInfoItem = audioItem;
						showDialog(3);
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
		return super.onContextItemSelected(item);
	}

	/**
	 * Records the pending request before asking, so the permission callback knows which sound and
	 * position to set. Without storage permission it shows a rationale dialog or requests
	 * directly; with it, the sound is set at once and the pending state cleared.
	 */
	private void checkWritePermission(int requestCode, int value) {
		pendingPermissionRequest = requestCode;
		pendingPermissionValue = value;
		if (ContextCompat.checkSelfPermission(
				this,
				"android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
							"android.permission.WRITE_EXTERNAL_STORAGE")) {
				String message = getString(R.string.file_save_permission_request);
				DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener() {
					// The positive button requests with pendingPermissionRequest as the request
					// code, which equals requestCode here; the negative button and any other
					// answer clear the pending state.
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
						case DialogInterface.BUTTON_POSITIVE: {
							ActivityCompat
									.requestPermissions(
											Audio554105.this,
											new String[] { "android.permission.WRITE_EXTERNAL_STORAGE" },
											pendingPermissionRequest);
							break;
						}
						case DialogInterface.BUTTON_NEGATIVE:
						default:
							pendingPermissionRequest = -1;
							pendingPermissionValue = -1;
							break;
						}
					}
				};
				DialogInterface.OnCancelListener onCancelListener = new DialogInterface.OnCancelListener() {
					public void onCancel(DialogInterface dialog) {
						pendingPermissionRequest = -1;
						pendingPermissionValue = -1;
					}
				};
				showPermissionRationale(message, onClickListener,
						onCancelListener);
			} else {
				ActivityCompat
						.requestPermissions(
								this,
								new String[] { "android.permission.WRITE_EXTERNAL_STORAGE" },
								requestCode);
			}
		} else {
			// Permission already granted: the group maps to its RingtoneManager type and the sound
			// is set now.
			switch (requestCode) {
			case 1:
				setSystemSound(value, RingtoneManager.TYPE_RINGTONE);
				break;
			case 2:
				setSystemSound(value, RingtoneManager.TYPE_NOTIFICATION);
				break;
			case 3:
				setSystemSound(value, RingtoneManager.TYPE_ALARM);
				break;
			}
			pendingPermissionRequest = -1;
			pendingPermissionValue = -1;
		}
	}

	/**
	 * One listener serves both buttons and tells them apart by its which argument.
	 */
	private void showPermissionRationale(String message,
			DialogInterface.OnClickListener okListener,
			DialogInterface.OnCancelListener cancelListener) {
		new AlertDialog.Builder(this).setMessage(message)
				.setPositiveButton(android.R.string.ok, okListener)
				.setNegativeButton(android.R.string.cancel, okListener)
				.setOnCancelListener(cancelListener).create().show();
	}

	/**
	 * Request codes 1 to 3 map to ringtone, notification and alarm; only the first result is
	 * checked because one permission was requested. Pending state is cleared for every code,
	 * including those passed to super.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode,
			String[] permissions, int[] grantResults) {
		switch (requestCode) {
		case 1:
			if (grantResults.length > 0
					&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setSystemSound(pendingPermissionValue,
						RingtoneManager.TYPE_RINGTONE);
			}
			break;
		case 2:
			if (grantResults.length > 0
					&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setSystemSound(pendingPermissionValue,
						RingtoneManager.TYPE_NOTIFICATION);
			}
			break;
		case 3:
			if (grantResults.length > 0
					&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setSystemSound(pendingPermissionValue,
						RingtoneManager.TYPE_ALARM);
			}
			break;
		default:
			super.onRequestPermissionsResult(requestCode, permissions,
					grantResults);
			break;
		}
		pendingPermissionRequest = -1;
		pendingPermissionValue = -1;
	}

	/**
	 * Shows a rationale and, on OK, opens the system screen that grants WRITE_SETTINGS to this
	 * package; its result returns to onActivityResult under request code 50, where the stored
	 * request resumes.
	 */
	private void requestWriteSettingsPermission(int requestCode, int value) {
		pendingPermissionRequest = requestCode;
		pendingPermissionValue = value;
		String message = getString(R.string.write_settings_permission_request);
		DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				switch (which) {
				case DialogInterface.BUTTON_POSITIVE: {
					String intentAction = "android.settings.action.MANAGE_WRITE_SETTINGS";
					Intent intent = new Intent(intentAction);
					// The package: URI opens this app's own entry on the settings screen.
					intent.setData(Uri.parse("package:com.mivorio.dev661033.app997082"));
					int requestCode = 50;
					startActivityForResult(intent, requestCode);
					break;
				}
				case DialogInterface.BUTTON_NEGATIVE:
				default:
					pendingPermissionRequest = -1;
					pendingPermissionValue = -1;
					break;
				}
			}
		};
		DialogInterface.OnCancelListener onCancelListener = new DialogInterface.OnCancelListener() {
			public void onCancel(DialogInterface dialog) {
				pendingPermissionRequest = -1;
				pendingPermissionValue = -1;
			}
		};
		showPermissionRationale(message, onClickListener, onCancelListener);

	}

	/**
	 * Settings.System.canWrite exists from API 23; below that there is no runtime check and true
	 * is reported.
	 */
	private boolean canWriteSettings() {
		boolean canWrite = true;
		if (Build.VERSION.SDK_INT >= 23) {
			canWrite = Settings.System.canWrite(this);
		}
		return canWrite;
	}

	/**
	 * Clears the fetch state, then on the main thread closes progress dialog 3, fills the dialog
	 * fields and shows dialog 2. A null metadata, or one identical by reference to
	 * ShoutcastInfo.empty(), gives only the item's title and no stream section.
	 */
	private void showTrackInfo(final AudioItem item,
			final ShoutcastInfo metadata) {
		trackInfoTask = null;
		pendingTrackInfoItem = null;
		if (handler != null) {
			handler.post(new Runnable() {
				public void run() {
					removeDialog(3);
					// With a song title, the dialog title becomes the item title, two line
					// separators and the song, e.g. "Station", a blank line, "Song". A non-zero
					// status reads as online, and the stream section lists online state,
					// listeners, peak, maximum and bitrate on separate lines.
					if (metadata != null && metadata != ShoutcastInfo.empty()) {
						String newLine = System.getProperty("line.separator");
						if (metadata.getSongTitle().length() > 0) {
							trackInfoTitle = item.title
									+ newLine + newLine
									+ metadata
											.getSongTitle();
						} else {
							trackInfoTitle = item.title;
						}
						String online = getString(
								metadata.status != 0 ? R.string.metadata_status_online
										: R.string.metadata_status_offline)
								+ newLine;
						String listeners = getString(
								R.string.metadata_current_listeners,
								metadata.currentListeners,
								metadata.uniqueListeners) + newLine;
						String peak = getString(
								R.string.metadata_peak_listeners,
								metadata.peakListeners)
								+ newLine;
						String max = getString(
								R.string.metadata_max_listeners, metadata.maxListeners)
								+ newLine;
						String bitrate = getString(R.string.metadata_bitrate,
								metadata.bitrate);
						trackInfoShoutcast = online + listeners
								+ peak + max + bitrate;
					} else {
						trackInfoTitle = item.title;
						trackInfoShoutcast = "";
					}
					// Streams carry no artist, album or year, so onPrepareDialog hides those
					// sections.
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = item.description;
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(2);

					hasNewHtml(item.uri) ;
				}
			});
		}
	}

	/**
	 * True only for a non-null URL different from lastBadHtml; for example, once "u" has failed,
	 * hasNewHtml("u") is false while hasNewHtml("v") is true.
	 */
	private boolean hasNewHtml(String html) {
		boolean newHtml = html != null && !html.equals(lastBadHtml);
		return newHtml;
	}

	/**
	 * Dialog 2 shows track details and dialog 3 an indeterminate spinner while they load; both are
	 * managed dialogs, created once here and refreshed in onPrepareDialog each time they show.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		switch (id) {
		// OK and cancel both clear showingTrackInfo so the dialog is not saved as open.
		case 2:
			trackInfoView = LayoutInflater.from(this).inflate(
					R.layout.audio_track_info, null);
			dialog = new AlertDialog.Builder(this)
					.setTitle(R.string.track_info_dialog_title)
					.setView(trackInfoView)
					.setPositiveButton(android.R.string.ok,
							new android.content.DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int which) {
									showingTrackInfo = false ;
								}
							})
					.setOnCancelListener(
							new android.content.DialogInterface.OnCancelListener() {
								public void onCancel(DialogInterface dialog) {
									showingTrackInfo = false;
								}
							}).create();
			break;
		case 3: {
			ProgressDialog progressDialog = new ProgressDialog(this);
			dialog = progressDialog;
			progressDialog.setMessage(getString(R.string.getting_track_info));
			progressDialog.setIndeterminate(true);
			// Cancelling the spinner cancels the running fetch and removes the dialog so it is
			// rebuilt next time; with no running task nothing is cleaned up.
			progressDialog
					.setOnCancelListener(new DialogInterface.OnCancelListener() {
						public void onCancel(DialogInterface dialog) {
							if (trackInfoTask != null) {
								trackInfoTask.cancel(true);
								trackInfoTask = null;
								pendingTrackInfoItem = null;
								removeDialog(3);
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

	/**
	 * Dialog 2 is filled from the track info fields, and dialog 3 starts the fetch for
	 * pendingTrackInfoItem.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		if (id == 2) {
			if (showingTrackInfo && trackInfoView != null) {
				TextView titleView = (TextView) trackInfoView
						.findViewById(R.id.title_text);
				if (titleView != null) {
					if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
						titleView.setText(trackInfoTitle);
					} else {
						titleView.setText(getString(R.string.track_has_no_title));
					}
				}

				// Each section's heading, line and text are shown together only when its text is
				// non-empty, and hidden together otherwise.
				View artistHeading = trackInfoView
						.findViewById(R.id.artist_heading);
				View artistLine = trackInfoView.findViewById(R.id.artist_line);
				TextView artistView = (TextView) trackInfoView
						.findViewById(R.id.artist_text);
				if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
					if (artistHeading != null) {
						artistHeading.setVisibility(View.VISIBLE);
					}
					if (artistLine != null) {
						artistLine.setVisibility(View.VISIBLE);
					}
					if (artistView != null) {
						artistView.setText(trackInfoArtist);
						artistView.setVisibility(View.VISIBLE);
					}
				} else {
					if (artistHeading != null) {
						artistHeading.setVisibility(View.GONE);
					}
					if (artistLine != null) {
						artistLine.setVisibility(View.GONE);
					}
					if (artistView != null) {
						artistView.setVisibility(View.GONE);
					}
				}

				View albumHeading = trackInfoView
						.findViewById(R.id.album_heading);
				View albumLine = trackInfoView.findViewById(R.id.album_line);
				TextView albumView = (TextView) trackInfoView
						.findViewById(R.id.album_text);
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
					if (albumHeading != null) {
						albumHeading.setVisibility(View.VISIBLE);
					}
					if (albumLine != null) {
						albumLine.setVisibility(View.VISIBLE);
					}
					if (albumView != null) {
						albumView.setText(trackInfoAlbum);
						albumView.setVisibility(View.VISIBLE);
					}
				} else {
					if (albumHeading != null) {
						albumHeading.setVisibility(View.GONE);
					}
					if (albumLine != null) {
						albumLine.setVisibility(View.GONE);
					}
					if (albumView != null) {
						albumView.setVisibility(View.GONE);
					}
				}

				View yearHeading = trackInfoView
						.findViewById(R.id.year_heading);
				View yearLine = trackInfoView.findViewById(R.id.year_line);
				TextView yearView = (TextView) trackInfoView
						.findViewById(R.id.year_text);
				if (trackInfoYear != null && trackInfoYear.length() > 0) {
					if (yearHeading != null) {
						yearHeading.setVisibility(View.VISIBLE);
					}
					if (yearLine != null) {
						yearLine.setVisibility(View.VISIBLE);
					}
					if (yearView != null) {
						yearView.setText(trackInfoYear);
						yearView.setVisibility(View.VISIBLE);
					}
				} else {
					if (yearHeading != null) {
						yearHeading.setVisibility(View.GONE);
					}
					if (yearLine != null) {
						yearLine.setVisibility(View.GONE);
					}
					if (yearView != null) {
						yearView.setVisibility(View.GONE);
					}
				}

				View shoutcastHeading = trackInfoView
						.findViewById(R.id.shoutcast_heading);
				View shoutcastLine = trackInfoView
						.findViewById(R.id.shoutcast_line);
				TextView shoutcastView = (TextView) trackInfoView
						.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast != null
						&& trackInfoShoutcast.length() > 0) {
					if (shoutcastHeading != null) {
						shoutcastHeading.setVisibility(View.VISIBLE);
					}
					if (shoutcastLine != null) {
						shoutcastLine.setVisibility(View.VISIBLE);
					}
					if (shoutcastView != null) {
						shoutcastView.setText(trackInfoShoutcast);
						shoutcastView.setVisibility(View.VISIBLE);
					}
				} else {
					if (shoutcastHeading != null) {
						shoutcastHeading.setVisibility(View.GONE);
					}
					if (shoutcastLine != null) {
						shoutcastLine.setVisibility(View.GONE);
					}
					if (shoutcastView != null) {
						shoutcastView.setVisibility(View.GONE);
					}
				}

				View descriptionHeading = trackInfoView
						.findViewById(R.id.description_heading);
				View descriptionLine = trackInfoView
						.findViewById(R.id.description_line);
				TextView descriptionView = (TextView) trackInfoView
						.findViewById(R.id.description_text);
				if (trackInfoDescription != null
						&& trackInfoDescription.length() > 0) {
					if (descriptionHeading != null) {
						descriptionHeading.setVisibility(View.VISIBLE);
					}
					if (descriptionLine != null) {
						descriptionLine.setVisibility(View.VISIBLE);
					}
					if (descriptionView != null) {
						descriptionView.setText(trackInfoDescription);
						descriptionView.setVisibility(View.VISIBLE);

						// The scroll is posted so it runs after the new text is laid out;
						// trackInfoScrollY is 0 for fresh info and the saved offset after
						// recreation.
						final ScrollView scrollView = (ScrollView) trackInfoView
								.findViewById(R.id.scrollview);
						if (scrollView != null) {
							scrollView.post(new Runnable() {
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
					if (descriptionView != null) {
						descriptionView.setVisibility(View.GONE);
					}
				}
			}
		} else if (id == 3) {
			// Live streams fetch stream metadata unless their URL failed before, while other items
			// read tags from an asset or a file. The success paths end in showTrackInfo or the tag
			// callback, both of which remove this dialog.
			final AudioItem item = pendingTrackInfoItem;
			if (item != null) {
				if (item.type.isLiveStream()) {
					if (hasNewHtml(item.uri)) {
						pendingTrackInfoItem = item;
						MetadataTask.LoadCallback callback = new MetadataTask.LoadCallback() {
							@Override
							public void onLoaded(ShoutcastInfo metadata) {
								showTrackInfo(item, metadata);
							}

							@Override
							public void onError(String url, int code) {
								// Only codes -3 and -1 record the URL, so hasNewHtml skips that
								// stream from then on.
								if (code == -3 || code == -1) {
									lastBadHtml = url;
								}
							}
						};
						MetadataTask task = new MetadataTask(callback);
						trackInfoTask = task;
						task.execute(new String[] { item.uri });
					} else {
						// A stream that failed before skips the network and shows empty metadata.
						ShoutcastInfo metadata = ShoutcastInfo.empty();
						showTrackInfo(item, metadata);
					}
				} else {
					pendingTrackInfoItem = item;
					TrackInfoCallback callback = new TrackInfoCallback() {
						@Override
						public void onTrackInfo(TrackInfo trackInfo) {
							// A null result yields empty strings, and an empty title later falls
							// back to the item's own title.
							final String title = trackInfo != null ? trackInfo.title : "";
							final String artist = trackInfo != null ? trackInfo.artist : "";
							final String album = trackInfo != null ? trackInfo.album : "";
							final String year = trackInfo != null ? trackInfo.year : "";
							trackInfoTask = null;
							pendingTrackInfoItem = null;
							if (handler != null) {
								handler.post(new Runnable() {
									public void run() {
										removeDialog(3);
										if (title != null && title.length() > 0) {
											trackInfoTitle = title;
										} else {
											trackInfoTitle = item.title;
										}
										trackInfoArtist = artist;
										trackInfoAlbum = album;
										trackInfoYear = year;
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
						AssetInfoTask task = new AssetInfoTask(callback);
						trackInfoTask = task;
						try {
							String filename = item.uri;
							// Assets are opened at folder/uri; for example folder
							// "Audio554105/playlist_34" and uri "a.mp3" give
							// "Audio554105/playlist_34/a.mp3", and an empty folder leaves the uri
							// alone.
							String folder = playlist != null ? playlist.folder : "Audio554105/playlist_34";
							String path = folder != null && !"".equals(folder)
									? folder + "/" + filename : filename;

							AssetFileDescriptor afd = getAssets().openFd(path);

							task.execute(new AssetFileDescriptor[] { afd });
						} catch (IOException e1) {
							// When the asset cannot be opened, the dialog still shows with the
							// item's own title and description.
							e1.printStackTrace();
							trackInfoTask = null;
							pendingTrackInfoItem = null;
							if (handler != null) {
								handler.post(new Runnable() {
									public void run() {
										showTrackInfo(item, null);
									}
								});
							}
						}
					} else {
						// Other items hand their uri to FileInfoTask.
						FileInfoTask task = new FileInfoTask(callback);
						trackInfoTask = task;
						task.execute(new String[] { item.uri });
					}
				}
			} else if (handler != null) {
				// With no pending item the spinner is removed in a posted step.
				handler.post(new Runnable() {
					public void run() {
						removeDialog(3);
					}
				});
			}
		}
	}

	/**
	 * Request code 50 returns from the write-settings screen; if writing is now allowed and both
	 * pending fields are set, the stored request continues to the storage check, otherwise the
	 * pending state is dropped.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == 50) {
			if (canWriteSettings() == true) {
				if (pendingPermissionRequest != -1
						&& pendingPermissionValue != -1) {
					checkWritePermission(pendingPermissionRequest,
							pendingPermissionValue);
				}
			} else {
				pendingPermissionRequest = -1;
				pendingPermissionValue = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * A missing TelephonyManager counts as a phone; only PHONE_TYPE_NONE, as on devices without
	 * telephony, reports false.
	 */
	private boolean isPhone() {
		TelephonyManager telMgr = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		return telMgr == null
				|| telMgr.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	/**
	 * Checks in order: mounted external storage, a playlist, a valid position, not a live stream,
	 * and telephony for ringtones, with a toast for each failure. SetRingtoneService then receives
	 * the item, the playlist folder and the sound type, and reports back by broadcast.
	 */
	private void setSystemSound(int location, int soundType) {
		if (isExternalStorageMounted()) {
			if (playlist != null) {
				AudioItem item = null;
				if (playlist.isValidIndex(location)) {
					item = playlist.getItem(location);
				}

				if (item != null) {
					if (item.type.isLiveStream()) {
						Toast.makeText(
								Audio554105.this,
								getString(
										R.string.unable_to_set_live_stream,
										getRingtoneTypeName(soundType)),
								Toast.LENGTH_LONG).show();
					} else {
						// Ringtones are refused with a toast on devices without telephony.
						if (!isPhone() && soundType == RingtoneManager.TYPE_RINGTONE) {
							Toast.makeText(Audio554105.this,
									R.string.unable_to_set_ringtone_on_wifi,
									Toast.LENGTH_LONG).show();
						} else {
							Intent intent = new Intent(this,
									SetRingtoneService.class);

							intent.putExtra(
									"com.mivorio.dev661033.app997082.SetRingtoneService.AUDIO_ITEM", item);
							intent.putExtra(
									"com.mivorio.dev661033.app997082.SetRingtoneService.AUDIO_FOLDER",
									playlist.folder);
							intent.putExtra(
									"com.mivorio.dev661033.app997082.SetRingtoneService.RINGTONE_TYPE",
									soundType);
							startService(intent);
						}
					}
				} else {
					Toast.makeText(this,
							R.string.error_could_not_get_selected_item,
							Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(Audio554105.this, R.string.error_no_playlist,
						Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(
					Audio554105.this,
					getString(R.string.unable_to_set_no_external_storage,
							getRingtoneTypeName(soundType)), Toast.LENGTH_LONG)
					.show();
		}
	}

	/**
	 * Accepts only the three RingtoneManager types used here and throws IllegalArgumentException
	 * for any other value.
	 */
	private String getRingtoneTypeName(int ringtoneType) {
		String type = "";
		switch (ringtoneType) {
		case RingtoneManager.TYPE_RINGTONE: {
			type = getString(R.string.ringtone);
			break;
		}
		case RingtoneManager.TYPE_NOTIFICATION: {
			type = getString(R.string.notification_sound);
			break;
		}
		case RingtoneManager.TYPE_ALARM: {
			type = getString(R.string.alarm_sound);
			break;
		}
		default:
			throw new IllegalArgumentException("Invalid type: "
					+ ringtoneType);
		}
		return type;
	}

	private static boolean isExternalStorageMounted() {
		String state = Environment.getExternalStorageState();
		return Environment.MEDIA_MOUNTED.equals(state);
	}

	/**
	 * For example, title "Song", artist "A" and year "1999" give "Song (A, 1999)", followed by the
	 * URI when it is shareable. An empty title uses the URI alone; a null item, or one with neither, gives an
	 * empty text.
	 */
	private String buildListeningText(AudioItem audioItem) {
		// The empty start means a null item yields empty text.
		String trackDesc = "";
		if (audioItem != null) {
			trackDesc = audioItem.title;
			if (trackDesc == null || trackDesc.length() <= 0) {
				String trackUrl = audioItem.uri;
				if (trackUrl != null && trackUrl.length() > 0) {
					trackDesc = audioItem.uri;
				} else {
					trackDesc = "";
				}
			} else {
				String artist = audioItem.artist;
				String album = audioItem.album;
				String year = audioItem.year;

				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasYear = year != null && year.length() > 0;

				// Present parts are joined with ", " inside parentheses in the order artist,
				// album, year; for example album "Live" and year "2001" give "Song (Live, 2001)".
				if (hasArtist || hasAlbum || hasYear) {
					trackDesc += " (";
					if (hasArtist) {
						trackDesc += artist;
						if (hasAlbum) {
							trackDesc += ", " + album;
						}
						if (hasYear) {
							trackDesc += ", " + year;
						}
					} else if (hasAlbum) {
						trackDesc += album;
						if (hasYear) {
							trackDesc += ", " + year;
						}
					} else if (hasYear) {
						trackDesc += year;
					}
					trackDesc += ")";
				}

				// Only remote items append their URI.
				if (audioItem.isRemote()) {
					if (trackDesc.length() > 0) {
						trackDesc += " ";
					}
					trackDesc += audioItem.uri;
				}
			}
		}

		// Non-empty text is wrapped in listening_to; callers test for an empty result to choose
		// their own fallback.
		String message = trackDesc.length() > 0 ? getString(R.string.listening_to, trackDesc) : trackDesc;
		return message;
	}

	/**
	 * Play uses the playlist's current index, or 0 without a playlist, and unlike playTrack leaves
	 * auto-resume as it is.
	 */
	@Override
	public void onClick(View v) {
		Intent intent = null;
		if (v != null) {
			final int id = v.getId();
			if (id == R.id.play) {
				if (audioService != null) {
					audioService.setPlaylist(playlist);
					audioService.resumePosition = 0;
					intent = new Intent(audioService.getPlayAction(), null,
							Audio554105.this, audioService.getClass());
					intent.putExtra("com.mivorio.dev661033.app997082.extra.TRACK_INDEX",
							playlist != null ? playlist.getCurrentIndex() : 0);
					intent.putExtra("com.mivorio.dev661033.app997082.extra.PLAYER_TYPE", 0);
					startService(intent);

					getEventName();
					getString(R.string.Audio554105_activity_title);
				}
			} else if (id == R.id.pause) {
				if (audioService != null) {
					intent = new Intent(audioService.getPauseAction(), null,
							Audio554105.this, audioService.getClass());
					startService(intent);
				}
			} else if (id == R.id.stop) {
				if (audioService != null) {
					intent = new Intent(audioService.getStopAction(), null,
							Audio554105.this, audioService.getClass());
					startService(intent);
				}
			} else if (id == R.id.prev) {
				// When the service holds this playlist, previous and next go to the service;
				// otherwise only the local selection moves and the list redraws, without playback.
				if (isCurrentPlaylistPlaying()) {
					intent = new Intent(audioService.getPreviousAction(), null,
							Audio554105.this, audioService.getClass());
					startService(intent);
				} else if (playlist != null) {
					playlist.previous();
					RecyclerView.Adapter adapter = playlistView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(Audio554105.this, R.string.error_no_playlist,
							Toast.LENGTH_LONG).show();
				}
			} else if (id == R.id.next) {
				if (isCurrentPlaylistPlaying()) {
					intent = new Intent(audioService.getNextAction(), null,
							Audio554105.this, audioService.getClass());
					startService(intent);
				} else if (playlist != null) {
					playlist.next(Playlist.AdvanceReason.MANUAL);
					RecyclerView.Adapter adapter = playlistView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(Audio554105.this, R.string.error_no_playlist,
							Toast.LENGTH_LONG).show();
				}
			} else if (id == R.id.indicator_shuffle) {
				// Toggles between SEQUENTIAL and SHUFFLE; any non-sequential mode turns shuffle
				// off.
				Playlist.ShuffleMode indicatorMode = getPlaylistMode();
				String toastText = "";
				if (indicatorMode == Playlist.ShuffleMode.SEQUENTIAL) {
					indicatorMode = Playlist.ShuffleMode.SHUFFLE;
					toastText = getString(R.string.audio_shuffle_is_on);
				} else {
					indicatorMode = Playlist.ShuffleMode.SEQUENTIAL;
					toastText = getString(R.string.audio_shuffle_is_off);
				}
				setPlaylistMode(indicatorMode, toastText);
			} else if (id == R.id.indicator_repeat) {
				// Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast for each
				// step.
				Playlist.RepeatMode repeatMode = getRepeatMode();
				switch (repeatMode) {
				case OFF: {
					repeatMode = Playlist.RepeatMode.ONE_TRACK;
					setRepeatMode(repeatMode, getString(R.string.repeating_current_song));
					break;
				}
				case ONE_TRACK: {
					repeatMode = Playlist.RepeatMode.ALL_TRACKS;
					setRepeatMode(repeatMode, getString(R.string.repeating_all_songs));
					break;
				}
				case ALL_TRACKS: {
					repeatMode = Playlist.RepeatMode.OFF;
					setRepeatMode(repeatMode, getString(R.string.repeat_is_off));
					break;
				}
				}
			}
		}
	}

	/**
	 * Expands the refresh item's action view when the menu exists; otherwise records the request
	 * for onCreateOptionsMenu.
	 */
	private void showRefreshIndicator() {
		if (refreshMenuItem != null) {
			MenuItemCompat.expandActionView(refreshMenuItem);
			startProgressWhenReady = false;
		} else {
			startProgressWhenReady = true;
		}
	}

	/**
	 * Also drops any recorded request, so a later menu does not show a spinner.
	 */
	private void hideRefreshIndicator() {
		if (refreshMenuItem != null) {
			MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		startProgressWhenReady = false;
	}

	/**
	 * Re-finds the seek bar on each call and returns when the layout has none. With no service, or
	 * a service holding another playlist, the controls reset to a disabled "no track" state;
	 * otherwise they follow the service's duration, position, title and play state.
	 */
	private void refreshPlaybackState() {
		progressBar = (SeekBar) findViewById(R.id.seekbar);
		if (progressBar == null) {
			return;
		}

		// The bar is enabled only when a service exists and holds this playlist.
		boolean initializeProgressBar = true;
		if (audioService == null || !isCurrentPlaylistPlaying()) {
			initializeProgressBar = false;
		}

		if (initializeProgressBar) {
			progressBar.setEnabled(true);
			int currentElapsed = 0;
			int total = 0;
			// Without a current track the bar is enabled but left at 0.
			if (audioService.hasCurrentTrack()) {
				total = audioService.getDuration();
				progressBar.setMax(total);
				// The title is replaced only when the view was dropped or no real title is
				// showing, so a title set by a broadcast, such as an error message, stays.
				if (trackTitleView == null
						|| (statusText == null || statusText.equals(getString(R.string.no_track)))) {
					String description = audioService.getNowPlayingText();
					setTrackTitle(description);
				}
				currentElapsed = audioService.getPosition();
				if (currentElapsed != -1) {
					progressBar.setProgress(currentElapsed);
					setCurrentTimeText(TimeFormatter
							.format(currentElapsed));
				} else {
					currentElapsed = 0;
					progressBar.setProgress(currentElapsed);
					setCurrentTimeText("0:00");
				}
				total = audioService.getDuration();
				if (total != -1) {
					setTotalTimeText(TimeFormatter.format(total));
				} else {
					setTotalTimeText("0:00");
				}
				// Starts the once-a-second poll only while playing.
				if (audioService.isPlaying()) {
					progressBar.postDelayed(progressUpdater, 1000);
				}
			} else {
				progressBar.setProgress(0);
			}

			// Only user drags act: they seek the service when it holds this playlist and update
			// the time text.
			progressBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
				public void onStopTrackingTouch(SeekBar seekBar) {
				}

				public void onStartTrackingTouch(SeekBar seekBar) {
				}

				public void onProgressChanged(SeekBar seekBar, int progress,
						boolean fromUser) {
					if (fromUser) {
						if (audioService != null) {
							if(isCurrentPlaylistPlaying()) {
								audioService.seekTo(progress);
							}
							setCurrentTimeText(TimeFormatter.format(progress));
						}
					}
				}
			});

			updatePlayPauseButtons(audioService.isPlaying());
		} else {
			progressBar.setEnabled(false);
			progressBar.setProgress(0);
			updatePlayPauseButtons(false);
			setCurrentTimeText("0:00");
			setTotalTimeText("0:00");
			final String message = getString(R.string.no_track);
			setTrackTitle(message);
			startTitleBlink();

			RecyclerView.Adapter adapter = playlistView.getAdapter();
			if (adapter != null) {
				adapter.notifyDataSetChanged();
			}
		}
	}

	/**
	 * Asks the manager to load the saved JSON file, passing maxAgeMillis; onCreate passes 0 while
	 * track info is being restored and a day otherwise. The answer arrives as PLAYLIST_LOADED, or
	 * PLAYLIST_NOT_LOADED, which falls back to expansion.
	 */
	private void loadPlaylist(long maxAgeMillis) {
		Intent intent = new Intent(
				"com.mivorio.dev661033.app997082.Audio554105.PlaylistManager.action.LOAD", null, Audio554105.this,
				Audio554105_PlaylistManager.class);
		String filename = "Audio554105_playlist.json";
		intent.putExtra("com.mivorio.dev661033.app997082.PlaylistManager.extra.FILENAME", filename);
		intent.putExtra("com.mivorio.dev661033.app997082.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
		startService(intent);
	}

	/**
	 * The playlist is handed over through the manager's static setCurrentPlaylist before the SAVE
	 * intent starts the manager.
	 */
	private void savePlaylist() {
		Intent intent = new Intent("com.mivorio.dev661033.app997082.Audio554105.PlaylistManager.action.SAVE",
				null, Audio554105.this, Audio554105_PlaylistManager.class);
		String filename = "Audio554105_playlist.json";
		intent.putExtra("com.mivorio.dev661033.app997082.PlaylistManager.extra.FILENAME", filename);
		Audio554105_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	/**
	 * The pause button shows only when playing and the service holds this playlist; otherwise the
	 * play button shows, so when both exist exactly one of them is visible.
	 */
	private void updatePlayPauseButtons(boolean playing) {
		boolean isCurrentPlaylist = playing && isCurrentPlaylistPlaying();

		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			if (isCurrentPlaylist) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (isCurrentPlaylist) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * SHUFFLE keeps the current icon and paints it in the primary colour; SEQUENTIAL and any other
	 * mode reset the shuffle icon in the accent colour.
	 */
	private void updateShuffleIndicator(Playlist.ShuffleMode indicatorMode) {
		ImageButton shuffleView = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (shuffleView != null) {
			switch (indicatorMode) {
			case SEQUENTIAL: {
				shuffleView.setImageDrawable(getResources().getDrawable(
						R.drawable.ic_shuffle_black_24dp));
				shuffleView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
				break;
			}
			case SHUFFLE: {
				shuffleView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
				break;
			}
			default: {
				shuffleView.setImageDrawable(getResources().getDrawable(
						R.drawable.ic_shuffle_black_24dp));
				shuffleView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
				break;
			}
			}
		}
	}

	/**
	 * ONE_TRACK switches to the repeat-one icon; ONE_TRACK and ALL_TRACKS end in the primary
	 * colour and OFF in the accent colour, so the colour tells whether repeat is on.
	 */
	private void updateRepeatIndicator(Playlist.RepeatMode indicatorMode) {
		ImageView repeatView = (ImageView) findViewById(R.id.indicator_repeat);
		if (repeatView != null) {
			switch (indicatorMode) {
			case OFF: {
				repeatView.setImageDrawable(getResources().getDrawable(
						R.drawable.ic_repeat_black_24dp));
				repeatView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
				break;
			}
			case ONE_TRACK: {
				repeatView.setImageDrawable(getResources().getDrawable(
						R.drawable.ic_repeat_one_black_24dp));
				repeatView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
				break;
			}
			case ALL_TRACKS: {
				repeatView.setImageDrawable(getResources().getDrawable(
						R.drawable.ic_repeat_black_24dp));
				repeatView.setColorFilter(ThemeUtils.getAttrColor(this,
						R.attr.colorPrimary));
				repeatView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
				break;
			}
			default: {
				repeatView.setImageDrawable(getResources().getDrawable(
						R.drawable.ic_repeat_black_24dp));
				repeatView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
				break;
			}
			}
		}
	}

	/**
	 * Null or empty text shows nothing; the single toast is created on first use.
	 */
	private void showToast(String toastText) {
		if (toastText != null && toastText.length() > 0) {
			if (toast == null) {
				toast = Toast.makeText(Audio554105.this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null) {
				toast.setText(toastText);
				toast.show();
			}
		}
	}

	private void setTotalTimeText(String totalTimeStr) {
		if (totalTimeView == null) {
			totalTimeView = (TextView) findViewById(R.id.time_total);
		}
		if (totalTimeView != null) {
			totalTimeView.setText(totalTimeStr);
		}
	}

	private void setCurrentTimeText(String currentTimeStr) {
		if (currentTimeView == null) {
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(currentTimeStr);
		}
	}

	/**
	 * statusText is updated even when the view cannot be found, so the saved state still carries
	 * the title.
	 */
	private void setTrackTitle(String title) {
		statusText = title;
		if (trackTitleView == null) {
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(title);
		}
	}

	/**
	 * Stops the blink and leaves the time visible; used whenever playback is not paused, and does
	 * nothing until the time view has been found.
	 */
	private void startTitleBlink() {
		if (titleBlinkHandler != null && currentTimeView != null) {
			titleBlinkHandler.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Needs a bound cache service and a non-empty path, which getItemPath maps to the file checked
	 * on disk.
	 */
	private boolean cachedFileExists(String path) {
		return audioCacheService != null && path != null && path.length() > 0
				&& new File(audioCacheService.getItemPath(path)).exists();
	}

	// hands the loaded playlist to the service, keeping the service's current track selected
	private void setPlaylistForService(Playlist newPlaylist) {
		// If the service holds no playlist, the new one is handed over directly. If the service's
		// playlist equals the old local one, no index mapping is done; if it is a different
		// playlist altogether, the service keeps it and nothing is handed over.
		if (audioService != null && newPlaylist != null) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				if (!servicePlaylist.isEqualTo(playlist)) {
					if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
						return;
					}
					// The service's index is kept while it still points at the service's current
					// item; otherwise the current item is looked up in the new playlist, first as
					// an item and then by URI. For example, a stale index -1 with current item X
					// at new position 5 selects 5.
					int index = servicePlaylist.getCurrentIndex();
					if (index == -1 || !AudioItem.same(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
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
				// The new playlist takes over the service's playback state before the handover,
				// which also sets resume position 0.
				newPlaylist.playerState = audioService.getState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.resumePosition = 0;
		}
	}

	@Override
	protected void onUserLeaveHint() {
	}

	/**
	 * Registered in onStart for the two result broadcasts of SetRingtoneService.
	 */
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
	 * Background pass that reconciles the cache record of every playlist item with the files on
	 * disk and with the service's playback state; the caller sets owner before execute. The loops
	 * stop early once cancelled.
	 */
	final class PlaylistCacheTask extends AsyncTask<Object, Void, Boolean> {
		Audio554105 owner;

		@Override
		protected final Boolean doInBackground(Object... ignore) {
			Playlist playlist = owner.playlist;
			boolean stateChanged = false;
			if (playlist != null && owner.audioCacheService != null) {
				// When caching is off, fileExists stays false, so cached items lose their flag and
				// DOWNLOADED items fall back to NONE.
				boolean autoDelete = CacheSettings.isCacheEnabled();
				boolean autoDownload = CacheSettings.isAutoDownloadEnabled();
				if (owner.audioService != null) {
					Playlist servicePlaylist = owner.audioService.getPlaylist();
					boolean currentPlaylist = owner.playlist.isSamePlaylist(servicePlaylist);
					AudioItem serviceAudioItem = currentPlaylist ? owner.audioService
							.getCurrentItem() : AudioItem.empty();
					// The item count is read once, so the loop covers the items present when it
					// starts.
					int numItems = owner.playlist.size();

					stateChanged = false;
					for (int i = 0; i < numItems && !isCancelled(); ++i) {
						AudioItem audioItem = owner.playlist.getItem(i);
						if (audioItem != null) {
							String url = audioItem.uri;
							// With the service on another playlist, serviceAudioItem is
							// AudioItem.empty() and no item counts as current.
							boolean currentTrack = audioItem.matches(serviceAudioItem);
							if (owner.audioCacheService.containsItem(url)) {
								CacheItem cacheItem = owner.audioCacheService.getCacheItem(url);
								// A cached item whose file is gone loses its cached flag; a
								// DOWNLOADED item becomes NONE without a file, or is flagged
								// cached with one.
								if (cacheItem.cached) {
									boolean fileExists = false;
									if (autoDelete) {
										fileExists = owner.cachedFileExists(cacheItem.fileName);
									}

									if (!fileExists) {
										owner.audioCacheService.setItemFlag(url, false);
										stateChanged = true;
									}
								} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									boolean fileExists = false;
									if (autoDelete) {
										fileExists = owner.cachedFileExists(cacheItem.fileName);
									}

									if (!fileExists) {
										owner.audioCacheService.setItemStatus(url,
												CacheItem.CacheState.NONE);
									} else {
										owner.audioCacheService.setItemFlag(url, true);
									}

									stateChanged = true;
								}

								CacheItem.CacheState downState = cacheItem.state;
								// Queued items start downloading when auto-download is on and they
								// are remote and not live; an item marked PLAYING or STREAMING
								// that is no longer the current track becomes STOPPED.
								if (autoDownload
										&& downState == CacheItem.CacheState.QUEUED) {
									if (audioItem.isRemote()) {
										if (!audioItem.type.isLiveStream()) {
											owner.audioCacheService.download(audioItem.uri);
										}
									}
								} else if (downState == CacheItem.CacheState.PLAYING
										|| downState == CacheItem.CacheState.STREAMING) {
									if (!currentPlaylist || !currentTrack) {
										owner.audioCacheService.setItemStatus(url,
												CacheItem.CacheState.STOPPED);

										stateChanged = true;
									}
								}
							}

							// The current track mirrors the service: STREAMING or PLAYING while
							// playing, PAUSED when paused; when neither, the item is left as it
							// is.
							if (currentPlaylist && currentTrack) {
								if (owner.audioService.isPlaying()) {
									if (owner.audioService.isStreaming()) {
										owner.audioCacheService.setItemStatus(url,
												CacheItem.CacheState.STREAMING);
									} else {
										owner.audioCacheService.setItemStatus(url,
												CacheItem.CacheState.PLAYING);
									}
								} else {
									if (!owner.audioService.isPaused()) {
										continue;
									}
									owner.audioCacheService.setItemStatus(url,
											CacheItem.CacheState.PAUSED);
								}

								stateChanged = true;
							}
						}
					}
				} else {
					// Without a service only the file checks run.
					int numItems = owner.playlist.size();

					stateChanged = false;
					for (int i = 0; i < numItems && !isCancelled(); ++i) {
						AudioItem audioItem = owner.playlist.getItem(i);
						if (audioItem != null) {
							String url = audioItem.uri;
							if (owner.audioCacheService.containsItem(url)) {
								CacheItem cacheItem = owner.audioCacheService.getCacheItem(url);
								if (cacheItem.cached) {
									boolean fileExists = false;
									if (autoDelete) {
										fileExists = owner.cachedFileExists(cacheItem.fileName);
									}

									if (!fileExists) {
										owner.audioCacheService.setItemFlag(url, false);
										stateChanged = true;
									}
								} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									boolean fileExists = false;
									if (autoDelete) {
										fileExists = owner.cachedFileExists(cacheItem.fileName);
									}

									if (!fileExists) {
										owner.audioCacheService.setItemStatus(url,
												CacheItem.CacheState.NONE);
									} else {
										owner.audioCacheService.setItemFlag(url, true);
									}

									stateChanged = true;
								}
							}
						}
					}
				}
			} else if (owner.playlist != null) {
				AudioCacheService service = owner.audioCacheService;
			}

			return stateChanged;
		}

		@Override
		protected final void onCancelled() {
		}

		/**
		 * Redraws the list only when a record changed and the task was not cancelled.
		 */
		@Override
		protected final void onPostExecute(Boolean stateChanged) {
			if (!isCancelled()) {
				if (stateChanged && owner.playlistView != null) {
					RecyclerView.Adapter adapter = owner.playlistView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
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
	 * Applies the playlist manager's results. LOADED and EXPANDED both take the manager's current
	 * playlist, re-apply the saved modes, reconcile it with the service and redraw; LOADED also
	 * saves it, while EXPANDED and an ERROR_EXPANDING status hide the spinner.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.mivorio.dev661033.app997082.Audio554105.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Decided before the playlist field is replaced, so it compares the service with
				// the old playlist; a service with no playlist counts as current.
				boolean currentPlaylist = false;
				if (audioService != null) {
					Playlist servicePlaylist = audioService.getPlaylist();
					currentPlaylist = true;
					if (servicePlaylist != null) {
						currentPlaylist = servicePlaylist.isSamePlaylist(playlist);
					}
				}

				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getPlaylistMode();

				// The manager's static current playlist holds the loaded result.
				Playlist loadedPlaylist = Audio554105_PlaylistManager.getCurrentPlaylist();

				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					setPlaylistForService(playlist);
					updatePlaylistView();

					updateShuffleIndicator(getPlaylistMode());
					updateRepeatIndicator(getRepeatMode());

					// Re-saves the freshly loaded playlist with the modes just applied.
					savePlaylist();

					// A service that was on this playlist receives the new instance, so its
					// indices match the list.
					if (currentPlaylist) {
						audioService.setPlaylist(playlist);
						audioService.resumePosition = 0;
					}

					refreshPlaybackState();

					if (audioService != null && isCurrentPlaylistPlaying()) {
						AudioService.PlaybackState state = audioService.getState();
						if (state == AudioService.PlaybackState.Paused) {
							if (titleBlinkHandler != null) {
								titleBlinkHandler.start();
							}
						}
					}
				}
			} else if ("com.mivorio.dev661033.app997082.Audio554105.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
					.equals(action)) {
				// A failed load falls back to expansion from the track resources.
				expandPlaylist();
			} else if ("com.mivorio.dev661033.app997082.Audio554105.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
					.equals(action)) {
				boolean currentPlaylist = false;
				if (audioService != null) {
					Playlist servicePlaylist = audioService.getPlaylist();
					currentPlaylist = true;
					if (servicePlaylist != null) {
						currentPlaylist = servicePlaylist.isSamePlaylist(playlist);
					}
				}

				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getPlaylistMode();

				Playlist expandedPlaylist = Audio554105_PlaylistManager.getCurrentPlaylist();

				if (expandedPlaylist != null) {
					playlist = expandedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					
					setPlaylistForService(playlist);
					
					updatePlaylistView();
					
					updateShuffleIndicator(getPlaylistMode());
					updateRepeatIndicator(getRepeatMode());
					// No save here, since expandPlaylist asked the manager to save after
					// expanding.
					if (currentPlaylist) {
						audioService.setPlaylist(playlist);
						audioService.resumePosition = 0;
					}
				}

				hideRefreshIndicator();
			} else if ("com.mivorio.dev661033.app997082.Audio554105.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
			} else if ("com.mivorio.dev661033.app997082.Audio554105.PlaylistManager.broadcast.ERROR".equals(action)) {
				// The STATUS extra names a PlaylistStatus constant; only ERROR_EXPANDING changes
				// the screen, by hiding the spinner.
				String status = intent
						.getStringExtra("com.mivorio.dev661033.app997082.PlaylistManager.extra.STATUS");
				if (status != null) {
					PlaylistStatus playlistStatus = PlaylistStatus
							.valueOf(status);
					switch (playlistStatus) {
					case ERROR_EXPANDING:
						hideRefreshIndicator();
						break;
					case ERROR_SAVING:
						break;
					case ERROR_LOADING:
						break;
					}
				}
			}
		}
	}

	/**
	 * Applies service broadcasts to the controls; the playlist check comes before any action, so
	 * events while the service holds another playlist never touch this screen.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			final boolean currentPlaylist = isCurrentPlaylistPlaying();
			if (!currentPlaylist) {
				return;
			}

			if ("com.mivorio.dev661033.app997082.broadcast.STATE_CHANGED".equals(action)) {
				final String stateString = intent
						.getStringExtra("com.mivorio.dev661033.app997082.extra.STATE");
				intent.getIntExtra("com.mivorio.dev661033.app997082.extra.PLAYER_TYPE", 0);
				AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateString);
				switch (state) {
				// Preparing shows the pause button, a zeroed position and the service's
				// now-playing text.
				case Preparing:
					if (audioService != null) {
						final String description = audioService
								.getNowPlayingText();
						setTrackTitle(description);
					}
					updatePlayPauseButtons(true);
					startTitleBlink();
					if (progressBar != null) {
						progressBar.setProgress(0);
					}
					setCurrentTimeText("0:00");
					break;

				// Playing re-reads everything from the service, which also restarts the position
				// poll.
				case Playing:
					refreshPlaybackState();
					updatePlayPauseButtons(true);
					startTitleBlink();
					break;

				// Paused shows the play button and blinks the time.
				case Paused:
					updatePlayPauseButtons(false);
					if (titleBlinkHandler != null) {
						titleBlinkHandler.start();
					}
					break;

				// Stopped zeros the position, shows the play button and blanks any title other
				// than no_track.
				case Stopped:
					if (progressBar == null) {
						progressBar = (SeekBar) findViewById(R.id.seekbar);
					}
					if (progressBar != null) {
						progressBar.setProgress(0);
					}
					setCurrentTimeText("0:00");
					updatePlayPauseButtons(false);
					startTitleBlink();

					final String noTrack = getString(R.string.no_track);
					String statusMsg = statusText;
					if (statusMsg != null && !statusMsg.equals(noTrack)) {
						setTrackTitle("");
					}
					break;
				}

				// Redraws the list so row state follows the new playback state.
				RecyclerView.Adapter adapter = playlistView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else if ("com.mivorio.dev661033.app997082.broadcast.POSITION_CHANGED".equals(action)) {
				// Positions reported by the service move the bar and the time text; nothing
				// happens while the bar is not found.
				if (progressBar != null) {
					int elapsed = intent.getIntExtra(
							"com.mivorio.dev661033.app997082.extra.SEEK_POSITION", 0);
					progressBar.setProgress(elapsed);
					setCurrentTimeText(TimeFormatter
							.format(elapsed));
				}
			} else if ("com.mivorio.dev661033.app997082.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String text = intent
						.getStringExtra("com.mivorio.dev661033.app997082.extra.NOW_PLAYING_TEXT");
				// Empty text shows no_track. When the service is stopped and a real title is
				// showing, the title is blanked, so "Song" becomes "".
				if (text == null || text.length() == 0) {
					text = getString(R.string.no_track);
				} else {
					if (audioService != null) {
						AudioService.PlaybackState state = audioService.getState();
						if (state == AudioService.PlaybackState.Stopped) {
							final String noTrack = getString(R.string.no_track);
							String statusMsg = statusText;
							if (statusMsg != null && !statusMsg.equals(noTrack)) {
								text = "";
							}
						}
					}
				}
				setTrackTitle(text);
			} else if ("com.mivorio.dev661033.app997082.broadcast.TRACK_CHANGED".equals(action)) {
			} else if ("com.mivorio.dev661033.app997082.broadcast.ERROR".equals(action)) {
				// Error messages replace the title; a missing message leaves it unchanged.
				String errorMessage = intent.getStringExtra("com.mivorio.dev661033.app997082.extra.ERROR_MESSAGE");
				if (errorMessage != null) {
					setTrackTitle(errorMessage);
				}
			}
		}

	}

}
