/*
 * Runs an audio playlist screen. It builds a playlist from resource arrays, or loads and expands
 * one through Audio554135_PlaylistManager, and shows it in a RecyclerView. It sends play, pause,
 * stop, previous and next requests to AudioService as intents, and reads that service directly
 * once it is bound. Playback changes arrive as local broadcasts, which update the seek bar, time
 * labels, title and play/pause buttons only while the shown playlist is also the service's
 * playlist. Binding and receiver registration happen in onStart and are undone in onStop, so
 * audioService and the receivers are only live between those calls. The context menu leads to a
 * track-info dialog filled by background metadata tasks, to a permission chain that ends in
 * setting a ringtone, notification or alarm sound, to sharing, and to cache requests for
 * AudioCacheService.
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
import android.os.Bundle;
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
import java.lang.ref.WeakReference;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Acts as the click listener for the transport and mode buttons and as both PlaylistAdapter
 * callbacks. populateList passes this object to the adapter in all three roles.
 */
public class Audio554135 extends MivorioActivity implements View.OnClickListener,
	PlaylistAdapter.ContextMenuListener,
	PlaylistAdapter.ItemClickListener {
	private boolean retainingInstance;

	/**
	 * Static, so one ad configuration object is shared by every instance of this screen;
	 * isAdEnabled queries it with the key "none".
	 */
	private static MivorioActivity.AdConfig adSettings = new MivorioActivity.AdConfig();

	private LocalBroadcastManager localBroadcastManager;

	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;

	/**
	 * Starts as STREAM and is replaced in every onStart by the value read from PodcastPreferences.
	 */
	private PlayerType playerType = PlayerType.STREAM;

	/**
	 * The playlist shown in the list. It is replaced when the manager broadcasts a loaded or
	 * expanded list, and onServiceConnected can swap it for the service's own object when both
	 * describe the same playlist.
	 */
	private Playlist playlist;
	/**
	 * Cancelled and cleared in onStop. doInBackground dereferences its activity field, so that
	 * field must be set before the task is executed.
	 */
	private PlaylistCacheSyncTask syncTask;
	/**
	 * Cleared when the cache service disconnects.
	 */
	private PlaylistLoadTask cacheTask;

	private SeekBar seekBar;

	private ImageButton playButton;
	private ImageButton pauseButton;

	private MenuItem refreshMenuItem;
	/**
	 * Remembers that the refresh spinner should run but the refresh menu item did not exist yet;
	 * onCreateOptionsMenu starts the spinner once the item is found. It is saved across
	 * recreation.
	 */
	private boolean progressStartPending;

	/**
	 * When true, the next service connection or populateList call plays track 0 and then clears
	 * the flag. onCreate resets it to false.
	 */
	private boolean startPlaybackPending;

	/**
	 * The three sound flags start false, so the ringtone, notification and alarm entries are left
	 * out of the context menu unless something sets them.
	 */
	private boolean canSetRingtone = false;
	private boolean canSetNotificationSound = false;
	private boolean canSetAlarmSound = false;
	private boolean canShare = true;
	private boolean showShareAction = true;

	private static final String PREF_START_PROGRESS = "StartProgressWhenActionReady";
	private static final String PREF_NEED_REFRESH_ACTION = "NeedRefreshAction";
	private static final String PREF_PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";

	// need to set these after configuration change so we can show the track
	// info dialog again
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoDescription;
	String trackInfoShoutcast;
	/**
	 * The track whose info is being fetched for the progress dialog. It is saved as a parcelable,
	 * and restoring a non-null value makes onCreate reload the playlist with a max age of 0.
	 */
	AudioItem pendingItem;

	private static final String PREF_SHOWING_TRACK_INFO = "ShowingTrackInfo";
	private static final String PREF_TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";

	private static final String PREF_GETTING_TRACK_INFO = "GettingTrackInfo";
	private static final String PREF_LAST_BAD7_HTML = "LastBad7Html";
	/**
	 * The last live-stream URL whose metadata request failed with code -1 or -3. isNewStatus
	 * compares against it so the same URL is not fetched again. It is kept across recreation.
	 */
	volatile String lastBadHtml;

	private static final String PREF_TRACK_INFO_TITLE = "TrackInfoTitle";
	private static final String PREF_TRACK_INFO_ALBUM = "TrackInfoAlbum";
	private static final String PREF_TRACK_INFO_ARTIST = "TrackInfoArtist";
	private static final String PREF_TRACK_INFO_YEAR = "TrackInfoYear";
	private static final String PREF_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
	private static final String PREF_TRACK_INFO_DESCRIPTION = "TrackInfoDescription";

	/**
	 * The running track-info task. The callbacks clear it on success or failure; it is cancelled
	 * when the progress dialog is cancelled or the activity is destroyed.
	 */
	TrackInfoTask metadataTask;

	/**
	 * -1 means not yet set. onCreate fills it from AppInfo.getAppNameResId, and the share code
	 * passes it to AppInfo.getAppName for the fallback text.
	 */
	int themeColor = -1;

	/**
	 * True while the track info dialog should be on screen. onPrepareDialog fills the dialog only
	 * when this is true, and onSaveInstanceState reads the scroll position only then.
	 */
	boolean showingTrackInfo;
	private View trackInfoView;
	private static final String PREF_STATUS_TEXT = "StatusText";
	/**
	 * Mirrors the last text passed to setTrackTitle. It is saved and restored. Comparing it with
	 * the no_track string tells whether a real title is showing.
	 */
	private String statusText;

	/**
	 * Whether the playlist is built by the manager service from resource arrays, rather than
	 * directly in onCreate. It gates saving in onStop and reloading in onRestart.
	 */
	private boolean playlistExpandable;

	/**
	 * The sound type and track index carried through the permission dialogs, the system settings
	 * screen and the permission callback. Both use -1 for nothing pending, and every end of that
	 * flow resets them to -1.
	 */
	private int pendingPermissionType = -1;
	private int pendingTrackIndex = -1;

	// permission request types
	private static final int TYPE_RINGTONE = 1;
	/**
	 * The type values also serve as the request codes passed to requestPermissions. That is how
	 * onRequestPermissionsResult maps a grant back to a sound type.
	 */
	private static final int TYPE_NOTIFICATION_SOUND = 2;
	private static final int TYPE_ALARM = 3;

	/**
	 * Request code for the system write-settings screen, checked in onActivityResult. It is kept
	 * apart from the type codes 1 to 3 used for runtime permission requests.
	 */
	private static final int PERMISSION_TYPE_WRITE_SETTINGS = 50;

	/**
	 * Ids for the managed dialogs built in onCreateDialog and refreshed in onPrepareDialog.
	 */
	private static final int DIALOG_TRACK_INFO = 2;
	private static final int DIALOG_GETTING_TRACK_INFO = 3;

	/**
	 * Context menu group ids select the action in onContextItemSelected, while each menu item's id
	 * carries the track index.
	 */
	private static final int MENU_GROUP_RINGTONE = 1;
	private static final int MENU_GROUP_NOTIFICATION_SOUND = 2;
	private static final int MENU_GROUP_ALARM_SOUND = 3;
	private static final int MENU_GROUP_SHARE = 4;
	private static final int MENU_GROUP_TRACK_INFO = 6;
	private static final int MENU_GROUP_CACHE_AND_PLAY_ITEM = 11;
	private static final int MENU_GROUP_CACHE_ON_DEMAND = 12;
	private static final int MENU_GROUP_CANCEL_ITEM_CACHE = 13;
	private static final int MENU_GROUP_PLAY_ITEM = 14;
	private static final int MENU_GROUP_RESUME_ITEM = 15;
	private static final int MENU_GROUP_PAUSE_ITEM = 16;
	private static final int MENU_GROUP_STOP_ITEM = 17;
	private static final int MENU_GROUP_RESET_ITEM = 18;
	private static final int MENU_GROUP_REMOVE_ITEM_FROM_CACHE = 19;

	/**
	 * One Toast reused by showToast, so a new advisory replaces the text of the previous one
	 * instead of queueing another toast.
	 */
	private Toast toast = null;

	/**
	 * Default tints, kept until setThemeColors derives them from the toolbar theme or receives an
	 * explicit colour. Primary tints the main controls; secondary tints the inactive mode icons.
	 */
	private int primaryTint = 0xDFFFFFFF;
	private int secondaryTint = 0xDFFFFFFF;

	private static boolean firstRun = true;
	/**
	 * Set from the binder in onServiceConnected and cleared in onDestroy. bindRequested stops
	 * onStart from binding twice while a connection is still pending.
	 */
	private AudioService audioService;
	private boolean serviceBound = false;
	private boolean bindRequested = false;

	/**
	 * Set when cacheServiceConnection connects. The context menu calls it directly when non-null
	 * and otherwise sends intents to AudioCacheService.
	 */
	private AudioCacheService audioCacheService;
	private boolean cacheBound;

	/**
	 * Each receiver field is null while unregistered. onStart creates and registers only the null
	 * ones, and onStop unregisters and nulls them.
	 */
	private AudioServiceReceiver serviceReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	private SetRingtoneReceiver ringtoneReceiver;

	/**
	 * Turns AudioService playback broadcasts into seek bar, time, title and button updates for
	 * this screen.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Prepending "" turns a null action into the text "null", so the equals checks below
			// never throw.
			String action = ""+intent.getAction();
			// Broadcasts about another playlist's playback are ignored, so this screen's controls
			// move only when it shows the service's playlist.
			if (!isCurrentPlaylistActive())
				return;

			if ("com.mivorio.dev661033.app997082.broadcast.STATE_CHANGED".equals(action)) {
				String playbackStateName =
						intent.getStringExtra("com.mivorio.dev661033.app997082.extra.STATE");
				intent.getIntExtra("com.mivorio.dev661033.app997082.extra.PLAYER_TYPE", 0);

				// Enum.valueOf throws if the STATE extra is missing or is not a PlaybackState
				// name.
				AudioService.PlaybackState playbackState =
						AudioService.PlaybackState.valueOf(playbackStateName);
				switch (playbackState) {
					// While preparing, the duration is not read yet, so the seek bar and current
					// time are reset to zero and the title is taken from the service.
					case Preparing:
						if (audioService != null) {
							setTrackTitle(audioService.getNowPlayingText());
						}
						updatePlayButtons(true);
						startBlink();

						if (seekBar != null)
							seekBar.setProgress(0);
						setCurrentTime("0:00");
						break;
					case Playing:
						// refreshPlaybackUi reads the duration and position and starts the
						// once-a-second progress updater.
						refreshPlaybackUi();
						updatePlayButtons(true);
						startBlink();
						break;
					case Paused:
						updatePlayButtons(false);
						// While paused the current time label blinks through the BlinkTimer.
						if (blinker != null)
							blinker.start();
						break;
					case Stopped:
						// onStop nulls seekBar, so it is looked up again before being reset.
						if (seekBar == null)
							seekBar = (SeekBar) findViewById(R.id.seekbar);
						if (seekBar != null)
							seekBar.setProgress(0);
						setCurrentTime("0:00");
						updatePlayButtons(false);
						startBlink();

						// On stop the title is blanked, unless it already shows the no_track text.
						if (statusText != null && !statusText
								.equals(getString(R.string.no_track)))
							setTrackTitle("");

						break;
					default:
						break;
				}
				// Rows are redrawn so each row's play state matches the new service state.
				RecyclerView.Adapter adapter =
						recyclerView.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			} else
				if ("com.mivorio.dev661033.app997082.broadcast.POSITION_CHANGED".equals
						(action)) {
					if (seekBar != null) {
						int seekPosition =
								intent.getIntExtra("com.mivorio.dev661033.app997082.extra.SEEK_POSITION", 0);
						// The seek bar and the current time label both follow the position in the
						// broadcast; a missing extra reads as 0.
						seekBar.setProgress(seekPosition);
						setCurrentTime(TimeFormatter.format(seekPosition));
					}
				} else
					if ("com.mivorio.dev661033.app997082.broadcast.NOW_PLAYING_TEXT_CHANGED"
							.equals(action)) {
						String nowPlayingText =
								intent.getStringExtra("com.mivorio.dev661033.app997082.extra.NOW_PLAYING_TEXT");
						// An empty or missing title becomes the no_track text. A real title
						// arriving while the service is stopped is blanked unless the screen
						// already shows no_track, the same rule the Stopped case applies.
						if (nowPlayingText == null || nowPlayingText.length() == 0)
							nowPlayingText = getString(R.string.no_track);
						else
							if (audioService != null &&
									audioService.getState() ==
											AudioService.PlaybackState.Stopped &&
									statusText != null && !statusText
											.equals(getString(R.string.no_track)))
								nowPlayingText = "";

						setTrackTitle(nowPlayingText);
					} else
						if ("com.mivorio.dev661033.app997082.broadcast.TRACK_CHANGED".equals(action)) {

						} else
							if ("com.mivorio.dev661033.app997082.broadcast.ERROR"
									.equals(action)) {
								// An error message replaces the title line; a missing message
								// leaves it unchanged.
								String errorMsg =
										intent.getStringExtra("com.mivorio.dev661033.app997082.extra.ERROR_MESSAGE");
								if (errorMsg != null)
									setTrackTitle(errorMsg);
							}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
		}

	}

	/**
	 * Reacts to the playlist manager: swaps in loaded or expanded playlists, starts an expansion
	 * when loading fails, and stops the refresh spinner on expansion errors.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = ""+intent.getAction();
			if ("com.mivorio.dev661033.app997082.Audio554135.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Computed before the playlist field is replaced. It is true when the service has
				// no playlist yet or holds this one, and it decides below whether the service
				// receives the new object.
				boolean isSamePlaylist =
					audioService != null &&
						(audioService.getPlaylist() == null ||
						 audioService.getPlaylist().isSamePlaylist(playlist));

				// The current modes are read before the swap, so the user's shuffle and repeat
				// choice overrides whatever the loaded data holds.
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();

				Playlist newPlaylist = Audio554135_PlaylistManager.getCurrentPlaylist();
				// The spinner is stopped before the null check, so a load that yields no playlist
				// does not leave it running.
				stopRefreshing();
				if (newPlaylist == null)
					return;

				playlist = newPlaylist;
				playlist.repeatMode = repeatMode;
				playlist.shuffleMode = shuffleMode;

				// The playlist field already points at the new list here, so mergePlaylists
				// compares the service's list against it, carries over the service's current track
				// and state, and hands the new list to the service.
				mergePlaylists(playlist);

				populateList();
				updateShuffleIcon(getShuffleMode());
				updateRepeatIcon(getRepeatMode());
				// Writes the merged playlist back through the manager, so the saved copy holds the
				// current modes.
				savePlaylist();

				if (isSamePlaylist) {
					audioService.setPlaylist(playlist);
					audioService.resumePosition = 0;
				}

				refreshPlaybackUi();

				if (audioService != null &&
						isCurrentPlaylistActive() &&
						audioService.getState() ==
								AudioService.PlaybackState.Paused) {
					// If the service is paused on this playlist, the time label keeps blinking
					// after the reload.
					if (blinker != null)
						blinker.start();
				}
			} else
				if ("com.mivorio.dev661033.app997082.Audio554135.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
					// No saved playlist was available, so the list is rebuilt from resource
					// arrays; expandPlaylist also starts the refresh spinner.
					expandPlaylist();
				} else
					if ("com.mivorio.dev661033.app997082.Audio554135.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
						// Same steps as the loaded case, without sending a save request here and
						// with the spinner stopped last. The expand intent already asks the
						// manager to save after expanding.
						boolean isSamePlaylist =
							audioService != null &&
								(audioService.getPlaylist() == null ||
								 audioService.getPlaylist().isSamePlaylist(playlist));

						Playlist.RepeatMode repeatMode = getRepeatMode();
						Playlist.ShuffleMode shuffleMode = getShuffleMode();

						Playlist newPlaylist = Audio554135_PlaylistManager.getCurrentPlaylist();
						if (newPlaylist == null) {
							stopRefreshing();
							return;
						}

						playlist = newPlaylist;
						playlist.repeatMode = repeatMode;
						playlist.shuffleMode = shuffleMode;

						mergePlaylists(playlist);

						populateList();
						updateShuffleIcon(getShuffleMode());
						updateRepeatIcon(getRepeatMode());

						if (isSamePlaylist) {
							audioService.setPlaylist(playlist);
							audioService.resumePosition = 0;
						}

						stopRefreshing();
					} else
						if ("com.mivorio.dev661033.app997082.Audio554135.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
						} else
							if ("com.mivorio.dev661033.app997082.Audio554135.PlaylistManager.broadcast.ERROR".equals(action)) {
								// Only ERROR_EXPANDING stops the spinner; saving and loading
								// errors leave the screen unchanged. valueOf throws on a status
								// name that is not a PlaylistStatus constant.
								String status = intent
										.getStringExtra("com.mivorio.dev661033.app997082.PlaylistManager.extra.STATUS");
								if (status != null) {
									PlaylistStatus playlistStatus =
											PlaylistStatus.valueOf(status);
									switch (playlistStatus) {
										case ERROR_SAVING:
											break;
										case ERROR_LOADING:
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

	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = ""+intent.getAction();
			if ("com.mivorio.dev661033.app997082.SetRingtoneService.RINGTONE_SET".equals(action)) {
			} else
				if ("com.mivorio.dev661033.app997082.SetRingtoneService.ERROR".equals(action)) {
				}
		}
	}

	@Override
	protected final boolean isAdEnabled() {
		// Delegates to the shared static ad configuration using the fixed key "none".
		return adSettings.isEnabled(this, "none");
	}

	@Override
	public final String[] getActivityClasses() {
		// Class names for the base activity, read from a string array resource.
		return getResources().getStringArray(R.array.activity_000_classes);
	}
	@Override
	protected final String getActivityTitle() {
		return "" + getString(R.string.Audio554135_activity_title);
	}
	@Override
	protected final void setContentLayout() {
		setContentView(R.layout.audio_main);
	}
	@Override
	protected void onUserLeaveHint() {
		// do nothing, don't call super
	}
	@Override
	protected final String getActivityType() {
		return "Audio";
	}
	/**
	 * Builds the controls and list, restores saved dialog, title and refresh state, then either
	 * builds the playlist at once or hands loading to the manager service. Playback itself waits
	 * for the service binding made in onStart.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		localBroadcastManager = LocalBroadcastManager.getInstance(this);

		setActivityTitle(R.string.Audio554135_activity_title);

		ViewStub musicControlsSubstitute =
				(ViewStub) findViewById(R.id.music_controls);
		// The stub is swapped for the music_controls layout. With an inflated id of NO_ID the
		// inflated view keeps the id from its own layout, which setThemeColors and
		// onToolbarColorsChanged look up.
		if (musicControlsSubstitute != null) {
			// inflate substitute
			musicControlsSubstitute.setLayoutResource(R.layout.music_controls);
			musicControlsSubstitute.setInflatedId(View.NO_ID);
			View view = musicControlsSubstitute.inflate();
			if (view == null)
				musicControlsSubstitute.setVisibility(View.GONE);
		}

		// An existing reference is reused; otherwise the view is looked up. updatePlayButtons
		// follows the same pattern.
		if (playButton == null)
			playButton = (ImageButton) findViewById(R.id.play);
		if (playButton != null)
			playButton.setOnClickListener(this);
		if (pauseButton == null)
			pauseButton = (ImageButton) findViewById(R.id.pause);
		if (pauseButton != null)
			pauseButton.setOnClickListener(this);

		ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
		if (prevButton != null)
			prevButton.setOnClickListener(this);

		ImageButton nextButton = (ImageButton) findViewById(R.id.next);
		if (nextButton != null)
			nextButton.setOnClickListener(this);

		ImageButton indicatorShuffle =
			(ImageButton) findViewById(R.id.indicator_shuffle);
		if (indicatorShuffle != null)
			indicatorShuffle.setOnClickListener(this);

		ImageButton indicatorRepeat =
			(ImageButton) findViewById(R.id.indicator_repeat);
		if (indicatorRepeat != null)
			indicatorRepeat.setOnClickListener(this);

		// The layout must contain the recycler view: it and its adapter are used without null
		// checks in many methods below.
		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);

		// use a linear layout manager
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		if (themeColor == -1)
			themeColor = AppInfo.getAppNameResId(this);

		boolean refreshRequired = false;
		// A non-null bundle means the activity is being recreated, so the dialog, title and
		// refresh state saved by onSaveInstanceState are restored before any playlist work starts.
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean(PREF_SHOWING_TRACK_INFO);

			lastBadHtml =
				savedInstanceState.getString(PREF_LAST_BAD7_HTML);

			pendingItem =
				savedInstanceState.<AudioItem>getParcelable
				(PREF_GETTING_TRACK_INFO);
			// A track-info fetch was under way when the activity was recreated, so the playlist is
			// reloaded with max age 0 to have it ready.
			if (pendingItem != null)
				refreshRequired = true;
			trackInfoTitle =
				savedInstanceState.getString(PREF_TRACK_INFO_TITLE);
			trackInfoAlbum =
				savedInstanceState.getString(PREF_TRACK_INFO_ALBUM);
			trackInfoArtist =
				savedInstanceState.getString(PREF_TRACK_INFO_ARTIST);
			trackInfoYear =
				savedInstanceState.getString(PREF_TRACK_INFO_YEAR);
			trackInfoShoutcast = savedInstanceState
					.getString(PREF_TRACK_INFO_SHOUTCAST);
			trackInfoDescription = savedInstanceState
					.getString(PREF_TRACK_INFO_DESCRIPTION);
			trackInfoScrollY = savedInstanceState
					.getInt(PREF_TRACK_INFO_SCROLL_Y, 0);

			statusText = savedInstanceState.getString(PREF_STATUS_TEXT);
			if (statusText != null) {
				// setTrackTitle writes the value back into statusText and shows it in the title
				// view.
				setTrackTitle(statusText);
			}

			progressStartPending = savedInstanceState.getBoolean(PREF_START_PROGRESS);
			needRefreshAction =
				savedInstanceState.getBoolean(PREF_NEED_REFRESH_ACTION);
			playlistExpandable =
				savedInstanceState.getBoolean(PREF_PLAYLIST_IS_EXPANDABLE);
		}

		Intent intent = getIntent();
		// Only a fresh start reads AutoPlayTrack; after recreation the -1 default stays. The track
		// is played once the list and service are both ready.
		if (intent != null && savedInstanceState == null) {
			autoPlayTrack =
				intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}

		startPlaybackPending = false;
		// When the manager is idle: an expandable playlist is loaded from its saved JSON with max
		// age 0 if track info is showing or pending, or one day (86,400,000 ms) otherwise; a fixed
		// playlist is built directly from the resource arrays.
		if (!Audio554135_PlaylistManager.isLoadingOrExpanding(this)) {
			playlistExpandable =
				Playlist.isExpandable(this, R.array.Audio554135_track_types, R.array
					.Audio554135_track_files);
			if (playlistExpandable) {
				// Expandable playlists keep the refresh menu item.
				needRefreshAction = true;
				loadPlaylist(showingTrackInfo || refreshRequired ? 0 :
					TimeUnit.DAYS.toMillis(1));
			} else {
				Playlist.PlaylistBuilder builder =
					new Playlist.PlaylistBuilder(this);
				builder.folder = "Audio554135/playlist_61";
				Playlist.PlaylistBuilder trackBuilder =
					builder.addTracks(this,
						R.array.Audio554135_track_files,
						R.array.Audio554135_track_titles, R.array
							.Audio554135_track_descriptions, R.array.Audio554135_track_types);
				// The id is this class's name, and the folder matches the one expandPlaylist gives
				// the manager.
				trackBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
				trackBuilder.shuffleMode = getShuffleMode();
				trackBuilder.repeatMode = getRepeatMode();
				trackBuilder.id = this.getClass().getName();
				playlist = trackBuilder.build();
				populateList();
			}
		} else {
			// The manager is already busy. On a fresh start expandability is worked out so the
			// menu knows about the refresh item; on recreation the restored values stand. The
			// spinner then follows the running job.
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(
						this,
						R.array.Audio554135_track_types,
						R.array.Audio554135_track_files);
				needRefreshAction = playlistExpandable;
			}
			if (Audio554135_PlaylistManager.isLoadingOrExpanding(this)) {
				startRefreshing();
			}
		}
		// volume buttons control the music stream
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdHelper.loadAd(this,
			(LinearLayout)findViewById(R.id.contentAdLayout));

		WindowManager windowManager =
			(WindowManager) getSystemService(Context.WINDOW_SERVICE);
		Display display = windowManager.getDefaultDisplay();
		if (display != null) {
			displayRotation = display.getRotation();
		}

		// -1 tells setThemeColors to derive the tints from the toolbar theme.
		setThemeColors(-1);
	}

	/**
	 * Whether the options menu keeps the refresh item; set only for expandable playlists or
	 * restored from the bundle.
	 */
	private boolean needRefreshAction;


	private int displayRotation = -1;

	/**
	 * Sets the primary tint from the argument, or from the toolbar theme's text colour when the
	 * argument is -1. The secondary tint is derived from that text colour and the primary, and
	 * equals the primary when no toolbar theme exists. Primary goes on play, pause, previous,
	 * next, title and time labels; secondary on the shuffle and repeat indicators.
	 */
	private void setThemeColors(int controlsColor) {
		if (controlsColor == -1) {
			int themeRes =
					ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
			// With -1 and no toolbar theme, the previous primary tint stays in place.
			if (themeRes != 0) {
				primaryTint = ThemeUtils.getControlColor(
						ThemeUtils.getTextColor(this, themeRes));
			}
		} else {
			primaryTint = controlsColor;
		}

		secondaryTint = primaryTint;
		int themeRes =
			ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
		if (themeRes != 0) {
			secondaryTint = ThemeUtils.getSecondaryColor(
					ThemeUtils.getTextColor(this, themeRes), primaryTint);
		}

		ImageView playButton = (ImageView) findViewById(R.id.play);
		if (playButton != null)
			playButton.setColorFilter(primaryTint, PorterDuff.Mode.SRC_IN);

		ImageView pauseButton = (ImageView) findViewById(R.id.pause);
		if (pauseButton != null)
			pauseButton.setColorFilter(primaryTint, PorterDuff.Mode.SRC_IN);

		TextView title = (TextView) findViewById(R.id.track_title);
		if (title != null)
			title.setTextColor(primaryTint);

		TextView timeCurrent =
			(TextView) findViewById(R.id.time_current);
		if (timeCurrent != null)
			timeCurrent.setTextColor(primaryTint);

		ImageView prevButton = (ImageView) findViewById(R.id.prev);
		if (prevButton != null)
			prevButton.setColorFilter(primaryTint, PorterDuff.Mode.SRC_IN);

		ImageView nextButton = (ImageView) findViewById(R.id.next);
		if (nextButton != null) {
			nextButton
					.setColorFilter(primaryTint, PorterDuff.Mode.SRC_IN);
		}

		ImageView shuffle =
			(ImageView) findViewById(R.id.indicator_shuffle);
		if (shuffle != null) {
			shuffle.setColorFilter(secondaryTint,
				PorterDuff.Mode.SRC_IN);
		}

		ImageView repeat =
			(ImageView) findViewById(R.id.indicator_repeat);
		if (repeat != null) {
			repeat.setColorFilter(secondaryTint, PorterDuff.Mode.SRC_IN);
		}

		TextView timeTotal =
			(TextView) findViewById(R.id.time_total);
		if (timeTotal != null)
			timeTotal.setTextColor(primaryTint);
	}

	/**
	 * A controls colour of -1 leaves the controls background alone. sigColor always goes to
	 * setThemeColors, so -1 there re-derives the tints from the theme.
	 */
	@Override
	protected final void onToolbarColorsChanged(int playerControlsColor,
										 int sigColor) {

		if (playerControlsColor != -1) {

			musicControlsColor = playerControlsColor;

			LinearLayout musicContainer = (LinearLayout)
					findViewById(R.id.music_controls);
			if (musicContainer != null)
				musicContainer.setBackgroundColor(musicControlsColor);
		}

		setThemeColors(sigColor);
	}

	/**
	 * Lowercases the type name and appends a suffix, giving "audio_event".
	 */
	private static String getEventName() {
		return "" + "Audio".toLowerCase() + "_event";
	}

	/**
	 * Posted to the handler so closing the progress dialog after a failed asset read runs on the
	 * thread that owns the dialogs.
	 */
	static class AssetFailureRunnable implements Runnable {
		Audio554135 owner;
		AudioItem item;

		AssetFailureRunnable(Audio554135 owner, AudioItem item) {
			this.owner = owner;
			this.item = item;
		}

		@Override
		public void run() {
			if (owner != null) {
				owner.showingTrackInfo = false;

				owner.removeDialog(DIALOG_GETTING_TRACK_INFO);
			}
		}
	}

	/**
	 * Posted when the progress dialog is prepared with no pending item; it clears the pending
	 * state and closes the dialog.
	 */
	static class MissingItemRunnable implements Runnable {
		Audio554135 owner;

		MissingItemRunnable(Audio554135 owner) {
			this.owner = owner;
		}

		@Override
		public void run() {
			if (owner != null) {
				owner.showingTrackInfo = false;
				owner.pendingItem = null;

				owner.removeDialog(DIALOG_GETTING_TRACK_INFO);
			}
		}
	}

	/**
	 * Receives file or asset metadata for a non-stream track, fills the track-info fields and
	 * swaps the progress dialog for the info dialog.
	 */
	static class TrackInfoLoadCallback implements
			TrackInfoCallback {
		AtomicReference<Audio554135> hostActivity =
				new AtomicReference<Audio554135>();
		AudioItem item;

		TrackInfoLoadCallback(Audio554135 hostActivity, AudioItem item) {
			this.hostActivity.set(hostActivity);
			this.item = item;
		}

		/**
		 * Only non-empty metadata fields overwrite the stored values, so a title with length 0
		 * keeps the value already held. The fields are assumed non-null, since length() is called
		 * on each.
		 */
		@Override
		public void onTrackInfo(final TrackInfo metaData) {
			if (metaData == null) {
				onFailure();
				return;
			}
			final Audio554135 activity = hostActivity.get();
			if (activity != null) {
				activity.metadataTask = null;

				if (metaData != null) {
					if (metaData.title.length() > 0)
						activity.trackInfoTitle = metaData.title;
					if (metaData.artist.length() > 0)
						activity.trackInfoArtist = metaData.artist;
					if (metaData.album.length() > 0)
						activity.trackInfoAlbum = metaData.album;
					if (metaData.year.length() > 0)
						activity.trackInfoYear = metaData.year;
				}

				// The dialog swap is posted to the handler, so it runs on the thread that created
				// the handler, the one that built the activity.
				if (activity.handler != null) {
					activity.handler.post(new Runnable() {
						public void run() {
							activity.removeDialog(DIALOG_GETTING_TRACK_INFO);
							activity.showingTrackInfo = true;
							activity.showDialog(DIALOG_TRACK_INFO);
						}
					});
				}
			}
		}

		/**
		 * Clears the task and pending item at once; closing the dialog is left to a posted
		 * AssetFailureRunnable.
		 */
		void onFailure() {
			Audio554135 activity = hostActivity.get();
			if (activity != null) {
				activity.metadataTask = null;
				activity.pendingItem = null;

				if (activity.handler != null)
					activity.handler.post(new AssetFailureRunnable(activity, item));
			}
		}

	}

	/**
	 * Fills the track-info fields for a stream item from station data and shows the info dialog.
	 * The task and pending item are cleared before the post; the dialog work runs later on the
	 * handler thread.
	 */
	void showTrackInfo(final AudioItem item,
							   final ShoutcastInfo iceInfo) {
		metadataTask = null;
		pendingItem = null;

		if (handler != null) {
			handler.post(new Runnable() {
				public void run() {
					removeDialog(DIALOG_GETTING_TRACK_INFO);

					// null, or the very object returned by ShoutcastInfo.empty(), counts as no
					// station data: the title is the item title alone and the station block is
					// empty.
					if (iceInfo == null || iceInfo == ShoutcastInfo.empty()) {
						trackInfoTitle = item.title;
						trackInfoShoutcast = "";
					} else {
						String crlf = System.getProperty("line.separator");
						if (iceInfo.getSongTitle().length() > 0) {
							// Two line separators set the current song apart, e.g. "Radio One",
							// then a blank line, then "Song A".
							trackInfoTitle = item.title + crlf + crlf +
									iceInfo.getSongTitle();
						} else {
							trackInfoTitle = item.title;
						}

						StringBuilder builder =
								new StringBuilder();
						// A status of 0 reads as offline and any other value as online. Then
						// follow lines for current and unique listeners, peak, maximum and
						// bitrate, each after a line separator.
						builder.append(getString((iceInfo.status != 0) ?
										R.string.metadata_status_online :
										R.string.metadata_status_offline))
								.append(crlf).append(getString(
								R.string
										.metadata_current_listeners,
								iceInfo.currentListeners,
								iceInfo.uniqueListeners))
								.append(crlf).append(getString(
								R.string
										.metadata_peak_listeners,
								iceInfo.peakListeners))
								.append(crlf).append(getString(
								R.string
										.metadata_max_listeners,
								iceInfo.maxListeners))
								.append(crlf).append(getString(
								R.string
										.metadata_bitrate,
								iceInfo.bitrate));
						trackInfoShoutcast = builder.toString();
					}
					// Streams supply no artist, album or year, so those sections are emptied and
					// hidden, and the scroll position starts at the top.
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = item.description;
					trackInfoScrollY = 0;

					showingTrackInfo = true;
					showDialog(DIALOG_TRACK_INFO);
					isNewStatus(item.uri);
				}
			});
		}
	}

	/**
	 * True only for a non-null URL that differs from the last failing one. Example: lastBadHtml
	 * "u1" with html "u1" gives false, so onPrepareDialog shows the dialog with empty station data
	 * instead of fetching again.
	 */
	private boolean isNewStatus(String html) {
		if (html != null && !html.equals(lastBadHtml))
			return true;
		return false;
	}

	/**
	 * Holds the activity weakly, so a task finishing after the activity is collected only drops
	 * its result.
	 */
	static final class MetadataLoadCallback implements MetadataTask.LoadCallback {
		WeakReference<Audio554135> hostActivity =
				new WeakReference<Audio554135>(null);
		AudioItem item;

		MetadataLoadCallback(Audio554135 hostActivity, AudioItem item) {
			this.hostActivity =
					new WeakReference<Audio554135>(hostActivity);
			this.item = item;
		}

		@Override
		public void onLoaded(final ShoutcastInfo shoutcastInfo) {
			Audio554135 activity = hostActivity.get();
			if (activity != null)
				activity.showTrackInfo(item, shoutcastInfo);
		}

		/**
		 * Only codes -1 and -3 mark the URL as failing; other codes leave lastBadHtml unchanged,
		 * so the next request tries that URL again.
		 */
		@Override
		public void onError(String url, int code) {
			Audio554135 activity = hostActivity.get();
			if (activity != null && (code == -3 || code == -1))
				activity.lastBadHtml = url;
		}
	}

	/**
	 * Binds to AudioService once, registers the three local receivers, and then shows the no-track
	 * state until the connection callback fills in real values.
	 */
	public void onStart() {
		super.onStart();

		playerType = PodcastPreferences.getPlayerType(this);
		
		// bindRequested blocks a second bind while the first is still pending; onStop resets both
		// flags.
		if (!serviceBound && !bindRequested) {
			bindRequested = true;
			Intent audioIntent = new Intent(
					"com.mivorio.dev661033.app997082.audio.action.START", null,
					this, AudioService.class);
			audioIntent.putExtra("com.mivorio.dev661033.app997082.extra.PLAYER_TYPE", 0);
			bindService(audioIntent, audioServiceConnection,
				Context.BIND_AUTO_CREATE);
		}

		// Each receiver is created and registered only when its field is null, so a repeated
		// onStart does not register it twice.
		if (serviceReceiver == null) {
			IntentFilter filter =
					new IntentFilter("com.mivorio.dev661033.app997082.broadcast.STATE_CHANGED");
			filter.addAction("com.mivorio.dev661033.app997082.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.mivorio.dev661033.app997082.broadcast.POSITION_CHANGED");
			filter.addAction("com.mivorio.dev661033.app997082.broadcast.TRACK_CHANGED");
			filter.addAction("com.mivorio.dev661033.app997082.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			serviceReceiver = new AudioServiceReceiver();
			if (serviceReceiver != null)
				localBroadcastManager.registerReceiver(serviceReceiver, filter);
		}

		if (ringtoneReceiver == null) {
			IntentFilter filter = new IntentFilter(
					"com.mivorio.dev661033.app997082.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.mivorio.dev661033.app997082.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null)
				localBroadcastManager.registerReceiver(ringtoneReceiver, filter);
		}

		if (playlistReceiver == null) {
			IntentFilter filter = new IntentFilter(
					"com.mivorio.dev661033.app997082.Audio554135.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.mivorio.dev661033.app997082.Audio554135.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.mivorio.dev661033.app997082.Audio554135.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.mivorio.dev661033.app997082.Audio554135.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.mivorio.dev661033.app997082.Audio554135.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null)
				localBroadcastManager.registerReceiver(playlistReceiver, filter);
		}

		refreshPlaybackUi();
	}

	/**
	 * Applies only to expandable playlists: an EXPANDED status expands again, and a SAVED status
	 * reloads the file if it is older than one day. Other statuses do nothing.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();
		if (playlistExpandable) {
			AdHelper.refresh();

			PlaylistStatus status =
					Audio554135_PlaylistManager.getStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else
				if (status == PlaylistStatus.SAVED) {
					loadPlaylist(TimeUnit.DAYS.toMillis(1));
				}
		}
	}

	/**
	 * On connect: reads the service, redraws the controls, restarts the blink if paused, then
	 * reconciles playlists. An empty service list receives ours. A matching one replaces ours, so
	 * screen and service share one object and its index. A different playlist is left playing
	 * untouched.
	 */
	private ServiceConnection audioServiceConnection =
		new ServiceConnection() {
			@Override
			public void onServiceConnected(ComponentName name,
						IBinder binder) {
				audioService =
					(AudioService) ((ServiceBinder) binder).serviceReference.get();
				serviceBound = true;
				refreshPlaybackUi();
				if (audioService != null &&
						isCurrentPlaylistActive() &&
						audioService.getState() ==
								AudioService.PlaybackState.Paused) {
					if (blinker != null)
						blinker.start();
				}

				if (playlist != null &&
					audioService != null) {
					Playlist servicePlaylist =
						audioService.getPlaylist();
					if (servicePlaylist == null ||
						servicePlaylist.size() == 0) {
						audioService.setPlaylist(playlist);
						audioService.resumePosition = 0;
						audioService.setAutoResume(false);
					} else {
						if (playlist.isSamePlaylist(servicePlaylist)) {
							playlist = servicePlaylist;
							audioService.resumePosition = 0;
							audioService.setAutoResume(false);
							PlaylistAdapter adapter =
								(PlaylistAdapter) recyclerView.getAdapter();
							if (adapter != null)
								adapter.setPlaylist(servicePlaylist);
						}
					}
					// A launch-requested track takes priority over a pending start at track 0;
					// either request is used once and cleared.
					if (autoPlayTrack >= 0) {
						playTrack(autoPlayTrack);
						autoPlayTrack = -1;
						startPlaybackPending = false;
					} else
						if (startPlaybackPending) {
							playTrack(0);
							startPlaybackPending = false;
						}
				}

				updateShuffleIcon(getShuffleMode());
				updateRepeatIcon(getRepeatMode());
			}

			@Override
			public void onServiceDisconnected(ComponentName name) {
				// Only the flag is cleared; audioService keeps the last reference until onDestroy.
				serviceBound = false;
			}
		};

	/**
	 * On connect the cache service is told its current cache file first and then merges this
	 * screen's cache file into it.
	 */
	private ServiceConnection cacheServiceConnection =
			new ServiceConnection() {

				@Override
				public void onServiceConnected(ComponentName name, IBinder service) {
					audioCacheService =
							(AudioCacheService) ((ServiceBinder) service).serviceReference.get();
					cacheBound = true;
					audioCacheService.setCurrentCache("audio_cache.dat");
					audioCacheService.mergeCache("Audio554135_cache.dat");
				}

				@Override
				public void onServiceDisconnected(ComponentName name) {
					cacheBound = false;
					cacheTask = null;
				}

			};

	@Override
	public void onPause() {
		super.onPause();
		// The list position and the playlist's player state and index are written on every pause.
		savePlaybackState();
		retainingInstance = false;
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
	public final void reloadAds() {
		super.reloadAds();
		AdHelper.loadAd(this,
				(LinearLayout) findViewById(R.id.contentAdLayout));
	}

	/**
	 * Saves the playlist, cancels the sync task, unbinds and unregisters everything onStart set
	 * up, and drops cached views.
	 */
	public void onStop() {
		super.onStop();
		if (playlistExpandable) {
			// No save request is sent while the manager is already saving or expanding.
			if (!Audio554135_PlaylistManager
					.isSavingOrExpanding(this)) {
				savePlaylist();
			}
		}

		if (syncTask != null) {
			syncTask.cancel(true);
			syncTask = null;
		}

		// Unbinds when a bind was merely requested as well as when it completed, and resets both
		// flags so the next onStart binds again.
		if (serviceBound || bindRequested) {
			unbindService(audioServiceConnection);
			serviceBound = false;
			bindRequested = false;
		}
		if (serviceReceiver != null) {
			localBroadcastManager.unregisterReceiver(serviceReceiver);
			serviceReceiver = null;
		}
		if (ringtoneReceiver != null) {
			localBroadcastManager.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}
		if (playlistReceiver != null) {
			localBroadcastManager.unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}
		// Nulling the cached views makes the next update look them up again.
		trackTitleView = null;
		seekBar = null;

		// startBlink stops the blinker and leaves the time visible; stopRefreshing collapses the
		// spinner and clears the pending flag.
		startBlink();
		stopRefreshing();
	}

	@Override
	public void onDestroy() {
		// A running metadata task is cancelled so its callback does not act on a destroyed
		// activity.
		if (metadataTask != null) {
			metadataTask.cancel(true);
			metadataTask = null;
		}
		pendingItem = null;
		audioService = null;
		super.onDestroy();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {		
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);

		// The pending item is stored only when present; a missing key reads back as null in
		// onCreate.
		if (pendingItem != null)
			savedInstanceState.putParcelable(PREF_GETTING_TRACK_INFO, pendingItem);
		savedInstanceState.putString(PREF_LAST_BAD7_HTML, lastBadHtml);

		savedInstanceState.putBoolean(PREF_SHOWING_TRACK_INFO, showingTrackInfo);
		// The dialog's scroll offset is read only while it is showing and its view exists;
		// otherwise the previously stored value is kept and not written.
		if (showingTrackInfo && trackInfoView != null) {
			View view = trackInfoView.findViewById(R.id.scrollview);
			if (view != null) {
				trackInfoScrollY = view.getScrollY();
				savedInstanceState.putInt(PREF_TRACK_INFO_SCROLL_Y,
						trackInfoScrollY);
			}
		}

		savedInstanceState.putString(PREF_TRACK_INFO_TITLE,
				trackInfoTitle);
		savedInstanceState.putString(PREF_TRACK_INFO_ALBUM,
				trackInfoAlbum);
		savedInstanceState.putString(PREF_TRACK_INFO_ARTIST,
				trackInfoArtist);
		savedInstanceState.putString(PREF_TRACK_INFO_YEAR,
				trackInfoYear);
		savedInstanceState.putString(PREF_TRACK_INFO_DESCRIPTION,
				trackInfoDescription);
		savedInstanceState.putString(PREF_TRACK_INFO_SHOUTCAST,
				trackInfoShoutcast);

		savedInstanceState.putBoolean(PREF_START_PROGRESS, progressStartPending);
		savedInstanceState.putBoolean(PREF_NEED_REFRESH_ACTION,
			needRefreshAction);
		savedInstanceState.putBoolean(PREF_PLAYLIST_IS_EXPANDABLE,
			playlistExpandable);
		savedInstanceState.putString(PREF_STATUS_TEXT, statusText);
	}

	@Override    
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		// Always call the superclass so it can restore the view hierarchy
		super.onRestoreInstanceState(savedInstanceState);  
	}

	/**
	 * Starts the manager service to rebuild the playlist from resource arrays. An empty playlist
	 * with folder, source, modes and id is placed in the manager's static slot before
	 * startService, and the extras carry the array ids, the JSON file name and a request to save
	 * after expanding.
	 */
	private void expandPlaylist() {
		Intent intent = new Intent(
				"com.mivorio.dev661033.app997082.Audio554135.PlaylistManager.action.EXPAND",
				null,
				getApplicationContext(), Audio554135_PlaylistManager.class);
		Playlist.PlaylistBuilder builder =
			new Playlist.PlaylistBuilder(this);
		builder.folder = "Audio554135/playlist_61";
		builder.source = Playlist.PlaylistSource.AUTOMATIC;
		builder.shuffleMode = getShuffleMode();
		builder.repeatMode = getRepeatMode();
		builder.id = this.getClass().getName();
		Audio554135_PlaylistManager.setCurrentPlaylist(builder.build());
		intent.putExtra("com.mivorio.dev661033.app997082.PlaylistManager.extra.FILES_RES_ID",
				R.array.Audio554135_track_files);
		intent.putExtra("com.mivorio.dev661033.app997082.PlaylistManager.extra.TITLES_RES_ID",
				R.array.Audio554135_track_titles);
		intent.putExtra("com.mivorio.dev661033.app997082.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
				R.array.Audio554135_track_descriptions);
		intent.putExtra("com.mivorio.dev661033.app997082.PlaylistManager.extra.TRACK_TYPES_RES_ID",
				R.array.Audio554135_track_types);
		intent.putExtra("com.mivorio.dev661033.app997082.PlaylistManager.extra.FILENAME",
			"Audio554135_playlist.json");
		intent.putExtra("com.mivorio.dev661033.app997082.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		startRefreshing();
	}

	/**
	 * Creates the adapter on first use, or gives the existing one the new playlist. It then
	 * restores the scroll position and, if the service is bound, handles a pending auto-play.
	 */
	private void populateList() {
		if (recyclerView == null)
			return;

		if (recyclerView.getAdapter() == null) {
			recyclerView.setAdapter(new PlaylistAdapter(this, this, this,
					playlist, R.layout.audio_list_row_audio554135));
		} else {
			PlaylistAdapter list =
				(PlaylistAdapter)recyclerView.getAdapter();
			if (list != null) {
				list.setPlaylist(playlist);
			}
		}

		restoreListPosition();

		if (playlist != null &&
				audioService != null) {
			if (autoPlayTrack >= 0) {
				boolean sameList =
						playlist.isSamePlaylist(audioService.getPlaylist());
				// Plays only when the service is stopped, or paused on another playlist. The
				// request is cleared even when it does not play; for example, the service playing
				// this list with autoPlayTrack 5 leaves the current track running.
				if (audioService.isStopped() || (audioService.isPaused() && !sameList)) {
					playTrack(autoPlayTrack);
				}
				autoPlayTrack = -1;
				startPlaybackPending = false;
			} else
				if (startPlaybackPending) {
					boolean sameList =
							playlist.isSamePlaylist(audioService.getPlaylist());
					if (audioService.isStopped() || (audioService.isPaused() && !sameList)) {
						playTrack(0);
					}
					startPlaybackPending = false;
				}
		}
	}

	@Override
	public final void onItemClick(int index) {
		// Negative indexes, such as a position that no longer exists, are ignored.
		if (index < 0)
			return;

		playTrack(index);

		getEventName();
		getString(R.string.Audio554135_activity_title);
	}

	/**
	 * Sets the playlist's index first, then, if the adapter has that row and the service exists,
	 * gives the service this playlist and sends a play intent with the index. It binds with the
	 * same intent if not yet bound.
	 */
	private void playTrack(int index) {
		if (playlist != null)
			playlist.setCurrentIndex(index);
		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		AudioItem item = adapter != null ?
				adapter.getItem(index) : null;
		if (item != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.resumePosition = 0;
			audioService.setAutoResume(false);

			Intent intent = new Intent(audioService.getPlayAction(), null,
				this,
				audioService.getClass());
			intent.putExtra("com.mivorio.dev661033.app997082.extra.TRACK_INDEX", index);

			// The play intent is started even when the service is bound, so the command travels as
			// an intent.
			startService(intent);

			// Forces setTrackTitle to look the title view up again.
			trackTitleView = null;

			if (!serviceBound) {
				bindRequested = true;
				bindService(intent, audioServiceConnection,
					Context.BIND_AUTO_CREATE);
			} else {
				refreshPlaybackUi();
			}
		}
	}

	/**
	 * Named preferences for shuffle and repeat modes, separate from the activity-private
	 * preferences that hold the list position.
	 */
	private SharedPreferences getPrefs() {
		return getSharedPreferences("com.mivorio.dev661033.app997082.AudioActivity",
				MODE_PRIVATE);
	}

	/**
	 * Applies the repeat mode to the service, the playlist and the icon, stores it with commit,
	 * and shows the advisory toast if given.
	 */
	private void setRepeatMode(Playlist.RepeatMode mode,
							   String advisory) {
		if (audioService != null)
			audioService.setRepeatMode(mode);
		if (playlist != null)
			playlist.repeatMode = mode;
		updateRepeatIcon(mode);

		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE",
						mode.name());
				editor.commit();
			}
		}

		if (advisory != null && advisory.length() > 0) {
			showToast(advisory);
		}
	}

	/**
	 * Applies the shuffle mode to both playlists, shuffling them when it is turned on, updates the
	 * icon, stores the mode and shows the advisory.
	 */
	private void setShuffleMode(Playlist.ShuffleMode mode,
								String advisory) {
		if (playlist != null) {
			playlist.shuffleMode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE)
				playlist.shuffle();
		}

		Playlist servicePlaylist =
				audioService != null ? audioService.getPlaylist() : null;
		if (servicePlaylist != null) {
			servicePlaylist.shuffleMode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE) {
				// The service list is shuffled again only when hasSameOrder says its order differs
				// from the just-shuffled local list. No service playlist counts as different, and
				// the same object, adopted in onServiceConnected, is not shuffled twice.
				boolean hasOtherTracks =
						playlist != null ?
								!servicePlaylist.hasSameOrder(playlist) : true;
				if (hasOtherTracks) {
					servicePlaylist.shuffle();
				}
			}
		}

		updateShuffleIcon(mode);

		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE",
						mode.name());
				editor.commit();
			}
		}

		if (advisory != null && advisory.length() > 0) {
			showToast(advisory);
		}
	}

	/**
	 * Because getSavedRepeatMode supplies OFF when nothing is stored, the playlist and service
	 * fallbacks are reached only when getPrefs returns null. getShuffleMode works the same way
	 * with SEQUENTIAL.
	 */
	private Playlist.RepeatMode getRepeatMode() {
		Playlist.RepeatMode mode = getSavedRepeatMode();
		if (mode == null) {
			if (playlist != null)
				mode = playlist.repeatMode;
			else
				if (audioService != null)
					mode = audioService.getRepeatMode();
				else
					mode = Playlist.RepeatMode.OFF;
		}
		return mode;
	}

	private Playlist.ShuffleMode getShuffleMode() {
		Playlist.ShuffleMode mode = getSavedShuffleMode();
		if (mode == null) {
			if (playlist != null)
				mode = playlist.shuffleMode;
			else
				if (audioService != null)
					mode = audioService.getShuffleMode();
				else
					mode = Playlist.ShuffleMode.SEQUENTIAL;
		}
		return mode;
	}

	private Playlist.RepeatMode getSavedRepeatMode() {
		Playlist.RepeatMode mode = null;
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			String modeName =
					prefs.getString("REPEAT_MODE",
							Playlist.RepeatMode.OFF.name());
			// valueOf throws if the stored text is not a RepeatMode name; the SEQUENTIAL default
			// for shuffle is handled the same way below.
			mode = Playlist.RepeatMode.valueOf(modeName);
		}
		return mode;
	}

	private Playlist.ShuffleMode getSavedShuffleMode() {
		Playlist.ShuffleMode mode = null;
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			String modeName =
					prefs.getString("PLAYLIST_MODE",
							Playlist.ShuffleMode.SEQUENTIAL.name());
			mode = Playlist.ShuffleMode.valueOf(modeName);
		}
		return mode;
	}

	/**
	 * Scrolls to the index saved by savePlaybackState, or to row 0 when none is stored.
	 */
	private void restoreListPosition() {
		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		if (prefs != null) {
			int listIndex =
					prefs.getInt("listIndex", 0);
			if (layoutManager != null)
				layoutManager.scrollToPosition(listIndex);
		}
	}

	private void savePlaybackState() {
		if (layoutManager != null) {
			// NO_POSITION comes back when no row is fully visible, and is stored as 0.
			int listPosition =
					layoutManager.findFirstCompletelyVisibleItemPosition();
			if (listPosition == RecyclerView.NO_POSITION) {
				listPosition = 0;
			}
			SharedPreferences prefs =
					getPreferences(MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					editor.putInt("listIndex",
							listPosition);
					if (playlist != null) {
						editor.putString("playerState",
								playlist.playerState.name());
						editor.putInt("currentTrack",
								playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}

	/**
	 * Pins the share action to the bar or removes it, keeps the refresh item only for expandable
	 * playlists, and starts a spinner that was requested before the menu existed.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);

		if (showShareAction) {
			MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null) {
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

				if (shareItem != null) {
					shareItem.setShowAsAction(
							MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}

		if (needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (progressStartPending)
				startRefreshing();
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.createOptionsMenu(inflater, menu);
	}

	/**
	 * Checks the submenu entries that match the current shuffle and repeat modes each time the
	 * menu opens.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem shuffleMode;

		shuffleMode = menu.findItem(R.id.shuffle_mode);
		if (shuffleMode != null) {
			SubMenu shuffleModes = shuffleMode.getSubMenu();
			if (shuffleModes != null) {
				int selectedMode;
				if (getShuffleMode() ==
						Playlist.ShuffleMode.SEQUENTIAL) {
					selectedMode = R.id.shuffle_mode_off;
				} else {
					selectedMode = R.id.shuffle_mode_on;
				}
				MenuItem modeItem = shuffleModes.findItem(selectedMode);
				if (modeItem != null) {
					modeItem.setChecked(true);
				}
			}
		}

		MenuItem repeatMode = menu.findItem(R.id.repeat_mode);
		if (repeatMode != null) {
			SubMenu repeatModes = repeatMode.getSubMenu();
			if (repeatModes != null) {
				int selectedMode;
				Playlist.RepeatMode mode = getRepeatMode();
				switch (mode) {
					case OFF:
						selectedMode = R.id.repeat_mode_off;
						break;
					case ONE_TRACK:
						selectedMode = R.id.repeat_mode_single;
						break;
					case ALL_TRACKS:
						selectedMode = R.id.repeat_mode_all;
						break;
					default:
						selectedMode = R.id.repeat_mode_off;
				}
				MenuItem modeItem = repeatModes.findItem(selectedMode);
				if (modeItem != null) {
					modeItem.setChecked(true);
				}
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean consumed = false;

		switch (item.getItemId()) {
			case R.id.goto_current_track:
				// -1 means the playlist has no current track, which produces a toast instead of a
				// scroll.
				if (playlist != null && playlist.getCurrentIndex() != -1) {
					layoutManager.scrollToPosition(playlist.getCurrentIndex());
				} else {
					String text = "" +
							getText(R.string.no_current_track);
					Toast toast = Toast.makeText(this, text, Toast.LENGTH_LONG);
					toast.show();
				}
				consumed = true;
				break;
			// The scroll position is saved before expanding, so populateList restores it when the
			// new list arrives.
			case R.id.refresh:
				savePlaybackState();
				expandPlaylist();

				getEventName();
				getString(R.string.Audio554135_activity_title);

				consumed = true;
				break;
			// The shuffle cases leave consumed false, so the item still reaches
			// super.onOptionsItemSelected after the mode is set.
			case R.id.shuffle_mode_off:
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				break;
			case R.id.shuffle_mode_on:
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				break;
			case R.id.repeat_mode_off:
				// The repeat entries act only when a playlist exists.
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					consumed = true;
				}
				break;
			case R.id.repeat_mode_single:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					consumed = true;
				}
				break;
			case R.id.repeat_mode_all:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					consumed = true;
				}
				break;
			case R.id.stop:
				if (audioService != null) {
					Intent intent = new Intent(audioService.getStopAction(), null,
							this,
							audioService.getClass());
					startService(intent);
				}
				consumed = true;
				break;
			// This statusText is a local that shadows the field, so sharing never changes the
			// saved title.
			case R.id.share:
				String statusText = "";
				// Prefers the service's now-playing title, adding the URL for remote items.
				// Without a current track it uses the playlist's current item, and as a last
				// resort the app name. Example: title "Song" from a remote item gives
				// listening_to("Song") followed by a space and the URL.
				if (audioService != null &&
						audioService.hasCurrentTrack()) {
					String trackTitle = audioService.getNowPlayingText();
					if (trackTitle != null && trackTitle.length() > 0 &&
							!trackTitle.equals(getString(R.string.no_track))) {
						statusText = getString(
								R.string.listening_to, trackTitle);
					}
					AudioItem currentItem = audioService.getCurrentItem();
					if (currentItem != null && currentItem.isRemote()) {
						if (statusText.length() > 0)
							statusText += " ";
						statusText += currentItem.uri;
					}
				} else {
					if (playlist != null) {
						if (playlist.getCurrentIndex() != -1) {
							statusText = getListeningToText(playlist.getCurrentItem());
						}
					}
				}
				if (statusText.length() == 0) {
					statusText = getString(R.string.listening_to,
							AppInfo.getAppName(this, themeColor));
				}

				Intent shareIntent = new Intent(Intent.ACTION_SEND);
				shareIntent.setType("text/plain");
				shareIntent.putExtra(Intent.EXTRA_TEXT, statusText);

				startActivity(shareIntent);

				consumed = true;
				break;
		}

		if (consumed || super.onOptionsItemSelected(item))
			return true;

		return false;
	}

	/**
	 * True only when both objects exist and the shown playlist matches the service's. A true
	 * result guarantees audioService is non-null.
	 */
	private boolean isCurrentPlaylistActive() {
		if (audioService != null && playlist != null)
			return playlist.isSamePlaylist(audioService.getPlaylist());
		return false;
	}

	/**
	 * The menu item id is the track index and the group is the action; the ringtone entry also
	 * requires a device with telephony.
	 */
	@Override
	public final void onCreateItemContextMenu(ContextMenu menu,
											  int index) {
		if (playlist == null || !playlist.isValidIndex(index))
			return;

		AudioItem item = playlist.getItem(index);

		if (item != null) {
			menu.setHeaderTitle(item.title);
			menu.add(MENU_GROUP_TRACK_INFO, index, 0,
					R.string.audio_context_menu_track_info);
		} else
			menu.setHeaderTitle(R.string.audio_context_menu_title);
		if (canSetRingtone && isPhone())
			menu.add(MENU_GROUP_RINGTONE, index, 0,
					R.string.audio_context_menu_ringtone);
		if (canSetNotificationSound)
			menu.add(MENU_GROUP_NOTIFICATION_SOUND, index, 0,
					R.string.audio_context_menu_notification_sound);
		if (canSetAlarmSound)
			menu.add(MENU_GROUP_ALARM_SOUND, index, 0,
					R.string.audio_context_menu_alarm_sound);
		if (canShare)
			menu.add(MENU_GROUP_SHARE, index, 0,
					R.string.audio_context_menu_share);
	}

	/**
	 * Brings the service's state into a newly loaded playlist and hands it to the service; if the
	 * service plays a different playlist, the service is left untouched.
	 */
	private void mergePlaylists(Playlist newPlaylist) {
		if (newPlaylist != null && audioService != null) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				// Callers have already stored the new list in the playlist field, so this compares
				// the service's list with the incoming one.
				if (!servicePlaylist.isEqualTo(playlist)) {
					if (!servicePlaylist.isSamePlaylist(newPlaylist))
						return;

					// The service's index is kept when it still points at the service's current
					// item; otherwise that item is searched in the new list, first as an item and
					// then by URI. Example: index 4 holds another track after a reorder, the item
					// is found at 7, so 7 becomes current.
					int trackIndex = servicePlaylist.getCurrentIndex();
					if (trackIndex == -1 ||
							!AudioItem.same(
									servicePlaylist.getItem(trackIndex),
									audioService.getCurrentItem())) {
						AudioItem item = audioService.getCurrentItem();
						if (item != null) {
							trackIndex = newPlaylist.indexOf(item);
							if (trackIndex == -1)
								trackIndex = newPlaylist.indexOf(item.uri);
						} else {
							trackIndex = -1;
						}
					}

					if (newPlaylist.isValidIndex(trackIndex))
						newPlaylist.setCurrentIndex(trackIndex);
				}
				// The service's playback state is copied even when the playlists were equal and no
				// index work was done.
				newPlaylist.playerState =
						audioService.getState();
			}

			// Reached both after merging and when the service had no playlist, so a bound service
			// always ends up with the new list.
			audioService.setPlaylist(newPlaylist);
			audioService.resumePosition = 0;
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		final int index = item.getItemId();
		// An id of -1 is not a track index from this menu, so the base class handles the item.
		if (index == -1)
			return super.onContextItemSelected(item);

		switch (item.getGroupId()) {
			case MENU_GROUP_TRACK_INFO:
				AudioItem trackInfoItem;
				if (playlist != null &&
						(trackInfoItem = playlist.getItem(index)) != null) {
					// Only the pending item is recorded here; onPrepareDialog starts the fetch
					// when the progress dialog is shown.
					pendingItem = trackInfoItem;
					showDialog(DIALOG_GETTING_TRACK_INFO);
				}
				break;
			case MENU_GROUP_RINGTONE:
				if (canSetRingtone) {
					// The write-settings permission is secured first, and the storage permission
					// after it.
					if (canWriteSettings())
						handleStoragePermission(TYPE_RINGTONE, index);
					else
						handleSettingsPermission(TYPE_RINGTONE, index);
				}
				break;
			case MENU_GROUP_NOTIFICATION_SOUND:
				if (canSetNotificationSound) {
					if (canWriteSettings())
						handleStoragePermission(TYPE_NOTIFICATION_SOUND, index);
					else
						handleSettingsPermission(TYPE_NOTIFICATION_SOUND, index);
				}
				break;
			case MENU_GROUP_ALARM_SOUND:
				if (canSetAlarmSound) {
					if (canWriteSettings())
						handleStoragePermission(TYPE_ALARM, index);
					else
						handleSettingsPermission(TYPE_ALARM, index);
				}
				break;
			case MENU_GROUP_SHARE:
				if (canShare) {
					Intent intent = null;
					if (playlist != null) {
						AudioItem sharedItem = playlist.getItem(index);
						if (sharedItem != null) {
							String description = getListeningToText(sharedItem);
							if (description.length() == 0)
								description = getString(R.string.listening_to,
										AppInfo.getAppName(this, themeColor));

							intent = new Intent(Intent.ACTION_SEND);
							intent.setType("text/plain");
							intent.putExtra(Intent.EXTRA_TEXT, description);
						} else {
							Toast.makeText(this,
									R.string.error_could_not_get_selected_item,
									Toast.LENGTH_LONG).show();
						}
					} else {
						Toast.makeText(this,
								R.string.error_no_playlist,
								Toast.LENGTH_LONG).show();
					}
					if (intent != null)
						startActivity(intent);
				}
				break;
			case MENU_GROUP_CACHE_ON_DEMAND:
				AudioItem queueItem = playlist != null ?
						playlist.getItem(index) : null;
				// Only remote items that are not live streams can be cached. The bound service is
				// called directly; otherwise an intent asks AudioCacheService to download without
				// auto-playing.
				if (queueItem != null && queueItem.isRemote()) {
					if (!queueItem.type.isLiveStream()) {
						if (audioCacheService != null) {
							audioCacheService.download(
									queueItem.uri);
						} else {
							Intent cacheIntent = new Intent("com.mivorio.dev661033.app997082.AudioCache.action.DOWNLOAD",
									null,
									getApplicationContext(),
									AudioCacheService.class);
							cacheIntent.putExtra("com.mivorio.dev661033.app997082.extra.FROM_URI",
									queueItem.uri);
							cacheIntent.putExtra("com.mivorio.dev661033.app997082.extra.AUTOPLAY", false);
							startService(cacheIntent);
						}
					}
				}
				break;
			case MENU_GROUP_CANCEL_ITEM_CACHE:
				if (playlist != null && audioCacheService != null) {
					AudioItem cancelDownloadItem = playlist.getItem(index);
					if (cancelDownloadItem != null) {
						audioCacheService.cancelDownload(
								cancelDownloadItem.uri);
					}
				}
				break;
			case MENU_GROUP_REMOVE_ITEM_FROM_CACHE:
				AudioItem deleteItem = playlist != null ?
						playlist.getItem(index) : null;
				if (deleteItem != null) {
					// With the cache service bound the file is deleted directly; otherwise a
					// delete intent carries the item's URI.
					if (audioCacheService != null) {
						audioCacheService.deleteCacheFile(
								deleteItem.uri);
					} else {
						String from = deleteItem.uri;
						Intent deleteIntent = new Intent(
								"com.mivorio.dev661033.app997082.AudioCache.action.DELETE",
								null,
								getApplicationContext(),
								AudioCacheService.class);
						deleteIntent.putExtra("com.mivorio.dev661033.app997082.extra.FROM_URI",
								from);
						startService(deleteIntent);
					}
				}
				break;
			case MENU_GROUP_CACHE_AND_PLAY_ITEM:
				AudioItem cacheAndPlayItem = playlist != null ?
						playlist.getItem(index) : null;
				// Builds a play intent for this track and playlist, wraps it in a PendingIntent
				// fired after the download finishes, and also passes a PendingIntent that reloads
				// the saved playlist JSON. Each PendingIntent takes its request code from
				// IdGenerator.next(), so separate requests do not match one existing
				// PendingIntent.
				if (cacheAndPlayItem != null && cacheAndPlayItem.isRemote()) {
					if (!cacheAndPlayItem.type.isLiveStream()) {
						int pendingRequestId = IdGenerator.next();
						Playlist autoPlaylist = playlist;
						String title = cacheAndPlayItem.title;
						Intent startServiceIntent = new Intent("com.mivorio.dev661033.app997082.audio.action.PLAY",
								null,
								this,
								AudioService.class);
						startServiceIntent.putExtra("com.mivorio.dev661033.app997082.extra.TRACK_INDEX",
								index);
						startServiceIntent.putExtra("com.mivorio.dev661033.app997082.extra.PLAYER_TYPE",
								0);
						if (autoPlaylist != null)
							startServiceIntent.putExtra("com.mivorio.dev661033.app997082.extra.PLAYLIST_ID",
									autoPlaylist.id);
						startServiceIntent.putExtra("com.mivorio.dev661033.app997082.extra.PLAYLIST_MANAGER_PREFIX",
								Audio554135_PlaylistManager.getActionPrefix());
						if (title != null && !title.isEmpty())
							startServiceIntent.putExtra("com.mivorio.dev661033.app997082.extra.TITLE", title);

						Intent loadIntent =
								Audio554135_PlaylistManager
										.createLoadIntent(this,
												"Audio554135_playlist.json");
						PendingIntent autoLoadIntent =
								PendingIntent.getService(this,
										IdGenerator.next(), loadIntent, 0);
						startServiceIntent.putExtra("com.mivorio.dev661033.app997082.extra.PLAYLIST_LOAD_INTENT",
								autoLoadIntent);
						PendingIntent pendingIntent =
								PendingIntent.getService(this, pendingRequestId,
										startServiceIntent, 0);
						if (pendingIntent != null) {
							if (audioCacheService != null) {
								audioCacheService.startDownload(cacheAndPlayItem.uri, false, true,
										pendingIntent);
							} else {
								Intent entryIntent = new Intent("com.mivorio.dev661033.app997082.AudioCache.action.DOWNLOAD",
										null,
										getApplicationContext(),
										AudioCacheService.class);
								entryIntent
										.putExtra("com.mivorio.dev661033.app997082.extra.FROM_URI", cacheAndPlayItem.uri);
								entryIntent.putExtra("com.mivorio.dev661033.app997082.extra.AUTOPLAY", true);
								entryIntent.putExtra("com.mivorio.dev661033.app997082.extra.AUTOPLAY_INTENT",
										pendingIntent);
								startService(entryIntent);
							}

							getEventName();
							getString(R.string.Audio554135_activity_title);
						} else {
							Toast.makeText(this,
									R.string.error_unable_to_start_audio_service,
									Toast.LENGTH_LONG).show();
						}
					}
				}
				break;
			case MENU_GROUP_PLAY_ITEM:
				playTrack(index);
				getEventName();
				getString(R.string.Audio554135_activity_title);
				break;
			case MENU_GROUP_RESUME_ITEM:
				playTrack(index);
				getEventName();
				getString(R.string.Audio554135_activity_title);
				break;
			case MENU_GROUP_PAUSE_ITEM:
				// Pause and stop act only when this row is the current track of the playlist the
				// service is playing.
				boolean isActive =
						audioService != null && playlist != null &&
								playlist.isSamePlaylist(audioService.getPlaylist()) &&
								playlist.isCurrentIndex(index);
				if (isActive) {
					audioService.resumePosition = 0;
					audioService.setAutoResume(false);
					Intent intent = new Intent(audioService.getPauseAction(), null,
							this,
							audioService.getClass());
					startService(intent);
				}
				break;
			case MENU_GROUP_STOP_ITEM:
				boolean isCurrentForStop =
						audioService != null && playlist != null &&
								playlist.isSamePlaylist(audioService.getPlaylist()) &&
								playlist.isCurrentIndex(index);
				if (isCurrentForStop) {
					audioService.resumePosition = 0;
					audioService.setAutoResume(false);
					Intent intent = new Intent(audioService.getStopAction(), null,
							this,
							audioService.getClass());
					startService(intent);
				}
				break;
			case MENU_GROUP_RESET_ITEM:
				// Resetting the current track seeks to 0 and zeroes the cached progress; another
				// track only has its cached progress zeroed, which needs the cache service. The
				// list redraws only when something changed.
				if (audioService != null && playlist != null) {
					boolean isCurrentForReset =
							playlist.isSamePlaylist(audioService.getPlaylist()) &&
									playlist.isCurrentIndex(index);
					boolean trackServiceItem = false;
					if (isCurrentForReset) {
						audioService.resumePosition = 0;
						audioService.setAutoResume(false);
						audioService.seekTo(0);
						if (audioCacheService != null)
							audioCacheService.setItemProgress(playlist.getUri(index), 0);
						trackServiceItem = true;
					} else {
						if (audioCacheService != null) {
							audioCacheService.setItemProgress(playlist.getUri(index), 0);
							trackServiceItem = true;
						}
					}
					if (trackServiceItem) {
						RecyclerView.Adapter adapter =
								recyclerView.getAdapter();
						if (adapter != null)
							adapter.notifyDataSetChanged();
					}
				}
				break;
			default:
				return super.onContextItemSelected(item);
		}

		return true;
	}

	/**
	 * Records the request. Without storage permission it shows a rationale dialog or asks
	 * directly, using the type as the request code, and the result continues in
	 * onRequestPermissionsResult. With permission it sets the sound at once and clears the pending
	 * state.
	 */
	private void handleStoragePermission(int type, int index) {
		pendingPermissionType = type;
		pendingTrackIndex = index;

		if (ContextCompat.checkSelfPermission(this,
			android.Manifest.permission.WRITE_EXTERNAL_STORAGE)
			!= PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat
					.shouldShowRequestPermissionRationale(
							this,
							android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				DialogInterface.OnClickListener listener =
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								switch (which) {
									case DialogInterface.BUTTON_NEGATIVE:
										pendingPermissionType = -1;
										pendingTrackIndex = -1;
										break;
									case DialogInterface.BUTTON_POSITIVE:
										ActivityCompat
											.requestPermissions(Audio554135.this,
												new String[]
													{android.Manifest.permission
														.WRITE_EXTERNAL_STORAGE},
												pendingPermissionType);
										break;
									default:
										pendingPermissionType = -1;
										pendingTrackIndex = -1;
										break;
								}
							}
						};

				DialogInterface.OnCancelListener cancelListener =
						new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialog) {
								pendingPermissionType = -1;
								pendingTrackIndex = -1;
							}
						};

				showConfirmDialog(
						getString(R.string.file_save_permission_request),
						listener, cancelListener);
				return;
			}
			ActivityCompat.requestPermissions(Audio554135.this,
					new String[]{android.Manifest.permission
							.WRITE_EXTERNAL_STORAGE},
					type);
			return;
		}

		// have permission
		switch (type) {
			case TYPE_RINGTONE:
				setAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
				break;
			case TYPE_NOTIFICATION_SOUND:
				setAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
				break;
			case TYPE_ALARM:
				setAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
				break;
		}

		pendingPermissionType = -1;
		pendingTrackIndex = -1;

	}

	/**
	 * Both buttons share one listener, which tells them apart by the which argument; dismissing
	 * the dialog clears the pending request through the cancel listener.
	 */
	private void showConfirmDialog(String message, DialogInterface.OnClickListener
			okListener, DialogInterface.OnCancelListener cancelListener) {
		new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, okListener)
                .setNegativeButton(android.R.string.cancel, okListener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
	}

	/**
	 * A grant for codes 1 to 3 sets the matching sound; a denial does nothing. The pending values
	 * are cleared in every branch, including requests passed on to the base class.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode,
										   String permissions[], int[] grantResults) {
		switch (requestCode) {
			case TYPE_RINGTONE:
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			case TYPE_NOTIFICATION_SOUND:
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			case TYPE_ALARM:
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
				}
				break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions,
						grantResults);
				break;
		}

		pendingPermissionType = -1;
		pendingTrackIndex = -1;
	}

	/**
	 * Asks for confirmation, then opens the system screen for this package's write-settings
	 * permission. The answer returns through onActivityResult with PERMISSION_TYPE_WRITE_SETTINGS.
	 */
	private void handleSettingsPermission(int type, int index) {
		pendingPermissionType = type;
		pendingTrackIndex = index;

		DialogInterface.OnClickListener listener =
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
							case DialogInterface.BUTTON_NEGATIVE:
								pendingPermissionType = -1;
								pendingTrackIndex = -1;
								break;
							case DialogInterface.BUTTON_POSITIVE:
								Intent settingsIntent =
										new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
								settingsIntent.setData(
										Uri.parse("package:com.mivorio.dev661033.app997082"));
								startActivityForResult(settingsIntent,
										PERMISSION_TYPE_WRITE_SETTINGS);
								break;
							default:
								pendingPermissionType = -1;
								pendingTrackIndex = -1;
								break;
						}
					}
				};

		DialogInterface.OnCancelListener cancelListener =
				new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						pendingPermissionType = -1;
						pendingTrackIndex = -1;
					}
				};

		showConfirmDialog(
				getString(R.string.write_settings_permission_request),
				listener, cancelListener);
	}

	/**
	 * Before API 23 there is no runtime write-settings check, so this returns true.
	 */
	private boolean canWriteSettings() {
		if (android.os.Build.VERSION.SDK_INT >=
			android.os.Build.VERSION_CODES.M) {
			if (!android.provider.Settings.System.canWrite(this)) {
				// do not have permission to write settings
				return false;
			} else {
				return true;
			}
		}
		return true;
	}

	/**
	 * Managed dialogs are built once per id and reused until removeDialog, which is why the
	 * progress dialog is removed after each fetch, while onPrepareDialog refreshes the content
	 * every time.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;

		switch (id) {
			case DIALOG_TRACK_INFO:
				LayoutInflater inflater = LayoutInflater.from(this);
				// The inflated view is kept so onPrepareDialog can fill it and onSaveInstanceState
				// can read its scroll offset.
				trackInfoView = inflater.inflate(R.layout
						.audio_track_info, null);
				dialog = new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        }).create();
				break;
			case DIALOG_GETTING_TRACK_INFO:
				ProgressDialog progress = new ProgressDialog(this);
				dialog = progress;
				progress.setMessage(getString(R.string.getting_track_info));
				progress.setIndeterminate(true);
				progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
					public void onCancel(DialogInterface dialog) {
						// Cancelling acts only while a task runs; a cancelled task's callback is
						// not relied on to close the dialog, so it is removed here.
						if (metadataTask != null) {
							metadataTask.cancel(true);
							metadataTask = null;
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

	/**
	 * Fills the track-info dialog from the stored fields, hiding each artist, album, year, station
	 * or description section whose text is empty. For the progress dialog it starts the matching
	 * metadata task.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		switch (id) {
			case DIALOG_TRACK_INFO:
				if (!showingTrackInfo || trackInfoView == null)
					return;
				TextView titleText =
						(TextView) trackInfoView.findViewById(R.id.title_text);
				if (titleText != null) {
					if (trackInfoTitle != null && trackInfoTitle.length() > 0)
						titleText.setText(trackInfoTitle);
					else
						titleText.setText(
								"" + getText(R.string.track_has_no_title));
				}
				View artistHeading, artistLine, albumHeading, albumLine;
				TextView artistText, albumText;
				artistHeading =
						trackInfoView.findViewById(R.id.artist_heading);
				artistLine =
						trackInfoView.findViewById(R.id.artist_line);
				artistText =
						(TextView) trackInfoView.findViewById(R.id.artist_text);
				if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
					if (artistHeading != null)
						artistHeading.setVisibility(View.VISIBLE);
					if (artistLine != null)
						artistLine.setVisibility(View.VISIBLE);
					if (artistText != null) {
						artistText.setText(trackInfoArtist);
						artistText.setVisibility(View.VISIBLE);
					}
				} else {
					if (artistHeading != null)
						artistHeading.setVisibility(View.GONE);
					if (artistLine != null)
						artistLine.setVisibility(View.GONE);
					if (artistText != null)
						artistText.setVisibility(View.GONE);
				}

				albumHeading =
						trackInfoView.findViewById(R.id.album_heading);
				albumLine =
						trackInfoView.findViewById(R.id.album_line);
				albumText =
						(TextView) trackInfoView.findViewById(R.id.album_text);
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
					if (albumHeading != null)
						albumHeading.setVisibility(View.VISIBLE);
					if (albumLine != null)
						albumLine.setVisibility(View.VISIBLE);
					if (albumText != null) {
						albumText.setText(trackInfoAlbum);
						albumText.setVisibility(View.VISIBLE);
					}
				} else {
					if (albumHeading != null)
						albumHeading.setVisibility(View.GONE);
					if (albumLine != null)
						albumLine.setVisibility(View.GONE);
					if (albumText != null)
						albumText.setVisibility(View.GONE);
				}

				View yearHeading =
						trackInfoView.findViewById(R.id.year_heading);
				View yearLine =
						trackInfoView.findViewById(R.id.year_line);
				TextView yearText =
						(TextView) trackInfoView.findViewById(R.id.year_text);
				if (trackInfoYear != null && trackInfoYear.length() > 0) {
					if (yearHeading != null)
						yearHeading.setVisibility(View.VISIBLE);
					if (yearLine != null)
						yearLine.setVisibility(View.VISIBLE);
					if (yearText != null) {
						yearText.setText(trackInfoYear);
						yearText.setVisibility(View.VISIBLE);
					}
				} else {
					if (yearHeading != null)
						yearHeading.setVisibility(View.GONE);
					if (yearLine != null)
						yearLine.setVisibility(View.GONE);
					if (yearText != null)
						yearText.setVisibility(View.GONE);
				}

				View shoutcastHeading =
						trackInfoView.findViewById(R.id.shoutcast_heading);
				View shoutcastLine =
						trackInfoView.findViewById(R.id.shoutcast_line);
				TextView shoutcastText =
						(TextView) trackInfoView.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
					if (shoutcastHeading != null)
						shoutcastHeading.setVisibility(View.VISIBLE);
					if (shoutcastLine != null)
						shoutcastLine.setVisibility(View.VISIBLE);
					if (shoutcastText != null) {
						shoutcastText.setText(trackInfoShoutcast);
						shoutcastText.setVisibility(View.VISIBLE);
					}
				} else {
					if (shoutcastHeading != null)
						shoutcastHeading.setVisibility(View.GONE);
					if (shoutcastLine != null)
						shoutcastLine.setVisibility(View.GONE);
					if (shoutcastText != null)
						shoutcastText.setVisibility(View.GONE);
				}

				View descriptionHeading =
						trackInfoView.findViewById(R.id.description_heading);
				View descriptionLine =
						trackInfoView.findViewById(R.id.description_line);
				TextView descriptionText =
						(TextView) trackInfoView.findViewById(R.id.description_text);
				if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
					if (descriptionHeading != null)
						descriptionHeading.setVisibility(View.VISIBLE);
					if (descriptionLine != null)
						descriptionLine.setVisibility(View.VISIBLE);
					if (descriptionText != null) {
						descriptionText.setText(trackInfoDescription);
						descriptionText.setVisibility(View.VISIBLE);

						final ScrollView scrollView = (ScrollView)
								trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null) {
							// Posted so scrollTo runs after the dialog's layout pass; before
							// layout the content has no height to scroll within.
							scrollView.post(new Runnable() {
								public void run() {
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
					if (descriptionText != null)
						descriptionText.setVisibility(View.GONE);
				}
				break;
			case DIALOG_GETTING_TRACK_INFO:
				if (pendingItem != null) {
					final AudioItem item = pendingItem;
					// Live streams fetch station data unless their URL failed last time, in which
					// case the dialog opens with empty station data. Other items read tags from a
					// bundled asset or from the URI.
					if (item.type.isLiveStream()) {
						if (isNewStatus(item.uri)) {
							pendingItem = item;
							MetadataLoadCallback callback =
									new MetadataLoadCallback(this, item);
							MetadataTask task = new MetadataTask(callback);
							metadataTask = task;
							task.execute(item.uri);
						} else {
							showTrackInfo(item, ShoutcastInfo.empty());
						}
					} else {
						pendingItem = item;

						TrackInfoLoadCallback callback =
								new TrackInfoLoadCallback(this, item);
						if (item.isAsset()) {
							AssetInfoTask task = new AssetInfoTask(callback);
							metadataTask = task;
							try {
								String fileName = item.uri;
								if (playlist != null) {
									String folder = playlist.folder;
									// A non-empty folder is prefixed, e.g. folder
									// "Audio554135/playlist_61" with uri "a.mp3" opens
									// "Audio554135/playlist_61/a.mp3".
									if (folder != null && !"".equals(folder))
										fileName = folder + "/" +
												item.uri;
								}
								AssetFileDescriptor srcFd = getAssets().openFd(fileName);
								task.execute(srcFd);
							} catch (IOException ex) {
								ex.printStackTrace();

								metadataTask = null;
								pendingItem = null;

								if (handler != null) {
									handler.post(new AssetFailureRunnable(this, item));
								}
							}
						} else {
							FileInfoTask task = new FileInfoTask(callback);
							metadataTask = task;
							task.execute(item.uri);
						}
					}
				} else {
					// Nothing to fetch, as when the dialog is re-prepared with no pending item, so
					// a posted runnable closes it.
					if (handler != null) {
						handler.post(new MissingItemRunnable(this));
					}
				}
				break;
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// After the settings screen: if writing is now allowed and a request is pending, the flow
		// continues with the storage permission; otherwise the request is dropped.
		if (requestCode == PERMISSION_TYPE_WRITE_SETTINGS) {
			if (canWriteSettings()) {
				if (pendingPermissionType != -1 &&
						pendingTrackIndex != -1) {
					handleStoragePermission(pendingPermissionType, pendingTrackIndex);
				}
			} else {
				pendingPermissionType = -1;
				pendingTrackIndex = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	private boolean isPhone() {
		TelephonyManager manager = (TelephonyManager)
				getSystemService(Context.TELEPHONY_SERVICE);
		// A missing TelephonyManager counts as a phone; only PHONE_TYPE_NONE rules a device out.
		return manager == null ||
				manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	/**
	 * Checks in order: external storage mounted, a playlist, a valid index, not a live stream, and
	 * for ringtones a phone. Then SetRingtoneService is started with the item, its folder and the
	 * RingtoneManager type; each failed check shows its own toast.
	 */
	private void setAsSound(int index, int type) {
		if (isExternalStorageMounted()) {
			if (playlist != null) {
				AudioItem item = playlist.isValidIndex(index) ?
						playlist.getItem(index) : null;
				if (item != null) {
					if (!item.type.isLiveStream()) {
						if (isPhone() || type != RingtoneManager
								.TYPE_RINGTONE) {
							// set ringtone
							Intent intent =
									new Intent(this, SetRingtoneService.class);
							intent.putExtra("com.mivorio.dev661033.app997082.SetRingtoneService.AUDIO_ITEM",
									item);
							intent.putExtra("com.mivorio.dev661033.app997082.SetRingtoneService.AUDIO_FOLDER",
									playlist
											.folder);
							intent.putExtra("com.mivorio.dev661033.app997082.SetRingtoneService.RINGTONE_TYPE", type);
							startService(intent);
						} else {
							Toast toast = Toast.makeText(this,
									R.string.unable_to_set_ringtone_on_wifi,
									Toast.LENGTH_LONG);
							toast.show();
						}
					} else {
						// item is live stream, cannot set ringtone
						Toast.makeText(this,
								getString(R.string.unable_to_set_live_stream,
										getTypeLabel(type)), Toast.LENGTH_LONG).show();
					}
				} else {
					Toast.makeText(this,
							R.string.error_could_not_get_selected_item,
							Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this,
						R.string.error_no_playlist,
						Toast.LENGTH_LONG).show();
			}
		} else {
			// external storage not mounted, cannot set ringtone
			Toast.makeText(this,
					getString(R.string.unable_to_set_no_external_storage,
							getTypeLabel(type)), Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Callers pass only the three RingtoneManager types; any other value throws
	 * IllegalArgumentException.
	 */
	private String getTypeLabel(int type) {
		switch (type) {
			case RingtoneManager.TYPE_RINGTONE:
				return getString(R.string.ringtone);
			case RingtoneManager.TYPE_NOTIFICATION:
				return getString(R.string.notification_sound);
			case RingtoneManager.TYPE_ALARM:
				return getString(R.string.alarm_sound);
			default:
				throw new IllegalArgumentException("Invalid type: " + type);
		}
	}

	private static boolean isExternalStorageMounted() {
		String state = android.os.Environment.getExternalStorageState();
		if (android.os.Environment.MEDIA_MOUNTED.equals(state)) {
			// Can read and write the media
			return true;
		}
		return false;
	}

	/**
	 * Builds the share text. For example, title "Song", artist "A", no album and year "1999" gives
	 * "Song (A, 1999)"; with only album "B" it gives "Song (B)". The URL is appended only when the
	 * item shows it, and an item without a title falls back to its URL alone. A non-empty result is
	 * wrapped in listening_to.
	 */
	private String getListeningToText(AudioItem item) {
		String description = "";
		if (item != null) {
			String itemTitle = item.title;
			if (itemTitle != null && itemTitle.length() > 0) {
				String artistName = item.artist;
				String albumName = item.album;
				String yearText = item.year;

				boolean hasArtist =
					(artistName != null && artistName.length() >
						0);
				boolean hasAlbum =
					(albumName != null && albumName.length() >
						0);
				boolean hasYear =
					(yearText != null && yearText.length() > 0);

				if (hasArtist || hasAlbum || hasYear) {
					itemTitle = itemTitle + " (";
					if (hasArtist) {
						itemTitle += artistName;
						if (hasAlbum) {
							itemTitle += ", " + albumName;
						}
						if (hasYear) {
							itemTitle += ", " + yearText;
						}
					} else {
						if (hasAlbum) {
							itemTitle += albumName;
							if (hasYear) {
								itemTitle += ", " + yearText;
							}
						} else {
							if (hasYear) {
								itemTitle += yearText;
							}
						}
					}
					itemTitle += ")";
				}
				description = itemTitle;
				if (item.isRemote()) {
					if (description.length() > 0)
						description += " ";
					description += item.uri;
				}
			} else {
				String itemUrl = item.uri;
				if (itemUrl != null && itemUrl.length() > 0) {
					description += item.uri;
				}
			}
		}
		// An empty result stays empty so callers can supply their own app-name fallback.
		return description.length() > 0 ? getString(R.string.listening_to, description) : description;
	}

	/**
	 * Handles the transport and mode buttons. Transport commands go to the service as intents;
	 * previous and next only move the local playlist when the service is playing something else.
	 */
	@Override
	public void onClick(View v) {
		if (v == null)
			return;

		int id = v.getId();
		if (id == R.id.play) {
			// play button
			if (audioService != null) {
				// Play hands this playlist to the service and starts at its current index, or at 0
				// when there is no playlist.
				audioService.setPlaylist(playlist);
				audioService.resumePosition = 0;
				Intent intent = new Intent(audioService.getPlayAction(), null, this,
						audioService.getClass());
				intent.putExtra("com.mivorio.dev661033.app997082.extra.TRACK_INDEX",
						(playlist != null ?
								playlist.getCurrentIndex() : 0));
				intent.putExtra("com.mivorio.dev661033.app997082.extra.PLAYER_TYPE",
						0);
				startService(intent);

				getEventName();
				getString(R.string.Audio554135_activity_title);
			}
		} else
			if (id == R.id.pause) {
				if (audioService != null) {
					Intent intent = new Intent(audioService.getPauseAction(), null,
							this,
							audioService.getClass());
					startService(intent);
				}
			} else
				if (id == R.id.stop) {
					if (audioService != null) {
						Intent intent = new Intent(audioService.getStopAction(),
							null,
							this,
							audioService.getClass());
						startService(intent);
					}
				} else
					if (id == R.id.prev) {
						// isCurrentPlaylistActive is true only with a non-null service, so
						// audioService is safe to dereference here.
						if (isCurrentPlaylistActive()) {
							Intent intent = new Intent(audioService.getPreviousAction(),
								null,
								this,
								audioService.getClass());
							startService(intent);
						} else {
							if (playlist != null) {
								playlist.previous();
								RecyclerView.Adapter adapter =
										recyclerView.getAdapter();
								if (adapter != null)
									adapter.notifyDataSetChanged();
							} else {
								Toast.makeText(this,
										R.string.error_no_playlist,
										Toast.LENGTH_LONG).show();
							}
						}
					} else
						if (id == R.id.next) {
							if (isCurrentPlaylistActive()) {
								Intent intent = new Intent(audioService.getNextAction(),
										null,
										this,
										audioService.getClass());
								startService(intent);
							} else {
								if (playlist != null) {
									playlist.next(Playlist.AdvanceReason.MANUAL);
									RecyclerView.Adapter adapter =
											recyclerView.getAdapter();
									if (adapter != null)
										adapter.notifyDataSetChanged();
								} else {
									Toast.makeText(this,
											R.string.error_no_playlist,
											Toast.LENGTH_LONG).show();
								}
							}

						} else
							if (id == R.id.indicator_shuffle) {
								// Toggles between SEQUENTIAL and SHUFFLE and shows a toast naming
								// the new mode.
								Playlist.ShuffleMode playlistMode = getShuffleMode();
								if (playlistMode == Playlist.ShuffleMode.SEQUENTIAL) {
									setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
										getString(R.string
											.audio_shuffle_is_on));
								} else {
									setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
											getString(R.string
													.audio_shuffle_is_off));
								}
							} else
								if (id == R.id.indicator_repeat) {
									// Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with
									// a toast for each step.
									Playlist.RepeatMode mode = getRepeatMode();
									String advisory = null;
									switch (mode) {
										case OFF:
											mode = Playlist.RepeatMode.ONE_TRACK;
											advisory =
												getString(R.string.repeating_current_song);
											setRepeatMode(mode, advisory);
											break;
										case ONE_TRACK:
											mode = Playlist.RepeatMode.ALL_TRACKS;
											advisory =
												getString(R.string.repeating_all_songs);
											setRepeatMode(mode, advisory);
											break;
										case ALL_TRACKS:
											mode = Playlist.RepeatMode.OFF;
											advisory =
												getString(R.string.repeat_is_off);
											setRepeatMode(mode, advisory);
											break;
										default:
											break;
									}
								}
	}

	/**
	 * Before the options menu exists there is no item to expand, so the request is remembered and
	 * onCreateOptionsMenu starts it.
	 */
	private void startRefreshing() {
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
		progressStartPending = false;
	}

	/**
	 * Created during field initialisation, so it posts to the thread that constructed the
	 * activity; the metadata callbacks use it to reach the dialogs.
	 */
	private Handler handler = new Handler();
	private int musicControlsColor;
	private boolean blinkVisible = false;

	/**
	 * Each tick flips the current time label between visible and invisible, and does nothing
	 * before the label has been looked up.
	 */
	private BlinkTimer blinker = new BlinkTimer(new Runnable() {
		@Override
		public void run() {
			if (currentTimeView != null) {
				if (blinkVisible) {
					currentTimeView.setVisibility(View.VISIBLE);
				} else {
					currentTimeView.setVisibility(View.INVISIBLE);
				}
				blinkVisible = !blinkVisible;
			}
		}
	});

	/**
	 * Stops the blinking and leaves the current time visible.
	 */
	private void startBlink() {
		if (blinker != null && currentTimeView != null) {
			blinker.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Redraws the playback controls from the service. When the service is missing or plays another
	 * playlist, it shows zeros, the no_track title and a disabled seek bar. Otherwise it shows
	 * duration, position, title and buttons, and starts the once-a-second updater if playing.
	 */
	private void refreshPlaybackUi() {
		// Looked up on every call, since onStop nulls the cached seek bar.
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar == null)
			return;

		if (audioService == null || !isCurrentPlaylistActive()) {
			seekBar.setEnabled(false);
			seekBar.setProgress(0);
			updatePlayButtons(false);
			setCurrentTime("0:00");
			setTotalTime("0:00");
			setTrackTitle(getString(R.string.no_track));
			startBlink();

			RecyclerView.Adapter adapter =
					recyclerView.getAdapter();
			if (adapter != null)
				adapter.notifyDataSetChanged();
			return;
		}
		seekBar.setEnabled(true);
		if (audioService.hasCurrentTrack()) {
			seekBar.setMax(audioService.getDuration());
			// A real title already on screen is kept; the service's title is used only when the
			// view is not cached yet or the status is empty or no_track.
			if (trackTitleView != null && statusText != null &&
					!statusText.equals(getString(R.string.no_track)))
				;
			else
				setTrackTitle(audioService.getNowPlayingText());
			int position = audioService.getPosition();
			// -1 means the service has no position or duration to report; both labels then show
			// 0:00.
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
				seekBar.postDelayed(progressUpdater, 1000);
			}
		} else {
			seekBar.setProgress(0);
		}

		// Only user drags seek, and only when this playlist is the active one; the time label
		// follows the drag in either case.
		seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress,
										  boolean fromUser) {
				if (fromUser && audioService != null) {
					if (isCurrentPlaylistActive())
						audioService.seekTo(progress);
					String format = TimeFormatter.format(progress);
					setCurrentTime(format);
				}
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
			}

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
			}
		});

		updatePlayButtons(audioService.isPlaying());
	}

	/**
	 * Reschedules itself every 1000 ms while the service plays. It stops once playback stops or
	 * onStop has nulled the seek bar.
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public void run() {
			if (audioService == null || seekBar == null)
				return;

			int position = audioService.getPosition();
			if (position != -1) {
				seekBar.setProgress(position);
				setCurrentTime(TimeFormatter.format(position));
			} else {
				// setProgress clamps -1 up to 0, so the bar rests at the start.
				seekBar.setProgress(position);
				setCurrentTime("0:00");
			}

			if (audioService.isPlaying())
				seekBar.postDelayed(progressUpdater, 1000);
		}
	};

	/**
	 * Asks the manager to load the saved playlist JSON, passing the max age in milliseconds.
	 * Callers pass 0 when track-info state needs the list, and one day (86,400,000 ms) otherwise.
	 */
	private void loadPlaylist(long maxAge) {
		Intent intent = new Intent(
				"com.mivorio.dev661033.app997082.Audio554135.PlaylistManager.action.LOAD",
				null,
				this,
				Audio554135_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev661033.app997082.PlaylistManager.extra.FILENAME",
			"Audio554135_playlist.json");
		intent.putExtra("com.mivorio.dev661033.app997082.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
		startService(intent);
	}

	private void savePlaylist() {
		Intent intent = new Intent(
				"com.mivorio.dev661033.app997082.Audio554135.PlaylistManager.action.SAVE",
				null,
				this,
				Audio554135_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev661033.app997082.PlaylistManager.extra.FILENAME",
			"Audio554135_playlist.json");
		// The playlist to save goes into the manager's static slot before the service is started.
		Audio554135_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	private void updatePlayButtons(boolean playing) {
		// Pause shows only while playing this screen's playlist; in every other case play shows,
		// so exactly one of the two buttons is visible.
		boolean activeList = playing && isCurrentPlaylistActive();

		if (playButton == null)
			playButton = (ImageButton) findViewById(R.id.play);
		if (playButton != null) {
			if (activeList)
				playButton.setVisibility(View.GONE);
			else
				playButton.setVisibility(View.VISIBLE);
		}

		if (pauseButton == null)
			pauseButton = (ImageButton) findViewById(R.id.pause);
		if (pauseButton != null) {
			if (activeList)
				pauseButton.setVisibility(View.VISIBLE);
			else
				pauseButton.setVisibility(View.GONE);
		}
	}

	/**
	 * Shuffle on only changes the tint to primary and keeps the current drawable; every other mode
	 * resets the drawable and uses the secondary tint.
	 */
	private void updateShuffleIcon(Playlist.ShuffleMode playlistMode) {
		ImageButton shuffleButton =
			(ImageButton) findViewById(R.id.indicator_shuffle);
		if (shuffleButton != null) {
			switch (playlistMode) {
				case SEQUENTIAL:
					shuffleButton.setImageDrawable(getResources()
							.getDrawable(R.drawable.ic_shuffle_black_24dp));
					shuffleButton.setColorFilter(secondaryTint,
						PorterDuff.Mode.SRC_IN);
					break;
				case SHUFFLE:
					shuffleButton.setColorFilter(primaryTint,
						PorterDuff.Mode.SRC_IN);
					break;
				default:
					shuffleButton.setImageDrawable(getResources()
							.getDrawable(R.drawable.ic_shuffle_black_24dp));
					shuffleButton.setColorFilter(secondaryTint,
						PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	/**
	 * Repeat one uses its own icon; repeat one and repeat all get the primary tint and off gets
	 * the secondary.
	 */
	private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
		ImageView indicatorRepeat =
			(ImageView) findViewById(R.id.indicator_repeat);
		if (indicatorRepeat != null) {
			switch (repeatMode) {
				case OFF:
					indicatorRepeat.setImageDrawable(getResources()
							.getDrawable(R.drawable.ic_repeat_black_24dp));
					indicatorRepeat.setColorFilter(secondaryTint,
						PorterDuff.Mode.SRC_IN);
					break;
				case ONE_TRACK:
					indicatorRepeat.setImageDrawable(getResources()
							.getDrawable(R.drawable.ic_repeat_one_black_24dp));
					indicatorRepeat.setColorFilter(primaryTint,
						PorterDuff.Mode.SRC_IN);
					break;
				case ALL_TRACKS:
					indicatorRepeat.setImageDrawable(getResources()
							.getDrawable(R.drawable.ic_repeat_black_24dp));
					indicatorRepeat.setColorFilter(ThemeUtils.getAttrColor(this,
							R.attr.colorPrimary));
					indicatorRepeat.setColorFilter(primaryTint,
						PorterDuff.Mode.SRC_IN);
					break;
				default:
					indicatorRepeat.setImageDrawable(getResources()
							.getDrawable(R.drawable.ic_repeat_black_24dp));
					indicatorRepeat.setColorFilter(secondaryTint,
						PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	private void showToast(String message) {
		// Empty or null messages show nothing.
		if (message == null || message.length() == 0)
			return;

		if (toast == null) {
			toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
		}

		if (toast != null) {
			toast.setText(message);
			toast.show();
		}
	}

	/**
	 * Looked up lazily by the setters below; trackTitleView is dropped in onStop and playTrack so
	 * the next write finds the current view.
	 */
	private TextView totalTimeView;
	private TextView currentTimeView;
	private TextView trackTitleView;

	private void setTotalTime(String text) {
		if (totalTimeView == null)
			totalTimeView = (TextView) findViewById(
					R.id.time_total);
		if (totalTimeView != null)
			totalTimeView.setText(text);
	}

	private void setCurrentTime(String text) {
		if (currentTimeView == null)
			currentTimeView = (TextView) findViewById(
					R.id.time_current);
		if (currentTimeView != null)
			currentTimeView.setText(text);
	}

	private void setTrackTitle(String text) {
		// statusText is updated even when no title view is found, so the saved state still records
		// the text.
		statusText = text;
		if (trackTitleView == null)
			trackTitleView = (TextView) findViewById(
					R.id.track_title);
		if (trackTitleView != null)
			trackTitleView.setText(text);
	}

	/**
	 * Track index requested by the launching intent; -1 means none, and it is reset after use.
	 */
	private int autoPlayTrack = -1;

	/**
	 * For each playlist item in the cache, checks that cached files still exist and that cached
	 * playback states match the service, correcting the records. It returns whether any record
	 * changed so onPostExecute redraws the list.
	 */
	final class PlaylistCacheSyncTask extends AsyncTask {
		Audio554135 activity;

		@Override
		protected Object doInBackground(Object[] params) {
			boolean done = false;
			// Without a playlist or bound cache service there is nothing to check, and false comes
			// back.
			if (activity.playlist == null ||
					activity.audioCacheService == null) {
				return done;
			}
			boolean cacheEnabled = CacheSettings.isCacheEnabled();
			boolean autoDownload =
					CacheSettings.isAutoDownloadEnabled();

			if (activity.audioService != null) {
				boolean useCurrent =
						activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
				// When the service plays another playlist, an empty item stands in for the current
				// track, so no row matches it.
				AudioItem currentItem =
						useCurrent ? activity.audioService.getCurrentItem() : AudioItem.empty();

				int count = activity.playlist.size();
				for (int index = 0; index < count; index++) {
					if (isCancelled())
						break;

					AudioItem item = activity.playlist.getItem(index);

					if (item != null) {
						String itemUrl = item.uri;
						boolean isItemTheCurrentItem = item.matches(currentItem);
						if (activity.audioCacheService.containsItem(itemUrl)) {
							CacheItem cacheItem =
									activity.audioCacheService.getCacheItem(itemUrl);
							// A record flagged as cached loses the flag when caching is off, no
							// file name is stored, or the file is gone.
							if (cacheItem.cached) {
								// found in cache, but no file exists 
								if (!cacheEnabled ||
										activity.audioCacheService == null ||
										cacheItem.fileName == null ||
										cacheItem.fileName.length() == 0 ||
										!new File(
												activity.audioCacheService.getItemPath(
														cacheItem.fileName)).exists()) {
									activity.audioCacheService.setItemFlag(itemUrl,
											false);
									done = true;
								}
							} else
								if (cacheItem.state ==
										CacheItem.CacheState.DOWNLOADED) {
									// A DOWNLOADED record without the flag is reset to NONE when
									// its file is missing and flagged otherwise.
									if (!cacheEnabled ||
											activity.audioCacheService == null ||
											cacheItem.fileName == null ||
											cacheItem.fileName.length() == 0 ||
											!new File(
													activity.audioCacheService.getItemPath(
															cacheItem.fileName)).exists()) {
										activity.audioCacheService
												.setItemStatus(itemUrl,
														CacheItem.CacheState.NONE);
									} else {
										activity.audioCacheService.setItemFlag(itemUrl,
												true);
									}
									done = true;
								}

							CacheItem.CacheState cacheState = cacheItem.state;
							// Queued remote, non-stream items start downloading when auto-download
							// is on. Rows marked PLAYING or STREAMING that are not the service's
							// current track become STOPPED.
							if (autoDownload && cacheState == CacheItem.CacheState.QUEUED) {
								if (item.isRemote() && !item.type.isLiveStream())
									activity.audioCacheService.download(item.uri);
							} else
								if ((cacheState == CacheItem.CacheState.PLAYING ||
										cacheState == CacheItem.CacheState.STREAMING) &&
										(!useCurrent || !isItemTheCurrentItem)) {
									// update cache item status
									activity.audioCacheService.setItemStatus(itemUrl,
											CacheItem.CacheState.STOPPED);
									done = true;
								}
						}
						// The current track's record follows the service: STREAMING or PLAYING
						// while it plays, PAUSED while paused.
						if (useCurrent && isItemTheCurrentItem) {
							if (activity.audioService.isPlaying()) {
								if (activity.audioService.isStreaming()) {
									activity.audioCacheService.setItemStatus(itemUrl,
											CacheItem.CacheState.STREAMING);
								} else {
									activity.audioCacheService.setItemStatus(itemUrl,
											CacheItem.CacheState.PLAYING);
								}
								done = true;
							} else
								if (activity.audioService.isPaused()) {
									activity.audioCacheService.setItemStatus(itemUrl,
											CacheItem.CacheState.PAUSED);
									done = true;
								}
						}
					}
				}
			} else {
				// Without a bound audio service only file existence is checked; continue skips
				// rows that needed no change.
				int count = activity.playlist.size();
				for (int index = 0; index < count; index++) {
					if (isCancelled())
						break;

					AudioItem item = activity.playlist.getItem(index);

					if (item != null) {
						String itemUrl = item.uri;
						if (activity.audioCacheService.containsItem(itemUrl)) {
							CacheItem cacheItem =
									activity.audioCacheService.getCacheItem(itemUrl);
							if (cacheItem.cached) {
								// found in cache, but no file exists 
								if (!cacheEnabled ||
										activity.audioCacheService == null ||
										cacheItem.fileName == null ||
										cacheItem.fileName.length() == 0 ||
										!new File(
												activity.audioCacheService.getItemPath(
														cacheItem.fileName)).exists()) {
									activity.audioCacheService.setItemFlag(itemUrl,
											false);
								} else {
									continue;
								}
							} else
								if (cacheItem.state ==
										CacheItem.CacheState.DOWNLOADED) {
									if (!cacheEnabled ||
											activity.audioCacheService == null ||
											cacheItem.fileName == null ||
											cacheItem.fileName.length() == 0 ||
											!new File(
													activity.audioCacheService.getItemPath(
															cacheItem.fileName)).exists()) {
										activity.audioCacheService
												.setItemStatus(itemUrl,
														CacheItem.CacheState.NONE);
									} else {
										activity.audioCacheService.setItemFlag(itemUrl,
												true);
									}
								} else {
									continue;
								}
							done = true;
						}
					}
				}
			}
			return done;
		}

		@Override
		protected void onCancelled() {
		}

		@Override
		protected void onPostExecute(Object result) {
			// doInBackground always returns a boxed boolean, so this cast holds.
			boolean done = (Boolean) result;
			// The list redraws only when a record changed and the task was not cancelled.
			if (!isCancelled() && done) {
				if (activity.recyclerView != null) {
					RecyclerView.Adapter adapter =
							activity.recyclerView.getAdapter();
					if (adapter != null)
						adapter.notifyDataSetChanged();
				}
			}
		}
	}
}
