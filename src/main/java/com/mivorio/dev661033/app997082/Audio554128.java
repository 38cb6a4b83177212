/*
 * Runs a playlist screen for audio tracks: it builds or loads a Playlist, shows it in a
 * RecyclerView and drives playback through a bound AudioService by sending it action intents. The
 * list comes either straight from resource arrays in onCreate or from Audio554128_PlaylistManager,
 * which loads, expands and saves it in the background and answers with local broadcasts. onStart
 * binds the service and registers the receivers, and onStop undoes both, so service traffic only
 * happens between those two calls. The playlist and audioService fields are shared by the
 * activity, its receivers and its callbacks. Track details come from a context menu through
 * progress dialog 3, a background task and info dialog 2.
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
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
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
 * The activity is the click listener for every control button and implements both adapter
 * callbacks, and it is handed to the PlaylistAdapter built in refreshPlaylistView. Row taps
 * therefore arrive in onItemClick and context menu requests in onCreateItemContextMenu, both
 * working on the same playlist field.
 */
public class Audio554128 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ContextMenuListener, PlaylistAdapter.ItemClickListener {
   private static boolean debugFlag = true;
   /**
    * Static, so every instance of this activity and every recreation after rotation share one
    * AdConfig; isAdEnabled asks it with the key "none".
    */
   private static MivorioActivity.AdConfig adConfig = new MivorioActivity.AdConfig();
   private int toolbarColor;
   private String statusText;
   /**
    * Null until onServiceConnected runs and again after onDestroy, so nearly every use is guarded
    * by a null check. It is the service object itself, so writes such as resumePosition act on the
    * running service directly.
    */
   private AudioService audioService;
   /**
    * Receivers are created and registered in onStart and unregistered and set to null in onStop;
    * the null checks in onStart are what keep a receiver from being registered twice.
    */
   private AudioServiceReceiver audioServiceReceiver;
   private boolean cacheBound;
   /**
    * Set by cacheServiceConnection. When it is null the download and delete context actions start
    * AudioCacheService with an intent instead, cancelling a download does nothing, and
    * AudioCacheSyncTask skips all its work.
    */
   private AudioCacheService audioCacheService;
   private SetRingtoneReceiver ringtoneReceiver;
   private PlaylistManagerReceiver playlistReceiver;
   private LocalBroadcastManager broadcastManager;
   /**
    * Cancelled with cancel(true) and cleared in onStop; the loops in doInBackground test
    * isCancelled before each item, so a cancelled sync stops at the next playlist entry.
    */
   private AudioCacheSyncTask syncTask;
   /**
    * View inflated for dialog 2 in onCreateDialog. onPrepareDialog fills its text fields and
    * onSaveInstanceState reads the scroll offset of its scroll view, so both need it to be the
    * view of the dialog currently shown.
    */
   private View trackInfoView;
   /**
    * Text and scroll offset shown in dialog 2. They are written to the bundle in
    * onSaveInstanceState and read back in onCreate, so a recreated activity can show the dialog
    * again with the same content and scroll position.
    */
   int trackInfoScrollY;
   String trackInfoTitle;
   String trackInfoAlbum;
   String trackInfoArtist;
   String trackInfoYear;
   String shoutcastInfo;
   String trackInfoDescription;
   /**
    * Item whose details are being fetched while progress dialog 3 is up. onPrepareDialog for id 3
    * reads it to start the task; it is cleared when the result arrives, when dialog 3 is cancelled
    * and in onDestroy, and it is saved under "GettingTrackInfo".
    */
   AudioItem pendingItem;
   /**
    * The running details task, whichever of MetadataTask, AssetInfoTask or FileInfoTask was last
    * started; cancelling dialog 3 or destroying the activity cancels it, and a finished result
    * sets it back to null.
    */
   TrackInfoTask metadataTask;
   /**
    * Uri of the last stream whose metadata request failed with code -3 or -1. It is written from
    * the task's error callback and read by shouldFetchMetadata, so volatile makes the write
    * visible to the main thread; a uri equal to it is not fetched again.
    */
   volatile String lastBadHtml;
   /**
    * True when the track arrays need the playlist manager to expand them. Then the list is loaded,
    * expanded and saved through that service rather than built in onCreate, and onStop, onRestart
    * and the refresh menu item act on it. It is kept across recreation.
    */
   private boolean playlistIsExpandable;
   /**
    * When true, track 0 is played once both the playlist and the service are available;
    * onServiceConnected and refreshPlaylistView each clear it after acting on it.
    */
   private boolean autoPlayPending;
   private boolean retainedForConfigChange;
   protected RecyclerView recyclerView;
   protected LinearLayoutManager layoutManager;
   private MenuItem refreshMenuItem;
   /**
    * Records a request to show refresh progress made before the menu existed; onCreateOptionsMenu
    * starts the progress once the refresh item is found, and stopRefreshProgress clears it.
    */
   private boolean progressStartPending;
   /**
    * Decides whether the refresh menu item is kept; it is true only for expandable playlists and
    * survives recreation through the bundle.
    */
   private boolean needRefresh;
   /**
    * True while dialog 2 is meant to be visible; both ways of closing the dialog clear it.
    * onCreate uses it to load the playlist with max age 0, and onSaveInstanceState only stores the
    * scroll offset while it is set.
    */
   boolean showingTrackInfo;
   /**
    * The list shown on screen. When onServiceConnected finds the same playlist in the service,
    * this field is pointed at the service's own object, so current index and order changes are
    * then seen by both.
    */
   private Playlist playlist;
   private PlaylistLoadTask trackInfoTask;
   /**
    * Views found lazily by their setters. onStop sets seekBar and trackTitleView to null so they
    * are looked up again; a null trackTitleView also makes updatePlayerControls refresh the status
    * text from the service.
    */
   private SeekBar seekBar;
   private TextView currentTimeView;
   private TextView totalTimeView;
   private TextView trackTitleView;
   private ImageButton playButton;
   private ImageButton pauseButton;
   /**
    * -1 means not resolved yet; onCreate replaces it with the app name resource from AppInfo,
    * which the share actions use when no track text is available.
    */
   int defaultTitleRes = -1;
   /**
    * Sound type (1, 2 or 3) and playlist position waiting on permission dialogs or the system
    * settings screen. Both are set together, -1 means nothing pending, and every refusal, cancel
    * or completed request resets both.
    */
   private int pendingPermRequest = -1;
   private int pendingPermLevel = -1;
   /**
    * Overwritten from PodcastPreferences on every onStart.
    */
   private PlayerType playerType = PlayerType.STREAM;
   /**
    * Created once by showToast and reused so each new message replaces the text of the one on
    * screen.
    */
   private Toast toast = null;
   /**
    * Starting colours only; applyControlColors, called at the end of onCreate and on toolbar
    * colour changes, replaces them. The shuffle and repeat indicators use primaryColor for an
    * active mode and accentColor for an inactive one.
    */
   private int primaryColor = -536870913;
   private int accentColor = -536870913;
   /**
    * serviceBinding is set when bindService is called and serviceBound when the connection
    * arrives. onStart binds only when both are false, and onStop unbinds when either is true, so a
    * bind still in progress is also released.
    */
   private boolean serviceBound = false;
   private boolean serviceBinding = false;
   /**
    * Switches for the context menu entries: each entry is added in onCreateItemContextMenu and
    * acted on in onContextItemSelected only while its switch is true. As set here only sharing is
    * on.
    */
   private boolean ringtoneEnabled = false;
   private boolean notificationEnabled = false;
   private boolean alarmEnabled = false;
   private boolean shareEnabled = true;
   private boolean showShareAction = true;
   /**
    * Blink phase of the current time label; the blink runnable flips it on each tick.
    */
   private boolean blinkState = false;
   /**
    * Created with the activity on the main thread, so the task callbacks post their UI work here
    * to get back onto that thread.
    */
   private final Handler mainHandler = new Handler();
   /**
    * Display rotation read in onCreate; stays -1 when no default display is returned.
    */
   private int rotation = -1;
   /**
    * Track index from the launching intent's "AutoPlayTrack" extra, -1 for none. Whichever of
    * onServiceConnected or refreshPlaylistView runs first with both a playlist and a service uses
    * it and resets it to -1, so it plays at most once.
    */
   private int pendingAutoPlayIndex = -1;
   private ServiceConnection audioServiceConnection = new ServiceConnection() {
      @Override
      public final void onServiceConnected(ComponentName name, IBinder binder) {
         // The binder is expected to be a ServiceBinder, and the service is taken from its
         // serviceReference; any other binder type would fail the cast.
         audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
         serviceBound = true;
         // Called only after audioService is set, because updatePlayerControls shows the idle
         // state whenever the service is null or plays another playlist.
         updatePlayerControls();
         // A service already paused on this playlist gets the blinking time label straight away,
         // matching what AudioServiceReceiver does for a Paused broadcast.
         if (audioService != null && isOurPlaylistActive() && audioService.getState() == AudioService.PlaybackState.Paused) {
            startBlinking();
         }
         // Both the playlist and the service are needed before the two can be joined and before
         // auto play can start; otherwise refreshPlaylistView handles auto play once the playlist
         // arrives.
         if (playlist != null && audioService != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null && servicePlaylist.size() != 0) {
               // When the service already plays this playlist, the activity takes the service's
               // instance and hands it to the adapter, so the screen shows the service's current
               // index and order instead of a separate copy.
               if (playlist.isSamePlaylist(servicePlaylist)) {
                  playlist = servicePlaylist;
                  // resumePosition 0 and setAutoResume(false) are written together each time the
                  // service gets or keeps this playlist, here, in playTrack and in the context
                  // actions.
                  audioService.resumePosition = 0;
                  audioService.setAutoResume(false);
                  PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                  if (adapter != null) {
                     adapter.setPlaylist(servicePlaylist);
                  }
               }
            } else {
               // A service with no playlist or an empty one gets this screen's playlist, so
               // transport buttons work before any track is chosen.
               audioService.setPlaylist(playlist);
               audioService.resumePosition = 0;
               audioService.setAutoResume(false);
            }
            // An explicit index from the intent wins over autoPlayPending; both are cleared after
            // use so the track is not started again on a later reconnection.
            if (pendingAutoPlayIndex >= 0) {
               playTrack(pendingAutoPlayIndex);
               pendingAutoPlayIndex = -1;
               autoPlayPending = false;
            } else if (autoPlayPending) {
               playTrack(0);
               autoPlayPending = false;
            }
         }
         // Indicators are redrawn here because getShuffleMode and getRepeatMode can fall back to
         // the service's modes, which are only readable once it is connected.
         updateModeIndicators();
      }

      @Override
      public final void onServiceDisconnected(ComponentName name) {
         // Only the bound flag changes; audioService keeps its last value until onDestroy.
         serviceBound = false;
      }
   };
   private ServiceConnection cacheServiceConnection = new ServiceConnection() {
      @Override
      public final void onServiceConnected(ComponentName name, IBinder binder) {
         // The current cache is selected before the merge, so mergeCache runs with
         // "audio_cache.dat" already chosen.
         audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
         cacheBound = true;
         audioCacheService.setCurrentCache("audio_cache.dat");
         audioCacheService.mergeCache("Audio554128_cache.dat");
      }

      @Override
      public final void onServiceDisconnected(ComponentName name) {
         cacheBound = false;
         trackInfoTask = null;
      }
   };
   // Toggles the current time label on and off while playback is paused.
   private BlinkTimer blinker = new BlinkTimer(new Runnable() {
      @Override
      public final void run() {
         if (currentTimeView != null) {
            // The label alternates between VISIBLE and INVISIBLE. INVISIBLE keeps the
            // label's space, so the controls row does not shift on each tick.
            if (blinkState) {
               currentTimeView.setVisibility(View.VISIBLE);
            } else {
               currentTimeView.setVisibility(View.INVISIBLE);
            }
            // Flipping after every tick makes ticks alternate; starting from false, the first tick
            // hides the label and the second shows it again.
            blinkState = !blinkState;
         }
      }
   });
   /**
    * Updates the seek bar and current time once, then reposts itself after 1000 ms only while the
    * service reports playing. It ends when playback stops, when audioService is null, or when
    * onStop sets seekBar to null.
    */
   private Runnable progressUpdater = new Runnable() {
      @Override
      public final void run() {
         if (audioService != null) {
            if (seekBar != null) {
               // A position of -1 from the service is shown as "0:00" rather than formatted.
               int position = audioService.getPosition();
               if (position != -1) {
                  seekBar.setProgress(position);
                  setCurrentTime(TimeFormatter.format(position));
               } else {
                  seekBar.setProgress(position);
                  setCurrentTime("0:00");
               }
               // No repost when paused or stopped; updatePlayerControls restarts the loop when
               // playback resumes.
               if (audioService.isPlaying()) {
                  seekBar.postDelayed(Audio554128.this.progressUpdater, 1000L);
               }
            }
         }
      }
   };

   @Override
   protected final boolean isAdEnabled() {
      // Delegates to the shared static AdConfig with the key "none".
      return adConfig.isEnabled(this, "none");
   }

   @Override
   public final String[] getActivityClasses() {
      return getResources().getStringArray(R.array.activity_000_classes);
   }

   @Override
   protected final String getActivityTitle() {
      return getString(R.string.Audio554128_activity_title);
   }

   @Override
   protected final void setContentLayout() {
      setContentView(R.layout.audio_main);
   }

   @Override
   public void onCreate(Bundle bundle) {
      super.onCreate(bundle);
      // Set before anything else because onStart registers all three receivers through it.
      broadcastManager = LocalBroadcastManager.getInstance(this);
      setActivityTitle(R.string.Audio554128_activity_title);
      // The controls layout is inflated into the stub. setInflatedId(View.NO_ID)
      // leaves the inflated root with the id from its own layout. If inflation yields null the
      // stub is hidden.
      ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
      if (stub != null) {
         stub.setLayoutResource(R.layout.music_controls);
         stub.setInflatedId(View.NO_ID);
         if (stub.inflate() == null) {
            stub.setVisibility(View.GONE);
         }
      }
      // Play and pause are kept in fields because updatePlayPauseButtons toggles their visibility
      // on every state change; the null checks allow the controls stub to be absent from the
      // layout.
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
      // Prev, next, shuffle and repeat only need the listener; onClick tells all the buttons apart
      // by view id.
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
      // Row changes never resize the RecyclerView itself, which lets it skip a layout pass on
      // adapter updates.
      recyclerView.setHasFixedSize(true);
      layoutManager = new LinearLayoutManager(this);
      recyclerView.setLayoutManager(layoutManager);
      // Only resolved once, since the field keeps its value for the life of the instance.
      if (defaultTitleRes == -1) {
         defaultTitleRes = AppInfo.getAppNameResId(this);
      }
      boolean restoringTrackInfo;
      // The keys read here are the same ones onSaveInstanceState writes, so adding a restored
      // value means adding it in both places.
      if (bundle != null) {
         restoringTrackInfo = bundle.getBoolean("ShowingTrackInfo");
         showingTrackInfo = restoringTrackInfo;
         lastBadHtml = bundle.getString("LastBad7Html");
         pendingItem = (AudioItem) bundle.getParcelable("GettingTrackInfo");
         // A fetch that was in progress counts as restoring track info, so the reload below uses
         // max age 0 just as when the dialog itself was visible.
         if (pendingItem != null) {
            restoringTrackInfo = true;
         }
         trackInfoTitle = bundle.getString("TrackInfoTitle");
         trackInfoAlbum = bundle.getString("TrackInfoAlbum");
         trackInfoArtist = bundle.getString("TrackInfoArtist");
         trackInfoYear = bundle.getString("TrackInfoYear");
         shoutcastInfo = bundle.getString("TrackInfoShoutcast");
         trackInfoDescription = bundle.getString("TrackInfoDescription");
         trackInfoScrollY = bundle.getInt("TrackInfoScrollY", 0);
         statusText = bundle.getString("StatusText");
         // Reapplied to the title view so the text survives recreation even before the service
         // reconnects.
         if (statusText != null) {
            setStatusText(statusText);
         }
         // Restored so onCreateOptionsMenu keeps or drops the refresh item and restarts its
         // progress as before recreation.
         progressStartPending = bundle.getBoolean("StartProgressWhenActionReady");
         needRefresh = bundle.getBoolean("NeedRefreshAction");
         playlistIsExpandable = bundle.getBoolean("PlaylistIsExpandable");
      } else {
         restoringTrackInfo = false;
      }
      Intent intent = getIntent();
      // Auto play is read only on a fresh start; after recreation the bundle is non-null, so a
      // rotation does not start the track again.
      if (intent != null && bundle == null) {
         pendingAutoPlayIndex = intent.getIntExtra("AutoPlayTrack", -1);
         intent.getBooleanExtra("fromNotification", false);
      }
      autoPlayPending = false;
      // When the manager is not already busy this screen chooses the source itself; otherwise it
      // waits for the manager's broadcast after onStart registers the receiver.
      if (!Audio554128_PlaylistManager.isLoadingOrExpanding(this)) {
         // Whether the track arrays need expanding is decided from the track types and files
         // arrays together.
         playlistIsExpandable = Playlist.isExpandable(this, R.array.Audio554128_track_types, R.array.Audio554128_track_files);
         if (playlistIsExpandable) {
            needRefresh = true;
            // The max age 86400000 ms (24 hours) is sent as MAX_AGE_MILLISECS; with the track
            // dialog showing or being restored, 0 is sent instead.
            loadPlaylist(!showingTrackInfo && !restoringTrackInfo ? 86400000L : 0L);
         } else {
            // Builds the list directly from the four resource arrays, with the folder for asset
            // paths, the saved shuffle and repeat modes, and this class's name as the playlist id.
            Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
            builder.folder = "Audio554128/playlist_54";
            Playlist.PlaylistBuilder tracksBuilder = builder.addTracks(this, R.array.Audio554128_track_files,
                  R.array.Audio554128_track_titles, R.array.Audio554128_track_descriptions,
                  R.array.Audio554128_track_types);
            tracksBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
            tracksBuilder.shuffleMode = getShuffleMode();
            tracksBuilder.repeatMode = getRepeatMode();
            tracksBuilder.id = getClass().getName();
            playlist = tracksBuilder.build();
            // Attaches the adapter and may start auto play if the service is already connected.
            refreshPlaylistView();
         }
      } else {
         // On a fresh start the expandable flag is recomputed; after recreation the saved value
         // from the bundle is kept.
         if (bundle == null) {
            needRefresh = playlistIsExpandable = Playlist.isExpandable(this, R.array.Audio554128_track_types,
                  R.array.Audio554128_track_files);
         }
         // The progress request is only remembered in progressStartPending if the menu does not
         // exist yet.
         if (Audio554128_PlaylistManager.isLoadingOrExpanding(this)) {
            startRefreshProgress();
         }
      }
      // The volume keys control media volume on this screen.
      setVolumeControlStream(AudioManager.STREAM_MUSIC);
      // Loads the content ad into its layout; reloadAds repeats this call.
      AdHelper.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
      // "window" is the window service name, used here only to read the display rotation.
      Display defaultDisplay = ((WindowManager) getSystemService("window")).getDefaultDisplay();
      if (defaultDisplay != null) {
         rotation = defaultDisplay.getRotation();
      }
      // -1 means take the colour from the toolbar theme rather than from a given value.
      applyControlColors(-1);
   }

   /**
    * Works out primaryColor and accentColor, then tints the transport buttons, title and time
    * labels with primaryColor and the shuffle and repeat indicators with accentColor. With color
    * -1 the colour comes from the toolbar theme's text colour; if that theme is not found,
    * primaryColor keeps its previous value.
    */
   private void applyControlColors(int color) {
      if (color == -1) {
         int themeId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
         if (themeId != 0) {
            primaryColor = ThemeUtils.getControlColor(ThemeUtils.getTextColor(this, themeId));
         }
      } else {
         primaryColor = color;
      }
      // accentColor defaults to primaryColor and is replaced by a secondary colour only when the
      // toolbar theme resolves.
      accentColor = primaryColor;
      int themeId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
      if (themeId != 0) {
         accentColor = ThemeUtils.getSecondaryColor(ThemeUtils.getTextColor(this, themeId), primaryColor);
      }
      ImageView playView = (ImageView) findViewById(R.id.play);
      if (playView != null) {
         playView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
      }
      ImageView pauseView = (ImageView) findViewById(R.id.pause);
      if (pauseView != null) {
         pauseView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
      }
      TextView titleView = (TextView) findViewById(R.id.track_title);
      if (titleView != null) {
         titleView.setTextColor(primaryColor);
      }
      TextView currentView = (TextView) findViewById(R.id.time_current);
      if (currentView != null) {
         currentView.setTextColor(primaryColor);
      }
      ImageView prevView = (ImageView) findViewById(R.id.prev);
      if (prevView != null) {
         prevView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
      }
      ImageView nextView = (ImageView) findViewById(R.id.next);
      if (nextView != null) {
         nextView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
      }
      // The indicators start in accentColor; updateShuffleIndicator and updateRepeatIndicator
      // later switch an active mode to primaryColor.
      ImageView shuffleView = (ImageView) findViewById(R.id.indicator_shuffle);
      if (shuffleView != null) {
         shuffleView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
      }
      ImageView repeatView = (ImageView) findViewById(R.id.indicator_repeat);
      if (repeatView != null) {
         repeatView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
      }
      TextView totalView = (TextView) findViewById(R.id.time_total);
      if (totalView != null) {
         totalView.setTextColor(primaryColor);
      }
   }

   @Override
   protected final void onToolbarColorsChanged(int backgroundColor, int foregroundColor) {
      // A background of -1 leaves the controls bar colour unchanged, while the foreground is
      // always passed on, so -1 there falls back to the theme colour in applyControlColors.
      if (backgroundColor != -1) {
         toolbarColor = backgroundColor;
         LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
         if (layout != null) {
            layout.setBackgroundColor(toolbarColor);
         }
      }
      applyControlColors(foregroundColor);
   }

   /**
    * Always returns "audio_event"; the literal is lower-cased at run time.
    */
   private static String getEventCategory() {
      return "Audio".toLowerCase() + "_event";
   }

   @Override
   public void onStart() {
      super.onStart();
      // Read on every start so a change made on another screen takes effect when this one returns.
      playerType = PodcastPreferences.getPlayerType(this);
      // Binding starts only when no binding exists or is pending; the flags are reset in onStop.
      if (!serviceBound && !serviceBinding) {
         serviceBinding = true;
         Intent intent = new Intent("com.mivorio.dev661033.app997082.audio.action.START", null, this,
               AudioService.class);
         // The START action and PLAYER_TYPE extra travel in the binding intent to AudioService.
         intent.putExtra("com.mivorio.dev661033.app997082.extra.PLAYER_TYPE", 0);
         // BIND_AUTO_CREATE: binding creates the service when needed.
         bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
      }
      // Each receiver is created and registered once per start; onStop unregisters and clears it
      // so the next onStart registers a new one.
      if (audioServiceReceiver == null) {
         IntentFilter filter = new IntentFilter("com.mivorio.dev661033.app997082.broadcast.STATE_CHANGED");
         filter.addAction("com.mivorio.dev661033.app997082.broadcast.NOW_PLAYING_TEXT_CHANGED");
         filter.addAction("com.mivorio.dev661033.app997082.broadcast.POSITION_CHANGED");
         filter.addAction("com.mivorio.dev661033.app997082.broadcast.TRACK_CHANGED");
         filter.addAction("com.mivorio.dev661033.app997082.broadcast.ERROR");
         // Each filter lists the DEFAULT category; a broadcast matches only if every category it
         // carries is listed, so senders may add DEFAULT or none.
         filter.addCategory("android.intent.category.DEFAULT");
         audioServiceReceiver = new AudioServiceReceiver();
         if (audioServiceReceiver != null) {
            broadcastManager.registerReceiver(audioServiceReceiver, filter);
         }
      }
      if (ringtoneReceiver == null) {
         IntentFilter filter = new IntentFilter("com.mivorio.dev661033.app997082.SetRingtoneService.RINGTONE_SET");
         filter.addAction("com.mivorio.dev661033.app997082.SetRingtoneService.ERROR");
         filter.addCategory("android.intent.category.DEFAULT");
         ringtoneReceiver = new SetRingtoneReceiver();
         if (ringtoneReceiver != null) {
            broadcastManager.registerReceiver(ringtoneReceiver, filter);
         }
      }
      if (playlistReceiver == null) {
         IntentFilter filter = new IntentFilter("com.mivorio.dev661033.app997082.Audio554128.PlaylistManager.broadcast.PLAYLIST_LOADED");
         filter.addAction("com.mivorio.dev661033.app997082.Audio554128.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
         filter.addAction("com.mivorio.dev661033.app997082.Audio554128.PlaylistManager.broadcast.PLAYLIST_SAVED");
         filter.addAction("com.mivorio.dev661033.app997082.Audio554128.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
         filter.addAction("com.mivorio.dev661033.app997082.Audio554128.PlaylistManager.broadcast.ERROR");
         filter.addCategory("android.intent.category.DEFAULT");
         playlistReceiver = new PlaylistManagerReceiver();
         if (playlistReceiver != null) {
            broadcastManager.registerReceiver(playlistReceiver, filter);
         }
      }
      // Runs before the service connects, so the controls first show the idle state and are
      // refreshed again in onServiceConnected.
      updatePlayerControls();
   }

   @Override
   protected void onRestart() {
      super.onRestart();
      // Only expandable playlists are refreshed on return; a list built from resources needs
      // nothing.
      if (playlistIsExpandable) {
         AdHelper.refresh();
         PlaylistStatus status = Audio554128_PlaylistManager.getStatus(this);
         // A manager status of EXPANDED triggers a new expansion, and SAVED triggers a reload with
         // the 24 hour max age; other statuses leave the playlist as it is.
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
      // Stores the visible row and the playlist's player state and current track in this
      // activity's preferences before the activity can be stopped.
      saveListPosition();
      retainedForConfigChange = false;
   }

   @Override
   public final void reloadAds() {
      super.reloadAds();
      AdHelper.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
   }

   @Override
   public void onStop() {
      super.onStop();
      // The playlist is handed to the manager for saving only when the manager is not already
      // saving or expanding.
      if (playlistIsExpandable && !Audio554128_PlaylistManager.isSavingOrExpanding(this)) {
         savePlaylist();
      }
      // cancel(true) also interrupts the background thread; the task's loops check isCancelled and
      // stop.
      if (syncTask != null) {
         syncTask.cancel(true);
         syncTask = null;
      }
      // Unbinds even when only a bind request is pending, and clears both flags so onStart binds
      // again.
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
      // Clearing seekBar ends the progress loop and makes updatePlayerControls look both views up
      // again; a null trackTitleView forces the status text to be refreshed from the service.
      trackTitleView = null;
      seekBar = null;
      // The time label is made visible again and refresh progress collapsed so a later start does
      // not resume in a half-blinked or spinning state.
      stopBlinking();
      stopRefreshProgress();
   }

   @Override
   public void onDestroy() {
      // Stops any running details task before the activity goes away, so its callback has no
      // request left to answer.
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

   @Override
   public void onSaveInstanceState(Bundle bundle) {
      super.onSaveInstanceState(bundle);
      // The item is only stored while a fetch is running; onCreate treats its presence as
      // restoring track info.
      if (pendingItem != null) {
         bundle.putParcelable("GettingTrackInfo", pendingItem);
      }
      bundle.putString("LastBad7Html", lastBadHtml);
      bundle.putBoolean("ShowingTrackInfo", showingTrackInfo);
      // The scroll offset is only read while dialog 2 is showing; otherwise the last stored
      // trackInfoScrollY is not written.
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
      bundle.putString("TrackInfoShoutcast", shoutcastInfo);
      bundle.putString("TrackInfoDescription", trackInfoDescription);
      bundle.putBoolean("StartProgressWhenActionReady", progressStartPending);
      bundle.putBoolean("NeedRefreshAction", needRefresh);
      bundle.putBoolean("PlaylistIsExpandable", playlistIsExpandable);
      bundle.putString("StatusText", statusText);
   }

   @Override
   protected void onRestoreInstanceState(Bundle bundle) {
      super.onRestoreInstanceState(bundle);
   }

   /**
    * Asks Audio554128_PlaylistManager to build the full playlist from the four resource arrays. A
    * builder with no tracks but the folder, modes and id is stored as the manager's current
    * playlist first, then the EXPAND intent with the array ids, file name and SAVE_AFTER_EXPANDING
    * true is sent. The result arrives as a PLAYLIST_EXPANDED or ERROR broadcast.
    */
   private void expandPlaylist() {
      Intent intent = new Intent("com.mivorio.dev661033.app997082.Audio554128.PlaylistManager.action.EXPAND", null,
            getApplicationContext(), Audio554128_PlaylistManager.class);
      Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
      builder.folder = "Audio554128/playlist_54";
      builder.source = Playlist.PlaylistSource.AUTOMATIC;
      builder.shuffleMode = getShuffleMode();
      builder.repeatMode = getRepeatMode();
      builder.id = getClass().getName();
      // setCurrentPlaylist must run before startService so the manager sees this template when the
      // EXPAND intent is handled.
      Audio554128_PlaylistManager.setCurrentPlaylist(builder.build());
      intent.putExtra("com.mivorio.dev661033.app997082.PlaylistManager.extra.FILES_RES_ID",
            R.array.Audio554128_track_files);
      intent.putExtra("com.mivorio.dev661033.app997082.PlaylistManager.extra.TITLES_RES_ID",
            R.array.Audio554128_track_titles);
      intent.putExtra("com.mivorio.dev661033.app997082.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
            R.array.Audio554128_track_descriptions);
      intent.putExtra("com.mivorio.dev661033.app997082.PlaylistManager.extra.TRACK_TYPES_RES_ID",
            R.array.Audio554128_track_types);
      intent.putExtra("com.mivorio.dev661033.app997082.PlaylistManager.extra.FILENAME", "Audio554128_playlist.json");
      intent.putExtra("com.mivorio.dev661033.app997082.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
      startService(intent);
      // Progress stays up until PlaylistManagerReceiver stops it on EXPANDED, LOADED or an
      // ERROR_EXPANDING status.
      startRefreshProgress();
   }

   /**
    * Attaches or updates the adapter, restores the saved scroll row and then handles pending auto
    * play. Nothing happens without a RecyclerView, and auto play is skipped until both a playlist
    * and a service exist.
    */
   private void refreshPlaylistView() {
      if (recyclerView == null) {
         return;
      }
      if (recyclerView.getAdapter() == null) {
         // The adapter is created once with this activity for its callbacks and the row layout;
         // later calls only swap the playlist.
         recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio554128));
      } else {
         PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
         if (adapter != null) {
            adapter.setPlaylist(playlist);
         }
      }
      // Runs after the adapter holds the new data so the saved row index refers to the current
      // list.
      restoreListPosition();
      if (playlist != null && audioService != null) {
         if (pendingAutoPlayIndex >= 0) {
            boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
            // Plays only if the service is stopped, or paused on another playlist. For example a
            // service paused on this same playlist is left alone so its paused track is not
            // restarted; a service that is playing is never interrupted.
            if (audioService.isStopped() || audioService.isPaused() && !samePlaylist) {
               playTrack(pendingAutoPlayIndex);
            }
            // The intent index is consumed even when the service was busy and nothing was played.
            pendingAutoPlayIndex = -1;
         } else {
            // Without pending auto play the method returns before clearing anything.
            if (!autoPlayPending) {
               return;
            }
            boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
            if (audioService.isStopped() || audioService.isPaused() && !samePlaylist) {
               playTrack(0);
            }
         }
         autoPlayPending = false;
      }
   }

   @Override
   public final void onItemClick(int position) {
      // Negative positions, such as a row with no adapter position, are ignored.
      if (position < 0) {
         return;
      }
      playTrack(position);
      getEventCategory();
      getString(R.string.Audio554128_activity_title);
   }

   /**
    * Marks position as current on the playlist, then starts it in the service. The service is only
    * told to play when the adapter has an item at that position and a service object exists;
    * otherwise only the current index changes.
    */
   private void playTrack(int position) {
      if (playlist != null) {
         playlist.setCurrentIndex(position);
      }
      PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
      // The item is only checked for presence; the service is given the whole playlist and plays
      // by index.
      if ((adapter != null ? (AudioItem) adapter.getItem(position) : null) != null && audioService != null) {
         audioService.setPlaylist(playlist);
         audioService.resumePosition = 0;
         audioService.setAutoResume(false);
         // startService keeps the service running after this activity unbinds, so playback
         // continues when the screen is left.
         Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
         intent.putExtra("com.mivorio.dev661033.app997082.extra.TRACK_INDEX", position);
         startService(intent);
         // A null title view makes the next updatePlayerControls take the now playing text from
         // the service.
         trackTitleView = null;
         // If not bound, binds with the same intent and returns; onServiceConnected updates the
         // controls once the connection arrives.
         if (!serviceBound) {
            serviceBinding = true;
            bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
            return;
         }
         updatePlayerControls();
      }
   }

   private SharedPreferences getAudioPreferences() {
      // Shared preference file that holds the saved shuffle and repeat modes under "PLAYLIST_MODE"
      // and "REPEAT_MODE".
      return getSharedPreferences("com.mivorio.dev661033.app997082.AudioActivity", MODE_PRIVATE);
   }

   /**
    * Applies a repeat mode everywhere it lives: the service, this playlist, the indicator and the
    * preferences, where it is stored by enum name. A non-empty message is shown as a toast; null
    * or empty shows nothing.
    */
   private void setRepeatMode(Playlist.RepeatMode mode, String message) {
      if (audioService != null) {
         audioService.setRepeatMode(mode);
      }
      if (playlist != null) {
         playlist.repeatMode = mode;
      }
      updateRepeatIndicator(mode);
      SharedPreferences preferences = getAudioPreferences();
      if (preferences != null) {
         SharedPreferences.Editor editor = preferences.edit();
         if (editor != null) {
            editor.putString("REPEAT_MODE", mode.name());
            // commit writes synchronously, so the new mode is stored before the toast appears and
            // before loadRepeatMode can read it.
            editor.commit();
         }
      }
      if (message != null && message.length() > 0) {
         showToast(message);
      }
   }

   /**
    * Applies a shuffle mode to this playlist and the service's playlist, redraws the indicator and
    * stores the mode name. Choosing SHUFFLE reshuffles this playlist each time; choosing
    * SEQUENTIAL only changes the mode field.
    */
   private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
      if (playlist != null) {
         playlist.shuffleMode = mode;
         if (mode == Playlist.ShuffleMode.SHUFFLE) {
            playlist.shuffle();
         }
      }
      Playlist servicePlaylist;
      if (audioService != null) {
         servicePlaylist = audioService.getPlaylist();
      } else {
         servicePlaylist = null;
      }
      if (servicePlaylist != null) {
         servicePlaylist.shuffleMode = mode;
         // The service's list is reshuffled when this playlist is null or its order differs from
         // this one after the shuffle above; when both refer to one object the order already
         // matches.
         if (mode == Playlist.ShuffleMode.SHUFFLE && (playlist != null ? !servicePlaylist.hasSameOrder(playlist) : true)) {
            servicePlaylist.shuffle();
         }
      }
      updateShuffleIndicator(mode);
      SharedPreferences preferences = getAudioPreferences();
      if (preferences != null) {
         SharedPreferences.Editor editor = preferences.edit();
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
    * Saved preference first. loadRepeatMode returns null only when the preference object is null,
    * so the playlist, then service, then OFF fallbacks apply just in that case.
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

   /**
    * Same order as getRepeatMode: saved preference, then playlist, then service, then SEQUENTIAL.
    */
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

   /**
    * valueOf throws IllegalArgumentException if the stored string is not a RepeatMode name, so
    * only mode names should ever be written under this key.
    */
   private Playlist.RepeatMode loadRepeatMode() {
      SharedPreferences preferences = getAudioPreferences();
      return preferences != null
            ? Playlist.RepeatMode.valueOf(preferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()))
            : null;
   }

   private Playlist.ShuffleMode loadShuffleMode() {
      SharedPreferences preferences = getAudioPreferences();
      return preferences != null
            ? Playlist.ShuffleMode.valueOf(preferences.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()))
            : null;
   }

   private void restoreListPosition() {
      SharedPreferences preferences = getPreferences(MODE_PRIVATE);
      if (preferences != null) {
         // With nothing saved the list starts at the top row. getPreferences is this activity's
         // private preference file.
         int index = preferences.getInt("listIndex", 0);
         if (layoutManager != null) {
            layoutManager.scrollToPosition(index);
         }
      }
   }

   /**
    * Stores the first fully visible row, using 0 when no row is fully visible (-1), together with
    * the playlist's player state name and current index.
    */
   private void saveListPosition() {
      if (layoutManager != null) {
         int firstVisible = layoutManager.findFirstCompletelyVisibleItemPosition();
         if (firstVisible == -1) {
            firstVisible = 0;
         }
         SharedPreferences preferences = getPreferences(MODE_PRIVATE);
         if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
               editor.putInt("listIndex", firstVisible);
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
    * Inflates the options menu, keeps or removes the share and refresh items, and remembers the
    * refresh item so progress can be shown on it.
    */
   @Override
   public boolean onCreateOptionsMenu(Menu menu) {
      MenuInflater menuInflater = getMenuInflater();
      menuInflater.inflate(R.menu.audio_list_options_menu, menu);
      // Share is forced onto the toolbar as an icon when showShareAction is set, and removed from
      // the menu otherwise.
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
      // The refresh item is kept only for expandable playlists; a progress request made before the
      // menu existed starts now that the item is available.
      if (needRefresh) {
         refreshMenuItem = menu.findItem(R.id.refresh);
         if (progressStartPending) {
            startRefreshProgress();
         }
      } else {
         // Clearing refreshMenuItem makes startRefreshProgress only record the request.
         refreshMenuItem = null;
         menu.removeItem(R.id.refresh);
      }
      return super.createOptionsMenu(menuInflater, menu);
   }

   @Override
   public boolean onPrepareOptionsMenu(Menu menu) {
      MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
      if (shuffleItem != null) {
         SubMenu subMenu = shuffleItem.getSubMenu();
         if (subMenu != null) {
            // Any mode other than SEQUENTIAL checks the "on" entry of the shuffle submenu.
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
            Playlist.RepeatMode mode = getRepeatMode();
            int itemId = R.id.repeat_mode_off;
            // ONE_TRACK and ALL_TRACKS select their own entries; every other mode leaves the "off"
            // entry checked.
            switch (mode) {
               case ONE_TRACK:
                  itemId = R.id.repeat_mode_single;
                  break;
               case ALL_TRACKS:
                  itemId = R.id.repeat_mode_all;
                  break;
               default:
                  break;
            }
            MenuItem checkedItem = subMenu.findItem(itemId);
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
            // Scrolls to the current track, or shows a long toast when there is no playlist or no
            // current index (-1).
            if (playlist != null && playlist.getCurrentIndex() != -1) {
               layoutManager.scrollToPosition(playlist.getCurrentIndex());
            } else {
               Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            }
            handled = true;
            break;
         case R.id.refresh:
            // The visible row is saved before expanding, so the rebuilt list can return to it.
            saveListPosition();
            expandPlaylist();
            getEventCategory();
            getString(R.string.Audio554128_activity_title);
            handled = true;
            break;
         case R.id.repeat_mode_all:
            // The repeat entries count as handled only when a playlist exists; without one they
            // fall through to the base class.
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
         // Builds share text from what the service plays, otherwise from this playlist's current
         // item, otherwise a generic line with the app name. For example a remote current track
         // with now playing text "Song" gives the listening_to text for "Song", a space and the
         // track's uri.
         case R.id.share: {
            String text = "";
            if (audioService != null && audioService.hasCurrentTrack()) {
               String nowPlaying = audioService.getNowPlayingText();
               // Now playing text equal to the no_track string is treated as empty, so the generic
               // text is not wrapped around it.
               if (nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying.equals(getString(R.string.no_track))) {
                  text = getString(R.string.listening_to, nowPlaying);
               }
               AudioItem currentItem = audioService.getCurrentItem();
               if (currentItem != null && currentItem.isRemote()) {
                  if (text.length() > 0) {
                     text = text + " ";
                  }
                  text = text + currentItem.uri;
               }
            } else if (playlist != null && playlist.getCurrentIndex() != -1) {
               text = getShareText(playlist.getCurrentItem());
            }
            // Empty text falls back to listening_to with the app name from defaultTitleRes.
            String shareText = text.length() == 0
                  ? getString(R.string.listening_to, AppInfo.getAppName(this, defaultTitleRes)) : text;
            Intent intent = new Intent("android.intent.action.SEND");
            intent.setType("text/plain");
            intent.putExtra("android.intent.extra.TEXT", shareText);
            startActivity(intent);
            handled = true;
            break;
         }
         case R.id.shuffle_mode_off:
            setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
            handled = false;
            break;
         case R.id.shuffle_mode_on:
            setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
            handled = false;
            break;
         // Stop is sent as an intent to the service; it is marked handled even when no service
         // exists.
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
      return handled || super.onOptionsItemSelected(item);
   }

   /**
    * True only when a service exists, a playlist exists and the service's playlist is the same
    * one; the controls, receivers and buttons all use it to ignore playback of other playlists.
    */
   private boolean isOurPlaylistActive() {
      return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
   }

   /**
    * Adds one entry per enabled action, using the group id as the action and the playlist position
    * as the item id, which onContextItemSelected reads back. Invalid positions get no entries at
    * all.
    */
   @Override
   public final void onCreateItemContextMenu(ContextMenu menu, int position) {
      if (playlist != null && playlist.isValidIndex(position)) {
         AudioItem item = playlist.getItem(position);
         if (item != null) {
            menu.setHeaderTitle(item.title);
            // Group 6 is the track details entry, offered only when the position has an item.
            menu.add(6, position, 0, R.string.audio_context_menu_track_info);
         } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
         }
         // The ringtone entry needs both its switch and a device with telephony.
         if (ringtoneEnabled && hasTelephony()) {
            menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
         }
         if (notificationEnabled) {
            menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
         }
         if (alarmEnabled) {
            menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
         }
         if (shareEnabled) {
            menu.add(4, position, 0, R.string.audio_context_menu_share);
         }
      }
   }

   /**
    * The item id carries the playlist position. Group 6 opens track details, groups 1 to 3 start
    * the sound permission chain, group 4 shares, groups 11 to 19 handle downloads, playback and
    * cache state, and unknown groups go to the base class. Known groups return true even when
    * their switch is off.
    */
   @Override
   public boolean onContextItemSelected(MenuItem item) {
      int itemId = item.getItemId();
      // An item id of -1 carries no position and is passed to the base class.
      if (itemId != -1) {
         int groupId = item.getGroupId();
         if (groupId != 6) {
            Intent intent = null;
            boolean changed = false;
            switch (groupId) {
               case 1:
                  if (ringtoneEnabled) {
                     // Groups 1 to 3 need system write settings access first; only once granted
                     // does the storage permission request follow.
                     if (canWriteSettings()) {
                        requestStoragePermission(1, itemId);
                        break;
                     }
                     requestWriteSettingsPermission(1, itemId);
                  }
                  break;
               case 2:
                  if (notificationEnabled) {
                     if (canWriteSettings()) {
                        requestStoragePermission(2, itemId);
                        break;
                     }
                     requestWriteSettingsPermission(2, itemId);
                  }
                  break;
               case 3:
                  if (alarmEnabled) {
                     if (canWriteSettings()) {
                        requestStoragePermission(3, itemId);
                        break;
                     }
                     requestWriteSettingsPermission(3, itemId);
                  }
                  break;
               // Shares the chosen item's text; a missing playlist or item shows an error toast
               // instead of starting the share.
               case 4:
                  if (shareEnabled) {
                     if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(itemId);
                        if (audioItem != null) {
                           String text = getShareText(audioItem);
                           String shareText = text.length() == 0
                                 ? getString(R.string.listening_to, AppInfo.getAppName(this, defaultTitleRes)) : text;
                           intent = new Intent("android.intent.action.SEND");
                           intent.setType("text/plain");
                           intent.putExtra("android.intent.extra.TEXT", shareText);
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
               default:
                  switch (groupId) {
                     // Group 11 downloads a remote, non-live item and plays it when done, by
                     // handing the cache service a PendingIntent that starts the PLAY action for
                     // this position in this playlist.
                     case 11:
                        if (playlist != null) {
                           AudioItem audioItem = playlist.getItem(itemId);
                           if (audioItem != null && audioItem.isRemote() && !audioItem.type.isLiveStream()) {
                              // Each PendingIntent gets a fresh request code from IdGenerator,
                              // because PendingIntents whose intents differ only in extras would
                              // otherwise be treated as the same one.
                              int requestCode = IdGenerator.next();
                              Playlist currentPlaylist = playlist;
                              String title = audioItem.title;
                              Intent playIntent = new Intent("com.mivorio.dev661033.app997082.audio.action.PLAY",
                                    null, this, AudioService.class);
                              playIntent.putExtra("com.mivorio.dev661033.app997082.extra.TRACK_INDEX", itemId);
                              playIntent.putExtra("com.mivorio.dev661033.app997082.extra.PLAYER_TYPE", 0);
                              if (currentPlaylist != null) {
                                 playIntent.putExtra("com.mivorio.dev661033.app997082.extra.PLAYLIST_ID", currentPlaylist.id);
                              }
                              playIntent.putExtra("com.mivorio.dev661033.app997082.extra.PLAYLIST_MANAGER_PREFIX",
                                    Audio554128_PlaylistManager.getActionPrefix());
                              if (title != null && !title.isEmpty()) {
                                 playIntent.putExtra("com.mivorio.dev661033.app997082.extra.TITLE", title);
                              }
                              // The reload intent for "Audio554128_playlist.json" travels with the
                              // play intent, wrapped in its own PendingIntent.
                              Intent loadIntent = Audio554128_PlaylistManager.createLoadIntent(this,
                                    "Audio554128_playlist.json");
                              playIntent.putExtra("com.mivorio.dev661033.app997082.extra.PLAYLIST_LOAD_INTENT",
                                    PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                              PendingIntent service = PendingIntent.getService(this, requestCode, playIntent, 0);
                              // The bound cache service is used directly when present; otherwise
                              // AudioCacheService is started with a DOWNLOAD intent carrying the
                              // uri, AUTOPLAY true and the play PendingIntent.
                              if (service != null) {
                                 if (audioCacheService != null) {
                                    audioCacheService.startDownload(audioItem.uri, false, true, service);
                                 } else {
                                    Intent downloadIntent = new Intent("com.mivorio.dev661033.app997082.AudioCache.action.DOWNLOAD",
                                          null, getApplicationContext(), AudioCacheService.class);
                                    downloadIntent.putExtra("com.mivorio.dev661033.app997082.extra.FROM_URI", audioItem.uri);
                                    downloadIntent.putExtra("com.mivorio.dev661033.app997082.extra.AUTOPLAY", true);
                                    downloadIntent.putExtra("com.mivorio.dev661033.app997082.extra.AUTOPLAY_INTENT", service);
                                    startService(downloadIntent);
                                 }
                                 getEventCategory();
                                 getString(R.string.Audio554128_activity_title);
                              } else {
                                 Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                              }
                           }
                        }
                        break;
                     // Group 12 downloads the same kind of item without playing it, sending
                     // AUTOPLAY false when the cache service is not bound.
                     case 12:
                        if (playlist != null) {
                           AudioItem audioItem = playlist.getItem(itemId);
                           if (audioItem != null && audioItem.isRemote() && !audioItem.type.isLiveStream()) {
                              if (audioCacheService != null) {
                                 audioCacheService.download(audioItem.uri);
                              } else {
                                 Intent downloadIntent = new Intent("com.mivorio.dev661033.app997082.AudioCache.action.DOWNLOAD",
                                       null, getApplicationContext(), AudioCacheService.class);
                                 downloadIntent.putExtra("com.mivorio.dev661033.app997082.extra.FROM_URI", audioItem.uri);
                                 downloadIntent.putExtra("com.mivorio.dev661033.app997082.extra.AUTOPLAY", false);
                                 startService(downloadIntent);
                              }
                           }
                        }
                        break;
                     // Group 13 cancels a download only through the bound cache service; without
                     // it nothing happens.
                     case 13:
                        if (playlist != null && audioCacheService != null) {
                           AudioItem audioItem = playlist.getItem(itemId);
                           if (audioItem != null) {
                              audioCacheService.cancelDownload(audioItem.uri);
                           }
                        }
                        break;
                     // Groups 14 and 15 both play the chosen track through playTrack.
                     case 14:
                        playTrack(itemId);
                        getEventCategory();
                        getString(R.string.Audio554128_activity_title);
                        break;
                     case 15:
                        playTrack(itemId);
                        getEventCategory();
                        getString(R.string.Audio554128_activity_title);
                        break;
                     // Pause and stop (groups 16 and 17) act only when the chosen row is the
                     // service's current track in this playlist.
                     case 16:
                        if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist())
                              && playlist.isCurrentIndex(itemId)) {
                           audioService.resumePosition = 0;
                           audioService.setAutoResume(false);
                           startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                        }
                        break;
                     case 17:
                        if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist())
                              && playlist.isCurrentIndex(itemId)) {
                           audioService.resumePosition = 0;
                           audioService.setAutoResume(false);
                           startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                        }
                        break;
                     // Group 18 restarts progress: the current track is sought to 0 and its cached
                     // progress reset, while another track only has its cached progress reset. The
                     // list is redrawn only if something changed.
                     case 18:
                        if (audioService != null && playlist != null) {
                           if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                              audioService.resumePosition = 0;
                              audioService.setAutoResume(false);
                              audioService.seekTo(0);
                              if (audioCacheService != null) {
                                 audioCacheService.setItemProgress(playlist.getUri(itemId), 0);
                              }
                              changed = true;
                           } else if (audioCacheService != null) {
                              audioCacheService.setItemProgress(playlist.getUri(itemId), 0);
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
                     // Group 19 deletes the item's cached file, through the bound service or by
                     // starting AudioCacheService with a DELETE intent.
                     case 19:
                        if (playlist != null) {
                           AudioItem audioItem = playlist.getItem(itemId);
                           if (audioItem != null) {
                              if (audioCacheService != null) {
                                 audioCacheService.deleteCacheFile(audioItem.uri);
                              } else {
                                 Intent deleteIntent = new Intent("com.mivorio.dev661033.app997082.AudioCache.action.DELETE",
                                       null, getApplicationContext(), AudioCacheService.class);
                                 deleteIntent.putExtra("com.mivorio.dev661033.app997082.extra.FROM_URI", audioItem.uri);
                                 startService(deleteIntent);
                              }
                           }
                        }
                        break;
                     default:
                        return super.onContextItemSelected(item);
                  }
                  break;
            }
         } else if (playlist != null) {
            // The chosen item becomes pendingItem before showDialog(3), because onPrepareDialog
            // for id 3 reads it to start the fetch.
            AudioItem audioItem = playlist.getItem(itemId);
            if (audioItem != null) {
               pendingItem = audioItem;
               showDialog(3);
            }
         }
         return true;
      }
      return super.onContextItemSelected(item);
   }

   /**
    * Remembers type and position, then either asks for storage permission or, if already granted,
    * sets the sound at once. The permission request code is the type, so
    * onRequestPermissionsResult can map it back.
    */
   private void requestStoragePermission(int type, int position) {
      this.pendingPermRequest = type;
      this.pendingPermLevel = position;
      if (android.support.v4.content.ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
         // When a rationale is due, an explanation dialog comes first; only its OK button sends
         // the system request, using pendingPermRequest as the request code.
         if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
            showPermissionDialog(getString(R.string.file_save_permission_request),
                  new DialogInterface.OnClickListener() {
                     @Override
                     public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                           // Any value other than BUTTON_POSITIVE clears the pending request, as a
                           // refusal does.
                           case DialogInterface.BUTTON_NEGATIVE:
                              pendingPermRequest = -1;
                              pendingPermLevel = -1;
                              return;
                           case DialogInterface.BUTTON_POSITIVE:
                              ActivityCompat.requestPermissions(Audio554128.this,
                                    new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, pendingPermRequest);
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
         // Without a rationale the request goes straight to the system; the result arrives in
         // onRequestPermissionsResult.
         ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, type);
         return;
      }
      // Type 1 becomes sound type 1, type 2 becomes 2 and type 3 becomes 4, the values
      // getSoundTypeName maps to ringtone, notification sound and alarm sound.
      switch (type) {
         case 1:
            setTrackAsSound(position, 1);
            break;
         case 2:
            setTrackAsSound(position, 2);
            break;
         case 3:
            setTrackAsSound(position, 4);
            break;
         default:
            break;
      }
      this.pendingPermRequest = -1;
      this.pendingPermLevel = -1;
   }

   /**
    * Both buttons share one listener, which tells them apart by the which argument; the cancel
    * listener covers back presses and outside taps.
    */
   private void showPermissionDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
      new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
   }

   /**
    * Request codes 1 to 3 are the sound types from requestStoragePermission and pendingPermLevel
    * holds the position. An empty result array or a refusal sets nothing, and the pending pair is
    * cleared in every case.
    */
   @Override
   public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
      switch (requestCode) {
         case 1:
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
               setTrackAsSound(pendingPermLevel, 1);
            }
            break;
         case 2:
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
               setTrackAsSound(pendingPermLevel, 2);
            }
            break;
         case 3:
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
               setTrackAsSound(pendingPermLevel, 4);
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
    * Explains the need for system settings access; OK opens the system write settings screen for
    * this package with request code 50, which onActivityResult handles. The pending pair stays set
    * until that result arrives.
    */
   private void requestWriteSettingsPermission(int type, int position) {
      this.pendingPermRequest = type;
      this.pendingPermLevel = position;
      showPermissionDialog(getString(R.string.write_settings_permission_request),
            new DialogInterface.OnClickListener() {
               @Override
               public final void onClick(DialogInterface dialog, int which) {
                  switch (which) {
                     case DialogInterface.BUTTON_NEGATIVE:
                        pendingPermRequest = -1;
                        pendingPermLevel = -1;
                        return;
                     case DialogInterface.BUTTON_POSITIVE: {
                        Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        intent.setData(Uri.parse("package:com.mivorio.dev661033.app997082"));
                        Audio554128.this.startActivityForResult(intent, 50);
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

   /**
    * Before API 23 the permission needs no runtime grant, so the method always returns true there.
    */
   private boolean canWriteSettings() {
      return Build.VERSION.SDK_INT >= 23 ? Settings.System.canWrite(this) : true;
   }

   /**
    * Called from the metadata callback, possibly off the main thread, so it clears the task fields
    * at once and posts the dialog work to mainHandler.
    */
   void onTrackInfoReady(final AudioItem item, final ShoutcastInfo info) {
      metadataTask = null;
      pendingItem = null;
      if (mainHandler != null) {
         mainHandler.post(new Runnable() {
            @Override
            public final void run() {
               // removeDialog drops dialog 3 entirely, so the next showDialog(3) creates it again
               // with fresh listeners.
               removeDialog(3);
               fillTrackInfo(item, info);
               // Scroll starts at the top for newly fetched details; only a restored dialog keeps
               // a saved offset.
               trackInfoScrollY = 0;
               showingTrackInfo = true;
               showDialog(2);
               shouldFetchMetadata(item.uri);
            }
         });
      }
   }

   private boolean shouldFetchMetadata(String uri) {
      return uri != null && !uri.equals(lastBadHtml);
   }

   /**
    * Creates the two managed dialogs. Id 2 is the details dialog built around a newly inflated
    * trackInfoView; id 3 is an indeterminate progress dialog whose cancel aborts the running task.
    * Other ids go to the base class.
    */
   @Override
   protected Dialog onCreateDialog(int id) {
      Dialog dialog;
      switch (id) {
         case 2:
            // Kept in a field because onPrepareDialog and onSaveInstanceState reach the dialog's
            // inner views through it.
            trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
            dialog = new AlertDialog.Builder(this)
                  .setTitle(R.string.track_info_dialog_title).setView(trackInfoView)
                  .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                     @Override
                     public final void onClick(DialogInterface dialogInterface, int which) {
                        showingTrackInfo = false;
                     }
                  }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                     @Override
                     public final void onCancel(DialogInterface dialogInterface) {
                        showingTrackInfo = false;
                     }
                  }).create();
            break;
         case 3: {
            ProgressDialog progressDialog = new ProgressDialog(this);
            dialog = progressDialog;
            progressDialog.setMessage(getString(R.string.getting_track_info));
            progressDialog.setIndeterminate(true);
            progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
               @Override
               public final void onCancel(DialogInterface dialogInterface) {
                  // Cancelling aborts the task and removes the dialog only while a task exists;
                  // otherwise the dialog just closes.
                  if (metadataTask != null) {
                     metadataTask.cancel(true);
                     metadataTask = null;
                     pendingItem = null;
                     removeDialog(3);
                  }
               }
            });
            break;
         }
         default:
            dialog = super.onCreateDialog(id);
            break;
      }
      return dialog;
   }

   /**
    * onPrepareDialog runs on every showDialog call. For id 2 it copies the stored text into the
    * details view; for id 3 it starts a new details fetch for pendingItem, so each showDialog(3)
    * starts one fetch.
    */
   @Override
   protected void onPrepareDialog(int id, Dialog dialog) {
      super.onPrepareDialog(id, dialog);
      if (id == 2) {
         // Each optional section (artist, album, year, stream data, description) shows only when
         // its text is non-empty. Otherwise its heading, line and text are hidden together.
         if (showingTrackInfo && trackInfoView != null) {
            // An empty or null title shows the track_has_no_title text instead of a blank line.
            TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
            if (titleText != null) {
               if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                  titleText.setText(trackInfoTitle);
               } else {
                  titleText.setText(getString(R.string.track_has_no_title));
               }
            }
            View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
            View artistLine = trackInfoView.findViewById(R.id.artist_line);
            TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
            if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
               if (artistHeading != null) {
                  artistHeading.setVisibility(View.VISIBLE);
               }
               if (artistLine != null) {
                  artistLine.setVisibility(View.VISIBLE);
               }
               if (artistText != null) {
                  artistText.setText(trackInfoArtist);
                  artistText.setVisibility(View.VISIBLE);
               }
            } else {
               if (artistHeading != null) {
                  artistHeading.setVisibility(View.GONE);
               }
               if (artistLine != null) {
                  artistLine.setVisibility(View.GONE);
               }
               if (artistText != null) {
                  artistText.setVisibility(View.GONE);
               }
            }
            View albumHeading = trackInfoView.findViewById(R.id.album_heading);
            View albumLine = trackInfoView.findViewById(R.id.album_line);
            TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
            if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
               if (albumHeading != null) {
                  albumHeading.setVisibility(View.VISIBLE);
               }
               if (albumLine != null) {
                  albumLine.setVisibility(View.VISIBLE);
               }
               if (albumText != null) {
                  albumText.setText(trackInfoAlbum);
                  albumText.setVisibility(View.VISIBLE);
               }
            } else {
               if (albumHeading != null) {
                  albumHeading.setVisibility(View.GONE);
               }
               if (albumLine != null) {
                  albumLine.setVisibility(View.GONE);
               }
               if (albumText != null) {
                  albumText.setVisibility(View.GONE);
               }
            }
            View yearHeading = trackInfoView.findViewById(R.id.year_heading);
            View yearLine = trackInfoView.findViewById(R.id.year_line);
            TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
            if (trackInfoYear != null && trackInfoYear.length() > 0) {
               if (yearHeading != null) {
                  yearHeading.setVisibility(View.VISIBLE);
               }
               if (yearLine != null) {
                  yearLine.setVisibility(View.VISIBLE);
               }
               if (yearText != null) {
                  yearText.setText(trackInfoYear);
                  yearText.setVisibility(View.VISIBLE);
               }
            } else {
               if (yearHeading != null) {
                  yearHeading.setVisibility(View.GONE);
               }
               if (yearLine != null) {
                  yearLine.setVisibility(View.GONE);
               }
               if (yearText != null) {
                  yearText.setVisibility(View.GONE);
               }
            }
            View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
            View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
            TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
            if (shoutcastInfo != null && shoutcastInfo.length() > 0) {
               if (shoutcastHeading != null) {
                  shoutcastHeading.setVisibility(View.VISIBLE);
               }
               if (shoutcastLine != null) {
                  shoutcastLine.setVisibility(View.VISIBLE);
               }
               if (shoutcastText != null) {
                  shoutcastText.setText(shoutcastInfo);
                  shoutcastText.setVisibility(View.VISIBLE);
               }
            } else {
               if (shoutcastHeading != null) {
                  shoutcastHeading.setVisibility(View.GONE);
               }
               if (shoutcastLine != null) {
                  shoutcastLine.setVisibility(View.GONE);
               }
               if (shoutcastText != null) {
                  shoutcastText.setVisibility(View.GONE);
               }
            }
            View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
            View descriptionLine = trackInfoView.findViewById(R.id.description_line);
            TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
            if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
               if (descriptionHeading != null) {
                  descriptionHeading.setVisibility(View.VISIBLE);
               }
               if (descriptionLine != null) {
                  descriptionLine.setVisibility(View.VISIBLE);
               }
               if (descriptionText != null) {
                  descriptionText.setText(trackInfoDescription);
                  descriptionText.setVisibility(View.VISIBLE);
                  // The scroll is posted so it runs after the dialog's layout pass; it is only
                  // restored when the description section is shown.
                  final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                  if (scrollView != null) {
                     scrollView.post(new Runnable() {
                        @Override
                        public final void run() {
                           scrollView.scrollTo(0, trackInfoScrollY);
                        }
                     });
                  }
                  return;
               }
            } else {
               if (descriptionHeading != null) {
                  descriptionHeading.setVisibility(View.GONE);
               }
               if (descriptionLine != null) {
                  descriptionLine.setVisibility(View.GONE);
               }
               if (descriptionText != null) {
                  descriptionText.setVisibility(View.GONE);
               }
            }
            return;
         }
      } else if (id == 3) {
         // With no pending item the progress dialog is simply removed from the main thread.
         final AudioItem item = this.pendingItem;
         if (item != null) {
            // Live streams get stream metadata instead of file tags, unless their uri failed
            // earlier; then the dialog is shown at once with empty stream data.
            if (item.type.isLiveStream()) {
               if (shouldFetchMetadata(item.uri)) {
                  this.pendingItem = item;
                  MetadataTask task = new MetadataTask(new MetadataTask.LoadCallback() {
                     @Override
                     public void onLoaded(ShoutcastInfo info) {
                        onTrackInfoReady(item, info);
                     }

                     @Override
                     public void onError(String url, int code) {
                        // Only codes -3 and -1 mark the uri as bad, so later requests for that
                        // stream skip the fetch.
                        if (code == -3 || code == -1) {
                           lastBadHtml = url;
                        }
                     }
                  });
                  metadataTask = task;
                  task.execute(new String[]{item.uri});
                  return;
               }
               onTrackInfoReady(item, ShoutcastInfo.empty());
               return;
            }
            this.pendingItem = item;
            TrackInfoCallback listener = new TrackInfoCallback() {
               @Override
               public void onTrackInfo(TrackInfo trackInfo) {
                  // A null result yields empty strings, and an empty title falls back to the
                  // item's own title on the main thread.
                  final String title = trackInfo != null ? trackInfo.title : "";
                  final String artist = trackInfo != null ? trackInfo.artist : "";
                  final String album = trackInfo != null ? trackInfo.album : "";
                  final String year = trackInfo != null ? trackInfo.year : "";
                  metadataTask = null;
                  pendingItem = null;
                  if (mainHandler != null) {
                     mainHandler.post(new Runnable() {
                        @Override
                        public final void run() {
                           removeDialog(3);
                           trackInfoTitle = title != null && title.length() > 0 ? title : item.title;
                           trackInfoArtist = artist;
                           trackInfoAlbum = album;
                           trackInfoYear = year;
                           // File tags carry no stream data, so the stream section is emptied and
                           // hidden.
                           shoutcastInfo = "";
                           trackInfoDescription = item.description;
                           trackInfoScrollY = 0;
                           showingTrackInfo = true;
                           showDialog(2);
                        }
                     });
                  }
               }
            };
            // Assets are opened by path inside the playlist folder: with folder
            // "Audio554128/playlist_54" and uri "a.mp3" the path is
            // "Audio554128/playlist_54/a.mp3"; a null or empty folder leaves the uri alone.
            if (item.isAsset()) {
               AssetInfoTask assetTask = new AssetInfoTask(listener);
               metadataTask = assetTask;
               try {
                  String uri = item.uri;
                  String folder = playlist != null ? playlist.folder : "Audio554128/playlist_54";
                  String path = folder != null && !"".equals(folder) ? folder + "/" + uri : uri;
                  assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                  return;
               } catch (IOException e) {
                  e.printStackTrace();
                  metadataTask = null;
                  this.pendingItem = null;
                  if (mainHandler != null) {
                     mainHandler.post(new Runnable() {
                        @Override
                        public final void run() {
                           removeDialog(3);
                           fillTrackInfo(item, null);
                           trackInfoScrollY = 0;
                           showingTrackInfo = true;
                           showDialog(2);
                        }
                     });
                  }
                  return;
               }
            }
            // Every other non-live item is read by uri in a FileInfoTask, sharing the same
            // callback as assets.
            FileInfoTask fileTask = new FileInfoTask(listener);
            metadataTask = fileTask;
            fileTask.execute(new String[]{item.uri});
            return;
         }
         if (mainHandler != null) {
            mainHandler.post(new Runnable() {
               @Override
               public final void run() {
                  removeDialog(3);
               }
            });
         }
      }
   }

   @Override
   public void onActivityResult(int requestCode, int resultCode, Intent data) {
      // Code 50 comes back from the system write settings screen. The result code is not used;
      // canWriteSettings is checked again, and if access was given the chain continues with the
      // storage permission for the saved type and position.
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
      super.onActivityResult(requestCode, resultCode, data);
   }

   /**
    * Used to hide the ringtone entry and to refuse ringtones on devices without a phone radio.
    */
   private boolean hasTelephony() {
      TelephonyManager telephonyManager = (TelephonyManager) getSystemService("phone");
      // A missing TelephonyManager counts as telephony present; only PHONE_TYPE_NONE means none.
      return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
   }

   /**
    * Checks external storage, the playlist, the position, that the item is not a live stream and,
    * for ringtones, telephony, then starts SetRingtoneService with the item, folder and type. Each
    * failed check shows a long toast instead.
    */
   private void setTrackAsSound(int position, int type) {
      if (isExternalStorageMounted()) {
         if (playlist != null) {
            AudioItem item;
            if (playlist.isValidIndex(position)) {
               item = playlist.getItem(position);
            } else {
               item = null;
            }
            if (item != null) {
               if (item.type.isLiveStream()) {
                  Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
                  return;
               }
               if (!hasTelephony() && type == 1) {
                  Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                  return;
               }
               // The folder travels with the item so the service can find asset files by the same
               // folder path used for playback details.
               Intent intent = new Intent(this, SetRingtoneService.class);
               intent.putExtra("com.mivorio.dev661033.app997082.SetRingtoneService.AUDIO_ITEM", item);
               intent.putExtra("com.mivorio.dev661033.app997082.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
               intent.putExtra("com.mivorio.dev661033.app997082.SetRingtoneService.RINGTONE_TYPE", type);
               startService(intent);
               return;
            }
            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            return;
         }
         Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
         return;
      }
      Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
   }

   /**
    * Maps 1 to ringtone, 2 to notification sound and 4 to alarm sound; any other value throws
    * IllegalArgumentException.
    */
   private String getSoundTypeName(int type) {
      if (type != 4) {
         switch (type) {
            case 1:
               return getString(R.string.ringtone);
            case 2:
               return getString(R.string.notification_sound);
            default:
               throw new IllegalArgumentException("Invalid type: ".concat(String.valueOf(type)));
         }
      }
      return getString(R.string.alarm_sound);
   }

   /**
    * "mounted" is the value of Environment.MEDIA_MOUNTED.
    */
   private static boolean isExternalStorageMounted() {
      return "mounted".equals(Environment.getExternalStorageState());
   }

   /**
    * Builds "title (artist, album, year)" from the non-empty parts only. For example, artist "Ann"
    * and album "Blue" give "Song (Ann, Blue)". Remote items get a space and the uri appended, and
    * with no title only the uri is used. A non-empty text is wrapped in the listening_to format
    * string; it stays empty for a null item.
    */
   private String getShareText(AudioItem item) {
      String text = "";
      if (item != null) {
         String title = item.title;
         if (title != null && title.length() > 0) {
            String artist = item.artist;
            String album = item.album;
            String year = item.year;
            boolean hasArtist = artist != null && artist.length() > 0;
            boolean hasAlbum = album != null && album.length() > 0;
            boolean hasYear = year != null && year.length() > 0;
            if (hasArtist || hasAlbum || hasYear) {
               String details = title + " (";
               // All three parts give "Song (Ann, Blue, 1999)"; a missing part only drops its own
               // comma, so artist and year give "Song (Ann, 1999)".
               if (hasArtist) {
                  String withArtist = details + artist;
                  details = hasAlbum ? withArtist + ", " + album : withArtist;
                  if (hasYear) {
                     details = details + ", " + year;
                  }
               } else if (hasAlbum) {
                  details = details + album;
                  if (hasYear) {
                     details = details + ", " + year;
                  }
               } else if (hasYear) {
                  details = details + year;
               }
               title = details + ")";
            }
            text = item.isRemote() ? (title.length() > 0 ? title + " " : title) + item.uri : title;
         } else {
            String uri = item.uri;
            if (uri != null && uri.length() > 0) {
               text = item.uri;
            }
         }
      }
      return text.length() > 0 ? getString(R.string.listening_to, text) : text;
   }

   /**
    * Dispatches every control button by view id. Play hands this playlist to the service and plays
    * its current index; prev and next go through the service only while it plays this playlist;
    * shuffle and repeat change mode with a toast.
    */
   @Override
   public void onClick(View view) {
      if (view != null) {
         int id = view.getId();
         if (id == R.id.play) {
            // Play sends index 0 when there is no playlist; with no service the tap is ignored.
            if (audioService != null) {
               audioService.setPlaylist(playlist);
               audioService.resumePosition = 0;
               Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
               intent.putExtra("com.mivorio.dev661033.app997082.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
               intent.putExtra("com.mivorio.dev661033.app997082.extra.PLAYER_TYPE", 0);
               startService(intent);
               getEventCategory();
               getString(R.string.Audio554128_activity_title);
               return;
            }
         } else if (id == R.id.pause) {
            if (audioService != null) {
               startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
               return;
            }
         } else if (id == R.id.stop) {
            if (audioService != null) {
               startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
               return;
            }
         } else {
            // When the service plays another playlist, prev and next only move this playlist's
            // current index and redraw the rows; with no playlist a toast is shown.
            if (id == R.id.prev) {
               if (isOurPlaylistActive()) {
                  startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
                  return;
               }
               if (playlist != null) {
                  playlist.previous();
                  RecyclerView.Adapter adapter = recyclerView.getAdapter();
                  if (adapter != null) {
                     adapter.notifyDataSetChanged();
                  }
                  return;
               }
               Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
               return;
            }
            if (id == R.id.next) {
               if (isOurPlaylistActive()) {
                  startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                  return;
               }
               if (playlist != null) {
                  playlist.next(Playlist.AdvanceReason.MANUAL);
                  RecyclerView.Adapter adapter = recyclerView.getAdapter();
                  if (adapter != null) {
                     adapter.notifyDataSetChanged();
                  }
                  return;
               }
               Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
               return;
            }
            // Shuffle toggles between SEQUENTIAL and SHUFFLE based on the saved mode.
            if (id == R.id.indicator_shuffle) {
               if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                  setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                  return;
               }
               setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
               return;
            }
            // Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, one step per tap.
            if (id == R.id.indicator_repeat) {
               Playlist.RepeatMode mode = getRepeatMode();
               switch (mode) {
                  case OFF:
                     setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                     return;
                  case ONE_TRACK:
                     setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                     return;
                  case ALL_TRACKS:
                     setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                     break;
                  default:
                     break;
               }
            }
         }
      }
   }

   /**
    * Expanding the refresh item's action view shows progress; if the menu does not exist yet, the
    * request is remembered for onCreateOptionsMenu.
    */
   private void startRefreshProgress() {
      if (refreshMenuItem != null) {
         MenuItemCompat.expandActionView(refreshMenuItem);
         progressStartPending = false;
         return;
      }
      progressStartPending = true;
   }

   private void stopRefreshProgress() {
      if (refreshMenuItem != null) {
         MenuItemCompat.collapseActionView(refreshMenuItem);
      }
      progressStartPending = false;
   }

   /**
    * Looks up the seek bar and fills the controls from the service while it plays this playlist:
    * duration, position, times, status text, play or pause button and the seek listener. Otherwise
    * every control is reset to the idle "0:00" and no_track state. Nothing happens when the layout
    * has no seek bar.
    */
   private void updatePlayerControls() {
      seekBar = (SeekBar) findViewById(R.id.seekbar);
      if (seekBar != null) {
         if (audioService != null && isOurPlaylistActive()) {
            seekBar.setEnabled(true);
            if (audioService.hasCurrentTrack()) {
               seekBar.setMax(audioService.getDuration());
               // The status text is taken from the service when the title view was cleared,
               // nothing was shown yet, or only no_track is showing.
               if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                  setStatusText(audioService.getNowPlayingText());
               }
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
               // Starts the one second progress loop only while playing.
               if (audioService.isPlaying()) {
                  seekBar.postDelayed(progressUpdater, 1000L);
               }
            } else {
               seekBar.setProgress(0);
            }
            // Only user drags seek, and only while this playlist is active; the time label follows
            // the thumb either way.
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
               @Override
               public final void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
                  if (fromUser && audioService != null) {
                     if (isOurPlaylistActive()) {
                        audioService.seekTo(progress);
                     }
                     setCurrentTime(TimeFormatter.format(progress));
                  }
               }

               @Override
               public final void onStartTrackingTouch(SeekBar bar) {}

               @Override
               public final void onStopTrackingTouch(SeekBar bar) {}
            });
            updatePlayPauseButtons(audioService.isPlaying());
            return;
         }
         // The idle state also stops the blink and redraws the rows, so no row keeps a playing
         // mark.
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
      }
   }

   /**
    * Asks the manager to load the saved JSON file, passing how old it may be in milliseconds; the
    * answer comes as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
    */
   private void loadPlaylist(long maxAge) {
      Intent intent = new Intent("com.mivorio.dev661033.app997082.Audio554128.PlaylistManager.action.LOAD", null,
            this, Audio554128_PlaylistManager.class);
      intent.putExtra("com.mivorio.dev661033.app997082.PlaylistManager.extra.FILENAME", "Audio554128_playlist.json");
      intent.putExtra("com.mivorio.dev661033.app997082.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
      startService(intent);
   }

   /**
    * The playlist is handed over through the manager's static holder before the SAVE intent is
    * sent, so the service finds it when the intent is handled.
    */
   private void savePlaylist() {
      Intent intent = new Intent("com.mivorio.dev661033.app997082.Audio554128.PlaylistManager.action.SAVE", null,
            this, Audio554128_PlaylistManager.class);
      intent.putExtra("com.mivorio.dev661033.app997082.PlaylistManager.extra.FILENAME", "Audio554128_playlist.json");
      Audio554128_PlaylistManager.setCurrentPlaylist(playlist);
      startService(intent);
   }

   /**
    * Exactly one of the two buttons is visible: pause only while playing and this playlist is
    * active, play in every other case.
    */
   private void updatePlayPauseButtons(boolean playing) {
      boolean showPause = playing && isOurPlaylistActive();
      if (playButton == null) {
         playButton = (ImageButton) findViewById(R.id.play);
      }
      if (playButton != null) {
         if (showPause) {
            playButton.setVisibility(View.GONE);
         } else {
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
    * Active shuffle is tinted primaryColor and sequential play accentColor, so the icon shows
    * whether shuffle is on.
    */
   private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
      ImageButton button = (ImageButton) findViewById(R.id.indicator_shuffle);
      if (button != null) {
         switch (mode) {
            case SEQUENTIAL:
               button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
               button.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
               return;
            case SHUFFLE:
               button.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
               return;
            default:
               button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
               button.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
               break;
         }
      }
   }

   /**
    * ONE_TRACK uses the repeat-one icon; ONE_TRACK and ALL_TRACKS are tinted primaryColor and OFF
    * accentColor.
    */
   private void updateRepeatIndicator(Playlist.RepeatMode mode) {
      ImageView view = (ImageView) findViewById(R.id.indicator_repeat);
      if (view != null) {
         switch (mode) {
            case OFF:
               view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
               view.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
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
               view.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
               break;
         }
      }
   }

   /**
    * Empty or null messages are ignored; the single Toast is reused so each message replaces the
    * previous one.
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

   private void setTotalTime(String text) {
      if (totalTimeView == null) {
         totalTimeView = (TextView) findViewById(R.id.time_total);
      }
      if (totalTimeView != null) {
         totalTimeView.setText(text);
      }
   }

   private void setCurrentTime(String text) {
      if (currentTimeView == null) {
         currentTimeView = (TextView) findViewById(R.id.time_current);
      }
      if (currentTimeView != null) {
         currentTimeView.setText(text);
      }
   }

   /**
    * The text is stored even when no title view exists, since statusText is saved in the bundle
    * and compared in the receivers.
    */
   private void setStatusText(String text) {
      statusText = text;
      if (trackTitleView == null) {
         trackTitleView = (TextView) findViewById(R.id.track_title);
      }
      if (trackTitleView != null) {
         trackTitleView.setText(text);
      }
   }

   /**
    * Forces the label visible after stopping the blinker so it is never left hidden; with no label
    * known, nothing is done.
    */
   private void stopBlinking() {
      if (blinker != null && currentTimeView != null) {
         blinker.stop();
         currentTimeView.setVisibility(View.VISIBLE);
      }
   }

   /**
    * True only with a bound cache service, a non-empty file name and a file on disk at the path
    * the service gives.
    */
   private boolean cachedFileExists(String fileName) {
      return audioCacheService != null && fileName != null && fileName.length() > 0
            && new File(audioCacheService.getItemPath(fileName)).exists();
   }

   /**
    * Fills the details fields for a stream. With real stream data the song title is added after a
    * blank line and five lines of status, listeners, peak, maximum and bitrate are built;
    * otherwise only the item title is used. Artist, album and year are always cleared.
    */
   private void fillTrackInfo(AudioItem item, ShoutcastInfo info) {
      // ShoutcastInfo.empty() is compared by identity, so only that exact object counts as having
      // no data.
      if (info != null && info != ShoutcastInfo.empty()) {
         String property = System.getProperty("line.separator");
         if (info.getSongTitle().length() > 0) {
            trackInfoTitle = item.title + property + property + info.getSongTitle();
         } else {
            trackInfoTitle = item.title;
         }
         shoutcastInfo = new StringBuilder()
               .append(getString(info.status != 0 ? R.string.metadata_status_online
                     : R.string.metadata_status_offline)).append(property)
               .append(getString(R.string.metadata_current_listeners,
                     Integer.valueOf(info.currentListeners), Integer.valueOf(info.uniqueListeners))).append(property)
               .append(getString(R.string.metadata_peak_listeners,
                     Integer.valueOf(info.peakListeners))).append(property)
               .append(getString(R.string.metadata_max_listeners,
                     Integer.valueOf(info.maxListeners))).append(property)
               .append(getString(R.string.metadata_bitrate,
                     Integer.valueOf(info.bitrate))).toString();
      } else {
         trackInfoTitle = item.title;
         shoutcastInfo = "";
      }
      trackInfoArtist = "";
      trackInfoAlbum = "";
      trackInfoYear = "";
      trackInfoDescription = item.description;
   }

   /**
    * Resets the seek bar and time label to zero, looking the seek bar up again if onStop cleared
    * it.
    */
   private void resetProgress() {
      if (seekBar == null) {
         seekBar = (SeekBar) findViewById(R.id.seekbar);
      }
      if (seekBar != null) {
         seekBar.setProgress(0);
      }
      setCurrentTime("0:00");
   }

   private void startBlinking() {
      if (blinker != null) {
         blinker.start();
      }
   }

   // Hands a freshly loaded playlist to the service, keeping the current track if the service plays the same list.
   private void syncServicePlaylist(Playlist newPlaylist) {
      // Service's list different from the old list but with the same playlist identity: the new
      // list takes the service's current track, located by index, then by item, then by uri. For
      // example, the service on "b.mp3" at index 3 and "b.mp3" at index 5 in the new list gives
      // index 5.
      if (audioService != null && newPlaylist != null) {
         Playlist current = audioService.getPlaylist();
         if (current != null) {
            if (!current.isEqualTo(playlist)) {
               if (!current.isSamePlaylist(newPlaylist)) {
                  return;
               }
               int index = current.getCurrentIndex();
               if (index == -1 || !AudioItem.same(current.getItem(index), audioService.getCurrentItem())) {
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
            // The player state is copied whenever the service had a playlist, so the new list
            // shows the same state.
            newPlaylist.playerState = audioService.getState();
         }
         audioService.setPlaylist(newPlaylist);
         audioService.resumePosition = 0;
      }
   }

   /**
    * Redraws both indicators from the saved modes.
    */
   private void updateModeIndicators() {
      updateShuffleIndicator(getShuffleMode());
      updateRepeatIndicator(getRepeatMode());
   }

   @Override
   protected final String getActivityType() {
      return "Audio";
   }

   @Override
   protected void onUserLeaveHint() {}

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
    * Handles the manager's answers. LOADED and EXPANDED install the new list with the saved modes
    * and sync it to the service; NOT_LOADED starts an expansion; an ERROR with status
    * ERROR_EXPANDING stops the progress. SAVED needs no action.
    */
   public class PlaylistManagerReceiver extends BroadcastReceiver {
      @Override
      public void onReceive(Context context, Intent intent) {
         String action = intent.getAction();
         boolean loaded = "com.mivorio.dev661033.app997082.Audio554128.PlaylistManager.broadcast.PLAYLIST_LOADED"
               .equals(action);
         boolean updateService = true;
         // The service receives the list only if it exists and has no playlist or this same one;
         // otherwise it keeps playing its own list.
         if (loaded) {
            if (audioService == null
                  || audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist)) {
               updateService = false;
            }
            Playlist.RepeatMode repeatMode = getRepeatMode();
            Playlist.ShuffleMode shuffleMode = getShuffleMode();
            Playlist loadedPlaylist = Audio554128_PlaylistManager.getCurrentPlaylist();
            if (loadedPlaylist != null) {
               playlist = loadedPlaylist;
               playlist.repeatMode = repeatMode;
               playlist.shuffleMode = shuffleMode;
               syncServicePlaylist(playlist);
               refreshPlaylistView();
               updateModeIndicators();
               // A freshly loaded list is saved back at once; the EXPANDED branch does not save,
               // since expansion is requested with SAVE_AFTER_EXPANDING.
               savePlaylist();
               if (updateService) {
                  audioService.setPlaylist(playlist);
                  audioService.resumePosition = 0;
               }
               updatePlayerControls();
               if (audioService != null && isOurPlaylistActive()
                     && audioService.getState() == AudioService.PlaybackState.Paused) {
                  startBlinking();
               }
            }
            stopRefreshProgress();
            return;
         }
         // No usable saved file means the list is built again from the resource arrays.
         if ("com.mivorio.dev661033.app997082.Audio554128.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
               .equals(action)) {
            expandPlaylist();
            return;
         }
         if ("com.mivorio.dev661033.app997082.Audio554128.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
            if (audioService == null
                  || audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist)) {
               updateService = false;
            }
            Playlist.RepeatMode repeatMode = getRepeatMode();
            Playlist.ShuffleMode shuffleMode = getShuffleMode();
            Playlist loadedPlaylist = Audio554128_PlaylistManager.getCurrentPlaylist();
            if (loadedPlaylist != null) {
               playlist = loadedPlaylist;
               playlist.repeatMode = repeatMode;
               playlist.shuffleMode = shuffleMode;
               syncServicePlaylist(playlist);
               refreshPlaylistView();
               updateModeIndicators();
               if (updateService) {
                  audioService.setPlaylist(playlist);
                  audioService.resumePosition = 0;
               }
            }
            stopRefreshProgress();
            return;
         }
         if (!"com.mivorio.dev661033.app997082.Audio554128.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
               && "com.mivorio.dev661033.app997082.Audio554128.PlaylistManager.broadcast.ERROR".equals(action)) {
            String statusName = intent.getStringExtra("com.mivorio.dev661033.app997082.PlaylistManager.extra.STATUS");
            if (statusName != null) {
               // The status extra must be a PlaylistStatus name; valueOf throws for any other
               // string.
               PlaylistStatus status = PlaylistStatus.valueOf(statusName);
               switch (status) {
                  case ERROR_SAVING:
                     return;
                  case ERROR_LOADING:
                     return;
                  case ERROR_EXPANDING:
                     stopRefreshProgress();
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
      }
   }

   /**
    * Applies the service's broadcasts to the controls, ignoring every broadcast while the service
    * plays another playlist. State changes switch buttons, blinking and progress; position, now
    * playing text and error message update their own views.
    */
   public class AudioServiceReceiver extends BroadcastReceiver {
      @Override
      public void onReceive(Context context, Intent intent) {
         String action = intent.getAction();
         if (!isOurPlaylistActive()) {
            return;
         }
         if ("com.mivorio.dev661033.app997082.broadcast.STATE_CHANGED".equals(action)) {
            String stateName = intent.getStringExtra("com.mivorio.dev661033.app997082.extra.STATE");
            intent.getIntExtra("com.mivorio.dev661033.app997082.extra.PLAYER_TYPE", 0);
            // The STATE extra must name a PlaybackState constant; a missing or unknown name makes
            // valueOf throw.
            switch (AudioService.PlaybackState.valueOf(stateName)) {
               case Preparing:
                  if (audioService != null) {
                     setStatusText(audioService.getNowPlayingText());
                  }
                  // Preparing already shows the pause button and a zeroed position, before
                  // playback begins.
                  updatePlayPauseButtons(true);
                  stopBlinking();
                  if (seekBar != null) {
                     seekBar.setProgress(0);
                  }
                  setCurrentTime("0:00");
                  break;
               case Stopped:
                  resetProgress();
                  updatePlayPauseButtons(false);
                  stopBlinking();
                  // On stop, a real track title is cleared to empty, while a no_track message
                  // stays.
                  if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                     setStatusText("");
                  }
                  break;
               case Playing:
                  updatePlayerControls();
                  updatePlayPauseButtons(true);
                  stopBlinking();
                  break;
               case Paused:
                  updatePlayPauseButtons(false);
                  startBlinking();
                  break;
               default:
                  break;
            }
            // Every state change redraws the rows so the playing mark follows the service.
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
               adapter.notifyDataSetChanged();
            }
            return;
         }
         if ("com.mivorio.dev661033.app997082.broadcast.POSITION_CHANGED".equals(action)) {
            if (seekBar != null) {
               int position = intent.getIntExtra("com.mivorio.dev661033.app997082.extra.SEEK_POSITION", 0);
               seekBar.setProgress(position);
               setCurrentTime(TimeFormatter.format(position));
            }
            return;
         }
         if ("com.mivorio.dev661033.app997082.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
            String nowPlayingText = intent.getStringExtra("com.mivorio.dev661033.app997082.extra.NOW_PLAYING_TEXT");
            // Empty text becomes no_track; while the service is stopped and a real title is shown,
            // new text is replaced by an empty string.
            if (nowPlayingText != null && nowPlayingText.length() != 0) {
               if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped
                     && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                  nowPlayingText = "";
               }
            } else {
               nowPlayingText = getString(R.string.no_track);
            }
            setStatusText(nowPlayingText);
            return;
         }
         if (!"com.mivorio.dev661033.app997082.broadcast.TRACK_CHANGED".equals(action)
               && "com.mivorio.dev661033.app997082.broadcast.ERROR".equals(action)) {
            String errorMessage = intent.getStringExtra("com.mivorio.dev661033.app997082.extra.ERROR_MESSAGE");
            if (errorMessage != null) {
               setStatusText(errorMessage);
            }
         }
      }
   }

   // Brings the cache states of the playlist's items in line with the files on disk and the player's state.
   final class AudioCacheSyncTask extends AsyncTask {
      @Override
      protected final void onPostExecute(Object result) {
         Boolean changed = (Boolean) result;
         if (!isCancelled() && changed && recyclerView != null) {
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
               adapter.notifyDataSetChanged();
            }
         }
      }

      @Override
      protected final Object doInBackground(Object[] params) {
         Playlist currentPlaylist = playlist;
         boolean changed = false;
         if (currentPlaylist != null && audioCacheService != null) {
            boolean storageAvailable = CacheSettings.isCacheEnabled();
            boolean canDownload = CacheSettings.isAutoDownloadEnabled();
            if (audioService != null) {
               boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
               // Only when the service plays this playlist is its current item used; otherwise
               // AudioItem.empty() stands in for it.
               AudioItem playingItem = samePlaylist ? audioService.getCurrentItem() : AudioItem.empty();
               int count = playlist.size();
               changed = false;
               for (int i = 0; i < count && !isCancelled(); i++) {
                  AudioItem item = playlist.getItem(i);
                  if (item != null) {
                     String uri = item.uri;
                     boolean isPlayingItem = item.matches(playingItem);
                     if (audioCacheService.containsItem(uri)) {
                        CacheItem cacheItem = audioCacheService.getCacheItem(uri);
                        // A cached flag stays only while caching is enabled and the file exists;
                        // otherwise the flag is cleared.
                        if (cacheItem.cached) {
                           if (!(storageAvailable && cachedFileExists(cacheItem.fileName))) {
                              audioCacheService.setItemFlag(uri, false);
                              changed = true;
                           }
                        } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                           if (storageAvailable && cachedFileExists(cacheItem.fileName)) {
                              audioCacheService.setItemFlag(uri, true);
                           } else {
                              audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                           }
                           changed = true;
                        }
                        CacheItem.CacheState status = cacheItem.state;
                        // Queued items are restarted only when CacheSettings.isAutoDownloadEnabled()
                        // allows it, and never for items that are not downloadable or are live
                        // streams.
                        if (canDownload && status == CacheItem.CacheState.QUEUED) {
                           if (item.isRemote() && !item.type.isLiveStream()) {
                              audioCacheService.download(item.uri);
                           }
                        } else if ((status == CacheItem.CacheState.PLAYING || status == CacheItem.CacheState.STREAMING)
                              && (!samePlaylist || !isPlayingItem)) {
                           audioCacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
                           changed = true;
                        }
                     }
                     // The service's current item gets STREAMING or PLAYING while playing and
                     // PAUSED while paused; in any other state it is left unchanged.
                     if (samePlaylist && isPlayingItem) {
                        if (audioService.isPlaying()) {
                           if (audioService.isStreaming()) {
                              audioCacheService.setItemStatus(uri, CacheItem.CacheState.STREAMING);
                           } else {
                              audioCacheService.setItemStatus(uri, CacheItem.CacheState.PLAYING);
                           }
                        } else {
                           if (!audioService.isPaused()) {
                              continue;
                           }
                           audioCacheService.setItemStatus(uri, CacheItem.CacheState.PAUSED);
                        }
                        changed = true;
                     }
                  }
               }
            } else {
               int count = playlist.size();
               changed = false;
               for (int i = 0; i < count && !isCancelled(); i++) {
                  AudioItem item = playlist.getItem(i);
                  if (item != null) {
                     String uri = item.uri;
                     if (audioCacheService.containsItem(uri)) {
                        CacheItem cacheItem = audioCacheService.getCacheItem(uri);
                        if (cacheItem.cached) {
                           if (storageAvailable && cachedFileExists(cacheItem.fileName)) {
                              continue;
                           }
                           audioCacheService.setItemFlag(uri, false);
                        } else {
                           if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                              continue;
                           }
                           if (storageAvailable && cachedFileExists(cacheItem.fileName)) {
                              audioCacheService.setItemFlag(uri, true);
                           } else {
                              audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                           }
                        }
                        changed = true;
                     }
                  }
               }
            }
         } else if (playlist != null) {
            AudioCacheService service = audioCacheService;
         }
         return changed;
      }

      @Override
      protected final void onCancelled() {}
   }
}
