/*
 * Shows one playlist in a RecyclerView and controls its playback through a bound AudioService,
 * with an AudioCacheService for downloads and the Audio554095_PlaylistManager service for loading,
 * expanding and saving the playlist. onCreate either builds the playlist from resource arrays or
 * asks the manager service to load it. onStart binds to AudioService and registers local broadcast
 * receivers. The service connection reconciles the activity's playlist with the service's copy and
 * runs any pending auto-play, and the receivers keep the seek bar, title and buttons in step with
 * the service. The playlist, audioService and statusText fields are shared by all of these paths.
 * onStop saves the playlist, unbinds and unregisters, and track details are fetched in the
 * background behind dialogs 3 and 2.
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

public class Audio554095 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ContextMenuListener, PlaylistAdapter.ItemClickListener {
	
	private static boolean showControls = true;
	/**
	 * Resolved lazily in onCreate. It names the app in the fallback share text when no track text
	 * is available.
	 */
	int appNameId = -1;
	/**
	 * The sound request (1 ringtone, 2 notification, 3 alarm) and playlist index carried across
	 * the permission dialog, the system write-settings screen and the permission callback. -1
	 * means nothing is pending; every exit path resets both fields to -1.
	 */
	private int pendingSoundType = -1;
	private int pendingItemIndex = -1;
	/**
	 * Inflated in onCreateDialog for dialog 2. onPrepareDialog fills it, and onSaveInstanceState
	 * reads its scroll position.
	 */
	private View trackInfoView;
	/**
	 * True when the playlist must come from the manager service (load or expand) rather than
	 * straight from resource arrays. It is saved in the instance state so a recreated activity
	 * keeps the same mode.
	 */
	private boolean playlistExpandable;
	/**
	 * A single Toast is reused so quick shuffle or repeat toggles replace the text instead of
	 * queueing several toasts.
	 */
	private Toast toast = null;
	/**
	 * bindRequested is set as soon as bindService is called, and serviceBound only once the
	 * connection arrives. onStop unbinds when either flag is set, so a bind still in flight is
	 * also released.
	 */
	private boolean serviceBound = false;
	private boolean bindRequested = false;
	private ServiceConnection audioServiceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			ServiceBinder binder = (ServiceBinder)service;
			// audioService is null-checked below, which covers a reference that yields no service.
			audioService = (AudioService)binder.serviceReference.get();
			serviceBound = true;
			updatePlaybackUi();
			logSeekBarState();
			// A paused service on this playlist resumes the blinking elapsed time, matching the
			// Paused broadcast handling.
			if (audioService != null && isPlayingPlaylist()
					&& audioService.getState() == AudioService.PlaybackState.Paused) {
				startBlink();
			}

			if (playlist != null && audioService != null) {
				Playlist servicePlaylist = audioService.getPlaylist();
				if (servicePlaylist != null && servicePlaylist.size() != 0) {
					// Adopting the service's instance makes the activity and the service share one
					// current index and player state, so list highlights follow playback.
					if (playlist.isSamePlaylist(servicePlaylist)) {
						// The playlist is loaded, so use the one from the service.
						playlist = servicePlaylist;
						audioService.resumePosition = 0;
						// logCacheState() returns false, so auto-resume is switched off here.
						audioService.setAutoResume(logCacheState());
						logCacheState();
						PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter(); 
						if (adapter != null) {
							adapter.setPlaylist(servicePlaylist);
						}
					}
				} else {
					// No playlist is set, so set ours.
					audioService.setPlaylist(playlist);
					audioService.resumePosition = 0;
					audioService.setAutoResume(logCacheState());
				}
				logCacheState();

				// An explicit track from the launch intent wins over the generic start request.
				// Both are cleared so they fire once. If playlist is still null here they stay
				// set, and updateList handles them once the playlist arrives.
				if (autoPlayIndex >= 0)  {
					playTrack(autoPlayIndex);
					autoPlayIndex = -1;
					startPlaybackPending = false;
				} else if (startPlaybackPending) {
					playTrack(0);
					startPlaybackPending = false;
				}
			}

			// Runs even without a playlist. getShuffleMode and getRepeatMode fall back to stored
			// preferences.
			updateShuffleButton(getShuffleMode());
			updateRepeatButton(getRepeatMode());
		}
		
		@Override
		public void onServiceDisconnected(ComponentName name) {
			serviceBound = false;
		}
	};
	
	private LocalBroadcastManager localBroadcast;
	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	
	private AudioCacheService audioCacheService;
	private boolean cacheBound;
	private PlaylistLoadTask playlistLoadTask;
	private ServiceConnection cacheServiceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			ServiceBinder binder = (ServiceBinder)service;
			audioCacheService = (AudioCacheService)binder.serviceReference.get();
			cacheBound = true;
			audioCacheService.setCurrentCache("audio_cache.dat");
			audioCacheService.mergeCache("Audio554095_cache.dat");
			logCacheState();
		}
		
		@Override
		public void onServiceDisconnected(ComponentName name) {
			cacheBound = false;
			playlistLoadTask = null;
			logCacheState();
		}
	};
	
	private CacheSyncTask cacheSyncTask;

	/**
	 * Reconciles each playlist item's cache flag and status with the files on disk and, when the
	 * audio service is present, with the live playback state. It returns a Boolean telling whether
	 * anything changed. The activity field must be set before execute, because doInBackground
	 * dereferences it straight away.
	 */
	final class CacheSyncTask extends AsyncTask {
		Audio554095 activity;

		@Override
		protected Object doInBackground(Object[] params) {
			Playlist currentPlaylist = activity.playlist;
			boolean dirty = false;
			if (currentPlaylist != null && activity.audioCacheService != null) {
				boolean cachingEnabled = CacheSettings.isCacheEnabled();
				boolean autoDownload = CacheSettings.isAutoDownloadEnabled();
				if (activity.audioService != null) {
					// When this is the service's playlist, the service's current item is compared
					// against each row. Otherwise a placeholder from AudioItem.empty() is used.
					boolean servicePlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
					AudioItem playingItem = servicePlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
					int trackCount = activity.playlist.size();
					// isCancelled() is checked every iteration, so the cancel(true) in onStop ends
					// the scan early.
					for (int i = 0; i < trackCount && !isCancelled(); i++) {
						AudioItem audioItem = activity.playlist.getItem(i);
						if (audioItem == null) {
							continue;
						}

						String filename = audioItem.uri;
						boolean nowPlaying = audioItem.matches(playingItem);
						if (activity.audioCacheService.containsItem(filename)) {
							CacheItem cacheItem = activity.audioCacheService.getCacheItem(filename);
							// A set flag is cleared when caching is disabled or the file is gone.
							// For example, with caching turned off a flagged item loses its flag
							// even if its file still exists.
							if (cacheItem.cached) {
								if (!(cachingEnabled && activity.cachedFileExists(cacheItem.fileName))) {
									// Cache flag set, but the file is gone, so remove the flag.
									activity.audioCacheService.setItemFlag(filename, false);
									dirty = true;
								}
							} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
								if (cachingEnabled && activity.cachedFileExists(cacheItem.fileName)) {
									// File is in the cache dir, so set the flag.
									activity.audioCacheService.setItemFlag(filename, true);
								} else {
									// No longer stored, so clear the status.
									activity.audioCacheService.setItemStatus(filename, CacheItem.CacheState.NONE);
								}
								dirty = true;
							}

							CacheItem.CacheState cacheItemState = cacheItem.state;
							// With auto-download on, QUEUED items are downloaded, but only when
							// they are remote and not a live stream.
							if (autoDownload && cacheItemState == CacheItem.CacheState.QUEUED) {
								if (audioItem.isRemote() && !audioItem.type.isLiveStream()) {
									activity.audioCacheService.download(audioItem.uri);
								}
							} else if ((cacheItemState == CacheItem.CacheState.PLAYING
									|| cacheItemState == CacheItem.CacheState.STREAMING)
									&& (!servicePlaylist || !nowPlaying)) {
								// Status is stale.
								activity.audioCacheService.setItemStatus(filename, CacheItem.CacheState.STOPPED);
								dirty = true;
							}
						}

						// Update live status of the currently playing item.
						if (servicePlaylist && nowPlaying) {
							// The current item gets STREAMING or PLAYING depending on isStreaming,
							// or PAUSED. In any other state (for example stopped) the loop
							// continues without touching the status or the dirty flag.
							if (activity.audioService.isPlaying()) {
								if (activity.audioService.isStreaming()) {
									activity.audioCacheService.setItemStatus(filename, CacheItem.CacheState.STREAMING);
								} else {
									activity.audioCacheService.setItemStatus(filename, CacheItem.CacheState.PLAYING);
								}
							} else {
								if (!activity.audioService.isPaused()) {
									continue;
								}
								activity.audioCacheService.setItemStatus(filename, CacheItem.CacheState.PAUSED);
							}
							dirty = true;
						}
					}
				} else {
					int trackCount = activity.playlist.size();
					for (int i = 0; i < trackCount && !isCancelled(); i++) {
						AudioItem audioItem = activity.playlist.getItem(i);
						if (audioItem == null) {
							continue;
						}

						String filename = audioItem.uri;
						if (activity.audioCacheService.containsItem(filename)) {
							CacheItem cacheItem = activity.audioCacheService.getCacheItem(filename);
							if (cacheItem.cached) {
								// Cache flag is set, so make sure the file is in the cache dir.
								if (cachingEnabled && activity.cachedFileExists(cacheItem.fileName)) {
									continue;
								}
								activity.audioCacheService.setItemFlag(filename, false);
							} else {
								if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
									continue;
								}
								if (cachingEnabled && activity.cachedFileExists(cacheItem.fileName)) {
									activity.audioCacheService.setItemFlag(filename, true);
								} else {
									activity.audioCacheService.setItemStatus(filename, CacheItem.CacheState.NONE);
								}
							}
							dirty = true;
						}
					}
				}
			} else if (activity.playlist != null) {
				AudioCacheService service = activity.audioCacheService;
			}

			return dirty;
		}

		@Override
		protected void onPostExecute(Object result) {
			Boolean dirty = (Boolean)result;
			if (!isCancelled() && dirty && activity.recyclerView != null) {
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter(); 
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}

		@Override
		protected void onCancelled() {
		}
	}
	
	/**
	 * BlinkTimer runs this runnable repeatedly while the service is paused. Each tick flips the
	 * elapsed-time view between VISIBLE and INVISIBLE, and stopBlink restores it to VISIBLE.
	 */
	private boolean blinkVisible = false;
	private BlinkTimer blinkTask = new BlinkTimer(new Runnable() {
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
	 * Created with the activity on the UI thread, so runnables posted from task callbacks run on
	 * the UI thread.
	 */
	private final Handler handler = new Handler();

	/**
	 * Polls the service once a second while it plays and reschedules itself through
	 * seekBar.postDelayed. The loop ends when playback stops or when onStop clears seekBar. A
	 * position of -1 shows 0:00.
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public void run() {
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
					return;
				}
				logSeekBarState();
			}
		}
	};

	/**
	 * Content of the track info dialog. These fields go into the instance state so the dialog can
	 * be rebuilt after recreation.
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
	 * The last URL whose metadata fetch failed with a remembered error code. volatile makes a
	 * write from any thread visible to the UI thread.
	 */
	volatile String lastBadHtml;
	/**
	 * The item whose details are being fetched while dialog 3 is up. It is saved as a Parcelable,
	 * so a fetch in progress restarts after recreation.
	 */
	AudioItem gettingTrackInfo;
	TrackInfoTask trackInfoTask;

	@Override
	public final void reloadAds() {
		super.reloadAds();
		AdHelper.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
	}

	private static MivorioActivity.AdConfig activityHelper = new MivorioActivity.AdConfig();

	private int controlsBackgroundColor;
	private int tintColor = 0xdfffffff;
	private int secondaryTintColor = 0xdfffffff;

	/**
	 * -1 means take the tint from the toolbar theme's text color. Play, pause, previous, next,
	 * title and time views get the primary tint, and the shuffle and repeat indicators get the
	 * secondary tint. updateShuffleButton and updateRepeatButton later re-tint those two per mode.
	 */
	private void applyTintColors(int colorPrimary) {
		if (colorPrimary == -1) {
			// Default to the toolbar theme's color.
			int toolbarTheme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
			if (toolbarTheme != 0) {
				tintColor = ThemeUtils.getControlColor(ThemeUtils.getTextColor(this, toolbarTheme));
			}
		} else {
			tintColor = colorPrimary;
		}
		
		// Without a toolbar theme the secondary tint simply equals the primary one.
		secondaryTintColor = tintColor;

		int toolbarTheme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
		if (toolbarTheme != 0) {
			secondaryTintColor = ThemeUtils.getSecondaryColor(ThemeUtils.getTextColor(this, toolbarTheme), tintColor);
		}
		
		ImageView view = (ImageView)findViewById(R.id.play);
		if (view != null) {
			view.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
		}

		view = (ImageView)findViewById(R.id.pause);
		if (view != null) {
			view.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
		}

		TextView text = (TextView)findViewById(R.id.track_title); 
		if (text != null) {
			text.setTextColor(tintColor);
		}

		text = (TextView)findViewById(R.id.time_current); 
		if (text != null) {
			text.setTextColor(tintColor);
		}
		
		view = (ImageView)findViewById(R.id.prev);
		if (view != null) {
			view.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
		}

		view = (ImageView)findViewById(R.id.next);
		if (view != null) {
			view.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
		}

		view = (ImageView)findViewById(R.id.indicator_shuffle);
		if (view != null) {
			view.setColorFilter(secondaryTintColor, PorterDuff.Mode.SRC_IN);
		}

		view = (ImageView)findViewById(R.id.indicator_repeat);
		if (view != null) {
			view.setColorFilter(secondaryTintColor, PorterDuff.Mode.SRC_IN);
		}

		text = (TextView)findViewById(R.id.time_total); 
		if (text != null) {
			text.setTextColor(tintColor);
		}
	}
		
	@Override
	public final String[] getActivityClasses() {
		return getResources().getStringArray(com.mivorio.dev661033.app997082.R.array.activity_000_classes);
	}

	@Override
	protected final boolean isAdEnabled() {
		return activityHelper.isEnabled(this, "none");
	}
	
	@Override
	protected final String getActivityTitle() {
		return getString(com.mivorio.dev661033.app997082.R.string.Audio554095_activity_title);
	}

	private static String eventName() {
		return "Audio".toLowerCase()	+ "_event";
	}

	@Override
	protected final String getActivityType() {
		return "Audio";
	}
	
	@Override
	protected final void setContentLayout() {
		setContentView(com.mivorio.dev661033.app997082.R.layout.audio_main);
	}
	
	@Override
	protected final void onToolbarColorsChanged(int backgroundColor, int foregroundColor) {
		if (backgroundColor != -1) {
			controlsBackgroundColor = backgroundColor;
			LinearLayout layout = (LinearLayout)findViewById(R.id.music_controls);
			if (layout != null) {
				layout.setBackgroundColor(controlsBackgroundColor);
			}
		}
		applyTintColors(foregroundColor);
	}
	
	/**
	 * With these starting values the ringtone, notification and alarm entries are left out of the
	 * item context menu, and the share entry is added.
	 */
	private boolean ringtoneAllowed = false;
	private boolean notificationAllowed = false;
	private boolean alarmAllowed = false;
	private boolean shareAllowed = true;
	private boolean shareMenuVisible = true;
	private AudioService audioService;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	/**
	 * The last text set on the title view. It is saved across recreation and compared with the
	 * no_track placeholder to decide whether a title should be replaced.
	 */
	private String statusText;
	private boolean startPlaybackPending;
	/**
	 * Remembers a spinner request made before the options menu existed. onCreateOptionsMenu starts
	 * the spinner when it builds the menu.
	 */
	private boolean startProgressWhenReady;
	private MenuItem refreshMenuItem;
	/**
	 * Whether the refresh menu item is kept. It is true whenever the playlist is expandable.
	 */
	private boolean needRefreshAction;
	private int displayRotation = -1;
	/**
	 * Track to auto-play from the launch intent, or -1 for none.
	 */
	private int autoPlayIndex = -1;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		localBroadcast = LocalBroadcastManager.getInstance(this);
		setActivityTitle(com.mivorio.dev661033.app997082.R.string.Audio554095_activity_title);

		ViewStub viewStub = (ViewStub)findViewById(R.id.music_controls);
		if (viewStub != null) {
			viewStub.setLayoutResource(R.layout.music_controls);
			// With View.NO_ID the inflated root keeps the id from its own layout instead of
			// taking the stub's.
			viewStub.setInflatedId(View.NO_ID);
			// If inflation yields nothing, the stub is hidden.
			if (viewStub.inflate() == null) {
				viewStub.setVisibility(View.GONE);
			}
		}

		// Play and pause are kept in fields because updatePlayPauseButtons toggles them
		// repeatedly.
		if (playButton == null) {
			playButton = (ImageButton)findViewById(R.id.play);
		}
		if (playButton != null) {
			playButton.setOnClickListener(this);
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			pauseButton.setOnClickListener(this);
		}

		ImageButton prevButton = (ImageButton)findViewById(R.id.prev);
		if (prevButton != null) {
			prevButton.setOnClickListener(this);
		}
		
		ImageButton nextButton = (ImageButton)findViewById(R.id.next);
		if (nextButton != null) {
			nextButton.setOnClickListener(this);
		}
		
		ImageButton shuffleButton = (ImageButton)findViewById(R.id.indicator_shuffle);
		if (shuffleButton != null) {
			shuffleButton.setOnClickListener(this);
		}
		
		ImageButton repeatButton = (ImageButton)findViewById(R.id.indicator_repeat);
		if (repeatButton != null) {
			repeatButton.setOnClickListener(this);
		}

		// The layout must contain this recycler view, since it is used without a null check.
		recyclerView = (RecyclerView)findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		if (appNameId == -1) {
			appNameId = AppInfo.getAppNameResId(this);
		}

		// True when the dialog was showing, or a fetch was in progress, at save time. Either case
		// forces the saved playlist to load regardless of age.
		boolean restoringTrackInfo;
		if (savedInstanceState != null) {
			restoringTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			showingTrackInfo = restoringTrackInfo;
			// This key has to match the one written in onSaveInstanceState.
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			gettingTrackInfo = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
			if (gettingTrackInfo != null) {
				restoringTrackInfo = true;
			}

			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			
			statusText = savedInstanceState.getString("StatusText");
			// Re-applying the saved title puts it back on the freshly inflated title view.
			if (statusText != null) {
				setTrackTitle(statusText);
			}

			startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		} else {
			restoringTrackInfo = false;
		}
		
		// Look for an intent that tells us to start playing the specified
		// track instead of just resuming the last track.
		Intent intent = getIntent();
		// Read only on a fresh start, so a rotation does not replay the auto-play request.
		if (intent != null && savedInstanceState == null) {
			autoPlayIndex = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}

		startPlaybackPending = false;

		// If the manager is not already busy, this call decides how the playlist is obtained.
		// Otherwise only the expandable flag and spinner state are restored, and the manager's
		// broadcast delivers the playlist.
		if (!Audio554095_PlaylistManager.isLoadingOrExpanding(this)) {
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio554095_track_types, R.array.Audio554095_track_files);
			if (playlistExpandable) {
				needRefreshAction = true;
				// 24 * 60 * 60 * 1000 = 86,400,000 ms, passed to the load request as the maximum
				// age.
				long saveFreshnessMillis = 24 * 60 * 60 * 1000;
				if (showingTrackInfo || restoringTrackInfo) {
					// Restoring track info, so load the saved playlist whatever its age.
					saveFreshnessMillis = 0;
				}
				loadPlaylist(saveFreshnessMillis);
			} else {
				// Builds the playlist directly from the resource arrays. expandPlaylist gives its
				// playlist the same folder and id, so both paths produce playlists with one
				// identity.
				Playlist.PlaylistBuilder playlistBuilder = new Playlist.PlaylistBuilder(this);
				playlistBuilder.folder = "Audio554095/playlist_25";
				Playlist.PlaylistBuilder resourceBuilder = playlistBuilder.addTracks(this, R.array.Audio554095_track_files, R.array.Audio554095_track_titles, R.array.Audio554095_track_descriptions, R.array.Audio554095_track_types);
				resourceBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
				resourceBuilder.shuffleMode = getShuffleMode();
				resourceBuilder.repeatMode = getRepeatMode();
				resourceBuilder.id = getClass().getName();
				playlist = resourceBuilder.build();
				updateList();
			}
		} else {
			// On a fresh start the expandable flag is computed. On recreation the saved values are
			// kept.
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this, R.array.Audio554095_track_types, R.array.Audio554095_track_files);
				needRefreshAction = playlistExpandable;
			}
			
			if (Audio554095_PlaylistManager.isExpanding(this))  {
				startRefreshSpinner();
			}
		}
		
		// Lets the hardware volume keys adjust the music stream while this screen is shown.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		
		LinearLayout adLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
		AdHelper.loadAd(this, adLayout);

		Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			displayRotation = display.getRotation();
		}

		// Applies theme-based tints before any toolbar color callback arrives.
		applyTintColors(-1);
	}

	@Override
	public void onStart() {
		super.onStart();
		
		playerType = PodcastPreferences.getPlayerType(this);
		
		// Bind to AudioService
		if (!serviceBound && !bindRequested) {
			bindRequested = true;
			// The PLAYER_TYPE extra of 0 is the same value the play intents send.
			Intent intent = new Intent("com.mivorio.dev661033.app997082.audio.action.START", null, this, AudioService.class);
			intent.putExtra("com.mivorio.dev661033.app997082.extra.PLAYER_TYPE", 0);
			bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
		}
		
		if (audioServiceReceiver == null) {
			IntentFilter audioServiceIntentFilter = new IntentFilter("com.mivorio.dev661033.app997082.broadcast.STATE_CHANGED");
			audioServiceIntentFilter.addAction("com.mivorio.dev661033.app997082.broadcast.NOW_PLAYING_TEXT_CHANGED");
			audioServiceIntentFilter.addAction("com.mivorio.dev661033.app997082.broadcast.POSITION_CHANGED");
			audioServiceIntentFilter.addAction("com.mivorio.dev661033.app997082.broadcast.TRACK_CHANGED");
			audioServiceIntentFilter.addAction("com.mivorio.dev661033.app997082.broadcast.ERROR");
			audioServiceIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				localBroadcast.registerReceiver(audioServiceReceiver, audioServiceIntentFilter);
			}
		}

		if (setRingtoneReceiver == null) {
			IntentFilter setRingtoneIntentFilter = new IntentFilter("com.mivorio.dev661033.app997082.SetRingtoneService.RINGTONE_SET");
			setRingtoneIntentFilter.addAction("com.mivorio.dev661033.app997082.SetRingtoneService.ERROR");
			setRingtoneIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null) {
				localBroadcast.registerReceiver(setRingtoneReceiver, setRingtoneIntentFilter);
			}
		}
		
		if (playlistManagerReceiver == null) {
			IntentFilter playlistManagerIntentFilter = new IntentFilter("com.mivorio.dev661033.app997082.Audio554095.PlaylistManager.broadcast.PLAYLIST_LOADED");
			playlistManagerIntentFilter.addAction("com.mivorio.dev661033.app997082.Audio554095.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			playlistManagerIntentFilter.addAction("com.mivorio.dev661033.app997082.Audio554095.PlaylistManager.broadcast.PLAYLIST_SAVED");
			playlistManagerIntentFilter.addAction("com.mivorio.dev661033.app997082.Audio554095.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			playlistManagerIntentFilter.addAction("com.mivorio.dev661033.app997082.Audio554095.PlaylistManager.broadcast.ERROR");
			playlistManagerIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null) {
				localBroadcast.registerReceiver(playlistManagerReceiver, playlistManagerIntentFilter);
			}
		}

		// Update button images, text, seekbar, etc. to match playing state
		updatePlaybackUi();
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		if (playlistExpandable) {
			AdHelper.refresh();
			PlaylistStatus status = Audio554095_PlaylistManager.getStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
				return;
			}
			if (status == PlaylistStatus.SAVED) {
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
		saveListState();
		retainingInstance = false;
	}

	@Override
	public void onStop() {
		super.onStop();
		
		// See if we need to save the playlist.
		if (playlistExpandable && !Audio554095_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylist();
		}
		
		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}
		
		if (serviceBound || bindRequested) {
			unbindService(audioServiceConnection);
			serviceBound = false;
			bindRequested = false;
		}

		stopBlink();

		if (audioServiceReceiver != null) {
			localBroadcast.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		
		if (setRingtoneReceiver != null) {
			localBroadcast.unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}
		
		if (playlistManagerReceiver != null) {
			localBroadcast.unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}
		
		// Clearing the cached title view makes the next updatePlaybackUi re-read the title from
		// the service.
		trackTitleView = null;
		
		// progressUpdater stops rescheduling once seekBar is null.
		seekBar = null;
		
		stopRefreshSpinner();
	}

	@Override
	public void onDestroy() {
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		gettingTrackInfo = null;
		audioService = null;
		super.onDestroy();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}
	
	private boolean retainingInstance;
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		if (gettingTrackInfo != null) {
			outState.putParcelable("GettingTrackInfo", gettingTrackInfo);
		}
		outState.putString("LastBad7Html", lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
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

	/**
	 * Hands the manager an empty playlist that carries folder, source, modes and id through its
	 * static setter. It then starts EXPAND with the resource array ids and asks the manager to
	 * save after expanding. The result arrives as PLAYLIST_EXPANDED or as an ERROR broadcast, and
	 * both stop the spinner started here.
	 */
	private void expandPlaylist() {
		Intent intent = new Intent("com.mivorio.dev661033.app997082.Audio554095.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio554095_PlaylistManager.class);
		Playlist.PlaylistBuilder playlistBuilder = new Playlist.PlaylistBuilder(this);
		playlistBuilder.folder = "Audio554095/playlist_25";
		playlistBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
		playlistBuilder.shuffleMode = getShuffleMode();
		playlistBuilder.repeatMode = getRepeatMode();
		playlistBuilder.id = getClass().getName();
		Audio554095_PlaylistManager.setCurrentPlaylist(playlistBuilder.build());
		intent.putExtra("com.mivorio.dev661033.app997082.PlaylistManager.extra.FILES_RES_ID", R.array.Audio554095_track_files);
		intent.putExtra("com.mivorio.dev661033.app997082.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio554095_track_titles);
		intent.putExtra("com.mivorio.dev661033.app997082.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio554095_track_descriptions);
		intent.putExtra("com.mivorio.dev661033.app997082.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio554095_track_types);
		intent.putExtra("com.mivorio.dev661033.app997082.PlaylistManager.extra.FILENAME", "Audio554095_playlist.json");
		intent.putExtra("com.mivorio.dev661033.app997082.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		startRefreshSpinner();
	}
	
	/**
	 * Creates the adapter on first use and swaps the playlist afterwards, then scrolls to the
	 * saved position. With both the playlist and the service known, it runs any pending auto-play.
	 */
	private void updateList() {
		if (recyclerView == null) {
			return;
		}
		if (recyclerView.getAdapter() == null) {
			recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio554095));
		} else {
			PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter(); 
			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}
		
		restoreListPosition();
		
		if (playlist == null || audioService == null) {
			return;
		}
		
		// The request plays only when the service is stopped, or paused on a different playlist.
		// For example, if the service is paused on this same playlist and autoPlayIndex is 3,
		// nothing plays and the index is still reset to -1.
		if (autoPlayIndex >= 0) {
			boolean alreadyPlayingThisPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
			if (audioService.isStopped() || (audioService.isPaused() && !alreadyPlayingThisPlaylist)) {
				playTrack(autoPlayIndex);
			}
			autoPlayIndex = -1;
			startPlaybackPending = false;
		} else if (startPlaybackPending) {
			boolean alreadyPlayingThisPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
			if (audioService.isStopped() || (audioService.isPaused() && !alreadyPlayingThisPlaylist)) {
				playTrack(0);
			}
			startPlaybackPending = false;
		}
	}

	/**
	 * Handles recyclerView list entry click events
	 */
	@Override
	public final void onItemClick(int position) {
		// Negative positions such as RecyclerView.NO_POSITION are ignored.
		if (position < 0) {
			return;
		}

		playTrack(position);
		eventName();
		getString(R.string.Audio554095_activity_title);
	}
	
	/**
	 * Sets the current index first, then looks the item up through the adapter. If the adapter,
	 * item or service is missing nothing is sent, though the index has already moved. Otherwise it
	 * hands the service this playlist with resume disabled and sends a play intent with
	 * TRACK_INDEX.
	 */
	private void playTrack(int index) {
		if (playlist != null) {
			playlist.setCurrentIndex(index);
		}
		PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter(); 
		AudioItem audioItem = adapter != null ? (AudioItem)adapter.getItem(index) : null;
		if (audioItem != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.resumePosition = 0;
			audioService.setAutoResume(false);
			Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			intent.putExtra("com.mivorio.dev661033.app997082.extra.TRACK_INDEX", index);
			startService(intent);
			// Clearing the title view makes updatePlaybackUi fetch the new track's title.
			trackTitleView = null;
			
			// If the connection has dropped, rebinding with the same intent refreshes the controls
			// through onServiceConnected.
			if (!serviceBound) {
				bindRequested = true;
				bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
			} else {
				// Just update the UI.
				updatePlaybackUi();
			}
		}
	}

	/**
	 * A named preferences file holding REPEAT_MODE and PLAYLIST_MODE. This is separate from the
	 * activity preferences used for the list position.
	 */
	private SharedPreferences getPrefs() {
		return getSharedPreferences("com.mivorio.dev661033.app997082.AudioActivity", MODE_PRIVATE);
	}
	
	/**
	 * Applies the mode to the service, the activity playlist and the indicator, and persists it
	 * with a synchronous commit. Menu callers pass null, so only button presses show a toast.
	 */
	private void setRepeatMode(Playlist.RepeatMode newMode, String toastText) {
		if (audioService != null) {
			audioService.setRepeatMode(newMode);
		}
		if (playlist != null) {
			playlist.repeatMode = newMode;
		}
		updateRepeatButton(newMode);
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", newMode.name());
				editor.commit();
			}
		}

		if (toastText != null && toastText.length() > 0) {
			showToast(toastText);
		}
	}
	
	/**
	 * Shuffling reorders the activity playlist. The service's playlist is shuffled only when
	 * hasSameOrder reports a different order, so an instance already shuffled above is not
	 * shuffled a second time.
	 */
	private void setShuffleMode(Playlist.ShuffleMode newMode, String toastText) {
		if (playlist != null) {
			playlist.shuffleMode = newMode;
			if (newMode == Playlist.ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
		}
		Playlist servicePlaylist = null;
		if (audioService != null) {
			servicePlaylist = audioService.getPlaylist();
		}
		if (servicePlaylist != null) {
			servicePlaylist.shuffleMode = newMode;
			if (newMode == Playlist.ShuffleMode.SHUFFLE) {
				boolean sameOrder = playlist != null && servicePlaylist.hasSameOrder(playlist);
				if (!sameOrder) {
					servicePlaylist.shuffle();
				}
			}
		}
		updateShuffleButton(newMode);
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", newMode.name());
				editor.commit();
			}
		}

		if (toastText != null && toastText.length() > 0) {
			showToast(toastText);
		}
	}
	
	/**
	 * The stored preference wins. getStoredRepeatMode returns null only when getPrefs does, so the
	 * playlist, service and OFF fallbacks apply only in that case.
	 */
	private Playlist.RepeatMode getRepeatMode() {
		Playlist.RepeatMode newMode = getStoredRepeatMode();
		if (newMode == null) {
			if (playlist != null) {
				newMode = playlist.repeatMode;
			} else if (audioService != null) {
				newMode = audioService.getRepeatMode();
			} else {
				newMode = Playlist.RepeatMode.OFF;
			}
		}
		return newMode;
	}
	
	private Playlist.ShuffleMode getShuffleMode() {
		Playlist.ShuffleMode newMode = getStoredShuffleMode();
		if (newMode == null) {
			if (playlist != null) {
				newMode = playlist.shuffleMode;
			} else if (audioService != null) {
				newMode = audioService.getShuffleMode();
			} else {
				newMode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		return newMode;
	}

	/**
	 * Missing keys default to OFF. Enum.valueOf throws IllegalArgumentException if the stored text
	 * is not a constant name.
	 */
	private Playlist.RepeatMode getStoredRepeatMode() {
		Playlist.RepeatMode result = null;
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			result = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
		}
		return result;
	}
	
	private Playlist.ShuffleMode getStoredShuffleMode() {
		Playlist.ShuffleMode result = null;
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			result = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
		}
		return result;
	}
	
	/**
	 * Reads the first visible row written by saveListState. It defaults to row 0.
	 */
	private void restoreListPosition() {
		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		if (prefs != null) {
			int firstVisibleTrackIndex = prefs.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(firstVisibleTrackIndex);
			}
		}
	}

	/**
	 * Records the first fully visible row. NO_POSITION (for example an empty list) is stored as 0.
	 * With a playlist, its player state and current index are saved as well.
	 */
	private void saveListState() {
		if (layoutManager != null) {
			int firstVisibleTrackIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (firstVisibleTrackIndex == RecyclerView.NO_POSITION) {
				firstVisibleTrackIndex = 0;
			}
			
			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					editor.putInt("listIndex", firstVisibleTrackIndex);
					if (playlist != null) {
						editor.putString("playerState", playlist.playerState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater bannerMenuInflater = getMenuInflater();
		bannerMenuInflater.inflate(com.mivorio.dev661033.app997082.R.menu.audio_list_options_menu, menu);
		
		if (shareMenuVisible) {
			MenuItem shareItem = menu.findItem(com.mivorio.dev661033.app997082.R.id.share);
			if (shareItem != null) {
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (shareItem != null)
				{
					shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareItem.setIcon(com.mivorio.dev661033.app997082.R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(com.mivorio.dev661033.app997082.R.id.share);
		}
		
		if (needRefreshAction)
		{
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (startProgressWhenReady) {
				startRefreshSpinner();
			}
		}
		else
		{
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		
		return super.createOptionsMenu(bannerMenuInflater, menu);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem shuffleMenuItem = menu.findItem(com.mivorio.dev661033.app997082.R.id.shuffle_mode);
		if (shuffleMenuItem != null) {
			SubMenu subMenu = shuffleMenuItem.getSubMenu();
			if (subMenu != null) {
				// Current state of shuffle.
				int item = getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ? 
						com.mivorio.dev661033.app997082.R.id.shuffle_mode_off : com.mivorio.dev661033.app997082.R.id.shuffle_mode_on;
				MenuItem mi = subMenu.findItem(item);
				if (mi != null) {
					mi.setChecked(true);
				}
			}
		}
		
		MenuItem repeatMenuItem = menu.findItem(com.mivorio.dev661033.app997082.R.id.repeat_mode);
		if (repeatMenuItem != null) {
			SubMenu subMenu = repeatMenuItem.getSubMenu();
			if (subMenu != null) {
				// Current repeat setting.
				Playlist.RepeatMode repeat = getRepeatMode(); 
				int item = com.mivorio.dev661033.app997082.R.id.repeat_mode_off;
				switch (repeat) {
					case ONE_TRACK:
						item = R.id.repeat_mode_single;
						break;
					case ALL_TRACKS:
						item = R.id.repeat_mode_all;
						break;
					default:
						break;
				}
				MenuItem mi = subMenu.findItem(item);
				if (mi != null) {
					mi.setChecked(true);
				}
			}
		}
		
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;
		
		switch (item.getItemId()) {
			case R.id.stop:
				if (audioService != null) {
					Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(stopIntent);
				}
				handled = true;
				break;
			case R.id.shuffle_mode_on:
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				break;
			case R.id.shuffle_mode_off:
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				break;
			case R.id.repeat_mode_off:
				// Repeat changes from the menu take effect only when a playlist exists.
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
			case R.id.share:
				// Share text is the service's now-playing text, plus a space and the URI for a
				// remote item. Without a current service track it is built from the playlist's
				// current item. If both give nothing, the app name is used.
				String listeningTo = "";
				if (audioService != null && audioService.hasCurrentTrack()) {
					String title = audioService.getNowPlayingText();
					// The no_track placeholder is not shared as a title.
					if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
						listeningTo = getString(R.string.listening_to, title);
					}
					AudioItem audioItem = audioService.getCurrentItem();
					if (audioItem != null && audioItem.isRemote()) {
						if (listeningTo.length() > 0) {
							listeningTo += " ";
						}
						listeningTo += audioItem.uri;
					}
				} else if (playlist != null && playlist.getCurrentIndex() != -1) {
					listeningTo = getListeningToText(playlist.getCurrentItem());
				}

				if (listeningTo.length() == 0) {
					listeningTo = getString(R.string.listening_to, AppInfo.getAppName(this, appNameId));
				}
				Intent intent = new Intent(android.content.Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(android.content.Intent.EXTRA_TEXT, listeningTo);
				startActivity(intent);
				handled = true;
				break;
			case R.id.goto_current_track:
				if (playlist != null && playlist.getCurrentIndex() != -1) {
					layoutManager.scrollToPosition(playlist.getCurrentIndex());
				} else {
					Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				}
				handled = true;
				break;
			// The list position is saved first, so restoreListPosition in updateList returns to it
			// once the expanded playlist replaces the list.
			case R.id.refresh:
				saveListState();
				expandPlaylist();
				eventName();
				getString(R.string.Audio554095_activity_title);
				handled = true;
				break;
		}

		if (!handled) {
			handled = super.onOptionsItemSelected(item);
		}

		return handled;
	}
	
	/**
	 * True only when the service exists and plays this activity's playlist. Service broadcasts,
	 * seeking and previous/next delegation all depend on it.
	 */
	private boolean isPlayingPlaylist() {
		return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
	}
	
	/**
	 * Handles recyclerView list entry context menu creation
	 */
	@Override
	public final void onCreateItemContextMenu(ContextMenu menu, int position) {
		
		if (playlist == null || !playlist.isValidIndex(position)) {
			return;
		}

		AudioItem audioItem = playlist.getItem(position);
		if (audioItem != null) {
			menu.setHeaderTitle(audioItem.title);
			menu.add(6, position, 0, R.string.audio_context_menu_track_info);
		} else {
			menu.setHeaderTitle(R.string.audio_context_menu_title);
		}

		if (ringtoneAllowed) {
			if (hasPhoneService())
			{
				menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
			}
		}
		
		if (notificationAllowed) {
			menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
		}
		
		if (alarmAllowed) {
			menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
		}
		
		if (shareAllowed) {
			menu.add(4, position, 0, R.string.audio_context_menu_share);
		}
	}
	
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		int index;
		index = item.getItemId(); // index is adapter index
		if (index == -1) {
			return super.onContextItemSelected(item);
		}
		boolean result = true;
		
		switch (item.getGroupId()) {
			case 1: // set as ringtone
				if (ringtoneAllowed)
				{
					// Writable system settings are needed before the storage permission step.
					// Otherwise the user is sent to the settings screen, and onActivityResult
					// continues from there.
					if (canWriteSettings()) {
						requestSoundPermission(1, index);
					} else {
						requestWriteSettings(1, index);
					}
				}
				break;
			case 2: // set as notification sound
				if (notificationAllowed)
				{
					if (canWriteSettings()) {
						requestSoundPermission(2, index);
					} else {
						requestWriteSettings(2, index);
					}
				}
				break;
			case 3: // set as alarm sound
				if (alarmAllowed)
				{
					if (canWriteSettings()) {
						requestSoundPermission(3, index);
					} else {
						requestWriteSettings(3, index);
					}
				}
				break;
			case 4: // share
				if (shareAllowed)
				{
					String listeningTo = null;
					Intent intent = null;
					if (playlist != null) {
						AudioItem selectedItem = playlist.getItem(index);
						if (selectedItem != null) {
							listeningTo = getListeningToText(selectedItem);
							if (listeningTo.length() == 0) {
								listeningTo = getString(R.string.listening_to, AppInfo.getAppName(this, appNameId));
							}
							intent = new Intent(android.content.Intent.ACTION_SEND);
							intent.setType("text/plain");
							intent.putExtra(android.content.Intent.EXTRA_TEXT, listeningTo);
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
			// Sets the pending item before showDialog(3), because onPrepareDialog starts the fetch
			// from that field.
			case 6: // show track information
				if (playlist != null) {
					AudioItem selectedItem = playlist.getItem(index);
					if (selectedItem != null)
					{
						gettingTrackInfo = selectedItem;
						showDialog(3);
					}
				}
				break;
			// Builds a PendingIntent that plays this track in AudioService and carries the
			// playlist id, manager prefix, title and a PendingIntent that reloads the saved
			// playlist. It then has the cache download the file and fire that PendingIntent. When
			// the cache service is not bound, the same request goes out as a DOWNLOAD intent.
			case 11: // cache data and play
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(index);
					if (audioItem != null && audioItem.isRemote() && !audioItem.type.isLiveStream()) {
						// A fresh request code keeps each PendingIntent distinct. With an equal
						// code and an equal intent apart from extras, the system would hand back
						// an existing one with the old extras.
						int requestCode = IdGenerator.next();
						Intent itemAutoplayIntent = new Intent("com.mivorio.dev661033.app997082.audio.action.PLAY", null, this, AudioService.class);
						itemAutoplayIntent.putExtra("com.mivorio.dev661033.app997082.extra.TRACK_INDEX", index);
						itemAutoplayIntent.putExtra("com.mivorio.dev661033.app997082.extra.PLAYER_TYPE", 0);
						if (playlist != null) {
							itemAutoplayIntent.putExtra("com.mivorio.dev661033.app997082.extra.PLAYLIST_ID", playlist.id);
						}
						itemAutoplayIntent.putExtra("com.mivorio.dev661033.app997082.extra.PLAYLIST_MANAGER_PREFIX", Audio554095_PlaylistManager.getActionPrefix());
						String title = audioItem.title;
						if (title != null && !title.isEmpty()) {
							itemAutoplayIntent.putExtra("com.mivorio.dev661033.app997082.extra.TITLE", title);
						}
						Intent expandPlaylistIntent = Audio554095_PlaylistManager.createLoadIntent(this, "Audio554095_playlist.json");
						PendingIntent expandPlaylistPendingIntent = PendingIntent.getService(this, IdGenerator.next(), expandPlaylistIntent, 0);
						itemAutoplayIntent.putExtra("com.mivorio.dev661033.app997082.extra.PLAYLIST_LOAD_INTENT", expandPlaylistPendingIntent);
						PendingIntent autoPlayPendingIntent = PendingIntent.getService(this, requestCode, itemAutoplayIntent, 0);
						if (autoPlayPendingIntent != null) {
							if (audioCacheService != null) {
								audioCacheService.startDownload(audioItem.uri, false, true, autoPlayPendingIntent);
							} else {
								Intent intent = new Intent("com.mivorio.dev661033.app997082.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.mivorio.dev661033.app997082.extra.FROM_URI", audioItem.uri);
								intent.putExtra("com.mivorio.dev661033.app997082.extra.AUTOPLAY", true);
								intent.putExtra("com.mivorio.dev661033.app997082.extra.AUTOPLAY_INTENT", autoPlayPendingIntent);
								startService(intent);
							}
							eventName();
							getString(R.string.Audio554095_activity_title);
						} else {
							Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
						}
					}
				}
				break;
			// Download only, without autoplay, for remote items that are not live streams.
			case 12: // cache data
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(index);
					if (audioItem != null && audioItem.isRemote() && !audioItem.type.isLiveStream()) {
						if (audioCacheService != null) {
							audioCacheService.download(audioItem.uri);
						} else {
							Intent intent = new Intent("com.mivorio.dev661033.app997082.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.mivorio.dev661033.app997082.extra.FROM_URI", audioItem.uri);
							intent.putExtra("com.mivorio.dev661033.app997082.extra.AUTOPLAY", false);
							startService(intent);
						}
					}
				}
				break;
			// Cancelling needs the bound cache service. Without it nothing happens.
			case 13: // cancel caching data
				if (playlist != null && audioCacheService != null) {
					AudioItem audioItem = playlist.getItem(index);
					if (audioItem != null) {
						audioCacheService.cancelDownload(audioItem.uri);
					}
				}
				break;
			case 14: // play from network
				playTrack(index);
				eventName();
				getString(R.string.Audio554095_activity_title);
				break;
			case 15: // play from sdcard
				playTrack(index);
				eventName();
				getString(R.string.Audio554095_activity_title);
				break;
			// Pause and stop act only when this row is the service's current track in this
			// playlist.
			case 16: // pause
				if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index))
				{
					audioService.resumePosition = 0;
					audioService.setAutoResume(false);
					Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(intent);
				}
				break;
			case 17: // stop playing
				if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index))
				{
					audioService.resumePosition = 0;
					audioService.setAutoResume(false);
					Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}
				break;
			// For the service's current track it seeks to 0 and clears the stored progress. For
			// any other row it clears only the stored progress, which needs the cache service. The
			// list is redrawn only if something changed.
			case 18: // reset playback position
				if (audioService != null && playlist != null) {
					boolean updated = false;
					if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
						audioService.resumePosition = 0;
						audioService.setAutoResume(false);
						audioService.seekTo(0);
						if (audioCacheService != null) {
							audioCacheService.setItemProgress(playlist.getUri(index), 0);
						}
						updated = true;
					} else if (audioCacheService != null) {
						audioCacheService.setItemProgress(playlist.getUri(index), 0);
						updated = true;
					}
					if (updated) {
						RecyclerView.Adapter adapter = recyclerView.getAdapter(); 
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}
				break;
			case 19: // delete cached file(s)
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(index);
					if (audioItem != null) {
						if (audioCacheService != null) {
							audioCacheService.deleteCacheFile(audioItem.uri);
						} else {
							Intent intent = new Intent("com.mivorio.dev661033.app997082.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.mivorio.dev661033.app997082.extra.FROM_URI", audioItem.uri);
							startService(intent);
						}
					}
				}
				break;
			default:
				result = super.onContextItemSelected(item);
				break;
		}
		
		return result;
	}
	
	/**
	 * Records the request, then checks the storage permission. When the permission is missing it
	 * shows the rationale dialog or asks directly, using the sound type (1 to 3) as the request
	 * code so onRequestPermissionsResult can map it back. When already granted the sound is set at
	 * once and the pending request is cleared.
	 */
	private void requestSoundPermission(int soundType, int itemIndex) {
		pendingSoundType = soundType;
		pendingItemIndex = itemIndex;
		int permissionState = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
		if (permissionState != PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				showConfirmDialog(getString(R.string.file_save_permission_request), 
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								switch (which){
								case DialogInterface.BUTTON_POSITIVE:
									// pendingSoundType holds the same value as soundType at this
									// point.
									ActivityCompat.requestPermissions(Audio554095.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingSoundType);
									break;
								case DialogInterface.BUTTON_NEGATIVE:
								default:
									pendingSoundType = -1;
									pendingItemIndex = -1;
								}
							}
						}, 
						new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialog) {
								pendingSoundType = -1;
								pendingItemIndex = -1;
							}
						});
			} else {
				ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, soundType);
			}
		} else {
			switch (soundType) {
				case 1:
					setAsSound(itemIndex, RingtoneManager.TYPE_RINGTONE);
					break;
				case 2:
					setAsSound(itemIndex, RingtoneManager.TYPE_NOTIFICATION);
					break;
				case 3:
					setAsSound(itemIndex, RingtoneManager.TYPE_ALARM);
					break;
				default:
					break;
			}
			pendingSoundType = -1;
			pendingItemIndex = -1;
		}
	}
	
	/**
	 * One click listener serves both buttons and tells them apart by the which argument. Back or
	 * touching outside triggers onCancelListener instead.
	 */
	private void showConfirmDialog(String message, DialogInterface.OnClickListener onPositive, DialogInterface.OnCancelListener onCancelListener) {
		new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, onPositive).setNegativeButton(android.R.string.cancel, onPositive).setOnCancelListener(onCancelListener).create().show();
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		switch (requestCode) {
			case 1:
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsSound(pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			case 2:
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsSound(pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			case 3:
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsSound(pendingItemIndex, RingtoneManager.TYPE_ALARM);
				}
				break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}
		pendingSoundType = -1;
		pendingItemIndex = -1;
	}
	
	/**
	 * Asks for confirmation, then opens the system write-settings screen for this package with
	 * request code 50. Any other answer or a cancel discards the pending request.
	 */
	private void requestWriteSettings(int soundType, int itemIndex) {
		pendingSoundType = soundType;
		pendingItemIndex = itemIndex;
		showConfirmDialog(getString(R.string.write_settings_permission_request), 
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which){
						case DialogInterface.BUTTON_POSITIVE:
							Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
							intent.setData(Uri.parse("package:com.mivorio.dev661033.app997082"));
							startActivityForResult(intent, 50);
							break;
						case DialogInterface.BUTTON_NEGATIVE:
						default:
							pendingSoundType = -1;
							pendingItemIndex = -1;
						}
					}
				}, 
				new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						pendingSoundType = -1;
						pendingItemIndex = -1;
					}
				});
	}
	
	/**
	 * Before API 23 writing system settings needs no runtime grant, so this reports true.
	 */
	private boolean canWriteSettings() {
		if (Build.VERSION.SDK_INT >= 23) {
			return Settings.System.canWrite(this);
		} else {
			return true;
		}
	}
	
	/**
	 * Receives the stream metadata. The task and pending item are cleared at once, and the dialog
	 * work is posted to the UI handler: remove the progress dialog, fill the fields and show
	 * dialog 2.
	 */
	private void showTrackInfo(final AudioItem gettingTrackInfo, final ShoutcastInfo metadata) {
		trackInfoTask = null;
		this.gettingTrackInfo = null;
		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					removeDialog(3);
				
					if (metadata != null && metadata != ShoutcastInfo.empty()) {
						// Show shoutcast metadata
						String lineSeparator = System.getProperty("line.separator");
						String title = metadata.getSongTitle();
	
						// With a song title the dialog title becomes the item title, a blank line,
						// then the song. For example "Radio" and "Tune" give "Radio", an empty
						// line, "Tune".
						if (title.length() > 0) {
							// Shoutcast metadata shows the current song of the stream.
							trackInfoTitle = gettingTrackInfo.title
									+ lineSeparator + lineSeparator
									+ metadata.getSongTitle();
						} else {
							trackInfoTitle = gettingTrackInfo.title;
						}
	
						// A non-zero status shows as online, anything else as offline. The
						// listener, peak, maximum and bitrate lines follow, one per line.
						String serverStatus = metadata.status != 0 ? getString(R.string.metadata_status_online)
								: getString(R.string.metadata_status_offline);
						String currentListeners = getString(R.string.metadata_current_listeners,
								metadata.currentListeners, metadata.uniqueListeners);
						String peakListeners = getString(R.string.metadata_peak_listeners, 
								metadata.peakListeners);
						String maxListeners = getString(R.string.metadata_max_listeners, 
								metadata.maxListeners);
						String bitrate = getString(R.string.metadata_bitrate, 
								metadata.bitrate);
						
						trackInfoShoutcast = serverStatus + lineSeparator
												+ currentListeners + lineSeparator
												+ peakListeners + lineSeparator
												+ maxListeners + lineSeparator
												+ bitrate;
					} else {
						trackInfoTitle = gettingTrackInfo.title;
						trackInfoShoutcast = "";
					}
					// Stream entries have no artist, album or year, so those sections are hidden.
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = gettingTrackInfo.description;
					trackInfoScrollY = 0;
					
					showingTrackInfo = true;
					showDialog(2);
					isNewHtml(gettingTrackInfo.uri);
				}
			});
		}
	}

	/**
	 * False for null or for the URL that last failed. onPrepareDialog then shows empty stream info
	 * instead of fetching again.
	 */
	private boolean isNewHtml(String html) {
		return html != null && !html.equals(lastBadHtml);
	}
	
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog result;
		switch (id) {
		case 2:
			// Main track info display dialog
			trackInfoView = LayoutInflater.from(this).inflate(
					com.mivorio.dev661033.app997082.R.layout.audio_track_info, null);

			result = new AlertDialog.Builder(this)
					.setTitle(com.mivorio.dev661033.app997082.R.string.track_info_dialog_title)
					.setView(trackInfoView)
					.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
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
		case 3:
			ProgressDialog dialog = new ProgressDialog(this);
			result = dialog;
			dialog.setMessage(getString(R.string.getting_track_info));
			dialog.setIndeterminate(true);
			dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

				@Override
				public void onCancel(DialogInterface dialogInterface) {
					if (trackInfoTask != null) {
						trackInfoTask.cancel(true);
						trackInfoTask = null;
						gettingTrackInfo = null;
						removeDialog(3);
					}
				}
			});
			break;
		default:
			result = super.onCreateDialog(id);
			break;
		}

		return result;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		if (id == 2) {
			if (showingTrackInfo && trackInfoView != null) {
				TextView text = (TextView)trackInfoView.findViewById(R.id.title_text);
				if (text != null) {
					if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
						text.setText(trackInfoTitle);
					} else {
						text.setText(getString(R.string.track_has_no_title));
					}
				}
				
				View heading = trackInfoView.findViewById(R.id.artist_heading);
				View line = trackInfoView.findViewById(R.id.artist_line);
				text = (TextView)trackInfoView.findViewById(R.id.artist_text);
				if (trackInfoArtist == null || trackInfoArtist.length() <= 0) {
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}
					if (line != null) {
						line.setVisibility(View.GONE);
					}
					if (text != null) {
						text.setVisibility(View.GONE);
					}
				} else {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}
					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}
					if (text != null) {
						text.setText(trackInfoArtist);
						text.setVisibility(View.VISIBLE);
					}
				}
				
				heading = trackInfoView.findViewById(R.id.album_heading);
				line = trackInfoView.findViewById(R.id.album_line);
				text = (TextView)trackInfoView.findViewById(R.id.album_text);
				if (trackInfoAlbum == null || trackInfoAlbum.length() <= 0) {
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}
					if (line != null) {
						line.setVisibility(View.GONE);
					}
					if (text != null) {
						text.setVisibility(View.GONE);
					}
				} else {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}
					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}
					if (text != null) {
						text.setText(trackInfoAlbum);
						text.setVisibility(View.VISIBLE);
					}
				}
				
				heading = trackInfoView.findViewById(R.id.year_heading);
				line = trackInfoView.findViewById(R.id.year_line);
				text = (TextView)trackInfoView.findViewById(R.id.year_text);
				if (trackInfoYear == null || trackInfoYear.length() <= 0) {
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}
					if (line != null) {
						line.setVisibility(View.GONE);
					}
					if (text != null) {
						text.setVisibility(View.GONE);
					}
				} else {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}
					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}
					if (text != null) {
						text.setText(trackInfoYear);
						text.setVisibility(View.VISIBLE);
					}
				}
				
				heading = trackInfoView.findViewById(R.id.shoutcast_heading);
				line = trackInfoView.findViewById(R.id.shoutcast_line);
				text = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast == null || trackInfoShoutcast.length() <= 0) {
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}
					if (line != null) {
						line.setVisibility(View.GONE);
					}
					if (text != null) {
						text.setVisibility(View.GONE);
					}
				} else {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}
					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}
					if (text != null) {
						text.setText(trackInfoShoutcast);
						text.setVisibility(View.VISIBLE);
					}
				}
				
				heading = trackInfoView.findViewById(R.id.description_heading);
				line = trackInfoView.findViewById(R.id.description_line);
				text = (TextView)trackInfoView.findViewById(R.id.description_text);
				if (trackInfoDescription == null || trackInfoDescription.length() <= 0) {
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}
					if (line != null) {
						line.setVisibility(View.GONE);
					}
					if (text != null) {
						text.setVisibility(View.GONE);
					}
				} else {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}
					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}
					if (text != null) {
						text.setText(trackInfoDescription);
						text.setVisibility(View.VISIBLE);
						final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null) {
							// Posted so the scroll runs after the dialog's views are laid out. The
							// saved offset then takes effect.
							scrollView.post(new Runnable() {
								@Override
								public void run() {
									// Jump down to previously scrolled y position
									scrollView.scrollTo(0, trackInfoScrollY);
								}
							});
						}
					}
				}
			}
		} else if (id == 3) {
			final AudioItem gettingTrackInfo = this.gettingTrackInfo;
			if (gettingTrackInfo != null) {
				// Live streams fetch server metadata unless their URL is the last one that failed.
				if (gettingTrackInfo.type.isLiveStream()) {
					if (isNewHtml(gettingTrackInfo.uri)) {
						this.gettingTrackInfo = gettingTrackInfo;
						MetadataTask.LoadCallback listener = new MetadataTask.LoadCallback() {
							@Override
							public void onLoaded(final ShoutcastInfo result) {
								showTrackInfo(gettingTrackInfo, result);
							}

							@Override
							public void onError(String url, int code) {
								// For error codes -3 and -1 the URL is remembered, so the next
								// request for it skips the fetch.
								if (code == -3 || code == -1) {
									lastBadHtml = url;
								}
							}
						};
						MetadataTask metadataTask = new MetadataTask(listener);
						trackInfoTask = metadataTask;
						metadataTask.execute(gettingTrackInfo.uri);
						return;
					}
					showTrackInfo(gettingTrackInfo, ShoutcastInfo.empty());
					return;
				}

				this.gettingTrackInfo = gettingTrackInfo;
				// Need to get file metadata
				TrackInfoCallback listener = new TrackInfoCallback() {
					@Override
					public void onTrackInfo(TrackInfo result) {
						trackInfoTask = null;
						Audio554095.this.gettingTrackInfo = null;
					
						if (result != null) {
							trackInfoTitle = gettingTrackInfo.title;
							trackInfoArtist = result.artist.length() == 0 ? "" : result.artist;
							trackInfoAlbum = result.album.length() == 0 ? "" : result.album;
							trackInfoYear = result.year.length() == 0 ? "" : result.year;

							String lineSeparator = System.getProperty("line.separator");
							if (gettingTrackInfo.description.length() == 0) {
								trackInfoDescription = "";
							} else {
								// Pipes become line breaks and the text is trimmed. For example
								// "Intro|Part two " becomes "Intro", a line break, "Part two".
								trackInfoDescription = gettingTrackInfo.description.replace("|", lineSeparator).trim();
							}
						
							handler.post(new Runnable() {
								@Override
								public void run() {
									removeDialog(3);
								}
							});
							
							showingTrackInfo = true;
							showDialog(2);
						} else {
							onCancelled();
						}
					}

					void onCancelled() {
						trackInfoTask = null;
						Audio554095.this.gettingTrackInfo = null;
						
						handler.post(new Runnable() {
							@Override
							public void run() {
								removeDialog(3);
								Toast.makeText(Audio554095.this, getString(R.string.unable_to_get_metadata_for_track, gettingTrackInfo.title), Toast.LENGTH_LONG).show();
							}
						});
					}
				};
				
				// Asset items are opened from the playlist folder. With folder
				// "Audio554095/playlist_25" and uri "a.mp3" the path is
				// "Audio554095/playlist_25/a.mp3". An empty or null folder uses the uri alone.
				if (gettingTrackInfo.isAsset()) {
					AssetInfoTask assetInfoTask = new AssetInfoTask(listener);
					trackInfoTask = assetInfoTask;
					try {
						String filename = gettingTrackInfo.uri;
						String audioFolder = playlist != null ? playlist.folder : "Audio554095/playlist_25";
						String path = audioFolder != null && !"".equals(audioFolder) ? audioFolder + "/" + filename : filename;
						assetInfoTask.execute(getAssets().openFd(path));
					} catch (IOException e) {
						e.printStackTrace();
						trackInfoTask = null;
						this.gettingTrackInfo = null;
						if (handler != null) {
							handler.post(new Runnable() {
								@Override
								public void run() {
									removeDialog(3);
									Toast.makeText(Audio554095.this, getString(R.string.unable_to_get_metadata_for_track, gettingTrackInfo.title), Toast.LENGTH_LONG).show();
								}
							});
						}
					}
					return;
				}
				FileInfoTask fileInfoTask = new FileInfoTask(listener);
				trackInfoTask = fileInfoTask;
				fileInfoTask.execute(gettingTrackInfo.uri);
				return;
			}
			// With no pending item there is nothing to fetch, so the progress dialog is removed.
			if (handler != null) {
				handler.post(new Runnable() {
					@Override
					public void run() {
						removeDialog(3);
					}
				});
			}
		}
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == 50) {
			if (canWriteSettings()) {
				if (pendingSoundType != -1 && pendingItemIndex != -1) {
					requestSoundPermission(pendingSoundType, pendingItemIndex);
				}
			} else {
				// Canceled
				pendingSoundType = -1;
				pendingItemIndex = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}
 
	/**
	 * A device without a phone radio cannot take a ringtone. If TelephonyManager is unavailable, a
	 * phone is assumed.
	 */
	private boolean hasPhoneService() {
		TelephonyManager telephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
		if (telephonyManager != null) {
			int phoneType = telephonyManager.getPhoneType();
			return phoneType != TelephonyManager.PHONE_TYPE_NONE;
		} else {
			return true;
		}
	}
	
	/**
	 * Checks external storage, a valid index, a non-stream item, and a phone radio for ringtones.
	 * It then sends the item, its folder and the type to SetRingtoneService.
	 */
	private void setAsSound(final int selectedIndex, final int type)
	{
		if (isExternalStorageMounted()) {
			if (playlist != null) {
				AudioItem ringtoneItem = playlist.isValidIndex(selectedIndex) ? playlist.getItem(selectedIndex) : null;
				if (ringtoneItem != null) {
					if (ringtoneItem.type.isLiveStream()) {
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
					} else {
						boolean canSetRingtone = hasPhoneService() || type != RingtoneManager.TYPE_RINGTONE;
						if (canSetRingtone) {
							Intent intent = new Intent(this, SetRingtoneService.class);
							intent.putExtra("com.mivorio.dev661033.app997082.SetRingtoneService.AUDIO_ITEM", ringtoneItem);
							intent.putExtra("com.mivorio.dev661033.app997082.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
							intent.putExtra("com.mivorio.dev661033.app997082.SetRingtoneService.RINGTONE_TYPE", type);
							startService(intent);
						} else {
							Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						}
					}
				} else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
		}
	}
	
	/**
	 * Only the three RingtoneManager types have names. Any other value throws
	 * IllegalArgumentException.
	 */
	private String getSoundTypeName(int type) {
		String typeName = "";
		switch (type) {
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
			throw new IllegalArgumentException("Invalid type: " + type);
		}
		
		return typeName;
	}
	
	private static boolean isExternalStorageMounted() {
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}
	
	/**
	 * For example, title "Song", album "A" and performer "P" give "Song (A, P)", and a URL item
	 * then gets " " plus its filename. Without a title, the filename is used. A non-empty result
	 * passes through listening_to.
	 */
	private String getListeningToText(AudioItem ringtoneItem) {
		String listeningTo = "";
		if (ringtoneItem != null) {
			String title = ringtoneItem.title;
			if (title != null && title.length() > 0) {
				String album = ringtoneItem.album;
				String composer = ringtoneItem.artist;
				String performer = ringtoneItem.year;
				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasComposer = composer != null && composer.length() > 0;
				boolean hasPerformer = performer != null && performer.length() > 0;
				// The bracket lists the non-empty parts in the order album, artist, year, joined
				// by ", ". For example, only a year "P" gives "Song (P)".
				if (hasAlbum || hasComposer || hasPerformer) {
					listeningTo = title + " (";
					if (hasAlbum) {
						listeningTo += album;
						if (hasComposer) {
							listeningTo += ", " + composer;
						}
						if (hasPerformer) {
							listeningTo += ", " + performer;
						}
					} else if (hasComposer) {
						listeningTo += composer;
						if (hasPerformer) {
							listeningTo += ", " + performer;
						}
					} else if (hasPerformer) {
						listeningTo += performer;
					}
					listeningTo += ")";
				} else {
					listeningTo = title;
				}
				
				// Append the URL
				if (ringtoneItem.isRemote()) {
					if (listeningTo.length() > 0) {
						listeningTo += " ";
					}
					listeningTo += ringtoneItem.uri;
				}
			} else if (ringtoneItem.uri != null && ringtoneItem.uri.length() > 0) {
				listeningTo = ringtoneItem.uri;
			}
		}
		
		return listeningTo.length() > 0 ? getString(R.string.listening_to, listeningTo) : listeningTo;
	}
	
	@Override
	protected void onUserLeaveHint() {
	}
	
	@Override
	public void onClick(View view) {
		if (view != null) {
			final int id = view.getId();
			if (id == R.id.play) {
				if (audioService != null) { 
					audioService.setPlaylist(playlist);
					audioService.resumePosition = 0;
					Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					playIntent.putExtra("com.mivorio.dev661033.app997082.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
					playIntent.putExtra("com.mivorio.dev661033.app997082.extra.PLAYER_TYPE", 0);
					startService(playIntent);
					eventName();
					getString(R.string.Audio554095_activity_title);
				}
			} else if (id == R.id.pause) {
				if (audioService != null) {
					Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(pauseIntent);
				}
			} else if (id == R.id.stop) {
				if (audioService != null) {
					Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(stopIntent);
				}
			// Playlist Navigation
			} else if (id == R.id.prev) {
				if (isPlayingPlaylist()) {
					Intent prevIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
					startService(prevIntent);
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
				if (isPlayingPlaylist()) {
					Intent nextIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
					startService(nextIntent);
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
				Playlist.ShuffleMode mode = getShuffleMode();
				if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
					setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				} else {
					setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}
			} else if (id == R.id.indicator_repeat) {
				Playlist.RepeatMode mode = getRepeatMode();
				switch (mode) {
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
	}

	/**
	 * Expands the refresh item into its progress view when the menu exists. Otherwise it sets
	 * startProgressWhenReady, which is saved and acted on in onCreateOptionsMenu.
	 */
	private void startRefreshSpinner()
	{
		if (refreshMenuItem != null) {
			// Show the progress spinner in place of the menu icon.
			MenuItemCompat.expandActionView(refreshMenuItem);
			startProgressWhenReady = false;
			return;
		}
		startProgressWhenReady = true;
	}

	/**
	 * The pending-start flag is cleared even when no menu item exists, so a later menu creation
	 * does not start the spinner.
	 */
	private void stopRefreshSpinner()
	{
		if (refreshMenuItem != null) {
			// Stop the spinner and set the menu item back to its icon.
			MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		startProgressWhenReady = false;
	}
	
	private PlayerType playerType = PlayerType.STREAM;
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView trackTitleView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	
	/**
	 * The seek bar is looked up each time because onStop clears it. When the service plays this
	 * playlist, the bar gets the duration as its max and the current position, and progressUpdater
	 * starts while playing. Otherwise every control is reset to the no-track state and the list is
	 * redrawn.
	 */
	private void updatePlaybackUi() {
		seekBar = (SeekBar)findViewById(R.id.seekbar);
		if (seekBar != null) {
			if (audioService != null && isPlayingPlaylist()) {
				seekBar.setEnabled(true);
	
				if (audioService.hasCurrentTrack()) {
					seekBar.setMax(audioService.getDuration());
	
					// UPDATE TRACK TITLE.
					if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
						setTrackTitle(audioService.getNowPlayingText());
					}
	
					// UPDATE PROGRESS.
					int elapsedTime = audioService.getPosition();
					if (elapsedTime != -1) {
						seekBar.setProgress(elapsedTime);
						setCurrentTime(TimeFormatter.format(elapsedTime));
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
						seekBar.postDelayed(progressUpdater, 1000L);
					}
				} else {
					seekBar.setProgress(0);
				}
	
				// Only user drags seek, and only while the service plays this playlist.
				// Programmatic progress updates pass fromUser as false.
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					@Override
					public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
						if (fromUser && audioService != null) {
							if (isPlayingPlaylist()) {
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
	
				updatePlayPauseButtons(audioService.isPlaying());
			} else {
				// No track playing, reset the controls.
				seekBar.setEnabled(false);
				seekBar.setProgress(0);
	
				updatePlayPauseButtons(false);
				setCurrentTime("0:00");
				setTotalTime("0:00");
				setTrackTitle(getString(R.string.no_track));
				stopBlink();
				
				RecyclerView.Adapter adapter = recyclerView.getAdapter(); 
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}
	
	private Playlist playlist;
	
	/**
	 * The result arrives as PLAYLIST_LOADED, or as PLAYLIST_NOT_LOADED, which leads to
	 * expandPlaylist.
	 */
	private void loadPlaylist(long maxAgeMillis) {
		Intent intent = new Intent("com.mivorio.dev661033.app997082.Audio554095.PlaylistManager.action.LOAD", null, this, Audio554095_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev661033.app997082.PlaylistManager.extra.FILENAME", "Audio554095_playlist.json");
		intent.putExtra("com.mivorio.dev661033.app997082.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
		startService(intent);
	}

	/**
	 * The playlist is placed on the manager before the SAVE intent is sent.
	 */
	private void savePlaylist() {
		Intent intent = new Intent("com.mivorio.dev661033.app997082.Audio554095.PlaylistManager.action.SAVE", null, this, Audio554095_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev661033.app997082.PlaylistManager.extra.FILENAME", "Audio554095_playlist.json");
		Audio554095_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}
	
	/**
	 * Pause is shown only when playing and the service plays this playlist. Exactly one of the two
	 * buttons is visible after this runs.
	 */
	private void updatePlayPauseButtons(boolean playing) {
		boolean showPause = playing && isPlayingPlaylist();
		if (playButton == null) {
			playButton = (ImageButton)findViewById(R.id.play);
		}
		if (playButton != null) {
			if (showPause) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (showPause) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Unknown modes fall through to SEQUENTIAL. SHUFFLE keeps the current icon and only switches
	 * to the primary tint.
	 */
	private void updateShuffleButton(Playlist.ShuffleMode shuffleMode) {
		ImageButton button = (ImageButton)findViewById(R.id.indicator_shuffle);
		if (button != null) {
			switch (shuffleMode) {
				default:
				case SEQUENTIAL:
					button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					button.setColorFilter(secondaryTintColor, PorterDuff.Mode.SRC_IN);
					break;
				case SHUFFLE:
					button.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	/**
	 * ONE_TRACK gets its own icon. The active modes use the primary tint and OFF uses the
	 * secondary tint.
	 */
	private void updateRepeatButton(Playlist.RepeatMode repeatMode) {
		ImageView button = (ImageView)findViewById(R.id.indicator_repeat);
		if (button != null) {
			switch (repeatMode) {
				default:
				case OFF:
					button.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					button.setColorFilter(secondaryTintColor, PorterDuff.Mode.SRC_IN);
					break;
				case ONE_TRACK:
					button.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					button.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
					break;
				case ALL_TRACKS:
					button.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					button.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
					button.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}
	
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

	private void setTotalTime(String text) {
		if (totalTimeView == null) {
			totalTimeView = (TextView)findViewById(R.id.time_total);
		}
		if (totalTimeView  != null) {
			totalTimeView.setText(text);
		}
	}
	
	private void setCurrentTime(String text) {
		if (currentTimeView == null) {
			currentTimeView = (TextView)findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(text);
		}
	}

	/**
	 * statusText is recorded even when the title view is missing, so the text still reaches the
	 * saved state.
	 */
	private void setTrackTitle(String text) {
		statusText = text;
		if (trackTitleView  == null) {
			trackTitleView = (TextView)findViewById(R.id.track_title);
		}
		if (trackTitleView  != null) {
			trackTitleView.setText(text);
		}
	}
	
	/**
	 * Only acts once the time view is known. Forcing VISIBLE keeps a blink that ended on INVISIBLE
	 * from leaving the time hidden.
	 */
	private void stopBlink() {
		if (blinkTask != null && currentTimeView != null) {
			blinkTask.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	private void startBlink() {
		if (blinkTask != null) {
			blinkTask.start();
		}
	}

	private void resetProgress() {
		if (seekBar == null) {
			seekBar = (SeekBar)findViewById(R.id.seekbar);
		}
		if (seekBar != null) {
			seekBar.setProgress(0);
		}
		setCurrentTime("0:00");
	}

	/**
	 * Needs the bound cache service and a non-empty path. The cache service maps the stored name
	 * to a file path, and the file's existence is the answer.
	 */
	private boolean cachedFileExists(String path) {
		return audioCacheService != null && path != null && path.length() > 0
				&& new File(audioCacheService.getItemPath(path)).exists();
	}

	/**
	 * Hands the loaded playlist to the audio service, keeping the
	 * current track position when the service plays a copy of it.
	 */
	private void syncServicePlaylist(Playlist loadedPlaylist) {
		// Without a service playlist, the loaded playlist is handed over directly. If the service
		// plays a different playlist, nothing is handed over. If it plays an equal one, the index
		// is left as is.
		if (audioService != null && loadedPlaylist != null) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				if (!servicePlaylist.isEqualTo(playlist)) {
					if (!servicePlaylist.isSamePlaylist(loadedPlaylist)) {
						return;
					}
					// If the service's index does not point at its current item, the item is
					// looked up in the loaded playlist, by item first and then by URI. For
					// example, index 4 holding another item, with the current item at 7 in the
					// loaded list, sets the index to 7.
					int index = servicePlaylist.getCurrentIndex();
					// Does the current service playlist track match the given index? 
					if (index == -1 || !AudioItem.same(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
						AudioItem currentItem = audioService.getCurrentItem();
						if (currentItem != null) {
							// Find the given track as best we can.
							index = loadedPlaylist.indexOf(currentItem);
							if (index == -1) {
								index = loadedPlaylist.indexOf(currentItem.uri);
							}
						} else {
							index = -1;
						}
					}
					if (loadedPlaylist.isValidIndex(index)) {
						loadedPlaylist.setCurrentIndex(index);
					}
				}
				// Copies the service's playback state so the list shows the right playing or
				// paused marker.
				loadedPlaylist.playerState = audioService.getState();
			}
			audioService.setPlaylist(loadedPlaylist);
			audioService.resumePosition = 0;
		}
	}

	private static boolean logUiRefresh() {
		return true;
	}

	private static boolean logSeekBarState() {
		return false;
	}

	private static boolean logNowPlaying() {
		return true;
	}

	private static boolean logCacheState() {
		return false;
	}

	/**
	 * Receives the broadcasts from AudioService that
	 * inform us of its current state.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			
			if (!isPlayingPlaylist()) {
				return;
			}
			
			if ("com.mivorio.dev661033.app997082.broadcast.STATE_CHANGED".equals(action)) {
				String stateString = intent.getStringExtra("com.mivorio.dev661033.app997082.extra.STATE");
				intent.getIntExtra("com.mivorio.dev661033.app997082.extra.PLAYER_TYPE", 0);
				
				// PlaybackState.valueOf throws if the extra is missing or names no constant.
				// Preparing shows the pause button and resets the time. Stopped clears a real
				// title. Playing refreshes all controls. Paused starts the blink.
				switch (AudioService.PlaybackState.valueOf(stateString)) {
					case Preparing:
						if (audioService != null) {
							setTrackTitle(audioService.getNowPlayingText());
						}
						updatePlayPauseButtons(true);
						stopBlink();
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTime("0:00");
						break;
					case Stopped:
						resetProgress();
						updatePlayPauseButtons(false);
						stopBlink();
						if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
							setTrackTitle("");
						}
						break;
					case Playing:
						logUiRefresh();
						updatePlaybackUi();
						updatePlayPauseButtons(true);
						stopBlink();
						break;
					case Paused:
						updatePlayPauseButtons(false);
						startBlink();
						break;
					default:
						break;
				}
				RecyclerView.Adapter adapter = recyclerView.getAdapter(); 
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
			
			else if ("com.mivorio.dev661033.app997082.broadcast.POSITION_CHANGED".equals(action)) {
				if (seekBar != null) {
					// Without the extra the position is 0.
					int position = intent.getIntExtra("com.mivorio.dev661033.app997082.extra.SEEK_POSITION", 0);
					seekBar.setProgress(position);
					setCurrentTime(TimeFormatter.format(position));
					return;
				}
				logSeekBarState();
			}
			
			else if ("com.mivorio.dev661033.app997082.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				logNowPlaying();
				String status = intent.getStringExtra("com.mivorio.dev661033.app997082.extra.NOW_PLAYING_TEXT");
				// Empty text becomes the no_track placeholder. A non-empty text that arrives while
				// the service is stopped and a real title is showing clears the title instead.
				if (status == null || status.length() == 0)
				{
					status = getString(R.string.no_track);
				}
				else
				{
					if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped
							&& statusText != null && !statusText.equals(getString(R.string.no_track))) {
						status = "";
					}
				}
				setTrackTitle(status);
			}
			
			else if ("com.mivorio.dev661033.app997082.broadcast.ERROR".equals(action)) {
				String message = intent.getStringExtra("com.mivorio.dev661033.app997082.extra.ERROR_MESSAGE");
				if (message != null) {
					setTrackTitle(message);
				}
			}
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
	 * Applies manager results. LOADED and EXPANDED install the manager's playlist with the stored
	 * modes and sync it to the service. NOT_LOADED falls back to expanding, and an expansion error
	 * stops the spinner.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.mivorio.dev661033.app997082.Audio554095.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Computed before playlist is replaced, so it tells whether the service had no
				// playlist or the previous one.
				boolean playingPlaylist = audioService != null
						&& (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
				
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist loadedPlaylist = Audio554095_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);
					updateList();
					updateShuffleButton(getShuffleMode());
					updateRepeatButton(getRepeatMode());
					// Saves the loaded playlist back. The expanded branch skips this because
					// expandPlaylist already asks the manager to save after expanding.
					savePlaylist();
					if (playingPlaylist) {
						audioService.setPlaylist(playlist);
						audioService.resumePosition = 0;
					}
					logUiRefresh();
					updatePlaybackUi();
					logSeekBarState();
					if (audioService != null && isPlayingPlaylist()
							&& audioService.getState() == AudioService.PlaybackState.Paused) {
						startBlink();
					}
					logCacheState();
				}
			} else if ("com.mivorio.dev661033.app997082.Audio554095.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				expandPlaylist();
			} else if ("com.mivorio.dev661033.app997082.Audio554095.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				boolean playingPlaylist = audioService != null
						&& (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
				
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist loadedPlaylist = Audio554095_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);
					updateList();
					updateShuffleButton(getShuffleMode());
					updateRepeatButton(getRepeatMode());
					if (playingPlaylist) {
						audioService.setPlaylist(playlist);
						audioService.resumePosition = 0;
					}
					logCacheState();
				}
				stopRefreshSpinner();
			} else if ("com.mivorio.dev661033.app997082.Audio554095.PlaylistManager.broadcast.ERROR".equals(action)) {
				String status = intent.getStringExtra("com.mivorio.dev661033.app997082.PlaylistManager.extra.STATUS");
				if (status != null) {
					// PlaylistStatus.valueOf throws if the status names no constant. Saving and
					// loading errors return without touching the spinner.
					PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
					switch (playlistStatus) {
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

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			logCacheState();
		}
	}
}
