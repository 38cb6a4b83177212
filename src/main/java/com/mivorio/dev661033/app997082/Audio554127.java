/*
 * Shows one playlist of audio tracks in a list with play, pause, seek, previous, next, shuffle and
 * repeat controls, and drives playback through a bound AudioService. Playlists are either built on
 * the spot from resource arrays or loaded, expanded and saved as a JSON file by
 * Audio554127_PlaylistManager, which reports back through local broadcasts to
 * PlaylistManagerReceiver. onStart binds the service and registers the receivers, and onStop
 * saves, unbinds and unregisters them, so the UI only reacts to broadcasts between those two
 * calls. The shared state is currentPlaylist and audioService: the service handler, the broadcast
 * handlers and the click handlers all compare the two with isPlayingCurrentPlaylist before
 * touching the controls. Shuffle and repeat modes are kept in a private preferences file, and a
 * track context menu starts track-info lookups, sharing, cache actions and setting a track as a
 * system sound behind permission prompts.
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
 * Acts as its own click listener for the on-screen buttons and as the PlaylistAdapter callbacks
 * for row taps and row context menus, so the adapter built in refreshPlaylistView is handed this
 * instance three times.
 */
public class Audio554127 extends MivorioActivity implements View.OnClickListener,
		PlaylistAdapter.ContextMenuListener, PlaylistAdapter.ItemClickListener
{
	// Constants
	private final static String prefsKeyListIndex = "listIndex";
	/**
	 * Keys in the activity's own preferences file from getPreferences; saveListState writes all
	 * three, while restoreListPosition reads back only the list index.
	 */
	private final static String prefsKeyPlayerState = "playerState";
	private final static String prefsKeyCurrentTrack = "currentTrack";

	/**
	 * The first three codes go to requestPermissions and also pick the RingtoneManager sound type
	 * in setAsSoundWithPermission and onRequestPermissionsResult; the write-settings code is only
	 * used with startActivityForResult and checked in onActivityResult.
	 */
	private final static int PERMISSION_REQUEST_RINGTONE = 1;
	private final static int PERMISSION_REQUEST_NOTIFICATION = 2;
	private final static int PERMISSION_REQUEST_ALARM = 3;
	private final static int PERMISSION_REQUEST_WRITE_SETTINGS = 50;

	// Dialogs
	// Notes:
	// - Don't use zero for the dialog ID.
	private final static int TRACK_INFO_DIALOG = 2;
	/**
	 * Both ids go through showDialog, onCreateDialog and onPrepareDialog: the progress dialog's
	 * preparation starts the lookup, and loadTrackInfo then removes it and shows the info dialog.
	 */
	private final static int GET_TRACK_INFO_DIALOG = 3;

	// Variables
	private static AdConfig helper = new AdConfig();
	private static boolean autoPlayEnabled = true;
	private PlayerType streamType = PlayerType.STREAM;
	/**
	 * Starts at -1 so onCreate resolves it from AppInfo only once; it is later passed to
	 * AppInfo.getAppName to build fallback share text.
	 */
	int themeId = -1;
	private int controlsBackgroundColor;
	/**
	 * Mirrors the last text given to setTrackTitle; it is saved with the instance state and
	 * compared against the no_track string to decide whether a title may be overwritten or
	 * blanked.
	 */
	private String statusText;
	private int lastRotation = -1;
	/**
	 * Created with the activity, so runnables posted by loadTrackInfo and the track-info error
	 * paths run on the thread that owns the dialogs.
	 */
	private final Handler handler = new Handler();

	// Menu options
	private boolean playlistExpandable;
	/**
	 * Context menu switches: ringtone, notification and alarm start off and share starts on;
	 * onCreateItemContextMenu adds entries only for set flags and onContextItemSelected checks the
	 * same flag again before acting.
	 */
	private boolean ringtoneAllowed = false;
	private boolean notificationAllowed = false;
	private boolean alarmAllowed = false;
	private boolean shareAllowed = true;
	private boolean Audio554127_shareMenuAllowed = true;

	// Services
	private AudioService audioService;
	/**
	 * serviceBinding is set before each bindService call so onStart does not bind twice while a
	 * connection is pending; onStop unbinds when either flag is set and then clears both.
	 */
	private boolean serviceBound = false;
	private boolean serviceBinding = false;
	private AudioCacheService audioCacheService;
	/**
	 * Set and cleared only by cacheServiceConnection; audioCacheService itself is what the code
	 * checks before calling the cache service.
	 */
	private boolean cacheServiceBound;
	/**
	 * Obtained in onCreate; every receiver is registered through it in onStart and unregistered
	 * through it in onStop, so they only hear broadcasts sent within this process.
	 */
	protected LocalBroadcastManager broadcastManager;

	// Receivers
	private PlaylistManagerReceiver playlistManagerReceiver;
	private CacheSyncTask cacheSyncTask;

	/**
	 * Applies the playlist manager's results: LOADED and EXPANDED adopt the manager's current
	 * playlist with the user's present modes and redraw the list, LOADED also saves the file and
	 * refreshes the playback controls, NOT_LOADED falls back to expanding, and an expanding error
	 * stops the refresh spinner.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if ("com.mivorio.dev661033.app997082.Audio554127.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
			{
				// The service follows the new playlist only if it has none or already plays this one.
				boolean updateService = true;
				// Because && binds tighter than ||, this reads as: no service, or the service has
				// a playlist that differs from the one shown before this broadcast; so the check
				// has to run before currentPlaylist is replaced below.
				if (audioService == null || audioService.getPlaylist() != null &&
						!audioService.getPlaylist().isSamePlaylist(currentPlaylist))
				{
					updateService = false;
				}
				// The modes are read before currentPlaylist changes, because getShuffleMode and
				// getRepeatMode fall back to currentPlaylist when preferences are missing; the new
				// playlist then carries the same modes as before.
				Playlist.RepeatMode repeatMode = Audio554127.this.getRepeatMode();
				Playlist.ShuffleMode shuffleMode = Audio554127.this.getShuffleMode();
				Playlist playlist = Audio554127_PlaylistManager.getCurrentPlaylist();
				if (playlist != null)
				{
					currentPlaylist = playlist;
					currentPlaylist.repeatMode = repeatMode;
					currentPlaylist.shuffleMode = shuffleMode;
					// syncServicePlaylist returns without touching the service when the service is
					// playing a different playlist, so this step can move the playing track's
					// index but cannot switch what the service plays.
					syncServicePlaylist(currentPlaylist);
					refreshPlaylistView();
					updateShuffleIcon(getShuffleMode());
					updateRepeatIcon(getRepeatMode());
					// Publishes currentPlaylist to the manager and starts a SAVE, so the loaded
					// list with the carried-over modes is written back to the JSON file.
					savePlaylist();
					if (updateService)
					{
						// audioService is known to be non-null here, because a null service forced
						// updateService to false above.
						audioService.setPlaylist(currentPlaylist);
						audioService.resumePosition = 0;
					}
					isPlaybackUiEnabled();
					updatePlaybackUi();
					isProgressLoggingEnabled();
					// Restart blinking only if current track selected and paused.
					if (audioService != null && isPlayingCurrentPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused)
					{
						if (blinkTimer != null)
							blinkTimer.start();
					}
					isCacheEnabled();
				}
			}
			else if ("com.mivorio.dev661033.app997082.Audio554127.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
			{
				// When no stored playlist can be loaded, the list is rebuilt from the resource
				// arrays; the outcome comes back later as PLAYLIST_EXPANDED or as an ERROR with
				// ERROR_EXPANDING.
				expandPlaylist();
			}
			else if ("com.mivorio.dev661033.app997082.Audio554127.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
			{
				boolean updateService = true;
				if (audioService == null || audioService.getPlaylist() != null &&
						!audioService.getPlaylist().isSamePlaylist(currentPlaylist))
				{
					updateService = false;
				}
				Playlist.RepeatMode repeatMode = Audio554127.this.getRepeatMode();
				Playlist.ShuffleMode shuffleMode = Audio554127.this.getShuffleMode();
				Playlist playlist = Audio554127_PlaylistManager.getCurrentPlaylist();
				if (playlist != null)
				{
					currentPlaylist = playlist;
					currentPlaylist.repeatMode = repeatMode;
					currentPlaylist.shuffleMode = shuffleMode;
					syncServicePlaylist(currentPlaylist);
					refreshPlaylistView();
					updateShuffleIcon(getShuffleMode());
					updateRepeatIcon(getRepeatMode());
					if (updateService)
					{
						audioService.setPlaylist(currentPlaylist);
						audioService.resumePosition = 0;
					}
					isCacheEnabled();
				}
				// Runs whether or not the manager had a playlist, so the refresh spinner started
				// by expandPlaylist is collapsed after every completed expansion.
				stopRefreshAnimation();
			}
			else if ("com.mivorio.dev661033.app997082.Audio554127.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
			{
			}
			else if ("com.mivorio.dev661033.app997082.Audio554127.PlaylistManager.broadcast.ERROR".equals(action))
			{
				// The extra holds a PlaylistStatus constant name; PlaylistStatus.valueOf throws
				// IllegalArgumentException for any other non-null string.
				String statusText = intent.getStringExtra("com.mivorio.dev661033.app997082.PlaylistManager.extra.STATUS");
				if (statusText != null)
				{
					PlaylistStatus playlistStatus = PlaylistStatus.valueOf(statusText);
					switch (playlistStatus)
					{
						case ERROR_LOADING:
							break;
						case ERROR_EXPANDING:
							stopRefreshAnimation();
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
	 * Listens for the RINGTONE_SET and ERROR broadcasts of SetRingtoneService, which setAsSound
	 * starts; it is registered and unregistered together with the other receivers.
	 */
	public class SetRingtoneReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if (!"com.mivorio.dev661033.app997082.SetRingtoneService.RINGTONE_SET".equals(action))
			{
				"com.mivorio.dev661033.app997082.SetRingtoneService.ERROR".equals(action);
			}
		}
	}
	private SetRingtoneReceiver ringtoneReceiver;

	public class AudioCacheServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			isCacheEnabled();
		}
	}

	/**
	 * Turns AudioService broadcasts into UI updates, but only while the service plays the playlist
	 * shown here, so a service busy with another screen's list leaves these controls alone.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			// Only handle broadcasts while the service plays the playlist shown here.
			if (!isPlayingCurrentPlaylist()) return;

			if ("com.mivorio.dev661033.app997082.broadcast.STATE_CHANGED".equals(action))
			{
				String stateName = intent.getStringExtra("com.mivorio.dev661033.app997082.extra.STATE");
				intent.getIntExtra("com.mivorio.dev661033.app997082.extra.PLAYER_TYPE", 0);
				// valueOf throws NullPointerException when the STATE extra is absent and
				// IllegalArgumentException for a name that is not a PlaybackState constant.
				AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
				switch (state)
				{
					case Preparing:
						if (audioService != null)
							setTrackTitle(audioService.getNowPlayingText());
						updatePlayPauseButtons(true);
						stopBlink();
						if (progressBar != null)
							progressBar.setProgress(0);
						setCurrentTime("0:00");
						break;
					case Stopped:
						// onStop nulls progressBar, so a Stopped broadcast that arrives before
						// updatePlaybackUi has run again looks the seek bar up here to reset it.
						if (progressBar == null) progressBar = (SeekBar)findViewById(R.id.seekbar);
						if (progressBar != null) progressBar.setProgress(0);
						setCurrentTime("0:00");
						updatePlayPauseButtons(false);
						stopBlink();
						// Only a real track title is cleared; the no_track placeholder is left in
						// place so a stop does not blank it.
						if ((statusText != null) && !statusText.equals(getString(R.string.no_track)))
							setTrackTitle("");
						break;
					case Playing:
						isPlaybackUiEnabled();
						updatePlaybackUi();
						updatePlayPauseButtons(true);
						stopBlink();
						break;
					case Paused:
						updatePlayPauseButtons(false);
						if (blinkTimer != null)
							blinkTimer.start();
						break;
					default:
						break;
				}
				// Every state change redraws the rows so the row of the playing item shows the new
				// state; trackList is set in onCreate.
				RecyclerView.Adapter adapter = trackList.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			}
			else if ("com.mivorio.dev661033.app997082.broadcast.POSITION_CHANGED".equals(action))
			{
				if (progressBar != null)
				{
					// The same position drives the seek bar and, through TimeFormatter, the
					// current-time label, so both stay in step with the service.
					int seekPosition = intent.getIntExtra("com.mivorio.dev661033.app997082.extra.SEEK_POSITION", 0);
					progressBar.setProgress(seekPosition);
					setCurrentTime(TimeFormatter.format(seekPosition));
				}
				else
				{
					isProgressLoggingEnabled();
				}
			}
			else if ("com.mivorio.dev661033.app997082.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
			{
				isNowPlayingEnabled();
				String nowPlayingText = intent.getStringExtra("com.mivorio.dev661033.app997082.extra.NOW_PLAYING_TEXT");
				// An empty text becomes the no_track placeholder; a non-empty text is blanked
				// while the service is stopped and the title shows something other than the
				// placeholder, matching the Stopped case above.
				if (nowPlayingText == null || nowPlayingText.length() == 0)
					nowPlayingText = getString(R.string.no_track);
				else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped
						 && statusText != null && !statusText.equals(getString(R.string.no_track)))
				{
					nowPlayingText = "";
				}
				setTrackTitle(nowPlayingText);
			}
			else if ("com.mivorio.dev661033.app997082.broadcast.TRACK_CHANGED".equals(action))
			{
				// The title is updated on NOW_PLAYING_TEXT_CHANGED.
			}
			else if ("com.mivorio.dev661033.app997082.broadcast.ERROR".equals(action))
			{
				// This local shadows the statusText field, but setTrackTitle still stores the
				// error text in the field.
				String statusText = intent.getStringExtra("com.mivorio.dev661033.app997082.extra.ERROR_MESSAGE");
				if (statusText != null)
					setTrackTitle(statusText);
			}
		}
	}

	private AudioServiceReceiver audioServiceReceiver;
	// Onscreen controls
	private ImageButton playButton;
	/**
	 * Controls are cached on first lookup by their setters; onStop clears titleView and
	 * progressBar so they are looked up again on the next start.
	 */
	private ImageButton pauseButton;
	private SeekBar progressBar;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView titleView;

	//Track info dialog
	private View trackInfoView;
	/**
	 * Track info fields are filled by loadTrackInfo, read by onPrepareDialog, and saved and
	 * restored across recreation so a showing dialog comes back with the same text and scroll
	 * offset.
	 */
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * The item whose info is being fetched; it is set before showDialog(GET_TRACK_INFO_DIALOG) and
	 * parcelled in onSaveInstanceState, and loadTrackInfo and the cancel paths clear it.
	 */
	AudioItem pendingItem;
	/**
	 * The running lookup task, kept so that cancelling the progress dialog or onDestroy can cancel
	 * it.
	 */
	TrackInfoTask pendingTask;
	/**
	 * Holds the stream URL whose metadata lookup last failed with code -3 or -1; isDifferentHtml
	 * compares against it, and the value is saved with the instance state.
	 */
	volatile String lastBad7Html;

	/**
	 * Decides whether onCreateOptionsMenu keeps the refresh item; it is set when the playlist is
	 * expandable and survives recreation through the saved state.
	 */
	private boolean needRefreshAction;
	/**
	 * True from loadTrackInfo until the info dialog's OK button or cancel; onSaveInstanceState
	 * uses it to capture the dialog's scroll offset.
	 */
	boolean showingTrackInfo;

	/**
	 * The playlist shown in the list; it is replaced by manager broadcasts and, in
	 * onServiceConnected, by the service's own instance when both describe the same playlist.
	 */
	private Playlist currentPlaylist;
	private PlaylistLoadTask pendingPlaylistLoad;
	protected RecyclerView trackList;
	/**
	 * Used to scroll to the saved position in restoreListPosition and to read the first fully
	 * visible row in saveListState.
	 */
	protected LinearLayoutManager trackLayoutManager;

	// Menu items
	private MenuItem refreshItem;

	@Override
	public final String[] getActivityClasses()
	{
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected final String getActivityTitle()
	{
		return getString(R.string.Audio554127_activity_title);
	}

	@Override
	protected final void setContentLayout()
	{
		setContentView(R.layout.audio_main);
	}

	/**
	 * Inflates the controls, wires the buttons, restores saved fields, and then either asks the
	 * manager to load an expandable playlist or builds a fixed one from resource arrays; service
	 * binding waits for onStart.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		broadcastManager = LocalBroadcastManager.getInstance(this);

		setActivityTitle(R.string.Audio554127_activity_title);

		ViewStub musicControls = (ViewStub)findViewById(R.id.music_controls);
		if (musicControls != null)
		{
			musicControls.setLayoutResource(R.layout.music_controls);
			// Do this to prevent illegal ID exception, should an ID ever be added to main layout
			musicControls.setInflatedId(View.NO_ID);
			// A stub that inflates to nothing is hidden so it takes no space.
			if (musicControls.inflate() == null)
			{
				musicControls.setVisibility(View.GONE);
			}
		}

		// Each control is optional: any id missing from the inflated layout is skipped, and the
		// ones found all report to onClick.
		if (playButton == null) playButton = (ImageButton)findViewById(R.id.play);
		if (playButton != null) playButton.setOnClickListener(this);
		if (pauseButton == null) pauseButton = (ImageButton)findViewById(R.id.pause);
		if (pauseButton != null) pauseButton.setOnClickListener(this);
		ImageButton prev = (ImageButton)findViewById(R.id.prev);
		if (prev != null) prev.setOnClickListener(this);
		ImageButton next = (ImageButton)findViewById(R.id.next);
		if (next != null) next.setOnClickListener(this);
		android.widget.ImageButton shuffle = (android.widget.ImageButton)findViewById(R.id.indicator_shuffle);
		if (shuffle != null) shuffle.setOnClickListener(this);
		android.widget.ImageButton repeat = (android.widget.ImageButton)findViewById(R.id.indicator_repeat);
		if (repeat != null) repeat.setOnClickListener(this);

		trackList = (RecyclerView)findViewById(R.id.recycler);
		// The list's own size is declared fixed, so changes to the adapter's data do not force the
		// RecyclerView to measure itself again.
		trackList.setHasFixedSize(true);
		trackLayoutManager = new LinearLayoutManager(this);
		trackList.setLayoutManager(trackLayoutManager);

		// Resolved only while still -1, so a value already set on the instance is kept.
		if (themeId == -1) themeId = AppInfo.getAppNameResId(this);

		// Restore the state of previously created instance, if any
		boolean restoringTrackInfo = false;
		if (savedInstanceState != null)
		{
			// Restore the saved showing track info flag and last bad html.
			restoringTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			showingTrackInfo = restoringTrackInfo;
			lastBad7Html = savedInstanceState.getString("LastBad7Html");

			// If track info was being downloaded when the activity was destroyed restore it to prevent getting it twice.
			pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
			// A lookup in progress counts as restoring track info, which makes the playlist load
			// below use a maximum age of 0.
			if (pendingItem != null)
				restoringTrackInfo = true;

			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY",0);

			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null)
				setTrackTitle(statusText);

			startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			// It's very important to restore this as it controls whether we load and save from the JSON file!
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}
		// Launch extras are read only on a fresh start, so a rotation does not replay the
		// AutoPlayTrack request; -1 means no track was asked for.
		Intent launchIntent = getIntent();
		if (launchIntent != null && savedInstanceState == null)
		{
			autoPlayTrack = launchIntent.getIntExtra("AutoPlayTrack",-1);
			launchIntent.getBooleanExtra("fromNotification",false);
		}
		autoPlayPending = false;

		// Handle loading the playlist if the manager is not already loading or expanding the playlist.
		if (!Audio554127_PlaylistManager.isLoadingOrExpanding(this))
		{
			// Expandability is decided from the track type and file arrays; only an expandable
			// playlist goes through the manager and its JSON file.
			playlistExpandable = Playlist.isExpandable(this,R.array.Audio554127_track_types,R.array.Audio554127_track_files);
			if (playlistExpandable)
			{
				needRefreshAction = true;
				// 24L*60*60*1000 is 86,400,000 ms, one day, sent as MAX_AGE_MILLISECS; the L keeps
				// the product a long. The age is 0 while track info is shown or being restored.
				loadPlaylist(!showingTrackInfo && !restoringTrackInfo ? 24L*60*60*1000 : 0);
			}
			else
			{
				// Builds the fixed playlist synchronously from four parallel resource arrays in
				// folder Audio554127/playlist_53, with the class name as id, which is the same id
				// expandPlaylist gives its template.
				Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
				builder.folder = "Audio554127/playlist_53";
				Playlist.PlaylistBuilder tracksBuilder = builder.addTracks(this,
						R.array.Audio554127_track_files,
						R.array.Audio554127_track_titles,
						R.array.Audio554127_track_descriptions,
						R.array.Audio554127_track_types);
				tracksBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
				tracksBuilder.shuffleMode = getShuffleMode();
				tracksBuilder.repeatMode = getRepeatMode();
				tracksBuilder.id = getClass().getName();
				currentPlaylist = tracksBuilder.build();
				refreshPlaylistView();
			}
		}
		else
		{
			// While the manager is already loading or expanding, no new request is made; the
			// expandable flags are recomputed only on a fresh start, since recreation restored
			// them from the bundle.
			if (savedInstanceState == null)
			{
				playlistExpandable = Playlist.isExpandable(this,R.array.Audio554127_track_types,R.array.Audio554127_track_files);
				if (playlistExpandable)
					needRefreshAction = true;
			}
			// The spinner request is remembered until the refresh menu item exists, then
			// onCreateOptionsMenu starts it.
			if (Audio554127_PlaylistManager.isExpanding(this))
				startRefreshAnimation();
		}

		// Volume control is always handled by the device.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdHelper.loadAd(this,(LinearLayout)findViewById(R.id.contentAdLayout));

		final Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null)
		{
			lastRotation = display.getRotation();
		}

		// -1 asks applyColors to take the colors from the toolbar theme instead of a given value.
		applyColors(-1);
	}

	// Colors
	private void applyColors(int primaryColorParam)
	{
		// -1 derives the primary color from the toolbar theme's text color; when that theme
		// attribute resolves to 0, primaryColor keeps its current value. The accent starts equal
		// to the primary color and is replaced by ThemeUtils.getSecondaryColor when the theme
		// exists.
		if (primaryColorParam == -1)
		{
			int toolbarThemeId = ThemeUtils.getThemeResId(this,R.attr.toolbar_theme);
			if (toolbarThemeId != 0)
			{
				primaryColor = ThemeUtils.getControlColor(ThemeUtils.getTextColor(this,toolbarThemeId));
			}
		}
		else
		{
			primaryColor = primaryColorParam;
		}
		accentColor = primaryColor;

		int toolbarThemeId = ThemeUtils.getThemeResId(this,R.attr.toolbar_theme);
		if (toolbarThemeId != 0)
		{
			accentColor = ThemeUtils.getSecondaryColor(ThemeUtils.getTextColor(this,toolbarThemeId),primaryColor);
		}

		// Play, pause, previous, next, the title and both time labels take the primary color; the
		// shuffle and repeat indicators take the accent color.
		ImageView myImageView;
		myImageView = (ImageView) findViewById(R.id.play);
		if (myImageView != null)
		{
			myImageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}
		myImageView = (ImageView) findViewById(R.id.pause);
		if (myImageView != null)
		{
			myImageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}
		TextView myTextView;
		myTextView = (TextView) findViewById(R.id.track_title);
		if (myTextView != null)
			myTextView.setTextColor(primaryColor);
		myTextView = (TextView) findViewById(R.id.time_current);
		if (myTextView != null)
			myTextView.setTextColor(primaryColor);

		myImageView = (ImageView) findViewById(R.id.prev);
		if (myImageView != null)
			myImageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);

		myImageView = (ImageView) findViewById(R.id.next);
		if (myImageView != null)
			myImageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);

		myImageView = (ImageView) findViewById(R.id.indicator_shuffle);
		if (myImageView != null)
			myImageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);

		myImageView = (ImageView) findViewById(R.id.indicator_repeat);
		if (myImageView != null)
			myImageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);

		myTextView = (TextView) findViewById(R.id.time_total);
		if (myTextView != null)
			myTextView.setTextColor(primaryColor);
	}

	@Override
	protected final void onToolbarColorsChanged(int controlsBackgroundColorParam, int colorAccentParam)
	{
		// A background of -1 leaves the controls' background unchanged; the accent value goes to
		// applyColors, where -1 again means theme-derived.
		if (controlsBackgroundColorParam != -1)
		{
			controlsBackgroundColor = controlsBackgroundColorParam;

			LinearLayout controlsLayout = (LinearLayout)findViewById(R.id.music_controls);
			if (controlsLayout != null)
				controlsLayout.setBackgroundColor(controlsBackgroundColor);
		}
		applyColors(colorAccentParam);
	}

	// Given an event category name get the full event name for analytics reporting.
	private static String getEventName()
	{
		// Returns "audio_event".
		String name = "Audio";
		return name.toLowerCase() + "_event";
	}

	@Override
	public void onStart()
	{
		super.onStart();

		// The player type is read again on each start, so a preference changed elsewhere applies
		// once the screen is visible again.
		streamType = PodcastPreferences.getPlayerType(this);

		// BIND_AUTO_CREATE creates the service if needed; setup finishes in
		// serviceConnection.onServiceConnected, which also clears up the autoplay state.
		if (!serviceBound && !serviceBinding)
		{
			serviceBinding = true;
			Intent intent = new Intent("com.mivorio.dev661033.app997082.audio.action.START", null, this, AudioService.class);
			intent.putExtra("com.mivorio.dev661033.app997082.extra.PLAYER_TYPE", 0);
			bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
		}
		// Each receiver is created only when null and onStop sets them back to null, so one start
		// and stop pair registers and unregisters each receiver once.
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
				broadcastManager.registerReceiver(audioServiceReceiver, filter);
		}
		if (ringtoneReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.mivorio.dev661033.app997082.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.mivorio.dev661033.app997082.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null)
				broadcastManager.registerReceiver(ringtoneReceiver, filter);
		}

		if (playlistManagerReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.mivorio.dev661033.app997082.Audio554127.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.mivorio.dev661033.app997082.Audio554127.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.mivorio.dev661033.app997082.Audio554127.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.mivorio.dev661033.app997082.Audio554127.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.mivorio.dev661033.app997082.Audio554127.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null)
				broadcastManager.registerReceiver(playlistManagerReceiver, filter);
		}

		// Runs before the binding completes; with no service yet it shows the stopped, no-track
		// state until onServiceConnected updates it.
		updatePlaybackUi();
	}

	@Override
	protected void onRestart()
	{
		super.onRestart();
		// On return to a stopped screen, an expandable playlist is refreshed by the manager's last
		// status: EXPANDED starts another expansion and SAVED reloads the file with the one-day
		// maximum age.
		if (playlistExpandable)
		{
			AdHelper.refresh();
			PlaylistStatus playlistStatus = Audio554127_PlaylistManager.getStatus(this);
			if (playlistStatus == PlaylistStatus.EXPANDED)
			{
				expandPlaylist();
			}
			else if (playlistStatus == PlaylistStatus.SAVED)
				loadPlaylist(24L*60*60*1000);
		}
	}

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

	@Override
	protected void onUserLeaveHint()
	{
		// Nothing to do here right now.
	}

	@Override
	public void onPause()
	{
		super.onPause();
		// The scroll position and the current track are written on every pause, so
		// restoreListPosition can put the list back where it was.
		saveListState();
		retainingInstance = false;
	}

	@Override
	public final void reloadAds()
	{
		super.reloadAds();
		AdHelper.loadAd(this,(LinearLayout)findViewById(R.id.contentAdLayout));
	}

	@Override
	public void onStop()
	{
		super.onStop();

		// Skipped while the manager is saving or expanding, so this save does not start alongside
		// one already running.
		if (playlistExpandable && !Audio554127_PlaylistManager.isSavingOrExpanding(this))
			savePlaylist();

		if (cacheSyncTask != null)
		{
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}
		// The unbind also covers a binding still in progress; audioService keeps its reference
		// until onDestroy.
		if (serviceBound || serviceBinding)
		{
			unbindService(serviceConnection);
			serviceBound = false;
			serviceBinding = false;
		}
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
		if (playlistManagerReceiver != null)
		{
			broadcastManager.unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}
		// Clearing the cached views makes setTrackTitle and the progress code look them up again
		// after a restart.
		titleView = null;
		progressBar = null;
		stopBlink();
		stopRefreshAnimation();
	}

	@Override
	public void onDestroy()
	{
		// A running track-info lookup is cancelled so its callback does not post into a destroyed
		// activity.
		if (pendingTask != null)
		{
			pendingTask.cancel(true);
			pendingTask = null;
		}
		pendingItem = null;
		audioService = null;
		super.onDestroy();
	}

	private boolean retainingInstance;

	@Override
	public Object onRetainCustomNonConfigurationInstance()
	{
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(Bundle state)
	{
		super.onSaveInstanceState(state);

		// The key is written only while a lookup is pending, so onCreate reads null back when none
		// was running.
		if (pendingItem != null)
			state.putParcelable("GettingTrackInfo", pendingItem);
		state.putString("LastBad7Html", lastBad7Html);
		state.putBoolean("ShowingTrackInfo", showingTrackInfo);

		// The scroll offset is taken from the live dialog only while it is showing; otherwise the
		// last stored offset is saved.
		if (showingTrackInfo && trackInfoView != null)
		{
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null)
			{
				trackInfoScrollY = scrollView.getScrollY();
				state.putInt("TrackInfoScrollY",trackInfoScrollY);
			}
		}

		state.putString("TrackInfoTitle",trackInfoTitle);
		state.putString("TrackInfoAlbum",trackInfoAlbum);
		state.putString("TrackInfoArtist",trackInfoArtist);
		state.putString("TrackInfoYear",trackInfoYear);
		state.putString("TrackInfoShoutcast",trackInfoShoutcast);
		state.putString("TrackInfoDescription",trackInfoDescription);

		state.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
		state.putBoolean("NeedRefreshAction", needRefreshAction);
		// It's very important to restore this as it controls whether we load and save from the JSON file!
		state.putBoolean("PlaylistIsExpandable", playlistExpandable);

		state.putString("StatusText",statusText);
	}

	@Override
	protected void onRestoreInstanceState(Bundle state)
	{
		super.onRestoreInstanceState(state);
	}

	/**
	 * Track index requested by the launch intent, or -1; it is used by refreshPlaylistView or
	 * onServiceConnected, whichever first has both a playlist and a service, and then reset to -1.
	 */
	private int autoPlayTrack = -1;
	private boolean autoPlayPending;

	/**
	 * Publishes a template playlist with this screen's folder, modes and id to the manager, then
	 * starts EXPAND with the four resource array ids and the JSON file name and asks for a save
	 * afterwards; the result arrives as PLAYLIST_EXPANDED.
	 */
	private void expandPlaylist()
	{
		// Start the service expanding the playlist.
		Intent intent = new Intent("com.mivorio.dev661033.app997082.Audio554127.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio554127_PlaylistManager.class);
		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
		builder.folder = "Audio554127/playlist_53";
		builder.source = Playlist.PlaylistSource.AUTOMATIC;
		builder.shuffleMode = getShuffleMode();
		builder.repeatMode = getRepeatMode();
		builder.id = getClass().getName();
		// The template is published before the service is started, so the manager already holds it
		// when the EXPAND intent is handled.
		Audio554127_PlaylistManager.setCurrentPlaylist(builder.build());
		intent.putExtra("com.mivorio.dev661033.app997082.PlaylistManager.extra.FILES_RES_ID",R.array.Audio554127_track_files);
		intent.putExtra("com.mivorio.dev661033.app997082.PlaylistManager.extra.TITLES_RES_ID",R.array.Audio554127_track_titles);
		intent.putExtra("com.mivorio.dev661033.app997082.PlaylistManager.extra.DESCRIPTIONS_RES_ID",R.array.Audio554127_track_descriptions);
		intent.putExtra("com.mivorio.dev661033.app997082.PlaylistManager.extra.TRACK_TYPES_RES_ID",R.array.Audio554127_track_types);
		intent.putExtra("com.mivorio.dev661033.app997082.PlaylistManager.extra.FILENAME","Audio554127_playlist.json");
		intent.putExtra("com.mivorio.dev661033.app997082.PlaylistManager.extra.SAVE_AFTER_EXPANDING",true);
		startService(intent);
		startRefreshAnimation();
	}

	/**
	 * Creates the adapter on the first call and swaps the playlist into it afterwards, restores
	 * the saved scroll, and then handles any pending autoplay once a service is bound.
	 */
	private void refreshPlaylistView()
	{
		if (trackList == null) return;

		// Set the playlist on a new adapter or refresh the current one.
		RecyclerView.Adapter adapter = trackList.getAdapter();
		if (adapter == null)
		{
			trackList.setAdapter(new PlaylistAdapter(this,this,this,currentPlaylist,R.layout.audio_list_row_audio554127));
		}
		else
		{
			PlaylistAdapter playlistAdapter = (PlaylistAdapter)adapter;
			if (playlistAdapter != null)
				playlistAdapter.setPlaylist(currentPlaylist);
		}
		restoreListPosition();
		if (currentPlaylist != null && audioService != null)
		{
			// Autoplay starts only when the service is stopped, or paused on a different playlist;
			// a service that is playing is never interrupted. Example: AutoPlayTrack 3 while the
			// service plays a track leaves playback alone, and the request is still dropped.
			if (autoPlayTrack >= 0)
			{
				boolean isCurrentAudioPlaylist = currentPlaylist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped()
						|| audioService.isPaused() && !isCurrentAudioPlaylist)
				{
					playTrack(autoPlayTrack);
				}
				autoPlayTrack = -1;
			}
			else
			{
				// Returns without reaching the reset below, so autoPlayPending stays as it is.
				if (!autoPlayPending)	return;

				boolean isCurrentAudioPlaylist = currentPlaylist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped()
						|| audioService.isPaused() && !isCurrentAudioPlaylist)
				{
					playTrack(0);
				}
			}
			autoPlayPending = false;
		}
	}

	@Override
	public final void onItemClick(int index)
	{
		// Negative positions, such as a row no longer bound to the adapter, are ignored.
		if (index < 0) return;
		playTrack(index);

		// The event name and title are looked up but not reported.
		getEventName();
		getString(R.string.Audio554127_activity_title);
	}

	// Initiate playback of a track.
	private void playTrack(int selectedIndex)
	{
		// Make sure the selected track is the last played track.
		if (currentPlaylist != null)
			currentPlaylist.setCurrentIndex(selectedIndex);

		// The item is looked up through the adapter rather than the playlist; without an adapter,
		// an item or a bound service nothing is played. The service then gets this playlist, a
		// zero resume position, auto resume off and a play intent with TRACK_INDEX.
		RecyclerView.Adapter adapter = trackList.getAdapter();
		PlaylistAdapter playlistAdapter = adapter != null ? ((PlaylistAdapter)adapter) : null;
		AudioItem audioItem = playlistAdapter != null ? playlistAdapter.getItem(selectedIndex) : null;
		if (audioItem != null)
		{
			if (audioService != null)
			{
				audioService.setPlaylist(currentPlaylist);
				audioService.resumePosition = 0;
				audioService.setAutoResume(false);
				Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				intent.putExtra("com.mivorio.dev661033.app997082.extra.TRACK_INDEX", selectedIndex);
				// Tell the service to start
				startService(intent);
				// Clearing titleView makes updatePlaybackUi rewrite the title from the service,
				// because its title check passes when the view is not cached.
				titleView = null;
				// When no binding exists yet, binding with the play intent makes
				// onServiceConnected run updatePlaybackUi; otherwise the UI is updated directly.
				if (!serviceBound)
				{
					serviceBinding = true;
					// Binding will have the side-effect that updatePlaybackUi gets called to do initialization.
					bindService(intent, serviceConnection, BIND_AUTO_CREATE);
				}
				else
				{
					updatePlaybackUi();
				}
			}
		}
	}

	/**
	 * Both keys live in the preferences file returned by getPrefs and store enum constant names,
	 * which loadShuffleMode and loadRepeatMode parse back with valueOf.
	 */
	private final static String PREF_SHUFFLE_MODE = "PLAYLIST_MODE";
	private final static String PREF_REPEAT_MODE = "REPEAT_MODE";

	private android.content.SharedPreferences getPrefs()
	{
		return getSharedPreferences("com.mivorio.dev661033.app997082.AudioActivity", Context.MODE_PRIVATE);
	}

	/**
	 * Applies the mode to the service, the shown playlist and the icon, stores it with a
	 * synchronous commit, and shows the toast only when a non-empty message is given.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastMessage)
	{
		if (audioService != null)
			audioService.setRepeatMode(repeatMode);
		if (currentPlaylist != null)
			currentPlaylist.repeatMode = repeatMode;
		// Set the repeat mode icon.
		updateRepeatIcon(repeatMode);

		android.content.SharedPreferences prefs = getPrefs();
		if (prefs != null)
		{
			android.content.SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				editor.putString(PREF_REPEAT_MODE, repeatMode.name());
				editor.commit();
			}
		}
		if (toastMessage != null && toastMessage.length() > 0)
			showToast(toastMessage);
	}

	/**
	 * On SHUFFLE the shown playlist is reshuffled on each call; the service's playlist gets the
	 * same mode and is reshuffled only when its order does not already match the shown one, so the
	 * two lists stay in the same order.
	 */
	private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toastMessage)
	{
		if (currentPlaylist != null)
		{
			currentPlaylist.shuffleMode = shuffleMode;
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
			{
				currentPlaylist.shuffle();
			}
		}
		Playlist playlist = audioService != null ? audioService.getPlaylist() : null;
		if (playlist != null)
		{
			playlist.shuffleMode = shuffleMode;
			// Shuffle the playing playlist too, unless it is the current one.
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
			{
				if (currentPlaylist == null || !playlist.hasSameOrder(currentPlaylist))
					playlist.shuffle();
			}
		}
		updateShuffleIcon(shuffleMode);

		android.content.SharedPreferences prefs = getPrefs();
		if (prefs != null)
		{
			android.content.SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				editor.putString(PREF_SHUFFLE_MODE, shuffleMode.name());
				editor.commit();
			}
		}
		if (toastMessage != null && toastMessage.length() > 0)
			showToast(toastMessage);
	}

	// Return the shuffle mode.
	private Playlist.ShuffleMode getShuffleMode()
	{
		// loadShuffleMode supplies SEQUENTIAL when nothing is stored, so the fallback chain below
		// runs only when getPrefs returns null. Example: first run with no stored key gives
		// SEQUENTIAL.
		Playlist.ShuffleMode mode = loadShuffleMode();
		if (mode == null)
		{
			// Load from preferences has failed. Check playlist, audio service, or default.
			Playlist playlist = currentPlaylist;
			if (playlist != null)
				mode = playlist.shuffleMode;
			else
			{
				if (audioService != null)
					mode = audioService.getShuffleMode();
				else
					mode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		return mode;
	}

	// Return the repeat mode.
	private Playlist.RepeatMode getRepeatMode()
	{
		// As with shuffle, a missing key already yields OFF, so the playlist, service and default
		// fallbacks run only without a preferences object.
		Playlist.RepeatMode mode = loadRepeatMode();
		if (mode == null)
		{
			// Load from preferences has failed. Check playlist, audio service, or default.
			Playlist playlist = currentPlaylist;
			if (playlist != null)
				mode = playlist.repeatMode;
			else
			{
				if (audioService != null)
					mode = audioService.getRepeatMode();
				else
					mode = Playlist.RepeatMode.OFF;
			}
		}
		return mode;
	}

	private Playlist.RepeatMode loadRepeatMode()
	{
		android.content.SharedPreferences prefs = getPrefs();
		Playlist.RepeatMode mode = null;
		if (prefs != null)
		{
			// valueOf throws IllegalArgumentException if the stored string is not a RepeatMode
			// name.
			mode = Playlist.RepeatMode.valueOf(prefs.getString(PREF_REPEAT_MODE, Playlist.RepeatMode.OFF.name()));
		}
		return mode;
	}

	private Playlist.ShuffleMode loadShuffleMode()
	{
		android.content.SharedPreferences prefs = getPrefs();
		Playlist.ShuffleMode mode = null;
		if (prefs != null)
		{
			mode = Playlist.ShuffleMode.valueOf(prefs.getString(PREF_SHUFFLE_MODE, Playlist.ShuffleMode.SEQUENTIAL.name()));
		}
		return mode;
	}

	private void restoreListPosition()
	{
		// getPreferences is this activity's private file, separate from getPrefs.
		android.content.SharedPreferences settings = this.getPreferences(Context.MODE_PRIVATE);
		if (settings != null)
		{
			// Defaults to row 0, so a first visit starts at the top.
			int listTop = settings.getInt(prefsKeyListIndex, 0);
			if (trackLayoutManager != null)
				trackLayoutManager.scrollToPosition(listTop);
		}
	}

	private void saveListState()
	{
		// Save the current track and list position so we can resume here if the activity is resumed or restarted.
		if (trackLayoutManager != null)
		{
			// -1 comes back when no row is fully visible, for example with an empty list, and is
			// stored as 0.
			int listTop = trackLayoutManager.findFirstCompletelyVisibleItemPosition();
			if (listTop == -1) listTop = 0;
			android.content.SharedPreferences settings = this.getPreferences(Context.MODE_PRIVATE);
			if (settings != null)
			{
				android.content.SharedPreferences.Editor editor = settings.edit();
				if (editor != null)
				{
					editor.putInt(prefsKeyListIndex, listTop);
					Playlist playlist = currentPlaylist;
					if (playlist != null)
					{
						// The player state name and current index are written too, although
						// restoreListPosition reads back only the list index.
						editor.putString(prefsKeyPlayerState, playlist.playerState.name());
						editor.putInt(prefsKeyCurrentTrack, playlist.getCurrentIndex());
					}

					editor.commit();
				}
			}
		}
	}

	/**
	 * The share item is pinned as an action when allowed and removed otherwise; the refresh item
	 * is kept only when needRefreshAction is set, and a spinner requested before the menu existed
	 * is started now.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);

		if (Audio554127_shareMenuAllowed)
		{
			MenuItem shareMenuItem = menu.findItem(R.id.share);
			if (shareMenuItem != null)
			{
				shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (shareMenuItem != null)
				{
					shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else
		{
			menu.removeItem(R.id.share);
		}

		if (needRefreshAction)
		{
			refreshItem = menu.findItem(R.id.refresh);
			// startProgressWhenReady was set by a startRefreshAnimation call made while
			// refreshItem was still null.
			if (startProgressWhenReady)
				startRefreshAnimation();
		}
		else
		{
			refreshItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.createOptionsMenu(inflater, menu);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		// Check the appropriate shuffle mode menu item.
		MenuItem itemShuffle = menu.findItem(R.id.shuffle_mode);
		if (itemShuffle != null)
		{
			SubMenu submenuShuffle = itemShuffle.getSubMenu();
			if (submenuShuffle != null)
			{
				// SEQUENTIAL checks the off item; any other mode checks the on item.
				int id = getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
				MenuItem item = submenuShuffle.findItem(id);
				if (item != null)
					item.setChecked(true);
			}
		}

		// Check the appropriate repeat mode menu item.
		MenuItem itemRepeat = menu.findItem(R.id.repeat_mode);
		if (itemRepeat != null)
		{
			SubMenu submenuRepeat = itemRepeat.getSubMenu();
			if (submenuRepeat != null)
			{
				Playlist.RepeatMode repeatMode = getRepeatMode();
				// Starts at the off item, so OFF and any unlisted mode both check it.
				int id = R.id.repeat_mode_off;
				switch (repeatMode)
				{
					case ONE_TRACK:
						id = R.id.repeat_mode_single;
						break;
					case ALL_TRACKS:
						id = R.id.repeat_mode_all;
						break;
					default:
						break;
				}
				MenuItem item = submenuRepeat.findItem(id);
				if (item != null)
					item.setChecked(true);
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		// true marks the selection as handled here; cases that leave it false let the base class
		// also handle the item.
		boolean result = true;
		switch (item.getItemId())
		{
			case R.id.goto_current_track:
				// A current index of -1 means no track is selected, so a toast is shown instead of
				// scrolling.
				if (currentPlaylist != null && currentPlaylist.getCurrentIndex() != -1)
					trackLayoutManager.scrollToPosition(currentPlaylist.getCurrentIndex());
				else
					Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				break;
			case R.id.refresh:
				// The scroll position is saved first so that, when PLAYLIST_EXPANDED arrives,
				// refreshPlaylistView can put the list back through restoreListPosition.
				saveListState();
				expandPlaylist();
				getEventName();
				getString(R.string.Audio554127_activity_title);
				break;
			case R.id.repeat_mode_all:
				if (currentPlaylist != null)
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,null);
				else
					result = false;
				break;
			case R.id.repeat_mode_off:
				if (currentPlaylist != null)
					setRepeatMode(Playlist.RepeatMode.OFF,null);
				else
					result = false;
				break;
			case R.id.repeat_mode_single:
				if (currentPlaylist != null)
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK,null);
				else
					result = false;
				break;
			case R.id.share:
				// Share text comes from the service's now-playing title wrapped in listening_to,
				// with the URI of a remote item appended after a space; failing that from the
				// shown playlist's current item; and failing both from the app name.
				String playbackInfo="";
				if (audioService != null && audioService.hasCurrentTrack())
				{
					String titleOfCurrentTrack = audioService.getNowPlayingText();
					if (titleOfCurrentTrack != null && titleOfCurrentTrack.length() > 0 && !titleOfCurrentTrack.equals(getString(R.string.no_track)))
						playbackInfo = getString(R.string.listening_to,titleOfCurrentTrack);
					AudioItem audioItem = audioService.getCurrentItem();
					if (audioItem != null && audioItem.isRemote())
					{
						if (playbackInfo.length() > 0)
							playbackInfo = playbackInfo + " ";
						playbackInfo = playbackInfo + audioItem.uri;
					}
				}
				else if (currentPlaylist != null && currentPlaylist.getCurrentIndex() != -1)
				{
					playbackInfo = buildNowPlayingText(currentPlaylist.getCurrentItem());
				}
				if (playbackInfo.length() == 0)
					playbackInfo = getString(R.string.listening_to,AppInfo.getAppName(this,themeId));
				Intent intentShareLink = new Intent(Intent.ACTION_SEND);
				intentShareLink.setType("text/plain");
				intentShareLink.putExtra(Intent.EXTRA_TEXT, playbackInfo);
				startActivity(intentShareLink);
				break;
			case R.id.shuffle_mode_off:
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,null);
				// Not consumed here; the base class also sees the selection.
				result = false;
				break;
			case R.id.shuffle_mode_on:
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE,null);
				result = false;
				break;
			case R.id.stop:
				if (audioService != null)
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				break;
			default:
				result = false;
				break;
		}
		// The base class is asked only when no case above handled the item.
		return result || super.onOptionsItemSelected(item);
	}

	/*
	 * Return true if the audio service is set to the playlist shown by this activity.
	 */
	private boolean isPlayingCurrentPlaylist()
	{
		return audioService != null && currentPlaylist != null &&
				currentPlaylist.isSamePlaylist(audioService.getPlaylist());
	}

	/**
	 * Each entry's group id names the action (6 info, 1 ringtone, 2 notification, 3 alarm, 4
	 * share) and its item id carries the row position, which onContextItemSelected uses as the
	 * track index.
	 */
	@Override
	public final void onCreateItemContextMenu(ContextMenu menu, int position)
	{
		Playlist currentPlaylist = this.currentPlaylist;
		if (currentPlaylist != null && currentPlaylist.isValidIndex(position))
		{
			AudioItem audioItem = currentPlaylist.getItem(position);
			if (audioItem != null)
			{
				menu.setHeaderTitle(audioItem.title);
				menu.add(6, position, 0, R.string.audio_context_menu_track_info);
			}
			else
			{
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			// The ringtone entry also needs telephony, matching the check setAsSound makes before
			// setting a ringtone.
			if (ringtoneAllowed && hasTelephony())
				menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
			if (notificationAllowed)
				menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
			if (alarmAllowed)
				menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
			if (shareAllowed)
				menu.add(4, position, 0, R.string.audio_context_menu_share);
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		boolean result = true;
		// The item id is the track index set when the menu was built; -1 goes straight to the base
		// class.
		int v = item.getItemId();
		if (v != -1)
		{
			switch (item.getGroupId())
			{
				case 1:
					// Ringtone
					if (ringtoneAllowed)
					{
						// With system-settings write access already granted, the storage
						// permission step follows directly; otherwise the user is sent to the
						// settings screen first and onActivityResult picks the request up again.
						if (canWriteSettings())
							setAsSoundWithPermission(PERMISSION_REQUEST_RINGTONE, v);
						else
							requestWriteSettingsPermission(PERMISSION_REQUEST_RINGTONE,v);
					}
					break;
				case 6:
					// Track info
					if (currentPlaylist != null)
					{
						AudioItem audioItem = currentPlaylist.getItem(v);
						if (audioItem != null)
						{
							// pendingItem is set before showing the progress dialog, because
							// onPrepareDialog starts the lookup for whatever item it holds.
							pendingItem = audioItem;
							showDialog(GET_TRACK_INFO_DIALOG);
						}
					}
					break;
				case 2:
					// Notification sound
					if (notificationAllowed)
					{
						if (canWriteSettings())
							setAsSoundWithPermission(PERMISSION_REQUEST_NOTIFICATION, v);
						else
							requestWriteSettingsPermission(PERMISSION_REQUEST_NOTIFICATION,v);
					}
					break;
				case 3:
					// Alarm sound
					if (alarmAllowed)
					{
						if (canWriteSettings())
							setAsSoundWithPermission(PERMISSION_REQUEST_ALARM, v);
						else
							requestWriteSettingsPermission(PERMISSION_REQUEST_ALARM,v);
					}
					break;
				case 4:
					// Share
					if (shareAllowed)
					{
						Intent intent = null;
						if (currentPlaylist != null)
						{
							AudioItem audioItem = currentPlaylist.getItem(v);
							if (audioItem != null)
							{
								String nowPlaying = buildNowPlayingText(audioItem);
								// An empty text, as from an item with neither title nor URI, falls
								// back to the app name.
								if (nowPlaying.length() == 0)	nowPlaying = getString(R.string.listening_to,AppInfo.getAppName(this,themeId));
								intent = new Intent(Intent.ACTION_SEND);
								intent.setType("text/plain");
								intent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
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
						if (intent != null)	startActivity(intent);
					}
					break;
				// Download then play: a PendingIntent for AudioService's PLAY action carries the
				// track index, playlist id, manager prefix, title and a nested PendingIntent that
				// reloads the playlist JSON, and the cache service is given it to fire after the
				// download.
				case 11:
					// Download and play
					if (currentPlaylist != null)
					{
						AudioItem audioItem = currentPlaylist.getItem(v);
						if (audioItem != null && audioItem.isRemote() && !audioItem.type.isLiveStream())
						{
							// Each PendingIntent gets its own request code from
							// IdGenerator.next(); PendingIntents that differ only in their extras
							// are otherwise matched as the same one, and then the older extras
							// would be reused.
							int requestCode = IdGenerator.next();
							Playlist playlist = currentPlaylist;
							String title = audioItem.title;
							Intent newIntent = new Intent("com.mivorio.dev661033.app997082.audio.action.PLAY", null, this, AudioService.class);
							newIntent.putExtra("com.mivorio.dev661033.app997082.extra.TRACK_INDEX",v);
							newIntent.putExtra("com.mivorio.dev661033.app997082.extra.PLAYER_TYPE", 0);
							if (playlist != null)
							{
								newIntent.putExtra("com.mivorio.dev661033.app997082.extra.PLAYLIST_ID",playlist.id);
							}
							newIntent.putExtra("com.mivorio.dev661033.app997082.extra.PLAYLIST_MANAGER_PREFIX",Audio554127_PlaylistManager.getActionPrefix());
							if (title != null && !title.isEmpty()) newIntent.putExtra("com.mivorio.dev661033.app997082.extra.TITLE", title);
							Intent loadIntent = Audio554127_PlaylistManager.createLoadIntent(this,"Audio554127_playlist.json");
							newIntent.putExtra("com.mivorio.dev661033.app997082.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
							PendingIntent contentIntent = PendingIntent.getService(this, requestCode, newIntent, 0);

							if (contentIntent != null)
							{
								// A bound cache service is called directly; without one the same
								// URI and autoplay intent are sent to AudioCacheService as a
								// DOWNLOAD intent.
								if (audioCacheService != null)
								{
									audioCacheService.startDownload(audioItem.uri,false,true,contentIntent);
								}
								else
								{
									Intent downloadIntent = new Intent("com.mivorio.dev661033.app997082.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
									downloadIntent.putExtra("com.mivorio.dev661033.app997082.extra.FROM_URI", audioItem.uri);
									downloadIntent.putExtra("com.mivorio.dev661033.app997082.extra.AUTOPLAY", true);
									downloadIntent.putExtra("com.mivorio.dev661033.app997082.extra.AUTOPLAY_INTENT", contentIntent);
									startService(downloadIntent);
								}
								getEventName();
								getString(R.string.Audio554127_activity_title);
							}
							else
							{
								Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
							}
						}
					}
					break;
				// Plain download: same checks as above, with AUTOPLAY false when sent as an
				// intent.
				case 12:
					// Download
					if (currentPlaylist != null)
					{
						AudioItem audioItem = currentPlaylist.getItem(v);
						if (audioItem != null && audioItem.isRemote() && !audioItem.type.isLiveStream())
						{
							if (audioCacheService != null)
							{
								audioCacheService.download(audioItem.uri);
							}
							else
							{
								Intent newIntent = new Intent("com.mivorio.dev661033.app997082.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
								newIntent.putExtra("com.mivorio.dev661033.app997082.extra.FROM_URI", audioItem.uri);
								newIntent.putExtra("com.mivorio.dev661033.app997082.extra.AUTOPLAY", false);
								startService(newIntent);
							}
						}
					}
					break;
				// Cancelling needs a bound cache service; no intent is sent when it is not bound.
				case 13:
					// Cancel download
					if (currentPlaylist != null && audioCacheService != null)
					{
						AudioItem audioItem = currentPlaylist.getItem(v);
						if (audioItem != null)
						{
							audioCacheService.cancelDownload(audioItem.uri);
						}
					}
					break;
				// Both groups play the chosen row through playTrack.
				case 14:
				case 15:
					// Play
					playTrack(v);
					getEventName();
					getString(R.string.Audio554127_activity_title);
					break;
				// Acts only when the row is the current item of the playlist the service is
				// playing; pause and stop on other rows do nothing.
				case 16:
					// Pause the selected track if it is the current one
					if (audioService != null && currentPlaylist != null
							&& currentPlaylist.isSamePlaylist(audioService.getPlaylist()) && currentPlaylist.isCurrentIndex(v))
					{
						audioService.resumePosition = 0;
						audioService.setAutoResume(false);
						startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
					}
					break;
				case 17:
					// Stop the selected track if it is the current one
					if (audioService != null && currentPlaylist != null
							&& currentPlaylist.isSamePlaylist(audioService.getPlaylist()) && currentPlaylist.isCurrentIndex(v))
					{
						audioService.resumePosition = 0;
						audioService.setAutoResume(false);
						startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
					}
					break;
				// Resets the saved progress: for the active row the service also seeks to 0, for
				// any other row only the cache record changes, and the rows are redrawn only when
				// a record was updated.
				case 18:
					// Reset the playback progress
					if (audioService != null && currentPlaylist != null)
					{
						boolean cacheUpdated = false;
						if (currentPlaylist.isSamePlaylist(audioService.getPlaylist()) && currentPlaylist.isCurrentIndex(v))
						{
							audioService.resumePosition = 0;
							audioService.setAutoResume(false);
							audioService.seekTo(0);
							if (audioCacheService != null)
								audioCacheService.setItemProgress(currentPlaylist.getUri(v),0);
							cacheUpdated = true;
						}
						else if (audioCacheService != null)
						{
							audioCacheService.setItemProgress(currentPlaylist.getUri(v),0);
							cacheUpdated = true;
						}
						if (cacheUpdated)
						{
							// Update UI to show the item is reset.
							RecyclerView.Adapter adapter = trackList.getAdapter();
							if (adapter != null)
								adapter.notifyDataSetChanged();
						}
					}
					break;
				case 19:
					// Delete from cache
					if (currentPlaylist != null)
					{
						AudioItem audioItem = currentPlaylist.getItem(v);
						if (audioItem != null)
						{
							if (audioCacheService != null)
							{
								audioCacheService.deleteCacheFile(audioItem.uri);
							}
							else
							{
								Intent newIntent = new Intent("com.mivorio.dev661033.app997082.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
								newIntent.putExtra("com.mivorio.dev661033.app997082.extra.FROM_URI", audioItem.uri);
								startService(newIntent);
							}
						}
					}
					break;
				// Unknown groups return the base class result directly instead of the local result
				// flag.
				default:
					return super.onContextItemSelected(item);
			}
		}
		else
		{
			result = super.onContextItemSelected(item);
		}
		return result;
	}

	/**
	 * Carry the permission request code and the track index across the rationale dialog, the
	 * settings screen and the permission callbacks; -1 means nothing is pending.
	 */
	private int pendingRequestCode = -1;
	private int pendingResultCode = -1;

	/**
	 * Stores the request, then checks WRITE_EXTERNAL_STORAGE: if it is missing, it shows a
	 * rationale dialog or asks directly and onRequestPermissionsResult continues; if granted, it
	 * maps the code to a RingtoneManager type and calls setAsSound with the index.
	 */
	private void setAsSoundWithPermission(int requestCode, int resultCode)
	{
		pendingRequestCode = requestCode;
		pendingResultCode = resultCode;

		boolean granted = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
		if (!granted)
		{
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
			{
				DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						switch (which)
						{
							case DialogInterface.BUTTON_POSITIVE:
								// Reads the stored pendingRequestCode because the listener runs
								// after this method has returned.
								ActivityCompat.requestPermissions(Audio554127.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestCode);
								break;
							case DialogInterface.BUTTON_NEGATIVE:
								pendingRequestCode = -1;
								pendingResultCode = -1;
								break;
							default:
								pendingRequestCode = -1;
								pendingResultCode = -1;
								break;
						}
					}
				};
				showPermissionDialog(getString(R.string.file_save_permission_request), listener, new DialogInterface.OnCancelListener()
				{
					@Override
					public void onCancel(DialogInterface dialog)
					{
						pendingRequestCode = -1;
						pendingResultCode = -1;
					}
				});
				return;
			}
			else
			{
				ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
				return;
			}
		}

		// A code other than the three sound codes sets nothing but still clears the pending
		// request below.
		switch (requestCode)
		{
			case PERMISSION_REQUEST_RINGTONE:
				setAsSound(resultCode, RingtoneManager.TYPE_RINGTONE);
				break;
			case PERMISSION_REQUEST_NOTIFICATION:
				setAsSound(resultCode, RingtoneManager.TYPE_NOTIFICATION);
				break;
			case PERMISSION_REQUEST_ALARM:
				setAsSound(resultCode, RingtoneManager.TYPE_ALARM);
				break;
			default:
				break;
		}

		// Clear the pending request so it is not repeated.
		pendingRequestCode = -1;
		pendingResultCode = -1;
	}

	/**
	 * One listener serves both buttons and tells them apart by the which value passed to onClick.
	 */
	private void showPermissionDialog(String message, DialogInterface.OnClickListener positiveListener, DialogInterface.OnCancelListener cancelListener)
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
	 * Each sound case continues only with a non-empty grant array whose first entry is granted;
	 * afterwards the pending request is cleared for every code, so a denial drops it.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
	{
		switch (requestCode)
		{
			case PERMISSION_REQUEST_RINGTONE:
			{
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					setAsSound(pendingResultCode, RingtoneManager.TYPE_RINGTONE);
				}
			}
			break;
			case PERMISSION_REQUEST_NOTIFICATION:
			{
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					setAsSound(pendingResultCode, RingtoneManager.TYPE_NOTIFICATION);
				}
			}
			break;
			case PERMISSION_REQUEST_ALARM:
			{
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					setAsSound(pendingResultCode, RingtoneManager.TYPE_ALARM);
				}
			}
			break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		}
		// At this point, give up on setting the app as a sound.
		pendingRequestCode = -1;
		pendingResultCode = -1;
	}

	/**
	 * Saves the request and asks the user first; OK opens the system's write-settings screen for
	 * this package, and onActivityResult then checks canWriteSettings again.
	 */
	private void requestWriteSettingsPermission(int requestCode, int resultCode)
	{
		pendingRequestCode = requestCode;
		pendingResultCode = resultCode;

		DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				switch (which)
				{
					case DialogInterface.BUTTON_POSITIVE:
						Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
						intent.setData(Uri.parse("package:com.mivorio.dev661033.app997082"));
						startActivityForResult(intent, PERMISSION_REQUEST_WRITE_SETTINGS);
						break;
					case DialogInterface.BUTTON_NEGATIVE:
						pendingRequestCode = -1;
						pendingResultCode = -1;
						break;
					default:
						pendingRequestCode = -1;
						pendingResultCode = -1;
				}
			}
		};
		showPermissionDialog(getString(R.string.write_settings_permission_request), listener, new DialogInterface.OnCancelListener()
		{
			@Override
			public void onCancel(DialogInterface dialog)
			{
				pendingRequestCode = -1;
				pendingResultCode = -1;
			}
		});
	}

	/**
	 * Below API 23 this permission is granted at install, so only newer devices ask
	 * Settings.System.canWrite.
	 */
	private boolean canWriteSettings()
	{
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
		{
			return Settings.System.canWrite(this);
		}

		return true;
	}

	/**
	 * Called when a lookup finishes; it clears the pending task and item at once and posts the
	 * dialog work to the handler. With a song title the dialog title becomes item title, two line
	 * separators, then song title; for example "Radio" and "Tune" give Radio, a blank line, Tune.
	 */
	void loadTrackInfo(final AudioItem audioItem, final ShoutcastInfo info)
	{
		pendingTask = null;
		pendingItem = null;
		final Handler handler = this.handler;
		if (handler != null)
		{
			handler.post(new Runnable()
			{
				@Override
				public void run()
				{
					removeDialog(GET_TRACK_INFO_DIALOG);
					// null or the empty() value yields only the item title and no stream section,
					// which onPrepareDialog then hides.
					if (info == null || info == ShoutcastInfo.empty())
					{
						trackInfoTitle = audioItem.title;
						trackInfoShoutcast = "";
					}
					else
					{
						String newLine = System.getProperty("line.separator");
						// Without a song title the item title is used alone.
						if (info.getSongTitle().length() > 0)
						{
							trackInfoTitle = audioItem.title + newLine + newLine + info.getSongTitle();
						}
						else
							trackInfoTitle = audioItem.title;
						// Five lines: online or offline from status, current and unique listeners,
						// peak, maximum and bitrate, joined by the platform line separator.
						trackInfoShoutcast =
								getString(info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + newLine +
										getString(R.string.metadata_current_listeners,info.currentListeners,info.uniqueListeners) + newLine +
										getString(R.string.metadata_peak_listeners,info.peakListeners) + newLine +
										getString(R.string.metadata_max_listeners,info.maxListeners) + newLine +
										getString(R.string.metadata_bitrate,info.bitrate);
					}
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = audioItem.description;
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(TRACK_INFO_DIALOG);
					isDifferentHtml(audioItem.uri);
				}
			});
		}
	}

	/**
	 * false for a null URI, so an item without one is shown with empty info instead of being
	 * fetched.
	 */
	private boolean isDifferentHtml(String uri)
	{
		return uri != null && !uri.equals(lastBad7Html);
	}

	/**
	 * Dialogs are built once per id and reused until removeDialog discards them; their content is
	 * filled in onPrepareDialog on each show.
	 */
	@Override
	protected Dialog onCreateDialog(int id)
	{
		Dialog dialog;
		switch (id)
		{
			case TRACK_INFO_DIALOG:
				// The inflated view is kept in a field so onPrepareDialog can fill it and
				// onSaveInstanceState can read its scroll offset.
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
				dialog = new AlertDialog.Builder(this)
						.setTitle(R.string.track_info_dialog_title)
						.setView(trackInfoView)
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
						{
							@Override
							public void onClick(DialogInterface dialog, int which)
							{
								showingTrackInfo = false;
							}
						})
						.setOnCancelListener(new DialogInterface.OnCancelListener()
						{
							@Override
							public void onCancel(DialogInterface dialog)
							{
								showingTrackInfo = false;
							}
						})
						.create();
				break;

			case GET_TRACK_INFO_DIALOG:
				ProgressDialog pd = new ProgressDialog(this);
				dialog = pd;
				pd.setMessage(getString(R.string.getting_track_info));
				pd.setIndeterminate(true);
				// Cancelling the progress dialog cancels the running lookup and removes the dialog
				// so the next request builds a new one.
				pd.setOnCancelListener(new DialogInterface.OnCancelListener()
				{
					@Override
					public void onCancel(DialogInterface dialog)
					{
						if (pendingTask != null)
						{
							pendingTask.cancel(true);
							pendingTask = null;
							pendingItem = null;
							removeDialog(GET_TRACK_INFO_DIALOG);
						}
					}
				});

				break;
			default:
				dialog = super.onCreateDialog(id);
		}
		return dialog;
	}

	/**
	 * For the info dialog each section (artist, album, year, stream, description) shows its
	 * heading, divider and text only when its value is non-empty and is hidden otherwise; for the
	 * progress dialog this is where the lookup for pendingItem starts.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog)
	{
		super.onPrepareDialog(id, dialog);
		if (id == TRACK_INFO_DIALOG)
		{
			// Nothing is filled when the info is not marked as showing or the view has not been
			// inflated.
			if (!showingTrackInfo || trackInfoView == null) return;
			TextView textView = (TextView)trackInfoView.findViewById(R.id.title_text);
			if (textView != null)
			{
				if (trackInfoTitle != null && trackInfoTitle.length() > 0)
					textView.setText(trackInfoTitle);
				else
					textView.setText(getString(R.string.track_has_no_title));
			}
			// Each section looks up its heading, line and text views and tolerates any of them
			// being absent from the layout.
			View heading = (View)trackInfoView.findViewById(R.id.artist_heading);
			View line = (View)trackInfoView.findViewById(R.id.artist_line);
			textView = (TextView)trackInfoView.findViewById(R.id.artist_text);
			if (trackInfoArtist != null && trackInfoArtist.length() > 0)
			{
				if (heading != null)
					heading.setVisibility(View.VISIBLE);
				if (line != null)
					line.setVisibility(View.VISIBLE);
				if (textView != null)
				{
					textView.setText(trackInfoArtist);
					textView.setVisibility(View.VISIBLE);
				}
			}
			else
			{
				if (heading != null)
					heading.setVisibility(View.GONE);
				if (line != null)
					line.setVisibility(View.GONE);
				if (textView != null)
					textView.setVisibility(View.GONE);
			}
			heading = (View)trackInfoView.findViewById(R.id.album_heading);
			line = (View)trackInfoView.findViewById(R.id.album_line);
			textView = (TextView)trackInfoView.findViewById(R.id.album_text);
			if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
			{
				if (heading != null)
					heading.setVisibility(View.VISIBLE);
				if (line != null)
					line.setVisibility(View.VISIBLE);
				if (textView != null)
				{
					textView.setText(trackInfoAlbum);
					textView.setVisibility(View.VISIBLE);
				}
			}
			else
			{
				if (heading != null)
					heading.setVisibility(View.GONE);
				if (line != null)
					line.setVisibility(View.GONE);
				if (textView != null)
					textView.setVisibility(View.GONE);
			}
			heading = (View)trackInfoView.findViewById(R.id.year_heading);
			line = (View)trackInfoView.findViewById(R.id.year_line);
			textView = (TextView)trackInfoView.findViewById(R.id.year_text);
			if (trackInfoYear != null && trackInfoYear.length() > 0)
			{
				if (heading != null)
					heading.setVisibility(View.VISIBLE);
				if (line != null)
					line.setVisibility(View.VISIBLE);
				if (textView != null)
				{
					textView.setText(trackInfoYear);
					textView.setVisibility(View.VISIBLE);
				}
			}
			else
			{
				if (heading != null)
					heading.setVisibility(View.GONE);
				if (line != null)
					line.setVisibility(View.GONE);
				if (textView != null)
					textView.setVisibility(View.GONE);
			}
			heading = (View)trackInfoView.findViewById(R.id.shoutcast_heading);
			line = (View)trackInfoView.findViewById(R.id.shoutcast_line);
			textView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
			if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
			{
				if (heading != null)
					heading.setVisibility(View.VISIBLE);
				if (line != null)
					line.setVisibility(View.VISIBLE);
				if (textView != null)
				{
					textView.setText(trackInfoShoutcast);
					textView.setVisibility(View.VISIBLE);
				}
			}
			else
			{
				if (heading != null)
					heading.setVisibility(View.GONE);
				if (line != null)
					line.setVisibility(View.GONE);
				if (textView != null)
					textView.setVisibility(View.GONE);
			}
			heading = (View)trackInfoView.findViewById(R.id.description_heading);
			line = (View)trackInfoView.findViewById(R.id.description_line);
			textView = (TextView)trackInfoView.findViewById(R.id.description_text);
			if (trackInfoDescription != null && trackInfoDescription.length() > 0)
			{
				if (heading != null)
					heading.setVisibility(View.VISIBLE);
				if (line != null)
					line.setVisibility(View.VISIBLE);
				if (textView != null)
				{
					textView.setText(trackInfoDescription);
					textView.setVisibility(View.VISIBLE);
					// Posted so the saved offset is applied after the new text has been laid out.
					final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
					if (scrollView != null)
					{
						scrollView.post(new Runnable()
						{
							@Override
							public void run()
							{
								scrollView.scrollTo(0,trackInfoScrollY);
							}
						});
					}
				}
			}
			else
			{
				if (heading != null)
					heading.setVisibility(View.GONE);
				if (line != null)
					line.setVisibility(View.GONE);
				if (textView != null)
					textView.setVisibility(View.GONE);
			}
		}
		else
		if (id == GET_TRACK_INFO_DIALOG)
		{
			// Picks the lookup by item type: a live stream uses MetadataTask, an asset uses
			// AssetInfoTask on a file descriptor, and anything else uses FileInfoTask on the URI;
			// each task is stored in pendingTask so it can be cancelled.
			final AudioItem item = pendingItem;
			if (item != null)
			{
				if (item.type.isLiveStream())
				{
					// A stream whose URL matches the last failed one is not fetched again and goes
					// straight to loadTrackInfo with empty info.
					if (isDifferentHtml(item.uri))
					{
						pendingItem = item;
						MetadataTask.LoadCallback metadataCallback = new MetadataTask.LoadCallback()
						{
							@Override
							public void onLoaded(ShoutcastInfo info)
							{
								loadTrackInfo(item, info);
							}

							@Override
							public void onError(String url, int code)
							{
								// Only codes -3 and -1 record the URL as failed; other error codes
								// leave it so the next request fetches again.
								if (code == -3 || code == -1)
									lastBad7Html = url;
							}
						};
						MetadataTask task = new MetadataTask(metadataCallback);
						pendingTask = task;
						task.execute(item.uri);
					}
					else
					{
						loadTrackInfo(item, ShoutcastInfo.empty());
					}
				}
				else
				{
					pendingItem = item;
					TrackInfoCallback infoCallback = new Audio554127TrackInfoCallback(this, item);
					// Assets are opened through the AssetManager, so they need a file descriptor
					// rather than a path string.
					if (item.isAsset())
					{
						AssetInfoTask task = new AssetInfoTask(infoCallback);
						pendingTask = task;
						try
						{
							String path = item.uri;
							// Assets in a playlist folder are opened by relative path, for example
							// folder "sounds" and uri "a.mp3" give "sounds/a.mp3". currentPlaylist
							// may still be null after recreation, and then the screen's own folder is used.
							String folder = currentPlaylist != null ? currentPlaylist.folder : "Audio554127/playlist_53";
							if (folder != null && !"".equals(folder))
								path = folder + "/" + path;
							// openFd throws IOException when the path cannot be opened; the item's
							// own title and description are then shown through loadTrackInfo with
							// null info.
							AssetFileDescriptor afd = getAssets().openFd(path);
							task.execute(afd);
						}
						catch (IOException ex)
						{
							ex.printStackTrace();
							pendingTask = null;
							pendingItem = null;
							final Handler handler = this.handler;
							if (handler != null)
							{
								handler.post(new Runnable()
								{
									@Override
									public void run()
									{
										loadTrackInfo(item, null);
									}
								});
							}
						}
					}
					else
					{
						FileInfoTask task = new FileInfoTask(infoCallback);
						pendingTask = task;
						task.execute(item.uri);
					}
				}
			}
			else
			{
				// With nothing pending the progress dialog is removed on a later pass of the
				// handler rather than from inside its own preparation.
				final Handler handler = this.handler;
				if (handler != null)
				{
					handler.post(new Runnable()
					{
						@Override
						public void run()
						{
							removeDialog(GET_TRACK_INFO_DIALOG);
						}
					});
				}
			}
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// After the settings screen, a pending sound request resumes only if writing settings is
		// now allowed; otherwise it is dropped.
		if (requestCode == PERMISSION_REQUEST_WRITE_SETTINGS)
		{
			// Users need to go to the settings screen to allow writing settings.
			if (canWriteSettings())
			{
				if (pendingRequestCode != -1 && pendingResultCode != -1)
					setAsSoundWithPermission(pendingRequestCode, pendingResultCode);
			}
			else
			{
				pendingRequestCode = -1;
				pendingResultCode = -1;
			}
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * true when there is no TelephonyManager or the phone type is anything but NONE.
	 */
	private boolean hasTelephony()
	{
		TelephonyManager telManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
		return telManager == null || telManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	/**
	 * Needs mounted external storage, a playlist, a valid index and an item that is not a live
	 * stream, and a ringtone also needs telephony; the item, folder and type go to
	 * SetRingtoneService, and each failed check shows its own toast.
	 */
	private void setAsSound(int itemIndex, int type)
	{
		AudioItem audioItem;
		if (isExternalStorageMounted())
		{
			if (currentPlaylist != null)
			{
				audioItem = currentPlaylist.isValidIndex(itemIndex) ? currentPlaylist.getItem(itemIndex) : null;
				if (audioItem != null)
				{
					if (audioItem.type.isLiveStream())
					{
						Toast.makeText(this,getString(R.string.unable_to_set_live_stream,getSoundTypeName(type)),Toast.LENGTH_LONG).show();
					}
					else if (hasTelephony() || type != RingtoneManager.TYPE_RINGTONE)
					{
						// The playlist folder is passed along because asset URIs are relative to
						// it, as the asset lookup in onPrepareDialog shows.
						Intent intent = new Intent(this, SetRingtoneService.class);
						intent.putExtra("com.mivorio.dev661033.app997082.SetRingtoneService.AUDIO_ITEM", audioItem);
						intent.putExtra("com.mivorio.dev661033.app997082.SetRingtoneService.AUDIO_FOLDER", currentPlaylist.folder);
						intent.putExtra("com.mivorio.dev661033.app997082.SetRingtoneService.RINGTONE_TYPE", type);
						startService(intent);
					}
					else
					{
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
					}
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
		}
		else
		{
			Toast.makeText(this,getString(R.string.unable_to_set_no_external_storage,getSoundTypeName(type)),Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Throws IllegalArgumentException for any type other than the three RingtoneManager constants
	 * used above.
	 */
	private String getSoundTypeName(int type)
	{
		switch (type)
		{
			case RingtoneManager.TYPE_RINGTONE:
				return  getString(R.string.ringtone);
			case RingtoneManager.TYPE_NOTIFICATION:
				return  getString(R.string.notification_sound);
			case RingtoneManager.TYPE_ALARM:
				return  getString(R.string.alarm_sound);
			default:
				throw new IllegalArgumentException("Invalid type: " + Integer.toString(type));
		}
	}

	private static boolean isExternalStorageMounted()
	{
		final String state = Environment.getExternalStorageState();
		if (Environment.MEDIA_MOUNTED.equals(state))
		{
			return true;
		}
		return false;
	}

	/**
	 * Builds "title (artist, album, year)" with missing parts left out, then the link uri if there
	 * is one, all wrapped in listening_to. For example title T with artist A and album B gives "T
	 * (A, B)". Without a title the uri is used, and a null item gives an empty string.
	 */
	private String buildNowPlayingText(AudioItem audioItem)
	{
		String nowPlayingText = "";
		if (audioItem != null)
		{
			String audioTitle = audioItem.title;
			if (audioTitle != null && audioTitle.length() > 0)
			{
				nowPlayingText = audioTitle;
				String artist = audioItem.artist;
				String album = audioItem.album;
				String year = audioItem.year;
				boolean haveArtist = artist != null && artist.length() > 0;
				boolean haveAlbum = album != null && album.length() > 0;
				boolean haveYear = year != null && year.length() > 0;
				// The parenthesised part joins whatever is present with ", "; for example artist A
				// and year Y without an album give "T (A, Y)", and no artist, album or year leaves
				// the title bare.
				if (haveArtist || haveAlbum || haveYear)
				{
					nowPlayingText = nowPlayingText + " (";
					if (haveArtist)
					{
						nowPlayingText = nowPlayingText + artist;
						if (haveAlbum)
						{
							nowPlayingText = nowPlayingText + ", " + album;
							if (haveYear)
							{
								nowPlayingText = nowPlayingText + ", " + year;
							}
						}
						else if (haveYear)
						{
							nowPlayingText = nowPlayingText + ", " + year;
						}
					}
					else
					{
						if (haveAlbum)
						{
							nowPlayingText = nowPlayingText + album;
							if (haveYear)
							{
								nowPlayingText = nowPlayingText + ", " + year;
							}
						}
						else if (haveYear)
						{
							nowPlayingText = nowPlayingText + year;
						}
					}
					nowPlayingText = nowPlayingText + ")";
				}
				// Only remote items get the URI appended, so local files and assets share just
				// their title.
				if (audioItem.isRemote())
				{
					if (nowPlayingText.length() > 0)
						nowPlayingText = nowPlayingText + " ";
					nowPlayingText = nowPlayingText + audioItem.uri;
				}
			}
			else
			{
				String textToUse = audioItem.uri;
				if (textToUse != null && textToUse.length() > 0)
					nowPlayingText = audioItem.uri;
			}
		}
		// An empty result is returned unwrapped so callers can test its length and substitute the
		// app name.
		nowPlayingText = nowPlayingText.length() > 0 ? getString(R.string.listening_to,nowPlayingText) : nowPlayingText;
		return nowPlayingText;
	}

	/**
	 * Play sends the playlist's current index, previous and next go to the service only when it
	 * plays the shown playlist, and otherwise they just move the shown playlist's selection and
	 * redraw the rows.
	 */
	@Override
	public void onClick(View view)
	{
		int id;

		if (view == null) return;

		if ((id = view.getId()) == R.id.play)
		{
			if (audioService != null)
			{
				audioService.setPlaylist(currentPlaylist);
				audioService.resumePosition = 0;
				Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				// Without a playlist index 0 is sent; a playlist with no current track sends its
				// -1 as it is.
				intent.putExtra("com.mivorio.dev661033.app997082.extra.TRACK_INDEX", currentPlaylist != null ? currentPlaylist.getCurrentIndex() : 0);
				intent.putExtra("com.mivorio.dev661033.app997082.extra.PLAYER_TYPE", 0);
				startService(intent);
				getEventName();
				getString(R.string.Audio554127_activity_title);
			}
		}
		else if (id == R.id.pause)
		{
			if (audioService != null)
				startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
		}
		else if (id == R.id.stop)
		{
			if (audioService != null)
				startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
		}
		else if (id == R.id.prev)
		{
			// isPlayingCurrentPlaylist guarantees audioService is non-null on this branch.
			if (isPlayingCurrentPlaylist())
				startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
			else if (currentPlaylist != null)
			{
				currentPlaylist.previous();
				RecyclerView.Adapter adapter = trackList.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		}
		else if (id == R.id.next)
		{
			if (isPlayingCurrentPlaylist())
				startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
			else if (currentPlaylist != null)
			{
				currentPlaylist.next(Playlist.AdvanceReason.MANUAL);
				RecyclerView.Adapter adapter = trackList.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		}
		else if (id == R.id.indicator_shuffle)
		{
			// Toggles between the two modes and confirms with a toast.
			Playlist.ShuffleMode mode = getShuffleMode();
			if (mode == Playlist.ShuffleMode.SEQUENTIAL)
			{
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE,getString(R.string.audio_shuffle_is_on));
			}
			else
			{
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,getString(R.string.audio_shuffle_is_off));
			}
		}
		else if (id == R.id.indicator_repeat)
		{
			// Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast for each step.
			Playlist.RepeatMode mode = getRepeatMode();
			switch (mode)
			{
				case OFF:
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK,getString(R.string.repeating_current_song));
					break;
				case ONE_TRACK:
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,getString(R.string.repeating_all_songs));
					break;
				case ALL_TRACKS:
					setRepeatMode(Playlist.RepeatMode.OFF,getString(R.string.repeat_is_off));
					break;
				default:
					break;
			}
		}
	}

	// Remembers a pending refresh animation until the refresh menu item exists.
	private boolean startProgressWhenReady;

	/**
	 * Expands the refresh item's action view when the menu exists; otherwise it sets the flag so
	 * onCreateOptionsMenu starts it later.
	 */
	private void startRefreshAnimation()
	{
		if (refreshItem != null)
		{
			MenuItemCompat.expandActionView(refreshItem);
			startProgressWhenReady = false;
		} else {
			startProgressWhenReady = true;
		}
	}

	/**
	 * Clears the flag even without a menu item, so a spinner requested earlier is not started
	 * later.
	 */
	private void stopRefreshAnimation()
	{
		if (refreshItem != null)
		{
			MenuItemCompat.collapseActionView(refreshItem);
		}
		startProgressWhenReady = false;
	}

	/**
	 * Asks the manager to read the JSON file with the given maximum age; the answer arrives as
	 * PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
	 */
	private void loadPlaylist(long maxAgeMillis)
	{
		Intent intent = new Intent("com.mivorio.dev661033.app997082.Audio554127.PlaylistManager.action.LOAD", null, this, Audio554127_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev661033.app997082.PlaylistManager.extra.FILENAME", "Audio554127_playlist.json");
		intent.putExtra("com.mivorio.dev661033.app997082.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
		startService(intent);
	}

	/**
	 * The manager saves the playlist it was last given, so currentPlaylist is published before the
	 * SAVE intent is started.
	 */
	private void savePlaylist()
	{
		Intent intent = new Intent("com.mivorio.dev661033.app997082.Audio554127.PlaylistManager.action.SAVE", null, this, Audio554127_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev661033.app997082.PlaylistManager.extra.FILENAME", "Audio554127_playlist.json");
		Audio554127_PlaylistManager.setCurrentPlaylist(currentPlaylist);
		startService(intent);
	}

	// Hands the loaded playlist to the audio service, keeping the playing track selected.
	private void syncServicePlaylist(Playlist playlist)
	{
		// Hands a newly loaded playlist to the service while keeping its playing track selected,
		// and changes nothing when the service is playing a different playlist.
		if (audioService != null && playlist != null)
		{
			Playlist playingPlaylist = audioService.getPlaylist();
			if (playingPlaylist != null)
			{
				if (!playingPlaylist.isEqualTo(currentPlaylist))
				{
					if (!playingPlaylist.isSamePlaylist(playlist))
						return;
					int playingIndex = playingPlaylist.getCurrentIndex();
					// The service's own index is kept when it still points at the current item;
					// otherwise the item is searched for in the new list, first as an item and
					// then by URI. Example: index 4 matching the current item gives 4, while index
					// -1 with the item found at 6 gives 6.
					if (playingIndex == -1 || !AudioItem.same(playingPlaylist.getItem(playingIndex),audioService.getCurrentItem()))
					{
						AudioItem currentItem = audioService.getCurrentItem();
						if (currentItem != null)
						{
							playingIndex = playlist.indexOf(currentItem);
							if (playingIndex == -1)
								playingIndex = playlist.indexOf(currentItem.uri);
						}
						else
							playingIndex = -1;
					}
					// An index not valid in the new list leaves its selection unchanged.
					if (playlist.isValidIndex(playingIndex))
						playlist.setCurrentIndex(playingIndex);
				}
				// The new list takes the service's playback state, which saveListState later
				// stores by name.
				playlist.playerState = audioService.getState();
			}
			audioService.setPlaylist(playlist);
			audioService.resumePosition = 0;
		}
	}

	/**
	 * Needs a bound cache service and a non-empty name, then checks the file at the service's item
	 * path on disk.
	 */
	private boolean cacheFileExists(String fileName)
	{
		return audioCacheService != null && fileName != null && fileName.length() > 0
				&& new File(audioCacheService.getItemPath(fileName)).exists();
	}

	/**
	 * These switches return fixed values; isCacheEnabled() is passed to setAutoResume in
	 * onServiceConnected, so auto resume is switched off there.
	 */
	private static boolean isPlaybackUiEnabled()
	{
		return true;
	}

	private static boolean isProgressLoggingEnabled()
	{
		return false;
	}

	private static boolean isNowPlayingEnabled()
	{
		return true;
	}

	private static boolean isCacheEnabled()
	{
		return false;
	}

	/**
	 * Looks the seek bar up on each call; with no service, or a service playing another list,
	 * everything is reset to zero and the no_track title, otherwise duration, position, title and
	 * the play or pause button are taken from the service.
	 */
	private void updatePlaybackUi()
	{
		SeekBar seekBar = (SeekBar)findViewById(R.id.seekbar);
		progressBar = seekBar;
		if (seekBar != null)
		{
			SeekBar sbar = seekBar;

			// The rows are redrawn in the idle case too, so none of them still shows a playing
			// state.
			if (audioService == null || !isPlayingCurrentPlaylist())
			{
				sbar.setEnabled(false);
				sbar.setProgress(0);
				updatePlayPauseButtons(false);
				setCurrentTime("0:00");
				setTotalTime("0:00");
				setTrackTitle(getString(R.string.no_track));
				stopBlink();
				RecyclerView.Adapter adapter = trackList.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			}
			else
			{
				sbar.setEnabled(true);
				if (audioService.hasCurrentTrack())
				{
					sbar.setMax(audioService.getDuration());
					// The title is taken from the service only when no view is cached, no text is
					// set, or the placeholder is showing, so an error text set by a broadcast
					// stays visible.
					if (titleView == null || statusText == null || statusText.equals(getString(R.string.no_track)))
					{
						String nowPlayingText = audioService.getNowPlayingText();
						setTrackTitle(nowPlayingText);
					}
					int seekPosition = audioService.getPosition();
					// -1 means the position is unknown and shows as 0:00.
					if (seekPosition != -1)
					{
						sbar.setProgress(seekPosition);
						setCurrentTime(TimeFormatter.format(seekPosition));
					}
					else
					{
						sbar.setProgress(0);
						setCurrentTime("0:00");
					}

					int duration = audioService.getDuration();
					if (duration != -1)
						setTotalTime(TimeFormatter.format(duration));
					else
						setTotalTime("0:00");
					// Starts the one-second ticks; progressUpdater then reposts itself while the
					// service keeps playing.
					if (audioService.isPlaying())
						sbar.postDelayed(progressUpdater, 1000);
				}
				else
				{
					sbar.setProgress(0);
				}
				sbar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
				{
					@Override
					public void onProgressChanged(SeekBar playerSeekBar, int progress, boolean fromUser)
					{
						// Only user drags seek the service; setProgress calls made from code pass
						// fromUser false, so position updates do not feed back into seeks.
						if (fromUser && audioService != null)
						{
							if (isPlayingCurrentPlaylist())
								audioService.seekTo(progress);
							setCurrentTime(TimeFormatter.format(progress));
						}
					}

					@Override
					public void onStartTrackingTouch(SeekBar playerSeekBar)
					{
					}

					@Override
					public void onStopTrackingTouch(SeekBar playerSeekBar)
					{
					}
				});
				updatePlayPauseButtons(audioService.isPlaying());
			}
		}
	}

	/**
	 * Each tick copies the service position to the bar and label and reposts itself one second
	 * later while playing; the loop ends once playback stops or onStop clears progressBar.
	 */
	private Runnable progressUpdater =
			new Runnable()
			{
				@Override
				public void run()
				{
					if (audioService != null)
					{
						if (progressBar != null)
						{
							int seekPosition = audioService.getPosition();
							if (seekPosition != -1)
							{
								progressBar.setProgress(seekPosition);
								setCurrentTime(TimeFormatter.format(seekPosition));
							}
							else
							{
								progressBar.setProgress(seekPosition);
								setCurrentTime("0:00");
							}
							if (audioService.isPlaying())
								progressBar.postDelayed(progressUpdater, 1000);
						}
						else
						{
							isProgressLoggingEnabled();
						}
					}
				}
			};

	/**
	 * Binds to service
	 */
	private ServiceConnection serviceConnection = new ServiceConnection()
	{
		// The binder is a ServiceBinder whose reference holds the service. After the UI refresh
		// the playlists are reconciled: a non-empty service playlist that is the same as the shown
		// one is adopted, otherwise the shown one is pushed to the service, and then any autoplay
		// request is carried out.
		@Override public final void onServiceConnected(ComponentName classname, IBinder service)
		{
			audioService = (AudioService)(((ServiceBinder) service).serviceReference.get());
			serviceBound = true;
			updatePlaybackUi();
			isProgressLoggingEnabled();
			// Restart blinking if the current track is paused.
			if (audioService != null && isPlayingCurrentPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused)
			{
				if (blinkTimer != null)
					blinkTimer.start();
			}
			if (currentPlaylist != null && audioService != null)
			{
				Playlist playingPlaylist = audioService.getPlaylist();
				// An empty service playlist counts as none, so the shown playlist is pushed to the
				// service.
				if (playingPlaylist != null && playingPlaylist.size() != 0)
				{
					if (currentPlaylist.isSamePlaylist(playingPlaylist))
					{
						// The shown list becomes the service's own instance, so index and order
						// changes made by either side appear in both.
						currentPlaylist = playingPlaylist;
						audioService.resumePosition = 0;
						audioService.setAutoResume(isCacheEnabled());
						isCacheEnabled();
						PlaylistAdapter playlistAdapter = (PlaylistAdapter)trackList.getAdapter();
						if (playlistAdapter != null)
						{
							playlistAdapter.setPlaylist(playingPlaylist);
						}
					}
				}
				else
				{
					audioService.setPlaylist(currentPlaylist);
					audioService.resumePosition = 0;
					audioService.setAutoResume(isCacheEnabled());
				}
				isCacheEnabled();
				// Unlike refreshPlaylistView, this path plays the requested track without checking
				// whether the service is already playing.
				if (autoPlayTrack >= 0)
				{
					playTrack(autoPlayTrack);
					autoPlayTrack = -1;
					autoPlayPending = false;
				}
				else if (autoPlayPending)
				{
					playTrack(0);
					autoPlayPending = false;
				}
			}
			updateShuffleIcon(getShuffleMode());
			updateRepeatIcon(getRepeatMode());
		}

		@Override
		public final void onServiceDisconnected(ComponentName classname) {
			serviceBound = false;
		}
	};

	@Override
	protected final boolean isAdEnabled()
	{
		// Delegates to the shared AdConfig with the key "none".
		return helper.isEnabled(this,"none");
	}

	private ServiceConnection cacheServiceConnection = new ServiceConnection()
	{
		// On connect the cache service is pointed at the shared cache file and this screen's own
		// cache file is merged into it.
		@Override public final void onServiceConnected(ComponentName classname, IBinder service)
		{
			audioCacheService = (AudioCacheService)(((ServiceBinder) service).serviceReference.get());
			cacheServiceBound = true;
			audioCacheService.setCurrentCache("audio_cache.dat");
			audioCacheService.mergeCache("Audio554127_cache.dat");
			isCacheEnabled();
		}
		@Override
		public final void onServiceDisconnected(ComponentName classname)
		{
			cacheServiceBound = false;
			pendingPlaylistLoad = null;
			isCacheEnabled();
		}
	};

	// Toggles the current time view on and off while paused.
	private boolean blinkVisible = false;
	/**
	 * Each tick flips the current-time label between visible and invisible; the timer is started
	 * on pause and stopBlink stops it and leaves the label visible.
	 */
	private BlinkTimer blinkTimer = new BlinkTimer(new Runnable()
	{
		@Override
		public void run()
		{
			if (currentTimeView != null)
			{
				if (blinkVisible)
					currentTimeView.setVisibility(View.VISIBLE);
				else
					currentTimeView.setVisibility(View.INVISIBLE);
				blinkVisible = !blinkVisible;
			}
		}
	});

	/**
	 * One Toast is reused with its text replaced, so a new message takes the place of the last one
	 * instead of queuing behind it.
	 */
	private void showToast(String message)
	{
		if (message == null || message.length() == 0) return;
		if (toast == null)
			toast = Toast.makeText(this,"",Toast.LENGTH_SHORT);
		if (toast != null)
		{
			toast.setText(message);
			toast.show();
		}
	}

	private void setTotalTime(String totalTime)
	{
		if (totalTimeView == null) totalTimeView = (android.widget.TextView)findViewById(R.id.time_total);
		if (totalTimeView != null)
			totalTimeView.setText(totalTime);
	}

	private void setCurrentTime(String currentTime)
	{
		if (currentTimeView == null) currentTimeView = (android.widget.TextView) findViewById(R.id.time_current);
		if (currentTimeView != null)
			currentTimeView.setText(currentTime);
	}

	/**
	 * The text is stored even when the view is missing, so saved state and title comparisons see
	 * the latest value.
	 */
	private void setTrackTitle(String titleText)
	{
		statusText = titleText;
		if (titleView == null) titleView = (android.widget.TextView)findViewById(R.id.track_title);
		if (titleView != null)
			titleView.setText(titleText);
	}

	private void stopBlink()
	{
		// Does nothing until setCurrentTime has found the label, so the timer is stopped only once
		// that view is known.
		if (blinkTimer != null && currentTimeView != null)
		{
			blinkTimer.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Pause shows only when playback is running on the shown playlist; in every other case the
	 * play button shows instead, so exactly one of the two is visible when both exist.
	 */
	private void updatePlayPauseButtons(boolean isPlaying)
	{
		boolean enablePause = isPlaying && isPlayingCurrentPlaylist();
		if (playButton == null) playButton = (ImageButton)findViewById(R.id.play);
		if (playButton != null)
		{
			if (enablePause)
				playButton.setVisibility(View.GONE);
			else
				playButton.setVisibility(View.VISIBLE);
		}
		if (pauseButton == null) pauseButton = (ImageButton)findViewById(R.id.pause);
		if (pauseButton != null)
		{
			if (enablePause)
				pauseButton.setVisibility(View.VISIBLE);
			else
				pauseButton.setVisibility(View.GONE);
		}
	}

	/**
	 * Initial colors used until applyColors runs; primaryColor keeps this value when the toolbar
	 * theme attribute resolves to 0.
	 */
	private int primaryColor = -536870913;
	private int accentColor = -536870913;

	/**
	 * SEQUENTIAL and any other mode reset the shuffle drawable with the accent color; SHUFFLE only
	 * changes the tint to the primary color and keeps the current drawable.
	 */
	private void updateShuffleIcon(Playlist.ShuffleMode mode)
	{
		android.widget.ImageButton shuffle = (android.widget.ImageButton)findViewById(R.id.indicator_shuffle);
		if (shuffle != null)
			switch (mode)
			{
				case SEQUENTIAL:
					shuffle.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					shuffle.setColorFilter(accentColor, android.graphics.PorterDuff.Mode.SRC_IN);
					break;
				case SHUFFLE:
					shuffle.setColorFilter(primaryColor, android.graphics.PorterDuff.Mode.SRC_IN);
					break;
				default:
					shuffle.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					shuffle.setColorFilter(accentColor, android.graphics.PorterDuff.Mode.SRC_IN);
					break;
			}
	}

	/**
	 * OFF shows the repeat drawable in the accent color, ONE_TRACK the repeat-one drawable in the
	 * primary color, and ALL_TRACKS the repeat drawable in the primary color.
	 */
	private void updateRepeatIcon(Playlist.RepeatMode mode)
	{
		ImageView repeat = (ImageView)findViewById(R.id.indicator_repeat);
		if (repeat != null)
			switch (mode)
			{
				case OFF:
					repeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeat.setColorFilter(accentColor, android.graphics.PorterDuff.Mode.SRC_IN);
					break;
				case ONE_TRACK:
					repeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					repeat.setColorFilter(primaryColor, android.graphics.PorterDuff.Mode.SRC_IN);
					break;
				case ALL_TRACKS:
					repeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeat.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
					// This tint with SRC_IN replaces the one set on the line before, so the
					// primary color is what shows.
					repeat.setColorFilter(primaryColor, android.graphics.PorterDuff.Mode.SRC_IN);
					break;
				default:
					repeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeat.setColorFilter(accentColor, android.graphics.PorterDuff.Mode.SRC_IN);
					break;
			}
	}

	private Toast toast = null;

	/**
	 * Reconciles cache records for each playlist item in the background: cached flags are matched
	 * against files on disk, downloaded items are flagged or reset, queued items may be
	 * downloaded, and items marked playing are brought in line with the service; it reports
	 * whether anything changed so the rows can be redrawn.
	 */
	final class CacheSyncTask extends AsyncTask
	{
		Audio554127 owner;

		@Override
		protected final Object doInBackground(Object[] params)
		{
			Playlist playlist = owner.currentPlaylist;
			boolean result = false;
			if (playlist != null && owner.audioCacheService != null)
			{
				boolean cacheEnabled = CacheSettings.isCacheEnabled();
				boolean autoDownload = CacheSettings.isAutoDownloadEnabled();
				if (owner.audioService != null)
				{
					boolean playlistIsActive = owner.currentPlaylist.isSamePlaylist(owner.audioService.getPlaylist());
					// Only the playing playlist has an active item.
					AudioItem currentItem = playlistIsActive ? owner.audioService.getCurrentItem() : AudioItem.empty();
					int arraySize = owner.currentPlaylist.size();
					result = false;
					// The loop tests isCancelled on each item, so the cancel(true) in onStop ends
					// it early.
					for (int counter = 0; counter < arraySize && !isCancelled(); ++counter)
					{
						AudioItem audioItem = owner.currentPlaylist.getItem(counter);
						if (audioItem == null) continue;
						String audioFileName = audioItem.uri;
						boolean isActiveItem = audioItem.matches(currentItem);
						if (owner.audioCacheService.containsItem(audioFileName))
						{
							CacheItem cacheItem = owner.audioCacheService.getCacheItem(audioFileName);
							if (cacheItem.cached)
							{
								// A cached item loses its flag when caching is off or its file is
								// gone.
								if (!(cacheEnabled && owner.cacheFileExists(cacheItem.fileName)))
								{
									owner.audioCacheService.setItemFlag(audioFileName, false);
									result = true;
								}
							}
							else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
							{
								// A downloaded but unflagged item is flagged when caching is on
								// and its file exists, and reset to NONE otherwise; both outcomes
								// count as a change.
								if (cacheEnabled && owner.cacheFileExists(cacheItem.fileName))
									owner.audioCacheService.setItemFlag(audioFileName, true);
								else
									owner.audioCacheService.setItemStatus(audioFileName, CacheItem.CacheState.NONE);
								result = true;
							}
							CacheItem.CacheState status = cacheItem.state;
							// Queued items are downloaded only with auto download on and only when
							// remote and not a live stream.
							if (autoDownload && status == CacheItem.CacheState.QUEUED)
							{
								if (audioItem.isRemote() && !audioItem.type.isLiveStream())
									owner.audioCacheService.download(audioItem.uri);
							}
							// Items marked as playing that are not the active item are stopped.
							else if ((status == CacheItem.CacheState.PLAYING || status == CacheItem.CacheState.STREAMING)
									&& (!playlistIsActive || !isActiveItem))
							{
								owner.audioCacheService.setItemStatus(audioFileName, CacheItem.CacheState.STOPPED);
								result = true;
							}
						}
						// The active item's state is written on every pass while the service plays
						// or is paused, which also marks the result as changed.
						if (playlistIsActive && isActiveItem)
						{
							if (owner.audioService.isPlaying())
							{
								if (owner.audioService.isStreaming())
									owner.audioCacheService.setItemStatus(audioFileName, CacheItem.CacheState.STREAMING);
								else
									owner.audioCacheService.setItemStatus(audioFileName, CacheItem.CacheState.PLAYING);
								result = true;
							}
							else if (owner.audioService.isPaused())
							{
								owner.audioCacheService.setItemStatus(audioFileName, CacheItem.CacheState.PAUSED);
								result = true;
							}
						}
					}
				}
				else
				{
					// Without a service only the flag and file reconciliation runs; the continue
					// statements skip consistent items, so the result is true only when a record
					// changed.
					int arraySize = owner.currentPlaylist.size();
					result = false;
					for (int counter = 0; counter < arraySize && !isCancelled(); ++counter)
					{
						AudioItem audioItem = owner.currentPlaylist.getItem(counter);
						if (audioItem == null) continue;
						String audioFileName = audioItem.uri;
						if (owner.audioCacheService.containsItem(audioFileName))
						{
							CacheItem cacheItem = owner.audioCacheService.getCacheItem(audioFileName);
							if (cacheItem.cached)
							{
								// An item still cached with its file present needs no update.
								if (cacheEnabled && owner.cacheFileExists(cacheItem.fileName))
									continue;
								owner.audioCacheService.setItemFlag(audioFileName, false);
							}
							else
							{
								if (cacheItem.state != CacheItem.CacheState.DOWNLOADED)
									continue;
								if (cacheEnabled && owner.cacheFileExists(cacheItem.fileName))
									owner.audioCacheService.setItemFlag(audioFileName, true);
								else
									owner.audioCacheService.setItemStatus(audioFileName, CacheItem.CacheState.NONE);
							}
							result = true;
						}
					}
				}
			}
			else if (owner.currentPlaylist != null)
			{
				AudioCacheService cacheService = owner.audioCacheService;
			}
			return result;
		}

		@Override
		protected final void onPostExecute(Object param)
		{
			// The Boolean returned by doInBackground is unboxed here; the rows are redrawn only
			// when something changed and the task was not cancelled.
			Boolean result = (Boolean)param;
			if (!isCancelled() && result && owner.trackList != null)
			{
				RecyclerView.Adapter adapter = owner.trackList.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			}
		}

		@Override
		protected final void onCancelled()
		{
		}
	}

	@Override
	protected final String getActivityType()
	{
		// The same word that getEventName lowercases into its event name.
		return "Audio";
	}
}
