/*
 * Screen that lists an audio playlist, binds to AudioService for playback and mirrors the
 * service's state in a control bar with play, pause, previous, next, shuffle, repeat, a seek bar
 * and time labels. onCreate builds the playlist directly from resource arrays, or, when it is
 * expandable, asks Audio554123_PlaylistManager to load or expand it. The result returns as a local
 * broadcast to PlaylistManagerReceiver, which installs the playlist and syncs it into the service.
 * onStart binds the service and registers three local receivers, and onStop unbinds and
 * unregisters them, so broadcast-driven updates arrive only while the screen is started.
 * Long-press actions run through onContextItemSelected; setting a ringtone, notification or alarm
 * sound first passes the write-settings and storage-permission steps, while pendingPermRequest and
 * pendingPermLevel carry the request.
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

public class Audio554123
extends MivorioActivity
implements View.OnClickListener, PlaylistAdapter.ContextMenuListener, PlaylistAdapter.ItemClickListener {

	/**
	 * Stays -1 until onCreate stores the app-name resource id here. The share actions use that
	 * name in their fallback "listening to" text when no track text can be built.
	 */
	int defaultTitleRes = -1;
	private static boolean debugFlag = true;
	/**
	 * Holds the context-menu group that is waiting on a permission: 1 ringtone, 2 notification, 3
	 * alarm. Every path that ends or cancels the permission flow resets it to -1, together with
	 * pendingPermLevel.
	 */
	private int pendingPermRequest = -1;
	/**
	 * Holds the playlist position of the item chosen from the context menu while the permission
	 * steps run; setRingtone later receives it as the item index.
	 */
	private int pendingPermLevel = -1;
	/**
	 * onStart refreshes this from PodcastPreferences on every start.
	 */
	private PlayerType playerType = PlayerType.STREAM;
	private int controlsBackgroundColor;
	private String statusText;
	private Toast toast = null;
	/**
	 * Start value for the tint of the play, pause, previous and next buttons and the time and
	 * title text. applyThemeColors replaces it when the theme supplies a toolbar resource or when
	 * a colour is passed in.
	 */
	private int toolbarColor = -536870913;
	private int accentColor = -536870913;
	/**
	 * Set true in onServiceConnected and cleared in onServiceDisconnected and onStop.
	 */
	private boolean serviceBound = false;
	/**
	 * Marks a bindService call whose connection has not yet arrived, so onStart does not bind a
	 * second time. onStop unbinds when either this flag or serviceBound is set, then clears both.
	 */
	private boolean serviceBinding = false;
	private boolean cacheBound;
	/**
	 * These flags gate both the context-menu entries added in onCreateItemContextMenu and the
	 * matching branches in onContextItemSelected, so a disabled action cannot run even if its
	 * group id arrives.
	 */
	private boolean ringtoneEnabled = false;
	private boolean notificationEnabled = false;
	private boolean alarmEnabled = false;
	private boolean shareEnabled = true;
	private boolean shareVisible = true;
	/**
	 * The blink runnable flips this flag on each tick to alternate the current-time label between
	 * visible and invisible.
	 */
	private boolean blinkState = false;
	private final Handler mainHandler = new Handler();
	private int rotation = -1;
	/**
	 * Track index from the launching intent's "AutoPlayTrack" extra, read only on a fresh start.
	 * Whichever runs first with both a playlist and a connected service, updatePlaylistView or
	 * onServiceConnected, consumes it and resets it to -1.
	 */
	private int pendingAutoPlayIndex = -1;
	/**
	 * True while the track-info dialog is open. It is saved with the instance state, and while it
	 * is set after recreation onCreate loads the playlist with a maximum age of 0.
	 */
	boolean showingTrackInfo;
	/**
	 * Uri of the last live stream whose metadata fetch failed with code -1 or -3. onPrepareDialog
	 * does not fetch that uri again. The field is written from the MetadataTask error callback, so
	 * it is volatile.
	 */
	volatile String lastBadHtml;
	private View trackInfoView;
	/**
	 * Scroll offset of the track-info dialog. onSaveInstanceState captures it and onPrepareDialog
	 * restores it after layout.
	 */
	int trackInfoScrollY;
	/**
	 * These trackInfo strings fill the sections of the track-info dialog. They are saved in
	 * onSaveInstanceState and read back in onCreate, so the dialog can be rebuilt after
	 * recreation.
	 */
	String trackInfoTitle;
	String trackInfoArtist;
	String trackInfoAlbum;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	private LocalBroadcastManager broadcastManager;
	/**
	 * Item whose details are being fetched for the track-info dialog; non-null means a fetch is in
	 * progress. It is saved under "GettingTrackInfo" so a recreated activity knows a fetch was
	 * interrupted.
	 */
	AudioItem pendingItem;
	/**
	 * True when the track list comes from Audio554123_PlaylistManager (load or expand) rather than
	 * being built in place from resource arrays.
	 */
	private boolean playlistExpandable;
	/**
	 * Refresh menu item whose action view is expanded as a progress indicator. It is null until
	 * onCreateOptionsMenu runs with needRefresh set.
	 */
	private MenuItem refreshItem;
	/**
	 * Records that startRefreshAnimation was asked to run before the menu existed;
	 * onCreateOptionsMenu starts the animation once refreshItem is available. Saved across
	 * recreation.
	 */
	private boolean progressStartPending;
	/**
	 * Keeps the refresh item in the options menu. It is set when the playlist is expandable and
	 * saved across recreation.
	 */
	private boolean needRefresh;
	/**
	 * Reset to false in onCreate. When set, track 0 plays once both a playlist and a connected
	 * service are present.
	 */
	private boolean autoPlayPending;
	/**
	 * Set true in onRetainCustomNonConfigurationInstance and cleared again in onPause.
	 */
	private boolean retainedForConfigChange;
	/**
	 * Static, so every instance of this activity shares one ad configuration.
	 */
	private static MivorioActivity.AdConfig activityHelper = new MivorioActivity.AdConfig();


	@Override
	protected final String getActivityType() {
		return "Audio";
	}

	@Override
	protected final boolean isAdEnabled() {
		// Ads are enabled according to the shared helper, queried with the key "none".
		return activityHelper.isEnabled(this, "none");
	}

	@Override
	public final String[] getActivityClasses() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected final String getActivityTitle() {
		return getString(R.string.Audio554123_activity_title);
	}

	@Override
	protected final void setContentLayout() {
		setContentView(R.layout.audio_main);
	}

	/**
	 * Inflates the control bar, wires its buttons, restores saved state, then obtains the playlist
	 * in one of three ways: wait for a manager that is already busy, ask the manager to load, or
	 * build the playlist synchronously.
	 */
	public void onCreate(Bundle bundle) {
		super.onCreate(bundle);
		broadcastManager = LocalBroadcastManager.getInstance(this);

		setActivityTitle(R.string.Audio554123_activity_title);

		// Inflate the music controls
		ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
		if (stub != null) {
			stub.setLayoutResource(R.layout.music_controls);
			// With View.NO_ID the inflated root keeps the id from its own layout.
			stub.setInflatedId(View.NO_ID);

			View controls = stub.inflate();
			// If the stub yields no view, hiding it keeps an empty placeholder out of the layout.
			if (controls == null) {
				stub.setVisibility(View.GONE);
			}
		}

		// Buttons are looked up only when not yet cached, so a reference held from an earlier
		// lookup is reused.
		if (playButton == null) playButton = (ImageButton) findViewById(R.id.play);
		if (playButton != null) playButton.setOnClickListener(this);
		if (pauseButton == null) pauseButton = (ImageButton) findViewById(R.id.pause);
		if (pauseButton != null) pauseButton.setOnClickListener(this);

		ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
		if (prevButton != null) prevButton.setOnClickListener(this);

		ImageButton nextButton = (ImageButton) findViewById(R.id.next);
		if (nextButton != null) nextButton.setOnClickListener(this);

		ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (shuffleButton != null) shuffleButton.setOnClickListener(this);

		ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
		if (repeatButton != null) repeatButton.setOnClickListener(this);

		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		// The recycler view is used without a null check, so the audio_main layout must contain
		// R.id.recycler.
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		if (defaultTitleRes == -1) {
			defaultTitleRes = AppInfo.getAppNameResId(this);
		}

		// Becomes true when the saved state held a pendingItem, meaning a track-info fetch was cut
		// short by recreation; the playlist is then loaded with a maximum age of 0 instead of 24
		// hours.
		boolean onCreateMetadataTaskRunning = false;
		if (bundle != null) {
			showingTrackInfo = bundle.getBoolean("ShowingTrackInfo");
			lastBadHtml = bundle.getString("LastBad7Html");
			pendingItem = bundle.getParcelable("GettingTrackInfo");
			if (pendingItem != null) {
				onCreateMetadataTaskRunning = true;
			}

			trackInfoTitle = bundle.getString("TrackInfoTitle");
			trackInfoAlbum = bundle.getString("TrackInfoAlbum");
			trackInfoArtist = bundle.getString("TrackInfoArtist");
			trackInfoYear = bundle.getString("TrackInfoYear");
			trackInfoShoutcast = bundle.getString("TrackInfoShoutcast");
			trackInfoDescription = bundle.getString("TrackInfoDescription");
			trackInfoScrollY = bundle.getInt("TrackInfoScrollY", 0);
			statusText = bundle.getString("StatusText");
			// Restored status text is pushed straight to the title view so the bar does not flash
			// the default text.
			if (statusText != null) {
				setStatusText(statusText);
			}

			progressStartPending = bundle.getBoolean("StartProgressWhenActionReady");
			needRefresh = bundle.getBoolean("NeedRefreshAction");
			playlistExpandable = bundle.getBoolean("PlaylistIsExpandable");
		}

		Intent intent = getIntent();
		// Launch extras are read only on a fresh start; after recreation the saved state already
		// reflects them, so auto-play is not repeated on rotation.
		if (intent != null && bundle == null) {
			pendingAutoPlayIndex = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}

		autoPlayPending = false;

		// When the manager is already loading or expanding, no new request is sent; the pending
		// one will answer through PlaylistManagerReceiver. On a fresh start expandability is
		// recomputed here, and after recreation it comes from the bundle.
		if (Audio554123_PlaylistManager.isLoadingOrExpanding(this)) {
			if (bundle == null) {
				playlistExpandable = Playlist.isExpandable(this, R.array.Audio554123_track_types, R.array.Audio554123_track_files);
				if (playlistExpandable) {
					needRefresh = true;
				}
			}

			// The refresh progress is shown only for an expansion in progress, not for a plain
			// load.
			if (Audio554123_PlaylistManager.isExpanding(this)) {
				startRefreshAnimation();
			}
		} else {
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio554123_track_types, R.array.Audio554123_track_files);

			if (playlistExpandable) {
				needRefresh = true;

				// 86400000 ms is 24 hours. While the track-info dialog is open or a fetch was
				// interrupted, 0 is passed instead.
				long maxAgeMillis = !showingTrackInfo && !onCreateMetadataTaskRunning ? 86400000L : 0L;
				loadPlaylist(maxAgeMillis);
			} else {
				// The non-expandable path builds the playlist synchronously from the four resource
				// arrays and shows it at once. The folder set here is prefixed to asset paths in
				// onPrepareDialog.
				Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
				builder.folder = "Audio554123/playlist_49";
				builder = builder.addTracks(this, R.array.Audio554123_track_files, R.array.Audio554123_track_titles, R.array.Audio554123_track_descriptions, R.array.Audio554123_track_types);
				builder.source = Playlist.PlaylistSource.AUTOMATIC;
				builder.shuffleMode = getShuffleMode();
				builder.repeatMode = getRepeatMode();
				// expandPlaylist sets the same folder, source, modes and id, so both paths produce
				// playlists configured alike.
				builder.id = this.getClass().getName();
				playlist = builder.build();
				updatePlaylistView();
			}
		}

		// Makes the hardware volume keys adjust the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdHelper.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

		Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			// The display rotation is recorded once per creation.
			this.rotation = display.getRotation();
		}

		// -1 asks applyThemeColors to derive the colours from the toolbar theme instead of using a
		// given colour.
		applyThemeColors(-1);
	}

	/**
	 * With -1, toolbarColor is taken from the toolbar theme's text colour when the theme resolves,
	 * and otherwise keeps its previous value; any other value is used directly. accentColor starts
	 * equal to toolbarColor and becomes a secondary colour when the theme resolves. Shuffle and
	 * repeat are tinted with the accent and everything else with toolbarColor, a split that the
	 * indicator methods later use to show on and off states.
	 */
	private void applyThemeColors(int themeColor) {
		if (themeColor == -1) {
			int resourceId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
			if (resourceId != 0) {
				toolbarColor = ThemeUtils.getControlColor(ThemeUtils.getTextColor(this, resourceId));
			}
		} else {
			this.toolbarColor = themeColor;
		}

		accentColor = toolbarColor;
		int themeRes = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
		if (themeRes != 0) {
			accentColor = ThemeUtils.getSecondaryColor(
					ThemeUtils.getTextColor(this, themeRes),
					toolbarColor);
		}

		/* Buttons, text */
		ImageView imageButton = (ImageView) findViewById(R.id.play);
		if (imageButton != null) {
			imageButton.setColorFilter(toolbarColor, PorterDuff.Mode.SRC_IN);
		}

		imageButton = (ImageView) findViewById(R.id.pause);
		if (imageButton != null) {
			imageButton.setColorFilter(toolbarColor, PorterDuff.Mode.SRC_IN);
		}

		TextView textView = (TextView) findViewById(R.id.track_title);
		if (textView != null) {
			textView.setTextColor(toolbarColor);
		}

		textView = (TextView) findViewById(R.id.time_current);
		if (textView != null) {
			textView.setTextColor(toolbarColor);
		}

		imageButton = (ImageView) findViewById(R.id.prev);
		if (imageButton != null) {
			imageButton.setColorFilter(toolbarColor, PorterDuff.Mode.SRC_IN);
		}

		imageButton = (ImageView) findViewById(R.id.next);
		if (imageButton != null) {
			imageButton.setColorFilter(toolbarColor, PorterDuff.Mode.SRC_IN);
		}

		imageButton = (ImageView) findViewById(R.id.indicator_shuffle);
		if (imageButton != null) {
			imageButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}

		imageButton = (ImageView) findViewById(R.id.indicator_repeat);
		if (imageButton != null) {
			imageButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}

		textView = (TextView) findViewById(R.id.time_total);
		if (textView != null) {
			textView.setTextColor(toolbarColor);
		}
	}

	/**
	 * A colour of -1 leaves the control-bar background as it is; the theme colour is always passed
	 * on to applyThemeColors.
	 */
	@Override
	protected final void onToolbarColorsChanged(int color, int themeColor) {
		if (color != -1) {
			controlsBackgroundColor = color;

			LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
			if (layout != null) {
				layout.setBackgroundColor(controlsBackgroundColor);
			}
		}

		applyThemeColors(themeColor);
	}

	/**
	 * "Audio".toLowerCase() gives "audio", so the result is "audio_event".
	 */
	private static String getEventName() {
		return "Audio".toLowerCase() + "_" + "event";
	}

	@Override
	public void onStart() {
		super.onStart();

		this.playerType = PodcastPreferences.getPlayerType(this);
		if (!this.serviceBound && !this.serviceBinding) {
			this.serviceBinding = true;

			// The START action with player type 0 is the intent used to bind. BIND_AUTO_CREATE
			// creates the service if it is not running.
			Intent intent = new Intent("com.mivorio.dev661033.app997082.audio.action.START", null, this, AudioService.class);
			intent.putExtra("com.mivorio.dev661033.app997082.extra.PLAYER_TYPE", 0);

			bindService(intent, this.playbackConnection, BIND_AUTO_CREATE);
		}

		// Each receiver is registered only when its field is null, and onStop nulls the field
		// after unregistering it, so repeated starts do not register a receiver twice.
		if (audioReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev661033.app997082.broadcast.STATE_CHANGED");
			filter.addAction("com.mivorio.dev661033.app997082.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.mivorio.dev661033.app997082.broadcast.POSITION_CHANGED");
			filter.addAction("com.mivorio.dev661033.app997082.broadcast.TRACK_CHANGED");
			filter.addAction("com.mivorio.dev661033.app997082.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			audioReceiver = new AudioServiceReceiver();
			if (audioReceiver != null) {
				broadcastManager.registerReceiver(audioReceiver, filter);
			}
		}

		if (ringtoneReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev661033.app997082.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.mivorio.dev661033.app997082.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null) {
				broadcastManager.registerReceiver(ringtoneReceiver, filter);
			}
		}

		if (playlistReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev661033.app997082.Audio554123.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.mivorio.dev661033.app997082.Audio554123.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.mivorio.dev661033.app997082.Audio554123.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.mivorio.dev661033.app997082.Audio554123.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.mivorio.dev661033.app997082.Audio554123.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null) {
				broadcastManager.registerReceiver(playlistReceiver, filter);
			}
		}

		// The service connection usually arrives later, so these controls may reflect an idle or
		// earlier state; onServiceConnected calls updateControls again.
		updateControls();
	}

	@Override
	protected void onRestart() {
		super.onRestart();

		// Only an expandable playlist is refreshed when returning to the screen: an EXPANDED
		// status triggers a new expansion and a SAVED status a load accepting a file up to 24
		// hours old.
		if (playlistExpandable) {
			AdHelper.refresh();

			PlaylistStatus status = Audio554123_PlaylistManager.getStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (status == PlaylistStatus.SAVED) {
				loadPlaylist(86400000L);
			}
		}
	}

	public void onResume() {
		super.onResume();
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	public void onPause() {
		// The scroll position and the playlist's state are written before the screen leaves the
		// foreground, so restoreListPosition can scroll back later.
		super.onPause();
		saveListState();

		retainedForConfigChange = false;
	}

	public final void reloadAds() {
		super.reloadAds();

		AdHelper.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}

	/**
	 * Saves the playlist, cancels background work, unbinds the service and unregisters all three
	 * receivers.
	 */
	public void onStop() {
		super.onStop();

		if (playlistExpandable) {
			// A save is skipped while the manager is already saving or expanding; the expand
			// request asked the manager to save afterwards.
			if (!Audio554123_PlaylistManager.isSavingOrExpanding(this)) {
				savePlaylist();
			}
		}

		if (cacheTask != null) {
			cacheTask.cancel(true);
			cacheTask = null;
		}

		// Both flags are checked because a bind that has not yet connected still holds the
		// connection. Clearing both lets the next onStart bind again.
		if (serviceBound || serviceBinding) {
			unbindService(this.playbackConnection);
			this.serviceBound = false;
			this.serviceBinding = false;
		}

		if (audioReceiver != null) {
			broadcastManager.unregisterReceiver(audioReceiver);
			audioReceiver = null;
		}

		if (ringtoneReceiver != null) {
			broadcastManager.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}

		if (playlistReceiver != null) {
			broadcastManager.unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}

		// Dropping these view references makes the next setStatusText or updateControls look the
		// views up afresh.
		this.trackTitleView = null;
		this.seekBar = null;
		stopBlinking();
		stopRefreshAnimation();
	}

	public void onDestroy() {
		// Cancels any running track-info task and drops pendingItem and the service reference
		// before the activity is destroyed.
		if (metadataTask != null) {
			metadataTask.cancel(true);
			metadataTask = null;
		}

		this.pendingItem = null;
		this.audioService = null;
		super.onDestroy();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		// Marks that this instance is being kept across a configuration change; onPause clears the
		// mark.
		this.retainedForConfigChange = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(Bundle bundle) {
		super.onSaveInstanceState(bundle);

		if (pendingItem != null) {
			bundle.putParcelable("GettingTrackInfo", pendingItem);
		}

		bundle.putString("LastBad7Html", lastBadHtml);
		bundle.putBoolean("ShowingTrackInfo", showingTrackInfo);

		// The scroll offset is captured only while the dialog is showing and its view exists;
		// otherwise no offset is written, and onCreate reads 0.
		if (showingTrackInfo && trackInfoView != null) {
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
				trackInfoScrollY = scrollView.getScrollY();
				bundle.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}

		bundle.putString("TrackInfoTitle", trackInfoTitle);
		bundle.putString("TrackInfoAlbum", trackInfoAlbum);
		bundle.putString("TrackInfoArtist", trackInfoArtist);
		bundle.putString("TrackInfoYear", trackInfoYear);
		bundle.putString("TrackInfoShoutcast", trackInfoShoutcast);
		bundle.putString("TrackInfoDescription", trackInfoDescription);
		bundle.putBoolean("StartProgressWhenActionReady", this.progressStartPending);
		bundle.putBoolean("NeedRefreshAction", this.needRefresh);
		bundle.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
		bundle.putString("StatusText", statusText);
	}

	@Override
	protected void onRestoreInstanceState(Bundle bundle) {
		super.onRestoreInstanceState(bundle);
	}

	/**
	 * Builds a playlist with the usual settings but without adding tracks, parks it in the manager
	 * with setCurrentPlaylist, and asks the manager to expand it from the resource arrays and save
	 * it afterwards. The reply arrives as PLAYLIST_EXPANDED or ERROR in PlaylistManagerReceiver,
	 * which stops the refresh animation started here.
	 */
	private void expandPlaylist() {
		Intent intent = new Intent("com.mivorio.dev661033.app997082.Audio554123.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio554123_PlaylistManager.class);
		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
		builder.folder = "Audio554123/playlist_49";
		builder.source = Playlist.PlaylistSource.AUTOMATIC;
		builder.shuffleMode = getShuffleMode();
		builder.repeatMode = getRepeatMode();
		builder.id = this.getClass().getName();

		Playlist newPlaylist = builder.build();
		Audio554123_PlaylistManager.setCurrentPlaylist(newPlaylist);

		intent.putExtra("com.mivorio.dev661033.app997082.PlaylistManager.extra.FILES_RES_ID", R.array.Audio554123_track_files);
		intent.putExtra("com.mivorio.dev661033.app997082.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio554123_track_titles);
		intent.putExtra("com.mivorio.dev661033.app997082.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio554123_track_descriptions);
		intent.putExtra("com.mivorio.dev661033.app997082.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio554123_track_types);
		intent.putExtra("com.mivorio.dev661033.app997082.PlaylistManager.extra.FILENAME", "Audio554123_playlist.json");
		intent.putExtra("com.mivorio.dev661033.app997082.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

		startService(intent);

		startRefreshAnimation();
	}

	/**
	 * Creates the list adapter the first time and afterwards only swaps its playlist, then scrolls
	 * to the saved position and performs any pending auto-play.
	 */
	private void updatePlaylistView() {
		if (this.recyclerView == null) {
			return;
		}

		if (this.recyclerView.getAdapter() == null) {
			RecyclerView.Adapter adapter = new PlaylistAdapter(this, this, this, this.playlist, R.layout.audio_list_row_audio554123);
			this.recyclerView.setAdapter(adapter);
		} else {
			PlaylistAdapter adapter = (PlaylistAdapter) this.recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}

		this.restoreListPosition();

		if (playlist != null && audioService != null) {
			if (pendingAutoPlayIndex >= 0) {
				boolean isPlaylistCurrent = playlist.isSamePlaylist(audioService.getPlaylist());
				// Auto-play starts only when the service is stopped, or paused on a different
				// playlist; a service that is playing, or paused on this playlist, is left alone.
				if (audioService.isStopped() || audioService.isPaused() && !isPlaylistCurrent) {
					playTrack(pendingAutoPlayIndex);
				}

				// The index is consumed even when nothing was played, so a later refresh cannot
				// start playback unexpectedly.
				pendingAutoPlayIndex = -1;
			} else {
				if (!autoPlayPending)  {
					return;
				}

				boolean isPlaylistCurrent = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped() || audioService.isPaused() && !isPlaylistCurrent) {
					playTrack(0);
				}
			}

			autoPlayPending = false;
		}
	}

	/**
	 * Background pass that reconciles the cache service's flags for each playlist item with the
	 * files on disk and with the current playback state. It returns whether anything changed, and
	 * onPostExecute refreshes the list only in that case and only if the task was not cancelled.
	 * onStop cancels it.
	 */
	final class CacheUpdateTask extends AsyncTask {
		Audio554123 activity;

		@Override
		protected final void onPostExecute(Object result) {
			Boolean updated = (Boolean) result;
			if (!this.isCancelled()) {
				if (updated && this.activity.recyclerView != null) {
					RecyclerView.Adapter adapter = this.activity.recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
			}
		}

		@Override
		protected final Object doInBackground(Object[] params) {
			// Reads the activity's playlist and services from the worker thread; with no playlist
			// or no bound cache service it returns false without changes.
			Playlist currentPlaylist = activity.playlist;
			boolean changed = false;
			if (currentPlaylist != null && activity.audioCacheService != null) {
				boolean storageReady = CacheSettings.isCacheEnabled();
				boolean downloadAllowed = CacheSettings.isAutoDownloadEnabled();
				if (activity.audioService != null) {
					boolean isCurrentPlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
					// When the service holds another playlist, AudioItem.empty() stands in for the
					// current item. isCurrentItem is acted on only together with
					// isCurrentPlaylist, so this placeholder never marks an item as current.
					AudioItem currentItem = isCurrentPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
					int count = activity.playlist.size();
					changed = false;
					// isCancelled is checked on every iteration, so cancelling from onStop ends
					// the pass part-way through the list.
					for (int i = 0; i < count && !this.isCancelled(); ++i) {
						AudioItem item = activity.playlist.getItem(i);
						if (item == null) continue;
						String uri = item.uri;
						boolean isCurrentItem = item.matches(currentItem);
						if (activity.audioCacheService.containsItem(uri)) {
							CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
							if (cacheItem.cached) {
								// A cached flag is cleared when caching is disabled or the file no
								// longer exists.
								if (!(storageReady && activity.isCachedFileAvailable(cacheItem.fileName))) {
									activity.audioCacheService.setItemFlag(uri, false);
									changed = true;
								}
							} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
								if (storageReady && activity.isCachedFileAvailable(cacheItem.fileName)) {
									activity.audioCacheService.setItemFlag(uri, true);
								} else {
									activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
								}

								changed = true;
							}
							CacheItem.CacheState state = cacheItem.state;
							// Queued items are downloaded only when auto-download is on, and only
							// for remote, non-live tracks.
							if (downloadAllowed && state == CacheItem.CacheState.QUEUED) {
								if (item.isRemote() && !item.type.isLiveStream()) {
									activity.audioCacheService.download(item.uri);
								}
							} else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
									&& (!isCurrentPlaylist || !isCurrentItem)) {
								activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
								changed = true;
							}
						}
						// The current track of the service's playlist is marked STREAMING or
						// PLAYING while playing, and PAUSED while paused; a stopped service leaves
						// its mark unchanged.
						if (!isCurrentPlaylist || !isCurrentItem) continue;
						if (activity.audioService.isPlaying()) {
							if (activity.audioService.isStreaming()) {
								activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.STREAMING);
							} else {
								activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.PLAYING);
							}
							changed = true;
							continue;
						}
						if (!activity.audioService.isPaused()) continue;
						activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.PAUSED);
						changed = true;
					}
				} else {
					// Without a playback service only the cached-file flags are reconciled;
					// playback marks are left untouched.
					int count = activity.playlist.size();
					changed = false;
					for (int i = 0; i < count && !this.isCancelled(); ++i) {
						AudioItem item = activity.playlist.getItem(i);
						if (item == null) continue;
						String uri = item.uri;
						if (!activity.audioCacheService.containsItem(uri)) continue;
						CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
						if (cacheItem.cached) {
							if (storageReady && activity.isCachedFileAvailable(cacheItem.fileName)) {
								continue;
							}
							activity.audioCacheService.setItemFlag(uri, false);
						} else {
							if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) continue;
							if (storageReady && activity.isCachedFileAvailable(cacheItem.fileName)) {
								activity.audioCacheService.setItemFlag(uri, true);
							} else {
								activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
							}
						}
						changed = true;
					}
				}
			} else if (activity.playlist != null) {
				AudioCacheService audioCacheService = activity.audioCacheService;
			}
			return changed;
		}

		@Override
		protected final void onCancelled() {
		}
	}

	/**
	 * True only when the cache service is bound, the name is non-empty and a file exists at the
	 * service's path for it. A null or empty name returns false without touching the disk.
	 */
	private boolean isCachedFileAvailable(String fileName) {
		return audioCacheService != null && fileName != null && fileName.length() > 0
				&& new File(audioCacheService.getItemPath(fileName)).exists();
	}

	@Override
	public final void onItemClick(int indexToPlay) {
		// Negative positions are ignored.
		if (indexToPlay < 0) {
			return;
		}

		playTrack(indexToPlay);

		getEventName();
		getString(R.string.Audio554123_activity_title);
	}

	@Override
	public final void onCreateItemContextMenu(ContextMenu menu, int positionClicked) {
		if (playlist != null && playlist.isValidIndex(positionClicked)) {
			AudioItem item = playlist.getItem(positionClicked);
			if (item != null) {
				menu.setHeaderTitle(item.title);

				menu.add(6, positionClicked, 0, R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}

			// The ringtone entry also requires a device with a phone radio.
			if (ringtoneEnabled && isPhone()) {
				menu.add(1, positionClicked, 0, R.string.audio_context_menu_ringtone);
			}

			if (notificationEnabled) {
				menu.add(2, positionClicked, 0, R.string.audio_context_menu_notification_sound);
			}

			if (alarmEnabled) {
				menu.add(3, positionClicked, 0, R.string.audio_context_menu_alarm_sound);
			}

			if (shareEnabled) {
				menu.add(4, positionClicked, 0, R.string.audio_context_menu_share);
			}
		}
	}

	public boolean onContextItemSelected(final MenuItem menuItem) {
		// Dispatches on the entry's group id; the item id is the playlist position the action
		// applies to.
		Intent intent = null;

		int id = menuItem.getItemId();
		// An item id of -1 carries no position, so it goes straight to the superclass.
		if (id == -1) {
			return super.onContextItemSelected(menuItem);
		}

		boolean handled = true;

		switch (menuItem.getGroupId()) {
		// Group 18 resets a track's saved progress to 0. For the track the service is on, the
		// service also seeks to 0 with auto-resume off, so playback restarts from the beginning.
		case 18: {
			boolean refresh = false;
			if (audioService != null && playlist != null) {
				boolean isCurrentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				if (isCurrentPlaylist && playlist.isCurrentIndex(id)) {
					audioService.resumePosition = 0;
					audioService.setAutoResume(false);
					audioService.seekTo(0);
					if (audioCacheService != null) {
						audioCacheService.setItemProgress(playlist.getUri(id), 0);
					}

					refresh = true;
				} else if (audioCacheService != null) {
					audioCacheService.setItemProgress(playlist.getUri(id), 0);
					refresh = true;
				}

				if (refresh) {
					RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
			}
			break;
		}
		// Group 19 deletes the cached file, directly through the bound cache service or otherwise
		// through a DELETE intent to AudioCacheService.
		case 19: {
			if (playlist != null) {
				AudioItem item = playlist.getItem(id);
				if (item != null) {
					if (audioCacheService != null) {
						audioCacheService.deleteCacheFile(item.uri);
					} else {
						String fromUri = item.uri;
						Intent serviceIntent = new Intent("com.mivorio.dev661033.app997082.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
						serviceIntent.putExtra("com.mivorio.dev661033.app997082.extra.FROM_URI", fromUri);

						startService(serviceIntent);
					}
				}
			}
			break;
		}
		case 15: {
			playTrack(id);

			getEventName();
			getString(R.string.Audio554123_activity_title);
			break;
		}
		// Group 13 cancels a download, but only through a bound cache service; without one nothing
		// happens.
		case 13: {
			if (playlist != null && audioCacheService != null) {
				AudioItem item = playlist.getItem(id);
				if (item != null) {
					audioCacheService.cancelDownload(item.uri);
				}
			}
			break;
		}
		// Group 12 downloads remote, non-live tracks without playing them; the fallback intent
		// sets AUTOPLAY to false.
		case 12: {
			if (playlist != null) {
				AudioItem item = playlist.getItem(id);
				if (item != null && item.isRemote() && !item.type.isLiveStream()) {
					if (audioCacheService != null) {
						audioCacheService.download(item.uri);
					} else {
						String fromUri = item.uri;
						Intent serviceIntent = new Intent("com.mivorio.dev661033.app997082.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
						serviceIntent.putExtra("com.mivorio.dev661033.app997082.extra.FROM_URI", fromUri);
						serviceIntent.putExtra("com.mivorio.dev661033.app997082.extra.AUTOPLAY", false);

						startService(serviceIntent);
					}
				}
			}
			break;
		}
		// Group 17 stops playback only when the position is the current track of the service's
		// playlist, and resets the resume position before doing so.
		case 17: {
			boolean isCurrentPlaylist;

			if (audioService != null && playlist != null) {
				isCurrentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				if (isCurrentPlaylist && playlist.isCurrentIndex(id)) {
					audioService.resumePosition = 0;
					audioService.setAutoResume(false);
					intent = new Intent(
							audioService.getStopAction(),
							null, this,
							audioService.getClass());

					startService(intent);
				}
			}
			break;
		}
		// Group 16 pauses under the same condition as stop, also resetting the resume position and
		// disabling auto-resume.
		case 16: {
			boolean isCurrentPlaylist = false;
			if (audioService != null && playlist != null) {
				isCurrentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				if (isCurrentPlaylist && playlist.isCurrentIndex(id)) {
					audioService.resumePosition = 0;
					audioService.setAutoResume(false);

					intent = new Intent(
							audioService.getPauseAction(),
							null, this,
							audioService.getClass());

					startService(intent);
				}
			}
			break;
		}
		case 14: {
			playTrack(id);

			getEventName();
			getString(R.string.Audio554123_activity_title);
			break;
		}
		// Group 11 downloads a remote, non-live track and then plays it. A PLAY intent for the
		// service is wrapped in a PendingIntent and handed to the cache service to fire after the
		// download, along with a PendingIntent that reloads the saved playlist file.
		case 11: {
			if (playlist != null) {
				AudioItem item = playlist.getItem(id);
				if (item != null && item.isRemote() && !item.type.isLiveStream()) {
					// A fresh request code from IdGenerator keeps this PendingIntent distinct from
					// earlier ones with the same action; with flags 0 a matching existing
					// PendingIntent would be reused with its old extras.
					int requestCode = IdGenerator.next();

					// The local variable refers to the same playlist object as the field.
					Playlist playlist = this.playlist;
					String title = item.title;

					intent = new Intent("com.mivorio.dev661033.app997082.audio.action.PLAY", null, this,
							AudioService.class);
					intent.putExtra("com.mivorio.dev661033.app997082.extra.TRACK_INDEX", id);
					intent.putExtra("com.mivorio.dev661033.app997082.extra.PLAYER_TYPE", 0);

					if (playlist != null) {
						intent.putExtra("com.mivorio.dev661033.app997082.extra.PLAYLIST_ID", playlist.id);
					}

					String actionPrefix = Audio554123_PlaylistManager.getActionPrefix();
					intent.putExtra("com.mivorio.dev661033.app997082.extra.PLAYLIST_MANAGER_PREFIX", actionPrefix);

					if (title != null && !title.isEmpty()) {
						intent.putExtra("com.mivorio.dev661033.app997082.extra.TITLE", title);
					}

					Intent loadIntent = Audio554123_PlaylistManager.createLoadIntent(this, "Audio554123_playlist.json");
					PendingIntent playlistLoadIntent = PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0);
					intent.putExtra("com.mivorio.dev661033.app997082.extra.PLAYLIST_LOAD_INTENT", playlistLoadIntent);

					PendingIntent pendingIntent = PendingIntent.getService(this, requestCode, intent, 0);
					// A null PendingIntent means playback could not be scheduled, so the user is
					// told and no download starts.
					if (pendingIntent == null) {
						Toast.makeText(
								this,
								R.string.error_unable_to_start_audio_service,
								Toast.LENGTH_LONG).show();
					} else {
						if (audioCacheService != null) {
							audioCacheService.startDownload(item.uri, false, true, pendingIntent);
						} else {
							String fromUri = item.uri;
							Intent serviceIntent = new Intent("com.mivorio.dev661033.app997082.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
							serviceIntent.putExtra("com.mivorio.dev661033.app997082.extra.FROM_URI", fromUri);
							serviceIntent.putExtra("com.mivorio.dev661033.app997082.extra.AUTOPLAY", true);
							serviceIntent.putExtra("com.mivorio.dev661033.app997082.extra.AUTOPLAY_INTENT", pendingIntent);
							startService(serviceIntent);
						}

						getEventName();
						getString(R.string.Audio554123_activity_title);
					}
				}
			}
			break;
		}
		// Group 6 stores the item and shows progress dialog 3, whose onPrepareDialog starts the
		// metadata fetch.
		case 6: {
			if (playlist != null) {
				AudioItem item = playlist.getItem(id);
				if (item != null) {
					pendingItem = item;

					showDialog(3);
				}
			}

			break;
		}
		// Group 4 shares a description of the chosen item as plain text; with no description the
		// app name is used in the "listening to" text.
		case 4: {
			if (shareEnabled) {
				if (playlist != null) {
					AudioItem item = playlist.getItem(id);
					if (item != null) {

						String text = getListeningToText(item);
						if (0 == text.length()) {
							text = getString(R.string.listening_to, AppInfo.getAppName(this, defaultTitleRes));
						}

						intent = new Intent("android.intent.action.SEND");
						intent.setType("text/plain");
						intent.putExtra(Intent.EXTRA_TEXT, text);
					} else {
						Toast.makeText(
								this,
								R.string.error_could_not_get_selected_item,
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
		}
		// Groups 3, 2 and 1 need permission to write system settings first and storage permission
		// second; each step records the group and position so the flow can resume after the user
		// returns.
		case 3: {
			if (alarmEnabled) {
				if (!this.canWriteSettings()) {
					this.requestWriteSettings(3, id);
				} else {
					this.requestStoragePermission(3, id);
				}
			}
			break;
		}
		case 2: {
			if (notificationEnabled) {
				if (!this.canWriteSettings()) {
					this.requestWriteSettings(2, id);
				} else {
					this.requestStoragePermission(2, id);
				}
			}
			break;
		}
		case 1: {
			if (ringtoneEnabled) {
				if (!this.canWriteSettings()) {
					this.requestWriteSettings(1, id);
				} else {
					this.requestStoragePermission(1, id);
				}
			}
			break;
		}
		default: {
			handled = false;
			break;
		}
		}

		// Groups not handled here, and the default case, fall through to the superclass.
		return handled || super.onContextItemSelected(menuItem);
	}

	/**
	 * Records the pending request and asks for confirmation. OK opens the system write-settings
	 * screen for this package with request code 50, which onActivityResult matches to continue.
	 * Cancel, the negative button or dismissal clears the pending state.
	 */
	private void requestWriteSettings(int requestId, int positionClicked) {
		this.pendingPermRequest = requestId;
		this.pendingPermLevel = positionClicked;
		showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {

			@Override
			public final void onClick(DialogInterface dialog, int button) {
				switch (button) {
				case DialogInterface.BUTTON_POSITIVE:
					Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
					intent.setData(Uri.parse("package:com.mivorio.dev661033.app997082"));
					startActivityForResult(intent, 50);
					break;

				case DialogInterface.BUTTON_NEGATIVE:
				default:
					pendingPermRequest = -1;
					pendingPermLevel = -1;
					break;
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

	/**
	 * Records the pending request. If storage permission is already granted it applies the sound
	 * at once, mapping group 1 to type 1, 2 to 2 and 3 to 4, then clears the state. Otherwise it
	 * asks the system, first showing an explanation when the platform suggests one, with the group
	 * as request code so onRequestPermissionsResult can map it back.
	 */
	private void requestStoragePermission(int requestId, int positionClicked) {
		this.pendingPermRequest = requestId;
		this.pendingPermLevel = positionClicked;
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
				!= PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
					Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				// Explain why the permission is needed before requesting it.
				String message = getString(R.string.file_save_permission_request);
				DialogInterface.OnClickListener okListener = new DialogInterface.OnClickListener() {
					@Override
					public final void onClick(DialogInterface dialog, int button) {
						switch (button) {
						case DialogInterface.BUTTON_POSITIVE:
							// pendingPermRequest equals requestId here, since it was set at the
							// top of the method.
							ActivityCompat.requestPermissions(Audio554123.this,
									new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
									pendingPermRequest);

							break;

						case DialogInterface.BUTTON_NEGATIVE:
						default:
							pendingPermRequest = -1;
							pendingPermLevel = -1;
							break;
						}
					}
				};

				DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dialog) {
						pendingPermRequest = -1;
						pendingPermLevel = -1;
					}
				};

				showConfirmDialog(message, okListener, cancelListener);
			} else {
				ActivityCompat
				.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
						requestId);
			}
		} else {
			switch (requestId) {
			case 1:
				setRingtone(pendingPermLevel, 1);
				break;

			case 2:
				setRingtone(pendingPermLevel, 2);
				break;

			case 3:
				setRingtone(pendingPermLevel, 4);
				break;

			default:
				break;
			}

			pendingPermRequest = -1;
			pendingPermLevel = -1;
		}
	}

	/**
	 * One listener serves both buttons and tells them apart by the button argument, so the
	 * negative branch in each caller's listener clears the pending state.
	 */
	private void showConfirmDialog(String message, DialogInterface.OnClickListener okListener,
			DialogInterface.OnCancelListener cancelListener) {
		new AlertDialog.Builder(this)
		.setMessage(message)
		.setPositiveButton(android.R.string.ok, okListener)
		.setNegativeButton(android.R.string.cancel, okListener)
		.setOnCancelListener(cancelListener)
		.create()
		.show();
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		switch (requestCode) {
		case 1: {
			if (grantResults.length > 0
					&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setRingtone(pendingPermLevel, 1);
			}

			break;
		}

		case 2: {
			if (grantResults.length > 0
					&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setRingtone(pendingPermLevel, 2);
			}

			break;
		}

		case 3: {
			if (grantResults.length > 0
					&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setRingtone(pendingPermLevel, 4);
			}

			break;
		}

		default: {
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
			break;
		}
		}

		pendingPermRequest = -1;
		pendingPermLevel = -1;
	}

	/**
	 * Below API 23 apps need no special grant to write settings, so true is returned.
	 */
	private boolean canWriteSettings() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			return android.provider.Settings.System.canWrite(this);
		}

		return true;
	}

	@Override
	public boolean onPrepareOptionsMenu(final Menu menu) {
		MenuItem subMenuToggle = menu.findItem(R.id.shuffle_mode);
		if (subMenuToggle != null) {
			SubMenu subMenu = subMenuToggle.getSubMenu();
			if (subMenu != null) {
				MenuItem item = null;
				// Any mode other than SEQUENTIAL counts as shuffle on.
				boolean isOn = getShuffleMode() != Playlist.ShuffleMode.SEQUENTIAL;
				item = subMenu.findItem(isOn ? R.id.shuffle_mode_on : R.id.shuffle_mode_off);
				if (item != null) {
					item.setChecked(true);
				}
			}
		}

		MenuItem repeatMenuItem = menu.findItem(R.id.repeat_mode);
		if (repeatMenuItem != null) {
			SubMenu repeatSubMenu = repeatMenuItem.getSubMenu();
			if (repeatSubMenu != null) {
				MenuItem repeatItem = null;
				Playlist.RepeatMode mode = getRepeatMode();
				int repeatItemId = R.id.repeat_mode_off;
				switch (mode) {
				case OFF:
					break;

				case ONE_TRACK:
					repeatItemId = R.id.repeat_mode_single;
					break;

				case ALL_TRACKS:
					repeatItemId = R.id.repeat_mode_all;
					break;

				default:
					break;
				}

				repeatItem = repeatSubMenu.findItem(repeatItemId);
				if (repeatItem != null) {
					repeatItem.setChecked(true);
				}
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Applies the mode to the activity's playlist and the service's playlist, updates the
	 * indicator, stores the mode name under "PLAYLIST_MODE" and shows the toast if one is given.
	 */
	private void applyShuffleMode(Playlist.ShuffleMode playlistMode, String toastMessage) {
		if (playlist != null) {
			playlist.shuffleMode = playlistMode;
			if (playlistMode == Playlist.ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
		}

		if (audioService != null) {
			Playlist audioPlaylist = audioService.getPlaylist();
			if (audioPlaylist != null) {
				audioPlaylist.shuffleMode = playlistMode;
				if (playlistMode == Playlist.ShuffleMode.SHUFFLE) {
					// The service's playlist is shuffled only if its order differs from the
					// freshly shuffled local playlist, for example when it is a different object;
					// with no local playlist it is always shuffled.
					boolean shuffleRequired = playlist != null ? !audioPlaylist.hasSameOrder(playlist) : true;
					if (shuffleRequired) {
						audioPlaylist.shuffle();
					}
				}
			}
		}

		this.updateShuffleIndicator(playlistMode);

		SharedPreferences prefs = this.getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor prefEditor = prefs.edit();
			if (prefEditor != null) {
				prefEditor.putString("PLAYLIST_MODE", playlistMode.name());
				// commit writes synchronously, so the next getShuffleMode reads the new value.
				prefEditor.commit();
			}
		}

		if (toastMessage != null && toastMessage.length() > 0) {
			showToast(toastMessage);
		}
	}

	/**
	 * A named preference file for the playback modes, separate from the activity's own preferences
	 * that hold the list position.
	 */
	private SharedPreferences getPrefs() {
		return this.getSharedPreferences("com.mivorio.dev661033.app997082.AudioActivity",
				Context.MODE_PRIVATE);
	}

	/**
	 * Pushes the repeat mode to the service and to the local playlist, updates the indicator and
	 * stores the mode name under "REPEAT_MODE".
	 */
	private void applyRepeatMode(Playlist.RepeatMode repeatMode, String toastMessage) {
		if (this.audioService != null) {
			this.audioService.setRepeatMode(repeatMode);
		}

		if (this.playlist != null) {
			this.playlist.repeatMode = repeatMode;
		}

		this.updateRepeatIndicator(repeatMode);

		SharedPreferences preferences = getPrefs();
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", repeatMode.name());
				editor.commit();
			}
		}

		if (toastMessage != null && toastMessage.length() > 0) {
			showToast(toastMessage);
		}
	}

	@Override
	public boolean onCreateOptionsMenu(final Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);
		if (shareVisible) {
			MenuItem share = menu.findItem(R.id.share);
			if (share != null) {
				share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

				if (share != null) {
					share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

					share.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}

		if (needRefresh) {
			refreshItem = menu.findItem(R.id.refresh);

			// A refresh animation requested before the menu existed starts now that refreshItem
			// can be expanded.
			if (progressStartPending) {
				this.startRefreshAnimation();
			}
		} else {
			refreshItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.createOptionsMenu(inflater, menu);
	}

	@Override
	public boolean onOptionsItemSelected(final MenuItem item) {
		boolean handled = false;
		String text;
		Intent intent;

		text = "";
		switch (item.getItemId()) {
		case R.id.stop: {
			if (audioService != null) {
				intent = new Intent(
						audioService.getStopAction(),
						null, this,
						audioService.getClass());
				startService(intent);
			}
			handled = true;
			break;
		}
		case R.id.share: {
			// With a current track the share text comes from the service's now-playing text, with
			// the uri appended after a space for remote tracks. For example "Song" on a remote
			// track gives the listening_to text for "Song", a space, then the uri. The "no track"
			// placeholder produces no text.
			if (audioService != null && audioService.hasCurrentTrack()) {
				String trackName = audioService.getNowPlayingText();
				if (trackName == null || trackName.length() <= 0
						|| trackName.equals(getString(R.string.no_track))) {
					text = "";
				} else {
					text = getString(R.string.listening_to, trackName);
				}

				AudioItem currentItem = audioService.getCurrentItem();
				if (currentItem != null && currentItem.isRemote()) {
					if (text.length() > 0) text += " ";
					text += currentItem.uri;
				}
			} else if (playlist != null && playlist.getCurrentIndex() != -1) {
				text = getListeningToText(playlist.getCurrentItem());
			}

			if (text.length() == 0) {
				text = getString(R.string.listening_to,
						AppInfo.getAppName(this, defaultTitleRes));
			}

			intent = new Intent("android.intent.action.SEND");
			intent.setType("text/plain");
			intent.putExtra(Intent.EXTRA_TEXT, text);
			startActivity(intent);

			handled = true;
			break;
		}

		case R.id.refresh:
			// The scroll position is saved before expanding, so the list can return to it once the
			// expanded playlist is shown.
			saveListState();
			expandPlaylist();

			getEventName();
			getString(R.string.Audio554123_activity_title);
			handled = true;
			break;

		case R.id.goto_current_track:
			if (playlist != null && playlist.getCurrentIndex() != -1) {
				// Scrolls the list to the playlist's current index, or tells the user there is no
				// current track.
				layoutManager.scrollToPosition(playlist.getCurrentIndex());
			} else {
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
			}
			handled = true;
			break;

		case R.id.shuffle_mode_off:
			this.applyShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
			break;

		case R.id.shuffle_mode_on:
			this.applyShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
			break;

		case R.id.repeat_mode_off:
			if (playlist != null) {
				this.applyRepeatMode(Playlist.RepeatMode.OFF, null);
				handled = true;
			}
			break;

		case R.id.repeat_mode_single:
			if (playlist != null) {
				this.applyRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
				handled = true;
			}
			break;

		case R.id.repeat_mode_all:
			if (playlist != null) {
				this.applyRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
				handled = true;
			}
			break;
		}

		return handled || super.onOptionsItemSelected(item);
	}

	/**
	 * Example: title "Song", artist "A", no album, year "1999" gives "Song (A, 1999)". The uri is
	 * appended after a space for web links. With no title, the bare uri is used. A non-empty
	 * result is wrapped in the listening_to string.
	 */
	private String getListeningToText(AudioItem audioItem) {
		String text;
		if (audioItem == null) {
			text = "";
		} else {
			text = audioItem.title;
			// With no title the bare uri is used, and the remote-uri suffix below is not added, so
			// the uri is not repeated.
			if (text == null || text.length() <= 0) {
				text = "";
				String uri = audioItem.uri;
				if (uri != null && uri.length() > 0) {
					text = audioItem.uri;
				}
			} else {
				String artist = audioItem.artist;
				String album = audioItem.album;
				String year = audioItem.year;

				boolean haveArtist = false;
				if (artist != null && artist.length() > 0) {
					haveArtist = true;
				}

				boolean haveAlbum = false;
				if (album != null && album.length() > 0) {
					haveAlbum = true;
				}

				boolean haveYear = false;
				if (year != null && year.length() > 0) {
					haveYear = true;
				}

				// Only the details that are present are joined with ", ": artist and year alone
				// give "Title (Artist, Year)"; album and year give "Title (Album, Year)".
				if (haveArtist || haveAlbum || haveYear) {
					text += " (";
					if (haveArtist) {
						text += artist;
						if (haveAlbum) {
							text += ", " + album;
						}

						if (haveYear) {
							text += ", " + year;
						}
					} else if (haveAlbum) {
						text += album;
						if (haveYear) {
							text += ", " + year;
						}
					} else if (haveYear) {
						text += year;
					}

					text += ")";
				}

				if (audioItem.isRemote()) {
					StringBuilder link = new StringBuilder();

					if (text.length() > 0) {
						link.append(text).append(' ');
					} else {
						link.append(text);
					}

					link.append(audioItem.uri);

					text = link.toString();
				}
			}
		}

		// Empty stays empty rather than becoming a bare "listening to", so callers can substitute
		// their own fallback.
		return text.length() > 0 ? getString(R.string.listening_to, text) : text;
	}

	/**
	 * Checks, in order, that external storage is mounted, that a playlist exists, that the
	 * position is valid, that the track is not a live stream and, for ringtones, that the device
	 * is a phone; each failure shows its own toast. Otherwise SetRingtoneService receives the
	 * item, the playlist folder and the type 1, 2 or 4.
	 */
	private void setRingtone(int id, int type) {
		AudioItem audioItem;
		boolean mounted;
		Intent intent;

		audioItem = null;
		mounted = isExternalStorageMounted();
		if (mounted) {
			if (playlist != null) {
				if (playlist.isValidIndex(id)) {
					audioItem = playlist.getItem(id);
				}

				if (audioItem != null) {
					if (audioItem.type.isLiveStream()) {
						String typeName = getTypeName(type);
						String message = getString(R.string.unable_to_set_live_stream, typeName);
						Toast.makeText(this, message, Toast.LENGTH_LONG).show();
					} else if (!isPhone() && type == 1) {
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
					} else {
						intent = new Intent(this, SetRingtoneService.class);
						intent.putExtra("com.mivorio.dev661033.app997082.SetRingtoneService.AUDIO_ITEM", audioItem);
						intent.putExtra("com.mivorio.dev661033.app997082.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
						intent.putExtra("com.mivorio.dev661033.app997082.SetRingtoneService.RINGTONE_TYPE", type);

						startService(intent);
					}
				} else {
					Toast.makeText(
							this,
							R.string.error_could_not_get_selected_item,
							Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else {
			String typeName = getTypeName(type);
			String message = getString(R.string.unable_to_set_no_external_storage, typeName);
			Toast.makeText(this, message, Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Callers pass only types 1, 2 or 4; any other value throws IllegalArgumentException.
	 */
	private String getTypeName(int type) {
		switch (type) {
		case 1:
			return getString(R.string.ringtone);
		case 2:
			return getString(R.string.notification_sound);
		case 4:
			return getString(R.string.alarm_sound);
		default:
			throw new IllegalArgumentException("Invalid type: " + type);
		}
	}

	/**
	 * Only MEDIA_MOUNTED counts; a read-only mount returns false.
	 */
	private static boolean isExternalStorageMounted() {
		boolean writable = false;
		String state = Environment.getExternalStorageState();
		if (Environment.MEDIA_MOUNTED.equals(state)) {
			writable = true;
		}

		return writable;
	}

	/**
	 * Registered in onStart for SetRingtoneService's RINGTONE_SET and ERROR broadcasts.
	 */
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
	 * True when no TelephonyManager is available; false only when the phone type is NONE.
	 */
	private boolean isPhone() {
		boolean isPhone = true;
		TelephonyManager telephonyManager =
				(TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		if (telephonyManager != null) {
			if (telephonyManager.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
				isPhone = false;
			}
		}

		return isPhone;
	}

	/**
	 * The manager answers with PLAYLIST_LOADED, or with PLAYLIST_NOT_LOADED, which makes
	 * PlaylistManagerReceiver expand the playlist instead.
	 */
	private void loadPlaylist(long maxAgeMillis) {
		Intent intent = new Intent("com.mivorio.dev661033.app997082.Audio554123.PlaylistManager.action.LOAD", null, this,
				Audio554123_PlaylistManager.class);

		intent.putExtra("com.mivorio.dev661033.app997082.PlaylistManager.extra.FILENAME",
				"Audio554123_playlist.json");
		intent.putExtra("com.mivorio.dev661033.app997082.PlaylistManager.extra.MAX_AGE_MILLISECS",
				maxAgeMillis);

		startService(intent);
	}

	/**
	 * The intent carries only the file name, so the playlist to save is handed over through
	 * setCurrentPlaylist before the service is started.
	 */
	private void savePlaylist() {
		Intent intent = new Intent("com.mivorio.dev661033.app997082.Audio554123.PlaylistManager.action.SAVE", null, this,
				Audio554123_PlaylistManager.class);

		intent.putExtra("com.mivorio.dev661033.app997082.PlaylistManager.extra.FILENAME",
				"Audio554123_playlist.json");

		Audio554123_PlaylistManager.setCurrentPlaylist(playlist);

		startService(intent);
	}

	/**
	 * Reflects playback broadcasts in the control bar and the list, ignoring all of them while the
	 * service holds a different playlist.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (!isCurrentPlaylistPlaying()) {
				return;
			}

			int msecs;
			String errorMessage;

			if ("com.mivorio.dev661033.app997082.broadcast.STATE_CHANGED".equals(action)) {
				String state = intent.getStringExtra("com.mivorio.dev661033.app997082.extra.STATE");
				intent.getIntExtra("com.mivorio.dev661033.app997082.extra.PLAYER_TYPE", 0);

				// valueOf requires the STATE extra to name a PlaybackState constant; a null or
				// unknown string throws.
				AudioService.PlaybackState playerState = AudioService.PlaybackState.valueOf(state);

				switch (playerState) {
				// While preparing, the bar shows the now-playing text and the pause button, and
				// the seek bar and time are reset to zero.
				case Preparing:
					if (audioService != null) {
						setStatusText(audioService.getNowPlayingText());
					}
					updatePlayPauseButtons(true);
					stopBlinking();
					if (seekBar != null) {
						seekBar.setProgress(0);
					}
					setCurrentTime("0:00");
					break;

				case Playing:
					// updateControls re-reads duration and position and restarts the
					// once-per-second progress updater.
					updateControls();
					updatePlayPauseButtons(true);
					stopBlinking();
					break;

				case Stopped:
					// The seek bar may have been dropped in onStop, so it is looked up again
					// before being reset.
					if (seekBar == null) {
						seekBar = (SeekBar) findViewById(R.id.seekbar);
					}

					if (seekBar != null) {
						seekBar.setProgress(0);
					}

					setCurrentTime("0:00");
					updatePlayPauseButtons(false);
					stopBlinking();
					// The status line is blanked unless it already shows the "no track" text.
					if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
						setStatusText("");
					}
					break;

				case Paused:
					updatePlayPauseButtons(false);

					// While paused, the current-time label blinks.
					if (blinkController != null) {
						blinkController.start();
					}
					break;

				default:
					break;
				}

				// Every state change refreshes the list so per-row playback marks follow.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else if ("com.mivorio.dev661033.app997082.broadcast.POSITION_CHANGED".equals(action)) {
				if (seekBar != null) {
					// The position arrives in milliseconds and drives both the seek bar and the
					// formatted time label.
					msecs = intent.getIntExtra("com.mivorio.dev661033.app997082.extra.SEEK_POSITION", 0);
					seekBar.setProgress(msecs);
					setCurrentTime(TimeFormatter.format(msecs));
				}
			} else if ("com.mivorio.dev661033.app997082.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String nowPlayingText = intent.getStringExtra("com.mivorio.dev661033.app997082.extra.NOW_PLAYING_TEXT");
				// Empty text becomes the "no track" text. A stopped service blanks the status
				// unless it already shows "no track".
				if (nowPlayingText == null || nowPlayingText.length() == 0) {
					nowPlayingText = getString(R.string.no_track);
				} else if (audioService != null) {
					if (audioService.getState() == AudioService.PlaybackState.Stopped && statusText != null && !statusText.equals(getString(R.string.no_track))) {
						nowPlayingText = "";
					}
				}

				setStatusText(nowPlayingText);
			} else if (!"com.mivorio.dev661033.app997082.broadcast.TRACK_CHANGED".equals(action)
					&& "com.mivorio.dev661033.app997082.broadcast.ERROR".equals(action)) {
				// An ERROR broadcast shows its message in the status line when one is supplied.
				errorMessage = intent.getStringExtra("com.mivorio.dev661033.app997082.extra.ERROR_MESSAGE");
				if (errorMessage != null) {
					setStatusText(errorMessage);
				}
			}
		}
	}

	protected void onUserLeaveHint() {
	}

	/**
	 * True when the service's playlist is this screen's playlist, whether or not anything is
	 * playing.
	 */
	private boolean isCurrentPlaylistPlaying() {
		return (audioService != null && playlist != null &&
				playlist.isSamePlaylist(audioService.getPlaylist()));
	}

	/**
	 * Clears the fetch state, then on the main thread closes progress dialog 3, fills the
	 * trackInfo fields and opens detail dialog 2.
	 */
	private void showTrackInfo(AudioItem item, ShoutcastInfo info) {
		metadataTask = null;
		pendingItem = null;
		if (mainHandler != null) {
			mainHandler.post(new Runnable() {
				@Override
				public final void run() {
					removeDialog(3);

					if (info != null && info != ShoutcastInfo.empty()) {
						String lineSeparator = System.getProperty("line.separator");
						String liveTrack = info.getSongTitle();
						// With stream info the live song follows the station title after a blank
						// line: "Radio" and "Song" give "Radio", an empty line, then "Song".
						if (liveTrack.length() > 0) {
							trackInfoTitle = item.title + lineSeparator + lineSeparator + liveTrack;
						} else {
							trackInfoTitle = item.title;
						}

						trackInfoArtist = "";
						trackInfoAlbum = "";
						trackInfoYear = "";

						StringBuilder sb = new StringBuilder();

						// A non-zero status shows the online text, zero the offline text; listener
						// counts and bitrate follow, one per line.
						String disconnected = info.status != 0 ?
								getString(R.string.metadata_status_online) :
									getString(R.string.metadata_status_offline);
						sb.append(disconnected);
						sb.append(lineSeparator);
						sb.append(getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners));
						sb.append(lineSeparator);
						sb.append(getString(R.string.metadata_peak_listeners, info.peakListeners));
						sb.append(lineSeparator);
						sb.append(getString(R.string.metadata_max_listeners, info.maxListeners));
						sb.append(lineSeparator);
						sb.append(getString(R.string.metadata_bitrate, info.bitrate));

						trackInfoShoutcast = sb.toString();
					} else {
						trackInfoTitle = item.title;
						trackInfoArtist = "";
						trackInfoAlbum = "";
						trackInfoYear = "";
						trackInfoShoutcast = "";
					}

					trackInfoDescription = item.description;
					// Scroll resets to 0 so a newly filled dialog opens at the top.
					trackInfoScrollY = 0;

					showingTrackInfo = true;
					showDialog(2);
					isNewBadHtml(item.uri);
				}
			});
		}
	}

	/**
	 * True when the uri is non-null and differs from the last failed uri; with lastBadHtml "u1",
	 * "u2" gives true and "u1" gives false, and null gives false.
	 */
	private boolean isNewBadHtml(String html) {
		boolean isNewBad = html != null && !html.equals(lastBadHtml);
		return isNewBad;
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;

		switch (id) {
		case 2: {
			LayoutInflater factory = LayoutInflater.from(this);
			trackInfoView = factory.inflate(R.layout.audio_track_info, null);

			dialog = new AlertDialog.Builder(this)
			.setTitle(R.string.track_info_dialog_title)
			.setView(trackInfoView)
			.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
				@Override
				public final void onClick(DialogInterface dialog, int which) {
					Audio554123.this.showingTrackInfo = false;
				}
			}).setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public final void onCancel(DialogInterface dialog) {
					Audio554123.this.showingTrackInfo = false;
				}
			}).create();

			break;
		}

		case 3: {
			ProgressDialog progressDialog = new ProgressDialog(this);
			progressDialog.setMessage(getString(R.string.getting_track_info));
			progressDialog.setIndeterminate(true);

			progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public final void onCancel(DialogInterface dialog) {
					// Cancelling the progress dialog aborts the fetch, drops the pending item and
					// discards the dialog.
					if (Audio554123.this.metadataTask != null) {
						Audio554123.this.metadataTask.cancel(true);
						Audio554123.this.metadataTask = null;
						Audio554123.this.pendingItem = null;
						Audio554123.this.removeDialog(3);
					}
				}
			});

			dialog = progressDialog;
			break;
		}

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
		case 3: {
			AudioItem item = pendingItem;
			if (item != null) {
				// Live streams fetch stream metadata unless the uri is the last one that failed,
				// in which case the details open at once with empty info.
				if (item.type.isLiveStream()) {
					ShoutcastInfo info = ShoutcastInfo.empty();

					if (isNewBadHtml(item.uri)) {
						pendingItem = item;

						MetadataTask task = new MetadataTask(new MetadataTask.LoadCallback() {
							@Override
							public void onLoaded(ShoutcastInfo result) {
								showTrackInfo(item, result);
							}

							@Override
							public void onError(String url, int code) {
								// Only codes -1 and -3 record the uri as failed; other errors
								// leave it eligible for another fetch.
								if (code == -3 || code == -1) {
									lastBadHtml = url;
								}
							}
						});

						metadataTask = task;
						task.execute(new String[]{item.uri});
					} else {
						showTrackInfo(item, info);
					}
				} else {
					pendingItem = item;

					TrackInfoCallback listener = new Audio554123TrackInfoCallback(this, item);

					// Non-live items read tags through a task: assets by file descriptor, other
					// tracks by uri. The callback receives the item to fill the dialog.
					if (item.isAsset()) {
						AssetInfoTask task = new AssetInfoTask(listener);

						metadataTask = task;
						try {
							String uri = item.uri;
							Playlist currentPlaylist = playlist;
							String assetPath = uri;
							// The playlist folder prefixes the asset name: folder
							// "Audio554123/playlist_49" and uri "a.mp3" give
							// "Audio554123/playlist_49/a.mp3"; an empty or null folder leaves the
							// uri unchanged.
							if (currentPlaylist.folder != null && !"".equals(currentPlaylist.folder)) {
								assetPath = currentPlaylist.folder + "/" + uri;
							}

							AssetFileDescriptor descriptor = getAssets().openFd(assetPath);
							task.execute(new AssetFileDescriptor[]{descriptor});
						} catch (IOException e) {
							e.printStackTrace();

							metadataTask = null;

							pendingItem = null;
							if (mainHandler != null) {
								mainHandler.post(new Runnable() {
									@Override
									public final void run() {
										Audio554123.this.showTrackInfo(item, ShoutcastInfo.empty());
									}
								});
							}
						}
					} else {
						FileInfoTask fileTask = new FileInfoTask(listener);

						metadataTask = fileTask;
						fileTask.execute(new String[]{item.uri});
					}
				}
			} else if (mainHandler != null) {
				mainHandler.post(new Runnable() {
					@Override
					public final void run() {
						removeDialog(3);
					}
				});
			}

			break;
		}

		case 2: {
			// Nothing is filled unless the dialog is meant to be showing and its view exists.
			if (!showingTrackInfo || trackInfoView == null) {
				return;
			}

			TextView titleView = (TextView) trackInfoView.findViewById(R.id.title_text);
			if (titleView != null) {
				// An empty title shows the track_has_no_title text instead.
				if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
					titleView.setText(trackInfoTitle);
				} else {
					titleView.setText(getString(R.string.track_has_no_title));
				}
			}

			View headerView = trackInfoView.findViewById(R.id.artist_heading);
			View lineView = trackInfoView.findViewById(R.id.artist_line);
			TextView itemView = (TextView) trackInfoView.findViewById(R.id.artist_text);

			// Each optional section hides its heading, divider and text together when its value is
			// empty, so no blank section remains.
			if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
				if (headerView != null) headerView.setVisibility(View.VISIBLE);
				if (lineView != null) lineView.setVisibility(View.VISIBLE);
				if (itemView != null) {
					itemView.setText(trackInfoArtist);
					itemView.setVisibility(View.VISIBLE);
				}
			} else {
				if (headerView != null) headerView.setVisibility(View.GONE);
				if (lineView != null) lineView.setVisibility(View.GONE);
				if (itemView != null) itemView.setVisibility(View.GONE);
			}

			headerView = trackInfoView.findViewById(R.id.album_heading);
			lineView = trackInfoView.findViewById(R.id.album_line);
			itemView = (TextView) trackInfoView.findViewById(R.id.album_text);

			if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
				if (headerView != null) headerView.setVisibility(View.VISIBLE);
				if (lineView != null) lineView.setVisibility(View.VISIBLE);
				if (itemView != null) {
					itemView.setText(trackInfoAlbum);
					itemView.setVisibility(View.VISIBLE);
				}
			} else {
				if (headerView != null) headerView.setVisibility(View.GONE);
				if (lineView != null) lineView.setVisibility(View.GONE);
				if (itemView != null) itemView.setVisibility(View.GONE);
			}

			headerView = trackInfoView.findViewById(R.id.year_heading);
			lineView = trackInfoView.findViewById(R.id.year_line);
			itemView = (TextView) trackInfoView.findViewById(R.id.year_text);

			if (trackInfoYear != null && trackInfoYear.length() > 0) {
				if (headerView != null) headerView.setVisibility(View.VISIBLE);
				if (lineView != null) lineView.setVisibility(View.VISIBLE);
				if (itemView != null) {
					itemView.setText(trackInfoYear);
					itemView.setVisibility(View.VISIBLE);
				}
			} else {
				if (headerView != null) headerView.setVisibility(View.GONE);
				if (lineView != null) lineView.setVisibility(View.GONE);
				if (itemView != null) itemView.setVisibility(View.GONE);
			}

			headerView = trackInfoView.findViewById(R.id.shoutcast_heading);
			lineView = trackInfoView.findViewById(R.id.shoutcast_line);
			itemView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);

			if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
				if (headerView != null) headerView.setVisibility(View.VISIBLE);
				if (lineView != null) lineView.setVisibility(View.VISIBLE);
				if (itemView != null) {
					itemView.setText(trackInfoShoutcast);
					itemView.setVisibility(View.VISIBLE);
				}
			} else {
				if (headerView != null) headerView.setVisibility(View.GONE);
				if (lineView != null) lineView.setVisibility(View.GONE);
				if (itemView != null) itemView.setVisibility(View.GONE);
			}

			headerView = trackInfoView.findViewById(R.id.description_heading);
			lineView = trackInfoView.findViewById(R.id.description_line);

			itemView = (TextView) trackInfoView.findViewById(R.id.description_text);
			if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
				if (headerView != null) headerView.setVisibility(View.VISIBLE);
				if (lineView != null) lineView.setVisibility(View.VISIBLE);
				if (itemView != null) {
					itemView.setText(trackInfoDescription);
					itemView.setVisibility(View.VISIBLE);

					// The saved scroll offset is applied in a posted runnable so it runs after
					// layout has measured the text; this happens only when a description is shown.
					final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
					if (scrollView != null) {
						scrollView.post(new Runnable() {
							@Override
							public final void run() {
								scrollView.scrollTo(0, trackInfoScrollY);
							}
						});
					}
				}
			} else {
				if (headerView != null) headerView.setVisibility(View.GONE);
				if (lineView != null) lineView.setVisibility(View.GONE);
				if (itemView != null) itemView.setVisibility(View.GONE);
			}

			break;
		}
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent intent) {
		if (requestCode == 50) {
			if (canWriteSettings()) {
				if (pendingPermRequest != -1 && pendingPermLevel != -1) {
					requestStoragePermission(pendingPermRequest, pendingPermLevel);
				}
			} else {
				pendingPermRequest = -1;
				pendingPermLevel = -1;
			}
		}

		super.onActivityResult(requestCode, resultCode, intent);
	}

	@Override
	public void onClick(View view) {
		if (view != null) {
			int id = view.getId();

			if (id == R.id.play) {
				if (audioService != null) {
					// Play hands the service this playlist and plays its current index, or index 0
					// when there is no playlist.
					audioService.setPlaylist(playlist);
					audioService.resumePosition = 0;

					Intent intent = new Intent(
							audioService.getPlayAction(),
							null, this, audioService.getClass());

					int trackIndex = 0;
					if (playlist != null) {
						trackIndex = playlist.getCurrentIndex();
					}

					intent.putExtra("com.mivorio.dev661033.app997082.extra.TRACK_INDEX", trackIndex);
					intent.putExtra("com.mivorio.dev661033.app997082.extra.PLAYER_TYPE", 0);
					startService(intent);

					getEventName();
					getString(R.string.Audio554123_activity_title);
				}
			} else if (id == R.id.pause) {
				if (audioService != null) {
					Intent intent = new Intent(
							audioService.getPauseAction(),
							null, this, audioService.getClass());
					startService(intent);
				}
			} else if (id == R.id.stop) {
				if (audioService != null) {
					Intent intent = new Intent(
							audioService.getStopAction(),
							null, this, audioService.getClass());
					startService(intent);
				}
			} else if (id == R.id.prev) {
				// Previous and next go through the service when it holds this playlist; otherwise
				// only the local playlist's current position moves and the list is redrawn to show
				// it.
				if (isCurrentPlaylistPlaying()) {
					Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
					startService(intent);
				} else if (playlist != null) {
					playlist.previous();

					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			} else if (id == R.id.next) {
				if (isCurrentPlaylistPlaying()) {
					Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
					startService(intent);
				} else if (playlist != null) {
					playlist.next(Playlist.AdvanceReason.MANUAL);

					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			} else if (id == R.id.indicator_shuffle) {
				// Tapping the shuffle indicator toggles between SEQUENTIAL and SHUFFLE and
				// confirms with a toast.
				if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
					applyShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				} else {
					applyShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}
			} else if (id == R.id.indicator_repeat) {
				Playlist.RepeatMode repeatMode = getRepeatMode();

				// Tapping the repeat indicator cycles OFF, ONE_TRACK, ALL_TRACKS, then back to
				// OFF, with a toast for each step.
				switch (repeatMode) {
				case OFF:
					applyRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
					break;

				case ONE_TRACK:
					applyRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
					break;

				case ALL_TRACKS:
					applyRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
					break;

				default:
					break;
				}
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Cache broadcasts need no handling here.
		}
	}

	/**
	 * Applies playlist-manager replies: a loaded or expanded playlist replaces the local one and
	 * is synced into the service, a failed load starts an expansion, and an expansion error stops
	 * the refresh animation.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if ("com.mivorio.dev661033.app997082.Audio554123.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Whether the service was on this screen's playlist must be decided before the
				// field is replaced. It counts as current when the service holds no playlist, and
				// not current when no service is bound, so the hand-over below is never attempted
				// without a service.
				boolean isServicePlaylistCurrent = true;
				if (audioService == null ||
						(audioService.getPlaylist() != null &&
								!audioService.getPlaylist().isSamePlaylist(playlist))) {
					isServicePlaylistCurrent = false;
				}

				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();

				Playlist onReceivePlaylist = Audio554123_PlaylistManager.getCurrentPlaylist();
				if (onReceivePlaylist != null) {
					playlist = onReceivePlaylist;
					// The loaded playlist takes the stored repeat and shuffle modes rather than
					// those saved in its file.
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					Audio554123.this.syncServicePlaylist(Audio554123.this.playlist);

					Audio554123.this.updatePlaylistView();
					Audio554123.this.updateShuffleIndicator(Audio554123.this.getShuffleMode());
					Audio554123.this.updateRepeatIndicator(Audio554123.this.getRepeatMode());
					// After a load the playlist is saved again through the manager, with the
					// stored modes applied.
					Audio554123.this.savePlaylist();

					if (isServicePlaylistCurrent) {
						Audio554123.this.audioService.setPlaylist(Audio554123.this.playlist);
						Audio554123.this.audioService.resumePosition = 0;
					}

					Audio554123.this.updateControls();
					if (Audio554123.this.audioService != null && Audio554123.this.isCurrentPlaylistPlaying()
							&& Audio554123.this.audioService.getState() == AudioService.PlaybackState.Paused) {
						if (Audio554123.this.blinkController != null) {
							Audio554123.this.blinkController.start();
						}
					}
				}
			} else if ("com.mivorio.dev661033.app997082.Audio554123.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// A file that could not be loaded, for example one older than the maximum age,
				// leads to a fresh expansion.
				Audio554123.this.expandPlaylist();
			} else if ("com.mivorio.dev661033.app997082.Audio554123.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				boolean isServicePlaylistCurrent = true;
				if (Audio554123.this.audioService == null ||
						(Audio554123.this.audioService.getPlaylist() != null &&
								!Audio554123.this.audioService.getPlaylist().isSamePlaylist(Audio554123.this.playlist))) {
					isServicePlaylistCurrent = false;
				}

				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();

				Playlist onReceivePlaylist = Audio554123_PlaylistManager.getCurrentPlaylist();
				if (onReceivePlaylist != null) {
					playlist = onReceivePlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					Audio554123.this.syncServicePlaylist(Audio554123.this.playlist);

					Audio554123.this.updatePlaylistView();
					Audio554123.this.updateShuffleIndicator(Audio554123.this.getShuffleMode());
					Audio554123.this.updateRepeatIndicator(Audio554123.this.getRepeatMode());

					// Unlike the loaded branch, this one makes no savePlaylist call; the expand
					// request already asked the manager to save after expanding.
					if (isServicePlaylistCurrent) {
						Audio554123.this.audioService.setPlaylist(Audio554123.this.playlist);
						Audio554123.this.audioService.resumePosition = 0;
					}
				}

				// The refresh animation stops even if the manager returned no playlist.
				Audio554123.this.stopRefreshAnimation();
			} else if (!"com.mivorio.dev661033.app997082.Audio554123.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
					&& "com.mivorio.dev661033.app997082.Audio554123.PlaylistManager.broadcast.ERROR".equals(action)) {
				// The STATUS extra must name a PlaylistStatus constant; only ERROR_EXPANDING
				// changes the screen, by stopping the refresh animation.
				String extra = intent.getStringExtra("com.mivorio.dev661033.app997082.PlaylistManager.extra.STATUS");
				if (extra != null) {
					PlaylistStatus status = PlaylistStatus.valueOf(extra);

					switch (status) {
					case ERROR_SAVING:
						break;

					case ERROR_LOADING:
						break;

					case ERROR_EXPANDING:
						Audio554123.this.stopRefreshAnimation();
						break;

					default:
						break;
					}
				}
			}
		}
	}

	// Hands the new playlist to the service, keeping its current track where possible.
	private void syncServicePlaylist(Playlist newPlaylist) {
		if (audioService != null && newPlaylist != null) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				// Callers assign the field before calling, so this compares the service's playlist
				// with the new one. A service playlist that is a different playlist altogether is
				// left alone and nothing is handed over.
				if (!servicePlaylist.isEqualTo(playlist)) {
					if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
						return;
					}

					// The service's current index is kept while it still points at the item being
					// played; otherwise the playing item is looked up in the new playlist, first
					// as an item and then by its uri, and -1 means not found.
					int index = servicePlaylist.getCurrentIndex();
					if (index == -1 ||
							!AudioItem.same(
									servicePlaylist.getItem(index),
									audioService.getCurrentItem())) {
						AudioItem item = audioService.getCurrentItem();
						if (item != null) {
							index = newPlaylist.indexOf(item);
							if (index == -1) {
								index = newPlaylist.indexOf(item.uri);
							}
						} else {
							index = -1;
						}
					}

					if (newPlaylist.isValidIndex(index)) {
						newPlaylist.setCurrentIndex(index);
					}
				}

				// The new playlist takes over the service's playback state, and the service plays
				// from it with the resume position reset.
				newPlaylist.playerState = audioService.getState();
			}

			audioService.setPlaylist(newPlaylist);
			audioService.resumePosition = 0;
		}
	}

	/**
	 * If the menu does not exist yet, the request is remembered in progressStartPending and
	 * carried out by onCreateOptionsMenu.
	 */
	private void startRefreshAnimation() {
		if (refreshItem != null) {
			MenuItemCompat.expandActionView(refreshItem);
			progressStartPending = false;
		} else {
			progressStartPending = true;
		}
	}

	private void stopRefreshAnimation() {
		if (refreshItem != null) {
			MenuItemCompat.collapseActionView(refreshItem);
		}

		progressStartPending = false;
	}

	/**
	 * On connection the service is taken from the binder's reference and the controls are
	 * refreshed. If the service holds the same, non-empty playlist, the screen adopts the
	 * service's copy with its position and state; otherwise the service receives the screen's
	 * playlist. Any pending auto-play then runs, an explicit index taking precedence over track 0.
	 */
	private ServiceConnection playbackConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName className, IBinder service) {
			ServiceBinder binder = (ServiceBinder) service;
			audioService = (AudioService) binder.serviceReference.get();
			serviceBound = true;

			updateControls();
			if (audioService != null) {
				if (isCurrentPlaylistPlaying()) {
					if (audioService.getState() == AudioService.PlaybackState.Paused) {
						if (blinkController != null) {
							blinkController.start();
						}
					}
				}
			}

			if (playlist != null) {
				if (audioService != null) {
					Playlist newServicePlaylist = audioService.getPlaylist();
					if (newServicePlaylist != null && newServicePlaylist.size() != 0) {
						if (playlist.isSamePlaylist(newServicePlaylist)) {
							playlist = newServicePlaylist;

							audioService.resumePosition = 0;
							audioService.setAutoResume(false);

							PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
							if (adapter != null) {
								adapter.setPlaylist(newServicePlaylist);
							}
						}
					} else {
						audioService.setPlaylist(playlist);
						audioService.resumePosition = 0;
						audioService.setAutoResume(false);
					}

					if (pendingAutoPlayIndex >= 0) {
						playTrack(pendingAutoPlayIndex);
						pendingAutoPlayIndex = -1;
						autoPlayPending = false;
					} else if (autoPlayPending) {
						playTrack(0);
						autoPlayPending = false;
					}
				}
			}

			updateShuffleIndicator(getShuffleMode());
			updateRepeatIndicator(getRepeatMode());
		}

		@Override
		public final void onServiceDisconnected(ComponentName className) {
			// Only the bound flag is cleared; audioService keeps its last reference.
			serviceBound = false;
		}
	};

	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName className, IBinder service) {
			ServiceBinder binder = (ServiceBinder) service;
			// The cache service switches to the shared cache file, then merges this screen's own
			// cache file into it.
			audioCacheService = (AudioCacheService) binder.serviceReference.get();
			cacheBound = true;
			audioCacheService.setCurrentCache("audio_cache.dat");
			audioCacheService.mergeCache("Audio554123_cache.dat");
		}

		@Override
		public final void onServiceDisconnected(ComponentName className) {
			cacheBound = false;
			trackInfoCache = null;
		}
	};
	protected LinearLayoutManager layoutManager;
	private Playlist playlist;
	private AudioService audioService;
	private AudioCacheService audioCacheService;
	private PlaylistLoadTask trackInfoCache;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	private CacheUpdateTask cacheTask;
	private AudioServiceReceiver audioReceiver;
	/**
	 * Each tick flips the current-time label between visible and invisible; stopBlinking stops the
	 * timer and leaves the label visible.
	 */
	private BlinkTimer blinkController = new BlinkTimer(new Runnable() {
		@Override
		public final void run() {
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
	 * The running track-info fetch, if any; cancelled by the progress dialog's cancel listener and
	 * in onDestroy.
	 */
	TrackInfoTask metadataTask;
	/**
	 * Updates the seek bar and time from the service, then reposts itself after 1000 ms through
	 * the seek bar while the service is playing, so the updates stop by themselves when playback
	 * ends. A position of -1 is shown as 0:00.
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public final void run() {
			if (audioService != null) {
				if (seekBar != null) {

					int msecs = audioService.getPosition();
					if (msecs != -1) {
						seekBar.setProgress(msecs);
						setCurrentTime(TimeFormatter.format(msecs));
					} else {
						seekBar.setProgress(msecs);
						setCurrentTime("0:00");
					}

					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000);
					}
				}
			}
		}
	};
	private ImageButton playButton;
	private ImageButton pauseButton;
	protected RecyclerView recyclerView;
	private TextView totalTimeView;
	private TextView currentTimeView;
	private TextView trackTitleView;
	private SeekBar seekBar;

	/**
	 * Shuffle on is tinted with toolbarColor and off with the dimmer accentColor, as
	 * applyThemeColors assigns them.
	 */
	private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
		ImageButton imageButton = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (imageButton != null) {
			switch (shuffleMode) {
			case SEQUENTIAL:
				imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
				imageButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
				break;

			case SHUFFLE:
				imageButton.setColorFilter(toolbarColor, PorterDuff.Mode.SRC_IN);
				break;

			default:
				imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
				imageButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
				break;
			}
		}
	}

	/**
	 * ONE_TRACK switches to the repeat-one icon; ONE_TRACK and ALL_TRACKS are tinted with
	 * toolbarColor and OFF with accentColor.
	 */
	private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
		ImageView imageView = (ImageView) findViewById(R.id.indicator_repeat);
		if (imageView != null) {
			switch (repeatMode) {
			case OFF:
				imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
				break;

			case ONE_TRACK:
				imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
				imageView.setColorFilter(toolbarColor, PorterDuff.Mode.SRC_IN);
				break;

			case ALL_TRACKS:
				imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				imageView.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
				imageView.setColorFilter(toolbarColor, PorterDuff.Mode.SRC_IN);
				break;

			default:
				imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
				break;
			}
		}
	}

	/**
	 * One Toast is reused, so each new message replaces the text of the previous one.
	 */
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
	 * The stored preference decides in practice, because loadRepeatMode returns a value whenever
	 * the preferences exist and defaults to OFF; the playlist and service are consulted only if
	 * the preferences are unavailable.
	 */
	private Playlist.RepeatMode getRepeatMode() {
		Playlist.RepeatMode mode = loadRepeatMode();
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
		Playlist.ShuffleMode mode = loadShuffleMode();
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

	private Playlist.RepeatMode loadRepeatMode() {
		Playlist.RepeatMode mode = null;
		SharedPreferences preferences = getPrefs();
		if (preferences != null) {
			// A stored name that is not a RepeatMode constant makes valueOf throw.
			String modeStr = preferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
			mode = Playlist.RepeatMode.valueOf(modeStr);
		}

		return mode;
	}

	private Playlist.ShuffleMode loadShuffleMode() {
		Playlist.ShuffleMode mode = null;
		SharedPreferences preferences = getPrefs();
		if (preferences != null) {
			// With nothing stored the mode is SEQUENTIAL; a stored name that is not a ShuffleMode
			// constant makes valueOf throw.
			String modeStr = preferences.getString("PLAYLIST_MODE",
					Playlist.ShuffleMode.SEQUENTIAL.name());
			mode = Playlist.ShuffleMode.valueOf(modeStr);
		}

		return mode;
	}

	private void setTotalTime(String text) {
		if (totalTimeView == null) totalTimeView = (TextView) findViewById(R.id.time_total);
		if (totalTimeView != null) {
			totalTimeView.setText(text);
		}
	}

	private void setCurrentTime(String text) {
		if (currentTimeView == null) currentTimeView = (TextView) findViewById(R.id.time_current);
		if (currentTimeView != null) {
			currentTimeView.setText(text);
		}
	}

	/**
	 * The text is recorded even when the view is missing, so onSaveInstanceState still saves it.
	 */
	private void setStatusText(String item) {
		statusText = item;
		if (trackTitleView == null) trackTitleView = (TextView) findViewById(R.id.track_title);
		if (trackTitleView != null) {
			trackTitleView.setText(item);
		}
	}

	private void stopBlinking() {
		if (blinkController != null) {
			// Without a known time label the timer is left running, since there is no label to
			// make visible again.
			if (currentTimeView != null) {
				blinkController.stop();
				currentTimeView.setVisibility(View.VISIBLE);
			}
		}
	}

	/**
	 * The pause button shows only when playback is active and the service holds this playlist;
	 * exactly one of play and pause is visible.
	 */
	private void updatePlayPauseButtons(boolean playing) {
		boolean showPause = playing;
		if (showPause) {
			if (!isCurrentPlaylistPlaying()) {
				showPause = false;
			}
		}

		if (playButton == null) playButton = (ImageButton) findViewById(R.id.play);
		if (playButton != null) {
			if (showPause) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}

		if (pauseButton == null) pauseButton = (ImageButton) findViewById(R.id.pause);
		if (pauseButton != null) {
			if (showPause) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Scrolls to the position stored under "listIndex" in the activity's own preferences, or to 0
	 * if none is stored.
	 */
	private void restoreListPosition() {
		SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
		if (preferences != null) {
			int playlistPos = preferences.getInt("listIndex", 0);
			if (this.layoutManager != null) {
				layoutManager.scrollToPosition(playlistPos);
			}
		}
	}

	/**
	 * Stores the first fully visible row, with -1 (no row fully visible) stored as 0, together
	 * with the playlist's player state and current index.
	 */
	private void saveListState() {
		if (this.layoutManager != null) {
			int playlistPos = this.layoutManager.findFirstCompletelyVisibleItemPosition();
			if (playlistPos == -1) {
				playlistPos = 0;
			}

			SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
			if (preferences != null) {
				SharedPreferences.Editor editor = preferences.edit();
				if (editor != null) {
					editor.putInt("listIndex", playlistPos);

					if (this.playlist != null) {
						editor.putString("playerState", this.playlist.playerState.name());
						editor.putInt("currentTrack", this.playlist.getCurrentIndex());
					}

					editor.commit();
				}
			}
		}
	}

	/**
	 * Rebuilds the control bar from the service. Without a service on this playlist it shows the
	 * idle state: disabled seek bar, zero times, the "no track" text and a redrawn list. Otherwise
	 * it sets the seek range to the track duration, shows position and total time, starts the
	 * progress updater while playing and installs the seek listener.
	 */
	private void updateControls() {

		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null) {
			if (this.audioService == null || (!isCurrentPlaylistPlaying())) {
				seekBar.setEnabled(false);
				seekBar.setProgress(0);
				updatePlayPauseButtons(false);
				setCurrentTime("0:00");
				setTotalTime("0:00");

				setStatusText(getString(R.string.no_track));
				stopBlinking();
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else {
				seekBar.setEnabled(true);
				if (audioService.hasCurrentTrack()) {
					seekBar.setMax(audioService.getDuration());

					// The status is taken from the service only when unknown or showing "no
					// track", so a message already on screen, such as an error, is kept.
					if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
						String trackTitle = audioService.getNowPlayingText();
						setStatusText(trackTitle);
					}

					int msecs = audioService.getPosition();
					if (msecs != -1) {
						seekBar.setProgress(msecs);
						setCurrentTime(TimeFormatter.format(msecs));
					} else {
						seekBar.setProgress(0);
						setCurrentTime("0:00");
					}

					int totalDuration = audioService.getDuration();
					if (totalDuration != -1) {
						setTotalTime(TimeFormatter.format(totalDuration));
					} else {
						setTotalTime("0:00");
					}

					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000);
					}
				} else {
					seekBar.setProgress(0);
				}

				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

					@Override
					public final void onProgressChanged(SeekBar seekBar, int progressValue, boolean fromUser) {
						// Only drags by the user seek the service; progress set by the updater or
						// by broadcasts does not feed back into a seek.
						if (fromUser) {
							if (audioService != null) {
								if (isCurrentPlaylistPlaying()) {
									audioService.seekTo(progressValue);
								}

								Audio554123.this.setCurrentTime(TimeFormatter.format(progressValue));
							}
						}
					}

					@Override
					public final void onStartTrackingTouch(SeekBar seekBar) {
					}

					@Override
					public final void onStopTrackingTouch(SeekBar seekBar) {
					}
				});

				updatePlayPauseButtons(audioService.isPlaying());
			}
		}
	}

	/**
	 * Moves the playlist to the index, then plays it only if the adapter has an item there and a
	 * service is connected. The service receives the playlist and a play intent; if it is not yet
	 * bound, the same intent is used to bind, otherwise the controls refresh.
	 */
	private void playTrack(int index) {
		AudioItem itemToPlay;

		if (playlist != null) {
			playlist.setCurrentIndex(index);
		}
		PlaylistAdapter adapter = (PlaylistAdapter) this.recyclerView.getAdapter();

		itemToPlay = adapter != null ? (AudioItem) adapter.getItem(index) : null;
		if (itemToPlay != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.resumePosition = 0;
			audioService.setAutoResume(false);

			Intent intent = new Intent(
					audioService.getPlayAction(),
					null, this, audioService.getClass());
			intent.putExtra("com.mivorio.dev661033.app997082.extra.TRACK_INDEX", index);
			startService(intent);

			// Clearing the cached title view makes the next status update look it up again.
			trackTitleView = null;
			if (!this.serviceBound) {
				this.serviceBinding = true;
				bindService(intent, this.playbackConnection, BIND_AUTO_CREATE);
			} else {
				updateControls();
			}
		}
	}
}
