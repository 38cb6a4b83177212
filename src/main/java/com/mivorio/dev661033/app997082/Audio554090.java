/*
 * Runs an audio playlist screen: it builds or loads a playlist, shows it in a RecyclerView, and
 * sends play, pause, seek, skip, shuffle and repeat commands to a bound AudioService. Playback
 * state comes back as local broadcasts, which AudioServiceReceiver turns into seek bar, time,
 * title and button updates. PlaylistManagerReceiver takes playlists loaded or expanded by
 * Audio554090_PlaylistManager, installs them and hands them to the service through
 * syncServicePlaylist. onStart binds the service and registers the three receivers, and onStop
 * saves the playlist, unbinds and unregisters them, so receiver-driven updates only happen between
 * those two calls. Shuffle and repeat choices are kept in shared preferences. Context-menu entries
 * open a track-info dialog, share text, control cache downloads, or set a ringtone, notification
 * or alarm sound after write-settings and storage permission checks.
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

public class Audio554090 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ContextMenuListener, PlaylistAdapter.ItemClickListener {

    /**
     * Dialog id for the track-info dialog, used by showDialog, onCreateDialog and onPrepareDialog;
     * DIALOG_TRACK_INFO_PROGRESS is the spinner dialog whose onPrepareDialog starts the metadata
     * lookup that later opens this one.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_TRACK_INFO_PROGRESS = 3;

    /**
     * -1 means not yet resolved; onCreate replaces it with the app-name string resource, which the
     * share actions use as a fallback when no track text is available.
     */
    int defaultTitleRes = -1;

    private static boolean debugFlag = true;
    private static MivorioActivity.AdConfig activityHelper = new MivorioActivity.AdConfig();
    private int toolbarColor;
    /**
     * Mirror of the text last passed to setTrackTitle, including when the title view was missing;
     * code compares it with the no_track string to decide whether a new title may overwrite it,
     * and it survives recreation through the "StatusText" key.
     */
    private String statusText;
    /**
     * Set in onCreate and used by onStart and onStop to register and unregister receivers, so it
     * must exist before the first onStart.
     */
    private LocalBroadcastManager broadcastManager;

    @Override
    protected final boolean isAdEnabled() {
        return activityHelper.isEnabled(this, "none");
    }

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
        return getString(R.string.Audio554090_activity_title);
    }

    @Override
    protected final void setContentLayout() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Yields "audio_event": "Audio" lowercased to "audio" plus the "_event" suffix.
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * ARGB colour ints that start as white with alpha 0xdf; applyColors overwrites both from the
     * theme or the toolbar text colour. Primary tints the transport controls and accent tints the
     * inactive shuffle and repeat indicators.
     */
    private int primaryColor = 0xdfffffff;
    private int accentColor = 0xdfffffff;

    /**
     * View references are looked up lazily through findViewById by the setters below; onStop nulls
     * seekBar and trackTitleView so the next lookup finds the current views again.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;

    /**
     * Service instances taken from the ServiceBinder's reference in the connection callbacks;
     * either may be null before connection or after onDestroy, so most callers check for null
     * first.
     */
    private AudioCacheService audioCacheService;
    private boolean cacheBound;
    private AudioService audioService;
    /**
     * serviceBound becomes true in onServiceConnected, and serviceBinding marks a bindService call
     * still in flight; onStart checks both to avoid binding twice, and onStop unbinds if either is
     * set.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;

    /**
     * The track-info dialog's inflated content plus the strings it displays; the strings and the
     * scroll offset go into the saved state so the dialog can be rebuilt after recreation.
     */
    private View trackInfoView;
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info is being fetched while the progress dialog is up; it is saved as
     * "GettingTrackInfo", and on restore its presence makes onCreate reload the playlist with a
     * zero max age.
     */
    AudioItem pendingItem;
    /**
     * Running info lookup, kept so the progress dialog's cancel listener and onDestroy can cancel
     * it.
     */
    TrackInfoTask metadataTask;
    /**
     * URL of the last stream whose lookup reported error code -3 or -1; isNewHtml refuses a fresh
     * lookup for that same URL. It is volatile so a write from the lookup callback is visible to
     * other threads.
     */
    volatile String lastBadHtml;

    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * Switches for the per-track context-menu entries; onCreateItemContextMenu adds an entry only
     * when its switch is on, and onContextItemSelected checks the same switch again before acting.
     */
    private boolean ringtoneEnabled = false;
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;
    private boolean shareEnabled = true;
    private boolean shareMenuEnabled = true;
    /**
     * True when the track arrays must be expanded by the playlist manager rather than built in
     * place; it decides whether onRestart reloads and onStop saves, and it is kept in saved state.
     */
    private boolean playlistExpandable;

    /**
     * Deferred auto-play request. pendingAutoPlayIndex comes from the launch intent's
     * "AutoPlayTrack" extra, and whichever of onServiceConnected or refreshList first has both a
     * playlist and a service plays it and resets it to -1.
     */
    private boolean autoPlayPending;
    private int pendingAutoPlayIndex = -1;

    private boolean retainedForConfigChange;
    /**
     * Current phase of the paused-time blink; each blinker tick shows or hides the current-time
     * view and flips this value.
     */
    private boolean blinkState = false;
    /**
     * Created while the activity is constructed on the main thread, so its posts run on the UI
     * thread; the info-lookup paths use it to touch dialogs from callbacks.
     */
    final private Handler mainHandler = new Handler();

    private int rotation = -1;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private ImageButton playButton, pauseButton;
    /**
     * Set only when onCreateOptionsMenu keeps the refresh item; while it is null, startRefresh can
     * only record a pending request.
     */
    private MenuItem refreshMenuItem;

    /**
     * progressStartPending records a startRefresh call made before the menu existed, which
     * onCreateOptionsMenu replays; needRefresh decides whether the refresh item stays in the menu
     * at all. Both survive recreation.
     */
    private boolean progressStartPending;
    private boolean needRefresh;
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * True while the track-info dialog is meant to be visible; the dialog's OK and cancel handlers
     * clear it, and onPrepareDialog fills nothing while it is false.
     */
    boolean showingTrackInfo;

    /**
     * The list shown by the adapter; onServiceConnected may swap it for the service's own instance
     * of the same playlist so that both sides work on one object.
     */
    private Playlist playlist;

    private PlaylistLoadTask playlistLoadTask;

    /**
     * Sound type (1 ringtone, 2 notification, 3 alarm) and playlist index waiting on a permission
     * step; -1 in both means nothing is pending, and every result or dismissal path resets them.
     */
    private int pendingPermRequest = -1;
    private int pendingPermIndex = -1;

    /**
     * Applies AudioService broadcasts to the controls, but only while the service is playing this
     * screen's playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Ignoring broadcasts about another playlist keeps this screen's seek bar and title
            // from showing a different list's playback.
            if (!isPlayingThisPlaylist()) {
                return;
            }
            if ("com.mivorio.dev661033.app997082.broadcast.STATE_CHANGED".equals(action)) {
                String stateText = intent.getStringExtra("com.mivorio.dev661033.app997082.extra.STATE");
                intent.getIntExtra("com.mivorio.dev661033.app997082.extra.PLAYER_TYPE", 0);
                // valueOf throws if the STATE extra is missing or is not a PlaybackState constant
                // name.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateText);
                switch (state) {
                    // Preparing shows the service's now-playing text, switches to the pause button
                    // and resets the seek bar and time to zero before the new track starts.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayButtons(true);
                        stopBlink();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;
                    // onStop nulls seekBar, so it is looked up again here; the title is cleared
                    // unless it already shows the no_track text.
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        updatePlayButtons(false);
                        stopBlink();
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    // updateControls re-reads duration and position and starts the one-second
                    // progress polling.
                    case Playing:
                        updateControls();
                        updatePlayButtons(true);
                        stopBlink();
                        break;
                    // Paused leaves the play button visible and starts the blinker so the frozen
                    // time flashes.
                    case Paused:
                        updatePlayButtons(false);
                        if (blinker != null) {
                            blinker.start();
                        }
                        break;
                    default:
                        break;
                }
                // Every state change makes the adapter rebind its rows so per-row playback state
                // stays current.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev661033.app997082.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // The position uses the same unit as the seek bar's maximum, which
                    // updateControls sets from getDuration, and TimeFormatter renders it as text
                    // such as "0:00".
                    int position = intent.getIntExtra("com.mivorio.dev661033.app997082.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormatter.format(position));
                }
            } else if ("com.mivorio.dev661033.app997082.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = intent.getStringExtra("com.mivorio.dev661033.app997082.extra.NOW_PLAYING_TEXT");
                // An empty or missing text becomes the no_track string. When the service is
                // stopped and the title currently shows something other than no_track, an empty
                // string is used instead, which clears the title rather than showing stale text.
                if (text == null || text.length() == 0) {
                    text = getString(R.string.no_track);
                } else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped) {
                    if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        text = "";
                    }
                }
                setTrackTitle(text);
            } else if ("com.mivorio.dev661033.app997082.broadcast.TRACK_CHANGED".equals(action)) {
                // nothing to update
            } else if ("com.mivorio.dev661033.app997082.broadcast.ERROR".equals(action)) {
                // A missing message leaves the title unchanged.
                String msg = intent.getStringExtra("com.mivorio.dev661033.app997082.extra.ERROR_MESSAGE");
                if (msg != null) {
                    setTrackTitle(msg);
                }
            }
        }

    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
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
     * Reacts to the playlist manager's results: installs loaded or expanded playlists, falls back
     * to expansion when nothing was loaded, and stops the refresh spinner on expansion errors.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev661033.app997082.Audio554090.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed against the old playlist before it is replaced: false when there is no
                // service or the service is on a different playlist, true when the service has no
                // playlist or holds this same one.
                boolean updateService = !(audioService == null ||
                        (audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist)));
                // Modes are read before the swap so the incoming list carries the choices now in
                // effect rather than whatever the manager stored with it.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                // The manager hands over its result through a static current playlist; a null
                // result leaves everything as it is.
                Playlist newPlaylist = Audio554090_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // The service gets the new list here while keeping its current track; the
                    // later setPlaylist call applies only when updateService was true.
                    syncServicePlaylist(playlist);

                    refreshList();

                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    // Sends a SAVE request that also sets this list as the manager's current
                    // playlist.
                    savePlaylist();

                    if (updateService) {
                        audioService.setPlaylist(playlist);
                        audioService.resumePosition = 0;
                    }

                    updateControls();
                    // A paused service on this list gets the blink restarted, since updateControls
                    // calls stopBlink.
                    if (audioService != null && isPlayingThisPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
                        if (blinker != null) {
                            blinker.start();
                        }
                    }
                }

            } else if ("com.mivorio.dev661033.app997082.Audio554090.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // Nothing could be loaded, so the playlist is rebuilt from the resource arrays,
                // which also saves it after expanding.
                expandPlaylist();

            } else if ("com.mivorio.dev661033.app997082.Audio554090.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same installation as the loaded case, except that no save is issued (the expand
                // request already asked for one), controls are not refreshed, and the refresh
                // spinner stops even when no playlist came back.
                boolean updateService = !(audioService == null ||
                        (audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist)));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist newPlaylist = Audio554090_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);

                    refreshList();

                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    if (updateService) {
                        audioService.setPlaylist(playlist);
                        audioService.resumePosition = 0;
                    }
                }
                stopRefresh();

            } else if ("com.mivorio.dev661033.app997082.Audio554090.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // nothing to update

            } else if ("com.mivorio.dev661033.app997082.Audio554090.PlaylistManager.broadcast.ERROR".equals(action)) {
                // This local shadows the statusText field, so an error here never changes the
                // title text.
                String statusText = intent.getStringExtra("com.mivorio.dev661033.app997082.PlaylistManager.extra.STATUS");
                if (statusText != null) {
                    // valueOf throws for an unknown status name; loading and saving errors return
                    // with no visible change, and only an expansion error stops the spinner.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusText);
                    switch (status) {
                        case ERROR_SAVING:
                            return;
                        case ERROR_LOADING:
                            return;
                        case ERROR_EXPANDING:
                            stopRefresh();
                            break;
                        default:
                            break;
                    }
                }
            }
        }

    }

    // hands the new playlist to the service, keeping the service's current track where possible
    private void syncServicePlaylist(Playlist newList) {
        // Nothing happens without a service or a new list.
        if (audioService == null || newList == null) {
            return;
        }
        // When the service's list is a different object from this screen's list, the current track
        // is carried over: first the old list's index if it still points at the service's current
        // item, else a search of the new list for that item and then for its uri. For example, old
        // index 4 with the service's item now at position 2 in the new list sets index 2.
        Playlist oldList = audioService.getPlaylist();
        if (oldList != null) {
            if (!oldList.isEqualTo(playlist)) {
                // A service bound to another playlist is left alone.
                if (!oldList.isSamePlaylist(newList)) {
                    return;
                }
                int currentTrackIndex = oldList.getCurrentIndex();
                if (currentTrackIndex == -1 || !AudioItem.same(oldList.getItem(currentTrackIndex), audioService.getCurrentItem())) {
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null) {
                        currentTrackIndex = newList.indexOf(currentItem);
                        if (currentTrackIndex == -1) {
                            currentTrackIndex = newList.indexOf(currentItem.uri);
                        }
                    } else {
                        currentTrackIndex = -1;
                    }
                }
                // An index of -1, or one out of range for the new list, leaves the new list's own
                // current index in place.
                if (newList.isValidIndex(currentTrackIndex)) {
                    newList.setCurrentIndex(currentTrackIndex);
                }
            }
            // The new list takes on the service's playback state so its rows show it.
            newList.playerState = audioService.getState();
        }
        audioService.setPlaylist(newList);
        audioService.resumePosition = 0;
    }

    /**
     * Receives the AudioService from the ServiceBinder and reconciles this screen's playlist with
     * the one the service already holds.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            // The binder wraps a reference that may no longer hold the service; the later null
            // checks cover that case.
            audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
            serviceBound = true;
            updateControls();
            if (audioService != null && isPlayingThisPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
                if (blinker != null) {
                    blinker.start();
                }
            }
            // If the service has no tracks it is given this list with auto-resume off. If it
            // already holds the same playlist, this screen adopts the service's object so index
            // and state changes made by the service show in the adapter. A different playlist in
            // the service is left playing.
            if (playlist != null && audioService != null) {
                Playlist musicSvcPlaylist = audioService.getPlaylist();
                if (musicSvcPlaylist == null || musicSvcPlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.resumePosition = 0;
                    audioService.setAutoResume(false);
                } else {
                    if (playlist.isSamePlaylist(musicSvcPlaylist)) {
                        // need to make sure we use the exact same objects
                        playlist = musicSvcPlaylist;
                        audioService.resumePosition = 0;
                        audioService.setAutoResume(false);

                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(musicSvcPlaylist);
                        }
                    }
                }
                // An index from the launch intent takes precedence over autoPlayPending, which
                // plays track 0; both are cleared once used.
                if (pendingAutoPlayIndex >= 0) {
                    playTrack(pendingAutoPlayIndex);
                    pendingAutoPlayIndex = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }
            // Indicators are refreshed even with no playlist, falling back through getShuffleMode
            // and getRepeatMode.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            serviceBound = false;
        }
    };

    /**
     * On connection it calls setCurrentCache with "audio_cache.dat" and then mergeCache with
     * "Audio554090_cache.dat", in that order; disconnection clears the load task reference.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
            cacheBound = true;
            audioCacheService.setCurrentCache("audio_cache.dat");
            audioCacheService.mergeCache("Audio554090_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            cacheBound = false;
            playlistLoadTask = null;
        }
    };

    /**
     * Each tick flips the current-time view between visible and invisible; the Paused state starts
     * it, and stopBlink stops it and forces the view visible.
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
     * Polls the service position once a second: each run updates the seek bar and time and reposts
     * itself only while the service is playing, so polling ends on pause, stop, or when the
     * service or seek bar is gone.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int pos = audioService.getPosition();
                    // A position of -1 means none is known; the time shows "0:00" and the SeekBar
                    // clamps the -1 progress to its minimum.
                    if (pos != -1) {
                        seekBar.setProgress(pos);
                        setCurrentTime(TimeFormatter.format(pos));
                    } else {
                        seekBar.setProgress(pos);
                        setCurrentTime("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                }
            }
        }
    };

    /**
     * Builds the controls and list, restores saved state, reads a one-time auto-play index, then
     * either loads, expands or builds the playlist unless the manager is already busy, in which
     * case its result arrives later through PlaylistManagerReceiver.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        setActivityTitle(R.string.Audio554090_activity_title);

        // The controls come from a ViewStub; with NO_ID the inflated view keeps the id from its
        // own layout, which onToolbarColorsChanged later looks up as music_controls.
        ViewStub controlsStub = (ViewStub) findViewById(R.id.music_controls);
        if (controlsStub != null) {
            controlsStub.setLayoutResource(R.layout.music_controls);
            controlsStub.setInflatedId(View.NO_ID);
            View inflatedView = controlsStub.inflate();
            if (inflatedView == null) {
                controlsStub.setVisibility(View.GONE);
            }
        }
        // Every transport and indicator button routes to onClick; missing buttons are skipped.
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

        ImageButton shuffleBtn = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleBtn != null) {
            shuffleBtn.setOnClickListener(this);
        }
        ImageButton repeatBtn = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatBtn != null) {
            repeatBtn.setOnClickListener(this);
        }
        // The layout must contain R.id.recycler, since the following calls do not check for null.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (defaultTitleRes == -1) {
            defaultTitleRes = AppInfo.getAppNameResId(this);
        }
        boolean needToGetTrackInfo = false;

        // Restores what onSaveInstanceState wrote; a pending track-info item means a lookup was
        // interrupted, which forces a fresh playlist load below.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            // Keys here must match the ones written in onSaveInstanceState, including
            // "LastBad7Html".
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null) {
                needToGetTrackInfo = true;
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
                setTrackTitle(statusText);
            }
            progressStartPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        // The auto-play extra is read only on first creation, so recreation after rotation does
        // not restart playback.
        Intent intent = getIntent();
        if (intent != null && savedInstanceState == null) {
            pendingAutoPlayIndex = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        autoPlayPending = false;

        // With the manager idle, an expandable list is loaded by the manager, while a plain one is
        // built at once from the four resource arrays and shown.
        if (!Audio554090_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio554090_track_types, R.array.Audio554090_track_files);
            if (playlistExpandable) {
                needRefresh = true;
                // Max age is 0 when the info dialog is showing or a lookup was pending, else one
                // day: 24 × 60 × 60 × 1000 = 86,400,000 ms.
                long maxAge = showingTrackInfo || needToGetTrackInfo ? 0L : 86400000L; // 1 day
                loadPlaylist(maxAge);
            } else {
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.folder = "Audio554090/playlist_23";
                Playlist.PlaylistBuilder resBuilder = builder.addTracks(this, R.array.Audio554090_track_files, R.array.Audio554090_track_titles, R.array.Audio554090_track_descriptions, R.array.Audio554090_track_types);
                resBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
                resBuilder.shuffleMode = getShuffleMode();
                resBuilder.repeatMode = getRepeatMode();
                // The class name serves as the playlist id, the same id expandPlaylist gives its
                // seed list.
                resBuilder.id = getClass().getName();
                playlist = resBuilder.build();
                refreshList();
            }
        } else {
            // With the manager busy, expandability is recomputed only on a fresh start, because
            // saved state already restored it; the spinner shows if an expansion is running.
            if (savedInstanceState == null) {
                needRefresh = playlistExpandable = Playlist.isExpandable(this, R.array.Audio554090_track_types, R.array.Audio554090_track_files);
            }
            if (Audio554090_PlaylistManager.isExpanding(this)) {
                startRefresh();
            }
        }
        // Hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout contentAdLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdHelper.loadAd(this, contentAdLayout);

        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (display != null) {
            rotation = display.getRotation();
        }

        // -1 asks applyColors to take the colours from the toolbar theme.
        applyColors(-1);
    }

    /**
     * Sets primaryColor from the argument, or from the toolbar theme's text colour when the
     * argument is -1, derives accentColor from it, and tints the controls. Opaque white is also
     * -1, so it takes the theme path as well.
     */
    private void applyColors(int color) {
        if (color == -1) {
            int toolbarThemeAttr = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (toolbarThemeAttr != 0) {
                primaryColor = ThemeUtils.getControlColor(ThemeUtils.getTextColor(this, toolbarThemeAttr));
            }
        } else {
            primaryColor = color;
        }
        // Accent starts equal to primary and is replaced by a secondary colour derived from the
        // theme text colour when a toolbar theme exists.
        accentColor = primaryColor;
        int theme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (theme != 0) {
            accentColor = ThemeUtils.getSecondaryColor(ThemeUtils.getTextColor(this, theme), primaryColor);
        }

        // Primary tints play, pause, previous, next, title and both time views; accent tints only
        // the shuffle and repeat indicators, which the update*Indicator methods may recolour
        // later.
        ImageView button = (ImageView) findViewById(R.id.play);
        if (button != null) {
            button.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        button = (ImageView) findViewById(R.id.pause);
        if (button != null) {
            button.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(primaryColor);
        }
        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(primaryColor);
        }
        button = (ImageView) findViewById(R.id.prev);
        if (button != null) {
            button.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        button = (ImageView) findViewById(R.id.next);
        if (button != null) {
            button.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        button = (ImageView) findViewById(R.id.indicator_shuffle);
        if (button != null) {
            button.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        button = (ImageView) findViewById(R.id.indicator_repeat);
        if (button != null) {
            button.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        textView = (TextView) findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(primaryColor);
        }
    }

    @Override
    protected final void onToolbarColorsChanged(int backgroundColor, int textColor) {
        // -1 leaves the controls' background unchanged. The text color is always re-applied.
        if (backgroundColor != -1) {
            toolbarColor = backgroundColor;
            LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(toolbarColor);
            }
        }
        applyColors(textColor);
    }

    /**
     * Binds the service, registers the three local receivers and refreshes the controls; onStop
     * undoes each step.
     */
    @Override
    public void onStart() {
        super.onStart();

        // Reads the player type preference; the bind intent itself always carries PLAYER_TYPE 0.
        playerType = PodcastPreferences.getPlayerType(this);
        // BIND_AUTO_CREATE creates the service if needed; serviceBinding stays set until onStop so
        // a second onStart does not bind again.
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            Intent i = new Intent("com.mivorio.dev661033.app997082.audio.action.START", null, this, AudioService.class);
            i.putExtra("com.mivorio.dev661033.app997082.extra.PLAYER_TYPE", 0);
            bindService(i, audioServiceConnection, BIND_AUTO_CREATE);
        }
        // Each receiver is created and registered only if its field is null, and onStop nulls the
        // field after unregistering, so a receiver is never registered twice.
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
            IntentFilter filter = new IntentFilter("com.mivorio.dev661033.app997082.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev661033.app997082.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }
        // The playlist receiver listens for the manager's loaded, not-loaded, saved, expanded and
        // error broadcasts.
        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev661033.app997082.Audio554090.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev661033.app997082.Audio554090.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev661033.app997082.Audio554090.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev661033.app997082.Audio554090.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev661033.app997082.Audio554090.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }

        // Until the service connects this shows the no-track, disabled state.
        updateControls();
    }

    /**
     * Only expandable playlists react: an EXPANDED status triggers a new expansion and a SAVED
     * status reloads with a one-day max age; other statuses change nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdHelper.refresh();
            PlaylistStatus status = Audio554090_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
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

    /**
     * Saves the scroll position and the list's player state and current track before the activity
     * goes to the background.
     */
    @Override
    public void onPause() {
        super.onPause();
        saveListPosition();
        retainedForConfigChange = false;
    }

    @Override
    public final void reloadAds() {
        super.reloadAds();
        LinearLayout contentAdLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdHelper.loadAd(this, contentAdLayout);
    }

    /**
     * Saves the playlist unless the manager is already saving or expanding, cancels the cache sync
     * task, unbinds the service, unregisters the receivers, and resets the blink and spinner.
     */
    @Override
    public void onStop() {
        super.onStop();

        if (playlistExpandable && !Audio554090_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        if (syncTask != null) {
            syncTask.cancel(true);
            syncTask = null;
        }

        // serviceBinding covers a bind still in progress, which also has to be unbound.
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

        // Clearing these forces fresh lookups after restart; currentTimeView stays set so
        // stopBlink can still make it visible.
        trackTitleView = null;
        seekBar = null;
        stopBlink();
        stopRefresh();
    }

    /**
     * The info lookup is cancelled and its item dropped before the activity goes away.
     */
    @Override
    public void onDestroy() {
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
     * Writes the keys onCreate reads back; the dialog's scroll offset is taken from the live view
     * only while the info dialog is showing.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        if (pendingItem != null) {
            savedInstanceState.putParcelable("GettingTrackInfo", pendingItem);
        }
        savedInstanceState.putString("LastBad7Html", lastBadHtml);
        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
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

        savedInstanceState.putBoolean("StartProgressWhenActionReady", progressStartPending);
        savedInstanceState.putBoolean("NeedRefreshAction", needRefresh);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        savedInstanceState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Seeds the manager with an empty list that carries folder, modes and id, then asks it to
     * expand the four resource arrays into "Audio554090_playlist.json" and save afterwards; the
     * answer comes back as PLAYLIST_EXPANDED or ERROR.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.mivorio.dev661033.app997082.Audio554090.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio554090_PlaylistManager.class);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.folder = "Audio554090/playlist_23";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.id = getClass().getName();
        // The seed goes through the manager's static current playlist before startService, so it
        // is in place when the request is handled.
        Audio554090_PlaylistManager.setCurrentPlaylist(builder.build());
        intent.putExtra("com.mivorio.dev661033.app997082.PlaylistManager.extra.FILES_RES_ID", R.array.Audio554090_track_files);
        intent.putExtra("com.mivorio.dev661033.app997082.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio554090_track_titles);
        intent.putExtra("com.mivorio.dev661033.app997082.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio554090_track_descriptions);
        intent.putExtra("com.mivorio.dev661033.app997082.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio554090_track_types);
        intent.putExtra("com.mivorio.dev661033.app997082.PlaylistManager.extra.FILENAME", "Audio554090_playlist.json");
        intent.putExtra("com.mivorio.dev661033.app997082.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefresh();
    }

    /**
     * Creates the adapter the first time (this activity acts as its context and both listeners) or
     * gives the existing one the new list, restores the scroll position, then handles a deferred
     * auto-play once both playlist and service exist.
     */
    private void refreshList() {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio554090));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        restoreListPosition();

        if (playlist == null || audioService == null) {
            return;
        }
        if (pendingAutoPlayIndex >= 0) {
            boolean isSame = playlist.isSamePlaylist(audioService.getPlaylist());
            // && binds tighter than ||, so playback starts when the service is stopped, or when it
            // is paused on a different playlist; a service paused on this list keeps its track.
            if (audioService.isStopped() || audioService.isPaused() && !isSame) {
                playTrack(pendingAutoPlayIndex);
            }
            pendingAutoPlayIndex = -1;
        } else {
            // With no pending index and no auto-play request there is nothing more to do.
            if (!autoPlayPending) {
                return;
            }
            boolean isSame = playlist.isSamePlaylist(audioService.getPlaylist());
            if (audioService.isStopped() || audioService.isPaused() && !isSame) {
                playTrack(0);
            }
        }
        autoPlayPending = false;
    }

    /**
     * Negative indexes are ignored; any other index plays through playTrack.
     */
    @Override
    public final void onItemClick(int index) {
        if (index < 0) {
            return;
        }
        playTrack(index);
        getEventName();
        getString(R.string.Audio554090_activity_title);
    }

    /**
     * Marks the index as current, hands the list to the service with resume position 0, and starts
     * the service's play action for that index; the service is bound if the connection is not yet
     * up.
     */
    private void playTrack(int index) {
        // The current index is set before the checks below, so it changes even when no item or
        // service is available.
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = adapter != null ? (AudioItem) adapter.getItem(index) : null;
        if (item == null || audioService == null) {
            return;
        }
        // The service always gets this screen's list, replacing whatever it held.
        audioService.setPlaylist(playlist);
        audioService.resumePosition = 0;
        audioService.setAutoResume(false);

        Intent i = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
        i.putExtra("com.mivorio.dev661033.app997082.extra.TRACK_INDEX", index);
        startService(i);

        // Forces setTrackTitle and updateControls to look up the title view again.
        trackTitleView = null;

        if (!serviceBound) {
            serviceBinding = true;
            bindService(i, audioServiceConnection, BIND_AUTO_CREATE);
        } else {
            updateControls();
        }
    }

    /**
     * Named preferences file holding the shuffle and repeat modes; scroll position lives
     * separately in the activity's own getPreferences file.
     */
    private SharedPreferences prefs() {
        return getSharedPreferences("com.mivorio.dev661033.app997082.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Applies the repeat mode to the service and the playlist, updates the indicator, stores the
     * mode name under "REPEAT_MODE", and shows the toast when one is given.
     */
    private void setRepeatMode(Playlist.RepeatMode newRepeatMode, String toast) {
        if (audioService != null) {
            audioService.setRepeatMode(newRepeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = newRepeatMode;
        }
        updateRepeatIndicator(newRepeatMode);
        SharedPreferences prefs = prefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", newRepeatMode.name());
                // commit writes synchronously, so a following getRepeatMode already sees the new
                // value.
                editor.commit();
            }
        }
        if (toast != null && toast.length() > 0) {
            showToast(toast);
        }
    }

    /**
     * Sets the mode on this list and on the service's list, persists it under "PLAYLIST_MODE" and
     * updates the indicator; choosing SHUFFLE reshuffles, while SEQUENTIAL only changes the mode
     * field and reorders nothing here.
     */
    private void setShuffleMode(Playlist.ShuffleMode newShuffleMode, String toast) {
        if (playlist != null) {
            playlist.shuffleMode = newShuffleMode;
            if (newShuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist serviceList = null;
        if (audioService != null) {
            serviceList = audioService.getPlaylist();
        }
        if (serviceList != null) {
            serviceList.shuffleMode = newShuffleMode;
            if (newShuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                // The service's list is shuffled separately only when its order differs from this
                // list's, so a list already in the same order is not shuffled a second time.
                if (playlist == null || !serviceList.hasSameOrder(playlist)) {
                    serviceList.shuffle();
                }
            }
        }
        updateShuffleIndicator(newShuffleMode);
        SharedPreferences prefs = prefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", newShuffleMode.name());
                editor.commit();
            }
        }
        if (toast != null && toast.length() > 0) {
            showToast(toast);
        }
    }

    /**
     * The stored preference wins and defaults to OFF, so the playlist or service mode and the
     * final OFF are used only when preferences are unavailable.
     */
    private Playlist.RepeatMode getRepeatMode() {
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

    private Playlist.RepeatMode getSavedRepeatMode() {
        SharedPreferences prefs = prefs();
        // valueOf throws if the stored text is not a RepeatMode constant name.
        Playlist.RepeatMode mode = prefs != null ? Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name())) : null;
        return mode;
    }

    private Playlist.ShuffleMode getSavedShuffleMode() {
        SharedPreferences prefs = prefs();
        Playlist.ShuffleMode mode = prefs != null ? Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name())) : null;
        return mode;
    }

    /**
     * Scrolls to the index saved under "listIndex", or to the top when none was saved.
     */
    private void restoreListPosition() {
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            int index = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }
    }

    /**
     * Stores the first fully visible row, plus the list's player state name and current track; a
     * -1 from findFirstCompletelyVisibleItemPosition (no row fully visible) is stored as 0.
     */
    private void saveListPosition() {
        if (layoutManager == null) {
            return;
        }
        int firstVisibleItemIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
        if (firstVisibleItemIndex == -1) {
            firstVisibleItemIndex = 0;
        }
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putInt("listIndex", firstVisibleItemIndex);
                // playerState must be non-null here, since name() is called on it.
                if (playlist != null) {
                    editor.putString("playerState", playlist.playerState.name());
                    editor.putInt("currentTrack", playlist.getCurrentIndex());
                }
                editor.commit();
            }
        }
    }

    /**
     * Shows share as an always-visible action with its icon or removes it, and keeps the refresh
     * item only when needRefresh is set, replaying a spinner request made before the menu existed.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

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

        if (needRefresh) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressStartPending) {
                startRefresh();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        // Finishes through the parent's createOptionsMenu with the same inflater and menu.
        return super.createOptionsMenu(inflater, menu);
    }

    /**
     * Checks the submenu entries that match the current shuffle and repeat modes each time the
     * menu opens.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem itemMode = menu.findItem(R.id.shuffle_mode);
        if (itemMode != null) {
            SubMenu sub = itemMode.getSubMenu();
            if (sub != null) {
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                // Any shuffle mode other than SEQUENTIAL checks the "on" entry.
                itemMode = sub.findItem(shuffleMode == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (itemMode != null) {
                    itemMode.setChecked(true);
                }
            }
        }
        itemMode = menu.findItem(R.id.repeat_mode);
        if (itemMode != null) {
            SubMenu sub = itemMode.getSubMenu();
            if (sub != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int id = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case ONE_TRACK:
                        id = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        id = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                itemMode = sub.findItem(id);
                if (itemMode != null) {
                    itemMode.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Handles repeat, shuffle, share, refresh, go-to-current and stop; a false result lets the
     * parent handle the item too.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = true;

        // Repeat entries need a playlist and return false without one; shuffle entries always
        // return false so the parent also sees them.
        switch (item.getItemId()) {
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                } else {
                    result = false;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                } else {
                    result = false;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                } else {
                    result = false;
                }
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                result = false;
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                result = false;
                break;
            // Share text prefers the service's now-playing text plus the uri of a remote item,
            // then the playlist's current item through shareText, and finally "listening to" with
            // the app name.
            case R.id.share:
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
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    shareText = shareText(playlist.getCurrentItem());
                }
                if (shareText.length() == 0) {
                    shareText = getString(R.string.listening_to, AppInfo.getAppName(Audio554090.this, defaultTitleRes));
                }

                Intent intent = new Intent(android.content.Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(android.content.Intent.EXTRA_TEXT, shareText);
                startActivity(intent);
                break;
            // The scroll position is saved before expansion replaces the list.
            case R.id.refresh:
                saveListPosition();
                expandPlaylist();
                getEventName();
                getString(R.string.Audio554090_activity_title);
                break;
            // Jumps to the current track, or shows a toast when there is none.
            case R.id.goto_current_track:
                if (playlist != null && playlist.getCurrentIndex() != -1) {
                    layoutManager.scrollToPosition(playlist.getCurrentIndex());
                } else {
                    Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                }
                break;
            case R.id.stop:
                if (audioService != null) {
                    Intent i = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(i);
                }
                break;
            default:
                result = false;
        }

        // Unhandled or unsuccessful items fall through to the parent.
        return result || super.onOptionsItemSelected(item);
    }

    /**
     * True only when both exist and isSamePlaylist matches this list with the service's; most
     * controls use it to decide whether the service is acting on what this screen shows.
     */
    private boolean isPlayingThisPlaylist() {
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * For the info dialog, fills the title and shows each of artist, album, year, stream status
     * and description only when its text is non-empty. For the progress dialog, starts the lookup
     * that ends in onTrackInfoResult.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        // Nothing is filled unless the dialog should be showing and its view has been inflated.
        if (id == DIALOG_TRACK_INFO) {
            if (!showingTrackInfo || trackInfoView == null) {
                return;
            }
            TextView titleTextView = (TextView) trackInfoView.findViewById(R.id.title_text);
            if (titleTextView != null) {
                if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                    titleTextView.setText(trackInfoTitle);
                } else {
                    titleTextView.setText(getString(R.string.track_has_no_title));
                }
            }
            View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
            View artistLine = trackInfoView.findViewById(R.id.artist_line);
            TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
            // An empty section hides its heading, divider and text together, so no blank block is
            // left.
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
            if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                if (shoutcastHeading != null) {
                    shoutcastHeading.setVisibility(View.VISIBLE);
                }
                if (shoutcastLine != null) {
                    shoutcastLine.setVisibility(View.VISIBLE);
                }
                if (shoutcastText != null) {
                    shoutcastText.setText(trackInfoShoutcast);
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
            View descHeading = trackInfoView.findViewById(R.id.description_heading);
            View descLine = trackInfoView.findViewById(R.id.description_line);
            TextView descText = (TextView) trackInfoView.findViewById(R.id.description_text);
            if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                if (descHeading != null) {
                    descHeading.setVisibility(View.VISIBLE);
                }
                if (descLine != null) {
                    descLine.setVisibility(View.VISIBLE);
                }
                if (descText != null) {
                    descText.setText(trackInfoDescription);
                    descText.setVisibility(View.VISIBLE);
                    // The scroll offset is applied in a posted runnable, after the dialog has laid
                    // out its text.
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
                if (descHeading != null) {
                    descHeading.setVisibility(View.GONE);
                }
                if (descLine != null) {
                    descLine.setVisibility(View.GONE);
                }
                if (descText != null) {
                    descText.setVisibility(View.GONE);
                }
            }

        } else if (id == DIALOG_TRACK_INFO_PROGRESS) {
            // Live streams use MetadataTask unless their URL is the last one that failed; asset
            // items are read through an asset file descriptor and other items through
            // FileInfoTask, all reporting back through callbacks.
            final AudioItem item = pendingItem;
            if (item != null) {
                // A stream URL equal to lastBadHtml skips the network lookup and opens the dialog
                // with empty stream info.
                if (item.type.isLiveStream()) {
                    if (isNewHtml(item.uri)) {
                        pendingItem = item;
                        MetadataTask.LoadCallback callback = new MetadataTask.LoadCallback() {
                            @Override
                            public void onLoaded(final ShoutcastInfo info) {
                                onTrackInfoResult(item, info);
                            }

                            @Override
                            public void onError(String url, int code) {
                                // Only error codes -3 and -1 record the URL as bad.
                                if (code == -3 || code == -1) {
                                    lastBadHtml = url;
                                }
                            }
                        };
                        MetadataTask task = new MetadataTask(callback);
                        metadataTask = task;
                        task.execute(new String[]{item.uri});
                    } else {
                        onTrackInfoResult(item, ShoutcastInfo.empty());
                    }
                } else {
                    pendingItem = item;
                    final TrackInfoCallback callback = new Audio554090TrackInfoCallback(this, item);
                    // Both paths keep their task in metadataTask so a cancel from the progress
                    // dialog can stop it.
                    if (item.isAsset()) {
                        AssetInfoTask computeTask = new AssetInfoTask(callback);
                        metadataTask = computeTask;
                        try {
                            String path = item.uri;
                            // The asset path is folder plus "/" plus uri, for example
                            // "Audio554090/playlist_23" and "a.mp3" give
                            // "Audio554090/playlist_23/a.mp3"; an empty folder leaves the uri
                            // alone, and without a playlist the built-in folder is used.
                            String assetDir = playlist != null ? playlist.folder : "Audio554090/playlist_23";
                            if (assetDir != null && !"".equals(assetDir)) {
                                path = assetDir + "/" + path;
                            }
                            AssetFileDescriptor assetFd = getAssets().openFd(path);
                            computeTask.execute(new AssetFileDescriptor[]{assetFd});
                        } catch (IOException e) {
                            e.printStackTrace();
                            metadataTask = null;
                            pendingItem = null;
                            if (mainHandler != null) {
                                mainHandler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        removeDialog(DIALOG_TRACK_INFO_PROGRESS);
                                    }
                                });
                            }
                        }
                    } else {
                        FileInfoTask computeTask = new FileInfoTask(callback);
                        metadataTask = computeTask;
                        computeTask.execute(new String[]{item.uri});
                    }
                }
            } else {
                // With no item to look up, the spinner is removed in a posted runnable as well.
                if (mainHandler != null) {
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            removeDialog(DIALOG_TRACK_INFO_PROGRESS);
                        }
                    });
                }
            }
        }
    }

    /**
     * Clears the lookup state at once, then on the UI thread removes the spinner, fills the info
     * fields from the item and optional stream info, and shows the info dialog. It may be called
     * from a lookup callback, so all view work is posted.
     */
    void onTrackInfoResult(final AudioItem fileInfo, final ShoutcastInfo streamInfo) {
        metadataTask = null;
        pendingItem = null;
        if (mainHandler != null) {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(DIALOG_TRACK_INFO_PROGRESS);
                    AudioItem current = fileInfo;
                    // Stream info other than the empty() value adds the current song after two
                    // line breaks, for example "Station" then "Song", and builds a five-line
                    // status: online or offline, current and unique listeners, peak, maximum, and
                    // bitrate.
                    if (streamInfo != null && streamInfo != ShoutcastInfo.empty()) {
                        String lineBreak = System.getProperty("line.separator");
                        ShoutcastInfo info = streamInfo;
                        if (info.getSongTitle().length() > 0) {
                            trackInfoTitle = current.title + lineBreak + lineBreak + info.getSongTitle();
                        } else {
                            trackInfoTitle = current.title;
                        }
                        trackInfoShoutcast = getString(info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + lineBreak +
                                getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + lineBreak +
                                getString(R.string.metadata_peak_listeners, info.peakListeners) + lineBreak +
                                getString(R.string.metadata_max_listeners, info.maxListeners) + lineBreak +
                                getString(R.string.metadata_bitrate, info.bitrate);
                    } else {
                        trackInfoTitle = current.title;
                        trackInfoShoutcast = "";
                    }
                    // Artist, album and year are always blanked here, so onPrepareDialog hides
                    // those sections for every lookup.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = current.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    isNewHtml(current.uri);
                }
            });
        }
    }

    /**
     * True when a URL is present and differs from the last failed one; a null lastBadHtml accepts
     * any non-null URL.
     */
    private boolean isNewHtml(String newHtml) {
        return newHtml != null && !newHtml.equals(lastBadHtml);
    }

    /**
     * Creates the managed dialogs: the info dialog inflates a fresh trackInfoView, and the
     * progress dialog can be cancelled by the user to stop the lookup.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case DIALOG_TRACK_INFO: {
                LayoutInflater inflater = LayoutInflater.from(this);
                // trackInfoView is replaced each time the dialog is created, and onPrepareDialog
                // and onSaveInstanceState read from this instance.
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                Dialog dialog = new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dlgInterface, int which) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dlgInterface) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                return dialog;
            }
            // Indeterminate spinner shown while the track info is fetched.
            case DIALOG_TRACK_INFO_PROGRESS: {
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling stops the running lookup and removes the managed dialog; if no task
                // is running the dialog is simply dismissed.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dlgInterface) {
                        if (metadataTask != null) {
                            metadataTask.cancel(true);
                            metadataTask = null;
                            pendingItem = null;
                            removeDialog(DIALOG_TRACK_INFO_PROGRESS);
                        }
                    }
                });
                return progressDialog;
            }
        }
        // unknown dialog ID, let the parent deal with it
        return super.onCreateDialog(id);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // 50 is the request code requestWriteSettings uses for the system write-settings screen;
        // once that is granted, the stored sound request continues to the storage-permission step,
        // otherwise it is dropped.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingPermRequest != -1 && pendingPermIndex != -1) {
                    requestStorage(pendingPermRequest, pendingPermIndex);
                }
            } else {
                pendingPermRequest = -1;
                pendingPermIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        // Request codes 1, 2 and 3 are the context-menu group ids for ringtone, notification and
        // alarm. pendingPermIndex holds the playlist index the request was made for.
        switch (requestCode) {
            case 1: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setSound(pendingPermIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case 2: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setSound(pendingPermIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case 3: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setSound(pendingPermIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        // The pending request is cleared whatever the outcome, including for codes handed to the
        // parent.
        pendingPermRequest = -1;
        pendingPermIndex = -1;
    }

    /**
     * Counts the device as a phone when no TelephonyManager is available or its phone type is
     * anything but NONE; a device without a radio gives false.
     */
    private boolean isPhone() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Each entry's group id names the action (1 ringtone, 2 notification, 3 alarm, 4 share, 6
     * info) and its item id carries the playlist index, which onContextItemSelected reads back.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int playlistIndex) {
        if (playlist == null || !playlist.isValidIndex(playlistIndex)) {
            return;
        }
        AudioItem item = playlist.getItem(playlistIndex);
        if (item != null) {
            menu.setHeaderTitle(item.title);
            // Track info is offered only when the index resolves to an item.
            menu.add(6, playlistIndex, 0, R.string.audio_context_menu_track_info);
        } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }
        // The ringtone entry also requires a phone, matching the check in setSound.
        if (ringtoneEnabled && isPhone()) {
            menu.add(1, playlistIndex, 0, R.string.audio_context_menu_ringtone);
        }
        if (notificationEnabled) {
            menu.add(2, playlistIndex, 0, R.string.audio_context_menu_notification_sound);
        }
        if (alarmEnabled) {
            menu.add(3, playlistIndex, 0, R.string.audio_context_menu_alarm_sound);
        }
        if (shareEnabled) {
            menu.add(4, playlistIndex, 0, R.string.audio_context_menu_share);
        }
    }

    /**
     * Dispatches a context-menu choice by group id, with the playlist index taken from the item
     * id; groups it does not handle go to the parent.
     */
    @Override
    public boolean onContextItemSelected(final MenuItem item) {
        // An item id of -1 carries no playlist index, so the parent handles it.
        int playlistIndex = item.getItemId();
        if (playlistIndex == -1) {
            return super.onContextItemSelected(item);
        }
        int menuItemGroupId = item.getGroupId();
        Intent sendIntent = null;
        // Sound groups first need the write-settings permission and then storage; once both are
        // held, setSound runs.
        switch (menuItemGroupId) {
            case 1:
                if (ringtoneEnabled) {
                    if (canWriteSettings()) {
                        requestStorage(1, playlistIndex);
                    } else {
                        requestWriteSettings(1, playlistIndex);
                    }
                }
                break;
            case 2:
                if (notificationEnabled) {
                    if (canWriteSettings()) {
                        requestStorage(2, playlistIndex);
                    } else {
                        requestWriteSettings(2, playlistIndex);
                    }
                }
                break;
            case 3:
                if (alarmEnabled) {
                    if (canWriteSettings()) {
                        requestStorage(3, playlistIndex);
                    } else {
                        requestWriteSettings(3, playlistIndex);
                    }
                }
                break;
            // Builds share text for the chosen item, falling back to the app name, and shows a
            // toast when the playlist or item is missing.
            case 4:
                if (shareEnabled) {
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(playlistIndex);
                        if (audioItem != null) {
                            String shareText = shareText(audioItem);
                            if (shareText.length() == 0) {
                                shareText = getString(R.string.listening_to, AppInfo.getAppName(Audio554090.this, defaultTitleRes));
                            }

                            sendIntent = new Intent(android.content.Intent.ACTION_SEND);
                            sendIntent.setType("text/plain");
                            sendIntent.putExtra(android.content.Intent.EXTRA_TEXT, shareText);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (sendIntent != null) {
                        startActivity(sendIntent);
                    }
                }
                break;
            // Opens the progress dialog, whose onPrepareDialog starts the lookup for pendingItem.
            case 6:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(playlistIndex);
                    if (audioItem != null) {
                        pendingItem = audioItem;
                        showDialog(DIALOG_TRACK_INFO_PROGRESS);
                    }
                }
                break;
            // For remote, non-live items: builds a play request for this index and playlist, wraps
            // it in a PendingIntent and starts a download that should play it when done, through
            // the bound cache service or a DOWNLOAD intent.
            case 11:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(playlistIndex);
                    if (audioItem != null && audioItem.isRemote() && !audioItem.type.isLiveStream()) {
                        // IdGenerator gives each PendingIntent its own request code, so separate
                        // downloads do not share one pending intent.
                        int intentId = IdGenerator.next();
                        Playlist tmpList = playlist;
                        AudioItem tmpItem = audioItem;

                        Intent playIntent = new Intent("com.mivorio.dev661033.app997082.audio.action.PLAY", null, this, AudioService.class);
                        playIntent.putExtra("com.mivorio.dev661033.app997082.extra.TRACK_INDEX", playlistIndex);
                        playIntent.putExtra("com.mivorio.dev661033.app997082.extra.PLAYER_TYPE", 0);
                        if (tmpList != null) {
                            playIntent.putExtra("com.mivorio.dev661033.app997082.extra.PLAYLIST_ID", tmpList.id);
                        }
                        playIntent.putExtra("com.mivorio.dev661033.app997082.extra.PLAYLIST_MANAGER_PREFIX", Audio554090_PlaylistManager.getActionPrefix());
                        String titleText = tmpItem.title;
                        if (titleText != null && !titleText.isEmpty()) {
                            playIntent.putExtra("com.mivorio.dev661033.app997082.extra.TITLE", titleText);
                        }

                        Intent playlistLoadIntent = Audio554090_PlaylistManager.createLoadIntent(this, "Audio554090_playlist.json");
                        // The play request also carries a pending intent that reloads
                        // "Audio554090_playlist.json" through the manager.
                        playIntent.putExtra("com.mivorio.dev661033.app997082.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), playlistLoadIntent, 0));

                        PendingIntent playPendingIntent = PendingIntent.getService(this, intentId, playIntent, 0);
                        if (playPendingIntent != null) {
                            // A bound cache service takes the request directly; otherwise the
                            // AUTOPLAY extras carry the same pending intent to a started service.
                            if (audioCacheService != null) {
                                audioCacheService.startDownload(audioItem.uri, false, true, playPendingIntent);
                            } else {
                                Intent downloadServiceIntent = new Intent("com.mivorio.dev661033.app997082.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                downloadServiceIntent.putExtra("com.mivorio.dev661033.app997082.extra.FROM_URI", audioItem.uri);
                                downloadServiceIntent.putExtra("com.mivorio.dev661033.app997082.extra.AUTOPLAY", true);
                                downloadServiceIntent.putExtra("com.mivorio.dev661033.app997082.extra.AUTOPLAY_INTENT", playPendingIntent);
                                startService(downloadServiceIntent);
                            }
                            getEventName();
                            getString(R.string.Audio554090_activity_title);
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            // Same remote, non-live check as above, but downloads without auto-play.
            case 12:
                // download
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(playlistIndex);
                    if (audioItem != null && audioItem.isRemote() && !audioItem.type.isLiveStream()) {
                        if (audioCacheService != null) {
                            audioCacheService.download(audioItem.uri);
                        } else {
                            Intent downloadServiceIntent = new Intent("com.mivorio.dev661033.app997082.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            downloadServiceIntent.putExtra("com.mivorio.dev661033.app997082.extra.FROM_URI", audioItem.uri);
                            downloadServiceIntent.putExtra("com.mivorio.dev661033.app997082.extra.AUTOPLAY", false);
                            startService(downloadServiceIntent);
                        }
                    }
                }
                break;
            // Cancelling needs the bound cache service; without it nothing happens.
            case 13:
                if (playlist != null && audioCacheService != null) {
                    AudioItem audioItem = playlist.getItem(playlistIndex);
                    if (audioItem != null) {
                        audioCacheService.cancelDownload(audioItem.uri);
                    }
                }
                break;
            // Groups 14 and 15 both play the chosen track.
            case 14:
                playTrack(playlistIndex);
                getEventName();
                getString(R.string.Audio554090_activity_title);
                break;
            case 15:
                playTrack(playlistIndex);
                getEventName();
                getString(R.string.Audio554090_activity_title);
                break;
            // Pause and stop act only when the service is on this playlist and the chosen row is
            // its current track, and both turn off auto-resume first.
            case 16:
                // 'pause' context menu item
                if (audioService != null && playlist != null) {
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(playlistIndex)) {
                        audioService.resumePosition = 0;
                        audioService.setAutoResume(false);
                        Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                }
                break;
            case 17:
                // 'stop' context menu item
                if (audioService != null && playlist != null) {
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(playlistIndex)) {
                        audioService.resumePosition = 0;
                        audioService.setAutoResume(false);
                        Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                }
                break;
            // For the service's current track the position goes to 0 in the player and the cache
            // record; for any other track only the cache record is reset, which needs the cache
            // service. Rows refresh only when a record was written.
            case 18:
                // 'reset' context menu item
                if (audioService != null && playlist != null) {
                    // Group 19 below deletes the cached file directly or through a DELETE intent.
                    boolean setPositionOnList = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(playlistIndex);
                    boolean setPositionInDatabase = false;
                    if (setPositionOnList) {
                        audioService.resumePosition = 0;
                        audioService.setAutoResume(false);
                        audioService.seekTo(0);
                        setPositionInDatabase = true;
                        if (audioCacheService != null) {
                            audioCacheService.setItemProgress(playlist.getUri(playlistIndex), 0);
                        }
                    } else {
                        if (audioCacheService != null) {
                            audioCacheService.setItemProgress(playlist.getUri(playlistIndex), 0);
                            setPositionInDatabase = true;
                        }
                    }
                    if (setPositionInDatabase) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            case 19:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(playlistIndex);
                    if (audioItem != null) {
                        if (audioCacheService != null) {
                            audioCacheService.deleteCacheFile(audioItem.uri);
                        } else {
                            Intent deleteServiceIntent = new Intent("com.mivorio.dev661033.app997082.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            deleteServiceIntent.putExtra("com.mivorio.dev661033.app997082.extra.FROM_URI", audioItem.uri);
                            startService(deleteServiceIntent);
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
     * Stores the pending request and, if storage access is missing, asks for it, first showing a
     * rationale dialog when the platform asks for one; with access already granted it sets the
     * sound at once and clears the request.
     */
    private void requestStorage(int type, int playlistIndex) {
        pendingPermRequest = type;
        pendingPermIndex = playlistIndex;
        if (android.support.v4.content.ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                String msg = getString(R.string.file_save_permission_request);
                DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                String[] permList = new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE};
                                // The permission request code is the sound type (1 to 3), which
                                // onRequestPermissionsResult maps back to a ringtone type.
                                ActivityCompat.requestPermissions(Audio554090.this, permList, pendingPermRequest);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingPermRequest = -1;
                                pendingPermIndex = -1;
                                break;
                        }
                    }
                };
                DialogInterface.OnCancelListener onCancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingPermRequest = -1;
                        pendingPermIndex = -1;
                    }
                };
                showPermissionDialog(msg, onClickListener, onCancelListener);
            } else {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, type);
            }
        } else {
            // Any type other than 1 to 3 sets nothing and just clears the request.
            switch (type) {
                case 1:
                    setSound(playlistIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setSound(playlistIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setSound(playlistIndex, RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingPermRequest = -1;
            pendingPermIndex = -1;
        }
    }

    /**
     * Both buttons share one listener, which tells them apart by the `which` value.
     */
    private void showPermissionDialog(String msg, DialogInterface.OnClickListener onClickListener, DialogInterface.OnCancelListener onCancelListener) {
        new AlertDialog.Builder(this)
                .setMessage(msg)
                .setPositiveButton(android.R.string.ok, onClickListener)
                .setNegativeButton(android.R.string.cancel, onClickListener)
                .setOnCancelListener(onCancelListener)
                .create()
                .show();
    }

    /**
     * Stores the pending request and shows a dialog whose OK opens the system screen for changing
     * system settings for this package; onActivityResult resumes on return.
     */
    private void requestWriteSettings(final int type, final int playlistIndex) {
        pendingPermRequest = type;
        pendingPermIndex = playlistIndex;
        String msg = getString(R.string.write_settings_permission_request);
        DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE: {
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.mivorio.dev661033.app997082"));
                        // Request code 50 is the value onActivityResult checks for.
                        startActivityForResult(intent, 50);
                        break;
                    }
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingPermRequest = -1;
                        pendingPermIndex = -1;
                        break;
                }
            }
        };
        DialogInterface.OnCancelListener onCancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingPermRequest = -1;
                pendingPermIndex = -1;
            }
        };
        showPermissionDialog(msg, onClickListener, onCancelListener);
    }

    /**
     * Only API 23 and later need the runtime grant; earlier versions always report true.
     */
    private boolean canWriteSettings() {
        return Build.VERSION.SDK_INT >= 23 ? Settings.System.canWrite(this) : true;
    }

    /**
     * Checks, in order, that external storage is mounted, a playlist exists, the index gives an
     * item, the item is not a live stream, and a ringtone is requested only on a phone, showing a
     * toast when a check fails; then SetRingtoneService gets the item, folder and type.
     */
    private void setSound(int index, int type) {
        if (!isExternalStorageMounted()) {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getTypeLabel(type)), Toast.LENGTH_LONG).show();
            return;
        }
        if (playlist == null) {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }
        // Invalid indexes, including the -1 left by a cleared request, end in the "could not get
        // item" toast.
        AudioItem item = playlist.isValidIndex(index) ? playlist.getItem(index) : null;
        if (item == null) {
            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            return;
        }
        if (item.type.isLiveStream()) {
            Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getTypeLabel(type)), Toast.LENGTH_LONG).show();
            return;
        }
        if (!isPhone() && type == RingtoneManager.TYPE_RINGTONE) {
            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
            return;
        }

        Intent i = new Intent(this, SetRingtoneService.class);
        i.putExtra("com.mivorio.dev661033.app997082.SetRingtoneService.AUDIO_ITEM", item);
        i.putExtra("com.mivorio.dev661033.app997082.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
        i.putExtra("com.mivorio.dev661033.app997082.SetRingtoneService.RINGTONE_TYPE", type);
        startService(i);
    }

    /**
     * Maps the three RingtoneManager types to their labels for toasts; setSound only receives
     * those three.
     */
    private String getTypeLabel(int type) {
        String name;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                name = getString(R.string.ringtone);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                name = getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_ALARM:
                name = getString(R.string.alarm_sound);
                break;
            // Any other type throws rather than returning a label.
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return name;
    }

    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Builds "title (album, artist, year) uri", leaving out any empty part. For example, title
     * "Song", year "1999" and a url give "Song (1999) <uri>". With no title, only the uri is used,
     * and a non-empty result is wrapped in the listening_to string.
     */
    private String shareText(AudioItem item) {
        String itemText = "";
        if (item != null && item.title != null && item.title.length() > 0) {
            String album = item.album;
            String artist = item.artist;
            String year = item.year;
            boolean hasAlbum = album != null && album.length() > 0;
            boolean hasArtist = artist != null && artist.length() > 0;
            boolean hasYear = year != null && year.length() > 0;
            // Present parts are joined with ", " in the order album, artist, year, for example
            // album "A" and year "1999" with no artist give "Song (A, 1999)".
            if (hasAlbum || hasArtist || hasYear) {
                itemText = item.title + " (";
                if (hasAlbum) {
                    itemText += album;
                    if (hasArtist) {
                        itemText += ", " + artist;
                    }
                    if (hasYear) {
                        itemText += ", " + year;
                    }
                } else {
                    if (hasArtist) {
                        itemText += artist;
                        if (hasYear) {
                            itemText += ", " + year;
                        }
                    } else {
                        if (hasYear) {
                            itemText += year;
                        }
                    }
                }
                itemText += ")";
            } else {
                itemText = item.title;
            }
            // Only remote items append their uri.
            boolean hasUrl = item.isRemote();
            if (hasUrl) {
                if (itemText.length() > 0) {
                    itemText += " ";
                }
                itemText += item.uri;
            }
        } else {
            // Without a title the uri is used even for a local item; a null item or empty uri
            // leaves the text empty.
            if (item != null && item.uri != null && item.uri.length() > 0) {
                itemText = item.uri;
            }
        }
        // An empty result stays empty so callers can substitute their own fallback.
        String shareText = (itemText.length() == 0) ? "" : getString(R.string.listening_to, itemText);
        return shareText;
    }

    /**
     * Handles the transport and indicator buttons; play, pause and stop need a connected service
     * and return silently without one.
     */
    @Override
    public void onClick(View view) {
        if (view == null) {
            return;
        }
        int id = view.getId();
        if (id == R.id.play) {
            if (audioService == null) {
                return;
            }
            // Play hands this list to the service first, so the button always starts this screen's
            // playlist.
            audioService.setPlaylist(playlist);
            audioService.resumePosition = 0;
            Intent i = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            // The track index is the list's current index, or 0 when there is no list.
            i.putExtra("com.mivorio.dev661033.app997082.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
            i.putExtra("com.mivorio.dev661033.app997082.extra.PLAYER_TYPE", 0);
            startService(i);
            getEventName();
            getString(R.string.Audio554090_activity_title);
        } else if (id == R.id.pause) {
            if (audioService == null) {
                return;
            }
            Intent i = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
            startService(i);
        } else if (id == R.id.stop) {
            if (audioService == null) {
                return;
            }
            Intent i = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
            startService(i);
        } else if (id == R.id.prev) {
            if (isPlayingThisPlaylist()) {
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
            if (isPlayingThisPlaylist()) {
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
            // The shuffle button toggles between SEQUENTIAL and SHUFFLE with a toast.
            if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            } else {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        } else if (id == R.id.indicator_repeat) {
            // The repeat button cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a
            // toast for each step.
            Playlist.RepeatMode playlistMode = getRepeatMode();
            switch (playlistMode) {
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
     * Expands the refresh item's action view as a busy indicator; before the menu exists it only
     * sets progressStartPending, which onCreateOptionsMenu and saved state carry forward.
     */
    private void startRefresh() {
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            progressStartPending = false;
        } else {
            progressStartPending = true;
        }
    }

    /**
     * Collapses the busy indicator if the item exists and always clears the pending flag.
     */
    private void stopRefresh() {
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        progressStartPending = false;
    }

    /**
     * Redraws the seek bar, times, title and buttons from the service; without a service, or with
     * one playing another list, it shows a disabled, zeroed no-track state and redraws the rows.
     */
    private void updateControls() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar == null) {
            return;
        }
        // This reset also stops the blink, so callers must restart it for a paused track.
        if (audioService == null || !isPlayingThisPlaylist()) {
            seekBar.setEnabled(false);
            seekBar.setProgress(0);
            updatePlayButtons(false);
            setCurrentTime("0:00");
            setTotalTime("0:00");
            setTrackTitle(getString(R.string.no_track));
            stopBlink();
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
            return;
        }
        seekBar.setEnabled(true);
        // With a current track, the seek bar range is the duration and polling starts when
        // playing; without one, only the progress is zeroed.
        if (audioService.hasCurrentTrack()) {
            seekBar.setMax(audioService.getDuration());
            // The title is replaced only when no title view is cached or the title is empty or
            // no_track, so an error or other text already shown is kept.
            if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                setTrackTitle(audioService.getNowPlayingText());
            }
            int pos = audioService.getPosition();
            if (pos != -1) {
                seekBar.setProgress(pos);
                setCurrentTime(TimeFormatter.format(pos));
            } else {
                seekBar.setProgress(0);
                setCurrentTime("0:00");
            }
            pos = audioService.getDuration();
            if (pos != -1) {
                setTotalTime(TimeFormatter.format(pos));
            } else {
                setTotalTime("0:00");
            }
            // A position of -1 shows "0:00"; polling starts only while the service is playing.
            if (audioService.isPlaying()) {
                seekBar.postDelayed(progressUpdater, 1000L);
            }
        } else {
            seekBar.setProgress(0);
        }

        // A new listener is attached on every call; user drags seek only when the service is on
        // this list, but the time label follows the thumb either way.
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if (fromUser) {
                    if (audioService != null) {
                        if (isPlayingThisPlaylist()) {
                            audioService.seekTo(progress);
                        }
                        setCurrentTime(TimeFormatter.format(progress));
                    }
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });

        // The final button state follows the service's playing flag, limited to this list by
        // updatePlayButtons.
        updatePlayButtons(audioService.isPlaying());
    }

    /**
     * Asks the manager to load "Audio554090_playlist.json", forwarding maxAge in milliseconds; the
     * reply comes back as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
     */
    private void loadPlaylist(long maxAge) {
        Intent intent = new Intent("com.mivorio.dev661033.app997082.Audio554090.PlaylistManager.action.LOAD", null, this, Audio554090_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev661033.app997082.PlaylistManager.extra.FILENAME", "Audio554090_playlist.json");
        intent.putExtra("com.mivorio.dev661033.app997082.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    /**
     * Asks the manager to save this list to "Audio554090_playlist.json".
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.mivorio.dev661033.app997082.Audio554090.PlaylistManager.action.SAVE", null, this, Audio554090_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev661033.app997082.PlaylistManager.extra.FILENAME", "Audio554090_playlist.json");
        // The list goes through the manager's static current playlist before startService, so the
        // manager has it when the SAVE request is handled.
        Audio554090_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Shows pause only when playing this screen's list and play otherwise, so exactly one of the
     * two found buttons is visible.
     */
    private void updatePlayButtons(boolean isPlaying) {
        // A service playing another list counts as not playing here.
        boolean isPlayingThis = isPlaying && isPlayingThisPlaylist();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (isPlayingThis) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (isPlayingThis) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * SEQUENTIAL sets the shuffle icon in accent colour, SHUFFLE keeps the current icon tinted
     * primary; mode must be non-null, since the switch dereferences it.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
        ImageButton button = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (button != null) {

            switch (mode) {
                case SEQUENTIAL:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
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
     * OFF shows the plain repeat icon in accent colour, ONE_TRACK the repeat-one icon in primary,
     * and ALL_TRACKS the plain icon in primary.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        ImageView img = (ImageView) findViewById(R.id.indicator_repeat);
        if (img != null) {

            switch (mode) {
                case OFF:
                    img.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    img.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    img.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    img.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    img.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    // setColorFilter replaces any earlier filter, so the primaryColor filter on
                    // the next line is the one the image shows.
                    img.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                    img.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    img.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    img.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;

            }
        }
    }

    /**
     * One Toast is reused, so quick taps replace its text instead of queueing several toasts.
     */
    private Toast toast = null;

    private void showToast(String text) {
        if (text == null || text.length() <= 0) {
            return;
        }
        if (toast == null) {
            toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
        }
        if (toast != null) {
            toast.setText(text);
            toast.show();
        }
    }

    private void setTotalTime(String time) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(time);
        }
    }

    private void setCurrentTime(String time) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(time);
        }
    }

    /**
     * Records the text in statusText before touching the view, so later checks see it even when
     * the view cannot be found.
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
     * Only acts when the time view is cached, and always leaves it visible.
     */
    private void stopBlink() {
        if (blinker != null && currentTimeView != null) {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Background pass that brings each playlist item's cache record in line with the files on disk
     * and, when the service plays this list, with the playback state; it returns whether any
     * record changed.
     */
    final class CacheSyncTask extends AsyncTask<Object, Object, Object> {
        Audio554090 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            // Becomes true on any record write, which makes onPostExecute redraw the rows.
            boolean changed = false;
            if (activity.playlist != null && activity.audioCacheService != null) {
                boolean cachingEnabled = CacheSettings.isCacheEnabled();
                boolean allowDownloads = CacheSettings.isAutoDownloadEnabled();
                // With a service present, cache records are reconciled and playback states
                // updated; without one, only download records are reconciled.
                if (activity.audioService != null) {
                    // check if what music service is playing is from this playlist. if so, get the current item so we can set its state as well.
                    boolean canSetCurrTrackState = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    // When the service is on another playlist, the current item is the empty()
                    // item, so no playlist entry is treated as current.
                    AudioItem currItem = canSetCurrTrackState ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int itemCount = activity.playlist.size();
                    for (int n = 0; n < itemCount && !isCancelled(); n++) {
                        AudioItem item = activity.playlist.getItem(n);
                        if (item != null) {
                            String url = item.uri;
                            boolean isCurrentItem = item.matches(currItem);
                            // if cache contains an item at this url
                            if (activity.audioCacheService.containsItem(url)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(url);
                                if (cacheItem.cached) {
                                    // A cached record counts as backed by a file only when caching
                                    // is enabled, the file name is non-empty and the file exists;
                                    // otherwise its cached flag is cleared, so disabling caching
                                    // clears every cached flag.
                                    boolean isCachedFile = cachingEnabled && activity.audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && new File(activity.audioCacheService.getItemPath(cacheItem.fileName)).exists();
                                    if (!isCachedFile) {
                                        // since the file has been deleted, assume 'not downloaded' download status.
                                        activity.audioCacheService.setItemFlag(url, false);
                                        changed = true;
                                    }
                                } else {
                                    // A DOWNLOADED record without the cached flag gets the flag if
                                    // its file exists, or drops back to NONE if not; either way
                                    // the pass counts as a change.
                                    if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                        boolean isCachedFile = cachingEnabled && activity.audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && new File(activity.audioCacheService.getItemPath(cacheItem.fileName)).exists();
                                        if (isCachedFile) {
                                            activity.audioCacheService.setItemFlag(url, true);
                                        } else {
                                            // since the file has been deleted, go back to 'not downloaded' status.
                                            activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.NONE);
                                        }
                                        changed = true;
                                    }
                                }
                                // The state is read from the record fetched before the writes
                                // above.
                                CacheItem.CacheState state = cacheItem.state;
                                if (allowDownloads && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isRemote() && !item.type.isLiveStream()) {
                                        activity.audioCacheService.download(item.uri);
                                    }
                                } else if (state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) {
                                    // the music service is no longer playing this item
                                    if (!canSetCurrTrackState || !isCurrentItem) {
                                        activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.STOPPED);
                                        changed = true;
                                    }
                                }
                            }
                            // now do state updates for current track, if its playback is controlled by the music service
                            if (canSetCurrTrackState && isCurrentItem) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.STREAMING);
                                    } else {
                                        activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.PLAYING);
                                    }
                                    changed = true;
                                } else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    // music service not available, so only reconcile the download states with the cached files
                    int itemCount = activity.playlist.size();
                    // Same file reconciliation as above, without playback states or queued
                    // downloads.
                    for (int n = 0; n < itemCount && !isCancelled(); n++) {
                        AudioItem item = activity.playlist.getItem(n);
                        if (item != null) {
                            String url = item.uri;
                            boolean hasCacheFlag = activity.audioCacheService.containsItem(url);
                            if (hasCacheFlag) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(url);
                                if (cacheItem.cached) {
                                    boolean isCachedFile = cachingEnabled && activity.audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && new File(activity.audioCacheService.getItemPath(cacheItem.fileName)).exists();
                                    if (!isCachedFile) {
                                        // since the file has been deleted, assume 'not downloaded' download status.
                                        activity.audioCacheService.setItemFlag(url, false);
                                        changed = true;
                                    }
                                } else {
                                    if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                        boolean isCachedFile = cachingEnabled && activity.audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && new File(activity.audioCacheService.getItemPath(cacheItem.fileName)).exists();
                                        if (isCachedFile) {
                                            activity.audioCacheService.setItemFlag(url, true);
                                        } else {
                                            // since the file has been deleted, go back to 'not downloaded' status.
                                            activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.NONE);
                                        }
                                        changed = true;
                                    }
                                }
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

        @Override
        protected final void onPostExecute(Object result) {
            // Rows are redrawn only when the task was not cancelled, something changed and the
            // list view exists.
            boolean changed = (Boolean) result;
            if (!isCancelled() && changed && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * onStop cancels this task and clears the reference.
     */
    private CacheSyncTask syncTask;

}
