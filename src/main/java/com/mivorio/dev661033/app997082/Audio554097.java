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
 * The activity passes itself as the click, context-menu and item-click listener when updateAdapter
 * creates the PlaylistAdapter, so these three interfaces are how list rows reach playTrack,
 * onCreateItemContextMenu and the share and info actions.
 */
public class Audio554097
    extends MivorioActivity
    implements View.OnClickListener,
               PlaylistAdapter.ContextMenuListener,
               PlaylistAdapter.ItemClickListener {
    
    private static boolean firstRunFlag = true;
    
    /**
     * Static, so every instance of the activity shares one ad configuration; isAdEnabled asks it
     * with the key "none".
     */
    private static MivorioActivity.AdConfig sharedHelper = new MivorioActivity.AdConfig();
    
    /**
     * The two dialog ids must differ. DIALOG_GET_TRACK_INFO is always DIALOG_TRACK_INFO + 1, which is 3.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_GET_TRACK_INFO = Audio554097.DIALOG_TRACK_INFO + 1;
    
    /**
     * Request code for the system write-settings screen; onActivityResult matches it, and it
     * cannot clash with the storage-permission request codes, which are the context group ids 1 to
     * 3.
     */
    private static final int SettingsPermissionRequestCode = 50;
    
    /**
     * Preference keys under which setRepeatMode and setShuffleMode store the enum name() and
     * getSavedRepeatMode and getSavedShuffleMode read it back with valueOf, so the stored string
     * must stay a constant name of its enum.
     */
    protected static final String repeatModeKey = "REPEAT_MODE";
    protected static final String shuffleModeKey = "PLAYLIST_MODE";
    
    /**
     * Intent extra naming the track to start on launch; onCreate reads it only when there is no
     * saved state, so a recreated activity does not start the track again.
     */
    protected static final String AUTOPLAY_TRACK = "AutoPlayTrack";
    protected static final String FROM_NOTIFICATION = "fromNotification";
    
    /**
     * -1 means not yet resolved; onCreate fills it once from AppInfo, and the share fallbacks pass
     * it to AppInfo.getAppName.
     */
    int appNameId = -1;
    /**
     * Context-menu group (1 ringtone, 2 notification, 3 alarm) and track index waiting on a
     * permission, or -1 for none; they carry the request across the settings screen and the
     * permission prompt and are reset on every deny, cancel and completed result.
     */
    private int pendingPermissionCode = -1;
    private int pendingPermissionTrack = -1;
    /**
     * Tint for active controls and the tint for inactive mode indicators; applyToolbarColors
     * overwrites both at the end of onCreate, so these initial values apply only until then.
     */
    private int primaryColor = -536870913;
    private int secondaryColor = -536870913;
    private int controlsBackgroundColor;
    /**
     * The activity's playlist; it may be swapped for the service's instance on connect or for the
     * manager's after a load or expand, so a reference held across those events can go stale.
     */
    private Playlist playlist;
    private PlaylistLoadTask loadingTask;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * serviceBound turns true only in onServiceConnected, while bindRequested is set as soon as
     * bindService is called; onStart checks both so a pending bind is not repeated, and onStop
     * unbinds when either is set.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;
    /**
     * Feature switches for the row menu; each gates both adding an entry in
     * onCreateItemContextMenu and acting on it in onContextItemSelected.
     */
    private boolean ringtoneEnabled = false;
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;
    private boolean shareContextEnabled = true;
    private boolean shareActionEnabled = true;
    /**
     * Next visibility for the current-time label; each blink tick applies it and then flips it.
     */
    private boolean timeVisible = false;
    /**
     * Null until onCreateOptionsMenu keeps the refresh item, and null again when needRefreshAction
     * is false; the start and stop of the refresh animation use it only when present.
     */
    private MenuItem refreshMenuItem;
    /**
     * Remembers a refresh animation requested before the menu existed; onCreateOptionsMenu starts
     * it, and it is saved in the instance state so it survives recreation.
     */
    private boolean startProgressWhenReady;
    /**
     * Whether the options menu keeps the refresh action; true for expandable playlists and saved
     * across recreation.
     */
    private boolean needRefreshAction;
    private boolean retainingConfig;
    private AudioService audioService;
    private PlayerType playerType = PlayerType.STREAM;
    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private LocalBroadcastManager broadcastManager;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    /**
     * Last text passed to setTrackTitle, kept even while the title view is missing; updateControls
     * and the service receiver compare it with the no_track string, and it is saved as
     * "StatusText".
     */
    private String statusText;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * One Toast reused by showToast, so a new mode message replaces the text of the current toast
     * instead of creating another one.
     */
    private Toast toast = null;
    
    /**
     * True while the track-info dialog is open; saved and restored together with the fields below
     * so the dialog content and scroll offset come back after recreation.
     */
    boolean showingTrackInfo;
    /**
     * Inflated in onCreateDialog and read by onPrepareDialog to fill the fields and by
     * onSaveInstanceState to save the scroll offset.
     */
    private View trackInfoView;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    int trackInfoScrollY;
    TrackInfoTask metadataTask;
    /**
     * URL of the last live stream whose metadata fetch failed with code -3 or -1; isNewLastBad
     * compares with it so that stream is shown with empty details instead of being fetched again.
     * volatile makes a write from a task callback visible to other threads.
     */
    volatile String lastBadHtml;
    /**
     * Item whose information is being fetched; non-null means a fetch is in progress, and it is
     * saved as a Parcelable so onCreate can tell that track info was pending.
     */
    AudioItem pendingTrackItem;
    /**
     * playlistExpandable marks a playlist that the manager loads and expands rather than one built
     * directly; pendingAutoPlay asks for track 0, and autoPlayTrack (-1 for none) for a given
     * track, once both the service and the playlist are ready.
     */
    private boolean playlistExpandable;
    private boolean pendingAutoPlay;
    private int autoPlayTrack = -1;
    
    /**
     * Refreshes the seek bar and time label from the service once per second; it reschedules
     * itself only while the service is playing and seekBar is non-null, so a pause or onStop ends
     * the loop and a later updateControls starts it again.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    // getPosition returns -1 when there is no position; the bar then receives -1
                    // and the label falls back to 0:00.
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
    
    // Makes the current time blink while playback is paused
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            // A tick while timeVisible is false hides the label and sets the flag true, so the
            // following tick shows it again; ticks do nothing until currentTimeView has been
            // looked up.
            if (currentTimeView != null) {
                if (timeVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                timeVisible = !timeVisible;
            }
        }
    });
    
    /**
     * Created on the thread that constructs the activity, the main thread, so the Runnables posted
     * from metadata callbacks run where views and dialogs may be touched.
     */
    private final Handler handler = new Handler();
    
    /**
     * Screen rotation read once in onCreate; it stays -1 when no display is returned.
     */
    private int displayRotation = -1;
    
    /**
     * Connection for AudioService; besides storing the service it decides which playlist instance
     * wins when the activity and the service meet.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // Get the reference to the service
            ServiceBinder binder = (ServiceBinder)service;
            // The reference can yield null, which is why audioService is checked again before each
            // use below.
            audioService = (AudioService)binder.serviceReference.get();
            serviceBound = true;
            
            // Controls are refreshed as soon as the service is known, before the playlists are
            // reconciled.
            updateControls();
            
            if (audioService != null && isPlayingCurrentPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
                startTimeBlink();
            }
            
            // If the service already holds a non-empty list that is the same playlist, the
            // activity adopts the service's instance so both see one current index and state; if
            // the service holds nothing or an empty list, it receives the activity's; if it holds
            // a different playlist, neither side changes and the service keeps that one.
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (playlist.isSamePlaylist(servicePlaylist)) {
                        playlist = servicePlaylist;
                        // Resume position and auto-resume are cleared whenever a playlist is
                        // adopted or handed over, so the service does not jump back to an earlier
                        // position in the track.
                        audioService.resumePosition = 0;
                        audioService.setAutoResume(false);
                        final PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.resumePosition = 0;
                    audioService.setAutoResume(false);
                }
                
                // A launch track takes precedence over pendingAutoPlay; both flags are cleared
                // after one start so a later reconnect does not play again.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    pendingAutoPlay = false;
                } else if (pendingAutoPlay) {
                    playTrack(0);
                    pendingAutoPlay = false;
                }
            }
            
            updateModeIcons();
        }
        
        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared; audioService keeps its reference until onDestroy sets it
            // to null.
            serviceBound = false;
        }
    };
    
    private AudioCacheService cacheService;
    private boolean cacheServiceBound;
    private CacheUpdateTask cacheTask;
    
    /**
     * Connection for AudioCacheService; while cacheService is set, the download, cancel, progress
     * and delete actions call it directly instead of sending start intents.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // Get the reference to the service
            ServiceBinder binder = (ServiceBinder)service;
            cacheService = (AudioCacheService)binder.serviceReference.get();
            cacheServiceBound = true;
            
            // The shared cache file is made current before the per-activity file is merged, so the
            // merge goes into audio_cache.dat.
            cacheService.setCurrentCache("audio_cache.dat");
            cacheService.mergeCache("Audio554097_cache.dat");
        }
        
        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheServiceBound = false;
            loadingTask = null;
        }
    };

    /**
     * Returns "audio_event": the word "Audio" lower-cased followed by the suffix.
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }
    
    @Override
    protected final boolean isAdEnabled() {
    	// Ads follow the shared static AdConfig rather than a per-instance setting.
    	return sharedHelper.isEnabled(this, "none");
    }

    @Override
    public final String[] getActivityClasses() {
    	// Class names come from the activity_000_classes array resource, read fresh on every call.
    	return getResources().getStringArray(R.array.activity_000_classes);
    }
    
    @Override
    protected final String getActivityTitle() {
    	return this.getString(R.string.Audio554097_activity_title);
    }
    
    @Override
    protected final void setContentLayout()
    {
    	// audio_main must contain the recycler view, since onCreate uses it without a null check,
    	// along with the music_controls stub and contentAdLayout.
    	setContentView(R.layout.audio_main);
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        // Local broadcasts carry all service and playlist-manager events; this same manager
        // registers the receivers in onStart and unregisters them in onStop.
        broadcastManager = LocalBroadcastManager.getInstance(this);
        
        setActivityTitle(R.string.Audio554097_activity_title);
        // The controls bar is inflated from a stub; if inflation returns null the stub is hidden,
        // and every control lookup below allows for a missing view.
        ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // With View.NO_ID the inflated root keeps the id declared in its own layout.
            stub.setInflatedId(View.NO_ID);
            View inflated = stub.inflate();
            if (inflated == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // Play and pause are cached in fields, unlike the other buttons, because updatePlayButtons
        // toggles their visibility on every state change.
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
        
        // The list is required: there is no null check, so a layout without R.id.recycler fails
        // here. setHasFixedSize tells RecyclerView that content changes do not resize the view
        // itself.
        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        
        if (appNameId == -1) {
            appNameId = AppInfo.getAppNameResId(this);
        }
        
        // hasTrackInfo is true when the info dialog was open or a fetch was pending; it selects a
        // zero maximum age for the playlist load below.
        boolean hasTrackInfo;
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            hasTrackInfo = showingTrackInfo;
            // Keys here must match onSaveInstanceState exactly, including "LastBad7Html" and
            // "GettingTrackInfo".
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrackItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrackItem != null) {
                hasTrackInfo = true;
            }
            
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // The saved title is shown at once so the bar is not blank before the service
            // reconnects.
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            hasTrackInfo = false;
        }
        
        Intent intent = getIntent();
        // Launch extras are read only on a fresh start; after recreation autoPlayTrack stays -1.
        if (intent != null && savedInstanceState == null) {
            autoPlayTrack = intent.getIntExtra(AUTOPLAY_TRACK, -1);
            intent.getBooleanExtra(FROM_NOTIFICATION, false);
        }
        
        pendingAutoPlay = false;
        
        // When the manager is idle, the source is chosen now: expandable track lists are loaded
        // from the saved JSON file through the manager, whose outcome arrives as a PLAYLIST_LOADED
        // or PLAYLIST_NOT_LOADED broadcast; otherwise the playlist is built synchronously from the
        // four resource arrays and shown.
        if (!Audio554097_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio554097_track_types, R.array.Audio554097_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // Maximum age in milliseconds for the saved playlist: 86400000 (24 hours)
                // normally, and 0 when track info was showing or pending.
                long maxAge = !showingTrackInfo && !hasTrackInfo ? 86400000L : 0L;
                loadPlaylist(maxAge); 
            } else {
                // Same folder as the shell in expandPlaylist; the modes come from getShuffleMode
                // and getRepeatMode, which read the stored preferences even though no playlist
                // exists yet.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.folder = "Audio554097/playlist_26";
                Playlist.PlaylistBuilder tracksBuilder = builder.addTracks(this, 
                    R.array.Audio554097_track_files, 
                    R.array.Audio554097_track_titles, 
                    R.array.Audio554097_track_descriptions, 
                    R.array.Audio554097_track_types);
                tracksBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
                tracksBuilder.shuffleMode = getShuffleMode();
                tracksBuilder.repeatMode = getRepeatMode();
                // The class name is the playlist id, which the download-and-play intent also
                // carries as PLAYLIST_ID.
                tracksBuilder.id = getClass().getName();
                playlist = tracksBuilder.build();
                updateAdapter();
            }
        } else {
            if (savedInstanceState == null) { // If the activity is being recreated, don't reprocess the playlist
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio554097_track_types, R.array.Audio554097_track_files);
                needRefreshAction = playlistExpandable;
            }
            // A running load or expand is not restarted; its result arrives as a broadcast to the
            // receiver registered in onStart, and an expand in progress shows the refresh
            // animation, deferred until the menu exists.
            if (Audio554097_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }
        
        // Hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        
        final LinearLayout layout = (LinearLayout)findViewById(R.id.contentAdLayout);
        AdHelper.loadAd(this, layout);
        
        Display display = ((WindowManager)getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }
        
        // -1 makes applyToolbarColors take both tints from the toolbar theme.
        applyToolbarColors(-1);
    }
    
    /**
     * Computes primaryColor from the argument, or from the toolbar theme's text colour when the
     * argument is -1, then derives secondaryColor from that primary, so the two steps must stay in
     * this order. Transport buttons, title and times get the primary tint and the mode indicators
     * the secondary; updateShuffleIcon and updateRepeatIcon switch an active mode to primary. -1
     * is also the int value of opaque white, so a white argument takes the theme path.
     */
    private void applyToolbarColors(final int parentBackgroundColor) {
        
        if (parentBackgroundColor == -1) {
            int resId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            // With no toolbar_theme attribute (resource id 0) the previous primaryColor is kept.
            if (resId != 0) {
                primaryColor = ThemeUtils.getControlColor(ThemeUtils.getTextColor(this, resId));
            }
        } else {
            primaryColor = parentBackgroundColor;
        }
        
        secondaryColor = primaryColor;        
        {
            int resId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (resId != 0) {
                secondaryColor = ThemeUtils.getSecondaryColor(ThemeUtils.getTextColor(this, resId), primaryColor);
            }
        }
        
        ImageView playButtonImage = (ImageView)findViewById(R.id.play);
        if (playButtonImage != null) {
            playButtonImage.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseButtonImage = (ImageView)findViewById(R.id.pause);
        if (pauseButtonImage != null) {
            pauseButtonImage.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        TextView trackTitle = (TextView)findViewById(R.id.track_title);
        if (trackTitle != null) {
            trackTitle.setTextColor(primaryColor);
        }
        TextView currentTime = (TextView)findViewById(R.id.time_current);
        if (currentTime != null) {
            currentTime.setTextColor(primaryColor);
        }
        
        ImageView prevButtonImage = (ImageView)findViewById(R.id.prev);
        if (prevButtonImage != null) {
            prevButtonImage.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView nextButtonImage = (ImageView)findViewById(R.id.next);
        if (nextButtonImage != null) {
            nextButtonImage.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }       
        
        ImageView shuffleButtonImage = (ImageView)findViewById(R.id.indicator_shuffle);
        if (shuffleButtonImage != null) {
            shuffleButtonImage.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeatButtonImage = (ImageView)findViewById(R.id.indicator_repeat);
        if (repeatButtonImage != null) {
            repeatButtonImage.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        TextView totalTime = (TextView)findViewById(R.id.time_total);
        if (totalTime != null) {
            totalTime.setTextColor(primaryColor);
        }
    }
    
    @Override
    protected final void onToolbarColorsChanged(final int parentBackgroundColor, final int parentForegroundColor) {
        // A background of -1 leaves the controls bar unchanged; the foreground is always passed
        // on, so -1 there re-derives the tints from the theme.
        if (parentBackgroundColor != -1) {
            controlsBackgroundColor = parentBackgroundColor;
            LinearLayout controls = (LinearLayout)findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(controlsBackgroundColor);
            }            
        }
        applyToolbarColors(parentForegroundColor);
    }
    
    @Override
    public void onStart() {
        super.onStart();
        
        // The player type is read again from preferences on every start.
        playerType = PodcastPreferences.getPlayerType(this);
        
        // Bind to the service
        if (!serviceBound && !bindRequested) {
            bindRequested = true;
            Intent startServiceIntent = new Intent("com.mivorio.dev661033.app997082.audio.action.START", null, Audio554097.this, AudioService.class);
            startServiceIntent.putExtra("com.mivorio.dev661033.app997082.extra.PLAYER_TYPE", 0);
            bindService(startServiceIntent, playerConnection, Context.BIND_AUTO_CREATE);
        }
        
        // Each receiver is registered only when its field is null, and onStop nulls it after
        // unregistering, so repeated starts never register twice; each filter lists the actions
        // its onReceive compares against.
        if (audioReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev661033.app997082.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.mivorio.dev661033.app997082.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.mivorio.dev661033.app997082.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.mivorio.dev661033.app997082.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.mivorio.dev661033.app997082.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                broadcastManager.registerReceiver(audioReceiver, intentFilter);
            }
        }
        
        if (ringtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev661033.app997082.SetRingtoneService.RINGTONE_SET");        
            intentFilter.addAction("com.mivorio.dev661033.app997082.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, intentFilter);
            }
        }
        
        if (playlistReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev661033.app997082.Audio554097.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.mivorio.dev661033.app997082.Audio554097.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.mivorio.dev661033.app997082.Audio554097.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.mivorio.dev661033.app997082.Audio554097.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.mivorio.dev661033.app997082.Audio554097.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, intentFilter);
            }
        }
        
        // Refreshes the controls with whatever audioService holds now; a completed bind refreshes
        // them again in onServiceConnected.
        updateControls();
    }
    
    @Override
    protected void onRestart() {
        super.onRestart();
        
        // On return from the stopped state an expandable playlist follows the manager's last
        // status: EXPANDED starts a new expand, SAVED reloads the file with the 86400000 ms
        // maximum age, and any other status leaves the playlist as it is.
        if (playlistExpandable) {
            AdHelper.refresh();
            PlaylistStatus savedStatus = Audio554097_PlaylistManager.getStatus(this);
            if (savedStatus == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (savedStatus == PlaylistStatus.SAVED) {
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
        
        // The first fully visible row and the player state are written on every pause, so
        // restoreListPosition finds them after recreation.
        saveListState();
        
        retainingConfig = false;
    }
    
    @Override
    public final void reloadAds() {
        super.reloadAds();
    	
    	final LinearLayout layout = (LinearLayout)findViewById(R.id.contentAdLayout);
    	AdHelper.loadAd(this, layout);        
    }

    @Override
    public void onStop() {
        super.onStop();

        // An expandable playlist is saved on every stop unless the manager is already saving or
        // expanding, so a second write is not started over a running one.
        if (playlistExpandable && !Audio554097_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        
        // A cancelled AsyncTask gets onCancelled instead of onPostExecute, so no list refresh
        // follows.
        if (cacheTask != null) {
            cacheTask.cancel(true);        
            cacheTask = null;
        }
        
        // Unbinds whether or not the connection completed, and resets both flags so the next
        // onStart binds again.
        if (serviceBound || bindRequested) {
            unbindService(playerConnection);
            serviceBound = false;
            bindRequested = false;
        }
        // Stops the blink and leaves the time label visible while the screen is hidden.
        resetTimeBlink();
        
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
        
        // Cached views are dropped so updateControls and setTrackTitle look them up afresh; the
        // progress updater also stops on its next run because seekBar is null.
        trackTitleView = null;
        seekBar = null;
        
        // Collapses the refresh action and clears any deferred start request.
        stopRefreshAnimation();
    }

    @Override
    public void onDestroy() {
        // A running metadata task is cancelled and forgotten before the activity goes away.
        if (metadataTask != null) {
            metadataTask.cancel(true);
            metadataTask = null;
        }
        pendingTrackItem = null;
        
        // The service reference is released only here, not on unbind.
        audioService = null;
        
        super.onDestroy();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that a configuration change is retaining this instance; onPause resets the flag.
        retainingConfig = true;
        
        return super.onRetainCustomNonConfigurationInstance();
    }
    
    @Override
    public void onSaveInstanceState(final Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        
        // The pending item is written only while a fetch runs, so onCreate reads null otherwise.
        if (pendingTrackItem != null) {
            savedInstanceState.putParcelable("GettingTrackInfo", pendingTrackItem);
        }
        savedInstanceState.putString("LastBad7Html", lastBadHtml);
        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is taken from the live dialog only while it is open; otherwise the key
        // is absent and onCreate restores 0.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview); 
            if (scrollView != null) { 
                trackInfoScrollY = scrollView.getScrollY();
                savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        
        savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);
        savedInstanceState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        savedInstanceState.putString("StatusText", statusText);
    }
    
    @Override
    protected void onRestoreInstanceState(final Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }
    
    private void expandPlaylist() {
        // Asks the manager service to expand the playlist from the resource arrays. A shell
        // playlist with this activity's folder, id and modes is registered with the manager first,
        // then the EXPAND intent carries the four array resource ids, the JSON file name and
        // SAVE_AFTER_EXPANDING true. The outcome returns as a PLAYLIST_EXPANDED or ERROR
        // broadcast, which stops the refresh animation started here.
        Intent intent = new Intent("com.mivorio.dev661033.app997082.Audio554097.PlaylistManager.action.EXPAND", null, 
            getApplicationContext(), 
            Audio554097_PlaylistManager.class);
        
        // Create very basic shell of a new playlist
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.folder = "Audio554097/playlist_26";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.id = getClass().getName();
        Audio554097_PlaylistManager.setCurrentPlaylist(builder.build());
        
        intent.putExtra("com.mivorio.dev661033.app997082.PlaylistManager.extra.FILES_RES_ID", R.array.Audio554097_track_files);
        intent.putExtra("com.mivorio.dev661033.app997082.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio554097_track_titles);
        intent.putExtra("com.mivorio.dev661033.app997082.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio554097_track_descriptions);
        intent.putExtra("com.mivorio.dev661033.app997082.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio554097_track_types);
        intent.putExtra("com.mivorio.dev661033.app997082.PlaylistManager.extra.FILENAME", "Audio554097_playlist.json");
        intent.putExtra("com.mivorio.dev661033.app997082.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshAnimation();
    }    
    
    private void updateAdapter() {
        if (recyclerView == null) {
            return;
        }
        
        // The adapter is created once with this activity as all three listeners; later calls only
        // give it the new playlist.
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio554097));
        } else {
            final PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        
        // Scrolls back to the row saved by saveListState, also after every reload.
        restoreListPosition();
        
        // Autoplay happens only when the service is stopped, or paused on another playlist, so it
        // never interrupts a track playing now; autoPlayTrack is consumed even when nothing
        // starts, and with no service yet both requests wait for onServiceConnected.
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean isCurrent = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !isCurrent)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else if (pendingAutoPlay) {
                boolean isCurrent = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !isCurrent)) {
                    playTrack(0);
                }
            } else {
                // Nothing was requested, so pendingAutoPlay needs no reset.
                return; 
            }
            pendingAutoPlay = false;
        }        
    }
    
    @Override
    public final void onItemClick(int position) {
        // Negative positions, such as RecyclerView.NO_POSITION (-1), are ignored.
        if (position < 0) {
            return;
        }
        
        playTrack(position);
        
        getEventName();
        getString(R.string.Audio554097_activity_title);
    }
    
    private void playTrack(final int index) {
        // The index is set on the activity's playlist first, the item is read through the adapter,
        // and only when both the item and the service exist is the playlist handed to the service
        // and the play action sent with TRACK_INDEX. If the service is not bound yet the same
        // intent is used to bind; otherwise the controls refresh at once.
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        
        final PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        
        AudioItem item = null;
        if (adapter != null) {
            item = (AudioItem)adapter.getItem(index);
        }
        
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.resumePosition = 0;
            audioService.setAutoResume(false);
            
            Intent intent = new Intent(audioService.getPlayAction(), null, Audio554097.this, audioService.getClass());
            intent.putExtra("com.mivorio.dev661033.app997082.extra.TRACK_INDEX", index);
            startService(intent);
            // Clearing the cached title view makes updateControls take the now-playing text from
            // the service again.
            trackTitleView = null;
            if (!serviceBound) {
                bindRequested = true;
                bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
            } else {
                updateControls();
            }
        }
    }
    
    private SharedPreferences getPrefs()
    {
        // Mode preferences live in one named file for this activity class, separate from the
        // activity-private getPreferences file that holds the list position.
        return this.getSharedPreferences("com.mivorio.dev661033.app997082.AudioActivity", Context.MODE_PRIVATE);
    }
    
    private void setRepeatMode(final Playlist.RepeatMode repeatMode, final String message) {
        // Applies a repeat mode to the service, the playlist and the indicator, persists it with a
        // synchronous commit, and toasts message only when it is non-empty; menu callers pass null
        // to stay silent.
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        
        updateRepeatIcon(repeatMode);
 
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(repeatModeKey, repeatMode.name());
                editor.commit();
            }
        }
                
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }
    
    private void setShuffleMode(final Playlist.ShuffleMode shuffleMode, final String message) {
        // Turning shuffle on reshuffles the activity's list, and the service's list only when its
        // order differs from the freshly shuffled activity list, so when both fields hold lists in
        // the same order no second shuffle is made. SEQUENTIAL only changes the mode fields. The
        // choice is then shown, committed to preferences and toasted.
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            } 
        }
        
        Playlist servicePlaylist = null;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                boolean needShuffle = true;
                if (playlist != null) {
                    needShuffle = !servicePlaylist.hasSameOrder(playlist);
                }
                if (needShuffle) {
                    servicePlaylist.shuffle();
                }
            }
        }
        
        updateShuffleIcon(shuffleMode);
        
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(shuffleModeKey, shuffleMode.name());
                editor.commit();
            }
        }
        
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }
    
    private Playlist.RepeatMode getRepeatMode() {
        // Because getSavedRepeatMode supplies OFF as its default, the playlist, service and OFF
        // fallbacks are reached only when getPrefs returns null; on a fresh install the result is
        // OFF.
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
    
    private Playlist.ShuffleMode getShuffleMode() {
        // As with repeat, the stored value or its SEQUENTIAL default wins, and the fallbacks apply
        // only when getPrefs returns null.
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
        
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            // valueOf throws IllegalArgumentException when the stored string is not a RepeatMode
            // constant name.
            repeatMode = Playlist.RepeatMode.valueOf(prefs.getString(repeatModeKey, Playlist.RepeatMode.OFF.name()));
        }
        return repeatMode; 
    }
    
    private Playlist.ShuffleMode getSavedShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;
        
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            // valueOf throws IllegalArgumentException when the stored string is not a ShuffleMode
            // constant name.
            shuffleMode = Playlist.ShuffleMode.valueOf(prefs.getString(shuffleModeKey, Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        return shuffleMode; 
    }
    
    private void restoreListPosition() {
        // Reads listIndex (default 0) from the activity-private preferences and scrolls there;
        // nothing scrolls before the layout manager exists.
        int listIndex = 0;
        final SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }
    
    private void saveListState() {
        if (layoutManager != null) {
            // Saves the first completely visible row, or 0 when no row is fully visible
            // (NO_POSITION), together with the playlist's player-state name and current index.
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == RecyclerView.NO_POSITION) {
                listIndex = 0;
            }
            
            final SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", listIndex);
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
    public boolean onCreateOptionsMenu(final Menu menu) {
        final MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        
        // With sharing on, the share item is forced into the toolbar with the share icon;
        // otherwise it is removed from the menu.
        if (shareActionEnabled) {
            final MenuItem shareAction = menu.findItem(R.id.share);
            if (shareAction != null) {
                shareAction.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                
                if (shareAction != null) {
                    shareAction.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareAction.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        
        // The refresh item is kept only for playlists that can be refreshed, and a refresh
        // animation requested before the menu existed starts now that the item is available.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                startRefreshAnimation();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        
        // Finishes through the parent's createOptionsMenu with the same inflater and menu.
        return super.createOptionsMenu(inflater, menu);
    }
    
    @Override
    public boolean onPrepareOptionsMenu(final Menu menu) {
        // Runs before each menu display and checks the submenu entries that match the current
        // modes; any shuffle mode other than SEQUENTIAL checks shuffle_mode_on, and repeat falls
        // back to repeat_mode_off for OFF or any other value.
        MenuItem item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            SubMenu submenu = item.getSubMenu();
            if (submenu != null) {
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                int resourceId = shuffleMode == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                item = submenu.findItem(resourceId);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }
        
        item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            SubMenu submenu = item.getSubMenu();
            if (submenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int resourceId = R.id.repeat_mode_off;
                switch (repeatMode) {
                case ONE_TRACK:
                    resourceId =  R.id.repeat_mode_single;
                    break;
                case ALL_TRACKS:
                    resourceId = R.id.repeat_mode_all;
                    break;
                default:
                    break;
                }
                item = submenu.findItem(resourceId);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }
        
        return super.onPrepareOptionsMenu(menu);
    }
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // Cases that handled the item set fullyHandled; otherwise it goes on to the parent. The
        // shuffle cases never set it, so after changing the mode they also pass the item to super,
        // and the repeat cases set it only when a playlist exists.
        boolean fullyHandled = false;
        switch (item.getItemId()) {
        case R.id.goto_current_track:
            // Scrolls to the current track, or toasts when no track is current (-1).
            if (playlist != null && playlist.getCurrentIndex() != -1) {
                layoutManager.scrollToPosition(playlist.getCurrentIndex());
            } else {
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            }
            fullyHandled = true;
            break;
            
        case R.id.refresh:
            {
                // Saves the visible row before the expand so the list returns to it when the
                // expanded playlist arrives through updateAdapter.
                saveListState();
                expandPlaylist();

                getEventName();
                getString(R.string.Audio554097_activity_title);
                
                fullyHandled = true;
            }
            break;
            
        case R.id.repeat_mode_all:
            {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null); 
                    fullyHandled = true;
                }
            }
            break;
            
        case R.id.repeat_mode_off:
            {
                if (playlist != null) {                
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    fullyHandled = true;
                }
            }
            break;
            
        case R.id.repeat_mode_single:
            {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    fullyHandled = true;
                }
            }
            break;
            
        case R.id.share:
        {
            // The share text prefers the service's now-playing text, unless it is the no_track
            // placeholder, wrapped in listening_to and followed by the URI of a remote current
            // item; without a current service track the playlist's current item is formatted
            // instead, and an empty result falls back to listening_to with the app name. For
            // example, now-playing "Song" on a remote item gives listening_to("Song"), a space and
            // that item's URI.
            String shareText = "";
            if (audioService != null && audioService.hasCurrentTrack()) {
                String nowPlaying = audioService.getNowPlayingText();
                if (nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying.equals(getString(R.string.no_track))) {
                    shareText = getString(R.string.listening_to, nowPlaying);
                }
            	AudioItem currentItem = audioService.getCurrentItem();
            	if (currentItem != null && currentItem.isRemote()) {
            		if (shareText.length() > 0) {
            			shareText += " ";
            		}
            		shareText += currentItem.uri;
            	}
            } else {
                if (playlist != null && playlist.getCurrentIndex() != -1) {
                    shareText = formatNowPlaying(playlist.getCurrentItem());
                }
            }
            if (shareText.length() == 0) {
                shareText = getString(R.string.listening_to, AppInfo.getAppName(this, appNameId));
            }
            Intent sendIntent = new Intent(Intent.ACTION_SEND);
            sendIntent.setType("text/plain");
            sendIntent.putExtra(Intent.EXTRA_TEXT, shareText);
            startActivity(sendIntent);
            fullyHandled = true;
        }
        break;
            
        case R.id.shuffle_mode_off:
            {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null); 
            }
            break;
            
        case R.id.shuffle_mode_on:
            {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
            }
            break;
		
        case R.id.stop:
            // Stop is sent as a service intent; the service's STATE_CHANGED broadcast then resets
            // the controls.
            if (audioService != null) {
                startService(new Intent(audioService.getStopAction(), null, Audio554097.this, audioService.getClass()));
            }
            fullyHandled = true;
            break;
            
        default: 
            break;
        }
        
        return fullyHandled || super.onOptionsItemSelected(item);
    }
    
    private boolean isPlayingCurrentPlaylist() {
        // True only when the service is known, the activity has a playlist and the service holds
        // the same playlist; most transport and broadcast handling is gated on it.
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()); 
    }
    
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int index) {
        // Fills the row menu for a valid index only. Each entry uses its group id for the action
        // and its item id for the track index, which onContextItemSelected decodes: 6 info (only
        // when the item exists), 1 ringtone (only on a device with a phone), 2 notification sound,
        // 3 alarm sound and 4 share, each behind its feature flag.
        if (playlist != null) {
            if (playlist.isValidIndex(index)) {
                AudioItem item = playlist.getItem(index);
                if (item != null) {
                    menu.setHeaderTitle(item.title);
                    menu.add(6, index, 0, R.string.audio_context_menu_track_info);
                } else {
                    menu.setHeaderTitle(R.string.audio_context_menu_title);
                }
                
                if (ringtoneEnabled) {
                    if (hasPhoneService()) {
                        menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
                    }
                }
                if (notificationEnabled) {
                	menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
                }
                if (alarmEnabled) {
                	menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
                }
                if (shareContextEnabled) {
                    menu.add(4, index, 0, R.string.audio_context_menu_share);
                }                
            }
        }
    }
    
    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        // The item id holds the track index and the group id the action; an id of -1 goes to the
        // parent, as does any unknown group. Every handled group returns true, even when its
        // checks stopped it from doing anything.
        final int index = menuItem.getItemId();
        
        if (index == -1 ) {
            return super.onContextItemSelected(menuItem);
        }

        Intent intent = null;
        final int contextMenuItemGroup = menuItem.getGroupId();
        switch (contextMenuItemGroup) {
        // Setting a sound needs write-settings access first: when it is already granted the
        // storage check runs straight away, otherwise the settings dialog runs and
        // onActivityResult continues into the storage check.
        case 1: // ringtone
            if (ringtoneEnabled) {
                if (canWriteSettings()) {
                    checkStoragePermission(1, index);
                    break;
                }
                checkSettingsPermission(1, index);
            }
            break;
            
        case 2: // notification sound
        	if (notificationEnabled) {
                if (canWriteSettings()) {
                    checkStoragePermission(2, index);
                    break;
                }
                checkSettingsPermission(2, index);
        	}
        	break;
        	
        case 3: // alarm sound
        	if (alarmEnabled) {
                if (canWriteSettings()) {
                    checkStoragePermission(3, index);
                    break;
                }
                checkSettingsPermission(3, index);
        	}
        	break;
        	
        case 4: // share
            // Shares the formatted item, falling back to listening_to with the app name when the
            // item yields no text; a missing playlist or item shows a toast instead.
            if (shareContextEnabled) {
                if (playlist != null) {
                    final AudioItem item = playlist.getItem(index);
                    if (item != null) {
                        String shareText = formatNowPlaying(item);
                        if (shareText.length() == 0) {
                            shareText = getString(R.string.listening_to, AppInfo.getAppName(this, appNameId));
                        }
                        intent = new Intent(Intent.ACTION_SEND);
                        intent.setType("text/plain");
                        intent.putExtra(Intent.EXTRA_TEXT, shareText);                        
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
            
        case 6: // track info
        	// Stores the item and opens the progress dialog; onPrepareDialog then starts the fetch
        	// for pendingTrackItem.
        	if (playlist != null) {
        		AudioItem item = playlist.getItem(index);
        		if (item != null) {
        			pendingTrackItem = item;
        			showDialog(DIALOG_GET_TRACK_INFO);
        		}
        	}
        	break;
            
        case 11: // download and play
            // Only remote, non-live items are downloaded. A PendingIntent that plays the track
            // through AudioService, with the index, playlist id, manager prefix, title and a
            // nested PendingIntent that reloads the saved playlist, is handed over to run after
            // the download. Each PendingIntent gets a fresh IdGenerator request code, so Android
            // does not match it to an earlier one with an equal intent.
            if (playlist != null) {
                final AudioItem item = playlist.getItem(index);
                if (item != null && item.isRemote() && !item.type.isLiveStream()) {
                    int requestCode = IdGenerator.next();
                    Playlist currentPlaylist = playlist; 
                    String title = item.title;
                    Intent playIntent = new Intent("com.mivorio.dev661033.app997082.audio.action.PLAY", null, 
                        this, 
                        AudioService.class);
                    playIntent.putExtra("com.mivorio.dev661033.app997082.extra.TRACK_INDEX", index);
                    playIntent.putExtra("com.mivorio.dev661033.app997082.extra.PLAYER_TYPE", 0);
                    if (currentPlaylist != null) {
                        playIntent.putExtra("com.mivorio.dev661033.app997082.extra.PLAYLIST_ID", currentPlaylist.id);
                    }
                    playIntent.putExtra("com.mivorio.dev661033.app997082.extra.PLAYLIST_MANAGER_PREFIX", Audio554097_PlaylistManager.getActionPrefix());
                    if (title != null && !title.isEmpty()) {
                        playIntent.putExtra("com.mivorio.dev661033.app997082.extra.TITLE", title);
                    }
                    
                    Intent loadIntent = Audio554097_PlaylistManager.createLoadIntent(this, "Audio554097_playlist.json");
                    playIntent.putExtra("com.mivorio.dev661033.app997082.extra.PLAYLIST_LOAD_INTENT", 
                        PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                    
                    PendingIntent pendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                    if (pendingIntent != null) {
                        // A bound cache service is called directly; otherwise the DOWNLOAD action
                        // starts AudioCacheService with AUTOPLAY true and the play intent as
                        // extras.
                        if (cacheService != null) {
                            cacheService.startDownload(item.uri, false, true, pendingIntent);
                        } else {
                            intent = new Intent("com.mivorio.dev661033.app997082.AudioCache.action.DOWNLOAD", null, 
                                getApplicationContext(), 
                                AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev661033.app997082.extra.FROM_URI", item.uri);
                            intent.putExtra("com.mivorio.dev661033.app997082.extra.AUTOPLAY", true);
                            intent.putExtra("com.mivorio.dev661033.app997082.extra.AUTOPLAY_INTENT", pendingIntent);
                            startService(intent);                        
                        }
                        getEventName();
                        getString(R.string.Audio554097_activity_title);
                    } else {
                        Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                    }
                }
            }
            break;
            
        case 12: // download only
            // Same eligibility as download-and-play, but no play intent and AUTOPLAY false.
            if (playlist != null) {
                AudioItem item = playlist.getItem(index);
                if (item != null) {
                    if (item.isRemote() && !item.type.isLiveStream()) {
                        if (cacheService != null) {
                            cacheService.download(item.uri);
                        } else {
                            intent = new Intent("com.mivorio.dev661033.app997082.AudioCache.action.DOWNLOAD", null, 
                                getApplicationContext(), 
                                AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev661033.app997082.extra.FROM_URI", item.uri);
                            intent.putExtra("com.mivorio.dev661033.app997082.extra.AUTOPLAY", false);
                            startService(intent);                        
                        }
                    }
                }
            }
            break;
            
        case 13: // cancel download
            // Cancelling needs the bound cache service; without it this action does nothing.
            if (playlist != null && cacheService != null) {
                AudioItem item = playlist.getItem(index);
                if (item != null) {
                    cacheService.cancelDownload(item.uri);
                }
            }
            break;
            
        case 14: // go to track
        	// Both entries start the track through playTrack.
        	playTrack(index);

            getEventName();
            getString(R.string.Audio554097_activity_title);
            break;
            
        case 15: // play track
            {
                playTrack(index);

                getEventName();
                getString(R.string.Audio554097_activity_title);
            }
            break;
            
        case 16: // pause track
        	// Pause and stop act only when the row is the current track of the playlist the
        	// service is playing, so they never touch a different playlist.
        	if (audioService != null && playlist != null && (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index))) {
        		audioService.resumePosition = 0;
        		audioService.setAutoResume(false);
                startService(new Intent(audioService.getPauseAction(), null, Audio554097.this, audioService.getClass()));
            }            
            break;
            
        case 17: // stop track
            if (audioService != null && playlist != null && (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index))) {
                audioService.resumePosition = 0;
        		audioService.setAutoResume(false);
                startService(new Intent(audioService.getStopAction(), null, Audio554097.this, audioService.getClass()));
            }            
            break;
            
        case 18: // reset progress
            // For the current track the player seeks to 0 and the stored progress is cleared; for
            // another track only the stored progress is cleared, which needs the cache service.
            // The list is redrawn only when something changed.
            if (audioService == null || playlist == null) {
                break;
            }
            boolean itemChanged = false;
        	if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
        		audioService.resumePosition = 0;
        		audioService.setAutoResume(false);
        		audioService.seekTo(0);
        		if (cacheService != null) {
            		cacheService.setItemProgress(playlist.getUri(index), 0);
            	}
        		itemChanged = true;
        	} else {
        		if (cacheService != null) {
            		cacheService.setItemProgress(playlist.getUri(index), 0);
            		itemChanged = true;
        		}
        	}
        	
        	if (itemChanged) {
            	RecyclerView.Adapter adapter = recyclerView.getAdapter();
            	if (adapter != null) {
            		adapter.notifyDataSetChanged();
            	}        	
        	}            
            break;
        
        case 19: // delete cached file
            // Deletes the cached file through the bound service, or through a DELETE intent to
            // AudioCacheService when it is not bound.
            if (playlist != null) {
                AudioItem item = playlist.getItem(index);
                if (item != null) {
                    if (cacheService != null) {
                        cacheService.deleteCacheFile(item.uri);
                    } else {
                        intent = new Intent("com.mivorio.dev661033.app997082.AudioCache.action.DELETE", null, 
                            getApplicationContext(), 
                            AudioCacheService.class);
                        intent.putExtra("com.mivorio.dev661033.app997082.extra.FROM_URI", item.uri);
                        startService(intent);                        
                    }
                }
            }            
            break;
        	
        default:
            return super.onContextItemSelected(menuItem); 
        }
        
        return true;
    }
    
    private void checkStoragePermission(final int permissionCode, final int track) {
        // Records the request, then sets the sound at once if WRITE_EXTERNAL_STORAGE is granted;
        // otherwise it asks for the permission, first through an explanation dialog when Android
        // reports that a rationale should be shown. The request code is the group id 1, 2 or 3,
        // which onRequestPermissionsResult maps back to a RingtoneManager type.
        pendingPermissionCode = permissionCode;
        pendingPermissionTrack = track;
        if (android.support.v4.content.ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) ==
            PackageManager.PERMISSION_GRANTED) {
            // Group 1 gives TYPE_RINGTONE, 2 TYPE_NOTIFICATION and 3 TYPE_ALARM; any other code
            // sets nothing but still clears the pending fields.
            switch (permissionCode) {
                case 1:
                    setAsRingtone(track, RingtoneManager.TYPE_RINGTONE);
                    break;
                
                case 2:
                    setAsRingtone(track, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case 3:
                    setAsRingtone(track, RingtoneManager.TYPE_ALARM);
                    break;
                    
                default:
                    break;
            }
            pendingPermissionCode = -1;            
            pendingPermissionTrack = -1;
       } else {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showPermissionDialog(getString(R.string.file_save_permission_request),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            switch (which) {
                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingPermissionCode = -1;                                
                                pendingPermissionTrack = -1;
                                break;
                                
                            case DialogInterface.BUTTON_POSITIVE:
                                // The positive button requests with pendingPermissionCode, which
                                // still holds the group recorded above.
                                ActivityCompat.requestPermissions(Audio554097.this, 
                                    new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, 
                                    pendingPermissionCode);                                
                                break;
                                
                            default:
                                pendingPermissionCode = -1;                                
                                pendingPermissionTrack = -1;
                                break;
                            }
                        }
                    },
                    new DialogInterface.OnCancelListener() {                                    
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            pendingPermissionCode = -1;                                
                            pendingPermissionTrack = -1;
                        }
                    });
            } else {
                ActivityCompat.requestPermissions(this, 
                    new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, 
                    permissionCode);
            }
        }
    }
    
    private void showPermissionDialog(final String message, final DialogInterface.OnClickListener clickListener,
        final DialogInterface.OnCancelListener cancelListener) {
        // Both buttons share clickListener, which tells them apart by its which argument;
        // cancelListener covers closing the dialog without a button.
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, clickListener).setNegativeButton(android.R.string.cancel, clickListener).setOnCancelListener(cancelListener).create().show();
    }
    
    @Override
    public void onRequestPermissionsResult(int requestCode, 
        String[] permissions, int[] grantResults) {
        // Maps the request code back to a sound type and sets it for the pending track only when
        // the first result is granted. The pending fields are cleared afterwards in every case,
        // including codes handled by the parent.
        switch (requestCode) {
        case 1:
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                setAsRingtone(pendingPermissionTrack, RingtoneManager.TYPE_RINGTONE);
            }
            break;
        case 2:
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                setAsRingtone(pendingPermissionTrack, RingtoneManager.TYPE_NOTIFICATION);
            }
            break;
        case 3:
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                setAsRingtone(pendingPermissionTrack, RingtoneManager.TYPE_ALARM);
            }
            break;
        default:
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
        pendingPermissionCode = -1;            
        pendingPermissionTrack = -1;        
    }
    
    private void checkSettingsPermission(final int permissionCode, final int track) {
        // Records the request and explains why write-settings access is needed; OK opens the
        // system write-settings screen for this package with request code 50, and the answer comes
        // back through onActivityResult.
        pendingPermissionCode = permissionCode;
        pendingPermissionTrack = track;
        showPermissionDialog(getString(R.string.write_settings_permission_request),
            new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    switch (which) {
                    case DialogInterface.BUTTON_NEGATIVE:
                        pendingPermissionCode = -1;                                
                        pendingPermissionTrack = -1;
                        break;
                        
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.mivorio.dev661033.app997082"));
                        startActivityForResult(intent, SettingsPermissionRequestCode);                                
                        break;
                        
                    default:
                        pendingPermissionCode = -1;                                
                        pendingPermissionTrack = -1;
                        break;
                    }
                }
            },
            new DialogInterface.OnCancelListener() {                                    
                @Override
                public void onCancel(DialogInterface dialog) {
                    pendingPermissionCode = -1;                                
                    pendingPermissionTrack = -1;
                }
            });        
    }
    
	private boolean canWriteSettings() {
        // Write-settings is a special grant from API 23 on; earlier versions always allow it.
        if (Build.VERSION.SDK_INT >= 23) {
            return Settings.System.canWrite(this);
        }
        return true;
    }
    
    // Interface to get shoutcast metadata
    void showTrackInfo(final AudioItem item, final ShoutcastInfo info) {
        // The task and pending item are cleared at once, and the UI work runs on the main thread:
        // the progress dialog is removed, the fields filled, the scroll offset reset to 0 and the
        // info dialog shown.
        metadataTask = null;        
        pendingTrackItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(DIALOG_GET_TRACK_INFO);        
                    fillShoutcastInfo(item, info);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    
                    isNewLastBad(item.uri);
                }
            });
        }
    }
    
    private boolean isNewLastBad(String url) {
        // True only for a non-null URL that differs from lastBadHtml. For example, with
        // lastBadHtml "a", url "a" gives false and url "b" gives true; a null url always gives
        // false.
        boolean result = false;
        if (url != null) {
            if (!url.equals(lastBadHtml)) {
                result = true;
            }
        }        
        return result;
    }
    
    /**
     * Dialog ids: DIALOG_TRACK_INFO (2) shows the collected track info, and DIALOG_GET_TRACK_INFO (3) is the
     * progress dialog shown while it is fetched.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
        case DIALOG_TRACK_INFO:
            {
                LayoutInflater inflater = LayoutInflater.from(this);
                // The inflated view is kept so onPrepareDialog can fill it and onSaveInstanceState
                // can read its scroll offset.
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this)
                    .setTitle(R.string.track_info_dialog_title)
                    .setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(final DialogInterface dialog, final int which) {
                                // OK and cancel both clear showingTrackInfo, so the dialog is not
                                // reopened after recreation.
                                showingTrackInfo = false;
                            }
                        })                    
                    .setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(final DialogInterface dialog) {
                            showingTrackInfo = false;
                        }
                    })
                    .create();
            }
            break;
            
        case DIALOG_GET_TRACK_INFO:
            {
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                final String msg = getString(R.string.getting_track_info);
                progressDialog.setMessage(msg);
                progressDialog.setIndeterminate(true);                
                // Cancelling cancels a running fetch and removes the dialog so the next showDialog
                // creates it anew; with no task running, cancel only closes it.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (metadataTask != null) {
                            metadataTask.cancel(true);
                            metadataTask = null;
                            pendingTrackItem = null;
                            removeDialog(DIALOG_GET_TRACK_INFO);
                        }
                    }
                });
            }
            break;
            
        default:
            dialog = super.onCreateDialog(id);
            break;
        }
        return dialog;
    }
    
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        // The info dialog is filled from the trackInfo fields each time it is shown. Artist,
        // album, year, stream details and description each show their heading, divider and text
        // only when non-empty and hide all three otherwise; an empty or null title becomes
        // track_has_no_title.
        if (id == DIALOG_TRACK_INFO) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView tv = (TextView)trackInfoView.findViewById(R.id.title_text);
                if (tv != null) {
                    if (trackInfoTitle ==  null || trackInfoTitle.length() == 0) {
                        tv.setText(getString(R.string.track_has_no_title));
                    } else {
                        tv.setText(trackInfoTitle);
                    }
                }
                
                View headerView = trackInfoView.findViewById(R.id.artist_heading);
                View lineView = trackInfoView.findViewById(R.id.artist_line);
                
                tv = (TextView)trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (headerView != null) {
                        headerView.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (tv != null) {
                        tv.setText(trackInfoArtist);
                        tv.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (headerView != null) {
                        headerView.setVisibility(View.GONE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if (tv != null) {
                        tv.setVisibility(View.GONE);
                    }
                }
                
                headerView = trackInfoView.findViewById(R.id.album_heading);
                lineView = trackInfoView.findViewById(R.id.album_line);
                
                tv = (TextView)trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (headerView != null) {
                        headerView.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (tv != null) {
                        tv.setText(trackInfoAlbum);
                        tv.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (headerView != null) {
                        headerView.setVisibility(View.GONE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if (tv != null) {
                        tv.setVisibility(View.GONE);
                    }
                }
                               
                headerView = trackInfoView.findViewById(R.id.year_heading);
                lineView = trackInfoView.findViewById(R.id.year_line);
                
                tv = (TextView)trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (headerView != null) {
                        headerView.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (tv != null) {
                        tv.setText(trackInfoYear);
                        tv.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (headerView != null) {
                        headerView.setVisibility(View.GONE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if (tv != null) {
                        tv.setVisibility(View.GONE);
                    }
                }
                
                headerView = trackInfoView.findViewById(R.id.shoutcast_heading);
                lineView = trackInfoView.findViewById(R.id.shoutcast_line);
                
                tv = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (headerView != null) {
                        headerView.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (tv != null) {
                        tv.setText(trackInfoShoutcast);
                        tv.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (headerView != null) {
                        headerView.setVisibility(View.GONE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if (tv != null) {
                        tv.setVisibility(View.GONE);
                    }
                }
                
                headerView = trackInfoView.findViewById(R.id.description_heading);
                lineView = trackInfoView.findViewById(R.id.description_line);
                
                tv = (TextView)trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (headerView != null) {
                        headerView.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (tv != null) {
                        tv.setText(trackInfoDescription);
                        tv.setVisibility(View.VISIBLE);
                        // The saved offset is applied in a posted Runnable so it runs after the
                        // description has been laid out.
                        final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);                                      
                        if (scrollView != null) {
                            scrollView.post(new Runnable() 
                                {
                                    @Override
                                    public void run() 
                                    {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                }
                            );
                        }
                    }
                } else {
                    if (headerView != null) {
                        headerView.setVisibility(View.GONE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if (tv != null) {
                        tv.setVisibility(View.GONE);
                    }
                }            
            }
            return;
        }
        
        // Showing the progress dialog starts the fetch for pendingTrackItem. A live stream gets
        // stream metadata unless its URL failed before, in which case the info dialog opens at
        // once with empty details; other items have their tags read by an asset task or a file
        // task.
        if (id == DIALOG_GET_TRACK_INFO) {
            final AudioItem item = pendingTrackItem;
            if (item != null) {
                if (item.type.isLiveStream()) {
                    if (isNewLastBad(item.uri)) {
                        pendingTrackItem = item;
                        MetadataTask.LoadCallback shoutcastListener = new MetadataTask.LoadCallback() {
                            @Override
                            public void onLoaded(final ShoutcastInfo result) {
                                showTrackInfo(item, result);
                            }

                            @Override
                            public void onError(String url, int code) {
                                // Only codes -3 and -1 mark the URL as failed for later requests.
                                if (code == -3 || code == -1) {
                                    lastBadHtml = url;
                                }
                            }
                        };
                        
                        MetadataTask shoutcastTask = new MetadataTask(shoutcastListener);
                        metadataTask = shoutcastTask;
                        shoutcastTask.execute(new String[] { item.uri });
                        return;
                    }
                    
                    showTrackInfo(item, ShoutcastInfo.empty());
                    return;
                }
                
                pendingTrackItem = item;
                TrackInfoCallback listener = new TrackInfoCallback() {
                    @Override
                    public void onTrackInfo(TrackInfo trackInfo) {
                        // A null result still opens the dialog, with empty album, artist and year
                        // and the item's own title; a non-empty tag title replaces the item title.
                        final String title = trackInfo != null ? trackInfo.title : "";
                        final String album = trackInfo != null ? trackInfo.album : "";
                        final String artist = trackInfo != null ? trackInfo.artist : "";
                        final String year = trackInfo != null ? trackInfo.year : "";
                        metadataTask = null;
                        pendingTrackItem = null;
                        if (handler != null) {
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    removeDialog(DIALOG_GET_TRACK_INFO);
                                    
                                    if (title != null && title.length() > 0) {
                                        trackInfoTitle = title;
                                    } else {
                                        trackInfoTitle = item.title;
                                    }
                                    trackInfoAlbum = album;
                                    trackInfoArtist = artist;
                                    trackInfoYear = year;
                                    trackInfoShoutcast = "";
                                    trackInfoDescription = item.description;
                                    trackInfoScrollY = 0;
                                    
                                    showingTrackInfo = true;
                                    showDialog(DIALOG_TRACK_INFO);
                                }
                            });
                        }
                    }
                };
                // Assets are opened through a file descriptor at folder/uri: folder
                // "Audio554097/playlist_26" and uri "a.mp3" give "Audio554097/playlist_26/a.mp3",
                // and a null or empty folder leaves the uri alone.
                if (item.isAsset()) {
                    AssetInfoTask assetTask = new AssetInfoTask(listener);
                    metadataTask = assetTask;
                    try {
                        String fileName = item.uri;
                        String assetsFolder = playlist != null ? playlist.folder : "Audio554097/playlist_26";
                        String path = assetsFolder != null && !"".equals(assetsFolder) ? assetsFolder + "/" + fileName : fileName;
                        assetTask.execute(new AssetFileDescriptor[] { getAssets().openFd(path) });
                        return;
                    } catch (IOException e) {
                        e.printStackTrace();
                        metadataTask = null;
                        pendingTrackItem = null;                                
                        if (handler != null) {
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    showTrackInfo(item, ShoutcastInfo.empty());
                                }
                            });
                        }
                        return;
                    }
                }
                // Anything neither live nor an asset is read by its uri through FileInfoTask.
                FileInfoTask fileTask = new FileInfoTask(listener);
                metadataTask = fileTask;
                fileTask.execute(new String[] { item.uri });
                return;
            }
            
            // With no pending item there is nothing to fetch, so the progress dialog is removed
            // right after it appears.
            if (handler != null) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        removeDialog(DIALOG_GET_TRACK_INFO);
                    }
                });
            }
        }
    }
    
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // After the write-settings screen, granted access continues the pending request into the
        // storage check and a refusal drops it; every result also goes to the parent.
        if (requestCode == SettingsPermissionRequestCode) {
            if (canWriteSettings()) {
                if (pendingPermissionCode != -1 && pendingPermissionTrack != -1) {
                    checkStoragePermission(pendingPermissionCode, pendingPermissionTrack);
                }
            } else {
                pendingPermissionCode = -1;
                pendingPermissionTrack = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }
    
    private boolean hasPhoneService() {
        TelephonyManager tm = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        // True when the phone type is not PHONE_TYPE_NONE, and also when no TelephonyManager is
        // returned; a device without a phone radio gives false.
        boolean hasService = (tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
        return hasService;
    }
    
    private void setAsRingtone(final int trackIndex, final int type) {
        // Hands one track to SetRingtoneService as a ringtone, notification or alarm sound. It
        // requires mounted external storage, a playlist, a valid index and a non-live item, plus a
        // phone for a ringtone, and each failed check shows its own toast. The outcome comes back
        // as a RINGTONE_SET or ERROR broadcast.
        if (isStorageMounted()) {
            if (playlist != null) {
                AudioItem item = null;
                if (playlist.isValidIndex(trackIndex)) {
                    item = playlist.getItem(trackIndex);                    
                }
                if (item != null) {
                    if (!item.type.isLiveStream()) {
                        if (!hasPhoneService() && type == RingtoneManager.TYPE_RINGTONE) {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                            return;
                        }
                        
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.mivorio.dev661033.app997082.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.mivorio.dev661033.app997082.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.mivorio.dev661033.app997082.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(intent); 
                    } else {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getTypeName(type)), Toast.LENGTH_LONG).show();                                
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();                                
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getTypeName(type)), Toast.LENGTH_LONG).show();              
        }        
    }
    
    private String getTypeName(final int type) {
    	// Localized name for the three RingtoneManager types used here; any other type throws
    	// IllegalArgumentException.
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
    
    private static boolean isStorageMounted() {
        // True only when external storage is mounted for reading and writing.
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }
    
    /**
     * Builds "title (album, artist, year)" from the non-empty parts. For example, "Song" with
     * album "Album" and artist "Band" gives "Song (Album, Band)", and with only the artist it
     * gives "Song (Band)". A shareable URL is appended after a space. Without a title the URI
     * alone is used, and a non-empty result is wrapped in the listening_to string.
     */
    private String formatNowPlaying(final AudioItem item) {
        String nowPlaying = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String album = item.album;
                String artist = item.artist;
                String year = item.year;

                boolean haveAlbum = (album != null && album.length() > 0);
                boolean haveArtist = (artist != null && artist.length() > 0);
                boolean haveYear = (year != null && year.length() > 0);
                // With only a year the result is "Song (1999)", and with all three parts "Song
                // (Album, Band, 1999)".
                if (haveAlbum || haveArtist || haveYear) {
                    nowPlaying = title + " (";
                    if (haveAlbum) {
                        nowPlaying += album;
                        if (haveArtist) {
                            nowPlaying += ", " + artist;
                        }
                        if (haveYear) {
                            nowPlaying += ", " + year;
                        }
                    } else if (haveArtist) {
                        nowPlaying += artist;
                        if (haveYear) {
                            nowPlaying += ", " + year;
                        }
                    } else if (haveYear) {
                        nowPlaying += year;
                    }
                    nowPlaying += ")";
                } else {
                    nowPlaying = title;
                }
                // Only remote items get their URI appended, so local tracks are shared by their
                // text alone.
                if (item.isRemote()) {
                    if (nowPlaying.length() > 0) {
                        nowPlaying += " ";
                    }
                    nowPlaying += item.uri;
                }
            } else {
                String uri = item.uri;
                if (uri != null && uri.length() > 0) {
                    nowPlaying = item.uri;
                }
            }
        }
        return nowPlaying.length() > 0 ? getString(R.string.listening_to, nowPlaying) : nowPlaying;
    }
    
    @Override
    public void onClick(View view) {        
        if (view != null) {
            final int viewId = view.getId();
            // Play hands the activity's playlist to the service and starts it at the playlist's
            // current index as returned by getCurrentIndex, or at 0 when there is no playlist.
            if (viewId == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.resumePosition = 0;
                    Intent intent = new Intent(audioService.getPlayAction(), null, Audio554097.this, audioService.getClass());
                    int index = 0;
                    if (playlist != null) {
                        index = playlist.getCurrentIndex();
                    }
                    intent.putExtra("com.mivorio.dev661033.app997082.extra.TRACK_INDEX", index);
                    intent.putExtra("com.mivorio.dev661033.app997082.extra.PLAYER_TYPE", 0);
                    startService(intent);

                    getEventName();
                    getString(R.string.Audio554097_activity_title);
                }
            } else if (viewId == R.id.pause) {
                if (audioService != null) {
                    startService(new Intent(audioService.getPauseAction(), null, Audio554097.this, audioService.getClass()));
                }
            } else if (viewId == R.id.stop) {
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, Audio554097.this, audioService.getClass()));
                }
            } else if (viewId == R.id.prev) {
                // Previous and next drive the service when it is playing this playlist; otherwise
                // they only move the activity's selection and redraw the list, without starting
                // playback.
                if (isPlayingCurrentPlaylist()) {
                    startService(new Intent(audioService.getPreviousAction(), null, Audio554097.this, audioService.getClass()));
                } else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();                    
                }
            } else if (viewId == R.id.next) {
                if (isPlayingCurrentPlaylist()) {
                    startService(new Intent(audioService.getNextAction(), null, Audio554097.this, audioService.getClass()));
                } else if (playlist != null) {
                    playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();                    
                }
            } else if (viewId == R.id.indicator_shuffle) {
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (viewId == R.id.indicator_repeat) {
                // Repeat cycles from OFF to ONE_TRACK to ALL_TRACKS and back to OFF, toasting each
                // new mode.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                switch (repeatMode) {
                case OFF:
                    repeatMode = Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode(repeatMode, getString(R.string.repeating_current_song));
                    break;
                    
                case ONE_TRACK:
                    repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                    setRepeatMode(repeatMode, getString(R.string.repeating_all_songs));
                    break;
                    
                case ALL_TRACKS:
                    repeatMode = Playlist.RepeatMode.OFF;
                    setRepeatMode(repeatMode, getString(R.string.repeat_is_off));
                    break;
                    
                default:
                    break;
                }
            }
        }
    }
    
    private void startRefreshAnimation() {
    	// Expands the refresh item's action view when the menu exists; otherwise records the
    	// request in startProgressWhenReady for onCreateOptionsMenu.
    	if (refreshMenuItem != null) {
    		MenuItemCompat.expandActionView(refreshMenuItem);
    		startProgressWhenReady = false;
    	} else {
    		startProgressWhenReady = true;
    	}
    }
    
    private void stopRefreshAnimation() {
    	// Collapses the action view if present and always clears the deferred request.
    	if (refreshMenuItem != null) {
    		MenuItemCompat.collapseActionView(refreshMenuItem);
    	}
    	startProgressWhenReady = false;
    }
    
    private void updateControls() {
        // Looked up on every call because onStop drops the cached reference; without a seek bar
        // nothing else is updated.
        seekBar = (SeekBar)findViewById(R.id.seekbar);
        if (seekBar == null) {
            return;
        }
        
        // When the service plays this playlist, the bar is enabled with the track duration as its
        // maximum, the title is refreshed from the service when no title view is cached or the
        // title is null or no_track, position and total time are shown (0:00 for -1), and the
        // updater starts if playing. Otherwise everything resets to 0:00 and no_track, the blink
        // stops and the list is redrawn.
        if ((audioService != null) && isPlayingCurrentPlaylist()) {
            seekBar.setEnabled(true);
            if (audioService.hasCurrentTrack()) {
                seekBar.setMax(audioService.getDuration());
                if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                    String nowPlaying = audioService.getNowPlayingText();
                    setTrackTitle(nowPlaying);
                }
                int progress = audioService.getPosition();
                if (progress != -1) {
                    seekBar.setProgress(progress);
                    setCurrentTime(TimeFormatter.format(progress));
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
                // The updater is posted one second ahead, since the position was just shown.
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000L);
                }
            } else {
                seekBar.setProgress(0);
            }
            // Only changes from the user act: the service seeks while this playlist is current and
            // the time label follows the thumb whenever a service exists; setProgress calls from
            // code leave the player alone.
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onStopTrackingTouch(final SeekBar seekBar) {
                    
                }
                @Override
                public void onStartTrackingTouch(final SeekBar seekBar) {
                    
                }
                
                @Override
                public void onProgressChanged(final SeekBar seekBar, 
                                              final int progress, 
                                              final boolean fromUser) {
                    if (fromUser) {
                        if (audioService != null) {
                            if (isPlayingCurrentPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTime(TimeFormatter.format(progress));
                        }
                    }
                }
            });
            
            updatePlayButtons(audioService.isPlaying());          
        } else {
            seekBar.setEnabled(false);
            seekBar.setProgress(0);
            
            updatePlayButtons(false);
            setCurrentTime("0:00");
            setTotalTime("0:00");
            setTrackTitle(getString(R.string.no_track));
            resetTimeBlink();
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    }

    
    private void loadPlaylist(final long maxAge) {
        // Requests the manager to load the saved JSON playlist, passing maxAge as
        // MAX_AGE_MILLISECS; the outcome is a PLAYLIST_LOADED, PLAYLIST_NOT_LOADED or ERROR
        // broadcast.
        Intent intent = new Intent("com.mivorio.dev661033.app997082.Audio554097.PlaylistManager.action.LOAD", null, 
            Audio554097.this, 
            Audio554097_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev661033.app997082.PlaylistManager.extra.FILENAME", "Audio554097_playlist.json");
        intent.putExtra("com.mivorio.dev661033.app997082.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    private void savePlaylist() {
        // The playlist is registered with the manager before the SAVE intent starts, because the
        // intent carries only the file name.
        Intent intent = new Intent("com.mivorio.dev661033.app997082.Audio554097.PlaylistManager.action.SAVE", null, 
            Audio554097.this, 
            Audio554097_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev661033.app997082.PlaylistManager.extra.FILENAME", "Audio554097_playlist.json");
        Audio554097_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    private void updatePlayButtons(boolean isPlaying) {
        // Pause is shown only while playing this playlist; in every other case play is shown, so a
        // service playing another playlist leaves play visible here.
        if (isPlaying && isPlayingCurrentPlaylist()) {
            if (playButton == null) {
                playButton = (ImageButton)findViewById(R.id.play);        
            }
            if (playButton != null) {
                playButton.setVisibility(View.GONE);
            }            
            if (pauseButton == null) {
                pauseButton = (ImageButton)findViewById(R.id.pause);
            }
            if (pauseButton != null) {
                pauseButton.setVisibility(View.VISIBLE);
            }
        } else {
            if (playButton == null) {
                playButton = (ImageButton)findViewById(R.id.play);        
            }
            if (playButton != null) {
                playButton.setVisibility(View.VISIBLE);
            }            
            
            if (pauseButton == null) {
                pauseButton = (ImageButton)findViewById(R.id.pause);        
            }
            if (pauseButton != null) {
                pauseButton.setVisibility(View.GONE);
            }            
        }        
    }
    
    @SuppressWarnings("deprecation")
	private void updateShuffleIcon(final Playlist.ShuffleMode shuffleMode) {
        // Shuffle on keeps the current drawable and takes the primary tint; off and any other
        // value reset the drawable and use the secondary tint.
        ImageButton shuffleIndicatorButton = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (shuffleIndicatorButton != null) {
            switch (shuffleMode) {
            case SEQUENTIAL:
                shuffleIndicatorButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                shuffleIndicatorButton.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                break;
                
            case SHUFFLE:
               shuffleIndicatorButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                break;
                
            default:
                shuffleIndicatorButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                shuffleIndicatorButton.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
            	break;
            }
        }
    }
    
    @SuppressWarnings("deprecation")
    private void updateRepeatIcon(final Playlist.RepeatMode repeatMode) {
        // ONE_TRACK swaps in the repeat-one drawable; OFF and ALL_TRACKS share the plain icon and
        // differ only in tint.
        ImageView repeatIndicatorButton = (ImageView)findViewById(R.id.indicator_repeat);
        if (repeatIndicatorButton != null) {
            switch (repeatMode) {
            case OFF:
                repeatIndicatorButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                repeatIndicatorButton.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                break;
                
            case ONE_TRACK:
                repeatIndicatorButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                repeatIndicatorButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                break;
                
            case ALL_TRACKS:
                repeatIndicatorButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                // The following setColorFilter call replaces this filter, so ALL_TRACKS ends up
                // tinted with primaryColor in SRC_IN mode.
                repeatIndicatorButton.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                repeatIndicatorButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                break;
                
            default:
                repeatIndicatorButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                repeatIndicatorButton.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
            	break;
            }
        }
    }

    private void showToast(final String message) {
        // Ignores null or empty messages; the single Toast is created lazily with empty text and
        // updated for each message.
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
    
    private void setTotalTime(final String text) {
        // setTotalTime and setCurrentTime look their view up once and then reuse it; a missing
        // view is retried on the next call.
        if (totalTimeView == null) {
            totalTimeView = (TextView)findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }            
    }
    
    private void setCurrentTime(final String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView)findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }            
    }
    
    private void setTrackTitle(final String text) {
        // statusText is set before the view lookup, so the title is remembered and saved even when
        // the view does not exist.
        statusText = text;
        
        if (trackTitleView == null) {
            trackTitleView = (TextView)findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }
    
    private void resetTimeBlink() {
        // Acts only once the time label has been looked up; it stops the timer and forces the
        // label visible so a tick that hid it does not leave it hidden.
        if (blinkTimer != null && currentTimeView != null) {
            blinkTimer.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }
    
    private boolean isCachedFilePresent(final String fileName) {
        // True when the cache service is bound, the name is non-empty and the cache path for it
        // exists on disk.
        return cacheService != null && fileName != null && fileName.length() > 0 && new File(cacheService.getItemPath(fileName)).exists();
    }
    
    private void fillShoutcastInfo(final AudioItem item, final ShoutcastInfo info) {
        // The empty check compares by reference, so only the instance from ShoutcastInfo.empty()
        // counts as no data. With data, the song title goes under the item title after two line
        // separators, and the stream details become online or offline (status 0 is offline),
        // current and unique listeners, peak, maximum and bitrate. Artist, album and year are
        // always cleared and the description comes from the item.
        if (info != null && info != ShoutcastInfo.empty()) {
            String newline = System.getProperty("line.separator");
            if (info.getSongTitle().length() > 0) {
                trackInfoTitle = item.title + newline + newline + info.getSongTitle(); 
            } else {
                trackInfoTitle = item.title;
            }
            
            StringBuilder builder = new StringBuilder();
            builder.append(getString(info.status != 0 ? 
                R.string.metadata_status_online : R.string.metadata_status_offline));
            builder.append(newline).append(
                getString(R.string.metadata_current_listeners, 
                    info.currentListeners, 
                    info.uniqueListeners)).append(newline);
            builder.append(getString(R.string.metadata_peak_listeners, info.peakListeners)).append(newline);
            builder.append(getString(R.string.metadata_max_listeners, info.maxListeners)).append(newline);
            builder.append(getString(R.string.metadata_bitrate, info.bitrate)); 
            trackInfoShoutcast = builder.toString();
        } else {
            trackInfoTitle = item.title;
            trackInfoShoutcast = "";
        }
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }
    
    private void resetProgress() {
        // Puts the bar and label at zero, looking the bar up again if onStop dropped it.
        if (seekBar == null) {
            seekBar = (SeekBar)findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTime("0:00");
    }
    
    private void startTimeBlink() {
        if (blinkTimer != null) {
            blinkTimer.start();
        }
    }
    
    private void syncPlaylist(final Playlist newPlaylist) {
        // Hands a freshly loaded or expanded playlist to the service while keeping its place. When
        // the service's list differs and is not the same playlist, the service is left untouched;
        // when it is the same playlist, the service's current index is carried over, or, if that
        // index is -1 or points at another item than the one playing, the playing item is found in
        // the new list by item and then by URI. The player state is copied and the new list given
        // to the service.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                // Callers assign the new list to playlist before calling, so this compares the
                // service's list with the new one.
                if (!servicePlaylist.isEqualTo(playlist)) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.same(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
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
                newPlaylist.playerState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.resumePosition = 0;
        }
    }
    
    private void updateModeIcons() {
        // Redraws both indicators from the stored modes.
        updateShuffleIcon(getShuffleMode());
        updateRepeatIcon(getRepeatMode());
    }
    
    @Override
    protected final String getActivityType() {
        return "Audio";
    }
    
    @Override
    protected void onUserLeaveHint() {}
    
    /**
     * Registered in onStart for the RINGTONE_SET and ERROR actions of SetRingtoneService.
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
     * LOADED and EXPANDED both adopt the manager's current playlist, reapply the stored repeat and
     * shuffle modes over those read from file, sync it with the service and redraw; LOADED also
     * saves it and refreshes the controls, while EXPANDED stops the refresh animation even when no
     * playlist came back. NOT_LOADED falls back to an expand, and an ERROR with status
     * ERROR_EXPANDING stops the animation.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev661033.app997082.Audio554097.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                boolean needPlay = true;
                // && binds tighter than ||: needPlay is false with no service or when the service
                // holds a playlist other than the one held before the replacement below; a service
                // with no playlist yet still receives this one.
                if (audioService == null || audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist)) {
                    needPlay = false;
                }
                
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();                
                Playlist p = Audio554097_PlaylistManager.getCurrentPlaylist();
                if (p != null) {
                    playlist = p;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncPlaylist(playlist);
                    updateAdapter();
                    updateModeIcons();
                    
                    // The loaded list is written back at once with the current modes.
                    savePlaylist();

                    if (needPlay) {
                        audioService.setPlaylist(playlist);
                        audioService.resumePosition = 0;
                    }
                    updateControls();
                    
                    if (audioService != null && isPlayingCurrentPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
                        startTimeBlink();
                    }
                }
            } else if ("com.mivorio.dev661033.app997082.Audio554097.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
            } else if ("com.mivorio.dev661033.app997082.Audio554097.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean needPlay = true;
                if (audioService == null || audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist)) {
                    needPlay = false;
                }
                
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();                
                Playlist p = Audio554097_PlaylistManager.getCurrentPlaylist();
                if (p != null) {
                    playlist = p;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncPlaylist(playlist);
                    updateAdapter();
                    updateModeIcons();
                    
                    if (needPlay) {
                        audioService.setPlaylist(playlist);
                        audioService.resumePosition = 0;
                    }
                }
                
                stopRefreshAnimation();
            } else if ("com.mivorio.dev661033.app997082.Audio554097.PlaylistManager.broadcast.ERROR".equals(action)) {
                String status = intent.getStringExtra("com.mivorio.dev661033.app997082.PlaylistManager.extra.STATUS");
                if (status != null) {
                    // The STATUS extra must be a PlaylistStatus constant name, as valueOf
                    // requires.
                    switch (PlaylistStatus.valueOf(status)) {
                    case ERROR_SAVING:
                        break;

                    case ERROR_LOADING:
                        break;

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
    
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }        
    }

    /**
     * Updates the controls from AudioService broadcasts, and ignores every one of them unless the
     * service is playing this playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            String action = intent.getAction();
            if (!isPlayingCurrentPlaylist()) {
                return;
            }
            if ("com.mivorio.dev661033.app997082.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.mivorio.dev661033.app997082.extra.STATE");
                intent.getIntExtra("com.mivorio.dev661033.app997082.extra.PLAYER_TYPE", 0);
                // The STATE extra must be a name of AudioService.PlaybackState, as valueOf requires.
                switch (AudioService.PlaybackState.valueOf(state)) {
                // Preparing shows the service's title and the pause button and zeroes the progress
                // before the track starts.
                case Preparing:
                    if (audioService != null) {                    
                        String nowPlaying = audioService.getNowPlayingText();
                        setTrackTitle(nowPlaying);
                    }
                    updatePlayButtons(true);
                    resetTimeBlink();
                    if (seekBar != null) {
                        seekBar.setProgress(0);
                    }
                    setCurrentTime("0:00");
                    break;
                    
                // Stopped resets the progress and clears the title unless it already shows
                // no_track.
                case Stopped:
                    resetProgress();
                    updatePlayButtons(false);
                    resetTimeBlink();
                    if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle("");
                    }
                    break;
                    
                // Playing refreshes everything through updateControls, which also restarts the
                // per-second updater.
                case Playing:
                    updateControls();
                    
                    updatePlayButtons(true);                    
                    resetTimeBlink();
                    break;
                    
                // Paused shows play and starts the time blink.
                case Paused:
                    updatePlayButtons(false);
                    startTimeBlink();
                    break;
                    
                default:
                    break;
                }

                // The list is redrawn after every state change so the row indicators follow the
                // player.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                
            } else if ("com.mivorio.dev661033.app997082.broadcast.POSITION_CHANGED".equals(action)) {
                // The SEEK_POSITION extra defaults to 0; the update is skipped while onStop has
                // dropped the seek bar.
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.mivorio.dev661033.app997082.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormatter.format(position));
                }
            } else if ("com.mivorio.dev661033.app997082.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // Empty text shows no_track; while the service is stopped, a new text is blanked
                // unless the title already shows no_track.
                String nowPlaying = intent.getStringExtra("com.mivorio.dev661033.app997082.extra.NOW_PLAYING_TEXT");
                if (nowPlaying == null || nowPlaying.length() == 0) {
                    nowPlaying = getString(R.string.no_track);
                } else {
                    if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped) {
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            nowPlaying = "";
                        }
                    }
                }
                setTrackTitle(nowPlaying);
            } else if ("com.mivorio.dev661033.app997082.broadcast.ERROR".equals(action)) {
                // A non-null ERROR_MESSAGE replaces the title.
                String errorMessage = intent.getStringExtra("com.mivorio.dev661033.app997082.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }
    
    // Brings the cache state of every playlist item in line with the files and the player
    final class CacheUpdateTask extends AsyncTask {
        /**
         * Must be set before execute, since both callbacks dereference it without a null check.
         */
        Audio554097 activity;

        @Override
        protected final void onPostExecute(Object result) {
            // The list is redrawn only when the pass changed something and the task was not
            // cancelled.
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
            // Returns whether any cache entry changed; with no playlist or no bound cache service
            // the pass returns false.
            Playlist currentPlaylist = activity.playlist;
            boolean changed = false;
            if (currentPlaylist != null && activity.cacheService != null) {
                // Both settings are read once per pass, so a change applies from the next pass.
                boolean storageAvailable = CacheSettings.isCacheEnabled();
                boolean downloadAllowed = CacheSettings.isAutoDownloadEnabled();
                if (activity.audioService != null) {
                    // With a service, cached entries lose their flag when caching is off or the
                    // file is gone, and DOWNLOADED entries gain the flag when the file exists or
                    // drop to NONE when it does not. Queued entries download when auto-download is
                    // on, PLAYING or STREAMING entries that are not the service's current item
                    // become STOPPED, and the current item is marked STREAMING, PLAYING or PAUSED
                    // from the service.
                    boolean isCurrentPlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    // When another playlist is current, AudioItem.empty() is the comparison item
                    // for every row.
                    AudioItem currentItem = isCurrentPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = activity.playlist.size();
                    changed = false;
                    // The loop checks isCancelled before each item, so a cancel from onStop ends
                    // it early.
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            boolean isCurrentItem = item.matches(currentItem);
                            if (activity.cacheService.containsItem(uri)) {
                                CacheItem cacheItem = activity.cacheService.getCacheItem(uri);
                                if (cacheItem.cached) {
                                    if (!(storageAvailable && activity.isCachedFilePresent(cacheItem.fileName))) {
                                        activity.cacheService.setItemFlag(uri, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (storageAvailable && activity.isCachedFilePresent(cacheItem.fileName)) {
                                        activity.cacheService.setItemFlag(uri, true);
                                    } else {
                                        activity.cacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                CacheItem.CacheState state = cacheItem.state;
                                if (downloadAllowed && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isRemote() && !item.type.isLiveStream()) {
                                        activity.cacheService.download(item.uri);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) && (!isCurrentPlaylist || !isCurrentItem)) {
                                    activity.cacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            if (isCurrentPlaylist && isCurrentItem) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.cacheService.setItemStatus(uri, CacheItem.CacheState.STREAMING);
                                    } else {
                                        activity.cacheService.setItemStatus(uri, CacheItem.CacheState.PLAYING);
                                    }
                                } else {
                                    // A current item that is neither playing nor paused keeps its
                                    // status and does not count as a change.
                                    if (!activity.audioService.isPaused()) {
                                        continue;
                                    }
                                    activity.cacheService.setItemStatus(uri, CacheItem.CacheState.PAUSED);
                                }
                                changed = true;
                            }
                        }
                    }
                } else {
                    // Without a service only files and flags are reconciled; download and player
                    // states are left as they are.
                    int count = activity.playlist.size();
                    changed = false;
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            if (activity.cacheService.containsItem(uri)) {
                                CacheItem cacheItem = activity.cacheService.getCacheItem(uri);
                                if (cacheItem.cached) {
                                    if (storageAvailable && activity.isCachedFilePresent(cacheItem.fileName)) {
                                        continue;
                                    }
                                    activity.cacheService.setItemFlag(uri, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (storageAvailable && activity.isCachedFilePresent(cacheItem.fileName)) {
                                        activity.cacheService.setItemFlag(uri, true);
                                    } else {
                                        activity.cacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                }
                                changed = true;
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService service = activity.cacheService;
            }
            return changed;
        }

        /**
         * Empty, so a cancelled pass leaves the list as it is.
         */
        @Override
        protected final void onCancelled() {}
    }
}
