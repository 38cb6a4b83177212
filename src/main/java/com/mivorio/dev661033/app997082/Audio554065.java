/*
 * Shows a list of audio tracks with player controls and drives playback through a bound
 * AudioService, while a bound AudioCacheService tracks downloads and cached copies. The list is
 * either built at once from parallel resource arrays or, when the track types call for it, loaded
 * or expanded by Audio554065_PlaylistManager. That manager hands back the result through its
 * static current playlist and a local broadcast. onCreate builds or requests the list, onStart
 * binds the service and registers three local receivers, and onStop saves the list, unbinds and
 * unregisters them. The playlist field, audioService and pendingAutoPlayIndex are shared by the
 * connection callback, the receivers and the click handlers. Context menu entries set a track as
 * ringtone, notification or alarm sound once storage and system-settings permissions are granted,
 * or open a track info dialog filled by background metadata tasks.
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
import android.graphics.drawable.Drawable;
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
 * Acts as click listener for every control in the music bar, and as the adapter's callback for row
 * taps and per-row context menus, so all user input arrives at onClick, onItemClick and
 * onCreateItemContextMenu.
 */
public class Audio554065 extends MivorioActivity implements
        View.OnClickListener,
        PlaylistAdapter.ContextMenuListener,
        PlaylistAdapter.ItemClickListener
{
	private static boolean debugFlag = true;

	/**
	 * Static, so one AdConfig is shared by every instance of this activity; isAdEnabled asks it
	 * with the fixed key "none".
	 */
	private static MivorioActivity.AdConfig adConfig = new MivorioActivity.AdConfig();

    @Override
    protected final boolean isAdEnabled() {
        return adConfig.isEnabled(this, "none");
    }

    @Override
    public final String[] getActivityClasses() {
        // Names of the activity classes come from a string-array resource rather than from code,
        // so the list changes with resources only.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected final String getActivityTitle() {
        return getString(R.string.Audio554065_activity_title);
    }

    @Override
    protected final void setContentLayout() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Extra that carries the chosen track index on every play intent sent to the audio service
     * from this class.
     */
    private static final String INTENT_TRACK_INDEX =
                    "com.mivorio.dev661033.app997082.extra.TRACK_INDEX";
    /**
     * Extra that carries a player type; every put of it in this class writes 0.
     */
    private static final String INTENT_LAST_PLAYER_TYPE =
                    "com.mivorio.dev661033.app997082.extra.PLAYER_TYPE";

    /**
     * Request code for the system write-settings screen, matched in onActivityResult; it is kept
     * apart from the codes 1 to 3 that onRequestPermissionsResult uses.
     */
    private static final int ACTIVITY_REQUEST_SYSTEM_WRITE_PERMISSION = 50;

	/**
	 * Each receiver field is non-null only while it is registered: onStart creates and registers
	 * it, onStop unregisters it and sets it back to null, so a second onStart never registers
	 * twice.
	 */
	private LocalBroadcastManager broadcastManager;
    private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;

	/**
	 * Set true when the framework asks to retain state across a configuration change and cleared
	 * again in onPause.
	 */
	private boolean retainedForConfigChange;

    /**
     * -1 means not yet resolved; onCreate fills it with the app-name string resource, which share
     * text falls back to when a track gives nothing to describe.
     */
    int defaultTitleRes = -1;

    private ImageButton playButton;
    private ImageButton pauseButton;
	private TextView trackTitleView;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private String statusText; // track title or status message
    private Playlist playlist;

    /**
     * Reloaded from PodcastPreferences on each onStart, so a change made elsewhere takes effect
     * when the screen comes back.
     */
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * When true, track 0 is started as soon as both the service and a playlist are present;
     * onCreate always resets it to false.
     */
    private boolean autoPlayPending;
    /**
     * True when the resource track types say the list must be expanded by the playlist manager; it
     * decides whether onStop saves the list and whether onRestart reloads it. It is kept in the
     * saved instance state.
     */
    private boolean playlistExpandable;

    /**
     * Track info dialog state; showingTrackInfo is true from showTrackInfo until the dialog's OK
     * or cancel, and the strings plus scroll offset are saved so the dialog can be rebuilt after
     * recreation.
     */
    boolean showingTrackInfo;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    int trackInfoScrollY;
    private View trackInfoView;
    /**
     * Last stream URL whose metadata lookup failed with error code -3 or -1; isNewMetadata
     * compares against it so the same URL is not fetched again. volatile makes a write from one
     * thread visible to reads on others.
     */
    volatile String lastBadHtml;
    /**
     * Item whose info is being fetched while the progress dialog is up; it is saved as a
     * parcelable so a recreated progress dialog can restart the lookup, and cleared when info
     * arrives or the lookup is cancelled.
     */
    AudioItem pendingItem;

    /**
     * Null until onCreateOptionsMenu finds the refresh item, and null again when that item is
     * removed; the spinner methods check it before touching the action view.
     */
    private MenuItem refreshMenuItem;

    /**
     * Whether the refresh item stays in the menu; it is true only for an expandable playlist.
     */
    private boolean needRefresh;
    /**
     * Records that a spinner was requested before the refresh item existed; onCreateOptionsMenu
     * starts the spinner once the item is found.
     */
    private boolean progressStartPending;

	private AudioService audioService;
	private boolean serviceBound = false;
	/**
	 * serviceBinding is true from the bindService call until onStop, so onStart does not bind a
	 * second time while a connection is still pending.
	 */
	private boolean serviceBinding = false;
	private ServiceConnection audioServiceConnection = new ServiceConnection() {

		@Override
		public void onServiceConnected(ComponentName name, IBinder binder) {
			// The binder holds only a reference to the service, and get() can yield null, which is
			// why later code still checks audioService.
			audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
			serviceBound = true;
			// UI is refreshed first so controls reflect the service state even when no playlist is
			// ready yet.
			updatePlayerUi();
			// blink the current time while paused
			if (audioService != null && isPlayingPlaylist() &&
                audioService.getState() == AudioService.PlaybackState.Paused)
            {
				if (blinker != null) {
					blinker.start();
				}
			}
            // Reconciles the activity's list with the service's: an empty service list receives
            // ours, and a service list that is the same playlist replaces ours so both share one
            // current index and state; a different non-empty list is left playing untouched.
            if (playlist != null && audioService != null) {
                // use the service's playlist if it is the same list,
                // otherwise hand the current playlist to the service
                final Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    // Resume position and auto-resume are reset whenever the list the service
                    // holds is taken over, so playback starts from the beginning of the chosen
                    // track.
                    audioService.resumePosition = 0;
                    audioService.setAutoResume(false);
                }
                else {
                    if (playlist.isSamePlaylist(servicePlaylist)) {
                        playlist = servicePlaylist;
                        audioService.resumePosition = 0;
                        audioService.setAutoResume(false);

                        // The adapter is pointed at the service's instance so row indicators
                        // follow the list the service actually advances.
                        PlaylistAdapter adapter =
                                (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                }
                // An explicit index from the launching intent wins over the generic auto-play
                // flag; for example AutoPlayTrack 3 plays track 3 and clears both requests, so a
                // reconnect does not replay it.
                if (pendingAutoPlayIndex >= 0) {
                    playTrack(pendingAutoPlayIndex);
                    pendingAutoPlayIndex = -1;
                    autoPlayPending = false;
                }
                else if (autoPlayPending) {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }
            // Indicators are redrawn from the resolved modes, which prefer the stored preferences,
            // so they match what the menu will show.
            updateShuffleIndicator(resolveShuffleMode());
            updateRepeatIndicator(resolveRepeatMode());
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			// Only the bound flag drops here; audioService keeps its last reference until
			// onDestroy clears it.
			serviceBound = false;
		}
	};

	private boolean cacheBound;
	private ServiceConnection audioCacheServiceConnection
									= new ServiceConnection()
	{
		@Override
		public void onServiceConnected(ComponentName name, IBinder binder) {
			// The service's working cache file is selected first and the activity's own cache file
			// merged into it afterwards, so merged entries land in the selected cache.
			audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
			cacheBound = true;
			audioCacheService.setCurrentCache("audio_cache.dat");
			audioCacheService.mergeCache("Audio554065_cache.dat");
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			cacheBound = false;
			// A lost cache connection also drops the load listener that relied on it.
			cacheListener = null;
		}
	};

	private AudioCacheService audioCacheService;
	private PlaylistLoadTask cacheListener;
	/**
	 * Background cache reconciliation task; onStop cancels it so it does not run against a stopped
	 * activity.
	 */
	private CacheSyncTask syncTask;

	private boolean blinkState = false;
	/**
	 * Each tick flips the current-time view between visible and invisible; blinkState starts
	 * false, so the first tick hides the time. resetBlink stops the timer and forces the view
	 * visible again.
	 */
	private BlinkTimer blinker = new BlinkTimer(new Runnable() {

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

    /**
     * One Toast is reused, so a new mode message replaces the text of the one already on screen
     * instead of queuing another.
     */
    private Toast toast = null;

    TrackInfoTask metadataTask;

	/**
	 * Flags that gate both the context menu entries and the handling of their choices; an entry
	 * whose flag is false is neither offered nor acted on.
	 */
	private boolean alarmEnabled = false;
	private boolean ringtoneEnabled = false;
    private boolean notificationEnabled = false;

    /**
     * Placeholder tint used until applyColors computes the theme colours at the end of onCreate.
     */
    private int primaryColor = -536870913;
    private int accentColor = -536870913;
    private int toolbarColor;
	/**
	 * shareEnabled controls the per-track share entry in the context menu; shareMenuEnabled
	 * controls the share item in the toolbar menu.
	 */
	private boolean shareEnabled = true;
    private boolean shareMenuEnabled = true;

    /**
     * Created while the activity is constructed, so it posts to that thread's looper;
     * showTrackInfo and the metadata error path use it to get back onto the UI thread.
     */
    private final Handler mainHandler = new Handler();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// The base class runs first and is expected to set the content layout through
		// setContentLayout, since the view lookups below depend on it.
		super.onCreate(savedInstanceState);

		broadcastManager = LocalBroadcastManager.getInstance(this);

		setActivityTitle(R.string.Audio554065_activity_title);

		ViewStub controlsStub = (ViewStub) findViewById(R.id.music_controls);
		if (controlsStub != null) {
			// The stub is replaced by the music controls layout; with NO_ID as inflated id the
			// inflated view keeps whatever id its own layout gives it.
			controlsStub.setLayoutResource(R.layout.music_controls);
			controlsStub.setInflatedId(View.NO_ID);
			if (controlsStub.inflate() == null) {
				controlsStub.setVisibility(View.GONE);
			}
		}

		// Each button is looked up only if not already known and wired only if found, so a layout
		// without a given control still works.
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

		// No null check here: the layout must contain the recycler, and every later use of
		// recyclerView assumes it.
		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		if (defaultTitleRes == -1) {
			defaultTitleRes = AppInfo.getAppNameResId(this);
		}

		// hasPreviousState becomes true when the track info dialog was showing or a lookup was in
		// flight; it later makes the playlist load ask for a maximum age of 0.
		boolean hasPreviousState = false;
		if (savedInstanceState != null) {

			hasPreviousState = savedInstanceState.getBoolean("ShowingTrackInfo");
			showingTrackInfo = hasPreviousState;
			// The key spelling must match the one written in onSaveInstanceState, otherwise the
			// last failed URL is lost across recreation.
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
			if (pendingItem != null) {
				hasPreviousState = true;
			}
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null) {
				// Restored status text is pushed back into the title view so the bar shows what it
				// showed before recreation.
				setTrackTitle(statusText);
			}
			progressStartPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		Intent intent = getIntent();
		// AutoPlayTrack is read only on first creation; after recreation savedInstanceState is
		// non-null, so a rotation does not restart the same track.
		if (intent != null && savedInstanceState == null) {
            pendingAutoPlayIndex = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

		autoPlayPending = false;

		// When the manager is idle the list is either requested from it (expandable) or built
		// right here; when it is already loading or expanding, its broadcast will deliver the
		// list.
		if (!Audio554065_PlaylistManager.isLoadingOrExpanding(this)) {
			playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio554065_track_types,
					R.array.Audio554065_track_files);
			if (playlistExpandable) {
				needRefresh = true;
				// The maximum age passed is 0 when dialog state is being restored and otherwise
				// 86400000 ms, which is 24 × 60 × 60 × 1000, one day.
				requestPlaylistLoad(showingTrackInfo || hasPreviousState ?
                                        0L : 86400000L);
			} else {
                // Builds the list directly from four parallel resource arrays (files, titles,
                // descriptions, types) in the playlist folder, with shuffle and repeat taken from
                // the stored preferences and the class name as playlist id.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.folder = "Audio554065/playlist_13";
				builder = builder.addTracks(this,
                        R.array.Audio554065_track_files,
						R.array.Audio554065_track_titles,
						R.array.Audio554065_track_descriptions,
						R.array.Audio554065_track_types);
                builder.source = Playlist.PlaylistSource.AUTOMATIC;
                builder.shuffleMode = resolveShuffleMode();
                builder.repeatMode = resolveRepeatMode();
                builder.id = getClass().getName();
                playlist = builder.build();
				refreshPlaylist(); // map list before service starts
			}
		} else {
            // While the manager is busy, the flags are recomputed only on first creation; on
            // recreation they were already restored from the saved bundle.
            if (savedInstanceState == null) {
                playlistExpandable =
                        needRefresh = Playlist.isExpandable(this,
                                R.array.Audio554065_track_types,
                                R.array.Audio554065_track_files);
            }
            // An expansion in progress shows the spinner at once; if the menu does not exist yet,
            // the request is recorded and started later.
            if (Audio554065_PlaylistManager.isExpanding(this)) {
                startRefreshSpinner();
            }
		}

        // set up the UI
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdHelper.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));

        // The display rotation is stored when the activity is created.
        WindowManager wm = (WindowManager)getSystemService(WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (display != null) {
            rotation = display.getRotation();
        }

        applyColors(-1); // automatic (i.e. default toolbar colors)
	}

    @Override
    protected final void onToolbarColorsChanged(int backgroundColor, final int foregroundColor) {

        if (backgroundColor != -1) {
            this.toolbarColor = backgroundColor;
            LinearLayout controlsBar =
                    (LinearLayout)findViewById(R.id.music_controls);
            if (controlsBar != null) {
                controlsBar.setBackgroundColor(this.toolbarColor);
            }
        }
        applyColors(foregroundColor);

    }

	/**
	 * primaryColor comes from the toolbar theme's text colour when given -1, otherwise from the
	 * argument; accentColor starts equal to primary and is replaced by a secondary colour derived
	 * from the theme when a theme exists.
	 */
	private void applyColors(final int toolbarColor) {
        if (toolbarColor == -1) {
            int toolbarTheme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                this.primaryColor = ThemeUtils.getControlColor(
                        ThemeUtils.getTextColor(this, toolbarTheme));
            }
        } else {
            this.primaryColor = toolbarColor;
        }
        // Without a toolbar theme attribute the accent stays equal to primary, so every control
        // gets one tint.
        this.accentColor = this.primaryColor;
        int accentTheme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (accentTheme != 0) {
            this.accentColor = ThemeUtils.getSecondaryColor(
                    ThemeUtils.getTextColor(this, accentTheme), this.primaryColor);
        }
        // Play, pause, previous, next and both time labels use primaryColor; the shuffle and
        // repeat indicators use accentColor here, and the indicator update methods re-tint them
        // with primary when a mode is active.
        ImageView v = (ImageView) findViewById(R.id.play);
        if (v != null) {
            v.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }

        v = (ImageView) findViewById(R.id.pause);
        if (v != null) {
            v.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }

        TextView t = (TextView)findViewById(R.id.track_title);
        if (t != null) {
            t.setTextColor(this.primaryColor);
        }

        t = (TextView)findViewById(R.id.time_current);
        if (t != null) {
            t.setTextColor(this.primaryColor);
        }

        v = (ImageView) findViewById(R.id.prev);
        if (v != null) {
            v.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }

        v = (ImageView) findViewById(R.id.next);
        if (v != null) {
            v.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }

        v = (ImageView) findViewById(R.id.indicator_shuffle);
        if (v != null) {
            v.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }

        v = (ImageView) findViewById(R.id.indicator_repeat);
        if (v != null) {
            v.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }

        t = (TextView)findViewById(R.id.time_total);
        if (t != null) {
            t.setTextColor(this.primaryColor);
        }
	}

    /**
     * Lower-cases the fixed prefix and appends a suffix, giving "audio_event".
     */
    private static String getEventName() {
        String activity = "Audio".toLowerCase();
        return activity + "_event";
    }

	@Override
	public void onStart() {
		super.onStart();
        playerType = PodcastPreferences.getPlayerType(this);

		if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
			Intent audioIntent = new Intent(
                                "com.mivorio.dev661033.app997082.audio.action.START",
									  null,
                                this, AudioService.class);
            // The bind intent carries the START action and player type 0; BIND_AUTO_CREATE creates
            // the service if it is not running.
            audioIntent.putExtra(INTENT_LAST_PLAYER_TYPE, 0);
			bindService(audioIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
		}

		// Receivers go through LocalBroadcastManager, so only broadcasts sent inside this process
		// reach them.
		if (audioServiceReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev661033.app997082.broadcast.STATE_CHANGED");
			filter.addAction("com.mivorio.dev661033.app997082.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.mivorio.dev661033.app997082.broadcast.POSITION_CHANGED");
			filter.addAction("com.mivorio.dev661033.app997082.broadcast.TRACK_CHANGED");
			filter.addAction("com.mivorio.dev661033.app997082.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				broadcastManager.registerReceiver(audioServiceReceiver, filter);
			}
		}

		if (ringtoneReceiver == null) {
			IntentFilter filter =
							new IntentFilter("com.mivorio.dev661033.app997082.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.mivorio.dev661033.app997082.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null) {
				broadcastManager.registerReceiver(ringtoneReceiver, filter);
			}
		}

		// Playlist manager results (loaded, not loaded, saved, expanded, error) all arrive through
		// this receiver, which is how asynchronous loads and expansions reach the activity.
		if (playlistReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev661033.app997082.Audio554065.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.mivorio.dev661033.app997082.Audio554065.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.mivorio.dev661033.app997082.Audio554065.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.mivorio.dev661033.app997082.Audio554065.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.mivorio.dev661033.app997082.Audio554065.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null) {
				broadcastManager.registerReceiver(playlistReceiver, filter);
			}
		}

		// Called even before the service connects; with no service it shows the stopped state and
		// the no-track title.
		updatePlayerUi();
	}

    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {

            AdHelper.refresh();

            PlaylistStatus status = Audio554065_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                requestPlaylistLoad(86400000L);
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
        // The first fully visible row is stored here so restoreListPosition can scroll back to it.
        saveListPosition();
        retainedForConfigChange = false;
	}

	@Override
    public final void reloadAds() {
        super.reloadAds();
		AdHelper.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
	}

	@Override
	public void onStop() {
		super.onStop();

        // The save is skipped while the manager is already saving or expanding, so it does not
        // start a second write over the one in progress.
        if (playlistExpandable && !Audio554065_PlaylistManager.isSavingOrExpanding(this)) {
            requestPlaylistSave(); // returns immediately
        }

        if (syncTask != null) {
            syncTask.cancel(true);
            syncTask = null;
        }

		// Unbinding also covers a bind that has not connected yet, because bindService was already
		// called for it.
		if (serviceBound || serviceBinding) {
			unbindService(audioServiceConnection);
			serviceBound = false;
            serviceBinding = false;
		}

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

		// Dropping these views makes the next updatePlayerUi look them up again and treat the
		// title as needing a refresh.
		trackTitleView = null;
		seekBar = null;

		// Blinking and the refresh spinner are stopped so they do not keep running while the
		// activity is stopped.
		resetBlink();
		stopRefreshSpinner();
	}

	@Override
	public void onDestroy() {
		// A metadata lookup still running is cancelled, and the pending item cleared so no result
		// is shown for a destroyed activity.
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
		retainedForConfigChange = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * Must equal the literal key read back in onCreate, where the parcelable is restored.
	 */
	private static final String LAST_GETTING_TRACK_INFO = "GettingTrackInfo";

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

        if (pendingItem != null) {
            outState.putParcelable(LAST_GETTING_TRACK_INFO, pendingItem);
        }

        outState.putString("LastBad7Html", lastBadHtml);

		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// Scroll position is captured only while the dialog is showing and its view exists;
		// otherwise no value is written and onCreate restores 0.
		if (showingTrackInfo) {
            if (trackInfoView != null) {
                View scrollView = trackInfoView.findViewById(R.id.scrollview);
                if (scrollView != null) {
                   trackInfoScrollY = scrollView.getScrollY();
                   outState.putInt("TrackInfoScrollY", trackInfoScrollY);
                }
            }
		}
		outState.putString("TrackInfoTitle", trackInfoTitle);
		outState.putString("TrackInfoAlbum", trackInfoAlbum);
		outState.putString("TrackInfoArtist", trackInfoArtist);
		outState.putString("TrackInfoYear", trackInfoYear);
		outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outState.putString("TrackInfoDescription", trackInfoDescription);
		outState.putBoolean("StartProgressWhenActionReady", progressStartPending);
		outState.putBoolean("NeedRefreshAction", needRefresh);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

    /**
     * Starts the manager's EXPAND action with the four resource array ids and the JSON file name,
     * after placing a template playlist (folder, source, modes, id) in the manager's static slot
     * for it to fill. Because SAVE_AFTER_EXPANDING is set, the manager also saves the result; the
     * outcome arrives as PLAYLIST_EXPANDED or ERROR in PlaylistManagerReceiver, which stops the
     * spinner.
     */
    private void expandPlaylist() {

		Intent intent = new Intent("com.mivorio.dev661033.app997082.Audio554065.PlaylistManager.action.EXPAND",
				null, getApplicationContext(), Audio554065_PlaylistManager.class);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.folder = "Audio554065/playlist_13";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = resolveShuffleMode();
        builder.repeatMode = resolveRepeatMode();
        builder.id = getClass().getName();
        Audio554065_PlaylistManager.setCurrentPlaylist(builder.build());
		intent.putExtra("com.mivorio.dev661033.app997082.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio554065_track_files);
		intent.putExtra("com.mivorio.dev661033.app997082.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio554065_track_titles);
		intent.putExtra("com.mivorio.dev661033.app997082.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio554065_track_descriptions);
		intent.putExtra("com.mivorio.dev661033.app997082.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio554065_track_types);
		intent.putExtra("com.mivorio.dev661033.app997082.PlaylistManager.extra.FILENAME",
                                         "Audio554065_playlist.json");
		intent.putExtra("com.mivorio.dev661033.app997082.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);

		startRefreshSpinner();
    }

    /**
     * Binds the current playlist to the recycler, creating the adapter once and reusing it
     * afterwards, restores the scroll position, then settles any pending auto-play request against
     * the service.
     */
    private void refreshPlaylist() {

        if (recyclerView == null) {
            return;
        }

        if (recyclerView.getAdapter() == null) {
            PlaylistAdapter adapter = new PlaylistAdapter(this, this, this,
                    playlist, R.layout.audio_list_row_audio554065);
            recyclerView.setAdapter(adapter);
        }
        else {
            PlaylistAdapter adapter =
                    (PlaylistAdapter)recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        restoreListPosition();

		if (playlist != null && audioService != null) {

            // start playing only if the service is stopped, or
            // paused on a different playlist
            if (pendingAutoPlayIndex  >= 0) {
                boolean samePlaylist =
                        playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() ||
                    audioService.isPaused() && !samePlaylist)
                {
                    playTrack(pendingAutoPlayIndex);
                }
                pendingAutoPlayIndex  = -1;
            }
            else if (autoPlayPending)
            {
                boolean samePlaylist =
                        playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() ||
                    audioService.isPaused() && !samePlaylist)
                {
                    playTrack(0);
                }
            }
            else {
                // Nothing was pending, so the flag is left as it is.
                return;
            }
            // Reached only after a pending request was evaluated, whether or not it started
            // playback.
            autoPlayPending = false; // already decided
		}
    }

    @Override
    public final void onItemClick(final int position) {

        if (position < 0) {
            return;
        }

        playTrack(position); // sets the list position and starts the service

        String op = getEventName();
		String pvtTag = getString(R.string.Audio554065_activity_title);

    }

    /**
     * Moves the playlist's current index first, then resolves the row through the adapter; nothing
     * is sent when the adapter has no item at that index or no service is connected. recyclerView
     * must be non-null here.
     */
    private void playTrack(int trackIndex) {

        AudioItem selected = null;

        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }

        PlaylistAdapter adapter =
                (PlaylistAdapter)recyclerView.getAdapter();
        selected = (adapter != null ? adapter.getItem(trackIndex) : null);

        if (selected != null) {
            if (audioService != null) {
                // The service is given this playlist every time, so a tap always plays from this
                // screen's list even if another list was active.
                audioService.setPlaylist(playlist);
                audioService.resumePosition = 0;
                audioService.setAutoResume(false);
                Intent startIntent =
                        new Intent(audioService.getPlayAction(), null,
                                        this, audioService.getClass());
                startIntent.putExtra(INTENT_TRACK_INDEX, trackIndex);
                startService(startIntent);

				// force refresh of title/metadata
				trackTitleView = null;

				// If the connection was lost, binding again lets onServiceConnected refresh the
				// UI; otherwise the UI is refreshed now.
				if (!serviceBound) {
					serviceBinding = true;
					bindService(startIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
				} else {
					updatePlayerUi();
				}
            }
        }

    }

    /**
     * Shuffle and repeat modes live in their own private preferences file, separate from the
     * per-activity preferences used for list position.
     */
    private static final String AUDIO_PREFS_FILENAME =
            "com.mivorio.dev661033.app997082.AudioActivity";
    private static final String KEY_PLAYLIST_MODE = "PLAYLIST_MODE";
    private static final String KEY_REPEAT_MODE = "REPEAT_MODE";

    private SharedPreferences getPrefs() {
        return getSharedPreferences(AUDIO_PREFS_FILENAME,
                                                   MODE_PRIVATE);
    }

    /**
     * Applies a repeat mode to the service, the local list and the indicator, then persists it
     * with a synchronous commit so resolveRepeatMode sees it at once; a non-empty message is shown
     * as a toast.
     */
    private void setRepeatMode(final Playlist.RepeatMode repeatMode,
                               final String message) {

        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }

        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }

        updateRepeatIndicator(repeatMode);

        SharedPreferences appPrefs = getPrefs();
        if (appPrefs != null) {
            SharedPreferences.Editor editor = appPrefs.edit();
            if (editor != null) {
                editor.putString(KEY_REPEAT_MODE, repeatMode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Applies a shuffle mode to the local list and to the service's list, redraws the indicator,
     * persists the mode and shows an optional toast.
     */
    private void setShuffleMode(final Playlist.ShuffleMode mode,
                                final String message) {

        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        Playlist servicePlaylist = null;

        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }

        // The service's list is shuffled only when its order differs from the local one; e.g. when
        // both fields hold one instance, the shuffle above already changed it, hasSameOrder is
        // true and it is not shuffled a second time.
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                if (playlist != null ?
                        !servicePlaylist.hasSameOrder(playlist) :
                        true) {
                    servicePlaylist.shuffle();
                }
            }
        }

        updateShuffleIndicator(mode);

        SharedPreferences appPrefs = getPrefs();
        if (appPrefs != null) {
            SharedPreferences.Editor editor = appPrefs.edit();
            if (editor != null) {
                editor.putString(KEY_PLAYLIST_MODE, mode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * The stored preference wins; playlist and then service are consulted only when getPrefs
     * returns null, and OFF is the last fallback.
     */
    private Playlist.RepeatMode resolveRepeatMode() {

        Playlist.RepeatMode repeatMode =
                                  storedRepeatMode();

        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            }
            else {
				if (audioService != null) {
					repeatMode = audioService.getRepeatMode();
				} else {
					repeatMode = Playlist.RepeatMode.OFF;
				}
            }
        }

        return repeatMode;
    }

    /**
     * Same order as for repeat: stored preference, then playlist, then service, then SEQUENTIAL.
     */
    private Playlist.ShuffleMode resolveShuffleMode() {

        Playlist.ShuffleMode playlistMode =
                              storedShuffleMode();

        if (playlistMode == null) {
            if (playlist != null) {
                playlistMode = playlist.shuffleMode;
            }
            else {
                if (audioService != null) {
                    playlistMode = audioService.getShuffleMode();
                }
				else {
					playlistMode = Playlist.ShuffleMode.SEQUENTIAL;
				}
            }
        }

        return playlistMode;
    }

    /**
     * Because getString defaults to OFF, this returns null only when no preferences object exists;
     * a stored name that is not a RepeatMode constant makes valueOf throw
     * IllegalArgumentException.
     */
    private Playlist.RepeatMode storedRepeatMode() {

        SharedPreferences appPrefs = getPrefs();

        return (appPrefs != null ?
                Playlist.RepeatMode.valueOf(
                    appPrefs.getString(KEY_REPEAT_MODE,
                        Playlist.RepeatMode.OFF.name())) :
                null);
    }

    /**
     * Defaults to SEQUENTIAL, so the result is null only without a preferences object; an unknown
     * stored name makes valueOf throw IllegalArgumentException.
     */
    private Playlist.ShuffleMode storedShuffleMode() {
        SharedPreferences appPrefs = getPrefs();

        return (appPrefs != null ?
                Playlist.ShuffleMode.valueOf(
                    appPrefs.getString(KEY_PLAYLIST_MODE,
                        Playlist.ShuffleMode.SEQUENTIAL.name())) :
                null);
    }

    /**
     * Reads the row index saved by saveListPosition, 0 if none, and scrolls so that row is shown.
     */
    private void restoreListPosition() {
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);

        if (prefs != null) {
            int position = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(position);
            }
        }
    }

    /**
     * findFirstCompletelyVisibleItemPosition returns -1 when no row is fully visible, e.g. an
     * empty list, and that is stored as 0. The player state and current track are stored alongside
     * when a playlist exists.
     */
    private void saveListPosition() {
        if (layoutManager != null) {
            int position = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (position == -1) {
                position = 0;
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor prefsEditor = prefs.edit();
                if (prefsEditor != null) {
                    prefsEditor.putInt("listIndex", position);
                    if (playlist != null) {
                        prefsEditor.putString("playerState", playlist.playerState.name());
                        prefsEditor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    prefsEditor.commit();
                }
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu (Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shareMenuEnabled) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            }
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                item.setIcon(R.drawable.ic_share_black_24dp);
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // The refresh item is kept only for an expandable list; a spinner requested earlier,
        // before this item existed, is started now.
        if (needRefresh) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressStartPending) {
                startRefreshSpinner();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        boolean shown = super.createOptionsMenu(inflater, menu);

        return shown;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // check the current repeat/shuffle mode
        MenuItem shuffleModeItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleModeItem != null) {
            SubMenu shuffleSubMenu  = shuffleModeItem.getSubMenu();
            if (shuffleSubMenu != null) {
                int checkId = (resolveShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ?
                        R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                MenuItem subMenuItem = shuffleSubMenu.findItem(checkId);
                if (subMenuItem != null) {
                    subMenuItem.setChecked(true);
                }
            }
        }

        MenuItem repeatModeItem = menu.findItem(R.id.repeat_mode);
        if (repeatModeItem != null) {
            SubMenu repeatSubMenu  = repeatModeItem.getSubMenu();
            if (repeatSubMenu != null) {
                int checkId = R.id.repeat_mode_off;
                Playlist.RepeatMode mode = resolveRepeatMode();
                // Any mode other than ALL_TRACKS or ONE_TRACK leaves the OFF item checked.
                switch (mode) {
                    case ALL_TRACKS: checkId = R.id.repeat_mode_all; break;
                    case ONE_TRACK: checkId = R.id.repeat_mode_single; break;
                    default: break;
                }
                MenuItem subMenuItem = repeatSubMenu.findItem(checkId);
                if (subMenuItem != null) {
                    subMenuItem.setChecked(true);
                }
            }
        }


        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        boolean handled = false;

        switch (item.getItemId()) {
            case R.id.goto_current_track : {
                // An index of -1 means no current track, which shows a toast instead of scrolling.
                if (playlist != null && playlist.getCurrentIndex() != -1) {
                    layoutManager.scrollToPosition(playlist.getCurrentIndex());
                } else {
                    String msg = getString(R.string.no_current_track);
                    Toast.makeText(this,  msg, Toast.LENGTH_LONG).show();
                }
                handled = true;
            } break;
            case R.id.refresh : {
                handled = true;
                // Position is saved before expansion replaces the list, so refreshPlaylist can
                // scroll back to it.
                saveListPosition();
                expandPlaylist();
                String op = getEventName();
                String pvtTag = getString(R.string.Audio554065_activity_title);

            } break;
            case R.id.shuffle_mode_off : {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
            } break;
            case R.id.shuffle_mode_on : {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
            } break;
            // Repeat items act only when a playlist exists; without one they stay unhandled and go
            // to the base class.
            case R.id.repeat_mode_off: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
            } break;
            case R.id.repeat_mode_single: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);

                    handled = true;

                }
            } break;
            case R.id.repeat_mode_all: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);

                    handled = true;

                }
            } break;
            case R.id.stop : {
                if (audioService != null) {
                    this.startService((new Intent(audioService.getStopAction(),
                            null, this, audioService.getClass())));
                }
                handled = true;
            } break;
            case R.id.share: {
                shareCurrentTrack(); // sends an ACTION_SEND intent
                handled = true;
            } break;
            default : break;
        }
        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * True only when both the service and the local playlist exist and the service holds the same
     * playlist; most controls and broadcasts use it to decide whether the service's state belongs
     * to this screen.
     */
    private boolean isPlayingPlaylist() {
		return audioService != null ?
							(playlist != null ?
                                playlist.isSamePlaylist(audioService.getPlaylist()) : false)
							: false;

	}

	@Override
	public final void onCreateItemContextMenu(final ContextMenu menu,
                                  final int index) {

        if (playlist == null || !playlist.isValidIndex(index)) {
            return;
        }

        // A track that cannot be fetched still gets a menu, with a generic header and without the
        // track info entry.
        final AudioItem item = playlist.getItem(index);
        if (item != null) {
            menu.setHeaderTitle(item.title);
            menu.add(6, index, 0,
                     R.string.audio_context_menu_track_info);
        }
        else {
            menu.setHeaderTitle(
                R.string.audio_context_menu_title);
        }

        // ringtones only on devices with a phone radio
		if (ringtoneEnabled && hasPhoneRadio()) {
			menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
		}

		if (notificationEnabled) {
			menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
		}

		if (alarmEnabled) {
			menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
		}

		if (shareEnabled) {
			menu.add(4, index, 0, R.string.audio_context_menu_share);
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		int itemId = item.getItemId();
        if (itemId == -1) {
            return super.onContextItemSelected(item);
        }

        int requestCode = item.getGroupId();
        Intent intent = null;

		switch (requestCode) {
			// Ringtone
			case 1:
				if (ringtoneEnabled) {
                    if (canWriteSettings()) {
                        requestStorageThenSetSound(requestCode, itemId);
                    }
                    else {
                        // Settings.System.canWrite() is false on v23+ without
                        // the system settings permission
                        requestWriteSettingsPermission(requestCode,
                                itemId);
                    }
                }
                break;

			// Notification	Sound
			case 2:
                if (notificationEnabled) {
                    if (canWriteSettings()) {
                        requestStorageThenSetSound(requestCode, itemId);
                    }
                    else {
                        requestWriteSettingsPermission(requestCode,
                                itemId);
                    }
                }
                break;

			// Alarm Sound
			case 3:
                if (alarmEnabled) {
                    if (canWriteSettings()) {
                        requestStorageThenSetSound(requestCode, itemId);
                    }
                    else {
                        requestWriteSettingsPermission(requestCode,
                                itemId);
                    }
                }
                break;

			// Share
			case 4:
				// Share text falls back to listening to the app name when the track yields no
				// description; the chooser starts only when an intent was built.
				if (shareEnabled) {
                    final String NO_TRACK = "";
                    String track = NO_TRACK;
                    if (playlist != null) {
                        final AudioItem audioItem = playlist.getItem(itemId);
                        if (audioItem != null) {
                            track = describeTrack(audioItem);
                            if (track.length() == 0) {
                                track = getString(R.string.listening_to,
                                        AppInfo.getAppName(this,
                                                      defaultTitleRes));
                            }
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, track);
                        }
                        else {
                            Toast.makeText(this,
                                    R.string.error_could_not_get_selected_item,
                                    Toast.LENGTH_LONG)
                                    .show();
                        }
					}
				    else {
                        Toast.makeText(this, R.string.error_no_playlist,
                                       Toast.LENGTH_LONG).show();
                    }

					if (intent != null) {
						startActivity(intent);
					}

				}
				break;

			// download and play
			case 11:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(itemId);
                    if (audioItem != null && audioItem.isRemote()
                                     && !audioItem.type.isLiveStream())
                    {
                        PendingIntent idPendingIntent = null;
                        // Each PendingIntent gets its own id from IdGenerator as request code, so
                        // the play and load PendingIntents are not treated as the same one by the
                        // system.
                        int cacheRequestId = IdGenerator.next();
                        final Playlist currentPlaylist = playlist;
                        String trackTitle = audioItem.title;

                        Intent playIntent =
                            new Intent("com.mivorio.dev661033.app997082.audio.action.PLAY", null,
                                       this, AudioService.class);
                        playIntent.putExtra(
                                       INTENT_TRACK_INDEX, itemId);
                        playIntent.putExtra(INTENT_LAST_PLAYER_TYPE, 0);
                        if (currentPlaylist != null) {
                            playIntent.putExtra("com.mivorio.dev661033.app997082.extra.PLAYLIST_ID",
                                                currentPlaylist.id);
                        }
                        playIntent.putExtra("com.mivorio.dev661033.app997082.extra.PLAYLIST_MANAGER_PREFIX",
                                                 Audio554065_PlaylistManager.getActionPrefix());
                        if (trackTitle != null && !trackTitle.isEmpty()) {
                            playIntent.putExtra("com.mivorio.dev661033.app997082.extra.TITLE", trackTitle);
                        }
                        Intent loadIntent =
                                   Audio554065_PlaylistManager.createLoadIntent(
                                                   this, "Audio554065_playlist.json");
                        playIntent.putExtra("com.mivorio.dev661033.app997082.extra.PLAYLIST_LOAD_INTENT",
                            PendingIntent.getService(this,
                                IdGenerator.next(), loadIntent, 0));
                        idPendingIntent = PendingIntent.getService(this,
                                               cacheRequestId, playIntent, 0);
                        if (idPendingIntent != null) {
                            // A bound cache service is called directly; otherwise the download is
                            // started through an intent that carries the same auto-play
                            // PendingIntent.
                            if (audioCacheService != null) {
                               audioCacheService.startDownload(audioItem.uri, false,
                                                       true, idPendingIntent);
                            } else {
                                Intent downloadIntent =
                                        new Intent("com.mivorio.dev661033.app997082.AudioCache.action.DOWNLOAD", null,
                                            getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.mivorio.dev661033.app997082.extra.FROM_URI",
                                                        audioItem.uri);
                                downloadIntent.putExtra("com.mivorio.dev661033.app997082.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("com.mivorio.dev661033.app997082.extra.AUTOPLAY_INTENT",
                                                        idPendingIntent);
                                startService(downloadIntent);
                            }
                            String op = getEventName();
                            String pvtTag = getString(R.string.Audio554065_activity_title);

                        }
                        else {
                            Toast.makeText(this,
                                    R.string.error_unable_to_start_audio_service,
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;

			// queue for cache
			case 12:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(itemId);
                    if (audioItem != null && audioItem.isRemote() && !audioItem.type.isLiveStream()) {
                        if (audioCacheService != null) {
                            audioCacheService.download(audioItem.uri);
                        } else {
                            Intent downloadIntent =
                                new Intent("com.mivorio.dev661033.app997082.AudioCache.action.DOWNLOAD", null,
                                    getApplicationContext(),
                                    AudioCacheService.class);
                            downloadIntent.putExtra("com.mivorio.dev661033.app997082.extra.FROM_URI",
                                                        audioItem.uri);
                            downloadIntent.putExtra("com.mivorio.dev661033.app997082.extra.AUTOPLAY", false);
                            startService(downloadIntent);
                        }
                    }
                }
                break;

			// remove from download
			case 13:
				if (playlist != null && audioCacheService != null) {
                    AudioItem audioItem = playlist.getItem(itemId);
                    if (audioItem != null) {
                        audioCacheService.cancelDownload(audioItem.uri);
                    }
				}
				break;

			// play
			case 14:
				playTrack(itemId);
                String op = getEventName();
                String pvtTag = getString(R.string.Audio554065_activity_title);

                break;

			// play
			case 15:
				playTrack(itemId);
				op = getEventName();
				pvtTag = getString(R.string.Audio554065_activity_title);

				break;

			// pause
			case 16:
				if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) &&
																playlist.isCurrentIndex(itemId))
				{
                    audioService.resumePosition = 0;
                    audioService.setAutoResume(false);
					startService(new Intent(audioService.getPauseAction(),
										   null, this, audioService.getClass()));
				}

				break;

			// stop
			case 17:
				if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) &&
																playlist.isCurrentIndex(itemId))
				{
					audioService.resumePosition = 0;
					audioService.setAutoResume(false);
					startService(new Intent(audioService.getStopAction(),
										   null, this, audioService.getClass()));
				}
				break;

			// reset
			case 18:
				boolean refresh = false;
				if (audioService != null && playlist != null) {
					if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
						audioService.resumePosition = 0;
						audioService.setAutoResume(false);
						audioService.seekTo(0); // zero position
						if (audioCacheService != null) {
                            audioCacheService.setItemProgress(playlist.getUri(itemId), 0);
                        }
						refresh = true;
					} else if (audioCacheService != null) {
						audioCacheService.setItemProgress(playlist.getUri(itemId), 0);
						refresh = true;
					}
					if (refresh) {
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}
				break;

			// delete cache
			case 19:
				if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(itemId);
                    if (audioItem != null) {
                        if (audioCacheService != null) {
                            audioCacheService.deleteCacheFile(audioItem.uri);
                        } else {
                            Intent deleteIntent =
                                    new Intent("com.mivorio.dev661033.app997082.AudioCache.action.DELETE", null,
                                        getApplicationContext(), AudioCacheService.class);
                            deleteIntent.putExtra("com.mivorio.dev661033.app997082.extra.FROM_URI", audioItem.uri);
                            startService(deleteIntent);
                        }
                    }
				}
				break;

			// track info
			case 6:
                if (playlist != null) {
                    final AudioItem audioItem = playlist.getItem(itemId);
                    if (audioItem != null) {

                        pendingItem = audioItem;

                        showDialog(3); // progress dialog
                    }
                }
                break;

			default:
				return super.onContextItemSelected(item);
		}

        // Every recognised group reports the selection as consumed, even when its conditions let
        // nothing happen.
        return true;
	}

	/**
	 * pendingPermRequest holds the sound group (1, 2 or 3) and pendingPermLevel the track index
	 * while a permission flow is open; both go back to -1 when it finishes or is cancelled.
	 */
	private int pendingPermRequest = -1;
	private int pendingPermLevel = -1;

	/**
	 * Records which sound and track are wanted, then makes sure storage write permission is
	 * granted: shows a rationale dialog when Android advises one, requests the permission directly
	 * otherwise, and sets the sound at once when it is already granted.
	 */
	private void requestStorageThenSetSound(int requestCode, int selection) {

        pendingPermRequest = requestCode;
        pendingPermLevel = selection;

		if (PackageManager.PERMISSION_GRANTED !=
					ContextCompat.checkSelfPermission(this,
											    Manifest.permission.WRITE_EXTERNAL_STORAGE))
		{

			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
								Manifest.permission.WRITE_EXTERNAL_STORAGE))
		    {
                showPermissionDialog(
                        getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog,
                                                int which)
                            {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(
                                            Audio554065.this,
                                            new String[] {
                                                    Manifest.permission.WRITE_EXTERNAL_STORAGE },
                                                    pendingPermRequest);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        // cancel
                                        pendingPermRequest = -1;
                                        pendingPermLevel = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingPermRequest = -1;
                                pendingPermLevel = -1;
                            }
                        }
                );
            }
			else {
				ActivityCompat.requestPermissions(this,
						new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
                                          requestCode);
			}
		}
		else {
			// Groups 1, 2 and 3 map to the ringtone, notification and alarm types; pending state
			// is cleared after the call because this flow is complete.
			switch (requestCode) {
				case 1: setAsSound(pendingPermLevel, RingtoneManager.TYPE_RINGTONE); break;
				case 2: setAsSound(pendingPermLevel, RingtoneManager.TYPE_NOTIFICATION); break;
				case 3: setAsSound(pendingPermLevel,
                                                RingtoneManager.TYPE_ALARM); break;
                default: break;
            }
            pendingPermRequest = -1;
            pendingPermLevel = -1;
		}
	}

    /**
     * One click listener is attached to both buttons, so it must tell them apart through the which
     * argument; cancelling with back goes to the separate cancel listener.
     */
    private void showPermissionDialog(String message,
                                      DialogInterface.OnClickListener
                                                      clickListener,
                                      DialogInterface.OnCancelListener
                                                      cancelListener)
    {
        AlertDialog.Builder builder =
            new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, clickListener)
                .setNegativeButton(android.R.string.cancel, clickListener)
                .setOnCancelListener(cancelListener);
        builder.create().show();
    }

	@Override
	public void onRequestPermissionsResult(int requestCode,
			String[] permissions, int[] grantResults) {
		switch (requestCode) {
			case 1: {
				// If request is cancelled, the result arrays are empty.
				if (grantResults.length > 0 &&
					grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					setAsSound(pendingPermLevel, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			}
			case 2: {
				// If request is cancelled, the result arrays are empty.
				if (grantResults.length > 0 &&
					grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					setAsSound(pendingPermLevel, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			}
			case 3: {
				// If request is cancelled, the result arrays are empty.
				if (grantResults.length > 0 &&
					grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					setAsSound(pendingPermLevel, RingtoneManager.TYPE_ALARM);
				}
				break;
			}
			default: {
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
			}
		}
		pendingPermRequest = -1;
		pendingPermLevel = -1;
	}

    /**
     * Stores the pending choice and asks the user to open the system write-settings screen;
     * onActivityResult checks again and continues to the storage step when settings became
     * writable.
     */
    private void requestWriteSettingsPermission(final int requestCode,
                                                final int selection) {
        pendingPermRequest = requestCode;
        pendingPermLevel = selection;

        showPermissionDialog(
            getString(R.string.write_settings_permission_request),
            new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog,
                                    int which)
                {
                    switch (which) {
                        case DialogInterface.BUTTON_POSITIVE:
                            Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
                            // The package URI is fixed text and must match the app's package for
                            // the settings screen to open on this app.
                            intent.setData(Uri.parse("package:com.mivorio.dev661033.app997082"));
                            startActivityForResult(intent, ACTIVITY_REQUEST_SYSTEM_WRITE_PERMISSION);
                            break;
                        case DialogInterface.BUTTON_NEGATIVE:
                        default:
                            // cancel
                            pendingPermRequest = -1;
                            pendingPermLevel = -1;
                            break;
                    }
                }
            },
            new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    pendingPermRequest = -1;
                    pendingPermLevel = -1;
                }
            }
        );
    }

    /**
     * Below Android 6.0 (M) there is no runtime check for writing system settings, so it counts as
     * allowed.
     */
    private boolean canWriteSettings() {
        return (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ?
                    Settings.System.canWrite(this) : true);
    }

    /**
     * Clears the task and pending item at once, then posts the dialog work to the main handler so
     * the caller's thread does not matter. It builds the title and a stream-statistics block,
     * blanks artist, album and year, and shows dialog 2.
     */
    void showTrackInfo(final AudioItem metadataFile,
                               final ShoutcastInfo info) {
        metadataTask = null;
        pendingItem = null;
        if (mainHandler != null) {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(3);

                    // Compared by reference with the shared empty instance; an empty result falls
                    // to the plain title branch.
                    if (info != null &&
                        info != ShoutcastInfo.empty())
                    {
                        String nl = System.getProperty("line.separator");

                        String infoText = "";

                        // With a song title the text is the track title, a blank line and the
                        // song, e.g. "Radio" and "Tune" give "Radio", newline, newline, "Tune".
                        if (info.getSongTitle().length() > 0) {
                            infoText = metadataFile.title + nl + nl + info.getSongTitle();
                        } else {
                            infoText = metadataFile.title;
                        }
                        trackInfoTitle = infoText;

                        // A non-zero status reads as online and 0 as offline; listener counts and
                        // bitrate follow on separate lines.
                        String status = getString(info.status != 0 ?
                                                  R.string.metadata_status_online :
                                                  R.string.metadata_status_offline);

                        infoText = status;
                        infoText += nl + getString(R.string.metadata_current_listeners,
                                    info.currentListeners, info.uniqueListeners);
                        infoText += nl + getString(R.string.metadata_peak_listeners,
                                    info.peakListeners);
                        infoText += nl + getString(R.string.metadata_max_listeners,
                                    info.maxListeners);
                        infoText += nl + getString(R.string.metadata_bitrate,
                                    info.bitrate);

                        trackInfoShoutcast = infoText;

                    } else {
                        trackInfoTitle = metadataFile.title;
                        trackInfoShoutcast = "";
                    }

                    // These sections stay hidden in the dialog, because onPrepareDialog hides any
                    // section whose text is empty.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = metadataFile.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;

                    showDialog(2);

                    isNewMetadata(metadataFile.uri);

                }
            });
        }

    }

    /**
     * True when the URL is non-null and differs from the last failed one; e.g. with lastBadHtml
     * null, any non-null URL is new.
     */
    private boolean isNewMetadata(String html) {
        return (html != null && !html.equals(lastBadHtml));
    }

    /**
     * Needs the bound cache service to resolve the path, and a non-empty file name whose file
     * exists on disk.
     */
    private boolean isCachedFileAvailable(String fileName) {
        return audioCacheService != null && fileName != null &&
                fileName.length() > 0 &&
                new File(audioCacheService.getItemPath(fileName)).exists();
    }

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		switch (id) {

            case 2: {
                trackInfoView =
                    LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                AlertDialog.Builder builder =
                    new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                    default:
                                        // Both OK and cancel clear showingTrackInfo, so the dialog
                                        // is not reopened after a later recreation.
                                        showingTrackInfo = false;
                                        break;
                                }
                            }

                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {

                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        });

                dialog = builder.create();
            } break;

            case 3: {
                ProgressDialog progressDialog =
                        new ProgressDialog(this);
                progressDialog.setMessage(
                        getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling the progress dialog stops a running lookup and removes the dialog so
                // the next request builds a fresh one; with no task running the cancel changes
                // nothing here.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (metadataTask != null) {
                            metadataTask.cancel(true); // interrupt
                            metadataTask = null;
                            pendingItem = null;
                            removeDialog(3);
                        }
                    }
                });
                dialog = progressDialog;
            } break;

            default: {
                dialog = super.onCreateDialog(id);
            } break;
        }

        return dialog;
	}


    @Override
	protected void onPrepareDialog(int id, Dialog dialog) {

        super.onPrepareDialog(id, dialog);

        if (id == 2) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView textView = null;

                textView = (TextView)trackInfoView.findViewById(R.id.title_text);
                if (textView != null) {
                    // An empty title shows the track-has-no-title string instead of a blank line.
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0)
                    {
                        textView.setText(trackInfoTitle);
                    }
                    else {
                        textView.setText(
                                getString(R.string.track_has_no_title));
                    }
                }

                View artistHeading =
                        trackInfoView.findViewById(R.id.artist_heading);
                View artistLine =
                        trackInfoView.findViewById(R.id.artist_line);
                textView = (TextView)trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0)
                {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoArtist);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                textView = (TextView)trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
                {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoAlbum);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.GONE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                textView = (TextView)trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0)
                {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoYear);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.GONE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                textView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
                {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoShoutcast);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.GONE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                textView = (TextView)trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null &&
                    trackInfoDescription.length() > 0)
                {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoDescription);
                        textView.setVisibility(View.VISIBLE);
                        final ScrollView scrollView =
                            (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // The scroll is posted so it runs after the new text is laid out;
                            // scrolling earlier would be limited by the old content height.
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0,
                                                    trackInfoScrollY);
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
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

            }
        }
        else if (id == 3) {
            // Dialog 3 starts the metadata lookup that matches the pending item's type. Each
            // callback closes this dialog and opens dialog 2.
            final AudioItem metadataFile = pendingItem;
            if (metadataFile != null) {
                // Live streams query stream metadata unless the URL failed before; a known-bad URL
                // shows the basic info immediately without a network call.
                if (metadataFile.type.isLiveStream()) {
                    // internet stream
                    if (isNewMetadata(metadataFile.uri)) {
                        pendingItem = metadataFile;
                        MetadataTask streamInfoTask = new MetadataTask(
                            new MetadataTask.LoadCallback() {
                                @Override
                                public void onLoaded(ShoutcastInfo info) {
                                    showTrackInfo(metadataFile, info);
                                }

                                @Override
                                public void onError(String url, int code) {
                                    // Only error codes -3 and -1 record the URL as bad; other
                                    // codes leave it eligible for another try.
                                    if (code == -3 || code == -1) {
                                        lastBadHtml = url;
                                    }
                                }
                            });
                        metadataTask = streamInfoTask;
                        streamInfoTask.execute(metadataFile.uri);
                    }
                    else {
                        showTrackInfo(metadataFile, ShoutcastInfo.empty());
                    }
                } else {
                    final String filename = metadataFile.uri;
                    pendingItem = metadataFile;
                    // Non-stream items use a callback tied to this activity and the item, shared
                    // by the asset and file tasks.
                    TrackInfoCallback callback = new TrackInfoLoadedListener(this, metadataFile);
                    if (metadataFile.isAsset()) {
                        AssetInfoTask assetInfoTask = new AssetInfoTask(callback);
                        metadataTask = assetInfoTask;

                        // filename is relative to the playlist's folder under the assets dir
                        try {
                            String location = filename;
                            // Asset paths are resolved under the playlist folder, falling back to
                            // the same folder the builders use; e.g. "a.mp3" becomes
                            // "Audio554065/playlist_13/a.mp3".
                            String folder = playlist != null ? playlist.folder : "Audio554065/playlist_13";
                            if (folder != null && !"".equals(folder)) {
                                location = folder + "/" + location;
                            }
                            assetInfoTask.execute(
                                getAssets().openFd(location));
                        }
                        catch (IOException e) {
                            e.printStackTrace();
                            metadataTask = null;
                            pendingItem = null;
                            if (mainHandler != null) {
                                mainHandler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        showTrackInfo(metadataFile, ShoutcastInfo.empty());
                                    }
                                });
                            }
                        }
                    }
                    else {
                        FileInfoTask fileInfoTask = new FileInfoTask(callback);
                        metadataTask = fileInfoTask;
                        fileInfoTask.execute(filename);
                    }
                }
            }
            else {
                // Without a pending item, e.g. after recreation without a saved parcel, the
                // progress dialog is simply closed.
                if (mainHandler != null) {
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            removeDialog(3);
                        }
                    });
                }
            }
        }
    }

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
			case ACTIVITY_REQUEST_SYSTEM_WRITE_PERMISSION:
				if (canWriteSettings()) {
                    if (pendingPermRequest != -1 &&
                        pendingPermLevel != -1)
                    {
                        requestStorageThenSetSound(pendingPermRequest,
                                                   pendingPermLevel);
				    }
				}
				else {
					pendingPermRequest = -1;
					pendingPermLevel = -1;
				}
				break;
			default:
				break;
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

    /**
     * With no telephony manager the device is assumed to have a radio; otherwise any phone type
     * other than NONE counts.
     */
    private boolean hasPhoneRadio() {
        TelephonyManager telephonyManager =
                (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        return (telephonyManager == null ?
                             true : telephonyManager.getPhoneType() !=
                                        TelephonyManager.PHONE_TYPE_NONE);
    }

	/**
	 * Checks in order: external storage mounted, playlist present, valid index, not a live stream,
	 * and a phone radio for ringtones. Only then SetRingtoneService gets the item, the playlist
	 * folder and the RingtoneManager type; each failed check shows its own toast instead.
	 */
	private void setAsSound(final int index, int type) {
		// check if External Storage is available
		if (isStorageMounted()) {
			if (playlist != null) {
                AudioItem song = null;
                if (playlist.isValidIndex(index)) {
                    song = playlist.getItem(index);
                }
				if (song != null) {
                    if (song.type.isLiveStream()) {
                        String name = soundTypeName(type);
                        Toast.makeText(this,
                             getString(R.string.unable_to_set_live_stream, name),
                                Toast.LENGTH_LONG).show();
                        return;
                    }
                    else {
                        if (!hasPhoneRadio() && type == RingtoneManager.TYPE_RINGTONE) {
                            String message = getString(
                                    R.string.unable_to_set_ringtone_on_wifi);
                            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                            return;
                        } else {
                            Intent intent = new Intent(this, SetRingtoneService.class);
							intent.putExtra("com.mivorio.dev661033.app997082.SetRingtoneService.AUDIO_ITEM", song);
							intent.putExtra("com.mivorio.dev661033.app997082.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            intent.putExtra("com.mivorio.dev661033.app997082.SetRingtoneService.RINGTONE_TYPE", type);
                            startService(intent);
                        }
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
            String name = soundTypeName(type);
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, name),
                           Toast.LENGTH_LONG).show();
        }

	}

    /**
     * Only the three RingtoneManager types the menu offers are accepted; any other value throws
     * IllegalArgumentException.
     */
    private String soundTypeName(int type) {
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

	private static boolean isStorageMounted() {
		String state = Environment.getExternalStorageState();
		return Environment.MEDIA_MOUNTED.equals(state);
	}

    /**
     * Builds "title (album, artist, year)" from whichever parts are non-empty, adds the URI for
     * remote tracks, and wraps the result in the listening-to string. E.g. title "Song", album
     * "LP", artist "Band" give "Song (LP, Band)". With no title only the URI is used, and an empty
     * result stays empty so callers can pick their own fallback.
     */
    private String describeTrack(AudioItem item) {
        String result = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String album = item.album;
                String artist = item.artist;
                String year = item.year;
                boolean haveAlbum = album != null && album.length() > 0;
                boolean haveArtist = artist != null && artist.length() > 0;
                boolean haveYear = year != null && year.length() > 0;
                if (haveAlbum || haveArtist || haveYear) {
                    title += " (";
                    if (haveAlbum) {
                        title += album;
                        if (haveArtist) {
                            title += ", " + artist;
                        }
                        if (haveYear) {
                            title += ", " + year;
                        }
                    } else if (haveArtist) {
                        title += artist;
                        if (haveYear) {
                            title += ", " + year;
                        }
                    } else if (haveYear) {
                        title += year;
                    }
                    title += ")";
                }
                result = title;
                if (item.isRemote()) {
                    if (result.length() > 0) {
                        result += " ";
                    }
                    result += item.uri;
                }
            } else  {
                String uri = item.uri;
                if (uri != null && uri.length() > 0) {
                    result = item.uri;
                }
            }
        }

        return (result.length() == 0) ? "" : getString(R.string.listening_to, result);
    }

    /**
     * Prefers the service's now-playing text, skipping the no-track placeholder, and adds the URI
     * of a remote current item; without a current track in the service it describes the playlist's
     * current item, and as a last resort it shares listening to the app name.
     */
    private void shareCurrentTrack() {
        String shareMessage = "";
        AudioItem track = null;
        if (audioService != null &&
            audioService.hasCurrentTrack()) {
            String title = audioService.getNowPlayingText();
            if (title != null && title.length() > 0) {
                if (!title.equals(getString(R.string.no_track))) {
                    shareMessage = getString(R.string.listening_to,title);
                }
            }
            track = audioService.getCurrentItem();
            if (track != null) {
                if (track.isRemote()) {
                    if (shareMessage.length() > 0) {
                        shareMessage += " ";
                    }
                    shareMessage += track.uri;
                }
            }
        } else if (playlist != null && playlist.getCurrentIndex() != -1) {
            AudioItem item = playlist.getCurrentItem();
            shareMessage = describeTrack(item);
        }
        if (shareMessage.length() == 0) {
            shareMessage = getString(R.string.listening_to,
                    AppInfo.getAppName(this, defaultTitleRes));
        }
        final String message = shareMessage;
        Intent sendIntent = new Intent();
        sendIntent.setAction(Intent.ACTION_SEND);
        sendIntent.setType("text/plain");
        sendIntent.putExtra(Intent.EXTRA_TEXT, message);
        startActivity(sendIntent);
    }

	@Override
	public void onClick(View view) {
		if (view != null) {
			switch (view.getId()) {
				case R.id.play:
					// Play hands the service this playlist and the current index, 0 when no
					// playlist exists, so play always resumes this screen's list.
					if (audioService != null) {
						audioService.setPlaylist(playlist);
						audioService.resumePosition = 0;
						Intent intent = new Intent(audioService.getPlayAction(), null,
                                     this, audioService.getClass());
                        intent.putExtra(INTENT_TRACK_INDEX,
                            playlist != null ? playlist.getCurrentIndex() : 0);
                        intent.putExtra(INTENT_LAST_PLAYER_TYPE, 0);
						startService(intent);
                        String op = getEventName();
                        String pvtTag = getString(R.string.Audio554065_activity_title);

					}
					break;

				case R.id.pause:
					if (audioService != null) {
						startService(new Intent(audioService.getPauseAction(),
												 null, this, audioService.getClass()));
					}
					break;

				case R.id.stop:
					if (audioService != null) {
						startService(new Intent(audioService.getStopAction(),
												 null, this, audioService.getClass()));
					}
					break;

				// When the service plays this list it moves to the previous track; otherwise only
				// the local index moves and rows are redrawn, with no sound.
				case R.id.prev:
					if (isPlayingPlaylist()) {
                        startService(new Intent(audioService.getPreviousAction(),
                             null, this, audioService.getClass()));
                    } else if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist,
                                       Toast.LENGTH_LONG).show();
                    }
                    break;

				// Same rule as previous: the service advances when it plays this list; otherwise
				// the local list advances with the MANUAL reason.
				case R.id.next:
					if (isPlayingPlaylist()) {
                        startService(new Intent(audioService.getNextAction(),
                                         null, this, audioService.getClass()));
                    } else if (playlist != null) {
                        playlist.next(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist,
                                       Toast.LENGTH_LONG).show();
                    }
                    break;

                // Toggles between SEQUENTIAL and SHUFFLE based on the resolved mode and confirms
                // with a toast.
                case R.id.indicator_shuffle:
                    if (resolveShuffleMode() ==
                            Playlist.ShuffleMode.SEQUENTIAL)
                    {
                        setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
                                getString(R.string.audio_shuffle_is_on));
                    }
                    else {
                        setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
                                getString(R.string.audio_shuffle_is_off));
                    }
                    break;

                case R.id.indicator_repeat:
                    // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, showing a toast for
                    // each step.
                    final Playlist.RepeatMode mode = resolveRepeatMode();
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
                        default:
                            break;
                    }
                    break;


				default:
					break;
			}
		}
	}

	/**
	 * With the refresh item present its action view is expanded to show progress; otherwise the
	 * request is recorded so onCreateOptionsMenu can start it.
	 */
	private void startRefreshSpinner() {
		// set menuitem on toolbar to throb
		if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
			progressStartPending = false;
		} else {
			progressStartPending = true;
		}
	}

	/**
	 * The pending request is cleared even when no menu item exists, so a spinner is not started
	 * later for a finished operation.
	 */
	private void stopRefreshSpinner() {
		// stop menuitem from throbbing
		if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		progressStartPending = false;
	}

    /**
     * Does nothing without a seek bar; otherwise either shows the service's track, position and
     * duration when it plays this list, or resets the bar to the stopped state.
     */
    private void updatePlayerUi() {

        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlayingPlaylist()) {
                seekBar.setEnabled(true);

                if (audioService.hasCurrentTrack()) {

					seekBar.setMax(audioService.getDuration());
                    // The title is taken from the service when the title view was dropped (as
                    // onStop and playTrack do), no status text is set, or the status is the
                    // no-track placeholder.
                    if (trackTitleView == null ||
                        statusText == null ||
						statusText.equals(getString(R.string.no_track)))
					{
						setTrackTitle(audioService.getNowPlayingText());
					}
					int position = audioService.getPosition();
					// A position or duration of -1 is shown as 0:00; e.g. duration 125000 is
					// passed to TimeFormatter, which formats it.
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
						// While playing, progressUpdater is started one second later and keeps
						// rescheduling itself.
						seekBar.postDelayed(progressUpdater, 1000);
					}
				} else {
					seekBar.setProgress(0);
				}

				// add touch listener
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

					@Override
					public void onProgressChanged(SeekBar seekBar, int progress,
							boolean fromUser) {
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
				updatePlayButtons(audioService.isPlaying());
			} else {
				// The stopped state disables seeking, shows play, clears both times, sets the
				// no-track title, stops blinking and redraws rows.
				seekBar.setEnabled(false);
				seekBar.setProgress(0);
				updatePlayButtons(false);
				setCurrentTime("0:00");
				setTotalTime("0:00");
				setTrackTitle(getString(R.string.no_track));
				resetBlink();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
			}
		}

	}

	/**
	 * Asks the manager to load the saved JSON playlist, passing the maximum age in milliseconds;
	 * the result comes back as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
	 */
	private void requestPlaylistLoad(long maxAge) {
		Intent intent = new Intent("com.mivorio.dev661033.app997082.Audio554065.PlaylistManager.action.LOAD",
					null, this, Audio554065_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev661033.app997082.PlaylistManager.extra.FILENAME", "Audio554065_playlist.json");
		intent.putExtra("com.mivorio.dev661033.app997082.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
		startService(intent);
	}

	/**
	 * The playlist is placed in the manager's static slot before the service starts, since the
	 * SAVE action writes whatever that slot holds.
	 */
	private void requestPlaylistSave() {
		Intent intent = new Intent("com.mivorio.dev661033.app997082.Audio554065.PlaylistManager.action.SAVE",
					null, this, Audio554065_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev661033.app997082.PlaylistManager.extra.FILENAME", "Audio554065_playlist.json");
        Audio554065_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	private void updatePlayButtons(boolean isPlaying) {
		// Pause is shown only when the service is playing this list; playing some other list shows
		// play here.
		if (isPlaying && isPlayingPlaylist()) {
			if (playButton == null) {
				playButton = (ImageButton) findViewById(R.id.play);
			}
			if (playButton != null) {
				playButton.setVisibility(View.GONE);
			}
			if (pauseButton == null) {
				pauseButton = (ImageButton) findViewById(R.id.pause);
			}
			if (pauseButton != null) {
				pauseButton.setVisibility(View.VISIBLE);
			}
		} else {
			if (playButton == null) {
				playButton = (ImageButton) findViewById(R.id.play);
			}
			if (playButton != null) {
				playButton.setVisibility(View.VISIBLE);
			}
			if (pauseButton == null) {
				pauseButton = (ImageButton) findViewById(R.id.pause);
			}
			if (pauseButton != null) {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

    /**
     * SHUFFLE keeps the current drawable and tints it with primaryColor; SEQUENTIAL and any other
     * value restore the shuffle drawable tinted with the accent colour.
     */
    private void updateShuffleIndicator(final Playlist.ShuffleMode mode) {
        ImageButton indicatorButton =
                (ImageButton)findViewById(R.id.indicator_shuffle);
        if (indicatorButton != null) {
            switch (mode) {
                case SEQUENTIAL: {
                   Drawable disabled = getResources().getDrawable(
                                                R.drawable.ic_shuffle_black_24dp);
                   indicatorButton.setImageDrawable(disabled);
                   indicatorButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
               } break;
               case SHUFFLE: {
                   indicatorButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
               } break;
               default: {
                   Drawable disabled = getResources().getDrawable(
                           R.drawable.ic_shuffle_black_24dp);
                   indicatorButton.setImageDrawable(disabled);
                   indicatorButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
               } break;
            }
        }
    }

    /**
     * ONE_TRACK switches to the repeat-one drawable; ONE_TRACK and ALL_TRACKS are tinted with
     * primaryColor, OFF and anything else with the accent colour.
     */
    private void updateRepeatIndicator(final Playlist.RepeatMode mode) {
        ImageView indicatorButton =
                (ImageView)findViewById(R.id.indicator_repeat);
        if (indicatorButton != null) {
            switch (mode) {

                case OFF: {
                    indicatorButton.setImageDrawable(
                          getResources().getDrawable(
                               R.drawable.ic_repeat_black_24dp));
                    indicatorButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                } break;
                case ONE_TRACK: {
                    indicatorButton.setImageDrawable(
                     getResources().getDrawable(
                                 R.drawable.ic_repeat_one_black_24dp));
                    indicatorButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                } break;
                case ALL_TRACKS: {
                    indicatorButton.setImageDrawable(
                            getResources().getDrawable(
                                R.drawable.ic_repeat_black_24dp));
                    indicatorButton.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                    indicatorButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                } break;
                default: {
                    indicatorButton.setImageDrawable(
                            getResources().getDrawable(
                                    R.drawable.ic_repeat_black_24dp));
                    indicatorButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                } break;
            }
        }
    }

    /**
     * Empty or null text shows nothing; otherwise the shared toast's text is replaced and shown
     * again.
     */
    private void showToast(String info) {
        if (info != null && info.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(info);
                toast.show();
            }
        }
    }

    /**
     * Text view lookups are cached on first use, so repeated position updates avoid findViewById.
     */
    private void setTotalTime(String total) {
		if (totalTimeView == null) {
			totalTimeView = (TextView) findViewById(R.id.time_total);
		}
		if (totalTimeView != null) {
			totalTimeView.setText(total);
		}
	}

	private void setCurrentTime(String current) {
		if (currentTimeView == null) {
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(current);
		}
	}

	/**
	 * statusText is updated even when the view is missing, so saved state and later comparisons
	 * see the latest title.
	 */
	private void setTrackTitle(String title) {
		statusText = title;
		if (trackTitleView == null) {
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(title);
		}
	}

	/**
	 * Only acts once the current-time view is known; otherwise there is no view to make visible
	 * again.
	 */
	private void resetBlink() {
		if (blinker != null && currentTimeView != null) {
			blinker.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Reschedules itself every 1000 ms while the service is playing; it stops when playback stops
	 * or the seek bar was dropped in onStop. A position of -1 shows 0:00.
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
						seekBar.postDelayed(this, 1000);
					}
				}
			}
		}

	};

	@Override
	protected void onUserLeaveHint() {
	}

	/**
	 * Handles service broadcasts only while the service plays this activity's list, so events from
	 * another list never change this screen.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {

            final String action = intent.getAction();

            // only interested in broadcasts while the service plays this playlist
            if (!isPlayingPlaylist()) {
                return;
            }

            if ("com.mivorio.dev661033.app997082.broadcast.STATE_CHANGED".equals(action)) {

                String state = intent.getStringExtra(
                                  "com.mivorio.dev661033.app997082.extra.STATE");
                intent.getIntExtra("com.mivorio.dev661033.app997082.extra.PLAYER_TYPE", 0);

                // The STATE extra must be the name of a PlaybackState constant, since valueOf is
                // applied to it directly.
                switch (AudioService.PlaybackState.valueOf(state)) {
                case Preparing:
                    if (audioService != null) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    updatePlayButtons(true);
                    resetBlink();
                    if (seekBar != null) {
                        seekBar.setProgress(0);
                    }
                    setCurrentTime("0:00");
                    break;
                // Stopped resets position and buttons and clears a real track title to empty,
                // while the no-track placeholder is kept.
                case Stopped:
                    if (seekBar == null) {
                        seekBar = (SeekBar) findViewById(R.id.seekbar);
                    }
                    if (seekBar != null) {
                        seekBar.setProgress(0);
                    }
                    setCurrentTime("0:00");
                    updatePlayButtons(false);
                    resetBlink();
                    if (statusText != null &&
                        !statusText.equals(getString(R.string.no_track)))
                    {
                        setTrackTitle("");
                    }
                    break;
                case Playing:
                    updatePlayerUi();
                    updatePlayButtons(true);
                    resetBlink();
                    break;
                // Paused shows the play button and starts blinking the current time.
                case Paused:
                    updatePlayButtons(false);
                    if (blinker != null) {
                        blinker.start();
                    }
                    break;
                default: break;
                }

                // Rows are redrawn after any state change so each row's playing indicator follows.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged(); // updates indicators
                }

            } else if ("com.mivorio.dev661033.app997082.broadcast.POSITION_CHANGED".equals(action)) {

				// Position updates arrive in milliseconds in SEEK_POSITION, 0 when missing, and
				// move both the bar and the time label.
				if (seekBar != null) {
					int position = intent.getIntExtra("com.mivorio.dev661033.app997082.extra.SEEK_POSITION", 0);
					seekBar.setProgress(position);
					setCurrentTime(TimeFormatter.format(position));
				}

            } else if ("com.mivorio.dev661033.app997082.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {

                // Empty text becomes the no-track placeholder; a non-empty text that arrives while
                // the service is stopped clears a real title to empty rather than showing stale
                // text.
                String nowPlaying = intent.getStringExtra(
                                "com.mivorio.dev661033.app997082.extra.NOW_PLAYING_TEXT");
                if (nowPlaying == null || nowPlaying.length() == 0) {
                    nowPlaying = getString(R.string.no_track);
                }
                else {
                    if (audioService != null &&
                        audioService.getState() ==
                            AudioService.PlaybackState.Stopped)
                    {
                        if (statusText != null &&
                            !statusText.equals(
                                    getString(R.string.no_track)))
                        {
                            nowPlaying = "";
                        }
                    }
                }
                setTrackTitle(nowPlaying);

            } else if ("com.mivorio.dev661033.app997082.broadcast.ERROR".equals(action)) {

                // Error messages from the service replace the title; a missing message leaves the
                // title as it was.
                String message = intent.getStringExtra("com.mivorio.dev661033.app997082.extra.ERROR_MESSAGE");
                if (message != null) {
                    setTrackTitle(message);
                }

            }
        }

	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
		}

	}

	/**
	 * Reconciles each playlist item's cache entry with the files on disk and with the service's
	 * playback state, returning whether any entry changed. owner is not set by a constructor and
	 * must be assigned before execute.
	 */
	final class CacheSyncTask extends AsyncTask<Void, Void, Boolean> {

        Audio554065 owner;

		@Override
		protected Boolean doInBackground(Void... params) {
			Playlist ownerPlaylist = owner.playlist;
			boolean playlistChanged = false;
			if (ownerPlaylist != null && owner.audioCacheService != null) {
				boolean cacheEnabled = CacheSettings.isCacheEnabled();
				boolean queueDownloads = CacheSettings.isAutoDownloadEnabled();
				// With a service, cache flags, queued downloads and per-item playback states are
				// all brought up to date; without one, only the cached flags are checked.
				if (owner.audioService != null) {
					boolean isPlayingList =
                               owner.playlist.isSamePlaylist(owner.audioService.getPlaylist());
                    AudioItem current = isPlayingList ?
                               owner.audioService.getCurrentItem() : AudioItem.empty();
					int length = owner.playlist.size();
					for (int i = 0; i < length && !isCancelled(); i++) {
						AudioItem item = owner.playlist.getItem(i);
						if (item != null) {
                            String fileUri = item.uri;
							boolean isCurrentTrack = item.matches(current);
							if (owner.audioCacheService.containsItem(fileUri)) {
								CacheItem cacheItem = owner.audioCacheService.getCacheItem(fileUri);
								// A cached entry whose file is missing, or any cached entry while
								// caching is off, loses its cached flag.
								if (cacheItem.cached) {
									if (!(cacheEnabled && owner.isCachedFileAvailable(cacheItem.fileName))) {
										owner.audioCacheService.setItemFlag(fileUri, false);
										playlistChanged = true;
									}
								} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									if (cacheEnabled && owner.isCachedFileAvailable(cacheItem.fileName)) {
										owner.audioCacheService.setItemFlag(fileUri, true);
                                    } else {
										owner.audioCacheService.setItemStatus(fileUri, CacheItem.CacheState.NONE);
									}
									playlistChanged = true;
                                }
								CacheItem.CacheState state = cacheItem.state;
								// Queued entries start downloading only when auto-download is on
								// and the item is remote and not a live stream.
								if (queueDownloads && state == CacheItem.CacheState.QUEUED) {
									if (item.isRemote() && !item.type.isLiveStream()) {
										owner.audioCacheService.download(item.uri);
									}
								} else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) &&
                                           (!isPlayingList || !isCurrentTrack)) {
									owner.audioCacheService.setItemStatus(fileUri, CacheItem.CacheState.STOPPED);
									playlistChanged = true;
								}
							}
							// The current track is marked STREAMING, PLAYING or PAUSED to match
							// the service; in any other state it is skipped without counting as a
							// change.
							if (isPlayingList && isCurrentTrack) {
								if (owner.audioService.isPlaying()) {
									if (owner.audioService.isStreaming()) {
										owner.audioCacheService.setItemStatus(fileUri, CacheItem.CacheState.STREAMING);
									} else {
										owner.audioCacheService.setItemStatus(fileUri, CacheItem.CacheState.PLAYING);
									}
                                }
								else {
									if (!owner.audioService.isPaused()) {
										continue;
									}
									owner.audioCacheService.setItemStatus(fileUri, CacheItem.CacheState.PAUSED);
								}
								playlistChanged = true;
							}
						}
					}
				} else {
					int length = owner.playlist.size();
					for (int i = 0; i < length && !isCancelled(); i++) {
						AudioItem item = owner.playlist.getItem(i);
						if (item != null) {
							String fileUri = item.uri;
							if (owner.audioCacheService.containsItem(fileUri)) {
								CacheItem cacheItem = owner.audioCacheService.getCacheItem(fileUri);
								if (cacheItem.cached) {
									if (cacheEnabled && owner.isCachedFileAvailable(cacheItem.fileName)) {
										continue;
									}
									owner.audioCacheService.setItemFlag(fileUri, false);
                                } else {
									if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
										continue;
									}
                                    if (cacheEnabled && owner.isCachedFileAvailable(cacheItem.fileName)) {
										owner.audioCacheService.setItemFlag(fileUri, true);
                                    } else {
										owner.audioCacheService.setItemStatus(fileUri, CacheItem.CacheState.NONE);
									}
                                }
								playlistChanged = true;
							}
						}
					}
				}
			}

			return playlistChanged;
		}

		@Override
		protected void onCancelled() {
		}

		@Override
		protected void onPostExecute(Boolean playlistChanged) {
			// Rows are redrawn only when the task finished normally and something changed.
			if (!isCancelled() && playlistChanged && owner.recyclerView != null) {
				RecyclerView.Adapter adapter = owner.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}

	}

	public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.mivorio.dev661033.app997082.SetRingtoneService.RINGTONE_SET".equals(action))
            {
            }
            else if ("com.mivorio.dev661033.app997082.SetRingtoneService.ERROR".equals(action)) {
            }
        }

    }

    /**
     * Receives playlist manager results: a loaded or expanded list replaces the local one and is
     * reconciled with the service, a missing saved list triggers expansion, and an expansion error
     * stops the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.mivorio.dev661033.app997082.Audio554065.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                final Playlist currentPlaylist = playlist;
                // Decided before the list is replaced: true when the service has no playlist or
                // holds the same playlist as the old local one.
                boolean serviceUsesPlaylist =
                    (audioService == null ?
                         false : audioService.getPlaylist() == null ?
							true : audioService.getPlaylist().isSamePlaylist(currentPlaylist));

                final Playlist.RepeatMode repeatMode =
                               resolveRepeatMode();
                final Playlist.ShuffleMode playlistMode =
                               resolveShuffleMode();

                Playlist loadedPlaylist =
                                    Audio554065_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    // Modes resolved from preferences override whatever the loaded list carried,
                    // so the user's last choice stays in force.
                    playlist.repeatMode = repeatMode;
					playlist.shuffleMode = playlistMode;
                    fixPlaylistInService(playlist);
                    refreshPlaylist();

                    updateShuffleIndicator(resolveShuffleMode());
                    updateRepeatIndicator(resolveRepeatMode());

                    // The loaded list is saved again at once so the manager's saved copy carries
                    // the current modes.
                    requestPlaylistSave();

                    // A service that was using the old list is moved to the new one, with its
                    // resume position reset.
                    if (serviceUsesPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.resumePosition = 0;
                    }

					updatePlayerUi();
					// blink the current time while paused
					if (audioService != null) {
						if (isPlayingPlaylist() && audioService.getState() ==
							AudioService.PlaybackState.Paused)
						{
							if (blinker != null) {
								blinker.start();
							}
						}
					}

                }
            }

            else if ("com.mivorio.dev661033.app997082.Audio554065.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                // no saved playlist, expand it from scratch
                expandPlaylist();
            }

            else if ("com.mivorio.dev661033.app997082.Audio554065.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                // Same handling as a load, except that no save is requested here because the
                // expand intent already asked the manager to save, and the spinner is stopped even
                // when no list came back.
                final Playlist currentPlaylist = playlist;
                boolean serviceUsesPlaylist =
                    (audioService == null ?
                        false : audioService.getPlaylist() == null ?
							true : audioService.getPlaylist().isSamePlaylist(currentPlaylist));

                final Playlist.RepeatMode repeatMode =
                                    resolveRepeatMode();
                final Playlist.ShuffleMode playlistMode =
                                    resolveShuffleMode();

                Playlist loadedPlaylist =
                                    Audio554065_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
					playlist.shuffleMode = playlistMode;
					fixPlaylistInService(playlist);
                    refreshPlaylist();
                    updateShuffleIndicator(resolveShuffleMode());
                    updateRepeatIndicator(resolveRepeatMode());
                    if (serviceUsesPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.resumePosition = 0;
                    }

                }

                stopRefreshSpinner();

            }

            else if ("com.mivorio.dev661033.app997082.Audio554065.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
            {
            }

            else if ("com.mivorio.dev661033.app997082.Audio554065.PlaylistManager.broadcast.ERROR".equals(action)) {
                // Only an expansion error needs UI work, stopping the spinner; save and load
                // errors are ignored.
                final String statusName =
                        intent.getStringExtra("com.mivorio.dev661033.app997082.PlaylistManager.extra.STATUS");
                if (statusName != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);
                    switch (status) {
                        case ERROR_SAVING: {
                        } break;
                        case ERROR_LOADING: {
                        } break;
                        case ERROR_EXPANDING: {
                            stopRefreshSpinner();
                        } break;
                        default: break;
                    }
                }
            }
        }

    }

	/**
	 * Hands the new list to the service. If the service holds an equal list, it is replaced; if it
	 * holds a different playlist, nothing changes. For the same playlist with different contents,
	 * the service's current item is located by index, then by item, then by URI, and copied as the
	 * current index. The service's state is copied in the same step.
	 */
	private void fixPlaylistInService(final Playlist appPlaylist) {
		if (audioService != null && appPlaylist != null) {
			Playlist currentList = audioService.getPlaylist();
			if (currentList != null) {
				if (!currentList.isEqualTo(playlist)) {
					if (!currentList.isSamePlaylist(appPlaylist)) {
						return;
					}
					int currentItemPosition = currentList.getCurrentIndex();
					if (currentItemPosition == -1 ||
						!AudioItem.same(
									    currentList.getItem(currentItemPosition),
										audioService.getCurrentItem()))
					{
						// search for the current item in the list
						AudioItem currentItem = audioService.getCurrentItem();
						if (currentItem != null) {
							// An item not found directly is searched again by its URI; -1 after
							// both searches leaves the current index unchanged.
							currentItemPosition = appPlaylist.indexOf(currentItem);
							if (currentItemPosition == -1) {
								currentItemPosition = appPlaylist.indexOf(currentItem.uri);
							}
						} else {
							currentItemPosition = -1;
						}
					}
					if (appPlaylist.isValidIndex(currentItemPosition)) {
						appPlaylist.setCurrentIndex(currentItemPosition);
					}
				}
				appPlaylist.playerState = audioService.getState();
			}
			audioService.setPlaylist(appPlaylist);
			audioService.resumePosition = 0;
		}
	}

    @Override
    protected final String getActivityType() {
        return "Audio";
    }

	/**
	 * -1 until onCreate reads the default display's rotation.
	 */
	private int rotation = -1;
	/**
	 * -1 means no explicit track to auto-play; onCreate sets it from the AutoPlayTrack extra, and
	 * it is cleared once the request is acted on.
	 */
	private int pendingAutoPlayIndex = -1;

}
