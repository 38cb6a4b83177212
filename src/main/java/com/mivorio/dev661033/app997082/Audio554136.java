/*
 * Shows an audio playlist as a RecyclerView list, drives a bound AudioService by sending it
 * start-service intents, and mirrors playback in a control bar with play/pause, previous/next, a
 * seek bar and shuffle/repeat indicators. The playlist is either built in place from resource
 * arrays or, when it is expandable, loaded, expanded and saved by Audio554136_PlaylistManager,
 * whose results come back as local broadcasts. onStart binds the player service and registers
 * three local receivers, and onStop undoes both, so those steps must stay paired. Context-menu
 * actions cover track info dialogs, sharing, caching, and setting a track as ringtone,
 * notification or alarm sound after a write-settings and storage permission chain. Repeat and
 * shuffle choices are stored in SharedPreferences and take precedence over the playlist's own
 * modes.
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

public class Audio554136 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ContextMenuListener, PlaylistAdapter.ItemClickListener {
	/**
	 * Set from the binder in playerConnection and cleared in onDestroy. It stays null until the
	 * bind completes, so every use checks it first.
	 */
	private AudioService audioService;
	/**
	 * Set by cacheConnection. While it is null, the cache actions fall back to starting
	 * AudioCacheService with an explicit intent.
	 */
	private AudioCacheService audioCacheService;
	private boolean cacheServiceBound;
	/**
	 * Each receiver field is non-null exactly while its receiver is registered: onStart creates
	 * and registers it when null, and onStop unregisters it and sets it back to null.
	 */
	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	/**
	 * Ad configuration shared by all instances; isAdEnabled asks it with the key "none".
	 */
	private static MivorioActivity.AdConfig helper = new MivorioActivity.AdConfig();

/**
 * -1 means not yet resolved; onCreate fills it from AppInfo.getAppNameResId. It picks the app name
 * used in the fallback share text.
 */
int themeId = -1;
/**
 * The sound action (a context-menu group id) and the track index that are waiting on a permission
 * step, with -1 meaning nothing is pending. They carry the request across the write-settings
 * screen and the permission dialog, and every outcome resets them.
 */
private int pendingActionType = -1;
private int pendingActionTrack = -1;
private int musicControlsColor;
/**
 * Refreshed from PodcastPreferences on each onStart.
 */
private PlayerType playerType = PlayerType.STREAM;
/**
 * Last text passed to setTrackTitle. It is saved across configuration changes and compared with
 * the no_track string to decide whether the title should be refreshed from the service.
 */
private String statusText;
/**
 * serviceBound turns true in onServiceConnected, while bindRequested turns true as soon as
 * bindService is called. Together they stop onStart from binding twice and let onStop unbind even
 * before the connection has arrived.
 */
private boolean serviceBound = false;
private boolean bindRequested = false;
/**
 * Gates for the context-menu entries. With the values given here only the share entry is added;
 * the ringtone, notification and alarm entries appear only when their flag is true.
 */
private boolean ringtoneAllowed = false;
private boolean notificationAllowed = false;
private boolean alarmAllowed = false;
private boolean shareAllowed = true;
/**
 * Flipped on each tick of blinkTimer to alternate the elapsed-time view between visible and
 * invisible.
 */
private boolean blinkState = false;
/**
 * Cancelled and cleared in onStop.
 */
private CacheSyncTask cacheSyncTask;
/**
 * Views looked up lazily and kept for reuse. onStop clears trackTitleView and seekBar so the next
 * updateControls finds them again.
 */
private SeekBar seekBar;
private TextView currentTimeView;
private TextView totalTimeView;
private TextView trackTitleView;
private ImageButton playButton;
private ImageButton pauseButton;
@Override
protected final boolean isAdEnabled() { return helper.isEnabled(this, "none"); }
@Override
public final String[] getActivityClasses() {
	return getResources().getStringArray(R.array.activity_000_classes);
}
@Override
protected final String getActivityTitle() { return getString(R.string.Audio554136_activity_title); }
private static boolean firstLaunch = true;
@Override
protected final void setContentLayout() { setContentView(R.layout.audio_main); }
/**
 * Lower-cases "Audio" and appends "_event", giving "audio_event".
 */
private static String getEventName() { return "Audio".toLowerCase() + "_event"; }
@Override
public void onCreate(Bundle savedInstanceState) {
	super.onCreate(savedInstanceState);
	// Must be set before onStart, which registers all local receivers through this manager.
	localBroadcastManager = LocalBroadcastManager.getInstance(this);
		setActivityTitle(R.string.Audio554136_activity_title);
		
            {
                // The music controls live in a ViewStub that is inflated here once. If inflation
                // yields no view, the stub is hidden so no empty space remains.
                ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
                if (stub != null) {
                    stub.setLayoutResource(R.layout.music_controls);
                    // With View.NO_ID the inflated view keeps the id from its own layout
                    // instead of taking one from the stub.
                    stub.setInflatedId(View.NO_ID);
                    View inflatedView = stub.inflate();
                    if (inflatedView == null)
                        stub.setVisibility(View.GONE);
                }
                // Play and pause are cached in fields because setPlaying toggles their visibility
                // on every state change. The other control buttons are only wired to this
                // activity's onClick.
                if (playButton == null)
                    playButton = (ImageButton)findViewById(R.id.play);
                if (playButton != null)
                    playButton.setOnClickListener(this);
                if (pauseButton == null)
                    pauseButton = (ImageButton)findViewById(R.id.pause);
                if (pauseButton != null)
                    pauseButton.setOnClickListener(this);
                ImageButton imageButton;
                imageButton = (ImageButton)findViewById(R.id.prev);
                if (imageButton != null)
                    imageButton.setOnClickListener(this);
                imageButton = (ImageButton)findViewById(R.id.next);
                if (imageButton != null)
                    imageButton.setOnClickListener(this);
                imageButton = (ImageButton)findViewById(R.id.indicator_shuffle);
                if (imageButton != null)
                    imageButton.setOnClickListener(this);
                imageButton = (ImageButton)findViewById(R.id.indicator_repeat);
                if (imageButton != null)
                    imageButton.setOnClickListener(this);
            }

            // Only the layout manager is attached here; refreshPlaylistView attaches the adapter
            // once a playlist exists.
            recyclerView = (RecyclerView)findViewById(R.id.recycler);
            recyclerView.setHasFixedSize(true);
            layoutManager = new LinearLayoutManager(this);
            recyclerView.setLayoutManager(layoutManager);
            
            // Resolved only once, so a theme id that is already set is kept.
            if (themeId == -1)
                themeId = AppInfo.getAppNameResId(this);

            boolean trackInfoShowing;
            // A saved trackInfoItem means a track-info lookup was running at the configuration
            // change, so the dialog state counts as showing even if the flag says otherwise. A
            // restored statusText is pushed straight back to the title view.
            if (savedInstanceState != null) {
                trackInfoShowing = savedInstanceState.getBoolean(ShowingTrackInfo);
                showingTrackInfo = trackInfoShowing;
                lastBadHtml = savedInstanceState.getString(LastBad7Html);
                trackInfoItem = (AudioItem)savedInstanceState.getParcelable(GettingTrackInfo);
                if (trackInfoItem != null)
                    trackInfoShowing = true;
                trackInfoTitle = savedInstanceState.getString(TrackInfoTitle);
                trackInfoAlbum = savedInstanceState.getString(TrackInfoAlbum);
                trackInfoArtist = savedInstanceState.getString(TrackInfoArtist);
				trackInfoYear = savedInstanceState.getString(TrackInfoYear);
				trackInfoShoutcast = savedInstanceState.getString(TrackInfoShoutcast);
                trackInfoDescription = savedInstanceState.getString(TrackInfoDescription);
                trackInfoScrollY = savedInstanceState.getInt(TrackInfoScrollY, 0);
                statusText = savedInstanceState.getString(StatusText);
                if (statusText != null)
                    setTrackTitle(statusText);

                startProgressWhenReady = savedInstanceState.getBoolean(StartProgressWhenActionReady);
				needRefresh = savedInstanceState.getBoolean(NeedRefreshAction);
				playlistIsExpandable = savedInstanceState.getBoolean(PlaylistIsExpandable);
            } else {
                trackInfoShowing = false;
            }

            Intent intent = getIntent();
            // The autoplay extra is read only on a fresh start, so a rotation does not replay the
            // track. Without the extra it stays -1.
            if (intent != null && savedInstanceState == null) {
                autoPlayTrack = intent.getIntExtra(AUTOPLAY_TRACK, -1);
                intent.getBooleanExtra("fromNotification", false);
            }
            // Cleared here; refreshPlaylistView and onServiceConnected test it to decide whether
            // track 0 should start.
            pendingAutoPlay = false;

            // When the playlist manager is idle, the activity decides how to get a playlist. An
            // expandable playlist is requested from the manager with a maximum age of 24 × 3600 ×
            // 1000 = 86,400,000 ms, or 0 when a track-info dialog was showing. Otherwise the
            // playlist is built right away from the resource arrays.
            if (!Audio554136_PlaylistManager.isLoadingOrExpanding(this)) {
				playlistIsExpandable = Playlist.isExpandable(
						this,
						R.array.Audio554136_track_types,
						R.array.Audio554136_track_files);

				if (playlistIsExpandable) {
					needRefresh = true;
					loadPlaylist(!showingTrackInfo && !trackInfoShowing ? 24L * 3600L * 1000L : 0L);
				}
				else {
					Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
					// Asset tracks are opened under this folder; onPrepareDialog joins it as
					// folder + "/" + uri.
					builder.folder = "Audio554136/playlist_62";
					Playlist.PlaylistBuilder resourceBuilder = builder.addTracks(
							this,
							R.array.Audio554136_track_files,
							R.array.Audio554136_track_titles,
							R.array.Audio554136_track_descriptions,
							R.array.Audio554136_track_types);
					// Saved shuffle and repeat choices are applied when the playlist is built. The
					// class name serves as the playlist id.
					resourceBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
					resourceBuilder.shuffleMode = getShuffleMode();
					resourceBuilder.repeatMode = getRepeatMode();
					resourceBuilder.id = getClass().getName();
					playlist = resourceBuilder.build();

					refreshPlaylistView();
				}
			}
			else {
				// While the manager is busy, expandability is recomputed only on a fresh start,
				// because a restored instance already read it from the bundle. An ongoing
				// expansion turns on the refresh progress indicator.
				if (savedInstanceState == null) {
					playlistIsExpandable = Playlist.isExpandable(
							this,
							R.array.Audio554136_track_types,
							R.array.Audio554136_track_files);
					needRefresh = playlistIsExpandable;
				}
				if (Audio554136_PlaylistManager.isExpanding(this)) {
					expandRefreshAction();
				}
			}

			// Makes the hardware volume keys adjust the music stream while this screen is in
			// front.
			setVolumeControlStream(AudioManager.STREAM_MUSIC);

			LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
			AdHelper.loadAd(this, adLayout);

		Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			displayRotation = display.getRotation();
		}

		// Passing -1 makes applyThemeColors derive the accent from the toolbar theme.
		applyThemeColors(-1);
}

private void applyThemeColors(int accent) {

	// -1 is the sentinel for "derive from the toolbar theme". As an ARGB int, -1 is 0xFFFFFFFF, so
	// opaque white cannot be passed as an explicit accent.
	if (accent == -1) {
		int toolbarTheme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
		if (toolbarTheme != 0) {
			accentColor = ThemeUtils.getControlColor(ThemeUtils.getTextColor(this, toolbarTheme));
		}
	} else {
		accentColor = accent;
	}

	// The secondary color falls back to the accent. It is mixed from the toolbar text color only
	// when the theme defines toolbar_theme.
	secondaryColor = accentColor;
	int toolbarTheme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
	if (toolbarTheme != 0) {
		secondaryColor = ThemeUtils.getSecondaryColor(ThemeUtils.getTextColor(this, toolbarTheme), accentColor);
	}

	// Transport buttons and time and title text get the accent color; the shuffle and repeat
	// indicators below get the secondary color.
	ImageView img;
	img = (ImageView) findViewById(R.id.play);
	if (img != null)
		img.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
	img = (ImageView) findViewById(R.id.pause);
	if (img != null)
		img.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
	TextView txt;
	txt = (TextView) findViewById(R.id.track_title);
	if (txt != null)
		txt.setTextColor(accentColor);
	txt = (TextView) findViewById(R.id.time_current);
	if (txt != null)
		txt.setTextColor(accentColor);


	img = (ImageView) findViewById(R.id.prev);
	if (img != null)
		img.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
	img = (ImageView) findViewById(R.id.next);
	if (img != null)
		img.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);


	img = (ImageView) findViewById(R.id.indicator_shuffle);
	if (img != null)
		img.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
	img = (ImageView) findViewById(R.id.indicator_repeat);
					if (img != null)
						img.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
					txt = (TextView) findViewById(R.id.time_total);
	if (txt != null)
		txt.setTextColor(accentColor);

}

@Override
protected final void onToolbarColorsChanged(int toolbarColor, int toolbarTextColor) {
	// -1 leaves the control bar's background as it was. The text color is still forwarded, so a -1
	// there again means "derive from the theme".
	if (toolbarColor != -1) {
		musicControlsColor = toolbarColor;
		LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
		if (layout != null) {
			layout.setBackgroundColor(musicControlsColor);
		}
	}

	applyThemeColors(toolbarTextColor);
}

@Override
public void onStart() {
	super.onStart();

	// Read on every start so that a preference change made elsewhere takes effect when the screen
	// returns.
	playerType = PodcastPreferences.getPlayerType(this);

	// The bind is guarded by both flags so a second onStart before the connection arrives does not
	// bind again. The intent carries the START action and player type 0.
	if (!serviceBound && !bindRequested) {
		bindRequested = true;
		Intent intent = new Intent("com.mivorio.dev661033.app997082.audio.action.START", null, this, AudioService.class);
		intent.putExtra("com.mivorio.dev661033.app997082.extra.PLAYER_TYPE", 0);
		bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
	}

	// Listens for the service's state, now-playing text, position, track and error broadcasts.
	// Each must also be handled in AudioServiceReceiver.onReceive.
	if (audioServiceReceiver == null) {
		IntentFilter intentFilter = new IntentFilter("com.mivorio.dev661033.app997082.broadcast.STATE_CHANGED");
		intentFilter.addAction("com.mivorio.dev661033.app997082.broadcast.NOW_PLAYING_TEXT_CHANGED");
		intentFilter.addAction("com.mivorio.dev661033.app997082.broadcast.POSITION_CHANGED");
		intentFilter.addAction("com.mivorio.dev661033.app997082.broadcast.TRACK_CHANGED");
		intentFilter.addAction("com.mivorio.dev661033.app997082.broadcast.ERROR");
		intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
		audioServiceReceiver = new AudioServiceReceiver();
		if (audioServiceReceiver != null) {
			localBroadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
		}
	}

	// Listens for SetRingtoneService's success and error broadcasts, which arrive after setAsSound
	// starts that service.
	if (setRingtoneReceiver == null) {
		IntentFilter intentFilter = new IntentFilter("com.mivorio.dev661033.app997082.SetRingtoneService.RINGTONE_SET");
		intentFilter.addAction("com.mivorio.dev661033.app997082.SetRingtoneService.ERROR");
		intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
		setRingtoneReceiver = new SetRingtoneReceiver();
		if (setRingtoneReceiver != null) {
			localBroadcastManager.registerReceiver(setRingtoneReceiver, intentFilter);
		}
	}

	// Listens for the playlist manager's loaded, not-loaded, saved, expanded and error results.
	// PlaylistManagerReceiver turns them into list updates.
	if (playlistManagerReceiver == null) {
		IntentFilter intentFilter = new IntentFilter("com.mivorio.dev661033.app997082.Audio554136.PlaylistManager.broadcast.PLAYLIST_LOADED");
		intentFilter.addAction("com.mivorio.dev661033.app997082.Audio554136.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
		intentFilter.addAction("com.mivorio.dev661033.app997082.Audio554136.PlaylistManager.broadcast.PLAYLIST_SAVED");
		intentFilter.addAction("com.mivorio.dev661033.app997082.Audio554136.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
		intentFilter.addAction("com.mivorio.dev661033.app997082.Audio554136.PlaylistManager.broadcast.ERROR");
		intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
		playlistManagerReceiver = new PlaylistManagerReceiver();
		if (playlistManagerReceiver != null) {
			localBroadcastManager.registerReceiver(playlistManagerReceiver, intentFilter);
		}
	}

	// Shows the "no track" state until the service connection arrives and calls updateControls
	// again.
	updateControls();
}
@Override
protected void onRestart() {
	super.onRestart();

	// Only an expandable playlist is re-checked after the activity returns from the stopped state.
	// EXPANDED re-runs expansion, SAVED reloads with the 24-hour maximum age, and any other status
	// changes nothing.
	if (playlistIsExpandable) {
		AdHelper.refresh();

		PlaylistStatus status = Audio554136_PlaylistManager.getStatus(this);
		if (status == PlaylistStatus.EXPANDED) {
			expandPlaylist();
		} else if (status == PlaylistStatus.SAVED) {
			loadPlaylist(24 * 3600 * 1000L);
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

	// Persists scroll position and current track whenever the screen leaves the foreground.
	saveListState();

	// Reset here; onRetainCustomNonConfigurationInstance sets it to true on a configuration
	// change.
	retainingInstance = false;
}

@Override
public final void reloadAds() {
	super.reloadAds();
		LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdHelper.loadAd(this, adLayout);

}
@Override
public void onStop() {
	super.onStop();

	// A save is skipped while the manager is already saving or expanding, because an expansion
	// started with SAVE_AFTER_EXPANDING saves on its own.
	if (playlistIsExpandable && !Audio554136_PlaylistManager.isSavingOrExpanding(this)) {
		savePlaylist();
	}

	if (cacheSyncTask != null) {
		cacheSyncTask.cancel(true);
		cacheSyncTask = null;
	}
	
	// Unbinds whenever a bind was at least requested, then clears both flags so the next onStart
	// binds again.
	if (serviceBound || bindRequested) {
		unbindService(playerConnection);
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

	// Dropping these views forces a fresh lookup after restart. With seekBar null, progressUpdater
	// also stops rescheduling itself.
	trackTitleView = null;
	seekBar = null;
	
	stopBlink();
	collapseRefreshAction();
}
@Override
public void onDestroy() {
	// Cancels any running track-info lookup so its callback does not act on a destroyed activity.
	if (trackInfoTask != null) {
    	trackInfoTask.cancel(true);
    	trackInfoTask = null;
	}

	trackInfoItem = null;

	audioService = null;

	super.onDestroy();
}
@Override
public Object onRetainCustomNonConfigurationInstance() {
	// Marks the instance as being replaced by a configuration change; onPause clears the mark.
	retainingInstance = true;
	return super.onRetainCustomNonConfigurationInstance();
}
@Override
public void onSaveInstanceState(Bundle savedInstanceState) {
	super.onSaveInstanceState(savedInstanceState);
	// A pending lookup item is saved so onCreate can restore the dialog state after recreation.
	if (trackInfoItem != null) {
		savedInstanceState.putParcelable(GettingTrackInfo, trackInfoItem);
	}
	savedInstanceState.putString(LastBad7Html, lastBadHtml);
	savedInstanceState.putBoolean(ShowingTrackInfo, showingTrackInfo);

    // The scroll offset is read from the live dialog only while it is showing; otherwise the last
    // stored trackInfoScrollY is kept.
    if (showingTrackInfo && trackInfoView != null) {
    	View scrollView = trackInfoView.findViewById(R.id.scrollview);
    	if (scrollView != null) {
			trackInfoScrollY = scrollView.getScrollY();
        	savedInstanceState.putInt(TrackInfoScrollY, trackInfoScrollY);
    	}
    }

	savedInstanceState.putString(TrackInfoTitle, trackInfoTitle);
	savedInstanceState.putString(TrackInfoAlbum, trackInfoAlbum);
    savedInstanceState.putString(TrackInfoArtist, trackInfoArtist);
    savedInstanceState.putString(TrackInfoYear, trackInfoYear);
    savedInstanceState.putString(TrackInfoShoutcast, trackInfoShoutcast);
    savedInstanceState.putString(TrackInfoDescription, trackInfoDescription);
    
    savedInstanceState.putBoolean(StartProgressWhenActionReady, startProgressWhenReady);
    savedInstanceState.putBoolean(NeedRefreshAction, needRefresh);
    savedInstanceState.putBoolean(PlaylistIsExpandable, playlistIsExpandable);
    savedInstanceState.putString(StatusText, statusText);
}
@Override
protected void onRestoreInstanceState(Bundle savedInstanceState) {
	super.onRestoreInstanceState(savedInstanceState);
	
}
/**
 * Expansion is handed to the playlist manager. A playlist that holds only the folder, modes and id
 * (no tracks) is set as its current playlist, and the intent names the resource arrays and the
 * JSON file. SAVE_AFTER_EXPANDING makes the manager also save the result. The outcome arrives as
 * PLAYLIST_EXPANDED, which PlaylistManagerReceiver handles.
 */
private void expandPlaylist() {
	Intent intent = new Intent("com.mivorio.dev661033.app997082.Audio554136.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio554136_PlaylistManager.class);
	Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
	builder.folder = "Audio554136/playlist_62";
	builder.source = Playlist.PlaylistSource.AUTOMATIC;
	builder.shuffleMode = getShuffleMode();
	builder.repeatMode = getRepeatMode();
	builder.id = getClass().getName();

	Audio554136_PlaylistManager.setCurrentPlaylist(builder.build());

	intent.putExtra("com.mivorio.dev661033.app997082.PlaylistManager.extra.FILES_RES_ID", R.array.Audio554136_track_files);
	intent.putExtra("com.mivorio.dev661033.app997082.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio554136_track_titles);
	intent.putExtra("com.mivorio.dev661033.app997082.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio554136_track_descriptions);
	intent.putExtra("com.mivorio.dev661033.app997082.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio554136_track_types);
	intent.putExtra("com.mivorio.dev661033.app997082.PlaylistManager.extra.FILENAME", "Audio554136_playlist.json");
	intent.putExtra("com.mivorio.dev661033.app997082.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

	startService(intent);

	// Shows refresh progress now, or defers it until the options menu exists.
	expandRefreshAction();
}

/**
 * Does nothing until onCreate has set up the RecyclerView.
 */
private void refreshPlaylistView() {
	if (recyclerView == null) {
		return;
	}

	// The first call creates the adapter with this activity as both click and context-menu
	// listener. Later calls only swap in the new playlist.
	if (recyclerView.getAdapter() == null) {
		recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio554136));
	}
	else {
		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		if (adapter != null) {
			adapter.setPlaylist(playlist);
		}
	}
	restoreListScroll();

	// Autoplay runs only once both the playlist and the service exist. A requested track plays
	// only if the service is stopped, or paused on a different playlist. For example, with the
	// service paused on this same playlist and autoPlayTrack 3, nothing plays and autoPlayTrack is
	// reset to -1. pendingAutoPlay asks for track 0 under the same test.
	if (playlist != null && audioService != null) {
		if (autoPlayTrack >= 0) {
			boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
			if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
				playTrack(autoPlayTrack);
			}
			autoPlayTrack = -1;
		} else if (!pendingAutoPlay) {
			return;
		} else {
			boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
			if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
				playTrack(0);
			}
		}
		pendingAutoPlay = false;
	}
}

@Override
public final void onItemClick(int position) {
	// Negative positions, such as a row no longer bound to an item, are ignored.
	if (position < 0) {
		return;
	}

	playTrack(position);

	getEventName();
	getString(R.string.Audio554136_activity_title);
}

private void playTrack(int position) {
	// The local index moves before the service is checked. If the adapter has no item at that
	// position or the service is not bound, the selection changes but nothing plays.
	if (playlist != null) {
		playlist.setCurrentIndex(position);
	}

	AudioItem item = null;
	PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
	if (adapter != null) {
		item = adapter.getItem(position);
	}

	if (item == null || audioService == null) {
		return;
	}

	// resumePosition 0 and autoResume false make the chosen track start from its beginning rather
	// than a saved position.
	audioService.setPlaylist(playlist);
	audioService.resumePosition = 0;
	audioService.setAutoResume(false);

	Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
	intent.putExtra("com.mivorio.dev661033.app997082.extra.TRACK_INDEX", position);
	startService(intent);

	// Clearing the cached title view makes updateControls fetch the title again. If the service is
	// not bound yet, the same play intent is used to bind, and onServiceConnected updates the
	// controls.
	trackTitleView = null;
	if (!serviceBound) {
		bindRequested = true;
		bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
	} else {
		updateControls();
	}
}
private SharedPreferences getPrefs() {
	// A named preference file for repeat and shuffle, separate from the per-activity
	// getPreferences file used for list position.
	return getSharedPreferences(ACTIVITY_PREFERENCES, Context.MODE_PRIVATE);
}
/**
 * The new repeat mode goes to the service, the local playlist, the indicator and the preferences,
 * in that order. commit writes synchronously, so the next getRepeatMode already sees it. An empty
 * or null message shows no toast.
 */
private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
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
			editor.putString(PREF_REPEAT, repeatMode.name());
			editor.commit();
		}
	}

	if (message != null && message.length() > 0) {
		showToast(message);
	}
}
/**
 * The local playlist is shuffled first. The service's playlist is shuffled only when its order
 * differs from the local one, or when there is no local playlist. If both are the same object, the
 * first shuffle already changed it, so it is not reshuffled a second time.
 */
private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
	if (playlist != null) {
		playlist.shuffleMode = shuffleMode;
		if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
			playlist.shuffle();
		}
	}
	Playlist modified = null;
	if (audioService != null) {
		modified = audioService.getPlaylist();
	}
	if (modified != null) {
		modified.shuffleMode = shuffleMode;
		if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
			if (playlist != null ? !modified.hasSameOrder(playlist) : true) {
				modified.shuffle();
			}
		}
	}
	updateShuffleIndicator(shuffleMode);

	SharedPreferences prefs = getPrefs();
	if (prefs != null) {
		SharedPreferences.Editor editor = prefs.edit();
		if (editor != null) {
			editor.putString(PREF_SHUFFLE, shuffleMode.name());
			editor.commit();
		}
	}

	if (message != null && message.length() > 0) {
		showToast(message);
	}
}
/**
 * The saved preference wins. getSavedRepeatMode returns non-null whenever preferences exist
 * because it defaults to OFF, so the playlist and service fallbacks only apply when getPrefs
 * returns null.
 */
private Playlist.RepeatMode getRepeatMode() {
	Playlist.RepeatMode repeatMode = getSavedRepeatMode();
	if (repeatMode == null) {
		if (playlist != null) {
			repeatMode = playlist.repeatMode;
		} else {
			if (audioService != null) {
				repeatMode = audioService.getRepeatMode();
			}
			else {
				repeatMode = Playlist.RepeatMode.OFF;
			}
		}
	}
	return repeatMode;
}
/**
 * Same precedence as getRepeatMode: the saved preference, which defaults to SEQUENTIAL, then the
 * playlist, then the service, then SEQUENTIAL.
 */
private Playlist.ShuffleMode getShuffleMode() {
	Playlist.ShuffleMode shuffleMode = getSavedShuffleMode();
	if (shuffleMode == null) {
		if (playlist != null) {
			shuffleMode = playlist.shuffleMode;
		} else {
			if (audioService != null) {
				shuffleMode = audioService.getShuffleMode();
			}
			else {
				shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
	}
	return shuffleMode;
}
private Playlist.RepeatMode getSavedRepeatMode() {
	SharedPreferences prefs = getPrefs();
	// valueOf throws IllegalArgumentException if the stored string is not a RepeatMode name.
	return prefs != null ? Playlist.RepeatMode.valueOf(prefs.getString(PREF_REPEAT, Playlist.RepeatMode.OFF.name())) : null;
}
private Playlist.ShuffleMode getSavedShuffleMode() {
	SharedPreferences prefs = getPrefs();
	return prefs != null ? Playlist.ShuffleMode.valueOf(prefs.getString(PREF_SHUFFLE, Playlist.ShuffleMode.SEQUENTIAL.name())) : null;
}
private void restoreListScroll() {
	// Scrolls to the first fully visible row that saveListState recorded, or to 0 when none was
	// saved.
	SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
	if (prefs != null) {
		int listIndex = prefs.getInt(StateListIndex, 0);
		if (layoutManager != null) {
			layoutManager.scrollToPosition(listIndex);
		}
	}
}
private void saveListState() {
	if (layoutManager != null) {
		// findFirstCompletelyVisibleItemPosition returns -1 when no row is fully visible, which is
		// stored as 0. The player state name and current index are stored alongside when a
		// playlist exists.
		int index = layoutManager.findFirstCompletelyVisibleItemPosition();
		int listIndex = index == -1 ? 0 : index;

		SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putInt(StateListIndex, listIndex);
				if (playlist != null) {
					editor.putString(StateListState, playlist.playerState.name());
					editor.putInt(StateListTrack, playlist.getCurrentIndex());
				}
				editor.commit();
			}
		}
	}
}
@Override
public boolean onCreateOptionsMenu(Menu menu) {
	MenuInflater inflater = getMenuInflater();
	inflater.inflate(R.menu.audio_list_options_menu, menu);

	// Sharing is pinned as an always-visible action with its own icon.
	if (showShareAction) {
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

	// The refresh item exists only when the playlist needs refreshing. If expansion started before
	// the menu was built, startProgressWhenReady is set and the progress is shown now.
	if (needRefresh) {
		refreshMenuItem = menu.findItem(R.id.refresh);
		if (startProgressWhenReady)
			expandRefreshAction();
	}
	else {
		refreshMenuItem = null;
		menu.removeItem(R.id.refresh);
	}

	return super.createOptionsMenu(inflater, menu);
}
@Override
public boolean onPrepareOptionsMenu(Menu menu) {
	MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
	if (shuffleItem != null) {
		SubMenu shuffleMenu = shuffleItem.getSubMenu();
		if (shuffleMenu != null) {
			// Any mode other than SEQUENTIAL checks the "shuffle on" entry.
			MenuItem item = shuffleMenu.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL
					? R.id.shuffle_mode_off
					: R.id.shuffle_mode_on);
			if (item != null) {
				item.setChecked(true);
			}
		}
	}

	MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
	if (repeatItem != null) {
		SubMenu repeatMenu = repeatItem.getSubMenu();
		if (repeatMenu != null) {
			int repeatMode = -1;
			// Every repeat mode other than ONE_TRACK and ALL_TRACKS checks the "off" entry.
			switch (getRepeatMode()) {
			case ONE_TRACK:
				repeatMode = R.id.repeat_mode_single;
				break;
			case ALL_TRACKS:
				repeatMode = R.id.repeat_mode_all;
				break;
			default:
				repeatMode = R.id.repeat_mode_off;
				break;
			}

			MenuItem item = repeatMenu.findItem(repeatMode);
			if (item != null) {
				item.setChecked(true);
			}
		}
	}

	return super.onPrepareOptionsMenu(menu);
}
@Override
public boolean onOptionsItemSelected(MenuItem item) {
	boolean handled = false;

	switch (item.getItemId()) {
	case R.id.goto_current_track:
		// With no current track (index -1), a long toast replaces the scroll.
		if (playlist != null && playlist.getCurrentIndex() != -1) {
			layoutManager.scrollToPosition(playlist.getCurrentIndex());
		} else {
			Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
		}
		handled = true;
		break;
	case R.id.refresh:
		// The scroll position is saved first, so the list returns to the same place when the
		// expanded playlist arrives.
		saveListState();

		expandPlaylist();

		getEventName();
		getString(R.string.Audio554136_activity_title);

		handled = true;
		break;
	case R.id.repeat_mode_all:
		if (playlist != null) {
			setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
			handled = true;
		}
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
	// The share text is built from the service when it has a current track: the now-playing text
	// unless it equals no_track, followed by the uri for remote items. Without a current track,
	// the local playlist's current item is used. An empty result falls back to "listening to" plus
	// the app name.
	case R.id.share:
		{
			String nowPlayingText = "";
			if (audioService != null && audioService.hasCurrentTrack()) {
				String track = audioService.getNowPlayingText();
				if (track != null && track.length() > 0) {
					if (!track.equals(getString(R.string.no_track)))
						nowPlayingText = getString(R.string.listening_to, track);
				}
				AudioItem currentItem = audioService.getCurrentItem();
				if (currentItem != null) {
					if (currentItem.isRemote()) {
						if (nowPlayingText.length() > 0)
							nowPlayingText += " ";
						nowPlayingText += currentItem.uri;
					}
				}
			}
			else if (playlist != null && playlist.getCurrentIndex() != -1) {
				nowPlayingText = buildNowPlayingText(playlist.getCurrentItem());
			}
			if (nowPlayingText.length() == 0) {
				nowPlayingText = getString(R.string.listening_to, AppInfo.getAppName(this, themeId));
			}
			Intent shareIntent = new Intent(Intent.ACTION_SEND);
			shareIntent.setType("text/plain");
			shareIntent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
			startActivity(shareIntent);
		}
		handled = true;
		break;
	// For both shuffle entries handled stays false, so super.onOptionsItemSelected also receives
	// the item.
	case R.id.shuffle_mode_off:
		{
			setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
			handled = false;
		}
		break;
	case R.id.shuffle_mode_on:
		{
			setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
			handled = false;
		}
		break;
	// Stop is sent only when the service is bound, but the item counts as handled either way.
	case R.id.stop:
		if (audioService != null) {
			Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
			startService(intent);
		}
		handled = true;
		break;
	}

	return handled || super.onOptionsItemSelected(item);
}
private boolean isThisPlaylistPlaying() {
	// True whenever the bound service holds a playlist that isSamePlaylist matches, whatever the
	// playback state. Many controls use this test to decide between commanding the service and
	// editing the local list.
	return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
}
@Override
public final void onCreateItemContextMenu(ContextMenu menu, int position) {
	String str;

	if (playlist == null)
		return;

	if (!playlist.isValidIndex(position))
		return;

	AudioItem item = playlist.getItem(position);
	if (item != null) {
		menu.setHeaderTitle(item.title);
		menu.add(CONTEXT_MENU_INFO_GROUP_ID, position, 0, R.string.audio_context_menu_track_info);
	} else {
		menu.setHeaderTitle(R.string.audio_context_menu_title);
	}
	// The ringtone entry is offered only when hasTelephony holds.
	if (ringtoneAllowed && hasTelephony()) {
		str = getString(R.string.audio_context_menu_ringtone);
		menu.add(CONTEXT_MENU_RINGTONE_GROUP_ID, position, 0, str);
	}
	if (notificationAllowed) {
		str = getString(R.string.audio_context_menu_notification_sound);
		menu.add(CONTEXT_MENU_NOTIFICATION_GROUP_ID, position, 0, str);
	}
	if (alarmAllowed) {
		str = getString(R.string.audio_context_menu_alarm_sound);
		menu.add(CONTEXT_MENU_ALARM_GROUP_ID, position, 0, str);
	}
	if (shareAllowed) {
		str = getString(R.string.audio_context_menu_share);
		menu.add(CONTEXT_MENU_SHARE_GROUP_ID, position, 0, str);
	}
}
@Override
public boolean onContextItemSelected(MenuItem item) {
	boolean handled = false;

	// -1 is not a track position, so such items go straight to the superclass.
	int position = item.getItemId();
	if (position == -1)
		return super.onContextItemSelected(item);
	AudioItem audioItem = null;

	switch (item.getGroupId()) {
	// The item is stored before the progress dialog is shown, because onPrepareDialog reads
	// trackInfoItem to start the lookup.
	case CONTEXT_MENU_INFO_GROUP_ID:
		handled = true;

		if (playlist == null)
			break;

		audioItem = playlist.getItem(position);
		if (audioItem == null) {
			break;
		}
		trackInfoItem = audioItem;
		showDialog(TRACK_INFO_PROGRESS_DIALOG);
		break;
	// For sound actions the write-settings permission is checked first, then storage permission.
	// ensureStoragePermission performs the action once both are granted.
	case CONTEXT_MENU_RINGTONE_GROUP_ID:
		handled = true;
		if (ringtoneAllowed) {
			if (canWriteSettings()) {
				ensureStoragePermission(CONTEXT_MENU_RINGTONE_GROUP_ID, position);
			}
			else {
				ensureWriteSettings(CONTEXT_MENU_RINGTONE_GROUP_ID, position);
			}
		}
		break;
	case CONTEXT_MENU_NOTIFICATION_GROUP_ID:
		handled = true;
		if (notificationAllowed) {
			if (canWriteSettings()) {
				ensureStoragePermission(CONTEXT_MENU_NOTIFICATION_GROUP_ID, position);
			}
			else {
				ensureWriteSettings(CONTEXT_MENU_NOTIFICATION_GROUP_ID, position);
			}
		}
		break;
	case CONTEXT_MENU_ALARM_GROUP_ID:
		handled = true;
		if (alarmAllowed) {
			if (canWriteSettings()) {
				ensureStoragePermission(CONTEXT_MENU_ALARM_GROUP_ID, position);
			}
			else {
				ensureWriteSettings(CONTEXT_MENU_ALARM_GROUP_ID, position);
			}
		}
		break;
	// Sharing one row uses buildNowPlayingText and falls back to the app name when that yields
	// nothing.
	case CONTEXT_MENU_SHARE_GROUP_ID:
		handled = true;

		if (shareAllowed) {
			Intent shareIntent = null;
			if (playlist == null) {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			} else {
				audioItem = playlist.getItem(position);
				if (audioItem != null) {
					String nowPlayingText = buildNowPlayingText(audioItem);
					if (nowPlayingText.length() == 0) {
						nowPlayingText = getString(R.string.listening_to, AppInfo.getAppName(this, themeId));
					}
					shareIntent = new Intent(Intent.ACTION_SEND);
					shareIntent.setType("text/plain");
					shareIntent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
				} else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			}
			if (shareIntent != null) {
				startActivity(shareIntent);
			}
		}
		break;
	// Only remote tracks that are not live streams can be cached for playback. A play intent for
	// this track is wrapped in a PendingIntent that the cache service fires after the download. A
	// second PendingIntent lets the audio service reload the playlist from its JSON file.
	case CONTEXT_MENU_PLAY_CACHED_GROUP_ID:
		handled = true;

		if (playlist != null) {
			AudioItem track = playlist.getItem(position);
			if (track != null && track.isRemote() && !track.type.isLiveStream()) {
				// Fresh request codes keep these PendingIntents apart: extras are not part of
				// intent matching, and with flags 0 an existing matching PendingIntent would be
				// reused with its old extras.
				int requestCode = IdGenerator.next();

				Playlist currentPlaylist = playlist;
				String title = track.title;

				Intent intent = new Intent("com.mivorio.dev661033.app997082.audio.action.PLAY", null, this, AudioService.class);
				intent.putExtra("com.mivorio.dev661033.app997082.extra.TRACK_INDEX", position);
				intent.putExtra("com.mivorio.dev661033.app997082.extra.PLAYER_TYPE", 0);
				if (currentPlaylist != null) {
					intent.putExtra("com.mivorio.dev661033.app997082.extra.PLAYLIST_ID", currentPlaylist.id);
				}
				intent.putExtra("com.mivorio.dev661033.app997082.extra.PLAYLIST_MANAGER_PREFIX", Audio554136_PlaylistManager.getActionPrefix());
				if (title != null && !title.isEmpty())
					intent.putExtra("com.mivorio.dev661033.app997082.extra.TITLE", title);

				Intent loadIntent = Audio554136_PlaylistManager.createLoadIntent(this, "Audio554136_playlist.json");
				intent.putExtra("com.mivorio.dev661033.app997082.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));

				PendingIntent pendingIntent = PendingIntent.getService(this, requestCode, intent, 0);
				if (pendingIntent != null) {
					// A bound cache service is called directly. Otherwise a DOWNLOAD intent with
					// AUTOPLAY true carries the same PendingIntent.
					if (audioCacheService != null) {
						audioCacheService.startDownload(track.uri, false, true, pendingIntent);
					} else {
						Intent downloadIntent = new Intent("com.mivorio.dev661033.app997082.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
						downloadIntent.putExtra("com.mivorio.dev661033.app997082.extra.FROM_URI", track.uri);
						downloadIntent.putExtra("com.mivorio.dev661033.app997082.extra.AUTOPLAY", true);
						downloadIntent.putExtra("com.mivorio.dev661033.app997082.extra.AUTOPLAY_INTENT", pendingIntent);
						startService(downloadIntent);
					}

					getEventName();
					getString(R.string.Audio554136_activity_title);
				} else {
					Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
				}
			}
		}
		break;
	case CONTEXT_MENU_DOWNLOAD_NOW_GROUP_ID:
		handled = true;
		if (playlist != null) {
			AudioItem track = playlist.getItem(position);
			// Downloads without autoplay. The intent fallback explicitly sets AUTOPLAY false.
			if (track != null && track.isRemote() && !track.type.isLiveStream()) {
				if (audioCacheService != null) {
					audioCacheService.download(track.uri);
				}
				else {
					Intent intent = new Intent("com.mivorio.dev661033.app997082.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
					intent.putExtra("com.mivorio.dev661033.app997082.extra.FROM_URI", track.uri);
					intent.putExtra("com.mivorio.dev661033.app997082.extra.AUTOPLAY", false);
					startService(intent);
				}
			}
		}
		break;
	case CONTEXT_MENU_DOWNLOAD_QUEUE_GROUP_ID:
		handled = true;
		// Queuing needs a bound cache service; without one the item is consumed and nothing
		// happens.
		if (playlist != null && audioCacheService != null) {
			AudioItem track = playlist.getItem(position);
			if (track != null) {
				audioCacheService.download(track.uri);
			}
		}
		break;
	case CONTEXT_MENU_PLAY_GROUP_ID:
		playTrack(position);

		getEventName();
		getString(R.string.Audio554136_activity_title);

		handled = true;
		break;
	case CONTEXT_MENU_RESUME_GROUP_ID:
		playTrack(position);

		getEventName();
		getString(R.string.Audio554136_activity_title);

		handled = true;
		break;
	case CONTEXT_MENU_PAUSE_GROUP_ID:
		// Pause and stop act only when the selected row is the service's current track in this
		// same playlist. Other rows are ignored but still count as handled.
		if (audioService != null && playlist != null) {
			if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
				audioService.resumePosition = 0;
				audioService.setAutoResume(false);

				Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
				startService(intent);
			}
		}
		handled = true;
		break;
	case CONTEXT_MENU_STOP_GROUP_ID:
		if (audioService != null && playlist != null) {
			if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
				audioService.resumePosition = 0;
				audioService.setAutoResume(false);

				Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
				startService(intent);
			}
		}
		handled = true;
		break;
	case CONTEXT_MENU_CLEAR_GROUP_ID:
		// Resets the saved playback progress of the row. If the row is the service's current
		// track, playback also seeks to 0. The list is redrawn only when something was reset.
		boolean shouldUpdate = false;
		if (audioService != null && playlist != null) {
			if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
				audioService.resumePosition = 0;
				audioService.setAutoResume(false);
				audioService.seekTo(0);
				if (audioCacheService != null) {
					audioCacheService.setItemProgress(playlist.getUri(position), 0);
				}
				shouldUpdate = true;
			}
			else if (audioCacheService != null) {
				audioCacheService.setItemProgress(playlist.getUri(position), 0);
				shouldUpdate = true;
			}
			if (shouldUpdate) {
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
		handled = true;
		break;
	case CONTEXT_MENU_DELETE_GROUP_ID:
		if (playlist != null) {
			AudioItem track = playlist.getItem(position);
			if (track != null) {
				// Removes the cached file, directly or through a DELETE intent when the cache
				// service is not bound.
				if (audioCacheService != null) {
					audioCacheService.deleteCacheFile(track.uri);
				}
				else {
					Intent intent = new Intent("com.mivorio.dev661033.app997082.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
					intent.putExtra("com.mivorio.dev661033.app997082.extra.FROM_URI", track.uri);
					startService(intent);
				}
			}
		}
		handled = true;
		break;
	}

	return handled || super.onContextItemSelected(item);
}
private void ensureStoragePermission(int actionType, int actionTrack) {
	// Recorded first, because the permission result arrives later in onRequestPermissionsResult,
	// which reads pendingActionTrack.
	pendingActionType = actionType;
	pendingActionTrack = actionTrack;

	// The action's group id doubles as the permission request code. This is why the ringtone,
	// notification and alarm ids (1, 2, 3) appear as cases in onRequestPermissionsResult.
	if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
			!= PackageManager.PERMISSION_GRANTED) {

		// Should we show an explanation?
		if (ActivityCompat.shouldShowRequestPermissionRationale(this,
				Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

				String message = getString(R.string.file_save_permission_request);
				DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Only the positive button asks the system; cancel, dismissal or any other
						// button clears the pending action.
						switch (which) {
						case DialogInterface.BUTTON_POSITIVE:
							ActivityCompat.requestPermissions(Audio554136.this,
									new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
									pendingActionType);
							break;
						case DialogInterface.BUTTON_NEGATIVE:
							pendingActionType = -1;
							pendingActionTrack = -1;
							break;
						default:
							pendingActionType = -1;
							pendingActionTrack = -1;
							break;
						}
					}
				};
				DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						pendingActionType = -1;
						pendingActionTrack = -1;
					}
				};
				showPermissionDialog(message, clickListener, cancelListener);
		} else {
			// No explanation needed, we can request the permission.
			ActivityCompat.requestPermissions(this,
					new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
					actionType);
		}
	} else {
		// With permission already held, the action runs at once. Only ringtone, notification and
		// alarm map to a sound type; any other type just clears the pending state.
		switch (actionType) {
		case CONTEXT_MENU_RINGTONE_GROUP_ID:
			setAsSound(actionTrack, RingtoneManager.TYPE_RINGTONE);
			break;
		case CONTEXT_MENU_NOTIFICATION_GROUP_ID:
			setAsSound(actionTrack, RingtoneManager.TYPE_NOTIFICATION);
			break;
		case CONTEXT_MENU_ALARM_GROUP_ID:
			setAsSound(actionTrack, RingtoneManager.TYPE_ALARM);
			break;
		}

		pendingActionType = -1;
		pendingActionTrack = -1;
	}
}
private void showPermissionDialog(String message,
								  DialogInterface.OnClickListener clickListener,
								  DialogInterface.OnCancelListener cancelListener) {
	// OK and cancel share one click listener, which tells them apart by the button constant.
	AlertDialog.Builder builder = new AlertDialog.Builder(this)
			.setMessage(message)
			.setPositiveButton(android.R.string.ok, clickListener)
			.setNegativeButton(android.R.string.cancel, clickListener)
			.setOnCancelListener(cancelListener);
	builder.create().show();
}
@Override
public void onRequestPermissionsResult(int requestCode,
									   String permissions[], int[] grantResults) {
	// The request code identifies the sound type, and the track comes from the pending field.
	// Denied or empty results do nothing, and the pending state is cleared in every case,
	// including codes passed to the superclass.
	switch (requestCode) {
	case CONTEXT_MENU_RINGTONE_GROUP_ID:
		if (grantResults.length > 0
				&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
			setAsSound(pendingActionTrack, RingtoneManager.TYPE_RINGTONE);
		}
		break;
	case CONTEXT_MENU_NOTIFICATION_GROUP_ID:
		if (grantResults.length > 0
				&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
			setAsSound(pendingActionTrack, RingtoneManager.TYPE_NOTIFICATION);
		}
		break;
	case CONTEXT_MENU_ALARM_GROUP_ID:
		if (grantResults.length > 0
				&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
			setAsSound(pendingActionTrack, RingtoneManager.TYPE_ALARM);
		}
		break;
	default:
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		break;
	}
	pendingActionType = -1;
	pendingActionTrack = -1;
}
/**
 * Explains the need before sending the user to the system screen that grants write-settings for
 * this package.
 */
private void ensureWriteSettings(int actionType, int actionTrack) {
	pendingActionType = actionType;
	pendingActionTrack = actionTrack;

	String message = getString(R.string.write_settings_permission_request);
	DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
		@Override
		public void onClick(DialogInterface dialog, int which) {
			switch (which) {
			case DialogInterface.BUTTON_POSITIVE:
			{
				// Request code 50 is matched in onActivityResult, which resumes the pending action
				// if the permission was granted.
				Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
				intent.setData(Uri.parse("package:com.mivorio.dev661033.app997082"));
				startActivityForResult(intent, 50);
			}
			break;
			case DialogInterface.BUTTON_NEGATIVE:
				pendingActionType = -1;
				pendingActionTrack = -1;
				break;
			default:
				pendingActionType = -1;
				pendingActionTrack = -1;
				break;
			}
		}
	};
	DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
		@Override
		public void onCancel(DialogInterface dialog) {
			pendingActionType = -1;
			pendingActionTrack = -1;
		}
	};
	showPermissionDialog(message, clickListener, cancelListener);
}
private boolean canWriteSettings() {
	boolean result = true;

	// Before API 23 (M) this permission is granted at install, so the method returns true there.
	if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
		result = Settings.System.canWrite(this);
	}

	return result;
}
/**
 * Clears the lookup state at once, then builds the dialog text on the handler's thread. A missing
 * or empty ShoutcastInfo shows only the track title.
 */
void onTrackInfoReady(final AudioItem item, final ShoutcastInfo si) {
	trackInfoTask = null;
	trackInfoItem = null;

	if (handler != null) {
		handler.post(new Runnable() {
			@Override
			public void run() {
				removeDialog(TRACK_INFO_PROGRESS_DIALOG);

				if (si == null || si == ShoutcastInfo.empty()) {
					trackInfoTitle = item.title;
					trackInfoShoutcast = "";
				}
				else {
					// A song title from the stream is appended after a blank line, e.g. "Station"
					// + eol + eol + "Song". The shoutcast block lists online or offline status
					// (status 0 is offline), listeners, peak, maximum and bitrate, one per line.
					String eol = System.getProperty("line.separator");
					if (si.getSongTitle().length() > 0) {
						trackInfoTitle = item.title + eol + eol + si.getSongTitle();
					} else {
						trackInfoTitle = item.title;
					}
					trackInfoShoutcast =
							getString(si.status == 0 ?
									R.string.metadata_status_offline : R.string.metadata_status_online) +
									eol +
									getString(R.string.metadata_current_listeners, si.currentListeners, si.uniqueListeners) +
									eol +
									getString(R.string.metadata_peak_listeners, si.peakListeners) +
									eol +
									getString(R.string.metadata_max_listeners, si.maxListeners)+
									eol +
									getString(R.string.metadata_bitrate, si.bitrate);
				}
				// Stream results have no artist, album or year, so those sections are hidden. The
				// dialog opens scrolled to the top.
				trackInfoArtist = "";
				trackInfoAlbum = "";
				trackInfoYear = "";
				trackInfoDescription = item.description;
				trackInfoScrollY = 0;

				showingTrackInfo = true;
				showDialog(TRACK_INFO_DIALOG);

				isStatusChanged(item.uri);
			}
		});
	}
}
private boolean isStatusChanged(String html) {
	// True when the uri is non-null and differs from the last uri whose lookup failed or came back
	// offline. A lookup repeated on that same uri gets false and skips the network request.
	return html != null && !html.equals(lastBadHtml);
}
@Override
protected Dialog onCreateDialog(int id) {
	Dialog dialog = null;

	switch (id) {
	case TRACK_INFO_DIALOG:
		// The inflated view is kept in trackInfoView so onPrepareDialog can fill it and
		// onSaveInstanceState can read its scroll offset.
		trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
		dialog = new AlertDialog.Builder(this)
				.setTitle(R.string.track_info_dialog_title)
				.setView(trackInfoView)
				.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Both OK and cancel clear the showing flag, so the dialog is not restored
						// after a configuration change.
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
	case TRACK_INFO_PROGRESS_DIALOG:
		ProgressDialog progress = new ProgressDialog(this);
		progress.setMessage(getString(R.string.getting_track_info));
		progress.setIndeterminate(true);
		// Cancelling the spinner cancels the running lookup and removes the dialog so it is
		// recreated fresh next time. If no task is running, cancel does nothing here.
		progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				if (trackInfoTask != null) {
					trackInfoTask.cancel(true);
					trackInfoTask = null;
					trackInfoItem = null;

					removeDialog(TRACK_INFO_PROGRESS_DIALOG);
				}
			}
		});
		dialog = progress;
		break;
	default:
		dialog = super.onCreateDialog(id);
	}

	return dialog;
}

@Override
protected void onPrepareDialog(int id, Dialog dialog) {
	super.onPrepareDialog(id, dialog);
	switch (id) {
	case TRACK_INFO_DIALOG:
	{
		// Each section (artist, album, year, shoutcast, description) gets the same treatment:
		// heading, divider and text are shown only when the field is non-empty, otherwise all
		// three are hidden. A missing title falls back to track_has_no_title.
		if (showingTrackInfo && trackInfoView != null) {
			TextView view = null;

			view = (TextView)trackInfoView.findViewById(R.id.title_text);
			if (view != null) {
				if (trackInfoTitle != null && trackInfoTitle.length() > 0)
					view.setText(trackInfoTitle);
				else
					view.setText(getString(R.string.track_has_no_title));
			}

			View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
			View artistLine = trackInfoView.findViewById(R.id.artist_line);
			view = (TextView)trackInfoView.findViewById(R.id.artist_text);
			if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
				if (artistHeading != null)
					artistHeading.setVisibility(View.VISIBLE);
				if (artistLine != null)
					artistLine.setVisibility(View.VISIBLE);
				if (view != null) {
					view.setText(trackInfoArtist);
					view.setVisibility(View.VISIBLE);
				}
			} else {
				if (artistHeading != null)
					artistHeading.setVisibility(View.GONE);
				if (artistLine != null)
					artistLine.setVisibility(View.GONE);
				if (view != null)
					view.setVisibility(View.GONE);
			}

			View albumHeading = trackInfoView.findViewById(R.id.album_heading);
			View albumLine = trackInfoView.findViewById(R.id.album_line);
			view = (TextView)trackInfoView.findViewById(R.id.album_text);
			if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
				if (albumHeading != null)
					albumHeading.setVisibility(View.VISIBLE);
				if (albumLine != null)
					albumLine.setVisibility(View.VISIBLE);
				if (view != null) {
					view.setText(trackInfoAlbum);
					view.setVisibility(View.VISIBLE);
				}
			} else {
				if (albumHeading != null)
					albumHeading.setVisibility(View.GONE);
				if (albumLine != null)
					albumLine.setVisibility(View.GONE);
				if (view != null)
					view.setVisibility(View.GONE);
			}

			View yearHeading = trackInfoView.findViewById(R.id.year_heading);
			View yearLine = trackInfoView.findViewById(R.id.year_line);
			view = (TextView)trackInfoView.findViewById(R.id.year_text);
			if (trackInfoYear != null && trackInfoYear.length() > 0) {
				if (yearHeading != null)
					yearHeading.setVisibility(View.VISIBLE);
				if (yearLine != null)
					yearLine.setVisibility(View.VISIBLE);
				if (view != null) {
					view.setText(trackInfoYear);
					view.setVisibility(View.VISIBLE);
				}
			} else {
				if (yearHeading != null)
					yearHeading.setVisibility(View.GONE);
				if (yearLine != null)
					yearLine.setVisibility(View.GONE);
				if (view != null)
					view.setVisibility(View.GONE);
			}

			View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
			View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
			view = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
			if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
				if (shoutcastHeading != null)
					shoutcastHeading.setVisibility(View.VISIBLE);
				if (shoutcastLine != null)
					shoutcastLine.setVisibility(View.VISIBLE);
				if (view != null) {
					view.setText(trackInfoShoutcast);
					view.setVisibility(View.VISIBLE);
				}
			} else {
				if (shoutcastHeading != null)
					shoutcastHeading.setVisibility(View.GONE);
				if (shoutcastLine != null)
					shoutcastLine.setVisibility(View.GONE);
				if (view != null)
					view.setVisibility(View.GONE);
			}

			View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
			View descriptionLine = trackInfoView.findViewById(R.id.description_line);
			view = (TextView)trackInfoView.findViewById(R.id.description_text);
			if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
				if (descriptionHeading != null)
					descriptionHeading.setVisibility(View.VISIBLE);
				if (descriptionLine != null)
					descriptionLine.setVisibility(View.VISIBLE);
				if (view != null) {
					view.setText(trackInfoDescription);
					view.setVisibility(View.VISIBLE);

					// Restore the scroll position once the dialog has been laid out
					final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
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
				if (descriptionHeading != null)
					descriptionHeading.setVisibility(View.GONE);
				if (descriptionLine != null)
					descriptionLine.setVisibility(View.GONE);
				if (view != null)
					view.setVisibility(View.GONE);
			}
		}
	}
	break;
	case TRACK_INFO_PROGRESS_DIALOG:
		// Preparing the progress dialog starts the lookup for the item stored by
		// onContextItemSelected. Live streams query stream metadata, asset tracks read tags from
		// an asset descriptor, and other tracks read tags from the file uri.
		final AudioItem item = trackInfoItem;
		if (item != null) {
			if (item.type.isLiveStream()) {
				// A stream whose last lookup failed or was offline is not queried again; the
				// dialog opens at once with empty stream info.
				if (isStatusChanged(item.uri)) {
					trackInfoItem = item;
					MetadataTask.LoadCallback completeCallback = new MetadataTask.LoadCallback() {
						@Override
						public void onLoaded(ShoutcastInfo si) {
							// A null, empty or offline result marks the uri as bad. Any other
							// result clears the mark so the next lookup is allowed.
							if (si == null || si == ShoutcastInfo.empty() || si.status == 0) {
								lastBadHtml = item.uri;
							} else {
								lastBadHtml = null;
							}
							onTrackInfoReady(item, si);
						}

						@Override
						public void onError(String url, int code) {
							// Only error codes -3 and -1 mark the uri as bad; other codes leave it
							// eligible.
							if (code == -3 || code == -1) {
								lastBadHtml = url;
							}
						}
					};
					MetadataTask task = new MetadataTask(completeCallback);
					trackInfoTask = task;
					task.execute(new String[]{item.uri});
				} else {
					onTrackInfoReady(item, ShoutcastInfo.empty());
				}
			} else {
				trackInfoItem = item;
				// Tag results arrive here. A null TrackInfo leaves artist, album and year empty,
				// so those sections are hidden.
				TrackInfoCallback callback = new TrackInfoCallback() {
					@Override
					public void onTrackInfo(TrackInfo info) {
						trackInfoTask = null;
						trackInfoItem = null;
						removeDialog(TRACK_INFO_PROGRESS_DIALOG);

						trackInfoTitle = item.title;
						if (info != null) {
							trackInfoArtist = info.artist;
							trackInfoAlbum = info.album;
							trackInfoYear = info.year;
						} else {
							trackInfoArtist = "";
							trackInfoAlbum = "";
							trackInfoYear = "";
						}
						trackInfoShoutcast = "";
						trackInfoDescription = item.description;

						trackInfoScrollY = 0;
						showingTrackInfo = true;
						showDialog(TRACK_INFO_DIALOG);
					}
				};
				if (item.isAsset()) {
					AssetInfoTask task = new AssetInfoTask(callback);
					trackInfoTask = task;
					try {
						String source = item.uri;
						// Asset paths are relative to the playlist folder. For example, folder
						// "Audio554136/playlist_62" and uri "a.mp3" open
						// "Audio554136/playlist_62/a.mp3". An empty folder means the uri is opened
						// as is.
						String folder = playlist != null ? playlist.folder : "Audio554136/playlist_62";
						if (folder == null || "".equals(folder))
							folder = null;
						if (folder != null) {
							source = folder + "/" + source;
						}
						AssetFileDescriptor afd = getAssets().openFd(source);
						task.execute(new AssetFileDescriptor[]{afd});
					} catch (IOException e) {
						e.printStackTrace();

						trackInfoTask = null;
						trackInfoItem = null;
						if (handler != null) {
							handler.post(new Runnable() {
								@Override
								public void run() {
									removeDialog(TRACK_INFO_PROGRESS_DIALOG);
								}
							});
						}
					}
				} else {
					FileInfoTask task = new FileInfoTask(callback);
					trackInfoTask = task;
					task.execute(new String[]{item.uri});
				}
			}
		}
		else {
			// With nothing to look up, the spinner is removed on the next loop pass.
			if (handler != null) {
				handler.post(new Runnable() {
					@Override
					public void run() {
						removeDialog(TRACK_INFO_PROGRESS_DIALOG);
					}
				});
			}
		}
		break;
	}
}
@Override
public void onActivityResult(int requestCode, int resultCode, Intent data) {
	// Returning from the write-settings screen: if the permission is now granted and an action is
	// still pending, the chain continues to the storage check. Otherwise the pending action is
	// dropped.
	if (requestCode == 50) {
		if (canWriteSettings()) {
			if (pendingActionType != -1 && pendingActionTrack != -1) {
				ensureStoragePermission(pendingActionType, pendingActionTrack);
			}
		}
		else {
			pendingActionType = -1;
			pendingActionTrack = -1;
		}
	}
	super.onActivityResult(requestCode, resultCode, data);
}
/**
 * Defaults to true when no TelephonyManager is available; a phone type of NONE returns false.
 */
private boolean hasTelephony() {
	boolean result = true;

	TelephonyManager telephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
	if (telephonyManager != null) {
		result = telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	return result;
}
private void setAsSound(int position, int toneType) {
	// The checks run in order: storage mounted, playlist present, valid index, not a live stream,
	// and, for ringtones only, telephony. Each failure shows its own toast. The work itself is
	// done by SetRingtoneService with the item, the playlist folder and the sound type.
	if (isStorageMounted()) {
		if (playlist != null) {
			AudioItem item = null;
			if (playlist.isValidIndex(position)) {
				item = playlist.getItem(position);
			}
			if (item != null) {
				if (item.type.isLiveStream()) {
					Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(toneType)), Toast.LENGTH_LONG).show();
					return;
				}

				if (!hasTelephony() && toneType == RingtoneManager.TYPE_RINGTONE) {
					Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
					return;
				}

				Intent intent = new Intent(this, SetRingtoneService.class);
				intent.putExtra("com.mivorio.dev661033.app997082.SetRingtoneService.AUDIO_ITEM", item);
				intent.putExtra("com.mivorio.dev661033.app997082.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
				intent.putExtra("com.mivorio.dev661033.app997082.SetRingtoneService.RINGTONE_TYPE", toneType);
				startService(intent);
			} else {
				Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
		}
	} else {
		String str = getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(toneType));
		Toast.makeText(this, str, Toast.LENGTH_LONG).show();
	}
}
/**
 * Maps the three RingtoneManager types to display names; any other type throws
 * IllegalArgumentException.
 */
private String getSoundTypeName(int type) {
	int nameId = -1;
	switch (type) {
	case RingtoneManager.TYPE_RINGTONE:
		nameId = R.string.ringtone;
		break;
	case RingtoneManager.TYPE_NOTIFICATION:
		nameId = R.string.notification_sound;
		break;
	case RingtoneManager.TYPE_ALARM:
		nameId = R.string.alarm_sound;
		break;
	default:
		throw new IllegalArgumentException("Invalid type: " + type);
	}
	return getString(nameId);
}

/**
 * True only when external storage state is MEDIA_MOUNTED; read-only or removed storage counts as
 * unmounted.
 */
private static boolean isStorageMounted() {
    return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
}
private String buildNowPlayingText(AudioItem item) {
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
			// Example: title "Song", album "A", no artist, year "1999" gives "Song (A, 1999)". A
			// shareable uri is appended after a space.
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
				}
				else if (hasArtist) {
					text += artist;
					if (hasYear) {
						text += ", " + year;
					}
				}
				else if (hasYear) {
					text += year;
				}
				text += ")";
			}

			if (item.isRemote()) {
				if (text.length() > 0)
					text += " ";
				nowPlayingText = text + item.uri;
			} else {
				nowPlayingText = text;
			}
		}
		else {
			// Without a title, the uri alone is used, for local tracks too.
			String uri = item.uri;
			if (uri != null && uri.length() > 0) {
				nowPlayingText = item.uri;
			}
		}
	}
	// The result is wrapped in listening_to only when some text was built.
	return nowPlayingText.length() > 0 ? getString(R.string.listening_to, nowPlayingText) : nowPlayingText;
}
@Override
public void onClick(View view) {
	if (view == null)
		return;

	int id = view.getId();

	// Play sends the local current index, or 0 without a playlist, with player type 0. Unlike
	// playTrack it leaves autoResume as it is.
	if (id == R.id.play) {
		if (audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.resumePosition = 0;

			Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			intent.putExtra("com.mivorio.dev661033.app997082.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
			intent.putExtra("com.mivorio.dev661033.app997082.extra.PLAYER_TYPE", 0);
			startService(intent);

			getEventName();
			getString(R.string.Audio554136_activity_title);
		}
	} else if (id == R.id.pause) {
		if (audioService != null) {
			Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
			startService(intent);
		}
	} else if (id == R.id.stop) {
		if (audioService != null) {
			Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
			startService(intent);
		}
	} else if (id == R.id.prev) {
		// When the service holds this playlist, previous and next go to the service. Otherwise
		// only the local selection moves and the list is redrawn.
		if (isThisPlaylistPlaying()) {
			Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
			startService(intent);
		}
		else {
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
	} else if (id == R.id.next) {
		if (isThisPlaylistPlaying()) {
			Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
			startService(intent);
		}
		else {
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
	}
	else if (id == R.id.indicator_shuffle) {
		// The shuffle button toggles between SEQUENTIAL and SHUFFLE, using the effective mode from
		// getShuffleMode.
		if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
			setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
		}
		else {
			setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
		}
	}
	else if (id == R.id.indicator_repeat) {
		// The repeat button cycles OFF → ONE_TRACK → ALL_TRACKS → OFF, with a toast for each step.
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
		}
	}
}
/**
 * Before the options menu exists there is no item to expand. The request is remembered in
 * startProgressWhenReady and replayed by onCreateOptionsMenu.
 */
private void expandRefreshAction() {
	if (refreshMenuItem != null) {
		MenuItemCompat.expandActionView(refreshMenuItem);
		startProgressWhenReady = false;
	} else {
		startProgressWhenReady = true;
	}
}
private void collapseRefreshAction() {
	if (refreshMenuItem != null) {
		MenuItemCompat.collapseActionView(refreshMenuItem);
	}

	// Cleared in all cases so a later menu rebuild does not show progress again.
	startProgressWhenReady = false;
}
private void updateControls() {
	// The seek bar is looked up on each call. Without it the method does nothing, so the controls
	// stay as they are until the layout provides one.
	seekBar = (SeekBar)findViewById(R.id.seekbar);
	if (seekBar != null) {

		// When the service is missing or holds another playlist, the bar resets to a disabled,
		// zeroed "no track" state and the list is redrawn.
		if (audioService == null || !isThisPlaylistPlaying()) {
			seekBar.setEnabled(false);
			seekBar.setProgress(0);
			setPlaying(false);
			setCurrentTime("0:00");
			setTotalTime("0:00");
			setTrackTitle(getString(R.string.no_track));
			stopBlink();

			RecyclerView.Adapter adapter = recyclerView.getAdapter();
			if (adapter != null) {
				adapter.notifyDataSetChanged();
			}

			return;
		}

		seekBar.setEnabled(true);

		if (audioService.hasCurrentTrack()) {
			seekBar.setMax(audioService.getDuration());
			// The title comes from the service only when no title view is cached or the shown text
			// is empty or no_track, so a title already set by a broadcast is kept.
			if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
				String title = audioService.getNowPlayingText();
				setTrackTitle(title);
			}

			// -1 means the service has no position or duration yet; those show as "0:00".
			int position = audioService.getPosition();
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

			// Starts the one-second progress loop; progressUpdater keeps rescheduling itself while
			// playback continues.
			if (audioService.isPlaying()) {
				seekBar.postDelayed(progressUpdater, 1000);
			}
		}
		else {
			seekBar.setProgress(0);
		}

		seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
			}

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
			}

			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				// Only drags by the user seek, and only when the service holds this playlist. The
				// elapsed time follows the drag either way.
				if (fromUser && audioService != null) {
					if (isThisPlaylistPlaying()) {
						audioService.seekTo(progress);
					}
					setCurrentTime(TimeFormatter.format(progress));
				}
			}
		});

		setPlaying(audioService.isPlaying());
	}
}
private void loadPlaylist(long maxAgeMillisecs) {
	// The manager reads the JSON file; maxAgeMillisecs is passed through for it to judge whether
	// the saved copy is recent enough. The result arrives as PLAYLIST_LOADED or
	// PLAYLIST_NOT_LOADED.
	Intent intent = new Intent("com.mivorio.dev661033.app997082.Audio554136.PlaylistManager.action.LOAD", null, this, Audio554136_PlaylistManager.class);
	intent.putExtra("com.mivorio.dev661033.app997082.PlaylistManager.extra.FILENAME", "Audio554136_playlist.json");
	intent.putExtra("com.mivorio.dev661033.app997082.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillisecs);
	startService(intent);
}
private void savePlaylist() {
	// The playlist is handed over through the manager's static current playlist before the SAVE
	// intent starts the service, so the manager can read it.
	Intent intent = new Intent("com.mivorio.dev661033.app997082.Audio554136.PlaylistManager.action.SAVE", null, this, Audio554136_PlaylistManager.class);
	intent.putExtra("com.mivorio.dev661033.app997082.PlaylistManager.extra.FILENAME", "Audio554136_playlist.json");

	Audio554136_PlaylistManager.setCurrentPlaylist(playlist);

	startService(intent);
}

// Hands the new playlist to the audio service, keeping the current track if the service plays a matching playlist.
private void syncServicePlaylist(Playlist newPlaylist) {
	// If the service's playlist equals this activity's playlist, only the player state is copied.
	// If it is a different playlist altogether, the method returns without touching the service.
	if (audioService != null && newPlaylist != null) {
		Playlist existingPlaylist = audioService.getPlaylist();
		if (existingPlaylist != null) {
			if (!existingPlaylist.isEqualTo(playlist)) {
				if (!existingPlaylist.isSamePlaylist(newPlaylist)) {
					return;
				}
				// The service's index is kept if it still points at the item the service is
				// playing. Otherwise the playing item is looked up in the new playlist, first as
				// an item and then by uri. For example, a track at index 4 in the old list that
				// sits at index 2 in the new one makes the new current index 2.
				int currentIndex = existingPlaylist.getCurrentIndex();
				if (currentIndex == -1 || !AudioItem.same(existingPlaylist.getItem(currentIndex), audioService.getCurrentItem())) {
					AudioItem current = audioService.getCurrentItem();
					if (current != null) {
						currentIndex = newPlaylist.indexOf(current);
						if (currentIndex == -1) {
							currentIndex = newPlaylist.indexOf(current.uri);
						}
					} else {
						currentIndex = -1;
					}
				}
				if (newPlaylist.isValidIndex(currentIndex)) {
					newPlaylist.setCurrentIndex(currentIndex);
				}
			}
			newPlaylist.playerState = audioService.getState();
		}
		audioService.setPlaylist(newPlaylist);
		audioService.resumePosition = 0;
	}
}

private boolean isCachedFileAvailable(String path) {
	// Resolves the name through the cache service and checks that the file exists. Without a cache
	// service or with an empty path the result is false.
	return audioCacheService != null && path != null && path.length() > 0 && new File(audioCacheService.getItemPath(path)).exists();
}

private void setPlaying(boolean playing) {
	// The pause button shows only if playback is reported and the service holds this playlist; in
	// every other case the play button shows.
	playing = playing && isThisPlaylistPlaying();

    if (playButton == null)
	    playButton = (ImageButton)findViewById(R.id.play);
    if (playButton != null) {
	    if (playing) {
	        playButton.setVisibility(View.GONE);
	    } else {
	        playButton.setVisibility(View.VISIBLE);
	    }
    }

    if (pauseButton == null)
	    pauseButton = (ImageButton)findViewById(R.id.pause);
    if (pauseButton != null) {
	    if (playing) {
	        pauseButton.setVisibility(View.VISIBLE);
	    } else {
	        pauseButton.setVisibility(View.GONE);
	    }
    }
}

private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
	ImageButton imageButton = (ImageButton)findViewById(R.id.indicator_shuffle);
	if (imageButton != null) {
		// SHUFFLE tints the current icon with the accent. Every other mode restores the default
		// icon with the secondary tint.
		switch (shuffleMode) {
		case SHUFFLE:
			imageButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
			break;
		default:
			imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
			imageButton.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
			break;
		}
	}
}
private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
	ImageView imageView = (ImageView)findViewById(R.id.indicator_repeat);
	if (imageView != null) {
		// ONE_TRACK uses the repeat-one icon. ALL_TRACKS keeps the plain icon but takes the accent
		// color, which is how it differs from OFF.
		switch (repeatMode) {
		case OFF:
			imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
			imageView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
			break;
		case ONE_TRACK:
			imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
			imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
			break;
		case ALL_TRACKS:
			imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
			imageView.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
			imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
			break;
		default:
			imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
			imageView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
			break;
		}
	}
}
private Toast toast = null;
/**
 * One Toast is reused, so quick repeated taps replace the text instead of queuing several toasts.
 */
private void showToast(String message) {
	if (message == null || message.length() <= 0)
		return;
	if (toast == null) {
		toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
	}
	if (toast != null) {
		toast.setText(message);
		toast.show();
	}
}
private void setTotalTime(String duration) {
	if (totalTimeView == null) {
		totalTimeView = (TextView)findViewById(R.id.time_total);
	}
	if (totalTimeView != null) {
		totalTimeView.setText(duration);
	}
}
private void setCurrentTime(String duration) {
	if (currentTimeView == null) {
		currentTimeView = (TextView)findViewById(R.id.time_current);
	}
	if (currentTimeView != null) {
		currentTimeView.setText(duration);
	}
}
private void setTrackTitle(String title) {
	// statusText is recorded even when no title view exists, so the text survives until the view
	// can show it.
	statusText = title;
	
	if (trackTitleView == null) {
		trackTitleView = (TextView)findViewById(R.id.track_title);
	}
	if (trackTitleView != null) {
		trackTitleView.setText(title);
	}
}
private void stopBlink() {
	// Forces the elapsed time visible after stopping, so blinking never leaves it hidden.
	if (blinkTimer != null && currentTimeView != null) {
		blinkTimer.stop();
		currentTimeView.setVisibility(View.VISIBLE);
	}
}
@Override
protected final String getActivityType() {
	return "Audio";
}
// Toggles the elapsed time view while playback is paused.
private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
	@Override
	public void run() {
		// Each tick shows or hides the elapsed time and flips blinkState for the next tick.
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
private Runnable progressUpdater = new Runnable() {
	@Override
	public void run() {
		// Updates the bar and elapsed time once per second while the service is playing. The chain
		// ends when playback stops, the service is gone or onStop clears seekBar. A -1 position is
		// passed to the bar, which clamps it to its minimum, and the time shows "0:00".
		if (audioService != null) {
			if (seekBar != null) {
				int position = audioService.getPosition();
				if (position != -1) {
					seekBar.setProgress(position);
					setCurrentTime(TimeFormatter.format(position));
				} else {
					seekBar.setProgress(position);
					setCurrentTime("0:00");
				}
				if (audioService.isPlaying()) {
					seekBar.postDelayed(progressUpdater, 1000L);
				}
			}
		}
	}
};
/**
 * Created with the activity on its own thread, so posted runnables run there; track-info results
 * use it to touch dialogs.
 */
private final Handler handler = new Handler();
private int displayRotation = -1;
@Override
protected void onUserLeaveHint() {
}
public class SetRingtoneReceiver extends BroadcastReceiver {
	public SetRingtoneReceiver() {
	}
	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		if (!"com.mivorio.dev661033.app997082.SetRingtoneService.RINGTONE_SET".equals(action)) {
			"com.mivorio.dev661033.app997082.SetRingtoneService.ERROR".equals(action);
		}
	}
}
public class PlaylistManagerReceiver extends BroadcastReceiver {
	public PlaylistManagerReceiver() {
	}
	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		if ("com.mivorio.dev661033.app997082.Audio554136.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
			// Whether the service should receive the new playlist is decided against the old
			// playlist, so it must be computed before the field is replaced. The saved repeat and
			// shuffle modes override the ones that come with the loaded playlist.
			boolean playingPlaylist = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
			Playlist.RepeatMode repeatMode = getRepeatMode();
			Playlist.ShuffleMode shuffleMode = getShuffleMode();
			Playlist newPlaylist = Audio554136_PlaylistManager.getCurrentPlaylist();
			if (newPlaylist != null) {
				playlist = newPlaylist;
				playlist.repeatMode = repeatMode;
				playlist.shuffleMode = shuffleMode;
				syncServicePlaylist(playlist);

				refreshPlaylistView();
				updateShuffleIndicator(getShuffleMode());
				updateRepeatIndicator(getRepeatMode());

				// The loaded playlist is written back through the manager right after it is shown.
				savePlaylist();

				if (playingPlaylist) {
					audioService.setPlaylist(playlist);
					audioService.resumePosition = 0;
				}

				updateControls();

				// A paused service gets the blinking time display right away.
				if (audioService != null && isThisPlaylistPlaying()) {
					if (audioService.getState() == AudioService.PlaybackState.Paused) {
						if (blinkTimer != null)
							blinkTimer.start();
					}
				}
			}
		}
		else if ("com.mivorio.dev661033.app997082.Audio554136.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
			// With no usable saved copy, the playlist is expanded from scratch.
			expandPlaylist();
		}
		else if ("com.mivorio.dev661033.app997082.Audio554136.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
			// Same as the loaded case except for the save, which the manager already performs
			// because expandPlaylist sets SAVE_AFTER_EXPANDING. The refresh progress is collapsed
			// at the end in every case.
			boolean playingPlaylist = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
			Playlist.RepeatMode repeatMode = getRepeatMode();
			Playlist.ShuffleMode shuffleMode = getShuffleMode();
			Playlist newPlaylist = Audio554136_PlaylistManager.getCurrentPlaylist();
			if (newPlaylist != null) {
				playlist = newPlaylist;
				playlist.repeatMode = repeatMode;
				playlist.shuffleMode = shuffleMode;
				syncServicePlaylist(playlist);

				refreshPlaylistView();
				updateShuffleIndicator(getShuffleMode());
				updateRepeatIndicator(getRepeatMode());

				if (playingPlaylist) {
					audioService.setPlaylist(playlist);
					audioService.resumePosition = 0;
				}
			}

			collapseRefreshAction();
		}
		else if ("com.mivorio.dev661033.app997082.Audio554136.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
		}
		else if ("com.mivorio.dev661033.app997082.Audio554136.PlaylistManager.broadcast.ERROR".equals(action)) {
			// The status extra names a PlaylistStatus. Only an expansion error collapses the
			// refresh progress; load and save errors change nothing here.
			String status = intent.getStringExtra("com.mivorio.dev661033.app997082.PlaylistManager.extra.STATUS");
			if (status != null) {
				PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
				switch (playlistStatus) {
				case ERROR_EXPANDING:
					collapseRefreshAction();
					break;
				case ERROR_LOADING:
					break;
				case ERROR_SAVING:
					break;
				}
			}
		}
	}
}
public class AudioCacheServiceReceiver extends BroadcastReceiver {
	public AudioCacheServiceReceiver() {
		
	}
	@Override
	public void onReceive(Context context, Intent intent) {
	}
}
public class AudioServiceReceiver extends BroadcastReceiver {
	public AudioServiceReceiver() {
		
	}
	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();

		// Broadcasts are ignored unless the bound service holds this playlist, so playback of
		// another playlist never changes these controls.
		if (!isThisPlaylistPlaying())
			return;

		if ("com.mivorio.dev661033.app997082.broadcast.STATE_CHANGED".equals(action)) {
			String stateStr = intent.getStringExtra("com.mivorio.dev661033.app997082.extra.STATE");
			intent.getIntExtra("com.mivorio.dev661033.app997082.extra.PLAYER_TYPE", 0);

			AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateStr);
			// Playing refreshes all controls and stops blinking. Paused starts blinking. Preparing
			// shows the new title and resets time. Stopped resets time, buttons and blinking and
			// blanks a real title. The list is then redrawn so row states follow.
			switch (state) {
			case Playing:
				updateControls();
				setPlaying(true);
				stopBlink();
				break;
			case Paused:
				setPlaying(false);
				if (blinkTimer != null)
					blinkTimer.start();
				break;
			case Preparing:
				if (audioService != null)
					setTrackTitle(audioService.getNowPlayingText());
				setPlaying(true);
				stopBlink();
				if (seekBar != null)
					seekBar.setProgress(0);
				setCurrentTime("0:00");
				break;
			case Stopped:
				if (seekBar == null)
					seekBar = (SeekBar) findViewById(R.id.seekbar);
				if (seekBar != null)
					seekBar.setProgress(0);
				setCurrentTime("0:00");
				setPlaying(false);
				stopBlink();
				if (statusText != null && !statusText.equals(getString(R.string.no_track)))
					setTrackTitle("");
				break;
			}

			RecyclerView.Adapter adapter = recyclerView.getAdapter();
			if (adapter != null) {
				adapter.notifyDataSetChanged();
			}
		}
		else if ("com.mivorio.dev661033.app997082.broadcast.POSITION_CHANGED".equals(action)) {
			// The broadcast position is in the same units as the seek bar and is formatted by
			// TimeFormatter for the time text.
			if (seekBar != null)
			{
				int position = intent.getIntExtra("com.mivorio.dev661033.app997082.extra.SEEK_POSITION", 0);
				seekBar.setProgress(position);
				setCurrentTime(TimeFormatter.format(position));
			}
		}
		else if ("com.mivorio.dev661033.app997082.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
			String status = intent.getStringExtra("com.mivorio.dev661033.app997082.extra.NOW_PLAYING_TEXT");
			// An empty text shows no_track. A non-empty text that arrives after playback stopped,
			// while a real title is shown, blanks the title instead.
			if (status != null && status.length() != 0) {
				if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped && statusText != null && !statusText.equals(getString(R.string.no_track))) {
					status = "";
				}
			}
			else {
				status = getString(R.string.no_track);
			}
			setTrackTitle(status);
		}
		else if ("com.mivorio.dev661033.app997082.broadcast.TRACK_CHANGED".equals(action)) {
		}
		else if ("com.mivorio.dev661033.app997082.broadcast.ERROR".equals(action)) {
			String error = intent.getStringExtra("com.mivorio.dev661033.app997082.extra.ERROR_MESSAGE");
			// The error message replaces the title; a broadcast without a message changes nothing.
			if (error != null)
				setTrackTitle(error);
		}
	}
}
private ServiceConnection playerConnection = new ServiceConnection() {
    @Override
    public void onServiceConnected(ComponentName className, IBinder service) {
    	// The binder holds a reference to the service. After controls and indicators are updated,
    	// a paused service starts the blinking time display.
    	ServiceBinder binder = (ServiceBinder) service;
    	audioService = (AudioService) binder.serviceReference.get();
        serviceBound = true;

		updateControls();

		if (audioService != null && isThisPlaylistPlaying()) {
			if (audioService.getState() == AudioService.PlaybackState.Paused) {
				if (blinkTimer != null)
					blinkTimer.start();
			}
		}
    	
    	// A service with no playlist, or an empty one, takes this playlist. If it already holds
    	// the same playlist, the activity adopts the service's instance so current index and state
    	// follow the service, and the adapter is switched to it.
    	if (playlist != null && audioService != null) {
    		Playlist audioServicePlaylist = audioService.getPlaylist();
    		if (audioServicePlaylist == null || audioServicePlaylist.size() == 0) {
    			audioService.setPlaylist(playlist);
				audioService.resumePosition = 0;
				audioService.setAutoResume(false);
    		}
    		else if (playlist.isSamePlaylist(audioServicePlaylist)){
    			playlist = audioServicePlaylist;
    			audioService.resumePosition = 0;
    			audioService.setAutoResume(false);

    			PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
    			if (adapter != null) {
    				adapter.setPlaylist(audioServicePlaylist);
    			}
    		}

    		// A pending autoplay runs here without the stopped/paused test that
    		// refreshPlaylistView applies, and both autoplay markers are cleared afterwards.
    		if (autoPlayTrack >= 0) {
				playTrack(autoPlayTrack);
				autoPlayTrack = -1;
    			pendingAutoPlay = false;
    		}
    		else if (pendingAutoPlay) {
    			playTrack(0);
    			pendingAutoPlay = false;
    		}
    	}

		updateShuffleIndicator(getShuffleMode());
		updateRepeatIndicator(getRepeatMode());
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
        // Only the flag is cleared; audioService keeps its last reference until onDestroy.
        serviceBound = false;
    }
};
private ServiceConnection cacheConnection = new ServiceConnection() {
    @Override
    public void onServiceConnected(ComponentName className, IBinder service) {
    	ServiceBinder binder = (ServiceBinder) service;
    	// On connect, the cache service is pointed at the shared cache file and this playlist's
    	// own cache file is merged into it.
    	audioCacheService = (AudioCacheService) binder.serviceReference.get();
		cacheServiceBound = true;

    	audioCacheService.setCurrentCache("audio_cache.dat");
    	audioCacheService.mergeCache("Audio554136_cache.dat");
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
    	cacheServiceBound = false;
		loader = null;
    }
};
// Brings the cache state of each playlist track in line with the files on storage and the player state.
final class CacheSyncTask extends AsyncTask {
	/**
	 * Read from the worker thread in doInBackground and on the main thread in onPostExecute.
	 */
	Audio554136 activity;

	@Override
	protected final void onPostExecute(Object result) {
		// The result is the Boolean from doInBackground. The list is redrawn only if something
		// changed and the task was not cancelled.
		Boolean changed = (Boolean) result;
		if (!isCancelled() && changed && activity.recyclerView != null) {
			RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
			if (adapter != null) {
				adapter.notifyDataSetChanged();
			}
		}
	}

	@Override
	protected final Object doInBackground(Object[] params) {
		Playlist currentPlaylist = activity.playlist;
		boolean changed = false;
		// For each cached track: the cached flag is cleared when the file is missing or caching is
		// disabled. A DOWNLOADED entry is flagged if its file exists, otherwise reset to NONE.
		// With auto-download on, QUEUED remote tracks that are not live streams are downloaded.
		// PLAYING or STREAMING entries that are not the current track become STOPPED.
		if (currentPlaylist != null && activity.audioCacheService != null) {
			boolean storageAvailable = CacheSettings.isCacheEnabled();
			boolean downloadAllowed = CacheSettings.isAutoDownloadEnabled();
			if (activity.audioService != null) {
				boolean samePlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
				AudioItem currentItem = samePlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
				int count = activity.playlist.size();
				changed = false;
				for (int i = 0; i < count && !isCancelled(); i++) {
					AudioItem track = activity.playlist.getItem(i);
					if (track != null) {
						String uri = track.uri;
						boolean isCurrent = track.matches(currentItem);
						if (activity.audioCacheService.containsItem(uri)) {
							CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
							if (cacheItem.cached) {
								if (!(storageAvailable && activity.isCachedFileAvailable(cacheItem.fileName))) {
									activity.audioCacheService.setItemFlag(uri, false);
									changed = true;
								}
							} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
								if (storageAvailable && activity.isCachedFileAvailable(cacheItem.fileName)) {
									activity.audioCacheService.setItemFlag(uri, true);
								} else {
									activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
								}
								changed = true;
							}
							CacheItem.CacheState status = cacheItem.state;
							if (downloadAllowed && status == CacheItem.CacheState.QUEUED) {
								if (track.isRemote() && !track.type.isLiveStream()) {
									activity.audioCacheService.download(track.uri);
								}
							} else if ((status == CacheItem.CacheState.PLAYING || status == CacheItem.CacheState.STREAMING) && (!samePlaylist || !isCurrent)) {
								activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
								changed = true;
							}
						}
						// The current track's status follows the service: STREAMING or PLAYING
						// while playing, PAUSED when paused. In any other state it is skipped.
						if (samePlaylist && isCurrent) {
							if (activity.audioService.isPlaying()) {
								if (activity.audioService.isStreaming()) {
									activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.STREAMING);
								} else {
									activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.PLAYING);
								}
							} else {
								if (!activity.audioService.isPaused()) {
									continue;
								}
								activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.PAUSED);
							}
							changed = true;
						}
					}
				}
			} else {
				// Without the player service, only the file checks run: the cached flag is cleared
				// when the file is gone, and DOWNLOADED entries are flagged or reset to NONE.
				int count = activity.playlist.size();
				changed = false;
				for (int i = 0; i < count && !isCancelled(); i++) {
					AudioItem track = activity.playlist.getItem(i);
					if (track != null) {
						String uri = track.uri;
						if (activity.audioCacheService.containsItem(uri)) {
							CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
							if (cacheItem.cached) {
								if (storageAvailable && activity.isCachedFileAvailable(cacheItem.fileName)) {
									continue;
								}
								activity.audioCacheService.setItemFlag(uri, false);
							} else {
								if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
									continue;
								}
								if (storageAvailable && activity.isCachedFileAvailable(cacheItem.fileName)) {
									activity.audioCacheService.setItemFlag(uri, true);
								} else {
									activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
								}
							}
							changed = true;
						}
					}
				}
			}
		} else if (activity.playlist != null) {
			AudioCacheService service = activity.audioCacheService;
		}
		return changed;
	}

	@Override
	protected final void onCancelled() {
	}
}
private Playlist playlist;
private PlaylistLoadTask loader;
View trackInfoView;
int trackInfoScrollY;
/**
 * Dialog ids handled by onCreateDialog and onPrepareDialog.
 */
static final int TRACK_INFO_DIALOG = 2;
static final int TRACK_INFO_PROGRESS_DIALOG = 3;
AudioItem trackInfoItem;
protected RecyclerView recyclerView;
protected LinearLayoutManager layoutManager;
/**
 * Preference file name and keys for the repeat and shuffle modes, stored as enum names.
 */
private static final String ACTIVITY_PREFERENCES = "com.mivorio.dev661033.app997082.AudioActivity";
private static final String PREF_REPEAT = "REPEAT_MODE";
private static final String PREF_SHUFFLE = "PLAYLIST_MODE";
static final int CONTEXT_MENU_INFO_GROUP_ID = 6;
/**
 * Context-menu group ids. The ringtone, notification and alarm values also serve as permission
 * request codes, so they must stay distinct from other request codes this activity handles.
 */
static final int CONTEXT_MENU_RINGTONE_GROUP_ID = 1;
static final int CONTEXT_MENU_NOTIFICATION_GROUP_ID = 2;
static final int CONTEXT_MENU_ALARM_GROUP_ID = 3;
static final int CONTEXT_MENU_SHARE_GROUP_ID = 4;
static final int CONTEXT_MENU_PLAY_CACHED_GROUP_ID = 11;
static final int CONTEXT_MENU_DOWNLOAD_NOW_GROUP_ID = 12;
static final int CONTEXT_MENU_DOWNLOAD_QUEUE_GROUP_ID = 13;
static final int CONTEXT_MENU_PLAY_GROUP_ID = 14;
static final int CONTEXT_MENU_RESUME_GROUP_ID = 15;
static final int CONTEXT_MENU_PAUSE_GROUP_ID = 16;
static final int CONTEXT_MENU_STOP_GROUP_ID = 17;
static final int CONTEXT_MENU_CLEAR_GROUP_ID = 18;
static final int CONTEXT_MENU_DELETE_GROUP_ID = 19;
/**
 * Track to start from the launching intent; -1 means none. It is cleared once played.
 */
private int autoPlayTrack = -1;
/**
 * Keys in the getPreferences file written by saveListState.
 */
private static final String StateListIndex = "listIndex";
private static final String StateListState = "playerState";
private static final String StateListTrack = "currentTrack";
/**
 * Keys for the instance-state bundle written in onSaveInstanceState and read back in onCreate.
 */
private static final String ShowingTrackInfo = "ShowingTrackInfo";
private static final String TrackInfoTitle = "TrackInfoTitle";
private static final String TrackInfoAlbum = "TrackInfoAlbum";
private static final String TrackInfoArtist = "TrackInfoArtist";
private static final String TrackInfoYear = "TrackInfoYear";
private static final String TrackInfoShoutcast = "TrackInfoShoutcast";
private static final String TrackInfoDescription = "TrackInfoDescription";
private static final String TrackInfoScrollY = "TrackInfoScrollY";
private static final String GettingTrackInfo = "GettingTrackInfo";
private static final String LastBad7Html = "LastBad7Html";
private static final String PlaylistIsExpandable = "PlaylistIsExpandable";
private static final String NeedRefreshAction = "NeedRefreshAction";
private static final String StartProgressWhenActionReady = "StartProgressWhenActionReady";
private static final String AUTOPLAY_TRACK = "AutoPlayTrack";
private static final String StatusText = "StatusText";
/**
 * Restored from the bundle. It decides whether the playlist comes from the manager and whether the
 * refresh menu entry exists.
 */
private boolean playlistIsExpandable;
private boolean needRefresh;
private boolean startProgressWhenReady;
boolean showingTrackInfo;
private boolean showShareAction = true;
/**
 * Assigned in onCreateOptionsMenu and null when the refresh entry is removed; expandRefreshAction
 * and collapseRefreshAction test it.
 */
private MenuItem refreshMenuItem;
private boolean retainingInstance;
String trackInfoTitle;
String trackInfoAlbum;
String trackInfoArtist;
String trackInfoYear;
String trackInfoShoutcast;
String trackInfoDescription;

private boolean pendingAutoPlay;
private LocalBroadcastManager localBroadcastManager;

/**
 * The running track-info lookup, cleared when its result arrives or the progress dialog is
 * cancelled.
 */
TrackInfoTask trackInfoTask;
/**
 * Uri of the stream whose last metadata lookup failed or was offline. It is written from task
 * callbacks and read when the next lookup starts.
 */
volatile String lastBadHtml;
/**
 * Starting tint values, replaced by applyThemeColors during onCreate.
 */
private int accentColor = 0xdfffffff;
private int secondaryColor = 0xdfffffff;

}
