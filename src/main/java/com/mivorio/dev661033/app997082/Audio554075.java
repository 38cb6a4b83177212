/*
 * An Android screen that lists the tracks of one playlist and plays them through a bound
 * AudioService, mirroring the service's state in sticky controls: seek bar, elapsed and total
 * time, title, play/pause, shuffle and repeat. The playlist is either built at once from resource
 * arrays or, when expandable, loaded, expanded and saved by Audio554075_PlaylistManager, which
 * answers through local broadcasts handled by PlaylistManagerReceiver. onStart binds the service
 * and registers the receivers, and onStop undoes both. onServiceConnected reconciles the
 * activity's playlist with the service's and runs any pending auto play. Context menu actions set
 * sounds (through a settings-then-storage permission chain), share, manage cached downloads or
 * show a track info dialog.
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

public class Audio554075 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
	private static boolean showHints = true;

	/**
	 * Static, so every instance of this activity shares one ad configuration; isAdEnabled asks it
	 * with a fixed key.
	 */
	private static MivorioActivity.AdConfig adConfig = new MivorioActivity.AdConfig();
	private int toolbarBackgroundColor;

	@Override
	protected final boolean isAdEnabled() {
		return adConfig.isEnabled(this, "none");
	}

	/**
	 * Cancelled and cleared in onStop so a running cache reconciliation does not outlive the
	 * visible activity.
	 */
	private CacheSyncTask syncTask;

	/**
	 * Set by cacheConnection once the cache service binds. While it is null, cache actions fall
	 * back to starting AudioCacheService with explicit intents.
	 */
	private AudioCacheService cacheService;
	private boolean cacheBound;
	/**
	 * A non-null receiver means it is registered. onStart registers only null receivers and onStop
	 * unregisters and nulls them, so each is registered at most once per start/stop cycle.
	 */
	private AudioServiceReceiver audioReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	private LocalBroadcastManager broadcastManager;
	/**
	 * True when the track list comes from the playlist manager rather than straight from
	 * resources. It keeps the refresh action, saves the playlist in onStop and reloads it in
	 * onRestart, and it survives rotation through the saved instance state.
	 */
	private boolean playlistExpandable;
	/**
	 * When true, track 0 is played once both the service and the playlist are ready. Either
	 * refreshTrackList or onServiceConnected consumes it, whichever gets there first.
	 */
	private boolean pendingAutoPlay;
	/**
	 * Set in onRetainCustomNonConfigurationInstance and cleared again by the next onPause.
	 */
	private boolean configRetained;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	/**
	 * Null until the options menu exists or when the refresh item was removed.
	 * startRefreshAnimation then records the request in progressWhenReady instead of animating.
	 */
	private MenuItem refreshItem;
	/**
	 * Remembers a refresh animation requested before the menu existed; onCreateOptionsMenu starts
	 * it later. Saved across rotation.
	 */
	private boolean progressWhenReady;
	/**
	 * Decides whether onCreateOptionsMenu keeps the refresh item. It is set only for expandable
	 * playlists.
	 */
	private boolean needRefreshAction;
	/**
	 * The playlist shown in the list. When the service already holds the same playlist, this field
	 * is pointed at the service's object, so the current index and the player state are shared
	 * rather than copied.
	 */
	private Playlist playlist;
	/**
	 * Cleared when the cache service disconnects.
	 */
	private PlaylistLoadTask pendingLoader;

	/**
	 * Read from the binder's serviceReference in onServiceConnected and cleared in onDestroy.
	 * Every use checks for null because get() on that reference may return nothing.
	 */
	private AudioService audioService;
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView trackTitleView;

	private ImageButton playButton;
	private ImageButton pauseButton;

	/**
	 * -1 means not resolved yet; onCreate looks the id up once and share messages fall back to the
	 * app name it names.
	 */
	int appNameId = -1;
	/**
	 * Both fields carry a sound request across asynchronous permission prompts. Kind 1, 2 and 3
	 * map to ringtone, notification and alarm, and the same number serves as the permission
	 * request code. -1 means nothing is pending.
	 */
	private int pendingRequestKind = -1;
	private int pendingItemIndex = -1;
	/**
	 * Refreshed from PodcastPreferences in every onStart.
	 */
	private PlayerType playerType = PlayerType.STREAM;
	/**
	 * Kept so that showToast can reuse one toast; a quick second toggle then replaces the text
	 * instead of queueing another toast.
	 */
	private Toast toast = null;
	/**
	 * Fixed starting values used until applyToolbarColors resolves colors from the toolbar theme
	 * or from a supplied text color.
	 */
	private int primaryColor = -536870913;
	private int accentColor = -536870913;

	/**
	 * serviceBound becomes true only in onServiceConnected. serviceBinding is set as soon as
	 * bindService is called, so a second onStart does not bind again before the connection
	 * arrives; onStop unbinds if either is set.
	 */
	private boolean serviceBound = false;

	private boolean serviceBinding = false;

	/**
	 * Feature switches that decide which entries onCreateItemContextMenu adds and which
	 * onContextItemSelected acts on.
	 */
	private boolean ringtoneEnabled = false;
	private boolean notificationSoundEnabled = false;
	private boolean alarmSoundEnabled = false;
	private boolean shareEnabled = true;
	private boolean shareMenuEnabled = true;

	/**
	 * Toggled by every blink tick, so the elapsed time alternates between visible and hidden while
	 * playback is paused.
	 */
	private boolean blinkVisible = false;
	/**
	 * Created with the looper of the thread that builds the activity; showTrackInfo and the asset
	 * fallback post dialog work through it.
	 */
	private final Handler handler = new Handler();
	/**
	 * Display rotation captured in onCreate.
	 */
	private int displayRotation = -1;
	// Track index requested through the launching intent; -1 means no auto play
	private int autoPlayIndex = -1;

	/**
	 * Connection to AudioService. Connecting refreshes the controls, reconciles the two playlists,
	 * runs any pending auto play and redraws the mode indicators.
	 */
	private ServiceConnection playbackConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName className, IBinder service) {
			// The binder is this app's ServiceBinder; the service is read through its
			// serviceReference.
			audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
			serviceBound = true;
			// Redrawn first so the controls reflect the service state before the playlist is
			// reconciled.
			updatePlaybackUi();
			// Resumes the blinking elapsed time if the service is paused on this same playlist.
			if (audioService != null && isPlayingCurrentPlaylist()
					&& audioService.getState() == AudioService.PlaybackState.Paused) {
				if (blinkHelper != null) {
					blinkHelper.start();
				}
			}
			if (playlist != null && audioService != null) {
				Playlist servicePlaylist = audioService.getPlaylist();
				// An empty or missing service playlist gets ours. A non-empty one is adopted only
				// when isSamePlaylist matches; a different playlist stays in the service
				// untouched.
				if (servicePlaylist != null && servicePlaylist.size() != 0) {
					// Adopting the service's instance keeps its current index and shuffle order,
					// and the adapter is pointed at that same object.
					if (playlist.isSamePlaylist(servicePlaylist)) {
						playlist = servicePlaylist;
						// A zero resume position with auto resume off means the next play starts
						// from the track's beginning rather than a stored offset.
						audioService.resumePosition = 0;
						audioService.setAutoResume(false);

						PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(servicePlaylist);
						}
					}
				} else {
					// The service has nothing loaded, so it takes this playlist without starting
					// playback.
					audioService.setPlaylist(playlist);
					audioService.resumePosition = 0;
					audioService.setAutoResume(false);
				}
				// An explicit index from the launch intent wins over pendingAutoPlay. Both are
				// cleared so a reconnect does not play again.
				if (autoPlayIndex >= 0) {
					playTrackAt(autoPlayIndex);
					autoPlayIndex = -1;
					pendingAutoPlay = false;
				} else if (pendingAutoPlay) {
					playTrackAt(0);
					pendingAutoPlay = false;
				}
			}
			// Redrawn here because getShuffleMode and getRepeatMode may now fall back to the
			// service's values.
			updateShuffleIndicator(getShuffleMode());
			updateRepeatIndicator(getRepeatMode());
		}

		@Override
		public final void onServiceDisconnected(ComponentName name) {
			serviceBound = false;
		}
	};

	/**
	 * Connection to AudioCacheService, whose bound instance lets cache actions call it directly.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName className, IBinder service) {
			cacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
			cacheBound = true;
			// The current cache file is selected before this activity's own cache file is merged
			// into it, so the merge lands in the file just selected.
			cacheService.setCurrentCache("audio_cache.dat");
			cacheService.mergeCache("Audio554075_cache.dat");
		}

		@Override
		public final void onServiceDisconnected(ComponentName name) {
			cacheBound = false;
			// A lost cache connection also drops any pending loader.
			pendingLoader = null;
		}
	};

	/**
	 * Each tick flips the elapsed time view's visibility. blinkVisible is read before it is
	 * flipped, so the first tick after start hides the view and the next shows it. stopBlink
	 * forces the view visible again.
	 */
	private BlinkTimer blinkHelper = new BlinkTimer(new Runnable() {
		@Override
		public final void run() {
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
	 * Moves the seek bar and the elapsed time once, then reposts itself every 1000 ms while the
	 * service is playing. The loop ends when playback stops, when the service is gone, or when
	 * onStop nulls seekBar.
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public final void run() {
			if (audioService == null) {
				return;
			}

			if (seekBar == null) {
				return;
			}

			int pos = audioService.getPosition();
			// -1 from getPosition means no position is known, and the label shows 0:00.
			if (pos != -1) {
				seekBar.setProgress(pos);
				setCurrentTimeText(TimeFormatter.format(pos));
			} else {
				seekBar.setProgress(pos);
				setCurrentTimeText("0:00");
			}

			// Rescheduling depends on isPlaying, so pausing ends the loop; updatePlaybackUi starts
			// it again.
			if (audioService.isPlaying()) {
				seekBar.postDelayed(progressUpdater, 1000L);
			}
		}
	};

	@Override
	public final String[] getActivityClasses() {
		// Class names read from a string array resource.
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected final String getActivityTitle() {
		return getString(R.string.Audio554075_activity_title);
	}

	@Override
	protected final void setContentLayout() {
		setContentView(R.layout.audio_main);
	}

	/**
	 * Builds the controls and the list, restores dialog and refresh state after rotation, reads
	 * the auto play index on a fresh launch, and either starts a manager load or builds the
	 * playlist directly.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		broadcastManager = LocalBroadcastManager.getInstance(this);
		setActivityTitle(R.string.Audio554075_activity_title);
		// The music controls are inflated from a stub. With NO_ID as the inflated id, the inflated
		// root keeps whatever id its own layout gives it.
		ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
		if (stub != null) {
			stub.setLayoutResource(R.layout.music_controls);
			stub.setInflatedId(View.NO_ID);

			View v = stub.inflate();
			// If nothing was inflated, the stub is hidden so it takes no space.
			if (v == null) {
				stub.setVisibility(View.GONE);
			}
		}

		// The play and pause buttons are looked up lazily; setPlayPauseVisible uses the same
		// lookup if they are still null.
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

		// Every control shares this activity as its click listener, and onClick tells them apart
		// by view id.
		ImageButton prev = (ImageButton)findViewById(R.id.prev);
		if (prev != null) {
			prev.setOnClickListener(this);
		}

		ImageButton next = (ImageButton)findViewById(R.id.next);
		if (next != null) {
			next.setOnClickListener(this);
		}

		ImageButton shuffle = (ImageButton)findViewById(R.id.indicator_shuffle);
		if (shuffle != null) {
			shuffle.setOnClickListener(this);
		}
		ImageButton repeat = (ImageButton)findViewById(R.id.indicator_repeat);
		if (repeat != null) {
			repeat.setOnClickListener(this);
		}

		// Fixed size lets RecyclerView skip relayout of the list itself when items change.
		recyclerView = (RecyclerView)findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		// Resolved once; a value other than -1 is kept.
		if (appNameId == -1) {
			appNameId = AppInfo.getAppNameResId(this);
		}

		boolean trackInfoPending;

		// Restores the state written by onSaveInstanceState, under the same keys.
		if (savedInstanceState != null) {
			trackInfoPending = savedInstanceState.getBoolean("ShowingTrackInfo");
			this.showingTrackInfo = trackInfoPending;

			lastBadHtml = savedInstanceState.getString("LastBad7Html");

			// A saved pending item means a track info fetch was in progress, which counts as
			// dialog activity for the load below.
			pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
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
			// The saved status text is put back into the title view at once.
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null) {
				setTrackTitle(statusText);
			}

			// Refresh animation and menu state carry over, so an expand still in progress keeps
			// its spinner after rotation.
			progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		} else {
			trackInfoPending = false;
		}

		Intent i = this.getIntent();
		// Intent extras are read only on a fresh launch; a rotation with saved state would
		// otherwise play the same track again.
		if (i != null && savedInstanceState == null) {
			autoPlayIndex = i.getIntExtra("AutoPlayTrack", -1);
			i.getBooleanExtra("fromNotification", false);
		}
		// Cleared in both paths, so only an explicit AutoPlayTrack index triggers auto play from
		// here.
		pendingAutoPlay = false;

		// While the manager is idle this activity decides where the playlist comes from. While the
		// manager is busy, its result will arrive as a broadcast instead.
		if (!Audio554075_PlaylistManager.isLoadingOrExpanding(this)) {
			// Expandability is decided from the track type and track file arrays.
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio554075_track_types, R.array.Audio554075_track_files);
			if (playlistExpandable) {
				needRefreshAction = true;
				// A cached playlist younger than 24*60*60*1000 = 86,400,000 ms (one day) may be
				// loaded. While a track info dialog is showing or pending, 0 is passed instead.
				loadPlaylist(!showingTrackInfo && !trackInfoPending ? 24 * 60 * 60 * 1000L : 0L);
			} else {
				// Built synchronously: the files, titles, descriptions and types arrays are added
				// under the asset folder, and the modes come from getShuffleMode and
				// getRepeatMode, so saved preferences win.
				Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
				builder.folder = "Audio554075/playlist_18";
				Playlist.PlaylistBuilder tracksBuilder = builder.addTracks(this, R.array.Audio554075_track_files,
						R.array.Audio554075_track_titles, R.array.Audio554075_track_descriptions,
						R.array.Audio554075_track_types);
				tracksBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
				tracksBuilder.shuffleMode = getShuffleMode();
				tracksBuilder.repeatMode = getRepeatMode();
				// The class name serves as the playlist id.
				tracksBuilder.id = this.getClass().getName();
				playlist = tracksBuilder.build();

				refreshTrackList();
			}
		} else {
			// Only a fresh launch recomputes these flags; after rotation the saved values are
			// kept.
			if (savedInstanceState == null) {
				needRefreshAction = playlistExpandable = Playlist.isExpandable(this, R.array.Audio554075_track_types, R.array.Audio554075_track_files);
			}
			// If the menu is not built yet, this only sets progressWhenReady.
			if (Audio554075_PlaylistManager.isLoadingOrExpanding(this)) {
				startRefreshAnimation();
			}
		}

		// Hardware volume keys adjust the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		LinearLayout adlayout = (LinearLayout)findViewById(R.id.contentAdLayout);
		AdHelper.loadAd(this, adlayout);

		// getDefaultDisplay may return null, in which case displayRotation keeps -1.
		Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			displayRotation = display.getRotation();
		}

		// -1 tells applyToolbarColors to derive the base color from the toolbar theme.
		applyToolbarColors(-1);
	}

	/**
	 * Changes the colors of the toolbar icons, text, etc. to match the supplied base color.
	 * If no color is specified (value of -1) then it originates from the toolbar_theme attribute.
	 * @param color
	 */
	private void applyToolbarColors(int color) {
		// Without a toolbar theme (id 0), primaryColor keeps its previous value.
		if (color == -1) {
			int id = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
			if (id != 0) {
				primaryColor = ThemeUtils.getControlColor(ThemeUtils.getTextColor(this, id));
			}
		} else {
			primaryColor = color;
		}

		// The accent starts equal to the primary color and becomes the theme's secondary color
		// only when a toolbar theme exists.
		accentColor = primaryColor;
		int id = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
		if (id != 0) {
			accentColor = ThemeUtils.getSecondaryColor(ThemeUtils.getTextColor(this, id), primaryColor);
		}

		// Apply primary color
		ImageView playView = (ImageView)findViewById(R.id.play);
		if (playView != null) {
			playView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView pauseView = (ImageView)findViewById(R.id.pause);
		if (pauseView != null) {
			pauseView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}
		TextView trackTitleView = (TextView)findViewById(R.id.track_title);
		if (trackTitleView != null) {
			trackTitleView.setTextColor(primaryColor);
		}
		TextView timeCurrent = (TextView)findViewById(R.id.time_current);
		if (timeCurrent != null) {
			timeCurrent.setTextColor(primaryColor);
		}
		ImageView prevView = (ImageView)findViewById(R.id.prev);
		if (prevView != null) {
			prevView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView nextView = (ImageView)findViewById(R.id.next);
		if (nextView != null) {
			nextView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}

		// Apply accent color
		ImageView view = (ImageView)findViewById(R.id.indicator_shuffle);
		if (view != null) {
			view.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}
		view = (ImageView)findViewById(R.id.indicator_repeat);
		if (view != null) {
			view.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}

		TextView totalTimeView = (TextView)findViewById(R.id.time_total);
		if (totalTimeView != null) {
			totalTimeView.setTextColor(primaryColor);
		}
	}

	/**
	 * Applies the theme colors to the music controls.
	 */
	@Override
	protected final void onToolbarColorsChanged(int backgroundColor, int textColor) {
		// Set the background color of the sticky controls to match the toolbar
		if (backgroundColor != -1) {
			// -1 means no background was supplied, and the controls keep their current background.
			toolbarBackgroundColor = backgroundColor;
			LinearLayout llControls = (LinearLayout)findViewById(R.id.music_controls);
			if (llControls != null) {
				llControls.setBackgroundColor(toolbarBackgroundColor);
			}
		}

		// The toolbar's text color is used as the base color for the control icons and text.
		applyToolbarColors(textColor);
	}

	/**
	 * Builds the lowercase event name: "Audio" lowercased plus "_event" gives "audio_event".
	 */
	private static String getEventName() {
		return "Audio".toLowerCase() + "_event";
	}

	/**
	 * Syncs the player type preference, binds the audio service once and registers the three local
	 * receivers before redrawing the controls.
	 */
	@Override
	public void onStart() {
		super.onStart();
		PlayerType preferredPlayerType = PodcastPreferences.getPlayerType(this);
		// The bind intent always carries player type 0.
		int newPlayerType = 0;

		if (preferredPlayerType != playerType) {
			playerType = preferredPlayerType;
		}

		// Bind to the audio service without affecting an already running one
		if (!serviceBound && !serviceBinding) {
			// Marked before bindService so later calls see a bind in progress; onStop clears both
			// flags after unbinding.
			serviceBinding = true;
			// BIND_AUTO_CREATE creates the service if it is not running. Binding alone does not
			// start playback.
			Intent i = new Intent("com.mivorio.dev661033.app997082.audio.action.START", null, this, AudioService.class);
			i.putExtra("com.mivorio.dev661033.app997082.extra.PLAYER_TYPE", newPlayerType);
			bindService(i, playbackConnection, BIND_AUTO_CREATE);
		}

		// LocalBroadcastManager delivers only broadcasts sent inside this process. The filter
		// lists every service action AudioServiceReceiver handles.
		if (audioReceiver == null) {
			IntentFilter audioFilter = new IntentFilter("com.mivorio.dev661033.app997082.broadcast.STATE_CHANGED");
			audioFilter.addAction("com.mivorio.dev661033.app997082.broadcast.NOW_PLAYING_TEXT_CHANGED");
			audioFilter.addAction("com.mivorio.dev661033.app997082.broadcast.POSITION_CHANGED");
			audioFilter.addAction("com.mivorio.dev661033.app997082.broadcast.TRACK_CHANGED");
			audioFilter.addAction("com.mivorio.dev661033.app997082.broadcast.ERROR");
			// The default category is added because each category on an incoming intent must also
			// appear in the filter for the intent to match.
			audioFilter.addCategory(Intent.CATEGORY_DEFAULT);

			audioReceiver = new AudioServiceReceiver();
			if (audioReceiver != null) {
				broadcastManager.registerReceiver(audioReceiver, audioFilter);
			}
		}

		if (ringtoneReceiver == null) {
			IntentFilter ringtoneFilter = new IntentFilter("com.mivorio.dev661033.app997082.SetRingtoneService.RINGTONE_SET");
			ringtoneFilter.addAction("com.mivorio.dev661033.app997082.SetRingtoneService.ERROR");
			ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);

			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null) {
				broadcastManager.registerReceiver(ringtoneReceiver, ringtoneFilter);
			}
		}

		IntentFilter playlistFilter;
		// Covers the manager's loaded, not-loaded, saved, expanded and error broadcasts.
		if (playlistReceiver == null) {
			playlistFilter = new IntentFilter("com.mivorio.dev661033.app997082.Audio554075.PlaylistManager.broadcast.PLAYLIST_LOADED");
			playlistFilter.addAction("com.mivorio.dev661033.app997082.Audio554075.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			playlistFilter.addAction("com.mivorio.dev661033.app997082.Audio554075.PlaylistManager.broadcast.PLAYLIST_SAVED");
			playlistFilter.addAction("com.mivorio.dev661033.app997082.Audio554075.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			playlistFilter.addAction("com.mivorio.dev661033.app997082.Audio554075.PlaylistManager.broadcast.ERROR");
			playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);

			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null) {
				broadcastManager.registerReceiver(playlistReceiver, playlistFilter);
			}
		}

		// Redraws the controls from whatever service state is already known.
		updatePlaybackUi();
	}

	/**
	 * Runs when the activity returns from stopped. For expandable playlists it refreshes the ad
	 * and follows the manager's last status.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();

		if (playlistExpandable) {
			AdHelper.refresh();
			PlaylistStatus status = Audio554075_PlaylistManager.getStatus(this);
			// EXPANDED triggers a new expand and SAVED reloads the saved file with the one-day
			// limit. Any other status leaves the playlist alone.
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (status == PlaylistStatus.SAVED) {
				loadPlaylist(24 * 60 * 60 * 1000);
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

	/**
	 * Stores the scroll position and current track before the activity leaves the foreground.
	 */
	@Override
	public void onPause() {
		super.onPause();
		// Saved here so restoreListPosition can scroll back after the next refresh.
		saveListPosition();
		configRetained = false;
	}

	@Override
	public final void reloadAds() {
		super.reloadAds();
		LinearLayout adlayout = (LinearLayout)findViewById(R.id.contentAdLayout);
		AdHelper.loadAd(this, adlayout);
	}

	/**
	 * Mirrors onStart: saves an expandable playlist, cancels cache syncing, unbinds and
	 * unregisters everything.
	 */
	@Override
	public void onStop() {
		super.onStop();
		// Skipped while the manager is already saving or expanding.
		if (playlistExpandable && !Audio554075_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylist();
		}

		// cancel(true) also interrupts a running background pass.
		if (syncTask != null) {
			syncTask.cancel(true);
			syncTask = null;
		}

		// Unbinds even if the connection has not arrived yet, then clears both flags so the next
		// onStart binds again.
		if (serviceBound || serviceBinding) {
			unbindService(playbackConnection);
			serviceBound = false;
			serviceBinding = false;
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

		// Nulling seekBar ends the progress loop. Nulling trackTitleView makes the next
		// updatePlaybackUi look the view up and rewrite the title.
		trackTitleView = null;
		seekBar = null;

		// stopBlink leaves the elapsed time visible so it is not frozen hidden.
		stopBlink();
		stopRefreshAnimation();
	}

	/**
	 * Drops the metadata task and the service reference before the superclass tears the activity
	 * down.
	 */
	@Override
	public void onDestroy() {
		// cancel(true) stops a running metadata fetch so its callback does not show a dialog
		// later.
		if (metadataTask != null) {
			metadataTask.cancel(true);
			metadataTask = null;
		}

		pendingItem = null;
		audioService = null;

		super.onDestroy();
	}

	/**
	 * Marks a configuration change in progress; onPause clears the flag again.
	 */
	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		configRetained = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * Writes the track info dialog, refresh and title state under the keys that onCreate reads
	 * back.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Stored only when a fetch is pending, so a later restore sees null and treats nothing as
		// pending.
		if (pendingItem != null) {
			outState.putParcelable("GettingTrackInfo", pendingItem);
		}
		outState.putString("LastBad7Html", lastBadHtml);

		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The scroll offset is taken from the live dialog view only while the dialog is showing.
		// Otherwise no offset is written and restore falls back to 0.
		if (showingTrackInfo) {
			if (trackInfoView != null) {
				View view = trackInfoView.findViewById(R.id.scrollview);
				if (view != null) {
					trackInfoScrollY = view.getScrollY();
					outState.putInt("TrackInfoScrollY", trackInfoScrollY);
				}
			}
		}
		// Stored even when null; getString then returns null on restore.
		outState.putString("TrackInfoTitle", trackInfoTitle);
		outState.putString("TrackInfoAlbum", trackInfoAlbum);
		outState.putString("TrackInfoArtist", trackInfoArtist);
		outState.putString("TrackInfoYear", trackInfoYear);
		outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outState.putString("TrackInfoDescription", trackInfoDescription);
		outState.putBoolean("StartProgressWhenActionReady", progressWhenReady);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	/**
	 * Asks the playlist manager service to expand the playlist and save it afterwards.
	 */
	private void expandPlaylist() {
		// Posts an EXPAND request to the manager. The result comes back later as a
		// PLAYLIST_EXPANDED broadcast.
		Intent i = new Intent("com.mivorio.dev661033.app997082.Audio554075.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio554075_PlaylistManager.class);

		// The manager's current playlist is replaced first with a shell holding only folder, modes
		// and id. The manager fills in the tracks from the resource ids in the extras.
		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
		builder.folder = "Audio554075/playlist_18";
		builder.source = Playlist.PlaylistSource.AUTOMATIC;
		builder.shuffleMode = getShuffleMode();
		builder.repeatMode = getRepeatMode();
		builder.id = getClass().getName();
		// This must happen before startService so the manager expands this playlist.
		Audio554075_PlaylistManager.setCurrentPlaylist(builder.build());

		i.putExtra("com.mivorio.dev661033.app997082.PlaylistManager.extra.FILES_RES_ID", R.array.Audio554075_track_files);
		i.putExtra("com.mivorio.dev661033.app997082.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio554075_track_titles);
		i.putExtra("com.mivorio.dev661033.app997082.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio554075_track_descriptions);
		i.putExtra("com.mivorio.dev661033.app997082.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio554075_track_types);
		// The expanded playlist is written to the same JSON file that loadPlaylist and
		// savePlaylist use.
		i.putExtra("com.mivorio.dev661033.app997082.PlaylistManager.extra.FILENAME", "Audio554075_playlist.json");
		i.putExtra("com.mivorio.dev661033.app997082.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(i);

		// The spinner runs until PLAYLIST_EXPANDED or an ERROR_EXPANDING broadcast stops it.
		startRefreshAnimation();
	}

	/**
	 * We should refresh the track list after getting a new playlist.
	 */
	private void refreshTrackList() {
		// Without the list view nothing can be shown, and pending auto play is not consumed
		// either.
		if (recyclerView == null) {
			return;
		}

		// The adapter is created once; later calls only swap its playlist.
		if (recyclerView.getAdapter() == null) {
			recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio554075));
		} else {
			PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}

		// Scrolls back to the first fully visible index that saveListPosition stored.
		restoreListPosition();

		if (playlist == null) {
			return;
		}
		if (audioService == null) {
			return;
		}

		// The requested index plays only when the service is stopped, or paused on another
		// playlist, so music the user is already hearing is not interrupted.
		if (autoPlayIndex >= 0) {
			boolean isCurrentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
			if (audioService.isStopped()
				|| (audioService.isPaused() && !isCurrentPlaylist)) {
				playTrackAt(autoPlayIndex);
			}
			// The index is consumed even when playback was not started.
			autoPlayIndex = -1;
		} else {
			// Without a requested index, pendingAutoPlay asks for track 0 under the same
			// stopped-or-paused rule.
			if (!pendingAutoPlay) {
				return;
			}
			boolean isCurrentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
			if (audioService.isStopped()
					|| (audioService.isPaused() && !isCurrentPlaylist)) {
				playTrackAt(0);
			}
		}
		pendingAutoPlay = false;
	}

	/**
	 * Play a track index in the playlist
	 */
	@Override
	public final void onItemClick(int position) {
		// Negative positions, such as RecyclerView.NO_POSITION (-1), are ignored.
		if (position < 0) {
			return;
		}

		playTrackAt(position);

		getEventName();
		getString(R.string.Audio554075_activity_title);
	}

	/**
	 * Marks the track current, pushes the playlist to the service and sends it a play intent for
	 * that index. The controls are refreshed, or the service is bound first if needed.
	 */
	private void playTrackAt(int position) {
		if (playlist != null) {
			// The current index is set before the adapter is asked for the item, so the playlist
			// already points at it.
			playlist.setCurrentIndex(position);
		}
		PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
		AudioItem item = null;
		if (adapter != null) {
			// A null item, for example from an out-of-range position, skips playback; the index
			// set above stays.
			item = (AudioItem) adapter.getItem(position);
		}

		if (item != null) {
			if (audioService != null) {
				// The service receives this playlist instance, with no resume offset and no auto
				// resume.
				audioService.setPlaylist(playlist);
				audioService.resumePosition = 0;
				audioService.setAutoResume(false);
				// The play action and component come from the running service, and the index
				// travels as an extra.
				Intent i = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				i.putExtra("com.mivorio.dev661033.app997082.extra.TRACK_INDEX", position);
				startService(i);

				// Forces updatePlaybackUi to look the title view up again and rewrite the title
				// for the new track.
				trackTitleView = null;

				// If the connection is not up yet, the same intent is used to bind;
				// onServiceConnected then redraws the controls.
				if (!serviceBound) {
					serviceBinding = true;
					bindService(i, playbackConnection, BIND_AUTO_CREATE);
				} else {
					updatePlaybackUi();
				}
			}
		}
	}

	/**
	 * Private preferences file holding the shuffle and repeat modes.
	 */
	private SharedPreferences getPrefs() {
		return this.getSharedPreferences("com.mivorio.dev661033.app997082.AudioActivity",
				Context.MODE_PRIVATE);
	}

	/**
	 * Applies a repeat mode to the service, the playlist and the indicator, and persists it. A
	 * non-empty msg is shown as a toast: the buttons pass text, the menu passes null.
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String msg) {
		if (audioService != null) {
			audioService.setRepeatMode(mode);
		}
		if (playlist != null) {
			playlist.repeatMode = mode;
		}
		updateRepeatIndicator(mode);
		// commit() writes synchronously, so the next getRepeatMode already reads the new value.
		SharedPreferences pref = getPrefs();
		if (pref != null) {
			SharedPreferences.Editor editor = pref.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", mode.name());
				editor.commit();
			}
		}
		// Toast only when there is text.
		if (msg != null && msg.length() > 0) {
			showToast(msg);
		}
	}

	/**
	 * Applies a shuffle mode to the local playlist and to the service's playlist, redraws the
	 * indicator and persists the choice.
	 */
	private void setShuffleMode(Playlist.ShuffleMode mode, String msg) {
		// Choosing SHUFFLE reshuffles the local playlist even if it was already shuffled.
		if (playlist != null) {
			playlist.shuffleMode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
		}

		// Apply the same mode to the service's playlist
		Playlist servicePlaylist = null;
		// The service's playlist may be a different object, so it is updated on its own.
		if (audioService != null) {
			servicePlaylist = audioService.getPlaylist();
		}
		if (servicePlaylist != null) {
			servicePlaylist.shuffleMode = mode;
			// The service playlist is shuffled only when hasSameOrder says it does not already
			// match ours, or when there is no local playlist.
			if (mode == Playlist.ShuffleMode.SHUFFLE && (playlist != null ? !servicePlaylist.hasSameOrder(playlist) : true)) {
				servicePlaylist.shuffle();
			}
		}

		// The indicator follows the requested mode, not anything read back from the service.
		updateShuffleIndicator(mode);
		SharedPreferences pref = getPrefs();
		if (pref != null) {
			SharedPreferences.Editor editor = pref.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", mode.name());
				editor.commit();
			}
		}
		if (msg != null && msg.length() > 0) {
			showToast(msg);
		}
	}

	/**
	 * Resolves the repeat mode: saved preference first, then the playlist, then the service, then
	 * OFF.
	 */
	private Playlist.RepeatMode getRepeatMode() {
		// Because the saved lookup defaults to OFF's name, this is non-null whenever preferences
		// exist, and the fallbacks run only when getPrefs returns null.
		Playlist.RepeatMode mode = getSavedRepeatMode();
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

	/**
	 * Same resolution order as getRepeatMode, ending with SEQUENTIAL.
	 */
	private Playlist.ShuffleMode getShuffleMode() {
		Playlist.ShuffleMode mode = getSavedShuffleMode();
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

	/**
	 * Stored by name. valueOf throws IllegalArgumentException if the stored string is not a
	 * RepeatMode constant.
	 */
	private Playlist.RepeatMode getSavedRepeatMode() {
		SharedPreferences pref = getPrefs();
		// With nothing saved the default name is used, so a fresh install reads OFF.
		return pref != null ? Playlist.RepeatMode.valueOf(pref.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()))
				: null;
	}

	/**
	 * Same pattern for shuffle, defaulting to SEQUENTIAL.
	 */
	private Playlist.ShuffleMode getSavedShuffleMode() {
		SharedPreferences pref = getPrefs();
		return pref != null
				? Playlist.ShuffleMode.valueOf(pref.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name())) : null;
	}

	/**
	 * Reads the index from this activity's own preferences (getPreferences) and scrolls to it; 0
	 * when nothing was saved.
	 */
	private void restoreListPosition() {
		SharedPreferences pref = this.getPreferences(Context.MODE_PRIVATE);
		if (pref != null) {
			int pos = pref.getInt("listIndex", 0);

			if (layoutManager != null) {
				layoutManager.scrollToPosition(pos);
			}
		}
	}

	/**
	 * Saves the first fully visible row, plus the playlist's player state and current index.
	 */
	private void saveListPosition() {
		if (layoutManager == null) {
			return;
		}
		// NO_POSITION, for example with an empty list or no fully visible row, is stored as 0.
		int pos = layoutManager.findFirstCompletelyVisibleItemPosition();
		if (pos == RecyclerView.NO_POSITION) {
			pos = 0;
		}

		SharedPreferences pref = this.getPreferences(Context.MODE_PRIVATE);
		if (pref != null) {
			SharedPreferences.Editor editor = pref.edit();
			if (editor != null) {
				editor.putInt("listIndex", pos);
				// Player state and current track are written only when a playlist exists.
				if (playlist != null) {
					editor.putString("playerState", playlist.playerState.name());
					editor.putInt("currentTrack", playlist.getCurrentIndex());
				}
				editor.commit();
			}
		}
	}

	/**
	 * Inflates the menu, keeps or removes the share and refresh items, and starts a deferred
	 * refresh animation.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = this.getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);

		// Share is shown as an always-visible action with its own icon; otherwise the item is
		// removed.
		if (shareMenuEnabled) {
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

		// refreshItem is kept only while the refresh action is wanted, so startRefreshAnimation
		// can expand it.
		if (needRefreshAction) {
			refreshItem = menu.findItem(R.id.refresh);
			if (progressWhenReady) {
				startRefreshAnimation();
			}
		} else {
			refreshItem = null;
			menu.removeItem(R.id.refresh);
		}

		// Final menu setup is delegated to the base class's createOptionsMenu.
		return super.createOptionsMenu(inflater, menu);
	}

	/**
	 * Checks the sub-menu entries that match the current shuffle and repeat modes each time the
	 * menu opens.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem item = menu.findItem(R.id.shuffle_mode);
		if (item != null) {
			SubMenu submenu = item.getSubMenu();
			if (submenu != null) {
				Playlist.ShuffleMode mode = getShuffleMode();

				// SEQUENTIAL checks "off"; any other shuffle mode checks "on".
				int id = (mode == Playlist.ShuffleMode.SEQUENTIAL) ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
				item = submenu.findItem(id);
				if (item != null) {
					item.setChecked(true);
				}
			}
		}

		item = menu.findItem(R.id.repeat_mode);
		if (item != null) {
			SubMenu submenu = item.getSubMenu();
			if (submenu != null) {
				Playlist.RepeatMode mode = getRepeatMode();
				int id = R.id.repeat_mode_off;
				// Repeat modes other than ONE_TRACK and ALL_TRACKS check "off".
				switch (mode) {
				case ONE_TRACK:
					id = R.id.repeat_mode_single;
					break;
				case ALL_TRACKS:
					id = R.id.repeat_mode_all;
					break;
				default:
					break;
				}
				item = submenu.findItem(id);
				if (item != null) {
					item.setChecked(true);
				}
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Handles share, the shuffle and repeat choices, stop, jump to current and refresh. Items not
	 * handled here fall through to the superclass.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;
		switch (item.getItemId()) {
		case R.id.share:
			String msg = "";
			// The share text prefers the service's live state, then the playlist's current item,
			// then the app name.
			if (audioService != null) {
				if (audioService.hasCurrentTrack()) {
					String nowPlaying = audioService.getNowPlayingText();
					// The placeholder "no track" text is never shared.
					if (nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying.equals(getString(R.string.no_track))) {
						msg = getString(R.string.listening_to, nowPlaying);
					}
					AudioItem info = audioService.getCurrentItem();
					// For a remote item the URI is appended after a space.
					if (info != null && info.isRemote()) {
						if (msg.length() > 0) {
							msg += " ";
						}
						msg += info.uri;
					}
				} else if (playlist != null) {
					if (playlist.getCurrentIndex() != -1) {
						msg = buildShareText(playlist.getCurrentItem());
					}
				}
			} else if (playlist != null && playlist.getCurrentIndex() != -1) {
				msg = buildShareText(playlist.getCurrentItem());
			}
			// Every empty case ends as listening_to with the app name.
			if (msg.length() == 0) {
				msg = getString(R.string.listening_to, AppInfo.getAppName(this, appNameId));
			}

			Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
			shareIntent.setType("text/plain");
			shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, msg);
			startActivity(shareIntent);
			handled = true;
			break;
		// The shuffle choices leave handled false, so the superclass also receives the item.
		case R.id.shuffle_mode_off:
			setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
			break;
		case R.id.shuffle_mode_on:
			setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
			break;
		// Repeat choices need a playlist; without one they fall through to the superclass.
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
		case R.id.repeat_mode_off:
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.OFF, null);
				handled = true;
			}
			break;
		// Sends the stop action to the running service. It counts as handled even when no service
		// is bound.
		case R.id.stop:
			if (audioService != null) {
				Intent i = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
				startService(i);
			}
			handled = true;
			break;
		// Scrolls to the current track, or toasts when none is set (index -1).
		case R.id.goto_current_track:
			if (playlist != null && playlist.getCurrentIndex() != -1) {
				layoutManager.scrollToPosition(playlist.getCurrentIndex());
			} else {
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
			}
			handled = true;
			break;
		// Saves the scroll position first, since the list is rebuilt when the expansion arrives.
		case R.id.refresh:
			saveListPosition();
			expandPlaylist();

			getEventName();
			getString(R.string.Audio554075_activity_title);

			handled = true;
			break;
		}

		if (handled) {
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	/**
	 * True only when both exist and the service holds the same playlist by isSamePlaylist; the
	 * playback controls depend on this.
	 */
	private boolean isPlayingCurrentPlaylist() {
		if (audioService == null || playlist == null) {
			return false;
		}

		return playlist.isSamePlaylist(audioService.getPlaylist());
	}

	/**
	 * Builds the long-press menu for one row. The group id encodes the action and the item id
	 * carries the playlist position, which onContextItemSelected decodes.
	 */
	@Override
	public final void onCreateItemContextMenu(ContextMenu menu, int position) {
		if (playlist == null || !playlist.isValidIndex(position)) {
			return;
		}
		AudioItem item = playlist.getItem(position);
		if (item != null) {
			menu.setHeaderTitle(item.title);

			// Group 6 is track info. It is added only when the item resolves, and the item title
			// becomes the header.
			menu.add(6, position, 0, R.string.audio_context_menu_track_info);

		} else {
			menu.setHeaderTitle(R.string.audio_context_menu_title);
		}

		// Group 1, the ringtone, also requires telephony; groups 2, 3 and 4 depend only on their
		// flags.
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

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// The item id holds the playlist index, the group id the chosen action
		int playlistIndex = item.getItemId();
		int itemId = item.getGroupId();
		// An id of -1 carries no playlist index, so the superclass handles it.
		if (playlistIndex != -1) {
			switch (itemId) {
			// Groups 1 to 3 first need write-settings access, then storage access, before
			// setAsSound runs.
			case 1:
				if (ringtoneEnabled) {
					// Without write-settings access the user is sent to the system screen first;
					// onActivityResult then continues with the storage step.
					if (!canWriteSettings()) {
						requestSettingsPermissionAndSet(1, playlistIndex);
					} else {
						requestStoragePermissionAndSet(1, playlistIndex);
					}
				}
				break;
			case 2:
				if (notificationSoundEnabled) {
					if (!canWriteSettings()) {
						requestSettingsPermissionAndSet(2, playlistIndex);
					} else {
						requestStoragePermissionAndSet(2, playlistIndex);
					}
				}
				break;
			case 3:
				if (alarmSoundEnabled) {
					if (!canWriteSettings()) {
						requestSettingsPermissionAndSet(3, playlistIndex);
					} else {
						requestStoragePermissionAndSet(3, playlistIndex);
					}
				}
				break;
			// Shares one row's details through a plain-text send intent, falling back to the app
			// name when the row yields no text.
			case 4:
				if (shareEnabled) {
					Intent shareIntent = null;
					if (playlist != null) {
						AudioItem info = playlist.getItem(playlistIndex);
						if (info != null) {
							String msg;
							msg = buildShareText(info);
							if (msg.length() == 0) {
								msg = getString(R.string.listening_to, AppInfo.getAppName(this, appNameId));
							}
							shareIntent = new Intent(android.content.Intent.ACTION_SEND);
							shareIntent.setType("text/plain");
							shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, msg);
						} else {
							Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}

					if (shareIntent != null) {
						startActivity(shareIntent);
					}
				}
				break;
			// Remembers the row and shows the progress dialog; onPrepareDialog then starts the
			// metadata fetch.
			case 6:
				if (playlist != null) {
					AudioItem selectedItem = playlist.getItem(playlistIndex);
					if (selectedItem != null) {
						pendingItem = selectedItem;
						showDialog(3);
					}
				}
				break;
			// Downloads a remote, non-live track and starts playback once the cache service fires
			// the play PendingIntent.
			case 11:
				if (playlist != null) {
					AudioItem selectedItem = playlist.getItem(playlistIndex);
					if (selectedItem != null && selectedItem.isRemote() && !selectedItem.type.isLiveStream()) {
						// Download the track and play it once the download starts
						int requestCode = IdGenerator.next();
						// The play intent carries the index, player type 0, playlist id, manager
						// prefix and title, so the service can find the track without this
						// activity.
						Playlist currentPlaylist = playlist;
						String title = selectedItem.title;
						// A nested PendingIntent lets the service ask the manager to reload the
						// saved JSON playlist.
						Intent playIntent = new Intent("com.mivorio.dev661033.app997082.audio.action.PLAY",
								null, this, AudioService.class);
						playIntent.putExtra("com.mivorio.dev661033.app997082.extra.TRACK_INDEX", playlistIndex);
						playIntent.putExtra("com.mivorio.dev661033.app997082.extra.PLAYER_TYPE", 0);
						if (currentPlaylist != null) {
							playIntent.putExtra("com.mivorio.dev661033.app997082.extra.PLAYLIST_ID", currentPlaylist.id);
						}
						playIntent.putExtra("com.mivorio.dev661033.app997082.extra.PLAYLIST_MANAGER_PREFIX",
								Audio554075_PlaylistManager.getActionPrefix());
						if (title != null && !title.isEmpty()) {
							playIntent.putExtra("com.mivorio.dev661033.app997082.extra.TITLE", title);
						}
						// Load intent for the same JSON file the manager saves to.
						Intent loadIntent = Audio554075_PlaylistManager.createLoadIntent(this,
								"Audio554075_playlist.json");
						playIntent.putExtra("com.mivorio.dev661033.app997082.extra.PLAYLIST_LOAD_INTENT",
								PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
						// IdGenerator supplies the request code, so this PendingIntent stays
						// distinct from the nested load one.
						PendingIntent playPendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
						if (playPendingIntent != null) {
							// A bound cache service is called directly; otherwise a DOWNLOAD
							// intent with AUTOPLAY true carries the same PendingIntent.
							if (cacheService != null) {
								cacheService.startDownload(selectedItem.uri, false, true, playPendingIntent);
							} else {
								Intent i = new Intent("com.mivorio.dev661033.app997082.AudioCache.action.DOWNLOAD",
										null, getApplicationContext(), AudioCacheService.class);
								i.putExtra("com.mivorio.dev661033.app997082.extra.FROM_URI", selectedItem.uri);
								i.putExtra("com.mivorio.dev661033.app997082.extra.AUTOPLAY", true);
								i.putExtra("com.mivorio.dev661033.app997082.extra.AUTOPLAY_INTENT", playPendingIntent);
								startService(i);
							}
							getEventName();
							getString(R.string.Audio554075_activity_title);
						} else {
							Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
						}
					}
				}
				break;
			// Plain download of a remote, non-live track with no auto play.
			case 12:
				if (playlist != null) {
					AudioItem selectedItem = playlist.getItem(playlistIndex);
					if (selectedItem != null && selectedItem.isRemote() && !selectedItem.type.isLiveStream()) {
						if (cacheService != null) {
							cacheService.download(selectedItem.uri);
						} else {
							Intent i = new Intent("com.mivorio.dev661033.app997082.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
							i.putExtra("com.mivorio.dev661033.app997082.extra.FROM_URI", selectedItem.uri);
							i.putExtra("com.mivorio.dev661033.app997082.extra.AUTOPLAY", false);
							startService(i);
						}
					}
				}
				break;
			// Cancelling needs the bound cache service; without it nothing happens.
			case 13:
				if (playlist != null && cacheService != null) {
					AudioItem selectedItem = playlist.getItem(playlistIndex);
					if (selectedItem != null) {
						cacheService.cancelDownload(selectedItem.uri);
					}
				}
				break;
			// Groups 14 and 15 both play the chosen row.
			case 14:
				{
					playTrackAt(playlistIndex);

					getEventName();
					getString(R.string.Audio554075_activity_title);
				}
				break;
			case 15:
				{
					playTrackAt(playlistIndex);

					getEventName();
					getString(R.string.Audio554075_activity_title);
				}
				break;
			// Pause is sent only when the row is the service's current track in this same
			// playlist.
			case 16:
				if (audioService != null && playlist != null) {
					if (playlist.isSamePlaylist(audioService.getPlaylist())
							&& playlist.isCurrentIndex(playlistIndex)) {
						audioService.resumePosition = 0;
						audioService.setAutoResume(false);
						Intent i = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
						startService(i);
					}
				}
				break;
			case 17:
				if (audioService != null && playlist != null) {
					if (playlist.isSamePlaylist(audioService.getPlaylist())
							&& playlist.isCurrentIndex(playlistIndex)) {
						audioService.resumePosition = 0;
						audioService.setAutoResume(false);
						Intent i = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
						startService(i);
					}
				}
				break;
			// Clears the stored progress of a track. If it is the playing one, the service also
			// seeks to 0.
			case 18:
				if (audioService != null && playlist != null) {
					boolean changed = false;
					// Current track: the resume position and stored progress are cleared and
					// playback seeks to the start.
					if (playlist.isSamePlaylist(audioService.getPlaylist())
							&& playlist.isCurrentIndex(playlistIndex)) {
						audioService.resumePosition = 0;
						audioService.setAutoResume(false);
						audioService.seekTo(0);
						if (cacheService != null) {
							cacheService.setItemProgress(playlist.getUri(playlistIndex), 0);
						}
						changed = true;
					} else if (cacheService != null) {
						cacheService.setItemProgress(playlist.getUri(playlistIndex), 0);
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
			// Deletes the cached file directly, or through a DELETE intent when the cache service
			// is not bound.
			case 19:
				if (playlist != null) {
					AudioItem selectedItem = playlist.getItem(playlistIndex);
					if (selectedItem != null) {
						if (cacheService != null) {
							cacheService.deleteCacheFile(selectedItem.uri);
						} else {
							Intent i = new Intent("com.mivorio.dev661033.app997082.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
							i.putExtra("com.mivorio.dev661033.app997082.extra.FROM_URI", selectedItem.uri);
							startService(i);
						}
					}
				}
				break;
			// Unknown groups go to the superclass, whose result is returned instead of true.
			default:
				return super.onContextItemSelected(item);
			}
		} else {
			return super.onContextItemSelected(item);
		}

		return true;
	}

	/**
	 * Records the request, then asks for storage permission or, if already granted, sets the sound
	 * at once.
	 */
	private void requestStoragePermissionAndSet(int kind, int position) {
		pendingRequestKind = kind;
		pendingItemIndex = position;
		// Before asking, Android may want a rationale shown; the dialog's OK then makes the real
		// request.
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			// Kind 1, 2 or 3 is passed as the request code, so onRequestPermissionsResult knows
			// which sound type to set.
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				showConfirmDialog(getString(R.string.file_save_permission_request),
					new DialogInterface.OnClickListener() {
						@Override
						public final void onClick(DialogInterface dialog, int which) {
							switch (which) {
							case DialogInterface.BUTTON_POSITIVE:
								// pendingRequestKind doubles as the permission request code
								ActivityCompat.requestPermissions(Audio554075.this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, pendingRequestKind);
								break;
							case DialogInterface.BUTTON_NEGATIVE:
							default:
								pendingRequestKind = -1;
								pendingItemIndex = -1;
								break;
							}
						}
					}, new DialogInterface.OnCancelListener() {
						@Override
						public final void onCancel(DialogInterface dialog) {
							pendingRequestKind = -1;
							pendingItemIndex = -1;
						}
					});
			} else {
				// No rationale needed, so permission is requested straight away with kind as the
				// code.
				ActivityCompat.requestPermissions(this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, kind);
			}
		} else {
			// Permission already held: kind 1, 2 and 3 map to the ringtone, notification and alarm
			// types, and the pending state is cleared.
			switch (kind) {
			case 1:
				setAsSound(position, RingtoneManager.TYPE_RINGTONE);
				break;
			case 2:
				setAsSound(position, RingtoneManager.TYPE_NOTIFICATION);
				break;
			case 3:
				setAsSound(position, RingtoneManager.TYPE_ALARM);
				break;
			}
			pendingRequestKind = -1;
			pendingItemIndex = -1;
		}
	}

	/**
	 * One click listener serves both OK and Cancel and tells them apart by the which argument.
	 * Back or outside taps go to the cancel listener.
	 */
	private void showConfirmDialog(String message, DialogInterface.OnClickListener onConfirmListener, DialogInterface.OnCancelListener onCancelListener) {
		new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, onConfirmListener).setNegativeButton(android.R.string.cancel, onConfirmListener)
				.setOnCancelListener(onCancelListener).create().show();
	}

	/**
	 * Finishes a storage permission request for the sound type encoded in the request code.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		switch (requestCode) {
		case 1:
			// An empty grantResults, as when the request is interrupted, counts as denied.
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setAsSound(pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
			}
			break;
		case 2:
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setAsSound(pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
			}
			break;
		case 3:
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setAsSound(pendingItemIndex, RingtoneManager.TYPE_ALARM);
			}
			break;
		default:
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
			break;
		}
		// The pending request is cleared for every request code, granted or not.
		pendingRequestKind = -1;
		pendingItemIndex = -1;
	}

	/**
	 * Records the request, then explains and opens the system write-settings screen for this
	 * package.
	 */
	private void requestSettingsPermissionAndSet(int kind, int position) {
		pendingRequestKind = kind;
		pendingItemIndex = position;
		showConfirmDialog(getString(R.string.write_settings_permission_request),
			new DialogInterface.OnClickListener() {
				@Override
				public final void onClick(DialogInterface dialog, int which) {
					switch (which) {
					case DialogInterface.BUTTON_POSITIVE:
						// The result is handled in onActivityResult
						Intent i = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						// The package: URI makes the settings screen open for this app's own
						// entry.
						i.setData(Uri.parse("package:com.mivorio.dev661033.app997082"));
						// Request code 50 is the one onActivityResult checks.
						startActivityForResult(i, 50);
						break;
					case DialogInterface.BUTTON_NEGATIVE:
					default:
						pendingRequestKind = -1;
						pendingItemIndex = -1;
						break;
					}
				}
			}, new DialogInterface.OnCancelListener() {
				@Override
				public final void onCancel(DialogInterface dialog) {
					pendingRequestKind = -1;
					pendingItemIndex = -1;
				}
			});
	}

	/**
	 * On API levels below M, writing settings needs no runtime grant, so the answer is true.
	 */
	private boolean canWriteSettings() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			return Settings.System.canWrite(this);
		} else {
			return true;
		}
	}

	/**
	 * The inflated track info view, kept so onPrepareDialog and onSaveInstanceState can reach its
	 * children.
	 */
	private View trackInfoView;
	/**
	 * The values shown in the track info dialog; they survive rotation through the saved instance
	 * state.
	 */
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;

	/**
	 * The item whose information is being fetched; null when nothing is pending.
	 */
	AudioItem pendingItem;

	/**
	 * The running metadata fetch, cancelled from the progress dialog and in onDestroy.
	 */
	TrackInfoTask metadataTask;

	/**
	 * URL of the last live stream whose metadata fetch failed with code -1 or -3. hasChangedStatus
	 * compares against it so that stream is not fetched again.
	 */
	volatile String lastBadHtml;

	/**
	 * Fills in the track info fields and shows the track info dialog.
	 */
	void showTrackInfo(final AudioItem item, final ShoutcastInfo shoutcastInfo) {
		// The fetch is finished, so the task and pending item are cleared before the dialogs
		// change.
		metadataTask = null;
		pendingItem = null;

		// The dialog work is posted through the handler, so a callback from a background task does
		// not touch dialogs directly.
		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public final void run() {
					// Removes the progress dialog so the next fetch creates a fresh one.
					removeDialog(3);
					// A stream with real Shoutcast data gets the song title under the item title,
					// separated by a blank line, and a block of listener and bitrate lines.
					if (shoutcastInfo != null && shoutcastInfo != ShoutcastInfo.empty()) {
						String nl = System.getProperty("line.separator");
						if (shoutcastInfo.getSongTitle().length() > 0) {
							trackInfoTitle = item.title + nl + nl + shoutcastInfo.getSongTitle();
						} else {
							trackInfoTitle = item.title;
						}
						// A non-zero status shows as online; the listener and bitrate counts fill
						// the format strings.
						trackInfoShoutcast =
							getString(shoutcastInfo.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)
							+ nl + getString(R.string.metadata_current_listeners, shoutcastInfo.currentListeners, shoutcastInfo.uniqueListeners)
							+ nl + getString(R.string.metadata_peak_listeners, shoutcastInfo.peakListeners)
							+ nl + getString(R.string.metadata_max_listeners, shoutcastInfo.maxListeners)
							+ nl + getString(R.string.metadata_bitrate, shoutcastInfo.bitrate);
					} else {
						trackInfoTitle = item.title;
						trackInfoShoutcast = "";
					}
					// Artist, album and year are reset to empty, so their rows stay hidden in this
					// dialog.
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = item.description;
					trackInfoScrollY = 0;

					// The flag is set before showDialog so onPrepareDialog fills the views.
					showingTrackInfo = true;
					showDialog(2);
					hasChangedStatus(item.uri);
				}
			});
		}
	}

	/**
	 * True when the text is non-null and differs from lastBadHtml. For example, with lastBadHtml
	 * null any URL gives true, and null input gives false.
	 */
	private boolean hasChangedStatus(String message) {
		String s = message;
		if (s == null) {
			return false;
		}
		if (!s.equals(lastBadHtml)) {
			return true;
		}
		return false;
	}

	/**
	 * True while the track info dialog is open; the OK button and cancel clear it.
	 */
	boolean showingTrackInfo;

	/**
	 * Dialog 2 is the track info view and dialog 3 is the indeterminate "getting track info"
	 * progress.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;

		switch (id) {
		// The view is kept in trackInfoView because onPrepareDialog fills it after every
		// showDialog(2).
		case 2:
			LayoutInflater factory = LayoutInflater.from(this);
			final View view = factory.inflate(R.layout.audio_track_info, null);

			trackInfoView = view;

			dialog = new AlertDialog.Builder(this)
				.setTitle(R.string.track_info_dialog_title)
				.setView(view)
				.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public final void onClick(DialogInterface dialog, int id) {
						showingTrackInfo = false;
					}
				})
				.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dialog) {
						showingTrackInfo = false;
					}
				})
				.create();
			break;
		// Progress dialog shown while metadata loads.
		case 3:
			ProgressDialog pdialog = new ProgressDialog(this);
			dialog = pdialog;
			pdialog.setMessage(getString(R.string.getting_track_info));
			pdialog.setIndeterminate(true);
			// Cancelling stops the task, forgets the item and drops the dialog, but only when a
			// task exists.
			pdialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public final void onCancel(DialogInterface dialog) {
					if (metadataTask != null) {
						metadataTask.cancel(true);
						metadataTask = null;
						pendingItem = null;
						// removeDialog discards the cached dialog, so the next showDialog(3)
						// builds a new one.
						removeDialog(3);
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
	 * Dialog 3 starts the right metadata fetch for the pending item; dialog 2 copies the stored
	 * fields into the views.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);

		switch (id) {
		case 3:
			{
				// Read into a final local so the callbacks below keep the item even if the field
				// changes.
				final AudioItem item = pendingItem;
				if (item != null) {
					// Live streams query Shoutcast metadata, unless that URL failed before.
					if (item.type.isLiveStream()) {
						// A URL that failed before skips the fetch and the dialog opens with basic
						// info only.
						if (hasChangedStatus(item.uri)) {
							pendingItem = item;
							MetadataTask shoutcastTask = new MetadataTask(new MetadataTask.LoadCallback() {
								@Override
								public void onLoaded(ShoutcastInfo info) {
									showTrackInfo(item, info);
								}

								@Override
								public void onError(String url, int code) {
									// Codes -1 and -3 mark the URL as bad so it is not fetched
									// again.
									if (code == -3 || code == -1) {
										lastBadHtml = url;
									}
								}
							});
							metadataTask = shoutcastTask;
							shoutcastTask.execute(new String[] { item.uri });
						} else {
							showTrackInfo(item, ShoutcastInfo.empty());
						}
					} else {
						// Other tracks read tags through Audio554075TrackInfoCallback: asset
						// tracks from the APK, the rest from their URI.
						pendingItem = item;
						TrackInfoCallback callback = new Audio554075TrackInfoCallback(this, item);
						// Asset tracks are opened through the asset manager as a file descriptor.
						if (item.isAsset()) {
							AssetInfoTask assetTask = new AssetInfoTask(callback);
							metadataTask = assetTask;
							try {
								// The path is prefixed with the playlist folder. For example,
								// folder "Audio554075/playlist_18" and uri "a.mp3" give
								// "Audio554075/playlist_18/a.mp3".
								String assetPath = item.uri;
								String folder = playlist != null ? playlist.folder : "Audio554075/playlist_18";
								if (folder != null && !"".equals(folder)) {
									assetPath = folder + "/" + assetPath;
								}
								// openFd throws IOException when the asset is missing or cannot be
								// opened as a descriptor.
								assetTask.execute(new AssetFileDescriptor[] { getAssets().openFd(assetPath) });
							} catch (IOException e) {
								e.printStackTrace();

								metadataTask = null;
								pendingItem = null;

								// Posted so showTrackInfo runs after onPrepareDialog returns.
								if (handler != null) {
									handler.post(new Runnable() {
										@Override
										public void run() {
											showTrackInfo(item, ShoutcastInfo.empty());
										}
									});
								}
							}
						} else {
							// Non-asset items are read from their URI.
							FileInfoTask fileTask = new FileInfoTask(callback);
							metadataTask = fileTask;
							fileTask.execute(new String[] { item.uri });
						}
					}
				} else {
					// No pending item: the posted check shows basic info only if an item has been
					// set by the time it runs.
					if (handler != null) {
						handler.post(new Runnable() {
							@Override
							public void run() {
								AudioItem current = pendingItem;
								if (current != null) {
									showTrackInfo(current, ShoutcastInfo.empty());
								}
							}
						});
					}
				}
			}
			break;
		// Fills the info dialog only while showingTrackInfo is set.
		case 2:
			if (showingTrackInfo) {
				if (trackInfoView != null) {
					TextView text = (TextView)trackInfoView.findViewById(R.id.title_text);
					if (text != null) {
						// An empty title shows the "no title" placeholder.
						if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
							text.setText(trackInfoTitle);
						} else {
							text.setText(getString(R.string.track_has_no_title));
						}
					}

					// If we have an artist, make the label and value visible, otherwise hide them
					View label = trackInfoView.findViewById(R.id.artist_heading);
					// Each optional section's heading, divider and value are shown together when
					// the value is non-empty and hidden with GONE otherwise.
					View line = trackInfoView.findViewById(R.id.artist_line);
					text = (TextView)trackInfoView.findViewById(R.id.artist_text);
					if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
						if (label != null) {
							label.setVisibility(View.VISIBLE);
						}
						if (line != null) {
							line.setVisibility(View.VISIBLE);
						}
						if (text != null) {
							text.setText(trackInfoArtist);
							text.setVisibility(View.VISIBLE);
						}
					} else {
						if (label != null) {
							label.setVisibility(View.GONE);
						}
						if (line != null) {
							line.setVisibility(View.GONE);
						}
						if (text != null) {
							text.setVisibility(View.GONE);
						}
					}

					// If we have an album, make the label and value visible, otherwise hide them
					label = trackInfoView.findViewById(R.id.album_heading);
					line = trackInfoView.findViewById(R.id.album_line);
					text = (TextView)trackInfoView.findViewById(R.id.album_text);
					if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
						if (label != null) {
							label.setVisibility(View.VISIBLE);
						}
						if (line != null) {
							line.setVisibility(View.VISIBLE);
						}
						if (text != null) {
							text.setText(trackInfoAlbum);
							text.setVisibility(View.VISIBLE);
						}
					} else {
						if (label != null) {
							label.setVisibility(View.GONE);
						}
						if (line != null) {
							line.setVisibility(View.GONE);
						}
						if (text != null) {
							text.setVisibility(View.GONE);
						}
					}

					// If we have a year, make the label and value visible, otherwise hide them
					label = trackInfoView.findViewById(R.id.year_heading);
					line = trackInfoView.findViewById(R.id.year_line);
					text = (TextView)trackInfoView.findViewById(R.id.year_text);
					if (trackInfoYear != null && trackInfoYear.length() > 0) {
						if (label != null) {
							label.setVisibility(View.VISIBLE);
						}
						if (line != null) {
							line.setVisibility(View.VISIBLE);
						}
						if (text != null) {
							text.setText(trackInfoYear);
							text.setVisibility(View.VISIBLE);
						}
					} else {
						if (label != null) {
							label.setVisibility(View.GONE);
						}
						if (line != null) {
							line.setVisibility(View.GONE);
						}
						if (text != null) {
							text.setVisibility(View.GONE);
						}
					}

					// If we have shoutcast info, make the label and value visible, otherwise hide them
					label = trackInfoView.findViewById(R.id.shoutcast_heading);
					line = trackInfoView.findViewById(R.id.shoutcast_line);
					text = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
					if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
						if (label != null) {
							label.setVisibility(View.VISIBLE);
						}
						if (line != null) {
							line.setVisibility(View.VISIBLE);
						}
						if (text != null) {
							text.setText(trackInfoShoutcast);
							text.setVisibility(View.VISIBLE);
						}
					} else {
						if (label != null) {
							label.setVisibility(View.GONE);
						}
						if (line != null) {
							line.setVisibility(View.GONE);
						}
						if (text != null) {
							text.setVisibility(View.GONE);
						}
					}

					// If we have a description, make the label and value visible, otherwise hide them
					label = trackInfoView.findViewById(R.id.description_heading);
					line = trackInfoView.findViewById(R.id.description_line);
					text = (TextView)trackInfoView.findViewById(R.id.description_text);
					if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
						if (label != null) {
							label.setVisibility(View.VISIBLE);
						}
						if (line != null) {
							line.setVisibility(View.VISIBLE);
						}
						if (text != null) {
							text.setText(trackInfoDescription);
							text.setVisibility(View.VISIBLE);

							// Restore position after showing content
							final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
							// Posted so the scroll runs after the new text is laid out; scrolling
							// earlier would clamp to the old content height.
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
						if (label != null) {
							label.setVisibility(View.GONE);
						}
						if (line != null) {
							line.setVisibility(View.GONE);
						}
						if (text != null) {
							text.setVisibility(View.GONE);
						}
					}
				}
			}
			break;
		}
	}

	/**
	 * Continues a sound request after the system write-settings screen returns under request code
	 * 50.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// The resultCode is not trusted; canWriteSettings is checked again.
		if (requestCode == 50) {
			if (canWriteSettings()) {
				// Moves on to the storage step only if a request is still pending.
				if (pendingRequestKind != -1
						&& pendingItemIndex != -1) {
					requestStoragePermissionAndSet(pendingRequestKind, pendingItemIndex);
				}
			} else {
				// Still no access, so the request is dropped.
				pendingRequestKind = -1;
				pendingItemIndex = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * True unless the device reports no phone radio.
	 */
	private boolean hasTelephony() {
		TelephonyManager telephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
		// A missing TelephonyManager counts as having telephony.
		if (telephonyManager == null) {
			return true;
		}
		// PHONE_TYPE_NONE is reported by devices without a phone radio.
		if (telephonyManager.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
			return false;
		}
		return true;
	}

	/**
	 * Checks storage, playlist and item, rejects live streams and phoneless ringtones, then starts
	 * SetRingtoneService.
	 */
	private void setAsSound(int position, int requestKind) {
		// External storage must be mounted first; otherwise the toast names the sound type.
		if (isExternalStorageMounted()) {
			if (playlist != null) {
				AudioItem info = null;
				if (playlist.isValidIndex(position)) {
					info = playlist.getItem(position);
				}
				if (info != null) {
					// A live stream has no fixed file to set as a sound.
					if (info.type.isLiveStream()) {
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(requestKind)), Toast.LENGTH_LONG).show();
						return;
					}

					// A ringtone cannot be set on devices without telephony
					if (!hasTelephony() && requestKind == RingtoneManager.TYPE_RINGTONE) {
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						return;
					}

					// The service receives the item, the playlist folder (for locating assets) and
					// the RingtoneManager type.
					Intent intent = new Intent(this, SetRingtoneService.class);
					intent.putExtra("com.mivorio.dev661033.app997082.SetRingtoneService.AUDIO_ITEM", info);
					intent.putExtra("com.mivorio.dev661033.app997082.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
					intent.putExtra("com.mivorio.dev661033.app997082.SetRingtoneService.RINGTONE_TYPE", requestKind);
					startService(intent);
				} else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(requestKind)), Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Names the sound type in messages. Only TYPE_RINGTONE, TYPE_NOTIFICATION and TYPE_ALARM are
	 * accepted; anything else throws IllegalArgumentException.
	 */
	private String getSoundTypeName(int requestKind) {
		switch (requestKind) {
		case RingtoneManager.TYPE_RINGTONE:
			return getString(R.string.ringtone);
		case RingtoneManager.TYPE_NOTIFICATION:
			return getString(R.string.notification_sound);
		case RingtoneManager.TYPE_ALARM:
			return getString(R.string.alarm_sound);
		default:
			throw new IllegalArgumentException("Invalid type: " + String.valueOf(requestKind));
		}
	}

	/**
	 * True only for the MEDIA_MOUNTED state, so read-only media counts as unavailable.
	 */
	private static boolean isExternalStorageMounted() {
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			return true;
		}
		return false;
	}

	/**
	 * Builds share text from an item's title, album, artist, year and remote URI, wrapped in
	 * listening_to.
	 */
	private String buildShareText(AudioItem item) {
		String text = "";
		if (item != null) {
			String title = item.title;
			if (title != null && title.length() > 0) {
				String album = item.album;
				String genre = item.artist;
				String year = item.year;
				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasGenre = genre != null && genre.length() > 0;
				boolean hasYear = year != null && year.length() > 0;

				// Present values go in parentheses, joined with ", ". Title "Song", album "A", no
				// artist, year "1999" gives "Song (A, 1999)".
				if (hasAlbum || hasGenre || hasYear) {
					title += " (";
					if (hasAlbum) {
						title += album;
						if (hasGenre) {
							title += ", " + genre;
						}
						if (hasYear) {
							title += ", " + year;
						}
					} else if (hasGenre) {
						title += genre;
						if (hasYear) {
							title += ", " + year;
						}
					} else if (hasYear) {
						title += year;
					}
					title += ")";
				}

				// A remote item has its URI appended after a space.
				if (item.isRemote()) {
					if (title.length() > 0) {
						title += " ";
					}
					title += item.uri;
				}

				text = title;
			} else {
				String url = item.uri;

				if (url != null && url.length() > 0) {
					text = item.uri;
				}
			}
		}

		// Wrapped in listening_to unless empty, so the callers fall back to the app name.
		return (text.length() == 0) ? "" : getString(R.string.listening_to, text);
	}

	/**
	 * Handles every control button, told apart by view id.
	 */
	@Override
	public void onClick(View view) {
		if (view == null) {
			return;
		}

		int id = view.getId();

		// Play pushes the playlist to the service and plays its current index, or index 0 when
		// there is no playlist.
		if (id == R.id.play) {
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.resumePosition = 0;

				Intent i = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				// The current index can be -1 when no track is current; it is passed on as is.
				i.putExtra("com.mivorio.dev661033.app997082.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
				i.putExtra("com.mivorio.dev661033.app997082.extra.PLAYER_TYPE", 0);
				startService(i);

				getEventName();
				getString(R.string.Audio554075_activity_title);
			}
		} else if (id == R.id.pause) {
			if (audioService != null) {
				Intent i = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
				startService(i);
			}
		} else if (id == R.id.stop) {
			if (audioService != null) {
				Intent i = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
				startService(i);
			}
		} else if (id == R.id.prev) {
			// While the service plays this playlist, previous goes to the service. Otherwise only
			// the local index moves and the list redraws, with no playback.
			if (isPlayingCurrentPlaylist()) {
				Intent i = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
				startService(i);
			} else {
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
			// Same split for next, with the local advance marked MANUAL.
			if (isPlayingCurrentPlaylist()) {
				Intent i = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
				startService(i);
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
		} else if (id == R.id.indicator_shuffle) {
			// Toggles between SEQUENTIAL and SHUFFLE and confirms with a toast.
			Playlist.ShuffleMode oldMode = getShuffleMode();

			if (oldMode == Playlist.ShuffleMode.SEQUENTIAL) {
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
			} else {
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
			}
		} else if (id == R.id.indicator_repeat) {
			Playlist.RepeatMode mode = getRepeatMode();

			// Cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, with a toast naming each step.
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

	/**
	 * Expands the refresh item's action view, or records the request until the menu exists.
	 */
	private void startRefreshAnimation() {
		if (refreshItem != null) {
			MenuItemCompat.expandActionView(refreshItem);
			progressWhenReady = false;
		} else {
			// Remember to start refresh button animation the first chance you get
			progressWhenReady = true;
		}
	}

	/**
	 * Collapses the action view if present and drops any deferred request.
	 */
	private void stopRefreshAnimation() {
		if (refreshItem != null) {
			MenuItemCompat.collapseActionView(refreshItem);
		}
		progressWhenReady = false;
	}

	/**
	 * Redraws the seek bar, times, title and play/pause from the service state, and starts the
	 * progress loop while playing.
	 */
	private void updatePlaybackUi() {
		// Looked up on every call because onStop nulls the field.
		seekBar = (SeekBar)findViewById(R.id.seekbar);
		if (seekBar == null) {
			return;
		}

		// No service or another playlist: everything is reset to "no track" and blinking stops.
		if (audioService == null || !isPlayingCurrentPlaylist()) {
			seekBar.setEnabled(false);
			seekBar.setProgress(0);
			setPlayPauseVisible(false);
			setCurrentTimeText("0:00");
			setTotalTimeText("0:00");
			setTrackTitle(getString(R.string.no_track));
			stopBlink();
			RecyclerView.Adapter adapter = recyclerView.getAdapter();
			if (adapter != null) {
				adapter.notifyDataSetChanged();
			}
			return;
		}

		// From here the service is bound and plays this playlist.
		seekBar.setEnabled(true);
		if (audioService.hasCurrentTrack()) {
			// The seek bar's range is the track duration, so progress values are playback
			// positions.
			seekBar.setMax(audioService.getDuration());
			// The title is rewritten only when the view was dropped or still shows nothing or the
			// "no track" text; newer text from broadcasts is kept.
			if (trackTitleView == null
					|| statusText == null || statusText.equals(getString(R.string.no_track))) {
				setTrackTitle(audioService.getNowPlayingText());
			}

			int pos = audioService.getPosition();
			if (pos != -1) {
				seekBar.setProgress(pos);
				setCurrentTimeText(TimeFormatter.format(pos));
			} else {
				seekBar.setProgress(0);
				setCurrentTimeText("0:00");
			}
			int duration = audioService.getDuration();
			if (duration != -1) {
				setTotalTimeText(TimeFormatter.format(duration));
			} else {
				setTotalTimeText("0:00");
			}
			// Starts the once-a-second progress loop while playing.
			if (audioService.isPlaying()) {
				seekBar.postDelayed(progressUpdater, 1000L);
			}
		} else {
			seekBar.setProgress(0);
		}

		// Dragging seeks only while this playlist is playing, but the elapsed label follows the
		// thumb in either case.
		seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			@Override
			public final void onStartTrackingTouch(SeekBar bar) {
			}

			@Override
			public final void onStopTrackingTouch(SeekBar bar) {
			}

			@Override
			public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				// Changes made by code rather than by the user are ignored.
				if (fromUser) {
					if (audioService != null) {
						if (isPlayingCurrentPlaylist()) {
							audioService.seekTo(progress);
						}
						setCurrentTimeText(TimeFormatter.format(progress));
					}
				}
			}
		});

		// Pause shows while playing, play otherwise.
		setPlayPauseVisible(audioService.isPlaying());
	}

	/**
	 * Asks the manager to load the saved JSON playlist if it is younger than maxAgeMillis. The
	 * answer is PLAYLIST_LOADED, or PLAYLIST_NOT_LOADED, which triggers an expand.
	 */
	private void loadPlaylist(long maxAgeMillis) {
		Intent i = new Intent("com.mivorio.dev661033.app997082.Audio554075.PlaylistManager.action.LOAD", null, this, Audio554075_PlaylistManager.class);
		i.putExtra("com.mivorio.dev661033.app997082.PlaylistManager.extra.FILENAME", "Audio554075_playlist.json");
		i.putExtra("com.mivorio.dev661033.app997082.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
		startService(i);
	}

	/**
	 * Asks the manager to write the current playlist to the JSON file.
	 */
	private void savePlaylist() {
		Intent i = new Intent("com.mivorio.dev661033.app997082.Audio554075.PlaylistManager.action.SAVE", null, this, Audio554075_PlaylistManager.class);
		i.putExtra("com.mivorio.dev661033.app997082.PlaylistManager.extra.FILENAME", "Audio554075_playlist.json");

		// Set before startService so the manager saves this playlist.
		Audio554075_PlaylistManager.setCurrentPlaylist(playlist);

		startService(i);
	}

	/**
	 * Shows exactly one of play or pause.
	 */
	private void setPlayPauseVisible(boolean isPlaying) {
		// Pause shows only while playing and the service holds this playlist.
		boolean playingCurrent = isPlaying && isPlayingCurrentPlaylist();
		if (playButton == null) {
			playButton = (ImageButton)findViewById(R.id.play);
		}
		if (playButton != null) {
			if (playingCurrent) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}

		if (pauseButton == null) {
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}

		if (pauseButton != null) {
			if (playingCurrent) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * SHUFFLE keeps the current icon and uses the primary color; other modes reset the icon and
	 * use the accent color.
	 */
	private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
		ImageButton button = (ImageButton)findViewById(R.id.indicator_shuffle);
		if (button != null) {
			switch (mode) {
			case SEQUENTIAL:
				button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
				button.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
				break;
			// The primary color marks the active mode.
			case SHUFFLE:
				button.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
				break;
			default:
				button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
				button.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
				break;
			}
		}
	}

	/**
	 * ONE_TRACK gets the repeat-one icon. ONE_TRACK and ALL_TRACKS use the primary color, OFF and
	 * unknown modes the accent.
	 */
	private void updateRepeatIndicator(Playlist.RepeatMode mode) {
		ImageView imageView = (ImageView)findViewById(R.id.indicator_repeat);
		if (imageView != null) {
			switch (mode) {
			case OFF:
				imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
				break;
			case ONE_TRACK:
				imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
				imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
				break;
			case ALL_TRACKS:
				imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				imageView.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
				imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
				break;
			default:
				imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
				break;
			}
		}
	}

	/**
	 * Reuses any existing toast if it has been shown before.
	 * Otherwise, builds a one-off toast.
	 * @param msg
	 */
	private void showToast(String msg) {
		if (msg == null || msg.length() == 0) {
			return;
		}
		// Created once with empty text, then reused for every message.
		if (toast == null) {
			toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
		}
		if (toast != null) {
			toast.setText(msg);
			toast.show();
		}
	}

	/**
	 * The view is looked up lazily on first use and reused afterwards.
	 */
	private void setTotalTimeText(String text) {
		if (totalTimeView == null) {
			totalTimeView = (TextView)findViewById(R.id.time_total);
		}
		if (totalTimeView != null) {
			totalTimeView.setText(text);
		}
	}

	/**
	 * Same lazy lookup for the elapsed time view, which is also the view that blinks.
	 */
	private void setCurrentTimeText(String text) {
		if (this.currentTimeView == null) {
			currentTimeView = (TextView)findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(text);
		}
	}

	/**
	 * Last text given to setTrackTitle, kept even while the view is null, compared with the "no
	 * track" string and saved across rotation.
	 */
	private String statusText;

	/**
	 * Stores the text before the view lookup, so statusText stays right even when no title view
	 * exists.
	 */
	private void setTrackTitle(String text) {
		statusText = text;
		if (trackTitleView == null) {
			trackTitleView = (TextView)findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(text);
		}
	}

	/**
	 * Acts only after the time view has been found, leaving it visible.
	 */
	private void stopBlink() {
		if (blinkHelper != null && currentTimeView != null) {
			blinkHelper.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * False for a null or empty name or an unbound cache service; otherwise checks that the cache
	 * service's path for the name exists on disk.
	 */
	private boolean cacheFileExists(String filename) {
		return cacheService != null && filename != null && filename.length() > 0
				&& new File(cacheService.getItemPath(filename)).exists();
	}

	/**
	 * Hands a newly loaded playlist to the audio service, carrying over the service's current track and state.
	 */
	private void syncServicePlaylist(Playlist newPlaylist) {
		// Does nothing without both a service and a new playlist.
		if (audioService != null && newPlaylist != null) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				// A service playlist that isEqualTo ours keeps its index untouched. One that is
				// not isSamePlaylist as the new list stays in the service unchanged.
				if (!servicePlaylist.isEqualTo(playlist)) {
					// A different playlist in the service is left as it is.
					if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
						return;
					}
					// The service's current index is kept if it still points at the item the
					// service is playing.
					int index = servicePlaylist.getCurrentIndex();
					// Otherwise the playing item is searched in the new list, first as an item,
					// then by URI. For example, index 3 no longer matches, the item is found at 5,
					// and 5 becomes current.
					if (index == -1 || !AudioItem.same(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
						AudioItem current = audioService.getCurrentItem();
						if (current != null) {
							index = newPlaylist.indexOf(current);
							if (index == -1) {
								index = newPlaylist.indexOf(current.uri);
							}
						} else {
							index = -1;
						}
					}
					// An index not found (-1) leaves the new playlist's current index as it was.
					if (newPlaylist.isValidIndex(index)) {
						newPlaylist.setCurrentIndex(index);
					}
				}
				// The player state comes from the service so the list shows the right playing or
				// paused marker.
				newPlaylist.playerState = audioService.getState();
			}
			// The new playlist replaces the service's, with no resume offset.
			audioService.setPlaylist(newPlaylist);
			audioService.resumePosition = 0;
		}
	}

	@Override
	protected void onUserLeaveHint() {
	}

	/**
	 * Activity type reported to the base class.
	 */
	@Override
	protected final String getActivityType() {
		return "Audio";
	}

	/**
	 * Reconciles the cache states of the playlist items with the cached files and the player state.
	 */
	final class CacheSyncTask extends AsyncTask {
		/**
		 * Must be set before execute, since doInBackground reads the playlist and both services
		 * through it.
		 */
		Audio554075 activity;

		/**
		 * Redraws the list only if something changed and the task was not cancelled.
		 */
		@Override
		protected final void onPostExecute(Object result) {
			Boolean refresh = (Boolean) result;

			// The Boolean returned by doInBackground tells whether any cache state changed.
			if (!isCancelled() && refresh && activity.recyclerView != null) {
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}

		/**
		 * Walks every playlist item and brings its cache flags and states in line with the files
		 * on disk, the cache settings and the player.
		 */
		@Override
		protected final Object doInBackground(Object[] parameters) {
			Playlist playlist = activity.playlist;
			boolean refresh = false;

			// Without a playlist or a bound cache service nothing is checked, and false is
			// returned.
			if (playlist != null && activity.cacheService != null) {
				boolean cachingEnabled = CacheSettings.isCacheEnabled();
				boolean downloadAllowed = CacheSettings.isAutoDownloadEnabled();
				// With the player bound, stale play states are also cleared and the playing item
				// is marked.
				if (activity.audioService != null) {
					boolean isCurrentPlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
					// AudioItem.empty() stands for no playing item when the service holds another
					// playlist, so no row matches it.
					AudioItem serviceItem = isCurrentPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
					int count = activity.playlist.size();
					for (int index = 0; index < count && !isCancelled(); index++) {
						AudioItem item = activity.playlist.getItem(index);
						if (item != null) {
							String url = item.uri;
							boolean isServiceItem = item.matches(serviceItem);
							if (activity.cacheService.containsItem(url)) {
								CacheItem cacheItem = activity.cacheService.getCacheItem(url);
								// A cached flag is cleared when caching is off or the file is
								// gone.
								if (cacheItem.cached) {
									if (!(cachingEnabled && activity.cacheFileExists(cacheItem.fileName))) {
										activity.cacheService.setItemFlag(url, false);
										refresh = true;
									}
								} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									// A DOWNLOADED item that is not flagged as cached gets the
									// flag if its file exists; otherwise it goes back to NONE.
									if (cachingEnabled && activity.cacheFileExists(cacheItem.fileName)) {
										activity.cacheService.setItemFlag(url, true);
									} else {
										activity.cacheService.setItemStatus(url, CacheItem.CacheState.NONE);
									}
									refresh = true;
								}
								CacheItem.CacheState state = cacheItem.state;
								// A queued remote, non-live track starts downloading when auto
								// download is on.
								if (downloadAllowed && state == CacheItem.CacheState.QUEUED) {
									if (item.isRemote() && !item.type.isLiveStream()) {
										activity.cacheService.download(item.uri);
									}
								} else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
										&& (!isCurrentPlaylist || !isServiceItem)) {
									// Play states left on rows that are no longer playing are
									// reset to STOPPED.
									activity.cacheService.setItemStatus(url, CacheItem.CacheState.STOPPED);
									refresh = true;
								}
							}

							// The row the service is playing gets STREAMING or PLAYING, or PAUSED
							// while paused.
							if (isCurrentPlaylist && isServiceItem) {
								if (activity.audioService.isPlaying()) {
									if (activity.audioService.isStreaming()) {
										activity.cacheService.setItemStatus(url, CacheItem.CacheState.STREAMING);
									} else {
										activity.cacheService.setItemStatus(url, CacheItem.CacheState.PLAYING);
									}
									refresh = true;
								} else if (activity.audioService.isPaused()) {
									activity.cacheService.setItemStatus(url, CacheItem.CacheState.PAUSED);
									refresh = true;
								}
							}
						}
					}
				} else {
					// Without a player, only the cached flags and DOWNLOADED states are checked.
					int count = activity.playlist.size();
					for (int index = 0; index < count && !isCancelled(); index++) {
						AudioItem item = activity.playlist.getItem(index);
						if (item != null) {
							String url = item.uri;

							if (activity.cacheService.containsItem(url)) {
								CacheItem cacheItem = activity.cacheService.getCacheItem(url);

								if (cacheItem.cached) {
									if (!(cachingEnabled && activity.cacheFileExists(cacheItem.fileName))) {
										activity.cacheService.setItemFlag(url, false);
										refresh = true;
									}
								} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									if (cachingEnabled && activity.cacheFileExists(cacheItem.fileName)) {
										activity.cacheService.setItemFlag(url, true);
									} else {
										activity.cacheService.setItemStatus(url, CacheItem.CacheState.NONE);
									}
									refresh = true;
								}
							}
						}
					}
				}
			}

			// Tells onPostExecute whether to redraw.
			return refresh;
		}

		@Override
		protected final void onCancelled() {
		}
	}

	/**
	 * Receives the ringtone service's success and error broadcasts while this activity is started.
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
	 * Handles the manager's answers to load, expand and save requests.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			// A loaded playlist replaces ours, is pushed to the service where it fits, is saved
			// again and the controls are refreshed.
			if ("com.mivorio.dev661033.app997082.Audio554075.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Computed before the playlist is replaced: the service is updated only if it had
				// no playlist or held the old one.
				boolean updateService = (audioService != null) && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));

				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();

				// The manager keeps the result in a static slot rather than in the broadcast.
				Playlist currentPlaylist = Audio554075_PlaylistManager.getCurrentPlaylist();

				if (currentPlaylist != null) {
					playlist = currentPlaylist;

					// The user's current modes override whatever the loaded file held.
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					// Carries the service's current track and state over before the list is
					// redrawn.
					syncServicePlaylist(playlist);
					refreshTrackList();
					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());
					// Saving right after a load writes the overridden modes back to the file.
					savePlaylist();

					// Service playlists judged unrelated before the replacement are left alone.
					if (updateService) {
						audioService.setPlaylist(playlist);
						audioService.resumePosition = 0;
					}

					updatePlaybackUi();
					if (audioService != null && isPlayingCurrentPlaylist()
							&& audioService.getState() == AudioService.PlaybackState.Paused) {
						if (blinkHelper != null) {
							blinkHelper.start();
						}
					}
				}
				// The spinner stops even when the manager had no playlist.
				stopRefreshAnimation();
			} else if ("com.mivorio.dev661033.app997082.Audio554075.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// Nothing saved or too old: expand from resources instead.
				expandPlaylist();
			} else if ("com.mivorio.dev661033.app997082.Audio554075.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				// Same handling as a load, without saving, since the expand request already asks
				// the manager to save.
				boolean updateService = (audioService != null) && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));

				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();

				Playlist currentPlaylist = Audio554075_PlaylistManager.getCurrentPlaylist();
				if (currentPlaylist != null) {
					playlist = currentPlaylist;

					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					syncServicePlaylist(playlist);
					refreshTrackList();
					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());

					if (updateService) {
						audioService.setPlaylist(playlist);
						audioService.resumePosition = 0;
					}
				}

				stopRefreshAnimation();
			} else if ("com.mivorio.dev661033.app997082.Audio554075.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
			} else if ("com.mivorio.dev661033.app997082.Audio554075.PlaylistManager.broadcast.ERROR".equals(action)) {
				// The status names a PlaylistStatus constant. valueOf throws
				// IllegalArgumentException for any other name.
				String status = intent.getStringExtra("com.mivorio.dev661033.app997082.PlaylistManager.extra.STATUS");
				if (status != null) {
					PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);

					// Only ERROR_EXPANDING stops the spinner here; the saving and loading errors
					// return at once.
					switch (playlistStatus) {
					case ERROR_SAVING:
						return;
					case ERROR_LOADING:
						return;
					case ERROR_EXPANDING:
						stopRefreshAnimation();
						break;
					default:
						break;
					}
				}
			}
		}
	}

	/**
	 * Mirrors service broadcasts into the controls, but only while the service plays this
	 * activity's playlist.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// Broadcasts about another playlist are ignored so they do not overwrite these
			// controls.
			if (!isPlayingCurrentPlaylist()) {
				return;
			}
			if ("com.mivorio.dev661033.app997082.broadcast.STATE_CHANGED".equals(action)) {
				String stateName = intent.getStringExtra("com.mivorio.dev661033.app997082.extra.STATE");
				intent.getIntExtra("com.mivorio.dev661033.app997082.extra.PLAYER_TYPE", 0);
				// The state is sent by name and turned back into an enum constant.
				AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);

				switch (state) {
				// Preparing shows the new title and the pause button and resets the position to
				// zero.
				case Preparing:
					if (audioService != null) {
						setTrackTitle(audioService.getNowPlayingText());
					}
					// Pause is shown ahead of actual playback, subject to setPlayPauseVisible's
					// check that this playlist is current.
					setPlayPauseVisible(true);
					stopBlink();

					if (seekBar != null) {
						seekBar.setProgress(0);
					}
					setCurrentTimeText("0:00");
					break;
				// Stopped resets the bar and times and blanks the title, unless it already shows
				// "no track".
				case Stopped:
					if (seekBar == null) {
						seekBar = (SeekBar)findViewById(R.id.seekbar);
					}
					if (seekBar != null) {
						seekBar.setProgress(0);
					}
					setCurrentTimeText("0:00");
					setPlayPauseVisible(false);
					stopBlink();
					if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
						setTrackTitle("");
					}
					break;
				// Playing does a full redraw, which also restarts the progress loop.
				case Playing:
					updatePlaybackUi();
					setPlayPauseVisible(true);
					stopBlink();
					break;
				// Paused shows the play button and blinks the elapsed time.
				case Paused:
					setPlayPauseVisible(false);
					if (blinkHelper != null) {
						blinkHelper.start();
					}
					break;
				default:
					break;
				}

				// Every state change redraws the rows so their playing or paused markers follow.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else if ("com.mivorio.dev661033.app997082.broadcast.POSITION_CHANGED".equals(action)) {
				// The seek position comes from the extra, defaulting to 0 if it is missing.
				if (seekBar != null) {
					int pos = intent.getIntExtra("com.mivorio.dev661033.app997082.extra.SEEK_POSITION", 0);
					seekBar.setProgress(pos);
					setCurrentTimeText(TimeFormatter.format(pos));
				}
			} else if ("com.mivorio.dev661033.app997082.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				// Empty text becomes the "no track" string.
				String nowPlayingText = intent.getStringExtra("com.mivorio.dev661033.app997082.extra.NOW_PLAYING_TEXT");
				if (nowPlayingText == null || nowPlayingText.length() == 0) {
					nowPlayingText = getString(R.string.no_track);
				} else {
					// While stopped, new text blanks the title unless it shows "no track",
					// matching the Stopped handling above.
					if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped) {
						if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
							nowPlayingText = "";
						}
					}
				}
				setTrackTitle(nowPlayingText);
			} else if ("com.mivorio.dev661033.app997082.broadcast.TRACK_CHANGED".equals(action)) {
			} else if ("com.mivorio.dev661033.app997082.broadcast.ERROR".equals(action)) {
				// A service error message replaces the title; without a message the title stays.
				String errorMessage = intent.getStringExtra("com.mivorio.dev661033.app997082.extra.ERROR_MESSAGE");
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
}
