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
 * Implements View.OnClickListener for the transport and mode buttons, and the adapter's row-click
 * and context-menu callbacks; refreshPlaylistView passes this activity to the PlaylistAdapter
 * constructor as those listeners, and onCreate attaches it to each button it finds.
 */
public class Audio554069 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ContextMenuListener, PlaylistAdapter.ItemClickListener {

    private static boolean isFirstRun = true;

    /**
     * One AdConfig instance is shared by every instance of this activity because the field is
     * static; isAdEnabled asks it with this activity and the key "none" on each call, so nothing
     * is cached per instance here.
     */
    private static MivorioActivity.AdConfig appHelper = new MivorioActivity.AdConfig();

    @Override
    protected final boolean isAdEnabled() {
        return appHelper.isEnabled(this, "none");
    }

    /**
     * Mirror of the last text passed to setTrackTitle, kept even when the title view cannot be
     * found. It is saved and restored with the instance state, and several paths compare it with
     * R.string.no_track: a real title is blanked when playback stops while the placeholder is left
     * in place, and updateControls only overwrites the title when this is null or still the
     * placeholder.
     */
    private String statusText;

    /**
     * Resource id of the application name, looked up once in onCreate while it still holds -1;
     * both share paths fall back to R.string.listening_to formatted with that name when they have
     * no track text.
     */
    int appNameId = -1;

    /**
     * Pending sound request: the kind (1 ringtone, 2 notification sound, 3 alarm sound, matching
     * the context-menu group ids) and the adapter position it applies to. They survive the
     * rationale dialog, the runtime permission prompt and the system write-settings screen; -1 in
     * either field means nothing is pending, and each outcome resets both to -1.
     */
    private int permissionRequestCode = -1;
    private int permissionTrackIndex = -1;

    /**
     * Reloaded from PodcastPreferences in every onStart, so the initial STREAM value only holds
     * until the first start.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * Created on first use by showToast and then reused, so a new message replaces the text of the
     * toast already shown instead of queuing another one.
     */
    private Toast toast = null;
    /**
     * Tint for the enabled controls and for shuffle or repeat when they are on; the initial
     * 0xDFFFFFFF is white with alpha 0xDF (223 of 255). applyColors recomputes both this and
     * inactiveColor from the toolbar theme.
     */
    private int activeColor = 0xDFFFFFFF;
    /**
     * Tint for the shuffle and repeat indicators while their mode is off; applyColors starts it
     * equal to activeColor and replaces it with a theme-derived secondary color when the toolbar
     * theme attribute resolves.
     */
    private int inactiveColor = 0xDFFFFFFF;

    /**
     * Set from the binder in onServiceConnected and cleared only in onDestroy; every use checks it
     * for null because it is null before the first connection and the binder's reference may yield
     * null.
     */
    private AudioService audioService;
    private boolean audioServiceBound = false;
    /**
     * True from the bindService call in onStart or playTrack until onStop. It keeps onStart from
     * binding twice while a connection is still pending, and onStop unbinds when either this or
     * audioServiceBound is set, because bindService registered the connection even if it never
     * connected.
     */
    private boolean serviceBindRequested = false;
    /**
     * Feature switches read by onCreateItemContextMenu and onContextItemSelected. With these
     * initial values the ringtone, notification and alarm entries are not offered while the share
     * entries are; shareMenuEnabled likewise keeps the share action in the options menu.
     */
    private boolean ringtoneEnabled = false;
    private boolean notificationSoundEnabled = false;
    private boolean alarmSoundEnabled = false;
    private boolean shareContextEnabled = true;
    private boolean shareMenuEnabled = true;

    private boolean cacheServiceBound;
    /**
     * Set by cacheServiceConnection when a cache service connects. While it is null the download
     * and delete context actions fall back to starting AudioCacheService with an intent,
     * cancel-download does nothing, and AudioCacheSyncTask skips all reconciliation.
     */
    private AudioCacheService audioCacheService;

    /**
     * Set when the framework asks for a non-configuration instance during a configuration change,
     * and cleared again in onPause.
     */
    private boolean retainingInstance;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * Local broadcasts stay inside this process; the receivers below are registered with this
     * manager in onStart and unregistered in onStop.
     */
    private LocalBroadcastManager broadcastManager;

    private AudioServiceReceiver audioServiceReceiver;
    /**
     * Cancelled with interruption and dropped in onStop; the task checks isCancelled on every loop
     * step, so cancelling ends its pass over the playlist early.
     */
    private AudioCacheSyncTask cacheSyncTask;

    /**
     * Mirrors playback broadcasts from the audio service into the seek bar, time labels, play and
     * pause buttons and title. LocalBroadcastManager delivers on the main thread, so the views can
     * be touched directly here.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Every broadcast is dropped unless the service is playing this activity's playlist,
            // so playback of another list never moves these controls.
            if (!isPlayingCurrentPlaylist()) {
                return;
            }

            if ("com.mivorio.dev661033.app997082.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.mivorio.dev661033.app997082.extra.STATE");
                intent.getIntExtra("com.mivorio.dev661033.app997082.extra.PLAYER_TYPE", 0);
                // The STATE extra must carry the exact name of an AudioService.PlaybackState
                // constant. valueOf throws for any other string and for a missing extra.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);

                // Preparing resets the seek bar and time to zero and shows the service's new
                // title; Playing refreshes the whole control set through updateControls; Paused
                // starts the current-time blink; Stopped resets the position and may blank the
                // title.
                switch (state) {
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        resetCurrentTimeBlink();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;
                    case Playing:
                        updateControls();
                        updatePlayPauseButtons(true);
                        resetCurrentTimeBlink();
                        break;
                    case Paused:
                        updatePlayPauseButtons(false);
                        startCurrentTimeBlink();
                        break;
                    case Stopped:
                        // onStop sets seekBar to null, so a Stopped broadcast that arrives after a
                        // restart but before updateControls has run looks the view up again.
                        if (seekBar == null) {
                            seekBar = (SeekBar)findViewById(R.id.seekbar);
                        }
                        if (seekBar !=  null) {
                            seekBar.setProgress(0);
                        }

                        setCurrentTime("0:00");
                        updatePlayPauseButtons(false);
                        resetCurrentTimeBlink();

                        // Only a real track title is cleared on stop; when the title already shows
                        // the no_track placeholder it stays, so the placeholder is never replaced
                        // by an empty line.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    default:
                        break;
                }

                // Every state change rebinds all rows so the list shows the new playback state on
                // the affected row.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev661033.app997082.broadcast.POSITION_CHANGED".equals(action)) {
                // The position is written straight to the seek bar, whose maximum updateControls
                // sets to the service's duration, so both must be in the same units; a missing
                // extra counts as 0.
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.mivorio.dev661033.app997082.extra.SEEK_POSITION", 0);

                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormatter.format(position));
                }
            }
            else if ("com.mivorio.dev661033.app997082.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = intent.getStringExtra("com.mivorio.dev661033.app997082.extra.NOW_PLAYING_TEXT");

                // A null or empty text shows the no_track placeholder. A non-empty text that
                // arrives while the service is stopped becomes an empty string when the title
                // currently holds real text, and is shown as received when statusText is null or
                // the placeholder.
                if (text == null || text.length() == 0) {
                    text = getString(R.string.no_track);
                }
                else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped) {
                    if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        text = "";
                    }
                }
                setTrackTitle(text);
            }
            else if ("com.mivorio.dev661033.app997082.broadcast.TRACK_CHANGED".equals(action)) {
            }
            else if ("com.mivorio.dev661033.app997082.broadcast.ERROR".equals(action)) {
                // A null message leaves the title unchanged.
                String message = intent.getStringExtra("com.mivorio.dev661033.app997082.extra.ERROR_MESSAGE");

                if (message != null) {
                    setTrackTitle(message);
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

    private PlaylistManagerReceiver playlistManagerReceiver;

    /**
     * Applies results from Audio554069_PlaylistManager. The loaded or expanded playlist is not
     * carried in the intent; it is read from the manager's static getCurrentPlaylist, so when that
     * returns null the broadcast only collapses the refresh indicator.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.mivorio.dev661033.app997082.Audio554069.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Worked out before playlist is replaced below: true when the service has no
                // playlist or holds one that isSamePlaylist matches with the current one, and in
                // that case the service is later pointed at the new instance with its resume
                // position reset to 0.
                boolean playlistChanged = false;
                if (audioService != null) {
                    playlistChanged = audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist);
                }

                // The modes are read before playlist is replaced, so the new instance inherits the
                // saved shuffle and repeat choice; getRepeatMode and getPlaylistMode only fall
                // back to the old playlist when the preferences are unavailable.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                Playlist pl = Audio554069_PlaylistManager.getCurrentPlaylist();
                if (pl != null) {
                    playlist = pl;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // Gives the service the new list while keeping its current track where
                    // possible; the playlistChanged step that follows may hand it over again with
                    // a zero resume position.
                    updateServicePlaylist(playlist);

                    refreshPlaylistView();
                    updateModeIndicators();
                    // Saving sets this instance as the manager's current playlist and starts a
                    // SAVE, so the merged modes are written with the file.
                    savePlaylist();

                    if (playlistChanged) {
                        audioService.setPlaylist(playlist);
                        audioService.resumePosition = 0;
                    }

                    updateControls();
                    if (audioService != null && isPlayingCurrentPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
                        startCurrentTimeBlink();
                    }
                }
                // Runs whether or not a playlist came back, so the refresh indicator does not stay
                // expanded after a load result.
                stopRefreshing();
            }
            else if ("com.mivorio.dev661033.app997082.Audio554069.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No usable saved copy was loaded, so the list is expanded from the resource
                // arrays instead; that reply comes back as PLAYLIST_EXPANDED.
                expandPlaylist();
            }
            else if ("com.mivorio.dev661033.app997082.Audio554069.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same handling as PLAYLIST_LOADED except that nothing is saved and the controls
                // are not refreshed here; expandPlaylist already asked the manager to save after
                // expanding.
                boolean playlistChanged = false;
                if (audioService != null) {
                    playlistChanged = audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist);
                }

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                Playlist pl = Audio554069_PlaylistManager.getCurrentPlaylist();
                if (pl != null) {
                    playlist = pl;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    updateServicePlaylist(playlist);

                    refreshPlaylistView();
                    updateModeIndicators();

                    if (playlistChanged) {
                        audioService.setPlaylist(playlist);
                        audioService.resumePosition = 0;
                    }
                }
                stopRefreshing();
            }
            else if ("com.mivorio.dev661033.app997082.Audio554069.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            }
            else if ("com.mivorio.dev661033.app997082.Audio554069.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The status extra must name a PlaylistStatus constant, since valueOf throws for
                // any other string; a missing extra is ignored. Save and load errors return at
                // once and leave the refresh indicator as it is, and only an expand error
                // collapses it.
                String statusName = intent.getStringExtra("com.mivorio.dev661033.app997082.PlaylistManager.extra.STATUS");
                if (statusName != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);
                    switch (status) {
                        case ERROR_SAVING:
                            return;
                        case ERROR_LOADING:
                            return;
                        case ERROR_EXPANDING:
                            stopRefreshing();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    private SetRingtoneReceiver setRingtoneReceiver;

    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.mivorio.dev661033.app997082.SetRingtoneService.RINGTONE_SET".equals(action)) {
            }
            else if ("com.mivorio.dev661033.app997082.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * On connection the activity and the service settle on one playlist. A service with no or an
     * empty list adopts this activity's list; a service already holding the same list wins, and
     * the activity and adapter switch to the service's instance so both share one current index
     * and player state; a service holding a different list keeps it.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            // The binder must be the app's ServiceBinder; its serviceReference may return null,
            // which leaves audioService null and skips the reconciliation below while the
            // connection is still marked bound.
            ServiceBinder binder = (ServiceBinder) iBinder;
            audioService = (AudioService) binder.serviceReference.get();
            audioServiceBound = true;

            // Controls first show the connected state; if the service is paused on this list the
            // current-time label starts blinking right away.
            updateControls();
            if (audioService != null && isPlayingCurrentPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
                startCurrentTimeBlink();
            }

            if (playlist != null && audioService != null) {
                Playlist audioServicePlaylist = audioService.getPlaylist();
                // Example: a service whose list has 0 items receives this one with resume position
                // 0 and auto-resume off, so it does not continue an earlier position when playback
                // later starts.
                if (audioServicePlaylist == null || audioServicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.resumePosition = 0;
                    audioService.setAutoResume(false);
                } else if (playlist.isSamePlaylist(audioServicePlaylist)) {
                    playlist = audioServicePlaylist;

                    audioService.resumePosition = 0;
                    audioService.setAutoResume(false);

                    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(audioServicePlaylist);
                    }
                }

                // A track index from the launch intent's AutoPlayTrack extra is played here once
                // both the playlist and the service exist, then cleared so a later reconnect does
                // not play it again; without one, a pending start plays track 0. Unlike
                // refreshPlaylistView, this path plays whatever the service is doing.
                if (autoPlayTrackIndex >= 0) {
                    playTrack(autoPlayTrackIndex);
                    autoPlayTrackIndex = -1;
                    startPlaybackPending = false;
                } else if (startPlaybackPending) {
                    playTrack(0);
                    startPlaybackPending = false;
                }
            }

            updateModeIndicators();
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            // Only the bound flag is cleared; audioService keeps its last reference until
            // onDestroy, so a null check alone does not show whether the service is still
            // connected.
            audioServiceBound = false;
        }
    };

    /**
     * Request to start track 0 once both a playlist and the service are available; onCreate clears
     * it, and onServiceConnected and refreshPlaylistView both consume it.
     */
    private boolean startPlaybackPending;

    /**
     * True when the track list must be produced by the playlist manager instead of being built
     * directly from the resource arrays. It is saved with the instance state and decides whether
     * onRestart reloads or re-expands the list and whether onStop saves it.
     */
    private boolean playlistIsExpandable;

    /**
     * On connection the cache service is pointed at "audio_cache.dat" and the entries of
     * "Audio554069_cache.dat" are merged into it; the calls assume the binder yields a non-null
     * AudioCacheService. Disconnection clears the bound flag and cacheHelper.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            ServiceBinder binder = (ServiceBinder) iBinder;
            audioCacheService = (AudioCacheService) binder.serviceReference.get();
            cacheServiceBound = true;

            audioCacheService.setCurrentCache("audio_cache.dat");
            audioCacheService.mergeCache("Audio554069_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            cacheServiceBound = false;
            cacheHelper = null;
        }
    };

    private SeekBar seekBar;

    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * Phase of the blink: when true the next tick shows the current-time label, when false it
     * hides it, and each tick flips the phase.
     */
    private boolean titleBlinkOn = false;

    /**
     * Blinks the current-time label while playback is paused; started by startCurrentTimeBlink and
     * stopped by resetCurrentTimeBlink, which also forces the label visible so it does not stay
     * hidden after a resume or a stop.
     */
    private BlinkTimer titleBlinker = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView == null) {
                return;
            }
            if (titleBlinkOn) {
                currentTimeView.setVisibility(View.VISIBLE);
            } else {
                currentTimeView.setVisibility(View.INVISIBLE);
            }
            titleBlinkOn = !titleBlinkOn;
        }
    });

    /**
     * Created during construction on the main thread, so runnables posted from task callbacks in
     * showTrackInfo and onPrepareDialog run on the UI thread.
     */
    private final Handler handler = new Handler();

    /**
     * Polls the service and reschedules itself on the seek bar every 1000 ms while the service
     * reports playing; it stops once playback ends, the service is gone, or seekBar is null after
     * onStop. A position of -1 is written to the seek bar unchanged while the label shows 0:00.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService == null) {
                return;
            }
            if (seekBar != null) {
                int position = audioService.getPosition();
                if (position != -1) {
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormatter.format(position));
                } else {
                    seekBar.setProgress(position);
                    setCurrentTime("0:00");
                }
                boolean isPlaying = audioService.isPlaying();
                if (isPlaying) {
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            }
        }
    };

    /**
     * State of the track-info dialog (id 2) and its pending request (progress dialog id 3); the
     * strings and the scroll offset are saved in onSaveInstanceState so the dialog can be filled
     * again after recreation.
     */
    boolean showingTrackInfo;
    private View trackInfoView;

    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    /**
     * Item whose info is being fetched; non-null only while a request is pending, and its presence
     * in the saved state marks a request that was still in progress when onCreate restores it.
     */
    AudioItem trackInfoItem;
    TrackInfoTask infoTask;
    /**
     * Uri of the last stream whose metadata request failed with code -1 or -3. isNewHtml compares
     * against it, so asking again for the same stream shows the item's own data without a new
     * request; it survives recreation through the instance state.
     */
    volatile String lastBadHtml;

    private PlaylistLoadTask cacheHelper;

    /**
     * Adapter position requested by the launch intent, -1 for none; consumed by whichever of
     * onServiceConnected and refreshPlaylistView first sees both a playlist and the service.
     */
    private int autoPlayTrackIndex = -1;
    private int displayRotation = -1;

    /**
     * Set when startRefreshing runs before the options menu exists, so onCreateOptionsMenu can
     * start the indicator then. needRefreshAction decides whether the refresh item stays in the
     * menu at all, and both survive recreation through the instance state.
     */
    private boolean startProgressWhenReady;
    private boolean needRefreshAction;
    /**
     * The kept refresh item, or null when the menu was built without it or not built yet;
     * startRefreshing and stopRefreshing only reach the action view through it.
     */
    private MenuItem refreshMenuItem;

    /**
     * The list shown by the adapter. It is replaced by the manager's loaded or expanded list, or
     * by the service's own instance when both hold the same playlist.
     */
    private Playlist playlist;

    @Override
    public final String[] getActivityClasses() {
       return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected final String getActivityType() {
        return "Audio";
    }

    @Override
    protected final String getActivityTitle() {
        return getString(R.string.Audio554069_activity_title);
    }

    @Override
    protected final void setContentLayout() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Reloads the base class ads first, then the one placed inside contentAdLayout.
     */
    @Override
    public final void reloadAds() {
        super.reloadAds();

        AdHelper.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Obtained here because onStart registers all receivers with it.
        broadcastManager = LocalBroadcastManager.getInstance(this);

        setActivityTitle(R.string.Audio554069_activity_title);

        // The controls layout replaces the stub. An inflated id of View.NO_ID leaves the id
        // given in the layout itself untouched.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);

            View inflated = null;
            stub.setInflatedId(View.NO_ID);
            inflated = stub.inflate();
            if (inflated == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // Play and pause are kept in fields so updatePlayPauseButtons can switch between them; the
        // other buttons only need this activity as click listener, and any button missing from the
        // layout is skipped.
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
        ImageButton prev = (ImageButton) findViewById(R.id.prev);
        if (prev != null) {
            prev.setOnClickListener(this);
        }
        ImageButton next = (ImageButton) findViewById(R.id.next);
        if (next != null) {
            next.setOnClickListener(this);
        }
        ImageButton shuffle = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffle != null) {
            shuffle.setOnClickListener(this);
        }
        ImageButton repeat = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeat != null) {
            repeat.setOnClickListener(this);
        }

        recyclerView = (RecyclerView)findViewById(R.id.recycler);

        // this is set if the content of the recyclerview does not change the layout size
        // of the recyclerview
        recyclerView.setHasFixedSize(true);

        // use a linear layout manager
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (appNameId == -1) {
            appNameId = AppInfo.getAppNameResId(this);
        }

        // True when the saved state holds an item whose info was still being fetched; together
        // with showingTrackInfo it changes the maximum age used when loading the playlist below.
        boolean gettingTrackInfo = false;
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");

            trackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (trackInfoItem != null) {
                gettingTrackInfo = true;
            }

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            // The saved title is shown at once so it survives rotation before the service
            // reconnects and sends new text.
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistIsExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        // Launch extras are read only on a fresh start; after recreation autoPlayTrackIndex stays
        // -1, so a rotation does not start the requested track again.
        if (intent != null && savedInstanceState == null) {
            autoPlayTrackIndex = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        startPlaybackPending = false;
        // When the manager is idle there are two paths. A non-expandable list is built here from
        // the files, titles, descriptions and types arrays, with folder "Audio554069/playlist_15",
        // the saved modes and the class name as its id, and shown at once. An expandable one is
        // requested from the manager and arrives later through PlaylistManagerReceiver.
        if (!Audio554069_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistIsExpandable = Playlist.isExpandable(this, R.array.Audio554069_track_types, R.array.Audio554069_track_files);
            if (!playlistIsExpandable) {
                Playlist.PlaylistBuilder playlistExpander = new Playlist.PlaylistBuilder(this);
                playlistExpander.folder = "Audio554069/playlist_15";
                playlistExpander = playlistExpander.addTracks(this,
                        R.array.Audio554069_track_files,
                        R.array.Audio554069_track_titles,
                        R.array.Audio554069_track_descriptions,
                        R.array.Audio554069_track_types);
                playlistExpander.source = Playlist.PlaylistSource.AUTOMATIC;
                playlistExpander.shuffleMode = getPlaylistMode();
                playlistExpander.repeatMode = getRepeatMode();
                playlistExpander.id = getClass().getName();

                playlist = playlistExpander.build();
                refreshPlaylistView();
            } else {
                needRefreshAction = true;
                if (!gettingTrackInfo && !showingTrackInfo) {
                    // 1000 * 60 * 60 * 24 is 86,400,000 ms, so a saved list up to one day old is
                    // accepted; when a track-info dialog is open or pending, 0 is passed as the
                    // maximum age instead.
                    loadPlaylist(1000 * 60 * 60 * 24);
                } else {
                    loadPlaylist(0);
                }
            }
        } else {
            // The manager is still busy with earlier work. On a fresh start the expandable flag
            // and the refresh action are computed here; after recreation both come from the saved
            // state, and the refresh indicator is started again while the work is pending.
            if (savedInstanceState == null) {
                needRefreshAction = playlistIsExpandable = Playlist.isExpandable(this, R.array.Audio554069_track_types, R.array.Audio554069_track_files);
            }

            if (Audio554069_PlaylistManager.isLoadingOrExpanding(this)) {
                startRefreshing();
            }
        }

        // Hardware volume keys then adjust the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdHelper.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // Initialize display
        WindowManager wm = (WindowManager) getSystemService(WINDOW_SERVICE);
        // The current rotation is recorded only when a default display is available; otherwise
        // displayRotation keeps -1.
        Display display = wm.getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // -1 asks applyColors to derive the tint from the toolbar theme.
        applyColors(-1);
    }

    /**
     * A color of -1 means derive activeColor from the toolbar theme's text color; opaque white,
     * 0xFFFFFFFF, equals -1 as an int and is treated the same way. If the theme attribute does not
     * resolve, activeColor keeps its previous value. Play, pause, previous, next, the title and
     * both time labels get activeColor, while shuffle and repeat start with inactiveColor until
     * their update methods recolor them by mode.
     */
    private void applyColors(int color) {
        if (color == -1) {
            int attrId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (attrId != 0) {
                activeColor = ThemeUtils.getControlColor(ThemeUtils.getTextColor(this, attrId));
            }
        } else {
            activeColor = color;
        }

        inactiveColor = activeColor;

        int attrId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (attrId != 0) {
            inactiveColor = ThemeUtils.getSecondaryColor(ThemeUtils.getTextColor(this, attrId), activeColor);
        }

        ImageView imageView;
        TextView textView;

        imageView = (ImageView) findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView) findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(activeColor);
        }

        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(activeColor);
        }

        imageView = (ImageView) findViewById(R.id.prev);
        if (imageView != null) {
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView) findViewById(R.id.next);
        if (imageView != null) {
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (imageView != null) {
            imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        textView = (TextView) findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(activeColor);
        }
    }

    /**
     * Background applied to the controls bar; only replaced when a color other than -1 arrives.
     */
    int controlsBackgroundColor;

    /**
     * A color of -1 leaves the controls background unchanged; the text color goes to applyColors,
     * where the same -1 rule applies.
     */
    @Override
    protected final void onToolbarColorsChanged(int color, int textColor) {
        if (color != -1) {
            controlsBackgroundColor = color;
            LinearLayout layout = (LinearLayout)findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(controlsBackgroundColor);
            }
        }

        applyColors(textColor);
    }

    /**
     * Lowercases the type name, giving "audio_event".
     */
    private static String getEventKey() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Binding happens once per start: the intent carries the START action and player type 0, and
     * BIND_AUTO_CREATE creates the service if it is not running. Receivers are registered only
     * while their fields are null, and onStop unregisters and nulls them, so each start and stop
     * pair registers each receiver exactly once.
     */
    @Override
    public void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);
        if (!audioServiceBound && !serviceBindRequested) {
            serviceBindRequested = true;

            Intent intent = new Intent("com.mivorio.dev661033.app997082.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.mivorio.dev661033.app997082.extra.PLAYER_TYPE", 0);

            bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }
        if (audioServiceReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev661033.app997082.broadcast.STATE_CHANGED");

            intentFilter.addAction("com.mivorio.dev661033.app997082.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.mivorio.dev661033.app997082.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.mivorio.dev661033.app997082.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.mivorio.dev661033.app997082.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();

            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
            }
        }
        if (setRingtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev661033.app997082.SetRingtoneService.RINGTONE_SET");

            intentFilter.addAction("com.mivorio.dev661033.app997082.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                broadcastManager.registerReceiver(setRingtoneReceiver, intentFilter);
            }
        }
        if (playlistManagerReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev661033.app997082.Audio554069.PlaylistManager.broadcast.PLAYLIST_LOADED");

            intentFilter.addAction("com.mivorio.dev661033.app997082.Audio554069.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.mivorio.dev661033.app997082.Audio554069.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.mivorio.dev661033.app997082.Audio554069.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.mivorio.dev661033.app997082.Audio554069.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                broadcastManager.registerReceiver(playlistManagerReceiver, intentFilter);
            }
        }

        // This usually runs before the service has connected and so shows the idle state;
        // onServiceConnected calls it again once the service is known.
        updateControls();
    }

    /**
     * Only for an expandable list: after the manager reports EXPANDED the list is expanded again,
     * after SAVED it is reloaded with a one-day maximum age, and any other status leaves the list
     * as it is.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistIsExpandable) {
            AdHelper.refresh();

            PlaylistStatus status = Audio554069_PlaylistManager.getStatus(this);

            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(1000 * 60 * 60 * 24);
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
     * Saves the first fully visible row, the player state and the current index to the activity's
     * preferences so refreshPlaylistView can scroll back later.
     */
    @Override
    public void onPause() {
        super.onPause();

        saveListState();
        retainingInstance = false;
    }

    /**
     * Teardown mirrors onStart: the list is saved unless the manager is already saving or
     * expanding, the sync task is cancelled, the service is unbound and the three receivers are
     * unregistered. The title view and seek bar references are dropped so the next start looks
     * them up again.
     */
    @Override
    public void onStop() {
        super.onStop();

        if (playlistIsExpandable) {
            if (!Audio554069_PlaylistManager.isSavingOrExpanding(this)) {
                savePlaylist();
            }
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // unbindService is also called when only a bind was requested, since bindService
        // registered the connection; both flags are cleared so the next onStart binds again.
        if (audioServiceBound || serviceBindRequested) {
            unbindService(audioServiceConnection);

            audioServiceBound = false;
            serviceBindRequested = false;
        }
        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (setRingtoneReceiver != null) {
            broadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if (playlistManagerReceiver != null) {
            broadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        trackTitleView = null;
        seekBar = null;
        resetCurrentTimeBlink();
        // Only the indicator is collapsed; onCreate and onRestart ask the manager for its status
        // later instead of relying on it.
        stopRefreshing();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * A running info task is cancelled with interruption before the base class tears the activity
     * down.
     */
    @Override
    public void onDestroy() {
        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }
        trackInfoItem = null;
        audioService = null;

        super.onDestroy();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;

        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * The scroll offset is read from the dialog only while it is showing; otherwise the key is
     * absent and onCreate reads 0. The pending item is written only while a request is
     * outstanding, which is how onCreate recognizes an interrupted request.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (trackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", trackInfoItem);
        }

        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo) {
            if (trackInfoView != null) {
                View scrollview = trackInfoView.findViewById(R.id.scrollview);
                if (scrollview != null) {
                    trackInfoScrollY = scrollview.getScrollY();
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

        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistIsExpandable);

        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * The manager is seeded through its static setCurrentPlaylist with a playlist that carries the
     * folder, modes and id but no tracks, then receives the ids of the four resource arrays and
     * the file name "Audio554069_playlist.json", with saving after expanding turned on. The reply
     * arrives as PLAYLIST_EXPANDED or ERROR, and the refresh indicator runs until then.
     */
    private void expandPlaylist() {
        Intent intent;

        intent = new Intent("com.mivorio.dev661033.app997082.Audio554069.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio554069_PlaylistManager.class);

        Playlist.PlaylistBuilder playlistExpander = new Playlist.PlaylistBuilder(this);
        playlistExpander.folder = "Audio554069/playlist_15";
        playlistExpander.source = Playlist.PlaylistSource.AUTOMATIC;
        playlistExpander.shuffleMode = getPlaylistMode();
        playlistExpander.repeatMode = getRepeatMode();
        playlistExpander.id = getClass().getName();

        Audio554069_PlaylistManager.setCurrentPlaylist(playlistExpander.build());

        intent.putExtra("com.mivorio.dev661033.app997082.PlaylistManager.extra.FILES_RES_ID", R.array.Audio554069_track_files);
        intent.putExtra("com.mivorio.dev661033.app997082.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio554069_track_titles);
        intent.putExtra("com.mivorio.dev661033.app997082.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio554069_track_descriptions);
        intent.putExtra("com.mivorio.dev661033.app997082.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio554069_track_types);
        intent.putExtra("com.mivorio.dev661033.app997082.PlaylistManager.extra.FILENAME", "Audio554069_playlist.json");
        intent.putExtra("com.mivorio.dev661033.app997082.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        startRefreshing();
    }

    /**
     * The adapter is created once, with this activity as click and context-menu listener, and
     * later calls only swap its playlist. The scroll position stored by saveListState is restored
     * on every call.
     */
    private void refreshPlaylistView() {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            PlaylistAdapter adapter;

            adapter = new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio554069);
            recyclerView.setAdapter(adapter);
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        restoreListPosition();

        if (playlist != null && audioService != null) {
            // A requested track starts only when the service is stopped, or paused on a different
            // playlist; if it is playing or paused on this same list the request is dropped.
            // Either way it is cleared, so it runs at most once.
            if (autoPlayTrackIndex >= 0) {
                boolean isSamePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !isSamePlaylist)) {
                    // force playback to start
                    playTrack(autoPlayTrackIndex);
                }
                autoPlayTrackIndex = -1;
                startPlaybackPending = false;
            } else if (startPlaybackPending) {
                boolean isSamePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !isSamePlaylist)) {
                    // force playback to start
                    playTrack(0);
                }
                startPlaybackPending = false;
            }
        }
    }

    /**
     * Negative positions, such as RecyclerView.NO_POSITION (-1) for a row that is being removed,
     * are ignored.
     */
    @Override
    public final void onItemClick(int adapterPosition) {
        if (adapterPosition < 0) {
            return;
        }
        playTrack(adapterPosition);

        getEventKey();
        getString(R.string.Audio554069_activity_title);
    }

    /**
     * The playlist's current index moves first, so even when the adapter has no item at that
     * position the selection changes before the method returns without playing. With a service, it
     * gets this playlist, resume position 0 and auto-resume off, then a play intent with the track
     * index; without a service nothing is sent.
     */
    private void playTrack(int adapterPosition) {
        if (playlist != null) {
            playlist.setCurrentIndex(adapterPosition);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem audioItem = adapter != null ? adapter.getItem(adapterPosition) : null;
        if (audioItem == null) {
            return;
        }

        if (audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.resumePosition = 0;
            audioService.setAutoResume(false);

            // Start playing
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());

            intent.putExtra("com.mivorio.dev661033.app997082.extra.TRACK_INDEX", adapterPosition);
            startService(intent);

            // Dropping the cached title view makes the next setTrackTitle look it up again.
            trackTitleView = null;

            // Bind to the audio service players
            if (!audioServiceBound) {
                // Not bound yet: the same play intent is used to bind, and onServiceConnected
                // refreshes the controls once it connects; when already bound they are refreshed
                // right away.
                serviceBindRequested = true;
                bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
            }
            else {
                updateControls();
            }
        }
    }

    /**
     * Named preference file for the shuffle and repeat modes, separate from the per-activity file
     * used by saveListState and restoreListPosition.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.mivorio.dev661033.app997082.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * The mode is applied to the service, the local playlist and the indicator, then stored by
     * name under REPEAT_MODE; commit writes synchronously, so the value is stored before the
     * optional toast appears.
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
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Switching to SHUFFLE reshuffles the local playlist; the service's playlist is reshuffled
     * only when its order differs from the local one, so when both fields hold the same instance
     * it is not shuffled twice. Switching to SEQUENTIAL only changes the mode flags here.
     */
    private void setPlaylistMode(Playlist.ShuffleMode shuffleMode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        Playlist audioPlaylist = null;
        if (audioService != null) {
            audioPlaylist = audioService.getPlaylist();
        }
        if (audioPlaylist != null) {
            audioPlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                boolean similar = playlist != null ? audioPlaylist.hasSameOrder(playlist) : false;
                if (!similar) {
                    audioPlaylist.shuffle();
                }
            }
        }

        updateShuffleIndicator(shuffleMode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * The stored preference wins. Because loadSavedRepeatMode defaults to OFF, it returns null
     * only when getPrefs returns null, and only then does the chain fall back to the playlist, the
     * service and finally OFF.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = loadSavedRepeatMode();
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
     * Same order as getRepeatMode: stored value first, then playlist, service and SEQUENTIAL, with
     * the fallbacks reached only when the preferences are unavailable.
     */
    private Playlist.ShuffleMode getPlaylistMode() {
        Playlist.ShuffleMode mode = loadSavedPlaylistMode();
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
     * valueOf throws IllegalArgumentException when the stored string is not the name of a
     * RepeatMode constant; a missing key yields OFF.
     */
    private Playlist.RepeatMode loadSavedRepeatMode() {
        Playlist.RepeatMode repeatMode = null;

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            repeatMode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }
        return repeatMode;
    }

    /**
     * Same rule as for repeat: a stored name that is not a ShuffleMode constant throws, and a
     * missing key yields SEQUENTIAL.
     */
    private Playlist.ShuffleMode loadSavedPlaylistMode() {
        Playlist.ShuffleMode shuffleMode = null;

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            shuffleMode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        return shuffleMode;
    }

    /**
     * Scrolls to the row stored as listIndex, or to the top when nothing was stored.
     */
    private void restoreListPosition() {
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            int listIndex;

            listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    /**
     * When no row is fully visible, findFirstCompletelyVisibleItemPosition returns -1, which is
     * stored as 0. Nothing is saved while there is no layout manager.
     */
    private void saveListState() {
        int listIndex;

        if (layoutManager != null) {
            listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == -1) {
                listIndex = 0;
            }
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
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

    /**
     * Share is pinned as an always-visible action with its icon when enabled and removed
     * otherwise. The refresh item is kept only when needRefreshAction is set; its reference is
     * stored for startRefreshing, and a start requested before the menu existed is carried out
     * now.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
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

        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                startRefreshing();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.createOptionsMenu(inflater, menu);
    }

    /**
     * Checks the submenu entries for the current modes each time the menu opens. Any shuffle mode
     * other than SEQUENTIAL checks "on"; for repeat, OFF and any mode not listed check "off".
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // select the current mode
        MenuItem shuffle = menu.findItem(R.id.shuffle_mode);
        if (shuffle != null) {
            SubMenu subMenu = shuffle.getSubMenu();
            if (subMenu != null) {
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                int modeId = shuffleMode == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                MenuItem item = subMenu.findItem(modeId);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        MenuItem repeat = menu.findItem(R.id.repeat_mode);
        if (repeat != null) {
            SubMenu subMenu = repeat.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int modeId = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case ONE_TRACK:
                        modeId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        modeId = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                MenuItem item = subMenu.findItem(modeId);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Only handled items stop here; the shuffle items leave handled false, so the base class also
     * receives them after the mode is set, and the repeat items count as handled only when a
     * playlist exists.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;

        switch (item.getItemId()) {
            case R.id.goto_current_track:
                if (playlist != null && playlist.getCurrentIndex() != -1) {
                    layoutManager.scrollToPosition(playlist.getCurrentIndex());
                } else {
                    Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                }
                handled = true;
                break;
            // With a current track in the service, the text is R.string.listening_to formatted
            // with the now-playing text, followed by a space and the uri when the item is remote.
            // Otherwise the playlist's current item goes through buildShareText, and an empty
            // result falls back to the application name.
            case R.id.share: {
                String text = "";

                if (audioService != null && audioService.hasCurrentTrack()) {
                    String trackName = audioService.getNowPlayingText();
                    if (trackName != null && trackName.length() > 0 && !trackName.equals(getString(R.string.no_track))) {
                        text = getString(R.string.listening_to, trackName);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isRemote()) {
                        if (text.length() > 0) {
                            text += " ";
                        }
                        text += currentItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    text = buildShareText(playlist.getCurrentItem());
                }
                if (text.length() == 0) {
                    text = getString(R.string.listening_to, AppInfo.getAppName(this, appNameId));
                }
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, text);
                startActivity(intent);

                handled = true;
                break;
            }
            case R.id.refresh: {
                // The scroll position is stored before expanding so refreshPlaylistView can return
                // to it when the expanded playlist arrives.
                saveListState();
                expandPlaylist();

                getEventKey();
                getString(R.string.Audio554069_activity_title);
                handled = true;
                break;
            }
            case R.id.shuffle_mode_off:
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.shuffle_mode_on:
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                handled = true;
                break;
            default:
                break;
        }

        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * Shared gate for the control updates: true only when the service and a playlist both exist
     * and isSamePlaylist matches the service's playlist with this one.
     */
    private boolean isPlayingCurrentPlaylist() {
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Each entry's group id names the action and its item id carries the adapter position, which
     * onContextItemSelected decodes. Track info (group 6) is added only when the item exists, and
     * the ringtone entry also needs a telephony device.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int adapterPosition) {
        if (playlist != null && playlist.isValidIndex(adapterPosition)) {
            AudioItem item = playlist.getItem(adapterPosition);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, adapterPosition, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneEnabled && hasTelephony()) {
                menu.add(1, adapterPosition, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationSoundEnabled) {
                menu.add(2, adapterPosition, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmSoundEnabled) {
                menu.add(3, adapterPosition, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareContextEnabled) {
                menu.add(4, adapterPosition, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Positions arrive as item ids, so -1 goes straight to the base class. Groups 1 to 3 first
     * ensure the write-settings right, then the storage permission, then set the sound, using the
     * group id as the request code. Every group listed below returns true even when a check stops
     * it from doing anything.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int adapterPosition = item.getItemId();
        if (adapterPosition == -1) {
            return super.onContextItemSelected(item);
        }
        int groupId = item.getGroupId();

        switch (groupId) {
            case 1:
                if (ringtoneEnabled) {
                    if (canWriteSettings()) {
                        requestStoragePermission(1, adapterPosition);
                    } else {
                        requestWriteSettings(1, adapterPosition);
                    }
                }
                break;
            case 2:
                if (notificationSoundEnabled) {
                    if (canWriteSettings()) {
                        requestStoragePermission(2, adapterPosition);
                    } else {
                        requestWriteSettings(2, adapterPosition);
                    }
                }
                break;
            case 3:
                if (alarmSoundEnabled) {
                    if (canWriteSettings()) {
                        requestStoragePermission(3, adapterPosition);
                    } else {
                        requestWriteSettings(3, adapterPosition);
                    }
                }
                break;
            case 4:
                Intent shareIntent = null;

                if (shareContextEnabled) {
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(adapterPosition);
                        if (audioItem != null) {
                            String shareText;

                            shareText = buildShareText(audioItem);

                            if (shareText.length() == 0) {
                                shareText = getString(R.string.listening_to, AppInfo.getAppName(this, appNameId));
                            }

                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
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
            // Storing the item and showing dialog 3 starts the fetch, because onPrepareDialog for
            // that id launches the info task.
            case 6:
                if (playlist != null) {
                    AudioItem trackInfoItem = playlist.getItem(adapterPosition);
                    if (trackInfoItem != null) {
                        this.trackInfoItem = trackInfoItem;

                        showDialog(3);
                    }
                }
                break;
            // Download with autoplay for a remote, non-live item. Two PendingIntents are built:
            // one that plays this track in AudioService with the playlist id, manager action
            // prefix and title, and one that reloads the playlist file. Each gets its own request
            // code from IdGenerator so the system does not match them with earlier ones for other
            // tracks. The play intent is handed to the cache service, bound or started.
            case 11:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(adapterPosition);
                    if (audioItem != null && audioItem.isRemote() && !audioItem.type.isLiveStream()) {
                        int requestCode = IdGenerator.next();
                        Playlist playlist = this.playlist;
                        String title = audioItem.title;

                        Intent playIntent = new Intent("com.mivorio.dev661033.app997082.audio.action.PLAY", null, this, AudioService.class);
                        playIntent.putExtra("com.mivorio.dev661033.app997082.extra.TRACK_INDEX", adapterPosition);
                        playIntent.putExtra("com.mivorio.dev661033.app997082.extra.PLAYER_TYPE", 0);

                        if (playlist != null) {
                            playIntent.putExtra("com.mivorio.dev661033.app997082.extra.PLAYLIST_ID", playlist.id);
                        }

                        playIntent.putExtra("com.mivorio.dev661033.app997082.extra.PLAYLIST_MANAGER_PREFIX", Audio554069_PlaylistManager.getActionPrefix());

                        if (title != null && !title.isEmpty()) {
                            playIntent.putExtra("com.mivorio.dev661033.app997082.extra.TITLE", title);
                        }
                        Intent loadIntent = Audio554069_PlaylistManager.createLoadIntent(this, "Audio554069_playlist.json");
                        playIntent.putExtra("com.mivorio.dev661033.app997082.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));

                        PendingIntent autoPlayIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                        if (autoPlayIntent != null) {
                            if (audioCacheService != null) {
                                audioCacheService.startDownload(audioItem.uri, false, true, autoPlayIntent);
                            } else {
                                Intent intent = new Intent("com.mivorio.dev661033.app997082.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev661033.app997082.extra.FROM_URI", audioItem.uri);
                                intent.putExtra("com.mivorio.dev661033.app997082.extra.AUTOPLAY", true);
                                intent.putExtra("com.mivorio.dev661033.app997082.extra.AUTOPLAY_INTENT", autoPlayIntent);
                                startService(intent);
                            }

                            getEventKey();
                            getString(R.string.Audio554069_activity_title);
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            case 12:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(adapterPosition);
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
            case 13:
                // Cancelling needs the bound cache service; without it nothing happens.
                if (playlist != null && audioCacheService != null) {
                    AudioItem audioItem = playlist.getItem(adapterPosition);
                    if (audioItem != null) {
                        audioCacheService.cancelDownload(audioItem.uri);
                    }
                }
                break;
            case 14:
            case 15: {
                playTrack(adapterPosition);

                getEventKey();
                getString(R.string.Audio554069_activity_title);
                break;
            }
            // Pause (16) and stop (17) act only when the row is the current track of the playlist
            // the service is playing.
            case 16:
                if (audioService != null && playlist != null) {
                    boolean isSamePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                    if (isSamePlaylist && playlist.isCurrentIndex(adapterPosition)) {
                        audioService.resumePosition = 0;
                        audioService.setAutoResume(false);
                        startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                    }
                }
                break;
            case 17:
                if (audioService != null && playlist != null) {
                    boolean isSamePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                    if (isSamePlaylist && playlist.isCurrentIndex(adapterPosition)) {
                        audioService.resumePosition = 0;
                        audioService.setAutoResume(false);
                        startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                    }
                }
                break;
            // Restart: for the current track the service seeks to 0 and the cached progress is
            // reset; for any other row only the cached progress is reset, and only with a bound
            // cache service. The rows are redrawn whenever something was reset.
            case 18:
                if (audioService != null && playlist != null) {
                    boolean isSamePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                    boolean refreshList = false;
                    if (isSamePlaylist && playlist.isCurrentIndex(adapterPosition)) {
                        audioService.resumePosition = 0;
                        audioService.setAutoResume(false);
                        audioService.seekTo(0);
                        if (audioCacheService != null) {
                            audioCacheService.setItemProgress(playlist.getUri(adapterPosition), 0);
                        }
                        refreshList = true;
                    } else {
                        // not playing, so just reset progress if needed
                        if (audioCacheService != null) {
                            audioCacheService.setItemProgress(playlist.getUri(adapterPosition), 0);
                            refreshList = true;
                        }
                    }
                    if (refreshList) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            // Deletes the cached file through the bound service or, without one, through a DELETE
            // intent to AudioCacheService.
            case 19:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(adapterPosition);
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
                return super.onContextItemSelected(item);
        }
        return true;
    }

    /**
     * The request is kept in fields because the permission callbacks carry only the request code.
     * Without the permission, a rationale dialog comes first when the system suggests one; its OK
     * button requests the permission with the stored code (1 to 3) so onRequestPermissionsResult
     * can pick the sound type. With the permission already granted the sound is set at once and
     * the request cleared.
     */
    private void requestStoragePermission(int requestCode, int adapterPosition) {
        this.permissionRequestCode = requestCode;
        this.permissionTrackIndex = adapterPosition;

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(
                        getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Audio554069.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, permissionRequestCode);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        // user denied
                                        permissionRequestCode = -1;
                                        permissionTrackIndex = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                permissionRequestCode = -1;
                                permissionTrackIndex = -1;
                            }
                        });
            } else {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, permissionRequestCode);
            }
        } else {
            // permission granted - do it
            switch (requestCode) {
                case 1:
                    setAsSound(adapterPosition, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setAsSound(adapterPosition, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setAsSound(adapterPosition, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }

            permissionRequestCode = -1;
            permissionTrackIndex = -1;
        }
    }

    /**
     * The same listener serves both buttons and tells them apart by the which argument; dismissing
     * the dialog goes to the cancel listener instead.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * The track comes from permissionTrackIndex, since the callback carries only the request code.
     * An empty result array, from a cancelled prompt, is treated like a denial. The pending
     * request is cleared for every code, including those passed to the base class.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // permission granted - do it
                    setAsSound(permissionTrackIndex, RingtoneManager.TYPE_RINGTONE);
                } else {
                    // user denied
                }
                break;
            case 2:
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // permission granted - do it
                    setAsSound(permissionTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                } else {
                    // user denied
                }
                break;
            case 3:
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // permission granted - do it
                    setAsSound(permissionTrackIndex, RingtoneManager.TYPE_ALARM);
                } else {
                    // user denied
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        permissionRequestCode = -1;
        permissionTrackIndex = -1;
    }

    /**
     * Request code for the system write-settings screen, matched in onActivityResult; it differs
     * from the sound request codes 1 to 3 used for the runtime permission.
     */
    private final int WRITE_SETTINGS_REQUEST = 50;

    /**
     * Always asks first; OK opens the system screen for this package with startActivityForResult,
     * and onActivityResult continues with the storage permission if the right was granted. Cancel
     * or dismiss clears the pending request.
     */
    private void requestWriteSettings(int requestCode, int adapterPosition) {
        this.permissionRequestCode = requestCode;
        this.permissionTrackIndex = adapterPosition;

        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.mivorio.dev661033.app997082"));
                                Audio554069.this.startActivityForResult(intent, WRITE_SETTINGS_REQUEST);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                // user denied
                                permissionRequestCode = -1;
                                permissionTrackIndex = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        permissionRequestCode = -1;
                        permissionTrackIndex = -1;
                    }
                });
    }

    /**
     * Before API level 23 the right is granted at install, so true is returned; from 23 on
     * Settings.System.canWrite decides.
     */
    private boolean canWriteSettings() {
        boolean canWriteSettings = true;
        if (Build.VERSION.SDK_INT >= 23) {
            canWriteSettings = Settings.System.canWrite(this);
        }
        return canWriteSettings;
    }

    /**
     * Called from the info tasks' callbacks and from fallback paths. Task state is cleared at
     * once, while the dialog work is posted to the main thread: the progress dialog is removed,
     * the fields are filled and dialog 2 is shown. Without stream info the title is the item's
     * own; with a song title, e.g. item "Station" and song "Song", the title becomes "Station", a
     * blank line, then "Song".
     */
    void showTrackInfo(final AudioItem item, final ShoutcastInfo info) {
        infoTask = null;
        trackInfoItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(3);

                    if (info == null || info == ShoutcastInfo.empty()) {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    } else {
                        // The stream block has five lines: online or offline depending on a
                        // non-zero status, current and unique listeners, peak listeners, maximum
                        // listeners and bitrate.
                        String lineSep = System.getProperty("line.separator");
                        if (info.getSongTitle().length() > 0) {
                            trackInfoTitle = item.title + lineSep + lineSep + info.getSongTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }

                        StringBuilder sb = new StringBuilder();

                        sb.append(getString(info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline));
                        sb.append(lineSep);
                        sb.append(getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners));
                        sb.append(lineSep);
                        sb.append(getString(R.string.metadata_peak_listeners, info.peakListeners));
                        sb.append(lineSep);
                        sb.append(getString(R.string.metadata_max_listeners, info.maxListeners));
                        sb.append(lineSep);
                        sb.append(getString(R.string.metadata_bitrate, info.bitrate));

                        trackInfoShoutcast = sb.toString();
                    }
                    // Artist, album and year are blanked here, so their sections stay hidden; the
                    // description comes from the item and the dialog opens scrolled to the top.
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
     * A null uri is never new; any other uri is new unless it equals the last one whose metadata
     * request failed.
     */
    private boolean isNewHtml(String html) {
        return html != null && !html.equals(lastBadHtml);
    }

    /**
     * Managed dialogs. Dialog 2 inflates the info view once and keeps it in trackInfoView for
     * onPrepareDialog and for saving its scroll offset; OK or cancel marks it closed so
     * onPrepareDialog stops filling it in. Dialog 3 is an indeterminate progress dialog whose
     * cancel stops the info task and removes the dialog, so the next showDialog(3) creates a fresh
     * one.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;

        switch (id) {
            case 2:
                LayoutInflater inflater = LayoutInflater.from(this);
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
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
                ProgressDialog progress = new ProgressDialog(this);

                dialog = progress;
                progress.setMessage(getString(R.string.getting_track_info));
                progress.setIndeterminate(true);
                progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (infoTask != null) {
                            infoTask.cancel(true);
                            infoTask = null;
                            trackInfoItem = null;
                            removeDialog(3);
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

    /**
     * Runs each time a managed dialog is shown, including when the framework shows it again after
     * recreation, so both dialogs take their content from the fields rather than from the earlier
     * view state.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        switch (id) {
            case 2:
                // Dialog 2 is filled only while marked showing. The title falls back to
                // R.string.track_has_no_title; each of the five sections below shows its heading,
                // divider line and text only when its text is non-empty and is set to GONE
                // otherwise.
                if (!showingTrackInfo || trackInfoView == null) {
                    return;
                }
                TextView view = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (view != null) {
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                        view.setText(trackInfoTitle);
                    } else {
                        view.setText(getString(R.string.track_has_no_title));
                    }
                }
                View heading = trackInfoView.findViewById(R.id.artist_heading);
                View line = trackInfoView.findViewById(R.id.artist_line);
                view = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (view != null) {
                        view.setText(trackInfoArtist);
                        view.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (view != null) {
                        view.setVisibility(View.GONE);
                    }
                }
                heading = trackInfoView.findViewById(R.id.album_heading);
                line = trackInfoView.findViewById(R.id.album_line);
                view = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (view != null) {
                        view.setText(trackInfoAlbum);
                        view.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (view != null) {
                        view.setVisibility(View.GONE);
                    }
                }
                heading = trackInfoView.findViewById(R.id.year_heading);
                line = trackInfoView.findViewById(R.id.year_line);
                view = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (view != null) {
                        view.setText(trackInfoYear);
                        view.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (view != null) {
                        view.setVisibility(View.GONE);
                    }
                }
                heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                line = trackInfoView.findViewById(R.id.shoutcast_line);
                view = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (view != null) {
                        view.setText(trackInfoShoutcast);
                        view.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (view != null) {
                        view.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.description_heading);
                line = trackInfoView.findViewById(R.id.description_line);
                view = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (view != null) {
                        view.setText(trackInfoDescription);
                        view.setVisibility(View.VISIBLE);

                        // The saved scroll offset is applied after layout through post, and only
                        // inside this branch, so it is restored only when the track has a
                        // description.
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
                    if (view != null) {
                        view.setVisibility(View.GONE);
                    }
                }
                break;
            case 3:
                // With no pending item there is nothing to fetch, so the dialog is removed through
                // a posted runnable that runs after the current show call.
                final AudioItem item = trackInfoItem;
                if (item == null) {
                    if (handler != null) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                removeDialog(3);
                            }
                        });
                    }
                    return;
                }
                // Streams get metadata from MetadataTask unless the uri is the remembered one.
                // Files are read as assets or by FileInfoTask, whose tags Audio554069TrackInfoCallback
                // shows; every other path ends in showTrackInfo.
                if (item.type.isLiveStream()) {
                    if (isNewHtml(item.uri)) {
                        trackInfoItem = item;

                        MetadataTask.LoadCallback listener = new MetadataTask.LoadCallback() {
                            @Override
                            public void onLoaded(ShoutcastInfo info) {
                                showTrackInfo(item, info);
                            }

                            @Override
                            public void onError(String url, int code) {
                                // Only codes -1 and -3 remember the uri; any other failure leaves
                                // lastBadHtml unchanged, so the next request for that stream is
                                // tried again.
                                if (code == -3 || code == -1) {
                                    lastBadHtml = url;
                                }
                            }
                        };
                        MetadataTask task = new MetadataTask(listener);
                        infoTask = task;

                        task.execute(new String[]{item.uri});
                    } else {
                        showTrackInfo(item, ShoutcastInfo.empty());
                    }
                } else {
                    trackInfoItem = item;
                    TrackInfoCallback listener = new Audio554069TrackInfoCallback(this, item);

                    // Asset paths are prefixed with the playlist folder; with folder
                    // "Audio554069/playlist_15" and uri "a.mp3" the task opens
                    // "Audio554069/playlist_15/a.mp3". If openFd throws, the request is cleared
                    // and the dialog falls back to the item's own data.
                    if (item.isAsset()) {
                        AssetInfoTask task = new AssetInfoTask(listener);
                        infoTask = task;

                        try {
                            String path = item.uri;
                            // The default folder is used only when there is no playlist; a
                            // playlist whose folder is null or empty leaves the uri as the whole
                            // asset path.
                            String folderPath = playlist != null ? playlist.folder : "Audio554069/playlist_15";

                            if (folderPath != null && !"".equals(folderPath)) {
                                path = folderPath + "/" + path;
                            }
                            task.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                        } catch (IOException ex) {
                            ex.printStackTrace();
                            infoTask = null;
                            trackInfoItem = null;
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
                        // Other files go to FileInfoTask by uri, and Audio554069TrackInfoCallback
                        // receives its result.
                        FileInfoTask task = new FileInfoTask(listener);
                        infoTask = task;

                        task.execute(new String[]{item.uri});
                    }
                }
                break;
            default:
                break;
        }
    }

    /**
     * The result code is ignored and the right is checked again directly. If it was granted and a
     * request is pending, the flow continues with the storage permission; otherwise the request is
     * cleared. The base class receives every result as well.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case WRITE_SETTINGS_REQUEST:
                if (canWriteSettings()) {
                    // User granted the permission.
                    if (permissionRequestCode != -1 && permissionTrackIndex != -1) {
                        // Call the specific permission checker (i.e., check for external storage).
                        requestStoragePermission(permissionRequestCode, permissionTrackIndex);
                    }
                } else {
                    permissionRequestCode = -1;
                    permissionTrackIndex = -1;
                }
                break;
            default:
                break;
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Example: a device reporting PHONE_TYPE_NONE returns false, while a missing TelephonyManager
     * returns true.
     */
    private boolean hasTelephony() {
        boolean result = false;

        TelephonyManager tManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if (tManager == null || tManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE) {
            result = true;
        }

        return result;
    }

    /**
     * Checks run in order: external storage mounted, playlist present, valid position, not a live
     * stream, and for a ringtone also a telephony device; each failure shows a toast instead.
     * SetRingtoneService does the work and receives the item, the playlist folder and the
     * RingtoneManager type.
     */
    private void setAsSound(int adapterPosition, final int type) {
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                AudioItem audioItem = playlist.isValidIndex(adapterPosition) ? playlist.getItem(adapterPosition) : null;

                if (audioItem != null) {
                    if (audioItem.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
                    } else {
                        if (!hasTelephony()) {
                            if (type == RingtoneManager.TYPE_RINGTONE) {
                                Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                                return;
                            }
                        }

                        Intent setRingtoneService = new Intent(this, SetRingtoneService.class);

                        setRingtoneService.putExtra("com.mivorio.dev661033.app997082.SetRingtoneService.AUDIO_ITEM", audioItem);
                        setRingtoneService.putExtra("com.mivorio.dev661033.app997082.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        setRingtoneService.putExtra("com.mivorio.dev661033.app997082.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(setRingtoneService);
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
     * Only the three RingtoneManager types used in this activity are accepted; anything else
     * throws IllegalArgumentException.
     */
    private String getSoundTypeName(int type) {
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

    /**
     * Only MEDIA_MOUNTED counts, so a read-only mount returns false.
     */
    private static boolean isExternalStorageMounted() {
        boolean isMounted = false;
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            isMounted = true;
        }
        return isMounted;
    }

    /**
     * Title "Song" with album "A" and year "1999" gives "Song (A, 1999)"; with only artist "B" it
     * gives "Song (B)". Without a title the uri alone is used, even when the item does not show
     * its uri. With a title, the uri is appended after a space only when the item shows it. The
     * result is wrapped in R.string.listening_to unless it is empty.
     */
    private String buildShareText(AudioItem audioItem) {
        String shareText = "";

        if (audioItem != null) {
            String trackName = audioItem.title;
            if (trackName == null || trackName.length() <= 0) {
                if (audioItem.uri != null && audioItem.uri.length() > 0) {
                    shareText = audioItem.uri;
                }
            } else {
                String album = audioItem.album;
                String artist = audioItem.artist;
                String year = audioItem.year;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasYear = year != null && year.length() > 0;

                if (hasAlbum || hasArtist || hasYear) {
                    trackName = trackName + " (";

                    if (hasAlbum) {
                        trackName = trackName + album;

                        if (hasArtist) {
                            trackName = trackName + ", " + artist;
                        }
                        if (hasYear) {
                            trackName = trackName + ", " + year;
                        }
                    } else if (hasArtist) {
                        trackName = trackName + artist;

                        if (hasYear) {
                            trackName = trackName + ", " + year;
                        }
                    } else if (hasYear) {
                        trackName = trackName + year;
                    }
                    trackName = trackName + ")";
                }
                shareText = trackName;

                if (audioItem.isRemote()) {
                    if (shareText.length() > 0) {
                        shareText += " ";
                    }
                    shareText += audioItem.uri;
                }
            }
        }
        return (shareText.length() == 0) ? "" : getString(R.string.listening_to, shareText);
    }

    @Override
    public void onClick(View view) {
        if (view == null) {
            return;
        }

        int id = view.getId();
        if (id == R.id.play) {
            // Play sends the playlist's current index, or 0 without a playlist, after handing the
            // service this playlist with resume position 0; unlike playTrack it neither turns
            // auto-resume off nor binds the service.
            if (audioService != null) {
                // Start playing
                audioService.setPlaylist(playlist);
                audioService.resumePosition = 0;

                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("com.mivorio.dev661033.app997082.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                intent.putExtra("com.mivorio.dev661033.app997082.extra.PLAYER_TYPE", 0);
                startService(intent);

                getEventKey();
                getString(R.string.Audio554069_activity_title);
            }
        } else if (id == R.id.pause) {
            if (audioService != null) {
                startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
            }
        } else if (id == R.id.stop) {
            if (audioService != null) {
                startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
            }
        } else if (id == R.id.prev) {
            // While the service plays this list it changes track itself; otherwise only the local
            // current index moves and the rows are redrawn, without starting playback.
            if (isPlayingCurrentPlaylist()) {
                startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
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
            if (isPlayingCurrentPlaylist()) {
                startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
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
            // Shuffle toggles between SEQUENTIAL and SHUFFLE with a toast; repeat cycles from OFF
            // to ONE_TRACK to ALL_TRACKS and back to OFF, each step with its own toast.
            Playlist.ShuffleMode shuffleMode = getPlaylistMode();
            if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            } else {
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        } else if (id == R.id.indicator_repeat) {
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
                default:
                    break;
            }
        }
    }

    /**
     * When the menu has not been built yet, the request is kept in startProgressWhenReady and
     * carried out by onCreateOptionsMenu.
     */
    private void startRefreshing() {
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    /**
     * Also drops any deferred start, so a finished load does not expand the indicator when the
     * menu is built later.
     */
    private void stopRefreshing() {
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        startProgressWhenReady = false;
    }

    /**
     * The seek bar is looked up on every call because onStop clears the field; without it nothing
     * is updated. When the service is missing or plays another list, the controls show the idle
     * state with the no_track title and zero times.
     */
    private void updateControls() {
        seekBar = (SeekBar)findViewById(R.id.seekbar);
        if (seekBar == null) {
            return;
        }

        if (audioService == null || !isPlayingCurrentPlaylist()) {
            seekBar.setEnabled(false);
            seekBar.setProgress(0);
            updatePlayPauseButtons(false);
            setCurrentTime("0:00");
            setTotalTime("0:00");
            setTrackTitle(getString(R.string.no_track));
            resetCurrentTimeBlink();

            // Update list
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
            return;
        }

        seekBar.setEnabled(true);

        // The maximum is the track duration, so progress and positions share its units. The title
        // is replaced only when the view is not cached, no text is stored or it shows the
        // placeholder, so error text sent by the service stays. Positions and durations of -1
        // display as 0:00.
        if (audioService.hasCurrentTrack()) {
            seekBar.setMax(audioService.getDuration());
            if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                setTrackTitle(audioService.getNowPlayingText());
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

            boolean isPlaying = audioService.isPlaying();
            // Each call made while playing posts another progressUpdater run.
            if (isPlaying) {
                // Update seekbar every second
                seekBar.postDelayed(progressUpdater, 1000);
            }
        } else {
            seekBar.setProgress(0);
        }
        // A new listener is set on every call. Only user drags seek, and only while the service
        // plays this list, but the time label follows the thumb in either case.
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if (fromUser && audioService != null) {
                    if (isPlayingCurrentPlaylist()) {
                        audioService.seekTo(progress);
                    }
                    setCurrentTime(TimeFormatter.format(progress));
                }
            }
        });
        updatePlayPauseButtons(audioService.isPlaying());
    }

    /**
     * maxAge is in milliseconds; the reply is handled by PlaylistManagerReceiver.
     */
    private void loadPlaylist(long maxAge) {
        Intent intent;

        intent = new Intent("com.mivorio.dev661033.app997082.Audio554069.PlaylistManager.action.LOAD", null, this, Audio554069_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev661033.app997082.PlaylistManager.extra.FILENAME", "Audio554069_playlist.json");
        intent.putExtra("com.mivorio.dev661033.app997082.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    /**
     * This instance is set as the manager's current playlist before the SAVE intent is started.
     */
    private void savePlaylist() {
        Intent intent;

        intent = new Intent("com.mivorio.dev661033.app997082.Audio554069.PlaylistManager.action.SAVE", null, this, Audio554069_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev661033.app997082.PlaylistManager.extra.FILENAME", "Audio554069_playlist.json");
        Audio554069_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    // Hands the given playlist to the audio service, keeping the service's current track where possible.
    private void updateServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist currentPlaylist = audioService.getPlaylist();
            // When the service's list equals the activity's, the index step is skipped; when the
            // service holds a different playlist, the method returns and the service is left
            // untouched.
            if (currentPlaylist != null) {
                // use same track, if possible
                if (!currentPlaylist.isEqualTo(playlist)) {
                    if (!currentPlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    int index = currentPlaylist.getCurrentIndex();
                    // The service's current index is trusted when it points at the service's
                    // current item. Example: if the service list says index 3 but its current item
                    // is another one, that item is searched in the new list, first as an item and
                    // then by uri; found at 5, the new list gets index 5, and if not found its
                    // index is left as it was.
                    if (index == -1 || !AudioItem.same(currentPlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem currentTrack = audioService.getCurrentItem();
                        if (currentTrack != null) {
                            index = newPlaylist.indexOf(currentTrack);
                            if (index == -1) {
                                index = newPlaylist.indexOf(currentTrack.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The service's player state is copied into the new list whenever the service had
                // a list; then the service gets the new list with resume position 0.
                newPlaylist.playerState = audioService.getState();
            }

            audioService.setPlaylist(newPlaylist);
            audioService.resumePosition = 0;
        }
    }

    private void updateModeIndicators() {
        updateShuffleIndicator(getPlaylistMode());
        updateRepeatIndicator(getRepeatMode());
    }

    /**
     * False without a cache service or file name; otherwise checks the file at the path the cache
     * service gives for that name.
     */
    private boolean cacheFileExists(String filename) {
        return audioCacheService != null && filename != null && filename.length() > 0
                && new File(audioCacheService.getItemPath(filename)).exists();
    }

    /**
     * The playing look needs this list to be the one playing; exactly one of play and pause is
     * visible, and buttons missing from the layout are skipped.
     */
    private void updatePlayPauseButtons(boolean playing) {
        playing = playing && isPlayingCurrentPlaylist();

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (playing) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (playing) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * SHUFFLE keeps the current drawable and only switches to activeColor; SEQUENTIAL and any
     * other mode set the shuffle icon with inactiveColor.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        ImageButton shuffleIndicatorImage = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleIndicatorImage != null) {
            switch (shuffleMode) {
                case SEQUENTIAL:
                    shuffleIndicatorImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIndicatorImage.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    shuffleIndicatorImage.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    shuffleIndicatorImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIndicatorImage.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * ONE_TRACK switches to the repeat-one icon; ONE_TRACK and ALL_TRACKS end with activeColor
     * applied in SRC_IN mode, while OFF and other modes use inactiveColor.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        ImageView repeatIndicatorImage = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIndicatorImage != null) {
            switch (repeatMode) {
                case OFF:
                    repeatIndicatorImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicatorImage.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    repeatIndicatorImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatIndicatorImage.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    repeatIndicatorImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    int colorPrimary = ThemeUtils.getAttrColor(this, R.attr.colorPrimary);
                    repeatIndicatorImage.setColorFilter(colorPrimary);

                    repeatIndicatorImage.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    repeatIndicatorImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicatorImage.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Null and empty messages are ignored.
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

    /**
     * The label is looked up once and then cached; when it is missing the text is dropped.
     */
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
     * statusText is updated even when the view is missing, so the saved and compared title matches
     * what should be shown.
     */
    private void setTrackTitle(String text) {
        statusText = text;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    /**
     * Starts the blink regardless of whether the label has been found; the blink runnable skips
     * its ticks while the label is null.
     */
    private void startCurrentTimeBlink() {
        if (titleBlinker != null) {
            titleBlinker.start();
        }
    }

    /**
     * Acts only once currentTimeView has been found; before that the blink timer is not stopped
     * here.
     */
    private void resetCurrentTimeBlink() {
        if (titleBlinker != null && currentTimeView != null) {
            titleBlinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    // Brings the cache states of the playlist items in line with the cached files and the player state.
    final class AudioCacheSyncTask extends AsyncTask {
        Audio554069 activity;

        /**
         * Rows are redrawn only when the pass changed something and was not cancelled.
         */
        @Override
        protected final void onPostExecute(Object result) {
            Boolean changed = (Boolean) result;
            if (!isCancelled() && changed && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        /**
         * Runs off the main thread and reads the activity's fields directly. With an audio
         * service, each item known to the cache is reconciled with the files on disk, queued
         * downloads start when auto-download is allowed, stale PLAYING or STREAMING marks on other
         * items become STOPPED, and the current item of this list is marked STREAMING, PLAYING or
         * PAUSED. Without the service only the file checks run.
         */
        @Override
        protected final Object doInBackground(Object[] params) {
            Playlist playlist = activity.playlist;
            boolean changed = false;
            if (playlist != null && activity.audioCacheService != null) {
                boolean storageAvailable = CacheSettings.isCacheEnabled();
                boolean downloadAllowed = CacheSettings.isAutoDownloadEnabled();
                if (activity.audioService != null) {
                    boolean isSamePlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    AudioItem currentItem = isSamePlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int size = activity.playlist.size();
                    changed = false;
                    for (int i = 0; i < size && !isCancelled(); i++) {
                        AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem != null) {
                            String uri = audioItem.uri;
                            boolean isCurrent = audioItem.matches(currentItem);
                            if (activity.audioCacheService.containsItem(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
                                // A cached entry loses its flag when caching is disabled or its
                                // file is gone; a DOWNLOADED entry without the flag gains it when
                                // the file exists and is reset to NONE otherwise.
                                if (cacheItem.cached) {
                                    if (!(storageAvailable && activity.cacheFileExists(cacheItem.fileName))) {
                                        activity.audioCacheService.setItemFlag(uri, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (storageAvailable && activity.cacheFileExists(cacheItem.fileName)) {
                                        activity.audioCacheService.setItemFlag(uri, true);
                                    } else {
                                        activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                CacheItem.CacheState state = cacheItem.state;
                                if (downloadAllowed && state == CacheItem.CacheState.QUEUED) {
                                    if (audioItem.isRemote() && !audioItem.type.isLiveStream()) {
                                        activity.audioCacheService.download(audioItem.uri);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
                                        && (!isSamePlaylist || !isCurrent)) {
                                    activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // A current item that is neither playing nor paused is skipped with
                            // continue, leaving changed as it was.
                            if (isSamePlaylist && isCurrent) {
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
                    // Without the service: entries whose flag already matches the files on disk
                    // are skipped with continue, and any other change sets changed.
                    int size = activity.playlist.size();
                    changed = false;
                    for (int i = 0; i < size && !isCancelled(); i++) {
                        AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem != null) {
                            String uri = audioItem.uri;
                            if (activity.audioCacheService.containsItem(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
                                if (cacheItem.cached) {
                                    if (storageAvailable && activity.cacheFileExists(cacheItem.fileName)) {
                                        continue;
                                    }
                                    activity.audioCacheService.setItemFlag(uri, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (storageAvailable && activity.cacheFileExists(cacheItem.fileName)) {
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
}
