/*
 * Shows a list of audio tracks and drives a bound AudioService that plays them, keeping transport
 * controls, seek bar, title and list rows in step with what the service reports. onCreate builds
 * the playlist in one of two ways: directly from resource arrays, or asynchronously through the
 * Audio554106_PlaylistManager service when those arrays describe an expandable playlist. onStart
 * binds the audio service and registers three local broadcast receivers, and onStop undoes all of
 * that and saves the playlist. The receivers react to playback state, playlist load and expand
 * results, and ringtone results; the manager hands playlists over through its static
 * current-playlist slot. Shuffle and repeat modes persist in a private SharedPreferences file, and
 * context-menu actions (ringtone, caching, track info, share) run through permission checks,
 * managed dialogs and background tasks.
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
import java.util.concurrent.TimeUnit;

public class Audio554106 extends MivorioActivity
	implements View.OnClickListener, PlaylistAdapter.ContextMenuListener, PlaylistAdapter.ItemClickListener
{
	/**
	 * Held statically, so every instance of this activity queries the same ad configuration object
	 * from isAdEnabled.
	 */
	private static MivorioActivity.AdConfig activityHelper = new MivorioActivity.AdConfig();

	/**
	 * -1 means the app-name resource has not been resolved yet; onCreate fills it once, and the
	 * share actions use it for their fallback text when a track yields no label.
	 */
	int appNameResId = -1;

	@Override
	protected final boolean isAdEnabled()
	{
		return activityHelper.isEnabled(this, "none");
	}

	@Override
	protected final String getActivityType()
	{
		return "Audio";
	}

	@Override
	public final String[] getActivityClasses()
	{
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected final String getActivityTitle()
	{
		return getString(R.string.Audio554106_activity_title);
	}

	@Override
	protected final void setContentLayout()
	{
		setContentView(R.layout.audio_main);
	}

	/**
	 * Background colour last applied to the music controls bar by onToolbarColorsChanged.
	 */
	private int controlsColor;

	private LocalBroadcastManager broadcastManager;
	/**
	 * Background cache-state sync; onStop cancels it with interruption and drops the reference so
	 * a stale task cannot redraw the list later.
	 */
	private CacheSyncTask cacheSyncTask;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		// The local broadcast manager is kept so onStart and onStop register and unregister on the
		// same instance.
		broadcastManager = LocalBroadcastManager.getInstance(this);

		setActivityTitle(R.string.Audio554106_activity_title);

		// The controls bar is a ViewStub swapped for the music_controls layout at runtime. Passing
		// NO_ID keeps whatever id the inflated root declares in its own layout instead of
		// overriding it.
		ViewStub musicControls = (ViewStub)findViewById(R.id.music_controls);
		if (musicControls != null) {
			musicControls.setLayoutResource(R.layout.music_controls);
			musicControls.setInflatedId(View.NO_ID);
			View inflated = musicControls.inflate();
			if (inflated == null) {
				musicControls.setVisibility(View.GONE);
			}
		}

		// The play and pause buttons are fields that setPlayButtonsVisible also fills lazily, so
		// each side only looks them up when still null.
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

		// Previous, next, shuffle and repeat buttons stay local because every click is routed back
		// to onClick(View) by view id.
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

		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		// Fixed size tells the RecyclerView that adapter changes do not resize it, so it can skip
		// a full layout pass when rows change.
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		// Set when a track info request was under way before recreation; together with
		// showingTrackInfo it forces a playlist load with maximum age 0 below.
		boolean trackInfoPending = false;
		if (appNameResId == -1) {
			appNameResId = AppInfo.getAppNameResId(this);
		}
		// Restores values written in onSaveInstanceState; the key strings must stay identical in
		// both places.
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			lastHtml = savedInstanceState.getString("LastBad7Html");
			pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
			if (pendingItem != null) {
				trackInfoPending = true;
			}
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			// The saved title is pushed back through setTrackTitle, which also records it in
			// statusText again.
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null) {
				setTrackTitle(statusText);
			}
			// A spinner request made before the old menu existed survives recreation, so
			// onCreateOptionsMenu can start it.
			startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		Intent intent = getIntent();
		// The auto-play index is read only on a fresh start, never on recreation, so rotating does
		// not restart the track. -1 means none; refreshList or onServiceConnected consumes it.
		if (intent != null && savedInstanceState == null) {
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}
		autoPlayFirst = false;

		// Check there is no playlist load or expansion already running
		if (!Audio554106_PlaylistManager.isLoadingOrExpanding(this)) {
			// An expandable playlist is not built here: the manager service loads it and answers
			// with a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast, handled by
			// PlaylistManagerReceiver.
			playlistExpandable = Playlist.isExpandable(this,
					R.array.Audio554106_track_types,
					R.array.Audio554106_track_files);
			if (playlistExpandable) {
				needRefreshAction = true;
				// 86400000 ms is 24 hours (the same value onRestart gets from
				// TimeUnit.DAYS.toMillis(1)), sent to the manager as the maximum age of the saved
				// playlist file.
				long maxAgeMillis = 86400000;
				if (showingTrackInfo || trackInfoPending) {
					maxAgeMillis = 0;
				}
				loadPlaylist(maxAgeMillis);
			}
			else {
				// A plain playlist is built synchronously from the four resource arrays passed
				// together to addTracks, then installed in the list by refreshList.
				Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
				builder.folder = "Audio554106/playlist_36";
				Playlist.PlaylistBuilder resourceBuilder = builder.addTracks(this,
						R.array.Audio554106_track_files,
						R.array.Audio554106_track_titles,
						R.array.Audio554106_track_descriptions,
						R.array.Audio554106_track_types);
				resourceBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
				resourceBuilder.shuffleMode = getShuffleMode();
				resourceBuilder.repeatMode = getRepeatMode();
				// The class name serves as the playlist id; expandPlaylist sets the same id, so a
				// playlist built either way carries one id.
				resourceBuilder.id = getClass().getName();
				playlist = resourceBuilder.build();
				refreshList();
			}
		}
		else {
			// A load or expansion is already running, for example when the activity was recreated
			// during one. No new request is sent; on a fresh start the flags are computed here,
			// and on recreation the restored flags are kept.
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this,
						R.array.Audio554106_track_types,
						R.array.Audio554106_track_files);
				needRefreshAction = playlistExpandable;
			}
			// Checked again before starting the spinner, so nothing spins if the manager finished
			// in the meantime.
			if (Audio554106_PlaylistManager.isLoadingOrExpanding(this)) {
				startRefreshSpin();
			}
		}

		// Makes the hardware volume keys adjust the music stream while this activity is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdHelper.loadAd(this, adLayout);

		final Display d = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (d != null) {
			displayRotation = d.getRotation();
		}

		// -1 tells applyToolbarColor to take its colours from the toolbar theme.
		applyToolbarColor(-1);
	}

	/**
	 * ARGB defaults (white at alpha 0xDF). They stay in use only when no toolbar theme resolves
	 * and no explicit colour arrives.
	 */
	private int primaryColor = 0xDfffffff;
	private int secondaryColor = 0xDfffffff;

	/**
	 * Primary colour tints play, pause, previous, next, the title and both time labels; secondary
	 * tints the shuffle and repeat indicators in their inactive state. A color of -1 takes the
	 * theme path; -1 is also the int value of opaque white 0xFFFFFFFF, so that exact colour is
	 * treated the same way.
	 */
	private void applyToolbarColor(int color)
	{
		if (color == -1) {
			final int themeId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
			if (themeId != 0) {
				primaryColor = ThemeUtils.getControlColor(ThemeUtils.getTextColor(this, themeId));
			}
		}
		else {
			primaryColor = color;
		}
		// Secondary starts equal to primary and is recomputed from the theme text colour only when
		// a toolbar theme exists.
		secondaryColor = primaryColor;

		int themeId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
		if (themeId != 0) {
			secondaryColor = ThemeUtils.getSecondaryColor(ThemeUtils.getTextColor(this, themeId), primaryColor);
		}

		// SRC_IN keeps only the drawable's alpha, so every opaque pixel of the icon takes the tint
		// colour.
		ImageView imageView = (ImageView) findViewById(R.id.play);
		if (imageView != null) {
			imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}

		imageView = (ImageView) findViewById(R.id.pause);
		if (imageView != null) {
			imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}

		TextView textView = (TextView) findViewById(R.id.track_title);
		if (textView != null) {
			textView.setTextColor(primaryColor);
		}

		textView = (TextView) findViewById(R.id.time_current);
		if (textView != null) {
			textView.setTextColor(primaryColor);
		}

		imageView = (ImageView) findViewById(R.id.prev);
		if (imageView != null) {
			imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}

		imageView = (ImageView) findViewById(R.id.next);
		if (imageView != null) {
			imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}

		// Indicators start in the secondary tint; updateShuffleIcon and updateRepeatIcon switch
		// them to primary when their mode is active.
		imageView = (ImageView) findViewById(R.id.indicator_shuffle);
		if (imageView != null) {
			imageView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
		}

		imageView = (ImageView) findViewById(R.id.indicator_repeat);
		if (imageView != null) {
			imageView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
		}

		textView = (TextView) findViewById(R.id.time_total);
		if (textView != null) {
			textView.setTextColor(primaryColor);
		}
	}

	/**
	 * A background of -1 leaves the bar's current background alone. The text colour is passed
	 * through unchanged, so -1 there again means using the theme colours.
	 */
	@Override
	protected final void onToolbarColorsChanged(int backgroundColor, int textColor)
	{
		if (backgroundColor != -1) {
			controlsColor = backgroundColor;
			LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
			if (layout != null) {
				layout.setBackgroundColor(controlsColor);
			}
		}
		applyToolbarColor(textColor);
	}

	/**
	 * Always returns "audio_event".
	 */
	private static String getEventName() {
		return "Audio".toLowerCase() + "_event";
	}

	protected LinearLayoutManager layoutManager;
	protected RecyclerView recyclerView;

	/**
	 * Reloaded from PodcastPreferences on every onStart.
	 */
	private PlayerType playerType = PlayerType.STREAM;

	@Override
	public void onStart()
	{
		super.onStart();

		playerType = PodcastPreferences.getPlayerType(this);

		//	Bind to the audio service
		if (!serviceBound && !bindingRequested) {
			// bindingRequested is set before bindService so a second onStart before the connection
			// arrives does not bind twice. onStop unbinds when either flag is set, which also
			// covers a bind that never completed.
			bindingRequested = true;
			Intent service = new Intent("com.mivorio.dev661033.app997082.audio.action.START", null, this, AudioService.class);
			service.putExtra("com.mivorio.dev661033.app997082.extra.PLAYER_TYPE", 0);
			bindService(service, serviceConnection, Context.BIND_AUTO_CREATE);
		}

		//	Get events from the audio service
		if (audioServiceReceiver == null) {
			// All three receivers use LocalBroadcastManager, so only broadcasts from this process
			// reach them. The null check stops double registration; onStop unregisters each one
			// and nulls the field.
			IntentFilter intentFilter = new IntentFilter("com.mivorio.dev661033.app997082.broadcast.STATE_CHANGED");
			intentFilter.addAction("com.mivorio.dev661033.app997082.broadcast.NOW_PLAYING_TEXT_CHANGED");
			intentFilter.addAction("com.mivorio.dev661033.app997082.broadcast.POSITION_CHANGED");
			intentFilter.addAction("com.mivorio.dev661033.app997082.broadcast.TRACK_CHANGED");
			intentFilter.addAction("com.mivorio.dev661033.app997082.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				broadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
			}
		}

		//	Get events from the set-ringtone service
		if (setRingtoneReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.mivorio.dev661033.app997082.SetRingtoneService.RINGTONE_SET");
			intentFilter.addAction("com.mivorio.dev661033.app997082.SetRingtoneService.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null) {
				broadcastManager.registerReceiver(setRingtoneReceiver, intentFilter);
			}
		}

		//	Get events from the playlist manager
		if (playlistManagerReceiver == null) {
			// The playlist manager reports load, save, expand and error results on these actions;
			// PlaylistManagerReceiver branches on the same strings.
			IntentFilter intentFilter = new IntentFilter("com.mivorio.dev661033.app997082.Audio554106.PlaylistManager.broadcast.PLAYLIST_LOADED");
			intentFilter.addAction("com.mivorio.dev661033.app997082.Audio554106.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			intentFilter.addAction("com.mivorio.dev661033.app997082.Audio554106.PlaylistManager.broadcast.PLAYLIST_SAVED");
			intentFilter.addAction("com.mivorio.dev661033.app997082.Audio554106.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			intentFilter.addAction("com.mivorio.dev661033.app997082.Audio554106.PlaylistManager.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null) {
				broadcastManager.registerReceiver(playlistManagerReceiver, intentFilter);
			}
		}

		// The service is usually not connected yet, so this shows the idle state;
		// onServiceConnected calls it again once audioService is set.
		updateServiceState();
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		// On return from the stopped state an expandable playlist is re-read according to the
		// manager's status: EXPANDED triggers a new expansion, SAVED a load accepting a file up to
		// one day old, and any other status does nothing.
		if (playlistExpandable) {
			AdHelper.refresh();
			PlaylistStatus pStatus = Audio554106_PlaylistManager.getStatus(this);
			if (pStatus == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			}
			else if (pStatus == PlaylistStatus.SAVED) {
				loadPlaylist(TimeUnit.DAYS.toMillis(1));
			}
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
	public void onPause()
	{
		super.onPause();

		// Stores the list scroll position, player state and current track index before the
		// activity may be killed.
		savePlaylistState();

		// Reset here; onRetainCustomNonConfigurationInstance sets it again when the activity is
		// recreated for a configuration change.
		retainingInstance = false;
	}

	@Override
	public final void reloadAds()
	{
		super.reloadAds();
		LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdHelper.loadAd(this, adLayout);
	}

	@Override
	public void onStop()
	{
		super.onStop();

		// The save is skipped while the manager is already saving or expanding, so only one save
		// request is sent in that case.
		if (playlistExpandable &&
				!Audio554106_PlaylistManager.isSavingOrExpanding(this))
		{
			savePlaylist();
		}

		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}

		//	Unbind from the audio service
		if (serviceBound || bindingRequested) {
			// Unbinding does not stop the service if playTrack or a button also started it with
			// startService; both flags are cleared so the next onStart binds afresh.
			unbindService(serviceConnection);
			serviceBound = false;
			bindingRequested = false;
		}

		//	Unregister from audio service events
		if (audioServiceReceiver != null) {
			broadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}

		//	Unregister from set-ringtone service events
		if (setRingtoneReceiver != null) {
			broadcastManager.unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}

		//	Unregister from playlist manager events
		if (playlistManagerReceiver != null) {
			broadcastManager.unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}

		//	Clear references
		trackTitleView = null;
		// With trackTitleView cleared just above, both views are looked up again later; a null
		// trackTitleView also makes updateServiceState rewrite the title from the service.
		seekBar = null;

		stopRefreshSpin();

		// Stops the paused-time blink so its runnable no longer toggles the time label while the
		// activity is hidden.
		if (blinkController != null) {
			blinkController.stop();
		}
	}

	@Override
	public void onDestroy()
	{
		// Cancels any running track info task and forgets its item, so no callback shows a dialog
		// on a destroyed activity.
		if (pendingTask != null) {
			pendingTask.cancel(true);
			pendingTask = null;
		}
		pendingItem = null;

		audioService = null;

		super.onDestroy();
	}

	private boolean retainingInstance = false;

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		// An item is saved only while its track info is still being fetched; onCreate treats its
		// presence as a pending request and reloads the playlist with maximum age 0.
		if (pendingItem != null) {
			outState.putParcelable("GettingTrackInfo", pendingItem);
		}
		outState.putString("LastBad7Html", lastHtml);

		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The dialog's scroll offset is captured here because the dialog view is rebuilt after
		// recreation; onPrepareDialog scrolls back to trackInfoScrollY.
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
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	protected void onUserLeaveHint()
	{
	}

	/**
	 * True when the resource arrays describe a playlist that the manager must expand; it drives
	 * loading in onCreate and onRestart, saving in onStop, and the refresh menu action.
	 */
	private boolean playlistExpandable;

	/**
	 * Seeds the manager with an empty playlist carrying folder, modes and id, then asks it to
	 * expand the resource arrays and, through SAVE_AFTER_EXPANDING, to save afterwards. The result
	 * returns as PLAYLIST_EXPANDED, which replaces the playlist and stops the spinner started
	 * here.
	 */
	private void expandPlaylist()
	{
		Intent msgIntent = new Intent("com.mivorio.dev661033.app997082.Audio554106.PlaylistManager.action.EXPAND", null,
				getApplicationContext(), Audio554106_PlaylistManager.class);
		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
		builder.folder = "Audio554106/playlist_36";
		builder.source = Playlist.PlaylistSource.AUTOMATIC;
		builder.shuffleMode = getShuffleMode();
		builder.repeatMode = getRepeatMode();
		builder.id = getClass().getName();
		// The manager's static current-playlist slot is how playlists pass between it and this
		// activity; the receiver reads it back with getCurrentPlaylist.
		Audio554106_PlaylistManager.setCurrentPlaylist(builder.build());
		msgIntent.putExtra("com.mivorio.dev661033.app997082.PlaylistManager.extra.FILES_RES_ID",
				R.array.Audio554106_track_files);
		msgIntent.putExtra("com.mivorio.dev661033.app997082.PlaylistManager.extra.TITLES_RES_ID",
				R.array.Audio554106_track_titles);
		msgIntent.putExtra("com.mivorio.dev661033.app997082.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
				R.array.Audio554106_track_descriptions);
		msgIntent.putExtra("com.mivorio.dev661033.app997082.PlaylistManager.extra.TRACK_TYPES_RES_ID",
				R.array.Audio554106_track_types);
		msgIntent.putExtra("com.mivorio.dev661033.app997082.PlaylistManager.extra.FILENAME",
				"Audio554106_playlist.json");
		msgIntent.putExtra("com.mivorio.dev661033.app997082.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(msgIntent);
		startRefreshSpin();
	}

	@Override
	public final void onItemClick(int selectedItem) {
		// Negative positions, such as RecyclerView's NO_POSITION of -1, are ignored.
		if (selectedItem < 0) {
			return;
		}
		playTrack(selectedItem);
		getEventName();
		getString(R.string.Audio554106_activity_title);
	}

	/**
	 * The local index is updated first, so even when the adapter has no item or the service is
	 * unbound the list still records the choice. Otherwise the service gets this playlist with
	 * resume position 0 and auto-resume off, then a play intent naming the track index.
	 */
	private void playTrack(int selectedItem)
	{
		if (playlist != null) {
			playlist.setCurrentIndex(selectedItem);
		}
		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		AudioItem item = adapter != null ? (AudioItem) adapter.getItem(selectedItem) : null;
		if (item == null) {
			return;
		}
		if (audioService == null) {
			return;
		}

		// Apply the playlist to the service
		audioService.setPlaylist(playlist);
		audioService.resumePosition = 0;
		audioService.setAutoResume(false);
		Intent intent = new Intent(audioService.getPlayAction(), null,
				this, audioService.getClass());
		intent.putExtra("com.mivorio.dev661033.app997082.extra.TRACK_INDEX", selectedItem);
		startService(intent);
		// Clearing the view reference makes the next updateServiceState take the now-playing text
		// from the service instead of keeping the old title.
		trackTitleView = null;
		// audioService can be non-null while serviceBound is false after onServiceDisconnected,
		// which clears only the flag; the service is then bound again with the same intent.
		if (!serviceBound) {
			bindingRequested = true;
			bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
		}
		else {
			updateServiceState();
		}
	}

	/**
	 * Holds REPEAT_MODE and PLAYLIST_MODE. It is a separate named file from getPreferences(),
	 * which stores the list position and player state.
	 */
	private SharedPreferences getActivityPrefs()
	{
		return getSharedPreferences("com.mivorio.dev661033.app997082.AudioActivity", Context.MODE_PRIVATE);
	}

	/**
	 * Updates the service, the local playlist, the indicator icon and the saved preference in that
	 * order, then shows the optional toast; an empty or null message shows nothing.
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String message)
	{
		if (audioService != null) {
			audioService.setRepeatMode(mode);
		}
		if (playlist != null) {
			playlist.repeatMode = mode;
		}
		updateRepeatIcon(mode);

		SharedPreferences prefs = getActivityPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", mode.name());
				// commit writes synchronously before returning, so a following getSavedRepeatMode
				// already sees the new value.
				editor.commit();
			}
		}

		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	/**
	 * Turning shuffle on reshuffles the local playlist. The service's copy is shuffled only when
	 * there is no local playlist or hasSameOrder reports a different order, so a copy already in
	 * the local order is not shuffled a second time. Turning it off only changes the mode field
	 * and reorders nothing here.
	 */
	private void setShuffleMode(Playlist.ShuffleMode mode, String message)
	{
		if (playlist != null) {
			playlist.shuffleMode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
		}
		Playlist audioServicePlaylist = null;
		if (audioService != null) {
			audioServicePlaylist = audioService.getPlaylist();
		}
		if (audioServicePlaylist == null) {
		}
		else {
			audioServicePlaylist.shuffleMode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE) {
				if (playlist == null || !audioServicePlaylist.hasSameOrder(playlist)) {
					audioServicePlaylist.shuffle();
				}
			}
		}
		updateShuffleIcon(mode);

		SharedPreferences prefs = getActivityPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", mode.name());
				editor.commit();
			}
		}

		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	/**
	 * The saved value wins. The fallbacks run only when getActivityPrefs returns null, because the
	 * saved lookup otherwise defaults to OFF.
	 */
	private Playlist.RepeatMode getRepeatMode() {
		Playlist.RepeatMode mode = getSavedRepeatMode();
		if (mode == null) {
			if (playlist != null) {
				mode = playlist.repeatMode;
			}
			else if (audioService != null) {
				mode = audioService.getRepeatMode();
			}
			else {
				mode = Playlist.RepeatMode.OFF;
			}
		}
		return mode;
	}

	/**
	 * Same order as getRepeatMode; in practice the saved preference, defaulting to SEQUENTIAL,
	 * decides.
	 */
	private Playlist.ShuffleMode getShuffleMode() {
		Playlist.ShuffleMode mode = getSavedShuffleMode();
		if (mode == null) {
			if (playlist != null) {
				mode = playlist.shuffleMode;
			}
			else if (audioService != null) {
				mode = audioService.getShuffleMode();
			}
			else {
				mode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		return mode;
	}

	private Playlist.RepeatMode getSavedRepeatMode()
	{
		Playlist.RepeatMode mode = null;
		SharedPreferences prefs = getActivityPrefs();
		if (prefs != null) {
			String modeString = prefs.getString("REPEAT_MODE",
					Playlist.RepeatMode.OFF.name());
			// valueOf throws IllegalArgumentException if the stored text is not a RepeatMode
			// constant name, for example after a constant is renamed.
			mode = Playlist.RepeatMode.valueOf(modeString);
		}
		return mode;
	}

	private Playlist.ShuffleMode getSavedShuffleMode()
	{
		Playlist.ShuffleMode mode = null;
		SharedPreferences prefs = getActivityPrefs();
		if (prefs != null) {
			String modeString = prefs.getString("PLAYLIST_MODE",
					Playlist.ShuffleMode.SEQUENTIAL.name());
			mode = Playlist.ShuffleMode.valueOf(modeString);
		}
		return mode;
	}

	/**
	 * Contents of the track info dialog. showTrackInfo or the onTrackInfo callback fill them,
	 * onPrepareDialog reads them, and they survive recreation through the saved state.
	 */
	boolean showingTrackInfo;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	int trackInfoScrollY;

	/**
	 * Pushes a freshly loaded playlist to the service while keeping playback coherent. With no
	 * service playlist it is pushed as is. If the service copy equals the activity's playlist it
	 * is pushed with the service state. If it is the same playlist but differs, the service's
	 * current track is carried over first. If it is another playlist altogether, the method
	 * returns and the service is left alone.
	 */
	private static void applyPlaylist(Audio554106 activity, Playlist newPlaylist)
	{
		if (activity.audioService == null) {
			return;
		}

		if (newPlaylist == null) {
			return;
		}

		Playlist servicePlaylist = activity.audioService.getPlaylist();
		if (servicePlaylist != null) {


			// Callers in PlaylistManagerReceiver assign activity.playlist = newPlaylist before
			// calling, so this compares the service copy with the new playlist itself.
			if (servicePlaylist.isEqualTo(activity.playlist)) {
			}
			else {
				// If we are sharing a playlist, take the current track from the service
				if (servicePlaylist.isSamePlaylist(newPlaylist)) {
					// The service's index is kept when its item is still the item the service is
					// playing. Otherwise the playing item is searched in the new playlist, first
					// as an item and then by uri, and -1 results when nothing matches.
					int currentSongIndex = servicePlaylist.getCurrentIndex();
					if (currentSongIndex != -1
							&& AudioItem.same(
									servicePlaylist.getItem(currentSongIndex),
									activity.audioService.getCurrentItem()))
					{
					}
					else {
						AudioItem serviceCurrentItem = activity.audioService.getCurrentItem();
						if (serviceCurrentItem != null) {
							currentSongIndex = newPlaylist.indexOf(serviceCurrentItem);
							if (currentSongIndex == -1) {
								String serviceUri = serviceCurrentItem.uri;
								currentSongIndex = newPlaylist.indexOf(serviceUri);
							}
						}
						else {
							currentSongIndex = -1;
						}
					}
					// -1 or an out-of-range index leaves the new playlist's own current index
					// unchanged.
					if (newPlaylist.isValidIndex(currentSongIndex)) {
						newPlaylist.setCurrentIndex(currentSongIndex);
					}
				}
				else {
					return;
				}
			}

			// Ensure playlist state agrees with service
			newPlaylist.playerState = activity.audioService.getState();
		}

		// Apply the changed playlist to the service
		activity.audioService.setPlaylist(newPlaylist);
		activity.audioService.resumePosition = 0;
	}

	/**
	 * Creates the adapter on the first call, with this activity as both context-menu and click
	 * listener; later calls only swap the playlist in. Auto-play then starts only if the service
	 * is stopped, or paused on a different playlist, so a paused track of this same playlist is
	 * never restarted here.
	 */
	private void refreshList()
	{
		if (recyclerView == null) {
			return;
		}

		if (recyclerView.getAdapter() == null) {
			recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist,
					R.layout.audio_list_row_audio554106));
		}
		else {
			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}
		restoreListPosition();

		if (playlist != null && audioService != null) {
			boolean sharedWithService;
			if (autoPlayTrack >= 0) {
				sharedWithService = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !sharedWithService)) {
					playTrack(autoPlayTrack);
				}
				// The requested track is consumed even when nothing played, so a later refresh
				// does not play it unexpectedly.
				autoPlayTrack = -1;
			}
			else if (autoPlayFirst) {
				sharedWithService = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !sharedWithService)) {
					playTrack(0);
				}
			}
			else {
				// autoPlayFirst is reset only when one of the auto-play branches ran.
				return;
			}
			autoPlayFirst = false;
		}
	}

	/**
	 * Reads listIndex from the activity's own preferences file; 0, the top, when nothing was
	 * saved.
	 */
	private void restoreListPosition()
	{
		SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
		if (prefs != null) {
			int firstPosition = prefs.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(firstPosition);
			}
		}
	}

	/**
	 * Stores the first completely visible row. findFirstCompletelyVisibleItemPosition returns -1
	 * when no row is fully visible, which becomes 0. For example, with row 7 at the top, listIndex
	 * becomes 7 and restoreListPosition scrolls back to it.
	 */
	private void savePlaylistState()
	{
		int firstPosition = 0;
		if (layoutManager != null) {
			firstPosition = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (firstPosition == -1) {
				firstPosition = 0;
			}
			SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					editor.putInt("listIndex", firstPosition);
					if (playlist != null) {
						editor.putString("playerState", playlist.playerState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}

	/**
	 * The refresh action exists only when needRefreshAction is set; startProgressWhenReady records
	 * a spinner request made while this item was still null.
	 */
	private MenuItem refreshMenuItem;
	private boolean startProgressWhenReady;
	private boolean needRefreshAction;
	private boolean shareVisible = true;

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);

		// The share action is pinned to the toolbar as an icon.
		if (shareVisible) {
			MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null) {
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (shareItem != null) {
					shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else {
			menu.removeItem(R.id.share);
		}

		// Only expandable playlists offer refresh. A spin requested before the menu existed starts
		// now that the item is available.
		if (needRefreshAction)
		{
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (startProgressWhenReady) {
				startRefreshSpin();
			}
		}
		else
		{
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.createOptionsMenu(inflater, menu);
	}

	/**
	 * Runs before each display of the menu, so the checked radio items always match the current
	 * modes: SEQUENTIAL checks "off", anything else "on"; ALL_TRACKS and ONE_TRACK check their
	 * items and any other mode checks "off".
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		MenuItem m = menu.findItem(R.id.shuffle_mode);
		if (m != null) {
			SubMenu s = m.getSubMenu();
			if (s != null) {
				int id = R.id.shuffle_mode_on;
				Playlist.ShuffleMode mode = getShuffleMode();
				if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
					id = R.id.shuffle_mode_off;
				}
				MenuItem mi = s.findItem(id);
				if (mi != null) {
					mi.setChecked(true);
				}
			}
		}

		m = menu.findItem(R.id.repeat_mode);
		if (m != null) {
			SubMenu s = m.getSubMenu();
			if (s != null) {
				int id = R.id.repeat_mode_off;
				Playlist.RepeatMode mode = getRepeatMode();
				switch (mode) {
					case ALL_TRACKS:
						id = R.id.repeat_mode_all;
						break;
					case ONE_TRACK:
						id = R.id.repeat_mode_single;
						break;
				}
				MenuItem mi = s.findItem(id);
				if (mi != null) {
					mi.setChecked(true);
				}
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean consumed = false;

		int itemId = item.getItemId();
		Playlist.ShuffleMode shuffleMode;
		switch (itemId)
		{
			// The shuffle cases leave consumed false, so after switching mode the item also goes
			// to the superclass handler.
			case R.id.shuffle_mode_on:
				shuffleMode = Playlist.ShuffleMode.SHUFFLE;
				setShuffleMode(shuffleMode, null);
				break;
			case R.id.shuffle_mode_off:
				shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
				setShuffleMode(shuffleMode, null);
				break;
			case R.id.repeat_mode_all:
				// Repeat changes need a playlist; without one the item falls through to the
				// superclass.
				if (playlist != null) {
					Playlist.RepeatMode repeatMode = Playlist.RepeatMode.ALL_TRACKS;
					setRepeatMode(repeatMode, null);
					consumed = true;
				}
				break;
			case R.id.repeat_mode_single:
				if (playlist != null) {
					Playlist.RepeatMode repeatMode = Playlist.RepeatMode.ONE_TRACK;
					setRepeatMode(repeatMode, null);
					consumed = true;
				}
				break;
			case R.id.repeat_mode_off:
				if (playlist != null) {
					Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
					setRepeatMode(repeatMode, null);
					consumed = true;
				}
				break;
			case R.id.goto_current_track:
				if (playlist != null && playlist.getCurrentIndex() != -1) {
					layoutManager.scrollToPosition(playlist.getCurrentIndex());
				} else {
					Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				}
				consumed = true;
				break;
			// The scroll position is saved first because the expanded playlist will replace the
			// adapter's data and refreshList restores from it.
			case R.id.refresh:
				savePlaylistState();
				expandPlaylist();
				getEventName();
				getString(R.string.Audio554106_activity_title);
				consumed = true;
				break;
			case R.id.stop:
				if (audioService != null) {
					Intent intent = new Intent(audioService.getStopAction(), null,
								this, audioService.getClass());
					startService(intent);
				}
				consumed = true;
				break;
			// Prefers the service's now-playing text, leaving out the no_track placeholder, and
			// appends a space plus the uri for a remote item. Without a current service track it
			// describes the playlist's current item. If all of that is empty, the text names the
			// app.
			case R.id.share:
				String shareText = "";
				Intent shareIntent;
				if (audioService != null && audioService.hasCurrentTrack()) {
					String trackTitle = audioService.getNowPlayingText();
					if (trackTitle != null && trackTitle.length() > 0
							&& !trackTitle.equals(getString(R.string.no_track)))
					{
						shareText = getString(R.string.listening_to, trackTitle);
					}
					AudioItem audioItem = audioService.getCurrentItem();
					String uri;
					if (audioItem != null && audioItem.isRemote()) {
						if (shareText.length() > 0) {
							shareText += " ";
						}
						uri = audioItem.uri;
						shareText += uri;
					}
				}
				else if (playlist != null && playlist.getCurrentIndex() != -1) {
					shareText = describeItem(playlist.getCurrentItem());
				}
				if (shareText.length() == 0) {
					shareText = getString(R.string.listening_to,
							AppInfo.getAppName(this, appNameResId));
				}
				shareIntent = new Intent(android.content.Intent.ACTION_SEND);
				shareIntent.setType("text/plain");
				shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
				startActivity(shareIntent);
				consumed = true;
				break;
		}
		if (consumed) {
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	/**
	 * True only when the service is bound and holds the same playlist as this list; transport,
	 * seek and broadcast handling depend on it.
	 */
	private boolean isPlayingPlaylist()
	{
		return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
	}

	/**
	 * Used as group ids of context menu items, while the item id carries the track position.
	 * Values 1 to 3 also serve as permission request codes, which is why
	 * onRequestPermissionsResult switches on them.
	 */
	private static final int RINGTONE_MENU_ITEM = 1,
			NOTIFICATION_MENU_ITEM = 2,
			ALARM_MENU_ITEM = 3,
			SHARE_MENU_ITEM = 4,
			TRACK_INFO_MENU_ITEM = 6,
			CACHE_SINGLE_AND_PLAY_MENU_ITEM = 11,
			CACHE_SINGLE_NO_PLAY_MENU_ITEM = 12,
			CACHE_CANCEL_MENU_ITEM = 13,
			PLAY_FROM_STREAM_MENU_ITEM = 14,
			PLAY_FROM_CACHE_MENU_ITEM = 15,
			PAUSE_MENU_ITEM = 16,
			STOP_MENU_ITEM = 17,
			PLAY_FROM_START_MENU_ITEM = 18,
			DELETE_CACHED_FILE_MENU_ITEM = 19;

	/**
	 * Kept apart from the 1 to 19 menu values so onActivityResult can tell the settings screen's
	 * return from other results.
	 */
	private static final int WRITE_SETTINGS_REQUEST_CODE = 50;

	/**
	 * Gate both which context menu entries appear and whether a selected entry acts.
	 */
	private boolean allowRingtone = false;
	private boolean allowNotification = false;
	private boolean allowAlarm = false;
	private boolean allowShare = true;

	@Override
	public final void onCreateItemContextMenu(ContextMenu menu, int selectedItem) {
		// Only a valid row gets a menu. The track info entry needs an item, and the ringtone entry
		// also needs telephony hardware.
		if (playlist != null && playlist.isValidIndex(selectedItem)) {
			AudioItem audioItem = playlist.getItem(selectedItem);
			if (audioItem != null) {
				menu.setHeaderTitle(audioItem.title);
				menu.add(TRACK_INFO_MENU_ITEM, selectedItem, 0,
						R.string.audio_context_menu_track_info);
			}
			else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			if (allowRingtone && isPhone()) {
				menu.add(RINGTONE_MENU_ITEM, selectedItem, 0,
						R.string.audio_context_menu_ringtone);
			}
			if (allowNotification) {
				menu.add(NOTIFICATION_MENU_ITEM, selectedItem, 0,
						R.string.audio_context_menu_notification_sound);
			}
			if (allowAlarm) {
				menu.add(ALARM_MENU_ITEM, selectedItem, 0,
						R.string.audio_context_menu_alarm_sound);
			}
			if (allowShare) {
				menu.add(SHARE_MENU_ITEM, selectedItem, 0,
						R.string.audio_context_menu_share);
			}
		}
	}

	/**
	 * Records the action and track so a later permission callback can finish the job. If storage
	 * write is already granted, it acts at once and clears the record. Otherwise it either shows a
	 * rationale first or requests directly, using the action number as the request code.
	 */
	private void ensureStoragePermission(int requestedAction, int track)
	{
		pendingPermissionType = requestedAction;
		pendingPermissionArg = track;

		if (ContextCompat.checkSelfPermission(this,
				Manifest.permission.WRITE_EXTERNAL_STORAGE)
				!= PackageManager.PERMISSION_GRANTED)
		{

			// Should we show an explanation?
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
					Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

				// Show an explanation to the user; the permission is requested
				// again once the user has seen it.

				showPermissionRationale(
						getString(R.string.file_save_permission_request),
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialogInterface, int which) {
								// showPermissionRationale passes this one listener to both
								// buttons, so the button id decides; only OK goes on to request
								// the permission.
								switch (which) {
									case DialogInterface.BUTTON_NEGATIVE:
										pendingPermissionType = -1;
										pendingPermissionArg = -1;
										break;
									case DialogInterface.BUTTON_POSITIVE:
										ActivityCompat.requestPermissions(Audio554106.this,
												new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
												pendingPermissionType);
										break;
									default:
										pendingPermissionType = -1;
										pendingPermissionArg = -1;
										break;
								}
							}
						},
						new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialogInterface) {
								pendingPermissionType = -1;
								pendingPermissionArg = -1;
							}
						});
			} else {

				// No explanation needed, we can request the permission.

				ActivityCompat.requestPermissions(this,
						new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
						requestedAction);
			}
		} else {
			// Only actions 1 to 3 do anything; any other value just clears the pending record.
			switch (requestedAction) {
				case RINGTONE_MENU_ITEM:
					setAsRingtone(track, RingtoneManager.TYPE_RINGTONE);
					break;
				case NOTIFICATION_MENU_ITEM:
					setAsRingtone(track, RingtoneManager.TYPE_NOTIFICATION);
					break;
				case ALARM_MENU_ITEM:
					setAsRingtone(track, RingtoneManager.TYPE_ALARM);
					break;
			}
			pendingPermissionType = -1;
			pendingPermissionArg = -1;
		}
	}

	/**
	 * The same click listener serves OK and Cancel, while back or touch outside goes to the cancel
	 * listener.
	 */
	private void showPermissionRationale(String message,
										 DialogInterface.OnClickListener okListener,
										 DialogInterface.OnCancelListener cancelListener)
	{
		(new AlertDialog.Builder(this))
				.setMessage(message)
				.setPositiveButton(android.R.string.ok, okListener)
				.setNegativeButton(android.R.string.cancel, okListener)
				.setOnCancelListener(cancelListener)
				.create()
				.show();
	}

	/**
	 * The request code is the context menu action. For example, choosing notification sound on
	 * track 4 gives code 2 with pendingPermissionArg 4, and a grant calls setAsRingtone(4,
	 * TYPE_NOTIFICATION). An interrupted request gives empty results, which count as a denial.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode,
										   String permissions[], int[] grantResults) {
		switch (requestCode) {
			case RINGTONE_MENU_ITEM: {
				// If request is cancelled, the result arrays are empty.
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					setAsRingtone(
							pendingPermissionArg, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			}

			case NOTIFICATION_MENU_ITEM: {
				// If request is cancelled, the result arrays are empty.
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					setAsRingtone(
							pendingPermissionArg, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			}

			case ALARM_MENU_ITEM: {
				// If request is cancelled, the result arrays are empty.
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					setAsRingtone(
							pendingPermissionArg, RingtoneManager.TYPE_ALARM);
				}
				break;
			}

			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		}

		// Cleared after every outcome, including codes passed to the superclass, so a stale action
		// is never replayed.
		pendingPermissionType = -1;
		pendingPermissionArg = -1;
	}

	private int pendingPermissionType = -1;
	private int pendingPermissionArg = -1;

	/**
	 * Writing system settings cannot be granted through the runtime dialog, so OK opens this
	 * package's page in the system settings screen. onActivityResult then continues with the
	 * storage step.
	 */
	private void requestSettingsPermission(int requestedAction, int track)
	{
		pendingPermissionType = requestedAction;
		pendingPermissionArg = track;

		showPermissionRationale(
				getString(R.string.write_settings_permission_request),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialogInterface, int which) {
						switch (which) {
							case DialogInterface.BUTTON_NEGATIVE:
								pendingPermissionType = -1;
								pendingPermissionArg = -1;
								break;

							case DialogInterface.BUTTON_POSITIVE:
								Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
								intent.setData(Uri.parse("package:com.mivorio.dev661033.app997082"));
								startActivityForResult(intent, WRITE_SETTINGS_REQUEST_CODE);
								break;

							default:
								pendingPermissionType = -1;
								pendingPermissionArg = -1;
								break;
						}
					}
				},
				new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialogInterface) {
						pendingPermissionType = -1;
						pendingPermissionArg = -1;
					}
				});
	}

	/**
	 * Before API 23 WRITE_SETTINGS is granted at install time, so no check is needed.
	 */
	private boolean canWriteSettings()
	{
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			return Settings.System.canWrite(this);
		}
		else {
			return true;
		}
	}

	/**
	 * Work is posted to handler, created with the activity on its thread, so the dialog calls run
	 * there whichever thread calls this method. The title gets the stream's song title after a
	 * blank line when one is known; artist, album and year are cleared because stream metadata
	 * carries none.
	 */
	void showTrackInfo(final AudioItem item, final ShoutcastInfo info)
	{
		pendingTask = null;
		pendingItem = null;
		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					removeDialog(TRACK_INFO_WAIT_DIALOG);
					if (info != null && info != ShoutcastInfo.empty()) {
						String lineSeparator = System.getProperty("line.separator");
						if (info.getSongTitle().length() > 0)
							trackInfoTitle = item.title + lineSeparator + lineSeparator + info.getSongTitle();
						else
							trackInfoTitle = item.title;
						// One line each for online or offline status (status 0 means offline),
						// current and unique listeners, peak, maximum and bitrate, joined with the
						// platform line separator.
						trackInfoShoutcast = ""
								+ (info.status != 0 ? getString(R.string.metadata_status_online)
								: getString(R.string.metadata_status_offline))
								+ lineSeparator
								+ getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners)
								+ lineSeparator
								+ getString(R.string.metadata_peak_listeners, info.peakListeners)
								+ lineSeparator
								+ getString(R.string.metadata_max_listeners, info.maxListeners)
								+ lineSeparator
								+ getString(R.string.metadata_bitrate, info.bitrate);
					}
					else {
						trackInfoTitle = item.title;
						trackInfoShoutcast = "";
					}
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = item.description;
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(TRACK_INFO_DIALOG);
					isNewMetadata(item.uri);
				}
			});
		}
	}

	/**
	 * False for a null id or one equal to lastHtml. MetadataTask's error callback records its url
	 * there for codes -3 and -1, so while that url equals the item's uri, the fetch is not tried
	 * again and the dialog opens with empty stream info.
	 */
	private boolean isNewMetadata(String id) {
		if (id == null) {
			return false;
		}
		if (id.equals(lastHtml)) {
			return false;
		}
		return true;
	}

	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		// onCreateItemContextMenu stores the track position as the item id and the action as the
		// group id; -1 is handed to the superclass.
		int position = item.getItemId();
		if (position == -1) {
			return super.onContextItemSelected(item);
		}
		int groupId = item.getGroupId();
		switch (groupId)
		{
			// Ringtone-type actions first need system-settings write access and then storage
			// permission; each step resumes the next through the pending action and track fields.
			case RINGTONE_MENU_ITEM:
				if (allowRingtone) {
					if (canWriteSettings()) {
						ensureStoragePermission(groupId, position);
					}
					else {
						requestSettingsPermission(groupId, position);
					}
				}
				break;
			case NOTIFICATION_MENU_ITEM:
				if (allowNotification) {
					if (canWriteSettings()) {
						ensureStoragePermission(groupId, position);
					}
					else {
						requestSettingsPermission(groupId, position);
					}
				}
				break;
			case ALARM_MENU_ITEM:
				if (allowAlarm) {
					if (canWriteSettings()) {
						ensureStoragePermission(groupId, position);
					}
					else {
						requestSettingsPermission(groupId, position);
					}
				}
				break;
			// Only records the item and opens the wait dialog; onPrepareDialog for that dialog
			// starts the actual fetch.
			case TRACK_INFO_MENU_ITEM:
				if (playlist != null) {
					final AudioItem pendingItem = playlist.getItem(position);
					if (pendingItem != null) {
						this.pendingItem = pendingItem;
						showDialog(TRACK_INFO_WAIT_DIALOG);
					}
				}
				break;
			case SHARE_MENU_ITEM:
				if (allowShare) {
					Intent shareIntent = null;
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(position);
						if (audioItem != null) {
							String shareText = describeItem(audioItem);
							if (shareText.length() == 0) {
								shareText = getString(R.string.listening_to,
										AppInfo.getAppName(this, appNameResId));
							}
							shareIntent = new Intent(android.content.Intent.ACTION_SEND);
							shareIntent.setType("text/plain");
							shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
						}
						else {
							Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
						}
					}
					else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
					if (shareIntent != null) {
						startActivity(shareIntent);
					}
				}
				break;
			// Caches a remote, non-live track and plays it when done. A play intent for the
			// service is wrapped in a PendingIntent that the cache side receives. It carries the
			// index, playlist id, manager prefix, optional title and a nested PendingIntent that
			// reloads the saved playlist.
			case CACHE_SINGLE_AND_PLAY_MENU_ITEM:
				if (playlist != null)
				{
					AudioItem audioItem = playlist.getItem(position);
					if (audioItem != null && audioItem.isRemote()) {
						if (!audioItem.type.isLiveStream()) {
							// PendingIntents that differ only in extras count as the same, so each
							// one gets a fresh request code from IdGenerator to keep earlier
							// requests from being overwritten.
							int requestedAction = IdGenerator.next();
							final String title = audioItem.title;
							final String mediaId = audioItem.uri;
							String fileName = mediaId;
							Playlist thisPlaylist = playlist;
							Intent pendingIntent = new Intent("com.mivorio.dev661033.app997082.audio.action.PLAY", null, this, AudioService.class);
							pendingIntent.putExtra("com.mivorio.dev661033.app997082.extra.TRACK_INDEX", position);
							pendingIntent.putExtra("com.mivorio.dev661033.app997082.extra.PLAYER_TYPE", 0);
							if (thisPlaylist != null) {
								pendingIntent.putExtra("com.mivorio.dev661033.app997082.extra.PLAYLIST_ID", thisPlaylist.id);
							}
							pendingIntent.putExtra("com.mivorio.dev661033.app997082.extra.PLAYLIST_MANAGER_PREFIX",
									Audio554106_PlaylistManager.getActionPrefix());
							if (title != null && !title.isEmpty()) {
								pendingIntent.putExtra("com.mivorio.dev661033.app997082.extra.TITLE", title);
							}
							Intent importIntent =
									Audio554106_PlaylistManager.createLoadIntent(this, "Audio554106_playlist.json");
							pendingIntent.putExtra("com.mivorio.dev661033.app997082.extra.PLAYLIST_LOAD_INTENT",
									PendingIntent.getService(this, IdGenerator.next(), importIntent, 0));
							PendingIntent requestPendingIntent =
									PendingIntent.getService(this, requestedAction, pendingIntent, 0);
							if (requestPendingIntent != null) {
								// A bound cache service is called directly; otherwise the download
								// and the play intent travel to AudioCacheService as a
								// started-service intent.
								if (cacheService != null) {
									cacheService.startDownload(fileName, false, true, requestPendingIntent);
								}
								else {
									Intent cacheIntent = new Intent("com.mivorio.dev661033.app997082.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
									cacheIntent.putExtra("com.mivorio.dev661033.app997082.extra.FROM_URI", fileName);
									cacheIntent.putExtra("com.mivorio.dev661033.app997082.extra.AUTOPLAY", true);
									cacheIntent.putExtra("com.mivorio.dev661033.app997082.extra.AUTOPLAY_INTENT", requestPendingIntent);
									startService(cacheIntent);
								}
								getEventName();
								getString(R.string.Audio554106_activity_title);
							}
							else {
								Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
							}
						}
					}
				}
				break;
			case CACHE_SINGLE_NO_PLAY_MENU_ITEM:
				if (playlist != null)
				{
					// Same eligibility as above, remote and not a live stream, but no playback
					// afterwards.
					AudioItem audioItem = playlist.getItem(position);
					if (audioItem != null && audioItem.isRemote()) {
						if (!audioItem.type.isLiveStream()) {
							final String mediaId = audioItem.uri;
							String fileName = mediaId;
							if (cacheService != null) {
								cacheService.download(fileName);
							} else {
								Intent cacheIntent = new Intent("com.mivorio.dev661033.app997082.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
								cacheIntent.putExtra("com.mivorio.dev661033.app997082.extra.FROM_URI", fileName);
								cacheIntent.putExtra("com.mivorio.dev661033.app997082.extra.AUTOPLAY", false);
								startService(cacheIntent);
							}
						}
					}
				}
				break;
			case CACHE_CANCEL_MENU_ITEM:
				// Cancelling needs the bound cache service; without it nothing is sent.
				if (playlist != null && cacheService != null)
				{
					AudioItem audioItem = playlist.getItem(position);
					if (audioItem != null)
					{
						cacheService.cancelDownload(audioItem.uri);
					}
				}
				break;
			case PLAY_FROM_STREAM_MENU_ITEM:
				playTrack(position);
				getEventName();
				getString(R.string.Audio554106_activity_title);
				break;
			case PLAY_FROM_CACHE_MENU_ITEM:
				playTrack(position);
				getEventName();
				getString(R.string.Audio554106_activity_title);
				break;
			case PAUSE_MENU_ITEM:
				// Pause and stop act only on the row that is the current track of the playlist the
				// service is playing.
				if (audioService != null &&
						playlist != null &&
						playlist.isSamePlaylist(audioService.getPlaylist()) &&
						playlist.isCurrentIndex(position))
				{
					audioService.resumePosition = 0;
					audioService.setAutoResume(false);
					Intent intent = new Intent(audioService.getPauseAction(),
							null, this,
							audioService.getClass());
					startService(intent);
				}
				break;
			case STOP_MENU_ITEM:
				if (audioService != null &&
						playlist != null &&
						playlist.isSamePlaylist(audioService.getPlaylist()) &&
						playlist.isCurrentIndex(position))
				{
					audioService.resumePosition = 0;
					audioService.setAutoResume(false);
					Intent intent = new Intent(audioService.getStopAction(),
							null, this,
							audioService.getClass());
					startService(intent);
				}
				break;
			case PLAY_FROM_START_MENU_ITEM:
				if (audioService != null && playlist != null)
				{
					boolean updateList = false;
					// On the playing track the service seeks to 0 as well; either way the cached
					// progress for that uri resets to 0 when the cache service is bound, and the
					// list redraws.
					if (playlist.isSamePlaylist(audioService.getPlaylist()) &&
							playlist.isCurrentIndex(position))
					{
						audioService.resumePosition = 0;
						audioService.setAutoResume(false);
						audioService.seekTo(0);
						if (cacheService != null)
						{
							cacheService.setItemProgress(
									playlist.getUri(position), 0);
						}
						updateList = true;
					}
					else if (cacheService != null)
					{
						cacheService.setItemProgress(
								playlist.getUri(position), 0);
						updateList = true;
					}
					if (updateList) {
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}
				break;
			case DELETE_CACHED_FILE_MENU_ITEM:
				// Deletes through the bound cache service, or sends a DELETE intent to the cache
				// service when unbound.
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(position);
					if (audioItem != null) {
						String uri = audioItem.uri;
						if (cacheService != null) {
							cacheService.deleteCacheFile(uri);
						}
						else {
							Intent intent = new Intent(
									"com.mivorio.dev661033.app997082.AudioCache.action.DELETE", null,
									getApplicationContext(),
									AudioCacheService.class);
							intent.putExtra("com.mivorio.dev661033.app997082.extra.FROM_URI", uri);
							startService(intent);
						}
					}
				}
				break;

			default:
				return super.onContextItemSelected(item);
		}
		return true;
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		switch (requestCode) {
			case WRITE_SETTINGS_REQUEST_CODE:
				// Back from the system settings screen: if writing is now allowed and an action is
				// still pending, it moves on to the storage permission step; otherwise the pending
				// action is dropped.
				if (canWriteSettings()) {
					int requestedAction = pendingPermissionType;
					int track = pendingPermissionArg;
					if (requestedAction != -1 && track != -1) {
						ensureStoragePermission(requestedAction, track);
					}
				}
				else {
					pendingPermissionType = -1;
					pendingPermissionArg = -1;
				}
				break;
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * PHONE_TYPE_NONE means no telephony radio; a missing TelephonyManager is treated as a phone.
	 */
	private boolean isPhone() {
		TelephonyManager tm = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
		if (tm != null && tm.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) return false;
		return true;
	}

	/**
	 * Needs mounted external storage, a playlist, a valid index and a non-live item, and a
	 * ringtone needs a phone. When all hold, the item, its folder and the sound type go to
	 * SetRingtoneService, which reports back through SetRingtoneReceiver.
	 */
	private void setAsRingtone(int track, int requestedType) {
		if (isStorageMounted()) {
			if (playlist != null) {
				AudioItem audioItem = playlist.isValidIndex(track)
						? playlist.getItem(track) : null;
				if (audioItem != null) {
					if (audioItem.type.isLiveStream()) {
						Toast.makeText(this, getString(
								R.string.unable_to_set_live_stream,
								getTypeName(requestedType)), Toast.LENGTH_LONG).show();
					}
					else if (!isPhone() && requestedType == RingtoneManager.TYPE_RINGTONE) {
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
					}
					else {
						Intent serviceIntent = new Intent(this, SetRingtoneService.class);
						serviceIntent.putExtra("com.mivorio.dev661033.app997082.SetRingtoneService.AUDIO_ITEM", audioItem);
						serviceIntent.putExtra("com.mivorio.dev661033.app997082.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
						serviceIntent.putExtra("com.mivorio.dev661033.app997082.SetRingtoneService.RINGTONE_TYPE", requestedType);
						startService(serviceIntent);
					}
				}
				else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			}
			else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		}
		else {
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
					getTypeName(requestedType)), Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Only the three RingtoneManager types used by this activity are accepted; any other value
	 * throws.
	 */
	private String getTypeName(int requestedType) {
		switch (requestedType) {
			case RingtoneManager.TYPE_RINGTONE:
				return getString(R.string.ringtone);
			case RingtoneManager.TYPE_NOTIFICATION:
				return getString(R.string.notification_sound);
			case RingtoneManager.TYPE_ALARM:
				return getString(R.string.alarm_sound);
			default:
				throw new IllegalArgumentException(
						"Invalid type: " + requestedType);
		}
	}

	private static boolean isStorageMounted() {
		return Environment.MEDIA_MOUNTED.equals(
				Environment.getExternalStorageState());
	}

	/**
	 * For example, title "Song", artist "A" and year "1999" give "Song (A, 1999)". A web link adds
	 * its uri after a space. Without a title only the uri is used. A non-empty label is wrapped in
	 * the listening_to string.
	 */
	private String describeItem(AudioItem audioItem)
	{
		String itemLabel = "";

		if (audioItem != null) {
			String trackTitle = audioItem.title;
			if (trackTitle != null && trackTitle.length() > 0) {
				String artist = audioItem.artist;
				String album = audioItem.album;
				String year = audioItem.year;
				boolean haveArtist = (artist != null && artist.length() > 0);
				boolean haveAlbum = (album != null && album.length() > 0);
				boolean haveYear = (year != null && year.length() > 0);
				itemLabel = trackTitle;
				// Available parts follow the title in the order artist, album, year, separated by
				// commas, for example "Song (B, 2001)" when only album and year are set.
				if (haveArtist || haveAlbum || haveYear) {
					itemLabel += " (";
					if (haveArtist) {
						itemLabel += artist;
						if (haveAlbum) {
							itemLabel += ", " + album;
						}
						if (haveYear) {
							itemLabel += ", " + year;
						}
					}
					else if (haveAlbum) {
						itemLabel += album;
						if (haveYear) {
							itemLabel += ", " + year;
						}
					}
					else if (haveYear) {
						itemLabel += year;
					}
					itemLabel += ")";
				}
				if (audioItem.isRemote()) {
					if (itemLabel.length() > 0) {
						itemLabel += " ";
					}
					itemLabel += audioItem.uri;
				}
			}
			else {
				String uri = audioItem.uri;
				if (uri != null && uri.length() > 0) {
					itemLabel = audioItem.uri;
				}
			}
		}

		// An empty label comes back unwrapped, so callers can test for length 0 and substitute the
		// app-name text.
		return itemLabel.length() > 0 ? getString(R.string.listening_to, itemLabel) : itemLabel;
	}

	@Override
	public void onClick(View v) {
		if (v == null)
			return;
		// Play sends the current index, or 0 without a playlist. Pause and stop need a bound
		// service; a click on them while unbound does nothing.
		if (v.getId() == R.id.play) {
			if (audioService != null) {
				// The local playlist is handed to the service on every play, so it also takes over
				// from whatever the service held.
				audioService.setPlaylist(playlist);
				audioService.resumePosition = 0;
				Intent intent = new Intent(audioService.getPlayAction(), null,
						this, audioService.getClass());
				intent.putExtra("com.mivorio.dev661033.app997082.extra.TRACK_INDEX",
						playlist != null ? playlist.getCurrentIndex() : 0);
				intent.putExtra("com.mivorio.dev661033.app997082.extra.PLAYER_TYPE", 0);
				startService(intent);
				getEventName();
				getString(R.string.Audio554106_activity_title);
				return;
			}
		}
		else if (v.getId() == R.id.pause) {
			if (audioService != null) {
				Intent intent = new Intent(audioService.getPauseAction(), null,
						this, audioService.getClass());
				startService(intent);
				return;
			}
		}
		else if (v.getId() == R.id.stop) {
			if (audioService != null) {
				Intent intent = new Intent(audioService.getStopAction(), null,
						this, audioService.getClass());
				startService(intent);
				return;
			}
		}
		else if (v.getId() == R.id.prev) {
			// When the service is not on this playlist, previous and next only move the local
			// index and redraw the list, without starting playback.
			if (isPlayingPlaylist()) {
				Intent intent = new Intent(audioService.getPreviousAction(), null,
						this, audioService.getClass());
				startService(intent);
				return;
			}
			else {
				if (playlist != null) {
					playlist.previous();
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
				else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
				return;
			}
		}
		else if (v.getId() == R.id.next) {
			if (isPlayingPlaylist()) {
				Intent intent = new Intent(audioService.getNextAction(), null,
						this, audioService.getClass());
				startService(intent);
				return;
			}
			else {
				if (playlist != null) {
					playlist.next(Playlist.AdvanceReason.MANUAL);
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
				else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
				return;
			}
		}
		else if (v.getId() == R.id.indicator_shuffle) {
			Playlist.ShuffleMode mode = getShuffleMode();
			if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
						getString(R.string.audio_shuffle_is_on));
			}
			else {
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
						getString(R.string.audio_shuffle_is_off));
			}
			return;
		}
		else if (v.getId() == R.id.indicator_repeat) {
			// Each click cycles OFF → ONE_TRACK → ALL_TRACKS → OFF.
			Playlist.RepeatMode mode = getRepeatMode();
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
			}
			return;
		}
	}

	/**
	 * A single Toast is reused, so quick repeated toggles replace the text instead of queueing
	 * several toasts.
	 */
	private Toast toast = null;

	private void showToast(String message) {
		if (message == null || message.length() == 0) {
			return;
		}
		if (toast == null) {
			toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
		}
		if (toast != null) {
			toast.setText(message);
			toast.show();
		}
	}

	/**
	 * The running track info task; cancelling the wait dialog and onDestroy both cancel it.
	 */
	TrackInfoTask pendingTask;
	/**
	 * Declared volatile, so a write by the metadata task callback is visible to whichever thread
	 * reads it next.
	 */
	volatile String lastHtml;

	/**
	 * Expands the refresh item's action view while loading. If the menu is not built yet, the
	 * request is kept for onCreateOptionsMenu and saved across recreation.
	 */
	private void startRefreshSpin() {
		if (refreshMenuItem != null) {
			MenuItemCompat.expandActionView(refreshMenuItem);
			startProgressWhenReady = false;
		}
		else {
			startProgressWhenReady = true;
		}
	}

	private void stopRefreshSpin() {
		if (refreshMenuItem != null) {
			MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		startProgressWhenReady = false;
	}

	/**
	 * Three cases: no seek bar means nothing to update; an unbound service or one on another
	 * playlist means the idle display; otherwise the seek bar, times, title and buttons follow the
	 * service.
	 */
	private void updateServiceState()
	{
		seekBar = (SeekBar)findViewById(R.id.seekbar);

		if (seekBar == null)
		{
		}
		else if (audioService == null || !isPlayingPlaylist())
		{
			seekBar.setEnabled(false);
			seekBar.setProgress(0);
			setPlayButtonsVisible(false);
			setCurrentTimeText("0:00");
			setTotalTimeText("0:00");
			setTrackTitle(getString(R.string.no_track));
			showTimeHint();
			RecyclerView.Adapter adapter = recyclerView.getAdapter();
			if (adapter != null) {
				adapter.notifyDataSetChanged();
			}
		}
		else
		{
			seekBar.setEnabled(true);
			if (audioService.hasCurrentTrack()) {
				seekBar.setMax(audioService.getDuration());
				// The title is replaced only after its view reference was dropped or when it shows
				// nothing or the no_track placeholder, so an error message from an ERROR broadcast
				// stays visible.
				if (trackTitleView == null || statusText == null
						|| statusText.equals(getString(R.string.no_track))) {
					setTrackTitle(audioService.getNowPlayingText());
				}
				int pos = audioService.getPosition();
				if (pos != -1) {
					seekBar.setProgress(pos);
					setCurrentTimeText(TimeFormatter.format(pos));
				}
				else {
					seekBar.setProgress(0);
					setCurrentTimeText("0:00");
				}
				int duration = audioService.getDuration();
				if (duration != -1)
					setTotalTimeText(TimeFormatter.format(duration));
				else
					setTotalTimeText("0:00");
				if (audioService.isPlaying()) {
					// Starts the one-second progress loop, which reposts itself only while the
					// service keeps playing.
					seekBar.postDelayed(progressUpdater, 1000);
				}
			}
			else {
				seekBar.setProgress(0);
			}

			// Replaced on every call. Only user drags seek, and only while this playlist is
			// playing; the time label follows the thumb either way.
			seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
			{
				@Override
				public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
				{
					if (fromUser && audioService != null) {
						if (isPlayingPlaylist()) {
							audioService.seekTo(progress);
						}
						setCurrentTimeText(TimeFormatter.format(progress));
					}
				}

				@Override
				public void onStartTrackingTouch(SeekBar seekBar)
				{
				}

				@Override
				public void onStopTrackingTouch(SeekBar seekBar)
				{
				}
			});

			setPlayButtonsVisible(audioService.isPlaying());
		}
	}

	/**
	 * The manager answers with PLAYLIST_LOADED, or with PLAYLIST_NOT_LOADED, which makes the
	 * receiver start an expansion instead.
	 */
	private void loadPlaylist(long maxAgeMillis)
	{
		Intent intent = new Intent("com.mivorio.dev661033.app997082.Audio554106.PlaylistManager.action.LOAD", null,
				this, Audio554106_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev661033.app997082.PlaylistManager.extra.FILENAME", "Audio554106_playlist.json");
		intent.putExtra("com.mivorio.dev661033.app997082.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
		startService(intent);
	}

	private void savePlaylist()
	{
		Intent intent = new Intent("com.mivorio.dev661033.app997082.Audio554106.PlaylistManager.action.SAVE", null,
				this, Audio554106_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev661033.app997082.PlaylistManager.extra.FILENAME", "Audio554106_playlist.json");
		// The playlist travels through the manager's static slot and must be set before the save
		// request is started.
		Audio554106_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	/**
	 * Exactly one of play or pause is shown: pause only when playing is true and the service is on
	 * this playlist. For example, a true argument while the service plays another playlist still
	 * shows play.
	 */
	private void setPlayButtonsVisible(boolean playing)
	{
		boolean showPause = playing && isPlayingPlaylist();
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			if (showPause) {
				playButton.setVisibility(View.GONE);
			}
			else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (showPause) {
				pauseButton.setVisibility(View.VISIBLE);
				return;
			}
			pauseButton.setVisibility(View.GONE);
		}
	}

	/**
	 * SHUFFLE only switches to the primary tint and keeps the drawable; SEQUENTIAL and other modes
	 * reset the drawable and use the secondary tint.
	 */
	private void updateShuffleIcon(Playlist.ShuffleMode mode)
	{
		ImageButton button = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (button != null) {
			switch (mode) {
				case SEQUENTIAL:
					button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					button.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
					return;
				case SHUFFLE:
					button.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
					return;
				default:
					button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					button.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	private void updateRepeatIcon(Playlist.RepeatMode mode)
	{
		ImageView view = (ImageView) findViewById(R.id.indicator_repeat);
		if (view != null) {
			// ONE_TRACK has its own drawable. In ALL_TRACKS the second setColorFilter replaces the
			// first, so primaryColor is what shows.
			switch (mode) {
				case OFF:
					view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					view.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
					return;
				case ONE_TRACK:
					view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					view.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
					return;
				case ALL_TRACKS:
					view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					view.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
					view.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
					return;
				default:
					view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					view.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	/**
	 * The time and title views are looked up on first use and cached, because onStop drops some
	 * references and the controls come from an inflated stub.
	 */
	private void setTotalTimeText(String text)
	{
		if (totalTimeView == null) {
			totalTimeView = (TextView) findViewById(R.id.time_total);
		}
		if (totalTimeView != null) {
			totalTimeView.setText(text);
		}
	}

	private void setCurrentTimeText(String text)
	{
		if (currentTimeView == null) {
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(text);
		}
	}

	private void setTrackTitle(String text)
	{
		// statusText is recorded even when the view is missing, so the text still reaches the
		// saved state and later title checks.
		statusText = text;
		if (trackTitleView == null) {
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(text);
		}
	}

	/**
	 * Stops blinking and leaves the current time visible.
	 */
	private void showTimeHint()
	{
		// Does nothing until setCurrentTimeText has cached the time view.
		if (blinkController != null && currentTimeView != null) {
			blinkController.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	private boolean cacheFileExists(String fileName)
	{
		// False when the cache service is unbound or the name is empty; otherwise it checks the
		// file at the path the cache service reports.
		return cacheService != null && fileName != null && fileName.length() > 0
				&& new File(cacheService.getItemPath(fileName)).exists();
	}

	/**
	 * Defines callbacks for service binding, passed to bindService()
	 */
	private ServiceConnection serviceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			// We've bound to AudioService, cast the IBinder and get the AudioService instance
			ServiceBinder binder = (ServiceBinder) service;
			// The binder carries a reference to the service; the result is checked for null before
			// the later uses.
			audioService = (AudioService) binder.serviceReference.get();
			serviceBound = true;
			updateServiceState();
			// A service paused on this playlist starts the time blink straight away, matching the
			// Paused broadcast.
			if (audioService != null &&
					isPlayingPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused)
			{
				if (blinkController != null) {
					blinkController.start();
				}
			}
			// Reconciles the two playlists. An empty or missing service playlist receives the
			// local one; the same playlist makes the activity adopt the service's instance, with
			// its current index and order; a different playlist is left playing. Pending auto-play
			// then runs.
			if (playlist != null && audioService != null) {
				// Use the playlist from the service if it holds one
				Playlist servicePlaylist = audioService.getPlaylist();
				boolean loadPlaylist = false;
				if (servicePlaylist == null || servicePlaylist.size() == 0) {
					loadPlaylist = true;
				}
				else {
					if (playlist.isSamePlaylist(servicePlaylist)) {
						playlist = servicePlaylist;
						audioService.resumePosition = 0;
						audioService.setAutoResume(false);
						PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(servicePlaylist);
						}
					}
				}
				if (loadPlaylist) {
					audioService.setPlaylist(playlist);
					audioService.resumePosition = 0;
					audioService.setAutoResume(false);
				}
				if (autoPlayTrack >= 0) {
					playTrack(autoPlayTrack);
					autoPlayTrack = -1;
					autoPlayFirst = false;
				}
				else if (autoPlayFirst) {
					playTrack(0);
					autoPlayFirst = false;
				}
			}
			updateShuffleIcon(getShuffleMode());
			updateRepeatIcon(getRepeatMode());
		}

		@Override
		public void onServiceDisconnected(ComponentName className) {
			serviceBound = false;
		}
	};
	private boolean serviceBound = false, bindingRequested = false;

	private SetRingtoneReceiver setRingtoneReceiver;

	private PlaylistManagerReceiver playlistManagerReceiver;

	private AudioServiceReceiver audioServiceReceiver;

	public class AudioCacheServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
		}
	}

	public class AudioServiceReceiver extends BroadcastReceiver
	{
		/**
		 * Broadcasts are ignored unless the service holds this list's playlist, so another
		 * playlist's playback never changes these controls.
		 */
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			// First make sure this is *our* playlist
			if (!isPlayingPlaylist()) {
				return;
			}

			if ("com.mivorio.dev661033.app997082.broadcast.STATE_CHANGED".equals(action)) {
				String stateName = intent.getStringExtra("com.mivorio.dev661033.app997082.extra.STATE");
				intent.getIntExtra("com.mivorio.dev661033.app997082.extra.PLAYER_TYPE", 0);
				// A missing STATE extra or an unknown name makes valueOf throw.
				AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
				switch (state) {
					case Preparing:
						if (audioService != null) {
							setTrackTitle(audioService.getNowPlayingText());
						}
						// Pause is shown from Preparing on, so the user can stop a track that is
						// still buffering.
						setPlayButtonsVisible(true);
						showTimeHint();
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTimeText("0:00");
						break;
					case Stopped:
						if (seekBar == null) {
							seekBar = (SeekBar)findViewById(R.id.seekbar);
						}
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTimeText("0:00");
						setPlayButtonsVisible(false);
						showTimeHint();
						// After a stop the title is blanked, unless it already shows the no_track
						// placeholder.
						if (statusText != null
								&& !statusText.equals(getString(R.string.no_track))) {
							setTrackTitle("");
						}
						break;
					case Playing:
						updateServiceState();
						setPlayButtonsVisible(true);
						showTimeHint();
						break;
					case Paused:
						setPlayButtonsVisible(false);
						if (blinkController != null) {
							blinkController.start();
						}
						break;
				}
				// Rows redraw on every state change so each row shows the current playback state.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
			else if ("com.mivorio.dev661033.app997082.broadcast.POSITION_CHANGED".equals(action)) {
				if (seekBar != null)
				{
					int seekPosition = intent.getIntExtra("com.mivorio.dev661033.app997082.extra.SEEK_POSITION", 0);
					seekBar.setProgress(seekPosition);
					setCurrentTimeText(TimeFormatter.format(seekPosition));
				}
			}
			else if ("com.mivorio.dev661033.app997082.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String currentTitle = intent.getStringExtra("com.mivorio.dev661033.app997082.extra.NOW_PLAYING_TEXT");
				// An empty text shows the placeholder. A non-empty text arriving while the service
				// is stopped and a real title is displayed blanks the title, matching the Stopped
				// case.
				if (currentTitle != null && currentTitle.length() != 0)
				{
					if (audioService != null
							&& audioService.getState() == AudioService.PlaybackState.Stopped
							&& statusText != null && !statusText.equals(getString(R.string.no_track))) {
						currentTitle = "";
					}
				}
				else {
					currentTitle = getString(R.string.no_track);
				}
				setTrackTitle(currentTitle);
			}
			else if ("com.mivorio.dev661033.app997082.broadcast.TRACK_CHANGED".equals(action)) {
			}
			else if ("com.mivorio.dev661033.app997082.broadcast.ERROR".equals(action)) {
				String message = intent.getStringExtra("com.mivorio.dev661033.app997082.extra.ERROR_MESSAGE");
				if (message != null) {
					setTrackTitle(message);
				}
			}
		}
	}

	public class SetRingtoneReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if ("com.mivorio.dev661033.app997082.SetRingtoneService.RINGTONE_SET".equals(action)) {
			}
			else if ("com.mivorio.dev661033.app997082.SetRingtoneService.ERROR".equals(action)) {
			}
		}
	}

	public class PlaylistManagerReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			// applyPlaylistToService is computed before the playlist is replaced, so it checks the
			// previous list: true when the service has no playlist or holds that previous one. The
			// saved modes are reapplied because the loaded file may carry others.
			if ("com.mivorio.dev661033.app997082.Audio554106.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				boolean applyPlaylistToService = audioService != null
						&& (audioService.getPlaylist() == null
						|| audioService.getPlaylist().isSamePlaylist(playlist));
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist newPlaylist = Audio554106_PlaylistManager.getCurrentPlaylist();
				if (newPlaylist != null) {
					playlist = newPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					applyPlaylist(Audio554106.this, playlist);
					refreshList();
					updateShuffleIcon(getShuffleMode());
					updateRepeatIcon(getRepeatMode());
					// The newly loaded playlist is written back through the manager, which also
					// refreshes the saved copy.
					savePlaylist();
					if (applyPlaylistToService) {
						audioService.setPlaylist(playlist);
						audioService.resumePosition = 0;
					}
					updateServiceState();
					if (audioService != null
							&& isPlayingPlaylist()
							&& audioService.getState() == AudioService.PlaybackState.Paused) {
						if (blinkController != null) {
							blinkController.start();
						}
					}
				}
				stopRefreshSpin();
			}
			else if ("com.mivorio.dev661033.app997082.Audio554106.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// No usable saved playlist, so the resource arrays are expanded instead, and the
				// spinner keeps running until PLAYLIST_EXPANDED.
				expandPlaylist();
			}
			else if ("com.mivorio.dev661033.app997082.Audio554106.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				// Same as the loaded case, without the save and the full service-state refresh.
				boolean applyPlaylistToService = audioService != null &&
						(audioService.getPlaylist() == null ||
						audioService.getPlaylist().isSamePlaylist(playlist));
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist newPlaylist = Audio554106_PlaylistManager.getCurrentPlaylist();
				if (newPlaylist != null) {
					playlist = newPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					applyPlaylist(Audio554106.this, playlist);
					refreshList();
					updateShuffleIcon(getShuffleMode());
					updateRepeatIcon(getRepeatMode());
					if (applyPlaylistToService) {
						audioService.setPlaylist(playlist);
						audioService.resumePosition = 0;
					}
				}
				stopRefreshSpin();
			}
			else if ("com.mivorio.dev661033.app997082.Audio554106.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
			}
			else if ("com.mivorio.dev661033.app997082.Audio554106.PlaylistManager.broadcast.ERROR".equals(action)) {
				String stateName = intent.getStringExtra("com.mivorio.dev661033.app997082.PlaylistManager.extra.STATUS");
				if (stateName != null) {
					// valueOf throws on an unknown status name. Loading and expansion errors stop
					// the spinner.
					PlaylistStatus status = PlaylistStatus.valueOf(stateName);
					switch (status) {
						case ERROR_LOADING:
							stopRefreshSpin();
							break;
						case ERROR_EXPANDING:
							stopRefreshSpin();
							break;
						case ERROR_SAVING:
							break;
					}
				}
			}
		}
	}

	/**
	 * -1 means no track was requested by the launching intent.
	 */
	private int autoPlayTrack = -1;
	private boolean autoPlayFirst;

	private AudioService audioService;
	private AudioCacheService cacheService;
	private boolean cacheBound;
	private ServiceConnection cacheConnection = new ServiceConnection()
	{
		@Override
		public void onServiceConnected(ComponentName className,
				IBinder service)
		{
			// We've bound to AudioCacheService, cast the IBinder and get the AudioCacheService instance
			ServiceBinder binder = (ServiceBinder) service;
			// Selects the shared cache file and then merges this activity's own cache file into
			// it.
			cacheService = (AudioCacheService) binder.serviceReference.get();
			cacheBound = true;
			cacheService.setCurrentCache("audio_cache.dat");
			cacheService.mergeCache("Audio554106_cache.dat");
		}

		@Override
		public void onServiceDisconnected(ComponentName className)
		{
			cacheBound = false;
			// Clears the playlist load task along with the cache binding.
			loadingTask = null;
		}
	};

	private ImageButton playButton, pauseButton;

	/**
	 * Blinks the current time while playback is paused.
	 */
	private BlinkTimer blinkController = new BlinkTimer(new Runnable() {
		@Override
		public void run() {
			if (currentTimeView != null) {
				// Each tick flips visibility, so the time label alternates visible and hidden;
				// showTimeHint stops it and leaves the label visible.
				if (timeBlinkState) {
					currentTimeView.setVisibility(View.VISIBLE);
				}
				else {
					currentTimeView.setVisibility(View.INVISIBLE);
				}
				timeBlinkState = !timeBlinkState;
			}
		}
	});
	private boolean timeBlinkState = false;

	private Runnable progressUpdater = new Runnable()
	{
		@Override
		public void run()
		{
			// Stops the loop silently once the service or seek bar is gone, as after onStop.
			if (audioService == null)
				return;
			if (seekBar == null)
				return;
			int pos = audioService.getPosition();
			if (pos != -1) {
				seekBar.setProgress(pos);
				setCurrentTimeText(TimeFormatter.format(pos));
			}
			else {
				// A -1 position is passed as is, and the label then shows 0:00.
				seekBar.setProgress(pos);
				setCurrentTimeText("0:00");
			}
			if (audioService.isPlaying()) {
				seekBar.postDelayed(Audio554106.this.progressUpdater, 1000);
			}
		}
	};

	/**
	 * Bound to the thread that creates the activity, so posted runnables touch views and dialogs
	 * on that thread.
	 */
	private final Handler handler = new Handler();

	/**
	 * Inflated once in onCreateDialog; onPrepareDialog fills it and onSaveInstanceState reads its
	 * scroll position.
	 */
	private View trackInfoView;
	/**
	 * The item whose info is being fetched. It must be set before
	 * showDialog(TRACK_INFO_WAIT_DIALOG), because onPrepareDialog starts the fetch from it.
	 */
	AudioItem pendingItem;

	@Override
	protected Dialog onCreateDialog(int id)
	{
		// Managed dialogs are created once per id and reused until removeDialog. Cancelling the
		// wait dialog cancels the task; dismissing the info dialog clears showingTrackInfo so it
		// is not reshown after recreation.
		Dialog dialog = null;
		switch (id) {
			case TRACK_INFO_WAIT_DIALOG:
				ProgressDialog progressDialog = new ProgressDialog(this);
				dialog = progressDialog;
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialogInterface) {
						if (pendingTask != null) {
							pendingTask.cancel(true);
							pendingTask = null;
							pendingItem = null;
							removeDialog(TRACK_INFO_WAIT_DIALOG);
						}
					}
				});
				break;
			case TRACK_INFO_DIALOG:
				trackInfoView = LayoutInflater.from(this)
						.inflate(R.layout.audio_track_info, null);
				dialog = (new AlertDialog.Builder(this))
						.setTitle(R.string.track_info_dialog_title)
						.setView(trackInfoView)
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialogInterface, int i) {
								showingTrackInfo = false;
							}
						})
						.setOnCancelListener(new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialogInterface) {
								showingTrackInfo = false;
							}
						})
						.create();
				break;
			default:
				dialog = super.onCreateDialog(id);
				break;
		}
		return dialog;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog)
	{
		// Runs on every show, so the info dialog is refilled each time. Each section (artist,
		// album, year, stream info, description) shows its heading, divider and text only when its
		// value is non-empty.
		super.onPrepareDialog(id, dialog);
		if (id == TRACK_INFO_DIALOG) {
			if (showingTrackInfo && trackInfoView != null) {
				TextView titleTextView = (TextView) trackInfoView
						.findViewById(R.id.title_text);
				if (titleTextView != null) {
					if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
						titleTextView.setText(trackInfoTitle);
					}
					else {
						titleTextView.setText(getString(R.string.track_has_no_title));
					}
				}
				View artistHeadingView = trackInfoView.findViewById(R.id.artist_heading);
				View artistLineView = trackInfoView.findViewById(R.id.artist_line);
				TextView artistTextView = (TextView) trackInfoView.findViewById(R.id.artist_text);
				if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
					if (artistHeadingView != null) {
						artistHeadingView.setVisibility(View.VISIBLE);
					}
					if (artistLineView != null) {
						artistLineView.setVisibility(View.VISIBLE);
					}
					if (artistTextView != null) {
						artistTextView.setText(trackInfoArtist);
						artistTextView.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (artistHeadingView != null) {
						artistHeadingView.setVisibility(View.GONE);
					}
					if (artistLineView != null) {
						artistLineView.setVisibility(View.GONE);
					}
					if (artistTextView != null) {
						artistTextView.setVisibility(View.GONE);
					}
				}
				View albumHeadingView = trackInfoView.findViewById(R.id.album_heading);
				View albumLineView = trackInfoView.findViewById(R.id.album_line);
				TextView albumTextView = (TextView) trackInfoView.findViewById(R.id.album_text);
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
					if (albumHeadingView != null) {
						albumHeadingView.setVisibility(View.VISIBLE);
					}
					if (albumLineView != null) {
						albumLineView.setVisibility(View.VISIBLE);
					}
					if (albumTextView != null) {
						albumTextView.setText(trackInfoAlbum);
						albumTextView.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (albumHeadingView != null) {
						albumHeadingView.setVisibility(View.GONE);
					}
					if (albumLineView != null) {
						albumLineView.setVisibility(View.GONE);
					}
					if (albumTextView != null) {
						albumTextView.setVisibility(View.GONE);
					}
				}
				View yearHeadingView = trackInfoView.findViewById(R.id.year_heading);
				View yearLineView = trackInfoView.findViewById(R.id.year_line);
				TextView yearTextView = (TextView) trackInfoView.findViewById(R.id.year_text);
				if (trackInfoYear != null && trackInfoYear.length() > 0) {
					if (yearHeadingView != null) {
						yearHeadingView.setVisibility(View.VISIBLE);
					}
					if (yearLineView != null) {
						yearLineView.setVisibility(View.VISIBLE);
					}
					if (yearTextView != null) {
						yearTextView.setText(trackInfoYear);
						yearTextView.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (yearHeadingView != null) {
						yearHeadingView.setVisibility(View.GONE);
					}
					if (yearLineView != null) {
						yearLineView.setVisibility(View.GONE);
					}
					if (yearTextView != null) {
						yearTextView.setVisibility(View.GONE);
					}
				}
				View shoutcastHeadingView = trackInfoView.findViewById(R.id.shoutcast_heading);
				View shoutcastLineView = trackInfoView.findViewById(R.id.shoutcast_line);
				TextView shoutcastTextView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
					if (shoutcastHeadingView != null) {
						shoutcastHeadingView.setVisibility(View.VISIBLE);
					}
					if (shoutcastLineView != null) {
						shoutcastLineView.setVisibility(View.VISIBLE);
					}
					if (shoutcastTextView != null) {
						shoutcastTextView.setText(trackInfoShoutcast);
						shoutcastTextView.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (shoutcastHeadingView != null) {
						shoutcastHeadingView.setVisibility(View.GONE);
					}
					if (shoutcastLineView != null) {
						shoutcastLineView.setVisibility(View.GONE);
					}
					if (shoutcastTextView != null) {
						shoutcastTextView.setVisibility(View.GONE);
					}
				}
				View descriptionHeadingView = trackInfoView.findViewById(R.id.description_heading);
				View descriptionLineView = trackInfoView.findViewById(R.id.description_line);
				TextView descriptionTextView = (TextView) trackInfoView.findViewById(R.id.description_text);
				if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
					if (descriptionHeadingView != null) {
						descriptionHeadingView.setVisibility(View.VISIBLE);
					}
					if (descriptionLineView != null) {
						descriptionLineView.setVisibility(View.VISIBLE);
					}
					if (descriptionTextView != null) {
						descriptionTextView.setText(trackInfoDescription);
						descriptionTextView.setVisibility(View.VISIBLE);

						final ScrollView scrollView = (ScrollView) trackInfoView
								.findViewById(R.id.scrollview);
						if (scrollView != null) {
							// Posted so the scroll runs after the description's layout has its
							// final height; an immediate scrollTo could be clamped to the old
							// height.
							scrollView.post(new Runnable() {
								@Override
								public void run() {
									scrollView.scrollTo(0, trackInfoScrollY);
								}
							});
						}
					}
				}
				else {
					if (descriptionHeadingView != null) {
						descriptionHeadingView.setVisibility(View.GONE);
					}
					if (descriptionLineView != null) {
						descriptionLineView.setVisibility(View.GONE);
					}
					if (descriptionTextView != null) {
						descriptionTextView.setVisibility(View.GONE);
					}
				}
			}
		}
		else if (id == TRACK_INFO_WAIT_DIALOG) {
			// This is where the track info fetch starts. A null item closes the dialog through a
			// post, so the removal happens after the current show completes.
			final AudioItem ra = pendingItem;
			if (ra == null) {
				if (handler != null) {
					handler.post(new Runnable() {
						@Override
						public void run() {
							removeDialog(TRACK_INFO_WAIT_DIALOG);
						}
					});
				}
				return;
			}
			// A live stream fetches stream metadata, unless its uri is recorded as failing, in
			// which case the dialog opens with empty info. Other tracks read tags from an asset or
			// a file.
			if (ra.type.isLiveStream()) {
				if (isNewMetadata(ra.uri)) {
					pendingItem = ra;
					MetadataTask shoutcastTask = new MetadataTask(
							new MetadataTask.LoadCallback() {
								@Override
								public void onLoaded(ShoutcastInfo info)
								{
									showTrackInfo(ra, info);
								}

								@Override
								public void onError(String url, int code)
								{
									if (code == -3 || code == -1)
										lastHtml = url;
								}
							});
					pendingTask = shoutcastTask;
					shoutcastTask.execute(ra.uri);
				}
				else {
					showTrackInfo(ra, ShoutcastInfo.empty());
				}
			}
			else {
				this.pendingItem = ra;
				TrackInfoCallback listener = new TrackInfoCallback() {
					@Override
					public void onTrackInfo(TrackInfo trackInfo)
					{
						// A null result gives empty fields, and an empty tag title falls back to
						// the playlist item's title.
						String title = trackInfo != null ? trackInfo.title : "";
						String artist = trackInfo != null ? trackInfo.artist : "";
						String album = trackInfo != null ? trackInfo.album : "";
						String year = trackInfo != null ? trackInfo.year : "";
						pendingTask = null;
						pendingItem = null;
						removeDialog(TRACK_INFO_WAIT_DIALOG);
						trackInfoTitle = title != null && title.length() > 0 ? title : ra.title;
						trackInfoArtist = artist;
						trackInfoAlbum = album;
						trackInfoYear = year;
						trackInfoShoutcast = "";
						trackInfoDescription = ra.description;
						trackInfoScrollY = 0;
						showingTrackInfo = true;
						showDialog(TRACK_INFO_DIALOG);
					}
				};
				if (ra.isAsset()) {
					AssetInfoTask assetInfoTask =
							new AssetInfoTask(listener);
					pendingTask = assetInfoTask;
					try
					{
						// Assets are opened relative to the playlist folder, for example folder
						// Audio554106/playlist_36 and uri a.mp3 give
						// Audio554106/playlist_36/a.mp3.
						String mediaId = ra.uri;
						String folder = playlist != null ? playlist.folder : "Audio554106/playlist_36";
						String fileName = mediaId;
						if (folder != null
								&& !"".equals(folder))
						{
							fileName = folder + "/" + mediaId;
						}
						// openFd throws IOException for a missing asset or one stored compressed;
						// the catch below then closes the wait dialog.
						AssetFileDescriptor afd = getAssets().openFd(fileName);
						assetInfoTask.execute(afd);
					}
					catch (IOException e)
					{
						e.printStackTrace();
						pendingTask = null;
						pendingItem = null;
						if (handler != null) {
							handler.post(new Runnable() {
								@Override
								public void run() {
									Audio554106.this.removeDialog(
											Audio554106.TRACK_INFO_WAIT_DIALOG);
								}
							});
						}
					}
				}
				else {
					FileInfoTask fileInfoTask =
							new FileInfoTask(listener);
					pendingTask = fileInfoTask;
					String mediaId = ra.uri;
					fileInfoTask.execute(mediaId);
				}
			}
		}
	}

	/**
	 * Brings the cache states of the playlist items in line with the cached files
	 * and the playback service.
	 */
	final class CacheSyncTask extends AsyncTask
	{
		/**
		 * The activity whose playlist and services are read; doInBackground dereferences it, so it
		 * must be set before execute.
		 */
		Audio554106 activity;

		@Override
		protected void onCancelled() {
		}

		@Override
		protected Object doInBackground(Object[] params)
		{
			// Runs off the UI thread. For each playlist item that has a cache entry, the entry's
			// flags are reconciled with the files on disk, with a disabled cache counting as no
			// file. With a service, playback states are also synced and queued remote downloads
			// started.
			boolean cacheMayHaveChanged = false;
			Playlist thisPlaylist = activity.playlist;
			if (thisPlaylist != null && activity.cacheService != null)
			{
				// Get and check the cache settings
				boolean cacheEnabled = CacheSettings.isCacheEnabled();
				boolean autoCacheEnabled = CacheSettings.isAutoDownloadEnabled();
				if (activity.audioService != null) {
					// Update according to playback service
					boolean isServicePlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
					// isLatestItem is used only together with isServicePlaylist, so the empty
					// placeholder item matters only as a non-match.
					AudioItem lastItem = isServicePlaylist
							? activity.audioService.getCurrentItem()
							: AudioItem.empty();
					int playlistCount = activity.playlist.size();
					for (int i = 0; i < playlistCount && !isCancelled(); i++) {
						AudioItem playlistItem = activity.playlist.getItem(i);
						if (playlistItem == null) {
							continue;
						}
						String key = playlistItem.uri;
						boolean isLatestItem = playlistItem.matches(lastItem);
						if (activity.cacheService.containsItem(key)) {
							CacheItem cacheItem = activity.cacheService.getCacheItem(key);
							if (cacheItem.cached) {
								// A flagged entry whose file is gone, or any flagged entry while
								// caching is disabled, loses its flag.
								boolean fileExists = cacheEnabled && activity.cacheFileExists(cacheItem.fileName);
								if (!fileExists) {
									activity.cacheService.setItemFlag(key, false);
									cacheMayHaveChanged = true;
								}
							}
							else {
								// A finished download that lost its flag regains it if the file
								// exists, otherwise it resets to NONE.
								if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									boolean fileExists = cacheEnabled && activity.cacheFileExists(cacheItem.fileName);
									if (fileExists) {
										activity.cacheService.setItemFlag(key, true);
									}
									else {
										activity.cacheService.setItemStatus(key, CacheItem.CacheState.NONE);
									}
									cacheMayHaveChanged = true;
								}
							}
							CacheItem.CacheState cacheState = cacheItem.state;
							if (autoCacheEnabled
									&& cacheState == CacheItem.CacheState.QUEUED) {
								if (playlistItem.isRemote()
										&& !playlistItem.type.isLiveStream())
								{
									activity.cacheService.download(playlistItem.uri);
								}
							}
							else if ((cacheState == CacheItem.CacheState.PLAYING
									|| cacheState == CacheItem.CacheState.STREAMING)
									&& (!isServicePlaylist || !isLatestItem)) {
								activity.cacheService.setItemStatus(key, CacheItem.CacheState.STOPPED);
								cacheMayHaveChanged = true;
							}
						}
						if (isServicePlaylist && isLatestItem) {
							CacheItem.CacheState cacheState;
							// The current item takes STREAMING, PLAYING or PAUSED from the
							// service; when the service is stopped it is left unchanged.
							if (activity.audioService.isPlaying()) {
								if (activity.audioService.isStreaming()) {
									cacheState = CacheItem.CacheState.STREAMING;
								}
								else {
									cacheState = CacheItem.CacheState.PLAYING;
								}
							}
							else if (activity.audioService.isPaused()) {
								cacheState = CacheItem.CacheState.PAUSED;
							}
							else {
								continue;
							}
							activity.cacheService.setItemStatus(key, cacheState);
							cacheMayHaveChanged = true;
						}
					}
				}
				else {
					int playlistCount = activity.playlist.size();
					for (int i = 0; i < playlistCount && !isCancelled(); i++) {
						AudioItem playlistItem = activity.playlist.getItem(i);
						if (playlistItem == null) {
							continue;
						}
						String key = playlistItem.uri;
						if (activity.cacheService.containsItem(key)) {
							CacheItem cacheItem = activity.cacheService.getCacheItem(key);
							if (cacheItem.cached) {
								boolean fileExists = cacheEnabled && activity.cacheFileExists(cacheItem.fileName);
								if (fileExists) {
									continue;
								}
								activity.cacheService.setItemFlag(key, false);
							}
							else {
								if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
									continue;
								}
								boolean fileExists = cacheEnabled && activity.cacheFileExists(cacheItem.fileName);
								if (fileExists) {
									activity.cacheService.setItemFlag(key, true);
								}
								else {
									activity.cacheService.setItemStatus(key, CacheItem.CacheState.NONE);
								}
							}
							cacheMayHaveChanged = true;
						}
					}
				}
			}
			return cacheMayHaveChanged;
		}

		@Override
		protected void onPostExecute(Object cacheMayHaveChanged)
		{
			// Called on UI thread
			if (!isCancelled() && (Boolean)cacheMayHaveChanged && activity.recyclerView != null) {
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

	/**
	 * Managed dialog ids passed to showDialog, removeDialog, onCreateDialog and onPrepareDialog.
	 */
	private static final int TRACK_INFO_DIALOG = 2;
	private static final int TRACK_INFO_WAIT_DIALOG = 3;

	/**
	 * Display rotation recorded in onCreate; -1 means it was not read.
	 */
	private int displayRotation = -1;

	/**
	 * Displays the status of the current track (or an error message)
	 */
	private TextView trackTitleView;
	/**
	 * Text last shown in the track title view
	 */
	private String statusText;
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView totalTimeView;
	/**
	 * The list's playlist. After onServiceConnected it may be the service's own instance, and the
	 * playlist manager receiver replaces it when a load or expansion finishes.
	 */
	private Playlist playlist;
	private PlaylistLoadTask loadingTask;
}
