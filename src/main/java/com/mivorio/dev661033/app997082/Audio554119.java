/*
 * Shows an audio playlist in a RecyclerView and drives playback through a bound AudioService, with
 * a control bar for play, pause, previous, next, shuffle and repeat. onCreate either builds the
 * playlist at once from resource arrays or, when it is expandable, asks
 * Audio554119_PlaylistManager to load or expand it; the result comes back as a local broadcast
 * that PlaylistManagerReceiver applies, syncing the list into the service. onStart binds the
 * service and registers three receivers, and onStop unbinds and unregisters them, so UI updates
 * from the service arrive only between those calls. Toolbar, button and context-menu actions
 * become Intents to the service, a system-sound flow gated by permissions, or a track-info dialog
 * filled by background metadata tasks. Shuffle and repeat modes persist in shared preferences.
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
import android.media.MediaMetadataRetriever;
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
 * The activity is its own click listener and its own adapter callback target, so
 * refreshPlaylistView passes this for the context, the context-menu listener and the item-click
 * listener, and every control button routes to onClick.
 */
public class Audio554119
	extends MivorioActivity
	implements View.OnClickListener, PlaylistAdapter.ContextMenuListener, PlaylistAdapter.ItemClickListener {
	
	private static boolean debugFlag = true;
	/**
	 * Static, so one configuration object is shared by every instance of this screen; isAdEnabled
	 * asks it with the key "none".
	 */
	private static MivorioActivity.AdConfig adConfig = new MivorioActivity.AdConfig();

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
		return getString(R.string.Audio554119_activity_title);
	}

	@Override
	protected final void setContentLayout() {
		setContentView(R.layout.audio_main);
	}
	
	/**
	 * -1 means the app-name resource has not been resolved yet; onCreate fills it once from
	 * AppInfo, and the share actions use it for the fallback text when nothing more specific can
	 * be shared.
	 */
	int defaultTitleRes = -1;
	/**
	 * Ids for the managed dialogs: onContextItemSelected shows DIALOG_GETTING_TRACK_INFO, whose
	 * onPrepareDialog starts a metadata lookup, and the finished lookup removes it and shows
	 * DIALOG_TRACK_INFO.
	 */
	static final int DIALOG_TRACK_INFO = 2;
	static final int DIALOG_GETTING_TRACK_INFO = 3;
	/**
	 * Request code for the system write-settings screen; onActivityResult matches it to resume a
	 * pending ringtone, notification or alarm request.
	 */
	private static final int SETTINGS_REQUEST_CODE = 50;

	/**
	 * Process-local broadcast manager; all three receivers are registered through it in onStart
	 * and unregistered in onStop, so the same instance must be used for both.
	 */
	private LocalBroadcastManager broadcastManager;

	// Context menu entries offered for each track.
	private boolean ringtoneEnabled = false;
	/**
	 * Each sound entry appears only while its flag is true, and onContextItemSelected checks the
	 * same flag again before acting; the ringtone entry also needs hasTelephony.
	 */
	private boolean notificationSoundEnabled = false;
	private boolean alarmSoundEnabled = false;
	private boolean shareEnabled = true;
	/**
	 * Controls the toolbar share action in onCreateOptionsMenu, separate from shareEnabled, which
	 * controls the per-track context-menu share entry.
	 */
	private boolean shareActionEnabled = true;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		broadcastManager = LocalBroadcastManager.getInstance(this);
		setActivityTitle(R.string.Audio554119_activity_title);
		// The control bar is a ViewStub inflated once per onCreate. NO_ID keeps the id from the
		// inflated layout's own root, and a null result hides the stub so the rest of the screen
		// still lays out.
		ViewStub musicControlsStub = (ViewStub) findViewById(R.id.music_controls);
		if (musicControlsStub != null) {
			musicControlsStub.setLayoutResource(R.layout.music_controls);
			musicControlsStub.setInflatedId(View.NO_ID);
			View view = musicControlsStub.inflate();
			if (view == null) {
				musicControlsStub.setVisibility(View.GONE);
			}
		}
		// The buttons are cached in fields so setPlayPauseVisible can toggle them without another
		// lookup; a null result leaves the field null and the next call tries the lookup again.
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
		// Previous, next, shuffle and repeat all share onClick, which branches on the view id, so
		// a new control needs both a listener here and a branch there.
		View view;
		view = findViewById(R.id.prev);
		if (view != null) {
			view.setOnClickListener(this);
		}
		view = findViewById(R.id.next);
		if (view != null) {
			view.setOnClickListener(this);
		}
		view = findViewById(R.id.indicator_shuffle);
		if (view != null) {
			view.setOnClickListener(this);
		}
		view = findViewById(R.id.indicator_repeat);
		if (view != null) {
			view.setOnClickListener(this);
		}
		
		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		// Fixed size tells RecyclerView that adapter changes do not resize the view itself, so
		// swapping playlists or calling notifyDataSetChanged does not trigger a relayout of the
		// parent.
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		if (defaultTitleRes == -1) {
			defaultTitleRes = AppInfo.getAppNameResId(this);
		}
		// Becomes true when a restored state shows the track-info dialog or has a lookup in
		// progress; it makes the first loadPlaylist call pass 0 instead of the 24-hour maximum
		// age.
		boolean trackInfoPending;
		if (savedInstanceState != null) {
			trackInfoPending = savedInstanceState.getBoolean(SHOWING_TRACK_INFO_KEY);
			showingTrackInfo = trackInfoPending;
			lastBadHtml = savedInstanceState.getString(LAST_BAD_HTML_KEY);
			// A restored pendingItem marks a metadata lookup that was in progress when the
			// activity was torn down, so the restart counts it as pending track info.
			pendingItem = (AudioItem) savedInstanceState.getParcelable(PENDING_ITEM_KEY);
			if (pendingItem != null) {
				trackInfoPending = true;
			}
			trackInfoTitle = savedInstanceState.getString(TRACK_INFO_TITLE_KEY);
			trackInfoAlbum = savedInstanceState.getString(TRACK_INFO_ALBUM_KEY);
			trackInfoArtist = savedInstanceState.getString(TRACK_INFO_ARTIST_KEY);
			trackInfoYear = savedInstanceState.getString(TRACK_INFO_YEAR_KEY);
			trackInfoShoutcast = savedInstanceState.getString(TRACK_INFO_SHOUTCAST_KEY);
			trackInfoDescription = savedInstanceState.getString(TRACK_INFO_DESCRIPTION_KEY);
			trackInfoScrollY = savedInstanceState.getInt(TRACK_INFO_SCROLLY_KEY, 0);
			statusText = savedInstanceState.getString(STATUS_TEXT_KEY);
			// The last title or status message shown is put back into the title view so an error
			// message or now-playing text survives rotation.
			if (statusText != null) {
				setTrackTitle(statusText);
			}
			progressStartPending = savedInstanceState.getBoolean(START_PROGRESS_PENDING);
			needRefresh = savedInstanceState.getBoolean(NEED_REFRESH_ACTION);
			playlistExpandable = savedInstanceState.getBoolean(PLAYLIST_EXPANDABLE);
		} else {
			trackInfoPending = false;
		}
		Intent i = getIntent();
		// The auto-play index is read only on a fresh launch, so a recreated activity does not
		// start the same track again. -1 means none, and refreshPlaylistView or onServiceConnected
		// consumes it once both the playlist and the service exist.
		if (i != null && savedInstanceState == null) {
			pendingAutoPlayIndex = i.getIntExtra("AutoPlayTrack", -1);
			i.getBooleanExtra("fromNotification", false);
		}
		autoPlayPending = false;
		
		// When the manager is already loading or expanding, no second request is sent; the screen
		// only computes its flags and, while expanding, shows the refresh progress, then waits for
		// the manager's broadcast.
		if (Audio554119_PlaylistManager.isLoadingOrExpanding(this)) {
			if (savedInstanceState == null) {
				// On recreation the saved needRefresh and playlistExpandable are kept; they are
				// recomputed from the resource arrays only on a fresh start.
				needRefresh = playlistExpandable =
					Playlist.isExpandable(this, R.array.Audio554119_track_types,
						R.array.Audio554119_track_files);	
			}
			if (Audio554119_PlaylistManager.isExpanding(this)) {
				startProgress();
			}
		} else {
			playlistExpandable =
				Playlist.isExpandable(this, R.array.Audio554119_track_types,
					R.array.Audio554119_track_files);
			// An expandable playlist is loaded from the saved JSON file, accepting a copy up to
			// 86,400,000 ms old (24 × 60 × 60 × 1000, one day). The answer arrives as
			// PLAYLIST_LOADED, or as PLAYLIST_NOT_LOADED, which triggers expandPlaylist.
			if (playlistExpandable) {
				needRefresh = true;
				loadPlaylist(!showingTrackInfo && !trackInfoPending ? 86400000L : 0L);
			} else {
				// A non-expandable playlist is built here synchronously from the four parallel
				// resource arrays. The folder is the asset directory that onPrepareDialog and
				// setSystemSound use for its files, and the id is the class name, the same one
				// that expandPlaylist gives.
				Playlist.PlaylistBuilder playlistBuilder = new Playlist.PlaylistBuilder(this);
				playlistBuilder.folder = "Audio554119/playlist_45";
				Playlist.PlaylistBuilder tracksBuilder =
					playlistBuilder.addTracks(this, R.array.Audio554119_track_files,
						R.array.Audio554119_track_titles,
						R.array.Audio554119_track_descriptions,
						R.array.Audio554119_track_types);
				tracksBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
				tracksBuilder.shuffleMode = getShuffleMode();
				tracksBuilder.repeatMode = getRepeatMode();
				tracksBuilder.id = getClass().getName();
				playlist = tracksBuilder.build();
				refreshPlaylistView();
			}
		}
		// The hardware volume keys adjust the music stream while this screen is in front, even
		// when nothing is playing.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		
		LinearLayout contentAdLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdHelper.loadAd(this, contentAdLayout);
		
		Display display =
			((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			rotation = display.getRotation();
		}
		
		// -1 asks applyThemeColors to derive the control colors from the toolbar theme instead of
		// taking an explicit color.
		applyThemeColors(-1);
	}
	
	private int primaryColor = 0xDFFFFFFF; /* translucent white */
	private int accentColor = 0xDFFFFFFF; /* translucent white */
	private int toolbarColor;
	
	/**
	 * explicitColor -1 is a sentinel for deriving the color from the toolbar theme. As an ARGB
	 * int, -1 is 0xFFFFFFFF, so an explicit opaque white is also read as derive. When no toolbar
	 * theme exists, primaryColor keeps its previous value, at first the translucent white default.
	 */
	private void applyThemeColors(int explicitColor) {
		int toolbarTheme;
		if (explicitColor == -1) {
			toolbarTheme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
			if (toolbarTheme != 0) {
				primaryColor = ThemeUtils.getControlColor(ThemeUtils.getTextColor(this, toolbarTheme));
			}
		} else {
			primaryColor = explicitColor;
		}
		// Accent falls back to the primary color and is replaced by a secondary shade only when a
		// toolbar theme exists; the shuffle and repeat indicators use it for their inactive state.
		accentColor = primaryColor;
		toolbarTheme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
		if (toolbarTheme != 0) {
			accentColor =
				ThemeUtils.getSecondaryColor(ThemeUtils.getTextColor(this, toolbarTheme), primaryColor);
		}
		
		ImageView iv;
		TextView tv;
		// Primary color tints the main controls and text, while the shuffle and repeat indicators
		// get the accent, so updateShuffleIndicator and updateRepeatIndicator can switch to
		// primary to show an active mode.
		iv = (ImageView) findViewById(R.id.play);
		if (iv != null) {
			iv.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}
		iv = (ImageView) findViewById(R.id.pause);
		if (iv != null) {
			iv.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}
		tv = (TextView) findViewById(R.id.track_title);
		if (tv != null) {
			tv.setTextColor(primaryColor);
		}
		tv = (TextView) findViewById(R.id.time_current);
		if (tv != null) {
			tv.setTextColor(primaryColor);
		}
		iv = (ImageView) findViewById(R.id.prev);
		if (iv != null) {
			iv.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}
		iv = (ImageView) findViewById(R.id.next);
		if (iv != null) {
			iv.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}
		iv = (ImageView) findViewById(R.id.indicator_shuffle);
		if (iv != null) {
			iv.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}
		iv = (ImageView) findViewById(R.id.indicator_repeat);
		if (iv != null) {
			iv.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}
		tv = (TextView) findViewById(R.id.time_total);
		if (tv != null) {
			tv.setTextColor(primaryColor);
		}
	}
	
	@Override
	protected final void onToolbarColorsChanged(int backgroundColor, int controlColor) {
		// -1 for the background means no new background; the control color goes to
		// applyThemeColors unchanged, where -1 again means derive from the theme.
		if (backgroundColor != -1) {
			this.toolbarColor = backgroundColor;
			LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
			if (layout != null) {
				layout.setBackgroundColor(this.toolbarColor);
			}
		}
		applyThemeColors(controlColor);
	}
	
	private static String getEventPrefix() {
		// Always returns "audio_event".
		return "Audio".toLowerCase() + "_event";
	}

	@Override
	public void onStart() {
		super.onStart();
		// The player type preference is read again on every start, so a change made on another
		// screen applies when the user returns.
		playerType = PodcastPreferences.getPlayerType(this);
		// Both flags together prevent a second bind while one is connected or still connecting;
		// onServiceConnected sets serviceBound, and onStop clears both after unbinding.
		if (!serviceBound && !serviceBinding) {
			serviceBinding = true;
			Intent service = new Intent("com.mivorio.dev661033.app997082.audio.action.START", null, this,
				AudioService.class);
			service.putExtra("com.mivorio.dev661033.app997082.extra.PLAYER_TYPE", 0);
			// BIND_AUTO_CREATE creates the service if it is not running; audioService stays null
			// until onServiceConnected, so every use of it elsewhere checks for null.
			bindService(service, audioServiceConnection, Context.BIND_AUTO_CREATE);
		}
		// Receivers are created only when their field is null and onStop resets the fields, so a
		// start without a matching stop does not register a receiver twice.
		if (audioServiceReceiver == null) {
			IntentFilter audioServiceFilter =
				new IntentFilter("com.mivorio.dev661033.app997082.broadcast.STATE_CHANGED");
			audioServiceFilter.addAction("com.mivorio.dev661033.app997082.broadcast.NOW_PLAYING_TEXT_CHANGED");
			audioServiceFilter.addAction("com.mivorio.dev661033.app997082.broadcast.POSITION_CHANGED");
			audioServiceFilter.addAction("com.mivorio.dev661033.app997082.broadcast.TRACK_CHANGED");
			audioServiceFilter.addAction("com.mivorio.dev661033.app997082.broadcast.ERROR");
			audioServiceFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				broadcastManager.registerReceiver(audioServiceReceiver, audioServiceFilter);
			}
		}
		if (ringtoneReceiver == null) {
			IntentFilter ringtoneServiceFilter =
				new IntentFilter("com.mivorio.dev661033.app997082.SetRingtoneService.RINGTONE_SET");
			ringtoneServiceFilter.addAction("com.mivorio.dev661033.app997082.SetRingtoneService.ERROR");
			ringtoneServiceFilter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null) {
				broadcastManager.registerReceiver(ringtoneReceiver, ringtoneServiceFilter);
			}
		}
		if (playlistReceiver == null) {
			IntentFilter playlistManagerFilter =
				new IntentFilter("com.mivorio.dev661033.app997082.Audio554119.PlaylistManager.broadcast.PLAYLIST_LOADED");
			playlistManagerFilter.
				addAction("com.mivorio.dev661033.app997082.Audio554119.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			playlistManagerFilter.
				addAction("com.mivorio.dev661033.app997082.Audio554119.PlaylistManager.broadcast.PLAYLIST_SAVED");
			playlistManagerFilter.
				addAction("com.mivorio.dev661033.app997082.Audio554119.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			playlistManagerFilter.
				addAction("com.mivorio.dev661033.app997082.Audio554119.PlaylistManager.broadcast.ERROR");
			playlistManagerFilter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null) {
				broadcastManager.registerReceiver(playlistReceiver, playlistManagerFilter);
			}
		}
		// This runs before the service connects, so it normally shows the idle state (no track,
		// 0:00); onServiceConnected calls it again once audioService is available.
		updatePlaybackUi();
	}
	
	@Override
	protected void onRestart() {
		super.onRestart();
		// Coming back from the stopped state, an expandable list is brought up to date from the
		// manager's last status: EXPANDED expands again, SAVED reloads with the one-day age limit,
		// and any other status leaves the list as it is.
		if (playlistExpandable) {
			AdHelper.refresh();
			PlaylistStatus status =
				Audio554119_PlaylistManager.getStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (status == PlaylistStatus.SAVED) {
				loadPlaylist(86400000L);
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
		// The scroll position is saved on every pause, so restoreListPosition can return to it
		// after a refresh, a reload or a restart.
		saveListPosition();
		retainedForConfigChange = false;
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
		// The playlist is saved when leaving the screen, unless the manager is already saving or
		// expanding, in which case that operation writes the file instead.
		if (playlistExpandable &&
			!Audio554119_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylist();
		}
		// cancel(true) also interrupts doInBackground, which checks isCancelled before each item,
		// so the cache sync stops early and onPostExecute skips the list refresh.
		if (syncTask != null) {
			syncTask.cancel(true);
			syncTask = null;
		}
		// Unbinding also covers a bind still in progress, because serviceBinding is checked too;
		// both flags are reset so onStart binds again.
		if (serviceBound || serviceBinding) {
			unbindService(audioServiceConnection);
			serviceBound = false;
			serviceBinding = false;
		}
		resetBlink();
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
		// Clearing these forces fresh lookups on the next start, and a null trackTitleView also
		// makes updatePlaybackUi refresh the title from the service.
		trackTitleView = null;
		seekBar = null;
		// Collapses the refresh progress and drops any deferred start, so a progress request does
		// not carry over a stop.
		stopProgress();
	}
	
	@Override
	public void onDestroy() {
		// A running lookup is cancelled before destruction so its completion does not post dialog
		// work for this instance.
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
		// Set when the activity is being recreated for a configuration change; onPause resets it
		// to false.
		retainedForConfigChange = true;
		return super.onRetainCustomNonConfigurationInstance();
	}
	/**
	 * Bundle keys shared by onSaveInstanceState and onCreate; renaming one of them loses that
	 * value on the next restore.
	 */
	static final String PENDING_ITEM_KEY = "GettingTrackInfo";
	static final String SHOWING_TRACK_INFO_KEY = "ShowingTrackInfo";
	static final String TRACK_INFO_TITLE_KEY = "TrackInfoTitle";
	static final String TRACK_INFO_ALBUM_KEY = "TrackInfoAlbum";
	static final String TRACK_INFO_ARTIST_KEY = "TrackInfoArtist";
	static final String TRACK_INFO_YEAR_KEY = "TrackInfoYear";
	static final String TRACK_INFO_SHOUTCAST_KEY = "TrackInfoShoutcast";
	static final String TRACK_INFO_DESCRIPTION_KEY = "TrackInfoDescription";
	static final String TRACK_INFO_SCROLLY_KEY = "TrackInfoScrollY";
	static final String STATUS_TEXT_KEY = "StatusText";
	static final String LAST_BAD_HTML_KEY = "LastBad7Html";
	static final String PLAYLIST_EXPANDABLE = "PlaylistIsExpandable";
	static final String START_PROGRESS_PENDING = "StartProgressWhenActionReady";
	static final String NEED_REFRESH_ACTION = "NeedRefreshAction";
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// pendingItem is written only when a lookup is in progress, and onCreate uses its presence
		// to decide that track info is pending.
		if (pendingItem != null) {
			outState.putParcelable(PENDING_ITEM_KEY, pendingItem);
		}
		outState.putString(LAST_BAD_HTML_KEY, lastBadHtml);
		outState.putBoolean(SHOWING_TRACK_INFO_KEY, showingTrackInfo);
		// The scroll offset is read from the live dialog only while it is showing; otherwise the
		// key is absent and onCreate reads the default 0.
		if (showingTrackInfo && trackInfoView != null) {
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
				trackInfoScrollY = scrollView.getScrollY();
				outState.putInt(TRACK_INFO_SCROLLY_KEY, trackInfoScrollY);
			}
		}
		outState.putString(TRACK_INFO_TITLE_KEY, trackInfoTitle);
		outState.putString(TRACK_INFO_ALBUM_KEY, trackInfoAlbum);
		outState.putString(TRACK_INFO_ARTIST_KEY, trackInfoArtist);
		outState.putString(TRACK_INFO_YEAR_KEY, trackInfoYear);
		outState.putString(TRACK_INFO_SHOUTCAST_KEY, trackInfoShoutcast);
		outState.putString(TRACK_INFO_DESCRIPTION_KEY, trackInfoDescription);
		outState.putBoolean(START_PROGRESS_PENDING, progressStartPending);
		outState.putBoolean(NEED_REFRESH_ACTION, needRefresh);
		outState.putBoolean(PLAYLIST_EXPANDABLE, playlistExpandable);
		outState.putString(STATUS_TEXT_KEY, statusText);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}
	
	/**
	 * Registered in onStart and unregistered in onStop for the two SetRingtoneService result
	 * actions.
	 */
	private SetRingtoneReceiver ringtoneReceiver;
	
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
	 * Asks the manager service to rebuild the playlist from the resource arrays, passing their
	 * resource ids rather than their contents. An empty playlist carrying the folder, modes and id
	 * is made the manager's current playlist before the service starts. SAVE_AFTER_EXPANDING asks
	 * the manager to write the result to the same JSON file that loadPlaylist reads.
	 */
	private void expandPlaylist() {
		Intent parseIntent =
			new Intent("com.mivorio.dev661033.app997082.Audio554119.PlaylistManager.action.EXPAND",
				null, getApplicationContext(), Audio554119_PlaylistManager.class);
		Playlist.PlaylistBuilder playlistBuilder =
			new Playlist.PlaylistBuilder(this);
		playlistBuilder.folder = "Audio554119/playlist_45";
		playlistBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
		playlistBuilder.shuffleMode = getShuffleMode();
		playlistBuilder.repeatMode = getRepeatMode();
		playlistBuilder.id = getClass().getName();
		Audio554119_PlaylistManager.setCurrentPlaylist(playlistBuilder.build());
		parseIntent.
			putExtra("com.mivorio.dev661033.app997082.PlaylistManager.extra.FILES_RES_ID",
				R.array.Audio554119_track_files);
		parseIntent.
			putExtra("com.mivorio.dev661033.app997082.PlaylistManager.extra.TITLES_RES_ID",
				R.array.Audio554119_track_titles);
		parseIntent.
			putExtra("com.mivorio.dev661033.app997082.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
				R.array.Audio554119_track_descriptions);
		parseIntent.
			putExtra("com.mivorio.dev661033.app997082.PlaylistManager.extra.TRACK_TYPES_RES_ID",
				R.array.Audio554119_track_types);
		parseIntent.
			putExtra("com.mivorio.dev661033.app997082.PlaylistManager.extra.FILENAME", "Audio554119_playlist.json");
		parseIntent.
			putExtra("com.mivorio.dev661033.app997082.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(parseIntent);
		// Progress shows until PLAYLIST_EXPANDED or an ERROR_EXPANDING status reaches
		// PlaylistManagerReceiver, which calls stopProgress.
		startProgress();		
	}
	
	private void refreshPlaylistView() {
		// The recycler is assigned in onCreate, so a null here means the content view is missing
		// and the playlist is not shown.
		if (recyclerView == null) {
			return;
		}
		
		// The adapter is created once and later only receives the new playlist, so the row layout
		// and listeners set here stay for the life of the view.
		if (recyclerView.getAdapter() == null) {
			recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio554119));
		} else {
			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}
		// Scrolls back to the saved first visible row after each new list, so a reload or refresh
		// keeps the user's place.
		restoreListPosition();
		// Auto-play waits for both the playlist and the service. For example, with AutoPlayTrack 3
		// and a stopped service, playTrack(3) runs; if the service is playing another list and is
		// not paused, nothing starts. The index is cleared in either case.
		if (playlist != null && audioService != null) {
			if (pendingAutoPlayIndex >= 0) {
				boolean playingCurrentList =
					playlist.isSamePlaylist(audioService.getPlaylist());
				// Auto-play the track if audioService wasn't already
				// playing, or if it was but with a different list.
				if (audioService.isStopped() ||
					(audioService.isPaused() && !playingCurrentList)) {
					playTrack(pendingAutoPlayIndex);
				}
				pendingAutoPlayIndex = -1;
			} else if (autoPlayPending) {
				boolean playingCurrentList =
					playlist.isSamePlaylist(audioService.getPlaylist());
				// Auto-play the track if audioService wasn't already
				// playing, or if it was but with a different list.
				if (audioService.isStopped() ||
					(audioService.isPaused() && !playingCurrentList)) {
					playTrack(0);
				}
			}
			autoPlayPending = false;
		}
	}

	@Override
	public final void onItemClick(int position) {
		// Negative positions, such as RecyclerView.NO_POSITION (-1), are ignored.
		if (position < 0) {
			return;
		}
		playTrack(position);
		getEventPrefix();
		getString(R.string.Audio554119_activity_title);
	}

	/**
	 * The current index is set on the local playlist first, and the track comes from the adapter,
	 * so without an adapter or item nothing is sent. Otherwise the service gets this playlist with
	 * resume state cleared, and the play action with TRACK_INDEX goes through startService, so
	 * playback continues after the activity unbinds.
	 */
	private void playTrack(int trackIndex) {
		if (playlist != null) {
			playlist.setCurrentIndex(trackIndex);
		}
		AudioItem track = null;
		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		if (adapter != null) {
			track = (AudioItem) adapter.getItem(trackIndex);
		}
		if (track != null) {
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.resumePosition = 0;
				audioService.setAutoResume(false);
				Intent service = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				service.putExtra("com.mivorio.dev661033.app997082.extra.TRACK_INDEX", trackIndex);
				startService(service);
				// Clearing the cached title view makes the next updatePlaybackUi take the title
				// from the service for the new track.
				trackTitleView = null;
				// After onServiceDisconnected the reference is still set but not bound, so the
				// same play intent is used to bind again and onServiceConnected refreshes the UI;
				// otherwise the UI is refreshed at once.
				if (!serviceBound) {
					serviceBinding = true;
					bindService(service, audioServiceConnection, Context.BIND_AUTO_CREATE);
				} else {
					updatePlaybackUi();
				}
			}
		}
	}
	
	/**
	 * Named preference file holding REPEAT_MODE and PLAYLIST_MODE; the list position uses
	 * getPreferences, a separate file private to this activity.
	 */
	private SharedPreferences getPrefs() {
		return getSharedPreferences("com.mivorio.dev661033.app997082.AudioActivity",
			Context.MODE_PRIVATE);
	}
	
	/**
	 * Applies the mode to the service, the local playlist and the indicator, then persists it with
	 * a synchronous commit. Menu items pass null for no toast, while the repeat button passes a
	 * message.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastText) {
		if (audioService != null) {
			audioService.setRepeatMode(repeatMode);
		}
		if (playlist != null) {
			playlist.repeatMode = repeatMode;
		}

		updateRepeatIndicator(repeatMode);
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor prefsEditor = prefs.edit();
			if (prefsEditor != null) {
				prefsEditor.putString("REPEAT_MODE", repeatMode.name());
				prefsEditor.commit();
			}
		}
		if (toastText != null && toastText.length() > 0) {
			showToast(toastText);
		}
	}
	
	/**
	 * Turning shuffle on reshuffles the local list. The service's list is reshuffled only when
	 * there is no local list or hasSameOrder reports that the two orders differ, so a list the
	 * service shares with this screen is not shuffled twice. Switching to SEQUENTIAL only changes
	 * the mode.
	 */
	private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toastText) {
		if (playlist != null) {
			playlist.shuffleMode = shuffleMode;
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
		}
		Playlist playlistToShuffle = null;
		if (audioService != null) {
			playlistToShuffle = audioService.getPlaylist();
		}
		if (playlistToShuffle != null) {
			playlistToShuffle.shuffleMode = shuffleMode;
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
				if (playlist == null || !playlistToShuffle.hasSameOrder(playlist)) {
					playlistToShuffle.shuffle();
				}
			}
		}
		updateShuffleIndicator(shuffleMode);
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor prefsEditor = prefs.edit();
			if (prefsEditor != null) {
				prefsEditor.putString("PLAYLIST_MODE", shuffleMode.name());
				prefsEditor.commit();
			}
		}
		if (toastText != null && toastText.length() > 0) {
			showToast(toastText);
		}
	}
	
	/**
	 * getSavedRepeatMode returns null only when getPrefs returns null, because the stored value
	 * defaults to OFF; so the playlist, service and OFF fallbacks run only in that case.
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
	
	private Playlist.ShuffleMode getShuffleMode() {
		Playlist.ShuffleMode shuffleMode = getSavedShuffleMode();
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
	
	/**
	 * valueOf throws IllegalArgumentException if the stored text is not a RepeatMode name; a
	 * missing entry yields OFF.
	 */
	private Playlist.RepeatMode getSavedRepeatMode() {
		Playlist.RepeatMode repeatMode = null;
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			String s = prefs.getString("REPEAT_MODE",
				Playlist.RepeatMode.OFF.name());
			repeatMode = Playlist.RepeatMode.valueOf(s);
		}
		return repeatMode;
	}
	
	/**
	 * Same pattern as the repeat mode: a missing entry yields SEQUENTIAL, and a stored text that
	 * is not a ShuffleMode name makes valueOf throw.
	 */
	private Playlist.ShuffleMode getSavedShuffleMode() {
		Playlist.ShuffleMode shuffleMode = null;
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			String s = prefs.getString("PLAYLIST_MODE",
				Playlist.ShuffleMode.SEQUENTIAL.name());
			shuffleMode = Playlist.ShuffleMode.valueOf(s);
		}
		return shuffleMode;
	}
	
	private void restoreListPosition() {
		// getPreferences uses a file private to this activity, and a missing entry scrolls to the
		// top, row 0.
		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		if (prefs != null) {
			int index = prefs.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(index);
			}
		}
	}
	
	private void saveListPosition() {
		if (layoutManager != null) {
			// -1 means no row is fully visible, as with an empty list or a single row taller than
			// the screen, and it is stored as 0. The player state and current track are written
			// next to the position.
			int index = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (index == -1) {
				index = 0;
			}
			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor prefsEditor = prefs.edit();
				if (prefsEditor != null) {
					prefsEditor.putInt("listIndex", index);
					if (playlist != null) {
						prefsEditor.putString("playerState",
							playlist.playerState.name());
						prefsEditor.putInt("currentTrack",
							playlist.getCurrentIndex());
					}
					prefsEditor.commit();
				}
			}
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater menuInflater = getMenuInflater();
		menuInflater.inflate(R.menu.audio_list_options_menu, menu);
		// When enabled, share is pinned to the toolbar with an icon; otherwise the item is removed
		// so it does not appear in the overflow.
		if (shareActionEnabled) {
			MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null) {
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (shareItem != null) {
					shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}
		// The refresh item exists only for a list that can be refreshed. Keeping a reference lets
		// startProgress expand its action view, and a progress request made before the menu
		// existed is replayed here.
		if (needRefresh) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (progressStartPending) {
				startProgress();
			}
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		// Returns the result of the base class's createOptionsMenu helper, which receives the
		// inflater and the menu built here.
		return super.createOptionsMenu(menuInflater, menu);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Radio checks are set each time the menu opens, so they follow mode changes made from the
		// control bar as well as from the menu.
		MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
		if (shuffleItem != null) {
			SubMenu subMenu = shuffleItem.getSubMenu();
			if (subMenu != null) {
				MenuItem checkedItem = subMenu.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL
					? R.id.shuffle_mode_off
					: R.id.shuffle_mode_on);
				if (checkedItem != null) {
					checkedItem.setChecked(true);
				}
			}
		}
		MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
		if (repeatItem != null) {
			SubMenu subMenu = repeatItem.getSubMenu();
			if (subMenu != null) {
				Playlist.RepeatMode repeatMode = getRepeatMode();
				int checkedId = R.id.repeat_mode_off;
				// Any mode other than ONE_TRACK or ALL_TRACKS checks the Off item.
				switch (repeatMode) {
				case ONE_TRACK:
					checkedId = R.id.repeat_mode_single;
					break;
				case ALL_TRACKS:
					checkedId = R.id.repeat_mode_all;
					break;
				default:
					break;
				}
				MenuItem checkedItem = subMenu.findItem(checkedId);
				if (checkedItem != null) {
					checkedItem.setChecked(true);
				}
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled;
		switch (item.getItemId()) {
		case R.id.goto_current_track:
			// Jumps to the playlist's current index, or toasts when the list is missing or has no
			// current track (index -1).
			if (playlist != null && playlist.getCurrentIndex() != -1) {
				layoutManager.scrollToPosition(playlist.getCurrentIndex());
			} else {
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
			}
			handled = true;
			break;
		case R.id.refresh:
			// The position is saved first so refreshPlaylistView, run when the expanded list
			// arrives, scrolls back to it.
			saveListPosition();
			expandPlaylist();
			getEventPrefix();
			getString(R.string.Audio554119_activity_title);
			handled = true;
			break;
		case R.id.repeat_mode_all:
			// Repeat items are handled only when a playlist exists; otherwise handled stays false
			// and the base class gets the item.
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
				handled = true;
				break;
			}
			handled = false;
			break;
		case R.id.repeat_mode_off:
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.OFF, null);
				handled = true;
				break;
			}
			handled = false;
			break;
		case R.id.repeat_mode_single:
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
				handled = true;
				break;
			}
			handled = false;
			break;
		case R.id.share: {
			String shareText = "";
			// The service's now-playing text is preferred unless it is empty or the no_track text,
			// and a remote current item adds its URI after a space; for example "Song A" with a
			// web item yields listening_to filled with "Song A", then a space and the URI.
			if (audioService != null && audioService.hasCurrentTrack()) {
				String nowPlaying = audioService.getNowPlayingText();
				if (nowPlaying != null && nowPlaying.length() > 0
					&& !nowPlaying.equals(getString(R.string.no_track))) {
					shareText = getString(R.string.listening_to, nowPlaying);
				}
				AudioItem currentItem = audioService.getCurrentItem();
				if (currentItem != null && currentItem.isRemote()) {
					if (shareText.length() > 0) {
						shareText = shareText + " ";
					}
					shareText = shareText + currentItem.uri;
				}
			} else if (playlist != null && playlist.getCurrentIndex() != -1) {
				shareText = getShareText(playlist.getCurrentItem());
			}
			// An empty result falls back to listening_to filled with the app name from
			// defaultTitleRes, so the share always has some text.
			String text = shareText.length() == 0
				? getString(R.string.listening_to, AppInfo.getAppName(this, defaultTitleRes))
				: shareText;
			Intent intent = new Intent(Intent.ACTION_SEND);
			intent.setType("text/plain");
			intent.putExtra(Intent.EXTRA_TEXT, text);
			startActivity(intent);
			handled = true;
			break;
		}
		// The shuffle items report false, so super.onOptionsItemSelected also receives them after
		// the mode is set.
		case R.id.shuffle_mode_off:
			setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
			handled = false;
			break;
		case R.id.shuffle_mode_on:
			setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
			handled = false;
			break;
		case R.id.stop:
			if (audioService != null) {
				startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
			}
			handled = true;
			break;
		default:
			handled = false;
			break;
		}
		// The base class sees only items this switch did not mark as handled.
		return handled || super.onOptionsItemSelected(item);
	}

	@Override
	public final void onCreateItemContextMenu(ContextMenu menu, int position) {
		// Each entry's group id encodes the action (6 info, 1 ringtone, 2 notification, 3 alarm, 4
		// share) and its item id carries the track position, which onContextItemSelected reads
		// back. An invalid position adds no entries.
		if (playlist != null && playlist.isValidIndex(position)) {
			AudioItem item = playlist.getItem(position);
			if (item != null) {
				menu.setHeaderTitle(item.title);
				menu.add(6, position, 0, R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			if (ringtoneEnabled && hasTelephony()) {
				menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
			}
			if (notificationSoundEnabled) {
				menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
			}
			if (alarmSoundEnabled) {
				menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
			}
			if (shareEnabled) {
				menu.add(4, position, 0, R.string.audio_context_menu_share);
			}
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		int itemId = item.getItemId();
		// An item id of -1 carries no track position and goes to the base class. Group 6 stores
		// the track and shows the progress dialog, whose onPrepareDialog starts the metadata
		// lookup.
		if (itemId != -1) {
			int groupId = item.getGroupId();
			if (groupId != 6) {
				Intent intent = null;
				boolean positionReset = false;
				switch (groupId) {
				case 1:
					// The sound actions need the write-settings permission first: with it, the
					// flow goes on to the storage check; without it, a rationale opens the system
					// screen and onActivityResult resumes the flow.
					if (ringtoneEnabled) {
						if (canWriteSettings()) {
							setAudioWithPermission(1, itemId);
							break;
						}
						requestWriteSettings(1, itemId);
					}
					break;
				case 2:
					if (notificationSoundEnabled) {
						if (canWriteSettings()) {
							setAudioWithPermission(2, itemId);
							break;
						}
						requestWriteSettings(2, itemId);
					}
					break;
				case 3:
					if (alarmSoundEnabled) {
						if (canWriteSettings()) {
							setAudioWithPermission(3, itemId);
							break;
						}
						requestWriteSettings(3, itemId);
					}
					break;
				case 4:
					// Shares the text built by getShareText for the chosen track, or the app-name
					// fallback when it is empty; a missing item or playlist shows an error toast
					// instead.
					if (shareEnabled) {
						if (playlist != null) {
							AudioItem selected = playlist.getItem(itemId);
							if (selected != null) {
								String shareText = getShareText(selected);
								String text = shareText.length() == 0
									? getString(R.string.listening_to,
										AppInfo.getAppName(this, defaultTitleRes))
									: shareText;
								intent = new Intent(Intent.ACTION_SEND);
								intent.setType("text/plain");
								intent.putExtra(Intent.EXTRA_TEXT, text);
							} else {
								Toast.makeText(this, R.string.error_could_not_get_selected_item,
									Toast.LENGTH_LONG).show();
							}
						} else {
							Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
						}
						if (intent != null) {
							startActivity(intent);
						}
					}
					break;
				case 11:
					if (playlist != null) {
						AudioItem selected = playlist.getItem(itemId);
						// Only remote, non-live items can be downloaded. After the download, the
						// service starts this track from the PendingIntent built here, which
						// carries the playlist id, the manager's action prefix and a PendingIntent
						// that loads the saved playlist file.
						if (selected != null && selected.isRemote() && !selected.type.isLiveStream()) {
							// Each PendingIntent gets its own request code from IdGenerator, so
							// the play and load PendingIntents are not merged with earlier ones
							// that have the same Intent shape.
							int requestCode = IdGenerator.next();
							Playlist currentPlaylist = playlist;
							String title = selected.title;
							Intent playIntent = new Intent("com.mivorio.dev661033.app997082.audio.action.PLAY",
								null, this, AudioService.class);
							playIntent.putExtra("com.mivorio.dev661033.app997082.extra.TRACK_INDEX", itemId);
							playIntent.putExtra("com.mivorio.dev661033.app997082.extra.PLAYER_TYPE", 0);
							if (currentPlaylist != null) {
								playIntent.putExtra("com.mivorio.dev661033.app997082.extra.PLAYLIST_ID",
									currentPlaylist.id);
							}
							playIntent.putExtra("com.mivorio.dev661033.app997082.extra.PLAYLIST_MANAGER_PREFIX",
								Audio554119_PlaylistManager.getActionPrefix());
							if (title != null && !title.isEmpty()) {
								playIntent.putExtra("com.mivorio.dev661033.app997082.extra.TITLE", title);
							}
							Intent loadIntent = Audio554119_PlaylistManager.createLoadIntent(this,
								"Audio554119_playlist.json");
							playIntent.putExtra("com.mivorio.dev661033.app997082.extra.PLAYLIST_LOAD_INTENT",
								PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
							PendingIntent autoplayIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
							if (autoplayIntent != null) {
								// A bound cache service is called directly; otherwise the same
								// download is requested with a DOWNLOAD intent, which carries the
								// autoplay PendingIntent.
								if (audioCacheService != null) {
									audioCacheService.startDownload(selected.uri, false, true, autoplayIntent);
								} else {
									Intent downloadIntent = new Intent(
										"com.mivorio.dev661033.app997082.AudioCache.action.DOWNLOAD",
										null, getApplicationContext(), AudioCacheService.class);
									downloadIntent.putExtra("com.mivorio.dev661033.app997082.extra.FROM_URI",
										selected.uri);
									downloadIntent.putExtra("com.mivorio.dev661033.app997082.extra.AUTOPLAY", true);
									downloadIntent.putExtra("com.mivorio.dev661033.app997082.extra.AUTOPLAY_INTENT",
										autoplayIntent);
									startService(downloadIntent);
								}
								getEventPrefix();
								getString(R.string.Audio554119_activity_title);
							} else {
								Toast.makeText(this, R.string.error_unable_to_start_audio_service,
									Toast.LENGTH_LONG).show();
							}
						}
					}
					break;
				case 12:
					if (playlist != null) {
						AudioItem selected = playlist.getItem(itemId);
						if (selected != null && selected.isRemote() && !selected.type.isLiveStream()) {
							// Plain download without autoplay, with the same bound-or-intent
							// choice and the same restriction to remote, non-live items.
							if (audioCacheService != null) {
								audioCacheService.download(selected.uri);
							} else {
								Intent downloadIntent = new Intent(
									"com.mivorio.dev661033.app997082.AudioCache.action.DOWNLOAD",
									null, getApplicationContext(), AudioCacheService.class);
								downloadIntent.putExtra("com.mivorio.dev661033.app997082.extra.FROM_URI",
									selected.uri);
								downloadIntent.putExtra("com.mivorio.dev661033.app997082.extra.AUTOPLAY", false);
								startService(downloadIntent);
							}
						}
					}
					break;
				case 13:
					// Cancelling a download needs the bound cache service; without it this does
					// nothing.
					if (playlist != null && audioCacheService != null) {
						AudioItem selected = playlist.getItem(itemId);
						if (selected != null) {
							audioCacheService.cancelDownload(selected.uri);
						}
					}
					break;
				case 14:
					playTrack(itemId);
					getEventPrefix();
					getString(R.string.Audio554119_activity_title);
					break;
				case 15:
					playTrack(itemId);
					getEventPrefix();
					getString(R.string.Audio554119_activity_title);
					break;
				case 16:
					// Pause and stop apply only when the chosen row is the current track of the
					// list the service is playing, so a menu on another row cannot pause the track
					// that is playing.
					if (audioService != null && playlist != null
						&& playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
						audioService.resumePosition = 0;
						audioService.setAutoResume(false);
						startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
					}
					break;
				case 17:
					if (audioService != null && playlist != null
						&& playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
						audioService.resumePosition = 0;
						audioService.setAutoResume(false);
						startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
					}
					break;
				case 18:
					// Resets the stored progress to 0. For the track that is playing it also seeks
					// to the start, and the list redraws only when a reset was actually made.
					if (audioService != null && playlist != null) {
						if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
							audioService.resumePosition = 0;
							audioService.setAutoResume(false);
							audioService.seekTo(0);
							if (audioCacheService != null) {
								audioCacheService.setItemProgress(playlist.getUri(itemId), 0);
							}
							positionReset = true;
						} else if (audioCacheService != null) {
							audioCacheService.setItemProgress(playlist.getUri(itemId), 0);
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
				case 19:
					if (playlist != null) {
						AudioItem selected = playlist.getItem(itemId);
						if (selected != null) {
							// Deletes the cached file for the track, through the bound cache
							// service or through a DELETE intent to the cache service.
							if (audioCacheService != null) {
								audioCacheService.deleteCacheFile(selected.uri);
							} else {
								Intent deleteIntent = new Intent(
									"com.mivorio.dev661033.app997082.AudioCache.action.DELETE",
									null, getApplicationContext(), AudioCacheService.class);
								deleteIntent.putExtra("com.mivorio.dev661033.app997082.extra.FROM_URI",
									selected.uri);
								startService(deleteIntent);
							}
						}
					}
					break;
				default:
					return super.onContextItemSelected(item);
				}
			} else if (playlist != null) {
				AudioItem selected = playlist.getItem(itemId);
				if (selected != null) {
					pendingItem = selected;
					showDialog(DIALOG_GETTING_TRACK_INFO);
				}
			}
			// Every group except the default case counts as handled, even when its guard skipped
			// the action.
			return true;
		}
		return super.onContextItemSelected(item);
	}

	/**
	 * Stores the action and track so the asynchronous permission callbacks can resume them;
	 * pendingPermLevel holds the track index. The request code equals the action (1, 2 or 3),
	 * which onRequestPermissionsResult maps back to a sound type.
	 */
	private void setAudioWithPermission(int request, int trackIndex) {
		this.pendingPermRequest = request;
		this.pendingPermLevel = trackIndex;
		if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE")
			!= PackageManager.PERMISSION_GRANTED) {
			// When Android asks for a rationale, the request is made only after the user confirms;
			// the negative button and cancel both clear the pending state.
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
				showPermissionRationale(getString(R.string.file_save_permission_request),
					new DialogInterface.OnClickListener() {

						@Override
						public final void onClick(DialogInterface dialog, int which) {
							switch (which) {
							case DialogInterface.BUTTON_POSITIVE:
								ActivityCompat.requestPermissions(Audio554119.this,
									new String[] {"android.permission.WRITE_EXTERNAL_STORAGE"}, pendingPermRequest);
								return;
							default:
								pendingPermRequest = -1;
								pendingPermLevel = -1;
								return;
							}
						}
					}, new DialogInterface.OnCancelListener() {

						@Override
						public final void onCancel(DialogInterface dialog) {
							pendingPermRequest = -1;
							pendingPermLevel = -1;
						}
					});
				return;
			}
			ActivityCompat.requestPermissions(this, new String[] {"android.permission.WRITE_EXTERNAL_STORAGE"}, request);
			return;
		}
		// The permission is already held, so the sound is set at once and the pending state is
		// cleared.
		switch (request) {
		case 1:
			setSystemSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
			break;
		case 2:
			setSystemSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
			break;
		case 3:
			setSystemSound(trackIndex, RingtoneManager.TYPE_ALARM);
			break;
		default:
			break;
		}
		this.pendingPermRequest = -1;
		this.pendingPermLevel = -1;
	}

	private void showPermissionRationale(String message, DialogInterface.OnClickListener listener,
		DialogInterface.OnCancelListener cancelListener) {
		// The same listener serves both buttons and tells them apart by the which argument, so
		// only BUTTON_POSITIVE continues.
		new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		// Codes 1 to 3 come from setAudioWithPermission; an empty grantResults, which Android
		// sends when the request is interrupted, counts as denied. The pending state is cleared
		// for every code.
		switch (requestCode) {
		case 1:
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setSystemSound(pendingPermLevel, RingtoneManager.TYPE_RINGTONE);
			}
			break;
		case 2:
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setSystemSound(pendingPermLevel, RingtoneManager.TYPE_NOTIFICATION);
			}
			break;
		case 3:
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setSystemSound(pendingPermLevel, RingtoneManager.TYPE_ALARM);
			}
			break;
		default:
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
			break;
		}
		pendingPermRequest = -1;
		pendingPermLevel = -1;
	}

	/**
	 * Opens the system write-settings screen for this package; if the user returns with the
	 * permission granted, onActivityResult continues through setAudioWithPermission with the
	 * stored values.
	 */
	private void requestWriteSettings(int request, int trackIndex) {
		this.pendingPermRequest = request;
		this.pendingPermLevel = trackIndex;
		showPermissionRationale(getString(R.string.write_settings_permission_request),
			new DialogInterface.OnClickListener() {

				@Override
				public final void onClick(DialogInterface dialog, int which) {
					switch (which) {
					case DialogInterface.BUTTON_POSITIVE: {
						Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
						intent.setData(Uri.parse("package:com.mivorio.dev661033.app997082"));
						startActivityForResult(intent, SETTINGS_REQUEST_CODE);
						return;
					}
					default:
						pendingPermRequest = -1;
						pendingPermLevel = -1;
						return;
					}
				}
			}, new DialogInterface.OnCancelListener() {

				@Override
				public final void onCancel(DialogInterface dialog) {
					pendingPermRequest = -1;
					pendingPermLevel = -1;
				}
			});
	}

	private boolean canWriteSettings() {
		// Below API 23 the permission is granted at install, so no runtime check is made.
		return Build.VERSION.SDK_INT >= 23 ? Settings.System.canWrite(this) : true;
	}

	/**
	 * Dialog view kept from onCreateDialog so onPrepareDialog can fill it and onSaveInstanceState
	 * can read its scroll offset.
	 */
	private View trackInfoView;
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	AudioItem pendingItem;
	TrackInfoTask metadataTask;
	/**
	 * Holds the last live-stream URI whose lookup failed with a recorded code, so isNewHtml can
	 * skip the network next time; volatile makes writes visible across threads.
	 */
	volatile String lastBadHtml;
	
	/**
	 * True while the info dialog is open; cleared by its OK button or by cancel, saved across
	 * recreation, and checked by onPrepareDialog before filling the view.
	 */
	boolean showingTrackInfo;

	@Override
	protected Dialog onCreateDialog(int id) {
		final Context context = this;
		Dialog dialog = null;
		switch (id) {
		case DIALOG_TRACK_INFO:
			// Inflated without a parent because AlertDialog attaches the view itself; the new view
			// replaces trackInfoView each time the dialog is created.
			trackInfoView =
				LayoutInflater.from(context).
					inflate(R.layout.audio_track_info, null);
			dialog = new AlertDialog.Builder(context).
				setTitle(R.string.track_info_dialog_title).
				setView(trackInfoView).
				setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							showingTrackInfo = false;
						}
					}).
				setOnCancelListener(new DialogInterface.OnCancelListener() {

						@Override
						public void onCancel(DialogInterface dialog) {
							showingTrackInfo = false;
						}
					}).
				create();
			
			break;
		case DIALOG_GETTING_TRACK_INFO:
			ProgressDialog progress = new ProgressDialog(context);
			dialog = progress;
			progress.
				setMessage(getString(R.string.getting_track_info));
			progress.setIndeterminate(true);
			// Cancelling stops a running lookup and removes the dialog so the next show creates it
			// fresh; with no task running, the cancel does nothing more.
			progress.
				setOnCancelListener(new DialogInterface.OnCancelListener() {

						@Override
						public void onCancel(DialogInterface dialog) {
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
	
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		switch (id) {
		case DIALOG_TRACK_INFO:
			// Each section (artist, album, year, station stats, description) shows its heading,
			// divider and text only when its value is non-empty, and hides all three otherwise; an
			// empty title shows track_has_no_title.
			if (showingTrackInfo && trackInfoView != null) {
				TextView tv;
				tv = (TextView) trackInfoView.findViewById(R.id.title_text);
				if (tv != null) {
					if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
						tv.setText(trackInfoTitle);
					} else {
						tv.setText(getString(R.string.track_has_no_title));
					}
				}
				View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
				View artistLine = trackInfoView.findViewById(R.id.artist_line);
				tv = (TextView) trackInfoView.findViewById(R.id.artist_text);
				if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
					if (artistHeading != null) {
						artistHeading.setVisibility(View.VISIBLE);
					}
					if (artistLine != null) {
						artistLine.setVisibility(View.VISIBLE);
					}
					if (tv != null) {
						tv.setText(trackInfoArtist);
						tv.setVisibility(View.VISIBLE);
					}
				} else {
					if (artistHeading != null) {
						artistHeading.setVisibility(View.GONE);
					}
					if (artistLine != null) {
						artistLine.setVisibility(View.GONE);
					}
					if (tv != null) {
						tv.setVisibility(View.GONE);
					}
				}
				View albumHeading = trackInfoView.findViewById(R.id.album_heading);
				View albumLine = trackInfoView.findViewById(R.id.album_line);
				tv = (TextView) trackInfoView.findViewById(R.id.album_text);
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
					if (albumHeading != null) {
						albumHeading.setVisibility(View.VISIBLE);
					}
					if (albumLine != null) {
						albumLine.setVisibility(View.VISIBLE);
					}
					if (tv != null) {
						tv.setText(trackInfoAlbum);
						tv.setVisibility(View.VISIBLE);
					}
				} else {
					if (albumHeading != null) {
						albumHeading.setVisibility(View.GONE);
					}
					if (albumLine != null) {
						albumLine.setVisibility(View.GONE);
					}
					if (tv != null) {
						tv.setVisibility(View.GONE);
					}
				}
				View yearHeading = trackInfoView.findViewById(R.id.year_heading);
				View yearLine = trackInfoView.findViewById(R.id.year_line);
				tv = (TextView) trackInfoView.findViewById(R.id.year_text);
				if (trackInfoYear != null && trackInfoYear.length() > 0) {
					if (yearHeading != null) {
						yearHeading.setVisibility(View.VISIBLE);
					}
					if (yearLine != null) {
						yearLine.setVisibility(View.VISIBLE);
					}
					if (tv != null) {
						tv.setText(trackInfoYear);
						tv.setVisibility(View.VISIBLE);
					}
				} else {
					if (yearHeading != null) {
						yearHeading.setVisibility(View.GONE);
					}
					if (yearLine != null) {
						yearLine.setVisibility(View.GONE);
					}
					if (tv != null) {
						tv.setVisibility(View.GONE);
					}
				}
				View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
				View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
				tv = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
					if (shoutcastHeading != null) {
						shoutcastHeading.setVisibility(View.VISIBLE);
					}
					if (shoutcastLine != null) {
						shoutcastLine.setVisibility(View.VISIBLE);
					}
					if (tv != null) {
						tv.setText(trackInfoShoutcast);
						tv.setVisibility(View.VISIBLE);
					}
				} else {
					if (shoutcastHeading != null) {
						shoutcastHeading.setVisibility(View.GONE);
					}
					if (shoutcastLine != null) {
						shoutcastLine.setVisibility(View.GONE);
					}
					if (tv != null) {
						tv.setVisibility(View.GONE);
					}
				}
				View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
				View descriptionLine = trackInfoView.findViewById(R.id.description_line);
				tv = (TextView) trackInfoView.findViewById(R.id.description_text);
				if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
					if (descriptionHeading != null) {
						descriptionHeading.setVisibility(View.VISIBLE);
					}
					if (descriptionLine != null) {
						descriptionLine.setVisibility(View.VISIBLE);
					}
					if (tv != null) {
						tv.setText(trackInfoDescription);
						tv.setVisibility(View.VISIBLE);
						final ScrollView scrollView =
							(ScrollView) trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null) {
							// Posted so the saved offset is applied after the dialog lays out the
							// new text; scrolling earlier would be clamped to the old content
							// height.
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
					if (tv != null) {
						tv.setVisibility(View.GONE);
					}
				}
			}
			break;
		case DIALOG_GETTING_TRACK_INFO: {
			// The lookup starts each time this dialog is prepared and depends on the kind of item:
			// live streams, assets or other URIs.
			AudioItem requestedItem = pendingItem;
			if (requestedItem != null) {
				if (requestedItem.type.isLiveStream()) {
					// False for a null URI or for the last URI that failed; in that case the
					// dialog goes straight to an empty result without contacting the stream.
					boolean needNewTrackInfo = isNewHtml(requestedItem.uri);
					if (needNewTrackInfo) {
						pendingItem = requestedItem;
						ShoutcastInfoTaskCompleteListener listener =
							new ShoutcastInfoTaskCompleteListener(requestedItem);
						MetadataTask shoutcastTask = new MetadataTask(listener);
						metadataTask = shoutcastTask;
						shoutcastTask.execute(new String[] {requestedItem.uri});
					} else {
						showTrackInfo(requestedItem, ShoutcastInfo.empty());
					}
				} else {
					pendingItem = requestedItem;
					TrackInfoTaskCompleteListener listener =
						new TrackInfoTaskCompleteListener(requestedItem);
					if (requestedItem.isAsset()) {
						AssetInfoTask assetTask = new AssetInfoTask(listener);
						metadataTask = assetTask;
						try {
							// Asset paths are relative to the playlist folder; for example folder
							// "Audio554119/playlist_45" and uri "a.mp3" open
							// "Audio554119/playlist_45/a.mp3", while an empty folder leaves the
							// uri unchanged.
							String assetFileUri = requestedItem.uri;
							String playlistDir = playlist != null ? playlist.folder : "Audio554119/playlist_45";
							if (playlistDir != null && !"".equals(playlistDir)) {
								assetFileUri = playlistDir + "/" + assetFileUri;
							}
							AssetFileDescriptor afd =
								getAssets().openFd(assetFileUri);
							assetTask.execute(new AssetFileDescriptor[] {afd});
						} catch (IOException e) {
							e.printStackTrace();
							metadataTask = null;
							pendingItem = null;
							Handler handler = this.mainHandler;
							if (handler != null) {
								handler.post(new AssetErrorRunnable(requestedItem));
							}
						}
					} else {
						FileInfoTask fileTask = new FileInfoTask(listener);
						metadataTask = fileTask;
						fileTask.execute(new String[] {requestedItem.uri});
					}
				}
			} else {
				// No item to look up: the progress dialog is removed in a posted task, which runs
				// after onPrepareDialog returns.
				Handler handler = this.mainHandler;
				if (handler != null) {
					handler.post(new MissingItemRunnable());
				}
			}
			break;

		}
		}
	}

	/**
	 * Fallback for an unreadable asset: shows the track's own title and description with the other
	 * metadata fields empty.
	 */
	class AssetErrorRunnable implements Runnable {

		private final AudioItem trackItem;

		AssetErrorRunnable(AudioItem item) {
			trackItem = item;
		}

		@Override
		public void run() {
			removeDialog(DIALOG_GETTING_TRACK_INFO);
			trackInfoTitle = trackItem.title;
			trackInfoArtist = "";
			trackInfoAlbum = "";
			trackInfoYear = "";
			trackInfoShoutcast = "";
			trackInfoDescription = trackItem.description;
			trackInfoScrollY = 0;
			showingTrackInfo = true;
			showDialog(DIALOG_TRACK_INFO);
		}
	}

	class MissingItemRunnable implements Runnable {

		@Override
		public void run() {
			removeDialog(DIALOG_GETTING_TRACK_INFO);
		}
	}

	class TrackInfoTaskCompleteListener
		implements TrackInfoCallback {
		
		private AudioItem item;
		
		public TrackInfoTaskCompleteListener(AudioItem itemToMatch) {
			item = itemToMatch;
		}
		
		/**
		 * The task and pending item are cleared at once; a null result counts as cancelled. The
		 * fields are copied here and the dialog work is posted to mainHandler, which runs on the
		 * main thread.
		 */
		public void onTrackInfo(TrackInfo trackInfo) {
			metadataTask = null;
			pendingItem = null;
			Handler handler = mainHandler;
			if (handler != null) {
				String metadataItemTitle = null;
				String metadataItemArtist = null;
				String metadataItemAlbum = null;
				String metadataItemYear = null;
				boolean taskCanceled = trackInfo == null;
				if (!taskCanceled) {
					TrackInfo mmr = trackInfo;
					if (mmr != null) {
						metadataItemTitle =
							mmr.title;
						metadataItemArtist =
							mmr.artist;
						metadataItemAlbum =
							mmr.album;
						metadataItemYear =
							mmr.year;
					}
				}
				TrackInfoRunnable r =
					new TrackInfoRunnable(item, taskCanceled,
						metadataItemTitle, metadataItemArtist,
						metadataItemAlbum, metadataItemYear);
				handler.post(r);
			}
		}

		/**
		 * Null, empty or "0" count as missing; for example a year of "0" becomes an empty string
		 * and hides the year section.
		 */
		private boolean isMetadataAvailable(String property) {
			return property != null && property.length() != 0 && !"0".equals(property);
		}
		
		class TrackInfoRunnable implements Runnable {
			
			private boolean taskCanceled;
			private String metadataItemTitle;
			private String metadataItemArtist;
			private String metadataItemAlbum;
			private String metadataItemYear;
			private AudioItem trackItem;

			public TrackInfoRunnable (AudioItem iItem, boolean canceled,
				String title, String artist, String album, String year) {
				super();
				trackItem = iItem;
				taskCanceled = canceled;
				metadataItemTitle = title;
				metadataItemArtist = artist;
				metadataItemAlbum = album;
				metadataItemYear = year;
			}
			
			@Override
			public void run() {
				removeDialog(DIALOG_GETTING_TRACK_INFO);
				// A cancelled lookup keeps only the item's title. Otherwise the title falls back
				// from metadata to the item title to the URI, and missing artist, album and year
				// become empty strings.
				if (taskCanceled) {
					trackInfoTitle = trackItem.title;
					trackInfoYear = "";
					trackInfoArtist = "";
					trackInfoAlbum = "";
				} else {
					trackInfoTitle = metadataItemTitle;
					if (!isMetadataAvailable(trackInfoTitle)) {
						trackInfoTitle = trackItem.title;
					}
					if (trackInfoTitle == null) {
						trackInfoTitle = trackItem.uri;
					}
					trackInfoArtist = metadataItemArtist;
					if (!isMetadataAvailable(trackInfoArtist)) {
						trackInfoArtist = "";
					}
					trackInfoAlbum = metadataItemAlbum;
					if (!isMetadataAvailable(trackInfoAlbum)) {
						trackInfoAlbum = "";
					}
					trackInfoYear = metadataItemYear;
					if (!isMetadataAvailable(trackInfoYear)) {
						trackInfoYear = "";
					}
				}
				trackInfoShoutcast = "";
				// A null description becomes empty, and the text is trimmed so leading or trailing
				// blank lines do not push the dialog content down.
				String description = trackItem.description;
				if (description == null) {
					description = "";
				}
				trackInfoDescription = description.trim();
				trackInfoScrollY = 0;
				showingTrackInfo = true;
				showDialog(DIALOG_TRACK_INFO);
			}
		}

	}
	
	private boolean isNewHtml(String html) {
		return html != null && !html.equals(lastBadHtml);
	}
	
	class ShoutcastInfoTaskCompleteListener
		implements MetadataTask.LoadCallback {
		private AudioItem item;
		
		public ShoutcastInfoTaskCompleteListener(AudioItem itemToMatch) {
			item = itemToMatch;
		}
		
		@Override
		public void onError(String url, int code) {
			// Only codes -3 and -1 record the URL as failed; other errors leave lastBadHtml
			// unchanged.
			if (code == -3 || code == -1) {
				lastBadHtml = url;
			}
		}

		@Override
		public void onLoaded(ShoutcastInfo metadataItem) {
			// A null result is shown as the empty info, so the dialog still opens with just the
			// station title.
			if (metadataItem == null) {
				metadataItem = ShoutcastInfo.empty();
			}
			showTrackInfo(item, metadataItem);
		}
	}
	
	void showTrackInfo(final AudioItem item,
		final ShoutcastInfo info) {
		// Clears the lookup state at once, then does the dialog work on the main thread through
		// mainHandler; without a handler nothing is shown.
		metadataTask = null;
		pendingItem = null;
		Handler handler = mainHandler;
		if (handler != null) {
			Runnable r = new Runnable() {

				@Override
				public void run() {
					removeDialog(DIALOG_GETTING_TRACK_INFO);
					// Null, or the very object returned by ShoutcastInfo.empty(), shows only the
					// item title. Otherwise a non-empty song title is added after a blank line,
					// for example "Station", a blank line, then "Song".
					if (info != null && info != ShoutcastInfo.empty()) {
						String nl = System.getProperty("line.separator");
						if (info.getSongTitle().length() > 0) {
							trackInfoTitle = item.title + nl + nl +
								info.getSongTitle();
						} else {
							trackInfoTitle = item.title;
						}
						
						// status 0 reads as offline and any other value as online; the listener
						// counts and the bitrate fill the five-line station block.
						String shoutcastStatus =
							(info.status != 0 ?
								getString(R.string.metadata_status_online) :
								getString(R.string.metadata_status_offline));
						String currentListeners =
							getString(R.string.metadata_current_listeners,
								info.currentListeners, info.uniqueListeners);
						String peakListeners =
							getString(R.string.metadata_peak_listeners,
								info.peakListeners);
						String maxListeners =
							getString(R.string.metadata_max_listeners,
								info.maxListeners);
						String bitrate =
							getString(R.string.metadata_bitrate,
								info.bitrate);
						trackInfoShoutcast =
							shoutcastStatus + nl +
							currentListeners + nl +
							peakListeners + nl +
							maxListeners + nl +
							bitrate;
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
				
			};
			handler.post(r);
		}
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// After the write-settings screen: if the permission is now held and both pending values
		// are set, the flow goes on to the storage-permission step; otherwise the request is
		// dropped. The base class always receives the result too.
		if (requestCode == SETTINGS_REQUEST_CODE) {
			if (canWriteSettings()) {
				if (pendingPermRequest != -1 && pendingPermLevel != -1) {
					setAudioWithPermission(pendingPermRequest, pendingPermLevel);
				}
			} else {
				pendingPermRequest = -1;
				pendingPermLevel = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	private boolean hasTelephony() {
		TelephonyManager tm = (TelephonyManager)
			getSystemService(Context.TELEPHONY_SERVICE);
		// A missing TelephonyManager counts as having telephony, and only PHONE_TYPE_NONE (for
		// example a Wi-Fi-only tablet) returns false.
		return tm == null ||
			tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}
	
	/**
	 * Checks in order: external storage is mounted, a playlist exists, the index gives an item,
	 * the item is not a live stream, and a ringtone needs telephony. Each failed check shows a
	 * toast, and only when all pass does SetRingtoneService get the item, folder and type.
	 */
	private void setSystemSound(int trackIndex, int type) {
		if (isExternalStorageMounted()) {
			if (playlist != null) {
				AudioItem item = null;
				if (playlist.isValidIndex(trackIndex)) {
					item = playlist.getItem(trackIndex);
				}
				if (item != null) {
					boolean canContinue = true;
					if (item.type.isLiveStream()) {
						canContinue = false;
						Toast.makeText(this,
							getString(R.string.unable_to_set_live_stream,
								getSoundTypeName(type)),
							Toast.LENGTH_LONG).show();
					} else if (!hasTelephony() &&
						type == RingtoneManager.TYPE_RINGTONE) {
						canContinue = false;
						Toast.makeText(this, 
							R.string.unable_to_set_ringtone_on_wifi,
							Toast.LENGTH_LONG).show();
					}
					if (canContinue) {
						Intent intent =
							new Intent(this, SetRingtoneService.class);
						intent.
							putExtra("com.mivorio.dev661033.app997082.SetRingtoneService.AUDIO_ITEM", item);
						intent.
							putExtra("com.mivorio.dev661033.app997082.SetRingtoneService.AUDIO_FOLDER",
								playlist.folder);
						intent.
							putExtra("com.mivorio.dev661033.app997082.SetRingtoneService.RINGTONE_TYPE", type);
						startService(intent);
					}
				} else {
					Toast.makeText(this,
						R.string.error_could_not_get_selected_item,
						Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist,
					Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(this,
				getString(R.string.unable_to_set_no_external_storage,
					getSoundTypeName(type)),
					Toast.LENGTH_LONG).show();
		}
	}
	
	/**
	 * Callers pass only the three RingtoneManager types used in this class; any other value
	 * throws.
	 */
	private String getSoundTypeName(int soundType) {
		String typeName;
		switch (soundType) {
		case RingtoneManager.TYPE_RINGTONE:
			typeName = getString(R.string.ringtone);
			break;
		case RingtoneManager.TYPE_NOTIFICATION:
			typeName = getString(R.string.notification_sound);
			break;
		case RingtoneManager.TYPE_ALARM:
			typeName = getString(R.string.alarm_sound);
			break;
		default:
			throw new IllegalArgumentException("Invalid type: " + soundType);
		}
		return typeName;
	}
	
	private static boolean isExternalStorageMounted() {
		return Environment.MEDIA_MOUNTED.
			equals(Environment.getExternalStorageState());
	}
	
	/**
	 * Example: title "Song", album "Disc", artist "Band" gives "Song (Disc, Band)". A web URI
	 * follows after a space, and without a title the URI alone is used. A non-empty result is
	 * wrapped in the listening_to string.
	 */
	private String getShareText(AudioItem item) {
		String trackDetails = "";
		if (item != null) {
			if (item.title != null && item.title.length() > 0) {
				trackDetails = item.title;
				String trackAlbum = item.album;
				String trackArtist = item.artist;
				String trackYear = item.year;
				boolean hasTrackAlbum = trackAlbum != null && trackAlbum.length() > 0;
				boolean hasTrackArtist = trackArtist != null && trackArtist.length() > 0;
				boolean hasTrackYear = trackYear != null && trackYear.length() > 0;
				// The details in parentheses appear only when album, artist or year is present,
				// and are joined by ", " in that order; for example title "Song" with only an
				// artist "Band" gives "Song (Band)".
				if (hasTrackAlbum || hasTrackArtist || hasTrackYear) {
					trackDetails = trackDetails + " (";
					if (hasTrackAlbum) {
						trackDetails = trackDetails + trackAlbum;
						if (hasTrackArtist) {
							trackDetails = trackDetails + ", " + trackArtist;
						}
						if (hasTrackYear) {
							trackDetails = trackDetails + ", " + trackYear;
						}
					} else if (hasTrackArtist) {
						trackDetails = trackDetails + trackArtist;
						if (hasTrackYear) {
							trackDetails = trackDetails + ", " + trackYear;
						}
					} else if (hasTrackYear) {
						trackDetails = trackDetails + trackYear;
					}
					trackDetails = trackDetails + ")";
				}
				if (item.isRemote()) {
					if (trackDetails.length() > 0) {
						trackDetails = trackDetails + " ";
					}
					trackDetails = trackDetails + item.uri;
				}
			} else if (item.uri != null && item.uri.length() > 0) {
				trackDetails = item.uri;
			}
		}

		// An empty result stays empty rather than being wrapped, so callers can detect it and use
		// the app-name fallback instead.
		return trackDetails.length() > 0 ? getString(R.string.listening_to, trackDetails) : trackDetails;		
	}

	@Override
	public void onClick(View view) {
		if (view != null) {
			int viewId = view.getId();
			boolean playingCurrentPlaylist = false;
			// Play sends the playlist's current index, or 0 when there is no playlist, together
			// with player type 0; the service is given this playlist and its resume position is
			// reset first.
			if (viewId == R.id.play) {
				if (audioService != null) {
					audioService.setPlaylist(playlist);
					audioService.resumePosition = 0;
					Intent service =
						new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					int trackIndex = 0;
					if (playlist != null) {
						trackIndex = playlist.getCurrentIndex();
					}
					service.putExtra("com.mivorio.dev661033.app997082.extra.TRACK_INDEX", trackIndex);
					service.putExtra("com.mivorio.dev661033.app997082.extra.PLAYER_TYPE", 0);
					startService(service);
					
					getEventPrefix();
					getString(R.string.Audio554119_activity_title);
				}
			} else if (viewId == R.id.pause) {				
				if (audioService != null) {
					Intent intent =
						new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(intent);
				}
			} else if (viewId == R.id.stop) {				
				if (audioService != null) {
					Intent intent =
						new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}
			} else if (viewId == R.id.prev) {
				// When the service plays this list, it moves to the previous track itself;
				// otherwise only the local cursor moves and the list redraws, so nothing starts
				// playing.
				playingCurrentPlaylist = isPlayingCurrentPlaylist();
				if (playingCurrentPlaylist) {
					Intent service =
						new Intent(audioService.getPreviousAction(), null, this, 
							audioService.getClass());
					startService(service);
				} else if (playlist != null) {
					playlist.previous();
					RecyclerView.Adapter adapter =
						recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, 
						Toast.LENGTH_LONG).show();					
				}
			} else if (viewId == R.id.next) {				
				playingCurrentPlaylist = isPlayingCurrentPlaylist();
				if (playingCurrentPlaylist) {
					Intent service =
						new Intent(audioService.getNextAction(), null, this, 
							audioService.getClass());
					startService(service);
				} else if (playlist != null) {
					// MANUAL is passed so the playlist knows the user skipped rather than a track
					// ending.
					playlist.next(Playlist.AdvanceReason.MANUAL);
					RecyclerView.Adapter adapter =
						recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, 
						Toast.LENGTH_LONG).show();					
				}
			} else if (viewId == R.id.indicator_shuffle) {
				// The shuffle button toggles between SEQUENTIAL and SHUFFLE and toasts the new
				// state.
				if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
					setShuffleMode(Playlist.ShuffleMode.SHUFFLE, 
						getString(R.string.audio_shuffle_is_on));
				} else {
					setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, 
						getString(R.string.audio_shuffle_is_off));
				}
			} else if (viewId == R.id.indicator_repeat) {
				Playlist.RepeatMode repeatMode = getRepeatMode();
				// The repeat button cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a
				// toast for each step.
				switch (repeatMode) {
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

	private boolean isPlayingCurrentPlaylist() {
		boolean playingCurrentPlaylist = false;
		// True only when both exist and isSamePlaylist matches them; most UI updates and every
		// AudioServiceReceiver broadcast are gated on it.
		if (audioService != null && playlist != null) {
			playingCurrentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
		}
		return playingCurrentPlaylist;
	}

	/**
	 * -1 means no auto-play request; set from the launch intent and cleared once a track has been
	 * started.
	 */
	private int pendingAutoPlayIndex = -1;
	private boolean autoPlayPending;
	private boolean needRefresh;
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView trackTitleView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	/**
	 * -1 in either field means no sound request is waiting for a permission; they hold the action
	 * type and the track index between the request and its callback.
	 */
	private int pendingPermRequest = -1;
	private int pendingPermLevel = -1;
	/**
	 * Mirrors the text last put in the title view; saved across recreation and compared with the
	 * no_track text to decide whether the title may be replaced.
	 */
	private String statusText;
	private PlayerType playerType = PlayerType.STREAM;
	/**
	 * One Toast is reused and its text replaced, so quick toggles update the message on screen.
	 */
	private Toast toast = null;
	private boolean playlistExpandable;
	private boolean retainedForConfigChange;
	private Playlist playlist;
	private PlaylistLoadTask cacheHelper;
	private AudioCacheSyncTask syncTask;

	private MenuItem refreshMenuItem;
	protected LinearLayoutManager layoutManager;
	private boolean progressStartPending;

	/**
	 * If the menu is not built yet, the request is kept in progressStartPending and
	 * onCreateOptionsMenu replays it.
	 */
	private void startProgress() {
		if (refreshMenuItem != null) {
			MenuItemCompat.expandActionView(refreshMenuItem);
			progressStartPending = false;
		} else {
			progressStartPending = true;
		}
	}

	private void stopProgress() {
		if (refreshMenuItem != null) {
			MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		progressStartPending = false;
	}
	
	private void updatePlaybackUi() {
		// The seek bar is looked up again on every call because onStop clears the field. It is
		// enabled only when the service plays this list; otherwise the screen shows the idle state
		// and the list redraws.
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null) {
			if (audioService != null && isPlayingCurrentPlaylist()) {
				seekBar.setEnabled(true);
				if (audioService.hasCurrentTrack()) {
					seekBar.setMax(audioService.getDuration());
					// The title is replaced only when the view was reset, no status exists, or the
					// status is the no_track text, so a title already shown is kept.
					if (trackTitleView == null || statusText == null ||
						statusText.equals(getString(R.string.no_track)))
					{
						setTrackTitle(audioService.getNowPlayingText());
					}
					int position = audioService.getPosition();
					// A position of -1 from the service shows as 0:00 with an empty bar, and the
					// duration handles -1 the same way.
					if (position != -1) {
						seekBar.setProgress(position);	
						setCurrentTime(TimeFormatter.format(position));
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
					if (audioService.isPlaying()) {
						// While playing, progressUpdater is scheduled one second out and then
						// reschedules itself.
						seekBar.postDelayed(progressUpdater, 1000L);
					}
				} else {
					seekBar.setProgress(0);
				}
				seekBar.setOnSeekBarChangeListener(
					new SeekBar.OnSeekBarChangeListener() {

						@Override
						public void onProgressChanged(SeekBar seekBar,
							int progress, boolean fromUser) {
							// Only user drags seek, and only on the list the service is playing;
							// the time label follows the drag in any case.
							if (fromUser && audioService != null) {
								if (isPlayingCurrentPlaylist()) {
									audioService.seekTo(progress);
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
				setPlayPauseVisible(audioService.isPlaying());
			} else {
				seekBar.setEnabled(false);
				seekBar.setProgress(0);
				setPlayPauseVisible(false);
				setCurrentTime("0:00");
				setTotalTime("0:00");
				setTrackTitle(getString(R.string.no_track));
				resetBlink();
				RecyclerView.Adapter adapter =
					recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

	/**
	 * Asks the manager to load the saved JSON playlist no older than maxAgeMillis; the outcome
	 * returns as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
	 */
	private void loadPlaylist(long maxAgeMillis) {
		Intent service =
			new Intent(
				"com.mivorio.dev661033.app997082.Audio554119.PlaylistManager.action.LOAD", null,
				this, Audio554119_PlaylistManager.class);
		service.
			putExtra(
				"com.mivorio.dev661033.app997082.PlaylistManager.extra.FILENAME",
				"Audio554119_playlist.json");
		service.
			putExtra("com.mivorio.dev661033.app997082.PlaylistManager.extra.MAX_AGE_MILLISECS",
				maxAgeMillis);
		startService(service);
	}
	
	private void savePlaylist() {
		Intent service =
			new Intent(
				"com.mivorio.dev661033.app997082.Audio554119.PlaylistManager.action.SAVE", null,
				this, Audio554119_PlaylistManager.class);
		service.
			putExtra(
				"com.mivorio.dev661033.app997082.PlaylistManager.extra.FILENAME",
				"Audio554119_playlist.json");
		// The manager saves its current playlist, so this screen's list is made current before the
		// SAVE intent is sent.
		Audio554119_PlaylistManager.setCurrentPlaylist(playlist);
		startService(service);
	}
	
	private void setPlayPauseVisible(boolean playing) {
		// Playing counts only for this screen's list, so the play button stays visible while the
		// service plays another list; exactly one of play and pause is visible.
		boolean isPlaying = playing && isPlayingCurrentPlaylist();
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
        if (playButton != null) {
        	if (isPlaying) {
        		playButton.setVisibility(View.GONE);
        	} else {
        		playButton.setVisibility(View.VISIBLE);
        	}
        }        
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
        if (pauseButton != null) {
        	if (isPlaying) {
        		pauseButton.setVisibility(View.VISIBLE);
        	} else {
        		pauseButton.setVisibility(View.GONE);
        	}
        }
	}
	
	private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
		ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
			switch (shuffleMode) {
			// SEQUENTIAL restores the shuffle icon in the accent color, while SHUFFLE keeps the
			// current icon and tints it with the primary color to show that it is active.
			case SEQUENTIAL:
				shuffleIndicator.setImageDrawable(
					getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
				shuffleIndicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
				break;
			case SHUFFLE:
				shuffleIndicator.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
				break;
			default:
				shuffleIndicator.setImageDrawable(
					getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
				shuffleIndicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
				break;
			}
		}
	}
	
	private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
		ImageView iv = (ImageView) findViewById(R.id.indicator_repeat);
		if (iv != null) {
			switch (repeatMode) {
			case OFF:
				iv.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				iv.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
				break;
			// ONE_TRACK switches to the repeat-one icon; ONE_TRACK and ALL_TRACKS use the primary
			// color, and OFF uses the accent.
			case ONE_TRACK:
				iv.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
				iv.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
				break;
			case ALL_TRACKS:
				iv.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				iv.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
				iv.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
				break;
			default:
				iv.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				iv.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
				break;
			}
		}
	}
	
    private void showToast(String message) {
    	if (message != null && message.length() > 0) {
        	if (toast == null) {
        		toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
        	}
    		if (toast != null) {
    			toast.setText(message);
    			toast.show();
    		}
    	}
	}
	
	/**
	 * These setters look up their view on first use and keep it; a missing view makes the call do
	 * nothing.
	 */
	private void setTotalTime(String time) {
		if (totalTimeView == null) {
			totalTimeView = (TextView) findViewById(R.id.time_total);
		}
		if (totalTimeView != null) {
			totalTimeView.setText(time);
		}
	}
	
	private void setCurrentTime(String time) {
		if (currentTimeView == null) {
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(time);
		}
	}
	
	private void setTrackTitle(String title) {
		// statusText is updated even when the view is missing, so the value saved in
		// onSaveInstanceState and the no_track comparisons follow the latest title.
		statusText = title;
		if (trackTitleView == null) {
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(title);
		}
	}
	
	private void resetBlink() {
		if (blinker != null) {
			// The blink stops only once the time view has been looked up, and the view is left
			// visible so the time is not hidden mid-blink.
			if (currentTimeView != null) {
				blinker.stop();
				currentTimeView.setVisibility(View.VISIBLE);
			}
		}
	}

	// Resets the seek bar and elapsed time to the start of the track.
	private void resetSeekBar() {
		if (seekBar == null) {
			seekBar = (SeekBar) findViewById(R.id.seekbar);
		}
		if (seekBar != null) {
			seekBar.setProgress(0);
		}
		setCurrentTime("0:00");
	}

	private void startBlink() {
		if (blinker != null) {
			blinker.start();
		}
	}

	private boolean cacheFileExists(String fileName) {
		// A cache file counts only while the cache service is bound and the name is non-empty; the
		// service maps the name to a path that is checked on disk.
		return audioCacheService != null && fileName != null && fileName.length() > 0
			&& new File(audioCacheService.getItemPath(fileName)).exists();
	}

	// Hands the newly loaded playlist to the audio service, keeping the current track selected.
	private void syncPlaylistIntoService(Playlist newPlaylist) {
		if (audioService != null && newPlaylist != null) {
			Playlist inUse = audioService.getPlaylist();
			if (inUse != null) {
				// If the service already plays this screen's previous list, only the player state
				// is copied and the current index is not searched. A list with a different
				// identity is left untouched, and the new list is not handed over.
				if (!inUse.isEqualTo(playlist)) {
					if (!inUse.isSamePlaylist(newPlaylist)) {
						return;
					}
					int trackIndex = inUse.getCurrentIndex();
					// The service's index is kept when it still points at the item playing;
					// otherwise that item is searched in the new list, first as an item and then
					// by URI, and the index is applied only when valid.
					if (trackIndex == -1
						|| !AudioItem.same(inUse.getItem(trackIndex), audioService.getCurrentItem())) {
						AudioItem currentItem = audioService.getCurrentItem();
						if (currentItem != null) {
							trackIndex = newPlaylist.indexOf(currentItem);
							if (trackIndex == -1) {
								trackIndex = newPlaylist.indexOf(currentItem.uri);
							}
						} else {
							trackIndex = -1;
						}
					}
					if (newPlaylist.isValidIndex(trackIndex)) {
						newPlaylist.setCurrentIndex(trackIndex);
					}
				}
				newPlaylist.playerState = audioService.getState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.resumePosition = 0;
		}
	}

	/**
	 * Each tick flips the elapsed-time label between visible and invisible, so a paused track
	 * shows a blinking time; startBlink and resetBlink start and stop it.
	 */
	private BlinkTimer blinker = new BlinkTimer(
		new Runnable() {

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
	
	private boolean blinkState = false;
	/**
	 * Created while the activity is constructed on the main thread, so runnables posted from the
	 * metadata callbacks run on the UI thread.
	 */
	private final Handler mainHandler = new Handler();
	/**
	 * Reads the position once per second; it stops rescheduling when playback stops, when the
	 * service is gone, or when onStop has cleared the seek bar.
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
						seekBar.postDelayed(progressUpdater, 1000L);
					}
				}
			}
		}
		
	};
	
	private int rotation = -1;

	private boolean serviceBound = false;

	private boolean serviceBinding = false;

	private ServiceConnection audioServiceConnection = 
		new ServiceConnection() {

			@Override
			public void onServiceConnected(ComponentName name,
				IBinder service) {
				// The binder holds a reference to the service; get() gives the instance that every
				// later call uses.
				ServiceBinder binder = (ServiceBinder) service;
				audioService = (AudioService) binder.serviceReference.get();
				serviceBound = true;
				updatePlaybackUi();
				// Rebinding to a paused track of this list restarts the blinking time at once.
				if (audioService != null && isPlayingCurrentPlaylist() &&
					audioService.getState() == AudioService.PlaybackState.Paused) {
					startBlink();
				}
				
				if (playlist != null && audioService != null) {
					Playlist playlistInUse = audioService.getPlaylist();
					// A service with no playlist, or an empty one, gets this screen's list. If it
					// already plays the same list, this screen adopts the service's instance, so
					// index and order changes are shared between the two.
					if (playlistInUse == null || playlistInUse.size() == 0) {
						audioService.setPlaylist(playlist);
						audioService.resumePosition = 0;
						audioService.setAutoResume(false);
					} else {
						if (playlist.isSamePlaylist(playlistInUse)) {
							playlist = playlistInUse;
							audioService.resumePosition = 0;
							audioService.setAutoResume(false);
							PlaylistAdapter playlistAdapter =
								(PlaylistAdapter) recyclerView.getAdapter();
							if (playlistAdapter != null) {
								playlistAdapter.setPlaylist(playlistInUse);
							}
						}
					}
					// A pending auto-play that refreshPlaylistView could not run because the
					// service was not connected yet starts here.
					if (pendingAutoPlayIndex >= 0) {
						playTrack(pendingAutoPlayIndex);
						pendingAutoPlayIndex = -1;
						autoPlayPending = false;
					} else if (autoPlayPending) {
						playTrack(0);
						autoPlayPending = false;					
					}
				}
				
				updateShuffleIndicator(getShuffleMode());
				updateRepeatIndicator(getRepeatMode());
			}

			@Override
			public void onServiceDisconnected(ComponentName name) {
				serviceBound = false;
			}

		};

	private AudioService audioService;
	protected RecyclerView recyclerView;

	private ServiceConnection cacheServiceConnection =
			new ServiceConnection() {

				@Override
				public void onServiceConnected(ComponentName name, IBinder service) {
					ServiceBinder binder = (ServiceBinder) service;
					// The cache service is told to use the shared cache file and to merge in this
					// screen's own cache file.
					audioCacheService = (AudioCacheService) binder.serviceReference.get();
					cacheBound = true;
					audioCacheService.setCurrentCache("audio_cache.dat");
					audioCacheService.mergeCache("Audio554119_cache.dat");
				}

				@Override
				public void onServiceDisconnected(ComponentName name) {
					cacheBound = false;
					cacheHelper = null;
				}


			};

	private boolean cacheBound;
	private AudioCacheService audioCacheService;

	private AudioServiceReceiver audioServiceReceiver;

	public class AudioCacheServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
		}
		
	}
	
	private PlaylistManagerReceiver playlistReceiver;
	
	public class PlaylistManagerReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.mivorio.dev661033.app997082.Audio554119.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Decided before the local list is replaced: true when the service has no playlist
				// or plays the old local list, so the new list goes to the service only then.
				boolean playingLoadingOrNewList = true;
				if (audioService == null
					|| audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist)) {
					playingLoadingOrNewList = false;
				}
				// The modes are read before the replacement so the user's current repeat and
				// shuffle settings carry over to the loaded list.
				Playlist.RepeatMode repeatMode = Audio554119.this.getRepeatMode();
				Playlist.ShuffleMode shuffleMode = Audio554119.this.getShuffleMode();
				Playlist newPlaylist = Audio554119_PlaylistManager.getCurrentPlaylist();
				if (newPlaylist != null) {
					playlist = newPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncPlaylistIntoService(playlist);
					refreshPlaylistView();
					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(Audio554119.this.getRepeatMode());
					// The loaded list is written back so the saved file matches the modes and
					// index applied here.
					savePlaylist();
					if (playingLoadingOrNewList) {
						audioService.setPlaylist(playlist);
						audioService.resumePosition = 0;
					}
					updatePlaybackUi();
					if (audioService != null && isPlayingCurrentPlaylist() &&
						audioService.getState() == AudioService.PlaybackState.Paused) {
						startBlink();
					}
				}
			} else if ("com.mivorio.dev661033.app997082.Audio554119.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// A missing or too-old file is rebuilt from the resource arrays.
				expandPlaylist();
			} else if ("com.mivorio.dev661033.app997082.Audio554119.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				// Same handling as a load, except that nothing is saved here, since the expand
				// request set SAVE_AFTER_EXPANDING, and the progress indicator stops.
				boolean playingLoadingOrNewList = true;
				if (audioService == null
					|| audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist)) {
					playingLoadingOrNewList = false;
				}
				Playlist.RepeatMode repeatMode = Audio554119.this.getRepeatMode();
				Playlist.ShuffleMode shuffleMode = Audio554119.this.getShuffleMode();
				Playlist newPlaylist = Audio554119_PlaylistManager.getCurrentPlaylist();
				if (newPlaylist != null) {
					playlist = newPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncPlaylistIntoService(playlist);
					refreshPlaylistView();
					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(Audio554119.this.getRepeatMode());
					if (playingLoadingOrNewList) {
						audioService.setPlaylist(playlist);
						audioService.resumePosition = 0;
					}
				}
				stopProgress();
			} else if ("com.mivorio.dev661033.app997082.Audio554119.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
			} else if ("com.mivorio.dev661033.app997082.Audio554119.PlaylistManager.broadcast.ERROR".equals(action)) {
				String statusValue = intent.getStringExtra(
					"com.mivorio.dev661033.app997082.PlaylistManager.extra.STATUS");
				if (statusValue != null) {
					// valueOf throws on a status name that is not a PlaylistStatus; only
					// ERROR_EXPANDING changes the UI, by stopping the progress.
					PlaylistStatus status = PlaylistStatus.valueOf(statusValue);
					switch (status) {
					case ERROR_SAVING:
						break;
					case ERROR_LOADING:
						break;
					case ERROR_EXPANDING:
						stopProgress();
						break;
					default:
						break;
					}
				}
			}
		}
	}
    
    /**
     * Background pass that reconciles the cache records with the files on disk and with playback
     * state, returning whether any record changed; onPostExecute then redraws the list. The
     * activity field must be set before execute.
     */
    final class AudioCacheSyncTask extends AsyncTask {

    	Audio554119 activity;

    	@Override
    	protected Object doInBackground(Object[] params) {
    		Boolean changedAny = Boolean.FALSE;
    		Playlist p = activity.playlist;
    		if (p == null || activity.audioCacheService == null) {
    			if (p != null) {
    				AudioCacheService service = activity.audioCacheService;
    			}
    		} else {
    			boolean cacheFeatureEnabled =
    				CacheSettings.isCacheEnabled();
    			boolean autoDownloadEnabled =
    				CacheSettings.isAutoDownloadEnabled();
    			
    			if (activity.audioService != null) {
    				boolean playingCurrentPlaylist =
    					p.isSamePlaylist(activity.audioService.getPlaylist());
    				// AudioItem.empty() is a non-null placeholder, so matches() can run when the
    				// service plays another list.
    				AudioItem playingItem = AudioItem.empty();
    				if (playingCurrentPlaylist) {
    					playingItem = activity.audioService.getCurrentItem();
    				}
    				int n = p.size();
    				for (int i = 0; i < n; ++i) {
    					if (isCancelled()) {
    						break;
    					}
    					AudioItem item = p.getItem(i);
    					if (item != null) {
    						String key = item.uri;
    						boolean isPlayingOrPlayedItem =
    							item.matches(playingItem);
    						if (activity.audioCacheService.containsItem(key)) {
    							CacheItem cacheItem =
    								activity.audioCacheService.getCacheItem(key);
    							boolean cached = false;
    							// A record flagged as cached whose file is gone, or with caching
    							// disabled, loses its flag; an unflagged DOWNLOADED record gains
    							// the flag when its file exists, or is reset to NONE when it does
    							// not.
    							if (cacheItem.cached) {
    								if (cacheFeatureEnabled) {
    									cached =
    										activity.cacheFileExists(cacheItem.fileName);
    								}
    								if (!cached) {
    									activity.audioCacheService.setItemFlag(key, false);
    									changedAny = Boolean.TRUE;
    								}
    							} else {
    								if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
    									if (cacheFeatureEnabled) {
    										cached =
    											activity.cacheFileExists(cacheItem.fileName);
    									}
    									if (cached) {
    										activity.audioCacheService.setItemFlag(key, true);
    									} else {
        									activity.audioCacheService.
        										setItemStatus(key, CacheItem.CacheState.NONE);
    									}
    									changedAny = Boolean.TRUE;
    								}
    							}
    							CacheItem.CacheState state = cacheItem.state;
    							// QUEUED items start downloading only when auto-download is on and
    							// they are remote and not live; PLAYING or STREAMING records of
    							// items not playing now are set to STOPPED.
    							if (autoDownloadEnabled && state == CacheItem.CacheState.QUEUED) {
    								if (item.isRemote() && !item.type.isLiveStream()) {
    									activity.audioCacheService.download(item.uri);
    								}
    							} else if (state == CacheItem.CacheState.PLAYING ||
    								state == CacheItem.CacheState.STREAMING) {
    								if (!playingCurrentPlaylist || !isPlayingOrPlayedItem) {
        								activity.audioCacheService.
    										setItemStatus(key, CacheItem.CacheState.STOPPED);
        								changedAny = Boolean.TRUE;
    								}
    							}
    						}
    						// The item playing now gets STREAMING or PLAYING while it plays, or
    						// PAUSED when paused, so the list can mark it.
    						if (playingCurrentPlaylist && isPlayingOrPlayedItem) {
    							if (activity.audioService.isPlaying()) {
    								if (activity.audioService.isStreaming()) {
            							activity.audioCacheService.
            								setItemStatus(key, CacheItem.CacheState.STREAMING);
    								} else {
    									activity.audioCacheService.
    										setItemStatus(key, CacheItem.CacheState.PLAYING);
    								}
            						changedAny = Boolean.TRUE;
    							} else if (activity.audioService.isPaused()) {
        							activity.audioCacheService.
        								setItemStatus(key, CacheItem.CacheState.PAUSED);
    								changedAny = Boolean.TRUE;
    							}
    						}
    					}
    				}
    			} else {
    				// Without the audio service only the file checks run; no playback state is
    				// written.
    				int n = p.size();
    				for (int i = 0; i < n; ++i) {
    					if (isCancelled()) {
    						break;
    					}
    					AudioItem item = p.getItem(i);
    					if (item != null) {
    						String key = item.uri;
    						if (activity.audioCacheService.containsItem(key)) {
    							CacheItem cacheItem =
    								activity.audioCacheService.getCacheItem(key);
    							boolean cached = false;
    							if (cacheItem.cached) {
    								if (cacheFeatureEnabled) {
    									cached =
    										activity.cacheFileExists(cacheItem.fileName);
    								}
    								if (!cached) {
    									activity.audioCacheService.setItemFlag(key, false);
    									changedAny = Boolean.TRUE;
    								}
    							} else {
    								if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
    									if (cacheFeatureEnabled) {
    										cached =
    											activity.cacheFileExists(cacheItem.fileName);
    									}
    									if (cached) {
    										activity.audioCacheService.setItemFlag(key, true);
    									} else {
        									activity.audioCacheService.
        										setItemStatus(key, CacheItem.CacheState.NONE);
    									}
    									changedAny = Boolean.TRUE;
    								}
    							}
    						}
    					}
    				}
    			}
    		}

    		return changedAny;
    	}

    	@Override
    	protected void onPostExecute(Object result) {
    		Boolean changed = (Boolean) result;
    		// A cancelled task does not touch the list, even if it changed records before
    		// stopping.
    		if (!isCancelled()) {
    			if (changed && activity.recyclerView != null) {
    				RecyclerView.Adapter adapter =
    					activity.recyclerView.getAdapter();
    				if (adapter != null) {
    					adapter.notifyDataSetChanged();
    				}
    			}
    		}
    	}

    	@Override
    	protected void onCancelled() {
    	}

    }

	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			
			// Every broadcast is ignored unless the service plays this screen's list, which also
			// covers the case where the service is not connected.
			if (!isPlayingCurrentPlaylist()) {
				return;
			}

			if ("com.mivorio.dev661033.app997082.broadcast.STATE_CHANGED".equals(action)) {
				String state = intent.getStringExtra("com.mivorio.dev661033.app997082.extra.STATE");
				intent.getIntExtra("com.mivorio.dev661033.app997082.extra.PLAYER_TYPE", 0);
				// valueOf throws when the extra is missing or is not a PlaybackState name.
				AudioService.PlaybackState playbackState =
					AudioService.PlaybackState.valueOf(state);
				switch (playbackState) {
				// Stopped clears the title unless it already shows no_track; Preparing shows the
				// new title with the bar at 0:00; Paused starts blinking. The list redraws after
				// every state change.
				case Stopped:
					resetSeekBar();
					setPlayPauseVisible(false);
					resetBlink();
					if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
						setTrackTitle("");
					}
					break;
				case Preparing:
					if (audioService != null) {
						setTrackTitle(audioService.getNowPlayingText());
					}
					setPlayPauseVisible(true);
					resetBlink();
					if (seekBar != null) {
						seekBar.setProgress(0);
					}
					setCurrentTime("0:00");
					break;
				case Playing:
					updatePlaybackUi();
					setPlayPauseVisible(true);
					resetBlink();
					break;
				case Paused:
					setPlayPauseVisible(false);
					startBlink();
					break;
				default:
					break;
				}
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else if ("com.mivorio.dev661033.app997082.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String nowPlayingText =
					intent.getStringExtra("com.mivorio.dev661033.app997082.extra.NOW_PLAYING_TEXT");
				// Empty text shows no_track. While the service is stopped, a new text is blanked
				// unless the title already shows no_track.
				if (nowPlayingText == null || nowPlayingText.length() == 0) {
					nowPlayingText = getString(R.string.no_track);
				} else {
					if (audioService != null &&
						audioService.getState() == AudioService.PlaybackState.Stopped) {
						if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
							nowPlayingText = "";
						}
					}
				}
				setTrackTitle(nowPlayingText);
			} else if ("com.mivorio.dev661033.app997082.broadcast.POSITION_CHANGED".equals(action)) {
				if (seekBar != null) {
					// Moves the bar and label to the position the service reports, or to 0 when
					// the extra is missing.
					int seekPosition =
						intent.getIntExtra("com.mivorio.dev661033.app997082.extra.SEEK_POSITION", 0);
					seekBar.setProgress(seekPosition);
					setCurrentTime(TimeFormatter.format(seekPosition));
				}
			} else if ("com.mivorio.dev661033.app997082.broadcast.TRACK_CHANGED".equals(action)) {
			} else if ("com.mivorio.dev661033.app997082.broadcast.ERROR".equals(action)) {
				String message =
					intent.getStringExtra("com.mivorio.dev661033.app997082.extra.ERROR_MESSAGE");
				// An error message replaces the title; a null message leaves it unchanged.
				if (message != null) {
					setTrackTitle(message);
				}
			}
		}
	}

	@Override
	protected final String getActivityType() {
		return "Audio";
	}

	/**
	 * Overridden with an empty body, so this screen does nothing when the user leaves it with
	 * Home.
	 */
	@Override
	protected void onUserLeaveHint() {
	}
	
}
