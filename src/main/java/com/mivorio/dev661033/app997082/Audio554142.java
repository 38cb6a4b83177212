/*
 * Shows a playlist of audio tracks in a RecyclerView above a control bar (play and pause, previous
 * and next, shuffle, repeat, seek bar, time labels) and drives playback through a bound
 * AudioService. The playlist is built directly from resource arrays in onCreate, or, when it is
 * expandable, it is loaded, expanded and saved by Audio554142_PlaylistManager, whose results
 * arrive as local broadcasts at PlaylistManagerReceiver. onStart binds the player service and
 * registers three local receivers, and onStop undoes both, so service events reach the UI only
 * while the activity is started. Row context menus open a track info dialog filled by background
 * lookup tasks, can set a track as ringtone, notification or alarm sound once write-settings and
 * storage permission are held, and can share the track. Shuffle and repeat modes are stored in
 * shared preferences and copied onto both the local playlist and the service's playlist.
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
 * Acts as the click listener for every control button and as the adapter's listener for row clicks
 * and row context menus, so all user input funnels into onClick, onItemClick and
 * onCreateItemContextMenu.
 */
public class Audio554142 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ContextMenuListener, PlaylistAdapter.ItemClickListener {
	private static boolean firstLaunch = true;
	/**
	 * One AdConfig shared by every instance of the activity; only isAdEnabled consults it.
	 */
	private static MivorioActivity.AdConfig themeHelper = new MivorioActivity.AdConfig();

	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;

	/**
	 * Ids for the managed dialogs. showDialog and removeDialog take these values, and
	 * onCreateDialog and onPrepareDialog switch on them.
	 */
	private static final int dialogTrackInfo = 2;
	private static final int dialogProgress = 3;

	/**
	 * -1 means the app-name resource has not been resolved yet. onCreate fills it once, and the
	 * share paths use it to name the app when a track gives no label.
	 */
	int defaultTitleRes = -1;
	/**
	 * The refresh menu item. It is null before the menu is built and when refresh is removed from
	 * the menu, and startRefreshAnimation checks it before expanding.
	 */
	private MenuItem refreshItem;
	/**
	 * Records that a refresh animation was asked for before the menu existed. onCreateOptionsMenu
	 * replays it, and it is saved across recreation.
	 */
	private boolean progressPending;
	/**
	 * Whether the refresh item stays in the options menu. It is set only when the playlist is
	 * expandable.
	 */
	private boolean needRefresh;

	/**
	 * Last text passed to setTrackTitle. It is kept even when the title view is missing, so it can
	 * be restored after recreation and compared with the no_track string.
	 */
	private String statusText;
	/**
	 * Cached view lookups. onStop clears titleView, so the next setTrackTitle finds the label
	 * again in the current layout.
	 */
	private TextView titleView;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private ImageButton playButton;
	private ImageButton pauseButton;

	private SeekBar seekBar;

	/**
	 * True while the track info dialog should be on screen. It is saved across recreation and
	 * cleared by the dialog's OK button or by cancelling it.
	 */
	boolean showingTrackInfo;
	/**
	 * Track whose info is being fetched. It is non-null while the progress dialog's lookup runs,
	 * and it is parcelled into the saved state so a recreated activity restarts the lookup.
	 */
	AudioItem pendingItem;
	/**
	 * Running info lookup. It is cancelled in onDestroy and when the progress dialog is cancelled.
	 */
	TrackInfoTask pendingTask;
	/**
	 * Inflated in onCreateDialog and filled in onPrepareDialog. onSaveInstanceState reads its
	 * scroll view.
	 */
	private View trackInfoView;
	/**
	 * Values the info dialog last showed. A null or empty value hides that row.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Vertical scroll offset of the info dialog. onSaveInstanceState captures it and
	 * onPrepareDialog reapplies it. Each new lookup resets it to 0.
	 */
	int trackInfoScrollY;
	/**
	 * Uri compared by isNewHtml. When a live stream's uri equals it, the metadata lookup is
	 * skipped and the dialog shows without stream details. The metadata error callback sets it for
	 * codes -3 and -1.
	 */
	volatile String lastHtml;

	/**
	 * Cache reconciliation task. onStop cancels it and clears the field.
	 */
	private CacheSyncTask cacheTask;

	/**
	 * The activity's playlist. onServiceConnected replaces it with the service's own object when
	 * the two are the same playlist, and the manager receiver replaces it with each loaded or
	 * expanded result.
	 */
	private Playlist playlist;
	private PlaylistLoadTask loadTask;
	/**
	 * Decided in onCreate from the track resource arrays, or restored from saved state. It selects
	 * the manager-service path, the save in onStop and the reload in onRestart.
	 */
	private boolean playlistExpandable;
	/**
	 * Set to true when a non-configuration instance is retained and reset to false in every
	 * onPause.
	 */
	private boolean retainingInstance;
	/**
	 * One Toast is reused so that quick mode changes replace its text instead of queueing several
	 * toasts.
	 */
	private Toast toast = null;
	/**
	 * Placeholder tint until applyThemeColors or a toolbar color callback sets the real values.
	 */
	private int primaryColor = 0xDFFFFFFF;
	private int secondaryColor = 0xDFFFFFFF;
	private int backgroundColor;
	/**
	 * serviceBound becomes true only in onServiceConnected. bindingPending is set as soon as
	 * bindService is called, so onStart does not bind twice and onStop still unbinds a connection
	 * that has not arrived yet.
	 */
	private boolean serviceBound = false;
	private boolean bindingPending = false;
	/**
	 * Taken from the binder in onServiceConnected. It is null until then and cleared only in
	 * onDestroy, so nearly every control path checks it for null.
	 */
	private AudioService audioService;
	private AudioServiceReceiver audioReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	/**
	 * Set only by cacheConnection. While it is null, the cache actions fall back to starting
	 * AudioCacheService with an intent.
	 */
	private AudioCacheService audioCacheService;
	private boolean cacheBound;
	/**
	 * These start false and gate both the context menu entries and their handlers, so the
	 * ringtone, notification and alarm actions stay hidden and inert unless set.
	 */
	private boolean ringtoneAllowed = false;
	private boolean notificationAllowed = false;
	private boolean alarmAllowed = false;
	/**
	 * Gate the per-row share entry and the toolbar share item.
	 */
	private boolean shareItemEnabled = true;
	private boolean shareMenuEnabled = true;
	/**
	 * Re-read from PodcastPreferences in each onStart.
	 */
	private PlayerType playMode = PlayerType.STREAM;
	/**
	 * Local broadcasts stay inside the app process. All three receivers are registered and
	 * unregistered through this instance.
	 */
	private LocalBroadcastManager broadcastManager;

	/**
	 * Flipped on every blink tick, so consecutive ticks alternate the current-time label between
	 * shown and hidden.
	 */
	private boolean blinkVisible = false;
	/**
	 * The launch extra AutoPlayTrack gives the index to play, and -1 means none. It is consumed by
	 * refreshTrackList or onServiceConnected, whichever first has both a playlist and a service.
	 */
	private boolean autoPlayPending;
	private int autoPlayIndex = -1;
	/**
	 * Action code (1 to 3) and row index held while a permission prompt is open. -1 in either
	 * means nothing is pending.
	 */
	private int pendingPermRequest = -1;
	private int pendingPermissionPosition = -1;
	/**
	 * Display rotation captured in onCreate.
	 */
	private int rotation = -1;
	/**
	 * Created while the activity is constructed, so it posts to the main thread. Task callbacks
	 * use it to touch views.
	 */
	private final Handler handler = new Handler();
	/**
	 * Each tick of the timer runs this runnable. startBlinking starts the timer and
	 * showCurrentTime stops it and leaves the label visible.
	 */
	private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
		@Override
		public void run() {
			// Does nothing until the current-time label has been looked up by setCurrentTime.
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
	 * Self-rescheduling seek bar updater. Each run reads the service position, and it posts itself
	 * again one second later only while the service reports playing, so the chain ends when
	 * playback stops or the service or seek bar is gone.
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public void run() {
			if (audioService == null)
				return;

			if (seekBar != null) {
				int pos = audioService.getPosition();
				// A position of -1 means the service has none, and the label then shows 0:00.
				if (pos != -1) {
					seekBar.setProgress(pos);
					setCurrentTime(TimeFormatter.format(pos));
				} else {
					seekBar.setProgress(pos);
					setCurrentTime("0:00");
				}

				// Repeat every second while playing
				if (audioService.isPlaying()) {
					// Posting through the seek bar ties the next tick to that view. onStop sets
					// seekBar to null, so the next tick exits at the check above.
					seekBar.postDelayed(progressUpdater, 1000);
				}
			}
		}
	};

	/**
	 * Asks the shared ad configuration with the key "none".
	 */
	@Override
	protected final boolean isAdEnabled() {
		return themeHelper.isEnabled(this, "none");
	}

	/**
	 * Supplies the base activity with class names from the activity_000_classes string array.
	 */
	@Override
	public final String[] getActivityClasses() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected final String getActivityTitle() {
		return getString(R.string.Audio554142_activity_title);
	}

	@Override
	protected final void setContentLayout() {
		setContentView(R.layout.audio_main);
	}

    /**
     * The order of steps matters here. The control stub is inflated before its buttons are looked
     * up, saved state is restored before the playlist source is chosen (a restored dialog forces a
     * fresh load), and theme colors are applied last because they need the inflated views. The
     * service is not bound yet, so any autoplay waits for onServiceConnected.
     */
    @Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);

		// Set the toolbar title
		setActivityTitle(R.string.Audio554142_activity_title);

		// Inflate the music controls
		ViewStub stub = findViewById(R.id.music_controls);
		// The stub is replaced by the music_controls layout. With NO_ID as the inflated id, the
		// inflated root keeps the id from its own layout file.
		if (stub != null) {
			stub.setLayoutResource(R.layout.music_controls);
			stub.setInflatedId(View.NO_ID);
			View inflated = stub.inflate();
			if (inflated == null) {
				stub.setVisibility(View.GONE);
			}
		}
		// Play and pause are cached in fields because updatePlayPauseButtons toggles their
		// visibility repeatedly.
		if (playButton == null) {
			playButton = findViewById(R.id.play);
		}
		if (playButton != null) {
			playButton.setOnClickListener(this);
		}
		if (pauseButton == null) {
			pauseButton = findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			pauseButton.setOnClickListener(this);
		}
        // The other buttons only need the click listener, so they are not kept. Every click lands
        // in onClick, which tells them apart by view id.
        ImageButton btn = findViewById(R.id.prev);
        if (btn != null) {
            btn.setOnClickListener(this);
        }
        btn = findViewById(R.id.next);
        if (btn != null) {
            btn.setOnClickListener(this);
        }
        btn = findViewById(R.id.indicator_shuffle);
        if (btn != null) {
            btn.setOnClickListener(this);
        }
        btn = findViewById(R.id.indicator_repeat);
        if (btn != null) {
            btn.setOnClickListener(this);
        }

		// Set up list view
		recyclerView = findViewById(R.id.recycler);
		// Tells RecyclerView that adapter changes do not alter its own size, which avoids full
		// re-layouts on every notifyDataSetChanged.
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		// Resolved once, so a value set before onCreate is kept.
		if (defaultTitleRes == -1)
			defaultTitleRes = AppInfo.getAppNameResId(this);

		boolean refreshList = false;

		// refreshList becomes true when the info dialog was showing or a lookup was pending. The
		// expandable branch below then requests the playlist with a maximum age of 0 instead of
		// one day.
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			refreshList = showingTrackInfo;
			lastHtml = savedInstanceState.getString("LastBad7Html");
			pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
			if (pendingItem != null) {
				refreshList = true;
			}
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

			// Restore the status text in the card
			statusText = savedInstanceState.getString("StatusText");
			// Puts the restored title into the newly inflated label.
			if (statusText != null)
				setTrackTitle(statusText);

			progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		// Check for an autoplay request
		Intent launchIntent = getIntent();
		// Autoplay is read only on a fresh launch, so recreating the activity after rotation does
		// not start the track again.
		if (launchIntent != null && savedInstanceState == null) {
			autoPlayIndex = launchIntent.getIntExtra("AutoPlayTrack", -1);
			launchIntent.getBooleanExtra("fromNotification", false);
		}
		// Only the index form of autoplay is set here. autoPlayPending starts false on every
		// create.
		autoPlayPending = false;

        // When the manager is already loading or expanding, nothing new is started. Its result
        // will arrive as a broadcast at the receiver registered in onStart.
        if (!Audio554142_PlaylistManager.isLoadingOrExpanding(this)) {
            // See if we've got an expandable playlist
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio554142_track_types, R.array.Audio554142_track_files);

            if (playlistExpandable) {
                needRefresh = true;
                // A restored dialog or pending lookup passes a maximum age of 0 rather than the
                // 24*60*60*1000 = 86,400,000 ms one-day limit.
                if (showingTrackInfo || refreshList) {
                    loadPlaylist(0);
                } else {
                    // Accept a cached playlist up to one day old
                    loadPlaylist(24 * 60 * 60 * 1000);
                }
            } else {
                // A plain playlist is built at once from the files, titles, descriptions and types
                // arrays. Its modes come from getShuffleMode and getRepeatMode, which read the
                // stored preferences first.
                Playlist.PlaylistBuilder playlistBuilder = new Playlist.PlaylistBuilder(this);
                // Asset folder for the tracks. onPrepareDialog uses the same string as its
                // fallback when opening asset files.
                playlistBuilder.folder = "Audio554142/playlist_66";
                playlistBuilder = playlistBuilder.addTracks(this, R.array.Audio554142_track_files, R.array.Audio554142_track_titles, R.array.Audio554142_track_descriptions, R.array.Audio554142_track_types);
                playlistBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
                playlistBuilder.shuffleMode = getShuffleMode();
                playlistBuilder.repeatMode = getRepeatMode();
                // The class name serves as the playlist id. expandPlaylist sets the same id.
                playlistBuilder.id = getClass().getName();
                playlist = playlistBuilder.build();
                // This installs the adapter. audioService is still null here, so refreshTrackList
                // returns before its autoplay step.
                refreshTrackList();
            }
        } else {
            // On recreation the flag comes from saved state. Only a fresh launch recomputes it
            // while the manager is busy.
            if (savedInstanceState == null) {
				// Is it expandable?
                needRefresh = playlistExpandable = Playlist.isExpandable(this, R.array.Audio554142_track_types, R.array.Audio554142_track_files);
            }
            if (Audio554142_PlaylistManager.isExpanding(this)) {
                // Currently expanding
                startRefreshAnimation();
            }
        }

		// Allow volume buttons to control music volume
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		// Start loading ads
		AdHelper.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

		// Only the default display's rotation is recorded, and only when the window service
		// returns a display.
		Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			rotation = display.getRotation();
		}

		// Set toolbar theme colors on elements as needed
		applyThemeColors(-1);

	}

	/**
	 * A color of -1 derives the primary tint from the toolbar theme's text color; any other value
	 * is used as given. The secondary tint starts equal to the primary and is replaced by a
	 * theme-derived value when a toolbar theme exists. Play, pause, previous, next, the title and
	 * both times use the primary tint. Shuffle and repeat start with the secondary, inactive tint,
	 * and the indicator updaters switch them to the primary tint when active.
	 */
	private void applyThemeColors(int color) {
		if (color == -1) {
			// Get the theme color
			int themeId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
			// A theme id of 0 means the attribute is not set. The primary color then keeps its
			// previous value.
			if (themeId != 0) {
				primaryColor = ThemeUtils.getControlColor(ThemeUtils.getTextColor(this, themeId));
			}
		} else {
			// Use the passed in color
			primaryColor = color;
		}

		// Set a default
		secondaryColor = primaryColor;

		// Set an appropriate secondary color based on the selected theme
		int themeId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
		// Without a toolbar theme the secondary tint stays equal to the primary, so active and
		// inactive indicators look the same.
		if (themeId != 0) {
			secondaryColor = ThemeUtils.getSecondaryColor(ThemeUtils.getTextColor(this, themeId), primaryColor);
		}

		// Set the suggested text colors
		ImageView view = findViewById(R.id.play);
		// Each lookup is null-checked because the control bar is present only if the stub
		// inflated.
		if (view != null) {
			view.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}
		view = findViewById(R.id.pause);
		if (view != null) {
			view.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}
		TextView textView = findViewById(R.id.track_title);
		if (textView != null) {
			textView.setTextColor(primaryColor);
		}
		textView = findViewById(R.id.time_current);
		if (textView != null) {
			textView.setTextColor(primaryColor);
		}
        view = findViewById(R.id.prev);
        if (view != null) {
            view.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        view = findViewById(R.id.next);
        if (view != null) {
            view.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        view = findViewById(R.id.indicator_shuffle);
        if (view != null) {
            view.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        view = findViewById(R.id.indicator_repeat);
        if (view != null) {
            view.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }
		textView = findViewById(R.id.time_total);
		if (textView != null) {
			textView.setTextColor(primaryColor);
		}
	}

	/**
	 * Toolbar color callback from the base activity. A background of -1 leaves the control bar
	 * background as it is. The recommended text color is passed through unchanged, so -1 there
	 * re-derives the tints from the theme.
	 */
	@Override
	protected final void onToolbarColorsChanged(int backgroundColor, int recommendedTextColor) {
		// The control bar background is painted with the toolbar's background color so the two
		// match.
		if (backgroundColor != -1) {
			this.backgroundColor = backgroundColor;
			LinearLayout view = findViewById(R.id.music_controls);
			if (view != null) {
				view.setBackgroundColor(this.backgroundColor);
			}
		}
		applyThemeColors(recommendedTextColor);
	}

	/**
	 * Lowercases "Audio" and appends "_event", giving "audio_event".
	 */
	private static String getEventName() {
		return ("Audio".toLowerCase() + "_event");
	}

	/**
	 * Binds the player service only when neither bound nor binding, and registers each receiver
	 * only when its field is null, so this method can run again without doubling up.
	 * updateMediaControls runs at the end. Before the connection arrives it shows the idle state,
	 * and onServiceConnected calls it again.
	 */
	@Override
	public void onStart() {
		super.onStart();

        // Read the play mode from saved preferences
        playMode = PodcastPreferences.getPlayerType(this);

        // Connect to audio services
        if (!serviceBound && !bindingPending) {
			// Set before bindService so that an onStop arriving before the connection still
			// unbinds.
			bindingPending = true;
			Intent intent = new Intent("com.mivorio.dev661033.app997082.audio.action.START", null, this, AudioService.class);
			intent.putExtra("com.mivorio.dev661033.app997082.extra.PLAYER_TYPE", 0);
			bindService(intent, playerConnection, BIND_AUTO_CREATE);
		}

		// Register to receive updates from audio stream service
		if (audioReceiver == null) {
			// The five service events this screen handles. AudioServiceReceiver drops all of them
			// unless the service is playing this activity's playlist.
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

		// Register to receive updates from ringtone service
		if (ringtoneReceiver == null) {
			// The ringtone service reports success or failure through these two actions.
			IntentFilter filter = new IntentFilter("com.mivorio.dev661033.app997082.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.mivorio.dev661033.app997082.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
			}
		}

		// Register to receive updates from playlist manager
		if (playlistReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev661033.app997082.Audio554142.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.mivorio.dev661033.app997082.Audio554142.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.mivorio.dev661033.app997082.Audio554142.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.mivorio.dev661033.app997082.Audio554142.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.mivorio.dev661033.app997082.Audio554142.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, filter);
			}
		}

		// Syncs the seek bar, times, title and buttons with whatever the service state is at this
		// moment.
		updateMediaControls();
	}

	/**
	 * Runs only for expandable playlists when the activity returns from being stopped. If the
	 * manager reports EXPANDED, the expansion is requested again, which restarts the refresh
	 * animation. If it reports SAVED, the playlist is reloaded with the one-day age limit. Other
	 * statuses change nothing.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();

        if (playlistExpandable) {
            AdHelper.refresh();
            // Get the status of the expansion process
            PlaylistStatus status = Audio554142_PlaylistManager.getStatus(this);
            // Returning right after expanding skips the SAVED check below.
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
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
	 * Stores the list position and playlist state on every pause, so restoreListIndex can scroll
	 * back on the next refreshTrackList.
	 */
	@Override
	public void onPause() {
		super.onPause();
        saveListState();
        retainingInstance = false;
	}

	@Override
	public final void reloadAds() {
		super.reloadAds();
		AdHelper.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}

	/**
	 * Releases everything onStart acquired, in a fixed order. The playlist is saved first, then
	 * the cache task is cancelled, the service is unbound and the receivers are unregistered.
	 * Finally the cached views are dropped and the blinking and refresh animations are stopped.
	 */
	@Override
	public void onStop() {
		super.onStop();
		// The save is skipped while the manager is already saving or expanding, so two writes of
		// the playlist file do not overlap.
		if (playlistExpandable && !Audio554142_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylist();
		}

		// cancel(true) also interrupts the worker thread. onPostExecute then does not run.
		if (cacheTask != null) {
			cacheTask.cancel(true);
			cacheTask = null;
		}

		// Unbind from audio services
		if (serviceBound || bindingPending) {
			// Unbinding only while bound or binding matters, because unbinding a connection that
			// was never bound throws IllegalArgumentException.
			unbindService(playerConnection);
			// audioService itself keeps its reference until onDestroy.
			serviceBound = false;
			bindingPending = false;
		}

		// Unregister from audio stream updates
		if (audioReceiver != null) {
            broadcastManager.unregisterReceiver(audioReceiver);
			audioReceiver = null;
		}

		// Unregister from ringtone updates
		if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}

		// Unregister from playlist manager updates
		if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}

		// Reset temp variables
		titleView = null;
		// Dropping these forces fresh lookups on the next start. Clearing seekBar also ends the
		// progress updater chain at its next tick.
		seekBar = null;

		// Leaves the time label visible and stops the blink timer.
		showCurrentTime();
		stopRefreshAnimation();
	}

	/**
	 * Cancels a running info lookup so its callback does not post dialog work into a destroyed
	 * activity.
	 */
	@Override
	public void onDestroy() {
		if (pendingTask != null) {
			pendingTask.cancel(true);
			pendingTask = null;
		}
		pendingItem = null;
		audioService = null;
		super.onDestroy();
	}

    /**
     * Marks that the activity is being recreated with a retained instance. onPause resets the
     * flag.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

	/**
	 * Every key written here is read back in onCreate. The pending item is stored only when a
	 * lookup is in progress.
	 */
	@Override
	public void onSaveInstanceState (Bundle outState) {
		super.onSaveInstanceState(outState);

		// A lookup that survives as a parcel is restarted by onPrepareDialog when the progress
		// dialog is restored.
		if (pendingItem != null)
			outState.putParcelable("GettingTrackInfo", pendingItem);

		outState.putString("LastBad7Html", lastHtml);

		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

		// The scroll offset is captured only while the info dialog is showing. Otherwise no key is
		// written and onCreate reads the default 0.
		if (showingTrackInfo && trackInfoView != null) {
			View sv = trackInfoView.findViewById(R.id.scrollview);
			if (sv != null) {
				trackInfoScrollY = sv.getScrollY();
				outState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}

		outState.putString("TrackInfoTitle", trackInfoTitle);
		outState.putString("TrackInfoAlbum", trackInfoAlbum);
		outState.putString("TrackInfoArtist", trackInfoArtist);
		outState.putString("TrackInfoYear", trackInfoYear);
		outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outState.putString("TrackInfoDescription", trackInfoDescription);
		outState.putBoolean("StartProgressWhenActionReady", progressPending);
		outState.putBoolean("NeedRefreshAction", needRefresh);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	protected void onUserLeaveHint() {
	}

	/**
	 * Asks the manager to rebuild the playlist from the four resource arrays. It hands over a
	 * fresh, empty playlist carrying this folder, id and the current modes, and has the result
	 * saved to Audio554142_playlist.json. The result returns as PLAYLIST_EXPANDED, or as ERROR
	 * with an ERROR_EXPANDING status, and both of those stop the refresh animation.
	 */
	private void expandPlaylist() {
		Intent intent = new Intent("com.mivorio.dev661033.app997082.Audio554142.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio554142_PlaylistManager.class);
		Playlist.PlaylistBuilder playlistBuilder = new Playlist.PlaylistBuilder(this);
		playlistBuilder.folder = "Audio554142/playlist_66";
		playlistBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
		playlistBuilder.shuffleMode = getShuffleMode();
		playlistBuilder.repeatMode = getRepeatMode();
		playlistBuilder.id = getClass().getName();
		// Static hand-off to the manager, done before the service is started.
		Audio554142_PlaylistManager.setCurrentPlaylist(playlistBuilder.build());
		intent.putExtra("com.mivorio.dev661033.app997082.PlaylistManager.extra.FILES_RES_ID", R.array.Audio554142_track_files);
		intent.putExtra("com.mivorio.dev661033.app997082.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio554142_track_titles);
		intent.putExtra("com.mivorio.dev661033.app997082.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio554142_track_descriptions);
		intent.putExtra("com.mivorio.dev661033.app997082.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio554142_track_types);
		intent.putExtra("com.mivorio.dev661033.app997082.PlaylistManager.extra.FILENAME", "Audio554142_playlist.json");
		// The manager is asked to write the expanded playlist, which is why the EXPANDED handler
		// does not call savePlaylist.
		intent.putExtra("com.mivorio.dev661033.app997082.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		// If the menu is not built yet, this only records progressPending, and onCreateOptionsMenu
		// starts the animation later.
		startRefreshAnimation();
	}

	/**
	 * The first call creates the adapter with this activity as both row listener and context-menu
	 * listener. Later calls only swap the playlist, so the adapter instance survives reloads.
	 * Autoplay is then tried, which needs both a playlist and a connected service.
	 */
	private void refreshTrackList() {
		if (recyclerView == null)
			return;
		// The adapter is created only once, on the first call.
		if (recyclerView.getAdapter() == null) {
			recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio554142));
		} else {
			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
			if (adapter != null) adapter.setPlaylist(playlist);
		}

		// Restore the list position if possible
		restoreListIndex();

		// Handle autoplay if needed and not already playing
		if (playlist == null || audioService == null) {
			return;
		}
		// Without both a playlist and a service, nothing is played and the pending request is kept
		// for onServiceConnected. An index request plays only if the service is stopped, or paused
		// on a different playlist. For example, with AutoPlayTrack=3 and the service paused on
		// this same playlist, nothing plays, and the index is still cleared so the paused track
		// stays put.
		if (autoPlayIndex >= 0) {
			boolean playlistMatches = playlist.isSamePlaylist(audioService.getPlaylist());
			// isSamePlaylist on the service's playlist decides the paused case.
			if (audioService.isStopped() || (audioService.isPaused() && !playlistMatches)) {
				playTrack(autoPlayIndex);
			}
			// The index is consumed even when the service was busy, so it is never retried.
			autoPlayIndex = -1;
		} else if (autoPlayPending) {
			// A pending autoplay without an index starts from track 0 under the same condition.
			boolean playlistMatches = playlist.isSamePlaylist(audioService.getPlaylist());
			if (audioService.isStopped() || (audioService.isPaused() && !playlistMatches)) {
				playTrack(0);
			}
		} else {
			return;
		}
		autoPlayPending = false;
	}

	/**
	 * Negative positions, such as RecyclerView.NO_POSITION (-1), are ignored.
	 */
	@Override
	public final void onItemClick(int position) {
        if (position < 0)
            return;

        // Start the track
        playTrack(position);

        getEventName();
        getString(R.string.Audio554142_activity_title);
	}

	/**
	 * The local current index is set first, even when no service is connected. Playback starts
	 * only when the adapter returns an item for the index and the service is connected. The
	 * service receives the whole playlist, a zero resume position and auto-resume off, then the
	 * play action with the track index.
	 */
	private void playTrack(int index) {
		if (playlist != null)
			playlist.setCurrentIndex(index);

		// Play the track
		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		// The item is looked up through the adapter, not the playlist.
		AudioItem item = adapter != null ? adapter.getItem(index) : null;
		if (item != null && audioService != null) {
			audioService.setPlaylist(playlist);
			// Resetting the resume position and auto-resume makes the chosen track start from the
			// beginning.
			audioService.resumePosition = 0;
			audioService.setAutoResume(false);
			Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			intent.putExtra("com.mivorio.dev661033.app997082.extra.TRACK_INDEX", index);
			startService(intent);
			// Forces the next setTrackTitle to look up the label again.
			titleView = null;
			// When not yet bound, the same play intent is used to bind, and onServiceConnected
			// then refreshes the controls.
			if (!serviceBound) {
				bindingPending = true;
				bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
			} else {
				updateMediaControls();
			}
		}
	}

	/**
	 * Named preferences file that holds the shuffle and repeat modes. It is separate from the
	 * activity-private file used for the list position.
	 */
	private SharedPreferences getPrefs() {
		return getSharedPreferences("com.mivorio.dev661033.app997082.AudioActivity", Context.MODE_PRIVATE);
	}

    /**
     * Applies the mode to the service, the local playlist and the indicator, then persists it as
     * the enum name under REPEAT_MODE. Menu callers pass a null name and get no toast. The repeat
     * button passes a text, which is shown.
     */
    private void applyRepeatMode(Playlist.RepeatMode repeatMode, String name) {
        if (audioService != null)
            audioService.setRepeatMode(repeatMode);
        if (playlist != null)
            playlist.repeatMode = repeatMode;
        updateRepeatIndicator(repeatMode);

        // Update preferences
        SharedPreferences prefs = getPrefs();
        // commit writes synchronously, so the stored mode is already readable when this returns.
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        if (name != null && name.length() > 0)
            showToast(name);
    }

    /**
     * The local playlist is reshuffled every time shuffle is chosen. The service's playlist gets
     * the same mode and is reshuffled only when it lacks the same order as the local one. Choosing
     * SEQUENTIAL only changes the mode field and does not reorder either list.
     */
    private void applyShuffleMode(Playlist.ShuffleMode shuffleMode, String name) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        // The service's playlist may be a different object from the local one, so both receive the
        // mode.
        Playlist tempList = audioService != null ? audioService.getPlaylist() : null;
        if (tempList != null) {
            tempList.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                // With no local playlist, the service's list is shuffled unconditionally.
                if (playlist == null || !tempList.hasSameOrder(playlist))
                    tempList.shuffle();
            }
        }
        updateShuffleIndicator(shuffleMode);

        // Update preferences
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }

        if (name != null && name.length() > 0)
            showToast(name);
    }

    /**
     * The stored preference wins. getStoredRepeatMode defaults to OFF and returns null only when
     * the preferences object is null, so the playlist and service fallbacks apply only then.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = getStoredRepeatMode();
        // The fallback order is the local playlist, then the service, then OFF.
        if (repeatMode == null) {
            if (playlist != null)
                repeatMode = playlist.repeatMode;
            else if (audioService != null)
                repeatMode = audioService.getRepeatMode();
            else
                repeatMode = Playlist.RepeatMode.OFF;
        }
        return repeatMode;
    }

    /**
     * Same precedence as getRepeatMode, with SEQUENTIAL as the final default.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = getStoredShuffleMode();
        if (shuffleMode == null) {
            if (playlist != null)
                shuffleMode = playlist.shuffleMode;
            else if (audioService != null)
                shuffleMode = audioService.getShuffleMode();
            else
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        }
        return shuffleMode;
    }

    /**
     * Enum.valueOf throws IllegalArgumentException if the stored text is not a RepeatMode name.
     */
    private Playlist.RepeatMode getStoredRepeatMode() {
        SharedPreferences prefs = getPrefs();
        return prefs != null ? Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name())) : null;
    }

	/**
	 * Enum.valueOf throws IllegalArgumentException if the stored text is not a ShuffleMode name.
	 */
	private Playlist.ShuffleMode getStoredShuffleMode() {
		SharedPreferences prefs = getPrefs();
		return prefs != null ? Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name())) : null;
	}

	/**
	 * Reads the index saved by saveListState from the activity-private preferences. It defaults to
	 * 0, which scrolls to the top.
	 */
	private void restoreListIndex() {
		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		if (prefs != null) {
			int index = prefs.getInt("listIndex", 0);
            if (layoutManager != null)
    			layoutManager.scrollToPosition(index);
        }
	}

	/**
	 * Stores the first fully visible row, plus the playlist's player state and current index, in
	 * the activity-private preferences.
	 */
	private void saveListState() {
        if (layoutManager == null)
            return;
        // NO_POSITION (-1) occurs when no row is fully visible, such as with an empty list, and it
        // is stored as 0.
        int index = layoutManager.findFirstCompletelyVisibleItemPosition();
        if (index == RecyclerView.NO_POSITION)
            index = 0;
		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putInt("listIndex", index);
				if (playlist != null) {
					editor.putString("playerState", playlist.playerState.name());
					editor.putInt("currentTrack", playlist.getCurrentIndex());
				}
				editor.commit();
			}
		}
	}

	/**
	 * The share item is pinned to the action bar with its icon when sharing is enabled and removed
	 * otherwise. The refresh item stays only for expandable playlists. A refresh animation
	 * requested before the menu existed is started here.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);

		// When the share menu is disabled, the share item is dropped from the menu entirely.
		if (shareMenuEnabled) {
			MenuItem shareMenuItem = menu.findItem(R.id.share);
            if (shareMenuItem != null) {
                shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareMenuItem != null) {
                    shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
		} else {
			menu.removeItem(R.id.share);
		}

		// refreshItem stays null when refresh is removed, which turns later start and stop
		// animation calls into flag updates only.
		if (needRefresh) {
			refreshItem = menu.findItem(R.id.refresh);
			if (progressPending)
				startRefreshAnimation();
		} else {
			refreshItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.createOptionsMenu(inflater, menu);
	}

	/**
	 * Runs each time the menu opens, checking the radio entries that match the current modes. Any
	 * shuffle mode other than SEQUENTIAL checks the on entry.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            SubMenu mode = item.getSubMenu();
            if (mode != null) {
                // Shuffle has only two entries, so every non-sequential mode maps to the on entry.
                item = mode.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (item != null)
                    item.setChecked(true);
            }
        }
        item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            SubMenu mode = item.getSubMenu();
            if (mode != null) {
                Playlist.RepeatMode repeatType = getRepeatMode();
                int id;
                // Modes other than ONE_TRACK and ALL_TRACKS check the off entry.
                switch (repeatType) {
                    case ONE_TRACK:
                        id = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        id = R.id.repeat_mode_all;
                        break;
                    default:
                        id = R.id.repeat_mode_off;
                        break;
                }
                item = mode.findItem(id);
                if (item != null)
                    item.setChecked(true);
            }
        }
		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * handled stays false for the shuffle entries and for the repeat entries when there is no
	 * playlist, so those also reach the base class.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
            // The list position is saved before the rebuild so it can be restored when the
            // expanded list is installed.
            case R.id.refresh :
                saveListState();
                expandPlaylist();
                getEventName();
                getString(R.string.Audio554142_activity_title);
                handled = true;
                break;
            // The stop request is sent to the service as an action intent rather than a direct
            // call.
            case R.id.stop :
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                handled = true;
                break;

		    // A current index of -1 means no track is selected, and a toast explains that instead
		    // of scrolling.
		    case R.id.goto_current_track :
                if (playlist != null && playlist.getCurrentIndex() != -1) {
                    layoutManager.scrollToPosition(playlist.getCurrentIndex());
                } else {
                    Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                }
                handled = true;
                break;

			// Builds the share text. It prefers the service's now-playing text wrapped in
			// listening_to, unless that text is empty or equals no_track, and appends a remote
			// item's uri after a space. Without a service track, the playlist's current item is
			// described instead. An empty result falls back to listening_to with the app name.
			case R.id.share :
				String label = "";
				// The service's track is used whenever it has one, even if it is playing another
				// playlist.
				if (audioService != null && audioService.hasCurrentTrack()) {
					// Get the title of the current broadcast
					String title = audioService.getNowPlayingText();
					if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
						// Format the title for use in a share message
						label = getString(R.string.listening_to, title);
					}
					AudioItem currentItem = audioService.getCurrentItem();
                    // For a remote item playing with title text T, the label becomes
                    // listening_to(T), a space and the uri. Without usable text it is the uri
                    // alone.
                    if (currentItem != null && currentItem.isRemote()) {
                        if (label.length() > 0)
                            label = label + " ";
                        label = label + currentItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
					label = describeTrack(playlist.getCurrentItem());
                }
				// An empty label falls back to listening_to with the app name.
				if (label.length() == 0) {
					// Format "no title" for use in a share message
					label = getString(R.string.listening_to, AppInfo.getAppName(this, defaultTitleRes));
                }
				Intent intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(Intent.EXTRA_TEXT, label);
				startActivity(intent);
				handled = true;
				break;

            // The shuffle entries pass no toast text, and handled stays false so the base class
            // also receives the item.
            case R.id.shuffle_mode_off :
                applyShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;

            case R.id.shuffle_mode_on :
                applyShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;

            // Without a playlist the repeat mode is left unchanged and the selection goes on to
            // the base class.
            case R.id.repeat_mode_off :
                if (playlist != null) {
                    applyRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_all :
                if (playlist != null) {
                    applyRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_single :
                if (playlist != null) {
                    applyRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;

			default :
				break;
		}
		// Anything not handled here goes to the base activity.
		return handled || super.onOptionsItemSelected(item);
	}

	/**
	 * True only when the service is connected and isSamePlaylist matches its playlist with ours.
	 * Receivers and controls use it to ignore playback that belongs to another playlist.
	 */
	private boolean isPlayingPlaylist() {
		return (audioService != null) && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
	}

	/**
	 * Each entry's group id encodes the action and its item id carries the row position, and
	 * onContextItemSelected decodes both. The info entry is added only when the row resolves to an
	 * item. Every other entry is gated by its own flag, and the ringtone entry also requires
	 * isPhone.
	 */
	@Override
	public final void onCreateItemContextMenu(ContextMenu menu, int position) {
		if (playlist != null && playlist.isValidIndex(position)) {
			AudioItem item = playlist.getItem(position);
			if (item != null) {
				menu.setHeaderTitle(item.title);
				// Group 6 is the track info action.
				menu.add(6, position, 0, R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			// The ringtone entry appears only on devices with a phone type, matching the ringtone
			// check in setTrackAsSound.
			if (ringtoneAllowed && isPhone()) {
				menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
			}
			if (notificationAllowed) {
				menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
			}
			if (alarmAllowed) {
				menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
			}
			if (shareItemEnabled) {
				menu.add(4, position, 0, R.string.audio_context_menu_share);
			}
		}
	}

	/**
	 * The item id is the row position and the group id selects the action. Every handled group
	 * returns true, even when its flag or a null check makes it do nothing. Unknown groups and
	 * NO_POSITION go to the base class.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem menuItem) {
		// NO_POSITION (-1) means the row could not be resolved.
		int index = menuItem.getItemId();
		if (index == RecyclerView.NO_POSITION)
			return super.onContextItemSelected(menuItem);

		Intent intent = null;
		AudioItem item;
		// Groups 1 to 3 share one flow. Without write-settings permission the settings prompt
		// comes first and onActivityResult resumes. With it, the storage permission step runs and
		// then setTrackAsSound.
		switch (menuItem.getGroupId()) {

		// Ringtone

		case 1:
			if (!ringtoneAllowed)
				break;
			// Write-settings comes before storage because the settings screen returns through
			// onActivityResult, which then continues with the storage step.
			if (!canWriteSettings()) {
				requestSettingsPermission(1, index);
				break;
			}
			requestStoragePermission(1, index);
			break;

		// Notification sound

		case 2:
			if (!notificationAllowed)
				break;
			if (!canWriteSettings()) {
				requestSettingsPermission(2, index);
				break;
			}
			requestStoragePermission(2, index);
			break;

		// Alarm sound

		case 3:
			if (!alarmAllowed)
				break;
			if (!canWriteSettings()) {
				requestSettingsPermission(3, index);
				break;
			}
			requestStoragePermission(3, index);
			break;

		// Share

		case 4:
			if (!shareItemEnabled)
				break;
			if (playlist != null) {
				item = playlist.getItem(index);
				if (item != null) {
					String label = describeTrack(item);
					if (label.length() == 0) {
						// Format "no title" for use in a share message
						label = getString(R.string.listening_to, AppInfo.getAppName(this, defaultTitleRes));
					}
					intent = new Intent(Intent.ACTION_SEND);
					intent.setType("text/plain");
					intent.putExtra(Intent.EXTRA_TEXT, label);
				} else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
			if (intent != null)
				startActivity(intent);
			break;

		// Track info

		case 6:
			if (playlist != null) {
				item = playlist.getItem(index);
				if (item != null) {
					// showDialog triggers onPrepareDialog, which starts the lookup for this
					// pending item.
					pendingItem = item;
					showDialog(dialogProgress);
				}
			}
			break;

		// Background download, then play

		case 11:
			// Download-then-play applies only to remote, non-live tracks, and the other cases
			// leave without doing anything.
			if (playlist == null)
				break;
			item = playlist.getItem(index);
			if (item == null)
				break;

			// Local and asset items are not downloaded.
			if (!item.isRemote()) {
				break;
			}

			if (item.type.isLiveStream()) {
				// Can't download a live stream
				break;
			}

			// Start a download and play when complete
			int requestCode = IdGenerator.next();
			// The service receives a PLAY intent carrying the index, player type 0, the playlist
			// id, the manager's action prefix and the title, plus a PendingIntent that reloads the
			// playlist file. Both are wrapped as PendingIntents.
			Playlist list = playlist;
			String title = item.title;

			// Play file service call to make after downloading
			Intent playTrackIntent = new Intent("com.mivorio.dev661033.app997082.audio.action.PLAY", null, this, AudioService.class);
			playTrackIntent.putExtra("com.mivorio.dev661033.app997082.extra.TRACK_INDEX", index);
			playTrackIntent.putExtra("com.mivorio.dev661033.app997082.extra.PLAYER_TYPE", 0);
			if (list != null) {
				playTrackIntent.putExtra("com.mivorio.dev661033.app997082.extra.PLAYLIST_ID", list.id);
			}
			// The prefix lets the play request refer to this activity's playlist manager.
			playTrackIntent.putExtra("com.mivorio.dev661033.app997082.extra.PLAYLIST_MANAGER_PREFIX", Audio554142_PlaylistManager.getActionPrefix());
			if (title != null && !title.isEmpty()) {
				playTrackIntent.putExtra("com.mivorio.dev661033.app997082.extra.TITLE", title);
			}
			// Set playlist reload intent
			Intent loadPlaylistIntent = Audio554142_PlaylistManager.createLoadIntent(this, "Audio554142_playlist.json");
			// A fresh request code from IdGenerator keeps this PendingIntent distinct, because
			// PendingIntents that differ only in extras would otherwise match and be reused.
			playTrackIntent.putExtra("com.mivorio.dev661033.app997082.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), loadPlaylistIntent, 0));

			// Finalize play file service call
			PendingIntent pendingPlayIntent = PendingIntent.getService(this, requestCode, playTrackIntent, 0);
			if (pendingPlayIntent == null) {
				Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
				break;
			}
			// Start pending play request after download completes successfully
			if (audioCacheService != null) {
				// A bound cache service is called directly. Otherwise the same request goes to
				// AudioCacheService as a DOWNLOAD intent with the autoplay extras.
				audioCacheService.startDownload(item.uri, false, true, pendingPlayIntent);
			} else {
				// The application context is used so the request does not hold a reference to the
				// activity.
				Intent downloadIntent = new Intent("com.mivorio.dev661033.app997082.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
				downloadIntent.putExtra("com.mivorio.dev661033.app997082.extra.FROM_URI", item.uri);
				downloadIntent.putExtra("com.mivorio.dev661033.app997082.extra.AUTOPLAY", true);
				downloadIntent.putExtra("com.mivorio.dev661033.app997082.extra.AUTOPLAY_INTENT", pendingPlayIntent);
				startService(downloadIntent);
			}
			getEventName();
			getString(R.string.Audio554142_activity_title);
			break;

		// Background download only

		case 12:
			if (playlist == null)
				break;
			item = playlist.getItem(index);
			if (item == null)
				break;

			if (!item.isRemote()) {
				break;
			}

			if (item.type.isLiveStream()) {
				// Can't download a live stream
				break;
			}

			// Start a background download
			if (audioCacheService != null) {
				// Download only, with the same remote and non-live filter and the same direct-call
				// or intent fallback as case 11.
				audioCacheService.download(item.uri);
			} else {
				Intent downloadIntent = new Intent("com.mivorio.dev661033.app997082.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
				downloadIntent.putExtra("com.mivorio.dev661033.app997082.extra.FROM_URI", item.uri);
				downloadIntent.putExtra("com.mivorio.dev661033.app997082.extra.AUTOPLAY", false);
				startService(downloadIntent);
			}
			break;

		// Tell the service to cancel a download

		case 13:
			// Cancelling needs the bound cache service, because there is no intent fallback.
			if (playlist == null || audioCacheService == null)
				break;
			item = playlist.getItem(index);
			if (item == null)
				break;

			audioCacheService.cancelDownload(item.uri);
			break;

		// Play this track

		case 14:
			// Cases 14 and 15 both simply play the chosen row.
			playTrack(index);
			getEventName();
			getString(R.string.Audio554142_activity_title);
			break;

		// Play this track

		case 15:
			playTrack(index);
			getEventName();
			getString(R.string.Audio554142_activity_title);
			break;

		// Pause the current track

		case 16:
			// Pause and stop apply only when the chosen row is the current track of this playlist
			// in the service. Otherwise the selection is ignored.
			if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
				audioService.resumePosition = 0;
				audioService.setAutoResume(false);
				startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
			}
			break;

		// Stop the current track

		case 17:
			if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
				audioService.resumePosition = 0;
				audioService.setAutoResume(false);
				startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
			}
			break;

		// Reset the saved position of this track

		case 18:
			// Resets a track's stored progress. For the current track the service also seeks to 0.
			// For other tracks only the cache service's record is reset, so nothing changes
			// without it.
			if (audioService != null && playlist != null) {
				boolean changed = false;
				// The current-track branch resets the cache record only when the cache service is
				// connected, but still counts as a change.
				if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
					audioService.resumePosition = 0;
					audioService.setAutoResume(false);
					audioService.seekTo(0);
					if (audioCacheService != null) {
						audioCacheService.setItemProgress(playlist.getUri(index), 0);
					}
					changed = true;
				} else if (audioCacheService != null) {
					audioCacheService.setItemProgress(playlist.getUri(index), 0);
					changed = true;
				}
				// The list is redrawn only when something was reset.
				if (changed) {
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
			}
			break;

		// Delete the cached file of this track

		case 19:
			if (playlist == null)
				break;
			item = playlist.getItem(index);
			if (item == null)
				break;

			// The cached file is deleted through the bound cache service when present, otherwise
			// through a DELETE intent.
			if (audioCacheService != null) {
				audioCacheService.deleteCacheFile(item.uri);
			} else {
				Intent deleteIntent = new Intent("com.mivorio.dev661033.app997082.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
				deleteIntent.putExtra("com.mivorio.dev661033.app997082.extra.FROM_URI", item.uri);
				startService(deleteIntent);
			}
			break;

		default:
			return super.onContextItemSelected(menuItem);
		}
		// Returning true stops the base class from handling the item again.
		return true;
	}

    /**
     * Runs action requestCode (1 ringtone, 2 notification, 3 alarm) on the track at index once
     * storage write permission is held. The code and index wait in pendingPermRequest and
     * pendingPermissionPosition until the result arrives, and are reset to -1 on every finish or refusal.
     */
    private void requestStoragePermission(final int requestCode, final int index) {
        pendingPermRequest = requestCode;
        pendingPermissionPosition = index;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // The rationale dialog's OK button requests the permission with pendingPermRequest as
            // the request code, so onRequestPermissionsResult sees 1, 2 or 3. Cancel or dismissal
            // clears the pending pair.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showPermissionDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE :
                                ActivityCompat.requestPermissions(Audio554142.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingPermRequest);
                                break;

                            case DialogInterface.BUTTON_NEGATIVE :
                            default :
                                pendingPermRequest = -1;
                                pendingPermissionPosition = -1;
                                break;
                        }
                    }

                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingPermRequest = -1;
                        pendingPermissionPosition = -1;
                    }
                });
            } else {
                // Without a rationale, the system prompt appears directly. The result arrives in
                // onRequestPermissionsResult under the same code.
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
            }
        } else {
            // With permission already held, the action runs at once. Codes other than 1 to 3 run
            // nothing but still clear the pending pair.
            switch (requestCode) {
                case 1 :
                    setTrackAsSound(index, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2 :
                    setTrackAsSound(index, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3 :
                    setTrackAsSound(index, RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingPermRequest = -1;
            pendingPermissionPosition = -1;
        }
    }

    /**
     * Both buttons share okListener, which tells them apart by the which argument. Dismissing by
     * back or outside touch goes to cancelListener.
     */
    private void showPermissionDialog(final String message, final DialogInterface.OnClickListener okListener, final DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, okListener)
                .setNegativeButton(android.R.string.cancel, okListener)
                .setOnCancelListener(cancelListener)
                .create().show();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Request codes 1-3 are the action codes themselves, and pendingPermissionPosition holds the track
        // index. The pending request is cleared whatever the outcome, including for unrelated
        // codes.
        switch (requestCode) {
            case 1: {
                // An empty grantResults array counts as a refusal, and no sound is set.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackAsSound(pendingPermissionPosition, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case 2: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackAsSound(pendingPermissionPosition, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case 3: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackAsSound(pendingPermissionPosition, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default : {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }
        pendingPermRequest = -1;
        pendingPermissionPosition = -1;
    }

    /**
     * Shows an explanation first. OK opens the system write-settings screen for this package with
     * request code 50, whose return is handled in onActivityResult. Cancel or dismissal clears the
     * pending pair.
     */
    private void requestSettingsPermission(final int requestCode, final int index) {
        pendingPermRequest = requestCode;
        pendingPermissionPosition = index;
        showPermissionDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // ACTION_MANAGE_WRITE_SETTINGS with a package: data uri opens the
                                // toggle for this one app.
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.mivorio.dev661033.app997082"));
                                startActivityForResult(intent, 50);
                                break;

                            case DialogInterface.BUTTON_NEGATIVE :
                            default:
                                pendingPermRequest = -1;
                                pendingPermissionPosition = -1;
                                break;
                        }
                    }

                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingPermRequest = -1;
                        pendingPermissionPosition = -1;
                    }
                });
    }

    /**
     * Before API 23 (M) the write-settings permission is granted at install, so the check always
     * passes there.
     */
    private boolean canWriteSettings() {
        return (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) ? Settings.System.canWrite(this) : true;
	}

	/**
	 * Called from the metadata callback and for streams whose lookup is skipped. It clears the
	 * pending state at once and posts all view work to the main-thread handler. Artist, album and
	 * year are blanked because live streams have none.
	 */
	private void loadTrackInfo(final AudioItem item, final ShoutcastInfo shoutcastInfo) {
		pendingTask = null;
		pendingItem = null;
		// Any thread may call this, and posting moves the dialog changes onto the main thread.
		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					// Remove the progress dialog
					removeDialog(dialogProgress);

					// Fill in the shoutcast details if we got any
					if (shoutcastInfo != null && shoutcastInfo != ShoutcastInfo.empty()) {
						// If the stream reports a song, the title shows the track title, a blank
						// line, and then the song. ShoutcastInfo.empty() is compared by reference,
						// so only that exact instance counts as no data.
						String separator = System.getProperty("line.separator");
						if (shoutcastInfo.getSongTitle().length() > 0) {
							trackInfoTitle = item.title + separator + separator + shoutcastInfo.getSongTitle();
						} else {
							trackInfoTitle = item.title;
						}

						// The status line reads online for any non-zero status and offline for 0.
						// It is followed by one line each for current and unique listeners, peak,
						// maximum and bitrate.
						trackInfoShoutcast = getString(shoutcastInfo.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + separator +
								getString(R.string.metadata_current_listeners, shoutcastInfo.currentListeners, shoutcastInfo.uniqueListeners) + separator +
								getString(R.string.metadata_peak_listeners, shoutcastInfo.peakListeners) + separator +
								getString(R.string.metadata_max_listeners, shoutcastInfo.maxListeners) + separator +
								getString(R.string.metadata_bitrate, shoutcastInfo.bitrate);
					} else {
						// With no stream data the details block is empty, which hides that row in
						// onPrepareDialog.
						trackInfoTitle = item.title;
						trackInfoShoutcast = "";
					}

					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = item.description;

					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(dialogTrackInfo);
					isNewHtml(item.uri);
				}
			});
		}
	}

	/**
	 * True when the uri is non-null and differs from lastHtml. A null uri returns false, so its
	 * lookup is skipped. For example, with lastHtml null and a uri of "a", the result is true.
	 */
	private boolean isNewHtml(String uri) {
		return uri != null && !uri.equals(lastHtml);
	}

	/**
	 * Managed dialogs are created once per id and reused. removeDialog discards one so the next
	 * showDialog builds it again. The OK button and cancelling both clear showingTrackInfo, so a
	 * later save does not restore the dialog.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		LayoutInflater inflater;
		AlertDialog.Builder alertBuilder;
		switch (id) {
			// The info layout is inflated without a parent because the AlertDialog supplies the
			// container.
			case dialogTrackInfo :
				inflater = LayoutInflater.from(this);
				trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
				alertBuilder = new AlertDialog.Builder(this);
				alertBuilder.setTitle(R.string.track_info_dialog_title);
				alertBuilder.setView(trackInfoView);
				alertBuilder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int id) {
						showingTrackInfo = false;
					}
				});
				alertBuilder.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						showingTrackInfo = false;
					}
				});
				dialog = alertBuilder.create();
				break;

			// Cancelling the progress dialog stops the running lookup and clears the pending item,
			// so its callback no longer posts a result.
			case dialogProgress :
				ProgressDialog progressDialog = new ProgressDialog(this);
				dialog = progressDialog;
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				// The lookup is stopped and the dialog removed only when a task exists. Otherwise
				// the cancel just dismisses it.
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						if (pendingTask != null) {
							pendingTask.cancel(true);
							pendingTask = null;
							pendingItem = null;
							removeDialog(dialogProgress);
						}
					}
				});
				break;

			default :
				dialog = super.onCreateDialog(id);
				break;
		}
		return dialog;
	}

	/**
	 * Runs on every showDialog. For the info dialog it copies the stored strings into the view.
	 * For the progress dialog it is where the lookup for pendingItem actually starts, including
	 * after recreation.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);

		// The info view is filled only while showingTrackInfo is set and the view exists.
		if (id == dialogTrackInfo) {
			if (showingTrackInfo && trackInfoView != null) {

				// Fill in the title
				TextView tv = trackInfoView.findViewById(R.id.title_text);
				if (tv != null) {
					// A null or empty title shows the track_has_no_title text.
					if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
						tv.setText(trackInfoTitle);
					} else {
						tv.setText(getString(R.string.track_has_no_title));
					}
				}

				// Fill in the artist or hide the row if no text
				View heading = trackInfoView.findViewById(R.id.artist_heading);
				// Each optional row (heading, divider, text) is shown only when its value is
				// non-empty and hidden entirely otherwise. The same pattern repeats for album,
				// year, stream details and description.
				View line = trackInfoView.findViewById(R.id.artist_line);
				tv = trackInfoView.findViewById(R.id.artist_text);
				if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}
					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}
					if (tv != null) {
						tv.setText(trackInfoArtist);
						tv.setVisibility(View.VISIBLE);
					}
				} else {
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}
					if (line != null) {
						line.setVisibility(View.GONE);
					}
					if (tv != null) {
						tv.setVisibility(View.GONE);
					}
				}

				// Fill in the album or hide the row if no text
				heading = trackInfoView.findViewById(R.id.album_heading);
				line = trackInfoView.findViewById(R.id.album_line);
				tv = trackInfoView.findViewById(R.id.album_text);
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}
					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}
					if (tv != null) {
						tv.setText(trackInfoAlbum);
						tv.setVisibility(View.VISIBLE);
					}
				} else {
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}
					if (line != null) {
						line.setVisibility(View.GONE);
					}
					if (tv != null) {
						tv.setVisibility(View.GONE);
					}
				}

				// Fill in the year or hide the row if no text
				heading = trackInfoView.findViewById(R.id.year_heading);
				line = trackInfoView.findViewById(R.id.year_line);
				tv = trackInfoView.findViewById(R.id.year_text);
				if (trackInfoYear != null && trackInfoYear.length() > 0) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}
					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}
					if (tv != null) {
						tv.setText(trackInfoYear);
						tv.setVisibility(View.VISIBLE);
					}
				} else {
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}
					if (line != null) {
						line.setVisibility(View.GONE);
					}
					if (tv != null) {
						tv.setVisibility(View.GONE);
					}
				}

				// Fill in the shoutcast or hide the row
				heading = trackInfoView.findViewById(R.id.shoutcast_heading);
				line = trackInfoView.findViewById(R.id.shoutcast_line);
				tv = trackInfoView.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}
					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}
					if (tv != null) {
						tv.setText(trackInfoShoutcast);
						tv.setVisibility(View.VISIBLE);
					}
				} else {
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}
					if (line != null) {
						line.setVisibility(View.GONE);
					}
					if (tv != null) {
						tv.setVisibility(View.GONE);
					}
				}

				// Fill in the description or hide the row
				heading = trackInfoView.findViewById(R.id.description_heading);
				line = trackInfoView.findViewById(R.id.description_line);
				tv = trackInfoView.findViewById(R.id.description_text);
				if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}
					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}
					if (tv != null) {
						tv.setText(trackInfoDescription);
						tv.setVisibility(View.VISIBLE);

						// Restore the saved scroll position
						final ScrollView scrollView = trackInfoView.findViewById(R.id.scrollview);
						// Scroll is restored only when the description is shown. It is posted so
						// it runs after the dialog has laid out its content.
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
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}
					if (line != null) {
						line.setVisibility(View.GONE);
					}
					if (tv != null) {
						tv.setVisibility(View.GONE);
					}
				}
			}
		} else if (id == dialogProgress) {
			// Decides the lookup route. With no pending item the dialog is closed, a live stream
			// goes to the metadata task or straight to loadTrackInfo, and other items go to the
			// asset or file task.
			final AudioItem item = pendingItem;
			// Nothing is pending, so the dialog is closed by a posted call that runs after this
			// prepare step returns.
			if (item == null) {
				if (handler != null) {
					handler.post(new Runnable() {
						@Override
						public void run() {
							// Close the progress dialog
							removeDialog(dialogProgress);
						}
					});
				}
				return;
			}

			if (item.type.isLiveStream()) {
				// A stream whose uri matches lastHtml skips the network lookup and shows the info
				// with empty stream details.
				if (isNewHtml(item.uri)) {
					pendingItem = item;
					// A successful load goes through loadTrackInfo, which closes the progress
					// dialog and opens the info dialog.
					MetadataTask metadataTask = new MetadataTask(new MetadataTask.LoadCallback() {
						@Override
						public void onLoaded(ShoutcastInfo shoutcastInfo) {
							loadTrackInfo(item, shoutcastInfo);
						}

						@Override
						public void onError(String url, int code) {
							// Only error codes -3 and -1 record the url, so later requests for
							// that stream skip the lookup.
							if (code == -3 || code == -1) {
								lastHtml = url;
							}
						}
					});
					pendingTask = metadataTask;
					metadataTask.execute(new String[]{item.uri});
				} else {
					loadTrackInfo(item, ShoutcastInfo.empty());
				}
			} else {
				pendingItem = item;
				TrackInfoCallback listener = new TrackInfoCallback() {
					@Override
					public void onTrackInfo(TrackInfo trackInfo) {
						// A null result yields empty strings. The description always comes from
						// the playlist item.
						final String title = trackInfo != null ? trackInfo.title : "";
						final String artist = trackInfo != null ? trackInfo.artist : "";
						final String album = trackInfo != null ? trackInfo.album : "";
						final String year = trackInfo != null ? trackInfo.year : "";
						final String description = item.description;
						pendingTask = null;
						pendingItem = null;
						if (handler != null) {
							handler.post(new Runnable() {
								@Override
								public void run() {
									// Treat missing title as "no title"
									if (title != null && title.length() > 0) {
										// An empty tag title shows the no_track string.
										trackInfoTitle = title;
									} else {
										trackInfoTitle = getString(R.string.no_track);
									}
									trackInfoArtist = artist;
									trackInfoAlbum = album;
									trackInfoYear = year;
									trackInfoShoutcast = "";
									trackInfoDescription = description;

									// Remove the progress dialog
									removeDialog(dialogProgress);

									// Show the track info dialog
									trackInfoScrollY = 0;
									showingTrackInfo = true;
									showDialog(dialogTrackInfo);
								}
							});
						}
					}
				};
				// Asset tracks are opened as a file descriptor under the playlist folder, or under
				// the default folder without a playlist, and with no folder the bare file name is
				// used. For example, folder Audio554142/playlist_66 and uri a.mp3 give
				// Audio554142/playlist_66/a.mp3.
				if (item.isAsset()) {
					AssetInfoTask assetTask = new AssetInfoTask(listener);
					pendingTask = assetTask;
					try {
						String filename = item.uri;
						String folder = playlist != null ? playlist.folder : "Audio554142/playlist_66";
						String path = folder != null && !"".equals(folder) ? folder + "/" + filename : filename;
						// AssetManager.openFd throws for assets stored compressed, which leads to
						// the catch below.
						assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
					} catch (IOException e) {
						// On failure the pending state is cleared and the progress dialog is
						// removed, so no info dialog appears.
						e.printStackTrace();
						pendingTask = null;
						pendingItem = null;
						if (handler != null) {
							handler.post(new Runnable() {
								@Override
								public void run() {
									// Remove progress dialog
									removeDialog(dialogProgress);
								}
							});
						}
					}
				} else {
					// Files and remote items are passed to the file task by uri.
					FileInfoTask fileTask = new FileInfoTask(listener);
					pendingTask = fileTask;
					fileTask.execute(new String[]{item.uri});
				}
			}

		}
	}

	/**
	 * Request code 50 is the return from the write-settings screen. The permission is rechecked
	 * directly and resultCode is not used.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Back from the system settings permission screen
		if (requestCode == 50) {
			if (canWriteSettings()) {
				// Resume the stored request
				if (pendingPermRequest != -1 && pendingPermissionPosition != -1) {
					// Resumes only when both pending values are still set. A cancel in the prompt
					// has already reset them to -1.
					requestStoragePermission(pendingPermRequest, pendingPermissionPosition);
				}
			} else {
				// Permission denied
				pendingPermRequest = -1;
				pendingPermissionPosition = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * A device with no telephony service is treated as a phone; one reporting PHONE_TYPE_NONE is
	 * not.
	 */
	private boolean isPhone() {
		TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		// Default is a phone (handles devices with no reported type)
		return (tm == null) || (tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
	}

	/**
	 * Checks run in order: storage mounted, playlist present, valid index, not a live stream, and
	 * a phone for ringtones. Each failure shows a toast and stops. On success SetRingtoneService
	 * receives the item, the playlist folder and the sound type.
	 */
	private void setTrackAsSound(int index, int soundType) {
		if (!isStorageMounted()) {
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(soundType)), Toast.LENGTH_LONG).show();
			return;
		}
		if (playlist == null) {
			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			return;
		}
		// An invalid index gives a null item and the could-not-get-selected-item toast.
		AudioItem item = playlist.isValidIndex(index) ? playlist.getItem(index) : null;
		if (item == null) {
			Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
			return;
		}
		// Live streams cannot be set as a sound, and the toast names the sound type.
		if (item.type.isLiveStream()) {
			Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(soundType)), Toast.LENGTH_LONG).show();
			return;
		}

		// Only the ringtone type needs telephony. Notification and alarm sounds are allowed on any
		// device.
		if (!isPhone() && soundType == RingtoneManager.TYPE_RINGTONE) {
			Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
			return;
		}
		// The folder is passed so the service can find asset tracks.
		Intent intent = new Intent(this, SetRingtoneService.class);
		intent.putExtra("com.mivorio.dev661033.app997082.SetRingtoneService.AUDIO_ITEM", item);
		intent.putExtra("com.mivorio.dev661033.app997082.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
		intent.putExtra("com.mivorio.dev661033.app997082.SetRingtoneService.RINGTONE_TYPE", soundType);
		startService(intent);
	}

	/**
	 * Maps the three RingtoneManager types to display names. Any other type throws
	 * IllegalArgumentException, and the callers here pass only those three.
	 */
	private String getRingtoneTypeName(int soundType) {
		String name;
		switch (soundType) {
			case RingtoneManager.TYPE_RINGTONE :
				name = getString(R.string.ringtone);
				break;

			case RingtoneManager.TYPE_NOTIFICATION :
				name = getString(R.string.notification_sound);
				break;

			case RingtoneManager.TYPE_ALARM :
				name = getString(R.string.alarm_sound);
				break;

			default :
				throw new IllegalArgumentException("Invalid type: " + soundType);
		}
		return name;
	}

	/**
	 * MEDIA_MOUNTED means external storage is mounted with read and write access.
	 */
	private static boolean isStorageMounted() {
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	/**
	 * Example: title "T", album "A", artist "B" and year "Y" give "T (A, B, Y)"; only an artist
	 * gives "T (B)"; no extras gives "T". A shareable uri is appended after a space. Without a
	 * title the uri alone is used. A non-empty label is wrapped in listening_to; an empty one is
	 * returned as is.
	 */
	private String describeTrack(AudioItem item) {
		String label = "";

		if (item != null) {
			// Get the track name, album, artist and year
			String name = item.title;
			if (name != null && name.length() > 0) {
				String album = item.album;
				String artist = item.artist;
				String year = item.year;
				boolean haveAlbum = album != null && album.length() > 0;
				boolean haveArtist = artist != null && artist.length() > 0;
				boolean haveYear = year != null && year.length() > 0;

				// Append album, artist and year in parentheses
				if (haveAlbum || haveArtist || haveYear) {
					label = name + " (";
					if (haveAlbum) {
						label = label + album;
						if (haveArtist) {
							label = label + ", " + artist;
						}
						if (haveYear) {
							label = label + ", " + year;
						}
					} else if (haveArtist) {
						label = label + artist;
						if (haveYear) {
							label = label + ", " + year;
						}
					} else if (haveYear) {
						label = label + year;
					}
					name = label + ")";
				}
				label = item.isRemote() ? (name.length() > 0 ? name + " " : name) + item.uri : name;
			} else {
				String uri = item.uri;
				if (uri != null && uri.length() > 0) {
					label = item.uri;
				}
			}
		}

		// Format "Now Playing" for use in a share message
		return label.length() > 0 ? getString(R.string.listening_to, label) : label;
	}

	/**
	 * All control-bar clicks arrive here and are told apart by view id. Play, pause and stop go to
	 * the service. Previous and next go to the service when it is playing this playlist and
	 * otherwise move the local selection. Shuffle toggles the mode and repeat cycles through its
	 * modes.
	 */
	@Override
    public void onClick(View v) {
        if (v != null) {
            int id = v.getId();
            // Play sends the whole playlist and its current index (0 without a playlist), with the
            // resume position reset.
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.resumePosition = 0;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    // A current index of -1 is passed to the service unchanged.
                    intent.putExtra("com.mivorio.dev661033.app997082.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.mivorio.dev661033.app997082.extra.PLAYER_TYPE", 0);
                    startService(intent);

                    getEventName();
                    getString(R.string.Audio554142_activity_title);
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
                // While the service plays our playlist it moves the track. Otherwise only the
                // local index changes and the list is redrawn to show it.
                if (isPlayingPlaylist()) {
                    Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    // Moving the local playlist does not start playback.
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
                // Toggles between the two modes and announces the new one in a toast.
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    applyShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    applyShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                // The repeat mode cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, announcing
                // each new mode.
                Playlist.RepeatMode repeatMode = getRepeatMode();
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

	/**
	 * With the menu built, the refresh item's action view is expanded at once. Otherwise the
	 * request is remembered in progressPending.
	 */
	private void startRefreshAnimation() {
		if (refreshItem != null) {
			MenuItemCompat.expandActionView(refreshItem);
			progressPending = false;
		} else {
			progressPending = true;
		}
	}

	/**
	 * Always clears the pending request, even when there is no menu item to collapse.
	 */
	private void stopRefreshAnimation() {
		if (refreshItem != null) {
			MenuItemCompat.collapseActionView(refreshItem);
		}
		progressPending = false;
	}

    /**
     * The seek bar is looked up again on every call and nothing happens without it. When the
     * service plays our playlist the controls mirror its track, position and duration. Otherwise
     * they are reset to an idle state with the no_track title and the list is redrawn.
     */
    private void updateMediaControls() {
        // The lookup is repeated because onStop clears the cached seek bar.
        seekBar = findViewById(R.id.seekbar);
        if (seekBar == null)
            return;
        // If our playlist is active, enable the controls and show the position and current title
        if (audioService != null && isPlayingPlaylist()) {
            seekBar.setEnabled(true);
            if (audioService.hasCurrentTrack()) {
                seekBar.setMax(audioService.getDuration());
                // The service's now-playing text replaces the title only when no title view is
                // cached yet, no status exists, or the status is no_track. Error and stream text
                // already shown are kept.
                if (titleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                    setTrackTitle(audioService.getNowPlayingText());
                }
                int pos = audioService.getPosition();
                // A position of -1 shows 0:00, and a duration of -1 below is treated the same way.
                if (pos != -1) {
                    seekBar.setProgress(pos);
                    setCurrentTime(TimeFormatter.format(pos));
                } else {
                    seekBar.setProgress(0);
                    setCurrentTime("0:00");
                }
                int total = audioService.getDuration();
                if (total != -1) {
                    setTotalTime(TimeFormatter.format(total));
                } else {
                    setTotalTime("0:00");
                }
                // The one-second updater starts only while the service reports playing.
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            } else {
                seekBar.setProgress(0);
            }
            // Replaced on every call. Only user drags seek, and only while our playlist is still
            // the active one.
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    // Programmatic progress updates have fromUser false, so the updater never
                    // seeks.
                    if (fromUser && audioService != null) {
                        if (isPlayingPlaylist())
                            audioService.seekTo(progress);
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
            // The idle state stops any blinking and leaves the time label solid.
            seekBar.setEnabled(false);
            seekBar.setProgress(0);
            updatePlayPauseButtons(false);
            setCurrentTime("0:00");
            setTotalTime("0:00");
            setTrackTitle(getString(R.string.no_track));
            showCurrentTime();
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Runs when binding completes. It takes the service from the binder, refreshes the controls
     * and blinks if our playlist is paused. It then reconciles playlists, runs any pending
     * autoplay and refreshes the indicators.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder binder) {
			// The binder holds a reference to the service. If that reference is empty,
			// audioService stays null and the later checks skip their work.
			audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();

			serviceBound = true;
			updateMediaControls();

			// Blink the time if our playlist is paused
			if (audioService != null && isPlayingPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
				// Blinking the time marks a paused track of this playlist.
				startBlinking();
			}

            // Check to see if the playlist is different
			if (playlist != null && audioService != null) {
				Playlist servicePlaylist = audioService.getPlaylist();
				// An empty or missing service playlist is given ours, with the resume position
				// reset and auto-resume off.
				if (servicePlaylist == null || servicePlaylist.size() == 0) {
					// Start with our playlist
					audioService.setPlaylist(playlist);
					audioService.resumePosition = 0;
					audioService.setAutoResume(false);
				} else {
					// A different playlist in the service is left alone, so playback belonging to
					// another screen continues.
					if (playlist.isSamePlaylist(servicePlaylist)) {
						// Switch to the service playlist
						playlist = servicePlaylist;
						// For the same playlist, the service's object is adopted so the activity
						// and the service share one current index and order.
						audioService.resumePosition = 0;
						audioService.setAutoResume(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
				}

				// Handle an autoplay request made since we last bound
				if (autoPlayIndex >= 0) {
					// Here autoplay runs regardless of the service's state, unlike the check in
					// refreshTrackList.
					playTrack(autoPlayIndex);
					autoPlayIndex = -1;
					autoPlayPending = false;
				} else if (autoPlayPending) {
					// A pending autoplay without an index starts track 0.
					playTrack(0);
					autoPlayPending = false;
				}

			}

            // The indicators reflect the stored modes, which may differ from the service's own.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

		// Called only when the connection is lost unexpectedly. audioService keeps its reference
		// and bindingPending is unchanged.
		@Override
		public void onServiceDisconnected(ComponentName name) {
			serviceBound = false;
		}
	};

	/**
	 * Once bound, the cache service is told which cache file is current and given this activity's
	 * cache file through mergeCache.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder binder) {
			audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();

			cacheBound = true;

			// The current cache is set before mergeCache is called.
			audioCacheService.setCurrentCache("audio_cache.dat");

			audioCacheService.mergeCache("Audio554142_cache.dat");
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			cacheBound = false;
			loadTask = null;
        }
	};

	/**
	 * True only when the cache service is connected, the name is non-empty and a file exists at
	 * the service's item path.
	 */
	private boolean isCachedFileAvailable(String fileName) {
		return audioCacheService != null && fileName != null && fileName.length() > 0 && new File(audioCacheService.getItemPath(fileName)).exists();
	}

	/**
	 * Looks up the seek bar if needed, zeroes it and resets the time label to 0:00.
	 */
	private void resetSeekBar() {
		if (seekBar == null) {
			seekBar = findViewById(R.id.seekbar);
		}
		if (seekBar != null) {
			seekBar.setProgress(0);
		}
		setCurrentTime("0:00");
	}

	private void startBlinking() {
		if (blinkTimer != null)
			blinkTimer.start();
	}

	// Hand the new playlist to the service, keeping the current track if it's the same playlist
	private void setPlaylistIfSame(Playlist newPlaylist) {
		// Without a service or a new playlist, nothing happens. A null service playlist means the
		// new one is set with no state copied.
		if (audioService != null && newPlaylist != null) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				// When the service already holds a playlist equal to ours, only its player state
				// is copied across.
				if (!servicePlaylist.isEqualTo(playlist)) {
					// A service playlist of another identity is left untouched and the method
					// returns without setting anything.
					if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
						return;
					}
					// The service's index is kept when it still points at the playing item.
					// Otherwise the playing item is searched for in the new list by item and then
					// by uri. For example, a service index of -1 while item X plays, with X at
					// position 6 in the new list, gives 6.
					int current = servicePlaylist.getCurrentIndex();
					if (current == -1 || !AudioItem.same(servicePlaylist.getItem(current), audioService.getCurrentItem())) {
						AudioItem item = audioService.getCurrentItem();
						if (item != null) {
							current = newPlaylist.indexOf(item);
							if (current == -1) {
								current = newPlaylist.indexOf(item.uri);
							}
						} else {
							current = -1;
						}
					}
					// A position not found (-1) or out of range leaves the new playlist's own
					// index unchanged.
					if (newPlaylist.isValidIndex(current)) {
						newPlaylist.setCurrentIndex(current);
					}
				}
				// Copies the playback state so the new list reports the same state as the service.
				newPlaylist.playerState = audioService.getState();
			}
			// The service gets the new playlist with the resume position reset. Auto-resume is not
			// changed here.
			audioService.setPlaylist(newPlaylist);
			audioService.resumePosition = 0;
		}
	}

	@Override
	protected final String getActivityType() {
		return "Audio";
	}

	/**
	 * Every event is dropped unless isPlayingPlaylist holds. State changes update buttons,
	 * blinking and the slider and then redraw the list. Position events move the slider, and text
	 * and error events set the title.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

            // Events belonging to another playlist are ignored entirely.
            if (!isPlayingPlaylist()) {
                // Ignore this event if we're not the active playlist
                return;
            }

			if ("com.mivorio.dev661033.app997082.broadcast.STATE_CHANGED".equals(action)) {
				String stateName = intent.getStringExtra("com.mivorio.dev661033.app997082.extra.STATE");
				intent.getIntExtra("com.mivorio.dev661033.app997082.extra.PLAYER_TYPE", 0);
				// Enum.valueOf throws if the extra is missing or not a PlaybackState name.
				AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
				switch (state) {
					// Playing refreshes all the controls, shows the pause button and stops
					// blinking.
					case Playing :
						updateMediaControls();

						// Show pause button
						updatePlayPauseButtons(true);
						showCurrentTime();
						break;

					// Paused shows the play button and starts the blinking time.
					case Paused :
						// Swap buttons
						updatePlayPauseButtons(false);
						startBlinking();
						break;

					// Preparing shows the new title and the pause button right away and zeroes the
					// slider before the position is known.
					case Preparing :
						if (audioService != null) {
							setTrackTitle(audioService.getNowPlayingText());
						}

						// Show pause button
						updatePlayPauseButtons(true);
						showCurrentTime();

						// Always reset the slider
						if (seekBar != null)
							seekBar.setProgress(0);
						setCurrentTime("0:00");
						break;

					// Stopped resets the slider and shows the play button. The title is cleared
					// only when a status exists and is not already no_track.
					case Stopped :
						// Always reset the slider
						resetSeekBar();

						// Toggle buttons
						updatePlayPauseButtons(false);

						// Keep time visible and solid
						showCurrentTime();

						// Only clear the title if not already showing "No track"
						if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
							setTrackTitle("");
						}
						break;

					default :
						break;
				}

                // Every state change redraws the list so the rows show the new playback state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }

			} else if ("com.mivorio.dev661033.app997082.broadcast.POSITION_CHANGED".equals(action)) {
				// Used during seek as time changes
				if (seekBar != null) {
					// A missing seek position extra moves the slider to 0.
					int pos = intent.getIntExtra("com.mivorio.dev661033.app997082.extra.SEEK_POSITION", 0);
					seekBar.setProgress(pos);
					setCurrentTime(TimeFormatter.format(pos));
				}

			} else if ("com.mivorio.dev661033.app997082.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				// Empty text shows no_track. While stopped, any other text is replaced by an empty
				// title unless the status already reads no_track.
				String title = intent.getStringExtra("com.mivorio.dev661033.app997082.extra.NOW_PLAYING_TEXT");
				if (title == null || title.length() == 0) {
					title = getString(R.string.no_track);
				} else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped) {
					// A null status keeps the incoming text.
					if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
						title = "";
					}
				}
				setTrackTitle(title);

			} else if (!"com.mivorio.dev661033.app997082.broadcast.TRACK_CHANGED".equals(action)
					&& "com.mivorio.dev661033.app997082.broadcast.ERROR".equals(action)) {
				// TRACK_CHANGED is registered but changes nothing here. Errors replace the title
				// with the message when one is present.
				String error = intent.getStringExtra("com.mivorio.dev661033.app997082.extra.ERROR_MESSAGE");
				if (error != null)
					setTrackTitle(error);
			}
		}
	}

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

	/**
	 * Handles the manager's results. A loaded or expanded playlist is installed with the stored
	 * modes and handed to the service. A missing playlist triggers an expansion. An ERROR with
	 * status ERROR_EXPANDING stops the refresh animation, and PLAYLIST_SAVED changes nothing.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// A loaded playlist is installed, handed to the service, saved, and then the controls
			// and blinking are resynced.
			if ("com.mivorio.dev661033.app997082.Audio554142.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Computed before the playlist is replaced, so it compares the service's list with
				// the previous local one. A null service playlist also counts as a match.
				final boolean startPlayback = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
                // The modes are captured before the swap, so the user's stored choices override
                // whatever the loaded file carried.
                Playlist.RepeatMode repeatModeSnapshot = getRepeatMode();
                Playlist.ShuffleMode shuffleModeSnapshot = getShuffleMode();

				Playlist loaded = Audio554142_PlaylistManager.getCurrentPlaylist();

				if (loaded != null) {
					playlist = loaded;
					playlist.repeatMode = repeatModeSnapshot;
                    playlist.shuffleMode = shuffleModeSnapshot;
                    // The first hand-off keeps the service's current track if the playlists match.
                    setPlaylistIfSame(playlist);
					// This may also run a pending autoplay now that both the playlist and the
					// service exist.
					refreshTrackList();
					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());

					// Save the playlist
					savePlaylist();

					// Replace the service playlist only if playlists are "the same"
					if (startPlayback) {
						// Runs only when the service held no playlist or the same one, so another
						// screen's playback is not replaced.
						audioService.setPlaylist(playlist);
						audioService.resumePosition = 0;
					}

					updateMediaControls();

					// Sync the blinker
					if (audioService != null && isPlayingPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
						startBlinking();
					}

				}

			} else if ("com.mivorio.dev661033.app997082.Audio554142.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// A playlist that cannot be loaded is rebuilt from the resource arrays.
				expandPlaylist();

			} else if ("com.mivorio.dev661033.app997082.Audio554142.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				// Same flow as a load, except that the manager has already saved the result and
				// blinking is not resynced.
				final boolean startPlayback = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode repeatModeSnapshot = getRepeatMode();
                Playlist.ShuffleMode shuffleModeSnapshot = getShuffleMode();

				Playlist expanded = Audio554142_PlaylistManager.getCurrentPlaylist();

				if (expanded != null) {
					playlist = expanded;
					playlist.repeatMode = repeatModeSnapshot;
                    playlist.shuffleMode = shuffleModeSnapshot;
                    setPlaylistIfSame(playlist);
					refreshTrackList();
					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());

					// Replace the service playlist only if playlists are "the same"
					if (startPlayback) {
						audioService.setPlaylist(playlist);
						audioService.resumePosition = 0;
					}
				}

				// Stops even when no playlist came back, so the animation never stays on after an
				// expansion.
				stopRefreshAnimation();

			} else if (!"com.mivorio.dev661033.app997082.Audio554142.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
					&& "com.mivorio.dev661033.app997082.Audio554142.PlaylistManager.broadcast.ERROR".equals(action)) {
				// The status text names a PlaylistStatus. Enum.valueOf throws for any other value.
				String text = intent.getStringExtra("com.mivorio.dev661033.app997082.PlaylistManager.extra.STATUS");
				if (text != null) {
					PlaylistStatus status = PlaylistStatus.valueOf(text);
					switch (status) {
						case ERROR_LOADING:
						case ERROR_SAVING:
							break;

						// Only a failed expansion stops the animation. Load and save errors leave
						// the screen as it is.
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
     * Null or empty text shows nothing. One Toast is created on first use, and later calls change
     * its text and show it again.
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

	/**
	 * Looks up the total-time label on first use, and sets its text only when the label exists.
	 */
	private void setTotalTime(String text) {
		if (totalTimeView == null) {
			totalTimeView = findViewById(R.id.time_total);
		}
		if (totalTimeView != null)
			totalTimeView.setText(text);
	}

	private void setCurrentTime(String text) {
		if (currentTimeView == null) {
			currentTimeView = findViewById(R.id.time_current);
		}
		if (currentTimeView != null)
			currentTimeView.setText(text);
	}

	/**
	 * The text is stored even when the label is missing, so statusText always holds the last title
	 * requested.
	 */
	private void setTrackTitle(String text) {
		statusText = text;
		if (titleView == null) {
			titleView = findViewById(R.id.track_title);
		}
		if (titleView != null)
			titleView.setText(text);
	}

    /**
     * Asks the manager to load Audio554142_playlist.json, accepting a stored copy no older than
     * maxAgeMillis. The answer arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent intent = new Intent("com.mivorio.dev661033.app997082.Audio554142.PlaylistManager.action.LOAD", null, this, Audio554142_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev661033.app997082.PlaylistManager.extra.FILENAME", "Audio554142_playlist.json");
        // The age limit travels as a long number of milliseconds.
        intent.putExtra("com.mivorio.dev661033.app997082.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

	/**
	 * Hands the current playlist to the manager and asks it to write the same file that
	 * loadPlaylist reads.
	 */
	private void savePlaylist() {
		Intent intent = new Intent("com.mivorio.dev661033.app997082.Audio554142.PlaylistManager.action.SAVE", null, this, Audio554142_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev661033.app997082.PlaylistManager.extra.FILENAME", "Audio554142_playlist.json");
		// Static hand-off to the manager, done before the service is started.
		Audio554142_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	/**
	 * Stops blinking and shows the label, but only when both the timer and the label exist.
	 */
	private void showCurrentTime() {
		if (blinkTimer != null && currentTimeView != null) {
			// Stop blinking if blinking
			blinkTimer.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Exactly one of play and pause is visible. The pause button is shown only when asked for and
	 * this playlist is the one playing, so another screen's playback shows play here.
	 */
	private void updatePlayPauseButtons(boolean showPause) {

		// For example, a call with true while the service plays another playlist still shows the
		// play button.
		boolean isPlaying = showPause && isPlayingPlaylist();

		if (playButton == null) {
			playButton = findViewById(R.id.play);
		}
		if (playButton != null) {
			if (isPlaying) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (pauseButton == null) {
			pauseButton = findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (isPlaying) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Shuffle on keeps the current icon and uses the active primary tint. Sequential and any other
	 * mode reset the icon and use the secondary tint.
	 */
	private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        ImageButton view = findViewById(R.id.indicator_shuffle);
        if (view != null) {
            switch (shuffleMode) {
                case SEQUENTIAL :
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    view.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                // The SHUFFLE case sets no drawable, so the icon from the previous mode stays in
                // place.
                case SHUFFLE :
                    view.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                default :
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    view.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
		}
	}

	/**
	 * Off uses the plain repeat icon with the secondary tint. ONE_TRACK uses the repeat-one icon
	 * and ALL_TRACKS the plain icon, both with the primary tint.
	 */
	private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
		ImageView view = findViewById(R.id.indicator_repeat);
		if (view != null) {
			switch (repeatMode) {
				case OFF :
					view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					view.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
					break;
				// Only single-track repeat has its own icon, so the tint alone distinguishes
				// ALL_TRACKS from OFF.
				case ONE_TRACK :
					view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					view.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
					break;
				case ALL_TRACKS :
					view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					view.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
					view.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
					break;
				default :
					view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					view.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	/**
	 * Reconciles the cache service's records with the playlist in the background. It clears or
	 * sets the cached flag according to the cache setting and whether the file exists. With a
	 * player service it also starts queued downloads, marks stale playing states as stopped and
	 * stamps the current track's state. It returns whether anything changed.
	 */
	final class CacheSyncTask extends AsyncTask<Void, Void, Boolean> {
	 	Audio554142 activity;
		@Override
		protected Boolean doInBackground(Void... params) {
			Playlist currentPlaylist = activity.playlist;
			boolean changed = false;
			// Without a playlist or a cache service, nothing is checked and the result is false.
			if (currentPlaylist == null || activity.audioCacheService == null) {
				return changed;
			}

			// The two cache settings are read once, before the loops.
			boolean keepCachedFiles = CacheSettings.isCacheEnabled();
			boolean downloadQueuedFiles = CacheSettings.isAutoDownloadEnabled();

			if (activity.audioService != null) {
				boolean playlistMatch = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
				AudioItem current = playlistMatch ? activity.audioService.getCurrentItem() : AudioItem.empty();

				// Check the cache state of every track
				int itemCount = activity.playlist.size();
				// The loop also ends early once the task is cancelled.
				for (int position = 0; position < itemCount && !isCancelled(); ++position) {
					AudioItem item = activity.playlist.getItem(position);
					if (item != null) {
						String uri = item.uri;
						boolean sameItem = item.matches(current);
						// Tracks with no cache record skip the reconciliation and only get the
						// current-track step below.
						if (activity.audioCacheService.containsItem(uri)) {
							CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
							// A cached flag is cleared when caching is off or the file at its path
							// is gone.
							if (cacheItem.cached) {
								// Clear the flag when the cached file is gone or no longer kept
								if (!(keepCachedFiles && activity.isCachedFileAvailable(cacheItem.fileName))) {
									activity.audioCacheService.setItemFlag(uri, false);
									changed = true;
								}
							} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
								// A finished download is flagged as cached when it may be kept and
								// its file exists. Otherwise its status drops to NONE.
								if (keepCachedFiles && activity.isCachedFileAvailable(cacheItem.fileName)) {
									// Keep this file and flag it
									activity.audioCacheService.setItemFlag(uri, true);
								} else {
									activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
								}
								changed = true;
							}
							// The state is read after the updates above.
							CacheItem.CacheState cacheState = cacheItem.state;

							// Start a queued download or stop a stale playing state
							if (downloadQueuedFiles && cacheState == CacheItem.CacheState.QUEUED) {
								// Queued downloads start only when auto-download is on, and only
								// for remote, non-live tracks.
								if (item.isRemote() && !item.type.isLiveStream()) {
									activity.audioCacheService.download(item.uri);
								}
							} else if ((cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING) && (!playlistMatch || !sameItem)) {
								// A PLAYING or STREAMING mark on any track that is not the
								// service's current item of this playlist becomes STOPPED.
								activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
								changed = true;
							}
						}

						// Set the state of the current track
						if (playlistMatch && sameItem) {
							// The current track is marked STREAMING or PLAYING while playing, and
							// PAUSED when paused.
							if (activity.audioService.isPlaying()) {
								if (activity.audioService.isStreaming()) {
									activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.STREAMING);
								} else {
									activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.PLAYING);
								}
							} else {
								// A current track that is neither playing nor paused keeps its
								// state and does not count as a change.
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
				// Check the cache state of every track
				int itemCount = activity.playlist.size();
				// Without a player only the flag and download-state reconciliation runs, with the
				// same rules as above.
				for (int position = 0; position < itemCount && !isCancelled(); ++position) {
					AudioItem item = activity.playlist.getItem(position);
					if (item != null) {
						String uri = item.uri;
						if (activity.audioCacheService.containsItem(uri)) {
							CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
							// A kept file that still exists needs no change.
							if (cacheItem.cached) {
								if (keepCachedFiles && activity.isCachedFileAvailable(cacheItem.fileName)) {
									continue;
								}
								// Clear the flag when the cached file is gone or no longer kept
								activity.audioCacheService.setItemFlag(uri, false);
							} else {
								// Records that are neither cached nor downloaded are left as they
								// are.
								if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
									continue;
								}
								if (keepCachedFiles && activity.isCachedFileAvailable(cacheItem.fileName)) {
									// Keep this file and flag it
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
			// The result is true when any record was updated.
			return changed;
		}

		/**
		 * On the main thread the list is redrawn, but only when the task finished uncancelled,
		 * something changed and the list view exists.
		 */
		@Override
		protected void onPostExecute(Boolean changed) {
			// A cancelled or unchanged run leaves the list as it is.
			if (!isCancelled() && changed && activity.recyclerView != null) {
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			}
		}

		@Override
		protected void onCancelled() {
		}
	}
}
