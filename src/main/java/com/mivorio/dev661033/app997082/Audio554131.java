/*
 * Shows an audio playlist in a RecyclerView, with a control bar that drives a bound AudioService
 * by sending it action intents and mirrors its state back through local broadcasts. onCreate
 * either builds the playlist at once from four parallel resource arrays, or asks
 * Audio554131_PlaylistManager to load or expand it; PlaylistManagerReceiver then adopts the
 * manager's static current playlist. onStart binds the service and registers the receivers, and
 * onStop undoes both, so service broadcasts reach the screen only between those calls. Shuffle and
 * repeat modes persist in shared preferences and are written into both the activity's playlist and
 * the service's. A per-track context menu offers sharing, a track-info dialog filled by background
 * tasks, and setting a track as ringtone, notification or alarm sound once the needed permissions
 * are granted.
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
 * Acts as the click listener for the control bar and as the adapter's item-click and context-menu
 * listener, so the adapter's row taps and long presses come back into playTrack and
 * onCreateItemContextMenu here.
 */
public class Audio554131 extends MivorioActivity implements View.OnClickListener,
		PlaylistAdapter.ContextMenuListener, PlaylistAdapter.ItemClickListener {
	
	private static boolean debugFlag = true;
	/**
	 * Static, so every instance of this screen shares one ad configuration; isAdEnabled queries it
	 * with the key "none".
	 */
	private static MivorioActivity.AdConfig adConfig = new MivorioActivity.AdConfig();

	/**
	 * Ids for the managed dialogs: onCreateDialog builds each one, and onPrepareDialog refills it
	 * every time showDialog is called with that id.
	 */
	private static final int DIALOG_TRACK_INFO = 2;
	private static final int DIALOG_GETTING_TRACK_INFO = 3;

	/**
	 * Request code for the system write-settings screen; onActivityResult matches it to resume a
	 * ringtone request that was waiting for that grant.
	 */
	private static final int REQUEST_ALARM_SETTINGS = 50;

	/**
	 * Intent extra holding a track index to start at once. onCreate reads it only on a fresh
	 * start, so a rotation does not restart playback.
	 */
	public static final String EXTRA_AUTO_PLAY = "AutoPlayTrack";

	/**
	 * Set from the binder in onServiceConnected and cleared in onDestroy. Until a connection
	 * arrives it is null, and every user of it checks for that.
	 */
	private AudioService audioService;
	private AudioCacheService audioCacheService;
	private boolean audioCacheBound;
	private PlaylistLoadTask cacheMonitor;
	/**
	 * Background cache reconciliation task; onStop cancels it and drops the reference.
	 */
	private CacheSyncTask cacheSyncTask;
	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	private LocalBroadcastManager broadcastManager;
	/**
	 * Starting colour for the controls, replaced by applyThemeColors at the end of onCreate.
	 * tintColor marks active controls; inactiveColor marks the shuffle and repeat indicators while
	 * their mode is off.
	 */
	private int tintColor = -536870913;
	private int inactiveColor = -536870913;
	/**
	 * serviceBinding is set before bindService returns a connection, so a second onStart does not
	 * bind twice. onStop unbinds when either flag is set and then clears both.
	 */
	private boolean serviceBound = false;
	private boolean serviceBinding = false;
	/**
	 * Feature switches for the context menu. Ringtone, notification and alarm entries are added
	 * only when their flag is true, and the ringtone entry also needs a phone radio.
	 */
	private boolean ringtoneEnabled = false;
	private boolean notificationEnabled = false;
	private boolean alarmEnabled = false;
	private boolean shareEnabled = true;
	private boolean shareActionEnabled = true;
	private int accentColor;
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView trackTitleView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private boolean blinkState = false;
	/**
	 * Created with the constructing (main) thread's looper; background metadata callbacks post
	 * their UI work through it.
	 */
	private final Handler mainHandler = new Handler();

	private PlayerType playerType = PlayerType.STREAM;
	private View trackInfoView;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;

	private Playlist playlist;
	/**
	 * -1 means the app-name resource index has not been resolved yet; onCreate fills it, and share
	 * text uses it as a fallback.
	 */
	int appIndex = -1;

	private Toast toast = null;

	/**
	 * Track index from EXTRA_AUTO_PLAY, or -1 for none. It is consumed by refreshPlaylistView or
	 * onServiceConnected, whichever first has both a playlist and a service.
	 */
	private int autoPlayIndex = -1;
	private boolean pendingAutoPlay;
	private int displayRotation = -1;

	private MenuItem refreshItem;
	/**
	 * Set when the refresh spinner is requested before the options menu exists;
	 * onCreateOptionsMenu sees it and shows the spinner once refreshItem is available.
	 */
	private boolean startProgressWhenReady;
	/**
	 * Whether the refresh menu item is kept; it is true only for expandable playlists and survives
	 * recreation through the bundle.
	 */
	private boolean needRefreshAction;
	/**
	 * True when Playlist.isExpandable says the type and file arrays need the manager to expand
	 * them. In that case the playlist is loaded or expanded asynchronously and saved in onStop.
	 */
	private boolean playlistExpandable;

	/**
	 * Track-info dialog state, saved in onSaveInstanceState and restored in onCreate, so an open
	 * dialog comes back with the same text and scroll offset after recreation.
	 */
	boolean showingTrackInfo;
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	AudioItem pendingItem;
	TrackInfoTask pendingTask;
	/**
	 * URL of the last live stream whose metadata fetch reported error code -3 or -1; isNewHtml
	 * skips fetching it again. Volatile because the MetadataTask callback may write it off the
	 * main thread.
	 */
	volatile String lastBadHtml;
	private boolean retained;
	/**
	 * Last text passed to setTrackTitle. It is kept even when no title view exists, so it can be
	 * saved and restored.
	 */
	private String statusText;
	/**
	 * Ringtone request waiting for a permission: type 1 ringtone, 2 notification, 3 alarm, and the
	 * track index; -1 in both means nothing is pending.
	 */
	private int pendingType = -1;
	private int pendingTrackIndex = -1;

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
		return getString(R.string.Audio554131_activity_title);
	}

	@Override
	protected final String getActivityType() {
		return "Audio";
	}

	@Override
	protected final void setContentLayout() {
		setContentView(R.layout.audio_main);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Local broadcasts are delivered only within this process; the same manager must register
		// and unregister every receiver.
		broadcastManager = LocalBroadcastManager.getInstance(this);

		setActivityTitle(R.string.Audio554131_activity_title);

		// Inflate the ViewStub that should have the music controls in it.
		ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
		// With NO_ID the inflated root keeps the id from its own layout, so onToolbarColorsChanged
		// finds it as R.id.music_controls only if that layout's root carries that id.
		if (stub != null) {
			stub.setLayoutResource(R.layout.music_controls);
			stub.setInflatedId(View.NO_ID);
			if (stub.inflate() == null) {
				stub.setVisibility(View.GONE);
			}
		}
		// The play and pause buttons are cached because updatePlayButtons flips their visibility
		// on every state change; the lookup runs only while the field is still null.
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

		// Setup the RecyclerView
		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		if (appIndex == -1) {
			appIndex = AppInfo.getAppNameResId(this);
		}

		// Becomes true when a track-info fetch was in progress at save time; together with
		// showingTrackInfo it forces a playlist load with a max age of 0.
		boolean restoredTrackInfo = false;
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			// Each bundle key read here must match the key written in onSaveInstanceState,
			// including the spelling "LastBad7Html".
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			pendingItem = (AudioItem) savedInstanceState
					.getParcelable("GettingTrackInfo");
			if (pendingItem != null) {
				restoredTrackInfo = true;
			}
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState
					.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState
					.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY",
					0);
			// Restoring the status text before the service connects keeps the last title on screen
			// instead of briefly showing nothing.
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

		Intent intent = getIntent();
		// Only on a fresh start: after recreation the extra is still present, but playing it again
		// would restart the track.
		if (intent != null && savedInstanceState == null) {
			autoPlayIndex = intent.getIntExtra(
					EXTRA_AUTO_PLAY, -1);
			intent.getBooleanExtra("fromNotification", false);
		}
		pendingAutoPlay = false;

		// When the manager is idle, the playlist is built here. Expandable playlists go to the
		// manager asynchronously; fixed ones are built synchronously from resources.
		if (!Audio554131_PlaylistManager.isLoadingOrExpanding(this)) {
			playlistExpandable = Playlist.isExpandable(this,
					R.array.Audio554131_track_types, R.array.Audio554131_track_files);
			if (playlistExpandable) {
				needRefreshAction = true;
				// Max age in milliseconds for the saved playlist copy: 0 when track info was
				// showing or being fetched, otherwise 24 * 60 * 60 * 1000 = 86,400,000.
				loadPlaylist(showingTrackInfo || restoredTrackInfo ? 0
						: 24 * 60 * 60 * 1000); // 24 hours in milliseconds
			} else {
				// The folder is the asset directory used to resolve track file names (see the
				// asset lookup in onPrepareDialog). The id is the class name, so isSamePlaylist
				// can match this list against the service's list.
				Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(
						this);
				builder.folder = "Audio554131/playlist_57";
				builder = builder.addTracks(this,
						R.array.Audio554131_track_files, R.array.Audio554131_track_titles,
						R.array.Audio554131_track_descriptions, R.array.Audio554131_track_types);
				builder.source = Playlist.PlaylistSource.AUTOMATIC;
				builder.shuffleMode = getShuffleMode();
				builder.repeatMode = getRepeatMode();
				builder.id = getClass().getName();
				playlist = builder.build();
				refreshPlaylistView();
			}
		} else {
			// The manager is still busy. On a fresh start expandability is recomputed here; after
			// recreation the value already came from the bundle.
			if (savedInstanceState == null) {
				needRefreshAction = playlistExpandable = Playlist.isExpandable(this,
						R.array.Audio554131_track_types, R.array.Audio554131_track_files);
			}
			// An expansion in flight gets its spinner back. Its PLAYLIST_EXPANDED broadcast later
			// hides it through PlaylistManagerReceiver.
			if (Audio554131_PlaylistManager.isExpanding(this)) {
				showRefreshSpinner();
			}
		}

		// Routes the hardware volume keys to the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		// Add the ad view.
		AdHelper.loadAd(this,
				(LinearLayout) findViewById(R.id.contentAdLayout));

		// Get the display rotation.
		Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE))
				.getDefaultDisplay();
		// displayRotation stays -1 when the window manager returns no display.
		if (display != null) {
			displayRotation = display.getRotation();
		}
		
		// Passing -1 makes applyThemeColors derive the colours from the toolbar theme rather than
		// take a given colour.
		applyThemeColors(-1);
	}

	/**
	 * A themeColor of -1 means derive tintColor from the toolbar theme's text colour; any other
	 * value is used as is. inactiveColor becomes a secondary colour derived from the toolbar text
	 * colour and the tint, or equals the tint when the theme attribute is absent. SRC_IN keeps
	 * each icon's shape and replaces its colour.
	 */
	private void applyThemeColors(int themeColor) {
		if (themeColor == -1) {
			int toolbarThemeStyle = ThemeUtils.getThemeResId(this,
					R.attr.toolbar_theme);
			if (toolbarThemeStyle != 0) {
				tintColor = ThemeUtils.getControlColor(ThemeUtils.getTextColor(this,
						toolbarThemeStyle));
			}
		} else {
			tintColor = themeColor;
		}

		// inactiveColor is reset to the tint first, so it is never left holding an older theme's
		// value when the toolbar theme attribute is missing.
		inactiveColor = tintColor;
		int toolbarThemeStyle = ThemeUtils.getThemeResId(this,
				R.attr.toolbar_theme);
		if (toolbarThemeStyle != 0) {
			inactiveColor = ThemeUtils.getSecondaryColor(ThemeUtils.getTextColor(this,
					toolbarThemeStyle), tintColor);
		}

		ImageView image = (ImageView) findViewById(R.id.play);
		if (image != null) {
			image.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
		}
		image = (ImageView) findViewById(R.id.pause);
		if (image != null) {
			image.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
		}
		TextView text = (TextView) findViewById(R.id.track_title);
		if (text != null) {
			text.setTextColor(tintColor);
		}
		text = (TextView) findViewById(R.id.time_current);
		if (text != null) {
			text.setTextColor(tintColor);
		}
		image = (ImageView) findViewById(R.id.prev);
		if (image != null) {
			image.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
		}
		image = (ImageView) findViewById(R.id.next);
		if (image != null) {
			image.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
		}
		// Shuffle and repeat start in the inactive colour here; updateShuffleIndicator and
		// updateRepeatIndicator switch them to the tint when their mode is on.
		image = (ImageView) findViewById(R.id.indicator_shuffle);
		if (image != null) {
			image.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		}
		image = (ImageView) findViewById(R.id.indicator_repeat);
		if (image != null) {
			image.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		}
		text = (TextView) findViewById(R.id.time_total);
		if (text != null) {
			text.setTextColor(tintColor);
		}
	}

	@Override
	protected final void onToolbarColorsChanged(int newAccentColor, int themeColor) {
		// An accent of -1 leaves the control-bar background unchanged, but the tint is still
		// reapplied with themeColor.
		if (newAccentColor != -1) {
			accentColor = newAccentColor;

			// Set the button background color.
			LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
			if (controls != null) {
				controls.setBackgroundColor(accentColor);
			}
		}
		applyThemeColors(themeColor);
	}

	private static String buildEventName() {
		// Yields "audio_event": the type name lower-cased, followed by a fixed suffix.
		return "Audio".toLowerCase() + "_event";
	}

	@Override
	public void onStart() {
		super.onStart();

		playerType = PodcastPreferences.getPlayerType(this);

		// The START action with player type 0 and BIND_AUTO_CREATE creates the service if needed.
		// The connection callback later sets serviceBound and fills audioService.
		if (!serviceBound && !serviceBinding) {
			serviceBinding = true;
			Intent startIntent = new Intent("com.mivorio.dev661033.app997082.audio.action.START", null,
					this, AudioService.class);
			startIntent.putExtra("com.mivorio.dev661033.app997082.extra.PLAYER_TYPE", 0);
			bindService(startIntent, audioServiceConnection,
					BIND_AUTO_CREATE);
		}

		// Each receiver is created and registered only while its field is null. onStop unregisters
		// it and nulls the field, so a start/stop cycle never leaves two registrations.
		if (audioServiceReceiver == null) {
			IntentFilter filter = new IntentFilter(
					AudioServiceReceiver.ACTION_STATE_CHANGED);
			filter.addAction(AudioServiceReceiver.ACTION_NOW_PLAYING_TEXT_CHANGED);
			filter.addAction(AudioServiceReceiver.ACTION_POSITION_CHANGED);
			filter.addAction(AudioServiceReceiver.ACTION_TRACK_CHANGED);
			filter.addAction(AudioServiceReceiver.ACTION_ERROR);
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				broadcastManager.registerReceiver(audioServiceReceiver, filter);
			}
		}

		if (setRingtoneReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev661033.app997082.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.mivorio.dev661033.app997082.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null) {
				broadcastManager.registerReceiver(setRingtoneReceiver, filter);
			}
		}

		if (playlistManagerReceiver == null) {
			IntentFilter filter = new IntentFilter(
					"com.mivorio.dev661033.app997082.Audio554131.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.mivorio.dev661033.app997082.Audio554131.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.mivorio.dev661033.app997082.Audio554131.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.mivorio.dev661033.app997082.Audio554131.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.mivorio.dev661033.app997082.Audio554131.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null) {
				broadcastManager.registerReceiver(playlistManagerReceiver, filter);
			}
		}

		// Draws the controls from the current audioService reference. While it is null, or playing
		// another playlist, the idle branch shows "no track" and zeroed times.
		updatePlayerUi();
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		// Only expandable playlists have manager state to resume. EXPANDED starts a new expansion,
		// and SAVED reloads the saved file with a 24-hour max age.
		if (!playlistExpandable) {
			return;
		}

		AdHelper.refresh();

		PlaylistStatus status = Audio554131_PlaylistManager.getStatus(this);
		if (status == PlaylistStatus.EXPANDED) {
			expandPlaylist();
		} else if (status == PlaylistStatus.SAVED) {
			loadPlaylist(24 * 60 * 60 * 1000); // 24 hours in milliseconds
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

		saveListState();

		retained = false;

	}

	@Override
	public final void reloadAds() {
		super.reloadAds();
		AdHelper.loadAd(this,
				(LinearLayout) findViewById(R.id.contentAdLayout));
	}

	@Override
	public void onStop() {
		super.onStop();

		// The save is skipped while the manager is already saving or expanding, so two manager
		// writes to the same file are not started together.
		if (playlistExpandable && !Audio554131_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylist();
		}

		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}

		// Unbinding while binding is still in progress is also covered, because serviceBinding is
		// set before any connection arrives.
		if (serviceBound || serviceBinding) {
			unbindService(audioServiceConnection);
			serviceBound = false;
			serviceBinding = false;
		}

		if (audioServiceReceiver != null) {
			broadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}

		if (setRingtoneReceiver != null) {
			broadcastManager.unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}

		if (playlistManagerReceiver != null) {
			broadcastManager.unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}

		// The cached views are dropped so the next updatePlayerUi looks them up again. A null
		// trackTitleView also makes it refresh the title from the service.
		trackTitleView = null;
		seekBar = null;

		resetBlink();
		hideRefreshSpinner();
	}

	@Override
	public void onDestroy() {
		// Cancelling the metadata task and clearing pendingItem keep a late callback from touching
		// this destroyed activity's dialogs.
		if (pendingTask != null) {
			pendingTask.cancel(true);
			pendingTask = null;
		}

		pendingItem = null;

		audioService = null;

		super.onDestroy();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		// Marks that a configuration-change retain happened; onPause clears the flag again.
		retained = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		// The in-progress item is stored as a Parcelable; onCreate reads it back and treats its
		// presence as a fetch to resume.
		if (pendingItem != null) {
			outState.putParcelable("GettingTrackInfo", pendingItem);
		}
		outState.putString("LastBad7Html", lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The scroll offset is read from the live dialog only while it is showing. Otherwise no
		// offset is written, and onCreate falls back to 0.
		if (showingTrackInfo) {
			if (trackInfoView != null) {
				View scrollView = trackInfoView
						.findViewById(R.id.scrollview);
				if (scrollView != null) {
					trackInfoScrollY = scrollView.getScrollY();
					outState.putInt("TrackInfoScrollY", trackInfoScrollY);
				}
			}
		}
		outState.putString("TrackInfoTitle", trackInfoTitle);
		outState.putString("TrackInfoAlbum", trackInfoAlbum);
		outState.putString("TrackInfoArtist", trackInfoArtist);
		outState.putString("TrackInfoYear", trackInfoYear);
		outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outState.putString("TrackInfoDescription", trackInfoDescription);
		outState.putBoolean("StartProgressWhenActionReady",
				startProgressWhenReady);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	/**
	 * The manager is first given an empty playlist that carries only the folder, modes and id, and
	 * it fills that from the resource arrays named in the extras. SAVE_AFTER_EXPANDING asks it to
	 * write the file too. Completion arrives as PLAYLIST_EXPANDED, which hides the spinner started
	 * here.
	 */
	private void expandPlaylist() {
		Intent intent = new Intent(
				"com.mivorio.dev661033.app997082.Audio554131.PlaylistManager.action.EXPAND", null,
				getApplicationContext(), Audio554131_PlaylistManager.class);
		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(
				this);
		builder.folder = "Audio554131/playlist_57";
		builder.source = Playlist.PlaylistSource.AUTOMATIC;
		builder.shuffleMode = getShuffleMode();
		builder.repeatMode = getRepeatMode();
		builder.id = getClass().getName();
		Audio554131_PlaylistManager.setCurrentPlaylist(builder.build());
		intent.putExtra("com.mivorio.dev661033.app997082.PlaylistManager.extra.FILES_RES_ID",
				R.array.Audio554131_track_files);
		intent.putExtra(
				"com.mivorio.dev661033.app997082.PlaylistManager.extra.TITLES_RES_ID",
				R.array.Audio554131_track_titles);
		intent.putExtra(
				"com.mivorio.dev661033.app997082.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
				R.array.Audio554131_track_descriptions);
		intent.putExtra(
				"com.mivorio.dev661033.app997082.PlaylistManager.extra.TRACK_TYPES_RES_ID",
				R.array.Audio554131_track_types);
		intent.putExtra("com.mivorio.dev661033.app997082.PlaylistManager.extra.FILENAME",
				"Audio554131_playlist.json");
		intent.putExtra(
				"com.mivorio.dev661033.app997082.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
				true);
		// Uses the application context for the intent, so the expand request does not hold this
		// activity.
		startService(intent);
		showRefreshSpinner();
	}

	/**
	 * The adapter is created on the first call; later calls only swap in the new playlist, which
	 * keeps the adapter's listeners. Auto-play then runs only when both a playlist and a service
	 * exist; otherwise autoPlayIndex waits for onServiceConnected.
	 */
	private void refreshPlaylistView() {
		if (recyclerView == null) {
			return;
		}

		if (recyclerView.getAdapter() == null) {
			recyclerView
					.setAdapter(new PlaylistAdapter(this, this,
							this, playlist,
							R.layout.audio_list_row_audio554131));
		} else {
			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView
					.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}

		restoreListPosition();

		if (playlist != null && audioService != null) {
			// An index from EXTRA_AUTO_PLAY plays only if the service has no current track, or is
			// paused on a different playlist. For example, opening with index 3 while the service
			// is idle calls playTrack(3). The index is cleared either way, so it fires once.
			if (autoPlayIndex >= 0) {
				boolean samePlaylist = playlist
						.isSamePlaylist(audioService.getPlaylist());
				if (!audioService.hasCurrentTrack()
						|| (audioService.isPaused() && !samePlaylist)) {
					playTrack(autoPlayIndex);
				}
				autoPlayIndex = -1;
			} else if (pendingAutoPlay) {
				boolean samePlaylist = playlist
						.isSamePlaylist(audioService.getPlaylist());
				if (audioService.hasCurrentTrack()
						|| (audioService.isPaused() && !samePlaylist)) {
					playTrack(0);
				}
			} else {
				// With nothing pending the method returns early, and pendingAutoPlay is left
				// untouched.
				return;
			}
			pendingAutoPlay = false;
		}
	}

	@Override
	public final void onItemClick(int index) {
		// Double-check the index just in case.
		if (index < 0) {
			return;
		}

		playTrack(index);

		buildEventName();
		getString(R.string.Audio554131_activity_title);
	}

	/**
	 * Selects the index on the activity's playlist, then plays it only when the adapter returns an
	 * item and the service is present. resumePosition 0 and auto-resume off make the track start
	 * from the beginning. The PLAY intent carries the index, and the service is re-bound if the
	 * binding was lost.
	 */
	private void playTrack(int index) {
		if (playlist != null) {
			playlist.setCurrentIndex(index);
		}

		AudioItem item = null;
		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView
				.getAdapter();
		if (adapter != null) {
			item = adapter.getItem(index);
		}
		if (item != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.resumePosition = 0;
			audioService.setAutoResume(false);

			Intent playIntent = new Intent(audioService.getPlayAction(),
					null, this, audioService.getClass());
			playIntent.putExtra("com.mivorio.dev661033.app997082.extra.TRACK_INDEX", index);
			startService(playIntent);
			// Clearing the cached title view makes the next updatePlayerUi take the new
			// now-playing text.
			trackTitleView = null;

			if (!serviceBound) {
				serviceBinding = true;
				bindService(playIntent, audioServiceConnection,
						BIND_AUTO_CREATE);
			} else {
				updatePlayerUi();
			}
		}
	}

	/**
	 * A named preferences file for shuffle and repeat modes. Unlike getPreferences, used for the
	 * list state, its name does not depend on the activity class.
	 */
	private SharedPreferences getPrefs() {
		return getSharedPreferences("com.mivorio.dev661033.app997082.AudioActivity",
				MODE_PRIVATE);
	}

	/**
	 * Applies the mode to the service, the activity playlist and the indicator, then persists its
	 * enum name. commit() writes synchronously, so a following getRepeatMode already reads the new
	 * value.
	 */
	private void setRepeatMode(Playlist.RepeatMode newMode, String message) {
		if (audioService != null) {
			audioService.setRepeatMode(newMode);
		}
		if (playlist != null) {
			playlist.repeatMode = newMode;
		}

		updateRepeatIndicator(newMode);

		SharedPreferences sharedPrefs = getPrefs();
		if (sharedPrefs != null) {
			SharedPreferences.Editor sharedPrefsEditor = sharedPrefs.edit();
			if (sharedPrefsEditor != null) {
				sharedPrefsEditor.putString("REPEAT_MODE", newMode.name());
				sharedPrefsEditor.commit();
			}
		}

		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	/**
	 * Shuffles the activity playlist when the mode becomes SHUFFLE. The service's playlist is
	 * shuffled separately only when its order differs; when the two are the same object after
	 * onServiceConnected, this avoids shuffling it twice.
	 */
	private void setShuffleMode(Playlist.ShuffleMode newMode, String message) {
		if (playlist != null) {
			playlist.shuffleMode = newMode;
			if (newMode == Playlist.ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
		}

		Playlist servicePlaylist = (audioService != null) ? audioService
				.getPlaylist() : null;
		if (servicePlaylist != null) {
			servicePlaylist.shuffleMode = newMode;
			if (newMode == Playlist.ShuffleMode.SHUFFLE) {
				if (playlist == null || !servicePlaylist.hasSameOrder(playlist)) {
					servicePlaylist.shuffle();
				}
			}
		}

		updateShuffleIndicator(newMode);

		SharedPreferences sharedPrefs = getPrefs();
		if (sharedPrefs != null) {
			SharedPreferences.Editor sharedPrefsEditor = sharedPrefs.edit();
			if (sharedPrefsEditor != null) {
				sharedPrefsEditor.putString("PLAYLIST_MODE", newMode.name());
				sharedPrefsEditor.commit();
			}
		}

		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	/**
	 * The saved preference wins. The playlist, the service and OFF are used in that order only
	 * when getPrefs returns null.
	 */
	private Playlist.RepeatMode getRepeatMode() {
		Playlist.RepeatMode mode = loadSavedRepeatMode();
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

	private Playlist.ShuffleMode getShuffleMode() {
		Playlist.ShuffleMode mode = loadSavedShuffleMode();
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

	private Playlist.RepeatMode loadSavedRepeatMode() {
		SharedPreferences sharedPrefs = getPrefs();
		if (sharedPrefs != null) {
			String repeatModeString = sharedPrefs.getString("REPEAT_MODE",
					Playlist.RepeatMode.OFF.name());
			// Returns OFF when nothing is saved. valueOf throws IllegalArgumentException if the
			// stored name is not a RepeatMode constant.
			return Playlist.RepeatMode.valueOf(repeatModeString);
		}
		return null;
	}

	private Playlist.ShuffleMode loadSavedShuffleMode() {
		SharedPreferences sharedPrefs = getPrefs();
		if (sharedPrefs != null) {
			String playlistModeString = sharedPrefs.getString("PLAYLIST_MODE",
					Playlist.ShuffleMode.SEQUENTIAL.name());
			// Returns SEQUENTIAL when nothing is saved; like the repeat mode, an unknown stored
			// name makes valueOf throw.
			return Playlist.ShuffleMode.valueOf(playlistModeString);
		}
		return null;
	}

	private void restoreListPosition() {
		SharedPreferences sharedPrefs = getPreferences(MODE_PRIVATE);
		if (sharedPrefs != null) {
			int listIndex = sharedPrefs.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(listIndex);
			}
		}
	}

	private void saveListState() {
		if (layoutManager != null) {
			// Returns -1 when no row is fully visible, for example with an empty list or a row
			// taller than the view, so index 0 is saved instead.
			int index = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (index == -1) {
				index = 0;
			}
			SharedPreferences sharedPrefs = getPreferences(MODE_PRIVATE);
			if (sharedPrefs != null) {
				SharedPreferences.Editor sharedPrefsEditor = sharedPrefs.edit();
				if (sharedPrefsEditor != null) {
					sharedPrefsEditor.putInt("listIndex", index);
					if (playlist != null) {
						sharedPrefsEditor.putString("playerState",
								playlist.playerState.name());
						sharedPrefsEditor.putInt("currentTrack",
								playlist.getCurrentIndex());
					}
					sharedPrefsEditor.commit();
				}
			}
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		// The share item is removed when sharing is off; otherwise it is forced into the action
		// bar with its share icon.
		inflater.inflate(R.menu.audio_list_options_menu, menu);

		// If sharing is not enabled, remove the menu item.
		if (!shareActionEnabled) {
			menu.removeItem(R.id.share);
		} else {
			MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null) {
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (shareItem != null) {
					shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}

		// refreshItem is cached only when the refresh action is kept, so showRefreshSpinner and
		// hideRefreshSpinner have an item to expand or collapse. A spinner requested earlier is
		// shown now.
		if (!needRefreshAction) {
			refreshItem = null;
			menu.removeItem(R.id.refresh);
		} else {
			refreshItem = menu.findItem(R.id.refresh);
			if (startProgressWhenReady) {
				showRefreshSpinner();
			}
		}

		return super.createOptionsMenu(inflater, menu);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Runs each time the menu opens, so the checked items follow the current saved modes. Any
		// shuffle mode other than SEQUENTIAL checks the "on" item, and a repeat mode other than
		// the two named cases checks "off".
		MenuItem shuffleMenuItem = menu.findItem(R.id.shuffle_mode);
		if (shuffleMenuItem != null) {
			SubMenu shuffleSubMenu = shuffleMenuItem.getSubMenu();
			if (shuffleSubMenu != null) {
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				int selectedItemId = shuffleMode == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off
						: R.id.shuffle_mode_on;
				MenuItem selectedItem = shuffleSubMenu
						.findItem(selectedItemId);
				if (selectedItem != null) {
					selectedItem.setChecked(true);
				}
			}
		}
		MenuItem repeatMenuItem = menu.findItem(R.id.repeat_mode);
		if (repeatMenuItem != null) {
			SubMenu repeatSubMenu = repeatMenuItem.getSubMenu();
			if (repeatSubMenu != null) {
				Playlist.RepeatMode repeatMode = getRepeatMode();
				int selectedItemId = R.id.repeat_mode_off;
				switch (repeatMode) {
				case ONE_TRACK:
					selectedItemId = R.id.repeat_mode_single;
					break;
				case ALL_TRACKS:
					selectedItemId = R.id.repeat_mode_all;
					break;
				default:
					break;
				}
				MenuItem selectedItem = repeatSubMenu
						.findItem(selectedItemId);
				if (selectedItem != null) {
					selectedItem.setChecked(true);
				}
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;
		switch (item.getItemId()) {
		// Scrolls to the playlist's current index; an index of -1, or no playlist, shows a toast
		// instead.
		case R.id.goto_current_track:
			if (playlist != null && playlist.getCurrentIndex() != -1) {
				layoutManager.scrollToPosition(playlist.getCurrentIndex());
			} else {
				Toast.makeText(this, R.string.no_current_track,
						Toast.LENGTH_LONG).show();
			}
			handled = true;
			break;
		case R.id.refresh:
			// The scroll position is saved before expanding, so refreshPlaylistView can return to
			// the same row when the expanded list arrives.
			saveListState();
			expandPlaylist();

			buildEventName();
			getString(R.string.Audio554131_activity_title);

			handled = true;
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
		case R.id.share: {
			String shareText = "";

			// If the audio service exists and has a track, share the current
			// track.
			if (audioService != null && audioService.hasCurrentTrack()) {
				String title = audioService.getNowPlayingText();
				// A title equal to the no_track string is not shared. For a remote item, its URI
				// is appended after a space, giving for example the listening_to text for the
				// title followed by " " and the URI.
				if (title != null && title.length() > 0
						&& !title.equals(getString(R.string.no_track))) {
					shareText = getString(R.string.listening_to, title);
				}
				AudioItem currentItem = audioService.getCurrentItem();
				if (currentItem != null && currentItem.isRemote()) {
					if (shareText.length() > 0) {
						shareText += " ";
					}
					shareText += currentItem.uri;
				}
			} else if (playlist != null && playlist.getCurrentIndex() != -1) {
				// Otherwise, share the last playing track.
				AudioItem currentItem = playlist.getCurrentItem();
				shareText = buildShareText(currentItem);
			}
			// An empty result, such as a local track with no title, falls back to the listening_to
			// text built with the app name.
			if (shareText.length() == 0) {
				shareText = getString(R.string.listening_to,
						AppInfo.getAppName(this, appIndex));
			}
			Intent share = new Intent(android.content.Intent.ACTION_SEND);
			share.setType("text/plain");
			share.putExtra(android.content.Intent.EXTRA_TEXT, shareText);
			startActivity(share);
			handled = true;
			break;
		}
		case R.id.stop:
			if (audioService != null) {
				Intent stopIntent = new Intent(audioService.getStopAction(), null,
                        this, audioService.getClass());
                startService(stopIntent);
			}
			handled = true;
			break;
		}

		return handled || super.onOptionsItemSelected(item);
	}

	private boolean isPlayingThisPlaylist() {
		// Most controls go through this check, so playback of a different playlist in the shared
		// service does not drive this screen's seek bar, buttons or receivers.
		return audioService != null
				&& playlist != null
				&& playlist.isSamePlaylist(audioService.getPlaylist());
	}

	@Override
	public final void onCreateItemContextMenu(ContextMenu menu, int position) {
		// The group id encodes the action (1 ringtone, 2 notification, 3 alarm, 4 share, 6 track
		// info) and the item id carries the track index; onContextItemSelected decodes both.
		final int index = position;
		if (playlist != null && playlist.isValidIndex(index)) {
			AudioItem item = playlist.getItem(index);
			if (item != null) {
				menu.setHeaderTitle(item.title);
				menu.add(6, index, 0,
						R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			// Setting a ringtone needs a phone radio; isPhone also answers true when no
			// TelephonyManager is available.
			if (ringtoneEnabled && isPhone()) {
				menu.add(1, index, 0,
						R.string.audio_context_menu_ringtone);
			}
			if (notificationEnabled) {
				menu.add(2, index, 0,
						R.string.audio_context_menu_notification_sound);
			}
			if (alarmEnabled) {
				menu.add(3, index, 0,
						R.string.audio_context_menu_alarm_sound);
			}
			if (shareEnabled) {
				menu.add(4, index, 0,
						R.string.audio_context_menu_share);
			}

		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// The item id is the track index; -1 is passed to the superclass unchanged.
		final int index = item.getItemId();
		if (index == -1) {
			return super.onContextItemSelected(item);
		}
		String shareText;
		Intent share;
		switch (item.getGroupId()) {
		case 1: // Ringtone
			if (ringtoneEnabled) {
				// Ringtone flow: first the system write-settings grant (via
				// requestWriteSettingsPermission and onActivityResult), then the storage
				// permission, then setAsRingtone.
				if (canWriteSettings()) {
					requestRingtonePermission(1, index);
				} else {
					requestWriteSettingsPermission(1, index);
				}
			}
			break;
		case 2: // Notification
			if (notificationEnabled) {
				if (canWriteSettings()) {
					requestRingtonePermission(2, index);
				} else {
					requestWriteSettingsPermission(2, index);
				}
			}
			break;
		case 3: // Alarm
			if (alarmEnabled) {
				if (canWriteSettings()) {
					requestRingtonePermission(3, index);
				} else {
					requestWriteSettingsPermission(3, index);
				}
			}
			break;
		case 4: // Share
		{
			if (shareEnabled) {
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(index);
					if (audioItem != null) {
						shareText = buildShareText(audioItem);
						if (shareText.length() == 0) {
							shareText = getString(R.string.listening_to,
									AppInfo.getAppName(this, appIndex));
						}
						share = new Intent(android.content.Intent.ACTION_SEND);
						share.setType("text/plain");
						share.putExtra(android.content.Intent.EXTRA_TEXT,
								shareText);
					} else {
						share = null;
						Toast.makeText(this,
								R.string.error_could_not_get_selected_item,
								Toast.LENGTH_LONG).show();
					}
				} else {
					share = null;
					Toast.makeText(this, R.string.error_no_playlist,
							Toast.LENGTH_LONG).show();
				}
				if (share != null) {
					startActivity(share);
				}
			}
		}
			break;
		case 6: // Track Info
		{
			if (playlist != null) {
				AudioItem audioItem = playlist.getItem(index);
				if (audioItem != null) {
					// Only records the item and opens the progress dialog. onPrepareDialog for
					// that dialog starts the actual fetch.
					pendingItem = audioItem;
					showDialog(DIALOG_GETTING_TRACK_INFO);
				}
			}
		}
			break;
		case 11: // Download & Play
		{
			if (playlist != null) {
				AudioItem audioItem = playlist.getItem(index);
				if (audioItem != null && audioItem.isRemote()
						&& !audioItem.type.isLiveStream()) {
					// Build the intent that starts playback once the file
					// has been downloaded.
					int pendingId = IdGenerator.next();
					Playlist target = playlist;
					String title = audioItem.title;
					Intent audioIntent = new Intent(
							"com.mivorio.dev661033.app997082.audio.action.PLAY", null, this,
							AudioService.class);
					audioIntent.putExtra("com.mivorio.dev661033.app997082.extra.TRACK_INDEX",
							index);
					audioIntent.putExtra(
							"com.mivorio.dev661033.app997082.extra.PLAYER_TYPE",
							0);
					if (target != null) {
						audioIntent.putExtra(
								"com.mivorio.dev661033.app997082.extra.PLAYLIST_ID",
								target.id);
					}
					audioIntent
							.putExtra(
									"com.mivorio.dev661033.app997082.extra.PLAYLIST_MANAGER_PREFIX",
									Audio554131_PlaylistManager.getActionPrefix());
					if (title != null && !title.isEmpty()) {
						audioIntent.putExtra("com.mivorio.dev661033.app997082.extra.TITLE",
								title);
					}
					// Add the intent to reload the playlist.
					Intent loadIntent = Audio554131_PlaylistManager
							.createLoadIntent(this, "Audio554131_playlist.json");
					// Each PendingIntent gets a fresh request code from IdGenerator.
					// PendingIntents that differ only in extras count as equal, so a fixed code
					// would let a later request reuse an earlier one's intent.
					audioIntent.putExtra(
							"com.mivorio.dev661033.app997082.extra.PLAYLIST_LOAD_INTENT",
							PendingIntent.getService(this,
									IdGenerator.next(), loadIntent, 0));

					PendingIntent autoPlayIntent = PendingIntent
							.getService(this, pendingId, audioIntent, 0);
					if (autoPlayIntent != null) {
						// The bound cache service is called directly. Otherwise a DOWNLOAD intent
						// with AUTOPLAY starts it, and the cache service fires autoPlayIntent once
						// the file is ready.
						if (audioCacheService != null) {
							audioCacheService.startDownload(audioItem.uri,
									false, true, autoPlayIntent);
						} else {
							Intent cacheIntent = new Intent("com.mivorio.dev661033.app997082.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
							cacheIntent.putExtra("com.mivorio.dev661033.app997082.extra.FROM_URI", audioItem.uri);
                            cacheIntent.putExtra("com.mivorio.dev661033.app997082.extra.AUTOPLAY", true);
                            cacheIntent.putExtra("com.mivorio.dev661033.app997082.extra.AUTOPLAY_INTENT", autoPlayIntent);
                            startService(cacheIntent);
						}

						buildEventName();
						getString(R.string.Audio554131_activity_title);

					} else {
						Toast.makeText(
								this,
								R.string.error_unable_to_start_audio_service,
								Toast.LENGTH_LONG).show();
					}
				}
			}
		}
			break;
		case 12: // Download
		{
			if (playlist != null) {
				AudioItem audioItem = playlist.getItem(index);
				if (audioItem != null && audioItem.isRemote()
						&& !audioItem.type.isLiveStream()) {
					if (audioCacheService != null) {
						audioCacheService.download(audioItem.uri);
					} else {
						Intent cacheIntent = new Intent("com.mivorio.dev661033.app997082.AudioCache.action.DOWNLOAD",
		                        null, getApplicationContext(), AudioCacheService.class);
						cacheIntent.putExtra("com.mivorio.dev661033.app997082.extra.FROM_URI", audioItem.uri);
                        cacheIntent.putExtra("com.mivorio.dev661033.app997082.extra.AUTOPLAY", false);
                        startService(cacheIntent);
					}
				}
			}
		}
			break;
		case 13: // Cancel Download
		{
			// Cancelling needs the bound cache service; with no binding this does nothing.
			if (playlist != null && audioCacheService != null) {
				AudioItem audioItem = playlist.getItem(index);
				if (audioItem != null) {
					audioCacheService.cancelDownload(audioItem.uri);
				}
			}
		}
			break;
		case 14: // Play (with download)
		{
			playTrack(index);

			buildEventName();
			getString(R.string.Audio554131_activity_title);

		}
			break;
		case 15: // Play (no download)
		{
			playTrack(index);

			buildEventName();
			getString(R.string.Audio554131_activity_title);

		}
			break;
		case 16: // Pause
		{
			// Pause and stop act only when the pressed row is the service's current track in this
			// same playlist, so a long press on another row cannot stop unrelated playback.
			if (audioService != null
					&& playlist != null
					&& playlist.isSamePlaylist(audioService.getPlaylist())
					&& playlist.isCurrentIndex(index)) {
				audioService.resumePosition = 0;
				audioService.setAutoResume(false);
				Intent pauseIntent = new Intent(audioService.getPauseAction(),
	                    null, this, audioService.getClass());
	            startService(pauseIntent);
			}
		}
			break;
		case 17: // Stop
		{
			if (audioService != null
					&& playlist != null
					&& playlist.isSamePlaylist(audioService.getPlaylist())
					&& playlist.isCurrentIndex(index)) {
				audioService.resumePosition = 0;
				audioService.setAutoResume(false);
				Intent stopIntent = new Intent(audioService.getStopAction(),
	                    null, this, audioService.getClass());
	            startService(stopIntent);
			}
		}
			break;
		case 18: // Reset
		{
			if (audioService != null && playlist != null) {
				boolean updated = false;
				// For the current track the service seeks to 0 as well; in both branches the
				// stored progress for that URI is reset to 0 and the rows are redrawn.
				if (playlist.isSamePlaylist(audioService.getPlaylist())
						&& playlist.isCurrentIndex(index)) {
					audioService.resumePosition = 0;
					audioService.setAutoResume(false);
					audioService.seekTo(0);
					if (audioCacheService != null) {
						audioCacheService.setItemProgress(
								playlist.getUri(index), 0);
					}
					updated = true;
				} else if (audioCacheService != null) {
					audioCacheService.setItemProgress(playlist.getUri(index),
							0);
					updated = true;
				}
				if (updated) {
					PlaylistAdapter adapter = (PlaylistAdapter) recyclerView
							.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
			}
		}
			break;
		case 19: // Delete
		{
			if (playlist != null) {
				AudioItem audioItem = playlist.getItem(index);
				if (audioItem != null) {
					if (audioCacheService != null) {
						audioCacheService.deleteCacheFile(audioItem.uri);
					} else {
						Intent cacheIntent = new Intent("com.mivorio.dev661033.app997082.AudioCache.action.DELETE",
								null, getApplicationContext(), AudioCacheService.class);
						cacheIntent.putExtra("com.mivorio.dev661033.app997082.extra.FROM_URI", audioItem.uri);
						startService(cacheIntent);
					}
				}
			}
		}
			break;
		default:
			return super.onContextItemSelected(item);
		}
		// Returns true for every handled group, even when its guard let nothing happen.
		return true;
	}

	private void requestRingtonePermission(int type, int trackIndex) {
		// Assign the type and track index to the pending variables so the
		// command can be executed when the permission is granted.
		this.pendingType = type;
		// The request code passed to requestPermissions is the type (1 to 3), so
		// onRequestPermissionsResult can tell which sound to set.
		this.pendingTrackIndex = trackIndex;

		// Writing the ringtone file needs external-storage write access. A rationale dialog is
		// shown first when the system says the user has already refused once.
		if (ContextCompat.checkSelfPermission(this,
				Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {

			// Should we show an explanation?
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
					Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

				// Create a dialog and show it.
				String message = getString(R.string.file_save_permission_request);
				showPermissionDialog(message, new DialogInterface.OnClickListener() {
					@Override
					public final void onClick(DialogInterface dialog, int which) {
						switch (which) {
						case DialogInterface.BUTTON_POSITIVE:
							ActivityCompat
									.requestPermissions(
											Audio554131.this,
											new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
											pendingType);
							break;

						case DialogInterface.BUTTON_NEGATIVE:
						default:
							// Clear the pending type and index.
							pendingType = -1;
							pendingTrackIndex = -1;
							break;
						}
					}
				}, new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dialog) {
						// Clear the pending type and index.
						pendingType = -1;
						pendingTrackIndex = -1;
					}
				});
			} else {

				// No explanation needed, we can request the permission.
				ActivityCompat.requestPermissions(this,
						new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
						type);
			}
		} else {
			// The permission has already been granted, so call the
			// method to set the ringtone with the given type.
			switch (type) {
			// Maps the menu type to the RingtoneManager type: 1 ringtone, 2 notification, 3 alarm.
			// Any other value sets nothing but still clears the pending request.
			case 1:
				setAsRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
				break;
			case 2:
				setAsRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
				break;
			case 3:
				setAsRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
				break;
			}

			// Clear the pending type and index.
			pendingType = -1;
			pendingTrackIndex = -1;
		}
	}

	private void showPermissionDialog(String message, DialogInterface.OnClickListener okListener,
			DialogInterface.OnCancelListener cancelListener) {
		// The same click listener serves both buttons and switches on which, so negative and
		// positive share one handler.
		new AlertDialog.Builder(this)
				.setMessage(message)
				.setPositiveButton(android.R.string.ok, okListener)
				.setNegativeButton(android.R.string.cancel, okListener)
				.setOnCancelListener(cancelListener)
				.create()
				.show();
	}

	@Override
	public void onRequestPermissionsResult(int requestCode,
			String permissions[], int[] grantResults) {
		// The request codes 1 to 3 are the types set in requestRingtonePermission; an empty
		// grantResults array means the request was cancelled. Pending state is cleared after every
		// result, including codes passed to the superclass.
		switch (requestCode) {
		case 1: {
			// If the request is canceled, the result array is empty.
			if (grantResults.length > 0
					&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
			}
			break;
		}
		case 2: {
			// If the request is canceled, the result array is empty.
			if (grantResults.length > 0
					&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setAsRingtone(pendingTrackIndex,
						RingtoneManager.TYPE_NOTIFICATION);
			}
			break;
		}
		case 3: {
			// If the request is canceled, the result array is empty.
			if (grantResults.length > 0
					&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setAsRingtone(pendingTrackIndex,
						RingtoneManager.TYPE_ALARM);
			}
			break;
		}
		default: {
			super.onRequestPermissionsResult(requestCode, permissions,
					grantResults);
		}
		}

		// Clear the pending type and index.
		pendingType = -1;
		pendingTrackIndex = -1;
	}


	private void requestWriteSettingsPermission(int type, int trackIndex) {
		// Assign the type to the pending variable so the command can be
		// executed once the user grants permission.
		this.pendingType = type;
		this.pendingTrackIndex = trackIndex;

		// Create a dialog and show it.
		String message = getString(R.string.write_settings_permission_request);
		showPermissionDialog(message, new DialogInterface.OnClickListener() {
			@Override
			public final void onClick(DialogInterface dialog, int which) {
				switch (which) {
				case DialogInterface.BUTTON_POSITIVE: {
					// Open the system screen that grants the permission.
					Intent intent = new Intent(
							"android.settings.action.MANAGE_WRITE_SETTINGS");
					// Opens this package's page of the system "modify system settings" screen. Its
					// return is handled in onActivityResult with REQUEST_ALARM_SETTINGS.
					intent.setData(Uri.parse("package:com.mivorio.dev661033.app997082"));
					startActivityForResult(intent, REQUEST_ALARM_SETTINGS);
					break;
				}

				case DialogInterface.BUTTON_NEGATIVE:
				default:
					// Clear the pending type.
					pendingType = -1;
					pendingTrackIndex = -1;
					break;
				}
			}
		}, new DialogInterface.OnCancelListener() {
			@Override
			public final void onCancel(DialogInterface dialog) {
				// Clear the pending type.
				pendingType = -1;
				pendingTrackIndex = -1;
			}
		});
	}

	private boolean canWriteSettings() {
		boolean canWrite = true; // Default true for pre-Marshmallow
		// Before API 23 writing system settings needs no runtime grant, so true is returned.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			canWrite = Settings.System.canWrite(this);
		}
		return canWrite;
	}

	private void showTrackInfo(final AudioItem item,
			final ShoutcastInfo info) {
		// Clearing the pending task and item first means a later onDestroy or save has nothing to
		// cancel or restore. The UI work is posted because this may run on a background callback
		// thread.
		pendingTask = null;
		pendingItem = null;
		if (mainHandler != null) {
			mainHandler.post(new Runnable() {
				@Override
				public final void run() {
					removeDialog(DIALOG_GETTING_TRACK_INFO);
					// The empty marker is compared by reference. For a real result the song title
					// is placed after two line separators, for example "Radio X", blank line,
					// "Song", followed by one line each for status, listeners, peak, maximum and
					// bitrate.
					if (info != null && info != ShoutcastInfo.empty()) {
						String lineSeparator = System
								.getProperty("line.separator");
						if (info.getSongTitle().length() > 0) {
							trackInfoTitle = item.title + lineSeparator
									+ lineSeparator + info.getSongTitle();
						} else {
							trackInfoTitle = item.title;
						}
						trackInfoShoutcast = getString(info.status != 0 ? R.string.metadata_status_online
								: R.string.metadata_status_offline)
								+ lineSeparator
								+ getString(R.string.metadata_current_listeners,
										info.currentListeners,
										info.uniqueListeners)
								+ lineSeparator
								+ getString(R.string.metadata_peak_listeners,
										info.peakListeners)
								+ lineSeparator
								+ getString(R.string.metadata_max_listeners,
										info.maxListeners)
								+ lineSeparator
								+ getString(R.string.metadata_bitrate,
										info.bitrate);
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

					showDialog(DIALOG_TRACK_INFO);

					isNewHtml(item.uri);
				}
			});
		}
	}

	/**
	 * True for any non-null URI that differs from the last failed one; a null URI counts as not
	 * new.
	 */
	private boolean isNewHtml(String uri) {
		return uri != null && !uri.equals(lastBadHtml);
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		// The activity caches each managed dialog until removeDialog is called. That is why the
		// progress dialog is removed after each fetch: the next showDialog then rebuilds it.
		switch (id) {
		case DIALOG_TRACK_INFO:
			LayoutInflater inflater = LayoutInflater.from(this);
			trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
			dialog = new AlertDialog.Builder(this)
					.setTitle(R.string.track_info_dialog_title)
					.setView(trackInfoView)
					.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
						@Override
						public final void onClick(DialogInterface dialog, int which) {
							// Clearing the flag on OK or cancel keeps the dialog from being
							// re-shown after recreation, since showingTrackInfo is saved in the
							// bundle.
							showingTrackInfo = false;
						}
					})
					.setOnCancelListener(new DialogInterface.OnCancelListener() {
						@Override
						public final void onCancel(DialogInterface dialog) {
							showingTrackInfo = false;
						}
					}).create();
			break;
		case DIALOG_GETTING_TRACK_INFO:
			ProgressDialog progressDialog = new ProgressDialog(this);
			dialog = progressDialog;
			progressDialog
					.setMessage(getString(R.string.getting_track_info));
			progressDialog.setIndeterminate(true);
			progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public final void onCancel(DialogInterface dialog) {
					// Cancelling the progress dialog stops the fetch and discards the item, so no
					// result dialog appears later.
					if (pendingTask != null) {
						pendingTask.cancel(true);
						pendingTask = null;
						pendingItem = null;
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

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		switch (id) {
		case DIALOG_TRACK_INFO:
			// The text fields are filled only for a showing request that has an inflated view.
			// Each optional section (artist, album, year, stream, description) is hidden when its
			// text is null or empty.
			if (!showingTrackInfo) {
				return;
			}
			if (trackInfoView == null) {
				return;
			}
			TextView titleTextView = (TextView) trackInfoView
					.findViewById(R.id.title_text);
			if (titleTextView != null) {
				if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
					titleTextView.setText(trackInfoTitle);
				} else {
					titleTextView.setText(getString(R.string.track_has_no_title));
				}
			}
			View artistHeading = trackInfoView
					.findViewById(R.id.artist_heading);
			View artistLine = trackInfoView.findViewById(R.id.artist_line);
			TextView artistTextView = (TextView) trackInfoView
					.findViewById(R.id.artist_text);
			if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
				if (artistHeading != null) {
					artistHeading.setVisibility(View.VISIBLE);
				}
				if (artistLine != null) {
					artistLine.setVisibility(View.VISIBLE);
				}
				if (artistTextView != null) {
					artistTextView.setText(trackInfoArtist);
					artistTextView.setVisibility(View.VISIBLE);
				}
			} else {
				if (artistHeading != null) {
					artistHeading.setVisibility(View.GONE);
				}
				if (artistLine != null) {
					artistLine.setVisibility(View.GONE);
				}
				if (artistTextView != null) {
					artistTextView.setVisibility(View.GONE);
				}
			}
			View albumHeading = trackInfoView
					.findViewById(R.id.album_heading);
			View albumLine = trackInfoView.findViewById(R.id.album_line);
			TextView albumTextView = (TextView) trackInfoView
					.findViewById(R.id.album_text);
			if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
				if (albumHeading != null) {
					albumHeading.setVisibility(View.VISIBLE);
				}
				if (albumLine != null) {
					albumLine.setVisibility(View.VISIBLE);
				}
				if (albumTextView != null) {
					albumTextView.setText(trackInfoAlbum);
					albumTextView.setVisibility(View.VISIBLE);
				}
			} else {
				if (albumHeading != null) {
					albumHeading.setVisibility(View.GONE);
				}
				if (albumLine != null) {
					albumLine.setVisibility(View.GONE);
				}
				if (albumTextView != null) {
					albumTextView.setVisibility(View.GONE);
				}
			}
			View yearHeading = trackInfoView.findViewById(R.id.year_heading);
			View yearLine = trackInfoView.findViewById(R.id.year_line);
			TextView yearTextView = (TextView) trackInfoView
					.findViewById(R.id.year_text);
			if (trackInfoYear != null && trackInfoYear.length() > 0) {
				if (yearHeading != null) {
					yearHeading.setVisibility(View.VISIBLE);
				}
				if (yearLine != null) {
					yearLine.setVisibility(View.VISIBLE);
				}
				if (yearTextView != null) {
					yearTextView.setText(trackInfoYear);
					yearTextView.setVisibility(View.VISIBLE);
				}
			} else {
				if (yearHeading != null) {
					yearHeading.setVisibility(View.GONE);
				}
				if (yearLine != null) {
					yearLine.setVisibility(View.GONE);
				}
				if (yearTextView != null) {
					yearTextView.setVisibility(View.GONE);
				}
			}
			View shoutcastHeading = trackInfoView
					.findViewById(R.id.shoutcast_heading);
			View shoutcastLine = trackInfoView
					.findViewById(R.id.shoutcast_line);
			TextView shoutcastTextView = (TextView) trackInfoView
					.findViewById(R.id.shoutcast_text);
			if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
				if (shoutcastHeading != null) {
					shoutcastHeading.setVisibility(View.VISIBLE);
				}
				if (shoutcastLine != null) {
					shoutcastLine.setVisibility(View.VISIBLE);
				}
				if (shoutcastTextView != null) {
					shoutcastTextView.setText(trackInfoShoutcast);
					shoutcastTextView.setVisibility(View.VISIBLE);
				}
			} else {
				if (shoutcastHeading != null) {
					shoutcastHeading.setVisibility(View.GONE);
				}
				if (shoutcastLine != null) {
					shoutcastLine.setVisibility(View.GONE);
				}
				if (shoutcastTextView != null) {
					shoutcastTextView.setVisibility(View.GONE);
				}
			}
			View descriptionHeading = trackInfoView
					.findViewById(R.id.description_heading);
			View descriptionLine = trackInfoView
					.findViewById(R.id.description_line);
			TextView descriptionTextView = (TextView) trackInfoView
					.findViewById(R.id.description_text);
			if (trackInfoDescription != null
					&& trackInfoDescription.length() > 0) {
				if (descriptionHeading != null) {
					descriptionHeading.setVisibility(View.VISIBLE);
				}
				if (descriptionLine != null) {
					descriptionLine.setVisibility(View.VISIBLE);
				}

				if (descriptionTextView != null) {
					descriptionTextView.setText(trackInfoDescription);
					descriptionTextView.setVisibility(View.VISIBLE);

					final ScrollView scroll = (ScrollView) trackInfoView
							.findViewById(R.id.scrollview);
					if (scroll != null) {
						// The scroll is posted so it runs after layout, when the scroll view knows
						// its content height; trackInfoScrollY restores the offset saved across
						// recreation.
						scroll.post(new Runnable() {
							@Override
							public final void run() {
								scroll.scrollTo(0, trackInfoScrollY);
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
				if (descriptionTextView != null) {
					descriptionTextView.setVisibility(View.GONE);
				}
			}
			break;
		case DIALOG_GETTING_TRACK_INFO:
			final AudioItem currentItem = pendingItem;
			if (currentItem != null) {
				// Live streams fetch stream metadata unless this URL failed before; a known-bad
				// URL shows the dialog at once with empty metadata.
				if (currentItem.type.isLiveStream()) {
					if (isNewHtml(currentItem.uri)) {
						pendingItem = currentItem;
						MetadataTask.LoadCallback callback = new MetadataTask.LoadCallback()
						{

							@Override
							public void onLoaded(ShoutcastInfo info) {
								showTrackInfo(currentItem, info);
							}

							@Override
							public void onError(String url, int code) {
								// Only codes -3 and -1 mark the URL as bad; other error codes
								// allow a later retry. No dialog is closed on error here.
								if (code == -3 || code == -1) {
									lastBadHtml = url;
								}
							}
						};
						MetadataTask task = new MetadataTask(callback);
						pendingTask = task;
						task.execute(currentItem.uri);
					} else {
						showTrackInfo(currentItem,
								ShoutcastInfo.empty());
					}
				} else {
					pendingItem = currentItem;
					// For files and assets the info dialog is shown only when the result has a
					// non-empty album; otherwise a "no info" toast appears.
					TrackInfoCallback callback = new TrackInfoCallback()
					{

						@Override
						public void onTrackInfo(final TrackInfo info) {
							pendingTask = null;
							pendingItem = null;
							if (mainHandler != null) {
								mainHandler.post(new Runnable() {
									@Override
									public final void run() {
										removeDialog(DIALOG_GETTING_TRACK_INFO);
										if (info != null
												&& info.album != null
												&& info.album.length() > 0) {
											trackInfoTitle = info.title;
											trackInfoArtist = info.artist;
											trackInfoAlbum = info.album;
											trackInfoYear = info.year;
											trackInfoShoutcast = "";
											trackInfoDescription = currentItem
													.description;
											trackInfoScrollY = 0;
											showingTrackInfo = true;
											showDialog(DIALOG_TRACK_INFO);
										} else {
											Toast.makeText(
													Audio554131.this,
													R.string.error_track_has_no_info, Toast.LENGTH_LONG)
													.show();
										}
									}
								});
							}
						}
					};
					if (currentItem.isAsset()) {
						AssetInfoTask task = new AssetInfoTask(
								callback);
						pendingTask = task;
						try {
							String assetName = currentItem.uri;
							// The asset path is the playlist's folder plus "/" plus the item URI,
							// for example "Audio554131/playlist_57/track.mp3" for a URI
							// "track.mp3". With no playlist the default folder is used, and with
							// an empty folder the URI is used alone.
							String folder = playlist != null ? playlist.folder : "Audio554131/playlist_57";
							if (folder != null && !"".equals(folder)) {
								assetName = folder + "/" + assetName;
							}
							AssetFileDescriptor afd = getAssets().openFd(
									assetName);
							task.execute(afd);
						} catch (IOException e) {
							// openFd failed, so the task is never executed; the pending state is
							// cleared and the progress dialog replaced with an error toast.
							e.printStackTrace();
							pendingTask = null;
							pendingItem = null;
							if (mainHandler != null) {
								mainHandler.post(new Runnable() {
									@Override
									public final void run() {
										removeDialog(DIALOG_GETTING_TRACK_INFO);
										Toast.makeText(Audio554131.this,
												R.string.error_unable_to_get_track_info,
												Toast.LENGTH_LONG).show();
									}
								});
							}
						}
					} else {
						// Items that are neither streams nor assets are read by URI.
						FileInfoTask task = new FileInfoTask(
								callback);
						pendingTask = task;
						task.execute(currentItem.uri);
					}
				}
			} else {
				if (mainHandler != null) {
					mainHandler.post(new Runnable() {
						@Override
						public final void run() {
							removeDialog(DIALOG_GETTING_TRACK_INFO);
							Toast.makeText(Audio554131.this,
									R.string.error_unable_to_get_track_info,
									Toast.LENGTH_LONG).show();
						}
					});
				}
			}
			break;
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// The result code is not checked; canWriteSettings is asked again instead. With the grant,
		// the stored request moves on to the storage-permission step.
		if (requestCode == REQUEST_ALARM_SETTINGS) {
			if (canWriteSettings()) {
				// If we have a pending type and track index, call the method
				// to request the permission based on the pending type.
				if (pendingType != -1 && pendingTrackIndex != -1) {
					requestRingtonePermission(pendingType, pendingTrackIndex);
				}
			} else {
				// Write operation will fail. Clear the pending type and track
				// index.
				pendingType = -1;
				pendingTrackIndex = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	private boolean isPhone() {
		TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		// A missing TelephonyManager counts as a phone, and only PHONE_TYPE_NONE counts as not a
		// phone.
		return (tm == null) || (tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
	}

	private void setAsRingtone(int trackIndex, int type) {
		// Make sure external storage is available.
		if (isExternalStorageMounted()) {
			if (playlist != null) {
				AudioItem audioItem = playlist.isValidIndex(trackIndex) ? playlist
						.getItem(trackIndex) : null;
				if (audioItem != null) {
					// Live streams cannot become a sound file, and a device without a phone radio
					// cannot take a ringtone; both cases show a toast and stop.
					if (audioItem.type.isLiveStream()) {
						Toast.makeText(
								this,
								getString(R.string.unable_to_set_live_stream,
										getRingtoneTypeName(type)),
								Toast.LENGTH_LONG).show();
					} else {
						if (!isPhone()
								&& type == RingtoneManager.TYPE_RINGTONE) {
							Toast.makeText(this,
									R.string.unable_to_set_ringtone_on_wifi,
									Toast.LENGTH_LONG).show();
						} else {
                            // SetRingtoneService receives the item, its asset folder and the
                            // RingtoneManager type; its result broadcasts arrive at
                            // SetRingtoneReceiver.
                            Intent setRingtoneIntent = new Intent(this, SetRingtoneService.class);
                            setRingtoneIntent.putExtra("com.mivorio.dev661033.app997082.SetRingtoneService.AUDIO_ITEM", audioItem);
                            setRingtoneIntent.putExtra("com.mivorio.dev661033.app997082.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            setRingtoneIntent.putExtra("com.mivorio.dev661033.app997082.SetRingtoneService.RINGTONE_TYPE", type);
                            startService(setRingtoneIntent);
						}
					}
				} else {
					Toast.makeText(
							this,
							R.string.error_could_not_get_selected_item,
							Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist,
						Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(
					this,
					getString(R.string.unable_to_set_no_external_storage,
							getRingtoneTypeName(type)),
					Toast.LENGTH_LONG).show();
		}
	}

	private String getRingtoneTypeName(int type) {
		String s;
		switch (type) {
		case RingtoneManager.TYPE_RINGTONE:
			s = getString(R.string.ringtone);
			break;
		case RingtoneManager.TYPE_NOTIFICATION:
			s = getString(R.string.notification_sound);
			break;
		case RingtoneManager.TYPE_ALARM:
			s = getString(R.string.alarm_sound);
			break;
		default:
			// Callers pass only the three RingtoneManager constants, so this throw is reached only
			// for any other value.
			throw new IllegalArgumentException("Invalid type: " + type);
		}
		return s;
	}

	private static boolean isExternalStorageMounted() {
		String state = Environment.getExternalStorageState();
		// Only the fully mounted state counts; read-only media is reported as not mounted.
		if (Environment.MEDIA_MOUNTED.equals(state)) {
			return true;
		}
		return false;
	}

	private String buildShareText(AudioItem audioItem) {
		// Builds the title with any non-empty album, artist and year in brackets. For example,
		// title "Song", artist "Band", year "1999" and no album give "Song (Band, 1999)". A remote
		// item appends " " plus its URI. With no title the bare URI is used, and the result is
		// wrapped in listening_to unless it is empty.
		String shareText = "";
		if (audioItem != null) {
			String title = audioItem.title;
			if (title != null && title.length() > 0) {
				String album = audioItem.album;
				String artist = audioItem.artist;
				String year = audioItem.year;
				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasYear = year != null && year.length() > 0;
				if (hasAlbum || hasArtist || hasYear) {
					// Build a string with the title and any non-empty fields.
					String detailedTitle = title + " (";
					if (hasAlbum) {
						detailedTitle += album;
						if (hasArtist) {
							detailedTitle += ", " + artist;
						}
						if (hasYear) {
							detailedTitle += ", " + year;
						}
					} else if (hasArtist) {
						detailedTitle += artist;
						if (hasYear) {
							detailedTitle += ", " + year;
						}
					} else if (hasYear) {
						detailedTitle += year;
					}
					detailedTitle += ")";
					title = detailedTitle;
				}
				shareText = title;
				if (audioItem.isRemote()) {
					if (shareText.length() > 0) {
						shareText += " ";
					}
					shareText += audioItem.uri;
				}
			} else if (audioItem.uri != null && audioItem.uri.length() > 0) {
				shareText = audioItem.uri;
			}
		}
		// The result is the listening_to format, or empty when both title and uri are empty.
		return shareText.length() > 0 ? getString(R.string.listening_to, shareText) : shareText;
	}

	@Override
	public void onClick(View view) {
		if (view != null) {
			int id = view.getId();
			// Play restarts from the playlist's current index (0 with no playlist) with resume
			// position 0.
			if (id == R.id.play) {
				if (audioService != null) {
					audioService.setPlaylist(playlist);
					audioService.resumePosition = 0;

					// Start the service and call the play() method when ready.
					Intent playIntent = new Intent(audioService.getPlayAction(),
							null, this, audioService.getClass());
					int startIndex = playlist != null ? playlist.getCurrentIndex() : 0;
					playIntent.putExtra("com.mivorio.dev661033.app997082.extra.TRACK_INDEX", startIndex);
					playIntent.putExtra("com.mivorio.dev661033.app997082.extra.PLAYER_TYPE",
							0);
					startService(playIntent);

					buildEventName();
					getString(R.string.Audio554131_activity_title);

				}
			} else if (id == R.id.pause) {
				if (audioService != null) {
					Intent pauseIntent = new Intent(audioService.getPauseAction(),
	                        null, this, audioService.getClass());
	                startService(pauseIntent);
	            }
			} else if (id == R.id.stop) {
				if (audioService != null) {
					Intent stopIntent = new Intent(audioService.getStopAction(),
	                        null, this, audioService.getClass());
	                startService(stopIntent);
	            }
			} else if (id == R.id.prev) {
				// When the service is playing this playlist it gets the prev or next action.
				// Otherwise only the activity's selection moves, and the rows are redrawn to show
				// it.
				if (isPlayingThisPlaylist()) {
					Intent prevIntent = new Intent(audioService.getPreviousAction(),
	                        null, this, audioService.getClass());
	                startService(prevIntent);
				} else {
					if (playlist != null) {
						playlist.previous();
						RecyclerView.Adapter adapter = recyclerView
								.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist,
								Toast.LENGTH_LONG).show();
					}
				}
			} else if (id == R.id.next) {
				if (isPlayingThisPlaylist()) {
					Intent nextIntent = new Intent(audioService.getNextAction(),
	                        null, this, audioService.getClass());
	                startService(nextIntent);
				} else {
					if (playlist != null) {
						playlist.next(Playlist.AdvanceReason.MANUAL);
						RecyclerView.Adapter adapter = recyclerView
								.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist,
								Toast.LENGTH_LONG).show();
					}
				}
			} else if (id == R.id.indicator_shuffle) {
				// Shuffle toggles between SEQUENTIAL and SHUFFLE with a toast naming the new
				// state.
				if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
					setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
							getString(R.string.audio_shuffle_is_on));
				} else {
					setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
							getString(R.string.audio_shuffle_is_off));
				}
			} else if (id == R.id.indicator_repeat) {
				Playlist.RepeatMode mode = getRepeatMode();
				// Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast for
				// each step.
				switch (mode) {
				case OFF:
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
							getString(R.string.repeating_current_song));
					break;
				case ONE_TRACK:
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
							getString(R.string.repeating_all_songs));
					break;
				case ALL_TRACKS:
					setRepeatMode(Playlist.RepeatMode.OFF,
							getString(R.string.repeat_is_off));
					break;
				default:
					break;
				}
			}
		}
	}

	private void showRefreshSpinner() {
		// Without a menu item yet, the request is only remembered; onCreateOptionsMenu calls this
		// again once refreshItem exists.
		if (refreshItem != null) {
			MenuItemCompat.expandActionView(refreshItem);
			startProgressWhenReady = false;
		} else {
			startProgressWhenReady = true;
		}
	}

	private void hideRefreshSpinner() {
		if (refreshItem != null) {
			MenuItemCompat.collapseActionView(refreshItem);
		}
		startProgressWhenReady = false;
	}

	private void updatePlayerUi() {
		// The seek bar is looked up again on every call because onStop nulls the field.
		seekBar = (SeekBar) this.findViewById(R.id.seekbar);
		if (seekBar != null) {
			if (audioService != null && isPlayingThisPlaylist()) {
				seekBar.setEnabled(true);
				if (audioService.hasCurrentTrack()) {
					seekBar.setMax(audioService.getDuration());
					// The title is replaced only when no title view is cached, no status exists,
					// or "no track" is showing, so other status text (such as an error) stays
					// visible.
					if (trackTitleView == null || statusText == null
							|| statusText.equals(getString(R.string.no_track))) {
						setTrackTitle(audioService.getNowPlayingText());
					}
					int position = audioService.getPosition();
					if (position != -1) {
						seekBar.setProgress(position);
						setCurrentTimeText(TimeFormatter.format(position));
					} else {
						seekBar.setProgress(0);
						setCurrentTimeText("0:00");
					}
					int duration = audioService.getDuration();
					if (duration != -1) {
						setTotalTimeText(TimeFormatter
								.format(duration));
					} else {
						setTotalTimeText("0:00");
					}
					// Starts the one-second progress loop only while playing; progressRunnable
					// then reschedules itself until playback stops.
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressRunnable, 1000);
					}
				} else {
					seekBar.setProgress(0);
				}
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					@Override
					public final void onProgressChanged(SeekBar bar, int progress,
							boolean fromuser) {
						// Only user drags seek, and only for this playlist's playback;
						// programmatic setProgress calls arrive with fromuser false and are
						// ignored.
						if (fromuser && audioService != null) {
                            if (isPlayingThisPlaylist()) {
                            	audioService.seekTo(progress);
                            }
							setCurrentTimeText(TimeFormatter
									.format(progress));
						}
					}

					@Override
					public final void onStartTrackingTouch(SeekBar bar) {
					}

					@Override
					public final void onStopTrackingTouch(SeekBar bar) {
					}
				});
				updatePlayButtons(audioService.isPlaying());
			} else {
				// The idle state: disabled seek bar, zeroed times, "no track" title, no blinking,
				// and redrawn rows.
				seekBar.setEnabled(false);
				seekBar.setProgress(0);
				updatePlayButtons(false);
				setCurrentTimeText("0:00");
				setTotalTimeText("0:00");
				setTrackTitle(getString(R.string.no_track));
				resetBlink();

				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

	/**
	 * Asks the manager to read the saved playlist file, accepting a copy no older than copyMaxAge
	 * milliseconds. The LOADED and NOT_LOADED broadcasts are handled by PlaylistManagerReceiver.
	 */
	private void loadPlaylist(long copyMaxAge) {
		Intent intent = new Intent(
				"com.mivorio.dev661033.app997082.Audio554131.PlaylistManager.action.LOAD", null, this,
				Audio554131_PlaylistManager.class);
		intent.putExtra(
				"com.mivorio.dev661033.app997082.PlaylistManager.extra.FILENAME",
				"Audio554131_playlist.json");
		intent.putExtra(
				"com.mivorio.dev661033.app997082.PlaylistManager.extra.MAX_AGE_MILLISECS",
				copyMaxAge);
		startService(intent);
	}

	private void savePlaylist() {
		Intent intent = new Intent("com.mivorio.dev661033.app997082.Audio554131.PlaylistManager.action.SAVE", null,
				this, Audio554131_PlaylistManager.class);
		intent.putExtra(
				"com.mivorio.dev661033.app997082.PlaylistManager.extra.FILENAME",
				"Audio554131_playlist.json");
		// The manager's static current playlist must be set before the service starts, because the
		// SAVE intent carries only the file name.
		Audio554131_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	private void updatePlayButtons(boolean isPlaying) {
		// Exactly one of play and pause is visible when both buttons exist; pause appears only
		// while this playlist is the one playing.
		boolean showPause = isPlaying && isPlayingThisPlaylist();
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

	private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
		ImageButton shuffleIndicator = (ImageButton) this
				.findViewById(R.id.indicator_shuffle);
		if (shuffleIndicator != null) {
			// SHUFFLE keeps the current icon and uses the tint; every other mode restores the
			// shuffle icon in the inactive colour.
			switch (mode) {
			case SEQUENTIAL:
				shuffleIndicator
						.setImageDrawable(getResources()
								.getDrawable(
										R.drawable.ic_shuffle_black_24dp));
				shuffleIndicator.setColorFilter(
						inactiveColor, PorterDuff.Mode.SRC_IN);
				break;
			case SHUFFLE:
				shuffleIndicator.setColorFilter(
						tintColor, PorterDuff.Mode.SRC_IN);
				break;
			default:
				shuffleIndicator
						.setImageDrawable(getResources()
								.getDrawable(
										R.drawable.ic_shuffle_black_24dp));
				shuffleIndicator.setColorFilter(
						inactiveColor, PorterDuff.Mode.SRC_IN);
				break;
			}
		}
	}

	private void updateRepeatIndicator(Playlist.RepeatMode mode) {
		ImageView repeatIndicator = (ImageView) this
				.findViewById(R.id.indicator_repeat);
		if (repeatIndicator != null) {
			// ALL_TRACKS and ONE_TRACK are tinted as active with their own icons; OFF and any
			// other value use the plain repeat icon in the inactive colour.
			switch (mode) {
			case ALL_TRACKS:
				repeatIndicator
						.setImageDrawable(getResources()
								.getDrawable(
										R.drawable.ic_repeat_black_24dp));
				repeatIndicator.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
				repeatIndicator.setColorFilter(
						tintColor, PorterDuff.Mode.SRC_IN);
				break;
			case ONE_TRACK:
				repeatIndicator
						.setImageDrawable(getResources()
								.getDrawable(
										R.drawable.ic_repeat_one_black_24dp));
				repeatIndicator.setColorFilter(
						tintColor, PorterDuff.Mode.SRC_IN);
				break;
			case OFF:
				repeatIndicator
						.setImageDrawable(getResources()
								.getDrawable(
										R.drawable.ic_repeat_black_24dp));
				repeatIndicator.setColorFilter(
						inactiveColor, PorterDuff.Mode.SRC_IN);
				break;
			default:
				repeatIndicator
						.setImageDrawable(getResources()
								.getDrawable(
										R.drawable.ic_repeat_black_24dp));
				repeatIndicator.setColorFilter(
						inactiveColor, PorterDuff.Mode.SRC_IN);
				break;
			}
		}
	}

	private void showToast(String message) {
		if (message != null && message.length() > 0) {
			// One Toast is reused, so quick repeated toggles replace its text instead of queueing
			// several toasts.
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null) {
				toast.setText(message);
				toast.show();
			}
		}
	}

	private void setTotalTimeText(String timeString) {
		if (totalTimeView == null) {
			totalTimeView = (TextView) findViewById(R.id.time_total);
		}
		if (totalTimeView != null) {
			totalTimeView.setText(timeString);
		}
	}

	private void setCurrentTimeText(String timeString) {
		if (currentTimeView == null) {
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(timeString);
		}
	}

	private void setTrackTitle(String trackTitle) {
		// statusText is recorded before the view lookup, so the text is saved even when the title
		// view is absent.
		statusText = trackTitle;
		if (trackTitleView == null) {
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(trackTitle);
		}
	}

	// Stops blinking and leaves the current time visible.
	private void resetBlink() {
		if (blinkHelper != null && currentTimeView != null) {
			blinkHelper.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	private boolean hasCacheFile(String fileName) {
		// True only when the cache service is bound, the name is non-empty, and a file exists at
		// the path the cache service gives for it.
		return audioCacheService != null && fileName != null && fileName.length() > 0
				&& new File(audioCacheService.getItemPath(fileName)).exists();
	}

	// Hands the given playlist to the audio service, keeping the service's
	// current track selected when it belongs to the same playlist.
	private void syncServicePlaylist(Playlist newPlaylist) {
		if (audioService != null && newPlaylist != null) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				// When the service already holds the activity's playlist, only the state is
				// copied. Otherwise a playlist with a different id is left alone, and for a
				// matching one the service's current track is found again in the new list, first
				// by item and then by URI.
				if (!servicePlaylist.isEqualTo(playlist)) {
					if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
						return;
					}
					// Example: the service is on the item at index 5, and the reloaded list holds
					// it at index 2; the lookup finds 2 and selects it. If the item is not found,
					// or there is no current item, the index is -1 and the selection is left
					// unchanged.
					int currentIndex = servicePlaylist.getCurrentIndex();
					if (currentIndex == -1 || !AudioItem.same(servicePlaylist.getItem(currentIndex),
							audioService.getCurrentItem())) {
						AudioItem currentItem = audioService.getCurrentItem();
						if (currentItem != null) {
							currentIndex = newPlaylist.indexOf(currentItem);
							if (currentIndex == -1) {
								currentIndex = newPlaylist.indexOf(currentItem.uri);
							}
						} else {
							currentIndex = -1;
						}
					}
					if (newPlaylist.isValidIndex(currentIndex)) {
						newPlaylist.setCurrentIndex(currentIndex);
					}
				}
				// The new playlist inherits the service's playback state before it replaces the
				// service's playlist.
				newPlaylist.playerState = audioService.getState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.resumePosition = 0;
		}
	}

	@Override
	protected void onUserLeaveHint() {
	}

	private ServiceConnection audioServiceConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName className, IBinder binder) {
			// The binder exposes the service through serviceReference. Marking the service bound
			// before updatePlayerUi lets playTrack skip re-binding afterwards.
			audioService = (AudioService) ((ServiceBinder) binder).serviceReference
					.get();

			serviceBound = true;
			updatePlayerUi();

			// If the service is paused, blink the current time.
			if (audioService != null && isPlayingThisPlaylist()
					&& audioService.getState() == AudioService.PlaybackState.Paused) {
				if (blinkHelper != null) {
					blinkHelper.start();
				}
			}

			// If the service holds a non-empty playlist with the same id, the activity adopts that
			// object, so both share one current index and order. If the service has no playlist or
			// an empty one, it is given the activity's.
			if (playlist != null && audioService != null) {
				Playlist servicePlaylist = audioService.getPlaylist();
				if (servicePlaylist != null && servicePlaylist.size() != 0) {
					if (playlist.isSamePlaylist(servicePlaylist)) {
						playlist = servicePlaylist;
						audioService.resumePosition = 0;
						audioService.setAutoResume(false);
						PlaylistAdapter adapter = (PlaylistAdapter) recyclerView
								.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(servicePlaylist);
						}
					}
				} else {
					audioService.setPlaylist(playlist);
					audioService.resumePosition = 0;
					audioService.setAutoResume(false);
				}
				// Auto-play requested before the service was connected runs here, and its flags
				// are cleared so refreshPlaylistView does not play it again.
				if (autoPlayIndex >= 0) {
					playTrack(autoPlayIndex);
					autoPlayIndex = -1;
					pendingAutoPlay = false;
				} else {
					if (pendingAutoPlay) {
						playTrack(0);
						pendingAutoPlay = false;
					}
				}
			}

			updateShuffleIndicator(getShuffleMode());
			updateRepeatIndicator(getRepeatMode());
		}

		@Override
		public final void onServiceDisconnected(ComponentName className) {
			// Only the flag is cleared; audioService keeps its reference until onDestroy.
			serviceBound = false;
		}

	};

	private ServiceConnection audioCacheServiceConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName className, IBinder binder) {
			audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference
					.get();
			audioCacheBound = true;
			// Selects the shared cache file, then merges this screen's own cache file into it.
			audioCacheService.setCurrentCache("audio_cache.dat");
			audioCacheService.mergeCache("Audio554131_cache.dat");
		}

		@Override
		public final void onServiceDisconnected(ComponentName className) {
			audioCacheBound = false;
			cacheMonitor = null;
		}
	};

	// Toggles the current time view to make it blink.
	private BlinkTimer blinkHelper = new BlinkTimer(new Runnable() {
		@Override
		public final void run() {
			// Each run flips the current-time view between visible and invisible; resetBlink stops
			// the runs and leaves the view visible.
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
	 * Reconciles cache entries for every playlist item with the files on disk and the service's
	 * playback state, checking isCancelled between items so onStop can stop it. The activity field
	 * must be set before execute, because doInBackground dereferences it first.
	 */
	final class CacheSyncTask extends AsyncTask {
		Audio554131 activity;

		@Override
		protected final Object doInBackground(Object[] params) {
			Playlist currentPlaylist = activity.playlist;
			boolean updated = false;
			if (currentPlaylist != null
					&& activity.audioCacheService != null) {
				// trimCache and downloadCache come from the global cache settings and decide
				// whether cached flags are kept and whether queued items are downloaded.
				boolean trimCache = CacheSettings.isCacheEnabled();
				boolean downloadCache = CacheSettings.isAutoDownloadEnabled();
				if (activity.audioService != null) {
					boolean serviceIsCurrent = activity.playlist
							.isSamePlaylist(activity.audioService.getPlaylist());
					AudioItem currentItem = serviceIsCurrent
							? activity.audioService.getCurrentItem()
							: AudioItem.empty();
					int itemCount = activity.playlist.size();
					updated = false;
					for (int i = 0; i < itemCount && !isCancelled(); i++) {
						AudioItem audioItem = activity.playlist.getItem(i);
						if (audioItem != null) {
							String uri = audioItem.uri;
							boolean isCurrent = audioItem.matches(currentItem);
							if (activity.audioCacheService.containsItem(uri)) {
								CacheItem cacheItem = activity.audioCacheService
										.getCacheItem(uri);
								// A cached flag is cleared unless trimming is on and its file
								// exists. A DOWNLOADED entry without the flag gets the flag when
								// its file exists under trimming; otherwise it is reset to NONE.
								if (cacheItem.cached) {
									if (!(trimCache && activity.hasCacheFile(cacheItem.fileName))) {
										activity.audioCacheService
												.setItemFlag(uri, false);
										updated = true;
									}
								} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									if (trimCache && activity.hasCacheFile(cacheItem.fileName)) {
										activity.audioCacheService
												.setItemFlag(uri, true);
									} else {
										activity.audioCacheService
												.setItemStatus(uri, CacheItem.CacheState.NONE);
									}
									updated = true;
								}
								CacheItem.CacheState state = cacheItem.state;
								// With auto-download on, queued remote non-stream items start
								// downloading. PLAYING or STREAMING entries that are no longer the
								// service's current item become STOPPED.
								if (downloadCache
										&& state == CacheItem.CacheState.QUEUED) {
									if (audioItem.isRemote()
											&& !audioItem.type.isLiveStream()) {
										activity.audioCacheService.download(audioItem.uri);
									}
								} else if (state == CacheItem.CacheState.PLAYING
										|| state == CacheItem.CacheState.STREAMING) {
									// The item is no longer the one being played.
									if (!serviceIsCurrent || !isCurrent) {
										activity.audioCacheService
												.setItemStatus(uri,
														CacheItem.CacheState.STOPPED);
										updated = true;
									}
								}
							}
							// The service's current item is marked STREAMING or PLAYING while it
							// plays, or PAUSED while paused, so its row shows live status.
							if (serviceIsCurrent && isCurrent) {
								if (activity.audioService.isPlaying()) {
									if (activity.audioService.isStreaming()) {
										activity.audioCacheService
												.setItemStatus(uri,
														CacheItem.CacheState.STREAMING);
									} else {
										activity.audioCacheService
												.setItemStatus(uri,
														CacheItem.CacheState.PLAYING);
									}
									updated = true;
								} else if (activity.audioService.isPaused()) {
									activity.audioCacheService
											.setItemStatus(uri, CacheItem.CacheState.PAUSED);
									updated = true;
								}
							}
						}
					}
				} else {
					// With no service there is no playback state to mirror, so only the
					// cached-flag rules are applied.
					int itemCount = activity.playlist.size();
					updated = false;
					for (int i = 0; i < itemCount && !isCancelled(); i++) {
						AudioItem audioItem = activity.playlist.getItem(i);
						if (audioItem != null) {
							String uri = audioItem.uri;
							if (activity.audioCacheService.containsItem(uri)) {
								CacheItem cacheItem = activity.audioCacheService
										.getCacheItem(uri);
								if (cacheItem.cached) {
									if (trimCache && activity.hasCacheFile(cacheItem.fileName)) {
										continue;
									}
									activity.audioCacheService
											.setItemFlag(uri, false);
								} else {
									if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
										continue;
									}
									if (trimCache && activity.hasCacheFile(cacheItem.fileName)) {
										activity.audioCacheService
												.setItemFlag(uri, true);
									} else {
										activity.audioCacheService
												.setItemStatus(uri, CacheItem.CacheState.NONE);
									}
								}
								updated = true;
							}
						}
					}
				}
			} else {
				if (activity.playlist != null) {
					AudioCacheService audioCacheService = activity.audioCacheService;
				}
			}
			return updated;
		}

		@Override
		protected final void onCancelled() {
		}

		@Override
		protected final void onPostExecute(Object result_obj) {
			Boolean updated = (Boolean) result_obj;
			// The rows are redrawn only when the loop changed an entry and the task was not
			// cancelled.
			if (!isCancelled() && updated.booleanValue()) {
				if (activity.recyclerView != null) {
					RecyclerView.Adapter adapter = activity.recyclerView
							.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
			}
		}
	}

	private Runnable progressRunnable = new Runnable() {
		@Override
		public final void run() {
			if (audioService != null) {
				if (seekBar != null) {
					// Polls the service position once a second and reschedules itself only while
					// playing, so pausing or stopping ends the loop.
					int position = audioService.getPosition();
					if (position != -1) {
						seekBar.setProgress(position);
						setCurrentTimeText(TimeFormatter.format(position));
					} else {
						seekBar.setProgress(position);
						setCurrentTimeText("0:00");
					}
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressRunnable, 1000);
					}
				}
			}
		}
	};

	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// Broadcasts about another playlist's playback are ignored, so this screen's controls
			// keep showing its own playlist.
			if (!isPlayingThisPlaylist()) {
				return;
			}
			if (AudioServiceReceiver.ACTION_STATE_CHANGED.equals(action)) {
				String stateName = intent.getStringExtra("com.mivorio.dev661033.app997082.extra.STATE");
				intent.getIntExtra("com.mivorio.dev661033.app997082.extra.PLAYER_TYPE", 0);
				// The STATE extra must name an AudioService.PlaybackState constant, since valueOf
				// throws for anything else. Every branch is followed by a row redraw.
				switch (AudioService.PlaybackState.valueOf(stateName)) {
				case Preparing:
					if (audioService != null) {
						setTrackTitle(audioService.getNowPlayingText());
					}
					updatePlayButtons(true);
					resetBlink();
					if (seekBar != null) {
						seekBar.setProgress(0);
					}
					setCurrentTimeText("0:00");
					break;
				case Stopped:
					// The seek bar is looked up again here because onStop may have nulled it. A
					// status other than "no track" is blanked when playback stops.
					if (seekBar == null) {
						seekBar = (SeekBar) findViewById(R.id.seekbar);
					}
					if (seekBar != null) {
						seekBar.setProgress(0);
					}
					setCurrentTimeText("0:00");
					updatePlayButtons(false);
					resetBlink();
					if (statusText != null
							&& !statusText.equals(getString(R.string.no_track))) {
						setTrackTitle("");
					}
					break;
				case Playing:
					// updatePlayerUi reloads duration, position and title and restarts the
					// progress loop, then the buttons and blinking are set for playback.
					updatePlayerUi();
					updatePlayButtons(true);
					resetBlink();
					break;
				case Paused:
					updatePlayButtons(false);
					if (blinkHelper != null) {
						blinkHelper.start();
					}
					break;
				default:
					break;
				}

				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else if (AudioServiceReceiver.ACTION_POSITION_CHANGED
					.equals(action)) {
				if (seekBar != null) {
					int position = intent.getIntExtra("com.mivorio.dev661033.app997082.extra.SEEK_POSITION", 0);
					seekBar.setProgress(position);
					setCurrentTimeText(TimeFormatter.format(position));
				}
			} else if (AudioServiceReceiver.ACTION_NOW_PLAYING_TEXT_CHANGED.equals(action)) {
                String message = intent.getStringExtra("com.mivorio.dev661033.app997082.extra.NOW_PLAYING_TEXT");
                // Ignore the message if the player is stopped and a status
                // text is already shown.
                if (message == null || message.length() == 0) {
                    // An empty now-playing text becomes "no track". Non-empty text is blanked
                    // while the service is stopped and a status other than "no track" is already
                    // shown.
                    message = getString(R.string.no_track);
                } else {
                    if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped) {
                        if (statusText != null
                                && !statusText.equals(getString(R.string.no_track))) {
                            message = "";
                        }
                    }
                }
                setTrackTitle(message);
			} else if (AudioServiceReceiver.ACTION_TRACK_CHANGED
					.equals(action)) {
			} else if (AudioServiceReceiver.ACTION_ERROR.equals(action)) {
				// An error message replaces the title; a null message leaves it unchanged.
				String message = intent.getStringExtra("com.mivorio.dev661033.app997082.extra.ERROR_MESSAGE");
				if (message != null) {
					setTrackTitle(message);
				}
			}
		}

		/**
		 * These action strings are the filter actions registered in onStart, so the service's
		 * broadcasts must use exactly these values.
		 */
		public static final String ACTION_STATE_CHANGED = "com.mivorio.dev661033.app997082.broadcast.STATE_CHANGED";
        public static final String ACTION_POSITION_CHANGED = "com.mivorio.dev661033.app997082.broadcast.POSITION_CHANGED";
        public static final String ACTION_NOW_PLAYING_TEXT_CHANGED = "com.mivorio.dev661033.app997082.broadcast.NOW_PLAYING_TEXT_CHANGED";
        public static final String ACTION_TRACK_CHANGED = "com.mivorio.dev661033.app997082.broadcast.TRACK_CHANGED";
		public static final String ACTION_ERROR = "com.mivorio.dev661033.app997082.broadcast.ERROR";

	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}

	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.mivorio.dev661033.app997082.Audio554131.PlaylistManager.broadcast.PLAYLIST_LOADED"
					.equals(action)) {
				// Only hand the loaded playlist to the service if it holds
				// no playlist or the same one.
				boolean isSame = audioService != null
						&& (audioService.getPlaylist() == null || audioService
								.getPlaylist().isSamePlaylist(playlist));
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				// isSame is computed before playlist is replaced, so it compares the service's
				// playlist with the previous activity playlist. The saved modes then override
				// whatever the loaded file held.
				Playlist cachedPlaylist = Audio554131_PlaylistManager.getCurrentPlaylist();
				if (cachedPlaylist != null) {
					playlist = cachedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);

					// Assign the new playlist to the adapter and update the
					// views.
					refreshPlaylistView();

					// Update the indicators.
					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());

					// The loaded playlist is written back at once, and handed to the service only
					// when the service held no playlist or the same one.
					savePlaylist();

					if (isSame) {
						audioService.setPlaylist(playlist);
						audioService.resumePosition = 0;
					}
					updatePlayerUi();
					// If the service is paused, blink the current time.
					if (audioService != null && isPlayingThisPlaylist()
							&& audioService.getState() == AudioService.PlaybackState.Paused) {
						if (blinkHelper != null) {
							blinkHelper.start();
						}
					}
				}
			} else if ("com.mivorio.dev661033.app997082.Audio554131.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
					.equals(action)) {
				// When the saved file could not be used, the playlist is rebuilt by expanding from
				// the resource arrays.
				expandPlaylist();
			} else if ("com.mivorio.dev661033.app997082.Audio554131.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
					.equals(action)) {
				// Same adoption as for a load, without a save here, because the expand request
				// already asked the manager to save. The spinner is hidden whether or not a
				// playlist arrived.
				boolean isSame = audioService != null
						&& (audioService.getPlaylist() == null || audioService
								.getPlaylist().isSamePlaylist(playlist));
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist cachedPlaylist = Audio554131_PlaylistManager.getCurrentPlaylist();
				if (cachedPlaylist != null) {
					playlist = cachedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);

					// Assign the new playlist to the adapter and update the
					// views.
					refreshPlaylistView();

					// Update the indicators.
					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());

					if (isSame) {
						audioService.setPlaylist(playlist);
						audioService.resumePosition = 0;
					}
				}
				hideRefreshSpinner();
			} else if ("com.mivorio.dev661033.app997082.Audio554131.PlaylistManager.broadcast.PLAYLIST_SAVED"
					.equals(action)) {
			} else if ("com.mivorio.dev661033.app997082.Audio554131.PlaylistManager.broadcast.ERROR"
					.equals(action)) {
				String statusName = intent
						.getStringExtra("com.mivorio.dev661033.app997082.PlaylistManager.extra.STATUS");
				// The STATUS extra must name a PlaylistStatus constant; only an expansion error
				// hides the spinner.
				if (statusName != null) {
					PlaylistStatus status = PlaylistStatus
							.valueOf(statusName);
					switch (status) {
					case ERROR_LOADING:
						break;
					case ERROR_SAVING:
						break;
					case ERROR_EXPANDING:
						hideRefreshSpinner();
						break;
					default:
						break;
					}
				}
			}
		}
	}

	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// Both ringtone-service results are received while started, but neither changes this
			// screen.
			if ("com.mivorio.dev661033.app997082.SetRingtoneService.RINGTONE_SET".equals(action)) {
			} else if ("com.mivorio.dev661033.app997082.SetRingtoneService.ERROR".equals(action)) {
			}
		}
	}

}
