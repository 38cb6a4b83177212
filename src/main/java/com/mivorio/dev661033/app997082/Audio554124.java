/*
 * Shows one playlist of audio tracks and drives playback through a bound AudioService, keeping the
 * controls, seek bar and list rows in step with the service's local broadcasts. The playlist is
 * built in one of two ways. It is built at once from four resource arrays, or, when
 * Playlist.isExpandable says so, obtained from the Audio554124_PlaylistManager service. That
 * service loads, expands and saves a JSON file and announces each result by broadcast.
 * PlaylistManagerReceiver then swaps the list in and merges it into the service's playlist.
 * Shuffle and repeat modes are kept in SharedPreferences and applied to both the activity's
 * playlist and the service's playlist. The row context menu opens a track-info dialog fed by
 * background tasks, and can set a track as a ringtone, notification or alarm sound through a chain
 * of permission steps that ends in SetRingtoneService.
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
 * Acts as click listener for the transport buttons and as the adapter's row-click and context-menu
 * callback, so every user action on the player screen arrives through methods of this class.
 */
public class Audio554124 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ContextMenuListener, PlaylistAdapter.ItemClickListener {
	private static boolean BUILDING_FREE_VERSION = true;
	/**
	 * One AdConfig instance is shared by every instance of this activity because the field is
	 * static.
	 */
	private static MivorioActivity.AdConfig dialogHelper = new MivorioActivity.AdConfig();
	@Override
	protected final boolean isAdEnabled() {
		// Ad display is decided by the shared AdConfig, queried with the fixed key "none".
		return dialogHelper.isEnabled(this, "none");
	}

	@Override
	public final String[] getActivityClasses() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected final String getActivityTitle() {
		return getString(R.string.Audio554124_activity_title);
	}
	@Override
	protected final String getActivityType() { return "Audio"; }
	@Override
	protected final void setContentLayout() {
		setContentView(R.layout.audio_main);
	}
	/**
	 * Order matters here: the stub is inflated and the button fields are filled before any
	 * playlist work, because refreshList, playTrack and setPlayButtons read these views.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		localBroadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
		setActivityTitle(R.string.Audio554124_activity_title);
		// The controls come from a ViewStub. setInflatedId(View.NO_ID) lets the inflated root keep
		// the id from its own layout instead of taking one from the stub. The stub is hidden if
		// inflation yields nothing.
		ViewStub musicControlsHolder = (ViewStub) findViewById(R.id.music_controls);
		if (musicControlsHolder != null) {
			musicControlsHolder.setLayoutResource(R.layout.music_controls);
			musicControlsHolder.setInflatedId(View.NO_ID);
			if (musicControlsHolder.inflate() == null) {
				musicControlsHolder.setVisibility(View.GONE);
			}
		}
		// Play and pause are kept in fields because setPlayButtons later swaps their visibility.
		// The other buttons only need a click listener, so locals suffice.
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

		// Assumed present in the layout: setHasFixedSize is called without a null check, and
		// refreshList, playTrack and the receivers all read its adapter.
		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);

		// use a linear layout manager
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);


		// -1 marks the accent resource as not yet resolved. It is resolved only once per instance
		// and used as the app-name fallback in share texts.
		if (accentResId == -1) {
			accentResId = AppInfo.getAppNameResId(this);
		}

		// Becomes true only when a track-info lookup was still running at save time. It forces an
		// immediate playlist load below so the pending info can be shown against a current list.
		boolean haveSavedTrackInfoState = false;
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			pendingTrackItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
			if (pendingTrackItem != null) {
				haveSavedTrackInfoState = true;
			}
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			// The default 0 puts the restored track-info dialog at its top when no scroll offset
			// was saved.
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			// Re-applying the saved status text puts the last track title back on screen before
			// the service reconnects.
			if (statusText != null) {
				setTrackTitle(statusText);
			}
			startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}
		Intent intent = getIntent();
		// Auto-play is read only on a fresh launch, so rotating the screen does not replay the
		// track. -1 means no track was asked for.
		if (intent != null && savedInstanceState == null) {
			autoPlayTrackIndex = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}
		autoPlayPending = false;
		// If the manager is already loading or expanding, its broadcast will deliver the playlist
		// later. Only an idle manager makes this method choose a route itself.
		if (!Audio554124_PlaylistManager.isLoadingOrExpanding(this)) {
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio554124_track_types, R.array.Audio554124_track_files);
			if (playlistExpandable) {
				needRefreshAction = true;
				// The max age passed is either 0, when track info is showing or pending, or
				// 1000*60*60*24 = 86,400,000 ms, one day.
				loadPlaylist((showingTrackInfo || haveSavedTrackInfoState) ? 0L : 1000 * 60 * 60 * 24L);
			} else {
				// Non-expandable lists are built synchronously from the resource arrays. The
				// folder string matches the one used for asset lookups and in expandPlaylist.
				final Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
				builder.folder = "Audio554124/playlist_50";
				Playlist.PlaylistBuilder resourceBuilder = builder.addTracks(this, R.array.Audio554124_track_files, R.array.Audio554124_track_titles, R.array.Audio554124_track_descriptions, R.array.Audio554124_track_types);
				resourceBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
				resourceBuilder.shuffleMode = getShuffleMode();
				resourceBuilder.repeatMode = getRepeatMode();
				// The id is the class name, the same value expandPlaylist gives its builder, so
				// both routes yield playlists with the same id.
				resourceBuilder.id = getClass().getName();
				playlist = resourceBuilder.build();
				refreshList();
			}
		} else {
			// The manager is busy. On a fresh launch the expandable flag is computed here. After a
			// restore, the flags read from the bundle stand unchanged.
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this, R.array.Audio554124_track_types, R.array.Audio554124_track_files);
				needRefreshAction = playlistExpandable;
			}
			// Shows the refresh spinner while an expansion is in flight. If the menu does not
			// exist yet, startRefreshAnimation defers it.
			if (Audio554124_PlaylistManager.isExpanding(this)) {
				startRefreshAnimation();
			}
		}
		// Hardware volume keys then adjust the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdHelper.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
		WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
		@SuppressWarnings("deprecation")
		Display display = wm.getDefaultDisplay();
		if (display != null) {
			displayRotation = display.getRotation();
		}
		// -1 tells setToolbarTheme to derive the control colour from the toolbar theme rather than
		// from a supplied colour.
		setToolbarTheme(-1);
	}
	/**
	 * -1 until onCreate resolves it through AppInfo.
	 */
	int accentResId = -1;
	private AudioService audioService;
	private AudioServiceReceiver audioServiceReceiver;
	/**
	 * Set by cacheServiceConnection on connect and cleared on disconnect.
	 */
	private boolean cacheServiceBound;
	private AudioCacheService audioCacheService;
	private SetRingtoneReceiver setRingtoneReceiver;

	private PlaylistManagerReceiver playlistManagerReceiver;
	private android.support.v4.content.LocalBroadcastManager localBroadcastManager;
	private CacheSyncTask cacheTask;
	/**
	 * Inflated once in onCreateDialog for dialog 2. It is filled in onPrepareDialog and read in
	 * onSaveInstanceState for the scroll offset.
	 */
	private View trackInfoView;
	/**
	 * Track-info values shown by dialog 2. They are written by loadTrackInfo and saved and
	 * restored with the instance state, so the dialog survives rotation.
	 */
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Non-null while dialog 3 is fetching info for this item. It is also saved under
	 * "GettingTrackInfo", so the fetch restarts after a restore.
	 */
	AudioItem pendingTrackItem;
	TrackInfoTask trackInfoTask;
	/**
	 * URL of the last stream whose metadata fetch failed with code -3 or -1. isNewHtml uses it to
	 * skip refetching. It is volatile so a write from the task callback is seen by later reads on
	 * any thread.
	 */
	volatile String lastBadHtml;
	private boolean playlistExpandable;
	/**
	 * When true, refreshList or onServiceConnected plays track 0 and then clears the flag.
	 */
	private boolean autoPlayPending;
	private boolean retainedInstance;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	private MenuItem refreshMenuItem;
	/**
	 * Records a spinner request made before the options menu existed. onCreateOptionsMenu replays
	 * it.
	 */
	private boolean startProgressWhenReady;
	/**
	 * Decides whether onCreateOptionsMenu keeps the refresh item. It is true for expandable
	 * playlists.
	 */
	private boolean needRefreshAction;
	boolean showingTrackInfo;
	/**
	 * The list shown in the RecyclerView. After onServiceConnected it may be the very object the
	 * service holds.
	 */
	private Playlist playlist;
	private PlaylistLoadTask pendingLoad;
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView trackTitleView;
	private ImageButton playButton;
	private ImageButton pauseButton;

	/**
	 * Ringtone kind awaiting permission: 1 ringtone, 2 notification, 3 alarm, -1 none. The same
	 * number is used as the permission request code.
	 */
	private int pendingPermissionType = -1;
	/**
	 * Row index the pending sound request applies to. -1 means none.
	 */
	private int pendingTrackIndex = -1;

	private PlayerType playerType = PlayerType.STREAM;

	/**
	 * Reconciles each playlist item's cache entry with the files on disk and with the service's
	 * playback state. It reports whether any entry changed so the list can be redrawn.
	 * doInBackground reads the activity field without a null check, so that field must be assigned
	 * before execute.
	 */
	final class CacheSyncTask extends AsyncTask<Object, Object, Boolean> {
		Audio554124 activity;

		@Override
		protected void onCancelled() {
		}

		/**
		 * Needs both a playlist and a bound cache service. Otherwise nothing is checked and FALSE
		 * is returned.
		 */
		@Override
		protected Boolean doInBackground(Object... params) {
			if ((activity.playlist != null) && (activity.audioCacheService != null)) {
				boolean itemWasUpdated = false;
				boolean cachingEnabled = CacheSettings.isCacheEnabled();
				boolean autoDownloadEnabled = CacheSettings.isAutoDownloadEnabled();

				if (activity.audioService != null) {
					// When the service is playing another list, the current item becomes
					// AudioItem.empty(), so no playlist item is treated as the one being played.
					boolean servicePlayingOurFiles = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
					AudioItem currentItem = servicePlayingOurFiles ? activity.audioService.getCurrentItem() : AudioItem.empty();
					int count = activity.playlist.size();
					for (int i = 0; i < count; ++i) {
						// Cancellation is checked per item, so the cancel(true) in onStop ends a
						// long scan early.
						if (isCancelled()) {
							break;
						}
						AudioItem item = activity.playlist.getItem(i);
						if (item != null) {
							String fileName = item.uri;
							boolean sameFile = item.matches(currentItem);
							if (activity.audioCacheService.containsItem(fileName)) {
								CacheItem cacheState = activity.audioCacheService.getCacheItem(fileName);
								// An entry flagged cached whose file is missing loses the flag.
								// Because fileExists is false whenever caching is disabled,
								// turning caching off clears every cached flag on the next sync.
								if (cacheState.cached) {
									boolean fileExists = cachingEnabled && (activity.audioCacheService != null) && (cacheState.fileName != null) && (cacheState.fileName.length() > 0) && new File(activity.audioCacheService.getItemPath(cacheState.fileName)).exists();
									if (!fileExists) {
										activity.audioCacheService.setItemFlag(fileName, false);
										itemWasUpdated = true;
									}
								} else {
									// An entry marked DOWNLOADED but not flagged is settled either
									// way. It is flagged if the file exists, otherwise reset to
									// NONE. Both outcomes count as an update.
									if (cacheState.state == CacheItem.CacheState.DOWNLOADED) {
										boolean fileExists = cachingEnabled && (activity.audioCacheService != null) && (cacheState.fileName != null) && (cacheState.fileName.length() > 0) && new File(activity.audioCacheService.getItemPath(cacheState.fileName)).exists();
										if (fileExists) {
											activity.audioCacheService.setItemFlag(fileName, true);
										} else {
											activity.audioCacheService.setItemStatus(fileName, CacheItem.CacheState.NONE);
										}
										itemWasUpdated = true;
									}
								}

								CacheItem.CacheState state = cacheState.state;
								// With auto-download on, queued remote items that are not live
								// streams are downloaded now.
								if (autoDownloadEnabled && state == CacheItem.CacheState.QUEUED) {
									if (item.isRemote() && !item.type.isLiveStream()) {
										activity.audioCacheService.download(item.uri);
									}
								} else if (((state == CacheItem.CacheState.PLAYING) || (state == CacheItem.CacheState.STREAMING)) && (!servicePlayingOurFiles || !sameFile)) {
									activity.audioCacheService.setItemStatus(fileName, CacheItem.CacheState.STOPPED);
									itemWasUpdated = true;
								}
							}
							// The item being played gets STREAMING, PLAYING or PAUSED from the
							// service's live state. This runs whether or not the item already had
							// a cache entry.
							if (servicePlayingOurFiles && sameFile) {
								if (activity.audioService.isPlaying()) {
									if (activity.audioService.isStreaming()) {
										activity.audioCacheService.setItemStatus(fileName, CacheItem.CacheState.STREAMING);
									} else {
										activity.audioCacheService.setItemStatus(fileName, CacheItem.CacheState.PLAYING);
									}
									itemWasUpdated = true;
								} else if (activity.audioService.isPaused()) {
									activity.audioCacheService.setItemStatus(fileName, CacheItem.CacheState.PAUSED);
									itemWasUpdated = true;
								}
							}
						}
					}
				} else {
					// Without a bound audio service, only the file-existence checks run. There is
					// no auto-download and no playback marking.
					int count = activity.playlist.size();
					for (int i = 0; i < count; ++i) {
						if (isCancelled()) {
							break;
						}
						AudioItem item = activity.playlist.getItem(i);
						if (item != null) {
							String fileName = item.uri;
							if (activity.audioCacheService.containsItem(fileName)) {
								CacheItem cacheState = activity.audioCacheService.getCacheItem(fileName);
								if (cacheState.cached) {
									boolean fileExists = cachingEnabled && (activity.audioCacheService != null) && (cacheState.fileName != null) && (cacheState.fileName.length() > 0) && (new File(activity.audioCacheService.getItemPath(cacheState.fileName)).exists());
									if (!fileExists) {
										activity.audioCacheService.setItemFlag(fileName, false);
										itemWasUpdated = true;
									}
								} else if (cacheState.state == CacheItem.CacheState.DOWNLOADED) {
									boolean fileExists = cachingEnabled && (activity.audioCacheService != null) &&
										(cacheState.fileName != null) && (cacheState.fileName.length() > 0) &&
										(new File(activity.audioCacheService.getItemPath(cacheState.fileName)).exists());
									if (fileExists) {
										activity.audioCacheService.setItemFlag(fileName, true);
									} else {
										activity.audioCacheService.setItemStatus(fileName, CacheItem.CacheState.NONE);
									}
									itemWasUpdated = true;
								}
							}
						}
					}
				}
				return itemWasUpdated;
			} else if (activity.playlist != null) {
				AudioCacheService cacheService = activity.audioCacheService;
			}
			return Boolean.FALSE;
		}

		@Override
		protected void onPostExecute(Boolean itemWasUpdated) {
			// The list is redrawn only when the task was not cancelled and at least one entry
			// changed, which avoids needless rebinds every sync.
			if (!isCancelled() && itemWasUpdated && (activity.recyclerView != null)) {
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

	/**
	 * Starting tints, replaced by setToolbarTheme. The shuffle and repeat indicators read these
	 * fields, so they must be set before those indicators are updated.
	 */
	private int primaryColor = 0xdfffffff;
	private int secondaryColor = 0xdfffffff;

	/**
	 * With -1 the primary tint comes from the toolbar theme's text colour. Otherwise the given
	 * colour is used. The secondary tint is derived from the primary. Play, pause, prev, next and
	 * the time and title texts take the primary tint, while shuffle and repeat take the secondary.
	 */
	private void setToolbarTheme(int newColor) {
		if (newColor == -1) {
			int currentTheme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
			if (currentTheme != 0) {
				primaryColor = ThemeUtils.getControlColor(ThemeUtils.getTextColor(this, currentTheme));
			}
		} else {
			primaryColor = newColor;
		}
		// If no toolbar theme attribute resolves, the secondary tint stays equal to the primary.
		secondaryColor = primaryColor;
		int secondaryTheme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
		if (secondaryTheme != 0) {
			secondaryColor = ThemeUtils.getSecondaryColor(ThemeUtils.getTextColor(this, secondaryTheme), primaryColor);
		}

		ImageView imageView = (ImageView) findViewById(R.id.play);
		if (imageView != null) {
			imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}
		imageView = (ImageView) findViewById(R.id.pause);
		if (imageView != null) {
			imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}
		TextView trackTitleTextView = (TextView) findViewById(R.id.track_title);
		if (trackTitleTextView != null) {
			trackTitleTextView.setTextColor(primaryColor);
		}
		TextView currentTimeTextView = (TextView) findViewById(R.id.time_current);
		if (currentTimeTextView != null) {
			currentTimeTextView.setTextColor(primaryColor);
		}
		imageView = (ImageView) findViewById(R.id.prev);
		if (imageView != null) {
			imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}
		imageView = (ImageView) findViewById(R.id.next);
		if (imageView != null) {
			imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}
		imageView = (ImageView) findViewById(R.id.indicator_shuffle);
		if (imageView != null) {
			imageView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
		}
		imageView = (ImageView) findViewById(R.id.indicator_repeat);
		if (imageView != null) {
			imageView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
		}
		TextView totalTimeTextView = (TextView) findViewById(R.id.time_total);
		if (totalTimeTextView != null) {
			totalTimeTextView.setTextColor(primaryColor);
		}
	}

	private int controlsBackgroundColor;

	@Override
	protected final void onToolbarColorsChanged(int newControlsColor, int newToolbarColor) {
		// -1 leaves the controls background as it is. The toolbar colour is always passed on to
		// setToolbarTheme.
		if (newControlsColor != -1) {
			controlsBackgroundColor = newControlsColor;
			LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
			if (musicControls != null) {
				musicControls.setBackgroundColor(controlsBackgroundColor);
			}
		}
		setToolbarTheme(newToolbarColor);
	}

	/**
	 * Yields "audio_event".
	 */
	private static String getEventName() {
		return "Audio".toLowerCase() + "_event";
	}

	/**
	 * bindRequested is set when bindService is called and serviceBound when the connection
	 * arrives. onStart checks both to avoid a second bind, and onStop unbinds if either is set.
	 */
	private boolean serviceBound = false;
	private boolean bindRequested = false;
	/**
	 * These flags gate which sound and share entries onCreateItemContextMenu adds and which
	 * onContextItemSelected will act on.
	 */
	private boolean ringtoneAllowed = false;
	private boolean notificationSoundAllowed = false;
	private boolean alarmSoundAllowed = false;
	private boolean shareAllowed = true;
	private boolean shareMenuEnabled = true;

	/**
	 * Each start binds to AudioService and registers three local receivers, each guarded by a null
	 * check so a repeated start registers nothing twice. The closing updatePlaybackUi may run
	 * before the service connects and show the stopped look, which onServiceConnected then
	 * corrects.
	 */
	@Override
	public void onStart() {
		super.onStart();
		playerType = PodcastPreferences.getPlayerType(this);
		if ((this.serviceBound == false) && (!bindRequested)) {
			bindRequested = true;
			Intent intent = new Intent("com.mivorio.dev661033.app997082.audio.action.START", null, this, AudioService.class);
			// Player type 0 is sent with the bind intent, the same value later sent with play
			// requests.
			intent.putExtra("com.mivorio.dev661033.app997082.extra.PLAYER_TYPE", 0);
			bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
		}
		if (audioServiceReceiver == null) {
			// Covers every service broadcast AudioServiceReceiver handles: state, now-playing
			// text, position, track change and error.
			IntentFilter audioFilter = new IntentFilter("com.mivorio.dev661033.app997082.broadcast.STATE_CHANGED");
			audioFilter.addAction("com.mivorio.dev661033.app997082.broadcast.NOW_PLAYING_TEXT_CHANGED");
			audioFilter.addAction("com.mivorio.dev661033.app997082.broadcast.POSITION_CHANGED");
			audioFilter.addAction("com.mivorio.dev661033.app997082.broadcast.TRACK_CHANGED");
			audioFilter.addAction("com.mivorio.dev661033.app997082.broadcast.ERROR");
			audioFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				localBroadcastManager.registerReceiver(audioServiceReceiver, audioFilter);
			}
		}
		if (setRingtoneReceiver == null) {
			IntentFilter audioFilter = new IntentFilter("com.mivorio.dev661033.app997082.SetRingtoneService.RINGTONE_SET");
			audioFilter.addAction("com.mivorio.dev661033.app997082.SetRingtoneService.ERROR");
			audioFilter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null) {
				localBroadcastManager.registerReceiver(setRingtoneReceiver, audioFilter);
			}
		}
		if (playlistManagerReceiver == null) {
			// Covers the manager's loaded, not-loaded, saved, expanded and error broadcasts
			// handled by PlaylistManagerReceiver.
			IntentFilter audioFilter = new IntentFilter("com.mivorio.dev661033.app997082.Audio554124.PlaylistManager.broadcast.PLAYLIST_LOADED");
			audioFilter.addAction("com.mivorio.dev661033.app997082.Audio554124.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			audioFilter.addAction("com.mivorio.dev661033.app997082.Audio554124.PlaylistManager.broadcast.PLAYLIST_SAVED");
			audioFilter.addAction("com.mivorio.dev661033.app997082.Audio554124.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			audioFilter.addAction("com.mivorio.dev661033.app997082.Audio554124.PlaylistManager.broadcast.ERROR");
			audioFilter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null) {
				localBroadcastManager.registerReceiver(playlistManagerReceiver, audioFilter);
			}
		}
		updatePlaybackUi();
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		// On return from the background, an expandable list is refreshed from the manager's
		// status. EXPANDED starts a new expansion, and SAVED reloads the file with a one-day max
		// age.
		if (playlistExpandable) {
			AdHelper.refresh();
			PlaylistStatus newStatus = Audio554124_PlaylistManager.getStatus(this);
			if (newStatus == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (newStatus == PlaylistStatus.SAVED) {
				loadPlaylist(1000 * 60 * 60 * 24L);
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
		// Saving list position and play state here means it is stored before onStop tears down
		// bindings.
		savePlaybackState();
		retainedInstance = false;
	}

	@Override
	public final void reloadAds() {
		super.reloadAds();
		AdHelper.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}

	@Override
	public void onStop() {
		super.onStop();
		// Saves the playlist on stop unless the manager is already saving or expanding. This keeps
		// a save from running in parallel with that work.
		if (playlistExpandable && !Audio554124_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylist();
		}
		if (cacheTask != null) {
			cacheTask.cancel(true);
			cacheTask = null;
		}
		// Unbinding when the bind was only requested is needed because bindService has already
		// registered the connection before onServiceConnected fires.
		if (serviceBound || bindRequested) {
			unbindService(audioServiceConnection);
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
		// Dropping these cached views makes updatePlaybackUi and setTrackTitle look them up again.
		// A null trackTitleView also makes updatePlaybackUi refresh the title from the service.
		trackTitleView = null;
		seekBar = null;
		stopBlink();
		stopRefreshAnimation();

	}

	@Override
	public void onDestroy() {
		// A track-info task still running at destroy time is cancelled so it does not post into a
		// dead activity.
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		pendingTrackItem = null;
		audioService = null;
		super.onDestroy();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		retainedInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		if (pendingTrackItem != null) {
			outState.putParcelable("GettingTrackInfo", pendingTrackItem);
		}
		outState.putString("LastBad7Html", lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if (showingTrackInfo && (trackInfoView != null)) {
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
	 * Requests a fresh expansion from the manager. An empty playlist carrying folder, id and
	 * current modes goes into the manager's shared slot, then EXPAND is sent with the four
	 * resource array ids and the JSON file name. The result arrives as PLAYLIST_EXPANDED, and
	 * SAVE_AFTER_EXPANDING asks for the file to be written too.
	 */
	private void expandPlaylist() {
		Intent intent = new Intent("com.mivorio.dev661033.app997082.Audio554124.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio554124_PlaylistManager.class);
		final Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
		builder.folder = "Audio554124/playlist_50";
		builder.source = Playlist.PlaylistSource.AUTOMATIC;
		builder.shuffleMode = getShuffleMode();
		builder.repeatMode = getRepeatMode();
		builder.id = getClass().getName();
		// Placed before startService so the slot already holds this playlist when the EXPAND
		// request is sent.
		Audio554124_PlaylistManager.setCurrentPlaylist(builder.build());
		intent.putExtra("com.mivorio.dev661033.app997082.PlaylistManager.extra.FILES_RES_ID", R.array.Audio554124_track_files);
		intent.putExtra("com.mivorio.dev661033.app997082.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio554124_track_titles);
		intent.putExtra("com.mivorio.dev661033.app997082.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio554124_track_descriptions);
		intent.putExtra("com.mivorio.dev661033.app997082.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio554124_track_types);
		intent.putExtra("com.mivorio.dev661033.app997082.PlaylistManager.extra.FILENAME", "Audio554124_playlist.json");
		intent.putExtra("com.mivorio.dev661033.app997082.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		startRefreshAnimation();
	}

	/**
	 * Attaches the playlist to the adapter, creating it on the first call, and scrolls to the
	 * saved position. It then handles any pending auto-play. Auto-play starts a track only when
	 * the service is stopped, or paused on a different list. Example: AutoPlayTrack=3 while the
	 * service is paused on this same list plays nothing, but the index still resets to -1.
	 */
	private void refreshList() {
		if (recyclerView == null) {
			return;
		}
		if (recyclerView.getAdapter() == null) {
			recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio554124));
		} else {
			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}
		restoreListPosition();
		// Without both a playlist and a service, the auto-play values are kept so
		// onServiceConnected can act on them later.
		if ((playlist == null) || (audioService == null)) {
			return;
		}
		if (autoPlayTrackIndex >= 0) {
			boolean same = playlist.isSamePlaylist(audioService.getPlaylist());
			if (audioService.isStopped() || (audioService.isPaused() && !same)) {
				playTrack(autoPlayTrackIndex);
			}
			// Cleared whether or not playback started, so the launch request is honoured at most
			// once.
			autoPlayTrackIndex = -1;
		} else if (!autoPlayPending) {
			return;
		} else {
			boolean same = playlist.isSamePlaylist(audioService.getPlaylist());
			if (audioService.isStopped() || (audioService.isPaused() && !same)) {
				playTrack(0);
			}
		}
		autoPlayPending = false;
	}

	@Override
	public final void onItemClick(int index) {
		// Negative indexes, such as RecyclerView.NO_POSITION, are ignored.
		if (index < 0) {
			return;
		}
		playTrack(index);
		getEventName();
		getString(R.string.Audio554124_activity_title);
	}

	private int autoPlayTrackIndex = -1;

	/**
	 * Flipped by blinkHelper's runnable to alternate the current-time view between visible and
	 * invisible while paused.
	 */
	private boolean titleBlinkOn = false;
	/**
	 * Created with the activity, so posted runnables run on the UI thread even when task callbacks
	 * call in from elsewhere.
	 */
	private final Handler uiHandler = new Handler();

	/**
	 * True for a non-null URL that is not the last one recorded as failing. A stream that failed
	 * once with -3 or -1 is therefore not refetched, and its dialog shows item data only.
	 */
	private boolean isNewHtml(String f7Url) {
		return (f7Url != null) && (!f7Url.equals(lastBadHtml));
	}

	/**
	 * Dialog 3 is an indeterminate progress dialog shown while info is fetched. Dialog 2 shows the
	 * results. Both are managed dialogs, so onPrepareDialog runs on every showDialog call, and
	 * that is where the fetch actually starts.
	 */
	@Override
	protected Dialog onCreateDialog(int dialogId) {
		Dialog alertDialog;
		switch (dialogId) {
			case 3:
				ProgressDialog progressDialog = new ProgressDialog(this);
				alertDialog = progressDialog;
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						// Cancelling the progress dialog cancels the fetch and forgets the item,
						// so a late result is not shown.
						if (trackInfoTask != null) {
							trackInfoTask.cancel(true);
							trackInfoTask = null;
							pendingTrackItem = null;
							removeDialog(3);
						}
					}
				});
				break;
			case 2:
				// Kept in a field so onPrepareDialog can fill it and onSaveInstanceState can read
				// its scroll offset.
				trackInfoView = LayoutInflater.from(this).
					inflate(R.layout.audio_track_info, null);
				alertDialog = new AlertDialog.Builder(this)
					.setTitle(R.string.track_info_dialog_title).setView(trackInfoView)
					.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
						@Override public void onClick(DialogInterface dialog, int which) {
							// Either way of closing clears showingTrackInfo, so a later rotation
							// does not reopen the dialog.
							showingTrackInfo = false;
						}
					})
					.setOnCancelListener(new DialogInterface.OnCancelListener() {
						@Override public void onCancel(DialogInterface dialog) {
							showingTrackInfo = false;
						}
					})
					.create();
				break;
			default:
				alertDialog = super.onCreateDialog(dialogId);
		}
		return alertDialog;
	}

	/**
	 * For dialog 3 this starts the right background task for pendingTrackItem. Live streams get a
	 * MetadataTask unless their URL failed before. Assets get an AssetInfoTask, and other items a
	 * FileInfoTask. For dialog 2 it copies the trackInfo fields into the inflated view.
	 */
	@Override protected void onPrepareDialog(int dialogId, Dialog dialog) {
		super.onPrepareDialog(dialogId, dialog);
		switch (dialogId) {
			case 3: {
				final AudioItem trackItem = pendingTrackItem;
				if (trackItem != null) {
					if (trackItem.type.isLiveStream()) {
						if (isNewHtml(trackItem.uri)) {
							pendingTrackItem = trackItem;
							final MetadataTask thisTask = new MetadataTask(new MetadataTask.LoadCallback() {
								@Override
								public void onLoaded(ShoutcastInfo metadata) {
									loadTrackInfo(trackItem, metadata);
								}

								@Override
								public void onError(String url, int code) {
									// Only codes -3 and -1 mark the URL as bad. Other failures
									// leave it eligible for a retry.
									if (code == -3 || code == -1) {
										lastBadHtml = url;
									}
								}
							});
							trackInfoTask = thisTask;
							thisTask.execute(new String[]{trackItem.uri});
						} else {
							// A previously failed stream skips the network and goes straight to
							// the info dialog with empty metadata.
							loadTrackInfo(trackItem, ShoutcastInfo.empty());
						}
					} else {
						pendingTrackItem = trackItem;
						TrackInfoCallback listener = new Audio554124TrackInfoCallback(this, trackItem);
						if (trackItem.isAsset()) {
							AssetInfoTask thisTask = new AssetInfoTask(listener);
							trackInfoTask = thisTask;
							try {
								String url = trackItem.uri;
								// Asset paths are folder + "/" + uri. Example: uri "a.mp3" in
								// folder "Audio554124/playlist_50" opens
								// "Audio554124/playlist_50/a.mp3". With no playlist the default
								// folder is used, and an empty or null folder leaves the uri as it
								// is.
								String assetDirectory = playlist != null ? playlist.folder : "Audio554124/playlist_50";
								if ((assetDirectory != null) && (!"".equals(assetDirectory))) {
									url = assetDirectory + "/" + url;
								}
								thisTask.execute(new AssetFileDescriptor[]{getAssets().openFd(url)});
							} catch (IOException e) {
								e.printStackTrace();
								trackInfoTask = null;
								pendingTrackItem = null;
								if (uiHandler != null) {
									uiHandler.post(new Runnable() {
										@Override public void run() {
											removeDialog(3);
											Toast.makeText(Audio554124.this, getString(R.string.unable_to_play, trackItem.title), Toast.LENGTH_LONG).show();
										}
									});
								}
							}
						} else {
							FileInfoTask thisTask = new FileInfoTask(listener);
							trackInfoTask = thisTask;
							thisTask.execute(new String[]{trackItem.uri});
						}
					}
				} else if (uiHandler != null) {
					uiHandler.post(new Runnable() {
						@Override public void run() {
							removeDialog(3);
						}
					});
				}
			}
			break;
			case 2:
				// The title row is always filled, with a placeholder when empty. Each other
				// section's heading, divider and text are shown together only when its value is
				// non-empty, and hidden together otherwise.
				if (showingTrackInfo && (trackInfoView != null)) {
					TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);
					if (textView != null) {
						if ((trackInfoTitle != null) && (trackInfoTitle.length() > 0)) {
							textView.setText(trackInfoTitle);
						} else {
							textView.setText(getString(R.string.track_has_no_title));
						}
					}

					View heading = trackInfoView.findViewById(R.id.artist_heading);
					View line = trackInfoView.findViewById(R.id.artist_line);
					textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
					if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
						if (heading != null) {
							heading.setVisibility(View.VISIBLE);
						}
						if (line != null) {
							line.setVisibility(View.VISIBLE);
						}
						if (textView != null) {
							textView.setText(trackInfoArtist);
							textView.setVisibility(View.VISIBLE);
						}
					} else {
						if (heading != null) {
							heading.setVisibility(View.GONE);
						}
						if (line != null) {
							line.setVisibility(View.GONE);
						}
						if (textView != null) {
							textView.setVisibility(View.GONE);
						}
					}

					heading = trackInfoView.findViewById(R.id.album_heading);
					line = trackInfoView.findViewById(R.id.album_line);
					textView = (TextView) trackInfoView.findViewById(R.id.album_text);
					if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
						if (heading != null) {
							heading.setVisibility(View.VISIBLE);
						}
						if (line != null) {
							line.setVisibility(View.VISIBLE);
						}
						if (textView != null) {
							textView.setText(trackInfoAlbum);
							textView.setVisibility(View.VISIBLE);
						}
					} else {
						if (heading != null) {
							heading.setVisibility(View.GONE);
						}
						if (line != null) {
							line.setVisibility(View.GONE);
						}
						if (textView != null) {
							textView.setVisibility(View.GONE);
						}
					}

					heading = trackInfoView.findViewById(R.id.year_heading);
					line = trackInfoView.findViewById(R.id.year_line);
					textView = (TextView) trackInfoView.findViewById(R.id.year_text);
					if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
						if (heading != null) {
							heading.setVisibility(View.VISIBLE);
						}
						if (line != null) {
							line.setVisibility(View.VISIBLE);
						}
						if (textView != null) {
							textView.setText(trackInfoYear);
							textView.setVisibility(View.VISIBLE);
						}
					} else {
						if (heading != null) {
							heading.setVisibility(View.GONE);
						}
						if (line != null) {
							line.setVisibility(View.GONE);
						}
						if (textView != null) {
							textView.setVisibility(View.GONE);
						}
					}

					heading = trackInfoView.findViewById(R.id.shoutcast_heading);
					line = trackInfoView.findViewById(R.id.shoutcast_line);
					textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
					if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
						if (heading != null) {
							heading.setVisibility(View.VISIBLE);
						}
						if (line != null) {
							line.setVisibility(View.VISIBLE);
						}
						if (textView != null) {
							textView.setText(trackInfoShoutcast);
							textView.setVisibility(View.VISIBLE);
						}
					} else {
						if (heading != null) {
							heading.setVisibility(View.GONE);
						}
						if (line != null) {
							line.setVisibility(View.GONE);
						}
						if (textView != null) {
							textView.setVisibility(View.GONE);
						}
					}

					heading = trackInfoView.findViewById(R.id.description_heading);
					line = trackInfoView.findViewById(R.id.description_line);
					textView = (TextView) trackInfoView.findViewById(R.id.description_text);
					if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
						if (heading != null) {
							heading.setVisibility(View.VISIBLE);
						}
						if (line != null) {
							line.setVisibility(View.VISIBLE);
						}
						if (textView != null) {
							textView.setText(trackInfoDescription);
							textView.setVisibility(View.VISIBLE);
							// The saved scroll offset is applied in a post so it takes effect
							// after the new text has been laid out.
							final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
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
						if (textView != null) {
							textView.setVisibility(View.GONE);
						}
					}
				}
				break;
		}
	}

	/**
	 * Completion point for every info lookup. The task and pending item are cleared at once, then
	 * the UI thread removes the progress dialog, builds the fields and shows dialog 2. Example:
	 * item "Radio X" with song title "Tune" gives "Radio X", a blank line, then "Tune". A metadata
	 * status of 0 is reported as offline, any other value as online.
	 */
	void loadTrackInfo(final AudioItem item, final ShoutcastInfo info) {
		trackInfoTask = null;
		pendingTrackItem = null;
		if (uiHandler != null) {
			uiHandler.post(new Runnable() {
				@Override public void run() {
					removeDialog(3);
					// Compared by reference with ShoutcastInfo.empty(), so only that instance, or
					// null, takes the item-only path.
					if ((info == null) || (info == ShoutcastInfo.empty())) {
						trackInfoTitle = item.title;
						trackInfoShoutcast = "";
					} else {
						String br = System.getProperty("line.separator");
						if (info.getSongTitle().length() > 0) {
							trackInfoTitle = item.title + br + br + info.getSongTitle();
						} else {
							trackInfoTitle = item.title;
						}
						trackInfoShoutcast = getString(info.status == 0 ? R.string.metadata_status_offline : R.string.metadata_status_online) + br +
							getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + br +
							getString(R.string.metadata_peak_listeners, info.peakListeners) + br +
							getString(R.string.metadata_max_listeners, info.maxListeners) + br +
							getString(R.string.metadata_bitrate, info.bitrate);
					}
					// Artist, album and year are always blanked here, so dialog 2 hides those
					// sections for every result that comes through this method.
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = item.description;
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(2);
					isNewHtml(item.uri);
				}
			});
		}
	}

	/**
	 * Records the request, then either shows a rationale dialog or asks for storage permission
	 * directly, using the ringtone kind (1 to 3) as the request code. If permission is already
	 * held, the kind is mapped to its RingtoneManager type at once and the pending values are
	 * cleared.
	 */
	private void requestStoragePermission(int ringtoneType, final int trackIndex) {
		pendingPermissionType = ringtoneType;
		pendingTrackIndex = trackIndex;
		if (android.support.v4.content.ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			// Should we show an explanation?
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
							case DialogInterface.BUTTON_POSITIVE:
								// Reads the pending field at click time, so the request code
								// matches what onRequestPermissionsResult switches on.
								ActivityCompat.requestPermissions(Audio554124.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingPermissionType);
								break;
							case DialogInterface.BUTTON_NEGATIVE:
							default:
								pendingPermissionType = -1;
								pendingTrackIndex = -1;
								break;
						}
					}
				};
				DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						pendingPermissionType = -1;
						pendingTrackIndex = -1;
					}
				};
				showConfirmDialog(getString(R.string.file_save_permission_request), listener,
						cancelListener);
			} else {
				// No explanation needed, we can request the permission.
				ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, ringtoneType);
			}
		} else {
			switch (ringtoneType) {
				case 1:
					setAsSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
					break;
				case 2:
					setAsSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
					break;
				case 3:
					setAsSound(trackIndex, RingtoneManager.TYPE_ALARM);
					break;
				default:
					break;
			}
			pendingPermissionType = -1;
			pendingTrackIndex = -1;
		}

	}

	/**
	 * The same listener serves both buttons and tells them apart by the which argument. Cancelling
	 * through back or an outside tap goes to cancelListener instead.
	 */
	private void showConfirmDialog(String message, DialogInterface.OnClickListener listener,
	                               DialogInterface.OnCancelListener cancelListener) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(message)
				.setPositiveButton(android.R.string.ok, listener)
				.setNegativeButton(android.R.string.cancel, listener)

				.setOnCancelListener(cancelListener)
				.create()
				.show();
	}

	/**
	 * Request codes 1 to 3 come from requestStoragePermission. On a grant the stored track index
	 * is applied. The pending values are cleared for every request code, including ones passed on
	 * to super.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		switch (requestCode) {
			case 1:
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			case 2:
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			case 3:
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
				}
				break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}
		pendingPermissionType = -1;
		pendingTrackIndex = -1;
	}

	/**
	 * Sends the user to the system screen for modifying settings. The result returns to
	 * onActivityResult under request code 50, which continues with the storage permission step.
	 * Declining or cancelling clears the pending request.
	 */
	private void requestWriteSettings(int ringtoneType, final int trackIndex) {
		pendingPermissionType = ringtoneType;
		pendingTrackIndex = trackIndex;
		DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				switch (which) {
					case DialogInterface.BUTTON_POSITIVE:
						Intent intent = new Intent(
								android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
						intent.setData(Uri.parse("package:com.mivorio.dev661033.app997082"));
						Audio554124.this.startActivityForResult(intent, 50);
						break;
					case DialogInterface.BUTTON_NEGATIVE:
					default:
						pendingPermissionType = -1;
						pendingTrackIndex = -1;
						break;
				}
			}
		};
		DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				pendingPermissionType = -1;
				pendingTrackIndex = -1;
			}
		};
		showConfirmDialog(getString(R.string.write_settings_permission_request), listener,
				cancelListener);
	}

	private boolean canWriteSettings() {
		// The modify-settings permission is checked from API 23 (M). Earlier versions always
		// report true.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			return Settings.System.canWrite(this);
		} else {
			return true;
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
			case 50: {
				if (canWriteSettings()) {
					// Continues only if both pending values survived, that is, the user did not
					// decline in the confirm dialog.
					if ((pendingPermissionType != -1) && (pendingTrackIndex != -1)) {
						requestStoragePermission(pendingPermissionType, pendingTrackIndex);
					}
				} else {
					pendingPermissionType = -1;
					pendingTrackIndex = -1;
				}
				break;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Returns true when the device reports a phone type, and also when no TelephonyManager is
	 * available. Devices without telephony report PHONE_TYPE_NONE and get false.
	 */
	private boolean isPhoneDevice() {
		TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		return (telephonyManager == null) || (telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
	}

	/**
	 * Checks, in order, mounted external storage, a playlist, a valid index, that the item is not
	 * a live stream, and for ringtones that the device is a phone. It then hands item, folder and
	 * type to SetRingtoneService. Each failed check shows its own toast and stops.
	 */
	private void setAsSound(final int trackIndex, final int ringtoneType) {
		if (isExternalStorageMounted()) {
			if (playlist == null) {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				return;
			}
			final AudioItem item = playlist.isValidIndex(trackIndex) ? playlist.getItem(trackIndex) : null;
			if (item == null) {
				Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				return;
			} else if (item.type.isLiveStream()) {
				Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
				return;
			}
			if (!isPhoneDevice() && (ringtoneType == RingtoneManager.TYPE_RINGTONE)) {
				Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
				return;
			}
			Intent intent = new Intent(this, SetRingtoneService.class);
			intent.putExtra("com.mivorio.dev661033.app997082.SetRingtoneService.AUDIO_ITEM", item);
			intent.putExtra("com.mivorio.dev661033.app997082.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
			intent.putExtra("com.mivorio.dev661033.app997082.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
			startService(intent);
		} else {
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
					getRingtoneTypeName(ringtoneType)),
					Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Maps only the three RingtoneManager types that setAsSound passes. Any other value throws
	 * IllegalArgumentException.
	 */
	private String getRingtoneTypeName(int ringtoneType) {
		switch (ringtoneType) {
			case RingtoneManager.TYPE_RINGTONE:
				return getString(R.string.ringtone);
			case RingtoneManager.TYPE_NOTIFICATION:
				return getString(R.string.notification_sound);
			case RingtoneManager.TYPE_ALARM:
				return getString(R.string.alarm_sound);
			default:
				throw new IllegalArgumentException("Invalid type: " + ringtoneType);
		}
	}

	private static boolean isExternalStorageMounted() {
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Builds share text from an item. Example: title "Song", artist "A", no album, year "1999"
	 * gives "Song (A, 1999)", and a remote item adds a space and its uri. An untitled item uses
	 * its uri alone. A null item gives "", which is not wrapped.
	 */
	private String getTrackDescription(AudioItem item) {
		String description = "";
		if (item != null) {
			String title = item.title;
			if ((title != null) && (title.length() > 0)) {
				String artist = item.artist;
				String album = item.album;
				String year = item.year;
				boolean hasArtist = (artist != null) && (artist.length() > 0);
				boolean hasAlbum = (album != null) && (album.length() > 0);
				boolean hasYear = (year != null) && (year.length() > 0);
				if (hasArtist || hasAlbum || hasYear) {
					title += " (";
					if (hasArtist) {
						title += artist;
						if (hasAlbum) {
							title += ", " + album;
						}
						if (hasYear) {
							title += ", " + year;
						}
					} else if (hasAlbum) {
						title += album;
						if (hasYear) {
							title += ", " + year;
						}
					} else if (hasYear) {
						title += year;
					}
					title += ")";
				}
				description = title;
				if (item.isRemote()) {
					if (description.length() > 0) {
						description += " ";
					}
					description += item.uri;
				}
			} else {
				String filename = item.uri;
				if ((filename != null) && (filename.length() > 0)) {
					description = item.uri;
				}
			}
		}
		// A non-empty description is wrapped in the listening_to text.
		return description.length() > 0 ? getString(R.string.listening_to, description) : description;
	}

	/**
	 * Play hands the activity's playlist to the service and starts at the playlist's current
	 * index, or 0 without a playlist. Prev and next go to the service only when it holds this
	 * playlist. Otherwise they just move the list cursor and redraw the rows without starting
	 * playback.
	 */
	@Override
	public void onClick(View v) {
		if (v != null) {
			int id = v.getId();
			if (id == R.id.play) {
				if (audioService != null) {
					audioService.setPlaylist(playlist);
					audioService.resumePosition = 0;
					Intent changeTrackIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					changeTrackIntent.putExtra("com.mivorio.dev661033.app997082.extra.TRACK_INDEX", (playlist != null) ? playlist.getCurrentIndex() : 0);
					changeTrackIntent.putExtra("com.mivorio.dev661033.app997082.extra.PLAYER_TYPE", 0);
					startService(changeTrackIntent);
					getEventName();
					getString(R.string.Audio554124_activity_title);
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
			} else if (id == R.id.prev) {
				// isCurrentTrackPlaying tests only that the service holds this playlist, not
				// whether sound is playing.
				if (isCurrentTrackPlaying()) {
					Intent previousIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
					startService(previousIntent);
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
				if (isCurrentTrackPlaying()) {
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
					applyShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				} else {
					applyShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}
			} else if (id == R.id.indicator_repeat) {
				// Each tap cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, announcing the
				// new mode in a toast.
				Playlist.RepeatMode mode = getRepeatMode();
				switch (mode) {
					case OFF:
						applyRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
						break;
					case ONE_TRACK:
						applyRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
						break;
					case ALL_TRACKS:
						applyRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
						break;
				}
			}
		}
	}

	@Override
	protected void onUserLeaveHint() {
	}

	/**
	 * The refresh item only exists after onCreateOptionsMenu. Before that, the request is recorded
	 * in startProgressWhenReady and replayed when the menu is built.
	 */
	private void startRefreshAnimation() {
		if (refreshMenuItem != null) {
			MenuItemCompat.expandActionView(refreshMenuItem);
			startProgressWhenReady = false;
		} else {
			startProgressWhenReady = true;
		}
	}

	/**
	 * Also clears any deferred request, so a spinner stopped before the menu existed does not
	 * start later.
	 */
	private void stopRefreshAnimation() {
		if (refreshMenuItem != null) {
			MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		startProgressWhenReady = false;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);
		// The share item is pinned to the action bar when shared items are enabled.
		if (!shareMenuEnabled) {
			menu.removeItem(R.id.share);
		} else {
			MenuItem item = menu.findItem(R.id.share);
			if (item != null) {
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
			}
			if (item != null) {
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				item.setIcon(R.drawable.ic_share_black_24dp);
			}
		}
		// Only expandable playlists keep the refresh item. Keeping the item reference lets the
		// spinner be started and stopped later.
		if (needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (startProgressWhenReady) {
				startRefreshAnimation();
			}
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.createOptionsMenu(inflater, menu);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Checks the submenu entry matching the current modes each time the menu opens. Any repeat
		// mode outside the three listed falls back to the off entry.
		MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
		if (shuffleItem != null) {
			SubMenu shuffleMenu = shuffleItem.getSubMenu();
			if (shuffleMenu != null) {
				Playlist.ShuffleMode currentShuffleMode = getShuffleMode();
				int selectedShuffleModeId = (currentShuffleMode == Playlist.ShuffleMode.SEQUENTIAL) ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
				MenuItem modeItem = shuffleMenu.findItem(selectedShuffleModeId);
				if (modeItem != null) {
					modeItem.setChecked(true);
				}
			}
		}
		MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
		if (repeatItem != null) {
			SubMenu repeatMenu = repeatItem.getSubMenu();
			if (repeatMenu != null) {
				Playlist.RepeatMode currentRepeatMode = getRepeatMode();
				int selectedRepeatModeId;
				switch (currentRepeatMode) {
					case ALL_TRACKS:
						selectedRepeatModeId = R.id.repeat_mode_all;
						break;
					case ONE_TRACK:
						selectedRepeatModeId = R.id.repeat_mode_single;
						break;
					case OFF:
					default:
						selectedRepeatModeId = R.id.repeat_mode_off;
						break;
				}
				MenuItem modeItem = repeatMenu.findItem(selectedRepeatModeId);
				if (modeItem != null) {
					modeItem.setChecked(true);
				}
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean wasHandled = false;
		switch (item.getItemId()) {
			case R.id.goto_current_track:
				if (playlist != null && playlist.getCurrentIndex() != -1) {
					layoutManager.scrollToPosition(playlist.getCurrentIndex());
				} else {
					Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				}
				wasHandled = true;
				break;
			// Stores the list position first, then asks the manager to rebuild the playlist from
			// the resource arrays.
			case R.id.refresh:
				savePlaybackState();
				expandPlaylist();
				getEventName();
				getString(R.string.Audio554124_activity_title);
				wasHandled = true;
				break;
			case R.id.share: {
				String trackDescription = "";
				// When the service has a current track, its now-playing text is shared, except the
				// no-track placeholder, followed by the uri for remote items. Otherwise the
				// playlist's current item is described. The app name is the last resort.
				if ((audioService != null) && audioService.hasCurrentTrack()) {
					String trackTitle = audioService.getNowPlayingText();
					if ((trackTitle != null) && (trackTitle.length() > 0) && !trackTitle.equals(getString(R.string.no_track))) {
						trackDescription = getString(R.string.listening_to, trackTitle);
					}
					AudioItem currentItem = audioService.getCurrentItem();
					if ((currentItem != null) && currentItem.isRemote()) {
						if (trackDescription.length() > 0) {
							trackDescription += " ";
						}
						trackDescription += currentItem.uri;
					}
				} else if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
					trackDescription = getTrackDescription(playlist.getCurrentItem());
				}
				if (trackDescription.length() == 0) {
					trackDescription = getString(R.string.listening_to, AppInfo.getAppName(this, accentResId));
				}
				Intent share = new Intent(android.content.Intent.ACTION_SEND);
				share.setType("text/plain");
				share.putExtra(Intent.EXTRA_TEXT, trackDescription);
				startActivity(share);
				wasHandled = true;
				break;
			}
			case R.id.stop:
				if (audioService != null) {
					Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(stopIntent);
				}
				wasHandled = true;
				break;
			case R.id.shuffle_mode_off:
				applyShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				break;
			case R.id.shuffle_mode_on:
				applyShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				break;
			case R.id.repeat_mode_off:
				// Repeat entries count as handled only with a playlist loaded. Otherwise the
				// selection goes on to super.
				if (playlist != null) {
					applyRepeatMode(Playlist.RepeatMode.OFF, null);
					wasHandled = true;
				}
				break;
			case R.id.repeat_mode_single:
				if (playlist != null) {
					applyRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					wasHandled = true;
				}
				break;
			case R.id.repeat_mode_all:
				if (playlist != null) {
					applyRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					wasHandled = true;
				}
				break;
		}
		return (wasHandled ? true : super.onOptionsItemSelected(item));
	}

	/**
	 * True only when the service is bound and its playlist is the same list, per isSamePlaylist,
	 * as the activity's.
	 */
	private boolean isCurrentTrackPlaying() {
		return (audioService != null) && (playlist != null) && playlist.isSamePlaylist(audioService.getPlaylist());
	}

	/**
	 * The group id carries the action (6 info, 1 ringtone, 2 notification, 3 alarm, 4 share) and
	 * the item id carries the row index, which onContextItemSelected decodes. An invalid index
	 * adds no entries.
	 */
	@Override
	public final void onCreateItemContextMenu(ContextMenu menu, int index) {
		if ((playlist != null) && playlist.isValidIndex(index)) {
			AudioItem item = playlist.getItem(index);
			if (item != null) {
				menu.setHeaderTitle(item.title);
				menu.add(6, index, 0, R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			// Ringtone is offered only on devices that report a phone type, matching the check in
			// setAsSound.
			if (ringtoneAllowed && isPhoneDevice()) {
				menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
			}
			if (notificationSoundAllowed) {
				menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
			}
			if (alarmSoundAllowed) {
				menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
			}
			if (shareAllowed) {
				menu.add(4, index, 0, R.string.audio_context_menu_share);
			}
		}
	}

	/**
	 * Dispatches on the group id, with the item id as the row index. Item id -1 and unknown groups
	 * go to super. Handled groups return true even when their guard blocks the action.
	 */
	@Override
	public boolean onContextItemSelected(final MenuItem item) {
		int index = item.getItemId();
		if (index == -1) {
			return super.onContextItemSelected(item);
		}

		Intent cacheIntent;
		switch (item.getGroupId()) {
			case 16:
				// Pause, stop and restart act only when the row is the service's current track in
				// this same playlist. Autoresume is turned off so the service does not pick the
				// old position back up.
				if ((audioService != null) && (playlist != null) && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
					audioService.resumePosition = 0;
					audioService.setAutoResume(false);
					Intent startIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(startIntent);
				}
				break;
			case 17:
				if ((audioService != null) && (playlist != null) && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
					audioService.resumePosition = 0;
					audioService.setAutoResume(false);
					Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(stopIntent);
				}
				break;
			case 18:
				if ((audioService != null) && (playlist != null)) {
					boolean changed = false;
					if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
						audioService.resumePosition = 0;
						audioService.setAutoResume(false);
						audioService.seekTo(0);
						// Resets the stored progress for the row to 0. For the playing track it
						// also seeks the player to the start.
						if (audioCacheService != null) {
							audioCacheService.setItemProgress(playlist.getUri(index), 0);
						}
						changed = true;
					} else if (audioCacheService != null) {
						audioCacheService.setItemProgress(playlist.getUri(index), 0);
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
			case 19:
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(index);
					if (audioItem != null) {
						if (audioCacheService != null) {
							audioCacheService.deleteCacheFile(audioItem.uri);
						} else {
							cacheIntent = new Intent("com.mivorio.dev661033.app997082.AudioCache.action.DELETE", null, getApplicationContext(),
								AudioCacheService.class);
							cacheIntent.putExtra("com.mivorio.dev661033.app997082.extra.FROM_URI", audioItem.uri);
							startService(cacheIntent);
						}
					}
				}
				break;
			case 11:
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(index);
					if ((audioItem != null) && audioItem.isRemote() && !audioItem.type.isLiveStream()) {
						// A fresh request code keeps this PendingIntent distinct from earlier ones
						// for the same PLAY intent. With flags 0 a matching PendingIntent would
						// otherwise be reused with its old extras.
						int requestCode = IdGenerator.next();
						Playlist currentPlaylist = playlist;
						String title = audioItem.title;
						cacheIntent = new Intent("com.mivorio.dev661033.app997082.audio.action.PLAY", null, this, AudioService.class);
						cacheIntent.putExtra("com.mivorio.dev661033.app997082.extra.TRACK_INDEX", index);
						cacheIntent.putExtra("com.mivorio.dev661033.app997082.extra.PLAYER_TYPE", 0);
						if (currentPlaylist != null) {
							cacheIntent.putExtra("com.mivorio.dev661033.app997082.extra.PLAYLIST_ID", currentPlaylist.id);
						}
						cacheIntent.putExtra("com.mivorio.dev661033.app997082.extra.PLAYLIST_MANAGER_PREFIX", Audio554124_PlaylistManager.getActionPrefix());
						if (title != null && !title.isEmpty()) {
							cacheIntent.putExtra("com.mivorio.dev661033.app997082.extra.TITLE", title);
						}
						Intent loadIntent = Audio554124_PlaylistManager.createLoadIntent(this, "Audio554124_playlist.json");
						// The playlist-load request travels with the play intent, wrapped in its
						// own PendingIntent with another fresh request code.
						cacheIntent.putExtra("com.mivorio.dev661033.app997082.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
						PendingIntent completionHandler = PendingIntent.getService(this, requestCode, cacheIntent, 0);
						if (completionHandler != null) {
							// A bound cache service is called directly. Otherwise a DOWNLOAD
							// intent with AUTOPLAY carries the same completion handler to
							// AudioCacheService.
							if (audioCacheService != null) {
								audioCacheService.startDownload(audioItem.uri, false, true, completionHandler);
							} else {
								cacheIntent = new Intent("com.mivorio.dev661033.app997082.AudioCache.action.DOWNLOAD", null, getApplicationContext(),
									AudioCacheService.class);
								cacheIntent.putExtra("com.mivorio.dev661033.app997082.extra.FROM_URI", audioItem.uri);
								cacheIntent.putExtra("com.mivorio.dev661033.app997082.extra.AUTOPLAY", true);
								cacheIntent.putExtra("com.mivorio.dev661033.app997082.extra.AUTOPLAY_INTENT", completionHandler);
								startService(cacheIntent);
							}
							getEventName();
							getString(R.string.Audio554124_activity_title);
						} else {
							Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
						}
					}
				}
				break;
			case 12:
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(index);
					if ((audioItem != null) && audioItem.isRemote() && !audioItem.type.isLiveStream()) {
						if (audioCacheService != null) {
							audioCacheService.download(audioItem.uri);
						} else {
							cacheIntent = new Intent("com.mivorio.dev661033.app997082.AudioCache.action.DOWNLOAD", null, getApplicationContext(),
								AudioCacheService.class);
							cacheIntent.putExtra("com.mivorio.dev661033.app997082.extra.FROM_URI", audioItem.uri);
							cacheIntent.putExtra("com.mivorio.dev661033.app997082.extra.AUTOPLAY", false);
							startService(cacheIntent);
						}
					}
				}
				break;
			case 13:
				if ((playlist != null) && (audioCacheService != null)) {
					AudioItem audioItem = playlist.getItem(index);
					if (audioItem != null) {
						audioCacheService.cancelDownload(audioItem.uri);
					}
				}
				break;
			case 14:
				playTrack(index);
				getEventName();
				getString(R.string.Audio554124_activity_title);
				break;
			case 15:
				playTrack(index);
				getEventName();
				getString(R.string.Audio554124_activity_title);
				break;
			case 6:
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(index);
					if (audioItem != null) {
						// Must be set before showDialog(3), because onPrepareDialog reads it to
						// choose and start the lookup.
						pendingTrackItem = audioItem;
						showDialog(3);
					}
				}
				break;
			case 1:
				if (ringtoneAllowed) {
					// Without permission to modify settings, that step comes first.
					// onActivityResult then continues to the storage permission, which leads to
					// setAsSound.
					if (!canWriteSettings()) {
						requestWriteSettings(1, index);
					} else {
						requestStoragePermission(1, index);
					}
				}
				break;
			case 2:
				if (notificationSoundAllowed) {
					if (!canWriteSettings()) {
						requestWriteSettings(2, index);
					} else {
						requestStoragePermission(2, index);
					}
				}
				break;
			case 3:
				if (alarmSoundAllowed) {
					if (!canWriteSettings()) {
						requestWriteSettings(3, index);
					} else {
						requestStoragePermission(3, index);
					}
				}
				break;
			case 4:
				if (shareAllowed) {
					Intent share = null;
					if (playlist != null) {
						AudioItem shareItem = playlist.getItem(index);
						if (shareItem != null) {
							String trackDescription = getTrackDescription(shareItem);
							// An empty description, as for an item with neither title nor uri,
							// falls back to the app name.
							if (trackDescription.length() == 0) {
								trackDescription = getString(R.string.listening_to, AppInfo.getAppName(this, accentResId));
							}
							share = new Intent(android.content.Intent.ACTION_SEND);
							share.setType("text/plain");
							share.putExtra(Intent.EXTRA_TEXT, trackDescription);
						} else {
							Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
					if (share != null) {
						startActivity(share);
					}
				}
				break;
			default:
				return super.onContextItemSelected(item);
		}

		return true;
	}

	/**
	 * Reuses one Toast, so quickly repeated mode changes replace the text instead of queueing
	 * several toasts. Null or empty messages are ignored.
	 */
	private void showToast(final String message) {
		if ((message != null) && (message.length() > 0)) {
			if (statusToast == null) {
				statusToast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (statusToast != null) {
				statusToast.setText(message);
				statusToast.show();
			}
		}
	}

	private Toast statusToast = null;

	/**
	 * Defines callbacks for service binding, passed to bindService()
	 */
	private ServiceConnection audioServiceConnection = new ServiceConnection() {

		// Stores the service and refreshes the UI, starting the blink if this playlist is paused.
		// It then reconciles playlists: an empty service list receives ours, and a matching one
		// replaces ours so both sides share one object. Pending auto-play runs last, before the
		// mode indicators are redrawn.
		@Override
		public void onServiceConnected(ComponentName className, IBinder binder) {
			audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
			serviceBound = true;

			updatePlaybackUi();
			if ((audioService != null) && isCurrentTrackPlaying() && (audioService.getState() == AudioService.PlaybackState.Paused)) {
				startBlink();
			}

			if ((playlist != null) && (audioService != null)) {
				Playlist servicePlaylist = audioService.getPlaylist();
				if ((servicePlaylist == null) || (servicePlaylist.size() == 0)) {
					audioService.setPlaylist(playlist);
					audioService.resumePosition = 0;
					audioService.setAutoResume(false);
				} else if (playlist.isSamePlaylist(servicePlaylist)) {
					// From here the activity and the service hold the same Playlist object, so
					// cursor moves such as next or previous are seen by both.
					playlist = servicePlaylist;
					audioService.resumePosition = 0;
					audioService.setAutoResume(false);
					PlaylistAdapter playlistAdapter = (PlaylistAdapter) recyclerView.getAdapter();
					if (playlistAdapter != null) {
						playlistAdapter.setPlaylist(servicePlaylist);
					}
				}
				// An explicit launch index wins over the pending play-from-start request, and both
				// are cleared once acted on.
				if (autoPlayTrackIndex >= 0) {
					playTrack(autoPlayTrackIndex);
					autoPlayTrackIndex = -1;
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
		public void onServiceDisconnected(ComponentName className) {
			// Only the flag is cleared. The audioService reference is kept, so the null checks
			// elsewhere still pass.
			serviceBound = false;
		}
	};

	/**
	 * Mode preferences live in a named file separate from getPreferences, which holds the list
	 * position.
	 */
	private SharedPreferences getPreferencesStore() {
		final String ACTIVITY_CACHE_NAME = "com.mivorio.dev661033.app997082.AudioActivity";
		SharedPreferences prefs = getSharedPreferences(ACTIVITY_CACHE_NAME, Context.MODE_PRIVATE);
		return prefs;
	}

	/**
	 * Applies the mode to the service and the playlist, redraws the indicator and persists the
	 * enum name under REPEAT_MODE with a synchronous commit. Menu callers pass a null message, so
	 * no toast appears.
	 */
	private void applyRepeatMode(Playlist.RepeatMode repeatMode, String message) {
		if (audioService != null) {
			audioService.setRepeatMode(repeatMode);
		}
		if (playlist != null) {
			playlist.repeatMode = repeatMode;
		}
		updateRepeatIndicator(repeatMode);
		SharedPreferences prefs = getPreferencesStore();
		if (prefs != null) {
			SharedPreferences.Editor prefsEditor = prefs.edit();
			if (prefsEditor != null) {
				prefsEditor.putString("REPEAT_MODE", repeatMode.name());
				prefsEditor.commit();
			}
		}
		if ((message != null) && (message.length() > 0)) {
			showToast(message);
		}
	}

	/**
	 * Turning shuffle on reorders the activity's playlist. The service's list is shuffled only if
	 * its order differs from ours. When both fields point at the same object it is already
	 * shuffled, so it is not shuffled twice.
	 */
	private void applyShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
		if (playlist != null) {
			playlist.shuffleMode = shuffleMode;
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
		}
		Playlist servicePlaylist = (audioService != null) ? audioService.getPlaylist() : null;
		if (servicePlaylist != null) {
			servicePlaylist.shuffleMode = shuffleMode;
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
				if ((playlist == null) || !servicePlaylist.hasSameOrder(playlist)) {
					servicePlaylist.shuffle();
				}
			}
		}
		updateShuffleIndicator(shuffleMode);
		SharedPreferences prefs = getPreferencesStore();
		if (prefs != null) {
			SharedPreferences.Editor prefsEditor = prefs.edit();
			if (prefsEditor != null) {
				prefsEditor.putString("PLAYLIST_MODE", shuffleMode.name());
				prefsEditor.commit();
			}
		}
		if ((message != null) && (message.length() > 0)) {
			showToast(message);
		}
	}

	/**
	 * The saved preference wins. getSavedRepeatMode defaults to OFF whenever the preferences
	 * object exists, so the playlist and service fallbacks apply only when it is null.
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

	/**
	 * Same precedence as getRepeatMode: saved value, then playlist, then service, then SEQUENTIAL.
	 */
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

	private Playlist.RepeatMode getSavedRepeatMode() {
		Playlist.RepeatMode repeatMode = null;
		SharedPreferences prefs = getPreferencesStore();
		if (prefs != null) {
			// A stored name that is not an enum constant makes valueOf throw
			// IllegalArgumentException.
			repeatMode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
		}
		return repeatMode;
	}

	private Playlist.ShuffleMode getSavedShuffleMode() {
		Playlist.ShuffleMode shuffleMode = null;
		SharedPreferences prefs = getPreferencesStore();
		if (prefs != null) {
			shuffleMode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
		}
		return shuffleMode;
	}

	private ServiceConnection cacheServiceConnection = new ServiceConnection() {

		// On connect, "audio_cache.dat" becomes the active cache and this screen's
		// "Audio554124_cache.dat" entries are merged into it.
		@Override
		public void onServiceConnected(ComponentName className, IBinder binder) {
			audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
			cacheServiceBound = true;
			audioCacheService.setCurrentCache("audio_cache.dat");
			audioCacheService.mergeCache("Audio554124_cache.dat");
		}

		@Override
		public void onServiceDisconnected(ComponentName className) {
			cacheServiceBound = false;
			pendingLoad = null;
		}
	};

	private void restoreListPosition() {
		// The activity-private preferences hold "listIndex". Without a saved value the list
		// scrolls to the top.
		SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
		if (prefs != null) {
			int savedListIndex = prefs.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(savedListIndex);
			}
		}
	}

	private void savePlaybackState() {
		if (layoutManager != null) {
			// Uses the first fully visible row. NO_POSITION, as on an empty list, is stored as 0.
			int firstItem = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (firstItem == RecyclerView.NO_POSITION) {
				firstItem = 0;
			}
			SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor prefsEditor = prefs.edit();
				if (prefsEditor != null) {
					prefsEditor.putInt("listIndex", firstItem);
					if (playlist != null) {
						prefsEditor.putString("playerState", playlist.playerState.name());
						prefsEditor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					prefsEditor.commit();
				}
			}
		}
	}

	/**
	 * Asks the manager to load the JSON file, passing the max age in milliseconds. The outcome
	 * comes back as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, and the latter triggers
	 * expandPlaylist.
	 */
	private void loadPlaylist(long maxAge) {
		Intent loadIntent = new Intent("com.mivorio.dev661033.app997082.Audio554124.PlaylistManager.action.LOAD", null, this, Audio554124_PlaylistManager.class);
		loadIntent.putExtra("com.mivorio.dev661033.app997082.PlaylistManager.extra.FILENAME", "Audio554124_playlist.json");
		loadIntent.putExtra("com.mivorio.dev661033.app997082.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
		startService(loadIntent);
	}

	/**
	 * The playlist is placed in the manager's shared slot before the SAVE request starts.
	 */
	private void savePlaylist() {
		Intent saveIntent = new Intent("com.mivorio.dev661033.app997082.Audio554124.PlaylistManager.action.SAVE", null, this, Audio554124_PlaylistManager.class);
		saveIntent.putExtra("com.mivorio.dev661033.app997082.PlaylistManager.extra.FILENAME", "Audio554124_playlist.json");
		Audio554124_PlaylistManager.setCurrentPlaylist(playlist);
		startService(saveIntent);
	}

	/**
	 * Updates the UI based on the state of audioService and metadata.
	 */
	private void updatePlaybackUi() {
		// The seek bar is looked up on every call because onStop drops the cached one. The
		// controls are live only when the service holds this playlist. Otherwise everything resets
		// to 0:00, the no-track title, and redrawn rows.
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null) {
			if ((audioService != null) && isCurrentTrackPlaying()) {
				seekBar.setEnabled(true);
				if (audioService.hasCurrentTrack()) {
					seekBar.setMax(audioService.getDuration());
					// The title is refreshed from the service when the cached view was dropped,
					// when no status exists, or when the placeholder is showing. A real status set
					// since is left alone.
					if ((trackTitleView == null) || (statusText == null) || statusText.equals(getString(R.string.no_track))) {
						setTrackTitle(audioService.getNowPlayingText());
					}
					int position = audioService.getPosition();
					// A position or duration of -1 is shown as "0:00".
					if (position != -1) {
						seekBar.setProgress(position);
						setTimeCurrentText(TimeFormatter.format(position));
					} else {
						seekBar.setProgress(0);
						setTimeCurrentText("0:00");
					}
					int duration = audioService.getDuration();
					if (duration != -1) {
						setTimeTotalText(TimeFormatter.format(duration));
					} else {
						setTimeTotalText("0:00");
					}
					if (audioService.isPlaying()) {
						// Starts the one-second progress loop that progressUpdater keeps going
						// while the service plays.
						seekBar.postDelayed(progressUpdater, 1000);
					}
				} else {
					seekBar.setProgress(0);
				}
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					@Override
					public void onProgressChanged(SeekBar seek, int progress, boolean fromUser) {
						// Only user drags seek. The service seeks only while it holds this
						// playlist, but the time label follows the drag in every case.
						if (fromUser && (audioService != null)) {
							if (isCurrentTrackPlaying()) {
								audioService.seekTo(progress);
							}
							setTimeCurrentText(TimeFormatter.format(progress));
						}
					}

					@Override
					public void onStartTrackingTouch(SeekBar seek) {
					}

					@Override
					public void onStopTrackingTouch(SeekBar seek) {
					}
				});
				setPlayButtons(audioService.isPlaying());
			} else {
				seekBar.setEnabled(false);
				seekBar.setProgress(0);
				setPlayButtons(false);
				setTimeCurrentText("0:00");
				setTimeTotalText("0:00");
				setTrackTitle(getString(R.string.no_track));
				stopBlink();
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

	/**
	 * Hands a newly loaded playlist to the service, keeping the service's current track and playback state.
	 */
	private void mergeServiceState(Playlist newPlaylist) {
		// Nothing happens without a service and a new list. A service list that is neither equal
		// to ours nor the same playlist as the new one is left untouched. Otherwise the service's
		// track position is carried over. Example: the service is on item "b" and the new list has
		// "b" at index 5, so the new cursor becomes 5 after looking it up by item, then by uri.
		if ((audioService != null) && (newPlaylist != null)) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				if (!servicePlaylist.isEqualTo(playlist)) {
					if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
						return;
					}
					int newIndex = servicePlaylist.getCurrentIndex();
					// The service's own index is trusted only if it still points at the item the
					// service is playing. Otherwise the item is searched for in the new list.
					if ((newIndex == -1) ||
						!AudioItem.same(servicePlaylist.getItem(newIndex), audioService.getCurrentItem())) {
						AudioItem serviceItem = audioService.getCurrentItem();
						if (serviceItem != null) {
							newIndex = newPlaylist.indexOf(serviceItem);
							if (newIndex == -1) {
								newIndex = newPlaylist.indexOf(serviceItem.uri);
							}
						} else {
							newIndex = -1;
						}
					}
					if (newPlaylist.isValidIndex(newIndex)) {
						newPlaylist.setCurrentIndex(newIndex);
					}
				}
				// The service's playback state is copied onto the new list before the list
				// replaces the service's, so the rows show the right state.
				newPlaylist.playerState = audioService.getState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.resumePosition = 0;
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
	 * Applies the manager's results. LOADED and EXPANDED both adopt the shared playlist with the
	 * current modes and merge it into the service. NOT_LOADED starts an expansion. Of the error
	 * statuses, only ERROR_EXPANDING has an effect: it stops the spinner.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.mivorio.dev661033.app997082.Audio554124.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// serviceHasPlaylist is computed before playlist is replaced, because it tests whether the
				// service holds no playlist or the one this activity showed until now. After the
				// swap the comparison would run against the new list instead.
				boolean serviceHasPlaylist = (audioService != null) && ((audioService.getPlaylist() == null) || audioService.getPlaylist().isSamePlaylist(playlist));
				// The modes are read before the swap, while the old playlist can still serve as a
				// fallback, and are then stamped onto the new list.
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist loadedPlaylist = Audio554124_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					mergeServiceState(playlist);
					refreshList();
					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());
					// The loaded list is written back with the modes just applied. The EXPANDED
					// branch does not do this.
					savePlaylist();
					// The service gets the new list only when it had none or was on this screen's
					// previous list. A service playing another screen's list is left alone.
					if (serviceHasPlaylist) {
						audioService.setPlaylist(playlist);
						audioService.resumePosition = 0;
					}
					updatePlaybackUi();
					if ((audioService != null) && isCurrentTrackPlaying() && (audioService.getState() == AudioService.PlaybackState.Paused)) {
						startBlink();
					}
				}
			} else if ("com.mivorio.dev661033.app997082.Audio554124.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				expandPlaylist();
			} else if ("com.mivorio.dev661033.app997082.Audio554124.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				// The check is made before the swap for the same reason as in the LOADED branch.
				boolean serviceHasPlaylist = (audioService != null) && ((audioService.getPlaylist() == null) || audioService.getPlaylist().isSamePlaylist(playlist));
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist loadedPlaylist = Audio554124_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					mergeServiceState(playlist);
					refreshList();
					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());
					if (serviceHasPlaylist) {
						audioService.setPlaylist(playlist);
						audioService.resumePosition = 0;
					}
				}
				stopRefreshAnimation();
			} else if ("com.mivorio.dev661033.app997082.Audio554124.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
			} else if ("com.mivorio.dev661033.app997082.Audio554124.PlaylistManager.broadcast.ERROR".equals(action)) {
				String status = intent.getStringExtra("com.mivorio.dev661033.app997082.PlaylistManager.extra.STATUS");
				if (status != null) {
					// Status names outside PlaylistStatus make valueOf throw
					// IllegalArgumentException.
					PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
					switch (playlistStatus) {
						case ERROR_EXPANDING:
							stopRefreshAnimation();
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

	/**
	 * Broadcasts are ignored unless the service holds this playlist, so another screen's playback
	 * never changes these controls.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (!isCurrentTrackPlaying()) {
				return;
			}
			if ("com.mivorio.dev661033.app997082.broadcast.STATE_CHANGED".equals(action)) {
				String state = intent.getStringExtra("com.mivorio.dev661033.app997082.extra.STATE");
				intent.getIntExtra("com.mivorio.dev661033.app997082.extra.PLAYER_TYPE", 0);
				// Preparing shows the title and the pause button at 0:00. Playing re-runs the full
				// UI update. Paused shows play and blinks the time. Stopped resets the time and
				// blanks a real title. Every state ends by redrawing the rows.
				switch (AudioService.PlaybackState.valueOf(state)) {
					case Preparing:
						if (audioService != null) {
							setTrackTitle(audioService.getNowPlayingText());
						}
						setPlayButtons(true);
						stopBlink();
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setTimeCurrentText("0:00");
						break;
					case Playing:
						updatePlaybackUi();
						setPlayButtons(true);
						stopBlink();
						break;
					case Paused:
						setPlayButtons(false);
						startBlink();
						break;
					case Stopped:
						if (seekBar == null) {
							seekBar = (SeekBar) findViewById(R.id.seekbar);
						}
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setTimeCurrentText("0:00");
						setPlayButtons(false);
						stopBlink();
						// The title is blanked only if a real title is showing. An existing
						// no-track placeholder is kept.
						if ((statusText != null) && !statusText.equals(getString(R.string.no_track))) {
							setTrackTitle("");
						}
						break;
				}
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else if ("com.mivorio.dev661033.app997082.broadcast.POSITION_CHANGED".equals(action)) {
				if (seekBar != null) {
					int position = intent.getIntExtra("com.mivorio.dev661033.app997082.extra.SEEK_POSITION", 0);
					seekBar.setProgress(position);
					setTimeCurrentText(TimeFormatter.format(position));
				}
			} else if ("com.mivorio.dev661033.app997082.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String title = intent.getStringExtra("com.mivorio.dev661033.app997082.extra.NOW_PLAYING_TEXT");
				// Empty text becomes the no-track placeholder. A real title arriving while stopped
				// is blanked instead, matching what the Stopped state does.
				if ((title == null) || (title.length() == 0)) {
					title = getString(R.string.no_track);
				} else if ((audioService != null) && (audioService.getState() == AudioService.PlaybackState.Stopped) &&
					(statusText != null) && !statusText.equals(getString(R.string.no_track))) {
					title = "";
				}
				setTrackTitle(title);
			} else if ("com.mivorio.dev661033.app997082.broadcast.TRACK_CHANGED".equals(action)) {
			} else if ("com.mivorio.dev661033.app997082.broadcast.ERROR".equals(action)) {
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

	/**
	 * Moves the cursor first, then reads the item through the adapter. Only a non-null item with a
	 * live service reference leads to a play request. Clearing trackTitleView makes
	 * updatePlaybackUi take the new title from the service. If the binding was lost, the play
	 * intent itself is used to bind again.
	 */
	private void playTrack(int index) {
		if (playlist != null) {
			playlist.setCurrentIndex(index);
		}
		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		AudioItem item = (adapter != null) ? (AudioItem) adapter.getItem(index) : null;
		if (item != null) {
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.resumePosition = 0;
				audioService.setAutoResume(false);
				Intent changeTrackIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				changeTrackIntent.putExtra("com.mivorio.dev661033.app997082.extra.TRACK_INDEX", index);
				startService(changeTrackIntent);
				trackTitleView = null;
				if (!serviceBound) {
					bindRequested = true;
					bindService(changeTrackIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
				} else {
					updatePlaybackUi();
				}
			}
		}
	}

	/**
	 * statusText is updated even when the view is missing, so onSaveInstanceState still saves the
	 * current title.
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

	private String statusText;
	/**
	 * Each run updates the seek bar and time label, then schedules itself again after 1000 ms only
	 * while the service reports playing. Pausing or stopping therefore ends the loop.
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public void run() {
			if (audioService != null) {
				if (seekBar != null) {
					int progress = audioService.getPosition();
					if (progress != -1) {
						seekBar.setProgress(progress);
						setTimeCurrentText(TimeFormatter.format(progress));
					} else {
						seekBar.setProgress(progress);
						setTimeCurrentText("0:00");
					}
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000);
					}
				}
			}
		}
	};
	private int displayRotation = -1;

	/**
	 * The view is looked up lazily and cached. A missing view makes the call a no-op.
	 */
	private void setTimeTotalText(String totalTime) {
		if (totalTimeView == null) {
			totalTimeView = (TextView) findViewById(R.id.time_total);
		}
		if (totalTimeView != null) {
			totalTimeView.setText(totalTime);
		}
	}

	private void setTimeCurrentText(String currentTime) {
		if (currentTimeView == null) {
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(currentTime);
		}
	}

	/**
	 * Each tick flips the current-time view between visible and invisible, giving the paused
	 * blink. It does nothing until currentTimeView has been cached.
	 */
	private BlinkTimer blinkHelper = new BlinkTimer(new Runnable() {
		@Override
		public void run() {
			if (currentTimeView != null) {
				if (titleBlinkOn) {
					currentTimeView.setVisibility(View.VISIBLE);
				} else {
					currentTimeView.setVisibility(View.INVISIBLE);
				}
				titleBlinkOn = !titleBlinkOn;
			}
		}
	});

	/**
	 * Forces the time view back to visible so a stop in mid-blink does not leave it hidden. It
	 * acts only once the view is cached.
	 */
	private void stopBlink() {
		if ((blinkHelper != null) && (currentTimeView != null)) {
			blinkHelper.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	private void startBlink() {
		if (blinkHelper != null) {
			blinkHelper.start();
		}
	}

	/**
	 * Exactly one of play and pause is visible. Pause shows only when playing is requested and the
	 * service holds this playlist.
	 */
	private void setPlayButtons(boolean playing) {
		boolean currentTrackPlaying = playing && isCurrentTrackPlaying();
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			if (currentTrackPlaying) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (currentTrackPlaying) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * SHUFFLE keeps the current icon and uses the primary tint. SEQUENTIAL and any other value
	 * reset the icon and use the secondary tint.
	 */
	private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
		ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (shuffleButton != null) {
			switch (shuffleMode) {
				case SEQUENTIAL:
					shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					shuffleButton.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
					break;
				case SHUFFLE:
					shuffleButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
					break;
				default:
					shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					shuffleButton.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	/**
	 * ONE_TRACK has its own icon. OFF and ALL_TRACKS share one icon and differ only by tint,
	 * secondary for OFF and primary for ALL_TRACKS.
	 */
	private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
		ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
		if (repeatIndicator != null) {
			switch (repeatMode) {
				case OFF:
					repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatIndicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
					break;
				case ONE_TRACK:
					repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					repeatIndicator.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
					break;
				case ALL_TRACKS:
					repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatIndicator.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
					repeatIndicator.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
					break;
				default:
					repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatIndicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}
}
