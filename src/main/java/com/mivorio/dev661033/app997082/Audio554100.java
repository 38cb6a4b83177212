/*
 * Shows a fixed set of audio tracks as a list and controls their playback through a bound
 * AudioService, with AudioCacheService reached through a second connection for download and
 * progress state. A playlist that can be expanded is loaded, expanded and saved by
 * Audio554100_PlaylistManager through started-service intents; the results come back as local
 * broadcasts to PlaylistManagerReceiver, which replaces the playlist and hands it to the audio
 * service. A playlist that cannot be expanded is built directly in onCreate from parallel resource
 * arrays. onStart binds the audio service and registers three local receivers, and onStop unbinds
 * and unregisters them, so playback updates reach the screen both through direct queries in
 * updatePlaybackUi and through AudioServiceReceiver. Shuffle and repeat modes persist in
 * SharedPreferences, and context-menu actions drive the ringtone permission flow, downloads and a
 * two-step track-info dialog filled by background tasks.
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
 *
 *	This is the list activity for the Audio module.
 *
 *	List items are defined as resources in R.array. <br />
 *	The titles are in array R.array.Audio554100_track_titles <br />
 *	And the URI's are in array R.array.Audio554100_track_files
 */
public class Audio554100 extends MivorioActivity
							implements View.OnClickListener,
								PlaylistAdapter.ContextMenuListener,
								PlaylistAdapter.ItemClickListener {

	/**
	 * Background color taken from onToolbarColorsChanged and painted on the music_controls layout;
	 * it stays 0 until a background other than -1 arrives.
	 */
	private int toolbarColor;		// background color applied to the play music controls
	/**
	 * Starting value that applyToolbarColors replaces, except when it is called with -1 and the
	 * toolbar theme attribute resolves to 0, in which case this value is kept.
	 */
	private int activeColor = -536870913;		// active color applied to the playback button, shuffle / repeat indicators
	/**
	 * Recomputed on every applyToolbarColors call; it starts equal to activeColor and is replaced
	 * by a secondary color when the toolbar theme attribute resolves to a non-zero id.
	 */
	private int inactiveColor = -536870913;		// disabled color applied to the shuffle and repeat indicators

	/**
	 * Shared by every instance of this activity and read only by isAdEnabled.
	 */
	private static MivorioActivity.AdConfig helper = new MivorioActivity.AdConfig();
	private static boolean sFirstLaunch = true;

	private String statusText;

	/**
	 * -1 means the app name resource has not been looked up yet; onCreate resolves it once and the
	 * share paths use it for their fallback text.
	 */
	int appNameId = -1;

	/**
	 * Replaced in onStart with the player type from PodcastPreferences, so this initializer
	 * matters only before the first start.
	 */
	private PlayerType streamType = PlayerType.STREAM;

	private boolean cacheBound;									// Set true when service is bound, false when unbound
	private AudioCacheService audioCacheService;				// The AudioCacheService (if bound)
	/**
	 * On connect, the cache service instance is read back from the ServiceBinder reference, then
	 * the shared cache file is selected before the module's own cache file is merged in, so the
	 * merge happens after the selection.
	 */
	private ServiceConnection cacheServiceConnection = new ServiceConnection() {

		public void onServiceConnected(ComponentName className, IBinder rawBinder) {
			ServiceBinder binder = (ServiceBinder)rawBinder;
			audioCacheService = (AudioCacheService) binder.serviceReference.get();
			cacheBound = true;
			// This call and the merge below dereference audioCacheService directly, so they depend
			// on the binder reference still holding the service.
			audioCacheService.setCurrentCache("audio_cache.dat");
			audioCacheService.mergeCache("Audio554100_cache.dat");
		}
		public void onServiceDisconnected(ComponentName className) {
			cacheBound = false;
			// Losing the cache service also drops the playlist load task reference.
			playlistLoadTask = null;
		}

	};

	/**
	 * Set true in onServiceConnected and cleared in onServiceDisconnected or onStop.
	 */
	private boolean serviceBound = false;
	/**
	 * Set as soon as bindService is called, before any connection arrives; onStart checks it with
	 * serviceBound so a second bind is not issued while the first is pending, and onStop unbinds
	 * when either flag is set.
	 */
	private boolean bindRequested = false;
	private AudioService audioService;
	private AudioServiceReceiver audioServiceReceiver;
	/**
	 * Runs each time the audio service connects, including after the bind that playTrackAt issues
	 * when no connection exists yet.
	 */
	private ServiceConnection audioServiceConnection = new ServiceConnection() {
		public void onServiceConnected(ComponentName className,
				IBinder rawBinder) {
			ServiceBinder binder = (ServiceBinder)rawBinder;
			audioService = (AudioService) binder.serviceReference.get();
			serviceBound = true;
			// The playback UI is refreshed first, so the seek bar and labels reflect the service
			// before the playlists are reconciled below.
			updatePlaybackUi();

			// if the service is active and playing our tracks, we need to blink the display
			if (audioService != null
			&& isPlayingCurrentPlaylist()
			&& audioService.getState() == AudioService.PlaybackState.Paused) {
				if (blinker != null) {
					blinker.start();
				}
			}

			// Reconciles the two playlists: an empty service receives ours, while a service
			// holding the same playlist makes this activity adopt the service's instance so both
			// sides share one object and one current index. A service playing some other playlist
			// is left untouched.
			if (playlist != null && audioService != null) {
				Playlist servicePlaylist = audioService.getPlaylist();
				
				if (servicePlaylist == null || servicePlaylist.size() == 0) {
					audioService.setPlaylist(playlist);
					// Clearing the resume position and auto-resume means the service does not
					// carry a previous position into this playlist.
					audioService.resumePosition = 0;
					audioService.setAutoResume(false);
				} else if (playlist.isSamePlaylist(servicePlaylist)) {
					playlist = servicePlaylist;
					audioService.resumePosition = 0;
					audioService.setAutoResume(false);
					// The adapter must be pointed at the adopted instance, or rows would reflect
					// the replaced object.
					PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
					if (adapter != null) {
						adapter.setPlaylist(servicePlaylist);
					}
				}

				// autoPlayIndex comes from the launching intent's AutoPlayTrack extra. For
				// example, a value of 3 plays the fourth row when the service connects and is then
				// reset to -1, so a later reconnect does not replay it.
				if (autoPlayIndex >= 0) {
					playTrackAt(autoPlayIndex);
					autoPlayIndex = -1;
					autoPlayPending = false;
				} else if (autoPlayPending) {
					playTrackAt(0);
					autoPlayPending = false;
				}
			}

			// getPlaylistMode and getRepeatMode read the saved preferences first, so the
			// indicators match what the user chose last, not the service's own mode.
			updateShuffleIndicator(getPlaylistMode());
			updateRepeatIndicator(getRepeatMode());
		}
		public void onServiceDisconnected(ComponentName className) {
			serviceBound = false;
		}
	};

	/**
	 * Request codes for the ringtone, notification and alarm sound permissions
	 */
	private static final int REQUEST_CODE_PERMISSION_RINGTONE = 1;
	private static final int REQUEST_CODE_PERMISSION_NOTIFICATION = 2;
	private static final int REQUEST_CODE_PERMISSION_ALARM = 3;
	/**
	 * Request code for the system write-settings screen opened by setSettingsWithPermission;
	 * onActivityResult matches it and re-enters the ringtone flow.
	 */
	private static final int REQUEST_CODE_WRITE_SETTINGS = 50;

	/**
	 *	These members hold onto results of the request to change ringtone, notification or alarm sound.
	 */
	private int pendingRequestCode = -1;	// set to one of the REQUEST_CODE_PERMISSION values
	/**
	 * Both pending fields use -1 as the empty value; onActivityResult resumes the ringtone flow
	 * only when neither is -1, and every exit path of the flow resets both.
	 */
	private int pendingTrackIndex = -1;	// set to the index of the track to set when permissions are resolved

	private PlaylistLoadTask playlistLoadTask;

	/**
	 * Instance of the broadcast receiver for the SetRingtoneService
	 */
	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;

	private LocalBroadcastManager localBroadcastManager;

	/**
	 * Cancelled and cleared in onStop.
	 */
	private CacheSyncTask cacheSyncTask;		// task that syncs the cache with the state of the audio cache service

	/**
	 * Computed from the track type and file arrays; it decides whether onRestart and onStop talk
	 * to the playlist manager, and it survives recreation through the saved instance state.
	 */
	private boolean playlistExpandable;			// set true if the playlist can be expanded

	/**
	 * onCreate resets this to false, and refreshPlaylistView and the service connection callback
	 * clear it after use.
	 */
	private boolean autoPlayPending;			// when set, the first track is played once the playlist and
												// the audio service are both available

	private boolean retainingInstance;

	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;

	/**
	 * Null until onCreateOptionsMenu runs, and set to null when the refresh action is removed;
	 * startRefreshSpinner checks it before expanding the action view.
	 */
	private MenuItem refreshItem;
	/**
	 * Records a spinner request made before the menu exists; onCreateOptionsMenu starts the
	 * spinner when this is set, and it is kept in the saved instance state.
	 */
	private boolean startProgressWhenReady;			// true if we should start the progress when the action is ready
	private boolean needRefreshAction;				// false if the refresh action is removed from the menu

	/**
	 * These three keys live in the activity-scoped store from getPreferences, which is a different
	 * file from the named store PREFS_NAME selects.
	 */
	private static final String PREVIOUS_LIST_INDEX = "listIndex";
	private static final String PREVIOUS_PLAYER_STATE = "playerState";
	private static final String PREVIOUS_CURRENT_TRACK = "currentTrack";
	/**
	 * Named preferences file holding the persisted repeat and shuffle modes; getPrefs opens it.
	 */
	private static final String PREFS_NAME = "com.mivorio.dev661033.app997082.AudioActivity";
	private static final String REPEAT_MODE = "REPEAT_MODE";
	private static final String PLAYLIST_MODE = "PLAYLIST_MODE";
	private static final String LAST_BAD_7_HTML = "LastBad7Html";
	private static final String GETTING_TRACK_INFO = "GettingTrackInfo";
	private static final String SHOWING_TRACK_INFO = "ShowingTrackInfo";
	private static final String TRACK_INFO_TITLE = "TrackInfoTitle";
	private static final String TRACK_INFO_ALBUM = "TrackInfoAlbum";
	private static final String TRACK_INFO_ARTIST = "TrackInfoArtist";
	private static final String TRACK_INFO_YEAR = "TrackInfoYear";
	private static final String TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
	private static final String TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
	private static final String TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
	private static final String STATUS_TEXT = "StatusText";
	private static final String START_PROGRESS = "StartProgressWhenActionReady";
	private static final String NEED_REFRESH_ACTION = "NeedRefreshAction";
	private static final String PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";

	/**
	 * Submenu item ids that onPrepareOptionsMenu checks to mark the current shuffle and repeat
	 * modes.
	 */
	private static final int menu_shuffle_mode_on_id = R.id.shuffle_mode_on;
	private static final int menu_shuffle_mode_off_id = R.id.shuffle_mode_off;
	private static final int menu_repeat_mode_all_id = R.id.repeat_mode_all;
	private static final int menu_repeat_mode_single_id = R.id.repeat_mode_single;
	private static final int menu_repeat_mode_off_id = R.id.repeat_mode_off;

	/**
	 * Replaced in three places: built from resources in onCreate, taken from the playlist manager
	 * by PlaylistManagerReceiver, or swapped for the service's instance when the service already
	 * holds the same playlist.
	 */
	private Playlist playlist;

	/**
	 * Key under which the download-and-play intent carries a PendingIntent that reloads the saved
	 * playlist.
	 */
	private static final String LOAD_PLAYLIST_INTENT = "com.mivorio.dev661033.app997082.extra.PLAYLIST_LOAD_INTENT";
	private int displayRotation = -1;

	/**
	 * File name passed to the playlist manager for every load, save and expand request, so all
	 * three act on the same stored playlist.
	 */
	private static final String savedPlaylistFilename = "Audio554100_playlist.json";
	/**
	 * Track index to start once the playlist and the audio service are both available; -1 means
	 * none.
	 */
	private int autoPlayIndex = -1;

	/**
	 * Intent extras shared with the audio service
	 */
	private static final String EXTRA_TRACK_INDEX = "com.mivorio.dev661033.app997082.extra.TRACK_INDEX";
	/**
	 * Extra keys placed on, or read from, intents exchanged with the audio service and its
	 * broadcasts.
	 */
	private static final String EXTRA_PLAYER_TYPE = "com.mivorio.dev661033.app997082.extra.PLAYER_TYPE";
	private static final String EXTRA_TITLE = "com.mivorio.dev661033.app997082.extra.TITLE";
	private static final String EXTRA_PLAYLIST_MANAGER_PREFIX = "com.mivorio.dev661033.app997082.extra.PLAYLIST_MANAGER_PREFIX";
	private static final String EXTRA_STATE = "com.mivorio.dev661033.app997082.extra.STATE";
	private static final String EXTRA_SEEK_POSITION = "com.mivorio.dev661033.app997082.extra.SEEK_POSITION";
	private static final String EXTRA_NOW_PLAYING_TEXT = "com.mivorio.dev661033.app997082.extra.NOW_PLAYING_TEXT";
	private static final String EXTRA_ERROR_MESSAGE = "com.mivorio.dev661033.app997082.extra.ERROR_MESSAGE";

	/**
	 * For use with onContextMenuItemSelected
	 */
    private static final int MENU_RINGTONE = 1;
    /**
     * These values are used as context menu group ids, while the item id carries the row position,
     * so onContextItemSelected reads both back.
     */
    private static final int MENU_NOTIFICATION = 2;
    private static final int MENU_ALARM = 3;
    private static final int MENU_SHARE = 4;
    private static final int MENU_SHOW_TRACK_INFO = 6;
    private static final int MENU_DOWNLOAD_PLAY = 11;
    private static final int MENU_DOWNLOAD_ONLY = 12;
    private static final int MENU_CANCEL_DOWNLOAD = 13;
    private static final int MENU_PLAY_NOW = 14;
    private static final int MENU_PLAY_NEXT = 15;
    private static final int MENU_PAUSE = 16;
    private static final int MENU_STOP = 17;
    private static final int MENU_RESET_PROGRESS = 18;
    private static final int MENU_DELETE_DOWNLOAD = 19;

    /**
     * These flags gate both the context menu entries and their handlers; with these starting
     * values, only track info and share are offered.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    private boolean shareAllowed = true;
    private boolean shareMenuVisible = true;

	/**
	 * Static so CacheSyncTask can call it with an explicit activity. It returns false when the
	 * cache service is absent or the value is null or empty; otherwise it checks whether a file
	 * exists at the path the cache service maps the value to.
	 */
	private static boolean isCacheFileAvailable(Audio554100 activity, String itemUrl) {
		return activity.audioCacheService != null &&
				itemUrl != null
				&& itemUrl.length() > 0
				&& new File(activity.audioCacheService.getItemPath(itemUrl)).exists();
	}

	private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev661033.app997082.extra.PLAYLIST_ID";

	/**
	 * Read in onCreate only on a fresh launch, with -1 meaning no auto-play.
	 */
	private static final String EXTRA_AUTO_PLAY = "AutoPlayTrack";

	private static final String EXTRA_FROM_NOTIFICATION = "fromNotification";
	/**
	 * True while the track info dialog should be visible; the dialog's OK and cancel handlers
	 * clear it, and it is saved so a recreated activity knows the dialog was open.
	 */
	boolean showingTrackInfo;

	/**
	 * Hands a newly loaded playlist to the audio service while keeping the service's current track
	 * selected. The callers shown assign the loaded playlist to the activity first, so the
	 * equality test below compares the service's list with the loaded one. When the service has no
	 * playlist, the loaded one is applied as it stands.
	 */
	private static void applyPlaylistToService(Audio554100 activity, Playlist loadedPlaylist) {

		// Nothing is applied when the service is not connected or the load produced no playlist.
		if (activity.audioService == null) return;
		if (loadedPlaylist == null) return;

		Playlist serviceList = activity.audioService.getPlaylist();
		
		if (serviceList != null) {


			// Index remapping is needed only when the service's list differs from the loaded one;
			// an equal list already has the right current index.
			if (!serviceList.isEqualTo(activity.playlist)) {

				// only apply the loadedPlaylist to the service if the services playlist is playing our tracks
				if (!serviceList.isSamePlaylist(loadedPlaylist)) return;

				// The service's current index is trusted only if it still points at the item the
				// service is playing. For example, if index 4 holds a different item from the one
				// playing, the playing item is looked up in the loaded list, say at 2, and 2
				// becomes the loaded list's current index.
				int playingIndex = serviceList.getCurrentIndex();

				// if the service's selected item differs from its current item,
				// look the current item up in the loadedPlaylist
				if (playingIndex == -1 ||
					!AudioItem.same(serviceList.getItem(playingIndex), activity.audioService.getCurrentItem())) {
					AudioItem playingItem =
						activity.audioService.getCurrentItem();
					// Lookup falls back from item identity to URL; when both fail, or nothing is
					// playing, the index stays -1 and the loaded list keeps its own current index.
					if (playingItem != null) {
						playingIndex = loadedPlaylist.indexOf(playingItem);
						if (playingIndex == -1) {
							// still no track?  Look up by URL
							playingIndex = loadedPlaylist.indexOf(playingItem.uri);
						}
					} else {
						playingIndex = -1;
					}
				}

				// if the selected item is playable, use it, (note: be sure to use the loadedPlaylist)
				if (loadedPlaylist.isValidIndex(playingIndex)) {
					loadedPlaylist.setCurrentIndex(playingIndex);
				}
			}

			// Copying the service's state keeps the loaded list's player state consistent with
			// what the service is doing before the list replaces the service's own.
			loadedPlaylist.playerState = activity.audioService.getState();

		}

		// Resetting the resume position stops the service from resuming an offset that belonged to
		// its previous list.
		activity.audioService.setPlaylist(loadedPlaylist);		// apply the loaded loadedPlaylist to the service
		activity.audioService.resumePosition = 0;
	}

	/**
	 * Ad visibility comes from the shared AdConfig, checked with the key "none".
	 */
	@Override
	protected final boolean isAdEnabled() {
		return helper.isEnabled(this, "none");
	}

	@Override
	public final String[] getActivityClasses() {
		// Returns the class names listed in the activity_000_classes resource array.
		String[] activityClasses = getResources().getStringArray(R.array.activity_000_classes);
		return activityClasses;
	}

	/**
	 * 	Returns the string used for the MivorioActivity title
	 */
	@Override
	protected final String getActivityTitle() {
		return getString(R.string.Audio554100_activity_title);
	}

	/**
	 *	Returns the content view to apply to the MivorioActivity.
	 */
	@Override
	protected final void setContentLayout(){
		setContentView(R.layout.audio_main);
	}

	/**
	 * 	This method is called when the activity is created.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {

		// The superclass runs first; it is expected to call setContentLayout, since the
		// findViewById calls below need the audio_main layout in place.
		super.onCreate(savedInstanceState);

		// Every receiver and broadcast in this class goes through this local manager, so they stay
		// inside the app process.
		localBroadcastManager = LocalBroadcastManager.getInstance(this);

		setActivityTitle(R.string.Audio554100_activity_title);

		// The stub is inflated with the music_controls layout; an inflated id of NO_ID means the
		// inflated root keeps the id from its own layout. If inflation returns null, the stub is
		// hidden.
		ViewStub playbackStub = (ViewStub) findViewById(R.id.music_controls);

		if (playbackStub != null) {
			// inflate the layout for the stub, which will replace the stub, and findViewById will automatically
			// get the inflated layout
			playbackStub.setLayoutResource(R.layout.music_controls);
			playbackStub.setInflatedId(View.NO_ID);
			if (playbackStub.inflate() == null) {
				playbackStub.setVisibility(View.GONE);
			}
		}

		// The play and pause buttons are cached in fields because updatePlayPauseButtons toggles
		// them often; the other controls only need their click listener.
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

		// No null check: the layout must contain R.id.recycler, and later methods dereference
		// recyclerView directly.
		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		// The app name id is resolved once per instance and reused by the share fallbacks.
		if (appNameId == -1) {
			appNameId = AppInfo.getAppNameResId(this);
		}

		// Becomes true when a track-info fetch was running before recreation; this makes the
		// playlist load below request a max age of 0.
		boolean gettingTrackInfo = false;

		// Restores track-info dialog state and status text saved by onSaveInstanceState; the
		// restored status text is pushed into the title view at once.
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean(SHOWING_TRACK_INFO);
			lastBad7Html = savedInstanceState.getString(LAST_BAD_7_HTML);

			gettingTrackItem = (AudioItem) savedInstanceState.getParcelable(GETTING_TRACK_INFO);
			if (gettingTrackItem != null) gettingTrackInfo = true;
			trackInfoTitle = savedInstanceState.getString(TRACK_INFO_TITLE);
			trackInfoAlbum = savedInstanceState.getString(TRACK_INFO_ALBUM);
			trackInfoArtist = savedInstanceState.getString(TRACK_INFO_ARTIST);
			trackInfoYear = savedInstanceState.getString(TRACK_INFO_YEAR);
			trackInfoShoutcast = savedInstanceState.getString(TRACK_INFO_SHOUTCAST);
			trackInfoDescription = savedInstanceState.getString(TRACK_INFO_DESCRIPTION);
			trackInfoScrollY = savedInstanceState.getInt(TRACK_INFO_SCROLL_Y, 0);

			statusText = savedInstanceState.getString(STATUS_TEXT);
			if (statusText != null) {
				setTrackTitle(statusText);
			}
			startProgressWhenReady = savedInstanceState.getBoolean(START_PROGRESS);
			needRefreshAction = savedInstanceState.getBoolean(NEED_REFRESH_ACTION);
			playlistExpandable = savedInstanceState.getBoolean(PLAYLIST_IS_EXPANDABLE);
		}

		Intent statusIntent = getIntent();
		// The auto-play extra is read only on a fresh launch, so a rotation or other recreation
		// with the same intent does not start the track again.
		if (statusIntent != null && savedInstanceState == null) {
			autoPlayIndex = statusIntent.getIntExtra(EXTRA_AUTO_PLAY, -1);
			statusIntent.getBooleanExtra(EXTRA_FROM_NOTIFICATION, false);
		}

		// Pending auto-play is reset on every create.
		autoPlayPending = false;

		// When the manager is already loading or expanding, no new request is made; the running
		// operation's broadcast will deliver the playlist. Expandability is computed only on a
		// fresh start, because after recreation it was restored from the bundle.
		if (Audio554100_PlaylistManager.isLoadingOrExpanding(this)) {
			if (savedInstanceState == null) {
				playlistExpandable = needRefreshAction = Playlist.isExpandable(this,
						R.array.Audio554100_track_types,
						R.array.Audio554100_track_files);
			}

			// The spinner is started only for an expansion; a plain load runs without it.
			if (Audio554100_PlaylistManager.isExpanding(this)) {
				startRefreshSpinner();
			}
		} else {

			// automatically determine whether the list is expandable
			playlistExpandable = Playlist.isExpandable(this,
					R.array.Audio554100_track_types,
					R.array.Audio554100_track_files);

			// Expandable lists are requested from the manager instead of being built here;
			// needRefreshAction puts the refresh item in the options menu.
			if (playlistExpandable) {

				needRefreshAction = true;

				// The max age is 24 * 60 * 60 * 1000 = 86,400,000 ms, one day; while a track-info
				// dialog is shown or being fetched, 0 is passed instead.
				requestPlaylistLoad(
						showingTrackInfo || gettingTrackInfo ? 0 : 24L * 60L * 60L * 1000L);

			} else {

				// A non-expandable list is built from four parallel resource arrays under the
				// playlist_29 asset folder, with the saved shuffle and repeat modes already
				// applied.
				Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
				builder.folder = "Audio554100/playlist_29";
				builder = builder.addTracks(this,
								R.array.Audio554100_track_files,
								R.array.Audio554100_track_titles,
								R.array.Audio554100_track_descriptions,
								R.array.Audio554100_track_types);
				builder.source = Playlist.PlaylistSource.AUTOMATIC;
				builder.shuffleMode = getPlaylistMode();
				builder.repeatMode = getRepeatMode();
				// The id is the activity class name, the same id expandPlaylist puts on its
				// playlist.
				builder.id = this.getClass().getName();

				playlist = builder.build();

				refreshPlaylistView();
			}
		}

		// Set the type of media to be keyed by the hardware Volume controls
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdHelper.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

		// The display rotation is recorded once per create.
		Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			displayRotation = display.getRotation();
		}

		// -1 asks applyToolbarColors to derive the colors from the toolbar theme.
		applyToolbarColors(-1);

	}

	// the icons are changed with tint, so apply
	// the active color to the audio indicators.
	private void applyToolbarColors(int selectedColor) {

		/*
		 * Audio Theme Colors
		 */
		if (selectedColor == -1) {
			// active color is the base theme color
			int themeColorID = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
			// With -1, the active color is the control color derived from the toolbar theme's text
			// color; a theme id of 0 leaves activeColor as it was.
			if (themeColorID != 0) {
				activeColor = ThemeUtils.getControlColor(ThemeUtils.getTextColor(this, themeColorID));
			}
		} else {
			activeColor = selectedColor;
		}
		// Inactive starts equal to active, so without a theme both indicators are drawn in the
		// active color.
		inactiveColor = activeColor;

		// The theme id is looked up again because this step runs for both branches above,
		// including an explicit selectedColor.
		int themeColorID = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
		if (themeColorID != 0) {
			inactiveColor = ThemeUtils.getSecondaryColor(ThemeUtils.getTextColor(this, themeColorID), activeColor);
		}

		// SRC_IN tinting recolors the icon shapes, so one drawable serves any theme; transport
		// controls and time labels use the active color.
		ImageView playButton = (ImageView) findViewById(R.id.play);
		if (playButton != null) {
			playButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView pauseButton = (ImageView) findViewById(R.id.pause);
		if (pauseButton != null) {
			pauseButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}

		TextView trackTitle = (TextView) findViewById(R.id.track_title);
		if (trackTitle != null) {
			trackTitle.setTextColor(activeColor);
		}

		TextView timeCurrent = (TextView) findViewById(R.id.time_current);
		if (timeCurrent != null) {
			timeCurrent.setTextColor(activeColor);
		}

		ImageView prev = (ImageView) findViewById(R.id.prev);
		if (prev != null) {
			prev.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}

		ImageView next = (ImageView) findViewById(R.id.next);
		if (next != null) {
			next.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}

		// Shuffle and repeat start with the inactive tint; updateShuffleIndicator and
		// updateRepeatIndicator later set the tint for their current mode.
		ImageView indicatorShuffle = (ImageView) findViewById(R.id.indicator_shuffle);
		if (indicatorShuffle != null) {
			indicatorShuffle.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		}

		ImageView indicatorRepeat = (ImageView) findViewById(R.id.indicator_repeat);
		if (indicatorRepeat != null) {
			indicatorRepeat.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		}

		TextView timeTotal = (TextView) findViewById(R.id.time_total);
		if (timeTotal != null) {
			timeTotal.setTextColor(activeColor);
		}

	}

	@Override
	protected final void onToolbarColorsChanged(int backgroundColor, int textColor) {
		// A background color of -1 leaves the controls background unchanged, but the text color
		// is still applied.
		if (backgroundColor != -1) {
			// The color is stored before painting, so the field records the last non -1 background
			// even when the controls layout is missing.
			toolbarColor = backgroundColor;
			LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
			if (controls != null) {
				controls.setBackgroundColor(toolbarColor);
			}
		}
		applyToolbarColors(textColor);
	}

	/**
	 * Returns a name for the type of event in the implementation file.
	 * @return:	a string representing the event's name
	 */
	private static String getEventName() {
		// Lower-casing the literal gives "audio_event".
		return "Audio".toLowerCase() + "_event";
	}

	/**
	 * Track info task and associated values and state
	 */
	TrackInfoTask trackInfoTask;

	/**
	 * The item associated with the currently running trackInfoTask
	 */
	AudioItem gettingTrackItem;


	/**
	 *  Saved state part of track info dialog
	 */
	int trackInfoScrollY;		// For saving the scroll position of the track info dialog
	/**
	 * The dialog text fields are kept in the instance state so onPrepareDialog can fill the track
	 * info dialog again after recreation.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;

	/**
	 * Holds the URL of the last stream whose metadata fetch ended with error code -1 or -3; it is
	 * written from the MetadataTask callback and read on the UI thread, and a match makes later
	 * requests skip the fetch.
	 */
	volatile String lastBad7Html;

	/**
	 * Called by Android system when starting the activity.
	 */
	@Override
	public void onStart() {
		super.onStart();

		// The player type preference is read again on each start, so a change made elsewhere
		// applies when the user returns.
		streamType = PodcastPreferences.getPlayerType(this);

		// Binding is skipped while a bind is already connected or pending; onStop clears both
		// flags so the next start binds again.
		if (!serviceBound && !bindRequested) {
			bindRequested = true;
			Intent intent = new Intent("com.mivorio.dev661033.app997082.audio.action.START", null, this, AudioService.class);
			// The bind intent carries player type 0 together with the START action.
			intent.putExtra(EXTRA_PLAYER_TYPE, 0);
			bindService(intent, audioServiceConnection,
					Context.BIND_AUTO_CREATE);
		}

		// Each receiver is created and registered only when its field is null; onStop unregisters
		// and nulls all three, so every start registers fresh ones.
		if (audioServiceReceiver == null) {

			IntentFilter filter = new IntentFilter("com.mivorio.dev661033.app997082.broadcast.STATE_CHANGED");
			filter.addAction("com.mivorio.dev661033.app997082.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.mivorio.dev661033.app997082.broadcast.POSITION_CHANGED");
			filter.addAction("com.mivorio.dev661033.app997082.broadcast.TRACK_CHANGED");
			filter.addAction("com.mivorio.dev661033.app997082.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
			}

		}

		if (setRingtoneReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev661033.app997082.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.mivorio.dev661033.app997082.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null) {
				localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
			}
		}

		if (playlistManagerReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev661033.app997082.Audio554100.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.mivorio.dev661033.app997082.Audio554100.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.mivorio.dev661033.app997082.Audio554100.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.mivorio.dev661033.app997082.Audio554100.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.mivorio.dev661033.app997082.Audio554100.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null) {
				localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
			}
		}

		// If the service has not connected yet, this shows the idle state; onServiceConnected
		// refreshes again when the connection arrives.
		updatePlaybackUi();
	}

	@Override
	protected void onRestart() {
		super.onRestart();

		// On restart, an expandable list asks the manager again: an EXPANDED status triggers a new
		// expansion, and a SAVED status triggers a load with a one-day max age.
		if (playlistExpandable) {

			AdHelper.refresh();

			PlaylistStatus status = Audio554100_PlaylistManager.getStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (status == PlaylistStatus.SAVED) {
				requestPlaylistLoad(24L * 60L * 60L * 1000L);
			}
		}
	}

	/**
	 * Called by Android system when resuming the activity.
	 */
	@Override
	public void onResume() {
		super.onResume();			// Always call the superclass method first
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	public void onPause() {
		super.onPause();
		// The list position and the playlist's state are written on every pause, so
		// restoreListScroll can return to them later.
		saveListState();
		// Cleared here; onRetainCustomNonConfigurationInstance sets it again when a configuration
		// change retains the instance.
		retainingInstance = false;
	}

	@Override
	public final void reloadAds() {
	    super.reloadAds();
        AdHelper.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}

	@Override
	protected void onUserLeaveHint() {
	}

	/**
	 * Called by Android system when stopping the activity.
	 */
	@Override
	public void onStop() {
		super.onStop();

		// A save is skipped while the manager is already saving or expanding, so two writes to the
		// same file are not started at once.
		if (playlistExpandable) {
			// only save the playlist if the playlist manager is not already saving or expanding it
			if (!Audio554100_PlaylistManager.isSavingOrExpanding(this)) {
				savePlaylist();
			}
		}

		// The cache sync task is cancelled so it stops iterating once the activity is no longer
		// visible.
		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}


		// Unbinding also covers a bind that was requested but has not connected yet.
		if (serviceBound || bindRequested) {
			unbindService(audioServiceConnection);
			serviceBound = false;
			bindRequested = false;
		}

		// Blinking is stopped before the views are forgotten, so the current-time label is left
		// visible.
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

		// Forgetting these views makes setTrackTitle and updatePlaybackUi look them up again on
		// the next start; a null seekBar also ends the progressUpdater chain.
		trackTitleView = null;
		seekBar = null;

		stopRefreshSpinner();
	}

	/**
	 * Android system call this when destroying the activity.
	 */
	@Override
	public void onDestroy() {

		// Cancelling the task stops a pending track-info result from opening a dialog on a
		// destroyed activity.
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		gettingTrackItem = null;

		audioService = null;

		super.onDestroy();
	}

	/**
	 * Call back from Android, when requesting to retain instance.
	 */
	@Override
	public Object onRetainCustomNonConfigurationInstance() {

		// Marks that the instance is being retained across a configuration change; onPause clears
		// the flag.
		retainingInstance = true;

		return super.onRetainCustomNonConfigurationInstance();

	}

	/**
	 * Call back from Android, when saving instance state.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {

		super.onSaveInstanceState(outState);
		// The item of a running track-info fetch is saved so onCreate knows a fetch was underway
		// and requests the playlist with max age 0.
		if (gettingTrackItem != null) {
			outState.putParcelable(GETTING_TRACK_INFO, gettingTrackItem);
		}
		outState.putString(LAST_BAD_7_HTML, lastBad7Html);

		outState.putBoolean(SHOWING_TRACK_INFO, showingTrackInfo);

		// The scroll position is read from the live dialog view at save time, because
		// trackInfoScrollY is updated only here.
		if (showingTrackInfo && trackInfoView != null) {
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
				trackInfoScrollY = scrollView.getScrollY();
				outState.putInt(TRACK_INFO_SCROLL_Y, trackInfoScrollY);
			}
		}

		outState.putString(TRACK_INFO_TITLE, trackInfoTitle);
		outState.putString(TRACK_INFO_ALBUM, trackInfoAlbum);
		outState.putString(TRACK_INFO_ARTIST, trackInfoArtist);
		outState.putString(TRACK_INFO_YEAR, trackInfoYear);
		outState.putString(TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
		outState.putString(TRACK_INFO_DESCRIPTION, trackInfoDescription);

		outState.putBoolean(START_PROGRESS, startProgressWhenReady);
		outState.putBoolean(NEED_REFRESH_ACTION, needRefreshAction);
		outState.putBoolean(PLAYLIST_IS_EXPANDABLE, playlistExpandable);
		outState.putString(STATUS_TEXT, statusText);
	}

	/**
	 * Call back from Android, when restoring instance state.
	 */
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {

		super.onRestoreInstanceState(savedInstanceState);
	}


	private void expandPlaylist() {

		// Starts an asynchronous expansion: the manager receives a playlist with no tracks that
		// carries folder, modes and id, plus the resource ids of the track arrays. It saves the
		// result afterwards and broadcasts PLAYLIST_EXPANDED, or ERROR with ERROR_EXPANDING.
		Intent intent = new Intent("com.mivorio.dev661033.app997082.Audio554100.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio554100_PlaylistManager.class);
		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
		builder.folder = "Audio554100/playlist_29";
		builder.source = Playlist.PlaylistSource.AUTOMATIC;
		builder.shuffleMode = getPlaylistMode();
		builder.repeatMode = getRepeatMode();
		builder.id = this.getClass().getName();
		// The template playlist is handed over through a static setter before the service starts,
		// so it is in place when the manager handles the intent.
		Audio554100_PlaylistManager.setCurrentPlaylist(builder.build());

		// Resource array ids are passed instead of the arrays themselves; the manager reads the
		// arrays from resources.
		intent.putExtra("com.mivorio.dev661033.app997082.PlaylistManager.extra.FILES_RES_ID", R.array.Audio554100_track_files);
		intent.putExtra("com.mivorio.dev661033.app997082.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio554100_track_titles);
		intent.putExtra("com.mivorio.dev661033.app997082.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio554100_track_descriptions);
		intent.putExtra("com.mivorio.dev661033.app997082.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio554100_track_types);
		intent.putExtra("com.mivorio.dev661033.app997082.PlaylistManager.extra.FILENAME", savedPlaylistFilename);
		intent.putExtra("com.mivorio.dev661033.app997082.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);

		// The spinner is stopped by PlaylistManagerReceiver on PLAYLIST_EXPANDED or
		// ERROR_EXPANDING, and by onStop.
		startRefreshSpinner();

	}

	private void refreshPlaylistView() {

		// Pushes the current playlist into the list and performs any auto-play that was waiting
		// for the playlist.
		if (recyclerView == null) return;

		// The adapter is created once, with this activity as context, context-menu listener and
		// click listener; later calls only swap its playlist, so scroll state and view holders are
		// kept.
		if (recyclerView.getAdapter() == null) {

			PlaylistAdapter adapter = new PlaylistAdapter(this, this, this,
					playlist, R.layout.audio_list_row_audio554100);

			recyclerView.setAdapter(adapter);
		} else {
			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}

		restoreListScroll();

		// Auto-play needs both the playlist and the service; otherwise the request waits for
		// onServiceConnected.
		if (playlist != null && audioService != null) {
			if (autoPlayIndex >= 0) {
				boolean servicePlaylistIsCurrent = playlist.isSamePlaylist(audioService.getPlaylist());
				// && binds tighter than ||, so a track starts when the service is stopped, or
				// paused on a different playlist. A user who paused one of our own tracks keeps
				// that track.
				if (audioService.isStopped() || audioService.isPaused() && !servicePlaylistIsCurrent) {
					playTrackAt(autoPlayIndex);
				}

				// The index is consumed whether or not playback started, so a later refresh cannot
				// trigger it again.
				autoPlayIndex = -1;
			} else {
				if (!autoPlayPending) return;
				boolean servicePlaylistIsCurrent = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped() || audioService.isPaused() && !servicePlaylistIsCurrent) {
					playTrackAt(0);
				}
			}
			autoPlayPending = false;
		}
	}

	@Override
	public final void onItemClick(int position) {

		// Negative positions, such as a row with no adapter position, are ignored.
		if (position < 0) return;

		playTrackAt(position);

		getEventName();
		getString(R.string.Audio554100_activity_title);
	}


	private void playTrackAt(int position) {
		// The playlist's index is set before the playlist is handed to the service, so the service
		// receives the selection along with the list.
		if (playlist != null) {
			playlist.setCurrentIndex(position);		// set the playlist active index to the selected item
		}
		// Nothing is started when the adapter has no item at that position or the service is not
		// connected yet; in that case only the playlist index changes.
		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		AudioItem serverItem = adapter != null ? (AudioItem) adapter.getItem(position) : null;
		// The service gets our playlist, no resume offset, and auto-resume turned off, then a play
		// intent with the track index is sent through startService.
		if (serverItem != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.resumePosition = 0;
			audioService.setAutoResume(false);
			Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			playIntent.putExtra(EXTRA_TRACK_INDEX, position);
			startService(playIntent);

			// Clearing the cached title view makes setTrackTitle find it again.
			trackTitleView = null;		// force a re-read of the text view

			// If the connection has gone, the play intent is also used to bind, and
			// onServiceConnected refreshes the UI; otherwise the UI is refreshed now.
			if (!serviceBound) {
				bindRequested = true;
				bindService(playIntent, audioServiceConnection,
						Context.BIND_AUTO_CREATE);
			} else {
				updatePlaybackUi();
			}
		}
	}


	private SharedPreferences getPrefs() {
		// Opens the named store shared by the repeat and shuffle mode getters and setters.
		return getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
	}
	

	private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastText) {
		// The mode goes to the service, the playlist, the indicator and preferences, in that
		// order; commit writes synchronously, so the next getRepeatMode reads the new value.
		if (audioService != null) {
			audioService.setRepeatMode(repeatMode);
		}
		if (playlist != null) {
			playlist.repeatMode = repeatMode;
		}
		updateRepeatIndicator(repeatMode);

		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				// Stored by enum name; loadSavedRepeatMode parses it back with valueOf.
				editor.putString(REPEAT_MODE, repeatMode.name());
				editor.commit();
			}
		}

		if (toastText != null && toastText.length() > 0) {
			showToast(toastText);
		}
	}

	private void setPlaylistMode(Playlist.ShuffleMode shuffleMode, String toastText) {
		// Turning shuffle on reshuffles our playlist each time; turning it off only changes the
		// mode field.
		if (playlist != null) {
			playlist.shuffleMode = shuffleMode;
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) playlist.shuffle();
		}
		// The service's list may be a different object from ours, so its mode is set separately.
		Playlist servicePlaylist =
				audioService != null ? audioService.getPlaylist() : null;
		if (servicePlaylist != null) {
			servicePlaylist.shuffleMode = shuffleMode;
			// The service's list is reshuffled only when playlist is null or its order differs
			// from ours, so two lists that already match keep the same order.
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE
					&& (playlist == null || !servicePlaylist.hasSameOrder(playlist))) {
				servicePlaylist.shuffle();
			}
		}

		updateShuffleIndicator(shuffleMode);

		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(PLAYLIST_MODE, shuffleMode.name());
				editor.commit();
			}
		}

		if (toastText != null && toastText.length() > 0) {
			showToast(toastText);
		}
	}

	private Playlist.RepeatMode getRepeatMode() {
		// Saved preferences take priority. loadSavedRepeatMode returns OFF when nothing is stored,
		// so the fallbacks below run only when getPrefs returns null.
		Playlist.RepeatMode repeatMode = loadSavedRepeatMode();
		// Fallback order is the playlist's mode, then the service's mode, then OFF.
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

	private Playlist.ShuffleMode getPlaylistMode() {
		// As in getRepeatMode, a missing preference yields SEQUENTIAL, so the fallbacks run only
		// when no preferences object is available.
		Playlist.ShuffleMode shuffleMode = loadSavedPlaylistMode();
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

	private Playlist.RepeatMode loadSavedRepeatMode() {
		// Returns null only when getPrefs returns null; valueOf throws IllegalArgumentException if
		// the stored text is not a RepeatMode name.
		Playlist.RepeatMode repeatMode =null;
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			String repeatModeText = prefs.getString(REPEAT_MODE, Playlist.RepeatMode.OFF.name());
			// The default is OFF's own name, so a fresh install parses to OFF.
			repeatMode = Playlist.RepeatMode.valueOf(repeatModeText);
		}
		return repeatMode;
	}

	private Playlist.ShuffleMode loadSavedPlaylistMode() {
		Playlist.ShuffleMode shuffleMode =null;
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			String shuffleModeText = prefs.getString(PLAYLIST_MODE, Playlist.ShuffleMode.SEQUENTIAL.name());
			shuffleMode = Playlist.ShuffleMode.valueOf(shuffleModeText);
		}
		return shuffleMode;
	}

	private void restoreListScroll() {
		// Reads from the activity-scoped store that saveListState writes; position 0 is used when
		// nothing was saved.
		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		if (prefs != null) {
			int savedListIndex = prefs.getInt(PREVIOUS_LIST_INDEX, 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(savedListIndex);
			}
		}
	}

	private void saveListState() {
		// Stores the first fully visible row so restoreListScroll can return there, along with the
		// playlist's player state and current index.
		if (layoutManager != null) {
			int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
			// findFirstCompletelyVisibleItemPosition returns -1 when no row is fully visible, for
			// example in an empty list; 0 is stored instead.
			if (listIndex == -1) {
				listIndex = 0;
			}
			SharedPreferences pref = getPreferences(MODE_PRIVATE);
			if (pref != null) {
				SharedPreferences.Editor editor = pref.edit();
				if (editor != null) {
					editor.putInt(PREVIOUS_LIST_INDEX, listIndex);
					if (playlist != null) {
						editor.putString(PREVIOUS_PLAYER_STATE, playlist.playerState.name());
						editor.putInt(PREVIOUS_CURRENT_TRACK, playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}
	
	/**
	 * Called by Android system when creating the option menu.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {

		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);

		// When shown, the share item is pinned to the action bar with its icon; otherwise it is
		// removed from the inflated menu.
		if (shareMenuVisible) {

			MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null) {
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
			}

			if (shareItem != null) {
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				shareItem.setIcon(R.drawable.ic_share_black_24dp);
			}

		} else {
            menu.removeItem(R.id.share);
        }

		// The refresh item exists only for expandable playlists; keeping it in refreshItem lets
		// startRefreshSpinner use it, and a spinner requested before the menu existed starts here.
		if (needRefreshAction) {
            refreshItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                startRefreshSpinner();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

		// The inflated menu and its inflater are passed to the superclass's createOptionsMenu,
		// whose result is returned.
		return super.createOptionsMenu(inflater, menu);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {

		MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
		if (shuffleItem != null) {
			SubMenu shuffleSubMenu = shuffleItem.getSubMenu();
			if (shuffleSubMenu != null) {
				// Runs before each menu display, so the checked items follow the saved modes even
				// after they were changed through the indicator buttons.
				int menuId = getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL
						? menu_shuffle_mode_off_id
						: menu_shuffle_mode_on_id;
				MenuItem modeItem = shuffleSubMenu.findItem(menuId);
				if (modeItem != null) {
					modeItem.setChecked(true);
				}
			}
		}

		MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
		if (repeatItem != null) {
			SubMenu repeatSubMenu = repeatItem.getSubMenu();
			if (repeatSubMenu != null) {
				int menuId = menu_repeat_mode_off_id;
				Playlist.RepeatMode repeatMode = getRepeatMode();
				// ONE_TRACK and ALL_TRACKS map to their own items; OFF and any other value check
				// the off item.
				switch (repeatMode) {
					case ONE_TRACK:
						menuId = menu_repeat_mode_single_id;
						break;
					case ALL_TRACKS:
						menuId = menu_repeat_mode_all_id;
						break;
					default:
						break;
				}
				MenuItem modeItem = repeatSubMenu.findItem(menuId);
				if (modeItem != null) {
					modeItem.setChecked(true);
				}
			}
		}
		
		return super.onPrepareOptionsMenu(menu);
		
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean action = false;

		switch (item.getItemId()) {
		// Jumps to the playing row, or shows a toast when there is no playlist or no current
		// track.
		case R.id.goto_current_track:
			if (playlist != null && playlist.getCurrentIndex() != -1) {
				layoutManager.scrollToPosition(playlist.getCurrentIndex());
			} else {
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
			}
			action = true;
			break;
		// The list position is saved before expanding, so restoreListScroll returns to it when the
		// expanded playlist arrives.
		case R.id.refresh:
			saveListState();
			expandPlaylist();
			getEventName();
			getString(R.string.Audio554100_activity_title);
			action = true;
			break;
		// The shuffle cases leave action false, so after changing the mode the item is also passed
		// to the superclass.
		case R.id.shuffle_mode_off:
			setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
			break;
		case R.id.shuffle_mode_on:
			setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
			break;
		case R.id.repeat_mode_all:
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
				action = true;
			}
			break;
		case R.id.repeat_mode_single:
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
				action = true;
			}
			break;
		case R.id.repeat_mode_off:
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.OFF, null);
				action = true;
			}
			break;
		case R.id.stop:
			if (audioService != null) {
				startService( new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
			}
			action = true;
			break;
		// Builds share text from the service's now-playing text plus the URI of a remote current
		// item, for example "Song A" followed by its stream URL, wrapped in listening_to. Without
		// a service track, the playlist's current item is used; with neither, the app name fills
		// the message.
		case R.id.share:
			{
			String message = "";

			// The now-playing text is skipped when it is empty or equals the no_track placeholder.
			if (audioService != null && audioService.hasCurrentTrack()) {
				String trackTitle = audioService.getNowPlayingText();
				if (trackTitle != null && trackTitle.length() > 0
						&& !trackTitle.equals(getString(R.string.no_track))) {
					message = getString(R.string.listening_to, trackTitle);
				}
				AudioItem currentItem = audioService.getCurrentItem();
				if (currentItem != null && currentItem.isRemote()) {
					if (message.length() > 0) {
						message += " ";
					}
					message += currentItem.uri;
				}
			} else if (playlist != null && playlist.getCurrentIndex() != -1) {
				// buildShareText already wraps its result in listening_to, and returns an empty
				// string when the item has neither a title nor a URL.
				message = buildShareText(playlist.getCurrentItem());
			}

			// An empty message falls back to a listening_to line with the app name.
			if (message.length() == 0) {
				message = getString(
							R.string.listening_to, AppInfo.getAppName(this, appNameId)
						);
			}

			Intent intent = new Intent(Intent.ACTION_SEND);
			intent.setType("text/plain");
			intent.putExtra(Intent.EXTRA_TEXT, message);

			startActivity(intent);
			action = true;

			break;
			}
		default:
			break;
		}

		if (action) {
			return true;
		}

		return super.onOptionsItemSelected(item);
		
	}


	private boolean isPlayingCurrentPlaylist() {
		// True when the service is connected, we have a playlist, and the service's playlist
		// counts as the same playlist by isSamePlaylist.
		return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
	}

	/**
	 * Called when creating the context menu for a playlist item
	 */
	@Override
	public final void onCreateItemContextMenu(ContextMenu menu, int position) {

		// Invalid positions produce no menu at all.
		if (playlist == null || !playlist.isValidIndex(position)) return;

		AudioItem item = playlist.getItem(position);
		if (item != null) {
			// The track info entry is added when the item exists; otherwise only a generic header
			// title is set.
			menu.setHeaderTitle(item.title);
			menu.add(MENU_SHOW_TRACK_INFO, position, 0,
					R.string.audio_context_menu_track_info);
		} else {
			menu.setHeaderTitle(R.string.audio_context_menu_title);
		}
		// The ringtone entry also requires telephony, as decided by isPhoneCapable.
		if (ringtoneAllowed && isPhoneCapable()) {
			menu.add(MENU_RINGTONE, position, 0,
					R.string.audio_context_menu_ringtone);
		}
		if (notificationAllowed) {
			menu.add(MENU_NOTIFICATION, position, 0,
					R.string.audio_context_menu_notification_sound);
		}
		if (alarmAllowed) {
			menu.add(MENU_ALARM, position, 0,
					R.string.audio_context_menu_alarm_sound);
		}
		if (shareAllowed) {
			menu.add(MENU_SHARE, position, 0,
					R.string.audio_context_menu_share);
		}
	}


	/**
	 * Called by Android when an item in the context menu is selected.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {

        // The item id carries the row position and the group id carries the action.
        int position = item.getItemId();
        if (position != -1) {
            // Any unknown group falls through to the superclass; every handled group returns true.
            switch (item.getGroupId()) {
                case MENU_RINGTONE:
                    if (ringtoneAllowed) {
                        // Devices that need the write-settings grant go through the settings
                        // screen first; onActivityResult then re-enters setRingtoneWithPermission.
                        if (canWriteSettings()) {
                            setRingtoneWithPermission(REQUEST_CODE_PERMISSION_RINGTONE, position);
                        } else {
                            setSettingsWithPermission(REQUEST_CODE_PERMISSION_RINGTONE, position);
                        }
                    }
                    break;
                case MENU_NOTIFICATION:
                    if (notificationAllowed) {
                        if (canWriteSettings()) {
                            setRingtoneWithPermission(REQUEST_CODE_PERMISSION_NOTIFICATION, position);
                        } else {
                            setSettingsWithPermission(REQUEST_CODE_PERMISSION_NOTIFICATION, position);
                        }
                    }
                    break;
                case MENU_ALARM:
                    if (alarmAllowed) {
                        if (canWriteSettings()) {
                            setRingtoneWithPermission(REQUEST_CODE_PERMISSION_ALARM, position);
                        } else {
                            setSettingsWithPermission(REQUEST_CODE_PERMISSION_ALARM, position);
                        }
                    }
                    break;
                case MENU_SHARE:
                    if (shareAllowed) {
                        // Missing playlists or items show an error toast instead of opening the
                        // share sheet.
                        Intent intent = null;
                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(position);
                            if (audioItem != null) {

                                String shareText = buildShareText(audioItem);
                                if (shareText.length() == 0) {
                                    shareText = getString(R.string.listening_to, AppInfo.getAppName(Audio554100.this, appNameId));
                                }

                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, shareText);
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
                case MENU_SHOW_TRACK_INFO:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            // The item is stored before showDialog, because onPrepareDialog for
                            // the progress dialog reads gettingTrackItem to start the fetch.
                            gettingTrackItem = audioItem;
                            showDialog(GETTING_TRACK_INFO_DIALOG);
                        }
                    }
                    break;
                case MENU_PLAY_NOW:
                    playTrackAt(position);
                    getEventName();
                    getString(R.string.Audio554100_activity_title);
                    break;
                case MENU_PLAY_NEXT:
                    playTrackAt(position);
                    getEventName();
                    getString(R.string.Audio554100_activity_title);
                    break;
                case MENU_PAUSE:
                    if (audioService != null && playlist != null) {
                        // Pause and stop act only when the service is playing this playlist and
                        // the chosen row is its current track.
                        if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                            audioService.resumePosition = 0;
                            audioService.setAutoResume(false);
                            Intent playMediaIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                            startService(playMediaIntent);
                        }
                    }
                    break;
                case MENU_STOP:
                    if (audioService != null && playlist != null) {
                        if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                            audioService.resumePosition = 0;
                            audioService.setAutoResume(false);
                            Intent playMediaIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                            startService(playMediaIntent);
                        }
                    }
                    break;
                case MENU_RESET_PROGRESS:
                    if (audioService != null && playlist != null) {
                        boolean changed = false;
                        // For the current track, the service seeks to 0 and the stored progress is
                        // cleared; for any other row only the stored progress is cleared, which
                        // needs the cache service.
                        if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                            audioService.resumePosition = 0;
                            audioService.setAutoResume(false);
                            audioService.seekTo(0);
                            if (audioCacheService != null) {
                                audioCacheService.setItemProgress(playlist.getUri(position), 0);
                            }
                            changed = true;
                        } else if (audioCacheService != null) {
                            audioCacheService.setItemProgress(playlist.getUri(position), 0);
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

                case MENU_DOWNLOAD_PLAY:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        // Download-and-play applies only to remote items that are not live
                        // streams.
                        if (audioItem != null && audioItem.isRemote() && !audioItem.type.isLiveStream()) {
                            // Each PendingIntent gets a fresh request code from IdGenerator;
                            // PendingIntents that differ only in extras would otherwise be treated
                            // as the same one and reused.
                            int requestCode = IdGenerator.next();
                            PendingIntent lastPendingIntent;
                            Playlist thisPlaylist = playlist;
                            String title = audioItem.title;
                            Intent playMediaIntent = new Intent("com.mivorio.dev661033.app997082.audio.action.PLAY", null, this, AudioService.class);
                            playMediaIntent.putExtra(EXTRA_TRACK_INDEX, position);
                            playMediaIntent.putExtra(EXTRA_PLAYER_TYPE, 0);
                            if (thisPlaylist != null) {
                                playMediaIntent.putExtra(EXTRA_PLAYLIST_ID, thisPlaylist.id);
                            }
                            playMediaIntent.putExtra(EXTRA_PLAYLIST_MANAGER_PREFIX, Audio554100_PlaylistManager.getActionPrefix());
                            if (title != null && !title.isEmpty()) {
                                playMediaIntent.putExtra(EXTRA_TITLE, title);
                            }

                            // The play intent carries a second PendingIntent that loads the saved
                            // playlist file.
                            Intent loadIntent =
                                    Audio554100_PlaylistManager.createLoadIntent(this, savedPlaylistFilename);
                            playMediaIntent.putExtra(LOAD_PLAYLIST_INTENT,
                                    PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));

                            // The cache service fires this PendingIntent once the download
                            // completes, so playback starts from the downloaded file.
                            lastPendingIntent = PendingIntent.getService(this, requestCode, playMediaIntent, 0);

                            if (lastPendingIntent != null) {
                                // A connected cache service is called directly; otherwise it is
                                // started with a DOWNLOAD intent carrying the same URI, the
                                // autoplay flag and the PendingIntent.
                                if (audioCacheService != null) {
                                    audioCacheService.startDownload(audioItem.uri, false, true, lastPendingIntent);
                                } else {
                                    Intent startCacheIntent = new Intent("com.mivorio.dev661033.app997082.AudioCache.action.DOWNLOAD", null,
                                            getApplicationContext(), AudioCacheService.class);
                                    startCacheIntent.putExtra("com.mivorio.dev661033.app997082.extra.FROM_URI", audioItem.uri);
                                    startCacheIntent.putExtra("com.mivorio.dev661033.app997082.extra.AUTOPLAY", true);
                                    startCacheIntent.putExtra("com.mivorio.dev661033.app997082.extra.AUTOPLAY_INTENT", lastPendingIntent);
                                    startService(startCacheIntent);
                                }

                                getEventName();
                                getString(R.string.Audio554100_activity_title);
                            } else {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                    break;

                case MENU_DOWNLOAD_ONLY:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        // Download-only follows the same remote, not-live-stream rule, but
                        // attaches no play intent and sets autoplay to false.
                        if (audioItem != null && audioItem.isRemote() && !audioItem.type.isLiveStream()) {
                            if (audioCacheService != null) {
                                audioCacheService.download(audioItem.uri);
                            } else {
                                Intent startCacheIntent = new Intent("com.mivorio.dev661033.app997082.AudioCache.action.DOWNLOAD", null,
                                        getApplicationContext(), AudioCacheService.class);
                                startCacheIntent.putExtra("com.mivorio.dev661033.app997082.extra.FROM_URI", audioItem.uri);
                                startCacheIntent.putExtra("com.mivorio.dev661033.app997082.extra.AUTOPLAY", false);
                                startService(startCacheIntent);
                            }
                        }
                    }
                    break;
                case MENU_DELETE_DOWNLOAD:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            // A delete goes through the connected cache service when there is one,
                            // or through a started DELETE intent otherwise.
                            if (audioCacheService != null) {
                                audioCacheService.deleteCacheFile(audioItem.uri);
                            } else {
                                Intent startCacheIntent = new Intent("com.mivorio.dev661033.app997082.AudioCache.action.DELETE", null,
                                        getApplicationContext(), AudioCacheService.class);
                                startCacheIntent.putExtra("com.mivorio.dev661033.app997082.extra.FROM_URI", audioItem.uri);
                                startService(startCacheIntent);
                            }
                        }
                    }
                    break;

                case MENU_CANCEL_DOWNLOAD:
                    // Cancelling needs a connected cache service; there is no started-service path
                    // here.
                    if (playlist != null && audioCacheService != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            audioCacheService.cancelDownload(audioItem.uri);
                        }
                    }
                    break;
                default:
                    return super.onContextItemSelected(item);
            }
            return true;
        }
		return super.onContextItemSelected(item);
	}


	/**
	 * Set the ringtone for the track, optionally requesting permissions,
	 * then resolving the request and setting the ringtone if permissions are okay.
	 * @param requestCode   one of the values REQUEST_CODE_PERMISSION_...
	 * @param position		index of the track in the item list.
	 */
	private void setRingtoneWithPermission(int requestCode, int position) {
		// The pending fields record the request so that the permission result, or the settings
		// screen's return, can finish the job later.
		pendingRequestCode = requestCode;
		pendingTrackIndex = position;

		// Writing the sound needs external storage permission; when it is missing, the system
		// permission request resolves in onRequestPermissionsResult, where the pending index is
		// used.
		if (android.support.v4.content.ContextCompat.checkSelfPermission(this,
				Manifest.permission.WRITE_EXTERNAL_STORAGE)
				!= PackageManager.PERMISSION_GRANTED) {

			// should we show an explanation?
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
					Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

				// When Android says a rationale should be shown, the request is made only after
				// the user accepts the explanation dialog.
				showRationaleDialog(getString(R.string.file_save_permission_request),
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								switch (which) {
									case Dialog.BUTTON_POSITIVE:

										// pendingRequestCode is used as the request code, so
										// onRequestPermissionsResult can map it back to the sound
										// type.
										ActivityCompat.requestPermissions(Audio554100.this,
												new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
												pendingRequestCode);

										// pendingTrackIndex will get reset after the permission is resolved

										break;
									case Dialog.BUTTON_NEGATIVE:
									default:
										// Declining or dismissing the dialog clears both pending
										// fields, so a later result cannot act on a stale track.
										pendingRequestCode = -1;
										pendingTrackIndex = -1;
								}
							}
						},
						new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialog) {
								pendingRequestCode = -1;
								pendingTrackIndex = -1;
							}
						}
				);

			} else {

				// No explanation needed, we can request the permission.
				ActivityCompat.requestPermissions(this,
						new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
						requestCode);

				// pendingTrackIndex will get reset after the permission is resolved

			}

		} else {

			// permission is already granted

			switch (requestCode) {
				// With permission already granted, the request code maps straight to its
				// RingtoneManager type and the sound is set at once.
				case REQUEST_CODE_PERMISSION_RINGTONE:
					setAsRingtoneOrSound(position, RingtoneManager.TYPE_RINGTONE);
					break;
				case REQUEST_CODE_PERMISSION_NOTIFICATION:
					setAsRingtoneOrSound(position, RingtoneManager.TYPE_NOTIFICATION);
					break;
				case REQUEST_CODE_PERMISSION_ALARM:
					setAsRingtoneOrSound(position, RingtoneManager.TYPE_ALARM);
					break;
			}

			// set the fields back to invalid values
			pendingRequestCode = -1;
			// Clearing the pending fields here ends the request, since no callback will follow.
			pendingTrackIndex = -1;

		}
	}

	private void showRationaleDialog(String messageString, DialogInterface.OnClickListener positiveListener, DialogInterface.OnCancelListener cancelListener) {
		// Both buttons share one click listener, which tells them apart through the which
		// argument; back or outside-touch dismissal goes to the cancel listener.
		new AlertDialog.Builder(this)
				.setMessage(messageString)
				.setPositiveButton(android.R.string.ok, positiveListener)
				.setNegativeButton(android.R.string.cancel, positiveListener)
				.setOnCancelListener(cancelListener)
				.create()
				.show();

	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		// Each of the three codes sets its sound type only when the first result is a grant; an
		// interrupted request delivers empty arrays and does nothing.
		switch (requestCode) {
			case REQUEST_CODE_PERMISSION_RINGTONE:
				// If request is cancelled, the result arrays are empty.
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsRingtoneOrSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
				}
				break;

			case REQUEST_CODE_PERMISSION_NOTIFICATION:
				// If request is cancelled, the result arrays are empty.
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsRingtoneOrSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;

			case REQUEST_CODE_PERMISSION_ALARM:
				// If request is cancelled, the result arrays are empty.
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsRingtoneOrSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
				}
				break;

			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		}

		// The pending fields are cleared after every result, including codes passed to the
		// superclass.
		pendingRequestCode = -1;
		pendingTrackIndex = -1;

	}

	private void setSettingsWithPermission(int requestCode, int position) {
		// Recorded first so that onActivityResult can resume the same request after the settings
		// screen returns.
		pendingRequestCode = requestCode;
		pendingTrackIndex = position;

		String messageString = getString(R.string.write_settings_permission_request);
		showRationaleDialog(messageString,
				new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
							case Dialog.BUTTON_POSITIVE:
								// Opens the system screen where the user grants this package
								// permission to modify system settings; the result comes back with
								// REQUEST_CODE_WRITE_SETTINGS.
								Intent askPermissionIntent = new Intent(
										"android.settings.action.MANAGE_WRITE_SETTINGS");
								askPermissionIntent.setData(Uri.parse("package:com.mivorio.dev661033.app997082"));
								startActivityForResult(askPermissionIntent,
										REQUEST_CODE_WRITE_SETTINGS);
								break;
							case Dialog.BUTTON_NEGATIVE:
							default:
								pendingRequestCode = -1;
								pendingTrackIndex = -1;
						}

					}
				},
				new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						pendingRequestCode = -1;
						pendingTrackIndex = -1;
					}
				}
		);

	}

	private boolean canWriteSettings() {
		// From API 23 (M) on, modifying system settings needs a per-app grant from the user;
		// earlier versions grant it with the manifest, so true is returned.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			return Settings.System.canWrite(this);
		} else {
			return true;
		}
	}

	private View trackInfoView;

	private void showTrackInfo(final AudioItem item, final ShoutcastInfo shoutcast) {

		// The task and item are cleared first, because the fetch that produced this result is
		// over.
		trackInfoTask = null;
		gettingTrackItem = null;

		// Results can arrive from a task callback, so the dialog work is posted to this Handler,
		// which was created with the activity and runs on its main thread.
		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					removeDialog(GETTING_TRACK_INFO_DIALOG);

					// The empty ShoutcastInfo is compared by identity; a null or empty result
					// shows the plain track title and no stream section.
					if (shoutcast == null || shoutcast == ShoutcastInfo.empty()) {
						trackInfoTitle = item.title;
						trackInfoShoutcast = "";
					} else {
						// The title gets the current song on a line after a blank line, so
						// "Station" with song "Tune" becomes "Station", an empty line, then
						// "Tune".
						String eol = System.getProperty("line.separator");

						if (shoutcast.getSongTitle().length() > 0) {
							trackInfoTitle = item.title + eol + eol + shoutcast.getSongTitle();
						} else {
							trackInfoTitle = item.title;
						}

						// The stream section lists status, current and unique listeners, peak,
						// maximum and bitrate, one per line; any non-zero status counts as online.
						trackInfoShoutcast = getString(shoutcast.status != 0 ?
										R.string.metadata_status_online :
										R.string.metadata_status_offline
						) + eol;

						trackInfoShoutcast += getString(R.string.metadata_current_listeners,
								shoutcast.currentListeners, shoutcast.uniqueListeners) + eol;

						trackInfoShoutcast += getString(R.string.metadata_peak_listeners,
								shoutcast.peakListeners) + eol;

						trackInfoShoutcast += getString(R.string.metadata_max_listeners,
								shoutcast.maxListeners) + eol;

						trackInfoShoutcast += getString(R.string.metadata_bitrate,
								shoutcast.bitrate);
					}

					// Artist, album and year are cleared because stream metadata carries none, so
					// onPrepareDialog hides those sections.
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = item.description;
					trackInfoScrollY = 0;

					showingTrackInfo = true;
					// showingTrackInfo is set first, because onPrepareDialog fills the fields only
					// when it is true.
					showDialog(TRACK_INFO_DIALOG);

					isDifferentFromLastHtml(item.uri);
				}
			});
		}
	}

	private boolean isDifferentFromLastHtml(String urlString) {
		// Returns false for a null URL or for the URL recorded in lastBad7Html, which makes
		// onPrepareDialog show the dialog without fetching metadata again.
		if (urlString == null) {
			return false;
		}

		if (urlString.equals(lastBad7Html)) {
			return false;
		}
		return true;
	}

	@Override
	protected Dialog onCreateDialog(int id) {	    

		// Managed dialogs are created once per id and reused; removeDialog discards one, so the
		// next showDialog builds it again, and onPrepareDialog refreshes the content before every
		// display.
		Dialog dialog = null;
		switch (id) {

		
		case TRACK_INFO_DIALOG:
				
			View inflatedView = LayoutInflater.from(
					this).inflate(R.layout.audio_track_info, null);

			// The inflated view is kept so onPrepareDialog can fill its fields and
			// onSaveInstanceState can read its scroll position.
			trackInfoView = inflatedView;
			dialog = new AlertDialog.Builder(this)
							.setTitle(R.string.track_info_dialog_title)
							.setView(inflatedView)
							.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int id) {
									showingTrackInfo = false;
								}
							})
							.setOnCancelListener(new DialogInterface.OnCancelListener() {
								public void onCancel(DialogInterface dialog) {
									showingTrackInfo = false;
								}
							}).create();
						break;
						
		case GETTING_TRACK_INFO_DIALOG:
			
		    // The progress dialog is indeterminate; cancelling it stops the running info task and
		    // removes the dialog so it is rebuilt next time.
		    ProgressDialog progressDialog = new ProgressDialog(this);
		    dialog = progressDialog; 
		    progressDialog.setMessage(getString(R.string.getting_track_info));
		    progressDialog.setIndeterminate(true);
		    // The cleanup in this listener runs only when a task is recorded.
		    progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
                    if (trackInfoTask != null) {
                        trackInfoTask.cancel(true);
                        trackInfoTask = null;
                        gettingTrackItem = null;
                        removeDialog(GETTING_TRACK_INFO_DIALOG);
                    }
				}
			});
		    break;

		default:					// All other dialogs should be built elsewhere
			dialog = super.onCreateDialog(id);
			break;
			
		}

		return dialog;
		
	}

	
	/*
		Fills in the track info dialog, or starts the task that gets the track info
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		
		// For the track info dialog this fills each section from the saved fields; for the
		// progress dialog it starts the background task that fetches those fields.
		super.onPrepareDialog(id, dialog);
		
		// The fields are filled only while showingTrackInfo is true; otherwise the dialog keeps
		// whatever it showed last.
		if (id == TRACK_INFO_DIALOG) {

			// set the text fields if we want to show track info
			if (showingTrackInfo && trackInfoView != null) {

				// An empty title shows the track_has_no_title text instead of a blank heading.
				TextView title = (TextView) trackInfoView.findViewById(R.id.title_text);
				if (title != null) {
					if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
						title.setText(trackInfoTitle);
					} else {
						title.setText(getString(R.string.track_has_no_title));
					}
				}

				View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
				View artistLine = trackInfoView.findViewById(R.id.artist_line);
				TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
				// Each optional section, with its heading and divider, is shown only when its text
				// is non-empty, so empty artist, album, year or stream fields take no space.
				if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
					if (artistHeading != null) artistHeading.setVisibility(View.VISIBLE);
					if (artistLine != null) artistLine.setVisibility(View.VISIBLE);
					if (artistText != null) {
						artistText.setText(trackInfoArtist);
						artistText.setVisibility(View.VISIBLE);
					}
				} else {
					if (artistHeading != null) artistHeading.setVisibility(View.GONE);
					if (artistLine != null) artistLine.setVisibility(View.GONE);
					if (artistText != null) artistText.setVisibility(View.GONE);
				}

				View albumHeading = trackInfoView.findViewById(R.id.album_heading);
				View albumLine = trackInfoView.findViewById(R.id.album_line);
				TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
					if (albumHeading != null) albumHeading.setVisibility(View.VISIBLE);
					if (albumLine != null) albumLine.setVisibility(View.VISIBLE);
					if (albumText != null) {
						albumText.setText(trackInfoAlbum);
						albumText.setVisibility(View.VISIBLE);
					}
				} else {
					if (albumHeading != null) albumHeading.setVisibility(View.GONE);
					if (albumLine != null) albumLine.setVisibility(View.GONE);
					if (albumText != null) albumText.setVisibility(View.GONE);
				}

				View yearHeading = trackInfoView.findViewById(R.id.year_heading);
				View yearLine = trackInfoView.findViewById(R.id.year_line);
				TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
				if (trackInfoYear != null && trackInfoYear.length() > 0) {
					if (yearHeading != null) yearHeading.setVisibility(View.VISIBLE);
					if (yearLine != null) yearLine.setVisibility(View.VISIBLE);
					if (yearText != null) {
						yearText.setText(trackInfoYear);
						yearText.setVisibility(View.VISIBLE);
					}
				} else {
					if (yearHeading != null) yearHeading.setVisibility(View.GONE);
					if (yearLine != null) yearLine.setVisibility(View.GONE);
					if (yearText != null) yearText.setVisibility(View.GONE);
				}

				View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
				View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
				TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
					if (shoutcastHeading != null) shoutcastHeading.setVisibility(View.VISIBLE);
					if (shoutcastLine != null) shoutcastLine.setVisibility(View.VISIBLE);
					if (shoutcastText != null) {
						shoutcastText.setText(trackInfoShoutcast);
						shoutcastText.setVisibility(View.VISIBLE);
					}
				} else {
					if (shoutcastHeading != null) shoutcastHeading.setVisibility(View.GONE);
					if (shoutcastLine != null) shoutcastLine.setVisibility(View.GONE);
					if (shoutcastText != null) shoutcastText.setVisibility(View.GONE);
				}

				View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
				View descriptionLine = trackInfoView.findViewById(R.id.description_line);
				TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
				if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
					if (descriptionHeading != null) descriptionHeading.setVisibility(View.VISIBLE);
					if (descriptionLine != null) descriptionLine.setVisibility(View.VISIBLE);
					if (descriptionText != null) {
						descriptionText.setText(trackInfoDescription);
						descriptionText.setVisibility(View.VISIBLE);
						// The scroll is posted so it runs after the text has been laid out;
						// scrolling before layout would be limited by the old content height.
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
					if (descriptionHeading != null) descriptionHeading.setVisibility(View.GONE);
					if (descriptionLine != null) descriptionLine.setVisibility(View.GONE);
					if (descriptionText != null) descriptionText.setVisibility(View.GONE);
				}

			}

		} else if (id == GETTING_TRACK_INFO_DIALOG) {

			// With no recorded item, for example after recreation where nothing was saved, the
			// progress dialog is removed below.
			final AudioItem item = gettingTrackItem;
			if (item != null) {
				// Live streams fetch stream metadata; every other item reads tags from an asset or
				// a file.
				if (item.type.isLiveStream()) {

					// A URL whose last fetch failed is not fetched again; the dialog opens at once
					// with empty stream info.
					if (isDifferentFromLastHtml(item.uri)) {
						gettingTrackItem = item;
						MetadataTask.LoadCallback metadataListener = new MetadataTask.LoadCallback() {
							@Override
							public void onLoaded(ShoutcastInfo shoutcast) {
								showTrackInfo(item, shoutcast);
							}

							@Override
							public void onError(String url, int code) {
								// Only error codes -3 and -1 record the URL; other codes leave
								// lastBad7Html unchanged.
								if (code == -3 || code == -1) {
									lastBad7Html = url;
								}
							}
						};

						// The task is stored in trackInfoTask so the progress dialog's cancel
						// listener and onDestroy can cancel it.
						MetadataTask metadataTask = new MetadataTask(metadataListener);
						trackInfoTask = metadataTask;
						metadataTask.execute(new String[]{item.uri});
					} else {
						showTrackInfo(item, ShoutcastInfo.empty());
					}

				} else {
					// File and asset tags come back through this callback, which fills the fields
					// and swaps the progress dialog for the info dialog.
					gettingTrackItem = item;
					TrackInfoCallback trackInfoCallback = new TrackInfoCallback() {
						@Override
						public void onTrackInfo(TrackInfo info) {
							// The task is finished, so both references are cleared before the
							// fields are filled.
							trackInfoTask = null;
							gettingTrackItem = null;
							if (info != null) {
								trackInfoTitle = item.title;
								trackInfoAlbum = info.album;
								trackInfoArtist = info.artist;
								trackInfoYear = info.year;
								trackInfoShoutcast = "";
								trackInfoDescription = item.description;
								trackInfoScrollY = 0;

								showingTrackInfo = true;
								// Dialog changes are posted to the handler because the callback
								// may not run on the main thread.
								if (handler != null) {
									handler.post(new Runnable() {
										@Override
										public void run() {
											removeDialog(GETTING_TRACK_INFO_DIALOG);
											showDialog(TRACK_INFO_DIALOG);
										}
									});
								}
							} else {

								if (handler != null) {
									handler.post(new Runnable() {
										@Override
										public void run() {
											removeDialog(GETTING_TRACK_INFO_DIALOG);
										}
									});
								}

							}
						}
					};

					// Assets are opened as file descriptors relative to the playlist folder; other
					// URIs go to FileInfoTask as strings.
					if (item.isAsset()) {
						AssetInfoTask assetInfoTask = new AssetInfoTask(trackInfoCallback);
						trackInfoTask = assetInfoTask;

						try {
							// The asset path is the folder plus "/" plus the item URI, so folder
							// "Audio554100/playlist_29" and URI "a.mp3" give
							// "Audio554100/playlist_29/a.mp3"; the literal folder is used when
							// there is no playlist.
							String fileName = item.uri;
							String assetFolder = playlist != null ? playlist.folder : "Audio554100/playlist_29";
							if (assetFolder != null && !"".equals(assetFolder)) {
								fileName = assetFolder + "/" + fileName;
							}
							assetInfoTask.execute(new AssetFileDescriptor[]{getAssets().openFd(fileName)});
						} catch (IOException e) {
							e.printStackTrace();

							// If the asset cannot be opened, the fetch is abandoned and the
							// progress dialog is removed, so it does not stay on screen.
							trackInfoTask = null;
							gettingTrackItem = null;
							if (handler != null) {
								handler.post(new Runnable() {
									@Override
									public void run() {
										removeDialog(GETTING_TRACK_INFO_DIALOG);
									}
								});
							}

						}
					} else {
						// The file task receives the URI as given.
						FileInfoTask fileInfoTask = new FileInfoTask(trackInfoCallback);
						trackInfoTask = fileInfoTask;
						fileInfoTask.execute(new String[]{item.uri});
					}

				}
			} else {

				// Removal is posted rather than run directly, because this runs inside the
				// dialog's own prepare step.
				if (handler != null) {
					handler.post(new Runnable() {
						@Override
						public void run() {
							removeDialog(GETTING_TRACK_INFO_DIALOG);
						}
					});
				}

			}

		}

	}


	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// After the settings screen, the grant is checked again; on success the saved request goes
		// on to the storage permission step, otherwise it is dropped.
		if (requestCode == REQUEST_CODE_WRITE_SETTINGS) {
			if (canWriteSettings()) {
				// Both pending values must be set, so a return from settings with no stored
				// request does nothing.
				if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
					setRingtoneWithPermission(pendingRequestCode, pendingTrackIndex);
				}
			} else {
				pendingRequestCode = -1;
				pendingTrackIndex = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	private boolean isPhoneCapable() {
		// A missing TelephonyManager is treated as phone-capable; only an explicit PHONE_TYPE_NONE
		// counts as no telephony.
		TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	private void setAsRingtoneOrSound(int position, int type) {
		// Checks run in order: storage mounted, playlist present, valid index, not a live stream,
		// telephony for ringtones. Each failure shows its own toast, and success hands the item to
		// SetRingtoneService.
		if (isExternalStorageMounted()) {
			if (playlist != null) {
				AudioItem audioItem = null;
				if (playlist.isValidIndex(position)) {
					audioItem = playlist.getItem(position);
				}
				if (audioItem != null) {

					if (audioItem.type.isLiveStream()) {
						Toast.makeText(this,
								getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type)),
								Toast.LENGTH_LONG).show();
					} else if (!isPhoneCapable() && type == RingtoneManager.TYPE_RINGTONE) {
						// A ringtone needs telephony, while notification and alarm sounds do not.
						Toast.makeText(this,
								R.string.unable_to_set_ringtone_on_wifi,
								Toast.LENGTH_LONG).show();
					} else {
						// The service receives the item, the playlist's asset folder and the sound
						// type; it reports back through the broadcasts SetRingtoneReceiver listens
						// for.
						Intent intent = new Intent(this, SetRingtoneService.class);
						intent.putExtra("com.mivorio.dev661033.app997082.SetRingtoneService.AUDIO_ITEM", audioItem);
						intent.putExtra("com.mivorio.dev661033.app997082.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
						intent.putExtra("com.mivorio.dev661033.app997082.SetRingtoneService.RINGTONE_TYPE", type);
						startService(intent);
					}

				} else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
		}

	}

	private String getRingtoneTypeName(int type) {
		// Used in toast text; any type other than the three RingtoneManager constants throws, and
		// the callers in this class pass only those three.
		switch(type) {
			case RingtoneManager.TYPE_RINGTONE:
				return getString(R.string.ringtone);
			case RingtoneManager.TYPE_NOTIFICATION:
				return getString(R.string.notification_sound);
			case RingtoneManager.TYPE_ALARM:
				return getString(R.string.alarm_sound);
			default:
				throw new IllegalArgumentException("Invalid type: " + String.valueOf(type));
		}
	}

	/**
	 * True only when external storage reports MEDIA_MOUNTED; a read-only mount does not count.
	 */
	private static boolean isExternalStorageMounted() { return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()); }


	private String buildShareText(AudioItem audioItem) {
		// Builds "title (album, artist, year)" from whichever parts exist, appends the URI for
		// remote items, and wraps the result in listening_to; it returns the empty string when
		// there is nothing to say.
		String message = "";
		if (audioItem != null) {
			String trackTitle = audioItem.title;
			if (trackTitle != null && trackTitle.length() > 0) {
				String album = audioItem.album;
				String artist = audioItem.artist;
				String year = audioItem.year;
				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasYear = year != null && year.length() > 0;
				// The bracket lists only the present parts, separated by commas. For example,
				// title "Song" with album "LP" and year "1999" but no artist gives "Song (LP,
				// 1999)".
				if (hasAlbum || hasArtist || hasYear) {
					trackTitle += " (";
					if (hasAlbum) {
						trackTitle += album;
						if (hasArtist) {
							trackTitle += ", " + artist;
						}
						if (hasYear) {
							trackTitle += ", " + year;
						}
					} else if (hasArtist) {
						trackTitle += artist;
						if (hasYear) {
							trackTitle += ", " + year;
						}
					} else if (hasYear) {
						trackTitle += year;
					}
					trackTitle += ")";
				}
				message = trackTitle;
				// Remote items get their URI after a space, so the recipient can open the stream.
				if (audioItem.isRemote()) {
					if (message.length() > 0) {
						message += " ";
					}
					message += audioItem.uri;
				}
			} else {
				// Without a title the message is the URL alone, and empty when the URL is also
				// missing. A non-empty result is wrapped in listening_to.
				String url = audioItem.uri;
				if (url != null && url.length() > 0) {
					message = audioItem.uri;
				}
			}
		}
		// An empty message is returned unwrapped, so callers can test its length and use their own
		// fallback.
		return message.length() > 0 ? getString(R.string.listening_to, message) : message;
	}


	private ImageButton playButton;

	@Override
	public void onClick(View v) {
		if (v != null) {
			int viewId = v.getId();

			// Play hands our playlist to the service and plays its current index; with no
			// playlist, index 0 is sent.
			if (viewId == R.id.play) {

				if (audioService != null) {
					// Unlike playTrackAt, auto-resume is not changed here; only the resume
					// position is reset.
					audioService.setPlaylist(playlist);
					audioService.resumePosition = 0;
					Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					intent.putExtra(EXTRA_TRACK_INDEX, playlist != null ? playlist.getCurrentIndex() : 0);
					intent.putExtra(EXTRA_PLAYER_TYPE, 0);
					startService(intent);

					getEventName();
					getString(R.string.Audio554100_activity_title);
				}

			} else if (viewId == R.id.pause) {

				if (audioService != null) {
					final Intent intent = new Intent( audioService.getPauseAction(), null, this, audioService.getClass() );
					startService(intent);
				}

			} else if (viewId == R.id.stop) {

				if (audioService != null) {
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				}

			} else if (viewId == R.id.prev) {

				// Previous and next go to the service when it is playing our playlist; otherwise
				// they move only the list's selection and refresh the rows, without starting
				// playback.
				if (isPlayingCurrentPlaylist()) {
					startService( new Intent( audioService.getPreviousAction(),null, this, audioService.getClass() ) );
				} else {
                    // With no playlist there is nothing to move, so an error toast is shown.
                    if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
				
			} else if (viewId == R.id.next) {

				if (isPlayingCurrentPlaylist()) {
					startService( new Intent( audioService.getNextAction(),null, this, audioService.getClass()) );
				} else {
                    if (playlist != null) {
                        playlist.next(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
				
			} else if (viewId == R.id.indicator_shuffle) {

				// The shuffle button toggles between SEQUENTIAL and SHUFFLE, with a toast naming
				// the new state.
				Playlist.ShuffleMode shuffleMode = getPlaylistMode();
				if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {	// mode is sequential, change to shuffle
					setPlaylistMode(Playlist.ShuffleMode.SHUFFLE,
									getString(R.string.audio_shuffle_is_on));
				} else {							// mode is shuffle, change to sequential
					setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL,
									getString(R.string.audio_shuffle_is_off));
				}
				
			} else if (viewId == R.id.indicator_repeat) {

				Playlist.RepeatMode repeatMode =getRepeatMode();
				// The repeat button cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF.
				switch (repeatMode) {
				case OFF:
					// off, change to repeat current song
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
									getString(R.string.repeating_current_song));
					break;
					
				case ONE_TRACK:
					// repeat current song, change to repeat all
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
							getString(R.string.repeating_all_songs));
					break;
					
				case ALL_TRACKS:
					// repeat all songs, change to repeat off
					setRepeatMode(Playlist.RepeatMode.OFF,
							getString(R.string.repeat_is_off));
					break;

				default:
					break;
				}
				
			}
			
		}
		
	}


	private void startRefreshSpinner() {
		// Expanding the refresh item's action view shows the progress indicator; without a menu
		// yet, the request is recorded for onCreateOptionsMenu.
		if (refreshItem != null) {
			MenuItemCompat.expandActionView(refreshItem);
			startProgressWhenReady = false;
		}  else {
			// Remembered so that onCreateOptionsMenu starts the spinner once the refresh item
			// exists.
			startProgressWhenReady = true;
		}
	}

	private void stopRefreshSpinner() {
		if (refreshItem != null) {
			MenuItemCompat.collapseActionView(refreshItem);
		}
		// The pending request is cleared in every case, so a later menu creation does not restart
		// a stopped spinner.
		startProgressWhenReady = false;
	}


	private void updatePlaybackUi() {

		// The seek bar is looked up again on every call, because onStop nulls the field.
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null) {

			// When the service is absent or playing another playlist, the controls reset to an
			// idle state: seek bar disabled, times "0:00", no_track title, blinking stopped, rows
			// refreshed.
			if (audioService == null || !isPlayingCurrentPlaylist()) {
				seekBar.setEnabled(false);
				seekBar.setProgress(0);
				updatePlayPauseButtons(false);
				setCurrentTime("0:00");
				setTotalTime("0:00");
				setTrackTitle(getString(R.string.no_track));
				stopBlinking();

				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}

			} else {

				// The seek bar range is the track duration, so progress values are positions in
				// the same units the service reports.
				seekBar.setEnabled(true);	// audioService != null, so enable the seekbar
				if (audioService.hasCurrentTrack()) {
					seekBar.setMax(audioService.getDuration());

					// if the service is playing but the UI doesn't have text, it was re-created
					// since the service loaded
					if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
						setTrackTitle(audioService.getNowPlayingText());
					}

					// -1 from the service means there is no position yet, which is shown as 0:00.
					int progress = audioService.getPosition();
					if (progress != -1) {
						seekBar.setProgress(progress);
						setCurrentTime(TimeFormatter.format(progress));
					} else {
						seekBar.setProgress(0);
						setCurrentTime("0:00");
					}

					int totalTime = audioService.getDuration();
					if (totalTime != -1) {
						setTotalTime(TimeFormatter.format(totalTime));
					} else {
						setTotalTime("0:00");
					}

					// While playing, progressUpdater is posted to run in one second; it keeps
					// reposting itself while the service is playing.
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000);
					}

				} else {
					seekBar.setProgress(0);
				}

				// A new listener is attached on every call; only user drags seek, and only while
				// the service plays our playlist.
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

					@Override
					public void onStartTrackingTouch(SeekBar bar) {
					}

					@Override
					public void onStopTrackingTouch(SeekBar bar) {
					}

					@Override
					public void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
						// fromUser excludes the progress updates this class makes itself, so they
						// do not seek back into the track.
						if (fromUser && audioService != null) {
							if (isPlayingCurrentPlaylist()) {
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


	private void requestPlaylistLoad(long ageMillis) {
		// Asks the manager to load the saved playlist file; ageMillis is passed as its maximum
		// age. The answer arrives as PLAYLIST_LOADED, or as PLAYLIST_NOT_LOADED, which triggers an
		// expansion.
		Intent intent = new Intent("com.mivorio.dev661033.app997082.Audio554100.PlaylistManager.action.LOAD", null, this, Audio554100_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev661033.app997082.PlaylistManager.extra.FILENAME", savedPlaylistFilename);
		// The age is sent in milliseconds; the callers pass 86,400,000 (one day) or 0.
		intent.putExtra("com.mivorio.dev661033.app997082.PlaylistManager.extra.MAX_AGE_MILLISECS", ageMillis);
		startService(intent);
	}

	private void savePlaylist() {
		Intent intent = new Intent("com.mivorio.dev661033.app997082.Audio554100.PlaylistManager.action.SAVE", null, this, Audio554100_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev661033.app997082.PlaylistManager.extra.FILENAME", savedPlaylistFilename);
		// The playlist is published through the static setter before the SAVE intent starts, so
		// the manager finds it when handling the request.
		Audio554100_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}


	private ImageButton pauseButton;

	private SeekBar seekBar;
	private TextView totalTimeView;
	private TextView currentTimeView;
	private TextView trackTitleView;


	private void updatePlayPauseButtons(boolean isPlaying) {
		// The pause button shows only while playing and while the service plays our playlist;
		// otherwise play shows, so exactly one of the two is visible when both exist.
		boolean isPlayingCurrent = isPlaying && isPlayingCurrentPlaylist();
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			if (isPlayingCurrent) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (isPlayingCurrent) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
		ImageButton button = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (button != null) {
			// SHUFFLE changes only the tint and keeps the current drawable; SEQUENTIAL and any
			// other value reset the drawable and use the inactive tint.
			switch (shuffleMode) {
				case SEQUENTIAL:
					// off
					button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					button.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					break;
				case SHUFFLE:
					// on
					button.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
					break;
				default:
					// off
					button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					button.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
			}
		}
	}

	private void updateRepeatIndicator(
			Playlist.RepeatMode repeatMode) {

		ImageView indicator = (ImageView) findViewById(R.id.indicator_repeat);
		if (indicator != null) {
			switch (repeatMode) {
				case OFF:
					// off
					indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					indicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					break;
				// ONE_TRACK is the only mode with a different drawable; ALL_TRACKS uses the normal
				// repeat icon in the active tint.
				case ONE_TRACK:
					// repeat current
					indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					indicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
					break;
				case ALL_TRACKS:
					// repeat all
					indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					indicator.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
					indicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
					break;
				default:
					// off
					indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					indicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
			}
		}
	}


	private Toast toast = null;

	/**
	 * One Toast is reused, so rapid toggles replace the text instead of queuing a toast per tap.
	 */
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

	private void setTotalTime(String totalTime) {
		// The time views are looked up lazily and cached; calls made before the controls exist are
		// ignored.
		if (totalTimeView == null) {
			totalTimeView = (TextView) findViewById(R.id.time_total);
		}
		if (totalTimeView != null) {
			totalTimeView.setText(totalTime);
		}
	}

	private void setCurrentTime(String currentTime) {
		if (currentTimeView == null) {
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(currentTime);
		}
	}

	private void setTrackTitle(String trackTitle) {
		// statusText is recorded even when the view is missing, so the title is saved in the
		// instance state and re-applied on recreation.
		statusText = trackTitle;
		if (trackTitleView == null) {
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(trackTitle);
		}
	}

	/**
	 * Each tick toggles the current-time label between visible and invisible; it runs while
	 * playback is paused, starting when a Paused state arrives.
	 */
	private BlinkTimer blinker = new BlinkTimer(new Runnable() {
		@Override
		public void run() {
			if (currentTimeView != null) {
				// blinkState flips after each tick, so consecutive ticks alternate visible and
				// invisible.
				if (blinkState) {
					currentTimeView.setVisibility(View.VISIBLE);
				} else {
					currentTimeView.setVisibility(View.INVISIBLE);
				}
				blinkState = !blinkState;
			}
		}
	});


	private boolean blinkState = false;


	/**
	 * Created during construction of the activity, so posted work runs on the main thread.
	 */
	private final Handler handler = new Handler();

	private void stopBlinking() {
		// Blinking is stopped only when the time view has been found, and the label is then forced
		// visible so it does not stay hidden mid-blink.
		if (blinker != null && currentTimeView != null) {
			blinker.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Polls the service position once a second; the chain ends when the service stops playing, the
	 * service is null, or onStop has nulled the seek bar.
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public void run() {
			if (audioService != null) {
				if (seekBar != null) {
					int progress = audioService.getPosition();
					if (progress != -1) {
						seekBar.setProgress(progress);
						setCurrentTime(TimeFormatter.format(progress));
					} else {
						seekBar.setProgress(progress);
						setCurrentTime("0:00");
					}

					// Reposting depends on the service still playing, so a pause ends the polling.
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000);
					}
				}
			}

		}
	};

	/**
	 * Dialog ids passed to showDialog and removeDialog; onCreateDialog and onPrepareDialog
	 * dispatch on them, and any other id goes to the superclass.
	 */
	private static final int TRACK_INFO_DIALOG = 2;
	private static final int GETTING_TRACK_INFO_DIALOG = 3;

	@Override
	protected final String getActivityType() {
		// Returns the fixed type string "Audio" to the superclass.
		return "Audio";
	}

	/**
	 * Receives the audio service's local broadcasts and updates the controls; nothing is updated
	 * unless the service is playing our playlist.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {

			String action = intent.getAction();

			// Broadcasts about another playlist would overwrite this screen's controls, so they
			// are dropped.
			if (!isPlayingCurrentPlaylist()) {
				return;		// No residual callbacks from a previous audioService player
			}

			if ("com.mivorio.dev661033.app997082.broadcast.STATE_CHANGED".equals(action)) {
				String playerStateString = intent
						.getStringExtra(EXTRA_STATE);
				intent.getIntExtra(EXTRA_PLAYER_TYPE, 0);
				// valueOf throws if the state extra is missing or is not a PlaybackState name.
				AudioService.PlaybackState playerState = AudioService.PlaybackState.valueOf(playerStateString);
				// Preparing shows the title and the pause button and resets the time; Stopped
				// resets everything; Playing runs a full refresh; Paused starts the blinker.
				switch (playerState) {
					case Preparing:
						if (audioService != null) {
							setTrackTitle(audioService.getNowPlayingText());
						}
						updatePlayPauseButtons(true);
						stopBlinking();
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTime("0:00");
						break;
					// The seek bar is found again here because onStop may have cleared the field.
					case Stopped:
						if (seekBar == null) {
							seekBar = (SeekBar) findViewById(R.id.seekbar);
						}
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTime("0:00");
						updatePlayPauseButtons(false);
						stopBlinking();
						// Unless the title already shows no_track, a stop clears it to an empty
						// string.
						if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
							setTrackTitle("");
						}
						break;
					case Playing:
						updatePlaybackUi();
						updatePlayPauseButtons(true);
						stopBlinking();
						break;
					case Paused:
						updatePlayPauseButtons(false);
						if (blinker!= null) {
							blinker.start();
						}
						break;
					default:
						break;
				}

				// After any state change the rows are refreshed, so the row showing the state
				// updates.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}

			} else if ("com.mivorio.dev661033.app997082.broadcast.POSITION_CHANGED".equals(action)) {
				// Position updates apply only once the seek bar has been found by updatePlaybackUi
				// or a Stopped broadcast.
				if (seekBar != null) {
					int position = intent.getIntExtra(EXTRA_SEEK_POSITION, 0);
					seekBar.setProgress(position);
					setCurrentTime(TimeFormatter.format(position));
				}
			} else if ("com.mivorio.dev661033.app997082.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String trackTitle = intent.getStringExtra(EXTRA_NOW_PLAYING_TEXT);
				// An empty text shows no_track; a non-empty text sent while the service is stopped
				// is replaced by an empty title unless no_track is already showing.
				if (trackTitle == null || trackTitle.length() == 0) {
					trackTitle = getString(R.string.no_track);
				} else if (audioService != null) {
					if (audioService.getState() == AudioService.PlaybackState.Stopped) {
						if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
							trackTitle = "";
						}
					}

				}
				setTrackTitle(trackTitle);
			} else if ("com.mivorio.dev661033.app997082.broadcast.ERROR".equals(action)) {
				String errorMessage = intent.getStringExtra(EXTRA_ERROR_MESSAGE);
				// handle an error message, if it was sent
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
	 * Handles the manager's results: a loaded or expanded playlist replaces ours and goes to the
	 * service, a failed load triggers an expansion, and an expansion error stops the spinner.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {

			String action = intent.getAction();
			// Starts true and becomes false when the service is absent or busy with another
			// playlist; when it stays true, audioService is non-null, which the setPlaylist calls
			// below rely on.
			boolean applyToService = true;

			// The check runs before playlist is replaced, so it compares the service with the
			// playlist this screen showed before the load.
			if ("com.mivorio.dev661033.app997082.Audio554100.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// only hand the loaded playlist to the service if it is idle or playing our tracks
				if (audioService == null
						|| audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist)) {
					applyToService = false;
				}
				// Saved modes are read before the replacement and written onto the loaded list, so
				// a loaded file cannot override the user's shuffle and repeat choices.
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getPlaylistMode();
				Playlist loadedPlaylist = Audio554100_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					// The list is applied to the service with the playing track kept, then shown
					// and saved; the second setPlaylist below runs only when applyToService is
					// true.
					applyPlaylistToService(Audio554100.this, playlist);
					refreshPlaylistView();
					updateShuffleIndicator(getPlaylistMode());
					updateRepeatIndicator(getRepeatMode());
					savePlaylist();
					// This runs after savePlaylist has published the list to the manager, so the
					// service and the saved copy refer to the same list.
					if (applyToService) {
						audioService.setPlaylist(playlist);
						audioService.resumePosition = 0;
					}
					updatePlaybackUi();
					if (audioService != null && isPlayingCurrentPlaylist()
							&& audioService.getState() == AudioService.PlaybackState.Paused) {
						if (blinker != null) {
							blinker.start();
						}
					}
				}
				return;
			}

			// A failed load falls back to expanding from resources, which also saves the result.
			if ("com.mivorio.dev661033.app997082.Audio554100.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				expandPlaylist();
				return;
			}

			// An expansion is handled like a load, except that the manager saves the list itself,
			// so no savePlaylist call is made here.
			if ("com.mivorio.dev661033.app997082.Audio554100.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				if (audioService == null
						|| audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist)) {
					applyToService = false;
				}
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getPlaylistMode();
				Playlist expandedPlaylist = Audio554100_PlaylistManager.getCurrentPlaylist();
				if (expandedPlaylist != null) {
					playlist = expandedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					applyPlaylistToService(Audio554100.this, playlist);
					refreshPlaylistView();
					updateShuffleIndicator(getPlaylistMode());
					updateRepeatIndicator(getRepeatMode());
					if (applyToService) {
						audioService.setPlaylist(playlist);
						audioService.resumePosition = 0;
					}
				}
				// The spinner is stopped even when the manager returned no playlist.
				stopRefreshSpinner();
				return;
			}

			// Only ERROR broadcasts carrying a status reach the switch; PLAYLIST_SAVED needs no
			// handling.
			if (!"com.mivorio.dev661033.app997082.Audio554100.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
					&& "com.mivorio.dev661033.app997082.Audio554100.PlaylistManager.broadcast.ERROR".equals(action)) {
				String status = intent.getStringExtra("com.mivorio.dev661033.app997082.PlaylistManager.extra.STATUS");
				if (status != null) {
					// valueOf throws if the status text is not a PlaylistStatus name; only
					// ERROR_EXPANDING has an effect, stopping the spinner.
					switch (PlaylistStatus.valueOf(status)) {
						case ERROR_SAVING:
							return;
						case ERROR_LOADING:
							return;
						case ERROR_EXPANDING:
							stopRefreshSpinner();
							break;
						default:
							break;
					}
				}
			}
		}
	}

	/**
	 * Reconciles the cache service's per-item flags and states with the files on disk and with
	 * what the audio service is playing, off the main thread. The Boolean result says whether
	 * anything changed, and onPostExecute refreshes the rows on the main thread only then.
	 */
	final class CacheSyncTask extends AsyncTask {

		/**
		 * Must be assigned before execute; doInBackground dereferences it without a null check.
		 */
		Audio554100 activity;

		@Override
		protected final void onPostExecute(Object resultObject) {
			// The result is the Boolean from doInBackground; a cancelled or unchanged run leaves
			// the list alone.
			boolean didChangeCache = ((Boolean)resultObject).booleanValue();

			if (isCancelled()) return;
			if (!didChangeCache) return;

			if (activity.recyclerView != null) {
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}

		@Override
		protected final Object doInBackground(Object[] params) {
			// Stays false unless some item's flag or state was written, which avoids a needless
			// list refresh.
			boolean didChangeCache=false;

			if (activity.playlist != null && activity.audioCacheService != null) {

				CacheItem.CacheState currentState;

				// The settings are read once per run, so every item is judged against the same
				// settings.
				boolean isCacheSyncEnabled = CacheSettings.isCacheEnabled();
				boolean isAutoDownloadEnabled = CacheSettings.isAutoDownloadEnabled();

				if (activity.audioService != null) {

					// When the service plays another list, its item is replaced by the empty item;
					// every check that uses isPlayingItem also requires
					// isServicePlaylistPlayingOurTracks, so the comparison does not matter in that
					// case.
					boolean isServicePlaylistPlayingOurTracks = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
					AudioItem serviceItem = isServicePlaylistPlayingOurTracks ?
							activity.audioService.getCurrentItem() :
							AudioItem.empty();

					// The loop checks isCancelled on each pass, so a cancel from onStop stops it
					// between items.
					int n = activity.playlist.size();
					for (int index = 0; index < n && !isCancelled(); ++index) {

						AudioItem playlistItem = activity.playlist.getItem(index);
						if (playlistItem != null) {
							String playlistItemUrl = playlistItem.uri;

							// Matched by AudioItem.matches, computed once per row and used by both
							// reconcile steps.
							boolean isPlayingItem = playlistItem.matches(serviceItem);

							// reconcile the cache items of the playlist with the cache service
							if (activity.audioCacheService.containsItem(playlistItemUrl)) {

								// Items the cache service does not track are skipped in this step,
								// but can still take a playback state in the step below.
								CacheItem cacheItem = activity.audioCacheService.getCacheItem(playlistItemUrl);
								// A cached item loses its flag when caching is disabled or its
								// file is gone; an item marked DOWNLOADED but not flagged gets the
								// flag when its file is present and is reset to NONE otherwise.
								if (cacheItem.cached) {
									if (!isCacheSyncEnabled || !isCacheFileAvailable(activity, cacheItem.fileName)) {
										activity.audioCacheService.setItemFlag(playlistItemUrl, false);
										didChangeCache = true;
									}
								} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									// For example, with caching enabled and the file present, a
									// DOWNLOADED item is flagged cached; with the file deleted it
									// drops back to NONE.
									if (isCacheSyncEnabled && isCacheFileAvailable(activity, cacheItem.fileName)) {
										activity.audioCacheService.setItemFlag(playlistItemUrl, true);
									} else {
										activity.audioCacheService.setItemStatus(playlistItemUrl, CacheItem.CacheState.NONE);
									}
									didChangeCache = true;
								}

								// The state is read from the CacheItem fetched before the flag
								// writes above.
								currentState = cacheItem.state;
								// QUEUED items start downloading only when auto-download is on and
								// the item is a remote, non-live track.
								if (isAutoDownloadEnabled && currentState == CacheItem.CacheState.QUEUED) {
									if (playlistItem.isRemote() && !playlistItem.type.isLiveStream()) {
										activity.audioCacheService.download(playlistItem.uri);
									}
								} else if ((currentState == CacheItem.CacheState.PLAYING || currentState == CacheItem.CacheState.STREAMING) && (
												!isServicePlaylistPlayingOurTracks || !isPlayingItem
								)) {
									// this state should only persist while the item is being played by the audio service
									activity.audioCacheService.setItemStatus(playlistItemUrl, CacheItem.CacheState.STOPPED);
									// An item left PLAYING or STREAMING while the service is not
									// playing it, or not playing our list, is marked STOPPED.
									didChangeCache = true;
								}

							}


							// reconcile the state of the item the audio service is playing
							if (isServicePlaylistPlayingOurTracks && isPlayingItem) {

								// The playing item gets STREAMING or PLAYING from the service's
								// streaming flag, or PAUSED; any other service state leaves the
								// item as it is.
								if (activity.audioService.isPlaying()) {
									if (activity.audioService.isStreaming()) {
										activity.audioCacheService.setItemStatus(playlistItemUrl, CacheItem.CacheState.STREAMING);
									} else {
										activity.audioCacheService.setItemStatus(playlistItemUrl, CacheItem.CacheState.PLAYING);
									}
									didChangeCache = true;
								} else if (activity.audioService.isPaused()) {
									activity.audioCacheService.setItemStatus(playlistItemUrl, CacheItem.CacheState.PAUSED);
									didChangeCache = true;
								}

							}

						}
					}
				} else {

					// Without the audio service, only the cached flag and DOWNLOADED states are
					// reconciled; no playback states or queued downloads are touched.
					int n = activity.playlist.size();
					for (int index = 0; index < n && !isCancelled(); ++index) {

						AudioItem audioItem = activity.playlist.getItem(index);
						if (audioItem != null) {
							String audioItemUrl = audioItem.uri;

							if (activity.audioCacheService.containsItem(audioItemUrl)) {

								CacheItem cacheItem = activity.audioCacheService.getCacheItem(audioItemUrl);
								if (cacheItem.cached) {
									if (!isCacheSyncEnabled || !isCacheFileAvailable(activity, cacheItem.fileName)) {
										activity.audioCacheService.setItemFlag(audioItemUrl, false);
										didChangeCache = true;
									}
								} else {
									currentState = cacheItem.state;
									if (currentState == CacheItem.CacheState.DOWNLOADED) {
										if (isCacheSyncEnabled && isCacheFileAvailable(activity, cacheItem.fileName)) {
											activity.audioCacheService.setItemFlag(audioItemUrl, true);
										} else {
											activity.audioCacheService.setItemStatus(audioItemUrl, CacheItem.CacheState.NONE);
										}
										didChangeCache = true;
									}

								}
							}
						}
					}
				}
			} else if (activity.playlist != null) {
				AudioCacheService service = activity.audioCacheService;
			}

			// Boxed for the raw AsyncTask signature; onPostExecute unboxes it.
			return Boolean.valueOf(didChangeCache);
		}

		@Override
		protected final void onCancelled() {
		}

	}

}
