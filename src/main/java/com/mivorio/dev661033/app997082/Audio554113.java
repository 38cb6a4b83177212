/*
 * Runs a playlist screen for a fixed set of audio tracks: it lists the tracks, drives a bound
 * playback service, and mirrors that service's state in a seek bar, time labels, play and pause
 * buttons, and shuffle and repeat indicators. The playlist is built directly from resource arrays,
 * or, when those arrays are expandable, it is requested from a playlist manager service whose
 * load, expand and error broadcasts replace the shown playlist and hand it to the player. onStart
 * binds the player and registers three local broadcast receivers; onStop unbinds, unregisters and,
 * for expandable playlists, saves. Between those calls the activity and the service may share one
 * Playlist instance. Shuffle and repeat modes persist in a private preferences file and override a
 * loaded playlist's own modes. Context menu actions set a track as a ringtone, notification or
 * alarm sound through a permission sequence, share a line of text, or open a track info dialog
 * that a background lookup fills.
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

import com.mivorio.dev661033.app997082.AudioService.PlaybackState;
import com.mivorio.dev661033.app997082.Playlist.RepeatMode;
import com.mivorio.dev661033.app997082.Playlist.ShuffleMode;

import java.io.File;
import java.io.IOException;

/**
 * Serves as the click listener for the control buttons, and as the context menu and item click
 * listener that PlaylistAdapter calls back into, so list taps and the long-press menu both reach
 * this activity.
 */
public class Audio554113 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ContextMenuListener, PlaylistAdapter.ItemClickListener
{
	/**
	 * Dialog ids passed to showDialog, on which both onCreateDialog and onPrepareDialog switch.
	 * Showing the progress dialog starts the info lookup, and a successful lookup then shows the
	 * info dialog.
	 */
	private static final int DIALOG_AUDIO_TRACK_INFO = 2;
	private static final int DIALOG_AUDIO_TRACK_INFO_PROGRESS = 3;
	/**
	 * Request code for the system write-settings screen; onActivityResult matches it and resumes
	 * the pending sound assignment.
	 */
	private static final int REQUEST_WRITE_SETTINGS = 50;

	/**
	 * Each receiver is created and registered in onStart, then unregistered and set back to null
	 * in onStop, so a null value means not registered and guards against registering twice.
	 */
	private AudioServiceReceiver audioReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	
	private LocalBroadcastManager broadcastManager;
	
	private static boolean enabled = true;
	/**
	 * Static, so every instance of this screen shares one ad configuration; isAdEnabled asks it.
	 */
	private static MivorioActivity.AdConfig adManager = new MivorioActivity.AdConfig();
	/**
	 * Stays -1 until onCreate reads the default display's rotation.
	 */
	private int rotation = -1;

	/**
	 * -1 means not looked up yet. onCreate fills it once, and the share fallbacks use it to name
	 * the app in the listening text.
	 */
	int appNameResId = -1;
	private int toolbarBackgroundColor;
	
	/**
	 * The sound kind (1 ringtone, 2 notification, 3 alarm) and the track index, held while the
	 * permission dialog, the runtime request or the settings screen is open. The kind also serves
	 * as the permission request code. Both go back to -1 once the request is handled, refused or
	 * cancelled.
	 */
	private int pendingPermissionCode = -1;
	private int pendingPermissionTrack = -1;

	private AudioService audioService;
	private PlayerType playerType = PlayerType.STREAM;
	/**
	 * Reused by showToast, so each new message updates the text of one Toast instance instead of
	 * creating another.
	 */
	private Toast toast = null;
	
	/**
	 * View references are looked up lazily by the setters below. onStop clears trackTitleView and
	 * seekBar so they are found again after a restart.
	 */
	private ImageButton playButton;
	private ImageButton pauseButton;
	private TextView totalTimeView;
	private TextView currentTimeView;
	private SeekBar seekBar;
	private TextView trackTitleView;
	/**
	 * ARGB tints. Primary colours the main controls and active indicators; secondary colours
	 * inactive shuffle and repeat indicators. applyThemeColors recomputes both.
	 */
	private int primaryColor = 0xDFFFFFFF;
	private int secondaryColor = 0xDFFFFFFF;
	
	private boolean cacheBound;
	/**
	 * onStop cancels this task and clears it.
	 */
	private CacheSyncTask infoTask;
	
	/**
	 * serviceBound is set once the connection arrives. bindRequested is set as soon as bindService
	 * is called, so onStart does not bind again while the connection is still pending. onStop
	 * clears both after unbinding.
	 */
	private boolean serviceBound = false;
	private boolean bindRequested = false;
	/**
	 * Feature switches for the track context menu. A false value keeps the item out of the menu
	 * and also makes onContextItemSelected ignore that group.
	 */
	private boolean ringtoneAllowed = false;
	private boolean notificationAllowed = false;
	private boolean alarmAllowed = false;
	private boolean shareAllowed = true;
	private boolean shareMenuVisible = true;
	/**
	 * Blink phase for the paused time label, flipped on each blink tick.
	 */
	private boolean timeVisible = false;
	/**
	 * Created with the activity on the main thread. Lookup callbacks post dialog changes through
	 * it so those changes run there.
	 */
	private final Handler handler = new Handler();
	
	/**
	 * The list shown. It is replaced by the playlist manager's loaded or expanded playlist, and
	 * onServiceConnected swaps in the service's instance when both describe the same playlist.
	 */
	private Playlist playlist;
	private AudioCacheService cacheService;
	private PlaylistLoadTask lastInfo;
	/**
	 * When Playlist.isExpandable reports true for the track arrays, the playlist comes from the
	 * playlist manager service instead of being built in place. This flag also decides whether
	 * onRestart and onStop talk to that service.
	 */
	private boolean playlistExpandable;
	/**
	 * Together with autoPlayIndex, this records a request to start playback. Whichever of
	 * onServiceConnected or refreshPlaylistView first has both a playlist and a service consumes
	 * it.
	 */
	private boolean autoPlayPending;
	/**
	 * Set when the activity is being retained across a configuration change, and cleared again in
	 * onPause.
	 */
	private boolean retainingInstance;

	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;

	/**
	 * Track index from the launching intent's AutoPlayTrack extra, or -1 when none was given. It
	 * is reset to -1 once consumed.
	 */
	private int autoPlayIndex = -1;

	/**
	 * pendingItem is the track whose info is being looked up. It is saved in the instance state,
	 * so a recreated activity that shows the progress dialog again runs the lookup again.
	 */
	AudioItem pendingItem;
	/**
	 * The running info lookup. Cancelling the progress dialog and onDestroy both cancel it.
	 */
	TrackInfoTask pendingTask;
	/**
	 * Uri of the last live stream whose metadata lookup failed with code -3 or -1. A later lookup
	 * for that same uri skips the network and shows the info without metadata. Volatile because
	 * the metadata task's error callback writes it.
	 */
	volatile String lastBadHtml;
	/**
	 * True while the info dialog is up. It is saved so a recreated activity fills the dialog
	 * again, and the dialog's OK button and cancel both clear it.
	 */
	boolean showingTrackInfo;
	/**
	 * Last text given to setTrackTitle. It is saved and restored, and it is compared with the
	 * no_track string to decide whether a newer title may replace it.
	 */
	private String statusText;
	/**
	 * Content view of the info dialog, inflated in onCreateDialog and read by onPrepareDialog and
	 * onSaveInstanceState.
	 */
	private View trackInfoView;
	
	/**
	 * Non-null only while the options menu keeps the refresh item.
	 */
	private MenuItem refreshMenuItem;
	/**
	 * Records a spinner request made before the options menu existed; onCreateOptionsMenu starts
	 * the spin when it sees this flag.
	 */
	private boolean startProgressWhenReady;
	/**
	 * Whether the refresh action stays in the options menu. It is true for expandable playlists.
	 */
	private boolean needRefreshAction;
    
	/**
	 * Texts shown by the info dialog, filled by showTrackInfo and saved across recreation. In
	 * onPrepareDialog a null or empty field hides its whole section, except the title, which falls
	 * back to a placeholder string.
	 */
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;

	private ServiceConnection playerConnection = new ServiceConnection()
	{
		@Override
		public void onServiceConnected(ComponentName name, IBinder service)
		{
			// The binder exposes the service through serviceReference.get(), which may yield null;
			// the checks below handle that case.
			ServiceBinder binder = (ServiceBinder) service;
			audioService = (AudioService) binder.serviceReference.get();
			serviceBound = true;
			
			// Redraws the controls first, so the seek bar and buttons match the service before the
			// playlist is reconciled.
			refreshPlaybackUi();
			// When the service sits paused on this screen's playlist, the time label resumes
			// blinking.
			if (audioService != null && isCurrentPlaylistPlaying() && audioService.getState() == PlaybackState.Paused)
			{
				if (blinkTimer != null)
				{
					blinkTimer.start();
				}
			}

			if (playlist != null && audioService != null)
			{
				Playlist p = audioService.getPlaylist();
				// A non-empty service playlist that is the same playlist is adopted, so the
				// activity, the adapter and the service share one instance. A non-empty playlist
				// that belongs elsewhere is left alone, and an empty or missing one is replaced
				// with ours.
				if (p != null && p.size() != 0)
				{
					if (playlist.isSamePlaylist(p))
					{
						playlist = p;
						// Clears any saved resume point and auto-resume, so playback started from
						// this screen begins at the track start.
						audioService.resumePosition = 0;
						audioService.setAutoResume(false);
						PlaylistAdapter pa = (PlaylistAdapter) recyclerView.getAdapter();
						if (pa != null)
						{
							pa.setPlaylist(p);
						}
					}
				}
				else
				{
					audioService.setPlaylist(playlist);
					audioService.resumePosition = 0;
					audioService.setAutoResume(false);
				}
				
				// An autoplay request that refreshPlaylistView could not serve, because no service
				// was connected yet, runs here. An explicit index wins over the generic request
				// for track 0.
				if (autoPlayIndex >= 0)
				{
					playTrackAt(autoPlayIndex);
					autoPlayIndex = -1;
					autoPlayPending = false;
				}
				else if (autoPlayPending)
				{
					playTrackAt(0);
					autoPlayPending = false;
				}
			}
			
			// Both icons follow getShuffleMode and getRepeatMode, which prefer the saved
			// preferences over the playlist or service modes.
			updateShuffleIcon(getShuffleMode());
			// Set repeat icon to current state
			updateRepeatIcon(getRepeatMode());
		}
		
		@Override
		public void onServiceDisconnected(ComponentName name)
		{
			serviceBound = false;
		}
	};

	private ServiceConnection cacheConnection = new ServiceConnection()
	{
		@Override
		public void onServiceConnected(ComponentName name, IBinder service)
		{
			ServiceBinder binder = (ServiceBinder) service;
			cacheService = (AudioCacheService) binder.serviceReference.get();
			cacheBound = true;
			// Selects the current cache file before merging this screen's own cache file, so the
			// merge runs with that cache already chosen.
			cacheService.setCurrentCache("audio_cache.dat");
			cacheService.mergeCache("Audio554113_cache.dat");
		}
		
		@Override
		public void onServiceDisconnected(ComponentName name)
		{
			cacheBound = false;
			// The cached lookup result is dropped together with the connection.
			lastInfo = null;
		}
	};

	// Toggles the current time's visibility while playback is paused.
	private BlinkTimer blinkTimer = new BlinkTimer(new Runnable()
	{
		@Override
		public void run()
		{
			if (currentTimeView != null)
			{
				if (timeVisible)
				{
					currentTimeView.setVisibility(View.VISIBLE);
				}
				else
				{
					currentTimeView.setVisibility(View.INVISIBLE);
				}
				timeVisible = !timeVisible;
			}
		}
	});

	/**
	 * Reads the service position once per run and reposts itself every 1000 ms only while the
	 * service reports playing, so the updates stop on their own after a pause or stop. A position
	 * of -1 shows 0:00.
	 */
	private Runnable progressUpdater = new Runnable()
	{
		@Override
		public void run()
		{
			if (audioService != null)
			{
				if (seekBar != null)
				{
					int position = audioService.getPosition();
					if (position != -1)
					{
						seekBar.setProgress(position);
						setCurrentTime(TimeFormatter.format(position));
					}
					else
					{
						seekBar.setProgress(position);
						setCurrentTime("0:00");
					}

					if (audioService.isPlaying())
					{
						seekBar.postDelayed(progressUpdater, 1000);
					}
				}
			}
		}
	};

	@Override
	protected final String getActivityType()
	{
		return "Audio";
	}
	
	@Override
	protected final boolean isAdEnabled()
	{
		// Delegates to the shared ad configuration, passing "none" as its second argument.
		return adManager.isEnabled(this, "none");
	}

	@Override
	public final String[] getActivityClasses()
	{
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected final String getActivityTitle()
	{
		return getString(R.string.Audio554113_activity_title);
	}

	@Override
	protected final void setContentLayout()
	{
		setContentView(R.layout.audio_main);
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		broadcastManager = LocalBroadcastManager.getInstance(this);
		
		setActivityTitle(R.string.Audio554113_activity_title);
		
		// The playback controls live in a ViewStub, so they are inflated before any button lookup
		// below. With NO_ID as the inflated id, the inflated root keeps the id from its own
		// layout, which onToolbarColorsChanged later finds.
		ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
		if (stub != null)
		{
			stub.setLayoutResource(R.layout.music_controls);
			stub.setInflatedId(View.NO_ID);
			View inflated = stub.inflate();
			if (inflated == null)
			{
				stub.setVisibility(View.GONE);
			}
		}

		// Each control is optional. A layout without one simply gets no listener, and the setters
		// later look the views up again if they are still null.
		if (playButton == null)
		{
			playButton = (ImageButton) findViewById(R.id.play);
		}
		
		if (playButton != null)
		{
			playButton.setOnClickListener(this);
		}
		
		if (pauseButton == null)
		{
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		
		if (pauseButton != null)
		{
			pauseButton.setOnClickListener(this);
		}
		
		ImageButton button = (ImageButton) findViewById(R.id.prev);
		if (button != null)
		{
			button.setOnClickListener(this);	
		}
		
		button = (ImageButton) findViewById(R.id.next);
		if (button != null)
		{
			button.setOnClickListener(this);
		}

		button = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (button != null)
		{
			button.setOnClickListener(this);
		}
		
		button = (ImageButton) findViewById(R.id.indicator_repeat);
		if (button != null)
		{
			button.setOnClickListener(this);
		}
		
		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		// Marks the RecyclerView size as independent of adapter content changes, so data updates
		// do not trigger a full relayout of the list itself.
		recyclerView.setHasFixedSize(true);

		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);
		
		if (appNameResId == -1)
		{
			appNameResId = AppInfo.getAppNameResId(this);
		}
		
		// gettingTrackInfo is true when the info dialog was showing or a lookup was pending. Its
		// only use is picking maxAge further down.
		boolean gettingTrackInfo;
		if (savedInstanceState != null)
		{
			gettingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			showingTrackInfo = gettingTrackInfo;
			// These keys match those written in onSaveInstanceState.
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
			if (pendingItem != null)
			{
				gettingTrackInfo = true;
			}
			
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null)
			{
				setTrackTitle(statusText);				
			}
			
			startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}
		else
		{
			gettingTrackInfo = false;
		}
		
		// Launch extras are read only on a fresh start, so a rotation does not replay the autoplay
		// request.
		Intent startIntent = this.getIntent();
		if (startIntent != null && savedInstanceState == null)
		{
			autoPlayIndex = startIntent.getIntExtra("AutoPlayTrack", -1);
			startIntent.getBooleanExtra("fromNotification", false);
		}
		
		// Only autoPlayIndex can trigger autoplay from here; the generic request stays off.
		autoPlayPending = false;

		// When the manager is idle, the playlist is either requested from it or built locally.
		// When it is already busy, only the flags are set and the spinner is restored, because its
		// broadcast will deliver the playlist.
		if (!Audio554113_PlaylistManager.isLoadingOrExpanding(this))
		{
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio554113_track_types, R.array.Audio554113_track_files);
			
			if (playlistExpandable)
			{
				needRefreshAction = true;
				// A fresh start accepts a stored playlist up to 24 h old (24 × 60 × 60 × 1000 =
				// 86,400,000 ms). With the info dialog restored, a max age of 0 is passed instead.
				long maxAge = !showingTrackInfo && !gettingTrackInfo
						? 24 * 60 * 60 * 1000
						: 0;
				
				loadPlaylist(maxAge);
			}
			else
			{
				Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
				// The same folder and id as expandPlaylist, so both ways of building the playlist
				// produce matching playlists. The folder is also the asset path prefix used by the
				// track info lookup.
				builder.folder = "Audio554113/playlist_41";
				builder = builder.addTracks(this,
						R.array.Audio554113_track_files, 
						R.array.Audio554113_track_titles, 
						R.array.Audio554113_track_descriptions, 
						R.array.Audio554113_track_types);
				
				builder.source = Playlist.PlaylistSource.AUTOMATIC;
				builder.shuffleMode = getShuffleMode();
				builder.repeatMode = getRepeatMode();
				builder.id = this.getClass().getName();

				playlist = builder.build();
				refreshPlaylistView();
			}
		}
		else
		{
			if (savedInstanceState == null)
			{
				playlistExpandable = Playlist.isExpandable(this, R.array.Audio554113_track_types, R.array.Audio554113_track_files);
				needRefreshAction = playlistExpandable;
			}
			
			if (Audio554113_PlaylistManager.isLoadingOrExpanding(this))
			{
				startRefreshSpin();
			}
		}

		// Hardware volume keys adjust the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		AdHelper.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
		
		Display d = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
		if (d != null)
		{
			rotation = d.getRotation();
		}
		
		// -1 takes the colours from the toolbar theme.
		applyThemeColors(-1);
	}
	
	/**
	 * For color -1, the primary tint comes from the toolbar theme's text colour; when the theme
	 * attribute resolves to 0, the current primary (initially 0xDFFFFFFF) is kept. Secondary is
	 * derived from the theme text colour and primary, or equals primary without a theme. SRC_IN
	 * replaces each icon's colour but keeps its alpha.
	 */
	private void applyThemeColors(int color)
	{
		if (color == -1)
		{
			int theme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
			if (theme != 0)
			{
				this.primaryColor = ThemeUtils.getControlColor(ThemeUtils.getTextColor(this, theme)); 
			}
		}
		else
		{
			this.primaryColor = color;
		}
		
		secondaryColor = this.primaryColor;
		int theme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
		if (theme != 0)
		{
			secondaryColor = ThemeUtils.getSecondaryColor(ThemeUtils.getTextColor(this, theme), this.primaryColor);
		}

		ImageView iv = (ImageView) findViewById(R.id.play);
		if (iv != null)
		{
			iv.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}
		iv = (ImageView) findViewById(R.id.pause);
		if (iv != null)
		{
			iv.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}
		
		TextView tv = (TextView) findViewById(R.id.track_title);
		if (tv != null)
		{
			tv.setTextColor(primaryColor);
		}
		tv = (TextView) findViewById(R.id.time_current);
		if (tv != null)
		{
			tv.setTextColor(primaryColor);
		}
		iv = (ImageView) findViewById(R.id.prev);
		if (iv != null)
		{
			iv.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}

		iv = (ImageView) findViewById(R.id.next);
		if (iv != null)
		{
			iv.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}

		iv = (ImageView) findViewById(R.id.indicator_shuffle);
		if (iv != null)
		{
			iv.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
		}
		
		iv = (ImageView) findViewById(R.id.indicator_repeat);
		if (iv != null)
		{
			iv.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
		}
		
		tv = (TextView) findViewById(R.id.time_total);
		if (tv != null)
		{
			tv.setTextColor(primaryColor);
		}
	}
	
	@Override
	protected final void onToolbarColorsChanged(int backgroundColor, int textColor)
	{
		// -1 leaves the controls' background as it is. The text color becomes the controls'
		// foreground color, and -1 again falls back to the theme.
		if (backgroundColor != -1)
		{
			toolbarBackgroundColor = backgroundColor;
			LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
			if (layout != null)
			{
				layout.setBackgroundColor(toolbarBackgroundColor);
			}
		}
		
		applyThemeColors(textColor);		
	}

	private static String getEventPrefix()
	{
		// Lowercasing gives "audio", so the result is "audio_event".
		return "Audio".toLowerCase() + "_event";
	}

	@Override
	public void onStart()
	{
		super.onStart();

		// The preferred player type is read again on every start.
		playerType = PodcastPreferences.getPlayerType(this);

		if (!serviceBound && !bindRequested)
		{
			bindRequested = true;
			// BIND_AUTO_CREATE creates the service if it is not running. The extras mark this as a
			// start request for player type 0.
			Intent service = new Intent("com.mivorio.dev661033.app997082.audio.action.START", null, this, AudioService.class);
			service.putExtra("com.mivorio.dev661033.app997082.extra.PLAYER_TYPE", 0);
			bindService(service, playerConnection, Context.BIND_AUTO_CREATE);
		}
		
		// Each registration is guarded by its null field, so onStart never registers the same
		// receiver twice without an onStop between.
		if (audioReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.mivorio.dev661033.app997082.broadcast.STATE_CHANGED");
			filter.addAction("com.mivorio.dev661033.app997082.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.mivorio.dev661033.app997082.broadcast.POSITION_CHANGED");
			filter.addAction("com.mivorio.dev661033.app997082.broadcast.TRACK_CHANGED");
			filter.addAction("com.mivorio.dev661033.app997082.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			audioReceiver = new AudioServiceReceiver();
			if (audioReceiver != null)
			{
				broadcastManager.registerReceiver(audioReceiver, filter);
			}
		}

		if (ringtoneReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.mivorio.dev661033.app997082.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.mivorio.dev661033.app997082.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null)
			{
				broadcastManager.registerReceiver(ringtoneReceiver, filter);
			}
		}

		if (playlistReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.mivorio.dev661033.app997082.Audio554113.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.mivorio.dev661033.app997082.Audio554113.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.mivorio.dev661033.app997082.Audio554113.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.mivorio.dev661033.app997082.Audio554113.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.mivorio.dev661033.app997082.Audio554113.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null)
			{
				broadcastManager.registerReceiver(playlistReceiver, filter);
			}
		}

		// Redraws the controls with whatever service reference is currently held. When the service
		// does not hold this playlist, the controls show the idle no-track state.
		refreshPlaybackUi();
	}

	/**
	 * On coming back from stopped, an expandable playlist is brought up to date from the manager's
	 * status. EXPANDED triggers a new expansion, and SAVED reloads the file with a 24 h max age.
	 * Any other status leaves the playlist unchanged.
	 */
	@Override
	protected void onRestart()
	{
		super.onRestart();
		if (playlistExpandable)
		{
			AdHelper.refresh();
			PlaylistStatus status = Audio554113_PlaylistManager.getStatus(this);
			if (status == PlaylistStatus.EXPANDED)
			{
				expandPlaylist();
			}
			else if (status == PlaylistStatus.SAVED)
			{
				long maxAge = 24 * 60 * 60 * 1000;
				loadPlaylist(maxAge);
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
		// Saves the list scroll position, along with the player state and current track index.
		saveListPosition();
		retainingInstance = false;
	}
	
	@Override
	public final void reloadAds()
	{
		super.reloadAds();
		AdHelper.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}

	@Override
	public void onStop()
	{
		super.onStop();
		
		// Writes the playlist out unless the manager is already saving or expanding, which avoids
		// a second save running over it.
		if (playlistExpandable)
		{
			if (!Audio554113_PlaylistManager.isSavingOrExpanding(this))
			{
				savePlaylist();
			}
		}

		if (infoTask != null)
		{
			infoTask.cancel(true);
			infoTask = null;
		}

		// Unbinding also covers a bind that was requested but never connected. Both flags are
		// cleared so the next onStart binds again.
		if (serviceBound || bindRequested)
		{
			unbindService(playerConnection);
			serviceBound = false;
			bindRequested = false;
		}

		stopBlinking();

		if (audioReceiver != null)
		{
			broadcastManager.unregisterReceiver(audioReceiver);
			audioReceiver = null;
		}

		if (ringtoneReceiver != null)
		{
			broadcastManager.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}

		if (playlistReceiver != null)
		{
			broadcastManager.unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}

		// These references are looked up fresh after the restart.
		trackTitleView = null;
		seekBar = null;

		// Collapses the spinner and drops any pending spin request.
		stopRefreshSpin();
	}

	@Override
	public void onDestroy()
	{
		// Cancels the lookup and clears the references before super.onDestroy, so a late callback
		// finds no pending item.
		if (pendingTask != null)
		{
			pendingTask.cancel(true);
			pendingTask = null;
		}
		
		pendingItem = null;
		audioService = null;
		super.onDestroy();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance()
	{
		// Set while the activity is retained across a configuration change; onPause clears it.
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
		if (pendingItem != null)
		{
			outState.putParcelable("GettingTrackInfo", pendingItem);
		}
			
		outState.putString("LastBad7Html", lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		
		// The scroll offset is read from the live dialog only while it shows. Otherwise the key is
		// absent and onCreate falls back to 0.
		if (showingTrackInfo && trackInfoView != null)
		{
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null)
			{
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
	protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
		super.onRestoreInstanceState(savedInstanceState);
	}

	private void expandPlaylist()
	{
		// Puts a playlist built without tracks, but with the same folder, modes and id, into the
		// manager, then passes the resource array ids for the manager to fill it.
		// SAVE_AFTER_EXPANDING asks the manager to save the result. The outcome arrives as an
		// EXPANDED or ERROR broadcast.
		Intent intent = new Intent("com.mivorio.dev661033.app997082.Audio554113.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio554113_PlaylistManager.class);

		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
		builder.folder = "Audio554113/playlist_41";
		builder.source = Playlist.PlaylistSource.AUTOMATIC;
		builder.shuffleMode = getShuffleMode();
		builder.repeatMode = getRepeatMode();
		builder.id = getClass().getName();
		Audio554113_PlaylistManager.setCurrentPlaylist(builder.build());

		intent.putExtra("com.mivorio.dev661033.app997082.PlaylistManager.extra.FILES_RES_ID", R.array.Audio554113_track_files);
		intent.putExtra("com.mivorio.dev661033.app997082.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio554113_track_titles);
		intent.putExtra("com.mivorio.dev661033.app997082.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio554113_track_descriptions);
		intent.putExtra("com.mivorio.dev661033.app997082.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio554113_track_types);
		intent.putExtra("com.mivorio.dev661033.app997082.PlaylistManager.extra.FILENAME", "Audio554113_playlist.json");
		intent.putExtra("com.mivorio.dev661033.app997082.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

		startService(intent);

		// The spinner runs until a broadcast stops it.
		startRefreshSpin();
	}

	private void refreshPlaylistView()
	{
		if (recyclerView == null)
		{
			return;
		}

		// The first call creates the adapter; later calls hand the current playlist to the
		// existing one.
		RecyclerView.Adapter adapter = recyclerView.getAdapter();
		
		if (adapter == null)
		{
			recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio554113));
		}
		else
		{
			PlaylistAdapter pa = (PlaylistAdapter) adapter;
			if (pa != null)
			{
				pa.setPlaylist(playlist);
			}
		}

		// Scrolls back to the saved position before any autoplay.
		restoreListPosition();
		if (playlist != null && audioService != null)
		{
			// Autoplay starts only when the service is stopped, or is paused on some other
			// playlist. A playing service, or one paused on this playlist, is left alone, but the
			// request is still consumed. For example, with autoPlayIndex 3 and the service paused
			// on this playlist, nothing plays and the index becomes -1.
			if (autoPlayIndex >= 0)
			{
				boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist))
				{
					playTrackAt(autoPlayIndex);
				}
				
				autoPlayIndex = -1;
			}
			else
			{
				if (!autoPlayPending)
				{
					return;
				}
				
				boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist))
				{
					playTrackAt(0);
				}
			}
			autoPlayPending = false;
		}
	}

	@Override
	public final void onItemClick(int position)
	{
		// Negative positions, such as -1, are ignored.
		if (position < 0)
		{
			return;
		}
		playTrackAt(position);
		getEventPrefix();
		getString(R.string.Audio554113_activity_title);
	}

	private void playTrackAt(int position)
	{
		if (playlist != null)
		{
			// The playlist index is updated before the item lookup, so the playlist handed to the
			// service already points at the chosen track.
			playlist.setCurrentIndex(position);
		}

		PlaylistAdapter pa = (PlaylistAdapter) recyclerView.getAdapter();
		// The item comes from the adapter. Without an adapter, or for a position it cannot
		// resolve, nothing is sent to the service.
		AudioItem item = pa != null ? (AudioItem) pa.getItem(position) : null;
		
		if (item == null)
		{
			return;
		}

		if (audioService != null)
		{
			audioService.setPlaylist(playlist);
			audioService.resumePosition = 0;
			audioService.setAutoResume(false);
			
			// startService delivers the play command with the track index and keeps the service
			// running beyond the binding. If the connection is gone, the same intent is also used
			// to bind again.
			Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			intent.putExtra("com.mivorio.dev661033.app997082.extra.TRACK_INDEX", position);
			startService(intent);

			// Clearing the title view lets refreshPlaybackUi pass its title check and show the new
			// now-playing text.
			trackTitleView = null;

			if (!serviceBound)
			{
				bindRequested = true;
				bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
			}
			else
			{
				refreshPlaybackUi();
			}
		}
	}

	private SharedPreferences getPrefs()
	{
		// A named private file for the shuffle and repeat modes, kept apart from getPreferences,
		// which holds this activity's list position.
		return getSharedPreferences("com.mivorio.dev661033.app997082.AudioActivity", Context.MODE_PRIVATE);
	}

	/**
	 * Applies the mode to the service, the playlist and the icon, then persists it. commit writes
	 * synchronously. A null or empty message shows no toast; menu choices pass null.
	 */
	private void setRepeatMode(RepeatMode repeat, String message)
	{
		if (audioService != null)
		{
			audioService.setRepeatMode(repeat);
		}

		if (playlist != null)
		{
			playlist.repeatMode = repeat;
		}

		updateRepeatIcon(repeat);

		SharedPreferences prefs = getPrefs();
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				editor.putString("REPEAT_MODE", repeat.name());
				editor.commit();
			}
		}

		if (message != null && message.length() > 0)
		{
			showToast(message);
		}
	}

	private void setShuffleMode(ShuffleMode shuffle, String message)
	{
		if (playlist != null)
		{
			playlist.shuffleMode = shuffle;
			// Only the switch to SHUFFLE reorders the playlist. Returning to SEQUENTIAL just
			// changes the mode field here.
			if (shuffle == ShuffleMode.SHUFFLE)
			{
				playlist.shuffle();
			}
		}

		Playlist p = audioService != null ? audioService.getPlaylist() : null;
		if (p != null)
		{
			p.shuffleMode = shuffle;
			if (shuffle == ShuffleMode.SHUFFLE)
			{
				// The service playlist is shuffled when the activity has no playlist, or when
				// hasSameOrder(playlist) is false.
				if (playlist != null ? !p.hasSameOrder(playlist) : true)
				{
					p.shuffle();
				}
			}
		}

		updateShuffleIcon(shuffle);
		SharedPreferences prefs = getPrefs();
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				editor.putString("PLAYLIST_MODE", shuffle.name());
				editor.commit();
			}
		}
		if (message != null && message.length() > 0)
		{
			showToast(message);
		}
	}

	private RepeatMode getRepeatMode()
	{
		// Because the saved lookup defaults to OFF, the playlist and service fallbacks below apply
		// only when getPrefs returns null.
		RepeatMode repeat = getSavedRepeatMode();
		if (repeat == null)
		{
			if (playlist != null)
			{
				repeat = playlist.repeatMode;
			}
			else if (audioService != null)
			{
				repeat = audioService.getRepeatMode();
			}
			else
			{
				repeat = RepeatMode.OFF;
			}
		}
		return repeat;
	}
	
	private ShuffleMode getShuffleMode()
	{
		ShuffleMode shuffle = getSavedShuffleMode();
		if (shuffle == null)
		{
			if (playlist != null)
			{
				shuffle = playlist.shuffleMode;
			}
			else if (audioService != null)
			{
				shuffle = audioService.getShuffleMode();
			}
			else
			{
				shuffle = ShuffleMode.SEQUENTIAL;
			}
		}
		return shuffle;
	}

	private RepeatMode getSavedRepeatMode()
	{
		RepeatMode repeat = null;
		SharedPreferences prefs = getPrefs();
		if (prefs != null)
		{
			// valueOf throws IllegalArgumentException if the stored string is not a RepeatMode
			// name. The same holds for the shuffle lookup below.
			repeat = RepeatMode.valueOf(prefs.getString("REPEAT_MODE", RepeatMode.OFF.name()));
		}
		return repeat;
	}

	private ShuffleMode getSavedShuffleMode()
	{
		ShuffleMode shuffle = null;
		SharedPreferences prefs = getPrefs();
		if (prefs != null)
		{
			shuffle = ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", ShuffleMode.SEQUENTIAL.name()));
		}
		return shuffle;
	}
	
	private void restoreListPosition()
	{
		SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
		if (prefs != null)
		{
			int index = prefs.getInt("listIndex", 0);
			if (layoutManager != null)
			{
				layoutManager.scrollToPosition(index);
			}
		}
	}

	private void saveListPosition()
	{
		if (layoutManager != null)
		{
			// -1 means no row is fully visible, and it is stored as 0. The playlist's state and
			// current index go into the same commit.
			int index = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (index == -1)
			{
				index = 0;
			}
			SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
			if (prefs != null)
			{
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null)
				{
					editor.putInt("listIndex", index);

					if (playlist != null)
					{
						editor.putString("playerState", playlist.playerState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);

		// When sharing is visible, the share item is forced onto the toolbar with its icon;
		// otherwise it is removed.
		if (shareMenuVisible)
		{
			MenuItem item = menu.findItem(R.id.share);
			if (item != null)
			{
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (item != null)
				{
					item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					item.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else
		{
			menu.removeItem(R.id.share);
		}

		// The refresh item is kept only for expandable playlists. A spin requested before the menu
		// existed starts as soon as refreshMenuItem is known.
		if (needRefreshAction)
		{
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (startProgressWhenReady)
			{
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

	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		MenuItem shuffleMenuItem = menu.findItem(R.id.shuffle_mode);
		MenuItem item;
		SubMenu subMenu;
		if (shuffleMenuItem != null)
		{
			subMenu = shuffleMenuItem.getSubMenu();
			if (subMenu != null)
			{
				// The submenu radio item follows the saved mode. Any repeat mode without its own
				// case falls back to the off item.
				int id = getShuffleMode() == ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
				item = subMenu.findItem(id);
				if (item != null)
				{
					item.setChecked(true);
				}
			}
		}

		MenuItem repeatMenuItem = menu.findItem(R.id.repeat_mode);
		if (repeatMenuItem != null)
		{
			subMenu = repeatMenuItem.getSubMenu();
			if (subMenu != null)
			{
				RepeatMode repeatMode = getRepeatMode();
				int id;
				switch (repeatMode)
				{
					default:
					case OFF:
						id = R.id.repeat_mode_off;
						break;

					case ONE_TRACK:
						id = R.id.repeat_mode_single;
						break;

					case ALL_TRACKS:
						id = R.id.repeat_mode_all;
						break;
				}
				item = subMenu.findItem(id);
				if (item != null)
				{
					item.setChecked(true);
				}
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean handled = false;

		switch (item.getItemId())
		{
		case R.id.goto_current_track:
			// Scrolls to the playlist's current track, or shows a toast when there is none.
			if (playlist != null && playlist.getCurrentIndex() != -1)
			{
				layoutManager.scrollToPosition(playlist.getCurrentIndex());
			}
			else
			{
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
			}
			handled = true;
			break;

		case R.id.refresh:
			// Saves the scroll position before a manual re-expansion replaces the list.
			saveListPosition();
			expandPlaylist();
			getEventPrefix();
			getString(R.string.Audio554113_activity_title);
			handled = true;
			break;

		case R.id.share:
		{
			String message;
			String title = "";

			// The share text prefers the service's now-playing text, unless it equals no_track,
			// and adds the item's uri for remote items. With no current service track it uses the
			// playlist's current item, and with nothing at all it falls back to the app's name.
			if (audioService != null && audioService.hasCurrentTrack())
			{
				String audioTitle = audioService.getNowPlayingText();
				if (audioTitle != null && audioTitle.length() > 0
						&& !audioTitle.equals(getString(R.string.no_track)))
				{
					title = getString(R.string.listening_to, audioTitle);
				}

				AudioItem currentItem = audioService.getCurrentItem();
				if (currentItem != null && currentItem.isRemote())
				{
					if (title.length() > 0)
					{
						title += " ";
					}
					title += currentItem.uri;
				}
			}
			else if (playlist != null && playlist.getCurrentIndex() != -1)
			{
				title = getListeningText(playlist.getCurrentItem());
			}

			if (title.length() == 0)
			{
				message = getString(R.string.listening_to, AppInfo.getAppName(this, appNameResId)); 
			}
			else
			{
				message = title;
			}
			
			Intent intent = new Intent(Intent.ACTION_SEND);
			intent.setType("text/plain");
			intent.putExtra(Intent.EXTRA_TEXT, message);
			startActivity(intent);

			handled = true;
			break;
		}

		case R.id.shuffle_mode_on:
			setShuffleMode(ShuffleMode.SHUFFLE, null);
			break;

		case R.id.shuffle_mode_off:
			setShuffleMode(ShuffleMode.SEQUENTIAL, null);
			break;

		case R.id.repeat_mode_single:
			// Repeat choices apply only when a playlist exists; otherwise the selection passes to
			// super.
			if (playlist != null)
			{
				setRepeatMode(RepeatMode.ONE_TRACK, null);
				handled = true;
			}
			break;

		case R.id.repeat_mode_all:
			if (playlist != null)
			{
				setRepeatMode(RepeatMode.ALL_TRACKS, null);
				handled = true;
			}
			break;

		case R.id.repeat_mode_off:
			if (playlist != null)
			{
				setRepeatMode(RepeatMode.OFF, null);
				handled = true;
			}
			break;

		case R.id.stop:
			if (audioService != null)
			{
				// Stops playback through the service's stop action.
				startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
			}
			handled = true;
			break;
		}

		return handled || super.onOptionsItemSelected(item);
	}

	/**
	 * True whenever the service holds the same playlist as this screen, whether it is playing,
	 * paused or stopped. Many checks use it to tell whether service events concern this screen.
	 */
	private boolean isCurrentPlaylistPlaying()
	{
		return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
	}
	
	@Override
	public final void onCreateItemContextMenu(ContextMenu menu, int trackIndex)
	{
		// Invalid indices get no menu. Each item's id carries the track index and its group names
		// the action: 6 info, 1 ringtone, 2 notification, 3 alarm, 4 share. onContextItemSelected
		// reads both back.
		if (playlist == null || !playlist.isValidIndex(trackIndex))
		{
			return;
		}
		
		AudioItem item = playlist.getItem(trackIndex);
		if (item != null)
		{
			menu.setHeaderTitle(item.title);
			menu.add(6, trackIndex, 0, R.string.audio_context_menu_track_info);
		}
		else
		{
			menu.setHeaderTitle(R.string.audio_context_menu_title);
		}
		
		if (ringtoneAllowed)
		{
			// The ringtone choice also requires telephony.
			if (isPhoneDevice())
			{
				menu.add(1, trackIndex, 0, R.string.audio_context_menu_ringtone);
			}
		}
		
		if (notificationAllowed)
		{
			menu.add(2, trackIndex, 0, R.string.audio_context_menu_notification_sound);
		}
		
		if (alarmAllowed)
		{
			menu.add(3, trackIndex, 0, R.string.audio_context_menu_alarm_sound);
		}
		
		if (shareAllowed)
		{
			menu.add(4, trackIndex, 0, R.string.audio_context_menu_share);
		}
	}
	
	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		AudioItem ai;
		// The item id is the track index from onCreateItemContextMenu; -1 goes straight to super.
		int position = item.getItemId();
		
		if (position == -1) return super.onContextItemSelected(item);
		
		int ItemGroup = item.getGroupId();
		switch (ItemGroup)
		{
		case 1:
			if (ringtoneAllowed)
			{
				// Groups 1 to 3 need the system write-settings permission first. When it is
				// missing, the user is sent to the settings screen, and the storage step follows
				// in onActivityResult.
				if (canWriteSettings())
				{
					requestStorageAndSet(1, position);
				}
				else
				{
					requestSettingsAndSet(1, position);
				}
			}
			break;
			
		case 2:
			if (notificationAllowed)
			{
				if (canWriteSettings())
				{
					requestStorageAndSet(2, position);
				}
				else
				{
					requestSettingsAndSet(2, position);
				}
			}
			break;

		case 3:
			if (alarmAllowed)
			{
				if (canWriteSettings())
				{
					requestStorageAndSet(3, position);
				}
				else
				{
					requestSettingsAndSet(3, position);
				}
			}
			break;

		case 4:
			Intent share = null;
			if (shareAllowed)
			{
				String message;
				if (playlist != null)
				{
					ai = playlist.getItem(position);
					if (ai != null)
					{
						String title = getListeningText(ai);
						if (title.length() == 0)
						{
							message = getString(R.string.listening_to, AppInfo.getAppName(this, appNameResId)); 
						}
						else
						{
							message = title;
						}
						
						share = new Intent(Intent.ACTION_SEND);
						share.setType("text/plain");
						share.putExtra(Intent.EXTRA_TEXT, message);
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
				
				if (share != null)
				{
					startActivity(share);
				}
			}
			break;

		case 6:
			if (playlist != null)
			{
				AudioItem trackItem = playlist.getItem(position);
				if (trackItem != null)
				{
					// Recording pendingItem before showDialog is required, because preparing the
					// progress dialog reads it to start the lookup.
					pendingItem = trackItem;
					showDialog(DIALOG_AUDIO_TRACK_INFO_PROGRESS);
				}
			}
			break;

		case 11:
			// Download and play
			if (playlist != null)
			{
				ai = playlist.getItem(position);
				// Download and play applies only to remote items that are not live streams.
				if (ai != null && ai.isRemote() && !ai.type.isLiveStream())
				{
					// Separate request codes from IdGenerator keep the two PendingIntents
					// distinct, so one cannot replace the other.
					int requestCode = IdGenerator.next();
					Playlist p = playlist;
					String title = ai.title;

					Intent queueIntent = new Intent("com.mivorio.dev661033.app997082.audio.action.PLAY", null, this, AudioService.class);
					queueIntent.putExtra("com.mivorio.dev661033.app997082.extra.TRACK_INDEX", position);
					queueIntent.putExtra("com.mivorio.dev661033.app997082.extra.PLAYER_TYPE", 0);
					
					if (p != null)
					{
						queueIntent.putExtra("com.mivorio.dev661033.app997082.extra.PLAYLIST_ID", p.id);
					}
					
					queueIntent.putExtra("com.mivorio.dev661033.app997082.extra.PLAYLIST_MANAGER_PREFIX", Audio554113_PlaylistManager.getActionPrefix());
					
					if (title != null && !title.isEmpty())
					{
						queueIntent.putExtra("com.mivorio.dev661033.app997082.extra.TITLE", title);
					}
					
					// A pending service intent that reloads the saved playlist file is attached to
					// the play intent.
					Intent playlistManager = Audio554113_PlaylistManager.createLoadIntent(this, "Audio554113_playlist.json");
					queueIntent.putExtra("com.mivorio.dev661033.app997082.extra.PLAYLIST_LOAD_INTENT",
								PendingIntent.getService(this, IdGenerator.next(), playlistManager, 0));
					
					PendingIntent pending = PendingIntent.getService(this, requestCode, queueIntent, 0);
					
					if (pending != null)
					{
						// With a connected cache service the download starts directly with the
						// pending play intent. Otherwise a DOWNLOAD intent carries the uri, the
						// autoplay flag and the same pending intent.
						if (cacheService != null)
						{
							cacheService.startDownload(ai.uri, false, true, pending);
						}
						else
						{
							Intent downloadIntent = new Intent("com.mivorio.dev661033.app997082.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
							downloadIntent.putExtra("com.mivorio.dev661033.app997082.extra.FROM_URI", ai.uri);
							downloadIntent.putExtra("com.mivorio.dev661033.app997082.extra.AUTOPLAY", true);
							downloadIntent.putExtra("com.mivorio.dev661033.app997082.extra.AUTOPLAY_INTENT", pending);
							startService(downloadIntent);
						}
						getEventPrefix();
						getString(R.string.Audio554113_activity_title);
					}
					else
					{
						Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
					}
				}
			}
			break;

		case 12:
			// Only add to the download queue
			if (playlist != null)
			{
				ai = playlist.getItem(position);
				if (ai != null && ai.isRemote() && !ai.type.isLiveStream())
				{
					if (cacheService != null)
					{
						cacheService.download(ai.uri);
					}
					else
					{
						Intent downloadIntent = new Intent("com.mivorio.dev661033.app997082.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
						downloadIntent.putExtra("com.mivorio.dev661033.app997082.extra.FROM_URI", ai.uri);
						downloadIntent.putExtra("com.mivorio.dev661033.app997082.extra.AUTOPLAY", false);
						startService(downloadIntent);
					}
				}
			}
			break;
			
		case 13:
			// Remove from the download queue
			if (playlist != null && cacheService != null)
			{
				ai = playlist.getItem(position);
				if (ai != null)
				{
					cacheService.cancelDownload(ai.uri);
				}
			}
			break;

		case 14:	//Play now
			playTrackAt(position);
			getEventPrefix();
			getString(R.string.Audio554113_activity_title);
			break;

		case 15:	//Restart from beginning
			playTrackAt(position);
			getEventPrefix();
			getString(R.string.Audio554113_activity_title);
			break;

		case 16:	//Pause
			if (audioService != null && playlist != null)
			{
				// Pause and stop act only when the service holds this playlist and the chosen row
				// is its current track.
				if (isCurrentPlaylistPlaying() && playlist.isCurrentIndex(position))
				{
					audioService.resumePosition = 0;
					audioService.setAutoResume(false);
					
					startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
				}
			}
			break;
			
		case 17:	//Stop
			if (audioService != null && playlist != null)
			{
				if (isCurrentPlaylistPlaying() && playlist.isCurrentIndex(position))
				{
					audioService.resumePosition = 0;
					audioService.setAutoResume(false);
					
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				}
			}
			break;
			
		case 18:	//Reset a partial download
			if (audioService != null && playlist != null)
			{
				boolean changed = false;
				// For the current track, playback also returns to position 0. Any other track only
				// has its cached progress reset, which needs the cache service. The list is
				// redrawn only after a change.
				if (isCurrentPlaylistPlaying() && playlist.isCurrentIndex(position))
				{
					audioService.resumePosition = 0;
					audioService.setAutoResume(false);
					audioService.seekTo(0);
					
					if (cacheService != null)
					{
						cacheService.setItemProgress(playlist.getUri(position), 0);
					}
					changed = true;
				}
				else if (cacheService != null)
				{
					cacheService.setItemProgress(playlist.getUri(position), 0);
					changed = true;
				}
				
				if (changed)
				{
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null)
					{
						adapter.notifyDataSetChanged();
					}
				}
			}
			break;
			
		case 19:
			// Remove from cache
			if (playlist != null)
			{
				AudioItem trackItem = playlist.getItem(position);
				if (trackItem != null)
				{
					// Deletes directly through the connected cache service, or sends a DELETE
					// intent when no connection exists.
					if (cacheService != null)
					{
						cacheService.deleteCacheFile(trackItem.uri);
					}
					else
					{
						Intent deleteIntent = new Intent("com.mivorio.dev661033.app997082.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
						deleteIntent.putExtra("com.mivorio.dev661033.app997082.extra.FROM_URI", trackItem.uri);
						startService(deleteIntent);
					}
				}
			}
			break;
			
		default:
			return super.onContextItemSelected(item);
		}

		return true;
	}
	
	/**
	 * Stores the request first, because the rationale dialog and the permission result both
	 * continue from the fields. Without the storage permission, it shows a rationale or asks
	 * directly, using the sound kind as the request code. With the permission granted, the sound
	 * is set at once: kind 2, for example, maps to TYPE_NOTIFICATION.
	 */
	private void requestStorageAndSet(int sound, int trackIndex)
	{
		pendingPermissionCode = sound;
		pendingPermissionTrack = trackIndex;
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
		{
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
			{
				showPermissionDialog(getString(R.string.file_save_permission_request),
						new DialogInterface.OnClickListener()
						{
							@Override
							public void onClick(DialogInterface dialog, int which)
							{
								switch (which)
								{
								case DialogInterface.BUTTON_POSITIVE:
									ActivityCompat.requestPermissions(Audio554113.this, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingPermissionCode);
									break;

								case DialogInterface.BUTTON_NEGATIVE:
									//Fall through
								default:
									// Declining drops the pending request.
									pendingPermissionCode = -1;
									pendingPermissionTrack = -1;
									break;
								}
							}
						},
						new DialogInterface.OnCancelListener()
						{
							@Override
							public void onCancel(DialogInterface dialog)
							{
								pendingPermissionCode = -1;
								pendingPermissionTrack = -1;
							}
						}
						);
			}
			else
			{
				ActivityCompat.requestPermissions(this, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, sound);
			}
		}
		else
		{
			switch (sound)
			{
			case 1:
				setAsSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
				break;

			case 2:
				setAsSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
				break;

			case 3:
				setAsSound(trackIndex, RingtoneManager.TYPE_ALARM);
				break;
			}
			pendingPermissionCode = -1;
			pendingPermissionTrack = -1;
		}
	}
	
	private void showPermissionDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener)
	{
		// Both buttons share one listener, which tells them apart by the which argument.
		// Dismissing with back goes to the cancel listener.
		new AlertDialog.Builder(this)
			.setMessage(message)
			.setPositiveButton(android.R.string.ok, listener)
			.setNegativeButton(android.R.string.cancel, listener)
			.setOnCancelListener(cancelListener)
			.create()
			.show();
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults)
	{
		// Request codes 1 to 3 are the sound kinds passed to requestPermissions. Only the first
		// result is checked, and the pending fields are cleared afterwards in every case.
		switch (requestCode)
		{
		case 1:
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
			{
				setAsSound(pendingPermissionTrack, RingtoneManager.TYPE_RINGTONE);
			}
			break;
			
		case 2:
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
			{
				setAsSound(pendingPermissionTrack, RingtoneManager.TYPE_NOTIFICATION);
			}
			break;

		case 3:
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
			{
				setAsSound(pendingPermissionTrack, RingtoneManager.TYPE_ALARM);
			}
			break;
			
		default:
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
			break;
		}
		
		pendingPermissionCode = -1;
		pendingPermissionTrack = -1;
	}
	
	private void requestSettingsAndSet(int sound, int trackIndex)
	{
		pendingPermissionCode = sound;
		pendingPermissionTrack = trackIndex;
		showPermissionDialog(getString(R.string.write_settings_permission_request),
				new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						switch (which)
						{
						case DialogInterface.BUTTON_POSITIVE:
							// Opens the system screen for changing the write-settings permission
							// of the package named in the data uri. The result returns with
							// REQUEST_WRITE_SETTINGS.
							Intent changeWriteSettingsIntent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
							changeWriteSettingsIntent.setData(Uri.parse("package:com.mivorio.dev661033.app997082"));
							startActivityForResult(changeWriteSettingsIntent, REQUEST_WRITE_SETTINGS);
							break;

						case DialogInterface.BUTTON_NEGATIVE:
							//Fall through
						default:
							pendingPermissionCode = -1;
							pendingPermissionTrack = -1;
							break;
						}
					}
				},
				new DialogInterface.OnCancelListener()
				{
					@Override
					public void onCancel(DialogInterface dialog)
					{
						pendingPermissionCode = -1;
						pendingPermissionTrack = -1;
					}
				}
				);
	}
	
	private boolean canWriteSettings()
	{
		// Before API 23 there is no runtime write-settings permission, so writing counts as
		// allowed.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
		{
			return Settings.System.canWrite(this);
		}
		else
		{
			return true;
		}
	}
	
	private void showTrackInfo(final AudioItem item, final ShoutcastInfo metadata)
	{
		// The pending fields are cleared first, so the progress dialog's cancel listener finds no
		// task to cancel once the lookup has finished.
		pendingTask = null;
		pendingItem = null;

		if (handler != null)
		{
			// Posted to the handler so the dialog changes run on the main thread, whatever thread
			// delivered the callback.
			handler.post(new Runnable()
			{
				@Override
				public void run()
				{
					removeDialog(DIALOG_AUDIO_TRACK_INFO_PROGRESS);
					
					// empty() is a shared sentinel compared by identity and means no metadata.
					if (metadata == null || metadata == ShoutcastInfo.empty())
					{
						trackInfoTitle = item.title;
						trackInfoShoutcast = "";
					}
					else
					{
						// A non-empty stream song title is appended after a blank line. The stream
						// summary lists online or offline (status non-zero means online), current
						// and unique listeners, peak and maximum listeners, and the bitrate, one
						// per line.
						String delimiter = System.getProperty("line.separator");
						String text = metadata.getSongTitle();
						if (text.length() > 0)
						{
							trackInfoTitle = item.title + delimiter + delimiter + metadata.getSongTitle();
						}
						else
						{
							trackInfoTitle = item.title;
						}

						trackInfoShoutcast = getString(metadata.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)
								+ delimiter + getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners) + delimiter
								+ getString(R.string.metadata_peak_listeners, metadata.peakListeners) + delimiter
								+ getString(R.string.metadata_max_listeners, metadata.maxListeners) + delimiter
								+ getString(R.string.metadata_bitrate, metadata.bitrate);
					}
				
					// Stream and file metadata carry no artist, album or year here, so those
					// sections are hidden. The description comes from the item, and the scroll
					// position restarts at the top.
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = item.description;
					trackInfoScrollY = 0;
					
					showingTrackInfo = true;

					showDialog(DIALOG_AUDIO_TRACK_INFO);
					hasNewBadHtml(item.uri);
				}
			});
		}
	}
	
	private boolean hasNewBadHtml(String uri)
	{
		// True for any non-null uri that differs from the last failed one; when nothing has failed
		// yet, lastBadHtml is null and every non-null uri counts.
		return uri != null && !uri.equals(lastBadHtml);
	}
	
	@Override
	protected Dialog onCreateDialog(int id)
	{
		Dialog dialog;

		switch (id)
		{
		case DIALOG_AUDIO_TRACK_INFO:
			LayoutInflater inflater = LayoutInflater.from(this);
			// A new content view is inflated each time the dialog is created, and trackInfoView
			// always points at the latest one.
			trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
			
			AlertDialog.Builder builder = new AlertDialog.Builder(this)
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
				});
			dialog = builder.create();
			break;
			
		case DIALOG_AUDIO_TRACK_INFO_PROGRESS:
			ProgressDialog progress = new ProgressDialog(this);
			dialog = progress;
			progress.setMessage(getString(R.string.getting_track_info));
			progress.setIndeterminate(true);
			progress.setOnCancelListener(new DialogInterface.OnCancelListener()
			{
				@Override
				public void onCancel(DialogInterface dialog)
				{
					// Cancelling the lookup also removes the dialog, so the next showDialog
					// creates it fresh and runs its prepare step again.
					if (pendingTask != null)
					{
						pendingTask.cancel(true);
						pendingTask = null;
						pendingItem = null;
						removeDialog(DIALOG_AUDIO_TRACK_INFO_PROGRESS);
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
	protected void onPrepareDialog(int id, Dialog dialog)
	{
		super.onPrepareDialog(id, dialog);
		switch (id)
		{
		case DIALOG_AUDIO_TRACK_INFO:
			// Each section is shown only when its text is non-empty, and a missing title shows the
			// track_has_no_title string instead.
			if (showingTrackInfo && trackInfoView != null)
			{
				TextView textView;

				textView = (TextView) trackInfoView.findViewById(R.id.title_text);
				if (textView != null)
				{
					if (trackInfoTitle != null && trackInfoTitle.length() > 0)
					{
						textView.setText(trackInfoTitle);
					}	
					else
					{
						textView.setText(getString(R.string.track_has_no_title));
					}
				}
				
				View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
				View artistLine = trackInfoView.findViewById(R.id.artist_line);
				TextView artist = (TextView) trackInfoView.findViewById(R.id.artist_text);
				if (trackInfoArtist != null && trackInfoArtist.length() > 0)
				{
					if (artistHeading != null)
					{
						artistHeading.setVisibility(View.VISIBLE);
					}
					if (artistLine != null)
					{
						artistLine.setVisibility(View.VISIBLE);
					}
					if (artist != null)
					{
						artist.setText(trackInfoArtist);
						artist.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (artistHeading != null)
					{
						artistHeading.setVisibility(View.GONE);
					}
					if (artistLine != null)
					{
						artistLine.setVisibility(View.GONE);
					}
					if (artist != null)
					{
						artist.setVisibility(View.GONE);
					}
				}

				View albumHeading = trackInfoView.findViewById(R.id.album_heading);
				View albumLine = trackInfoView.findViewById(R.id.album_line);
				TextView album = (TextView) trackInfoView.findViewById(R.id.album_text);
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
				{
					if (albumHeading != null)
					{
						albumHeading.setVisibility(View.VISIBLE);
					}
					if (albumLine != null)
					{
						albumLine.setVisibility(View.VISIBLE);
					}
					if (album != null)
					{
						album.setText(trackInfoAlbum);
						album.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (albumHeading != null)
					{
						albumHeading.setVisibility(View.GONE);
					}
					if (albumLine != null)
					{
						albumLine.setVisibility(View.GONE);
					}
					if (album != null)
					{
						album.setVisibility(View.GONE);
					}
				}
				
				View yearHeading = trackInfoView.findViewById(R.id.year_heading);
				View yearLine = trackInfoView.findViewById(R.id.year_line);
				TextView year = (TextView) trackInfoView.findViewById(R.id.year_text);
				if (trackInfoYear != null && trackInfoYear.length() > 0)
				{
					if (yearHeading != null)
					{
						yearHeading.setVisibility(View.VISIBLE);
					}
					if (yearLine != null)
					{
						yearLine.setVisibility(View.VISIBLE);
					}
					if (year != null)
					{
						year.setText(trackInfoYear);
						year.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (yearHeading != null)
					{
						yearHeading.setVisibility(View.GONE);
					}
					if (yearLine != null)
					{
						yearLine.setVisibility(View.GONE);
					}
					if (year != null)
					{
						year.setVisibility(View.GONE);
					}
				}

				View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
				View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
				textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
				{
					if (shoutcastHeading != null)
					{
						shoutcastHeading.setVisibility(View.VISIBLE);
					}
					if (shoutcastLine != null)
					{
						shoutcastLine.setVisibility(View.VISIBLE);
					}
					if (textView != null)
					{
						textView.setText(trackInfoShoutcast);
						textView.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (shoutcastHeading != null)
					{
						shoutcastHeading.setVisibility(View.GONE);
					}
					if (shoutcastLine != null)
					{
						shoutcastLine.setVisibility(View.GONE);
					}
					if (textView != null)
					{
						textView.setVisibility(View.GONE);
					}
				}

				View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
				View descriptionLine = trackInfoView.findViewById(R.id.description_line);
				TextView description = (TextView) trackInfoView.findViewById(R.id.description_text);
				if (trackInfoDescription != null && trackInfoDescription.length() > 0)
				{
					if (descriptionHeading != null)
					{
						descriptionHeading.setVisibility(View.VISIBLE);
					}
					if (descriptionLine != null)
					{
						descriptionLine.setVisibility(View.VISIBLE);
					}
					if (description != null)
					{
						description.setText(trackInfoDescription);
						description.setVisibility(View.VISIBLE);
						final ScrollView scroll = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
						if (scroll != null)
						{
							// Posted so the scroll runs after the dialog is laid out. It restores
							// the saved offset only when a description section is shown.
							scroll.post(new Runnable()
							{
								@Override
								public void run()
								{
									scroll.scrollTo(0, trackInfoScrollY);
								}
							});
						}
					}
				}
				else
				{
					if (descriptionHeading != null)
					{
						descriptionHeading.setVisibility(View.GONE);
					}
					if (descriptionLine != null)
					{
						descriptionLine.setVisibility(View.GONE);
					}
					if (description != null)
					{
						description.setVisibility(View.GONE);
					}
				}
			}
			break;
			
		case DIALOG_AUDIO_TRACK_INFO_PROGRESS:
			// The lookup starts here, so every showDialog of the progress dialog, including one
			// after recreation, runs it again for the pending item.
			final AudioItem pi = pendingItem;
			
			if (pi != null)
			{
				if (pi.type.isLiveStream())
				{
					// A live stream is looked up online unless its uri failed last time; in that
					// case the info shows at once without metadata. Error codes -3 and -1 record
					// the uri as failed.
					if (hasNewBadHtml(pi.uri))
					{
						pendingItem = pi;
						MetadataTask.LoadCallback callback = new MetadataTask.LoadCallback()
						{
							@Override
							public void onLoaded(ShoutcastInfo metadata)
							{
								showTrackInfo(pi, metadata);
							}

							@Override
							public void onError(String url, int code)
							{
								if (code == -3 || code == -1)
									lastBadHtml = url;
							}
						};

						MetadataTask metadataTask = new MetadataTask(callback);
						pendingTask = metadataTask;
						metadataTask.execute(new String[] {pi.uri});
						return;
					}

					showTrackInfo(pi, ShoutcastInfo.empty());
					return;
				}

				pendingItem = pi;
				TrackInfoCallback callback = new Audio554113TrackInfoCallback(this, pi);

				if (pi.isAsset())
				{
					AssetInfoTask pendingAssetTask = new AssetInfoTask(callback);
					pendingTask = pendingAssetTask;
					try
					{
						String uri = pi.uri;
						String filename;
						// Assets resolve as folder/uri, or as the bare uri when the folder is null
						// or empty. Without a playlist the fixed folder is used.
						String path = playlist != null ? playlist.folder : "Audio554113/playlist_41";
						if (path == null || "".equals(path))
						{
							filename = uri;
						}
						else
						{
							filename = path + "/" + uri;
						}
						pendingAssetTask.execute(new AssetFileDescriptor[] {getAssets().openFd(filename)});
					}
					catch (IOException e)
					{
						e.printStackTrace();
						pendingTask = null;
						pendingItem = null;
						if (handler != null)
						{
							handler.post(new Runnable()
							{
								@Override
								public void run()
								{
									removeDialog(DIALOG_AUDIO_TRACK_INFO_PROGRESS);
								}
							});
						}
					}
					return;
				}

				FileInfoTask fileTask = new FileInfoTask(callback);
				pendingTask = fileTask;
				fileTask.execute(new String[] {pi.uri});
				return;
			}

			// With no pending item there is nothing to look up. The removal is posted so it runs
			// after the current showDialog call, not inside it.
			if (handler != null)
			{
				handler.post(new Runnable()
				{
					@Override
					public void run()
					{
						removeDialog(DIALOG_AUDIO_TRACK_INFO_PROGRESS);
					}
				});
			}
			break;
		}
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		switch (requestCode)
		{
		default:
			break;
			
		case REQUEST_WRITE_SETTINGS:
			// Once writing settings is allowed and a request is pending, the storage permission
			// step follows. When writing is still refused, the request is dropped.
			if (canWriteSettings())
			{
				if (pendingPermissionCode != -1 && pendingPermissionTrack != -1)
				{
					requestStorageAndSet(pendingPermissionCode, pendingPermissionTrack);
				}
			}
			else
			{
				pendingPermissionCode = -1;
				pendingPermissionTrack = -1;
			}
			break;
		}
		
		super.onActivityResult(requestCode, resultCode, data);
	}
	
	private boolean isPhoneDevice()
	{
		TelephonyManager tm = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
		// A null TelephonyManager counts as a phone; only a phone type of NONE makes this false.
		return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	/**
	 * Checks, in order, that external storage is mounted, that a playlist exists, that the index
	 * is valid, that the item is not a live stream, and that ringtones are set only on phones.
	 * Only then are the item, the playlist folder and the ringtone type handed to
	 * SetRingtoneService.
	 */
	private void setAsSound(int trackIndex, int type)
	{
		if (!isStorageMounted())
		{
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
			return;
		}

		Playlist p = playlist;
		if (p != null)
		{
			AudioItem ai = p.isValidIndex(trackIndex) ? playlist.getItem(trackIndex) : null;
			if (ai != null)
			{
				if (ai.type.isLiveStream())
				{
					Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
				}
				else if (!isPhoneDevice() && type == RingtoneManager.TYPE_RINGTONE)
				{
					Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
				}
				else
				{
					Intent intent = new Intent(this, SetRingtoneService.class);
					intent.putExtra("com.mivorio.dev661033.app997082.SetRingtoneService.AUDIO_ITEM", ai);
					intent.putExtra("com.mivorio.dev661033.app997082.SetRingtoneService.AUDIO_FOLDER", p.folder);
					intent.putExtra("com.mivorio.dev661033.app997082.SetRingtoneService.RINGTONE_TYPE", type);
					startService(intent);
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

	private String getSoundTypeName(int type)
	{
		switch (type)
		{
		case RingtoneManager.TYPE_RINGTONE:
			return getString(R.string.ringtone);
		case RingtoneManager.TYPE_NOTIFICATION:
			return getString(R.string.notification_sound);
		case RingtoneManager.TYPE_ALARM:
			return getString(R.string.alarm_sound);
		default:
			// Callers pass only the three RingtoneManager types above.
			throw new IllegalArgumentException("Invalid type: " + type);
		}
	}
	
	private static boolean isStorageMounted()
	{
		String state = Environment.getExternalStorageState();
		// Only a read-write mount counts; a read-only mount reports a different state.
		return Environment.MEDIA_MOUNTED.equals(state);
	}
	
	private String getListeningText(AudioItem track)
	{
		// Builds "Title (Artist, Year, Comment)" from the non-empty parts only. For example, title
		// "Song", year "1999" and comment "Live" give "Song (1999, Live)". A shareable uri follows
		// after a space. With no title, the uri alone is used. A null track, or one with neither,
		// gives an empty text.
		String audioTitle = "";
		
		if (track != null)
		{
			String title = track.title;
			if (title == null || title.length() == 0)
			{
				title = track.uri;
				if (title != null && title.length() > 0)
				{
					audioTitle = track.uri;
				}
			}
			else
			{
				CharSequence text;
				boolean hasArtist, hasYear, hasComment;

				text = track.artist;
				hasArtist = (text != null && text.length() > 0);
				text = track.year;
				hasYear = (text != null && text.length() > 0);
				// The third part inside the brackets comes from the track's album field.
				text = track.album;
				hasComment = (text != null && text.length() > 0);
				
				if (hasArtist || hasYear || hasComment)
				{
					title += " (";
					if (hasArtist)
					{
						title += track.artist;
						if (hasYear)
						{
							title += ", " + track.year;
						}
						if (hasComment)
						{
							title += ", " + track.album;
						}
					}
					else if (hasYear)
					{
						title += track.year;
						if (hasComment)
						{
							title += ", " + track.album;
						}
					}
					else if (hasComment)
					{
						title += track.album;
					}
					
					title += ")";
				}
				
				audioTitle = title;
				
				if (track.isRemote())
				{
					if (audioTitle.length() > 0)
					{
						audioTitle += " ";
					}
					audioTitle += track.uri;
				}	
			}
		}
		
		// Only a non-empty result is wrapped in the listening_to format, so callers can test for
		// length 0 to choose their fallback.
		return audioTitle.length() > 0 ? getString(R.string.listening_to, audioTitle) : audioTitle;
	}

	@Override
	public void onClick(View view)
	{
		if (view == null)
		{
			return;
		}

		int id = view.getId();
		if (id == R.id.play)
		{
			if (audioService != null)
			{
				// Plays the playlist's current index, or 0 without a playlist, and resets the
				// resume point.
				audioService.setPlaylist(playlist);
				audioService.resumePosition = 0;

				Intent i = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				i.putExtra("com.mivorio.dev661033.app997082.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
				i.putExtra("com.mivorio.dev661033.app997082.extra.PLAYER_TYPE", 0);
				startService(i);
				getEventPrefix();
				getString(R.string.Audio554113_activity_title);
			}
		}
		else if (id == R.id.pause)
		{
			if (audioService != null)
			{
				startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
			}
		}
		else if (id == R.id.stop)
		{
			if (audioService != null)
			{
				startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
			}
		}
		else if (id == R.id.prev)
		{
			// When the service holds this playlist it moves to the previous track. Otherwise only
			// the playlist's own index moves and the list redraws, without starting playback. Next
			// works the same way.
			if (isCurrentPlaylistPlaying())
			{
				startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
			}
			else if (playlist != null)
			{
				playlist.previous();

				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
			}
			else
			{
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		}
		else if (id == R.id.next)
		{
			if (isCurrentPlaylistPlaying())
			{
				startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
			}
			else if (playlist != null)
			{
				playlist.next(Playlist.AdvanceReason.MANUAL);

				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
			}
			else
			{
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		}
		else if (id == R.id.indicator_shuffle)
		{
			ShuffleMode shuffle = getShuffleMode();
			if (shuffle == ShuffleMode.SEQUENTIAL)
			{
				setShuffleMode(ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
			}
			else
			{
				setShuffleMode(ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
			}
		}
		else if (id == R.id.indicator_repeat)
		{
			RepeatMode repeat = getRepeatMode();
			// Each press cycles OFF → ONE_TRACK → ALL_TRACKS → OFF, with a toast naming the new
			// mode.
			switch (repeat)
			{
			case OFF:
				setRepeatMode(RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
				break;

			case ONE_TRACK:
				setRepeatMode(RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
				break;

			case ALL_TRACKS:
				setRepeatMode(RepeatMode.OFF, getString(R.string.repeat_is_off));
				break;

			default:
				break;
			}
		}
	}
    
	private void startRefreshSpin()
	{
		// Expands the refresh item's action view when the menu exists. Otherwise the request is
		// recorded for onCreateOptionsMenu.
		if (refreshMenuItem != null)
		{
			MenuItemCompat.expandActionView(refreshMenuItem);
			startProgressWhenReady = false;
		}
		else
		{
			startProgressWhenReady = true;
		}
	}
    
	private void stopRefreshSpin()
	{
		if (refreshMenuItem != null)
		{
			MenuItemCompat.collapseActionView(refreshMenuItem);
		}
    	
		startProgressWhenReady = false;
	}
    
	private void refreshPlaybackUi()
	{
		// Looked up on every call, because onStop drops the cached seek bar.
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar == null)
		{
			return;
		}
		
		// Without a service, or with the service on another playlist, the controls reset to an
		// idle state showing no_track, and the list redraws to clear any playing marks.
		if (audioService == null || !isCurrentPlaylistPlaying())
		{
			seekBar.setEnabled(false);
			seekBar.setProgress(0);
			setPlayButtonsVisible(false);
			setCurrentTime("0:00");
			setTotalTime("0:00");
			setTrackTitle(getString(R.string.no_track));
			stopBlinking();
			RecyclerView.Adapter adapter = recyclerView.getAdapter();
			if (adapter != null)
			{
				adapter.notifyDataSetChanged();
			}
			return;
		}

		seekBar.setEnabled(true);

		if (!audioService.hasCurrentTrack())
		{
			seekBar.setProgress(0);
		}
		else
		{
			seekBar.setMax(audioService.getDuration());

			// The title is replaced only when the view was dropped, no status exists, or the
			// status still shows no_track. This keeps error or broadcast texts from being
			// overwritten.
			if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track)))
			{
				setTrackTitle(audioService.getNowPlayingText());
			}

			int position = audioService.getPosition();
			// A position or duration of -1 shows 0:00.
			if (position != -1)
			{
				seekBar.setProgress(position);
				setCurrentTime(TimeFormatter.format(position));
			}
			else
			{
				seekBar.setProgress(0);
				setCurrentTime("0:00");
			}

			int duration = audioService.getDuration();
			if (duration != -1)
			{
				setTotalTime(TimeFormatter.format(duration));
			}
			else
			{
				setTotalTime("0:00");
			}

			// Starts the once-per-second position updates while the service is playing.
			if (audioService.isPlaying())
			{
				seekBar.postDelayed(progressUpdater, 1000);
			}
		}

		seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
		{
			@Override
			public void onStopTrackingTouch(SeekBar seekBar)
			{
			}
			
			@Override
			public void onStartTrackingTouch(SeekBar seekBar)
			{
			}
			
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
			{
				// Only user drags seek, and only when the service holds this playlist; the time
				// label follows the drag either way.
				if (fromUser && audioService != null)
				{
					if (isCurrentPlaylistPlaying())
					{
						audioService.seekTo(progress);
					}
					setCurrentTime(TimeFormatter.format(progress));
				}
			}
		});

		// The play button shows unless the service is playing this playlist.
		setPlayButtonsVisible(audioService.isPlaying());
	}    
	
	@Override
	protected void onUserLeaveHint()
	{
		// Intentionally does not call through to super.
	}

	private void loadPlaylist(long maxAge)
	{
		Intent intent = new Intent("com.mivorio.dev661033.app997082.Audio554113.PlaylistManager.action.LOAD", null, this, Audio554113_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev661033.app997082.PlaylistManager.extra.FILENAME", "Audio554113_playlist.json");
		// The max age is in milliseconds; the callers pass 86,400,000 for 24 h, or 0.
		intent.putExtra("com.mivorio.dev661033.app997082.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
		startService(intent);
	}

	private void savePlaylist()
	{
		Intent intent = new Intent("com.mivorio.dev661033.app997082.Audio554113.PlaylistManager.action.SAVE", null, this, Audio554113_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev661033.app997082.PlaylistManager.extra.FILENAME", "Audio554113_playlist.json");
		// The playlist goes into the manager's static slot before the SAVE intent, which names
		// only the file.
		Audio554113_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	// Hands the given playlist to the player, keeping the playing track selected in it.
	private void syncServicePlaylist(Playlist p)
	{
		if (audioService != null && p != null)
		{
			Playlist ap = audioService.getPlaylist();
			if (ap != null)
			{
				
				// When the service playlist is equal to ours, only the player state is copied. A
				// different playlist identity returns without changes. Otherwise the playing
				// track's position is carried over: the service's own index is kept if its item is
				// the current one, else p is searched by item and then by uri. For example, a
				// track at index 5 in the old instance found at 2 in p makes p's current index 2.
				if (!ap.isEqualTo(playlist))
				{
					if (!ap.isSamePlaylist(p))
					{
						return;
					}
					
					int position = ap.getCurrentIndex();
					if (position == -1 || !AudioItem.same(ap.getItem(position), audioService.getCurrentItem()))
					{
						AudioItem ai = audioService.getCurrentItem();
						if (ai != null)
						{
							position = p.indexOf(ai);
							if (position == -1)
							{
								position = p.indexOf(ai.uri);
							}
						}
						else
						{
							position = -1;
						}
					}

					if (p.isValidIndex(position))
					{
						p.setCurrentIndex(position);
					}
				}
				
				p.playerState = audioService.getState();
			}

			// The playlist is installed in the service even when the service had none before.
			audioService.setPlaylist(p);
			audioService.resumePosition = 0;
		}
	}

	private boolean cachedFileExists(String fileName)
	{
		// False without a cache service or with an empty name; the cache service resolves the name
		// to a path.
		return cacheService != null && fileName != null && fileName.length() > 0
				&& new File(cacheService.getItemPath(fileName)).exists();
	}
	
	private void setPlayButtonsVisible(boolean visible)
	{
		// The pause button shows only when the caller passes true and the service holds this
		// playlist; otherwise the play button shows. Exactly one of the two is visible when both
		// exist.
		boolean playing = visible && isCurrentPlaylistPlaying();
		
		if (playButton == null)
		{
			playButton = (ImageButton) findViewById(R.id.play);
		}

		if (playButton != null)
		{
			if (playing)
			{
				playButton.setVisibility(View.GONE);
			}
			else
			{
				playButton.setVisibility(View.VISIBLE);
			}
		}

		if (pauseButton == null)
		{
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}

		if (pauseButton != null)
		{
			if (playing)
			{
				pauseButton.setVisibility(View.VISIBLE);
			}
			else
			{
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	private void updateShuffleIcon(ShuffleMode shuffle)
	{
		ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (shuffleButton != null)
		{
			// SHUFFLE only changes the tint and keeps the current drawable; every other mode
			// resets the shuffle drawable with the secondary tint.
			switch (shuffle)
			{
			case SHUFFLE:
				shuffleButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
				break;
				
			case SEQUENTIAL:
			default:
				shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
				shuffleButton.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
				break;
			}
		}
	}

	private void updateRepeatIcon(RepeatMode repeat)
	{
		ImageView repeatButton = (ImageView) findViewById(R.id.indicator_repeat);
		if (repeatButton != null)
		{
			// ONE_TRACK uses its own drawable, while OFF and ALL_TRACKS share one and differ only
			// by the secondary and primary tints.
			switch (repeat)
			{
			case OFF:
				repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				repeatButton.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
				break;

			case ONE_TRACK:
				repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
				repeatButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
				break;

			case ALL_TRACKS:
				repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				repeatButton.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
				repeatButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
				break;
				
			default:
				repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				repeatButton.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
				break;
			}
		}
	}

	private void showToast(String msg)
	{
		if (msg != null && msg.length() > 0)
		{
			if (toast == null)
			{
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}

			if (toast != null)
			{
				toast.setText(msg);
				toast.show();
			}
		}
	}

	private void setTotalTime(String time)
	{
		if (totalTimeView == null)
		{
			totalTimeView = (TextView) findViewById(R.id.time_total);
		}

		if (totalTimeView != null)
		{
			totalTimeView.setText(time);
		}
	}

	private void setCurrentTime(String time)
	{
		if (currentTimeView == null)
		{
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}

		if (currentTimeView != null)
		{
			currentTimeView.setText(time);
		}
	}

	private void setTrackTitle(String text)
	{
		// The status text is recorded even if the view is missing, so saved state still holds it.
		statusText = text;
		if (trackTitleView == null)
		{
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}

		if (trackTitleView != null)
		{
			trackTitleView.setText(text);
		}
	}

	private void stopBlinking()
	{
		if (blinkTimer != null && currentTimeView != null)
		{
			// Makes the time label visible again, so a blink that stopped on its hidden phase does
			// not leave it hidden.
			blinkTimer.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}	
	}
	
	/**
	 * Reconciles the cache states of the playlist's tracks with the player and the cached files.
	 */
	final class CacheSyncTask extends AsyncTask<Object, Void, Boolean>
	{
		/**
		 * The task reads this activity's playlist and services from its background thread.
		 */
		Audio554113 activity;
		
		@Override
		protected Boolean doInBackground(Object... params)
		{
			Playlist playlist = activity.playlist;
			boolean noteworthy = false;

			if (playlist != null && activity.cacheService != null)
			{
				// When cleanUpDeletedFiles is false, the file check is skipped: every cached flag
				// is cleared, and DOWNLOADED items fall back to NONE.
				boolean cleanUpDeletedFiles = CacheSettings.isCacheEnabled();
				boolean downloadNextTrack = CacheSettings.isAutoDownloadEnabled();
				
				if (activity.audioService != null)
				{
					boolean isCurrentPlaylistPlaying = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
					AudioItem currentTrack = isCurrentPlaylistPlaying ? activity.audioService.getCurrentItem() : AudioItem.empty();
					int count = activity.playlist.size();
					for (int i = 0; i < count && !isCancelled(); i++)
					{
						AudioItem item = activity.playlist.getItem(i);
						if (item != null)
						{
							String uri = item.uri;
							boolean isCurrentTrack = item.matches(currentTrack);
							if (activity.cacheService.containsItem(uri))
							{
								CacheItem cacheItem = activity.cacheService.getCacheItem(uri);
								
								// A cached item whose file is gone loses its flag. A DOWNLOADED
								// item without the flag regains it if the file exists, and
								// otherwise drops to NONE.
								if (cacheItem.cached)
								{
									if (!(cleanUpDeletedFiles && activity.cachedFileExists(cacheItem.fileName)))
									{
										activity.cacheService.setItemFlag(uri, false);
										noteworthy = true;
									}
								}
								else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
								{
									if (cleanUpDeletedFiles && activity.cachedFileExists(cacheItem.fileName))
									{
										activity.cacheService.setItemFlag(uri, true);
									}
									else
									{
										activity.cacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
									}
									noteworthy = true;
								}
								
								CacheItem.CacheState status = cacheItem.state;
								// QUEUED remote items that are not live streams start downloading
								// when auto-download is on. A PLAYING or STREAMING status on any
								// track other than the service's current one becomes STOPPED.
								if (downloadNextTrack && status == CacheItem.CacheState.QUEUED)
								{
									if (item.isRemote() && !item.type.isLiveStream())
									{
										activity.cacheService.download(item.uri);
									}
								}
								else if ((status == CacheItem.CacheState.PLAYING
										|| status == CacheItem.CacheState.STREAMING)
										&& (!isCurrentPlaylistPlaying || !isCurrentTrack))
								{
									activity.cacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
									noteworthy = true;
								}
							}

							// The current track mirrors the service: STREAMING or PLAYING while it
							// plays, PAUSED when paused. Any other state leaves the status
							// untouched and skips the noteworthy mark.
							if (isCurrentPlaylistPlaying && isCurrentTrack)
							{
								if (activity.audioService.isPlaying())
								{
									if (activity.audioService.isStreaming())
									{
										activity.cacheService.setItemStatus(uri, CacheItem.CacheState.STREAMING);
									}
									else
									{
										activity.cacheService.setItemStatus(uri, CacheItem.CacheState.PLAYING);
									}
								}
								else
								{
									if (!activity.audioService.isPaused())
									{
										continue;
									}
									activity.cacheService.setItemStatus(uri, CacheItem.CacheState.PAUSED);
								}
								noteworthy = true;
							}
						}
					}
				}
				else
				{
					// Without a service, only the cached flags and files are reconciled; items
					// that need no change are skipped without a mark.
					int count = activity.playlist.size();
					for (int i = 0; i < count && !isCancelled(); i++)
					{
						AudioItem item = activity.playlist.getItem(i);
						if (item != null)
						{
							String uri = item.uri;
							if (activity.cacheService.containsItem(uri))
							{
								CacheItem cacheItem = activity.cacheService.getCacheItem(uri);
								
								if (cacheItem.cached)
								{
									if (cleanUpDeletedFiles && activity.cachedFileExists(cacheItem.fileName))
									{
										continue;
									}
									activity.cacheService.setItemFlag(uri, false);
								}
								else
								{
									if (cacheItem.state != CacheItem.CacheState.DOWNLOADED)
									{
										continue;
									}
									if (cleanUpDeletedFiles && activity.cachedFileExists(cacheItem.fileName))
									{
										activity.cacheService.setItemFlag(uri, true);
									}
									else
									{
										activity.cacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
									}
								}
								
								noteworthy = true;
							}
						}
					}
				}
			}
			else if (activity.playlist != null)
			{
				AudioCacheService audioCacheService = activity.cacheService;
			}
			
			// True when any item's status or flag was written, which makes onPostExecute redraw
			// the list.
			return noteworthy;
		}

		@Override
		protected void onPostExecute(Boolean changes)
		{
			// A cancelled task or an unchanged cache leaves the list as it is.
			if (!isCancelled() && changes && activity.recyclerView != null)
			{
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if (adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
			}
		}

		@Override
		protected void onCancelled()
		{
		}
	}

	public class AudioServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			// Every broadcast is ignored unless the service holds this screen's playlist.
			if (!isCurrentPlaylistPlaying())
			{
				return;
			}

			if ("com.mivorio.dev661033.app997082.broadcast.STATE_CHANGED".equals(action))
			{
				String state = intent.getStringExtra("com.mivorio.dev661033.app997082.extra.STATE");
				intent.getIntExtra("com.mivorio.dev661033.app997082.extra.PLAYER_TYPE", 0);
				
				// valueOf throws if the state extra is missing or not a PlaybackState name.
				switch (PlaybackState.valueOf(state))
				{
					// Preparing shows the new title and the pause button and resets the position
					// to 0:00. Playing does a full refresh, which also starts the position
					// updates.
					case Preparing:
						if (audioService != null)
						{
							setTrackTitle(audioService.getNowPlayingText());
						}
						setPlayButtonsVisible(true);
						stopBlinking();
						
						if (seekBar != null)
						{
							seekBar.setProgress(0);
						}
						setCurrentTime("0:00");
						break;
				
					case Playing:
						refreshPlaybackUi();
						setPlayButtonsVisible(true);	
						stopBlinking();
						break;
					
					case Paused:
						setPlayButtonsVisible(false);
						if (blinkTimer != null)
						{
							blinkTimer.start();
						}
						break;
											
					// Stopped resets the position and blanks the title, unless the title already
					// shows no_track.
					case Stopped:
						if (seekBar == null)
						{
							seekBar = (SeekBar) findViewById(R.id.seekbar);
						}
						
						if (seekBar != null)
						{
							seekBar.setProgress(0);
						}
						setCurrentTime("0:00");
						setPlayButtonsVisible(false);
						stopBlinking();

						if (statusText != null && !statusText.equals(getString(R.string.no_track)))
						{
							setTrackTitle("");
						}
						break;

					default:
						break;
				}

				// Each state change redraws the list so the row markers follow the player.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
			}
			else if ("com.mivorio.dev661033.app997082.broadcast.POSITION_CHANGED".equals(action))
			{
				if (seekBar != null)
				{
					// A missing seek position extra counts as 0.
					int seekPosition = intent.getIntExtra("com.mivorio.dev661033.app997082.extra.SEEK_POSITION", 0);
					seekBar.setProgress(seekPosition);
					setCurrentTime(TimeFormatter.format(seekPosition));
				}
			}
			else if ("com.mivorio.dev661033.app997082.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
			{
				String text = intent.getStringExtra("com.mivorio.dev661033.app997082.extra.NOW_PLAYING_TEXT");
				// An empty text shows no_track. While the service is stopped and a real title is
				// shown, the new text is blanked.
				if (text == null || text.length() == 0)
				{
					text = getString(R.string.no_track);
				}
				else
				{
					if (audioService != null && audioService.getState() == PlaybackState.Stopped
							&& statusText != null && !statusText.equals(getString(R.string.no_track)))
					{
						text = "";
					}
				}
				
				setTrackTitle(text);
			}
			else if (!"com.mivorio.dev661033.app997082.broadcast.TRACK_CHANGED".equals(action)
					&& "com.mivorio.dev661033.app997082.broadcast.ERROR".equals(action))
			{
				// TRACK_CHANGED is registered, but only ERROR is acted on here, and its message,
				// when present, replaces the title.
				String message = intent.getStringExtra("com.mivorio.dev661033.app997082.extra.ERROR_MESSAGE");
				if (message != null)
				{
					setTrackTitle(message);
				}
			}
		}
	}
	
	public class PlaylistManagerReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			if ("com.mivorio.dev661033.app997082.Audio554113.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
			{
				// Computed before the playlist is replaced. It is true when a service exists and
				// holds either no playlist or the same playlist as the old one. For example, a
				// null service gives false, a service playing another playlist gives false, and a
				// service with no playlist gives true.
				boolean replaceServicePlaylist = !(audioService == null
						|| audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist));
				
				RepeatMode repeat = getRepeatMode();
				ShuffleMode shuffle = getShuffleMode();
				
				Playlist p = Audio554113_PlaylistManager.getCurrentPlaylist();
				if (p != null)
				{
					playlist = p;
					// The user's saved modes override those stored in the loaded playlist.
					playlist.repeatMode = repeat;
					playlist.shuffleMode = shuffle;
					
					syncServicePlaylist(playlist);
	
					refreshPlaylistView();
					updateShuffleIcon(getShuffleMode());
					updateRepeatIcon(getRepeatMode());
					// The loaded playlist is saved again right away.
					savePlaylist();
					
					if (replaceServicePlaylist)
					{
						audioService.setPlaylist(playlist);
						audioService.resumePosition = 0;
					}
	
					refreshPlaybackUi();
					if (audioService != null && isCurrentPlaylistPlaying()
							&& audioService.getState() == PlaybackState.Paused)
					{
						if (blinkTimer != null)
						{
							blinkTimer.start();
						}
					}
				}
				stopRefreshSpin();
			}
			else if ("com.mivorio.dev661033.app997082.Audio554113.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
			{
				// A playlist that could not be loaded is rebuilt by expansion.
				expandPlaylist();
			}
			else if ("com.mivorio.dev661033.app997082.Audio554113.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
			{
				boolean replaceServicePlaylist = !(audioService == null
						|| audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist));
				
				RepeatMode repeat = getRepeatMode();
				ShuffleMode shuffle = getShuffleMode();
				Playlist p = Audio554113_PlaylistManager.getCurrentPlaylist();
				if (p != null)
				{
					playlist = p;
					playlist.repeatMode = repeat;
					playlist.shuffleMode = shuffle;
					
					// Same steps as a load, except for the save, which the expansion request
					// already asks the manager to do.
					syncServicePlaylist(playlist);
					
					refreshPlaylistView();
					updateShuffleIcon(getShuffleMode());
					updateRepeatIcon(getRepeatMode());
					
					if (replaceServicePlaylist)
					{
						audioService.setPlaylist(playlist);
						audioService.resumePosition = 0;
					}
				}

				stopRefreshSpin();
			}
			else if (!"com.mivorio.dev661033.app997082.Audio554113.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
					&& "com.mivorio.dev661033.app997082.Audio554113.PlaylistManager.broadcast.ERROR".equals(action))
			{
				// valueOf throws if the status extra is not a PlaylistStatus name. Loading and
				// expansion errors stop the spinner.
				String msg = intent.getStringExtra("com.mivorio.dev661033.app997082.PlaylistManager.extra.STATUS");
				if (msg != null)
				{
					PlaylistStatus status = PlaylistStatus.valueOf(msg);
					switch (status)
					{
					case ERROR_EXPANDING:
						stopRefreshSpin();
						break;

					case ERROR_LOADING:
						stopRefreshSpin();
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

	public class AudioCacheServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
		}
	}
	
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
}
