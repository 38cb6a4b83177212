/*
 * Runs an audio playlist screen that lists tracks in a RecyclerView and controls a bound
 * AudioService by sending it play, pause, stop, next and previous intents, mirroring its state in
 * a seek bar, time labels, a title and play/pause buttons. The playlist is either built at once
 * from string-array resources or loaded and expanded by Audio554072_PlaylistManager, whose results
 * come back as local broadcasts. onStart binds the service and registers the receivers, and onStop
 * saves the playlist, unbinds and unregisters them, so live updates arrive only between those two
 * calls. Whenever the activity and the service hold the same playlist, one instance replaces the
 * other so both share one current index.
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

import com.mivorio.dev661033.app997082.Playlist.RepeatMode;
import com.mivorio.dev661033.app997082.Playlist.ShuffleMode;

import java.io.File;
import java.io.IOException;

public class Audio554072 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ContextMenuListener, PlaylistAdapter.ItemClickListener {

    private static boolean sDebugFlag = true;

    /**
     * A single static instance is shared by every instance of this activity. isAdEnabled asks it
     * with this activity and the literal "none"; that argument's effect is decided inside the
     * helper.
     */
    private static MivorioActivity.AdConfig adHelper = new MivorioActivity.AdConfig();

    /**
     * Builds its result at call time: "Audio".toLowerCase() gives "audio", and appending "_event"
     * gives "audio_event". The click and menu handlers call it alongside a title lookup.
     */
    private static String getAudioEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Holds the last text passed to setTrackTitle, even when the title view is not yet found. It
     * is saved in instance state, and refreshPlaybackUi and AudioServiceReceiver compare it with
     * the no_track string to decide whether a real title is already showing.
     */
    private String statusText;
    /**
     * Background color applied to the music controls bar in onToolbarColorsChanged; it is only
     * replaced when a color other than -1 is passed in.
     */
    private int controlsColor;
    /**
     * Content view of the track info dialog (id 2). onCreateDialog inflates it, onPrepareDialog
     * fills it, and onSaveInstanceState reads its scroll view's offset, so it is null until that
     * dialog has been created once.
     */
    private View trackInfoView;
    /**
     * Vertical scroll offset of the track info dialog's scroll view. It is saved and restored with
     * the instance, reset to 0 by loadTrackInfo for a fresh dialog, and reapplied by a posted
     * scrollTo in onPrepareDialog.
     */
    int trackInfoScrollY;
    /**
     * This field and the five below hold the text sections of the track info dialog. loadTrackInfo
     * fills them, onPrepareDialog(2) copies each non-empty one into its view, and they are saved
     * in instance state so the dialog can be refilled after the activity is recreated.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Track whose info is being fetched for the progress dialog (id 3). It is set before
     * showDialog(3), read by onPrepareDialog to choose a fetch task, cleared when the fetch
     * finishes, fails or is cancelled, and parcelled into the saved state so a recreated activity
     * knows a fetch was under way.
     */
    AudioItem pendingItem;
    /**
     * The running metadata or file-info task. It is kept so cancelling the progress dialog or
     * destroying the activity can call cancel(true) on it.
     */
    TrackInfoTask infoTask;
    /**
     * URI of the last live stream whose metadata request failed with code -3 or -1. hasNewStatus
     * compares against it so that stream is not queried again. It is volatile so a write made by
     * the metadata callback on any thread is seen by later reads.
     */
    volatile String lastBadHtml;

    /**
     * Resource id of the app name, looked up once in onCreate; -1 means not looked up yet. It
     * feeds the fallback "listening to" share text.
     */
    int appNameId = -1;
    /**
     * True when the track resources need expanding through Audio554072_PlaylistManager. In that
     * case the playlist is loaded, expanded and saved through that service, and onRestart and
     * onStop also talk to it.
     */
    private boolean playlistExpandable;
    /**
     * Sound type request code (1 ringtone, 2 notification, 3 alarm) waiting on a permission
     * dialog, the system settings screen or a permission result; -1 means none. It survives the
     * asynchronous round trip because the callbacks do not carry it.
     */
    private int pendingRequestCode = -1;
    /**
     * Track index paired with pendingRequestCode while a permission round trip is in progress; -1
     * when none is pending. Every branch that finishes or abandons the request resets both to -1.
     */
    private int pendingTrackIndex = -1;
    /**
     * Refreshed from PodcastPreferences on every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * Created on first use by showToast and then reused, so each new message replaces the text of
     * the same toast object.
     */
    private Toast toast = null;
    /**
     * Tint for the main controls until applyThemeColors derives one from the toolbar theme;
     * 0xDFFFFFFF is white with alpha 0xDF.
     */
    private int primaryColor = 0xDFFFFFFF;
    private int secondaryColor = 0xDFFFFFFF;
    /**
     * Set only by the service connection callback. Together with bindPending it stops onStart from
     * binding twice and tells onStop whether unbindService must run.
     */
    private boolean serviceBound = false;
    private boolean cacheBound = false;
    /**
     * Set as soon as bindService is requested, before the connection callback fires, so a second
     * onStart during that gap does not bind again; onStop clears it after unbinding.
     */
    private boolean bindPending = false;
    /**
     * These three flags gate the ringtone, notification and alarm context menu entries and their
     * handlers; while they stay false those entries are neither added nor acted on.
     */
    private boolean ringtoneEnabled = false;
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;
    /**
     * Gates the share entry in the track context menu and its handler.
     */
    private boolean shareContextEnabled = true;
    /**
     * When true the share options item is pinned to the action bar with its own icon; when false
     * onCreateOptionsMenu removes it.
     */
    private boolean shareActionEnabled = true;

    private LocalBroadcastManager broadcastManager;
    private AudioService audioService;
    private AudioCacheService audioCacheService;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * Background task reconciling cache flags with files and playback; onStop cancels it and drops
     * the reference.
     */
    private CacheSyncTask cacheSyncTask;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * The refresh options item, kept only while needRefreshAction is true and null otherwise.
     * showRefreshItem and hideRefreshItem expand or collapse its action view.
     */
    private MenuItem refreshItem;
    /**
     * Set when showRefreshItem runs before the options menu exists, so onCreateOptionsMenu can
     * expand the refresh item once it is found. It is saved across recreation.
     */
    private boolean startProgressWhenReady;
    /**
     * Whether the refresh item stays in the options menu; it is true only for expandable playlists
     * and is saved across recreation.
     */
    private boolean needRefreshAction;

    /**
     * Set in onRetainCustomNonConfigurationInstance, which runs when the activity is being
     * recreated for a configuration change, and reset in onPause.
     */
    private boolean retainingInstance;
    /**
     * Request to start playing track 0 once the playlist and service are both ready; onCreate
     * resets it and the auto-play checks clear it after acting.
     */
    private boolean pendingAutoPlay;
    /**
     * Track index from the launching intent's "AutoPlayTrack" extra, read only on a fresh launch.
     * It is played once the service connects or the track list is set, then reset to -1 so it
     * plays only once.
     */
    private int autoPlayTrack = -1;
    private Playlist playlist;
    private PlaylistLoadTask playlistLoadTask;

    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Screen rotation read from the default display in onCreate; -1 until then.
     */
    private int displayRotation = -1;
    /**
     * True while the track info dialog is meant to be open. It is saved across recreation, cleared
     * by the dialog's OK and cancel listeners, and onPrepareDialog(2) fills the view only while it
     * is set.
     */
    boolean showingTrackInfo;
    /**
     * Visibility phase for the paused-time blink; each blink tick applies it to the time label and
     * then flips it.
     */
    private boolean blinkVisible = false;
    /**
     * Created with the activity on the thread that builds it, so runnables posted to it from task
     * callbacks run there and may touch dialogs and views.
     */
    private final Handler handler = new Handler();

    @Override
    protected final boolean isAdEnabled() {
        return adHelper.isEnabled(this, "none");
    }

    @Override
    public final String[] getActivityClasses() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected final String getActivityTitle() {
        return getString(R.string.Audio554072_activity_title);
    }

    @Override
    protected final void setContentLayout() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Runs when the AudioService binding completes. It takes the service instance from the binder,
     * refreshes the controls, reconciles the activity's playlist with the service's, and runs any
     * auto-play waiting for the service.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder iBinder) {
            // The binder is cast to ServiceBinder and the service read from its serviceReference.
            // The code after this line checks audioService for null before using it.
            audioService = (AudioService) ((ServiceBinder) iBinder).serviceReference.get();
            serviceBound = true;
            refreshPlaybackUi();
            // A service already paused on this playlist restarts the blinking time label, so
            // returning to the screen shows the paused state.
            if (audioService != null && isPlayingThisPlaylist()) {
                AudioService.PlaybackState playbackState = audioService.getState();
                if (playbackState == AudioService.PlaybackState.Paused) {
                    if (blinkHelper != null) blinkHelper.start();
                }
            }

            // Reconciles playlists. A service with no playlist or an empty one gets this
            // activity's playlist with resume turned off. If the service already holds the same
            // playlist, this activity adopts the service's instance and gives it to the adapter so
            // both show one current index. A service playing some other playlist is left
            // untouched.
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.resumePosition = 0;
                    audioService.setAutoResume(false);
                } else if (playlist.isSamePlaylist(servicePlaylist)) {
                    playlist = servicePlaylist;
                    audioService.resumePosition = 0;
                    audioService.setAutoResume(false);
                    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(servicePlaylist);
                    }
                }

                // Auto-play runs here because playTrack needs the service. A requested track index
                // wins over the generic play-from-start request, and both are cleared so a later
                // reconnect does not replay.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    pendingAutoPlay = false;
                } else if (pendingAutoPlay) {
                    playTrack(0);
                    pendingAutoPlay = false;
                }
            }
            // Icons refresh after the connection because getShuffleMode and getRepeatMode can fall
            // back to the service's own modes.
            updateShuffleIcon(getShuffleMode());
            updateRepeatIcon(getRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            serviceBound = false;
        }
    };

    /**
     * Binding for the cache service. On connect it selects the shared "audio_cache.dat" cache and
     * then merges this screen's own cache file into it; on disconnect it clears the bound flag and
     * the load task reference.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
            cacheBound = true;
            audioCacheService.setCurrentCache("audio_cache.dat");
            audioCacheService.mergeCache("Audio554072_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            playlistLoadTask = null;
        }
    };

    @Override
    public void onCreate(android.os.Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);
        setActivityTitle(R.string.Audio554072_activity_title);

        // The controls live in a ViewStub that is inflated here. NO_ID as the inflated id keeps
        // whatever id the inflated layout's root already has, and if inflation returns null the
        // stub is hidden.
        ViewStub controlStub = findViewById(R.id.music_controls);
        if (controlStub != null) {
            controlStub.setLayoutResource(R.layout.music_controls);
            controlStub.setInflatedId(View.NO_ID);
            if (controlStub.inflate() == null) controlStub.setVisibility(View.GONE);
        }

        // The play and pause buttons are kept in fields so updatePlayButtons can toggle their
        // visibility without looking them up again.
        if (playButton == null) {
            playButton = findViewById(R.id.play);
        }

        if (playButton != null) playButton.setOnClickListener(this);

        if (pauseButton == null) {
            pauseButton = findViewById(R.id.pause);
        }

        if (pauseButton != null) pauseButton.setOnClickListener(this);

        ImageButton button = findViewById(R.id.prev);
        if (button != null) button.setOnClickListener(this);
        button = findViewById(R.id.next);
        if (button != null) button.setOnClickListener(this);

        button = findViewById(R.id.indicator_shuffle);
        if (button != null) button.setOnClickListener(this);
        button = findViewById(R.id.indicator_repeat);
        if (button != null) button.setOnClickListener(this);

        // The list uses a vertical LinearLayoutManager kept in a field, because restoreListIndex,
        // saveState and the go-to-current-track item scroll or read positions through it.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (appNameId == -1) {
            appNameId = AppInfo.getAppNameResId(this);
        }

        // Becomes true when the saved state shows the info dialog was open or an info fetch was
        // pending; in that case a playlist load is started with a maximum age of 0 instead of one
        // day.
        boolean restoringProgress;
        if (savedInstanceState != null) {
            restoringProgress = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = restoringProgress;
            // The bundle keys here must match those written in onSaveInstanceState exactly,
            // including "LastBad7Html" and "GettingTrackInfo".
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null) {
                restoringProgress = true;
            }

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // A restored status text is written straight back into the title view so the controls
            // show the same text as before recreation.
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            restoringProgress = false;
        }

        Intent intent = getIntent();
        // The auto-play extra is read only on a fresh launch; a recreated activity has a saved
        // state and so does not restart playback.
        if (intent != null && savedInstanceState == null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        pendingAutoPlay = false;

        // When the manager is idle this decides from the resources whether the playlist needs
        // expanding. Expandable playlists are loaded asynchronously; plain ones are built here at
        // once and shown.
        if (!Audio554072_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio554072_track_types, R.array.Audio554072_track_files);

            if (playlistExpandable) {
                needRefreshAction = true;
                // 1000 ms x 60 x 60 x 24 = 86,400,000 ms, one day, passed to the manager as the
                // load's maximum age.
                long maxAge = 1000L * 60 * 60 * 24;
                if (restoringProgress || showingTrackInfo) {
                    maxAge = 0;
                }
                loadPlaylist(maxAge);
            } else {
                // Builds the playlist straight from the four string-array resources. The folder
                // and the class-name id are the same values expandPlaylist uses, and the modes
                // come from saved preferences.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.folder = "Audio554072/playlist_16";
                Playlist.PlaylistBuilder trackBuilder = builder.addTracks(this, R.array.Audio554072_track_files, R.array.Audio554072_track_titles,
                                     R.array.Audio554072_track_descriptions, R.array.Audio554072_track_types);
                trackBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
                trackBuilder.shuffleMode = getShuffleMode();
                trackBuilder.repeatMode = getRepeatMode();
                trackBuilder.id = this.getClass().getName();
                playlist = trackBuilder.build();

                updateTrackList();
            }
        } else {
            // The manager is already loading or expanding, so its result will arrive as a
            // broadcast. Only a fresh launch recomputes the expandable flags here, because a
            // recreated activity restored them from its saved state.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio554072_track_types, R.array.Audio554072_track_files);
                needRefreshAction = playlistExpandable;
            }

            // Shows the refresh item's progress while the manager works; if the menu does not
            // exist yet, showRefreshItem records that it should start once the menu is created.
            if (Audio554072_PlaylistManager.isLoadingOrExpanding(this)) {
                showRefreshItem();
            }
        }

        // Makes the hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdHelper.loadAd(this, ((LinearLayout) findViewById(R.id.contentAdLayout)));

        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // -1 asks applyThemeColors to derive colors from the toolbar theme rather than use a given
        // color.
        applyThemeColors(-1);
    }

    /**
     * Sets primaryColor from the argument, or from the toolbar theme's text color when the
     * argument is -1, derives secondaryColor from that text color and the primary, then tints the
     * controls. Play, pause, prev, next and the time and title texts get the primary color, while
     * the shuffle and repeat indicators get the secondary one. An argument of -1, which is also
     * opaque white 0xFFFFFFFF, always takes the theme path.
     */
    private void applyThemeColors(int color) {
        if (color == -1) {
            int themeResId = ThemeUtils.getThemeResId(Audio554072.this, R.attr.toolbar_theme);
            if (themeResId != 0) {
                primaryColor = ThemeUtils.getControlColor(ThemeUtils.getTextColor(Audio554072.this, themeResId));
            }
        } else {
            primaryColor = color;
        }

        // secondaryColor starts equal to the primary, so without a toolbar theme both tints match.
        secondaryColor = primaryColor;
        int themeResId = ThemeUtils.getThemeResId(Audio554072.this, R.attr.toolbar_theme);
        if (themeResId != 0) {
            secondaryColor = ThemeUtils.getSecondaryColor(ThemeUtils.getTextColor(Audio554072.this, themeResId), primaryColor);
        }

        ImageView button = ((ImageView) findViewById(R.id.play));
        if (button != null) button.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);

        button = ((ImageView) findViewById(R.id.pause));
        if (button != null) button.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);

        TextView textView = ((TextView) findViewById(R.id.track_title));
        if (textView != null) textView.setTextColor(primaryColor);

        textView = ((TextView) findViewById(R.id.time_current));
        if (textView != null) textView.setTextColor(primaryColor);

        button = ((ImageView) findViewById(R.id.prev));
        if (button != null) button.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);

        button = ((ImageView) findViewById(R.id.next));
        if (button != null) button.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);

        button = ((ImageView) findViewById(R.id.indicator_shuffle));
        if (button != null) button.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);

        button = ((ImageView) findViewById(R.id.indicator_repeat));
        if (button != null) button.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);

        textView = ((TextView) findViewById(R.id.time_total));
        if (textView != null) textView.setTextColor(primaryColor);
    }

    @Override
    protected final void onToolbarColorsChanged(int controlsColor, int themeColor) {
        if (controlsColor != -1) {
            this.controlsColor = controlsColor;
            LinearLayout linearLayout = Audio554072.this.findViewById(R.id.music_controls);
            if (linearLayout != null) {
                linearLayout.setBackgroundColor(this.controlsColor);
            }
        }
        applyThemeColors(themeColor);
    }

    @Override
    public void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        if (!serviceBound && !bindPending) {
            bindPending = true;

            // The START action with player type 0 is used as the bind intent; BIND_AUTO_CREATE
            // creates the service if it is not running.
            Intent intent = new Intent("com.mivorio.dev661033.app997082.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.mivorio.dev661033.app997082.extra.PLAYER_TYPE", 0);
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }

        // Each receiver is created and registered only when its field is null; onStop unregisters
        // it and nulls the field, so each registration is matched by exactly one unregister.
        if (audioServiceReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev661033.app997082.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.mivorio.dev661033.app997082.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.mivorio.dev661033.app997082.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.mivorio.dev661033.app997082.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.mivorio.dev661033.app997082.broadcast.ERROR");
            intentFilter.addCategory("android.intent.category.DEFAULT");
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
            }
        }

        if (ringtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev661033.app997082.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.mivorio.dev661033.app997082.SetRingtoneService.ERROR");
            intentFilter.addCategory("android.intent.category.DEFAULT");
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, intentFilter);
            }
        }

        if (playlistReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev661033.app997082.Audio554072.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.mivorio.dev661033.app997082.Audio554072.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.mivorio.dev661033.app997082.Audio554072.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.mivorio.dev661033.app997082.Audio554072.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.mivorio.dev661033.app997082.Audio554072.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory("android.intent.category.DEFAULT");
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, intentFilter);
            }
        }

        refreshPlaybackUi();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdHelper.refresh();

            PlaylistStatus playlistStatus = Audio554072_PlaylistManager.getStatus(this);
            if (playlistStatus == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (playlistStatus == PlaylistStatus.SAVED) {
                long maxAge = 1000L * 60 * 60 * 24;
                loadPlaylist(maxAge);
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

        saveState();
        retainingInstance = false;
    }

    @Override
    public final void reloadAds() {
        super.reloadAds();
        AdHelper.loadAd(this, ((LinearLayout) findViewById(R.id.contentAdLayout)));
    }

    @Override
    public void onStop() {

        super.onStop();

        if (playlistExpandable) {
            if (!Audio554072_PlaylistManager.isSavingOrExpanding(this)) {
                savePlaylist();
            }
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Unbinding also while only a bind is pending matches the earlier bindService call, which
        // the framework expects even when no connection callback has fired.
        if (serviceBound || bindPending) {
            unbindService(audioConnection);
            serviceBound = false;
            bindPending = false;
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

        // Clearing these cached views makes the next refresh look them up again. A null seekBar
        // also stops progressUpdater from rescheduling, and a null trackTitleView makes
        // refreshPlaybackUi rewrite the title.
        trackTitleView = null;
        seekBar = null;

        stopBlinking();

        hideRefreshItem();
    }

    @Override
    public void onDestroy() {

        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }

        pendingItem = null;

        audioService = null;

        super.onDestroy();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {

        super.onSaveInstanceState(outState);

        if (pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingItem);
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
    protected void onRestoreInstanceState(Bundle inState) {

        super.onRestoreInstanceState(inState);
    }

    private void expandPlaylist() {

        Intent expandIntent = new Intent("com.mivorio.dev661033.app997082.Audio554072.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio554072_PlaylistManager.class);

        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.folder = "Audio554072/playlist_16";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.id = this.getClass().getName();
        Audio554072_PlaylistManager.setCurrentPlaylist(builder.build());

        expandIntent.putExtra("com.mivorio.dev661033.app997082.PlaylistManager.extra.FILES_RES_ID", R.array.Audio554072_track_files);
        expandIntent.putExtra("com.mivorio.dev661033.app997082.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio554072_track_titles);
        expandIntent.putExtra("com.mivorio.dev661033.app997082.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio554072_track_descriptions);
        expandIntent.putExtra("com.mivorio.dev661033.app997082.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio554072_track_types);
        expandIntent.putExtra("com.mivorio.dev661033.app997082.PlaylistManager.extra.FILENAME", "Audio554072_playlist.json");
        expandIntent.putExtra("com.mivorio.dev661033.app997082.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(expandIntent);
        showRefreshItem();
    }

    private void updateTrackList() {

        if (recyclerView == null) {
            return;
        }

        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(Audio554072.this,
                                                        Audio554072.this, Audio554072.this, playlist,
                                                        R.layout.audio_list_row_audio554072)
            );
        } else {
            PlaylistAdapter listAdapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (listAdapter != null) {
                listAdapter.setPlaylist(playlist);
            }
        }

        restoreListIndex();

        // Auto-play starts only when the service is stopped, or paused on a different playlist.
        // For example, with autoPlayTrack 3 and the service paused on this same list, nothing
        // plays and autoPlayTrack still becomes -1, so a paused session on this list is not
        // restarted.
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean playSameList = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped()) {
                    playTrack(autoPlayTrack);
                } else if (audioService.isPaused() && !playSameList) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
                pendingAutoPlay = false;
            } else if (pendingAutoPlay) {
                boolean playSameList = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped()) {
                    playTrack(0);
                } else if (audioService.isPaused() && !playSameList) {
                    playTrack(0);
                }
                pendingAutoPlay = false;
            }
        }
    }

    @Override
    public final void onItemClick(int index) {

        if (index < 0) {
            return;
        } else {
            playTrack(index);
        }

        getAudioEventName();
        getString(R.string.Audio554072_activity_title);
    }

    private void playTrack(int index) {
        // Marks the index as current in the local playlist, then fetches the item through the
        // adapter. Playback starts only when both that item and the service exist: the service
        // gets this playlist with resume turned off and a play intent carrying the index.
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }

        PlaylistAdapter listAdapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = listAdapter != null ? ((AudioItem) listAdapter.getItem(index)) : null;

        if (item != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.resumePosition = 0;
                audioService.setAutoResume(false);

                Intent intent = new Intent(audioService.getPlayAction(), null, Audio554072.this, audioService.getClass());
                intent.putExtra("com.mivorio.dev661033.app997082.extra.TRACK_INDEX", index);
                startService(intent);
                // Nulling the title view makes refreshPlaybackUi look it up again and rewrite the
                // title with the new track.
                trackTitleView = null;

                // If the service is not currently bound, the play intent doubles as the bind
                // intent; otherwise the controls refresh at once.
                if (!serviceBound) {
                    bindPending = true;
                    bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
                } else {
                    refreshPlaybackUi();
                }
            }
        }
    }

    private SharedPreferences getPrefs() {
        // A named private preferences file holding REPEAT_MODE and PLAYLIST_MODE, shared by every
        // activity that opens this name. The list position is kept separately, in the per-activity
        // preferences that getPreferences returns.
        return getSharedPreferences("com.mivorio.dev661033.app997082.AudioActivity", MODE_PRIVATE);
    }

    private void setRepeatMode(RepeatMode repeatMode, String toastText) {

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
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        if (toastText != null && toastText.length() > 0) showToast(toastText);

    }

    private void setShuffleMode(ShuffleMode shuffleMode, String toastText) {

        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        Playlist activePlaylist = audioService != null ? audioService.getPlaylist() : null;
        if (activePlaylist != null) {
            activePlaylist.shuffleMode = shuffleMode;
            boolean playSameList = playlist != null && activePlaylist.hasSameOrder(playlist);
            if (shuffleMode == ShuffleMode.SHUFFLE && !playSameList) {
                activePlaylist.shuffle();
            }
        }
        updateShuffleIcon(shuffleMode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }

        if (toastText != null && toastText.length() > 0) showToast(toastText);

    }

    private ShuffleMode getShuffleMode() {

        ShuffleMode shuffleMode = getSavedShuffleMode();
        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            } else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            } else {
                shuffleMode = ShuffleMode.SEQUENTIAL;
            }
        }

        return shuffleMode;
    }

    private RepeatMode getRepeatMode() {

        RepeatMode repeatMode = getSavedRepeatMode();
        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            } else if (audioService != null) {
                repeatMode = audioService.getRepeatMode();
            } else {
                repeatMode = RepeatMode.OFF;
            }
        }
        return repeatMode;
    }

    private RepeatMode getSavedRepeatMode() {
        // Enum.valueOf throws IllegalArgumentException if the stored string is not the name of a
        // RepeatMode constant, so only names written by setRepeatMode belong under this key.
        RepeatMode repeatMode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            repeatMode = RepeatMode.valueOf(prefs.getString("REPEAT_MODE", RepeatMode.OFF.name()));
        }
        return repeatMode;
    }

    private ShuffleMode getSavedShuffleMode() {
        ShuffleMode shuffleMode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            shuffleMode = ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", ShuffleMode.SEQUENTIAL.name()));
        }
        return shuffleMode;
    }

    private void restoreListIndex() {

        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int scrollToIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(scrollToIndex);
            }
        }
    }

    private void saveState() {

        if (layoutManager != null) {
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == -1) listIndex = 0;
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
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
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shareActionEnabled) {
            MenuItem menuItem = menu.findItem(R.id.share);
            if (menuItem != null) {
                menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (menuItem != null) {
                    menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    menuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // refreshItem is set only while the refresh action is wanted, so showRefreshItem and
        // hideRefreshItem act only on a menu that still has it.
        if (needRefreshAction) {
            refreshItem = menu.findItem(R.id.refresh);

            if (startProgressWhenReady) {
                showRefreshItem();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.createOptionsMenu(inflater, menu);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem menuItem = menu.findItem(R.id.shuffle_mode);
        if (menuItem != null) {
            SubMenu subMenu = menuItem.getSubMenu();
            if (subMenu != null) {
                ShuffleMode shuffleMode = getShuffleMode();
                int itemId = shuffleMode == ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                MenuItem subItem = subMenu.findItem(itemId);
                if (subItem != null) {
                    subItem.setChecked(true);
                }
            }
        }

        menuItem = menu.findItem(R.id.repeat_mode);
        if (menuItem != null) {
            SubMenu subMenu = menuItem.getSubMenu();
            if (subMenu != null) {
                RepeatMode repeatMode = getRepeatMode();
                int itemId = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case OFF:
                        itemId = R.id.repeat_mode_off;
                        break;
                    case ALL_TRACKS:
                        itemId = R.id.repeat_mode_all;
                        break;
                    case ONE_TRACK:
                        itemId = R.id.repeat_mode_single;
                        break;
                }
                MenuItem subItem = subMenu.findItem(itemId);
                if (subItem != null) {
                    subItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        boolean result = false;

        switch (item.getItemId()) {
            case R.id.refresh:
                saveState();
                expandPlaylist();
                getAudioEventName();
                getString(R.string.Audio554072_activity_title);
                result = true;
                break;
            case R.id.stop:
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, Audio554072.this, audioService.getClass());
                    startService(intent);
                }
                result = true;
                break;
            case R.id.repeat_mode_all:
            case R.id.repeat_mode_off:
            case R.id.repeat_mode_single:
                // Repeat entries act only when a playlist exists; without one, result stays false
                // and the item goes to super.
                if (playlist != null) {
                    RepeatMode repeatMode = RepeatMode.ALL_TRACKS;
                    switch (item.getItemId()) {
                        case R.id.repeat_mode_all:
                            repeatMode = RepeatMode.ALL_TRACKS;
                            break;
                        case R.id.repeat_mode_off:
                            repeatMode = RepeatMode.OFF;
                            break;
                        case R.id.repeat_mode_single:
                            repeatMode = RepeatMode.ONE_TRACK;
                            break;
                    }
                    setRepeatMode(repeatMode, null);
                    result = true;
                }
                break;
            case R.id.shuffle_mode_on:
            case R.id.shuffle_mode_off:
                // Shuffle entries leave result false, so super.onOptionsItemSelected also receives
                // the item after the mode changes.
                setShuffleMode(item.getItemId() == R.id.shuffle_mode_off ? ShuffleMode.SEQUENTIAL : ShuffleMode.SHUFFLE, null);
                result = false;
                break;
            case R.id.goto_current_track:
                if (playlist != null && playlist.getCurrentIndex() != -1) {
                    layoutManager.scrollToPosition(playlist.getCurrentIndex());
                } else {
                    Toast.makeText(Audio554072.this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                }
                result = true;
                break;
            // With a current track in the service, the text is the service's now-playing title
            // wrapped in listening_to, unless that title is empty or the no_track placeholder,
            // followed by the URI for a remote item. Otherwise the local playlist's current item
            // is formatted by getNowPlayingText. An empty result falls back to "listening to" plus
            // the app name.
            case R.id.share: {
                String text = "";
                if (audioService != null && audioService.hasCurrentTrack()) {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                        text = getString(R.string.listening_to, title);
                    }

                    AudioItem albumTrack = audioService.getCurrentItem();
                    if (albumTrack != null) {
                        if (albumTrack.isRemote()) {
                            if (text.length() > 0) {
                                text += " ";
                            }
                            text = text + albumTrack.uri;
                        }
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    text = getNowPlayingText(playlist.getCurrentItem());
                }
                if (text.length() == 0) text = getString(R.string.listening_to, AppInfo.getAppName(this, appNameId));
                Intent intent = new Intent(android.content.Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(android.content.Intent.EXTRA_TEXT, text);
                startActivity(intent);
                result = true;
                break;
            }
            default:
                break;
        }
        return result || super.onOptionsItemSelected(item);
    }

    private boolean isPlayingThisPlaylist() {
        // True only when both the service and the local playlist exist and the service holds the
        // same playlist; most controls and broadcasts act only in that case.
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int index) {
        if (playlist == null) {
            return;
        } else if (!playlist.isValidIndex(index)) {
            return;
        }

        AudioItem item = playlist.getItem(index);
        if (item != null) {
            menu.setHeaderTitle(item.title);
            menu.add(6, index, 0, R.string.audio_context_menu_track_info);
        } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }

        // The ringtone entry also needs a telephony radio, as isPhone reports.
        if (ringtoneEnabled && isPhone()) {
            menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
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

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int index = item.getItemId();
        if (index == -1) {
            return super.onContextItemSelected(item);
        }

        switch (item.getGroupId()) {
            case 1:
                if (ringtoneEnabled) {
                    // Writing system settings is checked before storage. Without it, the system
                    // settings screen is opened, and onActivityResult resumes with the same
                    // request code and index.
                    if (canWriteSettings()) {
                        requestStoragePermissionAndSet(1, index);
                    } else {
                        requestWriteSettingsPermission(1, index);
                    }
                }
                break;
            case 2:
                if (notificationEnabled) {
                    if (canWriteSettings()) {
                        requestStoragePermissionAndSet(2, index);
                    } else {
                        requestWriteSettingsPermission(2, index);
                    }
                }
                break;
            case 3:
                if (alarmEnabled) {
                    if (canWriteSettings()) {
                        requestStoragePermissionAndSet(3, index);
                    } else {
                        requestWriteSettingsPermission(3, index);
                    }
                }
                break;
            case 4:
                if (shareContextEnabled) {
                    Intent sendIntent = null;
                    if (playlist != null) {
                        AudioItem track = playlist.getItem(index);
                        if (track != null) {
                            String text = getNowPlayingText(track);
                            if (text.length() == 0) text = getString(R.string.listening_to, AppInfo.getAppName(this, appNameId));

                            sendIntent = new Intent(android.content.Intent.ACTION_SEND);
                            sendIntent.setType("text/plain");
                            sendIntent.putExtra(android.content.Intent.EXTRA_TEXT, text);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (sendIntent != null) startActivity(sendIntent);
                }
                break;
            case 6:
                if (playlist != null) {
                    AudioItem track = playlist.getItem(index);
                    if (track != null) {
                        // The item is stored before showDialog(3) because onPrepareDialog reads it
                        // to start the info fetch.
                        pendingItem = track;
                        showDialog(3);
                    }
                }
                break;
            case 11:
                if (playlist != null) {
                    AudioItem track = playlist.getItem(index);
                    // Downloads a remote, non-live track and plays it when the download completes.
                    // The PLAY intent carries the index, player type, playlist id, manager prefix,
                    // title and a PendingIntent that reloads the saved playlist file, so the
                    // service can rebuild the playlist without this activity.
                    if (track != null && track.isRemote() && !track.type.isLiveStream()) {
                        // Each PendingIntent gets a fresh request code from IdGenerator, so it is
                        // a distinct PendingIntent rather than being matched to an earlier one
                        // built from an equal intent and the same code.
                        int pendingIntentRequestId = IdGenerator.next();

                        Playlist intentPlaylist = playlist;
                        String title = track.title;
                        Intent intent = new Intent("com.mivorio.dev661033.app997082.audio.action.PLAY", null, Audio554072.this, AudioService.class);
                        intent.putExtra("com.mivorio.dev661033.app997082.extra.TRACK_INDEX", index);
                        intent.putExtra("com.mivorio.dev661033.app997082.extra.PLAYER_TYPE", 0);
                        if (intentPlaylist != null) {
                            intent.putExtra("com.mivorio.dev661033.app997082.extra.PLAYLIST_ID", intentPlaylist.id);
                        }
                        intent.putExtra("com.mivorio.dev661033.app997082.extra.PLAYLIST_MANAGER_PREFIX", Audio554072_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty()) intent.putExtra("com.mivorio.dev661033.app997082.extra.TITLE", title);
                        Intent loadIntent = Audio554072_PlaylistManager.createLoadIntent(this, "Audio554072_playlist.json");
                        intent.putExtra("com.mivorio.dev661033.app997082.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));

                        PendingIntent pendingIntent = PendingIntent.getService(this, pendingIntentRequestId, intent, 0);
                        if (pendingIntent != null) {
                            // A bound cache service starts the download directly; otherwise the
                            // DOWNLOAD action is sent with the URI and the autoplay PendingIntent
                            // so the cache service plays the track when it can.
                            if (audioCacheService != null) {
                                audioCacheService.startDownload(track.uri, false, true, pendingIntent);
                            } else {
                                Intent downloadIntent = new Intent("com.mivorio.dev661033.app997082.AudioCache.action.DOWNLOAD", null, Audio554072.this.getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.mivorio.dev661033.app997082.extra.FROM_URI", track.uri);
                                downloadIntent.putExtra("com.mivorio.dev661033.app997082.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("com.mivorio.dev661033.app997082.extra.AUTOPLAY_INTENT", pendingIntent);
                                startService(downloadIntent);
                            }
                            getAudioEventName();
                            getString(R.string.Audio554072_activity_title);
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            case 12:
                if (playlist != null) {
                    AudioItem track = playlist.getItem(index);
                    // Same eligibility as group 11 (remote and not a live stream), but the
                    // download is started without autoplay.
                    if (track != null && track.isRemote() && !track.type.isLiveStream()) {
                        if (audioCacheService != null) {
                            audioCacheService.download(track.uri);
                        } else {
                            Intent downloadIntent = new Intent("com.mivorio.dev661033.app997082.AudioCache.action.DOWNLOAD", null, Audio554072.this.getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.mivorio.dev661033.app997082.extra.FROM_URI", track.uri);
                            downloadIntent.putExtra("com.mivorio.dev661033.app997082.extra.AUTOPLAY", false);
                            startService(downloadIntent);
                        }
                    }
                }
                break;
            case 13:
                if (playlist != null && audioCacheService != null) {
                    AudioItem track = playlist.getItem(index);
                    if (track != null) {
                        audioCacheService.cancelDownload(track.uri);
                    }
                }
                break;
            case 14:
                playTrack(index);
                getAudioEventName();
                getString(R.string.Audio554072_activity_title);
                break;
            case 15:
                playTrack(index);
                getAudioEventName();
                getString(R.string.Audio554072_activity_title);
                break;
            case 16:
                // Pause and stop act only when the service holds this playlist and the chosen
                // index is its current track, so a menu on another row never interrupts what is
                // playing.
                if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                    audioService.resumePosition = 0;
                    audioService.setAutoResume(false);
                    Intent intent = new Intent(audioService.getPauseAction(), null, Audio554072.this, audioService.getClass());
                    startService(intent);
                }
                break;
            case 17:
                if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                    audioService.resumePosition = 0;
                    audioService.setAutoResume(false);
                    Intent intent = new Intent(audioService.getStopAction(), null, Audio554072.this, audioService.getClass());
                    startService(intent);
                }
                break;
            case 18:
                if (audioService != null && playlist != null) {
                    // Resets stored progress to 0. For the current track the service also seeks to
                    // 0; for any other track only the cache record changes, which needs a bound
                    // cache service. The list redraws only when something was reset.
                    boolean progressUpdated = false;
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                        audioService.resumePosition = 0;
                        audioService.setAutoResume(false);
                        audioService.seekTo(0);
                        if (audioCacheService != null) audioCacheService.setItemProgress(playlist.getUri(index), 0);
                        progressUpdated = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setItemProgress(playlist.getUri(index), 0);
                        progressUpdated = true;
                    }
                    if (progressUpdated) {
                        RecyclerView.Adapter listAdapter = recyclerView.getAdapter();
                        if (listAdapter != null) listAdapter.notifyDataSetChanged();
                    }
                }
                break;
            case 19:
                if (playlist != null) {
                    AudioItem track = playlist.getItem(index);
                    if (track != null) {
                        if (audioCacheService != null) {
                            audioCacheService.deleteCacheFile(track.uri);
                        } else {
                            Intent deleteIntent = new Intent("com.mivorio.dev661033.app997082.AudioCache.action.DELETE", null, Audio554072.this.getApplicationContext(), AudioCacheService.class);
                            deleteIntent.putExtra("com.mivorio.dev661033.app997082.extra.FROM_URI", track.uri);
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

    private void requestStoragePermissionAndSet(int requestCode, int trackIndex) {
        // Records the request, then either asks for storage permission (after a rationale dialog
        // when the system says one should be shown) or, when permission is already held, applies
        // the sound at once. Request codes 1, 2 and 3 map to sound types 1, 2 and 4, the same
        // numbering getTypeName decodes.
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showPermissionDialog(getString(R.string.file_save_permission_request),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public final void onClick(DialogInterface dialog, int which) {
                            switch (which) {
                                case DialogInterface.BUTTON_POSITIVE:
                                    // The request uses pendingRequestCode so that
                                    // onRequestPermissionsResult receives the same code the user
                                    // picked.
                                    ActivityCompat.requestPermissions(Audio554072.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestCode);
                                    break;
                                case DialogInterface.BUTTON_NEGATIVE:
                                default:
                                    pendingRequestCode = -1;
                                    pendingTrackIndex = -1;
                                    break;
                            }
                        }
                    },
                    new DialogInterface.OnCancelListener() {
                        @Override
                        public final void onCancel(DialogInterface dialog) {
                            pendingRequestCode = -1;
                            pendingTrackIndex = -1;
                        }
                    }
                );
            } else {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
            }
        } else {
            switch (requestCode) {
                case 1:
                    setAsSound(trackIndex, 1);
                    break;
                case 2:
                    setAsSound(trackIndex, 2);
                    break;
                case 3:
                    setAsSound(trackIndex, 4);
                    break;
            }

            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    private void showPermissionDialog(String message, DialogInterface.OnClickListener okListener, DialogInterface.OnCancelListener cancelListener) {
        // The same click listener serves both buttons and tells them apart by the which argument;
        // the cancel listener covers back presses and outside taps, so every way of leaving the
        // dialog reaches a handler.
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, okListener).setNegativeButton(android.R.string.cancel, okListener).setOnCancelListener(cancelListener).create().show();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackIndex, 1);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackIndex, 2);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackIndex, 4);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }

        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    private void requestWriteSettingsPermission(int requestCode, int trackIndex) {
        // Records the request and explains why write-settings access is needed. OK opens the
        // system write-settings screen for this package with request code 50, and onActivityResult
        // continues from there; any other button or a cancel clears the pending request.
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;

        showPermissionDialog(getString(R.string.write_settings_permission_request),
            new DialogInterface.OnClickListener() {
                @Override
                public final void onClick(DialogInterface dialog, int which) {
                    switch (which) {
                        case DialogInterface.BUTTON_POSITIVE:
                            Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                            intent.setData(Uri.parse("package:com.mivorio.dev661033.app997082"));
                            startActivityForResult(intent, 50);
                            break;
                        case DialogInterface.BUTTON_NEGATIVE:
                        default:
                            pendingRequestCode = -1;
                            pendingTrackIndex = -1;
                            break;
                    }
                }
            },
            new DialogInterface.OnCancelListener() {
                @Override
                public final void onCancel(DialogInterface dialog) {
                    pendingRequestCode = -1;
                    pendingTrackIndex = -1;
                }
            }
        );
    }

    private boolean canWriteSettings() {
        // Before Android M (API 23) there is no runtime check for writing settings, so true is
        // returned; from M on, Settings.System.canWrite decides.
        boolean result = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            result = Settings.System.canWrite(this);
        }
        return result;
    }

    void loadTrackInfo(final AudioItem item, final ShoutcastInfo loadResult) {

        infoTask = null;
        pendingItem = null;

        if (handler != null) {
            handler.post(
                new Runnable() {
                    @Override
                    public final void run() {
                        removeDialog(3);

                        // A missing or empty result shows just the item title. Otherwise a
                        // non-empty song title is appended after a blank line, for example "Radio"
                        // and "Tune" give "Radio", two separators, then "Tune", and the server
                        // section lists online status (status not 0), current and unique
                        // listeners, peak, maximum and bitrate, one per line.
                        if (loadResult == null || loadResult == ShoutcastInfo.empty()) {
                            trackInfoTitle = item.title;
                            trackInfoShoutcast = "";
                        } else {
                            String lineSeparator = System.getProperty("line.separator");
                            if (loadResult.getSongTitle().length() > 0) {
                                trackInfoTitle = item.title + lineSeparator + lineSeparator + loadResult.getSongTitle();
                            } else {
                                trackInfoTitle = item.title;
                            }
                            trackInfoShoutcast = getString(loadResult.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) +
                                lineSeparator +
                                getString(R.string.metadata_current_listeners, loadResult.currentListeners, loadResult.uniqueListeners) +
                                lineSeparator +
                                getString(R.string.metadata_peak_listeners, loadResult.peakListeners) +
                                lineSeparator +
                                getString(R.string.metadata_max_listeners, loadResult.maxListeners) +
                                lineSeparator +
                                getString(R.string.metadata_bitrate, loadResult.bitrate);
                        }
                        // These sections are cleared because a stream result carries no artist,
                        // album or year, and the description always comes from the item.
                        trackInfoArtist = "";
                        trackInfoAlbum = "";
                        trackInfoYear = "";
                        trackInfoDescription = item.description;
                        trackInfoScrollY = 0;
                        showingTrackInfo = true;

                        showDialog(2);
                        hasNewStatus(item.uri);
                    }
                }
            );
        }
    }

    private boolean hasNewStatus(String newStatus) {
        // True when the URI is not null and differs from the last URI whose metadata failed. For
        // example, with lastBadHtml equal to the item's URI it returns false and onPrepareDialog
        // shows empty info without querying the stream again.
        boolean result = newStatus != null && !newStatus.equals(lastBadHtml);
        return result;
    }

    private DialogInterface.OnClickListener trackInfoDialogOkListener = new DialogInterface.OnClickListener() {
        @Override
        public final void onClick(DialogInterface dialog, int which) {
            showingTrackInfo = false;
        }
    };

    private DialogInterface.OnCancelListener trackInfoDialogCancelListener = new DialogInterface.OnCancelListener() {
        @Override
        public final void onCancel(DialogInterface dialog) {
            showingTrackInfo = false;
        }
    };

    @Override
    protected Dialog onCreateDialog(int id) {

        Dialog dialog = null;

        switch (id) {
            case 2:
                LayoutInflater inflater = LayoutInflater.from(Audio554072.this);
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

                dialog = new AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title).setView(trackInfoView).setPositiveButton(android.R.string.ok, trackInfoDialogOkListener).setOnCancelListener(trackInfoDialogCancelListener).create();
                break;
            case 3:
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(this.getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(
                    new DialogInterface.OnCancelListener() {
                        @Override
                        public final void onCancel(DialogInterface canceledDialog) {
                            if (infoTask != null) {
                                infoTask.cancel(true);
                                infoTask = null;
                                pendingItem = null;
                                removeDialog(3);
                            }
                        }
                    }
                );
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
            case 3:
                final AudioItem item = Audio554072.this.pendingItem;
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        if (hasNewStatus(item.uri)) {
                            pendingItem = item;
                            MetadataTask.LoadCallback callback = new MetadataTask.LoadCallback() {
                                @Override
                                public void onLoaded(ShoutcastInfo info) {
                                    loadTrackInfo(item, info);
                                }

                                // Codes -3 and -1 record the URL so hasNewStatus skips it next
                                // time; other codes are not recorded.
                                @Override
                                public void onError(String url, int code) {
                                    if (code == -3 || code == -1) {
                                        lastBadHtml = url;
                                    }
                                }
                            };
                            MetadataTask streamInfoTask = new MetadataTask(callback);
                            infoTask = streamInfoTask;
                            streamInfoTask.execute(new String[]{item.uri});
                        } else {
                            loadTrackInfo(item, ShoutcastInfo.empty());
                        }
                    } else {
                        pendingItem = item;
                        TrackInfoCallback callback = new Audio554072TrackInfoCallback(this, item);
                        if (item.isAsset()) {
                            AssetInfoTask assetInfoTask = new AssetInfoTask(callback);
                            infoTask = assetInfoTask;

                            try {
                                String assetPath = item.uri;
                                // Asset paths are relative to the playlist folder, for example
                                // folder "Audio554072/playlist_16" and uri "a.mp3" open
                                // "Audio554072/playlist_16/a.mp3". A null or empty folder leaves
                                // the uri unchanged.
                                String baseFolder = playlist != null ? playlist.folder : "Audio554072/playlist_16";
                                if (baseFolder != null && !"".equals(baseFolder)) {
                                    assetPath = baseFolder + "/" + assetPath;
                                }
                                assetInfoTask.execute(new AssetFileDescriptor[]{getAssets().openFd(assetPath)});
                            } catch (IOException e) {
                                e.printStackTrace();
                                infoTask = null;
                                pendingItem = null;

                                if (handler != null) {
                                    handler.post(
                                        new Runnable() {
                                            @Override
                                            public final void run() {
                                                removeDialog(3);
                                                Toast.makeText(Audio554072.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                                            }
                                        }
                                    );
                                }
                            }
                        } else {
                            FileInfoTask fileInfoTask = new FileInfoTask(callback);
                            infoTask = fileInfoTask;
                            fileInfoTask.execute(new String[]{item.uri});
                        }
                    }

                } else {
                    // With no pending item there is nothing to fetch, so removing the progress
                    // dialog is posted to run after this prepare call returns.
                    if (handler != null) {
                        handler.post(
                            new Runnable() {
                                @Override
                                public final void run() {
                                    removeDialog(3);
                                }
                            }
                        );
                    }
                }
                break;
            case 2:
                // Fills the info view only while showingTrackInfo is set. The title falls back to
                // the no-title string, and each other section's heading, divider line and value
                // are shown only when its text is non-empty and hidden otherwise.
                if (showingTrackInfo) {
                    if (trackInfoView != null) {
                        TextView textView;
                        View headingView;
                        View lineView;
                        TextView valueText = trackInfoView.findViewById(R.id.title_text);
                        if (valueText != null) {
                            if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                                valueText.setText(trackInfoTitle);
                            } else {
                                valueText.setText(Audio554072.this.getString(R.string.track_has_no_title));
                            }
                        }

                        headingView = trackInfoView.findViewById(R.id.artist_heading);
                        lineView = trackInfoView.findViewById(R.id.artist_line);
                        valueText = trackInfoView.findViewById(R.id.artist_text);
                        if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                            if (headingView != null) headingView.setVisibility(View.VISIBLE);
                            if (lineView != null) lineView.setVisibility(View.VISIBLE);
                            if (valueText != null) {
                                valueText.setText(trackInfoArtist);
                                valueText.setVisibility(View.VISIBLE);
                            }
                        } else {
                            if (headingView != null) headingView.setVisibility(View.GONE);
                            if (lineView != null) lineView.setVisibility(View.GONE);
                            if (valueText != null) valueText.setVisibility(View.GONE);
                        }

                        headingView = trackInfoView.findViewById(R.id.album_heading);
                        lineView = trackInfoView.findViewById(R.id.album_line);
                        valueText = trackInfoView.findViewById(R.id.album_text);
                        if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                            if (headingView != null) headingView.setVisibility(View.VISIBLE);
                            if (lineView != null) lineView.setVisibility(View.VISIBLE);
                            if (valueText != null) {
                                valueText.setText(trackInfoAlbum);
                                valueText.setVisibility(View.VISIBLE);
                            }
                        } else {
                            if (headingView != null) headingView.setVisibility(View.GONE);
                            if (lineView != null) lineView.setVisibility(View.GONE);
                            if (valueText != null) valueText.setVisibility(View.GONE);
                        }

                        headingView = trackInfoView.findViewById(R.id.year_heading);
                        lineView = trackInfoView.findViewById(R.id.year_line);
                        valueText = trackInfoView.findViewById(R.id.year_text);
                        if (trackInfoYear != null && trackInfoYear.length() > 0) {
                            if (headingView != null) headingView.setVisibility(View.VISIBLE);
                            if (lineView != null) lineView.setVisibility(View.VISIBLE);
                            if (valueText != null) {
                                valueText.setText(trackInfoYear);
                                valueText.setVisibility(View.VISIBLE);
                            }
                        } else {
                            if (headingView != null) headingView.setVisibility(View.GONE);
                            if (lineView != null) lineView.setVisibility(View.GONE);
                            if (valueText != null) valueText.setVisibility(View.GONE);
                        }

                        headingView = trackInfoView.findViewById(R.id.shoutcast_heading);
                        lineView = trackInfoView.findViewById(R.id.shoutcast_line);
                        valueText = trackInfoView.findViewById(R.id.shoutcast_text);
                        if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                            if (headingView != null) headingView.setVisibility(View.VISIBLE);
                            if (lineView != null) lineView.setVisibility(View.VISIBLE);
                            if (valueText != null) {
                                valueText.setText(trackInfoShoutcast);
                                valueText.setVisibility(View.VISIBLE);
                            }
                        } else {
                            if (headingView != null) headingView.setVisibility(View.GONE);
                            if (lineView != null) lineView.setVisibility(View.GONE);
                            if (valueText != null) valueText.setVisibility(View.GONE);
                        }

                        headingView = trackInfoView.findViewById(R.id.description_heading);
                        lineView = trackInfoView.findViewById(R.id.description_line);
                        textView = trackInfoView.findViewById(R.id.description_text);
                        if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                            if (headingView != null) headingView.setVisibility(View.VISIBLE);
                            if (lineView != null) lineView.setVisibility(View.VISIBLE);
                            if (textView != null) {
                                textView.setText(trackInfoDescription);
                                textView.setVisibility(View.VISIBLE);
                                final ScrollView scrollView = trackInfoView.findViewById(R.id.scrollview);
                                if (scrollView != null) {
                                    // The restore of the scroll offset is posted so it runs after
                                    // the new text has been laid out and the scroll view knows its
                                    // content height.
                                    scrollView.post(
                                        new Runnable() {
                                            @Override
                                            public final void run() {
                                                scrollView.scrollTo(0, trackInfoScrollY);
                                            }
                                        }
                                    );
                                }
                            }
                        } else {
                            if (headingView != null) headingView.setVisibility(View.GONE);
                            if (lineView != null) lineView.setVisibility(View.GONE);
                            if (textView != null) textView.setVisibility(View.GONE);
                        }
                    }
                }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
                    requestStoragePermissionAndSet(pendingRequestCode, pendingTrackIndex);
                }
            } else {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    private boolean isPhone() {
        // Treats the device as a phone unless a TelephonyManager reports PHONE_TYPE_NONE; a null
        // manager counts as a phone.
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    private void setAsSound(int trackIndex, int ringtoneType) {

        if (isStorageMounted()) {
            if (playlist != null) {
                AudioItem track = playlist.isValidIndex(trackIndex) ? playlist.getItem(trackIndex) : null;
                if (track != null) {
                    if (track.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                    } else if (isPhone() || ringtoneType != 1) {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.mivorio.dev661033.app997082.SetRingtoneService.AUDIO_ITEM", track);
                        intent.putExtra("com.mivorio.dev661033.app997082.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.mivorio.dev661033.app997082.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                        startService(intent);
                    } else {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
        }

    }

    private String getTypeName(int ringtoneType) {
        // Maps the sound type numbers used by setAsSound to display names; any value other than 1,
        // 2 or 4 throws IllegalArgumentException.
        switch (ringtoneType) {
            case 1:
                return getString(R.string.ringtone);
            case 2:
                return getString(R.string.notification_sound);
            case 4:
                return getString(R.string.alarm_sound);
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
    }

    private static boolean isStorageMounted() {
        // Only MEDIA_MOUNTED counts, so storage that is mounted read-only is treated as
        // unavailable.
        String storageState = Environment.getExternalStorageState();
        boolean result = Environment.MEDIA_MOUNTED.equals(storageState);
        return result;
    }

    /**
     * Builds the share text. For example title "Song", artist "A" and year "1999" give "Song (A,
     * 1999)", and streams get their URI appended. A missing title falls back to the URI with no
     * extras. A non-empty result is wrapped in the listening_to string.
     */
    private String getNowPlayingText(AudioItem item) {

        String nowPlayingText = "";

        if (item != null) {
            nowPlayingText = item.title;

            // Without a title the URI alone is used, and no artist, album or year is added.
            if (nowPlayingText == null || nowPlayingText.length() <= 0) {
                nowPlayingText = item.uri;
                if (nowPlayingText != null && nowPlayingText.length() > 0) nowPlayingText = item.uri;
                else nowPlayingText = "";
            } else {
                boolean hasArtist = item.artist != null && item.artist.length() > 0;
                boolean hasAlbum = item.album != null && item.album.length() > 0;
                boolean hasYear = item.year != null && item.year.length() > 0;

                if (hasArtist || hasAlbum || hasYear) {
                    nowPlayingText += " (";
                    if (hasArtist) {
                        nowPlayingText += item.artist;

                        if (hasAlbum) {
                            nowPlayingText += ", " + item.album;
                        }

                        if (hasYear) {
                            nowPlayingText += ", " + item.year;
                        }
                    } else if (hasAlbum) {
                        nowPlayingText += item.album;

                        if (hasYear) {
                            nowPlayingText += ", " + item.year;
                        }
                    } else if (hasYear) {
                        nowPlayingText += item.year;
                    }
                    nowPlayingText += ")";
                }

                boolean isStream = item.isRemote();
                if (isStream) {
                    if (nowPlayingText.length() > 0) nowPlayingText += " ";
                    nowPlayingText += item.uri;
                }
            }
        }
        // An empty string is returned as is, so callers can tell there was nothing to say and
        // substitute their app-name fallback.
        return (nowPlayingText.length() == 0) ? "" : Audio554072.this.getString(R.string.listening_to, nowPlayingText);
    }

    @Override
    public void onClick(View view) {
        if (view == null) return;
        final int id = view.getId();
        if (id == R.id.play) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.resumePosition = 0;

                Intent intent = new Intent(audioService.getPlayAction(), null, Audio554072.this, audioService.getClass());
                intent.putExtra("com.mivorio.dev661033.app997082.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                intent.putExtra("com.mivorio.dev661033.app997082.extra.PLAYER_TYPE", 0);
                startService(intent);
                getAudioEventName();
                getString(R.string.Audio554072_activity_title);
            }
        } else if (id == R.id.pause) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getPauseAction(), null, Audio554072.this, audioService.getClass());
                startService(intent);
            }
        } else if (id == R.id.stop) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getStopAction(), null, Audio554072.this, audioService.getClass());
                startService(intent);
            }
        } else if (id == R.id.prev) {
            // When the service is on another playlist, prev only moves the local current index so
            // the highlighted row changes; nothing starts playing.
            if (isPlayingThisPlaylist()) {
                Intent intent = new Intent(audioService.getPreviousAction(), null, Audio554072.this, audioService.getClass());
                startService(intent);
            } else {
                if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter listAdapter = recyclerView.getAdapter();
                    if (listAdapter != null) listAdapter.notifyDataSetChanged();
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        } else if (id == R.id.next) {
            if (isPlayingThisPlaylist()) {
                Intent intent = new Intent(audioService.getNextAction(), null, Audio554072.this, audioService.getClass());
                startService(intent);
            } else {
                if (playlist != null) {
                    playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter listAdapter = recyclerView.getAdapter();
                    if (listAdapter != null) listAdapter.notifyDataSetChanged();
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        } else if (id == R.id.indicator_shuffle) {
            // The shuffle indicator toggles between SEQUENTIAL and SHUFFLE and announces the new
            // mode in a toast.
            if (getShuffleMode() == ShuffleMode.SEQUENTIAL) {
                ShuffleMode shuffleMode = ShuffleMode.SHUFFLE;
                String toastText = getString(R.string.audio_shuffle_is_on);
                setShuffleMode(shuffleMode, toastText);
            } else {
                ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
                String toastText = getString(R.string.audio_shuffle_is_off);
                setShuffleMode(shuffleMode, toastText);
            }
        } else if (id == R.id.indicator_repeat) {
            // The repeat indicator cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF,
            // announcing each mode.
            RepeatMode repeatMode = getRepeatMode();
            switch (repeatMode) {
                case OFF:
                    String toastText = getString(R.string.repeating_current_song);
                    setRepeatMode(RepeatMode.ONE_TRACK, toastText);
                    break;
                case ONE_TRACK:
                    toastText = getString(R.string.repeating_all_songs);
                    setRepeatMode(RepeatMode.ALL_TRACKS, toastText);
                    break;
                case ALL_TRACKS:
                    toastText = getString(R.string.repeat_is_off);
                    setRepeatMode(RepeatMode.OFF, toastText);
                    break;
            }
        }
    }

    /**
     * Registered in onStart for the set-ringtone service's success and error actions and
     * unregistered in onStop.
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

    private void showRefreshItem() {
        // Expands the refresh item's action view while the playlist manager works. When the menu
        // is not built yet, the request is remembered in startProgressWhenReady and carried out by
        // onCreateOptionsMenu.
        if (refreshItem != null) {
            MenuItemCompat.expandActionView(refreshItem);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    private void hideRefreshItem() {
        // Collapses the refresh item if present and clears any deferred start, so a later menu
        // creation does not show progress.
        if (refreshItem != null) MenuItemCompat.collapseActionView(refreshItem);
        startProgressWhenReady = false;
    }

    private void refreshPlaybackUi() {

        seekBar = findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService == null || !isPlayingThisPlaylist()) {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayButtons(false);

                setCurrentTime("0:00");
                setTotalTime("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopBlinking();

                RecyclerView.Adapter listAdapter = recyclerView.getAdapter();
                if (listAdapter != null) listAdapter.notifyDataSetChanged();
                return;
            }
            seekBar.setEnabled(true);

            if (audioService.hasCurrentTrack()) {
                seekBar.setMax(audioService.getDuration());

                // The title is replaced only when the view was just looked up again or the title
                // still shows nothing or the placeholder, so an error or custom status set earlier
                // is kept.
                boolean updateTrackTitle = trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track));
                if (updateTrackTitle) {
                    String title = audioService.getNowPlayingText();
                    setTrackTitle(title);
                }

                int position = audioService.getPosition();
                // A position or duration of -1 means it is not known yet and is shown as "0:00".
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

                if (audioService.isPlaying()) seekBar.postDelayed(progressUpdater, 1000);
            } else {
                seekBar.setProgress(0);
            }

            seekBar.setOnSeekBarChangeListener(
                new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onStartTrackingTouch(SeekBar seekBar) {}

                    @Override
                    public final void onStopTrackingTouch(SeekBar seekBar) {}

                    @Override
                    public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        // Only user drags seek, and only when the service plays this playlist; the
                        // time label follows the thumb either way.
                        if (fromUser && audioService != null) {
                            if (isPlayingThisPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            String timeString = TimeFormatter.format(progress);
                            setCurrentTime(timeString);
                        }
                    }
                }
            );

            updatePlayButtons(audioService.isPlaying());
        }
    }

    private void loadPlaylist(long maxAgeMillis) {
        // Asks the manager to load "Audio554072_playlist.json" with the given maximum age in
        // milliseconds; the result arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
        Intent loadIntent = new Intent("com.mivorio.dev661033.app997082.Audio554072.PlaylistManager.action.LOAD", null, this, Audio554072_PlaylistManager.class);
        loadIntent.putExtra("com.mivorio.dev661033.app997082.PlaylistManager.extra.FILENAME", "Audio554072_playlist.json");
        loadIntent.putExtra("com.mivorio.dev661033.app997082.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);

        startService(loadIntent);
    }

    private void savePlaylist() {
        // The playlist is handed over through the static setCurrentPlaylist before the service
        // starts, because the save intent carries only the file name.
        Intent saveIntent = new Intent("com.mivorio.dev661033.app997082.Audio554072.PlaylistManager.action.SAVE", null, this, Audio554072_PlaylistManager.class);
        saveIntent.putExtra("com.mivorio.dev661033.app997082.PlaylistManager.extra.FILENAME", "Audio554072_playlist.json");

        Audio554072_PlaylistManager.setCurrentPlaylist(playlist);
        startService(saveIntent);
    }

    private void updatePlayButtons(boolean isPlaying) {

        boolean isPlayingPlaylist = isPlaying && isPlayingThisPlaylist();

        if (playButton == null) {
            playButton = Audio554072.this.findViewById(R.id.play);
        }

        if (playButton != null) {
            if (isPlayingPlaylist) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = Audio554072.this.findViewById(R.id.pause);
        }

        if (pauseButton != null) {
            if (isPlayingPlaylist) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Reschedules itself every 1000 ms while the service is playing. The chain ends once playback
     * stops, the service reference is gone, or onStop has cleared seekBar.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        String timeString = TimeFormatter.format(position);
                        setCurrentTime(timeString);
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTime("0:00");
                    }
                    if (audioService.isPlaying()) seekBar.postDelayed(progressUpdater, 1000);
                }
            }
        }
    };

    private void updateShuffleIcon(ShuffleMode shuffleMode) {
        // In shuffle mode the current drawable is tinted with the primary color; any other mode
        // resets the shuffle drawable and tints it with the secondary color.
        ImageButton button = Audio554072.this.findViewById(R.id.indicator_shuffle);
        if (button != null) {
            switch (shuffleMode) {
                case SEQUENTIAL:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    button.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    private void updateRepeatIcon(RepeatMode repeatMode) {
        // OFF shows the repeat icon in the secondary color, ALL_TRACKS the repeat icon in the
        // primary color, and ONE_TRACK the repeat-one icon in the primary color. The second
        // setColorFilter call in the ALL_TRACKS case replaces the first.
        ImageView imageView = ((ImageView) Audio554072.this.findViewById(R.id.indicator_repeat));
        if (imageView != null) {
            switch (repeatMode) {
                case OFF:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                    imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    private void showToast(String message) {
        // Null or empty messages are dropped; otherwise the single cached toast gets the new text
        // and is shown again.
        if (message != null) {
            if (message.length() > 0) {
                if (toast == null) {
                    toast = Toast.makeText(Audio554072.this, "", Toast.LENGTH_SHORT);
                }
                if (toast != null) {
                    toast.setText(message);
                    toast.show();
                }
            }
        }
    }

    private void setTotalTime(String timeString) {

        if (totalTimeView == null) {
            totalTimeView = Audio554072.this.findViewById(R.id.time_total);
        }

        if (totalTimeView != null) {
            totalTimeView.setText(timeString);
        }
    }

    private void setCurrentTime(String timeString) {

        if (currentTimeView == null) {
            currentTimeView = Audio554072.this.findViewById(R.id.time_current);
        }

        if (currentTimeView != null) {
            currentTimeView.setText(timeString);
        }
    }

    private void setTrackTitle(String status) {
        // statusText is recorded before the view lookup, so the status survives in saved state
        // even when the title view is not available.
        statusText = status;
        if (trackTitleView == null) {
            trackTitleView = Audio554072.this.findViewById(R.id.track_title);
        }

        if (trackTitleView != null) {
            trackTitleView.setText(status);
        }
    }

    /**
     * Each tick applies blinkVisible to the current-time label and then flips it, so the label
     * alternates between visible and invisible. It is started when playback pauses and stopped by
     * stopBlinking.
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

    private void stopBlinking() {
        // The timer is stopped and the label forced visible only once the time view has been
        // looked up.
        if (blinkHelper != null) {
            if (currentTimeView != null) {
                blinkHelper.stop();
                currentTimeView.setVisibility(View.VISIBLE);
            }

        }
    }

    private boolean cacheFileExists(String fileName) {
        // True only when the cache service is bound, the name is non-empty and a file exists at
        // the service's path for that name.
        return audioCacheService != null && fileName != null && fileName.length() > 0 && new File(audioCacheService.getItemPath(fileName)).exists();
    }

    // Keeps the service's playlist position in step with a newly loaded playlist
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist serviceSource = audioService.getPlaylist();
            if (serviceSource != null) {
                // When the service's playlist is not equal to the old local one, the new playlist
                // must be the same playlist or the service is left alone. Its current index is
                // then taken from the service's index, or, if that index no longer points at the
                // playing item, found by item and then by URI. For example, index 5 pointing at
                // another track after reordering becomes the playing item's index 2.
                if (!serviceSource.isEqualTo(playlist)) {
                    if (!serviceSource.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    int sourceIndex = serviceSource.getCurrentIndex();
                    if (sourceIndex == -1 || !AudioItem.same(serviceSource.getItem(sourceIndex), audioService.getCurrentItem())) {
                        AudioItem nowPlayingAudio = audioService.getCurrentItem();
                        if (nowPlayingAudio != null) {
                            sourceIndex = newPlaylist.indexOf(nowPlayingAudio);
                            if (sourceIndex == -1) {
                                sourceIndex = newPlaylist.indexOf(nowPlayingAudio.uri);
                            }
                        } else {
                            sourceIndex = -1;
                        }
                    }

                    if (newPlaylist.isValidIndex(sourceIndex)) {
                        newPlaylist.setCurrentIndex(sourceIndex);
                    }
                }
                // The new playlist takes over the service's playback state before it replaces the
                // service's playlist, with resume turned off.
                newPlaylist.playerState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.resumePosition = 0;
        }
    }

    @Override
    protected final String getActivityType() {
        return "Audio";
    }

    @Override
    protected void onUserLeaveHint() {}

    public class AudioServiceReceiver extends BroadcastReceiver {
        /**
         * Applies playback broadcasts to the controls, ignoring all of them unless the service
         * plays this playlist. Position updates move the bar and time, text changes and errors set
         * the title, and state changes switch buttons, blink and progress and then redraw the
         * list.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (!isPlayingThisPlaylist()) return;

            if ("com.mivorio.dev661033.app997082.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // A missing SEEK_POSITION extra is read as 0.
                    int position = intent.getIntExtra("com.mivorio.dev661033.app997082.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    String timeString = TimeFormatter.format(position);
                    setCurrentTime(timeString);
                }
            } else if ("com.mivorio.dev661033.app997082.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlayingText = intent.getStringExtra("com.mivorio.dev661033.app997082.extra.NOW_PLAYING_TEXT");

                if (nowPlayingText == null || nowPlayingText.length() == 0) {
                    nowPlayingText = Audio554072.this.getString(R.string.no_track);
                } else {
                    // While the service is stopped, a new non-empty text blanks the title if one
                    // is already shown instead of replacing it.
                    boolean playingHold = audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped;
                    if (playingHold && statusText != null && !statusText.equals(Audio554072.this.getString(R.string.no_track))) {
                        nowPlayingText = "";
                    }
                }
                setTrackTitle(nowPlayingText);
            } else if ("com.mivorio.dev661033.app997082.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.mivorio.dev661033.app997082.broadcast.ERROR".equals(action)) {
                String status = intent.getStringExtra("com.mivorio.dev661033.app997082.extra.ERROR_MESSAGE");
                if (status != null) {
                    setTrackTitle(status);
                }
            } else if ("com.mivorio.dev661033.app997082.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.mivorio.dev661033.app997082.extra.STATE");
                intent.getIntExtra("com.mivorio.dev661033.app997082.extra.PLAYER_TYPE", 0);

                // The STATE extra must be the name of a PlaybackState constant, since valueOf
                // rejects anything else.
                switch (AudioService.PlaybackState.valueOf(state)) {
                    case Preparing:
                        if (audioService != null) setTrackTitle(audioService.getNowPlayingText());
                        // Preparing already counts as playing for the buttons, so pause is offered
                        // while the track loads.
                        updatePlayButtons(true);
                        stopBlinking();
                        if (seekBar != null) seekBar.setProgress(0);
                        setCurrentTime("0:00");
                        break;
                    case Playing:
                        refreshPlaybackUi();

                        updatePlayButtons(true);

                        stopBlinking();
                        break;
                    case Paused:
                        updatePlayButtons(false);
                        if (blinkHelper != null) blinkHelper.start();
                        break;
                    case Stopped:
                        if (seekBar == null) seekBar = findViewById(R.id.seekbar);
                        if (seekBar != null) seekBar.setProgress(0);
                        setCurrentTime("0:00");
                        updatePlayButtons(false);
                        stopBlinking();

                        // On stop the title is blanked unless it already shows nothing or the
                        // no_track placeholder.
                        boolean playingGone = statusText == null || statusText.equals(getString(R.string.no_track));
                        if (!playingGone) {
                            setTrackTitle("");
                        }
                        break;
                }

                // Every state change redraws the list so rows can reflect the new playback state.
                RecyclerView.Adapter listAdapter = recyclerView.getAdapter();
                if (listAdapter != null) listAdapter.notifyDataSetChanged();
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {

        }
    }

    public class PlaylistManagerReceiver extends BroadcastReceiver {
        /**
         * Reacts to manager results. LOADED and EXPANDED adopt the manager's playlist, reapply the
         * saved modes, sync it into the service and refresh the list and icons; NOT_LOADED starts
         * an expansion instead; ERROR hides progress only for expansion failures.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.mivorio.dev661033.app997082.Audio554072.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // This check runs before the local playlist is replaced, so it compares the
                // service with the old playlist. A service with no playlist counts as the same,
                // and in that case the service is given the new one below.
                boolean serviceHasSamePlaylist = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));

                RepeatMode repeatMode = getRepeatMode();
                ShuffleMode shuffleMode = getShuffleMode();

                Playlist loadedPlaylist = Audio554072_PlaylistManager.getCurrentPlaylist();

                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;

                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    updateTrackList();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());

                    // A loaded playlist is saved straight back through the manager, while EXPANDED
                    // skips this because expandPlaylist already asked the manager to save after
                    // expanding.
                    savePlaylist();

                    if (serviceHasSamePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.resumePosition = 0;
                    }

                    refreshPlaybackUi();
                    // If the service is paused on this playlist, the time label blinks as in
                    // onServiceConnected.
                    if (audioService != null && isPlayingThisPlaylist()) {
                        AudioService.PlaybackState playbackState = audioService.getState();
                        if (playbackState == AudioService.PlaybackState.Paused) {
                            if (blinkHelper != null) blinkHelper.start();
                        }
                    }
                }
                hideRefreshItem();
            } else if ("com.mivorio.dev661033.app997082.Audio554072.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
            } else if ("com.mivorio.dev661033.app997082.Audio554072.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean serviceHasSamePlaylist = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));

                RepeatMode repeatMode = getRepeatMode();
                ShuffleMode shuffleMode = getShuffleMode();

                Playlist loadedPlaylist = Audio554072_PlaylistManager.getCurrentPlaylist();

                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;

                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    updateTrackList();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());

                    if (serviceHasSamePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.resumePosition = 0;
                    }
                }

                hideRefreshItem();
            } else if ("com.mivorio.dev661033.app997082.Audio554072.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.mivorio.dev661033.app997082.Audio554072.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusString = intent.getStringExtra("com.mivorio.dev661033.app997082.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    // valueOf requires the STATUS extra to be a PlaylistStatus constant name; only
                    // ERROR_EXPANDING needs action here, because the refresh progress was shown
                    // for the expansion.
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(statusString);
                    switch (playlistStatus) {
                        case ERROR_SAVING:
                            break;
                        case ERROR_LOADING:
                            break;
                        case ERROR_EXPANDING:
                            hideRefreshItem();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }


    /**
     * Reconciles the cache service's records for each playlist item with the files on disk and
     * with playback, in the background. The activity field is dereferenced without a check, so it
     * must be assigned before execute. It returns whether any record changed.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio554072 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            boolean refreshList = false;

            if (activity.playlist != null && activity.audioCacheService != null) {

                boolean cachingEnabled = CacheSettings.isCacheEnabled();

                boolean autoDownloading = CacheSettings.isAutoDownloadEnabled();
                // With a service, each item's cache flag is checked against its file, queued items
                // are downloaded when auto-download is on, items marked playing or streaming that
                // are no longer current are set to STOPPED, and the current item gets STREAMING,
                // PLAYING or PAUSED from the service. The loop checks isCancelled on every item.
                if (activity.audioService != null) {
                    boolean playingThisList = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    AudioItem playingAudio = playingThisList ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int itemCount = activity.playlist.size();
                    for (int i = 0; i < itemCount && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String cacheUri = item.uri;
                            boolean isPlayingItem = item.matches(playingAudio);

                            if (activity.audioCacheService.containsItem(cacheUri)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(cacheUri);
                                // A cached flag is dropped when caching is off or the file is
                                // gone. A DOWNLOADED item is flagged as cached when its file
                                // exists and is reset to NONE when it does not.
                                if (cacheItem.cached) {
                                    boolean cacheExists = cachingEnabled && activity.cacheFileExists(cacheItem.fileName);
                                    if (!cacheExists) {
                                        activity.audioCacheService.setItemFlag(cacheUri, false);
                                        refreshList = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean cacheExists = cachingEnabled && activity.cacheFileExists(cacheItem.fileName);
                                    if (cacheExists) {
                                        activity.audioCacheService.setItemFlag(cacheUri, true);
                                    } else {
                                        activity.audioCacheService.setItemStatus(cacheUri, CacheItem.CacheState.NONE);
                                    }
                                    refreshList = true;
                                }

                                CacheItem.CacheState cacheStatus = cacheItem.state;
                                if (autoDownloading && cacheStatus == CacheItem.CacheState.QUEUED) {
                                    if (item.isRemote() && !item.type.isLiveStream()) {
                                        activity.audioCacheService.download(item.uri);
                                    }
                                } else if (cacheStatus == CacheItem.CacheState.PLAYING || cacheStatus == CacheItem.CacheState.STREAMING) {
                                    if (!playingThisList || !isPlayingItem) {
                                        activity.audioCacheService.setItemStatus(cacheUri, CacheItem.CacheState.STOPPED);
                                        refreshList = true;
                                    }
                                }
                            }

                            if (playingThisList && isPlayingItem) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService.setItemStatus(cacheUri, CacheItem.CacheState.STREAMING);
                                    } else {
                                        activity.audioCacheService.setItemStatus(cacheUri, CacheItem.CacheState.PLAYING);
                                    }
                                    refreshList = true;
                                } else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.setItemStatus(cacheUri, CacheItem.CacheState.PAUSED);
                                    refreshList = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a service only the file checks run; no download or playback status
                    // is changed.
                    int itemCount = activity.playlist.size();
                    for (int i = 0; i < itemCount && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String cacheUri = item.uri;

                            if (activity.audioCacheService.containsItem(cacheUri)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(cacheUri);
                                if (cacheItem.cached) {
                                    boolean cacheExists = cachingEnabled && activity.cacheFileExists(cacheItem.fileName);
                                    if (!cacheExists) {
                                        activity.audioCacheService.setItemFlag(cacheUri, false);
                                        refreshList = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean cacheExists = cachingEnabled && activity.cacheFileExists(cacheItem.fileName);
                                    if (cacheExists) {
                                        activity.audioCacheService.setItemFlag(cacheUri, true);
                                    } else {
                                        activity.audioCacheService.setItemStatus(cacheUri, CacheItem.CacheState.NONE);
                                    }
                                    refreshList = true;
                                }
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService playlistCacheService = activity.audioCacheService;
            }
            return refreshList;
        }

        @Override
        protected final void onPostExecute(Object result) {
            Boolean refreshList = (Boolean) result;
            if (!isCancelled()) {
                if (refreshList) {
                    if (activity.recyclerView != null) {
                        RecyclerView.Adapter listAdapter = activity.recyclerView.getAdapter();
                        if (listAdapter != null) listAdapter.notifyDataSetChanged();
                    }
                }
            }

        }

        @Override
        protected final void onCancelled() {

        }
    }
}
